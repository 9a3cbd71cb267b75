/*
 * Shows one repository object node in the editor tree and keeps its attribute subtree in step with
 * the repository. Expanding reads the node's Assoc data into an AttrNode graph and inserts one
 * item for each attribute the filter shows, going into nested assocs as the filter allows;
 * collapsing drops the graph. Edit, delete and empty first call queryForUpdate, which compares the
 * stored last-modified date with the repository's. If they differ, it rebuilds the subtree,
 * keeping expanded rows open, reports the change and refuses. Repository delete and update events
 * remove or rebuild the item, and updateNode writes the graph back to the node.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Implements AssocContainer so that every attribute item built below it, however deeply nested, is
 * given this object as its container.
 */
class ObjItem extends RepoItem implements AssocContainer
{
    /**
     * The root of the attribute tree. This is instantiated by willExpand(),
     * and discarded by willCollapse(). The nodes in the overall Swing tree
     * modeling the names within this assoc are valid only when this node is
     * instantiated.
     *
     * @see #willCollapse()
     * @see #willExpand()
     */
    private AttrNode       attrNode;

    //
    //-- Public ------------------------------------------------------------------
    //

    /**
     * @see RepoItem#RepoItem(GenericEditorBase)
     */
    ObjItem(GenericEditorBase mBean)
    {
        // A node-less item stands for an object not yet created; editStop creates the repository
        // object once a title is entered.
        this(mBean, null);
    }

    /**
     * @see RepoItem#RepoItem(GenericEditorBase,RepoNode)
     */
    ObjItem(GenericEditorBase mBean, RepoNode node)
    {
        super(mBean, node);
    }

    //
    //-- Boolean questions -------------------------------------------------------
    //

    boolean canCreateDirectory()
    {
        // An object's children are only attribute items, so neither directories nor objects can be
        // created under it.
        return false;
    }

    boolean canCreateObject()
    {
        return false;
    }

    //
    //-- Methods -----------------------------------------------------------------
    //

    void contextMenu(JPopupMenu popup)
    {
        boolean   allowCreateAssoc      = canCreateAssoc();
        boolean   allowCreateByte       = canCreateByteArray();
        boolean   allowCreateName       = canCreateGlobalName();
        boolean   allowCreateString     = canCreateString();
        boolean   allowDelete           = canDelete();
        boolean   allowEdit             = canEdit();
        boolean   allowExpand           = canExpand();
        boolean   allowEmpty            = canEmpty();
        boolean   allowExport           = canExport();
        boolean   allowImport           = canImport();

        // Cut needs both rights because it exports the object and then deletes it.
        boolean   allowExportUninstall  = (allowExport && allowDelete);
        boolean   allowImportOverwrite  = allowImport;

        // Counts the entries added so far, so a separator goes only between groups and never at
        // the top; with only delete allowed, the menu holds just Delete and no separator.
        int  count = 0;

        if (allowExpand) {
            popup.add(new ExpandAllAction(mBean)); ++ count;
        }

        if (allowCreateAssoc || allowCreateByte
        || allowCreateName || allowCreateString) {
            if (count > 0) {
                popup.addSeparator(); ++count;
            }
            if (allowCreateAssoc) {
                popup.add(new NewAssocAction(mBean)); ++ count;
            }
            if (allowCreateByte) {
                popup.add(new NewByteAction(mBean)); ++ count;
            }
            if (allowCreateName) {
                popup.add(new NewNameAction(mBean)); ++ count;
            }
            if (allowCreateString) {
                popup.add(new NewStringAction(mBean)); ++ count;
            }
        }

        if (allowExportUninstall || allowExport || allowImportOverwrite || allowEdit) {
            if (count > 0) {
                popup.addSeparator(); ++count;
            }
            if (allowExportUninstall) {
                popup.add(new CutAction(mBean)); ++ count;
            }
            if (allowExport) {
                popup.add(new CopyAction(mBean)); ++ count;
            }
            if (allowImport) {
                popup.add(new PasteAction(mBean)); ++ count;
            }
            if (allowEdit) {
                popup.add(new EditAction(mBean)); ++ count;
            }
        }

        if (allowExport || allowImport) {
            if (count > 0) {
                popup.addSeparator(); ++count;
            }
            if (allowExport) {
                popup.add(new ExportAction(mBean)); ++count;
            }
            if (allowImport) {
                popup.add(new ImportAction(mBean)); ++count;
            }
        }

        if (allowEmpty || allowDelete) {

            if (count > 0) {
                popup.addSeparator(); ++ count;
            }

            if (allowEmpty) {
                popup.add(new EmptyAction(mBean)); ++ count;
            }
            if (allowDelete) {
                popup.add(new DeleteAction(mBean)); ++ count;
            }

        }
    }

