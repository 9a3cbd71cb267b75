package com.tibco.objectrepo.util;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Stack;

/**
* Static utilities for VFileFactory.
*
*/
public class VFUtils {

  /**
  * Recursively copies VFileFactory's contents.
  */
  public static void copy(VFileFactory src, VFileFactory dest) throws ObjectRepoException {
    Stack dirs = new Stack();
    dirs.push(src.getRootDirectory());
    // Directories are kept on a stack and walked depth-first without recursion. Only file streams
    // are copied, so empty directories do not appear in the destination.
    while( ! dirs.empty() ) {
      VFileDirectory dir = (VFileDirectory) dirs.pop();
      Iterator i = dir.getChildren();
      while(i.hasNext()) {
        VFile child = (VFile) i.next();
        if (child instanceof VFileDirectory) {
          dirs.push(child);
        }
        else if(child instanceof VFileStream) {
          VFileStream ch = (VFileStream) child;
          // The destination stream is created or replaced at the same URI as in the source.
          copy(ch, (VFileStream) dest.create(ch.getURI(), true));
        }
      }
    }
  }

  /**
  * Recursively copies VFileFactory's contents under the given
  * destination root path.
  */
  public static void copy(VFileFactory src, VFileFactory dest, String destRoot)
    throws ObjectRepoException
  {
    Stack dirs = new Stack();
    dirs.push(src.getRootDirectory());
    while (!dirs.empty()) {
      VFileDirectory dir = (VFileDirectory)dirs.pop();
      Iterator i = dir.getChildren();

      while (i.hasNext()) {
        VFile child = (VFile)i.next();

        if (child instanceof VFileDirectory) {
          dirs.push(child);
        } else if (child instanceof VFileStream) {
          VFileStream ch = (VFileStream)child;
          String chURI = ch.getURI();

          // The leading slash is dropped, and exactly one slash is placed between destRoot and the
          // path. For example, destRoot "a" and "/b/c" give "a/b/c", and destRoot "a/" gives the
          // same result.
          if (chURI.startsWith("/")) {
            chURI = chURI.substring(1);
          }

          String newURI;

          if (destRoot.endsWith("/")) {
            newURI = destRoot + chURI;
          } else {
            newURI = destRoot + "/" + chURI;
          }

          copy(ch, (VFileStream) dest.create(newURI, true));
        }
      }
    }
  }

  /**
  * Copies the contents of a VFileDirectory tree to a VFileFactory.
  */
  public static void copy(VFileDirectory src, VFileFactory dest) throws ObjectRepoException {
    Stack dirs = new Stack();
    dirs.push(src);

    while( ! dirs.empty() ) {
      VFileDirectory dir = (VFileDirectory) dirs.pop();
      Iterator i = dir.getChildren();
      while(i.hasNext()) {
        VFile child = (VFile) i.next();

        if (child instanceof VFileDirectory) {
          dirs.push(child);
        }
        else if(child instanceof VFileStream) {
          VFileStream ch = (VFileStream) child;
          copy(ch, (VFileStream) dest.create(ch.getURI(), true));
        }
      }
    }
  }

  /**
  * Copies the array of VFileStream's into the specified VF.
  *
  * @param src is the array of VFileStream to copy.
  * @param dest is the destination VFileFactory.
  */
  public static void copy(VFileStream[] src, VFileFactory dest) throws ObjectRepoException {
    for(int i=0; i < src.length; i++) {
      VFileStream ch = src[i];
      copy(ch, (VFileStream) dest.create(ch.getURI(), true));
    }
  }

  /**
  * Copies the array VFileStream's into the specified VF.
  * Note that in this method the paths of src are taken relative to the VFile
  * specified destRoot.
  *
  * @param src is the array of VFileStream to copy.
  * @param destRoot is the VFile that is to be the root.
  * @param dest is the destination VFileFactory.
  */
  public static void copy(VFileStream[] src, VFile destRoot, VFileFactory dest) throws ObjectRepoException {
    VPath root = new VPath(destRoot.getURI());
    for(int i=0; i < src.length; i++) {
      VFileStream ch = src[i];
      // The destination path is the source URI relative to destRoot. For example, "/r/x/y" under a
      // root of "/r" maps to the path "x/y".
      String u = new VPath(ch.getURI()).getPathRelativeTo(root).getLocalPath();
      copy(ch, (VFileStream) dest.create(u, true));
    }
  }

  /**
  * Copies the contents of a VFileDirectory tree to a VFileFactory,
  * with paths taken relative to the specified VFile.
  *
  */
  public static void copy(VFileDirectory src, VFile destRoot, VFileFactory dest) throws ObjectRepoException {
    Stack dirs = new Stack();
    VPath root = new VPath(destRoot.getURI());
    dirs.push(src);
    while( ! dirs.empty() ) {
      VFileDirectory dir = (VFileDirectory) dirs.pop();
      Iterator i = dir.getChildren();
      while(i.hasNext()) {
        VFile child = (VFile) i.next();
        if (child instanceof VFileDirectory) {
          dirs.push(child);
        }
        else if(child instanceof VFileStream) {
          VFileStream ch = (VFileStream) child;
          String u = new VPath(ch.getURI()).getPathRelativeTo(root).getLocalPath();
          copy(ch, (VFileStream) dest.create(u, true));
        }
      }
    }
  }

  /**
  * Helper function that copies the source VFile's contents
  * into the destination VFile.
  */
  public static void copy(VFileStream src, VFileStream dest) throws ObjectRepoException {
    InputStream is = src.getInputStream();
    // If update throws, the source stream is not closed.
    dest.update(is);
    try {
      is.close();
    }
    catch(IOException ioe) {
      throw(new OperationFailedException("Could not close source stream", "", ioe));
    }
  }

  /**
  * Helper function that copies the contents of the InputStream
  * into the destination VFile.
  */
  public static void copy(InputStream src, VFileStream dest)
    throws ObjectRepoException
  {
    dest.update(src);
    try {
      src.close();
    }
    catch (IOException ioe) {
      throw(new OperationFailedException("Could not close source stream", "", ioe));
    }
  }

  /**
  * Deletes all files and directories in the VFileFactory; doesn't remove
  * its root.
  */
  public static void clear(VFileFactory vf) throws ObjectRepoException {
    VFileDirectory root = vf.getRootDirectory();
    // Only the top-level children are deleted directly; removing their contents is left to each
    // delete call.
    for(Iterator i = root.getChildren(); i.hasNext(); ) {
      VFile vfr = (VFile) i.next();
      vfr.delete();
    }
  }
}
