/*
 * Escapes dots, greater-than signs and asterisks; requiresEscape checks for exactly these three
 * characters.
 */
package com.tibco.pof.template.escape;

import com.tibco.pof.util.Strings;

public class RVSubjectElementEscapeHandler implements EscapeHandler {
	public String getName() {
		return "RVSubjectElement";
	}
	
	public boolean requiresEscape(String s) {
		if (s.indexOf('.') != -1) {
			return true;
		} else if (s.indexOf('>') != -1) {
			return true;
		} else if (s.indexOf('*') != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	public String escape(String s) {
		// Dots and greater-than signs get no percent prefix but asterisks do, so a.b* becomes
		// a2Eb%2A.
		s = Strings.replaceAll(s, ".", "2E");
		s = Strings.replaceAll(s, ">", "3E");
		s = Strings.replaceAll(s, "*", "%2A");
		return s;
	}
}
