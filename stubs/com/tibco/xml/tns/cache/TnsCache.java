// Stand-in for the maker's target-namespace cache: a store of documents that also hands them out.
package com.tibco.xml.tns.cache;

public interface TnsCache extends TnsDocumentProvider, TnsDocumentStore {
}
