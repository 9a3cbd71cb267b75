/*
 * Keeps the console's single session and builds each layer from the one before it. getFactory
 * makes a RepoFactory from the manager's properties, getInfo picks the selected or default
 * instance through it, and getClient opens a client on that instance and attaches the dirty
 * watcher. Selecting another instance or dropping the factory calls release, which destroys the
 * client and clears the authentication, the dirty flag and the cached preferences, so all of these
 * are rebuilt on the next call. Preferences are read from the client's preferences node on first
 * access and written back by savePreferences without a commit. createInstance must run before
 * getInstance returns a session.
 */
package com.tibco.cfg.client;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoListener;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * The session of the console: the user, the repository factory, the selected instance and the
 * client opened on it, and the user's preferences. There is one Context per process.
 */
class Context {

    /** Client hint: open the instance for reading and writing. */
    static final int READ_WRITE_HINT = 3;

    /** Client hint: open the instance read-only. */
    static final int READ_ONLY_HINT = 2;

    /** Client hint: break the instance lock held by another client. */
    static final int FORCE_LOCK_HINT = 5;

    /**
     * Set only by createInstance; a second call replaces the session without releasing the old
     * one's client.
     */
    private static Context instance = null;

    /**
     * When false, getClient opens clients with a null user name.
     */
    private final boolean hasUser;
    /**
     * When false, getClient always returns null and preferences live only in memory.
     */
    private final boolean hasRepo;
    private String name;
    private String password;
    private RepoFactory factory;
    private InstanceInfo info;
    private RepoClient client;
    private Object authentication;
    /**
     * Read by getClient on its next open; after a successful forced open it is reset to
     * READ_WRITE_HINT, so a lock is broken only once.
     */
    private int clientHint = READ_WRITE_HINT;
    /**
     * Reset to false at the start of each open attempt and set to true when the attempt meets
     * InstanceLockedException.
     */
    private boolean clientLocked;
    /**
     * Set by DirtyWatcher on the first change event; cleared by clearDirty and release.
     */
    private boolean dirty;
    private boolean preferencesDirty;
    /**
     * Null means not loaded yet; loadPreferences fills it and release sets it back to null.
     */
    private Properties preferences;
    private boolean preferencesChanged;
    /**
     * One listener object, so release removes exactly the listener that watch added.
     */
    private final RepoListener dirtyWatcher = new DirtyWatcher();

    private Context(boolean hasUser, boolean hasRepo) {
        this.hasUser = hasUser;
        this.hasRepo = hasRepo;
    }

    static void createInstance(boolean hasUser, boolean hasRepo) {
        instance = new Context(hasUser, hasRepo);
    }

    static Context getInstance() {
        return instance;
    }

    boolean hasUser() {
        return hasUser;
    }

    boolean hasRepo() {
        return hasRepo;
    }

    String getName() {
        // A null or empty name falls back to the bundle default, so getPreferencesName always has
        // a user segment.
        return (name != null && name.length() > 0) ? name : Bundle.getInstance().getString("Context.DefaultName");
    }

    void setName(String name) {
        this.name = name;
    }

    String getDomain() {
        return Bundle.getInstance().getString("Context.DefaultDomain");
    }

