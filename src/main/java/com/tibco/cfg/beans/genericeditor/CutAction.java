package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.repository.RepoException;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

/**
 * An action to perform a cut operation.
 */
class CutAction extends TreeSelectionAction {

    /**
     * Construction.
     * @param owner The generic editor instance.
     */
    public CutAction(GenericEditorBase owner) {
        super(owner);
        setText(Bundle.getInstance().getString("CutAction.Text"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (!check()) {
            return;
        }
        Item item = prepareForActionOnItem();
        if (item == null) {
            return;
        }
        // The node must be writable before anything reaches the clipboard, so a refused cut copies
        // nothing.
        if (!item.queryForUpdate()) {
            return;
        }
        try {
            StringSelection t = CopyAction.buildTransferable(
                    mBean.getRepository(), item);
            if (t == null) {
                return;
            }
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(t, t);
        } catch (RepoException e1) {
            mBean.handleGeneralException(e1);
            return;
        }
        // The delete runs only after the clipboard text was built and placed on the clipboard.
        item.doDelete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check() {
        if (!super.check()) {
            return false;
        }
        Item item = prepareForActionOnItem();
        // Cut deletes, so it is only allowed where delete is allowed.
        return item.canDelete();
    }
}
