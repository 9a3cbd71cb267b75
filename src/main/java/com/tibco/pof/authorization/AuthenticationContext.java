package com.tibco.pof.authorization;

import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Locale;

/**
 * Represents one authenticated client session. Several accessors may reach the corporate
 * authentication service and therefore fail when it is down.
 */
public interface AuthenticationContext
{
    /**
     * Determines whether the authentication service authenticated this context.
     * 
     * @return <code>true</code> if the authentication service authenticated this context; 
     *         <code>false</code> otherwise.
     * 
     * @throws ServerNotAvailableException if the corporate authentication service is unavailable.
     */
    boolean isAuthenticated() throws ServerNotAvailableException ;
    
    /**
     * Obtains the {@link User user object} that corresponds to the authentication context.
     * 
     * @return the {@link User user object} for the authentication context.
     * 
     * @throws AuthenticationException thrown if an error occurs
     * @throws ServerNotAvailableException if the corporate authentication service is unavailable.
     */
    User getUser() throws AuthenticationException, ServerNotAvailableException ;
    
    /**
     * Obtains the login name for the authentication context.
     * 
     * @return the name for the authentication context.
     */
    String getUserName() ;
    
    /**
     * Obtains the locale preference of the client that corresponds to the 
     * authentication context.
     * 
     * @return
     *        the <tt>Locale</tt> object that identifies the client's locale preference.
     * 
     * @throws ServerNotAvailableException if the corporate authentication service is unavailable.
     */
    public Locale getLocale() throws ServerNotAvailableException;
    
    /**
     * Obtains a retrievable credential container to the authentication context.
     * 
     * @return 
     * 		the <tt>RetrievableCredential</tt> object.
     */
    public RetrievableCredential getCredential();

}
