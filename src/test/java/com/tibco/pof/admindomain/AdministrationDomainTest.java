package com.tibco.pof.admindomain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.PofDomains;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.EntityAlreadyExistsException;
import com.tibco.pof.entity.EntityStoreException;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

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

    File dir;

    @BeforeEach
    void homes() {
        dir = PofDomains.home(home, "dom");
        PofDomains.traHome(home);
    }

    @AfterEach
    void forget() {
        PofDomains.forget();
    }

    void store(String file, String domain, String data) throws Exception {
        Properties p = PofDomains.fileStore(dir, domain, data);
        p.setProperty("Machine", "localhost");
        PofDomains.write(dir, file, p);
    }

    @Test
    void installedDomainHoldsMachineApplicationAndConsoles() throws Exception {
        store("AuthorizationDomain.properties", "AUTH_dom", "auth.ser");
        store("AdministrationDomain.properties", "dom", "admin.ser");
        AuthorizationDomain.install();
        AdministrationDomain.install();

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

        assertThrows(EntityAlreadyExistsException.class, AdministrationDomain::installAdministrationDomain);
    }

    @Test
    void domainNameMayNotTakeTheAuthorizationPrefix() throws Exception {
        store("AdministrationDomain.properties", "AUTH_x", "admin.ser");
        assertThrows(EntityStoreException.class, AdministrationDomain::install);
        assertFalse(AdministrationDomain.isInstalled());
    }
}
