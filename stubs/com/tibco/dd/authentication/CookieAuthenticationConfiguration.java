// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.authentication;

/** Sign-in kept in a signed cookie: its lifetime in seconds when remembered, signing password, domain and path. */
public class CookieAuthenticationConfiguration extends HttpSessionAuthenticationConfiguration {
    private static final long serialVersionUID = 1L;

    private final int cookieKeepExpire;
    private final char[] signaturePassword;
    private final String cookieDomain;
    private final String path;

    public CookieAuthenticationConfiguration(String wrapperClassName, int idleTimeout, boolean requirePasswordsInClearText,
            int cookieKeepExpire, char[] signaturePassword, String cookieDomain, String path) {
        super("com.tibco.pof.authorization.http.CookieAuthenticationPlugIn", wrapperClassName, idleTimeout,
                requirePasswordsInClearText);
        this.cookieKeepExpire = cookieKeepExpire;
        this.signaturePassword = signaturePassword;
        this.cookieDomain = cookieDomain;
        this.path = path;
    }

    public int getCookieKeepExpire() {
        return cookieKeepExpire;
    }

    public char[] getSignaturePassword() {
        return signaturePassword;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public String getPath() {
        return path;
    }
}
