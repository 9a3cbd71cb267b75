package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoCommitListener;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoListener;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.security.AuthenticationStatement;

import java.util.Vector;

/**
 * BaseRepoClient implements basic functions of a repository client.
 */
public abstract class BaseRepoClient {
	/**
	 * Returns the version information for repository client.
	 * @return repository client version information
	 */
	public Version getVersion() {
		return RepoBanner.version;
	}
	
	/**
	 * Gets repository instance information for this client.
	 * @return a copy of the instance information, or null if none is known.
	 * @see InstanceInfo
	 */
	public InstanceInfo getInstanceInfo() {
		if (null == mInstanceInfo)
			return null;
		// Returns a clone so callers can't change the stored instance information.
		return (InstanceInfo)mInstanceInfo.clone();
	}
	
	/**
	 * Construct a repository client.
	 * @param s a repository server
	 */
	protected BaseRepoClient(Server s) {
		server = s;
		mInstanceInfo = server.getInstanceInfo();
		// The field initializer has already taken an id, so this reassigns traceID with the next
		// counter value.
		traceID = nextTraceId++;
	}
	
	protected BaseRepoClient() {
	}
	
	/**
	 * Sets a callback to be notified of repository operations that require a wait.
	 * @param cb callback interface
	 */
	public void setOpWaitCallback(RepoOpWaitCb cb) {
		server.setOpWaitCallback(cb);
	}

