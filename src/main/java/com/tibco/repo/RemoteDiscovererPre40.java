/*
 * Finds repository servers over Rendezvous, and reads or sets the global substitution variables of
 * one instance on a server. A constructor opens Tibrv, builds an RVA or RVD transport and starts a
 * thread that dispatches the private queue, so onMsg runs on that thread and routes replies by
 * opcode. discoverServers and sendInstanceRequest each publish a request with a fresh inbox as
 * reply subject, then wait on a monitor that the matching reply handler notifies. Results come
 * back through discoveredServers, instanceReply and replyValues. findInstance stores serverInfo
 * and instanceName, which setGlobalVar relies on, so setGlobalVar must follow getAllGlobalVarVals
 * for the same server.
 */
package com.tibco.repo;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvaTransport;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Each instance owns one queue and one dispatch thread, and may hold a counted reference on its
 * transport; destroy releases them.
 */
class RemoteDiscovererPre40 implements TibrvMsgCallback {
    /**
     * Connects through an RVA transport. rvaHost is parsed as the integer second argument of the
     * transport and defaults to "7600" when null. A non-numeric value throws
     * NumberFormatException, which is not wrapped in OperationFailedException.
     */
    public RemoteDiscovererPre40(String user, String clientName, String service, String rvaHost,
                                 int discoveryTimeout, int responseTimeout, int nullSock)
    throws OperationFailedException
    {
        TibrvNetTransport t = null;

        this.userName = user;

        if (rvaHost == null) rvaHost = "7600";

        try {
            // Tibrv.open is paired with the Tibrv.close in destroy.
            Tibrv.open();
            t = new TibrvRvaTransport(service, Integer.parseInt(rvaHost));
            // A transport of type RefCntRvTransport has its count raised here and lowered in
            // destroy, which destroys it only when the count reaches zero.
            if(null != t
               && t instanceof RefCntRvTransport)
                {
                    ((RefCntRvTransport)t).increase();
                }
            queue = new TibrvQueue();
            // Without the running dispatch thread no reply reaches onMsg, and every wait in
            // discoverServers and sendInstanceRequest would run to its full timeout.
            startDispatchThread();
        } catch (TibrvException e) {
            throw new OperationFailedException("error creating discoverer network session\n" + 
                                               e.getMessage());
        }

        this.discoveryTimeout = discoveryTimeout;
        this.responseTimeout = responseTimeout;
        this.clientName = clientName;
        transport = t;

        // replyLock is the monitor that sendInstanceRequest waits on and handleInstanceReply
        // notifies.
        replyLock = new Object();
        placeholderLock = new Object();
        // nullSock is not used
    }

    /**
     * Connects through an RVD transport. When daemon is null it is built from rvdHost and rvdPort,
     * with rvdPort defaulting to "7500". A non-null clientParams selects the four-argument
     * transport constructor.
     */
    public RemoteDiscovererPre40(String user, String clientName, String service, String network, 
                                 String daemon, String rvdHost, String rvdPort, String clientParams,
                                 int discoveryTimeout, int responseTimeout, int nullSock) 
        throws OperationFailedException
    {
        TibrvRvdTransport t = null;

        this.userName = user;

        if (rvdPort == null) rvdPort = "7500";

        if (daemon == null) {
            if (rvdHost != null &&
                (rvdHost.equalsIgnoreCase("localhost") || rvdHost.equalsIgnoreCase("127.0.0.1")))
                rvdHost = null;

            if (rvdHost == null) {
                daemon = "tcp:" + rvdPort;
            } else {
                daemon = "tcp:" + rvdHost + ":" + rvdPort;
            }
        }
        
        try {
            Tibrv.open();
            if( null == clientParams ) {
                t = new TibrvRvdTransport(service, network, daemon);
            } else {
                t = new TibrvRvdTransport(service, network, daemon, clientParams);
            }
            if(null != t && t instanceof RefCntRvTransport)
                ((RefCntRvTransport)t).increase();
            queue = new TibrvQueue();
            startDispatchThread();
        } catch (TibrvException e) {
            throw new OperationFailedException("error creating discoverer network session\n" + 
                                               e.getMessage());
            
        }

        this.discoveryTimeout = discoveryTimeout;
        this.responseTimeout = responseTimeout;
        this.clientName = clientName;
        transport = t;
        
        replyLock = new Object();
        placeholderLock = new Object();
    }

