/*
 * Adds a new byte-array attribute to the selection through NewAttributeAction; it is enabled only
 * when the base check and canCreateByteArray both pass.
 */
package com.tibco.cfg.beans.genericeditor;

class NewByteAction extends NewAttributeAction
{
  public NewByteAction (GenericEditorBase bean)
  {
    super(bean);
    setText(Bundle.getInstance().getString("NewByteAction.Text"));
  }

  public AttrNode createNode ()
  {
    return new AttrNode(1);
  }

  protected boolean check ()
  {
    if (super.check()) {
      return (prepareForActionOnItem()).canCreateByteArray();
    }
    return false;
  }
}
