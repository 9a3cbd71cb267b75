/*
 * Installs the authorization domain into a fresh temporary home for each test and builds users,
 * roles and access control lists through the mutable domain. It then checks what authentication
 * and authorization answer. Setup writes the domain properties before each test, and teardown
 * forgets the loaded domains, so every install starts from an empty store. The tests also cover
 * removing role members through an iterator, refusing a second root role, roles that inherit
 * members from each other, a relation check that fails, and the hash algorithms of cookie
 * credentials.
 */
package com.tibco.pof.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.dd.authentication.HttpSessionAuthenticationConfiguration;
import com.tibco.pof.PofDomains;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.http.HttpSessionAuthenticationPlugIn;
import com.tibco.pof.authorization.impl.AccessControlListImpl;
import com.tibco.pof.authorization.impl.RoleImpl;
import com.tibco.pof.authorization.plugin.UsersGroupsPlugIn;
import com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig;
import com.tibco.pof.entity.EntityAlreadyExistsException;

import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The authorization domain installed on the Java-serialization file store: its built-in roles and
 * administrator, then a user, a role and an access control list added and checked in the same
 * process, as the administration server does.
 */
class AuthorizationDomainTest {

    @TempDir
    Path home;

    @BeforeEach
    void store() throws Exception {
        // Writes the properties PofDomains.utility builds for a domain named dom under the
        // temporary home, so the install calls in each test find where to store the domain.
        DomainUtility.writeProperties(PofDomains.utility(home, "dom"));
    }

    @AfterEach
    void forget() {
        // Drops the domains loaded in this process, so the next test sees nothing installed; the
        // first assertion of the first test relies on this.
        PofDomains.forget();
    }

    @Test
    void installedDomainAuthorizesThroughRolesAndAcls() throws Exception {
        // A fresh home has no domain yet, so install must run before instance or getMutableDomain.
        assertFalse(AuthorizationDomain.isInstalled());
        AuthorizationDomain.install();
        assertTrue(AuthorizationDomain.isInstalled());

        AuthDomain domain = AuthorizationDomain.instance();
        // The built-in administrator and the Guests role already exist right after install, before
        // any user is added.
        assertEquals("admin", AuthorizationDomain.getDomainAdministratorName());
        assertTrue(domain.getRootRole().getIsRoot());
        assertEquals("Guests", domain.getGuestRole().getName());

        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        User bob = md.addUser("bob");
        bob.setPassword("pw1".toCharArray());
        md.addUser("carol").setPassword("pw2".toCharArray());
        Role ops = md.addRole(RoleImpl.class, "Ops");
        ((UsersRoleMembershipConfig) ops.setMembershipConfig(UsersGroupsPlugIn.class)).addUser(bob);
        // The list is keyed by the URI built from the resource path and the operation, and
        // isAuthorized later finds it from the string apps/App1|Write.
        AccessControlList acl = md.addAccessControlList(AccessControlListImpl.class,
                AuthorizationDomain.getURI("apps/App1", "Write"));
        acl.addRole(ops);
        // Commit stores the users, the role and the list, and destroy then releases the mutable
        // copy; the checks below read the committed domain.
        md.commit();
        md.destroy();

        // Authentication compares the given password with the one set for that user, so bob with
        // carol's password is refused.
        assertTrue(new UserContext("bob", "pw1".toCharArray()).isAuthenticated());
        assertFalse(new UserContext("bob", "pw2".toCharArray()).isAuthenticated());
        // bob is granted through Ops, which the list names, while carol belongs to no role on the
        // list and is refused.
        assertTrue(AuthorizationManager.isAuthorized("apps/App1|Write", new UserContext("bob", "pw1".toCharArray())));
        assertFalse(AuthorizationManager.isAuthorized("apps/App1|Write", new UserContext("carol", "pw2".toCharArray())));
        // The administrator is a member of the super role, which every list grants.
        assertTrue(AuthorizationManager.isAuthorized("apps/App1|Write", new UserContext("admin", "secret".toCharArray())));
        // An operation with no list is denied.
        assertFalse(AuthorizationManager.isAuthorized("apps/App1|Admin", new UserContext("bob", "pw1".toCharArray())));

        // A second install on the same store throws, because the domain entity already exists.
        assertThrows(EntityAlreadyExistsException.class, AuthorizationDomain::install);
    }

