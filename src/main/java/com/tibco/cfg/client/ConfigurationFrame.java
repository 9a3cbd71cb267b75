package com.tibco.cfg.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

/**
 * The top-level Framework for a editor application.
 * <p>
 * There may be multiple (more-or-less) concurrent {@link ConfigurationFrame} instances that can be
 * manipulated by the end-user.
 * </p>
 *
 */
class ConfigurationFrame extends JFrame {

  ////////////////////////////////////////
  // DATA MEMBERS
  ////////////////////////////////////////

  private static final boolean debugEnabled = false;

  /**
   * The {@link Component} that occupies the "center" of this {@link ConfigurationFrame}.
   */
  protected Component mComponent;

  /**
   * The {@link ConfigurationServices} instance. We need to keep track of this, to disconnect it
   * from us.
   */
  protected ConfigurationServices mServices;

  /**
   * The {@link ConfigurationMenuBar} that is used for the persistent menus.
   */
  protected ConfigurationMenuBar mMenuBar;

  /**
   * The {@link ConfigurationStatusBar} instance used for status line output.
   */
  protected ConfigurationStatusBar mStatusBar;

  /**
   * The {@link ConfigurationToolBar} instance used for most shortcuts.
   */
  protected ConfigurationToolBar mToolBar;


  ////////////////////////////////////////
  // IMPLEMENTATION
  ////////////////////////////////////////


  /**
   * Construct a {@link ConfigurationFrame} with specified {@link ConfigurationServices}.
   *
   * @param aServices - the callback interface to the plug-in
   */
  public ConfigurationFrame(ConfigurationServices aServices) {

    // Register this frame. This allows the basic framework to manage
    // our life and death.

    ConfigurationManager.getInstance().addFrame(this);

    // Force the use of heavyweight popups

    JPopupMenu.setDefaultLightWeightPopupEnabled(false);

    // Construct our title bar

    updateTitleBar();

    // Do NOT close the window automatically. Instead, we get notified by
    // a window listener so we can do our own handling.

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    // Register a listener for closing of the window (e.g., system
    // menu "Close" item was selected). If this is the last frame,
    // request that the basic framework terminate its life. If it
    // is not the last frame, release this frame.

    addWindowListener(new WindowAdapter() {
      // The registry still includes this frame, so a size above 1 means another frame remains
      // open. Closing the last frame goes through the manager's exit instead of release.
      public void windowClosing(WindowEvent aEvent) {
        if (ConfigurationManager.getInstance().getFrames().size() > 1) {

          // Something more to do - release this window as usual

          release();
        } else {

          // Request application termination

          ConfigurationManager.getInstance().exit();
        }
      }

    });


    // Start with the bounds requested by the services

    setBounds(aServices.getBounds());

    // Set the frame to display the given services

    selectServices(aServices);

    // Finally, make the frame visible

    setVisible(true);


    // If this window needs to be part of the "Windows" menu, add it now
    // After the window is made visible


    WindowsAction windowsAction = (WindowsAction)ConfigurationManager.getInstance().getAction("windowsAction");

    // Only a frame whose manager supplies a "windowsAction" gets listed; release and
    // updateTitleBar look it up the same way.
    if (windowsAction != null) {
      windowsAction.registerWindow(this);
    }

  }

  /**
   * Release this frame when it is garbage collected.
   */
  public void finalize()
    throws Throwable {

    // release also unregisters from the manager and disposes the frame. An explicit release
    // followed later by finalization runs it twice; the services part is skipped on the second run
    // because mServices is already null.
    release();

    super.finalize();

  }

  /**
   * @return the {@link ConfigurationServices} instance associated with this frame.
   */
  ConfigurationServices getEditor() {
    return mServices;
  }

  /**
   * @return the {@link ConfigurationStatusBar} instance currently in use.
   */
  public ConfigurationStatusBar getStatusBar() {
    return mStatusBar;
  }


  /**
   * Release this frame.
   */
  public void release() {

    // Get rid of this frame from the "Windows" menu - if it exists
    WindowsAction windowsAction =  (WindowsAction)ConfigurationManager.getInstance().getAction("windowsAction");

    if (windowsAction != null)  {
      windowsAction.unregisterWindow(this);
    }


    // Disconnect the ConfigurationServices instance

    if (mServices != null) {
      // Clears the services' back-reference before dropping ours, so the services do not keep
      // pointing at a disposed frame.
      mServices.setFrame(null);
      mServices = null;
    }

    // Unregister this frame. The basic framework needs to know, in case
    // it needs to respond to events.

    ConfigurationManager.getInstance().removeFrame(this);

    // Finally, we get rid of ourselves

    setVisible(false);
    dispose();

  }

