/*
 * Starts the console in this JVM and then drives its Swing windows from the main thread as a user
 * would, printing one result line after each step. The `frame`, `find`, `await` and `row` helpers
 * poll until a window, component or tree row appears. The `act`, `create` and `newDirectory`
 * helpers run editor actions inside `invokeAndWait`. Actions that open a modal dialog are posted
 * with `invokeLater` (through `later`, `clickLater` or directly), so this thread stays free to
 * find that dialog and answer it. The steps depend on their order, since each one works on the
 * repository state the earlier steps left behind.
 */
package com.tibco.cfg.client;

import com.tibco.cfg.beans.genericeditor.GenericEditor;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Runs the console from its own start on a display and drives it as a user would, through its
 * actions, menus and dialogs: the repository editor's jobs, the error dialog, the Window menu and
 * the sample editor, the repository manager's instance actions, Close Session and a login through
 * the login dialog onto a locked instance, then Exit; or, given the directory of a remote server
 * as args[2], the login to a remote instance and the manager's actions on that server. Prints one line per check; ConsoleJobsTest runs it in a child JVM under
 * Xvfb, with args[1] a scratch directory.
 */
public final class ConsoleDriver {

    /** The repository manager's title, as its Window menu item shows it. */
    static final String MANAGER = ResourceBundle.getBundle("com.tibco.cfg.beans.repositorymanager.Bundle").getString("Title");

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ConsoleDriver() {
    }

