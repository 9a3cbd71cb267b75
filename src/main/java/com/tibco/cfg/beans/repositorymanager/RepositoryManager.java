/*
 * Builds the repository manager editor: a tree of repository servers and their instances on the
 * left, a properties table for the selected node on the right, and the actions, menus and tool bar
 * around them. initialize wires up the views and actions and then starts a query. query discovers
 * instances on a background thread and passes the results to the event thread, where fillLocal,
 * fillRemote and fillServer rebuild the tree nodes through the tree model. Every selection goes
 * through showItem, which records the selected item, points every action at it and refills the
 * table through addGroup. The factory is built lazily and destroyed by terminate or requery.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationAction;
import com.tibco.cfg.client.ConfigurationBorder;
import com.tibco.cfg.client.ConfigurationEditor;
import com.tibco.cfg.client.ConfigurationErrorPane;
import com.tibco.cfg.client.ConfigurationManager;
import com.tibco.cfg.client.ConfigurationMenu;
import com.tibco.cfg.client.ConfigurationMenuBar;
import com.tibco.cfg.client.ConfigurationServices;
import com.tibco.cfg.client.ConfigurationStatusBar;
import com.tibco.cfg.client.ConfigurationToolBar;
import com.tibco.cfg.utils.UIUtils;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The repository manager editor: a tree of the local and remote repository servers with their
 * instances, the properties of the selected one, and actions to create, clone, edit and delete
 * instances.
 */
public class RepositoryManager extends ConfigurationEditor {

    /**
     * Factory used for the remote server list and by the actions; built on demand by getFactory
     * and destroyed by terminate and requery, with null meaning none has been built yet.
     */
    private RepoFactory mFactory;
    private DefaultMutableTreeNode mRoot;
    private DefaultTreeModel mTreeModel;
    private JTree mTreeView;
    private PropertiesModel mPropertiesModel;
    private JSplitPane mSplitter;
    /**
     * Node for the local instances; once fillLocal creates it, it stays at index 0 of the root,
     * and fillRemote never removes it.
     */
    private ServerItem mLocalServer;
    /**
     * Item whose properties are shown and at which every action points; only showItem assigns it.
     */
    private Item mSelected;
    /**
     * Order matters: the tool bar adds every action except the last one.
     */
    private RepositoryManagerAction[] mActions;
    private EditAction mEditAction;

    public void initialize (ConfigurationServices services) {
        super.initialize (services);
        Bundle b = Bundle.getInstance ();
        setContentsIcon (b.getIcon ("ContentsIcon"));
        setTitle (b.getString ("Title"));
        setTitleIcon (b.getIcon ("TitleIcon"));

        mRoot = new DefaultMutableTreeNode ();
        mTreeModel = new DefaultTreeModel (mRoot);
        mTreeView = new JTree (mTreeModel);
        // Hiding the root makes the servers appear as top-level nodes, and root handles let them
        // still be expanded.
        mTreeView.setRootVisible (false);
        mTreeView.setShowsRootHandles (true);
        mTreeView.setCellRenderer (new DefaultTreeCellRenderer () {
            public Component getTreeCellRendererComponent (JTree tree, Object value, boolean sel,
                    boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);
                // The item's own icon replaces the default folder or leaf icon only when it has
                // one.
                if (value instanceof Item && ((Item) value).getIcon () != null)
                    setIcon (((Item) value).getIcon ());
                return this;
            }
        });
        mTreeView.addTreeSelectionListener (new TreeSelectionListener () {
            public void valueChanged (TreeSelectionEvent e) {
                // Both user clicks and select end up here; a cleared selection or a node that is
                // not an Item passes null, which clears the actions and the table.
                TreePath path = mTreeView.getSelectionPath ();
                Object last = (path != null) ? path.getLastPathComponent () : null;
                showItem ((last instanceof Item) ? (Item) last : null);
            }
        });
        mTreeView.addMouseListener (new MouseAdapter () {
            // Both press and release are handled because platforms differ in which one is the
            // popup trigger; showContextMenu checks isPopupTrigger itself.
            public void mousePressed (MouseEvent e) { showContextMenu (e); }
            public void mouseReleased (MouseEvent e) { showContextMenu (e); }
        });