  /**
   * Select a different {@link ConfigurationServices} instance.
   */
  void selectServices(ConfigurationServices aServices) {

    // Only do something if something has changed

    if (mServices != aServices) {

      // If something was previously selected, disconnect it

      if (mServices != null) {
        // Each setter is passed false so the root pane is validated once here, not four times.
        setComponent(null, false);
        setMenuBar(null, false);
        setStatusBar(null, false);
        setToolBar(null, false);
        mServices.setFrame(null);
        getRootPane().validate();
      }

      // If something is now selected, make it "active",

      mServices = aServices;

      try {

        ConfigurationEditor managed = null;

        // Assignment inside the condition. A services instance without an editor leaves the frame
        // empty and never gets setFrame(this).
        if ((mServices != null) && ((managed = mServices.getEditor()) != null)) {

          Component component = managed.getComponent();
          ConfigurationMenuBar menuBar = managed.getMenuBar();
          ConfigurationStatusBar statusBar = managed.getStatusBar();
          ConfigurationToolBar toolBar = managed.getToolBar();
          ImageIcon titleIcon = managed.getTitleIcon();

          if (component != null) {
            setComponent(component, false);
          }

          if (menuBar != null) {
            setMenuBar(menuBar, false);
          }

          if (statusBar != null) {
            setStatusBar(statusBar, false);
          }

          if (toolBar != null) {
            setToolBar(toolBar, false);
          }

          // The title icon is pushed to the manager even when it is null.
          ConfigurationManager.getInstance().setIcon(titleIcon);

          mServices.setFrame(this);
        }

      } catch (Throwable e) {

        // Reached only with mServices non-null, because a null services instance does nothing
        // inside the try.
        Object arguments[] = new Object[2];

        arguments[0] = ConfigurationManager.getInstance().getTitle();
        arguments[1] = mServices.getTitle();

        String summary =
          MessageFormat
            .format(
              Bundle.getInstance().getString("ConfigurationFrame.SelectServices.Summary"),
              arguments);

        String detail =
          MessageFormat
            .format(
              Bundle.getInstance().getString("ConfigurationFrame.SelectServices.Detail"),
              arguments);

        // Exit and Terminate are both offered, because the frame may be left without its content
        // after a failed switch.
        ConfigurationErrorPane.showDialog(this, summary, detail, e, null, true, true);

      }

      // Make sure all Action instances are ready to go

      Vector services = ConfigurationManager.getInstance().getServices();

      int count = services.size();

      for (int i = 0; i < count; i++) {
        ContentsAction contentsAction =
          (ContentsAction)((ConfigurationServices)services.get(i)).getAction("contentsAction");
        // Every registered services instance must supply a "contentsAction"; a missing one throws
        // here, outside the try.
        contentsAction.update();
      }

      // Refresh the title bar and the layout

      updateTitleBar();
      getRootPane().validate();

    }
  }


  /**
   * Set the component for this frame.
   *
   * @param aComponent the {@link Component} to set
   * @param aForceValidate force validation of the contents, inside method
   */
  void setComponent(Component aComponent, boolean aForceValidate) {

    // Do nothing? No change in the contents?

    if (mComponent != aComponent) {

      // The old component is removed before the new one is added to CENTER, since a BorderLayout
      // region holds only one component.
      if (mComponent != null) {
        mComponent.invalidate();

        getContentPane().remove(mComponent);
      }

      mComponent = aComponent;

      if (mComponent != null) {
        getContentPane().add(mComponent, BorderLayout.CENTER);
        mComponent.invalidate();
      }

      // Make a change? Invalidate!

      if (aForceValidate) {
        getRootPane().validate();
      }

    }

  }

  /**
   * Set the menu bar for this frame.
   *
   * <p>
   * Menus without items are disabled before the menu bar is installed with
   * {@link #setJMenuBar}.
   * </p>
   *
   * @param aMenuBar    - the {@link ConfigurationMenuBar} to set
   * @param aForceValidate - force validation of the menu bar
   */
  public void setMenuBar(ConfigurationMenuBar aMenuBar, boolean aForceValidate) {

    // First, refuse to process at all if this is a dummy operation.

    if (mMenuBar != aMenuBar) {

      // We're changing the menu bar, invalidate the old one

      if (mMenuBar != null) {
        mMenuBar.invalidate();
      }

      // Change it, since we're in charge

      mMenuBar = aMenuBar;

      // Disable the menus that have no items, so that they
      // appear ghosted.

      if (mMenuBar != null) {
        // Empty menus are disabled before setJMenuBar, so they appear ghosted from the moment they
        // are shown.
        int menuCount = mMenuBar.getMenuCount();

        for (int i = 0; i < menuCount; i++) {
          JMenu mMenu = mMenuBar.getMenu(i);

          if (mMenu.getItemCount() == 0) {
            mMenu.setEnabled(false);
          }
        }
      }

      // Change it, and then revalidate the panel. If not changing it
      // it is assumed that the caller will do this.

      setJMenuBar(mMenuBar);

      if (mMenuBar != null) {
        mMenuBar.invalidate();
      }

      // Ask for the panel to be revalidated

      if (aForceValidate) {
        getRootPane().validate();
      }

    }

  }

