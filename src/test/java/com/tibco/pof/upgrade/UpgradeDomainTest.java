/*
 * Runs the domain upgrade, import and export tools in separate processes through Mains, against
 * files in a temporary directory. Each test checks exit codes, printed output and the files
 * written. EXPORT holds an authorization domain in schema version 1: the domain entity, a user
 * whose parent is given by ID, an access control list naming users by ID including one that does
 * not exist, and a home entity. The upgrade must raise the schema to 2, swap in implementation
 * class names, turn IDs into URIs and names, drop homes, and report problems without failing.
 */
package com.tibco.pof.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.pof.PofDomains;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.User;
import com.tibco.testsupport.Mains;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An authorization domain exported in the first schema (parents given by ID, old class names) is
 * rewritten by the first-schema handler, which is found by name from the schema version.
 */
class UpgradeDomainTest {

    /**
     * mEntityStoreParent, mRootIDs and mUserIDs hold IDs that the upgrade resolves: u1 is alice
     * and u9 matches no entity. The list's name contains the old domain name, which the upgrade
     * replaces.
     */
    static final String EXPORT = """
        <persistent-objects>
          <properties>
            <property name="__className" value="com.tibco.pof.authorization.AuthorizationDomain"/>
            <property name="__entityTypeClassName" value="com.tibco.pof.authorization.AuthorizationDomain"/>
            <property name="mID" value="d1"/><property name="mName" value="old"/>
            <property name="mSchemaVersionNumber" value="1"/>
            <property name="mRootIDs"><entry key="com.tibco.pof.authorization.Group" val="g"/></property>
          </properties>
          <properties>
            <property name="__className" value="com.tibco.pof.authorization.User"/>
            <property name="__entityTypeClassName" value="com.tibco.pof.authorization.User"/>
            <property name="mID" value="u1"/><property name="mName" value="alice"/>
            <property name="mEntityStoreParent" value="d1"/>
          </properties>
          <properties>
            <property name="__className" value="com.tibco.pof.authorization.AccessControlList"/>
            <property name="__entityTypeClassName" value="com.tibco.pof.authorization.AccessControlList"/>
            <property name="mID" value="a1"/><property name="mName" value="/uiuac@old/|read"/>
            <property name="mUserIDs"><value val="u1"/><value val="u9"/></property>
          </properties>
          <properties>
            <property name="__className" value="com.tibco.pof.entity.EntityHome"/>
            <property name="__entityTypeClassName" value="com.tibco.pof.entity.EntityHome"/>
            <property name="mID" value="h1"/><property name="mName" value="x"/>
          </properties>
        </persistent-objects>
        """;

    @TempDir
    Path dir;

    @Test
    void upgradesFirstSchemaExport() throws Exception {
        Path exp = dir.resolve("old.exp");
        Path upg = dir.resolve("old.upg");
        Files.writeString(exp, EXPORT);

        // The target domain name comes from the child process's TIBCO_DOMAIN_NAME property, and
        // the arguments are the domain type, the input file and the output file.
        Mains.Result r = Mains.runWith(dir.toFile(), java.util.List.of("-DTIBCO_TRA_HOME=" + dir, "-DTIBCO_DOMAIN_NAME=new"),
                UpgradeDomain.class, "AuthorizationDomain", exp.toString(), upg.toString());
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("Writing upgraded domain to file"), r.out());

