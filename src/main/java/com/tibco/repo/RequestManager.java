/*
 * Declares sending a request string with a maximum wait, and interrupting by thread id.
 */
package com.tibco.repo;

public interface RequestManager
{
	public void sendRequest(String req, int maxWait);
	public void interrupt(int threadid);
}
