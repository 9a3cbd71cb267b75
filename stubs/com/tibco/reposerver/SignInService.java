// Stand-in for the security (sign-in and ACL) service that the repository server and its
// clients reach over the bus (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import com.tibco.security.ContextFactory;
import com.tibco.security.SignedAuthenticationStatement;
import com.tibco.security.Statement;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * A plain sign-in service: answers the probe, authentication, authorization and ACL-management
 * requests that security.communication.RequestReplySession and security.Comm send, from a
 * users/ACL properties file:
 * <pre>
 *   user.NAME=PASSWORD
 *   group.GROUP=NAME,NAME
 *   acl.[INSTANCE\:]RESOURCE|OPERATION=NAME,GROUP   (':' escaped in the file)
 * </pre>
 * Rules set while the server runs are written back to the file, so that its next start reads them.
 * Statements it signs carry the principal's name and an expiry; their byte form is the one
 * security.ContextPriv reads.
 */
final class SignInService implements TibrvMsgCallback {
    static final String DEFAULT_SUBJECT = "com.tibco.repo.instance_discovery.request.security";
    private static final int YES = 2;
    private static final int NO = 3;
    private static final int EXPIRED = 13;

    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();
    private final Map<String, Set<String>> acls = new LinkedHashMap<>();
    private final Path file;
    private final long duration;
    private final TibrvTransport transport;
    private final TibrvQueue queue;
    private final TibrvListener probe;
    private final TibrvListener requests;
    private final String requestSubject;

    SignInService(Properties cfg) throws IOException, TibrvException {
        Properties u = new Properties();
        file = Paths.get(cfg.getProperty("security.usersFile"));
        try (InputStream in = new FileInputStream(file.toFile())) {
            u.load(in);
        }
        for (String k : u.stringPropertyNames()) {
            String v = u.getProperty(k).trim();
            if (k.startsWith("user.")) {
                users.put(k.substring(5), v);
            } else if (k.startsWith("group.")) {
                groups.put(k.substring(6), list(v));
            } else if (k.startsWith("acl.")) {
                acls.put(k.substring(4), list(v));
            }
        }
        duration = Long.parseLong(cfg.getProperty("security.statementDuration", "3600")) * 1000L;
        String subject = cfg.getProperty("security.Subject", DEFAULT_SUBJECT);
        transport = new TibrvRvdTransport(cfg.getProperty("security.Service", cfg.getProperty("rv.service")),
                cfg.getProperty("security.Network", cfg.getProperty("rv.network")),
                cfg.getProperty("security.daemon", cfg.getProperty("rv.daemon", "tcp:127.0.0.1:7500")));
        queue = new TibrvQueue();
        requestSubject = subject + ".service." + Long.toHexString(System.nanoTime());
        probe = new TibrvListener(queue, this, transport, subject, null);
        requests = new TibrvListener(queue, this, transport, requestSubject, null);
        Thread d = new Thread(() -> {
            while (queue.isValid()) {
                try {
                    queue.timedDispatch(0.5);
                } catch (Exception e) {
                    // keep dispatching until the queue is destroyed
                }
            }
        }, "signin-dispatch");
        d.setDaemon(true);
        d.start();
    }

    private static Set<String> list(String v) {
        Set<String> s = new LinkedHashSet<>();
        for (String p : v.split(",")) {
            if (!p.trim().isEmpty()) {
                s.add(p.trim());
            }
        }
        return s;
    }

    void stop() {
        probe.destroy();
        requests.destroy();
        queue.destroy();
        transport.destroy();
    }

    // ---- the data, also used by the server's own management requests ----

    synchronized String[] groupNames() {
        return groups.keySet().toArray(new String[0]);
    }

    synchronized String[] acl(String key) {
        Set<String> s = acls.get(key);
        return s == null ? new String[0] : s.toArray(new String[0]);
    }

    synchronized void setAcl(String key, String[] names) {
        acls.put(key, new LinkedHashSet<>(Arrays.asList(names)));
        save();
    }

