package com.tibco.external.authplugin;

import com.tibco.external.usermgmt.AuthenticationSubject;

/**
 * AuthenticationPlugInWrapper is a wrapper to enable proxy
 * capabilities with an existing
 * {@link com.tibco.external.authplugin.AuthenticationPlugIn}.
 */
public class AuthenticationPlugInWrapper implements AuthenticationPlugIn
{
    /**
     * Null until setWrappedAuthenticationPlugin is called; init, login, verify and logout throw
     * IllegalStateException while it stays null.
     */
    private AuthenticationPlugIn wrapped = null;

    // Returns true if the wrapper methods (verify, login and logout) are
    // being invoked by the wrapped plug-in.
    private ThreadLocal insideWrapperFlag =
        new ThreadLocal() {
            // Each thread starts with the flag false, so isInsideWrapper is false outside a
            // delegated call.
            protected synchronized Object initialValue() {
                return new Boolean(false);
            }
        };


    /**
     * Sets <code>wrapped</code> as the authentication plug-in.
     * @param wrapped the plug-in to wrap
     */
    public final void setWrappedAuthenticationPlugin(
        AuthenticationPlugIn wrapped)
    {
        if (wrapped == null) {
            throw
                new IllegalArgumentException(
                    "AuthenticationPlugin must be specified.");
        }

        this.wrapped = wrapped;
    }

    public void init()
    {
        ensureWrapped();
    }

    public void destroy()
    {
    }

    /**
     * True only on the thread currently inside login, verify or logout of this wrapper, while the
     * wrapped plug-in runs.
     */
    public final boolean isInsideWrapper()
    {
        return ((Boolean)insideWrapperFlag.get()).booleanValue();
    }

    public AuthenticationSubject login(
        String username,
        char[] password,
        RequestCtx reqCtx)
    {
        ensureWrapped();
        Object previous = insideWrapperFlag.get();

        try {
            // The flag is set before delegating and restored in finally, so it reads its earlier
            // value again even when the wrapped plug-in throws.
            insideWrapperFlag.set(new Boolean(true));

            return wrapped.login(username, password, reqCtx);
        }
        finally {
            insideWrapperFlag.set(previous);
        }
    }

    public AuthenticationSubject verify(RequestCtx reqCtx)
    {
        ensureWrapped();
        Object previous = insideWrapperFlag.get();

        try {
            insideWrapperFlag.set(new Boolean(true));

            return wrapped.verify(reqCtx);
        }
        finally {
            insideWrapperFlag.set(previous);
        }
    }

    public void logout(RequestCtx reqCtx)
    {
        ensureWrapped();
        Object previous = insideWrapperFlag.get();

        try {
            insideWrapperFlag.set(new Boolean(true));

            wrapped.logout(reqCtx);
        }
        finally {
            insideWrapperFlag.set(previous);
        }
    }

    private void ensureWrapped()
    {
        if (wrapped == null) {
            throw
                new IllegalStateException(
                    "AuthenticationPlugIn not in a valid state " + this);
        }
    }
}
