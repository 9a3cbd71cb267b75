/*
 * Connects one editor to the console. The constructor registers these services with the
 * ConfigurationManager; initialize then listens to the editor's property changes and calls
 * editor.initialize. Changes to the editor's component, menu bar, tool bar and status bar are
 * forwarded to the frame showing it, while title and icon changes refresh every editor's contents
 * and dock actions. The class also keeps the frame bounds in the user's preferences, creates this
 * editor's own contents and dock actions on demand, and passes session data from the Context
 * through. Its property listeners are separate from the editor's.
 */
package com.tibco.cfg.client;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * The link between the console and one configuration editor: it hands the editor the session
 * data and the shared actions, and shows the editor's component, menu bar, tool bar and status
 * bar in the frame that displays it.
 */
public class ConfigurationServices {

    private final ConfigurationEditor editor;
    /**
     * Marks the services of the main frame; getBounds uses it to offset the frames of the other
     * editors.
     */
    private final boolean first;
    /**
     * Null while the editor is not shown; setFrame changes it.
     */
    private ConfigurationFrame frame;
    /**
     * The contents and dock actions belong to this editor, are created on demand by getAction, and
     * stay null until then.
     */
    private ContentsAction contentsAction;
    private DockAction dockAction;
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Creates the services of an editor and registers them with the console. The first services
     * are the ones shown in the main frame.
     */
    public ConfigurationServices(ConfigurationEditor editor, boolean first) {
        this.editor = editor;
        this.first = first;
        // Registration happens in the constructor, so creating the services adds the editor to the
        // console.
        ConfigurationManager.getInstance().addEditor(this);
    }

