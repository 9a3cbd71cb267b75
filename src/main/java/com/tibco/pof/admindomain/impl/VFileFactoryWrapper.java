/*
 * Implements VFileFactory purely by delegation to the factory passed to the constructor and keeps
 * no state of its own, so sessions, users, listeners and instance info all live in the wrapped
 * factory. Files it returns are the wrapped factory's own objects, not wrappers; subclasses such
 * as UnmodifiableVFileFactory override the lookups to substitute views.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.SessionId;
import com.tibco.objectrepo.vfile.User;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileListener;
import com.tibco.objectrepo.vfile.VPath;

/**
 * Simple wrapper class for a VFileFactory. By default,
 * it forwards all method calls to the wrapped
 * file factory. Extend this to provide filtered
 * access to a VFileFactory.
 *
 */
class VFileFactoryWrapper
  implements VFileFactory
{
	/**
	 * Not null-checked; a null factory fails with NullPointerException on the first forwarded
	 * call.
	 */
	private VFileFactory  mFactory;

	VFileFactoryWrapper(VFileFactory mFactory)
	{
		this.mFactory = mFactory;
	}

	public VFile get(String mPath) throws ObjectRepoException
	{
		return mFactory.get(mPath);
	}

	public VFile get(VPath mPath) throws ObjectRepoException
	{
		return mFactory.get(mPath);
	}

	/**
	 * Creation and deletion are forwarded unchanged, so a subclass must override both to block
	 * writes.
	 */
	public VFile create(String mPath, boolean mIsDirectory) throws ObjectRepoException
	{
		return mFactory.create(mPath, mIsDirectory);
	}

	public void delete(String mPath) throws ObjectRepoException
	{
		mFactory.delete(mPath);
	}

	public boolean exists(String mPath) throws ObjectRepoException
	{
		return mFactory.exists(mPath);
	}

	public boolean existsPersistently(String mPath) throws ObjectRepoException
	{
		return mFactory.existsPersistently(mPath);
	}

	public boolean isReadable(String mPath)
	  throws ObjectRepoException
	{
		return mFactory.isReadable(mPath);
	}

	public SessionId getSessionId()
	{
		return mFactory.getSessionId();
	}

	public void setSessionId(SessionId mId)
	{
		mFactory.setSessionId(mId);
	}

	public User getUser()
	{
		return mFactory.getUser();
	}

	public void setUser(User mUser)
	{
		mFactory.setUser(mUser);
	}

	/**
	 * Returns the wrapped factory's root directory as is, not a wrapper.
	 */
	public VFileDirectory getRootDirectory()
	{
		return mFactory.getRootDirectory();
	}

	public String getURI()
	{
		return mFactory.getURI();
	}

	/**
	 * Destroys the wrapped factory itself, not just this wrapper.
	 */
	public void destroy()
	{
		mFactory.destroy();
	}

	public void addVFileListener(VFileListener mListener)
	{
		mFactory.addVFileListener(mListener);
	}

	public void removeVFileListener(VFileListener mListener)
	{
		mFactory.removeVFileListener(mListener);
	}

	public InstanceInfo getInstanceInfo()
	{
		return mFactory.getInstanceInfo();
	}

	public void setInstanceInfo(InstanceInfo mInfo)
	  throws ObjectRepoException
	{
		mFactory.setInstanceInfo(mInfo);
	}

	public boolean isCaseSensitive()
	{
		return mFactory.isCaseSensitive();
	}
}
