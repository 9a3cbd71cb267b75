/*
 * Checks and administers the security of repository instances against a security service reached
 * through pooled RepoContexts. Every method borrows a context from mPool and returns it in a
 * finally block. Administrative work runs on a context opened for management as the configured
 * admin user, after checkAdmin has confirmed that the caller is an instance administrator.
 * Authorization tests one resource name per call; for a node, that name comes from mRules, and
 * instance administrators pass every test. Commit-time methods rename or delete resources by name
 * prefix and record the changed names in a SecurityRollbackInfo.
 */
package com.tibco.repo.secure;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityNotAuthenticateException;
import com.tibco.repo.Node;
import com.tibco.repo.NodeCache;
import com.tibco.repo.RepoLog;
import com.tibco.security.AuthenticationStatement;
import com.tibco.security.ObfuscationEngine;
import com.tibco.security.SecRTException;
import com.tibco.security.SignedAuthenticationStatement;
import com.tibco.security.Statement;

import java.util.Properties;
import java.util.Vector;

/**
 * The security of the instances of a repository server, installed in each instance's
 * CachedRepoServer through setSecurityContext. The rules of each instance are cached in a
 * RuleCacheEntry; users, ACLs and authorization come from the security service through pooled
 * RepoContexts. Instances are named "tibcr@owner@instance"; a rule is named by its node path and
 * privilege, "a/b/|Read".
 */
public class RepoSecure {

    /** The literal suffixes that clients append to a password before obfuscating it. */
    private static final String[] PASSWORD_SUFFIXES =
        { "<NETWORK_OBFUSCATION_KEY>", "NETWORK_OBFUSCATION_KEY_PLACEHOLDER" };

    /**
     * The result code authorizeResources must return for a resource to count as granted. Any other
     * code, or an empty result array, denies.
     */
    private static final int AUTHORIZED = 2;

    /**
     * Shared by every method. Each borrowed context goes back through returnRepoContext, always
     * from a finally block or from management's failure path.
     */
    private final RepoContextPool mPool;
    /**
     * The per-instance rule cache. It is built with the admin credentials and the same pool.
     */
    private final RuleCacheEntry mRules;
    /**
     * Signed statements seen by authorize are added here, and refreshSecurityCache clears it.
     */
    private final UserCacheEntry mUsers = new UserCacheEntry();
    private final String mAdminUser;
    private final String mAdminPassword;
    /**
     * Made on the first call of getServerAdminAuth and kept afterwards.
     */
    private AuthenticationStatement mServerAdminAuth;

    /**
     * @param props the security service settings the RepoContexts are made from
     * @param adminUser the user the server reads the policy domains as
     * @param adminPassword its password
     */
    public RepoSecure(Properties props, String adminUser, String adminPassword) throws RepoSecurityException {
        mPool = new RepoContextPool(props, 1);
        mAdminUser = adminUser;
        mAdminPassword = adminPassword;
        // mPool is assigned first because the rule cache is handed the pool.
        mRules = new RuleCacheEntry(adminUser, adminPassword, mPool);
    }

    /**
     * Builds a rule's resource name: leading slashes are stripped and a null path counts as the
     * root. For example, ("/a/b", "|Read") gives "a/b/|Read", ("/", "|Read") gives "|Read", and
     * ("a", "") gives "a/", which is the prefix of every rule at or under a.
     */
    private static String ruleName(String path, String priv) {
        if (path == null)
            path = "";
        while (path.startsWith("/"))
            path = path.substring(1);
        return path.length() == 0 ? priv : path + "/" + priv;
    }

    /**
     * A null statement falls back to the admin credentials; otherwise the context acts as the
     * caller.
     */
    private RepoContext context(String instanceName, AuthenticationStatement auth) throws RepoSecurityException {
        return (auth == null) ? mPool.getRepoContext(instanceName, mAdminUser, mAdminPassword)
            : mPool.getRepoContext(instanceName, auth);
    }

    /**
     * Returns a context already in management mode, and the caller owns it until it is returned to
     * the pool. If openManagement fails, the context is returned here before the exception is
     * rethrown, so the caller never receives it.
     */
    private RepoContext management(String instanceName) throws RepoSecurityException {
        RepoContext rc = mPool.getRepoContext(instanceName, mAdminUser, mAdminPassword);
        try {
            rc.openManagement();
        } catch (RepoSecurityException e) {
            mPool.returnRepoContext(rc);
            throw e;
        }
        return rc;
    }

