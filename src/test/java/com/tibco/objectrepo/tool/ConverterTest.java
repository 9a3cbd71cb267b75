/*
 * Tests Converter, which turns a repository instance file into a project tree of files and a tree
 * back into an instance, each run going through its main via Mains. convert puts the program name
 * first and fails unless the success line is printed. tree flattens a project into relative path →
 * sorted lines, so two trees compare equal whatever the order of a directory's children. The tests
 * round-trip a small sample instance and the example export, check the project's stored instance
 * properties, the overwrite and validation options, and the adding of shell properties as
 * variables.
 */
package com.tibco.objectrepo.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.testsupport.LocalRepos;
import com.tibco.testsupport.Mains;

import example.adapter.ExampleAdapter;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {

    @TempDir
    Path dir;

    /**
     * Template for one global variable's record, where %s takes the variable name; INSTANCE puts
     * one into each defaultVars.substvar object.
     */
    static final String GV = "<assoc name=\"globalVariable\"><string name=\"name\" value=\"%s\"/>"
            + "<string name=\"type\" value=\"String\"/><string name=\"modTime\" value=\"1700000000000\"/>"
            + "<string name=\"deploymentSettable\" value=\"true\"/>"
            + "<string name=\"serviceSettable\" value=\"false\"/></assoc>";

    /** A local repository instance: two global variables, an object and a binary object. */
    static final String INSTANCE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<repository version=\"2\" commitCount=\"1\"><instanceInfo>"
            + "<instanceInfoProperty name=\"repoFactory.instanceFilter\" value=\"local\"/>"
            + "<instanceInfoProperty name=\"version\" value=\"5.1.1\"/>"
            + "<instanceInfoProperty name=\"__GLOBAL_SUBSTITUTION_VARIABLE__Host\" value=\"example.org\"/>"
            + "<instanceInfoProperty name=\"__GLOBAL_SUBSTITUTION_VARIABLE__db/User\" value=\"scott\"/>"
            + "</instanceInfo>"
            + "<dir name=\"app\" lastModified=\"1700000000000\" id=\"-2\">"
            + "<object name=\"settings\" lastModified=\"1700000000000\" id=\"10\">"
            + "<string name=\"url\" value=\"http://%%Host%%/x\"/>"
            + "<assoc name=\"pool\"><string name=\"size\" value=\"4\"/></assoc></object>"
            + "<object name=\"blob\" lastModified=\"1700000000000\" id=\"11\">"
            + "<bytes name=\"__Assoc_Key_Binary_Data__\">aGVsbG8=</bytes></object></dir>"
            + "<dir name=\"defaultVars\" lastModified=\"1700000000000\" id=\"-3\">"
            + "<dir name=\"db\" lastModified=\"1700000000000\" id=\"-4\">"
            + "<object name=\"defaultVars.substvar\" lastModified=\"1700000000000\" id=\"12\">"
            + GV.formatted("User") + "</object></dir>"
            + "<object name=\"defaultVars.substvar\" lastModified=\"1700000000000\" id=\"13\">"
            + GV.formatted("Host") + "</object></dir></repository>";

    static String convert(String... args) throws Exception {
        // The program's name goes ahead of the given options, so N options become N+1 arguments.
        String[] all = new String[args.length + 1];
        all[0] = "Converter";
        System.arraycopy(args, 0, all, 1, args.length);
        Mains.Result r = Mains.run(Converter.class, all);
        // The output also serves as the assertion message, so a failed run shows what the
        // converter printed.
        assertTrue(r.out().contains("Migration finished successfully!"), r.out());
        return r.out();
    }

    /** Each file's lines, sorted: the order of a directory's children (the nodes of one .aeschema file) is free. */
    static Map<String, String> tree(Path root) throws Exception {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> s = Files.walk(root)) {
            // A Stream has no for-each of its own, so its iterator method reference is cast to
            // Iterable for the loop.
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String rel = root.relativize(p).toString();
                // vcrepo.dat, which holds the project's instance properties, is left out of the
                // compared contents.
                if (!rel.equals("vcrepo.dat"))
                    files.put(rel, Files.readAllLines(p).stream().sorted().collect(Collectors.joining("\n")));
            }
        }
        return files;
    }

    @Test
    void instanceToTreeAndBackKeepsTheTree() throws Exception {
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in/sample.dat"), INSTANCE);
        // -in names the instance file to read and -r the project folder to write.
        convert("-in", dir.resolve("in/sample.dat").toString(), "-r", dir.resolve("a/proj").toString());
        Map<String, String> first = tree(dir.resolve("a/proj"));
        // The binary object becomes a plain file named after the object, holding only its bytes.
        assertEquals("hello", first.get("app/blob"));
        // The object's attributes become nested elements of settings.aexml, and the %%Host%% token
        // is copied unexpanded.
        assertTrue(first.get("app/settings.aexml").contains("<url>http://%%Host%%/x</url><pool><size>4</size></pool>"));
        assertTrue(first.get("defaultVars/db/defaultVars.substvar").contains("<name>User</name><value>scott</value>"));
        // The root variable file carries no description element for Host, since INSTANCE gives it
        // none.
        assertFalse(first.get("defaultVars/defaultVars.substvar").contains("description"));

        // into a new instance, which holds the standard schema nodes (/tibco/public/scalar/...)
        LocalRepos.create(dir, "fresh");
        // The new instance already holds the standard schema nodes, so converting the tree into it
        // and back adds those nodes to the second tree.
        convert("-r", dir.resolve("a/proj").toString(), "-out", dir.resolve("fresh.dat").toString(), "-n");
        convert("-in", dir.resolve("fresh.dat").toString(), "-r", dir.resolve("b/proj").toString());
        Map<String, String> second = tree(dir.resolve("b/proj"));
        // The schema nodes come back as files under AESchemas.
        assertTrue(second.get("AESchemas/java.aeschema").contains("<javaClass>java.lang.String</javaClass>"));
        // The second tree is a superset of the first: every file of the first comes back with the
        // same sorted lines.
        assertTrue(second.entrySet().containsAll(first.entrySet()));

        Files.createDirectories(dir.resolve("out"));
        convert("-r", dir.resolve("b/proj").toString(), "-out", dir.resolve("out/back.dat").toString());
        convert("-in", dir.resolve("out/back.dat").toString(), "-r", dir.resolve("c/proj").toString());
        // After one more trip through an instance the tree is identical, so once the schema files
        // are present, conversion adds nothing further.
        assertEquals(second, tree(dir.resolve("c/proj")));
    }

    /** The migration's update of the project's instance file keeps what the converter stored there first. */
    @Test
    void projectInstanceFileKeepsItsStoredProperties() throws Exception {
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in/sample.dat"), INSTANCE);
        convert("-in", dir.resolve("in/sample.dat").toString(), "-r", dir.resolve("a/proj").toString());
        String info = Files.readString(dir.resolve("a/proj/vcrepo.dat"));
        // The instance name stored for the project is the project folder's name, "proj".
        assertTrue(info.contains("name=\"instanceName\" value=\"proj\""), info);
        assertTrue(info.contains("name=\"migratedRepo\" value=\"true\""), info);
    }

    /** The example's adapter configuration to a tree and back; the example adapter then starts from it. */
    @Test
    void exampleInstanceRoundTrip() throws Exception {
        // LocalRepos.imported builds example.dat from the export file, which is then converted
        // like any instance.
        LocalRepos.imported(dir, "example", new File("examples/example.exp"));

        convert("-in", dir.resolve("example.dat").toString(), "-r", dir.resolve("a/proj").toString());
        Map<String, String> first = tree(dir.resolve("a/proj"));
        // The adapter's settings come out as elements, its daemon still as the %%RvDaemon%% token.
        assertTrue(first.get("example.adapter").contains("<interval>300</interval>"));
        assertTrue(first.get("example.adapter").contains("<daemon>%%RvDaemon%%</daemon>"));
        Files.createDirectories(dir.resolve("out"));
        convert("-r", dir.resolve("a/proj").toString(), "-out", dir.resolve("out/back.dat").toString());
        convert("-in", dir.resolve("out/back.dat").toString(), "-r", dir.resolve("b/proj").toString());
        assertEquals(first, tree(dir.resolve("b/proj")));

        int port;
        // Port 0 lets the system pick a free loopback port; the socket closes at once, so that
        // port is free again when it is handed to the adapter.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // clientVar sets RvDaemon at run time, filling the %%RvDaemon%% token that the adapter
        // configuration kept through the round trip.
        Mains.Result r = Mains.run(ExampleAdapter.class, "ExampleAdapter", "-system:repourl",
                dir.resolve("out/back.dat").toString(), "-system:clientVar", "RvDaemon=tcp:127.0.0.1:" + port,
                "-rounds", "1");
        assertTrue(r.out().contains("rpc reply: echo: request 1"), r.out());
    }

    @Test
    void overwriteAndValidationOptions() throws Exception {
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in/sample.dat"), INSTANCE);
        Path proj = dir.resolve("a/proj");
        convert("-in", dir.resolve("in/sample.dat").toString(), "-r", proj.toString());
        // The project is changed three ways: the blob file is deleted, the url ends in /y instead
        // of /x, and a boolean value becomes "maybe".
        Files.delete(proj.resolve("app/blob"));
        Path settings = proj.resolve("app/settings.aexml");
        Files.writeString(settings, Files.readString(settings).replace("/x<", "/y<"));
        Path vars = proj.resolve("defaultVars/defaultVars.substvar");
        Files.writeString(vars, Files.readString(vars).replace(">true<", ">maybe<"));
        String dat = dir.resolve("in/sample.dat").toString();

        // With -n the existing instance file keeps its url ending in /x, so the edited settings
        // are not written over it.
        convert("-r", proj.toString(), "-out", dat, "-n");
        assertTrue(Files.readString(Path.of(dat)).contains("http://%%Host%%/x"));

        Path log = dir.resolve("check.log");
        // -o lets the edited url replace the stored one; -v writes validation messages to the log,
        // and the run still prints the success line despite the invalid boolean.
        String out = convert("-r", proj.toString(), "-out", dat, "-o", "-v", log.toString());
        assertTrue(Files.readString(Path.of(dat)).contains("http://%%Host%%/y"));
        assertTrue(out.contains("/defaultVars/defaultVars.substvar has validation error"), out);
        assertTrue(Files.readString(log).contains("'maybe' is not a valid value for 'boolean'"));
    }

    @Test
    void shellPropertiesAddEachVariableMissingFromTheInstance() throws Exception {
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in/sample.dat"), INSTANCE);
        // Neither Port nor Mode is in INSTANCE, so both are added to the root variable file with
        // the values from the properties file.
        Files.writeString(dir.resolve("shell.properties"), "Port=80\nMode=test\n");
        convert("-in", dir.resolve("in/sample.dat").toString(), "-r", dir.resolve("a/proj").toString(),
                "-s", dir.resolve("shell.properties").toString());
        String vars = tree(dir.resolve("a/proj")).get("defaultVars/defaultVars.substvar");
        assertTrue(vars.contains("<name>Port</name><value>80</value>"), vars);
        assertTrue(vars.contains("<name>Mode</name><value>test</value>"), vars);
    }
}