    String getPassword() {
        return password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the repository factory, built from the console's properties on first use.
     */
    synchronized RepoFactory getFactory() {
        if (factory == null) {
            factory = new RepoFactory(ConfigurationManager.getInstance().getProperties());
        }
        return factory;
    }

    /**
     * Replaces the factory. Null drops the current one, so the next getFactory builds a new one
     * from the current properties.
     */
    synchronized void setFactory(RepoFactory factory) {
        // Passing the current factory again leaves it alive; any other value destroys the old one
        // first.
        if (this.factory != null && this.factory != factory) {
            this.factory.destroy();
        }
        this.factory = factory;
    }

    /**
     * Returns the selected instance or, when none is selected, the instance named by
     * repoFactory.defaultInstanceName and repoFactory.defaultInstanceType; null when there is none.
     */
    synchronized InstanceInfo getInfo() throws RepoException {
        // The default is looked up only while nothing is selected; a missing default name leaves
        // info null, and a failed lookup is retried on the next call.
        if (info == null) {
            Properties properties = ConfigurationManager.getInstance().getProperties();
            String defaultName = properties.getProperty("repoFactory.defaultInstanceName");
            if (defaultName != null && defaultName.length() > 0) {
                String defaultType = properties.getProperty("repoFactory.defaultInstanceType", InstanceInfo.TYPE_LOCAL_FILE);
                info = getFactory().getInstanceByName(defaultName, defaultType);
            }
        }
        return info;
    }

    synchronized void setInfo(InstanceInfo info) {
        // Selecting another instance releases the old client first, so client always belongs to
        // info.
        if (this.info != info) {
            release();
            this.info = info;
        }
    }

    int getClientHint() {
        return clientHint;
    }

    void setClientHint(int clientHint) {
        this.clientHint = clientHint;
    }

    /**
     * True when the last attempt to open the instance found it locked by another client.
     */
    boolean isClientLocked() {
        return clientLocked;
    }

    /**
     * Returns the client of the selected instance, opening it on first use with the current user,
     * password and client hint. When another client holds the instance lock, the instance is opened
     * read-only and the InstanceLockedException is thrown, so the caller may ask to break the lock
     * (hint 5) and call again. Returns null when the console runs without a repository.
     */
    synchronized RepoClient getClient() throws RepoException {
        if (!hasRepo) {
            return null;
        }
        // The cached client is reused unless the last open met the lock and the caller now asks to
        // force it. Example: hint 3 meets a lock, so clientLocked is true and a read-only client
        // is kept; later calls with hint 3 return that read-only client; after
        // setClientHint(FORCE_LOCK_HINT) this test fails and the instance is opened again.
        if (client != null && !(clientLocked && clientHint == FORCE_LOCK_HINT)) {
            return client;
        }
        // Drops the previous client together with the authentication and preferences read through
        // it.
        release();
        InstanceInfo info = getInfo();
        if (info == null) {
            throw new RepoException(Bundle.getInstance().getString("LoginDialog.QueryEmpty.Summary"));
        }
        String user = hasUser ? getName() : null;
        // A local copy, so the reset below tests the hint this open actually used.
        int hint = clientHint;
        clientLocked = false;
        try {
            client = getFactory().newClient(user, password, info, hint);
        }
        catch (InstanceLockedException e) {
            clientLocked = true;
            // The read-only fallback is stored and watched before the rethrow, so a caller that
            // catches the exception still has a working client.
            client = getFactory().newClient(user, password, info, READ_ONLY_HINT);
            watch(client);
            throw e;
        }
        if (hint == FORCE_LOCK_HINT) {
            clientHint = READ_WRITE_HINT;
        }
        watch(client);
        return client;
    }

    /**
     * Returns the authentication statement of the user for the selected instance, or null when
     * the instance does not use one.
     */
    synchronized Object getAuthentication() throws RepoException {
        if (authentication == null) {
            // May open a client; a null statement is asked for again on every call.
            RepoClient client = getClient();
            if (client != null) {
                authentication = client.getAuthStatement();
            }
        }
        return authentication;
    }

    /**
     * Drops the client and the authentication, discarding uncommitted changes.
     */
    synchronized void release() {
        if (client != null) {
            // Removed with the same root name and flag that watch used to add it.
            client.removeListener(new GlobalName("/"), dirtyWatcher, true);
            client.destroy();
            client = null;
        }
        authentication = null;
        dirty = false;
        preferences = null;
        preferencesChanged = false;
    }

    /**
     * Drops the client, the factory and the selected instance before the instances are queried
     * again.
     */
    synchronized void releaseRepo() {
        // The client is destroyed before the factory that made it.
        release();
        setFactory(null);
        info = null;
    }

    /**
     * True when the client has changes that are not committed.
     */
    boolean isDirty() {
        return dirty;
    }

    /**
     * Commits (true) or rolls back (false) the changes of the client.
     */
    void clearDirty(boolean commit) throws RepoException {
        // May open a client; if that open throws, dirty is not cleared.
        RepoClient client = getClient();
        if (client != null) {
            if (commit) {
                client.commit();
            }
            else {
                client.rollback();
            }
        }
        // Reached only when commit or rollback did not throw, so a failed commit leaves the
        // session dirty.
        dirty = false;
    }

    boolean isPreferencesDirty() {
        return preferencesDirty;
    }

    void setPreferencesDirty(boolean preferencesDirty) {
        this.preferencesDirty = preferencesDirty;
    }

    /**
     * Returns a preference of the user, or null when it is not set.
     */
    String getPreference(String key) {
        return loadPreferences().getProperty(key);
    }

    void setPreference(String key, String value) {
        Properties preferences = loadPreferences();
        // value must not be null, since equals is called on it; storing an equal value leaves
        // preferencesChanged false, so the next save writes nothing.
        if (!value.equals(preferences.getProperty(key))) {
            preferences.setProperty(key, value);
            preferencesChanged = true;
        }
    }

    /**
     * Writes the changed preferences to the user's preferences object in the repository, without
     * committing; the preferences then count as dirty.
     */
    void savePreferences() {
        if (!preferencesChanged) {
            return;
        }
        // Kept because getClient may call release, which nulls the field.
        Properties changed = this.preferences;
        try {
            RepoClient client;
            try {
                client = getClient();
            }
            finally {
                // getClient may release the preferences with the old client: the stored ones are
                // read again and the changes laid over them.
                if (this.preferences != changed) {
                    // Changed entries win over stored ones: stored {a=1,b=2} with changed {b=3}
                    // gives {a=1,b=3}.
                    loadPreferences().putAll(changed);
                }
                // Set again because release clears it; the changes stay pending if getClient
                // threw.
                preferencesChanged = true;
            }
            Properties preferences = this.preferences;
            // With no client or a read-only one (for example the lock fallback), the changes stay
            // pending and a later save retries.
            if (client != null && !client.isReadOnly()) {
                Assoc data = new Assoc();
                // The whole map is written and replaces the object's data, not only the changed
                // keys.
                Object[] keys = preferences.keySet().toArray();
                for (int i = 0; i < keys.length; i += 1) {
                    data.put((String)keys[i], preferences.getProperty((String)keys[i]));
                }
                GlobalName name = getPreferencesName();
                RepoNode node = findNode(client, name);
                if (node instanceof RepoObjectNode) {
                    ((RepoObjectNode)node).setData(data);
                }
                else {
                    // Missing directories are created from the top down before the object.
                    createParents(client, name.getParent());
                    client.createObject(name, data);
                }
                preferencesChanged = false;
                // Nothing is committed here; the dirty flag leaves the commit to the caller.
                setPreferencesDirty(true);
            }
        }
        catch (Throwable t) {
            // Failures are printed and swallowed; preferencesChanged stays true.
            t.printStackTrace();
        }
    }

    private Properties loadPreferences() {
        if (preferences == null) {
            preferences = new Properties();
            try {
                // Reads the field instead of calling getClient, so loading never opens a client;
                // without one the map starts empty and stays cached until release.
                RepoClient client = hasRepo ? this.client : null;
                RepoNode node = (client != null) ? findNode(client, getPreferencesName()) : null;
                if (node instanceof RepoObjectNode) {
                    Assoc data = ((RepoObjectNode)node).getData();
                    for (int i = 0; i < data.size(); i += 1) {
                        AssocPair pair = data.getNth(i);
                        // Values that are not strings are skipped.
                        if (pair.getValue() instanceof String) {
                            preferences.setProperty(pair.getName(), (String)pair.getValue());
                        }
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return preferences;
    }

    private GlobalName getPreferencesName() {
        return new GlobalName("/tibco/users/" + getDomain() + "/" + getName() + "/preferences");
    }

    private static RepoNode findNode(RepoClient client, GlobalName name) throws RepoException {
        try {
            // Only NodeNotFoundException becomes null; other repository errors reach the caller.
            return client.getNode(name, false, false, false, false);
        }
        catch (NodeNotFoundException e) {
            return null;
        }
    }

    private static void createParents(RepoClient client, GlobalName name) throws RepoException {
        // Stops at the root (depth 0) or at the first ancestor that exists. Example: for /a/b/c
        // with only /a present, the recursion stops at /a, then creates /a/b and then /a/b/c.
        if (name != null && name.depth() > 0 && findNode(client, name) == null) {
            createParents(client, name.getParent());
            client.createDirectory(name);
        }
    }

    private synchronized void watch(RepoClient client) {
        try {
            // Failures are printed and swallowed; the client then works without dirty tracking.
            client.addListener(new GlobalName("/"), dirtyWatcher, true);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Marks the session dirty on every change the client makes, and lets the manager update its
     * Save and Restore actions.
     */
    private class DirtyWatcher implements RepoListener {
        public void onNodeEvent(RepoEvent event) {
            // Only the first event after a clear triggers an update; later ones find the flag
            // already set.
            if (!dirty) {
                dirty = true;
                Runnable update = new Runnable() {
                    public void run() {
                        if (ConfigurationManager.getInstance() != null) {
                            ConfigurationManager.getInstance().updateDirty();
                        }
                    }
                };
                // Events may arrive off the event thread; the update runs inline on that thread
                // and is queued to it otherwise.
                if (SwingUtilities.isEventDispatchThread()) {
                    update.run();
                }
                else {
                    SwingUtilities.invokeLater(update);
                }
            }
        }
    }
}
