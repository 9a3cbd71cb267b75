/*
 * Exposes a repository directory as a virtual-file directory whose child names are translated
 * between repository global names and project URIs by the factory's binary mapper. Each instance
 * registers with the factory, which serves as the shared lookup of loaded files by path, and keeps
 * its own mChildren list. loadChildren walks the repository tree and creates wrappers only for
 * nodes the factory does not already hold. Create, delete and move first change the repository
 * node and then bring the factory entries, child lists and paths into line, with failures from the
 * repository rethrown as this package's exceptions.
 */
package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.ExistsException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.RepoSecurityException;
import com.tibco.objectrepo.mapper.BaseMapper;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;

import java.util.ArrayList;
import java.util.Iterator;

public class LightRepoDirectory extends RepoDirectory
{
  /**
   * Taken from the factory at construction, so the factory handed to the constructor must be a
   * LightRepoVFileFactory or the cast fails.
   */
  BaseMapper mMapper;

  /**
    * Constructed from a factory and a repo node; registers itself with the factory.
    */

  LightRepoDirectory(RepoVFileFactory mFactory, RepoNode mNode, String mName)
  {
    this(mFactory,mNode,mName,true);
  }
  

  LightRepoDirectory(RepoVFileFactory mFactory, RepoNode mNode, String mName,
                      boolean add)
  {
    // Starts out dirty, so a newly built directory is treated as changed until something clears
    // the flag.
    this.mFactory = mFactory;
    this.mDirty = true;
    this.mName = mName;
    this.mNode = mNode;
    
    if (null != mNode)
    {
      try
      {
        // mPath is the parent node's name; if reading the parent throws, mPath keeps its earlier
        // value instead of being set.
        RepoNode node = this.mNode.getParent();
        if (null != node)
          mPath = node.getName().toString();
        else
          mPath = "";
      }
      catch (RepoException e)
      {
      }
    }

    // Passing false skips registration, for a directory that its creator records in the cache
    // itself.
    if (add)
      this.mFactory.add(this);

    mValid = true;

    mMapper = ((LightRepoVFileFactory)mFactory).mBinaryMapper;
  }

  public synchronized int getChildCount()
    throws ObjectRepoException
  {
    if (!mValid || null == mNode)
      throw new NotAllowedException("Attempting action on invalidated VFile");

    try
    {
      // Loading refreshes the whole subtree beneath this directory, not just its direct children,
      // before they are counted.
      loadChildren(false);
    }
    catch (NodeNotFoundException e) {
      // A node that is no longer in the repository counts as an empty directory rather than an
      // error.
      return 0;
    }
    catch (RepoException e)
    {
      throw new OperationFailedException("Could not retrieve child count",this.getURI(),e);
    }

    return (null == mChildren ? 0 : mChildren.size());
  }
  
  /**
    * Attempts to load directory children (recursively) from repo to cache.
    * @param promote passed on to the child directories.
    */
  
