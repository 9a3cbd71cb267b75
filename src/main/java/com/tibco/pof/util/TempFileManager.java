package com.tibco.pof.util;

import com.tibco.pof.log.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * TempFileManager manages temporary files and folders.
 */
public class TempFileManager {
	/** Root of temporary files */
	private static final File tempRoot = new File(System.getProperty("java.io.tmpdir").trim());

	/** File prefix */
	private static String filePrefix = "tibco_";
	/** Default temporary file suffix */
	private static final String defaultSuffix = ".tmp";
	/** Temporary directory of this process */
	private static File tempDirectory = null;

	private static final String userName = System.getProperty("user.name");

	/**
	 * Init as when the class is started
	 * @param region the TIBCO Admin region name
	 * @param cluster the TIBCO Admin cluster name
	 * @param domain the TIBCO Admin domain name
	 */
	public static synchronized void init(String region, String cluster, String domain) {
		// Builds the prefix from the non-empty parts only. For example, cluster "c1" and domain
		// "d1" give "tibco_c1_d1"; with no parts it is "tibco".
		StringBuffer buffer = new StringBuffer();
		buffer.append("tibco_");
		if (cluster != null && cluster.length() != 0)
			buffer.append(cluster + "_");
		if (region != null && region.length() != 0)
			buffer.append(region + "_");
		if (domain != null && domain.length() != 0)
			buffer.append(domain + "_");

		filePrefix = buffer.toString();
		filePrefix = filePrefix.substring(0,filePrefix.length()-1);
                
                
		if (!tempRoot.exists() && !tempRoot.mkdirs()) {
			Logger.getLogger().debug( "errorRole", getShortClassName(), "Failed to create temporary directory " + tempRoot, null);
		}
		//Delete all old temporary files and ensure that the temporary subfolder exists

		tempDirectory = new File(tempRoot.getPath() + "/" + filePrefix + "_" + userName + "_" + ProcessHandle.current().pid());

		// Removes leftovers from earlier runs with the same prefix before recreating the folder.
		deleteAllTempFiles();

		if (!tempDirectory.exists()) {
			if (!tempDirectory.mkdir()) {
				Logger.getLogger().debug(  "errorRole", getShortClassName(), "Failed to create temporary directory " + tempDirectory, null);
			}
		}

		// Each call registers another hook. Lazy init from the create methods only happens while
		// tempDirectory is null.
		Runtime.getRuntime().addShutdownHook(new TempArchiveFileCleanupShutdownHook());
	}

	/**
	 * Delete all generated temporary files.
	 */
	public static void deleteAllTempFiles() {
		// Does nothing until init has run.
		if (null == tempDirectory) {
			return;
		}

		// Deletes every entry in tmpdir that starts with the prefix, except the folders of processes
		// still running (named with their process id last), whose files are in use; this
		// process's own folder goes last.
		File[] list = tempRoot.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(filePrefix) && !ofRunningProcess(name);
			}
		});

		if (null != list) {
			for (int i = 0; i < list.length; i++) {
				deleteRecursively(list[i]);
			}
		}

		deleteRecursively(tempDirectory);
	}

	private static boolean ofRunningProcess(String name) {
		try {
			return ProcessHandle.of(Long.parseLong(name.substring(name.lastIndexOf('_') + 1))).isPresent();
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static void deleteRecursively(File path) {
		try {
			if (path.isDirectory()) {
				// listFiles returns null when a directory cannot be listed. The outer catch then
				// swallows the failure and leaves the directory in place.
				File[] list = path.listFiles();
				int length = list.length;
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						deleteRecursively(list[i]);
					}
				}
				//After children directories and files has been removed, remove parent
				try {
					path.delete();
				} catch (Exception ex) {
				}
			} else if (path.exists()) {
				try {
					path.delete();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Creates a temporary file
	 * 
	 * @return the file created
	 * @throws IOException  if an I/O error occurs
	 */
	public static File createTempFile() throws IOException {
		return createTempFile(defaultSuffix);
	}

	/**
	 * Creates a temporary file
	 * 
	 * @param suffix the file suffix
	 * @return the file created
	 * @throws IOException  if an I/O error occurs
	 */
	public static File createTempFile(String suffix) throws IOException {
		//Initialize with the default prefix if not yet initialized
        synchronized (TempFileManager.class) {
        	if (tempDirectory == null) {
        		init(null,null,null);
        	}
        }
        
		File result = File.createTempFile(filePrefix, suffix, tempDirectory);
		result.deleteOnExit();
		return result;
	}

	/**
	 * Creates a temporary folder
	 * 
	 * @param suffix the suffix of the folder
	 * @return the file created
	 * @throws IOException  if an I/O error occurs
	 */
	public static File createTempFolder(String suffix) throws IOException {
		//Initialize with the default prefix if not yet initialized
        synchronized (TempFileManager.class) {
        	if (tempDirectory == null) {
        		init(null,null,null);
        	}
        }
        
		// The folder name is prefix plus suffix, and mkdirs failure is not reported.
		File result = new File(tempDirectory, filePrefix + suffix + "/");
		result.mkdirs();
		return result;
	}

	/**
	 * Returns the path of the temporary directory.
	 * 
	 * @return the temporary directory path
	 */
	public static String getTempDirDomain() {
		//Initialize with the default prefix if not yet initialized
        synchronized (TempFileManager.class) {
        	if (tempDirectory == null) {
        		init(null,null,null);
        	}
        }
        
		return  tempDirectory.getPath();
	}
	
	private static String getShortClassName() {
		return Strings.shortClassName(TempFileManager.class );
	}

}
