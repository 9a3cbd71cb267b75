package com.tibco.objectrepo.vfile.streamfile;

import com.tibco.objectrepo.ExistsException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p> The component in the VFile tree which represents a directory on disk.
 *     A compound VFileDirectory child can be a leaf node or another VFileDirectory.
 *     Children are added or removed to a VFileDirectory based on the physical directory.
 *     To get the latest list of children in the physical directory, the method <b>refresh</b>
 *     should be called.
 * <p> This implementation (FileDirectory) keeps a list of the children in memory.
 */
class FileDirectory extends BaseFileImpl implements VFileDirectory
{
	/** Trace type used by FileDirectory */
	static RepoTraceType trace = new RepoTraceType(FileDirectory.class.getSimpleName());
	static {RepoTrace.register(trace);}
	
	/**
	 * Children fill a packed prefix of this array and null slots only trail after it. addChild
	 * appends after the last non-null slot and removeChild stops its search at the first null, so
	 * both rely on that layout.
	 */
	private BaseFileImpl[] children;

	/** 
	 *  Construct a new directory object within the vfile object tree
	 *  with only the row id and file system name information provided.
	 */
	FileDirectory(FileFactory factory, int rowid, int parentId, String name)
	{
        super(factory, rowid, parentId, name);
        children = new BaseFileImpl[0];
	}

	/**
	 * Returns the number of cached children that are not deleted plus the
	 * number of files on disk that are not cached yet.
	 */
	public synchronized int getChildCount()
	{
		// An invalid directory reports zero children without touching the disk.
		if (!mValid) return 0;

		int count = 0;
		
		// build a name list for the children
		ArrayList names = new ArrayList(children.length);
		// Names of deleted cached children are collected too, so a disk file that still has a
		// deleted cached entry is not counted a second time.
		for (int i = children.length-1; i >= 0; i--)
		{
			if (children[i] != null)
			{
				names.add(children[i].getName());
				if (!children[i].mIsDeleted)
					count++;
			}
		}
		// count the files on disk that are not cached
		String[] diskNames = listFileNames();
		// contains is a linear search, so this count costs cached children times disk entries.
		for (int i=0; i<diskNames.length; i++)
			if (!names.contains(diskNames[i]))
				count++;

		return count;

	}
	
	/**
	 * Returns a list of {@link VFileObject} children within this
	 * {@link VFileDirectory}
	 */
	public Iterator getChildren() throws ObjectRepoException
	{
		if (!mValid) return (new ArrayList(0)).iterator();

		// Loading each disk entry through the factory first lets files that are new on disk show
		// up in the children copied below.
		syncFromDisk();
		ArrayList vlist = new ArrayList(children.length);
		for(int i=0; i<children.length; i++)
			if (children[i] != null && !children[i].mIsDeleted)
				vlist.add(children[i]);
		return  vlist.iterator();
	}

	/**
	 * Create a new {@link VFileStream} child on the file system
	 * with the given filename.
	 * <P>
	 * The operation is not immediately written on commit unless the <code>saveNow</code>
	 * parameter is passed in as true.
	 *
	 * @param name   The name of the newly created vfile stream in the child node list .
	 */
	public VFileStream createChild(String name, String type) throws ObjectRepoException
	{
		return createChild(name, type, false);
	}

	/**
	 * Create a new {@link VFileDirectory} child on the file system
	 * with the given filename.
	 * <P>
	 * The operation is not immediately written on commit unless the <code>saveNow</code>
	 * parameter is passed in as true.
	 *
	 * @param name   The name of the newly created vfile directory in the child node list .
	 *
	 * @return The VFileDirectory that correspond to the newly created vfile node in the
	 *         in memory representation.
	 */
	public VFileDirectory createDirectory(String name) throws ObjectRepoException
	{
		return createDirectory(name, false);
	}

