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
    public HttpBridge(String s, String s1, String s2, String s3, String s4, String s5, String s6) throws Exception
    {
        is322Server = false;
        client = null;
        requests = null;
        reqLock = new Object();
        timeout = 0x927c0;
        repoOpWaitCb = null;
        reqCnt = 1;
        serverName = null;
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
        mInstanceInfo.put("repoFactory.httpHost", s3);
        mInstanceInfo.put("repoFactory.httpPort", s4);
        if(null != s)
            mInstanceInfo.put("serverName", s);
        mInstanceInfo.put("instanceName", s1);
        String s7 = RepoFactory.getStringEncoding();
        if(s7 != null)
            mInstanceInfo.put("encoding", s7);
        requests = new Req[REQ_ARRAY_INC];
        setInstanceName(s);
        mTransportType = s2;
        mKeystoreFile = s6;
        mHost = s3;
        mPort = s4;
        mInstanceName = s1;
        if(s2.equalsIgnoreCase("https"))
            mReqManager = new HttpsRequestManager(mTransportType, s3, s4, mKeystoreFile, this);
        else
            mReqManager = new HttpRequestManager(mTransportType, s3, s4, s5, mKeystoreFile, this);
        commitThread = new CommitNotifyThread(client);
        commitThread.start();
    }

    public HttpBridge(String s, String s1, String s2, String s3, String s4) throws Exception
    {
        is322Server = false;
        client = null;
        requests = null;
        reqLock = new Object();
        timeout = 0x927c0;
        repoOpWaitCb = null;
        reqCnt = 1;
        serverName = null;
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
        mInstanceInfo.put("repoFactory.httpUrl", s3);
        if(null != s)
            mInstanceInfo.put("serverName", s);
        mInstanceInfo.put("instanceName", s1);
        String s5 = RepoFactory.getStringEncoding();
        if(s5 != null)
            mInstanceInfo.put("encoding", s5);
        requests = new Req[REQ_ARRAY_INC];
        setInstanceName(s);
        mTransportType = s2;
        mKeystoreFile = s4;
        serverUrl = s3;
        mHost = null;
        mPort = null;
        mInstanceName = s1;
        if(s2.equalsIgnoreCase("https"))
            mReqManager = new HttpsRequestManager(serverUrl, mKeystoreFile, this);
        else
            mReqManager = new HttpRequestManager(mTransportType, serverUrl, mKeystoreFile, this);
        commitThread = new CommitNotifyThread(client);
        commitThread.start();
    }

    public HttpBridge(String s, String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8, String s9, String s10, String s11,
            String s12, String s13) throws Exception
    {
        is322Server = false;
        client = null;
        requests = null;
        reqLock = new Object();
        timeout = 0x927c0;
        repoOpWaitCb = null;
        reqCnt = 1;
        serverName = null;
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
        mInstanceInfo.put("repoFactory.httpHost", s3);
        mInstanceInfo.put("repoFactory.httpPort", s4);
        if(null != s)
            mInstanceInfo.put("serverName", s);
        mInstanceInfo.put("instanceName", s1);
        String s14 = RepoFactory.getStringEncoding();
        if(s14 != null)
            mInstanceInfo.put("encoding", s14);
        requests = new Req[REQ_ARRAY_INC];
        setInstanceName(s);
        mTransportType = s2;
        mKeystoreFile = s12;
        mHost = s3;
        mPort = s4;
        mInstanceName = s1;
        mReqManager = new HttpsRequestManager(mHost, mPort, s5, s6, s7, s8, s9, s10, s11, mKeystoreFile, s13, this);
        commitThread = new CommitNotifyThread(client);
        commitThread.start();
    }

    public Object getSecurityContext()
    {
        return null;
    }

    public void setSecurityContext(Object obj)
    {
    }

    public void setInstanceOwner(String s)
    {
    }

    public void forceInstanceLock() throws RepoException
    {
    }

    public int addClient(CommitListener commitlistener)
    {
        client = (ExtendedClient)commitlistener;
        commitThread.client = client;
        return 0;
    }

    public void removeClient(CommitListener commitlistener)
    {
        Object obj = null;
    }

    public String getInstanceOwner()
    {
        return null;
    }

    public String getClientId(String s, int i) throws RepoException
    {
        String s1;
        try
        {
            int j = reqCnt++;
            String s2 = null;
            s2 = buildClientIdRequest(j, s, i);
            Object obj = invokeWithRetry(s2, j, timeout, Remote.GET_CLIENT_ID, null);
            s1 = (String)obj;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return s1;
    }

    public boolean checkRootSecurity(String s, Object obj) throws RepoException, RepoSecurityException
    {
        Boolean boolean1 = null;
        boolean flag;
        try
        {
            int i = reqCnt++;
            String s1 = buildUserRequest(Remote.CHECK_ROOT_SECURITY, i, s, obj);
            Object obj2 = invokeWithRetry(s1, i, timeout, Remote.CHECK_ROOT_SECURITY, obj);
            boolean1 = (Boolean)obj2;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getMessage());
        }
        flag = boolean1.booleanValue();
        return flag;
    }

    public boolean isAuthorized(String s, Object obj) throws RepoException, RepoSecurityException
    {
        Boolean boolean1 = null;
        boolean flag;
        try
        {
            int i = reqCnt++;
            String s1 = buildResourceRequest(i, s, obj);
            Object obj2 = invokeWithRetry(s1, i, timeout, Remote.IS_AUTHORIZED, obj);
            boolean1 = (Boolean)obj2;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getMessage());
        }
        flag = boolean1.booleanValue();
        return flag;
    }

    public void dropClientId(String s, int i)
    {
        try
        {
            int j = reqCnt++;
            invokeWithRetry(buildDropClientIdRequest(j, s, i), j, timeout, Remote.DROP_CLIENT_ID, null);
        }
        catch(Exception exception) { }
    }

    public void clientHeartbeat(String s)
    {
        try
        {
            int i = reqCnt++;
            Object obj = null;
            obj = (String)dispatch(getHeartbeatReq(s, i), i, timeout, 9999);
            if(null != obj)
                commitThread.addMsg(((String) (obj)));
        }
        catch(Exception exception) { }
    }

    public SkeletonInfo fetchSkeleton() throws RepoException
    {
        SkeletonInfo skeletoninfo;
        try
        {
            int i = reqCnt++;
            Object obj = invokeWithRetry(buildEmptyRequest(Remote.FETCH_SKELETON, i), i, timeout, Remote.FETCH_SKELETON, null);
            skeletoninfo = (SkeletonInfo)obj;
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

    public int getCommitCnt() throws RepoException
    {
        int i;
        try
        {
            int j = reqCnt++;
            Object obj = invokeWithRetry(buildEmptyRequest(Remote.GET_COMMIT_COUNT, j), j, timeout, Remote.GET_COMMIT_COUNT, null);
            lastCommitCount = ((Integer)obj).intValue();
            i = ((Integer)obj).intValue();
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return i;
    }

    public Node checkExists(String s, String s1) throws RepoException
    {
        Node node = null;
        try
        {
            int i = reqCnt++;
            Object obj = invokeWithRetry(buildCheckExistsRequest(i, s, s1), i, timeout, Remote.CHECK_EXISTS, null);
            node = (Node)obj;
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

    public Node[] reserveDir(int i, String as[], PermissionInfo apermissioninfo[], String s, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            int j = reqCnt++;
            Object obj1 = invokeWithRetry(buildReserveRequest(Remote.RESERVE_DIR, j, i, as, apermissioninfo, s, obj), j, timeout, Remote.RESERVE_DIR, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public Node[] reserveObj(int i, String as[], PermissionInfo apermissioninfo[], String s, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            int j = reqCnt++;
            Object obj1 = invokeWithRetry(buildReserveRequest(Remote.RESERVE_OBJ, j, i, as, apermissioninfo, s, obj), j, timeout, Remote.RESERVE_OBJ, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public Node[] reserveObjs(GlobalName aglobalname[], String s, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildReserveNamesRequest(Remote.RESERVE_OBJS, i, aglobalname, s, obj), i, timeout, Remote.RESERVE_OBJS, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public Node[] reserveDirs(GlobalName aglobalname[], String s, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildReserveNamesRequest(Remote.RESERVE_DIRS, i, aglobalname, s, obj), i, timeout, 21, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public void lockNodes(int ai[], String s, Object obj) throws RepoException
    {
        try
        {
            if(ai.length == 0)
                return;
            int i = reqCnt++;
            invokeWithRetry(buildLockNodesRequest(i, ai, obj, s), i, timeout, Remote.LOCK_NODE_LIST, obj);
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

    public void lockGlobalVar(String s, Object obj, String s1) throws NodeLockedException, RepoException
    {
        try
        {
            int i = reqCnt++;
            invokeWithRetry(buildLockGlobalVarRequest(i, obj, s, s1), i, timeout, Remote.LOCK_GLOBAL_VAR, obj);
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

    public Node[] lockNode(int i, boolean flag, String s, Object obj, boolean flag1, boolean flag2) throws RepoException
    {
        Node anode[] = null;
        try
        {
            int j = reqCnt++;
            Object obj1 = invokeWithRetry(buildLockNodeRequest(j, i, flag, s, obj, flag1, flag2), j, timeout, Remote.LOCK_NODE, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public int[] fetchRefIds(int ai[], boolean flag, boolean flag1) throws RepoException
    {
        int ai1[] = null;
        try
        {
            if(ai.length == 0)
                return new int[0];
            int i = reqCnt++;
            Object obj = invokeWithRetry(buildFetchRefIdsRequest(i, ai, flag, flag1), i, timeout, Remote.FETCH_REF_IDS, null);
            ai1 = (int[])(int[])obj;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return ai1;
    }

    public Node[] fetchNodes(int ai[], boolean flag, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            if(ai.length == 0)
                return new Node[0];
            // large requests with data are fetched in chunks of 1000 ids
            if(ai.length > 1000 && flag)
            {
                Node anode1[] = null;
                int i = ai.length;
                ArrayList arraylist = new ArrayList(i);
                int j1 = i / 1000;
                Object obj1 = null;
                for(int i1 = 0; i1 < j1; i1++)
                {
                    anode1 = fetchNodesChunk(ai, 1000, i1 * 1000, obj, flag);
                    if(anode1 != null)
                        arraylist.addAll(Arrays.asList(anode1));
                    obj1 = null;
                }

                int j = i - j1 * 1000;
                if(j > 0)
                {
                    anode1 = fetchNodesChunk(ai, j, j1 * 1000, obj, flag);
                    if(anode1 != null)
                        arraylist.addAll(Arrays.asList(anode1));
                    obj1 = null;
                }
                anode = new Node[arraylist.size()];
                arraylist.toArray(anode);
                return anode;
            }
            int k = reqCnt++;
            Object obj2 = invokeWithRetry(buildFetchNodesRequest(k, obj, ai, flag), k, timeout, Remote.FETCH_NODES, obj);
            anode = (Node[])(Node[])obj2;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public Node[] getReferencingNodes(GlobalName globalname, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildReferencingNodesRequest(i, obj, globalname.toString()), i, timeout, Remote.GET_REFERENCING_NODES, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public Node[] fetchNodes(GlobalName aglobalname[], boolean flag, boolean flag1, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            if(aglobalname.length == 0)
                return new Node[0];
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildFetchNamedNodesRequest(i, obj, aglobalname, flag, flag1), i, timeout, Remote.FETCH_NODES_BY_NAME, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public Node fetchNode(GlobalName globalname, boolean flag, Object obj) throws RepoException
    {
        Node node = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildFetchNodeRequest(i, obj, globalname.toString(), flag), i, timeout, Remote.FETCH_NODE_BY_NAME, obj);
            node = (Node)obj1;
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

    public Node[] fetchNodeAndParents(GlobalName globalname, int i, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            int j = reqCnt++;
            Object obj1 = invokeWithRetry(buildFetchParentsRequest(j, obj, globalname.toString(), i), j, timeout, Remote.FETCH_NODE_AND_PARENTS, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public Node[] fetchNodeAndParents(int i, Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            int j = reqCnt++;
            Object obj1 = invokeWithRetry(buildFetchAncestorsRequest(j, obj, i), j, timeout, Remote.FETCH_NODE_AND_PARENTS_BY_ID, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public GlobalName[] fetchNodeNames(int ai[], Object obj) throws RepoException
    {
        GlobalName aglobalname[] = null;
        try
        {
            if(ai.length == 0)
                return new GlobalName[0];
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildFetchNodeNamesRequest(i, obj, ai), i, timeout, Remote.FETCH_NODE_NAMES, obj);
            aglobalname = (GlobalName[])(GlobalName[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return aglobalname;
    }

    public Node[] fetchMissingParents(int ai[], int ai1[], Object obj) throws RepoException
    {
        Node anode[] = null;
        try
        {
            if(ai.length == 0)
                return new Node[0];
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildFetchMissingParentsRequest(i, obj, ai, ai1), i, timeout, Remote.FETCH_MISSING_PARENTS, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public List fetchMissingChildren(int i, int ai[], boolean flag, Object obj) throws RepoException
    {
        List list = null;
        try
        {
            int j = reqCnt++;
            Object obj1 = invokeWithRetry(buildFetchMissingChildrenRequest(j, obj, i, ai, flag), j, timeout, Remote.FETCH_MISSING_CHILDREN, obj);
            list = (List)obj1;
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

    public CommitInfo commit(CommitData commitdata, boolean flag, Object obj) throws RepoException
    {
        CommitInfo commitinfo = null;
        try
        {
            int i = reqCnt++;
            int j = 0;
            if(commitdata.added != null)
                j += commitdata.added.length;
            if(commitdata.modified != null)
                j += commitdata.modified.length;
            if(commitdata.deleted != null)
                j += commitdata.deleted.length;
            // timeout grows with the number of changed nodes, never below the operation timeout or 45 seconds
            int k = j * 2000;
            if(k < timeout)
                k = timeout;
            if(k < 45000)
                k = 45000;
            Object obj1 = invokeWithRetry(buildCommitRequest(i, obj, commitdata, flag), i, k, Remote.COMMIT, obj);
            commitinfo = (CommitInfo)obj1;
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

    public SkeletonInfo rollback(String s, Object obj) throws RepoException
    {
        SkeletonInfo skeletoninfo = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildUserRequest(Remote.ROLLBACK, i, s, obj), i, timeout, Remote.ROLLBACK, obj);
            skeletoninfo = (SkeletonInfo)obj1;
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

    public String getInstanceName()
    {
        return serverName;
    }

    public void setInstanceName(String s)
    {
        serverName = s;
    }

    public void setOpWaitCallback(RepoOpWaitCb repoopwaitcb)
    {
        repoOpWaitCb = repoopwaitcb;
    }

    public void setOperationTimeout(int i)
    {
        if(i >= 0)
            timeout = i;
    }

    public int getOperationTimeout()
    {
        return timeout;
    }

    public void setNumberOfOperationRetries(int i)
    {
        if(i >= 0)
            mNumberOfOperationRetries = i;
    }

    public int getNumberOfOperationRetries()
    {
        return mNumberOfOperationRetries;
    }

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

    public GlobalVar[] getAllGlobalVarVals(String s) throws RepoException
    {
        GlobalVar aglobalvar[] = null;
        try
        {
            int i = reqCnt++;
            Object obj = invokeWithRetry(buildOptionalUserRequest(Remote.GET_ALL_GLOBAL_VAR_VALS, i, s), i, timeout, Remote.GET_ALL_GLOBAL_VAR_VALS, null);
            aglobalvar = (GlobalVar[])(GlobalVar[])obj;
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
        return aglobalvar;
    }

    public String[] getAllGlobalVars(String s) throws RepoException
    {
        String as[] = null;
        try
        {
            int i = reqCnt++;
            Object obj = invokeWithRetry(buildOptionalUserRequest(Remote.GET_ALL_GLOBAL_VARS, i, s), i, timeout, Remote.GET_ALL_GLOBAL_VARS, null);
            as = (String[])(String[])obj;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return as;
    }

    public String getGlobalVar(String s, String s1) throws RepoException
    {
        String s2 = null;
        try
        {
            int i = reqCnt++;
            Object obj = invokeWithRetry(buildGetGlobalVarRequest(i, s, s1), i, timeout, Remote.GET_GLOBAL_VAR, null);
            s2 = (String)obj;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return s2;
    }

    public void removeGlobalVar(String s, Object obj, String s1) throws NodeLockedException, OperationFailedException, RepoException
    {
        try
        {
            int i = reqCnt++;
            invokeWithRetry(buildRemoveGlobalVarRequest(i, obj, s, s1), i, timeout, Remote.REMOVE_GLOBAL_VAR, obj);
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

    public void setGlobalVar(String s, String s1, Object obj, String s2) throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException
    {
        try
        {
            int i = reqCnt++;
            invokeWithRetry(buildSetGlobalVarRequest(i, obj, s2, s, s1), i, timeout, Remote.SET_GLOBAL_VAR, obj);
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

    public String[] getAllResources(String s, Object obj) throws RepoException
    {
        String as[] = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildUserRequest(Remote.GET_ALL_RESOURCES, i, s, obj), i, timeout, Remote.GET_ALL_RESOURCES, obj);
            as = (String[])(String[])obj1;
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return as;
    }

    public String[] getAllUsers(String s, Object obj) throws RepoException
    {
        String as[] = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildUserRequest(Remote.GET_ALL_USERS, i, s, obj), i, timeout, Remote.GET_ALL_USERS, obj);
            as = (String[])(String[])obj1;
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return as;
    }

    public PermissionInfo[] getACL(int i, String s, Object obj) throws RepoException
    {
        PermissionInfo apermissioninfo[] = null;
        try
        {
            int j = reqCnt++;
            Object obj1 = invokeWithRetry(buildAclRequest(j, obj, i, s), j, timeout, Remote.GET_ACL, obj);
            apermissioninfo = (PermissionInfo[])(PermissionInfo[])obj1;
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return apermissioninfo;
    }

    public PermissionInfo[] getAllACL(String s, Object obj, boolean flag) throws RepoException
    {
        PermissionInfo apermissioninfo[] = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildOnlyNameRequest(i, obj, s, flag), i, timeout, 33, obj);
            apermissioninfo = (PermissionInfo[])(PermissionInfo[])obj1;
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return apermissioninfo;
    }

    public void lockRule(int i, String s, String s1, Object obj, boolean flag) throws RepoException
    {
        try
        {
            int j = reqCnt++;
            invokeWithRetry(buildLockRuleRequest(j, obj, i, s, s1, flag), j, timeout, Remote.LOCK_RULE, obj);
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

    public void reserveRule(int i, String s, String s1, Object obj) throws RepoException
    {
        try
        {
            int j = reqCnt++;
            invokeWithRetry(buildReserveRuleRequest(j, obj, i, s, s1), j, timeout, 34, obj);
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

    public String[] fetchIndividualNodeNames(int ai[], Object obj) throws RepoException
    {
        String as[] = null;
        try
        {
            if(ai.length == 0)
                return new String[0];
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildIndividualNamesRequest(i, obj, ai), i, timeout, Remote.FETCH_INDIVIDUAL_NODE_NAMES, obj);
            as = (String[])(String[])obj1;
        }
        catch(RepoSecurityException reposecurityexception)
        {
            throw reposecurityexception;
        }
        catch(Exception exception)
        {
            throw new RepoSecurityException(exception.getMessage());
        }
        return as;
    }

    public Node[] unlockNodes(int ai[], String s, Object obj, boolean flag) throws RepoException
    {
        Node anode[] = null;
        try
        {
            if(ai.length == 0)
                return null;
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildUnlockNodesRequest(i, obj, ai, s, flag), i, timeout, Remote.UNLOCK_NODE_LIST, obj);
            anode = (Node[])(Node[])obj1;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return anode;
    }

    public void startMonitor(Monitor monitor)
    {
        m_monitor = new RepoPerformanceMonitor(monitor);
        m_monitor.start();
    }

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

    public Object getAuthenticationStatement(String s, String s1) throws RepoException
    {
        Object obj = null;
        try
        {
            int i = reqCnt++;
            String s2 = buildAuthenticationRequest(i, s, s1);
            Object obj2 = invokeWithRetry(s2, i, timeout, Remote.GET_AUTHENTICATION_STATEMENT, null);
            obj = obj2;
        }
        catch(RepoException repoexception)
        {
            throw repoexception;
        }
        catch(Exception exception)
        {
            throw new RepoException(exception.getClass() + ":" + exception.getMessage());
        }
        return obj;
    }

    public Node fetchNodeLocker(GlobalName globalname, Object obj) throws RepoException
    {
        Node node = null;
        try
        {
            int i = reqCnt++;
            Object obj1 = invokeWithRetry(buildFetchLockerRequest(i, obj, globalname.toString(), false), i, timeout, Remote.FETCH_NODE_LOCKER, obj);
            node = (Node)obj1;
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

    public void result(String s, int i)
    {
        Req req = null;
        if(-1 == i)
            return;
        Req areq[] = requests;
        for(int j = areq.length - 1; 0 <= j; j--)
        {
            Req req1 = areq[j];
            if(null == req1 || i != req1.context)
                continue;
            req = req1;
            break;
        }

        if(null == req)
            return;
        req.reply = s;
        synchronized(req)
        {
            req.notify();
        }
    }

    public void error(String s, int i)
    {
        Req req = null;
        if(-1 == i)
            return;
        Req areq[] = requests;
        for(int j = areq.length - 1; 0 <= j; j--)
        {
            Req req1 = areq[j];
            if(null == req1 || i != req1.context)
                continue;
            req = req1;
            break;
        }

        if(null == req)
            return;
        req.error = s;
        synchronized(req)
        {
            req.notify();
        }
    }

    public void setServerVersion(int i)
    {
        is322Server = false;
    }

    private Node[] fetchNodesChunk(int ai[], int i, int j, Object obj, boolean flag) throws Exception
    {
        Node anode[] = null;
        int ai1[] = new int[i];
        for(int k = 0; k < i; k++)
            ai1[k] = ai[j + k];

        int l = reqCnt++;
        Object obj1 = invokeWithRetry(buildFetchNodesRequest(l, obj, ai1, flag), l, timeout, Remote.FETCH_NODES, obj);
        anode = (Node[])(Node[])obj1;
        return anode;
    }

    private String buildClientIdRequest(int i, String s, int j)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_CLIENT_ID, i, null);
        stringbuffer.append(HttpRemote.createElement("user", s));
        stringbuffer.append(HttpRemote.createElement("access", j));
        return endRequest(stringbuffer).toString();
    }

    private String buildResourceRequest(int i, String s, Object obj)
    {
        StringBuffer stringbuffer = beginRequest(Remote.IS_AUTHORIZED, i, obj);
        stringbuffer.append(HttpRemote.createElement("resource", s));
        return endRequest(stringbuffer).toString();
    }

    private String buildDropClientIdRequest(int i, String s, int j)
    {
        StringBuffer stringbuffer = beginRequest(Remote.DROP_CLIENT_ID, i, null);
        stringbuffer.append(HttpRemote.createElement("user", s));
        stringbuffer.append(HttpRemote.createElement("access", j));
        return endRequest(stringbuffer).toString();
    }

    String getHeartbeatReq(String s, int i)
    {
        StringBuffer stringbuffer = newRequestBuffer();
        stringbuffer.append(HttpRemote.createElement("type", "2"));
        stringbuffer.append(HttpRemote.createElement("user", s));
        stringbuffer.append(HttpRemote.createElement("instanceName", mInstanceName));
        if(firstRequest)
        {
            stringbuffer.append(HttpRemote.createElement("commitCount", -1));
            firstRequest = false;
        } else
        {
            stringbuffer.append(HttpRemote.createElement("commitCount", lastCommitCount));
        }
        stringbuffer.append(HttpRemote.createElement("context", i));
        return endRequest(stringbuffer).toString();
    }

    private String buildCheckExistsRequest(int i, String s, String s1)
    {
        StringBuffer stringbuffer = beginRequest(Remote.CHECK_EXISTS, i, null);
        stringbuffer.append(HttpRemote.createElement("name", s));
        stringbuffer.append(HttpRemote.createElement("user", s1));
        return endRequest(stringbuffer).toString();
    }

    private String buildReserveRequest(int i, int j, int k, String as[], PermissionInfo apermissioninfo[], String s, Object obj)
    {
        StringBuffer stringbuffer = beginRequest(i, j, obj);
        stringbuffer.append(HttpRemote.createElement("parent", k));
        stringbuffer.append(HttpRemote.createElement("name", as));
        stringbuffer.append(HttpRemote.createElement("user", s));
        if(apermissioninfo != null)
            stringbuffer.append(HttpRemote.toMsg(apermissioninfo, "permission"));
        return endRequest(stringbuffer).toString();
    }

    private String buildReserveNamesRequest(int i, int j, GlobalName aglobalname[], String s, Object obj)
    {
        StringBuffer stringbuffer = beginRequest(i, j, obj);
        stringbuffer.append(HttpRemote.createElement("name", aglobalname));
        stringbuffer.append(HttpRemote.createElement("user", s));
        return endRequest(stringbuffer).toString();
    }

    private String buildLockNodesRequest(int i, int ai[], Object obj, String s)
    {
        StringBuffer stringbuffer = beginRequest(Remote.LOCK_NODE_LIST, i, obj);
        stringbuffer.append(HttpRemote.createElement("user", s));
        stringbuffer.append(HttpRemote.createElement("id", ai));
        return endRequest(stringbuffer).toString();
    }

    private String buildLockGlobalVarRequest(int i, Object obj, String s, String s1)
    {
        StringBuffer stringbuffer = beginRequest(Remote.LOCK_GLOBAL_VAR, i, obj);
        stringbuffer.append(HttpRemote.createElement("name", s));
        stringbuffer.append(HttpRemote.createElement("user", s1));
        return endRequest(stringbuffer).toString();
    }

    private String buildLockNodeRequest(int i, int j, boolean flag, String s, Object obj, boolean flag1, boolean flag2)
    {
        StringBuffer stringbuffer = beginRequest(Remote.LOCK_NODE, i, obj);
        stringbuffer.append(HttpRemote.createElement("id", j));
        stringbuffer.append(HttpRemote.createElement("recurse", flag));
        stringbuffer.append(HttpRemote.createElement("user", s));
        stringbuffer.append(HttpRemote.createElement("lockDirs", flag1));
        stringbuffer.append(HttpRemote.createElement("lockRuleRecursively", flag2));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchRefIdsRequest(int i, int ai[], boolean flag, boolean flag1)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_REF_IDS, i, null);
        stringbuffer.append(HttpRemote.createElement("id", ai));
        stringbuffer.append(HttpRemote.createElement("recurse", flag));
        stringbuffer.append(HttpRemote.createElement("chaseRef", flag1));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchNodesRequest(int i, Object obj, int ai[], boolean flag)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODES, i, obj);
        stringbuffer.append(HttpRemote.createElement("id", ai));
        stringbuffer.append(HttpRemote.createElement("withData", flag));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchNamedNodesRequest(int i, Object obj, GlobalName aglobalname[], boolean flag, boolean flag1)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODES_BY_NAME, i, obj);
        stringbuffer.append(HttpRemote.createElement("globalName", aglobalname));
        stringbuffer.append(HttpRemote.createElement("withData", flag));
        stringbuffer.append(HttpRemote.createElement("missingAsNull", flag1));
        return endRequest(stringbuffer).toString();
    }

    private String buildReferencingNodesRequest(int i, Object obj, String s)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_REFERENCING_NODES, i, obj);
        stringbuffer.append(HttpRemote.createElement("globalName", s));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchNodeRequest(int i, Object obj, String s, boolean flag)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_BY_NAME, i, obj);
        stringbuffer.append(HttpRemote.createElement("globalName", s));
        stringbuffer.append(HttpRemote.createElement("withData", flag));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchLockerRequest(int i, Object obj, String s, boolean flag)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_LOCKER, i, obj);
        stringbuffer.append(HttpRemote.createElement("globalName", s));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchParentsRequest(int i, Object obj, String s, int j)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_AND_PARENTS, i, obj);
        stringbuffer.append(HttpRemote.createElement("globalName", s));
        stringbuffer.append(HttpRemote.createElement("missingLevels", j));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchAncestorsRequest(int i, Object obj, int j)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_AND_PARENTS_BY_ID, i, obj);
        stringbuffer.append(HttpRemote.createElement("id", j));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchNodeNamesRequest(int i, Object obj, int ai[])
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_NODE_NAMES, i, obj);
        stringbuffer.append(HttpRemote.createElement("id", ai));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchMissingParentsRequest(int i, Object obj, int ai[], int ai1[])
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_MISSING_PARENTS, i, obj);
        stringbuffer.append(HttpRemote.createElement("node", ai));
        stringbuffer.append(HttpRemote.createElement("parent", ai1));
        return endRequest(stringbuffer).toString();
    }

    private String buildFetchMissingChildrenRequest(int i, Object obj, int j, int ai[], boolean flag)
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_MISSING_CHILDREN, i, obj);
        stringbuffer.append(HttpRemote.createElement("parent", j));
        stringbuffer.append(HttpRemote.createElement("id", ai));
        stringbuffer.append(HttpRemote.createElement("withData", flag));
        return endRequest(stringbuffer).toString();
    }

    private String buildCommitRequest(int i, Object obj, CommitData commitdata, boolean flag)
    {
        StringBuffer stringbuffer = beginRequest(Remote.COMMIT, i, obj);
        stringbuffer.append(HttpRemote.createElement("holdLockOnNodes", flag));
        if(null != commitdata)
            stringbuffer.append(HttpRemote.toMsg(commitdata));
        return endRequest(stringbuffer).toString();
    }

    private String buildOptionalUserRequest(int i, int j, String s)
    {
        StringBuffer stringbuffer = beginRequest(i, j, null);
        if(null != s)
            stringbuffer.append(HttpRemote.createElement("user", s));
        return endRequest(stringbuffer).toString();
    }

    private String buildGetGlobalVarRequest(int i, String s, String s1)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_GLOBAL_VAR, i, null);
        stringbuffer.append(HttpRemote.createElement("name", s));
        if(null != s1)
            stringbuffer.append(HttpRemote.createElement("user", s1));
        return endRequest(stringbuffer).toString();
    }

    private String buildRemoveGlobalVarRequest(int i, Object obj, String s, String s1)
    {
        StringBuffer stringbuffer = beginRequest(Remote.REMOVE_GLOBAL_VAR, i, obj);
        stringbuffer.append(HttpRemote.createElement("name", s));
        stringbuffer.append(HttpRemote.createElement("user", s1));
        return endRequest(stringbuffer).toString();
    }

    private String buildSetGlobalVarRequest(int i, Object obj, String s, String s1, String s2)
    {
        StringBuffer stringbuffer = beginRequest(Remote.SET_GLOBAL_VAR, i, obj);
        stringbuffer.append(HttpRemote.createElement("user", s));
        stringbuffer.append(HttpRemote.createElement("name", s1));
        stringbuffer.append(HttpRemote.createElement("value", s2));
        return endRequest(stringbuffer).toString();
    }

    private String buildAclRequest(int i, Object obj, int j, String s)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_ACL, i, obj);
        stringbuffer.append(HttpRemote.createElement("id", j));
        stringbuffer.append(HttpRemote.createElement("user", s));
        return endRequest(stringbuffer).toString();
    }

    private String buildOnlyNameRequest(int i, Object obj, String s, boolean flag)
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_ALL_ACL, i, obj);
        stringbuffer.append(HttpRemote.createElement("user", s));
        stringbuffer.append(HttpRemote.createElement("ONLYNAME", flag));
        return endRequest(stringbuffer).toString();
    }

    private String buildLockRuleRequest(int i, Object obj, int j, String s, String s1, boolean flag)
    {
        StringBuffer stringbuffer = beginRequest(Remote.LOCK_RULE, i, obj);
        stringbuffer.append(HttpRemote.createElement("id", j));
        stringbuffer.append(HttpRemote.createElement("priv", s));
        stringbuffer.append(HttpRemote.createElement("user", s1));
        stringbuffer.append(HttpRemote.createElement("LOR", flag));
        return endRequest(stringbuffer).toString();
    }

    private String buildReserveRuleRequest(int i, Object obj, int j, String s, String s1)
    {
        StringBuffer stringbuffer = beginRequest(Remote.RESERVE_RULE, i, obj);
        stringbuffer.append(HttpRemote.createElement("id", j));
        stringbuffer.append(HttpRemote.createElement("priv", s));
        stringbuffer.append(HttpRemote.createElement("user", s1));
        return endRequest(stringbuffer).toString();
    }

    private String buildIndividualNamesRequest(int i, Object obj, int ai[])
    {
        StringBuffer stringbuffer = beginRequest(Remote.FETCH_INDIVIDUAL_NODE_NAMES, i, obj);
        stringbuffer.append(HttpRemote.createElement("ids", ai));
        return endRequest(stringbuffer).toString();
    }

    private String buildAuthenticationRequest(int i, String s, String s1) throws RepoException
    {
        StringBuffer stringbuffer = beginRequest(Remote.GET_AUTHENTICATION_STATEMENT, i, null);
        stringbuffer.append(HttpRemote.createElement("user", s));
        try
        {
            if(serverVersion != null && ENCRYPTION_MIN_VERSION.greaterThanOrEqualToThis(serverVersion))
                stringbuffer.append(HttpRemote.createElement("mdp", ObfuscationEngine.encrypt(s1.toCharArray())));
            else
                stringbuffer.append(HttpRemote.createElement("mdp",
                        HttpRemote.toMsg(ObfuscationEngine.Obfuscate((s1 + "<NETWORK_OBFUSCATION_KEY>").getBytes("UTF-8")))));
        }
        catch(Exception exception)
        {
            throw new OperationFailedException("Error in encrypting password: " + exception.getMessage());
        }
        return endRequest(stringbuffer).toString();
    }

    private String buildUnlockNodesRequest(int i, Object obj, int ai[], String s, boolean flag)
    {
        StringBuffer stringbuffer = beginRequest(Remote.UNLOCK_NODE_LIST, i, obj);
        stringbuffer.append(HttpRemote.createElement("id", ai));
        stringbuffer.append(HttpRemote.createElement("user", s));
        stringbuffer.append(HttpRemote.createElement("force", flag));
        return endRequest(stringbuffer).toString();
    }

    private String buildUserRequest(int i, int j, String s, Object obj)
    {
        StringBuffer stringbuffer = beginRequest(i, j, obj);
        stringbuffer.append(HttpRemote.createElement("user", s));
        return endRequest(stringbuffer).toString();
    }

    private String buildEmptyRequest(int i, int j)
    {
        StringBuffer stringbuffer = beginRequest(i, j, null);
        return endRequest(stringbuffer).toString();
    }

    private StringBuffer beginRequest(int i, int j, Object obj)
    {
        StringBuffer stringbuffer = newRequestBuffer();
        stringbuffer.append(HttpRemote.createElement("type", "1"));
        stringbuffer.append(HttpRemote.createElement("op", i));
        stringbuffer.append(HttpRemote.createElement("context", j));
        stringbuffer.append(HttpRemote.createElement("clientVersion", client.getVersion().shortString()));
        stringbuffer.append(HttpRemote.createElement("instanceName", mInstanceName));
        if(firstRequest)
        {
            stringbuffer.append(HttpRemote.createElement("commitCount", -1));
            firstRequest = false;
        } else
        {
            stringbuffer.append(HttpRemote.createElement("commitCount", lastCommitCount));
        }
        if(null != obj)
        {
            String s = HttpRemote.toMsg(obj);
            if(null != s)
                stringbuffer.append(HttpRemote.createElement("auth", s));
        }
        return stringbuffer;
    }

    private StringBuffer endRequest(StringBuffer stringbuffer)
    {
        stringbuffer.append("</Request>");
        return stringbuffer;
    }

    private StringBuffer newRequestBuffer()
    {
        StringBuffer stringbuffer = new StringBuffer("<?xml version = \"1.0\" encoding = \"UTF-8\"?>");
        stringbuffer.append("<Request>");
        return stringbuffer;
    }

    private Object dispatch(String s, int i, int j, int k) throws RepoException, Exception
    {
        Req req = new Req();
        int i1 = requests.length;
        boolean flag = false;
        long l = 0L;
        long l1 = 0L;
        req.context = i;
        req.commitCnt = ((RemoteRepoClient)client).getCommitNumberForHttp();
        req.time = System.currentTimeMillis();
        synchronized(reqLock)
        {
            i1 = requests.length;
            // reuse a free slot, otherwise grow the table
            for(int j1 = i1 - 1; 0 <= j1; j1--)
            {
                Req req1 = requests[j1];
                if(null != req1 && 0 != req1.context)
                    continue;
                requests[j1] = req;
                flag = true;
                break;
            }

            if(!flag)
            {
                Req areq[] = requests;
                requests = new Req[i1 + REQ_ARRAY_INC];
                for(int k1 = i1 - 1; 0 <= k1; k1--)
                    requests[k1] = areq[k1];

                requests[i1] = req;
            }
        }
        boolean flag1 = false;
        String s0 = s;
        // resend while the reply's commit count is behind the client's
        do
        {
            if(flag1)
                break;
            if(null != m_monitor)
            {
                m_monitor.collectPerformanceData(RepoPerformanceMonitor.OUTBOUND);
                l = System.currentTimeMillis();
            }
            s = req.send(s0, j, i);
            if(null != m_monitor)
            {
                long l2 = System.currentTimeMillis();
                m_monitor.collectPerformanceData(RepoPerformanceMonitor.REPLYTIME, k, l2 - l);
            }
            int l3 = HttpRemote.getIntArg(s, "commitCnt", -1);
            if(l3 < req.commitCnt && -1 != l3)
                continue;
            flag1 = true;
            break;
        } while(true);
        lastResponseTime = System.currentTimeMillis();
        // a heartbeat's reply goes whole to the commit thread
        return k == 9999 ? s : HttpRemote.getReply(s, k);
    }

    private Object invokeWithRetry(String s, int i, int j, int k, Object obj)
        throws RepoException, Exception
    {
        int i1 = 0;
        do
        {
            try
            {
                return dispatch(s, i, j, k);
            }
            catch(CommitDataOutofSyncException commitdataoutofsyncexception)
            {
                if(0 == i1++)
                {
                    if(client instanceof RemoteRepoClient)
                    {
                        int j1 = commitdataoutofsyncexception.getCommitCnt();
                        lastCommitCount = j1;
                        s = HttpRemote.updateCommitDataVersion(HttpRemote.updateElement(s, "commitCount", (new Integer(j1)).toString()), j1);
                        CommitData commitdata = commitdataoutofsyncexception.getCommitData();
                        ((RemoteRepoClient)client).commitNotify(commitdata);
                        if(k == Remote.GET_COMMIT_COUNT)
                            return new Integer(j1);
                    }
                    i = reqCnt++;
                    s = HttpRemote.updateElement(s, "context", (new Integer(i)).toString());
                    continue;
                }
                throw commitdataoutofsyncexception;
            }
            catch(RepoTimeoutException repotimeoutexception)
            {
                if(k == Remote.COMMIT)
                    throw repotimeoutexception;
                i1++;
                if(i1 > mNumberOfOperationRetries)
                    throw repotimeoutexception;
                i = reqCnt++;
                s = HttpRemote.updateElement(s, "context", (new Integer(i)).toString());
            }
            catch(RepoSecurityAuthenticationExpiredException reposecurityauthenticationexpiredexception)
            {
                if(obj != null && (obj instanceof AuthenticationWrapper))
                {
                    AuthenticationWrapper authenticationwrapper = (AuthenticationWrapper)obj;
                    Object obj1 = null;
                    try
                    {
                        Object obj2 = getAuthenticationStatement(authenticationwrapper.getUsername(), authenticationwrapper.getPassword());
                        obj1 = obj2;
                    }
                    catch(Exception exception)
                    {
                        throw new RepoSecurityException("Failed in getting a new authentication statement : " + exception.getMessage());
                    }
                    try
                    {
                        if(obj1 != null)
                        {
                            authenticationwrapper.setAuth(obj1);
                            s = HttpRemote.updateElement(s, "auth", HttpRemote.toMsg(obj1));
                        }
                        int k1 = reqCnt++;
                        s = HttpRemote.updateElement(s, "context", (new Integer(k1)).toString());
                        i = k1;
                        return dispatch(s, i, j, k);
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

    final class Req
    {

        synchronized String send(String s, int i, int j)
            throws Exception
        {
            reply = null;
            context = j;
            mReqManager.sendRequest(s, j);
            if(null == reply)
                if(0 == i)
                    wait();
                else
                    wait(i);
            if(null != error)
            {
                context = 0;
                throw new OperationFailedException(error);
            }
            if(null == reply)
            {
                context = 0;
                throw new RepoTimeoutException();
            }
            String s3 = reply;
            context = 0;
            Exception exception = HttpRemote.getException(s3);
            if(null != exception)
                throw exception;
            else
                return s3;
        }

        int retryTimes;
        String reply;
        String error;
        int context;
        long time;
        int commitCnt;

        Req()
        {
            error = null;
            retryTimes = 0;
        }
    }

    final class CommitNotifyThread extends Thread
    {

        public void run()
        {
            alive = true;
            while(alive)
            {
                String s = null;
                synchronized(queue)
                {
                    if(queue.isEmpty())
                        try
                        {
                            queue.wait();
                        }
                        catch(Exception exception) { }
                    else
                    {
                        s = (String)queue.elementAt(0);
                        queue.removeElementAt(0);
                    }
                }
                if(alive && s != null)
                    try
                    {
                        if(client instanceof RemoteRepoClient)
                            ((RemoteRepoClient)client).commitNotify(HttpRemote.extractCommitData(s));
                        else
                            ((CachedRepoClient)client).commitNotify(HttpRemote.extractCommitData(s));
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

        void addMsg(String s)
        {
            synchronized(queue)
            {
                queue.add(s);
                queue.notify();
            }
        }
    }


    public void setVersion(Version version)
    {
        serverVersion = version;
    }

    public long getLastResponseTime()
    {
        return lastResponseTime;
    }

    boolean is322Server;
    ExtendedClient client;
    CommitNotifyThread commitThread;
    Req requests[];
    Object reqLock;
    int timeout;
    RepoOpWaitCb repoOpWaitCb;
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
    private int lastCommitCount;
    long lastResponseTime;
    Version serverVersion;
    private static final Version ENCRYPTION_MIN_VERSION = new Version("5.1.0");
    static final int REQ_ARRAY_INC = 8;

}
