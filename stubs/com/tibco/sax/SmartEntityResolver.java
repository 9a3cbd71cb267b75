// Stand-in for the maker's entity resolver: opens system ids as URLs, plain paths as files, and
// falls back to the parser's default resolution when nothing can be opened.
package com.tibco.sax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartEntityResolver implements EntityResolver {

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        if (systemId == null) {
            return null;
        }
        InputStream in;
        try {
            in = new URL(systemId).openStream();
        } catch (java.net.MalformedURLException e) {
            File f = new File(systemId);
            if (!f.isFile()) {
                return null;
            }
            in = f.toURI().toURL().openStream();
            systemId = f.toURI().toString();
        } catch (IOException e) {
            return null;
        }
        InputSource is = new InputSource(systemId);
        is.setPublicId(publicId);
        is.setByteStream(in);
        return is;
    }
}
