package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

/** The action to invoke the expansion of a node. */
class ExpandAction extends TreeSelectionAction {
    /** Creates and initializes a new instance. */
    public ExpandAction(final GenericEditorBase bean) {
        super(bean);
        setText(Bundle.getInstance().getString("ExpandAction.Text"));
    }

    /** Executes the action. */
    public void actionPerformed(final ActionEvent event) {
        if (check()) {
            final Item item = prepareForActionOnItem();
            if (item == null)
                return;

            // Only one level is expanded here; ExpandAllAction handles the full subtree.
            item.doExpand();
        }
    }

    /** Returns true if the action should be enabled. */
    protected boolean check() {
        if (!super.check())
            return false;

        // Expansion is offered whenever the item reports it can expand.
        final Item item = prepareForActionOnItem();
        return item.canExpand();
    }
}
