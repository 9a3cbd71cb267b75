/*
 * Sets inquiry and publish URLs, which may throw MalformedURLException, and sends a request chosen
 * by an int type with Object arguments and a start time.
 */
package com.tibco.repo.uddi;

import com.tibco.infra.repository.OperationFailedException;

import java.net.MalformedURLException;

public class RequestManager
{

	public void setInquiryURL(String inquiry_URL) throws MalformedURLException { }
	
	public void setPublishURL(String publish_URL) throws MalformedURLException { }
	
	public Object sendRequest(int requestType, Object[] args, long start_time)
		throws OperationFailedException
	{
		return null;
	}	// sendRequest

}