	/* Utility methods */
	public String toString() {
		return "{client " + traceID + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void setAuthStatement(Object authStmt, String embeddedTicket) throws RepoException{
		// Replacing the statement is only allowed on a client that is already secured and already
		// holds a statement; any other client is rejected even if the argument is valid.
		if (isSecured() && this.authStmt!=null) {
			if (authStmt == null || (authStmt instanceof AuthenticationStatement) == false)
				throw new RepoSecurityException("Authentication statement can not be null"); //$NON-NLS-1$
			
			// Locks on the current wrapper, which is replaced inside the block; later callers lock
			// the new object, so this does not serialize against a caller already holding the old
			// one.
			synchronized (this.authStmt) {
				AuthenticationWrapper w = new AuthenticationWrapper(((AuthenticationStatement)authStmt).getPrincipalName(),
					embeddedTicket, authStmt);
				// Root security is checked with the new wrapper before it is stored, so a
				// statement that fails the check never replaces the current one.
				checkRootSecurity(w);
				this.authStmt = w;
			}
		} else
			throw new RepoSecurityException("Can not set given authentication statement to a non-secure client"); //$NON-NLS-1$
	}

	public void setAuthStatementWrapper(Object authStmt){
		this.authStmt = authStmt;
	}
	
	public void setAccessType(int i)
	{		
		// The argument is stored only briefly: isReadOnly reads it and the result is then forced
		// to 2 (read-only) or 3, so any other value never survives.
		accessType = i;
		if (isReadOnly()) {
			accessType = 2;
		} else  {
			accessType = 3;
		}	
	}
	
	public int getAccessType()
	{	
		return accessType;
	}
	
	public void setPromotion(boolean p)
	{		
		bReadWritePromotion = p;
	}
	
	public boolean isSecured() {	
		return isSecured;
	}

	public boolean isReadOnly() {
		// Access type 2 marks read-only; with no user name, or an empty path, the client is also
		// read-only whatever the access type.
		if(accessType == 2){
			return true;
		}
		if (userName==null || userName.isPathEmpty()){
			return true;
		}
		return false;
	}

	public void setReadWrite(String name) throws RepoException {
		setReadWrite(name, 3);
	}

	/**
	 * Turns a read-only client into a read-write client for the given user name.
	 * @param name user name
	 * @param accessType access type to request, read-only (2) is not allowed
	 * @throws RepoException
	 */
	public void setReadWrite(String name, int accessType) throws RepoException {
		if (mIsInternalClient)
			internalClients.throwNARException();

		// Interned so the identity comparison below matches equal names. A null name throws
		// NullPointerException here, before the null check further down is reached.
		String newName = name.intern();
		// Once a non-empty user name is set it can't be changed, only repeated.
		if (userName != null && userName.depth() > 0 && userName.toString().intern() != newName)
			throw new RepoException("You are not allowed to change user name"); //$NON-NLS-1$
		if (accessType == 2)
			throw new RepoException("You are not allowed to use usage hint CLINET_USAGE_READ_ONLY in this method"); //$NON-NLS-1$
		if (newName == null || newName.length() == 0)
			throw new RepoException("read-write client must have non-empty user name"); //$NON-NLS-1$

		// A client that is already read-write is left unchanged, so a second call with the same
		// name does nothing.
		if (!isReadOnly())
			return;

		userName = new GlobalName(newName);
		// An id obtained under the old access type is released before a new one is requested under
		// the new name and type.
		if (clientIdSet)
			dropClientId();
		this.accessType = accessType;
		// getClientId also stores the id into user, so the assignment here repeats that.
		user = getClientId();
	}

	protected String clientId = null;
	protected Object authStmt = null;
	protected Server server = null;
	protected String user = null;
	protected GlobalName userName = null;
	protected boolean clientIdSet = false;
	
	/* Listener related */
	class ListenerRec {
		RepoListener listener;
		GlobalName name;
		boolean recurse;
		ListenerRec next;
		
		ListenerRec(RepoListener l, GlobalName n, boolean r, ListenerRec nn) {
			listener = l;
			name = n;
			recurse = r;
			next = nn;
		}
		
		final boolean test(GlobalName gn) {
			// A non-recursive listener matches the node itself and its direct children only; for
			// example a listener on /a matches /a and /a/b but not /a/b/c.
			if ((name.equals(gn)) ||
				(recurse && name.isParentOf(gn)) ||
				(!recurse && name.isParentOf(gn) && (name.depth() == gn.depth() - 1)))
				return true;
			return false;
		}
	}
	
	protected ListenerRec listeners = null;
	
	class CommitListRec {
		RepoCommitListener listener;
		CommitListRec next;
		
		CommitListRec(RepoCommitListener l, CommitListRec nn) {
			listener = l;
			next = nn;
		}
	}
	
	protected CommitListRec commitListeners = null;

	class RenameRec {
		RenameRec next;
		String origName;
		int id;
		
		RenameRec(int i, GlobalName name, boolean parentChanged, RenameRec nn) {
			next = nn;
			origName = name.toString();
			id = i;
			if(parentChanged){
				isParentChanged = parentChanged;
			}
		}
		
		boolean isParentChanged = false;
	}

	/* State used during client reset */
	protected RenameRec renamed;
	protected boolean doingClientReset = false;
	
    protected boolean mDoSubstitution = false;
    protected InstanceInfo mInstanceInfo = null;
	
	protected boolean bReadWritePromotion = true;
	protected int accessType = -1;

	protected boolean isSecured = false;
	protected boolean isAdminConnection = false;
	
	protected InternalRepoClientsHouse internalClients = null;

	protected boolean mIsInternalClient = false; // indicate if it's a internal client
	protected String mEmbeddedTicket = null; // internal client's ticket

	/* Source of the ids shown in toString() */
	private static int nextTraceId = 0;
	/**
	 * Every instance takes an id here; the Server constructor then takes a second one, so ids
	 * advance by two per such client. The counter is not synchronized.
	 */
	int traceID = nextTraceId++;
	
	public void setUser(GlobalName n) throws RepoException {
		if (mAPITrace.on)
			mAPITrace.trace(this + ".setUser(" + n + ")");  //$NON-NLS-1$//$NON-NLS-2$
		
		if (n==null)
			throw new OperationFailedException("Invalid user name"); //$NON-NLS-1$
		
		String name = n.toString();
		// Names longer than 2048 characters are rejected before any state changes.
		if (name.length()>2048)
			throw new OperationFailedException (
               "User name exceeds maximum length of " +  //$NON-NLS-1$
				2048 + " characters");  //$NON-NLS-1$
		// A user can be set only once; a null or empty user still allows the call.
		if (null != user && !user.equals("")) //$NON-NLS-1$
			throw new OperationFailedException("Client already has user name " + user); //$NON-NLS-1$
		
		user = name.intern();
		userName = new GlobalName(server.getInstanceName(), user, false);
		
		server.setInstanceOwner(user);
	}
	
	public GlobalName getUser() {
		return userName;
	}
	
	public String getUserId() {
		return user;
	}

	public boolean isLocalRef(GlobalName name) {
		String ins = null;
		// A name with no instance part, or a null name, counts as local. An instance containing
		// ':' or naming a different server instance is remote.
		if(name != null && (ins= name.getInstance()) != null && ins.length() > 0){
			if(ins.indexOf(':') >= 0 || !ins.equals(server.getInstanceName())){
				return false;
			} 
			return true;
		}
		return true;
	}
	

	/**
	 * Adds a listener to the specified Node.  If the node (or its
	 * child nodes if needRecurse is <code>true</code>) is changed, listener is 
	 * notified of the change.
	 * @param name global name of node to listen to
	 * @param listener listener desired to be listened to the node specified by name
	 * @param needRecurse whether the listener listens to the node's child nodes
	 * @throws RepoException 
	 * @see RepoListener
	 */
	public void addListener(
		GlobalName name,
		RepoListener listener,
		boolean needRecurse) throws RepoException {
		if (mAPITrace.on)
			mAPITrace.trace(this + ".addListener(" + name + ", " + listener + //$NON-NLS-1$ //$NON-NLS-2$
				", " + needRecurse + ")");  //$NON-NLS-1$//$NON-NLS-2$
		
		// A remote name fails here before the null check below; a null name passes as local and
		// then fails that check.
		if(!isLocalRef(name))
			internalClients.throwNARException();

		if (null == name)
			throw new OperationFailedException("invalid node name: null"); //$NON-NLS-1$
			
		if (!name.isAbsolute()) {
			throw new OperationFailedException("invalid node name: " +  //$NON-NLS-1$
				name.toString());
		}

		if (null == listener)
			throw new OperationFailedException("invalid listener"); //$NON-NLS-1$

		// New records go at the head of the list, so the most recently added listeners come first.
		// Adding the same listener twice creates two records.
		listeners = new ListenerRec(listener, name, needRecurse, listeners);
	}

	/**
	 * Removes listeners from a node with args match.<BR>
	 * If name is <code>null</code>, removes from all nodes. <BR>
	 * If listener is<code> null</code>, removes all
	 * listeners on a node. If both name and listener are given, the listener's
	 * recurse flag must match needRecurse. If both listener and name arguments are<code>null</code>,
	 *  all the listeners of the specific instance of a client will be removed.
	 * @param name
	 * @param listener
	 * @param needRecurse
	 * @return return true if listener is found and removed
	 */
	public boolean removeListener(
		GlobalName name,
		RepoListener listener,
		boolean needRecurse) {
		if (mAPITrace.on)
			mAPITrace.trace(
				this
					+ ".removeListener(" + name + ", " + listener + ", " + //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					needRecurse + ")"); //$NON-NLS-1$
		
		// For a remote name nothing is removed; a null name is local and proceeds.
		if(!isLocalRef(name))
			return false;
			
		boolean retVal = false;
		// With both arguments null, every listener record is dropped and the result is always
		// true, even when the list was already empty.
		if (null == name && null == listener) {
			listeners = null;
			return true;
		}

		ListenerRec ln = null;
		ListenerRec l = listeners;

		while (null != l) {
			/* Remove each matching Listener record */
			if ((null == listener || l.listener == listener) && (null == name
				|| l.name.equals(name)) && !(null != name && null != listener && l.recurse!= needRecurse)) {
				if (mListenerTrace.on)
					mListenerTrace.trace(
						this
							+ " found registered listener with listener " //$NON-NLS-1$
							+ l.listener
							+ " matching listener arg " + listener //$NON-NLS-1$
							+ ", listener name " + l.name //$NON-NLS-1$
							+ " matching name arg " + name //$NON-NLS-1$
							+ ", and listener recurse " + l.recurse //$NON-NLS-1$
							+ " matching recurse arg " + needRecurse //$NON-NLS-1$
							+ ", removing it"); //$NON-NLS-1$

				if (null == ln)
					listeners = l.next;
				else
					ln.next = l.next;
				retVal = true;
			} else
				ln = l;
			l = l.next;
		}

		if (mListenerTrace.on && !retVal)
			mListenerTrace.trace(
				this
					+ " found no registered listeners matching " //$NON-NLS-1$
					+ listener);
		return retVal;
	}

	/**
	 * Registers a listener that gets called whenever there is a commit that
	 * affects the repository.
	 * @see RepoCommitListener
	 * @see com.tibco.infra.repository.RepoCommitListener#onCommitEvent(com.tibco.infra.repository.RepoEvent[])
	 * @param listener Repository commit listener
	 * @throws RepoException 
	 */
	public void addCommitListener(RepoCommitListener listener) throws RepoException {
		if (mAPITrace.on)
			mAPITrace.trace(this + ".addCommitListener(" + listener + ")");  //$NON-NLS-1$//$NON-NLS-2$

		if (null == listener)
			throw new OperationFailedException("invalid listener"); //$NON-NLS-1$
			
		commitListeners = new CommitListRec(listener, commitListeners);
	}
	
	/**
	 * Removes the specified commit listener, or all commit listeners if it is null.
	 * 
	 * @see RepoCommitListener
	 * @return boolean true if listener is found and removed else false if not found as registered listeners. 
	 * @param listener Repository commit listener to remove  
	 */
	public boolean removeCommitListener(RepoCommitListener listener) {
		if (mAPITrace.on)
			mAPITrace.trace(this + ".removeCommitListener(" + listener + ")");  //$NON-NLS-1$//$NON-NLS-2$
		boolean retVal = false;

		// A null listener clears all commit listeners and reports success even if none were
		// registered.
		if (null == listener) {
			commitListeners = null;
			return true;
		} 
			CommitListRec ln = null;
			CommitListRec l = commitListeners;

			while (null != l) {
				/* Remove each matching Listener record */
				if (l.listener == listener) {
					if (mListenerTrace.on)
						mListenerTrace.trace(
							this
								+ " found registered commit listener matching " //$NON-NLS-1$
								+ listener
								+ ", removing it"); //$NON-NLS-1$
							
					if (null == ln)
						commitListeners = l.next;
					else
						ln.next = l.next;
						retVal = true;
				} else 
					ln = l;
				 l = l.next;
			}	
	
		if (mListenerTrace.on && !retVal)
			mListenerTrace.trace(
				this
					+ " found no registered commit listeners matching " //$NON-NLS-1$
					+ listener);
		
		return retVal;
	}
	
	public boolean getDefaultSubstitution(){
		return mDoSubstitution;
	} 

	public void setDefaultSubstitution(boolean set){
		mDoSubstitution = set;
		internalClients.setDefaultSubstitution(mDoSubstitution);
	}


	/**
	 * Unlocks repository instance forcefully.
	 */
	public void unlockInstance() throws RepoException{
	}
	
	/**
	 * Checks whether the client is an Administrator.
	 * @return true if the client is an Administrator, false otherwise.
	 */
	public boolean isAdminConnection(){
		return isAdminConnection;
	}

	/**
	 * Returns Authentication Statement for this client.  
	 * @return Authentication Statement for this client, or null if none is wrapped.
	 * @see #setAuthStatement(java.lang.Object, java.lang.String)
	 * @see AuthenticationStatement
	 */
	public Object getAuthStatement(){
		if(authStmt == null)
			return authStmt;
		if(authStmt instanceof AuthenticationWrapper)
			return ((AuthenticationWrapper)authStmt).getAuth();
		return null;
	}
	
	public Object getAuthStatementWrapper(){
		return authStmt;
	}

	/**
	 * Sets how long this client should wait for an repository operation (checkout, commit, update) to
	 * complete. 
	 * @param timeout the amount of time client should wait
	 * @throws RepoException 
	 */
	public void setOperationTimeout(int timeout) throws RepoException{
		if (mAPITrace.on)
			mAPITrace.trace(this + ".setOperationTimeout(" + timeout + ")");  //$NON-NLS-1$//$NON-NLS-2$
		server.setOperationTimeout(timeout);
	}
	
	/**
	 * Gets the amount of time client can wait for an repository operation (checkout, commit, update) to
	 * complete. This is the value set by setOperationTimeout().  
	 * @return the amount of time client should wait
	 */
	public int getOperationTimeout(){
		return server.getOperationTimeout();
	}
	
	/**
	 * Sets number of retries client should attempt for an operation.
	 * @param retries Sets number of retries.
	 */
	public void setNumberOfOperationRetries(int retries){
		if (mAPITrace.on)
			mAPITrace.trace(this + ".setNumberOfOperationRetries(" + retries + ")");  //$NON-NLS-1$//$NON-NLS-2$
		server.setNumberOfOperationRetries(retries);
	}
	
	/**
	 * Gets number of retries client can attempt for an operation.
	 * This is the value set by setNumberOfOperationRetries().  
	 */	
	public int getNumberOfOperationRetries(){
		return server.getNumberOfOperationRetries();
	}

	/**
	 * Forces to get the wrlock of instance.
	 *
	 * @throws RepoException
	 * @throws OperationFailedException
	 */
	public void forceInstanceLock() throws RepoException,
			OperationFailedException{
		return;
	}

	/**
	 * A trace switch that prints out trace to the repository API.
	 * 
	 * @see RepoTrace
	 */
	static RepoTraceType mAPITrace = new RepoTraceType("ClientAPI"); //$NON-NLS-1$

	static {
		RepoTrace.register(mAPITrace);
	}

	/**
	 * A trace switch that prints out trace to commit.
	 * 
	 * @see RepoTrace
	 */
	static RepoTraceType mCommitTrace = new RepoTraceType("ClientCommit"); //$NON-NLS-1$

	static {
		RepoTrace.register(mCommitTrace);
	}

	/**
	 * A trace switch that prints out trace to listener.
	 * 
	 * @see RepoTrace
	 */
	static RepoTraceType mListenerTrace = new RepoTraceType("ClientListener"); //$NON-NLS-1$

	static {
		RepoTrace.register(mListenerTrace);
	}	

	/**
	 * Reserve new directories in the repository.
	 * @param reserveFlag
	 * @param globalNames
	 * @param perms
	 * @return Returns an array of newly created nodes.
	 * @throws RepoException
	 */
	protected Node[] reserveDir(int reserveFlag, String[] globalNames, PermissionInfo[] perms) throws RepoException {
		if (mAPITrace.on)
			{
				StringBuffer trace = new StringBuffer();

				trace.append("[ ");  //$NON-NLS-1$
				for (int i = 0; i < globalNames.length; i++)
					{
						trace.append(globalNames[i]);
						trace.append(" ");  //$NON-NLS-1$
					}
				trace.append("]");  //$NON-NLS-1$
				mAPITrace.trace(this + ".reserveDir(" + reserveFlag + ", " + trace.toString() + ", " + perms + ")");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		return server.reserveDir(reserveFlag, globalNames, perms, user, getAuthStatementWrapper());
	}

	/**
	 * Reserve new objects in the repository.
	 * @param reserveFlag
	 * @param globalNames
	 * @param perms
	 * @return Returns an array of newly created nodes.
	 * @throws RepoException
	 */
	protected Node[] reserveObj(int reserveFlag, String[] globalNames, PermissionInfo[] perms) throws RepoException 
	{
		if (mAPITrace.on)
		{
			StringBuffer trace = new StringBuffer();

			trace.append("[ ");  //$NON-NLS-1$
			for (int i = 0; i < globalNames.length; i++)
			{
				trace.append(globalNames[i]);
				trace.append(" ");  //$NON-NLS-1$
			}
			trace.append("]");  //$NON-NLS-1$
			mAPITrace.trace(this + ".reserveObj(" + reserveFlag + ", " + trace.toString() + ", " + perms + ")");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		return server.reserveObj(reserveFlag, globalNames, perms, user, getAuthStatementWrapper());
	}

	/**
	 * Fetch reference node ids.
	 * @param sids
	 * @param recursive
	 * @param loadData
	 * @return Returns an array of node ids.
	 * @throws RepoException
	 */
	protected int[] fetchRefIds(int[] sids, boolean recursive, boolean loadData) throws RepoException {

		if (mAPITrace.on) {
			StringBuffer trace = new StringBuffer();
			trace.append("[ "); //$NON-NLS-1$
			for (int i = 0; i < sids.length; i++) {
				trace.append(sids[i]);
				trace.append(" "); //$NON-NLS-1$
			}
			trace.append("]"); //$NON-NLS-1$
			mAPITrace.trace(this + ".fetchRefIds(" + trace.toString() + ", " + recursive + ", " + loadData + ")"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		int[] myids = server.fetchRefIds(sids, recursive, loadData);

		return myids;
	}

	/**
	 * Rollback changes on the server.
	 * @throws RepoException
	 */
	protected SkeletonInfo rollbackChanges() throws RepoException {
		return server.rollback(user, getAuthStatementWrapper());
	}

	/**
	 * Throw OperationFailedException if the global name is invalid.
	 * @param gn global name of a node
	 * @throws OperationFailedException 
	 */
	protected void checkName(GlobalName gn) throws OperationFailedException {
		// A valid name is absolute with depth at least one; each component is limited to 255
		// characters and the full text to 2048.
		if (null == gn || gn.depth() == 0 || gn.isAbsolute() == false) {
			throw new OperationFailedException("invalid node name \"" + gn + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		String gnText = gn.toString();
		if(gnText.length()>2048)
			throw new OperationFailedException("name exceeds maximum length of " //$NON-NLS-1$
					+ 2048 + " characters"); //$NON-NLS-1$

		for (int i = 0; i < gn.depth(); i++) {
			String comp = gn.nameAt(i);
			if (comp.length()>255) {
				throw new OperationFailedException(
						"component " + comp + " of global name " + gn + " exceeds " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						255 + " characters"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Commits the given data to the server.
	 * @param data data to commit
	 * @param commitFlag flag passed on to the server
	 * @return commit information returned by the server
	 * @throws RepoException
	 */
	protected CommitInfo commit(CommitData data, boolean commitFlag) throws RepoException {
		if (mAPITrace.on)
			mAPITrace.trace(this + ".commit(" + data + ", " + String.valueOf(commitFlag) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return server.commit(data, commitFlag, getAuthStatementWrapper());
	}

	/**
	 * Notifies the listeners that the given node changed.
	 * @param n node
	 */
	protected void nodeChanged(RepoNodeImp n) {
		// A NODE_UPDATED event is sent with the current client id as the name; no event is built when no
		// listener is registered.
		if (null != listeners)
			notifyListeners(
				new RepoEvent(
					RepoEvent.NODE_UPDATED,
					new GlobalName(getUserId()),
					n,
					null));
	}

	protected abstract void notifyListeners(RepoEvent e);

	/**
	 * Get the clientID for this client from the server.
	 * @return Returns the ClientID
	 */
	protected String getClientId() throws RepoException {
		if (mAPITrace.on)
			mAPITrace.trace(this + ".getClientId()"); //$NON-NLS-1$
		
		if ((null != userName) && !userName.isPathEmpty()) {
			// Without a user name an id is still requested with an empty name, unless the access
			// type was never set, which is -1.
			clientId = server.getClientId(userName.getPath(), accessType);
		} else {
			if (accessType == -1)
				throw new OperationFailedException(
						"Client requires a user name to modify the repository."); //$NON-NLS-1$
			clientId = server.getClientId("", accessType);
		}
		if (mAPITrace.on)
			mAPITrace.trace(this + " got client ID \"" + clientId + "\""); //$NON-NLS-1$ //$NON-NLS-2$

		// Interned so ids can be compared by identity, as setReadWrite compares names.
		if (null != clientId)
			clientId = clientId.intern();

		user = clientId;
		if (!clientIdSet) {
			clientIdSet = true;
		}

		return clientId;
	}

	/**
	 * Checks root security for the user and records whether the client is an administrator.
	 * @param auth AuthenticationWrapper
	 * @throws RepoSecurityException, RepoException
	 */
	protected void checkRootSecurity(Object auth) throws RepoSecurityException,
			RepoException {
		boolean isAdminCon = true;
		// Requires a wrapper that holds a statement and a known user name; otherwise it throws and
		// isSecured stays unchanged.
		if(auth == null || (auth instanceof AuthenticationWrapper == false) || 
				((AuthenticationWrapper)auth).getAuth() == null || userName == null){
			throw new RepoSecurityException ("Cannot check root security, username or authorization or accesstype has to be initialized");
		}
			if (mAPITrace.on)
				mAPITrace.trace(this + " CheckRootSecurity");  //$NON-NLS-1$
			
			isAdminCon = server.checkRootSecurity(userName.getPath(), auth);
	
			// Set only after the server check returns, so a failed check leaves the client's
			// security state as it was.
			isSecured = true;
			isAdminConnection = isAdminCon;

	}

	protected void checkRootSecurity() throws RepoSecurityException,
			RepoException {
		checkRootSecurity(getAuthStatementWrapper());
	}

	
	/**
	 * Returns list of resources accessible for the authenticated user in the repository server.
	 * @throws RepoException
	 * @return list of resources accessible for the authenticated user in the repository server.
	 */
	public String[] getAllResources() throws RepoException, RepoSecurityException{
		// Admin rights come from the last root security check; a client never checked is never
		// treated as admin.
		if (isAdminConnection) {
			return server.getAllResources(userName.getPath(),getAuthStatementWrapper());
		} else {
			throw new RepoSecurityException(
					"You must ne an administrator of the instance to call this API"); //$NON-NLS-1$
		}
	}

	/**
	 * Drop the clientID for this client on the server.
	 */
	protected void dropClientId() {
		if (mAPITrace.on)
			mAPITrace.trace(this + ".dropClientId()"); //$NON-NLS-1$

		server.dropClientId(user, accessType);
		clientIdSet = false;
	}

	/**
	 * Notifies the listeners that the given node changed.
	 * @param n Node
	 */
	public void nodeChanged(Node n) {
		// The node is cast to RepoNodeImp, so another Node implementation fails with
		// ClassCastException when listeners exist.
		if (null != listeners)
			notifyListeners(
				new RepoEvent(
					RepoEvent.NODE_UPDATED,
					new GlobalName(getUserId()),
					(RepoNodeImp) n,
					null));
	}

	/**
	 * Notifies the commit listeners of the changes and, for a non-deferred
	 * commit, the local listeners as well.
	 * @param commitChanges changes to be committed as an vector.
	 * @param deferred
	 * @param isCommit true if committed else false.
	 */
	protected void deliverNotifications(Vector commitChanges, boolean deferred, boolean isCommit) {
		int sz = commitChanges.size();
		RepoEvent events[] = new RepoEvent[sz];

		if (mAPITrace.on)
			mAPITrace.trace(
				this
					+ ".deliverNotifications(v[" //$NON-NLS-1$
					+ commitChanges.size()
					+ "], " + deferred //$NON-NLS-1$
					+ ")"); //$NON-NLS-1$

		// The events are copied once into an array and that array is shared by all commit
		// listeners.
		commitChanges.copyInto(events);
		/**
		 * Do commit listener notification regardless of deferred.
		 */
		CommitListRec cl = commitListeners;
		// Commit listeners see every commit and rollback, deferred or not. Node listeners are told
		// only for a non-deferred commit, one event at a time.
		while (null != cl) {
			if (isCommit)
				cl.listener.onCommitEvent(events);
			else
				cl.listener.onRollbackEvent(events);
			cl = cl.next;
		}
		if ((deferred == false)&&(isCommit == true)&&(null != listeners)) {
			/*
			 * Send to each listener record separately
			 */
			for (int i = 0; i < sz; i++) {
				notifyListeners(events[i]);
			}
		}
	}

	/**
	 * Check whether string contains substitution variable
	 * (a word starting with two or more %)
	 * 
	 * @param line string to check for substitution vars
	 * @return true if %word is found
	 */
	protected boolean hasSubstitutionVar(String line) {
		boolean retVal = false;
		int lineLen;
		int next;
		int index;
		int pctPos;

		/**
		 * Allow %%word\% to mean %%word% not a substitution variable.
		 */
		if (line != null) {
			lineLen = line.length();
			pctPos = lineLen;
			// Scans right to left for each "%%"; the loop stops as soon as one occurrence proves a
			// variable, so a long line with an early match still costs only up to that match.
			while ((pctPos = line.lastIndexOf("%%", pctPos)) >= 0 && retVal == false) { //$NON-NLS-1$
				/* special case %%\%abc */
				if (pctPos > 0 && line.charAt(pctPos - 1) == '\\') {
					pctPos = pctPos - 2;
					continue;
				}
				/* back up over all extra % signs */
				for (next = pctPos;
					 next >= 1			&&
						'%' == line.charAt(next - 1)  	&&
						(next == 1 || '\\' != line.charAt(next - 2));
					next--)
					;
				// Looks left from the start of the percent run for a second "%%" before any
				// whitespace. Finding one means the same word holds two markers, which is what
				// sets the result to true.
				for (index = next - 1; index >= 1; index--) {
					char chr = line.charAt(index);
					if (Character.isWhitespace(chr)) {
						/* break because we got to whitespace */
						int whitespacePos = index;
						break;
					} else if (chr == '%' && (line.charAt(index - 1) == '%')
							/* skip the exceptional case %%...\%...   */
							&& (index == 1 || (line.charAt(index - 2) != '\\'))) {
						retVal = true;
						break;
					}
				}
				// Continues the outer search left of where this scan stopped; index is at most 0
				// here, so pctPos goes negative and lastIndexOf returns -1, ending the loop.
				pctPos = index - 1;
			}
		}
		return retVal;
	}

	/**
	 * Decodes the %XX hexadecimal escapes in the given string.
	 * 
	 * @param enc encoded string
	 */
	protected String decodePctAndSlash(String enc) {

		if (enc == null)
			return null;

		StringBuffer b = new StringBuffer();

		char ch;
		for (int i = 0; i < enc.length(); i++) {
			ch = enc.charAt(i);
			switch (ch) {
				case '%' :
					try {
						// Reads exactly the two characters after '%' as a hexadecimal code; for
						// example "%2F" becomes '/' and "%41" becomes 'A'. A '%' with fewer than
						// two characters after it throws from substring and is reported below.
						b.append((char) Integer.parseInt(enc.substring(i + 1, i + 3), 16));
						// Skips the two hex digits already consumed; the loop's own increment then
						// moves past the last of them.
						i += 2;
					} catch (NumberFormatException e) {
						// Non-hex digits after '%' are rejected rather than copied through, so a
						// malformed escape never yields a partly decoded string.
						throw new IllegalArgumentException(
								"Can not decode escaped character " + enc.substring(i, i + 3)); //$NON-NLS-1$
					} catch (IndexOutOfBoundsException e) {
						throw new IllegalArgumentException("Can not decode escaped chracter"); //$NON-NLS-1$
					}
					break;
				default :
					b.append(ch);
					break;
			}
		}

		return b.toString();

	}

}
