/*
 * Abstract base that the editor's items and actions program against: it declares accessors for the
 * tree model, tree view, repository, filter, cell editor, and read-only and dirty state. It also
 * provides shared error reporting. Each handle method builds its text from Bundle resources with
 * MessageFormat and shows it through ConfigurationErrorPane, attached to this component.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.client.ConfigurationErrorPane;
import com.tibco.cfg.utils.UIUtils;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoNode;

import java.awt.Frame;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

abstract class GenericEditorBase extends JComponent {

	abstract DefaultTreeModel getTreeModel();

	abstract RepoClient getRepository();

	public abstract GenericEditorFilter getFilter();

	public abstract boolean isReadOnly();

	abstract JTree getTreeView();
    
	Frame getFrame() {
		return UIUtils.getFrame(this);
	}

	abstract GenericCellEditor getGenericCellEditor();

    /**
     * By default no open node is found. A subclass that tracks open tree items overrides this, and
     * callers such as the import action must handle null.
     */
    RepoItem findOpenNode(RepoNode info) {
    	return null;
    }

	abstract boolean isEditing(Item item);

	abstract void setDirty(boolean newDirty);

	abstract InstanceInfo getRepositoryInfo();

    /**
     * The summary is the dialog title. The detail is the OperationFailedDetail pattern with the
     * throwable's toString as its only argument, and the throwable itself is passed on to the
     * dialog.
     */
    void handleGeneralException(Throwable error) {
        Bundle bundle = Bundle.getInstance();
        String title = bundle.getString("OperationFailedSummary");
        Object[] args = { error.toString() };
        String message = MessageFormat.format(bundle.getString("OperationFailedDetail"), args);
        ConfigurationErrorPane.showDialog(this, title, message, error);
    }

    /**
     * Unlike the other handlers, the formatted message takes the title slot, and no detail or
     * error is passed.
     */
    void handleBadNodeNameException(String bad) {
        Bundle bundle = Bundle.getInstance();
        Object[] args = { bad };
        String message = MessageFormat.format(bundle.getString("NodeInvalidNameDetail"), args);
        ConfigurationErrorPane.showDialog(this, message, null, null);
    }

    void handleNodeExistsException(NodeExistsException error, GlobalName name) {
        Bundle bundle = Bundle.getInstance();
        String title = bundle.getString("NodeExistsSummary");
        Object[] args = { name.toString() };
        String message = MessageFormat.format(bundle.getString("NodeExistsDetail"), args);
        ConfigurationErrorPane.showDialog(this, title, message, null);
    }

    void handleNodeChangedException(RepoNode node) {
        Bundle bundle = Bundle.getInstance();
        String title = bundle.getString("NodeChangedSummary");
        // The pattern receives two arguments in this order: the node's name as a string, then its
        // last-modified value as returned.
        Object[] args = { node.getName().toString(), node.getLastModified() };
        String message = MessageFormat.format(bundle.getString("NodeChangedDetail"), args);
        ConfigurationErrorPane.showDialog(this, title, message, null);
    }

    void handleNodeLockedException(NodeLockedException error) {
        Bundle bundle = Bundle.getInstance();
        String title = bundle.getString("NodeLockedSummary");
        Object[] args = { error.getLocker() };
        String message = MessageFormat.format(bundle.getString("NodeLockedDetail"), args);
        ConfigurationErrorPane.showDialog(this, title, message, null);
    }
}
