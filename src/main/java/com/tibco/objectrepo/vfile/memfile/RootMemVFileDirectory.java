package com.tibco.objectrepo.vfile.memfile;

/**
 * Root VFile directory for an MemVFileFactory.
 */
public class RootMemVFileDirectory extends MemVFileDirectory {

    /**
     * Constructor. 
     */
    protected RootMemVFileDirectory(MemVFileFactory factory) {
        // The root has no parent and a null name; getURI in MemVFile depends on this to stop at
        // the root.
        super(factory, null, null);
    }

    public String getURI() {
        // The root's URI is a single slash, not the empty string.
        return "/";
    }

}
