/*
 * Checks that a read-only factory wrapped around an in-memory factory keeps every file reached
 * from its root read-only. This holds whether the file is reached by going down through children
 * or back up through a parent, and each attempted change must throw UnsupportedOperationException.
 */
package com.tibco.pof.admindomain.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.memfile.MemVFileFactory;

import org.junit.jupiter.api.Test;

/** The read-only factory over an in-memory tree: files reached from its root cannot be changed. */
class UnmodifiableVFileFactoryTest {

    @Test
    void childrenAndParentsOfTheRootStayReadOnly() throws Exception {
        MemVFileFactory mem = new MemVFileFactory();
        mem.getRootDirectory().createDirectory("d").createChild("f", "txt");
        // The root's first child is the directory d made just above, which is the only entry the
        // in-memory root holds here, so the cast to a directory holds.
        VFileDirectory d = (VFileDirectory) new UnmodifiableVFileFactory(mem).getRootDirectory().getChildren().next();
        VFile f = (VFile) d.getChildren().next();
        assertThrows(UnsupportedOperationException.class, () -> d.createChild("g", "txt"));
        assertThrows(UnsupportedOperationException.class, f::delete);
        assertThrows(UnsupportedOperationException.class, () -> f.getParent().delete());
    }
}