    /**
     * `args[1]` is a scratch directory for files and local instances; a third argument, when
     * present, is the directory of the served instances and switches to the remote run.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        // The console's own start; its frame may show up only later, which is why `frame()` below
        // polls for it.
        ConfigurationManager.main(new String[] { "cfg" });
        // With a third argument only the remote flow runs, and none of the local steps below are
        // reached.
        if (args.length > 2) {
            remote(new File(args[2]));
            return;
        }
        ConfigurationManager manager = ConfigurationManager.getInstance();
        // `frame()` waits until the editor is attached, so the printed title is the final one
        // rather than the default.
        ConfigurationFrame frame = frame();
        System.out.println("frame " + frame.getTitle());
        GenericEditor editor = find(frame, GenericEditor.class);
        JTree tree = find(editor, JTree.class);

        // The directory "made" is created first, because every later step on the editor addresses
        // nodes under it.
        newDirectory(editor, tree, "made");
        SwingUtilities.invokeAndWait(() -> System.out.println("dirty " + manager.isDirty()));
        SwingUtilities.invokeAndWait(() -> System.out.println("saved " + manager.save()));
        // "dropped" is created after the save and undone by `restore`, so afterwards the instance
        // holds `/made` but not `/dropped`.
        newDirectory(editor, tree, "dropped");
        SwingUtilities.invokeAndWait(() -> System.out.println("restored " + manager.restore()));
        // The text of the status bar's first field after the restore.
        SwingUtilities.invokeAndWait(() -> System.out.println("status " + frame.getStatusBar().getStatusText(frame.getStatusBar().getStatusAt(0))));

        // Each attribute kind, then a rename and a value edit of existing nodes.
        create(editor, tree, GenericEditor.NEW_OBJECT_ACTION, "o", null, "made");
        // Arguments after the value are the titles from the repository root down to the parent;
        // for example, string `s` with value `v` is created under `made/o`.
        create(editor, tree, GenericEditor.NEW_STRING_ACTION, "s", "v", "made", "o");
        create(editor, tree, GenericEditor.NEW_ASSOCIATION_ACTION, "a", null, "made", "o");
        create(editor, tree, GenericEditor.NEW_STRING_ACTION, "in", "x", "made", "o", "a");
        create(editor, tree, GenericEditor.NEW_GLOBAL_NAME_ACTION, "n", "/made", "made", "o");
        create(editor, tree, GenericEditor.NEW_BYTE_ARRAY_ACTION, "b", null, "made", "o");
        // `EDIT_ACTION` on an existing node renames it and, when a value is given, replaces its
        // value; `s` becomes `s2` with `v2`, and next `o` becomes `obj` while its data stays.
        create(editor, tree, GenericEditor.EDIT_ACTION, "s2", "v2", "made", "o", "s");
        create(editor, tree, GenericEditor.EDIT_ACTION, "obj", null, "made", "o");
        System.out.println("data " + data("/made/obj"));

        // A byte attribute loaded from a file and saved to another.
        Files.write(new File(dir, "in.bin").toPath(), new byte[] { 1, 2, 0, -1 });
        // `later` selects `made/obj/b` and posts the action, because the file chooser is modal and
        // `invokeAndWait` would block until it closed.
        later(editor, GenericEditor.LOAD_FILE_ACTION, "made", "obj", "b");
        choose(new File(dir, "in.bin"));
        later(editor, GenericEditor.SAVE_FILE_ACTION, "made", "obj", "b");
        choose(new File(dir, "out.bin"));
        System.out.println("bytes " + Arrays.toString(Files.readAllBytes(new File(dir, "out.bin").toPath())));

        // Copy and paste into the same directory gives a copy; cut and paste moves.
        act(editor, tree, GenericEditor.COPY_ACTION, "made", "obj");
        act(editor, tree, GenericEditor.PASTE_ACTION, "made");
        act(editor, tree, GenericEditor.CUT_ACTION, "made", "Copy of obj");
        act(editor, tree, GenericEditor.PASTE_ACTION);
        // Expected true, false, true: the copy moved to the root, left made, and kept obj's data.
        System.out.println("pasted " + exists("/Copy of obj") + " " + exists("/made/Copy of obj")
            + " " + data("/Copy of obj").equals(data("/made/obj")));

        // Export a node to an XML file, delete it, and import the file back.
        File xml = new File(dir, "made.xml");
        // Exports made and its subtree to made.xml through the file chooser, before the delete
        // removes them.
        later(editor, GenericEditor.EXPORT_ACTION, "made");
        choose(xml);
        act(editor, tree, GenericEditor.DELETE_ACTION, "made");
        System.out.println("deleted " + !exists("/made"));
        later(editor, GenericEditor.IMPORT_ACTION);
        choose(xml);
        // The import asks in a dialog whose title starts with "Confirm", and Yes To All is pressed
        // there.
        clickLater(await(w -> w instanceof Dialog && title(w).startsWith("Confirm")), "Yes To All");
        // Waits up to 50 × 100 ms for every dialog to close, so the import has finished before
        // `/made/obj` is read.
        for (int i = 0; i < 50 && Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Dialog && w.isShowing()); i++) {
            Thread.sleep(100);
        }
        // This time `b` holds the four loaded bytes, because the export ran after the load.
        System.out.println("imported " + data("/made/obj"));

        // The error dialog, from loading a file that is not there.
        later(editor, GenericEditor.LOAD_FILE_ACTION, "made", "obj", "b");
        choose(new File(dir, "missing.bin"));
        Window error = await(w -> w instanceof Dialog && title(w).endsWith("Error"));
        // Copy puts the error's text on the system clipboard; the 300 ms pause lets the posted
        // click run before the clipboard is read.
        clickLater(error, "Copy");
        Thread.sleep(300);
        // Asking for the string flavor returns an Object that holds a String, hence the cast.
        String clip = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        System.out.println("error " + clip.contains("FileNotFoundException"));
        clickLater(error, "OK");
        SwingUtilities.invokeAndWait(() -> System.out.println("saved " + manager.save()));

        // The Window menu switches to the sample editor, which sets the dirty flag and the status
        // bar; it is then undocked into its own frame and listed in the windows dialog.
        SwingUtilities.invokeAndWait(() -> item(frame, "Window", "Sample Editor").doClick());
        SwingUtilities.invokeAndWait(() -> item(frame, "Sample", "Set Dirty").doClick());
        SwingUtilities.invokeAndWait(() -> System.out.println("sample " + frame.getTitle() + "|" + manager.isDirty()
            + "|" + frame.getStatusBar().getStatusText(frame.getStatusBar().getStatusAt(0))));
        SwingUtilities.invokeAndWait(() -> item(frame, "Sample", "Clear Dirty").doClick());
        SwingUtilities.invokeAndWait(() -> item(frame, "Window", "Undock").doClick());
        // `invokeLater`, because Windows... opens a modal dialog that the next line has to wait
        // for.
        SwingUtilities.invokeLater(() -> item(frame, "Window", "Windows...").doClick());
        // The windows dialog's title ends with "- Windows", and its JList holds one entry per
        // console window.
        JList<?> windows = find((Container) await(w -> title(w).endsWith("- Windows")), JList.class);
        // After the undock two frames are expected, with two list entries and the dirty flag
        // cleared by Clear Dirty.
        SwingUtilities.invokeAndWait(() -> System.out.println("windows " + manager.getFrames().size() + " "
            + windows.getModel().getSize() + " " + manager.isDirty()));

        // The repository manager: create, clone, edit and delete local instances.
        SwingUtilities.invokeAndWait(() -> item(frame, "Window", MANAGER).doClick());
        // Instances of the local server are kept as .dat files in `dir`, which `manage` lists at
        // its end.
        manage(frame, "Local Repositories", dir);
        // Configure discovery: OK on a missing directory, No to the warning, then closing the window is no OK.
        SwingUtilities.invokeLater(() -> item(frame, "Server", "Configure discovery").doClick());
        Window browse = await(w -> w instanceof Dialog && title(w).startsWith("Configure the local"));
        // The directory is typed into the JTextField nested inside the dialog's `DirectoryField`.
        JTextField missing = find(find((Container) browse, com.tibco.cfg.utils.DirectoryField.class), JTextField.class);
        SwingUtilities.invokeAndWait(() -> missing.setText(new File(dir, "missing").getPath()));
        clickLater(browse, "OK");
        // No answers the warning about the missing directory, and the dialog stays open for the
        // close below.
        clickLater(await(w -> w instanceof Dialog && title(w).equals("Repository Discovery")), "No");
        Thread.sleep(300);
        // Closing is sent as a `WINDOW_CLOSING` event on the event thread, as the window manager
        // would send it, rather than by disposing the dialog.
        SwingUtilities.invokeLater(() -> browse.dispatchEvent(new WindowEvent(browse, WindowEvent.WINDOW_CLOSING)));
        // Waits up to 50 × 100 ms for the dialog to disappear, so that `isOk` is read after the
        // close.
        for (int i = 0; i < 50 && browse.isShowing(); i++) {
            Thread.sleep(100);
        }
        // `getMethod` finds the public `isOk`, and `setAccessible` lets it be invoked even when
        // the dialog's class itself is not public.
        java.lang.reflect.Method isOk = browse.getClass().getMethod("isOk");
        isOk.setAccessible(true);
        System.out.println("browse " + isOk.invoke(browse));
        // Close Session brings up the login dialog, which `login` awaits; it is posted because
        // that dialog is modal.
        SwingUtilities.invokeLater(() -> item(frame, "File", "Close Session").doClick());
        login(new File(dir, "more"));
        // `exit` runs on the event thread; the test expects the JVM to end with status 0.
        SwingUtilities.invokeAndWait(() -> manager.exit());
    }

    /**
     * After Close Session: the login dialog lists the instances found in the local directory; the
     * discovery settings point it at the directory more, whose instance "other" a second client
     * holds locked; the login with user and password there meets the locked prompt and breaks
     * the lock.
     */
    static void login(File more) throws Exception {
        // The login dialog found here stays in use through the whole method, and its list is
        // re-read after the directory change.
        Window login = await(w -> w instanceof LoginDialog);
        JComboBox<?> repos = find((Container) login, JComboBox.class);
        // "work" is the instance in the scratch directory; `listed` waits until discovery has
        // shown it.
        System.out.println("discovered " + listed(repos, "work"));
        // Button texts here come from the console's bundle, so the lookup matches whatever locale
        // the bundle gives.
        clickLater(login, Bundle.getInstance().getString("LoginDialog.AdvancedText"));
        Window advanced = await(w -> w instanceof AdvancedDialog);
        JTextField directory = find(find((Container) advanced, com.tibco.cfg.utils.DirectoryField.class), JTextField.class);
        SwingUtilities.invokeAndWait(() -> directory.setText(more.getPath()));
        clickLater(advanced, "OK");
        // Once the directory points at more, the list should hold only "other", and the console
        // property should name that directory.
        System.out.println("requeried " + listed(repos, "other") + " "
            + ConfigurationManager.getInstance().getProperties().getProperty("repoFactory.localInstanceDir"));
        // The factory is built from the console's properties, which now point at more, so
        // `getInstanceByName` finds "other" there.
        RepoFactory factory = new RepoFactory(ConfigurationManager.getInstance().getProperties());
        RepoClient holder = factory.newClient("holder", null, factory.getInstanceByName("other", "localFile"), 3);
        try {
            // JPasswordField is a JTextField too, so it is excluded to get the user field.
            JTextField user = find((Container) login, JTextField.class, f -> !(f instanceof JPasswordField));
            JPasswordField password = find((Container) login, JPasswordField.class);
            SwingUtilities.invokeAndWait(() -> {
                user.setText("tester");
                password.setText("secret");
            });
            clickLater(login, Bundle.getInstance().getString("LoginDialog.ConnectText"));
            Window locked = await(w -> w instanceof LockedDialog);
            // The locked prompt's text should name the client that holds the instance.
            System.out.println("locked " + find((Container) locked, JTextArea.class).getText().contains("holder"));
            clickLater(locked, Bundle.getInstance().getString("LockedDialog.BreakText"));
            // Waits up to 100 × 100 ms until the login dialog is gone and the new session's frame
            // exists.
            for (int i = 0; i < 100 && (login.isShowing() || ConfigurationManager.getInstance().getFrames().isEmpty()); i++) {
                Thread.sleep(100);
            }
            ConfigurationFrame frame = frame();
            JTree tree = find(find(frame, GenericEditor.class), JTree.class);
            RepoClient client = Context.getInstance().getClient();
            SwingUtilities.invokeAndWait(() -> System.out.println("login " + Context.getInstance().getName() + " "
                + tree.getModel().getChild(tree.getModel().getRoot(), 0) + " " + client.isReadOnly()));
        } finally {
            // The second client and its factory are destroyed even when a step above throws.
            holder.destroy();
            factory.destroy();
        }
    }

