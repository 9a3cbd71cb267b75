/*
 * Writes entity properties like DomEntityOutputStream, but renames internal field names to
 * readable ones through a fixed table and drops mEntityStoreParent. PrettyDomEntityInputStream
 * applies the same renaming when reading.
 */
package com.tibco.pof.entitystore.dom;

import com.tibco.pof.entity.Entity;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;

public class PrettyDomEntityOutputStream extends DomEntityOutputStream {
	
	/**
	 * Each pair is source then target; the first matching source wins, e.g. "mID" becomes
	 * "__GUID", and names with no pair pass through unchanged.
	 */
	public static String[][] mappings = {
			{ "mLastModified","lastModDate" },
			{ "mName", "__Name" },
			{ "__className" ,"__Type"},
			{"__entityTypeClassName" , "__internalType"},
			{"mID","__GUID"},
			{"mChildren","__Children"},
			{"mReferences","__References"}
	};
	
	public static String convertName(String name)
	{
		for(int i = 0; i < mappings.length; i++){
			if(mappings[i][0].equals(name)){
				name = mappings[i][1];
				break;
			}
		}
		return name;
	}
	
	public static String[] ignoredFields = {
		"mEntityStoreParent"
	};
	
	/**
	 * Ignored fields are written nowhere; on reading, mEntityStoreParent is filled from the parent
	 * map instead.
	 */
	public static boolean ignoreField(String name){
		for(int i = 0; i < ignoredFields.length; i++){
			if(ignoredFields[i].equals(name)){
				return true;
			}
		}
		return false;
	}
	
	public PrettyDomEntityOutputStream(Element element, Entity entity){
		super(element,entity);
	}
	
	protected void put(String name, String value){
		if(ignoreField(name))
			return;
		super.put(convertName(name),value);
	}
	
	public void writeEntity() throws IOException {
		super.writeEntityFields();
	}
		
	/**
	 * List elements are created directly rather than through put, so only the name conversion
	 * applies here, not ignoreField.
	 */
	public void writeList(String name,List list) throws IOException{
			super.writeList(convertName(name), list);
	}

}
