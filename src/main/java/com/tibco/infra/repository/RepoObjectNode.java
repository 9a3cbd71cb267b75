package com.tibco.infra.repository;

import java.util.Set;

/**
 * A <code>RepoObjectNode</code> represents a virtual object node
 * and contains methods to deal with objects in the repository
 */
public interface RepoObjectNode 
    extends RepoNode 
{
    /**
     * Get data from the node in the repository
     * @param factory the factory to use when creating objects
     * @exception RepoException something failed at the client level
     * @exception OperationFailedException the operation could not be performed
     * @exception NodeNotFoundException the node was not found in the repository
     * @exception NotAllowedException if the client did not have permission to the node
     */
     public void getData(DataFactory factory) throws 
     RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;

    /**
     * Get data from the node in repository
     * <p>
     * Warning: The data will not contain all the reference tags which were in the data. The client needs to be given the 
     * data factory for that functionality.
     * </p>
     * @exception RepoException something failed at the client level
     * @exception OperationFailedException the operation could not be performed
     * @exception NodeNotFoundException the node was not found in the repository
     * @return the associative array that contains the node data
     */
     public Assoc getData() throws 
     RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;

    /**
     * Get a field value from the node's data
     * @param field the field value to get
     * @exception RepoException something failed at the client level
     * @exception OperationFailedException the operation could not be performed
     * @exception NodeNotFoundException the node was not found in the repository
     * @return the named data field object
     */
     public Object getDataValue(String field) throws 
     RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;
    
    //(restricted)
    /**
     * Get data from the node in the repository
     * @param factory the factory to use when creating objects
     * @param unnamed a flag indicating whether the <code>Assoc</code> hierarchy should be unnamed or not.
     * Setting this to <code>true</code> will return all arrays with unnamed <code>Assoc</code>s within
     * them for faster computation.
     * @exception RepoException something failed at the client level
     * @exception OperationFailedException the operation could not be performed
     * @exception NodeNotFoundException the node was not found in the repository
     * @exception NotAllowedException if the client did not have permission to the node
     */
    public void getData(DataFactory factory, boolean unnamed) throws 
        RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;
   
    //(restricted)
    /**
     * Get data from the node in repository
     * <p>
     * Warning: The data will not contain all the reference tags
     *           which were in the data. The client needs to be given
     *           the data factory for that functionality.
     * </p>
     * @param unnamed a flag indicating whether the <code>Assoc</code> hierarchy should be unnamed or not.
     * Setting this to <code>true</code> will return all arrays with unnamed <code>Assoc</code>s within
     * them for faster computation.
     * @exception RepoException something failed at the client level
     * @exception OperationFailedException the operation could not be performed
     * @exception NodeNotFoundException the node was not found in the repository
     * @return the associative array that contains the node data
     */
   public Assoc getData(boolean unnamed) throws 
        RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;

   /**
    * Get data from the node in repository
    * <p>
    * Warning: The data will not contain all the reference tags which were in the data. The client needs to be given the 
    * data factory for that functionality.
    * </p>
    * @param lock a flag indicating whether the object should get locked while it's being fetched from the server - should be true if the flow
    * of logic would involve a setData call, after this call
    * @param unnamed a flag indicating whether the <code>Assoc</code> hierarchy should be unnamed or not.
    * Setting this to <code>true</code> will return all arrays with unnamed <code>Assoc</code>s within
    * them for faster computation.
    * @exception RepoException something failed at the client level
    * @exception OperationFailedException the operation could not be performed
    * @exception NodeNotFoundException the node was not found in the repository
    * @return an associative array that contains the node data
    */
  //(restricted)
  public Assoc getData(boolean lock, boolean unnamed) throws 
       RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;

   //(restricted)
   /**
    * Get a field value from the node's data
    * @param field the field value to get
    * @param unnamed a flag indicating whether the <code>Assoc</code> hierarchy should be unnamed or not.
    * Setting this to <code>true</code> will return all arrays with unnamed <code>Assoc</code>s within
    * them for faster computation.
    * @exception RepoException something failed at the client level
    * @exception OperationFailedException the operation could not be performed
    * @exception NodeNotFoundException the node was not found in the repository
    * @return the named data field object
    */
   public Object getDataValue(String field, boolean unnamed) throws
        RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;

     /**
      * Set all fields in the node's data recursively, except for nodes that are long blobs which hold data.
      * @param data The data that is valid according to the blueprint that is to be the 
      * new data within the node
      * @param nullRefBase the callback interface for taking 
      * action when a node with a nodeRef is not found in the process of creating it
      * @exception RepoException something failed at the client level
      * @exception OperationFailedException the operation could not be performed
      * @exception NodeLockedException the node is locked
      * @exception NodeNotFoundException if the node with a parent directories does not exist
      * @exception NodeRefNotFoundException the <code>Ref</code> that was referenced was not found
      * @exception NotAllowedException if the client did not have permission to the node
      * @exception InstanceLockedException if the client is trying to update a node that is under a locked instance
      * @exception ClientResetException if the client has been reset
      * @see RepoClient#createObject(com.tibco.infra.base.GlobalName, Assoc)  for more about the Assoc syntax
      * @see RepoNullRefBase for how the client can recover if this node cannot be found
      */
      public void setData(Assoc data, RepoNullRefBase nullRefBase) throws 
        RepoException, OperationFailedException, NodeLockedException, NodeRefNotFoundException, 
        NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException;

     /**
      * Set all fields in the node's data recursively, except for nodes that are long blobs which hold data.
      * @param data The data that is valid according to the blueprint that is to be the new data within the node
      * @exception RepoException something failed at the client level
      * @exception OperationFailedException the operation could not be performed
      * @exception NodeLockedException the node is locked
      * @exception NodeNotFoundException if the node with a parent directories does not exist
      * @exception NotAllowedException if the client did not have permission to the node
      * @exception InstanceLockedException if the client is trying to update a node that is under a locked instance
      * @exception ClientResetException if the client has been reset
      * @see RepoClient#createObject(com.tibco.infra.base.GlobalName, Assoc)  for more about the Assoc syntax
      * @see RepoNullRefBase for how the client can recover if this node cannot be found
      */
      public void setData(Assoc data) throws 
    		  RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NodeRefNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException;

     /**
      * Update the field of a node's data
      * @param field the name of the field
      * @param value the new value to set the field to
      * @exception RepoException something failed at the client level
      * @exception OperationFailedException the operation could not be performed
      * @exception NodeLockedException the node is locked
      * @exception NodeNotFoundException if the node with a parent directories does not exist
      * @exception NodeRefNotFoundException the <code>Ref</code> that was referenced was not found 
      * @exception NotAllowedException if the client did not have permission to the node
      * @exception InstanceLockedException if the client is trying to update a node that is under a locked instance
      * @exception ClientResetException if the client has been reset
      * @see RepoClient#createObject(com.tibco.infra.base.GlobalName, Assoc)  for more about the Assoc syntax
      */
      public void setDataValue(String field, Object value) throws 
        RepoException, OperationFailedException, NodeLockedException, NodeRefNotFoundException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException;
    
      /**
       * Lock a single <code>RepoObjectNode</code> for writing
       * If a conflict occurs between the cached version of the node and the 
       * state of the most recently modified node then an 
       * exception will be thrown. 
       * @exception RepoException Throws an exception if the lock failed
       * @exception NodeLockedException Throws an exception if the node could not
       */
      public void lock() throws
          NodeLockedException, RepoException;

     /**
      * Will go through the data for this node and will store all reference node names existing in the node data hierarchy
      * If a path reference is not null and not empty, it will also store all referenced nodes on the path.
      * I.e. If the referenced node is a child of a directory, this directory is also stored as referenced directory.
      * If the tree has referenced subdirectories the whole subtree is locked
      * NOTE: The method is recursive.
      * @param subtree the tree to get the referenced data from
      * @return boolean whether one or more nodes has <i>parts</i> attribute set to true. 
      * @exception OperationFailedException if there was an error on the repository side
      */     
    //(restricted)
      public boolean getReferencedNodes(Set subtree) throws
        OperationFailedException;

}
