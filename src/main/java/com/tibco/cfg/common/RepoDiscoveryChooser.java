/*
 * Lets a user edit, in place, the caller's Properties object that says where repository instances
 * are looked up: a local directory, plus one remote transport. The remote choices are RV (with an
 * RVD or RVA sub-mode), HTTP, or a UDDI URL whose controls exist but get no tab. The constructor
 * fills missing defaults, copies the values into the controls, attaches document listeners and
 * sets enabled states. The inner Listener keeps at least one source checked, keeps the remote
 * choices exclusive and runs the restore-default methods, which work on a temporary clone. Callers
 * run verify, then save, then read getRequeryLocal and getRequeryRemote; outside ActionListeners
 * are told when a directory is picked.
 */
package com.tibco.cfg.common;

import com.tibco.cfg.utils.DirectoryField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
*
* The $RepoDiscoveryChooser$ class implements a panel for selecting the properties used to
* locate local and remote repository instances.
*/

public class RepoDiscoveryChooser extends JPanel
{

/*-----------------------------------------------------------------------
 Member Variables
-----------------------------------------------------------------------*/

private JCheckBox localEnabled;
private DirectoryField directoryField;
private JLabel directoryLabel;
private JCheckBox remoteEnabled;
private JTextField subjectField;
private JLabel subjectLabel;
private JTextField timeoutField;
private JLabel timeoutLabel;
private JRadioButton rvdRadio;
private JTextField daemonField;
private JLabel daemonLabel;
private JTextField networkField;
private JLabel networkLabel;
private JTextField serviceField;
private JLabel serviceLabel;
private JRadioButton rvaRadio;
private JTextField hostField;
private JLabel hostLabel;
private JTextField portField;
private JLabel portLabel;
private JButton remoteRestoreButton;
private JButton localRestoreButton;
private JButton uddiRestoreButton;
/**
 * One instance is shared by the three HTTP text fields; inserting or deleting text in any of them
 * enables the HTTP restore button.
 */
private HttpJFieldListener httpFieldListener = new HttpJFieldListener();
private JTextField httpHostField;
private JTextField httpPortField;
private JTextField httpPathField;
private JLabel httpHostLabel;
private JLabel httpPortLabel;
private JLabel httpPathLabel;
private JCheckBox remoteHttpEnabled;
private JLabel uddiLabel;
private JTextField uddiUrlField;
private JCheckBox remoteUddiEnabled;
/**
 * Holds the RV tab at index 0 and the HTTP tab at index 1. Listener reads the selected index to
 * decide which remote box to check when the local box is toggled with no remote box checked.
 */
private JTabbedPane transportTabs;

/**
 * The caller's object, held by reference and changed in place by applyDefaults and save; the
 * restore methods briefly point this at a clone and then put the original back.
 */
private Properties properties;

/**
 * When true, the subject and timeout fields and their labels are never created and stay null, so
 * every use of them sits behind a !compactMode check.
 */
private boolean compactMode;
/**
 * Filter value ("all", "local" or "remote") computed at the end of construction; save compares the
 * new filter against it to decide which requery flags to raise.
 */
private String initialFilter;
/**
 * Only ever set to true, by storeProperty and by save, so it records whether any remote-related
 * change happened across all saves.
 */
private boolean remoteChanged;
private boolean localChanged;


/**
 * A single Listener serves as the action listener for the check boxes, radios, restore buttons and
 * directory field, and as the document listener for the RV text fields.
 */
private Listener listener = new Listener();

/**
 * Outside listeners, kept in the order they were added and called in that order by
 * fireActionPerformed.
 */
private Vector actionListeners = new Vector();

/*-----------------------------------------------------------------------
 Constructors
-----------------------------------------------------------------------*/

/**
* Create a $RepoDiscoveryChooser$ for the specified configuration properties.
*
* @param properties The configuration properties
* @param compactMode Indicates whether a compact UI should be used
*/

public RepoDiscoveryChooser(Properties properties, boolean compactMode)
{
    super();

    Bundle resources = Bundle.getInstance();

    // Properties are kept by reference, so the defaults written by applyDefaults below land in the
    // caller's object.
    this.properties = properties;
    this.compactMode = compactMode;

    setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
    setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

    JPanel checkBoxPanel = new JPanel();
    checkBoxPanel.setLayout(new GridLayout(1,4,4,0));
    checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(0,4,4,4));

    // BoxLayout stacks the local group above the transport tabs, top to bottom.
    add(createLocalPanel());
    transportTabs = new JTabbedPane();
    transportTabs.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
    
    // Added first, so it is tab index 0; Listener's switch falls to its default branch and checks
    // the RV box for this tab.
    transportTabs.addTab (
        resources.getString ("RepoDiscovery.TransportRemoteRV"), null,
        createRvPanel()
    );

    // Index 1, which Listener's switch maps to the HTTP check box.
    transportTabs.addTab (
        resources.getString ("RepoDiscovery.TransportRemoteHTTP"), null,
        createHttpPanel()
    );

    // The UDDI panel is built for its controls but not shown as a tab
    createUddiPanel();

    add(transportTabs, BorderLayout.CENTER);

    // With storeOverride true only missing keys are filled, so caller-supplied values survive and
    // load finds localInstanceDir and instanceFilter present.
    applyDefaults (true);
    // Runs before addDocumentListeners, so filling the fields fires no document callbacks;
    // updateEnabledState then sets each restore button from whether the stored values match the
    // defaults.
    load();
    addDocumentListeners();
    updateEnabledState();
    // Taken after load, so it reflects the boxes as they were first shown.
    initialFilter = computeInstanceFilter();
}


/*-----------------------------------------------------------------------
 Panel Construction
-----------------------------------------------------------------------*/

