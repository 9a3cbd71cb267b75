/*
 * Renders the generic editor's tree: the default renderer sets up the label, and an Item value
 * with an icon gets that icon instead.
 */
package com.tibco.cfg.beans.genericeditor;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws each item of the generic editor's tree with its own icon and title.
 */
class GenericCellRenderer extends DefaultTreeCellRenderer {

    GenericCellRenderer() {
        super();
    }

    /**
     * Returns this renderer, a JLabel, showing the item's title and icon. A value that is not an
     * Item, or an item without an icon, keeps the default look.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass call sets the text, the selection colours and the default icon first, so
        // only the icon is replaced afterwards.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof Item) {
            Icon icon = ((Item)value).getIcon();
            if (icon != null) {
                setIcon(icon);
            }
        }
        return this;
    }
}
