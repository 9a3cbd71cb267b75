package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.repo.GlobalVar;
import com.tibco.repo.RepoOpWaitCb;

import java.util.Set;

/**
 * <code>RepoClient</code> is a handle to a repository object such as a directory or a variable.
 * RepoClients access to a Repository object agains the majority of objects within the
 * hierarchial repository data. 
 * <p><b>
 * (restricted)
 * </b><vdif class="include" name="Component.Repository.forBase"/>
 * Exceptions are marked with an asterisk (*) if they are specific to an 
 * implementation of <code>RepoClient</code>.</p>
 */
public interface RepoClient {
    /**
     * <code>GlobalName</code> used only when Server return
     * unAuthorization Exception,
     * this is used to pass unAuthorization exception to client
     * we don't expect programmer to get this name in their api call)
     */
    public static final GlobalName unAuthGlobalName = new GlobalName("NodeUnAuthorizedTosee");

    /**
     * A <code>RepoClient</code> has a maximum path length to accomodate
     * possible implementation limits. It is useful to store data that is
     * relative to some other location via its relative path. However, it is
     * important to keep these paths short, otherwise they will interfere with
     * clients that are using reasonable paths to get their data.
     */
    public static final int MAX_PATH_LENGTH = 2048;

    /**
     * The maximum path name length before it will throw an exception.
     */
    public static final int MAX_NAME_LENGTH = 255;

    /**
     * Create a directory node
     * @param name the name of the node to create
     * @return a <code>RepoDirNode</code> representing this directory
     * @exception RepoException if something bad happened such as access error
     * @exception OperationFailedException if the operation could not be completed
     * @exception NodeLockedException if the node is locked
     * @exception NodeExistsException if the node we're trying to create already exists
     * @exception NotAllowedException if we are not allowed to create nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     */
    public RepoDirNode createDirectory(GlobalName name) throws 
        RepoException, OperationFailedException, NodeLockedException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException;

    /**
     * Create a directory node
     * @param name the name of the node to create
     * @return a <code>RepoDirNode</code> representing this directory
     * @exception RepoException if something bad happened such as access error
     * @exception OperationFailedException if the operation could not be completed
     * @exception NodeLockedException if the node is locked
     * @exception NodeExistsException if the node we're trying to create already exists
     * @exception NotAllowedException if we are not allowed to create nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     */
    public RepoDirNode createDirectory(
            GlobalName name,
            PermissionInfo[] acl) 
        throws 
            RepoException, 
            OperationFailedException, 
            NodeLockedException, 
            NodeExistsException, 
            NotAllowedException,
            InstanceLockedException, 
            ClientResetException;
     
    /**
     * Create an array of directory nodes
     * @param names an array of <code>GlobalName</code>s that define
     * directories to be created. If the particular <code>GlobalName</code>
     * is <code>null</code> then the directory node element will also be <code>null</code>.
     * @return a <code>RepoDirNode[]</code> representing these directories
     * @exception RepoException if there was an internal repository error
     * @exception OperationFailedException if the operation failed but not necessarily because of an internal error
     * @exception NodeLockedException if one of the nodes was locked
     * @exception NodeExistsException if one of the nodes already existed
     * @exception NotAllowedException if we are not allowed to create nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     */
    public RepoDirNode[] createDirectories(GlobalName[] names) throws 
        RepoException, OperationFailedException, NodeLockedException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException;
    //(restricted)
    /**
     * Create a vrtual object repository variable node
     * @param name the name of the node to create
     * @param data the data to set at this node
     * @return a <code>RepoObjectNode</code> representing this object
     * @exception RepoException if there was an internal repository error
     * @exception OperationFailedException if the operation could not be completed
     * @exception NodeLockedException if the node is locked
     * @exception NodeExistsException if the node we're trying to create already exists
     * @exception NotAllowedException if we are not allowed to create nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @see Assoc
     */
    public RepoObjectNode createObject(GlobalName name, Assoc data) throws
    RepoException, OperationFailedException, NodeLockedException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException;
    
