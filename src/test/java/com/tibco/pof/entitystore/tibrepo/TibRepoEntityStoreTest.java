package com.tibco.pof.entitystore.tibrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.AtomicTransactionNotifierImpl;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.notification.CreateEntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotificationListener;
import com.tibco.repo.FileRepoServer;
import com.tibco.reposerver.RepoServer;
import com.tibco.testsupport.LocalRepos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The authorization domain installed on the repository store, over a local-file instance and over
 * an instance of the stand-in server on the bus: entities become repository nodes, a commit comes
 * back through the store's commit listener as this process's own transaction, which releases the
 * committing thread, and the reopened domain reads the user back.
 */
class TibRepoEntityStoreTest {

    @TempDir
    Path home;

    Process server;

    @AfterEach
    void forget() {
        AdministrationDomain.destroy();
        EntityStoreManager.clearEntityStoreProperties();
        if (server != null)
            server.destroy();
    }

    @Test
    void domainOnALocalInstance() throws Exception {
        installCommitAndReopen(LocalRepos.create(home.resolve("repo"), "auth"));
    }

    @Test
    void domainOnAServerInstance() throws Exception {
        Path repos = Files.createDirectories(home.resolve("repos"));
        InstanceInfo ii = new InstanceInfo();
        ii.setProperty("instanceName", "auth");
        FileRepoServer.createNewInstance(repos.toString(), 0, ii);
        int bus;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            bus = s.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), RepoServer.class.getName(), "RepoServer",
                "-repo.directory", repos.toString(), "-repo.serverName", "srv", "-rv.daemon", "tcp:" + bus)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = out.readLine(); line == null || !line.endsWith("ready"); line = out.readLine())
            assertNotNull(line, "server ended before it was ready");
        Thread drain = new Thread(() -> {
            try {
                out.transferTo(Writer.nullWriter());
            } catch (IOException e) {
                // the server ended
            }
        });
        drain.setDaemon(true);
        drain.start();
        installCommitAndReopen("tibcr://auth:server=srv:daemon=tcp:" + bus + ":discoveryTime=1");
    }

    void installCommitAndReopen(String url) throws Exception {
        System.setProperty("TIBCO_TRA_DOMAIN_HOME", home.toString());
        System.setProperty("TIBCO_DOMAIN_NAME", "rdom");
        File dir = home.resolve("rdom").toFile();
        dir.mkdirs();
        Properties p = new Properties();
        p.setProperty("Domain", "rdom");
        p.setProperty("EntityStoreImplementation", TibRepoEntityStore.class.getName());
        p.setProperty(TibRepoEntityStore.TIB_REPO_URL_PROPERTY_NAME, url);
        p.setProperty(TibRepoEntityStore.TIB_REPO_ROOT_PROPERTY_NAME, "/pof");
        p.setProperty("DomainImplementation", AuthorizationDomain.class.getName());
        p.setProperty("UserID", "admin");
        p.setProperty("Credential", new PasswordCredential("secret".toCharArray()).getEncryptedText());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "AuthorizationDomain.properties"))) {
            p.store(out, null);
        }
        EntityStoreManager.clearEntityStoreProperties();

        AuthorizationDomain.install();
        assertTrue(AuthorizationDomain.isInstalled());
        TibRepoEntityStore store = (TibRepoEntityStore) ((InternalEntity)
                AuthorizationDomain.instance().getRootRole()).getEntityStore();
        assertTrue(store.getTransactionNotifier() instanceof TibRepoTransactionNotifierImpl);
        int before = store.getLastCommitNumber();

        // The users each transaction notification creates, and whether it came as this process's own.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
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
            EntityListenerManager.removeTransactionNotificationListener(listener);
        }
        // The committing thread was released by its own commit event, not by the wait running out.
        assertTrue(System.currentTimeMillis() - start < AtomicTransactionNotifierImpl.WAIT_TIMEOUT / 2);
        assertTrue(store.getLastCommitNumber() > before);
        assertTrue(seen.stream().anyMatch(s -> s.endsWith("/bob local")), seen.toString());

        // Reopened, the domain reads the user back from the repository nodes.
        AdministrationDomain.destroy();
        EntityStoreManager.clearEntityStoreProperties();
        assertEquals("bob", AuthorizationDomain.instance().getUserByName("bob").getName());
    }
}