    /** Rewrites the file's rules from the ones in force, leaving its other lines as they are. */
    private synchronized void save() {
        try {
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            for (Map.Entry<String, Set<String>> e : acls.entrySet()) {
                Properties p = new Properties();
                p.setProperty("acl." + e.getKey(), String.join(",", e.getValue()));
                p.store(w, null);
            }
            List<String> lines = new ArrayList<>();
            for (String l : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
                if (!l.trim().startsWith("acl.")) {
                    lines.add(l);
                }
            }
            for (String l : w.toString("ISO-8859-1").split("\\R")) {
                if (!l.startsWith("#")) {
                    lines.add(l);
                }
            }
            Files.write(file, lines, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            System.err.println("rules not written to " + file + ": " + e);
        }
    }

    /** True when the principal is named in the ACL directly or through one of its groups. */
    synchronized boolean allowed(String principal, String key) {
        Set<String> s = acls.get(key);
        if (s == null) {
            return false;
        }
        if (s.contains(principal)) {
            return true;
        }
        for (String g : s) {
            Set<String> members = groups.get(g);
            if (members != null && members.contains(principal)) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean checkPassword(String user, String password) {
        String p = users.get(user);
        return p != null && p.equals(password);
    }

    /** Signs a statement for the user in the byte form that security.ContextPriv reads. */
    byte[] sign(String user) throws TibrvException {
        long now = System.currentTimeMillis();
        long until = now + duration;
        TibrvMsg body = new TibrvMsg();
        body.add("name", user);
        body.add("timestamp", now / 1000);
        body.add("expires", until / 1000);
        byte[] data = body.getAsBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] prefix = "TS1.0".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.write(prefix, 0, prefix.length);
        out.write(0);
        out.write(0);              // kind: authentication
        out.write(1 | 0x10);       // signed, dated
        putLong(out, now);
        putLong(out, until);
        out.write(data, 0, data.length);
        try {
            byte[] sum = MessageDigest.getInstance("MD5").digest(data);
            out.write(sum, 0, sum.length);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void putLong(ByteArrayOutputStream out, long v) {
        for (int j = 0; j < 8; j++) {
            out.write((int) (v >>> 8 * (7 - j)) & 0xff);
        }
    }

    // ---- requests ----

    @Override
    public void onMsg(TibrvListener listener, TibrvMsg msg) {
        try {
            TibrvMsg r = new TibrvMsg();
            if (listener == probe) {
                r.add("type", msg.getAsInt("type", 0));
                r.setReplySubject(requestSubject);
                transport.sendReply(r, msg);
                return;
            }
            int type = msg.getAsInt("type", 0);
            r.add("type", type);
            int[] who = new int[1];
            String name = identify(msg, who);
            switch (type) {
                case 0:
                case 4:
                    r.add("resultcode", who[0]);
                    if (who[0] == YES) {
                        r.add("statement", sign(name), TibrvMsg.OPAQUE);
                    } else {
                        r.add("errorstring", "authentication failed for " + name);
                    }
                    break;
                case 1:
                    authorize(msg, r, name, who[0]);
                    break;
                case 3:
                    manage(msg, r, name, who[0]);
                    break;
                default:
                    r.add("resultcode", 8);
            }
            transport.sendReply(r, msg);
        } catch (Exception e) {
            System.err.println("security request failed: " + e);
        }
    }

    /** Names the caller and sets who[0] to YES, NO or EXPIRED. */
    private String identify(TibrvMsg msg, int[] who) throws TibrvException {
        String name = (String) msg.get("name");
        Object st = msg.get("statement");
        Object pw = msg.get("password");
        who[0] = NO;
        if (st instanceof byte[]) {
            try {
                Statement s = ContextFactory.create().newStatement((byte[]) st);
                if (s instanceof SignedAuthenticationStatement) {
                    SignedAuthenticationStatement sas = (SignedAuthenticationStatement) s;
                    name = sas.getPrincipalName();
                    boolean known;
                    synchronized (this) {
                        known = users.containsKey(name);
                    }
                    if (known) {
                        who[0] = sas.getExpiration() != null && sas.getExpiration().before(new Date()) ? EXPIRED : YES;
                    }
                }
            } catch (Exception e) {
                who[0] = NO;
            }
        } else if (pw != null && name != null && checkPassword(name, pw.toString())) {
            who[0] = YES;
        }
        return name;
    }

    private void authorize(TibrvMsg msg, TibrvMsg r, String name, int who) throws TibrvException {
        if (who != YES) {
            r.add("resultcode", who == EXPIRED ? EXPIRED : NO);
            return;
        }
        int n = msg.getAsInt("numberOfResources", 0);
        String op = (String) msg.get("operation");
        TibrvMsg codes = new TibrvMsg();
        for (int i = 0; i < n; i++) {
            String object = (String) msg.get("object" + i);
            codes.add("s", granted(name, object, op) ? YES : NO);
        }
        r.add("resultcode", 0);
        r.add("statuscodes", codes.getAsBytes(), TibrvMsg.OPAQUE);
    }

    /**
     * Authorization requests name no instance: the resource ("/" + rule) is granted when an ACL
     * of that resource and operation, of any instance or of none, names the principal.
     */
    private synchronized boolean granted(String name, String object, String op) {
        String res = (object == null ? "" : object.startsWith("/") ? object.substring(1) : object) + "|" + op;
        for (String k : acls.keySet()) {
            if ((k.equals(res) || k.endsWith(":" + res)) && allowed(name, k)) {
                return true;
            }
        }
        return false;
    }

    private void manage(TibrvMsg msg, TibrvMsg r, String name, int who) throws TibrvException {
        String reqOp = (String) msg.get("reqOp");
        r.add("reqOp", reqOp);
        if (who != YES) {
            r.add("resultcode", who == EXPIRED ? EXPIRED : NO);
            r.add("errorstring", "not authenticated");
            return;
        }
        String inst = msg.get("repoInstanceName") == null ? "" : msg.get("repoInstanceName") + ":";
        String object = (String) msg.get("object");
        String key = inst + object + "|" + msg.get("operation");
        boolean recurse = msg.get("recurse") != null && msg.getAsBoolean("recurse", 0);
        switch (reqOp) {
            case "init":
                r.add("setACLFromParentNOOP", false);
                break;
            case "setACL": {
                TibrvMsg a = (TibrvMsg) msg.get("ACL");
                List<String> names = new ArrayList<>();
                for (int i = 0; a != null && i < a.getNumFields(); i++) {
                    names.add(String.valueOf(a.getFieldByIndex(i).data));
                }
                setAcl(key, names.toArray(new String[0]));
                break;
            }
            case "getACL": {
                TibrvMsg a = new TibrvMsg();
                for (String p : acl(key)) {
                    synchronized (this) {
                        a.add(groups.containsKey(p) ? "Group" : "Principal", p);
                    }
                }
                r.add("ACL", a);
                break;
            }
            case "setACLFromParent": {
                int slash = object.lastIndexOf('/');
                String parent = inst + (slash <= 0 ? "/" : object.substring(0, slash)) + "|" + msg.get("operation");
                setAcl(key, acl(parent));
                break;
            }
            case "deleteResource":
                synchronized (this) {
                    acls.keySet().removeIf(k -> k.startsWith(inst + object + "|")
                            || recurse && k.startsWith(inst + object + "/"));
                    save();
                }
                break;
            case "renameResource": {
                String to = (String) msg.get("newObject");
                synchronized (this) {
                    for (String k : new ArrayList<>(acls.keySet())) {
                        if (k.startsWith(inst + object + "|") || k.startsWith(inst + object + "/")) {
                            acls.put(inst + to + k.substring((inst + object).length()), acls.remove(k));
                        }
                    }
                    save();
                }
                break;
            }
            case "getAllResources": {
                TibrvMsg a = new TibrvMsg();
                Set<String> res = new TreeSet<>();
                synchronized (this) {
                    for (String k : acls.keySet()) {
                        if (k.startsWith(inst)) {
                            res.add(k.substring(inst.length(), k.lastIndexOf('|')));
                        }
                    }
                }
                for (String s : res) {
                    a.add("s", s);
                }
                r.add("ResourceStrings", a);
                break;
            }
            case "getAllUsers": {
                TibrvMsg a = new TibrvMsg();
                synchronized (this) {
                    for (String s : users.keySet()) {
                        a.add("s", s);
                    }
                }
                r.add("Users", a);
                break;
            }
            case "getAllUserDirs": {
                TibrvMsg a = new TibrvMsg();
                a.add("s", "default");
                r.add("Directories", a);
                break;
            }
            case "getHTTPSessionVars":
                r.add("HTTPSessionVars", new TibrvMsg());
                break;
            default:
                // policy-instance requests (init/delete/rename) need no state here
                break;
        }
        r.add("resultcode", 0);
    }

    static String field(TibrvMsgField f) {
        return String.valueOf(f.data);
    }
}
