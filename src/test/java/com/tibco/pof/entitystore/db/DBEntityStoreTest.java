package com.tibco.pof.entitystore.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.PofDomains;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.rvtransactionnotifier.RVTransactionNotifier;

import java.io.File;
import java.nio.file.Path;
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
        PofDomains.forget();
    }

    @Test
    void domainInstalledOnTheDatabaseAndCommitNotified() throws Exception {
        int port = PofDomains.freePort();
        String url = "jdbc:h2:mem:pof" + port + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
        File dir = PofDomains.home(home, "dbdom");
        Properties p = PofDomains.login("dbdom");
        p.setProperty("EntityStoreImplementation", DBEntityStore.class.getName());
        p.setProperty(DBEntityStore.DB_DRIVER, "org.h2.Driver");
        p.setProperty(DBEntityStore.DB_DSN, url);
        p.setProperty(DBEntityStore.DB_USER, "sa");
        p.setProperty(DBEntityStore.DB_PWD, "sa");
        p.setProperty(DBEntityStore.TABLENAME_DOMAIN_PREFIX, "A");
        p.setProperty("DomainImplementation", AuthorizationDomain.class.getName());
        p.setProperty("notifier.rv.service", String.valueOf(port));
        p.setProperty("notifier.rv.daemon", "tcp:127.0.0.1:" + port);
        PofDomains.write(dir, "AuthorizationDomain.properties", p);

        AuthorizationDomain.install();
        assertTrue(AuthorizationDomain.isInstalled());
        DBEntityStore store = (DBEntityStore) ((InternalEntity)
                AuthorizationDomain.instance().getRootRole()).getEntityStore();
        assertTrue(store.getTransactionNotifier() instanceof RVTransactionNotifier);
        int before = store.getLastCommitNumber();

        // Released by its own broadcast, which carries the user's creation.
        List<String> seen = PofDomains.commitUser(RVTransactionNotifier.WAIT_TIMEOUT);
        assertTrue(store.getLastCommitNumber() > before);
        assertTrue(seen.stream().anyMatch(s -> s.contains("/bob ")), seen.toString());

        // Reopened, the domain reads the user back from the tables the store created.
        PofDomains.forget();
        assertEquals("bob", AuthorizationDomain.instance().getUserByName("bob").getName());
    }
}
