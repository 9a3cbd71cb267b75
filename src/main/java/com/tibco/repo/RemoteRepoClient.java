package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.Monitor;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NodeRefNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoCommitListener;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoListener;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.VariableNotFoundException;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * The client of a repository instance served by another process: over the bus through a
 * ServerBridge, over HTTP(S) through an HttpBridge, or in the server's own process (see
 * MemoryRemoteClient).
 * <p>
 * The session (user, client id, access type, authentication and root security) is kept here, as
 * BaseRepoClient does it. The node tree, its reads, locks and commits, the global variables and
 * the merging of commit notifications run in a cached client over the same server, to which this
 * client hands its session before each call.
 */
public class RemoteRepoClient extends BaseRepoClient implements ExtendedClient, CommitListener {

    /** Cache of the global variables known before the node tree is read (MemoryRemoteClient). */
    protected SparseNodeCache cache;
    protected Dir topNode;
    /** Commit count of the instance when this client was opened. */
    protected int version;
    protected Version mCurrentServerVersion;

    private CachedRepoClient mLocal;
    private Properties mFactoryProps = new Properties();
    private TibrvNetTransport mTransport;
    private TibrvQueue mQueue;
    private QueueDispatchThread mDispatchThread;
    private Thread mHeartbeatThread;
    private int mHeartbeatInterval = 120000;

    protected RemoteRepoClient() {
    }

    /**
     * Opens a client of a discovered remote instance. For the bus, transport is the discoverer's
     * transport; otherwise the repoFactory.transport property (http or https) names the protocol.
     */
    public RemoteRepoClient(InstanceInfo instanceInfo, Properties factoryProperties,
                            TibrvNetTransport transport) throws RepoException {
        if (null != factoryProperties)
            mFactoryProps = factoryProperties;
        String serverName = instanceInfo.getProperty("serverName");
        String instance = instanceInfo.getProperty("instanceName", instanceInfo.getName());
        String prop = instanceInfo.getProperty("heartbeatInterval");
        if (null != prop)
            mHeartbeatInterval = Integer.parseInt(prop);
        int versionNumber = 0;
        String serverVersion = instanceInfo.getProperty("serverVersion");
        if (null != serverVersion) {
            mCurrentServerVersion = new Version(serverVersion);
            versionNumber = mCurrentServerVersion.getMajorVersion();
        }
        cache = new SparseNodeCache();
        try {
            String transportType = getTransportType();
            if (transport == null && transportType != null && transportType.toLowerCase().startsWith("http")) {
                String url = mFactoryProps.getProperty("repoFactory.httpUrl");
                String keyFile = mFactoryProps.getProperty("repoFactory.keyFile");
                if (null != url)
                    server = new HttpBridge(serverName, instance, transportType, url, keyFile);
                else
                    server = new HttpBridge(serverName, instance, transportType, getHttpHost(),
                                            getHttpPort(), getHttpPath(), keyFile);
            } else {
                mTransport = transport;
                mQueue = new TibrvQueue();
                String regional = mFactoryProps.getProperty("repoFactory.regionalSubject");
                if (null != regional && regional.trim().length() == 0)
                    regional = null;
                server = new ServerBridge(instanceInfo.getProperty("requestSubjectPrefix", "com.tibco.repo"),
                                          transport, serverName, instance, mQueue,
                                          mHeartbeatInterval, versionNumber, regional);
                startQueueDispatch();
            }
        } catch (RepoException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationFailedException("Can not connect to instance " + instance + ": " + e, e);
        }
        if (versionNumber > 0)
            setServerVersion(versionNumber);
        mInstanceInfo = (InstanceInfo) instanceInfo.clone();
        mInstanceInfo.put("instanceType", "remoteRV");
        String encoding = com.tibco.infra.repository.RepoFactory.getStringEncoding();
        if (encoding != null)
            mInstanceInfo.put("encoding", encoding);
        server.addClient(this);
        version = server.getCommitCnt();
        cache.setGlobalVarVals(server.getAllGlobalVarVals(user));
        internalClients = new InternalRepoClientsHouse(this);
        startHeartbeat();
    }

