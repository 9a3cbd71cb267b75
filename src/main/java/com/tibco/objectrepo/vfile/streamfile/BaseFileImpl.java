package com.tibco.objectrepo.vfile.streamfile;

import com.tibco.objectrepo.ExistsException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.xml.data.primitive.ExpandedName;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * BaseFileImpl is the implementation class for VFile
 *
 * States of a file:
 * 		isDirty()	==> A file is dirty, if it is new or deleted or has been changed
 * 		isDeleted()	==> A file is deleted, if it has been marked as deleted in memory but the deletion is not yet committed
 * 		isValid() 	==> A file is valid until it has been cleared or its deletion has been committed
 */
class BaseFileImpl implements VFile
{
	protected int mId;                         // id of this object; 0 is the root, negative ids are directories
	protected int mParentId;                    // id of the parent directory, updated by moveTo
	protected String mName;                     // interned short name of this object
	protected boolean mNew;                         // flag to indicate if the object was new
	protected boolean mIsDeleted;                   // marks the object as deleted
	protected boolean mValid;                   // false once the object has been cleared or its deletion has been committed
	protected boolean mDirty;               // set to indicate that something has changed in this file (or collection)
	protected FileFactory mFactory;               
	protected HashMap mPropertyMap;
	protected boolean mWritable;            // flag to indicate if the file is writable at the transport level
	protected String mFileSystemPath;		// real file system path where the file might exist
	protected int mOrigParentId;            // parent id at the last commit, used to undo a move
	protected String mOrigName;

	/**
	 * The constructor registers the object with the factory, so an id must not be reused for a
	 * different object while this one is cached.
	 */
	BaseFileImpl (FileFactory fact, int id, int parentId, String fileName)
	{
		this.mFactory = fact;
		this.mId = id;
		this.mParentId = parentId;
		this.mName = fileName.intern(); // Interning ensures we can use == instead of .equals() for name comparisons
		this.mIsDeleted = false;
		this.mDirty = false;
		this.mValid = true;
        this.mPropertyMap = new HashMap();
        this.mFileSystemPath = null;
		
		// keep this for Undo of a renameTo
		this.mOrigParentId = mParentId;
		this.mOrigName = mName;
		
		mFactory.add(this);
	}
	
	/** Get the specified property for this file/collection
	* @param name expandedName for the property to retrieve
    * @return the property value as an object
	*/
	public Object getProperty(ExpandedName name) {
	    if (!mValid) return null;
		return mPropertyMap.get(name);
	}

