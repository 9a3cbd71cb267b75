// Stand-in for the maker's converter of AE class descriptions (an AE3 XML repository export) to XML
// Schema: each "class" element becomes a complex type and a global element of the same (mangled)
// name in the namespace of its folder, each of its "attribute" children an element typed after
// its attributeType (an AE scalar as the matching built-in type, a class as that class's type),
// and a superclass an extension base.
package com.tibco.xml.schema.parse.ae;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.schema.impl.XsdSchema;
import com.tibco.xml.util.NameMangler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AE2XSD {

    public static final String NAMESPACE_BASE = "http://www.tibco.com/xmlns/ae2xsd/2002/05";
    private static final String CLASS_PREFIX = "/tibco/public/class/";
    /** The location under which one generated schema imports another: the namespace itself (prefixed by nothing). */
    private static final String LOCATION_SCHEME = "";
    private static final String SCALAR_PREFIX = "/tibco/public/scalar/ae/";
    private static final Map<String, String> SCALARS = new HashMap<String, String>();
    static {
        String[] pairs = {"boolean", "boolean", "i1", "byte", "i2", "short", "i4", "int", "i8", "long",
            "u1", "unsignedByte", "u2", "unsignedShort", "u4", "unsignedInt", "u8", "unsignedLong",
            "r4", "float", "r8", "double", "string", "string", "char", "string", "fixed", "decimal",
            "binary", "base64Binary", "datetime", "dateTime", "date", "date", "time", "time",
            "interval", "duration", "any", "anyType"};
        for (int i = 0; i < pairs.length; i += 2) {
            SCALARS.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * The schemas (SmSchemas) of the classes in the export, one per namespace. The options are
     * accepted as given; two classes of one name in a folder keep the first.
     */
    public static Iterator extractSchemas(InputSource in, Map options) throws SAXException, IOException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            root = f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        // namespace -> type name -> type definition; namespace -> imported namespaces
        final Map<String, Map<String, String>> types = new LinkedHashMap<String, Map<String, String>>();
        final Map<String, Set<String>> imports = new HashMap<String, Set<String>>();
        NodeList classes = root.getElementsByTagNameNS("*", "class");
        for (int i = 0; i < classes.getLength(); i++) {
            Element cls = (Element) classes.item(i);
            String path = classPath(cls);
            if (path == null) {
                continue;
            }
            String ns = namespaceOf(path);
            String typeName = NameMangler.mangle(path.substring(path.lastIndexOf('/') + 1));
            Set<String> used = imports.computeIfAbsent(ns, k -> new LinkedHashSet<String>());
            StringBuilder body = new StringBuilder();
            for (Element attr : children(cls, "attribute")) {
                String name = value(attr, "name");
                String type = value(attr, "attributeType");
                if (name != null) {
                    body.append("      <xs:element name=\"").append(NameMangler.mangle(name))
                            .append("\" type=\"").append(typeRef(type, ns, used)).append("\" minOccurs=\"0\"/>\n");
                }
            }
            String superclass = value(cls, "superclass");
            String def;
            if (superclass != null && superclass.startsWith(CLASS_PREFIX)) {
                def = "  <xs:complexType name=\"" + typeName + "\">\n    <xs:complexContent>\n      <xs:extension base=\""
                        + typeRef(superclass, ns, used) + "\">\n        <xs:sequence>\n" + body.toString().replace("      <xs:", "          <xs:")
                        + "        </xs:sequence>\n      </xs:extension>\n    </xs:complexContent>\n  </xs:complexType>\n";
            } else {
                def = "  <xs:complexType name=\"" + typeName + "\">\n    <xs:sequence>\n" + body
                        + "    </xs:sequence>\n  </xs:complexType>\n";
            }
            def += "  <xs:element name=\"" + typeName + "\" type=\"tns:" + typeName + "\"/>\n";
            types.computeIfAbsent(ns, k -> new LinkedHashMap<String, String>()).putIfAbsent(typeName, def);
        }
        final Map<String, String> texts = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Map<String, String>> e : types.entrySet()) {
            String ns = e.getKey();
            StringBuilder xsd = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"").append(ns)
                    .append("\" targetNamespace=\"").append(ns).append("\" elementFormDefault=\"qualified\"");
            List<String> imported = new ArrayList<String>(imports.get(ns));
            imported.remove(ns);
            for (int k = 0; k < imported.size(); k++) {
                xsd.append(" xmlns:ns").append(k).append("=\"").append(imported.get(k)).append('"');
            }
            xsd.append(">\n");
            for (String other : imported) {
                xsd.append("  <xs:import namespace=\"").append(other).append("\" schemaLocation=\"")
                        .append(LOCATION_SCHEME).append(other).append("\"/>\n");
            }
            String all = String.join("", e.getValue().values());
            for (int k = 0; k < imported.size(); k++) {
                all = all.replace("\"{" + imported.get(k) + "}", "\"ns" + k + ":");
            }
            xsd.append(all.replace("\"{" + ns + "}", "\"tns:")).append("</xs:schema>\n");
            texts.put(ns, xsd.toString());
        }
        // Each schema is read with the others at hand for its imports.
        final Map<String, SmSchema> schemas = new LinkedHashMap<String, SmSchema>();
        final EntityResolver generated = new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                String text = systemId == null || !systemId.startsWith(LOCATION_SCHEME) ? null
                        : texts.get(systemId.substring(LOCATION_SCHEME.length()));
                if (text == null) {
                    return null;
                }
                InputSource is = new InputSource(systemId);
                is.setCharacterStream(new StringReader(text));
                return is;
            }
        };
        SchemaModelProvider lookup = new SchemaModelProvider() {
            public SmSchema getSchema(String ns) {
                if (!schemas.containsKey(ns) && texts.containsKey(ns)) {
                    schemas.put(ns, null);
                    try {
                        schemas.put(ns, XsdSchema.load(generated.resolveEntity(null, LOCATION_SCHEME + ns), this, generated, null));
                    } catch (Exception ex) {
                        throw new IllegalStateException("schema for " + ns + ": " + ex.getMessage(), ex);
                    }
                }
                return schemas.get(ns);
            }
        };
        List<SmSchema> result = new ArrayList<SmSchema>();
        try {
            for (String ns : texts.keySet()) {
                result.add(lookup.getSchema(ns));
            }
        } catch (IllegalStateException ex) {
            throw new SAXException(ex.getMessage(), ex);
        }
        return result.iterator();
    }

    /** The repository path of a class: its globalName attribute, else its name in the ae folder. */
    private static String classPath(Element cls) {
        String path = cls.getAttribute("globalName");
        if (path.length() == 0) {
            String name = value(cls, "name");
            return name == null ? null : name.startsWith("/") ? name : CLASS_PREFIX + "ae/" + name;
        }
        return path;
    }

    /** The namespace of the folder of a class path such as /tibco/public/class/ae/Folder/Cls. */
    private static String namespaceOf(String path) {
        String folder = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
        int idx = folder.indexOf("/ae");
        return NAMESPACE_BASE + (idx >= 0 ? folder.substring(idx) : "/ae");
    }

    /** A reference "{ns}local" to the type (replaced by a prefix later), or an xs: built-in. */
    private static String typeRef(String aeType, String ns, Set<String> used) {
        if (aeType == null) {
            return "xs:string";
        }
        if (aeType.startsWith(SCALAR_PREFIX)) {
            String xs = SCALARS.get(aeType.substring(SCALAR_PREFIX.length()));
            return "xs:" + (xs == null ? "string" : xs);
        }
        String path = aeType.startsWith("/") ? aeType : CLASS_PREFIX + "ae/" + aeType;
        String typeNs = namespaceOf(path);
        used.add(typeNs);
        return "{" + typeNs + "}" + NameMangler.mangle(path.substring(path.lastIndexOf('/') + 1));
    }

    /** An attribute of that name, else the text of such a child (or of that child's "name" child). */
    private static String value(Element e, String name) {
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        for (Element c : children(e, name)) {
            List<Element> inner = children(c, "name");
            String v = (inner.isEmpty() ? c : inner.get(0)).getTextContent().trim();
            return v.length() == 0 ? null : v;
        }
        return null;
    }

    private static List<Element> children(Element e, String localName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
