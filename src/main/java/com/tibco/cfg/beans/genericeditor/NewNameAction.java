/*
 * Adds a new global-name attribute to the selection through NewAttributeAction; it is enabled only
 * when the base check and canCreateGlobalName both pass.
 */
package com.tibco.cfg.beans.genericeditor;

class NewNameAction extends NewAttributeAction
{
  public NewNameAction (GenericEditorBase bean)
  {
    super(bean);
    setText(Bundle.getInstance().getString("NewNameAction.Text"));
  }

  public AttrNode createNode ()
  {
    return new AttrNode(2);
  }

  protected boolean check ()
  {
    if (super.check()) {
      return (prepareForActionOnItem()).canCreateGlobalName();
    }
    return false;
  }
}