    /**
     * Create a vrtual object repository variable node
     * @param name the name of the node to create
     * @param data the data to set at this node
     * @return a <code>RepoObjectNode</code> representing this object
     * @exception RepoException if there was an internal repository error
     * @exception OperationFailedException if the operation could not be completed
     * @exception NodeLockedException if the node is locked
     * @exception NodeExistsException if the node we're trying to create already exists
     * @exception NotAllowedException if we are not allowed to create nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @see Assoc
     */
    public RepoObjectNode createObject(
            GlobalName name, 
            Assoc data,
            PermissionInfo[] acl) 
        throws
            RepoException, 
            OperationFailedException, 
            NodeLockedException, 
            NodeExistsException, 
            NotAllowedException,
            InstanceLockedException, 
            ClientResetException;

    /**
     * Create an array of vrtual object repository nodes with data
     * @param names an array of <code>GlobalName</code>s that define
     * directories to be created. If the particular <code>GlobalName</code>
     * is <code>null</code> then the directory node element will also be <code>null</code>.
     * @param data the array of data to set at these nodes
     * @param nullRefHandler If the reference name was not null and not found, will call this handler
     * @return a <code>RepoObjectNode[]</code> representing these objects
     * @exception RepoException if an internal error occurs in the repository
     * @exception OperationFailedException if the operation failed but not necessarily because of an internal error
     * @exception NodeLockedException if one of the nodes was locked
     * @exception NodeExistsException if one of the nodes already existed
     * @exception NotAllowedException if we are not allowed to create nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @exception NodeRefNotFoundException If the reference name was not null and not found
     * @see Assoc
     */
    public RepoObjectNode[] createObjects(GlobalName[] names, Assoc[] data, RepoNullRefBase nullRefHandler) throws
    RepoException;
   
    /**
     * Create an array of vrtual object repository nodes with data
     * @param names an array of <code>GlobalName</code>s that define
     * directories to be created. If the particular <code>GlobalName</code>
     * is <code>null</code> then the directory node element will also be <code>null</code>.
     * @param data the array of data to set at these nodes
     * @return a <code>RepoObjectNode[]</code> representing these objects
     * @exception RepoException if an internal error occurs in the repository
     * @exception OperationFailedException if the operation failed but not necessarily because of an internal error
     * @exception NodeLockedException if one of the nodes was locked
     * @exception NodeExistsException if one of the nodes already existed
     * @exception NotAllowedException if we are not allowed to create nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @see Assoc
     */
    public RepoObjectNode[] createObjects(GlobalName[] names, Assoc[] data) throws
    RepoException;
     
    /**
     * Gets the <code>RepoNode</code> with the specified name from the repository
     * @param name the name of the node to get
     * @param lockNode a flag indicating whether the node should be locked or not
     * @param createIfMissing a flag indicating whether this node should be created if it does not exist.
     *  <code>The client must have write permission to use this</code>
     * @param ignoreDeleted a flag indicating whether the node should ignore deleted uncommitted parents while creating it
     *  <code>The client must have write permission to use this</code>
     * @param includeReferences a flag indicating whether reference nodes should be fetched or not
     * @return a <code>RepoNode</code> or <code>null</code> if it does not exist
     * @exception RepoException if something bad happned such as access error
     * @exception OperationFailedException if the optional (push-down) operation could not be completed
     * @exception NodeLockedException if the node had to be locked but could not be
     * @exception NodeNotFoundException if the node was not found
     * @exception NotAllowedException if we are not allowed to create nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     */
    public RepoNode getNode(GlobalName name, boolean lockNode, boolean createIfMissing, boolean ignoreDeleted, boolean includeReferences) throws 
        RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException;

    /**
     * Gets the <code>RepoNode</code> with the specified name from the repository
     * @param name the name of the node to get
     * @return a <code>RepoNode</code> or <code>null</code> if it does not exist
     * @exception RepoException if something bad happned such as access error
     * @exception OperationFailedException if the optional (push-down) operation could not be completed
     * @exception NodeNotFoundException if the node was not found
     * @exception NotAllowedException if we are not allowed to get this node
     */
    public RepoNode getNode(String name) throws 
    RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;

