/*
 * Checked exception whose only constructor takes no message or cause.
 */
package com.tibco.infra.tools.RepoDiff;

class IllegalStartNodeException extends Exception {

	public IllegalStartNodeException() {
	}

}
