package com.tibco.cfg.beans.genericeditor;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * The base class for 'something selected' actions.
 */
abstract class TreeSelectionAction extends GenericEditorAction implements TreeSelectionListener {

  /**
   * Create the action.
   */
  public TreeSelectionAction (GenericEditorBase genericEditor) {
    super (genericEditor);
    // The action listens to the tree from construction, so its enabled state follows every
    // selection change.
    genericEditor.getTreeView ().addTreeSelectionListener (this);
  }

  /**
   * No item can be operated on if the tree is being edited or multiple items
   * are selected.
   */
  Item prepareForActionOnItem () {
    // Get the row
    int[] selected = mBean.getTreeView ().getSelectionRows ();
    // Exactly one selected row is required; no selection or several selected rows give null.
    if (selected == null || selected.length != 1) {
      return null;
    }
    int row = selected[0];
    // You can not be editing
    if (mBean.getTreeView ().isEditing ()) {
      // An edit in progress is committed first; if the editor refuses to stop, no item is
      // returned.
      if (!mBean.getTreeView ().stopEditing ()) {
        return null;
      }
    }
    // Must exist in tree
    TreePath path;
    // The row can be out of range for the tree's current state, so any failure counts as no item.
    try {
      path = mBean.getTreeView ().getPathForRow (row);
    }
    catch (Exception ex) {
      return null;
    }
    Item item = null;
    if (path != null) {
      // Every tree node is expected to be an Item; any other node type would cause a
      // ClassCastException here.
      item = (Item)path.getLastPathComponent ();
    }
    return item;
  }

  /**
   * Called when the tree selection changes.
   * We call check to do the real work and enable us if we 
   * can successfully actually do this.
   */
  public void valueChanged (TreeSelectionEvent event) {
    setEnabled (check ());
  }

  /**
   * The action is possible only if a single item can be taken from the selection.
   */
  protected boolean check () {
    return prepareForActionOnItem () != null;
  }


}
