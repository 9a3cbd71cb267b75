/*
 * Repository client whose nodes live in another process and are read on demand. lookup and the
 * fetch helpers ask the Server for missing nodes with the client's auth statement and merge them
 * into the SparseNodeCache. Writes first reserve or lock nodes on the server and then change the
 * cached nodes. commitWithCount sends the cache's CommitData, the pending renames and the ACL
 * changes in one server commit, and rollback undoes them. commitNotify applies the commits of
 * other clients, advancing version and clearing the cache when commits were skipped. The heartbeat
 * and queue dispatch threads run from construction until destroy.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.Monitor;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NodeRefNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.VariableNotFoundException;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The client of a repository instance served by another process: over the bus through a
 * ServerBridge, over HTTP(S) through an HttpBridge, or in the server's own process (see
 * MemoryRemoteClient).
 * <p>
 * Nodes are kept in a SparseNodeCache and fetched from the server when they are first needed,
 * with the client's authentication, so that secured instances are read as their rules allow.
 * Locks, reservations and commits go through the server; the commit notifications of other
 * clients are merged into the cached nodes and handed to the listeners.
 */
public class RemoteRepoClient extends BaseRepoClient implements ExtendedClient, CommitListener {

    /**
     * Holds every node this client has seen, found by id or by name; topNode, with id 0, is its
     * root.
     */
    protected SparseNodeCache cache;
    protected Dir topNode;
    /** Commit count of the instance the cache has reached. */
    protected int version;
    /**
     * Null when the instance info gave no serverVersion.
     */
    protected Version mCurrentServerVersion;

    /**
     * Replaced by the constructor's properties when these are given; the repoFactory keys here
     * choose the transport, the HTTP endpoint and the key file.
     */
    private Properties mFactoryProps = new Properties();
    private TibrvNetTransport mTransport;
    private TibrvQueue mQueue;
    private QueueDispatchThread mDispatchThread;
    private Thread mHeartbeatThread;
    /**
     * In milliseconds; the heartbeat sleeps half of it, but at least one second, e.g. 60000 for
     * the default.
     */
    private int mHeartbeatInterval = 120000;
    /** ACL changes made since the last commit or rollback. */
    private Vector mAclAdded = new Vector();
    /**
     * Deleted privileges, each queued as a PermissionInfo with a null ACL and the rule path.
     */
    private Vector mAclDeleted = new Vector();

    protected RemoteRepoClient() {
    }

    /**
     * Opens a client of a discovered remote instance. For the bus, transport is the discoverer's
     * transport; otherwise the repoFactory.transport property (http or https) names the protocol.
     */
    public RemoteRepoClient(InstanceInfo instanceInfo, Properties factoryProperties,
                            TibrvNetTransport transport) throws RepoException {
        // A null properties argument keeps the empty default, so every repoFactory getter then
        // returns null and the bus path is taken.
        if (null != factoryProperties)
            mFactoryProps = factoryProperties;
        String serverName = instanceInfo.getProperty("serverName");
        // The instance name falls back to the discovered name when no instanceName property is
        // set.
        String instance = instanceInfo.getProperty("instanceName", instanceInfo.getName());
        String prop = instanceInfo.getProperty("heartbeatInterval");
        if (null != prop)
            mHeartbeatInterval = Integer.parseInt(prop);
        // The major part of serverVersion, or 0 without one; it is passed to ServerBridge and set
        // on the bridge only when positive.
        int versionNumber = 0;
        String serverVersion = instanceInfo.getProperty("serverVersion");
        if (null != serverVersion) {
            mCurrentServerVersion = new Version(serverVersion);
            versionNumber = mCurrentServerVersion.getMajorVersion();
        }
        cache = new SparseNodeCache();
        // The root Dir has id 0 and the path "/", and lookup and getNodeById return it without
        // asking the server.
        topNode = new Dir(this, 0, "/", 0, null, 0L);
        cache.setTop(topNode);
        try {
            String transportType = getTransportType();
            // HTTP is chosen only when no bus transport is given and the transport property starts
            // with "http" in any case, so "HTTPS" selects it too; otherwise the bus bridge is
            // built, even when the property is absent.
            if (transport == null && transportType != null && transportType.toLowerCase().startsWith("http")) {
                String url = mFactoryProps.getProperty("repoFactory.httpUrl");
                String keyFile = mFactoryProps.getProperty("repoFactory.keyFile");
                // A full URL wins over the separate host, port and path properties.
                if (null != url)
                    server = new HttpBridge(serverName, instance, transportType, url, keyFile);
                else
                    server = new HttpBridge(serverName, instance, transportType, getHttpHost(),
                                            getHttpPort(), getHttpPath(), keyFile);
            } else {
                mTransport = transport;
                mQueue = new TibrvQueue();
                String regional = mFactoryProps.getProperty("repoFactory.regionalSubject");
                // A regional subject made only of blanks counts as absent.
                if (null != regional && regional.trim().length() == 0)
                    regional = null;
                server = new ServerBridge(instanceInfo.getProperty("requestSubjectPrefix", "com.tibco.repo"),
                                          transport, serverName, instance, mQueue,
                                          mHeartbeatInterval, versionNumber, regional);
                // From here on the queue is dispatched by its own daemon thread, before the first
                // server calls below.
                startQueueDispatch();
            }
        } catch (RepoException e) {
            // Repository errors pass through unchanged; any other failure becomes
            // OperationFailedException naming the instance, with the original kept as the cause.
            throw e;
        } catch (Exception e) {
            throw new OperationFailedException("Can not connect to instance " + instance + ": " + e, e);
        }
        if (versionNumber > 0)
            setServerVersion(versionNumber);
        // The cloned instance info is then tagged with the type "remoteRV" and, when one is set,
        // the string encoding.
        mInstanceInfo = (InstanceInfo) instanceInfo.clone();
        mInstanceInfo.put("instanceType", "remoteRV");
        String encoding = RepoFactory.getStringEncoding();
        if (encoding != null)
            mInstanceInfo.put("encoding", encoding);
        // The client registers with the bridge; then version starts at the server's commit count,
        // the global variables are loaded into the cache, and the heartbeat starts last.
        server.addClient(this);
        version = server.getCommitCnt();
        cache.setGlobalVarVals(server.getAllGlobalVarVals(user));
        internalClients = new InternalRepoClientsHouse(this);
        startHeartbeat();
    }

    /** Brings the session up to date before an operation; nothing to do over a bridge. */
    protected void updateInit() throws RepoException {
    }

    public void setServerVersion(int serverVersion) {
        // Only the two bridge types get the version; any other server is left as it is.
        if (server instanceof ServerBridge)
            ((ServerBridge) server).setServerVersion(serverVersion);
        else if (server instanceof HttpBridge)
            ((HttpBridge) server).setServerVersion(serverVersion);
    }

    /** Waits for a secondary server to reach a commit; only the in-process client waits. */
    void waitForSecondaryToCatchup(int commitCount) {
    }

    public int getCommitNumber() {
        // version counts the commits the cache has reached, so the last commit number is one less,
        // e.g. 5 gives 4, while 0 stays 0.
        return version != 0 ? version - 1 : 0;
    }

    int getCommitNumberForHttp() {
        // The HTTP bridge gets the raw count, which is one more than getCommitNumber whenever it
        // is not 0.
        return version;
    }

    public String getClientId() throws RepoException {
        return super.getClientId();
    }

    public void checkRootSecurity() throws RepoSecurityException, RepoException {
        super.checkRootSecurity();
    }

    public boolean isAuthorized(String resource, String type, Object auth) throws RepoSecurityException {
        // An unsecured instance allows everything without a server round trip. An explicit auth
        // object replaces the client's own statement, and other repository errors become
        // RepoSecurityException.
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
        // Only the bus path creates mQueue, so HTTP clients never get a dispatch thread, and a
        // second call starts nothing.
        if (null != mQueue && null == mDispatchThread) {
            mDispatchThread = new QueueDispatchThread(mQueue);
            mDispatchThread.start();
        }
    }

