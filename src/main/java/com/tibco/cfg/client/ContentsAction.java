package com.tibco.cfg.client;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

/**
 * This class implements an action for displaying the contents of a frame.
 * 
 */
class ContentsAction extends ConfigurationAction {
  /** Debug mode flag. */
  private static final boolean debugMode = false;

  /** Content actions, one per application services. */
  private ContentAction[] contentActions;

  /** Active application services. */
  private ConfigurationServices services;

  /** Application frame. */
  private ConfigurationFrame frame;

  /**
   * Creates a contents action with a given current application services.
   */
  ContentsAction(ConfigurationServices currentServices) {
    // One content action per service, in the order returned by the manager, so index i of
    // contentActions matches service i.
    Vector servicesList = ConfigurationManager.getInstance().getServices();
    contentActions = new ContentAction[servicesList.size()];
    services = currentServices;

    for (int i = 0, l = servicesList.size(); i < l; i++) {
      ConfigurationServices services = (ConfigurationServices) servicesList.get(i);
      // Create the content action for each application service
      // and select the one of the current application services
      ContentAction contentAction = new ContentAction(services);
      // Compared by identity against the field, since the local variable hides it within the loop.
      contentAction.setSelected(services == this.services);
      contentActions[i] = contentAction;
    }
  }

  /**
   * Adds the available content actions to a given menu. If there is only one
   * applicaton service, then it does not ad anything to the menu.
   * 
   * @param menu
   *          the menu to add the contents menu to.
   * @return an array of added components or null if no component was added.
   */
  public Component[] add(ConfigurationMenu menu) {
    Component[] components = null;
    // Resolve preceeding separator.
    int servicesCount = 0;

    // With a single service there is nothing to switch to, so nothing is added and null is
    // returned.
    if (contentActions.length > 1) {
      if (menu.getItemCount() > 0) {
        menu.addSeparator();
        // Here the count is reused as an offset: 1 reserves slot 0 for the separator, which is
        // added only when the menu already has items.
        servicesCount = 1;
      }

      // Add contents action menu items.
      components = new Component[servicesCount + contentActions.length];
      if (servicesCount > 0) {
        // The separator just added is the last menu component; it goes into the result so it can
        // be removed together with the items.
        components[0] = menu.getMenuComponent(menu.getMenuComponentCount() - 1);
      }
      for (int index = 0, length = contentActions.length; index < length; index++) {
        components[servicesCount + index] = (contentActions[index].createComponent(menu));
        menu.add(components[servicesCount + index]);
      }
    }
    return components;
  }

  /**
   * Adds the available content actions to a given toolbar. If there is only one
   * applicaton service, then it does not ad anything to the toolbar.
   * 
   * @param toolBar
   *          the toolbar to add the contents actions to.
   * @return an array of added components or null if no component was added.
   */
  public Component[] add(ConfigurationToolBar toolBar) {
    Component[] components = null;
    Vector actions = new Vector();
    if (contentActions.length > 1) {
      // Resolve preceeding separator. The glue acts as the separator.
      toolBar.add(Box.createHorizontalGlue());

      // Add contents action toolbar items.
      components = new Component[1 + contentActions.length];
      // The glue just added is the last component and stands in as the separator in slot 0 of the
      // result.
      components[0] = toolBar.getComponentAtIndex(toolBar.getComponentCount() - 1);
      for (int index = 0, length = contentActions.length; index < length; index++) {
        // Create the component
        components[1 + index] = (contentActions[index].createComponent(toolBar));
        toolBar.add(components[1 + index]);

      }

    }
    return components;
  }

  /**
   * @return the frame of a content action.
   */
  public ConfigurationFrame getFrame() {
    return frame;
  }

  /**
   * Sets the frame of a content action.
   * 
   * @param frame
   *          the new frame to be assigned to the content action.
   */
  public void setFrame(ConfigurationFrame frame) {
    this.frame = frame;
  }

  /**
   * @return a string description of the contents action.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ContentsAction@");
    buffer.append(Integer.toHexString(hashCode()));
    buffer.append("[");
    buffer.append(super.toString());
    buffer.append(",mContents=");
    // Appends the array's identity, not its elements.
    buffer.append(contentActions);
    buffer.append(",mFrame=");
    buffer.append(frame);
    buffer.append(",editor");
    buffer.append(services.getEditor());
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Updates the contents action. This method must be called after changing
   * the applications titles.
   */
  public void update() {
    for (int actionIndex = 0, actionCount = contentActions.length; actionIndex < actionCount; actionIndex++) {
      ContentAction contentAction = contentActions[actionIndex];
      ConfigurationServices services = contentAction.getConfigurationServices();
      // Select the icon based from the content of the services
      contentAction.setIcon(services.getContentsIcon());
      // Select the service title in the content
      contentAction.setText(services.getTitle());
    }
  }

  /**
   * This action is for displaying the contents of a frame.
   * 
   */
  class ContentAction extends ConfigurationAction {
    /** Debug mode flag. */
    private static final boolean debugMode = false;

    /** Toggle button identifier. */
    static final String CONTENT_ACTION = "contentAction";

    /** Active application services. */
    private ConfigurationServices services;

    /**
     * Creates a content action which uses the specified application service.
     * 
     * @param services
     *          the application services to use in the content action.
     */
    public ContentAction(ConfigurationServices services) {
      this.services = services;
      setIcon(services.getContentsIcon());
      setText(services.getTitle());
      // Make the action a toggle button
      setType(RADIO_TYPE);
    }

    /**
     * Processes the content action.
     * 
     * @param event
     *          the event to be processed.
     */
    public void actionPerformed(ActionEvent event) {
      // Update the source component.
      if ((event.getSource() instanceof JRadioButtonMenuItem)
          || (event.getSource() instanceof JToggleButton)) {
        updateComponent((Component) event.getSource());
      }
      // Get associated frame. If frame already exists, then make it
      // more visible.
      ConfigurationFrame configurationFrame = (ConfigurationFrame) services.getFrame();
      if (configurationFrame != null) {
        // A service with its own frame is brought to the front instead of being selected inside
        // the current frame.
        configurationFrame.show();
        configurationFrame.requestFocus();
      } else {
        // Select application services in existing frame.
        ConfigurationFrame currentFrame = ContentsAction.this.getFrame();
        if (currentFrame != null) {
          // Without its own frame the service is shown in the frame set through setFrame; if none
          // is set the click changes only the toggle state.
          currentFrame.selectServices(services);
        }
      }
    }

    /**
     * Returns the application services that the content action uses.
     * 
     * @return the application services that the content action uses.
     */
    public ConfigurationServices getConfigurationServices() {
      return services;
    }

    /**
     * @return the string description of the action.
     */
    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("ContentsAction$ContentAction@");
      buffer.append(Integer.toHexString(hashCode()));
      buffer.append('[');
      buffer.append(super.toString());
      buffer.append(",editor=");
      buffer.append(services.getEditor());
      buffer.append(']');
      return buffer.toString();
    }
  }
}