   protected synchronized void loadChildren(boolean promote)
     throws RepoException
   {
     // Get parent node if not already in cache.
     String vPath = "/";

     // The root's URI is already "/", so it is used as is; any other URI gets a leading slash to
     // form the global name.
     if( !this.getURI().equals( vPath))
       vPath += this.getURI();

     GlobalName gn = new GlobalName(vPath);
     // mNode is replaced with a fresh lookup each time, so later operations use the node as the
     // repository now has it.
     mNode = mFactory.getClient().getNode(gn, false, false, false, false);

     // A node that is no longer a directory has no children to load and leaves mChildren
     // untouched.
     if (!(mNode instanceof RepoDirNode))
       return;

     Iterator children = ((RepoDirNode)mNode).getChildObjects(false,false);

     while (children.hasNext())
     {
       RepoNode child = (RepoNode)children.next();

       if (child instanceof RepoDirNode)
       {
         // A child whose global name the mapper cannot turn into a URI (null) is skipped.
         String subPath = mMapper.globalNameToUri(child.getName(),
                                                 mFactory.getMapperContext());

         if (null != subPath)
         {
           // A trailing slash is added so the directory is looked up and keyed by the same path
           // form used for directories in the factory.
           if (!subPath.endsWith("/"))
             subPath += "/";
          
           RepoDirectory subDir = null;

           try
           {
             // A lookup failure is treated the same as not found, and a fresh wrapper is made.
             Object o = mFactory.getImpl(new VPath(subPath));
             if (o instanceof LightRepoDirectory)
               subDir = (LightRepoDirectory)o;

             else if (o instanceof RepoGVDirectory)
               subDir = (RepoGVDirectory)o;
           }
           catch (ObjectRepoException e) 
           {
           }

           // Only wrappers made here are added to mChildren; a directory already held by the
           // factory is reused and not added again.
           if (null == subDir)
           {
             // The three-argument constructor registers the new directory with the factory, so the
             // next load finds it instead of duplicating it.
             subDir = new LightRepoDirectory(mFactory,
                                child, child.getRelativeName());

             if (null == mChildren)
               mChildren = new ArrayList();

             mChildren.add(subDir);
           }          
           // Recursion runs for reused and new subdirectories alike, so every load rereads the
           // full depth of the tree.
           subDir.loadChildren(promote);
         }
       }
       else if (child instanceof RepoObjectNode)
       {
         String childVFile = mMapper.globalNameToUri(child.getName(),
                                                 mFactory.getMapperContext());
        
         if (null != childVFile)
         {
           // The object's type and short name both come from the mapped URI, not from the
           // repository node.
           VPath vPathName = new VPath(childVFile);
           boolean found = false;
           RepoNodeVFileImpl object = null;
           
           try
           {
             Object o = mFactory.getImpl(vPathName);
             if (o instanceof LightRepoObject)
             {
               object = (LightRepoObject)o;
               found = true;
             }
             else if (o instanceof RepoGV)
             {
            	 object = (RepoGV)o;
            	 found = true;
             }
           }
           catch (ObjectRepoException e)
           {
           }

           if (!found)
           {
             // As with directories, an object is added to mChildren only when the factory held no
             // LightRepoObject or RepoGV for its path.
             object = new LightRepoObject(mFactory,
                                     child,vPathName.getType(),vPathName.getShortName(),
                                                                  mMapper);

             if (null == mChildren)
               mChildren = new ArrayList();

             mChildren.add(object);
           }
         }
       }    
     }
   }
   

   /**
    * Create a child stream for this directory of the specified type and stream.
    *
    * @param name the name of the stream
    * @param type the type of the stream
    */

   public VFileStream createChild(String name, String type)
     throws ObjectRepoException
   {
     // An invalidated directory creates nothing and returns null instead of throwing.
     if (!mValid)
       return null;

     String mName = null;

     // Builds the child's project path from this directory's URI, which is expected to end in a
     // slash.
     if (getURI().equals("/"))
       mName = getURI() + name;
     else
       mName = "/" + getURI() + name;

     // The type is added as an extension unless the name already has it; name "order" with type
     // "xsd" becomes "order.xsd", while "order.xsd" stays as it is.
     if (null != name && null != type && !name.endsWith("." + type))
       mName += "." + type;

     RepoObjectNode repoNode = null;
     GlobalName gn = null;

     try
     {
      // Unlike createDirectory, the path passes through the mapper to get the repository global
      // name.
      gn = new GlobalName(mMapper.uriToGN(mName, mFactory.getMapperContext()));
      repoNode = mFactory.getClient().
                               createObject(gn,new Assoc());
     }
     catch (NodeLockedException e)
     {
       // Each repository failure is mapped to the matching exception of this package, keeping the
       // original as the cause.
       throw new ExistsException
       ("Can not create, node exists and is locked", gn.toString(), e);
     }

     catch (NodeExistsException e)
     {
       throw new ExistsException
       ("Can not create, node exists", gn.toString(), e);
     }
     catch (InstanceLockedException e)
     {
       throw new RepoSecurityException
       ("Project is locked", gn.toString(), e);
     }
     catch (ClientResetException e)
     {
       throw new OperationFailedException("Server reset", gn.toString(), e);
     }
     catch (com.tibco.infra.repository.OperationFailedException e)
     {
       throw new OperationFailedException
       ("general failure during create", gn.toString(), e);
     }
     catch (com.tibco.infra.repository.NotAllowedException e)
     {
       throw new NotAllowedException("Create not allowed", gn.toString(), e);
     }
     catch (RepoException e)
     {
       throw new OperationFailedException("Failure during create",gn.toString(),e);
    }

    // The wrapper is given the bare name as passed in, while the repository node was created under
    // the name with the type extension.
    LightRepoObject stream = new LightRepoObject(mFactory, repoNode,type,name,mMapper);
    // Marked dirty so the empty object created in the repository is written out with real content
    // when the cache is committed.
    stream.mDirty = true;

    if (null == mChildren)
      mChildren = new ArrayList();

    mChildren.add(stream);

    return stream;
  }

  /**
    * @param name the name of the directory
    */

