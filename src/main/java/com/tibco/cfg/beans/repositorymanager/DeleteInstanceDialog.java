/*
 * Confirmation dialog for deleting an instance: a message, a separator and a Delete/Cancel button
 * row stacked in one grid column. The constructor builds and shows the dialog; either button
 * records its choice in selectedOption and hides the dialog, and DeleteAction reads getOption as
 * soon as the constructor returns.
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

class DeleteInstanceDialog extends ManagerDialog implements ActionListener {

    public static final int CANCEL_OPTION = 0;
    public static final int DELETE_OPTION = 1;

    /**
     * Starts at 0, which is CANCEL_OPTION, so a dialog closed from its title bar reports cancel.
     */
    private int selectedOption;

    private JButton deleteButton;
    private JButton cancelButton;

    DeleteInstanceDialog(RepositoryManager repositoryManager,
            InstanceItem instanceItem) {

        super(repositoryManager);

        Bundle resources = Bundle.getInstance();

        setTitle(resources.getString("DeleteInstanceDialog.Title"));

        GridBagConstraints c = constraint();

        ConfigurationPanel mainPanel = new ConfigurationPanel();
        mainPanel.setLayout(new GridBagLayout());
        setContentPane(mainPanel);
        // Rows 0, 1 and 2 hold the text, the separator and the buttons; weightx 1.0 with
        // HORIZONTAL fill lets each stretch to the dialog's width.
        constrain(c, 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        JLabel label = new JLabel();
        label.setText(resources.getString("DeleteInstanceDialog.Text"));
        mainPanel.add(label, c);

        constrain(c, 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        mainPanel.add(RepositoryManager.createSeparator(), c);

        constrain(c, 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        cancelButton = new JButton();
        cancelButton.setText(resources
                .getString("DeleteInstanceDialog.CancelText"));
        cancelButton.setMnemonic(resources
                .getChar("DeleteInstanceDialog.CancelMnemonic"));
        cancelButton.addActionListener(this);

        deleteButton = new JButton();
        deleteButton.setText(resources
                .getString("DeleteInstanceDialog.DeleteText"));
        deleteButton.setMnemonic(resources
                .getChar("DeleteInstanceDialog.DeleteMnemonic"));
        deleteButton.addActionListener(this);

        RepositoryManager
                .sizeButtons(new JButton[] { deleteButton, cancelButton });

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        // The glue pushes both buttons to the right edge, with an 8-pixel gap between them.
        p.add(Box.createHorizontalGlue());
        p.add(deleteButton);
        p.add(Box.createHorizontalStrut(8));
        p.add(cancelButton);
        mainPanel.add(p, c);

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // Cancel, not Delete, is the default button and takes focus, so pressing Enter
                // right after opening does not delete.
                getRootPane().setDefaultButton(cancelButton);
                cancelButton.requestFocus();
            }
        });

        pack();
        setLocationRelativeTo(repositoryManager.getServices().getFrame());
        // Shown last, after pack and positioning; DeleteAction reads getOption on the line after
        // constructing this dialog, so the choice must be set by the time this returns.
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == cancelButton) {
            selectedOption = CANCEL_OPTION;
        } else if (source == deleteButton) {
            selectedOption = DELETE_OPTION;
        }
        // Hides rather than disposes; getOption stays readable afterwards.
        setVisible(false);
    }

    public int getOption() {
        return selectedOption;
    }
}
