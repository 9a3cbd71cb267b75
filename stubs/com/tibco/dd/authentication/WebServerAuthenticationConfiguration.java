// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.authentication;

/** Sign-in done by the web server in front, with a cookie of the given domain and path. */
public class WebServerAuthenticationConfiguration extends AuthenticationConfiguration {
    private static final long serialVersionUID = 1L;

    private final String cookieDomain;
    private final String path;

    public WebServerAuthenticationConfiguration(String wrapperClassName, int idleTimeout, String cookieDomain, String path) {
        super("com.tibco.pof.authorization.http.WebserverAuthenticationPlugIn", wrapperClassName, idleTimeout);
        this.cookieDomain = cookieDomain;
        this.path = path;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public String getPath() {
        return path;
    }
}
