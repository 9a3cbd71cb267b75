package com.tibco.cfg.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * This class implements an application services status bar.
 * 
 */
public class ConfigurationStatusBar extends JPanel {
  /** Debug mode flag. */
  private static final boolean debugMode = false;

  /** Information type. */
  public static final int INFO_TYPE = 0;

  /** Warning type. */
  public static final int WARNING_TYPE = 1;

  /** Error type. */
  public static final int ERROR_TYPE = 2;

  /** Extended status bar component. */
  private Component extension;

  /** Status queue. */
  private Vector queue;

  /** Current status information. */
  private Item head;

  /** Emtpy status. */
  private Item emptyItem = new Item(INFO_TYPE, " ", 0);

  /** Label component of the status bar. */
  private JLabel label;

  /**
   * Creates an application services status bar.
   */
  public ConfigurationStatusBar() {
    // A null head lets the first updateDisplay install the empty item without trying to stop a
    // previous timer.
    head = null;
    queue = new Vector();
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    label = new JLabel();
    label.setOpaque(true);
    // Forced so the label shows the empty item's single space at once; a blank text would let the
    // label collapse to zero height.
    updateDisplay(true);
    add(label, BorderLayout.CENTER);
  }

  /**
   * Adds status information to the end of the queued status information.
   * 
   * @param type
   *          the status type.
   * @param text
   *          the status text.
   * @param timeout
   *          timeout value in milliseconds.
   * @return the status identifier.
   */
  public synchronized Object addStatus(int type, String text, int timeout) {
    // Same as appendStatus: the item goes after all queued items and is shown only once those
    // ahead of it are removed.
    return insertStatus(type, text, timeout, getStatusCount());
  }

  /**
   * Appends status information to the end of the queued status information.
   * 
   * @param type
   *          the status type.
   * @param text
   *          the status text.
   * @param timeout
   *          timeout value in milliseconds.
   * @return the status identifier.
   */
  public synchronized Object appendStatus(int type, String text, int timeout) {
    return insertStatus(type, text, timeout, getStatusCount());
  }

  /**
   * @return the current extension component, may be null.
   */
  public Component getExtension() {
    return extension;
  }

  /**
   * Gets the status information at a given queue index.
   * 
   * @param index
   *          the index to retrieve the status information of.
   * @return the status information at the given index.
   * @throws IndexOutOfBoundsException
   *           if the index is less than zero or not less than the number of
   *           queued status.
   */
  public synchronized Object getStatusAt(int index) {
    // Stricter than insertStatus: index equal to the size is valid for inserting but not for
    // reading.
    if ((index < 0) || (index >= queue.size())) {
      throw new IndexOutOfBoundsException("index");
    }
    return queue.get(index);
  }

  /**
   * @return the number of queued status information.
   */
  public synchronized int getStatusCount() {
    return queue.size();
  }

  /**
   * @param status
   *          the status information to obtain the text of.
   * @return the status text.
   */
  public String getStatusText(Object status) {
    // The status must be an identifier returned by this bar; any other object fails with a
    // ClassCastException.
    return ((Item) status).mText;
  }

  /**
   * @param status
   *          the status information to obtain the timeout value of.
   * @return the status timeout value in milliseconds.
   */
  public int getStatusTimeout(Object status) {
    return ((Item) status).mTimeout;
  }

  /**
   * @param status
   *          the status information to obtain the type of.
   * @return the status type.
   */
  public int getStatusType(Object status) {
    return ((Item) status).mType;
  }

  /**
   * Inserts status information to the queue.
   * 
   * @param type
   *          the status type.
   * @param text
   *          the status text.
   * @param timeout
   *          timeout value in milliseconds.
   * @param index
   *          the queue index to insert at.
   * @return the status identifier.
   */
  public synchronized Object insertStatus(int type, String text, int timeout,
      int index) {
    // An index equal to the queue size appends; anything outside 0..size throws before the queue
    // is touched.
    if ((index < 0) || (index > queue.size())) {
      throw new IndexOutOfBoundsException("index");
    }
    Item item = new Item(type, text, timeout);
    // Only the first queued item is displayed, and only its timer runs; items further back wait
    // without counting down.
    queue.insertElementAt(item, index);
    // Not forced, so inserting behind the head leaves the display and the head's running timer
    // alone.
    updateDisplay(false);
    // The Item itself is the identifier used by removeStatus, setStatus and the getters.
    return item;
  }

