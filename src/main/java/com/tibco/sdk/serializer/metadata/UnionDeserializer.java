package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassFactory;
import com.tibco.sdk.metadata.MMetaDescription;
import com.tibco.sdk.metadata.MUnionDescription;

/**
 * Reads a union and its members from a property tree.
 * The format expected is similar to the example below.
 * <pre>
 * <union|0>
 *   <name>jp.association.JDFClassA</name>
 *   <unionMember|0>
 *      <name>field1</name>
 *      <memberType>
 *       <name>Integer</name>
 *      </memberType>
 *   </unionMember|0>
 *   <unionMember|1>
 *      <name>field2</name>
 *      <memberType>
 *       <name>jp.association.JDFClassB</name>
 *      </memberType>
 *   </unionMember|1>
 * </union|0>
 * </pre>
 */
public class UnionDeserializer extends FactoryDeserializer {
    
    public UnionDeserializer(MClassFactory cFactory) {
	super(cFactory);
	knownNames.addElement("union");
    }
    
    // routing for simple elements
    @Override
    synchronized protected Object readAnySupportedType(String key)
    throws MException {
	if        (key.equals("union")) return readUnion();
	else if (key.equals("unionMember")) return readUnionMember();
	else if (key.equals("extendedProperties")) return readExtendedProperties();
	
	return null;
    }
    
    // structures
    
    /*
     * Example
     *    <union>
     *      <name>jp.association.JDFClassA</name>
     *     <unionMember|0>
     *         ...
     *     </unionMember|0>
     *	   <unionMember|1>
     *         ...
     *     </unionMember|1>
     *    </union>
     */
    
    synchronized protected Object readUnion() throws MException {
	String refName = getRequiredString("name");
	MUnionDescription ad = factory.newUnionDescription(refName);
	// The union is set as the description before its members are read, so each member finds it as
	// its parent.
	setCurrentDescription(ad);
	readAll("extendedProperties");
	readAll("unionMember");
	return ad;	
    }
    
    /*
     * Example
     *	 <unionMember|0>
     *	    <name>id</name>
     *      <memberType>
     *	      <name>integer</name>
     *      </memberType>
     *    </unionMember|0>
     */
    synchronized protected Object readUnionMember() throws MException {   
	// Members need the name and member type; the order is kept from readAll on "unionMember".
	MMetaDescription m= factory.newRefDescriptionByName(
	        getParentDescription(),
	        getRequiredString("name"),
	        getRequiredString("memberType/name"));
	    setCurrentDescription(m);
	    readAll("extendedProperties");
	return m;
    }
    @Override
    public String toString() {
	return "MUnionDeserializer: " + super.toString();
    }
}
