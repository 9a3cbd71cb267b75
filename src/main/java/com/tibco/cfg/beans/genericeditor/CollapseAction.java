package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

/**
 * An action to collapse/compress branch elements.
 */
class CollapseAction extends TreeSelectionAction {

    /**
     * Construction.
     * @param owner The generic editor instance.
     */
    public CollapseAction(GenericEditorBase owner) {
        super(owner);
        setText(Bundle.getInstance().getString("CollapseAction.Text"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing happens unless the action's check passes and an item is prepared.
        if (check()) {
            Item item = prepareForActionOnItem();
            if (item == null)
                return;
            item.doCollapse();
        }
    }
}
