package com.tibco.infra.repository.importexport;

import com.tibco.repo.Utilities;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RepoInstanceFormatPeekHandler extends DefaultHandler {

    private String formatType = null;

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException  {
        // When the parser does not report a namespace URI, it is taken from the element's own
        // xmlns declaration, using its prefix if present.
        String nsURI = namespaceURI;
        String defaultNSURI = null;
        if (nsURI == null || nsURI.length() == 0) {
            if (qName != null && qName.length() > 0) {
                int i = qName.indexOf(':');
                if (i > 0) {
                    String prefix = qName.substring(0, i);
                    defaultNSURI = atts.getValue("xmlns:" + prefix);
                } else {
                    defaultNSURI = atts.getValue("xmlns");
                }
            } else {
                defaultNSURI = atts.getValue("xmlns");
            }
            if (defaultNSURI != null && defaultNSURI.startsWith("http://www.tibco.com/namespaces/")) {
                formatType = "AEXML";
            } else if (defaultNSURI != null && defaultNSURI.startsWith("http://www.tibco.com/xmlns")) {
                formatType = "VC";
            } else {
                    formatType = "generic";
            }
        } else if (nsURI.startsWith("http://www.tibco.com/namespaces/")) {
            formatType = "AEXML";
        } else if (nsURI.startsWith("http://www.tibco.com/xmlns")) {
            formatType = "VC";
        } else {
            // Any non-empty namespace outside the known prefixes is treated as generic.
            formatType = "generic";
        }
        // stop parsing after the first element
        throw new RuntimeException();
    }

    /**
     * parse first element from XML to determine engineering environment
     * @param aSource the xml to parse
     * @return  "VC" or "AEXML" if the xml uses one of the known product namespaces,
     *          "generic" otherwise
     */

    public String checkFormat(InputSource aSource) {
        XMLReader aParser = Utilities.getXMLReader();
        aParser.setContentHandler(this);
        aParser.setErrorHandler(this);
        try {
            // Every exception is swallowed, including real parse errors; if no element was seen,
            // formatType stays null and null is returned.
            aParser.parse(aSource);
        } catch (Exception stopped) {
          //no action, formatType already set

          return formatType;
        }
        //no action, formatType already set
        return formatType;
    }
}
