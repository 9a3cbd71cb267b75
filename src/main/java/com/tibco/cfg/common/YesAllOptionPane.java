/*
 * Shows a modal prompt with Yes, an optional Yes to all, No and Cancel buttons around a component
 * supplied by the caller, and returns which button was pressed. All four buttons share one
 * listener, which records the matching constant in result and disposes the dialog. showDialog
 * packs, positions and shows the dialog; because the dialog is modal, showDialog returns result
 * once the dialog closes. Cancel receives focus on the first paint.
 */
package com.tibco.cfg.common;

import com.tibco.cfg.client.ConfigurationPanel;
import com.tibco.cfg.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This widget is a yes/no/yes to all/cancel prompt.
 */
class YesAllOptionPane extends JDialog
{
  /**
   * Used only by showDialog to position the dialog.
   */
  private Frame owner;
  private JButton
    cancelButton,
    noButton,
    yesButton,
    yesAllButton;

  /**
   * Holds one of the option constants. Its default 0 equals NO_OPTION, which showDialog returns if
   * the window is closed without pressing a button.
   */
  private int result;

  private Internal listener = new Internal();

  private class Internal implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      handleAction(e);
    }
  }

  private void handleAction(ActionEvent e)
  {
    Object src = e.getSource();

    // Maps the pressed button to its constant; an unknown source counts as Cancel.
    if (src == cancelButton)
      result = CANCEL_OPTION;
    else if (src == noButton)
      result = NO_OPTION;
    else if (src == yesButton)
      result = YES_OPTION;
    else if (src == yesAllButton)
      result = YES_ALL_OPTION;
    else
      result = CANCEL_OPTION;

    // Disposing hides the modal dialog, which lets setVisible in showDialog return.
    dispose();
  }

  public static final int YES_ALL_OPTION = 2;
  public static final int CANCEL_OPTION = 3;
  public static final int NO_OPTION = 0;
  public static final int YES_OPTION = 1;

  public YesAllOptionPane(Frame owner, String message, String title)
  {
    this(owner, new JLabel(message), title);
  }

  public YesAllOptionPane(Frame f, Component component, String title)
  {
    // Yes to all is shown unless the four-argument constructor turns it off.
    this(f, component, title, true);
  }

  public YesAllOptionPane(Frame f, Component component, String title, boolean showYesAll)
  {
    super(f, title);

    this.owner = f;
    setModal(true);

    final Bundle bundle = Bundle.getInstance();

    JPanel b = new JPanel(new GridBagLayout());
    GridBagConstraints c;

    cancelButton = new JButton();
    cancelButton.addActionListener(listener);
    cancelButton.setMnemonic(bundle.getChar("YesAll.CancelMnemonic"));
    cancelButton.setText(bundle.getString("YesAll.CancelText"));

    noButton = new JButton();
    noButton.addActionListener(listener);
    noButton.setMnemonic(bundle.getChar("YesAll.NoMnemonic"));
    noButton.setText(bundle.getString("YesAll.NoText"));

    yesButton = new JButton();
    yesButton.addActionListener(listener);
    yesButton.setMnemonic(bundle.getChar("YesAll.YesMnemonic"));
    yesButton.setText(bundle.getString("YesAll.YesText"));

    yesAllButton = new JButton();
    yesAllButton.addActionListener(listener);
    yesAllButton.setMnemonic(bundle.getChar("YesAll.YesToAllMnemonic"));
    yesAllButton.setText(bundle.getString("YesAll.YesToAllText"));

    c = new GridBagConstraints();
    c.fill = c.BOTH;
    c.weightx = 0;
    // gridx starts at GridBagConstraints.RELATIVE (-1), so the first increment puts Yes in column
    // 0. With Yes to all shown the columns are Yes 0, Yes to all 1, No 2 and Cancel 3; without it,
    // No is 1 and Cancel is 2.
    ++c.gridx;
    c.insets = new Insets(0, 6, 0, 0);
    b.add(yesButton, c);

    if (showYesAll)
    {
      ++c.gridx;
      b.add(yesAllButton, c);
    }

    // No and Cancel get a 10-pixel left gap, and Cancel also gets 6 pixels on the right, against 6
    // pixels before the Yes buttons.
    c.insets = new Insets(0, 10, 0, 0);
    ++c.gridx;
    b.add(noButton, c);
    ++c.gridx;
    c.insets = new Insets(0, 10, 0, 6);
    b.add(cancelButton, c);

    JComponent bs[] = { noButton, cancelButton, yesAllButton, yesButton };
    UIUtils.sizeButtons(bs);

    JPanel buttonSubPanel = new JPanel();
    buttonSubPanel.setLayout(new GridBagLayout());
    c = new GridBagConstraints();
    c.fill = c.BOTH;
    c.weightx = 1;
    c.weighty = 0;

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 2;
    buttonSubPanel.add(UIUtils.createSeparator(), c);
    c.gridy = 1;
    c.gridwidth = 1;
    // The empty label has weightx 1 while the button panel has 0. All extra width therefore goes
    // to the label, and the buttons sit at the right under the full-width separator.
    buttonSubPanel.add(new JLabel(), c);

    c.weightx = 0;
    ++c.gridx;
    buttonSubPanel.add(b, c);

    JPanel main = new ConfigurationPanel(new BorderLayout());
    setContentPane(main);
    getContentPane().add(component, BorderLayout.CENTER);
    getContentPane().add(buttonSubPanel, BorderLayout.SOUTH);
  }

  private boolean focusRequested;

  public void paint(Graphics g)
  {
    if (!focusRequested)
    {
      focusRequested = true;
      // Focus is requested only on the first paint, so Cancel starts focused and later repaints do
      // not move focus back.
      cancelButton.requestFocus();
    }
    super.paint(g);
  }



  public JButton getYesButton()
  {
    return yesButton;
  }

  public JButton getNoButton()
  {
    return noButton;
  }

  public JButton getYesAllButton()
  {
    return yesAllButton;
  }

  public JButton getCancelButton()
  {
    return cancelButton;
  }

  public int showDialog()
  {
    pack();

    // Without an owner the dialog keeps its default location.
    if (owner != null)
      setLocationRelativeTo(owner);

    // Blocks here because the dialog is modal, until a button disposes it or the window is closed.
    setVisible(true);

    return result;
  }
}
