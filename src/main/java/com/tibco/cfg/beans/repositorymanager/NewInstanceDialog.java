/*
 * Builds and shows a modal form for a new instance in the given server. A server with no info is
 * local and gets the read-only directory and file type rows; any other server gets the transport
 * group instead, so the fields of the other kind stay null. The OK path checks the trimmed name,
 * builds an InstanceInfo from the fields and closes the dialog; a caller then reads getOption and
 * getInstanceInfo.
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
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for the name and settings of a new instance in a server; the transport
 * group is shown only for remote servers, the file type only for local ones. The constructor
 * returns once the dialog is closed.
 */
class NewInstanceDialog extends ManagerDialog implements ActionListener {

    /**
     * selectedOption starts at 0, so closing the window from its frame also reads as
     * CANCEL_OPTION, with a null instance info.
     */
    public static final int CANCEL_OPTION = 0;
    public static final int OK_OPTION = 1;

    private int selectedOption;
    private ServerItem serverItem;
    private InstanceInfo instanceInfo;

    private JButton okButton;
    private JButton cancelButton;

    private JTextField instanceNameField;
    private JComboBox fileTypeCombo;
    private JCheckBox isDefaultCheckBox;
    private JTextField requestSubjectPrefixField;
    private JRadioButton rvaButton;
    private JTextField hostField;
    private JTextField portField;
    private JTextField serviceField;
    private JTextField networkField;
    private JTextField daemonField;

