package com.tibco.infra.repository;

/**
 * This exception is generated when the server is secured and the
 * client cannot access the Repository
 */
public class RepoSecurityException 
	extends RepoException 
{
    /**
	 * @param message error message
	 * @see RepoSecurityErrorMessage for error message constants
	 */
	public RepoSecurityException(String message) {
        // See RepoSecurityErrorMessage for shared texts.
        super(message);
    }
	
	public RepoSecurityException(String message, Throwable cause) {
		// The cause is kept through RepoException so printStackTrace shows it.
		super(message, cause);
	}
}
