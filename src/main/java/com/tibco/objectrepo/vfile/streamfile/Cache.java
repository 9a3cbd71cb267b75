/*
 * Keeps the in-memory tree of BaseFileImpl objects, keyed by integer id. Id 0 is the root
 * directory, held in its own field; negative ids go to pendingFiles and positive ids to
 * savedFiles. Path lookups start at the root and walk down through each directory's cached
 * children array. Names are compared by identity when case sensitive, and with equalsIgnoreCase
 * otherwise. A separate set records the paths of renamed objects; a renamed directory also adds
 * every descendant it can list. All methods synchronize on the cache instance.
 */
package com.tibco.objectrepo.vfile.streamfile;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VPath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class represents the cache of file structures backed up by a transport
 */
class Cache {
    private HashMap pendingFiles; // entries with negative ids
    private HashMap savedFiles; // entries with positive ids

    /**
     * Initial capacity shared by both id maps.
     */
    static final int defaultCapacity = 217;
    
    private FileDirectory rootDirectory;
    /**
     * Holds VPaths rebuilt from toStringNoTrailingSlash, so a directory and its slash-less form
     * map to the same entry.
     */
    private HashSet renamedPaths;

    Cache() 
    {
        rootDirectory = null;        
        pendingFiles = new HashMap(defaultCapacity);
        savedFiles   = new HashMap(defaultCapacity);
        renamedPaths = new HashSet();
    }


    /**
     * Normalizes the path the same way markRenamed stores it, so a lookup finds what was added.
     */
    synchronized boolean wasRenamed(VPath path, boolean isCaseSensitive) {
    	String oldPathStr = path.toStringNoTrailingSlash(isCaseSensitive);
    	
    	VPath oldPath = new VPath(oldPathStr); 
    	
    	boolean wasRenamed = renamedPaths.contains(oldPath);

    	return wasRenamed;
    }
    
    synchronized void markRenamed(VFile file, boolean isCaseSenstive) {
    	VPath path;

    	// Load the VPath
    	if (file instanceof VFileDirectory) {
    		String uri = file.getURI();
    		// A directory URI ends in a slash; dropping the last character keys it the same way as
    		// its slash-less form.
    		path = new VPath(uri.substring(0, uri.length() - 1));
    	} else {
    		path = new VPath(file.getURI());
    	}
    	
    	// Stops here if the path is already marked, which also keeps a marked subtree from being
    	// walked again.
    	if (wasRenamed(path, isCaseSenstive)) return;
    	
    	String oldPathStr = path.toStringNoTrailingSlash(isCaseSenstive);
    	path = new VPath(oldPathStr); 
		renamedPaths.add(path);

		// Recursive add
		if (file instanceof VFileDirectory) {
			VFileDirectory collection = (VFileDirectory)file;
			
			Iterator childItr;
			try {
				childItr = collection.getChildren();
				while (childItr.hasNext()) {
					// Each child is marked under its own URI, and child directories recurse
					// further.
					markRenamed((VFile)childItr.next(),isCaseSenstive);
				}
			} catch (ObjectRepoException ex) {
				// children that cannot be listed are not marked
			}
		}
		
    }
    
    synchronized void clearRenamed() {
    	renamedPaths.clear();
    }
    
    /**
     *  Look up a cached file by path, keeping case sensitivity in mind.
     * 
     */
    synchronized BaseFileImpl get(VPath vpath, boolean forExists, boolean isCaseSensitive) {
    	BaseFileImpl file = null;
    	BaseFileImpl[] children;
    	String name;
    	
    	int depth = vpath.depth(); 
    	// The root has no path element to match, so a path of depth 0 or less never resolves; the
    	// root is reached through get(0).
    	if (0 >= depth) return null; 

    	BaseFileImpl currentAFile = rootDirectory;
    	
    	// Resolves one name per level. For "a/b/c" it finds "a" among the root's children, then
    	// "b" under it, then "c". A miss at any level breaks out and returns null. A plain file in
    	// the middle of the path also yields null, since file was reset to null for that level.
    	for (int i = 0; i < depth; i++) {
    		name = vpath.nameAt(i);
    		file = null;
       	
    		if (currentAFile instanceof FileDirectory) {
    			children = ((FileDirectory)currentAFile).getCachedChildren();
    			
    			if (null == children) break;
    			
    			// Names are interned, so a case sensitive lookup can compare by identity
    			if (isCaseSensitive) name = name.intern();
    			
    			// The children array may have trailing null slots, so the scan stops at the first
    			// null.
    			for (int j = 0; j < children.length && children[j] != null; ++j) {
    				
	    			if (isCaseSensitive) {
	    				if (children[j].getName() == name) {
	    					// With forExists set, a deleted child is skipped and the scan
	    					// continues, so a live child with the same name can still be found.
	    					if (!forExists || !children[j].isDeleted()) {
	    						file = children[j];
	    						break;
	    					}
	    				} 
	    			} else {
	    				if (children[j].getName().equalsIgnoreCase(name)) {
	    					if (!forExists || !children[j].isDeleted()) {
	    						file = children[j];
	    						break;
	    					}
	    				}
	    			}
    			}
    			
    			if (file == null) {
    				break;
    			}
    			
    			currentAFile = file;
    	    }
    	}
    	    	
    	return file;
    }

