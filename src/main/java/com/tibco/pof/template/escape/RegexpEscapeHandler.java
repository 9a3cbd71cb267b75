/*
 * Makes a literal string usable inside a regular expression by putting a backslash before each
 * character listed in SPECIAL; requiresEscape scans for the same set.
 */
package com.tibco.pof.template.escape;

public class RegexpEscapeHandler implements EscapeHandler {
	/**
	 * The backslash itself is in the set, so it is doubled as well; e.g. "(x)" becomes "\(x\)".
	 */
	private static final String SPECIAL = "\\^$.|?*+()[]{}";

	public String getName() {
		return "REGEXP";
	}

	public boolean requiresEscape(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (SPECIAL.indexOf(s.charAt(i)) != -1)
				return true;
		}
		return false;
	}

	/**
	 * Each regular expression metacharacter gets a backslash, so "a.b" matches only itself.
	 */
	public String escape(String s) {
		// Eight spare slots cover a few escapes before the buffer must grow.
		StringBuffer buf = new StringBuffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (SPECIAL.indexOf(c) != -1)
				buf.append('\\');
			buf.append(c);
		}
		return buf.toString();
	}
}