    /**
     * Tears down in order: the dispatch thread stops before its queue is destroyed, then the
     * transport reference is released and Tibrv is closed. The transport is destroyed only when it
     * is a RefCntRvTransport whose count falls to zero.
     */
    public void destroy()
    {
        try {                                // OK if error: client is discarded
            queueThread.terminate();
            queue.destroy();
            if(transport != null
               && transport instanceof RefCntRvTransport
               && ((RefCntRvTransport)transport).decrease() == 0){
                transport.destroy();
            }
            Tibrv.close();
        } catch (Exception e) {
        }
    }

    public TibrvNetTransport getTransport()
    {
        return transport;
    }

    /**
     * Publishes one discovery request and collects every server reply that arrives within
     * discoveryTimeout milliseconds, returning early when a reply names serverName. With
     * serverName null no reply notifies, so the full timeout elapses. The result is an empty
     * array, not null, when nobody answers. A timeout of 0 makes Object.wait block until notified.
     */
    protected ServerInfo[] discoverServers(String serverName)
    throws OperationFailedException
    {
        TibrvListener responseListener;
        
        try {
            // Each call gets a fresh inbox, so only replies to this request reach its listener. A
            // subject with non-ASCII characters is rejected before the listener is made.
            String subject = transport.createInbox();
            if (ServerInfo.isAsciiSubject(subject)==false)
                throw new OperationFailedException("error subject for inboxSubject includes non ASCII character");
            responseListener = new TibrvListener(queue, this, transport,
                                                   subject, null);
        } catch (TibrvException e) {
            throw new OperationFailedException("error creating server discoverer network listener\n" +
                                               e.getMessage());
        }
        
        // The vector is replaced on each call. Its monitor is the one that
        // handleServerDiscoveryReply locks and notifies.
        discoveredServers = new Vector();
        // The request is sent while this monitor is held. A reply handled on the dispatch thread
        // therefore blocks in its synchronized block until wait releases the lock, and its notify
        // cannot fire before the wait starts.
        synchronized (discoveredServers) {
            expectedServerName = serverName;

            try {
                TibrvMsg request = createServerDiscoveryRequest();
                request.setSendSubject(DISCOVERY_REQUEST_SUBJECT);
                request.setReplySubject(responseListener.getSubject());
                transport.send(request);
            } catch (TibrvException e) {
                responseListener.destroy();
                throw new OperationFailedException("error sending server discovery request\n" +
                                                   e.getMessage());
            }

            try {
                // wait releases the monitor so that replies can be added. It ends on notify,
                // timeout or interrupt, and an interrupt is swallowed.
                discoveredServers.wait(discoveryTimeout);
            } catch (InterruptedException e) {
            // catch it here since this is normal case 
            }

            responseListener.destroy();
        }

        ServerInfo[] rc = null;
        synchronized (discoveredServers) {
           rc = new ServerInfo[discoveredServers.size()];
           if (discoveredServers.size() > 0)
               discoveredServers.copyInto(rc);
           // When a name was given, the field is cleared after copying. With null, it keeps the
           // collected servers until the next call replaces it.
           if( null != serverName ) {
               discoveredServers = null;
           }
        }
        return rc;
    }

    private boolean acceptServer(ServerInfo serverInfo)
    {
        return false;
    }


