/*
 * Base node for the editor's Swing tree: each item asks the bean's filter, passing its own
 * GlobalName and AssocKey, whether an operation is allowed. The create, delete, edit, empty and
 * import checks also refuse whenever the bean is read-only. Actions and the cell editor call the
 * hook methods here, most of which do nothing or return a fixed answer until a subclass overrides
 * them. Expanding and collapsing act through the bean's tree view, while the tree decides leaves
 * through isLeaf and labels through toString.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.AssocKey;

import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

abstract class Item extends DefaultMutableTreeNode
{
  /**
   * Shared editor bean that supplies the filter, tree view, tree model and read-only flag; every
   * check and hook below goes through it.
   */
  protected GenericEditorBase	mBean;

  Item (GenericEditorBase bean)
  {
    mBean = bean;
  }
  void select () { }

  boolean canCreateAssoc ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canCreateAssoc(getGlobalName(), getAssocKey());
  }

  boolean canCreateByteArray ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canCreateByteArray(getGlobalName(), getAssocKey());
  }

  boolean canCreateDirectory ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canCreateDirectory(getGlobalName(), getAssocKey());
  }

  boolean canCreateGlobalName ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canCreateGlobalName(getGlobalName(), getAssocKey());
  }

  boolean canCreateObject ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canCreateObject(getGlobalName(), getAssocKey());
  }

  boolean canCreateString ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canCreateString(getGlobalName(), getAssocKey());
  }

  boolean canDelete ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canDelete(getGlobalName(), getAssocKey());
  }

  boolean canEdit ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canEdit(getGlobalName(), getAssocKey());
  }

  boolean canEmpty ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canEmpty(getGlobalName(), getAssocKey());
  }

  /**
   * The expand, export and show checks ignore the read-only flag, so a read-only editor can still
   * browse and export.
   */
  boolean canExpand ()
  {
    return mBean.getFilter().canExpand(getGlobalName(), getAssocKey());
  }

  boolean canExport ()
  {
    return mBean.getFilter().canExport(getGlobalName(), getAssocKey());
  }

  boolean canImport ()
  {
    return !mBean.isReadOnly() && mBean.getFilter().canImport(getGlobalName(), getAssocKey());
  }

  boolean canLoad ()
  {
    return false;
  }

  boolean canSave ()
  {
    return false;
  }

  boolean canShow (GlobalName gn, AssocKey key)
  {
    return mBean.getFilter().canShow(gn, key);
  }

  void contextMenu (JPopupMenu popup) { }

  void destroy ()
  {
  }

  void doCollapse () { doCollapseAll(); }

  /**
   * Works post-order: every descendant item is collapsed before this node's own path. Each child
   * is cast to Item, so all children must be Items.
   */
  void doCollapseAll () {
    Enumeration e = children();
    while (e.hasMoreElements()) {
      Item child = (Item)e.nextElement();
      child.doCollapseAll();
    }
    mBean.getTreeView().collapsePath(new TreePath(getPath()));
  }

  boolean doDelete () { return true; }

  boolean doEmpty () { return true; }

  void doExpand ()
  {
    mBean.getTreeView().expandPath(new TreePath(getPath()));
  }

  /**
   * Works pre-order: this node is expanded before its children are visited recursively.
   */
  void doExpandAll () {
    doExpand();
    Enumeration e = children();
    while (e.hasMoreElements()) {
      Item child = (Item)e.nextElement();
      child.doExpandAll();
    }
  }

  void doLoad () { }
  void doSave () { }

  void editCancel () { }

  void editInit (GenericCellEditor editor) { }

  /**
   * By default, editing may begin exactly when canEdit allows it.
   */
  boolean editStart () { return canEdit(); }

  boolean editStop (GenericCellEditor editor) { return true; }

  abstract boolean queryForUpdate ();

  /**
   * Base items have no key or name, so the filter is consulted with nulls unless a subclass
   * overrides these.
   */
  AssocKey getAssocKey () { return null; }

  public DefaultTreeModel getTreeModel () { return mBean.getTreeModel(); }
  GlobalName getGlobalName () { return null; }

  Icon getIcon () { return null; }

  String getTitle () { return null; }

  /**
   * Leaf status comes from the filter rather than from the child count, so an expandable item
   * shows an expand handle before its children are loaded.
   */
  public boolean isLeaf ()
  {
    return !mBean.getFilter().canExpand(getGlobalName(), getAssocKey());
  }

  public String toString () { return getTitle(); }

  void update () { }

  void updateAssocKey () { }

  void willCollapse () { }
  void willExpand () { }
}
