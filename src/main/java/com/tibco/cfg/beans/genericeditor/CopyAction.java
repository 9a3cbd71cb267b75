package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.importexport.ImportExport;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * An action to perform a copy operation.
 */
class CopyAction extends TreeSelectionAction {

    /**
     * Construction.
     * @param owner The generic editor instance.
     */
    public CopyAction(GenericEditorBase owner) {
        super(owner);
        setText(Bundle.getInstance().getString("CopyAction.Text"));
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
        try {
            StringSelection t = buildTransferable(mBean.getRepository(), item);
            if (t == null) {
                return;
            }
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The selection is also its own clipboard owner.
            cb.setContents(t, t);
        } catch (RepoException e1) {
            mBean.handleGeneralException(e1);
        }
    }

    /**
     * Build a Transferable object from the given item,
     * or return null if the item cannot be exported.
     * @param repository The repository.
     * @param item The item to build a Transferable object for.
     * @return A Transferable object.
     * @throws RepoException A repository error occurred.
     */
    public static StringSelection buildTransferable(
            RepoClient repository, Item item) throws RepoException {
        // A null item or anything that is not a RepoItem gives null, which callers take to mean
        // nothing to copy.
        if (item == null)
            return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            if (item instanceof RepoItem) {
                ImportExport.exportNode(repository,
                        ((RepoItem) item).getNode(), false, out, false);
            } else {
                return null;
            }
        } catch (IOException e1) {
            return null;
        }

        try {
            // The exported stream is decoded as UTF-8 so the clipboard holds text.
            return new StringSelection(new String(out.toByteArray(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new StringSelection("fail");
        }
    }
}
