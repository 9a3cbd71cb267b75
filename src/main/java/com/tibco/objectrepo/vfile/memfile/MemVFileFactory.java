package com.tibco.objectrepo.vfile.memfile;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.SessionId;
import com.tibco.objectrepo.vfile.User;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileListener;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.util.StringUtilities;

import java.util.ArrayList;

/**
 * An in-memory VFileFactory; all files live in a tree under one root directory and are lost once
 * the factory is destroyed.
 */
public class MemVFileFactory implements VFileFactory {

	
    /**
     * Constructor. Create a VFileFactory for a defined scope.
     */
    public MemVFileFactory() {
		name = ""+System.currentTimeMillis();
        rootDirectory = new RootMemVFileDirectory(this);
        listeners = new ArrayList(0);
    }
    
    
    public String getName() {
    	return name;
    }
    public void setName(String newValue) {
    	name = newValue;
    }
    private String name;

    /**
     * Returns the URI that represents this vfile factory ie mem:///name
     * @return   java.lang.String
     */
    public String getURI() {
        // Changing the name with setName also changes this URI, and full paths that used the old
        // prefix stop matching it.
        return "mem:///"+name;
    }

    /**
     * @return the VFile from the path specified in the path. return null if it does not exist.
     */
    public VFile get(VPath vpath) throws ObjectRepoException {
    	return this.get( vpath.getLocalPath() );
    }
    
    public boolean existsPersistently(String URI) {
    	return false;
    }

    /**
     * Returns the VFile from the path specified in the path. return null if it does not exist.
     * @param path IN
     * @return   com.tibco.objectrepo.vfile.VFile
     */
    public VFile get(String path) throws ObjectRepoException {
        return get(path,false);
    }

    /**
     * Returns the VFile from the path specified in the path. If the file is not found
     * and the param <code> canCreateNew</code> is true, a NotFoundException is thrown;
     * otherwise null is returned.
     * @param path IN
     * @return   com.tibco.objectrepo.vfile.VFile
     */
    public VFile get(String path, boolean canCreateNew) throws ObjectRepoException {
        VFile found = null;
        String myURI = getURI();

        if (path.startsWith(myURI)) {
            int len = myURI.length();
            if (myURI.endsWith("/")) {
                len--;
            }
            path = path.substring(len);
        }

        // Relative paths are treated as rooted, e.g. "a/b" becomes "/a/b".
        if (!path.startsWith("/")) {
            path = "/"+path;
        }

	    // strip any anchor
	    if (path.indexOf("#")>0) {
			// An anchor at index 0 is not stripped, because the check requires a position greater
			// than zero.
			path = path.substring(0,path.indexOf("#"));
	    }
        
       // if path equals "/" or "" then return the root
       if (path.equals("/")) {
            // The empty path also reaches this point, because it was turned into "/" above.
            return rootDirectory;
       }

		// parse the path
        String[] pathElements = this.splitPath(path); 
        if (null==pathElements || pathElements.length==0) {
        	return null;
        }
		String[] parentPathElements = this.withoutLast(pathElements); 
		String lastPart = this.lastPart(pathElements);
		  
        try {
			// parse all the parent path elements to get directories
			MemVFileDirectory parentDirectory = this.resolveDirectory(parentPathElements, false);
				
			// all parent directories have been resolved, now we can do a lookup on the last part.
			if (null!=parentDirectory) {	
				VFile possibleChild = parentDirectory.getChild( lastPart );
				if ( null != possibleChild ) {
					found = possibleChild;
				}
			}

		} catch (ObjectRepoException ore) {
		    throw ore;
		} catch (Exception e) {
            // Unchecked failures, including a non-directory in the middle of the path, are wrapped
            // as OperationFailedException.
            throw new OperationFailedException("get failed", path, e );
		}
		
		// Despite its name, canCreateNew turns a missing file into a NotFoundException instead of
		// a null result.
		if (null == found && canCreateNew) {
			throw new NotFoundException(path + " was not found in the memory vfile factory");
		}

		
        return found;
    }

	
     // *************************************************************************
    // VPath method for readability
    // *************************************************************************
    
    /**
     * Use the StringUtilities rather than StringTokenizer to create the path parts
     * that we will need for recursion. No VPath here...
     * it will simplify the code a bit.
     */
	private String[] splitPath(String path) {
		if (null==path) {
			throw new IllegalArgumentException("bad path: "+path);
		}
		return StringUtilities.split(path, "/");
	}
	
	/**
	 * Returns the last part of the param pathElements, or null if no element exists.
	 */
	private String lastPart(String[] pathElements) {
		String lastPart = null;
	    if (null!=pathElements && pathElements.length>0) {
	    	lastPart = pathElements[pathElements.length-1];
	    }
	    return lastPart;
	}

	/**
	 * return the array without the last element. return empty if one element or empty.
	 */
	private String[] withoutLast(String[] pathElements) {
		// With one element the result is empty; with none the length would be -1, so an empty
		// array is used instead.
		int possibleLength = pathElements.length-1;
		String[] newElements = null;
		if (possibleLength<0) {
			newElements = new String[0];
		} else {
			newElements = new String[possibleLength];
			System.arraycopy(pathElements, 0, newElements, 0, possibleLength);
		}
		return newElements;
	}
	
