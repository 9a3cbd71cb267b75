/*
 * Exercises the Context singleton against a fresh local instance. Before each test, login creates
 * the work instance in a temp directory, starts TestConsole with properties that make work the
 * default localFile instance, and logout stops the console afterwards. The tests check that client
 * changes keep the session dirty until clearDirty keeps or drops them, and that a held lock makes
 * getClient throw once and then give a read-only client until a higher hint takes the lock. They
 * also check that preferences persist under the user's node across release and reopen.
 */
package com.tibco.cfg.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.testsupport.LocalRepos;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session behind the console on a local instance: opening the client, the dirty state with
 * save and restore, the instance lock and the user's preferences.
 */
class ContextTest {

    @TempDir
    Path dir;

    Context context;

    @BeforeEach
    void login() throws Exception {
        LocalRepos.create(dir, "work");
        Properties p = LocalRepos.properties(dir);
        p.setProperty("repoFactory.defaultInstanceName", "work");
        p.setProperty("repoFactory.defaultInstanceType", "localFile");
        TestConsole.start(p);
        context = Context.getInstance();
    }

    @AfterEach
    void logout() {
        TestConsole.stop();
    }

    /**
     * Looks a node up by name with all four flags false and counts both a null result and
     * NodeNotFoundException as absent; ConsoleJobsTest uses it too.
     */
    static boolean exists(RepoClient client, String name) throws Exception {
        try {
            return client.getNode(new GlobalName(name), false, false, false, false) != null;
        } catch (NodeNotFoundException e) {
            return false;
        }
    }

    @Test
    void changesMakeTheSessionDirtyUntilSavedOrRestored() throws Exception {
        assertEquals("work", context.getFactory().getKnownInstances()[0].getProperty("instanceName"));
        RepoClient client = context.getClient();
        // The client is cached, so a second call returns the same object until release.
        assertSame(client, context.getClient());
        assertFalse(context.isDirty());

        client.createDirectory(new GlobalName("/kept"));
        assertTrue(context.isDirty());
        // clearDirty(true) keeps the changes and clearDirty(false) drops them; both reset the
        // flag, and the reopened client shows which one happened.
        context.clearDirty(true);
        assertFalse(context.isDirty());

        client.createDirectory(new GlobalName("/dropped"));
        assertTrue(context.isDirty());
        context.clearDirty(false);
        assertFalse(context.isDirty());
        context.release();

        RepoClient reopened = context.getClient();
        assertTrue(exists(reopened, "/kept"));
        assertFalse(exists(reopened, "/dropped"));
    }

    @Test
    void aLockedInstanceOpensReadOnlyUntilTheLockIsBroken() throws Exception {
        RepoFactory other = new RepoFactory(LocalRepos.properties(dir));
        // A second factory opens work as user other with hint 3 and holds it for the whole test.
        RepoClient holder = other.newClient("other", null, other.getInstanceByName("work", "localFile"), 3);
        try {
            // The first getClient fails with the lock exception and marks the context locked, and
            // the next call returns a read-only client.
            assertThrows(InstanceLockedException.class, () -> context.getClient());
            assertTrue(context.isClientLocked());
            assertTrue(context.getClient().isReadOnly());

            // With hint 5 over the holder's 3, the next open gets a writable client and clears the
            // locked flag, after which getClientHint reads 3.
            context.setClientHint(5);
            RepoClient client = context.getClient();
            assertFalse(client.isReadOnly());
            assertFalse(context.isClientLocked());
            assertEquals(3, context.getClientHint());
        } finally {
            holder.destroy();
            other.destroy();
        }
    }

    @Test
    void changedPreferencesAreWrittenToTheUsersNode() throws Exception {
        context.getClient();
        // Saving with nothing set leaves preferences clean, while setting one and saving marks
        // them dirty, so clearDirty(true) is still needed to store them.
        context.savePreferences();
        assertFalse(context.isPreferencesDirty());

        context.setPreference("EditorBounds", "1,2,3,4");
        context.savePreferences();
        assertTrue(context.isPreferencesDirty());
        context.clearDirty(true);
        context.release();

        context.getClient();
        assertEquals("1,2,3,4", context.getPreference("EditorBounds"));
        // Preferences live under the Default users path for tester.
        assertNotNull(context.getClient().getNode(new GlobalName("/tibco/users/Default/tester/preferences"), false, false, false, false));
    }

    @Test
    void preferencesSetBeforeTheClientOpensAreSavedWithTheStoredOnes() throws Exception {
        context.getClient();
        context.setPreference("Kept", "yes");
        context.savePreferences();
        context.clearDirty(true);
        context.release();

        // Set after release with no client open, the save must keep the stored Kept value, which
        // the reopened session still returns.
        context.setPreference("EditorBounds", "1,2,3,4");
        context.savePreferences();
        context.clearDirty(true);
        context.release();

        context.getClient();
        assertEquals("1,2,3,4", context.getPreference("EditorBounds"));
        assertEquals("yes", context.getPreference("Kept"));
    }
}
