/*
 * Lets the user export the selected tree item: once the enable check passes, a save dialog asks
 * for a target file, opening in the directory kept in ImportAction's static field, and for
 * repository items the item's node, the bean's repository and that file go to RunExportDialog.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.common.RunExportDialog;
import com.tibco.cfg.utils.BetterFileChooser;
import com.tibco.infra.repository.RepoNode;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

/** The action to invoke the exporting. */
class ExportAction extends TreeSelectionAction {
    /** Creates and initializes a new instance. */
    public ExportAction(final GenericEditorBase bean) {
        super(bean);
        setText(Bundle.getInstance().getString("ExportAction.Text"));
    }

    /** Executes the action. */
    public void actionPerformed(final ActionEvent event) {
        // The enable check is repeated so that firing the action while the item cannot be exported
        // does nothing.
        if (check()) {
            final Item item = prepareForActionOnItem();
            if (item == null)
                return;

            final BetterFileChooser chooser = new BetterFileChooser();
            chooser.setOverwrite(2);
            chooser.setCurrentDirectory(ImportAction.lastDirectory);
            final int result = chooser.showSaveDialog(mBean.getFrame());
            if (result == JFileChooser.APPROVE_OPTION) {
                final File file = chooser.getSelectedFile();
                // Items that are not RepoItem are not exported, even after a file is approved.
                if (item instanceof RepoItem) {
                    final RepoNode node = ((RepoItem)item).getNode();
                    final RunExportDialog dlg = new RunExportDialog(
                            mBean.getFrame(), mBean.getRepository(), node, file);
                    dlg.showDialog();
                }
            }
            // Runs even when the dialog is cancelled, so the next import or export opens where the
            // user last browsed.
            ImportAction.lastDirectory = chooser.getCurrentDirectory();
        }
    }

    /** Returns true if the action should be enabled. */
    protected boolean check() {
        if (!super.check())
            return false;

        final Item item = prepareForActionOnItem();
        // Enablement follows the item's own canExport answer once the base selection check passes.
        return item.canExport();
    }
}
