package com.tibco.cfg.beans.genericeditor;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

/** The action to invoke the full expansion of a node. */
class ExpandAllAction extends TreeSelectionAction {
    /** Creates and initializes a new instance. */
    public ExpandAllAction(final GenericEditorBase bean) {
        super(bean);
        setText(Bundle.getInstance().getString("ExpandAllAction.Text"));
    }

    /** Executes the action. */
    public void actionPerformed(final ActionEvent ev) {
        if (check()) {
            Cursor savedCursor = null;
            final Item item = prepareForActionOnItem();
            if (item == null)
                return;

            try {
                // The cursor is remembered so it can be restored even if the expansion throws.
                savedCursor = mBean.getTreeView().getCursor();
                mBean.getTreeView().setCursor(
                        Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // A full expansion can take a while on a deep tree, hence the wait cursor around
                // it.
                item.doExpandAll();
            } finally {
                // Restore only if the save happened, so a failure before it leaves the cursor
                // untouched.
                if (savedCursor != null)
                    mBean.getTreeView().setCursor(savedCursor);
            }
        }
    }

    /** Returns true if the action should be enabled. */
    protected boolean check() {
        if (!super.check())
            return false;

        // The same rule as single expansion decides enablement.
        final Item item = prepareForActionOnItem();
        return item.canExpand();
    }
}
