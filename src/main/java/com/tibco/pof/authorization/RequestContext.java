package com.tibco.pof.authorization;

import com.tibco.external.authplugin.RequestCtx;

/**
 * This interface contains the context information for the current request.
 *
 * @see Credential
 * @see CredentialHandler
 * @see AuthenticationContext
 */
public interface RequestContext extends RequestCtx {
}
