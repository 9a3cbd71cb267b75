/*
 * Tree leaf for an attribute whose value is a GlobalName. It offers no create actions, builds a
 * context menu of clipboard, edit, transfer and delete entries from its permission checks, and
 * labels itself as its title plus the name. Editing loads the name's text into the cell editor.
 * When editing stops, it checks that the name exists in the repository, writes the title and value
 * into the node and asks the container to persist it, undoing the node change if that fails.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.client.ConfigurationErrorPane;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NodeNotFoundException;

import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

class NameItem extends AttrItem
{
  public NameItem (GenericEditorBase bean,
                   AssocContainer  ac,
                   AttrNode        node  )
  {
    super(bean, ac, node);
  }

  boolean canCreateAssoc () { return false; }

  boolean canCreateByteArray () { return false; }

  boolean canCreateDirectory () { return false; }

  boolean canCreateGlobalName () { return false; }

  boolean canCreateObject () { return false; }

  boolean canCreateString () { return false; }

  public void contextMenu (JPopupMenu popup)
  {
    mBean.getFilter();
    // count tracks the entries added so far; a separator is added before a group only when
    // something precedes it.
    int            count  = 0;
    getGlobalName();
    getAssocKey();
    boolean        delete = canDelete();
    boolean        edit   = canEdit();
    boolean        exprt  = canExport();
    boolean        impt   = canImport();
    // Cut needs both delete and export rights, copy needs export, and paste needs import.
    boolean        cut    = delete && exprt;
    boolean        copy   = exprt;
    boolean        paste  = impt;


    if (cut || copy || paste || edit) {
      if (count > 0) {
        popup.addSeparator();
        count++;
      }
      if (cut) {
        popup.add(new CutAction(mBean));
        count++;
      }
      if (copy) {
        popup.add(new CopyAction(mBean));
        count++;
      }
      if (paste) {
        popup.add(new PasteAction(mBean));
        count++;
      }
      if (edit) {
        popup.add(new EditAction(mBean));
        count++;
      }
    }
    if (exprt || impt) {
      if (count > 0) {
        popup.addSeparator();
        count++;
      }
      if (exprt) {
        popup.add(new ExportAction(mBean));
        count++;
      }
      if (impt) {
        popup.add(new ImportAction(mBean));
        count++;
      }
    }
    if (delete) {
      if (count > 0) {
        popup.addSeparator();
        count++;
      }
      if (delete) {
        popup.add(new DeleteAction(mBean));
        count++;
      }
    }
  }

  void editInit (GenericCellEditor editor)
  {
    super.editInit(editor);

    Object value = getNode().getValue();

    // The editor is switched to its reference mode and shown the name's text, or null when the
    // node holds no value.
    editor.setToReference();
    editor.setValue(value != null? value.toString(): null);
  }

  public boolean editStop (GenericCellEditor editor)
  {
    // The base class's validation runs first; if it refuses, the edit ends with nothing changed.
    if (!super.editStop(editor)) return false;

    String title = editor.getTitle();

    GlobalName value;
    try {

      editor.getValue();
      // Looking the name up with getNode makes an unknown name fail here, before the node is
      // touched.
      value = new GlobalName(editor.getValue());
		  mBean.getRepository().getNode(value,	false, false, false, false);

	  } catch (NodeNotFoundException e) {
		  String summary = Bundle.getInstance().getString("InvalidGlobalNameSummary");
		  Object[] args = { editor.getValue(), e.toString() };
		  String detail = MessageFormat.format(Bundle.getInstance().getString("InvalidGlobalNameDetail"), args);
		  // A missing node is reported without attaching the exception; any other failure below
		  // passes its Throwable to the dialog.
		  ConfigurationErrorPane.showDialog(mBean.getFrame(), summary, detail, null);
		  return false;

	  } catch (Throwable t) {
      String summary = Bundle.getInstance().getString("InvalidGlobalNameSummary");
		  Object[] args = { editor.getValue(), t.toString() };
		  String detail = MessageFormat.format(Bundle.getInstance().getString("InvalidGlobalNameDetail"), args);
		  ConfigurationErrorPane.showDialog(mBean.getFrame(), summary, detail, t);
      return false;

    }

    AttrNode   node = getNode();
    String     oldTitle = node.getTitle();
    // The previous title and value are kept so the node can be restored if the container refuses
    // the update.
    GlobalName oldValue = (GlobalName)node.getValue();

    node.setTitle(title);
    node.setValue(value);

    AssocContainer ac = getAssocContainer();
    // Only a successful updateNode marks the editor dirty; otherwise the node is rolled back and
    // false is returned.
    if (ac.updateNode()) {
      mBean.setDirty(true);
      return true;
    }
    node.setTitle(oldTitle);
    node.setValue(oldValue);
    return false;
  }

  public Icon getIcon ()
  {
    return Bundle.getInstance().getIcon("RepositoryTree.IconName");
  }

  public Object getValueAsObject()
  {
      return getValue();
  }

  public GlobalName getValue ()
  {
    return getNode()!=null? (GlobalName)getNode().getValue(): null;
  }

  public boolean isLeaf () { return true; }

  public String toString ()
  {
    String title = getTitle();
    // A null title or value becomes an empty string, since MessageFormat would otherwise print the
    // word null.
    if (title == null) title = "";

    GlobalName value = getValue();
    String val = value != null? value.toString(): "";

    Object[] args = { title, val };
    return MessageFormat.format(Bundle.getInstance().getString("Format.GlobalNameValue"), args);
  }
}
