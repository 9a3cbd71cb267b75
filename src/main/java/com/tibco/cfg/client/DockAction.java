package com.tibco.cfg.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * This class implements an action for switching between one application
 * services frame and two.
 * 
 */
class DockAction extends ConfigurationAction {
  /** Active application services. */
  private ConfigurationServices services;

  /**
   * Constructs a dock action with a given application service. It sets the text
   * of the action from the application title that is being docked.
   * 
   * @param services
   *          the application services using the dock action.
   */
  public DockAction(ConfigurationServices services) {
    this.services = services;
    update();
  }

  /**
   * Processes the dock action. It docks or undocks the frame of the
   * application services.
   * 
   * @param event
   *          the event to be processed.
   */
  public void actionPerformed(ActionEvent event) {
    // Determine if docking or undocking.
    Vector allServices = ConfigurationManager.getInstance().getServices();
    ConfigurationServices framelessServices = null;
    ConfigurationFrame currentFrame = (ConfigurationFrame) services.getFrame();
    // Without its own frame the service is docked and there is nothing to do other than refresh
    // the action text.
    if (currentFrame != null) {
      // Find the first application services whose frame
      // is null, when undocking
      for (int index = 0, length = allServices.size(); index < length; index++) {
        ConfigurationServices services = (ConfigurationServices) allServices.get(index);
        if (services.getFrame() == null) {
          framelessServices = services;
          break;
        }
      }

      // No service lacks a frame, so this frame is released and the service is docked into the
      // first remaining frame.
      if (framelessServices == null) {
        currentFrame.release();
        ConfigurationFrame firstFrame = (ConfigurationFrame) ConfigurationManager.getInstance().getFrames().get(0);
        firstFrame.selectServices(services);
      } else {
        // The current frame switches to a service lacking a frame before this service gets its own
        // new frame.
        currentFrame.selectServices(framelessServices);
        // Create the a new frame for the application services
        ConfigurationFrame frame = new ConfigurationFrame(services);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point location = frame.getLocation();

        // Offset the new frame so the windows do not fully overlap
        if (location.x < (screenSize.width - 16)) {
          location.x = location.x + 8;
        }
        if (location.y < (screenSize.height - 16)) {
          location.y = location.y + 8;
        }
        frame.setLocation(location.x, location.y);
      }
    }
    // Update the dock action
    update();
  }

  /**
   * Adds the dock action to a given menu. Does not add the dock action to menu
   * if there is only one application services.
   * 
   * @param menu
   *          the menu to update with the dock action. Can not be null.
   * @return an array of added components or null if no component was added.
   */
  public Component[] add(ConfigurationMenu menu) {
    Component[] components = null;
    // Docking needs at least two services; otherwise the menu is left unchanged and null is
    // returned.
    if (ConfigurationManager.getInstance().getServices().size() > 1) {
      components = super.add(menu);
    }
    return components;
  }

  /**
   * Adds the dock action to a given toolbar. Does not add the dock action to
   * toolbar if there is only one application services.
   * 
   * @param toolBar
   *          the toolbar to update with the dock action. Can not be null.
   * @return an array of added components or null if no component was added.
   */
  public Component[] add(ConfigurationToolBar toolBar) {
    Component[] components = null;
    if (ConfigurationManager.getInstance().getServices().size() > 1) {
      components = super.add(toolBar);
    }
    return components;
  }

  /**
   * Updates dock action of the application services.
   */

  public void update() {
    Vector allServices = ConfigurationManager.getInstance().getServices();
    Vector frames = ConfigurationManager.getInstance().getFrames();

    // Determine new setting and update.
    Bundle bundle = Bundle.getInstance();
    boolean enabled = false;
    Object[] arguments = new Object[] { services.getTitle() };
    String text = MessageFormat.format(bundle.getString("Action.DockText"),
        arguments);
    char mnemonic = Bundle.getInstance().getChar("Action.DockMnemonic");
    // A service without a frame stays disabled with the dock text.
    if (services.getFrame() != null) {
      // Allow to dock only when more than one frame is open.
      enabled = (frames.size() > 1);
      for (int index = 0, length = allServices.size(); index < length; index++) {
        ConfigurationServices cServices = (ConfigurationServices) allServices
            .get(index); // Gets the service at the given index of the service
        // list
        if (cServices.getFrame() == null) {
          // Allow to undock whenever frames are not full.
          enabled = true;
          text = MessageFormat
              .format(bundle.getString("Action.UndockText"), arguments);
          mnemonic = Bundle.getInstance().getChar("Action.UndockMnemonic");
          break;
        }
      }
    }
    setEnabled(enabled);
    setText(text);
    setMnemonic(mnemonic);
  }
}