    /** The cached client that holds the node tree, with this client's session handed on. */
    protected CachedRepoClient local() {
        if (null == mLocal) {
            mLocal = new CachedRepoClient(server) { };
            // the cached client registered itself; commit notifications come here first
            server.addClient(this);
            mLocal.mInstanceInfo = mInstanceInfo;
        }
        if (mLocal.clientIdSet && !clientIdSet) {
            // the cached client took a client id for its first update
            user = mLocal.user;
            clientIdSet = true;
        }
        mLocal.user = user;
        mLocal.userName = userName;
        mLocal.clientIdSet = clientIdSet;
        mLocal.accessType = accessType;
        mLocal.authStmt = authStmt;
        return mLocal;
    }

    /** As local(), after bringing the session up to date with the server. */
    protected CachedRepoClient update() throws RepoException {
        updateInit();
        return local();
    }

    /** Brings the session up to date before an operation; nothing to do over a bridge. */
    protected void updateInit() throws RepoException {
    }

    protected void notifyListeners(RepoEvent e) {
        local().notifyListeners(e);
    }

    public void commitNotify(CommitData cd) {
        if (null != cd && cd.version > version)
            version = cd.version;
        local().commitNotify(cd);
    }

    public int getCommitNumber() {
        // the commit the cache has reached, without loading it: requests read it on the way out
        CachedRepoClient l = local();
        return l.version > 0 ? l.version - 1 : 0;
    }

    int getCommitNumberForHttp() {
        return null == mLocal ? version : getCommitNumber();
    }

    public void setServerVersion(int serverVersion) {
        if (server instanceof ServerBridge)
            ((ServerBridge) server).setServerVersion(serverVersion);
        else if (server instanceof HttpBridge)
            ((HttpBridge) server).setServerVersion(serverVersion);
    }

    /** Waits for a secondary server to reach a commit; only the in-process client waits. */
    void waitForSecondaryToCatchup(int commitCount) {
    }

    public String getClientId() throws RepoException {
        return super.getClientId();
    }

    public void checkRootSecurity() throws RepoSecurityException, RepoException {
        super.checkRootSecurity();
    }

    public boolean isAuthorized(String resource, String type, Object auth) throws RepoSecurityException {
        if (!isSecured)
            return true;
        try {
            return server.isAuthorized(resource, null != auth ? auth : getAuthStatementWrapper());
        } catch (RepoSecurityException e) {
            throw e;
        } catch (RepoException e) {
            throw new RepoSecurityException(e.getMessage());
        }
    }

    /** The node with the given id, read from the server if needed. */
    public RepoNode getNode(int id) throws RepoException {
        return update().getNodeById(id);
    }

    public Server getServer() {
        return server;
    }

    public TibrvNetTransport getTransport() {
        return mTransport;
    }

    public String getTransportType() {
        return mFactoryProps.getProperty("repoFactory.transport");
    }

    public String getHttpHost() {
        return mFactoryProps.getProperty("repoFactory.httpHost");
    }

    public String getHttpPort() {
        return mFactoryProps.getProperty("repoFactory.httpPort");
    }

    public String getHttpPath() {
        return mFactoryProps.getProperty("repoFactory.httpPath");
    }

    public String getKeyFile() {
        return mFactoryProps.getProperty("repoFactory.keyFile");
    }

    public String getUddiUrl() {
        return mFactoryProps.getProperty("repoFactory.uddiUrl");
    }

    public String getUddiBusinessName() {
        return mFactoryProps.getProperty("repoFactory.uddiBusinessName");
    }

    /** Dispatches the bus queue of the bridge on its own thread. */
    protected void startQueueDispatch() {
        if (null != mQueue && null == mDispatchThread) {
            mDispatchThread = new QueueDispatchThread(mQueue);
            mDispatchThread.start();
        }
    }

    /** Tells the server, twice per heartbeat interval, that this client is alive. */
    protected void startHeartbeat() {
        if (null != mHeartbeatThread)
            return;
        mHeartbeatThread = new Thread("RepoClientHeartbeat") {
            public void run() {
                while (null != mHeartbeatThread) {
                    try {
                        Thread.sleep(Math.max(1000, mHeartbeatInterval / 2));
                    } catch (InterruptedException e) {
                        break;
                    }
                    Server s = server;
                    if (null != s && clientIdSet)
                        s.clientHeartbeat(user);
                }
            }
        };
        mHeartbeatThread.setDaemon(true);
        mHeartbeatThread.start();
    }

