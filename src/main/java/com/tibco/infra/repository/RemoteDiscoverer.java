/*
 * Talks to remote repository servers over Rendezvous. It discovers servers and their instances by
 * broadcast, and sends instance-management, security, state-change and variable requests to one
 * named server. Each request creates an inbox listener on the shared queue, sends with that inbox
 * as reply subject, then waits on a lock with a timeout. Meanwhile the queue's dispatch thread
 * calls onMsg, whose handlers store the reply in shared fields and notify the waiter. An expired
 * authentication is detected from the reply text and retried once. A heartbeat thread wakes a
 * waiting request when heartbeats stop.
 */
package com.tibco.infra.repository;

import com.tibco.infra.base.Version;
import com.tibco.repo.AuthenticationWrapper;
import com.tibco.repo.GlobalVar;
import com.tibco.repo.QueueDispatchThread;
import com.tibco.repo.RefCntRvTransport;
import com.tibco.repo.Remote;
import com.tibco.repo.RepoBanner;
import com.tibco.repo.RepoTibrvRvaTransport;
import com.tibco.repo.RepoTibrvRvdTransport;
import com.tibco.repo.StreamRepoServer;
import com.tibco.repo.Utilities;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ContextFactory;
import com.tibco.security.ObfuscationEngine;
import com.tibco.security.SignedAuthenticationStatement;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Registered as the callback of every listener it creates, including the heartbeat listener. All
 * replies therefore arrive in onMsg on one dispatch thread, and are told apart by listener
 * identity and by the "op" field.
 */
class RemoteDiscoverer implements TibrvMsgCallback, Discoverer {
    /**
     * Connects through a RepoTibrvRvaTransport on the given service and numeric network port, then
     * starts the dispatch thread and the heartbeat thread. The heartbeat listener is created last
     * because it needs the queue and the assigned transport field. Any failure before the timeouts
     * are stored is rethrown as OperationFailedException.
     */
    public RemoteDiscoverer(String username, String discoverySubject, String rvService, String rvNetwork, int discoveryTimeout, int requestTimeout, int initialHeartbeatInterval) 
            throws OperationFailedException {
        
        this.username = username;

        // set global heartbeat interval
        this.initialHeartbeatInterval = initialHeartbeatInterval;
        
        // A null network falls back to "7600". The value must parse as an int at the transport
        // call; a NumberFormatException there is caught below and wrapped like any other setup
        // failure.
        if (null == rvNetwork) {
            rvNetwork = "7600";
        }

        RepoTibrvRvaTransport transport = null;
        try {
            Tibrv.open();

            transport = new RepoTibrvRvaTransport(rvService, Integer.parseInt(rvNetwork));
            // A reference-counted transport gets one count for this discoverer. destroy() gives it
            // back and destroys the transport only when the count reaches zero.
            if (transport != null && transport instanceof RefCntRvTransport) {
                ((RefCntRvTransport)transport).increase();
            }

            // The queue is dispatched by startDispatch, so from here on listener callbacks run on
            // that dispatch thread rather than on the caller's thread.
            queue = new TibrvQueue();
            startDispatch();
        } catch (Exception e) {
            throw new OperationFailedException("error creating discoverer network session\n" + e.getMessage(), e);
        }

        this.discoveryTimeout = discoveryTimeout;
        this.requestTimeout = requestTimeout;
        this.discoverySubject = discoverySubject;
        this.transport = transport;
        syncLock = new Object();
        stateLock = new Object();
        // The thread starts with the configured interval in milliseconds. Server discovery replies
        // and start requests may later change that interval.
        HBNotifyThread = new heartbeatNotifyThread(this.initialHeartbeatInterval);
        HBNotifyThread.start();
        //
        // catch any heartbeat messages coming from this host
        try {
            // The wildcard subject receives heartbeats from every server. If listener creation
            // fails the field stays null: heartbeats then never reach HBNotifyThread, but its
            // timeout check keeps running.
            heartbeatListener = new TibrvListener(queue, this, this.transport,"com.tibco.repo.serverHeartbeat.>", null);
        } catch( Exception e ) { 
            // do nothing, no listener.
        }
    }

    /**
     * Same setup as the other constructor, but through a RepoTibrvRvdTransport reached via a
     * daemon subject, with an optional daemon timeout string.
     */
    public RemoteDiscoverer(String username, String discoverySubject, String rvService,
                            String rvNetwork, String daemonSubject, String daemonHost, String daemonPort, 
                            String daemonTimeout,int discoveryTimeout, int requestTimeout, int initialHeartbeatInterval) throws OperationFailedException {

        this.username = username;

        // set global heartbeat interval
        this.initialHeartbeatInterval = initialHeartbeatInterval;
        
        // A daemon subject is built only when none is given; when one is given, host and port are
        // not used at all. Example: host "localhost" with port null gives "tcp:7500", and host
        // "hostA" with port "7600" gives "tcp:hostA:7600".
        if (null == daemonPort) {
            daemonPort = "7500";
        }
        if (null == daemonSubject) {
            if ((null != daemonHost)
                    && (daemonHost.equalsIgnoreCase("localhost")
                            || daemonHost.equalsIgnoreCase("127.0.0.1"))) {
                daemonHost = null;
            }
            if (null == daemonHost) {
                daemonSubject = "tcp:" + daemonPort;
            } else {
                daemonSubject = "tcp:" + daemonHost + ":" + daemonPort;
            }
        }

        RepoTibrvRvdTransport transport = null;
        try {            
            Tibrv.open();

            // The daemon timeout is passed only when set; otherwise the transport constructor
            // without it is chosen.
            if(null == daemonTimeout)
                transport = new RepoTibrvRvdTransport(rvService,rvNetwork,daemonSubject); 
            else
                transport = new RepoTibrvRvdTransport(rvService,rvNetwork,daemonSubject,daemonTimeout);      
            if (transport != null && transport instanceof RefCntRvTransport) {
                ((RefCntRvTransport)transport).increase();
            }

            queue = new TibrvQueue();
            startDispatch();
        } catch (Exception e) {
            throw new OperationFailedException("error creating discoverer network session\n" + e.getMessage(), e);
        }
        this.discoveryTimeout = discoveryTimeout;
        this.requestTimeout = requestTimeout;
        this.discoverySubject = discoverySubject;
        this.transport = transport;
        syncLock = new Object();
        stateLock = new Object();
        HBNotifyThread = new heartbeatNotifyThread(this.initialHeartbeatInterval);
        HBNotifyThread.start();
        //
        // catch any heartbeat messages coming from this host
        try {
            heartbeatListener = new TibrvListener(queue, this, this.transport,"com.tibco.repo.serverHeartbeat.>", null);
        } catch( Exception e ) { 
            // do nothing, no listener.
        }
    }

