/*
 * Installs the authorization domain on the repository entity store, once over a local-file
 * repository and once over a repository server process started for the test, and runs the same
 * install, commit and reopen sequence on both. install writes a properties file that points the
 * store at the given URL under root /pof. installCommitAndReopen then checks that the commit
 * number rises, commits a role with two members and reads it back through a fresh domain instance.
 * Two further tests check that a read-only properties request does not change the URL that later
 * requests see, and that names of a type stored inside other entities can still be searched.
 */
package com.tibco.pof.entitystore.tibrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.PofDomains;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RolePlugIn;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.impl.RoleImpl;
import com.tibco.pof.authorization.plugin.UsersGroupsPlugIn;
import com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.AtomicTransactionNotifierImpl;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.testsupport.LocalRepos;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The authorization domain installed on the repository store, over a local-file instance and over
 * an instance of the stand-in server on the bus: entities become repository nodes, a commit comes
 * back through the store's commit listener as this process's own transaction, which releases the
 * committing thread; then a role is added with two users, which takes and releases the locks of the
 * entities it changes, and a second domain instance reads the users and the role back.
 */
class TibRepoEntityStoreTest {

    @TempDir
    Path home;

    /**
     * Set only by the server test; it stays null otherwise, which is why the cleanup checks for
     * null.
     */
    Process server;

    /**
     * Runs after every test. It calls PofDomains.forget, the same call used below to reopen the
     * domain, then stops the server if one was started.
     */
    @AfterEach
    void forget() {
        PofDomains.forget();
        if (server != null)
            server.destroy();
    }

    @Test
    void domainOnALocalInstance() throws Exception {
        installCommitAndReopen(LocalRepos.create(home.resolve("repo"), "auth"));
    }

    @Test
    void readOnlyRequestLeavesTheStoreUrlOfLaterRequests() throws Exception {
        File dir = PofDomains.home(home, "rdom");
        Properties p = PofDomains.login("rdom");
        p.setProperty(TibRepoEntityStore.TIB_REPO_URL_PROPERTY_NAME, "localrepo@" + home.resolve("repo"));
        PofDomains.write(dir, "AuthorizationDomain.properties", p);

        // The plain request returns the URL as written, and the request with the final true flag
        // returns one that carries a :typeAccess= part. A third plain request must still equal the
        // first, so the added part never reaches the properties that later requests get.
        String url = EntityStoreManager.getEntityStoreProperties("AuthorizationDomain.properties")
                .getProperty(TibRepoEntityStore.TIB_REPO_URL_PROPERTY_NAME);
        assertTrue(EntityStoreManager.getEntityStoreProperties("AuthorizationDomain.properties", null, true)
                .getProperty(TibRepoEntityStore.TIB_REPO_URL_PROPERTY_NAME).contains(":typeAccess="));
        assertEquals(url, EntityStoreManager.getEntityStoreProperties("AuthorizationDomain.properties")
                .getProperty(TibRepoEntityStore.TIB_REPO_URL_PROPERTY_NAME));
    }

    @Test
    void domainOnAServerInstance() throws Exception {
        // The server is started on a free port, and the URL names that port as its daemon.
        int bus = PofDomains.freePort();
        server = PofDomains.repoServer(home.resolve("repos"), "auth", bus);
        installCommitAndReopen("tibcr://auth:server=srv:daemon=tcp:" + bus + ":discoveryTime=1");
    }

    @Test
    void searchesNamesOfATypeWithNoDirectoryOfItsOwn() throws Exception {
        // Role plug-ins are kept inside their roles, so no directory of the type exists.
        install(LocalRepos.create(home.resolve("repo"), "auth"));
        assertTrue(AuthorizationDomain.instance().searchEntityNames(RolePlugIn.class, "*").hasNext());
    }

    /**
     * Writes the properties (this store class, the URL, root /pof and the domain class) and
     * installs the domain. It returns the store behind the root role; the cast fails if the domain
     * is backed by any other store class.
     */
    TibRepoEntityStore install(String url) throws Exception {
        File dir = PofDomains.home(home, "rdom");
        Properties p = PofDomains.login("rdom");
        p.setProperty("EntityStoreImplementation", TibRepoEntityStore.class.getName());
        p.setProperty(TibRepoEntityStore.TIB_REPO_URL_PROPERTY_NAME, url);
        p.setProperty(TibRepoEntityStore.TIB_REPO_ROOT_PROPERTY_NAME, "/pof");
        p.setProperty("DomainImplementation", AuthorizationDomain.class.getName());
        PofDomains.write(dir, "AuthorizationDomain.properties", p);

        AuthorizationDomain.install();
        assertTrue(AuthorizationDomain.isInstalled());
        return (TibRepoEntityStore) ((InternalEntity)
                AuthorizationDomain.instance().getRootRole()).getEntityStore();
    }

    void installCommitAndReopen(String url) throws Exception {
        // The repository store must use its own notifier class, not another notifier
        // implementation.
        TibRepoEntityStore store = install(url);
        assertTrue(store.getTransactionNotifier() instanceof TibRepoTransactionNotifierImpl);
        // The commit number is recorded first so the commit below can be shown to advance it.
        int before = store.getLastCommitNumber();

        // Released by its own commit event; the user's creation came as this process's own.
        List<String> seen = PofDomains.commitUser(AtomicTransactionNotifierImpl.WAIT_TIMEOUT);
        assertTrue(store.getLastCommitNumber() > before);
        // Each entry is an entity name followed by a space and the local flag, so an entry ending
        // in /bob local means the creation of bob came back flagged as local.
        assertTrue(seen.stream().anyMatch(s -> s.endsWith("/bob local")), seen.toString());

        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        // One commit creates carol, the role Ops and its users-and-groups membership listing bob
        // and carol; bob exists from the commitUser call above.
        md.addUser("carol").setPassword("pw".toCharArray());
        Role ops = md.addRole(RoleImpl.class, "Ops");
        UsersRoleMembershipConfig members = (UsersRoleMembershipConfig) ops.setMembershipConfig(UsersGroupsPlugIn.class);
        members.addUser("bob");
        members.addUser("carol");
        md.commit();
        // The mutable domain is destroyed only after its commit has returned.
        md.destroy();

        // Reopened, the domain reads the users and the role back from the repository nodes.
        PofDomains.forget();
        assertEquals("carol", AuthorizationDomain.instance().getUserByName("carol").getName());
        UsersRoleMembershipConfig read = (UsersRoleMembershipConfig)
                AuthorizationDomain.instance().getRoleByName("Ops").getMembershipConfig();
        // Compared as sets, so the order in which member names come back does not matter.
        assertEquals(Set.of("bob", "carol"), Set.copyOf(read.getValidUserNames()));
    }
}
