/*
 * Replaces the five reserved XML characters by their entities. requiresEscape scans for the same
 * five characters, so the two methods must change together.
 */
package com.tibco.pof.template.escape;

public class XMLEscapeHandler implements EscapeHandler {

	public String getName() {
		return "XML";
	}

	public boolean requiresEscape(String s) {
		for (int i = 0; i < s.length(); i++) {
			if ("&<>\"'".indexOf(s.charAt(i)) != -1)
				return true;
		}
		return false;
	}

	/**
	 * Replaces the five characters XML reserves by their entities.
	 */
	public String escape(String s) {
		// Sixteen spare slots leave room for a few entities, each of which adds up to five
		// characters, e.g. '"' grows to "&quot;".
		StringBuffer buf = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&apos;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
