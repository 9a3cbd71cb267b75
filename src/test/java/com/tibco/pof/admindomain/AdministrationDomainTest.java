package com.tibco.pof.admindomain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.entity.EntityAlreadyExistsException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entitystore.EntityStoreManager;

import java.io.File;
import java.io.FileOutputStream;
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
        System.setProperty("TIBCO_TRA_DOMAIN_HOME", home.toString());
        System.setProperty("TIBCO_DOMAIN_NAME", "dom");
        File tra = home.resolve("tra").toFile();
        tra.mkdirs();
        System.setProperty("TIBCO_TRA_HOME", tra.getPath());
        dir = home.resolve("dom").toFile();
        dir.mkdirs();
        EntityStoreManager.clearEntityStoreProperties();
    }

    @AfterEach
    void forget() {
        AdministrationDomain.destroy();
        EntityStoreManager.clearEntityStoreProperties();
    }

    void store(String file, String domain, String data) throws Exception {
        Properties p = new Properties();
        p.setProperty("Domain", domain);
        p.setProperty("Machine", "localhost");
        p.setProperty("EntityStoreImplementation", "com.tibco.pof.entitystore.javaserialization.JavaSerializationEntityStore");
        p.setProperty("JAVA_SERIALIZATION_FILE_NAME", new File(dir, data).getPath());
        p.setProperty("UserID", "admin");
        p.setProperty("Credential", new PasswordCredential("secret".toCharArray()).getEncryptedText());
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            p.store(out, null);
        }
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
