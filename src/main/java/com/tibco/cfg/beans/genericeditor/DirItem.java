/*
 * Mirrors a repository directory as a tree item: expanding lists its child nodes as items, editing
 * the name creates or renames the directory, and delete or empty remove nodes in the repository.
 * As a RepoListener it keeps the tree in step with repository events, adding items for created
 * children, removing itself when its directory is deleted and collapsing when it is updated.
 * Changes to an existing node are gated by queryForUpdate, which re-fetches the node and reports
 * errors through the editor. Lookups check this item, then the one being edited in the cell
 * editor, then direct children.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoListener;
import com.tibco.infra.repository.RepoNode;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Item for a directory in the repository.
 */
class DirItem extends RepoItem implements RepoListener {

    /**
     * Construction.
     * @param owner The generic editor instance.
     */
    DirItem(GenericEditorBase owner) {
        this(owner, null);
    }

    /**
     * Construction.
     * @param owner The generic editor instance.
     * @param node The node bound to (if any).
     */
    DirItem(GenericEditorBase owner, RepoNode node) {
        super(owner, node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateAssoc() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateByteArray() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateGlobalName() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateString() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void contextMenu(JPopupMenu menu) {

        mBean.getFilter();

        getGlobalName();
        getAssocKey();

        boolean canExpand = canExpand();
        boolean canCreateDirectory = canCreateDirectory();
        boolean canCreateObject = canCreateObject();
        boolean canDelete = canDelete();
        boolean canEdit = canEdit();
        boolean canEmpty = canEmpty();
        boolean canExport = canExport();
        boolean canImport = canImport();

        // dual purpose cut and delete
        boolean canCut = canExport && canDelete;

        // Each group adds a separator only after earlier entries, so the first group, expand all,
        // never needs one.
        int n = 0;

        // 0) expand all
        if (canExpand) {
            menu.add(new ExpandAllAction(mBean));
            n++;
        }

        // 1) new directory, new object
        if (canCreateDirectory || canCreateObject) {
            if (n > 0) {
                menu.addSeparator();
                n++;
            }
            if (canCreateDirectory) {
                menu.add(new NewDirectoryAction(mBean));
                n++;
            }
            if (canCreateObject) {
                menu.add(new NewObjectAction(mBean));
                n++;
            }
        }

        // 2) cut, copy, paste, edit
        if (canCut || canExport || canImport || canEdit) {
            if (n > 0) {
                menu.addSeparator();
                n++;
            }
            if (canCut) {
                menu.add(new CutAction(mBean));
                n++;
            }
            if (canExport) {
                menu.add(new CopyAction(mBean));
                n++;
            }
            if (canImport) {
                menu.add(new PasteAction(mBean));
                n++;
            }
            if (canEdit) {
                menu.add(new EditAction(mBean));
                n++;
            }
        }

        // 3) import, export
        if (canExport || canImport) {
            if (n > 0) {
                menu.addSeparator();
                n++;
            }
            if (canExport) {
                menu.add(new ExportAction(mBean));
                n++;
            }
            if (canImport) {
                menu.add(new ImportAction(mBean));
                n++;
            }
        }

        // 4) empty, delete
        if (canEmpty || canDelete) {
            if (n > 0) {
                menu.addSeparator();
                n++;
            }
            if (canEmpty) {
                menu.add(new EmptyAction(mBean));
                n++;
            }
            if (canDelete) {
                menu.add(new DeleteAction(mBean));
                n++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean doDelete() {
        boolean rc;
        try {
            // The base check runs first; its false result ends the delete.
            rc = super.doDelete();
            if (!rc)
                return false;
            // Nodes in the repository are deleted there, and a refused update fails the delete;
            // items without a node are only removed from the tree.
            if (getNode() != null) {
                if (!queryForUpdate())
                    return false;
                // After deleting in the repository the item is unbound from the node; any error
                // here is caught below and turns the result into false.
                getNode().deleteNode();
                setNode(null);
            } else if (getParent() != null) {
                // otherwise just drop the item from the tree
                mBean.getTreeModel().removeNodeFromParent(this);
            }
        } catch (Throwable e) {
            mBean.handleGeneralException(e);
            rc = false;
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean doEmpty() {
        try {
            // The cast requires the bound node to be a directory node; a missing node makes empty
            // fail before any check.
            RepoDirNode node = (RepoDirNode) getNode();
            if (node == null)
                return false;

            boolean rc = super.doEmpty();
            if (!rc)
                return false;

            if (!queryForUpdate())
                return false;

            // Children are copied into a list first so deletions don't run while the repository
            // iterator is still being walked; an empty directory still returns true.
            ArrayList list = new ArrayList();
            Iterator it = node.getChildObjects(false, false);
            while (it.hasNext()) {
                list.add(it.next());
            }
            for (int i = 0; i < list.size(); i++) {
                ((RepoNode) list.get(i)).deleteNode();
            }
            return true;
        } catch (Throwable e) {
            mBean.handleGeneralException(e);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void editInit(GenericCellEditor editor) {
        // The editor starts from this directory's icon and title and edits only the name.
        super.editInit(editor);
        editor.setIcon(getIcon());
        editor.setTitle(getTitle());
        editor.setToNameOnly();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean editStart() {
        // An unbound item, one still being named, skips queryForUpdate; a bound one must pass it
        // before editing begins.
        boolean rc = super.editStart();
        if (rc) {
            if (getNode() != null) {
                rc = queryForUpdate();
            }
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean editStop(GenericCellEditor editor) {
        boolean rc = super.editStop(editor);
        if (!rc)
            return false;

        String nodeName = editor.getTitle();
        // An empty title is rejected through the bad-name handler before any repository call.
        if (nodeName.length() == 0) {
            mBean.handleBadNodeNameException(nodeName);
            return false;
        }

        // The full name is the parent directory's global name with the edited title appended, so
        // the parent must be a DirItem that has a name.
        GlobalName name = ((DirItem) getParent()).getGlobalName().append(
                nodeName);

        RepoNode node = getNode();
        // No node yet means a new directory is being named: it is created and bound, and an
        // existing name is reported through handleNodeExistsException.
        if (node == null) {
            try {
                node = mBean.getRepository().createDirectory(name);
                setNode(node);
            } catch (NodeExistsException e) {
                mBean.handleNodeExistsException(e, name);
                return false;
            } catch (Throwable e) {
                mBean.handleGeneralException(e);
                return false;
            }
        } else {
            try {
                GlobalName oldName = node.getName();
                GlobalName newName = name;
                // Renaming happens only when the composed name differs, so confirming an unchanged
                // title makes no repository call.
                if (!oldName.equals(newName)) {
                    node.renameNode(newName);
                }
            } catch (NodeExistsException e) {
                mBean.handleNodeExistsException(e, name);
                return false;
            } catch (Throwable e) {
                mBean.handleGeneralException(e);
                return false;
            }
        }

        return true;
    }

    /**
     * Lookup an item by name among the <em>children</em> of this Directory Item.
     */
    private RepoItem findItemByName(GlobalName name) {
        // Checks this item first, then the item being edited whose pending title would give the
        // same full name, then each direct child; the first match wins, and null is returned for a
        // null name or no match.
        RepoItem child = null;
        if (name != null) {

            // search this
            if (getGlobalName() != null && getGlobalName().equals(name)) {
                child = this;
            }

            // search edit buffer
            if (child == null && mBean.getTreeView().isEditing()) {
                // An item in the middle of an edit may not yet carry its new name, so its name is
                // composed from its parent's name and the editor's current title, the same way
                // editStop builds it.
                GenericCellEditor editor = mBean.getGenericCellEditor();
                Item item = editor.getItem();
                if (item != null && item instanceof RepoItem) {
                    String nodeName = editor.getTitle();
                    GlobalName parentName = null;
                    DirItem parent = (DirItem) item.getParent();
                    if (parent != null) {
                        parentName = parent.getGlobalName();
                    }
                    GlobalName lhsName = null;
                    if (parentName != null) {
                        lhsName = parentName.append(nodeName);
                    }
                    if (lhsName != null && lhsName.equals(name)) {
                        child = (RepoItem) item;
                    }
                }
            }

            // search children
            if (child == null) {
                int n = getChildCount();
                for (int i = 0; i < n; i++) {
                    Item item = (Item) getChildAt(i);
                    if (item instanceof RepoItem
                            && item.getGlobalName() != null
                            && item.getGlobalName().equals(name)) {
                        child = (RepoItem) item;
                        break;
                    }
                }
            }
        }
        return child;
    }

    /**
     * Lookup an item by node among the <em>children</em> of this Directory Item.
     */
    private RepoItem findItemByNode(RepoNode node) {
        // Same three-step search as findItemByName, but children match on node equality and the
        // edit buffer is compared with the node's name.
        RepoItem child = null;
        if (node != null) {

            // search this
            if (node.equals(getNode())) {
                child = this;
            }

            // search edit buffer
            if (child == null && mBean.getTreeView().isEditing()) {
                GenericCellEditor editor = mBean.getGenericCellEditor();
                Item item = editor.getItem();
                if (item != null && item instanceof RepoItem) {
                    String nodeName = editor.getTitle();
                    GlobalName parentName = null;
                    DirItem parent = (DirItem) item.getParent();
                    if (parent != null) {
                        parentName = parent.getGlobalName();
                    }
                    GlobalName lhsName = null;
                    if (parentName != null) {
                        lhsName = parentName.append(nodeName);
                    }
                    GlobalName rhsName = node.getName();
                    if (lhsName != null && rhsName != null
                            && lhsName.equals(rhsName)) {
                        child = (RepoItem) item;
                    }
                }
            }

            // search children
            if (child == null) {
                int n = getChildCount();
                for (int i = 0; i < n; i++) {
                    Item item = (Item) getChildAt(i);
                    if (item instanceof RepoItem
                            && node.equals(((RepoItem) item).getNode())) {
                        child = (RepoItem) item;
                        break;
                    }
                }
            }
        }
        return child;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Icon getIcon() {
        return Bundle.getInstance().getIcon("RepositoryTree.IconDir");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNodeEvent(RepoEvent event) {
        RepoNode node;

        // The base handling runs before the type-specific handling below.
        super.onNodeEvent(event);

        // 1: create, 2: delete, 4: change
        switch (event.getType()) {
        case RepoEvent.NODE_CREATED:

            // The created node is fetched again by name; if that lookup fails the event is
            // ignored.
            GlobalName createName = event.getNode().getName();

            try {
                node = mBean.getRepository().getNode(createName, false, false,
                        false, false);
            } catch (RepoException e) {
                return;
            }

            RepoItem item = findItemByNode(node);

            GlobalName dirName = getGlobalName();
            // Acts only when isParentOf holds for this directory and the created name, and no item
            // for the node exists yet.
            if (dirName != null && dirName.isParentOf(createName)) {
                if (item == null) {
                    TreePath path = new TreePath(getPath());
                    // An expanded directory gets a real item for the node; a collapsed one that
                    // can expand, has no children yet and whose filter shows the name gets an item
                    // with no node instead of a listing.
                    if (mBean.getTreeView().isExpanded(path)) {
                        createItemForNode(node);
                    } else {
                        if (canExpand()) {
                            if (getChildCount() == 0) {
                                if (canShow(createName, null)) {
                                    createItemForNode(null);
                                }
                            }
                        }
                    }
                }
            }
            break;

        case RepoEvent.NODE_DELETED:

            GlobalName catName = event.getDeletedName();
            dirName = getGlobalName();
            // Only an event naming this directory itself removes it; it collapses first, then
            // leaves its parent in the tree model.
            if (dirName != null && dirName.equals(catName)) {
                willCollapse();
                mBean.getTreeModel().removeNodeFromParent(this);
            }
            break;

        case RepoEvent.NODE_UPDATED:

            node = event.getNode();
            item = findItemByNode(node);
            if (item == this) {
                // The child count is taken before collapsing; if there were any children, a
                // NullItem is put back at index 0 so the directory still has a child, and then the
                // timestamp and display are refreshed. With 3 children, collapse leaves a single
                // NullItem.
                int n = getChildCount();
                willCollapse();
                if (n != 0) {
                    mBean.getTreeModel().insertNodeInto(new NullItem(mBean), this, 0);
                }
                setLastModified(node.getLastModified());
                update();
            }

            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean queryForUpdate() {

        RepoDirNode node;
        boolean rc = true;

        // Re-fetches the node by name with the last flag set; only whether the call succeeds
        // matters, not the returned node. A NodeLockedException goes to the lock handler, anything
        // else, including a missing node, to the general handler, and both refuse the update.
        try {
            node = (RepoDirNode) mBean.getRepository().getNode(
                    getNode().getName(), false, false, false, true);
        } catch (NodeLockedException e) {
            mBean.handleNodeLockedException(e);
            rc = false;
        } catch (Throwable e) {
            mBean.handleGeneralException(e);
            rc = false;
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void willExpand() {
        super.willExpand();

        // Children are listed only for a bound directory not yet deleted; each child node becomes
        // an item in iteration order, and an error stops the listing and is reported, keeping
        // items already created.
        RepoDirNode node = (RepoDirNode) getNode();
        if (node != null) {
            if (!node.isDeleted()) {
                try {
                    Iterator it = node.getChildObjects(false, false);
                    while (it.hasNext()) {
                        createItemForNode((RepoNode) it.next());
                    }
                } catch (Throwable e) {
                    mBean.handleGeneralException(e);
                }
            }
        }
    }
}