    /**
     * Tears down in dependency order: heartbeat thread, heartbeat listener, dispatch thread,
     * queue, this discoverer's transport reference, then the Tibrv environment. All steps share
     * one try block, so the first step that throws skips the rest and its exception is swallowed.
     */
    @Override
    public void destroy() {
        try {
            if(null != HBNotifyThread)
            {
                // Clearing alive ends the run loop. The interrupt cuts the current sleep short, so
                // the thread exits without waiting a full interval.
                HBNotifyThread.alive = false;
                HBNotifyThread.interrupt();
                HBNotifyThread = null;
            }
            if(null != heartbeatListener)
            {
                heartbeatListener.destroy();
                heartbeatListener = null;
            }
            dispatchThread.terminate();
            dispatchThread.interrupt();
            queue.destroy();
            if (transport != null && transport instanceof RefCntRvTransport) {
                if (((RefCntRvTransport)transport).decrease() == 0)
                    transport.destroy();
            }
            Tibrv.close();
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public TibrvNetTransport getTransport() {
        return transport;
    }

    @Override
    public InstanceInfo[] discoverInstances() throws OperationFailedException {
        return discoverInstances(null);
    }

    /**
     * With an instance name, discovery returns as soon as a reply with that name arrives. With
     * null, it collects every reply for the full discovery timeout. Both paths strip
     * substitution-variable keys from the results.
     */
    @Override
    public InstanceInfo[] discoverInstances(String instanceId) throws OperationFailedException {
		return findInstances(instanceId, true);
	}

	/**
	 * this api is used to find instances on a given server
	 */
	@Override
	public InstanceInfo[] discoverInstances(String instanceId, String serverId) throws OperationFailedException {
	    // The instanceId is passed as the context argument of findInstances. It is therefore sent
	    // as the "userid" field only when serverId is also non-null. No wait name is set, so this
	    // call always waits the full discovery timeout.
	    return findInstances(null, true, instanceId, serverId);
	}

	/**
	 * @param strip - used to strip off substitution variable info
	 */   
    private InstanceInfo[] findInstances(String instanceId, boolean strip) throws OperationFailedException {
        // Delegates with no context and no server id, so the discovery request never carries a
        // "userid" field.
        return findInstances(instanceId, strip, null, null);
    }

    /**
     * Broadcasts one discovery request to discoverySubject and returns every instance that
     * handleInstanceReply adds to instanceResults. Collection stops at the timeout, or earlier
     * when a reply named instanceId triggers notify. The vector and waitName are fields read by
     * the dispatch thread, so each call replaces what the previous call set.
     */
    private InstanceInfo[] findInstances(String instanceId, boolean strip, String context, String serverId) throws OperationFailedException {
        TibrvListener listener;
        try {
            String inboxSubject = transport.createInbox();
            // Inbox subjects must be ASCII. A non-ASCII one throws here, and because it is caught
            // below it is reported with the listener-creation message.
            if (!ServerInfo.isAsciiSubject(inboxSubject)) {
                throw new OperationFailedException("error subject for inboxSubject includes non ASCII character");
            }
            listener = new TibrvListener(queue, this, transport, inboxSubject, null);
        } catch (Exception e) {
            throw new OperationFailedException("error creating instance discoverer network listener\n" + e.getMessage());
        }

        // A fresh vector for each call. handleInstanceReply adds to whatever vector this field
        // holds when the reply is dispatched.
        instanceResults = new Vector();
        // The vector's monitor is held from send through wait. handleInstanceReply synchronizes on
        // the same vector, so it cannot add a reply until wait releases the monitor, and no reply
        // is lost between send and wait.
        synchronized (instanceResults) {
            this.waitName = instanceId;
            try {
                TibrvMsg msg = makeDiscoverInstancesMsg(context, serverId);
                msg.setSendSubject(discoverySubject);
                msg.setReplySubject(listener.getSubject());
                transport.send(msg);
            } catch (Exception e) {
                listener.destroy();
                throw new OperationFailedException("error sending instance discovery request\n" + e.getMessage());
            }

            try {
				// Object.wait treats 0 as "until notified", so a discoveryTimeout of 0 blocks
				// until a matching name arrives. An interrupt ends the wait early and is ignored,
				// and the results gathered so far are returned.
				instanceResults.wait(discoveryTimeout);
			} catch (InterruptedException e) {
			}
            
            // The listener is destroyed before the results are copied, so this inbox stops
            // delivering replies while the array is built.
            listener.destroy();
        }
        
        synchronized (instanceResults) {
            InstanceInfo[] instances = new InstanceInfo[instanceResults.size()];
            if (instanceResults.size() > 0) {
                instanceResults.copyInto(instances);
            }
            // Every returned instance is marked remoteRV. With strip set, keys beginning with the
            // global substitution-variable prefix are removed from it.
            for (int i = 0; i < instances.length; i++) {
                instances[i].setProperty("instanceType", "remoteRV");
                
                if (strip) {
                    stripSubstitutionVars(instances[i]);
                }
            }
            
            return instances;
        }
    }

    /**
     * Collects every server that answers within the discovery timeout. The result vector is kept
     * afterwards, and setState relies on it as its list of known servers.
     */
    @Override
    public ServerInfo[] discoverServers() throws OperationFailedException {
        return discoverServers(null);
    }

    /**
     * The context is sent as "userid" only when serverId is also non-null. No wait name is set, so
     * the full timeout always elapses.
     */
    @Override
    public ServerInfo[] discoverServers(String context, String serverId) throws OperationFailedException {
        return findServers(null, context, serverId);
    }

	/**
	 * With a name, the wait ends as soon as that server's reply arrives. Afterwards findServers
	 * drops the result vector.
	 */
	@Override
	public ServerInfo[] discoverServers(String waitName) throws OperationFailedException {
		return findServers(waitName, (String)null, (String)null);
    }
    
    /**
     * Server discovery goes to the fixed SERVER_DISCOVERY_SUBJECT, not to discoverySubject.
     * handleServerInfoReply parses each reply, adds the server to serverResults, and notifies when
     * the server name equals waitName.
     */
    private ServerInfo[] findServers(String waitName, String context, String serverId) throws OperationFailedException {
        TibrvListener listener;
        try {
            String inboxSubject = transport.createInbox();
            if (!ServerInfo.isAsciiSubject(inboxSubject)) {
                throw new OperationFailedException("error subject for inboxSubject includes non ASCII character");
            }
            listener = new TibrvListener(queue, this, transport, inboxSubject, null);
        } catch (Exception e) {
            throw new OperationFailedException("error creating server discoverer network listener\n" + e.getMessage());
        }

        serverResults = new Vector();
        // Holding the vector's monitor from send to wait keeps handleServerInfoReply, which
        // synchronizes on the same vector, from adding a server before the caller is waiting.
        synchronized (serverResults) {
            this.waitName = waitName;
            try {
                TibrvMsg msg = makeDiscoverServersMsg(context, serverId);
                msg.setSendSubject(SERVER_DISCOVERY_SUBJECT);
                msg.setReplySubject(listener.getSubject());
                transport.send(msg);
            } catch (Exception e) {
                listener.destroy();
                throw new OperationFailedException("error sending server discovery request\n" + e.getMessage());
            }

            try {
				serverResults.wait(discoveryTimeout);
			} catch (InterruptedException e) {
			}
            
            listener.destroy();
        }
        
        synchronized (serverResults) {
            ServerInfo[] servers = new ServerInfo[serverResults.size()];
            if (serverResults.size() > 0) {
                serverResults.copyInto(servers);
            }
            // After a named lookup the field is cleared, so the next setState runs a fresh full
            // discovery instead of using this partial list. Replies arriving after that are
            // dropped. An unnamed discovery leaves the vector in place.
            if (null != waitName) {
                serverResults = null;
            }
            return servers;
        }
    }

    /**
     * Asks a named server to change state and waits for a reply from every discovered entry with
     * that name. The method is synchronized, so only one state change is in flight per discoverer;
     * the shared counters and context numbers depend on this. The result is true only when the
     * final reply text is "ok"; no reply, or any other text, becomes OperationFailedException.
     */
    @Override
    public synchronized boolean setState(String state, String serverName, Object auth)
            throws OperationFailedException {
        ServerInfo server = null;
        // Counters are reset for each call. handleContextReply increments receivedReplies and
        // notifies stateLock when it reaches expectedReplies.
        expectedReplies = 0;
        receivedReplies = 0;

        // Uses the server list left by an earlier unnamed discovery as a cache, and discovers only
        // when none is held.
        if (serverResults == null) {
            discoverServers();
        }
        if (serverResults == null) {
            return false;
        }

        // find matching server
        for (int i = 0; i < serverResults.size(); i++) {
            ServerInfo si = (ServerInfo)serverResults.elementAt(i);
            if (si.getName().equals(serverName)) {
                server = si;
                expectedReplies++;
            }
        }
        // Each discovered entry with the requested name added one expected reply. Example: two
        // entries named "X" give expectedReplies 2, so stateLock is notified only after the second
        // matching reply. With no match, one reply is still expected and server stays null.
        if (expectedReplies == 0) {
            expectedReplies = 1;
        }

        // Before sending, a wrapper that already holds a statement gets a freshly requested one. A
        // null result from getAuthenticationStatement leaves the old statement in place.
        if (auth != null && server != null && auth instanceof AuthenticationWrapper
            && ((AuthenticationWrapper)auth).getAuth() != null) {
            AuthenticationWrapper wrapper = (AuthenticationWrapper)auth;
            Object newAuth;
            try {
                newAuth = getAuthenticationStatement(server, wrapper.getUsername(), wrapper.getPassword());
            } catch (Exception e) {
                throw new OperationFailedException("Failed in getting a new authentication statement : " + e.getMessage());
            }
            if (newAuth != null) {                
                wrapper.setAuth(newAuth);
            }
        }
        
        TibrvListener listener;
        TibrvMsg msg = makeStateChangeMsg(state, auth);
        // maxContext starts at -1, so the first call uses context 0 and omits the field;
        // handleContextReply reads a missing context as 0, so those replies still match. Later
        // calls use positive numbers, which are sent. Example: after a server reports maxContext
        // 5, the next call uses context 6.
        currentContext = ++maxContext;
        try {
			if (maxContext > 0) {
				msg.add("context", currentContext);
			}
			String inboxSubject = transport.createInbox();
			if (!ServerInfo.isAsciiSubject(inboxSubject)) {
				throw new OperationFailedException(
						"error subject for inboxSubject includes non ASCII character");
			}
			listener = new TibrvListener(queue, this, transport, inboxSubject, null);
        } catch (Exception e) {
            throw new OperationFailedException("error creating server discoverer network listener\n" + e.getMessage());
        }

        // Cleared before sending so that a result left over from an earlier call cannot be
        // mistaken for this one. handleStateChangeReply fills it.
        stateReply = null;
        synchronized (stateLock) {
            try {
                // Example: serverName "alpha" gives com.tibco.repo.alpha.state.change.request.
                // Unlike other requests, this subject does not use the instance-management prefix.
                msg.setSendSubject("com.tibco.repo." + serverName
                    + ".state.change.request");
                msg.setReplySubject(listener.getSubject());
                transport.send(msg);
            } catch (Exception e) {
                listener.destroy();
                throw new OperationFailedException("error sending instance management request\n" + e.getMessage());
            }

            try {
				// State changes wait eight times the discovery timeout; 5000 ms gives 40000 ms.
				// Waiting on stateLock releases it, so handleContextReply can count replies.
				stateLock.wait(discoveryTimeout * 8);
			} catch (InterruptedException e) {
			}
            listener.destroy();
        }
        
        // Only the stored text decides the result. A timeout with fewer than the expected replies
        // still succeeds if the stored text is "ok".
        if (stateReply == null) {
            throw new OperationFailedException("no response from server " + serverName);
        } else if (!stateReply.equals("ok")) {
            throw new OperationFailedException(stateReply);
        }

        return true;
    }

    /**
     * Fills the server-derived properties of an instance without sending anything: the validated
     * server name, the fixed request prefix and the security flag. The flag is copied only when it
     * reads true or false, ignoring case; any other value is left off the instance.
     */
    @Override
    public void addInstanceInfoDefaults(ServerInfo server, InstanceInfo instance)
            throws OperationFailedException {
        String name = server.getName();
        if (name == null) {
            throw new OperationFailedException("server information is missing server name");
        } else if (!ServerInfo.isValidServerName(name)) {
            throw new OperationFailedException("server name \"" + name + "\" is invalid");
        }

        instance.setProperty("serverName", name);
        // add request subject prefix
        instance.setProperty("requestSubjectPrefix", "com.tibco.repo");
        // SECURITY - get security enabled flag
        String securityEnabled = server.getProperty("isSecurityEnabled");
        if ((null != securityEnabled) && (!securityEnabled.equals("")) 
           && (securityEnabled.equalsIgnoreCase("true") || securityEnabled.equalsIgnoreCase("false"))) {
        	instance.setProperty("isSecurityEnabled", securityEnabled);
        }
    }

    /**
     * Validates the server and instance names, sets serverName on the caller's instance, and sends
     * the instance properties as pairs plus optional groups. dirName and fileType are removed from
     * the caller's object before the pairs are built, so they are never sent and are gone from the
     * instance afterwards.
     */
    @Override
    public void createNewInstance(ServerInfo server, Object auth, InstanceInfo instance, String[] grp)
            throws OperationFailedException {
        String name = server.getName();
        if (name == null) {
            throw new OperationFailedException("server information is missing server name");
        } else if (!ServerInfo.isValidServerName(name)) {
            throw new OperationFailedException("server name \"" + name + "\" is invalid");
        }
        instance.setProperty("serverName", name);

        String instanceName = instance.getName();
        // Null and empty names are rejected, and a name must pass the same ASCII check used for
        // subjects.
        if (instanceName == null || instanceName.equals("")) {
			throw new OperationFailedException("instance name must be specified as a non-empty value");
        } else if (!ServerInfo.isAsciiSubject(instanceName)) {
            throw new OperationFailedException("Only ASCII characters are supported in instance names.  "+instanceName+" is illegal");
        }
        instance.remove("dirName");
        instance.remove("fileType");
        sendWithRetry(server, makeCreateMsg(auth, instance, grp), auth);
    }

	/**
	 * Requests a signed statement for the credentials and returns the first element of the reply
	 * data. For op 32 replies, handleReplyData builds that data as a one-element array.
	 * isAtLeast51 may itself send a version request when the entry lacks a version, and its answer
	 * selects the password encoding. No wrapper is passed, so an expired-auth reply here is not
	 * retried.
	 */
	@Override
	public Object getAuthenticationStatement(ServerInfo server, String username, String password) throws OperationFailedException, RepoSecurityException {
	    Object[] auths;	    
	    if (null == server) //shouldn't happen
	    	throw new OperationFailedException("Failed in getting an authentication statement, could not contact server");
	    
	    if (isAtLeast51(server))
	    	auths = sendRequestWithRetry(server, makeAuthenticationMsg(username, password, true), null);
	    else 
	    	auths = sendRequestWithRetry(server, makeAuthenticationMsg(username, password, false), null);
	    if (auths != null && auths.length > 0)
			return auths[0];
		else
		    // Should not get here
			throw new OperationFailedException("Failed in getting an authentication statement");
	}

    /**
     * The reply text decides. Only the exact string "true" authorizes; "false", any error text, or
     * no reply at all (null) gives false.
     */
    @Override
    public boolean isAuthorized(ServerInfo server, String operation, Object auth) throws OperationFailedException,
            RepoSecurityException {
    	String isAuthorized = sendRequestString(server, makeIsAuthorizedMsg(operation, auth), auth);
    	if ("true".equals(isAuthorized))
    		return true;
        else
            return false;
    }

    /**
     * Non-string elements of the reply array become empty strings, so the result keeps the reply's
     * length and order.
     */
    @Override
    public String[] getAllgroups(ServerInfo server, Object auth, String name) throws OperationFailedException,
            RepoSecurityException {

        Object[] results = sendRequestWithRetry(server, makeGetGroupsMsg(name, auth), auth);
        String[] groups = new String[results.length];
        for (int i = 0; i < results.length; ++i) {        	
        	if ( results[i] instanceof String)
        		groups[i] = (String) results[i];
        	else
        		groups[i] = new String("");
        }

        return groups;
    }

    /**
     * A single non-string element fails the whole call with RepoSecurityException rather than
     * being skipped.
     */
    @Override
    public PermissionInfo getAcl(ServerInfo server, Object auth, String name, String priv)
            throws OperationFailedException, RepoSecurityException {
        Object[] results = sendRequestWithRetry(server, makeGetAclMsg(name, priv, auth), auth);
        Vector acls = new Vector();
		for (int i = 0; i < results.length; ++i) {
			if (!(results[i] instanceof String)) {
				throw new RepoSecurityException(
						"Acl the server return is not the required type (String)");
			} else {
				acls.add(results[i]);
			}
		}

        return new PermissionInfo(priv, acls);
    }

    /**
     * The ACL vector is copied into an array, and a null vector sends no "acl" field. A null or
     * non-string entry, or a missing privilege name, fails before anything is sent.
     */
    @Override
    public void setAcl(ServerInfo server, Object auth, String name, PermissionInfo permission)
            throws OperationFailedException, RepoSecurityException {
    	String acls[] = new String[permission.getACL() == null? 0 : permission.getACL().size()];
    	for (int i=0; permission.getACL()!= null && i< permission.getACL().size() ; ++i) {
    		Object acl = permission.getACL().elementAt(i);
    		if (acl == null || !(acl instanceof String)) {
    			throw new RepoSecurityException("All the acl should be non-null String class type");
            }
    		acls[i] = (String) acl;
        }
    	
    	String privName = permission.getPriv();
    	if (privName == null || privName.equals("") ) {
    		throw new RepoSecurityException("Security Privilege should be specified");
    	}
    	
        sendWithRetry(server, makeSetAclMsg(name, privName, acls, auth), auth);

    }

	/**
	 * Sends the version request on the discovery subject (startup mode) with a ServerInfo holding
	 * only the server name, so the prefix and user-name properties of the real entry are not used.
	 * dirName and fileType are removed from the caller's info. Returns the text stored by the
	 * reply handler, or null if nothing arrived before the wait ended.
	 */
	@Override
	public String getServerVersion(InstanceInfo info) throws OperationFailedException {
        String sName = info.getProperty("serverName");
        if (sName == null) {
            throw new OperationFailedException("server information is missing server name");
        } else if (!ServerInfo.isValidServerName(sName)) {
            throw new OperationFailedException("server name \"" + sName + "\" is invalid");
        }
        info.setProperty("serverName", sName);
        info.remove("dirName");
        info.remove("fileType");
        ServerInfo server = new ServerInfo();
        server.put("serverName", sName);
		return sendRequestString(server, makeVersionMsg(), null, true);
    }

	/**
	 * Same path and side effects as getServerVersion, with the encoding request instead.
	 */
	@Override
	public String getServerEncoding(InstanceInfo info) throws OperationFailedException {
        String sName = info.getProperty("serverName");
        if (sName == null) {
            throw new OperationFailedException("server information is missing server name");
        } else if (!ServerInfo.isValidServerName(sName)) {
            throw new OperationFailedException("server name \"" + sName + "\" is invalid");
        }
        info.setProperty("serverName", sName);
        info.remove("dirName");
        info.remove("fileType");
        ServerInfo server = new ServerInfo();
        server.put("serverName", sName);
		return sendRequestString(server, makeEncodingMsg(), null, true);
    }
    
    /**
     * The name must pass InstanceInfo.isValidInstanceName in makeDeleteMsg. A failing name ends in
     * OperationFailedException before anything is sent.
     */
    @Override
    public void deleteInstance(ServerInfo server, Object auth, String name) throws OperationFailedException {
        sendWithRetry(server, makeDeleteMsg(auth, name), auth);
    }

    /**
     * Only the source name is sent for the origin. The target's full property set goes as pairs,
     * after it is tagged with this server's name and the remoteRV type and loses dirName and
     * fileType.
     */
    @Override
    public void copyInstance(ServerInfo server, Object auth, InstanceInfo from, InstanceInfo to)
        throws OperationFailedException {
        String name = server.getName();
        if (name == null) {
            throw new OperationFailedException("server information is missing server name");
        } else if (!ServerInfo.isValidServerName(name)) {
            throw new OperationFailedException("server name \"" + name + "\" is invalid");
        }
        to.setProperty("serverName", name);
        to.setProperty("instanceType", "remoteRV");
        to.remove("dirName");
        to.remove("fileType");

        sendWithRetry(server, makeCopyMsg(auth, from.getName(), to), auth);
    }

    @Override
    public void modifyInstance(ServerInfo server, Object auth, InstanceInfo to)
            throws OperationFailedException {
        sendWithRetry(server, makeModifyMsg(auth, to), auth);
    }

    @Override
    public void stopInstance(ServerInfo server, Object auth, String name)
            throws OperationFailedException {
        sendWithRetry(server, makeStopMsg(auth, name), auth);
    }

    @Override
    public void startInstance(ServerInfo server, Object auth, String name)
            throws OperationFailedException {
        sendWithRetry(server, makeStartMsg(auth, name), auth);
    }

    @Override
    public void stopServer(ServerInfo server, Object auth, boolean waitFlag, boolean deleteFile) 
		throws OperationFailedException {
		stopServer(server, auth, waitFlag, deleteFile, false);
	}

    /**
     * The "force" field carries waitFlag and "dropLock" carries deleteFile. masterOnly is added
     * only when true, so false and an absent field look the same to the server. Any failure,
     * including one from sendWithRetry, is rewrapped with the stop-server message.
     */
    @Override
    public void stopServer(ServerInfo server, Object auth, boolean waitFlag, boolean deleteFile, boolean masterOnly) 
		throws OperationFailedException {
        try {
            TibrvMsg msg = makeOpMsg(auth, 666);
            msg.add("force", waitFlag);
            msg.add("dropLock", deleteFile);
            if (masterOnly) {
	            msg.add("masterOnly", masterOnly);
            }
    
            sendWithRetry(server, msg, auth);
        } catch (Exception e) {
            throw new OperationFailedException("Rendezvous error creating stop server request: " + e.getMessage());
        }
    }   

    /**
     * Sends a remote request expecting a String response.  If authentication expired then 
     * discover another authentication statement to renew the old one.  
     */
	private String sendRequestString(ServerInfo server,
		TibrvMsg msg, Object auth) throws OperationFailedException {
    	// Non-startup form: the request goes to the server's instance-management subject, not to
    	// the discovery subject.
    	return sendRequestString(server, msg, auth, false);
    }
    
	/**
     * Sends a remote request expecting a String response.  If authentication expired 
     * then discover another authentication statement to renew the old one.
     */
	private String sendRequestString(ServerInfo server,
		TibrvMsg msg, Object auth, boolean startup) throws OperationFailedException {
        // Retries at most once. On an expired-auth reply, a new statement is requested with the
        // wrapper's credentials, stored in the wrapper, and written into the same message before
        // resending. Without a wrapper the expiry becomes OperationFailedException, and any
        // failure of the resend is reported as a failed renewal.
        try {
        	return sendRequest(server, msg, startup);
        } catch (RepoSecurityAuthenticationExpiredException e) {
          	if (auth != null && auth instanceof AuthenticationWrapper) {
          		AuthenticationWrapper wrapper = (AuthenticationWrapper)auth;
				Object newAuth;
				// Try to get a new authentication statement
				try {    
				    newAuth = getAuthenticationStatement(server, wrapper.getUsername(), wrapper.getPassword());
				} catch (Exception ex) {
					throw new OperationFailedException("Failed in getting a new authentication statement : " + ex.getMessage());
				}
				// Renew the new authentication statement
            	try {
            		if (newAuth != null) {
              			wrapper.setAuth(newAuth);
              			attachAuth(msg, newAuth);
            		}
            		return sendRequest(server, msg, startup);
            	} catch (Exception ex) {
					throw new OperationFailedException("Failed in using renewed authentication statement");
            	}
            } else {
            	throw new OperationFailedException("Failed in getting a new authentication statement");
            }
        }  
    } 
 
    /**
     * Sends a remote request expecting a String response.
     */    
	private String sendRequest(ServerInfo server,
    		TibrvMsg msg, boolean startup) throws OperationFailedException, RepoSecurityAuthenticationExpiredException {
		try {
			String serverName = server.getName();
            if (serverName == null) {
                throw new OperationFailedException("required server name is missing");
            }
 
            String inboxSubject = transport.createInbox();
            if (!ServerInfo.isAsciiSubject(inboxSubject)) {
                throw new OperationFailedException("error subject for inboxSubject includes non ASCII character");
            }
            TibrvListener listener = new TibrvListener(queue, this, transport, inboxSubject, null);

            // Cleared before sending, so only a reply dispatched during this wait can set it.
            replyError = null;
			synchronized (syncLock) {
				try {
					// add clientVersion to remote request
					msg.add("clientVersion", RepoBanner.version
							.shortString());
					// Resetting HBTime starts the heartbeat timeout window at send time. Without
					// it, a stale timestamp could make checkForTimeout wake this wait almost at
					// once.
					if (null != HBNotifyThread) {
						HBNotifyThread.HBTime = System.currentTimeMillis();
					}
					if (startup) {
						msg.setSendSubject(SERVER_DISCOVERY_SUBJECT);
					} else {
						// Example: no instanceMgmtSubjectPrefix property and server "alpha" give
						// com.tibco.repo.instance_mgmt.alpha.request.
						String prefix = server.getProperty(
								"instanceMgmtSubjectPrefix",
								INSTANCE_MGMT_PREFIX);
						msg.setSendSubject(prefix + "." + serverName
								+ ".request");
					}
					msg.setReplySubject(listener.getSubject());
					// The configured user name travels as cfg$userName, the same '$' form that
					// toPairsMsg and handleServerInfoReply use for dotted names.
					if (server.getProperty("cfg.userName") != null) {
						msg.add("cfg$userName", server.getProperty("cfg.userName"));
					}
					msg.add("serverName", server.getProperty("serverName"));
					
					transport.send(msg);
				} catch (Exception e) {
					listener.destroy();
					throw new OperationFailedException(
							"error sending instance management request\n"
									+ e.getMessage());
				}

				try {
					// The wait ends in one of three ways: handleReply on a reply, checkForTimeout
					// when heartbeats stop, or the timeout itself.
					syncLock.wait(discoveryTimeout);
				} catch (InterruptedException e) {
				}
            listener.destroy();

            // Expiry is recognised only by this exact text inside the reply. It is rethrown past
            // the generic catch below, so the retry wrappers can see it.
            if (replyError != null && replyError.indexOf("The authentication has expired. It must be renewed to be able to do authorization")!= -1) {
                 throw new RepoSecurityAuthenticationExpiredException();
            } else {
                 return replyError;
            }
            }

        } catch (RepoSecurityAuthenticationExpiredException ex) {
            throw ex;
        } catch (Exception ex) {
			throw new OperationFailedException(
					"error sending instance management request: "
							+ ex.getMessage());
        }
    }
    
    /**
     * Builds an op 33 request. The operation goes as "uri" only when non-null, and auth is
     * attached after it.
     */
    private TibrvMsg makeIsAuthorizedMsg(String operation, Object auth) throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", 33);
            if (null != operation) {
                msg.add("uri", operation);
            }
            return attachAuth(msg, auth);
        } catch (Exception ex) {
			throw new OperationFailedException(
					"Rendezvous error makeGetIsAuthorizedMessage"
							+ ex.getMessage());
        }
    }
    
