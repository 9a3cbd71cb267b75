/*
 * Turns a metadata description into a new settable property set from the properties registry,
 * named after the description's full name. serialize(MMetaDescription) first checks the
 * description. It then picks a type key from the concrete class: "class", "union", "sequence",
 * "scalar.char", "scalar.binary", "scalar.fixed" or "association". The description and a fresh
 * PropertyContext go to a newly built MetaDataDeserializer. Its inherited context-based serialize
 * routes them to the child serializer registered under that key in the constructor.
 */
package com.tibco.sdk.serializer;

import com.tibco.sdk.AETypedData.BinaryType;
import com.tibco.sdk.AETypedData.CharType;
import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.AETypedData.FixedType;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertiesRegistry;
import com.tibco.sdk.metadata.MAssociationDescription;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MMetaDescription;
import com.tibco.sdk.metadata.MModeledClassDescription;
import com.tibco.sdk.metadata.MPrimitiveClassDescription;
import com.tibco.sdk.metadata.MSequenceDescription;
import com.tibco.sdk.metadata.MUnionDescription;
import com.tibco.sdk.serializer.metadata.AssociationSerializer;
import com.tibco.sdk.serializer.metadata.ClassSerializer;
import com.tibco.sdk.serializer.metadata.SequenceSerializer;
import com.tibco.sdk.serializer.metadata.SpecialPrimitiveSerializer;
import com.tibco.sdk.serializer.metadata.UnionSerializer;

/**
 * Writes metadata descriptions (modeled classes, unions, sequences,
 * char/binary/fixed primitives and associations) into settable properties
 * taken from the properties registry.  Each description is handed to the
 * child serializer registered for its type.
 */

public class MetaDataDeserializer extends AssocWriter { 
    
    protected MPropertiesRegistry propertiesRegistry;
    protected MClassRegistry classRegistry;

    /**
     * Both registries are required; a null one is rejected with AESDKJ-0413, after the fields are
     * assigned and before any child is registered.
     */
    public MetaDataDeserializer(MClassRegistry cRegistry, MPropertiesRegistry pRegistry)
    throws MException {
	super();
	propertiesRegistry = pRegistry;
	classRegistry = cRegistry;
        if (cRegistry == null) 
            throw new MInvalidInputException("AESDKJ-0413", "MClassRegistry");
        if (pRegistry == null) 
            throw new MInvalidInputException("AESDKJ-0413", "MPropertiesRegistry"); 
	// Each child receives this instance so it can call back into serialize for class descriptions
	// it references.
	BaseDeserializer c = new ClassSerializer(cRegistry,this);
	addChild(c);
	c = new AssociationSerializer(cRegistry,this);
	addChild(c);
	c = new UnionSerializer(cRegistry,this);
	addChild(c);
	c = new SequenceSerializer(cRegistry,this);
	addChild(c);
	c = new SpecialPrimitiveSerializer(cRegistry,this);
	addChild(c);
    }
    
    public synchronized void serialize(MMetaDescription description)
    throws MException {
        if (description == null) 
            throw new MInvalidInputException("AESDKJ-0413", "MMetaDescription");
        // The isOK overload that takes a buffer fills it with the reason, which becomes the
        // exception text.
        if (!description.isOK()) {
            StringBuffer msg = new StringBuffer();
            description.isOK(msg);
            throw new MException("AESDKJ-0433", msg.toString());
        }
	// Writing runs on a new instance built from the same two registries, not on this one.
	MetaDataDeserializer child = new MetaDataDeserializer(
	               classRegistry, propertiesRegistry);
	String name = null;
	String type = null;
	MProperties props = null;
	MPrimitiveClassDescription pd = null;
	DataType dt = null;
	if (description instanceof MClassDescription) {
	    MClassDescription cd = (MClassDescription)description;
	    if (cd instanceof MModeledClassDescription) {
	        type = "class";
	    }
	    else if (cd instanceof MUnionDescription) {
	        type = "union";
	    }
	    else if (cd instanceof MSequenceDescription) {
	        type = "sequence";
	    }
	    else if (cd instanceof MPrimitiveClassDescription) {	        
	        pd = (MPrimitiveClassDescription)cd;
		dt = pd.getDataType();
	        if (dt instanceof CharType)
	            type = "scalar.char";
	        else if (dt instanceof BinaryType) 
	            type = "scalar.binary";
	        else if (dt instanceof FixedType) 
	            type = "scalar.fixed";
	    }

	    name = cd.getFullName();
	}
	else if (description instanceof MAssociationDescription) {
	    name = ((MAssociationDescription) description).getFullName();
	    type = "association";
	}

	// For example, an MUnionDescription named "jp.U" gets the settable properties "jp.U" and a
	// context of type "union" with an empty prefix.
	if (name != null && type != null) {
	    props = propertiesRegistry.newSettableProperties(name);
	    child.serialize(description,
		    new PropertyContext(props, type, "", name));
	}
	dt = null;
	pd = null;
	props = null;
    }
    
    @Override
    public String toString() {
	return "MMetaDataDeserializer: " + super.toString();
    }
    
    /**
     * Values with no registered child are dropped here, because this writer only routes
     * descriptions to its children.
     */
    @Override
    protected synchronized void writeValue(String key, Object value) throws MException {
    }
    
}
