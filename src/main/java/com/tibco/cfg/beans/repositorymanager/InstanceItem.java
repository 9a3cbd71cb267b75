/*
 * Stands for one repository instance in the manager's tree. The node is a leaf that keeps its
 * InstanceInfo and the server it belongs to, takes its title from the info's properties and its
 * icon from whether that server is local, and offers clone, delete and edit actions.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.infra.repository.InstanceInfo;

import javax.swing.JPopupMenu;

/**
 * A repository instance in the tree, under the server that holds it.
 */
class InstanceItem extends Item {
    private ServerItem mServer;
    private InstanceInfo mInfo;

    InstanceItem (RepositoryManager manager, ServerItem server, InstanceInfo info) {
        super (manager);
        mServer = server;
        mInfo = info;
        // Instances are always leaves in the tree.
        setAllowsChildren (false);
        updateTitle ();
    }

    InstanceInfo getInfo () {
        return mInfo;
    }

    ServerItem getServer () {
        return mServer;
    }

    /**
     * Takes the title from the display name, else the instance name, and the icon from the kind
     * of server.
     */
    void updateTitle () {
        // An empty or missing displayName falls back to instanceName.
        String title = mInfo.getProperty ("displayName");
        if (title == null || title.length () == 0)
            title = mInfo.getProperty ("instanceName");
        setTitle (title);
        // A server with no info is the local one, which gets the local icon; any other server gets
        // the remote one.
        mIcon = Bundle.getInstance ().getIcon (mServer.getInfo () == null ? "LocalInstanceIcon" : "RemoteInstanceIcon");
    }

    public void contextMenu (JPopupMenu menu) {
        // The base item's actions come first, then the instance actions.
        super.contextMenu (menu);
        menu.add (new CloneAction (mManager, this));
        menu.add (new DeleteAction (mManager, this));
        menu.add (new EditAction (mManager, this));
    }
}
