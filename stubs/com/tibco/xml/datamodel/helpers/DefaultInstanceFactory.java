// Stand-in for the maker's XML node factory: builds XiNode trees from XML (JDK SAX parser) and
// copies them. With a schema provider, a document is read through a JAXP validator over the schema
// of its root's namespace, so that it gets the schema's default attribute values (validation
// errors are ignored here). Text that is only whitespace between child elements is dropped.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.schema.impl.XsdSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.ValidatorHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultInstanceFactory {

    public static DefaultInstanceFactory newInstance() {
        return new DefaultInstanceFactory();
    }

    /** The document's root element. */
    public XiNode parse(InputSource source) throws SAXException, IOException {
        return parse(source, null);
    }

    /** The document's root element, with the defaults of the provider's schema for its namespace. */
    public XiNode parse(InputSource source, SchemaModelProvider provider) throws SAXException, IOException {
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Builder builder = new Builder();
        ContentHandler handler = builder;
        if (provider != null) {
            byte[] content = readAll(source);
            source = new InputSource(source.getSystemId());
            source.setByteStream(new ByteArrayInputStream(content));
            SmSchema schema = provider.getSchema(rootNamespace(content));
            if (schema != null) {
                ErrorHandler ignore = new DefaultHandler() {
                    public void fatalError(SAXParseException e) {
                    }
                };
                ValidatorHandler validator = XsdSchema.newJaxpSchema(Collections.singletonList(schema), ignore)
                        .newValidatorHandler();
                validator.setErrorHandler(ignore);
                validator.setContentHandler(builder);
                handler = validator;
            }
        }
        reader.setContentHandler(handler);
        reader.parse(source);
        return builder.root;
    }

    public XiNode createElement(ExpandedName name) {
        return new Node(Node.ELEMENT, name, null);
    }

    /** A deep copy without a parent. */
    public XiNode copyNode(XiNode node) {
        return ((Node) node).copy();
    }

    private static byte[] readAll(InputSource source) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (source.getCharacterStream() != null) {
            Reader r = source.getCharacterStream();
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) > 0;) {
                sb.append(buf, 0, n);
            }
            // Re-encoded as UTF-8, so a declared encoding no longer applies.
            return sb.toString().replaceFirst("^<\\?xml([^?]*?)\\s+encoding\\s*=\\s*[\"'][^\"']*[\"']", "<?xml$1")
                    .getBytes("UTF-8");
        }
        InputStream in = source.getByteStream() != null ? source.getByteStream()
                : new java.net.URL(source.getSystemId()).openStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String rootNamespace(byte[] content) throws SAXException {
        try {
            XMLInputFactory f = XMLInputFactory.newInstance();
            f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(content));
            while (r.hasNext()) {
                if (r.next() == XMLStreamReader.START_ELEMENT) {
                    String ns = r.getNamespaceURI();
                    return ns == null ? "" : ns;
                }
            }
            return "";
        } catch (XMLStreamException e) {
            throw new SAXException(e.getMessage(), e);
        }
    }

    /** Builds the tree from SAX events. */
    private static final class Builder extends DefaultHandler {
        Node root;
        private Node current;
        private final List<String[]> prefixes = new ArrayList<String[]>();
        private final StringBuilder text = new StringBuilder();

        public void startPrefixMapping(String prefix, String uri) {
            prefixes.add(new String[] {prefix, uri});
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            flushText();
            Node element = new Node(Node.ELEMENT, new ExpandedName(uri, localName), null);
            for (String[] p : prefixes) {
                element.namespaces.add(new Node(Node.NAMESPACE, new ExpandedName("", p[0]), p[1]));
            }
            prefixes.clear();
            for (int i = 0; i < atts.getLength(); i++) {
                Node attr = new Node(Node.ATTRIBUTE, new ExpandedName(atts.getURI(i), atts.getLocalName(i)),
                        atts.getValue(i));
                attr.parent = element;
                element.attributes.add(attr);
            }
            if (current == null) {
                root = element;
            } else {
                current.appendChild(element);
            }
            current = element;
        }

        public void endElement(String uri, String localName, String qName) {
            flushText();
            boolean hasElements = false;
            for (Node n : current.children) {
                hasElements |= n.kind == Node.ELEMENT;
            }
            if (hasElements) {
                for (Iterator<Node> it = current.children.iterator(); it.hasNext();) {
                    Node n = it.next();
                    if (n.kind == Node.TEXT && n.value.trim().length() == 0) {
                        it.remove();
                    }
                }
            }
            current = current.parent;
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        private void flushText() {
            if (text.length() > 0 && current != null) {
                current.appendChild(new Node(Node.TEXT, null, text.toString()));
            }
            text.setLength(0);
        }
    }

    /** The one node class of the tree. */
    static final class Node implements XiNode {
        static final int ELEMENT = 1;
        static final int ATTRIBUTE = 2;
        static final int TEXT = 3;
        static final int NAMESPACE = 4;

        final int kind;
        final ExpandedName name;
        String value;
        Node parent;
        final List<Node> children = new ArrayList<Node>();
        final List<Node> attributes = new ArrayList<Node>();
        final List<Node> namespaces = new ArrayList<Node>();

        Node(int kind, ExpandedName name, String value) {
            this.kind = kind;
            this.name = name;
            this.value = value;
        }

        public ExpandedName getName() {
            return name;
        }

        public String getStringValue() {
            if (kind != ELEMENT) {
                return value;
            }
            StringBuilder sb = new StringBuilder();
            appendText(sb);
            return sb.toString();
        }

        private void appendText(StringBuilder sb) {
            for (Node n : children) {
                if (n.kind == TEXT) {
                    sb.append(n.value);
                } else {
                    n.appendText(sb);
                }
            }
        }

        public void setAtomicValue(Object v) {
            String s = v == null ? "" : v.toString();
            if (kind == ELEMENT) {
                children.clear();
                if (s.length() > 0) {
                    appendChild(new Node(TEXT, null, s));
                }
            } else {
                value = s;
            }
        }

        public void appendChild(XiNode child) {
            Node n = (Node) child;
            if (n.kind == ATTRIBUTE) {
                attributes.add(n);
            } else if (n.kind == NAMESPACE) {
                namespaces.add(n);
            } else {
                children.add(n);
            }
            n.parent = this;
        }

        public Iterator getChildren() {
            return new ArrayList<Node>(children).iterator();
        }

        public Iterator getAttributes() {
            return new ArrayList<Node>(attributes).iterator();
        }

        public Iterator getNamespaces() {
            return new ArrayList<Node>(namespaces).iterator();
        }

        Node copy() {
            Node c = new Node(kind, name, value);
            for (Node n : namespaces) {
                c.appendChild(n.copy());
            }
            for (Node n : attributes) {
                c.appendChild(n.copy());
            }
            for (Node n : children) {
                c.appendChild(n.copy());
            }
            return c;
        }

        public String toString() {
            return kind == TEXT ? value : String.valueOf(name);
        }
    }
}
