package com.tibco.pof.template.escape;

/**
 * Simple interface for implementing various escape handlers for template
 * substitution values. 
 */

public interface EscapeHandler {
	/**
	 * A name for the escape handler
	 * @return the handler's name
	 */
	String getName();
	/**
	 * Lets callers skip escape when the input has nothing to change.
	 */
	boolean requiresEscape(String s);
	String escape(String s);
}
