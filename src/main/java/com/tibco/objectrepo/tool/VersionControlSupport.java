/*
 * Declares the version-control operations on stored files: checking out, checking in one or
 * several files with a description, reverting, and reading the current or a named version, its
 * number and its description. Every method may throw ObjectRepoException.
 */
package com.tibco.objectrepo.tool;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;

public interface VersionControlSupport {
	public void checkOut(VFile file) throws ObjectRepoException;
	public void checkIn(VFile file,String description) throws ObjectRepoException;
	public void checkIn(VFile[] file,String description) throws ObjectRepoException;
	public void revert(VFile file) throws ObjectRepoException;
	public String getCurrentVersionNumber(VFile file) throws ObjectRepoException;
	public void getCurrentVersion(VFile file) throws ObjectRepoException;
	public void get(VFile file, String versionNumber) throws ObjectRepoException;
	public String getDescription(VFile file, String versionNumber) throws ObjectRepoException;

}