	/**
	 * try to resolve the directory with the array of strings (path elements)
	 */
	private MemVFileDirectory resolveDirectory(String[] pathElements, boolean createPathElements) throws Exception {
	    VFile current = null;
	    MemVFileDirectory lastDirResolved = rootDirectory; 
	    String currentElement = null;
	    
	    for (int i=0; i<pathElements.length; i++) {
	        currentElement = pathElements[i];
	        // Empty segments from a leading, doubled or trailing slash are skipped, so "/a//b/"
	        // resolves like "/a/b".
	        if (null == currentElement || currentElement.equals("")) {
	            continue;
	        }
	        // Once a segment is missing, the whole path resolves to null.
	        if (lastDirResolved==null) {
	            return null;
	        } 
	        current = lastDirResolved.getChild(currentElement);
	        if (current==null && createPathElements ) {
	            // Missing segments are created as directories only when requested.
	            current = lastDirResolved.createDirectory( currentElement );
	        }
	        
	        if (current instanceof MemVFileDirectory ) {
	            lastDirResolved = (MemVFileDirectory)current; 
	        } else {
				if ( null != current ) {
					// A stream in the middle of the path is an error and is not the same as a
					// missing segment.
					throw new IllegalArgumentException( "found a non dir in the path specification: "+currentElement);
				}
				lastDirResolved = null;
	        }
	    }
	    return lastDirResolved;
	}

    /**
     * Creates a VFile of the correct type based on the path: a directory if the path
     * ends with "/", a stream otherwise.
     * @param path IN
     * @param createPath IN whether missing parent directories are created.
     * @return the new virtual file
     */
    public VFile create(String path, boolean createPath) throws ObjectRepoException {
        VFile currentElement = null;
		String myURI = getURI();
		String searchPath = path;
		
        // The same prefix stripping as in get, so full URIs and local paths are both accepted.
        if (searchPath.startsWith(myURI)) {
            int len = myURI.length();
            if (myURI.endsWith("/")) {
                len--;
            }
            searchPath = searchPath.substring(len);
        }

		if (!searchPath.startsWith("/")) {
			searchPath = "/" + searchPath;
		}

		// parse the path
	    String[] pathElements = this.splitPath(searchPath);		
		String[] parentPathElements = this.withoutLast(pathElements); 
		
	    try {
	    	
		    // resolve the parent directory, creating it if required.
		    MemVFileDirectory lastDirResolved = this.resolveDirectory(parentPathElements, createPath);
	            
		    if (lastDirResolved==null) {
	            // Reached when a parent is missing and createPath is false.
	            throw new NotFoundException("One of the ancester not found");
	        }
		    
		    // we have the last dir element so that we can now do a create.
		    String lastPart = this.lastPart(pathElements);
		    // A trailing slash selects a directory; otherwise a stream is created.
		    if (!searchPath.endsWith("/")) {
		    	String type = null;
		    	// The type is the text after the last dot, e.g. "x.tar.gz" gives "gz"; a leading
		    	// dot such as ".rc" gives no type.
		    	if ( lastPart.indexOf(".")>0 ) {
		    		type = lastPart.substring(lastPart.lastIndexOf(".")+1);
		    	}
		    	currentElement = (VFile)lastDirResolved.createChild(lastPart, type);
		    } else {
		    	currentElement = (VFile)lastDirResolved.createDirectory(lastPart);
		    }
		    
	    } catch (ObjectRepoException ore) {
	        throw ore;
	    } catch (IllegalArgumentException iae) {
	        // Duplicate directory names and non-directories in the path are reported as
	        // NotAllowedException.
	        throw new NotAllowedException( iae.getMessage(), searchPath, iae );
	    } catch (Exception e) {
	        throw new OperationFailedException( "Creation failed", searchPath, e);
	    }
	    return currentElement;
    }

    /**
     * Delete the element given <code>path.</code>
     */
    public void delete(String vpath) throws ObjectRepoException {
		// A missing path makes get return null, so the following call throws NullPointerException.
		VFile file = this.get(vpath);  // if not found, nullpointer exception
		file.delete();
	}
    
    /**
     * Return true if the element exists, false otherwise. Do a not loaded test.
     */
    public boolean exists(String path) throws ObjectRepoException {
		return null != this.get( path );
	}
	
    public boolean isReadable(String path) throws ObjectRepoException {
        // Everything that exists is readable; there are no access checks.
        return this.exists( path );
    }

    /**
     * Returns the session id.
     * @return   SessionId
     */
    public SessionId getSessionId() {
        return sessionId;
    }

    /**
     * Sets the session id.
     * If the session is not supported right now, just store it.
     * @param value IN the new session id.
     */
    public void setSessionId(SessionId value) {
        sessionId = value;
    }

