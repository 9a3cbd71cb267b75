/*
 * Checked exception whose only constructor passes its message on to Exception.
 */
package com.tibco.infra.tools.RepoDiff;

class RepoNotFoundException  extends Exception { 

	public RepoNotFoundException(String msg) { 
		super(msg); 
	} 
}
