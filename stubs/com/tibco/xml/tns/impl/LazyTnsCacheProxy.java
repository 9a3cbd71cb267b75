// Stand-in for the maker's lazy proxy of a target-namespace cache: the delegate is filled and
// resolved (initialize) when first asked for a document or namespace.
package com.tibco.xml.tns.impl;

import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.tns.parse.TnsDocument;

import java.util.Iterator;

public class LazyTnsCacheProxy implements SmNamespaceProvider {

    private final TargetNamespaceCache delegate;
    private boolean initialized;

    public LazyTnsCacheProxy(TargetNamespaceCache delegate) {
        this.delegate = delegate;
    }

    /** Fills the delegate; by default only resolves what it holds. */
    protected void initialize(TargetNamespaceCache cache) {
        cache.resolveAndCheck();
    }

    private synchronized TargetNamespaceCache cache() {
        if (!initialized) {
            initialized = true;
            initialize(delegate);
        }
        return delegate;
    }

    public TnsDocument getDocument(String uri) {
        return cache().getDocument(uri);
    }

    public SmNamespace getNamespace(String namespace) {
        return (SmNamespace) cache().getNamespace(namespace, SmNamespace.class);
    }

    public Iterator getNamespaces() {
        return cache().getNamespaces(SmNamespace.class);
    }
}