	// Reads all global substitution variables of the given instance
	// running against the given server. Works for 3.x servers only;
	// the variables are read through the discovery subsystem.
    private String[][] getGlobalSubstitutionVariables(String serverName, String instanceName )
		   throws OperationFailedException
    {
	   // findInstance throws rather than returning null, so iI is non-null here. A null key
	   // enumeration yields an empty array.
	   InstanceInfo iI= findInstance(serverName, instanceName);
	   Enumeration Enum=iI.keys();
	   if(Enum!=null){

	     Vector Cont=new Vector();
	     while(Enum.hasMoreElements()){
	       String propertyName=(String)Enum.nextElement();
	       if(propertyName!=null) { 
             // Only properties with the global-variable prefix count. The variable name is the
             // text after the first StreamRepoServer.LENGTH_PREFIX_GLOBAL_SUBSTITUTION_VARIABLE
             // characters, and entries whose value is null are skipped.
             if( propertyName.startsWith( "__GLOBAL_SUBSTITUTION_VARIABLE__" ) )
             {
               String val=iI.getProperty(propertyName);    	  
               if(val!=null){
                 String[] Temp=new String[2];
                 Temp[0]=propertyName.substring(StreamRepoServer.LENGTH_PREFIX_GLOBAL_SUBSTITUTION_VARIABLE); 
                 Temp[1]=val;
                 Cont.addElement(Temp);
               }
	         }    	
           }
	     }
	     // Each row is {name, value}, in the order the keys were enumerated; for example, two
	     // matching properties give a 2x2 array.
	     String[][] Result=new String[Cont.size()][2];
	     Cont.copyInto(Result);
	     return Result;
       }	
      return new String[0][2];
  }

  // This method will send the Global substitution variable to the
  // instance running against this server. 
  // This method works for 3.x server only.
 
    private void sendGlobalSubstitutionVariables(Vector varNames, Vector varValues)
	throws OperationFailedException {
    
	// Builds the property set for a modify request: instanceName from the last findInstance, plus
	// one prefixed entry per variable. For example, names [A, B] with values [x, y] give
	// instanceName, __GLOBAL_SUBSTITUTION_VARIABLE__A=x and __GLOBAL_SUBSTITUTION_VARIABLE__B=y.
	InstanceInfo newProperties = new InstanceInfo();
	try { 
	  newProperties.setProperty("instanceName", instanceName);
	  if (   varNames != null 
	      && varValues != null 
	      && varNames.size() == varValues.size() )
	  {
	    int n = varNames.size();
	    for(int i = 0; i<n; i++) {
	        String varName  = (String)varNames.elementAt(i);
	        String varValue = (String)varValues.elementAt(i);
	        newProperties.setProperty( "__GLOBAL_SUBSTITUTION_VARIABLE__" + varName , varValue );
	    }
	  } else {
	    // Null vectors or differing sizes throw here, but the catch below rewraps this exception.
	    // The caller therefore sees "Can not set substitution variable" with this text appended.
	    throw new OperationFailedException("Failure setting global substitution variables against 3.x server");
	  }
	} catch (Exception ex) {
	    throw new OperationFailedException("Can not set substitution variable  : " + 
	              ex.getMessage());
	}
	// The request goes to serverInfo as left by the last findInstance, so it relies on an earlier
	// getAllGlobalVarVals call for the target server.
	TibrvMsg request =
	    createInstanceModifyRequest(null, newProperties);
	sendInstanceRequest(serverInfo,request);
    }
    
    // search the given instance, on the given server.
    // this is only for 3.x server
    private InstanceInfo findInstance(String serverName,String instName)
        throws OperationFailedException {
      
      // discoverServers waits at most discoveryTimeout and returns as soon as the named server
      // replies.
      ServerInfo[] server = discoverServers(serverName);
      if (server == null)
        throw new OperationFailedException("Can not read the instance " + instName +
                                            " from the server " + serverName);
      boolean foundServer = false;
      // The first server with an equal name wins. Its ServerInfo and instName are kept in fields
      // for later instance requests, even if the instance lookup below then fails.
      for (int j = 0; j < server.length; j++){
        String currServerName = null;
        if (   null != server[j]
            && null != (currServerName = server[j].getName())
            && currServerName.equals(serverName))
        {
          foundServer = true;
          serverInfo = server[j];
          instanceName = instName;
          break;
        }
      }

      if (foundServer == false)
        throw new OperationFailedException("Can not read the instance " + instName +
                                           " from the server " + serverName);

      // Every failure path (no servers, server not found, instance not found) throws the same
      // message.
      InstanceInfo instances[] = serverInfo.getInstances();
      if ( null != instances) {
        for (int j = 0; j < instances.length; j++) {
          String currInstanceName = null;
          if (   null != instances[j]
              && null != (currInstanceName = instances[j].getName())
              && currInstanceName.equals(instName))
          {
            return instances[j];
          }
        }
      }
      throw new OperationFailedException("Can not read the instance " + instName +
                                         " from the server " + serverName);
    }


