/*
 * Reads repository XML through SAXDriver's SAX1 callbacks and collects the results in package
 * fields. commitCount and version come from the repository element, a fresh InstanceInfo is made
 * for each instanceInfo element, and its properties come from instanceInfoProperty elements.
 * Character data is trimmed for each callback and appended to base64Data. Every warning, error and
 * fatal error is rethrown as SAXException, so any parser diagnostic aborts load. The fields are
 * not reset between calls, so a second load appends to base64Data and keeps earlier values the new
 * document does not replace.
 */
package com.tibco.repo;

import com.microstar.xml.SAXDriver;
import com.tibco.infra.repository.InstanceInfo;

import java.io.InputStream;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

class InstanceInfoLoader implements DocumentHandler, ErrorHandler, DTDHandler {

    int assignNodeIDs;

    SAXDriver parser = null;

    StringBuffer base64Data = new StringBuffer();
    InstanceInfo instanceInfo;
    
    int commitCount;
    int version;
    
    public InstanceInfoLoader() {
    }
    
    /**
     * Each call builds a new parser with this object as document, error and DTD handler. An
     * InstanceInfoParseCompleteException thrown from a handler ends parsing early and counts as
     * success; any other exception propagates.
     */
    public void load(InputStream is) throws Exception {
        
        // configure event handlers
        parser = new SAXDriver();
        
        parser.setDocumentHandler(this);
        parser.setErrorHandler(this);
        parser.setDTDHandler(this);
        
        try {
            parser.parse(new InputSource(is));
        } catch (InstanceInfoParseCompleteException sae) {
            // done
        }
    }
    
    public void setDocumentLocator(org.xml.sax.Locator locator) {
        
    }
    
    public void startDocument() throws org.xml.sax.SAXException {
    }
    
    public void endDocument() throws org.xml.sax.SAXException {
    }
    
    public void startElement(String name, org.xml.sax.AttributeList aRL) throws org.xml.sax.SAXException {

        String nameS;
                
        // Every element other than repository and instanceInfo must carry a name attribute, so an
        // instanceInfoProperty without one fails here before reaching its own check.
        if (null == (nameS = aRL.getValue("name"))) {
            if (!("repository".equals(name) || name.equals("instanceInfo"))) {
                // name attribute not present for a non-Document node
                throw new org.xml.sax.SAXException("fatal error at line " + parser.getLineNumber() + ", missing \"name\" attribute");
            }
        }
        else {
            nameS.intern();
        }

        if ("repository".equals(name)) {
            String commitCountS = aRL.getValue("commitCount");
            String versionS = aRL.getValue("version");

            int tempInt;
            // commitCount and version must be present, non-empty and parse as int. For example, 12
            // becomes 12, while an empty value or 1.5 ends the parse with a SAXException naming
            // the line.
            if (null == commitCountS || 0 >= commitCountS.length()) {
                throw new org.xml.sax.SAXException("fatal error at line " + parser.getLineNumber() + ", missing \"commitCount\" attribute");
            }
            else {
                try {
                    tempInt = Integer.parseInt(commitCountS);
                } catch (NumberFormatException nfe) {
                    // invalid commitCount attribute value
                    throw new org.xml.sax.SAXException("fatal error at line " + parser.getLineNumber() + ", invalid \"commitCount\" attribute value");
                }
	    }
	    commitCount = tempInt;
            
            if (null == versionS || 0 >= versionS.length()) {
                throw new org.xml.sax.SAXException("fatal error at line " + parser.getLineNumber() + ", missing \"version\" attribute");
            }
            else {
                try {
                    tempInt = Integer.parseInt(versionS);
                } catch (NumberFormatException nfe) {
                    // invalid version attribute value
                    throw new org.xml.sax.SAXException("fatal error at line " + parser.getLineNumber() + ", invalid \"version\" attribute value");
                }
            }
            version = tempInt;
        }
        else if ("instanceInfo".equals(name)) {
            // A later instanceInfo element replaces the object built by an earlier one.
            instanceInfo = new InstanceInfo();
        }
        else if ("instanceInfoProperty".equals(name)) {
            String propName = aRL.getValue("name");
            String propValue = aRL.getValue("value");
            
            if (propName == null) {
                throw new org.xml.sax.SAXException("fatal error at line " + parser.getLineNumber() + ", missing \"name\" attribute");
            }
            
            if (propValue == null) {
                throw new org.xml.sax.SAXException("fatal error at line " + parser.getLineNumber() + ", missing \"value\" attribute");
            }
            
            // Relies on an earlier instanceInfo element, since instanceInfo is created only there.
            instanceInfo.setProperty(propName, propValue);
        }
    }

    public void endElement(String name) throws org.xml.sax.SAXException {

    }
    
    /**
     * Trims whitespace from both ends of this chunk only. For two spaces, AbC and a newline, with
     * start 0 and length 6: the outer loop drops the newline, the inner loop moves start to 2, and
     * AbC is appended. An all-whitespace chunk appends nothing, and whitespace inside the chunk is
     * kept.
     */
    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
        final int initialStart = start;
        final char spaceC = ' ';
        final char ffeedC = '\f';
        final char tabC = '\t';
        final char returnC = '\r';
        final char linefeedC = '\n';

        // skip trailing whitespace, then leading whitespace, and append the rest
        do {
            if (ch[start + length - 1] != spaceC &&
                ch[start + length - 1] != ffeedC &&
                ch[start + length - 1] != tabC &&
                ch[start + length - 1] != returnC &&
                ch[start + length - 1] != linefeedC) {
                do {
                    if (ch[start] != spaceC &&
                        ch[start] != ffeedC &&
                        ch[start] != tabC &&
                        ch[start] != returnC &&
                        ch[start] != linefeedC) {
                        base64Data.append(ch, start, length);
                        return;
                    }
                    start++;
                    length--;
                } while (length != 0);
                return;
            }
        } while (--length != 0);
    }
    
    public void ignorableWhitespace(char[] ch, int start, int length) throws org.xml.sax.SAXException {

    }
    
    public void processingInstruction(String target, String data) throws org.xml.sax.SAXException {

    }
    
    public void warning(org.xml.sax.SAXParseException exception) throws org.xml.sax.SAXException {
        // Warnings are treated like errors, so even a parser warning stops the load.
        throw new org.xml.sax.SAXException("warning at line " + exception.getLineNumber() + ", column " + exception.getColumnNumber() + ", " + exception.getMessage());
    }
    
    public void error(org.xml.sax.SAXParseException exception) throws org.xml.sax.SAXException {
        throw new org.xml.sax.SAXException("error at line " + exception.getLineNumber() + ", column " + exception.getColumnNumber() + ", " + exception.getMessage());
    }
    
    public void fatalError(org.xml.sax.SAXParseException exception) throws org.xml.sax.SAXException {
        throw new org.xml.sax.SAXException("fatal error at line " + exception.getLineNumber() + ", column " + exception.getColumnNumber() + ", " + exception.getMessage());
    }
    
    public void notationDecl(String name, String publicId, String systemId) throws org.xml.sax.SAXException {
        
    }
    
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws org.xml.sax.SAXException {
        
    }

}
