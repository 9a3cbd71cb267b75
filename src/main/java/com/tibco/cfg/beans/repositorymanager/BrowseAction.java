package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationPanel;
import com.tibco.cfg.common.RepoDiscoveryChooser;
import com.tibco.cfg.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/******************/
/** BrowseAction **/
/******************/

class BrowseAction extends RepositoryManagerAction
{
    /**
      * The cancel option constant.
      */

    public static final int CANCEL_OPTION = 0;

    /**
      * The ok option constant.
      */

    public static final int OK_OPTION = 1;

    /**
      * The result of the browser.
      */

    private int result;
    private File localDir;

    /**************/
    /** Constructor **/
    /**************/

    BrowseAction(RepositoryManager manager, Item item)
    {
        super(manager, item);

        String local = mManager.getProperties().getProperty("repoFactory.localInstanceDir");
        // Without the localInstanceDir property the current working directory is used.
        localDir = (local != null) ? new File(local) : new File(".");

        Bundle bundle = Bundle.getInstance();
        setIcon(bundle.getIcon("BrowseAction.Icon"));
        setText(bundle.getString("BrowseAction.Text"));
        setTip(bundle.getString("BrowseAction.Tip"));
    }

    /******************************/
    /** RepositoryManagerAction **/
    /******************************/

    /**
      * Do the action.
      */

    public void actionPerformed(ActionEvent ev)
    {
        AdvancedDialog dialog = new AdvancedDialog(UIUtils.getFrame(mManager.getComponent()), mManager.getProperties());
        // The modal dialog has already been shown and closed by its constructor, so its result is
        // read straight away; a cancel or window close leaves the list untouched.
        if (!dialog.isOk())
            return;
        mManager.requery(dialog.requeryLocal(), dialog.requeryRemote());
    }

    /*******************************/
    /** BrowseAction Implementation **/
    /*******************************/

    /**
      * Find the frame, if any, we are in.
      */

    private static JFrame findFrame(Component comp)
    {
        while (comp != null)
        {
            if (comp instanceof JFrame)
                return (JFrame)comp;
            comp = comp.getParent();
        }
        return null;
    }

    /**
      * Set the item for which we are active.
      */

    void setItem(Item item)
    {
        super.setItem(item);
        // Browsing is only possible while an item is selected.
        setEnabled(item != null);
    }

    /********************/
    /** AdvancedDialog **/
    /********************/

    static class AdvancedDialog extends JDialog
        implements ActionListener
    {
        // Selected locations.
        private static File lastLocalDir = null;
        private static File lastRemoteDir = null;

        // Selected file.
        private File selectedFile;

        // Repository properties to use.
        private Properties properties;

        // Resources.
        private Bundle bundle;

        // Last button we clicked.
        private JButton clickedButton;

        // Panel with all the controls.
        private RepoDiscoveryChooser chooser;

        // Control buttons.
        private JButton okButton;
        private JButton cancelButton;

        /**************/
        /** Constructor **/
        /**************/

        AdvancedDialog(Frame frame, Properties properties)
        {
            // Modal, so setVisible(true) at the end of the constructor blocks until the dialog is
            // hidden.
            super(frame, true);

            // Remember properties.
            this.properties = properties;

            // Get resources.
            bundle = Bundle.getInstance();

            // Set the title.
            setTitle(bundle.getString("BrowseAction.DialogTitle"));

            // Make the content pane.
            ConfigurationPanel contentPane = new ConfigurationPanel();
            contentPane.setLayout(new BorderLayout());
            setContentPane(contentPane);

            // Add the buttons.
            JPanel panel = new JPanel();
            // Four equal cells: two empty labels push OK and Cancel to the right-hand half.
            panel.setLayout(new GridLayout(1, 4, 4, 0));
            panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
            contentPane.add(panel, BorderLayout.SOUTH);
            panel.add(new JLabel());
            panel.add(new JLabel());

            // OK button.
            okButton = new JButton();
            okButton.setText(bundle.getString("BrowseAction.OKText"));
            okButton.setMnemonic(bundle.getChar("BrowseAction.OKMnemonic"));
            okButton.addActionListener(this);
            panel.add(okButton);
            // Enter triggers OK through the default button, running the same verify and save path.
            getRootPane().setDefaultButton(okButton);

            // Cancel button.
            cancelButton = new JButton();
            cancelButton.setText(bundle.getString("BrowseAction.CancelText"));
            cancelButton.setMnemonic(bundle.getChar("BrowseAction.CancelMnemonic"));
            cancelButton.addActionListener(this);
            panel.add(cancelButton);

            // Add the repository data fields.
            chooser = new RepoDiscoveryChooser(properties, true);
            // The chooser can fire actions too, which are treated as OK in actionPerformed.
            chooser.addActionListener(this);
            contentPane.add(chooser, BorderLayout.CENTER);

            // Size the dialog.
            pack();

            // Position the dialog relative to it's parent.
            setLocationRelativeTo(frame);

            // Force the parent to update.
            frame.repaint();

            // Show the dialog.
            setVisible(true);
        }

        /******************************/
        /** ActionListener Interface **/
        /******************************/

        /**
         * The user clicked a button or changed a field.
         * @param     ev the ActionEvent
         * @see       java.awt.event.ActionListener
         */

        public void actionPerformed(ActionEvent ev)
        {
            Object source = ev.getSource();
            if (source == cancelButton)
            {
                // User canceled dialog so simply hide it.
                clickedButton = cancelButton;
                setVisible(false);
            }
            else if (source == okButton || source == chooser)
            {
                // User clicked OK or pressed enter, remember this.
                clickedButton = okButton;

                // Make sure the user entered valid info.
                if (chooser != null)
                {
                    // On failed verification the dialog stays open and OK is forgotten, so a
                    // later window close does not report OK.
                    if (!chooser.verify())
                    {
                        clickedButton = null;
                        return;
                    }

                    // Saves the chooser fields before hiding, so the caller reads the new requery
                    // choices.
                    chooser.save();
                }
                setVisible(false);
            }
        }

        /**
        * Return true if user clicked OK.
        */

        public boolean isOk()
        {
            // Stays false when the window is closed without a button, since clickedButton stays
            // null.
            return clickedButton == okButton;
        }

        /**
         * Was the local repo list selected?
         */
        public boolean requeryLocal()
        {
            return chooser.getRequeryLocal();
        }

        /**
         * Was the remote repo list selected?
         */
        public boolean requeryRemote()
        {
            return chooser.getRequeryRemote();
        }
    }
}
