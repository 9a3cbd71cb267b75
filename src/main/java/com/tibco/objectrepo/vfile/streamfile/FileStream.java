package com.tibco.objectrepo.vfile.streamfile;

import com.tibco.objectrepo.AccessDeniedException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.util.ByteArray;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is the leaf file based node in the file tree.  It is treated the same way
 * as a leaf node in the general tree representation of virtual file system.
 * See FileDirectory for more detailed information.
 */
class FileStream extends BaseFileImpl implements VFileStream
{
	/**
	 * data holds content that is pending or already read; null means the content is read from
	 * disk.
	 */
	private byte[] data;
	private int size;

	FileStream(FileFactory factory, int rowid, int parentId, String name)
	{
        super(factory, rowid, parentId, name);
		size = 0;
		data = null;
	}

	/**
	 * Returns an {@link InputStream} for reading this {@link VFileStream}.
	 *
	 * @return an {@link InputStream} for reading this {@link VFileStream}.
	 * @throws OperationFailedException if the operation fails
	 * @see VFileStream#getInputStream
	 */
	public InputStream getInputStream() throws OperationFailedException
	{
		InputStream is = null;
		if (!mValid) return is;

		if (data != null)
			is = new ByteArrayInputStream(data);
		else
		{
			// Returns null for a stream that is deleted or new, because it has no file on disk
			// yet.
			InputStream fs = openFileInputStream();

			if (usesStreamCache())
			{

				long dataSize = 0;
				try
				{
					// The file length is only a hint for the buffer size. On failure it stays 0,
					// and the default buffer size is used.
					dataSize = new File(getFileSystemPath()).length();
				}
				catch(Throwable ex) { } // not really interested what the exception was

				byte[] buf;
				if (dataSize > 0)
					buf = getData(fs, (int)dataSize);
				else
					buf = getData(fs);
				if (buf != null)
					is = new ByteArrayInputStream(buf);
			}
			else
			{
				is = fs;
			}
		}
		return is;
	}

	private boolean usesStreamCache()
	{
		VFileFactory vf = getFactory();
		if (vf instanceof FileFactory)
		{
			return ((FileFactory)vf).cacheStreams();
		}
		// A factory that is not a FileFactory defaults to caching streams.
		return true;
	}


	/**
	 * Updates the content via the provided {@link InputStream}.
	 * <P>
	 * The change is appended for a later commit rather than saved immediately.
	 *
	 * @param is the new content as an {@link InputStream}.
	 * @throws OperationFailedException if the operation fails
	 * @throws AccessDeniedException if an existing vfile stream is not writable
	 * @see VFileStream#update
	 */
	public void update(InputStream is) throws OperationFailedException, AccessDeniedException
	{
		update(is, false);
	}

	/**
	 * Updates the content via the provided {@link InputStream}.
	 * <P>
	 * If the <code>saveNow</code> param is true, the operation is saved
	 * immediately instead of being appended for a later commit.
	 *
	 * @param is         the new content as an {@link InputStream}.
	 * @param saveNow    whether to save the change now instead of waiting for
	 *                   a commit call from the user.
	 * @throws OperationFailedException if the operation fails
	 * @throws AccessDeniedException if an existing vfile stream is not writable
	 * @see VFileStream#update
	 */
	public void update(InputStream is, boolean saveNow) throws OperationFailedException, AccessDeniedException
	{
		if (!mValid) return;

		// A null stream drops the pending content and clears the dirty flag, and no event is sent.
		if (is == null)
		{ // reset the data field and set dirty flag to false
			data = null;
			mDirty = false;
		}
		else
		{
			if (!isWritable())
				throw new AccessDeniedException("IO Error:  a read-only vfile can not be updated", getVPath().toString());

			mDirty = true;
			
			
			
			// The whole stream is read into memory and then closed.
			data = getData(is);
			if (data != null) size = data.length;
			
			if (saveNow)
			{ // Save data to repo if the caller wants to make real changes to repository
				mFactory.save(mFactory.getCommitData().createUpdatedRec(mId, getURI(), data));
			}
			else
			{ // user updates virtual file steam without immediate write of content to disk.
				mFactory.getCommitData().appendUpdated(mId, getURI(), data);
			}
			// log a notification, whether deferred or not
			mFactory.notifyListener(new VFileEvent(this, System.currentTimeMillis(), VFileEvent.OBJECT_CHANGED, getFullURI(), null));
		}
	}

