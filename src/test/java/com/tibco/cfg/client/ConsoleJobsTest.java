package com.tibco.cfg.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.repo.FileRepoServer;
import com.tibco.testsupport.LocalRepos;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console from its own start, on a virtual display: forced login on a local file, the main
 * window with the repository editor (a saved and a restored change, each attribute kind, rename and
 * value edit, byte file load and save, copy, cut and paste, export, delete and import, the error
 * dialog), the Window menu with the sample editor and the status bar, the repository manager's
 * instance actions, Close Session and the login dialog again (the list from local discovery, the
 * discovery settings, user and password, the locked prompt's Break Lock), and Exit; and the login
 * and the manager against a remote server. Skipped where no Xvfb is installed.
 */
class ConsoleJobsTest {

    @TempDir
    Path dir;

    static File xvfb() {
        for (String p : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File f = new File(p, "Xvfb");
            if (f.canExecute()) {
                return f;
            }
        }
        return null;
    }

    @Test
    void editSaveRestoreAndExitFromTheStart() throws Exception {
        File xvfb = xvfb();
        assumeTrue(xvfb != null, "Xvfb is not installed");
        LocalRepos.create(dir, "work");
        LocalRepos.create(dir.resolve("more"), "other");
        String out = drive(xvfb, List.of("-Dcfg.localFile=" + dir.resolve("work.dat")), dir.toString());
        List<String> lines = out.lines().toList();
        String app = Bundle.getInstance().getString("ConfigurationManager.DefaultTitle")
                + Bundle.getInstance().getString("ConfigurationFrame.TitleSeparator");
        assertTrue(lines.containsAll(List.of("frame " + app + "Examplesoft RepoEditor",
            "dirty true", "saved true", "restored true", "status Restored.",
            "data { s2=v2 a={ in=x } n=/made b=byte[0] }", "bytes [1, 2, 0, -1]", "pasted true false true",
            "deleted true", "imported { s2=v2 a={ in=x } n=/made b=byte[4] }", "error true",
            "sample " + app + "Sample Editor|true|Set this editor's dirty flag.",
            "windows 2 2 false", "instances [copy.dat, work.dat]", "listed [Copied, work]", "browse false",
            "discovered [copy, work]", "requeried [other] " + dir.resolve("more"), "locked true", "login tester other false")), out);

        RepoFactory factory = new RepoFactory(LocalRepos.properties(dir));
        RepoClient client = factory.newClient("tester", null, factory.getInstanceByName("work", "localFile"), 2);
        try {
            assertTrue(ContextTest.exists(client, "/made"));
            assertFalse(ContextTest.exists(client, "/dropped"));
        } finally {
            client.destroy();
            factory.destroy();
        }
    }

    /**
     * The login's list from discovery over the bus, the login to a remote instance and a saved
     * change there, and the manager's instance actions on the remote server: against the server
     * stand-in, started from its own main in a child JVM.
     */
    @Test
    void remoteLoginAndManagerFromTheStart() throws Exception {
        File xvfb = xvfb();
        assumeTrue(xvfb != null, "Xvfb is not installed");
        Path served = Files.createDirectories(dir.resolve("served"));
        InstanceInfo ii = new InstanceInfo();
        ii.setProperty("instanceName", "rem");
        FileRepoServer.createNewInstance(served.toString(), 0, ii);
        int bus;
        try (ServerSocket s = new ServerSocket(0)) {
            bus = s.getLocalPort();
        }
        Process server = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
            "com.tibco.reposerver.RepoServer", "RepoServer", "-repo.directory", served.toString(),
            "-repo.serverName", "srv", "-rv.daemon", "tcp:" + bus).redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            for (String line = log.readLine(); line != null && !line.endsWith("ready"); line = log.readLine()) {
            }
            String out = drive(xvfb, List.of("-DrepoFactory.localInstanceDir=" + dir, "-DrepoFactory.rvDaemon=tcp:" + bus,
                "-DrepoFactory.discoveryTimeout=1000"), dir.toString(), served.toString());
            assertTrue(out.lines().toList().containsAll(List.of("remote rem", "saved true",
                "instances [copy.dat, rem.dat]", "listed [Copied, rem]")), out);
        } finally {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
        RepoFactory factory = new RepoFactory(LocalRepos.properties(served));
        RepoClient client = factory.newClient("tester", null, factory.getInstanceByName("rem", "localFile"), 2);
        try {
            assertTrue(ContextTest.exists(client, "/far"));
        } finally {
            client.destroy();
            factory.destroy();
        }
    }

    static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /** Runs ConsoleDriver with the settings and arguments on a display of its own; its output. */
    String drive(File xvfb, List<String> settings, String... args) throws Exception {
        Process display = new ProcessBuilder(xvfb.getPath(), "-displayfd", "1", "-nolisten", "tcp",
            "-screen", "0", "1024x768x24").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String number = new BufferedReader(new InputStreamReader(display.getInputStream())).readLine();
            List<String> cmd = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + dir,
                "-Dcfg.editors=com.tibco.cfg.beans.repositoryeditor.RepositoryEditor,"
                    + "com.tibco.cfg.beans.sampleeditor.SampleEditor,"
                    + "com.tibco.cfg.beans.repositorymanager.RepositoryManager"));
            cmd.addAll(settings);
            cmd.add(ConsoleDriver.class.getName());
            cmd.add("driver");
            cmd.addAll(List.of(args));
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            pb.environment().put("DISPLAY", ":" + number.trim());
            Process p = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.getInputStream().transferTo(out);
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue(), out.toString());
            return out.toString();
        } finally {
            display.destroy();
            display.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
