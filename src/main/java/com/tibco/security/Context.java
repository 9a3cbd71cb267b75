/*
 * Declares the status codes returned across the security API, from SUCCESS 0 to PWD_EXPIRED 15. It
 * also declares the factory methods an implementation provides for principals, credentials,
 * resources, statements and groups, plus the hierarchy delimiters that requests carry.
 */
package com.tibco.security;

public interface Context {
    public static final int SUCCESS = 0;
    /**
     * FAILURE is the value that Callback and the Comm decode results reset to, and the code that
     * every transport or decoding error is reported with.
     */
    public static final int FAILURE = 1;
    public static final int YES = 2;
    public static final int NO = 3;
    public static final int OUT_OF_MEMORY = 4;
    public static final int CONTEXT_NOT_INITIALIZED = 5;
    public static final int CONFIGURATION_ERROR = 6;
    public static final int INVALID_PARAM = 7;
    public static final int NOT_IMPLEMENTED = 8;
    public static final int RVDS_FAILURE = 9;
    public static final int TIMEOUT = 10;
    public static final int IN_PROGRESS = 11;
    public static final int ASYNC = 12;
    public static final int STATEMENT_EXPIRED = 13;
    public static final int NOT_FOUND = 14;
    public static final int PWD_EXPIRED = 15;

    public int init(); 

    public void deinit();

	Principal newPrincipal(String name);

	Principal newPrincipal(String name,
			AuthenticationStatement authStatement);

	Password newPassword(String password);

	Token newToken(String name);

	Resource newResource(String object, String operation);

	Resource newResource(String object);

	/**
	 * Comm.decodeResponse uses this to rebuild a statement from the bytes in a reply.
	 */
	Statement newStatement(byte[] objectBuffer) throws SecRTException;

	Group newGroup(String name);

	void setHierarchyDelimiters(char[] hierarchyDelimiters);

	char[] getHierarchyDelimiters();

	/**
	 * This string form is what Comm adds as hierarchyDelimiters to authorization and management
	 * requests.
	 */
	String getHierarchyDelimitersString();

	/**
	 * Get an interface to perform management functions on a repository.
	 * @param callback the callback used for the management request
	 * @param principal the Principal used to authenticate the management connection
	 * @return a status code
	 */
	int getManagement(Callback callback, Principal principal);
    
    
}