  /**
   * Prepends status information to the beginning of the queued status
   * information.
   * 
   * @param type
   *          the status type.
   * @param text
   *          the status text.
   * @param timeout
   *          timeout value in milliseconds.
   * @return the status identifier.
   */
  public synchronized Object prependStatus(int type, String text, int timeout) {
    return insertStatus(type, text, timeout, 0);
  }

  /**
   * Updates the user interface with the current status information.
   * 
   * @param force
   *          true to force update the interface, false to only update if the
   *          head of the status queue has changed.
   */
  private void updateDisplay(boolean force) {
    // With an empty queue the shared empty item, which has no timeout, is displayed.
    Item item = (queue.isEmpty() ? emptyItem : ((Item) queue.firstElement()));
    if (force || (head != item)) {
      // Remove status information.
      if (head != null) {
        // Stopping the old head's timer means an item pushed back from the front restarts its full
        // timeout when it becomes head again.
        head.destroyTimer();
      }

      // Get status information and timeout.
      head = item;
      // Restarts the countdown each time an item becomes head; a timeout of 0 keeps the item until
      // it is removed or replaced.
      head.createTimer();
      ConfigurationBundle bundle = Bundle.getInstance();
      Color color;
      ImageIcon icon;
      switch (head.mType) {
      case WARNING_TYPE:
        color = getForeground();
        icon = bundle.getIcon("ConfigurationStatusBar.WarningIcon");
        break;
      case ERROR_TYPE:
        // Only errors change the text color; warnings keep the foreground and differ by icon
        // alone.
        color = Color.red;
        icon = bundle.getIcon("ConfigurationStatusBar.ErrorIcon");
        break;
      default:
        color = getForeground();
        icon = null;
        break;
      }

      // Set status light and text.
      label.setText(head.mText);
      label.setIcon(icon);
      label.setForeground(color);

      // Paint status light.
      Graphics graphics = null;
      // Paints right away instead of waiting for a repaint; getGraphics returns null until the
      // label is displayable, so that case is skipped.
      if (isVisible()) {
        graphics = label.getGraphics();
      }
      if (graphics != null) {
        graphics.setClip(0, 0, label.getWidth(), label.getHeight());
        label.paintAll(graphics);
      }
    }
  }

  /**
   * Removes a given status information from the queue.
   * 
   * @param status
   *          the status information to remove.
   */
  public synchronized void removeStatus(Object status) {
    // Check if status is queued.
    if (queue.contains(status)) {
      // The display is refreshed only when the queue actually held the status, so unknown or
      // already expired identifiers are ignored.
      queue.remove(status);

      // Update display in case the first status information was removed.
      updateDisplay(false);
    }
  }

  /**
   * Sets the extension component of the status bar.
   * 
   * @param extension
   *          the new extension component, may be null.
   */
  public void setExtension(Component extension) {
    // Replaces any previous extension on the east side; passing the current one again does
    // nothing.
    if (this.extension != extension) {
      if (this.extension != null) {
        remove(this.extension);
      }
      this.extension = extension;
      if (this.extension != null) {
        add(this.extension, BorderLayout.EAST);
      }
    }
  }

  /**
   * Updates the status information of a given status identifier.
   * 
   * @param status
   *          the status identifier.
   * @param type
   *          the new status type.
   * @param text
   *          the new status text.
   * @param timeout
   *          the new status timeout value in milliseconds.
   */
  public synchronized void setStatus(Object status, int type, String text,
      int timeout) {
    // Check if status is queued.
    if (queue.contains(status)) {
      ((Item) status).set(type, text, timeout);

      // Force the update if status is shown.
      updateDisplay((status == queue.firstElement()));
    }
  }

