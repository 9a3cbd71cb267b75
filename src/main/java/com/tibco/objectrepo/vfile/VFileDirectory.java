package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.ObjectRepoException;

import java.util.Iterator;

/**
 * VFileDirectory provides information and operations for an
 * entry into a virtual file.
 */

public interface VFileDirectory
  extends VFile
{
   /**
    * getChildCount() provides the number of children.
    * <P>
    * @return the number of children under this directory.
    * Will return 0 if it has no children.
    */
   public int getChildCount()
      throws ObjectRepoException;

   /**
    * getChildren() allows you to iterate over the child VFiles
    * <P>
    * @return iterator to iterator over the VFile's children.  it will be null
    * if it has no children.
    */
   public Iterator getChildren()
      throws ObjectRepoException;

   /**
    * createChild() creates the named entry as a VFile.
    * <P>
    * @param name The relative path to the VFile.  If it already
    *        exists, will return that and ignore the type.
    *        Trailing slashes are ignored.
    * @param type The content type.
    * @return VFileStream created.
    */
   public VFileStream createChild( String name,
                                   String type )
      throws ObjectRepoException;

    /**
    * createDirectory() creates the named entry as a VFile of type directory.
    * <P>
    * @param name The relative path to the VFileDirectory.  If it already
    *        exists, will return that.
    *        Trailing slashes are ignored.
    * @return VFileDirectory created.
    */
   public VFileDirectory createDirectory( String name )
      throws ObjectRepoException;


}
