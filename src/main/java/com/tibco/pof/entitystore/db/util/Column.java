/*
 * Holds one table column: its name passed through DatabaseUtils.filterUnderScore, its Java class
 * name, its SQL type string and its nullability.
 */
package com.tibco.pof.entitystore.db.util;

/**
 * used to model the table columns
 */

public class Column {
	public Column(String pName, String pJavaClass, String pSchema){
		mName = DatabaseUtils.filterUnderScore(pName);
		mJavaClass = pJavaClass;
		mSchema = pSchema ;
		
	}	
	
	public String mName ;
	
	public String mJavaClass ;
	
	public String mSchema ;
	public boolean isNullable=true;
}