	/*
	 * @return Object previous value of this property.
	 */
	public Object setProperty(ExpandedName name, Object value) {
		Object previousValue = null;
		
		if (mValid)
		{
			previousValue = mPropertyMap.put(name, value);
			
			// Event type 5 reports a property change; it fires on every put, even when the new
			// value equals the old one.
			mFactory.notifyListener(new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_PROPERTY_CHANGED, getFullURI(), null));
		}
	    return previousValue;
	}
	
	/*
	 * @return Object previous value of this property.
	 */
	public Object removeProperty(ExpandedName name) {
		Object previousValue = null;
		
		if (mValid)
		{
			previousValue = mPropertyMap.remove(name);
			if (null != previousValue)
			{
				// Unlike setProperty, a removal fires only when a value was actually present, and
				// the event carries no URI.
				mFactory.notifyListener( new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_PROPERTY_CHANGED));		
			}
		}
		return previousValue;
	}

	
	/** Get the names of the properties defined for this File/Collection
	 * @return Set of names for the properties of the File/Collection
	 */
	public Set getPropertyNames() {
	    if (!mValid) return null;
		
		return mPropertyMap.keySet();
	}

	public Iterator getAllProperties() {
	    if (!mValid) return null;
		
		return mPropertyMap.entrySet().iterator();
	}
	
	/**
	 * Return the unique file/collection vfile path 
	 */
	public String getURI()
    {
		if (!mValid) return null;
		
		VPath path = this.getVPath();
		if (null == path) {
			return null;
		} else if (path == mFactory.getRootPath()) {    // return "/" for the root directory
			return "/";
		} else {
			return getVPath().toString();
		}
    }

	/**
	 * Return the url of this file, built from the factory URI and the virtual path.
	 */
	public String getFullURI() {
		if (!mValid) return null;
	    // Id 0 is the root, whose URL is the factory URI itself.
	    if (mId == 0) {
            return mFactory.getURI();
        }

	    VPath path = getVPath();
		if (null == path) {
			return null;
		}
		
		String uri = null;
		// The leading "/" is dropped so the factory URI and the path join without a double slash,
		// e.g. "x:/repo/" + "a/b" rather than "x:/repo//a/b".
		if (path.isAbsolute()) {
			uri = path.toString().substring(1);	
		} else {
			uri = path.toString();
		}
		return mFactory.getURI() + uri;
	}

	/**
	 * Moves the object to the specfied URI. 
	 * 
	 * @param uri of the destination folder or the full target name
	 * @Exception ExistsException - if an object already exists at the target location
	 * @Exception NotAllowedException - if operation is not allowed  
	 * @Exception ObjectRepoException - 
	 */
	public void moveTo(String uri, boolean recursive) throws ObjectRepoException {
		if (null == uri) {
			throw new NotAllowedException("Illegal null parameter");
		}
		
		if (!mValid) {
        	throw new NotAllowedException("moveTo operation is not allowed with an invalid vfile");
        }
        
		FileDirectory newParent = null;

		String oldUri = null;
		VPath myPath = getVPath();
		oldUri = getFullURI();
		
		VPath path;
		
		// Directory children are loaded before the move so their paths are computed under the new
		// parent, and directory targets always get a trailing "/".
		if (this instanceof FileDirectory) {
			((FileDirectory)this).loadChildrenToMemory();
			if (uri.endsWith("/")) {
				path = new VPath(uri); 
			} else {
				path = new VPath(uri + "/"); 
			}
		} else {
			if (uri.endsWith("/")) {
				throw new NotAllowedException("May not rename an object to a directory", uri);
			}
				
			path = new VPath(uri);
		}
        
        // Relative paths are relative to the ProjectPath
		path = path.getProjectPath(mFactory.getRootPath());
			
        // Make sure we are not being moved below ourselves.
		if (path.isDescendentOf(myPath)) {
			throw new NotAllowedException("Not allowed moveTo uril as my child", uri);
		}

		// Make sure we can move
		if (mIsDeleted) {
			throw new NotAllowedException("Already deleted", myPath.toString());
		}
		
		// A target that exists only because it is still on disk after being deleted or renamed in
		// memory may be reused.
		if (mFactory.exists(path) && !mFactory.isDeletedOrRenamedInMemory(path, false)) {
			throw new ExistsException("Already exists", path.toString());
		}
        	
		// The old path is marked before the parent and name change, because markRenamed reads the
		// current URI.
		mFactory.markRenamed(this);
		
		VPath parentPath = path.getParent();
		newParent = (FileDirectory) mFactory.get(parentPath, true);	
        if (null == newParent) {
			// A missing destination parent is created, recursively when recursive is true.
			newParent = (FileDirectory) mFactory.create(parentPath, recursive); 
		} 
		if (mParentId != newParent.mId) {
	        // update file list of new parent
        	FileDirectory oldParent = (FileDirectory)mFactory.get(mParentId); 
	        oldParent.removeChild(this);              
	        newParent.addChild(this);
	        mParentId = newParent.getId();
	    }

		String myOldPath = myPath.getLocalPath();
		String shortName = path.getShortName();
		// Names are kept interned so that == comparisons in Cache.get and unRenamed work.
		mName = shortName != null ? shortName.intern() : shortName;
        
		// Update commit data
		mDirty = true;
		FileCommitData commitData = mFactory.getCommitData(); 
		// The rename is recorded with local paths taken before and after the change.
		commitData.appendRenamed(mId, myOldPath, path.getLocalPath());
		
		mFactory.notifyListener(new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_RENAMED, getFullURI(), oldUri));
		
	}
	
	public String getName() {
		return mName;
	}
	
	/**
	 * Rename this file or directory
	 * 
	 * @param newName
	 * 			The new name for this file or directory. It must be relative to the current
	 * 			collection and contain no '/'
	 * @throws ObjectRepoException
	 */
	public void renameTo(String newName) throws ObjectRepoException {
		if (null == newName) {
			throw new NotAllowedException("Illegal null parameter");
		}
		
		if (!mValid) {
        	throw new NotAllowedException("renameTo operation is not allowed with an invalid vfile");
        }
        
		// Comparison is exact; a case-only change such as "a" to "A" still proceeds.
		if (newName.equals(mName)) { 				// This is not a rename operation
			return;                          
        }

        if (mIsDeleted) {
            throw new NotAllowedException("Already deleted", getVPath().toString());
        }

        if ( newName.indexOf('/') >= 0 ) {
			throw new NotAllowedException("renameTo is only allowed within current directory", newName);
        }
		        
        // Figure out the new path
		VPath oldPath = getVPath();
        VPath parentPath = oldPath.getParent();
        VPath newPath;
        if (this instanceof FileDirectory) {
        	((FileDirectory)this).loadChildrenToMemory();
        	if (parentPath == null) {
        		newPath = new VPath(newName + "/"); 
        	} else {
        		newPath = parentPath.append(newName + "/");
        	}
        } else {
        	if (parentPath == null) {
				newPath = new VPath(newName);
        	} else {
				newPath = parentPath.append(newName); 
			}
		}
        
        // Check to see if a file exists now
        if (mFactory.exists(newPath)) { 
            if (!mFactory.isDeletedOrRenamedInMemory(newPath, false)) {
                // Take case sensitivity into account
                if (mFactory.isCaseSensitive() || !newName.equalsIgnoreCase( mName ) ) {
                    throw new ExistsException("Already exists", newPath.toString());
                }                
            }
        }

		String oldPathStr = oldPath.getLocalPath();
		String oldName = mName;
		
		// Marked before mName changes so the recorded path is the old one.
		mFactory.markRenamed(this);
        mName = newName != null ? newName.intern() : newName;
        
        // Update commit data
		mDirty = true;
		FileCommitData commitData = mFactory.getCommitData(); 
		commitData.appendRenamed(mId, oldPathStr, getVPath().getLocalPath());
		
		String parentURL = getParent().getFullURI();
		
		
		String newURI = parentURL + this.mName;
		String oldURI = parentURL + oldName;

		// Directory URIs end in "/", so both URIs of the event get one.
		if (this instanceof VFileDirectory) {
        	newURI += "/";
        	oldURI += "/";
		}
		
		
		mFactory.notifyListener(new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_RENAMED, newURI, oldURI));
	}


	public VFileDirectory getParent() throws ObjectRepoException {
		// The root (id 0) is recorded as its own parent; like every VFile root it has none.
		if (!mValid || mId == 0) return null;
	     return (VFileDirectory) mFactory.get(mParentId);
	}

	/**
	 * Marks this object as deleted and records the deletion in the commit data
	 */
	public void delete() {
		// Deleting twice records only one delete event; deletion is undone by unDeleted, and
		// doneCommit makes it final.
		if (mValid && !mIsDeleted) {
			mIsDeleted = true;
			mFactory.getCommitData().appendDeleted(mId, getVPath().getLocalPath());
			mFactory.notifyListener(new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_REMOVED, getFullURI(), null));
		}
	}

	/**
	 * Returns the VPath to this file or directory from the root
	 * 
	 * @return VPath
	 */
	VPath getVPath() {
		if (!isValid()) return null;
		
		VPath path = null;
		
		int pathParentId = mParentId;
		BaseFileImpl pathParent;
		if (mId == 0) // root path
		{
			path = mFactory.getRootPath();
		} else {
			// The sign of the id decides the kind: negative ids are directories and get a trailing
			// "/".
			path = mId < 0 
				? new VPath(mName + "/") // directory
				: new VPath(mName) // file
				;


			// Walks parent ids up to 0, prefixing each ancestor name; a missing ancestor aborts
			// with IllegalArgumentException.
			while (pathParentId != 0) { // Walk up the tree right up to the root-dir
				pathParent = mFactory .get(pathParentId);
				if (null == pathParent) {
					throw new IllegalArgumentException("Trying to get path for a VFile with missing parent.  Name = " + mName);
				}
				String parentName = pathParent.getName();
				pathParentId = pathParent.getParentId();
	
				path = path.insert(parentName);
			}
		}
		
		return path;
	}

	/**
	 * Returns the VPath as seen on the file system, built from the names and parents
	 * as they were at the last commit.
	 * 
	 * @return VPath
	 */
	VPath getOriginalVPath() {
		// Uses the names and parents as of the last commit, which is where the object still lives
		// on disk.
		VPath path = null;
		
		if (mId == 0)
		{
			path = new VPath("/");
		} else {
			path = mId < 0 
				? new VPath(mOrigName + "/") // directory
				: new VPath(mOrigName) // file
				;
	
			int pathParentId = mOrigParentId;
			BaseFileImpl pathParent;
	
			// The loop stops on the id comparisons below as well as on reaching the root.
			while (pathParentId != 0) {
				pathParent = 
				mFactory.get(pathParentId);
				pathParentId = pathParent.mOrigParentId;
	
				// in the case of -2 => -3, -3 had mOrigParentId = -2 as to be expected
				if (pathParentId < 0 && mId < 0 && pathParentId <= mId)
					break;
				
				else 

				// in the case of -3 => -2 
				if (mId > 0 && pathParentId >= mId)
						break;
				else
					path = path.insert(pathParent.mOrigName);
			}
		}
		
		return path;
	}
	
	/**
	 * @return The path this file can be found at on disk. 
	 * The value is computed by adding the factory base path + the original virtual path.
	 */
	String getFileSystemPath() {
		// Cached until doneCommit resets it, so it follows the committed location and not pending
		// renames.
		if (mFileSystemPath == null) {
			if (mId == 0) {
				// This is the root
				mFileSystemPath = mFactory.getRootPath().getLocalPath();
			} else {
				VPath virtualPath = getOriginalVPath();
	            // a local file is simply the FileFactory base path + the virtual path.
				mFileSystemPath = mFactory.getRootPath().getLocalPath() + "/" + virtualPath.getLocalPath();
			}
		}
		return mFileSystemPath;
	}

    ////////////////////////////////////////////////////////
    // Start section on VFileCollection + VFile common API
    ////////////////////////////////////////////////////////
	
	public long getModificationTime() {
		if (!mValid) return 0;
		
		String path = getFileSystemPath();
		// The block after the null check always runs, so the method returns lastModified, which is
		// 0 for a missing file.
		if (null == path) return 0; {
			return new File(path).lastModified();
		}
	}

	public void setModificationTime(long newTime) {
		if (!mValid) return;
		
		String path = getFileSystemPath();
		if (null != path) {
			new File(path).setLastModified( newTime);
	    }
	}

	public boolean isNew() {
	    if (!mValid) return false;
		
		String path = getFileSystemPath();
	    if (null != path ) {
				// An object counts as new while nothing exists at its committed disk location.
				return !new File(path).exists();
	    } else {
		return true;
	    }
	}

	/**
	 * @return true if the file, or for a missing file its parent, is writable
	 */
	public boolean isWritable() {
	    if (!mValid) {
	        return false;
	    }
	    // The root returns its cached flag and does not look at the file system.
	    if (mId == 0) {     // ask the topmost collection for it's write status
	        return ((BaseFileImpl)mFactory.getRootDirectory()).mWritable;
	    }
	    // ask the file system
		String path = getFileSystemPath();
		if (null != path) {
		    File file = new File(path);
			if (file.exists()) {
	        	mWritable = file.canWrite();
			    return mWritable;
	        }
		}

		// delegate to parent or if root simply return true
		mWritable = mFactory.get(mParentId) == null ? true : mFactory.get(mParentId).isWritable();
	    return mWritable; 
	}

    public boolean isDirty() {
        if (!mValid) return false;
        return mDirty || mIsDeleted || mNew;
    }
    
    /**
     * Is the object deleted.
     * 
     * @return true - if the object has been marked deleted and the deletion is not yet committed.
     */
	public boolean isDeleted() {
		return mIsDeleted;
	}

	/**
     * @return false once the object has been cleared or its deletion has been committed.
     */
	public boolean isValid() {
		return mValid;
	}
	
	public VFileFactory getFactory() {
		return mFactory;
	}
	

	public void refresh() {
		throw new RuntimeException("Base class implementation should not be called");
	}
	

    ////////////////////////////////////////////////////////
    // Start of base class package protected API
    ////////////////////////////////////////////////////////

    int getId() {
		return mId;
	}

	int getParentId() {
		return mParentId;
	}

	
	void doneCommit() {
		// A committed deletion invalidates the object and detaches it from its parent and the
		// cache.
		if (mIsDeleted) {
			mValid = false;
			FileDirectory parent = (FileDirectory) mFactory.get(mParentId);
			if (parent != null) {
        		parent.removeChild(this);
			}
		    mFactory.remove(this);
        	
    	if (mPropertyMap != null) {
    		mPropertyMap.clear();
    		mPropertyMap = null;
    	}
		}

		// reset state to new-commited
        mOrigName = mName;
        mOrigParentId = mParentId;
        mIsDeleted = false;
        mNew = false;
        mDirty = false;
        mFileSystemPath = null;
	}
	
	
	/**
	 * mValid is cleared first, so doneCommit only resets the flags, even when the object was
	 * deleted.
	 */
	void clear() {
		mValid = false;
		if (mPropertyMap != null) {
			mPropertyMap.clear();
			mPropertyMap = null;
		}
	    this.doneCommit();
	}
	
	/**
	 * Undoing an add is done as a deletion committed at once.
	 */
	void unAdded() {
		mIsDeleted = true;
	    this.doneCommit();
	}
	
	void unRenamed() {
		
		// See documentation for mOrigParentId
		if (mOrigParentId != mParentId) {
			((FileDirectory) mFactory.get(mParentId)).removeChild(this);
			((FileDirectory) mFactory.get(mOrigParentId)).addChild(this);
			mParentId = mOrigParentId;
		}
		
		// The names are interned, so comparing by identity here means comparing by value.
		if (mOrigName != mName) {
			mName = mOrigName;	
		}
	}
	
	void unDeleted() {
		mIsDeleted = false;
	}


}
