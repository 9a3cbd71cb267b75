package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

import java.util.Date;

/**
 * The generic node base class that provides base functionality to all (non)-connected
 * nodes
 */
public interface RepoNode {
	/**
	 * Static final value signifying a node that does not have an ID. This
	 * mainly will occur when a node is deleted out from under a remote client
	 * and thereby would not have a valid node ID in the local client
	 */
	public static final int INVALID_ID = Integer.MAX_VALUE;

    /**
     * Return the node name.
     * @return node name
     */
    public GlobalName getName();

    /**
     * Get the name of the repository node is relative to this repository node.
     * The relative name can only be applied to connected nodes
     * @return Return the name of the repository node relative to this one as a string. 
     */
    public String getRelativeName();
    
    /**
     * Get last updated time.
     * @return node last updated time in <code>Date</code> object
     */
    public Date getLastModified();

    /**
     * Set node name.
     * <p>
     * An enterprise package client that renames an object node will not be able to query the deleted node on the same commit.
     * </p>
     * @param newName must be a valid repository name
     * @exception RepoException if  this repository connection is read only, or if there is a lock on the instance of the new name. 
     * @exception OperationFailedException if the server could not rename the node for non-internal reasons
     * @exception NodeLockedException if the repository node is locked.
     * @exception NodeNotFoundException if the repository node could not be found.
     * @exception NodeExistsException if the repository node exists already.
     */
    public void renameNode(GlobalName newName)
    	throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException;

    /**
     * Delete node.
     * @exception RepoException If this repository connection is read only or if there is a lock on the instance
     * @exception OperationFailedException An operation could not be performed for non-internal reasons
     * @exception NodeNotFoundException The repository node could not be found.
     * @exception NodeLockedException If the repository node is locked.
     * @exception InstanceLockedException If the repository instance is locked.
     * @exception ClientResetException If the client has been reset
     */
    public void deleteNode() throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException;
    
    /**
     * Check if this node is locked and if this repository connection is the one that locked it.
     * The lock status is the actual oblock on the repository.
     * @return <code>true</code> if node was locked by the owning client but not by other clients and <code>false</code> otherwise
     */
    public boolean isLockedByOwningClient();
    
    /**
     * Check if node is deleted.
     * @return <code>true</code> if node was deleted by this client but not actually deleted from the repository 
     */
    public boolean isDeleted();
    
    //(private)
    /**
     * Get referencing nodes.
     * @return  array of node elements which has reference of this node
     */    
    public RepoNode[] getReferencingNodes();
    
    /**
     * Get client which we are getting this node through.
     * @return <code>RemoteRepoClient</code> object through which we are getting this node
     */
    public RepoClient getClient();
  
    /**
     * Get db id associated with this node. Note that if referred to a node based upon the name, then 
     * this node will not have a valid node id since connected nodes never reference that.
     * 
     * @return node id or INVALID_ID if it has no node id.
     */
    public int getId();
    
    /**
     * Gives the parent of a given node in the ERL.
     * @return Parent of this repoNode or null in case repoNode is for the root node.
     */
    public RepoNode getParent() throws RepoException;
    
    /**
     * Used for going through all the references of this repository node and validating if any of those
     * references don't exist any more. In that case, we need to repair where the object points.
     * @throws RepoException
     */
    public GlobalName[] validateReferences() throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;

}