    /**
     * Gets the <code>RepoNode</code> with the specified Id from the repository
     * @param id the id of the node to get
     * @return a <code>RepoNode</code> or <code>null</code> if it does not exist
     * @exception RepoException if something bad happned such as access error
     * @exception OperationFailedException if the optional (push-down) operation could not be completed
     * @exception NodeNotFoundException if the node was not found
     * @exception NotAllowedException if we are not allowed to get this node
     */
    public RepoNode getNodeById(int id) throws 
    RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;

   /**
     * Get the <code>RepoNode</code>s with the specified names from the repository
     * @param names the <code>GlobalName[]</code> of the nodes to get
     * @param lockNodes a flag indicating whether the nodes should be locked or not
     * @param ignoreMissing a flag indicating whether a <code>RepoNode</code> with an invalid 
     * name should return an entry of <code>null</code> where that name is in the passed in array.
     * <p>If <code>ignoreMissing</code> flag is set to false, then the function will throw 
     * a <code>NodeNotFoundException</code> when the first node is not found,
     * and none of the nodes would be returned even if those nodes exist and are returned successfully
     * </p>  
     * @return a <code>RepoNode[]</code> containing all the nodes, or if a 
     * particular node does not exist, the value is <code>null</code>
     * @exception RepoException if something bad happned such as access error
     * @exception OperationFailedException if the optional (push-down) operation could not be completed
     * @exception NodeNotFoundException if the node was not found
     * @exception NotAllowedException if we are not allowed to get these nodes
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     */
    public RepoNode[] getNodes(GlobalName[] names, boolean lockNodes, boolean ignoreMissing) throws 
        RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException;

    /**
     * Lock the given nodes for this client
     * @param nodes the nodes which this client should lock
     * @exception RepoException if something bad happned such as access error
     */
    public void lockNodes(RepoNode nodes[]) throws RepoException;

    /**
     * Get data from the repository for a <code>RepoObjectNode</code>
     * @param name the name of the node to get the data from
     * @param lock a flag indicating whether the namespace should be locked or not
     * @param factory A factory which can create <code>DataType</code>
     * objects when parsing local or remote paths which are represented by the
     * <code>DataType</code> objects.
     * @return a <code>RepoObjectNode</code>
     * @exception RepoException if something bad happned such as access error
     * @exception OperationFailedException if the optional (push-down) operation could not be completed
     * @exception VariableNotFoundException if a Variable (nested or otherwise) was not found
     * @exception NodeNotFoundException if the node to add the data to was not found
     * @exception NotAllowedException if we are not allowed to get this node's data
     */
    public RepoObjectNode getObjectData(GlobalName name, boolean lock, DataFactory factory) throws 
        RepoException, OperationFailedException, VariableNotFoundException, NodeNotFoundException, NotAllowedException;

    /**
     * Get data from the repository for a <code>RepoObjectNode</code>
     * @param name the name of the node to get the data from
     * @param lock a flag indicating whether the namespace should be locked or not
     * @param factory A factory which can create <code>DataType</code>
     * objects when parsing local or remote paths which are represented by the
     * <code>DataType</code> objects.
     * @param unnamed a flag indicating whether the <code>Assoc</code> hierarchy should be unnamed or not.
     * Setting this to <code>true</code> will return all arrays with unnamed <code>Assoc</code>s within
     * them for faster computation.
     * @return a <code>RepoObjectNode</code>
     * @exception RepoException if something bad happned such as access error
     * @exception OperationFailedException if the optional (push-down) operation could not be completed
     * @exception VariableNotFoundException if a Variable (nested or otherwise) was not found
     * @exception NodeNotFoundException if the node to add the data to was not found
     * @exception NotAllowedException if we are not allowed to get this node data
     */
    public RepoObjectNode getObjectData(GlobalName name, boolean lock, DataFactory factory, boolean unnamed) throws 
        RepoException, OperationFailedException, VariableNotFoundException, NodeNotFoundException, NotAllowedException;

    /**
     * Commit the currently opened branch to the repository
     * <p>
     * Alsp keeps current lock on instance (if there is).
     * <p>
     * @return the commit number for this commit
     * @exception RepoException if something bad happned such as a failed commit hook
     * @exception OperationFailedException if the operation could not be completed but not because of an internal error
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @see #commit()
     * @see #commit(boolean)
     */
    public int commitWithCount() throws 
        RepoException, OperationFailedException, InstanceLockedException, ClientResetException;

