package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.client.ConfigurationAction;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoCommitListener;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoListener;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.accessibility.Accessible;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Provides a GUI to directly manipulate the contents of a Repository. This class
 * emulates a simplified version of the file system. A Repository contains a hierarchy of
 * directories. Each directory contains leaf nodes, which can be simple text or
 * byte array values, or object reference values. The names of all nodes in the
 * Repository begin with a slash ("/") character. Names may contain nested slash
 * ("/") characters.
 */
public class GenericEditor extends GenericEditorBase implements Accessible, Scrollable {

    /**
     * The name of the action to invoke to collapse the selected path in the
     * tree view of this editor.
     */
    public static final String COLLAPSE_ACTION = "collapseAction";
    /**
     * The name of the action to invoke to copy the selected paths in the tree
     * view of this editor to the clipboard.
     */
    public static final String COPY_ACTION = "copyAction";
    /**
     * The name of the action to invoke to copy the selected paths in the tree
     * view of this editor to the clipboard, and then delete them.
     */
    public static final String CUT_ACTION = "cutAction";
    /**
     * The name of the action to invoke to delete the selected paths from the
     * tree view of this editor.
     */
    public static final String DELETE_ACTION = "deleteAction";
    /**
     * The name of the action to invoke to edit the value of the selected path
     * in the tree view of this editor.
     */
    public static final String EDIT_ACTION = "editAction";
    /**
     * The name of the action to invoke to delete the subordinate paths of the
     * selected path in the tree view of this editor.
     */
    public static final String EMPTY_ACTION = "emptyAction";
    /**
     * The name of the action to invoke to expand the selected path in the tree
     * view of this editor.
     */
    public static final String EXPAND_ACTION = "expandAction";
    /**
     * The name of the action to invoke to expand all paths subordinate to the
     * selected path in the tree view of this editor.
     */
    public static final String EXPAND_ALL_ACTION = "expandAllAction";
    /**
     * The name of the action to invoke to export the selected paths in the tree
     * view of this editor to a local file.
     */
    public static final String EXPORT_ACTION = "exportAction";
    /**
     * The name of the action to invoke to import local file data into this
     * editor's repository.
     */
    public static final String IMPORT_ACTION = "importAction";
    /**
     * The name of the action to invoke to load the contents of a local file
     * into the selected paths in the tree view of this editor.
     */
    public static final String LOAD_FILE_ACTION = "loadFileAction";
    /**
     * The name of the action to invoke to create a new association child path,
     * subording to the selected path in the tree view of this editor.
     */
    public static final String NEW_ASSOCIATION_ACTION = "newAssociationAction";
    /**
     * The name of the action to invoke to create a new byte array node,
     * subordinate to the selected path in the tree view of this editor.
     */
    public static final String NEW_BYTE_ARRAY_ACTION = "newByteArrayAction";
    /**
     * The name of the action to invoke to create a new directory node,
     * subordinate to the selected path in the tree view of this editor.
     */
    public static final String NEW_DIRECTORY_ACTION = "newDirectoryAction";
    /**
     * The name of the action to invoke to create a new global name node,
     * subordinate to the selected path in the tree view of this editor.
     */
    public static final String NEW_GLOBAL_NAME_ACTION = "newGlobalNameAction";
    /**
     * The name of the action to invoke to create a new object node,
     * subordinate to the selected path in the tree view of this editor.
     */
    public static final String NEW_OBJECT_ACTION = "newObjectAction";
    /**
     * The name of the action to invoke to create a new string node,
     * subordinate to the selected path in the tree view of this editor.
     */
    public static final String NEW_STRING_ACTION = "newStringAction";
    /**
     * The name of the action to invoke to paste the contents of the clipboard
     * into the selected paths in the tree view of this editor.
     */
    public static final String PASTE_ACTION = "pasteAction";
    /**
     * The name of the action to invoke to save the selected paths in the tree
     * view of this editor to a local file.
     */
    public static final String SAVE_FILE_ACTION = "saveFileAction";

