// Stand-in for the maker's recorder of target-namespace cache events: appends one line per event
// ("added", "added-fragment" or "removed", the location relative to the root, the namespace) to a file.
package com.tibco.xml.tns.provider;

import com.tibco.xml.tns.cache.TnsDocumentStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.xml.sax.InputSource;

public class TnsCacheRecorder implements TnsDocumentStore {

    private final PrintWriter out;
    private final String rootURI;

    public TnsCacheRecorder(File file, Object unused, String rootURI) throws IOException {
        if (file.isDirectory()) {
            throw new IllegalArgumentException(file + " is a directory");
        }
        this.out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"), true);
        this.rootURI = rootURI;
    }

    public void documentAddedOrChanged(InputSource source) {
        record("added", source.getSystemId(), null);
    }

    public void documentAddedOrChanged(InputSource source, String namespace) {
        record("added-fragment", source.getSystemId(), namespace);
    }

    public void documentRemoved(String uri) {
        record("removed", uri, null);
    }

    private synchronized void record(String event, String uri, String namespace) {
        if (uri != null && rootURI != null && uri.startsWith(rootURI)) {
            uri = uri.substring(rootURI.length());
        }
        out.println(event + "\t" + uri + (namespace == null ? "" : "\t" + namespace));
    }
}