        String out = Files.readString(upg);
        assertTrue(out.contains("name=\"mSchemaVersionNumber\" value=\"2\""), out);
        assertTrue(out.contains("com.tibco.pof.authorization.impl.UserImpl"), out);
        assertTrue(out.contains("com.tibco.pof.authorization.impl.AccessControlListImpl"), out);
        // the parent ID becomes the parent's URI; the ACL names its users and the new domain
        assertTrue(out.contains("name=\"mEntityStoreParent\" value=\"com.tibco.pof.authorization.AuthorizationDomain/d1\""), out);
        assertTrue(out.contains("<value val=\"alice\"/>"), out);
        assertTrue(out.contains("/uiuacnew/|read"), out);
        // homes go, and an unknown user is reported but does not stop the upgrade
        assertFalse(out.contains("name=\"mID\" value=\"h1\""), out);
        // The unknown user u9 is reported in the output, while the exit code checked above stays
        // 0.
        assertTrue(r.out().contains("Couldn't find specified user u9"), r.out());
    }

    @Test
    void upgradedExportImportsIntoTheCurrentDomain() throws Exception {
        File home = PofDomains.home(dir, "dom");
        // The tools run in another process, so the home, the TRA home and the file store settings
        // must be on disk before install and before the tools read them.
        PofDomains.traHome(dir);
        PofDomains.write(home, "AuthorizationDomain.properties", PofDomains.fileStore(home, "AUTH_dom", "auth.ser"));
        AuthorizationDomain.install();
        Path exp = dir.resolve("old.exp");
        Path upg = dir.resolve("old.upg");
        Files.writeString(exp, EXPORT);
        List<String> jvm = List.of("-DTIBCO_TRA_DOMAIN_HOME=" + dir, "-DTIBCO_DOMAIN_NAME=dom", "-DTIBCO_TRA_HOME=" + dir);
        // The upgrade must succeed before its output file can be imported.
        assertEquals(0, Mains.runWith(dir.toFile(), jvm, UpgradeDomain.class, "AuthorizationDomain", exp.toString(),
                upg.toString()).exitCode());

        Mains.Result r = Mains.runWith(dir.toFile(), jvm, ImportDomain.class, "AuthorizationDomain", upg.toString());
        // Import prints how many entities it read and must print no exception.
        assertTrue(r.out().contains("Imported 2 Entities"), r.out());
        assertFalse(r.out().contains("Exception"), r.out());

        // The old domain entity's users are the current domain's own, with no credentials yet.
        PofDomains.forget();
        // The forget above drops the cached domain, so instance() reopens it from the store the
        // import wrote. The finally block forgets again because this class has no teardown of its
        // own.
        try {
            User alice = AuthorizationDomain.instance().getUserByName("alice");
            // The upgraded user arrives without credentials.
            assertEquals(0, alice.getCredentials().size());
            // The two users are alice and the administrator that install created.
            assertEquals(2, AuthorizationDomain.instance().getUsers().size());
        } finally {
            PofDomains.forget();
        }
    }

    @Test
    void exportKeepsItsFileAndSucceeds() throws Exception {
        List<String> jvm = List.of("-DTIBCO_TRA_DOMAIN_HOME=" + dir, "-DTIBCO_TRA_HOME=" + dir, "-DTIBCO_DOMAIN_NAME=dom");
        // DomainUtility is run first with the properties for dom, so the export that follows has a
        // domain on disk to read.
        assertEquals(0, Mains.runWith(dir.toFile(), jvm, DomainUtility.class, PofDomains.utility(dir, "dom")).exitCode());
        Path exp = dir.resolve("adm.exp");

        Mains.Result r = Mains.runWith(dir.toFile(), jvm, ExportDomain.class, "AdministrationDomain", exp.toString());
        assertEquals(0, r.exitCode(), r.out());
        // The export file must still exist after the tool exits and must hold the
        // persistent-objects root.
        assertTrue(Files.readString(exp).contains("persistent-objects"), r.out());
    }

    @Test
    void upgradedFileIsUtf8AsDeclared() throws Exception {
        Path exp = dir.resolve("old.exp");
        Path upg = dir.resolve("old.upg");
        // Replaces alice with a name containing a non-ASCII letter; Files.writeString writes it as
        // UTF-8.
        Files.writeString(exp, EXPORT.replace("alice", "j\u00f6rg"));

        // The child process runs with ISO-8859-1 as its default encoding, so the letter survives
        // only if the tool writes UTF-8 instead of the default.
        Mains.Result r = Mains.runWith(dir.toFile(), List.of("-Dfile.encoding=ISO-8859-1", "-DTIBCO_TRA_HOME=" + dir,
                "-DTIBCO_DOMAIN_NAME=new"), UpgradeDomain.class, "AuthorizationDomain", exp.toString(), upg.toString());
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(Files.readString(upg).contains("<value val=\"j\u00f6rg\"/>"), r.out());
    }

    /** Upgrades an administration domain of schema 1 holding the given entities into adm.upg. */
    private Mains.Result upgradeAdministration(String entities) throws Exception {
        Path exp = dir.resolve("adm.exp");
        // The entities text is spliced in right after the Machine's class properties. It must
        // therefore supply the Machine's fields and close its properties element, and it may add
        // further elements before the root closes.
        Files.writeString(exp, """
            <persistent-objects>
              <properties>
                <property name="__className" value="com.tibco.pof.admindomain.AdministrationDomain"/>
                <property name="__entityTypeClassName" value="com.tibco.pof.admindomain.AdministrationDomain"/>
                <property name="mID" value="d1"/><property name="mName" value="old"/>
                <property name="mSchemaVersionNumber" value="1"/>
              </properties>
              <properties>
                <property name="__className" value="com.tibco.pof.admindomain.Machine"/>
                <property name="__entityTypeClassName" value="com.tibco.pof.admindomain.Machine"/>
            """ + entities + "</persistent-objects>\n");
        // No domain name is passed here, unlike the authorization runs.
        return Mains.runWith(dir.toFile(), List.of("-DTIBCO_TRA_HOME=" + dir),
                UpgradeDomain.class, "AdministrationDomain", exp.toString(), dir.resolve("adm.upg").toString());
    }

    @Test
    void reportsAdministrationEntityWithUnknownParent() throws Exception {
        // The machine names a parent ID that no entity carries.
        Mains.Result r = upgradeAdministration("""
                <property name="mID" value="m1"/><property name="mName" value="box"/>
                <property name="mEntityStoreParent" value="gone"/>
              </properties>
            """);
        assertEquals(0, r.exitCode(), r.out());
        // The unknown parent is reported, while the upgrade still exits 0.
        assertTrue(r.out().contains("Failed to find parent ID gone"), r.out());
    }

    @Test
    void skippedComponentTypesAreNotExpandedIntoProducts() throws Exception {
        // An installation on machine m1 holding two component types, TRA and engine, at the same
        // version.
        Mains.Result r = upgradeAdministration("""
                <property name="mID" value="m1"/><property name="mName" value="box"/>
              </properties>
              <properties>
                <property name="__className" value="com.tibco.pof.admindomain.Installation"/>
                <property name="__entityTypeClassName" value="com.tibco.pof.admindomain.Installation"/>
                <property name="mID" value="i1"/><property name="mName" value="suite"/>
                <property name="mMachines"><value val="m1"/></property>
                <properties>
                  <property name="__className" value="com.tibco.pof.admindomain.ComponentType"/>
                  <property name="__entityTypeClassName" value="com.tibco.pof.admindomain.ComponentType"/>
                  <property name="mID" value="c1"/><property name="mName" value="TRA"/>
                  <property name="mVersion" value="5.1.2"/>
                </properties>
                <properties>
                  <property name="__className" value="com.tibco.pof.admindomain.ComponentType"/>
                  <property name="__entityTypeClassName" value="com.tibco.pof.admindomain.ComponentType"/>
                  <property name="mID" value="c2"/><property name="mName" value="engine"/>
                  <property name="mVersion" value="5.1.2"/>
                </properties>
              </properties>
            """);
        assertEquals(0, r.exitCode(), r.out());
        String out = Files.readString(dir.resolve("adm.upg"));
        // only the engine becomes a product on the machine; the TRA type is left out
        assertTrue(out.contains("name=\"mName\" value=\"engine\""), out);
        assertFalse(out.contains("value=\"TRA\""), out);
    }

    @Test
    void missingSchemaVersionFailsWithoutHandler() throws Exception {
        Path exp = dir.resolve("none.exp");
        // A properties element with no schema version property at all.
        Files.writeString(exp, "<persistent-objects><properties/></persistent-objects>");
        Mains.Result r = Mains.runWith(dir.toFile(), java.util.List.of("-DTIBCO_TRA_HOME=" + dir),
                UpgradeDomain.class, "AuthorizationDomain", exp.toString(), dir.resolve("x.upg").toString());
        assertEquals(1, r.exitCode(), r.out());
        // The handler name is the domain type followed by the schema version, here 0 when none is
        // given. The missing class makes the tool exit 1.
        assertTrue(r.out().contains("ClassNotFoundException: com.tibco.pof.upgrade.AuthorizationDomain0"), r.out());
        // A failed upgrade leaves no output file behind.
        assertFalse(new File(dir.toFile(), "x.upg").exists());
    }
}