  // Returns the request unchanged
  private TibrvMsg withRequestContext(TibrvMsg request,Object client)
      throws TibrvException, OperationFailedException
  {
        return request;
    }


   /**
    * Sends one instance-management request and blocks up to responseTimeout for its reply, then
    * throws unless the reply text is "ok". The subject is the server's instanceMgmtSubjectPrefix
    * property, or INSTANCE_MGMT_SUBJECT, plus "." + name + ".request". For example, server "repoA"
    * without that property gives "com.tibco.repo.instance_mgmt.repoA.request".
    */
   private void sendInstanceRequest(ServerInfo serverInfo, TibrvMsg request) 
	       throws OperationFailedException 
  {
    try {
      if( serverInfo.getName()==null ){
        throw new OperationFailedException("required server name is missing");
      }
      String inbox = transport.createInbox();
      if (ServerInfo.isAsciiSubject(inbox)==false)
      {
        throw new OperationFailedException("error subject for inboxSubject includes non ASCII character");
      }
      TibrvListener responseListener = new TibrvListener(queue, this,
	                                                 transport, inbox, null);

      String instanceRequestSubject = serverInfo.getProperty("instanceMgmtSubjectPrefix",
                                                        INSTANCE_MGMT_SUBJECT);
      instanceRequestSubject += "." + serverInfo.getName() + ".request";
      // Cleared before sending; a value still null after the wait is reported as no response.
      instanceReply = null;

      // add the client version number
      request.add("clientVersion", RepoBanner.version.shortString());
      // Sending while replyLock is held makes the notify in handleInstanceReply wait until this
      // thread has entered wait.
      synchronized ( replyLock )
      {
        try {
          request.setSendSubject(instanceRequestSubject);
          request.setReplySubject(responseListener.getSubject());
          // handleServerDiscoveryReply sets cfg.userName on the ServerInfo when this discoverer
          // has a user name. It is sent under cfg$userName, which matches the '.' to '$' key
          // mapping used elsewhere in this class.
          if( null != serverInfo.getProperty("cfg.userName") )
            request.add("cfg$userName", serverInfo.getProperty("cfg.userName"));
          transport.send(request);
        } catch (TibrvException e) {
          responseListener.destroy();
          throw new OperationFailedException("error sending instance management request\n" +
                                             e.getMessage());
        }

        try {
          replyLock.wait(responseTimeout);
        } catch (InterruptedException e) {
        // catch it here since this is normal case 
        }

        // The listener is destroyed whether or not a reply came.
        responseListener.destroy();
        if (   null == instanceReply ) {
          throw new OperationFailedException("no response from server " + 
                                             serverInfo.getName());
        } else if ( !instanceReply.equals("ok") ) {
          throw new OperationFailedException(instanceReply);
        }
      }
    } catch (TibrvException e) {
      throw new OperationFailedException("error sending instance management request: " + e.getMessage());
    }
  }

    /**
     * Runs on the dispatch thread for each reply on any listener of this object. Opcode 6 goes to
     * discovery handling and 12 to instance replies. Anything else, including a missing or
     * non-numeric op that getOpCode turns into -1, is ignored, and Rendezvous errors while reading
     * are swallowed.
     */
    public void onMsg(TibrvListener l, TibrvMsg m) {
	try {
            String serverId = (String)m.get("serverId");
	    switch(getOpCode(m)) {
	    case 6:
		handleServerDiscoveryReply(m);
		break;

	    case 12:
		handleInstanceReply(m);
		break;

	    }
	} catch (TibrvException e) {
	}
    }

