/*
 * Escape handler that maps a value to a restricted name alphabet, one character to one character,
 * so the length never changes.
 */
package com.tibco.pof.template.escape;

public class HawkMicroagentNameEscapeHandler implements EscapeHandler {

	public String getName() {
		return "HawkMicroagentName";
	}

	public boolean requiresEscape(String s) {
		// Every character outside the kept set changes in the escaped form, so this is true
		// exactly when such a character occurs.
		return !s.equals(escape(s));
	}

	/**
	 * A monitoring agent name keeps letters, digits, '.', '-' and '_'; every other character
	 * becomes '_', so "My App" gives "My_App".
	 */
	public String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Character.isLetterOrDigit accepts any Unicode letter or digit, so "é" is kept, not
			// only ASCII.
			if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_')
				buf.append(c);
			else
				buf.append('_');
		}
		return buf.toString();
	}
}
