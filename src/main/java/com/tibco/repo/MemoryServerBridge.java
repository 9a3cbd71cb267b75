/*
 * Implements the Server interface by forwarding each call to an in-process MemoryClientBridge,
 * which the constructor looks up by instance name. The constructor also builds an InstanceInfo and
 * a ServerBridge. When the client bridge has a default transport, it creates a TibrvQueue that a
 * QueueDispatchThread drains. Reserve, lock, unlock, commit, rollback, global-variable and rule
 * calls first check the client bridge's read-only state and throw RepoException when it is set.
 * Nodes, global variables, names and permissions coming back are copied element by element, and
 * authentication objects pass through unwrapAuthentication. destroy tears down the server bridge,
 * thread and queue, then releases the client bridge, after which no forwarding call can work.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.Monitor;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * The MemoryServerBridge acts as a Server and forwards calls to an
 * in-process {@link MemoryClientBridge}, returning clones of the results.
 */
public class MemoryServerBridge implements Server {
    /**
     * The ExtendedClient instance if it has been registered
     */
    ExtendedClient client;
    
    /**
     * The in-process client bridge that calls are forwarded to
     */
    MemoryClientBridge m_clientBridge;
    
    String heartbeatSubject;

    /**
     * The default server transport of the client bridge, if any
     */
    TibrvNetTransport transport;

    /**
     * The InstanceInfo built from the constructor arguments
     */
    InstanceInfo m_instanceInfo = new InstanceInfo();;
    
    /**
     * The queue handed to the ServerBridge
     */
    private TibrvQueue queue;
    
    /**
     * The dispatcher thread that drains the queue
     */
    private QueueDispatchThread dispatchThread;
    
    /**
     * The underlying ServerBridge, if any.
     */
    ServerBridge m_serverBridge;
    
    /**
     * True when the server is a slave, false if master
     */
    boolean m_isServerSlave;
    
    /**
     * The server name
     */
    String m_serverName;

    /**
     * Creates a bridge to the in-process server registered under the given instance name.
     * 
     * @param requestSubjectPrefix the request subject prefix
     * @param serverName the server name, may be null
     * @param instanceName the instance name used to look up the MemoryClientBridge
     * @param ftlSessionTimeOut passed to the ServerBridge
     * @param ftlSocketTimeout passed to the ServerBridge
     * @param appKey passed to the ServerBridge
     * @throws Exception
     */
    public MemoryServerBridge( String requestSubjectPrefix, String serverName, String instanceName,
           int ftlSessionTimeOut, int ftlSocketTimeout, String appKey) throws Exception {
        // Kept so getInstanceName can return it; it may be null, in which case it is left out of
        // the InstanceInfo but is still handed to the ServerBridge.
        this.m_serverName = serverName;

        // Every forwarding method reads this field, so the lookup must come before anything else
        // in the constructor; destroy later sets it to null.
        m_clientBridge = MemoryClientBridgeFactory.getServerProxy( instanceName );
        // Read once at construction; it is used only to decide whether the master liveness flag is
        // copied into the ServerBridge below.
        this.m_isServerSlave = m_clientBridge.isSlaveServer();
        
        // Initialize our InstanceInfo object
        m_instanceInfo = new InstanceInfo();
        // These keys are what getInstanceInfo exposes, always as a clone, so callers never change
        // this object.
        m_instanceInfo.put("requestSubjectPrefix", requestSubjectPrefix);
        if (null != serverName) {
            m_instanceInfo.put("serverName", serverName);
        }
        m_instanceInfo.put("instanceName", instanceName);
        
        // The encoding key is present only when RepoFactory reports an encoding; a null result
        // leaves it out.
        String encoding = RepoFactory.getStringEncoding();             
        if (encoding != null) {
            m_instanceInfo.put("encoding", encoding);
        }
        
        // Any failure in transport lookup, queue or thread start, or ServerBridge construction
        // surfaces as OperationFailedException.
        try {
        	
            // A null transport means no queue and no dispatch thread are created, and the
            // ServerBridge then receives a null queue.
            transport = m_clientBridge.getDefaultServerTransport();
            if (transport != null) {
            	// The queue must exist before startDispatchThread, because the thread is
            	// constructed around this field.
            	queue = new TibrvQueue();
                startDispatchThread();
            }
            
            // The instance name is read back from the InstanceInfo, so it is the same string the
            // constructor received.
            m_serverBridge = new ServerBridge(requestSubjectPrefix,
            		transport,
            		m_serverName,
            		this.m_instanceInfo.getProperty("instanceName"),
            		queue,
            		ftlSessionTimeOut,
            		ftlSocketTimeout,
            		appKey,
            		false);
            
            // a slave takes over the master's liveness state
            if(m_isServerSlave){
            	// Copied only once here; a master server leaves the ServerBridge's own initial
            	// value untouched.
            	m_serverBridge.isMasterAlive = m_clientBridge.isMasterUp();
            }
        } catch (Exception e) {
        	// Only the message text of the cause is carried over into the new exception.
        	throw new OperationFailedException("error creating server bridge " + e.getMessage());
        }
    }
    
