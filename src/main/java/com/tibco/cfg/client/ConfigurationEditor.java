package com.tibco.cfg.client;

import com.tibco.infra.base.GlobalName;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * This class provides a pluggable mechanism for editing objects that are
 * represented by <code> GlobalName </code> objects.
 * 
 * <P>
 * <code> ConfigurationEditor </code> objects notify registered listeners of
 * standard property change events through their <code>
 * addPropertyChangeListener(PropertyChangeListener) </code> method.
 * 
 * <P>
 * A <code> ConfigurationEditor </code> exposes the components the
 * Configuration Console needs to integrate the editor: component, menu bar,
 * tool bar and status bar.
 * 
 */
public class ConfigurationEditor {
  private static final boolean debug = false;
  
  /**
	 * <code> Component </code> property indicating that the component has changed.
	 */
  public final static String COMPONENT_PROPERTY = "componentProperty";

  /**
	 * <code> ImageIcon </code> property indicating that the contents icon has
	 * changed.
	 */
  public final static String CONTENTS_ICON_PROPERTY = "contentsIconProperty";

  /**
	 * Boolean property indicating that the dirty state has changed.
	 */
  public final static String DIRTY_PROPERTY = "dirtyProperty";

  /**
	 * <code> ConfigurationMenuBar </code> property indicating that the menu bar
	 * has changed.
	 */
  public final static String MENU_BAR_PROPERTY = "menuBarProperty";

  /**
	 * <code> ConfigurationStatusBar </code> property indicating that the status
	 * bar has changed.
	 */
  public final static String STATUS_BAR_PROPERTY = "statusBarProperty";

  /**
	 * <code> String </code> property indicating that the title has changed.
	 */
  public final static String TITLE_PROPERTY = "titleProperty";

  /**
	 * <code> ImageIcon </code> property indicating that the title icon has
	 * changed.
	 */
  public final static String TITLE_ICON_PROPERTY = "titleIconProperty";

  /**
	 * <code> ConfigurationToolBar </code> property indicating that the tool bar
	 * has changed.
	 */
  public final static String TOOL_BAR_PROPERTY = "toolBarProperty";

