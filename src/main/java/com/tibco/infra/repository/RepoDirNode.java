package com.tibco.infra.repository;

import java.util.Iterator;

/**
 * A <code>RepoDirNode</code> represents a directory node
 * and contains methods to deal with directories in the
 * repository
 */
public interface RepoDirNode 
    extends RepoNode 
{
   
    /**
     * Get objects within the repository at this directory and put into Assoc
     * @param recursive should the objects within subdirectories be 
     * pulled out as well?
     * @param contentOnly return only the objects with 
     * contents as opposed to just sending all objects
     * @param factory the factory to use to create the objects
     * @exception RepoException something failed at the client level
     * @exception OperationFailedException the operation could not be performed
     * @exception NodeNotFoundException the node was not found in the repository
     * @exception NotAllowedException if the client did not have permission to the node
     * @see RepoClient#createObject(com.tibco.infra.base.GlobalName, Assoc) for more about the Assoc syntax
     */
    public void getChildObjects(
        boolean recursive, 
        boolean contentOnly,
        ObjectFactory factory)
    throws
        RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;
    
    /**
     * Get objects within the repository at this directory as an Assoc iteration
     * @param recursive should the objects within subdirectories be 
     * pulled out as well?
     * @param contentOnly return only the objects with 
     * contents as opposed to just sending all objects
     * @exception RepoException something failed at the client level
     * @exception OperationFailedException the operation could not be performed
     * @exception NodeNotFoundException the node was not found in the repository
     * @exception NotAllowedException if the client did not have permission to the node
     * @see RepoClient#createObject(com.tibco.infra.base.GlobalName, Assoc) for more about the Assoc syntax
     */
    public Iterator getChildObjects(
        boolean recursive, 
        boolean contentOnly)
    throws
        RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException;
    
    /**
     * Get objects within the repository at this directory
     * @param namespace if this is not <code>null</code>, it is prepended to the top
     * level of the data name. This is especially useful if you have
     * multiple repository folders within the same directory and you want to
     * distinguish them within your configuration file.
     * @return <code>Assoc</code> data for this directory.
     * @exception RepoException if the directory is not found in the repository
     * or there was an error in mapping the node into an <code>Assoc</code>
     */
    public Assoc getDirContents(String namespace) throws RepoException;
}
