/*
 * Provides the base for the repository manager's modal dialogs. It finds the owning frame from the
 * manager's component and hands the grid-bag constraint helpers on to the shared ones.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationManager;
import com.tibco.cfg.utils.UIUtils;

import java.awt.GridBagConstraints;

import javax.swing.JDialog;

/**
 * A modal dialog of the repository manager, owned by the frame that shows the manager.
 */
class ManagerDialog extends JDialog {
    protected RepositoryManager mManager;

    ManagerDialog (RepositoryManager manager) {
        // true makes the dialog modal, so setVisible(true) in a subclass blocks until the dialog
        // closes.
        super (UIUtils.getFrame (manager.getComponent ()), true);
        mManager = manager;
    }

    /**
     * Returns constraints with 2-pixel insets and padding; constrain sets the grid position.
     */
    GridBagConstraints constraint () {
        return ConfigurationManager.constraint ();
    }

    GridBagConstraints constrain (GridBagConstraints constraints, int x, int y, int w, int h,
            double weightx, double weighty, int anchor, int fill) {
        return RepositoryManager.constrain (constraints, x, y, w, h, weightx, weighty, anchor, fill);
    }
}
