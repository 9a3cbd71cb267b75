/*
 * Creates a new repository instance under the server chosen in the tree, whether that server is
 * selected itself or through one of its instances. The action resolves the target server, checks a
 * local server's default directory, confirms credentials with PasswordManager, collects the
 * instance details in NewInstanceDialog, and asks the server's RepoFactory to create the instance.
 * It then inserts and selects a tree node for the new instance and at once runs the manager's edit
 * action on it. A server whose getInfo() is null is treated as local, and only other servers get
 * the deferred requery at the end.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationServices;
import com.tibco.cfg.utils.UIUtils;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class CreateAction extends RepositoryManagerAction {

    CreateAction(RepositoryManager repositoryManager, Item item) {

        super(repositoryManager, item);

        Bundle resources = Bundle.getInstance();

        setIcon(resources.getIcon("CreateAction.Icon"));
        setText(resources.getString("CreateAction.Text"));
        setTip(resources.getString("CreateAction.Tip"));
    }

    public void actionPerformed(ActionEvent event) {

        // The target server is the selected ServerItem itself or the parent server of a selected
        // InstanceItem; for any other item server stays null and the action does nothing.
        ServerItem server = null;
        if (getItem() instanceof ServerItem)
            server = (ServerItem) getItem();
        else if (getItem() instanceof InstanceItem)
            server = ((InstanceItem) getItem()).getServer();

        if (server != null) {

            // if creating a local instance, determine whether the default
            // repository directory exists.
            if (server.getInfo() == null && !hasValidLocalDirectory()) {
                // hasValidLocalDirectory has already warned the user where needed, so the action
                // simply stops before any credential check or dialog.
                return;
            }

            try {
                mManager.getComponent().repaint();
                ServerInfo serverInfo = server.getInfo();
                ConfigurationServices services = server
                        .getManager().getServices();
                // A false result from the credential check ends the action silently, before the
                // instance dialog opens.
                if (!PasswordManager
                        .checkServer(server.getFactory(), UIUtils
                                .getFrame(mManager.getComponent()), serverInfo,
                                services.getUserName(), services.getPassword()))
                    return;

                NewInstanceDialog instanceDialog = new NewInstanceDialog(
                        mManager, server);

                // OK_OPTION means the user confirmed the dialog; any other value leaves the tree and
                // repository untouched.
                if (instanceDialog.getOption() == NewInstanceDialog.OK_OPTION) {

                    Object auth = mManager.getServices().getAuthentication();
                    InstanceInfo instanceInfo = instanceDialog
                            .getInstanceInfo();
                    RepoFactory factory = server.getFactory();
                    // A null ServerInfo marks a local server, whose new instance is pointed at the
                    // configured local directory; for other servers the dialog's InstanceInfo is
                    // passed as it came back.
                    if (serverInfo == null) {
                        // For local instances, set the directory explicitly.
                        instanceInfo
                                .setProperty(
                                        "dirName",
                                        mManager
                                                .getProperties()
                                                .getProperty(
                                                        "repoFactory.localInstanceDir"));
                    }
                    // A failure here jumps to the catch block before the tree code below, so no
                    // node is added for an instance that was not created.
                    factory.createNewInstance(serverInfo, auth, instanceInfo,
                            (PermissionInfo[]) null);

                    // Now add an entry in the tree view

                    JTree tree = mManager.getTreeView();
                    DefaultTreeModel treeModel = (DefaultTreeModel) tree
                            .getModel();

                    InstanceItem ii = new InstanceItem(mManager, server,
                            instanceInfo);
                    // Index getChildCount() appends the node as the server's last child; for a
                    // server that already has 3 instances it goes in at index 3.
                    treeModel.insertNodeInto(ii, server, server.getChildCount());
                    tree.setSelectionPath(new TreePath(ii.getPath()));

                    // Reset the splitter pane to its preferred sizes.
                    mManager.getSplitter().resetToPreferredSizes();

                    // Now let user edit the properties.
                    mManager.getEditAction().actionPerformed(null);

                    // Refresh the tree, if necessary.
                    if (server.getInfo() != null) {
                        Frame frame = UIUtils.getFrame(mManager.getComponent());
                        if (frame != null) {
                            frame.repaint();
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // Queued with invokeLater so the requery runs only after this
                                // handler, including the edit step above, has returned.
                                mManager.requery(false, true);
                            }
                        });
                    }
                }
            } catch (Throwable th) {
                // Every failure in the create sequence, of any Throwable type, is reported against
                // the server with the CreateAction summary and detail keys.
                mManager.handleOperationException(server,
                        "Error.CreateAction.Summary",
                        "Error.CreateAction.Detail", th);
            }
        }
    }

    /**
     * Returns true if the default local instance directory exists; otherwise
     * warns the user and returns false.
     */
    boolean hasValidLocalDirectory() {
        try {
            // The local server is queried first if the manager does not yet have it, before its
            // defaults are read.
            if (!mManager.hasLocal())
                mManager.requeryLocal();

            // A separate factory built from the manager's properties yields a defaulted
            // InstanceInfo; only its dirName is used, as the directory a new local instance would
            // get.
            InstanceInfo testInfo = new RepoFactory(mManager.getProperties())
                    .makeDefaultedInstanceInfo(null, "whatever");
            File defaultDir = new File(testInfo.getProperty("dirName"));
            if (!defaultDir.exists() || !defaultDir.isDirectory()) {
                Bundle resources = Bundle.getInstance();
                String title = resources.getString("CreateAction.BadDirTitle");
                String format = resources
                        .getString("CreateAction.BadDirMessage");
                // The message format receives the directory path as its single argument, {0}.
                String text = MessageFormat.format(format, new Object[] { defaultDir
                        .toString() });
                JOptionPane.showMessageDialog(mManager.getComponent(), text,
                        title, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } catch (RepoException ex) {
            // A repository error while reading the defaults also blocks creation, but without a
            // warning dialog.
            return false;
        }
        return true;
    }

    void setItem(Item item) {
        super.setItem(item);
        // Enabled for any non-null item, although actionPerformed acts only on server and instance
        // items.
        setEnabled(item != null);
    }

}
