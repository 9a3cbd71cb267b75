package com.tibco.pof.authorization.http;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.AuthenticationHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides verification and logout support for HTTP servlet-based applications.
 * If an application is not HTTP based then it may not make any sense to support this
 * interface. This interface makes sense for, but is not limited to, HTTP servlet
 * or JSP applications.
 */
public interface HttpAuthenticationHandler extends AuthenticationHandler {
   /**
    * See whether this HTTP servlet request is valid based on verification channels
    * such as HTTP session and cookie.
    * @param request The HTTP servlet request.
    * @param response The HTTP servlet response.
    * @return Information about the user logged into the session if the verification
    * succeeds. Otherwise it returns an anonymous user.
    */
   public AuthenticationContext verify(HttpServletRequest request, 
                                       HttpServletResponse response) 
                                       throws AuthenticationException;
   /**
    * Log out a user associated with the HTTP servlet request.
    * @param request The HTTP servlet request.
    * @param response The HTTP servlet response.
    */
   public void logout(HttpServletRequest request, 
                      HttpServletResponse response)
                      throws AuthenticationException;
}
