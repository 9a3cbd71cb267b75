package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoNode;

import javax.swing.Icon;

/**
 * The repository's top directory item. It is never renamed or deleted and never checks for
 * updates.
 */
class RootItem extends DirItem
{
    //
    //-- Public ------------------------------------------------------------------
    //

    /**
     * Constructs the root item for the given node.
     */
    public RootItem(GenericEditorBase mBean, RepoNode node)
    {
        super(mBean, node);
    }

    //
    //-- DirItem Interface -------------------------------------------------------
    //

    boolean queryForUpdate()
    {
        // Always true, so actions on the root never trigger a refresh.
        return true;
    }

    //
    //-- Boolean Questions -------------------------------------------------------
    //

    // A root can never be renamed.
    boolean canEdit()
    {
        return false;
    }

    // A root can never be deleted.
    boolean canDelete()
    {
        return false;
    }

    //
    //-- BaseItem Interface ------------------------------------------------------
    //

    public Icon getIcon()
    {
        Bundle bundle = Bundle.getInstance();
        return bundle.getIcon("RepositoryTree.IconRoot");
    }

    void update()
    {
        InstanceInfo    archiveInfo = mBean.getRepositoryInfo();

        String title = null;

        // If there is an explicit display name for the repository, use it
        // instead

        if (title == null && archiveInfo != null) {
            title = archiveInfo.getProperty("displayName");
        }

        // If no display name, use the archive name

        if (title == null && archiveInfo != null) {
            title = archiveInfo.getName();
        }

        // Last resort: just use a slash

        if (title == null) {
            title = "/";
        }

        // Set

        setTitle(title);
    }
}
