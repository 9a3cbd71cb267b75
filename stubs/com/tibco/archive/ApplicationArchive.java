// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFileFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** An application archive (EAR): its own descriptors, its service archives and shared files. */
public interface ApplicationArchive extends ServiceArchive {
    List getServiceArchives();

    ServiceArchive getServiceArchiveByName(String name);

    /** The files of the shared archive entry, or null. */
    VFileFactory getSharedArchive() throws ObjectRepoException, IOException;

    VFileFactory getExternalJarFile() throws ObjectRepoException, IOException;

    VFileFactory getExternalResourceFile() throws ObjectRepoException, IOException;

    /** The files of a nested archive entry that is not a service archive, or null. */
    VFileFactory getClassLoaderExtensionFile(String name) throws ObjectRepoException, IOException;

    /**
     * For each archive (this application's name, then each service's name), the files that differ
     * from the other archive: URI to an input stream of the new content, or to null when the file
     * is only in the other archive. A null other archive gives every file.
     */
    Map diffApplicationArchiveContents(ApplicationArchive other) throws ObjectRepoException, IOException;

    void destroy();
}
