package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/** The action to invoke the editing of a node. */
class EditAction extends TreeSelectionAction {
    /** Creates and initializes a new instance. */
    public EditAction(final GenericEditorBase bean) {
        super(bean);
        setText(Bundle.getInstance().getString("EditAction.Text"));
    }

    /** Executes the action. */
    public void actionPerformed(final ActionEvent event) {
        if (check()) {
            final Item item = prepareForActionOnItem();
            if (item == null)
                return;

            // The path is built from the item itself so the editor opens on that node even if the
            // selection changed since the action was enabled.
            final TreePath path = new TreePath(item.getPath());
            // Selecting first makes the cell editor remember this path, which its editing checks
            // compare against.
            mBean.getTreeView().setSelectionPath(path);
            mBean.getTreeView().startEditingAtPath(path);
        }
    }

    /** Returns true if the action should be enabled. */
    protected boolean check() {
        if (!super.check())
            return false;

        // A passing superclass check is relied on here to mean an item is available, since the
        // result is not tested for null.
        final Item item = prepareForActionOnItem();
        return item.canEdit();
    }
}