    /**
     * Removes every key with the global substitution-variable prefix through the key-set iterator.
     * A null info, key set or iterator leaves the instance untouched.
     */
    private void stripSubstitutionVars(InstanceInfo info) {
        if (info == null) {
            return;
        }

        Set keys = info.keySet();
        if (keys == null) {
            return;
        }
        
        Iterator it;
        if ((it = keys.iterator()) == null) {
            return;
        }
        
        while (it.hasNext()) {
            String key = (String)it.next();
            if (key != null && key.startsWith("__GLOBAL_SUBSTITUTION_VARIABLE__")) {
                it.remove();
            }
        }
    }

    /**
     * Uses the version already on the server entry, or otherwise asks the server by name through
     * the discovery subject. A RepoException from that request, or an empty answer, counts as
     * false. Otherwise the result is VERSION_4_5_0.greaterThanThis applied to the parsed version.
     * Every deployment-variable call is gated by this check.
     */
    private boolean isNewerThan45(ServerInfo server) throws OperationFailedException {
        if (server == null)
            throw new OperationFailedException("ServerInfo can not be null");
        
        String serverVersion = server.getProperty("version");
        if (serverVersion == null || serverVersion.trim().equals("")) {
            String serverName = server.getProperty("serverName");
            if (serverName == null) {
                throw new OperationFailedException("server information is missing server name");
            } else if (!ServerInfo.isValidServerName(serverName)) {
                throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
            }
            // A bare ServerInfo holding just the name is enough, because startup mode sends to the
            // discovery subject and needs no prefix.
            ServerInfo newServer = new ServerInfo();
            newServer.put("serverName", serverName);
            
            try {
                serverVersion = sendRequestString(newServer, makeVersionMsg(), null, true);
            } catch (RepoException e) {
                return false;
            }
        } 
        if (serverVersion == null || serverVersion.trim().equals("")) {
            return false;
        }
        
        Version ver = new Version(serverVersion);
        return VERSION_4_5_0.greaterThanThis(ver);
    }

