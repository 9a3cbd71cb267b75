// Stand-in for the maker's XiNode serializer: writes a node tree as XML through StAX, declaring
// the namespaces it uses where they are not declared yet.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XiSerializer {

    /** Writes the node (an element, or the text of another node) in the encoding, with an XML declaration if asked. */
    public static void serialize(XiNode node, OutputStream out, String encoding, boolean declaration)
            throws IOException {
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, encoding);
            if (declaration) {
                w.writeStartDocument(encoding, "1.0");
                w.writeCharacters("\n");
            }
            write(w, node, new HashMap<String, String>());
            w.writeEndDocument();
            w.flush();
            out.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Writes the node; scope maps the prefixes in scope ("" for the default namespace) to their URIs. */
    private static void write(XMLStreamWriter w, XiNode node, Map<String, String> outer) throws XMLStreamException {
        if (!(node instanceof DefaultInstanceFactory.Node)
                || ((DefaultInstanceFactory.Node) node).kind != DefaultInstanceFactory.Node.ELEMENT) {
            w.writeCharacters(node.getStringValue() == null ? "" : node.getStringValue());
            return;
        }
        Map<String, String> scope = new HashMap<String, String>(outer);
        Map<String, String> declared = new LinkedHashMap<String, String>();
        for (Iterator it = node.getNamespaces(); it.hasNext();) {
            XiNode decl = (XiNode) it.next();
            String p = decl.getName().getLocalName() == null ? "" : decl.getName().getLocalName();
            declared.put(p, decl.getStringValue());
        }
        scope.putAll(declared);
        ExpandedName name = node.getName();
        String prefix = prefixIn(scope, name.getNamespaceURI(), true);
        if (prefix == null) {
            prefix = "";
            declared.put("", name.getNamespaceURI());
            scope.put("", name.getNamespaceURI());
        }
        w.writeStartElement(prefix.length() == 0 ? name.getLocalName() : prefix + ":" + name.getLocalName());
        List<String[]> attrs = new ArrayList<String[]>();
        for (Iterator it = node.getAttributes(); it.hasNext();) {
            XiNode attr = (XiNode) it.next();
            ExpandedName an = attr.getName();
            String p = "";
            if (an.getNamespaceURI().length() > 0) {
                p = prefixIn(scope, an.getNamespaceURI(), false);
                if (p == null) {
                    p = "ns" + scope.size();
                    declared.put(p, an.getNamespaceURI());
                    scope.put(p, an.getNamespaceURI());
                }
            }
            attrs.add(new String[] {p.length() == 0 ? an.getLocalName() : p + ":" + an.getLocalName(), attr.getStringValue()});
        }
        for (Map.Entry<String, String> d : declared.entrySet()) {
            if (d.getKey().length() == 0) {
                w.writeAttribute("xmlns", d.getValue());
            } else {
                w.writeAttribute("xmlns:" + d.getKey(), d.getValue());
            }
        }
        for (String[] a : attrs) {
            w.writeAttribute(a[0], a[1] == null ? "" : a[1]);
        }
        for (Iterator it = node.getChildren(); it.hasNext();) {
            write(w, (XiNode) it.next(), scope);
        }
        w.writeEndElement();
    }

    /**
     * A prefix bound to the namespace; for an element the default namespace counts, and no
     * namespace is "" while the default namespace is unset. Null when the namespace is not bound.
     */
    private static String prefixIn(Map<String, String> scope, String ns, boolean element) {
        String dflt = scope.containsKey("") ? scope.get("") : "";
        if (element && ns.equals(dflt)) {
            return "";
        }
        if (ns.length() == 0) {
            return element ? null : "";
        }
        for (Map.Entry<String, String> e : scope.entrySet()) {
            if (e.getKey().length() > 0 && ns.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }
}
