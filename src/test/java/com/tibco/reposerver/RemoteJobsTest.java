/*
 * Starts the repository server from its own main in a child JVM, on free local ports for the bus
 * daemon, HTTP, HTTPS and JMS, and runs the command-line tools against it as further child runs
 * through Mains.tool. RepoClient tests connect from this JVM over the bus or HTTP. start creates
 * six instances, writes a users file, makes a key and a trust store with keytool, launches the
 * shared server named DBORA and imports an example export into "renamed". Tests that change data
 * each use their own instance of that server, and tests that need security or a stop start their
 * own server through launch and destroy it in finally.
 */
package com.tibco.reposerver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoCommitListener;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.SessionValues;
import com.tibco.infra.repository.importexport.RepoExport;
import com.tibco.infra.repository.importexport.RepoImport;
import com.tibco.infra.repository.importexport.SecurityExport;
import com.tibco.infra.repository.importexport.SecurityImport;
import com.tibco.infra.tools.ListInstances;
import com.tibco.infra.tools.RepoDeleteInstance;
import com.tibco.infra.tools.RepoRename;
import com.tibco.infra.tools.RepositoryPing;
import com.tibco.infra.tools.StopServer;
import com.tibco.objectrepo.tool.Converter;
import com.tibco.repo.FileRepoServer;
import com.tibco.repo.HttpsRequestManager;
import com.tibco.repo.JMSDiscoverer;
import com.tibco.repo.MemoryClientBridge;
import com.tibco.repo.MemoryClientBridgeFactory;
import com.tibco.repo.MemoryServerBridge;
import com.tibco.testsupport.Mains;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote jobs against the repository server stand-in, started in the test on 127.0.0.1 with
 * free ports (bus daemon, HTTP, JMS) from its own main in a child JVM; the tools run from their own
 * mains in a child JVM, the RepoClient API in the test over the bus.
 */
public class RemoteJobsTest {
    /**
     * A path relative to the working directory. start imports it into "renamed", and the HTTP
     * export test looks for its objects.
     */
    static final String EXAMPLE = "examples/example.exp";
    /**
     * The node that the rename test moves to the same path with "2" appended.
     */
    static final String ADAPTER = "/tibco/private/adapter/example/ExampleAdapter";

    @TempDir
    static Path dir;

    /**
     * The shared server, launched in start and destroyed in stop.
     */
    static Process server;
    static int busPort;
    static int httpPort;
    static int jmsPort;
    static int httpsPort;
    /**
     * The JKS store that trusts the server's certificate, given to clients as their keyFile.
     */
    static Path trust;

    /**
     * Binding port 0 makes the system pick a free port. The socket is closed before the number is
     * returned, so the server can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Creates an instance in the directory with only its instanceName set. The delete tests expect
     * a file named after the instance with ".dat" in that directory.
     */
    public static void instance(Path repoDir, String name) throws Exception {
        InstanceInfo ii = new InstanceInfo();
        ii.setProperty("instanceName", name);
        FileRepoServer.createNewInstance(repoDir.toString(), 0, ii);
    }

    /** Starts the stand-in from its own main in a child JVM and waits until it is ready. */
    /** The settings of a server that checks its users against the file and whose administrator password is secret. */
    static String[] secured(Path users) {
        // Enables security, checks users against the file, and sets the administrator password to
        // "secret", which matches the user.admin entry the tests write.
        return new String[] {"-repo.securityEnabled", "true", "-security.usersFile", users.toString(),
            "-repo.adminPassword", "secret"};
    }

