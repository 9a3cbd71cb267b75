/*
 * Escapes double quotes as &quot; for HTML; requiresEscape looks only for double quotes and throws
 * on a null string.
 */
package com.tibco.pof.template.escape;

import com.tibco.pof.util.Strings;

public class HtmlEscapeHandler implements EscapeHandler {
	
	public String getName() {
		return "HTML";
	}
	
	public boolean requiresEscape(String s) {
		if (s.indexOf('"') != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	public String escape(String s) {
		return Strings.replaceAll(s, "\"", "&quot;");
	}
}