    public void destroy() {
        if (mAPITrace.on)
            mAPITrace.trace(this + ".destroy()");
        Thread hb = mHeartbeatThread;
        mHeartbeatThread = null;
        if (null != hb)
            hb.interrupt();
        if (null != mLocal) {
            local().destroy();
            clientIdSet = false;
        }
        if (null != server) {
            if (clientIdSet)
                dropClientId();
            server.removeClient(this);
            server.destroy();
            server = null;
        }
        if (null != mDispatchThread) {
            mDispatchThread.terminate();
            mDispatchThread.interrupt();
            mDispatchThread = null;
        }
        if (null != mQueue) {
            try {
                mQueue.destroy();
            } catch (Exception e) {
                // already gone
            }
            mQueue = null;
        }
        if (null != cache)
            cache.setNeedsResync(true);
        if (null != internalClients)
            internalClients.destroy();
    }

    // ------------------------------------------------------------------
    // Node tree, variables and listeners: handled by the cached client.
    // ------------------------------------------------------------------

    public RepoDirNode createDirectory(GlobalName name) throws RepoException, OperationFailedException, NodeLockedException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException {
        return update().createDirectory(name);
    }

    public RepoDirNode createDirectory(GlobalName name, PermissionInfo[] acl) throws RepoException, OperationFailedException, NodeLockedException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException {
        return update().createDirectory(name, acl);
    }

    public RepoDirNode[] createDirectories(GlobalName[] names) throws RepoException, OperationFailedException, NodeLockedException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException {
        return update().createDirectories(names);
    }

    public RepoObjectNode createObject(GlobalName name, Assoc data) throws RepoException, OperationFailedException, NodeLockedException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException {
        return update().createObject(name, data);
    }

    public RepoObjectNode createObject(GlobalName name, Assoc data, PermissionInfo[] acl) throws RepoException, OperationFailedException, NodeLockedException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException {
        return update().createObject(name, data, acl);
    }

    public RepoObjectNode[] createObjects(GlobalName[] names, Assoc[] data, RepoNullRefBase nullRefHandler) throws RepoException {
        return update().createObjects(names, data, nullRefHandler);
    }

    public RepoObjectNode[] createObjects(GlobalName[] names, Assoc[] data) throws RepoException {
        return update().createObjects(names, data);
    }

    public RepoNode getNode(GlobalName name, boolean lockNode, boolean createIfMissing, boolean ignoreDeleted, boolean includeReferences) throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException {
        return update().getNode(name, lockNode, createIfMissing, ignoreDeleted, includeReferences);
    }

    public RepoNode getNode(String name) throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException {
        return update().getNode(name);
    }

    public RepoNode getNodeById(int id) throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException {
        return update().getNodeById(id);
    }

    public RepoNode[] getNodes(GlobalName[] names, boolean lockNodes, boolean ignoreMissing) throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException {
        return update().getNodes(names, lockNodes, ignoreMissing);
    }

    public void lockNodes(RepoNode[] nodes) throws RepoException {
        update().lockNodes(nodes);
    }

    public RepoObjectNode getObjectData(GlobalName name, boolean lock, DataFactory factory) throws RepoException, OperationFailedException, VariableNotFoundException, NodeNotFoundException, NotAllowedException {
        return update().getObjectData(name, lock, factory);
    }

    public RepoObjectNode getObjectData(GlobalName name, boolean lock, DataFactory factory, boolean unnamed) throws RepoException, OperationFailedException, VariableNotFoundException, NodeNotFoundException, NotAllowedException {
        return update().getObjectData(name, lock, factory, unnamed);
    }

    public int commitWithCount() throws RepoException, OperationFailedException, InstanceLockedException, ClientResetException {
        return update().commitWithCount();
    }

    public int commitWithCount(boolean keepLock) throws RepoException, OperationFailedException, InstanceLockedException, ClientResetException {
        return update().commitWithCount(keepLock);
    }

    public int commitWithCount(boolean keepLock, boolean reloadData) throws RepoException, OperationFailedException, InstanceLockedException, ClientResetException {
        return update().commitWithCount(keepLock, reloadData);
    }

    public void commit() throws RepoException, OperationFailedException, InstanceLockedException, ClientResetException {
        update().commit();
    }

    public void commit(boolean keepLock) throws RepoException, OperationFailedException, InstanceLockedException, ClientResetException {
        update().commit(keepLock);
    }

    public void rollback() throws RepoException, OperationFailedException {
        update().rollback();
    }

