/*
 * Builds a file-style URI from a global name plus a type suffix set through setType, and falls
 * back to NodesMapper's URI when no suffix is set.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;

/**
 * This mapper adds a type suffix to URIs.
 */
public class TypedNodesMapper extends NodesMapper
{
    public String globalNameToUri(GlobalName gn, MapperContext context)
    {
        String uri = super.globalNameToUri(gn, context);
        
        // When a suffix is set, the parent's URI is discarded and the result is built from the
        // name alone.
        String ext = typeSuffix;
        if (ext == null) {
            return uri;
        }
        // A null name, or a relative name of depth zero, yields null.
        if ((gn == null) || ((gn.depth() == 0) && !gn.isAbsolute())) {
            return null;
        }

        String filename = MapperUtilities.escape(gn.toString(), "#<>\"|\\:*?", false);
        String sub = filename;
        int pos = sub.lastIndexOf('/');
        if (pos >= 0) {
            sub = sub.substring(pos + 1);
        }

        StringBuffer sb = new StringBuffer();
        sb.append(filename);
        sb.append(ext);
        // Relative names get a fragment holding their last segment. The escaped name "a/b" with
        // suffix ".xsd" gives "a/b.xsd#b".
        if (!gn.isAbsolute()) {
            sb.append("#");
            sb.append(sub);
        }

        return sb.toString();
    }
    
    public String getType()
    {
        return typeSuffix;
    }
    
    /**
     * A null extension keeps the earlier suffix. Otherwise a dot is prefixed, so getType returns
     * the suffix with its dot, such as ".xsd".
     */
    public void setType(String extension) {
        if (extension != null)
            typeSuffix = "." + extension;
    }
    
    private String typeSuffix;
}
