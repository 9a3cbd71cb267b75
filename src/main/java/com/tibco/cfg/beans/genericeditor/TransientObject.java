package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.Set;

/**
 * This class represents a node in the repository tree of
 * unsaved nodes, it contains an <code>Assoc</code> object.
 */
class TransientObject extends TransientNode implements RepoObjectNode {
  /**
   * Keys and values are kept as parallel arrays in the order of the source Assoc; nested Assocs
   * are stored as InternalAssoc and GlobalNames as client nodes.
   */
  static class InternalAssoc {
    InternalAssoc (String[] k,Object[]v) { 
      mKeys = k; 
      mValues = v;
    }	
    public String[] mKeys;
    public Object[] mValues;
  }
  
  /**
   * Null until first loaded or set; loadData fills it lazily.
   */
  private InternalAssoc data;
  /**
   * Shared by every node with empty data; it must never be modified in place.
   */
  static InternalAssoc emptyAssoc = new InternalAssoc (new String[0],new Object[0]);

  TransientObject (TransientClient client, TransientDir parent, String name) throws RepoException {
    super (client,parent,name);
  }
  
  TransientObject (TransientClient client, TransientDir parent, String name, Assoc init) throws RepoException {
    super (client,parent,name);
    data = toInternalAssoc (init);
  }
  /**
   * Replace the data of this node and notify the client.
   *
   * @param data the new data.
   */
  public void setData(Assoc data) throws RepoException {
    setData (data,null);
  }
  /**
   * Replace the data of this node and notify the client.
   *
   * @param data the new data.
   * @param factory ignored.
   */
  public void setData(Assoc data, RepoNullRefBase factory) throws RepoException {
    this.data = toInternalAssoc (data);
    mClient.fireUpdated (this);
  }
  public void getData (DataFactory factory) {
  }
  
  /**
   * Get the node's data as an <code>Assoc</code>.
   *
   * @return The node's <code>Assoc</code>.
   */
  public Assoc getData() throws RepoException {
    return getData(false);
  }
  public void getData(DataFactory factory, boolean lockAnchor) {
  }
  /**
   * Get the node's data as an <code>Assoc</code>, loading it from the
   * node being worked off if it has not been loaded yet.
   *
   * @param download passed on when loading from the node being worked off.
   * @return The node's <code>Assoc</code>.
   */
  public Assoc getData(boolean download) throws RepoException {
    loadData (download);
    // A new Assoc is built on every call, so changes to the returned value do not reach this node
    // until setData is called.
    return toAssoc (data);
  }
  /**
   * Not supported; does nothing.
   */
  public void setDataValue(String name, Object value) {	
  }
  
  /**
   * Not supported; always returns <code>null</code>.
   */
  public Object getDataValue(String name) {	
    return null;
  }
  
  /**
   * Not supported; always returns <code>null</code>.
   */
  public Object getDataValue(String name, boolean download) {
    return null;
  }
  
  /**
   * Transient nodes are not locked; does nothing.
   */
  public void lock() {
  }
  
  /**
   * Populate the given set with the nodes referenced by the node
   * being worked off, if that is an object node.
   *
   * @param names the set to populate.
   * @return <code>true</code> if any references found, otherwise <code>false</code>.
   */
  public boolean getReferencedNodes(Set names) throws OperationFailedException {
    if (mWorkingOff == null || !(mWorkingOff instanceof RepoObjectNode)) {
      return false;
    }
    return ((RepoObjectNode)mWorkingOff).getReferencedNodes(names);
  }

  /**
   * Not supported; always returns <code>null</code>.
   */
  public Assoc getData(boolean download, boolean recursive) throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException {
    return null;
  }

private Object resolveValue (Object object) throws RepoException {
  if (object instanceof Assoc) {
    // Nested Assocs are converted recursively, so the whole structure is held internally.
    object = toInternalAssoc ((Assoc)object);		
  } else if (object instanceof GlobalName) {
    GlobalName gn = (GlobalName)object;
    // A GlobalName is replaced by the client's node so that later renames and deletes show up when
    // the data is read back.
    return mClient.getNode (gn,false,false,false,false);
  } else if (object instanceof String) {
    // Strings and keys are interned so that repeated values share one instance.
    object = ((String)object).intern ();
  }
  return object;
}

private InternalAssoc toInternalAssoc (Assoc data) throws RepoException {
  int count = data.getCount ();
  if (count == 0) {
    // Empty input shares emptyAssoc instead of allocating new arrays.
    return emptyAssoc;
  }
  String[] keys = new String[count];
  Object[] values = new Object[count];
  for (int at=0; at<count; at++) {
    AssocPair pair = data.getNth (at);
    Object value = resolveValue (pair.getValue ());
    keys[at] = pair.getName ().intern ();
    values[at] = value;
  }
  return new InternalAssoc (keys,values);
}

private Assoc toAssoc (InternalAssoc ia) {
  Assoc assoc = new Assoc ();
  int count = ia.mKeys.length;
  for (int at=0; at<count; at++) {
    assoc.append (ia.mKeys[at], toExternalValue (ia.mValues[at]));
  }
  return assoc;
}

private Object toExternalValue (Object ext) {
  // This is the reverse of resolveValue: a referenced node is turned back into its current name,
  // or null once it has been deleted.
  if (ext instanceof InternalAssoc) {
    ext = toAssoc ((InternalAssoc)ext);
  } else if (ext instanceof TransientNode) {
    TransientNode node = (TransientNode)ext;
    if (node.isDeleted ()) {
      ext = null;
    } else {
      ext = node.getName ();
    }
  }
  return ext;
}

private void loadData (boolean download) throws RepoException {
  // Data that is already present, even if it came from setData, is never reloaded from the node
  // being worked off.
  if (data != null) {
    return;
  } else if (mWorkingOff != null && mWorkingOff instanceof RepoObjectNode) {
    data = toInternalAssoc (((RepoObjectNode)mWorkingOff).getData (download));
  } else {
    data = emptyAssoc;
  }
}

}