    /**
     * Grants only when the service answers AUTHORIZED for the single resource asked. A missing
     * statement fails with RepoSecurityNotAuthenticateException rather than returning false, and
     * the context is returned even when the check throws.
     */
    private boolean authorize(String instanceName, String resource, AuthenticationStatement auth)
        throws RepoSecurityException {
        if (auth == null)
            throw new RepoSecurityNotAuthenticateException();
        // Signed statements are remembered in the user cache before the check runs.
        if (auth instanceof SignedAuthenticationStatement)
            mUsers.addUserCache((SignedAuthenticationStatement) auth);
        RepoContext rc = context(instanceName, auth);
        try {
            int[] res = rc.authorizeResources(new String[] { resource });
            return res.length > 0 && res[0] == AUTHORIZED;
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    // ------------------------------------------------------------------
    // Authentication
    // ------------------------------------------------------------------

    /**
     * Authenticates a user whose password comes obfuscated as the clients send it.
     */
    public Object authentication(String instanceName, String userName, byte[] authData) throws RepoSecurityException {
        // Missing authData is treated as an empty password. The decoded bytes become a String in
        // the platform default charset. Each suffix is then cut off at most once, checked in array
        // order.
        String password = (authData == null) ? "" : new String(ObfuscationEngine.DeObfuscate(authData));
        for (int i = 0; i < PASSWORD_SUFFIXES.length; i++) {
            if (password.endsWith(PASSWORD_SUFFIXES[i]))
                password = password.substring(0, password.length() - PASSWORD_SUFFIXES[i].length());
        }
        RepoContext rc = mPool.getRepoContext(instanceName);
        try {
            return rc.authentication(userName, password);
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    /** The statement of a user who gave no credentials. */
    public Object guestAuthentication() throws RepoSecurityException {
        // Authenticates the user name "guest" with an empty password, on the pool's context for an
        // empty instance name.
        RepoContext rc = mPool.getRepoContext("");
        try {
            return rc.authentication("guest", "");
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    /** The statement of the server's own user, made once. */
    public synchronized AuthenticationStatement getServerAdminAuth() throws RepoSecurityException {
        // Synchronized so that concurrent first calls authenticate only once. If authentication
        // throws, the field stays null and the next call tries again.
        if (mServerAdminAuth == null) {
            RepoContext rc = mPool.getRepoContext("");
            try {
                mServerAdminAuth = rc.authentication(mAdminUser, mAdminPassword);
            } finally {
                mPool.returnRepoContext(rc);
            }
        }
        return mServerAdminAuth;
    }

    /** Reads an authentication statement a client sent. */
    public Statement newStatement(byte[] buffer) throws SecRTException {
        // A pool failure is logged and turned into a SecRTException, the only checked exception
        // this method declares. The statement itself is parsed by the borrowed context's security
        // context.
        RepoContext rc;
        try {
            rc = mPool.getRepoContext("");
        } catch (RepoSecurityException e) {
            RepoLog.verbose("No security context to read a statement: " + e.getMessage());
            throw new SecRTException(1);
        }
        try {
            return rc.getContext().newStatement(buffer);
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    // ------------------------------------------------------------------
    // Authorization
    // ------------------------------------------------------------------

    public boolean isThisAdmin(String instanceName, AuthenticationStatement auth) throws RepoSecurityException {
        // An administrator is anyone granted PermissionInfo.INSTANCE_ADMIN_PRIV on the instance. A
        // null auth throws rather than returning false.
        return authorize(instanceName, PermissionInfo.INSTANCE_ADMIN_PRIV, auth);
    }

    public boolean authorizeUri(String instanceName, String uri, AuthenticationStatement auth) throws RepoSecurityException {
        // The URI is checked as a resource name exactly as given, with no rule lookup.
        return authorize(instanceName, uri, auth);
    }

    /** Whether the user has access (a privilege such as "|Read") on the node at nodeName. */
    public boolean authorizeResource(String instanceName, String nodeName, String access,
                                     AuthenticationStatement auth, Node node) throws RepoSecurityException {
        // Resolved from the node name alone, through authorizeResourceByResourceName.
        return authorizeResourceByResourceName(instanceName, nodeName, access, auth);
    }

    public boolean authorizeResourceByResourceName(String instanceName, String uri, String priv,
                                                   AuthenticationStatement auth) throws RepoSecurityException {
        // Instance administrators pass every check before any rule is consulted. For everyone
        // else, this costs one extra authorization call.
        if (isThisAdmin(instanceName, auth))
            return true;
        // Otherwise, the resource tested is the rule name that mRules.findLongestRule returns for
        // uri and priv.
        return authorize(instanceName, mRules.findLongestRule(instanceName, uri, priv), auth);
    }

    // ------------------------------------------------------------------
    // Users, resources and ACLs
    // ------------------------------------------------------------------

    private void checkAdmin(String instanceName, AuthenticationStatement auth) throws RepoSecurityException {
        // Guards every management operation. Each public caller runs it before management(), so a
        // refused caller never borrows an admin context.
        if (!isThisAdmin(instanceName, auth))
            throw new RepoSecurityException("Only an administrator of " + instanceName + " may do this");
    }

    public String[] getAllResources(String instanceName, AuthenticationStatement auth) throws RepoSecurityException {
        checkAdmin(instanceName, auth);
        RepoContext rc = management(instanceName);
        try {
            return rc.getAllResources();
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    public String[] getAllUsers(String instanceName, AuthenticationStatement auth) throws RepoSecurityException {
        checkAdmin(instanceName, auth);
        RepoContext rc = management(instanceName);
        try {
            return rc.getAllUsers();
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    /** The resource of a rule: "|Read" for the root, "a/b/|Read" for the node a/b. */
    private static String fullName(Rule r) {
        String path = r.getRuleString();
        if (path.startsWith("|"))
            return path;
        return (path.length() == 0 ? "" : path + "/") + r.getPriv();
    }

    /** The ACL of a rule as a PermissionInfo: users and groups, and the rule's node path. */
    private PermissionInfo permission(RepoContext rc, String resource) throws RepoSecurityException {
        String[][] acl = rc.getACL(resource);
        Vector names = new Vector();
        // Flattens all ACL rows into one list of names, skipping null rows; a null ACL gives an
        // empty list.
        for (int i = 0; acl != null && i < acl.length; i++) {
            for (int j = 0; acl[i] != null && j < acl[i].length; j++)
                names.addElement(acl[i][j]);
        }
        // Splits at the last '|'. For "a/b/|Read", ind is 4, so the path is "a/b" without the
        // slash before '|', and the privilege is "|Read". For "|Read", the path is empty. A name
        // with no '|' becomes the privilege itself, with the root path.
        int ind = resource.lastIndexOf('|');
        String path = (ind > 0) ? resource.substring(0, ind - 1) : "";
        String priv = (ind >= 0) ? resource.substring(ind) : resource;
        return new PermissionInfo(priv, names, new GlobalName("/" + path));
    }

    public PermissionInfo[] getAllACL(String instanceName, boolean recursive, AuthenticationStatement auth)
        throws RepoSecurityException {
        checkAdmin(instanceName, auth);
        RepoContext rc = management(instanceName);
        try {
            String[] resources = rc.getAllResources();
            // A null resource list gives an empty array. Every entry is read through the same
            // management context.
            PermissionInfo[] res = new PermissionInfo[resources == null ? 0 : resources.length];
            for (int i = 0; i < res.length; i++)
                res[i] = permission(rc, resources[i]);
            return res;
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    /** The ACLs of the rules that apply to a node. */
    public PermissionInfo[] getACL(String instanceName, GlobalName nodeName, Rule[] rules, AuthenticationStatement auth)
        throws RepoSecurityException {
        checkAdmin(instanceName, auth);
        Vector res = new Vector();
        RepoContext rc = management(instanceName);
        try {
            for (int i = 0; rules != null && i < rules.length; i++) {
                // Null rules and rules without a rule string are skipped, so the result can be
                // shorter than rules.
                if (rules[i] != null && rules[i].getRuleString() != null)
                    res.addElement(permission(rc, fullName(rules[i])));
            }
        } finally {
            mPool.returnRepoContext(rc);
        }
        // The array is built after the context has gone back to the pool, so the context is held
        // only for the service calls.
        PermissionInfo[] out = new PermissionInfo[res.size()];
        res.copyInto(out);
        return out;
    }

    // ------------------------------------------------------------------
    // The rule cache
    // ------------------------------------------------------------------

    public void readPolicyDomain(String instanceName) throws RepoSecurityException {
        mRules.readPolicyDomain(instanceName, null, null, false);
    }

    public void refreshSecurityCache(String instanceName) throws RepoSecurityException {
        // The user cache is cleared as well, through a call that takes no instance name.
        mRules.refreshSecurityCache(instanceName);
        mUsers.clearCache();
    }

    public void reConstructSecurityCache(String instanceName, String user, NodeCache nodeCache)
        throws RepoSecurityException {
        mRules.reConstructSecurityCache(instanceName, user, nodeCache);
    }

    public void rollbackSecurity(String instanceName, String user) {
        mRules.rollbackSecurity(instanceName, user);
    }

    public void lockAllChildrenRules(String instanceName, String path, Rule[] rules, String clientId,
                                     Vector locked) throws RepoSecurityException {
        mRules.lockAllChildrenRules(instanceName, path, rules, clientId, locked);
    }

    public void lockSpecificRule(String instanceName, String nodeName, String clientId, String ruleType,
                                 Vector locked, AuthenticationStatement auth) throws RepoSecurityException {
        // The administrator check comes first, so a refused caller changes no lock state.
        checkAdmin(instanceName, auth);
        mRules.lockSpecificRule(instanceName, nodeName, clientId, ruleType, locked);
    }

    public void reserveSpecificRule(String instanceName, String nodeName, Rule[] rules, String clientId,
                                    String ruleType, AuthenticationStatement auth) throws RepoSecurityException {
        checkAdmin(instanceName, auth);
        mRules.reserveSpecificRule(instanceName, nodeName, rules, clientId, ruleType);
    }

    // ------------------------------------------------------------------
    // Rule changes made by a commit
    // ------------------------------------------------------------------

    /** The rules under a node that is renamed follow it to the new name. */
    public void createChildRules(String instanceName, String oldName, Rule rule, String user, String newName,
                                 SecurityRollbackInfo sri) throws RepoSecurityException {
        // Moves every rule at or under oldName to newName by swapping the prefix. For example,
        // oldName "/a" and newName "/b" give from "a/" and to "b/", so "a/c/|Read" becomes
        // "b/c/|Read". "ab/|Read" is left alone because of the trailing slash. A root name (null,
        // "" or "/") gives an empty prefix that every resource matches.
        String from = ruleName(oldName, "");
        String to = ruleName(newName, "");
        RepoContext rc = management(instanceName);
        try {
            String[] resources = rc.getAllResources();
            for (int i = 0; resources != null && i < resources.length; i++) {
                if (resources[i].startsWith(from)) {
                    String moved = to + resources[i].substring(from.length());
                    rc.renameResource(resources[i], moved);
                    // New names go into sri.createdRule as each rename returns. Renames made
                    // before a later failure stay done and recorded.
                    if (sri != null)
                        sri.createdRule.addElement(moved);
                }
            }
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    /** Removes the rules of a node that is deleted, and of the nodes under it. */
    public void deleteChildRules(String instanceName, String nodeName, Rule rule, String user,
                                 SecurityRollbackInfo sri) throws RepoSecurityException {
        // Deletes every resource whose name starts with the node name plus "/", which covers the
        // node's own rules such as "a/|Read" and those of its descendants. A root name gives an
        // empty prefix, so every resource of the instance is deleted.
        String prefix = ruleName(nodeName, "");
        RepoContext rc = management(instanceName);
        try {
            String[] resources = rc.getAllResources();
            for (int i = 0; resources != null && i < resources.length; i++) {
                if (resources[i].startsWith(prefix)) {
                    rc.deleteResource(resources[i]);
                    // Each name is recorded only after its delete call has returned.
                    if (sri != null)
                        sri.deletedRule.addElement(resources[i]);
                }
            }
        } finally {
            mPool.returnRepoContext(rc);
        }
    }

    public void deleteRule(String instanceName, String uri, String priv, String user, SecurityRollbackInfo sri)
        throws RepoSecurityException {
        String name = ruleName(uri, priv);
        RepoContext rc = management(instanceName);
        try {
            rc.deleteResource(name);
        } finally {
            mPool.returnRepoContext(rc);
        }
        // Reached only if the delete succeeded, since an exception skips everything after the
        // finally block.
        if (sri != null)
            sri.deletedRule.addElement(name);
    }

    /** Sets the principals allowed by the rule uri/priv. */
    public void setACL(String instanceName, String uri, String priv, String[] list, String user,
                       SecurityRollbackInfo sri) throws RepoSecurityException {
        // The ACL is set on the exact rule name; for example, ("/a", "|Read") gives "a/|Read". The
        // name is recorded as created whether or not the rule existed before.
        String name = ruleName(uri, priv);
        RepoContext rc = management(instanceName);
        try {
            rc.addACL(name, list, null);
        } finally {
            mPool.returnRepoContext(rc);
        }
        if (sri != null)
            sri.createdRule.addElement(name);
    }
}
