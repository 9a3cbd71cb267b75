// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.authentication;

/** Sign-in checked against a URL with basic authentication. */
public class URLAuthenticationConfiguration extends HttpSessionAuthenticationConfiguration {
    private static final long serialVersionUID = 1L;

    private final String authenticationURL;

    public URLAuthenticationConfiguration(String wrapperClassName, int idleTimeout, String authenticationURL) {
        super("com.tibco.pof.authorization.http.URLAuthenticationPlugIn", wrapperClassName, idleTimeout, true);
        this.authenticationURL = authenticationURL;
    }

    public String getAuthenticationURL() {
        return authenticationURL;
    }
}