    //-- Action Support ----------------------------------------------------------

    //--------------------------------------------------------------------------
    // Delete
    //--------------------------------------------------------------------------

    /**
     * If possible, deletes this object and removes its item from the tree.
     *
     * @return boolean Returns true for success and false on failure.
     */
    boolean doDelete()
    {
        try {
            // The item must pass the base check and also be current with the repository; a stale
            // item is refreshed and reported by queryForUpdate instead of being deleted.
            if (super.doDelete() && queryForUpdate()) {
                getNode().deleteNode();
                // Clearing the node through setNode also removes the repository listener
                // registered for the old global name.
                setNode(null);
                // The tree model can only detach an item that still has a parent.
                if (getParent() != null)
                    mBean.getTreeModel().removeNodeFromParent(this);
                return true;
            }
            return false;
        }
        catch (RepoException e) {
            mBean.handleGeneralException(e);
            return false;
        }
    }

    //--------------------------------------------------------------------------
    // Empty
    //--------------------------------------------------------------------------

    /**
     * If possible, clears all settings in this object.
     *
     * @return boolean Returns true for success and false on failure.
     */
    boolean doEmpty()
    {
        try {
            RepoObjectNode node = (RepoObjectNode) getNode();
            if (node != null) {
                // Data is replaced only after both checks pass; a missing node or a failed check
                // returns false without touching the repository.
                boolean okay = super.doEmpty() && queryForUpdate();
                if (okay) {
                    // An empty Assoc takes the place of every attribute the object held.
                    node.setData(new Assoc());
                    return true;
                }
            }
            return false;
        }
        catch (Throwable e) {
            mBean.handleGeneralException(e);
            return false;
        }
    }

    //
    //-- Item Methods ------------------------------------------------------------
    //

    void editInit(GenericCellEditor editor)
    {
        super.editInit(editor);
        editor.setIcon(getIcon());
        editor.setTitle(getTitle());
        // Restricts the editor to the object's name; attribute values are edited on their own
        // items.
        editor.setToNameOnly();
    }

    boolean editStart()
    {
        // If this is an existing object then make sure it can be modified.
        boolean okay = super.editStart();
        if (okay) {
            RepoNode node = getNode();
            if (node != null) {
                // Only an existing node can be out of date; a new item has nothing in the
                // repository to compare against yet.
                okay = queryForUpdate();
            }
        }
        return okay;
    }

    boolean editStop(GenericCellEditor editor)
    {
        //
        // Title Verification
        //

        if (! super.editStop(editor)) {
            return false;
        }

        String  title = editor.getTitle();

        // An empty title is reported as a bad name and keeps the editor open by returning false.
        if (title.length() == 0) {
            mBean.handleBadNodeNameException(title);
            return false;
        }

        DirItem container = (DirItem) getParent();
        GlobalName  parentName = container.getGlobalName();
        // The full name is the parent directory's global name extended by the edited title as one
        // more component.
        GlobalName  nodeName = parentName.append(title);

        //
        // New Node
        //

        RepoNode  node = getNode();
        if (node == null) {
            try {
                Assoc assoc = new Assoc();
                // A new object starts with an empty Assoc, so it has no attributes until some are
                // added.
                node = mBean.getRepository().createObject(nodeName, assoc);
                // Binding the node registers the repository listener and derives the title and
                // last-modified date from it.
                setNode(node);
            }
            catch (NodeExistsException e) {
                mBean.handleNodeExistsException(e, nodeName);
                return false;
            }
            catch (Throwable e) {
                mBean.handleGeneralException(e);
                return false;
            }
        }

        //
        // Rename Node
        //

        else {
            try {
                // Renaming only when the name differs means an unchanged title makes no repository
                // call.
                if (! node.getName().equals(nodeName)) {
                    node.renameNode(nodeName);
                }
            }
            catch (NodeExistsException e) {
                mBean.handleNodeExistsException(e, nodeName);
                return false;
            }
            catch (Throwable e) {
                mBean.handleGeneralException(e);
                return false;
            }
        }

        return true;
    }

    public AttrNode getAttrNode()
    {
        return attrNode;
    }

    Icon getIcon()
    {
        Bundle  bundle = Bundle.getInstance();
        return bundle.getIcon("RepositoryTree.IconObj");
    }

