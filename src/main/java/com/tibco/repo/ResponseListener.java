/*
 * Callback interface that receives either a response string or error data, each with an int
 * context.
 */
package com.tibco.repo;

public interface ResponseListener {

	void result(String response, int context);

	void error(String data, int context);

}
