package com.tibco.pof.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.testsupport.Mains;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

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
        AdministrationDomain.destroy();
        EntityStoreManager.clearEntityStoreProperties();
    }

    void store(File dir, String file, String domain, String data, Class<?> type) throws Exception {
        Properties p = new Properties();
        p.setProperty("Domain", domain);
        p.setProperty("DomainImplementation", type.getName());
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
    void upgradesBothDomainsTo5_2() throws Exception {
        System.setProperty("TIBCO_TRA_DOMAIN_HOME", home.toString());
        System.setProperty("TIBCO_DOMAIN_NAME", "dom");
        File tra = home.resolve("tra").toFile();
        tra.mkdirs();
        System.setProperty("TIBCO_TRA_HOME", tra.getPath());
        File dir = home.resolve("dom").toFile();
        dir.mkdirs();
        store(dir, "AuthorizationDomain.properties", "AUTH_dom", "auth.ser", AuthorizationDomain.class);
        store(dir, "AdministrationDomain.properties", "dom", "admin.ser", AdministrationDomain.class);
        EntityStoreManager.clearEntityStoreProperties();
        AuthorizationDomain.install_5_1_3();
        AdministrationDomain.installAdministrationDomain();
        AdministrationDomain.installMachine();
        AdministrationDomain.installTIBCOAdministrator();
        assertNull(AdministrationDomain.instance().getDomainVersion());
        AdministrationDomain.destroy();

        Mains.Result r = Mains.runWith(home.toFile(), List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home,
                "-DTIBCO_DOMAIN_NAME=dom", "-DTIBCO_TRA_HOME=" + tra), MigrateDomain5_2.class);
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("Administration Domain is upgraded successfully\nAuthorization Domain is upgraded successfully"), r.out());

        EntityStoreManager.clearEntityStoreProperties();
        assertEquals("5.2.0", AdministrationDomain.instance().getDomainVersion());
        assertEquals("5.2.0", AuthorizationDomain.instance().getDomainVersion());
    }
}
