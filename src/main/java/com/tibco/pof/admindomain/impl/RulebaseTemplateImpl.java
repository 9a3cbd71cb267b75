package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.RulebaseTemplate;
import com.tibco.pof.admindomain.build.MutableRulebaseTemplate;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.util.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A rule base template whose entity name is derived from file name, template type and version, so
 * each of those setters renames the entity.
 */
public class RulebaseTemplateImpl extends DefaultFileContent implements MutableRulebaseTemplate {

    // ==============================================================
    // static members
    // ==============================================================

    protected static final String LOG_CATEGORY = "RulebaseTemplate";

    // ==============================================================
    // protected members
    // ==============================================================

    /**
     * The list of required methods associated with this rule base template.
     */
    protected List pRequiredMethods = new ArrayList();

    /**
     * The version number of this rule base.
     */
    protected long mVersionNumber = 0;

    /**
     * The file name of this rule base template.
     */
    protected String mFileName = null;

    /**
     * The template type of this rule base template.
     */
    protected String mTemplateType = null;

    // ==============================================================
    // public methods implementing RulebaseTemplate
    // ==============================================================

    /*
     * (non-Javadoc)
     * @see com.tibco.pof.entity.Entity#getEntityType()
     */
    public final Class getEntityType() {
        return RulebaseTemplate.class;
    }

    /**
     * Sets the version number of this rule base template.
     * @param pVersion input version number
     */
    public void setVersion(String pVersion) {
        // The version string is stored only as its numeric encoding, so getVersion returns the
        // form regenerated from that number, not the text passed in.
        mVersionNumber = VersionNumber.getVersionNumber(pVersion);
        // Renaming happens on every setter; until file name and template type are both set, the
        // derived name contains "null".
        setName(getRulebaseFileName());

        markForStorage();
    }

    /**
     * Sets the template type of this rule base template.
     * @param pTemplateType input template type
     */
    public void setTemplateType(String pTemplateType) {
        mTemplateType = pTemplateType;
        setName(getRulebaseFileName());

        markForStorage();
    }

    /**
     * Sets the file name of this rule base template.
     * @param pFileName input file name
     */
    public void setFileName(String pFileName) {
        mFileName = pFileName;
        setName(getRulebaseFileName());

        markForStorage();
    }

    /*
     * (non-Javadoc)
     * @see com.tibco.pof.admindomain.RulebaseTemplate#getRulebaseFileName()
     */
    public String getRulebaseFileName() {

        // Includes the encoded version of the version.
        // Replaces dot by underscore.
        return getFileName() + "." + getTemplateType() + "_hrt_" + getVersion().replace('.', '_');
    }

    /**
     * Gets the file name of this rule base template.
     * @return the file name
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Gets the template type of this rule base template.
     * @return the template type
     */
    public String getTemplateType() {
        return mTemplateType;
    }

    /**
     * Gets version of this rule base template.
     * @return the version
     */
    public String getVersion() {
        return VersionNumber.getVersionNumber(mVersionNumber);
    }

    /**
     * Gets version number of this rule base template.
     * @return the version number
     */
    public long getVersionNumber() {
        return mVersionNumber;
    }

    public InputStream getFileContents() throws IOException {
        return getInputStream();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.tibco.pof.admindomain.RulebaseTemplate#getRequiredMethods()
     */
    public List getRequiredMethods() {
        // The live list is returned; adding to it directly bypasses markForStorage.
        return pRequiredMethods;
    }

    // =========================================================
    // public methods of implementing MutableRulebaseTemplate
    // =========================================================

    /*
     * (non-Javadoc)
     * @see
     * com.tibco.pof.admindomain.build.MutableRulebaseTemplate
     * #setFileContents(java.io.InputStream)
     */
    public void setFileContents(final InputStream pInputStream) {
        try {
            // The length comes from available(), which is only an estimate for many streams;
            // callers that know the true length should use the two-argument overload.
            setFileContents(pInputStream, pInputStream.available());
        } catch (IOException e) {
            // The checked IOException is rethrown as the unchecked EntityStoreException under this
            // entity's log category.
            throw new EntityStoreException(getLogCategory(), e);
        }
    }

    public void setFileContents(final InputStream pInputStream, final long pLength) {
        setInputStream(pInputStream, pLength);
        markForStorage();
    }

    /**
     * Adds a method to the required method list.
     * @param pMethodId input method ID
     */
    public void addRequiredMethod(String pMethodId) {
        pRequiredMethods.add(pMethodId);
        markForStorage();
    }

    /**
     * Removes a method from the required method list.
     * @param pMethodId method ID
     * @return {@code true} if this list contained the specified element
     */
    public boolean removeRequiredMethod(String pMethodId) {
        // The entity is marked for storage even when the method ID was not in the list and nothing
        // changes.
        markForStorage();
        return pRequiredMethods.remove(pMethodId);
    }

    /**
     * Sets the required method list.
     * @param pMethodIDs method ID list
     */
    public void setRequiredMethods(List pMethodIDs) {
        markForStorage();
        // The caller's list is kept by reference, so later changes to it alter this template
        // without a further markForStorage call.
        pRequiredMethods = pMethodIDs;
    }

}
