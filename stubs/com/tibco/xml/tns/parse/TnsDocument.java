// Stand-in for the maker's target-namespace cache: a document read into the cache.
package com.tibco.xml.tns.parse;

public interface TnsDocument {

    /** The system id the document was read from. */
    String getLocation();
}
