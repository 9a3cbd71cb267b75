/*
 * Adds an unnamed DirItem as the last child of the selected item, expanding that item first, then
 * selects the new row and starts editing it. It runs only when check's canCreateDirectory test and
 * the action's own canCreateObject test both pass.
 */
package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class NewDirectoryAction extends TreeSelectionAction
{
  public NewDirectoryAction (GenericEditorBase bean)
  {
    super(bean);
    setText(Bundle.getInstance().getString("NewDirectoryAction.Text"));
  }

  public void actionPerformed (ActionEvent e)
  {
    if (check()) {
      Item item = prepareForActionOnItem();
      if (item == null || !item.canCreateObject()) return;
      item.doExpand();
      DirItem newItem = new DirItem(mBean, null);
      DefaultTreeModel model = mBean.getTreeModel();
      model.insertNodeInto(newItem, item, item.getChildCount());
      TreePath path = new TreePath(newItem.getPath());
      mBean.getTreeView().setSelectionPath(path);
      mBean.getTreeView().startEditingAtPath(path);
    }
  }
  protected boolean check ()
  {
    if (super.check()) {
      return (prepareForActionOnItem()).canCreateDirectory();
    }
    return false;
  }
}
