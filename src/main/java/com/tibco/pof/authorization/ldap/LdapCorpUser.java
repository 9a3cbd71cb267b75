package com.tibco.pof.authorization.ldap;

import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.impl.AbstractCorpUser;
import com.tibco.pof.util.ldap.LDAPDNCompliant;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Map;

/**
 * A Corp User read from an LDAP Corporate Repository.
 */
class LdapCorpUser extends AbstractCorpUser {

    // hold the Ldap Repository this user is part of
    protected LdapCorporateRepository mLdapCorpRepo;
    protected String mDispName;

    // for a Corp User without Attr Values
    protected LdapCorpUser(CorporateRepository iCorpRepo, String iCorpID,
            String iName) {
        this(iCorpRepo, iCorpID, iName, null, null);
    }

    protected LdapCorpUser(CorporateRepository iCorpRepo, String iCorpID,
            String iName, String iDispName, Map iAttrValues) {
        super(
                iCorpRepo, normalizeID(iCorpID), normalizeName(iName), iDispName, iAttrValues);

        // Cast assumes every repository passed in is an LdapCorporateRepository; any other type
        // fails here with a ClassCastException.
        mLdapCorpRepo = (LdapCorporateRepository) iCorpRepo;

        // Attribute values given at construction count as loaded properties; with null they stay
        // unloaded, and the find methods below return null.
        if (iAttrValues != null) {
            mPropsLoaded = true;
        }
    }

    /**
     * Return a normalized LDAP DN compliant simple String (lowercased)
     */
    public static String normalizeID(String iCorpID) {
        if (iCorpID == null) {
            return null;
        }

        // Lowercased after DN normalization, so IDs differing only in case or DN formatting
        // compare equal.
        return LDAPDNCompliant.normalize(iCorpID).toLowerCase();
    }

    /**
     *  Return the Name proper, trim spaces if any
     */
    public static String normalizeName(String iName) {
        if (iName == null) {
            return null;
        }

        return iName.trim();
    }

    /**
     * CorpUsers from Ldap will have properties cached and hence this method is not applicable
     */
    @Override
    public String findProperty(String iPropName)
    throws AllocationException,
    ServerNotAvailableException {
        // Throws only when properties are loaded; otherwise it still looks nothing up and returns
        // null.
        if (mPropsLoaded) {
            // should not be called if Properties already Loaded
            throw new RuntimeException(
                    "findProperty is called on CorpUser when Properties are already loaded");
        }

        return null;
    }

    /**
     * CorpUsers from Ldap will have properties cached and hence this method is not applicable
     */
    @Override
    public java.util.Map findProperties()
    throws AllocationException,
    ServerNotAvailableException {
        if (mPropsLoaded) {
            // should not be called if Properties already Loaded
            throw new RuntimeException(
                    "findProperties is called on CorpUser when Properties are already loaded");
        }
        return null;
    }

    public String toDetailedString() {
        try {
            // Reading properties may fail; the catch keeps this method from throwing and falls
            // back to the name and the exception text.
            return new StringBuffer("Name: [" ).append( getName() ).append(
                    "], CorpID: [" ).append( getID() ).append( "], properties: [" ).append(
                    getProperties() ).append( "], prop(" ).append(
                    mLdapCorpRepo.getUserNameAttribute() ).append(
                    "): " ).append( getProperty(
                            mLdapCorpRepo.getUserNameAttribute() ) ).append(
                    "]" ).toString();
        } catch( Exception e ) {
            return new StringBuffer(getName() ).append(
            "( Exception while toDetailedString: " ).append( e ).toString();
        }
    }
}
