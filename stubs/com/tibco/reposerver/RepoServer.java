// Stand-in for the repository server program (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The repository server stand-in: serves the instances of a directory over the bus, HTTP(S) and
 * JMS, in-process to code running inside it, and runs the sign-in service when a users file is
 * given. Settings come from a properties file (-config FILE) and/or -key value pairs on the
 * command line (later ones win); everything binds to 127.0.0.1.
 * <pre>
 *   repo.directory      instance directory (default .)
 *   repo.serverName     server name (default standin)
 *   repo.serverPassword password that StopServer must give (default none)
 *   repo.securityEnabled true: instances are secured, management needs an admin statement
 *   repo.heartbeatInterval server heartbeat, ms (default 10000)
 *   repo.commitHistoryDir keep commit histories there
 *   repo.adminUser / repo.adminPassword   the user secured instances read their policies as
 *   rv.daemon / rv.service / rv.network   bus (default tcp:127.0.0.1:7500)
 *   http.port           serve HTTP at /administrator/repo (off when unset)
 *   https.port, https.keyStore, https.keyStorePassword, https.keyStoreType   serve HTTPS (besides HTTP)
 *   jms.port            embedded JMS broker at tcp://127.0.0.1:PORT (off when unset)
 *   jms.user / jms.password   JMS sign-in the broker asks for (none when unset)
 *   security.usersFile  users/ACL file: run the sign-in service (see SignInService)
 *   security.Subject    its discovery subject
 *   domain.*            domain connect info (repoUrl, or jdbcDriver/jdbcUrl/dbUser/dbPW/...)
 * </pre>
 * Like the project's tools, the first argument is the program's name and is not read.
 */
public final class RepoServer {
    private final Host host;
    private SignInService signIn;
    private BusFront bus;
    private HttpFront http;
    private JmsFront jms;

    public RepoServer(Properties cfg) throws Exception {
        host = new Host(cfg);
        try {
            if (cfg.getProperty("security.usersFile") != null) {
                signIn = new SignInService(cfg);
                host.security().service = signIn;
            }
            bus = new BusFront(host, cfg);
            if (cfg.getProperty("http.port") != null || cfg.getProperty("https.port") != null) {
                http = new HttpFront(host, cfg);
            }
            if (cfg.getProperty("jms.port") != null) {
                jms = new JmsFront(host, cfg);
            }
            InProcess.install(host);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    Host host() {
        return host;
    }

    /** Ports actually bound (0 when off). */
    public int httpPort() {
        return http == null ? 0 : http.port();
    }

    public void stop() {
        if (jms != null) {
            jms.stop();
        }
        if (http != null) {
            http.stop();
        }
        if (bus != null) {
            bus.stop();
        }
        if (signIn != null) {
            signIn.stop();
        }
        host.stop();
    }

    /** Waits until a StopServer request (or stop()) ends the server. */
    public void await() throws InterruptedException {
        host.stopped.await();
    }

    static Properties settings(String[] args) throws Exception {
        Properties cfg = new Properties();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-config") && i + 1 < args.length) {
                try (InputStream in = new FileInputStream(args[++i])) {
                    cfg.load(in);
                }
            } else if (args[i].startsWith("-") && i + 1 < args.length) {
                cfg.setProperty(args[i].substring(1), args[++i]);
            } else {
                throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        return cfg;
    }

    public static void main(String[] args) {
        RepoServer server;
        try {
            server = new RepoServer(settings(args));
        } catch (Exception e) {
            System.err.println("Repository server failed to start: " + e);
            System.exit(1);
            return;
        }
        System.out.println("Repository server " + server.host.serverName + " serving " + server.host.dir
                + (server.http != null ? " (http port " + server.http.port() + ")" : "") + " ready");
        try {
            server.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop();
        System.out.println("Repository server " + server.host.serverName + " stopped");
        System.exit(0);
    }
}
