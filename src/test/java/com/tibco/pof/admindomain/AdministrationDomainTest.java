/*
 * Installs the administration and authorization domains through DomainUtility.create into the
 * temporary home on the file store. It then checks the installed machine, product, application,
 * console and the store each domain records for the other. It also checks that creating an
 * existing domain leaves its files untouched, and that a name with the AUTH_ prefix is refused.
 * Each test starts from a fresh runtime home and forgets the opened domains and cached properties
 * afterwards.
 */
package com.tibco.pof.admindomain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.pof.PofDomains;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.EntityAlreadyExistsException;
import com.tibco.pof.entity.EntityStoreException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The administration domain installed next to its authorization domain on the Java-serialization
 * file store: the current machine with the administrator product, the administrator application
 * and the console model.
 */
class AdministrationDomainTest {

    @TempDir
    Path home;

    @BeforeEach
    void homes() {
        // Every test needs the runtime home's system property set before it creates a domain.
        PofDomains.traHome(home);
    }

    @AfterEach
    void forget() {
        // Clears the static domain and store properties so the next test does not see this test's
        // domain.
        PofDomains.forget();
    }

    @Test
    void installedDomainHoldsMachineApplicationAndConsoles() throws Exception {
        // One create installs both domains, with the fixed administrator login and localhost as
        // the machine.
        DomainUtility.create(PofDomains.utility(home, "dom"));

        assertTrue(AdministrationDomain.isInstalled());
        assertTrue(AdministrationDomain.isTIBCOAdministratorInstalled());
        AdminDomain domain = AdministrationDomain.instance();
        assertEquals("5.4.0", domain.getDomainVersion());
        Machine machine = domain.getCurrentMachine();
        assertEquals("localhost", machine.getMachineName());
        assertEquals("127.0.0.0", machine.getNetwork());
        assertNotNull(machine.getProductByType(AdministrationDomain.ADMINISTRATION_SERVER_COMPONENT_TYPE));
        assertNotNull(domain.getAdminServerDeploymentConfiguration());
        assertEquals("Authorization",
                ConsoleFactory.getAuthorizationConsole(domain).getName());
        // Each domain records the other's store.
        assertNotNull(AuthorizationDomain.instance().getEntityStoreConfigurationByName("dom"));

        // A second install of the same administration domain fails because its entities already
        // exist.
        assertThrows(EntityAlreadyExistsException.class, AdministrationDomain::installAdministrationDomain);
    }

    @Test
    void existingDomainKeepsItsFiles() throws Exception {
        DomainUtility.create(PofDomains.utility(home, "dom"));
        Path auth = home.resolve("dom/" + DomainUtility.AUTHORIZATION_PROPERTIES);
        Path admin = home.resolve("dom/" + DomainUtility.ADMINISTRATION_PROPERTIES);
        String authBefore = Files.readString(auth), adminBefore = Files.readString(admin);
        // The open domain and cached properties are dropped, so the second create has to read the
        // files written by the first.
        PofDomains.forget();

        assertThrows(EntityAlreadyExistsException.class,
                () -> DomainUtility.create(PofDomains.utility(home, "dom", "-user", "other")));
        assertEquals(authBefore, Files.readString(auth));
        assertEquals(adminBefore, Files.readString(admin));
    }

    @Test
    void domainNameMayNotTakeTheAuthorizationPrefix() throws Exception {
        // AUTH_ is the prefix the authorization domain's store name uses, so the create fails and
        // nothing is installed.
        assertThrows(EntityStoreException.class, () -> DomainUtility.create(PofDomains.utility(home, "AUTH_x")));
        assertFalse(AdministrationDomain.isInstalled());
    }
}