    /**
     * This performs a full refresh of the tree below this node and preserves
     * all expansions.
     */
    private void refreshPreservingExpansion()
    {
        // Stays null when no descendant is visible, so the restore pass is skipped.
        Vector<AssocKey>  expansions = null;
        RepoNode node       = getNode();

        JTree  tree       = mBean.getTreeView();

        // Walks the descendants breadth-first and records the AssocKey of each visible one, since
        // the items themselves are discarded by the rebuild.
        Enumeration children = breadthFirstEnumeration();
        while (children.hasMoreElements()) {
            Item   item = (Item) children.nextElement();
            if (item == this) continue;
            TreeNode  treeNode[] = item.getPath();
            TreePath  treePath = new TreePath(treeNode);
            if (tree.isVisible(treePath)) {
                if (expansions == null)
                    expansions = new Vector<AssocKey>();
                expansions.add(item.getAssocKey());
            }
        }

        // Tears down the current children before the data is read again.
        doCollapse();

        // Takes the date from the held node so that the next queryForUpdate compares against the
        // rebuilt state.
        setLastModified(node != null ? node.getLastModified() : null);

        update();
        // willExpand rebuilds only when attrNode is null and the node is not deleted.
        willExpand();

        if (expansions != null) {
            int  length = expansions.size();
            Enumeration newChildren = breadthFirstEnumeration();
            // Breadth-first order reaches parents before children, so outer rows are reopened
            // before inner ones.
            while (newChildren.hasMoreElements()) {
                Item    item = (Item) newChildren.nextElement();
                if (item == this) continue;
                AssocKey newkey  = item.getAssocKey();
                for(int i = 0; i < length; i++) {
                    AssocKey oldkey  = expansions.get(i);
                    // A child without a key never matches; a match opens the row's path, and
                    // removing the key keeps one saved key from reopening more than one row.
                    if (newkey != null && newkey.equals(oldkey)) {
                        TreeNode  treeNode[] = item.getPath();
                        TreePath  treePath = new TreePath(treeNode);
                        tree.makeVisible(treePath);
                        expansions.remove(i);
                        // Keeps the loop bound equal to the shrinking vector; with saved keys [k1,
                        // k2], matching k2 at index 1 leaves [k1] and a length of 1.
                        --length;
                        break;
                    }
                }
            }
        }
    }

    /**
     * This method checks to see if the tree is up-to-date with the repository
     * node. If it is not, the tree below this node is refreshed, the change is
     * reported and false is returned.
     *
     * @see RepoClient#getNode
     */
    public boolean queryForUpdate()
    {
        boolean  okay =true;
        try {
            RepoClient repository = mBean.getRepository();
            RepoObjectNode node = (RepoObjectNode)
                                  repository.getNode(getNode().getName(),
                                  true, false, false, true);
            Date lastModified     = getLastModified();
            Date newLastModified  = node.getLastModified();
            // A null stored date means no baseline, which counts as current. Any other mismatch
            // rebuilds the subtree, reports the changed node and returns false so the caller
            // stops.
            if (lastModified != null && ! newLastModified.equals(lastModified)) {
                refreshPreservingExpansion();
                mBean.handleNodeChangedException(node);
                okay = false;
            }
        }
        catch (NodeLockedException e) {
            // A locked node also makes the caller stop, after the lock is reported.
            mBean.handleNodeLockedException(e);
            okay = false;
        }
        catch (Throwable e) {
            mBean.handleGeneralException(e);
            okay = false;
        }
        return okay;
    }

    //
    //-- RepoListener Interface --------------------------------------------------
    //

    public void onNodeEvent(RepoEvent event)
    {
        super.onNodeEvent(event);

        // Only deletes and changes are handled; any other event type only gets the base handling.
        switch (event.getType()) {

            // Node deleted.
            case RepoEvent.NODE_DELETED: {
                GlobalName  deleted       = event.getDeletedName();
                GlobalName  globalName    = getGlobalName();
                // Acts only when the deleted name is this item's own name; an item without a name
                // ignores the event.
                if (globalName != null && globalName.equals(deleted)) {
                    // Drops the children and the attribute graph before the item is detached from
                    // the tree.
                    willCollapse();
                    mBean.getTreeModel().removeNodeFromParent(this);
                }
                break;
            }

            // Node changed.
            case RepoEvent.NODE_UPDATED: {
                RepoNode  node       = event.getNode();
                GlobalName  nodeName   = node.getName();
                GlobalName  globalName = getGlobalName();
                if (globalName != null && globalName.equals(nodeName)) {
                    // Takes the new date first so that later freshness checks match the
                    // repository.
                    setLastModified(node.getLastModified());
                    if (mBean.getTreeView().isEditing()) {
                        // Editing is cancelled when the edited item lies in this subtree, because
                        // the refresh discards and recreates those items.
                        if (isNodeDescendant(mBean.getGenericCellEditor().getItem())) {
                            mBean.getTreeView().cancelEditing();
                        }
                    }
                    refreshPreservingExpansion();
                }
                break;
            }

        }
    }