    NewInstanceDialog(RepositoryManager repositoryManager, ServerItem serverItem) {

        super(repositoryManager);

        this.serverItem = serverItem;
        Bundle resources = Bundle.getInstance();
        setTitle(resources.getString("NewInstanceDialog.Title"));

        ConfigurationPanel mainPanel = new ConfigurationPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        setContentPane(mainPanel);

        // One constraints object is reused for every cell; each constrain call overwrites its
        // position and fill.
        GridBagConstraints c = constraint();

        JPanel group = new JPanel();
        group.setLayout(new GridBagLayout());
        group.setBorder(BorderFactory.createTitledBorder(resources
                .getString("NewInstanceDialog.GeneralGroup")));
        mainPanel.add(group);

        int row = 0;
        // The directory shown for a local server comes from the manager's
        // repoFactory.localInstanceDir property and cannot be edited.
        if (serverItem.getInfo() == null) {
            JTextField dirField = new JTextField(30);
            dirField.setText(repositoryManager.getProperties().getProperty(
                    "repoFactory.localInstanceDir"));
            dirField.setEditable(false);
            dirField.setToolTipText(resources.getString("NewInstanceDialog.LocalInstanceTip"));
            addRow(group, c, row++, "NewInstanceDialog.LocalInstanceDir", dirField);
        }

        instanceNameField = new JTextField(30);
        // Enter in the name field counts as pressing OK.
        instanceNameField.addActionListener(this);
        addRow(group, c, row++, "NewInstanceDialog.InstanceName", instanceNameField);

        if (serverItem.getInfo() == null) {
            fileTypeCombo = new JComboBox(new String[] { InstanceInfo.FILE_TYPE_BIN,
                    InstanceInfo.FILE_TYPE_XML, InstanceInfo.VC });
            addRow(group, c, row++, "NewInstanceDialog.FileType", fileTypeCombo);
        }

        // The checkbox sits in the value column, under the name, with no label.
        constrain(c, 1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        isDefaultCheckBox = new JCheckBox();
        isDefaultCheckBox.setText(resources.getString("NewInstanceDialog.IsDefault"));
        group.add(isDefaultCheckBox, c);

        if (serverItem.getInfo() != null) {
            group = new JPanel();
            group.setLayout(new GridBagLayout());
            group.setBorder(BorderFactory.createTitledBorder(resources
                    .getString("NewInstanceDialog.TransportGroup")));
            mainPanel.add(group);
            // Rows start again at 0 because this is a new panel with its own grid.
            row = 0;
            requestSubjectPrefixField = new JTextField(30);
            requestSubjectPrefixField.addActionListener(this);
            addRow(group, c, row++, "NewInstanceDialog.RequestSubjectPrefix",
                    requestSubjectPrefixField);

            ButtonGroup transport = new ButtonGroup();
            JRadioButton rvdButton = new JRadioButton(resources.getString("NewInstanceDialog.RVD"));
            // RVD is selected by default, which makeInstanceInfo uses when RVA is not selected.
            rvdButton.setSelected(true);
            transport.add(rvdButton);
            // The radio button spans both columns, above the fields of its transport.
            constrain(c, 0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE);
            group.add(rvdButton, c);
            serviceField = new JTextField(30);
            addRow(group, c, row++, "NewInstanceDialog.Service", serviceField);
            networkField = new JTextField(30);
            addRow(group, c, row++, "NewInstanceDialog.Network", networkField);
            daemonField = new JTextField(30);
            addRow(group, c, row++, "NewInstanceDialog.Daemon", daemonField);

            rvaButton = new JRadioButton(resources.getString("NewInstanceDialog.RVA"));
            transport.add(rvaButton);
            constrain(c, 0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE);
            group.add(rvaButton, c);
            hostField = new JTextField(30);
            addRow(group, c, row++, "NewInstanceDialog.Host", hostField);
            portField = new JTextField(30);
            addRow(group, c, row++, "NewInstanceDialog.Port", portField);
        }

        cancelButton = new JButton();
        cancelButton.setText(resources.getString("NewInstanceDialog.CancelText"));
        cancelButton.setMnemonic(resources.getChar("NewInstanceDialog.CancelMnemonic"));
        cancelButton.addActionListener(this);

        okButton = new JButton();
        okButton.setText(resources.getString("NewInstanceDialog.OKText"));
        okButton.setMnemonic(resources.getChar("NewInstanceDialog.OKMnemonic"));
        okButton.addActionListener(this);

        // Both buttons are given the same size.
        RepositoryManager.sizeButtons(new JButton[] { okButton, cancelButton });

        JPanel p = new JPanel();
        p.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(Box.createHorizontalGlue());
        p.add(okButton);
        p.add(Box.createHorizontalStrut(8));
        p.add(cancelButton);
        mainPanel.add(p);

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // The default button and the focus are set once the window is open, so Enter works
                // and typing starts in the name field.
                getRootPane().setDefaultButton(okButton);
                instanceNameField.requestFocus();
            }
        });

        pack();
        setLocationRelativeTo(repositoryManager.getServices().getFrame());
        // Because the dialog is modal, this call returns only after dispose, so the constructor
        // returns with the result already set.
        setVisible(true);
    }

    private void addRow(JPanel group, GridBagConstraints c, int row, String labelKey,
            java.awt.Component field) {
        // Each row puts the field in column 1 and its label in column 0, and the label is linked
        // to the field for its mnemonic and accessibility.
        constrain(c, 1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        group.add(field, c);
        constrain(c, 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        JLabel label = new JLabel(Bundle.getInstance().getString(labelKey));
        label.setLabelFor(field);
        group.add(label, c);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof JTextField) {
            // Enter in any text field goes through the OK path, including its checks.
            okButton.doClick();
        } else if (source == okButton) {
            // Leading and trailing spaces are trimmed both here and in makeInstanceInfo, so the
            // checked name and the saved name are the same.
            String error = checkName(instanceNameField.getText().trim());
            if (error != null) {
                JOptionPane.showMessageDialog(this, error, Bundle.getInstance()
                        .getString("NewInstanceDialog.InputInvalid.Title"),
                        JOptionPane.WARNING_MESSAGE);
                // On an invalid name the dialog stays open and keeps its input.
                return;
            }
            instanceInfo = makeInstanceInfo(instanceNameField.getText().trim());
            selectedOption = OK_OPTION;
            dispose();
        } else if (source == cancelButton) {
            selectedOption = CANCEL_OPTION;
            dispose();
        }
    }

    /**
     * Returns the message for a name that is not valid or already used in the server, or null
     * for a good name.
     */
    String checkName(String name) {
        String key = null;
        // An empty name, or one InstanceInfo rejects, is refused before the duplicate check.
        if (name.length() == 0 || !InstanceInfo.isValidInstanceName(name)) {
            key = "NewInstanceDialog.BadInstanceName";
        } else {
            // Only InstanceItem children are compared, by exact case-sensitive match on
            // instanceName; with an existing "dev", "dev" is refused and "Dev" passes.
            for (int i = 0; i < serverItem.getChildCount(); i++) {
                Object child = serverItem.getChildAt(i);
                if (child instanceof InstanceItem
                        && name.equals(((InstanceItem) child).getInfo().getProperty("instanceName"))) {
                    key = "NewInstanceDialog.InstanceNameExists";
                    break;
                }
            }
        }
        // The name fills the message's first placeholder.
        return (key == null) ? null : MessageFormat.format(
                Bundle.getInstance().getString(key), new Object[] { name });
    }

    private InstanceInfo makeInstanceInfo(String name) {
        InstanceInfo info = new InstanceInfo();
        info.setProperty("instanceName", name);
        info.setProperty("isDefault", isDefaultCheckBox.isSelected() ? "true" : "false");
        // The local or remote choice repeats the one made in the constructor, so only fields that
        // were created are read.
        if (serverItem.getInfo() == null) {
            info.setProperty("instanceType", InstanceInfo.TYPE_LOCAL_FILE);
            info.setProperty("fileType", (String) fileTypeCombo.getSelectedItem());
        } else {
            info.setProperty("instanceType", InstanceInfo.TYPE_REMOTE_RV);
            String serverName = serverItem.getInfo().getProperty("serverName");
            // The serverName property is copied only when the server defines one.
            if (serverName != null)
                info.setProperty("serverName", serverName);
            setIfGiven(info, "requestSubjectPrefix", requestSubjectPrefixField);
            // Only the chosen transport's fields are stored; text typed for the other one is
            // ignored.
            if (rvaButton.isSelected()) {
                info.setProperty("rvTransport", "RVA");
                setIfGiven(info, "rvHost", hostField);
                setIfGiven(info, "rvPort", portField);
            } else {
                info.setProperty("rvTransport", "RVD");
                setIfGiven(info, "rvService", serviceField);
                setIfGiven(info, "rvNetwork", networkField);
                setIfGiven(info, "rvDaemon", daemonField);
            }
        }
        return info;
    }

    private static void setIfGiven(InstanceInfo info, String key, JTextField field) {
        // A blank or all-space field leaves the property unset rather than storing an empty value.
        String value = field.getText().trim();
        if (value.length() > 0)
            info.setProperty(key, value);
    }

    public int getOption() {
        return selectedOption;
    }

    public InstanceInfo getInstanceInfo() {
        // null unless the dialog closed through OK with a valid name.
        return instanceInfo;
    }
}
