/*
 * Exercises the repository client API on a local instance named "demo", created afresh in a
 * temporary directory before each test. Clients are opened from URL strings through `RepoFactory`,
 * and the tests check commit and rollback, commit listeners, global variables, the lock file that
 * allows one writer, renames, commit numbers, reservations held by expired clients, and the type
 * of a document.
 */
package com.tibco.infra.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.objectapi.RepoDocument;
import com.tibco.repo.FileRepoServer;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The RepoClient API on a local instance, opened through RepoFactory as the tools do it. */
class RepoClientTest {
    @TempDir
    Path dir;

    /**
     * The instance path and its options are joined by a colon, for example `dir +
     * "/demo:userName=alice"`; several options are themselves separated by colons.
     */
    private String url(String options) {
        return dir + "/demo:" + options;
    }

    /**
     * Each test gets a new "demo" instance in its own directory; the factory is destroyed once the
     * instance exists.
     */
    @BeforeEach
    void createInstance() throws Exception {
        Properties p = new Properties();
        p.setProperty("repoFactory.localInstanceDir", dir.toString());
        p.setProperty("repoFactory.instanceFilter", "local");
        RepoFactory factory = new RepoFactory(p);
        factory.createNewInstance(null, factory.makeDefaultedInstanceInfo(null, "demo"), null);
        assertEquals("demo", factory.getKnownInstances()[0].getName());
        factory.destroy();
    }

    @Test
    void readChangeCommitRollbackAndListen() throws Exception {
        RepoClient client = RepoFactory.newClient(url("userName=alice"));
        List<Integer> events = new ArrayList<>();
        // Collects the types of the committed events; rollbacks are ignored.
        client.addCommitListener(new RepoCommitListener() {
            public void onCommitEvent(RepoEvent[] e) {
                for (RepoEvent ev : e)
                    events.add(ev.getType());
            }

            public void onRollbackEvent(RepoEvent[] e) {
            }
        });
        client.createDirectory(new GlobalName("/a"));
        Assoc data = new Assoc();
        data.put("color", "red");
        client.createObject(new GlobalName("/a/obj"), data);
        client.setGlobalVar("Color", "blue");
        client.commit();
        assertTrue(events.contains(RepoEvent.NODE_CREATED));

        RepoObjectNode obj = (RepoObjectNode) client.getNode("/a/obj");
        // The change is discarded by the rollback, so reading the node again still gives red.
        obj.setDataValue("color", "green");
        client.rollback();
        assertEquals("red", ((RepoObjectNode) client.getNode("/a/obj")).getDataValue("color"));
        client.destroy();

        // A second client sees the committed data and the global variable.
        RepoClient reader = RepoFactory.newClient(url("userName=bob"));
        assertEquals("red", ((RepoObjectNode) reader.getNode("/a/obj")).getDataValue("color"));
        assertEquals("blue", reader.getGlobalVar("Color"));
        reader.destroy();
        // Opening a missing instance gives null rather than an exception.
        assertNull(RepoFactory.newClient(dir + "/missing:userName=bob"));
    }

    @Test
    void instanceLockFileKeepsOneWriter() throws Exception {
        File lock = dir.resolve("demo.lck").toFile();
        RepoClient alice = RepoFactory.newClient(url("userName=alice"));
        // Opening alone creates no lock file; the first write does.
        assertFalse(lock.exists());
        alice.createDirectory(new GlobalName("/a"));
        assertTrue(lock.exists());
        // While the lock is held, opening read-write fails outright, whereas a plain open succeeds
        // but fails on its first write.
        assertThrows(InstanceLockedException.class,
            () -> RepoFactory.newClient(url("userName=bob:typeAccess=CLIENT_USAGE_READ_WRITE")));
        RepoClient bob = RepoFactory.newClient(url("userName=bob"));
        assertThrows(InstanceLockedException.class, () -> bob.createDirectory(new GlobalName("/b")));
        bob.destroy();
        RepoClient reader = RepoFactory.newClient(url("typeAccess=CLIENT_USAGE_READ_ONLY"));
        assertTrue(reader.isReadOnly());
        reader.destroy();
        // After the commit and destroy of the writer the lock file is gone.
        alice.commit();
        alice.destroy();
        assertFalse(lock.exists());
    }

    @Test
    void renameOntoExistingNodeFails() throws Exception {
        RepoClient client = RepoFactory.newClient(url("userName=alice"));
        client.createDirectory(new GlobalName("/a"));
        client.createObject(new GlobalName("/a/one"), new Assoc());
        client.createObject(new GlobalName("/a/two"), new Assoc());
        client.commit();
        // Renaming onto an existing name throws `NodeExistsException`.
        assertThrows(NodeExistsException.class,
            () -> client.getNode("/a/one").renameNode(new GlobalName("/a/two")));
        client.destroy();
    }

    @Test
    void waitForCommitWaitsForTheNextCommit() throws Exception {
        RepoClient client = RepoFactory.newClient(url("userName=alice"));
        // `next` is the current commit number plus one, which the single commit below should
        // reach.
        int next = client.getCommitNumber() + 1;
        // With no commit, the wait gives up after 200 ms and returns false.
        assertFalse(client.waitForCommit(next, 200));
        client.createDirectory(new GlobalName("/a"));
        client.commit();
        assertEquals(next, client.getCommitNumber());
        assertTrue(client.waitForCommit(next, 200));
        client.destroy();
    }

    @Test
    void aNameUnderANodeOfAnExpiredClientIsReserved() throws Exception {
        FileRepoServer server = new FileRepoServer(dir.toString(), "demo");
        server.setInstanceOwner("test");
        // A 200 ms lock timeout makes the reservation of "gone" expire during the 400 ms sleep.
        server.setLockTimeout(200);
        String gone = server.getClientId("gone", 3);
        server.reserveDirs(new GlobalName[] {new GlobalName("/a")}, gone, null);
        Thread.sleep(400);
        String next = server.getClientId("next", 3);
        // Reserving the name beneath the expired client's `/a` returns two entries.
        assertEquals(2, server.reserveDirs(new GlobalName[] {new GlobalName("/a/b")}, next, null).length);
        server.dropClientId(next, 3);
    }

    @Test
    void globalVariablesAreSubstituted() throws Exception {
        RepoClient client = RepoFactory.newClient(url("userName=alice"));
        client.setGlobalVar("Color", "blue");
        Assoc data = new Assoc();
        // With substitution, `%%Color%%` is replaced by the global variable, giving "blue-x";
        // without it the raw text returns, and an unknown variable throws.
        data.put("color", "%%Color%%-x");
        data.put("bad", "%%Nope%%");
        client.createObject(new GlobalName("/sub"), data);
        client.commit();
        RepoObjectNode obj = (RepoObjectNode) client.getNode("/sub");
        assertEquals("blue-x", obj.getDataValue("color", true));
        assertEquals("%%Color%%-x", obj.getDataValue("color", false));
        assertThrows(VariableNotFoundException.class, () -> obj.getDataValue("bad", true));
        client.destroy();
    }

    @Test
    void documentUnderTheClassPathLoadsAsAClassDocument() throws Exception {
        RepoClient client = RepoFactory.newClient(url("userName=alice"));
        // The empty braces make an anonymous subclass; a path under the class tree should give the
        // type "class".
        RepoDocument document = new RepoDocument(client, "/tibco/public/class/ae/test", null) { };
        assertEquals("class", document.getDocumentType());
        client.destroy();
    }
}
