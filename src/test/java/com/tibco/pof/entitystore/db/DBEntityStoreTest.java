package com.tibco.pof.entitystore.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.rvtransactionnotifier.RVTransactionNotifier;
import com.tibco.pof.notification.CreateEntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotificationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The authorization domain installed on the database store over an in-process database in its
 * PostgreSQL mode: the store
 * creates its own tables, the domain opens on them, and a commit comes back through the bus
 * notifier, which releases the committing thread and raises the store's commit number.
 */
class DBEntityStoreTest {

    @TempDir
    Path home;

    @AfterEach
    void forget() {
        AdministrationDomain.destroy();
        EntityStoreManager.clearEntityStoreProperties();
    }

    @Test
    void domainInstalledOnTheDatabaseAndCommitNotified() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String url = "jdbc:h2:mem:pof" + port + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
        System.setProperty("TIBCO_TRA_DOMAIN_HOME", home.toString());
        System.setProperty("TIBCO_DOMAIN_NAME", "dbdom");
        File dir = home.resolve("dbdom").toFile();
        dir.mkdirs();
        Properties p = new Properties();
        p.setProperty("Domain", "dbdom");
        p.setProperty("EntityStoreImplementation", DBEntityStore.class.getName());
        p.setProperty(DBEntityStore.DB_DRIVER, "org.h2.Driver");
        p.setProperty(DBEntityStore.DB_DSN, url);
        p.setProperty(DBEntityStore.DB_USER, "sa");
        p.setProperty(DBEntityStore.DB_PWD, "sa");
        p.setProperty(DBEntityStore.TABLENAME_DOMAIN_PREFIX, "A");
        p.setProperty("DomainImplementation", AuthorizationDomain.class.getName());
        p.setProperty("notifier.rv.service", String.valueOf(port));
        p.setProperty("notifier.rv.daemon", "tcp:127.0.0.1:" + port);
        p.setProperty("UserID", "admin");
        p.setProperty("Credential", new PasswordCredential("secret".toCharArray()).getEncryptedText());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "AuthorizationDomain.properties"))) {
            p.store(out, null);
        }
        EntityStoreManager.clearEntityStoreProperties();

        AuthorizationDomain.install();
        assertTrue(AuthorizationDomain.isInstalled());
        DBEntityStore store = (DBEntityStore) ((InternalEntity)
                AuthorizationDomain.instance().getRootRole()).getEntityStore();
        assertTrue(store.getTransactionNotifier() instanceof RVTransactionNotifier);
        int before = store.getLastCommitNumber();

        // The changes each transaction notification carries when it is delivered.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        TransactionNotificationListener listener = t -> {
            for (Object n : t.getNotifications())
                if (n instanceof CreateEntityNotification) seen.add(((Notification) n).getRelativeURI());
        };
        EntityListenerManager.addTransactionNotificationListener(listener);
        long start = System.currentTimeMillis();
        try {
            MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
            md.addUser("bob").setPassword("pw".toCharArray());
            md.commit();
            md.destroy();
        } finally {
            EntityListenerManager.removeTransactionNotificationListener(listener);
        }
        // The committing thread was released by its own broadcast, not by the wait running out.
        assertTrue(System.currentTimeMillis() - start < RVTransactionNotifier.WAIT_TIMEOUT / 2);
        assertTrue(store.getLastCommitNumber() > before);
        assertTrue(seen.stream().anyMatch(uri -> uri.endsWith("/bob")), seen.toString());

        // Reopened, the domain reads the user back from the tables the store created.
        AdministrationDomain.destroy();
        EntityStoreManager.clearEntityStoreProperties();
        assertEquals("bob", AuthorizationDomain.instance().getUserByName("bob").getName());
    }
}