    /**
     * The name of the bound property to update when the dirty state of this
     * editor changes.
     */
    public static final String DIRTY_PROPERTY = "dirtyProperty";

    /**
     * The name of the bound property to update when the read-only state of this
     * editor changes.
     */
    public static final String READ_ONLY_PROPERTY = "readOnlyProperty";

    /**
     * Action instances keyed by the *_ACTION names; stays null until the first getAction call
     * builds all nineteen at once.
     */
    private Hashtable actions;
    private GlobalName actor;
    /**
     * One shared filter that permits every operation; every new editor starts with it until
     * setFilter replaces it.
     */
    private final static GenericEditorFilter defaultFilter;
    private boolean dirty;
    private GenericEditorFilter filter;
    private Internals internals;
    private boolean readOnly;
    /**
     * Repository fields are transient, so a deserialized editor shows no repository until
     * setRepository is called again.
     */
    private transient InstanceInfo repositoryInfo;
    private transient RepoClient repository;
    private GenericCellEditor cellEditor;
    private transient DefaultTreeModel treeModel;
    private GenericCellRenderer cellRenderer;
    private transient Item rootItem;
    private transient JTree treeView;
    private String userDomain;
    private String userName;

    static {
        defaultFilter = new GenericEditorFilter();
    }

    /**
     * Creates a new empty GenericEditor with no repository, and all
     * functionality enabled.
     */
    public GenericEditor() {
        // Any failure while building the tree is shown in an error dialog rather than thrown, so
        // construction always returns an editor object.
        try {
            setLayout(new BorderLayout());
            updateUI();
            dirty = false;
            filter = defaultFilter;
            internals = new Internals();
            readOnly = false;
            // The placeholder root must exist before the model and JTree are built, because both
            // are created around it.
            rootItem = new NullItem(this);
            treeModel = new DefaultTreeModel(rootItem);
            treeModel.addTreeModelListener(internals);
            // With asksAllowsChildren false, an item counts as a leaf only by its own isLeaf, not
            // by whether it allows children.
            treeModel.setAsksAllowsChildren(false);
            treeView = new JTree(treeModel);
            treeView.addMouseListener(internals);
            treeView.addTreeSelectionListener(internals);
            treeView.addTreeWillExpandListener(internals);
            treeView.setCellRenderer(cellRenderer = new GenericCellRenderer());
            treeView.setCellEditor(cellEditor = new GenericCellEditor(treeView, this, cellRenderer));
            treeView.setEditable(true);
            treeView.setInvokesStopCellEditing(true);
            // The root is hidden and its children shown with handles, so each name added through
            // addGlobalName looks like a top-level entry.
            treeView.setRootVisible(false);
            treeView.setShowsRootHandles(true);
            // The root is expanded by hand before the JTree fires any expansion events, so its
            // children are ready for the first paint; collapsing row 0 then leaves every top-level
            // entry closed.
            rootItem.willExpand();
            treeView.collapseRow(0);

            add(treeView, BorderLayout.CENTER);
        } catch (Throwable error) {
            handleGeneralException(error);
        }
    }

    /**
     * Adds a global name to this GenericEditor's tree. Associations of the added
     * names will be loaded as needed.
     * 
     * @param name the GlobalName to add to this editor.
     * @exception java.lang.NullPointerException if the name is null
     * @exception java.lang.NullPointerException if this editor's repository is
     *                null
     * @see #removeGlobalName
     */
    public void addGlobalName(GlobalName name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (repository == null) {
            throw new NullPointerException("repository");
        }
        try {
            RepoItem item = null;
            // Nodes that are neither directories nor objects give no item and are silently
            // skipped.
            RepoNode node = repository.getNode(name, false, false, false, false);
            if (node instanceof RepoDirNode) {
                // A name of depth zero is the repository root ("/"), which gets its own item type.
                if (name.depth() == 0) {
                    item = new RootItem(this, node);
                } else {
                    item = new DirItem(this, node);
                }
            } else if (node instanceof RepoObjectNode) {
                item = new ObjItem(this, node);
            }
            if (item != null) {
                // New entries are always appended after the existing top-level entries.
                treeModel.insertNodeInto(item, rootItem, rootItem.getChildCount());
            }
        } catch (Throwable error) {
            handleGeneralException(error);
        }
    }