    public void flushData() {
        local().flushData();
    }

    public void reload() throws RepoException {
        update().reload();
    }

    public String[] getAllGroups() throws RepoException, RepoSecurityException {
        return update().getAllGroups();
    }

    public void setAcl(GlobalName name, PermissionInfo[] acl) throws RepoSecurityException, NotAllowedException {
        local().setAcl(name, acl);
    }

    public PermissionInfo[][] getAllAcl() throws RepoException {
        return update().getAllAcl();
    }

    public GlobalName[] getAllAclNames() throws RepoException {
        return update().getAllAclNames();
    }

    public PermissionInfo[][] getAcl(GlobalName[] nodeNames, boolean recursive) throws RepoException {
        return update().getAcl(nodeNames, recursive);
    }

    public PermissionInfo[] getAcl(GlobalName node) throws RepoException, RepoSecurityException {
        return update().getAcl(node);
    }

    public PermissionInfo getAcl(GlobalName node, String name) throws RepoException, RepoSecurityException {
        return update().getAcl(node, name);
    }

    public void moveAcl(GlobalName nodeFrom, GlobalName nodeTo) throws RepoException {
        update().moveAcl(nodeFrom, nodeTo);
    }

    public void copyAcl(GlobalName nodeFrom, GlobalName nodeTo) throws RepoException {
        update().copyAcl(nodeFrom, nodeTo);
    }

    public void deleteAcl(GlobalName node, String[] queryStrings) throws RepoException {
        update().deleteAcl(node, queryStrings);
    }

    public void setDefaultSubstitution(boolean enabled) {
        local().setDefaultSubstitution(enabled);
    }

    public boolean getDefaultSubstitution() {
        return local().getDefaultSubstitution();
    }

    public void setGlobalVar(String varName, String varValue) throws NodeLockedException, RepoException {
        update().setGlobalVar(varName, varValue);
    }

    public String getGlobalVar(String varName) throws RepoException {
        return update().getGlobalVar(varName);
    }

    public GlobalVar getFullGlobalVar(String varName) throws RepoException {
        return update().getFullGlobalVar(varName);
    }

    public long getGlobalVarModTime(String varName) throws RepoException {
        return update().getGlobalVarModTime(varName);
    }

    public String[] getAllGlobalVars() throws RepoException {
        return update().getAllGlobalVars();
    }

    public void removeGlobalVar(String varName) throws NodeLockedException, OperationFailedException, RepoException {
        update().removeGlobalVar(varName);
    }

    public String[][] getAllGlobalVarVals() throws RepoException {
        return update().getAllGlobalVarVals();
    }

    public void setClientVar(String varName, String varValue) throws RepoException {
        update().setClientVar(varName, varValue);
    }

    public String getClientVar(String varName) throws VariableNotFoundException, NotAllowedException {
        return local().getClientVar(varName);
    }

    public String[] getAllClientVars() {
        return local().getAllClientVars();
    }

    public void removeClientVar(String varName) throws RepoException {
        update().removeClientVar(varName);
    }

    public String[][] getAllClientVarVals() {
        return local().getAllClientVarVals();
    }

    public void addListener(GlobalName node, RepoListener listener, boolean isRecursive) throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException {
        update().addListener(node, listener, isRecursive);
    }

    public boolean removeListener(GlobalName node, RepoListener listener, boolean isRecursive) {
        return local().removeListener(node, listener, isRecursive);
    }

    public void addCommitListener(RepoCommitListener listener) throws RepoException, OperationFailedException, NotAllowedException {
        update().addCommitListener(listener);
    }

    public boolean removeCommitListener(RepoCommitListener listener) {
        return local().removeCommitListener(listener);
    }

    public GlobalName[] getReferencedNodes(GlobalName node) throws NodeNotFoundException, RepoException {
        return update().getReferencedNodes(node);
    }

    public boolean getReferencedNodes(RepoObjectNode node, Set subtree) throws OperationFailedException {
        return local().getReferencedNodes(node, subtree);
    }

    public RepoNode[] getReferencingNodes(GlobalName name) throws NodeNotFoundException, RepoException {
        return update().getReferencingNodes(name);
    }

    public void listCache() {
        local().listCache();
    }

    public void listCache(boolean getContents) {
        local().listCache(getContents);
    }

    public void listCacheChanges(boolean getContents) {
        local().listCacheChanges(getContents);
    }

