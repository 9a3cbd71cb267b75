/*
 * Checked exception that can be built with or without a message.
 */
package com.tibco.infra.tools.RepoDiff;

class WrongArgsPassedException extends Exception {

	public WrongArgsPassedException() {
	}

	public WrongArgsPassedException(String s) {
		super(s);
	}
}
