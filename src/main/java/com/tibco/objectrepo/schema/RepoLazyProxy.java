/*
 * Wraps a target namespace cache so that it is filled from every project of an object provider and
 * can look up schemas that have no target namespace. The initialize step walks each project's root
 * directory and adds every file whose extension the delegate is interested in, then resolves and
 * checks the delegate. Namespace lookups that carry the no-namespace prefix go straight to
 * getDocument, and all others go to the base proxy.
 */
package com.tibco.objectrepo.schema;

import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.tns.impl.LazyTnsCacheProxy;
import com.tibco.xml.tns.impl.TargetNamespaceCache;

import java.util.Iterator;

public class RepoLazyProxy extends LazyTnsCacheProxy {

    private ObjectProvider objectProvider;
    /**
     * Root URI of the first project, always ending in '/'. Schema locations taken from
     * no-namespace namespaces are appended to it.
     */
    private String rootURI;

    public RepoLazyProxy(TargetNamespaceCache delegate,
            ObjectProvider objectProvider) {
        super(delegate);
        this.objectProvider = objectProvider;
        this.rootURI = SchemaRepoUtils.getRootURI(objectProvider);
    }

    protected void initialize(TargetNamespaceCache delegate) {
        String[] interestingExtensions = delegate
                .getInterestingExtensions();
        for (Iterator iter = objectProvider.getAllProjects(); iter
                .hasNext();) {
            VFileFactory factory = (VFileFactory) iter.next();
            SchemaRepoUtils.indexVFiles(interestingExtensions,
                    factory.getRootDirectory(), delegate);
        }
        delegate.resolveAndCheck();
    }

    @Override
    public SmNamespace getNamespace(String ns) {
        if (SchemaRepoUtils.isNoTargetNamespaceNamespace(ns)) {
            // With rootURI "root/", the prefix followed by "/P/a.xsd" gives the location
            // "/P/a.xsd"; getRepoURI drops its leading '/' and returns the document URI
            // "root/P/a.xsd".
            return (SmSchema) getDocument(SchemaRepoUtils.getRepoURI(
                    SchemaRepoUtils.getLocationFromNoTargetNamespaceNamespace(ns),
                    rootURI));
        }
        return super.getNamespace(ns);
    }

}
