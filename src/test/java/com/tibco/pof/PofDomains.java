/*
 * Static helpers for the pof tests that act on process-wide state. They set the system properties
 * that point the process at a domain home and runtime home, and build DomainUtility command lines
 * and store properties with the fixed administrator login. write and forget clear
 * EntityStoreManager's cached properties so the next domain call reads the files again. The class
 * also starts the repository server process, and commits a user while collecting the resulting
 * notifications. Since all of this lives in system properties and static caches, tests call forget
 * after each one.
 */
package com.tibco.pof;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.notification.CreateEntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotificationListener;
import com.tibco.reposerver.RemoteJobsTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** Domains in a test's directory, with the store properties files the domain code reads, and the servers they use. */
public final class PofDomains {

    /**
     * Only static helpers, so no instances are made.
     */
    private PofDomains() { }

    /** Points this process at the domain under home; returns the domain's folder, made. */
    public static File home(Path home, String domain) {
        // These are system properties, so they stay set for every later test in the same process
        // until set again.
        System.setProperty("TIBCO_TRA_DOMAIN_HOME", home.toString());
        System.setProperty("TIBCO_DOMAIN_NAME", domain);
        File dir = home.resolve(domain).toFile();
        // The result of mkdirs is ignored, so a folder that already exists is accepted.
        dir.mkdirs();
        return dir;
    }

    /** Points this process's runtime home at home/tra, made; returns it. */
    public static File traHome(Path home) {
        File tra = home.resolve("tra").toFile();
        tra.mkdirs();
        System.setProperty("TIBCO_TRA_HOME", tra.getPath());
        return tra;
    }

    /** The store properties of the domain with its administrator admin, password secret. */
    public static Properties login(String domain) {
        return DomainUtility.login(domain, "admin", "secret");
    }

    /** The domain utility's command line for the domain under home, administrator admin, password secret, machine localhost. */
    public static String[] utility(Path home, String domain, String... more) {
        List<String> args = new ArrayList<>(List.of("DomainUtility", "-home", home.toString(), "-domain", domain,
                "-user", "admin", "-pw", "secret", "-machine", "localhost"));
        // Extra options follow the fixed ones, so a second "-user" given in more comes after the
        // first.
        args.addAll(List.of(more));
        return args.toArray(new String[0]);
    }

    /** The login's properties for a store in the Java-serialization file dir/data. */
    public static Properties fileStore(File dir, String domain, String data) {
        Properties p = login(domain);
        // This replaces the store implementation the login returned, so the domain keeps its
        // entities in the serialization file instead.
        p.setProperty("EntityStoreImplementation", "com.tibco.pof.entitystore.javaserialization.JavaSerializationEntityStore");
        p.setProperty("JAVA_SERIALIZATION_FILE_NAME", new File(dir, data).getPath());
        return p;
    }

    /** Writes the store properties to dir/file and makes this process read them again. */
    public static void write(File dir, String file, Properties p) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            p.store(out, null);
        }
        // The manager's cached properties are cleared after writing, so the next domain call reads
        // this file and not properties read earlier.
        EntityStoreManager.clearEntityStoreProperties();
    }

    /** Closes the domains this process opened and forgets the store properties it read. */
    public static void forget() {
        AdministrationDomain.destroy();
        EntityStoreManager.clearEntityStoreProperties();
    }

    /** A free port on 127.0.0.1. */
    public static int freePort() throws IOException {
        // The port is free only once the socket closes before returning, so another process could
        // still take it before the caller binds it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts the repository server stand-in "srv" on the bus at port bus, serving the folder repos
     * with the instance made beforehand (so that nobody waits for its discovery); returns it ready.
     */
    public static Process repoServer(Path repos, String instance, int bus) throws Exception {
        Files.createDirectories(repos);
        // The instance is made before the server starts, so the server serves it at once.
        RemoteJobsTest.instance(repos, instance);
        return RemoteJobsTest.launch(repos, "srv", bus);
    }

    /**
     * Adds the user bob to the installed authorization domain and commits, checking that the
     * committing thread was released by its own notification, not by the wait running out.
     * Returns the users the delivered transactions created: "relative URI local" (or "remote").
     */
    public static List<String> commitUser(long waitTimeout) throws Exception {
        // A synchronized list, since the listener and the committing thread both use it.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Every CreateEntityNotification in a delivered transaction is recorded by its relative
        // URI, tagged local or remote by the transaction.
        TransactionNotificationListener listener = t -> {
            for (Object n : t.getNotifications())
                if (n instanceof CreateEntityNotification)
                    seen.add(((Notification) n).getRelativeURI() + (t.isLocal() ? " local" : " remote"));
        };
        EntityListenerManager.addTransactionNotificationListener(listener);
        long start = System.currentTimeMillis();
        try {
            MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
            md.addUser("bob").setPassword("pw".toCharArray());
            md.commit();
            md.destroy();
        } finally {
            // Removal happens in finally, so a failed commit does not leave the listener on the
            // static manager for later tests.
            EntityListenerManager.removeTransactionNotificationListener(listener);
        }
        // The commit must finish in under half the wait: with a waitTimeout of 10000 ms, anything
        // at 5000 ms or more fails, which a wait that ran its full length would.
        assertTrue(System.currentTimeMillis() - start < waitTimeout / 2);
        return seen;
    }
}
