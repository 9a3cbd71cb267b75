/*
 * Lets the user pick a local file, then runs the repository import dialog on it with the overwrite
 * prompt and committing turned off. Afterwards it expands and selects the imported root node in
 * the editor's tree. The chooser's directory is kept in the static lastDirectory, which all
 * instances share, so the next import opens where the last one ended.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.common.RunImportDialog;
import com.tibco.cfg.utils.BetterFileChooser;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.tree.TreePath;

class ImportAction extends GenericEditorAction {

	public static File lastDirectory;

    public ImportAction(GenericEditorBase bean) {
    	super(bean);
        setText(Bundle.getInstance().getString("ImportAction.Text"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        BetterFileChooser fc = new BetterFileChooser();
        fc.setAllowNewFile(1);
        fc.setCurrentDirectory(lastDirectory);
        int returnVal = fc.showOpenDialog(mBean.getFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File importFile = fc.getSelectedFile();
        	RepoClient repository = mBean.getRepository();
            String owner = mBean.getRepositoryInfo().getName();
            RunImportDialog dialog = new RunImportDialog(mBean.getFrame(), repository, owner, importFile);
            dialog.setShowOverwriteDialog(false);
            dialog.setDoCommit(false);
            dialog.showDialog();
            if (dialog.getRootNode() != null) {
            	revealNode(dialog.getRootNode(), true);
            }
        }
        // This runs whether the chooser was approved or cancelled, so a cancelled choice still
        // remembers the browsed directory.
        lastDirectory = fc.getCurrentDirectory();
    }

    /**
     * Reveals ancestors first by recursing to the root. For example, /a/b reveals /, then /a, then
     * /a/b, selecting each in turn so the target ends up selected. Only the requested node is
     * collapsed and re-expanded. If the node cannot be fetched, or no open item matches a level,
     * that level is skipped.
     */
    private void revealNode(GlobalName global, boolean visible) {
        RepoNode repoNode;
        try {
        	repoNode = mBean.getRepository().getNode(global, false, false, false, false);
		} catch (RepoException e) {
			return;
		}
		// The root has no parent, so the recursion stops at "/".
		if (!global.equals(new GlobalName("/"))) {
			revealNode(global.getParent(), false);
		}
		RepoItem repoItem = mBean.findOpenNode(repoNode);
		if (repoItem == null) return;
        if (visible) {
		    repoItem.doCollapse();
        }
		mBean.getTreeView().expandPath(new TreePath(mBean.getTreeModel().getPathToRoot(repoItem)));
		mBean.getTreeView().getSelectionModel().clearSelection();
		mBean.getTreeView().addSelectionPath(new TreePath(mBean.getTreeModel().getPathToRoot(repoItem)));
		if (visible) {
		    repoItem.doExpand();
		}
	}
}
