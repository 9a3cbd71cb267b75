package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A VFileFactoryRegistry provides retrieving a vfile factory given a URI.
 * <P>A registry that indicates the namespaces a provider is responsible for.
 */
public class VFileFactoryRegistry
{

    /**
     * Maps factory URIs to their factories.
     * Don't put sub-directories in here.
     */
    protected HashMap mMapping;

    /**
     * Constructor.
     */
    public VFileFactoryRegistry()
    {
       this.mMapping = new HashMap();
    }


    /**
     * retrieve determines what vf factory to use from a given URI.
     * <P>
     * @param vfURI the URI to use to determine the virutal file factory.
     * @param vfurl not used.
     * @return the vf factory to use, or NULL if none is registered.
     * @see #resolve
     */
    public synchronized VFileFactory retrieve( String vfURI,
                                  Object vfurl )
    {
        // An exact URI match wins. Only if there is none is each registered URI tested as an
        // ancestor of vfURI.
        VFileFactory vff = (VFileFactory) mMapping.get( vfURI );
        if(vff == null) {
            // check if the vfURI is a child of some other factory URI
            VPath path = new VPath(vfURI);
            Iterator it = mMapping.keySet().iterator();
            String candidate;
            VPath tmppath;
            // The loop stops at the first ancestor found. HashMap iteration order is unspecified,
            // so if several registered URIs are ancestors, which one is picked is not fixed.
            while(it.hasNext() && null == vff) {
                candidate = (String) it.next();
                tmppath = new VPath(candidate);
                try {
                    if(path.isDescendentOf(tmppath)) {
                        vff = (VFileFactory) mMapping.get(candidate);
                    }
                } catch ( NotAllowedException nae ) {
                    /* This part of the code should not be executed. */
                }
            }
        }
        return vff;
    }

    /**
     * retrieve determines what vf factory to use from a given URI,
     * ignoring case when matching descendent paths.
     * <P>
     * @param vfURI the URI to use to determine the virutal file factory.
     * @return the vf factory to use, or NULL if none is registered.
     * @see #resolve
     */

    public synchronized VFileFactory retrieveIgnoreCase( String vfURI )
    {
        // Only the descendant check ignores case; the exact lookup here is still case-sensitive.
        VFileFactory vff = (VFileFactory) mMapping.get( vfURI );
        if(vff == null) {
            // check if the vfURI is a child of some other factory URI
            VPath path = new VPath(vfURI);
            Iterator it = mMapping.keySet().iterator();
            String candidate;
            VPath tmppath;
            while(it.hasNext() && null == vff) {
                candidate = (String) it.next();
                tmppath = new VPath(candidate);
                try {
                    if(path.isDescendentOfIgnoreCase(tmppath)) {
                        vff = (VFileFactory) mMapping.get(candidate);
                    }
                } catch ( NotAllowedException nae ) {
                    /* This part of the code should not be executed. */
                }
            }
        }
        return vff;
    }
   
   /**
    * resolves a URI locating the factory as well using the relative path.
    * <P>
    * @throws OperationFailedException if no factory for this path can be found.
    * @see #retrieve(String,Object)
    */
    public VFile resolve( String vfURI,
                          Object vfurl )
       throws OperationFailedException,ObjectRepoException
    {
      VFileFactory vff=retrieve(vfURI,vfurl);
      if (null!=vff)
      {
         // Strips the factory's URI off the front, so the factory receives a path relative to its
         // own root.
         VPath path=new VPath(vfURI).getProjectPath(new VPath(vff.getURI()));
         return vff.get( path.toString() );
      }
      else
      {
         throw new OperationFailedException(
                     vfURI,
                     "Factory not found" );
      }
    }
   

    public boolean hasMapping( VFileFactory vff )
    {
       if (null==vff)
       {
          return false;
       }
       String uri=vff.getURI();
       VFileFactory vffS=(VFileFactory)mMapping.get( uri );
       // Compares identity, so an equal but different factory registered under the same URI gives
       // false.
       return vffS==vff;
    }

    public Iterator getAllFactories()
    {
       // This is a live view of the map, not a copy, and it is read without the lock used by
       // register and unregister.
       return mMapping.values().iterator(); 
    }

    /**
     * Registers the VFileFactory under its URI.
     */
    protected synchronized void registerFactory( VFileFactory vff  )
       throws OperationFailedException
    {
      String uri=vff.getURI();
      // A second factory with the same URI replaces the first.
      mMapping.put(
             uri.intern(),
             vff );

    }

   /**
    * Unregisters the VFileFactory if it is the one registered under its URI.
    */
    protected synchronized void unregisterFactory( VFileFactory vff  )
    {
      String uri=vff.getURI();
      VFileFactory vffS=(VFileFactory)mMapping.get( uri );      
      // Removes the entry only if this exact instance is still registered, so a factory that was
      // replaced cannot unregister its successor.
      if (vffS==vff)
      {
         mMapping.remove( uri );
      }
    }

   protected Set getAllMappings()
   {
      return mMapping.entrySet();
   }

}
