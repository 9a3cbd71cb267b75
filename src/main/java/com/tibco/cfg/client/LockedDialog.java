/*
 * Shows a modal dialog that reports a locked object (its name, the locker and the lock time) and
 * lets the user exit, cancel or break the lock. The constructor fills a wrapped text area from the
 * bundle's message pattern and lays it out with the buttons in a three-row grid bag. It then packs
 * the dialog. A single actionPerformed handler tells the buttons apart by event source: exit ends
 * the process, cancel hides the dialog, and break records a force-lock hint in Context before
 * hiding.
 */
package com.tibco.cfg.client;

import com.tibco.infra.repository.InstanceLockInfo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * This class implements a modal locking object dialog.
 * 
 */
class LockedDialog extends JDialog implements ActionListener {
  /** Exit button. */
  private JButton exitButton;

  /** Cancel button. */
  private JButton cancelButton;

  /** Break lock button. */
  private JButton breakButton;

  /**
   * Constructs a lock object dialog which displays a lock object.
   */
  LockedDialog(JFrame frame, InstanceLockInfo lockInfo) {
    // Passing true makes the dialog modal, so a caller's setVisible(true) blocks until a button
    // handler hides it.
    super(frame, true);
    // These three values fill placeholders {0}, {1} and {2} of the LockedDialog.Text pattern; the
    // lock time is wrapped in a Date so MessageFormat renders it as a date.
    Object[] arguments = new Object[] { lockInfo.getInstanceName(),
        lockInfo.getLocker(), new Date(lockInfo.getLockTime()) };
    Bundle bundle = Bundle.getInstance();
    setTitle(bundle.getString("LockedDialog.Title"));

    // Create label.
    JTextArea textArea = new JTextArea(MessageFormat.format(bundle
        .getString("LockedDialog.Text"), arguments));
    textArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    textArea.setEditable(false);
    // Uses the dialog's font so the message matches the rest of the dialog rather than the text
    // area's own default font.
    textArea.setFont(getFont());
    textArea.setLineWrap(true);
    textArea.setOpaque(false);
    textArea.setWrapStyleWord(true);
    
    
    // Sixty columns fixes the preferred width, so with word wrap on, pack() makes a long message
    // wrap onto more lines instead of widening the dialog.
    textArea.setColumns(60);

    // Create exit button.
    exitButton = new JButton();
    exitButton.setText(bundle.getString("LockedDialog.ExitText"));
    exitButton.setMnemonic(bundle.getChar("LockedDialog.ExitMnemonic"));
    exitButton.setToolTipText(bundle.getString("LockedDialog.ExitTip"));
    exitButton.addActionListener(this);

    // Create cancel locking button.
    cancelButton = new JButton();
    cancelButton.setText(bundle.getString("LockedDialog.CancelText"));
    cancelButton.setMnemonic(bundle.getChar("LockedDialog.CancelMnemonic"));
    cancelButton.setToolTipText(bundle.getString("LockedDialog.CancelTip"));
    cancelButton.addActionListener(this);

    // Create unlock button.
    breakButton = new JButton();
    breakButton.setText(bundle.getString("LockedDialog.BreakText"));
    breakButton.setMnemonic(bundle.getChar("LockedDialog.BreakMnemonic"));
    breakButton.setToolTipText(bundle.getString("LockedDialog.BreakTip"));
    breakButton.addActionListener(this);

    // Create panel.
    ConfigurationPanel panel = new ConfigurationPanel();
    panel.setLayout(new GridBagLayout());
    setContentPane(panel);

    // Add label.
    GridBagConstraints constraints = new GridBagConstraints();
    // y counts grid rows, and each post-increment moves the next component down: the text is row
    // 0, the separator row 1 and the buttons row 2.
    int y = 0;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy = y++;
    constraints.ipadx = 0;
    constraints.ipady = 0;
    constraints.weightx = 1;
    constraints.weighty = 0;
    panel.add(textArea, constraints);

    // Add separator.
    JPanel p = new JPanel();
    p.setLayout(new BorderLayout());
    p.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
    p.add(new JSeparator(), BorderLayout.CENTER);
    // The same constraints object is reused, so the separator keeps the horizontal fill and full
    // width weight set for the text.
    constraints.gridy = y++;

    panel.add(p, constraints);

    // Add buttons.
    p = new JPanel();
    p.setLayout(new GridLayout(1, 4, 4, 0));
    p.add(breakButton);
    // The empty label fills a grid cell as a spacer between the break and exit buttons.
    p.add(new JLabel());
    p.add(exitButton);
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridy = y++;
    panel.add(p, constraints);

    // Prepare for default cancel.
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent event) {
        // This runs on windowOpened, after the dialog is shown, so that pressing Enter goes to the
        // cancel button and the focus request reaches a visible window.
        getRootPane().setDefaultButton(cancelButton);
        cancelButton.requestFocus();
      }
    });

    // Pack dialog.
    pack();
  }

  /**
   * Handles the exit, cancel and break button click events.
   */
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (source == exitButton) {
      // Ends the whole JVM with status 0; control never returns to the code that opened the
      // dialog.
      System.exit(0);
    } else if (source == cancelButton) {
      // Hiding the modal dialog releases the caller blocked in setVisible(true).
      setVisible(false);
    } else if (source == breakButton) {
      // The hint is read by Context; the dialog only records it and the caller decides after
      // the dialog closes.
      Context.getInstance().setClientHint(Context.FORCE_LOCK_HINT);
      setVisible(false);
    }
  }
}
