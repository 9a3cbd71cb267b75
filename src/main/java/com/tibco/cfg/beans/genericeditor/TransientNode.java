package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;

import java.util.Date;

/**
 * This class represents an abstract node in the repository tree structure of the unsaved nodes.
 */
abstract class TransientNode implements RepoNode {
  protected final TransientClient mClient;
  protected TransientDir mParent;
  protected String mName;
  protected boolean mDeleted = false;
  protected Date mLastModified;
  protected RepoNode mWorkingOff; 

  protected TransientNode (TransientClient client, TransientDir parent, String name) throws RepoException {
    mClient = client;
    mParent = parent;
    mName = name;
    // When the client works off another client, the node with the same full name there supplies
    // the id, parent, last-modified time and initial data; a missing node leaves mWorkingOff null.
    if (mClient.mWorkOffClient != null) {
      try {
        // getName() is called here, so mParent and mName must already be set above.
        mWorkingOff = mClient.mWorkOffClient.getNode(getName(), false, false, false, false);
      } catch (NodeNotFoundException ex) {
        // This is OK
      }
      if (mWorkingOff != null) {
        mLastModified = mWorkingOff.getLastModified ();
      } else {
        mLastModified = new Date ();
      }
    } else {
      mLastModified = new Date ();
    }
  }

  /**
   * Return the <code>last modified</code> time of this node.
   * @return The node's last update time.
   */
  public Date getLastModified() {
    return mLastModified;
  }

  /**
   * Return the <code>GlobalName</code> of this node.
   * @return The node's <code>GlobalName</code>.
   */
  public GlobalName getName() {
    // A node with no parent is the root and is always named "/".
    if (mParent == null) {
      return rootName;
    } else {
      return new GlobalName(mParent.getName() , new GlobalName(mName));
    }
  }

  /**
   * Return the relative name of this node within its parent.
   * @return The node's relative name.
   */
  public String getRelativeName() {
    return mName;
  }

  /**
   * Return <code>true</code> if this node has been deleted.
   * @return <code>true</code> if this node has been deleted.
   */
  public boolean isDeleted() {
    return mDeleted;
  }

  /**
   * Transient nodes are never locked.
   * @return always <code>false</code>.
   */
  public boolean isLockedByOwningClient() {
    return false; 
  }

  /**
   * Delete this node by removing it from its parent.
   *
   * @throws NotAllowedException
   *         if this node is already deleted or is the root.
   */
  public void deleteNode() throws RepoException {
    if (mDeleted) {
      throw new NotAllowedException ("Already deleted");
    }
    if (mParent == null) {
      throw new NotAllowedException ("Can't delete root");
    }
    // The node is unlinked from its parent before being flagged and announced, so listeners never
    // see it still listed as a child.
    mParent.removeDeleted (mName, this);
    mDeleted = true;
    mClient.fireDeleted (this);
  }
  
  /**
   * Change the name of this node.
   *
   * @param newName The <code>GlobalName</code> with which to rename this node.
   * @throws NotAllowedException
   *         if this name is already in use or this node is already deleted.
   */	    
public void renameNode(GlobalName newName) throws RepoException {
  if (mDeleted) {
    throw new NotAllowedException ("Already deleted");
  }
  GlobalName nparent = newName.getParent();
  // The target directory is created if needed before the name is checked, so a rejected rename can
  // still leave new empty directories behind.
  TransientDir dir = mClient.findOrCreateDirectory (nparent);
  // The last path element becomes the relative name, e.g. "/a/b/c" has depth 3 and nameAt(2) gives
  // "c".
  String newRel = newName.nameAt(newName.depth()-1);
  if (dir.getChild(newRel) != null) {
    throw new NotAllowedException ("Rename taken "+newName);
  }
  // The old full name is captured before mParent and mName change, because getName() is derived
  // from them.
  GlobalName oldName = getName();
  // The node is added under the new name before being removed from the old parent, and listeners
  // are told only after both fields are updated.
  dir.addRenamed (newRel, this);
  mParent.removeRenamed (mName, this);
  mName = newRel;
  mParent = dir;
  mClient.fireRenamed (newName,this,oldName);
}

  /**
   * Not supported for transient nodes.
   */
  public RepoNode[] getReferencingNodes() {
    throw new RuntimeException("Not yet supported");
  }

  /**
   * Not supported for transient nodes.
   */
  public RepoNode[] unlock() {
    throw new RuntimeException("Not yet supported");
  }

  /** 
   * Returns the <code>RepoClient</code> that owns this <code>RepoNode</code>
   **/
  public RepoClient getClient() {
    return mClient;
  }

  public int getId() {
    // Nodes that have no counterpart in the client being worked off report Integer.MAX_VALUE as
    // their id.
    if (mWorkingOff != null) {
      return mWorkingOff.getId ();
    }
    return Integer.MAX_VALUE;
  }

  public RepoNode getParent() throws RepoException {
    // The parent comes from the node being worked off, not from mParent, so a node with no
    // counterpart returns null here even when mParent is set.
    if (mWorkingOff != null) {
      return mWorkingOff.getParent ();
    }
    return null;
  }

  public GlobalName[] validateReferences () throws RepoException, RepoException {
    throw new RepoException ("This transient object can not perform this operation.");
  }

  public static final GlobalName rootName = new GlobalName ("/");

}