private JPanel createLocalPanel ()
{
    // Builds the titled local group: the enable box on row 0, the directory label on row 1 and the
    // directory chooser on row 2, each spanning three columns in column 0.
    Bundle resources = Bundle.getInstance();
    JPanel panel = new JPanel();

    panel.setLayout (new GridBagLayout() );
    panel.setBorder (BorderFactory.createTitledBorder
       (resources.getString("RepoDiscovery.LocalGroupText")));

    GridBagConstraints panelConstraints = new GridBagConstraints();
    panelConstraints.anchor = GridBagConstraints.WEST;
    panelConstraints.fill = GridBagConstraints.NONE;
    panelConstraints.gridheight = 1;
    panelConstraints.gridwidth = 3;
    panelConstraints.gridx = 0;
    panelConstraints.gridy = 0;
    panelConstraints.insets.top = 2;
    panelConstraints.insets.left = 2;
    panelConstraints.insets.bottom = 2;
    panelConstraints.insets.right = 2;
    panelConstraints.ipadx = 2;
    panelConstraints.ipady = 2;
    panelConstraints.weightx = 0;
    panelConstraints.weighty = 0;

    localEnabled = new JCheckBox();
    localEnabled.setText(resources.getString("RepoDiscovery.LocalEnableText"));
    localEnabled.addActionListener (listener);
    panel.add (localEnabled, panelConstraints);

    // The fill and weight set here carry over to the label and the directory field, so both
    // stretch horizontally; the gridx of 1 is replaced straight away by 0.
    panelConstraints.fill = GridBagConstraints.HORIZONTAL;
    panelConstraints.gridx = 1;
    panelConstraints.weightx = 1.0D;

    panelConstraints.anchor = GridBagConstraints.WEST;
    panelConstraints.gridx = 0;
    panelConstraints.gridy = 1;
    directoryLabel = new JLabel();
    directoryLabel.setText (resources.getString("RepoDiscovery.DirectoryText"));
    directoryLabel.setLabelFor (directoryField);
    panel.add (directoryLabel, panelConstraints);

    directoryField = new DirectoryField();
    directoryField.setDialogTitle (resources.getString("RepoDiscovery.BrowseDialogTitle"));
    // Files may be chosen as well as directories; the extension filter shows directories and files
    // ending in .dat.
    directoryField.setAllowChooseFile (true);
    directoryField.addChoosableFileFilter (new ExtensionFileFilter());
    // A pick in the chooser reaches Listener, which forwards it to the outside ActionListeners.
    directoryField.addActionListener (listener);
    panelConstraints.gridy = 2;
    panel.add (directoryField, panelConstraints);

    return panel;
}

private JPanel createHttpPanel ()
{
    // Builds the HTTP tab: the enable box on row 0, labels in column 0 on rows 1 to 3, the host,
    // port and path fields in column 1 on the same rows, and the restore button on row 4.
    Bundle resources = Bundle.getInstance();
    JPanel panel = new JPanel();

    panel.setLayout (new GridBagLayout() );
    panel.setBorder (BorderFactory.createTitledBorder
       (resources.getString("RepoDiscovery.RemoteGroupText")));

    GridBagConstraints panelConstraints = new GridBagConstraints();
    panelConstraints.anchor = GridBagConstraints.NORTHWEST;
    panelConstraints.fill = GridBagConstraints.NONE;
    panelConstraints.gridheight = 1;
    panelConstraints.gridwidth = 3;
    panelConstraints.gridx = 0;
    panelConstraints.gridy = 0;
    panelConstraints.insets.top = 2;
    panelConstraints.insets.left = 2;
    panelConstraints.insets.bottom = 2;
    panelConstraints.insets.right = 2;
    panelConstraints.ipadx = 2;
    panelConstraints.ipady = 2;
    panelConstraints.weightx = 0;
    panelConstraints.weighty = 0;

    remoteHttpEnabled = new JCheckBox();
    remoteHttpEnabled.setText(resources.getString
       ("RepoDiscovery.RemoteHttpEnableText"));

    remoteHttpEnabled.addActionListener(listener);
    panel.add (remoteHttpEnabled, panelConstraints);

    panelConstraints.fill = GridBagConstraints.NONE;
    panelConstraints.gridx = 0;
    // Width 1 from here on, so each label and its field share a row.
    panelConstraints.gridwidth = 1;
    panelConstraints.weightx = 0D;

    panelConstraints.anchor = GridBagConstraints.WEST;
    panelConstraints.gridy = 1;
    httpHostLabel = new JLabel();
    httpHostLabel.setText(resources.getString("RepoDiscovery.HttpHostText"));
    httpHostLabel.setLabelFor(httpHostLabel);
    panel.add(httpHostLabel, panelConstraints);

    panelConstraints.gridy = 2;
    panelConstraints.gridx = 0;
    httpPortLabel = new JLabel();
    httpPortLabel.setText(resources.getString("RepoDiscovery.HttpPortText"));
    httpPortLabel.setLabelFor(httpPortLabel);
    panel.add(httpPortLabel, panelConstraints);

    panelConstraints.gridy = 3;
    panelConstraints.gridx = 0;
    httpPathLabel = new JLabel();
    httpPathLabel.setText(resources.getString("RepoDiscovery.HttpPathText"));
    httpPathLabel.setLabelFor(httpPathLabel);
    panel.add(httpPathLabel, panelConstraints);

    httpHostField = new JTextField();
    httpHostField.setColumns(30);

    panelConstraints.weightx = 1D;
    panelConstraints.fill    = GridBagConstraints.HORIZONTAL;
    panelConstraints.gridx   = 1;
    panelConstraints.gridy   = 1;
    panel.add(httpHostField, panelConstraints);

    httpPortField = new JTextField();
    httpPortField.setColumns(30);

    panelConstraints.gridy   = 2;
    panel.add(httpPortField, panelConstraints);

    httpPathField = new JTextField();
    httpPathField.setColumns(30);

    panelConstraints.gridy   = 3;
    panel.add(httpPathField, panelConstraints);

    // Listener sends clicks on this button to restoreHttpDefaults, and HttpJFieldListener enables
    // it when HTTP text changes.
    localRestoreButton = new JButton(resources.getString
      ("RepoDiscovery.RestoreDefaultText"));
    localRestoreButton.setToolTipText(resources.getString
      ("RepoDiscovery.RestoreDefaultTooltip"));
    localRestoreButton.addActionListener (listener);

    panelConstraints.fill       = GridBagConstraints.NONE;
    panelConstraints.gridx      = 0;
    panelConstraints.gridy      = 4;
    panelConstraints.anchor     = GridBagConstraints.WEST;
    panelConstraints.gridwidth  = 3;
    // Wider insets set the restore button apart from the fields above it.
    panelConstraints.insets     =
       new Insets(20,15,15,15);

    panel.add(localRestoreButton, panelConstraints);

    return panel;
}

