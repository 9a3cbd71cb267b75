/*
 * Each test first starts an in-process LDAP server with two people, then runs the domain utility's
 * main in a child process to make domain "corp" with an LDAP repository pointing at that server's
 * port. The tools run in child processes too, with this temporary directory as the domain home.
 * After each run this process closes its administration domain so the next read reopens the store
 * the child wrote. hasUser reads only the store, so LDAP changes show up there only after a tool
 * has run. startLdap must come before installDomain, since the server's port is known only once it
 * listens.
 */
package com.tibco.pof.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.pof.PofDomains;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.ldap.LdapCorporateRepository;
import com.tibco.testsupport.Mains;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LDAP tools against an in-process LDAP server, on a domain made by the domain utility's main
 * with an LDAP corporate repository; CorpUserImporter creates a domain user for each LDAP person and with
 * -clean removes the users gone from LDAP, RemovedUserCleaner removes them on its own, and
 * CorpRoleImporter makes a role of each LDAP group.
 */
class CorpUserImporterTest {

    /**
     * Both the domain home and the working directory of every child process.
     */
    @TempDir
    Path home;

    /**
     * Set by startLdap; still null if a test failed before starting it, which stop allows for.
     */
    InMemoryDirectoryServer ldap;

    /** The domain utility's bind options; none binds anonymously. */
    String[] bind = {"-ldapBindDN", "cn=Manager", "-ldapPassword", "mpw"};

    @AfterEach
    void stop() {
        // true also closes client connections still open on the server.
        if (ldap != null) ldap.shutDown(true);
        PofDomains.forget();
    }

    /** Both domains, with the LDAP repository and its pools, made by the domain utility's main. */
    void installDomain(int port) throws Exception {
        // The port is the one the server picked when it started listening, passed as text.
        List<String> args = new ArrayList<>(List.of("-ldapHost", "127.0.0.1", "-ldapPort", "" + port));
        // Read when the domain is made, so a test that empties it must do so before startLdap.
        args.addAll(List.of(bind));
        // The user filter matches both people added by startLdap; the group filter matches the Ops
        // groups that some tests add.
        args.addAll(List.of("-ldapUserBase", "ou=People,dc=example,dc=com",
                "-ldapUserFilter", "(objectClass=inetOrgPerson)", "-ldapGroupFilter", "(objectClass=groupOfUniqueNames)"));
        Mains.Result r = Mains.runWith(home.toFile(), List.of("-DTIBCO_TRA_HOME=" + PofDomains.traHome(home)),
                DomainUtility.class, PofDomains.utility(home, "corp", args.toArray(new String[0])));
        // On failure the message shows the child's output.
        assertEquals(0, r.exitCode(), r.out());
        PofDomains.home(home, "corp");
        // Confirms that the LDAP options produced a corporate repository.
        assertTrue(AuthorizationDomain.instance().isUsingCorporateRepositories());
    }

    Mains.Result importUsers(String... extra) throws Exception {
        return run(CorpUserImporter.class, extra);
    }