  public VFileDirectory createDirectory(String name)
    throws ObjectRepoException
  {
    if (!mValid)
      return null;

    String projectPath = null;
    if (getURI().equals("/"))
      projectPath = getURI() + name;
    else
      projectPath = "/" + getURI()  + name;

    // The path is used as the global name directly, with no mapper translation.
    GlobalName gn = new GlobalName(projectPath);
    RepoDirNode repoNode = null;

    try
    {
      repoNode = mFactory.getClient().
                                    createDirectory(gn);
    }
    catch (NodeLockedException e)
    {
      throw new ExistsException
      ("Can not create, node exists and is locked", gn.toString(), e);
    }

    catch (NodeExistsException e)
    {
      throw new ExistsException
      ("Can not create, node exists", gn.toString(), e);
    }
    catch (InstanceLockedException e)
    {
      throw new RepoSecurityException
      ("Project is locked", gn.toString(), e);
    }
    catch (ClientResetException e)
    {
      throw new OperationFailedException("Server reset", gn.toString(), e);
    }
    catch (com.tibco.infra.repository.OperationFailedException e)
    {
      throw new OperationFailedException
      ("general failure during create", gn.toString(), e);
    }
    catch (com.tibco.infra.repository.NotAllowedException e)
    {
      throw new NotAllowedException("Create not allowed", gn.toString(), e);
    }
    catch (RepoException e)
    {
      throw new OperationFailedException("Failure during create",gn.toString(),e);
    }

    // This constructor registers the new directory with the factory and marks it dirty.
    LightRepoDirectory subdir = new LightRepoDirectory(mFactory, repoNode,name);

    if (null == mChildren)
      mChildren = new ArrayList();

    mChildren.add(subdir);

    return subdir;
  }
  
  
  /**
    * Attempts to delete this directory, all child directories and all child streams.
    * 1. Recursively navigates through child directories, deleting them, and
    * through child streams deleting them too.
    * All deleted objects are removed from the cache.
    */
  
  public void delete()
  {
    // First, recurse into all child elements and delete
    if (null != mChildren)
    {
      // A copy taken with toArray is iterated, so the loop is not upset by any change to mChildren
      // while a child is being deleted.
      Object[] childRefs = mChildren.toArray();

      for (int i=0;i<childRefs.length;i++)
      {
        RepoNodeVFileImpl child = (RepoNodeVFileImpl)childRefs[i];
        // Children are deleted depth first even when this directory is already invalid; only its
        // own deletion is then skipped.
        if (child.isValid())
          child.delete();
      }
      mChildren.clear();
    }

    if (!mValid)
      return;

    // The deleted and dirty flags are set before the repository call and stay set even if that
    // call fails and the method returns early.
    mDeleted = true;
    mDirty = true;
    try
    {
      String path = "/";

      if( !this.getURI().equals( path))
        path += this.getURI();

      GlobalName gn = new GlobalName(path);

      // On a repository failure other than a missing node the method returns; the cache entry
      // stays and no event is sent.
      mNode = mFactory.getClient().getNode(gn, false, false, false, false);
      
      // A node already marked deleted is not deleted again.
      if (null != mNode && !mNode.isDeleted())
    	  mNode.deleteNode();
    }
    catch (NodeNotFoundException e)
    {
    	// already deleted
    }
    catch (NodeLockedException e) 
    {
      return;
    }
    catch (com.tibco.infra.repository.OperationFailedException e) 
    {
      return;
    }
    catch (RepoException e) 
    {
      return;
    }
    
    // Reached only when the node was deleted or was already gone; the entry is dropped from the
    // factory and listeners are told.
    mFactory.remove(this);
    mFactory.notifyListeners(new VFileEvent(this,System.currentTimeMillis(),VFileEvent.OBJECT_REMOVED));
  }
  

  /**
    * @param newURI the new URI
    *
    * Moves a directory and all its descendent objects (and nodes) to a new
    * location.
    */
  
