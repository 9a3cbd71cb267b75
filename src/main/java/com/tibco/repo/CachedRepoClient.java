package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.Monitor;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NodeRefNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoCommitListener;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoListener;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityNotAuthorizeException;
import com.tibco.infra.repository.VariableNotFoundException;
import com.tibco.objectrepo.vfile.streamfile.FilteredFiles;
import com.tibco.tibrv.TibrvNetTransport;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The base implementation of the ClientConnection interface for local (i.e.
 * server running in client JVM) connections, or connections to the old (version
 * less than 4.0) repository servers.
 * 
 */
public abstract class CachedRepoClient implements ExtendedClient, CommitListener {
	/**
	 * Construct the client using server.
	 * 
	 * @param server
	 *            The server to contact.
	 */
	public CachedRepoClient(Server server) {
		// The counter is static and unsynchronised. It only numbers clients for toString and
		// tracing.
		clientNumber = clientCounter++;
		this.server = server;
		cache = new NodeCache();
		// The root wrapper must exist before setTop and before any lookups. Cache ID 0 is the root
		// entry.
		rootNode = new Dir(this, cache.get(0));
		cache.setTop(rootNode);
		// The client registers with the server before reading the instance info, so commit
		// notifications can reach it from then on.
		server.addClient(this);
		mInstanceInfo = server.getInstanceInfo();

		// create InternalRepoClientsHouse in the end of connecting to a server.
		//
		internalClients = new InternalRepoClientsHouse(this);
	}

	/**
	 * Constructor without a server.
	 */
	protected CachedRepoClient() {
		clientNumber = clientCounter++;
		cache = new NodeCache();
		rootNode = new Dir(this, cache.get(0));
		cache.setTop(rootNode);

		// create InternalRepoClientsHouse in the end of the construction.
		//
		internalClients = new InternalRepoClientsHouse(this);
	}

	/**
	 * Provide string description of client.
	 * 
	 * @return The client name.
	 */
	public String toString() {
		return "{client " + clientNumber + "}";
	}

