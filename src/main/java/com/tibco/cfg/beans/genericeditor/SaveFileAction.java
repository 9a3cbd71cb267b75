/*
 * A menu action that saves the selected item. It runs only when the base check passes and the item
 * reports canSave, and it does nothing when no item is selected.
 */
package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

class SaveFileAction extends TreeSelectionAction
{
    //
    //-- Public ------------------------------------------------------------------
    //

    /**
     * Constructs a save file action.
     */
    public SaveFileAction(GenericEditorBase mBean)
    {
        // Initialize

        super(mBean);
        setText(Bundle.getInstance().getString("SaveFileAction.Text"));
    }

    //
    //-- Action Interface --------------------------------------------------------
    //

    public void actionPerformed(ActionEvent event)
    {
        // Check

        if (check()) {
            Item item = prepareForActionOnItem();
            if (item == null) {
                return;
            }
            // How the save happens is left to the item's own doSave.
            item.doSave();
        }
    }

    //-- Protected ---------------------------------------------------------------

    protected boolean check()
    {
        if (super.check()) {
            Item item = prepareForActionOnItem();
            // The item must report that it can be saved as well as pass the base check.
            return item.canSave();
        }
        return false;
    }
}
