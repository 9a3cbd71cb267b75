package com.tibco.pof.util;

import com.tibco.archive.impl.filevff.DirectoryVFileFactory;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.util.IOUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * This class is a VirtualFileFactory that takes an InputStream of a zip
 * archive and provides access to the file based resources in the archive.
 * Resources are expanded into a temporary directory area.
 */
public class TempDirectoryVFileFactory extends DirectoryVFileFactory {
	/**
	 * The last timestamp used for a directory name, shared across instances so names stay unique
	 * within this JVM.
	 */
	private static long lastTimestamp = 0;

	private File tempDirectory = null;

	public TempDirectoryVFileFactory	( InputStream	archiveFileInStream )
																		throws IOException, ObjectRepoException {
		// explode the archive and assign it to the superclass
		this( createTempDirectory( archiveFileInStream ) );
	}

	private TempDirectoryVFileFactory	( File	baseDirectory )
																	throws IOException, ObjectRepoException {
		super( baseDirectory );
		this.tempDirectory = baseDirectory;
	}

	@Override
	public void destroy() {
		// Deletes the expanded directory before the superclass releases its state.
		IOUtilities.deleteDirectory( tempDirectory );
		super.destroy();
	}

	private static synchronized File createTempDirectory	( InputStream	is )
																			throws IOException {
		// make sure the time we're using is after the last timestamp returned
		long	newTimestamp	= System.currentTimeMillis();
		// Waits until the clock moves past the previous value, so two archives expanded in the
		// same millisecond never share a folder.
		while ( newTimestamp <= lastTimestamp ) {
			newTimestamp = System.currentTimeMillis();
			try {
				Thread.sleep( 10 );
			} catch ( InterruptedException e ) {
			}
		}
		lastTimestamp = newTimestamp;

		File	tempDir	= TempFileManager.createTempFolder( "achive"
																		+ newTimestamp );

		IOUtilities.expandZipInputStream(tempDir, new ZipInputStream(new BufferedInputStream(is)));

		return tempDir;
	}
}
