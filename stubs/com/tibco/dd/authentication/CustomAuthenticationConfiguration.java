// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.authentication;

/** Sign-in delegated to a custom plug-in class. */
public class CustomAuthenticationConfiguration extends AbstractCredentialAuthenticationConfiguration {
    private static final long serialVersionUID = 1L;

    private final String customAuthenticationPlugInClassName;

    public CustomAuthenticationConfiguration(String wrapperClassName, int idleTimeout, boolean requirePasswordsInClearText,
            String customAuthenticationPlugInClassName) {
        super("com.tibco.pof.authorization.impl.CustomAuthenticationPlugIn", wrapperClassName, idleTimeout,
                requirePasswordsInClearText);
        this.customAuthenticationPlugInClassName = customAuthenticationPlugInClassName;
    }

    public String getCustomAuthenticationPlugInClassName() {
        return customAuthenticationPlugInClassName;
    }
}
