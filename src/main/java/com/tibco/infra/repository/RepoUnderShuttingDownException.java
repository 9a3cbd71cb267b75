package com.tibco.infra.repository;

/**
 * This error is when the repository instance is under shutting down
 * any operation is temporarily disabled
 */
public class RepoUnderShuttingDownException
	extends RepoException
{
	public RepoUnderShuttingDownException(String message){
		// The message is passed through unchanged.
		super(message);
	}
}
