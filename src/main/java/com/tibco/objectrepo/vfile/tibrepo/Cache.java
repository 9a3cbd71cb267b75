package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A cache of implementation objects, keyed both by id and by path.
 */
class Cache
{
  static RepoTraceType trace = new RepoTraceType("Repo_Cache");

  static 	{
    RepoTrace.register(trace);
  }
  
  static final int defaultSize = 217;

  protected class ObjectNodeAssoc
  {
    RepoObject mObj;
    ObjAssoc mAssoc;

    ObjectNodeAssoc(RepoObject o,ObjAssoc a)
    {
      mObj = o;
      mAssoc = a;
    }
  }

  private RepoDirectory rootDirectory;
  private HashMap implsById;
  private HashMap implsByPath;

  /**
   * Constructor - takes the repo node of the root directory
   * for this project.
   */

  public Cache(RepoVFileFactory factory, RepoNode root)
  {
    rootDirectory = new RepoDirectory(factory, root, false, "/");
    implsById = new HashMap(defaultSize);
    implsByPath = new HashMap(433);

    // The root is stored under id 0 and under the root node itself rather than a VPath; lookups
    // never reach these entries because get() returns rootDirectory directly for id 0 and depth 0.
    implsById.put(new Integer(0),rootDirectory);
    implsByPath.put(root,rootDirectory);
  }

  public Cache(LightRepoVFileFactory factory, RepoNode root)
  {
    rootDirectory = new LightRepoDirectory(factory, root, "/", false);
    implsById = new HashMap(defaultSize);
    implsByPath = new HashMap(433);

    implsById.put(new Integer(0),rootDirectory);
    implsByPath.put(root,rootDirectory);
  }

  /**
   * Getter for implementation objects keyed via a qualified
   * path.
   * @param path a fully qualified path.
   * @param mustExist whether the key object must exist of simply be in the cache.
   */

  synchronized RepoNodeVFileImpl get(VPath path, boolean mustExist)
  {
    if (null == path)
      return null;

    // A depth-0 path is answered without the map, so the root is found even though its path entry
    // is keyed by the node.
    if (path.depth() == 0)
      return rootDirectory;

    RepoNodeVFileImpl impl = (RepoNodeVFileImpl)implsByPath.get(path);

    // With mustExist, an entry that is still cached but marked deleted is reported as absent;
    // without it, the deleted entry is returned.
    if (mustExist && impl != null && impl.isDeleted())
      return null;
    else
      return impl;
  }
  
  /**
   * Getter for implementation objects keyed via an Integer
   * @param id the id of the object.
   * @param mustExist whether the key object must exist of simply be in the cache.
   */
  
  synchronized RepoNodeVFileImpl get(int id, boolean mustExist)
  {
    RepoNodeVFileImpl impl = get(id);
    if (impl == null)
      return null;
    else if (mustExist && impl.isDeleted())
      return null;
    else
      return impl;
  }

  /**
   * Getter for implementation objects keyed via an Integer
   * @param id the id of the object.
   */
  
  synchronized RepoNodeVFileImpl get(int id)
  {
    if (id == 0)
      return rootDirectory;

    return (RepoNodeVFileImpl)implsById.get(new Integer(id));
  }

  /**
   * Add an implementation object to the cache.
   * @param impl a RepoNodeVFileImpl to be inserted.
   */

  synchronized void add(RepoNodeVFileImpl impl)
  {
    // Integer.MAX_VALUE ids are never indexed by id, so such entries are reachable only by path,
    // and commitCache and rollbackCache never visit them.
    if (impl.getId() != Integer.MAX_VALUE)
      implsById.put(new Integer(impl.getId()),impl);
    // Path keys are "/" + URI, so a URI "a/b.x" is stored as "/a/b.x"; remove and commitCache must
    // build the same form or the entry is left behind.
    VPath p = new VPath("/" + impl.getURI());
    implsByPath.put(p, impl);
  }

