/*
 * Lets a GlobalName hold text that GlobalName syntax might reject. checkCompatible decides at
 * construction: compatible text is handled entirely by GlobalName, while other text is kept raw in
 * m_uri and used for toString, equals and hashCode. The static block looks up checkCompatible by
 * reflection and passes it to the GlobalName constructor; if the lookup fails, it prints a debug
 * line and passes null.
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.base.GlobalName;

import java.lang.reflect.Method;

// make ObjGlobalName work like globalname but allow global name with bad syntax to
// exist.

public class ObjGlobalName extends GlobalName
{
    private static final String protocolPrefixWithSlashes = GlobalName.getProtocol() + "//";
  
    private static Method checkCompatibleMethod;
    static {
	try {
	    checkCompatibleMethod = (Class.forName("com.tibco.objectrepo.tool.ObjGlobalName")).getMethod("checkCompatible", new Class[]{ Class.forName("java.lang.String")});
	}catch(java.lang.ClassNotFoundException classe){
	    checkCompatibleMethod = null;
	    System.out.println("Debug : ClassNotFoundException in ObjGlobalName : " + classe.getMessage());
	} catch ( NoSuchMethodException e) {
	    checkCompatibleMethod = null;
	    System.out.println("Debug : NoSuchMethodException in ObjGlobalName : " + e.getMessage());
	} 
    }

    protected String m_uri;
    protected boolean m_compatible_gn;
  
    public ObjGlobalName(String uri) {
	super(uri, checkCompatibleMethod);

	// Identity comparison works because checkCompatible returns only the Boolean.TRUE or
	// Boolean.FALSE constants.
	if(checkCompatible(uri) == Boolean.TRUE) {
	    m_compatible_gn = true;
	    m_uri = null;
	} else {
	    m_compatible_gn = false;
	    m_uri = uri;
	}
    }

  
    public static Boolean checkCompatible(String uri) {
	// Null, empty or /-prefixed text is compatible. Otherwise the first 8 characters must match
	// the protocol prefix plus // ignoring case, so abc, at 8 characters or fewer with no leading
	// /, is incompatible.
	if( (uri != null) &&
	    (uri.length() != 0) &&
	    !uri.startsWith("/") &&
	    ((uri.length() <= 8) || (!uri.substring(0, 8).equalsIgnoreCase(protocolPrefixWithSlashes))))
	    return Boolean.FALSE;
	else
	    return Boolean.TRUE;
    }

    protected Object clone() throws CloneNotSupportedException {
	// Passes the name text, taken from GlobalName (with any instance) for compatible names.
	return new ObjGlobalName(m_compatible_gn && getInstance().length() > 0 ? toString(false) : toString());
    }

    public boolean equals(Object obj) {
	boolean result;

	if(obj instanceof ObjGlobalName) {
	    ObjGlobalName objgn = (ObjGlobalName) obj;
	    // A compatible name and an incompatible one are never equal; two incompatible names
	    // compare their raw text, and two null texts count as equal.
	    if(m_compatible_gn && objgn.m_compatible_gn)
		result = super.equals(objgn);
	    else if(!m_compatible_gn && !objgn.m_compatible_gn)
		if(m_uri != objgn.m_uri && (m_uri == null || !m_uri.equals(objgn.m_uri)))
		    result = false;
		else
		    result = true;
	    else
		result = false;
	} else if (obj instanceof DirGlobalName) {
	    result = false;
	} else {
	    if(m_compatible_gn && obj instanceof GlobalName)
		result = super.equals(obj);
	    else
		result = false;
	}

	return result;
    }
  
    public String toString() {
	if(m_compatible_gn)
	    return super.toString();
	else
	    return m_uri;
    }


    /**
     * Matches equals: compatible names hash as GlobalName does, and incompatible ones hash their
     * raw text, with 0 for null.
     */
    public int hashCode() {
	if(m_compatible_gn)
	    return super.hashCode();
	else
	    if(m_uri == null)
		return 0;
	    else
		return m_uri.hashCode();
    }

    public boolean isCompatibleWithGlobalName() {
	return m_compatible_gn;
    }
}
