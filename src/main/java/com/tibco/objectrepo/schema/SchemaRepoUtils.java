package com.tibco.objectrepo.schema;

import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.impl.SmNamespaceProviderImpl;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.cache.TnsDocumentProvider;
import com.tibco.xml.tns.cache.TnsDocumentStore;
import com.tibco.xml.tns.provider.TargetNamespaceCache;

import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * Holds a cache of every project of one ObjectProvider and a namespace provider over it. The
 * static helpers convert between no-target-namespace namespaces and repository URIs.
 */
public final class SchemaRepoUtils {
    private TargetNamespaceCache tnsCache;
    private SmNamespaceProvider nsProvider;

    /** 
     * Prefix of the namespaces that stand for no-target-namespace schema locations.
     */
    public final static String NO_NAMESPACE_NS_PREFIX = "http://www.tibco.com/ns/no_namespace_schema_location";

    public SchemaRepoUtils(ObjectProvider root) {
        // The cache is built first because the provider wraps it.
        tnsCache = SchemaRepoUtils.makeTnsCache(root);
        nsProvider = SchemaRepoUtils.makeSmNsProvider(tnsCache, root);
    }

    public TnsDocumentProvider getTnsDocumentProvider() {
        return tnsCache;
    }

    public TnsDocumentStore getTnsDocumentStore() {
        return tnsCache;
    }

    public SmNamespaceProvider getSmNamespaceProvider() {
        return nsProvider;
    }