    /**
     * Commit the currently opened branch to the repository
     * @param keepLock a flag to indicate whether or not to keep the instance locked after the commit. Used by the Smart API
     * <p>
     * @return the commit number for this commit
     * @exception RepoException if something bad happned such as a failed commit hook
     * @exception OperationFailedException if the operation could not be completed but not because of an internal error
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @see #commit()
     * @see #commitWithCount()
     */
    public int commitWithCount(boolean keepLock) throws 
        RepoException, OperationFailedException, InstanceLockedException, ClientResetException;

    /**
     * Commit the currently opened branch to the repository
     * @param reloadData boolean indicating that the client should reload data from the repository to the cache.
     * Defaults to "false"
     * <p>
     * Alsp keeps current lock on instance (if there is).
     * <p>
     * @return the commit number for this commit
     * @exception RepoException if something bad happned such as a failed commit hook
     * @exception OperationFailedException if the operation could not be completed but not because of an internal error
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @see #commit()
     * @see #commit(boolean)
     * @see #commitWithCount()
     * @see #commitWithCount(boolean)
     */
    public int commitWithCount(boolean keepLock, boolean reloadData) throws
        RepoException, OperationFailedException, InstanceLockedException, ClientResetException;
    
    /**
     * Commit the currently opened branch to the repository
     * <p>
     * Alsp keeps current lock on instance (if there is).
     * <p>
     * If the commit fails, the changes will automatically be rolled back.
     * @exception RepoException if something bad happned such as a failed commit hook
     * @exception OperationFailedException if the operation could not be completed but not because of an internal error
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @see #commit(boolean)
     * @see #rollback()
     */
    public void commit() throws 
        RepoException, OperationFailedException, InstanceLockedException, ClientResetException;

    /**
     * Commit the currently opened branch to the repository
     * @param keepLock a flag to indicate whether or not to keep the instance locked after the commit. Used by the Smart API
     * <p>
     * If the commit fails, the changes will automatically be rolled back.
     * @exception RepoException if something bad happned such as a failed commit hook
     * @exception OperationFailedException if the operation could not be completed but not because of an internal error
     * @exception InstanceLockedException if the Repository Server has been locked
     * @exception ClientResetException if the Client has been reset
     * @see #commit()
     * @see #rollback()
     */
    public void commit(boolean keepLock) throws 
        RepoException, OperationFailedException, InstanceLockedException, ClientResetException;

    /**
     * Roll back the current transaction, which clears the client cache and removes any opened branch
     * @exception RepoException if something bad happned such as a failed rollback hook
     * @exception OperationFailedException if the operation could not be completed but not because of an internal error
     * @see #commit()
     * @see #commit(boolean)
     * @see #rollback()
     */
    public void rollback() throws 
        RepoException, OperationFailedException;

    /**
     * Flushes the changes to the repository without committing them
     */
    public void flushData();

    /**
     * Reload all branches that this client has seen from the repository
     * @exception RepoException if something bad happened such as access error
     */
    public void reload() throws
        RepoException;

    /**
     * Force the instance to be locked for this client
     * @exception RepoException if something bad happened such as access error
     * @exception OperationFailedException if the operation could not be completed but not because of an internal error
     */
    public void forceInstanceLock() throws 
        RepoException, OperationFailedException;
    
    /**
     * Get the username that this client's asking for
     * @return a <code>GlobalName</code> representing the current client's username as
     * expected by the repository. Will return null if there is no user or the
     * server is not secured.
     * @see #isSecured()
     */
    public GlobalName getUser();

    /**
     * Get the userid that this client used to authenticate credentials
     * @return a <code>String</code> representing the current client's userid.
     * <p>
     * This may be different than the username returned by the IdentifyUser button of the ERL
     * </p>
     * @see #isSecured()
     */
    public String getUserId();

    /**
     * Authenticate user using an existing signed statement.
     * @param statement SignedAuthenticationStatement
     * @param userId user name for authentication
     * @exception RepoException if something bad happened such as access error
     * @see #isSecured()
     */
    public void setAuthStatement(Object statement, String userId) throws 
    RepoException;

    /**
     * Check if the user is allowed to write over the repository
     * @return <code>true</code> if the user is not allowed to write over the repository
     * @see #setReadWrite(String)
     * 
     */
    public boolean isReadOnly();

