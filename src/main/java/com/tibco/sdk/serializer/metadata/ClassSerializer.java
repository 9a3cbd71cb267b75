/*
 * Writes modeled class descriptions from the MClassRegistry: each class with its superclass,
 * extended properties, attributes and operations, and each operation with its parameters and
 * raised exceptions. writeValue routes element names to the serialize methods, and the
 * writeEnumeration calls in serializeClass and serializeOperation drive the descent into children.
 * Every serialize method checks its argument's runtime type, reports a mismatch through
 * throwWithContext with code AESDKJ-0432, and calls setCurrentDescription before writing
 * properties.
 */
package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MAttributeDescription;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MModeledClassDescription;
import com.tibco.sdk.metadata.MOperationDescription;
import com.tibco.sdk.metadata.MOperationExceptionDescription;
import com.tibco.sdk.metadata.MOperationParameterDescription;
import com.tibco.sdk.serializer.MetaDataDeserializer;

/**
   ClassSerializer can be used to serialize the classes, attributes, and operations from the MClassRegistry.
*/

public class ClassSerializer extends MetaDataBaseSerializer{
    /**
     * The constructor registers "class" as the root element name this serializer answers to. Child
     * names such as "attribute" and "operation" are reached only through the writeEnumeration calls in
     * serializeClass.
     */
    public ClassSerializer(MClassRegistry registry, MetaDataDeserializer deser)throws MException{
	super(registry, deser);
	knownNames.addElement("class");
       }

       @Override
       public String toString(){
	   return "MClassSerializer: " + super.toString();
	}

    @Override
    protected synchronized void writeValue(String rootName,Object description)throws MException{
	// Unlisted names fall through and write nothing.
	if(rootName.equals("class")){
	    serializeClass(description);
	}else if(rootName.equals("attribute")){
	    serializeAttribute(description);	
	}else if(rootName.equals("operation")){
	    serializeOperation(description);
	}else if(rootName.equals("parameter")){
	    serializeParameter(description);
	}else if(rootName.equals("raises")){
	    serializeException(description);
	}else if(rootName.equals("extendedProperties")){
	    writeDescriptionProperty(description);
	}	
    }

    protected synchronized void serializeAttribute(Object o)throws MException{
	MAttributeDescription amd=null;
	if(o instanceof MAttributeDescription){
		amd= (MAttributeDescription)o;
	    }else{
	    throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MAttributeDescription"));
	}
	setCurrentDescription(amd);
	//extended properties
	writeEnumeration(amd.getPropertyNames(),"extendedProperties");
	setStringProperty("name",amd.getAttributeName());

	// Types are written as the global names of their class descriptions, so only a reference is
	// stored here.
	setGlobalNameProperty("attributeType", amd.getAttributeClassDescription().getClassDescriptionGlobalName());
	// A default value is written only when it is non-null, in its toString form.
	if(amd.getDefaultValue() != null)
	    setStringProperty("default",amd.getDefaultValue().toString());

	// The three flags are written only when they hold, so an attribute that is not key, read-only
	// or write-only gets none of them; read-only shows up as isReadable false.
	if(amd.isKey())
	    setBooleanProperty("isKey",true);
	if(amd.isReadOnly())
	    setBooleanProperty("isReadable",false);
	if(amd.isWriteOnly())
	    setBooleanProperty("isWriteable",false);        
    }


    protected synchronized void serializeClass(Object o)throws MException{
	MModeledClassDescription mmcd=null;
	if(o instanceof MModeledClassDescription){
	    mmcd= (MModeledClassDescription)o;
	}else{
	    throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MModeledClassDescription"));
	}
	setCurrentDescription(mmcd);
	setStringProperty("objectType","class");
	setStringProperty("family","ae");

	// A class with no parent description gets no superclass property.
	if (mmcd.getParentClassDescription() != null)
	    setGlobalNameProperty("superclass", mmcd.getParentClassDescription().getClassDescriptionGlobalName());
	//extended properties
	writeEnumeration(mmcd.getPropertyNames(),"extendedProperties");
	// Attributes and operations are written last because their serialize methods call
	// setCurrentDescription, so any property set after them here would follow a different current
	// description.
	writeEnumeration(mmcd.getAttributes(),"attribute");
	writeEnumeration(mmcd.getOperations(),"operation");

    }

    protected synchronized void serializeOperation(Object o)throws MException{
	MOperationDescription mod=null;
	if(o instanceof MOperationDescription){
		mod= (MOperationDescription)o;
	}else{
		throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MOperationDescription"));
	    }
	setCurrentDescription(mod);
	setStringProperty("name",mod.getOperationName());

	setGlobalNameProperty("returnType", mod.getReturnClassDescription().getClassDescriptionGlobalName());
	// The oneway flag is written only when true.
	if(mod.isOneway())
	    setBooleanProperty("oneway",true);
	//extended properties
	writeEnumeration(mod.getPropertyNames(),"extendedProperties");
	// Parameters and exceptions come after the operation's own properties for the same reason that
	// attributes and operations close serializeClass.
	writeEnumeration(mod.getParameters(),"parameter");
	writeEnumeration(mod.getExceptions(), "raises");
    }

    protected synchronized void serializeParameter(Object o)throws MException{
	MOperationParameterDescription mopd=null;
	if(o instanceof MOperationParameterDescription){
		mopd= (MOperationParameterDescription)o;
	}else{
		throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MOperationParameterDescription"));
	    }
	setCurrentDescription(mopd);
	//extended properties
	writeEnumeration(mopd.getPropertyNames(), "extendedProperties");
	setStringProperty("name", mopd.getParameterName());

	setGlobalNameProperty("parameterType", mopd.getParameterClassDescription().getClassDescriptionGlobalName());
	if(mopd.getDefaultValue() != null)
	    setStringProperty("default",mopd.getDefaultValue().toString());


	// Direction 2 maps to "inout" and 1 to "out"; a direction of 0 takes the last branch.
	int dir = mopd.getDirection();
	if (dir == 2){
	    setStringProperty("direction", "inout");
	}else if (dir == 1){
	    setStringProperty("direction", "out");
	}else{
	    //any other direction is written as "in"
	    setStringProperty("direction", "in");
	}
    }

    protected synchronized void serializeException(Object o)throws MException{
	MOperationExceptionDescription med=null;
	if(o instanceof MOperationExceptionDescription){
	    med = (MOperationExceptionDescription)o;
	}else{
	    throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MOperationExceptionDescription"));
	}
	setCurrentDescription(med);
	setStringProperty("name", med.getExceptionName());

	// An exception is recorded by its name plus the global name of its class description.
	setGlobalNameProperty("raisesType", med.getExceptionClassDescription().getClassDescriptionGlobalName());
    }



}