private JPanel createUddiPanel()
{
    // The constructor discards the returned panel, yet these controls are still loaded, enabled
    // and disabled, and listened to like the visible ones.
    Bundle resources = Bundle.getInstance();
    JPanel panel = new JPanel();

    panel.setLayout (new GridBagLayout() );
    panel.setBorder (BorderFactory.createTitledBorder
       (resources.getString("RepoDiscovery.RemoteGroupText")));

    GridBagConstraints panelConstraints = new GridBagConstraints();
    panelConstraints.anchor = GridBagConstraints.WEST;
    panelConstraints.fill = GridBagConstraints.NONE;
    panelConstraints.gridheight = 1;
    panelConstraints.gridwidth = 3;
    panelConstraints.gridx = 0;
    panelConstraints.gridy = 0;
    panelConstraints.insets.top = 2;
    panelConstraints.insets.left = 2;
    panelConstraints.insets.bottom = 2;
    panelConstraints.insets.right = 2;
    panelConstraints.ipadx = 2;
    panelConstraints.ipady = 2;
    panelConstraints.weightx = 0;
    panelConstraints.weighty = 0;

    remoteUddiEnabled = new JCheckBox();
    remoteUddiEnabled.setText (resources.getString("RepoDiscovery.RemoteUddiEnableText"));
    remoteUddiEnabled.addActionListener (listener);
    panel.add (remoteUddiEnabled, panelConstraints);

    panelConstraints.fill = GridBagConstraints.HORIZONTAL;
    panelConstraints.gridx = 1;
    panelConstraints.weightx = 1.0D;

    panelConstraints.anchor = GridBagConstraints.NORTHWEST;

    panelConstraints.gridx = 0;
    panelConstraints.gridy = 1;
    uddiLabel = new JLabel();
    uddiLabel.setText(resources.getString("RepoDiscovery.UddiUrlText"));
    uddiLabel.setLabelFor(uddiLabel);
    panel.add (uddiLabel, panelConstraints);

    uddiUrlField = new JTextField();
    uddiUrlField.setColumns(30);
    panelConstraints.gridy   = 2;
    panel.add(uddiUrlField, panelConstraints);

    uddiRestoreButton = new JButton(resources.getString
        ("RepoDiscovery.RestoreDefaultText"));
    uddiRestoreButton.setToolTipText (resources.getString
        ("RepoDiscovery.RestoreDefaultTooltip"));
    uddiRestoreButton.addActionListener(listener);

    panelConstraints.fill       = GridBagConstraints.NONE;
    panelConstraints.gridx      = 0;
    // Row 10 leaves rows 3 to 9 empty; GridBagLayout gives empty rows no height, so the button
    // sits just below the URL field.
    panelConstraints.gridy      = 10;
    panelConstraints.anchor     = GridBagConstraints.WEST;
    panelConstraints.gridwidth  = 3;

    panelConstraints.insets     =
       new Insets(20,15,15,15);

    panel.add(uddiRestoreButton, panelConstraints);

    return panel;
}

private JPanel createRvPanel()
{
    // Builds the RV tab: the enable box on row 0, subject and timeout on rows 1 and 2 in normal
    // mode only, and the RVD radio heading daemon, network and service on rows 3 to 5. The RVA
    // radio heads host and port on rows 6 and 7, and the restore button sits on row 10.
    Bundle resources = Bundle.getInstance();
    JPanel panel = new JPanel();

    panel.setLayout (new GridBagLayout() );
    panel.setBorder (BorderFactory.createTitledBorder
       (resources.getString("RepoDiscovery.RemoteGroupText")));

    GridBagConstraints panelConstraints = new GridBagConstraints();
    panelConstraints.fill = GridBagConstraints.NONE;
    panelConstraints.gridheight = 1;
    panelConstraints.gridwidth = 3;
    panelConstraints.gridx = 0;
    panelConstraints.gridy = 0;
    panelConstraints.insets.top = 2;
    panelConstraints.insets.left = 2;
    panelConstraints.insets.bottom = 2;
    panelConstraints.insets.right = 2;
    panelConstraints.ipadx = 2;
    panelConstraints.ipady = 2;
    panelConstraints.weightx = 0;
    panelConstraints.weighty = 0;

    panelConstraints.anchor = GridBagConstraints.WEST;
    panelConstraints.gridwidth = 3;

    remoteEnabled = new JCheckBox();
    remoteEnabled.setText(resources.getString("RepoDiscovery.RemoteEnableText"));
    remoteEnabled.addActionListener (listener);
    panel.add (remoteEnabled, panelConstraints);

    remoteRestoreButton = new JButton(resources.getString("RepoDiscovery.RestoreDefaultText"));
    remoteRestoreButton.setToolTipText(resources.getString("RepoDiscovery.RestoreDefaultTooltip"));
    remoteRestoreButton.addActionListener (listener);
    panelConstraints.gridx      = 0;
    panelConstraints.gridy      = 10;
    panelConstraints.anchor     = GridBagConstraints.WEST;
    panelConstraints.gridwidth  = 3;
    // The wide insets apply only to the button; they are reset to 2 pixels before the next
    // component is added.
    panelConstraints.insets     = new Insets(20,15,15,15);
    panel.add(remoteRestoreButton, panelConstraints);

    panelConstraints.insets = new Insets(2, 2, 2, 2);
    panelConstraints.anchor = GridBagConstraints.WEST;
    panelConstraints.gridwidth = 1;
    panelConstraints.gridx = 0;
    panelConstraints.gridy = 3;
    // The ButtonGroup keeps the two radios exclusive when clicked; Listener and load also clear
    // the other radio directly.
    ButtonGroup group = new ButtonGroup();
    rvdRadio = new JRadioButton();
    group.add(rvdRadio);
    rvdRadio.setText(resources.getString("RepoDiscovery.RVDText"));
    rvdRadio.addActionListener (listener);
    panel.add (rvdRadio, panelConstraints);

    panelConstraints.gridx = 0;
    panelConstraints.gridy = 6;
    rvaRadio = new JRadioButton();
    group.add(rvaRadio);
    rvaRadio.setText(resources.getString("RepoDiscovery.RVAText"));
    rvaRadio.addActionListener (listener);
    panel.add (rvaRadio, panelConstraints);

    // Override anchor, fill and weight for subsequent components
    panelConstraints.anchor = GridBagConstraints.CENTER;
    panelConstraints.fill = GridBagConstraints.HORIZONTAL;
    panelConstraints.weightx = 1.0D;

    // Panel components for "normal" mode only
    if (!compactMode)
    {
        // In normal mode subject and timeout take rows 1 and 2 in columns 1 and 2, spanning the
        // same width as the label and field pairs below.
        panelConstraints.gridwidth = 2;
        panelConstraints.gridx = 1;
        panelConstraints.gridy = 1;
        subjectField = new JTextField();
        subjectField.setColumns(30);
        panel.add(subjectField, panelConstraints);

        panelConstraints.gridy = 2;
        timeoutField = new JTextField();
        // IntegerDocument limits the timeout to digit characters; verify still checks its value.
        timeoutField.setDocument(new IntegerDocument());
        panel.add(timeoutField, panelConstraints);
    }

    // Components in both modes
    panelConstraints.gridx = 2;
    // Fields go in column 2 and their labels in column 1 (added further down), leaving column 0 to
    // the radios on rows 3 and 6.
    panelConstraints.gridy = 3;
    panelConstraints.gridwidth = 1;
    daemonField = new JTextField();
    panel.add(daemonField, panelConstraints);

    panelConstraints.gridy = 4;
    networkField = new JTextField();
    panel.add(networkField, panelConstraints);

    panelConstraints.gridy = 5;
    serviceField = new JTextField();
    panel.add(serviceField, panelConstraints);

    panelConstraints.gridy = 6;
    hostField = new JTextField();
    panel.add(hostField, panelConstraints);

    panelConstraints.gridy = 7;
    portField = new JTextField();
    // Port also uses IntegerDocument, so only digits can be typed or pasted.
    portField.setDocument(new IntegerDocument());
    panel.add(portField, panelConstraints);

    panelConstraints.anchor = GridBagConstraints.WEST;
    panelConstraints.fill = GridBagConstraints.NONE;
    panelConstraints.gridwidth = 1;
    panelConstraints.gridx = 0;
    panelConstraints.gridy = 1;
    panelConstraints.weightx = 0D;

    // Labels for "normal" mode panel components
    if (!compactMode)
    {
        subjectLabel = new JLabel();
        subjectLabel.setText(resources.getString("RepoDiscovery.SubjectText"));
        subjectLabel.setLabelFor(subjectField);
        panel.add(subjectLabel, panelConstraints);

        panelConstraints.gridy = 2;
        timeoutLabel = new JLabel();
        timeoutLabel.setText(resources.getString("RepoDiscovery.TimeoutText"));
        timeoutLabel.setLabelFor(timeoutField);
        panel.add(timeoutLabel, panelConstraints);
    }

    // Labels for both "normal" and "compact" modes
    panelConstraints.gridx = 1;
    panelConstraints.gridy = 3;
    daemonLabel = new JLabel();
    daemonLabel.setText(resources.getString("RepoDiscovery.DaemonText"));
    daemonLabel.setLabelFor(daemonField);
    panel.add(daemonLabel, panelConstraints);

    panelConstraints.gridy = 4;
    networkLabel = new JLabel();
    networkLabel.setText(resources.getString("RepoDiscovery.NetworkText"));
    networkLabel.setLabelFor(networkField);
    panel.add(networkLabel, panelConstraints);

    panelConstraints.gridy = 5;
    serviceLabel = new JLabel();
    serviceLabel.setText(resources.getString("RepoDiscovery.ServiceText"));
    serviceLabel.setLabelFor(serviceField);
    panel.add(serviceLabel, panelConstraints);

    panelConstraints.gridy = 6;
    hostLabel = new JLabel();
    hostLabel.setText(resources.getString("RepoDiscovery.HostText"));
    hostLabel.setLabelFor(hostField);
    panel.add(hostLabel, panelConstraints);

    panelConstraints.gridy = 7;
    portLabel = new JLabel();
    portLabel.setText(resources.getString("RepoDiscovery.PortText"));
    portLabel.setLabelFor(portField);
    panel.add(portLabel, panelConstraints);

    return panel;
}

