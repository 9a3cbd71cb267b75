package com.tibco.repo;

import com.tibco.infra.repository.OperationFailedException;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.security.SecRTException;

import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Parser;
import org.xml.sax.XMLReader;

/**
 * Helpers shared by the repository clients and tools: XML escaping and parsers, obfuscated
 * values, and the ASCII form of bus field names and values.
 */
public class Utilities {

    /** Replaces the XML markup characters of src by entities. */
    public static String entityEscape(String src) {
        if (src == null)
            return null;
        // The extra 16 chars leave room for a few entities before the buffer has to grow.
        StringBuffer buf = new StringBuffer(src.length() + 16);
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            switch (c) {
            case '<':  buf.append("&lt;");   break;
            case '>':  buf.append("&gt;");   break;
            case '&':  buf.append("&amp;");  break;
            case '\'': buf.append("&apos;"); break;
            case '"':  buf.append("&quot;"); break;
            default:
                // Control characters other than tab, newline and carriage return become numeric
                // references; for example, char 0x01 becomes "&#1;".
                if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                    buf.append("&#").append((int) c).append(';');
                else
                    buf.append(c);
            }
        }
        return buf.toString();
    }

    /** A SAX2 reader without namespace processing: callers read prefixes from the qName. */
    public static XMLReader getXMLReader() {
        try {
            // A default factory is not namespace-aware, which is why prefixes stay in the qName.
            // Any configuration failure is rethrown unchecked with its cause.
            return SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        } catch (Exception e) {
            throw new RuntimeException("Can not create an XML reader: " + e.getMessage(), e);
        }
    }

    /** A SAX1 parser. */
    public static Parser getParser() {
        try {
            return SAXParserFactory.newInstance().newSAXParser().getParser();
        } catch (Exception e) {
            throw new RuntimeException("Can not create an XML parser: " + e.getMessage(), e);
        }
    }

    /** The plain text of a value stored obfuscated (without its leading '#'). */
    public static String deObfuscate(String obfuscated) throws SecRTException {
        // getBytes and new String both use the platform default charset, and a null argument
        // throws NullPointerException.
        return new String(ObfuscationEngine.DeObfuscate(obfuscated.getBytes()));
    }

    /** Replaces, in place, values stored "#!"-encrypted or "#"-obfuscated by their plain text. */
    public static void deObfuscateProperties(Properties props) throws OperationFailedException {
        // propertyNames also lists keys that exist only in the defaults. Calling setProperty on
        // such a key stores the plain value in props itself and leaves the defaults unchanged.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);
            if (value == null)
                continue;
            try {
                if (value.startsWith("#!"))
                    props.setProperty(key, new String(ObfuscationEngine.decrypt(value)));
                else if (value.startsWith("#"))
                    props.setProperty(key, deObfuscate(value.substring(1)));
            } catch (AXSecurityException ex) {
                throw new OperationFailedException("Can not decrypt the value of " + key, ex);
            } catch (SecRTException ex) {
                throw new OperationFailedException("Can not deobfuscate the value of " + key, ex);
            }
        }
    }

    /** Writes characters above ASCII as \\uXXXX escapes. */
    public static String unicodeToEncoded(String s) {
        if (s == null)
            return null;
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7e) {
                String hex = Integer.toHexString(c);
                buf.append("\\u");
                for (int j = hex.length(); j < 4; j++)
                    buf.append('0');
                buf.append(hex);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
