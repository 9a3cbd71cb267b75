/*
 * Declares what a client can ask of a repository server in the same process: instance lookup and
 * ownership, client registration and ids, root and user security checks, reserving, locking,
 * unlocking and fetching nodes, commit and rollback, global variables, ACLs and rules, and queries
 * on server state. Node calls name a node either by int id or by GlobalName. Most calls take an
 * untyped authentication statement. MemoryClientBridgeFactory keeps one process-wide
 * implementation and asks it, through getInstance, for the bridge of a named instance.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.security.AuthenticationStatement;
import com.tibco.tibrv.TibrvNetTransport;

import java.util.List;
import java.util.Properties;

/**
 * Bridge through which a client reaches a repository server running in the
 * same process.
 */
public interface MemoryClientBridge {

    /**
     * MemoryClientBridgeFactory.getServerProxy calls this on the process-wide bridge to get the
     * bridge for a named instance.
     */
    public MemoryClientBridge getInstance(String instanceName) throws OperationFailedException;

    public boolean contains(String instanceName);

    public Object getSecurityContext();

    public void setSecurityContext(Object context);

    public String getInstanceOwner();

    public void setInstanceOwner(String owner);

    public void forceInstanceLock() throws RepoException;

    /**
     * addClient returns an int for the registered CommitListener, and removeClient takes that same
     * listener object to undo it.
     */
    public int addClient(CommitListener client);

    public void removeClient(CommitListener client);

    public String getClientId(String request, int version) throws RepoException;

    public boolean checkRootSecurity(String pathName, Object authStatement) throws RepoException, RepoSecurityException;

    public boolean isAuthorized(String userName, Object authStatement) throws RepoException, RepoSecurityException;

    public void dropClientId(String userName, int heartbeat);

    public void clientHeartbeat(String clientId);

    public SkeletonInfo fetchSkeleton() throws RepoException;

    public int getCommitCnt() throws RepoException;

    public Node checkExists(String tokens, String userName) throws RepoException;

    public Node[] reserveDir(int index, String[] tokens, PermissionInfo[] info, String userName, Object authStatement) throws RepoException;

    public Node[] reserveObj(int index, String[] tokens, PermissionInfo[] info, String userName, Object authStatement) throws RepoException;

    public Node[] reserveObjs(GlobalName[] objs, String userName, Object authStatement) throws RepoException;

    public Node[] reserveDirs(GlobalName[] dirs, String userName, Object authStatement) throws RepoException;

    public Node[] unlockNodes(int[] nodes, String userName, Object authStatement, boolean safeUnlock) throws RepoException;

    public void lockNodes(int[] nodes, String userName, Object authStatement) throws RepoException;

    public void lockGlobalVar(String pathName, Object authStatement, String userName) throws NodeLockedException, RepoException;

    public Node[] lockNode(int node, boolean fetch, String userName, Object authStatement, boolean isLeafNode, boolean lockRules) throws RepoException;

    public int[] fetchRefIds(int[] ids, boolean recurse, boolean unlocked) throws RepoException;

    /**
     * Each of these fetch calls has a form that takes int ids and a form that takes GlobalName
     * paths, as the paired fetchNodes and fetchNodeAndParents overloads show.
     */
    public Node[] fetchNodes(int[] nodes, boolean globalVar, Object authStatement) throws RepoException;

    public Node[] getReferencingNodes(GlobalName pathName, Object authStatement) throws RepoException;

    public Node[] fetchNodes(GlobalName[] names, boolean recurse, boolean unlocked, Object authStatement) throws RepoException;

    public Node fetchNode(GlobalName node, boolean globalVar, Object authStatement) throws RepoException;

    public Node[] fetchNodeAndParents(GlobalName pathName, int depth, Object authStatement) throws RepoException;

    public Node[] fetchNodeAndParents(int node, Object authStatement) throws RepoException;

    public GlobalName[] fetchNodeNames(int[] nodes, Object authStatement) throws RepoException;

    public Node[] fetchMissingParents(int[] node, int[] parents, Object context) throws RepoException;

    public List fetchMissingChildren(int node, int[] missing, boolean recurse, Object authStatement) throws RepoException;

    /**
     * commit takes a groupCommit flag and returns CommitInfo, while rollback hands back a
     * SkeletonInfo, the same type fetchSkeleton returns.
     */
    public CommitInfo commit(CommitData commitData, boolean groupCommit, Object authStatement) throws RepoException;

    public SkeletonInfo rollback(String userName, Object authStatement) throws RepoException;

    public void reload() throws RepoException;

    /**
     * Drops the cached data.
     */
    public void dropData();

    public String getInstanceName();

    public void setInstanceName(String instance);

    public void setOpWaitCallback(RepoOpWaitCb cb);

    public void setOperationTimeout(int timeout);

    public int getOperationTimeout();

    public void setNumberOfOperationRetries(int cnt);

    public int getNumberOfOperationRetries();

    public InstanceInfo getInstanceInfo();

    public GlobalVar[] getAllGlobalVarVals(String name) throws RepoException;

    public String[] getAllGlobalVars(String names) throws RepoException;

    public String getGlobalVar(String name, String data) throws RepoException;

    public void removeGlobalVar(String name, Object authStatement, String locker) throws NodeLockedException, OperationFailedException, RepoException;

    public void setGlobalVar(String name, String value, Object authStatement, String locker) throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException;

    public String[] getAllResources(String user, Object authStatement) throws RepoException;

    public String[] getAllUsers(String user, Object authStatement) throws RepoException;

    public PermissionInfo[] getACL(int id, String user, Object authStatement) throws RepoException;

    public PermissionInfo[] getAllACL(String user, Object authStatement, boolean recurse) throws RepoException;

    public void lockRule(int id, String name, String userName, Object authStatement, boolean recurse) throws RepoException;

    public void reserveRule(int id, String ruleName, String userName, Object authStatement) throws RepoException;

    public String[] fetchIndividualNodeNames(int[] nodes, Object authStatement) throws RepoException;

    /**
     * This returns an untyped Object, while getAuthStatement below returns an
     * AuthenticationStatement for the same name and password.
     */
    public Object getAuthenticationStatement(String name, String password) throws RepoException;

    public boolean isGlobalStateReadOnly();

    public boolean isReadOnly();

    public boolean isSlaveServer();

    public boolean isRunningInsideServer();

    public String getThisServerName();

    public Properties getRvProperties();

    public InstanceInfo getInstanceInfo(String name);

    public void deleteInstance(String name, String locker, String userName) throws RepoException;

    public InstanceInfo getOrCreateServerInstance(String instance, String name, String userName) throws RepoException;

    public boolean isMasterUp();

    /**
     * MemoryRemoteClient.waitForSecondaryToCatchup uses this and isAuthDomainInstance on a slave
     * to choose whether to wait on ServerBridge.sysServerCommitCnt or on
     * ServerBridge.authServerCommitCnt.
     */
    boolean isAdminDomainInstance();

    boolean isAuthDomainInstance();

    /**
     * MemoryRemoteClient.updateInit calls this with a MemoryAuthenticationToken's stored username
     * and password to rebuild its statement after the client id is renewed.
     */
    AuthenticationStatement getAuthStatement(String name, String password) throws RepoException;

    TibrvNetTransport getDefaultServerTransport();

}