    private void showContextMenu(MouseEvent event) {
        // Called on click, press and release because which one is the popup trigger depends on the
        // platform; only that event goes on.
        if (!event.isPopupTrigger()) return;
        if (treeView.getRowForLocation(event.getX(), event.getY()) == -1) return;

        // Any open edit is committed first so the menu acts on saved values.
        treeView.stopEditing();
        
        TreePath pathForLocation = treeView.getPathForLocation(event.getX(), event.getY());
        if (pathForLocation == null) {
            return;
        }
 
        Item lastPathComponent = (Item) pathForLocation.getLastPathComponent();
        
        if (lastPathComponent == null) {
            return;
        }  
        
        // The item under the cursor becomes the only selection, so menu actions apply to it and
        // not to an earlier multi-selection.
        treeView.getSelectionModel().clearSelection();
        treeView.addSelectionPath(pathForLocation);
        
        JPopupMenu menu = new JPopupMenu();
    	lastPathComponent.contextMenu(menu);
    	// Items may add no menu entries; an empty popup is not shown.
    	if (menu.getComponentCount() > 0) {
            menu.setLightWeightPopupEnabled(true);
            menu.show(event.getComponent(), event.getX(), event.getY());
    	}
    }

    /**
     * Cleans up this editor when it is no longer needed. This method should
     * always be called when disposing of an editor instance.
     * 
     * @see #isEditing
     * @see #prepareToRestore
     * @see #prepareToSave
     */
    public void destroy() {
        // Listeners registered in setRepository are removed from the old repository before the
        // reference is dropped.
        setRepository(null, repositoryInfo);
    }

    /**
     * Walks down from each top-level entry, matching one path segment per level against the last
     * segment of each loaded child. Only children already loaded in the tree are searched, so a
     * node under a collapsed or unloaded directory gives null. The first top-level entry whose
     * subtree matches the whole path wins.
     */
    @Override
    RepoItem findOpenNode(RepoNode target) {
    		String[] names = target.getName().getPathArray();
    		for (int i = 0, count = rootItem.getChildCount(); i < count; i++) {
    			Item rootChild = (Item) rootItem.getChildAt(i);
    			if (rootChild instanceof RepoItem) {
    				RepoItem item = (RepoItem) rootChild;
    				for (int j = 0; j < names.length; j++) {
    					String originalName = names[j];
    					boolean nameFound = false;
    					for (int k = 0, itemChildCount = item.getChildCount(); k < itemChildCount; k++) {
    						Item childAt = (Item) item.getChildAt(k);
    						if (childAt instanceof RepoItem) {
    							RepoItem child = (RepoItem) childAt;
    							String[] split = child.getGlobalName().getPathArray();
    							// Compares only the final segment, for example "c" for a child
    							// named "/a/b/c".
    							if(!split[split.length - 1].equals(originalName)) continue;
    							item = child;
    							nameFound = true;
    							break;
    						}
    					}
    					if (!nameFound) {
    						item = null;
    						break;
    					}
    				}
    				if (item != null) return item;
    			}
    		}
    		return null;
    }
    
