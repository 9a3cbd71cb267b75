/*
 * Paints a frame tiled from eight texture icons fetched from Bundle, one for each side and corner.
 * The constructor caches each icon's width and height and makes each side's inset the largest size
 * among the three icons touching that side, so the content area clears every tile. paintBorder
 * repeats the side icons along each edge between the corners, then draws the four corners last.
 * Both getBorderInsets variants report the same four cached insets.
 */
package com.tibco.cfg.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.border.AbstractBorder;

/**
 * This border is used to render a textured rectangular area.
 */
public class ConfigurationBorder extends AbstractBorder {

    private static final int NORTH_INDEX = 0;

    private static final int NORTH_EAST_INDEX = 1;

    private static final int EAST_INDEX = 2;

    private static final int SOUTH_EAST_INDEX = 3;

    private static final int SOUTH_INDEX = 4;

    private static final int SOUTH_WEST_INDEX = 5;

    private static final int WEST_INDEX = 6;

    private static final int NORTH_WEST_INDEX = 7;

    /**
     * Indexed by the eight *_INDEX constants, which run clockwise from NORTH_INDEX; widths and
     * heights hold the matching icon sizes at the same indices.
     */
    private Icon icons[] = new Icon[8];

    private int widths[] = new int[8];

    private int heights[] = new int[8];

    private int topInset;

    private int leftInset;

    private int bottomInset;

    private int rightInset;

    // CONSTRUCTORS

    /**
     * Construct a new ConfigurationBorder.
     */
    public ConfigurationBorder() {
        this.icons[NORTH_INDEX] = Bundle.getInstance().getIcon("TextureN");
        this.icons[NORTH_EAST_INDEX] = Bundle.getInstance()
                .getIcon("TextureNE");
        this.icons[EAST_INDEX] = Bundle.getInstance().getIcon("TextureE");
        this.icons[SOUTH_EAST_INDEX] = Bundle.getInstance()
                .getIcon("TextureSE");
        this.icons[SOUTH_INDEX] = Bundle.getInstance().getIcon("TextureS");
        this.icons[SOUTH_WEST_INDEX] = Bundle.getInstance()
                .getIcon("TextureSW");
        this.icons[WEST_INDEX] = Bundle.getInstance().getIcon("TextureW");
        this.icons[NORTH_WEST_INDEX] = Bundle.getInstance()
                .getIcon("TextureNW");
        // Sizes are read once here, so painting and inset queries reuse the cached values; a null
        // icon from Bundle would throw NullPointerException at this point.
        for (int i = 0; i < 8; i++) {
            this.widths[i] = this.icons[i].getIconWidth();
            this.heights[i] = this.icons[i].getIconHeight();
        }
        // Example: north-west and north-east heights of 5 with a north tile height of 3 give a top
        // inset of 5.
        this.topInset = Math.max(Math.max(this.heights[NORTH_WEST_INDEX],
                this.heights[NORTH_INDEX]), this.heights[NORTH_EAST_INDEX]);
        this.leftInset = Math.max(Math.max(this.widths[NORTH_WEST_INDEX],
                this.widths[WEST_INDEX]), this.widths[SOUTH_WEST_INDEX]);
        this.bottomInset = Math.max(Math.max(this.heights[SOUTH_WEST_INDEX],
                this.heights[SOUTH_INDEX]), this.heights[SOUTH_EAST_INDEX]);
        this.rightInset = Math.max(
                Math.max(this.widths[NORTH_EAST_INDEX],
                        this.widths[EAST_INDEX]), this.widths[SOUTH_EAST_INDEX]);
    }

    // BORDER METHODS

    /**
     * @see Border#paintBorder
     */
    public void paintBorder(Component component, Graphics g, int x, int y,
            int width, int height) {
        // Shifting the origin lets every tile position below be measured from the border's own
        // top-left corner; the reverse translate at the end restores the caller's Graphics origin.
        g.translate(x, y);
        int ax = 0;
        int ay = 0;
        // Tiles start right of the north-west corner and continue while a tile starts left of the
        // north-east corner. With corner widths of 4, a tile width of 6 and a border width of 21,
        // tiles start at 4, 10 and 16, and the last one, reaching 22, runs under the north-east
        // corner.
        for (ax = this.widths[NORTH_WEST_INDEX], ay = 0; ax < width
                - this.widths[NORTH_EAST_INDEX]; ax += this.widths[NORTH_INDEX]) {
            this.icons[NORTH_INDEX].paintIcon(component, g, ax, ay);
        }
        // East tiles sit flush with the right edge and run from below the north-east corner down
        // to the south-east corner.
        for (ax = width - this.widths[EAST_INDEX], ay = this.heights[NORTH_EAST_INDEX]; ay < height
                - this.heights[SOUTH_EAST_INDEX]; ay += this.heights[EAST_INDEX]) {
            this.icons[EAST_INDEX].paintIcon(component, g, ax, ay);
        }
        // The south row sits at the height minus the south tile's height.
        for (ax = this.widths[SOUTH_WEST_INDEX], ay = height
                - this.heights[SOUTH_INDEX]; ax < width
                - this.widths[SOUTH_EAST_INDEX]; ax += this.widths[SOUTH_INDEX]) {
            this.icons[SOUTH_INDEX].paintIcon(component, g, ax, ay);
        }
        for (ax = 0, ay = this.heights[NORTH_WEST_INDEX]; ay < height
                - this.heights[SOUTH_WEST_INDEX]; ay += this.heights[WEST_INDEX]) {
            this.icons[WEST_INDEX].paintIcon(component, g, ax, ay);
        }
        // Corners are painted after the sides so they cover any side tile that runs past its
        // edge's end.
        this.icons[NORTH_EAST_INDEX].paintIcon(component, g, width
                - this.widths[NORTH_EAST_INDEX], 0);
        this.icons[SOUTH_EAST_INDEX].paintIcon(component, g, width
                - this.widths[SOUTH_EAST_INDEX], height
                - this.heights[SOUTH_EAST_INDEX]);
        this.icons[SOUTH_WEST_INDEX].paintIcon(component, g, 0, height
                - this.heights[SOUTH_WEST_INDEX]);
        this.icons[NORTH_WEST_INDEX].paintIcon(component, g, 0, 0);
        g.translate(-x, -y);
    }

    /**
     * @see Border#getBorderInsets
     */
    public Insets getBorderInsets(Component component) {
        return new Insets(this.topInset, this.leftInset, this.bottomInset,
                this.rightInset);
    }

    /**
     * @see Border#getBorderInsets
     */
    public Insets getBorderInsets(Component component, Insets insets) {
        // Fills the Insets object passed in and returns it rather than allocating a new one.
        insets.top = this.topInset;
        insets.left = this.leftInset;
        insets.bottom = this.bottomInset;
        insets.right = this.rightInset;
        return insets;
    }

    /**
     * @see Border#isBorderOpaque
     */
    public boolean isBorderOpaque() {
        return true;
    }
}
