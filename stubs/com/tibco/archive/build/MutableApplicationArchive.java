// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.build;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.ServiceArchive;
import com.tibco.objectrepo.ObjectRepoException;

import java.io.IOException;
import java.io.OutputStream;

/** An application archive that can be changed and saved. */
public interface MutableApplicationArchive extends ApplicationArchive, MutableServiceArchive {
    MutableServiceArchive addServiceArchive(String name) throws ObjectRepoException, IOException;

    void removeServiceArchive(ServiceArchive serviceArchive);

    /**
     * Takes the descriptors of a new upload: a descriptor this archive has and that the user did
     * not change since the previous upload is replaced by the new one; new ones are added.
     */
    void merge(ApplicationArchive newArchive, ApplicationArchive previous);

    /** Writes the archive as a zip: its files, its descriptors and a nested zip per service archive. */
    void save(OutputStream out) throws ObjectRepoException, NoSuchMethodException, IOException;
}