    /**
     * Discovers serverName and returns its instance's global variables as {name, value} rows. It
     * also records the server and instance that setGlobalVar will target.
     */
    public String[][] getAllGlobalVarVals(String serverName, String instName) throws RepoException {
      return getGlobalSubstitutionVariables(serverName,instName);
    }


    /**
     * Sends to the server and instance recorded by the last getAllGlobalVarVals call.
     */
    public void setGlobalVar(Vector paramVarNames, Vector paramVarValues) throws RepoException {
      sendGlobalSubstitutionVariables(paramVarNames, paramVarValues);
    }
    
   
    private void startDispatchThread() {
	// QueueDispatchThread drives the queue, so listener callbacks run off the caller's thread.
	queueThread = new QueueDispatchThread(queue);
	queueThread.start();
    }

    private TibrvMsg createServerDiscoveryRequest() 
    	throws OperationFailedException
    {
	try {
        	TibrvMsg m = new TibrvMsg();
	    	// A discovery request carries only op 5; the caller sets the send and reply subjects.
	    	m.add("op", 5);
		return m;
	} catch (TibrvException e) {
	    throw new OperationFailedException("Rendezvous error creating server discovery request: " +
					       e.getMessage());
	}
    }

    private TibrvMsg createInstanceModifyRequest(Object client, 
                                                 InstanceInfo newProperties)
	throws OperationFailedException
    {
        try {
            // Opcode 11, with newPairs holding the properties as a nested message.
            TibrvMsg m = createOpRequest(client, 11);
	    m.add("newPairs", instanceInfoToMsg(newProperties));
	    return m;
	} catch (TibrvException e) {
	    throw new OperationFailedException("Rendezvous error creating instance modification request: " +
					       e.getMessage());
	}
    }

    
    private TibrvMsg createOpRequest( Object client, int  opcode )
      throws TibrvException, OperationFailedException
    {
      TibrvMsg request = new TibrvMsg();
      request.add("op", opcode);
      // withRequestContext returns the message unchanged, so the client argument adds nothing.
      return withRequestContext(request,client);
    }


    /**
     * Copies each property into a message field, replacing '.' in keys with '$' (cfg.userName
     * becomes cfg$userName), the reverse of the mapping in msgToInstanceInfo. The loop ends when
     * nextElement throws NoSuchElementException after the last key.
     */
    private TibrvMsg instanceInfoToMsg( InstanceInfo instInfo )
	throws TibrvException
    {
	TibrvMsg msg = new TibrvMsg();
        Enumeration keys = instInfo.propertyNames();
	try {
	    while (true) {
		String key = (String)keys.nextElement();
                msg.add(key.replace('.', '$'), instInfo.getProperty(key));
	    }
	} catch (NoSuchElementException e) {
	}
	return msg;
    }

    /**
     * Returns -1 when op is absent or not numeric.
     */
    private int getOpCode( TibrvMsg m )
	throws TibrvException
    {
	Object opcode = m.get("op");
	if (opcode instanceof Number) {
	    return ((Number)opcode).intValue();
	} else {
	    return -1;
	}
    }

