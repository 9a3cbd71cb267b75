// Stand-in for the maker's schema visitor that counts what a schema uses: the other namespaces its
// components refer to, and whether its local elements and attributes are namespace-qualified.
package com.tibco.xml.util;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.impl.XsdSchema;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTypeDefinition;

public class NamespaceCounter {

    private final Set<String> imported = new LinkedHashSet<String>();
    private boolean elementsQualified;
    private boolean attributesQualified;
    private String target;
    private final Map<XSObject, Boolean> seen = new IdentityHashMap<XSObject, Boolean>();

    /** Records what the schema uses; the counts of an earlier schema are dropped. */
    public void count(SmSchema schema) {
        imported.clear();
        seen.clear();
        elementsQualified = false;
        attributesQualified = false;
        target = schema.getNamespace();
        if (!(schema instanceof XsdSchema)) {
            return;
        }
        short[] kinds = {XSConstants.ELEMENT_DECLARATION, XSConstants.TYPE_DEFINITION};
        for (short kind : kinds) {
            XSNamedMap map = ((XsdSchema) schema).getModel().getComponentsByNamespace(kind,
                    target.length() == 0 ? null : target);
            for (int i = 0; i < map.getLength(); i++) {
                visit(map.item(i));
            }
        }
    }

    public boolean getElementFormDefaultQualified() {
        return elementsQualified;
    }

    public boolean getAttributeFormDefaultQualified() {
        return attributesQualified;
    }

    /** The namespaces other than the schema's own and the XML Schema namespace that it refers to. */
    public Set getImportedNamespaces() {
        return imported;
    }

    private void visit(XSObject o) {
        if (o == null || seen.put(o, Boolean.TRUE) != null) {
            return;
        }
        String ns = o.getNamespace() == null ? "" : o.getNamespace();
        boolean local = o instanceof XSElementDeclaration
                && ((XSElementDeclaration) o).getScope() == XSConstants.SCOPE_LOCAL;
        if (local && ns.length() > 0) {
            elementsQualified = true;
        }
        if (o.getName() != null && !local && !ns.equals(target) && !XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(ns)) {
            imported.add(ns);
            return;
        }
        if (o instanceof XSElementDeclaration) {
            visit(((XSElementDeclaration) o).getTypeDefinition());
        } else if (o instanceof XSTypeDefinition) {
            visit(((XSTypeDefinition) o).getBaseType());
            if (o instanceof XSComplexTypeDefinition) {
                XSComplexTypeDefinition ct = (XSComplexTypeDefinition) o;
                XSObjectList uses = ct.getAttributeUses();
                for (int i = 0; i < uses.getLength(); i++) {
                    XSAttributeUse use = (XSAttributeUse) uses.item(i);
                    String ans = use.getAttrDeclaration().getNamespace();
                    if (use.getAttrDeclaration().getScope() == XSConstants.SCOPE_LOCAL && ans != null) {
                        attributesQualified = true;
                    }
                    visit(use.getAttrDeclaration().getTypeDefinition());
                }
                if (ct.getParticle() != null) {
                    visit(ct.getParticle().getTerm());
                }
            }
        } else if (o instanceof XSModelGroup) {
            XSObjectList particles = ((XSModelGroup) o).getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                visit(((XSParticle) particles.item(i)).getTerm());
            }
        }
    }
}
