// Stand-in for the repository server program (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.repo.CachedRepoServer;
import com.tibco.repo.CommitData;
import com.tibco.repo.FileRepoServer;
import com.tibco.repo.GlobalVar;
import com.tibco.repo.RepoBanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Hosts the repository instances of one directory: opens each on first use through the
 * project's engine (FileRepoServer / VCFileRepoServer, as the local discoverer opens them), holds
 * its instance lock under the server's name, and tells the fronts of every commit.
 */
final class Host {
    /** A front that passes commits on to its clients. */
    interface CommitSink {
        void committed(String instance, CommitData cd);
    }

    static final String FACTORY_USER = "**RepoFactory**";

    final Properties cfg;
    final String dir;
    final String serverName;
    final String prefix;
    final boolean secured;
    final String serverPassword;
    final int heartbeat;
    final List<CommitSink> sinks = new CopyOnWriteArrayList<>();
    final CountDownLatch stopped = new CountDownLatch(1);
    /** The bus transport of the server, which in-process clients share. */
    volatile com.tibco.tibrv.TibrvNetTransport transport;
    private final Object local;
    private final Map<String, CachedRepoServer> running = new ConcurrentHashMap<>();
    private final Security security;

    Host(Properties cfg) throws Exception {
        this.cfg = cfg;
        this.dir = new File(cfg.getProperty("repo.directory", ".")).getAbsolutePath().replace('\\', '/');
        this.serverName = cfg.getProperty("repo.serverName", "standin");
        this.prefix = cfg.getProperty("repo.requestSubjectPrefix", "com.tibco.repo");
        this.secured = Boolean.parseBoolean(cfg.getProperty("repo.securityEnabled", "false"));
        this.serverPassword = cfg.getProperty("repo.serverPassword", "");
        this.heartbeat = Integer.parseInt(cfg.getProperty("repo.heartbeatInterval", "10000"));
        new File(dir).mkdirs();
        this.local = Wire.construct("com.tibco.infra.repository.LocalDiscoverer", Wire.types(String.class), dir);
        this.security = new Security(this);
    }

    String version() {
        return RepoBanner.version.shortString();
    }

    /** The server's own description, as discovery replies carry it. */
    Properties serverPairs() {
        Properties p = new Properties();
        p.setProperty("serverName", serverName);
        p.setProperty("serverId", serverName);
        p.setProperty("version", version());
        p.setProperty("heartbeatInterval", String.valueOf(heartbeat));
        p.setProperty("encoding", "UTF-8");
        p.setProperty("isSecurityEnabled", String.valueOf(secured));
        p.setProperty("instanceDiscoverySubject", cfg.getProperty("repo.discoverySubject",
                prefix + ".instance_discovery.request"));
        if (!serverPassword.isEmpty()) {
            p.setProperty("repo.serverPassword", serverPassword);
        }
        String http = cfg.getProperty("repo.httpUrl");
        if (http != null) {
            p.setProperty("httpUrl", http);
        }
        return p;
    }

    InstanceInfo[] instances() throws Exception {
        InstanceInfo[] all = (InstanceInfo[]) Wire.call(local.getClass(), local, "discoverInstances", Wire.types());
        List<InstanceInfo> out = new ArrayList<>();
        for (InstanceInfo ii : all == null ? new InstanceInfo[0] : all) {
            out.add(tag(ii));
        }
        return out.toArray(new InstanceInfo[0]);
    }

    InstanceInfo instance(String name) throws Exception {
        for (InstanceInfo ii : instances()) {
            if (ii.getName().equals(name)) {
                return ii;
            }
        }
        return null;
    }

    /** An instance as clients see it: served by this server, none of its local file details. */
    InstanceInfo tag(InstanceInfo ii) {
        InstanceInfo t = (InstanceInfo) ii.clone();
        for (String k : new String[] {"dirName", "rootDir", "password", "userName", "FileName", "instanceType"}) {
            t.remove(k);
        }
        t.setProperty("serverName", serverName);
        t.setProperty("requestSubjectPrefix", prefix);
        t.setProperty("version", version());
        t.setProperty("serverVersion", version());
        t.setProperty("heartbeatInterval", String.valueOf(heartbeat));
        if (secured) {
            t.setProperty("isSecurityEnabled", "true");
        }
        return t;
    }

    /** The running engine of an instance, opened on first use. */
    CachedRepoServer open(String name) throws RepoException {
        CachedRepoServer s = running.get(name);
        if (s != null) {
            return s;
        }
        synchronized (running) {
            s = running.get(name);
            if (s != null) {
                return s;
            }
            try {
                s = (CachedRepoServer) Wire.call(local.getClass(), local, "openServer",
                        Wire.types(String.class), name);
            } catch (RepoException e) {
                throw e;
            } catch (Exception e) {
                throw new OperationFailedException("cannot open instance " + name + ": " + e);
            }
            s.setInstanceOwner(serverName);
            ((FileRepoServer) s).lockInstance(2);
            InstanceInfo ii = s.getInstanceInfo();
            if (secured || "true".equalsIgnoreCase(ii.getProperty("isSecurityEnabled"))) {
                try {
                    security.install(s, name);
                } catch (RepoException e) {
                    // an instance that can't be opened stays free, to be mended or deleted
                    release(s, true);
                    throw e;
                }
            }
            security.installHistory(s, name, ii);
            final String inst = name;
            s.addClient(cd -> {
                for (CommitSink k : sinks) {
                    k.committed(inst, cd);
                }
            });
            running.put(name, s);
            return s;
        }
    }

