package com.tibco.pof.entitystore.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.PofDomains;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.User;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.rvtransactionnotifier.RVTransactionNotifier;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The authorization domain installed on the database store over the PostgreSQL server (URL, user
 * and password from the settings pof.db.url, pof.db.user and pof.db.password; by default the
 * database and user pof that .ci/run makes on 127.0.0.1): the store creates its own tables, the domain opens on them, and a commit comes back through the bus
 * notifier, which releases the committing thread and raises the store's commit number.
 */
class DBEntityStoreTest {

    @TempDir
    Path home;

    static final String URL = System.getProperty("pof.db.url", "jdbc:postgresql://127.0.0.1:5432/pof");
    static final String USER = System.getProperty("pof.db.user", "pof");
    static final String PASSWORD = System.getProperty("pof.db.password", "pof");

    @AfterEach
    void forget() {
        PofDomains.forget();
    }

    @Test
    void domainInstalledOnTheDatabaseAndCommitNotified() throws Exception {
        int port = PofDomains.freePort();
        // The tables and sequence an earlier run left go first.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            c.createStatement().execute("DROP OWNED BY CURRENT_USER");
        }
        File dir = PofDomains.home(home, "dbdom");
        Properties p = PofDomains.login("dbdom");
        p.setProperty("EntityStoreImplementation", DBEntityStore.class.getName());
        p.setProperty(DBEntityStore.DB_DRIVER, "org.postgresql.Driver");
        p.setProperty(DBEntityStore.DB_DSN, URL);
        p.setProperty(DBEntityStore.DB_USER, USER);
        p.setProperty(DBEntityStore.DB_PWD, PASSWORD);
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

        // A query that fails closes its statement; the caller releases the connection.
        Statement[] made = new Statement[1];
        try (Connection raw = DriverManager.getConnection(URL, USER, PASSWORD)) {
            JdbcConnection jc = new JdbcConnection(null, raw) {
                public Statement createStatement() throws SQLException { return made[0] = super.createStatement(); }
            };
            assertThrows(EntityStoreException.class, () -> new UriQueryEntityIterator(store, null, Object.class, jc, "SELECT nothing"));
            assertTrue(made[0].isClosed());
        }

        // A name search the database refuses (a pattern ending in its escape character) fails as
        // the entity search does; a type with no table yet has no names.
        AuthDomain domain = AuthorizationDomain.instance();
        assertThrows(EntityStoreException.class, () -> store.searchEntityNames(User.class, "*\\", domain));
        assertFalse(store.searchEntityNames(Machine.class, "*", domain).hasNext());

        // Reopened, the domain reads the user back from the tables the store created.
        PofDomains.forget();
        assertEquals("bob", AuthorizationDomain.instance().getUserByName("bob").getName());
    }
}