/**
* Add the specified $ActionListener$ to the attached listeners.
*
* @param listener The $ActionListener$ to add
*/

public void addActionListener (ActionListener listener)
{
    // Duplicates are not checked, so a listener added twice is called twice per event.
    actionListeners.add (listener);
}

/**
* Remove the specified $ActionListener$ from the attached listeners.
*
* @param listener The $ActionListener$ to remove
*/

public void removeActionListener (ActionListener listener)
{
    // Removes only the first matching entry, so a listener added twice needs two calls to remove
    // it completely.
    actionListeners.remove (listener);
}


/*-----------------------------------------------------------------------
 Private Implementation Methods
-----------------------------------------------------------------------*/

private void fireActionPerformed ()
{
    // The event source is this panel and the command string is fixed; listeners run synchronously
    // on the calling thread.
    ActionEvent event =
        new ActionEvent (this, ActionEvent.ACTION_PERFORMED, "pow");
    int i;

    for (i = 0; i < actionListeners.size(); i++)
        ((ActionListener)(actionListeners.get(i))).actionPerformed (event);
}


private void addDocumentListeners ()
{
    // Subject and timeout are null in compact mode, so only normal mode attaches to them.
    if (!compactMode)
    {
        timeoutField.getDocument().addDocumentListener (listener);
        subjectField.getDocument().addDocumentListener (listener);
    }
    // The RV fields share Listener, whose document methods enable the RV restore button on any
    // edit.
    daemonField.getDocument().addDocumentListener (listener);
    hostField.getDocument().addDocumentListener (listener);
    portField.getDocument().addDocumentListener (listener);
    networkField.getDocument().addDocumentListener (listener);
    serviceField.getDocument().addDocumentListener (listener);
    httpHostField.getDocument().addDocumentListener (httpFieldListener);
    httpPortField.getDocument().addDocumentListener (httpFieldListener);
    httpPathField.getDocument().addDocumentListener (httpFieldListener);

    // Any edit of the URL field enables the UDDI restore button, even if the text ends up equal to
    // the default. Only updateEnabledState compares with the defaults, and it checks the stored
    // properties rather than the field text.
    uddiUrlField.getDocument().addDocumentListener ( new DocumentListener ()
      {
        public void removeUpdate(DocumentEvent event) {
          uddiRestoreButton.setEnabled(true);
        }

        public void insertUpdate(DocumentEvent event) {
          uddiRestoreButton.setEnabled(true);
        }

        public void changedUpdate(DocumentEvent event) {
          uddiRestoreButton.setEnabled(true);
        }
    });
}


/*-----------------------------------------------------------------------
 Inner Classes
-----------------------------------------------------------------------*/

    private class HttpJFieldListener implements DocumentListener
    {
       /**
        * Edits are not compared with the defaults here; a delete or insert in any HTTP field
        * enables the HTTP restore button.
        */
       public void removeUpdate (DocumentEvent event)
       {
         localRestoreButton.setEnabled(true);
       }

       public void insertUpdate (DocumentEvent event)
       {
         localRestoreButton.setEnabled(true);
       }

       public void changedUpdate (DocumentEvent event)
       {
         remoteRestoreButton.setEnabled(true);
       }
    }
    
/**
* The $Listener$ class implements an event listener for this panel.
*/