    /**
     * Matches by node identity (==), not by name, across the whole tree in depth-first order; a
     * null target gives null.
     */
    private Item findItem(RepoNode target) {
        Item selectedItem = null;
        if (target != null) {
            Item item;
            for (Enumeration e = ((Item) treeModel.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) { 
                item = (Item) e.nextElement();
                if (item instanceof RepoItem && ((RepoItem) item).getNode() == target) {
                    selectedItem = item;
                    break;
                }
            }
        }
        return selectedItem;
    }

    /**
     * Prepare this editor for user changes to be saved. If true is returned,
     * saving can proceed; if false is returned, saving should be aborted.
     * 
     * @return true if ready to save
     * @see #destroy
     * @see #isEditing
     * @see #prepareToRestore
     */
    public boolean prepareToSave() {
        // stopEditing may refuse, for example on an invalid value; that result decides whether
        // saving goes on.
        if (getTreeView().isEditing()) {
            return getTreeView().stopEditing();
        }
        return true;
    }

    /**
     * Prepare this editor for user changes to be restored. Any editing in
     * progress is cancelled.
     * 
     * @return always true
     * @see #destroy
     * @see #isEditing
     * @see #prepareToSave
     */
    public boolean prepareToRestore() {
        getTreeView().cancelEditing();
        
        return true;
    }

    /**
     * Returns the local instance of the action with the specified name. The
     * supported names are COLLAPSE_ACTION, COPY_ACTION, CUT_ACTION,
     * DELETE_ACTION, EDIT_ACTION, EMPTY_ACTION, EXPAND_ACTION,
     * EXPAND_ALL_ACTION, EXPORT_ACTION, IMPORT_ACTION, LOAD_FILE_ACTION,
     * NEW_ASSOCIATION_ACTION, NEW_BYTE_ARRAY_ACTION, NEW_DIRECTORY_ACTION,
     * NEW_GLOBAL_NAME_ACTION, NEW_OBJECT_ACTION, NEW_STRING_ACTION,
     * PASTE_ACTION, SAVE_FILE_ACTION.
     * 
     * @param name the name of the action to return
     * @return the action with the specified name
     * @exception java.lang.NullPointerException if name is null
     */
    public ConfigurationAction getAction(String name) {
        if (name == null) throw new NullPointerException("name");
        // The table is built lazily once; an unknown name gives null.
        if (actions == null) {
            actions = new Hashtable();
            /* 00 */ actions.put(COLLAPSE_ACTION, new CollapseAction(this));
            /* 01 */ actions.put(COPY_ACTION, new CopyAction(this));
            /* 02 */ actions.put(CUT_ACTION, new CutAction(this));
            /* 03 */ actions.put(DELETE_ACTION, new DeleteAction(this));
            /* 04 */ actions.put(EDIT_ACTION, new EditAction(this));
            /* 05 */ actions.put(EMPTY_ACTION, new EmptyAction(this));
            /* 06 */ actions.put(EXPAND_ACTION, new ExpandAction(this));
            /* 07 */ actions.put(EXPAND_ALL_ACTION, new ExpandAllAction(this));
            /* 08 */ actions.put(EXPORT_ACTION, new ExportAction(this));
            /* 09 */ actions.put(IMPORT_ACTION, new ImportAction(this));
            /* 10 */ actions.put(LOAD_FILE_ACTION, new LoadFileAction(this));
            /* 11 */ actions.put(NEW_ASSOCIATION_ACTION, new NewAssocAction(this));
            /* 12 */ actions.put(NEW_BYTE_ARRAY_ACTION, new NewByteAction(this));
            /* 13 */ actions.put(NEW_DIRECTORY_ACTION, new NewDirectoryAction(this));
            /* 14 */ actions.put(NEW_GLOBAL_NAME_ACTION, new NewNameAction(this));
            /* 15 */ actions.put(NEW_OBJECT_ACTION, new NewObjectAction(this));
            /* 16 */ actions.put(NEW_STRING_ACTION, new NewStringAction(this));
            /* 17 */ actions.put(PASTE_ACTION, new PasteAction(this));
            /* 18 */ actions.put(SAVE_FILE_ACTION, new SaveFileAction(this));
        }
        return (ConfigurationAction) actions.get(name);
    }

    GlobalName getActor() {
        return actor;
    }

    @Override
    public GenericEditorFilter getFilter() {
        return filter;
    }

    @Override
    GenericCellEditor getGenericCellEditor() {
        return cellEditor;
    }

    @Override
    DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * Returns the repository displayed by this editor.
     * 
     * @return the repository displayed by this editor, or null for none
     */
    @Override
    public RepoClient getRepository() {
        return repository;
    }

    /**
     * Returns the repository instance information of this editor.
     * 
     * @return the repository instance information of this editor, or null for
     *         none
     */
    @Override
    public InstanceInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    /**
     * Returns the user domain of this editor.
     * 
     * @return the user domain of this editor
     * @see #setUserDomain
     */
    public String getUserDomain() {
        return userDomain;
    }

    /**
     * Returns the user name of this editor.
     * 
     * @return the user name of this editor
     * @see #setUserName
     */
    public String getUserName() {
        return userName;
    }

    @Override
    JTree getTreeView() {
        return treeView;
    }

    /**
     * Returns the true if this editor contains unsaved changes.
     * 
     * @return the true if this editor contains unsaved changes
     */
    public boolean isDirty() {
        return dirty;
    }

    @Override
    boolean isEditing(Item item) {
        return treeView.isEditing() && cellEditor.getItem() == item;
    }

    /**
     * Returns the true if this editor is read-only, and therefore cannot save
     * changes.
     * 
     * @return true if this editor is read-only
     */
    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Does not change the tree of this GenericEditor.
     * 
     * @param name the GlobalName to remove from this editor
     * @see #addGlobalName
     */
    public void removeGlobalName(GlobalName name) {
    }

    @Override
    public void setDirty(boolean dirty) {
        if (this.dirty != dirty) {
            this.dirty = dirty;
            // Fires only on a real change; the old value is the negation of the new one.
            firePropertyChange(DIRTY_PROPERTY, !this.dirty, this.dirty);
        }
    }

    public void setFilter(GenericEditorFilter filter) {
        // The filter can never be null, because item code calls it without checking.
        if (filter == null) throw new NullPointerException("filter");
        this.filter = filter;
    }

    /**
     * Sets the read-only state of this GenericEditor. If true, then changes
     * cannot be saved. If false, changes can be saved.
     * 
     * @param newValue the new read-only state
     */
    public void setReadOnly(boolean newValue) {
        if (readOnly != newValue) {
            readOnly = newValue;
            firePropertyChange(READ_ONLY_PROPERTY, !readOnly, readOnly);
        }
    }

    /**
     * Sets the repository to display in this GenericEditor, with the specified
     * instance information. The specified instance information is used to
     * qualify the information displayed.
     * 
     * @param repo the new repository to display
     * @param info information describing the repository to use
     * @see #getRepository
     * @see #getRepositoryInfo
     */
    public void setRepository(RepoClient repo, InstanceInfo info) {
        // Listeners are moved only when the repository object changes; setting the same one again
        // does not register them twice.
        if (repository != repo) {
            GlobalName rootName = new GlobalName("/");
            if (repository != null) {
                try {
                    // Failing to detach from the old repository is reported but does not stop the
                    // new one being attached.
                    repository.removeCommitListener(internals);
                    repository.removeListener(rootName, internals, true);
                } catch (Throwable error) {
                    handleGeneralException(error);
                }
            }
            // A null repo leaves the editor with no repository and no listeners.
            if ((repository = repo) != null) {
                try {
                    repository.addCommitListener(internals);
                    repository.addListener(rootName, internals, true);
                } catch (Throwable error) {
                    handleGeneralException(error);
                }
            }
        }
        if (repositoryInfo != info) {
            repositoryInfo = info;
        }
    }

    /**
     * Sets the user domain of this GenericEditor. It is part of the actor
     * name of this component.
     * 
     * @param domain the new user domain
     * @see #getUserDomain
     */
    public void setUserDomain(String domain) {
        userDomain = domain;
        updateActor();
    }

    /**
     * Sets the user name of this GenericEditor. It is part of the actor name
     * of this component.
     * 
     * @param name the new user name
     */
    public void setUserName(String name) {
        userName = name;
        updateActor();
    }

    private void updateActor() {
        // A null domain or user name appears as the text "null", for example
        // "/tibco/users/null/jdoe".
        actor = new GlobalName((new StringBuffer("/tibco/users/")).append(userDomain).append("/").append(userName)
                .toString());
    }

    /**
     * Returns the preferred size of the viewport for a view component. For
     * example, the preferred size of a JList component is the size required to
     * accommodate all of the cells in its list. However, the value of
     * preferredScrollableViewportSize is the size required for
     * JList.getVisibleRowCount() rows. A component without any properties that
     * would affect the viewport size should just return
     * getPreferredSize() here.
     * 
     * @return The preferredSize of a JViewport whose view is this Scrollable.
     * 
     * @see javax.swing.JViewport#getPreferredSize
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return treeView.getPreferredScrollableViewportSize();
    }

    /**
     * Components that display logical rows or columns should compute the scroll
     * increment that will completely expose one block of rows or columns, in
     * the direction specified by orientation. Ideally, components should handle
     * a partially exposed row or column by returning the distance required to
     * completely expose the item.
     * <p>
     * Scrolling containers, like JScrollPane, will use this method each time the
     * user requests a unit scroll.
     * 
     * @param visibleRect The view area visible within the viewport
     * @param orientation Either SwingConstants.VERTICAL or
     * 
     * SwingConstants.HORIZONTAL.
     * @param direction Less than zero to scroll up/left, greater than zero for
     * down/right.
     * 
     * @return The "unit" increment for scrolling in the specified direction.
     *         This value should always be positive.
     * 
     * @see javax.swing.JScrollBar#setUnitIncrement
     */
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return treeView.getScrollableUnitIncrement(visibleRect, orientation, direction);
    }

