/*
 * Deletes the item selected in the tree after two gates: check requires the base check plus the
 * item's canDelete, and actionPerformed then asks queryForUpdate before calling doDelete.
 */
package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

/**
 * An action to perform a delete operation.
 */
class DeleteAction extends TreeSelectionAction {

    /**
     * Construction.
     * @param owner The generic editor instance.
     */
    public DeleteAction(GenericEditorBase owner) {
        super(owner);
        setText(Bundle.getInstance().getString("DeleteAction.Text"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (check()) {
            Item item = prepareForActionOnItem();
            if (item == null)
                return;
            // A refused update stops here, so nothing is deleted.
            if (!item.queryForUpdate()) {
                return;
            }
            item.doDelete();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean check() {
        if (super.check()) {
            Item item = prepareForActionOnItem();
            return item.canDelete();
        }
        return false;
    }
}
