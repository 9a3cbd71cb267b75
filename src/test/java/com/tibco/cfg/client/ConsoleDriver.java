package com.tibco.cfg.client;

import com.tibco.cfg.beans.genericeditor.GenericEditor;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Runs the console from its own start on a display and drives the repository editor as a user
 * would: a new directory that is saved, one that is restored away, then Exit. Prints one line per
 * step; ConsoleJobsTest runs it in a child JVM under Xvfb.
 */
public final class ConsoleDriver {

    private ConsoleDriver() {
    }

    public static void main(String[] args) throws Exception {
        ConfigurationManager.main(new String[] { "cfg" });
        for (int i = 0; i < 200 && (ConfigurationManager.getInstance() == null
                || ConfigurationManager.getInstance().getFrames().isEmpty()); i++) {
            Thread.sleep(100);
        }
        ConfigurationManager manager = ConfigurationManager.getInstance();
        ConfigurationFrame frame = (ConfigurationFrame) manager.getFrames().get(0);
        System.out.println("frame " + frame.getTitle());
        GenericEditor editor = find(frame, GenericEditor.class);
        JTree tree = find(editor, JTree.class);

        newDirectory(editor, tree, "made");
        SwingUtilities.invokeAndWait(() -> System.out.println("dirty " + manager.isDirty()));
        SwingUtilities.invokeAndWait(() -> System.out.println("saved " + manager.save()));
        newDirectory(editor, tree, "dropped");
        SwingUtilities.invokeAndWait(() -> System.out.println("restored " + manager.restore()));
        SwingUtilities.invokeAndWait(() -> System.out.println("status " + frame.getStatusBar().getStatusText(frame.getStatusBar().getStatusAt(0))));
        SwingUtilities.invokeAndWait(() -> manager.exit());
    }

    static void newDirectory(GenericEditor editor, JTree tree, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            tree.setSelectionRow(0);
            editor.getAction(GenericEditor.NEW_DIRECTORY_ACTION).actionPerformed(null);
            Component cell = (Component) tree.getCellEditor();
            find((Container) cell, JTextField.class).setText(name);
            tree.stopEditing();
        });
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
