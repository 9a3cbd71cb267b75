package com.tibco.objectrepo.schema;

import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.tns.impl.TargetNamespaceCache;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.provider.TnsCacheRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.InputSource;

/**
 * Implementation of TargetNamespaceCache source API.
 */
public class VFileTNSCache extends TargetNamespaceCache {

    /**
     * When this system property names a non-empty path, document and fragment events are mirrored
     * to a recorder writing that file.
     */
    private final static String RECORDER_FILE_PROPERTY = "com.tibco.vfiletnscache.recorder.file";

    /** 
     * Prefix of the namespaces that stand for no-target-namespace schema locations.
     */
    public final static String NO_NAMESPACE_NS_PREFIX = "http://www.tibco.com/ns/no_namespace_schema_location";

    /**
     * Built once in the constructor; it captures the normalized root URI and refers back to this
     * cache.
     */
    private SmNamespaceProvider noNamespaceProvider;

    /**
     * Check it the given namespace is a valid "no target namespace namespace".
     * @param ns The namespace.
     * @return
     */
    public static boolean isNoTargetNamespaceNamespace(String ns) {
        if (ns == null) {
            return false;
        }
        return ns.startsWith(VFileTNSCache.NO_NAMESPACE_NS_PREFIX);
    }

    /**
     * Converts a schema location string to its "no target namespace namespace" equivalent 
     * representation.
     * @param schemaLocation The schema location.
     * @return The no target namespace namespace.
     */
    public static String makeNoTargetNamespaceNamespace(String schemaLocation) {
        return NO_NAMESPACE_NS_PREFIX + schemaLocation;
    }

    /**
     * Handy static function to get the schema location from the no target namespace
     * namespace. 
     * @param ns A no target namespace namespace.
     * @return The associated Schema location, or null if the namespace doesn't define
     * an associated, no target namespace schema location.
     */
    public static String getLocationFromNoTargetNamespaceNamespace(String ns) {
        return isNoTargetNamespaceNamespace(ns) ? ns.substring(NO_NAMESPACE_NS_PREFIX.length()) : null;
    }

    private static String resolveLocation(String location, String rootURI) {
        String uri = location;
        final int colonPos = uri.indexOf(':');
        if (colonPos >= 0) {
            final String subURI = uri.substring(colonPos + 3);
            final int slashPos = subURI.indexOf('/');
            if (slashPos < 1) {
                throw new RuntimeException("unknown URI format " + uri);
            }
            uri = subURI.substring(slashPos + 1);
        }
        // The constructor's root always ends in '/', so a location such as "/P/a.xsd" loses its
        // leading '/' and becomes "r/P/a.xsd" rather than "r//P/a.xsd".
        if (rootURI.endsWith("/") && uri.startsWith("/")) {
            return rootURI + uri.substring(1);
        } else {
            return rootURI + uri;
        }
    }

