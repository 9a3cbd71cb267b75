/*
 * Resolves SAX entities whose system id lies under a base URI by walking a VFile tree from its
 * root directory, one path segment at a time. A matching file stream is returned as an InputSource
 * that keeps the original system id. Any other system id, and any path that cannot be matched,
 * yields null, so the parser falls back to its default resolution.
 */
package com.tibco.objectrepo.schema;

import com.tibco.io.uri.URI;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;

import java.io.IOException;
import java.util.Iterator;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class VFileER implements EntityResolver {
    /**
     * Kept as an int because it is passed to String.indexOf(int, int).
     */
    private final static int SLASH = '/';

    private final String baseURI;

    private final VFileDirectory rootDirectory;

    /**
     * Constructor. 
     * @param baseURI The base URI of the VFileFactory.
     * @param vfactory The VFileFactory.
     */
    VFileER(String baseURI, VFileFactory vfactory) {
        final String fullName = new URI(baseURI).getFullName();
        // Normalized to end in '/', so the relative path cut off after it never starts with a
        // separator.
        this.baseURI = fullName.endsWith("/") ? fullName : fullName + '/';
        this.rootDirectory = vfactory.getRootDirectory();
    }

    /**
     * Resolves system ids below the base URI to the streams of the matching VFiles.
     * @param publicId
     * @param systemId
     * @return The resolved resource if found, null of not found -- as defined by contract.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // System ids outside this factory are left to other resolvers.
        if (!systemId.startsWith(baseURI)) {
            return null;
        }
        try {
            final String relUri = systemId.substring(baseURI.length());
            VFileDirectory vfd = rootDirectory;
            int idx = -1;
            boolean done = false;
            // With base "b/" and system id "b/a/x.xsd", relUri is "a/x.xsd". The first pass reads
            // "a" and moves idx to 1. The second pass finds no further '/', sets done and reads
            // "x.xsd". Here continue jumps to the loop condition, which holds while segments
            // remain.
            do {
                // find the next named path, which is terminated be
                // either a '/' or EOF.
                int nextIdx = relUri.indexOf(SLASH, idx + 1);
                done = nextIdx == -1;
                final String pathName;
                if (done) {
                    pathName = relUri.substring(idx + 1);
                } else {
                    pathName = relUri.substring(idx + 1, nextIdx);
                    idx = nextIdx;
                }
                final VFile vfChild = findChild(vfd, pathName);
                if (vfd == null) {
                    return null;
                }
                if (!done && vfChild instanceof VFileDirectory) {
                    vfd = (VFileDirectory) vfChild;
                    continue;
                }
                if (done && (vfChild instanceof VFileStream)) {
                    VFileStream vfs = (VFileStream) vfChild;
                    InputSource is = new InputSource(systemId);
                    is.setByteStream(vfs.getInputStream());
                    return is;
                }
                // Reached when a segment is missing, an inner segment is a file, or the last
                // segment is a directory. findChild returns null for a missing name, so instanceof
                // fails.
                return null;
            } while (!done);
        } catch (ObjectRepoException ore) {
            // Repository errors are printed and the entity is reported as not found.
            ore.printStackTrace();
        }
        return null;
    }

    /**
     * Linear scan of the children; the first child whose name matches exactly wins.
     */
    private static VFile findChild(VFileDirectory vfd, String name) throws ObjectRepoException {
        final Iterator it = vfd.getChildren();
        for (; it.hasNext();) {
            final VFile vf = (VFile) it.next();
            if (name.equals(vf.getName())) {
                return vf;
            }
        }
        return null;
    }
}