    //
    //-- Update Methods ----------------------------------------------------------
    //

    /**
     * Writes the contents of the AttrNode graph into the RepoObjectNode that
     * the graph came from.
     *
     * @return boolean Returns true on success and false on failure.
     */
    public boolean updateNode()
    {
        boolean  okay = false;
        try {
            RepoObjectNode node = (RepoObjectNode) getNode();
            // Writes only while expanded; a collapsed item has no graph and returns false without
            // writing.
            if (node != null && attrNode != null) {
                Assoc value = attrNode.getAssoc();
                // The whole Assoc built from the graph replaces the node's data rather than being
                // merged into it.
                node.setData(value);
                okay = true;
            }
        }
        catch (Throwable e) {
            mBean.handleGeneralException(e);
        }
        return okay;
    }

    void updateReference(GlobalName oldname, GlobalName newname)
    {
        if (attrNode != null) {
            // While collapsed there is no graph, so nothing is changed.
            attrNode.updateReference(oldname, newname);
        }
    }

    //
    //-- JTree Methods -----------------------------------------------------------
    //

    void willCollapse()
    {
        super.willCollapse();
        // After this the attribute items created from the graph are no longer valid.
        this.attrNode = null;
    }

    public void willExpand()
    {
        // An item that is already expanded keeps its children, so repeated expand calls do not
        // insert duplicates.
        if (attrNode != null)
            return;

        RepoNode node = getNode();
        if (node.isDeleted())
            return;

        // The base call removes the placeholder NullItem before the real children are inserted.
        super.willExpand();

        try {
            Assoc assoc = ((RepoObjectNode) node).getData();
            // Null data is shown as an object with no attributes.
            if (assoc == null) {
                assoc = new Assoc();    // Empty assoc.
            }
            this.attrNode = new AttrNode(null, assoc);
            // The top-level attributes become direct children of this item.
            expandAttrNodes(this, this.attrNode, this);
        }
        catch (Throwable e) {
            mBean.handleGeneralException(e);
        }
    }

    //
    //-- Private Methods ---------------------------------------------------------
    //

    private void expandAttrNodes(
        ObjItem  container,
        AttrNode attrNode,
        Item     parent)
    {
        willExpandRecurse(mBean, container, attrNode, parent);
    }

    static void willExpandRecurse(
        GenericEditorBase mBean,
        AssocContainer container,
        AttrNode attrNode,
        Item parent)
    {
        GlobalName globalName = container.getGlobalName();

        // The children form a linked list starting at mHead and following mNext.
        for (AttrNode child = attrNode.mHead; child != null; child = child.mNext) {

            child.getTitle();
            child.getValue();
            AssocKey key  = child.getAssocKey();

            AttrItem item = null;
            // A child the filter hides is skipped together with everything nested inside it.
            if (mBean.getFilter().canShow(globalName, key)) {
                item = createAttrItem(mBean, container, child);
            }

            if (item != null) {
                // Each item is appended at the end, so the tree keeps the graph's order.
                mBean.getTreeModel().insertNodeInto(
                    item, parent, parent.getChildCount());

                // Recurse into nested assocs.

                if (child.mType == AttrNode.TYPE_ASSOC) {
                    // A nested assoc is still shown when expansion is refused, but it gets no
                    // children.
                    if (mBean.getFilter().canExpand(globalName, key)) {
                        // The same container is passed down, so nested items at every depth refer
                        // to the top-level object.
                        willExpandRecurse(mBean, container, child, item);
                    }
                }
            }
        }
    }

    /**
     * Returns null for any type other than the four AttrNode types, and the caller then skips that child.
     */
    public static AttrItem createAttrItem(
        GenericEditorBase mBean,
        AssocContainer container,
        AttrNode attrNode)
    {
        AttrItem result = null;

        // Types outside the four cases leave result null.
        switch (attrNode.mType) {

            case AttrNode.TYPE_ASSOC: {
                result = new AssocItem(mBean, container, attrNode);
                break;
            }

            case AttrNode.TYPE_BYTE_ARRAY: {
                result = new ByteItem(mBean, container, attrNode);
                break;
            }

            case AttrNode.TYPE_GLOBAL_NAME: {
                result = new NameItem(mBean, container, attrNode);
                break;
            }

            case AttrNode.TYPE_STRING: {
                result = new StringItem(mBean, container, attrNode);
                break;
            }

        }

        return result;
    }
}
