// Stand-in for the maker's namespace provider over a target-namespace cache.
package com.tibco.xml.schema.impl;

import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.tns.cache.TnsCache;

import java.util.Iterator;

public class SmNamespaceProviderImpl implements SmNamespaceProvider {

    private final TnsCache cache;

    public SmNamespaceProviderImpl(TnsCache cache) {
        this.cache = cache;
    }

    public SmNamespace getNamespace(String namespace) {
        return (SmNamespace) cache.getNamespace(namespace, SmNamespace.class);
    }

    public Iterator getNamespaces() {
        return cache.getNamespaces(SmNamespace.class);
    }
}
