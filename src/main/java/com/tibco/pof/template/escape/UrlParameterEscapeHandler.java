/*
 * Escapes a value for use as a URL query parameter through URLEncoder in UTF-8; requiresEscape
 * compares the value with its encoded form.
 */
package com.tibco.pof.template.escape;

import com.tibco.pof.util.URLEncoder;

import java.io.UnsupportedEncodingException;

public class UrlParameterEscapeHandler implements EscapeHandler {

	public String getName() {
		return "URL_PARAMETER";
	}

	public boolean requiresEscape(String s) {
		return !s.equals(escape(s));
	}

	/**
	 * Encodes the whole value for use as one URL query parameter, in UTF-8.
	 */
	public String escape(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The declared encoding exception is turned into an unchecked one, since UTF-8 must be
			// supported by every Java platform.
			throw new IllegalStateException(e.toString());
		}
	}
}
