/*
 * Acts as the client-side proxy for a remote repository server over Rendezvous messaging. Each
 * Server call builds a request message with a fresh context number. invokeWithRetry and
 * sendRequest then register a Req slot in the shared requests array, send the message on a
 * read-only, regional or master subject, and block until onMsg matches the inbox reply by context
 * and notifies that slot. A heartbeatNotifyThread consumes server heartbeats: it tracks whether
 * the master is alive, extends the deadlines of requests a server reports as in progress, and
 * wakes requests that expire or are cancelled. A CommitNotifyThread forwards commit notifications
 * to the registered client in arrival order. The constructor opens Rendezvous and subscribes, and
 * destroy tears these down again.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.MasterServerNotAvailableException;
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
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.WriteOperationRepoTimeoutException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvaTransport;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Serves both as the Server API and as the Rendezvous callback for its own listeners. onMsg runs
 * on whichever thread dispatches mQueue, while each API call blocks its caller until a reply or a
 * timeout.
 */
class ServerBridge implements Server, TibrvMsgCallback {
  // marks servers of version 3 or later
  public void setServerVersion(int version) {
    // The flag is only ever set here and never cleared, so a later call with a lower version
    // leaves it true.
    if (version >= 3) {
      is322Server = true;
    }
  }

	ServerBridge(String prefix, TibrvNetTransport tr, String instanceName, String str, TibrvQueue que, int interval,
				 int version, String regionalSubject) throws Exception {
		// Always asks for the heartbeat thread; the other constructor still starts it only for
		// version 4 and later.
		this(prefix, tr, instanceName, str, que, interval, version,regionalSubject,true);

	}

  ServerBridge(String prefix, TibrvNetTransport tr, String instName, String str, TibrvQueue que, int interval,
               int version,String regionalSubject,boolean enableHeartbeat) throws Exception {
    heartbeatInterval = interval;

    // The retry budget for requests whose server keeps sending empty-context heartbeats shrinks
    // with the square of the interval in 10 s units. 240,000 ms gives factor 24 and 20/576 = 0,
    // which is raised to 1. 30,000 ms gives factor 3 and 20/9 = 2. Any interval under 10,000 ms
    // gives factor 1 and 20 retries.
    int HB_FACTOR = heartbeatInterval / 10000;
    if (HB_FACTOR == 0) {
      HB_FACTOR = 1;
    }

    HEARTBEAT_RETRY_TIMES = 20 / (HB_FACTOR * HB_FACTOR);
    if (HEARTBEAT_RETRY_TIMES == 0) {
      HEARTBEAT_RETRY_TIMES = 1;
    }

    // Paired with Tibrv.close in destroy. A shared RefCntRvTransport is likewise counted up here
    // and down there, so only the last bridge using it destroys it.
    Tibrv.open();
    if (tr != null && tr instanceof RefCntRvTransport) {
      ((RefCntRvTransport) tr).increase();
    }
    mInstanceInfo = new InstanceInfo();

    mInstanceInfo.put("requestSubjectPrefix", prefix);
    // mInstanceInfo records the connection the bridge was built with and is handed out as a copy
    // by getInstanceInfo. An RVA transport contributes host and port; an RVD transport contributes
    // daemon, network and service, each only when present.
    if ((Object) tr instanceof TibrvRvaTransport) {
      TibrvRvaTransport tcpTr = (TibrvRvaTransport) (Object) tr;
      if (null != tcpTr.getHostName()) {
        mInstanceInfo.put("repoFactory.rvHost", tcpTr.getHostName());
      }
      mInstanceInfo.put("repoFactory.rvPort", Integer.toString(tcpTr.getPort()));
    } else {
      if (tr instanceof TibrvRvdTransport) {
        TibrvRvdTransport rvTr = (TibrvRvdTransport) tr;
        if (null != rvTr.getDaemon()) {
          mInstanceInfo.put("repoFactory.rvTransport", rvTr.getDaemon());
        }
        if (null != rvTr.getNetwork()) {
          mInstanceInfo.put("repoFactory.rvNetwork", rvTr.getNetwork());
        }
        if (null != rvTr.getService()) {
          mInstanceInfo.put("repoFactory.rvService", rvTr.getService());
        }
      }
    }
    if (null != instName) {
      mInstanceInfo.put("serverName", instName);
    }
    mInstanceInfo.put("instanceName", str);
    String enc = RepoFactory.getStringEncoding();

    if (enc != null) {
      mInstanceInfo.put("encoding", enc);
    }
    // The request table starts with REQ_ARRAY_INC empty slots and grows in sendRequest when all of
    // them are busy.
    requests = new Req[REQ_ARRAY_INC];
    this.mQueue = que;
    this.transport = tr;
    // Server replies come back on this private inbox, so onMsg can tell them apart from
    // notifications and heartbeats by listener identity alone.
    inboxReplySubject = tr.createInbox();

    if (!ServerInfo.isAsciiSubject(inboxReplySubject)) {
      throw new OperationFailedException("error subject for inboxReplySubject includes non ASCII character");
    }

    replyListener = new TibrvListener(mQueue, this, tr, inboxReplySubject, null);
    // Send subjects

    if (null == instName) {
      // With prefix "repo", instance "A" and str "X", the subject prefix is "repo.A.X"; without an
      // instance name it is "repo.X".
      subjectPrefix = prefix + "." + str;
    } else {
      subjectPrefix = prefix + "." + instName + "." + str;
    }
    if (!ServerInfo.isAsciiSubject(subjectPrefix)) {
      throw new OperationFailedException("error subject for subjectPrefix includes non ASCII character");
    }

    // Writes go to the .request subject and reads to .RO.request. Reads may instead go to the
    // regional read subject when invokeWithRetry sees a recent regional heartbeat.
    senderSubject = subjectPrefix + ".request";
    senderROSubject = subjectPrefix + ".RO" + ".request";
    setInstanceName(instName);
    // regional subject
    if (null != regionalSubject && ServerInfo.isAsciiSubject(regionalSubject)) {
      mRegionalSubject = regionalSubject;
      mSenderRegionalReadSubject = subjectPrefix + "." + mRegionalSubject+ ".RO" + ".request";
    } else {
      // A null or non-ASCII regional subject is not an error. It is dropped, and the regional read
      // subject falls back to the ordinary read-only subject. A null mRegionalSubject therefore
      // disables regional routing everywhere.
      mRegionalSubject =null;
      mSenderRegionalReadSubject = subjectPrefix + ".RO" + ".request";
    }
    mTryRegionalReadSubject = false;
    mPreviousRegionalServerHB = 0;
    
    // Commit notifications
    notifyListener = new TibrvListener(mQueue, this, tr, subjectPrefix + ".commit.notify", this);

    // The heartbeat thread and its listener exist only when heartbeats are enabled and version is
    // 4 or later. Without them, no request is woken early, each waits its full timeout, and
    // isMasterAlive stays true.
    if (enableHeartbeat && 4 <= version) {
      HBNotifyThread = new heartbeatNotifyThread();
      HBNotifyThread.start();

      // The listener subject ends in the wildcard ">" under com.tibco.repo.serverHeartbeat,
      // narrowed by the instance name when one is given. Heartbeats from every server of the
      // instance therefore arrive here.
      heartbeatListener = new TibrvListener(mQueue, this, tr,
              "com.tibco.repo.serverHeartbeat" + ((instName != null && instName.length() != 0) ? "." + instName : "")
                      + ".>", this);
    }
  }

