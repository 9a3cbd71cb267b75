package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassFactory;

/**
   SequenceDeserializer reads the description of a named sequence: its name,
   its element type name ("elementType/name") and its maximum length ("maxLength", default 0).
*/
public class SequenceDeserializer extends FactoryDeserializer{

    public SequenceDeserializer(MClassFactory factory){
	super(factory);
	knownNames.addElement("sequence");
    }

    @Override
    protected synchronized Object readAnySupportedType(String rootName)throws MException{
	Object o=null;
	if(rootName.equals("sequence")){
	    o=readSequence();	
	}else if(rootName.equals("extendedProperties")){
	    o=readExtendedProperties();
	}   
	return o;
    }

    /**
     * Reads the sequence
     * @return    the sequence description created by the factory
     * @throws com.tibco.sdk.MException 
     */
    protected synchronized Object readSequence()throws MException{	
	// name and elementType/name are required and throw if absent. maxLength defaults to 0.
	String sname = getRequiredString("name");
	String etype = getRequiredString("elementType/name");
	int maxLength = getInt("maxLength",0);
	return factory.newSequenceDescription(sname,etype,maxLength);
    }

    @Override
    public String toString(){	
	// The label reads "MUnionDeserializer" even though this class reads sequences.
	return "MUnionDeserializer: " + super.toString();
    }

}
