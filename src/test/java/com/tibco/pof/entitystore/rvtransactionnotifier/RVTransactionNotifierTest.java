/*
 * Runs two notifiers in one process over a single file-backed authorization store whose notifier
 * settings name a free local port. One notifier records a transaction and waits for it to come
 * back. The other waits for the commit number, and a transaction listener shared by both collects
 * what arrived from outside. The second test builds a store with only an SSL identity set and
 * expects the JMS-over-bus notifier to fail while loading its properties.
 */
package com.tibco.pof.entitystore.rvtransactionnotifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.PofDomains;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.notification.DeleteEntityNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.TransactionNotificationListener;
import com.tibco.pof.notification.UpdateEntityNotification;
import com.tibco.pof.notification.impl.DeleteEntityNotificationImpl;
import com.tibco.pof.notification.impl.TransactionNotificationImpl;
import com.tibco.pof.notification.impl.UpdateEntityNotificationImpl;
import com.tibco.pof.rendezvous.impl.TibrvJMSTransportConfigImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSSecurityException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers of one domain, each with its own notifier on the message bus: a committing thread
 * is released as soon as its own broadcast comes back, and the other server learns the changed
 * URIs and the commit number.
 */
class RVTransactionNotifierTest {

    @TempDir
    Path dir;

    @Test
    void commitIsBroadcastAndReleasesTheWaitingThread() throws Exception {
        // The same free port is given as the service and inside the daemon address set below; both
        // notifiers read these settings from the one store.
        int port = PofDomains.freePort();
        PofDomains.home(dir, "notify");
        // The store name carries the port, so each run gets its own store name under the temporary
        // folder.
        Properties p = PofDomains.fileStore(dir.toFile(), "notify" + port, "store.ser");
        p.setProperty("DomainImplementation", "com.tibco.pof.authorization.AuthorizationDomain");
        p.setProperty("notifier.rv.service", String.valueOf(port));
        p.setProperty("notifier.rv.daemon", "tcp:127.0.0.1:" + port);
        EntityStore store = EntityStoreManager.getEntityStore(p, EntityStoreManager.getAuthenticationContext(p));

        RVTransactionNotifier one = new RVTransactionNotifier();
        RVTransactionNotifier two = new RVTransactionNotifier();
        // Entries may be added from a thread other than the test's, so the list is synchronized
        // and the scan below holds its lock.
        List<TransactionNotification> seen = Collections.synchronizedList(new ArrayList<>());
        TransactionNotificationListener listener = seen::add;
        // Registered before init, so no broadcast can come back before the listener is in place.
        // It is removed in finally because the listener manager is static and would keep it past
        // the test.
        EntityListenerManager.addTransactionNotificationListener(listener);
        try {
            // Both notifiers are built on the same store, so they read the same service and daemon
            // settings.
            one.init(store);
            two.init(store);
            // The transaction carries one update, one delete and commit number 5; the remote side
            // checks each of these after the broadcast.
            TransactionNotificationImpl txn = new TransactionNotificationImpl("tid-1", new UserContext("admin"), true, null);
            txn.add(new UpdateEntityNotificationImpl(store, "pof:/com.tibco.pof.authorization.User/carol"));
            txn.add(new DeleteEntityNotificationImpl(store, "pof:/com.tibco.pof.authorization.User/dave"));
            txn.setCommitNumber(5);

            // The wait must end in under half of WAIT_TIMEOUT. That shows the thread was released
            // by its own message returning, not by the timeout running out.
            long start = System.currentTimeMillis();
            // rememberTransactionDetails comes first so the notifier can match the returning
            // broadcast to this transaction and hand back the very same object.
            one.rememberTransactionDetails(txn);
            assertSame(txn, one.waitForTransactionNotification(txn));
            assertTrue(System.currentTimeMillis() - start < RVTransactionNotifier.WAIT_TIMEOUT / 2);

            // The second notifier must see commit 5 within 10 seconds. Commit 6 never happens, so
            // a 200 ms wait for it times out and returns false.
            assertTrue(two.waitForNotificationOfCommit(5, 10000, null));
            assertFalse(two.waitForNotificationOfCommit(6, 200, null));

            TransactionNotification remote = null;
            // Polls every 20 ms for up to 5 seconds for a notification that isLocal reports as not
            // local, that is, one that came in over the bus.
            for (long end = System.currentTimeMillis() + 5000; remote == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                synchronized (seen) {
                    for (TransactionNotification t : seen)
                        if (!t.isLocal()) remote = t;
                }
            }
            // The remote copy must rebuild the ID, the user, the commit number and both entries,
            // each with its update or delete kind.
            assertEquals("tid-1", remote.getTransactionID());
            assertEquals("admin", remote.getAuthenticationContext().getUserName());
            assertEquals(5, remote.getCommitNumber());
            assertEquals(2, remote.getNotifications().size());
            assertTrue(remote.getNotification("pof:/com.tibco.pof.authorization.User/carol") instanceof UpdateEntityNotification);
            assertTrue(remote.getNotification("pof:/com.tibco.pof.authorization.User/dave") instanceof DeleteEntityNotification);
        } finally {
            // Cleanup runs even after a failed assertion: the listener leaves the shared manager,
            // finalize is called on both notifiers, and the store is destroyed last.
            EntityListenerManager.removeTransactionNotificationListener(listener);
            one.finalize();
            two.finalize();
            store.destroy();
        }
    }

    @Test
    void anSslIdentityWithoutAPasswordIsReportedToTheCaller() throws Exception {
        PofDomains.home(dir, "notify");
        Properties p = PofDomains.fileStore(dir.toFile(), "ems", "store.ser");
        p.setProperty("DomainImplementation", "com.tibco.pof.authorization.AuthorizationDomain");
        // Only the SSL identity is set, with no password for it. Loading the properties into the
        // transport config must therefore throw JMSSecurityException to the caller.
        p.setProperty("notifier.ems.ssl_identity", "client.p12");
        EntityStore store = EntityStoreManager.getEntityStore(p, EntityStoreManager.getAuthenticationContext(p));
        try {
            assertThrows(JMSSecurityException.class, () -> new RVOverJMSTransactionNotifier()
                    .loadEMSPropertyValues(new TibrvJMSTransportConfigImpl(), store));
        } finally {
            store.destroy();
        }
    }
}
