package com.tibco.pof.authorization.http;

import com.tibco.dd.authentication.AuthenticationConfiguration;
import com.tibco.dd.authentication.WebServerAuthenticationConfiguration;

/**
 * An <code>AuthenticationHandler</code> that handles authentication from externally authenticated (Using the
 * webserver) users who pass their credentials via a basic/digest or NTLM.web-based login form and a cookie with the
 * session ID in it. The session cookie may form part of the URL.
 *
 */
public class WebserverAuthenticationHandler extends AbstractHttpAuthenticationHandler {
    /**
     * A null domain means the cookie is set without a domain. The path defaults to "/" so the
     * cookie covers the whole site.
     */
    protected String   mDomain = null;
    protected String   mPath = "/";

    /** Switch to cause a new session to be created when verfication occurs */
    protected boolean  mRequireNewSessionForVerify;

    public WebserverAuthenticationHandler() {
        super();

        // This is the plug-in class this handler uses to perform webserver authentication.
        mAuthenticationPlugInClassName = "com.tibco.pof.authorization.http.WebserverAuthenticationPlugIn";
        // By default, verify does not force a new session, so existing session data is left alone.
        mRequireNewSessionForVerify = false;
    }

    protected AuthenticationConfiguration getAuthenticationConfiguration() {
        return new WebServerAuthenticationConfiguration(null, 0, mDomain, mPath);
    }

    /**
     * Get the Cookie Domain.
     * @return String value
     */
    public String getCookieDomain() {
        return mDomain;
    }

    /**
     * Set the Cookie Domain.
     * @param domain the new value
     */
    public void setCookieDomain (String domain) {
        // markForStorage is called before each change so the new value is persisted with the
        // handler.
        markForStorage();
        mDomain = domain;
    }

    /**
     * Get the Path.
     * @return String value
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Set the Path.
     * @param path the <code>String</code> path.
     */
    public void setPath (String path) {
        markForStorage();
        mPath = path;
    }

    /**
     * Return the flag which indicates whether usage of verify calls causes a session to be created in all cases.
     * @return <code>boolean</code> flag indicating if a session will be created in all cases, even if this might disturb pre-existing session information.
     */
    public boolean getRequireNewSessionForVerify() {
        return mRequireNewSessionForVerify;
    }

    /**
     * Set the flag which indicates whether usage of verify calls causes a session to be created in all cases.
     * @param newval <code>boolean</code> flag indicating if a session will be created in all cases, even if this might disturb pre-existing session information.
     */
    public void setRequireNewSessionForVerify(boolean newval) {
        markForStorage();
        mRequireNewSessionForVerify = newval;
    }
}
