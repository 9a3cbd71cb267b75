// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.authentication;

import com.tibco.archive.DeploymentDescriptor;

/** Says which authentication a service uses for requests of one request context class. */
public class RequiresAuthentication extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "RequiresAuthentication";

    private final String requestContextImplementationClassName;
    private final AuthenticationConfiguration selectedAuthenticationConfiguration;

    public RequiresAuthentication(String requestContextImplementationClassName, AuthenticationConfiguration selected) {
        this.requestContextImplementationClassName = requestContextImplementationClassName;
        this.selectedAuthenticationConfiguration = selected;
    }

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return requestContextImplementationClassName;
    }

    public boolean isConfigured() {
        return selectedAuthenticationConfiguration != null;
    }

    public String getRequestContextImplementationClassName() {
        return requestContextImplementationClassName;
    }

    public AuthenticationConfiguration getSelectedAuthenticationConfiguration() {
        return selectedAuthenticationConfiguration;
    }
}