    /**
     * Makes a TargetNamespaceCache with all the schemas in the associated 
     * TIBCO schema repository (ObjectProvider)
     * @param or The ObjectProvider.
     * @return
     */
    public static TargetNamespaceCache makeTnsCache(ObjectProvider or) {
        final TargetNamespaceCache result = new TargetNamespaceCache();
        final Iterator projects = or.getAllProjects();

        final String[] interestingExtensions = result.getInterestingExtensions();
        for (; projects.hasNext();) {
            final VFileFactory projectFactory = (VFileFactory) projects.next();
            indexVFiles(interestingExtensions, projectFactory.getRootDirectory(), result);
        }
        // Resolution errors are only printed, and the cache is still returned.
        try {
            result.resolveAndCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates a SmnamespaceProvider that wraps a TargetNamespaceCache and dispatches
     * namespaces of the right "form", i.e.:\n
     * <code>
     * http://www.tibco.com/ns/no_namespace_schema_location/$path
     * </code>
     * to the imp: VFileFactory.
     * @param tnsCache The TargetNamespaceCache.
     * @param or The ObjectProvider.
     * @return
     */
    public static SmNamespaceProvider makeSmNsProvider(final TargetNamespaceCache tnsCache, final ObjectProvider or) {
        final SmNamespaceProvider baseNsProvider = new SmNamespaceProviderImpl(tnsCache);

        return new SmNamespaceProvider() {
            private String rootURI;
            {
                rootURI = getRootURI(or);
            }

            public SmNamespace getNamespace(String namespace) {
                // For example, the prefix plus "/MyProject/a.xsd" becomes rootURI +
                // "MyProject/a.xsd". The cast assumes that document is a schema.
                if (isNoTargetNamespaceNamespace(namespace)) {
                    final String schemaLocation = getLocationFromNoTargetNamespaceNamespace(namespace);
                    final String repoURI = getRepoURI(schemaLocation, rootURI);
                    return (SmSchema) tnsCache.getDocument(repoURI);
                }
                return baseNsProvider.getNamespace(namespace);
            }

            public Iterator getNamespaces() {
                return baseNsProvider.getNamespaces();
            }

        };
    }

    /**
     * Helper method to get the VFile URI of the root VFileDirectory.
     * @param or The ObjectProvider.
     * @return The uri.
     */
    protected static String getRootURI(ObjectProvider or) {
        Iterator projectIter = or.getAllProjects();
        final String rootURI;
        // Only the first project gives the root. With no projects, next() throws
        // NoSuchElementException. The result always ends in '/', so a relative path can be
        // appended directly.
        rootURI = ((VFileFactory) projectIter.next()).getURI();
        return rootURI.endsWith("/") ? rootURI : rootURI + '/';
    }

    /**
     * A leading '/' is dropped. A URI with a protocol, such as
     * proto://host/MyProject/res/foo.xsd, is resolved by stripping the protocol
     * and the host part. The result is the file path:
     * $rootURI + MyProject/res/foo.xsd, where $rootURI is the value returned
     * by the function getRootURI.
     * @param fullURI
     * @param rootURI
     * @return
     */
    protected static String getRepoURI(String fullURI, String rootURI) {
        // A leading '/' is dropped so that joining with rootURI, which ends in '/', gives a single
        // separator.
        String result = fullURI.startsWith("/") ? fullURI.substring(1) : fullURI;

        final int colonPos = result.indexOf(':');
        if (colonPos >= 0) {
            final String subURI = result.substring(colonPos + 3);
            final int slashPos = subURI.indexOf('/');
            if (slashPos < 1) {
                throw new RuntimeException("unknown URI format " + result);
            }
            result = subURI.substring(slashPos + 1);
        }
        return rootURI + result;
    }

    /**
     * Recursive method to find the appropriate files in Directory 
     * and add them to TnsCache result.
     * @param interestingExtensions The extensions.
     * @param vfd The VFileDirectory
     * @param result The TnsCache where to register documents found.
     */
    protected static void indexVFiles(String[] interestingExtensions, VFileDirectory vfd, final TnsCache result) {
        // A null directory or extension list indexes nothing.
        if (null == vfd || null == interestingExtensions) {
            return;
        }
        // Any exception silently ends the walk of this directory. A failure inside a subdirectory
        // is caught by that recursive call, so the subdirectory's siblings are still walked.
        try {
            final Iterator kids = vfd.getChildren();
            while (kids.hasNext()) {
                final VFile vfx = (VFile) kids.next();
                if (vfx instanceof VFileDirectory) {
                    indexVFiles(interestingExtensions, (VFileDirectory) vfx, result);
                    continue;
                }
                // Every child that is not a directory is taken to be a stream.
                final VFileStream vfs = (VFileStream) vfx;
                final String extension = vfs.getType();
                // A type matching several entries is added once per match, each time with a new
                // input stream.
                for (int ix = 0; ix < interestingExtensions.length; ++ix) {
                    if (!interestingExtensions[ix].equals(extension)) {
                        continue;
                    }
                    final String fullURI = vfx.getFullURI();
                    final InputSource is = new InputSource(fullURI);
                    is.setByteStream(vfs.getInputStream());
                    result.documentAddedOrChanged(is);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handy static function to get the schema location from the no target namespace
     * namespace. 
     * @param ns A no target namespace namespace.
     * @return The associated Schema location, or null if the namespace doesn't define
     * an associated, no target namespace schema location.
     */
    public static String getLocationFromNoTargetNamespaceNamespace(String ns) {
        // Keeps everything after the prefix, leading '/' included. For example, the prefix plus
        // "/a/b.xsd" gives "/a/b.xsd". Null or other namespaces give null.
        return isNoTargetNamespaceNamespace(ns) ? ns.substring(NO_NAMESPACE_NS_PREFIX.length()) : null;
    }

    /**
     * Check it the given namespace is a valid "no target namespace namespace".
     * @param ns The namespace.
     * @return
     */
    public static boolean isNoTargetNamespaceNamespace(String ns) {
        if (ns == null) {
            return false;
        }
        return ns.startsWith(SchemaRepoUtils.NO_NAMESPACE_NS_PREFIX);
    }

    /**
     * Converts a schema location string to its "no target namespace namespace" equivalent 
     * representation.
     * @param schemaLocation The schema location.
     * @return The no target namespace namespace.
     */
    public static String makeNoTargetNamespaceNamespace(String schemaLocation) {
        // Inverse of getLocationFromNoTargetNamespaceNamespace.
        return NO_NAMESPACE_NS_PREFIX + schemaLocation;
    }
}
