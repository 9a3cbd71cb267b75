package com.tibco.sdk.tools;

/** A wrapper object for a GUID
 */   
public class MGUID {

String guid;

/** Creates a wrapper for a Global Unique Identifier
@param IN_guid String form of the guid.
 */	
 public MGUID (String IN_guid) {
 	// Stored as given; toString returns this same reference, null included.
 	guid = IN_guid;
 	}
 	
/** Get the String form of this object.
@return String form.
 */	
 @Override
 public String toString () {
 	return guid;
 	}
 }
