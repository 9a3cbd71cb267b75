/*
 * Adds a new association attribute under the selected item. check also requires canCreateAssoc,
 * and createNode supplies the AttrNode that NewAttributeAction appends.
 */
package com.tibco.cfg.beans.genericeditor;

class NewAssocAction extends NewAttributeAction
{
  public NewAssocAction (GenericEditorBase bean)
  {
    super(bean);
    setText(Bundle.getInstance().getString("NewAssociationAction.Text"));
  }

  public AttrNode createNode ()
  {
    return new AttrNode(0);
  }

  protected boolean check ()
  {
    if (super.check()) {
      return (prepareForActionOnItem()).canCreateAssoc();
    }
    return false;
  }
}