    /**
     * Same lookup as isNewerThan45, but compared with VERSION_5_1_0.greaterThanOrEqualToThis.
     * getAuthenticationStatement uses the answer to pick the password encoding.
     */
    private boolean isAtLeast51(ServerInfo server) throws OperationFailedException {
        if (server == null)
            throw new OperationFailedException("ServerInfo can not be null");

        String serverVersion = server.getProperty("version");
        if (serverVersion == null || serverVersion.trim().equals("")) {
            String serverName = server.getProperty("serverName");
            if (serverName == null) {
                throw new OperationFailedException("server information is missing server name");
            } else if (!ServerInfo.isValidServerName(serverName)) {
                throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
            }
            ServerInfo newServer = new ServerInfo();
            newServer.put("serverName", serverName);

            try {
                serverVersion = sendRequestString(newServer, makeVersionMsg(), null, true);
            } catch (RepoException e) {
                return false;
            }
        }
        if (serverVersion == null || serverVersion.trim().equals("")) {
            return false;
        }

        Version ver = new Version(serverVersion);
        return VERSION_5_1_0.greaterThanOrEqualToThis(ver);
    }

    /**
     * Decides by the first dot-separated number only: "4.2.1" gives 4 and true, and "3.9" gives 3
     * and false. A non-numeric first part throws OperationFailedException. An unreachable server
     * or empty version gives false, which sends callers to the substitution-variable fallback.
     */
    private boolean supportsGlobalVarRequests(ServerInfo server) throws OperationFailedException {
        if (server == null)
            throw new OperationFailedException("ServerInfo can not be null");
        
        String serverVersion = server.getProperty("version");
        if (serverVersion == null || serverVersion.trim().equals("")) {
            String serverName = server.getProperty("serverName");
            if (serverName == null) {
                throw new OperationFailedException("server information is missing server name");
            } else if (!ServerInfo.isValidServerName(serverName)) {
                throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
            }
            ServerInfo newServer = new ServerInfo();
            newServer.put("serverName", serverName);
            
            try {
                serverVersion = sendRequestString(newServer, makeVersionMsg(), null, true);
            } catch (RepoException e) {
                return false;
            }
        } 
        if (serverVersion == null || serverVersion.trim().equals("")) {
            return false;
        }
        
        try {
            StringTokenizer st = new StringTokenizer(serverVersion, ".");
            int majorVersion = Integer.parseInt(st.nextToken());
            
            if (majorVersion >= 4) {
                 return true;
            } else {
                 return false;
            }
        } catch (Exception ex) {
            throw new OperationFailedException("server information has an invalid version number.");
        }
    }

    /**
     * read the deprecated substitution variables from a server of an old version in getAllGlobalVarVals(...)
     * 
     * @return substitution variables as an array, &lt;name,val&gt;
     * @throws OperationFailedException
     */
    private String[][] readSubstitutionVars(ServerInfo server, String instanceName) throws OperationFailedException {
        // The instance is read through a full unstripped discovery, because the substitution keys
        // are exactly what stripping would remove.
        InstanceInfo ii = findInstance(server, instanceName);
        Enumeration e = ii.keys();
        if (e == null) {
        	return (new String[0][2]);
        }
        
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();

            if (key == null) {
                continue;
            }

            // find the subst var keys
            if (key.startsWith("__GLOBAL_SUBSTITUTION_VARIABLE__")) {
                String val = ii.getProperty(key);
                
                if (val == null) {
                    continue;
                }
                
                try {
                	// Values starting with "#!" are decrypted. If that throws AXSecurityException,
                	// the stored text is kept as the value.
                	if (val.startsWith("#!")) { // decrypt
	                    val = new String(ObfuscationEngine.decrypt(val));
	                }
                } catch (AXSecurityException ex) {
                    // do nothing, leave as is
                }

                String[] nval = new String[2];
                // The variable name is the key with
                // StreamRepoServer.LENGTH_PREFIX_GLOBAL_SUBSTITUTION_VARIABLE leading characters
                // cut off.
                nval[0] = key.substring(StreamRepoServer.LENGTH_PREFIX_GLOBAL_SUBSTITUTION_VARIABLE);
                nval[1] = val;
                
                v.addElement(nval);
            }
        }