private class Listener implements ActionListener, DocumentListener
{
    public void actionPerformed (ActionEvent event)
    {
        // Sources are matched by identity against the fields of this panel, so the order of the
        // branches matters only for the JTextField test.
        Object source = event.getSource();

        // A directory pick and a text-field action are not handled here; they are just forwarded
        // to the outside listeners.
        if (source == directoryField)
            fireActionPerformed();

        else if (source instanceof JTextField)
            fireActionPerformed();

        else if (source == localEnabled)
        {
            // This runs whether the local box was just checked or unchecked. If no remote box is
            // checked, one is checked from the visible tab, so unchecking local while the HTTP tab
            // shows leaves HTTP checked and something always stays selected.
            if ( !remoteEnabled.isSelected() &&
                 !remoteHttpEnabled.isSelected() &&
                 !remoteUddiEnabled.isSelected())
            {
                switch (transportTabs.getSelectedIndex())
                {
                  case 2:
                    remoteUddiEnabled.setSelected(true);
                    break;
                  case 1:
                    remoteHttpEnabled.setSelected(true);
                    break;
                  default:
                    remoteEnabled.setSelected(true);
                    break;
                }
            }

            updateEnabledState();
        }
        else if (source == remoteEnabled)
        {
            // Unchecking RV while local, HTTP and UDDI are all off re-checks local; the same guard
            // appears in the HTTP and UDDI branches.
            if (!localEnabled.isSelected() && !remoteHttpEnabled.isSelected() &&
                !remoteUddiEnabled.isSelected())
                localEnabled.setSelected (true);

            // RV, http and UDDI are mutually exclusive
            if (remoteEnabled.isSelected()) {
                remoteHttpEnabled.setSelected(false);
                remoteUddiEnabled.setSelected(false);
            }
            
            updateEnabledState();
        }
        else if (source == remoteHttpEnabled)
        {
            if(!localEnabled.isSelected() && !remoteEnabled.isSelected() &&
               !remoteUddiEnabled.isSelected())
                localEnabled.setSelected (true);

            // RV, http and UDDI are mutually exclusive
            if (remoteHttpEnabled.isSelected()) {
                remoteEnabled.setSelected(false);
                remoteUddiEnabled.setSelected(false);
            }

            updateEnabledState();
        }
        else if (source == remoteUddiEnabled)
        {
            if(!localEnabled.isSelected() && !remoteHttpEnabled.isSelected() &&
               !remoteEnabled.isSelected())
                localEnabled.setSelected (true);

            // RV, http and UDDI are mutually exclusive
            if (remoteUddiEnabled.isSelected())
            {
                remoteEnabled.setSelected(false);
                remoteHttpEnabled.setSelected(false);
            }

            updateEnabledState();
        }
        else if (source == rvaRadio)
        {
            // Clears the other radio directly, then recomputes which RV fields are enabled.
            rvdRadio.setSelected (false);
            updateEnabledState();
        }
        else if (source == rvdRadio)
        {
            rvaRadio.setSelected (false);
            updateEnabledState();
        }
        else if (source == remoteRestoreButton)
        {
            // The RV tab's button restores the RV defaults; the HTTP tab's button, named
            // localRestoreButton, restores the HTTP defaults.
            restoreRvDefaults();
        }
        else if (source == localRestoreButton)
        {
            restoreHttpDefaults();
        }
        else if (source == uddiRestoreButton)
        {
          restoreUddiDefaults();
        }
    } // actionPerformed



    /**
     * Any edit of an RV field enables the RV restore button; changedUpdate covers attribute
     * changes, which a plain document rarely sends.
     */
    public void removeUpdate (DocumentEvent event)
    {
        remoteRestoreButton.setEnabled(true);
    }

    public void insertUpdate (DocumentEvent event)
    {
        remoteRestoreButton.setEnabled(true);
    }

    public void changedUpdate (DocumentEvent event)
    {
        remoteRestoreButton.setEnabled(true);
    }


}
/**
 * Applies the RV defaults to a clone, so the caller's properties change only on a later save. For
 * example, rvDaemon becomes "tcp:7500" and rvPort "7600" in the clone. load shows these values,
 * and updateEnabledState then finds isRvDefault true on the clone and disables this button.
 */
private void restoreRvDefaults()
{
    Properties realProperties;


    // Create a temporary defaults properties to restore the defaults

    realProperties = properties;
    // Properties.clone copies the key table, so writes to the copy do not reach the original
    // object.
    properties = (Properties) realProperties.clone();


    applyRvDefaults(false);
    // The setText calls in load fire document listeners that enable the button; updateEnabledState
    // must run afterwards to disable it again.
    load();
    updateEnabledState();

    // Restore the properties
    properties = realProperties;

}

/**
 * Same clone, load and swap-back sequence as restoreRvDefaults, writing localhost, 8080 and the
 * default path into the copy.
 */
private void restoreHttpDefaults()
{
    Properties realProperties;


    // Create a temporary defaults properties to restore the defaults

    realProperties = properties;
    properties = (Properties) realProperties.clone();


    applyHttpDefaults(false);
    load();
    updateEnabledState();

    // Restore the properties
    properties = realProperties;

}

/**
 * Same sequence for the UDDI URL alone; as with the others, only the shown field text changes
 * until save.
 */
private void restoreUddiDefaults()
{
    Properties realProperties;

    // Create a temporary defaults properties to restore the defaults

    realProperties = properties;
    properties = (Properties) realProperties.clone();


    applyUddiDefaults(false);
    load();
    updateEnabledState();

    // Restore the properties
    properties = realProperties;
}



private void updateEnabledState ()
{
    // Enabled states come only from the check boxes and radios. For example, with RV checked and
    // RVA selected, host and port are enabled while daemon, network and service are disabled. With
    // neither radio selected, all five RV fields are disabled.
    boolean localEnabledState = localEnabled.isSelected();
    boolean remoteEnabledState = remoteEnabled.isSelected();
    boolean rvaSelected = rvaRadio.isSelected();
    boolean rvdSelected = rvdRadio.isSelected();
    boolean remoteHttpEnabledState = remoteHttpEnabled.isSelected();
    boolean remoteUddiEnabledState = remoteUddiEnabled.isSelected();

    // Local directory group
    directoryField  .setEnabled (localEnabledState);
    directoryLabel  .setEnabled (localEnabledState);

    // Remote mode RVD and RVA group
    if (!compactMode)
    {
       subjectField    .setEnabled (remoteEnabledState);
       subjectLabel    .setEnabled (remoteEnabledState);
       timeoutField    .setEnabled (remoteEnabledState);
       timeoutLabel    .setEnabled (remoteEnabledState);
    }

    // RVD components
    rvdRadio        .setEnabled (remoteEnabledState);
    daemonField     .setEnabled (remoteEnabledState && rvdSelected);
    daemonLabel     .setEnabled (remoteEnabledState && rvdSelected);
    networkField    .setEnabled (remoteEnabledState && rvdSelected);
    networkLabel    .setEnabled (remoteEnabledState && rvdSelected);
    serviceField    .setEnabled (remoteEnabledState && rvdSelected);
    serviceLabel    .setEnabled (remoteEnabledState && rvdSelected);

    // RVA components
    rvaRadio        .setEnabled (remoteEnabledState);
    hostField       .setEnabled (remoteEnabledState && rvaSelected);
    hostLabel       .setEnabled (remoteEnabledState && rvaSelected);
    portField       .setEnabled (remoteEnabledState && rvaSelected);
    portLabel       .setEnabled (remoteEnabledState && rvaSelected);

    // Http components group
    httpHostLabel   .setEnabled (remoteHttpEnabledState);
    httpHostField   .setEnabled (remoteHttpEnabledState);
    httpPortLabel   .setEnabled (remoteHttpEnabledState);
    httpPortField   .setEnabled (remoteHttpEnabledState);
    httpPathLabel   .setEnabled (remoteHttpEnabledState);
    httpPathField   .setEnabled (remoteHttpEnabledState);

    // Uddi components group
    uddiLabel       .setEnabled (remoteUddiEnabledState);
    uddiUrlField    .setEnabled (remoteUddiEnabledState);

    // Restore button
    remoteRestoreButton.setEnabled(!isRvDefault());

    localRestoreButton.setEnabled(!isHttpDefault());

    uddiRestoreButton.setEnabled(!isUddiDefault());
}

