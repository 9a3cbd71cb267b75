// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.authentication;

/** Sign-in kept in the HTTP session. */
public class HttpSessionAuthenticationConfiguration extends AbstractCredentialAuthenticationConfiguration {
    private static final long serialVersionUID = 1L;

    public HttpSessionAuthenticationConfiguration() {
        this(null, 0, false);
    }

    public HttpSessionAuthenticationConfiguration(String wrapperClassName, int idleTimeout,
            boolean requirePasswordsInClearText) {
        this("com.tibco.pof.authorization.http.HttpSessionAuthenticationPlugIn", wrapperClassName, idleTimeout,
                requirePasswordsInClearText);
    }

    protected HttpSessionAuthenticationConfiguration(String plugInClassName, String wrapperClassName, int idleTimeout,
            boolean requirePasswordsInClearText) {
        super(plugInClassName, wrapperClassName, idleTimeout, requirePasswordsInClearText);
    }
}
