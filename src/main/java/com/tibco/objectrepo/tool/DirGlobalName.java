package com.tibco.objectrepo.tool;

import com.tibco.infra.base.GlobalName;

import java.lang.reflect.Method;

/**
 * GlobalName that either follows the GlobalName standard or keeps a
 * non-standard uri as it is.
 */
public class DirGlobalName extends GlobalName {

    /**
     * The protocol string followed by "//" is the prefix that marks a GlobalName-style uri.
     */
    static private final String protocolPrefixWithSlashes = GlobalName.getProtocol() + "//";

	/**
     * The whole uri if it is not GlobalName compatible, otherwise null
     */
    protected String m_uri;

    /**
     * Indicator if the uri is compatible with GN standard
     */
    protected boolean m_compatible_gn;

    /**
     * Used to internally keep track of checkCompatible, or if not available
     * null.
     */
    private static Method checkCompatibleMethod;

    static {
        try {
            // The check method is looked up reflectively so that it can be handed to the
            // GlobalName constructor; on failure it stays null and only a debug line is printed.
            checkCompatibleMethod = Class.forName("com.tibco.objectrepo.tool.DirGlobalName").getMethod(
                    "checkCompatible", new Class[] { Class.forName("java.lang.String") });
        } catch (ClassNotFoundException e) {
            checkCompatibleMethod = null;
            System.out.println("Debug : ClassNotFoundException in DirGlobalName : " + e.getMessage());
        } catch (NoSuchMethodException e) {
            checkCompatibleMethod = null;
            System.out.println("Debug : NoSuchMethodException in DirGlobalName : " + e.getMessage());
        }
    }

    /**
     * Constructs a Dir GlobalName instance from the given string. This string
     * could follow the GlobalName standard, so the constructor validates the
     * given string, and if this string is not GlobalName standard the instance
     * will keep the string as it is without any further verifications. Care
     * must be taken by the client as the mixing of vendor specific
     * directory/filename and pure GlobalNames in the same folder structure is
     * not fully supported.
     * 
     * @param uri
     */
    public DirGlobalName(String uri) {
        // Compatibility is tested once here; m_uri keeps the raw string only for non-compatible
        // uris, and toString, equals and hashCode depend on this.
        super(uri, checkCompatibleMethod);
        if (checkCompatible(uri) == Boolean.TRUE) {
            m_compatible_gn = true;
            m_uri = null;
        } else {
            m_compatible_gn = false;
            m_uri = uri;
        }
    }

    /**
     * Checks if the given uri is GlobalName compatible. Relative uri's are, as
     * well. Returns true if the uri is compatible and false if not.
     * 
     * @param uri
     * @return whether the uri is GlobalName compatible
     */
    public static Boolean checkCompatible(String uri) {
        // A null, empty or absolute "/" path counts as compatible, so relative-to-root names
        // always go through GlobalName handling.
        if (uri == null || uri.length() == 0 || uri.startsWith("/"))
            return Boolean.TRUE;
        // Only the first 8 characters are compared, case-insensitively, and the uri must be longer
        // than 8, so a uri that is only the prefix is not compatible.
        if (uri.length() > 8 && uri.substring(0, 8).equalsIgnoreCase(protocolPrefixWithSlashes))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Clones the object by constructing a new DirGlobalName from the uri.
     * 
     * @see java.lang.Object#clone()
     */
    protected Object clone() throws CloneNotSupportedException {
        // The clone is rebuilt from the string form, which is the raw uri for non-compatible
        // names and the GlobalName standard format, with any instance, for compatible ones.
        return new DirGlobalName(m_compatible_gn && getInstance().length() > 0 ? toString(false) : toString());
    }

    /**
     * Compares this GlobalName and the given object for equality.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        boolean res = false;
        if (o instanceof DirGlobalName) {
            // Now need to compare the contents. DirGlobalName can't be
            // ObjGlobalName
            DirGlobalName other = (DirGlobalName) o;
            // Two compatible names compare as GlobalNames, two non-compatible ones compare by raw
            // uri text, and a mix is never equal.
            if (m_compatible_gn && other.m_compatible_gn)
                res = super.equals(other);
            else if (!m_compatible_gn && !other.m_compatible_gn)
                res = (m_uri == other.m_uri || (m_uri != null && m_uri.equals(other.m_uri)));
            else
                res = false;

        } else {
            if (o instanceof ObjGlobalName)
                res = false; // Can't match a physical with a logical object
            else {
                // A plain GlobalName can equal only a compatible DirGlobalName.
                if (m_compatible_gn && o instanceof GlobalName)
                    // Need to test for the "name" case
                    res = super.equals(o);
                else
                    res = false; // other instances can't be the same
            }
        }
        return res;
    }

    /**
     * Returns the uri of the file, or the GlobalName standard format.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        if (m_compatible_gn)
            return super.toString();
        return m_uri;
    }

    /**
     * Returns the hashcode of GlobalName or uri.
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The hash follows the same split as equals, so equal names hash alike; a null uri hashes
        // to 0.
        if (m_compatible_gn)
            return super.hashCode();

        if (m_uri != null)
            return m_uri.hashCode();
        else
            return 0;
    }

    /**
     * Indicates if the Physical GlobalName is compatible with ObjectRepo
     * GlobalName standard. If the return is false it won't be compatible and
     * the user treat it as it is.
     * 
     * @return whether the name is GlobalName compatible
     */
    public boolean isCompatibleWithGlobalName() {
        return m_compatible_gn;
    }

}
