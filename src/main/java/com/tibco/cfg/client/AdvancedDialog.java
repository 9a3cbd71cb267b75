/*
 * Shows a modal dialog for advanced login settings whose only possible tab is a repository
 * discovery chooser, present only when the context has a repository. The constructor builds the
 * controls and opens the dialog, blocking until OK, Cancel or a chooser event hides it. OK
 * verifies and saves the chooser's settings, and a failed check keeps the dialog open. Actions
 * only hide the dialog; release disposes it, and requery reports the chooser's requery flags
 * afterwards.
 */
package com.tibco.cfg.client;

import com.tibco.cfg.common.RepoDiscoveryChooser;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This dialog is used to configure advanced aspects of the login process  such as discovery, etc.
 */
class AdvancedDialog
    extends JDialog
    implements ActionListener
    {
    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    /*
     * 
     * @param parent
     *            The dialog's parent login dialog
     */
    AdvancedDialog(final LoginDialog parent)
        {
        // Modal, so the setVisible(true) call at the end of this constructor blocks until an
        // action hides the dialog; field initializers such as bundle run right after this super
        // call.
        super(parent, true);
        // The chooser edits and saves into these application properties.
        properties = ConfigurationManager.getInstance().getProperties();

        setTitle(this.bundle.getString("AdvancedDialog.Title"));

        // --------------------------------------------------
        // Build content pane
        // --------------------------------------------------
        ConfigurationPanel contentPane = new ConfigurationPanel();
        contentPane.setLayout(new BorderLayout());
        setContentPane(contentPane);

        // --------------------------------------------------
        // Build control
        // --------------------------------------------------
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        contentPane.add(tabbedPane, BorderLayout.CENTER);

        // Tabbed Pane tab: Discovery
        if (Context.getInstance().hasRepo())
            {
            this.discoveryChooser = new RepoDiscoveryChooser(this.properties, false);
            // Events from the chooser are handled like an OK click in actionPerformed.
            this.discoveryChooser.addActionListener(this);
            tabbedPane.addTab(this.bundle.getString("AdvancedDialog.DiscoveryTabText"), null, this.discoveryChooser);
            }

        // --------------------------------------------------
        // Build button panel
        // --------------------------------------------------
        JPanel buttonPanel = new JPanel();
        // One row of four equal cells; the two empty labels fill the first two, so OK and Cancel
        // sit in the right half.
        buttonPanel.setLayout(new GridLayout(1, 4, 4, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        buttonPanel.add(new JLabel());
        buttonPanel.add(new JLabel());

        this.okButton = new JButton();
        this.okButton.setText(this.bundle.getString("AdvancedDialog.OKText"));
        this.okButton.setMnemonic(this.bundle.getChar("AdvancedDialog.OKMnemonic"));
        this.okButton.addActionListener(this);
        buttonPanel.add(this.okButton);
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(this.okButton);

        this.cancelButton = new JButton();
        this.cancelButton.setText(this.bundle.getString("AdvancedDialog.CancelText"));
        this.cancelButton.setMnemonic(this.bundle.getChar("AdvancedDialog.CancelMnemonic"));
        this.cancelButton.addActionListener(this);
        buttonPanel.add(this.cancelButton);

        // --------------------------------------------------
        // Set dialog behavior
        // --------------------------------------------------
        pack();
        setLocationRelativeTo(parent);
        // Blocks here while the modal dialog is shown.
        setVisible(true);
        }

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    /**
     * ActionListener
     */
    public void actionPerformed(ActionEvent event)
        {
        Object o = event.getSource();
        if (o == this.cancelButton)
            {
            this.clickedButton = this.cancelButton;
            AdvancedDialog.this.setVisible(false);
            }
        else if (o == this.okButton || o == this.discoveryChooser)
            {
            this.clickedButton = this.okButton;

            // Null when no discovery tab was built, in which case OK just hides the dialog.
            if (this.discoveryChooser != null)
                {
                // A failed verify returns before hiding, so the dialog stays open and nothing is
                // saved.
                if (this.discoveryChooser.verify())
                    this.discoveryChooser.save();
                else return;
                }

            // Hide dialog, but do not dispose.
            AdvancedDialog.this.setVisible(false);
            }
        }// performed

    void release()
        {
        // Actions only hide the dialog, so callers dispose it here once they are done with it.
        dispose();
        }

    public boolean requery()
        {
        // True if the chooser asks for a local or a remote requery; it reads the chooser, so it
        // applies when the discovery tab exists.
        return this.discoveryChooser.getRequeryLocal() || this.discoveryChooser.getRequeryRemote();
        }

    public String toString()
        {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AdvancedDialog@");
        // Yields text such as "AdvancedDialog@1b6d3586".
        buffer.append(Integer.toHexString(hashCode()));
        return buffer.toString();
        }

    // ----------------------------------------------------------------------
    // Data
    // ----------------------------------------------------------------------      
    private static File sharedFile = null;
    private static File newFile = null;
    private File file;
    private Properties properties; // Application properties, user settings, etc.
    /**
     * Initialized right after the super call in the constructor, so it is ready when the title is
     * set.
     */
    private Bundle bundle = Bundle.getInstance(); // Resource bundle localized to this package.
    private JButton clickedButton; // Button that closed the dialog.
    private RepoDiscoveryChooser discoveryChooser;
    private JButton okButton; // Button that closed the dialog with OK (save item) action.
    private JButton cancelButton; // Button that closed the dialog with CANCEL action.
    private boolean pending;

    }
