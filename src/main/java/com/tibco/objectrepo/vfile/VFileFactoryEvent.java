package com.tibco.objectrepo.vfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * VFileFactoryEvent is used to specify events for VFileFactories
 */
public class VFileFactoryEvent
  extends VFileEvent
{
  /**
    * Paths of added VFiles  (null if none).
    */
    protected Collection added;

   /**
    * Paths of updated VFiles (null if none).
    */
    protected Collection updated;

    /**
     * Paths of removedObjects VFiles (null if none).
     */
    protected Collection removed;
    
    /**
     * Paths of renamed VFiles (null if none).
     */
    protected Collection renamed;


    public VFileFactoryEvent( VFile vf,
                              long time,
                              int type )
    {
      // The collections start as null and are created only when a first entry is added.
      super(vf,time,type);
    }

   /**
    * Adds an object to the added list.
    */
    public void added( String uri )
    {
       // Creating the list lazily keeps null meaning "none", which the getters rely on. Duplicates
       // are kept as added.
       if (null==added)
       {
          added=new ArrayList();
       }
       added.add(uri);
    }

   /**
     * Adds an object to the updated list.
     */
    public void updated( String uri )
    {
       if (null==updated)
       {
          updated=new ArrayList();
       }
       updated.add( uri );
    }

   /**
    * Adds an object to the removed list.
    */
    public void removed( String uri )
    {
       if (null==removed)
       {
          removed=new ArrayList();
       }
       removed.add( uri );
    }

   /**
    * Adds an object to the renamed list.
    */
    public void renamed( String oldUri,
                         String newUri )
    {
       if (null==renamed)
       {
          renamed=new ArrayList();
       }
       // Each rename is stored as a two-element array: index 0 is the old URI and index 1 is the
       // new one.
       String[] a={oldUri,newUri};
       renamed.add(a);
    }

    public Iterator getAdded()
    {
          // Returns null rather than an empty iterator when nothing was added, so callers must
          // check for null.
          if (null==added)
          {
             return null;
          }
         return added.iterator();
      }

    public Iterator getUpdated()
    {
          if (null==updated)
          {
             return null;
          }
         return updated.iterator();
      }

    public Iterator getRemoved()
    {
          if (null==removed)
          {
             return null;
          }
         return removed.iterator();
      }

    /**
     * Each element is a String[2] holding the old and new URI.
     */
    public Iterator getRenamed()
    {
          if (null==renamed)
          {
             return null;
          }
         return renamed.iterator();
      }


}