	/**
	 * Set the authorization statement. There is no authorization on embedded
	 * or old server.
	 * 
	 * @param authStmt
	 *            Authorization statement.
	 * @param defaultGroup
	 *            The default group of the client.
	 * @throws com.tibco.infra.repository.RepoException
	 */
	public void setAuthStatement(Object authStmt, String defaultGroup)
			throws RepoException {
		/* There is no security checking in the local case, throws exception. */
		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Set the authorization statement wrapper.
	 * 
	 * @param authStmt
	 *            Authorization statement wrapper.
	 */
	public void setAuthStatementWrapper(Object authStmt) {
		this.authStmt = authStmt;
	}

	/**
	 * Get the authorization statement.
	 * 
	 * @return Always null, security is not available here.
	 */
	public Object getAuthStatement() {
		return null;
	}

	/**
	 * Get the authorization statement wrapper.
	 * 
	 * @return The authorization statement wrapper.
	 */
	public Object getAuthStatementWrapper() {
		return authStmt;
	}

	/**
	 * Without security every client is authorized.
	 * 
	 * @param resource
	 *            The name of the resource.
	 * @param attribute
	 *            The permission name whose existence is tested.
	 * @param groups
	 *            The list of groups.
	 * @return Always true.
	 */
	public boolean isAuthorized(String resource, String attribute, Object groups)
			throws RepoSecurityException {
		return true;
	}

	/**
	 * Check if the connection is admin connection.
	 * 
	 * @return Always false for embedded and old server connections.
	 */
	public boolean isAdminConnection() {
		return false;
	}

	/**
	 * Get all resources defined in the server.
	 * 
	 * @return null, since the local instance or old server has no resources
	 *         with restricted access.
	 * @throws com.tibco.infra.repository.RepoSecurityException
	 */
	public String[] getAllResources() throws RepoSecurityException {
		return null;
	}

	/**
	 * Answer if the client is in a secure connection.
	 * 
	 * @return Returns false because security is not supported in embedded or
	 *         old server connection.
	 */
	public boolean isSecured() {
		return false;
	}

	/**
	 * Determine whether the client is read-only.
	 * 
	 * @return <code>true</code> if the client is read-only, false otherwise.
	 */
	public boolean isReadOnly() {
		// Access type 2 is read-only. Any other type is writable only once a non-empty user name
		// has been set.
		if (accessType == 2)
			return true;

		if (userName != null && !userName.isPathEmpty())
			return false;
		else
			return true;
	}

	public void setReadWrite(String user) throws RepoException {
		setReadWrite(user, 3);
	}

	/**
	 * Sets the client access to read-write and sets the user name of the
	 * repository instance. Should only be called by one thread before
	 * performing repository client operations.
	 * 
	 * @param user
	 *            The user name for this client.
	 * @param accessType
	 *            The requested access type; the read-only type is rejected.
	 * @exception RepoException
	 *                Thrown if a different user name is already set in this
	 *                connection, if the user name is empty, if the read-only
	 *                access type is given, or if the instance can not be
	 *                locked.
	 */
	public void setReadWrite(String user, int accessType) throws RepoException {
		if (this.mIsInternalClient)
			this.internalClients.throwNARException();
		String interedUserName = user.intern();

		// Do not throw exception if the user name is not changed.
		//
		if (null == this.userName || this.userName.depth() <= 0
				|| this.userName.toString().intern() == interedUserName) {
			if (accessType == 2) {
				throw new RepoException(
						"You are not allowed to use usage hint CLINET_USAGE_READ_ONLY in this method");
			}

			// user name must be not empty
			if (interedUserName == null || interedUserName.length() == 0)
				throw new RepoException(
						"read-write client must have non-empty user name");

			// The server side is set up only for a client that is still read-only. Calling this
			// again on a read-write client with the same name changes nothing.
			if (isReadOnly()) {
				GlobalName savedName = this.userName;

				if (interedUserName != null && interedUserName.length() > 0)
					this.userName = new GlobalName(interedUserName);

				if (this.userName != null && !this.userName.isPathEmpty()) {
					// Set temp namespace owner.
					if (this.server instanceof FileRepoServer) {
						((FileRepoServer) this.server)
								.setInstanceOwner(interedUserName);

						try {
							// lock the instance.
							if (accessType == 3)
								((FileRepoServer) this.server)
										.lockInstance(1);
							else if (accessType == 4)
								((FileRepoServer) this.server)
										.lockInstance(2);
							else if (accessType == 5)
								((FileRepoServer) this.server)
										.lockInstance(3);
						} catch (RepoException e) {
							// A failed instance lock restores the previous user name, so the
							// client stays read-only. The instance owner set just above is not
							// reverted.
							this.userName = savedName;
							throw e;
						}
					}
				}

				// set the user id
				if (clientIdSet)
					dropClientId();

				// The access type must be stored before getClientId, which sends it to the server.
				this.accessType = accessType;
				this.user = getClientId();
				clientIdSet = true;
			}
		} else {
			throw new RepoException("You are not allowed to change user name");
		}
	}

	/**
	 * Unlock the repository instance.
	 */
	public void unlockInstance() throws RepoException {
		if (this.mIsInternalClient)
			this.internalClients.throwNARException();
		if (this.server instanceof FileRepoServer) {
			((FileRepoServer) this.server).unlockInstance(true, false);
		}
	}

	/**
	 * Set the client access type. If the type is not the read-only type, then
	 * set it to be a read-write usage.
	 * 
	 * @param accessType
	 *            The given access type.
	 */
	public void setAccessType(int accessType) {
		// Every non-read-only value is normalised to 3, the plain read-write type.
		if (accessType != 2) {
			this.accessType = 3;
		} else {
			this.accessType = accessType;
		}
	}

	/**
	 * Get the client access type.
	 * 
	 * @return The access type.
	 */
	public int getAccessType() {
		return this.accessType;
	}

	public void setPromotion(boolean enablePromotion) {
		// Nothing here.
	}

	/**
	 * Get the value of the global substitution variable with the given name.
	 * 
	 * @param name
	 *            The name of the global substitution variable
	 * @return The variable's value
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error other than VariableNotFoundException
	 *             occurs
	 * @throws com.tibco.infra.repository.VariableNotFoundException
	 *             Thrown id the variable is not found.
	 */
	public String getGlobalVar(String name) throws RepoException {
		verifyGVName(name);

		// May not have a cache yet, but force a load.
		//
		if (this.cache.isEmpty()) {
			this.loadCache();
		}
		GlobalVar var = this.cache.getGlobalVar(name);
		if ((null == var) || var.isDeleted()) {
			throw new VariableNotFoundException(name);
		}
		return var.getValue();
	}

	public GlobalVar getFullGlobalVar(String name) throws RepoException {
		verifyGVName(name);

		// May not have a cache yet, but force a load.
		//
		if (this.cache.isEmpty()) {
			this.loadCache();
		}
		GlobalVar var = this.cache.getGlobalVar(name);
		if ((null == var) || var.isDeleted()) {
			throw new VariableNotFoundException(name);
		}
		try {
			return (GlobalVar) var.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RepoException("Could not copy variable: " + name);
		}
	}

	/**
	 * Get the global substitution variable modification time of GlobalVar.
	 * 
	 * @param name
	 *            The name of the global substitution variable
	 * @return The modification time of the global substitution variable
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error other than VariableNotFoundException
	 *             occurs
	 * @throws com.tibco.infra.repository.VariableNotFoundException
	 *             Thrown id the variable is not found.
	 */
	public long getGlobalVarModTime(String name) throws RepoException {

		// May not have a cache yet, but force a load.
		//
		if (this.cache.isEmpty()) {
			this.loadCache();
		}
		GlobalVar var = this.cache.getGlobalVar(name);
		if ((null == var) || var.isDeleted()) {
			throw new VariableNotFoundException(name);
		}
		return var.getLastModTime();
	}

	/**
	 * Get the values of all global substitution variables.
	 * 
	 * @return The values of all global substitution variables
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public String[][] getAllGlobalVarVals() throws RepoException {
		// May not have a cache yet, but force a load.
		//
		if (this.cache.isEmpty()) {
			this.loadCache();
		}
		GlobalVarArray vals = this.cache.getAllGlobalVarVals();
		if (null == vals) {
			return new String[0][0];
		}
		String[] pair;
		int cnt = vals.getCount();
		Vector list = new Vector();
		GlobalVar var;
		for (int ix = 0; ix < cnt; ix++) {
			var = vals.getNth(ix);
			if (var.isDeleted())
				continue;
			pair = new String[2];
			pair[0] = var.getName();
			pair[1] = var.getValue();
			list.add(pair);
		}

		String[][] retVars = new String[list.size()][2];
		list.copyInto(retVars);

		return retVars;
	}

	/**
	 * Get the names of all global substitution variables.
	 * 
	 * @return The names of all global substitution variables
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public String[] getAllGlobalVars() throws RepoException {
		// May not have a cache yet, but force a load.
		//
		if (this.cache.isEmpty()) {
			this.loadCache();
		}
		GlobalVarArray allVars = this.cache.getAllGlobalVarVals();
		if (null == allVars) {
			return new String[0];
		}
		String name;
		int cnt = allVars.getCount();
		Vector list = new Vector();
		GlobalVar var;
		for (int ix = 0; ix < cnt; ix++) {
			var = allVars.getNth(ix);
			if (var.isDeleted())
				continue;
			name = new String(var.getName());
			list.add(name);
		}

		String[] retVars = new String[list.size()];
		list.copyInto(retVars);

		return retVars;
	}

	/**
	 * Delete a global substitution variable.
	 * 
	 * @param name
	 *            The name of the variable to delete
	 * 
	 * @throws com.tibco.infra.repository.NodeLockedException
	 *             Thrown if the global substitution variable has already been
	 *             locked by another client
	 * @throws com.tibco.infra.repository.OperationFailedException
	 *             Thrown if an error occurs
	 * @throws com.tibco.infra.repository.RepoException
	 */
	public void removeGlobalVar(String name) throws NodeLockedException,
			OperationFailedException, RepoException {
		// Verify first
		//
		verifyGVName(name);

		if (server instanceof ServerBridgePre40) {
			throw new NotAllowedException(
					"Can not remove the global substitution variables, "
							+ "when connecting to the repository server "
							+ "of old version(version less than 4.0)");
		}
		// May not have a cache yet, but force a load.
		//
		if (this.cache.isEmpty()) {
			this.loadCache();
		}

		this.prepareWrite();
		GlobalVar var = this.cache.getGlobalVar(name);
		if ((null == var) || var.isDeleted()) {
			return;
		}
		// Deleting a variable locked by another user fails. A variable unlocked so far is first
		// locked on the server, then locally, and then only flagged deleted until commit.
		String curLocker = var.getLocker();
		if (null != curLocker && !curLocker.equals(this.user)) {
			throw new NodeLockedException(curLocker, new GlobalName(
					"Global Variable " + name));
		}
		// Lock the variable
		//
		if (null == curLocker) {
			this.server
					.lockGlobalVar(name, this.getAuthStatementWrapper(), user);
			var.lock(user);
		}

		// Mark the variable as deleted
		//
		var.markDeleted();
	}

	/**
	 * Set the value of a global substitution variable.
	 * 
	 * @param name
	 *            The name of the global substitution variable.
	 * @param value
	 *            The value to set for this variable
	 * 
	 * @throws com.tibco.infra.repository.NodeLockedException
	 *             Thrown if the variable is locked by another client
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public void setGlobalVar(String name, String value)
			throws NodeLockedException, RepoException {
		// Verify first
		//
		verifyGVName(name);

		// May not have a cache yet, but force a load.
		//
		if (this.cache.isEmpty()) {
			this.loadCache();
		}

		if (value == null)
			value = "";

		this.prepareWrite();
		GlobalVar var = this.cache.getGlobalVar(name);
		GlobalVar newVar;

		// A new variable is locked on the server by name before it enters the cache, so two
		// clients cannot create the same name at once.
		if (var == null) {
			this.server
					.lockGlobalVar(name, this.getAuthStatementWrapper(), user);

			newVar = new GlobalVar(name, value, user);
			this.cache.setGlobalVarVal(newVar);
		} else {
			String curLocker = var.getLocker();

			if (null != curLocker && !curLocker.equals(this.user)) {
				throw new NodeLockedException(curLocker, new GlobalName(
						"Global Variable " + name));
			}

			if (null == curLocker) {
				this.server.lockGlobalVar(name, this
						.getAuthStatementWrapper(), user);
			}
			var.setValue(value, this.user);
		}
	}

	/**
	 * Set the value of a global substitution variable.
	 * 
	 * @param newVar
	 *            The new global substitution variable to set.
	 * 
	 * @throws com.tibco.infra.repository.NodeLockedException
	 *             Thrown if the variable is locked by another client
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public void setGlobalVar(GlobalVar newVar) throws NodeLockedException,
			RepoException {
		if (null == newVar) {
			throw new NotAllowedException("Illegal null parameter");
		}

		// May not have a cache yet, but force a load.
		//
		if (this.cache.isEmpty()) {
			this.loadCache();
		}

		this.prepareWrite();

		String name = newVar.getName();
		GlobalVar var = this.cache.getGlobalVar(name);
		if (var == null) {
			this.server
					.lockGlobalVar(name, this.getAuthStatementWrapper(), user);

			try {
				// A clone is cached so the caller's object cannot change cached state. The clone
				// drops any locker it carried and is locked for this client.
				GlobalVar localNewVar = (GlobalVar) newVar.clone();
				localNewVar.unlock();
				// just lock global variable for current user.
				localNewVar.lock(user);
				this.cache.setGlobalVarVal(localNewVar);
			} catch (CloneNotSupportedException ex) {
				throw new OperationFailedException("Could not create global var");
			}
		} else {
			String curLocker = var.getLocker();

			if (null != curLocker && !curLocker.equals(this.user)) {
				throw new NodeLockedException(curLocker, new GlobalName(
						"Global Variable " + name));
			}

			if (null == curLocker) {
				this.server.lockGlobalVar(name, this
						.getAuthStatementWrapper(), user);
			}

			// The false argument is passed through to GlobalVar.setValue.
			var.setValue(newVar, user, false);
		}
	}

	/**
	 * Get the value of the client-only substitution variable with the given
	 * name.
	 * 
	 * @param name
	 *            The name of the client-only substitution variable
	 * @return The variable's value
	 * 
	 * @throws com.tibco.infra.repository.NotAllowedException
	 *             Thrown if an illegal name is given
	 * @throws com.tibco.infra.repository.VariableNotFoundException
	 *             Thrown id the variable is not found.
	 */
	public String getClientVar(String name) throws VariableNotFoundException,
			NotAllowedException {
		verifyGVName(name);

		// Client variables are looked up by this client's user ID and are never sent to the
		// server.
		GlobalVar var = this.cache.getClientVar(name, user);
		if ((null == var) || var.isDeleted())
			throw new VariableNotFoundException(name);

		return var.getValue();
	}

	/**
	 * Get the values of all client-only substitution variables.
	 * 
	 * @return The name/value pairs of all client-only substitution variables
	 * 
	 */
	public String[][] getAllClientVarVals() {
		GlobalVarArray vals = this.cache.getAllClientVarVals();
		if (null == vals) {
			return new String[0][0];
		}
		String[] pair;
		int cnt = vals.getCount();
		Vector list = new Vector();
		GlobalVar var;
		for (int ix = 0; ix < cnt; ix++) {
			var = vals.getNth(ix);
			if (var.isDeleted())
				continue;
			pair = new String[2];
			pair[0] = var.getName();
			pair[1] = var.getValue();
			list.add(pair);
		}

		String[][] retVars = new String[list.size()][2];
		list.copyInto(retVars);

		return retVars;
	}

	/**
	 * Get the names of all client-only substitution variables.
	 * 
	 * @return The names of all client-only substitution variables
	 */
	public String[] getAllClientVars() {
		GlobalVarArray allVars = this.cache.getAllClientVarVals();
		if (null == allVars) {
			return new String[0];
		}
		String name;
		int cnt = allVars.getCount();
		Vector list = new Vector();
		GlobalVar var;
		for (int ix = 0; ix < cnt; ix++) {
			var = allVars.getNth(ix);
			if (var.isDeleted())
				continue;
			name = new String(var.getName());
			list.add(name);
		}

		String[] retVars = new String[list.size()];
		list.copyInto(retVars);

		return retVars;
	}

	/**
	 * Delete a client-only substitution variable.
	 * 
	 * @param name
	 *            The name of the variable to delete
	 * 
	 * @throws RepoException
	 */
	public void removeClientVar(String name) throws RepoException {
		// Verify first
		//
		verifyGVName(name);

		this.cache.removeClientVar(name);
	}

	/**
	 * Set the value of a client-only substitution variable.
	 * 
	 * @param name
	 *            The name of the client-only substitution variable.
	 * @param value
	 *            The value to set for this variable
	 * @exception RepoException
	 *                Thrown if an error occurs
	 */
	public void setClientVar(String name, String value) throws RepoException {
		// Verify first
		//
		verifyGVName(name);

		// Client variables carry no locker, unlike the three-argument GlobalVar used for global
		// ones.
		GlobalVar var = new GlobalVar(name, value);

		this.cache.setClientVarVal(var);
	}

	/**
	 * Set a custom RepoOpWaitCb callback used when the client waits for a
	 * repository operation to complete.
	 * 
	 * @param cb -
	 *            The callback function to use, or null to disable
	 */
	public void setOpWaitCallback(RepoOpWaitCb cb) {
		server.setOpWaitCallback(cb);
	}

	/**
	 * Set the operation timeout on the server.
	 * 
	 * @param msecs
	 *            time to timeout in milliseconds (0 for no timeout)
	 * @throws RepoException
	 */
	public void setOperationTimeout(int msecs) throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".setOperationTimeout(" + msecs + ")");
		}
		server.setOperationTimeout(msecs);
	}

	/**
	 * Get the current operation timeout of the server.
	 * 
	 * @return operation timeout value in milliseconds (0 == no timeout)
	 */
	public int getOperationTimeout() {
		return server.getOperationTimeout();
	}

	/**
	 * Set the number of attempts after a lost connection to attempt to
	 * reconnect to the server for a pending operation.
	 * 
	 * @param retries
	 *            Number to try.
	 */
	public void setNumberOfOperationRetries(int retries) {
		if (mAPITrace.on) {
			mAPITrace
					.trace(this + ".setNumberOfOperationRetries(" + retries
							+ ")");
		}
		server.setNumberOfOperationRetries(retries);
	}

	/**
	 * Get the number of attempts after a lost connection to attempt to
	 * reconnect to the server for a pending operation.
	 * 
	 * @return number of retries
	 */
	public int getNumberOfOperationRetries() {
		return server.getNumberOfOperationRetries();
	}

	/**
	 * Get the repository version.
	 * 
	 * @return The version from the repository banner.
	 */
	public Version getVersion() {
		return RepoBanner.version;
	}

	/**
	 * Get the instance meta-info associated with the client.
	 * 
	 * @return a copy of the InstanceInfo object associated with the client, or
	 *         null if there is none
	 */
	public InstanceInfo getInstanceInfo() {
		if (mInstanceInfo == null) {
			return null;
		} else {
			return (InstanceInfo) mInstanceInfo.clone();
		}
	}

	/**
	 * Force an instance lock on the server.
	 * 
	 * @exception RepoException
	 *                Thrown if an error occurs from the server
	 * @exception OperationFailedException
	 *                Thrown if the operation fails
	 */
	public void forceInstanceLock() throws RepoException,
			OperationFailedException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".forceInstanceLock");
		}
		if (this.mIsInternalClient)
			this.internalClients.throwNARException();
		this.server.forceInstanceLock();
	}

	/**
	 * Removes data from all unlocked nodes.
	 */
	public void flushData() {
		if (null != this.cache)
			this.cache.flushUnlockedData();
		this.internalClients.flushData();
	}

	/**
	 * Sets the user name of the repository instance for this client.
	 * 
	 * @param userName
	 *            The user name for this client
	 * @exception RepoException
	 *                Thrown if the user name is already set in this
	 *                connection, or if it is not a valid user name
	 */
	public void setUser(GlobalName userName) throws RepoException {

		if (mAPITrace.on) {
			mAPITrace.trace(this + ".setUser(" + userName + ")");
		}

		if (null == userName) {
			throw new OperationFailedException("Invalid user name");
		}
		// The same 2048-character limit as node names.
		if (userName.toString().length() > 2048) {
			throw new OperationFailedException(
					"User name exceeds maximum length of "
							+ 2048 + " characters");
		}

		// Complain if user name is already set.
		//
		if (null != this.user && !this.user.equals("")) {
			throw new OperationFailedException(
					"Client already has user name " + this.user);
		}

		this.user = userName.toString().intern();
		// The false argument is passed through to GlobalName.
		this.userName = new GlobalName(server.getInstanceName(), this.user,
				false);
		this.server.setInstanceOwner(this.user);
	}

	/**
	 * Gets the user name assigned to this client.
	 * 
	 * @return The user name of the client
	 */
	public GlobalName getUser() {
		return this.userName;
	}

	/**
	 * Gets the user id assigned to this client.
	 * 
	 * @return The user id of the client; if the user id has not been set, the
	 *         return will be null
	 */
	public String getUserId() {
		return this.user;
	}

	/**
	 * Gets the version of the repository tree as known by this client.
	 * 
	 * @return The repository commit number
	 */
	public int getCommitNumber() {
		try {
			if (this.cache.isEmpty()) {
				this.loadCache();
			}
		} catch (RepoException ex) {
			// Not a failure here.
		}

		// 'version' stores the commit number the cache has reached plus one in this scheme, so the
		// reported commit is version-1. A version of 0 or below is reported as 0.
		if (this.version > 0) {
			return this.version - 1;
		}
		return 0;
	}

	/**
	 * Wait until the repository tree version known by this client reaches the
	 * given commit number.
	 * 
	 * @param commit
	 *            The commit number to wait for
	 * @param msecs
	 *            Maximum millisecond to wait, 0 forces a default timeout of 30
	 *            seconds
	 * @return <CODE>True</CODE> if the version is available, or
	 *         <CODE>False</CODE> otherwise
	 */
	public boolean waitForCommit(int commit, int msecs) {
		// Compares against the raw 'version' field, which is the reported commit number plus one.
		// The field is advanced asynchronously by commitNotify/applyLocalCommit while this loop polls.
		if (this.version > commit) {
			return true;
		}

		if (0 == msecs) {
			msecs = 1000 * 30;
		}
		long limit = System.currentTimeMillis() + msecs;
		// The pause grows linearly: 10, 20, 30 ms and so on. With the 30 s default, about 77
		// sleeps fit before the limit (10+20+...+770 is about 29.6 s).
		int pause = 10;
		while (System.currentTimeMillis() < limit) {
			try {
				// An interrupt is swallowed, and the wait simply continues until the commit
				// arrives or the time limit passes.
				Thread.sleep(pause);
			} catch (InterruptedException ex) {
			}
			if (this.version > commit) {
				return true;
			}
			pause += 10;
		}
		// One final check after the deadline, so a commit that lands during the last sleep still
		// counts as success.
		if (this.version > commit) {
			return true;
		}
		return false;
	}

	/**
	 * Create a directory with the given name in the repository.
	 * 
	 * @param name
	 *            The name of the new directory
	 * @return The newly-created directory
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public RepoDirNode createDirectory(GlobalName name) throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".createDirectory(" + name + ")");
		}

		return this.createDirectory(name, null);
	}

	/**
	 * Create directories with the given names in the repository.
	 * 
	 * @param names
	 *            The names of the new directories
	 * @return The newly-created directories
	 * 
	 * @exception OperationFailedException
	 *                the operation to perform failed for some reason.
	 * @exception NodeLockedException
	 *                A node was locked by another client.
	 * @exception NodeExistsException
	 *                A node with that name already exists
	 * @exception NotAllowedException
	 *                The name of the node to be created is invalid
	 * @exception RepoException
	 *                Thrown if any other errors occur from the server.
	 * @exception InstanceLockedException
	 *                Operation not allowed because the instance has been
	 *                locked.
	 * @exception ClientResetException
	 *                Thrown if repository rejects the client operation
	 */
	public RepoDirNode[] createDirectories(GlobalName[] names)
			throws RepoException, OperationFailedException,
			NodeLockedException, NodeExistsException, NotAllowedException,
			InstanceLockedException, ClientResetException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".createDirectories(" + names.length + ")");
		}

		// Load the local cache if necessary.
		//
		if (this.cache.isEmpty())
			this.loadCache();

		if (this.mIsInternalClient) {
			// an internal client can not create nodes.
			//
			this.internalClients.throwNARException();
		}

		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (!this.isLocalRef(names[i])) {
					// nodes can not be created in an outer path.
					//
					this.internalClients.throwNARException();
				}
			}
		}

		Node[] nodes = null;
		RepoDirNode[] result = null;

		GlobalName name = null;
		for (int i = 0; i < names.length; i++) {
			name = names[i];
			this.checkName(name);

			this.findParentNode(name);
		}

		this.prepareWrite();

		boolean fallBackToOldWay = false;
		try {
			nodes = this.server.reserveDirs(names, this.user, this
					.getAuthStatementWrapper());
		} catch (ClientResetException ex) {
			this.resetClientState();
			throw ex;
		} catch (RepoException e) {
			if (this.isLocalServer) {
				// The exception occurs in local server, just throw it out.
				//
				throw e;
			} else {
				// Fall back to creating directories one by one.
				//
				nodes = new Node[names.length];
				for (int i = 0; i < names.length; i++) {
					try {
						// A NodeExistsException for a name that is already a directory is
						// accepted, making the batch fallback tolerant of directories created
						// earlier.
						nodes[i] = (Node) this.createDirectory(names[i], null);
					} catch (NodeExistsException ex) {
						// if existed, use the existing dir instead of throw
						// exception out.
						//
						RepoNode getNode = this.getNode(names[i], false, false,
								false, false);
						if (getNode instanceof Dir) {
							nodes[i] = (Node) getNode;
						} else {
							throw ex;
						}
					}
				}

				fallBackToOldWay = true;
			}
		}

		if (!fallBackToOldWay) {
			// Wrap the node in the correct node subclass.
			this.wrapNodes(nodes);

			// Add the new node to the local cache structure.
			this.cache.add(nodes);

			// Fire off notifications.
			if (null != this.listeners) {
				// Events are sent in reverse array order.
				for (int ix = nodes.length - 1; ix >= 0; ix--) {
					this.notifyListeners(new RepoEvent(RepoEvent.NODE_CREATED,
							new GlobalName(this.getUserId()),
							(RepoNodeImp) nodes[ix], null));
				}
			}
		}

		result = new Dir[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = (Dir) nodes[i];
		}

		return result;
	}

	/**
	 * Create a directory with the given name in the repository.
	 * 
	 * @param name
	 *            The name of the new directory
	 * @param attrs
	 *            The permissions to set on the directory.
	 * @return The newly-created directory
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public RepoDirNode createDirectory(GlobalName name, PermissionInfo[] attrs)
			throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".createDirectory(" + name + ", " + attrs
					+ ")");
		}

		// Load the local cache if necessary.
		//
		if (this.cache.isEmpty())
			this.loadCache();

		if (this.mIsInternalClient || !isLocalRef(name)) {
			// nodes can not be created by an internal client or in an outer
			// path.
			//
			this.internalClients.throwNARException();
		}

		this.checkName(name);

		Node parent = this.findParentNode(name);
		String[] childName = this.formChildName(parent, name);

		this.prepareWrite();

		Node[] nodes = null;
		try {
			// Parent null means the nearest existing ancestor is the root, which the server
			// addresses as ID 0.
			nodes = this.reserveDir((null == parent) ? 0 : parent.id,
					childName, attrs);
		} catch (ClientResetException ex) {
			// After a successful recovery the whole creation is retried with the new client ID.
			// Retries are bounded, because a reset during recovery rolls back instead.
			if (this.recoverFromReset()) {
				// Retry after the client state has been recovered.
				//
				return this.createDirectory(name, attrs);
			} else {
				this.resetClientState();
			}
			throw ex;
		}

		// Wrap the node in the correct node subclass.
		//
		this.wrapNodes(nodes);

		// Add the node to the local cache structure.
		//
		this.cache.add(nodes);

		// Fire off notifications.
		//
		if (null != this.listeners) {
			for (int ix = nodes.length - 1; ix >= 0; ix--) {
				this.notifyListeners(new RepoEvent(RepoEvent.NODE_CREATED, this
						.getUser(), (RepoNodeImp) nodes[ix], null));
			}
		}

		// Element 0 is the requested node. Later elements are the intermediate directories the
		// server created along the path.
		return (Dir) nodes[0];
	}

	/**
	 * Create an object in the repository.
	 * 
	 * @param name
	 *            The name of the new object
	 * @param data
	 *            Data for the object
	 * @return The newly-created object
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public RepoObjectNode createObject(GlobalName name, Assoc data)
			throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".createObject(" + name + ", " + data + ")");
		}

		return this.createObject(name, data, null);
	}

	/**
	 * Create an object in the repository.
	 * 
	 * @param name
	 *            The name of the new object
	 * @param data
	 *            Data for the object
	 * @param attrs
	 *            The permissions to set on the object.
	 * @return The newly-created object
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public RepoObjectNode createObject(GlobalName name, Assoc data,
			PermissionInfo[] attrs) throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".createObject(" + name + ", " + data + ", "
					+ attrs + ")");
		}

		// Load the local cache if necessary.
		//
		if (this.cache.isEmpty())
			this.loadCache();

		if (this.mIsInternalClient || !isLocalRef(name)) {
			// nodes can not be created by an internal client or in an outer
			// path.
			//
			this.internalClients.throwNARException();
		}

		this.checkName(name);

		if (null == data) {
			throw new OperationFailedException("invalid object data");
		}

		Node parent = this.findParentNode(name);
		Data myData = this.assocToData(data);
		String[] childName = this.formChildName(parent, name);

		this.prepareWrite();

		Node[] nodes = null;
		Obj obj;
		try {
			nodes = this.reserveObj((null == parent) ? 0 : parent.id,
					childName, attrs);
		} catch (ClientResetException ex) {
			if (this.recoverFromReset()) {
				// Retry after the client state has been recovered.
				//
				return this.createObject(name, data, attrs);
			} else {
				this.resetClientState();
			}
			throw ex;
		}

		// Wrap the node in the correct node subclass.
		//
		this.wrapNodes(nodes);

		// Add the node to the local cache structure.
		//
		this.cache.add(nodes);

		// Set the data now that we have all children in place.
		//
		obj = (Obj) nodes[0];
		// The data is attached only after the reserved nodes are cached. The data was converted
		// before the reservation, so an unresolved reference fails before anything is reserved on
		// the server.
		obj.data = myData;

		// Fire off notifications.
		//
		if (null != this.listeners) {
			for (int ix = nodes.length - 1; ix >= 0; ix--) {
				this.notifyListeners(new RepoEvent(RepoEvent.NODE_CREATED, this
						.getUser(), (RepoNodeImp) nodes[ix], null));
			}
		}

		return obj;
	}

	/**
	 * Create objects in the repository.
	 * 
	 * @param names
	 *            The names of the new objects
	 * @param datas
	 *            Datas for the objects
	 * @return The newly-created objects
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public RepoObjectNode[] createObjects(GlobalName[] names, Assoc[] datas)
			throws RepoException {
		return this.createObjects(names, datas, null);
	}

	/**
	 * Create objects in the repository.
	 * 
	 * @param names
	 *            The names of the new objects
	 * @param datas
	 *            Datas for the objects
	 * @param nullRefBase
	 *            Handler for references that can not be resolved, or null to
	 *            throw on them.
	 * @return The newly-created objects
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs
	 */
	public RepoObjectNode[] createObjects(GlobalName[] names, Assoc[] datas,
			RepoNullRefBase nullRefBase) throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".createObject(" + names.length + ", "
					+ datas.length + ")");
		}

		if (this.cache.isEmpty())
			this.loadCache();

		if (this.mIsInternalClient) {
			// an internal client can not create nodes.
			//
			this.internalClients.throwNARException();
		}

		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (!this.isLocalRef(names[i])) {
					// nodes can not be created in an outer path.
					//
					this.internalClients.throwNARException();
				}
			}
		}

		if (names.length != datas.length) {
			throw new NotAllowedException(
					"The sizes of global name array and assoc "
							+ "array are different");
		}

		GlobalName name = null;
		Assoc data = null;
		for (int i = 0; i < names.length; i++) {
			data = datas[i];
			if (null == data) {
				throw new OperationFailedException("invalid object data");
			}
			name = names[i];
			this.checkName(name);

			this.findParentNode(name);
		}

		this.prepareWrite();

		Node[] nodes = null;
		try {
			nodes = this.server.reserveObjs(names, this.user, this
					.getAuthStatementWrapper());
		} catch (ClientResetException ex) {
			this.resetClientState();
			throw ex;
		} catch (RepoException e) {
			if (this.isLocalServer) {
				// The exception occurs in local server, just throw it out.
				//
				throw e;
			} else {
				// Fall back to creating objects one by one.
				//
				RepoObjectNode[] objs = new RepoObjectNode[names.length];
				for (int i = 0; i < names.length; i++) {
					// In the fallback each object is created individually, with its own
					// reservation, caching and events. A failure part way leaves the earlier
					// objects created. With a handler the data is set once all objects exist, as
					// in the batch below, so references between them resolve and the others go
					// to the handler.
					objs[i] = this.createObject(names[i],
							(null == nullRefBase) ? datas[i] : new Assoc(), null);
				}
				for (int i = 0; null != nullRefBase && i < names.length; i++) {
					objs[i].setData(datas[i], nullRefBase);
				}

				return objs;
			}
		}
		// Wrap the nodes in the correct node subclass.
		//
		this.wrapNodes(nodes);

		// Add the node to the local cache structure.
		//
		this.cache.add(nodes);

		Obj obj = null;
		RepoObjectNode[] objects = new RepoObjectNode[names.length];
		for (int i = 0; i < names.length; i++) {
			obj = (Obj) nodes[i];

			if (nullRefBase != null) {
				// Data is converted after the nodes are cached, so references between objects
				// created in the same batch resolve to their new IDs.
				obj.data = this.assocToData(datas[i], nullRefBase);
			} else {
				obj.data = this.assocToData(datas[i]);
			}

			objects[i] = obj;
		}

		// Fire off notifications.
		//
		if (null != this.listeners) {
			for (int ix = nodes.length - 1; ix >= 0; ix--) {
				this.notifyListeners(new RepoEvent(RepoEvent.NODE_CREATED, this
						.getUser(), (RepoNodeImp) nodes[ix], null));
			}
		}

		return objects;
	}

	/**
	 * Get a node from the repository.
	 * 
	 * @param name
	 *            The name of the node
	 * @param recurse
	 *            Passed on to the node update
	 * @param getDirData
	 *            Passed on to the node update and the lock
	 * @param addDirData
	 *            Passed on to the node update
	 * @param lockNode
	 *            Determine whether to lock the node referenced by this call
	 * @return The requested node
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public RepoNode getNode(GlobalName name, boolean recurse,
			boolean getDirData, boolean addDirData, boolean lockNode)
			throws RepoException {
		return this.getNode(name, recurse, getDirData, addDirData, lockNode,
				true);
	}

	/**
	 * Get a node from the repository.
	 * 
	 * @param name
	 *            The name of the node
	 * @param recurse
	 *            Passed on to the node update
	 * @param getDirData
	 *            Passed on to the node update and the lock
	 * @param addDirData
	 *            Passed on to the node update
	 * @param lockNode
	 *            Determine whether to lock the node referenced by this call
	 * @param bPrivate
	 *            if true, a name in an outer instance is resolved through the
	 *            internal clients.
	 * @return The requested node
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public RepoNode getNode(GlobalName name, boolean recurse,
			boolean getDirData, boolean addDirData, boolean lockNode,
			boolean bPrivate) throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".getNode(" + name + ", " + recurse + ", "
					+ getDirData + ", " + addDirData + ", " + lockNode + ", "
					+ bPrivate + ")");
		}

		if (null == name || !name.isAbsolute()) {
			throw new OperationFailedException("Invalid node name "
					+ ((name == null) ? "null" : ("\"" + name.toString()) + "\""));
		}

		// The root cannot be locked. Root requests are answered from rootNode, because the cache
		// is looked up by name.
		if ((0 == name.depth()) && lockNode) {
			throw new NotAllowedException("you cannot lock the root");
		}

		if (this.cache.isEmpty())
			this.loadCache();

		// lock node is not allowed from an internal client.
		if (this.mIsInternalClient && lockNode) {
			this.internalClients.throwNARException();
		}

		// get the node from outer cluster.
		//
		if (bPrivate && !this.isLocalRef(name)) {
			return this.internalClients.getNode(name, recurse, getDirData,
					addDirData, lockNode, false);
		} else {
			Node src;
			if (0 == name.depth()) {
				src = this.rootNode;
			} else {
				src = this.cache.get(name);
			}

			if (null == src) {
				throw new NodeNotFoundException(name);
			}

			if (lockNode) {
				this.lockNode(src, getDirData, false);
			}

			if (recurse || addDirData || getDirData) {
				this.updateNode(src, getDirData, addDirData, recurse);
			}

			return (RepoNode) src;
		}
	}

	/**
	 * Get a node from the repository.
	 * 
	 * @param name
	 *            The name of the node
	 * @return The requested node
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public RepoNode getNode(String name) throws RepoException,
			OperationFailedException, NodeLockedException,
			NodeNotFoundException, NotAllowedException,
			InstanceLockedException, ClientResetException {
		return this.getNode(new GlobalName(name), false, false, false, false);
	}

	/**
	 * Get a node from the repository.
	 * 
	 * @param id
	 *            the id of the node
	 * @return The requested node
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public RepoNode getNodeById(int id) throws RepoException {
		if (this.cache.isEmpty())
			this.loadCache();

		Node src = this.cache.get(id, false);
		// Deleted nodes are hidden, even though they are still cached until commit.
		if ((null == src) || src.deleted) {
			throw new NodeNotFoundException(new GlobalName("Node id: " + id));
		}
		return (RepoNode) src;
	}

	/**
	 * Perform global substitution on a string.
	 * 
	 * @param text
	 *            The input string to substitute
	 * @return The result of the substitution.
	 * 
	 * @throws VariableNotFoundException
	 *             The variable is not defined within the repository scope.
	 */
	public String substitute(String text) throws VariableNotFoundException {
		return this.substitute(text, true);
	}

	/**
	 * Perform global substitution on a string.
	 * 
	 * @param text
	 *            The input string to substitute
	 * @param caseSensitive
	 *            Passed on to the cache substitution
	 * @return The result of the substitution.
	 * 
	 * @throws VariableNotFoundException
	 *             The variable is not defined within the repository scope.
	 */
	public String substitute(String text, boolean caseSensitive)
			throws VariableNotFoundException {
		// Need to check the cache prior to calling the actual cache method.
		//
		if (this.cache.isEmpty()) {
			try {
				this.loadCache();
			} catch (RepoException ex) {
				// Not fatal, the substitution is still attempted.
			}
		}

		return this.cache.substitute(text, caseSensitive);
	}

	/**
	 * Security is not available here, always throws.
	 */
	public void checkRootSecurity() throws RepoSecurityException {
		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here, always throws.
	 * 
	 * @exception RepoSecurityException
	 *                Always thrown.
	 */
	public String[] getAllGroups() throws RepoSecurityException {
		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here; names of outer instances are rejected,
	 * otherwise a security exception is thrown.
	 * 
	 * @param names
	 *            The names of the nodes.
	 * @param resolveParents
	 *            Not used.
	 * @exception RepoException
	 *                Always thrown.
	 */
	public PermissionInfo[][] getAcl(GlobalName[] names, boolean resolveParents)
			throws RepoException {
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (!this.isLocalRef(names[i])) {
					// acl can not be read from an outer path.
					//
					this.internalClients.throwNARException();
				}
			}
		}

		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	public PermissionInfo[] getAcl(GlobalName name)
			throws RepoSecurityException, RepoException {
		return this.getAcl(name, true);
	}

	/**
	 * Return the ACL of a node in an outer instance through the internal
	 * clients; otherwise a security exception is thrown.
	 * 
	 * @param name
	 *            The name of the node.
	 * @param recurse
	 *            Whether an outer instance name is resolved.
	 * @return The array of PermissionInfo objects.
	 * @exception RepoSecurityException
	 *                Thrown for a local name.
	 */
	public PermissionInfo[] getAcl(GlobalName name, boolean recurse)
			throws RepoSecurityException, RepoException {
		if (recurse && !isLocalRef(name)) {
			return this.internalClients.getAcl(name);
		}

		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here, always throws.
	 */
	public PermissionInfo[][] getAllAcl() throws RepoException {
		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here, always throws.
	 */
	public GlobalName[] getAllAclNames() throws RepoException {
		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here, always throws.
	 */
	public PermissionInfo getAcl(GlobalName name, String rightsClass)
			throws RepoSecurityException {
		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here, always throws.
	 */
	public void setAcl(GlobalName name, PermissionInfo[] acls)
			throws RepoSecurityException, NotAllowedException {
		if (this.mIsInternalClient || (!this.isLocalRef(name))) {
			// set acl is not allowed for an internal client or an outer path.
			//
			this.internalClients.throwNARException();
		}

		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here, always throws.
	 */
	public void moveAcl(GlobalName oldName, GlobalName newName)
			throws RepoSecurityException, NotAllowedException {
		if (this.mIsInternalClient || (!this.isLocalRef(oldName))
				|| (!isLocalRef(newName))) {
			// move acl is not allowed for an internal client or an outer path.
			//
			this.internalClients.throwNARException();
		}

		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here, always throws.
	 */
	public void copyAcl(GlobalName oldName, GlobalName newName)
			throws RepoSecurityException, NotAllowedException {
		if (this.mIsInternalClient || (!this.isLocalRef(oldName))
				|| (!this.isLocalRef(newName))) {
			// copy acl is not allowed for an internal client or an outer path.
			//
			this.internalClients.throwNARException();
		}

		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Security is not available here, always throws.
	 */
	public void deleteAcl(GlobalName names, String[] rights)
			throws RepoSecurityException, NotAllowedException {
		if (this.mIsInternalClient || (!this.isLocalRef(names))) {
			// delete acl is not allowed for an internal client or an outer
			// path.
			//
			this.internalClients.throwNARException();
		}

		throw new RepoSecurityException(
				"Security is not available on local instances or remote "
						+ "instances of the old server");
	}

	/**
	 * Get an array of nodes from the repository.
	 * 
	 * @param names
	 *            The names of the nodes
	 * @param chaseRefs
	 *            Determine whether to chase IDs to global names
	 * @param loadData
	 *            Determine whether to load data for each node
	 * @return The requested nodes
	 * 
	 * @exception RepoException
	 *                From the cache or the server
	 * @exception OperationFailedException
	 *                A name is invalid
	 * @exception NodeNotFoundException
	 *                The node to be accessed does not exist
	 */
	public RepoNode[] getNodes(GlobalName[] names, boolean chaseRefs,
			boolean loadData) throws RepoException, OperationFailedException,
			NodeNotFoundException, NotAllowedException,
			InstanceLockedException, ClientResetException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".getNodes(" + names.length + ", "
					+ chaseRefs + ", " + loadData + ")");
		}

		if (this.cache.isEmpty())
			this.loadCache();

		// Go retrieve nodes from server.
		//
		Node[] nodes = null;
		// The names are validated only after the cache load, so an empty request still loads the
		// cache.
		if ((null == names) || (names.length == 0)) {
			return new RepoNode[0];
		}

		for (int ix = 0; ix < names.length; ix++) {
			GlobalName name = names[ix];
			if ((null == name) || !name.isAbsolute()) {
				throw new OperationFailedException(
						"Invalid node name "
								+ ((name == null) ? "null" : ("\"" + name.toString()) + "\""));
			}
		}

		// If the bulk fetch fails for any reason, the nodes are retrieved one by one. In that
		// fallback a missing node becomes null only when loadData is set; otherwise it is
		// rethrown.
		try {
			nodes = this.getNodesFromServer(names, chaseRefs, loadData);
		} catch (RepoException ex) {
			// Retrieve the nodes one by one.
			//
			RepoNode[] singleNodes = new RepoNode[names.length];
			for (int ix = 0; ix < names.length; ix++) {
				try {
					singleNodes[ix] = this.getNode(names[ix], chaseRefs, false,
							false, false);
				} catch (NodeNotFoundException e) {
					// when loading data, a missing node is left null so that
					// the rest can continue.
					//
					if (loadData)
						singleNodes[ix] = null;
					else
						throw e;
				}
			}

			return singleNodes;
		}

		if (nodes != null) {
			// Replace nodes deleted in the local cache by the cached nodes of
			// the same name, then merge.
			//
			for (int ix = 0; ix < nodes.length; ix++) {
				if (null != nodes[ix]) {
					Node tmp = this.cache.get(nodes[ix].id, false);
					if (tmp != null && tmp.deleted) {
						nodes[ix] = this.cache.get(names[ix]);
					}
				}
			}

			this.cache.merge(this.wrapNodes(nodes), this.cloneData);
		}

		RepoNode[] retVal = new RepoNode[nodes.length];
		for (int ix = 0; ix < nodes.length; ix++) {
			// Depth 0 is the root, which is never fetched from the server and always maps to the
			// single root Dir.
			if (names[ix].depth() > 0) {
				if (nodes[ix] != null) {
					// Looked up again after the merge, so the caller receives the cached wrapper
					// instance, not the fetched copy.
					Node tmp = this.cache.get(nodes[ix].id, false);
					if (tmp != null && !tmp.deleted)
						retVal[ix] = (RepoNode) tmp;
					else
						retVal[ix] = (RepoNode) this.cache.get(names[ix]);
				} else {
					retVal[ix] = (RepoNode) this.cache.get(names[ix]);
				}
			} else {
				retVal[ix] = (RepoNode) this.rootNode;
			}
		}
		return retVal;
	}

	/**
	 * Get the nodes from server.
	 * 
	 * @param names
	 *            The name of the objects to be retrieved
	 * @param chaseRefs
	 *            Whether to chase the referenced IDs
	 * @param loadData
	 *            Whether to load the node data
	 * @return The nodes fetched from the server
	 * @throws RepoException
	 */
	protected Node[] getNodesFromServer(GlobalName[] names, boolean chaseRefs,
			boolean loadData) throws RepoException {
		return this.server.fetchNodes(names, chaseRefs, loadData, this
				.getAuthStatementWrapper());
	}

	/**
	 * Retrieve the data for this node, with default substitution setting.
	 * 
	 * @param name
	 *            The name of the node
	 * @param chaseRefs
	 *            Determine whether to chase IDs to global names
	 * @param callback
	 *            Callback invoked as the data is walked
	 * @return The repository object node with data loaded
	 * 
	 * @exception RepoException
	 *                Exception from the server
	 */
	public RepoObjectNode getObjectData(GlobalName name, boolean chaseRefs,
			DataFactory callback) throws RepoException {
		return this.getObjectData(name, chaseRefs, callback,
				this.getDefaultSubstitution());
	}

	/**
	 * Retrieve the data for this node
	 * 
	 * @param name
	 *            The name of the node
	 * @param chaseRefs
	 *            Determine whether to chase IDs to global names
	 * @param callback
	 *            Callback invoked as the data is walked
	 * @param doSubstitution
	 *            Whether global substitution is done on string values.
	 * @return The repository object node with data loaded
	 * 
	 * @exception RepoException
	 *                Exception from the server
	 */
	public RepoObjectNode getObjectData(GlobalName name, boolean chaseRefs,
			DataFactory callback, boolean doSubstitution) throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".getObjectData(" + name + ", " + chaseRefs
					+ ", " + callback + ", " + doSubstitution + ")");
		}

		if (null == name || !name.isAbsolute()) {
			throw new OperationFailedException(
					"Invalid node name "
							+ ((name == null) ? "null" : name.toString()));
		}

		if (this.cache.isEmpty())
			this.loadCache();

		if (!this.isLocalRef(name)) {
			// get object data from outer path.
			//
			return this.internalClients.getObjectData(name, chaseRefs,
					callback, doSubstitution);
		}

		// Sort through the cache structure to find the object.
		//
		Node src;
		if (0 == name.depth()) {
			src = this.rootNode;
		} else {
			src = this.cache.get(name);
		}
		if (null == src) {
			throw new NodeNotFoundException(name);
		}
		// Only objects have data.
		if (src.isDir()) {
			throw new OperationFailedException("Operation invalid on directory");
		}
		// recurse=true makes updateNode load the object data. chaseRefs is passed as getChildData.
		this.updateNode(src, false, chaseRefs, true);

		// Walk the data with the callback if requested.
		//
		if ((null != src) && (null != callback)) {
			this.startDataWalk(src, callback, doSubstitution,
					(name == null) ? null : name.getInstance());
		}
		return (RepoObjectNode) src;
	}

	/**
	 * Commit all changes made by this client.
	 * 
	 * @return The commit number, or -1 if nothing was committed
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public int commitWithCount() throws RepoException {
		return this.commitWithCount(false);
	}

	/**
	 * Commit all changes made by this client.
	 * 
	 * @param holdLocks
	 *            Whether the locks on the committed nodes should be held.
	 * @return The commit number, or -1 if nothing was committed
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public int commitWithCount(boolean holdLocks) throws RepoException {
		return this.commit(holdLocks, true, true);
	}

	/**
	 * Commit all changes made by this client.
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public void commit() throws RepoException, OperationFailedException,
			InstanceLockedException, ClientResetException {
		this.commitWithCount();
	}

	/**
	 * Commit all changes made by this client.
	 * 
	 * @param holdLocks
	 *            Whether the locks on the committed nodes should be held.
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public void commit(boolean holdLocks) throws RepoException,
			OperationFailedException, InstanceLockedException,
			ClientResetException {
		this.commitWithCount(holdLocks);
	}

	/**
	 * Commit all changes made by this client.
	 * 
	 * @param holdLocks
	 *            Whether the locks on the committed nodes should be held.
	 * @param restartOK
	 *            Whether the client state is recovered when the server resets
	 *            the client.
	 * @return The commit number, or -1 if nothing was committed
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             Thrown if an error occurs from the server.
	 */
	public int commitWithCount(boolean holdLocks, boolean restartOK)
			throws RepoException, OperationFailedException,
			InstanceLockedException, ClientResetException {
		return this.commit(holdLocks, true, restartOK);
	}

	/**
	 * Perform a commit.
	 * 
	 * @param holdLocks
	 *            Whether the node locks should be held after the commit.
	 * @param checkData
	 *            Passed on to the server commit.
	 * @param restartOK
	 *            Whether the client state is recovered when the server resets
	 *            the client.
	 * @return The commit number for the commit operation; <code>-1</code> if
	 *         nothing was committed
	 * @exception RepoException
	 *                Thrown when a general failure in the repository occurs
	 */
	public int commit(boolean holdLocks, boolean checkData, boolean restartOK)
			throws RepoException {
		int commitNum = -1;
		int[] deleted = new int[0];
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".commit(" + holdLocks + ")");
		}

		// If we have no client ID, then we have no commit work so just
		// return.
		//
		if (!this.clientIdSet) {
			mAPITrace.trace("ignoring commit, no username has been set");
			return -1;
		}

		// Update the nodes according to the global substitution variables.
		//
		this.updateNodesFromGVars();
		CommitData cmtData = this.cache.getCommitData(this.user);

		if (cmtData.deleted != null) {
			// The deleted IDs are copied before the commit, because the cache entries are removed
			// only after the server accepts the commit, from this copy.
			deleted = new int[cmtData.deleted.length];
			System.arraycopy(cmtData.deleted, 0, deleted, 0,
					cmtData.deleted.length);
		}

		// Gather rename record information.
		//
		int cnt = 0;
		RenameRec renDat = this.renameRecords;
		for (; null != renDat; renDat = renDat.next) {
			cnt++;
		}
		if (0 < cnt) {
			cmtData.renamed = new int[cnt];
			cmtData.origNames = new String[cnt];
			renDat = this.renameRecords;
			// The rename list is newest-first. Filling the arrays from the end stores the records
			// oldest-first. For example, with renames A then B, the list is B->A and the arrays
			// become [A, B].
			while (null != renDat) {
				cnt--;
				cmtData.renamed[cnt] = renDat.id;
				cmtData.origNames[cnt] = renDat.origName;

				renDat = renDat.next;
			}
		}

		// Set the local version in the commit data.
		cmtData.version = this.version;

		if (!cmtData.isEmpty()) {
			CommitInfo retInfo;
			try {
				// Perform the actual commit operation.
				//
				retInfo = this.commit(cmtData, holdLocks, checkData);
				commitNum = retInfo.getCommitNumber();
			} catch (ClientResetException ex) {
				if (mAPITrace.on) {
					mAPITrace.trace(this + " server commit call FAILED with "
							+ ex.toString());
				}

				// With restartOK the client tries to re-establish its locks and reservations and
				// replay the whole commit. If that fails, the local state is rebuilt from the
				// server skeleton before rethrowing.
				if (restartOK) {
					if (this.recoverFromReset()) {
						// Retry after the client state has been recovered.
						//
						return this.commit(holdLocks, checkData, restartOK);
					} else {
						this.resetClientState();
					}
					throw ex;
				}

				// Get the skeleton and merge it to the cache.
				//
				SkeletonInfo skel = this.fetchSkeleton();
				this.mergeRollbackSkeleton(skel);

				throw ex;
			} catch (InstanceLockedException ex) {
				if (mAPITrace.on) {
					mAPITrace.trace(this + " server commit call FAILED with "
							+ ex.toString());
				}
				// An instance lock means the changes cannot be committed now. The local state is
				// reset to the server's view.
				this.resetClientState();
				throw ex;
			}

			// Clean up the rename records now that the work has been
			// committed.
			//
			this.renameRecords = null;

			// Apply the commit locally and notify listeners.
			//
			this.applyLocalCommit(cmtData, retInfo);
		}

		int i;
		for (i = 0; i < deleted.length; i++) {
			this.cache.remove(deleted[i]);
		}

		// Held locks are re-acquired after the commit. Between the commit and this call another
		// client may grab a node, in which case the local locker is cleared again.
		if (holdLocks) {
			this.tryToHoldLockOnNodes(cmtData);
		}

		return commitNum;
	}

	/**
	 * Mark this client connection as an internal client or not.
	 * 
	 * @param internal
	 *            true for an internal client
	 */
	public void setIsInternalClient(boolean internal) {
		this.mIsInternalClient = internal;
	}

	/**
	 * Set the embedded ticket.
	 * 
	 * @param ticket
	 *            the embedded ticket to set
	 */
	public void setEmbeddedTicket(String ticket) {
		this.mEmbeddedTicket = ticket;
	}

	public String getEmbeddedTicket() {
		return this.mEmbeddedTicket;
	}

	/**
	 * check if the node is local to the instance or not.
	 * 
	 * @param name
	 * @return true if the name has no instance or names the server's instance
	 */
	public boolean isLocalRef(GlobalName name) {
		// A null name counts as local, so callers that pass null fall through to their local-path
		// checks rather than being routed to the internal clients.
		if (name == null) {
			return true;
		}

		String ins = name.getInstance();
		if (ins == null || ins.length() <= 0) {
			return true;
		}

		if (ins.indexOf(':') >= 0 || !ins.equals(this.server.getInstanceName())) {
			return false;
		}
		return true;
	}

	/**
	 * Check whether the string holds a "%%...%%" substitution variable that
	 * contains no whitespace; a backslash escapes a '%'.
	 */
	protected boolean hasSubstitutionVar(String str) {
		boolean ret = false;
		if (str != null) {
			// the position of string length.
			int pos1 = str.length();

			// Search backwards for "%%".
			while ((pos1 = str.lastIndexOf("%%", pos1)) >= 0 && !ret) {
				// skip an escaped "%%".
				if (pos1 > 0 && str.charAt(pos1 - 1) == '\\') {
					pos1 -= 2;
					continue;
				}

				// move to the position before the continuous unescaped "%".
				while (pos1 >= 1 && '%' == str.charAt(pos1 - 1)
						&& (pos1 == 1 || '\\' != str.charAt(pos1 - 2))) {
					pos1--;
				}

				// search backwards for an opening "%%" before any whitespace.
				int ix;
				// Walks left from the closing delimiter looking for an unescaped opening "%%". Any
				// whitespace between the two means the text is not a variable. For example,
				// "a%%x%%" is a variable, but "%%a b%%" is not.
				for (ix = pos1 - 1; ix >= 1; ix--) {
					char ch = str.charAt(ix);
					if (Character.isWhitespace(ch)) {
						break;
					}
					if (ch == '%' && str.charAt(ix - 1) == '%'
							&& (ix == 1 || str.charAt(ix - 2) != '\\')) {
						ret = true;
						break;
					}
				}

				// Resumes the outer search to the left of wherever the inner scan stopped, so a
				// failed candidate is not examined twice.
				pos1 = ix - 1;
			}
		}

		return ret;
	}

	/**
	 * decode the "%XX" hex escapes in the string.
	 * 
	 * @param str
	 * @return the decoded string
	 */
	protected String decodePctAndSlash(String str) {
		if (str == null)
			return null;

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			// Only '%' is special. Every other character, backslashes included, is copied
			// unchanged.
			switch (ch) {
			case '%':
				try {
					// Each '%' must be followed by exactly two hex digits. For example, "%2F"
					// becomes '/' and the loop index skips the two digits. A trailing "%" or "%4"
					// runs past the end and is reported as IndexOutOfBounds.
					String numberStr = str.substring(i + 1, i + 3);

					// Decode the escaped character.
					//
					buf.append((char) Integer.parseInt(numberStr, 16));

					i += 2;
				} catch (NumberFormatException ex) {
					// The message reuses substring(i, i+3). That is in range here, because the
					// parse failure means three characters were available.
					throw new IllegalArgumentException(
							"Can not decode escaped character "
									+ str.substring(i, i + 3));
				} catch (IndexOutOfBoundsException exception) {
					throw new IllegalArgumentException(
							"Can not decode escaped chracter");
				}

				break;
			default:
				buf.append(ch);
			}
		}

		return buf.toString();
	}

	/**
	 * try to lock nodes listed in the commit data after commit, for another
	 * client may lock them at the gap of commit calling.
	 */
	protected void tryToHoldLockOnNodes(CommitData cmtData) {
		// return if nothing can be done.
		//
		if (cmtData == null
				|| (cmtData.modified == null && cmtData.added == null))
			return;

		// Set lock on added and modified nodes.
		//
		int idsLen_add = 0, idsLen_mod = 0;
		if (cmtData.modified != null)
			idsLen_mod = cmtData.modified.length;
		if (cmtData.added != null)
			idsLen_add = cmtData.added.length;

		ArrayList idsLockList = new ArrayList(idsLen_add + idsLen_mod);
		int[] idsToLock = null;

		// Load the local cache if necessary.
		//
		if (this.cache.isEmpty())
			try {
				this.loadCache();
			} catch (RepoException e) {
				; // dont' care about this exception.
			}

		for (int i = 0; i < idsLen_add; i++) {
			Node node = cmtData.added[i];
			if (node == null)
				continue;

			// Nodes are re-read by ID from the cache, because the commit data holds the copies
			// that were sent, not the cached instances.
			if (node.id > 0) {
				node = this.cache.get(node.id);
				// Set the user as locker.
				//
				if (node != null) {
					node.locker = this.user;
					idsLockList.add(new Integer(node.id));
				}
			}
		}
		for (int i = 0; i < idsLen_mod; i++) {
			Node node = cmtData.modified[i];
			if (node == null)
				continue;

			if (node.id > 0) {
				node = this.cache.get(node.id);
				// Set the user as locker.
				//
				if (node != null) {
					node.locker = this.user;
					idsLockList.add(new Integer(node.id));
				}
			}
		}

		int listSize = idsLockList.size();

		idsToLock = new int[listSize];
		for (int i = 0; i < listSize; i++) {
			idsToLock[i] = ((Integer) idsLockList.get(i)).intValue();
		}
		// Lock on the nodes.
		try {
			this.server.lockNodes(idsToLock, this.user, this
					.getAuthStatementWrapper());
		} catch (RepoException ex) {
			// Bulk locking failed, so each node is tried alone. Nodes that still cannot be locked
			// get their optimistic local locker cleared.
			for (int i = 0; i < idsToLock.length; i++) {
				try {
					this.server.lockNode(idsToLock[i], false, this.user, this
							.getAuthStatementWrapper(), false, false);
				} catch (RepoException e) {
					// The node could not be locked, clear the local locker.
					//
					Node tmpNode = this.cache.get(idsToLock[i]);
					if (tmpNode != null)
						tmpNode.locker = null;
				}
			}
		}
	}

	/**
	 * Reload the repository on the server and rebuild the local cache.
	 * 
	 * @exception NotAllowedException
	 *                Thrown if there are outstanding changes
	 * @exception OperationFailedException
	 *                Thrown if the client has been destroyed
	 * @exception RepoException
	 *                Thrown if the reload fails
	 */
	public void reload() throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".reload()");
		}

		// Throw an exception if any work exists
		//
		CommitData data = this.cache.getCommitData(this.user);
		// A reload drops the whole cache, so uncommitted work would be lost silently. Reload is
		// refused while any exists.
		if (!data.isEmpty()) {
			if (mAPITrace.on) {
				mAPITrace.trace(data.toString());
			}
			throw new NotAllowedException(
					"May not reload with outstanding changes.");
		}

		// Make sure this session is connected to a repository, and perform a
		// reload.
		//
		if (null == this.server) {
			throw new OperationFailedException(
					"Can not reload a destroyed client");
		}
		this.server.reload();

		// Redo everything.
		this.cache.clear();
		this.rootNode = new Dir(this, this.cache.get(0));
		this.cache.setTop(this.rootNode);

		this.mInstanceInfo = this.server.getInstanceInfo();
		// Recreate the InternalRepoClientsHouse.
		//
		this.internalClients.destroy();
		this.internalClients = new InternalRepoClientsHouse(this);

		this.loadCache();
	}

	/**
	 * Roll back any changes made by this respository client. If the server
	 * rollback fails, the client state is reset from the server skeleton.
	 * 
	 * @throws com.tibco.infra.repository.RepoException
	 *             If local rollback fails
	 */
	public void rollback() throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".rollback()");
		}

		// If we have no data, then do nothing.
		//
		CommitData cmtData = this.cache.getCommitData(this.user);
		if (!cmtData.isEmpty()) {
			GlobalName[] uncreateNames;
			if (mAPITrace.on) {
				mCommitTrace.trace(this
						+ " sees non-empty commit data, rolling back");
			}
			// Fixup the rename records to get the correct names for the
			// CommitData object.
			//
			uncreateNames = this.fixupCommitDataForRollback(cmtData);

			try {
				// Attempt a server rollback.
				//
				SkeletonInfo rlbkSkel = this.rollbackChanges();
				if (mAPITrace.on) {
					mCommitTrace.trace(this
							+ " server rollback/skeleton fetch "
							+ "succeeded");
				}
				this.mergeRollbackSkeleton(rlbkSkel);
			} catch (RepoException ex) {
				if (mAPITrace.on) {
					mCommitTrace.trace(this
							+ " server rollback/skeleton fetch failed, "
							+ "dropping client ID");
				}
				// If the server rollback fails, the state is rebuilt from a fresh skeleton. If
				// that also fails, the exception propagates and no listener events are sent.
				this.resetClientState();
			}

			// Now update local listeners.
			//
			this.applyLocalRollback(cmtData, uncreateNames);
		}
	}

	/**
	 * Registers a listener for a node in the repository.
	 * 
	 * @param name
	 *            The name of the node to listen upon
	 * @param listener
	 *            The listener to trigger when changes occur
	 * @param recurse
	 *            Whether the listener should tie itself to only the node
	 *            specified, or to all of its descendants as well
	 * @throws com.tibco.infra.repository.OperationFailedException
	 *             Thrown if a null listener or an invalid name is given
	 * @throws com.tibco.infra.repository.NotAllowedException
	 *             Thrown if to add a listener to a node in the outer cluster.
	 */
	public void addListener(GlobalName name, RepoListener listener,
			boolean recurse) throws RepoException {
		if (mAPITrace.on) {
			mAPITrace
					.trace(this + ".addListener(" + name + ", " + listener
							+ ", " + recurse + ")");
		}

		if (!this.isLocalRef(name)) {
			// add listener to a outer path.
			//
			this.internalClients.throwNARException();
		}

		if (null == name || !name.isAbsolute()) {
			throw new OperationFailedException(
					"Invalid node name "
							+ ((name == null) ? "null" : name.toString()));
		}

		if (null == listener) {
			throw new OperationFailedException("invalid listener");
		}
		// New listeners are prepended, so notification order is newest first.
		this.listeners = new ListenerRec(listener, name, recurse,
				this.listeners);
	}

	/**
	 * Removes a listener from a node in the repository.
	 * 
	 * @param name
	 *            The name of the node owning the listener, or null to match
	 *            any name
	 * @param listener
	 *            The listener tied to the node, or null to match any listener
	 * @param recurse
	 *            The recurse flag to match when both name and listener are
	 *            given
	 * @return A boolean of whether any listeners were removed
	 */
	public boolean removeListener(GlobalName name, RepoListener listener,
			boolean recurse) {
		boolean retVal = false;
		ListenerRec last = null;

		if (mAPITrace.on) {
			mAPITrace.trace(this + ".removeListener(" + name + ", " + listener
					+ ", " + recurse + ")");
		}

		if (!this.isLocalRef(name)) {
			// can not remove a listener of an outer path.
			//
			return false;
		}
		// Remove all if both are null.
		//
		if ((name == null) && (listener == null)) {
			this.listeners = null;
			return true;
		}

		// Look for and delete listeners.
		//
		ListenerRec current = this.listeners;
		while (null != current) {
			// A record is kept if it differs in any given criterion. A null name or null listener
			// acts as a wildcard, and recurse is compared only when both are given.
			if (((listener != null) && (current.listener != listener))
					|| ((name != null) && !current.name.equals(name))
					|| ((name != null) && (listener != null) && (current.recurse != recurse))) {
				last = current;
			} else {
				// Slice the current record out of the linked list.
				//
				if (mAPITrace.on) {
					mListenerTrace.trace(this
							+ " found registered listener with listener "
							+ current.listener + " matching listener arg "
							+ listener + ", listener name " + current.name
							+ " matching name arg " + name
							+ ", and listener recurse " + current.recurse
							+ " matching recurse arg " + recurse
							+ ", removing it");
				}
				// 'last' stays on the previous kept record, so consecutive matches are unlinked
				// correctly.
				if (null == last) {
					this.listeners = current.next;
				} else {
					last.next = current.next;
				}
				retVal = true;
			}
			current = current.next;
		}
		if (mAPITrace.on && !retVal) {
			mListenerTrace.trace(this
					+ " found no registered listeners matching " + listener);
		}
		return retVal;
	}

	/**
	 * Add a commit listener at the client scope.
	 * 
	 * @param cmtListener
	 *            The listener to define
	 * @throws com.tibco.infra.repository.OperationFailedException
	 *             Thrown if the listener is null
	 */
	public void addCommitListener(RepoCommitListener cmtListener)
			throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".addCommitListener(" + cmtListener + ")");
		}

		if (null == cmtListener) {
			throw new OperationFailedException("invalid listener");
		}
		this.commitListeners = new CommitListRec(cmtListener,
				this.commitListeners);
	}

	/**
	 * Remove a registered commit listener from the client.
	 * 
	 * @param cmtListener
	 *            The listener to remove, or null to remove all
	 * @return A boolean of whether any listeners were removed
	 */
	public boolean removeCommitListener(RepoCommitListener cmtListener) {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".removeCommitListener(" + cmtListener
					+ ")");
		}

		boolean retVal = false;
		// A null listener removes every commit listener.
		if (null == cmtListener) {
			this.commitListeners = null;
			return true;
		}

		// Look for and delete listeners.
		//
		CommitListRec current = this.commitListeners;
		CommitListRec last = null;
		while (null != current) {
			if (current.listener == cmtListener) {
				// Slice the current record out of the linked list.
				//
				if (mListenerTrace.on) {
					mListenerTrace.trace(this
							+ " found registered commit listener matching "
							+ cmtListener + ", removing it");
				}
				if (null == last) {
					this.commitListeners = current.next;
				} else {
					last.next = current.next;
				}
				retVal = true;
			} else {
				last = current;
			}
			current = current.next;
		}
		if (mListenerTrace.on && !retVal) {
			mListenerTrace.trace(this
					+ " found no registered commit listeners matching "
					+ cmtListener);
		}
		return retVal;
	}

	/**
	 * Lists the local node data.
	 */
	public void listCache() {
		this.listCache(false);
	}

	/**
	 * Lists the local node data.
	 * 
	 * @param currentCommit
	 *            Passed on to the cache listing
	 */
	public void listCache(boolean currentCommit) {
		this.cache.list(currentCommit);
	}

	/**
	 * Lists the changes relative to the local node data.
	 * 
	 * @param currentCommit
	 *            Passed on to the cache listing
	 */
	public void listCacheChanges(boolean currentCommit) {
		this.cache.listChanges(this.user, currentCommit);
	}

	/**
	 * Disconnects from the repository.
	 */
	public void destroy() {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".destroy()");
		}

		if (null != this.server) {
			if (mAPITrace.on) {
				mAPITrace.trace(this + " dropping client ID");
			}
			if (this.clientIdSet) {
				this.dropClientId();
			}
			if (mAPITrace.on) {
				mAPITrace.trace(this + " telling server to remove this client");
			}
			// The client ID is dropped before unregistering, while the server reference is still
			// valid. Nulling the server makes a second destroy, for example from finalize, skip
			// the server calls.
			this.server.removeClient(this);
			this.server = null;
		}

		this.cache.clear();
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".destroy complete");
		}
	}

	// ----------------------------------------------------------------------------
	// Utility methods.
	// ----------------------------------------------------------------------------

	/**
	 * Check that the given name is within the range of allowed repository
	 * names.
	 * 
	 * @param name
	 *            the name to check
	 * @exception OperationFailedException
	 *                if the name is null, empty, not an absolute name, or over
	 *                the length limits for the repository.
	 */
	protected void checkName(GlobalName name) throws OperationFailedException {
		// A name must be absolute and non-root. The whole name is limited to 2048 characters and
		// each component to 255.
		if ((null == name) || (0 == name.depth()) || !name.isAbsolute()) {
			throw new OperationFailedException(
					"Invalid node name "
							+ ((name == null) ? "null" : ("\"" + name.toString()) + "\""));
		}
		if (name.toString().length() > 2048) {
			throw new OperationFailedException(
					"name exceeds maximum length of "
							+ 2048 + " characters");
		}
		for (int i = 0; i < name.depth(); i++) {
			if (name.nameAt(i).length() > 255)
				throw new OperationFailedException("component "
						+ name.nameAt(i) + " of global name " + name
						+ " exceeds " + 255
						+ " characters");
		}
	}

	/**
	 * Get a client ID based on the user name, which is required for the
	 * connection.
	 * 
	 * @throws RepoException
	 *             Thrown if there is no user name or the server fails
	 */
	public String getClientId() throws RepoException {
		String rval;
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".getClientId()");
		}

		if (null == this.userName || this.userName.isPathEmpty()) {
			throw new OperationFailedException(
					"Client requires a user name to modify the repository.");
		}

		rval = this.server.getClientId(this.userName.getPath(),
				this.accessType);

		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + " got client ID \"" + rval + "\"");
		}

		rval = (rval == null) ? null : rval.intern();

		return rval;
	}

	/**
	 * Drop the client ID on the server.
	 * 
	 */
	protected void dropClientId() {
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".dropClientId()");
		}

		this.server.dropClientId(this.user, this.accessType);

		this.clientIdSet = false;
	}

	/**
	 * Get the skeleton information of all the nodes in the repository instance.
	 * 
	 * @return SkeletonInfo filled will all the nodes in the repository for this
	 *         client
	 * @exception RepoException
	 *                Thrown if an error occurs from the server
	 */
	protected SkeletonInfo fetchSkeleton() throws RepoException {
		if (mAPITrace.on) {
			mAPITrace.trace(this + ".fetchSkeleton()");
		}

		SkeletonInfo retVal = this.server.fetchSkeleton();

		if (mAPITrace.on) {
			mAPITrace.trace(this + ".fetchSkeleton() returns SkeletonInfo with "
					+ " commit number " + retVal.getCommitNumber() + " and "
					+ retVal.getNodes().length + " nodes");
		}

		return retVal;
	}

	/**
	 * Have the server allocate a new directory.
	 * 
	 * @param parentId
	 *            Parent identifier, or 0 for the root directory
	 * @param name
	 *            The child name array of the new node
	 * @param attrs
	 *            The permissions for the new directory.
	 * @return Server node information for reserved nodes
	 */
	protected Node[] reserveDir(int parentId, String[] name,
			PermissionInfo[] attrs) throws RepoException {
		if (this.mAPITrace.on) {
			if (this.mAPITrace.on) {
				StringBuffer namstr = new StringBuffer();
				namstr.append("[ ");
				for (int ix = 0; ix < name.length; ix++) {
					namstr.append(name[ix]);
					namstr.append(" ");
				}
				namstr.append("]");
				this.mAPITrace.trace(this + ".reserveDir(" + parentId + ", "
						+ namstr.toString() + ", " + attrs + ")");
			}
		}

		return this.server.reserveDir(parentId, name, attrs, this.user, this
				.getAuthStatementWrapper());
	}

	/**
	 * Have the server allocate a new object.
	 * 
	 * @param parentId
	 *            Parent identifier, or 0 for the root directory
	 * @param name
	 *            The child name array of the new node
	 * @param attrs
	 *            The permissions for the new object.
	 * @return Server node information for reserved nodes
	 */
	protected Node[] reserveObj(int parentId, String[] name,
			PermissionInfo[] attrs) throws RepoException {
		if (this.mAPITrace.on) {
			if (this.mAPITrace.on) {
				StringBuffer namstr = new StringBuffer();
				namstr.append("[ ");
				for (int ix = 0; ix < name.length; ix++) {
					namstr.append(name[ix]);
					namstr.append(" ");
				}
				namstr.append("]");
				this.mAPITrace.trace(this + ".reserveObj(" + parentId + ", "
						+ namstr.toString() + ", " + attrs + ")");
			}
		}

		return this.server.reserveObj(parentId, name, attrs, this.user, this
				.getAuthStatementWrapper());
	}

	/**
	 * Unlock the node. Not implemented.
	 * 
	 * @param node
	 *            The node to unlock.
	 * @param teardown
	 *            Not used.
	 */
	public Node[] unlockNode(Node node, boolean teardown) throws RepoException {
		throw new RepoException("Not Implemented yet");
	}

	/**
	 * Lock the requested node.
	 * 
	 * @param node
	 *            The node to lock.
	 * @param recursive
	 *            Whether the node and its children are locked.
	 */
	public Node[] lockNode(Node node, boolean recursive) throws RepoException {
		return this.lockNode(node, recursive, false);
	}

	/**
	 * Lock the requested node.
	 * 
	 * @param node
	 *            The node to lock.
	 * @param recursive
	 *            Whether the node and its children are locked.
	 * @param newOnly
	 *            Passed on to the server lock and the cache collection
	 */
	protected Node[] lockNode(Node node, boolean recursive, boolean newOnly)
			throws RepoException {
		return this.lockNode(node, recursive, newOnly, false);
	}

	/**
	 * Lock the requested node.
	 * 
	 * @param node
	 *            The node to lock.
	 * @param recursive
	 *            Whether the node and its children are locked.
	 * @param newOnly
	 *            Passed on to the server lock and the cache collection
	 * @param forceLock
	 *            Passed on to the server lock
	 * @return The locked node and children for a recursive lock, otherwise
	 *         null
	 */
	protected Node[] lockNode(Node node, boolean recursive, boolean newOnly,
			boolean forceLock) throws RepoException {
		Node[] retVal = null;

		if (this.mIsInternalClient)
			this.internalClients.throwNARException();

		if (this.cache.isEmpty())
			this.loadCache();

		this.prepareWrite();

		try {
			this.server.lockNode(node.id, recursive, this.user, this
					.getAuthStatementWrapper(), newOnly, forceLock);
		} catch (ClientResetException ex) {
			// Add back the recently deleted locks
			//
			node.locker = new String(this.user);
			if (this.recoverFromReset()) {
				this.server.lockNode(node.id, recursive, this.user, this
						.getAuthStatementWrapper(), newOnly, forceLock);
			} else {
				throw ex;
			}
		}
		if (recursive) {
			retVal = this.cache.collectNodeAndChildren(node, false, this.user,
					newOnly);
		} else {
			// For a non-recursive lock, the local locker is set only on committed nodes (id > 0),
			// or when newOnly is requested.
			if (newOnly || (node.id > 0)) {
				node.locker = this.user;
			}
		}
		return retVal;
	}

	public void lockNodes(RepoNode[] nodes) throws RepoException {
		if (this.mIsInternalClient)
			this.internalClients.throwNARException();

		if (this.cache.isEmpty())
			this.loadCache();

		if (nodes != null) {
			for (int i = 0; i < nodes.length; i++) {
				RepoNode tmpNode = nodes[i];
				if (tmpNode instanceof RemoteDir
						|| tmpNode instanceof RemoteObj) {
					// remote nodes can't be locked.
					//
					this.internalClients.throwNARException();
				}
			}
		}

		this.prepareWrite();

		if (nodes == null)
			return;

		// Convert specified nodes id into integer array.
		//
		Vector ids = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null)
				ids.addElement(new Integer(((RepoNodeImp) nodes[i]).id));
		}

		int[] idsToLock = new int[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			idsToLock[i] = ((Integer) ids.elementAt(i)).intValue();
		}
		try {
			// if the bulk lock fails, lock the nodes one by one.
			//
			this.server.lockNodes(idsToLock, this.user, this
					.getAuthStatementWrapper());
		} catch (RepoException ex) {
			// The per-node fallback does not catch its own failures, so the first node that cannot
			// be locked aborts the loop. Nodes locked before it stay locked on the server but are
			// not marked locally.
			for (int i = 0; i < idsToLock.length; i++) {
				this.server.lockNode(idsToLock[i], false, this.user, this
						.getAuthStatementWrapper(), false, false);
			}
		}

		// Set nodes locked in the local cache
		//
		for (int i = 0; i < idsToLock.length; i++) {
			// Only positive IDs are marked locally. IDs at or below zero are skipped, matching the
			// rule in lockNode.
			if (idsToLock[i] > 0)
				this.cache.get(idsToLock[i]).locker = this.user;

		}
	}

	public String getLocker(RepoNode node) throws RepoException {
		// Get node by id from the local cache
		//
		Node cacheNode = (Node) this.getNodeById(node.getId());

		if (null == cacheNode) {
			throw new NodeNotFoundException(node.getName());
		}

		// A cached locker is trusted. Only an unlocked cached node is checked against the server.
		if (cacheNode.locker != null) {
			return cacheNode.locker;
		}

		// Get node from the server with the same global name
		//
		Node remoteNode = this.server.fetchNode(node.getName(), true, this
				.getAuthStatementWrapper());
		cacheNode.locker = remoteNode.locker;

		return remoteNode.locker;
	}

	public void releaseLock(RepoNode node, boolean bRecursive)
			throws RepoException {
		// Get node by id from the local cache
		//
		Node cacheNode = (Node) this.getNodeById(node.getId());

		String locker = this.getUserId();
		// Nothing happens when the node is unlocked or this client has no user ID.
		if (cacheNode == null || cacheNode.locker == null || locker == null) {
			return;
		}

		// Throw NodeLockedException if cache node is not locked by current user
		//
		if (!locker.equals(cacheNode.locker)) {
			throw new NodeLockedException(cacheNode.locker, node.getName());
		}

		int[] idsToUnlock = new int[1];
		idsToUnlock[0] = cacheNode.id;

		// Set node unlocked in local cache
		//
		cacheNode.locker = null;

		// Unlock node on server
		//
		this.server.unlockNodes(idsToUnlock, locker, this
				.getAuthStatementWrapper(), bRecursive);
	}

	/**
	 * Get the ID values of the nodes referenced by the specified nodes.
	 * 
	 * @param id
	 *            The node IDs.
	 * @param chaseRef
	 *            Passed on to the server.
	 * @param direct
	 *            Passed on to the server.
	 */
	protected int[] fetchRefIds(int[] id, boolean chaseRef, boolean direct)
			throws RepoException {
		if (this.mAPITrace.on) {
			if (this.mAPITrace.on) {
				StringBuffer idstr = new StringBuffer();
				idstr.append("[ ");
				for (int ix = 0; ix < id.length; ix++) {
					idstr.append(id[ix]);
					idstr.append(" ");
				}
				idstr.append("]");
				this.mAPITrace.trace(this + ".fetchRefIds(" + idstr.toString()
						+ ", " + chaseRef + ", " + direct + ")");
			}
		}
		return this.server.fetchRefIds(id, chaseRef, direct);
	}

	/**
	 * Fetch nodes from the server.
	 * 
	 * @param id
	 *            The node IDs to be fetched.
	 * @param fetchData
	 *            Whether the node data is fetched as well.
	 */
	protected Node[] fetchNodes(int[] id, boolean fetchData)
			throws RepoException {
		if (this.mAPITrace.on) {

			StringBuffer idstr = new StringBuffer();
			idstr.append("[ ");
			for (int ix = 0; ix < id.length; ix++) {
				idstr.append(id[ix]);
				idstr.append(" ");
			}
			idstr.append("]");
			this.mAPITrace.trace(this + ".fetchNodes(" + idstr.toString()
					+ ", " + fetchData + ")");

		}

		return this.server.fetchNodes(id, fetchData, this
				.getAuthStatementWrapper());
	}

	/**
	 * Forward a commit to the server.
	 * 
	 * @param data
	 *            Commit data.
	 * @param hotCommit
	 *            Tell the server to hold the lock or not.
	 * 
	 * @return The commit information about the performed operation
	 */
	protected CommitInfo commit(CommitData data, boolean hotCommit)
			throws RepoException {
		return this.commit(data, hotCommit, true);
	}

	/**
	 * Forward a commit to the server.
	 * 
	 * @param data
	 *            Commit data.
	 * @param hotCommit
	 *            Tell the server to hold the lock or not.
	 * @param restartOK
	 *            When false and the server is a CachedRepoServer, it is passed
	 *            on to the server.
	 * 
	 * @return The commit information about the performed operation
	 */
	protected CommitInfo commit(CommitData data, boolean hotCommit,
			boolean restartOK) throws RepoException {
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".commit(" + data + ", " + hotCommit
					+ ")");
		}

		// The restartOK flag reaches only a CachedRepoServer. Any other server gets the
		// three-argument commit.
		if (restartOK || !(this.server instanceof CachedRepoServer)) {
			return this.server.commit(data, hotCommit, this
					.getAuthStatementWrapper());
		} else {
			return ((CachedRepoServer) this.server).commit(data, hotCommit,
					this.getAuthStatementWrapper(), restartOK);
		}
	}

	/**
	 * Allow the server to roll back changes associated with this client.
	 * 
	 * @return Skeleton data representing the server state
	 */
	protected SkeletonInfo rollbackChanges() throws RepoException {
		return this.server.rollback(this.user, this.getAuthStatementWrapper());
	}

	/**
	 * Destroy the client when it is garbage collected.
	 * 
	 * @exception Throwable
	 *                throws java.lang.Throwable
	 */
	protected void finalize() throws Throwable {
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".finalize()");
		}
		// finalize calls destroy, so an undestroyed client releases its server registration when
		// collected.
		this.destroy();
		super.finalize();
	}

	/**
	 * Strip the parent's path off of the global name of the new node.
	 */
	protected final String[] formChildName(Node parent, GlobalName name) {
		if (this.cache.isEmpty()) {
			try {
				this.loadCache();
			} catch (RepoException ex) {
			}
		}

		String[] retVal;
		int depth = name.depth();
		if (null == parent) {
			retVal = new String[depth];
			for (int ix = depth - 1; 0 <= ix; ix--) {
				retVal[ix] = name.nameAt(ix);
			}
		} else {
			// The parent's path length tells how many leading components already exist. For
			// example, creating /a/b/c under an existing /a gives ["b","c"].
			int parSize = this.cache.formPath(parent).length;
			retVal = new String[depth - parSize];
			for (int ix = (depth - parSize) - 1; 0 <= ix; ix--) {
				retVal[ix] = name.nameAt(ix + parSize);
			}
		}
		if (this.mAPITrace.on) {
			if (this.mAPITrace.on) {
				StringBuffer strbuf = new StringBuffer();
				strbuf.append("[ ");
				for (int kx = 0; kx < retVal.length; kx++) {
					strbuf.append(retVal[kx]);
					strbuf.append(" ");
				}
				strbuf.append("]");
				this.mAPITrace.trace(this + ".formChildName(" + parent + ", "
						+ name + ") returns " + strbuf.toString());
			}
		}
		return retVal;
	}

	public void renameNode(Node node, GlobalName name) throws RepoException {
		Node[] newGuys;
		Node[] pushUp;
		Object oldVal;
		RenameRec rr;

		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".renameNode(" + node + ", " + name
					+ ")");
		}

		if (this.mIsInternalClient
				|| (!this.isLocalRef(name))) {
			// rename node is not allowed for an internal client or to an outer
			// path.
			//
			this.internalClients.throwNARException();
		}

		this.checkName(name);

		// Ensure that we're not renaming the ROOT or into its own subtree.
		//
		if (node == this.rootNode) {
			throw new NotAllowedException("you cannot rename the root");
		}
		// The current name is computed before the cache-empty check below. It relies on the cache
		// already holding the node being renamed.
		GlobalName curName = this.cache.idToGlobalName(this.server
				.getInstanceName(), node);
		// Renaming /a to /a/b would make the node its own ancestor.
		if (curName.isParentOf(name)) {
			throw new NotAllowedException(
					"you can not rename a node to a "
							+ "descendent of itself");
		}

		// Load the local cache if necessary, then find the parent node.
		//
		if (this.cache.isEmpty())
			this.loadCache();

		Node parent = this.findParentNode(name);

		this.prepareWrite();

		// newOnly=true, so the node is marked locked locally even if it is new, with id at or
		// below zero.
		this.lockNode(node, false, true);

		String[] childName = this.formChildName(parent, name);

		// Reserving the target path on the server both validates the new name and creates any
		// missing intermediate directories. Element 0 is the renamed node's slot; the rest are
		// those new directories.
		if (node.isDir()) {
			newGuys = this.reserveDir((null == parent) ? 0 : parent.id,
					childName, null);
		} else {
			newGuys = this.reserveObj((null == parent) ? 0 : parent.id,
					childName, null);
		}

		// The reserved nodes after the first are new intermediate
		// directories.
		//
		pushUp = new Node[newGuys.length - 1];
		if (pushUp.length > 0) {
			for (int ix = 1; ix < newGuys.length; ix++) {
				pushUp[ix - 1] = newGuys[ix];
			}

			// Add the new nodes to the local cache structure.
			//
			this.wrapNodes(pushUp);
			this.cache.add(pushUp);
		}

		// Make the rename.
		//
		oldVal = null;
		boolean found = false;
		// Only committed nodes (lastMod != 0) get a rename record, and only the first rename in a
		// transaction is recorded. Later renames keep the original name for the commit and the
		// rollback.
		if (0 != node.lastMod) {
			rr = this.renameRecords;
			while (null != rr) {
				if (rr.id == node.id) {
					found = true;
					break;
				}
				rr = rr.next;
			}
		} else {
			// New node, do not create a rename record.
			found = true;
		}
		if (!found) {
			// Record the rename.
			//
			oldVal = this.cache.idToGlobalName(this.server.getInstanceName(),
					node);
			this.renameRecords = new RenameRec(node.id, (GlobalName) oldVal,
					this.renameRecords);
		} else if (null != this.listeners) {
			oldVal = this.cache.idToGlobalName(this.server.getInstanceName(),
					node);
		}

		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + " changing " + node + " name to "
					+ name.nameAt(name.depth() - 1));
		}
		// Only the last path component becomes the node's name. The path is formed from the parent
		// chain.
		node.name = name.nameAt(name.depth() - 1);
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + " reparenting " + node
					+ " name to " + newGuys[0].parentId);
		}
		int oldPid = node.parentId;
		// The node takes the parent ID the server assigned to the reserved slot. It is moved
		// between the children lists only if the parent actually changed.
		node.parentId = newGuys[0].parentId;
		parent = this.cache.get(node.parentId);
		if (oldPid != node.parentId) {
			Node parentNode = this.cache.get(oldPid);
			// Parent ID 0 means the root. The top node is used because cache.get(0) may not be the
			// root Dir wrapper.
			if (oldPid == 0) {
				parentNode = this.cache.getTop();
			}
			((Dir) parentNode).removeChild(node);
			((Dir) parent).addChild(node);
		}

		if (null != this.listeners) {
			// Announce the added nodes first.
			//
			if (pushUp.length > 0) {
				// Listeners see the new intermediate directories before the rename event, so a
				// listener can resolve the new parent path.
				for (int ix = pushUp.length - 1; ix >= 0; ix--) {
					this.notifyListeners(new RepoEvent(RepoEvent.NODE_CREATED, this
							.getUser(), (RepoNodeImp) pushUp[ix], null));
				}
			}

			this.notifyListeners(new RepoEvent(RepoEvent.NODE_RENAMED, this
					.getUser(), (RepoNodeImp) node, (GlobalName) oldVal));
			this.nodeChanged(node);
		}
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + " rename complete");
		}
	}

	public void deleteNode(Node node) throws RepoException {
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".deleteNode(" + node + ")");
		}

		// Load the local cache if necessary.
		//
		if (this.cache.isEmpty())
			this.loadCache();

		// delete is not allowed from an internal client.
		if (this.mIsInternalClient) {
			this.internalClients.throwNARException();
		}

		// Ensure that we're not deleting the ROOT.
		//
		if (node == this.rootNode) {
			throw new NotAllowedException("you cannot delete the root");
		}

		if (node.isDir()) {
			// Lock the directory and its subtree.
			//
			Node[] children = this.lockNode(node, true, true);
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " " + children.length
						+ " subtree nodes locked, deleting");
			}

			// Mark the subtree as deleted.
			//
			for (int ix = children.length - 1; 0 <= ix; ix--) {
				// The subtree is only flagged deleted here. It is removed from the cache after a
				// successful commit, and the flag is undone by a rollback.
				children[ix].deleted = true;
			}

			// Notify listeners of the deleted nodes.
			//
			if (null != this.listeners) {
				for (int ix = children.length - 1; 0 <= ix; ix--) {
					RepoNodeImp chl = (RepoNodeImp) children[ix];
					// Events are sent only for nodes that are still flagged deleted, so a child
					// whose flag was cleared after the loop above gets no event.
					if (chl.deleted)
						this.notifyListeners(new RepoEvent(RepoEvent.NODE_DELETED,
								this.getUser(), null, this.cache.idToGlobalName(
										this.server.getInstanceName(), chl)));
				}
			}
		} else {
			// Lock the object as above.
			//
			this.lockNode(node, false, true);
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " node locked, deleting");
			}

			node.deleted = true;

			if (null != this.listeners) {
				this.notifyListeners(new RepoEvent(RepoEvent.NODE_DELETED, this
						.getUser(), null, this.cache.idToGlobalName(
						this.server.getInstanceName(), node)));
			}
		}
	}

	protected Node[] wrapNodes(Node[] nodes) {
		if (null != nodes) {
			for (int ix = nodes.length - 1; 0 <= ix; ix--) {
				Node src = nodes[ix];
				// Already-wrapped nodes are left alone, so wrapping is idempotent. Raw server
				// nodes become Dir or Obj, sharing this client.
				if ((src != null) && !(src instanceof RepoNodeImp)) {
					if (src.isDir()) {
						nodes[ix] = new Dir(this, src);
					} else {
						nodes[ix] = new Obj(this, src, this.cloneData);
					}
				}
			}
		}
		return nodes;
	}

	protected Node wrapNode(Node src) {
		if (src instanceof RepoNodeImp) {
			return src;
		}
		if (src.isDir()) {
			return new Dir(this, src);
		}
		return new Obj(this, src, this.cloneData);
	}

	/**
	 * Check whether a node has data or not.
	 * 
	 * @param node
	 *            The node to check
	 * @return <CODE>True</CODE> if the node has data
	 * 
	 * @exception RepoException
	 *                An error occurs
	 */
	public boolean checkNodeData(Node node) throws RepoException {
		// Data is loaded only for a valid node that is the current cached instance for its ID.
		// Stale wrappers always report false.
		if ((node.valid) && (this.cache.get(node.id) == node)) {
			// Make sure the data for the object is loaded.
			//
			if (null == node.data) {
				this.updateNode(node, false, false, true);
			}

			return (node.data != null);
		}
		return false;
	}

	/**
	 * Updates the local cache for a single node.
	 * 
	 * @param src
	 *            The node at the root of the call
	 * @param chaseRefs
	 *            Passed on to the cache check and the reference fetch
	 * @param getChildData
	 *            Passed on to the cache check and the reference fetch
	 * @param recurse
	 *            Whether the node data is wanted
	 * 
	 * @exception RepoException
	 *                An error occurs
	 */
	protected void updateNode(Node src, boolean chaseRefs,
			boolean getChildData, boolean recurse) throws RepoException {
		this.updateNodes(new Node[] { src }, chaseRefs, getChildData, recurse);
	}

	/**
	 * Updates the local cache with the contents of multiple nodes.
	 * 
	 * @param src
	 *            The starting nodes for the operation
	 * @param chaseRefs
	 *            Passed on to the cache check and the reference fetch
	 * @param getChildData
	 *            Passed on to the cache check and the reference fetch
	 * @param recurse
	 *            Whether the node data is wanted
	 * 
	 * @exception RepoException
	 *                An error occurs
	 */
	public void updateNodes(Node[] src, boolean chaseRefs, boolean getChildData,
			boolean recurse) throws RepoException {
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".updateNodes(" + src + ", "
					+ chaseRefs + ", " + getChildData + ", " + recurse + ")");
		}

		if (null == src) {
			return;
		}

		// Load the local cache if necessary.
		//
		if (this.cache.isEmpty())
			this.loadCache();

		// If using a local server connection clear the first two flags.
		//
		if (this.isLocalServer) {
			if (this.mAPITrace.on) {
				this.mAPITrace
						.trace(this
								+ ".updateNodes uses local server, clearing chaseRefs and recurse flags");
			}
			chaseRefs = false;
			getChildData = false;
		}

		// Scan the local store to see if we already have these nodes.
		//
		boolean wantData = recurse | getChildData;
		// The root's mark is cleared before isCached, which presumably walks the nodes using that
		// flag.
		this.rootNode.marked = false;
		if (this.cache.isCached(src, chaseRefs, getChildData, wantData)) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this
						+ " updateNodes, all are cached, nothing to do");
			}
			return;
		}

		int[] ids = new int[src.length];
		for (int i = src.length - 1; 0 <= i; i--) {
			ids[i] = src[i].id;
		}

		// Fetch the IDs to update.
		//
		int[] srcIds;
		try {
			srcIds = this.fetchRefIds(ids, chaseRefs, getChildData);
		} catch (ClientResetException ex) {
			if (this.recoverFromReset()) {
				// Retried with wantData as the recurse argument. That is equivalent, since
				// wantData is recurse OR getChildData.
				this.updateNodes(src, chaseRefs, getChildData, wantData);
				return;
			} else {
				this.resetClientState();
			}
			throw ex;
		}
		if (null == srcIds) {
			return;
		}

		// Keep only the IDs that are not cached, not valid, or lack wanted
		// data.
		//
		Node targ;
		int trueCount = 0;
		int srcIdLen = srcIds.length;
		// Compacts srcIds in place, keeping only the IDs that are missing, invalid, or lacking
		// wanted data. For example, with [5,7,9] where only 7 is cached and complete, the result
		// is [5,9] and trueCount is 2.
		for (int ix = 0; ix < srcIdLen; ix++) {
			int curId = srcIds[ix];
			targ = this.cache.get(curId);
			if ((null != targ) && targ.valid
					&& !(wantData && !targ.isDataLoaded())) {
				continue;
			}
			if (ix != trueCount) {
				srcIds[trueCount] = curId;
			}
			trueCount++;
		}

		if (0 == trueCount) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this
						+ " updateNodes, no need to fetch node data");
			}
			return;
		}
		// Trimmed to trueCount, so fetchNodes receives exactly the IDs still needed.
		if (trueCount != srcIdLen) {
			int[] newguy = srcIds;
			srcIds = new int[trueCount];
			for (int ix = trueCount - 1; 0 <= ix; ix--) {
				srcIds[ix] = newguy[ix];
			}
		}

		// Go and retrieve the desired data.
		//
		Node[] retVal = this.fetchNodes(srcIds, wantData);
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + " updateNodes fetched " + retVal.length
					+ " nodes, adding and merging");
		}
		// Merge the fetched data from the server with the local cache.
		//
		if (retVal != null)
			this.cache.merge(this.wrapNodes(retVal), this.cloneData);
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".updateNodes complete");
		}
		return;
	}

	/**
	 * Return the child nodes of a node, leaving out the nodes matched by the
	 * factory node filter.
	 */
	protected Iterator getChildNodes(Node src, boolean returnDeleted) {
		Iterator rawItr = this.cache.getChildNodes(src, returnDeleted);
		// With no factory filter, the raw cache iterator is returned. Otherwise the filtered
		// children are copied into a list.
		if (RepoFactory.getNodeFilter() == null)
			return rawItr;
		else {
			ArrayList nodes = new ArrayList(97);
			Node node = null;
			while (rawItr.hasNext()) {
				node = (Node) rawItr.next();
				if (!FilteredFiles.simpleFileFilter(node.name, RepoFactory
						.getNodeFilter()))
					nodes.add(node); // not filtered.
			}
			return nodes.iterator();
		}
	}

	/**
	 * Return the child objects of the given directory node.
	 * 
	 * @param node
	 *            The node to get for child objects
	 * @param chaseRefs
	 *            Passed on to the update and the child listing
	 * @param getChildData
	 *            Prefetch the data from each of the child objects if "true"
	 * @return An iterator of all objects within the directory, or null if the
	 *         node is not a directory
	 * 
	 * @exception RepoException
	 *                An failure occurs
	 */
	public Iterator getChildObjects(Node node, boolean chaseRefs,
			boolean getChildData) throws RepoException {
		Dir dir;
		Iterator nodes = null;

		if (this.cache.isEmpty())
			this.loadCache();
		if (node instanceof Dir) {
			dir = (Dir) node;
		} else {
			return null;
		}

		dir.checkDeleted();
		if (getChildData)
			this.updateNodes(this.cache.collectImmediateChildren(node.id,
					false), chaseRefs, false, getChildData);

		// chaseRefs doubles as returnDeleted for the child listing.
		nodes = this.getChildNodes(node, chaseRefs);

		return nodes;
	}

	/**
	 * Helper routine to fire the appropriate events for a node change.
	 * 
	 * @param event
	 *            The event to deliver.
	 */
	protected void notifyListeners(RepoEvent event) {
		// Make sure there's a cache for the name lookups.
		if (this.cache.isEmpty()) {
			try {
				this.loadCache();
			} catch (RepoException ex) {
			}
		}

		// A delete event carries no node, only the deleted name.
		//
		GlobalName searchName;
		// A delete event carries no node, only the deleted name, which is used for matching.
		if (event.getNode() == null) {
			searchName = event.getDeletedName();
		} else {
			searchName = this.cache.idToGlobalName(this.server
					.getInstanceName(), (Node) event.getNode());
		}

		GlobalName oldName = null;
		// Notify the listeners of the old name.
		//
		if (event.getOldName() != null) {
			oldName = event.getOldName();

			ListenerRec currentOld = this.listeners;
			while (null != currentOld) {
				if (currentOld.test(oldName)) {
					if (this.mAPITrace.on) {
						this.mAPITrace
								.trace(this
										+ " notifyListeners found a match with "
										+ currentOld.listener);
					}
					currentOld.listener.onNodeEvent(event);
				}
				currentOld = currentOld.next;
			}
		}

		// Notify the regular listeners.
		//
		if (this.mAPITrace.on) {
			this
					.mAPITrace
					.trace(this
							+ " notifyListeners checking registered listeners");
		}
		ListenerRec current = this.listeners;
		while (null != current) {
			if (current.test(searchName)) {
				if (this.mAPITrace.on) {
					this.mAPITrace
							.trace(this
									+ " notifyListeners found a match with "
									+ current.listener);
				}
				current.listener.onNodeEvent(event);
			}
			current = current.next;
		}
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + " notifyListeners complete");
		}
	}

	/**
	 * Apply a commit notification from the server to the local cache and
	 * notify the listeners.
	 */
	public void commitNotify(CommitData data) {
		if (null == this.server || null == data) {
			return;
		}

		if (this.cache.isEmpty()) {
			try {
				this.loadCache();
			} catch (RepoException ex) {
			}
		}

		// Used for the notification events.
		//
		Vector events = null;
		GlobalName repName = new GlobalName(this.server.getInstanceName(),
				data.user);
		boolean needNotify = ((null != this.listeners) || (null != this.commitListeners));

		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".commitNotify(" + data + ")");
		}
		// Notifications carrying this client's own ID are skipped. Its own commits are applied by
		// applyLocalCommit instead. The reference comparison relies on both strings being
		// interned, as getClientId does.
		if (this.clientIdSet && (this.user == data.user)) {
			// Locally generated data, ignore it.
			//
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this
						+ " commitNotify ignoring notification, "
						+ " client has registered client ID " + this.user
						+ " and incoming notification user " + "matches it");
			}
			return;
		} else if ((this.version + 1) < data.version) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " commitNotify has version "
						+ data.version + ", expecting version "
						+ (this.version + 1)
						+ ", syncing cache and then " + "processing notification");
			}

			// Missed a version, sync the cache from the server skeleton.
			//
			SkeletonInfo info;
			try {
				info = this.fetchSkeleton();
			} catch (RepoException ex) {
				if (this.mAPITrace.on) {
					this.mAPITrace
							.trace(this
									+ " caught exception \""
									+ ex.getMessage()
									+ "\" while fetching skeleton, ignoring notification");
				}
				return;
			}

			this.cache.merge(this.wrapNodes(info.getNodes()), false);

			try {
				this.cache.setGlobalVarVals(info.getGlobalVars());
			} catch (RepoException ex) {
			}
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this
						+ " sync complete, processing commit "
						+ "notification");
			}
		} else if ((this.version + 1) > data.version) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " commitNotify has version "
						+ data.version + ", expecting version "
						+ (this.version + 1) + ", ignoring old notification");
			}
			return;
		} else {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " commitNotify has version "
						+ data.version + ", expecting version "
						+ (this.version + 1)
						+ ", processing notification");
			}
		}

		// Create notification container if necessary.
		//
		if (needNotify)
			events = new Vector();

		// The version is advanced before the node changes are applied. After a resync this may
		// jump several commits at once.
		this.version = data.version;

		// Handle the deleted nodes first.
		//
		if (null != data.deleted) {
			GlobalName[] names = null;
			Node[] victims;
			int posit = 0;
			int endIx;

			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " commitNotify handling "
						+ data.deleted.length + " deleted node IDs");
			}

			endIx = data.deleted.length;
			// Map the incoming IDs to cached nodes and skip the ones that
			// aren't local.
			//
			victims = new Node[data.deleted.length];
			if (needNotify) {
				names = new GlobalName[data.deleted.length];
			}
			// Deleted IDs not present in the local cache are skipped. 'posit' counts only the
			// nodes actually found, so victims and names stay aligned by index.
			for (int ix = 0; ix < endIx; ix++) {
				Node node = this.cache.get(data.deleted[ix], false);
				if (null != node) {
					if (needNotify) {
						names[posit] = this.cache.idToGlobalName(this.server
								.getInstanceName(), node);
					}
					victims[posit] = node;
					posit++;
				} else {
					if (this.mAPITrace.on) {
						this.mAPITrace.trace(this
								+ "  ignoring deleted node with ID "
								+ data.deleted[ix]);
					}

				}
			}
			if (this.mAPITrace.on) {
				if (posit != data.deleted.length) {
					this.mAPITrace.trace(this
							+ " commitNotify delete array length "
							+ data.deleted.length
							+ " doesn't match number of nodes actually "
							+ "found " + posit);
				}
			}

			// Remove the nodes from the cache.
			int chkIx = posit - 1;
			for (int ix = chkIx; 0 <= ix; ix--) {
				if (this.mAPITrace.on) {
					this.mAPITrace.trace(this + " commitNotify deleting "
							+ victims[ix]);
				}
				// Removal runs from the last found victim back to the first. Delete events are
				// therefore queued in reverse order of the incoming ID list.
				this.cache.remove(victims[ix].id);
				//
				if (needNotify) {
					if (this.mAPITrace.on) {
						this.mAPITrace.trace(this
								+ " commitNotify generating delete event "
								+ "for " + names[ix]);
					}
					events.add(new RepoEvent(RepoEvent.NODE_DELETED, repName, null,
							names[ix], this.version - 1));
				}
			}
		}

		// Rename events are built only when someone listens. The cache itself needs no rename
		// handling here, because the renamed nodes arrive again in 'modified' or the skeleton.
		if (needNotify && null != data.renamed) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " commitNotify handling "
						+ data.renamed.length + " renamed node IDs");
			}
			for (int ix = data.renamed.length - 1; 0 <= ix; ix--) {
				Node renamed = this.cache.get(data.renamed[ix]);
				if (null == renamed) {
					if (this.mAPITrace.on) {
						this.mAPITrace.trace(this
								+ " commitNotify ignoring renamed "
								+ "node with ID " + data.renamed[ix]
								+ ", not found in local cache");
					}
					continue;
				}
				if (this.mAPITrace.on) {
					this.mAPITrace
							.trace(this
									+ " commitNotify generating rename event "
									+ "for " + renamed);
				}
				events.add(new RepoEvent(RepoEvent.NODE_RENAMED, repName,
						(RepoNode) renamed, new GlobalName(
								data.origNames[ix]), this.version - 1));
			}
		}

		if (null != data.added) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " commitNotify handling "
						+ data.added.length + " added nodes");
			}
			this.wrapNodes(data.added);

			this.cache.merge(data.added, false);

			if (needNotify) {
				int length = data.added.length;
				for (int ix = 0; ix < length; ix++) {
					if (this.mAPITrace.on) {
						this.mAPITrace
								.trace(this
										+ " commitNotify generating add event "
										+ "for " + data.added[ix]);
					}
					events.add(new RepoEvent(RepoEvent.NODE_CREATED, repName,
							(RepoNode) data.added[ix], null, this.version - 1));
				}
			}
		}
		if (null != data.modified) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " commitNotify handling "
						+ data.modified.length + " modified nodes");
			}
			this.wrapNodes(data.modified);

			// Modified nodes are merged with their data dropped. Stale object data is then
			// reloaded on the next access instead of being trusted from the notification.
			this.cache.mergeAndDropData(data.modified);
			if (needNotify) {
				Node modified;
				for (int ix = data.modified.length - 1; 0 <= ix; ix--) {
					modified = this.cache.get(data.modified[ix].id);
					if (this.mAPITrace.on) {
						this.mAPITrace.trace(this
								+ " commitNotify generating update event "
								+ "for " + modified);
					}
					events.add(new RepoEvent(RepoEvent.NODE_UPDATED, repName,
							(RepoNode) modified, null, this.version - 1));
				}
			}
		}
		// Record the global var events if they exist.
		//
		if (needNotify) {
			String[] remVars = data.getRemVars();
			if (null != remVars) {
				for (int ix = 0; ix < remVars.length; ix++) {
					events.add(new RepoEvent(RepoEvent.VAR_REMOVED, repName,
							null, new GlobalName(remVars[ix]), this.version - 1));
				}
			}
			GlobalVar[] modVars = data.getModVars();
			if (null != modVars) {
				for (int ix = 0; ix < modVars.length; ix++) {
					events.add(new RepoEvent(RepoEvent.VAR_UPDATED, repName,
							null, new GlobalName(modVars[ix].getName()), this.version - 1));
				}
			}
		}
		// Global variable changes are applied even when there are no listeners. A null timestamp
		// is passed, unlike the local commit path, which passes the commit time.
		this.cache.commitGlobalVars(data, null);

		if (needNotify) {
			// localOnly=false makes deliverNotifications forward every event to the per-node
			// listeners, as well as to the commit listeners.
			this.deliverNotifications(events, false, true);
		}

		return;
	}

	/**
	 * Get the global name for a node in the repository cache.
	 * 
	 * @param instName
	 *            The instance name
	 * @param node
	 *            The node to map
	 * @return The GlobalName for the node
	 */
	public GlobalName idToGlobalName(String instName, Node node) {
		if (this.cache.isEmpty())
			try {
				this.loadCache();
			} catch (RepoException ex) {
			}
		return this.cache.idToGlobalName(instName, node);
	}

	/**
	 * Retrieve the Server implementation being used by the client.
	 * 
	 * @return Server being used by the client
	 */
	public Server getServer() {
		return this.server;
	}

	/**
	 * Get the transport object from the ServerBridge.
	 * 
	 * @return The transport object, or null if the server is not a
	 *         ServerBridge.
	 */
	public TibrvNetTransport getTransport() {
		// Only ServerBridge connections have a transport.
		if (this.server instanceof ServerBridge) {
			return ((ServerBridge) this.server).getTransport();
		} else {
			return null;
		}
	}

	/**
	 * Locate all of the nodes that refer to the specified ID. For an ID not
	 * greater than 0 the IDs of all child nodes are included.
	 * 
	 * @param id
	 *            The node identifier
	 * @return An array of referencing nodes.
	 */
	public Node[] getReferencingNodes(int id) {
		Iterator itr;

		// A positive ID is looked up directly. Otherwise the node's immediate children are
		// included.
		if (id > 0) {
			return this.cache.getReferencingNodes(id);
		}
		Node src = this.cache.get(id);
		int sz = 0;
		itr = this.cache.getChildNodes(src, true);
		try {
			// Count the children until the iterator is exhausted.
			for (;;) {
				itr.next();
				sz++;
			}
		} catch (Exception ex) {
			int[] ids = new int[sz + 1];
			ids[0] = id;
			// Walk the children again to collect their IDs.
			itr = this.cache.getChildNodes(src, true);
			try {
				for (int ix = 1; ix <= sz; ix++) {
					Node er = (Node) itr.next();
					ids[ix] = er.id;
				}
			} catch (Exception ide) {
				// Ignore.
			}
			return this.cache.getReferencingNodes(ids);
		}
	}

	/**
	 * Find out what nodes in the repository reference the given node, or for
	 * a directory, the node or any of its children.
	 * 
	 * @param name
	 *            The name of the node
	 * @exception RepoException
	 *                Thrown if the node is not found
	 * @return The referencing nodes
	 */
	public RepoNode[] getReferencingNodes(GlobalName name) throws RepoException {
		if (this.cache.isEmpty())
			this.loadCache();

		if (!this.isLocalRef(name)) {
			// not allowed for an outer path.
			//
			this.internalClients.throwNARException();
		}

		Node[] retVal;
		Node src = this.cache.get(name);
		if (null == src) {
			throw new NodeNotFoundException(name);
		}
		int[] ids;
		if (src.isDir()) {
			ArrayList locals = null;
			Iterator itr = this.cache.getChildNodes(this.cache.get(src.id), true);
			locals = new ArrayList(10);
			try {
				// Collect children until the iterator is exhausted.
				for (;;) {
					locals.add((Node) itr.next());
				}
			} catch (Exception ex) {
				int sz = locals.size();
				ids = new int[sz + 1];
				ids[0] = src.id;
				for (int pix = 1; pix <= sz; pix++) {
					Node er = (Node) locals.get(pix - 1);
					ids[pix] = er.id;
				}
			}
		} else {
			ids = new int[1];
			ids[0] = src.id;
		}

		retVal = this.cache.getReferencingNodes(ids);
		RepoNode[] op = new RepoNode[retVal.length];
		for (int ix = 0; ix < retVal.length; ix++) {
			op[ix] = (RepoNode) retVal[ix];
		}
		return op;
	}

	/**
	 * Find the nodes referenced by the given node that are not in its direct
	 * references.
	 * 
	 * @param name
	 *            The name of the node
	 * @exception RepoException
	 *                Thrown if the node is not found or the server fails
	 * @return The names of the referenced nodes, or null if there are none
	 */
	public GlobalName[] getReferencedNodes(GlobalName name)
			throws VariableNotFoundException, RepoException {
		if (this.cache.isEmpty())
			this.loadCache();

		if (!this.isLocalRef(name)) {
			// not allowed for an outer path.
			//
			this.internalClients.throwNARException();
		}

		this.getNode(name, false, false, false, false);
		int[] oldRefs, newRefs;

		int id = this.cache.idOf(name);
		oldRefs = this.fetchRefIds(new int[] { id }, true, true);
		newRefs = this.fetchRefIds(new int[] { id }, true, false);

		// The direct and chased reference lists are compared. Equal lists mean nothing is
		// reachable only through indirection, and null is returned.
		if (Arrays.equals(oldRefs, newRefs)) {
			return null;
		}

		Integer[] changedIds = new Integer[oldRefs.length];
		for (int ix = 0; ix < oldRefs.length; ix++) {
			changedIds[ix] = new Integer(oldRefs[ix]);
		}
		// Removing the direct references from the chased list leaves the indirectly referenced
		// IDs. One entry is removed for each match, so duplicates are handled by count.
		ArrayList oldList = new ArrayList(Arrays.asList(changedIds));
		for (int ix = 0; ix < newRefs.length; ix++) {
			int idx = oldList.indexOf(new Integer(newRefs[ix]));
			if (idx >= 0) {
				oldList.remove(idx);
			}
		}

		GlobalName[] retVal = null;
		if (oldList != null && oldList.size() > 0) {
			retVal = new GlobalName[oldList.size()];
			for (int ix = 0; ix < retVal.length; ix++) {
				id = ((Integer) oldList.get(ix)).intValue();
				Node imported = this.cache.get(id);
				retVal[ix] = this.idToGlobalName(this.server.getInstanceName(),
						imported);
			}
		}
		return retVal;
	}

	/**
	 * Collect the nodes referenced by the given object node.
	 * 
	 * @param src
	 *            The node to check for references.
	 * @param referencedNodes
	 *            Target set for holding the result.
	 * @return Whether there are references that could not be resolved.
	 * @exception OperationFailedException
	 *                An operation failed for some reason
	 */
	public boolean getReferencedNodes(RepoObjectNode src, Set referencedNodes)
			throws OperationFailedException {
		boolean brokenRef = false;
		if ((null == src) || (!(src instanceof Node))) {
			return false;
		}
		if (this.cache.isEmpty())
			try {
				this.loadCache();
			} catch (RepoException ex) {
			}

		ArrayList refs = null;
		try {
			Node node = (Node) src;
			refs = this.cache.getReferencedNodes(node);
		} catch (OperationFailedException ex) {
			return true;
		}
		Iterator itr = refs.iterator();
		while (itr.hasNext()) {
			Integer i = (Integer) itr.next();
			// A null entry in the reference list marks a reference that could not be resolved.
			if (null == i) {
				brokenRef = true;
			} else {
				try {
					Node resolved = (Node) this.getNodeById(i.intValue());
					referencedNodes.add(resolved);
				} catch (RepoException ex) {
					brokenRef = true;
				}
			}
		}

		return brokenRef;
	}

	/**
	 * Restores the local state of the client from the server skeleton after
	 * the server has reset the client, and drops the client ID flag.
	 * 
	 * @throws RepoException
	 */
	private void resetClientState() throws RepoException {
		if (this.mAPITrace.on) {
			this.mAPITrace
					.trace(this
							+ " received client reset from server, "
							+ "performing local rollback.");
		}

		// The skeleton is merged first. The client ID flag is dropped after that, so the next
		// write obtains a new ID.
		SkeletonInfo skel = this.fetchSkeleton();
		if (this.mCommitTrace.on) {
			this.mCommitTrace.trace(this
					+ " server skeleton fetch succeeded, "
					+ "completing local rollback");
		}

		mergeRollbackSkeleton(skel);
		this.clientIdSet = false;
	}

	/**
	 * Try to recover the outstanding changes after the server has reset the
	 * client: acquire a new client ID, re-lock the deleted and modified nodes
	 * and reserve the added and renamed nodes again.
	 * 
	 * @return true if the operation can be retried
	 */
	private boolean recoverFromReset() {
		String clientId = null;
		try {
			// A reset that arrives while a recovery is already in progress is not retried again.
			// The changes are rolled back to avoid an endless recover/retry loop.
			if (this.recovering) {
				// The reset occurred during recovery, roll back.
				//
				rollback();
				this.recovering = false;
				return false;
			}

			this.recovering = true;
			clientId = this.user;

			// Unlocked data may be stale after the reset, so it is dropped before the state is
			// rebuilt.
			this.cache.flushUnlockedData();
			// With no user name there are no writes to restore, so the caller may simply retry.
			if (null == this.userName || this.userName.isPathEmpty()) {
				this.recovering = false;
				return true;
			}
			CommitData data = this.cache.getCommitData(clientId);
			// The old ID is cleared first, so getClientId obtains a fresh ID from the server
			// instead of reusing the one the reset invalidated.
			this.user = ""; // Force re-acquire
			this.clientIdSet = false;
			this.user = this.getClientId();

			if (data == null) {
				this.recovering = false;
				return false;
			}

			boolean switched = true;
			// If the server hands back the same ID, the cached nodes already name this client as
			// locker and need no update.
			if (clientId.equals(this.user)) {
				switched = false;
			}

			// Re-lock the deleted nodes.
			//
			int[] reqIds = data.getDeleted();
			if ((reqIds != null) && (reqIds.length > 0)) {
				this.server.lockNodes(reqIds, this.user, null);
				for (int ix = 0; ix < reqIds.length; ix++) {
					Node node = this.cache.get(reqIds[ix]);
					if (switched)
						node.locker = this.user;
				}
			}
			Node[] nodes = data.getModified();
			if ((nodes != null) && (nodes.length > 0)) {
				int[] ids = new int[nodes.length];
				for (int ix = 0; ix < ids.length; ix++) {
					ids[ix] = nodes[ix].id;
					Node node = this.cache.get(nodes[ix].id);
					if (switched)
						node.locker = this.user;
				}
				this.server.lockNodes(ids, this.user, null);
				nodes = this.server.fetchNodes(ids, false, null);
				if (nodes == null) {
					rollback();
					this.recovering = false;
					return false;
				}

				// Each modified node must still carry the lastMod this client started from. A
				// different server value means another client committed in between, so the local
				// edits can no longer be applied and everything is rolled back.
				boolean valid = true;
				for (int ix = 0; ix < nodes.length; ix++) {
					if (nodes[ix].lastMod != this.cache.get(nodes[ix].id).lastMod) {
						valid = false;
						break;
					}
				}
				if (!valid) {
					// A modified node was updated on the server.
					//
					rollback();
					this.recovering = false;
					return false;
				}
			}

			// Reserve the added nodes again.
			//
			nodes = data.added;
			if ((nodes != null) && (nodes.length > 0)) {
				String[][] names = new String[nodes.length][];
				boolean hasChange = false;
				Hashtable rerouted = new Hashtable();

				for (int ix = 0; ix < nodes.length; ix++) {
					Node node = nodes[ix];
					GlobalName nodeName = new GlobalName(node.name);
					// Each added node is reserved again by its last path component only, under its
					// (possibly rerouted) parent ID.
					names[ix] = new String[] { nodeName.nameAt(nodeName.depth() - 1) };
				}
				Node[] reservations = null;
				for (int ix = 0; ix < nodes.length; ix++) {
					Node local = nodes[ix];
					int id = local.parentId;
					// Use the new ID of a parent that has been reserved again.
					//
					Integer i = (Integer) rerouted.get(new Integer(id));
					if (null != i) {
						id = i.intValue();
					}
					if (local instanceof Dir) {
						reservations = this.server.reserveDir(id, names[ix],
								null, this.user, null);
					} else {
						reservations = this.server.reserveObj(id, names[ix],
								null, this.user, null);
					}
					Node reserved = reservations[0];

					if (reserved.id != local.id) {
						// Take over the ID given by the server.
						//
						i = new Integer(reserved.id);
						rerouted.put(new Integer(local.id), i);
						local.id = (reserved.id);
						hasChange = true;
					}
					local.parentId = (id);

					if (switched)
						local.locker = this.user;
				}
				// Once IDs change, the cache order and every data reference that pointed at an old
				// ID must be rewritten to the new ones.
				if (hasChange) {
					// IDs changed, resort the cache and update the references.
					//
					this.cache.sort();
					this.cache.updateReferencingNodes(rerouted);
				}
			}

			int[] ids = data.renamed;
			if ((ids != null) && (ids.length > 0)) {
				// Perform each rename on the server again.
				//
				for (int ix = 0; ix < ids.length; ix++) {
					// A rename is replayed by reserving the node's full current path again. If the
					// node is no longer cached, recovery aborts and the changes are rolled back in
					// the catch below.
					Node local = this.cache.get(ids[ix], false);
					if (null == local) {
						throw new RepoException("Could not restore state");
					}
					if (local instanceof Dir) {
						this.server.reserveDir(local.parentId, this.cache
								.formPath(local), null, this.user, null);
					} else {
						this.server.reserveObj(local.parentId, this.cache
								.formPath(local), null, this.user, null);
					}
				}
			}
		} catch (RepoException ex) {
			// Any failure during recovery ends in a rollback. A second failure inside that
			// rollback is swallowed, so this method never throws.
			try {
				this.rollback();
				this.recovering = false;
				return false;
			} catch (Exception dropEx) {
				this.recovering = false;
				return false;
			}
		}
		this.recovering = false;
		return true;
	}

	/**
	 * Take the rollback skeleton and apply it to the local cache.
	 */
	private void mergeRollbackSkeleton(SkeletonInfo rlbkSkel) {
		if (this.mCommitTrace.on) {
			this.mCommitTrace.trace(this + " merging rollback skeleton of "
					+ rlbkSkel.getNodes().length + " nodes");
		}

		// The server skeleton overwrites the cached node state and drops loaded data. Nodes this
		// client created and still holds locked are removed, since the server rolled them back.
		Node[] nodes = this.wrapNodes(rlbkSkel.getNodes());
		this.cache.mergeAndDropData(nodes);
		this.cache.removeNewLocked(this.user);

		this.renameRecords = null;
		try {
			this.cache.setGlobalVarVals(this.server
					.getAllGlobalVarVals(this.user));
		} catch (RepoException e) {
			if (this.mCommitTrace.on) {
				this.mCommitTrace.trace("Error getting global variables "
						+ "in rollback:  " + e);
			}
			// If the server's global variables cannot be read, this client's uncommitted variable
			// changes are reverted locally instead.
			this.cache.rollBackGlobalVars(this.user);
		}

		if (this.mCommitTrace.on) {
			this.mCommitTrace.trace(this + " commit number was "
					+ this.version + ", is now "
					+ rlbkSkel.getCommitNumber());
		}
		// The version follows the skeleton, so the next commitNotify is compared against the
		// server's state.
		this.version = rlbkSkel.getCommitNumber();
	}

	/**
	 * Load the local repository cache with information from the server.
	 * 
	 * @exception RepoException
	 *                Thrown if an error occurs from the server
	 */
	private void loadCache() throws RepoException {
		// Nodes are added before the global variables and the deployment variables. Deployment
		// variables are set one at a time on top of the skeleton values, so a name in both ends
		// with the deployment value.
		SkeletonInfo skeleton = fetchSkeleton();
		this.cache.add(this.wrapNodes(skeleton.getNodes()));
		GlobalVar[] vars = skeleton.getGlobalVars();
		if (null != vars) {
			this.cache.setGlobalVarVals(vars);
		}
		// Also set deployment variables
		if (server instanceof FileRepoServer) {
			GlobalVar[] remoteVars = ((FileRepoServer) server)
					.getAllDeploymentVarVals(null);
			if (null != remoteVars) {
				for (int i = 0; i < remoteVars.length; i++)
					cache.setGlobalVarVal(remoteVars[i]);
			}
		}
		// The commit number must be set before any getNode calls that might compare versions.
		this.version = skeleton.getCommitNumber();

		// Load the variable nodes and update the global variables from them.
		//
		if (!this.cache.isEmpty()) {
			try {
				this.getNode(new GlobalName("/defaultVars"),
						true, true, false, false);

				this.cache.updateGVarsFromNodes();
			} catch (RepoException ex) {
			}
		}
	}

	/**
	 * Apply a commit made by this client to the local cache and notify the
	 * listeners.
	 */
	private void applyLocalCommit(CommitData data, CommitInfo info) {
		// Used for the notification events.
		//
		Vector events = null;
		GlobalName repName = new GlobalName(this.server.getInstanceName(),
				data.user, false);
		boolean needNotify = ((null != this.listeners) || (null != this.commitListeners));

		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".localCommitNotify(" + data + ", "
					+ " [ " + info.getCommitNumber() + ", " + info.getLastMod()
					+ ", skel[" + info.getNodeSkeleton().length + "]])");
		}

		if (needNotify) {
			events = new Vector();
		}

		// If the server's commit number is more than one ahead, other commits happened between our
		// last sync and this one. The commit skeleton returned with the commit is merged to catch
		// up.
		if ((this.version + 1) < info.getCommitNumber()) {
			// Sync the cache with the commit skeleton.
			//
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localCommitNotify gets server "
						+ "commit version " + info.getCommitNumber()
						+ ", expecting version " + (this.version + 1)
						+ ", using commit skeleton of "
						+ info.getNodeSkeleton().length + " nodes to sync "
						+ "cache");
			}

			this.cache.merge(this.wrapNodes(info.getNodeSkeleton()), false);

			this.version = info.getCommitNumber();
		} else if ((this.version + 1) == info.getCommitNumber()) {
			// The expected case.
			//
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localCommitNotify has version "
						+ info.getCommitNumber() + ", expecting version "
						+ (this.version + 1) + ", processing local "
						+ "commit data, commit skeleton should have 0 "
						+ "nodes, has " + info.getNodeSkeleton().length
						+ " nodes");
			}
			this.version = info.getCommitNumber();
		}

		// List of nodes to flush from the cache.
		Node[] remDels = null;
		int posit = 0;

		// Handle the deleted nodes first.
		//
		if (null != data.deleted) {
			GlobalName[] names = null;

			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localCommitNotify handling "
						+ data.deleted.length + " deleted node IDs");
			}

			int endIx = data.deleted.length;
			// Map the incoming IDs to cached nodes and skip the ones that
			// aren't local.
			//
			remDels = new Node[data.deleted.length];
			if (needNotify) {
				names = new GlobalName[data.deleted.length];
			}
			for (int ix = 0; ix < endIx; ix++) {
				Node node = this.cache.get(data.deleted[ix], false);
				if (null != node) {
					if (needNotify) {
						names[posit] = this.cache.idToGlobalName(this.server
								.getInstanceName(), node);
					}
					remDels[posit] = node;
					// Nodes are flagged deleted here, but they are removed from the cache only
					// after the global variables are committed at the end of the method. That
					// keeps idToGlobalName and other lookups working while events are built.
					node.deleted = true;
					posit++;
				} else {
					if (this.mAPITrace.on) {
						this.mAPITrace.trace(this
								+ "  ignoring deleted node with ID "
								+ data.deleted[ix]);
					}
				}
			}
			if (this.mAPITrace.on) {
				if (posit != data.deleted.length) {
					this.mAPITrace.trace(this
							+ " localCommitNotify delete array length "
							+ data.deleted.length
							+ " doesn't match number of nodes actually "
							+ "found " + posit);
				}
			}

			int chkIx = posit - 1;
			for (int ix = chkIx; 0 <= ix; ix--) {
				if (this.mAPITrace.on) {
					this.mAPITrace.trace(this
							+ " localCommitNotify deleting " + remDels[ix]);
				}
				if (needNotify) {
					// A node with lastMod 0 was never committed. If this client created and
					// deleted it within one transaction, no one outside ever saw it, so no delete
					// event is sent.
					if (remDels[ix].lastMod == 0
							&& remDels[ix].locker == this.user) {
						// No delete events for nodes created then deleted.
						//
						if (this.mAPITrace.on) {
							this.mAPITrace
									.trace(this
											+ "  ignoring created-then-deleted node with ID "
											+ remDels[ix].id);
						}
					} else {
						if (this.mAPITrace.on) {
							this.mAPITrace
									.trace(this
											+ " localCommitNotify generating "
											+ "delete event for " + names[ix]);
						}
						events.add(new RepoEvent(RepoEvent.NODE_DELETED, repName,
								null, names[ix], this.version - 1));
					}
				}
			}
		}

		if (needNotify && null != data.renamed) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this
						+ " localCommitNotify handling "
						+ data.renamed.length + " renamed node IDs");
			}
			for (int ix = data.renamed.length - 1; 0 <= ix; ix--) {
				Node renamed = this.cache.get(data.renamed[ix]);
				if ((null == renamed) || renamed.deleted) {
					if (this.mAPITrace.on) {
						this.mAPITrace
								.trace(this
										+ " localCommitNotify ignoring renamed "
										+ "node with ID "
										+ data.renamed[ix]
										+ ", not found in local cache");
					}
					continue;
				}
				if (this.mAPITrace.on) {
					this.mAPITrace.trace(this
							+ " localCommitNotify generating rename event "
							+ "for " + renamed);
				}
				events.add(new RepoEvent(RepoEvent.NODE_RENAMED, repName,
						(RepoNode) renamed, new GlobalName(
								data.origNames[ix]), this.version - 1));
			}
		}

		if (null != data.added) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localCommitNotify handling "
						+ data.added.length + " added nodes");
			}
			// Set the commit time and clear the locker of the added nodes.
			//
			int length = data.added.length;
			for (int ix = 0; ix < length; ix++) {
				Node added = this.cache.get(data.added[ix].id);
				if ((null != added) && !added.deleted) {
					// Committed nodes take the server's commit time and lose their local lock.
					// lastMod 0 is what renameNode and this method use to recognise uncommitted
					// nodes.
					added.lastMod = info.getLastMod();
					added.locker = null;
					if (needNotify) {
						if (this.mAPITrace.on) {
							this.mAPITrace
									.trace(this
											+ " localCommitNotify generating "
											+ "add event for " + data.added[ix]);
						}
						events.add(new RepoEvent(RepoEvent.NODE_CREATED, repName,
								(RepoNode) added, null, this.version - 1));
					}
				}
			}
		}
		if (null != data.modified) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localCommitNotify handling "
						+ data.modified.length + " modified nodes");
			}
			Node modified;
			for (int ix = data.modified.length - 1; 0 <= ix; ix--) {
				modified = this.cache.get(data.modified[ix].id);
				if ((null != modified) && !modified.deleted) {
					// take the last modified time from the server.
					//
					modified.lastMod = info.getLastMod();
					modified.locker = null;
					if (needNotify) {
						if (this.mAPITrace.on) {
							this.mAPITrace
									.trace(this
											+ " localCommitNotify generating "
											+ "update event for " + modified);
						}
						events.add(new RepoEvent(RepoEvent.NODE_UPDATED, repName,
								(RepoNode) modified, null, this.version - 1));
					}
				}
			}
		}
		// Record the global var events if they exist.
		//
		if (needNotify) {
			String[] remVars = data.getRemVars();
			if (null != remVars) {
				for (int ix = 0; ix < remVars.length; ix++) {
					events.add(new RepoEvent(RepoEvent.VAR_REMOVED, repName,
							null, new GlobalName(remVars[ix]), this.version - 1));
				}
			}
			GlobalVar[] modVars = data.getModVars();
			if (null != modVars) {
				for (int ix = 0; ix < modVars.length; ix++) {
					events.add(new RepoEvent(RepoEvent.VAR_UPDATED, repName,
							null, new GlobalName(modVars[ix].getName()), this.version - 1));
				}
			}
		}

		this.cache.commitGlobalVars(data, new Long(info.getLastMod()));

		// The deleted nodes are dropped from the cache last, after all events have resolved their
		// names.
		int chkIx = posit - 1;
		for (int ix = chkIx; 0 <= ix; ix--) {
			this.cache.remove(remDels[ix].id);
		}

		if (needNotify) {
			// localOnly=true: node listeners were already notified as each local change happened,
			// so only commit listeners receive these events.
			this.deliverNotifications(events, true, true);
		}

		return;
	}

	/**
	 * Fill the rename records into the commit data and generate the names of
	 * the added nodes.
	 * 
	 * @param data
	 *            The commit data to fix up
	 * @return The global names of the added nodes
	 */
	public GlobalName[] fixupCommitDataForRollback(CommitData data) {
		Node node;
		int cnt = 0;
		RenameRec renDat = this.renameRecords;
		while (null != renDat) {
			cnt++;
			renDat = renDat.next;
		}
		if (0 < cnt) {
			data.renamed = new int[cnt];
			data.origNames = new String[cnt];
			renDat = this.renameRecords;
			while (null != renDat) {
				cnt--;
				data.renamed[cnt] = renDat.id;
				node = this.cache.get(renDat.id, false);
				data.origNames[cnt] = this.cache.idToGlobalName(this.server
						.getInstanceName(), node).toString();

				renDat = renDat.next;
			}
		}

		// Generate names for the added items.
		//
		GlobalName[] tmp;
		if (data.added != null) {
			tmp = new GlobalName[data.added.length];
			for (int ix = 0; ix < data.added.length; ix++) {
				node = this.cache.get(data.added[ix].id);
				tmp[ix] = this.cache.idToGlobalName(this.server
						.getInstanceName(), node);
			}
		} else {
			tmp = new GlobalName[0];
		}
		return tmp;
	}

	public boolean getDefaultSubstitution() {
		return this.mDoSubstitution;
	}

	public void setDefaultSubstitution(boolean mDoSubstitution) {
		this.mDoSubstitution = mDoSubstitution;
		this.internalClients.setDefaultSubstitution(mDoSubstitution);
	}

	/**
	 * Notify the listeners of a local rollback.
	 * 
	 * @param data
	 *            The rolled back commit data
	 * @param uncreateNames
	 *            The names of the added nodes being uncreated
	 */
	private void applyLocalRollback(CommitData data, GlobalName[] uncreateNames) {
		GlobalName repName = new GlobalName(this.server.getInstanceName(),
				data.user, false);
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".localRollbackNotify(" + data + ", "
					+ "uncreatedNames[" + uncreateNames.length + "])");
		}
		if (this.listeners == null && this.commitListeners == null) {
			this.mAPITrace.trace(this
					+ ".localRollbackNotify ignored, no registered listeners");
			return;
		}

		Vector events = new Vector();
		if (null != data.deleted) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localRollbackNotify handling "
						+ data.deleted.length + " deleted node IDs");
			}
			// Rollback events use codes distinct from commit events: 6 undelete, 7 unrename, 5
			// uncreate, 8 unupdate, 12 and 11 for variables.
			for (int ix = data.deleted.length - 1; ix >= 0; ix--) {
				Node undeleted = this.cache.get(data.deleted[ix]);
				if (this.mAPITrace.on) {
					this.mAPITrace.trace(this
							+ " localRollbackNotify generating "
							+ "undeleted event for " + undeleted);
				}
				events.add(new RepoEvent(RepoEvent.NODE_UNDELETED, repName, (RepoNode) undeleted,
						null));
			}
		}
		if (null != data.renamed) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localRollbackNotify handling "
						+ data.renamed.length + " renamed node IDs");
			}
			for (int ix = data.renamed.length - 1; 0 <= ix; ix--) {
				Node renamed = this.cache.get(data.renamed[ix]);
				if (this.mAPITrace.on) {
					this.mAPITrace.trace(this
							+ " localRollbackNotify generating "
							+ "unrename event for " + renamed);
				}
				events.add(new RepoEvent(RepoEvent.NODE_UNRENAMED, repName, (RepoNode) renamed,
						new GlobalName(data.origNames[ix])));
			}
		}
		if (null != data.added) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localRollbackNotify handling "
						+ data.added.length + " added nodes");
			}
			for (int ix = data.added.length - 1; ix >= 0; ix--) {
				this.cache.get(data.added[ix].id);
				if (this.mAPITrace.on) {
					this.mAPITrace.trace(this
							+ " localRollbackNotify generating "
							+ "uncreate event for " + data.added[ix]);
				}
				// Uncreated nodes are already gone from the cache, so their event carries the name
				// captured before the rollback.
				events.add(new RepoEvent(RepoEvent.NODE_UNCREATED, repName, null, uncreateNames[ix]));
			}
		}
		if (null != data.modified) {
			if (this.mAPITrace.on) {
				this.mAPITrace.trace(this + " localRollbackNotify handling "
						+ data.modified.length + " modified nodes");
			}
			for (int ix = data.modified.length - 1; ix >= 0; ix--) {
				Node modified = this.cache.get(data.modified[ix].id);
				if (this.mAPITrace.on) {
					this.mAPITrace.trace(this
							+ " localRollbackNotify generating "
							+ "unupdate event for " + modified);
				}
				events.add(new RepoEvent(RepoEvent.NODE_UNUPDATED, repName, (RepoNode) modified,
						null));
			}
		}
		String[] remVars = data.getRemVars();
		if (null != remVars) {
			for (int ix = 0; ix < remVars.length; ix++) {
				events.add(new RepoEvent(RepoEvent.VAR_UNREMOVED, repName, null, new GlobalName(
						remVars[ix])));
			}
		}
		GlobalVar[] modVars = data.getModVars();
		if (null != modVars) {
			for (int ix = 0; ix < modVars.length; ix++) {
				events.add(new RepoEvent(RepoEvent.VAR_UNUPDATED, repName, null, new GlobalName(
						modVars[ix].getName())));
			}
		}
		// Rollback events go only to commit listeners, through onRollbackEvent.
		this.deliverNotifications(events, true, false);
	}

	// -------------------------------------------------
	// Commit listener record.
	// -------------------------------------------------

	class CommitListRec {
		RepoCommitListener listener;
		CommitListRec next;

		CommitListRec(RepoCommitListener lnr, CommitListRec nxt) {
			this.listener = lnr;
			this.next = nxt;
		}
	}

	// -------------------------------------------------
	// Record of a renamed node and its original name.
	// -------------------------------------------------

	class RenameRec {
		RenameRec next;
		String origName;
		int id;

		RenameRec(int id, GlobalName orig, RenameRec nxt) {
			this.next = nxt;
			this.origName = orig.toString();
			this.id = id;
		}
	}

	// -------------------------------------------------
	// Listener record.
	// -------------------------------------------------

	class ListenerRec {
		RepoListener listener;
		GlobalName name;
		boolean recurse;
		ListenerRec next;

		ListenerRec(RepoListener lnr, GlobalName nm, boolean rcs, ListenerRec nxt) {
			this.listener = lnr;
			this.name = nm;
			this.recurse = rcs;
			this.next = nxt;
		}

		/**
		 * A non-recursive listener matches its own name or a direct child. A recursive one matches
		 * any descendant. For example, a listener on /a without recurse fires for /a and /a/b, but
		 * not for /a/b/c.
		 */
		final boolean test(GlobalName fullName) {
			if (this.name.equals(fullName)
					|| ((this.recurse) && (this.name.isParentOf(fullName)))
					|| ((!this.recurse) && (this.name.isParentOf(fullName)) && (this.name
							.depth() == (fullName.depth() - 1)))) {
				return true;
			}
			return false;
		}
	}

	// -------------------------------------------------
	// Miscellaneous helper methods.
	// -------------------------------------------------

	protected static void verifyGVName(String varName)
			throws NotAllowedException {
		// Variable names must be non-empty and contain no whitespace, which matches the whitespace
		// rule in hasSubstitutionVar.
		if ((null == varName) || (varName.length() == 0)) {
			throw new NotAllowedException("Can not have empty variable names");
		}

		StringCharacterIterator itr = new StringCharacterIterator(varName);
		char ch = itr.first();
		while (ch != CharacterIterator.DONE) {
			if (Character.isWhitespace(ch)) {
				throw new NotAllowedException(
						"May not have white space in variable names");
			}
			ch = itr.next();
		}
	}

	/**
	 * Prepare for a repository write operation: the client must not be read
	 * only, the cache is loaded and a client ID is obtained if needed.
	 * 
	 * @exception RepoException
	 *                thrown if the client is read only or the client cannot
	 *                obtain ids.
	 */
	private void prepareWrite() throws RepoException {
		// All writes pass through here. A read-only client fails before any server call, and the
		// first write obtains the client ID lazily.
		if (this.isReadOnly()) {
			throw new NotAllowedException(
					"Read only client can not modify repository");
		}
		if (this.cache.isEmpty()) {
			this.loadCache();
		}
		if (!this.clientIdSet) {
			this.user = this.getClientId();
			this.clientIdSet = true;
		}

	}

	/**
	 * With no global variables cached, /defaultVars is deleted entirely, and a missing directory
	 * is ignored.
	 */
	protected void updateNodesFromGVars() throws RepoException {
		if (null == this.cache.globalVars) {
			try {
				RepoNode node = this.getNode("/defaultVars");
				if (null != node) {
					node.deleteNode();
				}
			} catch (RepoException ex) {
			}
			return;
		}

		// Map each of the global variables into the data structure of its
		// node.
		//
		HashMap map = new HashMap();
		for (int ix = 0; ix < this.cache.globalVars.getCount(); ix++) {
			GlobalVar gVar = this.cache.globalVars.getNth(ix);
			if ((null == gVar) || gVar.isDeleted())
				continue;

			Data gData = BasicNodeCache.buildData(gVar);
			String path = this.cache.gvarNameToNodeName(gVar.getName());
			Data bigData = (Data) map.get(path);
			if (null == bigData) {
				bigData = new Data();
				map.put(path, bigData);
			}
			bigData.add("globalVariable", gData);
		}

		// Update the existing variable nodes and collect the ones no longer
		// needed.
		//
		String curName;
		Iterator itr = null;
		try {
			itr = ((RepoDirNode) this.getNode("/defaultVars"))
					.getChildObjects(true, true);
		} catch (NodeNotFoundException ex) {
			itr = null;
		}
		if (null != itr) {
			ArrayList delNodes = new ArrayList();
			while (itr.hasNext()) {
				RepoNode node = (RepoNode) itr.next();
				Data myData;
				// Only children named defaultVars.substvar hold variables. Others are left
				// untouched.
				if (!"defaultVars.substvar".equals(node
						.getRelativeName())) {
					continue;
				}
				// Matched entries are removed from the map, so after the loop the map holds only
				// variables that have no node yet.
				myData = (Data) map.remove(node.getName().toString());
				if (null == myData) {
					delNodes.add(node);
				} else {
					if (node instanceof Obj) {
						// Object data is rewritten only when it differs, so unchanged variable
						// nodes add nothing to the commit.
						if (!myData.equals(((Obj) node).data)) {
							Assoc assoc = this.dataToAssoc(myData, false,
									this.user);
							this.stripNullAttributes(assoc);
							((Obj) node).setData(assoc);
						}
					}
				}
			}
			for (int ix = 0; ix < delNodes.size(); ix++) {
				((RepoNode) delNodes.get(ix)).deleteNode();
			}
		}

		try {
			itr = ((RepoDirNode) this.getNode("/defaultVars"))
					.getChildObjects(true, false);
		} catch (NodeNotFoundException ex) {
			itr = null;
		}

		if (null != itr) {
			// cleanup any empty children within the /defaultVars directory.
			//
			while (itr.hasNext()) {
				RepoNode node = (RepoNode) itr.next();
				// Directories under /defaultVars left with no children are deleted.
				if (node instanceof RepoDirNode
						&& !((RepoDirNode) node).getChildObjects(false, false)
								.hasNext())
					node.deleteNode();
			}
		}

		// Create nodes for the remaining variables.
		//
		itr = map.keySet().iterator();
		while (itr.hasNext()) {
			curName = (String) itr.next();
			Assoc assoc = this.dataToAssoc((Data) map.get(curName), false,
					this.user);
			this.stripNullAttributes(assoc);
			this.createObject(new GlobalName(curName), assoc);
		}
	}

	// -------------------------------------------------
	// Remove null "description" and "constraint" attributes.
	// -------------------------------------------------

	private void stripNullAttributes(Assoc assoc) {
		if (null == assoc) {
			return;
		}
		int cnt = assoc.getCount();
		// 'cnt' is read once before the loop, so after removeNth the following pairs shift down by
		// one and the pair after a removed one is not examined.
		for (int ix = 0; ix < cnt; ix++) {
			AssocPair pair = assoc.getNth(ix);
			if (null == pair) {
				continue;
			} else {
				Object val = pair.getValue();
				if (val instanceof Assoc) {
					this.stripNullAttributes((Assoc) val);
					continue;
				}
				if (pair.getName().equals("description")
						&& (null == pair.getValue())) {
					assoc.removeNth(ix);
				} else if (pair.getName().equals("constraint")
						&& (null == pair.getValue())) {
					assoc.removeNth(ix);
				}
			}
		}
	}

	// -------------------------------------------------
	// Data consumed by the object
	// -------------------------------------------------

	protected Object authStmt = null; // set by setAuthStatementWrapper().

	protected Server server;

	protected String user;

	protected NodeCache cache;

	protected int version;

	protected boolean isLocalServer = false;

	protected boolean cloneData = false; // passed on when wrapping objects.

	protected boolean mDoSubstitution = false; // default substitution setting.

	protected InstanceInfo mInstanceInfo = null; // the instance info provided by
	// the server.

	protected int accessType = -1; // access type

	protected InternalRepoClientsHouse internalClients = null; // house to keep
	// internal clients.

	protected boolean mIsInternalClient = false; // the client is an internal
	// client.

	protected String mEmbeddedTicket = null; // embedded ticket.

	private static int clientCounter = 0;

	// The root node
	//
	private Node rootNode;
	private ListenerRec listeners;
	private CommitListRec commitListeners;
	private RenameRec renameRecords;
	protected boolean clientIdSet = false;
	protected GlobalName userName;
	private int clientNumber;

	// Set while recovering from a client reset.
	//
	private boolean recovering = false;

	// -------------------------------------------------
	// Tracing
	// -------------------------------------------------

	static RepoTraceType mAPITrace = new RepoTraceType("ClientAPI");
	static RepoTraceType mCommitTrace;
	static RepoTraceType mListenerTrace;

	// Register the trace types.
	//
	static {
		// mAPITrace is created in its initializer, but the other two trace types are created in
		// this static block, so their fields are null until it runs.
		RepoTrace.register(mAPITrace);
		mCommitTrace = new RepoTraceType("ClientCommit");
		RepoTrace.register(mCommitTrace);
		mListenerTrace = new RepoTraceType("ClientListener");
		RepoTrace.register(mListenerTrace);
	}

	public synchronized GlobalName[] validateReferences(Node node, String instance)
			throws RepoException {
		GlobalName[] retVal = null;
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".validateReferences(" + node + ")");
		}

		// Null is treated the same as a deleted node.
		if (node == null)
			throw new OperationFailedException(
					"operation illegal on deleted node");

		// Update the data so the validation can be performed.
		//
		this.updateNode(node, true, false, true);
		ArrayList list = new ArrayList();
		this.collectBrokenRefs(list, node, true);
		if (list.size() > 0) {
			retVal = new GlobalName[list.size()];
			if (instance == null)
				instance = this.server.getInstanceName();
			for (int ix = 0; ix < retVal.length; ix++) {
				retVal[ix] = this.cache.idToGlobalName(instance, (Node) list
						.get(ix));
			}
		}

		return retVal;
	}

	private void collectBrokenRefs(ArrayList broken, Node node, boolean real)
			throws NodeRefNotFoundException, RepoException {
		if ((node == null) || node.deleted || node.valid == false)
			return;

		// Update renamed nodes locked by this client.
		//
		if ((!real) && (node.lastMod != 0) && (node.locker != null)
				&& (node.locker == this.user)) {
			RenameRec current = this.renameRecords;
			while (null != current) {
				if (current.id == node.id) {
					this.updateNode(node, true, false, true);
					break;
				}
				current = current.next;
			}
		}
		if (node.isDir()) {
			Node[] nodes = node.getChildren();
			if (null == nodes) {
				return;
			}
			for (int ix = 0; ix < nodes.length; ix++) {
				if ((null == nodes[ix]) || nodes[ix].deleted
						|| (nodes[ix].valid == false))
					continue;
				this.collectBrokenRefs(broken, nodes[ix], false);
			}
		} else {
			ArrayList refs = new ArrayList();
			try {
				this.collectDataBrokenRefs(refs, node.data);
				if (refs.size() > 0) {
					int[] ids = new int[refs.size()];
					for (int ix = 0; ix < ids.length; ix++) {
						ids[ix] = ((Integer) refs.get(ix)).intValue();
					}
					// Will throw if the fetch fails.
					//
					this.server.fetchNodes(ids, false, this
							.getAuthStatementWrapper());
				}
			} catch (NodeRefNotFoundException ex) {
				broken.add(node);
			} catch (NodeNotFoundException ex) {
				broken.add(node);
			}
			refs.clear();
		}
		return;
	}

	private void collectDataBrokenRefs(List broken, Data data)
			throws NodeRefNotFoundException {
		if (null == data) {
			return;
		}

		int cnt = data.cnt;
		for (int ix = 0; ix < cnt; ix++) {
			Pair pair = data.entries[ix];
			if (pair instanceof IntPair) {
				Object value = pair.getValue();
				// A null integer value counts as a broken reference. A value of 0 refers to the
				// root and is always valid.
				if (null == value) {
					throw new NodeRefNotFoundException(new GlobalName("null"));
				}
				int ref = ((IntPair) pair).value;
				if (0 == ref) {
					continue;
				}
				Node found = this.cache.get(ref, false);
				if (null == found) {
					broken.add(new Integer(((IntPair) pair).value));
				} else if (found.deleted) {
					throw new NodeRefNotFoundException(new GlobalName(String
							.valueOf(ref)));
				}
				continue;
			} else if (pair instanceof StrPair) {
				// Verify the reference exists if it is a remote node
				// reference.
				//
				String refd = (String) ((StrPair) pair).getValue();
				// Only string values with the remote-reference prefix are checked. The part before
				// the first '/' is the instance, which is decoded and checked through the internal
				// clients.
				if ((null == refd)
						|| !refd.startsWith(REMOTE_REF_SLASH_PREFIX)) {
					continue;
				}
				String trueName = refd
						.substring(LEN_REMOTE_REF_SLASH_PREFIX);
				int posit = trueName.indexOf('/');
				if (posit < 0) {
					continue;
				}
				String host = trueName.substring(0, posit);
				// decode the escaped characters.
				//
				host = this.decodePctAndSlash(host);
				// An instance name that contains a substitution variable is only known at run
				// time, so it is not validated.
				if (this.hasSubstitutionVar(host)) {
					// Don't validate.....
					continue;
				}
				GlobalName name = new GlobalName(host, trueName
						.substring(posit));
				try {
					// for outer cluster reference.
					//
					this.internalClients.getNode(name, false, false, false,
							false, true);
				} catch (RepoSecurityNotAuthorizeException ex) {
					// Ignored.
				} catch (RepoException ex) {
					throw new NodeRefNotFoundException(name);
				}

				continue;
			} else if (pair instanceof DataPair) {
				this.collectDataBrokenRefs(broken, ((DataPair) pair).value);
				continue;
			}
		}
		return;
	}

	/**
	 * Create an association from the data of a node.
	 * 
	 * @param data
	 *            Association data returned with a node
	 * @param lookupRefs
	 *            Flag on whether to perform reference lookups or not
	 * @param instName
	 *            Name of the instance, or null for the server's instance
	 * @return Assoc built from the data
	 * @exception RepoException
	 *                Thrown if the cache can not be loaded
	 */
	public Assoc dataToAssoc(Data data, boolean lookupRefs, String instName)
			throws RepoException {
		return this.dataToAssoc(data, lookupRefs, true, instName);
	}

	/**
	 * Create an association from the data of a node.
	 * 
	 * @param data
	 *            Association data returned with a node
	 * @param lookupRefs
	 *            Flag on whether to perform reference lookups or not
	 * @param dosub
	 *            Whether global substitution is done on string values
	 * @param instName
	 *            Name of the instance, or null for the server's instance
	 * @return Assoc built from the data
	 * @exception RepoException
	 *                Thrown if the cache can not be loaded
	 */
	public Assoc dataToAssoc(Data data, boolean lookupRefs, boolean dosub,
			String instName) throws RepoException {
		if (null == instName) {
			instName = this.server.getInstanceName();
		}
		if (this.cache.isEmpty())
			this.loadCache();
		return this.cache.dataToAssoc(data, lookupRefs, dosub, instName);
	}

	/**
	 * Return an attribute value from a Data object.
	 * 
	 * @param data
	 *            The Data object to search
	 * @param key
	 *            The name of the attribute to search for
	 * @param asGlobalName
	 *            Passed on to the cache lookup
	 * @param instance
	 *            Name of the instance, or null for the server's instance
	 * @return The value of the attribute
	 */
	public Object getDataValue(Data data, String key, boolean asGlobalName,
			String instance) throws VariableNotFoundException {
		if (null == instance) {
			instance = this.server.getInstanceName();
		}
		if (this.cache.isEmpty()) {
			try {
				this.loadCache();
			} catch (RepoException ex) {
			}
		}
		return this.cache.getDataValue(data, key, asGlobalName, instance);
	}

	/**
	 * Walk over the data of a node with the given factory.
	 * 
	 * @param node
	 *            The node the data is associated to
	 * @param factory
	 *            The data factory
	 * @param doSubstitution
	 *            Whether global substitution is done on string values.
	 * @param instanceName
	 *            Name of the instance, or null for the server's instance
	 * @exception RepoException
	 *                Thrown if the walk fails
	 */
	public void startDataWalk(Node node, DataFactory factory,
			boolean doSubstitution, String instanceName) throws RepoException {
		if (null == instanceName) {
			instanceName = this.server.getInstanceName();
		}
		if (this.cache.isEmpty())
			this.loadCache();
		this.cache.startDataWalk(node, factory, doSubstitution, instanceName);
		return;
	}

	/**
	 * Create the server data for an association, the inverse of
	 * <code>dataToAssoc()</code>. Unresolved references throw.
	 * 
	 * @param assoc
	 *            The association
	 * @return The server data
	 * @exception NodeRefNotFoundException
	 *                Failure to resolve a reference
	 * @exception NotAllowedException
	 *                A null assoc or a relative reference.
	 */
	public Data assocToData(Assoc assoc) throws NodeRefNotFoundException,
			NotAllowedException {
		return this.assocToData(assoc, null);
	}

	/**
	 * Create the server data for an association, the inverse of
	 * <code>dataToAssoc()</code>.
	 * 
	 * @param assoc
	 *            The association
	 * @param callback
	 *            Handler for unresolved references, or null to throw on them
	 * @return The server data
	 * @exception NodeRefNotFoundException
	 *                Failure to resolve a reference when callback is null
	 * @exception NotAllowedException
	 *                A null assoc or a relative reference.
	 */
	public Data assocToData(Assoc assoc, RepoNullRefBase callback)
			throws NodeRefNotFoundException, NotAllowedException {
		if (null == assoc) {
			throw new NotAllowedException("Can not use a null assoc");
		}
		if (this.cache.isEmpty()) {
			try {
				this.loadCache();
			} catch (RepoException ex) {
			}
		}
		int cnt = assoc.getCount();
		Data data = new Data(cnt);
		GlobalName root = new GlobalName("/");
		for (int ix = 0; ix < cnt; ix++) {
			AssocPair pair = assoc.getNth(ix);
			Object value = pair.getValue();
			if (null == value) {
				String typeName = pair.getType();
				// The type names are compared with '==', which relies on AssocPair returning its
				// shared constants. A null value keeps its declared type, and a GlobalName type
				// becomes a null integer reference.
				if (typeName == AssocPair.strName) {
					data.add(pair.getName(), (String) null);
				} else if (typeName == AssocPair.byteArrayName) {
					data.add(pair.getName(), (byte[]) null);
				} else if (typeName == AssocPair.globalNameName) {
					data.add(pair.getName(), (Integer) null);
				} else if (typeName == AssocPair.assocName) {
					data.add(pair.getName(), (Data) null);
				}
				continue;
			} else if (value instanceof Assoc) {
				data.add(pair.getName(), this.assocToData((Assoc) value,
						callback));
				continue;
			} else if (value instanceof GlobalName) {
				GlobalName ref = (GlobalName) value;
				if (!ref.isAbsolute()) {
					throw new NotAllowedException(
							"Can not use relative "
									+ "path names as references:  " + ref);
				}

				// A remote reference is stored as a prefixed string, not an ID, because IDs exist
				// only within one instance. The reference is verified first unless its instance
				// holds a substitution variable.
				if (!this.isLocalRef(ref)) {
					// Verify the remote reference exists unless its instance
					// holds a substitution variable.
					//
					String host = ref.getInstance();
					if (!this.hasSubstitutionVar(host)) {
						try {
							this.internalClients.getNode(ref, false, false,
									false, false, true);
						} catch (RepoException ex) {
							if (null == callback) {
								throw new NodeRefNotFoundException(ref);
							} else {
								callback.processNullRef(data, pair.getName(),
										ref, null);
							}
						}
					}
					// Store the remote reference as a string.
					//
					data.add(pair.getName(), "__REMOTE_REFERENCE__"
							+ ref.toString(false));
				} else {
					// Local, map the reference to a node ID.
					//
					if (value.toString().equals(root.toString())) {
						data.add(pair.getName(), 0);
					} else {
						Node exists = this.cache.get((GlobalName) value);
						// An unresolved local reference throws unless a callback is given, in
						// which case the callback decides what is written for the attribute.
						if (null == exists) {
							if (null == callback) {
								throw new NodeRefNotFoundException(
										(GlobalName) value);
							} else {
								callback.processNullRef(data, pair.getName(),
										(GlobalName) value, null);
							}
						} else {
							data.add(pair.getName(), exists.id);
						}
					}
				}

				continue;
			} else if (value instanceof String) {
				data.add(pair.getName(), (String) value);
				continue;
			} else if (value instanceof byte[]) {
				data.add(pair.getName(), (byte[]) value);
			}
		}
		return data;
	}

	/**
	 * Set the value for an attribute in the given Data object.
	 * 
	 * @param data
	 *            The Data object to modify
	 * @param key
	 *            The name of the attribute to create or modify
	 * @param val
	 *            The value to associate with the key
	 */
	public void setDataValue(Data data, String key, Object val)
			throws NodeRefNotFoundException, NotAllowedException {
		if (this.mIsInternalClient) {
			this.internalClients.throwNARException();
		}

		// Null writes an empty integer reference, which clears the attribute.
		if (val == null) {
			// De-reference.
			//
			data.replace(new AssocKey(key), (Integer) null);
		} else if (val instanceof GlobalName) {
			if (!isLocalRef((GlobalName) val)) {
				try {
					// for outer cluster reference.
					//
					this.internalClients.getNode((GlobalName) val, false,
							false, false, false, true);
				} catch (RepoException ex) {
					throw new NodeRefNotFoundException((GlobalName) val);
				}
				GlobalName ref = (GlobalName) val;
				data.replace(new AssocKey(key),
						"__REMOTE_REFERENCE__" + ref.toString(false));
			} else {
				// Store the node ID.
				//
				RepoNode ref = null;
				try {
					ref = this.getNode((GlobalName) val, false, false,
							false, false);
				} catch (RepoException ex) {
					throw new NodeRefNotFoundException((GlobalName) val);
				}
				if (!(ref instanceof Node)) {
					throw new NodeRefNotFoundException((GlobalName) val);
				}
				data.replace(new AssocKey(key), ((Node) ref).id);
			}
		} else if (val instanceof Assoc) {
			data.replace(new AssocKey(key), this.assocToData((Assoc) val));
		} else if (val instanceof String) {
			data.replace(new AssocKey(key), (String) val);
		} else if (val instanceof byte[]) {
			data.replace(new AssocKey(key), (byte[]) val);
		}
	}

	/**
	 * Send a listener event for a changed node.
	 * 
	 * @param node
	 *            The node being updated
	 */
	public void nodeChanged(Node node) {
		if (null == this.listeners) {
			return;
		}
		this.notifyListeners(new RepoEvent(RepoEvent.NODE_UPDATED, this.getUser(),
				(RepoNodeImp) node, null));
		return;
	}

	/**
	 * Deliver commit and rollback notifications to the commit listeners, and
	 * for remote commits to the node listeners.
	 * 
	 * @param events
	 *            <CODE>Vector</CODE> of RepoEvent objects
	 * @param localOnly
	 *            Whether the events come from this client
	 * @param committed
	 *            true for commit events, false for rollback events
	 */
	private void deliverNotifications(Vector events, boolean localOnly,
			boolean committed) {
		int cnt = events.size();
		RepoEvent[] eventArray = new RepoEvent[cnt];
		if (this.mAPITrace.on) {
			this.mAPITrace.trace(this + ".deliverNotifications(v["
					+ events.size() + "], " + localOnly + ")");
		}
		events.copyInto(eventArray);

		CommitListRec cmtLnr = this.commitListeners;
		while (null != cmtLnr) {
			if (committed)
				cmtLnr.listener.onCommitEvent(eventArray);
			else
				cmtLnr.listener.onRollbackEvent(eventArray);
			cmtLnr = cmtLnr.next;
		}
		// Commit listeners always get the whole batch. Node listeners get each event only for
		// commits from other clients; local changes were announced as they happened.
		if (!localOnly && committed && this.listeners != null) {
			for (int ix = 0; ix < cnt; ix++) {
				this.notifyListeners(eventArray[ix]);
			}
		}
	}

	private Node findParentNode(GlobalName name) throws RepoException {
		if (this.cache.isEmpty()) {
			this.loadCache();
		}
		// The name must not exist yet. The closest existing ancestor becomes the parent, and the
		// root (id 0) is reported as null.
		Node parent = this.cache.get(name);
		if (null != parent) {
			throw new NodeExistsException(name);
		}

		parent = this.cache.getClosest(name);
		if ((parent != null) && (parent.id == 0)) {
			parent = null;
		}
		// Nodes may be created only under directories.
		if ((null != parent) && (!parent.isDir())) {
			GlobalName parName = this.cache.idToGlobalName(this.server
					.getInstanceName(), parent);
			throw new OperationFailedException(name
					+ " cannot be added under " + "non-directory " + parName);
		}
		return parent;
	}

	/**
	 * Clear all cached nodes and global variables. Throws an exception if
	 * there are uncommitted data in cache, unless forced.
	 */
	public synchronized void clearCache(boolean force) throws RepoException {
		// The internal clients are cleared even if the local cache is then refused because of
		// uncommitted data.
		internalClients.clearCache();
		if (cache == null) return;
		if (!force && !cache.getCommitData(this.user).isEmpty()) {
			throw new RepoException("This method can not be used with uncommitted data in cache. Please commit or rollback first");
		}
		cache.clear();
		// Global variables are dropped as well, so the next access reloads them with the skeleton.
		cache.globalVars = null;
		rootNode = new Dir(this, cache.get(0));
		cache.setTop(rootNode);
	}
	
	/**
	 * Clear all cached nodes. Throws an exception if there are any
	 * uncommitted data in cache.
	 */
	public synchronized void clearCache() throws RepoException {
		this.clearCache(false);
	}
	
	public void startMonitor(Monitor monitor) {
		
	}
	
	public void stopMonitor() {
		
	}
	
	public boolean isMasterServerAlive() {
		return true;
	}

}
