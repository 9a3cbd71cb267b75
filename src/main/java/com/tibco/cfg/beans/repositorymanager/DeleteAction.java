/*
 * Deletes the repository instance selected in the tree after a credential check and a confirmation
 * dialog. The delete call runs inside a Runner handed to ProgressDialog; Runner stores any failure
 * in a field instead of throwing, and actionPerformed reads that field after showDialog returns to
 * either report the error or schedule a tree requery. A local instance (server info null) first
 * gets its dirName set from the manager's properties, as on creation.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationServices;
import com.tibco.cfg.common.ProgressDialog;
import com.tibco.cfg.utils.UIUtils;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

class DeleteAction extends RepositoryManagerAction {

    DeleteAction(RepositoryManager repositoryManager, Item item) {

        super(repositoryManager, item);

        Bundle resources = Bundle.getInstance();

        setIcon(resources.getIcon("DeleteAction.Icon"));
        setText(resources.getString("DeleteAction.Text"));
        setTip(resources.getString("DeleteAction.Tip"));
    }

    public void actionPerformed(ActionEvent event) {

        // Only instance items can be deleted; for a server or any other item the action does
        // nothing.
        if (getItem() instanceof InstanceItem) {
            InstanceItem instanceItem = (InstanceItem) getItem();
            ServerInfo serverInfo = instanceItem.getServer().getInfo();
            ConfigurationServices services = instanceItem
                    .getManager().getServices();
            // Every later step, including the confirmation dialog, runs only if the credential
            // check passes.
            if (PasswordManager
                    .checkServer(mManager.getFactory(), UIUtils
                            .getFrame(mManager.getComponent()), serverInfo,
                            services.getUserName(), services.getPassword())) {

                DeleteInstanceDialog deleteDialog = new DeleteInstanceDialog(
                        mManager, instanceItem);

                // Any option other than DELETE_OPTION, including closing the dialog without a
                // button, leaves the instance in place.
                if (deleteDialog.getOption() == DeleteInstanceDialog.DELETE_OPTION) {

                    Object auth = mManager.getServices().getAuthentication();
                    InstanceInfo instanceInfo = instanceItem.getInfo();
                    RepoFactory factory = instanceItem.getServer().getFactory();
                    ServerItem si = instanceItem.getServer();
                    // As when creating, a local instance is pointed at the configured local
                    // directory before the factory call.
                    if (serverInfo == null) {
                        instanceInfo
                                .setProperty(
                                        "dirName",
                                        mManager
                                                .getProperties()
                                                .getProperty(
                                                        "repoFactory.localInstanceDir"));
                    }

                    Runner r = new Runner(factory, si.getInfo(), instanceInfo,
                            auth);
                    Bundle resources = Bundle.getInstance();
                    String title = resources.getString("RunDelete.Title");
                    String text = resources.getString("RunDelete.Body");
                    new ProgressDialog(UIUtils.getFrame(mManager.getComponent()),
                        new JLabel(text), title).showDialog(r);

                    // A null value means deleteInstance returned normally inside the progress
                    // dialog.
                    Throwable ex = r.mException;
                    if (ex != null) {
                        mManager.handleOperationException(instanceItem,
                                "Error.DeleteAction.Summary",
                                "Error.DeleteAction.Detail", ex);
                    } else {

                        Frame frame = UIUtils.getFrame(mManager.getComponent());
                        if (frame != null) {
                            frame.repaint();
                        }
                        // Refresh the tree.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // Deferred with invokeLater so the tree requery runs after this
                                // handler has returned.
                                mManager.requery(true, true);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Carries the delete call's inputs into the progress dialog and carries back any Throwable it
     * raised; mException stays null on success.
     */
    private class Runner implements Runnable {
        RepoFactory mFactory;
        ServerInfo mServerInfo;
        InstanceInfo mInstanceInfo;
        Object mAuth;
        Throwable mException;

        public Runner(RepoFactory factory, ServerInfo serverInfo,
                InstanceInfo instanceInfo, Object auth) {
            mFactory = factory;
            mServerInfo = serverInfo;
            mInstanceInfo = instanceInfo;
            mAuth = auth;
        }

        public void run() {
            // Every Throwable is caught, so nothing escapes run; the caller finds the error in
            // mException instead.
            try {
                mFactory.deleteInstance(mServerInfo, mInstanceInfo);
            } catch (Throwable ex) {
                mException = ex;
            }
        }
    }

    void setItem(Item item) {
        super.setItem(item);
        // Enabled only when an instance is selected, matching the type check in actionPerformed.
        setEnabled(item instanceof InstanceItem);
    }

}
