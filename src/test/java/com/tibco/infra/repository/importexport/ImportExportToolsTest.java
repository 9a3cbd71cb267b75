/*
 * Runs the import and export tools' main methods in-process through Mains.tool, with the temp
 * directory as working directory, against local instances made by LocalRepos.create, and checks
 * the outcome mostly by exporting again. SAMPLE is the shared fixture: one global variable and a
 * directory with two objects, covering a string holding %%host%%, a ref, a nested assoc and a
 * bytes value. exported strips lastModified for substring checks, while tree parses the XML into a
 * canonical string so child order and whitespace do not matter. Some tests call ImportFile,
 * ImportExport and RepoImportLoader directly to reach options and failure types the command line
 * does not show.
 */
package com.tibco.infra.repository.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.testsupport.LocalRepos;
import com.tibco.testsupport.Mains;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The import and export tools on local file instances: RepoImport, RepoExport, ExportFile,
 * RepoDeleteNodes, and the generic .exp reader and writer they rest on.
 */
class ImportExportToolsTest {

    @TempDir
    Path dir;

    /** A blob long enough to be written on more than one line of Base64 text. */
    static final byte[] BLOB = new byte[300];
    static {
        // The cast wraps, so 0..299 covers every byte value; 300 bytes encode to 400 Base64
        // characters, more than the 255-character line the round-trip test looks for.
        for (int i = 0; i < BLOB.length; i++) BLOB[i] = (byte) i;
    }

    static final String SAMPLE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<repository version=\"1\">\n"
        + "  <globalVariables>\n"
        + "    <globalVariable name=\"host\" value=\"localhost\"/>\n"
        + "  </globalVariables>\n"
        + "  <dir name=\"app\">\n"
        + "    <object name=\"config\">\n"
        + "      <string name=\"label\" value=\"on %%host%%\"/>\n"
        + "      <ref name=\"peer\" value=\"/app/other\"/>\n"
        + "      <assoc name=\"opts\"><string name=\"a\" value=\"1\"/></assoc>\n"
        + "      <bytes name=\"blob\">" + java.util.Base64.getEncoder().encodeToString(BLOB) + "</bytes>\n"
        + "    </object>\n"
        + "    <object name=\"other\"><string name=\"x\" value=\"y\"/></object>\n"
        + "  </dir>\n"
        + "</repository>\n";

    /** Runs a tool's main in the temp directory (the tools write their logs there), its name first. */
    Mains.Result run(Class<?> main, String... args) throws Exception {
        // The result carries the tool's exit code and captured output.
        return Mains.tool(dir.toFile(), main, args);
    }

    static String exported(Path file) throws Exception {
        // Removes every lastModified attribute with its leading space, because the times differ
        // between exports; for example ` lastModified="x"` disappears, and the remaining text can
        // be compared or searched.
        return Files.readString(file).replaceAll(" lastModified=\"[^\"]*\"", "");
    }

    /** The exported tree with lastModified dropped and children sorted, as the order of a directory's children is free. */
    static String tree(Path file) throws Exception {
        // Parsing first means formatting, indentation and attribute order cannot make two equal
        // trees differ.
        return canonical(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement());
    }

