/*
 * Accepts file names ending in .dat, except the single name given to the constructor; a null
 * exclusion accepts every .dat name.
 */
package com.tibco.repo;

import java.io.File;
import java.io.FilenameFilter;

class DataFileFilter implements FilenameFilter {
    private String excluded;

    public boolean accept (File dir, String name) {
        if (excluded == null) {
            return (name.endsWith(".dat"));
        }
        return (name.endsWith(".dat") && ! name.equals(excluded));
    }

    public DataFileFilter (String excluded) {
        this.excluded = excluded;
    }
}