  /**
   * @return a string description of the status bar.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ConfigurationStatusBar@");
    buffer.append(Integer.toHexString(hashCode()));
    buffer.append('[');
    buffer.append("mEmpty=");
    buffer.append(emptyItem);
    buffer.append(',');
    buffer.append("mHead=");
    buffer.append(head);
    buffer.append(',');
    buffer.append("mQueue={");
    for (int index = 0; index < queue.size(); index++) {
      if (index > 0) {
        buffer.append(',');
      }
      buffer.append(queue.get(index));
    }
    buffer.append("},");
    buffer.append("mExtension=");
    buffer.append(extension);
    buffer.append(']');
    return buffer.toString();
  }

  /**
   * Class used to represent the status information, and provides an action
   * listener to be triggered when the specfied status information timeout
   * length of time has passed.
   */
  private class Item implements ActionListener {
    /** Status type. */
    int mType = INFO_TYPE;

    /** Status text. */
    String mText = "";

    /** Status timeout value in milliseconds. */
    int mTimeout = 0;

    /** Status timer. */
    transient Timer mTimer;

    /**
     * Item constructor taking in status type, text and timeout value.
     * 
     * @param type
     *          the status type.
     * @param text
     *          the status text.
     * @param timeout
     *          the status timeout value in milliseconds.
     */
    public Item(int type, String text, int timeout) {
      set(type, text, timeout);
    }

    /**
     * The action performed event which occurs when the specified timeout value
     * of time has expired.
     * 
     * @param event
     *          the event invoked when the specified timer has expired.
     */
    public void actionPerformed(ActionEvent event) {
      // Runs on the Swing event thread and goes through the synchronized removeStatus, after which
      // the next queued item becomes head.
      destroyTimer();
      removeStatus(this);
    }

    /**
     * Creates a specified interval timeout.
     */
    void createTimer() {
      // A zero timeout never starts a timer; set() already stops any old timer in that case.
      if (mTimeout > 0) {
        if (mTimer != null) {
          // Reuses an existing timer so a new timeout from setStatus takes effect with a fresh
          // countdown.
          mTimer.setInitialDelay(mTimeout);
          mTimer.restart();
        } else {
          mTimer = new Timer(mTimeout, this);
          // Fires once only; the item is removed on the first expiry.
          mTimer.setRepeats(false);
          mTimer.start();
        }
      }
    }

    /**
     * Stops the created timer.
     */
    void destroyTimer() {
      if (mTimer != null) {
        mTimer.stop();
        // Detaching the listener and dropping the reference makes the next createTimer build a new
        // timer.
        mTimer.removeActionListener(this);
        mTimer = null;
      }
    }

    /**
     * Sets the status type, text, and timeout value.
     * 
     * @param type
     *          the status type.
     * @param text
     *          the status text.
     * @param timeout
     *          the status timeout value in milliseconds.
     */
    void set(int type, String text, int timeout) {
      // Assign default text if null.
      if (text == null) {
        // Null text and negative timeouts are normalised here, so the fields never hold null or a
        // negative value.
        text = "";
      }
      // Assign default timeout if negative.
      if (timeout < 0) {
        timeout = 0;
      }
      // Assign values.
      mType = type;
      mText = text;
      mTimeout = timeout;

      // Destroy timer.
      if (mTimeout == 0) {
        // Stops an item that now has no timeout from expiring; positive timeouts are restarted
        // only through updateDisplay.
        destroyTimer();
      }
    }

    /**
     * @return a string description of the status item.
     */
    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("ConfigurationStatusBar$Item");
      buffer.append('@');
      buffer.append(Integer.toHexString(hashCode()));
      buffer.append('[');
      buffer.append("mType=");
      buffer.append(mType);
      buffer.append(',');
      buffer.append("mText='");
      buffer.append(mText);
      buffer.append('\'');
      buffer.append(',');
      buffer.append("mTimeout=");
      buffer.append(mTimeout);
      buffer.append(',');
      buffer.append("mTimer=");
      buffer.append(mTimer);
      buffer.append(']');
      return buffer.toString();
    }
  }
}