    /**
     * Tells the server, twice per heartbeat interval, that this client is alive. Over HTTP the
     * heartbeat's reply also brings the commits of other clients, so it runs without a client id.
     */
    protected void startHeartbeat() {
        if (null != mHeartbeatThread)
            return;
        mHeartbeatThread = new Thread("RepoClientHeartbeat") {
            public void run() {
                // The loop ends when destroy clears mHeartbeatThread or interrupts the sleep.
                while (null != mHeartbeatThread) {
                    try {
                        Thread.sleep(Math.max(1000, mHeartbeatInterval / 2));
                    } catch (InterruptedException e) {
                        break;
                    }
                    Server s = server;
                    // server is read once into s because destroy may set it to null meanwhile; the
                    // bus bridge is only pinged once a client id exists, while HTTP is always
                    // pinged.
                    if (null != s && (clientIdSet || s instanceof HttpBridge))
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
        // The field is cleared before the interrupt, so the loop condition fails even when the
        // interrupt arrives outside the sleep.
        Thread hb = mHeartbeatThread;
        mHeartbeatThread = null;
        if (null != hb)
            hb.interrupt();
        if (null != server) {
            // The client id is dropped while the bridge is still there; then the client
            // unregisters and the bridge is destroyed.
            if (clientIdSet)
                dropClientId();
            server.removeClient(this);
            server.destroy();
            server = null;
        }
        if (null != mDispatchThread) {
            // terminate sets the flag and interrupt wakes a blocked dispatch; the loop then exits
            // at its next check.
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
        // The cache is only flagged for resync; its nodes are not removed here.
        if (null != cache)
            cache.setNeedsResync(true);
        if (null != internalClients)
            internalClients.destroy();
    }

    // ------------------------------------------------------------------
    // The sparse cache: nodes are fetched from the server on demand.
    // ------------------------------------------------------------------

    private Object auth() {
        return getAuthStatementWrapper();
    }

    private String instanceName() {
        return server.getInstanceName();
    }

    /** A node from the server as a Dir or Obj of this client, with its own copy of the data. */
    private Node wrap(Node src) {
        // Nodes already owned by this client are returned as they are. Others become a new Dir or
        // Obj bound to this client, and the locker is interned because this class compares lockers
        // with user by identity.
        if (src instanceof RepoNodeImp && ((RepoNodeImp) src).client == this)
            return src;
        Node n = src.isDir() ? (Node) new Dir(this, src) : new Obj(this, src, true);
        if (null != n.locker)
            n.locker = n.locker.intern();
        return n;
    }

    /**
     * Merges nodes read from the server into the cache; nodes this client changes keep their local
     * state, and the nodes the reader may not see are left out.
     */
    private void mergeFetched(Node[] nodes) {
        if (null == nodes)
            return;
        ArrayList keep = new ArrayList();
        for (int i = 0; i < nodes.length; i++) {
            Node n = nodes[i];
            // Id 0 is skipped because the root is always topNode, as are null entries and the
            // placeholder id.
            if (null == n || Node.unAuthNodeId == n.id || 0 == n.id)
                continue;
            Node c = cache.get(n.id);
            if (null != c && null != user && c.locker == user)
                continue;
            keep.add(wrap(n));
        }
        cache.merge((Node[]) keep.toArray(new Node[keep.size()]), false);
    }

    /**
     * Builds the ancestor name from the first depth segments, e.g. "/a/b/c" with depth 2 gives
     * "/a/b", and depth 0 gives "/".
     */
    private static GlobalName prefix(GlobalName name, int depth) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < depth; i++)
            sb.append('/').append(name.nameAt(i));
        return new GlobalName(0 == depth ? "/" : sb.toString());
    }

    /** The node of a name, from the cache or read with its missing parents; null if none. */
    protected Node lookup(GlobalName name) throws RepoException {
        // The root is answered without the cache or the server.
        if (0 == name.depth())
            return topNode;
        Node n = cache.get(name);
        if (null != n)
            return n;
        Node closest = cache.getClosest(name);
        if (closest instanceof Dir && ((Dir) closest).complete)
            return null;    // the whole folder is cached, the name is not in it
        // missing counts the levels below the deepest cached ancestor, e.g. "/a/b/c" with only
        // "/a" cached asks for 2 levels; with nothing cached it is the full depth.
        int missing = name.depth() - (closest == null ? 0 : cache.formPath(closest).length);
        try {
            mergeFetched(server.fetchNodeAndParents(name, missing, auth()));
        } catch (NodeNotFoundException e) {
            return null;
        }
        // The result is read back from the cache, so a node that mergeFetched left out also gives
        // null.
        return cache.get(name);
    }

    /** The deepest existing folder above a name that must not exist yet. */
    private Node findParentNode(GlobalName name) throws RepoException {
        // Existence is checked first; this and every lookup below may fetch from the server.
        if (null != lookup(name))
            throw new NodeExistsException(name);
        Node parent = topNode;
        // Prefixes are tried from the longest down, e.g. for "/a/b/c" first "/a/b" and then "/a".
        // When none exists the root is the parent, and the names below it are reserved together.
        for (int d = name.depth() - 1; d > 0; d--) {
            Node n = lookup(prefix(name, d));
            if (null != n) {
                parent = n;
                break;
            }
        }
        // A prefix that is an object cannot hold children, so the request fails with the object's
        // full name.
        if (!parent.isDir())
            throw new OperationFailedException(name + " cannot be added under non-directory "
                + cache.idToGlobalName(instanceName(), parent));
        return parent;
    }

    private String[] formChildName(Node parent, GlobalName name) {
        // The names below the parent, e.g. parent "/a" and name "/a/b/c" give {"b", "c"}; below
        // the root all segments are kept.
        int skip = parent == topNode ? 0 : cache.formPath(parent).length;
        String[] names = new String[name.depth() - skip];
        for (int i = 0; i < names.length; i++)
            names[i] = name.nameAt(i + skip);
        return names;
    }

    /**
     * Fetched data is cloned before a cached node takes it; without clone support the fetched
     * object itself is used.
     */
    private static Data copy(Data d) {
        try {
            return (Data) d.clone();
        } catch (CloneNotSupportedException e) {
            return d;
        }
    }

    /** Reads the data of an object that has none yet. */
    private void ensureData(Node n) throws RepoException {
        // Folders, objects that already hold data and objects with lastMod 0 are skipped;
        // commitWithCount sets lastMod only after a commit, so 0 marks nodes not committed yet.
        if (null != n.data || n.isDir() || 0 == n.lastMod)
            return;
        Node[] got = server.fetchNodes(new int[] {n.id}, true, auth());
        // The data is set only when the reply is visible and the node still has none, so data this
        // client wrote in the meantime is kept.
        if (null != got && got.length > 0 && null != got[0] && Node.unAuthNodeId != got[0].id
            && null != got[0].data && null == n.data)
            n.data = copy(got[0].data);
    }

    /** Reads the children of a folder that are not cached yet, and their data if asked. */
    private void loadChildren(Dir dir, boolean recurse, boolean withData) throws RepoException {
        // An incomplete folder first asks the server for the children not yet cached; it is then
        // marked complete, so later calls skip that round trip.
        if (!dir.complete) {
            Node[] known = cache.collectImmediateChildren(dir.id, true);
            // For the root, the known children are taken from topNode itself instead of the
            // cache's collection by id.
            if (dir == topNode)
                known = topNode.getChildren();
            int cnt = 0;
            // Only children with a positive lastMod are listed as known; ids is trimmed to cnt
            // below, e.g. three children with one uncommitted give two ids.
            int[] ids = new int[null == known ? 0 : known.length];
            for (int i = 0; i < ids.length; i++)
                if (null != known[i] && known[i].lastMod > 0)
                    ids[cnt++] = known[i].id;
            int[] knownIds = new int[cnt];
            System.arraycopy(ids, 0, knownIds, 0, cnt);
            List got = server.fetchMissingChildren(dir.id, knownIds, withData, auth());
            ArrayList nodes = new ArrayList();
            if (null != got)
                for (Iterator it = got.iterator(); it.hasNext();) {
                    Object o = it.next();
                    // Only Node entries of the reply are merged; any other object in the list is
                    // ignored.
                    if (o instanceof Node)
                        nodes.add(o);
                }
            mergeFetched((Node[]) nodes.toArray(new Node[nodes.size()]));
            dir.complete = true;
        }
        Node[] children = dir.getChildren();
        if (null == children)
            return;
        // One request fetches the data of every child object that has none, leaving out
        // uncommitted ones with lastMod 0.
        if (withData) {
            ArrayList ids = new ArrayList();
            // The scan stops at the first null slot, so children after it are not considered here
            // or in the recursion below.
            for (int i = 0; i < children.length && null != children[i]; i++)
                if (!children[i].isDir() && null == children[i].data && 0 != children[i].lastMod)
                    ids.add(new Integer(children[i].id));
            if (ids.size() > 0) {
                int[] a = new int[ids.size()];
                for (int i = 0; i < a.length; i++)
                    a[i] = ((Integer) ids.get(i)).intValue();
                Node[] got = server.fetchNodes(a, true, auth());
                for (int i = 0; null != got && i < got.length; i++) {
                    Node c = null == got[i] ? null : cache.get(got[i].id);
                    // Replies are matched by id to the cached node, and data already present is
                    // never replaced.
                    if (null != c && null == c.data && null != got[i].data)
                        c.data = copy(got[i].data);
                }
            }
        }
        // Recursion covers only live subfolders, and each loads its own missing children.
        if (recurse)
            for (int i = 0; i < children.length && null != children[i]; i++)
                if (children[i] instanceof Dir && !children[i].deleted)
                    loadChildren((Dir) children[i], true, withData);
    }

    /** Brings the nodes that the data refers to, with their parents, into the cache. */
    private void fetchRefs(Data d) {
        if (null == d)
            return;
        // Each missing id is fetched on its own with its parents, so one failure does not stop the
        // others.
        ArrayList missing = new ArrayList();
        collectMissingRefs(d, missing);
        for (int i = 0; i < missing.size(); i++) {
            try {
                mergeFetched(server.fetchNodeAndParents(((Integer) missing.get(i)).intValue(), auth()));
            } catch (RepoException e) {
                // stays unresolved
            }
        }
    }

    private void collectMissingRefs(Data d, List missing) {
        for (int i = 0; i < d.cnt; i++) {
            Pair e = d.entries[i];
            if (e instanceof IntPair) {
                Integer v = ((IntPair) e).value;
                // Id 0 is the root, which is always present; repeated ids are collected once, and
                // nested DataPair values are searched too.
                if (null != v && 0 != v.intValue() && null == cache.get(v.intValue()) && !missing.contains(v))
                    missing.add(v);
            } else if (e instanceof DataPair && null != ((DataPair) e).value) {
                collectMissingRefs(((DataPair) e).value, missing);
            }
        }
    }

    /** The cached nodes under a folder, parents before their children. */
    private void collectChildren(List out, Node start, boolean recurse) {
        Node[] children = start.getChildren();
        // Children are walked from the last index down, and with recurse each folder's subtree
        // follows the folder itself; deleted nodes are skipped with their whole subtree.
        for (int i = (null == children ? 0 : children.length) - 1; 0 <= i; --i) {
            Node n = children[i];
            if (null == n || n.deleted)
                continue;
            out.add(n);
            if (recurse && n.isDir())
                collectChildren(out, n, recurse);
        }
    }

    private void prepareWrite() throws RepoException {
        if (isReadOnly())
            throw new NotAllowedException("Read only client can not modify repository");
        // The first write obtains the client id, which becomes user; until then commit returns -1
        // and rollback does nothing.
        if (!clientIdSet)
            user = getClientId();
    }

    private void checkLocal(GlobalName name) throws RepoException {
        // Internal clients and names in other instances cannot be written, so throwNARException is
        // called for both.
        if (mIsInternalClient || !isLocalRef(name))
            internalClients.throwNARException();
    }

    // ------------------------------------------------------------------
    // Nodes
    // ------------------------------------------------------------------

    /** The node with the given id, read with its parents from the server if needed. */
    public RepoNode getNode(int id) throws RepoException {
        return getNodeById(id);
    }

    public RepoNode getNodeById(int id) throws RepoException {
        if (0 == id)
            return topNode;
        // On a cache miss the node and its parents are fetched and the cache is read again; a node
        // still absent, or marked deleted locally, is reported as not found with its id in the
        // name.
        Node n = cache.get(id, false);
        if (null == n) {
            mergeFetched(server.fetchNodeAndParents(id, auth()));
            n = cache.get(id, false);
        }
        if (null == n || n.deleted)
            throw new NodeNotFoundException(new GlobalName("Node id: " + id));
        return (RepoNode) n;
    }

    public RepoNode getNode(String name) throws RepoException {
        return getNode(new GlobalName(name), false, false, false, false);
    }

    public RepoNode getNode(GlobalName name, boolean recurse, boolean getDirData, boolean addDirData,
                            boolean lockNode) throws RepoException {
        return getNode(name, recurse, getDirData, addDirData, lockNode, true);
    }

    public RepoNode getNode(GlobalName name, boolean recurse, boolean getDirData, boolean addDirData,
                            boolean lockNode, boolean bPrivate) throws RepoException {
        if (mAPITrace.on)
            mAPITrace.trace(this + ".getNode(" + name + ", " + recurse + ", " + getDirData + ", "
                + addDirData + ", " + lockNode + ")");
        // Only absolute names are accepted; the root may be read but never locked, and internal
        // clients may not lock at all.
        if (null == name || !name.isAbsolute())
            throw new OperationFailedException("Invalid node name " + (null == name ? "null" : "\"" + name + "\""));
        if (0 == name.depth() && lockNode)
            throw new NotAllowedException("you cannot lock the root");
        if (mIsInternalClient && lockNode)
            internalClients.throwNARException();
        // With bPrivate, names in other instances go to internalClients, called with bPrivate
        // false.
        if (bPrivate && !isLocalRef(name))
            return internalClients.getNode(name, recurse, getDirData, addDirData, lockNode, false);
        updateInit();
        Node src = lookup(name);
        if (null == src)
            throw new NodeNotFoundException(name);
        // The lock comes before any loading, and getDirData is passed as the recursive flag, so
        // asking for folder data locks the whole subtree.
        if (lockNode)
            lockNode(src, getDirData, false);
        // getDirData is passed as chaseRefs and addDirData as getChildData, so the flag that locks
        // a subtree also brings in the nodes its data refers to.
        if (recurse || addDirData || getDirData)
            updateNodes(new Node[] {src}, getDirData, addDirData, recurse);
        return (RepoNode) src;
    }

    public RepoNode[] getNodes(GlobalName[] names, boolean chaseRefs, boolean loadData) throws RepoException {
        if (null == names)
            return new RepoNode[0];
        RepoNode[] nodes = new RepoNode[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                // chaseRefs is passed as recurse. A missing name throws only when loadData is
                // false; with loadData true its slot stays null.
                nodes[i] = getNode(names[i], chaseRefs, false, false, false);
            } catch (NodeNotFoundException e) {
                if (!loadData)
                    throw e;
            }
        }
        return nodes;
    }

    public RepoObjectNode getObjectData(GlobalName name, boolean chaseRefs, DataFactory factory) throws RepoException {
        return getObjectData(name, chaseRefs, factory, getDefaultSubstitution());
    }

    public RepoObjectNode getObjectData(GlobalName name, boolean chaseRefs, DataFactory factory,
                                        boolean doSubstitution) throws RepoException {
        if (null == name || !name.isAbsolute())
            throw new OperationFailedException("Invalid node name " + name);
        // Names in other instances are answered by internalClients with the same arguments.
        if (!isLocalRef(name))
            return internalClients.getObjectData(name, chaseRefs, factory, doSubstitution);
        Node src = lookup(name);
        if (null == src)
            throw new NodeNotFoundException(name);
        if (src.isDir())
            throw new OperationFailedException("Operation invalid on directory");
        // recurse is true, so the object's data is always loaded; chaseRefs arrives as
        // getChildData, and referenced nodes are fetched by startDataWalk when a factory is given.
        updateNodes(new Node[] {src}, false, chaseRefs, true);
        if (null != factory)
            startDataWalk(src, factory, doSubstitution, name.getInstance());
        return (RepoObjectNode) src;
    }

    public boolean checkNodeData(Node node) throws RepoException {
        // Only a valid node that is the cached instance for its id gets data; a detached or
        // replaced copy reports false.
        if (node.valid && cache.get(node.id) == node) {
            ensureData(node);
            return null != node.data;
        }
        return false;
    }

    /**
     * Reads what the nodes need: the data of objects, the children of folders (all levels with
     * recurse) and, with chaseRefs, the nodes their data refers to.
     */
    public void updateNodes(Node[] src, boolean chaseRefs, boolean getChildData, boolean recurse)
        throws RepoException {
        if (null == src)
            return;
        // wantData is recurse or getChildData, so recurse true with getChildData false still loads
        // the children's data.
        boolean wantData = recurse | getChildData;
        for (int i = 0; i < src.length; i++) {
            Node n = src[i];
            if (null == n || n.deleted)
                continue;
            // A folder loads its missing children first, so chasing references covers every cached
            // child.
            if (n instanceof Dir) {
                loadChildren((Dir) n, recurse, wantData);
                if (chaseRefs) {
                    ArrayList sub = new ArrayList();
                    collectChildren(sub, n, recurse);
                    for (int j = 0; j < sub.size(); j++)
                        fetchRefs(((Node) sub.get(j)).data);
                }
            } else {
                if (wantData)
                    ensureData(n);
                if (chaseRefs)
                    fetchRefs(n.data);
            }
        }
    }

    public Iterator getChildObjects(Node node, boolean recurse, boolean getChildData) throws RepoException {
        if (!(node instanceof Dir))
            return null;
        ((Dir) node).checkDeleted();
        // A deleted folder is rejected by checkDeleted before any server request.
        loadChildren((Dir) node, recurse, getChildData);
        ArrayList nodes = new ArrayList();
        collectChildren(nodes, node, recurse);
        // With a node filter set, every child for which simpleFileFilter returns true is removed
        // from the result.
        if (null != RepoFactory.getNodeFilter()) {
            for (Iterator it = nodes.iterator(); it.hasNext();)
                if (com.tibco.objectrepo.vfile.streamfile.FilteredFiles.simpleFileFilter(((Node) it.next()).name,
                        RepoFactory.getNodeFilter()))
                    it.remove();
        }
        return nodes.iterator();
    }

    public GlobalName idToGlobalName(String instName, Node node) {
        return cache.idToGlobalName(instName, node);
    }

    public RepoDirNode createDirectory(GlobalName name) throws RepoException {
        return createDirectory(name, null);
    }

    public RepoDirNode createDirectory(GlobalName name, PermissionInfo[] acl) throws RepoException {
        // Names and the parent are checked before anything is reserved. reserveDir then returns
        // the new folder first, followed by any intermediate folders it reserved.
        checkLocal(name);
        checkName(name);
        Node parent = findParentNode(name);
        prepareWrite();
        Node[] nodes = reserveDir(parent.id, formChildName(parent, name), acl);
        added(nodes);
        // added has already replaced the array entries with this client's Dir copies, so the first
        // entry is the cached folder.
        return (Dir) nodes[0];
    }

    public RepoDirNode[] createDirectories(GlobalName[] names) throws RepoException {
        for (int i = 0; i < names.length; i++) {
            checkLocal(names[i]);
            checkName(names[i]);
            // Every name is checked before any reservation, so one bad name reserves nothing.
            findParentNode(names[i]);
        }
        prepareWrite();
        // All folders are reserved in one server call, and nodes[i] is taken as the folder for
        // names[i].
        Node[] nodes = server.reserveDirs(names, user, auth());
        added(nodes);
        RepoDirNode[] dirs = new RepoDirNode[names.length];
        for (int i = 0; i < names.length; i++)
            dirs[i] = (Dir) nodes[i];
        return dirs;
    }

    public RepoObjectNode createObject(GlobalName name, Assoc data) throws RepoException {
        return createObject(name, data, null);
    }

    public RepoObjectNode createObject(GlobalName name, Assoc data, PermissionInfo[] acl) throws RepoException {
        checkLocal(name);
        checkName(name);
        if (null == data)
            throw new OperationFailedException("invalid object data");
        Node parent = findParentNode(name);
        // The data is converted before the reservation, so an unresolved reference fails before
        // anything is reserved.
        Data d = assocToData(data);
        prepareWrite();
        Node[] nodes = reserveObj(parent.id, formChildName(parent, name), acl);
        // nodes[0] is wrapped before the data is attached, so the data sits on this client's copy,
        // and the wrap in added returns that copy unchanged.
        nodes[0] = wrap(nodes[0]);
        nodes[0].data = d;
        added(nodes);
        return (Obj) nodes[0];
    }

    public RepoObjectNode[] createObjects(GlobalName[] names, Assoc[] data) throws RepoException {
        return createObjects(names, data, null);
    }

    public RepoObjectNode[] createObjects(GlobalName[] names, Assoc[] data, RepoNullRefBase nullRefHandler)
        throws RepoException {
        if (names.length != data.length)
            throw new NotAllowedException("The sizes of global name array and assoc array are different");
        for (int i = 0; i < names.length; i++) {
            checkLocal(names[i]);
            checkName(names[i]);
            if (null == data[i])
                throw new OperationFailedException("invalid object data");
            findParentNode(names[i]);
        }
        prepareWrite();
        Node[] nodes = server.reserveObjs(names, user, auth());
        added(nodes);
        RepoObjectNode[] objs = new RepoObjectNode[names.length];
        for (int i = 0; i < names.length; i++) {
            // After all objects are reserved and cached, each one's data is converted, and
            // unresolved references go to nullRefHandler when one is given.
            nodes[i].data = assocToData(data[i], nullRefHandler);
            objs[i] = (Obj) nodes[i];
        }
        return objs;
    }

    /** Adds nodes reserved by this client to the cache and tells the listeners. */
    private void added(Node[] nodes) {
        // Entries are replaced in place by this client's copies, which the callers then read from
        // the same array.
        for (int i = 0; i < nodes.length; i++)
            nodes[i] = wrap(nodes[i]);
        cache.add(nodes);
        // Listeners are told in reverse array order, one NODE_CREATED event per node.
        if (null != listeners)
            for (int i = nodes.length - 1; i >= 0; i--)
                notifyListeners(new RepoEvent(RepoEvent.NODE_CREATED, getUser(), (RepoNodeImp) nodes[i], null));
    }

    public Node[] lockNode(Node node, boolean recursive) throws RepoException {
        return lockNode(node, recursive, false);
    }

    protected Node[] lockNode(Node node, boolean recursive, boolean newOnly) throws RepoException {
        if (mIsInternalClient)
            internalClients.throwNARException();
        prepareWrite();
        // A non-recursive lock this client already holds needs no server call.
        if (!recursive && node.locker == user)
            return null;
        Node[] got = server.lockNode(node.id, recursive, user, auth(), newOnly, false);
        if (!recursive) {
            // The local locker is set for a positive id or with newOnly; a non-recursive lock
            // always returns null.
            if (newOnly || node.id > 0)
                node.locker = user;
            return null;
        }
        // A recursive lock merges the nodes the server returned, then marks the node and every
        // cached descendant as locked by this client and returns them, parents first.
        mergeFetched(got);
        ArrayList all = new ArrayList();
        all.add(node);
        collectChildren(all, node, true);
        for (int i = 0; i < all.size(); i++)
            ((Node) all.get(i)).locker = user;
        return (Node[]) all.toArray(new Node[all.size()]);
    }

    public void lockNodes(RepoNode[] nodes) throws RepoException {
        if (mIsInternalClient)
            internalClients.throwNARException();
        if (null == nodes)
            return;
        prepareWrite();
        ArrayList list = new ArrayList();
        for (int i = 0; i < nodes.length; i++) {
            // Nodes of other instances cannot be locked; null entries are dropped before the ids
            // are collected.
            if (nodes[i] instanceof RemoteDir || nodes[i] instanceof RemoteObj)
                internalClients.throwNARException();
            if (null != nodes[i])
                list.add(nodes[i]);
        }
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ((Node) list.get(i)).id;
        server.lockNodes(ids, user, auth());
        // As in lockNode, only positive ids get the local locker.
        for (int i = 0; i < ids.length; i++)
            if (ids[i] > 0)
                ((Node) list.get(i)).locker = user;
    }

    public Node[] unlockNode(Node n, boolean recursive) throws RepoException {
        releaseLock((RepoNode) n, recursive);
        return new Node[] {n};
    }

    public String getLocker(RepoNode node) throws RepoException {
        Node n = (Node) getNodeById(node.getId());
        if (null != n.locker)
            return n.locker;
        // The cached locker answers first; only an unlocked cached node asks the server, which may
        // know of another client's lock.
        Node remote = server.fetchNodeLocker(node.getName(), auth());
        return null == remote ? null : remote.locker;
    }

    public void releaseLock(RepoNode node, boolean recursive) throws RepoException {
        Node n = (Node) getNodeById(node.getId());
        // Nothing happens when the node has no local locker or the client has no id; a lock held
        // by another client raises NodeLockedException.
        if (null == n.locker || null == user)
            return;
        if (!user.equals(n.locker))
            throw new NodeLockedException(n.locker, node.getName());
        // The local locker is cleared before the server call, so it stays cleared even if the
        // server unlock throws.
        n.locker = null;
        server.unlockNodes(new int[] {n.id}, user, auth(), recursive);
    }

    public void renameNode(Node node, GlobalName name) throws RepoException {
        checkLocal(name);
        checkName(name);
        if (node == topNode)
            throw new NotAllowedException("you cannot rename the root");
        GlobalName curName = cache.idToGlobalName(instanceName(), node);
        // A node cannot move below itself, e.g. "/a" to "/a/b" is refused.
        if (curName.isParentOf(name))
            throw new NotAllowedException("you can not rename a node to a name under itself");
        Node parent = findParentNode(name);
        prepareWrite();
        // The node is locked, then a node with the new name is reserved: the first reserved node
        // only supplies the new parent id, and the remaining ones are new intermediate folders
        // added to the cache.
        lockNode(node, false, true);
        String[] childName = formChildName(parent, name);
        Node[] newGuys = node.isDir() ? reserveDir(parent.id, childName, null)
                                      : reserveObj(parent.id, childName, null);
        Node[] pushUp = new Node[newGuys.length - 1];
        System.arraycopy(newGuys, 1, pushUp, 0, pushUp.length);
        if (pushUp.length > 0)
            added(pushUp);
        // A rename record is added once per node; uncommitted nodes (lastMod 0) and nodes renamed
        // already keep what exists, so the commit reports the name from before the first rename,
        // e.g. "/a" to "/b" to "/c" records "/a".
        boolean found = 0 == node.lastMod;
        for (RenameRec rr = renamed; !found && null != rr; rr = rr.next)
            found = rr.id == node.id;
        int oldPid = node.parentId;
        // isParentChanged is true when the node leaves its old folder, e.g. "/a/x" to "/b/x".
        if (!found)
            renamed = new RenameRec(node.id, curName, oldPid != newGuys[0].parentId, renamed);
        node.name = name.nameAt(name.depth() - 1).intern();
        node.parentId = newGuys[0].parentId;
        // A move detaches the node from the old parent, when that parent is cached, and attaches
        // it to the new one.
        if (oldPid != node.parentId) {
            Node from = 0 == oldPid ? topNode : cache.get(oldPid);
            Node to = 0 == node.parentId ? topNode : cache.get(node.parentId);
            if (null != from)
                from.removeChild(node);
            to.addChild(node);
        }
        if (null != listeners) {
            // The event carries the old name, which notifyListeners also tests against each
            // listener.
            notifyListeners(new RepoEvent(RepoEvent.NODE_RENAMED, getUser(), (RepoNodeImp) node, curName));
            nodeChanged(node);
        }
    }

    public void deleteNode(Node node) throws RepoException {
        if (mIsInternalClient)
            internalClients.throwNARException();
        if (node == topNode)
            throw new NotAllowedException("you cannot delete the root");
        Node[] gone;
        // A folder loads its whole subtree first, so the recursive lock returns every descendant;
        // an object is locked alone.
        if (node instanceof Dir) {
            loadChildren((Dir) node, true, false);
            gone = lockNode(node, true, true);
        } else {
            lockNode(node, false, true);
            gone = new Node[] {node};
        }
        // Names are formed first, and the nodes are only marked deleted; they leave the cache when
        // the commit succeeds.
        GlobalName[] names = new GlobalName[gone.length];
        for (int i = 0; i < gone.length; i++)
            names[i] = cache.idToGlobalName(instanceName(), gone[i]);
        for (int i = 0; i < gone.length; i++)
            gone[i].deleted = true;
        if (null != listeners)
            for (int i = gone.length - 1; 0 <= i; i--)
                notifyListeners(new RepoEvent(RepoEvent.NODE_DELETED, getUser(), null, names[i]));
    }

    // ------------------------------------------------------------------
    // Commit, rollback and the notifications of other clients' commits
    // ------------------------------------------------------------------

    public int commitWithCount() throws RepoException {
        return commitWithCount(false);
    }

    public int commitWithCount(boolean keepLock) throws RepoException {
        return commitWithCount(keepLock, false);
    }

    public void commit() throws RepoException {
        commitWithCount(false, false);
    }

    public void commit(boolean keepLock) throws RepoException {
        commitWithCount(keepLock, false);
    }

    public int commitWithCount(boolean keepLock, boolean reloadData) throws RepoException {
        if (mAPITrace.on)
            mAPITrace.trace(this + ".commit(" + keepLock + ")");
        // Without a client id nothing was written, so -1 is returned and the server is not
        // contacted.
        if (!clientIdSet)
            return -1;
        CommitData cd = cache.getCommitData(user);
        int cnt = 0;
        // The rename list holds the newest first, so it is copied from the end back; e.g. renames
        // of A and then B give renamed = {A, B}.
        for (RenameRec rr = renamed; null != rr; rr = rr.next)
            cnt++;
        if (cnt > 0) {
            cd.renamed = new int[cnt];
            cd.origNames = new String[cnt];
            cd.isParentChanged = new boolean[cnt];
            for (RenameRec rr = renamed; null != rr; rr = rr.next) {
                --cnt;
                cd.renamed[cnt] = rr.id;
                cd.origNames[cnt] = rr.origName;
                cd.isParentChanged[cnt] = rr.isParentChanged;
            }
        }
        if (!mAclAdded.isEmpty())
            cd.aclAdded = (PermissionInfo[]) mAclAdded.toArray(new PermissionInfo[mAclAdded.size()]);
        if (!mAclDeleted.isEmpty())
            cd.aclDeleted = (PermissionInfo[]) mAclDeleted.toArray(new PermissionInfo[mAclDeleted.size()]);
        cd.version = version;
        // An empty commit also returns -1 without a server call.
        if (cd.isEmpty())
            return -1;
        CommitInfo info = commit(cd, keepLock);
        // Renames and ACL changes are cleared only after the server accepted the commit, so a
        // failed commit leaves them for a retry or for rollback.
        renamed = null;
        mAclAdded.clear();
        mAclDeleted.clear();
        // version only moves forward here.
        if (info.getCommitNumber() > version)
            version = info.getCommitNumber();
        Vector events = new Vector();
        GlobalName actor = new GlobalName(instanceName(), cd.user, false);
        if (null != cd.deleted)
            for (int i = 0; i < cd.deleted.length; i++) {
                Node n = cache.get(cd.deleted[i], false);
                if (null == n)
                    continue;
                // Deleted nodes that were never committed (lastMod 0) give no event.
                if (0 != n.lastMod)
                    events.add(new RepoEvent(RepoEvent.NODE_DELETED, actor, null, cache.idToGlobalName(instanceName(), n), version - 1));
            }
        if (null != cd.renamed)
            for (int i = 0; i < cd.renamed.length; i++) {
                Node n = cache.get(cd.renamed[i]);
                if (null != n)
                    events.add(new RepoEvent(RepoEvent.NODE_RENAMED, actor, (RepoNode) n, new GlobalName(cd.origNames[i]), version - 1));
            }
        Node[][] changed = {cd.added, cd.modified};
        for (int k = 0; k < 2; k++)
            for (int i = 0; null != changed[k] && i < changed[k].length; i++) {
                Node n = cache.get(changed[k][i].id);
                if (null == n || n.deleted)
                    continue;
                // Added and modified nodes get the commit's time, which marks them as committed
                // for ensureData and rollback, and they lose their lock unless keepLock is set.
                n.lastMod = info.getLastMod();
                if (!keepLock)
                    n.locker = null;
                events.add(new RepoEvent(0 == k ? RepoEvent.NODE_CREATED : RepoEvent.NODE_UPDATED, actor, (RepoNode) n, null, version - 1));
            }
        varEvents(cd, actor, events);
        cache.commitGlobalVars(cd, new Long(info.getLastMod()));
        // Deleted nodes are removed only after the events were built, since forming their names
        // needs the cached nodes.
        if (null != cd.deleted)
            for (int i = 0; i < cd.deleted.length; i++)
                cache.remove(cd.deleted[i]);
        if (null != commitListeners)
            deliverNotifications(events, true, true);
        return info.getCommitNumber();
    }

    private void varEvents(CommitData cd, GlobalName actor, Vector events) {
        // Removed variables are listed before updated ones, and all events carry the commit number
        // version - 1.
        String[] rem = cd.getRemVars();
        for (int i = 0; null != rem && i < rem.length; i++)
            events.add(new RepoEvent(RepoEvent.VAR_REMOVED, actor, null, new GlobalName(rem[i]), version - 1));
        GlobalVar[] mod = cd.getModVars();
        for (int i = 0; null != mod && i < mod.length; i++)
            events.add(new RepoEvent(RepoEvent.VAR_UPDATED, actor, null, new GlobalName(mod[i].getName()), version - 1));
    }

    /** Drops the changes of this client: the server's locks go, the cached nodes are read again. */
    public void rollback() throws RepoException {
        if (!clientIdSet)
            return;
        // This client's changes are the nodes it has locked or marked deleted; when there are none
        // and no renames, ACL changes or commit data, nothing is sent.
        ArrayList mine = new ArrayList();
        for (Iterator it = cache.values(); it.hasNext();) {
            Node n = (Node) it.next();
            if (null != n && (n.locker == user || n.deleted))
                mine.add(n);
        }
        if (mine.isEmpty() && null == renamed && mAclAdded.isEmpty() && mAclDeleted.isEmpty()
            && cache.getCommitData(user).isEmpty())
            return;
        // A failed server rollback is only traced; the local state is reset anyway.
        try {
            rollbackChanges();
        } catch (RepoException e) {
            if (mAPITrace.on)
                mAPITrace.trace(this + " rollback on the server failed: " + e);
        }
        Vector events = new Vector();
        for (int i = 0; i < mine.size(); i++) {
            Node n = (Node) mine.get(i);
            // New nodes (lastMod 0) are skipped here and dropped by removeNewLocked below.
            if (0 == n.lastMod)
                continue;
            // An existing node is reset and read again without data; when the fetch throws, the
            // node is removed from the cache.
            n.deleted = false;
            n.locker = null;
            n.data = null;
            try {
                mergeFetched(server.fetchNodes(new int[] {n.id}, false, auth()));
                events.add(new RepoEvent(RepoEvent.NODE_UPDATED, getUser(), (RepoNode) n, null));
            } catch (RepoException e) {
                cache.remove(n);
            }
        }
        // The variables and the pending renames and ACL changes are reset as well, so the next
        // commit starts empty.
        cache.removeNewLocked(user);
        cache.rollBackGlobalVars(user);
        renamed = null;
        mAclAdded.clear();
        mAclDeleted.clear();
        if (null != commitListeners)
            deliverNotifications(events, true, false);
    }

    /**
     * A commit of another client: the cached nodes it touches are brought up to date, and the
     * listeners are told. Nodes that are not cached go to the events by id; RepoEvent reads them
     * when asked.
     */
    public void commitNotify(CommitData data) {
        // Notifications arriving after destroy are ignored.
        if (null == server || null == data)
            return;
        // This client's own commits are skipped, since commitWithCount has applied them already.
        if (clientIdSet && user == data.user)
            return;
        // Only the next commit or a later one is applied, e.g. with version 7 a notification for 7
        // or lower is dropped and 8 is applied.
        if (version + 1 > data.version)
            return;
        // A gap, e.g. version 7 with a notification for 10, clears the cache only when no local
        // changes are pending; otherwise the notification is applied to the cache as it is.
        if (version + 1 < data.version && cache.isQuiescent()) {
            // commits were missed: forget the cached nodes, they are read again when needed
            cache.clear();
            topNode.complete = false;
            try {
                cache.setGlobalVarVals(server.getAllGlobalVarVals(user));
            } catch (RepoException e) {
                // the variables are read again with the next notification
            }
        }
        // version then jumps to the notification's count, whether or not commits were skipped.
        version = data.version;
        Vector events = new Vector();
        GlobalName actor = new GlobalName(instanceName(), data.user);
        if (null != data.deleted)
            for (int i = 0; i < data.deleted.length; i++) {
                // Deleted nodes that are not cached give no event; the name is formed before the
                // node is removed.
                Node n = cache.get(data.deleted[i], false);
                if (null == n)
                    continue;
                GlobalName name = cache.idToGlobalName(instanceName(), n);
                cache.remove(n);
                events.add(new RepoEvent(RepoEvent.NODE_DELETED, actor, null, name, version - 1));
            }
        if (null != data.renamed)
            for (int i = data.renamed.length - 1; 0 <= i; i--) {
                Node n = cache.get(data.renamed[i]);
                if (null != n)
                    events.add(new RepoEvent(RepoEvent.NODE_RENAMED, actor, (RepoNode) n, new GlobalName(data.origNames[i]), version - 1));
            }
        Node[][] changed = {data.added, data.modified};
        for (int k = 0; k < 2; k++) {
            if (null == changed[k])
                continue;
            ArrayList merge = new ArrayList();
            for (int i = 0; i < changed[k].length; i++) {
                Node n = changed[k][i];
                Node c = cache.get(n.id);
                // A changed node is merged when it or its parent is cached, so the cached tree
                // stays connected.
                boolean parentCached = 0 == n.parentId || null != cache.get(n.parentId);
                // Nodes this client holds locked keep their local version.
                if (null != c && null != user && c.locker == user)
                    continue;
                if (null != c || parentCached) {
                    merge.add(wrap(n));
                } else {
                    // A node that is neither cached nor under a cached parent goes into the event
                    // as a detached copy marked invalid, so checkNodeData refuses it.
                    Node byId = wrap(n);
                    byId.valid = false;
                    events.add(new RepoEvent(0 == k ? RepoEvent.NODE_CREATED : RepoEvent.NODE_UPDATED, actor, (RepoNode) byId, null, version - 1));
                }
            }
            Node[] m = (Node[]) merge.toArray(new Node[merge.size()]);
            if (0 == k)
                cache.merge(m, false);
            else
                cache.mergeAndDropData(m);
            for (int i = 0; i < m.length; i++) {
                // Events use the cached instance after the merge rather than the wrapped copy.
                Node c = cache.get(m[i].id);
                if (null != c)
                    events.add(new RepoEvent(0 == k ? RepoEvent.NODE_CREATED : RepoEvent.NODE_UPDATED, actor, (RepoNode) c, null, version - 1));
            }
        }
        varEvents(data, actor, events);
        cache.commitGlobalVars(data, null);
        if (null != commitListeners || null != listeners)
            deliverNotifications(events, false, true);
    }

    protected void notifyListeners(RepoEvent event) {
        RepoNode node = event.getNode();
        // Deletion events carry no node, so the deleted name is used; a listener is called when
        // its test accepts the old name of a rename or the current name.
        GlobalName name = null == node ? event.getDeletedName() : node.getName();
        for (ListenerRec l = listeners; null != l; l = l.next) {
            if ((null != event.getOldName() && l.test(event.getOldName())) || (null != name && l.test(name)))
                l.listener.onNodeEvent(event);
        }
    }

    public void reload() throws RepoException {
        clearCache();
    }

    public void flushData() {
        cache.flushUnlockedData();
        internalClients.flushData();
    }

    public void clearCache() throws RepoException {
        internalClients.clearCache();
        // Internal clients are cleared first; this client's cache is then refused while it holds
        // uncommitted changes.
        if (!cache.isQuiescent())
            throw new OperationFailedException("The cache holds uncommitted changes");
        cache.clear();
        // The root is marked incomplete so its children are fetched again, and the variables are
        // reloaded from the server.
        topNode.complete = false;
        cache.setGlobalVarVals(server.getAllGlobalVarVals(user));
    }

    /** Waits up to msecs (30 seconds for 0) until the cache has reached the commit. */
    public boolean waitForCommit(int commit, int msecs) {
        // Polls every 10 ms; e.g. waitForCommit(5, 0) waits until version reaches 6 or 30 seconds
        // pass, and returns whether it got there.
        long limit = System.currentTimeMillis() + (0 == msecs ? 30000 : msecs);
        while (version <= commit && System.currentTimeMillis() < limit) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return version > commit;
    }

    public void listCache() {
        cache.list();
    }

    public void listCache(boolean getContents) {
        cache.list(getContents);
    }

    public void listCacheChanges(boolean getContents) {
        cache.listChanges(user, getContents);
    }

    public void startMonitor(Monitor monitor) {
        server.startMonitor(monitor);
    }

    public void stopMonitor() {
        server.stopMonitor();
    }

    public boolean isMasterServerAlive() {
        // Only tells whether destroy has run; the server is not contacted.
        return null != server;
    }

    public void setIsInternalClient(boolean internal) {
        mIsInternalClient = internal;
    }

    public void setEmbeddedTicket(String ticket) {
        mEmbeddedTicket = ticket;
    }

    public String getEmbeddedTicket() {
        return mEmbeddedTicket;
    }

    // ------------------------------------------------------------------
    // References
    // ------------------------------------------------------------------

    public Node[] getReferencingNodes(int idx) {
        return cache.getReferencingNodes(idx);
    }

    public RepoNode[] getReferencingNodes(GlobalName name) throws RepoException {
        // The node must exist in the cache or on the server before the server is asked.
        if (null == lookup(name))
            throw new NodeNotFoundException(name);
        // Each referencing id is resolved through getNodeById, skipping null entries, hidden
        // placeholders and repeats.
        Node[] got = server.getReferencingNodes(name, auth());
        ArrayList out = new ArrayList();
        for (int i = 0; null != got && i < got.length; i++) {
            if (null == got[i] || Node.unAuthNodeId == got[i].id)
                continue;
            RepoNode n = getNodeById(got[i].id);
            if (!out.contains(n))
                out.add(n);
        }
        return (RepoNode[]) out.toArray(new RepoNode[out.size()]);
    }

    public GlobalName[] getReferencedNodes(GlobalName name) throws RepoException {
        Node n = lookup(name);
        if (null == n)
            throw new NodeNotFoundException(name);
        if (n.isDir())
            return new GlobalName[0];
        // A LinkedHashSet keeps the order in which references are first met and drops repeats.
        java.util.LinkedHashSet refs = new java.util.LinkedHashSet();
        getReferencedNodes((RepoObjectNode) n, refs);
        GlobalName[] names = new GlobalName[refs.size()];
        int i = 0;
        for (Iterator it = refs.iterator(); it.hasNext();)
            names[i++] = ((RepoNode) it.next()).getName();
        return names;
    }

    public boolean getReferencedNodes(RepoObjectNode node, Set subtree) throws OperationFailedException {
        try {
            Node n = (Node) node;
            // The data and the nodes it refers to are loaded first; then live referenced nodes are
            // added to the set, and the method returns true or throws.
            ensureData(n);
            fetchRefs(n.data);
            if (null != n.data)
                addRefs(n.data, subtree);
            return true;
        } catch (RepoException e) {
            throw new OperationFailedException(e.toString());
        }
    }

    private void addRefs(Data d, Set out) {
        for (int i = 0; i < d.cnt; i++) {
            Pair e = d.entries[i];
            if (e instanceof IntPair && null != ((IntPair) e).value) {
                Node n = cache.get(((IntPair) e).value.intValue());
                if (null != n && !n.deleted)
                    out.add(n);
            } else if (e instanceof DataPair && null != ((DataPair) e).value) {
                addRefs(((DataPair) e).value, out);
            }
        }
    }

    public GlobalName[] validateReferences(Node n, String name) throws RepoException {
        if (null == n)
            throw new OperationFailedException("operation illegal on deleted node");
        ensureData(n);
        if (null == n.data)
            return null;
        fetchRefs(n.data);
        ArrayList missing = new ArrayList();
        collectMissingRefs(n.data, missing);
        // References that fetchRefs could not bring into the cache make the result this node's own
        // name; otherwise it is null.
        if (missing.isEmpty())
            return null;
        return new GlobalName[] {cache.idToGlobalName(null == name ? instanceName() : name, n)};
    }

    // ------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------

    public Assoc dataToAssoc(Data data, boolean doVarSubst, String instName) throws RepoException {
        return dataToAssoc(data, doVarSubst, true, instName);
    }

    public Assoc dataToAssoc(Data d, boolean doVarSubst, boolean doDeep, String instName) throws RepoException {
        if (null == instName)
            instName = instanceName();
        // Referenced nodes are fetched first, so value can form their paths.
        fetchRefs(d);
        Assoc a = new Assoc();
        for (int i = 0; i < d.cnt; ++i) {
            Pair e = d.entries[i];
            // A null reference, like a reference to a node that is not cached, becomes a null
            // GlobalName entry, so the entry stays typed as a reference.
            if (e instanceof IntPair && null == ((IntPair) e).value) {
                a.append(e.name, (GlobalName) null);
            } else if (e instanceof DataPair) {
                a.append(e.name, dataToAssoc(((DataPair) e).value, doVarSubst, doDeep, instName));
            } else {
                Object v = value(e, doVarSubst, doDeep, instName);
                if (e instanceof IntPair && null == v)
                    a.append(e.name, (GlobalName) null);
                else
                    a.append(e.name, v);
            }
        }
        return a;
    }

    /** The value of a reference or string entry as the caller sees it. */
    private Object value(Pair e, boolean doVarSubst, boolean doDeep, String instName) throws VariableNotFoundException {
        if (e instanceof IntPair) {
            int ref = ((IntPair) e).value.intValue();
            // Id 0 is the root "/", an uncached id gives null, and a deleted node gives a
            // GlobalName built from null.
            if (0 == ref)
                return new GlobalName(instName, "/");
            Node n = cache.get(ref, false);
            if (null == n)
                return null;
            if (n.deleted)
                return new GlobalName((String) null);
            return new GlobalName(instName, cache.formPath(n), true);
        }
        if (e instanceof StrPair) {
            String s = (String) e.getValue();
            // A string with the remote reference prefix becomes a name in another instance: the
            // text up to the next slash is the server part, decoded and optionally substituted,
            // and the rest is the path.
            if (null != s && s.startsWith(REMOTE_REF_SLASH_PREFIX)) {
                String rest = s.substring(LEN_REMOTE_REF_SLASH_PREFIX);
                int slash = rest.indexOf('/');
                if (slash >= 0) {
                    String svr = decodePctAndSlash(rest.substring(0, slash));
                    return new GlobalName(doVarSubst ? cache.substitute(svr) : svr, rest.substring(slash));
                }
            }
            // Other strings are substituted only when asked, with doDeep passed on.
            return doVarSubst && null != s ? cache.substitute(s, doDeep) : s;
        }
        return e.getValue();
    }

    public Object getDataValue(Data data, String key, boolean doVarSubst, String instName) throws RepoException {
        if (null == instName)
            instName = instanceName();
        Pair e = data.getEntry(new AssocKey(key));
        if (null == e || null == e.getValue())
            return null;
        if (e instanceof DataPair)
            return dataToAssoc(((DataPair) e).value, doVarSubst, instName);
        // Only a reference entry needs its targets fetched; nested data is converted as a whole.
        if (e instanceof IntPair)
            fetchRefs(data);
        return value(e, doVarSubst, false, instName);
    }

    public void startDataWalk(Node node, DataFactory factory, boolean doVarSubst, String instName) throws RepoException {
        if (null == instName)
            instName = instanceName();
        fetchRefs(node.data);
        factory.beginDataStream();
        // The outer association is named by the node's full name and sized by its entry count;
        // writeData then streams nested entries recursively.
        factory.beginAssoc(new GlobalName(instName, cache.formPath(node), true).toString(), node.data.getCount());
        writeData(node.data, factory, doVarSubst, instName);
        factory.endAssoc();
        factory.endDataStream();
    }

    private void writeData(Data d, DataFactory df, boolean doVarSubst, String instName) throws RepoException {
        for (int i = 0; i < d.getCount(); ++i) {
            Pair e = d.entries[i];
            if (e instanceof IntPair) {
                // A reference whose name has a null text, such as a deleted node's, is written as
                // a null name.
                Object v = null == ((IntPair) e).value ? null : value(e, doVarSubst, false, instName);
                df.haveGlobalNameData(e.name, v instanceof GlobalName && null != ((GlobalName) v).toString()
                    ? (GlobalName) v : null);
            } else if (e instanceof DataPair) {
                df.beginAssoc(e.name, ((DataPair) e).value.getCount());
                writeData(((DataPair) e).value, df, doVarSubst, instName);
                df.endAssoc();
            } else if (e instanceof StrPair) {
                // A string may turn into a remote name, which is then written as a name rather
                // than a string.
                Object v = value(e, doVarSubst, false, instName);
                if (v instanceof GlobalName)
                    df.haveGlobalNameData(e.name, (GlobalName) v);
                else
                    df.haveStringData(e.name, (String) v);
            } else if (e instanceof BytePair) {
                df.haveBinaryData(e.name, ((BytePair) e).value);
            }
        }
    }

    public Data assocToData(Assoc assoc) throws RepoException {
        return assocToData(assoc, null);
    }

    public Data assocToData(Assoc assoc, RepoNullRefBase callback) throws RepoException {
        if (null == assoc)
            throw new NotAllowedException("Can not use a null assoc");
        int cnt = assoc.getCount();
        Data data = new Data(cnt);
        for (int i = 0; i < cnt; i++) {
            AssocPair pair = assoc.getNth(i);
            Object value = pair.getValue();
            // A null value keeps its declared type, compared by identity with AssocPair's
            // constants, so a typed null is stored; an unknown type adds nothing.
            if (null == value) {
                String type = pair.getType();
                if (type == AssocPair.strName)
                    data.add(pair.getName(), (String) null);
                else if (type == AssocPair.byteArrayName)
                    data.add(pair.getName(), (byte[]) null);
                else if (type == AssocPair.globalNameName)
                    data.add(pair.getName(), (Integer) null);
                else if (type == AssocPair.assocName)
                    data.add(pair.getName(), (Data) null);
            } else if (value instanceof Assoc) {
                data.add(pair.getName(), assocToData((Assoc) value, callback));
            } else if (value instanceof GlobalName) {
                GlobalName ref = (GlobalName) value;
                if (!ref.isAbsolute())
                    throw new NotAllowedException("Can not use relative path names as references:  " + ref);
                // A reference to another instance is checked by reading its node, unless the
                // instance name holds a substitution variable, and is then stored as a prefixed
                // string even when the callback handled a failure.
                if (!isLocalRef(ref)) {
                    if (!hasSubstitutionVar(ref.getInstance())) {
                        try {
                            internalClients.getNode(ref, false, false, false, false, true);
                        } catch (RepoException ex) {
                            if (null == callback)
                                throw new NodeRefNotFoundException(ref);
                            callback.processNullRef(data, pair.getName(), ref, null);
                        }
                    }
                    data.add(pair.getName(), REMOTE_REF_PREFIX + ref.toString(false));
                } else if (0 == ref.depth()) {
                    data.add(pair.getName(), 0);
                } else {
                    // A local reference must resolve to a node; otherwise the callback decides, or
                    // NodeRefNotFoundException is thrown.
                    Node exists = lookup(ref);
                    if (null != exists) {
                        data.add(pair.getName(), exists.id);
                    } else if (null == callback) {
                        throw new NodeRefNotFoundException(ref);
                    } else {
                        callback.processNullRef(data, pair.getName(), ref, null);
                    }
                }
            } else if (value instanceof String) {
                data.add(pair.getName(), (String) value);
            } else if (value instanceof byte[]) {
                data.add(pair.getName(), (byte[]) value);
            }
        }
        return data;
    }

    public void setDataValue(Data data, String key, Object val) throws NodeRefNotFoundException, NotAllowedException, RepoException {
        if (mIsInternalClient)
            internalClients.throwNARException();
        // Null always stores a null reference, whatever type the entry had.
        if (null == val) {
            data.replace(new AssocKey(key), (Integer) null);
        } else if (val instanceof GlobalName) {
            GlobalName ref = (GlobalName) val;
            // Unlike in assocToData, a remote reference here is always checked, even when its
            // instance name holds a substitution variable.
            if (!isLocalRef(ref)) {
                try {
                    internalClients.getNode(ref, false, false, false, false, true);
                } catch (RepoException ex) {
                    throw new NodeRefNotFoundException(ref);
                }
                data.replace(new AssocKey(key), REMOTE_REF_PREFIX + ref.toString(false));
            } else {
                Node n = lookup(ref);
                if (null == n)
                    throw new NodeRefNotFoundException(ref);
                data.replace(new AssocKey(key), n.id);
            }
        } else if (val instanceof Assoc) {
            data.replace(new AssocKey(key), assocToData((Assoc) val));
        } else if (val instanceof String) {
            data.replace(new AssocKey(key), (String) val);
        } else if (val instanceof byte[]) {
            data.replace(new AssocKey(key), (byte[]) val);
        }
    }

    public String substitute(String text) throws VariableNotFoundException {
        return cache.substitute(text);
    }

    public String substitute(String text, boolean reverseSubst) throws VariableNotFoundException {
        return cache.substitute(text, reverseSubst);
    }

    // ------------------------------------------------------------------
    // Global and client variables
    // ------------------------------------------------------------------

    public String getGlobalVar(String name) throws RepoException {
        return getFullGlobalVar(name).getValue();
    }

    public GlobalVar getFullGlobalVar(String name) throws RepoException {
        CachedRepoClient.verifyGVName(name);
        GlobalVar var = cache.getGlobalVar(name);
        if (null == var || var.isDeleted())
            throw new VariableNotFoundException(name);
        try {
            // Callers get var.clone(), not the cached instance.
            return (GlobalVar) var.clone();
        } catch (CloneNotSupportedException e) {
            throw new RepoException("Could not copy variable: " + name);
        }
    }

    public long getGlobalVarModTime(String name) throws RepoException {
        return getFullGlobalVar(name).getLastModTime();
    }

    public String[][] getAllGlobalVarVals() throws RepoException {
        return vals(cache.getAllGlobalVarVals());
    }

    public String[] getAllGlobalVars() throws RepoException {
        return names(cache.getAllGlobalVarVals());
    }

    private static String[][] vals(GlobalVarArray vars) {
        ArrayList list = new ArrayList();
        // Variables marked deleted but not yet committed are left out.
        for (int i = 0; null != vars && i < vars.getCount(); i++)
            if (!vars.getNth(i).isDeleted())
                list.add(new String[] {vars.getNth(i).getName(), vars.getNth(i).getValue()});
        return (String[][]) list.toArray(new String[list.size()][]);
    }

    private static String[] names(GlobalVarArray vars) {
        ArrayList list = new ArrayList();
        for (int i = 0; null != vars && i < vars.getCount(); i++)
            if (!vars.getNth(i).isDeleted())
                list.add(vars.getNth(i).getName());
        return (String[]) list.toArray(new String[list.size()]);
    }

    /** The variable, locked for this client on the server; null if it is not known yet. */
    private GlobalVar lockVar(String name) throws RepoException {
        prepareWrite();
        GlobalVar var = cache.getGlobalVar(name);
        // A lock held by another client fails; an unknown or unlocked variable is locked on the
        // server, and a lock this client holds already is used without a call.
        String locker = null == var ? null : var.getLocker();
        if (null != locker && !locker.equals(user))
            throw new NodeLockedException(locker, new GlobalName("Global Variable " + name));
        if (null == locker)
            server.lockGlobalVar(name, auth(), user);
        return var;
    }

    public void setGlobalVar(String name, String value) throws NodeLockedException, RepoException {
        CachedRepoClient.verifyGVName(name);
        GlobalVar var = lockVar(name);
        // An unknown variable is added locally for this client, and a null value is stored as the
        // empty string.
        if (null == var)
            cache.setGlobalVarVal(new GlobalVar(name, null == value ? "" : value, user));
        else
            var.setValue(null == value ? "" : value, user);
    }

    public void setGlobalVar(GlobalVar newVar) throws NodeLockedException, RepoException {
        if (null == newVar)
            throw new NotAllowedException("Illegal null parameter");
        GlobalVar var = lockVar(newVar.getName());
        if (null == var) {
            GlobalVar v;
            try {
                v = (GlobalVar) newVar.clone();
            } catch (CloneNotSupportedException e) {
                throw new OperationFailedException("Could not create global var");
            }
            // The clone's own lock is replaced by this client's.
            v.unlock();
            v.lock(user);
            cache.setGlobalVarVal(v);
        } else {
            var.setValue(newVar, user, false);
        }
    }

    public void removeGlobalVar(String name) throws NodeLockedException, OperationFailedException, RepoException {
        CachedRepoClient.verifyGVName(name);
        GlobalVar var = cache.getGlobalVar(name);
        // Unknown or already deleted variables are ignored; otherwise the variable is locked and
        // only marked deleted, and the removal goes out with the next commit.
        if (null == var || var.isDeleted())
            return;
        lockVar(name);
        var.lock(user);
        var.markDeleted();
    }

    public void setClientVar(String name, String value) throws RepoException {
        CachedRepoClient.verifyGVName(name);
        // Client variables live only in the cache, with no server lock.
        cache.setClientVarVal(new GlobalVar(name, value));
    }

    public String getClientVar(String name) throws VariableNotFoundException, NotAllowedException {
        CachedRepoClient.verifyGVName(name);
        GlobalVar var = cache.getClientVar(name, user);
        if (null == var || var.isDeleted())
            throw new VariableNotFoundException(name);
        return var.getValue();
    }

    public String[] getAllClientVars() {
        return names(cache.getAllClientVarVals());
    }

    public void removeClientVar(String name) throws RepoException {
        CachedRepoClient.verifyGVName(name);
        cache.removeClientVar(name);
    }

    public String[][] getAllClientVarVals() {
        return vals(cache.getAllClientVarVals());
    }

    // ------------------------------------------------------------------
    // Access control lists, read and changed through the server
    // ------------------------------------------------------------------

    public String[] getAllGroups() throws RepoException, RepoSecurityException {
        // The server is asked with the path of the user name, or with the empty string when there
        // is none.
        return server.getAllUsers(null == userName ? "" : userName.getPath(), auth());
    }

    public PermissionInfo[] getAcl(GlobalName node) throws RepoException, RepoSecurityException {
        return getAcl(node, true);
    }

    public PermissionInfo[] getAcl(GlobalName name, boolean inherited) throws RepoException, RepoSecurityException {
        // The inherited flag only matters for names in other instances; for local names the server
        // returns the ACL by node id.
        if (inherited && !isLocalRef(name))
            return internalClients.getAcl(name);
        Node n = lookup(name);
        if (null == n)
            throw new NodeNotFoundException(name);
        return server.getACL(n.id, user, auth());
    }

    public PermissionInfo getAcl(GlobalName node, String name) throws RepoException, RepoSecurityException {
        PermissionInfo[] acl = getAcl(node);
        // The first rule whose privilege equals name is returned, or null.
        for (int i = 0; null != acl && i < acl.length; i++)
            if (null != acl[i] && name.equals(acl[i].getPriv()))
                return acl[i];
        return null;
    }

    public PermissionInfo[][] getAcl(GlobalName[] nodeNames, boolean recursive) throws RepoException {
        PermissionInfo[][] acls = new PermissionInfo[nodeNames.length][];
        for (int i = 0; i < nodeNames.length; i++)
            acls[i] = getAcl(nodeNames[i], recursive);
        return acls;
    }

    /** The ACLs set in the instance, one array per node that has rules of its own. */
    public PermissionInfo[][] getAllAcl() throws RepoException {
        PermissionInfo[] all = server.getAllACL(user, auth(), false);
        ArrayList groups = new ArrayList();
        ArrayList group = null;
        GlobalName last = null;
        for (int i = 0; null != all && i < all.length; i++) {
            GlobalName path = all[i].getRulePath();
            // Consecutive entries with the same rule path form one group, e.g. paths /a, /a, /b
            // give two groups; entries with one path must arrive together to land in one group.
            if (null == group || (null == path ? null != last : !path.equals(last))) {
                group = new ArrayList();
                groups.add(group);
                last = path;
            }
            group.add(all[i]);
        }
        PermissionInfo[][] out = new PermissionInfo[groups.size()][];
        for (int i = 0; i < out.length; i++) {
            ArrayList g = (ArrayList) groups.get(i);
            out[i] = (PermissionInfo[]) g.toArray(new PermissionInfo[g.size()]);
        }
        return out;
    }

    public GlobalName[] getAllAclNames() throws RepoException {
        PermissionInfo[][] all = getAllAcl();
        GlobalName[] names = new GlobalName[all.length];
        // Every group holds at least one entry, so its first entry names the node.
        for (int i = 0; i < all.length; i++)
            names[i] = all[i][0].getRulePath();
        return names;
    }

    /** The rule of a node, locked (reserved when the node has none of its own) for this client. */
    private GlobalName lockRule(GlobalName name, String priv) throws RepoException {
        checkLocal(name);
        Node n = lookup(name);
        if (null == n)
            throw new NodeNotFoundException(name);
        prepareWrite();
        // The rule path is the node's path without the instance, and it is compared with each
        // existing rule of the same privilege.
        GlobalName path = new GlobalName(name.getPath());
        PermissionInfo[] acl = server.getACL(n.id, user, auth());
        boolean exists = false;
        for (int i = 0; null != acl && i < acl.length; i++)
            exists |= null != acl[i] && priv.equals(acl[i].getPriv()) && path.equals(acl[i].getRulePath());
        // A node without its own rule for the privilege reserves one; when reserving fails, the
        // rule is locked instead.
        if (!exists) {
            try {
                server.reserveRule(n.id, priv, user, auth());
                return path;
            } catch (RepoException e) {
                // an instance rule, not listed among the node's own: it exists, lock it
            }
        }
        server.lockRule(n.id, priv, user, auth(), false);
        return path;
    }

    public void setAcl(GlobalName name, PermissionInfo[] acl) throws RepoSecurityException, NotAllowedException {
        try {
            for (int i = 0; null != acl && i < acl.length; i++) {
                // Each privilege's rule is locked now, and the change is queued in mAclAdded for
                // the next commit; repository errors other than security and not-allowed ones
                // become RepoSecurityException.
                GlobalName path = lockRule(name, acl[i].getPriv());
                mAclAdded.add(new PermissionInfo(acl[i].getPriv(), acl[i].getACL(), path));
            }
        } catch (RepoSecurityException e) {
            throw e;
        } catch (NotAllowedException e) {
            throw e;
        } catch (RepoException e) {
            throw new RepoSecurityException(e.getMessage());
        }
    }

    public void deleteAcl(GlobalName node, String[] queryStrings) throws RepoException {
        for (int i = 0; null != queryStrings && i < queryStrings.length; i++) {
            GlobalName path = lockRule(node, queryStrings[i]);
            // Deletions are queued with a null ACL and sent at the next commit.
            mAclDeleted.add(new PermissionInfo(queryStrings[i], null, path));
        }
    }

    /** The rules set on the node itself, not those it inherits. */
    private PermissionInfo[] ownAcl(GlobalName node) throws RepoException {
        PermissionInfo[] acl = getAcl(node, false);
        ArrayList own = new ArrayList();
        GlobalName path = new GlobalName(node.getPath());
        // Only rules whose path is the node's own path are kept, so inherited ones are dropped.
        for (int i = 0; null != acl && i < acl.length; i++)
            if (null != acl[i] && path.equals(acl[i].getRulePath()))
                own.add(acl[i]);
        return (PermissionInfo[]) own.toArray(new PermissionInfo[own.size()]);
    }

    public void copyAcl(GlobalName nodeFrom, GlobalName nodeTo) throws RepoException {
        PermissionInfo[] acl = ownAcl(nodeFrom);
        if (acl.length > 0)
            setAcl(nodeTo, acl);
    }

    public void moveAcl(GlobalName nodeFrom, GlobalName nodeTo) throws RepoException {
        PermissionInfo[] acl = ownAcl(nodeFrom);
        if (0 == acl.length)
            return;
        // The target gets the rules before the source's are queued for deletion, and both take
        // effect at the next commit.
        setAcl(nodeTo, acl);
        String[] privs = new String[acl.length];
        for (int i = 0; i < acl.length; i++)
            privs[i] = acl[i].getPriv();
        deleteAcl(nodeFrom, privs);
    }
}
