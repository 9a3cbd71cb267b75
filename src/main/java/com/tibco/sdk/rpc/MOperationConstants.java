/*
 * Holds string tags used as attribute names on operation instances; MOperation keeps the user
 * closure under one, and MClientReply reads the exception and return-value entries through get.
 */
package com.tibco.sdk.rpc;

public interface MOperationConstants {
	// tags used for attaching user-level tracking and object reference
	static final String OPERATION_USERCLOSURE_TAG = "^userClosure^";
	static final String OPERATION_CLOSURE_TAG = "^closure^";

	
	static final String OPERATION_HASEXCEPTION_TAG = "^hasException^";
	static final String OPERATION_EXCEPTIONNAME_TAG = "^exceptionName^";
	static final String OPERATION_EXCEPTIONDATA_TAG = "^exceptionData^";
    static final String OPERATION_RETURNVALUE_TAG = "^returnValue^";
    static final String OPERATION_REQUEST_TAG = "^request^";
}
