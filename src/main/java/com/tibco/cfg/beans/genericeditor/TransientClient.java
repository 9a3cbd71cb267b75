/*
 * Keeps an in-memory repository tree behind the RepoClient interface, rooted at a TransientDir
 * that findNode and findOrCreateDirectory walk one name component at a time. Creating an object or
 * directory builds any missing parent directories, adds the node through TransientDir and reports
 * it through fireCreated. Every fire method hands a RepoEvent first to the optional ChangeJournal
 * and then to the registered listeners that watch the node itself or, when recursive, one of its
 * ancestors. An optional wrapped client supplies instance info and cache clearing. Commits only
 * advance a counter, and locks, variables, ACLs and security are held nowhere, so those methods
 * return null, false or 0 or do nothing.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.Monitor;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoCommitListener;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoListener;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.VariableNotFoundException;
import com.tibco.repo.GlobalVar;
import com.tibco.repo.RepoOpWaitCb;

import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

public class TransientClient implements RepoClient
{
    /**
     * Principal returned by getUser; it starts as the root name "/" and changes only through
     * setUser.
     */
    private GlobalName user = new GlobalName("/");

    /**
     * Counts commits since construction; each commit and commitWithCount variant adds one, and
     * waitForCommit compares against it.
     */
    private int commitNumber = 0;

    /**
     * Kept by setAuthStatement and returned by getAuthStatement; the security info passed with it
     * is not stored.
     */
    private Object authStatement = null;

    /**
     * Top of the in-memory tree; every lookup and creation starts its walk here, and a name of
     * depth 0 resolves to it.
     */
    private final TransientDir rootDir;

    /**
     * Reported by getOperationTimeout; it starts at 10 and changes only through
     * setOperationTimeout, and no operation here waits on it.
     */
    private int operationTimeout = 10;

    /**
     * Reported by getNumberOfOperationRetries; no operation here retries.
     */
    private int numberOfOperationRetries = 0;
    
    /**
     * ListenerInfo entries in registration order, scanned in full for every event.
     */
    private Vector listeners = new Vector();
    
    /**
     * When set, it receives every event built by the fire methods, even with no listeners
     * registered, so TransientGenericEditor.save can replay the session's changes from it.
     */
    private ChangeJournal changeJournal;

    /**
     * Wrapped client, or null from the no-argument constructor; getInstanceInfo and clearCache
     * delegate to it only when it is non-null.
     */
    final RepoClient mWorkOffClient;

    private ArrayList pendingNodes = new ArrayList();

    public TransientClient()
	throws RepoException
    {
	mWorkOffClient = null;
	rootDir = new TransientDir( this, null, "root" );
    }

    public TransientClient( RepoClient workOffClient )
	    throws RepoException
    {
	mWorkOffClient = workOffClient;
	rootDir = new TransientDir( this, null, "root" );
    }

    public InstanceInfo getInstanceInfo()
    {
	if( null != mWorkOffClient )
	    return mWorkOffClient.getInstanceInfo();
	
	return null;
    }
    
    public void setChangeJournal(ChangeJournal changeJournal)
    {
        this.changeJournal = changeJournal;
    }
    
    public ChangeJournal getChangeJournal()
    {
        return changeJournal;
    }

    public GlobalName getUser()
    {
        return user;
    }
    
    public void flushData() {
    }
    
    public void forceInstanceLock()
	throws RepoException, OperationFailedException
    {

    }

    public void lockNodes(RepoNode[] nodes)
    {

    }
    
    public String getLocker(RepoNode node)
        throws RepoException
    {
        return null;
    }

    public void releaseLock(RepoNode node, boolean force)
        throws RepoException
    {

    }
    
    public void reload() {
    }
    
    public RepoNode[] getNodes(GlobalName[] names, boolean isRecursive, boolean lock)
        throws RepoException
    {
        // The import merger asks for every name at once; a missing name gives a null entry.
        RepoNode[] nodes = new RepoNode[names.length];
        for (int i = 0; i < names.length; i++)
            nodes[i] = findNode(names[i]);
        return nodes;
    }
    
    public RepoObjectNode[] createObjects(
        GlobalName[] names,
        Assoc[] data)
        throws RepoException
    {
        // Creates names[i] with data[i] one at a time, so data must be at least as long as names;
        // an exception from createObject stops the loop and leaves the nodes already created in
        // the tree.
        RepoObjectNode[] nodes = new RepoObjectNode[names.length];
        for (int i = 0; i < names.length; i++)
            nodes[i] = createObject(names[i], data[i]);
        return nodes;
    }
    
    public RepoObjectNode[] createObjects(
        GlobalName[] names,
        Assoc[] data,
        RepoNullRefBase nullRefBase)
        throws RepoException
    {
        // The null-reference base is ignored; creation proceeds as in the two-argument form.
        return createObjects(names, data);
    }
    public RepoDirNode[] createDirectories(GlobalName[] names)
        throws RepoException
    {
        // Each name goes through createDirectory in turn, so an existing name throws
        // NotAllowedException part way through, after the earlier directories were made.
        RepoDirNode[] nodes = new RepoDirNode[names.length];
        for (int i = 0; i < names.length; i++)
            nodes[i] = createDirectory(names[i]);
        return nodes;
    }

    /**
     * Substitution, global variables and client variables are not stored: getters return false,
     * null or 0, and setters and removers do nothing.
     */
    public boolean getDefaultSubstitution()
    {
        return false;
    }

    public void setDefaultSubstitution(boolean enabled)
    {

    }

    public String[][] getAllGlobalVarVals() throws RepoException
    {
        return null;
    }
    
    public String[] getAllGlobalVars() throws RepoException
    {
        return null;
    }

    public String getGlobalVar(String name) throws RepoException
    {
        return null;

    }

    public GlobalVar getFullGlobalVar(String var) throws RepoException
    {
        return null;
    }

    public void removeGlobalVar(String name)
        throws NodeLockedException, OperationFailedException, RepoException
    {

    }

    public void setGlobalVar(String name, String value) throws RepoException
    {

    }

    public long getGlobalVarModTime(String name) throws RepoException
    {
        return 0;
    }

    public String[][] getAllClientVarVals()
    {
        return null;
    }
    
    public String[] getAllClientVars()
    {
        return null;
    }

    public String getClientVar(String name) throws VariableNotFoundException
    {
        return null;
    }

    public void removeClientVar(String name)
        throws NodeLockedException, OperationFailedException, RepoException
    {

    }

    public void setClientVar(String name, String value)
        throws RepoException
    {

    }

    /**
     * The access, security, ACL and lock operations below keep no state; queries report an
     * unsecured, writable, non-admin connection with no resources, groups or permissions, and
     * isAuthorized answers false.
     */
    public void setAccessType(int t) {
    }

    public void checkRootSecurity() throws RepoException {
    }

    public String getClientId() throws RepoException {
        return null;
    }

    public String[] getAllResources() throws RepoSecurityException {
        return null;
    }

    public boolean isAdminConnection() { return false; }
    public boolean isSecured() { return false; }
    public boolean isReadOnly() { return false; }
    public void setReadWrite(String password_encoded)
	throws RepoException {
    }
    
    public void setReadWrite(String password_encoded, int retry) 
        throws RepoException 
    {
    }
    
    public void unlockInstance() 
        throws RepoException
    {
    }
    
    public void deleteAcl(GlobalName name, String[] principals)
        throws RepoSecurityException
    {
    }
    
    public long getMaxOpTime()
    {
        return 0;
    }
    
    public void setMaxOpTime(long d)
    {
    }
    
    public void setOpWaitCallback(RepoOpWaitCb cb)
    {
    }
    
    public String[] getAllGroups() 
        throws RepoSecurityException 
    {
        return null;
    }

    public void setAcl(GlobalName name, PermissionInfo[] permissions)
	throws RepoSecurityException 
    {
    }

    public boolean isAuthorized(String resource, String permission, Object specArray)
	throws RepoSecurityException
    {
	return false;
    }
    
    public void deleteAcl(GlobalName name, String principal) {
    }
    
    public PermissionInfo[] getAcl(GlobalName name) 
        throws RepoSecurityException 
    {
        return null;
    }

    public PermissionInfo[][] getAllAcl() throws RepoException
    {
        return null;
    }
    
    public PermissionInfo[][] getAcl(GlobalName[] names, boolean isRecursive) 
        throws RepoException
    {
    	return null;
    }

    public GlobalName[] getAllAclNames() throws RepoException
    {
        return null;
    }

    public PermissionInfo getAcl(GlobalName name, String principal) 
        throws RepoSecurityException 
    {
        return null;
    }
    
    public void moveAcl(GlobalName src, GlobalName dst)
        throws RepoSecurityException
    {
    }

    public void copyAcl(GlobalName srcPrefix, GlobalName dstPrefix)
    	throws RepoSecurityException
    {
    }
    
    public void deleteAcl(GlobalName name) throws RepoSecurityException
    {
    }

    public void setUser(GlobalName user) {
        this.user = user;
    }

    public GlobalName[] getReferencedNodes(GlobalName name)
	throws NodeNotFoundException, RepoException
    {
        return null;
    }

    public boolean getReferencedNodes(RepoObjectNode fromNode, Set gotoSet)
	throws OperationFailedException
    {
        return false;
    }

    public RepoNode[] getReferencingNodes(GlobalName name)
	throws NodeNotFoundException, RepoException
    {
        return null;
    }

    /**
     * Commits and rollback change no nodes; each commit variant only increments commitNumber, and
     * the counting forms return the new value, so the first commitWithCount returns 1.
     */
    public void rollback() {
    }

    public void commit() {
	commitNumber++;
    }

    public void commit(boolean wait) {
        commitNumber++;
    }

    public int commitWithCount() {
	commitNumber++;
        return commitNumber;
    }
    
    public int commitWithCount(boolean isVolatile, boolean fireCommit) {
	commitNumber++;
        return commitNumber;
    }

    public int commitWithCount(boolean wait) {
	commitNumber++;
        return commitNumber;
    }

    public int getCommitNumber() {
        return commitNumber;
    }

    public boolean waitForCommit(int count, int timeout) {
        // Returns at once without waiting: after three commits, waitForCommit(3, t) is true and
        // waitForCommit(4, t) is false for any t.
        if ( commitNumber >= count ) return true;
        else return false;
    }

    public void destroy() {
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    public int getNumberOfOperationRetries() {
        return numberOfOperationRetries;
    }

    public void setAuthStatement(Object statement, String secInfo) {
        authStatement = statement;
    }

    public Object getAuthStatement() {
        return authStatement;
    }

    public void setOperationTimeout(int timeout) {
        operationTimeout = timeout;
    }

    public void setNumberOfOperationRetries(int count) {
        numberOfOperationRetries = count;
    }

    /**
     * With no cache, the listing methods only print a notice to standard error.
     */
    public void listCacheChanges(boolean changedform) {
	System.err.println("There is no cache");
    }

    public void listCache(boolean show_node_info) {
	System.err.println("There is no cache");
    }
    
    public void listCache() { 
	System.err.println("There is no cache");
    }

    /**
     * Commit listeners are not kept, and removal reports success for whatever listener is passed.
     */
    public void addCommitListener(RepoCommitListener listener) {
    }

    public boolean removeCommitListener(RepoCommitListener listener) {
    	return true;
    }
    
    /**
     * Registration record pairing a listener with the name it watches and whether events on that
     * name's descendants also reach it.
     */
    static class ListenerInfo 
    {
	public GlobalName onName;
	public RepoListener listener;
	public boolean isRecursive;
    }
    
    /**
     * Appends without checking for an existing entry, so registering the same listener twice
     * delivers each matching event twice.
     */
    public void addListener(GlobalName node, RepoListener listener,
			    boolean isRecursive) 
    {
	ListenerInfo info = new ListenerInfo();
	info.onName = node;
	info.listener = listener;
	info.isRecursive = isRecursive;
	listeners.add(info);
    }

    /**
     * Matches on listener identity only, ignoring node and isRecursive, and removes just the first
     * matching entry; returns true when one was found.
     */
    public boolean removeListener(GlobalName node, RepoListener listener, 
                                  boolean isRecursive) 
    {
	    for(int i=0; i<listeners.size(); i++) {
            ListenerInfo info = (ListenerInfo) listeners.get(i);
            if(info.listener == listener) {
		listeners.remove(i);
		return true;
		    }
	    }
	    
	    return false;
    }
    
    /**
     * Object data is not served here; both forms return null whatever the name.
     */
    public com.tibco.infra.repository.RepoObjectNode getObjectData(com.tibco.infra.base.GlobalName name, boolean lock, com.tibco.infra.repository.DataFactory factory)
    {
		return null;
    }
    public com.tibco.infra.repository.RepoObjectNode getObjectData(com.tibco.infra.base.GlobalName name, boolean lock, com.tibco.infra.repository.DataFactory factory, boolean lockNode)
    {
		return null;
    }
    /**
     * Walks name one component at a time from rootDir, returning null when a component is missing
     * or when an object sits where a directory is needed, and rootDir for a depth-0 name. For /a/b
     * it looks up a in the root, checks that a is a directory, then looks up b inside a.
     */
    private RepoNode findNode(GlobalName name)
            throws RepoException
        {
            TransientNode current = rootDir;
            
            int len = name.depth();
            for(int k=0; k<len; k++) {
                if(!(current instanceof RepoDirNode))
                    return null;
                String childName = name.nameAt(k);
                TransientNode child = ((TransientDir)current).getChild(childName);
                if(child == null)
                    return null;
                current = child;
            }
            
            return current;
        }
        
        /**
         * Nodes carry no ids here, so lookup by id always returns null.
         */
        public RepoNode getNodeById(int id) throws RepoException {
            return null;
        }
        public RepoNode getNode(String fileName) throws RepoException
        {
            // Parses the path into a GlobalName and looks it up with every option off.
            return getNode(new GlobalName(fileName), false, false, false, false);
        }
        
        public RepoNode getNode(GlobalName name, boolean lockNode, boolean  followLinks, boolean loadAcl, boolean loadData)
            throws RepoException
        {
            // The lock, link, ACL and data flags do not change the lookup; a missing node throws
            // NodeNotFoundException instead of returning null as getNodes does.
            RepoNode node = findNode(name);
            
            if(node == null)
                throw new NodeNotFoundException(name);
            
            return node;
        }

        public RepoObjectNode createObject( GlobalName name, Assoc data) throws RepoException {
            
            // The root cannot be created again, so a depth-0 name is refused.
            if(name.depth() == 0)
                throw new NotAllowedException("Create object "+name.toString());
            
            // Missing parent directories are made here without events; only the final object fires
            // a creation event.
            TransientDir dir = findOrCreateDirectory(name.getParent());
            
            // nameAt(depth - 1) is the last component, so /a/b/c creates c inside directory /a/b,
            // and an existing c makes createChildObject throw NotAllowedException.
            TransientObject newNode = 
                dir.createChildObject(name.nameAt(name.depth() -1), data);
            
            fireCreated(newNode);
                    
            return (RepoObjectNode)newNode;
        }
        
        /**
         * Walks from rootDir and creates each missing directory, so asking for /a/b with only /a
         * present adds b under a; a component that exists as an object throws NotAllowedException,
         * and a depth-0 name returns rootDir.
         */
        TransientDir findOrCreateDirectory(GlobalName name)
            throws RepoException
        {
            TransientDir dir = rootDir;
            
            int len = name.depth();
            
            if(len == 0)
                return dir;
            
            for(int k=0; k<len; k++) {
		String childName = name.nameAt(k);
		TransientNode child = dir.getChild(childName);
		
		if(child == null) {
		    dir = dir.createChildDirectory(childName);
		} else {
		    if(! (child instanceof TransientDir))
			throw new NotAllowedException("Node not a dir "+name);
		    dir = ((TransientDir)child);
		}
            }
 
            return dir;
            
        } 
       
        void fireCreated(TransientNode node)
        {
            // Like the other fire methods, this skips building an event when neither a journal nor
            // a listener exists, then passes the event to fireEvent keyed by the node's name.
            if(!hasEventSinks())
                return;
            
            GlobalName name = node.getName();
            
            RepoEvent event = new RepoEvent(RepoEvent.NODE_CREATED, name, node, name);
            
            fireEvent(name, event);
        }

        void fireUpdated(TransientObject node)
        {
            if(!hasEventSinks())
                return;
            
            GlobalName name = node.getName();
            
            RepoEvent event = new RepoEvent(RepoEvent.NODE_UPDATED, name, node, name);
            
            fireEvent(name, event);
        }

        void fireRenamed(
            GlobalName oldName, 
            TransientNode node, 
            GlobalName newName)
        {
            if(!hasEventSinks())
                return;
            
            // Delivery is keyed on the old name, so listeners on the old path, or recursive ones
            // on its ancestors, receive the rename.
            RepoEvent event = new RepoEvent(RepoEvent.NODE_RENAMED, oldName, node, newName);
            
            fireEvent(oldName, event);
        }

        void fireDeleted(TransientNode node)
        {
            if(!hasEventSinks())
                return;
            
            GlobalName name = node.getName();
            
            RepoEvent event = new RepoEvent(RepoEvent.NODE_DELETED, name, node, name);
            
            fireEvent(name, event);
        }

        void fireEvent(GlobalName name, RepoEvent event)
        {
            // The journal records the event before any listener runs, so the record is kept even
            // if a listener throws.
            if(changeJournal != null)
                changeJournal.addEvent(event);
            RepoListener[] listeners = listenersFor(name);
            
            for(int k=0; k<listeners.length; k++)
                listeners[k].onNodeEvent(event); 
        }

        /**
         * True when a journal is set or at least one listener is registered, whatever name it
         * watches.
         */
        private boolean hasEventSinks()
        {
            if(changeJournal != null)
                return true;
            return listeners.size() > 0;
        }
        
        /**
         * Gathers the listeners for name itself first, then those of its ancestors, up to the
         * root.
         */
        private RepoListener[] listenersFor(GlobalName name)
        {
            ArrayList list = new ArrayList();
            
            collectListeners(name, false, list);
            
            RepoListener []rc = new RepoListener[list.size()];
            list.toArray(rc);
            return rc;
        }
        
        /**
         * At the node itself every listener on that exact name matches, while at ancestors
         * (hasParents true) only recursive ones do; recursion stops after the root at depth 0 is
         * checked. For an event on /a/b, a recursive listener on /a is collected but a
         * non-recursive one on /a is not.
         */
        private void collectListeners(
            GlobalName name, 
            boolean hasParents,
            ArrayList list)
        {
            for(int k=0; k<listeners.size(); k++) {
                ListenerInfo info = (ListenerInfo)listeners.get(k);
                if((!info.isRecursive && hasParents) ||
                    !info.onName.equals(name))
                    continue;
                list.add(info.listener);
            }
            if(name.depth() == 0)
                return;
            collectListeners(name.getParent(), true, list);
        }
               
        public RepoDirNode createDirectory( GlobalName name) throws RepoException {
            // A depth-0 name is the root and is refused; an existing final name makes
            // createChildDirectory throw NotAllowedException, so no directory is created twice.
            if(name.depth() == 0)
                throw new NotAllowedException("Node exists "+name.toString());
            
            TransientDir dir = findOrCreateDirectory(name.getParent());
            
            dir = dir.createChildDirectory(name.nameAt(name.depth() -1));
            fireCreated(dir);
            
            return (RepoDirNode)dir;
            
        }
        
        /**
         * Permissions are ignored; both permission-taking forms delegate to the forms without
         * them.
         */
        public RepoObjectNode createObject(com.tibco.infra.base.GlobalName name, com.tibco.infra.repository.Assoc data, com.tibco.infra.repository.PermissionInfo[] permInfo)
            throws RepoException
        {
            return createObject(name, data);
        }
        
        public RepoDirNode createDirectory(com.tibco.infra.base.GlobalName name, com.tibco.infra.repository.PermissionInfo[] permInfo)
            throws RepoException
        {
            return createDirectory(name);
        }
        
        public com.tibco.infra.base.Version getVersion()
        {
            return new Version();
        }

        public String getUserId()
        {
            return "<transient>";
        }
    
        public void startMonitor(Monitor m)
        {
            
        }

        public void stopMonitor()
        {
        }

		/**
		 * Only the wrapped client has a cache to clear; without one this does nothing.
		 */
		public void clearCache() throws RepoException {
			if( null != mWorkOffClient )
				mWorkOffClient.clearCache(); 
		}

		/**
		 * Every name is treated as local to this client.
		 */
		public boolean isLocalRef(GlobalName name) {
			return true;
		}

}

/* end of file */
