// Stand-in for the maker's URI helper: a URI string made absolute and normalised over java.net.URI.
package com.tibco.io.uri;

import java.io.File;

public class URI {

    private final String fullName;

    public URI(String uri) {
        fullName = absolute(uri);
    }

    /** The usual schemes (file, http, jar...) are those java.net.URL already handles. */
    public static void registerUsualSchemes() {
    }

    /** The normalised absolute form; a plain path becomes a file: URI. */
    public String getFullName() {
        return fullName;
    }

    public String toString() {
        return fullName;
    }

    private static String absolute(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            java.net.URI u = new java.net.URI(uri);
            if (u.getScheme() == null) {
                String abs = new File(uri).getAbsoluteFile().toURI().toString();
                // A trailing '/' of the given path is kept.
                return uri.endsWith("/") && !abs.endsWith("/") ? abs + '/' : abs;
            }
            return u.isOpaque() ? u.toString() : u.normalize().toString();
        } catch (java.net.URISyntaxException e) {
            return uri;
        }
    }
}
