// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFileFactory;

import java.io.IOException;

/** Gives the files of an application archive (name null) or of one of its nested archives. */
public interface VFileFactoryProvider {
    VFileFactory getVFileFactory(String archiveName) throws IOException, ObjectRepoException;
}
