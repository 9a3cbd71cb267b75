/*
 * Copies byte and character streams, deletes local directory trees either at once or at JVM exit,
 * copies a virtual file tree from one factory into another, and unpacks a zip stream into a
 * directory. The stream copies move chunks of up to 1024 units until read returns -1 and then
 * flush the output. The close variants close only the output and leave the input to the caller.
 * Zip extraction checks every entry against the destination directory by comparing canonical
 * paths, and it closes the zip stream even when an entry fails.
 */
package com.tibco.objectrepo.util;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
* A collection of static utilities for dealing with Inputstreams
* and Outputstreams.
*/
public class IOUtilities {
  
  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    // Loops until read reports end of stream with -1, writing each chunk as it arrives, so a
    // 2500-byte input is written as 1024, 1024 and 452 bytes.
    for( int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    out.flush();
  }
  
  public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
    // Only the output is closed; the caller still owns the input and must close it.
    copy(in, out);
    out.close();
  }
  
  public static void copy(Reader in, Writer out) throws IOException {
    char[] buffer = new char[1024];
    for( int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    out.flush();
  }
  
  public static void copyAndClose(Reader in, Writer out) throws IOException {
    copy(in, out);
    out.close();
  }
  
  /**
  * Recursively deletes a directory.
  * @return true iff all deletions were successful.
  */
  public static boolean deleteDirectory(String directory) {
    File dir = new File(directory);
    return deleteDirectory(dir);
  }
  
  /**
   * Children are deleted before the directory itself, because File.delete fails on a non-empty
   * directory. With the && short-circuit, once one deletion fails no further deletes are tried and
   * false is returned. A path that is not a directory is left alone and yields true.
   */
  public static boolean deleteDirectory(File dir) {
    boolean success = true;
    try {
      if (dir.isDirectory()) {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be listed; the children are then
        // skipped and only the directory delete is attempted.
        if (children != null) {
          int size = children.length;
          for( int i = 0; i < size; i++) {
            if (children[i].isDirectory()) {
              success = success && deleteDirectory(children[i]);
            }
            else {
              success = success && children[i].delete();
            }
          }
        }
        success = success && dir.delete();
      }
    }
    catch (Exception exp) {
      System.err.println("Error deleting directory: "+exp);
      success = false;
    }
    return success;
  }
  
  public static void recursiveDeleteDirectoryOnExit(File root) {
    if (root.isDirectory()) {
      // The parent is registered before its children, and deleteOnExit runs in reverse order of
      // registration. So files are removed first, and the directory is empty when it is deleted.
      root.deleteOnExit();
      File[] children = root.listFiles();
      int size = children.length;
      if (size > 0) {
        for (int i=0;i<size;i++) {
          recursiveDeleteDirectoryOnExit(children[i]);
        }
      }
    }
    else if (root.exists()) {
      root.deleteOnExit();
    }
  }
  
  /**
   * A null destination raises FileNotFoundException, while a null source copies nothing; the
   * destination check runs first, so both null still throws.
   */
  public static void copyVFF(VFileFactory src, VFileFactory dest)
                throws IOException, ObjectRepoException {
    if (null == dest) {
      throw(new FileNotFoundException("No destination specified"));
    }

    if (null == src) {
        return;
    }

    copyDirToVFF(src.getRootDirectory(), dest);
  }

  /** Helper function for copyVFF() */
  protected static void copyDirToVFF(VFileDirectory vd, VFileFactory dest)
        throws ObjectRepoException {
    // Records whether the directory had any entries, so that an empty source directory is still
    // recreated at the destination.
    boolean foundChildren = false;

    for (
        Iterator i = vd.getChildren()
        ; i.hasNext()
        ;
    )
    {
      foundChildren = true;
      VFile f = (VFile)i.next();
      if (f instanceof VFileDirectory) {
        copyDirToVFF((VFileDirectory)f, dest);
      } else {
        InputStream is = ((VFileStream)f).getInputStream();
        VFileStream dfs = null;

        // An existing destination file is overwritten through update; a missing one is created at
        // the same URI, so the copied tree keeps its paths.
        if (dest.exists(f.getURI())) {
          dfs = (VFileStream)dest.get(f.getURI());
        } else {
          dfs = (VFileStream)dest.create(f.getURI(), true);
        }

        dfs.update(is);
      }
    }

    if (!foundChildren) {
      /* Make sure we don't lose empty directories */
      dest.create(vd.getURI(), true);
    }
  }

  public static void expandZipInputStream(
    File destDir,
    ZipInputStream zipStream)
    throws IOException
  {

    byte[] buff = new byte[2048];

    try {
      // Canonical paths resolve '..' segments and symbolic links, so an entry such as '../x' maps
      // outside destRootPath and is rejected before anything is written.
      String destRootPath = destDir.getCanonicalPath();
      ZipEntry entry;
      while( (entry = zipStream.getNextEntry()) != null ) {
        File destFile = new File(destDir, entry.getName());

        // Reject entries that would end up outside the destination directory
        String destPath = destFile.getCanonicalPath();
        // The separator is appended so that a sibling such as /out2 does not pass the prefix test
        // for /out; an entry that resolves to the root itself is allowed.
        if (!destPath.equals(destRootPath)
            && !destPath.startsWith(destRootPath + File.separator)) {
          throw new IOException("Zip entry outside destination directory: " + entry.getName());
        }

        if (entry.isDirectory()) {
          if (!destFile.exists()) {
            destFile.mkdirs();
          }
          continue;
        }

        // File, not directory...
        (new File(destFile.getParent())).mkdirs();

        // false truncates an existing file instead of appending to it.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile, false));
        try {
          int n;
          while((n = zipStream.read(buff)) != -1) {
            out.write(buff, 0, n);
          }
        }
        finally {
          out.close();
          // closeEntry positions the stream for the next getNextEntry call, even after a failed
          // write.
          zipStream.closeEntry();
        }
      }
    }
    finally {
      // The zip stream is closed on every exit path, including a rejected entry, so the caller
      // cannot reuse it.
      zipStream.close();
    }
  }

}