    static String canonical(Element e) {
        List<String> parts = new ArrayList<>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            if (!attrs.item(i).getNodeName().equals("lastModified"))
                parts.add("@" + attrs.item(i).getNodeName() + "=" + attrs.item(i).getNodeValue());
        String text = "";
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) parts.add(canonical((Element) n));
            else text += n.getNodeValue().replaceAll("\\s", "");
        }
        Collections.sort(parts);
        return e.getTagName() + parts + text;
    }

    /** Fills a new instance from the sample .exp file with RepoImport. */
    String sampleInstance(String name) throws Exception {
        // LocalRepos.create returns the URL the tools take after -url.
        String url = LocalRepos.create(dir, name);
        Path exp = dir.resolve("sample.exp");
        Files.writeString(exp, SAMPLE);
        Mains.Result r = run(RepoImport.class, "-url", url, exp.toString());
        // The tool's output is the failure message, so a failed import shows why.
        assertEquals(0, r.exitCode(), r.out());
        return url;
    }

    @Test
    void genericImportExportRoundTrip() throws Exception {
        String src = sampleInstance("src");
        Path e1 = dir.resolve("e1.exp");
        Mains.Result r = run(RepoExport.class, "-url", src, e1.toString());
        assertEquals(0, r.exitCode(), r.out());
        String text = exported(e1);
        assertTrue(text.contains("<globalVariable name=\"host\" value=\"localhost\""), text);
        assertTrue(text.contains("<string name=\"label\" value=\"on %%host%%\""), text);
        assertTrue(text.contains("<ref name=\"peer\" value=\"/app/other\""), text);
        // the writer wraps Base64 text in lines of at most 255 characters
        assertTrue(text.lines().anyMatch(l -> l.trim().length() == 255), text);

        String dst = LocalRepos.create(dir, "dst");
        assertEquals(0, run(RepoImport.class, "-url", dst, e1.toString()).exitCode());
        Path e2 = dir.resolve("e2.exp");
        assertEquals(0, run(RepoExport.class, "-url", dst, e2.toString()).exitCode());
        // Round trip: importing e1 into an empty instance and exporting again must give the same
        // canonical tree.
        assertEquals(tree(e1), tree(e2));

        // ExportFile, the older exporter, writes the same file
        Path e3 = dir.resolve("e3.exp");
        r = run(ExportFile.class, "-url", src, e3.toString());
        assertEquals(0, r.exitCode(), r.out());
        assertEquals(tree(e1), tree(e3));

        // -substitute writes the values with %%var%% replaced
        Path e4 = dir.resolve("e4.exp");
        assertEquals(0, run(RepoExport.class, "-url", src, "-substitute", e4.toString(), "/app").exitCode());
        assertTrue(exported(e4).contains("value=\"on localhost\""), exported(e4));
    }

    @Test
    void aexmlExportValidatesAndImportsToTheSameTree() throws Exception {
        String src = sampleInstance("src");
        Path xml = dir.resolve("src.xml");
        // RepoImport later gets no format flag, so it has to tell AEXML from the file itself; the
        // test expects "AEXML" in its output and a validation log written to -log.
        Mains.Result r = run(RepoExport.class, "-url", src, "-format", "AEXML", xml.toString());
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(Files.readString(xml).contains("xmlns=\"http://www.tibco.com/namespaces/Repository\""));

        String dst = LocalRepos.create(dir, "dst");
        Path log = dir.resolve("validation.log");
        r = run(RepoImport.class, "-url", dst, "-log", log.toString(), xml.toString());
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("AEXML"), r.out());

        Path e1 = dir.resolve("e1.exp");
        Path e2 = dir.resolve("e2.exp");
        assertEquals(0, run(RepoExport.class, "-url", src, e1.toString()).exitCode());
        assertEquals(0, run(RepoExport.class, "-url", dst, e2.toString()).exitCode());
        // Both instances are compared through generic exports, since the AEXML file is not in the
        // .exp form.
        assertEquals(tree(e1), tree(e2));
    }

    @Test
    void aexmlThatBreaksTheSchemaIsNotImported() throws Exception {
        String dst = LocalRepos.create(dir, "dst");
        Path xml = dir.resolve("bad.xml");
        Files.writeString(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<repository xmlns=\"http://www.tibco.com/namespaces/Repository\">\n"
            + "  <globalVariables><globalVariable><value>v</value></globalVariable></globalVariables>\n"
            + "</repository>\n");
        Path log = dir.resolve("validation.log");
        Mains.Result r = run(RepoImport.class, "-url", dst, "-log", log.toString(), xml.toString());
        assertEquals(255, r.exitCode(), r.out());
        assertTrue(r.out().contains("Exit without importing"), r.out());
        assertTrue(Files.readString(log).contains("Error at line 3"), Files.readString(log));
    }

    @Test
    void deleteNodesOnlyWhenAllExist() throws Exception {
        String src = sampleInstance("src");
        // With one path missing, RepoDeleteNodes still exits 0 but deletes nothing, so /app/other
        // is still exported; the second run names only an existing path and removes it.
        assertEquals(0, run(RepoDeleteNodes.class, "-url", src, "/app/other", "/app/missing").exitCode());
        Path e1 = dir.resolve("e1.exp");
        run(RepoExport.class, "-url", src, e1.toString());
        assertTrue(exported(e1).contains("<object name=\"other\""));

        assertEquals(0, run(RepoDeleteNodes.class, "-url", src, "/app/other").exitCode());
        run(RepoExport.class, "-url", src, e1.toString());
        assertFalse(exported(e1).contains("<object name=\"other\""));
    }

    @Test
    void importKeepsOrReplacesExistingObjectsAndHonoursExcludes() throws Exception {
        String src = sampleInstance("src");
        File changed = dir.resolve("changed.exp").toFile();
        // changed.exp differs from the instance in /app/other x (y to z) and /app/config opts.a (1
        // to 2).
        Files.writeString(changed.toPath(), SAMPLE.replace("value=\"y\"", "value=\"z\"")
            .replace("value=\"1\"", "value=\"2\""));

        RepoClient client = ImportFile.connectURL(src);
        // With the third argument false the existing /app/other is kept; with it true and
        // /app/config in the exclude list, /app/other is replaced while /app/config keeps opts.a
        // "1".
        ImportFile.doImport(client, changed, false, null, false, false, false, false);
        assertEquals("y", value(client, "/app/other").get("x"));

        ImportFile.doImport(client, changed, true, new GlobalName[] { new GlobalName("/app/config") },
                            false, false, false, false);
        assertEquals("z", value(client, "/app/other").get("x"));
        assertEquals("1", ((Assoc) value(client, "/app/config").get("opts")).get("a"));
        client.destroy();
    }

    static Assoc value(RepoClient client, String name) throws Exception {
        return ((RepoObjectNode) client.getNode(name)).getData();
    }

    @Test
    void readerRejectsRepositoryFilesAndReportsParseErrors() {
        // A repository root with a commitCount attribute is expected to fail with XML_TYPE rather
        // than be read as an .exp file.
        ImportFailureException dat = assertThrows(ImportFailureException.class, () -> ImportExport.importData(
            new ByteArrayInputStream("<repository commitCount=\"3\"/>".getBytes(StandardCharsets.UTF_8))));
        assertEquals(ImportFailureException.XML_TYPE, dat.getFailureType());

        ImportFailureException parse = assertThrows(ImportFailureException.class, () -> ImportExport.importData(
            new ByteArrayInputStream("<repository>\n<dir name=\"a\">\n<string/>\n</dir></repository>"
                .getBytes(StandardCharsets.UTF_8))));
        assertEquals(ImportFailureException.PARSE, parse.getFailureType());
        assertEquals(3, parse.getParseLineNumber());
    }

    @Test
    void aexmlReaderReportsATruncatedFile() {
        RepoImportLoader loader = new RepoImportLoader();
        // The input stops inside the open repository and globalVariables elements, and the loader
        // must report PARSE.
        ImportFailureException e = assertThrows(ImportFailureException.class, () -> loader.load(new InputSource(new StringReader(
            "<repository xmlns=\"http://www.tibco.com/namespaces/Repository\">\n"
                + "  <globalVariables><globalVariable><name>a</name><value>v</value></globalVariable>\n"))));
        assertEquals(ImportFailureException.PARSE, e.getFailureType());
    }
}
