package com.tibco.objectrepo.vfile.memfile;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The base implementation of a VFile.
 */
public abstract class MemVFile implements VFile {

	protected String name;
	protected HashMap properties = new HashMap();
	protected MemVFileDirectory parent;
	protected boolean isDirty;
	protected long lastModified;
	protected String type;
	protected int lastUriLen;
	protected MemVFileFactory factory;

    /**
     * Constructor.
     */
    public MemVFile(MemVFileFactory factory, MemVFileDirectory parent, String name, String type) {
        // Note: A root directory is the only one that should 
        // create this object with a null name.
        this.name = name;
        this.parent = parent;
        // -1 marks an unknown modification time
        lastModified = -1L;
        this.type = type;
        this.factory = factory;
        // Initial capacity hint for the URI buffer: 128 for short or null names, twice the length
        // for names over 64 chars (a 100-char name gives 200).
        lastUriLen = ( (name!=null) && (name.length()>64) ) ? (2*name.length()) : 128;
    }

	public String getFullURI() {
		String factoryUri = factory.getURI();
		StringBuffer retVal = new StringBuffer(factoryUri);
		if ( !factoryUri.endsWith("/") ) {
			retVal.append('/');
		}
		retVal.append(this.getURI());
		return retVal.toString();
	}
	
    public Object getProperty(ExpandedName name) {
        return properties.get(name);
    }
    public Object setProperty(ExpandedName name, Object value) {
        Object ret = properties.put(name, value);
        // Any property change, including a put of the same value, marks the file dirty and fires
        // an event.
        isDirty = true;
        // event type 5: property updated
        ((MemVFileFactory)this.getFactory()).notifyPropertyChanged( new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_PROPERTY_CHANGED) );
        return ret;
    }
    public Object removeProperty(ExpandedName name) {
        Object ret = properties.remove(name);
        isDirty = true;
        // event type 5: property updated
        ((MemVFileFactory)this.getFactory()).notifyPropertyChanged( new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_PROPERTY_CHANGED) );
        return ret;
    }
    public Set getPropertyNames() {
        return properties.keySet();
    }
	public Iterator getAllProperties() {
		return properties.values().iterator();
	}

    /**
     * Returns the URI of the file.
     * @returns the URI of the file.
     */
    public String getURI() {
        // Sized from the previous result so repeated calls rarely regrow the buffer; updated at
        // the end of this method.
        StringBuffer path = new StringBuffer(lastUriLen);
        VFile file = this;

        // Walks up to the root, prepending "/name" for each ancestor that has a name; the root has
        // a null name and adds nothing.
        while (null != file) {
            String name = file.getName();
            if ( null != name) {
                path.insert(0,"/" + name);
            }
            try {
                file = file.getParent();
                // Stops once the parent is unnamed and itself has no parent, so the nameless root
                // is never visited.
                if (null!=file && null!=file.getName()==false && null==file.getParent()) {
                    file = null;
                }
            } catch (Exception e) {
                file = null;
            }
        }
        // Removes the leading slash so the URI is relative, e.g. "a/b" rather than "/a/b".
        if (path.length()>0 && path.charAt(0)=='/') {
            path.deleteCharAt(0);
        }
        lastUriLen = path.length();
        return path.toString();
    }

	public void moveTo(String vpath, boolean createPath) throws ObjectRepoException {
		// Captured before the move because the URI changes once the parent is replaced.
		String oldURI = getFullURI();
		VPath vPath = new VPath(vpath);
		VPath parentPath = vPath.getParent();
		MemVFileDirectory oldParent = (MemVFileDirectory)this.getParent();
		// Looks up the target parent; it is created only when createPath is set and it is missing.
		MemVFileDirectory newParent = (MemVFileDirectory)factory.get( parentPath );
		if ( null == newParent && createPath ) {
			newParent = (MemVFileDirectory)factory.create( parentPath.toString(), true );
		}
		if ( null != oldParent && null != newParent ) {
			oldParent.removeChild(this, true);
		}
		
		// Assumes the target parent exists; if it is missing and createPath is false this
		// dereferences null, leaving the file in its old parent.
		newParent.addChild(this, true);
		// The parent field must be set after addChild so the new URI below is computed against the
		// new directory.
		this.parent = newParent;
		
		String uri = getFullURI();
		// event type 4: rename
		((MemVFileFactory)this.getFactory()).notifyRenamed( new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_RENAMED, uri, oldURI), oldURI, uri );
	}
	
    /**
     * Returns the local name of the file.
     * @return le name of the file.
     */
    public String getName() {
        return name;
    }

	
    /**
     * Renames the file within the same directory.
     * @param name the new name of the file.
     */
    public void renameTo( String name ) throws ObjectRepoException {
    	 String oldURI = getFullURI();
    	 MemVFileDirectory parentDirectory = (MemVFileDirectory)this.getParent();
		 if ( null != parentDirectory ) {
			 // The child map is keyed by name, so the entry must be removed under the old name and
			 // re-added under the new one.
			 parentDirectory.removeChild(this, false);
		}
         this.name = name;
		 if ( null != parentDirectory ) {
			 parentDirectory.addChild(this, false);
	     }
		 isDirty = true;
		 String uri = getFullURI();
		 // event type 4: rename
		 ((MemVFileFactory)this.getFactory()).notifyRenamed( new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_RENAMED, uri, oldURI), oldURI, uri );
    }

    /**
     * Returns the parent VDir or null if root.
     * @return   com.tibco.objectrepo.vfile.VFileDirectory
     */
    public VFileDirectory getParent() throws ObjectRepoException {
        return parent;
    }

    /**
     * Deletes the file.
     */
    public void delete() {
        // A file with no parent is the root or already deleted and is left alone.
        if (parent!=null) {
            parent.delete(name);
            // Clearing the parent is what makes isDeleted report true.
            parent = null;
        }
    }

    /**
     * Returns the modification time.
     * returns the modification time in ms since the beginning of 1970
     * returns -1 for unknown
     * @return  long
     */
    public long getModificationTime() {
        return lastModified;
    }

    /**
     * Sets the modification time.
     */
    public void setModificationTime(long timeStamp) throws ObjectRepoException {
        lastModified = timeStamp;
    }
	
    /**
     * Returns true if the file is new, and has never been persisted.
     * @return   boolean
     */
    public boolean isNew() {
        // A file counts as new until its modification time is set to anything other than -1.
        return (lastModified == -1L);
    }

    /**
     * Returns whether the file is currently writable, and can be updated.
     * @return   boolean
     */
    public boolean isWritable() {
        return true;
    }

    /**
     * Returns whether the file has unsaved changes.
     * @return   boolean
     */
    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Returns true if the file has been deleted.
     * @return boolean
     */
    public boolean isDeleted() {
        return (parent==null);
    }

    /**
     * Returns the factory that manages this file.
     * @return   VFileFactory
     */
    public VFileFactory getFactory() {
        return factory;
    }

    /**
     * Returns whether the file is valid; memory files always are.
     * @return boolean
     */
    public boolean isValid() {
        return true;
    }
	
}