  /**
   * Dispatches on the listener that delivered the message. The three checks are independent ifs,
   * but each listener matches only one of them.
   */
  public void onMsg(TibrvListener listener, TibrvMsg msg) {
    try {
      if (null != m_monitor) {
        m_monitor.collectPerformanceData(RepoPerformanceMonitor.INBOUND);
      }

      // check heart beat
      if (listener == heartbeatListener) {
        // The heartbeat thread is created lazily here when the constructor did not start one. The
        // first message is queued before start so it is not missed.
        if (null == HBNotifyThread && !destroyed) {
          HBNotifyThread = new heartbeatNotifyThread();
          HBNotifyThread.addMsg(msg);
          HBNotifyThread.start();
        } else {
          HBNotifyThread.addMsg(msg);
        }
      }

      // check reply
      if (listener == replyListener) {
        // Replies carry the context number of the request they answer. Context 0 never belongs to
        // a live request, because reqCnt starts at 1 and freed slots are reset to 0.
        int context = Remote.getContext(msg);
        Remote.getOp(msg);

        String serverName = (String) msg.get("serverId");

        if (0 == context) {
          return;
        }
        int i;
        Req temp = null;
        // Reads the array reference once. sendRequest may replace this.requests with a larger copy
        // under reqLock, and the scan must see one consistent array.
        Req[] requests = this.requests;
        for (i = requests.length - 1; 0 <= i; i--) {
          temp = requests[i];
          if (null != temp && context == temp.context) {
            temp = requests[i];
            break;
          }

          temp = null;
        }
        if (null == temp) {
          return;
        }

        // A startRequest message acknowledges that a server has taken the request. It records
        // which server, interned so the heartbeat code can compare names with ==, and restarts the
        // slot's clock. It does not wake the waiting caller.
        if (null != msg.get("startRequest")) {
          temp.serverName = serverName.intern();
          temp.time = System.currentTimeMillis();
          return;
        }

        // reply is set before notify so that Req.send, which holds the slot's monitor while it
        // waits, finds a non-null reply after waking. If the reply lands before send reaches its
        // wait, send's null check skips the wait.
        temp.reply = msg;
        synchronized (temp) {
          temp.notify();
        }
      }

      // Notification
      if (listener == notifyListener && null != client && !destroyed) {
        // Commit notifications go to a single CommitNotifyThread created on first use. The
        // listener callback therefore never runs client code itself, and notifications reach the
        // client in arrival order.
        try {
          if (null == commitThread && !destroyed) {
            commitThread = new CommitNotifyThread(client);
            commitThread.start();
          }
          if (!destroyed)
            commitThread.addMsg(msg);
        } catch (NullPointerException npe) {
        }
      }
    } catch (TibrvException tex) {
    }
  }

