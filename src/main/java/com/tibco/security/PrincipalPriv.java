/*
 * Base for principals: stores a name, one credential and one authentication statement. Each short
 * form of authenticate, authorize, validate and validateHTTPSession calls a fuller form, passing
 * null for the missing callback, cipher or extra data. The protected fuller forms of authenticate,
 * validate and validateHTTPSession return NOT_IMPLEMENTED here, so real behaviour comes from
 * subclass overrides; the four-argument authorize is left abstract. Adding a credential replaces
 * the previous one, and removing the current one also drops the statement.
 */
package com.tibco.security;

//
// PrincipalPriv base class
//
public abstract class PrincipalPriv implements Principal {
    private String name;
    /**
     * Holds at most one credential; addCredential overwrites it and leaves the statement as it is.
     */
    protected Credential mCredential;
    /**
     * Set here only by the two-argument constructor, and cleared by clearAuthenticationStatement.
     */
    protected AuthenticationStatement mStatement;

    public PrincipalPriv(String n) {
        name = n;
    }

    public PrincipalPriv(String n, AuthenticationStatement as) {
        name = n;
        mStatement = as;
    }

    /**
     * Passes null for both callback and cipher; the two-argument form then adds null extra data,
     * so every authenticate overload ends in the protected three-argument one.
     */
    @Override
    public int authenticate() {
        return authenticate(null, null);
    }

    @Override
    public int authenticate(Callback cb) {
        return authenticate(cb, null);
    }

    /**
     * Returns NOT_IMPLEMENTED until a subclass overrides it.
     */
    protected int authenticate(Callback cb, 
                               byte[] cipher, byte[][] extraData) {
        return Context.NOT_IMPLEMENTED;
    }

    @Override
    public int authenticate(Callback cb, byte[] cipher) {
        return authenticate(cb, cipher, (byte[][]) null);
    }

    @Override
    public int authorize(Resource[] res, String action) {
        return authorize(res, null, null, action);
    }

    @Override
    public int authorize(Resource[] res, Callback cb, String action) {
        return authorize(res, cb, null, action);
    }

    protected int validate(String[][] ca, Callback cb, byte[] c) {
        return Context.NOT_IMPLEMENTED;
    }

    @Override
    public int validate(String[][] ca, Callback cb) {
        return validate(ca, cb, null);
    }

    @Override
    public int validate(String[][] ca) {
        return validate(ca, null, null);
    }

    protected int validateHTTPSession(String[][] ca, Callback cb, byte[] c) {
        return Context.NOT_IMPLEMENTED;
    }

    @Override
    public int validateHTTPSession(String[][] ca, Callback cb) {
        return validateHTTPSession(ca, cb, null);
    }

    @Override
    public int validateHTTPSession(String[][] ca) {
        return validateHTTPSession(ca, null, null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int addCredential(Credential cred) {
        mCredential = cred;
        return Context.SUCCESS;
    }

    protected void removeCredential(Credential cred) {
        // Removes only the exact current object, compared by reference; null or any other
        // credential leaves the state unchanged. The statement is cleared while mCredential still
        // refers to the credential being removed.
        if (cred != null && cred == mCredential) {
            clearAuthenticationStatement(mCredential);
            mCredential = null;
        }
    }

    /**
     * With no credential set this passes null and changes nothing.
     */
    protected void removeAllCredentials() {
        removeCredential(mCredential);
    }

    protected Credential getCredential() {
        return mCredential;
    }

    @Override
    public boolean hasAuthenticationStatement() {
        // Goes through getAuthenticationStatement, so a subclass that overrides that getter
        // changes this answer too.
        return (getAuthenticationStatement() != null);
    }

    protected AuthenticationStatement getAuthenticationStatement() {
        return mStatement;
    }

    /**
     * The default ignores cred and drops the statement.
     */
    protected void clearAuthenticationStatement(Credential cred) {   
	/* default */
        mStatement = null;	            
    }
}
