// Stand-in for the maker's target-namespace cache as handed out by its provider package.
package com.tibco.xml.tns.provider;

import org.xml.sax.EntityResolver;

public class TargetNamespaceCache extends com.tibco.xml.tns.impl.TargetNamespaceCache {

    public TargetNamespaceCache() {
        super();
    }

    public TargetNamespaceCache(String baseURI, EntityResolver resolver) {
        super(baseURI, resolver);
    }
}