  /**
   * Registers the user with the server and returns the client id. Afterwards the bridge listens on
   * subjectPrefix.client.<id> and sets heartbeatSubject, which clientHeartbeat depends on, so this
   * call must come before clientHeartbeat.
   */
  public String getClientId(String user, int proc) throws RepoException {
    String id;
    try {
      // Every request takes the next reqCnt value as its context; every request method below
      // follows the same pattern.
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_CLIENT_ID, context);
      Remote.appendReqArg(msg, "user", user);
      Remote.appendReqArg(msg, "access", proc);
      reply = invokeWithRetry(msg, context, timeout, Remote.GET_CLIENT_ID, null);
      id = (String) reply;
      try {
        aliveListener = new TibrvListener(mQueue, this, transport, subjectPrefix + ".client." + id, null);
        heartbeatSubject = subjectPrefix + ".heartbeat." + id;
      } catch (Exception ex1) {
      }
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      // Other exceptions are rewrapped as RepoException, keeping only the message. This catch pair
      // recurs in every request method that declares RepoException.
      throw new RepoException(ex.getMessage());
    }
    return id;
  }

  public boolean isAuthorized(String nodeName, Object auth) throws RepoException, RepoSecurityException {
    Object reply = null;
    try {
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.IS_AUTHORIZED, context);
      Remote.appendReqArg(msg, "resource", nodeName);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.IS_AUTHORIZED, auth);
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
    return ((Boolean) reply).booleanValue();
  }

  public boolean checkRootSecurity(String user, Object auth) throws RepoException, RepoSecurityException {
    Object reply = null;
    try {
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.CHECK_ROOT_SECURITY, context);
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.CHECK_ROOT_SECURITY, auth);
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
    return ((Boolean) reply).booleanValue();
  }

  /**
   * Best effort: every failure, including a timeout after all retries, is dropped and the method
   * returns normally.
   */
  public void dropClientId(String user, int proc) {
    try {
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.DROP_CLIENT_ID, context);
      Remote.appendReqArg(msg, "user", user);
      Remote.appendReqArg(msg, "access", proc);
      invokeWithRetry(msg, context, timeout, Remote.DROP_CLIENT_ID, null);

    } catch (RepoException ex) {
    } catch (Exception ex) {
    }
  }

  /**
   * Sent directly on heartbeatSubject with no reply subject and no Req slot, so it never blocks
   * and waits for nothing; send failures are dropped.
   */
  public void clientHeartbeat(String clientID) {
    try {
      TibrvMsg msg = new TibrvMsg();
      msg.add("HeartbeatUser", clientID);
      msg.setSendSubject(heartbeatSubject);
      transport.send(msg);

    } catch (Exception ex) {
    }
  }

  /**
   * Only one client is kept, so a later call replaces the earlier one, and the cast requires an
   * ExtendedClient. sendRequest reads this client for its commit number and version, so a client
   * must be added before any request is sent.
   */
  public int addClient(CommitListener client) {
    this.client = (ExtendedClient) client;
    return 0;
  }

  /**
   * Does nothing: the client stays registered until it is replaced.
   */
  public void removeClient(CommitListener client) {
  }

  // /////////////////////////////////////////////////
  // Server interface
  // /////////////////////////////////////////////////

  public SkeletonInfo fetchSkeleton() throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_SKELETON, context);
      // Carries no arguments beyond the op and context. Remote.getReply decodes the reply
      // according to the op passed here.
      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_SKELETON, null);
      return (SkeletonInfo) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public int getCommitCnt() throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_COMMIT_COUNT, context);
      reply = invokeWithRetry(msg, context, timeout, Remote.GET_COMMIT_COUNT, null);
      return ((Integer) reply).intValue();
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public Node checkExists(String name, String user) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      // Arguments are added with msg.add directly rather than through Remote.appendReqArg.
      TibrvMsg msg = Remote.newReqMsg(Remote.CHECK_EXISTS, context);
      msg.add("name", name);
      msg.add("user", user);
      reply = invokeWithRetry(msg, context, timeout, Remote.CHECK_EXISTS, null);
      return (Node) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // reserves directory nodes with the given names under the parent gid
  public Node[] reserveDir(int gid, String[] names, PermissionInfo[] perm, String user, Object auth)
          throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;

      TibrvMsg msg = Remote.newReqMsg(Remote.RESERVE_DIR, context);
      Remote.appendReqArg(msg, "parent", gid);
      Remote.appendReqArg(msg, "name", names);
      // perm and auth are optional and are appended only when non-null.
      if (null != perm) {
        Remote.appendReqArg(msg, "perm", perm);
      }
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.RESERVE_DIR, auth);
      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // reserves object nodes with the given names under the parent gid
  public Node[] reserveObj(int gid, String[] names, PermissionInfo[] perms, String user, Object auth)
          throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;

      TibrvMsg msg = Remote.newReqMsg(Remote.RESERVE_OBJ, context);
      Remote.appendReqArg(msg, "parent", gid);
      Remote.appendReqArg(msg, "name", names);
      if (null != perms) {
        Remote.appendReqArg(msg, "perm", perms);
      }
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.RESERVE_OBJ, auth);

      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public Node[] lockNode(int id, boolean recurseAll, String role, Object auth, boolean isChangeRequest,
                         boolean lockRuleRecursively) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;

      TibrvMsg msg = Remote.newReqMsg(Remote.LOCK_NODE, context);
      // The field names differ from the parameter names: role is sent as user, and isChangeRequest
      // as lockDirs.
      Remote.appendReqArg(msg, "id", id);
      Remote.appendReqArg(msg, "recurse", recurseAll);
      Remote.appendReqArg(msg, "user", role);
      Remote.appendReqArg(msg, "lockDirs", isChangeRequest);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      Remote.appendReqArg(msg, "lockRuleRecursively", lockRuleRecursively);

      reply = invokeWithRetry(msg, context, timeout, Remote.LOCK_NODE, auth);
      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public int[] fetchRefIds(int[] ids, boolean recursive, boolean getChasedRefs) throws RepoException {
    try {
      // An empty input returns an empty array without a server round trip.
      if (ids.length == 0) {
        return new int[] {};
      }
      int context = reqCnt++;
      Object reply = null;

      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_REF_IDS, context);
      Remote.appendReqArg(msg, "ids", ids);
      Remote.appendReqArg(msg, "recurse", recursive);
      Remote.appendReqArg(msg, "chaseRefs", getChasedRefs);

      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_REF_IDS, null);
      return (int[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // fetches the nodes for ids[index] .. ids[index + size - 1]
  private Node[] fetchNodeChunk(int ids[], int size, int index, Object auth, boolean withData) throws Exception {
    // Copies the slice into its own array so the message carries only that chunk. The caller keeps
    // index + size within ids.length.
    int[] subset = new int[size];
    for (int i = 0; i < size; i++) {
      subset[i] = ids[i + index];
    }

    int context = reqCnt++;
    Object reply = null;
    TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODES, context);
    Remote.appendReqArg(msg, "ids", subset);
    Remote.appendReqArg(msg, "withData", withData);
    if (null != auth) {
      Remote.appendAuthReqArg(msg, auth);
    }

    reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODES, auth);
    Node[] nodes = (Node[]) reply;
    return nodes;
  }

  public Node[] fetchNodes(int[] ids, boolean withData, Object auth) throws RepoException {
    Node[] nodes;
    try {
      if (ids.length == 0) {
        nodes = new Node[0];
        return nodes;
      }

      // Only fetches with data are split, into PARTITION_SIZE chunks sent one after another. For
      // example, 250 ids give two full chunks (0..99 and 100..199) and a final chunk of 50
      // starting at 200. Fetches without data, or of at most 100 ids, go in one request.
      if (ids.length > PARTITION_SIZE && withData) {
        int numIds = ids.length;
        ArrayList nodeList = new ArrayList(numIds);
        int numParts = numIds / PARTITION_SIZE;
        int part = 0;
        // full partitions
        for (int i = 0; i < numParts; i++) {
          nodes = fetchNodeChunk(ids, PARTITION_SIZE, i * PARTITION_SIZE, auth, withData);
          // A null chunk result is skipped, so the combined array can be shorter than ids.
          if (null != nodes) {
            nodeList.addAll(Arrays.asList(nodes));
          }
          nodes = null;
        }
        // final partial
        part = numIds - numParts * PARTITION_SIZE;
        if (part > 0) {
          nodes = fetchNodeChunk(ids, part, numParts * PARTITION_SIZE, auth, withData);
          if (null != nodes) {
            nodeList.addAll(Arrays.asList(nodes));
          }
          nodes = null;
        }
        nodes = new Node[nodeList.size()];
        nodeList.toArray(nodes);
        return nodes;
      } else {
        int context = reqCnt++;
        Object reply = null;
        TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODES, context);
        Remote.appendReqArg(msg, "ids", ids);
        Remote.appendReqArg(msg, "withData", withData);
        if (null != auth) {
          Remote.appendAuthReqArg(msg, auth);
        }

        reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODES, auth);
        nodes = (Node[]) reply;
        return nodes;
      }
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public Node[] reserveDirs(GlobalName[] paths, String user, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.RESERVE_DIRS, context);
      Remote.appendReqArg(msg, "names", paths);
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.RESERVE_DIRS, auth);
      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public Node[] reserveObjs(GlobalName[] paths, String user, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.RESERVE_OBJS, context);
      Remote.appendReqArg(msg, "names", paths);
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.RESERVE_OBJS, auth);
      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public Node[] unlockNodes(int[] ids, String user, Object auth, boolean recursive) throws RepoException {
    try {
      Node[] missingNodes = null;
      // An empty id list returns null rather than an empty array, just as a null reply does, so
      // callers must handle null.
      if (ids.length == 0) {
        return missingNodes;
      }

      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.UNLOCK_NODE_LIST, context);
      Remote.appendReqArg(msg, "ids", ids);
      Remote.appendReqArg(msg, "user", user);
      Remote.appendReqArg(msg, "force", recursive);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.UNLOCK_NODE_LIST, auth);
      missingNodes = (Node[]) reply;
      return missingNodes;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public void lockNodes(int[] ids, String user, Object auth) throws RepoException {
    try {
      if (ids.length == 0) {
        return;
      }

      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.LOCK_NODE_LIST, context);
      Remote.appendReqArg(msg, "ids", ids);
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      // The reply is not used; success means only that no exception was thrown.
      reply = invokeWithRetry(msg, context, timeout, Remote.LOCK_NODE_LIST, auth);
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // fetches the nodes for names[index] .. names[index + size - 1]
  private Node[] fetchNamedNodeChunk(GlobalName[] names, int size, int index, Object auth, boolean withData,
                                     boolean missingAsNull) throws Exception {
    // Same slicing as fetchNodeChunk, over names instead of ids.
    GlobalName[] subset = new GlobalName[size];
    for (int i = 0; i < size; i++) {
      subset[i] = names[i + index];
    }

    int context = reqCnt++;
    Object reply = null;

    TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODES_BY_NAME, context);
    Remote.appendReqArg(msg, "names", subset);
    Remote.appendReqArg(msg, "withData", withData);
    Remote.appendReqArg(msg, "missingAsNull", missingAsNull);
    if (null != auth) {
      Remote.appendAuthReqArg(msg, auth);
    }

    reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODES_BY_NAME, auth);
    Node[] nodes = (Node[]) reply;
    return nodes;
  }

  public Node[] fetchNodes(GlobalName[] names, boolean withData, boolean missingAsNull, Object auth)
          throws RepoException {
    Node[] nodes;
    try {
      if (names.length == 0) {
        nodes = new Node[0];
        return nodes;
      }

      // Same partitioning as the id-based fetchNodes; missingAsNull is sent with every chunk.
      if (names.length > PARTITION_SIZE && withData) {
        int numIds = names.length;
        ArrayList nodeList = new ArrayList(numIds);
        int numParts = numIds / PARTITION_SIZE;
        int part = 0;
        // full partitions
        for (int i = 0; i < numParts; i++) {
          nodes = fetchNamedNodeChunk(names, PARTITION_SIZE, i * PARTITION_SIZE, auth, withData, missingAsNull);
          if (null != nodes) {
            nodeList.addAll(Arrays.asList(nodes));
          }
          nodes = null;
        }
        // final partial
        part = numIds - numParts * PARTITION_SIZE;
        if (part > 0) {
          nodes = fetchNamedNodeChunk(names, part, numParts * PARTITION_SIZE, auth, withData, missingAsNull);
          if (null != nodes) {
            nodeList.addAll(Arrays.asList(nodes));
          }
          nodes = null;
        }
        nodes = new Node[nodeList.size()];
        nodeList.toArray(nodes);
        return nodes;
      } else {
        int context = reqCnt++;
        Object reply = null;

        TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODES_BY_NAME, context);
        Remote.appendReqArg(msg, "names", names);
        Remote.appendReqArg(msg, "withData", withData);
        Remote.appendReqArg(msg, "missingAsNull", missingAsNull);
        if (null != auth) {
          Remote.appendAuthReqArg(msg, auth);
        }

        reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODES_BY_NAME, auth);
        nodes = (Node[]) reply;
        return nodes;
      }
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // returns the nodes referencing the given repository path
  public Node[] getReferencingNodes(GlobalName name, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_REFERENCING_NODES, context);
      // The path is sent in its string form.
      Remote.appendReqArg(msg, "globalName", name.toString());
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.GET_REFERENCING_NODES, auth);

      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // returns the Node for the named object
  public Node fetchNode(GlobalName name, boolean withData, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODE_BY_NAME, context);
      Remote.appendReqArg(msg, "globalName", name.toString());
      Remote.appendReqArg(msg, "withData", withData);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODE_BY_NAME, auth);

      return (Node) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // Return the node and its parent nodes for the given id
  public Node[] fetchNodeAndParents(int id, Object auth) throws RepoException {
    try {
      Object reply = null;
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODE_AND_PARENTS_BY_ID, context);
      Remote.appendReqArg(msg, "id", id);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODE_AND_PARENTS_BY_ID, auth);
      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public Node[] fetchNodeAndParents(GlobalName name, int missingLevels, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODE_AND_PARENTS, context);
      Remote.appendReqArg(msg, "globalName", name.toString());
      Remote.appendReqArg(msg, "missingLevels", missingLevels);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODE_AND_PARENTS, auth);

      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // looks up names of the Nodes with the given ids
  public GlobalName[] fetchNodeNames(int[] nodeIds, Object auth) throws RepoException {
    try {
      GlobalName[] names;
      if (nodeIds.length == 0) {
        names = new GlobalName[0];
        return names;
      }

      int context = reqCnt++;
      Object reply = null;

      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODE_NAMES, context);
      Remote.appendReqArg(msg, "ids", nodeIds);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODE_NAMES, auth);
      names = (GlobalName[]) reply;
      return names;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public Node[] fetchMissingParents(int[] ids, int[] knownParents, Object auth) throws RepoException {
    try {
      if (ids.length == 0) {
        return new Node[0];
      }

      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_MISSING_PARENTS, context);
      // auth is appended before the node and parent ids here; knownParents is sent as given.
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }
      Remote.appendReqArg(msg, "nodes", ids);
      Remote.appendReqArg(msg, "parents", knownParents);

      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_MISSING_PARENTS, auth);
      return (Node[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public List fetchMissingChildren(int nodeId, int[] ids, boolean hasArgs, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_MISSING_CHILDREN, context);
      Remote.appendReqArg(msg, "parent", nodeId);
      Remote.appendReqArg(msg, "ids", ids);
      Remote.appendReqArg(msg, "withData", hasArgs);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_MISSING_CHILDREN, auth);
      return (List) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // return all global var's name-value pairs, null if the server does not know the operation

  public GlobalVar[] getAllGlobalVarVals(String user) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_ALL_GLOBAL_VAR_VALS, context);
      if (null != user) {
        Remote.appendReqArg(msg, "user", user);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.GET_ALL_GLOBAL_VAR_VALS, null);
      return (GlobalVar[]) reply;
    } catch (RepoException ex) {
      // An "Unknown operation" reply becomes null, which lets callers tell a server without this
      // op apart from an empty result.
      if (ex.getMessage().startsWith("Unknown operation")) {
        return null;
      } else {
        throw ex;
      }
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // get all global var's names

  public String[] getAllGlobalVars(String user) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_ALL_GLOBAL_VARS, context);
      if (null != user) {
        Remote.appendReqArg(msg, "user", user);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.GET_ALL_GLOBAL_VARS, null);

      return (String[]) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // get a global var's value

  public String getGlobalVar(String name, String user) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_GLOBAL_VAR, context);
      Remote.appendReqArg(msg, "name", name);
      if (null != user) {
        Remote.appendReqArg(msg, "user", user);
      }
      reply = invokeWithRetry(msg, context, timeout, Remote.GET_GLOBAL_VAR, null);

      return (String) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // removes a global variable from repository
  public void removeGlobalVar(String name, Object auth, String user)
          throws NodeLockedException, OperationFailedException, RepoException {
    try {
      int context = reqCnt++;

      TibrvMsg msg = Remote.newReqMsg(Remote.REMOVE_GLOBAL_VAR, context);
      Remote.appendReqArg(msg, "name", name);
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      invokeWithRetry(msg, context, timeout, Remote.REMOVE_GLOBAL_VAR, auth);
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // sets the global variable's value in repository store
  public void setGlobalVar(String name, String value, Object auth, String user)
          throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException {
    try {
      int context = reqCnt++;

      TibrvMsg msg = Remote.newReqMsg(Remote.SET_GLOBAL_VAR, context);
      Remote.appendReqArg(msg, "name", name);
      Remote.appendReqArg(msg, "value", value);
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      invokeWithRetry(msg, context, timeout, Remote.SET_GLOBAL_VAR, auth);
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // lock the given global variable in the repository
  public void lockGlobalVar(String name, Object auth, String user)
          throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException {
    try {
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.LOCK_GLOBAL_VAR, context);
      Remote.appendReqArg(msg, "name", name);
      Remote.appendReqArg(msg, "user", user);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      invokeWithRetry(msg, context, timeout, Remote.LOCK_GLOBAL_VAR, auth);
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public void forceInstanceLock() throws RepoException {
  }

  public void reload() throws RepoException {
    // Always refused for a remote server.
    throw new NotAllowedException("Can not force a reload of a remote server");

  }

  // Server does not support partitioned commits
  protected static final int NO = 0;
  // Server does support partitioned commits
  protected static final int YES = 1;
  // We haven't asked the server
  protected static final int UNKNOWN = 2;

  // If we scan over large set of nodes, break into this many nodetransfers
  protected static final int PARTITION_SIZE = 100;

  // False if we are sure the server cannot handle batched up messages
  public boolean serverHandlesPartitionedCommits() {
    // Optimistic: the first check assumes YES. commitInPieces flips the state to NO when the
    // server rejects the first part as Unknown operation, and from then on large commits go
    // through commitSingle.
    if (partitionedCommitSupport == UNKNOWN) {
      // The first time we talk to the server, the command will fail
      // if the server can't handle partitioning.
      partitionedCommitSupport = YES;
    }
    return ((YES == partitionedCommitSupport));
  }

  // Breaks a large commit into a series of smaller ones
  public CommitInfo commitInPieces(CommitData cd, boolean hasArgs, Object auth, int context) throws Exception {
    // The first part carries the commit data without the added nodes; the added nodes then follow
    // as later parts.
    TibrvMsg msg = buildCommitMessage(cd, hasArgs, auth, context);

    if (null == msg) {
      throw new RepoException("Could not generate message to communicate with server");
    }
    CommitInfo ret = null;
    int adjTimeout;
    // A configured timeout above one hour is used as is. Otherwise every part gets 6 * 60000 *
    // 1000 = 360,000,000 ms.
    if (timeout > 3600000) {
      adjTimeout = timeout;
    } else {
      adjTimeout = 6 * 60000 * 1000;
    }
    try {

      // numParts counts the first part plus one part per message from Remote.nodeArrayToMsgArray.
      // curPart runs from 0 to numParts - 1, all under the same context. With three messages,
      // numParts is 4 and the parts are numbered 0, 1, 2, 3.
      TibrvMsg[] postList = Remote.nodeArrayToMsgArray(cd.added);
      Remote.appendReqArg(msg, "numParts", postList.length + 1);
      Remote.appendReqArg(msg, "curPart", 0);

      // The first part's reply is discarded. The CommitInfo returned comes from the last part, and
      // it stays null when postList is empty.
      invokeWithRetry(msg, context, adjTimeout, Remote.PARTITIONED_COMMIT, auth);
      for (int i = 0; i < postList.length; i++) {
        // Each later part is a new message that repeats the auth argument but not the commit data.
        msg = Remote.newReqMsg(Remote.PARTITIONED_COMMIT, context);
        Remote.appendReqArg(msg, "numParts", postList.length + 1);
        if (null != auth) {
          Remote.appendAuthReqArg(msg, auth);
        }
        Remote.appendReqArg(msg, "curPart", i + 1);
        Remote.appendReqArg(msg, "m", postList[i]);
        ret = (CommitInfo) invokeWithRetry(msg, context, adjTimeout, Remote.PARTITIONED_COMMIT, auth);
      }
    } catch (TibrvException tibEx) {
      throw new RepoException(tibEx.toString());
    } catch (RepoException ex) {
      // Only an Unknown operation error triggers the fallback: support is recorded as NO and the
      // whole commit is resent as one COMMIT message under the same context.
      if (null != ex && null != ex.getMessage() && ex.getMessage().startsWith("Unknown operation")) {
        // We found out that the server does not support partitioned commits
        partitionedCommitSupport = NO;
        ret = commitSingle(context, cd, auth, hasArgs);
      } else {
        throw ex;
      }
    } catch (Exception ex) {
      throw ex;
    }
    return ret;
  }

  private TibrvMsg buildCommitMessage(CommitData data, boolean hasArgs, Object auth, int context)
          throws RepoException {
    TibrvMsg msg;
    try {
      msg = Remote.newReqMsg(Remote.PARTITIONED_COMMIT, context);
      // the first part carries the commit data without the added nodes

      Remote.appendCommitDataNoAddReqArg(msg, "cd", data, true, true);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      // holdLockOnNodes carries hasArgs, just as in commitSingle.
      Remote.appendReqArg(msg, "holdLockOnNodes", hasArgs);
    } catch (TibrvException tibEx) {
      throw new RepoException(tibEx.toString());
    }
    return msg;
  }

  public CommitInfo commit(CommitData data, boolean hasArgs, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      CommitInfo ret = null;
      // Partitioning is chosen only when more than PARTITION_SIZE nodes are added; the modified
      // and deleted counts play no part. For example, 101 added nodes go in pieces, while 100 go
      // in one message.
      if ((null != data.added) && (data.added.length > PARTITION_SIZE) && serverHandlesPartitionedCommits()) {
        ret = commitInPieces(data, hasArgs, auth, context);
      } else {

        ret = commitSingle(context, data, auth, hasArgs);
      }
      return ret;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  private CommitInfo commitSingle(int context, CommitData data, Object auth, boolean hasArgs)
          throws Exception, RepoException {
    Object reply = null;
    TibrvMsg msg = Remote.newReqMsg(Remote.COMMIT, context);

    // The last flag is true only when the registered client is a RemoteRepoClient.
    Remote.appendCommitDataReqArg(msg, "cd", data, true, client instanceof RemoteRepoClient);
    if (null != auth) {
      Remote.appendAuthReqArg(msg, auth);
    }

    Remote.appendReqArg(msg, "holdLockOnNodes", hasArgs);

    // The timeout scales with the total of added, modified and deleted objects at 2000 ms each,
    // but never drops below the operation timeout or 45,000 ms. With the default 600,000 ms
    // timeout, 400 objects give 800,000 ms, while 100 objects stay at 600,000.
    int objCount = 0;
    if (data.added != null) {
      objCount = objCount + data.added.length;
    }
    if (data.modified != null) {
      objCount = objCount + data.modified.length;
    }
    if (data.deleted != null) {
      objCount = objCount + data.deleted.length;
    }
    // Adjust timeout when the number of total objects to be commited is large,
    // and allow at least 45 secs for a commit to go through.
    int adjTimeout = objCount * 2000;
    if (adjTimeout < timeout)
      adjTimeout = timeout;
    if (adjTimeout < (90000 / 2))
      adjTimeout = (90000 / 2);

    // Sent with op COMMIT, which invokeWithRetry never re-sends after a timeout.
    reply = invokeWithRetry(msg, context, adjTimeout, Remote.COMMIT, auth);

    CommitInfo ret = (CommitInfo) reply;
    return ret;
  }

  public SkeletonInfo rollback(String release, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;

      TibrvMsg msg = Remote.newReqMsg(Remote.ROLLBACK, context);
      // The release argument is sent under the field name user.
      Remote.appendReqArg(msg, "user", release);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.ROLLBACK, auth);
      return (SkeletonInfo) reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public void destroy() {

    try {
      // Set first so that onMsg, both worker threads and sendRequest stop taking new work while
      // the listeners and threads are torn down. From here on, sendRequest returns null.
      destroyed = true;
      stopMonitor();

      if (null != heartbeatListener) {
        heartbeatListener.destroy();
        heartbeatListener = null;
      }

      if (null != replyListener) {
        replyListener.destroy();
        replyListener = null;
      }

      // The heartbeat thread is only flagged and interrupted here. It is joined further down,
      // after Rendezvous is closed, for at most one second.
      if (null != HBNotifyThread) {
        HBNotifyThread.alive = false;
        HBNotifyThread.interrupt();
      }
      if (null != notifyListener) {
        notifyListener.destroy();
        notifyListener = null;
      }

      if (null != aliveListener) {
        aliveListener.destroy();
        aliveListener = null;
      }
      if (null != commitThread) {
        // The commit thread waits on its queue's monitor, so alive is cleared and the queue
        // notified under that lock to wake it.
        synchronized (commitThread.queue) {
          commitThread.alive = false;
          commitThread.queue.notify();
        }
      }

      // A shared counted transport is destroyed only when this bridge was its last user; other
      // transports are left to their owner.
      if (transport != null && transport instanceof RefCntRvTransport) {
        int cnt = ((RefCntRvTransport) transport).decrease();
        if (cnt == 0) {
          transport.destroy();
        }
      }
      Tibrv.close();

      if (HBNotifyThread != null && HBNotifyThread.isAlive()) {
        HBNotifyThread.join(1000);
      }
      HBNotifyThread = null;

      // Up to five rounds of interrupt plus a one-second join, so destroy blocks for roughly five
      // seconds at most on the commit thread.
      for (int i = 0; i < 5 && commitThread != null; i++) {
        if (commitThread.isAlive()) {
          commitThread.interrupt();
          commitThread.join(1000);
        } else {
          break;
        }
      }
      commitThread = null;
    } catch (Exception ex) {
    }
  }

  // ////////////////////////////
  // // Public
  // ////////////////////////////
  public String getInstanceName() {
    // Returns the instance name given to the constructor, which is null when none was given.
    return (serverName);
  }

  public void setInstanceName(String serverName) {
    this.serverName = serverName;
  }

  public void setOpWaitCallback(RepoOpWaitCb cb) {
    // The heartbeat thread polls this callback every heartbeatInterval; a false from
    // continueProcessing(0) wakes all pending requests, which then fail with a timeout.
    this.repoOpWaitCb = cb;
  }

  public void setOperationTimeout(int timeout) {
    // Negative values are ignored. With zero, Req.send waits with no limit, while sendRequest's
    // commit-count loop fails as soon as a lagging reply arrives after its start time.
    if (timeout < 0) {
      return;
    }
    this.timeout = timeout;
  }

  public int getOperationTimeout() {
    return this.timeout;
  }

  public void setNumberOfOperationRetries(int num) {
    // Negative values are ignored. The value is the number of extra sends after a timeout: 0 means
    // a single attempt, plus the one fallback from the regional subject.
    if (num < 0) {
      return;
    }
    this.mNumberOfOperationRetries = num;
  }

  public int getNumberOfOperationRetries() {
    return this.mNumberOfOperationRetries;
  }

  public InstanceInfo getInstanceInfo() {
    // Hands out mInstanceInfo.clone() rather than the field itself.
    if (mInstanceInfo == null)
      return null;
    else
      return (InstanceInfo) mInstanceInfo.clone();
  }

  public Object getSecurityContext() {
    return null;
  }

  public TibrvNetTransport getTransport() {
    return transport;
  }

  public void setSecurityContext(Object ctx) {
  }

  public String getInstanceOwner() {
    return null;
  }

  public void setInstanceOwner(String owner) {

  }

  //
  // ACL Methods
  //
  // Returns an array of resource names which are present in the ACL list.
  public String[] getAllResources(String role, Object auth) throws RepoSecurityException {

    try {
      Object reply = null;
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_ALL_RESOURCES, context);
      Remote.appendReqArg(msg, "user", role);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.GET_ALL_RESOURCES, auth);
      return (String[]) reply;
    } catch (RepoSecurityException rse) {
      throw rse;
    } catch (Exception ex) {
      // Unlike the RepoException methods, every failure here is reported as a
      // RepoSecurityException that wraps only the message.
      throw new RepoSecurityException(ex.getMessage());
    }
  }

  // Returns an array of user names which are present in the ACL list.

  public String[] getAllUsers(String role, Object auth) throws RepoSecurityException {
    try {
      Object reply = null;
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_ALL_USERS, context);
      Remote.appendReqArg(msg, "user", role);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.GET_ALL_USERS, auth);
      return (String[]) reply;
    } catch (RepoSecurityException rse) {
      throw rse;
    } catch (Exception ex) {
      throw new RepoSecurityException(ex.getMessage());
    }
  }

  /**
   * Returns the permission information present in the ACL.
   *
   * @param role     String
   * @param auth
   * @param nameOnly boolean
   * @return PermissionInfo[]
   * @throws RepoException
   */
  public PermissionInfo[] getAllACL(String role, Object auth, boolean nameOnly) throws RepoException {
    try {
      Object reply = null;
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_ALL_ACL, context);
      Remote.appendReqArg(msg, "user", role);
      if (auth != null) {
        Remote.appendAuthReqArg(msg, auth);
      }
      Remote.appendReqArg(msg, "ONLYNAME", nameOnly);
      // The op code passed to invokeWithRetry is what sendRequest uses to pick the send subject
      // and Remote.getReply uses to decode the reply.
      reply = invokeWithRetry(msg, context, timeout, 33, auth);
      return (PermissionInfo[]) reply;
    } catch (RepoSecurityException rse) {
      throw rse;
    } catch (Exception ex) {
      throw new RepoSecurityException(ex.getMessage());
    }
  }

  public PermissionInfo[] getACL(int tuid, String role, Object auth) throws RepoSecurityException {
    try {
      Object reply = null;
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_ACL, context);
      Remote.appendReqArg(msg, "id", tuid);
      Remote.appendReqArg(msg, "user", role);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.GET_ACL, auth);
      return (PermissionInfo[]) reply;
    } catch (RepoSecurityException rse) {
      throw rse;
    } catch (Exception ex) {
      throw new RepoSecurityException(ex.getMessage());
    }
  }

  // lock the given rule in the repository if access is allowed
  public void lockRule(int tuid, String resource, String role, Object auth, boolean LOR) throws RepoException {
    try {
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.LOCK_RULE, context);
      Remote.appendReqArg(msg, "id", tuid);
      Remote.appendReqArg(msg, "priv", resource);
      Remote.appendReqArg(msg, "user", role);
      Remote.appendReqArg(msg, "LOR", LOR);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      invokeWithRetry(msg, context, timeout, Remote.LOCK_RULE, auth);
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  public void reserveRule(int tuid, String resource, String role, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(34, context);
      Remote.appendReqArg(msg, "id", tuid);
      Remote.appendReqArg(msg, "priv", resource);
      Remote.appendReqArg(msg, "user", role);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      invokeWithRetry(msg, context, timeout, 34, auth);
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoException(ex.getMessage());
    }
  }

  // looks up names of the Nodes with the given ids
  public String[] fetchIndividualNodeNames(int[] nodeIds, Object auth) throws RepoSecurityException {
    try {
      String[] names;
      // An empty id list returns an empty array without a round trip.
      if (nodeIds.length == 0) {
        names = new String[0];
        return names;
      }

      int context = reqCnt++;
      Object reply = null;

      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_INDIVIDUAL_NODE_NAMES, context);
      Remote.appendReqArg(msg, "ids", nodeIds);
      if (null != auth) {
        Remote.appendAuthReqArg(msg, auth);
      }

      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_INDIVIDUAL_NODE_NAMES, auth);

      names = (String[]) reply;
      return names;
    } catch (RepoSecurityException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RepoSecurityException(ex.getMessage());
    }
  }

  public Object getAuthenticationStatement(String userId, String password) throws RepoException {
    try {
      Object reply = null;
      int context = reqCnt++;
      TibrvMsg msg = Remote.newReqMsg(Remote.GET_AUTHENTICATION_STATEMENT, context);
      msg.add("userid", userId);
      // obfus password
      byte[] mdp;
      // The encoding depends on comparing encryptionMinVersion with serverVersion through
      // greaterThanOrEqualToThis. When setVersion has not been called, serverVersion is null and
      // the second branch is used.
      if (serverVersion != null && encryptionMinVersion.greaterThanOrEqualToThis(serverVersion)) {
        mdp = ObfuscationEngine.encrypt(password.toCharArray()).getBytes("UTF-8");
      } else {
        mdp = (ObfuscationEngine.Obfuscate((password + "NETWORK_OBFUSCATION_KEY_PLACEHOLDER").getBytes("UTF-8")));
      }
      msg.add("mdp", mdp);
      // Passes null auth, so the renewal path in invokeWithRetry, which calls this method, cannot
      // start a second renewal from here.
      reply = invokeWithRetry(msg, context, timeout, Remote.GET_AUTHENTICATION_STATEMENT, null);
      return reply;
    } catch (RepoException ex) {
      throw ex;
    } catch (Exception e) {
      throw new RepoException(e.getMessage());
    }
  }

  /**
   * Set through setVersion and null until then.
   */
  private Version serverVersion = null;
  private static final Version encryptionMinVersion = new Version("5.1.0");

  public void setVersion(Version version) {
    // Decides which password encoding getAuthenticationStatement uses.
    serverVersion = version;
  }

  public void startMonitor(Monitor mon) {
    // onMsg and sendRequest record inbound, outbound and reply-time data only while m_monitor is
    // non-null.
    m_monitor = new RepoPerformanceMonitor(mon);
    m_monitor.start();
  }

  public void stopMonitor() {
    // Flags the monitor thread to stop and interrupts it; destroy calls this first.
    if (null != m_monitor) {
      m_monitor.m_alive = false;
      m_monitor.interrupt();
      m_monitor = null;
    }
  }

  public RepoPerformanceMonitor getMonitor() {
    return m_monitor;
  }

  public Node fetchNodeLocker(GlobalName name, Object auth) throws RepoException {
    try {
      int context = reqCnt++;
      Object reply = null;
      TibrvMsg msg = Remote.newReqMsg(Remote.FETCH_NODE_LOCKER, context);
      Remote.appendReqArg(msg, "globalName", name.toString());
      if (null != auth)
        Remote.appendAuthReqArg(msg, auth);

      reply = invokeWithRetry(msg, context, timeout, Remote.FETCH_NODE_LOCKER, auth);
      return (Node) reply;
    } catch (RepoException e) {
      throw e;
    } catch (Exception e) {
      throw new RepoException(e.getMessage());
    }

  }

  // ////////////////////////////
  // // Private
  // ////////////////////////////

  // contacts the server trying to invoke API, re-sending the request with a
  // new context on timeout up to mNumberOfOperationRetries times (commits are
  // never re-sent); an expired authentication statement is renewed once.

  private Object invokeWithRetry(TibrvMsg msg, int context, int timeout, int op, Object auth)
          throws RepoException, Exception {
    // retry counts timeouts. Once the regional subject has timed out, regionalTimedOut makes every
    // later attempt of this call use the ordinary subject.
    int retry = 0;
    boolean regionalTimedOut = false;
    while (true) {
      boolean tryRegionalSubject = false;
      long currentTime = 0;
      // The regional read subject is tried only when one is configured, it has not timed out
      // during this call, and a regional heartbeat was seen less than 2 * heartbeatInterval ago.
      // That is 480,000 ms at the default 240,000 ms interval. sendRequest ignores the flag for
      // write ops.
      if (mRegionalSubject != null && !regionalTimedOut) {
        currentTime = System.currentTimeMillis();
        if(mPreviousRegionalServerHB >0 && (currentTime - mPreviousRegionalServerHB) < (2*heartbeatInterval)){
          tryRegionalSubject = true;
        }
      }
      try {
        Object reply = sendRequest(msg, context, timeout, op, tryRegionalSubject);
        // A successful regional reply counts as a fresh regional heartbeat, which keeps the
        // regional route open.
        if(tryRegionalSubject && (currentTime > 0)){
          mPreviousRegionalServerHB = currentTime;
        }
        return reply;
      } catch (RepoTimeoutException timeEx) {
        // commits are not retried
        if (op == Remote.COMMIT) {
          // A COMMIT timeout is thrown at once and never re-sent. Partitioned commit parts use a
          // different op, so they are retried like any other request.
          throw timeEx;
        }

        retry++;
        if (tryRegionalSubject) {
          regionalTimedOut = true;
          mPreviousRegionalServerHB = 0;
        }
        // A regional timeout always earns one more try on the ordinary subject, outside the retry
        // budget. With mNumberOfOperationRetries at 0, a regional timeout sets retry to 1 and
        // resends; a second timeout then throws, because 2 > 0 and the regional flag is now off.
        if (retry <= mNumberOfOperationRetries || tryRegionalSubject) {
          int subContext = 0;
          // The resend gets a fresh context, so a late reply to the abandoned send cannot be
          // matched to the new slot.
          subContext = reqCnt++;
          Remote.updateConxtexNumber(msg, subContext);
          context = subContext;
          continue;
        }
        throw timeEx;
      } catch (RepoSecurityAuthenticationExpiredException authEx) {
        // Renewal works only for AuthenticationWrapper credentials. A new statement is fetched
        // with the stored username and password, stored back into the wrapper, written into the
        // message, and sent once more under a new context. Any other auth type ends in
        // RepoSecurityException.
        if (auth != null && auth instanceof AuthenticationWrapper) {
          AuthenticationWrapper authWrapper = (AuthenticationWrapper) auth;
          Object authStatement = null;
          // get a new authentication statement
          try {
            authStatement = getAuthenticationStatement(authWrapper.getUsername(), authWrapper.getPassword());
          } catch (Exception e) {
            throw new RepoSecurityException("Failed in getting a new authentication statement : " + e.getMessage());
          }

          try {
            // if success, send request once again.
            if (authStatement != null) {
              authWrapper.setAuth(authStatement);
              // the retried request carries the new authentication statement
              Remote.updateAuthReqArg(msg, authStatement);
            }
            // set context of msg to avoid conflict with old context
            int subContext = reqCnt++;
            Remote.updateConxtexNumber(msg, subContext);
            context = subContext;
            // This resend calls sendRequest directly, so a timeout here is not retried, and a
            // second expiry becomes a RepoSecurityException.
            return sendRequest(msg, subContext, timeout, op, tryRegionalSubject);// on failure, this time's exception will be thrown.
          } catch (RepoSecurityAuthenticationExpiredException e) {
            throw new RepoSecurityException("Failed in using renewed authentication statement");
          }
        }
        // else, throw RepoSecurityException
        throw new RepoSecurityException("Failed in getting a new authentication statement");
      }
    }
  }

  // registers a request slot, sends the message to the read-only, regional or
  // master subject and waits until the server's commit count has caught up
  private Object sendRequest(TibrvMsg msg, int context, int timeout, int op, boolean tryRegionalSubject)
          throws RepoException, Exception {
    // After destroy, requests return null without sending anything.
    if (destroyed) {
      return null;
    }
    Req req = new Req();
    int numReq = this.requests.length;
    boolean placed = false;
    long sendTime = 0;
    long replyTime = 0;
    // The listed op codes are reads: they go to the regional read subject when asked, otherwise to
    // the read-only subject. Every other op is a write and goes to the master request subject. A
    // write is flagged so that a timeout raises WriteOperationRepoTimeoutException. It is also
    // refused at once with MasterServerNotAvailableException while the heartbeat thread considers
    // the master down.
    switch (op) {
      case 1:
      case 4:
      case 5:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 24:
      case 25:
      case 26:
      case 30:
      case 31:
      case 32:
      case 33:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
        if (tryRegionalSubject) {
          msg.setSendSubject(mSenderRegionalReadSubject);
          break;
        }
        msg.setSendSubject(senderROSubject);
        break;
      default:
        req.isWriteReq = true;
        synchronized (masterAliveLock) {
          if (!isMasterAlive) {
            throw new MasterServerNotAvailableException("Master server is not alive");
          }
        }
        msg.setSendSubject(senderSubject);
        break;
    }
    msg.setReplySubject(inboxReplySubject);
    req.context = context;
    // The client's commit number is sent with the request and kept in the slot; client must have
    // been set by addClient.
    req.commitCnt = client.getCommitNumber();
    req.time = System.currentTimeMillis();
    msg.update("commitCnt", req.commitCnt);
    msg.update("clientVersion", client.getVersion().shortString());
    boolean done;
    // The slot search runs from the end for a null slot or one with context 0, which is finished
    // or timed out. When all slots are busy, the array is copied into one REQ_ARRAY_INC longer and
    // the request takes the first new slot; for example, 8 busy slots become 16 with the request
    // at index 8. The new array is published under reqLock, which the heartbeat thread also takes
    // to read it.
    synchronized (reqLock) {
      numReq = this.requests.length;
      for (int i = numReq - 1; 0 <= i; i--) {
        Req slot = this.requests[i];
        if (null == slot || 0 == slot.context) {
          this.requests[i] = req;
          placed = true;
          break;
        }
      }
      if (!placed) {
        Req[] oldRequests = this.requests;
        this.requests = new Req[numReq + REQ_ARRAY_INC];
        for (int i = numReq - 1; 0 <= i; i--) {
          this.requests[i] = oldRequests[i];
        }
        this.requests[numReq] = req;
      }
      done = false;
    }
    TibrvMsg request = msg;
    while (!done) {
      if (null != m_monitor) {
        m_monitor.collectPerformanceData(RepoPerformanceMonitor.OUTBOUND);
        sendTime = System.currentTimeMillis();
      }
      // Waits up to timeout ms for the reply, or only 10 ms once destroy has removed the reply
      // listener.
      msg = req.send(request, replyListener == null ? 10 : timeout, context);
      if (null != m_monitor) {
        replyTime = System.currentTimeMillis();
        m_monitor.collectPerformanceData(RepoPerformanceMonitor.REPLYTIME, op, replyTime - sendTime);
      }
      // -1 means the reply carried no commit count, and such a reply is accepted as is.
      int serverCommitCnt = Remote.getIntArg(msg, "commitCnt", -1);
      // the server has not yet seen this client's last commit
      if (serverCommitCnt < req.commitCnt && -1 != serverCommitCnt) {
        // The request is resent every 100 ms until the server catches up or the deadline req.time
        // + timeout passes. Heartbeats and startRequest acknowledgements refresh req.time, so an
        // active server pushes the deadline back.
        if (req.time + timeout < System.currentTimeMillis()) {
          throw new RepoTimeoutException();
        }
        Thread.sleep(100L);
        continue;
      }
      done = true;
    }
    // Remote.getReply turns the reply message into the result object for op.
    return Remote.getReply(msg, op);
  }

  /**
   * One outstanding request. onMsg fills reply, the heartbeat thread refreshes time or wakes the
   * request, and a context of 0 marks the slot as free for reuse.
   */
  final class Req {
    TibrvMsg reply;
    int context;

    // Sends the msg and waits
    synchronized TibrvMsg send(TibrvMsg msg, int millis, int Context) throws Exception {
      // Clearing reply first keeps a reply from an earlier send through the same slot from being
      // returned.
      reply = null;
      context = Context;
      transport.send(msg);
      if (null == reply) {
        // millis 0 waits until notified, with no time limit.
        if (0 == millis) {
          this.wait();
        } else {
          this.wait(millis);
        }
      }
      // No reply after waking means a timeout, or a wake-up from the heartbeat thread because the
      // request expired, the master went down or the caller cancelled. The slot is freed and a
      // timeout exception is thrown, the write variant for write requests.
      if (null == reply) {
        context = 0;
        if (isWriteReq) {
          throw new WriteOperationRepoTimeoutException();
        }
        throw new RepoTimeoutException();
      }
      TibrvMsg msg2 = reply;
      context = 0;
      Exception ex = null;
      // A reply carrying an error is rethrown as the exception Remote.getException builds from it;
      // the slot has already been freed.
      ex = Remote.getException(msg2);
      if (null != ex) {
        throw ex;
      }
      return msg2;
    }

    @Override
    public String toString() {
      return "Req{" + " reply=" + reply + " context=" + context + "}";
    }

    /**
     * serverName starts as the interned literal "" and onMsg replaces it with an interned server
     * id, so the heartbeat code compares it with ==. time is the clock the timeout checks measure
     * from. retryTimes counts the deadline extensions granted by empty heartbeats.
     */
    String serverName;
    long time;
    int commitCnt;
    int retryTimes = 0;
    boolean isWriteReq = false;

    Req() {
      serverName = "";
    }
  };

  /**
   * Delivers commit notifications one at a time, in the order onMsg queued them.
   */
  final class CommitNotifyThread extends Thread {

    ExtendedClient client;
    Vector queue;

    CommitNotifyThread(ExtendedClient extClient) {
      client = extClient;
      queue = new Vector();
    }

    /**
     * Called from onMsg; notify wakes the run loop if it is waiting on an empty queue.
     */
    void addMsg(TibrvMsg msg) {
      synchronized (queue) {
        queue.add(msg);
        queue.notify();
      }
    }

    public void run() {
      alive = true;
      if (BaseRepoClient.mAPITrace.on) {
        BaseRepoClient.mAPITrace.trace("Creating thread " + Thread.currentThread().getName() + " object=" + client
                + "id =" + client.getUserId() + " instance=" + client.getInstanceInfo().getName());
      }
      // Stops when destroy clears alive or sets destroyed. An interrupted or spurious wait just
      // loops back and checks the queue again.
      while (alive && null != ServerBridge.this && !destroyed) {
        TibrvMsg msg = null;
        synchronized (queue) {
          if (alive && queue.isEmpty()) {
            try {
              queue.wait();
            } catch (Exception ex) {
            }
          }

          if (alive && !queue.isEmpty()) {
            msg = (TibrvMsg) queue.elementAt(0);
            queue.removeElementAt(0);
          }
        }

        if (alive && msg != null) {
          try {
            // Update the client if he is listening
            CommitData commitData;
            // Each message is decoded into CommitData and passed to commitNotify on the client,
            // which must be a RemoteRepoClient or a CachedRepoClient.
            commitData = Remote.extractCommitData(msg);

            if (alive) { // client may have gone away under us
              if (client instanceof RemoteRepoClient) {
                ((RemoteRepoClient) client).commitNotify(commitData);
              } else {
                ((CachedRepoClient) client).commitNotify(commitData);
              }
            }
          } catch (TibrvException tibEx) {
          }
        }

        if (BaseRepoClient.mAPITrace.on) {
          BaseRepoClient.mAPITrace.trace("Destroying thread " + Thread.currentThread().getName() + " object=" + client
                  + "id =" + client.getUserId() + " instance=" + client.getInstanceInfo().getName());
        }
      }

    }

    boolean alive = true;
  }

  /**
   * Polls rather than waits. It wakes every heartbeatInterval, handles whatever heartbeats were
   * queued since the last round, and runs the cancellation and timeout checks every round.
   */
  class heartbeatNotifyThread extends Thread {

    Vector queue;

    heartbeatNotifyThread() {
      queue = new Vector();
    }

    void addMsg(TibrvMsg msg) {
      // The regional status is updated on the dispatch thread as each message arrives, before
      // queuing, so invokeWithRetry sees it without waiting for the next poll.
      updateRegionalSubjectStatus(msg);
      synchronized (queue) {
        queue.add(msg);
      }
    }

    @Override
    public void run() {
      alive = true;
      Req[] requests = null;
      long last = 0;
      while (alive && null != ServerBridge.this && !destroyed) {

        // Takes the current array reference under reqLock; slots added to a replacement array are
        // seen on the next round.
        synchronized (reqLock) {
          requests = ServerBridge.this.requests;
        }

        int numReq = requests.length;
        // cancel request from client
        checkIfRequestCancelled(requests);
        if (alive && !queue.isEmpty()) {
          long tempTime = System.currentTimeMillis();
          synchronized (queue) {
            int size = queue.size();
            for (int i = 0; i < size; i++) {
              processMsg((TibrvMsg) queue.elementAt(i), requests);
            }
            queue.removeAllElements();
          }
          // update unassigned requests as time has passed between sending
          // the request and processing the heartbeat
          updateUnassignedRequests(requests);
          // last is how long this round's processing took. It is added to the timeout slack in
          // checkForTimeout and reset to 0 after the sleep.
          last = System.currentTimeMillis() - tempTime;
        }
        checkForTimeout(requests, last);
        try {
          Thread.sleep(heartbeatInterval);
          last = 0;
        } catch (InterruptedException ex) {
        }
      }
    }

    /**
     * Only heartbeats from this instance count. The part of serverId before the first '.' must
     * equal serverName, so "A.node1" is reduced to "A", and the heartbeat's prefixregionalsubject
     * must equal mRegionalSubject. A match stamps mPreviousRegionalServerHB with the current time.
     */
    void updateRegionalSubjectStatus(TibrvMsg msg) {
      if(mRegionalSubject == null){
        //regional subject is not set on client side. so no need to process.
        return;
      }
      try {
        if(msg != null){
          String serverName = (String) msg.get("serverId");
          if(serverName != null){
            int index = serverName.indexOf('.');
            if(index > 0){
              serverName = serverName.substring(0,index);
            }

            if(serverName.equals(ServerBridge.this.serverName)){
              String regionalSubject = (String) msg.get("prefixregionalsubject");
              if((regionalSubject != null) && regionalSubject.equals(mRegionalSubject)){
                mPreviousRegionalServerHB = System.currentTimeMillis();
              }
            }
          }
        }
      } catch (TibrvException e) {
        RepoLog.verbose("Exception while updating regional subject status : " + e.getMessage());
      }
     
    }

    void checkForTimeout(Req[] requests, long last) {
      int numReq = requests.length;
      Req req = null;

      long currentTime = System.currentTimeMillis() ;
      // check for timeout
      synchronized (masterAliveLock) {
        // The master is marked down when no master heartbeat has arrived within 2 *
        // heartbeatInterval + last, which is 480,000 ms plus processing time at the default
        // interval. Only processMsg marks it alive again.
        if (currentTime > (masterAliveTime + 2 * heartbeatInterval + last)) {
          isMasterAlive = false;
        }
      }

      for (int i = numReq - 1; 0 <= i; i--) {
        req = requests[i];
        if (null != req && 0 != req.context) {
          synchronized (req) {
            // Notifying a slot without setting reply makes Req.send throw a timeout. A request is
            // woken when its clock is older than the same window. A write that no server has
            // acknowledged yet is also woken as soon as the master is down.
            if (req.time > 0 && currentTime > (req.time + 2 * heartbeatInterval + last)) {
              req.notify();
            } else {
              if (req.serverName == "" && req.isWriteReq) {
                if (!isMasterAlive) {
                  req.notify();
                }
              }
            }
          }
        }
      }
    }

    void checkIfRequestCancelled(Req[] requests) {
      int numReq = requests.length;
      Req req = null;
      // canceled by client
      if (null != repoOpWaitCb) {
        // When the wait callback says to stop, every pending request is woken and fails with a
        // timeout.
        if (!repoOpWaitCb.continueProcessing(0)) {
          for (int i = numReq - 1; 0 <= i; i--) {
            req = requests[i];
            if (null != req && 0 != req.context) {
              synchronized (req) {
                req.notify();
              }
            }
          }
        }
      }
    }

    /**
     * Requests no server has acknowledged yet get their clock reset each round that heartbeats
     * arrive, so they do not time out while servers are still reachable.
     */
    void updateUnassignedRequests(Req[] requests) {
      int numReq = requests.length;
      Req req = null;
      String noName = "";
      // update unassigned requests
      for (int i = numReq - 1; 0 <= i; i--) {
        req = requests[i];
        if (null != req && 0 != req.context) {
          if (req.serverName == noName) {
            synchronized (req) {
              req.time = System.currentTimeMillis();
            }
          }
        }
      }
    }

    /**
     * Each empty heartbeat from serverName gives that server's requests a fresh clock, but at most
     * HEARTBEAT_RETRY_TIMES times per request.
     */
    void updateDelayedRequests(Req[] requests, String serverName) {

      int numReq = requests.length;

      Req req = null;

      // update the delayed requests a limited number of times,
      // so the client does not wait forever
      for (int i = numReq - 1; 0 <= i; i--) {
        req = requests[i];
        if (null != req && 0 != req.context) {
          if (serverName == req.serverName && HEARTBEAT_RETRY_TIMES > req.retryTimes) {
            synchronized (req) {
              req.time = System.currentTimeMillis();
              req.retryTimes++;
            }
          }
        }
      }
    }

    /**
     * A heartbeat lists the contexts its server is working on. Each matching slot that the same
     * server acknowledged gets a fresh clock.
     */
    void processMsg(TibrvMsg msg, Req[] requests) {
      int[] context = null;
      String serverName = "";
      try {
        context = (int[]) msg.get("context");

        serverName = (String) msg.get("serverId");

        String modeName = (String) msg.get("mode");
        // In lb mode, only a heartbeat flagged isMaster marks the master alive, and
        // masterServerStateChanged records a change from down to up. In any other mode, every
        // heartbeat marks it alive.
        if (modeName.equals("lb")) {
          Boolean isMaster = (Boolean) msg.get("isMaster");

          if (null != isMaster) {
            synchronized (masterAliveLock) {

              if (isMaster) {
                if (!isMasterAlive) {
                  masterServerStateChanged = true;
                }

                isMasterAlive = true;
                masterAliveTime = System.currentTimeMillis();
              }
            }
          }
        } else {
          // mr-mode
          isMasterAlive = true;
          masterAliveTime = System.currentTimeMillis();
        }

        if (null != serverName) {
          serverName = serverName.intern();
        }
      } catch (TibrvException tibEx) {
      }

      int numReq = requests.length;
      Req temp = null;

      int size = context.length;
      // if the heartbeat does not contain context, just update
      if (size == 0) {
        updateDelayedRequests(requests, serverName);
      }

      for (int i = 0; i < size; i++) {
        for (int j = numReq - 1; 0 <= j; j--) {
          temp = requests[j];
          if (null != temp && context[i] == temp.context && serverName == temp.serverName) {
            temp.time = System.currentTimeMillis();
            break;
          }
        }
      }
    }

    boolean alive = false;

    boolean isLBMode = false;
    /**
     * Starts at thread creation, so the master counts as alive for the first 2 *
     * heartbeatInterval.
     */
    long masterAliveTime = System.currentTimeMillis();
  }

  // //////////////////////////////////////////////////////////////////////////
  // State variables
  // //////////////////////////////////////////////////////////////////////////
  static final int REQ_ARRAY_INC = 8;
  protected InstanceInfo mInstanceInfo;
  TibrvNetTransport transport;

  TibrvQueue mQueue;
  String senderSubject;
  String senderROSubject;
  boolean is322Server = false;
  String inboxReplySubject;
  String heartbeatSubject;
  /**
   * Default of 240,000 ms, replaced by the constructor argument. It is the heartbeat thread's
   * sleep and the unit of every liveness window.
   */
  private int heartbeatInterval = 4 * 60000;
  TibrvListener replyListener;
  TibrvListener notifyListener;
  TibrvListener heartbeatListener;
  TibrvListener aliveListener;
  ExtendedClient client;
  CommitNotifyThread commitThread;
  heartbeatNotifyThread HBNotifyThread = null;

  String subjectPrefix;
  /**
   * Shared by API callers, onMsg and the heartbeat thread; it is replaced only under reqLock in
   * sendRequest.
   */
  Req[] requests;

  Object reqLock = new Object();
  /**
   * Default operation timeout of 600,000 ms, changed through setOperationTimeout.
   */
  int timeout = 10 * 60 * 1000;

  RepoOpWaitCb repoOpWaitCb = null;
  /**
   * Starts at 1 because context 0 marks a free slot and onMsg ignores it.
   */
  int reqCnt = 1;
  String serverName = null;

  RepoPerformanceMonitor m_monitor = null;

  int HEARTBEAT_RETRY_TIMES; // re-send request to the same server if no reply
  int mNumberOfOperationRetries = 0;
  final String mRegionalSubject;
  final String mSenderRegionalReadSubject;
  boolean mTryRegionalReadSubject;
  /**
   * Guarded by masterAliveLock in sendRequest, checkForTimeout and the lb branch of processMsg.
   */
  boolean isMasterAlive = true;
  boolean masterServerStateChanged = false;
  Object masterAliveLock = new Object();
  /**
   * 0 means no recent regional heartbeat; invokeWithRetry resets it to 0 after a regional timeout.
   */
  long mPreviousRegionalServerHB;

  private boolean destroyed = false;
  /**
   * Tri-state NO, YES or UNKNOWN, managed by serverHandlesPartitionedCommits and commitInPieces.
   */
  private int partitionedCommitSupport = UNKNOWN;
  static Integer authServerCommitCnt = null;
  static Integer sysServerCommitCnt = null;
  static String authInstName = null;
} // class ServerBridge
