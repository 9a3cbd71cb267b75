package com.tibco.pof.admindomain.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.archive.helpers.VFileFactoryProvider;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.util.TempDirectoryVFileFactory;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * This class keeps a cache of uploaded ApplicationArchives,
 * keyed by the URI of their file content.
 *
 */
public class UploadedApplicationArchiveCache
{
	// ApplicationArchives keyed by the URI of the uploaded FileContent.
	private static transient Map archivesByUri =
	  new HashMap();

	/**
	 * Get a cached ApplicationArchive for the given FileContent
	 */
	public static synchronized ApplicationArchive getCachedUploadedApplicationArchive(FileContent mFc)
	  throws IOException, SAXException,
	    IllegalAccessException, InstantiationException, InvocationTargetException,
	    PluginException, ObjectRepoException, XmlAtomicValueCastException
	{
		// The key is the content URI, so content re-uploaded under the same URI returns the
		// archive already unpacked until it is removed.
		ApplicationArchive archive = (ApplicationArchive) archivesByUri.get(mFc.getURI());
		if (null == archive)
		{
			// the uploaded content is unpacked into a temporary directory
			archive = ApplicationArchiveFactory.getApplicationArchive(
			  new TempBackedVFileFactoryProvider(mFc.getInputStream()));
			
			// Stays cached until removed or cleared; nothing evicts entries on its own.
			archivesByUri.put(mFc.getURI(), archive);
		}
		return archive;
	}

	public static synchronized void removeCachedUploadedApplicationArchive(FileContent mFc)
	{
		ApplicationArchive archive =  (ApplicationArchive) archivesByUri.remove(mFc.getURI());
		if (null != archive)
		{
			// Destroyed only after it leaves the map, so later lookups unpack a new copy instead
			// of returning a destroyed archive.
			archive.destroy();
		}
	}

	public static synchronized void clearCache()
	{
		for (Iterator i = archivesByUri.values().iterator(); i.hasNext();)
		{
			ApplicationArchive mArchive = (ApplicationArchive) i.next();
			mArchive.destroy();
			// Removed through the iterator so the map can be emptied while it is being walked.
			i.remove();
		}
	}

	private static class TempBackedVFileFactoryProvider
	  implements VFileFactoryProvider
	{
		VFileFactory mArchiveVFF;

		TempBackedVFileFactoryProvider(InputStream mIs)
		  throws IOException, ObjectRepoException
		{
			this.mArchiveVFF = new TempDirectoryVFileFactory(mIs);
		}

		public VFileFactory getVFileFactory(String mKeyPart)
		  throws IOException, ObjectRepoException
		{
			// A null key part selects the factory for the whole uploaded archive.
			if (null == mKeyPart)
				return mArchiveVFF;
			// A stream entry of the archive gets its own temporary directory
			// factory; anything else gets a ZipVFileFactory.
			VFile mSubArtifactRoot = mArchiveVFF.get(mKeyPart);
			// A missing entry or a directory entry gets a new ZipVFileFactory.
			if (null == mSubArtifactRoot || !(mSubArtifactRoot instanceof VFileStream))
				return new ZipVFileFactory();
			// Each call for a stream entry unpacks it again into a new temporary directory.
			return new TempDirectoryVFileFactory(((VFileStream) mSubArtifactRoot).getInputStream());
		}
	}
}