    /**
     * Allow writes under the user based on isAdmin parameter
     * @param isAdmin allows setting read/write connection to:  true: admin connection,  false read-only connection
     * @exception RepoException if the Server is not secured or if the user is not found
     */
    public void setReadWrite(String isAdmin) throws RepoException;
    
    /**
     * Allow writes under the user based on isAdmin parameter
     * @param forWrite allows setting read/write connection to:  true: admin connection,  false read-only connection
     * @param connectionTimeoutSeconds specifies how long Server will wait for data sent from the client before lost its interest and closes connection 
     * @exception RepoException if the Server is not secured or if the user is not found
     */
    public void setReadWrite(String forWrite, int connectionTimeoutSeconds) throws RepoException;
    
    /**
     * Forcibly unlocks the instance regardless of whether this connection holds the lock or not.
     * No harm if the instance is not locked.
     * @exception RepoException X
     */
    public void unlockInstance() throws RepoException;

    /**
     * Is the repository server secured?
     * @return a <code>boolean</code> describing whether the server is secured
     */
    public boolean isSecured();

    /**
     * Return true if allowed
     * @param resource the resource (e.g. <code>"/Users/Tibco/foo"</code>) resource we are checking on
     * @param type the permission type (e.g. <code>"write"</code>)
     * @param callback a callback
     * @return <code>true</code> if allowed and <code>false</code> if denied
     * @exception RepoSecurityException if security is not turned on the callback and the 'virtual admin' isn't set,
     *                          or if there was an exception on the server
     */
    public boolean isAuthorized(String resource, String type, Object callback) throws RepoSecurityException;

    /**
     * Get an array of all the resources secured
     * @return a <code>String[]</code> containing the names of the resources
     * @exception RepoException if security is not turned on on the server
     * @exception RepoSecurityException if no security is turned on (if all users have access the this returns <code>null</code>).
     */
    public String[] getAllResources() throws 
        RepoException, RepoSecurityException;

    /**
     * Let the user know if they are an administration connection
     * @return <code>true</code> if an admin connection
     */
    public boolean isAdminConnection();

    /**
     * Get the names of groups in the repository
     * @return a <code>String[]</code> containing the repository group names
     * @exception RepoSecurityException if security is not installed
     */
    public String[] getAllGroups() throws 
        RepoException, RepoSecurityException;

    /**
     * Set the partial or complete Acels for this repository node
     * @param name the <code>GlobalName</code> of the node to set partial Acls for
     * @param acl expects the acl to have complete <code>PermissionInfo</code>s i.e both the resource and privilege
     * must be set prior to calling this function
     * @exception RepoSecurityException if security is not installed
     * @exception NotAllowedException if we are the write ACLs and we are not allowed to fix permissions
     */
    public void setAcl(GlobalName name, PermissionInfo[] acl) throws
                            RepoSecurityException, NotAllowedException;
  
    /**
     * Get all the acls for repository forward lookup and 
     * reverse lookup
     * @return a <code>Acls[]</code> containing all repository acls
     *       the first dimension of the array of PermissionInfos
     *       contains the forward lookup collection of 
     *       PermissionInfo for the repository nodes,
     *       the second dimension contains the reversed lookup
     *       collectoin in which the node names are served as 
     *       color names field of the PermissionInfos
     * @exception RepoException 
     */
    public PermissionInfo[][] getAllAcl() throws
                                  RepoException;
    /**
     * Get all acls on node
     * @return an array of <code>GlobalName</code> nodes which have acl on them
     *       
     * @exception RepoException 
     * @see #getAllAcl()
     */    
    public GlobalName[] getAllAclNames() throws
                                  RepoException;

    /**
     * Get all ACL rules on the given nodes from repository 
     * @param nodeNames names of nodes which must be have the form of "/path/to/node", <code>a.k.a. forward lookup</code>,
     * or ":/,path/to/node", <code>a.k.a reverse lookup</code>.
     * <p>
     * Note that if only exact rules on given node are needed, the recursive flag should be set to false
     * since searching through all levels of node parents are necessary if it's set to true    
     * </p>
     * @param recursive indicate if all levels of parents on the node should be searched
     * @return the permission ACLs on the given nodes. It's null when nodeNames are null or empty, to be noted :)
     * @exception RepoException 
     */    
    public PermissionInfo[][] getAcl(GlobalName[] nodeNames, boolean recursive) throws RepoException;

