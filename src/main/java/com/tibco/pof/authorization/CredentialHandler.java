package com.tibco.pof.authorization;

/**
 * This interface is used for handling a credential.
 * It allows you to create a context, or login
 * and retrieve an {@link AuthenticationContext} object to represent
 * the user login.
 *
 * @see RequestContext
 */
public interface CredentialHandler {
    /**
     * Return the credential expiry interval (in milliseconds).
     *
     * @return the expiry interval, in milliseconds
     */
    public long getExpiredInterval();

    /**
     * Set the credential expiry interval (in milliseconds).
     *
     * @param expiredInterval the expiry interval, in milliseconds
     */
    public void setExpiredInterval(long expiredInterval);

    /**
     * Return the credential removeable interval (in milliseconds).
     *
     * @return the removeable interval, in milliseconds
     */
    public long getRemoveableInterval();

    /**
     * Set the credential removeable interval (in milliseconds).
     *
     * @param removeableInterval the removeable interval, in milliseconds
     */
    public void setRemoveableInterval(long removeableInterval);

    /**
     * Creates a context using the specified user ID, login credential,
     * and request context, but does not log in.
     *
     * @param userID the user ID
     * @param loginCred the login credential for the user
     * @param requestContext the user's request context, or <code>null</code>
     * @return the user's context
     *
     * @see #login
     */
    public AuthenticationContext create(
        String userID,
        RetrievableCredential loginCred,
        RequestContext requestContext );

    /**
     * Attempts to login using the specified user ID, login credential,
     * and request context. If the login succeeds, return a context object
     * for the user.
     *
     * @param userID the user ID
     * @param loginCred the login credential for the user
     * @param requestContext the user's request context, or <code>null</code>
     * @return an AuthenticationContext object for the user
     * @throws AuthenticationException if the user is not recognized or the
     * login information is incorrect
     *
     * @see #create
     */
    public AuthenticationContext login(
        String userID,
        RetrievableCredential loginCred,
        RequestContext requestContext ) throws AuthenticationException;

    /**
     * Return the login credential.
     *
     * @return a RetrievableCredential object
     */
    public RetrievableCredential getLoginCredential();

    /**
     * Return the credential.
     *
     * @return a SharedSecretCredential object
     */
    public SharedSecretCredential getCredential();

}
