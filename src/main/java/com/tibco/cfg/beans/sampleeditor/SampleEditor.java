/*
 * Implements a demonstration configuration editor whose initialize builds a tabbed content pane, a
 * menu bar mixing service-supplied actions with local ones, a toolbar and a status bar, all with
 * text and icons from the package Bundle. One tab shows the GlobalName last passed to edit, which
 * writes into the nameLabel field that the GeneralPanel constructor creates, so edit depends on
 * initialize having run. The other tab hosts a GenericEditor on the repository root. Local actions
 * toggle the dirty flag with a timed status message, renumber the title, or open small standalone
 * windows numbered by a static counter shared by all editors.
 */
package com.tibco.cfg.beans.sampleeditor;

import com.tibco.cfg.beans.genericeditor.GenericEditor;
import com.tibco.cfg.client.ConfigurationAction;
import com.tibco.cfg.client.ConfigurationEditor;
import com.tibco.cfg.client.ConfigurationMenu;
import com.tibco.cfg.client.ConfigurationMenuBar;
import com.tibco.cfg.client.ConfigurationPanel;
import com.tibco.cfg.client.ConfigurationServices;
import com.tibco.cfg.client.ConfigurationStatusBar;
import com.tibco.cfg.client.ConfigurationToolBar;
import com.tibco.infra.base.GlobalName;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SampleEditor extends ConfigurationEditor
    {
    // -----------------------------------------------------------------------
    // Global Constraint manipulation methods
    // -----------------------------------------------------------------------
    /**
     * Sets grid position, size, weights, anchor and fill on the given constraint
     * @return the same constraint object, configured, ready to use
     */
    static GridBagConstraints constrain(GridBagConstraints constraints, int gridx, int gridy,
                                        int gridwidth, int gridheight, double weightx, double weighty,
                                        int anchor, int fill)
        {
        // Overwrites every placement field on the passed object and returns that same object,
        // leaving the insets and padding set by constraint() in place, so one object can be
        // reconfigured between add calls, as GeneralPanel does.
        constraints.anchor = anchor;
        constraints.fill = fill;
        constraints.gridheight = gridheight;
        constraints.gridwidth = gridwidth;
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        return constraints;
        }
 
    /**
     * Static factory method to generate a preliminary constraint object
     * @return constraint object, configured, ready to use
     */
    static GridBagConstraints constraint()
        {
        // Each cell gets 2 pixels of inset on every side and 2 pixels of internal padding, so a
        // component of minimum width 100 is given at least 102 pixels inside a cell at least 106
        // wide.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 2;
        constraints.ipady = 2;
        return constraints;
        }

    // -----------------------------------------------------------------------
    // Overrides of ConfigurationEditor
    // -----------------------------------------------------------------------

    /*
     * Edit a GlobalName: shows the opened GlobalName in the general panel.
     */
    @Override
    public void edit(GlobalName name)
        {
        // Shows the name's text in the General tab; nameLabel is only created when initialize
        // builds that tab.
        this.nameLabel.setText(name.toString());
        }

    @Override
    public void initialize(ConfigurationServices services)
        {
        // Base initialization runs first, before any panel or action that reads the services is
        // built.
        super.initialize(services);

        Bundle bundle = Bundle.getInstance();
        // Each key must exist in the Bundle table; ContentsIcon and TitleIcon name image files
        // listed there with type i.
        setContentsIcon(bundle.getIcon("ContentsIcon"));
        setTitle(bundle.getString("Title"));
        setTitleIcon(bundle.getIcon("TitleIcon"));// icon used in title bar of editor frame

        ConfigurationPanel contentPane = new ConfigurationPanel(new BorderLayout());
        // Every part built below is added to this pane, which becomes the editor's component.
        setComponent(contentPane);

        // Build client component
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        contentPane.add(tabbedPane, BorderLayout.CENTER);

        // Build tabs
        tabbedPane.addTab(bundle.getString("GeneralPanel"), null, new GeneralPanel());
        // Built after the General tab; its constructor connects a GenericEditor to the repository
        // through the services.
        tabbedPane.addTab(bundle.getString("GenericEditorPanel"), null, new GenericEditorPanel());

        // Build menu bar
        ConfigurationMenuBar menuBar = new ConfigurationMenuBar();
        menuBar = new ConfigurationMenuBar();

        // Adding a menu action returns the created menu, which then receives the File items; the
        // separator splits save and restore from close and exit.
        ConfigurationMenu fileMenu = menuBar.add(services.getAction("fileMenuAction"));
        fileMenu.add(services.getAction("saveAction"));
        fileMenu.add(services.getAction("restoreAction"));
        fileMenu.addSeparator();
        fileMenu.add(services.getAction("closeAction"));
        fileMenu.add(services.getAction("exitAction"));

        menuBar.add(services.getAction("editMenuAction"));

        // The Sample menu takes its text and mnemonic from the Bundle and holds this class's own
        // actions, created anew on each initialize call.
        ConfigurationMenu sampleMenu = menuBar.add(new SampleMenuAction());
        sampleMenu.add(new SetDirtyAction());
        sampleMenu.add(new ClearDirtyAction());
        sampleMenu.add(new CreateWindowAction());
        sampleMenu.add(new ChangeTitleAction());

        menuBar.add(services.getAction("viewMenuAction"));

        ConfigurationMenu windowMenu = menuBar.add(services.getAction("windowMenuAction"));
        windowMenu.add(services.getAction("contentsAction"));
        windowMenu.add(services.getAction("dockAction"));
        windowMenu.add(services.getAction("windowsAction"));

        menuBar.add(services.getAction("helpMenuAction"));

        setMenuBar(menuBar);

        // Build toolbar
        ConfigurationToolBar toolBar = new ConfigurationToolBar();
        // The toolbar repeats the save and contents actions from the menus, fetched again from the
        // services by the same keys.
        toolBar.add(services.getAction("saveAction"));
        toolBar.add(services.getAction("contentsAction"));
        setToolBar(toolBar);

        // Build status bar
        ConfigurationStatusBar statusBar = new ConfigurationStatusBar();
        // The dirty-flag actions post their messages through getStatusBar, so this bar has to be
        // set here.
        setStatusBar(statusBar);
        }

    /**
     * Validate the ability of the editor to handle the specified GlobalName
     */
    @Override
    public boolean isEditorFor(GlobalName name)
        {
        // A plain text prefix test: "/tibco/private/sampleeditor/item" gives true and
        // "/tibco/public/x" gives false; no separator after the prefix is checked.
        return name.toString().startsWith("/tibco/private/sampleeditor");
        }

    @Override
    public void terminate()
        {
        super.terminate();
        }

    @Override
    public String toString()
        {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SampleEditor@");
        // Produces text such as "SampleEditor@1b6d3586[]", with the hash code in hexadecimal.
        buffer.append(Integer.toHexString(hashCode()));
        buffer.append("[]");
        return buffer.toString();
        }

    @Override
    public boolean update()
        {
        return super.update();
        }

    // -----------------------------------------------------------------------
    // Classes
    // -----------------------------------------------------------------------

    /**
     * Action to change the editor title, numbering each change
     */
    private class ChangeTitleAction extends ConfigurationAction
        {
        /**
         * Per-action counter that persists across clicks, so titles keep numbering upward for this
         * action instance.
         */
        private int titleCount = 0;

        public ChangeTitleAction()
            {
            setText("Change title"); // NOTRANS
            }

        @Override
        public void actionPerformed(ActionEvent event)
            {
            // Pre-increment, so the first click sets a title ending in 1, the second one ending in
            // 2.
            SampleEditor.this.setTitle("New and better title " + ++titleCount); // NOTRANS
            }
        }

    /**
     * Action to clear the dirty flag for the viewer
     */
    private class ClearDirtyAction extends AbstractAction
        {
        public ClearDirtyAction()
            {
            // Menu item text comes from Action.NAME, read from the Bundle once at construction.
            putValue(Action.NAME, Bundle.getInstance().getString("ClearDirtyActionTitle"));
            }

        /**
         * Reset the dirty flag for the viewer
         */
        public void actionPerformed(ActionEvent e)
            {
            // Status text is shown as information for 3000 ms.
            setDirty(false);
            getStatusBar().addStatus(ConfigurationStatusBar.INFO_TYPE, Bundle.getInstance().getString("ClearDirtyActionStatus"),
                    3000); // NOTRANS
            }
        }

    /**
     * Create a new window
     */
    private class CreateWindowAction extends ConfigurationAction
        {
        public CreateWindowAction()
            {
            setText("Create Window"); // NOTRANS
            }

        public void actionPerformed(ActionEvent event)
            {
            // The new window sizes, registers and shows itself in its constructor; no reference to
            // it is kept here.
            new SampleWindow();
            }
        }

    /**
     * Sample menu action
     */
    private class SampleMenuAction extends ConfigurationAction
        {
        public SampleMenuAction()
            {
            // The mnemonic comes from the type c entry and the text from a type s entry.
            setMnemonic(Bundle.getInstance().getCharacter("SampleMenuMnemonic"));
            setText(Bundle.getInstance().getString("SampleMenuText"));
            }
        }

    /**
     * Action to set the dirty flag for the viewer
     */
    private class SetDirtyAction extends AbstractAction
        {
        public SetDirtyAction()
            {
            putValue(Action.NAME, Bundle.getInstance().getString("SetDirtyActionTitle"));
            }

        /**
         * Set the dirty flag for the viewer
         */
        public void actionPerformed(ActionEvent e)
            {
            // Marks the editor dirty, then shows an information message for 3000 ms, mirroring
            // ClearDirtyAction.
            setDirty(true);
            getStatusBar().addStatus(ConfigurationStatusBar.INFO_TYPE, Bundle.getInstance().getString("SetDirtyActionStatus"),
                    3000); // NOTRANS
            }
        }

    /**
     * Sample window for Create Window
     */
    private class SampleWindow extends JFrame
        {
        public SampleWindow()
            {
            // windowCount is static, so numbering is shared by every SampleEditor, and the first
            // window gets 1.
            int i = ++windowCount;
            this.setTitle("Sample Window " + i); // NOTRANS

            ConfigurationPanel cont = new ConfigurationPanel();
            cont.setLayout(new BorderLayout());
            JLabel label = new JLabel();
            label.setText("Window " + i); // NOTRANS
            cont.add(label, BorderLayout.CENTER);
            this.setContentPane(cont);

            ConfigurationMenuBar menubar = new ConfigurationMenuBar();
            // add returns the Window menu, so the chained add puts the windows list inside it.
            menubar.add(getServices().getAction("windowMenuAction")).add(getServices().getAction("windowsAction"));
            this.setJMenuBar(menubar);

            this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                    {
                    // Closing both hides and disposes the frame, releasing its native resources
                    // rather than just hiding it.
                    setVisible(false);
                    dispose();
                    }
                });

            // Registers this window with the configuration services.
            getServices().registerWindow(this);

            // The fixed 256x192 size is set before showing, so the frame never appears at an
            // unsized default.
            this.setSize(256, 192);
            this.setVisible(true);
            }
        }

    /**
     * Panel showing the opened GlobalName
     */
    class GeneralPanel extends JPanel
        {
        GeneralPanel()
            {
            super(new GridBagLayout());
            GridBagConstraints constraints = constraint();

            // The heading spans both columns of row 0 and stretches horizontally. The same
            // constraints object is then reconfigured for each later add, which works because
            // GridBagLayout copies constraints when a component is added.
            constrain(constraints, 0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            JLabel label = new JLabel("Sample Editor");// NOTRANS
            add(label, constraints);

            // Placement comes from gridx, not add order: the name goes in column 1 of row 1, ahead
            // of its caption in column 0, which has zero weight and no fill and so keeps its
            // natural size.
            constrain(constraints, 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            // Assigns the outer editor's field, which edit writes into later.
            nameLabel = new JLabel(); // NOTRANS
            add(nameLabel, constraints);
            constrain(constraints, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE);
            add(new JLabel("GlobalName Opened:"), constraints); // NOTRANS
            }// constructor
        }

    /**
     * Panel hosting a generic editor on the repository root
     */
    class GenericEditorPanel extends JPanel
        {
        /**
         * Created by the field initializer, which runs before the constructor body configures it.
         */
        private GenericEditor editor = new GenericEditor();

        GenericEditorPanel()
            {
            super(new BorderLayout());
            editor.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            // Reads the repository and its info through the services, so this panel is built only
            // from initialize, after the services were passed in.
            editor.setRepository(getServices().getRepository(), getServices().getRepositoryInfo());
            // Opens the editor on the root name "/".
            editor.addGlobalName(new GlobalName("/"));
            this.add(editor, BorderLayout.CENTER);
            }
        }

    // -----------------------------------------------------------------------
    // Data
    // -----------------------------------------------------------------------   
    private static int windowCount = 0;
    /**
     * Null until GeneralPanel's constructor assigns it during initialize.
     */
    private JLabel nameLabel;

    }
