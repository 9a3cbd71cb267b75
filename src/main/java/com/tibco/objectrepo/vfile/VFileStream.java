package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.ObjectRepoException;

import java.io.InputStream;

/**
 * VFileStream provides information and operations for an
 * entry into a virtual file.
 */

public interface VFileStream
  extends VFile
{
   /**
    * getInputStream() provides an input stream to the VFile.
    * <P>
    * @return the underlying data stream.
    */
   public InputStream getInputStream()
      throws ObjectRepoException;
   
   /**
    * updates the entire streamed data for the managed object, even if you don't plan to read it.
    * <P>
    * @param is we put this (presumably) large chunk of data in the client... this represents the whole thing
    */
   public void update( InputStream is )
      throws ObjectRepoException;


   /**
    * getSize() provides the size of the VFile's stream.
    * <P>
    * Will return 0 if it has no data, or does not want to return the size.
    * Note this can provoke a measure of the store.
    * <P>
    * @return <ol>
    * <li>the number of bytes in the stream or
    * <li>0 if it has no data (but still exists) or it does not maintain a size; can be -1 if it does get the size of a stream,
    *  and the stream's size is not known.
    * </ol>
    */
   public long getSize() 
      throws ObjectRepoException;

   /**
    * The content type.
    */
   public String getType();       


}
