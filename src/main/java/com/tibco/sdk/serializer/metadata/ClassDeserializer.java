/*
 * Rebuilds modeled class descriptions from a property tree through the registry's class factory.
 * readAnySupportedType routes each key to a reader. readClass creates the class, then reads its
 * extended properties, attributes and operations. Each operation in turn reads its parameters and
 * raises entries. Every nested reader builds its description against getParentDescription, which
 * is the description stored one level up the context stack. So a class must be set as current
 * before its attributes or operations are read.
 */
package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MMetaDescription;
import com.tibco.sdk.metadata.MModeledClassDescription;

/**
 * This class re-creates MMetaDescriptions using an MClassRegistry's MClassFactory.
 * It reads modeled classes with their attributes, operations, parameters
 * and raised types.
 */
public class ClassDeserializer extends FactoryDeserializer {
    
    private MClassRegistry registry;

    public ClassDeserializer(MClassRegistry cRegistry) {
	super(cRegistry.getClassFactory());
	registry = cRegistry;
	knownNames.addElement("class");
    }
    
    // routing for simple elements
    @Override
    protected Object readAnySupportedType(String key) throws MException {
	if      (key.equals("class")) return readClass();
	else if (key.equals("attribute")) return readAttribute();
	else if (key.equals("operation")) return readOperation();
	else if (key.equals("parameter")) return readParameter();
	else if (key.equals("raises")) return readRaises();
	else if (key.equals("extendedProperties")) return readExtendedProperties();
	
	return null;
    }

    // this returns the attribute.
    protected Object readAttribute() throws MException {   
	// isReadable and isWriteable default to true and are passed negated, so an absent flag passes
	// false; a stored isWriteable of "false" passes true.
	MMetaDescription d = factory.newNamedDescriptionByString(
	        getParentDescription(),
	        getRequiredString("name"),
		getRequiredString("attributeType/name"),
		getString("default", null),
		getBoolean("isKey", false),
		!getBoolean("isReadable", true),
		!getBoolean("isWriteable", true));
	// Storing the attribute as current lets the extendedProperties read next attach their defaults
	// to it as the parent.
	setCurrentDescription(d); 
	readAll("extendedProperties");
	return d;
    }   
    
    protected Object readClass() throws MException {
	String name = getRequiredString("name");
	// superclass/name is optional; without it superName is null and null is passed to the factory
	// as the superclass name.
	String superName = getString("superclass/name", null);
	MModeledClassDescription mcd = null;
	if (superName != null) {
	    mcd = (MModeledClassDescription)registry.getClassDescription(superName);
	}
	mcd = factory.newClassDescription(name, superName);
	setCurrentDescription(mcd);
	readAll("extendedProperties");
	readAll("attribute");
	readAll("operation");
        return mcd;
    } 

    protected Object readOperation() throws MException { 
	// returnType/name is optional and passed as null when absent; "oneway" defaults to false.
	String retType = getString("returnType/name", null);
    	MMetaDescription d= factory.newDescriptionByName(
	        getParentDescription(), getRequiredString("name"), retType,
	        getBoolean("oneway", false));
	setCurrentDescription(d); 
	readAll("extendedProperties");
	readAll("parameter");
	readAll("raises");
	return d;
    }
    
    protected Object readParameter() throws MException {  
	// A parameter without a direction is passed as "in", and a missing default is passed as null.
	MMetaDescription d= factory.newTypedDescriptionByName(
	        getParentDescription(),
	        getRequiredString("name"),
	        getRequiredString("parameterType/name"),
	        getString("default", null),
	        getString("direction", "in"));
	setCurrentDescription(d);  
	readAll("extendedProperties");
	return d;
    }   
    
    protected Object readRaises() throws MException {
        // Raises entries set no current description and read no extended properties, unlike the
        // other readers.
        return factory.newElementDescriptionByName(
	        getParentDescription(),
	        getRequiredString("name"),
	        getRequiredString("raisesType/name"));
    }   
    
    @Override
    public String toString() {
        return "MClassDeserializer: " + super.toString();
    }
}