    /**
     * Controls checkRootSecurity and isAuthorized; with the default false both return true without
     * asking the client bridge.
     */
    public void setUseAuth(boolean useAuth) {
    	m_useAuth = useAuth;
    }
   
	/**
	 * No security context is stored: the setter discards its argument and this getter always
	 * returns null.
	 */
	@Override
	public Object getSecurityContext() {
		return null;
	}

	@Override
	public void setSecurityContext(Object arg0) {
		// does nothing
	}

	/**
	 * The instance owner is not tracked; this always returns null and the setter below ignores its
	 * value.
	 */
	@Override
	public String getInstanceOwner() {
		return null;
	}

	@Override
	public void setInstanceOwner(String arg0) {
		// does nothing
	}

	/**
	 * Instance locking is not supported here, so forcing the lock has no effect and never throws.
	 */
	@Override
	public void forceInstanceLock() throws RepoException {
		// does nothing
	}

    /**
     * Only the most recently added listener is kept in the field. A listener that is not an
     * ExtendedClient fails the cast before it reaches the ServerBridge. The return value is always
     * 0.
     */
    @Override
    public int addClient(CommitListener cl) {
        // the listener is assumed to be an ExtendedClient
        client = (ExtendedClient)cl;
        m_serverBridge.addClient(cl);
        return 0;
    }
    
    /**
     * Removal reaches only the ServerBridge; the client field keeps whatever addClient last
     * stored.
     */
    @Override
    public void removeClient(CommitListener cl) {
        m_serverBridge.removeClient(cl);
    }
    
    /**
     * A RepoException from the client bridge propagates unchanged; any other exception is wrapped
     * in a new RepoException carrying only its message.
     */
    @Override
    public String getClientId(String deaultName, int retry) throws RepoException {
        String ret = null;
        try {
            ret = m_clientBridge.getClientId(deaultName, retry);
        } catch (RepoException re) {
            throw re;
        } catch (Exception e) {
            throw new RepoException (e.getMessage());
        }
        return ret;
    }
    
    @Override
    public boolean checkRootSecurity(String username, Object auth) throws RepoException, RepoSecurityException {
        // With authentication off, every root check passes without contacting the client bridge.
        if (m_useAuth) {
            return m_clientBridge.checkRootSecurity( username, unwrapAuthentication(auth));
        }
        return true;
    }
    
    @Override
    public boolean isAuthorized(String resource, Object auth) throws RepoException, RepoSecurityException {
        // Same gate as checkRootSecurity: with m_useAuth false, every resource is reported as
        // authorized.
        if (m_useAuth) {
            return m_clientBridge.isAuthorized( resource, unwrapAuthentication(auth));
        }
        return true;
    }
    
    /**
     * Every failure from the client bridge is swallowed, so the caller never learns whether the id
     * was dropped.
     */
    @Override
    public void dropClientId(String clientId, int ttlUnknownClient) {
        try {
            m_clientBridge.dropClientId(clientId, ttlUnknownClient);
        } catch (Exception e) { /* ignored */ }
    }
    
    /**
     * Heartbeats are accepted and discarded; nothing is forwarded.
     */
    @Override
    public void clientHeartbeat(String clientId) {
    }
    
    /**
     * Same exception mapping as getClientId; the skeleton is returned as received, not copied.
     */
    @Override
    public SkeletonInfo fetchSkeleton() throws RepoException {
        try {
            return m_clientBridge.fetchSkeleton();
        } catch (RepoException e) {
            throw e;
        } catch (Exception e) {
            throw new RepoException (e.getMessage());
        }
    }
    
