/*
 * Adds an unnamed ObjItem as the last child of the selected item after expanding it, then selects
 * the new row and opens its editor. Both check's canCreateObject test and a repeat of it in
 * actionPerformed, plus a null guard, must pass.
 */
package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class NewObjectAction extends TreeSelectionAction
{
  public NewObjectAction (GenericEditorBase bean)
  {
    super(bean);
    setText(Bundle.getInstance().getString("NewObjectAction.Text"));
  }

  public void actionPerformed (ActionEvent e)
  {
    if (check()) {
      Item item = prepareForActionOnItem();
      if (item == null || !item.canCreateObject()) return;
      item.doExpand();
      ObjItem newItem = new ObjItem(mBean, null);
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
      return (prepareForActionOnItem()).canCreateObject();
    }
    return false;
  }
}
