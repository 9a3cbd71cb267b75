/*
 * Exercises the repository command-line tools against local file instances made in a JUnit
 * temporary directory. Each instance is created through LocalRepos and loaded from XML export text
 * with RepoImport by instance(). Tools are launched by run(), and the tests check exit codes,
 * printed output, files on disk, or the text that export() writes back out. SAMPLE holds a
 * directory app with objects a, b and c, and the rename and diff tests work against it. The last
 * test checks only the trace configuration.
 */
package com.tibco.infra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.repository.importexport.RepoExport;
import com.tibco.infra.repository.importexport.RepoImport;
import com.tibco.infra.tools.trace.Trace;
import com.tibco.infra.tools.trace.TraceType;
import com.tibco.testsupport.LocalRepos;
import com.tibco.testsupport.Mains;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instance tools on local file instances: ListInstances, RepositoryPing, RepoRename,
 * RepoDeleteInstance and the RepoDiff sample run.
 */
class RepoToolsTest {

    /**
     * A fresh directory for each test; run() uses it as the tools' working directory, and export()
     * writes its file here.
     */
    @TempDir
    Path dir;

    /**
     * Objects a, b and c each hold one string v, with the values 1, 2 and 3.
     */
    static final String SAMPLE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<repository version=\"1\">\n"
        + "  <dir name=\"app\">\n"
        + "    <object name=\"a\"><string name=\"v\" value=\"1\"/></object>\n"
        + "    <object name=\"b\"><string name=\"v\" value=\"2\"/></object>\n"
        + "    <object name=\"c\"><string name=\"v\" value=\"3\"/></object>\n"
        + "  </dir>\n"
        + "</repository>\n";

    /** Runs a tool's main in the temp directory (the tools write their logs there), its name first. */
    Mains.Result run(Class<?> main, String... args) throws Exception {
        return Mains.tool(dir.toFile(), main, args);
    }

    /** Creates a local instance through the factory and fills it with RepoImport. */
    String instance(Path dir, String name, String content) throws Exception {
        // The dir parameter shadows the field, so instances can go into a subdirectory such as
        // repos or test, with the .exp file written beside them.
        String url = LocalRepos.create(dir, name);
        Path exp = dir.resolve(name + ".exp");
        Files.writeString(exp, content);
        // A failed import would leave an empty instance, so a nonzero exit stops the test here.
        assertEquals(0, run(RepoImport.class, "-url", url, exp.toString()).exitCode());
        return url;
    }

    /**
     * Each call overwrites the same out.exp and returns its text, so a second export reflects any
     * change made since the first.
     */
    String export(String url) throws Exception {
        Path out = dir.resolve("out.exp");
        assertEquals(0, run(RepoExport.class, "-url", url, out.toString()).exitCode());
        return Files.readString(out);
    }

    @Test
    void listPingAndDeleteInstances() throws Exception {
        Path repos = dir.resolve("repos");
        instance(repos, "one", SAMPLE);
        String two = instance(repos, "two", SAMPLE);

        Mains.Result r = run(ListInstances.class, "-url", repos.toString());
        assertEquals(0, r.exitCode(), r.out());
        // Both instance names must appear as whole output lines; their order is not checked.
        assertTrue(r.out().lines().toList().containsAll(java.util.List.of("one", "two")), r.out());
        // The same tool name in the importexport package must also list the instance.
        r = run(com.tibco.infra.repository.importexport.ListInstances.class, "-url", repos.toString());
        assertTrue(r.out().lines().toList().contains("two"), r.out());

        r = run(RepositoryPing.class, "-url", two, "-retries", "1", "10");
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("Connected to repository"), r.out());

