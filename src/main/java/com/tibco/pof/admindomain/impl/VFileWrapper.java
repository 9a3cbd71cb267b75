/*
 * Implements VFile by forwarding each call to the file given at construction. The exception is
 * getFactory, which returns the factory given at construction instead of asking the wrapped file.
 * That lets a wrapper report the wrapping factory as its owner. Modifying calls still reach the
 * wrapped file unless a subclass overrides them.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.Iterator;
import java.util.Set;

/**
 * Simple wrapper class for a VFile. By default,
 * it forwards all method calls to the wrapped
 * file. Extend this to provide filtered
 * access to a VFile.
 *
 */
class VFileWrapper implements VFile
{
	private VFile         mFile;
	/**
	 * Factory reported by getFactory; it need not be the factory that produced mFile.
	 */
	private VFileFactory  mFactory;

	VFileWrapper(VFile mFile, VFileFactory mFactory)
	{
		this.mFile = mFile;
		this.mFactory = mFactory;
	}

	public Object getProperty(ExpandedName mAttrName)
	{
		return mFile.getProperty(mAttrName);
	}

	public Object setProperty(ExpandedName mAttrName, Object mAttrValue)
	{
		return mFile.setProperty(mAttrName, mAttrValue);
	}

	public Object removeProperty(ExpandedName mAttrName)
	{
		return mFile.removeProperty(mAttrName);
	}

	public Set getPropertyNames()
	{
		return mFile.getPropertyNames();
	}

	public Iterator getAllProperties()
	{
		return mFile.getAllProperties();
	}

	public String getURI()
	{
		return mFile.getURI();
	}

	public String getFullURI()
	{
		return mFile.getFullURI();
	}

	public void moveTo(String mPathString, boolean mOverwrite)
	  throws ObjectRepoException
	{
		mFile.moveTo(mPathString, mOverwrite);
	}

	public String getName()
	{
		return mFile.getName();
	}

	public void renameTo(String mName)
	  throws ObjectRepoException
	{
		mFile.renameTo(mName);
	}

	/**
	 * The parent is returned unwrapped; UnmodifiableVFile overrides this to wrap it.
	 */
	public VFileDirectory getParent()
	  throws ObjectRepoException
	{
		return mFile.getParent();
	}

	public void delete()
	{
		mFile.delete();
	}

	public long getModificationTime()
	{
		return mFile.getModificationTime();
	}

	public void setModificationTime(long mTime)
	  throws ObjectRepoException
	{
		mFile.setModificationTime(mTime);
	}

	public void refresh()
	{
		mFile.refresh();
	}

	public boolean isNew()
	{
		return mFile.isNew();
	}

	public boolean isWritable()
	{
		return mFile.isWritable();
	}

	public boolean isDirty()
	{
		return mFile.isDirty();
	}

	public boolean isDeleted()
	{
		return mFile.isDeleted();
	}

	/**
	 * Answers from the stored field, never from the wrapped file.
	 */
	public VFileFactory getFactory()
	{
		return mFactory;
	}

	public boolean isValid()
	{
		return mFile.isValid();
	}
}
