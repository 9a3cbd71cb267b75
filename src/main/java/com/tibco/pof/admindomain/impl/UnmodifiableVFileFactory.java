/*
 * Presents a VFileFactory as read-only. Factory create and delete throw
 * UnsupportedOperationException. Each file obtained through get, getRootDirectory, a directory's
 * getChildren or a file's getParent is wrapped by wrapFile into a stream or directory view. Those
 * inner views forward reads to the underlying file and throw on every modifying call; because they
 * share the outer wrapFile, navigating from any view yields further read-only views. Factory
 * methods not overridden here, such as exists, setUser or destroy, pass straight through
 * VFileFactoryWrapper to the wrapped factory.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.xml.data.primitive.ExpandedName;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extends VFileFactoryWrapper by overriding key methods to
 * return versions of the VFile instances that throw
 * UnsupportedOperationException on modification.
 *
 */
class UnmodifiableVFileFactory extends VFileFactoryWrapper
{
	UnmodifiableVFileFactory(VFileFactory mFactory)
	{
		super(mFactory);
	}

	/**
	 * Rejects creation for every path and flag without consulting the wrapped factory.
	 */
	public VFile create(String mPath, boolean mIsDirectory)
	  throws ObjectRepoException
	{
		// throw unsupported exception
		throw new UnsupportedOperationException();
	}

	public void delete(String mPath)
	  throws ObjectRepoException
	{
		// throw unsupported exception
		throw new UnsupportedOperationException();
	}

	/**
	 * Looks the path up in the wrapped factory, then wraps the result; a missing file stays null.
	 */
	public VFile get(String mPath)
	  throws ObjectRepoException
	{
		return wrapFile(super.get(mPath));
	}

	public VFile get(VPath mPath)
	  throws ObjectRepoException
	{
		return wrapFile(super.get(mPath));
	}

	/**
	 * Null passes through; any file that is not a VFileDirectory is cast to VFileStream, so a file
	 * of neither kind raises ClassCastException.
	 */
	private VFile wrapFile(VFile mFile)
	{
		if (mFile == null)
			return null;
		// The outer factory is handed to each view, so the view's getFactory reports this
		// read-only factory rather than the wrapped one.
		if (mFile instanceof VFileDirectory)
			return new UnmodifiableVFileDirectory((VFileDirectory) mFile, this);
		else
			return new UnmodifiableVFileStream((VFileStream) mFile, this);
	}

	/**
	 * The cast holds because wrapFile turns a directory into an UnmodifiableVFileDirectory.
	 */
	public VFileDirectory getRootDirectory()
	{
		return (VFileDirectory) wrapFile(super.getRootDirectory());
	}

	private class UnmodifiableVFileStream
	  extends UnmodifiableVFile
	  implements VFileStream
	{
		private VFileStream  mStream;

		UnmodifiableVFileStream(VFileStream mStream, VFileFactory mFactory)
		{
			super(mStream, mFactory);
			this.mStream = mStream;
		}

		public InputStream getInputStream()
		  throws ObjectRepoException
		{
			// The content stream comes straight from the underlying file, so reading is
			// unrestricted.
			return mStream.getInputStream();
		}

		public void update(InputStream mInputStream)
		  throws ObjectRepoException
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}

		public long getSize()
		  throws ObjectRepoException
		{
			return mStream.getSize();
		}

		public String getType()
		{
			return mStream.getType();
		}
	}

	private class UnmodifiableVFileDirectory
	  extends UnmodifiableVFile
	  implements VFileDirectory
	{
		private VFileDirectory  mDir;

		UnmodifiableVFileDirectory(VFileDirectory mDir, VFileFactory mFactory)
		{
			super(mDir, mFactory);
			this.mDir = mDir;
		}

		public int getChildCount()
		  throws ObjectRepoException
		{
			return mDir.getChildCount();
		}

		public Iterator getChildren()
		  throws ObjectRepoException
		{
			// Each child is wrapped read-only as well, so traversal cannot modify files.
			List mChildren = new ArrayList();
			// Children are copied into a new list first, so the returned iterator reflects the
			// directory at call time and its remove touches only the copy.
			for (Iterator i = mDir.getChildren(); i.hasNext(); )
				mChildren.add(wrapFile((VFile) i.next()));
			return mChildren.iterator();
		}

		public VFileStream createChild(String mPathString, String mType)
		  throws ObjectRepoException
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}

		public VFileDirectory createDirectory(String mPathString)
		  throws ObjectRepoException
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Base of both views: read methods are inherited from VFileWrapper, getParent is wrapped, and
	 * every mutating method throws.
	 */
	private class UnmodifiableVFile
	  extends VFileWrapper
	  implements VFile
	{
		UnmodifiableVFile(VFile mFile, VFileFactory mFactory)
		{
			super(mFile, mFactory);
		}

		public VFileDirectory getParent()
		  throws ObjectRepoException
		{
			return (VFileDirectory) wrapFile(super.getParent());
		}

		public Object setProperty(ExpandedName mAttrName, Object mAttrValue)
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}

		public Object removeProperty(ExpandedName mAttrName)
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}

		public void moveTo(String mPathString, boolean mOverwrite)
		  throws ObjectRepoException
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}

		public void renameTo(String mName)
		  throws ObjectRepoException
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}

		public void delete()
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}

		public void setModificationTime(long mTime)
		  throws ObjectRepoException
		{
			// throw unsupported exception
			throw new UnsupportedOperationException();
		}
	}
}
