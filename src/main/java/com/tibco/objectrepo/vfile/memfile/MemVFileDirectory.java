package com.tibco.objectrepo.vfile.memfile;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An implementation of VFileDirectory that stores children in memory.
 */
public class MemVFileDirectory extends MemVFile implements VFileDirectory {

    /**
     * Constructor.
     */
    protected MemVFileDirectory(MemVFileFactory factory, MemVFileDirectory parent, String name) {
        super(factory, parent, name, null);
    }

    public String getURI() {
        // Directory URIs end with a slash, e.g. "a/b/", which is how create tells a directory path
        // from a stream path.
        return super.getURI()+"/";
    }

    /**
     * Deletes a child. This assumes that the child exists, and does not check 
     * @param name the name of the child
     */
    public void delete(String name) {
        // If the name is absent, the event is fired with a null child.
        MemVFile child = (MemVFile)children.remove(name);
        // event type 2: removed
        ((MemVFileFactory)this.getFactory()).notifyRemoved( new VFileEvent(child, System.currentTimeMillis(), VFileEvent.OBJECT_REMOVED) );
    }

    public void delete() {
    	// Detaches from the parent first, then drops the children so they are no longer reachable
    	// from this directory.
    	super.delete();
    	children.clear();
    }

    /**
     * Removes a child, optionally firing a removal event.
     */
    protected void removeChild( VFile child, boolean fireEvent) {
    	// Removal is keyed by the child's current name, so it must run before that name changes.
    	children.remove( child.getName() );
    	if ( fireEvent ) {
    		((MemVFileFactory)this.getFactory()).notifyPropertyChanged( new VFileEvent(child, System.currentTimeMillis(), VFileEvent.OBJECT_REMOVED) );
    	}
    }
    
    /**
     * Adds a child, optionally firing an added event.
     */
    public void addChild( VFile child, boolean fireEvent ) {
        // Replaces any existing child with the same name without warning.
        children.put(child.getName(), child);
    	if ( fireEvent ) {
    		// event type 1: added
    		((MemVFileFactory)this.getFactory()).notifyPropertyChanged( new VFileEvent(child, System.currentTimeMillis(), VFileEvent.OBJECT_ADDED) );
    	}
    }

    /**
     * Returns the total number of children.
     * @return   int
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns an Iterator of VFile objects representing the resources within a directory.
     * @return   java.util.Iterator
     */
    public Iterator getChildren() throws ObjectRepoException {
        return children.values().iterator();
    }

	protected VFile getChild(String name) {
		return (VFile)children.get(name);
	}

    /**
     * Creates a new child of the correct type, and adds it to the parent
     * directory - but does not physically create it..
     */
    public VFileStream createChild(String name, String type) throws ObjectRepoException {
		MemVFileStream sf = null;
    	String childName = name;
        // Appends the type as an extension unless the name already ends with it, e.g. "a" and
        // "xml" give "a.xml".
        if (name!=null && type!=null && !name.endsWith(type)) {
        	childName = name + "." + type;
        }
        if ( null == children.get(childName) ) {
            sf = new MemVFileStream(this.factory, this, childName, type);
            children.put(childName, sf);
            // notify the listeners
            ((MemVFileFactory)this.getFactory()).notifyAdded(new VFileEvent(sf, System.currentTimeMillis(), VFileEvent.OBJECT_ADDED));
        } else {
        	// A duplicate name is rejected and nothing is changed.
        	throw new OperationFailedException("could not create: "+childName+" in "+ this.getURI() +" vfile already exists.");
        }
        return sf;
    }

    public VFileDirectory createDirectory(String name) throws ObjectRepoException {
		MemVFileDirectory vd = null;
        if ( null == children.get(name) ) {
            vd = new MemVFileDirectory(this.factory, this, name);
            children.put(name, vd);
            // notify the listeners
            ((MemVFileFactory)this.getFactory()).notifyAdded(new VFileEvent(vd, System.currentTimeMillis(), VFileEvent.OBJECT_ADDED));
        } else {
        	// Thrown unchecked; the factory's create turns this into a NotAllowedException.
        	throw new IllegalArgumentException("Duplicate child name: " + name);
        }
        return vd;
    }
    
    public void refresh() {
        try {
				for ( Iterator chldIter = getChildren(); chldIter.hasNext(); ) {
					VFile child = (VFile)chldIter.next();
					// Each child refreshes in turn; memory streams keep their data.
					child.refresh();
				}
        } catch (ObjectRepoException ignore) {
        }
    }

    /**
     * A Map of all children within this directory. The key is the child name/id, the value is a VFile.
     */
    private Map children = new HashMap();

}
