/*
 * Turns line breaks into the two characters backslash and n.
 */
package com.tibco.pof.template.escape;

import com.tibco.pof.util.Strings;

public class JavascriptEscapeHandler implements EscapeHandler {
	public String getName() {
		return "JAVASCRIPT";
	}
	
	public boolean requiresEscape(String s) {
		if (s.indexOf("\r\n") != -1) {
			return true;
		} else if (s.indexOf("\n") != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	public String escape(String s) {
		// CRLF pairs go first, so "a\r\nb" gets one \n, not two.
		s = Strings.replaceAll(s, "\r\n", "\\n");
		s = Strings.replaceAll(s, "\n", "\\n");
		return s;
	}
}
