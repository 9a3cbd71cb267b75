/*
 * Writes an MAssociationDescription from the MClassRegistry as an association object, with each of
 * its two endpoints as an indexed endpoint child. writeValue routes each element name to a
 * serialize method. serializeAssociation writes its own fields and extended properties, then hands
 * endpoint A and endpoint B to writeIndexed. Each serialize method checks the runtime type of its
 * argument and reports a mismatch through throwWithContext with code AESDKJ-0432, naming the
 * actual and the expected class.
 */
package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MAssociationDescription;
import com.tibco.sdk.metadata.MAssociationEndpointDescription;
import com.tibco.sdk.metadata.MAttributeDescription;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.serializer.MetaDataDeserializer;

import java.util.Enumeration;

/**
   AssociationSerializer can be used to serialize the associations and their endpoints from the MClassRegistry.
   */

public class AssociationSerializer extends MetaDataBaseSerializer{
    public AssociationSerializer(MClassRegistry registry, MetaDataDeserializer deser)throws MException{
	super(registry,deser);
	knownNames.addElement("association");    
    }

    @Override
    public String toString(){
	return "MAssociationSerializer: " + super.toString();
    }

    @Override
    protected synchronized void writeValue(String rootName,Object description)throws MException{
	// Names not listed here are ignored and write nothing.
	if(rootName.equals("association")){
	    serializeAssociation(description);
	}else if(rootName.equals("endpoint")){
	    serializeEndpoint(description);
	}else if(rootName.equals("keyfield")){
	    serializeKeyField(description);
	}else if(rootName.equals("extendedProperties")){
	    writeDescriptionProperty(description);
	}   
    }

    protected synchronized void serializeAssociation(Object o)throws MException{
	MAssociationDescription mad = null;
	if(o instanceof MAssociationDescription){
	    mad = (MAssociationDescription)o;
	}else{
		throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MAssociationDescription"));
	    }
	// The current description is set before any property is written; endpoints come last because
	// serializeEndpoint replaces the current description with the endpoint.
	setCurrentDescription(mad);
	setStringProperty("objectType","association");
	setStringProperty("family","ae");
	//extended properties
	writeEnumeration(mad.getPropertyNames(),"extendedProperties");
	// Endpoint A always gets index 0 and endpoint B index 1.
	writeIndexed(mad.getEndpointA(),"endpoint", 0);
	writeIndexed(mad.getEndpointB(),"endpoint", 1);
    }


    /**
     * Writes one endpoint: its extended properties, role, class, multiplicities, type, navigability
     * and key fields.
     */
    protected synchronized void serializeEndpoint(Object o)throws MException{
	MAssociationEndpointDescription maed = null;
	if(o instanceof MAssociationEndpointDescription){
	    maed = (MAssociationEndpointDescription)o;
	}else{
		throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MAssociationEndpointDescription"));
	    }
	setCurrentDescription(maed);
	writeEnumeration(maed.getPropertyNames(), "extendedProperties");

	setStringProperty("roleName", maed.getRoleName());
	// The endpoint's class is written by its global name, not as a nested description.
	setGlobalNameProperty("class", maed.getEndpointClass().getClassDescriptionGlobalName());
	setIntProperty("minMultiplicity", maed.getMinMultiplicity());
	setIntProperty("maxMultiplicity", maed.getMaxMultiplicity());
	// Type code 1 becomes "containment" and 2 becomes "constraint_ref"; every other value, for
	// example 0, is written as "reference".
	int assType = maed.getAssociationType();
	if (assType == 1){
	    setStringProperty("endpointType", "containment");
	}else if (assType == 2){
	    setStringProperty("endpointType", "constraint_ref");
	}else{
	    setStringProperty("endpointType", "reference");
	}

	setBooleanProperty("isNavigable",maed.isNavigable());

	// Each key field is written as its attribute name under keyField, the form AssociationDeserializer reads.
	for (Enumeration keys = maed.getKeyAttributes(); keys.hasMoreElements();){
	    currentAssoc().append("keyField", ((MAttributeDescription)keys.nextElement()).getAttributeName());
	}
    }

    protected synchronized void serializeKeyField(Object o)throws MException{
	MAttributeDescription mad = null;
	if(o instanceof MAttributeDescription){
	    mad = (MAttributeDescription)o;
	}else{
	    throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MAssociationEndpointDescription"));
	}
	// Only the attribute name is written for a key field.
	setStringProperty("name", mad.getAttributeName());
    }


}