    /**
     * Initializes the editor with these services and follows its property changes.
     */
    void initialize() {
        // The listener is added before editor.initialize, so the title, component and bars that
        // the editor sets during initialize are already seen.
        editor.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                editorChanged(event);
            }
        });
        editor.initialize(this);
    }

    private void editorChanged(PropertyChangeEvent event) {
        String name = event.getPropertyName();
        Object value = event.getNewValue();
        if (ConfigurationEditor.DIRTY_PROPERTY.equals(name)) {
            // Dirty changes are passed on whether or not there is a frame.
            ConfigurationManager.getInstance().updateDirty();
        }
        else if (frame == null) {
            // Without a frame, only title and icon changes have an effect, by refreshing the
            // actions; component and bar changes are not forwarded.
            if (ConfigurationEditor.TITLE_PROPERTY.equals(name)
                || ConfigurationEditor.TITLE_ICON_PROPERTY.equals(name)
                || ConfigurationEditor.CONTENTS_ICON_PROPERTY.equals(name)) {
                updateActions();
            }
        }
        else if (ConfigurationEditor.COMPONENT_PROPERTY.equals(name)) {
            // The new value must be of the type cast here for the matching property name.
            frame.setComponent((Component)value, true);
        }
        else if (ConfigurationEditor.MENU_BAR_PROPERTY.equals(name)) {
            frame.setMenuBar((ConfigurationMenuBar)value, true);
        }
        else if (ConfigurationEditor.STATUS_BAR_PROPERTY.equals(name)) {
            frame.setStatusBar((ConfigurationStatusBar)value, true);
        }
        else if (ConfigurationEditor.TOOL_BAR_PROPERTY.equals(name)) {
            frame.setToolBar((ConfigurationToolBar)value, true);
        }
        else if (ConfigurationEditor.TITLE_PROPERTY.equals(name)
                 || ConfigurationEditor.TITLE_ICON_PROPERTY.equals(name)
                 || ConfigurationEditor.CONTENTS_ICON_PROPERTY.equals(name)) {
            frame.updateTitleBar();
            updateActions();
        }
    }

    /**
     * Refreshes the contents and dock actions of every editor after a title, icon or frame change.
     */
    private static void updateActions() {
        // Walks the services of every editor, because one editor's title or icon appears in the
        // other editors' contents and dock actions.
        Vector services = ConfigurationManager.getInstance().getServices();
        for (int i = 0; i < services.size(); i += 1) {
            ConfigurationServices s = (ConfigurationServices)services.get(i);
            if (s.contentsAction != null) {
                s.contentsAction.update();
            }
            if (s.dockAction != null) {
                s.dockAction.update();
            }
        }
    }

    public ConfigurationEditor getEditor() {
        return editor;
    }

    public boolean isEditorDirty() {
        return editor.isDirty();
    }

    public String getTitle() {
        String title = editor.getTitle();
        // A null editor title falls back to the bundle's default; the two icon getters below do
        // the same.
        return (title != null) ? title : Bundle.getInstance().getString("ConfigurationEditor.DefaultTitle");
    }

    public ImageIcon getTitleIcon() {
        ImageIcon icon = editor.getTitleIcon();
        return (icon != null) ? icon : Bundle.getInstance().getIcon("ConfigurationEditor.DefaultTitleIcon");
    }

    public ImageIcon getContentsIcon() {
        ImageIcon icon = editor.getContentsIcon();
        return (icon != null) ? icon : Bundle.getInstance().getIcon("ConfigurationEditor.DefaultContentsIcon");
    }

    /**
     * Returns the frame that shows this editor, or null while it is not shown.
     */
    public JFrame getFrame() {
        return frame;
    }

    void setFrame(ConfigurationFrame frame) {
        this.frame = frame;
        if (contentsAction != null) {
            // The contents action is told about the new frame before all the actions are
            // refreshed.
            contentsAction.setFrame(frame);
        }
        updateActions();
    }

    /**
     * Returns the frame to show this editor in when it has none of its own: the main frame.
     */
    public JFrame getConfigurationFrame() {
        Vector frames = ConfigurationManager.getInstance().getFrames();
        // The first frame the manager lists counts as the main frame; the result is null when
        // there are none.
        return frames.isEmpty() ? null : (JFrame)frames.get(0);
    }

    /**
     * Returns the bounds for a new frame of this editor: the ones kept in the user's preferences,
     * else a frame of 3/4 of the screen, centred for the first editor and moved down and right
     * for the others.
     */
    public Rectangle getBounds() {
        // The preference is stored as "x,y,width,height", as written by updatePrefs.
        String value = Context.getInstance().getPreference(getPreferenceKey());
        if (value != null) {
            try {
                StringTokenizer tokens = new StringTokenizer(value, ",");
                return new Rectangle(
                    Integer.parseInt(tokens.nextToken().trim()),
                    Integer.parseInt(tokens.nextToken().trim()),
                    Integer.parseInt(tokens.nextToken().trim()),
                    Integer.parseInt(tokens.nextToken().trim()));
            }
            catch (RuntimeException e) {
            }
        }
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // For example, a 1600x1200 screen gives 1200x900 at (200,150), or at (224,174) for an
        // editor that is not first.
        Rectangle bounds = new Rectangle(screen.width * 3 / 4, screen.height * 3 / 4);
        bounds.x = (screen.width - bounds.width) / 2;
        bounds.y = (screen.height - bounds.height) / 2;
        if (!first) {
            bounds.translate(24, 24);
        }
        return bounds;
    }

    /**
     * Keeps the bounds of this editor's frame in the user's preferences.
     */
    public void updatePrefs() {
        if (frame != null) {
            Rectangle r = frame.getBounds();
            // Written in the same comma-separated form that getBounds reads.
            Context.getInstance().setPreference(getPreferenceKey(), r.x + "," + r.y + "," + r.width + "," + r.height);
        }
    }

    private String getPreferenceKey() {
        String name = editor.getClass().getName();
        // The key is the simple class name plus "Bounds", for example "RepositoryManagerBounds",
        // so editors of the same class share one key.
        return name.substring(name.lastIndexOf('.') + 1) + "Bounds";
    }

    /**
     * Returns the action of the given name: this editor's own contents and dock actions, or the
     * console's shared ones.
     */
    public ConfigurationAction getAction(String name) {
        if ("contentsAction".equals(name)) {
            // Created once per services object, and the current frame is passed to it at once;
            // later calls return the same instance.
            if (contentsAction == null) {
                contentsAction = new ContentsAction(this);
                contentsAction.setFrame(frame);
            }
            return contentsAction;
        }
        if ("dockAction".equals(name)) {
            if (dockAction == null) {
                dockAction = new DockAction(this);
            }
            return dockAction;
        }
        // Every other name goes to the console's shared actions.
        return ConfigurationManager.getInstance().getAction(name);
    }

    /**
     * Lists a window of the editor in the Window menu.
     */
    public void registerWindow(Window window) {
        ((WindowsAction)ConfigurationManager.getInstance().getAction("windowsAction")).registerWindow(window);
    }

    public RepoClient getRepository() {
        try {
            // Any failure is printed and returned as null, so callers must handle null; the next
            // two getters behave the same way.
            return Context.getInstance().getClient();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public InstanceInfo getRepositoryInfo() {
        try {
            return Context.getInstance().getInfo();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getUserName() {
        return Context.getInstance().getName();
    }

    public String getUserDomain() {
        return Context.getInstance().getDomain();
    }

    public String getPassword() {
        return Context.getInstance().getPassword();
    }

    /**
     * Returns the user's authentication statement, or null when there is none.
     */
    public Object getAuthentication() {
        try {
            return Context.getInstance().getAuthentication();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Properties getProperties() {
        return ConfigurationManager.getInstance().getProperties();
    }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        // Only listeners registered on these services are notified; the editor's own listeners are
        // separate.
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removeAllPropertyChangeListeners() {
        // Removes each listener from a snapshot array, so removing them does not disturb the loop.
        PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
        for (int i = 0; i < listeners.length; i += 1) {
            propertyChangeSupport.removePropertyChangeListener(listeners[i]);
        }
    }
}
