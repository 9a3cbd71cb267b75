// Stand-in for the maker's namespace-qualified name: a namespace URI and a local name, equal by
// both (usable as a map key).
package com.tibco.xml.data.primitive;

public class ExpandedName {

    private final String namespaceURI;
    private final String localName;

    public ExpandedName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
        this.localName = localName;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ExpandedName)) {
            return false;
        }
        ExpandedName other = (ExpandedName) o;
        return namespaceURI.equals(other.namespaceURI)
                && (localName == null ? other.localName == null : localName.equals(other.localName));
    }

    public int hashCode() {
        return namespaceURI.hashCode() * 31 + (localName == null ? 0 : localName.hashCode());
    }

    /** "local" without a namespace, "{namespace}local" with one. */
    public String toString() {
        return namespaceURI.length() == 0 ? localName : "{" + namespaceURI + "}" + localName;
    }
}
