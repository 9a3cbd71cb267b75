package com.tibco.objectrepo.vfile.sharedlibrary;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Presents one path backed by several VFiles: the primary factory's entry and any imported ones
 * with the same URI. mVFiles keeps the primary entry first, and mEffVFile is the one that reads
 * and writes go to.
 */
public abstract class ImportVFile implements VFile 
{

	public ImportVFile (ImportVFileFactoryImpl factory,
		ImportVFileDirectory parent, VFile eff_vfile) throws ObjectRepoException
	{
		// mFactory and mEffVFile must be set before registering with the parent, because addChild
		// keys this entry by getName() and by the effective VFile's factory case sensitivity.
		mFactory = factory;
		mEffVFile = eff_vfile;
		mVFiles.addFirst(mEffVFile);
		mParent = parent;
		if (mParent != null)
			mParent.addChild(this);
	}

    /**
     * Get a handle to a user defined property
     */
	public Object getProperty(ExpandedName name) 
	{
	    return mEffVFile.getProperty( name);
	}

    /**
     * Set a user defined property
     */
    public Object setProperty(ExpandedName name, Object property) 
	{
    	return mEffVFile.setProperty( name, property);
    }
    
    /**
     * Remove a user defined property
     */
    public Object removeProperty(ExpandedName name) 
	{
    	return mEffVFile.removeProperty( name);
    }

    /**
     *  Returns a set of all the property names defined on this resource
     */
	public Set getPropertyNames()
	{
		return mEffVFile.getPropertyNames();
	}
	
    /**
     *  Returns a set of Map.Entry objects representing all the properties
     */
	public Iterator getAllProperties()
	{
		return mEffVFile.getAllProperties();
	}

    /**
     * Returns the name part of the vfiles uri
     */
	public String getURI()
	{
		return mEffVFile.getURI();
	}