    //(restricted)
    /**
     * Get the acl rules on the given node from repository 
     * @param node the repository node to get complete rule permissions on
     * @return the permission ACLs on the given node. It's null when node is null to be noted :)
     * @exception RepoException 
     */    
    public PermissionInfo[] getAcl(GlobalName node) throws RepoException, RepoSecurityException;
    
    //(restricted)
    /**
     * Get the acl rule on the given node from repository 
     * @param name the complete rule name on the node
     * @param node the repository node to get complete rule permissions on
     * @return the permission ACL on the given node. It's null when node is null to be noted :)
     * @exception RepoException 
     */    
    public PermissionInfo getAcl(GlobalName node, String name) throws RepoException, RepoSecurityException;

    /**
     * Move the ACL rules on nodeFrom to nodeTo.
     * @param nodeFrom the repository node to move ACL rules from this node
     * @param nodeTo the repository node to move ACL rules to this new node
     * @exception RepoException 
     */
     public void moveAcl(GlobalName nodeFrom, GlobalName nodeTo) throws RepoException;

    /**
     * Copy the ACL rules on nodeFrom to nodeTo.
     * @param nodeFrom the repository node to copy ACL rules in string from this node
     * @param nodeTo the repository node to copy ACL rules in string to this new node
     * @exception RepoException 
     */
     public void copyAcl(GlobalName nodeFrom, GlobalName nodeTo) throws RepoException;

    /**
     * Delete a set of ACL rules on a node
     * @param node the repository node to delete ACL rules on
     * <p>
     * The <code>queryString</code> name of the particular rules that need to be deleted 
     * </p>
     * @exception RepoException if the rules are not found on the specified node
     */
    public void deleteAcl(GlobalName node, String[] queryStrings) throws RepoException;

    /**
     * Set the number of nanoseconds by which this client waits for an
     * asynchronous response. 
     * @param callback the <code>RepoOpWaitCb</code> to set for an asynchronous call
     * @see com.tibco.repo.RepoOpWaitCb
     */
    public void setOpWaitCallback(RepoOpWaitCb callback);

    /**
     * Returns the identifier of this client connection. It may need the server, so it can throw a
     * RepoException.
     */
    public String getClientId() throws RepoException;

    /**
     * Return signed authentication statement
     * @return the signed authentication statement object
     */
    public Object getAuthStatement();

    /**
     * Turn on or off default substitution of references
     * @param enabled set whether there should be default substitution of references with values
     */    
    public void setDefaultSubstitution(boolean enabled);

    /**
     * Get the substitution value enabled or disabled
     * @return the substitution defult value
     */    
    public boolean getDefaultSubstitution();

    /**
     * Set a global variable with the host name
     * @param varName the variable name for this global variable
     * @param varValue the value for this global variable
     * @exception NodeLockedException if the global variable is locked
     * @exception RepoException if there was an error
     */
    public void setGlobalVar(String varName, String varValue) throws 
        NodeLockedException, RepoException;

    /**
     * Get a global variable value from server
     * @param varName name of global variable to get
     * @return global variable value
     * @exception RepoException if there was a server error
     */
    public String getGlobalVar(String varName) throws 
    RepoException;
    
    /**
     * Get a global variable and value from server
     * @param varName name of global variable to get
     * @return global variable name and value
     * @exception RepoException If the global variable doesn't exist or there was a server error
     */
    
    public GlobalVar getFullGlobalVar(String varName) throws RepoException;
    
    /**
     * Gets a global variable modification time from server
     * @param varName name of global variable
     * @return last modification time in millisecs since Epoch
     * @exception RepoException if there was a server error
     */
    public long getGlobalVarModTime(String varName) throws
    RepoException;


    /**
     * Get all the global variable names in the repository
     * @return a String[] of global variable names
     */
    public String[] getAllGlobalVars() throws 
    RepoException;

