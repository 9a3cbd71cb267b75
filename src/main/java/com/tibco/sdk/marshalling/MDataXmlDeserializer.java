/*
 * Turns the XML text body of an MTree into an MData object with a SAX parser, using this instance
 * as content and error handler. When the registry's xsdGenerationFlag is on, the same instance
 * also acts as entity resolver. deserialize is synchronized because the handler state lives on the
 * instance, and reset clears it after every parse. Whether to validate against the registry's
 * schema location is decided again on each call.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MData;
import com.tibco.sdk.metadata.MDataFactory;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MDataXmlDeserializer extends XmlDataHandler {
    boolean m_validationOn;
    /**
     * Maps an "^idx^" value, or "default", to a path prefix for getTreePrefix; when null every
     * prefix is empty.
     */
    MTree prefixTree;
    MDataFactory dataFactory;

    public MDataXmlDeserializer(MClassRegistry registry) {
        super(registry);
        this.m_validationOn = false;
        this.prefixTree = null;
        this.dataFactory = null;
        this.dataFactory = registry.getDataFactory();
    }

    @Override
    public synchronized Object deserialize(Object message) throws MException {
        Object ret = null;
        if (!acceptsValue(message)) {
            // Unaccepted values and a missing registry both give null rather than an exception.
            return null;
        }
        if (getRegistry() == null) {
            return null;
        }
        this.m_validationOn = getRegistry().xsdGenerationFlag();
        MTree tree = (MTree) message;
        XMLReader parser = null;
        byte[] encodedData = null;
        try {
            encodedData = tree.getTextBody().getBytes("UTF8");
            // The parser is loaded by class name. Any failure in this block other than the
            // encoding error becomes MException AESDKJ-0462.
            parser = (XMLReader) Class.forName("org.apache.xerces.parsers.SAXParser").newInstance();
            parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            // message bodies must not pull in external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            if (this.m_validationOn) {
                String XSDFileLocation = this.registry.getXsdRegistry().getSchemaLocation();
                parser.setFeature("http://xml.org/sax/features/validation", true);
                parser.setFeature("http://xml.org/sax/features/namespaces", true);
                parser.setFeature("http://apache.org/xml/features/validation/schema", true);
                parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
                parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", XSDFileLocation);
                parser.setEntityResolver(this);
            }
        } catch (UnsupportedEncodingException e) {
            throw new MNestedException("AESDKJ-0415", e);
        } catch (Exception e2) {
            throw new MException("AESDKJ-0462");
        }
        parser.setContentHandler(this);
        parser.setErrorHandler(this);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedData);
            parser.parse(new InputSource(bais));
        } catch (SAXException se) {
            // Handler callbacks carry an MException inside the SAXException; it is rethrown
            // directly when present, otherwise the SAXException is wrapped.
            MException actualException = (MException) se.getException();
            if (actualException != null) {
                throw actualException;
            }
            throw new MNestedException("AESDKJ-0415", se);
        } catch (Exception ex) {
            throw new MNestedException("AESDKJ-0415", ex);
        } finally {
            // reset runs on both success and failure, so state from one message cannot leak into
            // the next call.
            reset();
        }
        MData data = (MData) getResult();
        // Tracking info is carried over from the source tree to the result.
        data.setTrackingInfo(tree.getTrackingInfo());
        ret = data;
        return ret;
    }

    /**
     * Looks up the tree's "^idx^" value, or "default", in prefixTree and ensures a trailing slash.
     * For example, mapped "a/b" gives "a/b/", "a/b/" stays unchanged, and an unmapped key or a
     * lookup exception gives "".
     */
    private String getTreePrefix(MTree tree) {
        String prefix = "";
        if (null != this.prefixTree) {
            try {
                String key = "default";
                Object idx = tree.getValue("^idx^");
                if (null != idx) {
                    key = idx.toString();
                }
                String mapped = (String) this.prefixTree.getValue(key);
                if (null == mapped) {
                    return "";
                }
                prefix = mapped;
            } catch (Exception e) {
            }
            if (null != prefix && !prefix.endsWith("/") && !prefix.equals("")) {
                prefix = prefix + "/";
            }
            return prefix;
        }
        return "";
    }
}
