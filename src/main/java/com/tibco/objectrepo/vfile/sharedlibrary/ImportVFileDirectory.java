/*
 * Presents a directory that merges the children of the primary factory's directory with same-path
 * directories from imported factories, keyed by child name. Children are built lazily by
 * loadChildren from each VFile in the inherited mVFiles list, adding further sources to existing
 * entries through set. refreshPrimary drops children whose primary file is no longer listed,
 * rebinds the rest to the primary file at their URI, and recurses.
 */
package com.tibco.objectrepo.vfile.sharedlibrary;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImportVFileDirectory extends ImportVFile implements VFileDirectory
{

	/**
	 * Its on flag gates tracing of the exceptions that refreshPrimary swallows.
	 */
	static RepoTraceType trace = new RepoTraceType( "ImportVFileFactoryDirectory");
	static 
	{
		RepoTrace.register( trace);
	}


	public ImportVFileDirectory( ImportVFileFactoryImpl factory, 
		ImportVFileDirectory parent, VFile eff_vfile) throws ObjectRepoException
	{
		super( factory, parent, eff_vfile);
	}

	public int getChildCount() throws ObjectRepoException
	{
		// Children are reloaded on every call, but existing names are reused, so the count does
		// not grow on repeated calls.
		loadChildren();
		return mChildren.size();
	} 
	
    /**
     * Returns an <CODE>Iterator</CODE> wrapping an array
     * containing the directory's subentries both files and
     * directories
     * @return an <CODE>Iterator</CODE> wrapping an array
     * containing the directory's subentries both files and
     * directories
     */
    public Iterator getChildren() throws ObjectRepoException
    {
		loadChildren();			
   		// The values are copied into a new list, so callers iterate a snapshot that later map
   		// changes do not affect.
   		List list = Collections.synchronizedList( new ArrayList( mChildren.values()));
	  	return list.iterator();
	}

    /**
     * Create a child file in this directory
     */
    public VFileStream createChild(String name, String extension) 
		throws ObjectRepoException
	{
		String uri = null;
		if ( extension == null)
		{
			uri = getURI() + "/" + name;
		}
		else
		{
			uri = getURI() + "/" + name + "." + extension;
		}
		// For name "a" and extension "xml" under URI "/lib", the factory is asked to create
		// "/lib/a.xml".
		return (VFileStream)mFactory.create( uri, false);
	}

    /**
     * Create a child sub-directory in this directory
     */
    public VFileDirectory createDirectory(String name)
		 throws ObjectRepoException
	{
		String uri = getURI() + "/" + name + "/";
		return (VFileDirectory)mFactory.create( uri, false);
	}

    /**
     * Updates its data structures and notes to reflect possible deletion and/or
     * creation of entries in this <code>VFileDirectory</code>
     */
    public void refresh()
    {
		// The base refresh runs first and may delete this directory before its children are
		// reconciled.
		super.refresh();
		refreshPrimary();
	}

	protected ImportVFile getChild( String name)
	{
		ImportVFile out = (ImportVFile)mChildren.get( name);
			if ( out==null)
			{
				// Falls back to lower case because addChild lowercases keys for case-insensitive
				// factories, so "Foo" stored as "foo" is still found.
				out = (ImportVFile)mChildren.get( name.toLowerCase());
			}
		return out;
	}		 

	protected void addChild( ImportVFile child)
	{
		String name = child.getName();
		// The key depends on the effective file's factory, so removeChild must compute it the same
		// way before that file changes.
		if ( !child.getEffectiveVFile().getFactory().isCaseSensitive())
		{
			name = name.toLowerCase();
		}
		mChildren.put( name, child);
	}
	
	protected void removeChild( ImportVFile child)
	{
		String name = child.getName();
		if ( !child.getEffectiveVFile().getFactory().isCaseSensitive())
		{
			name = name.toLowerCase();
		}
		mChildren.remove( name);
	}
	
	protected void clearChildren()
	{
		mChildren.clear();
	}

	protected void loadChildren() throws ObjectRepoException
	{
		Iterator files = mVFiles.iterator();
		while ( files.hasNext()) // iterate over imported dirs
		{
			Object obj = files.next();
			if ( obj instanceof VFileDirectory)
			{
				Iterator itr = ((VFileDirectory)obj).getChildren();
				while (itr.hasNext()) 
				{
					Object child = itr.next();
					// The name lookup merges same-named entries from several source directories
					// into one ImportVFile.
					ImportVFile ivfile = getChild(((VFile)child).getName());
					if ( ivfile == null)
					{
						if ( child instanceof VFileDirectory)
						{
							// The constructor registers the new child here through addChild, so no
							// explicit put is needed; entries that are neither directories nor
							// streams are skipped.
							ivfile = new ImportVFileDirectory( mFactory, this, (VFile)child);
						}
						else if ( child instanceof VFileStream)
						{
							ivfile = new ImportVFileStream( mFactory, this, 
								(VFile)child);
						}
					}
					else
					{
						// Files already held are ignored, so repeated loads add nothing.
						ivfile.set( (VFile)child);
					}
				}
			}
		}		
	}
   
	protected void refreshPrimary()
	{
		try
		{
			// get the current vfiles for the primary factory 
			ArrayList primary_files = new ArrayList();
			// When the effective file is not primary, the list stays empty and every child with a
			// primary effective file is treated as dead.
			if ( mEffVFile.getFactory() == mFactory.getPrimaryFactory())
			{ 
			 	primary_files = new ArrayList();
				Iterator children = ((VFileDirectory)mEffVFile).getChildren();
				while ( children.hasNext())
				{
					VFile vfile = (VFile)children.next();
					ImportVFile ivfile = getChild(vfile.getName());
					// Only children still bound to this exact primary file count as live.
					if (( ivfile!=null)&&(ivfile.getEffectiveVFile()==vfile))
					{
						primary_files.add( ivfile);
					}
				}
			}
			
			// iterate imported and primary files
			Iterator itr = mChildren.values().iterator();
			// Removals wait until after the loop, since changing the map while iterating its
			// values would throw ConcurrentModificationException.
			ArrayList deadPrimaryVFiles = new ArrayList();
			while ( itr.hasNext())
			{
				ImportVFile ivfile = (ImportVFile)itr.next();
				if ( ivfile.getEffectiveVFile().getFactory() == mFactory.getPrimaryFactory())
				{ 
					// check if primary reference is valid
					if ( !primary_files.contains( ivfile))
					{
						deadPrimaryVFiles.add( ivfile);
						continue;
					}
				}
				// check if primary reference has changed
				String uri = ivfile.getURI();
				if ( mFactory.getPrimaryFactory() != null)
				{
					VFile primary = mFactory.getPrimaryFactory().get(uri);
					if ( primary != null)
					{
						ivfile.set( primary);
					}
				}
				ivfile.refreshPrimary();
			}
			itr = deadPrimaryVFiles.iterator();
			while ( itr.hasNext())
			{
				ImportVFile ivfile = (ImportVFile)itr.next();
				removeChild( ivfile);
			}		
		}
		catch ( ObjectRepoException e)
		{
			// A factory error ends the pass early, so unprocessed children keep their old bindings
			// and dead ones stay in the map.
			if ( trace.on)
			{
				trace.trace( e);
			}		
		}
	}
	
	protected Map mChildren = new HashMap();
}
