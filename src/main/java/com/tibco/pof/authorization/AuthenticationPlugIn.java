package com.tibco.pof.authorization;

import com.tibco.dd.authentication.AuthenticationConfiguration;

public interface AuthenticationPlugIn
{
    /**
     * This must be called before login or verify. destroy ends the plug-in's usable life.
     */
    void init(AuthenticationConfiguration cfg) ;
    void destroy() ;

    /**
     * Performs all actions required to log in at the authentication server.
     * <P>
     * When an attempt to log in fails, the authentication service throws an 
     * <tt>AuthenticationException</tt> object. This method throws the 
     * exception with an error message that contains the reason for the failure.
     *<P>
     * To support logging in as a different user, authentication services must 
     * support the logoff operation.
     *
     * @param userName
     *        A <tt>String</tt> object that specifies the login name.
     * 
     * @param creds
     *        A <tt>Credential</tt> object that contains login information specific to the login method.
     *        
     * @param context
     *        A <tt>RequestContext</tt> object containing the locale.
     * 
     * @return an <tt>AuthenticationContext</tt> object that contains
     *         the information about the client that successfully logged in.
     * 
     * @throws AuthenticationException if the login information is incorrect.
     *
     * @see #logout
     */
    AuthenticationContext login(String userName, Credential creds, RequestContext context) throws AuthenticationException ;

    /**
     * Creates the user with the given name and credential and logs it in.
     */
    AuthenticationContext create(String userName, Credential creds, RequestContext context);
    
    /**
     * Attempts to authenticate a user given the information that the object 
     * specified by the 
     * <tt>Credential</tt> 
     * object contains. The 
     * <tt>Credential</tt> 
     * object can be created from any object that is added to the
     * HTTP session or HTTP request. The 
     * <tt>Credential</tt> 
     * object is stateless and implements the 
     * <tt>RetrievableCredential</tt> 
     * interface.
     *<P>
     * When an attempt to log in fails,
     * the 
     * <tt>verify</tt> method does not throw an exception.
     *<P>
     * The following code shows a valid implementation of a custom version 
     * of the 
     * <tt>verify</tt> 
     * method:
     *
     * <pre>
     * .
     * .
     * .
     * public AuthenticationContext verify(RequestContext context)
     * {
     *   Context c = (Context) context;
     *   RetrievableCredential creds = null;
     *   AuthenticationContext outctx = null;
     *   try
     *   {
     *     if (c.getAttribute("serviceKey") != null)
     *     {
     *         creds = null;
     *             context.setAttribute("RetrievableCredential", creds);
     *             outctx = login((String)c.getAttribute("user"), creds, context);
     *     }
     *     else
     *         System.out.println("NULL MAPITOKEN");
     * 
     *     return outctx;
     *   }
     *   finally
     *   {
     *   }
     * }
     * .
     * .
     * .
     * </pre>
     * 
     * @param context
     *        The PlugIn request context.
     *        
     * @return an <tt>AuthenticationContext</tt> object that contains
     *         the information about the client that successfully logged in
     *         or <tt>null</tt> if no context was found.
     *         
     * @see #login
     * @see RetrievableCredential
     */
    AuthenticationContext verify(RequestContext context);
    
    /**
     * Performs all actions required to sign off authentication associated with the request context.
     * 
     * @param context
     *        A <tt>RequestContext</tt> object that contains the locale.
     * 
     * @throws AuthenticationException if an error occurs.
     */  
    void logout(RequestContext context) throws AuthenticationException ;
    
    /**
     * Indicates whether the user instance automatically called by the authentication handler 
     * is created if the authentication is successful even if the user does not exist in the 
     * user list.
     * 
     * <P>Return <tt>true</tt> if the user instance called by the authentication handler 
     * is created on authentication even if the user does not exist in the user list or if the 
     * authentication mechanism requires that you always add this user instance to the user list if 
     * it does not exist. In all other cases, return <tt>false</tt>.
     * 
     * <P><B>CAUTION:</B>
     * Use this method with caution. Because no checks are carried out when this user instance is added 
     * to the list, ensure that the user is appropriately authenticated by other means. Otherwise, 
     * the risks of a security hole are increased.
     * 
     * <P><B>NOTE:</B>
     * If an authentication service does not automatically create an entry for successfully logged in 
     * clients, the authentication plug-in object can do so.
     * 
     * @return <tt>true</tt> if the user instance called by the authentication handler is created 
     * even when the user does not exist in the repository and <tt>false</tt> otherwise.
     */
    
    boolean createUserIfAuthenticated();
    
    /**
     * Returns credential that is to be used to verify authentication state with the authentication plug-in.
     */
    RetrievableCredential getVerifyCredential(RequestContext context);

}
