/*
 * Copies an existing repository instance within its server, using the name and settings the user
 * enters, then adds the copy to the tree. actionPerformed checks the server password, shows
 * NewInstanceDialog, and runs the copy through Runner inside a ProgressDialog. It reads any
 * failure back from Runner's field once the dialog returns. On success it inserts and selects a
 * new node, invokes the edit action on it, and schedules a requery. Any Throwable is routed to the
 * manager's error handlers with the clone error keys.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationServices;
import com.tibco.cfg.common.ProgressDialog;
import com.tibco.cfg.utils.UIUtils;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class CloneAction extends RepositoryManagerAction {

    /**
     * Constructor.
     */
    CloneAction(RepositoryManager manager, Item item) {
        super(manager, item);
        final Bundle bundle = Bundle.getInstance();
        setIcon(bundle.getIcon("CloneAction.Icon"));
        setText(bundle.getString("CloneAction.Text"));
        setTip(bundle.getString("CloneAction.Tip"));
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Cloning applies only to instance nodes; setItem keeps the action disabled for other
        // nodes, and this check returns quietly if the action is invoked anyway.
        if (!(getItem() instanceof InstanceItem))
            return;
        InstanceItem instanceItem = (InstanceItem)getItem();
        ServerInfo serverInfo = instanceItem.getServer().getInfo();
        final ConfigurationServices links = instanceItem.getManager().getServices();
        // When checkServer returns false, the method stops before the dialog is shown, so nothing
        // is created or copied.
        boolean ready = PasswordManager.checkServer(mManager.getFactory(), UIUtils.getFrame(mManager.getComponent()), serverInfo,links.getUserName(), links.getPassword()); 
        if (!ready) {
        	return;
        }
        Throwable t = null;
        try {
            // Create the dialog & check the user's response.
            ServerItem serverItem = instanceItem.getServer();
            NewInstanceDialog dialog = new NewInstanceDialog(mManager, serverItem);
            // OK_OPTION is the only value that proceeds; any other option means the user
            // backed out without making changes.
            if (dialog.getOption() != NewInstanceDialog.OK_OPTION)
                return;

            // Create the instance.
            Object auth = mManager.getServices().getAuthentication();
            InstanceInfo destInfo = dialog.getInstanceInfo();
            InstanceInfo sourceInfo = instanceItem.getInfo();
            RepoFactory factory = instanceItem.getServer().getFactory();
            // When the server item has a null ServerInfo, the copy's dirName is taken from the
            // repoFactory.localInstanceDir property. That same null ServerInfo is then passed on
            // to copyInstance.
            if (instanceItem.getServer().getInfo() == null)
                destInfo.setProperty("dirName", mManager.getProperties().getProperty("repoFactory.localInstanceDir")); 
            Runner runner = new Runner(factory,instanceItem.getServer().getInfo(),sourceInfo,destInfo,auth);
            Bundle bundle = Bundle.getInstance();
            String title = bundle.getString("RunClone.Title");
            String text = bundle.getString("RunClone.Body");
            // Runner.run catches every Throwable into mException, so a failed copy surfaces only
            // through the check on the next line.
            new ProgressDialog(UIUtils.getFrame(mManager.getComponent()), new JLabel(text), title).showDialog(runner);
            // Rethrowing sends copy failures to the same handling as dialog and tree errors, and
            // it skips the tree update, so no node is added for a failed copy.
            if (runner.mException != null)
                throw runner.mException;
            
            // Update the tree.
            JTree treeView = mManager.getTreeView();
            DefaultTreeModel model = (DefaultTreeModel)treeView.getModel();
            InstanceItem item = new InstanceItem(mManager, serverItem, destInfo);
            // The copy is made in the source instance's server, so its node is appended as that
            // server node's last child.
            model.insertNodeInto(item, serverItem, serverItem.getChildCount());
            treeView.setSelectionPath(new TreePath(item.getPath()));
            mManager.getSplitter().resetToPreferredSizes();

            // Invoke the edit action.
            mManager.getEditAction().actionPerformed(null);
            // Repaint the frame after the progress dialog.
            Frame frame = UIUtils.getFrame(mManager.getComponent());
            if (frame != null)
            	frame.repaint();
            // Requery later on the event queue.
            SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	                // invokeLater defers the requery until after this handler, including the edit
	                // action, has finished.
	                mManager.requery(true, true);
	            }
            });
        } catch (Throwable t2) {
        	// The error is held and reported once, below, so nothing thrown inside the try block
        	// escapes actionPerformed.
        	t = t2;
        }

        if (t != null) {
             // A RepoException goes to the repository-specific handler; anything else, including
             // runtime errors, goes to the generic one. Both receive the same clone summary and
             // detail keys.
             if (t instanceof RepoException) {
                 mManager.handleRepoOperationException(
                    instanceItem, "Error.CloneAction.Summary", "Error.CloneAction.Detail", (RepoException)t);
            } else {
                 mManager.handleOperationException(instanceItem,
                    "Error.CloneAction.Summary", "Error.CloneAction.Detail", t);
            }
        }
        
    }

    /**
     * Packages the clone into a thread.
     */
    private class Runner implements Runnable {
        /**
         * Written by run and read by actionPerformed after the progress dialog; null means
         * copyInstance returned without throwing.
         */
        Throwable mException;
        RepoFactory mFactory;
        ServerInfo mServerInfo;
        InstanceInfo mInstanceInfo;
        InstanceInfo mDestInfo;
        Object mAuth;
        public Runner(RepoFactory factory, ServerInfo serverInfo, InstanceInfo instanceInfo,InstanceInfo destInfo, Object auth) {
            mFactory = factory;
            mServerInfo = serverInfo;
            mInstanceInfo = instanceInfo;
            mDestInfo = destInfo;
            mAuth = auth;
        }
        public void run() {
            try {
                mFactory.copyInstance(mServerInfo, mInstanceInfo, mDestInfo);
            } catch (Throwable t) {
                mException = t;
            }
        }
    }

    /**
     * Sets the item associated with this action.
     */
    @Override
    void setItem(Item item) {
        super.setItem(item);
        // The action is enabled only for instance nodes, matching the guard in actionPerformed; a
        // null item disables it, because instanceof is false for null.
        setEnabled(item instanceof InstanceItem);
    }

}
