// Stand-in for the repository server program (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNodeException;
import com.tibco.repo.CachedRepoServer;
import com.tibco.repo.CommitData;
import com.tibco.repo.CommitInfo;
import com.tibco.repo.GlobalVar;
import com.tibco.repo.Node;
import com.tibco.repo.Remote;
import com.tibco.repo.SkeletonInfo;
import com.tibco.security.AuthenticationStatement;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The bus side of the server: server and instance discovery, instance management, the
 * per-instance request subjects (read-write, read-only, regional read-only), client heartbeats,
 * commit notifications and server heartbeats, with the subjects and op codes that
 * repo.ServerBridge and infra.repository.RemoteDiscoverer use, answered with repo.Remote's
 * reply encoders.
 */
final class BusFront implements TibrvMsgCallback, Host.CommitSink {
    static final String SERVER_DISCOVERY = "com.tibco.repo.server_discovery.request";
    static final String MGMT_PREFIX = "com.tibco.repo.instance_mgmt";

    private final Host host;
    private final TibrvRvdTransport transport;
    private final TibrvQueue queue;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "repo-bus-worker");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService beats = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "repo-bus-heartbeat");
        t.setDaemon(true);
        return t;
    });
    private final List<TibrvListener> listeners = new ArrayList<>();
    private final TibrvListener discovery;
    private final TibrvListener instDiscovery;
    private final TibrvListener mgmt;
    private final TibrvListener state;
    private final String instBase;

    BusFront(Host host, Properties cfg) throws TibrvException {
        this.host = host;
        this.transport = new TibrvRvdTransport(cfg.getProperty("rv.service"), cfg.getProperty("rv.network"),
                cfg.getProperty("rv.daemon", "tcp:127.0.0.1:7500"));
        host.transport = transport;
        this.queue = new TibrvQueue();
        this.instBase = host.prefix + "." + host.serverName + ".";
        discovery = listen(SERVER_DISCOVERY);
        instDiscovery = listen(cfg.getProperty("repo.discoverySubject", host.prefix + ".instance_discovery.request"));
        mgmt = listen(MGMT_PREFIX + "." + host.serverName + ".request");
        state = listen(host.prefix + "." + host.serverName + ".state.change.request");
        listen(instBase + "*.request");
        listen(instBase + "*.RO.request");
        listen(instBase + "*.*.RO.request");
        listen(instBase + "*.heartbeat.*");
        host.sinks.add(this);
        Thread d = new Thread(() -> {
            while (queue.isValid()) {
                try {
                    queue.timedDispatch(0.5);
                } catch (Exception e) {
                    // keep dispatching until the queue is destroyed
                }
            }
        }, "repo-bus-dispatch");
        d.setDaemon(true);
        d.start();
        beats.scheduleAtFixedRate(this::heartbeat, 0, host.heartbeat, TimeUnit.MILLISECONDS);
    }

    private TibrvListener listen(String subject) throws TibrvException {
        TibrvListener l = new TibrvListener(queue, this, transport, subject, null);
        listeners.add(l);
        return l;
    }

    void stop() {
        beats.shutdownNow();
        for (TibrvListener l : listeners) {
            l.destroy();
        }
        queue.destroy();
        workers.shutdown();
        transport.destroy();
    }

    private void heartbeat() {
        try {
            TibrvMsg m = new TibrvMsg();
            m.add("serverId", host.serverName);
            m.add("context", new int[0]);
            m.add("mode", "mr");
            m.add("isMaster", Boolean.TRUE);
            m.add("heartbeatInterval", String.valueOf(host.heartbeat));
            m.setSendSubject("com.tibco.repo.serverHeartbeat." + host.serverName + ".mr");
            transport.send(m);
        } catch (TibrvException e) {
            // the bus is gone; the next beat tries again
        }
    }

    @Override
    public void committed(String instance, CommitData cd) {
        try {
            TibrvMsg m = (TibrvMsg) Wire.remote("newCommitDataMsg",
                    Wire.types(CommitData.class, boolean.class, boolean.class, boolean.class), cd, true, true, false);
            m.setSendSubject(instBase + instance + ".commit.notify");
            transport.send(m);
        } catch (Exception e) {
            System.err.println("commit notification of " + instance + " failed: " + e);
        }
    }

    @Override
    public void onMsg(TibrvListener listener, TibrvMsg msg) {
        if (msg.getSendSubject().endsWith(".heartbeat." + last(msg.getSendSubject()))
                && msg.getSendSubject().startsWith(instBase)) {
            clientHeartbeat(msg);
            return;
        }
        workers.execute(() -> {
            try {
                if (listener == discovery) {
                    serverDiscovery(msg);
                } else if (listener == instDiscovery) {
                    instanceDiscovery(msg);
                } else if (listener == mgmt || listener == state) {
                    management(msg);
                } else {
                    instanceRequest(msg);
                }
            } catch (Exception e) {
                System.err.println("request on " + msg.getSendSubject() + " failed: " + e);
            }
        });
    }

    private static String last(String subject) {
        return subject.substring(subject.lastIndexOf('.') + 1);
    }

    private void clientHeartbeat(TibrvMsg msg) {
        String s = msg.getSendSubject();
        String inst = s.substring(instBase.length(), s.indexOf('.', instBase.length()));
        if (host.isRunning(inst)) {
            try {
                host.open(inst).clientHeartbeat(last(s));
            } catch (RepoException e) {
                // instance gone
            }
        }
    }

    // ---- discovery ----

    private void serverDiscovery(TibrvMsg msg) throws Exception {
        int op = num(msg, "op");
        if (op == 5) {
            TibrvMsg r = new TibrvMsg();
            r.add("op", 6);
            r.add("serverId", host.serverName);
            r.add("pairs", pairs(host.serverPairs()));
            TibrvMsg insts = new TibrvMsg();
            for (InstanceInfo ii : host.instances()) {
                insts.add("i", pairs(ii));
            }
            r.add("instances", insts);
            transport.sendReply(r, msg);
        } else if ((op == 17 || op == 19) && host.serverName.equals(msg.get("serverName"))) {
            management(msg);
        }
    }

    private void instanceDiscovery(TibrvMsg msg) throws Exception {
        for (InstanceInfo ii : host.instances()) {
            TibrvMsg r = new TibrvMsg();
            r.add("op", 2);
            r.add("serverId", host.serverName);
            r.add("pairs", pairs(ii));
            transport.sendReply(r, msg);
        }
    }

    static TibrvMsg pairs(Properties p) throws TibrvException {
        TibrvMsg m = new TibrvMsg();
        for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            m.add(k.replace('.', '$'), p.getProperty(k));
        }
        return m;
    }

    static InstanceInfo instanceFrom(Object pairs) throws TibrvException {
        InstanceInfo ii = new InstanceInfo();
        if (pairs instanceof TibrvMsg) {
            TibrvMsg m = (TibrvMsg) pairs;
            for (int i = 0; i < m.getNumFields(); i++) {
                TibrvMsgField f = m.getFieldByIndex(i);
                ii.setProperty(f.name.replace('$', '.'), String.valueOf(f.data));
            }
        }
        return ii;
    }

    // ---- instance management: reply op is the request op + 1, or the same op for data replies ----

    private void management(TibrvMsg msg) throws Exception {
        int op = num(msg, "op");
        TibrvMsg r = new TibrvMsg();
        r.add("serverId", host.serverName);
        Object context = msg.get("context");
        if (context != null) {
            r.add("context", context);
        }
        try {
            Object auth = host.security().statement(msg.get("auth"));
            int replyOp = op + 1;
            String name = str(msg, "name");
            switch (op) {
                case 3: {
                    host.security().checkAdmin(auth);
                    InstanceInfo ii = instanceFrom(msg.get("pairs"));
                    host.create(ii);
                    host.security().grantRoot(ii.getName(), auth,
                            msg.get("grp") == null ? null : Remote.msgToStringArray((TibrvMsg) msg.get("grp")));
                    break;
                }
                case 7:
                    host.security().checkAdmin(auth);
                    host.delete(name);
                    break;
                case 9:
                    host.security().checkAdmin(auth);
                    host.copy(str(msg, "srcName"), instanceFrom(msg.get("dstPairs")));
                    break;
                case 11:
                    host.security().checkAdmin(auth);
                    host.modify(instanceFrom(msg.get("newPairs")));
                    break;
                case 13:
                    host.security().checkAdmin(auth);
                    host.close(name);
                    break;
                case 15:
                    host.security().checkAdmin(auth);
                    host.open(name);
                    break;
                case 17:
                    r.add("replyMsg", host.version());
                    break;
                case 19:
                    r.add("replyMsg", "UTF-8");
                    break;
                case 21:
                    host.security().checkAdmin(auth);
                    r.add("isMaster", true);
                    break;
                case 24:
                    replyOp = op;
                    r.add("replyMsg", Remote.toMsg(orEmpty(host.globalVars(name))));
                    break;
                case 25:
                    replyOp = op;
                    r.add("replyMsg", Remote.toMsg(orEmpty(host.globalVarNames(name))));
                    break;
                case 26: {
                    replyOp = op;
                    String v = host.globalVar(name, str(msg, "varName"));
                    if (v != null) {
                        r.add("replyMsg", v);
                    }
                    break;
                }
                case 27:
                    replyOp = op;
                    host.setGlobalVar(name, str(msg, "varName"), null);
                    break;
                case 28:
                    replyOp = op;
                    host.setGlobalVar(name, str(msg, "varName"), str(msg, "newValue"));
                    break;
                case 29:
                    replyOp = op;
                    r.add("replyMsg", Remote.toMsg(host.security().getAcl(str(msg, "instancename"), str(msg, "rule"))));
                    break;
                case 30:
                    replyOp = op;
                    host.security().checkAdmin(auth);
                    host.security().setAcl(str(msg, "instancename"), str(msg, "rule"),
                            msg.get("acl") == null ? new String[0] : Remote.msgToStringArray((TibrvMsg) msg.get("acl")));
                    break;
                case 31:
                    replyOp = op;
                    r.add("replyMsg", Remote.toMsg(host.security().groups()));
                    break;
                case 32: {
                    replyOp = op;
                    AuthenticationStatement st = host.security().authenticate(str(msg, "userid"),
                            (byte[]) msg.get("mdp"));
                    TibrvMsg a = new TibrvMsg();
                    a.add("auth", st.toBuffer(), TibrvMsg.OPAQUE);
                    r.add("replyMsg", a);
                    break;
                }
                case 33:
                    replyOp = op;
                    r.add("replyMsg", String.valueOf(host.security().isAuthorized(str(msg, "uri"), auth)));
                    break;
                case 39:
                    replyOp = op;
                    host.security().checkUser(auth);
                    r.add("replyMsg", Wire.remote("toMsg", Wire.types(com.tibco.infra.repository.DomainConnectInfo.class),
                            host.domainConnectInfo()));
                    break;
                case 666: {
                    replyOp = op;
                    host.security().checkAdmin(auth);
                    if (!bool(msg, "force", false)) {
                        host.checkNoClients();
                    }
                    boolean dropLock = bool(msg, "dropLock", true);
                    r.add("op", replyOp);
                    transport.sendReply(r, msg);
                    new Thread(() -> host.stop(dropLock), "repo-stop").start();
                    return;
                }
                default:
                    throw new RepoException("Unknown operation " + op);
            }
            r.add("op", replyOp);
        } catch (Exception e) {
            r.add("op", op < 24 ? op + 1 : op);
            r.add("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        transport.sendReply(r, msg);
    }

    private static GlobalVar[] orEmpty(GlobalVar[] v) {
        return v == null ? new GlobalVar[0] : v;
    }

    private static String[] orEmpty(String[] v) {
        return v == null ? new String[0] : v;
    }

    private static String str(TibrvMsg m, String name) throws TibrvException {
        Object v = m.get(name);
        return v == null ? null : v.toString();
    }

    // ---- per-instance requests: the engine's Server calls, answered by Remote's reply encoders ----

    private void instanceRequest(TibrvMsg msg) throws Exception {
        String s = msg.getSendSubject();
        String inst = s.substring(instBase.length(), s.indexOf('.', instBase.length()));
        int op = num(msg, "op");
        int context = (Integer) Wire.remote("getContext", Wire.types(TibrvMsg.class), msg);
        TibrvMsg r = (TibrvMsg) Wire.remote("newReplyMsg", Wire.types(int.class, int.class), op, context);
        r.add("serverId", host.serverName);
        try {
            CachedRepoServer srv = host.open(inst);
            serve(srv, op, msg, r);
            r.add("commitCnt", srv.getCommitCnt());
        } catch (Exception e) {
            String node = e instanceof RepoNodeException && ((RepoNodeException) e).getNodeName() != null
                    ? ((RepoNodeException) e).getNodeName().toString() : null;
            String locker = e instanceof NodeLockedException ? ((NodeLockedException) e).getLocker() : null;
            Wire.remote("setException", Wire.types(TibrvMsg.class, String.class, String.class, String.class,
                    String.class), r, e.getClass().getName(), e.getMessage() == null ? e.toString() : e.getMessage(),
                    node, locker);
        }
        transport.sendReply(r, msg);
    }

    static int[] ints(TibrvMsg m, String name) throws Exception {
        int[] v = (int[]) Wire.remote("getIntArray", Wire.types(TibrvMsg.class, String.class), m, name);
        return v == null ? new int[0] : v;
    }

    static String[] strs(TibrvMsg m, String name) throws Exception {
        return (String[]) Wire.remote("getStrArray", Wire.types(TibrvMsg.class, String.class), m, name);
    }

    static GlobalName[] names(TibrvMsg m, String name) throws Exception {
        GlobalName[] v = (GlobalName[]) Wire.remote("getGlobalNameArrayArg", Wire.types(TibrvMsg.class,
                String.class), m, name);
        return v == null ? new GlobalName[0] : v;
    }

    static boolean bool(TibrvMsg m, String name, boolean def) throws Exception {
        return (Boolean) Wire.remote("getBooleanArg", Wire.types(TibrvMsg.class, String.class, boolean.class), m,
                name, def);
    }

    static int num(TibrvMsg m, String name) throws Exception {
        return (Integer) Wire.remote("getIntArg", Wire.types(TibrvMsg.class, String.class, int.class), m, name, 0);
    }

    private static void nodes(TibrvMsg r, Node[] n, boolean withData) throws Exception {
        if (n == null) {
            return;
        }
        Wire.remote("setNodeArrayReply", Wire.types(TibrvMsg.class, Node[].class, boolean.class), r, n, withData);
    }

    /** A null result goes as no "reply" field, which the client reads as null. */
    private static void reply(TibrvMsg r, Class<?> type, Object value) throws Exception {
        if (value == null) {
            return;
        }
        Wire.remote("setReply", Wire.types(TibrvMsg.class, type), r, value);
    }

    private void serve(CachedRepoServer s, int op, TibrvMsg m, TibrvMsg r) throws Exception {
        Object auth = Remote.getAuthArg(m, "auth", s.getSecurityContext());
        String user = Remote.getUser(m);
        switch (op) {
            case 1:
                reply(r, SkeletonInfo.class, s.fetchSkeleton());
                break;
            case 2:
            case 3: {
                Object p = m.get("perm");
                PermissionInfo[] perm = p == null ? null : (PermissionInfo[]) Wire.remote("readPermissionInfos",
                        Wire.types(TibrvMsg.class), p);
                Node[] n = op == 2 ? s.reserveDir(num(m, "parent"), strs(m, "name"), perm, user, auth)
                        : s.reserveObj(num(m, "parent"), strs(m, "name"), perm, user, auth);
                nodes(r, n, false);
                break;
            }
            case 4: {
                int[] ids = s.fetchRefIds(ints(m, "ids"), bool(m, "recurse", false), bool(m, "chaseRefs", false));
                if (ids != null) {
                    Wire.remote("setReply", Wire.types(TibrvMsg.class, int[].class, boolean.class), r, ids, false);
                }
                break;
            }
            case 5: {
                boolean withData = bool(m, "withData", false);
                nodes(r, s.fetchNodes(ints(m, "ids"), withData, auth), withData);
                break;
            }
            case 6: {
                CommitData cd = (CommitData) Wire.remote("getCommitDataArg", Wire.types(TibrvMsg.class, String.class),
                        m, "cd");
                reply(r, CommitInfo.class, s.commit(cd, bool(m, "holdLockOnNodes", false), auth));
                break;
            }
            case 7:
                reply(r, SkeletonInfo.class, s.rollback(user, auth));
                break;
            case 8:
                reply(r, Object.class, s.getClientId(user, num(m, "access")));
                break;
            case 9:
                s.dropClientId(user, num(m, "access"));
                break;
            case 10:
                nodes(r, s.lockNode(num(m, "id"), bool(m, "recurse", false), user, auth, bool(m, "lockDirs", false),
                        bool(m, "lockRuleRecursively", false)), false);
                break;
            case 11:
                s.lockNodes(ints(m, "ids"), user, auth);
                break;
            case 12:
                nodes(r, s.fetchNodeAndParents(new GlobalName(str(m, "globalName")), num(m, "missingLevels"), auth),
                        true);
                break;
            case 13:
                reply(r, Object.class, s.getCommitCnt());
                break;
            case 14:
                reply(r, Node.class, s.checkExists(str(m, "name"), user));
                break;
            case 15:
                reply(r, Node.class, s.fetchNode(new GlobalName(str(m, "globalName")), bool(m, "withData", false),
                        auth));
                break;
            case 16: {
                boolean withData = bool(m, "withData", false);
                nodes(r, s.fetchNodes(names(m, "names"), withData, bool(m, "missingAsNull", false), auth), withData);
                break;
            }
            case 17: {
                boolean withData = bool(m, "withData", false);
                List<?> l = s.fetchMissingChildren(num(m, "parent"), ints(m, "ids"), withData, auth);
                if (l != null) {
                    Wire.remote("setListReply", Wire.types(TibrvMsg.class, List.class, boolean.class), r, l, withData);
                }
                break;
            }
            case 18:
                reply(r, GlobalName[].class, s.fetchNodeNames(ints(m, "ids"), auth));
                break;
            case 19:
                nodes(r, s.fetchMissingParents(ints(m, "nodes"), ints(m, "parents"), auth), true);
                break;
            case 20:
                nodes(r, s.fetchNodeAndParents(num(m, "id"), auth), true);
                break;
            case 21:
                nodes(r, s.reserveObjs(names(m, "names"), user, auth), false);
                break;
            case 22:
                nodes(r, s.reserveDirs(names(m, "names"), user, auth), false);
                break;
            case 24:
                reply(r, GlobalVar[].class, s.getAllGlobalVarVals(user));
                break;
            case 25:
                reply(r, String[].class, s.getAllGlobalVars(user));
                break;
            case 26: {
                String v = s.getGlobalVar(str(m, "name"), user);
                if (v != null) {
                    reply(r, Object.class, v);
                }
                break;
            }
            case 27:
                s.removeGlobalVar(str(m, "name"), auth, user);
                break;
            case 28:
                s.setGlobalVar(str(m, "name"), str(m, "value"), auth, user);
                break;
            case 29:
                s.lockGlobalVar(str(m, "name"), auth, user);
                break;
            case 30:
                reply(r, Object.class, s.checkRootSecurity(user, auth));
                break;
            case 31:
                reply(r, String[].class, s.getAllResources(user, auth));
                break;
            case 32:
                reply(r, String[].class, s.getAllUsers(user, auth));
                break;
            case 33:
                reply(r, PermissionInfo[].class, s.getACL(num(m, "id"), user, auth));
                break;
            case 40:
                reply(r, PermissionInfo[].class, s.getAllACL(user, auth, bool(m, "ONLYNAME", false)));
                break;
            case 34:
                if (m.get("LOR") != null) {
                    s.lockRule(num(m, "id"), str(m, "priv"), user, auth, bool(m, "LOR", false));
                } else {
                    s.reserveRule(num(m, "id"), str(m, "priv"), user, auth);
                }
                break;
            case 36:
                nodes(r, s.getReferencingNodes(new GlobalName(str(m, "globalName")), auth), false);
                break;
            case 37:
                reply(r, String[].class, s.fetchIndividualNodeNames(ints(m, "ids"), auth));
                break;
            case 38:
                reply(r, Object.class, s.isAuthorized(str(m, "resource"), auth));
                break;
            case 39: {
                Object st = s.getAuthenticationStatement(str(m, "userid"), (byte[]) m.get("mdp"));
                reply(r, AuthenticationStatement.class, st);
                break;
            }
            case 41:
                nodes(r, s.unlockNodes(ints(m, "ids"), user, auth, bool(m, "force", false)), false);
                break;
            case 42:
                reply(r, Node.class, s.fetchNodeLocker(new GlobalName(str(m, "globalName")), auth));
                break;
            default:
                throw new RepoException("Unknown operation " + op);
        }
    }
}
