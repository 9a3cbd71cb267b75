/*
 * Doubles single quotes for SQL string literals; a null value needs no escape and escapes to an
 * empty string.
 */
package com.tibco.pof.template.escape;

public class SQLEscapeHandler implements EscapeHandler {
	public String getName() {
		return "SQL";
	}
	
	public boolean requiresEscape(String s) {
		return ((s == null || s.indexOf('\'') == -1) ? false : true);
	}
	
	public String escape(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		int index = 0;
		int previndex = 0;
		// Each quote is copied as two quotes after the text before it, so O'Neil becomes O''Neil.
		while ((index = s.indexOf('\'', index)) != -1) {
			buf.append(s.substring(previndex,index) + "''");
			index++;
			previndex = index;
		}
		buf.append(s.substring(previndex));
		return buf.toString();
	}
}
