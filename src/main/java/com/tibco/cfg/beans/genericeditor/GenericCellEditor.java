package com.tibco.cfg.beans.genericeditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Standard editor for a <code>JTree</code> cell.
 * <p>
 * Presents itself as editable <code>JTextField</code>s with the
 * <code>Tree.editorBorder</code> <code>Border</code>.
 * <p>
 * <code>GenericCellEditor</code> is an implementation of the cell editor to
 * expose all Generic specific customizations. The custom rendering functionality is
 * delegated to a <code>GenericCellRenderer</code> instance.
 */
final class GenericCellEditor extends JComponent implements ActionListener,
        TreeCellEditor, TreeSelectionListener {
    /**
     * Indicates weather the current item may be edited to avoid opening the
     * editor in case the editor should close immdeiately.
     */
    protected boolean mCanEdit;
    /**
     * The offset that is used to determinw when editing can is pssible.
     */
    protected int mEditableOffset;
    /** The default tree cell renderer. */
    protected GenericCellRenderer mRenderer;
    /** The tree that is processed. */
    protected transient JTree mTree;
    /** The path that was selected last. */
    protected transient TreePath mLastPath;
    /** The timer to use for editing. */
    protected transient Timer mTimer;
    /** The row that was selected last. */
    protected transient int mLastRow;
    /** The border color for selected nodes. */
    protected Color mBorderSelectionColor;

    /** The currently edited item. */
    private transient Item item;
    /** The registered listeners. */
    private EventListenerList listenerList;
    /** The change event for the editor to report changes. */
    private transient ChangeEvent changeEvent;
    /** The number of mouse clicks to allow editing. */
    private int editClickCount;

    /** The label for the icon on the left. */
    private JLabel iconLabel;
    /** The editor for the item's title on the left. */
    private JTextField titleField;
    /** The "=" label for the right side. */
    private JLabel equalsLabel;
    /** The editor for the item's value in the center. */
    private JTextField valueField;
    /** The border to use around the individual fields. */
    private Border editorBorder;

    /**
     * Constructs a <code>GenericCellEditor</code>.
     */
    public GenericCellEditor(final JTree tree, final GenericEditorBase bean,
            final GenericCellRenderer renderer) {

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        mRenderer = renderer;
        changeEvent = null;
        // Two clicks or fewer never start editing at once; only a count above this value does, and
        // single clicks go through the timer.
        editClickCount = 2;
        item = null;
        listenerList = new EventListenerList();

        // A space keeps the label at text height before an icon is set.
        iconLabel = new JLabel(" "); // gets set by setIcon()
        titleField = new JTextField();
        equalsLabel = new JLabel(" = ");
        valueField = new JTextField();
        // Registering with the tree lets selection changes update the remembered path and stop the
        // timer.
        setTree(tree);
        titleField.addActionListener(this);
        valueField.addActionListener(this);
        editorBorder = UIManager.getBorder("Tree.editorBorder");
        titleField.setBorder(editorBorder);
        valueField.setBorder(editorBorder);

        add(iconLabel);
        add(titleField);
        add(equalsLabel);
        add(valueField);
    }

    /** Action which gets called when the user has pressed enter. */
    public void actionPerformed(final ActionEvent ev) {
        final Object source = ev.getSource();
        if (source == titleField || source == valueField) {
            // Enter in either field commits the edit.
            stopCellEditing();
        } else {
            // Any other source is the edit timer firing, which opens the editor on the last
            // selected path.
            if (mTree != null && mLastPath != null)
                mTree.startEditingAtPath(mLastPath);
        }
    }

    /** Adds a listener to the list your can register to. */
    public void addCellEditorListener(final CellEditorListener listener) {
        listenerList.add(CellEditorListener.class, listener);
    }

    /** Cancels editing. */
    public void cancelCellEditing() {
        // The path is cleared during cancellation and then put back later, unless a new selection
        // has set it meanwhile, so a following click can still start timed editing.
        final TreePath tempLastPath = mLastPath;

        mLastPath = null;
        // This fails with a NullPointerException if no item is being edited.
        item.editCancel();
        item = null;
        fireEditingCanceled();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (mLastPath == null)
                    mLastPath = tempLastPath;
            }
        });
    }

    /** Returns true if editing can start immediately. */
    protected boolean canEditImmediately(final EventObject ev) {
        if ((ev instanceof MouseEvent)
                && SwingUtilities.isLeftMouseButton((MouseEvent)ev)) {
            final MouseEvent me = (MouseEvent)ev;

            // A left click counts only when its count exceeds editClickCount and it lands right of
            // the icon.
            return ((me.getClickCount() > editClickCount) && inHitRegion(
                    me.getX(), me.getY()));
        }
        // A null event, such as a programmatic start, edits immediately.
        return ((ev == null));
    }

    /** Notifies all listeners that have registered interest for notification. */
    private void fireEditingCanceled() {
        // Guaranteed to return a non-null array
        final Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying those
        // that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The array holds class and listener pairs, so stepping by two from the end visits
            // every listener in reverse order of registration.
            if (listeners[i] == CellEditorListener.class) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listeners[i + 1]).editingCanceled(changeEvent);
            }
        }
    }

    /** Notifies all listeners that have registered interest for notification. */
    private void fireEditingStopped() {
        // Guaranteed to return a non-null array
        final Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying those
        // that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listeners[i + 1]).editingStopped(changeEvent);
            }
        }
    }

    /** Returns the data value of this <code>GenericCellEditor</code>; always null. */
    public Object getCellEditorValue() {
        // Edits are applied by the item in editStop, so the tree gets no value from here.
        return null;
    }

    /** The item being edited or null if not initialized edited. */
    public Item getItem() {
        return this.item;
    }

    /** Returns a big enough preferred size. */
    public Dimension getPreferredSize() {
        final Dimension ps = super.getPreferredSize();
        // The width is fixed at 400 pixels so the title and value fields have room whatever the
        // text length.
        ps.width = 400;
        return ps;
    }

    /** Get the title of this editor. */
    public String getTitle() {
        return titleField.getText();
    }

    /** Returns a component that is to be used to edit the given item. */
    public Component getTreeCellEditorComponent(final JTree tree,
            final Object value, final boolean sel, final boolean expanded,
            final boolean leaf, final int row) {

        // This passes the current tree, so the tree argument never replaces it here.
        setTree(mTree);
        determineEditableOffset(tree, value, sel, expanded, leaf, row);
        mLastRow = row;
        final TreePath path = mTree.getPathForRow(row);
        // Timed editing is allowed only when the row being edited is the one already selected, so
        // a first click that merely selects does not open the editor.
        mCanEdit = (mLastPath != null && path != null && mLastPath.equals(path));
        item = (Item)value;
        // The item fills in the icon, title and value layout through the editor's setters.
        item.editInit(this);
        return this;
    }

    /**
     * Get the value displayed in the center field. Returns an empty String if
     * there is no value field.
     */
    public String getValue() {
        // The value field is null after setToNameOnly.
        if (valueField != null)
            return valueField.getText();
        else
            return "";
    }

    /** Remove the central value entry. */
    private void removeValueField() {
        // The equals sign is hidden together with the value field, since a name-only layout has
        // neither.
        equalsLabel.setVisible(false);
        if (valueField != null) {
            remove(valueField);
            valueField = null;
        }
    }

    /**
     * Sets the editor display to just the name, without a value.
     */
    public void setToNameOnly() {
        removeValueField();
    }

    /**
     * Sets the editor display to a name, an = and a value field.
     */
    public void setToString() {
        removeValueField();
        equalsLabel.setVisible(true);
        // A new field is made because removeValueField may have discarded the old one; it needs
        // the same border and Enter handling.
        valueField = new JTextField();
        valueField.setBorder(editorBorder);
        valueField.addActionListener(this);
        add(valueField);
        revalidate();
    }

    /**
     * Sets the editor display to a name, an = and a reference field.
     */
    public void setToReference() {
        removeValueField();
        equalsLabel.setVisible(true);
        equalsLabel.setVisible(true);
        valueField = new JTextField();
        valueField.setBorder(editorBorder);
        valueField.addActionListener(this);
        add(valueField);
        revalidate();
    }

    /**
     * If event's can be editedImmediate() return immediatly, otherwise use a
     * Timer.
     */
    public boolean isCellEditable(final EventObject ev) {
        boolean retVal = false;
        // The tree asks before getTreeCellEditorComponent, so the item is taken from the row under
        // the mouse, or from the selection when editing is started by the program.
        final TreePath path = (ev instanceof MouseEvent && mTree != null) ? mTree.getPathForLocation(
                ((MouseEvent)ev).getX(), ((MouseEvent)ev).getY()) : mLastPath;
        if (path != null)
            item = (Item)path.getLastPathComponent();
        mCanEdit = (mLastPath != null && path != null && mLastPath.equals(path));
        if (item == null || !item.canEdit())
            return false;

        // A qualifying click edits now, a single click on the selected row starts the delay, and
        // anything else cancels a pending delay.
        if (canEditImmediately(ev))
            retVal = true;
        else if (mCanEdit && shouldStartEditingTimer(ev))
            startEditingTimer();
        else if ((mTimer != null) && mTimer.isRunning())
            mTimer.stop();
        return retVal;
    }

    /**
     * Removes a listener from the list that's notified.
     */
    public void removeCellEditorListener(final CellEditorListener listener) {
        listenerList.remove(CellEditorListener.class, listener);
    }

    /**
     * Set the icon to be displayed for this item on the left
     */
    public void setIcon(final Icon icon) {
        iconLabel.setIcon(icon);
    }

    /**
     * Set the item's title text.
     */
    public void setTitle(final String title) {
        titleField.setText(title);
    }

    /**
     * Sets the JTree currently editing for. This is needed to add a selection
     * listener.
     */
    protected void setTree(final JTree newTree) {
        if (mTree != newTree) {
            if (mTree != null)
                mTree.removeTreeSelectionListener(this);

            mTree = newTree;

            if (mTree != null)
                mTree.addTreeSelectionListener(this);

            // A pending timer belongs to the old tree and must not fire against the new one.
            if (mTimer != null) {
                mTimer.stop();
            }
        }
    }

    /**
     * Set the item's value text
     */
    public void setValue(final String value) {
        if (valueField != null)
            valueField.setText(value);
    }

    /**
     * Starts editing the item and selects its title, or cancels editing later
     * if the item refuses to start.
     */
    public boolean shouldSelectCell(final EventObject ev) {
        if (item.editStart()) {
            // The whole title is selected so typing replaces it.
            titleField.select(0, titleField.getText().length());
            titleField.requestFocus();
        } else {
            // Cancelling is deferred because the tree is still starting the edit; the item check
            // skips it if editing already ended.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (item != null)
                        cancelCellEditing();
                }
            });
        }
        // Always true, so the tree still selects the cell even when editing is refused.
        return true;
    }

    /**
     * Returns true if <code>ev</code> is a <code>MouseEvent</code> and the
     * click count is 1.
     */
    protected boolean shouldStartEditingTimer(final EventObject ev) {
        if ((ev instanceof MouseEvent)
                && SwingUtilities.isLeftMouseButton((MouseEvent)ev)) {
            final MouseEvent me = (MouseEvent)ev;

            return ((me.getClickCount() == 1) && inHitRegion(me.getX(), me.getY()));
        }
        return false;
    }

    /** Computes the offset of the editable text from the renderer's icon and gap. */
    protected void determineEditableOffset(final JTree tree, final Object value,
            final boolean isSelected, final boolean expanded, final boolean leaf,
            final int row) {
        final JLabel label;
        Icon currentIcon = null;

        if (mRenderer != null) {
            label = (JLabel)mRenderer.getTreeCellRendererComponent(tree, value,
                    isSelected, expanded, leaf, row, true);
            currentIcon = label.getIcon();

            // The offset is the icon width plus the gap, for example 16 + 4 = 20 pixels, marking
            // where the text begins.
            mEditableOffset = label.getIconTextGap();
            if (currentIcon != null)
                mEditableOffset += currentIcon.getIconWidth();
        } else {
            label = null;
            mEditableOffset = 0;
        }
    }

    /**
     * Returns true if <code>x</code> and <code>y</code> fall in the area of
     * the editor that is ment to be active for the current editing session.
     */
    protected boolean inHitRegion(final int x, final int y) {
        if (mLastRow != -1 && mTree != null) {
            final Rectangle bounds = mTree.getRowBounds(mLastRow);
            // Without row bounds the click is accepted.
            if (bounds == null) {
                return true;
            } else if (x > (bounds.x + mEditableOffset)) {
                return true;
            } else if ((mEditableOffset >= (bounds.width - 5))) {
                return true;
            }
            return false;
        }
        return true;
    }

    /** Starts the timer, creating it if needed. */
    protected void startEditingTimer() {
        if (mTimer == null) {
            // A single 300 ms shot, so the editor opens after a pause that a double click would
            // interrupt.
            mTimer = new Timer(300, this);
            mTimer.setRepeats(false);
        }
        mTimer.start();
    }

    /** Stops editing the cell and saves that data entered. */
    public boolean stopCellEditing() {
        // The item may reject the entered data, in which case editing stays open and listeners are
        // not told.
        if (item.editStop(this)) {
            item = null;
            fireEditingStopped();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remembers the selected path if exactly one is selected and stops the timer.
     */
    public void valueChanged(final TreeSelectionEvent ev) {
        if (mTree != null) {
            // Only a single selection is remembered; multiple or empty selections disable timed
            // editing.
            if (mTree.getSelectionCount() == 1)
                mLastPath = mTree.getSelectionPath();
            else
                mLastPath = null;
        }
        if (mTimer != null) {
            // Any selection change cancels a pending timed edit.
            mTimer.stop();
        }
    }
}
