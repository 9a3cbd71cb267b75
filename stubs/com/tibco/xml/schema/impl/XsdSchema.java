// Stand-in for the maker's schema model implementation: an XSD document read with the served
// Xerces schema loader, its components (org.apache.xerces.xs) wrapped as Sm* objects. Each
// component has one wrapper, and a named type or global element of another namespace is taken
// from the schema that the lookup gives for that namespace, so types compare by identity.
package com.tibco.xml.schema.impl;

import com.tibco.xml.schema.SmDataComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.util.NamespaceCounter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.util.ErrorHandlerWrapper;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSModelGroupDefinition;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XsdSchema implements SmSchema {

    private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    /** Wrappers of the built-in types, which the loader shares between all models. */
    private static final Map<XSObject, Object> BUILT_INS = new IdentityHashMap<XSObject, Object>();

    private final String namespace;
    private final String location;
    private final byte[] bytes;
    private final String chars;
    private final XSModel model;
    private final SchemaModelProvider lookup;
    private final Map<XSObject, Object> wrappers = new IdentityHashMap<XSObject, Object>();

    private XsdSchema(String namespace, String location, byte[] bytes, String chars, XSModel model,
            SchemaModelProvider lookup) {
        this.namespace = namespace;
        this.location = location;
        this.bytes = bytes;
        this.chars = chars;
        this.model = model;
        this.lookup = lookup;
    }

    /**
     * Reads a schema. An import is read from the schema that the lookup holds for its namespace,
     * else through the entity resolver, else from its location; errors go to the handler, and
     * without one every error fails the read.
     */
    public static XsdSchema load(InputSource source, final SchemaModelProvider lookup,
            final EntityResolver resolver, ErrorHandler handler) throws SAXException, IOException {
        String systemId = source.getSystemId();
        byte[] bytes = null;
        String chars = null;
        if (source.getCharacterStream() != null) {
            chars = readAll(source.getCharacterStream());
        } else if (source.getByteStream() != null) {
            bytes = readAll(source.getByteStream());
        } else if (systemId != null) {
            InputSource resolved = resolver == null ? null : resolver.resolveEntity(source.getPublicId(), systemId);
            if (resolved != null && resolved.getCharacterStream() != null) {
                chars = readAll(resolved.getCharacterStream());
            } else {
                InputStream in = resolved != null && resolved.getByteStream() != null
                        ? resolved.getByteStream() : new URL(systemId).openStream();
                bytes = readAll(in);
            }
        } else {
            throw new IOException("schema source without content or system id");
        }
        XMLSchemaLoader loader = new XMLSchemaLoader();
        loader.setEntityResolver(new XMLEntityResolver() {
            public XMLInputSource resolveEntity(XMLResourceIdentifier id) throws XNIException, IOException {
                if (id instanceof XSDDescription && lookup != null
                        && ((XSDDescription) id).getContextType() == XSDDescription.CONTEXT_IMPORT) {
                    SmSchema known = lookup.getSchema(id.getNamespace() == null ? "" : id.getNamespace());
                    if (known instanceof XsdSchema) {
                        return ((XsdSchema) known).inputSource();
                    }
                }
                String sysId = id.getExpandedSystemId() != null ? id.getExpandedSystemId() : id.getLiteralSystemId();
                if (resolver != null && sysId != null) {
                    try {
                        InputSource is = resolver.resolveEntity(id.getPublicId(), sysId);
                        if (is != null) {
                            XMLInputSource in = new XMLInputSource(is.getPublicId(),
                                    is.getSystemId() != null ? is.getSystemId() : sysId, null);
                            in.setByteStream(is.getByteStream());
                            in.setCharacterStream(is.getCharacterStream());
                            in.setEncoding(is.getEncoding());
                            return in;
                        }
                    } catch (SAXException e) {
                        throw new XNIException(e);
                    }
                }
                return null;
            }
        });
        loader.setErrorHandler(new ErrorHandlerWrapper(handler != null ? handler : new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        }));
        XMLInputSource in = new XMLInputSource(source.getPublicId(), systemId, null);
        if (chars != null) {
            in.setCharacterStream(new StringReader(chars));
        } else {
            in.setByteStream(new ByteArrayInputStream(bytes));
        }
        SchemaGrammar grammar;
        try {
            grammar = (SchemaGrammar) loader.loadGrammar(in);
        } catch (XMLParseException e) {
            throw new SAXParseException(e.getMessage(), e.getPublicId(), e.getExpandedSystemId(),
                    e.getLineNumber(), e.getColumnNumber());
        } catch (XNIException e) {
            Exception cause = e.getException();
            if (cause instanceof SAXException) {
                throw (SAXException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new SAXException(e.getMessage(), cause);
        }
        if (grammar == null) {
            throw new SAXException("no schema read from " + systemId);
        }
        String ns = grammar.getTargetNamespace();
        return new XsdSchema(ns == null ? "" : ns, systemId, bytes, chars, grammar.toXSModel(), lookup);
    }

    /**
     * A JAXP schema over these schemas, for validation. An import of a namespace among them is
     * read from it; other imports from their locations.
     */
    public static Schema newJaxpSchema(Collection<SmSchema> schemas, ErrorHandler handler) throws SAXException {
        final Map<String, XsdSchema> byNamespace = new HashMap<String, XsdSchema>();
        List<Source> sources = new ArrayList<Source>();
        for (SmSchema s : schemas) {
            if (s instanceof XsdSchema) {
                byNamespace.put(s.getNamespace(), (XsdSchema) s);
                sources.add(((XsdSchema) s).source());
            }
        }
        SchemaFactory factory = SchemaFactory.newInstance(XSD_NS);
        factory.setErrorHandler(handler);
        factory.setResourceResolver(new LSResourceResolver() {
            public LSInput resolveResource(String type, String ns, String publicId, String systemId, String baseURI) {
                XsdSchema known = byNamespace.get(ns == null ? "" : ns);
                if (!XSD_NS.equals(type) || known == null) {
                    return null;
                }
                DOMInputImpl input = new DOMInputImpl(null, known.location, baseURI);
                if (known.chars != null) {
                    input.setStringData(known.chars);
                } else {
                    input.setByteStream(new ByteArrayInputStream(known.bytes));
                }
                return input;
            }
        });
        return factory.newSchema(sources.toArray(new Source[sources.size()]));
    }

    public String getNamespace() {
        return namespace;
    }

    /** The system id it was read from; "" when it was read from a stream without one. */
    public String getLocation() {
        return location == null ? "" : location;
    }

    /** The schema document as read. */
    public Reader getText() throws IOException {
        if (chars != null) {
            return new StringReader(chars);
        }
        return new InputStreamReader(bytes);
    }

    public XSModel getModel() {
        return model;
    }

    public Object getComponent(int kind, String name) {
        String ns = namespace.length() == 0 ? null : namespace;
        switch (kind) {
        case TYPE:
            return type(model.getTypeDefinition(name, ns));
        case ELEMENT:
            return element(model.getElementDeclaration(name, ns));
        case MODEL_GROUP:
            XSModelGroupDefinition group = model.getModelGroupDefinition(name, ns);
            return group == null ? null : wrap(group.getModelGroup());
        default:
            return null;
        }
    }

    public void accept(NamespaceCounter counter) throws SmException {
        counter.count(this);
    }

    /** The global elements of the target namespace, as SmElements. */
    public Iterator getElements() {
        XSNamedMap map = model.getComponentsByNamespace(XSConstants.ELEMENT_DECLARATION,
                namespace.length() == 0 ? null : namespace);
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < map.getLength(); i++) {
            list.add(element((XSElementDeclaration) map.item(i)));
        }
        return list.iterator();
    }

    public String toString() {
        return "schema " + namespace + (location == null ? "" : " at " + location);
    }

    private StreamSource source() {
        StreamSource s = chars != null ? new StreamSource(new StringReader(chars))
                : new StreamSource(new ByteArrayInputStream(bytes));
        s.setSystemId(location);
        return s;
    }

    private XMLInputSource inputSource() {
        XMLInputSource in = new XMLInputSource(null, location, null);
        if (chars != null) {
            in.setCharacterStream(new StringReader(chars));
        } else {
            in.setByteStream(new ByteArrayInputStream(bytes));
        }
        return in;
    }

    /** The one wrapper of a component, taken from the owning schema when it is global and of another namespace. */
    private Object wrap(XSObject o) {
        if (o == null) {
            return null;
        }
        String ns = o.getNamespace() == null ? "" : o.getNamespace();
        if (XSD_NS.equals(ns)) {
            synchronized (BUILT_INS) {
                Object w = BUILT_INS.get(o);
                if (w == null) {
                    BUILT_INS.put(o, w = new Type((XSTypeDefinition) o));
                }
                return w;
            }
        }
        boolean global = o instanceof XSTypeDefinition && !((XSTypeDefinition) o).getAnonymous()
                || o instanceof XSElementDeclaration && ((XSElementDeclaration) o).getScope() == XSConstants.SCOPE_GLOBAL;
        if (global && !ns.equals(namespace) && lookup != null) {
            SmSchema owner = lookup.getSchema(ns);
            if (owner != null && owner != this) {
                Object w = owner.getComponent(o instanceof XSTypeDefinition ? TYPE : ELEMENT, o.getName());
                if (w != null) {
                    return w;
                }
            }
        }
        synchronized (wrappers) {
            Object w = wrappers.get(o);
            if (w == null) {
                if (o instanceof XSTypeDefinition) {
                    w = new Type((XSTypeDefinition) o);
                } else if (o instanceof XSElementDeclaration) {
                    w = new Element((XSElementDeclaration) o);
                } else if (o instanceof XSModelGroup) {
                    w = new Group((XSModelGroup) o);
                } else if (o instanceof XSWildcard) {
                    w = new Wildcard();
                } else {
                    return null;
                }
                wrappers.put(o, w);
            }
            return w;
        }
    }

    private SmType type(XSTypeDefinition t) {
        return (SmType) wrap(t);
    }

    private SmElement element(XSElementDeclaration e) {
        return (SmElement) wrap(e);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static String readAll(Reader in) throws IOException {
        try (in) {
            StringWriter out = new StringWriter();
            in.transferTo(out);
            return out.toString();
        }
    }

    /** Decodes the document's bytes by their XML declaration (UTF-8 when none is given). */
    private static final class InputStreamReader extends java.io.InputStreamReader {
        InputStreamReader(byte[] b) throws IOException {
            super(new ByteArrayInputStream(b), encodingOf(b));
        }

        private static String encodingOf(byte[] b) {
            String head = new String(b, 0, Math.min(b.length, 200), java.nio.charset.StandardCharsets.ISO_8859_1);
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)").matcher(head);
            return m.find() ? m.group(1) : "UTF-8";
        }
    }

    private final class Type implements SmType {
        private final XSTypeDefinition def;

        Type(XSTypeDefinition def) {
            this.def = def;
        }

        public String getName() {
            return def.getAnonymous() ? null : def.getName();
        }

        public SmModelGroup getContentModel() {
            if (!(def instanceof XSComplexTypeDefinition)) {
                return null;
            }
            XSParticle p = ((XSComplexTypeDefinition) def).getParticle();
            return p != null && p.getTerm() instanceof XSModelGroup ? (SmModelGroup) wrap(p.getTerm()) : null;
        }

        public String getValueType() {
            XSTypeDefinition t = def;
            if (t instanceof XSComplexTypeDefinition) {
                t = ((XSComplexTypeDefinition) t).getSimpleType();
            }
            if (!(t instanceof XSSimpleTypeDefinition)
                    || ((XSSimpleTypeDefinition) t).getVariety() != XSSimpleTypeDefinition.VARIETY_ATOMIC) {
                return null;
            }
            while (t != null && !XSD_NS.equals(t.getNamespace())) {
                t = t.getBaseType();
            }
            return t == null || "anySimpleType".equals(t.getName()) ? null : t.getName().intern();
        }

        public String toString() {
            return "type " + (def.getAnonymous() ? "(anonymous)" : "{" + def.getNamespace() + "}" + def.getName());
        }
    }

    private final class Element implements SmElement {
        private final XSElementDeclaration decl;

        Element(XSElementDeclaration decl) {
            this.decl = decl;
        }

        public String getName() {
            return decl.getName();
        }

        public SmType getType() {
            return type(decl.getTypeDefinition());
        }

        public String toString() {
            return "element " + decl.getName();
        }
    }

    private final class Wildcard implements SmDataComponent {
        public String getName() {
            return null;
        }

        public SmType getType() {
            return type(model.getTypeDefinition("anyType", XSD_NS));
        }

        public String toString() {
            return "wildcard";
        }
    }

    private final class Group implements SmModelGroup {
        private final XSModelGroup group;

        Group(XSModelGroup group) {
            this.group = group;
        }

        public int getCompositor() {
            switch (group.getCompositor()) {
            case XSModelGroup.COMPOSITOR_CHOICE:
                return CHOICE;
            case XSModelGroup.COMPOSITOR_ALL:
                return ALL;
            default:
                return SEQUENCE;
            }
        }

        public Iterator getParticles() {
            XSObjectList list = group.getParticles();
            List<SmParticle> particles = new ArrayList<SmParticle>(list.getLength());
            for (int i = 0; i < list.getLength(); i++) {
                final XSParticle p = (XSParticle) list.item(i);
                particles.add(new SmParticle() {
                    public SmParticleTerm getTerm() {
                        XSTerm term = p.getTerm();
                        return (SmParticleTerm) wrap(term);
                    }

                    public int getMinOccurs() {
                        return p.getMinOccurs();
                    }

                    public int getMaxOccurs() {
                        return p.getMaxOccursUnbounded() ? -1 : p.getMaxOccurs();
                    }
                });
            }
            return particles.iterator();
        }
    }
}