  /**
   * Remove an implementation object from the cache.
   * @param impl a RepoNodeVFileImpl to be Removed.
   */

  synchronized void remove(RepoNodeVFileImpl impl)
  {
    if (impl.getId() != Integer.MAX_VALUE)
      implsById.remove(new Integer(impl.getId()));
    VPath p = new VPath("/" + impl.getURI());
    implsByPath.remove(p);
  }
  
  /**
   * Renames a directory or object entry in the cache (without renaming any of
   * the underlying nodes).
   * @param path the name of the existing directory or object impl in the cache. 
   * @param altPath the name to rename it to
   */
  
  synchronized void rename(VPath path, VPath altPath)
  {
    // Only this one key moves; entries for descendants keep their old paths unless the caller
    // renames them too.
    Object impl = implsByPath.get(path);
    if (null != impl)
    {
      implsByPath.remove(path);
      implsByPath.put(altPath, impl);
    }
  }

  /**
   * Remove all implementation objects from the cache.
   */

  synchronized void destroy()
  {
	  // The root is cleared separately because it may not be reached through the id map.
	  rootDirectory.clear();
	  try {
		  Collection c = implsById.values();
		  for (Iterator i = c.iterator();i.hasNext();)
		  {
			  RepoNodeVFileImpl impl = (RepoNodeVFileImpl)i.next();
			  impl.clear();
		  }
	  } catch (Exception e) { }
	  implsById.clear();
	  implsByPath.clear();
	  
	  // After destroy the maps are null, so any later get, add or commit on this cache throws
	  // NullPointerException.
	  implsById = implsByPath = null;
  }

  /**
   * Navigate through the cache, for all objects that are dirty or deleted,
   * attempt to commit them to the repo.
   */
  
