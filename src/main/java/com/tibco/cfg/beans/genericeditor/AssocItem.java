/*
 * Represents an association-typed attribute in the generic editor tree. It builds the node's
 * right-click menu, limits in-place editing to the name, and renames through the shared
 * AssocContainer. The menu is assembled from the capability checks inherited from AttrItem and
 * Item, grouped and split by separators. A rename first passes the base validation, then writes
 * the new title into the AttrNode and asks the container to push the change, putting the old title
 * back if that push fails.
 */
package com.tibco.cfg.beans.genericeditor;

import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

class AssocItem extends AttrItem {

	/**
	 * Constructor.
	 */
	public AssocItem( final GenericEditorBase bean
	, final AssocContainer assocContainer
	, final AttrNode node
	) {
		super(bean, assocContainer, node);
	}

	/**
	 * Directory and object creation are never offered from an association attribute; only the
	 * attribute kinds below can be created.
	 */
	boolean canCreateDirectory() {
		return false;
	}

	boolean canCreateObject() {
		return false;
	}

	public void contextMenu( final JPopupMenu menu ) {
		final boolean canCreateAssoc = canCreateAssoc();
		final boolean canCreateByteArray = canCreateByteArray();
		final boolean canCreateGlobalName = canCreateGlobalName();
		final boolean canCreateString = canCreateString();

		final boolean canDelete = canDelete();
		final boolean canEdit = canEdit();
		final boolean canEmpty = canEmpty();
		final boolean canExpand = canExpand();
		final boolean canExport = canExport();
		final boolean canImport = canImport();

		// Cut needs both export and delete rights, while copy and paste map directly to export and
		// import.
		final boolean canCut = canExport && canDelete;
		final boolean canCopy = canExport;
		final boolean canPaste = canImport;

		// n counts entries added so far; each group tests `0 < n++` so a separator goes in only
		// when something already precedes it. Example: with only canEdit and canDelete true, the
		// edit group sees n=0 (no separator, n becomes 1, then 2 after Edit), and the Empty/Delete
		// group sees 2, so it gets a separator.
		int n = 0;

		if ( canExpand ) {
			menu.add(new ExpandAllAction(mBean));
			++n;
		}

		if ( canCreateAssoc
			|| canCreateByteArray
			|| canCreateGlobalName
			|| canCreateString
		)
		{
			if ( 0 < n++ ) {
				menu.addSeparator();
			}
			if ( canCreateAssoc ) {
				menu.add(new NewAssocAction(mBean));
				++n;
			}
			if ( canCreateByteArray ) {
				menu.add(new NewByteAction(mBean));
				++n;
			}
			if ( canCreateGlobalName ) {
				menu.add(new NewNameAction(mBean));
				++n;
			}
			if ( canCreateString ) {
				menu.add(new NewStringAction(mBean));
				++n;
			}
		}

		// Cut, Copy, Paste, Edit
		if ( canCut || canCopy || canPaste || canEdit ) {
			if ( 0 < n++ ) {
				menu.addSeparator();
			}
			if ( canCut ) {
				menu.add(new CutAction(mBean));
				++n;
			}
			if ( canCopy ) {
				menu.add(new CopyAction(mBean));
				++n;
			}
			if ( canPaste ) {
				menu.add(new PasteAction(mBean));
				++n;
			}
			if ( canEdit ) {
				menu.add(new EditAction(mBean));
				++n;
			}
		}

		// Export, Import
		if ( canExport || canImport ) {
			if ( 0 < n++ ) {
				menu.addSeparator();
			}
			if ( canExport ) {
				menu.add(new ExportAction(mBean));
				++n;
			}
			if ( canImport ) {
				menu.add(new ImportAction(mBean));
				++n;
			}
		}

		// Empty, Delete
		if ( canEmpty || canDelete ) {
			if ( 0 < n++ ) {
				menu.addSeparator();
			}
			if ( canEmpty ) {
				menu.add(new EmptyAction(mBean));
				++n;
			}
			if ( canDelete ) {
				menu.add(new DeleteAction(mBean));
				++n;
			}
		}
	}

	boolean doEmpty() {
		boolean result = false;

		try {
			getNode();
		} catch ( Throwable x ) {
			mBean.handleGeneralException(x);
		}

		return result;
	}

	void editInit( final GenericCellEditor editor ) {
		super.editInit(editor);
		editor.setToNameOnly();
	}

	/**
	 * The title is written into the node before updateNode because the container pushes from the
	 * local node tree; on failure the previous title is restored so the local node keeps its old
	 * name. Only a successful push marks the bean dirty.
	 */
	public boolean editStop( final GenericCellEditor editor ) {
		boolean result = super.editStop(editor);
		if ( result ) {
			final String title = editor.getTitle();
			final AttrNode node = getNode();
			final String oldTitle = node.getTitle();

			node.setTitle(title);
			result = mAssocContainer.updateNode();
			if ( result ) {
				mBean.setDirty(true);
			} else {
				node.setTitle(oldTitle);
			}
		}

		return result;
	}

	public Icon getIcon() {
		return Bundle.getInstance().getIcon("RepositoryTree.IconAssoc");
	}

	/**
	 * A null title is shown as an empty string; with Format.AssocValue being "{0}", the label is
	 * just the title itself.
	 */
	public String toString() {
		String temp = getTitle();
		if ( temp == null ) {
			temp = "";
		}
		final Object[] args = {temp};
		return MessageFormat.format(Bundle.getInstance().getString("Format.AssocValue"), args);
	}
}
