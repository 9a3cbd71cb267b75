package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;
import com.tibco.repo.Node;
import com.tibco.repo.RemoteRepoClient;
import com.tibco.repo.RepoNodeImp;

/**
 * A <code>RepoEvent</code> represents a modification or deletion event on a Repository node.
 */
public final class RepoEvent 
{
    /**
     * A new node was created
     */ 
    public static final int NODE_CREATED = 1;
    
    /**
     * An existing node was deleted
     */   
    public static final int NODE_DELETED = 2;
    
    /**
     * An exiting node was renamed
     */   
    public static final int NODE_RENAMED = 3;
    
    /**
     * A node's data was changed
     */   
    public static final int NODE_UPDATED = 4;
    
    /**
     * Creating a node was rolled back
     */    
    public static final int NODE_UNCREATED = 5;
    
    /**
     * Deleting a node was rolled back
     */ 
    public static final int NODE_UNDELETED = 6;
    
    /**
     * Renaming a node was rolled back.
     */ 
    public static final int NODE_UNRENAMED = 7;
    
    /**
     * Updating a node was rolled back.
     */  
    public static final int NODE_UNUPDATED = 8;
    
    /**
     * A global variable was updated
     */ 
    public static final int VAR_UPDATED = 9;
    
    /**
     * A global variable was removed
     */
    public static final int VAR_REMOVED = 10;
    
    /**
     * Updating a global variable was rolled back.
     */  
    public static final int VAR_UNUPDATED = 11;
    
    /**
     * Removing a global was rolled back.
     */  
    public static final int VAR_UNREMOVED = 12;

    /**
     * The type of event.
     */
    private int type;
    
    /**
     * The name of the user who made the modification or deletion.
     */
    private GlobalName actor;

    /**
     * The name of the Node that was deleted or modified.
     */
    private RepoNode node;
    
    /**
     * The old, deleted, or created (unintentionally) name of the node.
     */
    private GlobalName name;
    
    /**
     * The commit number associated with the event
     */
    private int commitNumber;

    /**
     * Make a new RepoEvent object
     * @param type {@link #getType()}
     * @param actor {@link #getActor()}
     * @param node {@link #getNode()}
     * @param name {@link #getOldName()}, {@link #getDeletedName()}, {@link #getUncreatedName()} or {@link #getMissingName()}
     */
    public RepoEvent(int type, GlobalName actor, RepoNode node, GlobalName name) 
    {
        // The name is stored whatever the type is. The getters below decide which event types
        // expose it.
        this.type = type;
        this.actor = actor;
        this.node = node;
        this.name = name;
    }
    /**
     * Make a new RepoEvent object
     * @param type {@link #getType()}
     * @param actor {@link #getActor()}
     * @param node {@link #getNode()}
     * @param name {@link #getOldName()}, {@link #getDeletedName()}, {@link #getUncreatedName()} or {@link #getMissingName()}
     * @param commitNum The cluster-wide counter that gives relative ordering of commits
     */
    public RepoEvent(int type, GlobalName actor, RepoNode node, GlobalName name, int commitNum) {
    	// With the four-argument constructor commitNumber stays 0, so 0 also means "no commit
    	// number given".
    	this(type, actor, node, name);
    	this.commitNumber = commitNum;
    }
    /**
     * Get the type of modification or deletion.
     * @return type of event
     * @see #NODE_CREATED
     * @see #NODE_DELETED
     * @see #NODE_RENAMED
     * @see #NODE_UPDATED
     */
     public int getType() 
     {
         return type;
     }

    /**
     * Get the name of the user who made the modification or deletion.
     * @return name of the user who modified the node.
     * Returns <code>null</code> if the repository is not secured.
     */
     public GlobalName getActor() 
     {
        return actor;
     }

    /**
     * Get the <code>RepoNode</code> which was deleted or modified.
     * @return original node that was changed.
     * Returns <code>null</code> with events of type {@link #NODE_CREATED}.
     */
     public RepoNode getNode()
     {
        // if node is only created with id and not name, try to create this node with name.
        if(node != null && node instanceof RepoNodeImp && node.getRelativeName() == null){
        	// Only a RemoteRepoClient can resolve a node from its id alone. Other clients keep the
        	// id-only node unchanged.
        	RepoClient client = ((RepoNodeImp)node).getClient();
        	if(client instanceof RemoteRepoClient) {
				try{
					// On success the resolved node replaces the field, so later calls skip the
					// lookup. Any failure is swallowed and the id-only node is returned, possibly
					// with a null relative name.
					node = ((RemoteRepoClient)client).getNode(((Node)node).id);
				}catch(Exception e){
				}
        	}
        }    
        return node;
     }

    /**
     * Get old name of the node.
     * @return non-<code>null</code> old name of the node if type is {@link #NODE_RENAMED} or {@link #NODE_UNRENAMED}.
     * Returns <code>null</code> otherwise.
     */
    public GlobalName getOldName() 
    {       
        // Both the rename and the rolled-back rename keep the previous name in the same field.
        return ((type == NODE_RENAMED) || (type == NODE_UNRENAMED)) ? name : null;
    }

    /**
     * Get deleted name of the node.
     * @return non-<code>null</code> name of the node if type is {@link #NODE_DELETED}.
     * Returns <code>null</code> otherwise.
     */
     public GlobalName getDeletedName()
     {
         // A deleted node can no longer be looked up, so its name has to travel with the event.
         return type == NODE_DELETED ? name : null;
     }

    /**
     * Get created name of the node.
     * @return non-<code>null</code> name of the node if type is {@link #NODE_UNCREATED}.
     * Returns <code>null</code> otherwise.
     */
     public GlobalName getUncreatedName()
     {
         // Only a rolled-back creation exposes the name; a plain NODE_CREATED event goes through
         // getMissingName instead.
         return type == NODE_UNCREATED ? name : null;
     }

    /**
     * Get missing name of a referenced node  
     * i.e. which doesn't exist any more.
     * @return non-<code>null</code> name of the node if type is {@link #NODE_CREATED} and {@link #getNode()} returns 
     * <code>null</code>. Returns <code>null</code> otherwise.
     */
     public GlobalName getMissingName() 
     {
         // A NODE_CREATED event without a stored name falls back to the node's own name. This may
         // trigger the remote lookup in getNode and still yields null if there is no node. Every
         // other case returns the stored name as is, which may be null.
         if ((type == NODE_CREATED) && (name == null))
         {
             RepoNode node = getNode();
             if (null != node)
                 return node.getName();
             return null;
         } else
             return name;
     }
     
     /**
      * Get the commit number for the associated event
      * @return The order in the adt of the commit within a cluster
      */
     public int getCommitNumber(){
    	 // This is 0 when the event was built without a commit number.
    	 return commitNumber;
     }
     
}
