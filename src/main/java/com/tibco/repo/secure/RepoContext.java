/*
 * The contract for a pooled security context. A context is bound to an instance name and to a
 * user, given either as a name and password or as an authentication statement. It manages
 * resources and their access lists, runs authorization checks and builds statements from byte
 * blobs. RepoContextPool sets the instance name when it hands a context out and calls lclear
 * before putting it back, so lclear is the reset hook that runs before another caller reuses the
 * context.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.security.AuthenticationStatement;
import com.tibco.security.Context;
import com.tibco.security.Statement;

public interface RepoContext {
    final static int CALLBACK_FLAG_CLEAR_CHANNEL_REPONSE_ENCR        = 0xC;
    final static int CALLBACK_FLAG_RESPONSE_YESNO_REPONSE_ENCR       = 0x8;
    final static int CALLBACK_FLAG_RESPONSE_SIGN_WANT_PROPERTIES     = 0x19;

    /**
     * Used by the pool's name-and-password getRepoContext overload to bind a user after the
     * instance name has been set.
     */
    public void setAuthUser(String name, String passwd) throws RepoSecurityException;
    public void setAuthStatement(AuthenticationStatement auth);
    public void setInstanceName(String insName);
    public Context getContext();
    public AuthenticationStatement getAuthenticationStatement();
    public String getInstanceName();
    public void openManagement() throws RepoSecurityException;
    public String[] getAllResources() throws RepoSecurityException;
    public String[] getAllUsers() throws RepoSecurityException;
    public String[][] getACL(String resource) throws RepoSecurityException;
    public void initSecurityPolicyInstance(String resource, String file_url) throws RepoSecurityException;
    public void deleteSecurityPolicyInstance(String resource) throws RepoSecurityException;
    public void addACL(String resource, String[] users, String[] groups) throws RepoSecurityException;
    public void deleteResource(String resource) throws RepoSecurityException;
    public void renameResource(String oldResource, String newResource) throws RepoSecurityException;
    public int[] authorizeResources(String[] resources) throws RepoSecurityException;
    public String returnAuthorizationFailedResource(String[] resources) throws RepoSecurityException;
    /**
     * Called by RepoContextPool.returnRepoContext, together with Callback.clear, before the
     * context rejoins the pool.
     */
    public void lclear();
	public Statement newStatement2(byte[] blob) throws RepoSecurityException;
	
	public AuthenticationStatement authentication(String userName, String password) throws RepoSecurityException;
}