    @Test
    void removingThroughTheValidUserNamesIteratorVisitsEveryName() throws Exception {
        AuthorizationDomain.install();
        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        UsersRoleMembershipConfig members = (UsersRoleMembershipConfig)
                md.addRole(RoleImpl.class, "Ops").setMembershipConfig(UsersGroupsPlugIn.class);
        for (String name : new String[] {"bob", "carol", "dave"}) {
            members.addUser(md.addUser(name));
        }
        // Removing each name through the iterator of valid names must also remove it from the
        // role, and must not skip any of the three, so the stored names end up empty.
        for (Iterator it = members.getValidUserNames().iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }
        // The failure message shows which names were left behind.
        assertTrue(members.getUserNames().isEmpty(), members.getUserNames().toString());
        md.destroy();
    }

    @Test
    void secondRootRoleIsRefused() throws Exception {
        AuthorizationDomain.install();
        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        RoleImpl ops = (RoleImpl) md.addRole(RoleImpl.class, "Ops");
        ops.setMembershipConfig(UsersGroupsPlugIn.class);
        // Install already made a root role, so marking Ops as root makes the commit throw
        // IllegalArgumentException.
        ops.setIsRoot(true);
        assertThrows(IllegalArgumentException.class, md::commit);
        md.destroy();
    }

    @Test
    void rolesInheritingBothWaysEndTheirChecks() throws Exception {
        AuthorizationDomain.install();
        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        md.addUser("bob").setPassword("pw1".toCharArray());
        RoleImpl parent = (RoleImpl) md.addRole(RoleImpl.class, "Parent");
        parent.setMembershipConfig(UsersGroupsPlugIn.class);
        // Parent takes its members from its children and the child takes its members from its
        // parents, which forms a cycle. Both checks below must still end, and they find no member,
        // since bob was added to neither role.
        parent.setInheritMembersFromChildren(true);
        RoleImpl child = (RoleImpl) parent.addRole(RoleImpl.class, "Child");
        child.setMembershipConfig(UsersGroupsPlugIn.class);
        child.setInheritMembersFromParents(true);
        assertFalse(parent.isAuthorized(new UserContext("bob", "pw1".toCharArray())));
        java.util.Map users = new java.util.HashMap();
        child.getAuthorizedUsers(users);
        assertTrue(users.isEmpty(), users.toString());
        md.destroy();
    }

    @Test
    void relationCheckThatFailsIsNotReportedValid() throws Exception {
        AuthorizationDomain.install();
        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        // Ops is created without setMembershipConfig, unlike the roles in the other tests, so the
        // check throws instead of answering true.
        RoleImpl ops = (RoleImpl) md.addRole(RoleImpl.class, "Ops");
        // no membership config yet, so the walk over its member roles fails
        assertThrows(RuntimeException.class, () -> ops.isValidChildOfRole(md.getRootRole()));
        md.destroy();
    }

    @Test
    void cookieCredentialsHashWithSha256AndStillReadStoredMd5() {
        // A credential made from only a password uses SHA-256, and so does the one the HTTP
        // session plug-in hands out after init with a default configuration.
        CookieCredential fresh = new CookieCredential("pw".toCharArray());
        assertEquals("SHA-256", fresh.getAlgorithm());
        HttpSessionAuthenticationPlugIn plugIn = new HttpSessionAuthenticationPlugIn();
        plugIn.init(new HttpSessionAuthenticationConfiguration());
        assertEquals("SHA-256", ((CookieCredential) plugIn.getCredential()).getAlgorithm());
        // The three-argument constructor selects MD5. Cutting this credential's string at its last
        // colon drops the trailing part, which gives the older stored form that the loop also
        // checks.
        String md5 = new CookieCredential("pw".toCharArray(), "MD5", false).toString();
        // each stored with its algorithm, and MD5 also in the older form without one
        for (String stored : new String[] {fresh.toString(), md5, md5.substring(0, md5.lastIndexOf(':'))}) {
            CookieCredential read = new CookieCredential();
            // readString has to recognise each of the three stored forms and restore the matching
            // hash, so the same password matches all of them.
            read.readString(stored);
            assertTrue(read.matchPassword("pw".toCharArray()), stored);
        }
    }
}