    /**
     * When excludedDeleted is true, an entry that is marked deleted is reported as absent.
     */
    synchronized BaseFileImpl get(int id, boolean excludedDeleted) {
        BaseFileImpl file = get(id);
        if (null == file) {
        	return null;
        } else if (!excludedDeleted || !file.isDeleted()) {
        	return file;
        } else {
        	return null;
    	}
    }
    
    synchronized BaseFileImpl get(int id) {
        // The id's sign picks the store: 0 is the root field, negative is pendingFiles and
        // positive is savedFiles.
        if (id == 0) { 
        	return this.rootDirectory;
        } else if (id < 0) {
            return (BaseFileImpl)pendingFiles.get(new Integer(id));
        } else {
            return (BaseFileImpl)savedFiles.get(new Integer(id));
        }
    }

    /**
     * adds or replaces a file/directory to the cache list
     */
    synchronized void add(BaseFileImpl file) {
    	if (file == null) 
    		return;
    	
        // An object with an id already in use replaces the earlier entry; id 0 replaces the root.
        if (file.getId() == 0) {
            this.rootDirectory = (FileDirectory) file;
        } else if ( file.getId() < 0 ) {
            this.pendingFiles.put(new Integer(file.getId()), file);
        } else {
            this.savedFiles.put(new Integer(file.getId()), file);
        }
    }
    
    /**
     * Removes the file from any cache that may contain it.
     */
    synchronized void remove( BaseFileImpl file ) {
    	if (file == null) 
    		return;
    	
    	if (file.getId() == 0) {
            this.rootDirectory = null;
        } else if ( file.getId() < 0 ) {
            this.pendingFiles.remove(new Integer(file.getId()));
        } else {
            this.savedFiles.remove(new Integer(file.getId()));
        }
    }
    
    synchronized void resync() {
        // Detaches every root child, scanning from the last slot down and skipping empty ones. It
        // then clears all map entries, which marks each one invalid. The root object itself stays
        // in place.
        BaseFileImpl children[] = rootDirectory.getCachedChildren();
        if ( children != null ) {
        	for ( int n = children.length - 1; n >= 0; n-- ) 
        	{
        		if ( children[n] != null ) 
        		{
        			rootDirectory.removeChild(children[n]);
        		}
        	}
        }
        this.clearEntries();
    }
    
    synchronized void destroy() {
    	if (rootDirectory != null) {
    		// Clearing the root invalidates it before every mapped entry is cleared, and the maps
    		// and rename set are then dropped.
    		rootDirectory.clear();
    	}
   		this.clearEntries();
    	pendingFiles = null;
    	savedFiles = null;
    	renamedPaths = null;
    }
    
    private synchronized void clearEntries() {
    	// An exception from any clear() ends the loop early, but the maps and the rename set are
    	// still emptied below.
    	try {
            Iterator iterator;

            iterator = pendingFiles.values().iterator();
            while (iterator.hasNext()) {
                BaseFileImpl file = (BaseFileImpl)iterator.next();
                file.clear();
            }

            iterator = savedFiles.values().iterator();
            while (iterator.hasNext()) {
                BaseFileImpl file = (BaseFileImpl)iterator.next();
                file.clear();
            }
    	} catch (Exception ex) {
    		// do nothing, we will free the memory anyway
    	}
    	
		pendingFiles.clear();
		savedFiles.clear();
		renamedPaths.clear();
    }

    /**
     * Prints name, id and parentId for each pending entry, then each saved entry, to standard
     * output; the root is not listed.
     */
    synchronized void listCache()
    {
    	Iterator iterator;
    	try {
    		iterator = pendingFiles.values().iterator();
           	while (iterator.hasNext())
           	{
           		BaseFileImpl file = (BaseFileImpl)iterator.next();
           		StringBuffer buff = new StringBuffer();
           		buff.append("name=");
           		buff.append(file.getName());
           		buff.append("  ");
           		buff.append("id=");
           		buff.append(file.getId());
           		buff.append(" ");
           		buff.append("parentId=");
           		buff.append(file.getParentId());

           		System.out.println(buff.toString());
           	}
           	
    		iterator = savedFiles.values().iterator();
           	while (iterator.hasNext())
           	{
           		BaseFileImpl file = (BaseFileImpl)iterator.next();
           		StringBuffer buff = new StringBuffer();
           		buff.append("name=");
           		buff.append(file.getName());
           		buff.append("  ");
           		buff.append("id=");
           		buff.append(file.getId());
           		buff.append(" ");
           		buff.append("parentId=");
           		buff.append(file.getParentId());

           		System.out.println(buff.toString());
           	}
    	} catch (Exception ex) {
    		// errors while listing are ignored
    	}
   }
    
}