    public boolean waitForCommit(int commitNumber, int numSeconds) {
        return local().waitForCommit(commitNumber, numSeconds);
    }

    public void startMonitor(Monitor monitor) {
        local().startMonitor(monitor);
    }

    public void stopMonitor() {
        local().stopMonitor();
    }

    public void clearCache() throws RepoException {
        update().clearCache();
    }

    public void releaseLock(RepoNode node, boolean isReading) throws RepoException {
        update().releaseLock(node, isReading);
    }

    public String getLocker(RepoNode node) throws RepoException {
        return update().getLocker(node);
    }

    public Object getDataValue(Data dataIn, String key, boolean split, String refname) throws RepoException {
        return update().getDataValue(dataIn, key, split, refname);
    }

    public void setDataValue(Data arg0, String arg1, Object arg2) throws NodeRefNotFoundException, NotAllowedException, RepoException {
        update().setDataValue(arg0, arg1, arg2);
    }

    public Node[] lockNode(Node arg0, boolean arg1) throws RepoException {
        return update().lockNode(arg0, arg1);
    }

    public void nodeChanged(Node arg0) {
        local().nodeChanged(arg0);
    }

    public boolean checkNodeData(Node n) throws RepoException {
        return update().checkNodeData(n);
    }

    public GlobalName[] validateReferences(Node n, String name) throws RepoException {
        return update().validateReferences(n, name);
    }

    public Data assocToData(Assoc assoc, RepoNullRefBase nullReference) throws NodeRefNotFoundException, NotAllowedException, RepoException {
        return update().assocToData(assoc, nullReference);
    }

    public Data assocToData(Assoc assoc) throws NodeRefNotFoundException, NotAllowedException, RepoException {
        return update().assocToData(assoc);
    }

    public Assoc dataToAssoc(Data data, boolean isShort, String refname) throws RepoException {
        return update().dataToAssoc(data, isShort, refname);
    }

    public void startDataWalk(Node parent, DataFactory factory, boolean topKeys, String name) throws RepoException {
        update().startDataWalk(parent, factory, topKeys, name);
    }

    public String substitute(String globalVarString) throws VariableNotFoundException {
        return local().substitute(globalVarString);
    }

    public String substitute(String globalVarString, boolean reverseSubst) throws VariableNotFoundException {
        return local().substitute(globalVarString, reverseSubst);
    }

    public void renameNode(Node arg0, GlobalName arg1) throws RepoException {
        update().renameNode(arg0, arg1);
    }

    public void deleteNode(Node arg0) throws RepoException {
        update().deleteNode(arg0);
    }

    public Node[] unlockNode(Node n, boolean recursive) throws RepoException {
        return update().unlockNode(n, recursive);
    }

    public void updateNodes(Node[] an, boolean keepLock, boolean force, boolean reload) throws RepoException {
        update().updateNodes(an, keepLock, force, reload);
    }

    public void setIsInternalClient(boolean i) {
        local().setIsInternalClient(i);
    }

    public void setEmbeddedTicket(String o) {
        local().setEmbeddedTicket(o);
    }

    public String getEmbeddedTicket() {
        return local().getEmbeddedTicket();
    }

    public RepoNode getNode(GlobalName name, boolean checking, boolean locking, boolean recursive, boolean manageLocks, boolean expectDeleted) throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException {
        return update().getNode(name, checking, locking, recursive, manageLocks, expectDeleted);
    }

    public void setGlobalVar(GlobalVar var) throws NodeLockedException, RepoException {
        update().setGlobalVar(var);
    }

    public PermissionInfo[] getAcl(GlobalName name, boolean inherited) throws RepoException, RepoSecurityException {
        return update().getAcl(name, inherited);
    }

    public Assoc dataToAssoc(Data data, boolean isShort, boolean fullKeys, String refname) throws RepoException {
        return update().dataToAssoc(data, isShort, fullKeys, refname);
    }

    public boolean isMasterServerAlive() {
        return local().isMasterServerAlive();
    }

    public Node[] getReferencingNodes(int idx) {
        return local().getReferencingNodes(idx);
    }

    public GlobalName idToGlobalName(String guid, Node parentNode) {
        return local().idToGlobalName(guid, parentNode);
    }

    public Iterator getChildObjects(Node dir, boolean getDirs, boolean getObjects) throws RepoException {
        return update().getChildObjects(dir, getDirs, getObjects);
    }

}
