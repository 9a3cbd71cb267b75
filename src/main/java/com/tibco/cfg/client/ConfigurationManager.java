/*
 * Runs a desktop configuration application. main checks the display and sets fonts. It then merges
 * system properties, files and, optionally, standard input into one static Properties table, picks
 * a look and feel, and queues the single instance's run on the Swing event thread. run prepares
 * the shared Context and shows the login dialog; connect, when called, instantiates the editor
 * beans named in cfg.editors, initializes their services and opens the main frame on the first of
 * them. The services and frames vectors, the dirty flag and the static properties are shared by
 * save, restore, close and exit, which walk every editor in list order; save and restore also show
 * wait cursors and status on every frame. With cfg.propsIn set, a background thread keeps reading
 * serialized Properties from standard input and hands each to the event thread as a command for
 * this class or for one editor.
 */
package com.tibco.cfg.client;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoTimeoutException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Single instance created by main and reached through getInstance; it implements Runnable so main
 * can hand its startup to the Swing event thread through invokeLater.
 */
public class ConfigurationManager implements Runnable
{
    //------------------------------------------------------------------------
    //  Constants
    //------------------------------------------------------------------------

    private final static boolean debugEnabled = false;

    /**
     * Cache file name, resolved against user.home (or the current directory when user.home is
     * unset) by both loadProperties and saveProperties.
     */
    private final static String cacheFileName = "tibcfg.txt";

    //------------------------------------------------------------------------
    //  Statics
    //------------------------------------------------------------------------

    private static LoginDialog loginDialog = null;
    /**
     * Set once by main; getInstance returns null before that.
     */
    private static ConfigurationManager instance = null;
    /**
     * Merged configuration read by all code here; loadProperties replaces it when loading defaults
     * and otherwise merges into it, so later sources win over earlier ones on the same key.
     */
    private static Properties properties = null;
    /**
     * Command-line arguments kept by main only for getArgs; nothing else in this class reads them.
     */
    private static String[] args = null;
    /**
     * When false, exit(int) returns without ending the JVM, so every caller of exit continues with
     * its next statement.
     */
    private static boolean systemExitOnExit = true;

    //------------------------------------------------------------------------
    //  Class data 
    //------------------------------------------------------------------------

    private boolean dirty = false;
    /**
     * Action table keyed by name, built lazily by getAction on its first call.
     */
    private Hashtable actions;
    /**
     * Services of each editor in list order; index 0 feeds the main frame in connect, and save,
     * restore and confirmClose visit editors in this order.
     */
    private Vector services = new Vector();
    /**
     * Open configuration frames, kept by addFrame and removeFrame; disconnect empties it by
     * releasing frames one at a time.
     */
    private Vector frames = new Vector();
    /**
     * Default icon loaded in run; setIcon ignores null, so it cannot be cleared through that
     * setter.
     */
    private ImageIcon icon;
    /**
     * Reader of standard input, started by connect only when cfg.propsIn is "true".
     */
    private Thread inputThread;
    /**
     * Application title, taken from cfg.title or the bundle default in run, and replaced by the
     * editor's title in connect when there is exactly one editor.
     */
    private String title;

    //------------------------------------------------------------------------
    //  main entry point
    //------------------------------------------------------------------------

    public static void checkGraphics() {
        // Creating a frame and asking for its graphics fails early when no display can be reached;
        // any Throwable, including a headless error, is reported and the process ends at once
        // through System.exit, which, unlike exit(int), ignores systemExitOnExit.
        try {
            JFrame frame = new JFrame();
            frame.getGraphics();
            frame.dispose();
        }
        catch (Throwable t) {
            System.err.println("Failed to initialize X windows, please make sure");
            System.err.println("that the DISPLAY environmental variable is properly");
            System.err.println("set for your X window server.");
            System.exit(-1);
        }
    }

    /**
     * Maps Swing component fonts to the desktop's menu, message box and tooltip fonts, unless the
     * system property swing.useSystemFontSettings is exactly "false". Each desktop property that
     * is absent falls back to plain Dialog at size 12, so on a toolkit with none of them every
     * entry becomes that font. UIManager entries are read when components are created, so this
     * runs in main before any frame exists.
     */
    public static void setDefaultFonts() {
        String useSystemFontSettings;
        if ((useSystemFontSettings = System.getProperty("swing.useSystemFontSettings")) != null &&
            useSystemFontSettings.equals("false")) {
            return;
        }
        Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
        Font menuFont = (Font)Toolkit.getDefaultToolkit().getDesktopProperty("win.menu.font");
        if (menuFont == null) menuFont = defaultFont;
        Font messageFont = (Font)Toolkit.getDefaultToolkit().getDesktopProperty("win.messagebox.font");
        if (messageFont == null) messageFont = defaultFont;
        Font tooltipFont = (Font)Toolkit.getDefaultToolkit().getDesktopProperty("win.tooltip.font");
        if (tooltipFont == null) tooltipFont = defaultFont;
        // Menu-related keys take the menu font, most of the rest take the message box font, and
        // only ToolTip.font takes the tooltip font.
        UIManager.put("CheckBoxMenuItem.font", menuFont);
        UIManager.put("Menu.font", menuFont);
        UIManager.put("MenuBar.font", menuFont);
        UIManager.put("MenuItem.acceleratorFont", menuFont);
        UIManager.put("MenuItem.font", menuFont);
        UIManager.put("PopupMenu.font", menuFont);
        UIManager.put("Button.font", messageFont);
        UIManager.put("CheckBox.font", messageFont);
        UIManager.put("ColorChooser.font", messageFont);
        UIManager.put("ComboBox.font", messageFont);
        UIManager.put("EditorPane.font", messageFont);
        UIManager.put("Label.font", messageFont);
        UIManager.put("List.font", messageFont);
        UIManager.put("OptionPane.font", messageFont);
        UIManager.put("Panel.font", messageFont);
        UIManager.put("PasswordField.font", messageFont);
        UIManager.put("ProgressBar.font", messageFont);
        UIManager.put("RadioButton.font", messageFont);
        UIManager.put("ScrollPane.font", messageFont);
        UIManager.put("Table.font", messageFont);
        UIManager.put("TableHeader.font", messageFont);
        UIManager.put("TextField.font", messageFont);
        UIManager.put("TabbedPane.font", messageFont);
        UIManager.put("ToggleButton.font", messageFont);
        UIManager.put("ToolBar.font", messageFont);
        UIManager.put("Tree.font", messageFont);
        UIManager.put("Text.font", messageFont);
        UIManager.put("TextArea.font", messageFont);
        UIManager.put("ToolTip.font", tooltipFont);
    }

    /**
     * Startup runs on the calling thread only until the instance is queued; the rest happens in
     * run on the event thread. Properties come first from system properties and files, then from
     * standard input only when that first pass set cfg.propsIn to "true", so the flag itself
     * cannot come from standard input. Any failure before the instance is queued shows a generic
     * error dialog and calls exit(-1).
     */
    public static void main(String[] args) {
        ConfigurationManager.args = args;
        try {
            checkGraphics();
            setDefaultFonts();
            //
            // Load properties from the system and any property file, then
            // optionally from the standard input stream.
            //
            loadProperties(true, false, false);
            String propsin;
            if ((propsin = properties.getProperty("cfg.propsIn")) != null &&
                propsin.equals("true")) {
                loadProperties(false, true, false);
            }
            //
            // Select the look and feel: user property, then system, then
            // cross platform.
            //
            String home = System.getProperty("user.home");
            String system = UIManager.getSystemLookAndFeelClassName();
            String cross = UIManager.getCrossPlatformLookAndFeelClassName();
            String user = properties.getProperty("cm.lookAndFeelClassName");
            // The look and feel is cm.lookAndFeelClassName if set, else the system one, else the
            // cross-platform one; a failure to set it is ignored and the current look and feel
            // stays.
            try {
                String laf = ((user != null) ? user : ((system != null) ? system : cross));
                UIManager.setLookAndFeel(laf);
            }
            catch (Exception e) {
            }
            // The constructor does no work; run is queued with invokeLater so login and frame
            // creation happen on the Swing event thread after main returns.
            instance = new ConfigurationManager();
            SwingUtilities.invokeLater(instance);
        }
        catch (Throwable t) {
            t.printStackTrace();
            Object[] tokens = { t.toString() };
            ConfigurationErrorPane.showDialog(
                null,
                Bundle.getInstance().getString(
                    "ConfigurationManager.Generic.Summary"
                ),
                MessageFormat.format(
                    Bundle.getInstance().getString(
                        "ConfigurationManager.Generic.Detail"
                    ),
                    tokens
                ),
                t
            );
            exit(-1);
        }
    }
    
