/*
 * Presents an Obj node as seen through a remote instance identified by instanceURL. Read calls
 * forward to obj with instanceURL added, and the variants without a substitute flag use the
 * client's default substitution. Writes, locking, rename and delete forward without the URL.
 * getName, validateReferences and toString also pass the URL, and getParent wraps the parent so
 * that navigation stays tied to the same instance.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NodeRefNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.NotAllowedOnRemoteRefException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.Date;
import java.util.Set;

/**
 * Every RepoObjectNode method forwards to obj, and no result is cached here.
 */
public class RemoteObj implements RepoObjectNode
{
  final String instanceURL;
  final Obj obj;
  
  /**
   * A null obj is rejected with NotAllowedOnRemoteRefException; instanceURL is stored without a
   * check.
   */
  public RemoteObj(String instanceURL, Obj obj)
    throws NotAllowedOnRemoteRefException
  {
    this.instanceURL = instanceURL;
    if (obj == null)
      throw new NotAllowedOnRemoteRefException();
    this.obj = obj;
  }
  
  @Override
  public void getData(DataFactory factory)
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    // The default substitution is read from the client on every call, so a change to it applies to
    // later reads.
    obj.getData(factory, obj.getClient().getDefaultSubstitution(), instanceURL);
  }
  
  @Override
  public Assoc getData()
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    return obj.getData(obj.getClient().getDefaultSubstitution(), instanceURL);
  }
  
  @Override
  public Object getDataValue(String name)
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    return obj.getDataValue(name, obj.getClient().getDefaultSubstitution(), instanceURL);
  }
  
  @Override
  public void getData(DataFactory factory, boolean substitute)
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    obj.getData(factory, substitute, instanceURL);
  }
  
  @Override
  public Assoc getData(boolean substitute)
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    return obj.getData(substitute, instanceURL);
  }
  
  @Override
  public Object getDataValue(String name, boolean substitute)
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    return obj.getDataValue(name, substitute, instanceURL);
  }
  
  @Override
  public void setData(Assoc assoc, RepoNullRefBase nullRefBase)
    throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NodeRefNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException
  {
    // Writes go to obj directly with no instanceURL, so they act exactly as writes on the wrapped
    // node.
    obj.setData(assoc, nullRefBase);
  }
  
  @Override
  public void setData(Assoc assoc)
    throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NodeRefNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException
  {
    obj.setData(assoc);
  }
  
  @Override
  public void setDataValue(String name, Object value)
    throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NodeRefNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException
  {
    obj.setDataValue(name, value);
  }
  
  @Override
  public void lock()
    throws NodeLockedException, RepoException
  {
    obj.lock();
  }
  
  @Override
  public GlobalName getName()
  {
    // An invalid obj has no name. Otherwise the client must be an ExtendedClient, or the cast
    // throws ClassCastException, and it builds the name from instanceURL and obj.
    if (!obj.valid)
      return null;
    return ((ExtendedClient)getClient()).idToGlobalName(instanceURL, obj);
  }
  
  @Override
  public String getRelativeName()
  {
    return obj.getRelativeName();
  }
  
  @Override
  public Date getLastModified()
  {
    return obj.getLastModified();
  }
  
  @Override
  public void renameNode(GlobalName newName)
    throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException
  {
    obj.renameNode(newName);
  }
  
  @Override
  public void deleteNode()
    throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException
  {
    obj.deleteNode();
  }
  
  @Override
  public boolean isLockedByOwningClient()
  {
    return obj.isLockedByOwningClient();
  }
  
  @Override
  public boolean isDeleted()
  {
    return obj.isDeleted();
  }
  
  @Override
  public RepoNode[] getReferencingNodes()
  {
    return obj.getReferencingNodes();
  }
  
  @Override
  public boolean getReferencedNodes(Set nodes)
    throws OperationFailedException
  {
    return obj.getReferencedNodes(nodes);
  }

  @Override
  public RepoClient getClient()
  {
    return obj.getClient();
  }

  @Override
  public int getId()
  {
    return obj.getId();
  }
  
  @Override
  public Assoc getData(boolean substitute, boolean strict)
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    return obj.getData(substitute, strict, instanceURL);
  }

  @Override
  public RepoNode getParent()
    throws RepoException
  {
    // A Dir parent becomes a RemoteDir, and an Obj parent a RemoteObj, with the same instanceURL.
    // Any other result, including null, is returned as is.
    RepoNode parentNode = obj.getParent();
    if (parentNode instanceof Dir)
      parentNode = new RemoteDir(instanceURL, (Dir)parentNode);
    else if (parentNode instanceof Obj)
      parentNode = new RemoteObj(instanceURL, (Obj)parentNode);
    return parentNode;
  }

  @Override
  public GlobalName[] validateReferences()
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    // Uses the same ExtendedClient cast as getName, passing instanceURL so that references are
    // checked in the remote instance's context.
    return ((ExtendedClient)getClient()).validateReferences(obj, instanceURL);
  }

  @Override
  public String toString()
  {
    // Delegates to the toString overload of obj that takes the instance URL.
    return obj.toString(instanceURL);
  }
}
