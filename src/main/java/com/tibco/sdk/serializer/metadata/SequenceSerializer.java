/*
 * Writes an MSequenceDescription from the MClassRegistry as a sequence object holding its size
 * limit and element type. writeValue acts only on the name "sequence". serializeSequence checks
 * the argument's type, sets it as the current description, then writes four properties; unlike the
 * other metadata serializers, it writes no extended properties.
 */
package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MSequenceDescription;
import com.tibco.sdk.serializer.MetaDataDeserializer;

/**
   SequenceSerializer can be used to serialize the sequence from the MClassRegistry.
   */
public class SequenceSerializer extends MetaDataBaseSerializer{
    public SequenceSerializer(MClassRegistry registry, MetaDataDeserializer deser)throws MException{
	super(registry,deser);
	knownNames.addElement("sequence");
    }

    @Override
    public String toString(){
	return "MSequenceSerializer: " + super.toString();
    }

    @Override
    protected synchronized void writeValue(String rootName,Object description)throws MException{
	if(rootName.equals("sequence")){
	    serializeSequence(description);	
	}
    }


    protected synchronized void serializeSequence(Object o)throws MException{
	MSequenceDescription msd = null;
	if(o instanceof MSequenceDescription){
	    msd = (MSequenceDescription)o;
	}else{
	    throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MSequenceDescription"));
	}
	setCurrentDescription(msd);

	setStringProperty("objectType","sequence");
	setStringProperty("family","ae");
	setIntProperty("maxLength", msd.getSizeLimit());
	// Only the element type's global name is written, not its description.
	setGlobalNameProperty("elementType", msd.getContainedClassDescription().getClassDescriptionGlobalName());
    }

}
