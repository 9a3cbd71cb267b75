package com.tibco.pof.admindomain.impl;

import com.tibco.pof.entity.AbstractEntity;
import com.tibco.util.VersionNumber;

/**
 * Keeps a packed long version number and splits it into major, minor, maintenance and build
 * elements through VersionNumber.
 */
public abstract class AbstractVersionableComponent extends AbstractEntity {
    
    // Intrinsic member data.
    protected long mVersionNumber = 0;

    
    /////////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    /////////////////////////////////////////////////////////////////////////////
    
    /** Returns the packed version number. */
    public long getVersionNumber() {
        return mVersionNumber;
    }

    /** Returns the maintenance element of the version number, eg. '1' in '3.4.1.333830'. */
    public String getMaintenanceVersion() {
        // Element indexes run from 0 for major to 3 for build, so index 2 is the maintenance part.
        return ""+VersionNumber.getElementVersionNumber(getVersionNumber(), 2);
    }

    /** Returns only major and minor version number in the form major.minor 
     * eg '2.3' in 2.3.1.222383 */
    public String getVersion() {
        return ""+getMajorVersion()+"."+getMinorVersion();
    }
    
    /** Returns just the major version number eg. '2' in '2.1.3' */
    public int getMajorVersion() {
        return VersionNumber.getElementVersionNumber(getVersionNumber(), 0);
    }
    
    /** Returns just the minor version number eg. '1' in '2.1.3' */
    public int getMinorVersion() {
        return VersionNumber.getElementVersionNumber(getVersionNumber(), 1);
    }

    /** Returns the fourth field of the version number, the build id. */
    public int getBuildVersion() {
        return VersionNumber.getElementVersionNumber(getVersionNumber(), 3);
    }
    
    /** Returns the full version number in the form major.minor.maint.build
     * eg. '3.4.1.333830' */
    public String getFullVersion() {
        return getVersion()+"."+
                (getMaintenanceVersion())+"."+
                VersionNumber.getElementVersionNumber(getVersionNumber(), 3);
    }
    
    /** Sets the version number, marking for storage only when it changes. */
    public void setVersionNumber(long inNewVersion) {
        // Setting the same value again does not mark the entity for storage.
        if (mVersionNumber != inNewVersion) {
            mVersionNumber = inNewVersion;
            markForStorage();
        }
    }
}
