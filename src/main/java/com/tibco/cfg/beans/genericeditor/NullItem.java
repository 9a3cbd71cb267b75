/*
 * Placeholder tree item with no icon and an empty label that accepts children and always permits
 * updates.
 */
package com.tibco.cfg.beans.genericeditor;

import javax.swing.Icon;

class NullItem extends Item
{
  public NullItem (GenericEditorBase bean)
  {
    super(bean);
    setAllowsChildren(true);
  }

  public boolean queryForUpdate () { return true; }

  public Icon getIcon () { return null; }

  public String toString () { return ""; }
}