  synchronized void commitCache(long time) throws RepoException
  {
    // Any exception stops the commit partway and is thrown to the caller, so some objects may be
    // saved and others left dirty.
    try
    {
      Iterator i = implsById.values().iterator();
      ArrayList removeList = new ArrayList();

      /* All directories are processed first. Deleted directories are
       * removed from the caches here.
       */
      
      while (i.hasNext())
      {
        RepoNodeVFileImpl impl = (RepoNodeVFileImpl)i.next();
        if (!(impl instanceof VFileDirectory))
          continue;

        // Deleted directories are unlinked from their parent and dropped from the path map now;
        // their ids are collected and removed only after the loop, because removing while
        // iterating the values view would break the iterator.
        if (impl.isDeleted())
        {
          try
          {
            VFileDirectory parent = impl.getParent();
            if (null != parent)
            {
              if (parent instanceof RepoDirectory)
                ((RepoDirectory)parent).removeChild(impl);
         
              else if( parent instanceof RepoGVDirectory)
                ((RepoGVDirectory)parent).removeChild(impl);
            }
          } 
          catch (NotFoundException e)
          {
          }
          removeList.add(new Integer(impl.getId()));
          implsByPath.remove(new VPath("/" + impl.getURI()));
          // Marking the impl invalid makes later operations on it refuse or return early.
          impl.mValid = false;
        }
        else if (impl.isDirty())
          impl.mDirty = false;
      }

      /* Go back over the list, removing object that may have been deleted
       * above.
       */

      for (int j=0;j < removeList.size();j++)
        implsById.remove(removeList.get(j));

      removeList.clear();
      
      /* A local list that holds all the Associations that need
       * to be saved later.
       */
      
      ArrayList simpleAssoc = new ArrayList();
      // This pass saves only "aeschema" objects, so a schema change is known before any
      // adapter-type object is saved in the next pass.
      i = implsById.values().iterator();
      boolean adapterDirty = false;

      while (i.hasNext())
      {
        RepoNodeVFileImpl impl = (RepoNodeVFileImpl)i.next();
        if (!(impl instanceof RepoObject))
          continue;

        //  Schemas are saved before the other objects
        
        if (((RepoObject)impl).getType().equals("aeschema"))
        {
          if (impl.isDirty())
          {
            adapterDirty = true;
            
            if (!impl.isDeleted())
            {
              Assoc data = ((RepoObject)impl).save();
              // Associations with missing references are kept and saved at the very end, after
              // every object in this commit has been saved and can be referenced.
              if (((RepoObject)impl).mHasMissingRefs)
                if (data instanceof ObjAssoc)
                  simpleAssoc.add(new ObjectNodeAssoc((RepoObject)impl,(ObjAssoc)data));
              impl.mDirty = false;
            }
          }
        }
        else if (!impl.isDirty())
            ((RepoObject)impl).getInputStream();
      }

      /* If a schema has changed, mark the adapter type objects
       * as dirty so that they are saved too. As above, deletions are dealt with
       * immediately.
       */

      i = implsById.values().iterator();
      
      while (i.hasNext())
      {
        RepoNodeVFileImpl impl = (RepoNodeVFileImpl)i.next();
        if (!(impl instanceof RepoObject))
          continue;
 
        // Any dirty schema forces every adapter-type object to be saved in this pass as well.
        impl.mDirty = impl.mDirty || (adapterDirty && ((RepoObject)impl).mIsAdapterType);

        if (impl.isDeleted())
        {
          try
          {
            VFileDirectory parent = impl.getParent();
            if (null != parent)
            {
              if (parent instanceof RepoDirectory)
                ((RepoDirectory)parent).removeChild(impl);
         
              else if( parent instanceof RepoGVDirectory)
                ((RepoGVDirectory)parent).removeChild(impl);
            }
          } 
          catch (NotFoundException e)
          {
          }
          removeList.add(new Integer(impl.getId()));
          implsByPath.remove(new VPath("/" + impl.getURI()));
          impl.mValid = false;
        }
        else if (impl.isDirty() && impl instanceof RepoObject)
        {
          Assoc data = ((RepoObject)impl).save();
          if (((RepoObject)impl).mHasMissingRefs)
            if (data instanceof ObjAssoc)
                      simpleAssoc.add(new ObjectNodeAssoc((RepoObject)impl,(ObjAssoc)data));
          
          impl.mDirty = false;
        }       
      }

      for (int j=0;j < removeList.size();j++)
        implsById.remove(removeList.get(j));

      i = simpleAssoc.iterator();
      
      while (i.hasNext())
      {
        ObjectNodeAssoc ona =  (ObjectNodeAssoc)i.next();
        // Deferred associations are saved last so that their targets, written above, already exist
        // in the repository.
        ona.mAssoc.save(rootDirectory.mFactory.getClient(), ona.mObj);
      }
      simpleAssoc = null;
    } catch (Exception e) { 
    	if (trace.on)
    		trace.trace("Unexpected exception" + e);
    	if (e instanceof RepoException)
    		throw (RepoException)e;
    	throw new OperationFailedException("Commit of the cache failed", e);
    }
  }

  /**
   * Navigate through the cache, any objects that have been modified are
   * reloaded and deletion marks are cleared.
   */
  
  synchronized void rollbackCache()
  {
    try
    {
      // Directories only lose their flags; no content is reloaded for them.
      Iterator i = implsById.values().iterator();      
  
      while (i.hasNext())
      {
        RepoNodeVFileImpl impl = (RepoNodeVFileImpl)i.next();        
        if (impl instanceof VFileDirectory)
        {
          impl.mDirty = false;
          impl.mDeleted = false;        	
        }  
      }

      i = implsById.values().iterator();      
      
      while (i.hasNext())
      {
        RepoNodeVFileImpl impl = (RepoNodeVFileImpl)i.next();        
        if (impl instanceof RepoObject)
        {
        	// Only dirty objects are reloaded from the repository; update(null) discards the local
        	// changes. Any exception ends the rollback silently.
        	if (impl.mDirty)
        		((RepoObject)impl).update(null);
          impl.mDeleted = false;        	
        }  
      }      
    } catch (Exception e) { }
  }

}