        r = run(RepoDeleteInstance.class, "-url", two);
        assertEquals(0, r.exitCode(), r.out());
        // The deleted instance was stored as two.dat in the repos directory, and that file must be
        // gone.
        assertFalse(Files.exists(repos.resolve("two.dat")));
        // After the deletion the ping fails with exit code 1 instead of 0.
        r = run(RepositoryPing.class, "-url", two, "-retries", "1", "10");
        assertEquals(1, r.exitCode(), r.out());
        assertTrue(r.out().contains("Repository not available"), r.out());
    }

    @Test
    void renamePairsAndListFile() throws Exception {
        String url = instance(dir, "inst", SAMPLE);
        Mains.Result r = run(RepoRename.class, "-url", url, "/app/a", "/app/a2");
        assertEquals(0, r.exitCode(), r.out());

        Path list = dir.resolve("renames.txt");
        // A rename list skips lines starting with #, and each other line gives one "old = new"
        // pair; both pairs here must be applied.
        Files.writeString(list, "# renames\n/app/b = /app/b2\n/app/c = /app/c2\n");
        r = run(RepoRename.class, "-url", url, "-file", list.toString());
        assertEquals(0, r.exitCode(), r.out());

        String text = export(url);
        for (String n : new String[] { "a2", "b2", "c2" })
            assertTrue(text.contains("<object name=\"" + n + "\""), text);
        // The old name must be gone, so a rename that only copied the node would fail this test.
        assertFalse(text.contains("<object name=\"a\""), text);
    }

    @Test
    void renameOntoAnExistingNodeFailsAndChangesNothing() throws Exception {
        String url = instance(dir, "inst", SAMPLE);
        String before = export(url);
        Mains.Result r = run(RepoRename.class, "-url", url, "/app/a", "/app/b");
        // The expected message is matched exactly, including its double space.
        assertTrue(r.out().contains("Renamed failed:  node /app/b already exists"), r.out());
        // lastModified attributes are stripped from both exports, so only the remaining content
        // has to be unchanged by the refused rename.
        assertEquals(before.replaceAll(" lastModified=\"[^\"]*\"", ""),
                     export(url).replaceAll(" lastModified=\"[^\"]*\"", ""));
    }

    @Test
    void diffSampleRunComparesTheTwoTestInstances() throws Exception {
        Path test = dir.resolve("test");
        instance(test, "a", SAMPLE);
        // Against a, b's value goes from 2 to 22 and a new object d is inserted before c, while
        // object a stays the same.
        instance(test, "b", SAMPLE.replace("value=\"2\"", "value=\"22\"").replace(
            "<object name=\"c\">", "<object name=\"d\"><string name=\"v\" value=\"4\"/></object><object name=\"c\">"));
        // The nested working directory sits three levels below the temporary directory that holds
        // test/, and the sample run writes diff_results.txt into it.
        Path cwd = Files.createDirectories(dir.resolve("x/y/z"));
        Mains.Result r = Mains.runIn(cwd.toFile(),
            Class.forName("com.tibco.infra.tools.RepoDiff.RepoDiffTool_API_Imp"));
        assertEquals(0, r.exitCode(), r.out());
        String report = Files.readString(cwd.resolve("diff_results.txt"));
        // The report must show b as updated and d as added, and leave out the unchanged a.
        assertTrue(report.contains("UPD OBJ = /app/b"), report);
        assertTrue(report.contains("ADD OBJ = /app/d"), report);
        assertFalse(report.contains("/app/a"), report);
        assertTrue(report.contains("Time taken"), report);

        // the command line prints the report; -x leaves out a subtree
        r = run(Class.forName("com.tibco.infra.tools.RepoDiff.RepoDiffTool"), "-x/app/d",
                test.resolve("a.dat").toString(), test.resolve("b.dat").toString());
        // Because -x/app/d excludes d's subtree, the ADD line disappears while b's update is still
        // reported.
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("UPD OBJ = /app/b"), r.out());
        assertFalse(r.out().contains("ADD OBJ = /app/d"), r.out());
    }

    @Test
    void traceConfigurationEnablesATypeRegisteredBeforeIt() {
        // The type exists before configure() runs, and naming it in the enabled-types property
        // must switch on its flag.
        TraceType type = new TraceType("RepoToolsTest");
        Hashtable<String, String> configuration = new Hashtable<>();
        configuration.put(Trace.ENABLED_TYPES_PROPERTY, "RepoToolsTest");
        Trace.configure(configuration);
        assertTrue(type.on);
    }
}