    /**
     * Remove a global variable from the repository
     * @param varName the variable name for this global variable
     * @exception NodeLockedException if the global variable is locked
     * @exception OperationFailedException if there was data still in the global variable
     * @exception RepoException X
     */
    public void removeGlobalVar(String varName) throws 
        NodeLockedException, OperationFailedException, RepoException;

    /**
     * Get all the global variable names and values in the repository by one call
     * @return a String[][] of global variable names and values
     */
    public String[][] getAllGlobalVarVals() throws 
    RepoException;

    /**
     * Set a variable with the host name
     * @param varName the variable name for this global variable
     * @param varValue the value for this global variable
     * @exception RepoException if there was an error
     */
    public void setClientVar(String varName, String varValue) throws 
                                                    RepoException;
    
    /**
     * Get a variable value
     * @param varName name of variable to get
     * @return global variable value
     * @exception VariableNotFoundException if the global variable is not found
     * @exception NotAllowedException if we are not allowed to get this variable
     */
    public String getClientVar(String varName) throws 
        VariableNotFoundException, NotAllowedException;

    /**
     * Get all the variable names in the repository
     * @return a String[] of variable names
     */
    public String[] getAllClientVars();

    /**
     * Remove a Client Variable from the repository
     * @param varName the variable name for this Client variable
     * @exception RepoException
     */
    public void removeClientVar(String varName) throws
                                                RepoException;

    /**
     * Get all the Client variable names and values in the repository by one call
     * @return a String[][] of global variable names and values
     */
    public String[][] getAllClientVarVals();

    /**
     * Set the seconds by which this client waits for an
     * asynchronous response. <code>A client must set this before trying to do any operations if they are using a secured server</code>
     * @param timeout the number of milliseconds to wait
     * @exception RepoException A RepoException is thrown not found if timeout is negative or NaN
     * @exception OperationFailedException
     */
    public void setOperationTimeout(int timeout) throws RepoException, OperationFailedException;
    
    /**
     * Get the milliseconds by which this client waits for an asynchronous response.
     * @return the number of milliseconds connection should wait (returns -1 if not initialized, and 0 if it should wait forever) to
     */
    public int getOperationTimeout();

    /**
     * An operation was performed which timed out. After this many attempts the operation fails with an Exception
     */
    public void setNumberOfOperationRetries(int iRetries);
    /**
     * An operation was performed which timed out. After this many attempts the operation fails with an Exception
     */
    public int getNumberOfOperationRetries();

    /**
     * Destroy this client's connection and any cursor or listener handles/CommitListeners that this client has to the server resources
     * <p>
     * If the client has only one handle then this cleanly exits the channel. However, if there are several sub clients attached
     * to this client, this will only clean up that client's handles. For large security projects it is reccomended to destroy
     * these clients at the end of their use
     * </p>
     */
    public void destroy();

    /**
     * Add a <code>RepoEvent</code> callback to the listener list. 
     * <p>
     * The listener is triggered 
     * whenever the node that it is listening node is updated or deleted. If In the case of a Deletion
     * Event, one will only be able to view the <code>Name</code> of the node. In the case of removed 
     * referencing nodes in the case of updation Event, one will only be able to view the node name.
     * </p><p>
     * The listener will be added
     * to the list of RepoEvents that are dismounted on <code>commit</code>. 
     * </p>
     * @param node the node(s) to listen to
     * @param listener the RepoListener instance to keep calling back
     * @param isRecursive add listener to all child nodes as well
     * @exception RepoException Throws a <code>RepoException</code> if there was an error such as access error
     * @exception OperationFailedException Throws a <code>OperationFailedException</code> if the operation failed for non-internal reasons
     * @exception NodeNotFoundException if the add listener operation could not find the nodes
     * @exception NotAllowedException if we are not allowed to add a listener on this node
     * @see #commit()
     * @see RepoEvent
     * @see RepoListener
     */
    public void addListener(GlobalName node, RepoListener listener, boolean isRecursive) throws 
        RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;
    
    /**
     * Remove a <code>RepoEvent</code> callback to the listener list. 
     * @param node the node(s) to listen to
     * @param listener the RepoListener instance to keep calling back
     * @param isRecursive remove listener from all child nodes as well
     * @return true if removed, false if not
     */
    public boolean removeListener(GlobalName node, RepoListener listener, boolean isRecursive);

