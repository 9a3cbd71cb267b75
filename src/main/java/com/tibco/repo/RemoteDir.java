/*
 * Wraps a Dir reached through a reference into another instance. Most calls go straight to the
 * wrapped Dir, while names and reference validation are computed by the client's ExtendedClient
 * methods with the stored instance URL. Every Dir or Obj returned by a traversal or by getParent
 * is wrapped again, so callers stay in the remote view.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.NotAllowedOnRemoteRefException;
import com.tibco.infra.repository.ObjectFactory;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Wraps a Dir of another instance, as RemoteObj does an Obj: names resolve against the instance
 * URL and the nodes reached from it are wrapped the same way. Rename and delete go straight to the
 * wrapped Dir.
 */
public class RemoteDir implements RepoDirNode
{
  final String instanceURL;
  final Dir dir;

  public RemoteDir(String instanceURL, Dir dir)
    throws NotAllowedOnRemoteRefException
  {
    this.instanceURL = instanceURL;
    // A null Dir is refused with NotAllowedOnRemoteRefException, so dir is never null afterwards.
    if (dir == null)
      throw new NotAllowedOnRemoteRefException();
    this.dir = dir;
  }

  /**
   * Dir and Obj results get remote wrappers with the same instance URL; any other node, null
   * included, passes through unchanged.
   */
  private RepoNode wrap(Object node) throws RepoException
  {
    if (node instanceof Dir)
      return new RemoteDir(instanceURL, (Dir)node);
    if (node instanceof Obj)
      return new RemoteObj(instanceURL, (Obj)node);
    return (RepoNode)node;
  }

  @Override
  public void getChildObjects(boolean recursive, boolean contentOnly, ObjectFactory factory)
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    // The factory variant hands the factory straight to the wrapped Dir, so whatever that factory
    // receives is not wrapped here.
    dir.getChildObjects(recursive, contentOnly, factory);
  }

  @Override
  public Iterator getChildObjects(boolean recursive, boolean contentOnly)
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    // Children are copied into a list as they are wrapped, so the returned iterator does not
    // depend on the wrapped Dir's iterator.
    ArrayList children = new ArrayList();
    for (Iterator it = dir.getChildObjects(recursive, contentOnly); it.hasNext();)
      children.add(wrap(it.next()));
    return children.iterator();
  }

  @Override
  public Assoc getDirContents(String namespace) throws RepoException
  {
    return dir.getDirContents(namespace);
  }

  @Override
  public GlobalName getName()
  {
    // An invalid Dir gives a null name, and the client is not asked.
    if (!dir.valid)
      return null;
    // The client resolves the name with the instance URL, so the result names the node in the
    // other instance.
    return ((ExtendedClient)getClient()).idToGlobalName(instanceURL, dir);
  }

  @Override
  public String getRelativeName()
  {
    return dir.getRelativeName();
  }

  @Override
  public Date getLastModified()
  {
    return dir.getLastModified();
  }

  @Override
  public void renameNode(GlobalName newName)
    throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NodeExistsException, NotAllowedException, InstanceLockedException, ClientResetException
  {
    dir.renameNode(newName);
  }

  @Override
  public void deleteNode()
    throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException
  {
    dir.deleteNode();
  }

  @Override
  public boolean isLockedByOwningClient()
  {
    return dir.isLockedByOwningClient();
  }

  @Override
  public boolean isDeleted()
  {
    return dir.isDeleted();
  }

  @Override
  public RepoNode[] getReferencingNodes()
  {
    return dir.getReferencingNodes();
  }

  @Override
  public RepoClient getClient()
  {
    return dir.getClient();
  }

  @Override
  public int getId()
  {
    return dir.getId();
  }

  @Override
  public RepoNode getParent()
    throws RepoException
  {
    // The parent is wrapped too, which keeps upward navigation in the remote view.
    return wrap(dir.getParent());
  }

  @Override
  public GlobalName[] validateReferences()
    throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException
  {
    // References are checked by the client against the instance URL rather than by the Dir alone.
    return ((ExtendedClient)getClient()).validateReferences(dir, instanceURL);
  }

  @Override
  public String toString()
  {
    // The Dir formats itself with the instance URL, so the text shows the remote location.
    return dir.toString(instanceURL);
  }
}