    //------------------------------------------------------------------------
    //  Constructors
    //------------------------------------------------------------------------

    private ConfigurationManager() {
        super();
    }

    //------------------------------------------------------------------------
    //  Services
    //------------------------------------------------------------------------

    void addEditor(ConfigurationServices services) {
        // Services already in the list are not added again; contains compares with equals.
        if (!this.services.contains(services)) {
            this.services.add(services);
        }
    }
    
    void addFrame(ConfigurationFrame frame) {
        // As in addEditor, a frame already in the list is not added a second time.
        if (!frames.contains(frame)) {
            frames.add(frame);
        }
    }

    /**
     * Builds and initializes every editor named in the comma-separated cfg.editors property, then
     * opens the main frame on the first services in the list. Each failure path shows an error and
     * calls exit(-1); with systemExitOnExit false that call returns and the code after it still
     * runs. All editors are initialized before any frame is created, and the input thread starts
     * only after the frame and any cfg.open request.
     */
    void connect() {
        Bundle bundle = Bundle.getInstance();
        //
        // Create all of the configuration editor beans.
        //
        String cfgEditors = properties.getProperty("cfg.editors");
        // An unset or empty cfg.editors leaves no editor to run, so it is treated as fatal.
        if (cfgEditors == null || cfgEditors.length() == 0) {
            String summary = bundle.getString("ConfigurationManager.ConnectNoEditors.Summary");
            String detail = bundle.getString("ConfigurationManager.ConnectNoEditors.Detail");
            ConfigurationErrorPane.showDialog(
                loginDialog,
                summary,
                detail,
                null
            );
            exit(-1);
        }
        // Names are split on commas only and not trimmed, so "a.B,c.D" yields two names while
        // "a.B, c.D" yields " c.D" with its leading space; empty entries between commas are
        // skipped by StringTokenizer.
        StringTokenizer tokens = new StringTokenizer(cfgEditors, ",");
        boolean first = true;
        while (tokens.hasMoreTokens()) {
            String beanName = tokens.nextToken();
            ConfigurationEditor editor = null;
            try {
                // Beans.instantiate loads each name through this class's loader, so every editor
                // class must be reachable from it.
                editor = (ConfigurationEditor)Beans.instantiate(
                    getClass().getClassLoader(),
                    beanName
                );
            }
            catch (java.lang.Throwable t) {
                t.printStackTrace();
                Object[] tokens2 = { beanName };
                String summary = MessageFormat.format(
                    bundle.getString("ConfigurationManager.ConnectInstantiation.Summary"),
                    tokens2
                );
                String detail = bundle.getString("ConfigurationManager.ConnectInstantiation.Detail");
                ConfigurationErrorPane.showDialog(
                    loginDialog,
                    summary,
                    detail,
                    t
                );
                exit(-1);
            }
            // Only the first editor gets first set to true. The object is not kept in a local; the
            // loop below reads editors back from this.services, which addEditor fills.
            ConfigurationServices services = new ConfigurationServices(editor, first);
            first = false;
        }
        //
        // Initialize all of the configuration editor beans.
        //
        int size = services.size();
        // Editors are initialized in list order; a failure names the editor through
        // Class.toString, which reads "class " followed by the full class name.
        for (int i = 0; i < size; i += 1) {
            ConfigurationServices services = (ConfigurationServices)this.services.get(i);
            try {
                services.initialize();
            }
            catch (java.lang.Throwable t) {
                t.printStackTrace();
                Object[] tokens2 = { services.getEditor().getClass().toString() };
                String summary = MessageFormat.format(
                    bundle.getString("ConfigurationManager.ConnectInitialization.Summary"),
                    tokens2
                );
                String detail = bundle.getString("ConfigurationManager.ConnectInitialization.Detail");
                ConfigurationErrorPane.showDialog(
                    loginDialog,
                    summary,
                    detail,
                    t
                );
                exit(-1);
            }
        }
        //
        // The first set of services is used for the main frame.
        //
        ConfigurationServices services = (ConfigurationServices)this.services.get(0);
        // With exactly one editor its title replaces the application title; with several, the
        // title chosen in run is kept.
        if (this.services.size() == 1) {
            setTitle(services.getTitle());
        }
        //
        // Create our main configuration frame.
        //
        new ConfigurationFrame(services);
        //
        // If the property cfg.open has been set, we will attempt to
        // open that GlobalName for editing.
        //
        String cfgOpen;
        // cfg.open holds a GlobalName string that is opened once the main frame exists; open does
        // nothing when no editor claims it.
        if ((cfgOpen = properties.getProperty("cfg.open")) != null) {
            open(new GlobalName(cfgOpen));
        }
        String propsIn;
        // The reader thread is started last, so commands from standard input can only arrive once
        // the editors and the main frame are in place.
        if ((propsIn = properties.getProperty("cfg.propsIn")) != null &&
            propsIn.equals("true")) {
            inputThread = new InputThread();
            inputThread.start();
        }
    }

    //------------------------------------------------------------------------
    //  Utilities
    //------------------------------------------------------------------------

    public static GridBagConstraints constrain(GridBagConstraints constraints, int x, int y, int w, int h, double weightx, double weighty, int anchor, int fill) {
        // Overwrites position, span, weights, anchor and fill on the given object and returns it,
        // so a call on constraint() can go straight into an add call; insets and padding are left
        // as they were. Example: constrain(c, 0, 1, 2, 1, 1.0, 0.0, WEST, HORIZONTAL) places a
        // component at column 0, row 1, two columns wide and one row high.
        constraints.anchor = anchor;
        constraints.fill = fill;
        constraints.gridheight = h;
        constraints.gridwidth = w;
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        return constraints;
    }

    /**
     * Returns a new GridBagConstraints with 2-pixel insets on every side and 2 pixels of internal
     * padding each way; position and size are set afterwards through constrain.
     */
    public static GridBagConstraints constraint() {
        GridBagConstraints constraint = new GridBagConstraints();
        constraint.insets = new Insets(2, 2, 2, 2);
        constraint.ipadx = 2;
        constraint.ipady = 2;
        return constraint;
    }

    /**
     * Replaces any login dialog reference with a new dialog and runs it; the static field lets
     * connect show errors over it and destroyLogin release it.
     */
    void createLogin() {
        loginDialog = new LoginDialog();
        loginDialog.run();
    }

    /**
     * Hides and releases the dialog and nulls the field, so a second call does nothing and
     * getLoginDialog returns null afterwards.
     */
    void destroyLogin() {
        if (loginDialog != null) {
            loginDialog.setVisible(false);
            loginDialog.release();
            loginDialog = null;
        }
    }

    /**
     * Always releases the frame at index 0, so the loop ends only when each release takes its
     * frame out of frames, as removeFrame does; then it forgets all services.
     */
    void disconnect() {
        while (frames.size() > 0) {
            ((ConfigurationFrame)frames.get(0)).release();
        }
        services.clear();
    }

    /**
     * Ends with status 0 only if confirmClose approves; a refusal leaves the application running.
     */
    void exit() {
        if (confirmClose()) {
            exit(0);
        }
    }

    /**
     * Logs out instead of exiting: after confirmation it sets cfg.autoLogin and cfg.forcedLogin to
     * "false", resets the title, recomputes the dirty flag and shows a fresh login dialog. By then
     * confirmClose has already terminated the editors and released services and frames.
     */
    void close() {
        if (confirmClose()) {
            properties.setProperty("cfg.autoLogin", "false");
            properties.setProperty("cfg.forcedLogin", "false");
            setTitle(Bundle.getInstance().getString("ConfigurationManager.DefaultTitle"));
            updateDirty();
            createLogin();
        }
    }

