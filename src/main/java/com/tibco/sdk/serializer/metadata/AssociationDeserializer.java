package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MAssociationDescription;
import com.tibco.sdk.metadata.MClassFactory;
import com.tibco.sdk.metadata.MMetaDescription;

import java.util.Vector;

/**
 * Allows reading of an association from a property tree.
 * The format understood and read is as follows:
 * <pre>
 * <association>
 *   <name>jp.associationWithAttribute</name>
 *   <extendedProperties>
 *     ...
 *   </extendedProperties>
 *   <endpoint|0>
 *     <roleName>role1</roleName>
 *     <class>
 *       <name>jp.JPrimitives</name>
 *     </class>
 *     <minMultiplicity>0</minMultiplicity>
 *     <maxMultiplicity>...</maxMultiplicity>
 *     <endpointType>...</endpointType>
 *     <isNavigable>true</isNavigable>
 *     <keyField|0>x</keyField|0>
 *     <keyField|1>y</keyField|1>
 *     <extendedProperties>
 *       ...
 *     </extendedProperties>
 *   </endpoint|0>
 *   <endpoint|1>
 *     ...
 *   </endpoint|1>
 * </association>
 * </pre>
 */
public class AssociationDeserializer extends FactoryDeserializer {
    
    protected MMetaDescription endpoint;
    /**
     * Shared across calls and cleared at the start of each readEndpoint.
     */
    protected Vector keyFields = new Vector<>();

    public AssociationDeserializer(MClassFactory cfrcFactory) {
	super(cfrcFactory);
	knownNames.addElement("association");
    }
    
    // routing for simple elements
    @Override
    synchronized protected Object readAnySupportedType(String key) throws MException {
	if      (key.equals("association")) return readAssociation();
	else if (key.equals("endpoint")) return readEndpoint();
	else if (key.equals("extendedProperties")) return readExtendedProperties();
	
	return null;
    }
    
    // structures
    
    /*
     * Example
     * <association|0>
     *  <name>jp2.assocISA02</name>
     *  <endpoint|0>
     *     ...
     *  </endpoint|0>
     *  <endpoint|1>
     *     ...
     *  </endpoint|1>
     * </association|0>
     */
    synchronized protected Object readAssociation() throws MException {
	
        String assocName = getRequiredString("name");
        MAssociationDescription retAssocDesc = factory.newAssociationDescription(assocName);
	setCurrentDescription(retAssocDesc);
	
	readAll("extendedProperties");
	// Reads the first endpoint into the endpoint field.
	readIndexedChild("endpoint");
        // Linking uses the first endpoint, so it must come before endpoint|1 replaces the field.
        factory.linkDescriptions(retAssocDesc, endpoint);    
	// The second endpoint overwrites the field and is then attached.
	readIntElement("endpoint", 1);
	factory.attachDescription(retAssocDesc, endpoint);
	return retAssocDesc;
    }
    
    /*
     * Example
     * <endpoint>
     *  <roleName>...</roleName>
     *  <class>
     *    ...
     *  </class>
     *  <minMultiplicity>0</minMultiplicity>
     *  <maxMultiplicity>...</maxMultiplicity>
     *  <endpointType>...</endpointType>
     *  <isNavigable>true</isNavigable>
     *  <extendedProperties>
     *    ...
     *  </extendedProperties>
     * </endpoint>
     */
    synchronized protected Object readEndpoint() throws MException {
	// Key fields must be gathered before the description is created, because the factory takes the
	// list at creation.
	keyFields.clear();
        readKeyFields();
	// roleName defaults to "", endpointType to null and isNavigable to false; class name and both
	// multiplicities are required.
	MMetaDescription ea = factory.newAttributeDescriptionByName(
	        getString("roleName", ""),
		getRequiredString("class/name"),
		getRequiredInt("minMultiplicity"),
		getRequiredInt("maxMultiplicity"),
		getString("endpointType", null),
		getBoolean("isNavigable", false),
		keyFields);
        endpoint = ea;
	setCurrentDescription(ea);
	readAll("extendedProperties");
	return ea;
    }
        
    // special cases 

    /**
     * For readEndpoint - collects all items of the keyField list below the
     * current path, which are supplied to the next endpoint description created.
     * <pre>
     *  <keyField|0>fromUpgrade</keyField|0>
     *  <keyField|1>fromFail</keyField|1>
     *  <keyField|2>fromCancelled</keyField|2>
     * </pre>
     */
    synchronized protected Object readKeyFields()
    throws MException {
        StringBuffer path = new StringBuffer(getCurrentPath());
        path.append('/');
        path.append("keyField");
        // Key fields are read from index 0 up to count-1; with a count of 0 the list stays empty.
        int count = getCurrentProperties().getCount(path.toString());
        StringBuffer newPath;
        for (int idx=0; idx < count; idx++) {
            newPath = new StringBuffer();
            newPath.append(path.toString());
            newPath.append('|');
            newPath.append(Integer.toString(idx));

            keyFields.addElement(
                    getCurrentProperties().get(newPath.toString()));
        }
	return null;
    }

    @Override
    public String toString() {
	return "MAssociationDeserializer: " + super.toString();
    }
}
