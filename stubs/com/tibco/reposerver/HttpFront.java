// Stand-in for the repository server program (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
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
import com.tibco.repo.HttpRemote;
import com.tibco.repo.Node;
import com.tibco.repo.SkeletonInfo;
import com.tibco.security.AuthenticationStatement;
import com.tibco.xml.adom.Adom;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTP(S) side: POST of a &lt;Request&gt; at /administrator/repo (type 0 management, type 1
 * instance operation, type 2 heartbeat), answered with repo.HttpRemote's reply writers as
 * repo.HttpBridge and repo.HttpDiscoverer read them. Hands on to the JDK's HTTP server.
 */
final class HttpFront implements Host.CommitSink {
    private final Host host;
    /** The last commit of each instance, for the clients' heartbeats. */
    private final Map<String, CommitData> lastCommit = new ConcurrentHashMap<>();
    /** HTTP when http.port is set, else HTTPS. */
    private final HttpServer server;
    /** HTTPS besides HTTP, when both ports are set. */
    private final HttpServer secure;

    HttpFront(Host host, Properties cfg) throws Exception {
        this.host = host;
        host.sinks.add(this);
        String path = cfg.getProperty("http.path", "/administrator/repo");
        HttpsServer s = null;
        if (cfg.getProperty("https.port") != null) {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                    Integer.parseInt(cfg.getProperty("https.port"))), 0);
            char[] pw = cfg.getProperty("https.keyStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance(cfg.getProperty("https.keyStoreType", "PKCS12"));
            try (InputStream in = new FileInputStream(cfg.getProperty("https.keyStore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        }
        HttpServer plain = cfg.getProperty("http.port") == null ? null : HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(cfg.getProperty("http.port"))), 0);
        server = plain != null ? plain : s;
        secure = plain != null ? s : null;
        for (HttpServer h : new HttpServer[] {server, secure}) {
            if (h == null) {
                continue;
            }
            h.createContext(path, this::handle);
            h.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "repo-http");
                t.setDaemon(true);
                return t;
            }));
            h.start();
        }
    }

    @Override
    public void committed(String instance, CommitData cd) {
        lastCommit.put(instance, cd);
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        if (secure != null) {
            secure.stop(0);
        }
    }

    private void handle(HttpExchange x) {
        try {
            StringWriter body = new StringWriter();
            PrintWriter out = new PrintWriter(body);
            Runnable after = null;
            try {
                Adom req = (Adom) w("getRequest", types(InputStream.class), x.getRequestBody());
                int type = Integer.parseInt(value(req, "type", "1"));
                int op = Integer.parseInt(value(req, "op", "0"));
                w("setReplyStart", types(PrintWriter.class), out);
                w("setReply", types(PrintWriter.class, int.class, int.class), out, op,
                        Integer.parseInt(value(req, "context", "0")));
                try {
                    if (type == 0) {
                        after = management(req, op, out);
                    } else if (type == 1) {
                        CachedRepoServer s = host.open(value(req, "instanceName", null));
                        serve(s, op, req, out);
                        out.println("<commitCount>" + s.getCommitCnt() + "</commitCount>");
                    } else if (type == 2) {
                        heartbeat(req, out);
                    }
                } catch (Exception e) {
                    String node = e instanceof RepoNodeException && ((RepoNodeException) e).getNodeName() != null
                            ? ((RepoNodeException) e).getNodeName().toString() : null;
                    String locker = e instanceof NodeLockedException ? ((NodeLockedException) e).getLocker() : null;
                    w("setException", types(PrintWriter.class, String.class, String.class, String.class, String.class),
                            out, e.getClass().getName(), e.getMessage() == null ? e.toString() : e.getMessage(), node,
                            locker);
                }
                w("setReplyEnd", types(PrintWriter.class), out);
            } catch (Exception e) {
                out.println("<?xml version = \"1.0\" encoding = \"UTF-8\"?><reply><e><errClass>"
                        + RepoException.class.getName() + "</errClass><errMsg>bad request</errMsg></e></reply>");
            }
            out.flush();
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
            if (after != null) {
                new Thread(after, "repo-stop").start();
            }
        } catch (Exception e) {
            System.err.println("http request failed: " + e);
        } finally {
            x.close();
        }
    }

    private static Class<?>[] types(Class<?>... t) {
        return t;
    }

    private static Object w(String name, Class<?>[] types, Object... args) throws Exception {
        return Wire.call(HttpRemote.class, null, name, types, args);
    }

    private static String value(Adom a, String name, String def) {
        String v = a.getValue(name);
        return v == null ? def : v.trim();
    }

    private static boolean bool(Adom a, String name) {
        return Boolean.parseBoolean(value(a, name, "false"));
    }

    private static int num(Adom a, String name) {
        return Integer.parseInt(value(a, name, "0"));
    }

    private static int[] ints(Adom a, String name) throws Exception {
        int[] v = (int[]) w("getIntArray", types(Adom.class, String.class), a, name);
        return v == null ? new int[0] : v;
    }

    private static GlobalName[] names(Adom a, String name) throws Exception {
        GlobalName[] v = (GlobalName[]) w("getGlobalNameArray", types(Adom.class, String.class), a, name);
        return v == null ? new GlobalName[0] : v;
    }

    private static String[] strs(Adom a, String name) throws Exception {
        String[] v = (String[]) w("getStrArray", types(Adom.class, String.class), a, name);
        return v == null ? new String[0] : v;
    }

    private static InstanceInfo instance(Adom a) throws Exception {
        return (InstanceInfo) w("getInstanceInfo", types(Adom.class), a);
    }

    private static void nodes(PrintWriter out, Node[] n, boolean data) throws Exception {
        if (n == null) {
            return;
        }
        w("setNodeArrayReply", types(PrintWriter.class, Node[].class, boolean.class), out, n, data);
    }

    private static void reply(PrintWriter out, Class<?> type, Object v) throws Exception {
        if (v == null && type != String.class) {
            return;
        }
        w("setReply", types(PrintWriter.class, type), out, v);
    }

    private Object auth(Adom req, Object ctx) throws Exception {
        return w("getAuthArg", types(Adom.class, String.class, Object.class), req, "auth", ctx);
    }

    /**
     * A client's heartbeat keeps its client id alive; a client behind the instance's commit count
     * is answered with the instance's last commit, as the bus front publishes each commit.
     */
    private void heartbeat(Adom req, PrintWriter out) throws Exception {
        String inst = value(req, "instanceName", null);
        if (inst == null || !host.isRunning(inst)) {
            return;
        }
        CachedRepoServer s = host.open(inst);
        String user = value(req, "user", null);
        if (user != null) {
            s.clientHeartbeat(user);
        }
        CommitData cd = lastCommit.get(inst);
        if (cd != null && num(req, "commitCount") < s.getCommitCnt()) {
            HttpRemote.toXMLMsgWithDataFlag(out, cd, "commitData", true);
        }
    }

    /** Returns what is to run after the reply (the server's stop), or null. */
    private Runnable management(Adom req, int op, PrintWriter out) throws Exception {
        Object auth = auth(req, com.tibco.security.ContextFactory.create());
        Security sec = host.security();
        String name = value(req, "instanceName", null);
        switch (op) {
            case 1:
                for (InstanceInfo ii : host.instances()) {
                    if (name == null || name.equals(ii.getName())) {
                        out.println("<InstanceInfo>" + HttpRemote.toMsg(ii) + "</InstanceInfo>");
                    }
                }
                break;
            case 5: {
                out.println("<ServerInfo>");
                Properties p = host.serverPairs();
                for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();) {
                    String k = (String) e.nextElement();
                    out.println("<" + k + ">" + com.tibco.repo.Utilities.entityEscape(p.getProperty(k)) + "</" + k + ">");
                }
                for (InstanceInfo ii : host.instances()) {
                    out.println("<InstanceInfo>" + HttpRemote.toMsg(ii) + "</InstanceInfo>");
                }
                out.println("</ServerInfo>");
                break;
            }
            case 3: {
                sec.checkAdmin(auth);
                InstanceInfo ii = instance(req);
                host.create(ii);
                sec.grantRoot(ii.getName(), auth, strs(req, "group"));
                break;
            }
            case 7:
                sec.checkAdmin(auth);
                host.delete(name);
                break;
            case 9:
                sec.checkAdmin(auth);
                host.copy(value(req, "srcName", null), instance(req));
                break;
            case 11:
                sec.checkAdmin(auth);
                host.modify(instance(req));
                break;
            case 13:
                sec.checkAdmin(auth);
                host.close(name);
                break;
            case 15:
                sec.checkAdmin(auth);
                host.open(name);
                break;
            case 17:
                reply(out, String.class, host.version());
                break;
            case 19:
                reply(out, String.class, "UTF-8");
                break;
            case 21:
                sec.checkAdmin(auth);
                break;
            case 24:
                reply(out, GlobalVar[].class, host.globalVars(name));
                break;
            case 25:
                reply(out, String[].class, host.globalVarNames(name));
                break;
            case 26:
                reply(out, String.class, host.globalVar(name, value(req, "varName", null)));
                break;
            case 27:
                host.setGlobalVar(name, value(req, "varName", null), null);
                break;
            case 28:
                host.setGlobalVar(name, value(req, "varName", null), value(req, "newValue", null));
                break;
            case 29:
                reply(out, String[].class, sec.getAcl(name, value(req, "rule", null)));
                break;
            case 30:
                sec.checkAdmin(auth);
                sec.setAcl(name, value(req, "rule", null), strs(req, "acl"));
                break;
            case 31:
                reply(out, String[].class, sec.groups());
                break;
            case 32: {
                String mdp = value(req, "mdp", "");
                AuthenticationStatement st = sec.authenticate(value(req, "user", null),
                        mdp.getBytes(StandardCharsets.UTF_8));
                out.println("<a>" + HttpRemote.toMsg(st) + "</a>");
                break;
            }
            case 33:
                reply(out, boolean.class, sec.isAuthorized(value(req, "uri", null), auth));
                break;
            case 39:
                sec.checkUser(auth);
                w("setReply", types(PrintWriter.class, com.tibco.infra.repository.DomainConnectInfo.class), out,
                        host.domainConnectInfo());
                break;
            case 666: {
                sec.checkAdmin(auth);
                if (!bool(req, "force")) {
                    host.checkNoClients();
                }
                boolean dropLock = Boolean.parseBoolean(value(req, "dropLock", "true"));
                return () -> host.stop(dropLock);
            }
            default:
                throw new RepoException("Unknown operation " + op);
        }
        return null;
    }

    private void serve(CachedRepoServer s, int op, Adom m, PrintWriter out) throws Exception {
        Object auth = auth(m, s.getSecurityContext());
        String user = value(m, "user", null);
        switch (op) {
            case 1:
                reply(out, SkeletonInfo.class, s.fetchSkeleton());
                break;
            case 2:
            case 3: {
                PermissionInfo[] perm = (PermissionInfo[]) w("getPermissionInfoArray", types(Adom.class, String.class),
                        m, "permission");
                if (perm != null && perm.length == 0) {
                    perm = null;
                }
                nodes(out, op == 2 ? s.reserveDir(num(m, "parent"), strs(m, "name"), perm, user, auth)
                        : s.reserveObj(num(m, "parent"), strs(m, "name"), perm, user, auth), false);
                break;
            }
            case 4:
                reply(out, int[].class, s.fetchRefIds(ints(m, "id"), bool(m, "recurse"), bool(m, "chaseRef")));
                break;
            case 5:
                nodes(out, s.fetchNodes(ints(m, "id"), bool(m, "withData"), auth), bool(m, "withData"));
                break;
            case 6: {
                CommitData cd = (CommitData) w("getCommitData", types(Adom.class, String.class), m, "cd");
                reply(out, CommitInfo.class, s.commit(cd, bool(m, "holdLockOnNodes"), auth));
                break;
            }
            case 7:
                reply(out, SkeletonInfo.class, s.rollback(user, auth));
                break;
            case 8:
                reply(out, String.class, s.getClientId(user, num(m, "access")));
                break;
            case 9:
                s.dropClientId(user, num(m, "access"));
                break;
            case 10:
                nodes(out, s.lockNode(num(m, "id"), bool(m, "recurse"), user, auth, bool(m, "lockDirs"),
                        bool(m, "lockRuleRecursively")), false);
                break;
            case 11:
                s.lockNodes(ints(m, "id"), user, auth);
                break;
            case 12:
                nodes(out, s.fetchNodeAndParents(new GlobalName(value(m, "globalName", "")), num(m, "missingLevels"),
                        auth), true);
                break;
            case 13:
                reply(out, int.class, s.getCommitCnt());
                break;
            case 14:
                reply(out, Node.class, s.checkExists(value(m, "name", null), user));
                break;
            case 15:
                reply(out, Node.class, s.fetchNode(new GlobalName(value(m, "globalName", "")), bool(m, "withData"),
                        auth));
                break;
            case 16:
                nodes(out, s.fetchNodes(names(m, "globalName"), bool(m, "withData"), bool(m, "missingAsNull"), auth),
                        bool(m, "withData"));
                break;
            case 17:
                w("setListReply", types(PrintWriter.class, List.class, boolean.class), out,
                        s.fetchMissingChildren(num(m, "parent"), ints(m, "id"), bool(m, "withData"), auth),
                        bool(m, "withData"));
                break;
            case 18:
                reply(out, GlobalName[].class, s.fetchNodeNames(ints(m, "id"), auth));
                break;
            case 19:
                nodes(out, s.fetchMissingParents(ints(m, "node"), ints(m, "parent"), auth), true);
                break;
            case 20:
                nodes(out, s.fetchNodeAndParents(num(m, "id"), auth), true);
                break;
            case 21:
                nodes(out, s.reserveObjs(names(m, "name"), user, auth), false);
                break;
            case 22:
                nodes(out, s.reserveDirs(names(m, "name"), user, auth), false);
                break;
            case 24:
                reply(out, GlobalVar[].class, s.getAllGlobalVarVals(user));
                break;
            case 25:
                reply(out, String[].class, s.getAllGlobalVars(user));
                break;
            case 26:
                reply(out, String.class, s.getGlobalVar(value(m, "name", null), user));
                break;
            case 27:
                s.removeGlobalVar(value(m, "name", null), auth, user);
                break;
            case 28:
                s.setGlobalVar(value(m, "name", null), value(m, "value", null), auth, user);
                break;
            case 29:
                s.lockGlobalVar(value(m, "name", null), auth, user);
                break;
            case 30:
                reply(out, boolean.class, s.checkRootSecurity(user, auth));
                break;
            case 31:
                reply(out, String[].class, s.getAllResources(user, auth));
                break;
            case 32:
                reply(out, String[].class, s.getAllUsers(user, auth));
                break;
            case 33:
                reply(out, PermissionInfo[].class, s.getACL(num(m, "id"), user, auth));
                break;
            case 40:
                reply(out, PermissionInfo[].class, s.getAllACL(user, auth, bool(m, "ONLYNAME")));
                break;
            case 34:
                s.lockRule(num(m, "id"), value(m, "priv", null), user, auth, bool(m, "LOR"));
                break;
            case 35:
                s.reserveRule(num(m, "id"), value(m, "priv", null), user, auth);
                break;
            case 36:
                nodes(out, s.getReferencingNodes(new GlobalName(value(m, "globalName", "")), auth), false);
                break;
            case 37:
                reply(out, String[].class, s.fetchIndividualNodeNames(ints(m, "ids"), auth));
                break;
            case 38:
                reply(out, boolean.class, s.isAuthorized(value(m, "resource", null), auth));
                break;
            case 39:
                reply(out, AuthenticationStatement.class, (AuthenticationStatement) s.getAuthenticationStatement(
                        value(m, "user", null), host.security().password(value(m, "mdp", "").getBytes(
                                StandardCharsets.UTF_8))));
                break;
            case 41:
                nodes(out, s.unlockNodes(ints(m, "id"), user, auth, bool(m, "force")), false);
                break;
            case 42:
                reply(out, Node.class, s.fetchNodeLocker(new GlobalName(value(m, "globalName", "")), auth));
                break;
            default:
                throw new RepoException("Unknown operation " + op);
        }
    }
}
