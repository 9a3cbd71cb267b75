/*
 * Editor for one instance's descriptive properties: encoding, display name, responsible person,
 * description, support info and a default flag, plus a request subject prefix when the server has
 * a ServerInfo. The constructor reads current values from the InstanceItem's InstanceInfo, builds
 * the form and shows it. On OK, applyChanges writes back only the values that differ, and a
 * changed request subject prefix sets the restart flag; Cancel writes nothing. EditAction reads
 * getOption and getRestart once the constructor returns and saves the InstanceInfo itself.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationPanel;
import com.tibco.infra.repository.InstanceInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

class EditInstanceDialog extends ManagerDialog implements ActionListener {

    public static final int CANCEL_OPTION = 0;
    public static final int OK_OPTION = 1;

    /**
     * Starts at 0, which is CANCEL_OPTION, so closing the window without a button counts as
     * cancel.
     */
    private int selectedOption;
    /**
     * Set only through setPropertyTrackingChange, that is, when the request subject prefix
     * changed.
     */
    private boolean restart;
    private InstanceItem instanceItem;
    private InstanceInfo instanceInfo;

    private JButton okButton;
    private JButton cancelButton;

    private JTextField encodingField;
    private JTextField responsiblePersonField;
    private JTextField displayNameField;
    private JTextArea descriptionArea;
    private JTextArea supportInfoArea;
    private JCheckBox isDefaultCheckBox;
    private JTextField requestSubjectPrefixField;

    public EditInstanceDialog(RepositoryManager repositoryManager,
            InstanceItem instanceItem) {

        super(repositoryManager);

        Bundle resources = Bundle.getInstance();

        setTitle(resources.getString("EditInstanceDialog.Title"));

        this.instanceItem = instanceItem;
        instanceInfo = instanceItem.getInfo();
        restart = false;

        // Read case-insensitively: "TRUE" or "True" tick the box, while null or any other text
        // leaves it clear.
        String value = instanceInfo.getProperty("isDefault");
        boolean isDefault = value != null
                && value.equalsIgnoreCase("true");

        ConfigurationPanel mainPanel = new ConfigurationPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        setContentPane(mainPanel);

        GridBagConstraints c = constraint();

        JPanel group = new JPanel();
        group.setLayout(new GridBagLayout());
        group.setBorder(BorderFactory.createTitledBorder(resources
                .getString("EditInstanceDialog.GeneralGroup")));
        mainPanel.add(group);
        // The general group is a two-column grid: labels in column 0 anchored west, fields in
        // column 1 stretching horizontally.
        constrain(c, 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        encodingField = new JTextField(30);
        encodingField.addActionListener(this);
        encodingField.setText(instanceInfo.getProperty("encoding"));
        // Encoding is shown but locked when instanceType is "remoteRV"; its unchanged text still
        // goes through setPropertyIfChanged on OK and so writes nothing.
        if (instanceInfo.getProperty("instanceType") != null
                && instanceInfo.getProperty("instanceType").equals("remoteRV"))
            encodingField.setEnabled(false);
        group.add(encodingField, c);

        constrain(c, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        JLabel label = new JLabel();
        label.setText(resources.getString("EditInstanceDialog.Encoding"));
        group.add(label, c);

        constrain(c, 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        displayNameField = new JTextField(30);
        displayNameField.addActionListener(this);
        displayNameField.setText(instanceInfo.getProperty("displayName"));
        group.add(displayNameField, c);

        constrain(c, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        label = new JLabel();
        label.setText(resources.getString("EditInstanceDialog.DisplayName"));
        group.add(label, c);

        constrain(c, 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        responsiblePersonField = new JTextField(30);
        responsiblePersonField.addActionListener(this);
        responsiblePersonField.setText(instanceInfo
                .getProperty("responsiblePerson"));
        group.add(responsiblePersonField, c);

        constrain(c, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        label = new JLabel();
        label.setText(resources.getString("EditInstanceDialog.Responsible"));
        group.add(label, c);

        // The description area spans rows 3 to 5 and takes vertical weight, so it grows with the
        // dialog; the support area below does the same from row 6.
        constrain(c, 1, 3, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH);
        descriptionArea = new JTextArea();
        descriptionArea.setFont(getFont());
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setText(instanceInfo.getProperty("description"));
        group.add(new JScrollPane(descriptionArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), c);

        constrain(c, 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        label = new JLabel();
        label.setText(resources.getString("EditInstanceDialog.Description"));
        group.add(label, c);

        // A one-space label has the height of a line of text, so it gives its column-0 row at
        // least that height beside the spanning text area.
        label = new JLabel(" ");
        group.add(label, constrain(c, 0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE));

        label = new JLabel(" ");
        group.add(label, constrain(c, 0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE));

        constrain(c, 1, 6, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH);
        supportInfoArea = new JTextArea();
        supportInfoArea.setFont(getFont());
        supportInfoArea.setLineWrap(true);
        supportInfoArea.setWrapStyleWord(true);
        supportInfoArea.setText(instanceInfo.getProperty("supportInfo"));
        group.add(new JScrollPane(supportInfoArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), c);

        constrain(c, 0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        label = new JLabel();
        label.setText(resources.getString("EditInstanceDialog.Support"));
        group.add(label, c);

        label = new JLabel(" ");
        group.add(label, constrain(c, 0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE));

        label = new JLabel(" ");
        group.add(label, constrain(c, 0, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE));

        // Row 9 follows the support area's rows 6 to 8.
        constrain(c, 1, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        isDefaultCheckBox = new JCheckBox();
        isDefaultCheckBox.setSelected(isDefault);
        isDefaultCheckBox.setText(resources
                .getString("EditInstanceDialog.IsDefault"));
        group.add(isDefaultCheckBox, c);

        // The transport group, and so requestSubjectPrefixField, exists only when the server has a
        // ServerInfo; for a local server the field stays null and applyChanges tests the same
        // condition before reading it.
        if (instanceItem.getServer().getInfo() != null) {
            group = new JPanel();
            group.setLayout(new GridBagLayout());
            group.setBorder(BorderFactory.createTitledBorder(resources
                    .getString("EditInstanceDialog.TransportGroup")));
            mainPanel.add(group);
            constrain(c, 1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL);
            requestSubjectPrefixField = new JTextField();
            requestSubjectPrefixField.addActionListener(this);
            requestSubjectPrefixField.setText(instanceInfo
                    .getProperty("requestSubjectPrefix"));
            group.add(requestSubjectPrefixField, c);

            constrain(c, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE);
            label = new JLabel();
            label.setText(resources
                    .getString("EditInstanceDialog.RequestSubjectPrefix"));
            label.setLabelFor(requestSubjectPrefixField);
            group.add(label, c);

            constrain(c, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE);
        }

        cancelButton = new JButton();
        cancelButton.setText(resources
                .getString("EditInstanceDialog.CancelText"));
        cancelButton.setMnemonic(resources
                .getChar("EditInstanceDialog.CancelMnemonic"));
        cancelButton.addActionListener(this);

        okButton = new JButton();
        okButton.setText(resources.getString("EditInstanceDialog.OKText"));
        okButton.setMnemonic(resources.getChar("EditInstanceDialog.OKMnemonic"));
        okButton.addActionListener(this);

        RepositoryManager.sizeButtons(new JButton[] { okButton, cancelButton });

        JPanel p = new JPanel();
        // An 8-pixel top margin separates the button row from the groups above.
        p.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(Box.createHorizontalGlue());
        p.add(okButton);
        p.add(Box.createHorizontalStrut(8));
        p.add(cancelButton);
        mainPanel.add(p);

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // OK is the default button and focus starts in the display name field, so pressing
                // Enter there saves.
                getRootPane().setDefaultButton(okButton);
                displayNameField.requestFocus();
            }
        });

        pack();
        repositoryManager.getServices().getFrame().repaint();
        setLocationRelativeTo(repositoryManager.getServices().getFrame());
        setVisible(true);
    }

    /**
     * Enter in a single-line field fires its action event, which is turned into an OK click;
     * doClick re-enters this method with okButton as the source and so reaches applyChanges. The
     * text areas are not JTextFields and never take this path.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof JTextField) {
            okButton.doClick();
        } else if (source == okButton) {
            applyChanges();
        } else if (source == cancelButton) {
            cancel();
        }
    }

    /**
     * Writes changed values in place into the InstanceInfo; nothing is sent to the repository
     * here.
     */
    private void applyChanges() {
        setPropertyIfChanged("responsiblePerson", responsiblePersonField
                .getText());
        setPropertyIfChanged("encoding", encodingField.getText());
        setPropertyIfChanged("displayName", displayNameField.getText());
        setPropertyIfChanged("description", descriptionArea.getText());
        setPropertyIfChanged("supportInfo", supportInfoArea.getText());

        // The box is compared with the stored string exactly: a stored "TRUE" ticks the box on
        // opening, fails the equals("true") test here, and is rewritten as "true" even if the user
        // changed nothing.
        String value = instanceInfo.getProperty("isDefault");
        if (value == null)
            value = "";
        if (isDefaultCheckBox.isSelected()) {
            if (!value.equals("true"))
                setPropertyIfChanged("isDefault", "true");
        } else {
            if (!value.equals("false"))
                setPropertyIfChanged("isDefault", "false");
        }

        // Only the prefix goes through the tracking setter, so it alone can request a restart.
        if (instanceItem.getServer().getInfo() != null) {
            setPropertyTrackingChange("requestSubjectPrefix",
                    requestSubjectPrefixField.getText());
        }

        selectedOption = OK_OPTION;
        // Disposing ends the dialog; selectedOption and restart stay readable on the object.
        dispose();
    }

    private void cancel() {
        selectedOption = CANCEL_OPTION;
        dispose();
    }

    /**
     * A missing property counts as an empty string, so an absent property left blank writes
     * nothing, while typing "x" into it sets "x" and returns true; value must be non-null, which
     * getText guarantees here.
     */
    private boolean setPropertyIfChanged(String propertyName, String value) {
        String oldValue = instanceInfo.getProperty(propertyName);
        if (oldValue == null)
            oldValue = "";
        if (!value.equals(oldValue)) {
            // value changed
            instanceInfo.setProperty(propertyName, value);
            return true;
        }
        return false;
    }

    /**
     * Once set, restart stays true; an unchanged value never clears it.
     */
    private void setPropertyTrackingChange(String propertyName, String value) {
        if (setPropertyIfChanged(propertyName, value)) {
            restart = true;
        }
    }

    public int getOption() {
        return selectedOption;
    }

    public boolean getRestart() {
        return restart;
    }
}