	/**
	 * Create a new {@link VFileStream} child on the file system
	 * with the given filename.
	 * <P>
	 * If the <code>saveNow</code> param is true, the operation is saved
	 * immediately instead of being appended for a later commit.
	 *
	 * @param name       vfile name to crate
	 * @param saveNow    whether to save the change now instead of waiting for
	 *                   a commit call from the user.
	 *
	 * @return the file stream object that just created.
	 */
	public VFileStream createChild(String name, String type, boolean saveNow) throws ObjectRepoException
	{
		if (!mValid)
			throw new NotAllowedException("Create a child is not allowed with an invalid vfile");

		VPath vp = null;
		// Id 0 is the root, whose children take their path from the name alone.
		if(mId == 0)
			vp = new VPath(name);
		else
			vp = getVPath().append(name);

		if (mFactory.exists(vp))
			throw new ExistsException("Already exists "+vp.toString());

		// create=false builds the path without a trailing slash, which yields a FileStream.
		FileStream fs = (FileStream)getOrCreateChild(name, type, false, saveNow);
		return fs;
	}

	/**
	 * Create a new {@link VFileDirectory} child on the file system
	 * with the given filename.
	 * <P>
	 * If the <code>saveNow</code> param is true, the operation is saved
	 * immediately instead of being appended for a later commit.
	 *
	 * @param name       vfile name to crate
	 * @param saveNow    whether to save the change now instead of waiting for
	 *                   a commit call from the user.
	 *
	 * @return the file directory object that just created.
	 */
	public VFileDirectory createDirectory(String name, boolean saveNow) throws ObjectRepoException
	{
		if (!mValid)
			throw new NotAllowedException("Create a directory is not allowed with an invalid vfile");

		VPath vp = getVPath().append(name);
		if (mFactory.exists(vp))
			throw new ExistsException("Already exists", vp.toString());

		// create=true builds the path with a trailing slash, which yields a FileDirectory.
		FileDirectory fd = (FileDirectory)getOrCreateChild(name, null, true, saveNow);
		return fd;
	}

	/**
	 * Deletes all cached children of this directory and then the directory itself.
	 */
	public void delete()
	{
		if (!mValid) return;

		// recursive delete on all the child nodes to invalidate all possible
		// in memory components.
		for (int i=0; i<children.length; i++)
		{
			if (children[i] == null) continue;
			children[i].delete();
		}
		super.delete();
	}


	/**
	 * Rebuilds the cached children of this directory from the files on disk.
	 * The old children are invalidated, and listeners are notified of the
	 * names that were added or removed.
	 */
	public synchronized void refresh()
	{
		if (!mValid) return;

		// No cached children, nothing to refresh
		if (children.length == 0) return;

		// Remove any current state caching on this path
		mFactory.getCommitData().removePath(getURI());

		// The old children are kept so their names can be compared with the disk names after the
		// array is rebuilt.
		BaseFileImpl[] tmpfiles = children;
		File[] diskfiles = listFilesOnDisk();
		String[] tmpChildNames = new String[children.length];
		String[] diskFileNames = new String[diskfiles.length];
		for (int i=0; i<tmpChildNames.length; i++)
			if (tmpfiles[i] != null)
				tmpChildNames[i] = tmpfiles[i].getName();
		for (int i=0; i<diskFileNames.length; i++)
			diskFileNames[i] = diskfiles[i].getName();

		if (null == diskfiles)
		{
			children = new BaseFileImpl[0];
			notifyChanges(tmpChildNames, new String[0]);
			return;
		}
		BaseFileImpl[] newChildren = new BaseFileImpl[diskfiles.length];
		String uri = getURI();

		// Do the mass of traversing disk files and determine if the children
		// need to be fixed

		for (int i=0; i<newChildren.length; i++)
		{
			try
			{
				VPath uriName;
				// Directory paths end in "/" and file paths do not. The second pass below builds
				// the same paths and must stay in step with this one.
				if (diskfiles[i].isFile())
					uriName = new VPath(uri+"/"+diskfiles[i].getName());
				else
					uriName = new VPath(uri+"/"+diskfiles[i].getName()+"/");
				// Passing false fetches without a full load. A NotAllowedException leaves the slot
				// null, and the second pass then loads that path through the factory.
				BaseFileImpl vf = mFactory.get(uriName, false);
				newChildren[i] = vf;
			}
			catch (NotAllowedException noe)
			{
			}
		}

		// Invalidate and remove all current children
		for (int i=children.length-1; i>=0; i--)
		{
			// The loop runs from the end so that the left shift in removeChild does not skip a
			// child that has not been visited yet.
			if (null != children[i])
			{
				// Unmap in file factory file path mapping
				mFactory.remove(children[i]);

				// Mark this node and all of its descendants for invalid
				invalidate(children[i]);
				
				children[i].mValid = false;
				// Remove any current state caching on this path
				mFactory.getCommitData().refresh(children[i].mId);

				// Remove from this array of children
				removeChild(children[i]);
			}
		}

		// Unmark all new file system objects as deleted and valid
		for (int i=0; i<newChildren.length; i++)
		{
			try
			{
				// A reused object is mapped again and marked valid and not deleted. Its own
				// refresh then resets cached data, or deletes it if the file has vanished.
				if (newChildren[i] != null)
				{
					// Map to file factory
					mFactory.add(newChildren[i]);

					// Add to this array of children
					addChild(newChildren[i]);

					// Show as valid
					newChildren[i].mValid = true;
					newChildren[i].mIsDeleted = false;
					newChildren[i].refresh();

				}
				else
				{
					// Let the factory load the object for this path
					VPath uriName;
					if (diskfiles[i].isFile())
						uriName = new VPath(uri+"/"+diskfiles[i].getName());
					else
						uriName = new VPath(uri+"/"+diskfiles[i].getName()+"/");
					// The result is not kept; the call is made so that the factory loads and
					// registers the object.
					BaseFileImpl bb = (BaseFileImpl)mFactory.get(uriName);
				}
			}
			catch (ObjectRepoException noe)
			{
				if (trace.on) trace.trace(noe);
			}
		}

		// Listeners get removed events for old names missing on disk and added events for disk
		// names that were not cached.
		notifyChanges(tmpChildNames, diskFileNames);
	}