    /**
     * Builds a ServerInfo from the nested pairs message, mapping '$' back to '.' in names and
     * storing each value as its toString. A reply without a pairs message, or without an instances
     * message, is dropped and never added to discoveredServers.
     */
    private void handleServerDiscoveryReply( TibrvMsg m )
	throws TibrvException
    {
	Object o = m.get("pairs");
	if (!(o instanceof TibrvMsg))
	    return;

	TibrvMsg pairs = (TibrvMsg)o;
	ServerInfo serverInfo = new ServerInfo();
	int nFields = pairs.getNumFields();
	for (int i = 0; i < nFields; i++) {
	    TibrvMsgField f = pairs.getFieldByIndex(i);
            serverInfo.setProperty(f.name.replace('$', '.'), f.data.toString());
	}
	// if we've set userName, set a marker in the server info, so that later
	// on, we can set userName accordingly
        if( userName != null )
            serverInfo.setProperty("cfg.userName", userName);

        o = m.get("instances");
	if (!(o instanceof TibrvMsg))
	    return;

	TibrvMsg insts = (TibrvMsg)o;
	// Instance entries that are not nested messages, or that lack instanceName, are skipped.
	java.util.Vector instances = new java.util.Vector();
	nFields = insts.getNumFields();
	for (int i = 0; i < nFields; i++) {
	    TibrvMsgField f = insts.getFieldByIndex(i);
	    if (f.data instanceof TibrvMsg) {
		InstanceInfo instInfo = msgToInstanceInfo((TibrvMsg)f.data);
                if (instInfo != null) {
                    instances.add(instInfo);
                }
	    }
	}
	InstanceInfo[] is = new InstanceInfo[instances.size()];
	if (instances.size() > 0)
	    instances.copyInto(is);
        serverInfo.setInstances(is);

	// Every complete reply is added, but only one whose name equals expectedServerName wakes
	// discoverServers early.
	synchronized (discoveredServers) {
	    discoveredServers.add(serverInfo);
            if ( null != expectedServerName
                 && null != serverInfo.getName()
                 && expectedServerName.equals(serverInfo.getName()) )
                discoveredServers.notify();
	}
    }

    /**
     * Returns null when the message has no instanceName field. Otherwise it fills defaults for
     * requestSubjectPrefix and version, and always sets instanceType to remoteRV, overriding any
     * value sent.
     */
    private InstanceInfo msgToInstanceInfo( TibrvMsg instInfoMsg )
	throws TibrvException
    {
        InstanceInfo instInfo = new InstanceInfo();
        int nFields = instInfoMsg.getNumFields();
        for (int i = 0; i < nFields; i++) {
            TibrvMsgField f = instInfoMsg.getFieldByIndex(i);
            if (f != null) {
                instInfo.setProperty(f.name.replace('$', '.'), f.data.toString());
            }
        }

        // if instanceName is not available, return null
        if (instInfo.getProperty("instanceName") == null) {
            return null;
        }

        // if requestSubjectPrefix is not available, set default prefix
        if (instInfo.getProperty("requestSubjectPrefix") == null) {
            instInfo.setProperty("requestSubjectPrefix", "com.tibco.repo");
        }
        instInfo.setProperty("instanceType", "remoteRV");
        if (instInfo.getProperty("version") == null) {
            instInfo.setProperty("version", "5.1.0");
        }
	return instInfo;
    }

    /**
     * instanceReply and replyValues are stored before the notify, so the woken sendInstanceRequest
     * reads them once wait returns.
     */
    private void handleInstanceReply(TibrvMsg m)
	throws TibrvException
    {
	    parseInstanceReply(m);
        synchronized ( replyLock ) {
            replyLock.notify();
        }
    }
    
    /**
     * Yields 0 when the field is absent, not numeric or unreadable, so a real 0 cannot be told
     * apart from a missing value.
     */
    private static int getIntArg(TibrvMsg m, String name) {
	try {
	    Object n = m.get(name);
	    if (null != n && n instanceof Number)
		return ((Number)n).intValue();
	    else
		return 0;
	} catch (TibrvException e) {
	    return 0;
	}
    }

    /**
     * Accepts a Boolean or any Number, where non-zero is true (2 gives true). Anything else,
     * including a missing field or a string, yields defaultValue.
     */
    protected static boolean getBooleanArg(TibrvMsg m, String name, boolean defaultValue)
    {
        Object o = null;
        try {
            o = m.get(name);
        }
        catch (TibrvException e) {
        }
    	if (o != null) {
    	    if (o instanceof Boolean)
                return ((Boolean)o).booleanValue();
    	    if (o instanceof Number)
                return 0 != ((Number)o).intValue();
        }
    	return defaultValue;
    }
    