    void close(String name) {
        close(name, true);
    }

    /** Stops serving an instance; dropLock false leaves its instance lock behind. */
    void close(String name, boolean dropLock) {
        CachedRepoServer s = running.remove(name);
        if (s != null) {
            release(s, dropLock);
        }
    }

    private static void release(CachedRepoServer s, boolean dropLock) {
        if (dropLock) {
            ((FileRepoServer) s).unlockInstance(true);
            s.destroy();
        } else {
            ((FileRepoServer) s).destroyExceptInstanceLock();
        }
    }

    /** Refuses (as StopServer -noforce asks) while a client holds an instance open. */
    void checkNoClients() throws Exception {
        for (Map.Entry<String, CachedRepoServer> e : running.entrySet()) {
            int n = 0;
            for (String count : new String[] {"countReadonlyClients", "countReadwriteClients"}) {
                n += (Integer) Wire.call(CachedRepoServer.class, e.getValue(), count, Wire.types());
            }
            if (n > 0) {
                throw new OperationFailedException("instance " + e.getKey() + " has " + n
                        + " active client(s); use -force to stop the server anyway");
            }
        }
    }

    boolean isRunning(String name) {
        return running.containsKey(name);
    }

    // ---- instance management, through the project's local discoverer ----

    void create(InstanceInfo ii) throws Exception {
        String name = ii.getName();
        if (name == null || name.isEmpty()) {
            throw new OperationFailedException("instance name must be specified as a non-empty value");
        }
        if (instance(name) != null) {
            throw new OperationFailedException("instance " + name + " already exists");
        }
        untag(ii);
        if (ii.getProperty("fileType") == null) {
            ii.setProperty("fileType", "BIN");
        }
        Wire.call(local.getClass(), local, "createNewInstance", Wire.types(InstanceInfo.class), ii);
    }

    void delete(String name) throws Exception {
        close(name);
        Wire.call(local.getClass(), local, "deleteInstance", Wire.types(String.class), name);
    }

    void copy(String from, InstanceInfo to) throws Exception {
        InstanceInfo src = (InstanceInfo) Wire.call(local.getClass(), local, "discoverInstances",
                Wire.types(String.class), from);
        if (src == null) {
            throw new OperationFailedException("instance " + from + " not found");
        }
        untag(to);
        Wire.call(local.getClass(), local, "copyInstance", Wire.types(InstanceInfo.class, InstanceInfo.class),
                src, to);
    }

    void modify(InstanceInfo ii) throws Exception {
        String name = ii.getName();
        InstanceInfo old = (InstanceInfo) Wire.call(local.getClass(), local, "discoverInstances",
                Wire.types(String.class), name);
        if (old == null) {
            throw new OperationFailedException("instance " + name + " not found");
        }
        untag(ii);
        InstanceInfo merged = (InstanceInfo) old.clone();
        for (Enumeration<?> e = ii.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            merged.setProperty(k, ii.getProperty(k));
        }
        close(name);
        Wire.call(local.getClass(), local, "modifyInstance", Wire.types(InstanceInfo.class), merged);
    }

    private static void untag(InstanceInfo ii) {
        for (String k : new String[] {"serverName", "requestSubjectPrefix", "instanceType", "dirName", "version",
                "heartbeatInterval"}) {
            ii.remove(k);
        }
    }

    // ---- global variables of an instance, changed as the local discoverer changes them ----

    GlobalVar[] globalVars(String inst) throws RepoException {
        return open(inst).getAllGlobalVarVals(null);
    }

    String[] globalVarNames(String inst) throws RepoException {
        return open(inst).getAllGlobalVars(null);
    }

    String globalVar(String inst, String var) throws RepoException {
        return open(inst).getGlobalVar(var, null);
    }

    void setGlobalVar(String inst, String var, String value) throws RepoException {
        CachedRepoServer s = open(inst);
        String cid = s.getClientId(FACTORY_USER, 3);
        try {
            CommitData cd = new CommitData(cid);
            if (value == null) {
                s.removeGlobalVar(var, null, cid);
                cd.setRemVars(new String[] {var});
            } else {
                s.setGlobalVar(var, value, null, cid);
                cd.setModVars(new GlobalVar[] {new GlobalVar(var, value, cid)});
            }
            s.commit(cd, false, null);
        } finally {
            s.dropClientId(cid, 3);
        }
    }

    /** What a domain member needs to reach the domain's data (settings domain.*). */
    com.tibco.infra.repository.DomainConnectInfo domainConnectInfo() {
        if (cfg.getProperty("domain.jdbcUrl") != null) {
            return new com.tibco.infra.repository.DomainConnectInfo(cfg.getProperty("domain.jdbcDriver"),
                    cfg.getProperty("domain.jdbcUrl"), cfg.getProperty("domain.dbUser"),
                    cfg.getProperty("domain.dbPW"), cfg.getProperty("domain.dbMinConns", "1"),
                    cfg.getProperty("domain.dbMaxConns", "5"));
        }
        return new com.tibco.infra.repository.DomainConnectInfo(cfg.getProperty("domain.repoUrl",
                "tibcr@" + serverName));
    }

    Security security() {
        return security;
    }

    void stop() {
        stop(true);
    }

    void stop(boolean dropLock) {
        for (String name : new ArrayList<>(running.keySet())) {
            close(name, dropLock);
        }
        stopped.countDown();
    }
}