  /**
   * Set the status bar for this frame.
   *
   * @param aStatusBar  - the {@link ConfigurationStatusBar} to set
   * @param aForceValidate - force validation of the status bar
   */
  public void setStatusBar(ConfigurationStatusBar aStatusBar, boolean aForceValidate) {

    // Ignored - it didn't really change!

    if (mStatusBar != aStatusBar) {

      // We're changing the status line, invalidate the old one

      if (mStatusBar != null) {
        mStatusBar.invalidate();

        getContentPane().remove(mStatusBar);
      }

      // Change the status bar, and place in the layout

      mStatusBar = aStatusBar;

      if (mStatusBar != null) {
        getContentPane().add(mStatusBar, BorderLayout.SOUTH);

        mStatusBar.invalidate();
      }

      // Change it, and then validate the container if requested.

      if (aForceValidate) {
        getRootPane().validate();
      }

    }

  }

  /**
   * Set the tool bar for this frame.
   *
   * @param aToolBar    - the {@link ConfigurationToolBar} to set
   * @param aForceValidate - force validation of the tool bar
   */
  public void setToolBar(ConfigurationToolBar aToolBar, boolean aForceValidate) {

    // First, refuse to process at all if this is a dummy operation.

    if (mToolBar != aToolBar) {

      // We're changing the tool bar, invalidate the old one

      if (mToolBar != null) {
        mToolBar.invalidate();

        getContentPane().remove(mToolBar);
      }

      // Change it

      mToolBar = aToolBar;

      // Place the new tool bar in the layout

      if (mToolBar != null) {
        getContentPane().add(mToolBar, BorderLayout.NORTH);
        mToolBar.invalidate();
      }

      // Ask for the panel to be revalidated if validation is forced

      if (aForceValidate) {
        getRootPane().validate();
      }

    }

  }

  /**
   * Display as a string.
   */
  public String toString() {
    StringBuffer aString = new StringBuffer();

    aString.append("ConfigurationFrame@");
    aString.append(Integer.toHexString(hashCode()));

    aString.append("[");

    aString.append("mServices=");
    aString.append(mServices);

    aString.append(",");

    aString.append("mComponent=");
    aString.append(mComponent);

    aString.append(",");

    aString.append("mMenuBar=");
    aString.append(mMenuBar);

    aString.append(",");

    aString.append("mStatusBar=");
    aString.append(mStatusBar);

    aString.append(",");

    aString.append("mToolBar=");
    aString.append(mToolBar);

    aString.append("]");

    return aString.toString();
  }

  /**
   * Build the title text and icon, and update the title bar of the frame.
   */
  void updateTitleBar() {
    StringBuffer title = new StringBuffer();

    String managedTitle =
      (mServices != null) ? mServices.getTitle() :
      Bundle.getInstance().getString("ConfigurationEditor.DefaultTitle");

    // With a single registered services instance, the title is just its title. With several, the
    // application title and the bundle separator are prefixed.
    if (ConfigurationManager.getInstance().getServices().size() == 1) {
      title.append(managedTitle);
    } else {
      title.append(ConfigurationManager.getInstance().getTitle());
      title.append(Bundle.getInstance().getString("ConfigurationFrame.TitleSeparator"));
      title.append(managedTitle);
    }

    setTitle(title.toString());

    // Get the service-specific icon

    ImageIcon icon = null;
    Image image = null;

    if (mServices != null) {
      icon = mServices.getTitleIcon();
    }

    // Falls back to the manager's icon. If both are null, the frame's icon image is set to null.
    if (icon == null) {
      icon = ConfigurationManager.getInstance().getIcon();
    }

    if (icon != null) {
      image = icon.getImage();
    }

    setIconImage(image);

    // Update any associated "Windows" menus
    WindowsAction windowsAction =  (WindowsAction)ConfigurationManager.getInstance().getAction("windowsAction");

    if (windowsAction != null)  {
      windowsAction.updateWindow(this);
    }

  }

}

// End ConfigurationFrame
