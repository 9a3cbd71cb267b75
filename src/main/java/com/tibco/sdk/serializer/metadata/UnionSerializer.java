/*
 * Writes an MUnionDescription from the MClassRegistry as a union object, followed by one
 * unionMember child per member. writeValue routes the three element names to serializeUnion,
 * serializeUnionMember and writeDescriptionProperty. Each serialize method checks its argument's
 * type, reports a mismatch through throwWithContext with code AESDKJ-0432, and makes the argument
 * the current description.
 */
package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MUnionDescription;
import com.tibco.sdk.metadata.MUnionMemberDescription;
import com.tibco.sdk.serializer.MetaDataDeserializer;

/**
   UnionSerializer can be used to serialize the unions and their members from the MClassRegistry.
   */

public class UnionSerializer extends MetaDataBaseSerializer{
    public UnionSerializer(MClassRegistry registry, MetaDataDeserializer deser)throws MException{
	super(registry, deser);
	knownNames.addElement("union"); 
    }

    @Override
    public String toString(){
	return "MUnionSerializer: " + super.toString();
    }

    @Override
    protected synchronized void writeValue(String rootName,Object description)throws MException{
	// Other names write nothing.
	if(rootName.equals("union")){
	    serializeUnion(description);
	}else if(rootName.equals("unionMember")){
	    serializeUnionMember(description);
	}else if(rootName.equals("extendedProperties")){
	    writeDescriptionProperty(description);
	}	
    }

    protected synchronized void serializeUnion(Object o)throws MException{
	MUnionDescription mud = null;
	if(o instanceof MUnionDescription){
	    mud = (MUnionDescription)o;
	}else{
	    throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MUnionDescription"));
	}
	setCurrentDescription(mud);
	setStringProperty("objectType","union");
	setStringProperty("family","ae");
	writeEnumeration(mud.getPropertyNames(),"extendedProperties");
	// Members are written last because serializeUnionMember sets each member as the current
	// description, so the union's own properties must come before this call.
	writeEnumeration(mud.getMembers(),"unionMember");

    }

    protected synchronized void serializeUnionMember(Object o)throws MException{
	MUnionMemberDescription munmd = null;
	if(o instanceof MUnionMemberDescription){
	    munmd = (MUnionMemberDescription)o;
	}else{
		throwWithContext(new MException("AESDKJ-0432", o.getClass().toString(), "MUnionMemberDescription"));
	    }
	setCurrentDescription(munmd);
	// A member's extended properties are written before its name and its member type, and the
	// member type is written as a global name.
	writeEnumeration(munmd.getPropertyNames(),"extendedProperties");
	setStringProperty("name", munmd.getMemberName());
	setGlobalNameProperty("memberType", munmd.getMemberClassDescription().getClassDescriptionGlobalName());
    }


}
