/*
 * Drives the authorization-domain tools as separate program runs through Mains.runWith and checks
 * their exit codes, printed output and the XML files they write. The tools run against two domains
 * whose properties installDomain writes once under a shared temporary home. The store round trip
 * exports dom1, imports that file into the empty dom2 and exports dom2 again, then compares both
 * files line by line. The security tests export dom1's users as admin, edit the XML and import it
 * back, and also cover wrong passwords and bad or missing files. The remaining tests work in this
 * JVM on the installed domain, its entity listeners, the pretty XML exporter and importer, and the
 * monitored collections.
 */
package com.tibco.pof.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.pof.PofDomains;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityListener;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entitystore.PrettyEntityExporter;
import com.tibco.pof.entitystore.PrettyEntityImporter;
import com.tibco.pof.upgrade.ImportDomain;
import com.tibco.testsupport.Mains;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The domain tools on an authorization domain installed on the Java-serialization file store:
 * the whole store exported to XML and imported into a second, empty domain, and the users and
 * super users exported and imported by the security tools.
 */
class DomainToolsTest {

    /**
     * One directory for the whole class, since it is static. It holds both domains' properties and
     * every file the tools write, and each test uses its own file names in it.
     */
    @TempDir
    static Path home;

    /**
     * Options for each child run that point the domain home at the temporary directory. They hold
     * no domain name, so the export tools take theirs from -domain. installDomain sets them, so
     * they are null until it has run.
     */
    static List<String> opts;

