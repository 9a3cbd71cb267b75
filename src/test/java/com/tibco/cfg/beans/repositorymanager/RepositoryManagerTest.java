package com.tibco.cfg.beans.repositorymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.cfg.client.TestConsole;
import com.tibco.infra.repository.InstanceInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository manager bean on a local directory: listing, and creating, cloning, editing and
 * deleting instances through the factory calls its actions make.
 */
class RepositoryManagerTest {

    @TempDir
    Path dir;

    @AfterEach
    void logout() {
        TestConsole.stop();
    }

    static List<String> instances(ServerItem server) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < server.getChildCount(); i++) {
            names.add(((InstanceItem) server.getChildAt(i)).getInfo().getProperty("instanceName"));
        }
        return names;
    }

    @Test
    void listsAndManagesLocalInstances() throws Exception {
        TestConsole.createInstance(dir, "beta");
        TestConsole.createInstance(dir, "alpha");
        Properties p = TestConsole.localProperties(dir);
        TestConsole.start(p);
        RepositoryManager manager = new RepositoryManager();
        SwingUtilities.invokeAndWait(() -> TestConsole.open(manager));
        for (int i = 0; i < 100 && !manager.hasLocal(); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertTrue(manager.hasLocal());
        TreeNode root = (TreeNode) manager.getTreeView().getModel().getRoot();
        ServerItem local = (ServerItem) root.getChildAt(0);
        assertEquals("Local Repositories", local.getTitle());
        assertEquals(List.of("alpha", "beta"), instances(local));

        // Create, as CreateAction does after its dialog, then list again.
        InstanceInfo created = new InstanceInfo();
        created.setProperty("instanceName", "gamma");
        created.setProperty("fileType", "BIN");
        created.setProperty("dirName", dir.toString());
        manager.getFactory().createNewInstance(null, null, created, null);
        // Clone, as CloneAction's runner does.
        InstanceInfo copy = new InstanceInfo();
        copy.setProperty("instanceName", "delta");
        copy.setProperty("dirName", dir.toString());
        manager.getFactory().copyInstance(null, ((InstanceItem) local.getChildAt(0)).getInfo(), copy);
        SwingUtilities.invokeAndWait(() -> {
            try {
                manager.requeryLocal();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(List.of("alpha", "beta", "delta", "gamma"), instances(local));
        assertTrue(Files.exists(dir.resolve("delta.dat")));

        // Edit and delete, as EditAction and DeleteAction do.
        InstanceItem gamma = (InstanceItem) local.getChildAt(3);
        gamma.getInfo().setProperty("displayName", "Gamma");
        manager.getFactory().modifyInstance(null, gamma.getInfo());
        gamma.updateTitle();
        assertEquals("Gamma", gamma.getTitle());
        manager.getFactory().deleteInstance(null, ((InstanceItem) local.getChildAt(0)).getInfo());
        SwingUtilities.invokeAndWait(() -> {
            try {
                manager.requeryLocal();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertFalse(instances(local).contains("alpha"));
        assertEquals("Gamma", ((InstanceItem) local.getChildAt(2)).getInfo().getProperty("displayName"));
    }
}
