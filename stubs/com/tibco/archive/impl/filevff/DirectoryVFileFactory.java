// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.impl.filevff;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;

import java.io.File;

/** The files of an archive expanded into a directory. */
public class DirectoryVFileFactory extends FileFactory {
    public DirectoryVFileFactory(File directory) throws ObjectRepoException {
        super(directory.getAbsolutePath());
    }
}
