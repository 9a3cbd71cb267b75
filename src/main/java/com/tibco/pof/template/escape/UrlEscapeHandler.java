/*
 * Replaces each space with a plus sign; all other characters pass through unchanged.
 */
package com.tibco.pof.template.escape;

public class UrlEscapeHandler implements EscapeHandler {
	
	public String getName() {
		return "URL";
	}
	
	public boolean requiresEscape(String s) {
		if (s.indexOf(' ') != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	public String escape(String s) {
		return s.replace(' ', '+');
	}
}