	/**
	 * Marks the node and all of its cached descendants invalid, depth first.
	 */
	private void invalidate(BaseFileImpl bf)
	{
		if (null == bf) return;

		bf.mValid = false;
		if (bf instanceof FileDirectory)
		{
			FileDirectory fd = (FileDirectory)bf;
			for (int i=0; i<fd.children.length; i++)
				if (null != fd.children[i])
					fd.invalidate(fd.children[i]);
		}
	}
	/**
	 * Empties the child cache; children are filled again later from disk.
	 */
	void clear()
	{
		super.clear();
		children = new BaseFileImpl[0];
	}

	/**
     *  Return the array of cached children in this directory
     */
	BaseFileImpl[] getCachedChildren()
	{
		return children;
	}


	/**
	 * This is the facility to take in a filename and create either a FileStream
	 * or a FileDirectory in memory only.  If an in memory deleted component
	 * exists for this file name, it is reused.
	 *
	 * @param name       file name to create in the child node list.
	 * 
	 * @param saveNow    whether to save the change now instead of waiting for
	 *                   a commit call from the user.
	 */
	BaseFileImpl getOrCreateChild(String name, String type, boolean create, boolean saveNow) throws ObjectRepoException
	{
		// An invalid directory returns null, so the casts in createChild and createDirectory
		// return null too.
		if (!mValid) return null;
		if (mIsDeleted)
		{
			throw new NotAllowedException("Deleted Node: "+getVPath().toString());
		}

		BaseFileImpl newGuy = null;
		VPath vp = null;
		if(create)
		{
			if(mId == 0)
				vp = new VPath(name+"/");
			else
				vp = getVPath().append(name+"/");
		}
		else
		{
			if(mId == 0)
				vp = new VPath(name); 
			else
				vp = getVPath().append(name);
		}
	
		// A deleted object still held in memory at the same path is reused, so it keeps its id.
		newGuy = mFactory.getInMemoryDeleted(vp);

		if (newGuy == null)
		{
			if (create)
				newGuy = new FileDirectory(mFactory, mFactory.nextDirId(), mId, name);
			else
			{
				// The type is added as an extension: name "a" with type "xml" gives "a.xml". A
				// null or empty type leaves the name as it is.
				String name1 = (type == null || type.length() == 0) ?
						name : name + "." + type;
				newGuy = new FileStream(mFactory, mFactory.nextObjId(), mId, name1);
			}

			newGuy.mParentId = mId;
			// child is being added mapped to its parent
			addChild(newGuy);

		}

		// Only a new object, or one deleted or renamed in memory, gets an added record and an
		// event. A live existing child is returned unchanged.
		if (newGuy.isNew() || mFactory.isDeletedOrRenamedInMemory(vp, false))
		{
			newGuy.mIsDeleted = false;
		// if newGuy is a FileStream Object, it has cached Data, the data should be
		// cleaned up here.
		if(newGuy instanceof VFileStream)
			((FileStream)newGuy).reset();

			if (saveNow)
			{ // create file
				// Save the creation change now if the saveNow param is true
				// for an immediate commit state of the operation.
				mFactory.save(mFactory.getCommitData().createAddedRec(newGuy.mId, newGuy.getURI()));
			}
			else
			{ // append the file.
				// mNew marks the object as pending until the deferred add is committed.
				newGuy.mNew = true;
				mFactory.getCommitData().appendAdded(newGuy.mId, newGuy.getURI());
			}
			//log a notification, whether deferred or not
		mFactory.notifyListener(new VFileEvent(newGuy, System.currentTimeMillis(), VFileEvent.OBJECT_ADDED, newGuy.getFullURI(), null));
		} // if isNew or deleted

		return newGuy;
	}


