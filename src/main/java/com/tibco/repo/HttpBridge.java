/*
 * Sends repository operations to a remote server as XML request documents over HTTP or HTTPS, then
 * blocks each caller until the matching reply or error arrives through the ResponseListener
 * callbacks. Every operation takes the next number from reqCnt as its context and builds its
 * document with beginRequest and endRequest. It then calls invokeWithRetry, which calls dispatch,
 * which parks a Req in the shared requests table and waits in Req.send until result or error finds
 * that Req by context and notifies it. Commit counts travel both ways: every request carries one,
 * dispatch resends while the server lags behind the client, and heartbeat replies are queued to
 * CommitNotifyThread, which hands the extracted commit data to the client. addClient has to run
 * before any request is built, because beginRequest reads the client's version.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.CommitDataOutofSyncException;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.Monitor;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoSecurityAuthenticationExpiredException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoTimeoutException;
import com.tibco.security.ObfuscationEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

class HttpBridge
    implements Server, ResponseListener
{
    /**
     * Host-and-port form. It records host, port, the optional server name, the instance name and
     * the factory's string encoding in mInstanceInfo. It picks HttpsRequestManager when
     * transportType equals "https" (case ignored) and HttpRequestManager otherwise, so
     * transportType must not be null. Last, it starts the commit thread.
     */
    public HttpBridge(String serverName, String instanceName, String transportType, String host, String port, String servletPath, String keystoreFile) throws Exception
    {
        is322Server = false;
        client = null;
        requests = null;
        reqLock = new Object();
        // The default operation timeout is 600000 milliseconds; Req.send uses it as its wait limit
        // unless setOperationTimeout changes it.
        timeout = 0x927c0;
        repoOpWaitCb = null;
        reqCnt = 1;
        this.serverName = null;
        m_monitor = null;
        mNumberOfOperationRetries = 0;
        mMgmtTimeout = 0x927c0L;
        mTransportType = null;
        mKeystoreFile = null;
        mHost = null;
        mPort = null;
        serverUrl = null;
        mInstanceName = null;
        mReqManager = null;
        firstRequest = true;
        // lastCommitCount starts at -2 and is replaced by getCommitCnt or by an out-of-sync retry;
        // the first request sends -1 instead, whatever this holds, because firstRequest is still
        // true.
        lastCommitCount = -2;
        lastResponseTime = 0L;
        serverVersion = null;
        mInstanceInfo = new InstanceInfo();
        mInstanceInfo.put("repoFactory.httpHost", host);
        mInstanceInfo.put("repoFactory.httpPort", port);
        if(null != serverName)
            mInstanceInfo.put("serverName", serverName);
        mInstanceInfo.put("instanceName", instanceName);
        String encoding = RepoFactory.getStringEncoding();
        if(encoding != null)
            mInstanceInfo.put("encoding", encoding);
        // The request table starts with REQ_ARRAY_INC (8) slots and is grown by dispatch in steps
        // of the same size when every slot is busy.
        requests = new Req[REQ_ARRAY_INC];
        // serverName, not the instanceName argument, becomes what getInstanceName returns; the
        // instanceName argument goes into mInstanceName and is sent in every request.
        setInstanceName(serverName);
        mTransportType = transportType;
        mKeystoreFile = keystoreFile;
        mHost = host;
        mPort = port;
        mInstanceName = instanceName;
        if(transportType.equalsIgnoreCase("https"))
            mReqManager = new HttpsRequestManager(mTransportType, host, port, servletPath, mKeystoreFile, this);
        else
            mReqManager = new HttpRequestManager(mTransportType, host, port, servletPath, mKeystoreFile, this);
        // The thread starts with client still null; addClient later sets the thread's client, so
        // notifications queued before then cannot be delivered to anyone.
        commitThread = new CommitNotifyThread(client);
        commitThread.start();
    }

    /**
     * URL form of the first constructor. The whole server URL replaces host and port, so mHost and
     * mPort stay null, and the HTTPS manager here is built from only the URL and the keystore
     * file.
     */
    public HttpBridge(String serverName, String instanceName, String transportType, String url, String keystoreFile) throws Exception
    {
        is322Server = false;
        client = null;
        requests = null;
        reqLock = new Object();
        timeout = 0x927c0;
        repoOpWaitCb = null;
        reqCnt = 1;
        this.serverName = null;
        m_monitor = null;
        mNumberOfOperationRetries = 0;
        mMgmtTimeout = 0x927c0L;
        mTransportType = null;
        mKeystoreFile = null;
        mHost = null;
        mPort = null;
        serverUrl = null;
        mInstanceName = null;
        mReqManager = null;
        firstRequest = true;
        lastCommitCount = -2;
        lastResponseTime = 0L;
        serverVersion = null;
        mInstanceInfo = new InstanceInfo();
        mInstanceInfo.put("repoFactory.httpUrl", url);
        if(null != serverName)
            mInstanceInfo.put("serverName", serverName);
        mInstanceInfo.put("instanceName", instanceName);
        String encoding = RepoFactory.getStringEncoding();
        if(encoding != null)
            mInstanceInfo.put("encoding", encoding);
        requests = new Req[REQ_ARRAY_INC];
        setInstanceName(serverName);
        mTransportType = transportType;
        mKeystoreFile = keystoreFile;
        // serverUrl is the one address the request manager is given in this form; mInstanceInfo
        // records it under "repoFactory.httpUrl" rather than as a host and port.
        serverUrl = url;
        mHost = null;
        mPort = null;
        mInstanceName = instanceName;
        if(transportType.equalsIgnoreCase("https"))
            mReqManager = new HttpsRequestManager(serverUrl, mKeystoreFile, this);
        else
            mReqManager = new HttpRequestManager(mTransportType, serverUrl, mKeystoreFile, this);
        commitThread = new CommitNotifyThread(client);
        commitThread.start();
    }

    /**
     * Certificate-configured form. It always builds an HttpsRequestManager from the vendor,
     * trusted-certificate and identity settings, whatever transportType says; transportType is
     * only stored.
     */
    public HttpBridge(String serverName, String instanceName, String transportType, String host, String port, String servletPath, String vendor, String trustedCertsFormat, String trustedCerts, String trustedCertsPassword, String identityCert, String identityCertFormat,
            String keystoreFile, String identityPassword) throws Exception
    {
        is322Server = false;
        client = null;
        requests = null;
        reqLock = new Object();
        timeout = 0x927c0;
        repoOpWaitCb = null;
        reqCnt = 1;
        this.serverName = null;
        m_monitor = null;
        mNumberOfOperationRetries = 0;
        mMgmtTimeout = 0x927c0L;
        mTransportType = null;
        mKeystoreFile = null;
        mHost = null;
        mPort = null;
        serverUrl = null;
        mInstanceName = null;
        mReqManager = null;
        firstRequest = true;
        lastCommitCount = -2;
        lastResponseTime = 0L;
        serverVersion = null;
        mInstanceInfo = new InstanceInfo();
        mInstanceInfo.put("repoFactory.httpHost", host);
        mInstanceInfo.put("repoFactory.httpPort", port);
        if(null != serverName)
            mInstanceInfo.put("serverName", serverName);
        mInstanceInfo.put("instanceName", instanceName);
        String encoding = RepoFactory.getStringEncoding();
        if(encoding != null)
            mInstanceInfo.put("encoding", encoding);
        requests = new Req[REQ_ARRAY_INC];
        setInstanceName(serverName);
        mTransportType = transportType;
        mKeystoreFile = keystoreFile;
        mHost = host;
        mPort = port;
        mInstanceName = instanceName;
        // The identity password and keystore file are given to the manager here and are not kept
        // in any field apart from mKeystoreFile.
        mReqManager = new HttpsRequestManager(mHost, mPort, servletPath, vendor, trustedCertsFormat, trustedCerts, trustedCertsPassword, identityCert, identityCertFormat, mKeystoreFile, identityPassword, this);
        commitThread = new CommitNotifyThread(client);
        commitThread.start();
    }

    /**
     * No security context is held, so this returns null and setSecurityContext discards its
     * argument.
     */
    public Object getSecurityContext()
    {
        return null;
    }

    public void setSecurityContext(Object context)
    {
    }

    public void setInstanceOwner(String owner)
    {
    }

    public void forceInstanceLock() throws RepoException
    {
    }

    /**
     * The listener is cast to ExtendedClient, so any other listener type fails with
     * ClassCastException. It is also copied into the commit thread so later notifications reach
     * it. The return value is 0 every time.
     */
    public int addClient(CommitListener commitlistener)
    {
        client = (ExtendedClient)commitlistener;
        // Without this copy the commit thread would keep the null client it was built with.
        commitThread.client = client;
        return 0;
    }

    public void removeClient(CommitListener commitlistener)
    {
    }

    public String getInstanceOwner()
    {
        return null;
    }

    /**
     * Asks the server for a client id for the user and access level. The context taken from reqCnt
     * is written into the request and also passed to invokeWithRetry so the reply can be matched
     * to this call. A RepoException passes through unchanged; any other exception is rewrapped
     * with its class and message.
     */
    public String getClientId(String user, int access) throws RepoException
    {
        String clientId;
        try
        {
            int context = reqCnt++;
            String request = buildClientIdRequest(context, user, access);
            clientId = (String)invokeWithRetry(request, context, timeout, Remote.GET_CLIENT_ID, null);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return clientId;
    }

    /**
     * The reply is cast to Boolean and unboxed. Non-repository exceptions are rewrapped here with
     * only their message, not their class.
     */
    public boolean checkRootSecurity(String user, Object auth) throws RepoException, RepoSecurityException
    {
        Boolean authorized = null;
        try
        {
            int context = reqCnt++;
            String request = buildUserRequest(Remote.CHECK_ROOT_SECURITY, context, user, auth);
            authorized = (Boolean)invokeWithRetry(request, context, timeout, Remote.CHECK_ROOT_SECURITY, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getMessage());
        }
        return authorized.booleanValue();
    }

    /**
     * Sends the resource name with the caller's auth, so invokeWithRetry can renew an expired
     * authentication statement when auth is an AuthenticationWrapper.
     */
    public boolean isAuthorized(String resource, Object auth) throws RepoException, RepoSecurityException
    {
        Boolean authorized = null;
        try
        {
            int context = reqCnt++;
            String request = buildResourceRequest(context, resource, auth);
            authorized = (Boolean)invokeWithRetry(request, context, timeout, Remote.IS_AUTHORIZED, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getMessage());
        }
        return authorized.booleanValue();
    }

    /**
     * Best-effort release of a client id: every failure, including a timeout, is swallowed, and
     * the caller gets no sign that the drop did not happen.
     */
    public void dropClientId(String user, int access)
    {
        try
        {
            int context = reqCnt++;
            invokeWithRetry(buildDropClientIdRequest(context, user, access), context, timeout, Remote.DROP_CLIENT_ID, null);
        }
        catch(Exception exception) { }
    }

    /**
     * Goes through dispatch directly, so a heartbeat gets none of invokeWithRetry's retries or
     * renewals. Op 9999 makes dispatch return the whole reply text, which is queued for the commit
     * thread to extract commit data from. Failures are swallowed.
     */
    public void clientHeartbeat(String clientId)
    {
        try
        {
            int context = reqCnt++;
            String reply = (String)dispatch(getHeartbeatReq(clientId, context), context, timeout, 9999);
            if(null != reply)
                commitThread.addMsg(reply);
        }
        catch(Exception exception) { }
    }

    /**
     * Fetches the repository skeleton with a request that carries only the common header elements.
     */
    public SkeletonInfo fetchSkeleton() throws RepoException
    {
        SkeletonInfo skeletoninfo;
        try
        {
            int context = reqCnt++;
            skeletoninfo = (SkeletonInfo)invokeWithRetry(buildEmptyRequest(Remote.FETCH_SKELETON, context), context, timeout, Remote.FETCH_SKELETON, null);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return skeletoninfo;
    }

    /**
     * Reads the server's commit count and stores it in lastCommitCount, so every later request's
     * commitCount element carries it. When the server answers out of sync, invokeWithRetry returns
     * the count from that exception directly.
     */
    public int getCommitCnt() throws RepoException
    {
        int commitCnt;
        try
        {
            int context = reqCnt++;
            Object reply = invokeWithRetry(buildEmptyRequest(Remote.GET_COMMIT_COUNT, context), context, timeout, Remote.GET_COMMIT_COUNT, null);
            lastCommitCount = ((Integer)reply).intValue();
            commitCnt = ((Integer)reply).intValue();
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return commitCnt;
    }

    /**
     * Looks up a node by name for the given user; the request carries no auth, so an expired
     * statement is never renewed here.
     */
    public Node checkExists(String name, String user) throws RepoException
    {
        Node node = null;
        try
        {
            int context = reqCnt++;
            node = (Node)invokeWithRetry(buildCheckExistsRequest(context, name, user), context, timeout, Remote.CHECK_EXISTS, null);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return node;
    }

    /**
     * reserveDir and reserveObj share buildReserveRequest and differ only in the op code, which
     * decides whether directories or objects are reserved under parentId.
     */
    public Node[] reserveDir(int parentId, String names[], PermissionInfo perms[], String user, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildReserveRequest(Remote.RESERVE_DIR, context, parentId, names, perms, user, auth), context, timeout, Remote.RESERVE_DIR, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    public Node[] reserveObj(int parentId, String names[], PermissionInfo perms[], String user, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildReserveRequest(Remote.RESERVE_OBJ, context, parentId, names, perms, user, auth), context, timeout, Remote.RESERVE_OBJ, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * Reserves objects by full path rather than by parent id and leaf names.
     */
    public Node[] reserveObjs(GlobalName paths[], String user, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildReserveNamesRequest(Remote.RESERVE_OBJS, context, paths, user, auth), context, timeout, Remote.RESERVE_OBJS, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * Builds the request with Remote.RESERVE_DIRS but gives dispatch the literal op 21 for reply
     * parsing and monitor data.
     */
    public Node[] reserveDirs(GlobalName paths[], String user, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildReserveNamesRequest(Remote.RESERVE_DIRS, context, paths, user, auth), context, timeout, 21, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * An empty id array returns at once without contacting the server.
     */
    public void lockNodes(int ids[], String user, Object auth) throws RepoException
    {
        try
        {
            if(ids.length == 0)
                return;
            int context = reqCnt++;
            invokeWithRetry(buildLockNodesRequest(context, ids, auth, user), context, timeout, Remote.LOCK_NODE_LIST, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
    }

    /**
     * Locks a global variable by name; locking failures come back as exceptions thrown from the
     * server reply.
     */
    public void lockGlobalVar(String name, Object auth, String user) throws NodeLockedException, RepoException
    {
        try
        {
            int context = reqCnt++;
            invokeWithRetry(buildLockGlobalVarRequest(context, auth, name, user), context, timeout, Remote.LOCK_GLOBAL_VAR, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
    }

    /**
     * The four flags are sent as separate elements, so the server decides recursion, directory
     * locking and rule recursion; the reply is the array of affected nodes.
     */
    public Node[] lockNode(int id, boolean recurse, String user, Object auth, boolean lockDirs, boolean lockRuleRecursively) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildLockNodeRequest(context, id, recurse, user, auth, lockDirs, lockRuleRecursively), context, timeout, Remote.LOCK_NODE, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * An empty id array returns an empty array without contacting the server.
     */
    public int[] fetchRefIds(int ids[], boolean recurse, boolean chaseRef) throws RepoException
    {
        int refIds[] = null;
        try
        {
            if(ids.length == 0)
                return new int[0];
            int context = reqCnt++;
            refIds = (int[])invokeWithRetry(buildFetchRefIdsRequest(context, ids, recurse, chaseRef), context, timeout, Remote.FETCH_REF_IDS, null);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return refIds;
    }

    /**
     * An empty id array gives an empty result without a request. Without withData, any number of
     * ids goes in one request. With data and more than 1000 ids, the ids are split. For example,
     * 2500 ids give fullChunks = 2, so chunks start at 0 and 1000 with 1000 ids each, and rest =
     * 500 starts at 2000. That makes three requests, each with its own context. Chunks are
     * appended in request order, and a null chunk reply adds nothing.
     */
    public Node[] fetchNodes(int ids[], boolean withData, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            if(ids.length == 0)
                return new Node[0];
            // large requests with data are fetched in chunks of 1000 ids
            if(ids.length > 1000 && withData)
            {
                Node chunk[] = null;
                int total = ids.length;
                ArrayList allNodes = new ArrayList(total);
                int fullChunks = total / 1000;
                for(int i1 = 0; i1 < fullChunks; i1++)
                {
                    chunk = fetchNodesChunk(ids, 1000, i1 * 1000, auth, withData);
                    if(chunk != null)
                        allNodes.addAll(Arrays.asList(chunk));
                }

                // rest is the tail left after the whole chunks; when ids.length is an exact
                // multiple of 1000 it is 0 and no extra request is sent.
                int rest = total - fullChunks * 1000;
                if(rest > 0)
                {
                    chunk = fetchNodesChunk(ids, rest, fullChunks * 1000, auth, withData);
                    if(chunk != null)
                        allNodes.addAll(Arrays.asList(chunk));
                }
                nodes = new Node[allNodes.size()];
                allNodes.toArray(nodes);
                return nodes;
            }
            // The unchunked path reached for small id sets or for fetches without data.
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildFetchNodesRequest(context, auth, ids, withData), context, timeout, Remote.FETCH_NODES, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * The name is sent as its string form; the reply lists the nodes that reference it.
     */
    public Node[] getReferencingNodes(GlobalName name, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildReferencingNodesRequest(context, auth, name.toString()), context, timeout, Remote.GET_REFERENCING_NODES, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * missingAsNull is passed to the server, which decides whether unknown names give null
     * entries; an empty name array returns an empty array without a request.
     */
    public Node[] fetchNodes(GlobalName names[], boolean withData, boolean missingAsNull, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            if(names.length == 0)
                return new Node[0];
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildFetchNamedNodesRequest(context, auth, names, withData, missingAsNull), context, timeout, Remote.FETCH_NODES_BY_NAME, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * Fetches one node by the string form of its global name, with or without its data.
     */
    public Node fetchNode(GlobalName name, boolean withData, Object auth) throws RepoException
    {
        Node node = null;
        try
        {
            int context = reqCnt++;
            node = (Node)invokeWithRetry(buildFetchNodeRequest(context, auth, name.toString(), withData), context, timeout, Remote.FETCH_NODE_BY_NAME, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return node;
    }

    /**
     * missingLevels tells the server how many ancestor levels the caller still lacks.
     */
    public Node[] fetchNodeAndParents(GlobalName name, int missingLevels, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildFetchParentsRequest(context, auth, name.toString(), missingLevels), context, timeout, Remote.FETCH_NODE_AND_PARENTS, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * Id-based variant: only the node id is sent, and the server returns the node with its
     * ancestors.
     */
    public Node[] fetchNodeAndParents(int id, Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildFetchAncestorsRequest(context, auth, id), context, timeout, Remote.FETCH_NODE_AND_PARENTS_BY_ID, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * An empty id array returns an empty GlobalName array without contacting the server.
     */
    public GlobalName[] fetchNodeNames(int ids[], Object auth) throws RepoException
    {
        GlobalName names[] = null;
        try
        {
            if(ids.length == 0)
                return new GlobalName[0];
            int context = reqCnt++;
            names = (GlobalName[])invokeWithRetry(buildFetchNodeNamesRequest(context, auth, ids), context, timeout, Remote.FETCH_NODE_NAMES, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return names;
    }

    /**
     * Sends the node ids together with the parents the caller already has, so the server can
     * return just the missing ones; empty ids return an empty array.
     */
    public Node[] fetchMissingParents(int ids[], int knownParents[], Object auth) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            if(ids.length == 0)
                return new Node[0];
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildFetchMissingParentsRequest(context, auth, ids, knownParents), context, timeout, Remote.FETCH_MISSING_PARENTS, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * The reply is a List rather than an array; no empty-input shortcut is taken, so an empty ids
     * array is still sent.
     */
    public List fetchMissingChildren(int parentId, int ids[], boolean withData, Object auth) throws RepoException
    {
        List list = null;
        try
        {
            int context = reqCnt++;
            list = (List)invokeWithRetry(buildFetchMissingChildrenRequest(context, auth, parentId, ids, withData), context, timeout, Remote.FETCH_MISSING_CHILDREN, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return list;
    }

    /**
     * Counts added, modified and deleted entries to size the wait for the reply; a null array
     * counts as zero. invokeWithRetry never retries a commit after a timeout, so the larger limit
     * is the only allowance a slow commit gets.
     */
    public CommitInfo commit(CommitData commitdata, boolean holdLockOnNodes, Object auth) throws RepoException
    {
        CommitInfo commitinfo = null;
        try
        {
            int context = reqCnt++;
            int changed = 0;
            if(commitdata.added != null)
                changed += commitdata.added.length;
            if(commitdata.modified != null)
                changed += commitdata.modified.length;
            if(commitdata.deleted != null)
                changed += commitdata.deleted.length;
            // timeout grows with the number of changed nodes, never below the operation timeout or 45 seconds
            int commitTimeout = changed * 2000;
            // For example, 10 added and 5 modified give 30000; with the default timeout of 600000
            // that becomes 600000. With a timeout of 10000 and 5 changes, 10000 becomes 10000 and
            // then 45000.
            if(commitTimeout < timeout)
                commitTimeout = timeout;
            if(commitTimeout < 45000)
                commitTimeout = 45000;
            commitinfo = (CommitInfo)invokeWithRetry(buildCommitRequest(context, auth, commitdata, holdLockOnNodes), context, commitTimeout, Remote.COMMIT, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return commitinfo;
    }

    /**
     * Rolls back the user's pending work and returns a fresh skeleton from the server.
     */
    public SkeletonInfo rollback(String user, Object auth) throws RepoException
    {
        SkeletonInfo skeletoninfo = null;
        try
        {
            int context = reqCnt++;
            skeletoninfo = (SkeletonInfo)invokeWithRetry(buildUserRequest(Remote.ROLLBACK, context, user, auth), context, timeout, Remote.ROLLBACK, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return skeletoninfo;
    }

    public void reload() throws RepoException
    {
    }

    /**
     * Returns the serverName set by the constructor or setInstanceName, which is separate from the
     * instanceName sent in requests.
     */
    public String getInstanceName()
    {
        return serverName;
    }

    public void setInstanceName(String name)
    {
        serverName = name;
    }

    public void setOpWaitCallback(RepoOpWaitCb repoopwaitcb)
    {
        repoOpWaitCb = repoopwaitcb;
    }

    /**
     * Negative values are ignored. 0 is accepted and makes Req.send wait with no limit.
     */
    public void setOperationTimeout(int millis)
    {
        if(millis >= 0)
            timeout = millis;
    }

    public int getOperationTimeout()
    {
        return timeout;
    }

    /**
     * Negative values are ignored. The count is compared in invokeWithRetry after each timeout:
     * with the default 0, the first timeout is thrown; with 2, up to three sends are made.
     */
    public void setNumberOfOperationRetries(int retries)
    {
        if(retries >= 0)
            mNumberOfOperationRetries = retries;
    }

    public int getNumberOfOperationRetries()
    {
        return mNumberOfOperationRetries;
    }

    /**
     * Returns a clone so that changes a caller makes do not reach the stored connection details.
     */
    public InstanceInfo getInstanceInfo()
    {
        if(mInstanceInfo == null)
            return null;
        else
            return (InstanceInfo)mInstanceInfo.clone();
    }

    public void destroy()
    {
    }

    /**
     * When the server rejects the op with a message starting "Unknown operation", the exception is
     * dropped and null is returned, so callers must handle null as "not supported".
     */
    public GlobalVar[] getAllGlobalVarVals(String user) throws RepoException
    {
        GlobalVar globalVars[] = null;
        try
        {
            int context = reqCnt++;
            globalVars = (GlobalVar[])invokeWithRetry(buildOptionalUserRequest(Remote.GET_ALL_GLOBAL_VAR_VALS, context, user), context, timeout, Remote.GET_ALL_GLOBAL_VAR_VALS, null);
        }
        catch(RepoException repoexception)
        {
            if(!repoexception.getMessage().startsWith("Unknown operation"))
                throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return globalVars;
    }

    /**
     * Lists global variable names; the user element is omitted when user is null.
     */
    public String[] getAllGlobalVars(String user) throws RepoException
    {
        String names[] = null;
        try
        {
            int context = reqCnt++;
            names = (String[])invokeWithRetry(buildOptionalUserRequest(Remote.GET_ALL_GLOBAL_VARS, context, user), context, timeout, Remote.GET_ALL_GLOBAL_VARS, null);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return names;
    }

    /**
     * Reads one global variable; the request carries no auth.
     */
    public String getGlobalVar(String name, String user) throws RepoException
    {
        String value = null;
        try
        {
            int context = reqCnt++;
            value = (String)invokeWithRetry(buildGetGlobalVarRequest(context, name, user), context, timeout, Remote.GET_GLOBAL_VAR, null);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return value;
    }

    /**
     * Removes a global variable under the caller's auth; server-side refusal comes back as an
     * exception from the reply.
     */
    public void removeGlobalVar(String name, Object auth, String user) throws NodeLockedException, OperationFailedException, RepoException
    {
        try
        {
            int context = reqCnt++;
            invokeWithRetry(buildRemoveGlobalVarRequest(context, auth, name, user), context, timeout, Remote.REMOVE_GLOBAL_VAR, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
    }

    /**
     * Sends user, name and value together; the server decides whether the change is allowed.
     */
    public void setGlobalVar(String name, String value, Object auth, String user) throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException
    {
        try
        {
            int context = reqCnt++;
            invokeWithRetry(buildSetGlobalVarRequest(context, auth, user, name, value), context, timeout, Remote.SET_GLOBAL_VAR, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
    }

    /**
     * Unlike the node operations, every exception other than RepoSecurityException, timeouts
     * included, is rethrown as RepoSecurityException carrying only its message.
     */
    public String[] getAllResources(String user, Object auth) throws RepoException
    {
        String resources[] = null;
        try
        {
            int context = reqCnt++;
            resources = (String[])invokeWithRetry(buildUserRequest(Remote.GET_ALL_RESOURCES, context, user, auth), context, timeout, Remote.GET_ALL_RESOURCES, auth);
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return resources;
    }

    /**
     * Same error mapping as getAllResources: anything but RepoSecurityException becomes
     * RepoSecurityException.
     */
    public String[] getAllUsers(String user, Object auth) throws RepoException
    {
        String users[] = null;
        try
        {
            int context = reqCnt++;
            users = (String[])invokeWithRetry(buildUserRequest(Remote.GET_ALL_USERS, context, user, auth), context, timeout, Remote.GET_ALL_USERS, auth);
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return users;
    }

    /**
     * Reads the permission list of one node id for the user, with the same security-exception
     * mapping.
     */
    public PermissionInfo[] getACL(int id, String user, Object auth) throws RepoException
    {
        PermissionInfo acl[] = null;
        try
        {
            int context = reqCnt++;
            acl = (PermissionInfo[])invokeWithRetry(buildAclRequest(context, auth, id, user), context, timeout, Remote.GET_ACL, auth);
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return acl;
    }

    /**
     * Builds with Remote.GET_ALL_ACL but gives dispatch the literal op 33 for reply parsing;
     * nameOnly is sent as the ONLYNAME element.
     */
    public PermissionInfo[] getAllACL(String user, Object auth, boolean nameOnly) throws RepoException
    {
        PermissionInfo acl[] = null;
        try
        {
            int context = reqCnt++;
            acl = (PermissionInfo[])invokeWithRetry(buildOnlyNameRequest(context, auth, user, nameOnly), context, timeout, 33, auth);
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return acl;
    }

    /**
     * lockOrReserve is sent as the LOR element; the reply carries no value.
     */
    public void lockRule(int id, String priv, String user, Object auth, boolean lockOrReserve) throws RepoException
    {
        try
        {
            int context = reqCnt++;
            invokeWithRetry(buildLockRuleRequest(context, auth, id, priv, user, lockOrReserve), context, timeout, Remote.LOCK_RULE, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
    }

    /**
     * Builds with Remote.RESERVE_RULE but gives dispatch the literal op 34.
     */
    public void reserveRule(int id, String priv, String user, Object auth) throws RepoException
    {
        try
        {
            int context = reqCnt++;
            invokeWithRetry(buildReserveRuleRequest(context, auth, id, priv, user), context, timeout, 34, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
    }

    /**
     * An empty id array returns an empty array; other failures become RepoSecurityException with
     * the message only.
     */
    public String[] fetchIndividualNodeNames(int ids[], Object auth) throws RepoException
    {
        String names[] = null;
        try
        {
            if(ids.length == 0)
                return new String[0];
            int context = reqCnt++;
            names = (String[])invokeWithRetry(buildIndividualNamesRequest(context, auth, ids), context, timeout, Remote.FETCH_INDIVIDUAL_NODE_NAMES, auth);
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return names;
    }

    /**
     * Unlike the other id-array methods, an empty array returns null rather than an empty array,
     * so callers must check for null.
     */
    public Node[] unlockNodes(int ids[], String user, Object auth, boolean force) throws RepoException
    {
        Node nodes[] = null;
        try
        {
            if(ids.length == 0)
                return null;
            int context = reqCnt++;
            nodes = (Node[])invokeWithRetry(buildUnlockNodesRequest(context, auth, ids, user, force), context, timeout, Remote.UNLOCK_NODE_LIST, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return nodes;
    }

    /**
     * Starts a monitor thread; while m_monitor is set, dispatch records an outbound event and the
     * reply time of each send.
     */
    public void startMonitor(Monitor monitor)
    {
        m_monitor = new RepoPerformanceMonitor(monitor);
        m_monitor.start();
    }

    /**
     * Clears the monitor's alive flag, interrupts it and drops the reference, so dispatch stops
     * recording at once.
     */
    public void stopMonitor()
    {
        if(null != m_monitor)
        {
            m_monitor.m_alive = false;
            m_monitor.interrupt();
            m_monitor = null;
        }
    }

    public RepoPerformanceMonitor getMonitor()
    {
        return m_monitor;
    }

    /**
     * Also used by invokeWithRetry to renew an expired statement. The request carries the password
     * in the encoded form buildAuthenticationRequest chooses, and no auth, so its own expiry
     * cannot trigger renewal.
     */
    public Object getAuthenticationStatement(String user, String password) throws RepoException
    {
        Object statement = null;
        try
        {
            int context = reqCnt++;
            String request = buildAuthenticationRequest(context, user, password);
            statement = invokeWithRetry(request, context, timeout, Remote.GET_AUTHENTICATION_STATEMENT, null);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return statement;
    }

    /**
     * The builder receives withData false but writes no withData element, so only the name is
     * sent.
     */
    public Node fetchNodeLocker(GlobalName name, Object auth) throws RepoException
    {
        Node node = null;
        try
        {
            int context = reqCnt++;
            node = (Node)invokeWithRetry(buildFetchLockerRequest(context, auth, name.toString(), false), context, timeout, Remote.FETCH_NODE_LOCKER, auth);
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return node;
    }

    /**
     * Callback for a reply. Context -1 is ignored. The table is scanned from the end for a Req
     * whose context matches; a Req that has already finished has context 0, so a late reply finds
     * nothing and is dropped. The reply is stored first and the notify is done under the Req's
     * monitor, which wakes the wait in Req.send.
     */
    public void result(String response, int context)
    {
        Req req = null;
        if(-1 == context)
            return;
        // A local copy of the table reference is scanned, so a grow in dispatch during the scan
        // does not change the array being read.
        Req slots[] = requests;
        for(int j = slots.length - 1; 0 <= j; j--)
        {
            Req slot = slots[j];
            if(null == slot || context != slot.context)
                continue;
            req = slot;
            break;
        }

        if(null == req)
            return;
        req.reply = response;
        synchronized(req)
        {
            req.notify();
        }
    }

    /**
     * Callback for a transport error, matched to its Req the same way as result. The stored
     * message makes Req.send throw OperationFailedException.
     */
    public void error(String message, int context)
    {
        Req req = null;
        if(-1 == context)
            return;
        Req slots[] = requests;
        for(int j = slots.length - 1; 0 <= j; j--)
        {
            Req slot = slots[j];
            if(null == slot || context != slot.context)
                continue;
            req = slot;
            break;
        }

        if(null == req)
            return;
        req.error = message;
        synchronized(req)
        {
            req.notify();
        }
    }

    /**
     * The version argument is not used; is322Server is set to false every time.
     */
    public void setServerVersion(int version)
    {
        is322Server = false;
    }

    /**
     * Copies size ids starting at index into a new array and sends them as one request with its
     * own context. For example, index 2000 and size 500 send ids[2000] through ids[2499].
     */
    private Node[] fetchNodesChunk(int ids[], int size, int index, Object auth, boolean withData) throws Exception
    {
        Node nodes[] = null;
        int chunkIds[] = new int[size];
        for(int k = 0; k < size; k++)
            chunkIds[k] = ids[index + k];

        int context = reqCnt++;
        nodes = (Node[])invokeWithRetry(buildFetchNodesRequest(context, auth, chunkIds, withData), context, timeout, Remote.FETCH_NODES, auth);
        return nodes;
    }

    /**
     * Each build method starts with beginRequest, which writes the common header, appends its own
     * elements, and closes the document with endRequest.
     */
    private String buildClientIdRequest(int context, String user, int access)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_CLIENT_ID, context, null);
        stringbuffer.append(HttpRemote.createElement("user", user));
        stringbuffer.append(HttpRemote.createElement("access", access));
        return endRequest(stringbuffer).toString();
    }

    private String buildResourceRequest(int context, String resource, Object auth)
    {
        StringBuffer stringbuffer = beginRequest(Remote.IS_AUTHORIZED, context, auth);
        stringbuffer.append(HttpRemote.createElement("resource", resource));
        return endRequest(stringbuffer).toString();
    }

    private String buildDropClientIdRequest(int context, String user, int access)
    {
        StringBuffer stringbuffer = beginRequest(Remote.DROP_CLIENT_ID, context, null);
        stringbuffer.append(HttpRemote.createElement("user", user));
        stringbuffer.append(HttpRemote.createElement("access", access));
        return endRequest(stringbuffer).toString();
    }

    /**
     * Heartbeat document: type "2" instead of the "1" from beginRequest, and no op, clientVersion
     * or auth elements. firstRequest is shared with beginRequest, so whichever request goes out
     * first sends commitCount -1 and every later one sends lastCommitCount.
     */
    String getHeartbeatReq(String clientId, int context)
    {
        StringBuffer stringbuffer = newRequestBuffer();
        stringbuffer.append(HttpRemote.createElement("type", "2"));
        stringbuffer.append(HttpRemote.createElement("user", clientId));
        stringbuffer.append(HttpRemote.createElement("instanceName", mInstanceName));
        if(firstRequest)
        {
            stringbuffer.append(HttpRemote.createElement("commitCount", -1));
            firstRequest = false;
        } else
        {
            stringbuffer.append(HttpRemote.createElement("commitCount", lastCommitCount));
        }
        stringbuffer.append(HttpRemote.createElement("context", context));
        return endRequest(stringbuffer).toString();
    }

    private String buildCheckExistsRequest(int context, String name, String user)
    {
        StringBuffer stringbuffer = beginRequest(Remote.CHECK_EXISTS, context, null);
        stringbuffer.append(HttpRemote.createElement("name", name));
        stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    /**
     * The names array becomes the "name" elements; permissions are added only when perms is not
     * null.
     */
    private String buildReserveRequest(int op, int context, int parentId, String names[], PermissionInfo perms[], String user, Object auth)
    {
        StringBuffer stringbuffer = beginRequest(op, context, auth);
        stringbuffer.append(HttpRemote.createElement("parent", parentId));
        stringbuffer.append(HttpRemote.createElement("name", names));
        stringbuffer.append(HttpRemote.createElement("user", user));
        if(perms != null)
            stringbuffer.append(HttpRemote.toMsg(perms, "permission"));
        return endRequest(stringbuffer).toString();
    }

    private String buildReserveNamesRequest(int op, int context, GlobalName paths[], String user, Object auth)
    {
        StringBuffer stringbuffer = beginRequest(op, context, auth);
        stringbuffer.append(HttpRemote.createElement("name", paths));
        stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    private String buildLockNodesRequest(int context, int ids[], Object auth, String user)
    {
        StringBuffer stringbuffer = beginRequest(Remote.LOCK_NODE_LIST, context, auth);
        stringbuffer.append(HttpRemote.createElement("user", user));
        stringbuffer.append(HttpRemote.createElement("id", ids));
        return endRequest(stringbuffer).toString();
    }

    private String buildLockGlobalVarRequest(int context, Object auth, String name, String user)
    {
        StringBuffer stringbuffer = beginRequest(Remote.LOCK_GLOBAL_VAR, context, auth);
        stringbuffer.append(HttpRemote.createElement("name", name));
        stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    private String buildLockNodeRequest(int context, int id, boolean recurse, String user, Object auth, boolean lockDirs, boolean lockRuleRecursively)
    {
        StringBuffer stringbuffer = beginRequest(Remote.LOCK_NODE, context, auth);
        stringbuffer.append(HttpRemote.createElement("id", id));
        stringbuffer.append(HttpRemote.createElement("recurse", recurse));
        stringbuffer.append(HttpRemote.createElement("user", user));
        stringbuffer.append(HttpRemote.createElement("lockDirs", lockDirs));
        stringbuffer.append(HttpRemote.createElement("lockRuleRecursively", lockRuleRecursively));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchRefIdsRequest(int context, int ids[], boolean recurse, boolean chaseRef)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_REF_IDS, context, null);
        stringbuffer.append(HttpRemote.createElement("id", ids));
        stringbuffer.append(HttpRemote.createElement("recurse", recurse));
        stringbuffer.append(HttpRemote.createElement("chaseRef", chaseRef));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchNodesRequest(int context, Object auth, int ids[], boolean withData)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODES, context, auth);
        stringbuffer.append(HttpRemote.createElement("id", ids));
        stringbuffer.append(HttpRemote.createElement("withData", withData));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchNamedNodesRequest(int context, Object auth, GlobalName names[], boolean withData, boolean missingAsNull)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODES_BY_NAME, context, auth);
        stringbuffer.append(HttpRemote.createElement("globalName", names));
        stringbuffer.append(HttpRemote.createElement("withData", withData));
        stringbuffer.append(HttpRemote.createElement("missingAsNull", missingAsNull));
        return endRequest(stringbuffer).toString();
    }

    private String buildReferencingNodesRequest(int context, Object auth, String name)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_REFERENCING_NODES, context, auth);
        stringbuffer.append(HttpRemote.createElement("globalName", name));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchNodeRequest(int context, Object auth, String name, boolean withData)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_BY_NAME, context, auth);
        stringbuffer.append(HttpRemote.createElement("globalName", name));
        stringbuffer.append(HttpRemote.createElement("withData", withData));
        return endRequest(stringbuffer).toString();
    }

    /**
     * withData is accepted but never written, so the request carries only the global name.
     */
    private String buildFetchLockerRequest(int context, Object auth, String name, boolean withData)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_LOCKER, context, auth);
        stringbuffer.append(HttpRemote.createElement("globalName", name));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchParentsRequest(int context, Object auth, String name, int missingLevels)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_AND_PARENTS, context, auth);
        stringbuffer.append(HttpRemote.createElement("globalName", name));
        stringbuffer.append(HttpRemote.createElement("missingLevels", missingLevels));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchAncestorsRequest(int context, Object auth, int id)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_AND_PARENTS_BY_ID, context, auth);
        stringbuffer.append(HttpRemote.createElement("id", id));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchNodeNamesRequest(int context, Object auth, int ids[])
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_NAMES, context, auth);
        stringbuffer.append(HttpRemote.createElement("id", ids));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchMissingParentsRequest(int context, Object auth, int ids[], int knownParents[])
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_MISSING_PARENTS, context, auth);
        stringbuffer.append(HttpRemote.createElement("node", ids));
        stringbuffer.append(HttpRemote.createElement("parent", knownParents));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchMissingChildrenRequest(int context, Object auth, int parentId, int ids[], boolean withData)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_MISSING_CHILDREN, context, auth);
        stringbuffer.append(HttpRemote.createElement("parent", parentId));
        stringbuffer.append(HttpRemote.createElement("id", ids));
        stringbuffer.append(HttpRemote.createElement("withData", withData));
        return endRequest(stringbuffer).toString();
    }

    private String buildCommitRequest(int context, Object auth, CommitData commitdata, boolean holdLockOnNodes)
    {
        StringBuffer stringbuffer = beginRequest(Remote.COMMIT, context, auth);
        stringbuffer.append(HttpRemote.createElement("holdLockOnNodes", holdLockOnNodes));
        if(null != commitdata)
            stringbuffer.append(HttpRemote.toMsg(commitdata));
        return endRequest(stringbuffer).toString();
    }

    /**
     * The user element is left out when user is null, so the server sees no user at all rather
     * than an empty one.
     */
    private String buildOptionalUserRequest(int op, int context, String user)
    {
        StringBuffer stringbuffer = beginRequest(op, context, null);
        if(null != user)
            stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    private String buildGetGlobalVarRequest(int context, String name, String user)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_GLOBAL_VAR, context, null);
        stringbuffer.append(HttpRemote.createElement("name", name));
        if(null != user)
            stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    private String buildRemoveGlobalVarRequest(int context, Object auth, String name, String user)
    {
        StringBuffer stringbuffer = beginRequest(Remote.REMOVE_GLOBAL_VAR, context, auth);
        stringbuffer.append(HttpRemote.createElement("name", name));
        stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    private String buildSetGlobalVarRequest(int context, Object auth, String user, String name, String value)
    {
        StringBuffer stringbuffer = beginRequest(Remote.SET_GLOBAL_VAR, context, auth);
        stringbuffer.append(HttpRemote.createElement("user", user));
        stringbuffer.append(HttpRemote.createElement("name", name));
        stringbuffer.append(HttpRemote.createElement("value", value));
        return endRequest(stringbuffer).toString();
    }

    private String buildAclRequest(int context, Object auth, int id, String user)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_ACL, context, auth);
        stringbuffer.append(HttpRemote.createElement("id", id));
        stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    /**
     * nameOnly goes out under the element name ONLYNAME, which the server reads to decide how much
     * of each ACL entry to return.
     */
    private String buildOnlyNameRequest(int context, Object auth, String user, boolean nameOnly)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_ALL_ACL, context, auth);
        stringbuffer.append(HttpRemote.createElement("user", user));
        stringbuffer.append(HttpRemote.createElement("ONLYNAME", nameOnly));
        return endRequest(stringbuffer).toString();
    }

    private String buildLockRuleRequest(int context, Object auth, int id, String priv, String user, boolean lockOrReserve)
    {
        StringBuffer stringbuffer = beginRequest(Remote.LOCK_RULE, context, auth);
        stringbuffer.append(HttpRemote.createElement("id", id));
        stringbuffer.append(HttpRemote.createElement("priv", priv));
        stringbuffer.append(HttpRemote.createElement("user", user));
        // lockOrReserve is sent under the short element name LOR.
        stringbuffer.append(HttpRemote.createElement("LOR", lockOrReserve));
        return endRequest(stringbuffer).toString();
    }

    private String buildReserveRuleRequest(int context, Object auth, int id, String priv, String user)
    {
        StringBuffer stringbuffer = beginRequest(Remote.RESERVE_RULE, context, auth);
        stringbuffer.append(HttpRemote.createElement("id", id));
        stringbuffer.append(HttpRemote.createElement("priv", priv));
        stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    private String buildIndividualNamesRequest(int context, Object auth, int ids[])
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_INDIVIDUAL_NODE_NAMES, context, auth);
        // Unlike the other id requests, this one uses the element name "ids".
        stringbuffer.append(HttpRemote.createElement("ids", ids));
        return endRequest(stringbuffer).toString();
    }

    /**
     * Adds the user and the encoded password as the "mdp" element. Any failure while encoding
     * becomes OperationFailedException, which the callers pass on as a RepoException.
     */
    private String buildAuthenticationRequest(int context, String user, String password) throws RepoException
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_AUTHENTICATION_STATEMENT, context, null);
        stringbuffer.append(HttpRemote.createElement("user", user));
        try
        {
            // The branch depends on serverVersion, which only setVersion sets. When it is set and
            // ENCRYPTION_MIN_VERSION.greaterThanOrEqualToThis(serverVersion) holds, the password
            // characters go through encrypt. Otherwise, including when no version was ever set,
            // the password plus a fixed suffix, as UTF-8 bytes, goes through the engine's other
            // call and then toMsg.
            if(serverVersion != null && ENCRYPTION_MIN_VERSION.greaterThanOrEqualToThis(serverVersion))
                stringbuffer.append(HttpRemote.createElement("mdp", ObfuscationEngine.encrypt(password.toCharArray())));
            else
                stringbuffer.append(HttpRemote.createElement("mdp",
                        HttpRemote.toMsg(ObfuscationEngine.Obfuscate((password + "<NETWORK_OBFUSCATION_KEY>").getBytes("UTF-8")))));
        }
        catch(Exception exception)
        {
            throw new OperationFailedException("Error in encrypting password: " + exception.getMessage());
        }
        return endRequest(stringbuffer).toString();
    }

    private String buildUnlockNodesRequest(int context, Object auth, int ids[], String user, boolean force)
    {
        StringBuffer stringbuffer = beginRequest(Remote.UNLOCK_NODE_LIST, context, auth);
        stringbuffer.append(HttpRemote.createElement("id", ids));
        stringbuffer.append(HttpRemote.createElement("user", user));
        stringbuffer.append(HttpRemote.createElement("force", force));
        return endRequest(stringbuffer).toString();
    }

    private String buildUserRequest(int op, int context, String user, Object auth)
    {
        StringBuffer stringbuffer = beginRequest(op, context, auth);
        stringbuffer.append(HttpRemote.createElement("user", user));
        return endRequest(stringbuffer).toString();
    }

    private String buildEmptyRequest(int op, int context)
    {
        StringBuffer stringbuffer = beginRequest(op, context, null);
        return endRequest(stringbuffer).toString();
    }

    /**
     * Common header, in this order: type "1", op, context, clientVersion, instanceName,
     * commitCount, then auth when it converts to a non-null message. client.getVersion() is called
     * here, so client must already be set by addClient. invokeWithRetry later rewrites the
     * context, commitCount and auth elements in place, so their names must stay as written here.
     */
    private StringBuffer beginRequest(int op, int context, Object auth)
    {
        StringBuffer stringbuffer = newRequestBuffer();
        stringbuffer.append(HttpRemote.createElement("type", "1"));
        stringbuffer.append(HttpRemote.createElement("op", op));
        stringbuffer.append(HttpRemote.createElement("context", context));
        stringbuffer.append(HttpRemote.createElement("clientVersion", client.getVersion().shortString()));
        stringbuffer.append(HttpRemote.createElement("instanceName", mInstanceName));
        // Only the very first request, heartbeat or operation, sends -1; this flag is flipped here
        // and in getHeartbeatReq.
        if(firstRequest)
        {
            stringbuffer.append(HttpRemote.createElement("commitCount", -1));
            firstRequest = false;
        } else
        {
            stringbuffer.append(HttpRemote.createElement("commitCount", lastCommitCount));
        }
        if(null != auth)
        {
            String authMsg = HttpRemote.toMsg(auth);
            if(null != authMsg)
                stringbuffer.append(HttpRemote.createElement("auth", authMsg));
        }
        return stringbuffer;
    }

    /**
     * Closes the document opened by newRequestBuffer; every build method calls it exactly once as
     * its last step.
     */
    private StringBuffer endRequest(StringBuffer stringbuffer)
    {
        stringbuffer.append("</Request>");
        return stringbuffer;
    }

    /**
     * Starts a document with the XML declaration and the opening Request tag; beginRequest and
     * getHeartbeatReq both begin here.
     */
    private StringBuffer newRequestBuffer()
    {
        StringBuffer stringbuffer = new StringBuffer("<?xml version = \"1.0\" encoding = \"UTF-8\"?>");
        stringbuffer.append("<Request>");
        return stringbuffer;
    }

    /**
     * Places a new Req in the table, sends the request and waits for its reply. The timeout
     * parameter hides the field, so commits use the larger limit commit worked out. req.commitCnt
     * is the client's commit number at this moment, read through a RemoteRepoClient cast. The
     * reply is checked against it.
     */
    private Object dispatch(String msg, int context, int timeout, int op) throws RepoException, Exception
    {
        Req req = new Req();
        int numReq = requests.length;
        boolean placed = false;
        long sendTime = 0L;
        req.context = context;
        req.commitCnt = ((RemoteRepoClient)client).getCommitNumberForHttp();
        req.time = System.currentTimeMillis();
        // reqLock guards only placing and growing, so two callers cannot take the same free slot
        // or lose an entry while the table is copied.
        synchronized(reqLock)
        {
            numReq = requests.length;
            // reuse a free slot, otherwise grow the table
            for(int j1 = numReq - 1; 0 <= j1; j1--)
            {
                // A slot counts as free when it is empty or its Req has context 0, which Req.send
                // sets on every exit. Context 0 never names a live call because reqCnt starts at
                // 1.
                Req slot = requests[j1];
                if(null != slot && 0 != slot.context)
                    continue;
                requests[j1] = req;
                placed = true;
                break;
            }

            // With every slot busy, the table grows by REQ_ARRAY_INC. For example, 8 busy slots
            // become a table of 16 with the old entries copied and the new Req in index 8.
            if(!placed)
            {
                Req oldRequests[] = requests;
                requests = new Req[numReq + REQ_ARRAY_INC];
                for(int k1 = numReq - 1; 0 <= k1; k1--)
                    requests[k1] = oldRequests[k1];

                requests[numReq] = req;
            }
        }
        boolean done = false;
        String request = msg;
        // resend while the reply's commit count is behind the client's
        do
        {
            // The same request text and context are resent on each pass, and there is no cap on
            // the number of resends.
            if(done)
                break;
            if(null != m_monitor)
            {
                m_monitor.collectPerformanceData(RepoPerformanceMonitor.OUTBOUND);
                sendTime = System.currentTimeMillis();
            }
            msg = req.send(request, timeout, context);
            if(null != m_monitor)
            {
                long replyTime = System.currentTimeMillis();
                m_monitor.collectPerformanceData(RepoPerformanceMonitor.REPLYTIME, op, replyTime - sendTime);
            }
            // A reply without commitCnt reads as -1 and is always accepted. For example, with
            // req.commitCnt 12, a reply saying 10 is resent, while 12, 13 or -1 ends the loop.
            int serverCommitCnt = HttpRemote.getIntArg(msg, "commitCnt", -1);
            if(serverCommitCnt < req.commitCnt && -1 != serverCommitCnt)
                continue;
            done = true;
            break;
        } while(true);
        // The time of the last completed exchange is kept for getLastResponseTime. Then op 9999
        // (heartbeat) gets the raw reply so the commit thread can parse it, and every other op
        // gets the value HttpRemote.getReply parses for that op.
        lastResponseTime = System.currentTimeMillis();
        // a heartbeat's reply goes whole to the commit thread
        return op == 9999 ? msg : HttpRemote.getReply(msg, op);
    }

    /**
     * Wraps dispatch with three recoveries. A commit-data mismatch is absorbed once. A timeout is
     * retried up to mNumberOfOperationRetries times, except for commits. An expired authentication
     * statement is renewed once. Every resend uses a new context so that a late reply to the
     * abandoned attempt cannot be taken for this one. retries is one counter shared by the first
     * two cases.
     */
    private Object invokeWithRetry(String request, int context, int timeout, int op, Object auth)
        throws RepoException, Exception
    {
        int retries = 0;
        do
        {
            try
            {
                return dispatch(request, context, timeout, op);
            }
            catch(CommitDataOutofSyncException commitdataoutofsyncexception)
            {
                // Only a first failure is absorbed, and it has to be the first of any kind: after
                // a timeout retry, retries is already above 0, so a later mismatch is thrown.
                if(0 == retries++)
                {
                    if(client instanceof RemoteRepoClient)
                    {
                        // For a RemoteRepoClient, the server's count is adopted into
                        // lastCommitCount and written into both the commitCount element and the
                        // commit data version, and the server's commit data is handed to the
                        // client so it catches up before the resend.
                        int commitCnt = commitdataoutofsyncexception.getCommitCnt();
                        lastCommitCount = commitCnt;
                        request = HttpRemote.updateCommitDataVersion(HttpRemote.updateElement(request, "commitCount", (new Integer(commitCnt)).toString()), commitCnt);
                        CommitData commitdata = commitdataoutofsyncexception.getCommitData();
                        ((RemoteRepoClient)client).commitNotify(commitdata);
                        // A commit-count query needs no resend, because the exception already
                        // holds the count.
                        if(op == Remote.GET_COMMIT_COUNT)
                            return new Integer(commitCnt);
                    }
                    context = reqCnt++;
                    request = HttpRemote.updateElement(request, "context", (new Integer(context)).toString());
                    continue;
                }
                throw commitdataoutofsyncexception;
            }
            catch(RepoTimeoutException repotimeoutexception)
            {
                // A commit that timed out is never resent, since the server may already have
                // applied it.
                if(op == Remote.COMMIT)
                    throw repotimeoutexception;
                // For example, with 2 retries allowed, the counter reaches 1 and 2 and resends
                // both times, then reaches 3 and throws, so three sends are made in total.
                retries++;
                if(retries > mNumberOfOperationRetries)
                    throw repotimeoutexception;
                context = reqCnt++;
                request = HttpRemote.updateElement(request, "context", (new Integer(context)).toString());
            }
            catch(RepoSecurityAuthenticationExpiredException reposecurityauthenticationexpiredexception)
            {
                // Renewal needs an AuthenticationWrapper, because only it supplies the username
                // and password for a new statement; any other auth, or none, ends in
                // RepoSecurityException.
                if(auth != null && (auth instanceof AuthenticationWrapper))
                {
                    AuthenticationWrapper authenticationwrapper = (AuthenticationWrapper)auth;
                    Object newAuth = null;
                    try
                    {
                        newAuth = getAuthenticationStatement(authenticationwrapper.getUsername(), authenticationwrapper.getPassword());
                    }
                    catch(Exception exception)
                    {
                        throw new RepoSecurityException("Failed in getting a new authentication statement : " + exception.getMessage());
                    }
                    try
                    {
                        if(newAuth != null)
                        {
                            // The new statement is stored in the wrapper so the caller's later
                            // requests use it, and it replaces the auth element of this request.
                            authenticationwrapper.setAuth(newAuth);
                            request = HttpRemote.updateElement(request, "auth", HttpRemote.toMsg(newAuth));
                        }
                        int newContext = reqCnt++;
                        request = HttpRemote.updateElement(request, "context", (new Integer(newContext)).toString());
                        context = newContext;
                        // This single resend is outside the loop: a second expiry becomes
                        // RepoSecurityException, and any other exception from it goes straight to
                        // the caller without the timeout retries.
                        return dispatch(request, context, timeout, op);
                    }
                    catch(RepoSecurityAuthenticationExpiredException reposecurityauthenticationexpiredexception1)
                    {
                        throw new RepoSecurityException("Failed in using renewed authentication statement");
                    }
                }
                throw new RepoSecurityException("Failed in getting a new authentication statement");
            }
        } while(true);
    }

    private void handleCommitData(CommitData commitdata)
    {
    }

    /**
     * One outstanding call. dispatch sets its context and the client's commit count, the callbacks
     * fill reply or error, and send turns the outcome into a return value or an exception.
     */
    final class Req
    {

        /**
         * Synchronized so that wait releases the monitor the callbacks notify on. reply is cleared
         * before sending and waited for only if no callback has filled it yet. A millis of 0 waits
         * with no limit. On every exit context is reset to 0, which frees the slot for dispatch
         * and makes late replies unmatched.
         */
        synchronized String send(String request, int millis, int requestContext)
            throws Exception
        {
            reply = null;
            context = requestContext;
            mReqManager.sendRequest(request, requestContext);
            if(null == reply)
                if(0 == millis)
                    wait();
                else
                    wait(millis);
            // A transport error takes precedence over any reply that may also have been stored.
            if(null != error)
            {
                context = 0;
                throw new OperationFailedException(error);
            }
            // No reply after the wait means the limit passed, reported as RepoTimeoutException for
            // invokeWithRetry to retry or pass on.
            if(null == reply)
            {
                context = 0;
                throw new RepoTimeoutException();
            }
            String response = reply;
            context = 0;
            // An exception described in the reply text is thrown as is, so callers see server-side
            // failures with their own types rather than a generic error.
            Exception exception = HttpRemote.getException(response);
            if(null != exception)
                throw exception;
            else
                return response;
        }

        int retryTimes;
        String reply;
        String error;
        int context;
        /**
         * Time at which dispatch created the request.
         */
        long time;
        /**
         * The client's commit number when the request was dispatched; dispatch resends while the
         * server reports a smaller one.
         */
        int commitCnt;

        Req()
        {
            error = null;
            retryTimes = 0;
        }
    }

    /**
     * Delivers commit notifications off the calling threads: clientHeartbeat queues raw replies
     * and this thread extracts commit data from each and passes it to the client.
     */
    final class CommitNotifyThread extends Thread
    {

        /**
         * Waits on the queue when it is empty and otherwise takes the oldest message, so messages
         * are handled in arrival order. Extraction and delivery happen outside the queue lock so
         * that addMsg is never blocked by a slow client. Any exception is swallowed so one bad
         * message does not end the thread.
         */
        public void run()
        {
            alive = true;
            while(alive)
            {
                String message = null;
                synchronized(queue)
                {
                    if(queue.isEmpty())
                        try
                        {
                            // After waking, the loop goes round again and re-checks the queue
                            // rather than assuming a message is there.
                            queue.wait();
                        }
                        catch(Exception exception) { }
                    else
                    {
                        message = (String)queue.elementAt(0);
                        queue.removeElementAt(0);
                    }
                }
                if(alive && message != null)
                    try
                    {
                        // A client that is not a RemoteRepoClient is cast to CachedRepoClient; any
                        // other ExtendedClient type fails here, and the swallowed exception drops
                        // that message.
                        if(client instanceof RemoteRepoClient)
                            ((RemoteRepoClient)client).commitNotify(HttpRemote.extractCommitData(message));
                        else
                            ((CachedRepoClient)client).commitNotify(HttpRemote.extractCommitData(message));
                    }
                    catch(Exception exception1) { }
            }
        }

        ExtendedClient client;
        Vector queue;
        boolean alive;

        CommitNotifyThread(ExtendedClient extendedclient)
        {
            alive = true;
            client = extendedclient;
            queue = new Vector();
        }

        /**
         * Appends to the tail and wakes the waiting thread; called by clientHeartbeat for every
         * non-null heartbeat reply.
         */
        void addMsg(String message)
        {
            synchronized(queue)
            {
                queue.add(message);
                queue.notify();
            }
        }
    }


    /**
     * The stored version decides how buildAuthenticationRequest encodes the password on the next
     * authentication request.
     */
    public void setVersion(Version version)
    {
        serverVersion = version;
    }

    /**
     * Time in milliseconds of the last completed dispatch; 0 until the first reply arrives.
     */
    public long getLastResponseTime()
    {
        return lastResponseTime;
    }

    boolean is322Server;
    ExtendedClient client;
    CommitNotifyThread commitThread;
    /**
     * Shared table of pending calls, written by dispatch under reqLock and read by the callbacks
     * without it; an entry with context 0 is free.
     */
    Req requests[];
    Object reqLock;
    int timeout;
    RepoOpWaitCb repoOpWaitCb;
    /**
     * Next context number. It starts at 1, so 0 can mark a free slot and -1 can be ignored by the
     * callbacks.
     */
    int reqCnt;
    String serverName;
    RepoPerformanceMonitor m_monitor;
    int HEARTBEAT_RETRY_TIMES;
    int mNumberOfOperationRetries;
    protected InstanceInfo mInstanceInfo;
    long mMgmtTimeout;
    String mTransportType;
    String mKeystoreFile;
    String mHost;
    String mPort;
    private String serverUrl;
    String mInstanceName;
    HttpRequestManager mReqManager;
    private static final String REQUEST_OPEN_TAG = "<Request>";
    private static final String REQUEST_CLOSE_TAG = "</Request>";
    private boolean firstRequest;
    /**
     * Commit count sent in every request after the first, updated by getCommitCnt and by
     * out-of-sync retries.
     */
    private int lastCommitCount;
    long lastResponseTime;
    Version serverVersion;
    /**
     * Compared with serverVersion to choose the password encoding in buildAuthenticationRequest.
     */
    private static final Version ENCRYPTION_MIN_VERSION = new Version("5.1.0");
    /**
     * Both the starting size of the request table and the amount it grows by when every slot is
     * busy.
     */
    static final int REQ_ARRAY_INC = 8;

}
