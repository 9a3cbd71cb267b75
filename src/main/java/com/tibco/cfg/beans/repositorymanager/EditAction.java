/*
 * Edits the selected instance's properties and, when the edit calls for it, restarts the instance.
 * After a credential check it opens EditInstanceDialog, which writes changes into the instance's
 * InstanceInfo; on OK the factory saves them and the node title is updated. A restart is offered
 * only when the dialog reports one is needed, and the tree is then either fully queried again or
 * just repainted for the edited node.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationServices;
import com.tibco.cfg.utils.UIUtils;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;

import java.awt.event.ActionEvent;

import javax.swing.tree.DefaultTreeModel;

class EditAction extends RepositoryManagerAction {

    EditAction(RepositoryManager repositoryManager, Item item) {

        super(repositoryManager, item);

        Bundle resources = Bundle.getInstance();

        setIcon(resources.getIcon("EditAction.Icon"));
        setText(resources.getString("EditAction.Text"));
        setTip(resources.getString("EditAction.Tip"));
    }

    public void actionPerformed(ActionEvent event) {

        if (getItem() instanceof InstanceItem) {
            try {
                InstanceItem instanceItem = (InstanceItem) getItem();

                RepositoryManager repositoryManager = mManager;
                repositoryManager.getServices().getAuthentication();
                InstanceInfo instanceInfo = instanceItem.getInfo();
                ServerItem si = instanceItem.getServer();
                ServerInfo serverInfo = si != null ? si.getInfo() : null;
                ConfigurationServices services = instanceItem
                        .getManager().getServices();
                // A failed credential check ends the action before any dialog opens.
                if (!PasswordManager
                        .checkServer(mManager.getFactory(), UIUtils
                                .getFrame(mManager.getComponent()), serverInfo,
                                services.getUserName(), services.getPassword()))
                    return;
                RepoFactory factory = instanceItem.getServer().getFactory();

                boolean didRestart = false;
                boolean regetList = false;
                DefaultTreeModel treeModel = (DefaultTreeModel) repositoryManager
                        .getTreeView().getModel();

                EditInstanceDialog editDialog = new EditInstanceDialog(
                        repositoryManager, instanceItem);

                // On cancel nothing is saved; the dialog changes the InstanceInfo only in its OK
                // path.
                if (editDialog.getOption() == EditInstanceDialog.OK_OPTION) {

                    factory.modifyInstance(serverInfo, instanceInfo);
                    instanceItem.updateTitle();

                    // True only when the request subject prefix was changed in the dialog.
                    boolean restartNeeded = editDialog.getRestart();

                    if (restartNeeded) {
                        RestartInstanceDialog restartDialog = new RestartInstanceDialog(
                                repositoryManager, instanceItem);

                        // RESTART_OPTION means the user accepted the restart.
                        if (restartDialog.getOption() == RestartInstanceDialog.RESTART_OPTION) {
                            // The two flags record how far the restart got: if stopInstance
                            // throws, both stay false; if stop succeeds but startInstance throws,
                            // didRestart is true and regetList false. The instance is started
                            // again by its instanceName property.
                            try {
                                if (!didRestart) {
                                    factory.stopInstance(serverInfo,
                                            instanceInfo);
                                    didRestart = true;
                                }
                                if (!regetList) {
                                    factory.startInstance(serverInfo,
                                            instanceInfo
                                                    .getProperty("instanceName"));
                                    regetList = true;
                                }
                            } catch (Throwable th) {
                                // A restart failure is reported on its own and not rethrown, so
                                // the saved edit stands and the tree refresh below still runs.
                                repositoryManager.handleOperationException(
                                        instanceItem,
                                        "Error.Restart.Summary",
                                        "Error.Restart.Detail", th);
                            }
                        }
                    }

                    // If any part of the restart succeeded the whole tree is queried again;
                    // otherwise only the edited node is reselected and repainted so its updated
                    // title shows.
                    if (regetList || didRestart) {
                        repositoryManager.query(false, true);
                    } else {
                        repositoryManager.select(instanceItem);
                        treeModel.nodeChanged(instanceItem);
                    }
                }
            } catch (Throwable th) {
                // Failures in the credential check, the dialog or the save are all reported
                // against the instance being edited.
                mManager.handleOperationException((InstanceItem) getItem(),
                        "Error.EditAction.Summary", "Error.EditAction.Detail",
                        th);

            }
        }
    }

    void setItem(Item item) {
        super.setItem(item);
        // Enabled only for instance items, matching the type check in actionPerformed.
        setEnabled(item instanceof InstanceItem);
    }

}