public static boolean isDiscoveryProperty (String propertyName)
{
    // Matches the name exactly and case-sensitively against 14 fixed keys; any other name returns
    // false.
    if (propertyName.equals("repoFactory.localInstanceDir"))
        return true;
    else if (propertyName.equals("repoFactory.instanceFilter"))
        return true;

    else if (propertyName.equals("repoFactory.discoveryTimeout"))
        return true;
    else if (propertyName.equals("repoFactory.discoverySubject"))
        return true;
    else if (propertyName.equals("repoFactory.rvTransport"))
        return true;
    else if (propertyName.equals("repoFactory.rvDaemon"))
        return true;
    else if (propertyName.equals("repoFactory.rvNetwork"))
        return true;
    else if (propertyName.equals("repoFactory.rvService"))
        return true;
    else if (propertyName.equals("repoFactory.rvHost"))
        return true;
    else if (propertyName.equals("repoFactory.rvPort"))
        return true;
    else if (propertyName.equals("repoFactory.transport"))
        return true;
    else if (propertyName.equals("repoFactory.httpHost"))
        return true;
    else if (propertyName.equals("repoFactory.httpPort"))
        return true;
    else if (propertyName.equals("repoFactory.httpPath"))
        return true;
    else
        return false;
}

/**
* Load the properties into the chooser controls.
*/

public void load ()
{
    // Local

    String directoryPath = properties.getProperty("repoFactory.localInstanceDir");
    // An empty stored path becomes "." and is then canonicalised, so the field shows the absolute
    // current directory.
    if (directoryPath.length() == 0)
        directoryPath = ".";

    File directoryFile = new File (directoryPath);
    // If canonicalisation throws, the path is shown as stored.
    try { directoryFile = directoryFile.getCanonicalFile(); } catch (Exception e) {}
    directoryField.setTextValue (directoryFile.toString());

    // Discovery mode
    String mode = properties.getProperty("repoFactory.instanceFilter");
    String transport = properties.getProperty("repoFactory.transport");

    // "all" or "remote", in any case, checks exactly one of RV or HTTP: a transport of "http" in
    // any case picks HTTP, and any other or missing transport picks RV. The UDDI box is never set
    // here.
    if (mode.equalsIgnoreCase("all") || mode.equalsIgnoreCase("remote") )
    {
    
        if ((transport != null) && transport.equalsIgnoreCase("http"))
        {
            remoteEnabled.setSelected(false);
            remoteHttpEnabled.setSelected(true);
        }
        else
        {
            remoteHttpEnabled.setSelected(false);
            remoteEnabled.setSelected(true);
        }
    }
    // Local is also checked when neither RV nor HTTP is selected, so the pane never opens with
    // nothing at all enabled.
    if (mode.equalsIgnoreCase("all") || mode.equalsIgnoreCase("local") ||
        (!remoteEnabled.isSelected() && !remoteHttpEnabled.isSelected()) )
        localEnabled.setSelected (true);

    // An rvTransport of "RVD" in any case selects RVD, and any other non-null value selects RVA; a
    // missing key leaves the radios as they were.
    transport = properties.getProperty("repoFactory.rvTransport");
    if (transport != null)
    {
        if (transport.equalsIgnoreCase("RVD"))
        {
            rvdRadio.setSelected (true);
            rvaRadio.setSelected (false);
        }
        else
        {
            rvaRadio.setSelected (true);
            rvdRadio.setSelected (false);
        }
    }

    // Remote mode
    if (!compactMode)
    {
        // A missing key gives setText a null value, which leaves the field empty.
        timeoutField.setText (properties.getProperty("repoFactory.discoveryTimeout"));
        subjectField.setText (properties.getProperty("repoFactory.discoverySubject"));
    }
    daemonField   .setText (properties.getProperty("repoFactory.rvDaemon"));
    networkField  .setText (properties.getProperty("repoFactory.rvNetwork"));
    serviceField  .setText (properties.getProperty("repoFactory.rvService"));
    hostField     .setText (properties.getProperty("repoFactory.rvHost"));
    portField     .setText (properties.getProperty("repoFactory.rvPort"));

    // The constructor does not default the HTTP keys, so these fields are empty unless the caller
    // supplied values or an HTTP restore filled them.
    httpHostField.setText (properties.getProperty("repoFactory.httpHost"));
    httpPortField.setText (properties.getProperty("repoFactory.httpPort"));
    httpPathField.setText (properties.getProperty("repoFactory.httpPath"));

    // The URL is defaulted only by the UDDI restore, so it starts empty unless the properties
    // carry it.
    uddiUrlField.setText (properties.getProperty("repoFactory.uddiUrl"));
}

/**
* Verify the selected settings.
*
* @return <b>true</b> if the settings are valid, or <b>false</b> otherwise
*/