    @Override
    public int getCommitCnt() throws RepoException {
        return m_clientBridge.getCommitCnt();
    }
    
    /**
     * The node comes back exactly as the client bridge returned it, with no clone.
     */
    @Override
    public Node checkExists(String name, String clientID) throws RepoException {
        return m_clientBridge.checkExists(name, clientID);
    }
    
    @Override
    public Node[] reserveDir(int refId, String[] vals, PermissionInfo[] perms, String user, Object auth) throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            // The check runs before anything is forwarded, so nothing is reserved while the server
            // is read-only.
            throw new RepoException("Server in read_only mode");
        }
        // A null result is passed straight through; otherwise each node is copied with
        // clone(true). There is no null check in this loop, unlike unlockNodes, so the returned
        // array must hold no null entries. For example, three nodes give a new array of three
        // clones, so changing one leaves the in-process server's copy untouched.
        Node[] ret = m_clientBridge.reserveDir(refId, vals, perms, user, unwrapAuthentication(auth));
        
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        for (int m=0; m < ret.length; m++) {
            retl[m] = ret[m].clone(true);
        }
        return retl;
    }
    
    @Override
    public Node[] reserveObj(int refId, String[] vals, PermissionInfo[] perms, String clientId, Object auth) throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        // Same flow as reserveDir: read-only check, unwrapped auth, then a clone(true) copy of
        // each element, with a null array returned as null.
        Node[] ret = m_clientBridge.reserveObj(refId, vals, perms, clientId, unwrapAuthentication(auth));
        
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        for (int m=0; m < ret.length; m++) {
            retl[m] = ret[m].clone(true);
        }
        return retl;
    }
    
    @Override
    public Node[] reserveObjs(GlobalName[] objs, String user, Object auth) throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        // Reserves by global name rather than by reference id; the result is copied in the same
        // way as in reserveDir.
        Node[] ret = m_clientBridge.reserveObjs(objs, user, unwrapAuthentication(auth));
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        for (int m=0; m < ret.length; m++) {
            retl[m] = ret[m].clone(true);
        }
        return retl;
    }
    
    @Override
    public Node[] reserveDirs(GlobalName[] objs, String user, Object auth) throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        // Directory counterpart of reserveObjs, with identical read-only check and copying.
        Node[] ret = m_clientBridge.reserveDirs(objs, user, unwrapAuthentication(auth));
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        for (int m=0; m < ret.length; m++) {
            retl[m] = ret[m].clone(true);
        }
        return retl;
    }
    
    @Override
    public Node[] unlockNodes(int[] refs, String clientId, Object auth, boolean notify) throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        // Null entries keep their positions: for example, [n1, null, n3] comes back as [clone of
        // n1, null, clone of n3].
        Node[] ret = m_clientBridge.unlockNodes(refs, clientId, unwrapAuthentication(auth), notify);
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        for (int m=0; m < ret.length; m++) {
            if (ret[m] == null) {
                retl[m] = ret[m];
            } else {
                retl[m] = ret[m].clone(true);
            }
        }
        return retl;
    }
    
    @Override
    public void lockNodes(int[] refs, String clientId, Object auth) throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        // Nothing comes back from locking, so there is nothing to copy.
        m_clientBridge.lockNodes( refs, clientId, unwrapAuthentication(auth));
    }
    
    @Override
    public void lockGlobalVar(String name, Object authToken, String clientId) throws NodeLockedException, RepoException {
        // The read-only gate applies to global-variable locks as well as node locks.
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        m_clientBridge.lockGlobalVar( name, unwrapAuthentication(authToken), clientId);
    }
    
    @Override
    public Node[] lockNode (int refId, boolean desiredIsDirLock, String clientId, Object auth, boolean isRecurLock, boolean notify) throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        // The auth object is passed as received, without going through unwrapAuthentication. Null
        // entries in the result are kept, and the other nodes are cloned with clone(true).
        Node[] ret = m_clientBridge.lockNode(refId, desiredIsDirLock, clientId, auth, isRecurLock, notify);
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        for (int m=0; m < ret.length; m++) {
            if (ret[m] == null) {
                retl[m] = ret[m];
            } else {
                retl[m] = ret[m].clone(true);
            }
        }
        return retl;
    }
    
    @Override
    public int[] fetchRefIds(int[] refIds, boolean fetchLocked, boolean fetchObject )
    throws RepoException {
        // The id array is returned as received, not copied.
        int[] ret = m_clientBridge.fetchRefIds(refIds, fetchLocked, fetchObject);
        return ret;
    }

    @Override
    public Node[] fetchNodes( int[] refIds, boolean fetchLocked, Object auth)
    throws RepoException {
        // The caller's fetchLocked flag is passed to clone, whereas the reserve methods always
        // pass true. Any exception while copying becomes OperationFailedException.
        Node[] ret = m_clientBridge.fetchNodes(refIds, fetchLocked, unwrapAuthentication(auth));
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        try
        {
            for (int m=0; m < ret.length; m++) {
                if (ret[m] == null) {
                    retl[m] = ret[m];
                } else {
                    retl[m] = ret[m].clone(fetchLocked);
                }
            }
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage());
        }
        return retl;
    }
    
    @Override
    public Node[] getReferencingNodes( GlobalName name, Object auth)
    throws RepoException {
        // Copies use the no-argument clone, cast back to Node; null entries are kept in place.
        Node[] ret = m_clientBridge.getReferencingNodes(name, unwrapAuthentication(auth));
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        try
        {
            for (int m=0; m < ret.length; m++) {
                if (ret[m] == null) {
                    retl[m] = ret[m];
                } else {
                    retl[m] = (Node)ret[m].clone();
                }
            }
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage());
        }
        return retl;
    }
    
    @Override
    public Node[] fetchNodes( GlobalName[] names, boolean fetchLocked, 
                                            boolean createNonexistent, Object auth)
    throws RepoException {
        // Name-based counterpart of the refId fetchNodes; createNonexistent is forwarded unchanged
        // and copying follows the same fetchLocked rule.
        Node[] ret = m_clientBridge.fetchNodes(names, fetchLocked, createNonexistent, unwrapAuthentication(auth));
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        try
        {
            for (int m=0; m < ret.length; m++) {
                if (ret[m] == null) {
                    retl[m] = ret[m];
                } else {
                    retl[m] = ret[m].clone(fetchLocked);
                }
            }
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage());
        }
        return retl;
    }
    
    @Override
    public Node fetchNode( GlobalName name, boolean fetchLocked, 
                                             Object auth )
    throws RepoException {
        Node retl = null;
        // A null node is returned as null; otherwise one clone is made with the caller's
        // fetchLocked flag.
        Node ret = m_clientBridge.fetchNode(name, fetchLocked, unwrapAuthentication(auth));
        if (ret == null) return ret;
        return ret.clone(fetchLocked);
    }
    
    /**
     * Delegates to fetchNode with fetchLocked false, so it shares that method's null handling and
     * cloning.
     */
    @Override
    public Node fetchNodeLocker( GlobalName name, Object auth )
    throws RepoException {
        // The locker comes with every fetched node; the node's data is not needed.
        return fetchNode(name, false, auth);
    }
    
    /**
     * Fetch the given node and all its parents from the client bridge.
     * 
     * @return clones of the returned nodes; null entries are kept as null
     */
    @Override
    public Node[]
    fetchNodeAndParents( GlobalName name, int lockReqId, Object auth )
    throws RepoException
    {
    	// lockReqId is forwarded unchanged; the chain comes back with nulls kept and every other
    	// node copied with the no-argument clone.
    	Node[] ret = m_clientBridge.fetchNodeAndParents(name, lockReqId, unwrapAuthentication(auth));
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        try
        {
            for (int m=0; m < ret.length; m++) {
                if (ret[m] == null) {
                    retl[m] = ret[m];
                } else {
                    retl[m] = (Node)ret[m].clone();
                }
            }
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage());
        }   
        
        return retl;
    	
    }


    
    @Override
    public Node[] fetchNodeAndParents(int targetId, Object authToken) throws RepoException
    {
    	// Reference-id overload of the method above, with identical copying and exception mapping.
    	Node[] ret = m_clientBridge.fetchNodeAndParents(targetId, unwrapAuthentication(authToken));
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        try
        {
            for (int m=0; m < ret.length; m++) {
                if (ret[m] == null) {
                    retl[m] = ret[m];
                } else {
                    retl[m] = (Node)ret[m].clone();
                }
            }
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage());
        }   
        
        return retl;
    }
    
    @Override
    public GlobalName[] fetchNodeNames( int[] refIds, Object auth)
    throws RepoException {
        // Each name is rebuilt from its toString(false) form into a new GlobalName; a null entry
        // raises an exception that is reported as OperationFailedException.
        GlobalName[] ret = m_clientBridge.fetchNodeNames(refIds, unwrapAuthentication(auth));
        if (ret == null) return ret;
        GlobalName[] retl = new GlobalName[ret.length];
        try
        {
            for (int m=0; m < ret.length; m++) {
                retl[m] = new GlobalName((ret[m]).toString(false));
            }
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage());
        }

        return retl;
    }
    
    @Override
    public Node[] fetchMissingParents(int[] refIds, int[] path, Object auth)
    throws RepoException {
        // Null entries are preserved and the other nodes are cloned, mirroring
        // fetchNodeAndParents.
        Node[] ret = m_clientBridge.fetchMissingParents(refIds, path, unwrapAuthentication(auth));
        if (ret == null) return ret;
        Node[] retl = new Node[ret.length];
        try
        {
            for (int m=0; m < ret.length; m++) {
                if (ret[m] == null) {
                    retl[m] = ret[m];
                } else {
                    retl[m] = (Node)ret[m].clone();
                }
            }
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage());
        }
        return retl;
    }
    
    @Override
    public List fetchMissingChildren(int refId, int[] path, boolean fetchLocked, Object auth)
    throws RepoException {
        // The list may mix Integer ids and Node objects. Nulls are kept, Integers are re-boxed,
        // Nodes are cloned with fetchLocked, and any other type is dropped. For example, [5, node,
        // "x"] becomes [5, clone of node], so the result can be shorter than the input.
        List retlist = m_clientBridge.fetchMissingChildren(refId, path, fetchLocked, unwrapAuthentication(auth));
        if (retlist == null) return retlist;
        ArrayList newRet = new ArrayList();
        for (Object object : retlist) {
            if (object == null) {
                newRet.add(object);
            } else if (object instanceof Integer) {
                newRet.add(new Integer(((Integer)object).intValue()));
            } else if (object instanceof Node) {
                newRet.add(((Node)object).clone(fetchLocked));
            }
        } 
        return newRet;
    }
    
    @Override
    public CommitInfo commit(CommitData commitData, boolean applyLocally, Object auth)
    throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        // The arrays stay null when the corresponding part of the commit result is absent, and the
        // rebuilt CommitInfo receives them as null.
        GlobalVar[] globalvars = null;
        Node[] nodevars = null;
        CommitInfo ret = m_clientBridge.commit(commitData, applyLocally, unwrapAuthentication(auth));
        if (ret == null) return ret;
        GlobalVar[] vars = ret.getGlobalVars();
        if (vars != null) {
            globalvars = new GlobalVar[vars.length];
            try
            {
                for (int i=0; i<vars.length; i++) {
                    if (vars[i] == null) {
                        globalvars[i] = vars[i];
                    } else {
                        globalvars[i] = (GlobalVar)vars[i].clone();
                    }
                }
            } catch (CloneNotSupportedException e) {
                // A GlobalVar that refuses to clone aborts the whole copy with
                // OperationFailedException.
                throw new OperationFailedException(e.getMessage());
            }
        }
        
        // The node skeleton is copied the same way as the variables, with nulls kept at their
        // positions.
        Node[] sevars = ret.getNodeSkeleton();
        if (sevars != null) {
            nodevars = new Node[sevars.length];
            try
            {
                for (int i=0; i<sevars.length; i++) {
                    if (sevars[i] == null) {
                        nodevars[i] = sevars[i];
                    } else {
                        nodevars[i] = (Node)sevars[i].clone();
                    }
                }
            } catch (CloneNotSupportedException e) {
                throw new OperationFailedException(e.getMessage());
            }
        }
        // The commit number and last-modified value are copied as-is; only the arrays are replaced
        // by copies.
        return new CommitInfo(ret.getCommitNumber(), ret.getLastMod(), nodevars, globalvars);
    }
    
    @Override
    public SkeletonInfo rollback( String clientId, Object auth)
    throws RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        GlobalVar[] globalvars = null;
        Node[] nodevars = null;
        // Same copy pattern as commit, except that the nodes come from getNodes and no
        // last-modified value is carried.
        SkeletonInfo ret = m_clientBridge.rollback(clientId, unwrapAuthentication(auth));
        if (ret == null) {
            return ret;
        }
        GlobalVar[] vars = ret.getGlobalVars();
        if (vars != null) {
            globalvars = new GlobalVar[vars.length];
            try
            {
                for (int i=0; i<vars.length; i++) {
                    if (vars[i] == null) {
                        globalvars[i] = vars[i];
                    } else {
                        globalvars[i] = (GlobalVar)vars[i].clone();
                    }
                }
            } catch (CloneNotSupportedException e) {
                throw new OperationFailedException(e.getMessage());
            }
        }
        
        Node[] sevars = ret.getNodes();
        if (sevars != null) {
            nodevars = new Node[sevars.length];
            try
            {
                for (int i=0; i<sevars.length; i++) {
                    if (sevars[i] == null) {
                        nodevars[i] = sevars[i];
                    } else {
                        nodevars[i] = (Node)sevars[i].clone();
                    }
                }
            } catch (CloneNotSupportedException e) {
                throw new OperationFailedException(e.getMessage());
            }
        }
        
        // The rebuilt SkeletonInfo holds the rollback's commit number together with the copied
        // arrays.
        return new SkeletonInfo( ret.getCommitNumber(), nodevars, globalvars);    }
    
    @Override
    public void reload()
    throws RepoException {
        // Reload is always refused, whatever the server state.
        throw new NotAllowedException("Can not force a reload of a remote server");
    }
    
    @Override
    public String getInstanceName() {
        // Returns the server name from the constructor or from setInstanceName, not the
        // instanceName key in the InstanceInfo.
        return m_serverName;
    }
    
    @Override
    public void setInstanceName(String instanceName) {
        // Only this field changes; the InstanceInfo keeps the values set in the constructor.
        m_serverName = instanceName;
    }
    
    /**
     * The callback is ignored and never invoked.
     */
    @Override
    public void setOpWaitCallback( RepoOpWaitCb cbFunction) {
    }

	@Override
	public void setOperationTimeout(int millis) {
		// The timeout goes to the client bridge and, unless it has been destroyed, to the server
		// bridge; the getter below reads only the client bridge.
		m_clientBridge.setOperationTimeout(millis);
		if(m_serverBridge != null){
			m_serverBridge.setOperationTimeout(millis);
		}

	}

	@Override
	public int getOperationTimeout() {
		return m_clientBridge.getOperationTimeout();
	}

	/**
	 * The retry count is ignored, and its getter always reports 0.
	 */
	@Override
	public void setNumberOfOperationRetries(int value) {
		
	}

	@Override
	public int getNumberOfOperationRetries() {
		return 0;
	}
    
    @Override
    public InstanceInfo getInstanceInfo() {
    	if(m_instanceInfo == null){
    		return null;
    	}
    	 // A clone is returned, so changes made by the caller do not reach this bridge's instance
    	 // info.
    	 return (InstanceInfo) m_instanceInfo.clone();
    }
    
    @Override
    public void destroy() {
        // Teardown order is server bridge, then dispatch thread, then queue. An exception in any
        // step skips the later steps in this block, but the client bridge is still released below.
        try
        {
            if (m_serverBridge != null) {
                m_serverBridge.destroy();
                m_serverBridge = null;
            }
            
            if(dispatchThread != null){
                // terminate is called before interrupt; clearing each reference lets a second
                // destroy skip steps already done.
                dispatchThread.terminate();
                dispatchThread.interrupt();
            	dispatchThread = null;
            }
            if(queue != null){
            	queue.destroy();
            	queue = null;
	    }
            
        } catch (Exception e) {
            ; // ignore
        }
        if (m_clientBridge != null) {
            try
            {
                // AbstractMethodError arises when the loaded client bridge class has no
                // implementation of dropData, and it is ignored here.
                m_clientBridge.dropData();
            } catch (AbstractMethodError ae) {
            	; // ignore
            }
        }
        // After this, every forwarding method would hit a null field, so destroy must be the last
        // call on this object.
        m_clientBridge = null;
    }
    
    /**
     * Return clones of all variables in the global mapping table.
     * 
     * @throws RepoException when a problem occurs during processing
     */
    @Override
    public GlobalVar[] getAllGlobalVarVals(String authToken) throws RepoException  {
        GlobalVar[] globalvars = null;
        // The token here is a String and goes through without unwrapAuthentication; nulls are kept
        // and the other variables are cloned.
        GlobalVar[] ret = m_clientBridge.getAllGlobalVarVals(authToken);
        if (ret == null) return ret;
        globalvars = new GlobalVar[ret.length];
        try
        {
            for (int i=0; i<ret.length; i++) {
                if (ret[i] == null) {
                    globalvars[i] = ret[i];
                } else {
                    globalvars[i] = (GlobalVar)ret[i].clone();
                }
            }
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage());
        }
        return globalvars;
    }
    
    /**
     * Return the names of all variables in the global mapping table.
     * 
     * @throws RepoException when a problem occurs during processing
     */
    @Override
    public String[] getAllGlobalVars(String authToken) throws RepoException  {
        // The name array comes back from the client bridge as received, without a copy.
        return m_clientBridge.getAllGlobalVars(authToken);
    }
    
    /**
     * Return the value of the specified Global Variable.
     */
    @Override
    public String getGlobalVar(String name, String authToken) throws RepoException  {
        return m_clientBridge.getGlobalVar(name, authToken);
    }

    /**
     * Remove a global variable definition.
     */
    @Override
    public void removeGlobalVar(String name, Object authToken, String clientId)
    throws NodeLockedException,OperationFailedException,RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        // The read-only check above guarantees that the removal is never forwarded while the
        // server is read-only.
        m_clientBridge.removeGlobalVar(name, unwrapAuthentication(authToken), clientId);
    }
    
    /**
     * Set the value of a global variable.
     */
    @Override
    public void setGlobalVar(String name, String value, Object authToken, String clientId)
    throws NodeLockedException,NotAllowedException,OperationFailedException,RepoException {
        // make sure the server is not in read-only mode
        if ( m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
        
        // The value is forwarded only when the server is writable; the auth object is unwrapped
        // first.
        m_clientBridge.setGlobalVar( name, value, unwrapAuthentication(authToken), clientId);
    }
    
    /**
     * Return the names of all security resources in the system.
     * 
     * @exception RepoException if a repository exception occurs.
     */
    @Override
    public String[] getAllResources( String filter, Object auth) throws RepoException
    {
        // The filter and the unwrapped auth are forwarded, and the name array is returned as
        // received.
        return m_clientBridge.getAllResources(filter, unwrapAuthentication(auth));
    }

    /**
     * Return the names of all security users in the system.
     * 
     * @exception RepoException if a repository exception occurs.
     */
    @Override
    public String[] getAllUsers( String filter, Object auth) throws RepoException
    {
        return m_clientBridge.getAllUsers(filter, unwrapAuthentication(auth));
    }
    
    @Override
    public PermissionInfo[] getACL(int refId, String methodName, Object auth) throws RepoException {
		// A MemoryAuthenticationToken is first exchanged for the client bridge's authentication
		// statement built from its username and password; the result then passes through
		// unwrapAuthentication.
		if (auth instanceof MemoryAuthenticationToken) {
			auth = m_clientBridge.getAuthStatement(((MemoryAuthenticationToken)auth).getUsername(),
						((MemoryAuthenticationToken)auth).getPassword());
		}
        PermissionInfo[] ret = m_clientBridge.getACL(refId, methodName, unwrapAuthentication(auth));
        if (ret == null) return ret;
        // Each PermissionInfo is rebuilt from its privilege, ACL and rule path. A null entry
        // becomes a PermissionInfo with three null fields rather than staying null, so [p, null]
        // returns two non-null objects.
        PermissionInfo[] retl = new PermissionInfo[ret.length];
        for (int i=0; i<retl.length; i++) {
            if (ret[i] == null)
                retl[i] = new PermissionInfo(null, null, null);
            else
                retl[i] = new PermissionInfo(ret[i].getPriv(), ret[i].getACL(), ret[i].getRulePath());
        }
        
        return retl;
    }
    
    @Override
    public PermissionInfo[] getAllACL(String refId, Object auth, boolean fetchRule) throws RepoException {
		// Same token exchange and rebuilding as getACL; fetchRule is forwarded unchanged.
		if (auth instanceof MemoryAuthenticationToken) {
			auth = m_clientBridge.getAuthStatement(((MemoryAuthenticationToken)auth).getUsername(),
						((MemoryAuthenticationToken)auth).getPassword());
		}
        PermissionInfo[] ret = m_clientBridge.getAllACL(refId, unwrapAuthentication(auth), fetchRule);
        if (ret == null) return ret;
        PermissionInfo[] retl = new PermissionInfo[ret.length];
        for (int i=0; i<retl.length; i++) {
            if (ret[i] == null)
                retl[i] = new PermissionInfo(null, null, null);
            else
                retl[i] = new PermissionInfo(ret[i].getPriv(), ret[i].getACL(), ret[i].getRulePath());
        }
        return retl;
    }
    
    @Override
    public void lockRule(int refId, String rulePath, String ruleMethodName, Object auth, boolean isRecurLock) throws RepoException {
        // make sure the server is not in read-only mode
        if (m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
    	// The token exchange happens only after the read-only check has passed.
    	if (auth instanceof MemoryAuthenticationToken) {
    		auth = m_clientBridge.getAuthStatement(((MemoryAuthenticationToken)auth).getUsername(),
    					((MemoryAuthenticationToken)auth).getPassword());
    	}
        m_clientBridge.lockRule( refId, rulePath, ruleMethodName, unwrapAuthentication(auth), isRecurLock);
    }

    @Override
    public void reserveRule(int refId, String rulePath, String ruleMethodName, Object auth) throws RepoException {
        // Rule reservation is refused in read-only mode before any token exchange.
        if (m_clientBridge.isGlobalStateReadOnly()) {
            throw new RepoException("Server in read_only mode");
        }
    	if (auth instanceof MemoryAuthenticationToken) {
    		auth = m_clientBridge.getAuthStatement(((MemoryAuthenticationToken)auth).getUsername(),
    					((MemoryAuthenticationToken)auth).getPassword());
    	}
    	m_clientBridge.reserveRule( refId, rulePath, ruleMethodName, unwrapAuthentication(auth));
    }
    
    @Override
    public String[] fetchIndividualNodeNames( int[] refIds, Object auth)
    throws RepoException {
        // Names come back as plain strings, forwarded without a copy.
        return m_clientBridge.fetchIndividualNodeNames(refIds, unwrapAuthentication(auth));
    }
    
    /**
     * Monitoring is not supported: start and stop do nothing, and getMonitor always returns null.
     */
    @Override
    public void        startMonitor( Monitor monitor) {

    }
    
    @Override
    public void        stopMonitor() {

    }
    
    @Override
    public RepoPerformanceMonitor getMonitor() {
        RepoPerformanceMonitor mon = null;
		return mon;
    }
    
    @Override
    public Object getAuthenticationStatement(String username, String password) throws RepoException {
    	// Forwarded directly; this is the call the ACL and rule methods use indirectly when they
    	// exchange a MemoryAuthenticationToken.
    	return m_clientBridge.getAuthenticationStatement(username, password);
    }
    
    /**
     * Both version setters need the ServerBridge, which destroy sets to null.
     */
    public void setServerVersion(int version ) {
        m_serverBridge.setServerVersion( version);
    }

    public void setVersion( Version version ) {
        m_serverBridge.setVersion( version);
    }
    
    public boolean isServerStateChanged() {
        // Reads the ServerBridge's flag directly; callers poll it here and clear it with
        // resetServerStateChanged.
        return m_serverBridge.masterServerStateChanged;
    }
    
    public void resetServerStateChanged() {
        m_serverBridge.masterServerStateChanged = false;
    }

    /**
     * Needs the queue field to be set first; the constructor calls this only after creating the
     * queue.
     */
    private void startDispatchThread() {
        dispatchThread = new QueueDispatchThread(queue);
        dispatchThread.start();
    }
    
    /**
     * A MemoryAuthenticationToken is returned unchanged even if it is also an
     * AuthenticationWrapper. Any other AuthenticationWrapper is replaced by its inner auth object.
     * Anything else, including null, is returned as given.
     */
    private Object unwrapAuthentication(Object auth) {
        if (auth instanceof MemoryAuthenticationToken) {
            return auth;
        }
        if (auth instanceof AuthenticationWrapper) {
            return ((AuthenticationWrapper) auth).getAuth();
        }
        return auth;
    }
    
    /**
     * Defaults to false, so both security checks pass until setUseAuth(true) is called.
     */
    boolean m_useAuth = false;
    boolean m_resyncId = false;
}
