package com.tibco.infra.repository;

/**
 * This error is when there is a server with the same name
 * already running in the repository path. 
 */
public class RepoDuplicateServerNameException 
	extends RepoException 
{
	
	/**
	 * Creates a RepoDuplicate Server Name Exception
	 * @param name the http url of the other server
	 * 
	 */
	public RepoDuplicateServerNameException(String name) {
		// The url of the other server is appended verbatim; a null name shows up as the text
		// "null".
		super("Another server with the same name is running with the following http url: " + name);
	}
	
}