    /**
     * Components that display logical rows or columns should compute the scroll
     * increment that will completely expose one new row or column, depending on
     * the value of orientation. Ideally, components should handle a partially
     * exposed row or column by returning the distance required to completely
     * expose the item.
     * <p>
     * Scrolling containers, like JScrollPane, will use this method each time the
     * user requests a block scroll.
     * 
     * @param visibleRect The view area visible within the viewport
     * @param orientation Either SwingConstants.VERTICAL or
     * 
     * SwingConstants.HORIZONTAL.
     * @param direction Less than zero to scroll up/left, greater than zero for
     * down/right.
     * 
     * @return The "block" increment for scrolling in the specified direction.
     *         This value should always be positive.
     * 
     * @see javax.swing.JScrollBar#setBlockIncrement
     */
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return treeView.getScrollableBlockIncrement(visibleRect, orientation, direction);
    }

    /**
     * Return true if a viewport should always force the width of this Scrollable
     * to match the width of the viewport. For example a normal text view that
     * supported line wrapping would return true here, since it would be
     * undesirable for wrapped lines to disappear beyond the right edge of the
     * viewport. Note that returning true for a Scrollable whose ancestor is a
     * JScrollPane effectively disables horizontal scrolling.
     * <p>
     * Scrolling containers, like JViewport, will use this method each time they
     * are validated.
     * 
     * 
     * @return True if a viewport should force the Scrollables width to match its
     *         own.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return treeView.getScrollableTracksViewportWidth();
    }

    /**
     * Return true if a viewport should always force the height of this
     * Scrollable to match the height of the viewport. For example a columnar
     * text view that flowed text in left to right columns could effectively
     * disable vertical scrolling by returning true here.
     * <p>
     * Scrolling containers, like JViewport, will use this method each time they
     * are validated.
     * 
     * 
     * @return True if a viewport should force the Scrollables height to match
     *         its own.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return treeView.getScrollableTracksViewportHeight();
    }

    /**
     * Single listener object for mouse, repository, model, selection and expansion events, so each
     * can be added and removed by one reference.
     */
    class Internals implements MouseInputListener, RepoCommitListener, RepoListener, TreeModelListener, TreeSelectionListener,
            TreeWillExpandListener {

        @Override
        public void mouseClicked(MouseEvent event) {
            showContextMenu(event);
        }
        
        @Override
        public void mouseDragged(MouseEvent event) {
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
        }

        @Override
        public void mouseMoved(MouseEvent event) {
        }

        @Override
        public void mousePressed(MouseEvent event) {
            showContextMenu(event);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            showContextMenu(event);
        }
        
        @Override
        public void onCommitEvent(RepoEvent[] events) {
            // NODE_UPDATED events only refresh the last-modified time of nodes already open in the tree;
            // other types are ignored here.
            for (int i = 0; i < events.length; i++) {
                RepoEvent event = events[i];
                if (event.getType() == RepoEvent.NODE_UPDATED) {
                    RepoItem item = findOpenNode(event.getNode());
                    if (item == null) continue;
                    RepoNode node = event.getNode();
                    item.setLastModified(node.getLastModified());
                }
            }
        }

        /**
         * A rollback rebuilds everything by collapsing and re-expanding the hidden root, which
         * throws away all loaded items.
         */
        @Override
        public void onRollbackEvent(RepoEvent[] events) {
            Item item = rootItem;
            item.doCollapse();
            item.doExpand();
        }

        @Override
        public void onNodeEvent(RepoEvent event) {
            // NODE_RENAMED events carry an old name; references are rewritten in every object item, and
            // an open item with the old name is renamed in place or removed.
            if (event.getType() == RepoEvent.NODE_RENAMED) {
                RepoNode node = event.getNode();
                GlobalName oldName = event.getOldName();
                GlobalName newName = node.getName();
                // Breadth-first, so a parent is handled before its children; removing a moved item
                // also drops its subtree from the walk.
                for (Enumeration e = rootItem.breadthFirstEnumeration(); e.hasMoreElements();) {
                    Item item = (Item) e.nextElement();
                    if (item instanceof RepoItem) {
                        //
                        // update references:
                        //
                        if (item instanceof ObjItem) (
                                (ObjItem) item).updateReference(oldName, newName);
                        //
                        // reposition open nodes that were moved:
                        //
                        if (item.getGlobalName().equals(oldName)) {
                            //
                            // stop any editing that might be affected:
                            //
                            if (treeView.isEditing()) {
                                Item editItem = cellEditor.getItem();
                                // A directory edit is cancelled only when the directory itself is
                                // being edited; an object edit is cancelled when the edited item
                                // lies anywhere under it.
                                if ((item instanceof DirItem && item == editItem)
                                        || (item instanceof ObjItem && item.isNodeDescendant(editItem))) {
                                    treeView.cancelEditing();
                                }
                            }
                            // Same parent means a rename, so the item keeps its place; a move to
                            // another parent removes it, because its new place may not be loaded.
                            if (oldName.getParent().equals(newName.getParent())) {
                                ((RepoItem) item).setGlobalName(newName);
                            } else {
                                treeModel.removeNodeFromParent(item);
                                item.destroy();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void treeNodesChanged(TreeModelEvent event) {
        }

        @Override
        public void treeNodesInserted(TreeModelEvent event) {
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent event) {
            // Every item taken out of the model is destroyed here, so callers must not reuse
            // removed items.
            Object[] children = event.getChildren();
            for (int i = 0; i < children.length; i++){
                ((Item) children[i]).destroy();
            }
        }

        @Override
        public void treeStructureChanged(TreeModelEvent event) {
        }

        @Override
        public void treeWillCollapse(TreeExpansionEvent event) {
            // Only expansion of this editor's own tree loads or unloads children.
            if (event.getSource() == treeView) {
                TreePath treePath = event.getPath();
                if (null != treePath) {
                    Item item = (Item) treePath.getLastPathComponent();
                    if (item != null) item.willCollapse();
                }
            }
        }

        @Override
        public void treeWillExpand(TreeExpansionEvent event) {
            if (event.getSource() == treeView) {
                TreePath treePath = event.getPath();
                if (null != treePath) {
                    Item item = (Item) treePath.getLastPathComponent();
                    if (item != null) item.willExpand();
                }
            }
        }

        @Override
        public void valueChanged(TreeSelectionEvent event) {
            TreePath treePath = event.getPath();

            // The path can be null, for example when the selection is cleared.
            if (treePath == null) return;

            Item item = (Item) treePath.getLastPathComponent();

            if (item == null) return;

            item.select();
        }
    }
}