  public void moveTo(String newURI, boolean isSync)throws ObjectRepoException
  {
    String oldURI;
    VPath newp = null;
    String oldName = null;

    if (null ==  newURI)
      throw new NotAllowedException("Illegal null parameter");

    if ((newURI.endsWith("/")) && (this instanceof VFileStream))
      throw new NotAllowedException
      ("May not rename a stream to a directory",newURI);

    if (!mValid)
      return;

    oldURI = "/" + getURI();
    // The full URI is kept before the move so the rename event can carry both old and new names.
    oldName = getFullURI();

    VPath p = new VPath(newURI);
    try
    {
      // The target is resolved against the project root; if that is not allowed, newp stays null
      // and the move is refused below.
      newp = p.getAbsoluteProjectPath(mFactory.getRootVPath());
    }
    catch (NotAllowedException e) { }

    if (null == newp)
      throw new NotAllowedException
      ("May not rename to root or outside the project", newURI);

    // The global name is mapped from newURI as given, not from the resolved path.
    String newGN = mMapper.uriToGN(newURI, mFactory.getMapperContext());

    VPath oldp = new VPath(oldURI);
    mDirty = true;
    try
    {
      // The repository node is renamed first; if this throws, no cache entry has changed yet,
      // though mDirty is already set.
      mNode.renameNode(new GlobalName(newGN));
    }

    catch (NodeNotFoundException e)
    {
      throw new NotFoundException("Node to move disappeared",newURI);
    }
    catch (NodeLockedException e)
    {
      throw new OperationFailedException("Can not move, node is locked",newURI,e);
    }
    catch (com.tibco.infra.repository.OperationFailedException e)
    {
      throw new OperationFailedException("Can not move node",newURI, e);
    }
    catch (RepoException e)
    {
      throw new OperationFailedException("Can not move node",newURI, e);
    }

    // Descendants are re-keyed under the new prefix before this directory's own entry is renamed
    // in the factory.
    moveChildren(oldp, newp);

    mFactory.rename(oldp, newp);

    // Name and parent path are derived from the resolved path; a path with no parent leaves mPath
    // null.
    this.mName = newp.getShortName();
    VPath parentP = newp.getParent();
    if (null != parentP)
      mPath = parentP.toStringNoTrailingSlash();
    else
      mPath = null;

    mFactory.notifyListeners(new VFileEvent(this,System.currentTimeMillis(),
                                     VFileEvent.OBJECT_RENAMED),oldName, getFullURI());
  }
 
  /**
    * @param name the new name of this direcotry
    *
    * renames the directory, all descendent objects and streams.
    * Physically, this implemented in moveTo().
    */
  
  public void renameTo(String name)
  throws ObjectRepoException
  {
    String    oldURI = this.getURI();
    VPath     oldPath = new VPath(oldURI);
    // The new path is a sibling of the current one: the last element is replaced by name under the
    // same parent, so a directory at a/old/ renamed to new moves to a/new/.
    VPath     newPath = oldPath.getParent().append( name);
    String    newURI = newPath.getLocalPath();
    
    this.moveTo(newURI, false);
  }

  /**
   * an auxiliary data structure used during moveChildren
   */

  private class RenamedChild
  {
    /**
     * Records one moved object with its path before and after the move; moveChildren returns a
     * flat list of these for every object in the subtree.
     */
    LightRepoObject file;
    VPath oldPath;
    VPath newPath;

    RenamedChild(LightRepoObject f, VPath old, VPath n)
    {
      file = f;
      oldPath = old;
      newPath = n;
    }
  }
  
  /**
    * @param oldPrefix old prefix path
    * @param newPrefix new Prefix path
    *
    * An auxiliary function used recursively by moveTo to modify paths in 
    * objects contained within this directory and its descendents.
    */

  protected synchronized ArrayList moveChildren(VPath oldPrefix, VPath newPrefix)
      throws OperationFailedException
  {
    ArrayList pathArray = new ArrayList();

    if (null == mChildren)
      return pathArray;

    for (int i=0;i<mChildren.size();i++)
    {
      RepoNodeVFileImpl child = (RepoNodeVFileImpl)mChildren.get(i);

      /**
       * Convert the old and new paths to VPaths so we operate on the last node
       * determine the containing directory and the new name
       */

      VPath oldp = new VPath("/" + child.getURI());

      VPath newPath = null;
      VPath newp = null;

      try
      {
        // The child's stored parent path has the old prefix swapped for the new one, and the
        // child's name is then appended, with a trailing slash for directories.
        newPath = new VPath(child.mPath);
        newPath = newPath.replacePathElements(oldPrefix, newPrefix);

        String end = "";
        if (child instanceof VFileDirectory)
          end = "/";

        String np = newPath.toString() + "/" + child.mName  + end;
        newp = new VPath(np);
      }
      catch (NotAllowedException e) { }

      // A subdirectory is recursed into with its own old and new paths as prefixes, and its
      // objects' records are added to this level's list.
      if (child instanceof LightRepoDirectory)
        pathArray.addAll(((LightRepoDirectory)child).moveChildren(oldp, newp));

      else
        pathArray.add(new RenamedChild((LightRepoObject)child, oldp, newp));

      // Change the paths for all the descendents - we do not change the names

      child.mPath = newPath.toString();
      child.mDirty = true;
      // Each child is re-keyed in the factory after its descendants, and is marked dirty so the
      // moved path is saved.
      mFactory.renameChild(oldp, newp);
    }

    return pathArray;
  }
}
