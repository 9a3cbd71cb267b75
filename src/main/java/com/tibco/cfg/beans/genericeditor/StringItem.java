package com.tibco.cfg.beans.genericeditor;

import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/** <code>AttrItem</code> for String value items. Provides the value
  * cell editable (via a <code>GenericCellEditor</code>).
  */

class StringItem extends AttrItem
{
    /** Create an entry representing a tree path element

        @param root the forest model presenting the tree view
        @param parent the entry's parent in the forest model
        @param node   the path element object
      */

    public StringItem( GenericEditorBase root, AssocContainer parent, AttrNode node )
    {
        super( root, parent, node );
    }

    /** Override of <code>AttrItem</code> method.
      *
      * StringItems can never create associations or byte arrays.
      * Return false.
      */

    boolean canCreateAssoc()
    {
        return false;
    }

    /** Override of <code>AttrItem</code> method.
      *
      * StringItems can never create associations or byte arrays.
      * Return false.
      */

    boolean canCreateByteArray()
    {
        return false;
    }

    /** Override of <code>AttrItem</code> method.
      *
      * <code>StringItem</code>s may not create directories. Return false.
      */

    boolean canCreateDirectory()
    {
        return false;
    }

    /** Override of <code>AttrItem</code> method.
      *
      * <code>StringItem</code>s may not create global names. Return false.
      */

    boolean canCreateGlobalName()
    {
        return false;
    }

    /** Override of <code>AttrItem</code> method.
      *
      * <code>StringItem</code>s may not create nested objects. Return false.
      */

    boolean canCreateObject()
    {
        return false;
    }

    /** Override of <code>AttrItem</code> method.
      *
      * <code>StringItem</code>s may not create strings.
      * Return false.
      */

    boolean canCreateString()
    {
        return false;
    }

    /** Override of <code>AttrItem</code> method to supply a context menu.
      */

    public void contextMenu( JPopupMenu menu )
    {
        // These calls discard their results; the menu is built from the can* checks alone.
        mBean.getFilter();
        getGlobalName();
        getAssocKey();

        int       count      = 0;

        boolean   canDelete  = canDelete();
        boolean   canEdit    = canEdit();
        boolean   canExport  = canExport();
        boolean   canImport  = canImport();

        // Cut needs both delete and export rights, because it copies the item out and then removes
        // it; copy needs only export and paste only import.
        boolean   canCut     = canDelete && canExport;
        boolean   canCopy    = canExport;
        boolean   canPaste   = canImport;

        // The count starts at zero and each group adds a separator only when an earlier group
        // added items, so the menu never begins with a separator and groups stay visually apart.
        if( canCut || canCopy || canPaste || canEdit )
        {
            if( count > 0 )
            {
                menu.addSeparator();
                ++count;
            }
            if( canCut   ) { menu.add( new CutAction  ( mBean ) ); ++count; }
            if( canCopy  ) { menu.add( new CopyAction ( mBean ) ); ++count; }
            if( canPaste ) { menu.add( new PasteAction( mBean ) ); ++count; }
            if( canEdit  ) { menu.add( new EditAction ( mBean ) ); ++count; }
        }
        if( canExport || canImport )
        {
            if( count > 0 )
            {
                menu.addSeparator();
                ++count;
            }
            if( canExport ) { menu.add( new ExportAction( mBean ) ); ++count; }
            if( canImport ) { menu.add( new ImportAction( mBean ) ); ++count; }
        }
        if( canDelete )
        {
            if( count > 0 )
            {
                menu.addSeparator();
                ++count;
            }
            if( canDelete ) { menu.add( new DeleteAction( mBean ) ); ++count; }
        }
    }

    /** Override of <code>AttrItem</code> method to initialize the
      * designated <code>GenericCellEditor</code> appropriate to this
      * kind of tree attribute.
      *
      * @param editor cell editor
      */

    void editInit( GenericCellEditor editor )
    {
        super.editInit( editor );

        editor.setToString();
        // The node's value is cast to String, so a StringItem expects only String values or null.
        editor.setValue( (String) getNode().getValue() );
    }

    /** Override of <code>AttrItem</code> method.
      *
      * Collect the return value from the <code>GenericCellEditor</code>
      * and store it in the associated <code>AttrNode</code>.
      *
      * @param editor contains the edited value
      * @return true if successful
      */

    public boolean editStop( GenericCellEditor editor )
    {
        boolean success = super.editStop( editor );

        if( success )
        {
            String  newTitle = editor.getTitle();
            String  value = editor.getValue();

            AttrNode node = getNode();
            String  oldTitle = node.getTitle();
            String  oldval= (String) node.getValue();

            // The node is changed before the container update so updateNode sees the new title and
            // value.
            node.setTitle( newTitle );
            node.setValue( value );

            // If the container rejects the update, the old title and value are put back so the
            // node matches what is stored; the bean is marked dirty only on success.
            success = getAssocContainer().updateNode();
            if( success )
                mBean.setDirty( true );
            else
            {
                node.setTitle( oldTitle );
                node.setValue( oldval );
            }
        }
        return success;
    }

    /** Return the icon that should be used to represent this item.
      * This override of <code>AttrItem</code> returns an icon specific
      * to a <code>StringItem</code>.
      *
      * @return the icon
      */

    public Icon getIcon()
    {
        Bundle  bundle = Bundle.getInstance();
        Icon    icon   = bundle.getIcon( "RepositoryTree.IconStr" );

        return icon;
     }

    /** Return the value of this string attribute.
      *
      * @return the value as a String or null
      */

    public String getValue()
    {
        return (String) getValueAsObject();
    }

    /** Override of <code>AttrItem</code> method.
      *
      * Return the String value as an object. Falls back to the cell
      * editor's value while editing, then to the node's value.
      *
      * @return the String value
      */

    Object getValueAsObject()
    {
        Object  value = super.getValueAsObject();

        // The order matters: the superclass value comes first, then the live cell editor text
        // while this item is being edited, and only then the stored node value.
        if( value == null && mBean.isEditing( this ) )
            value = mBean.getGenericCellEditor().getValue();

        // The null check on the node lets this run before a node is attached.
        if( value == null && getNode() != null )
            value = getNode().getValue();

        return value;
    }

    /** Override of <code>AttrItem</code> method.
      *
      * A <code>StringItem</code> is always a leaf node.
      */

    public boolean isLeaf()
    {
        return true;
    }

    /** Return a String representation of this entry for display in
      * the tree cell.
      *
      * Formats the title and value with the bundle's
      * <code>Format.StringValue</code> pattern.
      *
      * The code regenerates the string for presentation on every request.
      *
      * @return string representation of the data
      */

    public String toString()
    {
        // A null title or value is shown as an empty string so the format never prints the word
        // null.
        String title = getTitle();
        if( title == null )
            title = "";

        String value = getValue();
        if( value == null )
            value = "";

        Object[] args = { title, value };

        Bundle bundle = Bundle.getInstance();
        String format = bundle.getString( "Format.StringValue" );

        // Argument 0 is the title and argument 1 the value in the Format.StringValue pattern.
        return MessageFormat.format( format, args );
    }
}

/* end of file */