    /**
     * Decides whether the session may end and, when it may, shuts it down. Unsaved changes prompt
     * Yes, No or Cancel: Yes saves and confirms only if save succeeds, No confirms and rolls back,
     * Cancel refuses, and any other result also refuses since confirmed starts false. When
     * confirmed, preferences are written unless cfg.noPrefs is "true" or the rollback failed; then
     * each editor is terminated, frames and services are released and the Context is released.
     * Returns whether this happened.
     */
    private boolean confirmClose() {
        boolean confirmed = false;
        boolean rollback = false;
        if (isDirty()) {
            Bundle bundle = Bundle.getInstance();
            ChoiceDialog dialog = new ChoiceDialog();
            Object[] tokens = { getTitle() };
            String summary = bundle.getString("ConfigurationManager.Dirty.Text");
            // The dialog title embeds the current application title through MessageFormat.
            dialog.setTitle(
                MessageFormat.format(
                    Bundle.getInstance().getString("ConfigurationManager.Dirty.Title"),
                    tokens
                )
            );
            dialog.setSummary(summary);
            dialog.setCancelEnabled(true);
            dialog.setCancelMnemonic(
                bundle.getChar("ConfigurationManager.Dirty.CancelMnemonic")
            );
            dialog.setCancelText(
                bundle.getString("ConfigurationManager.Dirty.CancelText")
            );
            dialog.setCancelTip(
                bundle.getString("ConfigurationManager.Dirty.CancelTip")
            );
            dialog.setYesEnabled(true);
            dialog.setYesMnemonic(
                bundle.getChar("ConfigurationManager.Dirty.YesMnemonic")
            );
            dialog.setYesText(
                bundle.getString("ConfigurationManager.Dirty.YesText")
            );
            dialog.setYesTip(
                bundle.getString("ConfigurationManager.Dirty.YesTip")
            );
            dialog.setNoEnabled(true);
            dialog.setNoMnemonic(
                bundle.getChar("ConfigurationManager.Dirty.NoMnemonic")
            );
            dialog.setNoText(
                bundle.getString("ConfigurationManager.Dirty.NoText")
            );
            dialog.setNoTip(
                bundle.getString("ConfigurationManager.Dirty.NoTip")
            );
            switch (dialog.showDialog()) {
              case ChoiceDialog.YES_OPTION: {
                // A failed or refused save leaves confirmed false, so the session stays open.
                if (save()) {
                    confirmed = true;
                }
              } break;
              case ChoiceDialog.CANCEL_OPTION: {
                confirmed = false;
              } break;
              case ChoiceDialog.NO_OPTION: {
                confirmed = true;
                rollback = true;
              } break;
            }
        }
        else {
            confirmed = true;
        }
        //
        // Save preferences by default unless cfg.noPrefs is true.
        //
        boolean updateAndSavePreferences = true;
        String noPrefs = getProperties().getProperty("cfg.noPrefs");
        if (noPrefs != null && noPrefs.equals("true")) {
            updateAndSavePreferences = false;
        }
        //
        // If the changes are discarded, roll back the pending
        // repository updates.
        //
        if (rollback) {
            try {
                // A rollback failure is printed and also turns off the preference update and
                // commit below.
                Context.getInstance().getClient().rollback();
            }
            catch (java.lang.Throwable t) {
                t.printStackTrace();
                updateAndSavePreferences = false;
            }
        }
        //
        // Disconnect our services.
        //
        if (confirmed) {
            //
            // Update and commit the preferences of all of our services.
            //
            if (updateAndSavePreferences) {
                Context context = Context.getInstance();
                // The preferences flag is reset first so that it ends true only if some editor's
                // update reports a change during this pass.
                context.setPreferencesDirty(false);
                updatePrefs();
                int size = services.size();
                for (int i = 0; i < size; i += 1) {
                    ConfigurationServices services = (ConfigurationServices)this.services.get(i);
                    try {
                        // update returning true marks preferences as changed; an editor that
                        // throws is skipped and the others still run.
                        if (services.getEditor().update()) {
                            context.setPreferencesDirty(true);
                        }
                    }
                    catch (java.lang.Throwable t) {
                        t.printStackTrace();
                    }
                }
                try {
                    // The repository commit happens only when some editor changed preferences and
                    // a client exists; errors are printed and ignored so closing continues.
                    if (context.isPreferencesDirty()) {
                        RepoClient client = context.getClient();
                        if (client != null) {
                            client.commit();
                        }
                    }
                }
                catch (java.lang.Throwable t) {
                    t.printStackTrace();
                }
                // Whether or not the commit worked, the flag ends false.
                context.setPreferencesDirty(false);
            }
            //
            // Ask each editor to terminate.
            //
            int size = services.size();
            // Each editor is terminated and its listeners removed inside its own try, so one
            // failing editor does not stop the rest.
            for (int i = 0; i < size; i += 1) {
                try {
                    ConfigurationServices services = (ConfigurationServices)this.services.get(i);
                    services.getEditor().terminate();
                    services.removeAllPropertyChangeListeners();
                }
                catch (java.lang.Throwable t) {
                    t.printStackTrace();
                }
            }
            // disconnect releases the frames and clears the list; every editor has already been
            // terminated at this point.
            disconnect();
            services.removeAllElements();
            Context.getInstance().release();
        }
        return confirmed;
    }

    /**
     * Matches by identity, not equals, and returns null for a null editor or when no services wrap
     * it.
     */
    ConfigurationServices findServicesFor(ConfigurationEditor editor) {
        ConfigurationServices services = null;
        if (editor != null && this.services != null) {
            int size = this.services.size();
            for (int i = 0; i < size; i += 1) {
                ConfigurationServices temp = (ConfigurationServices)this.services.get(i);
                if (temp.getEditor() == editor) {
                    return temp;
                }
            }
        }
        return services;
    }

    /**
     * Returns the first services in list order whose editor claims the name; an editor that throws
     * from isEditorFor counts as not claiming it. Returns null when none match.
     */
    ConfigurationServices findServicesFor(GlobalName name) {
        for (int i = 0; i < services.size(); i += 1) {
            ConfigurationServices services = (ConfigurationServices)this.services.get(i);
            try {
                if (services.getEditor().isEditorFor(name)) {
                    return services;
                }
            }
            catch (java.lang.Throwable t) {
            }
        }
        return null;
    }

    /**
     * Looks for a later editor for the same name: the search starts just past the services of
     * exclude, never wraps round to the start, and returns null if nothing after it matches. When
     * exclude has no services the whole list is searched. Example: with editors A, B and C all
     * able to edit a name, excluding B yields C, and excluding C yields null.
     */
    ConfigurationServices findServicesFor(GlobalName name, ConfigurationEditor exclude) {
        ConfigurationServices excludedServices = findServicesFor(exclude);
        if (excludedServices != null) {
            int i = 0;
            int size = services.size();
            while (i < size && (ConfigurationServices)this.services.get(i++) != excludedServices) ;
            while (i < size) {
                ConfigurationServices services = (ConfigurationServices)this.services.get(i++);
                try {
                    if (services.getEditor().isEditorFor(name)) {
                        return services;
                    }
                }
                catch (java.lang.Throwable t) {
                }
            }
            return null;
        }
        return findServicesFor(name);
    }

    /**
     * A null services broadcasts the change to every services in the list; otherwise only the
     * given one is told.
     */
    void firePropertyChange(ConfigurationServices services, String propertyName, Object oldValue, Object newValue) {
        if (services != null) {
            services.firePropertyChange(propertyName, oldValue, newValue);
        }
        else {
            Enumeration enum_ = this.services.elements();
            while (enum_.hasMoreElements()) {
                ((ConfigurationServices)enum_.nextElement()).firePropertyChange(propertyName, oldValue, newValue);
            }
        }
    }