    public static Process launch(Path repoDir, String serverName, int bus, String... settings) throws Exception {
        // Uses this JVM's java and classpath. "RepoServer" goes first as the program name, so the
        // real options start at the second argument.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), RepoServer.class.getName(), "RepoServer",
                "-repo.directory", repoDir.toString(), "-repo.serverName", serverName, "-rv.daemon", "tcp:" + bus));
        // The extra settings come after the directory, server name and bus daemon.
        cmd.addAll(List.of(settings));
        // stderr is merged into stdout, so the ready line is found on either stream.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = out.readLine();
        // Reads until a line ends with "ready". If the output ends first, line is null and the
        // assertion below fails with its message.
        while (line != null && !line.endsWith("ready")) {
            line = out.readLine();
        }
        assertNotNull(line, "server ended before it was ready");
        // Keeps reading the rest of the output, so the child never blocks on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                out.transferTo(Writer.nullWriter());
            } catch (IOException e) {
                // the server ended
            }
        });
        // A daemon thread does not keep the test JVM alive after the tests.
        drain.setDaemon(true);
        drain.start();
        return p;
    }

    @BeforeAll
    static void start() throws Exception {
        Path repos = Files.createDirectories(dir.resolve("repos"));
        for (String name : new String[] {"inst", "renamed", "gone", "empty", "pair", "counted"}) {
            instance(repos, name);
        }
        Path users = dir.resolve("users.properties");
        // The shared server reads this file, and the JMS test logs in with the same admin and
        // secret.
        Files.writeString(users, "user.admin=secret\n");
        busPort = freePort();
        httpPort = freePort();
        jmsPort = freePort();
        httpsPort = freePort();
        // the server's key, and a key store that trusts its certificate, for the client's keyFile
        Path key = dir.resolve("server.p12");
        trust = dir.resolve("trust.jks");
        keytool("-genkeypair", "-alias", "repo", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext",
                "SAN=ip:127.0.0.1", "-validity", "2", "-keystore", key.toString(), "-storepass", "secret");
        // Exports the certificate alone, so it can be placed in the trust store.
        keytool("-exportcert", "-alias", "repo", "-keystore", key.toString(), "-storepass", "secret", "-file",
                dir.resolve("repo.cer").toString());
        // -noprompt keeps keytool from asking whether to trust the certificate.
        keytool("-importcert", "-noprompt", "-alias", "repo", "-file", dir.resolve("repo.cer").toString(),
                "-keystore", trust.toString(), "-storetype", "JKS", "-storepass", "secret");
        // JMSDiscoverer's main asks the server named DBORA for an authentication
        server = launch(repos, "DBORA", busPort, "-http.port", String.valueOf(httpPort),
                "-https.port", String.valueOf(httpsPort), "-https.keyStore", key.toString(),
                "-https.keyStorePassword", "secret",
                "-jms.port", String.valueOf(jmsPort), "-security.usersFile", users.toString(),
                "-domain.jdbcDriver", "org.h2.Driver", "-domain.jdbcUrl", "jdbc:h2:mem:d", "-domain.dbUser", "sa");
        // Loads the example export into "renamed" before any test. A nonzero exit fails the whole
        // class in setup.
        assertEquals(0, run(RepoImport.class, "-url", bus("renamed"), EXAMPLE).exitCode());
    }

    /**
     * Runs this JDK's keytool. All output is read before waitFor so the process cannot block on
     * its pipe, and the output serves as the assertion message.
     */
    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @AfterAll
    static void stop() {
        // server is null if start failed before launch returned.
        if (server != null) {
            server.destroy();
        }
    }

    static String bus(String instance) {
        // An empty instance name, as in bus(""), is used to list instances. discoveryTime=1 is the
        // value every bus URL here uses.
        return "tibcr://" + instance + ":server=DBORA:daemon=tcp:" + busPort + ":discoveryTime=1";
    }

    static String http(String instance) {
        // The instance name follows "?". Further options are appended with "&".
        return "http://127.0.0.1:" + httpPort + "?" + instance;
    }

    static Mains.Result run(Class<?> main, String... args) throws Exception {
        return Mains.tool(null, main, args);
    }

    @Test
    void listInstancesOverTheBusAndHttp() throws Exception {
        // ListInstances prints one instance per line. The "\n" in the check makes "inst" match a
        // whole line and not a prefix of another name.
        Mains.Result r = run(ListInstances.class, "-url", bus(""));
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("inst\n"), r.out());
        Mains.Result h = run(ListInstances.class, "-url", http(""));
        assertTrue(h.out().contains("empty\n"), h.out());
    }

    @Test
    void listInstancesOverHttpsTrustsTheKeyFile() throws Exception {
        // The keyFile option names the JKS store that holds the server's certificate.
        Mains.Result r = run(ListInstances.class, "-url", "https://127.0.0.1:" + httpsPort + "?keyFile=" + trust);
        assertTrue(r.out().contains("inst\n"), r.out());
    }

    @Test
    void aClientOverHttpsFromHostAndPortSettingsTrustsTheKeyFile() throws Exception {
        // The same connection built from factory properties instead of a URL, with the trust store
        // set as a property.
        Properties props = hostAndPort("https", httpsPort);
        props.setProperty("repoFactory.keyFile", trust.toString());
        openAndClose(props);
        // the vendor form names no key store, so the JVM's default trust applies
        new HttpsRequestManager("j2se", "127.0.0.1", String.valueOf(httpsPort), "/administrator/repo", null);
    }

    @Test
    void aClientOverHttpFromHostAndPortSettingsUsesTheDefaultPath() throws Exception {
        // Names no path, only transport, host and port.
        openAndClose(hostAndPort("http", httpPort));
    }

    /** A factory's settings for a client over the given transport to this machine's port. */
    static Properties hostAndPort(String transport, int port) {
        Properties props = new Properties();
        props.setProperty("repoFactory.transport", transport);
        props.setProperty("repoFactory.httpHost", "127.0.0.1");
        props.setProperty("repoFactory.httpPort", String.valueOf(port));
        return props;
    }

    /** Opens a client on the instance "inst" from the settings and closes it again. */
    static void openAndClose(Properties props) throws Exception {
        // Both the client and then the factory are destroyed, the factory in finally even if
        // opening fails.
        RepoFactory f = new RepoFactory(props);
        try {
            f.newClient(null, null, f.getInstanceByName("inst", "remoteRV"), 2).destroy();
        } finally {
            f.destroy();
        }
    }

    @Test
    void listInstancesOverHttpWithoutAQuestionMark() throws Exception {
        // The URL has no "?" and so names no instance, and the listing must still come back.
        Mains.Result r = run(ListInstances.class, "-url", "http://127.0.0.1:" + httpPort);
        assertTrue(r.out().contains("empty\n"), r.out());
    }

    @Test
    void anEmptyUserNameKeepsTheHttpOptionsAfterIt() throws Exception {
        // The empty userName must not swallow the option after it. timeout=5 arrives as an
        // operationTimeout of 5000, that is, five times 1000.
        assertEquals(5000, new SessionValues(http("pair") + "&userName=&timeout=5", true).operationTimeout);
    }

    @Test
    void securityExportAndImportOverTheBusOfASecuredInstance() throws Exception {
        Path repos = Files.createDirectories(dir.resolve("securedRepos"));
        Path users = dir.resolve("acl-users.properties");
        // admin holds the Admin rule. The loop below adds the rules of each instance.
        StringBuilder acl = new StringBuilder("user.admin=secret\nacl.|Admin=admin\n");
        for (String name : new String[] {"from", "to"}) {
            instance(repos, name);
            for (String rule : new String[] {"|Read", "|Write", "|Repo_Instance_ADMIN"}) {
                // In a properties file "\:" is an escaped colon that stays part of the key, so
                // each key reads like acl.tibcr@sec@from:|Read|Get and its value is admin.
                acl.append("acl.tibcr@sec@").append(name).append("\\:").append(rule).append("|Get=admin\n");
            }
        }
        Files.writeString(users, acl);
        int bus = freePort();
        // A separate secured server named "sec", so the shared server stays unsecured.
        Process own = launch(repos, "sec", bus, secured(users));
        try {
            // %s takes the instance name, and every run logs in as admin.
            String url = "tibcr://%s:server=sec:daemon=tcp:" + bus + ":discoveryTime=1:userName=admin:password=secret";
            Path file = dir.resolve("acl.xml");
            Mains.Result ex = run(SecurityExport.class, "-url", String.format(url, "from"), file.toString());
            assertEquals(0, ex.exitCode(), ex.out());
            String xml = Files.readString(file);
            assertTrue(xml.contains("<rule name=\"|Read\">"), xml);
            // bob may also read the root of the instance the file goes to
            Files.writeString(file, xml.replace("<rule name=\"|Read\">", "<rule name=\"|Read\">\n<acl>bob</acl>"));
            // -overwrite lets the edited rules replace those of "to".
            Mains.Result im = run(SecurityImport.class, "-overwrite", "-url", String.format(url, "to"), file.toString());
            assertEquals(0, im.exitCode(), im.out());
            // Exports "to" back into the same file, so the check below reads the rules as they are
            // stored on "to".
            Mains.Result back = run(SecurityExport.class, "-url", String.format(url, "to"), file.toString());
            assertEquals(0, back.exitCode(), back.out());
            assertTrue(Files.readString(file).contains("<acl>bob</acl>"), Files.readString(file));
        } finally {
            own.destroy();
        }
    }

    @Test
    void onlyAnAdministratorReadsTheRulesOfANode() throws Exception {
        Path repos = Files.createDirectories(dir.resolve("aclRepos"));
        instance(repos, "ruled");
        Path users = dir.resolve("reader-users.properties");
        StringBuilder acl = new StringBuilder("user.admin=secret\nuser.bob=pw2\nacl.|Admin=admin\n");
        // bob may read the root but holds neither Write nor Admin.
        for (String rule : new String[] {"|Read|Get=admin,bob", "|Write|Get=admin", "|Repo_Instance_ADMIN|Get=admin"}) {
            acl.append("acl.tibcr@rsec@ruled\\:").append(rule).append("\n");
        }
        Files.writeString(users, acl);
        int bus = freePort();
        Process own = launch(repos, "rsec", bus, secured(users));
        try {
            String url = "tibcr://ruled:server=rsec:daemon=tcp:" + bus + ":discoveryTime=1:userName=%s:password=%s";
            RepoClient admin = RepoFactory.newClient(String.format(url, "admin", "secret"));
            RepoClient bob = RepoFactory.newClient(String.format(url, "bob", "pw2"));
            try {
                // An administrator gets at least one rule for the root.
                assertTrue(admin.getAcl(new GlobalName("/")).length > 0);
                // bob can read the node, yet reading its rules is refused with a security
                // exception.
                assertThrows(RepoSecurityException.class, () -> bob.getAcl(new GlobalName("/")));
            } finally {
                admin.destroy();
                bob.destroy();
            }
        } finally {
            own.destroy();
        }
    }

    @Test
    void repositoryPingReachesTheInstance() throws Exception {
        Mains.Result r = run(RepositoryPing.class, "-url", bus("inst"));
        assertEquals(0, r.exitCode(), r.out());
        // The tool must print its connection message, not just exit 0.
        assertTrue(r.out().contains("Connected to repository"), r.out());
    }

    @Test
    void importedDataIsExportedOverHttp() throws Exception {
        File out = dir.resolve("out.exp").toFile();
        // Exports the instance that start loaded from EXAMPLE.
        Mains.Result r = run(RepoExport.class, "-url", http("renamed"), out.toString());
        assertEquals(0, r.exitCode(), r.out());
        String xml = Files.readString(out.toPath());
        assertTrue(xml.contains("<object name=\"Echo\""), xml);
        // The exported object must keep its property value from the import.
        assertTrue(xml.contains("name=\"RvDaemon\" value=\"tcp:7500\""), xml);
    }

    @Test
    void repoRenameOverHttpRenamesTheNode() throws Exception {
        // Arguments are the old path and the new path.
        Mains.Result r = run(RepoRename.class, "-url", http("renamed"), ADAPTER, ADAPTER + "2");
        assertEquals(0, r.exitCode(), r.out());
        // A separate bus client checks the result on the server, not in the tool's own session.
        RepoClient c = RepoFactory.newClient(bus("renamed") + ":userName=checker");
        try {
            assertNotNull(c.getNode(ADAPTER + "2"));
            // The old path must be gone, not just copied.
            assertThrows(NodeNotFoundException.class, () -> c.getNode(ADAPTER));
        } finally {
            c.destroy();
        }
    }

    @Test
    void repoDeleteInstanceRemovesTheInstanceFile() throws Exception {
        Mains.Result r = run(RepoDeleteInstance.class, "-url", bus("gone"));
        assertEquals(0, r.exitCode(), r.out());
        // The instance's .dat file must be removed from the server's directory.
        assertFalse(dir.resolve("repos/gone.dat").toFile().exists(), r.out());
    }

    @Test
    void converterWritesAProjectFromAnHttpInstance() throws Exception {
        File project = dir.resolve("project").toFile();
        // -in reads from the instance over HTTP, and -r names the project directory to write.
        Mains.Result r = run(Converter.class, "-in", http("empty"), "-r", project.toString());
        assertTrue(r.out().contains("Migration finished successfully!"), r.out());
        // The project directory must contain the file vcrepo.dat.
        assertTrue(new File(project, "vcrepo.dat").exists(), r.out());
    }

    /** Client a commits a variable and a folder; b, which has read the root folder, is told of both. */
    static void secondClientIsTold(String urlA, String urlB) throws Exception {
        RepoClient a = RepoFactory.newClient(urlA);
        RepoClient b = RepoFactory.newClient(urlB);
        try {
            // One count is enough: a single commit carries both changes.
            CountDownLatch told = new CountDownLatch(1);
            b.addCommitListener(new RepoCommitListener() {
                public void onCommitEvent(RepoEvent[] event) {
                    told.countDown();
                }

                public void onRollbackEvent(RepoEvent[] event) {
                }
            });
            // Requires an instance without global variables, which is why only "inst" and "pair"
            // use this method.
            assertEquals(0, b.getAllGlobalVars().length);
            // b has read the whole root folder, so it knows of /fresh only from the notification
            ((RepoDirNode) b.getNode("/")).getChildObjects(false, false);
            a.setGlobalVar("color", "blue");
            a.createDirectory(new GlobalName("/fresh"));
            a.commit();
            // Waits up to 30 seconds for b's commit listener before checking what b sees.
            assertTrue(told.await(30, TimeUnit.SECONDS));
            assertEquals("blue", b.getGlobalVar("color"));
            // /fresh did not exist when b read the root, so finding it here depends on the
            // notification.
            assertNotNull(b.getNode("/fresh"));
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    @Test
    void secondClientIsToldOfTheFirstClientsCommit() throws Exception {
        // Two users on the same instance over the bus.
        secondClientIsTold(bus("inst") + ":userName=alice", bus("inst") + ":userName=bob");
    }

    @Test
    void secondHttpClientIsToldOfTheFirstClientsCommitByItsHeartbeat() throws Exception {
        // The same check over HTTP, on the instance "pair".
        secondClientIsTold(http("pair") + "&userName=alice", http("pair") + "&userName=bob");
    }

    @Test
    void aCommitOverHttpReturnsItsNumber() throws Exception {
        // Uses "counted", which no other test commits to.
        RepoClient c = RepoFactory.newClient(http("counted") + "&userName=alice");
        try {
            c.setGlobalVar("color", "red");
            int first = c.commitWithCount();
            c.setGlobalVar("color", "green");
            // Each commit returns the next number: if the first returns n, the second returns n +
            // 1.
            assertEquals(first + 1, c.commitWithCount());
        } finally {
            c.destroy();
        }
    }

    @Test
    void jmsDiscovererListsTheServerItsConnectInfoAndAnAuthentication() throws Exception {
        // this test main reads its arguments from index 0: broker URL, user, password
        Mains.Result r = Mains.run(JMSDiscoverer.class, "tcp://127.0.0.1:" + jmsPort, "admin", "secret");
        // The server name appears on a line of its own.
        assertTrue(r.out().contains("DBORA\n"), r.out());
        // The JDBC URL comes from the -domain.jdbcUrl setting in start.
        assertTrue(r.out().contains("jdbcUrl = jdbc:h2:mem:d"), r.out());
        // The output ends with true once admin and secret are accepted from the users file.
        assertTrue(r.out().trim().endsWith("true"), r.out());
    }

    @Test
    void stopServerRefusesAWrongPasswordAndStopsWithTheRightOne() throws Exception {
        int bus = freePort();
        // A server with a server password but no security, in its own empty directory.
        Process own = launch(Files.createDirectories(dir.resolve("stop")), "srv", bus, "-repo.serverPassword", "pw");
        try {
            // The instance part before ":server" is empty, since stopping targets the server.
            String url = "tibcr://:server=srv:daemon=tcp:" + bus + ":discoveryTime=1";
            Mains.Result bad = run(StopServer.class, "-url", url + ":password=wrong", "-force");
            // The wrong password is refused even with -force, and the server keeps running.
            assertTrue(bad.out().contains("not authorized"), bad.out());
            assertTrue(own.isAlive());
            Mains.Result ok = run(StopServer.class, "-url", url + ":password=pw", "-noforce");
            assertEquals(0, ok.exitCode(), ok.out());
            // Waits up to 10 seconds for the process to end by itself, and its exit code must be
            // 0.
            assertTrue(own.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, own.exitValue());
        } finally {
            own.destroy();
        }
    }

    @Test
    void stopServerNoforceIsRefusedWhileAClientIsAttached() throws Exception {
        Path repos = Files.createDirectories(dir.resolve("attached"));
        instance(repos, "held");
        int bus = freePort();
        Process own = launch(repos, "asrv", bus);
        try {
            String url = "tibcr://held:server=asrv:daemon=tcp:" + bus + ":discoveryTime=1";
            // A read-write client stays attached while the first stop is tried.
            RepoClient c = RepoFactory.newClient(url + ":userName=carol:typeAccess=CLIENT_USAGE_READ_WRITE");
            Mains.Result refused;
            try {
                // Assigned in try and read after finally, which destroys the client before the
                // second stop.
                refused = run(StopServer.class, "-url", url, "-noforce");
            } finally {
                c.destroy();
            }
            // The refusal names the instance and its one active client.
            assertTrue(refused.out().contains("instance held has 1 active client"), refused.out());
            assertTrue(own.isAlive());
            Mains.Result ok = run(StopServer.class, "-url", url, "-noforce");
            assertEquals(0, ok.exitCode(), ok.out());
            assertTrue(own.waitFor(10, TimeUnit.SECONDS));
            // After a clean stop, the instance's .lck file is gone.
            assertFalse(repos.resolve("held.lck").toFile().exists());
        } finally {
            own.destroy();
        }
    }

    @Test
    void aSecuredInstanceCreatedRemotelyIsOpenedByItsCreatorAndItsRulesExported() throws Exception {
        Path repos = Files.createDirectories(dir.resolve("created"));
        // An instance created without rules, used in the second half of the test.
        instance(repos, "norules");
        Path users = dir.resolve("creator-users.properties");
        Files.writeString(users, "user.admin=secret\nacl.|Admin=admin\n");
        int bus = freePort();
        Process own = launch(repos, "csrv", bus, secured(users));
        try {
            String url = "tibcr://%s:server=csrv:daemon=tcp:" + bus + ":discoveryTime=1:userName=admin:password=secret";
            // -out with an instance that does not exist creates "made" on the secured server, from
            // an empty project directory.
            Mains.Result made = run(Converter.class, "-out", String.format(url, "made"), "-r",
                    Files.createDirectories(dir.resolve("noProject")).toString());
            assertTrue(made.out().contains("Migration finished successfully!"), made.out());
            Path file = dir.resolve("made-acl.xml");
            Mains.Result ex = run(SecurityExport.class, "-url", String.format(url, "made"), file.toString());
            assertEquals(0, ex.exitCode(), ex.out());
            // Whitespace between tags is removed, so the checks below do not depend on the
            // export's line breaks or indentation.
            String xml = Files.readString(file).replaceAll(">\\s+<", "><");
            for (String rule : new String[] {"|Repo_Instance_ADMIN", "|Repo_Instance_GLOBAL_VAR", "|Read", "|Write"}) {
                // Each of the four rules of the new instance lists admin, its creator, first.
                assertTrue(xml.contains("<rule name=\"" + rule + "\"><acl>admin</acl>"), xml);
            }
            // an instance without rules can't be opened, and is left free to be deleted
            Mains.Result ping = run(RepositoryPing.class, "-url", String.format(url, "norules"), "-retries", "1");
            assertTrue(ping.out().contains("No rules defined"), ping.out());
            // The delete succeeds even though the instance could not be opened.
            assertEquals(0, run(RepoDeleteInstance.class, "-url", String.format(url, "norules")).exitCode());
            assertFalse(repos.resolve("norules.dat").toFile().exists());
        } finally {
            own.destroy();
        }
    }

    @Test
    void aSecuredInstanceCreatedRemotelyOpensForItsCreatorAfterARestart() throws Exception {
        Path repos = Files.createDirectories(dir.resolve("restarted"));
        Path users = dir.resolve("restart-users.properties");
        Files.writeString(users, "user.admin=secret\nacl.|Admin=admin\n");
        int bus = freePort();
        String[] settings = secured(users);
        // The same URL is used before and after the restart.
        String url = "tibcr://kept:server=rsrv:daemon=tcp:" + bus + ":discoveryTime=1:userName=admin:password=secret";
        Process own = launch(repos, "rsrv", bus, settings);
        try {
            Mains.Result made = run(Converter.class, "-out", url, "-r",
                    Files.createDirectories(dir.resolve("keptProject")).toString());
            assertTrue(made.out().contains("Migration finished successfully!"), made.out());
        } finally {
            // The server is stopped and waited for before the relaunch on the same bus port and
            // directory.
            own.destroy();
            own.waitFor();
        }
        own = launch(repos, "rsrv", bus, settings);
        try {
            // After the restart, admin can still open the instance created before it.
            Mains.Result ping = run(RepositoryPing.class, "-url", url, "-retries", "1");
            assertTrue(ping.out().contains("Connected to repository"), ping.out());
        } finally {
            own.destroy();
        }
    }

    @Test
    void stopServerOfASecuredServerNeedsAnAdministrator() throws Exception {
        Path users = dir.resolve("secured-users.properties");
        // The Admin rule names the group admins, which holds only admin, so bob is not an
        // administrator.
        Files.writeString(users, "user.admin=secret\nuser.bob=pw2\ngroup.admins=admin\nacl.|Admin=admins\n");
        int bus = freePort();
        Process own = launch(Files.createDirectories(dir.resolve("secured")), "ssrv", bus,
                "-repo.securityEnabled", "true", "-security.usersFile", users.toString());
        try {
            String url = "tibcr://:server=ssrv:daemon=tcp:" + bus + ":discoveryTime=1";
            Mains.Result bob = run(StopServer.class, "-url", url + ":userName=bob:password=pw2");
            // bob's password is right, but the stop is refused and the server keeps running.
            assertTrue(bob.out().contains("bob is not a server administrator"), bob.out());
            assertTrue(own.isAlive());
            // With no -force or -noforce here, admin's stop ends the server.
            Mains.Result admin = run(StopServer.class, "-url", url + ":userName=admin:password=secret");
            assertEquals(0, admin.exitCode(), admin.out());
            assertTrue(own.waitFor(10, TimeUnit.SECONDS));
        } finally {
            own.destroy();
        }
    }

    @Test
    void anInProcessBridgeAsksTheServerAboutTheResourceNotTheRoot() throws Exception {
        // a server that authorizes the resource but refuses the root check
        TibrvRvdTransport tr = new TibrvRvdTransport(null, null, "tcp:" + busPort);
        // getInstance returns the proxy itself, and getDefaultServerTransport returns the
        // transport on the shared bus. Every boolean method returns true only for isAuthorized,
        // and every other method returns null.
        Object server = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MemoryClientBridge.class},
            (p, m, a) -> switch (m.getName()) {
                case "getInstance" -> p;
                case "getDefaultServerTransport" -> tr;
                default -> m.getReturnType() == boolean.class ? (Object) m.getName().equals("isAuthorized") : null;
            });
        // Puts the proxy into the factory's static field, so the bridge below finds it. The field
        // is reset to null in finally.
        Wire.setStatic(MemoryClientBridgeFactory.class, "processProxy", server);
        MemoryServerBridge bridge = new MemoryServerBridge("test", null, "inst", 0, 0, null);
        try {
            bridge.setUseAuth(true);
            // True can only come from the proxy's isAuthorized, since every other boolean method
            // it answers returns false.
            assertTrue(bridge.isAuthorized("/tibco/private", null));
        } finally {
            bridge.destroy();
            tr.destroy();
            Wire.setStatic(MemoryClientBridgeFactory.class, "processProxy", null);
        }
    }
}
