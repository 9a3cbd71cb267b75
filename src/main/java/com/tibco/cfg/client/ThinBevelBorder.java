package com.tibco.cfg.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * This class implements a thin shaded bevel border that is either flushed,
 * raised, or lowered. This is meant to be similar to
 * javax.swing.border.BevelBorder.
 * 
 */
class ThinBevelBorder extends AbstractBorder {
  /** Raised state. */
  public final static int RAISED_STATE = 1;

  /** Lowered state. */
  public final static int LOWERED_STATE = -1;

  /** Flush state. */
  public final static int FLUSH_STATE = 0;

  /** Current state. */
  protected int state;

  /** Whether or not this border is raised. */
  protected boolean raised;

  /** Highlight color. */
  protected Color highlight;

  /** Shadow color. */
  protected Color shadow;

  /**
   * Creates a thin bevel border of the given state.
   * 
   * @param state
   *          raised, lowered or flush.
   */
  public ThinBevelBorder(int state) {
    this.state = state;
  }

  /**
   * Creates a thin bevel border with the specified state, highlight color and
   * shadow color.
   */
  public ThinBevelBorder(int state, Color highlight, Color shadow) {
    this(state);
    this.highlight = highlight;
    this.shadow = shadow;
  }

  /**
   * Paints the thin border. When raised, the highlight is painted on the
   * outside left and top and the shadow on the outside right and bottom;
   * lowered swaps them. Nothing is painted when flush.
   */
  public void paintBorder(Component component, Graphics graphics, int x, int y,
      int w, int h) {
    // Flush paints nothing but still reports 1-pixel insets, so the layout stays the same in every
    // state.
    if (state != FLUSH_STATE) {
      Color oldColor = graphics.getColor();

      // Translating lets the lines use 0-based coordinates; it is undone below so the shared
      // Graphics is left as it was.
      graphics.translate(x, y);

      // Outside left and top.
      graphics.setColor((state == RAISED_STATE) ? getHighlightColor(component)
          : getShadowColor(component));
      graphics.drawLine(0, 0, 0, h - 1);
      // Starts at x=1 and the right edge starts at y=1 so corner pixels are not drawn twice in
      // different colors.
      graphics.drawLine(1, 0, w - 1, 0);

      // Outside right and bottom.
      graphics.setColor((state == RAISED_STATE) ? getShadowColor(component)
          : getHighlightColor(component));
      graphics.drawLine(1, h - 1, w - 1, h - 1);
      graphics.drawLine(w - 1, 1, w - 1, h - 2);

      graphics.translate(-x, -y);
      graphics.setColor(oldColor);
    }
  }

  /**
   * @return the insets of the border.
   */
  public Insets getBorderInsets(Component component) {
    // One pixel on every side, matching the single lines drawn in paintBorder.
    return new Insets(1, 1, 1, 1);
  }

  /**
   * Resets the insets parameter with the current border insets.
   * 
   * @param insets
   *          the insets object to set with the current border insets.
   * @return the updated insets.
   */
  public Insets getBorderInsets(Component component, Insets insets) {
    insets.bottom = 1;
    insets.right = 1;
    insets.top = 1;
    insets.left = 1;
    return insets;
  }

  /**
   * @return the color to use for the bevel highlight when rendering.
   */
  public Color getHighlightColor(Component component) {
    // Without an explicit color the highlight comes from the component background brightened
    // twice, so it follows background changes.
    return (this.highlight != null) ? this.highlight : component
        .getBackground().brighter().brighter();
  }

  /**
   * @return the color to use for the bevel shadow when rendering.
   */
  public Color getShadowColor(Component component) {
    return (this.shadow != null) ? this.shadow : component.getBackground()
        .darker().darker();
  }

  /**
   * @return the border state.
   */
  public int getState() {
    return state;
  }

  /**
   * @return true if the border is opaque.
   */
  public boolean isBorderOpaque() {
    // Claims opaque even in the flush state, when nothing is painted.
    return true;
  }
}
