// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.authentication;

/** An authentication that takes user credentials, optionally requiring clear-text passwords. */
public abstract class AbstractCredentialAuthenticationConfiguration extends AuthenticationConfiguration {
    private static final long serialVersionUID = 1L;

    private final boolean requirePasswordsInClearText;

    protected AbstractCredentialAuthenticationConfiguration(String plugInClassName, String wrapperClassName,
            int idleTimeout, boolean requirePasswordsInClearText) {
        super(plugInClassName, wrapperClassName, idleTimeout);
        this.requirePasswordsInClearText = requirePasswordsInClearText;
    }

    public boolean getRequirePasswordsInClearText() {
        return requirePasswordsInClearText;
    }
}