    public VFileTNSCache(VFileFactory fact) {
        // The resolver is created before any indexing, so documents parsed during indexing already
        // resolve their references through the factory's tree.
        super(fact.getURI(), new VFileER(fact.getURI(), fact));
        final String rootURI = fact.getURI().endsWith("/") ? fact.getURI() : fact.getURI() + '/';

        String recorderFileName = System.getProperty(RECORDER_FILE_PROPERTY);
        // Recorder setup is optional. If creating it fails with an I/O or argument error, the
        // error is printed and the cache runs without mirrors.
        if (null != recorderFileName && recorderFileName.length() > 0) {
            try {
                TnsCacheRecorder tnsRecorder = new TnsCacheRecorder(new File(recorderFileName), null, rootURI);
                setMirrorDocumentStore(tnsRecorder);
                setMirrorFragmentStore(tnsRecorder);
                System.out.println("Recording TNS events in " + recorderFileName);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
        noNamespaceProvider = new SmNamespaceProvider() {

            public SmNamespace getNamespace(String namespace) {
                if (isNoTargetNamespaceNamespace(namespace)) {
                    final String schemaLocation = getLocationFromNoTargetNamespaceNamespace(namespace);
                    final String repoURI = resolveLocation(schemaLocation, rootURI);
                    return (SmSchema) VFileTNSCache.this.getDocument(repoURI);
                }
                // Other namespaces are looked up in this cache as SmNamespace components.
                return (SmNamespace) VFileTNSCache.this.getNamespace(namespace, SmNamespace.class);
            }

            public Iterator getNamespaces() {
                // Enumeration is not offered by this provider; callers must look namespaces up by
                // name.
                throw new UnsupportedOperationException("SmNamespaceProvider.getNamespaces() no longer supported");            }

        };
        String[] interestingExtensions = getInterestingExtensions();
        // Copied into a set so that each file's type is checked with a single contains call.
        Set extSet = new HashSet(interestingExtensions.length);
        for (int ix = 0; ix < interestingExtensions.length; ++ix) {
            extSet.add(interestingExtensions[ix]);
        }
        indexFiles(extSet, fact.getRootDirectory());
    }

    /**
     * Recursive method to find the appropriate files in Directory 
     * and add them to this cache.
     * @param extensions The extensions.
     * @param directory The VFileDirectory
     */
    private void indexFiles(Set/*<String>*/extensions, VFileDirectory directory) {
        if (null == directory || null == extensions) {
            return;
        }
        // The try wraps the whole loop, so an exception stops the scan of this directory's
        // remaining children. A failure inside a subdirectory is caught by that call's own try,
        // and the parent continues with its next child.
        try {
            for (final Iterator kids = directory.getChildren(); kids.hasNext();) {
                final VFile vfx = (VFile) kids.next();
                if (vfx instanceof VFileDirectory) {
                    indexFiles(extensions, (VFileDirectory) vfx);
                    continue;
                }
                final VFileStream vfs = (VFileStream) vfx;
                if (extensions.contains(vfs.getType())) {
                    InputStream istx = vfs.getInputStream();
                    // Files that give no stream are skipped instead of being added without
                    // content.
                    if (null != istx) {
                        final String fullURI = vfx.getFullURI();
                        final InputSource is = new InputSource(fullURI);
                        is.setByteStream(istx);
                        this.documentAddedOrChanged(is);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the SmNamespaceProvider that dispatches namespaces of the form
     * <code>
     * http://www.tibco.com/ns/no_namespace_schema_location$path
     * </code>
     * to the documents of this cache.
     * @return SmNamespaceProvider
     */
    public SmNamespaceProvider getNoNSProvider() {
        return noNamespaceProvider;
    }

    @Override
    public TnsDocument getDocument(String uri) {
        if (uri.startsWith("imp:///")) {
            uri = uri.substring(ObjectProvider.LEN);
        }
        return super.getDocument(uri);
    }

    @Override
    public void documentAddedOrChanged(InputSource is) {
        String uri = is.getSystemId();
        if (uri.startsWith("imp:///")) {
            // The system id is changed on the caller's InputSource itself, before the base cache
            // sees it.
            is.setSystemId(uri.substring(ObjectProvider.LEN));
        }
        super.documentAddedOrChanged(is);
    }

    @Override
    public void documentAddedOrChanged(InputSource is, String namespaceURI) {
        String uri = is.getSystemId();
        if (uri.startsWith("imp:///")) {
            is.setSystemId(uri.substring(ObjectProvider.LEN));
        }
        super.documentAddedOrChanged(is, namespaceURI);
    }

    @Override
    public Set getDependents(String documentURI, boolean transitive) {
        // Dependents are keyed by the same transformed URI that was used when the document was
        // added.
        if (documentURI.startsWith("imp:///")) {
            documentURI = documentURI.substring(ObjectProvider.LEN);
        }
        return super.getDependents(documentURI, transitive);
    }

    @Override
    public void documentRemoved(String uri) {
        if (uri.startsWith("imp:///")) {
            uri = uri.substring(ObjectProvider.LEN);
        }
        super.documentRemoved(uri);
    }

}
