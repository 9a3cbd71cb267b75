/*
 * Pastes clipboard text as exported repository content onto the selected repository item. The item
 * must allow import and be current, and the text is read as plain text and encoded as UTF-8. It is
 * imported into a TransientClient, and the first imported root is renamed there to fit the target:
 * under a directory it keeps its last name part, with a copy-of name when it would clash with
 * itself; onto an object it takes that object's name. It is then merged onto the real repository,
 * and the target is expanded and reselected. Each failure beeps and stops.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.common.MergeNodes;
import com.tibco.cfg.common.PromptingMergeOptions;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.importexport.ImportExport;
import com.tibco.infra.repository.importexport.ImportFailureException;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import javax.swing.JFrame;
import javax.swing.tree.TreePath;

class PasteAction extends TreeSelectionAction
{
    //
    //-- Public ------------------------------------------------------------------
    //

    /**
     * Constructs an action.
     */
    public PasteAction(GenericEditorBase mBean)
    {
        // Initialize

        super(mBean);
        setText(Bundle.getInstance().getString("PasteAction.Text"));
    }

    //
    //-- Action Interface --------------------------------------------------------
    //

    public void actionPerformed(ActionEvent event)
    {
        // The same check that enables the action requires that the selected item allow import.
        if (! check())
            return;

        // Get the selected item.

        Item selectedItem = prepareForActionOnItem();
        if (selectedItem == null)
            return;

        // A stale item has already been refreshed and reported by queryForUpdate, so the paste is
        // dropped.
        if (! selectedItem.queryForUpdate())
            return;

        // Get the text from the system clipboard.

        Toolkit   tk = Toolkit.getDefaultToolkit();
        Clipboard cb = tk.getSystemClipboard();

        Transferable contents = cb.getContents(this);
        // Anything other than plain text on the clipboard beeps and stops.
        if (contents == null || ! contents.isDataFlavorSupported(DataFlavor.plainTextFlavor)) {
            tk.beep();
            return;
        }

        Reader stream = null;
        try {
            stream = (Reader) contents.getTransferData(
                     DataFlavor.plainTextFlavor);
        }
        catch (UnsupportedFlavorException e) {
            tk.beep();
            return;
        }
        catch (IOException e) {
            tk.beep();
            return;
        }

        String source = null;
        try {
            StringBuffer buffer = new StringBuffer();
            char[] array = new char[256];
            int  count;
            do {
                count = stream.read(array);
                // Reads in 256-character chunks until the end; 600 characters arrive as 256, 256
                // and 88 before -1 ends the loop, and a read of 0 also ends it.
                if (count == 0 || count == -1)
                    break;
                buffer.append(array, 0, count);
            } while (true);
            source = buffer.toString();
        }
        catch (IOException e) {
            tk.beep();
            return;
        }
        finally {
            try {
                // A failure to close is ignored because the text has already been read.
                stream.close();
            }
            catch (IOException e) {
                // Ignore
            }
        }

        // If this is an assoc node, it's being overwritten. Otherwise, the
        // node is being created (over).

        if (selectedItem instanceof RepoItem) {

            ByteArrayInputStream input = null;
            try {
                input = new ByteArrayInputStream(source.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                return;
            }

            // Configure the merge options for importing over a node.

            PromptingMergeOptions coptions =
                new PromptingMergeOptions(mBean.getFrame(),
                mBean.getRepositoryInfo().getName());

            // The import creates the node in an alternate client.

            TransientClient client = null;
            try {
                // Importing into a separate client keeps the real repository unchanged until the
                // merge.
                client = new TransientClient();
            }
            catch (RepoException e) {
                return;
            }

            ImportExport.Contents importedContents = null;
            RepoNode destinationNode = null;

            try {
                importedContents = ImportExport.importOver(client, input, coptions);
                // Nothing imported means nothing to paste.
                if (importedContents.roots.length <= 0) {
                    tk.beep();
                    return;
                }
                // Only the first imported root is used.
                GlobalName importedGlobalName = importedContents.roots[0];
                try {
                    destinationNode = client.getNode(importedGlobalName,
                                      false, false, false, false);
                }
                catch (RepoException e) {
                    tk.beep();
                    return;
                }
            }
            catch (ImportFailureException e) {
                tk.beep();
                return;
            }

            // Coerce the destination node to be the correct name. (This is
            // necessary because there are two cases: an object or an object
            // within a directory.)

            RepoNode selectedNode = ((RepoItem) selectedItem).getNode();

            // Pasting into a directory moves the imported node under it and keeps its last name
            // component, so an imported /x/y becomes y under the selected directory.
            if (selectedNode instanceof RepoDirNode) {

                GlobalName globalName = destinationNode.getName();
                String      nodeName   = globalName.nameAt(
                                         globalName.depth() - 1);
                GlobalName  parent = selectedNode.getName();
                GlobalName  newName = new GlobalName(parent,
                                      new GlobalName(nodeName));

                boolean  exists = false;
                // The probe tells whether the target name is taken; a RepoException here means it
                // is free.
                try {
                    mBean.getRepository().getNode(newName, false,
                        false, false, false);
                    exists = true;
                }
                catch (RepoException e) {
                    // This is okay. (Does not already exist.)
                }
                // A copy-of name is used only when the target exists and is the very name
                // imported; pasting a copy of d/y back into d gives d/y, which exists, so a
                // copy-of name is formatted instead.
                if (exists && newName.equals(globalName)) {
                    nodeName = MessageFormat.format(
                        Bundle.getInstance().getString("ImportAction.CopyOf"),
                        nodeName);
                    newName = new GlobalName(parent, new GlobalName(nodeName));
                }

                try {
                    // The rename happens in the transient client and is skipped when the name
                    // already fits.
                    if (! newName.equals(globalName)) {
                        destinationNode.renameNode(newName);
                    }
                }
                catch (RepoException e) {
                    tk.beep();
                    return;
                }
            }

            else if (destinationNode instanceof RepoDirNode) {
                // Paste of a directory over an object is illegal
                tk.beep();
                return;
            }

            // Paste over top of another object is allowed.

            else {
                // Object onto object: the imported node takes the selected object's name so that
                // the merge lands on it.
                if (! selectedNode.getName().equals(
                      destinationNode.getName())) {
                    try {
                        destinationNode.renameNode(selectedNode.getName());
                    }
                    catch (RepoException e) {
                        tk.beep();
                        return;
                    }
                }
                // Overwriting is turned on so that the merge replaces the existing object's
                // contents.
                coptions.setOverwriteAllObjects(true);
            }

            // Everything is prepared, now do the merge.

            try {
                // Copies the prepared node from the transient client into the repository at its
                // final name.
                MergeNodes.mergeOnto(mBean.getRepository(), client,
                    destinationNode.getName(), coptions);
            }
            catch (RepoException e) {
                tk.beep();
                return;
            }

            // Synchronize!

            mBean.getTreeView().expandPath(new TreePath(
                mBean.getTreeModel().getPathToRoot(selectedItem)));
            // The target becomes the only selected item after its path is expanded.
            mBean.getTreeView().getSelectionModel().clearSelection();
            mBean.getTreeView().addSelectionPath(new TreePath(
               mBean.getTreeModel().getPathToRoot(selectedItem)));
        }
    }

    public boolean check()
    {
        boolean okay = super.check();
        if (! okay)
            return false;

        Item selectedItem = prepareForActionOnItem();
        return selectedItem.canImport();
    }

    /**
     * Gets the JFrame that contains this component (if any).
     */
    static JFrame getJFrame(Component component)
    {
        // Returns null when no ancestor is a JFrame.
        if (component == null)
            return null;

        if (component instanceof JFrame)
            return (JFrame) component;

        // Climbs the parent chain until it reaches a JFrame or runs out of parents.
        return getJFrame(component.getParent());
    }
}
