/*
 * Asks whether an instance should be restarted so that changes take effect, offering Restart Now
 * and No. The constructor builds the layout and shows the dialog itself. Both buttons share one
 * listener, which records the choice and hides the dialog, after which the caller reads getOption.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class RestartInstanceDialog extends ManagerDialog implements ActionListener {
    public static final int CANCEL_OPTION = 0;
    public static final int RESTART_OPTION = 1;

    private JButton noButton;
    private JButton restartButton;
    /**
     * Starts at 0, which equals CANCEL_OPTION, so the answer is cancel if the dialog is closed
     * without pressing either button.
     */
    private int selectedOption;

    RestartInstanceDialog (RepositoryManager mgr, InstanceItem item) {
        super (mgr);

        // One constraint object is reused for the three stacked components, and constrain resets
        // it before each add.
        GridBagConstraints constraint = constraint();

        setTitle (Bundle.getInstance().getString ("RestartInstanceDialog.Title"));

        ConfigurationPanel cfgPanel = new ConfigurationPanel();
        cfgPanel.setLayout (new GridBagLayout());
        setContentPane (cfgPanel);

        constrain (constraint, 0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        JLabel ql = new JLabel();
        ql.setText ("The changes you have made to this instance require a restart before taking effect. Restart this instance now?");
        cfgPanel.add (ql, constraint);

        constrain (constraint, 0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        cfgPanel.add (RepositoryManager.createSeparator(), constraint);

        constrain (constraint, 0, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        noButton = new JButton();
        noButton.setText ("No");
        noButton.addActionListener (this);
        restartButton = new JButton();
        restartButton.setText ("Restart Now");
        restartButton.addActionListener (this);
        RepositoryManager.sizeButtons (new JButton[] {restartButton, noButton});

        JPanel buttons = new JPanel();
        buttons.setLayout (new BoxLayout (buttons, BoxLayout.X_AXIS));
        buttons.add (Box.createHorizontalGlue());
        buttons.add (restartButton);
        buttons.add (Box.createHorizontalStrut (8));
        buttons.add (noButton);

        cfgPanel.add (buttons, constraint);

        // No becomes the default button and takes focus once the window opens, so pressing Enter
        // declines the restart.
        addWindowListener (new WindowAdapter() {
            public void windowOpened (WindowEvent e) {
                getRootPane().setDefaultButton (noButton);
                noButton.requestFocus();
            }
        });

        pack();
        setLocationRelativeTo (mgr.getServices().getFrame());

        setVisible (true);
    }

    public void actionPerformed (ActionEvent e) {
        Object o = e.getSource();
        // Only the two buttons register this listener, so every event matches one of these
        // branches before the dialog is hidden.
        if (o == noButton)
            selectedOption = CANCEL_OPTION;
        else if (o == restartButton)
            selectedOption = RESTART_OPTION;
        setVisible (false);
    }

    public int getOption() {
        return selectedOption;
    }
}
