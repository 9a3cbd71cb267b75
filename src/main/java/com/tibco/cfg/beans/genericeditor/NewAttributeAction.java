/*
 * Shared flow for the actions that add one attribute: the selected item yields a container and a
 * parent AttrNode, and the subclass's createNode builds the child. The matching tree item is then
 * inserted, selected and put into editing.
 */
package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

abstract class NewAttributeAction extends TreeSelectionAction
{
  public NewAttributeAction (GenericEditorBase bean)
  {
    super(bean);
  }

  public final void actionPerformed (ActionEvent e)
  {
    if (check()) {
      Item item = prepareForActionOnItem();
      AssocContainer ac = null;
      AttrNode node = null;
      // Only ObjItem and AssocItem selections supply a node; for any other item, node stays null
      // and nothing happens. willExpand is called on an ObjItem before its AttrNode is read.
      if (item instanceof ObjItem) {
        ac = (ObjItem)item;
        ac.willExpand();
        node = ((ObjItem)ac).getAttrNode();
      }
      else if (item instanceof AssocItem) {
        ac = ((AssocItem)item).getAssocContainer();
        node = ((AssocItem)item).getNode();
      }
      if (node != null && ac.queryForUpdate()) {
        AttrNode newNode = createNode();
        node.appendChild(newNode);
        Item newItem = ObjItem.createAttrItem(mBean, ac, newNode);
        DefaultTreeModel model = mBean.getTreeModel();
        model.insertNodeInto(newItem, item, item.getChildCount());
        TreePath path = new TreePath(newItem.getPath());
        mBean.getTreeView().setSelectionPath(path);
        mBean.getTreeView().startEditingAtPath(path);
      }
    }
  }

  abstract AttrNode createNode ();
}
