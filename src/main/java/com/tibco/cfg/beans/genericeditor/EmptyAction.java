package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

/** The action to invoke the emptying of a node. */
class EmptyAction extends TreeSelectionAction {
    /** Creates and initializes a new instance. */
    public EmptyAction(final GenericEditorBase bean) {
        super(bean);
        setText(Bundle.getInstance().getString("EmptyAction.Text"));
    }

    /** Executes the action. */
    public void actionPerformed(final ActionEvent event) {
        if (check()) {
            final Item item = prepareForActionOnItem();
            if (item == null)
                return;

            // The item carries out the emptying itself; this action only gates it on the same
            // check used for enabling.
            item.doEmpty();
        }
    }

    /** Returns true if the action should be enabled. */
    protected boolean check() {
        if (!super.check())
            return false;

        // Enablement follows the item's own answer, so the menu state matches what doEmpty would
        // accept.
        final Item item = prepareForActionOnItem();
        return item.canEmpty();
    }
}