    /** The instance names in the login's list, once it holds the one named. */
    static List<Object> listed(JComboBox<?> repos, String name) throws Exception {
        // Polls up to 100 times at 100 ms; each pass rebuilds the names on the event thread, and
        // the last list is returned even if the name never appeared.
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < 100 && !names.contains(name); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                names.clear();
                for (int j = 0; j < repos.getItemCount(); j++) {
                    // The combo box holds `InstanceInfo` entries, and their "instanceName"
                    // property is the name shown in the printed list.
                    names.add(((InstanceInfo) repos.getItemAt(j)).getProperty("instanceName"));
                }
            });
        }
        return names;
    }

    /**
     * Logs in through the login dialog to the instance "rem" that discovery finds on a remote
     * server, whose directory is served, saves a new directory there, then works on that server's
     * instances in the repository manager.
     */
    static void remote(File served) throws Exception {
        Window login = await(w -> w instanceof LoginDialog);
        JComboBox<?> repos = find((Container) login, JComboBox.class);
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] found = { false };
        for (int i = 0; i < 100 && !found[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                // Stops at the first entry named "rem" and selects it, so Connect logs in to that
                // instance.
                for (int j = 0; j < repos.getItemCount() && !found[0]; j++) {
                    found[0] = "rem".equals(((InstanceInfo) repos.getItemAt(j)).getProperty("instanceName"));
                    if (found[0]) {
                        repos.setSelectedIndex(j);
                    }
                }
            });
        }
        // Connect is clicked even if "rem" was never found, and `frame()` then waits on whatever
        // session opens.
        clickLater(login, "Connect");
        ConfigurationManager manager = ConfigurationManager.getInstance();
        ConfigurationFrame frame = frame();
        GenericEditor editor = find(frame, GenericEditor.class);
        JTree tree = find(editor, JTree.class);
        // The first child of the tree root should be the remote instance "rem".
        SwingUtilities.invokeAndWait(() -> System.out.println("remote " + tree.getModel().getChild(tree.getModel().getRoot(), 0)));
        newDirectory(editor, tree, "far");
        SwingUtilities.invokeAndWait(() -> System.out.println("saved " + manager.save()));
        SwingUtilities.invokeAndWait(() -> item(frame, "Window", MANAGER).doClick());
        // The remote server appears in the manager under the name "srv", and its instance files
        // live in the served directory.
        manage(frame, "srv", served);
        SwingUtilities.invokeAndWait(() -> manager.exit());
    }

    static ConfigurationFrame frame() throws Exception {
        // Up to 200 × 100 ms, or about 20 s; `getInstance` can still be null while the console is
        // starting.
        for (int i = 0; i < 200 && (ConfigurationManager.getInstance() == null
                || ConfigurationManager.getInstance().getFrames().isEmpty()); i++) {
            Thread.sleep(100);
        }
        ConfigurationFrame frame = (ConfigurationFrame) ConfigurationManager.getInstance().getFrames().get(0);
        // The frame shows up before its editor is attached; until then its title ends with the default.
        String unattached = Bundle.getInstance().getString("ConfigurationEditor.DefaultTitle");
        // Waits up to a further 20 s until the title no longer ends with the bundle's default.
        for (int i = 0; i < 200 && frame.getTitle().endsWith(unattached); i++) {
            Thread.sleep(100);
        }
        return frame;
    }

    /** In the repository manager, creates, clones, edits and deletes instances of a server. */
    static void manage(ConfigurationFrame frame, String server, File dir) throws Exception {
        // The first JTree in the frame is the manager's tree of servers and instances.
        JTree instances = find(frame, JTree.class);
        // Selecting the server's row is what Create Instance in the Server menu acts on.
        row(instances, server);
        SwingUtilities.invokeLater(() -> item(frame, "Server", "Create Instance").doClick());
        newInstance("fresh");
        row(instances, "fresh");
        // Clone acts on the selected instance, here "fresh", which `row` selected just before.
        SwingUtilities.invokeLater(() -> item(frame, "Instance", "Clone").doClick());
        newInstance("copy");
        row(instances, "copy");
        SwingUtilities.invokeLater(() -> item(frame, "Instance", "Edit").doClick());
        Window edit = await(w -> w instanceof Dialog && title(w).equals("Edit Instance"));
        // `find` tests the fields in depth-first order, so the counter makes the predicate true
        // only for the second JTextField.
        int[] field = { 0 };
        // The second field is the display name, after the encoding.
        JTextField display = find((Container) edit, JTextField.class, f -> ++field[0] == 2);
        SwingUtilities.invokeAndWait(() -> display.setText("Copied"));
        clickLater(edit, "OK");
        row(instances, "Copied");
        // "fresh" is selected again for the delete; afterwards only the renamed clone and the
        // server's first instance remain.
        row(instances, "fresh");
        SwingUtilities.invokeLater(() -> item(frame, "Instance", "Delete").doClick());
        clickLater(await(w -> w instanceof Dialog && title(w).equals("Delete Instance")), "Delete");
        // Waits up to 50 × 100 ms for fresh.dat to leave the disk before the files are listed.
        for (int i = 0; i < 50 && new File(dir, "fresh.dat").exists(); i++) {
            Thread.sleep(100);
        }
        settle();
        String[] files = dir.list((d, n) -> n.endsWith(".dat"));
        // `dir.list` returns names in no fixed order, so they are sorted for a stable line such as
        // `[copy.dat, work.dat]`.
        Arrays.sort(files);
        System.out.println("instances " + Arrays.toString(files));
        // Prints the children of the server's node by their titles; the clone shows its display
        // name "Copied".
        SwingUtilities.invokeAndWait(() -> {
            TreeModel model = instances.getModel();
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                Object node = model.getChild(model.getRoot(), i);
                if (node.toString().equals(server)) {
                    List<Object> listed = new ArrayList<>();
                    for (int j = 0; j < model.getChildCount(node); j++) {
                        listed.add(model.getChild(node, j));
                    }
                    System.out.println("listed " + listed);
                }
            }
        });
    }

    static void newDirectory(GenericEditor editor, JTree tree, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Row 0 is selected, so the new directory goes under the node at the top of the tree.
            tree.setSelectionRow(0);
            editor.getAction(GenericEditor.NEW_DIRECTORY_ACTION).actionPerformed(null);
            // The action starts an in-place edit; the name is typed into the cell editor's text
            // field, and `stopEditing` commits it, all in one event-thread task.
            Component cell = (Component) tree.getCellEditor();
            find((Container) cell, JTextField.class).setText(name);
            tree.stopEditing();
        });
    }

    /** Runs a new-node or edit action on the path and fills in the cell editor's name and value. */
    static void create(GenericEditor editor, JTree tree, String action, String name, String value, String... path)
            throws Exception {
        // `act` selects the path and runs the action, which leaves the tree's cell editor open for
        // the name and value.
        act(editor, tree, action, path);
        SwingUtilities.invokeAndWait(() -> {
            Container cell = (Container) tree.getCellEditor();
            JTextField title = find(cell, JTextField.class);
            title.setText(name);
            if (value != null) {
                // The value goes into the first text field other than the name field.
                find(cell, JTextField.class, f -> f != title).setText(value);
            }
            tree.stopEditing();
        });
    }

    /** Selects the node under the repository root by its titles and runs the action. */
    static void act(GenericEditor editor, JTree tree, String action, String... path) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            TreeModel model = tree.getModel();
            // The walk starts at the first child of the model root, the repository root node, so
            // an empty path selects that node.
            Object node = model.getChild(model.getRoot(), 0);
            TreePath p = new TreePath(new Object[] { model.getRoot(), node });
            for (String name : path) {
                // The path is expanded so that the node's children are loaded and visible before
                // they are searched.
                tree.expandPath(p);
                for (int i = 0; i < model.getChildCount(node); i++) {
                    Object child = model.getChild(node, i);
                    // A name such as "o" matches the title "o" or "o ..." but never "obj".
                    if (child.toString().equals(name) || child.toString().startsWith(name + " ")) {
                        node = child;
                        break;
                    }
                }
                p = p.pathByAddingChild(node);
            }
            tree.setSelectionPath(p);
            editor.getAction(action).actionPerformed(null);
        });
    }

    /** As act, for actions that open a modal dialog. */
    static void later(GenericEditor editor, String action, String... path) throws Exception {
        JTree tree = find(editor, JTree.class);
        // `EXPAND_ACTION` serves only to select the path on the event thread before the real
        // action is posted.
        act(editor, tree, GenericEditor.EXPAND_ACTION, path);
        SwingUtilities.invokeLater(() -> editor.getAction(action).actionPerformed(null));
    }

    static void choose(File file) throws Exception {
        // The chooser's dialog is found as any showing Dialog that contains a JFileChooser.
        JFileChooser chooser = find((Container) await(w -> w instanceof Dialog
            && find((Container) w, JFileChooser.class) != null), JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            // `approveSelection` acts as the approve button would, closing the dialog with that
            // file.
            chooser.approveSelection();
        });
        for (int i = 0; i < 50 && chooser.isShowing(); i++) {
            Thread.sleep(100);
        }
        // After the chooser closes, 300 ms more lets the action that reads or writes the file run.
        Thread.sleep(300);
    }

    static void newInstance(String name) throws Exception {
        Window dialog = await(w -> w instanceof Dialog && title(w).equals("Create Instance"));
        // The name field is the first field that is editable and still empty.
        JTextField field = find((Container) dialog, JTextField.class, f -> f.isEditable() && f.getText().isEmpty());
        SwingUtilities.invokeAndWait(() -> field.setText(name));
        clickLater(dialog, "OK");
        // The Edit Instance dialog that follows is accepted as it stands.
        clickLater(await(w -> w instanceof Dialog && title(w).equals("Edit Instance")), "OK");
        settle();
    }

    /** Waits until the instances the actions list again, later on the event queue, are in the tree. */
    static void settle() throws Exception {
        // The pause gives the manager time to start its query thread before the loop looks for it.
        Thread.sleep(300);
        // Waits while any thread named "RepositoryManager.query" is alive.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("RepositoryManager.query"))) {
            Thread.sleep(100);
        }
        // An empty task on the event queue runs after every update posted before it, so the tree
        // holds the new list once this returns.
        SwingUtilities.invokeAndWait(() -> { });
    }

    static void row(JTree tree, String title) throws Exception {
        // Up to 50 × 100 ms; if the title never appears as a row, an `IllegalStateException` is
        // thrown.
        for (int tries = 0; tries < 50; tries++) {
            boolean[] found = { false };
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    // Expanding a row adds its children to the row count, so nested rows are
                    // visited in the same pass.
                    tree.expandRow(i);
                    if (tree.getPathForRow(i).getLastPathComponent().toString().equals(title)) {
                        tree.setSelectionRow(i);
                        found[0] = true;
                        return;
                    }
                }
            });
            if (found[0]) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no row " + title);
    }

    static JMenuItem item(JFrame frame, String menu, String text) {
        // The menu is matched by exact text and the item by prefix; a null item text is skipped.
        JMenu m = find(frame.getJMenuBar(), JMenu.class, x -> menu.equals(x.getText()));
        return find(m, JMenuItem.class, x -> x.getText() != null && x.getText().startsWith(text));
    }

    static boolean exists(String name) {
        try {
            // Any exception, whether for a missing node or another failure, makes the node count
            // as absent.
            Context.getInstance().getClient().getNode(new GlobalName(name), false, false, false, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String data(String name) throws Exception {
        // The node is read through the current session's client; its data is printed through
        // `String.valueOf`.
        return String.valueOf(((com.tibco.infra.repository.RepoObjectNode) Context.getInstance().getClient()
            .getNode(new GlobalName(name), false, false, false, true)).getData());
    }

    static String title(Window w) {
        // Windows that are neither a Dialog nor a Frame count as untitled.
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
    }

    /**
     * Looks about every 100 ms for up to 100 rounds; each round returns the first showing window
     * that matches, in the order of `Window.getWindows`.
     */
    static Window await(Predicate<Window> p) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && p.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no such window");
    }

    static void clickLater(Window window, String text) {
        // The button is matched by its exact text; if none matches, `b::doClick` throws a
        // `NullPointerException` at once.
        AbstractButton b = find(window, AbstractButton.class, x -> text.equals(x.getText()));
        // The click is posted, so a modal dialog it opens does not block this thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    static <T> T find(Container container, Class<T> type) {
        return find(container, type, x -> true);
    }

    static <T> T find(Container container, Class<T> type, Predicate<T> p) {
        // A JMenu keeps its items in its popup, so `getMenuComponents` is used rather than
        // `getComponents`.
        Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents()
            : container.getComponents();
        // Depth-first and in order: the first match wins, and null means no component of that type
        // passes the test.
        for (Component c : children) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
