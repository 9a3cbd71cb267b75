/*
 * Tree item for one repository server, or for the local repositories when its server info is null.
 * The null case chooses the local icon, a fixed title and an extra browse entry in the context
 * menu.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;

import java.util.ArrayList;

import javax.swing.JPopupMenu;

class ServerItem extends Item {
    /**
     * A null server info stands for the local repositories.
     */
    public ServerInfo mInfo;
    public ArrayList mFaultTolerantInfos = new ArrayList();

    /**
     * For the two types of servers, there are special icons.
     */
    public ServerItem (RepositoryManager mgr, ServerInfo info) {
        super (mgr);
        mInfo = info;
        if (mInfo != null) {
            mIcon = Bundle.getInstance().getIcon ("RemoteServerIcon");
        }
        else {
            mIcon = Bundle.getInstance().getIcon ("LocalServerIcon");
        }

        String title = null;
        if (mInfo != null) {
            title = mInfo.getProperty ("serverName");
        }
        else {
            title = "Local Repositories";
        }
        // A missing or empty serverName property falls back to this title; the local title is
        // never empty.
        if (title == null || title.length()==0)
            title = "Unnamed Server";
        setTitle (title);
    }

    public void contextMenu (JPopupMenu menu) {
        super.contextMenu (menu);
        menu.add (new CreateAction (mManager, this));
        // Create is offered for every server, Browse only for the local entry.
        if (mInfo == null)
            menu.add (new BrowseAction (mManager, this));
    }

    /**
     * Returns the manager's repository factory.
     */
    public RepoFactory getFactory () {
        return mManager.getFactory ();
    }

    public ServerInfo getInfo() {
        return mInfo;
    }
}
