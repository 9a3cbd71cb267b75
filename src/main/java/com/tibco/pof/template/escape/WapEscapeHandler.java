/*
 * XML escaping plus doubled dollars. The entities contain no '$', so running replace after the XML
 * pass doubles only the input's own dollars, e.g. "a$<" gives "a$$&lt;".
 */
package com.tibco.pof.template.escape;

public class WapEscapeHandler extends XMLEscapeHandler {

	public String getName() {
		return "WAP";
	}

	public boolean requiresEscape(String s) {
		return s.indexOf('$') != -1 || super.requiresEscape(s);
	}

	/**
	 * XML escaping, and '$' doubled, since WML reads "$name" as a variable.
	 */
	public String escape(String s) {
		return super.escape(s).replace("$", "$$");
	}
}