	/**
	 * Mapping the given file object to a cached children list in this directory
	 * if (this directory is a deleted) 
	 * 		then set the given file object to state deleted;
	 * Add the file object to the end of children[].
	 */
	synchronized void addChild(BaseFileImpl file)
	{
		// A child added under a deleted directory is marked deleted as well.
		if (file != null && mIsDeleted)
			file.mIsDeleted = true;

		// The first add allocates four slots.
		if (children.length == 0)
			children = new BaseFileImpl[4];

		// Determine how many slots are taken in this array
		int len = children.length-1;
		// Scans back to the last occupied slot; len ends at -1 when every slot is empty.
		while (len >= 0 && children[len] == null)
			len = len - 1;

		// Increase size of array if needed
		if (len == children.length-1)
		{
			// When the array is full it grows to 2*(length-1) slots, for example 4 to 6.
			BaseFileImpl[] newArray = new BaseFileImpl[len*2];
			for (int i=0; i<=len; i++)
				newArray[i] = children[i];
			children = newArray;
		}
		children[len+1] = file;
	}


	/**
	 * Unmap the given file object from this directory's list of cached children.
	 */
	synchronized void removeChild(BaseFileImpl file)
	{
		if (children.length == 0) return;

		// -1 means not found. The search stops at the first null, because only the packed prefix
		// holds children.
		int len = -1;

		// Find the object's position in the array
		for (int i=0; i<children.length; i++)
		{
			if (children[i] == null)
				break;
			else if (children[i] == file)
			{
				// Later children shift left one place to close the gap, and the last slot is set
				// to null.
				len = i;
				break;
			}
		}

		// Found object?
		if (len >= 0)
		{
			// Shift remaining children to left one
			for (int i=len; (i<children.length-1) && children[i] != null; i++)
				children[i] = children[i+1];

			// Nullify the last spot in the array
			children[children.length-1] = null;
		}
	}

	/**
	 * Loads the children from disk, recursing into child directories.
	 */
	void loadChildrenToMemory() throws ObjectRepoException
	{
		// Recurses so that the whole subtree is loaded into memory.
		syncFromDisk();
	for (int i = 0; i < children.length; i++)
		{
		if (children[i] instanceof FileDirectory)
			((FileDirectory)children[i]).loadChildrenToMemory();
		}
	}

	/**
	 * Clear the file system paths since we're done with commit
	 */
	void doneCommit()
	{
		super.doneCommit();
		// Cached file system paths are cleared after a commit so they are worked out again on the
		// next use.
		clearFileSystemPaths(this);
	}
	private void clearFileSystemPaths(FileDirectory parent)
	{
		if (parent.children.length == 0) return;
		for (int i=0; i<parent.children.length; i++)
		{
			if (parent.children[i] == null) continue;
			parent.children[i].mFileSystemPath =  null;
			if (parent.children[i] instanceof FileDirectory)
				clearFileSystemPaths((FileDirectory)parent.children[i]);
		}
	}

