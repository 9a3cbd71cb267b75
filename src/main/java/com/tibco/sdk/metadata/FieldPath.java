package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;

/**
 * Utility class for traversing nested paths.
 *
 * 
 */
public class FieldPath {

	/**
	 * The current field name being processed.
	 */
	String fieldName;
	
	/**
	 * The name of a field within the currently
	 * accessed field.
	 */
	String subFieldName;
	
	/**
	 * This flag indicates if this field has a
	 * sub-field, determined by the existence of
	 * a sub-field name.
	 */
	boolean hasSubField = true;
	
	/**
	 * Constructs a new FieldPath with a specific parameter
	 * string specifier.
	 *
	 * @param fieldName is the name of the field
	 * @exception throws an exception if the given fieldName has
	 * no value.
	 */
	public FieldPath(String fieldName) throws MException {
		// Null or empty names are rejected.
		if (fieldName == null || fieldName.equals("")) {
			throw new MException("AESDKJ-0413", "fieldName");
		}
		
		int closeBrace = -1 ;
		// Splits at whichever comes first of "." and "][", e.g. "a[1].b" gives "a[1]" and "b",
		// while "a[1][2]" gives "a[1]" and "[2]".
		int dot = fieldName.indexOf(".");
		int index = fieldName.indexOf("][");
		if(dot > -1){
			if(index > -1){
				closeBrace = (dot > index)? index : dot;
			} else{
				closeBrace = dot;
			}
		} else{
			closeBrace = index;
		}
		
		// No separator means the whole string is the field name and there is no sub-field.
		if (closeBrace < 0) { // 没有找到分隔符
			this.hasSubField = false;
			this.fieldName = fieldName;
			this.subFieldName = null;
		} else {
			if(dot == closeBrace){
				this.fieldName = fieldName.substring(0,closeBrace);
				this.subFieldName = fieldName.substring(closeBrace+1);
			} else{
				// The "]" stays with the field name, and the sub-field begins at the next "[".
				this.fieldName = fieldName.substring(0, closeBrace + 1);
						// 包括一个"]"
				this.subFieldName = fieldName.substring(closeBrace + 1);
			}
		}
	}

	/**
	 * Returns true if this name is indexable, that is if it
	 * contains an index or has a sub-field.
	 *
	 * @return true if this name is indexable.
	 */
	public boolean isIndexable() {
		if (fieldName.indexOf("[") >= 0) {
			return true;
		} else {
			return hasSubField;
		}
	}
	
	
	/**
	 * Returns true is this name has a nested
	 * or sub-field name.
	 *
	 * @return has a nested or sub name.
	 */
	public boolean isNested() {
		return this.hasSubField;
	}
	
	/**
	 * Returns true if the field is a repeated field.
	 *
	 * @return true if path is repeated
	 */
	public boolean isIndexed() {
		if (fieldName.indexOf("[") >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the index of the field. Throws an MException
	 * if no valid index can be parsed.
	 * @return the field's index value.
	 */
	public int getIndex() throws MException {
		
		int openBrace = fieldName.indexOf("[");
		int closeBrace = fieldName.indexOf("]");
	
		try {
	    	// Parses the text between the first "[" and the first "]", e.g. "a[3]" gives 3.
	    	// Missing brackets or non-numeric text raise AESDKJ-0491.
	    	return Integer.parseInt(fieldName.substring(openBrace + 1, closeBrace));
		} catch (Exception e) {}
		throw new MException(
		    "AESDKJ-0491");
	}
	
	
	
	/**
	 * Returns the name of the accessed field. If this has a level of
	 * nesting, this name is the name of the immediate accessed field
	 * only.
	 *
	 * @return the name of the field.
	 */
	public String getPath() {
		return fieldName;
	}
	
	/**
	 * Returns the name of a nested field if this
	 * name has one, otherwise a null is returned.
	 * This name is a path a level lower than this
	 * one. A fieldname of a.b.c, will return
	 * b.c, and subsequently c from that one.
	 *
	 * @return a path name or null.
	 */
	public String getSubField() {
		return subFieldName;
	}
	
	
	/**
	 * Returns the base name of the path. That is,
	 * if path is indexed, this'll return the path
	 * without any index information included. For instance
	 * if path is "abc[1]" then this returns "abc". If
	 * not indexed, then getPath is returned.
	 *
	 *@return the un-indexed base path name.
	 */
	public String getBaseName() {
		// For "abc[1]" this returns "abc".
		if(this.isIndexed()){
		int openBrace = fieldName.indexOf("[");
		return fieldName.substring(0, openBrace);
		}else{
		return fieldName;
	}
	}
}
