/*
 * Represents a byte-array attribute as a leaf in the editor tree and lets the user load, save,
 * empty or rename its value. Changes write the new title or value into the bound node and then
 * call the assoc container's updateNode; load and rename put the old state back when that call
 * returns false. The chooser's start directory is one static field shared by all instances,
 * written by load and save. The context menu offers only actions whose can-checks pass, in three
 * groups with separators between them.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.utils.BetterFileChooser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;

/**
 * Item for a byte[] specialized attribute.
 */
class ByteItem extends AttrItem {

    /**
     * The last directory browsed for load/save.
     */
    private static File lastDirectory;

    /**
     * Construction.
     * @param owner The generic editor instance.
     * @param assocContainer The parent assoc container (if any).
     * @param node The node bound to (if any).
     */
    public ByteItem(GenericEditorBase owner, AssocContainer assocContainer,
            AttrNode node) {
        super(owner, assocContainer, node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateAssoc() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateByteArray() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateDirectory() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateGlobalName() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateObject() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canCreateString() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canLoad() {
        // Loading replaces the value, so it needs a writable editor plus the filter's approval for
        // this item's global name and assoc key.
        return !mBean.isReadOnly()
                && mBean.getFilter().canLoad(getGlobalName(), getAssocKey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canSave() {
        // Same two conditions as canLoad, checked against the filter's save rule.
        return !mBean.isReadOnly()
                && mBean.getFilter().canSave(getGlobalName(), getAssocKey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void contextMenu(JPopupMenu menu) {

        mBean.getFilter();

        getGlobalName();
        getAssocKey();

        boolean canDelete = canDelete();
        boolean canEdit = canEdit();
        boolean canEmpty = canEmpty();
        boolean canLoad = canLoad();
        boolean canSave = canSave();
        boolean canExport = canExport();
        boolean canImport = canImport();

        // dual purpose cut and delete
        boolean canCut = canDelete && canExport;

        // Counts entries added so far; a group adds a separator before itself only when something
        // was already added, so the menu never starts with a separator or has two in a row.
        int n = 0;

        // 0) load, save
        if (canLoad || canSave) {
            if (n > 0) {
                menu.addSeparator();
                n++;
            }
            if (canLoad) {
                menu.add(new LoadFileAction(mBean));
                n++;
            }
            if (canSave) {
                menu.add(new SaveFileAction(mBean));
                n++;
            }
        }

        // 1) cut, copy, paste, edit
        if (canCut || canExport || canImport || canEdit) {
            if (n > 0) {
                menu.addSeparator();
                n++;
            }
            if (canCut) {
                menu.add(new CutAction(mBean));
                n++;
            }
            if (canExport) {
                menu.add(new CopyAction(mBean));
                n++;
            }
            if (canImport) {
                menu.add(new PasteAction(mBean));
                n++;
            }
            if (canEdit) {
                menu.add(new EditAction(mBean));
                n++;
            }
        }

        // 2) empty, delete
        if (canEmpty || canDelete) {
            if (n > 0) {
                menu.addSeparator();
                n++;
            }
            if (canEmpty) {
                menu.add(new EmptyAction(mBean));
                n++;
            }
            if (canDelete) {
                menu.add(new DeleteAction(mBean));
                n++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean doEmpty() {
        // The base class check runs first; a false result stops before queryForUpdate is asked.
        boolean rc = super.doEmpty();
        if (!rc)
            return false;

        // queryForUpdate can refuse the change, leaving the value untouched.
        if (!queryForUpdate())
            return false;

        // Empty means a zero-length array rather than null, so getValue and toString then report
        // length 0; the container's updateNode result becomes the method's result.
        getNode().setValue(new byte[0]);
        return mAssocContainer.updateNode();
    }

    /**
     * Load
     */
    @Override
    void doLoad() {
        // Without a bound node there is nothing to write into, so the problem is reported through
        // the editor as a NullPointerException and no dialog opens.
        if (getNode() == null) {
            mBean.handleGeneralException(new NullPointerException("node"));
            return;
        }

        try {
            BetterFileChooser chooser = new BetterFileChooser();
            chooser.setCurrentDirectory(lastDirectory);
            chooser.setAllowNewFile(1);
            int rc = chooser.showOpenDialog(mBean.getFrame());
            if (rc == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                // The file is read in 1024-byte chunks into a growing buffer; rc is reused as the
                // byte count of each read, and -1 ends the loop. For a 2500-byte file the reads
                // return 1024, 1024, 452, then -1.
                byte[] scratch = new byte[1024];
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    while ((rc = in.read(scratch)) != -1) {
                        out.write(scratch, 0, rc);
                    }
                } finally {
                    // Closing in finally releases the file even if a read throws; the exception
                    // then reaches the outer catch.
                    in.close();
                }
                // The previous value is kept so the node can be rolled back if the container
                // refuses the update.
                byte[] oldData = getValue();
                byte[] newData = out.toByteArray();
                getNode().setValue(newData);
                if (!mAssocContainer.updateNode())
                    getNode().setValue(oldData);
                // The directory is remembered only when a file was approved and read.
                lastDirectory = chooser.getCurrentDirectory();
            }
        } catch (Throwable e) {
            // Any failure, including I/O errors and unchecked exceptions, goes to the editor's
            // general handler instead of propagating.
            mBean.handleGeneralException(e);
        }
    }

    /**
     * Save
     */
    @Override
    void doSave() {
        // Same guard as doLoad: no node means nothing to write out.
        if (getNode() == null) {
            mBean.handleGeneralException(new NullPointerException("node"));
            return;
        }

        try {
            BetterFileChooser chooser = new BetterFileChooser();
            chooser.setCurrentDirectory(lastDirectory);
            chooser.setOverwrite(2);
            int rc = chooser.showSaveDialog(mBean.getFrame());
            if (rc == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                // The current value is streamed to the chosen file in 1024-byte chunks, and the
                // output file is closed in finally.
                byte[] scratch = new byte[1024];
                OutputStream out = new FileOutputStream(file);
                InputStream in = new ByteArrayInputStream(getValue());
                try {
                    while ((rc = in.read(scratch)) != -1) {
                        out.write(scratch, 0, rc);
                    }
                } finally {
                    out.close();
                }
            }
            // Here the directory is stored after every dialog, whether or not a file was approved.
            lastDirectory = chooser.getCurrentDirectory();
        } catch (Throwable e) {
            mBean.handleGeneralException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void editInit(GenericCellEditor editor) {
        super.editInit(editor);
        // Only the name is editable in the cell; the bytes change through load or empty.
        editor.setToNameOnly();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean editStop(GenericCellEditor editor) {
        boolean rc = super.editStop(editor);
        if (rc) {

            String newName = editor.getTitle();

            // capture previous values for roll-back
            AttrNode node = getNode();
            // Old title and value are captured so both can be restored if updateNode returns
            // false; for example, renaming a to b with a null value sets an empty array, and a
            // refusal puts back title a and the null value.
            String oldName = node.getTitle();
            byte[] oldValue = (byte[]) node.getValue();

            node.setTitle(newName);
            if (oldValue == null) {
                node.setValue(new byte[0]);
            }
            rc = mAssocContainer.updateNode();
            if (rc) {
                // Only an accepted update marks the editor dirty.
                mBean.setDirty(true);
            } else {
                node.setTitle(oldName);
                node.setValue(oldValue);
            }
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getIcon() {
        return Bundle.getInstance().getIcon("RepositoryTree.IconByte");
    }

    /**
     * Obtain the byte array value.
     * @return The byte array value, or null if there is no node.
     */
    public byte[] getValue() {
        return (byte[]) getValueAsObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAsObject() {
        // No bound node yields null, which getValue passes on and toString treats as length 0.
        return getNode() != null ? getNode().getValue() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLeaf() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Builds the tree label from the bundle's format pattern with two arguments: the title, or
        // an empty string when it is null, and the value length, or 0 when there is no value. A
        // title key with a 5-byte value passes {"key", 5}.
        String first = getTitle();
        if (first == null) {
            first = "";
        }

        byte[] byteArray = getValue();
        int second = byteArray != null ? byteArray.length : 0;

        Object[] args = new Object[] { first, new Integer(second) };
        return MessageFormat.format(Bundle.getInstance().getString(
                "Format.ByteArrayValue"), args);
    }
}