    /**
     * Returns the currently registered USer.
     * @return   User
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the currently registered User.
     * @param user IN The new user.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the root directory.
     * 
     * @returns tha root directory for this scope.
     */
    public VFileDirectory getRootDirectory() {
        if (rootDirectory==null) {
            // Includes the stack trace captured in destroy, so the error shows where the factory
            // was destroyed.
            throw new RuntimeException("VFileFactory already destroyed", destroyedHere);
        }
		return rootDirectory;
    }

    /**
     * Destroys the factory removing all local VFiles from memory.
     * After this call the factory has null root as dir.
     */
    public void destroy() {
        // Records where destroy was called so later use of the root can report it.
        destroyedHere = new RuntimeException("Destroyed here");
        rootDirectory = null;
        // Listeners are dropped, so no events fire after destroy until a new listener is added.
        if ( null != listeners) {
            listeners.clear();
        }
        listeners = null;
        sessionId = null;
        user = null;
    }

    /**
     * A listener can be registered and will be used to listen to VFile events.
     */
    public synchronized void addVFileListener(VFileListener listener) {
        if ( null == listeners) {
            listeners = new ArrayList(1);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener from the factory.
     * @param listener IN the listener to be removed.
     */
    public void removeVFileListener(VFileListener listener) {
    	if (this.listeners!=null) { 	    
      	    // synchronize on the list while removing
            synchronized ( this.listeners ) {
        	    this.listeners.remove(listener);
        	    // The list is set to null when it becomes empty; addVFileListener creates it again
        	    // when needed.
        	    if (listeners.isEmpty())
        	        this.listeners = null;
            }
    	}
    }

    /**
     * fire an added event
     */
    public void notifyAdded( VFileEvent event ) {
        if (null == listeners) {
            return;
        }
        // Listeners run synchronously on the caller's thread, in the order they were registered.
        ArrayList snapshot = new ArrayList(listeners);
        int max = snapshot.size();
        for ( int i=0 ; i < max; i++) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            listener.singleEvent(event, null, null);
        }
    }

    /**
     * fire a changed event
     */
    public void notifyChanged( VFileEvent event ) {
        if (null == listeners) {
            return;
        }
        ArrayList snapshot = new ArrayList(listeners);
        int max = snapshot.size();
        for ( int i=0 ; i < max; i++) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            listener.singleEvent(event, null, null);
        }
    }

	/**
	 * fire a rename event 
	 * @param event the event
	 * @param fromUri the oldURI
	 * @param toUri the newURI
	 */
	public void notifyRenamed( VFileEvent event, String fromUri, String toUri ) {
        // Only this overload passes the old and new URIs on to the listeners.
        if (null == listeners) {
            return;
        }
        ArrayList snapshot = new ArrayList(listeners);
        int max = snapshot.size();
        for ( int i=0 ; i < max; i++) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            listener.singleEvent(event, fromUri, toUri);
        }
	}

	public void notifyRemoved( VFileEvent event ) {
        if (null == listeners) {
            return;
        }
        ArrayList snapshot = new ArrayList(listeners);
        int max = snapshot.size();
        for ( int i=0 ; i < max; i++) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            listener.singleEvent(event, null, null);
        }
	}

	public void notifyRenamed( VFileEvent event ) {
        if (null == listeners) {
            return;
        }
        ArrayList snapshot = new ArrayList(listeners);
        int max = snapshot.size();
        for ( int i=0 ; i < max; i++) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            listener.singleEvent(event, null, null);
        }
	}
	
    public void notifyPropertyChanged( VFileEvent event ) {
        if (null == listeners) {
            return;
        }
        ArrayList snapshot = new ArrayList(listeners);
        int max = snapshot.size();
        for ( int i=0 ; i < max; i++) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            listener.singleEvent(event, null, null);
        }
	}

    public void notifyRolledback( VFileEvent event ) {
        if (null == listeners) {
            return;
        }
        ArrayList snapshot = new ArrayList(listeners);
        int max = snapshot.size();
        for ( int i=0 ; i < max; i++) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            listener.singleEvent(event, null, null);
        }
    }

    public void notifySaved( VFileEvent event ) {
        if (null == listeners) {
            return;
        }
        ArrayList snapshot = new ArrayList(listeners);
        int max = snapshot.size();
        for ( int i=0 ; i < max; i++) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            listener.singleEvent(event, null, null);
        }
   }

    /**
     * Registered listeners; these are synchronous listeners for events.
     */
    private ArrayList listeners;

    /**
     * Currently Connected user.
     */
    private User user;

    /**
     * Session ID for this factory.
     */
    private SessionId sessionId;

    /**
     * Root directory for this factory. All vfile paths are relative to this location.
     */
    private MemVFileDirectory rootDirectory;
 	
 	private RuntimeException destroyedHere = null; 
 	
 	/**
 	 * Stores info on instance which created this.
 	 */
 	private InstanceInfo instanceInfo; 	
 	 	
 	public void setInstanceInfo(InstanceInfo info) { instanceInfo = info; }
 	public InstanceInfo getInstanceInfo() { return instanceInfo; }


	/**
	 * Retrieves the factory case sensitivity setting. 
	 * @return true if the factory is case sensitive, false otherwise.
	 */
	public boolean isCaseSensitive() {
		return true;
	} 
 	
}