public boolean verify ()
{
    // Runs three checks in order: the local directory, the RV timeout, then the RVA host. The
    // first failure shows a dialog, moves focus to the field at fault and returns false.
    Bundle resources = Bundle.getInstance();
    String title =
        resources.getString ("RepoDiscovery.VerificationDialogTitle");
    String message;

    // Check for a bad local directory
    if (localEnabled.isSelected())
    {
        File dir = new File(directoryField.getTextValue());
        // The user may answer Yes to keep a path that is not an existing directory; No or closing
        // the dialog returns false.
        if (!dir.isDirectory())
        {
            message = resources.getString ("RepoDiscovery.BadLocalDirectory");
            if (JOptionPane.showConfirmDialog (this, message, title,
                                               JOptionPane.YES_NO_OPTION,
                                               JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
            {
                directoryField.requestFocus();
                return false;
            }
        }
    }

    // Check various remote fields
    if (remoteEnabled.isSelected())
    {
        if (!compactMode)
        {
            // Check for bad discovery timeout
            int timeout = 0;
            String timeoutString = timeoutField.getText();
            // Integer.decode turns "10000" into 10000 and "010" into 8, since a leading zero means
            // octal. An empty or too-long string throws, leaving timeout at 0.
            try { timeout = Integer.decode (timeoutString); } catch (Exception e) {}

            // Anything under 1000 is rejected, including the 0 left by a failed parse.
            if (timeout < 1000)
            {
                message = resources.getString ("RepoDiscovery.TimeoutTooSmall");
                JOptionPane.showMessageDialog (this, message,
                                                title, JOptionPane.WARNING_MESSAGE);
                timeoutField.grabFocus();
                return false;
            }
        }

        // Only RVA needs a host; RVD values, the port and the HTTP fields are not checked.
        if (rvaRadio.isSelected() && hostField.getText().length() == 0)
        {
            message = resources.getString ("RepoDiscovery.NoHostName");
            JOptionPane.showMessageDialog (this, message,
                                           title, JOptionPane.WARNING_MESSAGE);
            hostField.grabFocus();
            return false;
        }
    }

    return true;
}

/**
* Update the properties with the current chooser settings.
*
* <P>
* <b>NOTE</b>: This method should only be called after a successful verification
* operation.
*/

public void save ()
{
    // Assumes verify has passed; the canonical directory is stored as a string.
    File dir = directoryField.getCanonicalFileValue();

    // Raises localChanged only when the stored path differs from the new one.
    storeLocalProperty ( "repoFactory.localInstanceDir",
                          dir.toString());

    if (this.remoteEnabled.isSelected())
    {

        // transport is removed before being written, so putProperty sees an empty old value and
        // every save with RV checked sets remoteChanged.
        removeProperty("repoFactory.uddiUrl");
        removeProperty("repoFactory.transport");
        putProperty("repoFactory.transport", "RV");

        boolean rva = rvaRadio .isSelected();
        String ival = rva ? "RVA" : "RVD";
        // Passing the new value as its own default means an absent rvTransport key compares equal
        // and stays absent.
        String dval = ival;
        storeProperty ("repoFactory.rvTransport", ival, dval);
        if (!compactMode)
        {
            putProperty("repoFactory.discoverySubject", subjectField.getText());
            putProperty("repoFactory.discoveryTimeout", timeoutField.getText());
        }
        // Only the keys for the chosen RV mode are kept; an empty host, port, daemon, network or
        // service value removes its key through storeProperty.
        if (rva)
        {
            removeProperty("repoFactory.rvDaemon");
            removeProperty("repoFactory.rvNetwork");
            removeProperty("repoFactory.rvService");
            putProperty("repoFactory.rvHost", hostField.getText());
            putProperty("repoFactory.rvPort", portField.getText());
        }
        else
        {
            removeProperty("repoFactory.rvHost");
            removeProperty("repoFactory.rvPort");
            putProperty("repoFactory.rvDaemon", daemonField.getText());
            putProperty("repoFactory.rvNetwork", networkField.getText());
            putProperty("repoFactory.rvService", serviceField.getText());
        }

    }
    else if(this.remoteHttpEnabled.isSelected())
    {
        // Clears every RV key and the UDDI URL before writing the HTTP values. When neither RV nor
        // HTTP is checked, none of the transport keys are touched.
        removeProperty("repoFactory.transport");
        removeProperty("repoFactory.rvTransport");
        removeProperty("repoFactory.rvDaemon");
        removeProperty("repoFactory.rvNetwork");
        removeProperty("repoFactory.rvService");
        removeProperty("repoFactory.rvHost");
        removeProperty("repoFactory.rvPort");
        removeProperty("repoFactory.uddiUrl");

        putProperty("repoFactory.transport", "http");
        putProperty("repoFactory.httpHost", httpHostField.getText());
        putProperty("repoFactory.httpPort", httpPortField.getText());
        putProperty("repoFactory.httpPath", httpPathField.getText());
    }

    // A changed filter raises the flag for each side now checked. For example, going from "all" to
    // "local" sets localChanged but does not itself set remoteChanged.
    String filter = computeInstanceFilter();

    if (!filter.equals (initialFilter))
    {
        if (localEnabled.isSelected())
            localChanged = true;
        if (remoteEnabled.isSelected() ||
            remoteHttpEnabled.isSelected() || remoteUddiEnabled.isSelected())
            remoteChanged = true;
    }

    // Written directly, so the filter itself never raises a change flag.
    properties.setProperty ("repoFactory.instanceFilter", filter);

}

private String computeInstanceFilter ()
{
    // Local plus any remote box gives "all", local alone gives "local", and with local off the
    // result is "remote" whatever else is checked.
    if (localEnabled.isSelected())
    {
        if (remoteEnabled.isSelected() || remoteHttpEnabled.isSelected() ||
            remoteUddiEnabled.isSelected() )
            return "all";
        else
            return "local";
    }

    return "remote";
}

private void putProperty (String name, String value)
{
    // With no default, an absent key compares as an empty string.
    storeProperty (name, value, null);

}

private void removeProperty (String name)
{
    // Removal does not raise either change flag.
    properties.remove(name);
}

private void storeProperty (String name, String value, String defaultValue)
{
    // For example, an old rvPort of "7600" and a new "7601" sets the value and the flag. A new ""
    // removes the key and sets the flag, while an absent key with a new "" does nothing. The flag
    // raised is remoteChanged, whatever the key is.
    String oldValue = properties.getProperty(name);
    if (oldValue == null)
        oldValue = defaultValue;
    if (oldValue == null)
        oldValue = "";
    if (!oldValue.equals (value))
    {
        if (value.length() == 0)
            properties.remove (name);
        else
            properties.setProperty (name, value);
        remoteChanged = true;
    }
}

private void storeLocalProperty(String name, String value)
{
    // Same comparison as storeProperty but with no default, and it raises localChanged instead.
    String oldValue = properties.getProperty(name);

    if (oldValue == null)
        oldValue = "";

    if (!oldValue.equals(value))
    {
        if (value.length() == 0)
            properties.remove(name);
        else
            properties.setProperty(name, value);
        localChanged = true;
    }
}

/**
* The $ExtensionFileFilter$ filters files by extension.
*/

private static class ExtensionFileFilter extends FileFilter
{
    /**
     * Maps each lowercase extension to this filter; the value only marks that the key is present.
     */
    private Hashtable extensions = null;
    private String description = null;
    private String cachedDescription = null;
    private boolean showExtensionList = true;

    public ExtensionFileFilter ()
    {
        // Only "dat" is registered, and the description text comes from the resource bundle.
        extensions = new Hashtable();
        addExtension ("dat");
        setDescription (Bundle.getInstance().getString
                        ("RepoDiscovery.ExtensionDescription"));
    }

    public boolean accept(File f)
    {
        // Directories are always accepted so the user can navigate; a file needs a registered
        // extension.
        if (f != null) {
            if (f.isDirectory()) {
                return true;
            }
            if (getExtension(f) != null && extensions.get(getExtension(f)) != null) {
                return true;
            };
        }

        return false;
    }

    public String getExtension(File f)
    {
        // The dot may be neither first nor last: "repo.DAT" gives "dat", while ".dat" and "repo."
        // give null.
        if (f != null) {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            if (i>0 && i<filename.length()-1) {
                return filename.substring(i+1).toLowerCase();
            };
        }
        return null;
    }

    public void addExtension (String extension)
    {
        if (extensions == null )
            extensions = new Hashtable(5);
        // Any new extension clears the cached description so it gets rebuilt.
        extensions.put (extension.toLowerCase(), this);
        cachedDescription = null;
    }

    public String getDescription ()
    {
        // Builds "description (.dat)" once and caches it until a setter or addExtension clears the
        // cache. With more than one extension they follow in Hashtable order, and only the first
        // gets a leading dot.
        if (cachedDescription == null  )
        {
            if (description == null || isExtensionListInDescription() )
            {
                cachedDescription = (description==null ? "(" : description + " (");
                // build the description from the extensions list
                Enumeration extensionsEnumeration = extensions.keys();
                if (extensionsEnumeration != null) {
                    cachedDescription += "." + (String)extensionsEnumeration.nextElement();
                    while (extensionsEnumeration.hasMoreElements()) {
                        cachedDescription += ", " + (String)extensionsEnumeration.nextElement();
                    };
                }
                cachedDescription += ")";
            }
            else
            {
                 cachedDescription = description;
            }
        }
        return cachedDescription;
    }

    // sets the description of the filter
    public void setDescription (String description)
    {
        this.description = description;
        cachedDescription = null;
    }

    // Determines whether the extension list
    // (e.g. "jpg, gif, etc" should  be shown in the description
    public void setExtensionListInDescription (boolean showExtensionList)
    {
        // Clears the cache so the next getDescription reflects the new setting.
        this.showExtensionList = showExtensionList;
        cachedDescription = null;
    }

    public boolean isExtensionListInDescription ()
    {
        return showExtensionList;
    }
}

private void applyDefaults(boolean storeOverride)
{
    // Fills the directory, filter and rvTransport keys plus the RV keys; the HTTP and UDDI keys
    // are left as given.
    setDefaultValue ("repoFactory.localInstanceDir", ".", storeOverride);
    setDefaultValue ("repoFactory.instanceFilter", "all", storeOverride);
    setDefaultValue ("repoFactory.rvTransport", "RVD", storeOverride);
    applyRvDefaults(storeOverride);
 }


private void applyRvDefaults(boolean storeOverride)
{
    // network, service and host default to empty strings, so these keys exist after construction
    // even when the caller had none.
    setDefaultValue ("repoFactory.discoverySubject", "com.tibco.repo.instance_discovery.request", storeOverride);
    setDefaultValue ("repoFactory.discoveryTimeout", "10000", storeOverride);
    setDefaultValue ("repoFactory.rvDaemon", "tcp:7500", storeOverride);
    setDefaultValue ("repoFactory.rvNetwork", "", storeOverride);
    setDefaultValue ("repoFactory.rvService", "", storeOverride);
    setDefaultValue ("repoFactory.rvPort", "7600", storeOverride);
    setDefaultValue ("repoFactory.rvHost", "", storeOverride);
}

private boolean isRvDefault()
{
    boolean result = false;

    // Uses | rather than || so every comparison is made. result turns true if any key differs, and
    // the negation is returned: rvPort "7601" gives false and enables the RV restore button.
    // Compact mode skips subject and timeout.
    if (!compactMode) {
       result |= differsFromValue("repoFactory.discoveryTimeout", "10000") |
                 differsFromValue("repoFactory.discoverySubject", "com.tibco.repo.instance_discovery.request");
    }

    result |= differsFromValue("repoFactory.rvDaemon", "tcp:7500") |
              differsFromValue("repoFactory.rvNetwork", "") |
              differsFromValue("repoFactory.rvService", "") |
              differsFromValue("repoFactory.rvPort", "7600") |
              differsFromValue("repoFactory.rvHost", "");

    return !result;
}


private void applyHttpDefaults(boolean storeOverride)
{
    setDefaultValue ("repoFactory.httpHost", "localhost", storeOverride);
    setDefaultValue ("repoFactory.httpPort", "8080", storeOverride);
    setDefaultValue ("repoFactory.httpPath", "/administrator/repo", storeOverride);
}

private boolean isHttpDefault()
{
    boolean result = false;

    // Any one of host, port or path differing from its default makes this false.
    result |= differsFromValue("repoFactory.httpHost","localhost") |
              differsFromValue("repoFactory.httpPort", "8080") |
              differsFromValue("repoFactory.httpPath", "/administrator/repo");

    return !result;
}

private void applyUddiDefaults(boolean storeOverride)
{
    // The only UDDI key; applied only through restoreUddiDefaults.
    setDefaultValue ("repoFactory.uddiUrl",
                     "http://www-3.ibm.com/services/uddi/testregistry/inquiryapi",
                     storeOverride
    );
}

private boolean isUddiDefault()
{
    boolean result = false;

    // A missing uddiUrl counts as differing, so the UDDI restore button starts enabled unless the
    // URL is stored.
    result |= differsFromValue("repoFactory.uddiUrl",
                                "http://www-3.ibm.com/services/uddi/testregistry/inquiryapi");
    return !result;
}


private boolean differsFromValue (String propertyName, String value)
{
    // An absent key differs from any non-null value; every caller passes non-null values, so a
    // missing key always counts as non-default.
    boolean different = true;
    String propertyValue = properties.getProperty(propertyName);
    if (propertyValue == null)
    {
        if (value == null)
            different = false;
    }
    else
    {
        different = !propertyValue.equals(value);
    }

    return different;
}


private void setDefaultValue (String variableName, String defaultValue, boolean storeOverride)
{
    // With storeOverride false the default always overwrites; with true it fills only a missing
    // key. For example, construction keeps a stored timeout of "5000", while the RV restore writes
    // "10000".
    String value = properties.getProperty (variableName);

    if ( !storeOverride || value == null )
        properties.setProperty (variableName, defaultValue);
}

public boolean getRequeryLocal ()
{
    // Accumulates over every save in this panel's lifetime.
    return localChanged;
}

public boolean getRequeryRemote ()
{
    return remoteChanged;
}

private class IntegerDocument extends PlainDocument
{
    public IntegerDocument() {
    }

    public void insertString (int offset,
                              String input,
                              AttributeSet attr)
        throws BadLocationException
    {
        // The whole insertion is refused if any character is not a digit. Pasting "12a" or typing
        // "-" inserts nothing and beeps, while an empty string passes the loop and is inserted.
        int len = input.length();
        for (int i = 0; i < len; i++)
        {
            if (!Character.isDigit (input.charAt (i)))
            {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }

        super.insertString (offset, input, attr);
    }
}

}