    Mains.Result run(Class<?> tool, String... extra) throws Exception {
        // The domain options always come first, so importUsers("-clean") passes "-domain", "corp",
        // "-clean".
        String[] args = new String[2 + extra.length];
        args[0] = "-domain";
        args[1] = "corp";
        System.arraycopy(extra, 0, args, 2, extra.length);
        Mains.Result r = Mains.runWith(home.toFile(), List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home),
                tool, args);
        // The importer wrote the store in its own process; reopen it here.
        AdministrationDomain.destroy();
        return r;
    }

    void startLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Manager", "mpw");
        // Port 0 lets the system choose a free port, read back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // Parents are added before children, since each entry's parent must already exist.
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=People,dc=example,dc=com", "objectClass: organizationalUnit", "ou: People");
        ldap.add("dn: uid=alice,ou=People,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A");
        ldap.add("dn: uid=bob,ou=People,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B");
        ldap.startListening();
        installDomain(ldap.getListenPort());
    }

    @Test
    void importsLdapPeopleAndCleansRemovedOnes() throws Exception {
        startLdap();
        Mains.Result r = importUsers();
        assertEquals(0, r.exitCode(), r.out());
        // The line the importer prints once it finishes.
        assertTrue(r.out().contains("Finished with Synchronizing Corporate LDAP Users."), r.out());
        // admin is the built-in administrator, not an LDAP person.
        assertTrue(hasUser("alice") && hasUser("bob") && hasUser("admin"));

        // Bob is gone from LDAP but still in the store until a tool runs.
        ldap.delete("uid=bob,ou=People,dc=example,dc=com");
        r = importUsers();
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(hasUser("bob"), "without -clean a user gone from LDAP stays");
        r = importUsers("-clean");
        assertEquals(0, r.exitCode(), r.out());
        // Only the -clean run removes him; alice is still in LDAP and stays.
        assertFalse(hasUser("bob"));
        assertTrue(hasUser("alice"));
    }

    @Test
    void importsLdapPeopleOverAnAnonymousBind() throws Exception {
        bind = new String[0];
        startLdap();
        Mains.Result r = importUsers();
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(hasUser("alice") && hasUser("bob"), r.out());
    }

    @Test
    void removedUserCleanerDeletesUsersGoneFromLdap() throws Exception {
        startLdap();
        assertEquals(0, importUsers().exitCode());
        assertTrue(hasUser("bob"));
        ldap.delete("uid=bob,ou=People,dc=example,dc=com");
        // The cleaner removes bob without an import run.
        Mains.Result r = run(RemovedUserCleaner.class);
        assertEquals(0, r.exitCode(), r.out());
        assertFalse(hasUser("bob"), r.out());
        assertTrue(hasUser("alice"));
    }

    @Test
    void corpRoleImporterMakesARoleOfEachGroup() throws Exception {
        startLdap();
        // Added after the domain is made; its only member is alice's entry.
        ldap.add("dn: cn=Ops,ou=People,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: Ops",
                "uniqueMember: uid=alice,ou=People,dc=example,dc=com");
        // Users are imported first, so alice exists in the domain before the roles are made.
        assertEquals(0, importUsers().exitCode());
        assertTrue(hasUser("alice"));
        Mains.Result r = run(CorpRoleImporter.class);
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("Finished with Synchronizing Corporate LDAP Roles."), r.out());
        Role ops = AuthorizationDomain.instance().getRoleByName("Ops");
        assertTrue(ops.isSynchronizedWithGroup());
    }

    @Test
    void groupMembersAreSearchedWithMemberCachingOff() throws Exception {
        startLdap();
        ldap.add("dn: cn=Ops,ou=People,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: Ops",
                "uniqueMember: uid=alice,ou=People,dc=example,dc=com");
        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        ((LdapCorporateRepository) md.getCorporateRepositoryList()
                .getCorporateRepositoryByName(DomainUtility.LDAP_REPOSITORY)).setGroupMembersExpiryMillis(0);
        md.commit();
        md.destroy();
        Map members = new HashMap();
        // The member search fills the map keyed by member name, from LDAP rather than from a
        // cache.
        AuthorizationDomain.instance().getCorpGroupCollection().getGroupByName("Ops", true).searchMembers(members, "*", 0);
        // A single expected key, so the set's order does not matter.
        assertEquals(List.of("alice"), List.copyOf(members.keySet()));
    }

    /** Whether the domain store holds the user, without asking LDAP. */
    static boolean hasUser(String name) {
        // The iterator is raw; each element is a User compared by name, and a name absent from the
        // store returns false.
        for (Iterator it = AuthorizationDomain.instance().searchExistingUsers(null, false); it.hasNext();) {
            if (((User) it.next()).getName().equals(name)) return true;
        }
        return false;
    }
}
