/*
 * Copies VFile stream contents from a factory, a directory or an array of streams into a target
 * factory. The directory walks use an explicit stack: subdirectories are pushed and popped without
 * recursion, and only streams are copied, each created in the target with create(path, true) and
 * filled through copy(VFileStream, VFileStream). The variants differ only in how the target path
 * is chosen: the stream's own URI, that URI under a root directory, or the path relative to a
 * given root. clear deletes the direct children of a factory's root.
 */
package com.tibco.objectrepo.vfile.zipfile;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Stack;

/**
 * This class is intended for internal use only and may change or be removed at
 * any time.
 *
 * Contains useful utilities.
 *
 */
class VFileUtilities {
    /**
     * Directories are never created explicitly, so an empty directory in the source has no
     * counterpart in the target.
     */
    public static void copy(VFileFactory from, VFileFactory to) throws ObjectRepoException {
        // Copy one vfile factory to another.
        Stack<VFile> stack = new Stack<VFile>();
        stack.push(from.getRootDirectory());
        
        while(!stack.empty()){
            VFileDirectory dir = (VFileDirectory)stack.pop();
            for (Iterator i = dir.getChildren(); i.hasNext();){
                VFile child = (VFile)i.next();
                if (child instanceof VFileDirectory){
                    stack.push(child);
                    continue;
                } else if (child instanceof VFileStream){
                    final VFileStream oldStream = (VFileStream)child;
                    final VFileStream newStream = (VFileStream)to.create(oldStream.getURI(), true);
                    copy(oldStream, newStream);
                }
            }
        }
    }
    
    /**
     * The stream URI, without a leading slash, is joined to rootDir with exactly one '/'. For
     * example, "base" or "base/" with "/a/b.txt" both give "base/a/b.txt".
     */
    public static void copy(VFileFactory from, VFileFactory to, String rootDir) throws ObjectRepoException {
        // Copy one vfile factory to another, below the given root directory.
        Stack<VFile> stack = new Stack<VFile>();
        stack.push(from.getRootDirectory());
        
        while(!stack.empty()){
            VFileDirectory dir = (VFileDirectory)stack.pop();
            for (Iterator i = dir.getChildren(); i.hasNext();){
                VFile child = (VFile)i.next();
                if (child instanceof VFileDirectory){
                    stack.push(child);
                    continue;
                } else if (child instanceof VFileStream){
                    final VFileStream oldStream = (VFileStream)child;
                    String uri = oldStream.getURI();
                    if (uri.startsWith("/")) {
                        uri = uri.substring(1);
                    }
                    final String newName;
                    if (rootDir.endsWith("/")) {
                        newName = rootDir + uri;
                    } else {
                        newName = rootDir + "/" + uri;
                    }
                    final VFileStream newStream = (VFileStream)to.create(newName, true);
                    copy(oldStream, newStream);
                }
            }
        }
    }
    
    /**
     * Walks only the subtree under from, but each stream keeps its full URI in the target.
     */
    public static void copy(VFileDirectory from, VFileFactory to) throws ObjectRepoException {
        Stack<VFile> stack = new Stack<VFile>();
        stack.push(from);
        
        while(!stack.empty()){
            VFileDirectory dir = (VFileDirectory)stack.pop();
            for (Iterator i = dir.getChildren(); i.hasNext();){
                VFile child = (VFile)i.next();
                if (child instanceof VFileDirectory){
                    stack.push(child);
                    continue;
                } else if (child instanceof VFileStream){
                    final VFileStream oldStream = (VFileStream)child;
                    final VFileStream newStream = (VFileStream)to.create(oldStream.getURI(), true);
                    copy(oldStream, newStream);
                }
            }
        }
        
    }
    
    /**
     * Copies no directory structure; each stream is created under its own URI.
     */
    public static void copy(VFileStream[] from, VFileFactory to) throws ObjectRepoException {
        // Copy the given streams into another vfile factory under their own URIs
        for (VFileStream oldStream : from) {
            copy(oldStream, (VFileStream)to.create(oldStream.getURI(), true));
        }
    }
    
    /**
     * Each target path is the stream's VPath made relative to root's path with getPathRelativeTo,
     * then converted by getLocalPath.
     */
    public static void copy(VFileStream[] from, VFile root, VFileFactory to) throws ObjectRepoException {
        // Copy the given streams into another vfile factory, with paths relative to root
        final VPath rootPath = new VPath(root.getURI());
        for (VFileStream oldStream : from) {
            final VPath oldStreamPath = new VPath(oldStream.getURI());
            final VPath newStreamPath = oldStreamPath.getPathRelativeTo(rootPath);
            copy(oldStream, (VFileStream)to.create(newStreamPath.getLocalPath(), true));
        }
    }
    
    
    public static void copy(VFileDirectory from, VFile root, VFileFactory to) throws ObjectRepoException {
        Stack<VFile> stack = new Stack<VFile>();
        // root only sets the base for the relative paths; the walk starts at from.
        final VPath rootPath = new VPath(root.getURI());
        stack.push(from);
        
        while(!stack.empty()){
            VFileDirectory dir = (VFileDirectory)stack.pop();
            for (Iterator i = dir.getChildren(); i.hasNext();){
                VFile child = (VFile)i.next();
                if (child instanceof VFileDirectory){
                    stack.push(child);
                    continue;
                } else if (child instanceof VFileStream){
                    final VFileStream oldStream = (VFileStream)child;
                    final VPath oldStreamPath = new VPath(oldStream.getURI());
                    final VPath newStreamPath = oldStreamPath.getPathRelativeTo(rootPath);
                    copy(oldStream, (VFileStream)to.create(newStreamPath.getLocalPath(), true));
                }
            }
        }
    }
    
    
    /**
     * The source input stream is closed after update returns; an IOException on close becomes an
     * OperationFailedException with an empty path.
     */
    public static void copy(VFileStream from, VFileStream to) throws ObjectRepoException {
        final InputStream in=from.getInputStream();
        to.update(in);
        try {
            in.close();
        } catch (java.io.IOException oops) {
            throw new com.tibco.objectrepo.OperationFailedException("Could not close source stream","",oops);
        }
    }
    
    /**
     * The caller's stream is closed here, so it must not be used again after this call.
     */
    public static void copy(InputStream in, VFileStream to) throws ObjectRepoException {
        to.update(in);
        try {
            in.close();
        } catch (java.io.IOException oops) {
            throw new com.tibco.objectrepo.OperationFailedException("Could not close source stream","",oops);
        }
    }
    
    /**
     * Only the root's direct children are deleted; deleting each subtree is left to that child's
     * own delete().
     */
    public static void clear(VFileFactory facCopy) throws ObjectRepoException {
        VFileDirectory root=facCopy.getRootDirectory();
        for (Iterator i=root.getChildren();i.hasNext();) {
            VFile child=(VFile)i.next();
            child.delete();
        }
    }
    
}
