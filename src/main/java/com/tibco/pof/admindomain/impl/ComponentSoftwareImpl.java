/*
 * Represents one component software entity stored under a Feature, with keywords, an optional
 * minimum configuration version and a version number. onStore refuses to store it unless its
 * parent is a Feature, because several methods reach the owning product through
 * getFeature().getProduct(). The version number and the minimum configuration version fall back to
 * the product's values when unset. matches tests a ComponentSoftwareReference against this entry,
 * and compareTo orders entries by name and then by version.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.admindomain.build.MutableComponentSoftware;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.util.VersionNumber;

import java.util.ArrayList;
import java.util.List;

public class ComponentSoftwareImpl extends AbstractVersionableComponent implements MutableComponentSoftware {
    
    /**
     * Keywords in insertion order; duplicates are kept, and matches requires every keyword of a
     * reference to be present here.
     */
    protected List mKeywords = new ArrayList();
    /**
     * Version string; null or empty defers to the product's minimum.
     */
    protected String mMinimumConfigVersion = null;
    
    //------ EntityDelegate methods ---------
    public Class getEntityType() {
        return ComponentSoftware.class;
    }
    
    //------- ComponentSoftware methods -----------
    public InstrumentCollection getInstrumentCollection() {
        return getDomain().getInstrumentCollection();
    }
    
    public Feature getFeature() {
        return (Feature)getEntityStoreParent();
    }
    
    // -------- Delegate method -----------
    public void onStore(Entity entity)
            throws EntityInvalidSyntaxException, EntityLockedException {
        
        // The parent check runs after the superclass's store checks; a missing parent and a
        // non-Feature parent both raise POF-12035 and differ only in the third argument.
        super.onStore(entity);
        
        if (getEntityStoreParent() == null) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                    "POF-12035", new String[] { getEntityType().getName(), Feature.class.getName(), EntityDomain.class.getName() });
        }
        
        if (getEntityStoreParent().getEntityType() != Feature.class) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                    "POF-12035", new String[] { getEntityType().getName(), Feature.class.getName(), getEntityStoreParent().getEntityType().getName() });
        }
        
    }
    
    
    public List getFileContents() {
        return getChildren(FileContent.class);
    }
    
    public FileContent addFileContent(Class fileContentType, String name) {
        return (FileContent)addChild(fileContentType, name);
    }
    
    public FileContent addFileContent(String name) {
        return addFileContent(DefaultFileContent.class, name);
    }
    
    public void removeFileContent(FileContent fileContent) {
        removeChild(fileContent);
    }
    
    public long getVersionNumber() {
        // Zero means no version was set on this entry, so the owning product's version is used
        // instead.
        long version = mVersionNumber;
        if (version == 0) {
            version = getFeature().getProduct().getVersionNumber();
        }
        return version;
    }
    
    public void addKeyword(String keyword) {
        // markForStorage comes before each keyword change so the altered list is persisted.
        markForStorage();
        mKeywords.add(keyword);
    }
    
    public void removeKeyword(String keyword) {
        markForStorage();
        mKeywords.remove(keyword);
    }
    
    public List getKeywords() {
        // Returns the field list itself, not a copy.
        return mKeywords;
    }
    
    
    /**
     * Each reference criterion is skipped when it is zero or null, and the first one that fails
     * returns false; when a feature exists, a product that is not enabled rejects every reference.
     */
    public boolean matches(ComponentSoftwareReference ref) {
        
        Feature feature = getFeature();
        if (feature != null) {
            if (!feature.getProduct().isEnabled()) {
                return false;
            }
        }
        
        // A reference minimum equal to this version passes; only a strictly greater minimum fails.
        if (ref.getMinimumComponentSoftwareVersionNumber() != 0) {
            if (ref.getMinimumComponentSoftwareVersionNumber() > getVersionNumber()) {
                return false;
            }
        }
        // The TRA minimum is checked against the stored TSM version number of the product's
        // machine.
        if (ref.getMinimumTRAVersionNumber() != 0) {
            if (ref.getMinimumTRAVersionNumber() > getFeature().getProduct().getMachine().getStoredTSMVersionNumber()) {
                return false;
            }
        }
        
        if (ref.getComponentSoftwareName() != null) {
            if (!ref.getComponentSoftwareName().equals(getName())) {
                return false;
            }
        }
        
        // A reference with an empty keyword list imposes no keyword constraint.
        if (ref.getKeywords() != null) {
            if (ref.getKeywords().size() > 0) {
                if (getKeywords() == null) {
                    return false;
                }
                else if (!getKeywords().containsAll(ref.getKeywords())) {
                    return false;
                }
            }
        }
        
        // Applies only when both the reference and this entry, after the product fallback, have a
        // non-zero configuration version.
        if (ref.getConfigVersionNumber() != 0) {
            if (getMimimumConfigVersionNumber() != 0) {
                // check that configVersionNumber is > that this CS's minimum ( and are in same major version)
                if (getMimimumConfigVersionNumber() > ref.getConfigVersionNumber()) {
                    return false;
                }
                else {
                    // check versions are in same major version number
                    if (VersionNumber.getElementVersionNumber(getMimimumConfigVersionNumber(), 0)
                            != VersionNumber.getElementVersionNumber(ref.getConfigVersionNumber(), 0)) {
                        return false;
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Ties on name are broken by getVersionNumber, so the product fallback applies; equal name and
     * version give 0. A non-ComponentSoftware argument throws IllegalArgumentException.
     */
    public int compareTo(Object o) {
        
        if (!(o instanceof ComponentSoftware)) {
            throw new IllegalArgumentException("Cannot compare a " + o.getClass().getName() + " to a ComponentSoftware");
        }
        
        int result = getName().compareTo(((ComponentSoftware)o).getName());
        if (result == 0) {
            
            if (getVersionNumber() < ((ComponentSoftware)o).getVersionNumber()) {
                result = -1;
            }
            else if (getVersionNumber() > ((ComponentSoftware)o).getVersionNumber()) {
                result = 1;
            }
            else {
                result = 0;
            }
        }
        return result;
    }
    
    /**
     * Parses the stored string when it is non-empty; a parsed 0, or no string at all, falls back
     * to the product's minimum.
     */
    public long	getMimimumConfigVersionNumber() {
        long minimumConfigVersion = 0;
        if (mMinimumConfigVersion != null && mMinimumConfigVersion.length() > 0) {
            minimumConfigVersion = VersionNumber.getVersionNumber(mMinimumConfigVersion);
        }
        if (minimumConfigVersion != 0) {
            return minimumConfigVersion;
        }
        else {
            return getFeature().getProduct().getMinimumConfigVersionNumber();
        }
    }
    
    /**
     * Parses the string only as a check and discards the result, so if parsing throws, the field
     * keeps its old value; an accepted null or empty value later means the product's minimum.
     */
    public void setMimimumConfigVersion(String mMinimumConfigVersion) {
        // validate
        VersionNumber.getVersionNumber(mMinimumConfigVersion);
        this.mMinimumConfigVersion = mMinimumConfigVersion;
    }
    
}
