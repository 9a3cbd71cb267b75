/*
 * Installs the authorization domain at 5.1.3 and the administration domain, machine and
 * administrator at their first versions under a temporary domain home, then runs
 * MigrateDomain5_2's main in a child JVM against that home. It expects both domains to report
 * 5.2.0 afterwards, with the administration domain upgraded before the authorization domain.
 */
package com.tibco.pof.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.pof.PofDomains;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.testsupport.Mains;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MigrateDomain5_2 brings domains installed at their earliest versions to 5.2: the administration
 * domain first, then the authorization domain.
 */
class MigrateDomain5_2Test {

    @TempDir
    Path home;

    @AfterEach
    void forget() {
        // Runs after each test so that state PofDomains keeps about the domain home does not reach
        // the next test.
        PofDomains.forget();
    }

    @Test
    void upgradesBothDomainsTo5_2() throws Exception {
        File tra = PofDomains.traHome(home);
        // The domain properties are written first because the installs below work on the domain
        // named "dom" under this home.
        DomainUtility.writeProperties(PofDomains.utility(home, "dom"));
        AuthorizationDomain.install_5_1_3();
        AdministrationDomain.installAdministrationDomain();
        AdministrationDomain.installMachine();
        AdministrationDomain.installTIBCOAdministrator();
        // A null version shows the administration domain is at its earliest form before the
        // migration runs.
        assertNull(AdministrationDomain.instance().getDomainVersion());
        // Destroying the in-process instance means the version read after the run comes from a new
        // instance rather than this one.
        AdministrationDomain.destroy();

        // The child JVM gets the same domain home, domain name and TRA home as system properties,
        // so it migrates the domain installed above.
        Mains.Result r = Mains.runWith(home.toFile(), List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home,
                "-DTIBCO_DOMAIN_NAME=dom", "-DTIBCO_TRA_HOME=" + tra), MigrateDomain5_2.class);
        assertEquals(0, r.exitCode(), r.out());
        // Both messages must appear as consecutive lines in this order, so the administration
        // domain must finish before the authorization domain starts.
        assertTrue(r.out().contains("Administration Domain is upgraded successfully\nAuthorization Domain is upgraded successfully"), r.out());

        // Cleared so the instances read below are rebuilt from what the migration stored.
        EntityStoreManager.clearEntityStoreProperties();
        assertEquals("5.2.0", AdministrationDomain.instance().getDomainVersion());
        assertEquals("5.2.0", AuthorizationDomain.instance().getDomainVersion());
    }
}