        /**
     * Returns the full URI for this VFile. If taken from an imported factory
     * the URI is for the primary factory
     * @return the URI of this file relative to the root of the factory
     */
    public String getFullURI()
   	{
		// An entry backed by an imported factory reports its URI mapped by the factory into the
		// primary factory's namespace.
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			return mEffVFile.getFullURI();	
		}
   		return mFactory.getImportedUri( mEffVFile.getURI());
   	}
   	
    /**
     * Move the file or directory represented by this VFile to the the location
     * with uri <CODE>uri</CODE>.  If such a resource already exists it will be
     * overwritten by this VFile iff <CODE>overwrite</CODE> is <CODE>true</CODE>.
     * @param uri the full URI of the destination
     * @param overwrite <CODE>true</CODE> iff the the action overwrites the
     * destination
     * @throws ObjectRepoException if there was an error returned from the
     * implementation
     */
    public void moveTo(String uri, boolean overwrite) throws ObjectRepoException
	{
		// Only a primary-backed entry can move; for an entry backed only by imports the call has
		// no effect.
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			// remove this file from the tree and remove its primary vfiles
			VFile first = null;
			ImportVFileDirectory parent;
			
			parent = mParent;
			// Detach before moving, since removeChild computes the key from the current name,
			// which no longer matches after the move.
			mParent.removeChild( this);
			
			mEffVFile.moveTo( uri, overwrite);
			// Imported VFiles at the old location stay there, so a new entry built from the second
			// VFile takes over the old path.
			if ( mVFiles.size() > 1)
			{
					// add an entry in the parent to the old location
				ImportVFile to_add;
				if ( this instanceof VFileDirectory)	
				{
					to_add = new ImportVFileDirectory( mFactory,
						mParent, (VFile)mVFiles.get(1));				
					((ImportVFileDirectory)to_add).clearChildren();		
				}
				else
				{
					to_add = new ImportVFileStream( mFactory,
						mParent, (VFile)mVFiles.get(1));
				}
				
				if ( mVFiles.size() > 2)
				{
					to_add.mVFiles.addAll( mVFiles.subList( 2, mVFiles.size()));
					parent.addChild( to_add);
				}
				mVFiles.removeFirst();
			}

			// a vfile should already be in the factory for the file's new location
			VPath path = new VPath(uri);
			// From here this entry holds only the moved primary VFile plus whatever already backs
			// the destination.
			mVFiles.clear();
			mVFiles.addFirst( mEffVFile);
			// An entry already loaded for the destination hands over its VFiles and its place in
			// its parent to this one.
			ImportVFile existing = mFactory.getVFileInMemory( path);
			if ( existing!=null)
			{
				ImportVFileDirectory exist_p = (ImportVFileDirectory)existing.getParent();
				mVFiles.addAll( existing.mVFiles);
				exist_p.removeChild( existing);
				exist_p.addChild( this);
				mParent = exist_p;
			}
			else
			{
					// no vfiles for the new location
					// look for one in the parent
				VPath parent_path = path.getParent();
				ImportVFileDirectory parent_dir = (ImportVFileDirectory)mFactory.get( parent_path);
			 	ImportVFile child = parent_dir.getChild( path.getShortName());
				// Nothing is loaded at the destination yet, so collect the imported VFiles for the
				// URI and register under the parent directory.
				if ( child == null)
				{
					VFile[] files = mFactory.getImportVFiles(uri);
					for (int i = 0; i < files.length; i++)
					{
						set( files[i]);				
					}
					parent_dir.addChild( this);
				}
				mParent = parent_dir;
			}
			
			// the ImportVFileDirectory's children should be rebuilt too
			clearChildren();
		}
	}

    /**
     * Returns the name component of the VFile
     */
    public String getName() {
        return mEffVFile.getName();
    }

    /**
     * Rename the file or directory represented by this VFile to have
     * name <CODE>name</CODE>.  If such a resource in this VFiles parent
     * exists with the same name it will be overwritten.
     * @throws ObjectRepoException if there was an error returned from the
     * implementation
     */
    public void renameTo(String name) throws ObjectRepoException 
	{
		// Same steps as moveTo, but the entry stays in the same parent under the new name.
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			// remove this file from the tree and remove its primary vfiles
			VFile first = null;
			mParent.removeChild( this);
			
			mEffVFile.renameTo( name);
			if ( mVFiles.size() > 1)
			{
					// add an entry in the parent to the old location
				ImportVFile to_add;
				if ( this instanceof VFileDirectory)	
				{
					to_add = new ImportVFileDirectory( mFactory,
						mParent, (VFile)mVFiles.get(1));				
					((ImportVFileDirectory)to_add).clearChildren();		
				}
				else
				{
					to_add = new ImportVFileStream( mFactory,
						mParent, (VFile)mVFiles.get(1));
				}
				
				if ( mVFiles.size() > 2)
				{
					to_add.mVFiles.addAll( mVFiles.subList( 2, mVFiles.size()));
					mParent.addChild( to_add);
				}
			}

			// Rebuilt with the renamed primary VFile first, then the imports found at the new URI.
			mVFiles.clear();
			set( mEffVFile);
			
			// a new VFile should already be in the factory for the new name
			// together with any imports for the new URI
			VFile[] files = mFactory.getImportVFiles(getURI());
			for (int i=0; i<files.length; i++)
			{
				set( files[i]);				
			}
			mParent.addChild( this);
			
			// the ImportVFileDirectory's children should be rebuilt too
			clearChildren();
		}
	}

    /**
     * Returns the parent as a <CODE>VFileDirectory</CODE>
     */
    public VFileDirectory getParent() throws ObjectRepoException 
	{
		return mParent;
	}

    /**
     * Delete the file or directory represented by this VFile.
     * If this VFile represents a directory all of its subentries
     * will be deleted recursively.
     */
    public void delete() 
	{
		// Imported files are never deleted from their factory; the entry is only removed from the
		// tree.
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			mEffVFile.delete();
		}
		if ( mParent!=null)
		{
        	mParent.removeChild( this);
		}
	}
    
    /**
     * Gets the date of the last modification to the cached resource
     */
    public long getModificationTime() 
	{
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			return mEffVFile.getModificationTime();
		}
		// Non-primary entries report 0 here and false for the state checks below, since only the
		// primary factory is written to.
		return 0;
	}

    /**
     * Set the modification time of the resource
     * @param lastModified the resource new modification time in ms
     * @throws ObjectRepoException if there was an error returned from the
     * implementation
     */
    public void setModificationTime(long lastModified) throws ObjectRepoException {
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
        	mEffVFile.setModificationTime( lastModified);
    }

    /**
     * Updates its data structures and notes to reflect possible changes in
     * the resource it tracks. If used on a directory, the directory will notice
     * new and/or deleted directory entries. This is a recursive operation,
     * i.e. running refresh on a directory will also update the entire sub-tree
     * underneath it. This method should be run periodically when the VFile
     * tree needs to reflect the current state of the actual resources it
     * represents.
     */
    public void refresh() 
	{
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			mEffVFile.refresh();
			if ( mEffVFile.isDeleted())
			{
				delete();
			}
		}
		else
		{
			// the effective vfile is not primary (ie. one of the readonly
			// vfiles): refresh it only if some ancestor's effective vfile
			// is primary
			ImportVFileDirectory p = mParent;
			// Walk up until an ancestor backed by the primary factory is found; if there is none,
			// the imported file is not refreshed.
			while (	( p!=null) && ( p.getEffectiveVFile().getFactory()
				!= mFactory.getPrimaryFactory()))
			{
				p = p.mParent;
			}
			if ( p != null)
			{
				mEffVFile.refresh();
			}
		}
	}

    /**
     * Returns a <CODE>boolean</CODE> indicating whether the resource represented
     * by this VFile has yet to be created
     */
    public boolean isNew() {
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			return mEffVFile.isNew();
		}
		return false;
    }

    /**
     * Returns a <CODE>boolean</CODE> indicating whether the resource represented
     * by this VFile is writable
     */
    public boolean isWritable() {
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			return mEffVFile.isWritable();
		}
		return false;
    }

    /**
     * Returns a <CODE>boolean</CODE> indicating whether the resource represented
     * by this VFile is dirty, i.e. has undergone modifications to the runtime
     * version of the resource
     */
    public boolean isDirty() {
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			return mEffVFile.isDirty();
		}
		return false;
    }

    /**
     * Returns a <CODE>boolean</CODE> indicating whether the resource represented
     * by this VFile has been deleted on disk
     */
    public boolean isDeleted() {
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			return mEffVFile.isDeleted();
		}
		return false;
    }

    /**
     *  Returns the <CODE>VFileFactory</CODE> associated with this file
     */
    public VFileFactory getFactory() {
        return mFactory;
    }

	 /**
     * Is this <code>VFile<code> valid.
     * A <code>VFileStream</code> is valid if the underlying input/output stream
     * is valid.
     * @return true if the VFile exists, else false.
     */
	public boolean isValid()
	{
		if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
		{
			return mEffVFile.isValid();
		}
		return false;
	}

	/**
	 * True when more than one VFile backs this path.
	 */
	public boolean hasImportConflicts()
	{
		return mVFiles.size() > 1;
	}

	public VFileFactory[] getImportConflicts()
	{
		// Returns null, not an empty array, when there are no conflicts; otherwise it returns the
		// factory of every non-primary VFile, one per VFile.
		VFileFactory[] out = null;
		List conflicts = new ArrayList();
		if ( hasImportConflicts())
		{
			Iterator itr = mVFiles.iterator();
			while ( itr.hasNext())
			{
				VFile vfile = (VFile)itr.next();
				if ( vfile.getFactory() != mFactory.getPrimaryFactory())
				{
					conflicts.add( vfile.getFactory());
				}
			}
			out = (VFileFactory[])conflicts.toArray( new VFileFactory[0]);
		}
		return out;
	}

	/** associate a VFile with this VFile or replace an existing VFile */
	protected void set( VFile vfile)
	{
		// Duplicates are ignored. A primary VFile goes to the front and always becomes effective;
		// imported ones are appended.
		if ( !mVFiles.contains( vfile))
		{
			if ( vfile.getFactory() == mFactory.getPrimaryFactory())
			{	
				mVFiles.addFirst( vfile);
				mEffVFile = vfile;
			}
			else
				mVFiles.addLast( vfile);
		}
		// After reset() there is no effective VFile, so the first one set becomes effective even
		// if it is imported.
		if ( mEffVFile == null)
		{
			mEffVFile = vfile;
		}
	}

	/** reset the vfile and throw away all its data so that the data can be 
		regenerated by a later operation */
	protected void reset()
	{
		// Leaves mEffVFile null, so set() must be called before any method that reads it.
		mEffVFile = null;
		mVFiles.clear();
		clearChildren();
	}
	
	protected VFile getEffectiveVFile()
	{
		return mEffVFile;
	}

	/** discard the VFile subclass children lists so they are rebuilt later */	
	abstract protected void clearChildren();
	
	/** refresh the set of VFiles associated with this vfile taking into account
	   any changes in the primary factory */
	abstract protected void refreshPrimary();
   
	protected ImportVFileFactoryImpl mFactory;
	protected LinkedList mVFiles = new LinkedList();
	protected VFile mEffVFile;
	protected ImportVFileDirectory mParent;
	
}
