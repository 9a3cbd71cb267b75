/*
 * Tests how ObjectProvider reads, expands and saves global variables of a project that vars and
 * project write into a temporary folder. The tests cover several cases: chained and escaped
 * %%name%% tokens, and an unknown name that either throws NotFoundException or is kept when the
 * lenient flag is set. They also check that a runtime value wins over a default, that a
 * Password-typed variable is saved encrypted into its group's file, and that tokens are expanded
 * while XML is parsed. Each test builds its own project, so no state carries from one test to the
 * next.
 */
package com.tibco.objectrepo.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.tool.XMLNodeTools;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.testsupport.Mains;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectProviderTest {

    @TempDir
    Path dir;

    /** Writes defaultVars[/group]/defaultVars.substvar holding the given name/value pairs. */
    static void vars(Path project, String group, String... nameValues) throws Exception {
        // Names and values are appended as given, with no XML escaping, so callers pass only text
        // without markup characters.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<repository xmlns=\"http://www.tibco.com/xmlns/repo/types/2002\"><globalVariables>");
        // nameValues is read in pairs, the name at an even index and its value at the next one; an
        // odd count makes the last step read past the end and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            sb.append("<globalVariable><name>").append(nameValues[i]).append("</name><value>")
                    .append(nameValues[i + 1]).append("</value></globalVariable>");
        }
        sb.append("</globalVariables></repository>");
        // An empty group resolves to defaultVars itself, so root-level variables land in
        // defaultVars/defaultVars.substvar and group "db" lands in
        // defaultVars/db/defaultVars.substvar.
        Path d = project.resolve("defaultVars").resolve(group);
        Files.createDirectories(d);
        Files.writeString(d.resolve("defaultVars.substvar"), sb);
    }

    static Path project(Path p) throws Exception {
        // The root group chains on purpose: Alias holds %%Url%%, which holds %%Host%%, so
        // expanding Alias must go two levels deep to reach example.org.
        vars(p, "", "Host", "example.org", "Url", "%%Host%%", "Alias", "%%Url%%");
        vars(p, "db", "User", "scott");
        return p;
    }

    @Test
    void mainExpandsVariablesOfAProject() throws Exception {
        Path p = project(dir.resolve("proj"));
        // The text mixes three cases: a grouped token that expands, an escaped token that stays
        // literal without its backslash, and an unknown token that main keeps as it is instead of
        // failing.
        Mains.Result r = Mains.run(ObjectProvider.class, p.toString(),
                "user %%db/User%% at \\%%Host%% %%Missing%%");
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("is user scott at %%Host%% %%Missing%%"), r.out());
    }

    @Test
    void substitutionRules() throws Exception {
        ObjectProvider op = new ObjectProvider(new FileFactory(project(dir.resolve("proj")).toString()));
        // a value that is one %%token%% is expanded again
        assertEquals("example.org", op.substitute("%%Alias%%"));
        // A backslash before %% escapes the token: the backslash is dropped and the token itself
        // is left unexpanded.
        assertEquals("a %%Host%% b", op.substitute("a \\%%Host%% b"));
        assertThrows(NotFoundException.class, () -> op.substitute("x %%Missing%%"));
        // The true argument makes substitution lenient, so an unknown token stays in the result
        // instead of raising NotFoundException.
        assertEquals("x %%Missing%%", op.substitute("x %%Missing%%", true));
        // The runtime value overrides the Host read from the default file, while db/User in the
        // same text still comes from the group file.
        op.setRuntimeVar("Host", "runtime.org");
        assertEquals("runtime.org/scott", op.substitute("%%Host%%/%%db/User%%"));
    }

    @Test
    void passwordIsSavedEncryptedInItsGroupFileAndReadBack() throws Exception {
        Path p = project(dir.resolve("proj"));
        FileFactory ff = new FileFactory(p.toString());
        ObjectProvider op = new ObjectProvider(ff);
        String id = op.getDefaultProjectId();
        // The db/ part of the name picks the group, so the variable is written beside User in
        // defaultVars/db, and the "Password" type is what makes its stored value encrypted.
        op.setDefaultVar("db/Pwd", "tiger", null, true, false, "Password", null, id);
        op.saveDefaultVars(id);
        // The file is read only after both saveDefaultVars and the factory's own save have run.
        ff.save();

        String file = Files.readString(p.resolve("defaultVars/db/defaultVars.substvar"));
        assertTrue(file.contains("<name>Pwd</name><value>#!"), file);
        assertFalse(file.contains("tiger"), file);

        // A new provider on a new factory has to read the file again, so the decrypted value shows
        // the round trip through disk rather than a variable held in memory.
        ObjectProvider again = new ObjectProvider(new FileFactory(p.toString()));
        assertEquals("tiger", again.getDefaultVar("db/Pwd").getValue());
        assertEquals("scott", again.getVarValue("db/User"));
    }

    @Test
    void substitutedXmlKeepsNonAsciiTextAndIsSearchedPastTextNodes() throws Exception {
        ObjectProvider op = new ObjectProvider(new FileFactory(project(dir.resolve("proj")).toString()));
        // The text node "x" in front of <b> checks that the lookup of b searches past a text
        // child, and é encoded as UTF-8 checks that decoding keeps non-ASCII text through
        // substitution.
        byte[] xml = "<a>x<b>caf\u00e9 %%Host%%</b></a>".getBytes(StandardCharsets.UTF_8);
        assertEquals("caf\u00e9 example.org",
                XMLNodeTools.get(XMLNodeTools.getDataFrom(new ByteArrayInputStream(xml), null, op, true), "b")
                        .getStringValue());
    }
}
