package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoListener;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.Date;

import javax.swing.tree.DefaultTreeModel;

/**
 * Base item for a repository node. It keeps the name, timestamp and title taken from the node, and
 * listens for repository events on that name.
 */
abstract class RepoItem extends Item implements RepoListener
{
    //
    //-- Private -----------------------------------------------------------------
    //

    private GlobalName     globalName;
    private Date           lastModified;
    private RepoNode       node;
    private String         title;

    //
    //-- Public ------------------------------------------------------------------
    //

    RepoItem(GenericEditorBase mBean)
    {
        this(mBean, null);
    }

    RepoItem(GenericEditorBase mBean, RepoNode node)
    {
        // Initialize

        super(mBean);

        // This registers the listener with the repository.

        setNode(node);
    }

    void createItemForName(GlobalName childName)
    {
        // A null name adds a placeholder NullItem.
        if (childName == null) {
            createItemForNode(null);
            return;
        }

        RepoClient repository = mBean.getRepository();
        if (repository != null) {
            try {
                RepoNode node = repository.getNode(childName,
                                false, false, false, false);
                createItemForNode(node);
            }
            catch (Throwable e) {
                mBean.handleGeneralException(e);
            }
        }
    }

    void createItemForNode(RepoNode node)
    {
        // Prepare

        GenericEditorFilter filter = mBean.getFilter();

        // Create

        Item item = null;  // Item being created.

        if (node == null) {
            item = new NullItem(mBean);
            mBean.getTreeModel().insertNodeInto(
                item, this, getChildCount());
        }

        else if (node instanceof RepoDirNode) {
            if (filter.canShow(node.getName(), null)) {
                item = new DirItem(mBean, node);
                int  idx;
                int  cnt = getChildCount();
                String title = item.getTitle();
                // Directories are kept sorted by title; a new one goes before the first directory
                // whose title sorts after it.
                for (idx = 0; idx < cnt; ++idx) {
                    Item childItem = (Item) getChildAt(idx);
                    if (childItem instanceof DirItem
                        && title.compareTo(childItem.getTitle()) < 0)
                        break;
                }
                mBean.getTreeModel().insertNodeInto(
                    item, this, idx);
            }
        }

        else if (node instanceof RepoObjectNode) {
            if (filter.canShow(node.getName(), null)) {
                item = new ObjItem(mBean, node);
                int    idx;
                int    cnt = getChildCount();
                String title = item.getTitle();
                // Objects are placed before all directories, sorted by title among the other
                // objects.
                for (idx = 0; idx < cnt; ++idx) {
                    Item childItem = (Item) getChildAt(idx);
                    if (childItem instanceof DirItem)
                        break;
                    if (childItem instanceof ObjItem) {
                        if (title.compareTo(childItem.getTitle()) < 0)
                            break;
                    }
                }
                mBean.getTreeModel().insertNodeInto(
                        item, this, idx);
            }
        }
    }

    //
    //-- Protected ---------------------------------------------------------------
    //

    void destroy()
    {
        setNode(null);
        super.destroy();
    }

    /**
     * Removes all null items among the children of this item. See editCancel
     * for a related work around.
     */
    void destroyNullItems()
    {
        int  index = 0;
        // The index only advances when nothing was removed, because removing a child shifts the
        // later ones down.
        while (index < getChildCount()) {
            Item childItem = (Item) getChildAt(index);
            if (childItem instanceof NullItem) {
                mBean.getTreeModel().removeNodeFromParent(childItem);
            }
            else {
                ++ index;
            }
        }
    }

    /**
     * If editing of an item whose node has not been created yet is cancelled,
     * this item is removed from the tree.
     *
     * @see Item#editCancel()
     */
    void editCancel()
    {
        super.editCancel();

        // No node means the item was never created in the repository, so a cancelled edit removes
        // it from the tree.
        if (node == null && getParent() != null) {
            mBean.getTreeModel().removeNodeFromParent(this);
        }
    }

    //
    //-- Public ------------------------------------------------------------------
    //

    /**
     * The global name identifying the node represented by this item.
     *
     * @return GlobalName The global name identifying the associated node.
     */
    public GlobalName getGlobalName()
    {
        return globalName;
    }

    /**
     * The time and date that the node represented by this item was last modified.
     *
     * @return Date The time and date of the last modification.
     */
    Date getLastModified()
    {
        return lastModified;
    }

    /**
     * The associated node.
     */
    RepoNode getNode()
    {
        return node;
    }

    /**
     * The title of this item.
     *
     * @return String The title.
     */
    String getTitle()
    {
        return title;
    }

    //
    //-- RepoListener Method -----------------------------------------------------
    //

    public void onNodeEvent(RepoEvent event)
    {
        // no default behavior.
    }

    //-- Protected ---------------------------------------------------------------

    /**
     * Sets the global name of the node represented by this item.
     *
     * @param globalName The global name.
     */
    void setGlobalName(GlobalName globalName)
    {
        // Set

        this.globalName = globalName;

        // Update

        update();
    }

    /**
     * Sets the last modified time and date of this item's associated node.
     *
     * @param lastModified The time and date.
     */
    void setLastModified(Date lastModified)
    {
        this.lastModified = lastModified;
    }

    /**
     * Sets the associated node and updates the item.
     *
     * @param node The node or null to clear.
     */
    void setNode(RepoNode node)
    {
        // Check

        if (this.node == node) {
            return;
        }

        // Remove Listener

        try {
            RepoClient repository = mBean.getRepository();
            if (this.node != null && repository != null) {
                // The listener is removed under the old name before the fields change, because it
                // was registered under that name.
                repository.removeListener(getGlobalName(), this, false);
            }

            // Set

            this.node = node;
            setLastModified(this.node != null ? this.node.getLastModified() : null);
            setGlobalName((this.node != null) ? this.node.getName() : null);

            // Add Listener

            if (this.node != null && repository != null) {
                repository.addListener(getGlobalName(), this, false);
            }
        }
        catch (Throwable e) {
            mBean.handleGeneralException(e);
        }
    }

    /**
     * Sets the title of this item.
     *
     * @param title The title.
     */
    void setTitle(String title)
    {
        this.title = title;

        // Update

        mBean.getTreeModel().nodeChanged(this);
    }

    @Override
	void update()
    {
        // Contains All Necessary Parts:

        String title = null;
        if (globalName != null) {
            int depth = globalName.depth();
            // Depth 0 is the root and gets the title "/"; otherwise the title is the last name
            // element, for example c for a/b/c.
            title = (depth > 0) ? globalName.nameAt(depth - 1) : "/";
        }
        if (title == null) {
            title = "";
        }
        setTitle(title);
    }

    /**
     * Collapses and removes all children, then adds a NullItem if there were
     * any children.
     */
    void willCollapse()
    {
        super.willCollapse();

        // The child count is taken before removal, so a NullItem is restored only if there were
        // children; this keeps the item expandable.
        int children = getChildCount();
        DefaultTreeModel treeModel = mBean.getTreeModel();
        while (getChildCount() > 0) {
            Item item = (Item) getFirstChild();
            item.willCollapse();
            treeModel.removeNodeFromParent(item);
        }
        if (children > 0) {
            createItemForNode(null);
        }
    }

    /**
     * Prepares this item for expansion.
     */
    void willExpand()
    {
        super.willExpand();

        // Remove NullItem in case this object was already expanded.

        destroyNullItems();
    }
}
