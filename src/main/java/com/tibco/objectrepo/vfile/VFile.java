package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.Iterator;
import java.util.Set;

/**
 * VFile provides information and operations for an
 * entry into a virtual file.
 */

public interface VFile
{
   /**
    * getProperty gets the current value of a given property
    * <P>
    * @param name the expanded name of the property
    * @return the current value of this property.
    */
   public Object getProperty( ExpandedName name );

   /**
    * setProperty sets a new value for a given property
    * <P>
    * @param name the expanded name of the property
    * @param value the object's new c value
    * @return the previous value of this property
    */
   public Object setProperty( ExpandedName name, 
                              Object value );

   /**
    * removeProperty removes a given property from the virtual file.
    * <P>
    * @param name the expanded name of the property
    * @return the previous value of this property
    */
   public Object removeProperty( ExpandedName name );

   /**
    * getPropertyNames gives you the ExpandedNames of the properties
    * available.  It is not allowed to return null.
    * @return the property names that can used for getProperty/setProperty.
    */
   public Set getPropertyNames();

   /**
    * getAllProperties gives you every property, including the entire hierarchy
    * of properties by giving each property a hierarchy name that indicates how
    * it was located.
    * @return an iterator over all properties.
    */
   public Iterator getAllProperties( );

   /**
    * getURI provides the URI to the VFile.
    * <P>
    * @return the URI to the VFile
    */
   public String getURI();

   /**
    * getFullURI provides the URI to the VFile including preceeding factory URI
    * <P>
    * @return the URI to the VFile including preceeding factory URI
    */
   public String getFullURI();

   /**
    * Changes the 'current' position of the VFile.
    * <P>
    * @param vPath The absolute VPath to move to.
    *        Illegal arguments produce an exception.
    *        VPaths to hierarchical descendents are not allowed.
    * @param force if true then it will override the name.
    * @exception OperationFailedException on canonical failure.
    */
   public void moveTo( String vPath, boolean force )
      throws ObjectRepoException;

   /**
    * Retreives the name of this VFile
    * <P>
    * @return the name of the VFile.  Never null;
    */
   public String getName();


   /**
    * Changes the URI name of the VFile without
    * affecting the 'current' position.
    * <P>
    * @param name the name to set, name src is allowed.
    * @exception OperationFailedException on canonical failure.
    */
   public void renameTo( String  name )
      throws ObjectRepoException;

   /**
    * Retreive the immediate parent of the VFile
    * <P>
    * @return the parent or NULL if none.
    * @exception OperationFailedException on canonical failure.
    */
   public VFileDirectory getParent( )
      throws ObjectRepoException;

   /**
    * Will delete the VFile both locally and in the repository.
    * Deletedness is an additional attribute of an object.
    * Internally all it does is set up for deletion by marking
    * the VFile as deleted and causes the parent to drop it from
    * it's collection of VFiles.
    * <B>WARNING</B> This does NOT delete children.  You must delete
    * children.  Deleting a parent does not delete its children.
    */
   public void delete();


   /**
    * This file's modification time as known by the server.
    */
   public long getModificationTime();

   /**
    * Setting the time affects the file's value in the actual repository.
    * @param modificationTime the time to update to.
    */
   public void setModificationTime(long modificationTime)
      throws ObjectRepoException;

    /**
     * Re-evaluates the (virtual/volatile) properties of the VFile.
     * Asking the file to re-access (over the network, or the file system,
     * or whereever the data source is) to synchronize the values.
     * Used for volatile data.
     * <P>
     * WARNING: it is dependent on the original virtual file system being 
     * rebuilt upto the child stream being refreshed.   The root is implied.
     */
    public void refresh();

   /**
    * isNew checks whether or not the file is new
    * <P>
    * @return true if the file is new or when it is modified but yet to refresh().
    */
   public boolean isNew();
   /**
    * isWritable checks whether or not the VFile can be written and latched as the 
    * current VFile.
    * <P>
    * @return true if the file is writeable and not yet deleted.
    */
   public boolean isWritable();

   /**
    * To see if any of the all properties are marked dirty.
    */
   public boolean isDirty();
  
    /**
     * To see if the VFile has been marked for deletion.
     */
    public boolean isDeleted();


   /**
    * Gets a VFileFactory to retrieve VFiles.
    * <P>
    * @return the VFileFactory used for this VFile. Never null.
    */
   public VFileFactory getFactory();

   /**
    * Avoids exceptions if not valid.
    * Normally a VFile.get is invalid when it does not exist
    * or it is referencing a deleted VFile.
    * @return true if valid.
    */
   public boolean isValid();


}