        String[][] ret = new String[v.size()][2];
        v.copyInto(ret);
        return ret;
    }

    /**
     * Writes one variable by sending a modify request whose property set holds only instanceName
     * and the prefixed key. No auth is attached, so an expired-auth reply cannot be renewed and
     * fails.
     */
    private void setSubstitutionVar(ServerInfo server, String instanceName, String name, String newValue)
            throws OperationFailedException {
        InstanceInfo ii = new InstanceInfo();
        try {            
	        ii.setProperty("instanceName", instanceName);
    	    ii.setProperty("__GLOBAL_SUBSTITUTION_VARIABLE__"+name, newValue);
        } catch (Exception e) {
            throw new OperationFailedException("Can not set substitution variable "+name+" with vale "+name+" : "+e.getMessage());
        }

        sendWithRetry(server, makeModifyMsg(null, ii), null);
    }

    /**
     * Runs a fresh discovery of all instances and keeps one whose instanceName matches and whose
     * serverName equals this server's name; a server entry without serverName matches any server.
     * When several match, the last in reply order wins. No match throws OperationFailedException.
     */
    private InstanceInfo findInstance(ServerInfo server, String instanceName)
            throws OperationFailedException {
        String serverName = server.getProperty("serverName");
        InstanceInfo[] inss = findInstances(null, false);
        
        if (inss == null) {
            throw new OperationFailedException("Can not read the instance "+instanceName+" from the server "+
                    serverName);
            
        } else {
            boolean matchServer = false;
            InstanceInfo ii = null;
            for (int i = 0; i < inss.length; i++) {
				if (inss[i] == null) {
					continue;
				}
                String tmpInsName = inss[i].getProperty("instanceName");
                String tmpServerName = inss[i].getProperty("serverName");
                if (tmpInsName != null && tmpInsName.equals(instanceName)) {
                        if (serverName == null || serverName.equals(tmpServerName)) {
                            matchServer = true;
                            ii = inss[i];
                        }
                }
            }
            
            if (!matchServer || ii == null) {
                throw new OperationFailedException("Can not read the instance "+instanceName+" from the server "+
                        serverName);
            }
            
            return ii;
        }
    }

    /**
     * Builds an op 31 request, adding "instancename" only when a name is given. handleReplyData
     * decodes the op 31 reply as a string array.
     */
    private TibrvMsg makeGetGroupsMsg(String name, Object auth)
            throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", 31);
            if (null != name) {
                msg.add("instancename", name);
            }

            return attachAuth(msg, auth);
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating server encoding request: " + ex.getMessage());
        }
    }

    /**
     * Builds an op 29 request with the privilege as "rule". The reply array is decoded as strings.
     */
    private TibrvMsg makeGetAclMsg(String name, String privName, Object auth)
            throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", 29);
            if (null != name) {
                msg.add("instancename", name);
            }
            msg.add("rule", privName);

            return attachAuth(msg, auth);
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating server encoding request: " + ex.getMessage());
        }
    }

    /**
     * Builds the op 32 credentials request, with no auth attached. The password is sent as bytes
     * in the "mdp" field. The flag picks one of two encodings, and getAuthenticationStatement
     * chooses the flag from the server version.
     */
    private TibrvMsg makeAuthenticationMsg(String username, String password, boolean simpleAuthProvider)
            throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", 32);
            msg.add("userid", username);
            byte[] pwd;
            if (!simpleAuthProvider) //!simple auth provider so need specific obfuscation because pwd sent across network
                pwd = ObfuscationEngine.Obfuscate((password + "<NETWORK_OBFUSCATION_KEY>").getBytes("UTF-8"));
            else
            	pwd = ObfuscationEngine.encrypt(password.toCharArray()).getBytes("UTF-8");
            msg.add("mdp", pwd);
            return msg;

        } catch (UnsupportedEncodingException uee) {
            throw new OperationFailedException(
                    "Encoding error obfuscating value " + uee.getMessage());
        }
        catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating server encoding request: " + ex.getMessage());
        }
    }
    /**
     * Builds an op 30 request. The "acl" field is added only for a non-empty array, so an empty
     * permission list sends the rule alone.
     */
    private TibrvMsg makeSetAclMsg(String name, String privName, String[] acls,
            Object auth) throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", 30);
            if (null != name) {
                msg.add("instancename", name);
            }
            msg.add("rule", privName);
            if (acls != null && acls.length > 0) {
                msg.add("acl", Remote.toMsg(acls));
            }

            return attachAuth(msg, auth);
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating server encoding request: " + ex.getMessage());
        }
    }
 
    /**
     * Unwraps an AuthenticationWrapper to its statement and writes it to "auth" with update, which
     * replaces an existing auth field. This is what lets the retry paths swap a renewed statement
     * into the same message. Null auth leaves the message unchanged; any statement type other than
     * SignedAuthenticationStatement is rejected.
     */
    private TibrvMsg attachAuth(TibrvMsg msg, Object auth) throws Exception, OperationFailedException {
    	if (auth !=null && auth instanceof AuthenticationWrapper) {
    		auth = ((AuthenticationWrapper)auth).getAuth();
    	}
    	if (auth != null) {
    		if (auth instanceof SignedAuthenticationStatement) 
    			msg.update("auth", ((SignedAuthenticationStatement)auth).toBuffer(), (short)7);
    		else
    			throw new OperationFailedException("Bad authentication type");
    	}
    	return msg;
    }
    
    /**
     * Shared builder for the variable requests: the op selects the action, and varName is omitted
     * for the list operations that pass null. No auth is attached here; callers add it themselves.
     */
    private TibrvMsg makeVarMsg(int messageType, String name, String varName) throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", messageType);
            msg.add("name", name);
            if (varName != null) {
                msg.add("varName", varName);
            }
            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating server encoding request: " + ex.getMessage());
        }
    }

    /**
     * Names and values go as two parallel sub-messages of repeated "s" fields, matched by
     * position. A null value is sent as an empty string. A varValues array shorter than varNames
     * throws inside the loop and is reported as OperationFailedException.
     */
    private TibrvMsg makeDeploymentVarsMsg(int messageType, String name, String[] varNames, String[] varValues) throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", messageType);
            msg.add("name", name);
            TibrvMsg msgNames = new TibrvMsg();
            TibrvMsg msgValues = new TibrvMsg();
            for(int i=0; i<varNames.length;i++){
		      msgNames.add("s", varNames[i]);
			  String tempVal=varValues[i];
			  if (tempVal==null ){
				tempVal="";
    		  } 
		      msgValues.add("s", tempVal);
		    }
            msg.add("varName", msgNames);
            msg.add("varValue", msgValues);
            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating server  make deploymentVarVals request: " + ex.getMessage());
        }
    }

    /**
     * Data-returning counterpart of sendRequestString. It retries once after renewing an expired
     * statement through the wrapper, and the renewed statement replaces the message's auth field
     * before the resend.
     */
    private Object[] sendRequestWithRetry(ServerInfo server, TibrvMsg msg, Object auth)
            throws OperationFailedException {
        try {
            return sendInstanceRequestForData(server, msg);
        } catch (RepoSecurityAuthenticationExpiredException e) {
            if (auth != null && auth instanceof AuthenticationWrapper) {
                AuthenticationWrapper wrapper = (AuthenticationWrapper) auth;
                Object newAuth;
                // Try to get a new authentication statement
                try {
                    newAuth = getAuthenticationStatement(server, wrapper
                            .getUsername(), wrapper.getPassword());
                } catch (Exception ex) {
                    throw new OperationFailedException(
                            "Failed in getting a new authentication statement : "
                                    + ex.getMessage(), ex);
                }
                // Renew the new authentication statement
                try {
                    if (newAuth != null) {
                        wrapper.setAuth(newAuth);
                        attachAuth(msg, newAuth);
                    }
                    return sendInstanceRequestForData(server, msg);
                } catch (Exception ex) {
                    throw new OperationFailedException(
                            "Failed in using renewed authentication statement", ex);
                }
            } else {
                throw new OperationFailedException("Failed in getting a new authentication statement", e);
            }
        }
    }
 
    /**
     * Waits ten times the discovery timeout; 5000 ms gives 50000 ms. No reply is an error here.
     * "ok" returns the replyData array decoded by handleReplyData, which is null when the reply
     * had no data message. Any other text becomes an exception: the expiry exception when it
     * carries the renewal message, otherwise OperationFailedException.
     */
    private Object[] sendInstanceRequestForData(ServerInfo server, TibrvMsg msg) 
            throws OperationFailedException, RepoSecurityAuthenticationExpiredException {
        try {
            String serverName = server.getName();
            if (serverName == null) {
                throw new OperationFailedException("required server name is missing");
            }
 
            String inboxSubject = transport.createInbox();
            if (!ServerInfo.isAsciiSubject(inboxSubject)) {
                throw new OperationFailedException("error subject for inboxSubject includes non ASCII character");
            }
            TibrvListener listener = new TibrvListener(queue, this, transport, inboxSubject, null);
 
            // Both result fields are cleared, so an earlier reply's data cannot be returned for
            // this request.
            replyError = null;
            replyData = null;
            synchronized (syncLock) {
                try {
                    String prefix = server.getProperty("instanceMgmtSubjectPrefix", INSTANCE_MGMT_PREFIX);
                    String subject = prefix + "." + serverName + ".request";

                    // add clientVersion to remote request
                    msg.add("clientVersion", RepoBanner.version.shortString());
                    if (null != HBNotifyThread) {
                        HBNotifyThread.HBTime = System.currentTimeMillis();
                    }
                    msg.setSendSubject(subject);
                    msg.setReplySubject(listener.getSubject());
                    
                    // pass the user name back to the server, if available
                    if (server.getProperty("cfg.userName") != null)
                        msg.add("cfg$userName", server.getProperty("cfg.userName"));
                    
                    transport.send(msg);
                } catch (Exception e) {
                    listener.destroy();
                    throw new OperationFailedException("error sending instance management request\n" + e.getMessage());
                }
 
                try {
                    syncLock.wait(discoveryTimeout * 10);
                } catch (InterruptedException e) {
                    // do nothing 
                }
                listener.destroy();

                if (replyError == null) {
                    throw new OperationFailedException("no response from server " + server.getName());
                } else if (!replyError.equals("ok")) {
                    if (replyError.indexOf("The authentication has expired. It must be renewed to be able to do authorization") != -1) {
                        throw new RepoSecurityAuthenticationExpiredException();
                    } else {
                        throw new OperationFailedException(replyError);
                    }
                }
                return replyData;
            }
        } catch (RepoSecurityAuthenticationExpiredException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "error sending instance management request: " + ex.getMessage());
        }
    }
 
	/**
	 * Retry wrapper for requests that return nothing; success means the server replied "ok".
	 */
	private void sendWithRetry(ServerInfo server,
			TibrvMsg msg, Object auth) throws OperationFailedException {
        try {
    		sendInstanceRequest(server, msg);
    		return;
        } catch (RepoSecurityAuthenticationExpiredException e) {
          	if (auth != null && auth instanceof AuthenticationWrapper) {
          		AuthenticationWrapper wrapper = (AuthenticationWrapper)auth;
				Object newAuth;
				// Try to get a new authentication statement
				try {    
				    newAuth = getAuthenticationStatement(server, wrapper.getUsername(), wrapper.getPassword());
				} catch (Exception ex) {
					throw new OperationFailedException("Failed in getting a new authentication statement : " + ex.getMessage());
				}
				// Renew the new authentication statement
            	try {
            		if (newAuth != null) {
              			wrapper.setAuth(newAuth);
              			attachAuth(msg, newAuth);
            		}
            		sendInstanceRequest(server, msg);
            		return;
            	} catch (Exception ex) {
					throw new OperationFailedException("Failed in using renewed authentication statement");
            	}
            } else {
            	throw new OperationFailedException("Failed in getting a new authentication statement");
            }
        }  
    }
 
	/**
	 * Waits requestTimeout rather than a multiple of discoveryTimeout, and treats anything but an
	 * "ok" reply as failure.
	 */
	private void sendInstanceRequest(ServerInfo server,
		TibrvMsg msg) throws OperationFailedException, RepoSecurityAuthenticationExpiredException {
		try {
			String serverName = server.getName();
            if (serverName == null) {
                throw new OperationFailedException("required server name is missing");
            }
 
            String inboxSubject = transport.createInbox();
            if (!ServerInfo.isAsciiSubject(inboxSubject)) {
                throw new OperationFailedException("error subject for inboxSubject includes non ASCII character");
            }
            TibrvListener listener = new TibrvListener(queue, this, transport, inboxSubject, null);
 
			String prefix = server.getProperty("instanceMgmtSubjectPrefix",
				INSTANCE_MGMT_PREFIX);
            String subject = prefix + "." + serverName + ".request";
 
			replyError = null;
			// add clientVersion to remote request
			msg.add("clientVersion", RepoBanner.version.shortString());
			if (null != HBNotifyThread) {
				HBNotifyThread.HBTime = System.currentTimeMillis();
			}
			synchronized (syncLock) {
				try {
					msg.setSendSubject(subject);
					msg.setReplySubject(listener.getSubject());
					if (server.getProperty("cfg.userName") != null) {
						msg.add("cfg$userName", server.getProperty("cfg.userName"));
					}
					transport.send(msg);
				} catch (Exception e) {
					listener.destroy();
					throw new OperationFailedException(
							"error sending instance management request\n"
									+ e.getMessage());
				}

				try {
					syncLock.wait(requestTimeout);
				} catch (InterruptedException e) {
				}
				listener.destroy();

				if (replyError == null) {
					throw new OperationFailedException(
							"no response from server " + server.getName());
				} else if (!replyError.equals("ok")) {
	                 if (replyError.indexOf("The authentication has expired. It must be renewed to be able to do authorization")!= -1) {
                     	throw new RepoSecurityAuthenticationExpiredException();
                 	} else { 					                
						throw new OperationFailedException(replyError); 
                	}
				}
			}
        } catch (RepoSecurityAuthenticationExpiredException ex) {
            throw ex;
        } catch (Exception ex) {
			throw new OperationFailedException(
					"error sending instance management request: "
							+ ex.getMessage());
        }
    }

    /**
     * Runs on the dispatch thread for every listener. Heartbeat-listener messages are only queued
     * for HBNotifyThread. Messages carrying startRequest only update which server the heartbeat
     * thread tracks. All others are routed by op to a reply handler. Every exception, including
     * one from a malformed message, is swallowed, so one bad message cannot stop dispatch.
     */
    public void onMsg(TibrvListener listener, TibrvMsg msg) {        
        try {
            if (listener == heartbeatListener) {
                // listener for all heartbeat messages coming from servers on this host
                if (null == HBNotifyThread) {
                    HBNotifyThread = new heartbeatNotifyThread(DEFAULT_HEARTBEAT_INTERVAL);
                    HBNotifyThread.addMsg(msg);
                    HBNotifyThread.start();
                }
                else {
                    HBNotifyThread.addMsg(msg);
                }
                return;
            }
            
            String serverId = (String) msg.get("serverId");
            if (null != HBNotifyThread) {
                // protect against simultaneous reads and writes to HBNotifyThread elements
                String heartbeatString;
                // serverId is interned so that processMsg can compare heartbeat ids with ==. A
                // start request's heartbeatInterval, when present, replaces the sleep interval.
                Object lock = msg.get("startRequest");
                if (null != lock) {
                    // start requests only update the heartbeat watcher
                    synchronized(HBNotifyThread.server) {
				        HBNotifyThread.server = serverId.intern();
                        if (null != (heartbeatString = (String)msg.get("heartbeatInterval"))) {
                            HBNotifyThread.setHeartbeatInterval(Integer.parseInt(heartbeatString));
                        }
                    }
                    return;                    
                }
            }
            // The long list of ops goes through handleReply, which stores text or data and wakes
            // syncLock. Ops 2, 6 and 22 feed the discovery and state-change collectors instead.
            // Unknown or missing ops, which readOp returns as -1, are dropped.
            switch (readOp(msg)) {
                // instance discovery reply
                case 2:
                    handleInstanceReply(msg);
                    break;

                case 4:
                case 8:
                case 10:
                case 12:
                case 14:
                case 16:
                case 18:
                case 20:
                case 24:
                case 25:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 666:
                    // Clearing the tracked server id makes processMsg accept any server's
                    // heartbeat as fresh, until a later start request sets the id again.
                    resetServerId();
                    handleReply(msg);
                    break;

                // server discovery reply
                case 6:
                    handleServerInfoReply(msg);
                    break;

                // state change reply
                case 22:
                    handleContextReply(msg);
                    break;

                // global variable value reply
                case 26:
                    resetServerId();
                    handleStringReply(msg);
                    break;

                // domain connect info reply
                case 39:
                    // Op 39 is handled like the list above, but keeps the tracked server id.
                    handleReply(msg);
                    break;

                default:
                    // all apparently valid other messages
                    break;
            }
        } catch (Exception ex) {
            // ignore malformed messages
		}
    }

	/**
	 * Servers passing supportsGlobalVarRequests answer op 24 with GlobalVar objects, which become
	 * name/value rows. Older servers are read through the instance's substitution-variable
	 * properties. A null reply array gives an empty result.
	 */
	@Override
	public String[][] getAllGlobalVarVals(ServerInfo server, String instanceName)
			throws RepoException {
		String[][] ret = new String[0][0];

		if(supportsGlobalVarRequests(server)) {
			GlobalVar[] serverVars = (GlobalVar[])sendRequestWithRetry(server,
					makeVarMsg(24, instanceName, null), null);
			if (null != serverVars) {
				ret = new String[serverVars.length][2];
				for (int i=0; i<serverVars.length; i++) {
					ret[i] = new String[2];
					ret[i][0] = serverVars[i].getName();
					ret[i][1] = serverVars[i].getValue();
				}
			}
		} else {
			// read the deprecated substitution variables from a server of an old version
			ret = readSubstitutionVars(server, instanceName);
		}
		
		return ret;
	}

    /**
     * Op 34 lists the deployment variables. A server failing isNewerThan45, including one that
     * cannot report its version, raises NotAllowedException instead.
     */
    @Override
    public String[][] getAllDeploymentVarVals(ServerInfo server, String instanceName)
            throws RepoException {
        if (isNewerThan45(server)) {
            String[][] ret = new String[0][0];
            GlobalVar[] serverVars = (GlobalVar[])sendRequestWithRetry(server,makeVarMsg(34, instanceName, null), null);
            if (null != serverVars) {
                ret = new String[serverVars.length][2];
                for (int i=0; i<serverVars.length; i++) {
                    ret[i] = new String[2];
                    ret[i][0] = serverVars[i].getName();
                    ret[i][1] = serverVars[i].getValue();
                }
            }
            return ret;
        } 

        throw new NotAllowedException("Can not get deployment substitution variables when "
                +"connecting to a repository server of old version(version less than 5.0)" );
        
	}
	
	/**
	 * Op 25 returns the names directly. The fallback keeps only the name column from
	 * readSubstitutionVars.
	 */
	@Override
	public String[] getAllGlobalVars(ServerInfo server, String instanceName)
			throws RepoException {

		if (supportsGlobalVarRequests(server)) {
			return (String[])sendRequestWithRetry(server,
					makeVarMsg(25, instanceName, null), null);
		} else {
			// read the deprecated substitution variables from a server of an old version
			String[][] serverVars = readSubstitutionVars(server, instanceName);
			
			if (null != serverVars) {
				String ret[] = new String[serverVars.length];
				for (int i = 0; i < serverVars.length; i++) {
					ret[i] = serverVars[i][0];
				}
				return ret;
			} else {
				// just to be safe, internally null is interpreted as "all variables" so return empty array
				return new String[0]; 
			}
		}
	}

	/**
	 * Op 26 returns the value as reply text; on older servers the variable list is searched by
	 * exact name. Every path that ends with null, including a missing reply, throws.
	 */
	@Override
	public String getGlobalVar(ServerInfo server, String instanceName, String varName)
			throws RepoException {
		String ret = null;
		if (varName == null) {
			throw new OperationFailedException(
					"Substitution variable name can not be null ");
		}
		if (supportsGlobalVarRequests(server)) {
			ret = sendRequestString(server, makeVarMsg(
							26, instanceName, varName), null);
		} else {
			// read the deprecated substitution variables from a server of an old version
			String[][] serverVars = readSubstitutionVars(server, instanceName);
			
			if (null != serverVars) {
				for (int i=0; i<serverVars.length; i++) {
					if (varName.equals(serverVars[i][0])) {
						ret = serverVars[i][1]; 
						break;
					}
				}
			} else {
				ret = null;
			}
		}
		if (ret == null) {
			throw new OperationFailedException(
					"Value does not exist for global variable " + varName);
		}

		return ret;
	}

    /**
     * Sends op 27 as user REPO_FACTORY_USER. Auth is attached before the send, so sendWithRetry
     * can renew it. Older servers have no equivalent and get NotAllowedException.
     */
    @Override
    public void removeGlobalVar(ServerInfo server, Object auth,
	    String instanceName, String varName) throws NodeLockedException, OperationFailedException,
	    RepoException, Exception {
		if (varName == null) {
			throw new OperationFailedException(
					"Substitution variable name can not be null ");
		}

		if (supportsGlobalVarRequests(server)) {
			TibrvMsg msg = makeVarMsg(27, instanceName, varName);
			msg.add("cfg$userName", REPO_FACTORY_USER);
            if (auth != null)
                attachAuth(msg, auth);
            sendWithRetry(server, msg, auth);
		} else {
			// this call is not supported for old version server
			throw new NotAllowedException("Can not remove the global substitution variables, "
                    +"when connecting to the repository server of old version(version less than 4.0)" );
		}
	}

    /**
     * Same pattern as removeGlobalVar with op 37, gated by isNewerThan45 instead of the
     * global-variable check.
     */
    @Override
    public void removeDeploymentVar(ServerInfo server, Object auth,
        String instanceName, String varName) throws NodeLockedException, OperationFailedException,
        RepoException, Exception {
        if (varName == null) {
            throw new OperationFailedException(
                    "Substitution variable name can not be null ");
        }
        if (isNewerThan45(server)) {
            TibrvMsg msg = makeVarMsg(37, instanceName, varName);
            msg.add("cfg$userName", REPO_FACTORY_USER);
            if (auth != null)
                attachAuth(msg, auth);
            sendWithRetry(server, msg, auth);
        } else {
            throw new NotAllowedException("Can not remove the deployment substitution variables, "
                    +"when connecting to the repository server of old version(version less than 5.0)" );
        }
	}

    /**
     * Op 28 carries the new value. Any failure on this path is rewrapped as
     * OperationFailedException. Older servers instead get a plain modify request through
     * setSubstitutionVar, sent without auth.
     */
    @Override
    public void setGlobalVar(ServerInfo server, Object auth,
	    String instanceName, String varName, String newValue)
	    throws NodeLockedException, NotAllowedException, OperationFailedException {
        
        
		if (varName == null) {
			throw new OperationFailedException(
					"Substitution variable name can not be null ");
		}

		if (supportsGlobalVarRequests(server)) {
			try {
				TibrvMsg msg = makeVarMsg(
						28, instanceName,
						varName);
				msg.add("cfg$userName", REPO_FACTORY_USER);
				msg.add("newValue", newValue);

				if (auth != null)
					attachAuth(msg, auth);

				sendWithRetry(server, msg, auth);
			} catch (Exception ex) {
				throw new OperationFailedException(
						"error sending instance management request\n"
								+ ex.getMessage());
			}

		} else {
			setSubstitutionVar(server, instanceName, varName, newValue);
		}

	}

    /**
     * Op 36 with the new value, gated by isNewerThan45. Failures are rewrapped as in setGlobalVar.
     */
    @Override
    public void setDeploymentVar(ServerInfo server, Object auth,
        String instanceName, String varName, String newValue)
        throws NodeLockedException, NotAllowedException, OperationFailedException{
        if (varName == null) {
            throw new OperationFailedException(
                    "Substitution variable name can not be null ");
        }
        if (isNewerThan45(server)) {
            try {
                TibrvMsg msg = makeVarMsg(
                        36, instanceName,
                        varName);
                msg.add("cfg$userName", REPO_FACTORY_USER);
                msg.add("newValue", newValue);
                if (auth != null)
                    attachAuth(msg, auth);
                sendWithRetry(server, msg, auth);
            } catch (Exception ex) {
                throw new OperationFailedException(
                        "error sending OP_SERVER_SET_DEPLOYMENT_VAR instance management request\n"
                                + ex.getMessage());
            }
        } else {
            throw new NotAllowedException(
                    "Can not set deployment substitution variables when "
                            + "connecting to a repository server of old version(version less than 5.0)");
        }

    }


    /**
     * Every name is checked for null before any version lookup. The whole set is then sent in one
     * op 35 request.
     */
    @Override
    public void setAllDeploymentVarVals(ServerInfo server, Object auth,
        String instanceName, String[] varNames, String[] varValues)
        throws NodeLockedException, NotAllowedException, OperationFailedException{
        for (int i=0;i<varNames.length;i++) {
            if (varNames[i] == null) {
                throw new OperationFailedException(
                        "Substitution variable name can not be null ");
            }
        }
        
        if (isNewerThan45(server)) {
            try {
                TibrvMsg msg = makeDeploymentVarsMsg(
                        35, instanceName,
                        varNames, varValues);
                msg.add("cfg$userName", REPO_FACTORY_USER);
                if (auth != null)
                    attachAuth(msg, auth);
                sendWithRetry(server, msg, auth);
            } catch (Exception ex) {
                throw new OperationFailedException(
                        "error sending OP_SERVER_SET_DEPLOYMENT_VAR instance management request\n"
                                + ex.getMessage());
            }
        } else {
            throw new NotAllowedException(
                    "Can not set deployment substitution variables when "
                            + "connecting to a repository server of old version(version less than 5.0)");
        }
    }

    /**
     * Returns the first decoded element of the op 39 reply, or null when the reply carried no
     * data. Every failure, including a wrong element type, is rewrapped.
     */
    @Override
    public DomainConnectInfo getDomainConnectInfo(ServerInfo server, Object auth) throws OperationFailedException {
		try {
            Object[] data = sendRequestWithRetry(server, makeOpMsg(auth,39), auth);
            if(null == data || data.length<1)
                return null;
            
            return (DomainConnectInfo)data[0];
        } catch (Exception e) {
            throw new OperationFailedException( "Could not retrieve domain connection info "+e);
        }
    }
       
    // reset heart beat thread server name
    private void resetServerId() {
        // The interned empty string is the noServer marker that processMsg compares with ==.
        // Locking on the current server string orders this with the start-request update in onMsg.
        if (null != HBNotifyThread) {
            synchronized(HBNotifyThread.server) {
                HBNotifyThread.server = new String("").intern();
            }
        }
    }

    /**
     * QueueDispatchThread dispatches events from the queue, so onMsg for every listener runs on
     * this one thread.
     */
    private void startDispatch() {
        dispatchThread = new QueueDispatchThread(queue);
        dispatchThread.start();
    }
    
    /**
     * Op 17 request with no other fields; it is sent in startup mode to the discovery subject.
     */
    private TibrvMsg makeVersionMsg() throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", 17);
            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating server version request: " + ex.getMessage());
        }
    }

    private TibrvMsg makeEncodingMsg() throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            msg.add("op", 19);
            return msg;
		} catch (Exception ex) {
			throw new OperationFailedException(
					"Rendezvous error creating server encoding request: "
							+ ex.getMessage());
        }
    }

    /**
     * clientVersion is added here because discovery requests bypass the send helpers that add it.
     * "userid" is added only when both context and server name are given.
     */
    private TibrvMsg makeDiscoverInstancesMsg(String context, String servername)
            throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            // add clientVersion to remote request
            msg.add("clientVersion", RepoBanner.version.shortString());
            msg.add("op", 1);
            if (context != null && servername != null) {
            	msg.add("userid", context);
            }
            return msg;
        } catch (Exception ex) {
			throw new OperationFailedException(
					"Rendezvous error creating instance discovery request: "
							+ ex.getMessage());
        }
    }

    private TibrvMsg makeDiscoverServersMsg(String context, String servername)
            throws OperationFailedException {
        try {
            TibrvMsg msg = new TibrvMsg();
            // add clientVersion to remote request
            msg.add("clientVersion", RepoBanner.version.shortString());
            msg.add("op", 5);
            if (context != null && servername != null) {
            	msg.add("userid", context);
            }
            return msg;
        } catch (Exception ex) {
			throw new OperationFailedException(
					"Rendezvous error creating server discovery request: "
							+ ex.getMessage());
        }
    }

    /**
     * Op 21 request with the target state, auth attached; setState adds the context afterwards.
     */
    private TibrvMsg makeStateChangeMsg(String newState, Object auth)
            throws OperationFailedException {
        try {
            TibrvMsg msg = makeOpMsg(auth, 21);
            msg.add("state", newState);
            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating server state change request: " + ex.getMessage());
        }
    }

    /**
     * Op 3 request with the instance properties as pairs; groups are added only when an array is
     * given.
     */
    private TibrvMsg makeCreateMsg(Object auth, InstanceInfo to, String[] grps)
            throws OperationFailedException {
        try {
            TibrvMsg msg = makeOpMsg(auth, 3);
            msg.add("pairs", toPairsMsg(to));
            if (null != grps) {
				msg.add("grp", Remote.toMsg(grps));
			}

            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating instance create request: " + ex.getMessage());
        }
    }

    private TibrvMsg makeDeleteMsg(Object auth, String name)
            throws OperationFailedException {
        try {
            TibrvMsg msg = makeOpMsg(auth, 7);
            if (InstanceInfo.isValidInstanceName(name)) {
                msg.add("name", name);	
            } else {
                throw new OperationFailedException("instanceName"+name+" includes non ASCII character");
            }
            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating instance delete request: " + ex.getMessage());
        }
    }

    private TibrvMsg makeStartMsg(Object auth, String name)
            throws OperationFailedException {
        try {
            TibrvMsg msg = makeOpMsg(auth, 15);
            msg.add("name", name);
            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating instance start request: " + ex.getMessage());
        }
    }

    private TibrvMsg makeStopMsg(Object auth, String name)
            throws OperationFailedException {
        try {
            TibrvMsg msg = makeOpMsg(auth, 13);
            msg.add("name", name);
            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating instance stop request: " + ex.getMessage());
        }
    }
    
    /**
     * Op 9 request naming the source instance, with the target properties as "dstPairs".
     */
    private TibrvMsg makeCopyMsg(Object auth, String fromName,
            InstanceInfo to) throws OperationFailedException {
        try {
            TibrvMsg msg = makeOpMsg(auth, 9);
            msg.add("srcName", fromName);
            msg.add("dstPairs", toPairsMsg(to));

            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating instance copy request: " + ex.getMessage());
        }
    }

    /**
     * Op 11 request sending the full property set as "newPairs"; setSubstitutionVar reuses it with
     * a minimal set.
     */
    private TibrvMsg makeModifyMsg(Object auth, InstanceInfo to)
            throws OperationFailedException {
        try {
            TibrvMsg msg = makeOpMsg(auth, 11);
            msg.add("newPairs", toPairsMsg(to));

            return msg;
        } catch (Exception ex) {
            throw new OperationFailedException(
                    "Rendezvous error creating instance modification request: " + ex.getMessage());
        }
    }

    /**
     * Every op request with auth is built here; the auth field goes in last, through attachAuth,
     * so retries can replace it.
     */
    private TibrvMsg makeOpMsg(Object auth, int code) throws Exception, OperationFailedException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("op", code);
        return attachAuth(msg, auth);
    }

    /**
     * Encodes every property as a string field: dots in names become '$', and both name and value
     * pass through Utilities.unicodeToEncoded. parseInstance and handleServerInfoReply apply the
     * reverse '$' to '.' mapping. Example: cfg.userName is sent as cfg$userName. The loop ends
     * when nextElement throws NoSuchElementException.
     */
    private TibrvMsg toPairsMsg(InstanceInfo info) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        Enumeration keys = info.propertyNames();
        String key;
        try {
            for (;;) {
                key = (String)keys.nextElement();
                msg.add(Utilities.unicodeToEncoded(key.replace('.', '$')),
					    Utilities.unicodeToEncoded(info.getProperty(key)));
            }
        } catch (NoSuchElementException ex) {
            // do nothing, simply used as an enumeration convenience
        }
        return msg;
    }
    
    /**
     * A missing or non-numeric op reads as -1, which no switch in this class handles.
     */
    private int readOp(TibrvMsg msg) throws Exception {
        Object op = msg.get("op");
        if (op instanceof Number) {
            return ((Number)op).intValue();
        } else {
            return -1;
        }
    }

    /**
     * Builds a ServerInfo from the reply's pairs and tunes or stops the heartbeat thread from the
     * server's heartbeatInterval and version. It then attaches the parsed instances and adds the
     * server to serverResults when a discovery is collecting.
     */
    private void handleServerInfoReply(TibrvMsg msg) throws Exception {
        Object pairs = msg.get("pairs");
        if (!(pairs instanceof TibrvMsg)) {
            // ignore this reply
            return;
        }
        
        TibrvMsg submsg = (TibrvMsg)pairs;
        ServerInfo server = new ServerInfo();
        int n = submsg.getNumFields();
        TibrvMsgField field;
        boolean isGT3 = false;
        for (int i = 0; i < n; i++) {
            field = submsg.getFieldByIndex(i);
            server.setProperty(field.name.replace('$', '.'), field.data.toString());
            // get heartbeat interval from server, if there is one
            if(null != HBNotifyThread) {
                // Interrupting wakes the thread from its current sleep, so the new interval
                // applies at once instead of after the old one runs out.
                if( field.name.equals("heartbeatInterval") ) {
                    try {
                        if(null != field.data) {
                            String heartbeatString = field.data.toString();
                            HBNotifyThread.setHeartbeatInterval(Integer.parseInt(heartbeatString));
                            //
                            // tickle the heartbeat thread: it has probably already started
                            // and is in it's default heartbeat sleep interval
                            HBNotifyThread.interrupt();
                        }
                    } catch( Exception e ) { 
                        // do nothing 
                    }
                }
			}
            if( field.name.equals("version") ) {
                try {
                    if( null != field.data) {
                        String version = field.data.toString();
                        if( null != HBNotifyThread ) {
                            StringTokenizer st = new StringTokenizer(version,".");
                            // Only versions with at least three dot parts are checked. A major
                            // below 4 shuts down the heartbeat listener and thread; requests then
                            // no longer reset HBTime and no timeout wake-ups occur. A major of 4
                            // or above sets isGT3.
                            if( st.countTokens() >= 3 ) {
                                Integer majorVersion = new Integer(st.nextToken());
                                Integer minorVersion = new Integer(st.nextToken());
                                Integer platformVersion = new Integer(st.nextToken());
                                if( majorVersion.intValue() < 4 ) {
                                    if( null != heartbeatListener ) {
                                        heartbeatListener.destroy();
                                        heartbeatListener = null;
                                    }
                                    HBNotifyThread.alive = false;
                                    HBNotifyThread.interrupt();
                                    HBNotifyThread = null;
                                }
                                else
                                    isGT3 = true;
                            }
                        }
                    }
                } catch( Exception e ) { 
                    // do nothing 
                }
            }
        }
        // When RepoFactory.sIsOS390 is set, an ISO8859-1 encoding is reported as CP1047.
        if (RepoFactory.sIsOS390) {
            String encStr = server.getProperty("encoding");
            if ((null != encStr) && encStr.equals("ISO8859-1")) {
                server.setProperty("encoding", "CP1047");
            }
        }

        // tag the server with the configured user name
        if (null != username) {
            server.setProperty("cfg.userName", username);
        }

        // A reply without an instances sub-message returns here, before the server is added to
        // serverResults.
        Object objInstanceMsgs = msg.get("instances");
        if(!(objInstanceMsgs instanceof TibrvMsg)) {
            // assume no instances for this server and exit gracefully
            return;
        }
        TibrvMsg instanceMsgs = (TibrvMsg)objInstanceMsgs;
		Vector instances = new Vector();
		InstanceInfo instance;
		TibrvMsgField instField;
		n = instanceMsgs.getNumFields();
		for (int i = 0; i < n; i++) {
			instField = instanceMsgs.getFieldByIndex(i);
			if (instField.data instanceof TibrvMsg) {
				instance = parseInstance((TibrvMsg)instField.data);
				if (null != instance) {
                    // isGT3 is set only while the heartbeat thread exists and the version has
                    // three parts. In every other case the instances lose their
                    // substitution-variable keys.
                    if (!isGT3) {
                        stripSubstitutionVars(instance);
                    }
					instances.add(instance);
				}
			}
        }
        InstanceInfo[] instarr = new InstanceInfo[instances.size()];
        if (instances.size() > 0) {
            instances.copyInto(instarr);
        }
        server.setInstances(instarr);
        // A null vector means no discovery is collecting, or a named lookup has already finished,
        // so this server is not recorded.
        if (null == serverResults) {
            return;
        }

        synchronized (serverResults) {
            if (null == serverResults) {
                return;
            }
            serverResults.add(server);
        }

        // Only a reply from the awaited server ends the wait early; unnamed discoveries always run
        // their full timeout.
        if ((null != waitName) && (waitName.equals(server.getName()))) {
            synchronized (serverResults) {
                serverResults.notify();
            }
        }
    }
 
    /**
     * Parses one instance, adds it to the current instanceResults, and wakes findInstances when
     * its name equals waitName. Replies without pairs, or without an instanceName, are ignored.
     */
    private void handleInstanceReply(TibrvMsg msg) throws Exception {
        InstanceInfo instance;

        Object pairs = msg.get("pairs");
        if (!(pairs instanceof TibrvMsg)) {
            return; // ignore this reply
        }
 
        if ((instance = parseInstance((TibrvMsg)pairs)) == null) {
            return; // ignore this reply
        }
 
        synchronized (instanceResults) {
            instanceResults.add(instance);
            if ((null != waitName) && (instance.getName().equals(waitName))) {
                instanceResults.notify();
            }
        }
    }
 
    /**
     * Copies every field with '$' turned back into '.', and returns null when no instanceName
     * results. It then fills defaults: the com.tibco.repo request prefix when missing, the
     * remoteRV type always, this client's short version when the server sent none, and the
     * sIsOS390 encoding mapping.
     */
    private InstanceInfo parseInstance(TibrvMsg msg) throws Exception {
        InstanceInfo instance = new InstanceInfo();
        int n = msg.getNumFields();
        TibrvMsgField field;
        for (int i = 0; i < n; i++) {
            field = msg.getFieldByIndex(i);
            if (field != null) {
                instance.setProperty(field.name.replace('$',
                    '.'), field.data.toString());
            }
        }
 
        if (instance.getProperty("instanceName") == null) {
            return null;
        }
        
        if (instance.getProperty("requestSubjectPrefix") == null) {
            instance.setProperty("requestSubjectPrefix", "com.tibco.repo");
        }
        instance.setProperty("instanceType", "remoteRV");
        
        if ( instance.getProperty("version") == null) {
            instance.setProperty("version",RepoBanner.version.shortString() ); // default
        }
        
        if (RepoFactory.sIsOS390) {
            String encStr = instance.getProperty("encoding");
            if ((null != encStr) && encStr.equals("ISO8859-1")) {
                instance.setProperty("encoding", "CP1047");
            }
        }

        return instance;
    }

    /**
     * Stores the reply before notifying, so the woken sender reads the new replyError and
     * replyData.
     */
    private void handleReply(TibrvMsg msg) throws Exception {
        handleReplyData(msg);
        
        synchronized (syncLock) {
            syncLock.notify();
        }
    }
    
    /**
     * Missing, non-numeric and unreadable fields all read as 0. handleContextReply relies on this
     * for the first context, which is never sent.
     */
    private static int readIntField(TibrvMsg msg, String name) {
		try {
			Object value = msg.get(name);
			if ((null != value) && (value instanceof Number)) {
				return ((Number) value).intValue();
			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}

	/**
	 * Accepts a Boolean, or any number with nonzero meaning true. Absent, unreadable or
	 * other-typed values give defVal.
	 */
	protected static boolean getBooleanArg(TibrvMsg msg, String argName,
                                           boolean defVal) {
        Object value = null;
        try {
            value = msg.get(argName);
        } catch (Exception e) {
            
        }
			
		if (null != value) {
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue();
			} else if (value instanceof Number) {
				return (0 != ((Number) value).intValue());
			}
		}
		return defVal;
	}

	/**
	 * Context numbers tag state-change requests so that replies to an earlier request are ignored.
	 * setState writes them, and handleContextReply reads and raises them on the dispatch thread.
	 */
	private int currentContext = 0;
	private int maxContext = -1; 
	/**
	 * These two count the matching state-change replies for the setState call in progress.
	 */
	private int expectedReplies = 0;
	private int receivedReplies = 0;
	private boolean masterFlag = false;
	
	/**
	 * Raises maxContext to any higher value a server reports, even for a stale reply, so the next
	 * setState picks a context above it. Replies whose context differs from currentContext are
	 * then dropped. Matching ones update stateReply and count toward expectedReplies, and the last
	 * one notifies setState.
	 */
	private void handleContextReply(TibrvMsg msg) throws Exception {
		int responseContext = readIntField(msg, "context");
		int newMaxContext = readIntField(msg, "maxContext");
		if(newMaxContext > maxContext){
			maxContext = newMaxContext;
		}
		if (responseContext != currentContext) { // wrong context
			return;
		}
		
		handleStateChangeReply(msg);
		
		synchronized (stateLock) {
            receivedReplies++;
            masterFlag = masterFlag || getBooleanArg(msg, "isMaster", false);
            if (receivedReplies == expectedReplies) {
                stateLock.notify();
            }
		}
	}
	
	/**
	 * Handles a server reply with a resultant string (not obfuscated).
	 */
	private void handleStringReply(TibrvMsg msg) {
        // A string replyMsg is stored as replyError; anything else, including an unreadable field,
        // clears it.
        Object reply = null;
        
        try {
			reply = msg.get("replyMsg");
		} catch (Exception e) {
            replyError = null;
			return;
		}

		if (null != reply && reply instanceof String) {
            replyError = (String)reply; 
        } else {
            replyError = null;
        }
	}

    // handles a reply that may carry a data message
	private boolean handleReplyData(TibrvMsg msg) throws Exception {

        // A missing error field means success. A string replyMsg is stored as the reply text,
        // while a TibrvMsg or absent replyMsg stores "ok" and decodes the data by op: 24 and 34 to
        // GlobalVar arrays, 25, 29 and 31 to string arrays, 39 to a deployment config, and 32 to a
        // one-element auth array. A decoding failure leaves replyData null. Returns whether an
        // error field was present.
        Object reply = null;
        
    	reply = msg.get("error");
		if (reply == null) { 
			// no error, ok
			reply = msg.get("replyMsg");
			if (reply != null && !(reply instanceof TibrvMsg)) {            
                replyError = (String)reply;
			} else {
				replyError = "ok";
                if (reply == null) {
                    replyData = null;
                } else {
                    try {
                        switch (readOp(msg)) {
                            case 24:
                            case 34:
                                replyData = Remote.msgToGlobalVarArray((TibrvMsg)reply);
                                break;

                            case 25:
                            case 29:
                            case 31:
                                replyData = Remote.msgToStringArray((TibrvMsg)reply);
                                break;

                            case 39:
                                replyData = Remote.msgToDeploymentConfig((TibrvMsg)reply);
                                break; 
                                
							case 32:
								// The statement is read from the reply's "auth" field with a
								// security context from ContextFactory.create.
								// getAuthenticationStatement returns this single element.
								Object auth = Remote.getAuthArg((TibrvMsg) reply,
										"auth", ContextFactory
												.create());
								replyData = new Object[1];
								replyData[0] = auth;
								break;

                            default:
                                replyData = null;
                                break;
                        }
                    } catch (Exception ex) {
                        replyData = null;
                    }
                }
			}
			return false;
		}
		if (!(reply instanceof String)) { // error, no message
            replyError = "malformed instance management reply";
		}
		replyError = (String)reply; // error, return message
		return true;
	}
    
	/**
	 * Handles a state change reply with a resultant string (not obfuscated).
	 * "ok" is only set if no reply fragment has been stored before.
	 */
	private boolean handleStateChangeReply(TibrvMsg msg) throws Exception {

		// When several servers reply, a later string reply replaces an earlier one, while a reply
		// without text keeps whatever text is already stored. setState clears the field before
		// each request.
		Object reply = null;
		
		reply = msg.get("error");
		if (reply == null) {
			reply = msg.get("replyMsg");
			if (reply != null && reply instanceof String) {
				stateReply = (String)reply;
			} else if  (stateReply == null || stateReply.equals("")) {
			    // Should only be set to ok if nothing else has been set previously
				stateReply = "ok";
			}
			return false;
		}
		if (!(reply instanceof String)) { // error, no message
			stateReply = "malformed instance management reply";
		}
		stateReply = (String)reply; // error, return message
		return true;
	}
    //
    // Heartbeat/timeout watcher thread:
    // - respond to heartbeat messages coming to this host
    // - default timeout is twice the heartbeat interval
    
	class heartbeatNotifyThread extends Thread {
	    /**
	     * Stores the sleep interval in milliseconds and creates the message queue. alive and
	     * HBTime are set only once run starts.
	     */
	    heartbeatNotifyThread(int heartbeatInterval) {
	        interval = heartbeatInterval;
	        queue = new Vector();
	    }
	    
	    /**
	     * Called from onMsg on the dispatch thread. run drains the queue under the same monitor.
	     */
	    public void addMsg(TibrvMsg msg) {
	        synchronized(queue) {
	            queue.add(msg);
	        }
	    }
	    
	    /**
	     * Each pass drains queued heartbeats under the queue lock, checks for a timeout, then
	     * sleeps one interval. An interrupt, from destroy, a new interval, or a shutdown for older
	     * servers, only cuts the sleep short. The loop ends when alive is cleared.
	     */
	    @Override
	    public void run() {
	        HBTime = System.currentTimeMillis();
	        alive = true;
	        // while alive, wake up, process messages, then sleep.
	        Object lock = null;
	        while(alive) {
	            lock = null;
	            if(!queue.isEmpty()) {
	                synchronized(queue) {
	                    int size = queue.size();
	                    for(int index=0; index < size; index++) {
	                        TibrvMsg msg = (TibrvMsg)queue.elementAt(index);
	                        processMsg(msg);  // update HBTime
	                    }
	                    queue.removeAllElements();
	                }
	            }
	            checkForTimeout();
	            try {
	                sleep(interval);
	            } catch(InterruptedException e) {
	                // do nothing
	            }
	        }
	    }
	    /**
	     * Fires when more than twice the interval has passed since the last send or accepted
	     * heartbeat. Example: interval 120000 ms and HBTime t give a wake-up on the first check
	     * after t + 240000. It only notifies syncLock, waking one waiting sender, which then finds
	     * no reply. It fires again on every later pass until HBTime moves.
	     */
	    void checkForTimeout() {
	        if(System.currentTimeMillis() > (HBTime + (2*interval))) {
                synchronized (syncLock) {
                    syncLock.notify();
                }
	        }
	    }
	    /**
	     * A heartbeat refreshes HBTime only when its serverId is the tracked server, or when no
	     * server is tracked. Both comparisons are by reference, which works because serverId, the
	     * empty literal and noServer are all interned. A message without serverId reads as the
	     * empty string.
	     */
	    void processMsg(TibrvMsg msg) {
	        String noServer = new String("").intern();
	        String serverId = "";
	        try {
	            serverId = ((String)msg.get("serverId")).intern();
	        } catch( Exception e ) {
                    // serverId is null, keep ""
	        }
	        Object lock = null;
	        // This local shadows the field; this.HBTime is the value checkForTimeout reads.
	        long HBTime = System.currentTimeMillis();

	        if(server == serverId ) {
	            // normal server heartbeat, reset the timeout
	            this.HBTime = HBTime;
	        }
	        else if( server == noServer ) {
	            // just started - respond to whoever is sending
	            this.HBTime = HBTime;
	        }
	    }
	    void setHeartbeatInterval(int heartbeatInterval) {
	        interval = heartbeatInterval;
	    }
	    /**
	     * Sleep interval and base of the timeout, in milliseconds. setHeartbeatInterval writes it
	     * from the dispatch thread.
	     */
	    int interval;
	    /**
	     * Tracked server id, always an interned string so that processMsg can compare it with ==.
	     */
	    String server = "";
	    /**
	     * run sets this to true when it starts; clearing it stops the loop after the current pass.
	     */
	    boolean alive = false;
	    /**
		 * Time of the last heartbeat or request, used for the timeout check
		 */
	    long HBTime = 0;
	    /**
	     * Heartbeat messages handed over by onMsg and drained by run.
	     */
	    Vector queue;
	}
	/**
	 * Replaced or set to null from several places: the constructors, onMsg, handleServerInfoReply
	 * and destroy. Every user checks for null first.
	 */
	heartbeatNotifyThread HBNotifyThread = null;
    /**
     * onMsg recognises heartbeats by comparing the callback's listener with this field.
     */
    TibrvListener heartbeatListener = null;

    /**
     * Server discovery, version and encoding requests all go to this subject.
     */
    private static final String SERVER_DISCOVERY_SUBJECT = "com.tibco.repo.server_discovery.request";
    /**
     * Default prefix of the per-server request subject, used when the server entry has no
     * instanceMgmtSubjectPrefix.
     */
    private static final String INSTANCE_MGMT_PREFIX = "com.tibco.repo.instance_mgmt";    

    private TibrvNetTransport transport;
    /**
     * Subject for instance discovery broadcasts, fixed at construction.
     */
    private String discoverySubject;
    /**
     * Milliseconds. It also scales other waits: times eight for state changes and times ten for
     * data requests.
     */
    private int discoveryTimeout;
    /**
     * Milliseconds; only sendInstanceRequest uses it.
     */
    private int requestTimeout;
    
    // instance discovery fields
    private Vector instanceResults;
    // server discovery fields
    private String waitName;
    /**
     * Kept after unnamed discoveries as setState's server list, and cleared after named lookups.
     */
    private Vector serverResults;
    /**
     * Monitor for management requests, notified by handleReply and by the heartbeat timeout check.
     */
    private Object syncLock;
    /**
     * Monitor for state changes, notified by handleContextReply once all expected replies are
     * counted.
     */
    private Object stateLock;
    /**
     * Reply text of the last management request: "ok", a reply message or an error.
     */
    private String replyError; // String reply only
    /**
     * Decoded data of the last management reply, set by handleReplyData.
     */
    private Object[] replyData; // Non-String reply array 
    /**
     * Result text of the current state change, set by handleStateChangeReply.
     */
    private String stateReply;

    private TibrvQueue queue;
    private QueueDispatchThread dispatchThread;
    
    // username login
    private String username;
    /**
     * Attached as cfg$userName by the requests that change or remove variables.
     */
    private static final String REPO_FACTORY_USER = "**RepoFactory**";

    // configurable heartbeat interval
    private int initialHeartbeatInterval;
    /**
     * Used when a heartbeat arrives after the heartbeat thread has been shut down.
     */
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 120000; // two minutes

	private String clientName = null;

	private String lastInstanceName = null;
	private String lastServerVersion = null;
	private String lastAddress = null;
	
    /**
     * Thresholds used by isNewerThan45 and isAtLeast51.
     */
    private static final Version VERSION_4_5_0 = new Version("4.5.0");
    private static final Version VERSION_5_1_0 = new Version("5.1.0");
}