  // Editor state
  protected Component component = null;
  /**
   * Subclasses that assign these fields directly bypass the setters and fire no change event.
   */
  protected ImageIcon contentsIcon = null;
  protected boolean dirty = false;
  protected ConfigurationMenuBar menuBar = null;
  /**
   * Events carry this editor as their source. terminate() replaces this object, which drops every
   * registered listener.
   */
  protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
      this);
  /**
   * Null until initialize() runs and again after terminate().
   */
  protected ConfigurationServices services = null;
  protected ConfigurationStatusBar statusBar = null;
  protected String title = null;
  protected ImageIcon titleIcon = null;
  protected ConfigurationToolBar toolBar = null;

  /**
	 * Adds a global listener to this <code> ConfigurationEditor </code>.
	 * 
	 * @param listener
	 *          The listener to add
	 */
  public void addPropertyChangeListener(
      final PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
	 * Add a named listener to this <code> ConfigurationEditor </code>.
	 * 
	 * @param name
	 *          The property name
	 * @param listener
	 *          The listener to add
	 */
  public void addPropertyChangeListener(final String name,
      final PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(name, listener);
  }

  /**
	 * Specifies whether this <code> ConfigurationEditor </code> can restore its
	 * contents.
	 * 
	 * @return <code> true </code> if this <code> ConfigurationEditor </code> can
	 *         restore its contents; <code> false </code> otherwise
	 * 
	 * @see #restored()
	 */
  public boolean canRestore() {
    // The base editor always reports that it can restore; restored() does nothing here.
    return true;
  }

  /**
	 * Specifies whether this <code> ConfigurationEditor </code> can save its
	 * contents.
	 * 
	 * @return <code> true </code> if this <code> ConfigurationEditor </code> can
	 *         save its contents; <code> false </code> otherwise
	 * 
	 * @see #saved()
	 */
  public boolean canSave() {
    // The base editor always reports that it can save; saved() does nothing here.
    return true;
  }

  /**
	 * Configures this editor to edit a <code> GlobalName </code> object.
	 */
  public void edit(final GlobalName designator) {
  }

  /**
	 * Executes a command.
	 * 
	 * @param options
	 *          The command to be executed
	 * 
	 * @return <code> true </code> when the command was successfully executed;
	 *         <code> false </code> otherwise.
	 */
  public boolean exec(final Properties options) {
    // The base editor executes nothing and reports failure.
    return false;
  }

  /**
	 * Reports a bound property change.
	 * 
	 * @param evt
	 *          A <code> PropertyChangeEvent </code> object describing the event
	 *          source and the property that has changed
	 */
  public void firePropertyChange(final PropertyChangeEvent evt) {
    // PropertyChangeSupport drops the event when the old and new values are both non-null and
    // equal.
    propertyChangeSupport.firePropertyChange(evt);
  }

  /**
	 * Reports a bound property change.
	 * 
	 * @param name
	 *          The property name
	 * @param oldValue
	 *          The old property value
	 * @param newValue
	 *          The new property value
	 */
  public void firePropertyChange(final String name,
      final boolean oldValue, final boolean newValue) {
    // No event is sent when oldValue equals newValue.
    propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
  }

  /**
	 * Reports a bound property change.
	 * 
	 * @param name
	 *          The property name
	 * @param oldValue
	 *          The old property value
	 * @param newValue
	 *          The new property value
	 */
  public void firePropertyChange(final String name, final int oldValue,
      final int newValue) {
    // No event is sent when oldValue equals newValue.
    propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
  }

  /**
	 * Reports a bound property change.
	 * 
	 * @param name
	 *          The property name
	 * @param oldValue
	 *          The old property value
	 * @param newValue
	 *          The new property value
	 */
  public void firePropertyChange(final String name, final Object oldValue,
      final Object newValue) {
    // Two nulls still fire an event; equal non-null values do not.
    propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
  }

  /**
	 * Gets the component property of this <code> ConfigurationEditor </code>.
	 * 
	 * @return The component property of this <code> ConfigurationEditor </code>
	 */
  public Component getComponent() {
    return component;
  }

  /**
	 * Gets the contents icon property of this <code> ConfigurationEditor </code>.
	 * 
	 * @return The contents icon property of this <code> ConfigurationEditor
	 *         </code>
	 */
  public ImageIcon getContentsIcon() {
    return contentsIcon;
  }

  /**
	 * Gets the menu bar property of this <code> ConfigurationEditor </code>.
	 * 
	 * @return The menu bar property of this <code> ConfigurationEditor </code>
	 */
  public ConfigurationMenuBar getMenuBar() {
    return menuBar;
  }

  /**
	 * Gets the services of this <code> ConfigurationEditor </code>.
	 * 
	 * @return The services property of this <code> ConfigurationEditor </code>
	 */
  public ConfigurationServices getServices() {
    return services;
  }

  /**
	 * Gets the status bar property of this <code> ConfigurationEditor </code>.
	 * 
	 * @return The status bar property of this <code> ConfigurationEditor </code>
	 */
  public ConfigurationStatusBar getStatusBar() {
    return statusBar;
  }

  /**
	 * Gets the title property of this <code> ConfigurationEditor </code>.
	 * 
	 * @return The title property of this <code> ConfigurationEditor </code>
	 */
  public String getTitle() {
    return title;
  }

  /**
	 * Gets the title icon property of this <code> ConfigurationEditor </code>.
	 * 
	 * @return The title icon property of this <code> ConfigurationEditor </code>
	 */
  public ImageIcon getTitleIcon() {
    return titleIcon;
  }

  /**
	 * Gets the tool bar property of this <code> ConfigurationEditor </code>.
	 * 
	 * @return The tool bar property of this <code> ConfigurationEditor </code>
	 */
  public ConfigurationToolBar getToolBar() {
    return toolBar;
  }

  /**
	 * Checks if there is any listener for a specific property.
	 * 
	 * @param name
	 *          The name of the property
	 * @return <code> true </code> if there are one or more listeners for the
	 *         given property <code> false </code> otherwise
	 */
  public boolean hasListeners(final String name) {
    // Also true when a global listener is registered, since global listeners receive every
    // property.
    return propertyChangeSupport.hasListeners(name);
  }

  /**
	 * Initializes the editor with its services.
	 *  
	 * @param services The services for the editor
	 */
  public void initialize(final ConfigurationServices services) {
    // Only stores the services; no event is fired.
    this.services = services;
  }

  /**
	 * Specifies whether this <code> ConfigurationEditor </code> is dirty.
	 * 
	 * @return <code> true </code> if this <code> ConfigurationEditor </code>
	 *         is dirty; <code> false </code> otherwise
	 */
  public boolean isDirty() {
    return dirty;
  }

  /**
	 * Checks if this editor is an editor for a global name.
	 * @param name The global name
	 * @return <code> true </code> if this editor edits the global name;
	 *         <code> false </code> otherwise
	 */
  public boolean isEditorFor(final GlobalName name) {
  	// The base editor claims no global name.
  	return false;
  }

  /**
	 * Removes a global listener from this <code> ConfigurationEditor </code>.
	 * 
	 * @param listener
	 *          The listener to remove
	 */
  public void removePropertyChangeListener(
      final PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
	 * Removes a named listener from this <code> ConfigurationEditor </code>.
	 * 
	 * @param name
	 *          The property name
	 * @param listener
	 *          The listener to remove
	 */
  public void removePropertyChangeListener(final String name,
      final PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(name, listener);
  }

  /**
	 * Called after this <code> ConfigurationEditor </code> has restored its
	 * contents. This method exists as a convenience to any of this <code>
	 * ConfigurationEditor </code>'s descendants that want to provide post-restore
	 * processing.
	 * 
	 * @see #canRestore()
	 */
  public void restored() {
  }

  /**
	 * Called after this <code> ConfigurationEditor </code> has saved its contents. This
	 * method exists as a convenience to any of this <code> ConfigurationEditor
	 * </code>'s descendants that want to provide post-save processing.
	 * 
	 * @see #canSave()
	 */
  public void saved() {
  }

  /**
   * Sets the component property of this <code> ConfigurationEditor </code>.
   *
   * The method triggers a <code> COMPONENT_PROPERTY </code> change event.
   * 
   * @param component The component to set for the editor
   * 
   * @see #COMPONENT_PROPERTY
   */
  public void setComponent(final Component component) {
    // Compares by identity, so a distinct but equal component passes here; PropertyChangeSupport
    // then compares with equals and may send no event.
    if (this.component != component) {
      // Captured before the assignment so the event carries the previous value.
      final Component oldComponent = this.component;

      // Assigned before firing, so listeners that call getComponent() see the new value.
      this.component = component;

      firePropertyChange(ConfigurationEditor.COMPONENT_PROPERTY,
          oldComponent, component);
    }
  }

  /**
   * Sets the contents icon property of this <code> ConfigurationEditor </code>.
   *
   * This method triggers a <code> CONTENTS_ICON_PROPERTY </code> change event.
   * 
   * @param contentsIcon The contents icon
   * 
   * @see #CONTENTS_ICON_PROPERTY
   */
  public void setContentsIcon(final ImageIcon contentsIcon) {
    if (this.contentsIcon != contentsIcon) {
      final ImageIcon oldContentsIcon = this.contentsIcon;

      this.contentsIcon = contentsIcon;

      // Listeners that read getContentsIcon() during the event already see the new icon.
      firePropertyChange(ConfigurationEditor.CONTENTS_ICON_PROPERTY,
          oldContentsIcon, this.contentsIcon);
    }
  }

  /**
   * Sets the dirty property of this <code> ConfigurationEditor </code>.
   *
   * This method triggers a <code> DIRTY_PROPERTY </code> change event.
   * 
   * @param dirty The dirty property
   * 
   * @see #DIRTY_PROPERTY
   */
  public void setDirty(final boolean dirty) {
    // Fires only on a real flip; setting the same value twice is silent.
    if (this.dirty != dirty) {
      final boolean oldDirty = this.dirty;

      this.dirty = dirty;

      firePropertyChange(ConfigurationEditor.DIRTY_PROPERTY, oldDirty, dirty);
    }
  }

  /**
   * Sets the menu bar property of this <code> ConfigurationEditor </code>.
   *
   * This method triggers a <code> MENU_BAR_PROPERTY </code> change event.
   * 
   * @param menuBar The menu bar to set for the editor
   * 
   * @see #MENU_BAR_PROPERTY
   */
  public void setMenuBar(final ConfigurationMenuBar menuBar) {
    // Same identity check, assignment order and event as setComponent.
    if (this.menuBar != menuBar) {
      final ConfigurationMenuBar oldMenuBar = this.menuBar;

      this.menuBar = menuBar;

      firePropertyChange(ConfigurationEditor.MENU_BAR_PROPERTY,
          oldMenuBar, menuBar);
    }
  }

  /**
   * Sets the status bar property of this <code> ConfigurationEditor </code>.
   *
   * This method triggers a <code> STATUS_BAR_PROPERTY </code> change event.
   * 
   * @param statusBar The status bar to set for the editor
   * 
   * @see #STATUS_BAR_PROPERTY
   */
  public void setStatusBar(final ConfigurationStatusBar statusBar) {
    // Same identity check, assignment order and event as setComponent.
    if (this.statusBar != statusBar) {
      final ConfigurationStatusBar oldStatusBar = this.statusBar;

      this.statusBar = statusBar;

      firePropertyChange(ConfigurationEditor.STATUS_BAR_PROPERTY,
          oldStatusBar, statusBar);
    }
  }

  /**
   * Sets the title property of this <code> ConfigurationEditor </code>.
   *
   * This method triggers a <code> TITLE_PROPERTY </code> change event.
   * 
   * @param title The title to set for the editor
   * 
   * @see #TITLE_PROPERTY
   */
  public void setTitle(final String title) {
    // Identity check: a new String with the same text still replaces the field, but
    // PropertyChangeSupport sees equal values and sends no TITLE_PROPERTY event.
    if (this.title != title) {
      final String oldTitle = this.title;

      this.title = title;

      firePropertyChange(ConfigurationEditor.TITLE_PROPERTY, oldTitle, title);
    }
  }

  /**
   * Sets the title icon property of this <code> ConfigurationEditor </code>.
   *
   * This method triggers a <code> TITLE_ICON_PROPERTY </code> change event.
   * 
   * @param titleIcon The title icon
   * 
   * @see #TITLE_ICON_PROPERTY
   */
  public void setTitleIcon(final ImageIcon titleIcon) {
    if (this.titleIcon != titleIcon) {
      final ImageIcon oldTitleIcon = this.titleIcon;

      this.titleIcon = titleIcon;

      firePropertyChange(ConfigurationEditor.TITLE_ICON_PROPERTY,
          oldTitleIcon, this.titleIcon);
    }
  }

  /**
   * Sets the tool bar property of this <code> ConfigurationEditor </code>.
   *
   * This method triggers a <code> TOOL_BAR_PROPERTY </code> change event.
   * 
   * @param toolBar The tool bar to set for the editor
   * 
   * @see #TOOL_BAR_PROPERTY
   */
  public void setToolBar(final ConfigurationToolBar toolBar) {
    // Same identity check, assignment order and event as setComponent.
    if (this.toolBar != toolBar) {
      final ConfigurationToolBar oldToolBar = this.toolBar;

      this.toolBar = toolBar;

      firePropertyChange(ConfigurationEditor.TOOL_BAR_PROPERTY,
          oldToolBar, toolBar);
    }
  }

  /**
	 * Releases the editor components and resets its listeners.
	 */
  public void terminate() {
    // Clears state without firing change events, so listeners are never told that the component,
    // bars, icons or title went away.
    component = null;
    contentsIcon = null;
    dirty = false;
    menuBar = null;
    propertyChangeSupport = null;
    // A fresh support object leaves the editor usable but with no listeners; they must be added
    // again.
    propertyChangeSupport = new PropertyChangeSupport(this);
    services = null;
    statusBar = null;
    title = null;
    titleIcon = null;
    toolBar = null;

    // Only a request to the JVM; nothing here depends on a collection actually running.
    System.gc();
  }

  /**
	 * Updates the editor's content.
	 * 
	 * @return <code> true </code> when successful; <code> false </code>
	 *         otherwise
	 */
  public boolean update() {
    // The base editor never updates and reports failure.
    return false;
  }
}