    /**
     * Boxes both booleans to the shared Boolean constants and forwards to the Object form.
     */
    void firePropertyChange(ConfigurationServices services, String propertyName, boolean oldValue, boolean newValue) {
        firePropertyChange(services, propertyName, (oldValue) ? Boolean.TRUE : Boolean.FALSE, (newValue) ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Builds the table of ten named actions on the first call and returns the one for name, or
     * null for an unknown name. The actions are inner objects bound to this instance, so their
     * handlers call this instance's exit, close, save and restore.
     */
    ConfigurationAction getAction(String name) {
        ConfigurationAction result = null;
        if (actions == null) {
            actions = new Hashtable();
            actions.put("editMenuAction", new ConfigurationManager.EditMenuAction());
            actions.put("exitAction", new ConfigurationManager.ExitAction());
            actions.put("closeAction", new ConfigurationManager.CloseAction());
            actions.put("fileMenuAction", new ConfigurationManager.FileMenuAction());
            actions.put("helpMenuAction", new ConfigurationManager.HelpMenuAction());
            actions.put("restoreAction", new ConfigurationManager.RestoreAction());
            actions.put("saveAction", new ConfigurationManager.SaveAction());
            actions.put("viewMenuAction", new ConfigurationManager.ViewMenuAction());
            actions.put("windowMenuAction", new ConfigurationManager.WindowMenuAction());
            actions.put("windowsAction", new WindowsAction());
        }
        result = (ConfigurationAction)actions.get(name);
        return result;
    }

    static String[] getArgs() {
        return args;
    }

    /**
     * Returns the live vector, not a copy; changes made through it affect every loop in this
     * class.
     */
    Vector getServices() {
        return services;
    }

    /**
     * Also the live vector; removing or adding through it bypasses removeFrame and addFrame.
     */
    Vector getFrames() {
        return frames;
    }

    ImageIcon getIcon() {
        return icon;
    }
        
    static ConfigurationManager getInstance() {
        return instance;
    }

    LoginDialog getLoginDialog() {
        return loginDialog;
    }

    /**
     * The shared static table; values set through it are seen by every later reader, including
     * saveProperties.
     */
    Properties getProperties() {
        return properties;
    }

    /**
     * Returns an integer property from the configuration manager instance.
     *
     * @param propName name of the property
     * @param defaultVal default value to return if the property is not present
     * @return int value of the property
     */
    public int getPropertiesInt(String propName, int defaultVal){
        int result = defaultVal;
        String res = properties.getProperty(propName);

        if (res != null)
        {
            try
            {
                // Any parse failure, such as "12a" or a value beyond int range, falls back to
                // defaultVal; " 42" with a leading space also fails because parseInt does not
                // trim.
                result = Integer.parseInt(res);
            }
            catch (Throwable t)
            {
                result = defaultVal;
            }
        }
        
        return result;

    }

    String getTitle() {
        return title;
    }

    /**
     * Shows the client reset error, then restores with canRestore false, so no editor is asked for
     * consent before the restore.
     */
    void handleClientResetException(ClientResetException e) {
        String summary = Bundle.getInstance().getString(
            "ConfigurationManager.ClientReset.Summary"
        );
        String detail = Bundle.getInstance().getString(
            "ConfigurationManager.ClientReset.Detail"
        );
        ConfigurationErrorPane.showDialog(
            null,
            summary,
            detail,
            e,
            null,
            false,
            true
        );
        restore(false);
    }

    /**
     * Returns true only when the timeout dialog returns RETRY_OPTION.
     */
    boolean handleRepoTimeoutException(RepoTimeoutException e) {
        // The exception is not inspected; the answer comes only from the dialog result.
        int result = TimeoutDialog.showDialog();
        boolean timeout = (result == TimeoutDialog.RETRY_OPTION);
        return timeout;
    }

    boolean isDirty() {
        return dirty;
    }

    /**
     * Merges configuration in three optional stages, each overriding the last: defaults with
     * files, standard input, then the cache file. Loading defaults creates a fresh table that
     * falls back to system properties, handles cfg.localFile and merges cfg.propsFile. The cache
     * stage also runs when cfg.localFile names a file that does not exist, and is skipped whenever
     * cfg.noCache is "true".
     */
    static void loadProperties(boolean loadDefaults, boolean loadStdin, boolean loadCacheFile) {
        if (loadDefaults) {
            //
            // Load system properties as defaults.
            //
            properties = new Properties(java.lang.System.getProperties());
            //
            // Check for a user defined local file property.
            //
            String local;
            if ((local = properties.getProperty("cfg.localFile")) != null) {
                try {
                    //
                    // Construct all of the appropriate properties for
                    // login using a local file.
                    //
                    File file = new File(local);
                    // For an existing file such as /data/repo/site.dat, the instance name becomes
                    // site and the directory /data/repo, and a forced login to a local-file
                    // instance is set up. A missing file turns on the cache file load instead.
                    if (file.exists()) {
                        String fileName = file.getName();
                        if (fileName.endsWith(".dat")) {
                            fileName = fileName.substring(0, fileName.lastIndexOf(".dat"));
                        }
                        properties.setProperty("cfg.forcedLogin", "true");
                        properties.setProperty("repoFactory.instanceFilter", "local");
                        properties.setProperty("repoFactory.defaultInstanceType", "localFile");
                        properties.setProperty("repoFactory.defaultInstanceName", fileName);
                        properties.setProperty("repoFactory.localInstanceDir", file.getParent());
                    }
                    else {
                        loadCacheFile = true;
                    }
                    //
                    // We no longer need this property.
                    //
                    properties.remove("cfg.localFile");
                }
                catch (java.lang.Throwable t) {
                }
            }
            //
            // Load a property file, if one was specified; its values
            // override the current ones.
            //
            String propsFile;
            // The key is removed so it is neither kept nor cached; the file's contents, including
            // any nested file it names, override what came before.
            if ((propsFile = properties.getProperty("cfg.propsFile")) != null) {
                properties.remove("cfg.propsFile");
                Properties propsFileProperties = loadPropertiesFile(new File(propsFile));
                properties.putAll(propsFileProperties);
            }
        }
        if (loadStdin) {
            //
            // Attempt to read properties from the standard input stream,
            // we stop loading as soon as any exception is thrown.
            //
            try {
                Properties pstdin;
                // One serialized Properties object is read; a file named inside it is merged over
                // its values, then the result overrides everything loaded so far. Any failure,
                // including an empty stream, silently skips this stage.
                pstdin = readProperties(System.in);
                String propsFile;
                if ((propsFile = pstdin.getProperty("cfg.propsFile")) != null) {
                    //
                    // Values from the property file override the ones
                    // passed in standard input.
                    //
                    pstdin.remove("cfg.propsFile");
                    pstdin.putAll(loadPropertiesFile(new File(propsFile)));
                }
                properties.putAll(pstdin);
            }
            catch (java.lang.Throwable t) {
            }
        }
        if (loadCacheFile) {
            //
            // Check to see if the cache file is supposed to be loaded.
            //
            String noCache = properties.getProperty("cfg.noCache");
            // cfg.noCache of "true" vetoes the cache even when the load was requested.
            if (noCache != null && noCache.equals("true")) {
                loadCacheFile = false;
            }
        }
        if (loadCacheFile) {
            // Without user.home the cache file is looked up in the current directory.
            String home = System.getProperties().getProperty("user.home");
            if (home == null) {
                home = ".";
            }
            Properties propsFileProperties =
                loadPropertiesFile(new File(home, cacheFileName));
            //
            // If a forced login is being used, we must strip out the
            // cached instance properties so that the forced-login
            // properties aren't overridden.
            //
            if (properties.getProperty("cfg.forcedLogin") != null &&
                properties.getProperty("cfg.forcedLogin").equals("true")) {
                // These four keys are the ones a forced login sets, as the local file branch above
                // does.
                propsFileProperties.remove("repoFactory.defaultInstanceName");
                propsFileProperties.remove("repoFactory.defaultInstanceType");
                propsFileProperties.remove("repoFactory.localInstanceDir");
                propsFileProperties.remove("repoFactory.instanceFilter");
            }
            properties.putAll(propsFileProperties);
        }
    }

    /**
     * Deserializes one Properties object, accepting only the Properties, Hashtable and String
     * classes and refusing every proxy class, so anything else in the stream fails with
     * InvalidClassException. A new ObjectInputStream is built per call and its constructor reads a
     * stream header, so each object must be written with its own header, for example by a fresh
     * ObjectOutputStream each time.
     */
    private static Properties readProperties(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals("java.util.Properties") &&
                    !name.equals("java.util.Hashtable") &&
                    !name.equals("java.lang.String")) {
                    throw new InvalidClassException(name, "Unexpected class in properties stream");
                }
                return super.resolveClass(desc);
            }

            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in properties stream");
            }
        };
        // A bare Hashtable passes the class filter but fails this cast with ClassCastException.
        return (Properties)ois.readObject();
    }

    /**
     * Reads a properties file and returns its entries merged over those of any file it names in
     * cfg.propsFile, recursively. A path that does not exist or is not a regular file yields an
     * empty table without any message; a read error shows a dialog and returns what had been read.
     * Example: if the outer file has A=1 and cfg.propsFile=inner, and inner has A=2 and B=3, the
     * result is A=1, B=3.
     */
    private static Properties loadPropertiesFile(File file) {
        Properties result = new Properties();
        FileInputStream fis = null;
        if (file.exists() && file.isFile()) {
            try {
                //
                // Load the property file from disk.
                //
                fis = new FileInputStream(file);
                result.load(fis);
                fis.close();
                //
                // A nested "cfg.propsFile" is loaded first; the values of
                // this file override the nested ones.
                //
                String propsFile;
                if ((propsFile = result.getProperty("cfg.propsFile")) != null) {
                    result.remove("cfg.propsFile");
                    Properties propsFileProperties = loadPropertiesFile(new File(propsFile));
                    // Copying this file's entries into the nested table lets this file win on
                    // shared keys.
                    propsFileProperties.putAll(result);
                    result = propsFileProperties;
                }
            }
            catch (java.lang.Throwable t) {
                //
                // Report that the property file could not be loaded.
                //
                Object[] tokens = { file.toString() };
                ConfigurationErrorPane.showDialog(
                    null,
                    MessageFormat.format(
                        Bundle.getInstance().getString("ConfigurationManager.Properties.Summary"),
                        tokens
                    ),
                    Bundle.getInstance().getString("ConfigurationManager.Generic.Detail"),
                    t,
                    null,
                    false,
                    true
                );
            }
        }
        return result;
    }

    /**
     * Hands name to the first editor that claims it. When those services have no frame of their
     * own, the frame from getConfigurationFrame is used and switched to these services before it
     * is shown; edit is called after the frame is shown. With no match nothing happens.
     */
    void open(GlobalName name) {
        ConfigurationServices services = findServicesFor(name);
        if (services != null) {
            ConfigurationEditor editor = services.getEditor();
            ConfigurationFrame frame = (ConfigurationFrame)services.getFrame();
            if (frame == null) {
                frame = (ConfigurationFrame)services.getConfigurationFrame();
                frame.selectServices(services);
            }
            if (frame != null) {
                frame.show();
            }	
            editor.edit(name);
        }
    }

    void removeEditor(ConfigurationServices services) {
        this.services.removeElement(services);
    }

    void removeFrame(ConfigurationFrame frame) {
        frames.removeElement(frame);
    }

    /**
     * Restore driven by the user, in which each editor is first asked through canRestore.
     */
    boolean restore() {
        return restore(true);
    }

    /**
     * Discards pending changes across all editors while showing a wait cursor and a restoring
     * status on every frame. With canRestore true each editor is asked in order, and the first
     * refusal stops the loop and the restore; an editor that throws gets a choice dialog where
     * Cancel aborts. On success the Context dirty state is cleared, each editor is marked clean
     * and then told restored, and the dirty flag is recomputed. Cursors always return to their old
     * values, and the restored status is shown even when the restore was refused.
     */
    boolean restore(boolean canRestore) {
        boolean successful = true;
        ConfigurationStatusBar[] statusBars = null;
        Object[] tokens = null;
        Cursor[] oldCursors = null;
        //
        // Show a wait cursor and a restoring status on every frame
        // until we are done.
        //
        int size = frames.size();
        // The three arrays are parallel, one slot per frame at entry; the cleanup loop indexes
        // frames by the same positions, so the frame list must keep its size during the restore.
        statusBars = new ConfigurationStatusBar[size];
        tokens = new Object[size];
        oldCursors = new Cursor[size];
        ConfigurationFrame window = null;
        for (int i = 0; i < size; i += 1) {
            ConfigurationFrame frame = (ConfigurationFrame)frames.get(i);
            if (i == 1) window = frame;
            statusBars[i] = frame.getStatusBar();
            tokens[i] = null;
            oldCursors[i] = frame.getCursor();
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // A frame without a status bar keeps a null token, which the cleanup loop uses to skip
            // the removal.
            if (statusBars[i] != null) {
                tokens[i] = statusBars[i].prependStatus(
                    0,
                    Bundle.getInstance().getString("ConfigurationManager.RestoringStatus"),
                    0
                );
            }
        }
        //
        // When restore with check is set, iterate through all of
        // the editors, evaluating each for restore information.
        // We only restore as long as all editors return true.
        //
        if (canRestore) {
            size = services.size();
            for (int i = 0; successful && i < size; i += 1) {
                ConfigurationServices services = (ConfigurationServices)this.services.get(i);
                ConfigurationEditor editor = services.getEditor();
                try {
                    // A false result stops the loop through the successful condition, leaving
                    // later editors unasked.
                    successful = editor.canRestore();
                }
                catch (java.lang.Throwable t) {
                    t.printStackTrace();
                    Bundle bundle = Bundle.getInstance();
                    ChoiceDialog dialog = new ChoiceDialog();
                    Object[] tokens2 = { services.getTitle(), t.toString() };
                    String summary = Bundle.getInstance().getString("ConfigurationManager.RestoreConstrainEditor.Summary");
                    String detail = MessageFormat.format(
                        Bundle.getInstance().getString("ConfigurationManager.RestoreConstrainEditor.Detail"),
                        tokens2
                    );
                    dialog.setTitle(getTitle());
                    dialog.setSummary(summary);
                    dialog.setDetail(detail);
                    dialog.setCancelEnabled(true);
                    dialog.setCancelMnemonic(
                        bundle.getChar("ConfigurationManager.RestoreConstrainEditor.CancelMnemonic")
                    );
                    dialog.setCancelText(
                        bundle.getString("ConfigurationManager.RestoreConstrainEditor.CancelText")
                    );
                    dialog.setCancelTip(
                        bundle.getString("ConfigurationManager.RestoreConstrainEditor.CancelTip")
                    );
                    dialog.setYesEnabled(true);
                    dialog.setYesMnemonic(
                        bundle.getChar("ConfigurationManager.RestoreConstrainEditor.YesMnemonic")
                    );
                    dialog.setYesText(
                        bundle.getString("ConfigurationManager.RestoreConstrainEditor.YesText")
                    );
                    dialog.setYesTip(
                        bundle.getString("ConfigurationManager.RestoreConstrainEditor.YesTip")
                    );
                    // CANCEL_OPTION aborts the restore. Any other choice goes on as if this editor had
                    // agreed.
                    switch (dialog.showDialog()) {
                      case ChoiceDialog.CANCEL_OPTION:
                        successful = false;
                    }
                }
            }
        }
        if (successful) {
            try {
                // The Context is cleared first, then every editor is set clean even if an earlier
                // one failed, and only after all are clean are they told restored.
                Context.getInstance().clearDirty(false);
                size = services.size();
                for (int i = 0; i < size; i += 1) {
                    ConfigurationServices services = (ConfigurationServices)this.services.get(i);
                    ConfigurationEditor editor = services.getEditor();
                    try {
                        // A failure for one editor is reported with its title and the loop moves
                        // on to the next.
                        editor.setDirty(false);
                    }
                    catch (java.lang.Throwable t) {
                        t.printStackTrace();
                        Object[] tokens2 = { services.getTitle() };
                        ConfigurationErrorPane.showDialog(
                            window,
                            Bundle.getInstance().getString("ConfigurationManager.RestoreEditor.Summary"),
                            MessageFormat.format(
                                Bundle.getInstance().getString("ConfigurationManager.RestoreEditor.Detail"),
                                tokens2
                            ),
                            t,
                            null,
                            true,
                            true
                        );
                    }
                }
                size = services.size();
                for (int i = 0; i < size; i += 1) {
                    ConfigurationServices services = (ConfigurationServices)this.services.get(i);
                    ConfigurationEditor editor = services.getEditor();
                    //
                    // Let the editors know that we restored.
                    //
                    try {
                        editor.restored();
                    }
                    catch (java.lang.Throwable t) {
                        t.printStackTrace();
                        Object[] tokens2 = { services.getTitle() };
                        ConfigurationErrorPane.showDialog(
                            window,
                            Bundle.getInstance().getString("ConfigurationManager.RestoreEditor.Summary"),
                            MessageFormat.format(
                                Bundle.getInstance().getString("ConfigurationManager.RestoreEditor.Detail"),
                                tokens2
                            ),
                            t,
                            null,
                            true,
                            true
                        );
                    }
                }
                // Recomputes the flag from the Context and editors, which enables or disables the
                // save and restore actions.
                updateDirty();
            }
            catch (java.lang.Throwable t) {
                t.printStackTrace();
                // Reached only by failures outside the per-editor try blocks, such as the Context
                // calls or updateDirty.
                ConfigurationErrorPane.showDialog(
                    window,
                    Bundle.getInstance().getString("ConfigurationManager.Restore.Summary"),
                    Bundle.getInstance().getString("ConfigurationManager.Restore.Detail"),
                    t,
                    null,
                    true,
                    true
                );
            }
        }
        // Runs whether or not the restore went ahead: it removes the restoring status, puts back
        // the cursor and posts the restored status with a 3000 timeout.
        for (int i = 0; i < statusBars.length; i += 1) {
            if (tokens[i] != null) {
                statusBars[i].removeStatus(tokens[i]);
            }
            ((ConfigurationFrame)frames.get(i)).setCursor(oldCursors[i]);
            if (statusBars[i] != null) {
                statusBars[i].prependStatus(
                    0,
                    Bundle.getInstance().getString("ConfigurationManager.RestoredStatus"),
                    3000
                );
            }
        }
        return successful;
    }

    /**
     * Runs on the event thread once main queues it. It loads the default icon and title, defaults
     * cfg.userName to user.name, creates the Context from cfg.noUser and cfg.noRepo, and passes
     * the user name and password to the Context when it has a user. Without a user and without a
     * repository, cfg.autoLogin is forced to "true". It ends by showing the login dialog; any
     * failure shows a generic error and calls exit(-1).
     */
    public void run() {
        try {
            //
            // Retrieve the default icon data.
            //
            icon = Bundle.getInstance().getImageIcon("ConfigurationManager.DefaultIcon");
            //
            // Use the cfg.title property as the title, or the default
            // title when it is not set.
            //
            String title;
            // An empty cfg.title counts as unset and the bundle default is used.
            if ((title = properties.getProperty("cfg.title")) != null &&
                title.length() != 0) {
                this.title = title;
            }
            else {
                this.title = Bundle.getInstance().getString("ConfigurationManager.DefaultTitle");
            }
            //
            // Default cfg.userName to the system user name.
            //
            String userName;
            String sysUserName;
            // Only an unset or empty cfg.userName is filled, and only from a non-empty user.name,
            // which comes from the system-property defaults unless a loaded source set it.
            if (((userName = properties.getProperty("cfg.userName")) == null ||
                 userName.length() == 0) && ((sysUserName = properties.getProperty("user.name")) != null && sysUserName.length() != 0)) {
                properties.setProperty("cfg.userName", sysUserName);
            }
            //
            // Prepare the context based on options such as repo-less
            // operation, and login state.
            //
            String noRepo;
            // The comparisons are case sensitive: cfg.noUser=true passes false as the first
            // argument, while any other value, including "TRUE", passes true; the same holds for
            // cfg.noRepo.
            boolean noRepoBoolean = (noRepo = properties.getProperty("cfg.noRepo")) == null || !noRepo.equals("true");
            String noUser;
            Context.createInstance(
                (noUser = properties.getProperty("cfg.noUser")) == null || !noUser.equals("true"),
                noRepoBoolean
            );
            String readOnlyRepo;
            if ((readOnlyRepo = properties.getProperty("cfg.readOnlyRepo")) != null && readOnlyRepo.equals("true")) {
                Context.getInstance().setClientHint(Context.READ_ONLY_HINT);
                // The hint is applied once and the key removed, so it is neither seen again nor
                // written to the cache file.
                properties.remove("cfg.readOnlyRepo");
            }
            //
            // Initialize the context's user and password from the
            // properties.
            //
            Context context = Context.getInstance();
            // Name and password are pushed only when the Context has a user; unset properties
            // leave the Context's values untouched.
            if (context.hasUser()) {
                if ((userName = properties.getProperty("cfg.userName")) != null) {
                    context.setName(userName);
                }
                String userPassword;
                if ((userPassword = properties.getProperty("cfg.userPassword")) != null) {
                    context.setPassword(userPassword);
                }
            }
            else if (!context.hasRepo()) {
                properties.setProperty("cfg.autoLogin", "true");
            }
            createLogin();
        }
        catch (java.lang.Throwable t) {
            t.printStackTrace();
            Object[] tokens = { t.toString() };
            String summary = Bundle.getInstance().getString(
                "ConfigurationManager.Generic.Summary"
            );
            String detail = MessageFormat.format(
                Bundle.getInstance().getString(
                    "ConfigurationManager.Generic.Detail"
                ),
                tokens
            );
            ConfigurationErrorPane.showDialog(
                loginDialog,
                summary,
                detail,
                t
            );
            exit(-1);
        }
    }

    /**
     * Saves all editors while showing a wait cursor and a saving status on every frame. Each
     * editor is asked canSave in list order, and the first false stops the loop and the save; an
     * editor that throws gets a choice dialog where Cancel aborts. Then the Context dirty state is
     * cleared with true, every editor is marked clean and told saved, and the dirty flag is
     * recomputed. A RepoException there turns the status into an error and returns false; the
     * saved status appears only on success. With no editors the save goes straight to the Context.
     */
    boolean save() {
        boolean saved = true;
        ConfigurationStatusBar[] statusBars = null;
        Object[] tokens = null;
        Cursor[] oldCursors = null;
        //
        // Show a wait cursor and a saving status on every frame
        // until we are done.
        //
        int size = frames.size();
        statusBars = new ConfigurationStatusBar[size];
        tokens = new Object[size];
        oldCursors = new Cursor[size];
        ConfigurationFrame window = null;
        for (int i = 0; i < size; i += 1) {
            ConfigurationFrame frame = (ConfigurationFrame)frames.get(i);
            if (i == 1) window = frame;
            statusBars[i] = frame.getStatusBar();
            tokens[i] = null;
            oldCursors[i] = frame.getCursor();
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        for (int i = 0; i < statusBars.length; i += 1) {
            if (statusBars[i] != null) {
                tokens[i] = statusBars[i].prependStatus(
                    0,
                    Bundle.getInstance().getString("ConfigurationManager.SavingStatus"),
                    0
                );
            }
        }
        //
        // Check to see if we can save all of the editors...
        //
        size = services.size();
        for (int i = 0; saved && i < size; i += 1) {
            ConfigurationServices services = (ConfigurationServices)this.services.get(i);
            ConfigurationEditor editor = services.getEditor();
            try {
                saved = editor.canSave();
            }
            catch (java.lang.Throwable t) {
                t.printStackTrace();

                Bundle bundle = Bundle.getInstance();
                ChoiceDialog dialog = new ChoiceDialog();
                Object[] tokens2 = { services.getTitle(), t.toString() };
                String summary = Bundle.getInstance().getString("ConfigurationManager.SaveConstrainEditor.Summary");
                String detail = MessageFormat.format(
                    Bundle.getInstance().getString("ConfigurationManager.SaveConstrainEditor.Detail"),
                    tokens2
                );
                dialog.setTitle(getTitle());
                dialog.setSummary(summary);
                dialog.setDetail(detail);
                dialog.setCancelEnabled(true);
                dialog.setCancelMnemonic(
                    bundle.getChar("ConfigurationManager.SaveConstrainEditor.CancelMnemonic")
                );
                dialog.setCancelText(
                    bundle.getString("ConfigurationManager.SaveConstrainEditor.CancelText")
                );
                dialog.setCancelTip(
                    bundle.getString("ConfigurationManager.SaveConstrainEditor.CancelTip")
                );
                dialog.setYesEnabled(true);
                dialog.setYesMnemonic(
                    bundle.getChar("ConfigurationManager.SaveConstrainEditor.YesMnemonic")
                );
                dialog.setYesText(
                    bundle.getString("ConfigurationManager.SaveConstrainEditor.YesText")
                );
                dialog.setYesTip(
                    bundle.getString("ConfigurationManager.SaveConstrainEditor.YesTip")
                );
                // CANCEL_OPTION cancels the save. Any other choice keeps saved true and goes on to the
                // next editor.
                switch (dialog.showDialog()) {
                  case ChoiceDialog.CANCEL_OPTION:
                    saved = false;
                }
            }
        }
        if (saved) {
            try {
                Context context = Context.getInstance();
                // Runs before any editor is touched; if it throws a RepoException, no editor is
                // marked clean or told saved.
                context.clearDirty(true);
                size = services.size();
                for (int i = 0; i < size; i += 1) {
                    ConfigurationServices services = (ConfigurationServices)this.services.get(i);
                    ConfigurationEditor editor = services.getEditor();
                    try {
                        // Editor failures are reported one by one and neither stop the rest nor
                        // turn saved false.
                        editor.setDirty(false);
                    }
                    catch (java.lang.Throwable t) {
                        t.printStackTrace();
                        Object[] tokens2 = { services.getTitle() };
                        ConfigurationErrorPane.showDialog(
                            window,
                            Bundle.getInstance().getString("ConfigurationManager.SaveCommitEditor.Summary"),
                            MessageFormat.format(
                                Bundle.getInstance().getString("ConfigurationManager.SaveCommitEditor.Detail"),
                                tokens2
                            ),
                            t,
                            null,
                            true,
                            true
                        );
                    }
                }
                size = services.size();
                for (int i = 0; i < size; i += 1) {
                    ConfigurationServices services = (ConfigurationServices)this.services.get(i);
                    ConfigurationEditor editor = services.getEditor();
                    try {
                        editor.saved();
                    }
                    catch (java.lang.Throwable t) {
                        t.printStackTrace();
                        Object[] tokens2 = { services.getTitle() };
                        ConfigurationErrorPane.showDialog(
                            window,
                            Bundle.getInstance().getString("ConfigurationManager.SaveCommitEditor.Summary"),
                            MessageFormat.format(
                                Bundle.getInstance().getString("ConfigurationManager.SaveCommitEditor.Detail"),
                                tokens2
                            ),
                            t,
                            null,
                            true,
                            true
                        );
                    }
                }
                updateDirty();
            }
            catch (RepoException e) {
                e.printStackTrace();
                // Only a RepoException outside the per-editor try blocks makes the save fail once
                // the checks have passed.
                saved = false;
                //
                // Replace the saving status with an error status while
                // the error dialog is shown.
                //
                for (int i = 0; i < statusBars.length; i += 1) {
                    // Each saving status is swapped for an error status that stays while the
                    // dialog is open.
                    if (tokens[i] != null) {
                        statusBars[i].removeStatus(tokens[i]);
                        tokens[i] = statusBars[i].prependStatus(
                            2,
                            Bundle.getInstance().getString("ConfigurationManager.SaveErrorStatus"),
                            0
                        );
                    }
                }
                ConfigurationErrorPane.showDialog(
                    window,
                    Bundle.getInstance().getString("ConfigurationManager.SaveCommit.Summary"),
                    Bundle.getInstance().getString("ConfigurationManager.SaveCommit.Detail"),
                    e,
                    null,
                    false,
                    true
                );
                //
                // Let the error status time out.
                //
                for (int i = 0; i < statusBars.length; i += 1) {
                    if (tokens[i] != null) {
                        // setStatus keeps the same token but gives the error status a 3000
                        // timeout.
                        statusBars[i].setStatus(
                            tokens[i],
                            2,
                            Bundle.getInstance().getString("ConfigurationManager.SaveErrorStatus"),
                            3000
                        );
                    }
                    // Tokens are nulled so the cleanup loop below leaves the timed error status in
                    // place.
                    tokens[i] = null;
                }
            }
        }
        // Cursors are restored in every case; only saving statuses still held are removed here.
        for (int i = 0; i < statusBars.length; i += 1) {
            if (tokens[i] != null) {
                statusBars[i].removeStatus(tokens[i]);
            }
            ((ConfigurationFrame)frames.get(i)).setCursor(oldCursors[i]);
        }
        if (saved) {
            for (int i = 0; i < statusBars.length; i += 1) {
                if (statusBars[i] != null) {
                    statusBars[i].prependStatus(
                        0,
                        Bundle.getInstance().getString("ConfigurationManager.SavedStatus"),
                        3000
                    );
                }
            }
        }
        return saved;
    }

    /**
     * Writes the merged properties to the cache file in user.home unless cfg.noCache is "true";
     * any write error is ignored. A clone is written so a key can be left out without removing it
     * from the live table, and store writes only the table's own entries, so the system-property
     * defaults are not written.
     */
    void saveProperties() {
        //
        // Check to see whether or not we are to ignore the cache file.
        //
        String noCache = properties.getProperty("cfg.noCache");
        if (noCache == null || !noCache.equals("true")) {
            //
            // Errors while saving the cache file are ignored.
            //
            try {
                //
                // The cache file is kept in the user's home directory.
                //
                String home = System.getProperties().getProperty("user.home");
                if (home == null) {
                    home = ".";
                }
                File file = new File(home, cacheFileName);
                FileOutputStream fos = new FileOutputStream(file);
                //
                // Do not cache the embedded ticket.
                //
                Properties saved = (Properties)properties.clone();
                saved.remove("repoFactory.rvEmbeddedTicket");
                saved.store(fos, "TIBCO ConfigurationManager Properties");
                fos.close();
            }
            catch (java.lang.Throwable t) {
            }
        }
    }

    void setIcon(ImageIcon icon) {
        if (icon != null) {
            this.icon = icon;
        }
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Shows the error dialog with no parent window.
     */
    static void showError(String summary, String detail, Throwable t) {
        ConfigurationErrorPane.showDialog(null, summary, detail, t);
    }

    /**
     * Gives every button the largest preferred width and the largest preferred height found among
     * them, each taken separately. Example: buttons of 80x24 and 100x20 both become 100x24. An
     * empty array changes nothing.
     */
    static void sizeButtons(JButton[] buttons) {
        Dimension maxButtonSize = new Dimension();
        for (int i = 0; i < buttons.length; i += 1) {
            Dimension buttonSize = buttons[i].getPreferredSize();
            maxButtonSize.width = Math.max(maxButtonSize.width, buttonSize.width);
            maxButtonSize.height = Math.max(maxButtonSize.height, buttonSize.height);
        }
        for (int i = 0; i < buttons.length; i += 1) {
            buttons[i].setPreferredSize(maxButtonSize);
        }
    }

    /**
     * Same as the array form for a Vector of AbstractButton; any other element type fails the
     * cast.
     */
    static void sizeButtons(Vector buttons) {
        Dimension maxButtonSize = new Dimension();
        for (int i = 0; i < buttons.size(); i += 1) {
            Dimension buttonSize = ((AbstractButton)buttons.get(i)).getPreferredSize();
            maxButtonSize.width = Math.max(maxButtonSize.width, buttonSize.width);
            maxButtonSize.height = Math.max(maxButtonSize.height, buttonSize.height);
        }
        for (int i = 0; i < buttons.size(); i += 1) {
            ((AbstractButton)buttons.get(i)).setPreferredSize(maxButtonSize);
        }
    }

    /**
     * Debug text with the identity hash, the dirty flag, the properties' own entries and each
     * services' toString, separated by commas.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ConfigurationManager");
        buffer.append("@");
        buffer.append(Integer.toHexString(hashCode()));
        buffer.append("[");
        buffer.append("mDirty=");
        buffer.append(dirty);
        buffer.append(",");
        buffer.append("mProperties=");
        buffer.append(properties);
        buffer.append(",");
        buffer.append("mServices={");
        if (services != null) {
            int size = services.size();
            for (int i = 0; i < size; i += 1) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(services.elementAt(i));
            }
        }
        buffer.append("}");
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Lets each services record its preferences, then has the Context save them; a null Context
     * skips only the save.
     */
    void updatePrefs() {
        int size = services.size();
        for (int i = 0; i < size; i += 1) {
            ((ConfigurationServices)services.get(i)).updatePrefs();
        }
        Context context = Context.getInstance();
        if (context != null) {
            context.savePreferences();
        }
    }

    /**
     * The application is dirty when the Context is dirty or any editor is; the editor scan stops
     * at the first dirty one. Only an actual change enables or disables the save and restore
     * actions and broadcasts dirtyProperty to every services with the old and new values. Example:
     * going from clean to dirty fires false then true, and a second call while still dirty fires
     * nothing.
     */
    void updateDirty() {
        //
        // We need to make sure that we update properly for each
        // of our editors.
        //
        boolean dirty = Context.getInstance().isDirty();
        if (!dirty) {
            Vector services = this.services;
            for (int i = 0; i < services.size(); i += 1) {
                if (((ConfigurationServices)services.elementAt(i)).isEditorDirty()) {
                    dirty = true;
                    break;
                }
            }
        }
        if (this.dirty != dirty) {
            this.dirty = dirty;
            getAction("saveAction").setEnabled(this.dirty);
            getAction("restoreAction").setEnabled(this.dirty);
            firePropertyChange(null, "dirtyProperty", this.dirty ? false : true, this.dirty);
        }
    }

    /**
     * Menu header action: only the mnemonic and text are set, with no behaviour of its own here.
     */
    private class EditMenuAction extends ConfigurationAction {
        //------------------------------------------------------------------------
        //  Constructors
        //------------------------------------------------------------------------
        public EditMenuAction() {
            super();
            setMnemonic(Bundle.getInstance().getCharacter("Action.EditMenuMnemonic"));
            setText(Bundle.getInstance().getString("Action.EditMenuText"));
        }
    }

    /**
     * Routes the menu command to exit(), which asks confirmClose before ending with status 0.
     */
    private class ExitAction extends ConfigurationAction {
        public ExitAction() {
            super();
            setMnemonic(Bundle.getInstance().getCharacter("Action.ExitMnemonic"));
            setText(Bundle.getInstance().getString("Action.ExitText"));
        }
        
        public void actionPerformed(ActionEvent e) {
            exit();
        }
    }

    /**
     * Routes to close(), which, after confirmation, shows the login dialog again instead of ending
     * the process.
     */
    private class CloseAction extends ConfigurationAction {
        public CloseAction() {
            super();
            setMnemonic(Bundle.getInstance().getCharacter("Action.CloseMnemonic"));
            setText(Bundle.getInstance().getString("Action.CloseText"));
        }
        
        public void actionPerformed(ActionEvent e) {
            close();
        }
    }

    /**
     * Like EditMenuAction, it only supplies the File menu's label and mnemonic.
     */
    private class FileMenuAction extends ConfigurationAction {
        //------------------------------------------------------------------------
        //  Constructors
        //------------------------------------------------------------------------
        public FileMenuAction() {
            super();
            setMnemonic(Bundle.getInstance().getCharacter("Action.FileMenuMnemonic"));
            setText(Bundle.getInstance().getString("Action.FileMenuText"));
        }
    }

    /**
     * Only supplies the Help menu's label and mnemonic.
     */
    private class HelpMenuAction extends ConfigurationAction {
        //------------------------------------------------------------------------
        //  Constructors
        //------------------------------------------------------------------------
        public HelpMenuAction() {
            super();
            setMnemonic(Bundle.getInstance().getCharacter("Action.HelpMenuMnemonic"));
            setText(Bundle.getInstance().getString("Action.HelpMenuText"));
        }
    }

    /**
     * Starts disabled; updateDirty enables it when there are pending changes. Runs restore(),
     * which asks each editor first.
     */
    private class RestoreAction extends ConfigurationAction {
        //------------------------------------------------------------------------
        //  Constructors
        //------------------------------------------------------------------------
        public RestoreAction() {
            super();
            super.setEnabled(false);
            setMnemonic(Bundle.getInstance().getCharacter("Action.RestoreMnemonic"));
            setText(Bundle.getInstance().getString("Action.RestoreText"));
        }
        
        //------------------------------------------------------------------------
        //  ActionListener
        //------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {
            restore();
        }
    }

    /**
     * Also starts disabled until updateDirty marks the application dirty; it adds an accelerator
     * and an icon and runs save().
     */
    private class SaveAction extends ConfigurationAction {
        //------------------------------------------------------------------------
        //  Constructors
        //------------------------------------------------------------------------
        public SaveAction() {
            super();
            super.setEnabled(false);
            setAccelerator(Bundle.getInstance().getKeyStroke("Action.SaveAccelerator"));
            setIcon(Bundle.getInstance().getIcon("Action.SaveIcon"));
            setText(Bundle.getInstance().getString("Action.SaveText"));
            setMnemonic(Bundle.getInstance().getCharacter("Action.SaveMnemonic"));
        }
        
        //------------------------------------------------------------------------
        //  ActionListener
        //------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {
            save();
        }
    }

    /**
     * Only supplies the View menu's label and mnemonic.
     */
    private class ViewMenuAction extends ConfigurationAction {
        //------------------------------------------------------------------------
        //  Constructors
        //------------------------------------------------------------------------
        public ViewMenuAction() {
            super();
            setMnemonic(Bundle.getInstance().getCharacter("Action.ViewMenuMnemonic"));
            setText(Bundle.getInstance().getString("Action.ViewMenuText"));
        }
    }

    /**
     * Only supplies the Window menu's label and mnemonic.
     */
    private class WindowMenuAction extends ConfigurationAction {
        //------------------------------------------------------------------------
        //  Constructors
        //------------------------------------------------------------------------
        public WindowMenuAction() {
            super();
            setMnemonic(Bundle.getInstance().getCharacter("Action.WindowMenuMnemonic"));
            setText(Bundle.getInstance().getString("Action.WindowMenuText"));
        }
    }

    /**
     * Reads serialized Properties from standard input for as long as the stream lasts, handing
     * each to the event thread as an InputCommand; the loop ends at the first error, such as end
     * of stream or a rejected class, which is printed.
     */
    private class InputThread extends Thread {
        public InputThread() {
            super();
        }
        
        public void run() {
            try {
                while (true) {
                    Properties properties;
                    // Each read builds a new filtered ObjectInputStream, so the sender must write
                    // a fresh stream header before every object.
                    properties = readProperties(System.in);
                    // Work goes to the event thread because the command shows frames and calls
                    // editors, which Swing expects on that thread.
                    SwingUtilities.invokeLater(new InputCommand(properties));
                }
            }
            catch (java.lang.Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Executes one command from standard input on the event thread. When cfg.target is this
     * class's full name, cfg.command "activate" shows every frame and "open" opens cfg.open.
     * Otherwise the target is compared with each editor's Class.toString, such as "class
     * a.b.Editor", and only the first match gets the whole table through exec. All errors are
     * swallowed.
     */
    private class InputCommand implements java.lang.Runnable {
        private Properties properties;

        public InputCommand(Properties properties) {
            super();
            this.properties = properties;
        }
        
        public void run() {
            try {
                String target = (properties != null) ? properties.getProperty("cfg.target") : null;
                if (target != null && target.equals("com.tibco.cfg.client.ConfigurationManager")) {
                    String command;
                    if ((command = properties.getProperty("cfg.command")) != null) {
                        if (command.equals("activate")) {
                            for (int i = 0; i < frames.size(); i += 1) {
                                ((ConfigurationFrame)frames.get(i)).show();
                            }
                        }
                        else if (command.equals("open")) {
                            String cfgOpen;
                            if ((cfgOpen = properties.getProperty("cfg.open")) != null) {
                                GlobalName name = new GlobalName(cfgOpen);
                                open(name);
                            }
                        }
                    }
                }
                else if (target != null) {
                    Vector services = ConfigurationManager.this.services;
                    for (int i = 0; i < services.size(); i += 1) {
                        ConfigurationEditor editor;
                        editor = ((ConfigurationServices)services.elementAt(i)).getEditor();
                        if (target.equals(editor.getClass().toString())) {
                            editor.exec(properties);
                            break;
                        }
                    }
                }
            }
            catch (java.lang.Throwable t) {
            }
        }
    }

    /**
     * With false, exit(int) no longer ends the JVM, even on startup failures; checkGraphics still
     * calls System.exit directly.
     */
    public static void setSystemExitOnExit(boolean systemExitOnExit) {
        ConfigurationManager.systemExitOnExit = systemExitOnExit;
    }

    public static boolean getSystemExitOnExit() {
        return ConfigurationManager.systemExitOnExit;
    }

    /**
     * The exit path here that honours systemExitOnExit; with the flag false it returns and the
     * caller carries on.
     */
    static void exit(int status) {
        if (getSystemExitOnExit()) {
            System.exit(status);
        }
    }

}
