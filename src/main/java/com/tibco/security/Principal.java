package com.tibco.security;

//===========================================================
// Principal -- access a principal
//===========================================================

/**
 * A principal is a security entity. Authentication and
 * authorization related operations are performed through a 
 * Principal.
 */
public interface Principal {
    /**
     * Get name of the principal
     */
    public String getName();

    /** 
     * Authentication
     * @param cb Callback object
     * @param cipher Cipher data
     * @return status code
     */
    public int authenticate(Callback cb, byte[] cipher);

    /** 
     * Authentication
     * @param cb Callback object
     * @return status code
     */
    public int authenticate(Callback cb);

    /** 
     * Authentication
     * @return status code
     */
    public int authenticate();

    /** 
     * Authorization
     * @param res Resource
     * @param cb Callback object
     * @param digest Digest
     * @param action Action 
     * @return status code
     */
    public int authorize(Resource[] res, Callback cb, byte[] digest, String action);

    /** 
     * Authorization 
     * @param res Resource
     * @param cb Callback object
     * @param action Action 
     * @return status code
     */
    public int authorize(Resource[] res, Callback cb, String action);

    /** 
     * Authorization
     * @param res Resource
     * @param action Action
     * @return status code
     */
    public int authorize(Resource[] res, String action);

    /**
     * Password validation
     * @param ca Credential attributes
     * @param cb Callback object
     * @return status code
     */
    public int validate(String[][] ca, Callback cb);

    /**
     * Password validation
     * @param ca Credential attributes
     * @return status code
     */
    public int validate(String[][] ca);

    /**
     * HTTP session validation
     * @param ca Credential attributes
     * @param cb Callback object
     * @return status code
     */
    public int validateHTTPSession(String[][] ca, Callback cb);

    /**
     * HTTP session validation
     * @param ca Credential attributes
     * @return status code
     */
    public int validateHTTPSession(String[][] ca);
    
    /** add a credential to use in authentication */
    public int addCredential(Credential c);
    /** return true if this principal has an authentication statement */
    public boolean hasAuthenticationStatement();
}