    /**
     * Returns true when the reply has an error field: its string becomes instanceReply, or a fixed
     * text when it is not a string. Without an error, a non-message replyMsg becomes instanceReply
     * verbatim, while a nested message or no replyMsg means "ok". replyValues is then decoded by
     * opcode: 24 through msgToGlobalVarArray, 25, 29 and 31 through msgToStringArray, and any
     * other opcode gives null.
     */
    private boolean parseInstanceReply( TibrvMsg m ) 
	throws TibrvException
    {
	Object e = m.get("error");
	if (e == null) {
	    Object replyContent = m.get("replyMsg");
            
	    if ( null != replyContent
		 && !(replyContent instanceof TibrvMsg) )
		    instanceReply = (String)replyContent;
	    else {
                instanceReply = "ok";
                if ( null == replyContent ) {
		    replyValues = null;
		} else {
		    try {
			switch(getOpCode(m)) {
			case 24:
			    {
				// replyContent is a TibrvMsg here

				replyValues = Remote.msgToGlobalVarArray((TibrvMsg) replyContent);
			    }
			    break;

			case 25:
			case 29:
			case 31:
			    {
					
				replyValues = Remote.msgToStringArray((TibrvMsg) replyContent);
			    }
			    break;

			default:
			    replyValues = null;
			    break;
			}
		    } catch (Exception e1) {
			// always return null on error
			replyValues = null;
		    }
		}
            }
	    return false;
 	}
        if(e instanceof String)
            instanceReply = (String)e;
        else
            instanceReply = "malformed instance management reply";
        return true;
    }

    /**
     * Works like parseInstanceReply but writes replyStatus. A string replyMsg replaces it;
     * otherwise it becomes "ok" only when it was null or empty, so an earlier non-empty status is
     * kept.
     */
    private boolean parseReply(TibrvMsg m)
	throws TibrvException
    {
	Object e = m.get("error");
	if (e == null) {
	    Object replyContent = m.get("replyMsg");
	    if (replyContent != null && replyContent instanceof String) {
		replyStatus = (String)replyContent;
            } else if(replyStatus == null || replyStatus.equals("")) {
                replyStatus = "ok";
            }
	    return false;
	} else {
            if (e instanceof String)
                replyStatus = (String)e;
            else
                replyStatus = "malformed instance management reply";
            return true;
        }
    }

    private int unusedCounter = -1;
    private int unusedIndex = 0;
    private int unusedFlagCount = 0;
    private int unusedTotal = 0;
    private boolean ready = false;
    /**
     * The name that lets a discovery reply end the wait early; when null, the wait runs out the
     * timeout.
     */
    private String expectedServerName;
    /**
     * Shared with the dispatch thread; its monitor guards adds and wakes discoverServers.
     */
    private Vector discoveredServers;

    private Object replyLock;
    private Object placeholderLock; // not otherwise used
    /**
     * Reply text written by parseInstanceReply and read by sendInstanceRequest after waiting on
     * replyLock.
     */
    private String instanceReply;

    private String replyStatus;
    private TibrvQueue queue;
    private QueueDispatchThread queueThread;
	private TibrvNetTransport transport;
	private String clientName;
    /**
     * Milliseconds, passed straight to Object.wait.
     */
    private int discoveryTimeout;
    private int responseTimeout;
    private Vector pendingReplies;
    private String userName;
    static private String REPO_FACTORY_TAG = "**RepoFactory**";

    private static final String DISCOVERY_REQUEST_SUBJECT = "com.tibco.repo.server_discovery.request";
    private static final String INSTANCE_MGMT_SUBJECT = "com.tibco.repo.instance_mgmt";

    /**
     * Set by findInstance; used as the target of setGlobalVar.
     */
    private ServerInfo serverInfo;
    /**
     * Decoded reply payload set by parseInstanceReply.
     */
    private Object[] replyValues;

    private String instanceName;
}