    @BeforeAll
    static void installDomain() throws Exception {
        // dom2 stays empty; dom1, written last, is this process's domain.
        DomainUtility.writeProperties(PofDomains.utility(home, "dom2"));
        DomainUtility.writeProperties(PofDomains.utility(home, "dom1"));
        // Nothing in this class adds the user admin, yet the security and importer tests look it
        // up, so they depend on what this setup leaves in the domain.
        AuthorizationDomain.install();
        // Built only after the properties exist, so every child run sees both domains.
        opts = List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home);
    }

    @AfterAll
    static void forget() {
        // Runs once after all tests, while the temporary home the domains point at still exists.
        PofDomains.forget();
    }

    /**
     * Reads the whole file, splits it on "\n" and sorts the lines, so two exports that hold the
     * same lines in a different order compare equal. For example "b\na\n" gives [a, b]. The
     * trailing empty string after the last newline is dropped by split.
     */
    static List<String> sortedLines(Path file) throws Exception {
        String[] lines = Files.readString(file).split("\n");
        Arrays.sort(lines);
        return Arrays.asList(lines);
    }

    @Test
    void exportImportExportKeepsEntities() throws Exception {
        // The -file value is a base name: the file checked next is that base with "_auth.xml"
        // appended, so "one" becomes one_auth.xml.
        Mains.Result r = Mains.runWith(home.toFile(), opts, ExportDomain.class,
                "ExportDomain", "-domain", "dom1", "-auth", "-file", home.resolve("one").toString());
        assertEquals(0, r.exitCode(), r.out());
        Path one = home.resolve("one_auth.xml");
        String xml = Files.readString(one);
        // The file must have the store's root element and at least one user entity.
        assertTrue(xml.contains("<persistent-objects>") && xml.contains("com.tibco.pof.authorization.impl.UserImpl"), xml);

        // ImportDomain gets no -domain argument, so this run names dom2 through a system property
        // on top of the home.
        r = Mains.runWith(home.toFile(), List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home, "-DTIBCO_DOMAIN_NAME=dom2"),
                ImportDomain.class, "AuthorizationDomain", one.toString());
        assertEquals(0, r.exitCode(), r.out());
        // Counts the entities by their "<properties>" tags. With limit -1, split keeps trailing
        // empty pieces, so n tags always give n+1 pieces: three tags give four pieces, and 4 - 1 =
        // 3.
        long entities = xml.split("<properties>", -1).length - 1;
        // The importer must report exactly the number of entities the export wrote.
        assertTrue(r.out().contains("Imported " + entities + " Entities"), r.out());

        r = Mains.runWith(home.toFile(), opts, ExportDomain.class,
                "ExportDomain", "-domain", "dom2", "-auth", "-file", home.resolve("two").toString());
        assertEquals(0, r.exitCode(), r.out());
        // dom2 was empty before the import, so equal line sets show that the import kept every
        // entity and property.
        assertEquals(sortedLines(one), sortedLines(home.resolve("two_auth.xml")));
    }

    @Test
    void missingStorePropertiesFailExport() throws Exception {
        // installDomain wrote no properties for "nowhere", so the export cannot open a store.
        Mains.Result r = Mains.runWith(home.toFile(), opts,
                ExportDomain.class, "ExportDomain", "-domain", "nowhere", "-auth", "-file", home.resolve("x").toString());
        // A failed export ends with 255 and prints "Export failed".
        assertEquals(255, r.exitCode(), r.out());
        assertTrue(r.out().contains("Export failed"), r.out());
    }

    @Test
    void securityExportThenImportAddsUser() throws Exception {
        Path sec = home.resolve("sec.xml");
        // Exports every user plus the super-user role while logged in as admin.
        Mains.Result r = Mains.runWith(home.toFile(), opts, ExportDomainSecurity.class, "ExportDomainSecurity",
                "-domain", "dom1", "-allUsers", "-super", "-user", "admin", "-pw", "secret", "-file", sec.toString());
        assertTrue(r.out().contains("Completed export"), r.out());
        String xml = Files.readString(sec);
        assertTrue(xml.contains("<superRole name=\"Super Users\">") && xml.contains("<user>admin</user>"), xml);
        // Before the import, dom1 has no user bob, so the export must not mention him.
        assertFalse(xml.contains("bob"), xml);

        // a second user, with the password the export wrote for the first one
        String password = xml.substring(xml.indexOf("<password>"), xml.indexOf("</password>") + 11);
        // The substring runs from the start of "<password>" to the end of "</password>" (+11 is
        // that tag's length), so it copies admin's whole password element, tags included. That
        // element and a user source go into a new user bob, placed before the closing root tag.
        Files.writeString(sec, xml.replace("</UserManagement>",
                "<user name=\"bob\">" + password + "<userSource>1</userSource></user></UserManagement>"));
        // Imports into the same domain dom1, logged in as admin.
        r = Mains.runWith(home.toFile(), opts, ImportDomainSecurity.class, "ImportDomainSecurity",
                "-domain", "dom1", "-noACLs", "-user", "admin", "-pw", "secret", "-file", sec.toString());
        assertTrue(r.out().contains("Imported user: bob") && r.out().contains("Completed import"), r.out());

        Path again = home.resolve("again.xml");
        r = Mains.runWith(home.toFile(), opts, ExportDomainSecurity.class, "ExportDomainSecurity",
                "-domain", "dom1", "-allUsers", "-user", "admin", "-pw", "secret", "-file", again.toString());
        // A fresh export of dom1 shows that bob was stored by the import and not just reported.
        assertTrue(Files.readString(again).contains("<user name=\"bob\">"), r.out());
    }

    @Test
    void securityImportRefusesWrongPassword() throws Exception {
        Path sec = home.resolve("none.xml");
        // The file has no password element, but the login check must fail before any user is read.
        Files.writeString(sec, "<UserManagement><user name=\"eve\"><userSource>1</userSource></user></UserManagement>");
        Mains.Result r = Mains.runWith(home.toFile(), opts, ImportDomainSecurity.class, "ImportDomainSecurity",
                "-domain", "dom1", "-noACLs", "-user", "admin", "-pw", "wrong", "-file", sec.toString());
        assertTrue(r.out().contains("Invalid user or password"), r.out());
        // No user may be reported as imported after the login is refused.
        assertFalse(r.out().contains("Imported user"), r.out());
    }

    @Test
    void securityExportWithoutFileFails() throws Exception {
        Mains.Result r = Mains.runWith(home.toFile(), opts, ExportDomainSecurity.class, "ExportDomainSecurity",
                "-domain", "dom1", "-allUsers", "-user", "admin", "-pw", "secret");
        assertEquals(255, r.exitCode(), r.out());
    }

    @Test
    void securityImportOfUnreadableDataFails() throws Exception {
        Path sec = home.resolve("broken.xml");
        // The XML is cut off inside an open element, so it cannot be parsed.
        Files.writeString(sec, "<UserManagement><user name=\"eve\">");
        Mains.Result r = Mains.runWith(home.toFile(), opts, ImportDomainSecurity.class, "ImportDomainSecurity",
                "-domain", "dom1", "-noACLs", "-user", "admin", "-pw", "secret", "-file", sec.toString());
        assertTrue(r.out().contains("Import failed"), r.out());
        // Unparsable content ends with 255, while a missing file ends with 254 (see the next
        // test), and both print "Import failed".
        assertEquals(255, r.exitCode(), r.out());
    }

    @Test
    void securityImportOfMissingFileFails() throws Exception {
        Mains.Result r = Mains.runWith(home.toFile(), opts, ImportDomainSecurity.class, "ImportDomainSecurity",
                "-domain", "dom1", "-user", "admin", "-pw", "secret", "-file", home.resolve("absent.xml").toString());
        assertEquals(254, r.exitCode(), r.out());
        assertTrue(r.out().contains("Import failed"), r.out());
    }

    @Test
    void commitsReachReadOnlyDomainAndDeleteListener() throws Exception {
        // Gets one "name local" entry for each User that is removed.
        List<String> removed = new ArrayList<>();
        EntityListener listener = new EntityListener() {
            public void onAdd(Entity e, boolean local) { }
            public void onChange(Entity e, boolean local) { }
            public void onRemove(Entity e, boolean local) { removed.add(e.getName() + " " + local); }
        };
        // Registered for User only and removed in finally, so no later test gets its callbacks.
        EntityListenerManager.addEntityListener(User.class, listener);
        try {
            // Changes on the mutable domain are checked through instance() only after commit,
            // which shows that the commit reaches the read-only domain.
            MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
            md.addUser("carol");
            md.commit();
            assertEquals("carol", AuthorizationDomain.instance().getUserByName("carol").getName());

            md = AuthorizationDomain.getMutableDomain();
            ((MutableEntity) md.getUserByName("carol")).markForDeletion();
            md.commit();
            // Exactly one removal, of carol, reported with local set to true.
            assertEquals(List.of("carol true"), removed);
            // Once carol is removed, a lookup by name throws rather than returning null.
            assertThrows(EntityNotFoundException.class, () -> AuthorizationDomain.instance().getUserByName("carol"));
        } finally {
            EntityListenerManager.removeEntityListener(User.class, listener);
        }
    }

    @Test
    void prettyImporterReadsTheEntitiesOfItsReader() throws Exception {
        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        // An empty DOM document whose root element "user" receives the exported entity.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("user");
        doc.appendChild(root);
        PrettyEntityExporter exporter = new PrettyEntityExporter(null, root);
        // Writes admin's entity under the root. The exporter's first argument is null here.
        exporter.export(md.getUserByName("admin"));
        StringWriter xml = new StringWriter();
        // Serializes the DOM, so the importer below reads only this text.
        exporter.write(xml);
        // Reads the entities back from the same text into the mutable domain. The first one must
        // be admin, and the XML is printed if the check fails.
        List<?> imported = new PrettyEntityImporter(md, new StringReader(xml.toString())).importEntities(false);
        assertEquals("admin", ((Entity) imported.get(0)).getName(), xml.toString());
    }

    /** A lookup that stops at a match leaves the monitor free for another thread's writer. */
    @Test
    void monitoredCollectionsReleaseTheirLockAtAMatch() throws Exception {
        // Two separate monitors, so each of the two lookups is checked on its own monitor.
        ReaderWriterMonitor read = new MultipleReaderWriterMonitorWPTA();
        ReaderWriterMonitor write = new MultipleReaderWriterMonitorWPTA();
        // "a" is the first element, so contains stops at the first element it checks.
        assertTrue(new ReaderWriterMonitorCollection(read, new ArrayList<>(List.of("a", "b")), false).contains("a"));
        // remove also finds "a" at the first position, here through the list wrapper.
        assertTrue(new ReaderWriterMonitorList(write, new ArrayList<>(List.of("a", "b")), true).remove("a"));
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // The writer runs on a different thread, so a read hold left by the lookup on the test
            // thread would keep it from starting. True means it got the monitor within the 500 it
            // was given.
            assertTrue(other.submit(() -> read.startWriting(500)).get());
            assertTrue(other.submit(() -> write.startWriting(500)).get());
        } finally {
            // Lets the executor's single thread end once both tasks are done.
            other.shutdown();
        }
    }
}