	/**
	 * Returns the size (in bytes) for this {@link VFileStream}.
	 *
	 * @return the size (in bytes) for this {@link VFileStream}.
	 * @throws OperationFailedException if the operation fails
	 * @see VFileStream#getSize
	 */
	public long getSize() throws OperationFailedException
	{
		if (!mValid) return 0;

		// A size of 0 is treated as unknown, so a file that really is empty is measured again on
		// every call.
		if(size == 0)
		{
			if (usesStreamCache())
			{
				InputStream dis = getInputStream();
				if (dis != null ){
					try {
					// For an in-memory stream, available() gives the full remaining length.
					size = dis.available();
					} catch (IOException e) {
						
					}
				}
			}
			else
			{
				// Without the stream cache the size is read from disk each time and is not stored.
				if (mIsDeleted || isNew() || mNew)
					return 0;
				else
					return new File(this.getFileSystemPath()).length();
			}
		}
		return size;
	}


	/**
	 * Returns the {@link VFileStream} type. This is usually the file extension.
	 *
	 * @return the {@link VFileStream} type
	 * @see VFileStream#getType
	 */
	public String getType()
	{
		if (!mValid) return null;

		// With no dot, lastIndexOf returns -1 and the whole name is returned.
		int indexofdot = mName.lastIndexOf('.');
		String typeString = mName.substring(indexofdot+1);
		return typeString;
	}

	public void delete()
	{
		if (!mValid) return;
		data = null;
		size = 0;
		super.delete();
	}


	/**
	 * Resets the cached data if the file still exists on disk,
	 * otherwise deletes this stream.
	 */
	public void refresh()
	{
		// do nothing if not valid
		if (!mValid) return;

		// deal with an reality check to see if the file exists
		String lc = mFactory.getRootDirectory().getFullURI()+getURI();
		// The path is built from the root directory's full URI plus this stream's URI.
		File f = new File(lc);
		if (f.exists())
		{
			// if object is not deleted, reset data
			if (!mIsDeleted && !mNew) reset();
		}
		else
		{
			// file is gone from disk, delete this object
			this.delete();
		}
	}

	/**
	 * Drop the cached data since we're done with commit
	 */
	void doneCommit()
	{
		super.doneCommit();
		data = null;
		size = 0;
	}

	void clear()
	{
		doneCommit();
	}

	/**
	 * Drops the local state of the update.
	 */
	void unUpdated() throws OperationFailedException
	{
		doneCommit();
	}


	void reset()
	{
		data = null;
		size = 0;
		mDirty = false;
	}

	byte[] getData(InputStream is) throws OperationFailedException
	{
		return getData(is, 8192);
	}

	byte[] getData(InputStream is, int expectedDataLength) throws OperationFailedException
	{
		byte[] data = null;

		if (is != null)
		{
			final int BUFF_SIZE = 8192;
			// The expected length sets the starting buffer size, for example 20000 for a
			// 20000-byte file; otherwise it starts at 8192.
			int len = (expectedDataLength <= 0) ? BUFF_SIZE : expectedDataLength;

			ByteArray ba = new ByteArray(len);

			try
			{
				byte[] bytes = new byte[BUFF_SIZE];
				len = 0;
				// The loop ends only when read returns -1 at end of stream. A read of zero bytes
				// keeps it looping.
				while (len >= 0)
				{
					len = is.read(bytes, 0, BUFF_SIZE);
					if (len > 0) ba.add(bytes, len);
				}
				bytes = null;
				ba.trimToSize();
				// The stream is closed only when reading succeeds.
				is.close();
				data = ba.getValue();
			}
			catch (IOException ex)
			{
				throw new OperationFailedException("IO Error", getVPath().toString(), ex);
			}
		}
		return data;
	}

	private InputStream openFileInputStream() throws OperationFailedException
	{
		InputStream s = null;

		// A deleted or new stream has no file on disk yet, so no stream is opened and null is
		// returned.
		if (!mIsDeleted && !isNew() && !mNew)
		{
			try
			{
				s = new FileInputStream(new File(this.getFileSystemPath()));
			}
			catch (FileNotFoundException fnfe)
			{
				throw new OperationFailedException("File not found", getVPath().toString(), fnfe);
			}
			catch (IOException ioe)
			{
				throw new OperationFailedException("IO Error", getVPath().toString(), ioe);
			}
		}
		return s;
	}
}
