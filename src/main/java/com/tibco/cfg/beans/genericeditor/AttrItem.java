/*
 * Base for tree items backed by an AttrNode that lives inside an AssocContainer. It keeps a
 * two-way link between item and node, and routes repository work through the container: update
 * permission, the global name, and pushing local changes. Editing starts only after the container
 * grants update, empty titles are rejected on stop, and cancelling an edit discards a node that
 * still has no title.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.AssocKey;

abstract class AttrItem extends Item {
	protected AssocContainer mAssocContainer;
	private AttrNode node;

	/**
	 * Constructor.
	 */
	AttrItem( final GenericEditorBase bean
	, final AssocContainer assocContainer
	, final AttrNode node
	) {
		super(bean);
		mAssocContainer = assocContainer;
		// setNode also registers this item as the node's item, so the node can reach its tree item
		// later.
		setNode(node);
	}

	/**
	 * Removes the node from the tree model and from the enclosing
	 * assoc.
	 */
	boolean doDelete() {
		boolean result = false;
		// Deletion proceeds only when the base check passes and the container grants update; then
		// the item leaves the Swing tree model, its AttrNode is unlinked from its siblings, and
		// the container pushes the reduced local model.
		if ( super.doDelete() ) {
			if ( queryForUpdate() ) {
				final Item parent = (Item)getParent();
				mBean.getTreeModel().getIndexOfChild(parent, this);

				// Remove the node form the tree model.
				mBean.getTreeModel().removeNodeFromParent(this);

				// Remove the node from the repository model.
				getNode().removeFromParent();

				// Update the remote model from the local model.
				mAssocContainer.updateNode();
				result = true;
			}
		}
		return result;
	}

	public boolean canImport() {
		return false;
	}

	public boolean canExport() {
		return false;
	}

	public AssocContainer getAssocContainer() {
		return mAssocContainer;
	}

	void editCancel() {
		super.editCancel();
		final AttrNode node = getNode();
		// A node without a title is discarded on cancel. The tree-model removal runs only when the
		// item is attached to a parent.
		if ( node.getTitle() == null ) {
			if ( getParent() != null ) {
				mBean.getTreeModel().removeNodeFromParent(this);
			}
			node.removeFromParent();
		}
	}


	void editInit( final GenericCellEditor editor ) {
		super.editInit(editor);
		editor.setIcon(getIcon());
		editor.setTitle(getTitle());
	}

	boolean editStart() {
		boolean result = super.editStart();
		// Items that have no node skip the container's update query.
		if ( result && getNode() != null ) {
			result = queryForUpdate();
		}
		return result;
	}

	public boolean editStop( final GenericCellEditor editor ) {
		if ( ! super.editStop(editor) ) {
			return false;
		}

		final String title = editor.getTitle();
		// An empty name is reported through the bean and keeps the edit from completing.
		if ( title.length() == 0 ) {
			mBean.handleBadNodeNameException(title);
			return false;
		}

		return true;
	}

	/**
	 * @see com.tibco.cfg.beans.genericeditor.Item.getAssocKey()
	 */
	AssocKey getAssocKey() {
		// The key is derived from the node's position among its ancestors; with no node, the
		// result is null.
		return node != null ? node.getAssocKey() : null;
	}

	/**
	 * @see com.tibco.cfg.beans.genericeditor.Item.getGlobalName()
	 */
	GlobalName getGlobalName() {
		return mAssocContainer.getGlobalName();
	}

	AttrNode getNode() {
		return node;
	}

	/**
	 * @see com.tibco.cfg.beans.genericeditor.Item.getTitle()
	 */
	String getTitle() {
		return node.getTitle();
	}

	Object getValueAsObject() {
		return null;
	}

	/**
	 * Clears the old node's back-reference before linking the new one, so a node never points at
	 * an item that no longer holds it. Passing null only detaches.
	 */
	void setNode( final AttrNode node ) {
		if ( this.node != null ) {
			this.node.setItem(null);
		}
		this.node = node;
		if ( this.node != null ) {
			this.node.setItem(this);
		}
	}
	boolean queryForUpdate() {
		return mAssocContainer.queryForUpdate();
	}
}
