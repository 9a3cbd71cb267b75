/*
 * Checked exception whose only constructor takes no message or cause.
 */
package com.tibco.infra.tools.RepoDiff;

class IllegalExcludeNodeException extends Exception {

	public IllegalExcludeNodeException() {
	}
}