	private File[] listFilesOnDisk()
	{
		File f = new File(getFileSystemPath());
		File[] files = null;
		// The root directory lists with its own filter; every other directory uses the general
		// one.
		if (mId == 0)
			files = f.listFiles(mFactory.getRootFileFilter());
		else
			files = f.listFiles(mFactory.getFileFilter());
		// File.listFiles returns null when the path is not a readable directory, so callers get an
		// empty array instead.
		if (null == files) return new File[0];


		// Drop the files matched by the hidden file filters
		if(mFactory.getDoFilter())
		{ 
	    	// The list is copied only after the first filtered entry is found, so nothing is
	    	// allocated when no file is filtered.
	    	int hit = -1;
			for (int i=0; i<files.length; i++)
			{
				if (FilteredFiles.filterFile(files[i].getName(), mFactory.mSkipList))
				{
					hit = i;
					break;
				}
			}

			if (hit >= 0)
			{
				ArrayList aList = new ArrayList();
				for (int i=0; i<hit; i++)
					aList.add(files[i]);
				for (int i=hit+1; i<files.length; i++)
					if (FilteredFiles.filterFile(files[i].getName(), mFactory.mSkipList) == false)
						aList.add(files[i]);
				files = new File[aList.size()];
				aList.toArray(files);
			}
		}

		return files;
	}

	private String[] listFileNames()
	{
		File[] files = listFilesOnDisk();
		String[] strings = new String[files.length];
		for(int i=0; i<files.length; i++)
			strings[i] = files[i].getName();
		return strings;
	}


	/*
	 * Loads every file and directory found on disk through the file factory.
	 */
	private void syncFromDisk() throws ObjectRepoException
	{
		File[] files = listFilesOnDisk();
		if (files != null)
		{
			String uri = getURI();
			for (int i=0; i<files.length; i++)
				try
				{
					if (files[i].isFile())
						mFactory.get(uri+"/"+files[i].getName());
					else
						mFactory.get(uri+"/"+files[i].getName()+"/");
				}
			catch (ExistsException noe) {}
			catch (NotFoundException noe) {}
		}

	}


	/**
	 * This method finds the differences between two given string arrays.
	 * One array is the local cached objects of this directory.  One array
	 * is the actual files of this directory on the file system.  A removed
	 * event is posted for each cached name missing on disk and an added
	 * event for each disk name that is not cached.
	 */
	private void notifyChanges(String[] oldnames, String[] newnames)
	{

		// Both branches below compare names with equals.
		boolean handleCaseSensitivity = mFactory.isCaseSensitive();

		for (int i=0; i<oldnames.length; i++)
		{
			boolean found = false;
			for (int j=0; j<newnames.length; j++)
			{
				if (handleCaseSensitivity)
				{
					if (oldnames[i] != null && newnames[j] != null && oldnames[i].equals(newnames[j]))
					{
						found = true;
						// A matched disk name is set to null so it is not reported as added later.
						// This changes the array passed in by the caller.
						newnames[j] = null;
					}
				}
				else
				{
					if (oldnames[i] != null && newnames[j] != null && oldnames[i].equals(newnames[j]))
					{
						found = true;
						newnames[j] = null;
					}
				}
			}
			if (!found && oldnames[i] != null)
			{
				// Type 9 marks a name that is no longer on disk; type 8 below marks a name that is
				// new on disk.
				mFactory.notifyListener(new VFileEvent(null, System.currentTimeMillis(), VFileEvent.OBJECT_REFRESH_REMOVED, ((BaseFileImpl)this).getFullURI() + oldnames[i], null));

			} // if not found
		}
		for (int i=0; i<newnames.length; i++)
			if (newnames[i] != null)
				mFactory.notifyListener(new VFileEvent(null, System.currentTimeMillis(), VFileEvent.OBJECT_REFRESH_ADDED, ((BaseFileImpl)this).getFullURI() + newnames[i], null));
	}
}
