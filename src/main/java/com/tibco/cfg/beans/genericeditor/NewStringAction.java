/*
 * Adds a new string attribute to the selected item through NewAttributeAction; it is enabled only
 * when the base check and canCreateString both pass.
 */
package com.tibco.cfg.beans.genericeditor;

class NewStringAction extends NewAttributeAction
{
  public NewStringAction (GenericEditorBase bean)
  {
    super(bean);
    setText(Bundle.getInstance().getString("NewStringAction.Text"));
  }

  public AttrNode createNode ()
  {
    return new AttrNode(3);
  }

  protected boolean check ()
  {
    if (super.check()) {
      return (prepareForActionOnItem()).canCreateString();
    }
    return false;
  }
}
