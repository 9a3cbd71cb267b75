package com.tibco.infra.repository;

/**
 * This is a Timeout operation exception from the Repository
 */
public class RepoTimeoutException
	extends RepoException
{ 
	/**
	 * Default exception message
	 */
	public static final String DEFAULT_EXCEPTION_MESSAGE = "Server not responding";

	/**
	 * timeout duration in milliseconds
	 */
	private int timeoutMsecs;
	
	/**
	 * Creates an exception for a timeout of the given duration
	 * @param timeoutMsecs
	 */
	public RepoTimeoutException(int timeoutMsecs)
	{
		// For example 5000 gives "Server not responding within 5000 milliseconds".
		super(DEFAULT_EXCEPTION_MESSAGE + " within " + timeoutMsecs + " milliseconds");
		this.timeoutMsecs = timeoutMsecs;
	}
	
	/**
	 * Here timeoutMsecs stays 0, meaning unknown.
	 */
	public RepoTimeoutException()
	{
		super(DEFAULT_EXCEPTION_MESSAGE);
	}

	/**
	 * Constructor with message
	 * 
	 */
	protected RepoTimeoutException(String message)
	{
		// A custom message; timeoutMsecs stays 0.
		super(message);
	}
	
	public int getTimeoutMsecs(){
		return timeoutMsecs;
	}

}