        mPropertiesModel = new PropertiesModel ();
        JTable table = new JTable (mPropertiesModel);
        table.setDefaultRenderer (Object.class, new DefaultTableCellRenderer () {
            public Component getTableCellRendererComponent (JTable t, Object value, boolean sel,
                    boolean focus, int row, int column) {
                super.getTableCellRendererComponent (t, value, sel, focus, row, column);
                // The renderer component is reused for every cell, so the plain font has to be set
                // back for rows that are not headings.
                setFont (value instanceof PropertiesModel.Heading ? t.getFont ().deriveFont (Font.BOLD) : t.getFont ());
                return this;
            }
        });
        mSplitter = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, new JScrollPane (mTreeView), new JScrollPane (table));

        JPanel panel = new JPanel (new BorderLayout ());
        panel.setBorder (new ConfigurationBorder ());
        panel.add (mSplitter, BorderLayout.CENTER);
        setComponent (panel);

        // Actions start with no item; showItem gives them the current one later.
        QueryAction queryAction = new QueryAction (this, null);
        BrowseAction browseAction = new BrowseAction (this, null);
        CreateAction createAction = new CreateAction (this, null);
        CloneAction cloneAction = new CloneAction (this, null);
        DeleteAction deleteAction = new DeleteAction (this, null);
        mEditAction = new EditAction (this, null);
        AboutAction aboutAction = new AboutAction (this, null);
        mActions = new RepositoryManagerAction[] { queryAction, browseAction, createAction,
                cloneAction, deleteAction, mEditAction, aboutAction };

        ConfigurationMenuBar menuBar = new ConfigurationMenuBar ();
        ConfigurationMenu fileMenu = menuBar.add (services.getAction ("fileMenuAction"));
        fileMenu.add (services.getAction ("closeAction"));
        fileMenu.add (services.getAction ("exitAction"));
        ConfigurationMenu serverMenu = menuBar.add (new ServerMenuAction (this, null));
        serverMenu.add (queryAction);
        serverMenu.add (browseAction);
        serverMenu.add (createAction);
        // The Instance menu comes from a bare action that has only its text set.
        ConfigurationAction instanceMenuAction = new ConfigurationAction ();
        instanceMenuAction.setText (b.getString ("InstanceMenuAction.Text"));
        ConfigurationMenu instanceMenu = menuBar.add (instanceMenuAction);
        instanceMenu.add (cloneAction);
        instanceMenu.add (deleteAction);
        instanceMenu.add (mEditAction);
        ConfigurationMenu windowMenu = menuBar.add (services.getAction ("windowMenuAction"));
        windowMenu.add (services.getAction ("contentsAction"));
        windowMenu.add (services.getAction ("dockAction"));
        windowMenu.add (services.getAction ("windowsAction"));
        ConfigurationMenu helpMenu = menuBar.add (services.getAction ("helpMenuAction"));
        helpMenu.add (aboutAction);
        setMenuBar (menuBar);

        ConfigurationToolBar toolBar = new ConfigurationToolBar ();
        // Stops one short of the end so that aboutAction, the last entry, stays off the tool bar.
        for (int i = 0; i < mActions.length - 1; i++)
            toolBar.add (mActions[i]);
        toolBar.add (services.getAction ("contentsAction"));
        setToolBar (toolBar);

        setStatusBar (new ConfigurationStatusBar ());

        // The first query lists both local and remote servers; it runs in the background, so the
        // tree is still empty when initialize returns.
        query (true, true);
    }

    public void terminate () {
        if (mFactory != null) {
            mFactory.destroy ();
            mFactory = null;
        }
        super.terminate ();
    }

    //------------------------------------------------------------------------
    //  Accessors used by the actions and dialogs
    //------------------------------------------------------------------------

    Properties getProperties () {
        return getServices ().getProperties ();
    }

    /**
     * Returns the factory for instance management, built from the current properties on first
     * use.
     */
    RepoFactory getFactory () {
        // Built from the properties as they are on the first call; later changes to the properties
        // take effect only after requery drops this factory.
        if (mFactory == null)
            mFactory = new RepoFactory (getProperties ());
        return mFactory;
    }

    JTree getTreeView () {
        return mTreeView;
    }

    JSplitPane getSplitter () {
        return mSplitter;
    }

    EditAction getEditAction () {
        return mEditAction;
    }

    //------------------------------------------------------------------------
    //  Queries
    //------------------------------------------------------------------------

    /**
     * Lists the servers and their instances again on a background thread: the local instances
     * when local is true, the remote servers when remote is true. The other part of the tree is
     * kept.
     */
    void query (final boolean local, final boolean remote) {
        // When the configured instance filter is "local", remote servers are skipped even if the
        // caller asked for them.
        final boolean doRemote = remote && !"local".equals (getProperties ().getProperty ("repoFactory.instanceFilter"));
        // For example, local true with remote skipped picks "Status.QueryingLocal", and local true
        // with remote queried picks "Status.Querying".
        String key = (local && doRemote) ? "Status.Querying" : (local ? "Status.QueryingLocal" : "Status.QueryingRemote");
        final ConfigurationStatusBar statusBar = getStatusBar ();
        // This message stays until the removeStatus call on the event thread below.
        final Object status = statusBar.addStatus (ConfigurationStatusBar.INFO_TYPE, Bundle.getInstance ().getString (key), 0);
        new Thread (new Runnable () {
            public void run () {
                InstanceInfo[] locals = null;
                ServerInfo[] servers = null;
                Throwable error = null;
                // Both discoveries share one try, so a failure in local discovery means remote
                // servers are never asked; catching Throwable guarantees the status message is
                // still removed.
                try {
                    if (local)
                        locals = discoverLocal ();
                    if (doRemote)
                        servers = getFactory ().getKnownServers ();
                } catch (Throwable t) {
                    error = t;
                }
                // Final copies let the event-thread runnable read the results.
                final InstanceInfo[] l = locals;
                final ServerInfo[] s = servers;
                final Throwable e = error;
                // All tree and status changes are made on the event thread.
                SwingUtilities.invokeLater (new Runnable () {
                    public void run () {
                        statusBar.removeStatus (status);
                        // When a discovery failed, its result is null and that part of the tree is
                        // left as it was.
                        if (local && l != null)
                            fillLocal (l);
                        if (doRemote && s != null)
                            fillRemote (s);
                        if (e != null)
                            statusBar.addStatus (ConfigurationStatusBar.ERROR_TYPE, e.toString (), 5000);
                    }
                });
            }
        }, "RepositoryManager.query").start ();
    }

    /**
     * Drops the factory, so that changed discovery settings take effect, and queries again.
     */
    void requery (boolean local, boolean remote) {
        // Destroying the factory first means the next getFactory call rebuilds it from the current
        // properties.
        if (mFactory != null) {
            mFactory.destroy ();
            mFactory = null;
        }
        query (local, remote);
    }

    /**
     * Lists the local instances again, at once.
     */
    void requeryLocal () throws RepoException {
        // Runs on the caller's thread, and discovery errors propagate to the caller.
        fillLocal (discoverLocal ());
    }

    /**
     * True once the local server is in the tree.
     */
    boolean hasLocal () {
        return mLocalServer != null;
    }

    private InstanceInfo[] discoverLocal () throws RepoException {
        // The shared properties are used as defaults, so the filter is overridden in this copy
        // only.
        Properties properties = new Properties (getProperties ());
        properties.setProperty ("repoFactory.instanceFilter", "local");
        // A separate short-lived factory does local discovery so that mFactory is not touched; the
        // finally block always destroys it.
        RepoFactory factory = new RepoFactory (properties);
        try {
            return factory.getKnownInstances ();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw (e instanceof RepoException) ? (RepoException) e : new RepoException (e);
        } finally {
            factory.destroy ();
        }
    }

    private void fillLocal (InstanceInfo[] infos) {
        // The local node is created once and inserted through the model so that the tree view is
        // notified.
        if (mLocalServer == null) {
            mLocalServer = new ServerItem (this, null);
            mTreeModel.insertNodeInto (mLocalServer, mRoot, 0);
        }
        fillServer (mLocalServer, infos);
        // When nothing is selected, for example after the first query, the local server becomes
        // the selection.
        if (mSelected == null)
            select (mLocalServer);
    }

    private void fillRemote (ServerInfo[] servers) {
        // Iterates backwards because each removal shifts the later children down.
        for (int i = mRoot.getChildCount () - 1; i >= 0; i--) {
            if (mRoot.getChildAt (i) != mLocalServer)
                mTreeModel.removeNodeFromParent ((ServerItem) mRoot.getChildAt (i));
        }
        for (int i = 0; i < servers.length; i++) {
            ServerItem server = new ServerItem (this, servers[i]);
            mTreeModel.insertNodeInto (server, mRoot, mRoot.getChildCount ());
            fillServer (server, servers[i].getInstances ());
        }
        // A selected node that was removed is no longer under mRoot, so the selection is cleared.
        if (mSelected != null && mSelected.getRoot () != mRoot)
            select (null);
    }

    private void fillServer (ServerItem server, InstanceInfo[] infos) {
        // Must be read before the children are removed, because afterwards the selected instance
        // has no parent.
        boolean selectedHere = mSelected != null && mSelected.getParent () == server;
        // Removes the first child until none remain, always through the model so the view stays in
        // step.
        while (server.getChildCount () > 0)
            mTreeModel.removeNodeFromParent ((InstanceItem) server.getChildAt (0));
        if (infos != null) {
            // Sorts a copy, so the caller's array keeps its order.
            InstanceInfo[] sorted = infos.clone ();
            Arrays.sort (sorted, new Comparator () {
                public int compare (Object a, Object b) {
                    // Sorts by instance name, ignoring case, so "Alpha" comes before "beta";
                    // String.valueOf turns a missing name into "null" instead of throwing.
                    return String.valueOf (((InstanceInfo) a).getProperty ("instanceName"))
                            .compareToIgnoreCase (String.valueOf (((InstanceInfo) b).getProperty ("instanceName")));
                }
            });
            for (int i = 0; i < sorted.length; i++)
                mTreeModel.insertNodeInto (new InstanceItem (this, server, sorted[i]), server, server.getChildCount ());
        }
        mTreeView.expandPath (new TreePath (server.getPath ()));
        // The selected instance node has been replaced, so the selection moves to its server; for
        // example, a selected local instance leaves the local server selected after a refresh.
        if (selectedHere)
            select (server);
    }

    //------------------------------------------------------------------------
    //  Selection
    //------------------------------------------------------------------------

    /**
     * Selects an item in the tree, shows its properties and points every action at it.
     */
    void select (Item item) {
        if (item == null)
            mTreeView.clearSelection ();
        else
            mTreeView.setSelectionPath (new TreePath (item.getPath ()));
        // Called directly as well, because the tree fires a selection event only when the path
        // changes; showItem rebuilds its state from scratch each time.
        showItem (item);
    }

    private void showItem (Item item) {
        mSelected = item;
        // Every action gets the item, including null, so each one can enable or disable itself.
        for (int i = 0; i < mActions.length; i++)
            mActions[i].setItem (item);
        mPropertiesModel.empty ();
        Bundle b = Bundle.getInstance ();
        if (item instanceof InstanceItem) {
            InstanceInfo info = ((InstanceItem) item).getInfo ();
            // The same key list splits an instance's properties into two groups: General takes the
            // keys outside the list, and Type takes the keys inside it.
            List type = Arrays.asList (new String[] { "instanceType", "fileType" });
            addGroup ("InstanceGroup.Key.General", "InstanceInfo.Key.", info, null, type, false, false);
            addGroup ("InstanceGroup.Key.Type", "InstanceInfo.Key.", info, null, type, true, false);
        } else if (item instanceof ServerItem) {
            ServerInfo info = ((ServerItem) item).getInfo ();
            // A server without info is the local node, so it shows only the local instance
            // directory, which defaults to ".".
            if (info == null) {
                mPropertiesModel.addHeading (b.getString ("LocalGroup.Key.General"));
                mPropertiesModel.add (b.getString ("LocalInfo.Key.repoFactory.localInstanceDir"),
                        getProperties ().getProperty ("repoFactory.localInstanceDir", "."));
            } else {
                // General takes every server key that does not start with one of these prefixes.
                addGroup ("ServerGroup.Key.General", "ServerInfo.Key.", info, "hawk|isHawk|secure|isSecurity|instanceMgmt|instanceDiscovery", null, false, false);
                // The returned flag is passed to the next call, so the factory's rv and http
                // settings join this Management heading instead of getting a second one.
                boolean headed = addGroup ("ServerGroup.Key.Management", "ServerInfo.Key.", info, "instanceMgmt|instanceDiscovery", null, true, false);
                addGroup ("ServerGroup.Key.Management", "RepoFactoryInfo.Key.", getProperties (), "repoFactory\\.(rv|http)", null, true, headed);
                addGroup ("ServerGroup.Key.Hawk", "ServerInfo.Key.", info, "hawk|isHawk", null, true, false);
                addGroup ("ServerGroup.Key.Security", "ServerInfo.Key.", info, "secure|isSecurity", null, true, false);
            }
        }
    }

    /**
     * Adds a heading and the properties of a group: the keys that start with one of the prefixes
     * (a regular expression) or are in the list, or, when include is false, all other keys.
     * Properties the bundle has no label for are left out of the filtered groups. The heading is
     * added before the first property, unless headed is true; returns whether it is there.
     */
    private boolean addGroup (String headingKey, String labelPrefix, Properties props, String prefixes,
            List keys, boolean include, boolean headed) {
        Bundle b = Bundle.getInstance ();
        List names = new ArrayList (props.stringPropertyNames ());
        Collections.sort (names);
        for (int i = 0; i < names.size (); i++) {
            String key = (String) names.get (i);
            // matches needs the whole key to match, so "(prefixes).*" works as a prefix test; for
            // example, "hawkDomain" matches "(hawk|isHawk).*".
            boolean member = (prefixes != null && key.matches ("(" + prefixes + ").*"))
                    || (keys != null && keys.contains (key));
            // In include mode only members are kept, and otherwise only non-members are kept.
            if (member != include)
                continue;
            String label = label (labelPrefix + key);
            // Filtered groups and factory properties leave out keys with no label, while the other
            // groups show the raw key; for example, an unlabelled instance key "foo" appears as
            // "foo" under General.
            if (label == null && (include || labelPrefix.startsWith ("RepoFactory")))
                continue;
            // The heading is added once, and only when at least one property follows it.
            if (!headed) {
                mPropertiesModel.addHeading (b.getString (headingKey));
                headed = true;
            }
            mPropertiesModel.add (label != null ? label : key, props.getProperty (key));
        }
        return headed;
    }

    private static String label (String key) {
        try {
            // A missing key yields null instead of an exception, which lets addGroup test whether
            // a label exists.
            return Bundle.getInstance ().getString (key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private void showContextMenu (MouseEvent e) {
        if (!e.isPopupTrigger ())
            return;
        TreePath path = mTreeView.getPathForLocation (e.getX (), e.getY ());
        // Popup triggers over empty space or over non-Item nodes are ignored.
        if (path == null || !(path.getLastPathComponent () instanceof Item))
            return;
        Item item = (Item) path.getLastPathComponent ();
        // Selecting the node first points the actions in the menu at it.
        select (item);
        JPopupMenu menu = new JPopupMenu ();
        item.contextMenu (menu);
        // The menu is shown only if the item added something to it.
        if (menu.getComponentCount () > 0)
            menu.show (e.getComponent (), e.getX (), e.getY ());
    }

    //------------------------------------------------------------------------
    //  Errors
    //------------------------------------------------------------------------

    /**
     * Shows an error of an operation on an item: {0} in the texts is the item's title, {1} the
     * error.
     */
    void handleOperationException (Item item, String summaryKey, String detailKey, Throwable t) {
        Bundle b = Bundle.getInstance ();
        // The text patterns see the item's title, or an empty string when there is no item, and
        // the error's toString.
        Object[] args = { (item != null) ? item.getTitle () : "", t.toString () };
        ConfigurationErrorPane.showDialog (getComponent (),
                MessageFormat.format (b.getString (summaryKey), args),
                MessageFormat.format (b.getString (detailKey), args), t);
    }

    void handleRepoOperationException (Item item, String summaryKey, String detailKey, RepoException e) {
        // RepoException errors are shown the same way as any other error.
        handleOperationException (item, summaryKey, detailKey, e);
    }

    //------------------------------------------------------------------------
    //  Layout helpers shared by the dialogs
    //------------------------------------------------------------------------

    static GridBagConstraints constrain (GridBagConstraints constraints, int x, int y, int w, int h,
            double weightx, double weighty, int anchor, int fill) {
        return ConfigurationManager.constrain (constraints, x, y, w, h, weightx, weighty, anchor, fill);
    }

    static void sizeButtons (JButton[] buttons) {
        UIUtils.sizeButtons (buttons);
    }

    static Component createSeparator () {
        return UIUtils.createSeparator ();
    }
}