    /**
     * A <code>RepoEvent</code> callback to the commit listener list. 
     * 
     * The listener is triggered 
     * whenever there is a commit notification from the server
     * @param listener the RepoListener instance to keep calling back
     * @exception RepoException Throws a <code>RepoException</code> if there was a cluster and DataProviderManager initialization error or if there was failure to connect to a cluster instance
     * @exception OperationFailedException if operation could not be performed
     * @exception NotAllowedException if not allowed to add a commit listener
     */
    public void addCommitListener(RepoCommitListener listener) throws 
        RepoException, OperationFailedException, NotAllowedException;

    /**
     * Removes a <code>RepoEvent</code> callback from the commit listener list. 
     * 
     * The listener is triggered 
     * whenever there is a commit notification from the server
     * @param listener the RepoListener instance to keep calling back
     * @return true if removed, false if not
     */
    public boolean removeCommitListener(RepoCommitListener listener);

    /**
     * Will go through the data for this object and get a List with all the GlobalNames that are referenced
     * in the associations within the value
     * If a path reference is not null and not empty, it the referenced end node is a directory, it will lock this directory and all its subdirectories
     * and will lock all the data under all the locked directory.
     * NOTE: The method is recursive.
     * @param node the node to get the referenced data from
     * @return A String GlobalName[] of all the referenced nodes.
     * @except NodeNotFoundException if the nodeName is not found in the repository
     * @exception RepoException if there was an error on the repository side
     */
    public GlobalName[] getReferencedNodes(GlobalName node) throws
                                            NodeNotFoundException, RepoException;
    //(restricted)
    /**
     * Will go through the data for this object. If will store all the GlobalNames that are referenced
     * in the associations within the value
     * If a path reference is not null and not empty, it the referenced end node is a directory, it will lock this directory and all its subdirectories
     * and will lock all the data under all the locked directory.
     * @param node the node whose referenced data will be returned
     * @param subtree the Set containing all the referenced nodes
     * @exception OperationFailedException if there was an error on the repository side
     * @return True if data has parts attribute in data node
     */
    public boolean getReferencedNodes(RepoObjectNode node, Set subtree) throws
                                    OperationFailedException;
    /**
     * Get the nodes that are referencing this node. It will not deal with 
     * <code>SharedVariable</code>s although that is currently on the roadmap 
     * (currently if the variables are here and we read them in they will have
     * to be under the <code>Variables</code> directory)
     * @param name the <code>GlobalName</code> of the node to get the referencing nodes from
     * @return a String GlobalName[] of the referencing nodes
     * @except NodeNotFoundException if the nodeName is not found in the repository
     * @exception RepoException if there was an error on the repository side
     */
    public RepoNode[] getReferencingNodes(GlobalName name) throws
    NodeNotFoundException, RepoException;

    /**
     * List the contents of the repository cache
     */
     public void listCache();

    /**
     * List the client's cache (locked nodes)
     * @param getContents get the contents within all of the locked nodes
     */
    public void listCache(boolean getContents);
    
    /**
     * List the contents of the repository cache with the deltas
     * @param getContents get the contents within all of the locked nodes
     */
    public void listCacheChanges(boolean getContents);
    //(restricted)
    public int getCommitNumber();

    //(restricted)
    public boolean waitForCommit(
        int commitNumber, 
        int numSeconds);

    /**
     * Returns the Version reported for this client. No exceptions are declared, so implementations
     * must not need a failing round trip here.
     */
    public Version getVersion();
    //(restricted)
    public InstanceInfo getInstanceInfo();

    /**
     * start monitor
     * @param monitor
     */
    //(restricted)
    public void startMonitor(Monitor monitor);

    //(restricted)
    public void stopMonitor();

    /**
     * clear cache, local only.
     */
    public void clearCache() throws RepoException;

    /**
     * Tells whether the given name is treated as a local reference by this client. No exceptions
     * are declared.
     */
    public boolean isLocalRef(GlobalName name);
    
    //(restricted)
    public void releaseLock(RepoNode node, boolean isReading) throws RepoException;

    /**
     * Returns who holds the lock on the given node. With no access modifier this is still public,
     * as are all interface members.
     */
    String getLocker(RepoNode node) throws RepoException;
}
