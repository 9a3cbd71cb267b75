/*
 * Menu action that loads a file into the selected item. It is enabled only when the base check
 * passes and the item's canLoad agrees; canLoad is false unless a subclass overrides it.
 */
package com.tibco.cfg.beans.genericeditor;

import java.awt.event.ActionEvent;

class LoadFileAction extends TreeSelectionAction
{
  public LoadFileAction (GenericEditorBase bean)
  {
    super(bean);
    setText(Bundle.getInstance().getString("LoadFileAction.Text"));
  }

  public void actionPerformed (ActionEvent e)
  {
    if (check()) {
      Item item = prepareForActionOnItem();
      if (item == null) return;
      item.doLoad();
    }
  }

  protected boolean check ()
  {
    if (super.check()) {
      return (prepareForActionOnItem()).canLoad();
    }
    return false;
  }
}
