package com.tibco.cfg.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

/**
 * This class implements an application toolbar for central toolbars. The
 * toolbar paints a tiled background texture and makes its components
 * transparent so the texture shows through.
 * 
 */
public class ConfigurationToolBar extends JToolBar {
  /** Debug mode flag. */
  private static final boolean debugMode = false;

  /** Applicaton background icon. */
  private static Icon background = null;

  /**
   * Constructs an application toolbar.
   */
  public ConfigurationToolBar() {
    setOpaque(true);
  }

  /**
   * Adds an intiailizable configuration action to the toolbar.
   * 
   * @param action
   *          the intiailizable configuration action.
   * @return an array of components added to the toolbar. Returns null when
   *         nothing was added to toolbar.
   */
  public Component[] add(ConfigurationAction action) {
    return action.add(this);
  }

  /**
   * Makes the components transparent, then lays out the toolbar.
   */
  public void doLayout() {
    // Runs on every layout so components added after construction also become transparent before
    // they are painted.
    updateComponents(this);
    super.doLayout();
  }

  /**
   * Paints the toolbar with a tiled background texture.
   * 
   * @param graphics
   *          the drawing graphics.
   */
  public void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);

    // Paint tiled background.
    if (background == null) {
      // The texture is loaded lazily and shared by all toolbars; if it cannot be found, loading is
      // tried again on each paint.
      background = Bundle.getInstance().getIcon("TextureIcon");
    }
    if (background != null) {
      int iw = getWidth();
      int iwi = background.getIconWidth();
      // Tiles from the origin; the last column and row are clipped by the toolbar bounds. A zero
      // icon width or height would never end the loop.
      for (int x = 0; x < iw; x += iwi) {
        int ih = getHeight();
        int ihi = background.getIconHeight();
        for (int y = 0; y < ih; y += ihi) {
          background.paintIcon(this, graphics, x, y);
        }
      }
    }
  }

  /**
   * Removes a given component reference from the toolbar.
   * 
   * @param component
   *          the configuration component to remove.
   */
  public void remove(Component component) {
    // Remove component registeration.
    ConfigurationAction.unregister(component);

    // Super class processes removal.
    super.remove(component);
  }

  /**
   * @return a string description of the configuration toolbar.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ConfigurationToolBar@");
    buffer.append(Integer.toHexString(hashCode()));
    buffer.append("[");
    buffer.append(super.toString());
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Updates a given component so it is transparent so it does not overwrite the
   * background texture.
   * 
   * @param component
   *          the component to update.
   * @return true if the specified component requires further updating, false
   *         otherwise: Further updating is required for containers because
   *         the subcomponents are unknown.
   */
  protected boolean updateComponent(Component component) {
    // ConfigurationPanel are not updated. The panel fill the background, so
    // the texture overwritten is irrelevant to the toolbar.
    if (component instanceof ConfigurationPanel) {
      // Returning false also skips the panel's children, so anything inside a ConfigurationPanel
      // keeps its own opacity.
      return false;
    }

    // Buttons do not fill their content area, so the background texture
    // shows through.
    if (component instanceof AbstractButton) {
      ((AbstractButton) component).setContentAreaFilled(false);
      return true;
    }

    // Panels are made transparent, so the background texture shows
    // through.
    if (component instanceof JPanel) {
      ((JComponent) component).setOpaque(false);
      return true;
    }

    // Split Panes are made transparent, so the background texture shows
    // through.
    if (component instanceof JSplitPane) {
      ((JComponent) component).setOpaque(false);
      return true;
    }

    // Update the subcomponents for containers.
    return (component instanceof Container);
  }

  /**
   * Updates a given set of components so all the components are transparent so
   * they do not overwrite the background texture.
   * 
   * @param container
   *          the component whose subcomponents are required to be updated.
   */
  protected void updateComponents(Container container) {
    int componentCount = container.getComponentCount();
    for (int componentIndex = 0; componentIndex < componentCount; componentIndex++) {
      Component component = container.getComponent(componentIndex);
      // Descends only into containers that updateComponent marks for more work, so nested buttons
      // and panels are reached too.
      if (updateComponent(component) && (component instanceof Container)) {
        updateComponents((Container) component);
      }
    }
  }
}
