package com.tibco.cfg.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console from its own start, on a virtual display: forced login on a local file, the main
 * window with the repository editor (a saved and a restored change, each attribute kind, rename and
 * value edit, byte file load and save, copy, cut and paste, export, delete and import, the error
 * dialog), the Window menu with the sample editor and the status bar, the repository manager's
 * instance actions, and Exit. Skipped where no Xvfb is installed.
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
        Process display = new ProcessBuilder(xvfb.getPath(), "-displayfd", "1", "-nolisten", "tcp",
            "-screen", "0", "1024x768x24").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String number = new BufferedReader(new InputStreamReader(display.getInputStream())).readLine();
            TestConsole.createInstance(dir, "work");
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + dir, "-Dcfg.localFile=" + dir.resolve("work.dat"),
                "-Dcfg.editors=com.tibco.cfg.beans.repositoryeditor.RepositoryEditor,"
                    + "com.tibco.cfg.beans.sampleeditor.SampleEditor,"
                    + "com.tibco.cfg.beans.repositorymanager.RepositoryManager",
                ConsoleDriver.class.getName(), "driver", dir.toString()).redirectErrorStream(true);
            pb.environment().put("DISPLAY", ":" + number.trim());
            Process p = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.getInputStream().transferTo(out);
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            List<String> lines = out.toString().lines().toList();
            assertEquals(0, p.exitValue(), out.toString());
            assertTrue(lines.containsAll(List.of("frame TIBCO ActiveEnterprise - Examplesoft RepoEditor",
                "dirty true", "saved true", "restored true", "status Restored.",
                "data { s2=v2 a={ in=x } n=/made b=byte[0] }", "bytes [1, 2, 0, -1]", "pasted true false true",
                "deleted true", "imported { s2=v2 a={ in=x } n=/made b=byte[4] }", "error true",
                "sample TIBCO ActiveEnterprise - Sample Editor|true|Set this editor's dirty flag.",
                "windows 2 2 false", "instances [copy.dat, work.dat]")), out.toString());

            RepoFactory factory = new RepoFactory(TestConsole.localProperties(dir));
            RepoClient client = factory.newClient("tester", null, factory.getInstanceByName("work", "localFile"), 2);
            try {
                assertTrue(ContextTest.exists(client, "/made"));
                assertFalse(ContextTest.exists(client, "/dropped"));
            } finally {
                client.destroy();
                factory.destroy();
            }
        } finally {
            display.destroy();
            display.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
