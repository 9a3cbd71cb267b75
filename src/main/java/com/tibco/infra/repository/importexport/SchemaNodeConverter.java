/*
 * Converts repository nodes of the scalar, class, association, union and sequence kinds into
 * RepoXMLNode elements and registers itself with ConverterManager for those type names when the
 * class loads. The static init builds an ordering table from the AESchema schema through
 * loadOrderingTable and keeps sorted copies of its class and sequence entries. The protected
 * methods then shape each element: prepareConvert seeds a name attribute, setNamespaces tags the
 * five kinds with AESchema, and reorder passes the table entry for an element's name to
 * reorderElementRecursively. The two value converters rename, drop or move particular fields.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SchemaNodeConverter extends DefaultConverter
{
    // exact specification for sequence/class elements ordering
    final static String[] NODE_CLASS_STANDARD = {
        "attribute",
        "extendedProperties",
        "operation",
        "superclass",
    };
    /**
     * Sorted copies of the table's class and sequence entries, so the table's own arrays keep
     * schema order for reorder. When no class entry was loaded, the fixed NODE_CLASS_STANDARD list
     * is used, and it is already in alphabetical order.
     */
    static String[] SORTED_CLASS_ELEMENTS;
    static String[] SORTED_SEQ_ELEMENTS;
    
    // mapping table according to indexed schema
    static HashMap map;
    
    /**
     * Type names handed to ConverterManager together with this class at the end of init.
     */
    static String SUPPORTED_TYPES[] = new String[] {
      "scalar",
      "class",
      "association",
      "union",
      "sequence"
    };

    static {
        init();
    }
    
    /**
     * Must finish before reorder is used, since reorder depends on map; it runs once, from the
     * static block, when the class is loaded.
     */
    static void init()
    {
        try {
            // load the mapping table by indexing the schema
            map = loadOrderingTable("AESchema");
            // map is null when the table could not be built; reorder then leaves every element's
            // children in their existing order.
            if (map != null) {
                // loading class and sequence contents for strict positional match
                String[] ordering = (String[])map.get("class");
                if (ordering != null) {
                    // Copied element by element before sorting, so that Arrays.sort never changes
                    // the order stored in map.
                    SORTED_CLASS_ELEMENTS = new String[ordering.length];
                    for (int i = 0; i<SORTED_CLASS_ELEMENTS.length; i++) {
                        SORTED_CLASS_ELEMENTS[i] = ordering[i];
                    }
                    Arrays.sort(SORTED_CLASS_ELEMENTS);
                }
                ordering = (String[])map.get("sequence");
                if (ordering != null) {
                    SORTED_SEQ_ELEMENTS = new String[ordering.length];
                    for (int i = 0; i<SORTED_SEQ_ELEMENTS.length; i++) {
                        SORTED_SEQ_ELEMENTS[i] = ordering[i];
                    }
                    Arrays.sort(SORTED_SEQ_ELEMENTS);
                }
            }
        } catch (com.tibco.infra.repository.importexport.ExportFailureException e) {
            if (mConverterTrace.on) {
                mConverterTrace.trace(e.toString());
                mConverterTrace.trace("element in namespace AESchema will not be ordered");
            }
            // Both the table and the sequence list are cleared, so a failed load leaves no partial
            // ordering behind.
            map = null;
            SORTED_SEQ_ELEMENTS = null;
        }
        // Covers both a failed load and a table with no "class" entry.
        if (SORTED_CLASS_ELEMENTS == null) {
            // if schemas are not loaded, exact specification will be used
            SORTED_CLASS_ELEMENTS = NODE_CLASS_STANDARD;
        }
        
        try
        {
          // Registration happens inside the static init, so ConverterManager learns of this
          // converter only once this class has been loaded; a failure here is only traced.
          ConverterManager.addConverterClass(Class.forName("com.tibco.infra.repository.importexport.SchemaNodeConverter"), SUPPORTED_TYPES);
        }
        catch (ClassNotFoundException e)
        {
          if (mConverterTrace.on)
          {
            mConverterTrace.trace(e.toString());
          }
        }

    }

    public SchemaNodeConverter(RepoClient client)
    {
        super(client);
    }

    /**
     * Each element starts with a single attribute, "name", set to the node's relative name; later
     * steps such as convertStringValue read it back from the parent.
     */
    protected ArrayList prepareConvert(RepoNode node)
    {
        ArrayList attributes = new ArrayList();
        RepoXMLAttribute attr = new RepoXMLAttribute("name", node.getRelativeName());
        attributes.add(attr);
        return attributes;
    }

    /**
     * Element names outside these five kinds get no default namespace here.
     */
    protected void setNamespaces(RepoXMLNode element, RepoNode node)
    {
        if (RepoMapping.isClassElement(element) || 
                RepoMapping.isSeqElement(element) || 
                RepoMapping.isUnionElement(element.getNodeName()) ||
                RepoMapping.isAssociationElement(element.getNodeName())  ||
                RepoMapping.isScalarElement(element.getNodeName())) {
            element.setDefaultNamespace("AESchema");
        }
    }

    /**
     * Does nothing without a table. An element name with no entry passes a null ordering to
     * reorderElementRecursively.
     */
    protected void reorder(RepoXMLNode element, boolean processChildren)
    {
        String elementName;
        String[] ordering;
        if (map != null) {
            // use mapping table for reordering nodes according to schema
            elementName = element.getNodeName();
            ordering = (String[])map.get(elementName);
            reorderElementRecursively(ordering, element, processChildren);
        }
        
    }
    
    /**
     * Returns null when the field produces no child element, so callers must accept null. The name
     * is interned so that the == comparisons with string literals below match by content.
     */
    protected RepoXMLNode convertStringValue(String nodeName, RepoXMLNode parentNode, String nodeRepoPath, String value)
    {
        RepoXMLNode newNode = null;
        
        if (nodeName != null) {
            nodeName = nodeName.intern();
        }
        
        // "family" goes onto the parent as an attribute, "objectType" is not exported
        if (nodeName == "family") {
            // Example: a family value "x" becomes the attribute family="x" on the parent, and no
            // child is returned.
            parentNode.setAttribute(nodeName, value);
        } else if (nodeName != "objectType") {
            // not to export scalar attributes other than "dataTypeName"
            if (RepoMapping.isScalarElement(parentNode.getNodeName()) &&
                    (nodeName == "type" || nodeName == "dataTypeName")) {
                // export dataTypeName if different from node name
                // do not repeat name
                if (nodeName == "dataTypeName") {
                    // For a scalar parent, only dataTypeName can produce a child, and only when it
                    // differs from the parent's name attribute. Name "int" with value "int" gives
                    // null, while value "i4" gives a dataTypeName child. A "type" field on a
                    // scalar always gives null.
                    String name = (String) parentNode.getAttributeValue("name");
                    if (name != null && value != null && name.intern() != value.intern()) {
                        newNode = new RepoXMLNode(nodeName, value, null, null, null);
                    }
                }
            } else {
                // "rolename" element with lower case r on the node ae:endpoint
                // is exported as "roleName"
                if (parentNode.getNodeName().intern() == "endpoint" && nodeName == "rolename") {
                    // Example: the field "rolename" under an "endpoint" element is emitted as
                    // "roleName"; the same field under any other parent keeps its name.
                    nodeName = "roleName";
                }
                newNode = new RepoXMLNode(nodeName, value, null, null, null);
            }
        }
        return newNode;
    }
    
    /**
     * Builds a child whose text is the referenced name and which carries an isRef attribute and,
     * in some cases, a type attribute. The name is interned so that the == comparisons with
     * literals work.
     */
    protected RepoXMLNode convertGlobalNameValue(String nodeName, RepoXMLNode parentNode, String nodeRepoPath, GlobalName value)
        throws RepoException
    {
        RepoXMLNode newNode;

        if (nodeName != null) {
            nodeName = nodeName.intern();
        }

        // compute attributes
        ArrayList attributes = new ArrayList();

        // check whether the value refers to an object node
        boolean isRef = true;
        try {
            // If isObjectNode throws RepoException, isRef keeps its default of true.
            isRef = isObjectNode(value);
        } catch (RepoException e) {}
            
        attributes.add(new RepoXMLAttribute("isRef", new Boolean(isRef)));

        // Under an ae association path, a "class" field matching the pattern .../endpoint/class is
        // renamed "endpointClass".
        if (nodeName == "class" && nodeRepoPath.startsWith("/tibco/public/association/ae/")) {
            if (RepoMapping.match(nodeRepoPath, "/tibco/public/association/ae/*/endpoint/class")) {
                nodeName = "endpointClass";
            }
        }
        
        String valueString = null;
        // Local references use the plain toString form and the others toString(false). Interning
        // makes the == test against the unauthorized marker below work.
        if (mClient.isLocalRef(value)) {
            valueString = value.toString().intern();
        } else {
            valueString = value.toString(false).intern();
        }

        // unauthorized values are exported as an absolute path
        if (valueString == "NodeUnAuthorizedTosee") {
            // Returned early, so the marker only gets a leading slash and keeps isRef; it never
            // gets the type attribute or the relative-name step.
            newNode = new RepoXMLNode(nodeName, "/" + valueString, attributes, null, null);
            return newNode;
        }
        
        // attribute "type" is added on refSDKLoadUrl and on refSDKType
        // for union and non-array sequence values
        if ((RepoMapping.isPartOfRefSDKLoadUrl(nodeName))
             || (RepoMapping.isPartOfRefSDKType(nodeName) &&
                     (RepoMapping.hasAeUnionPrefix(valueString) ||
                      (RepoMapping.hasAeSequencePrefix(valueString) && !RepoMapping.match(valueString, "*sequence[*]"))))) {
            // type takes value.nameAt(2). It is added for every refSDKLoadUrl field, but for a
            // refSDKType field only when the value has the ae union prefix, or has the ae sequence
            // prefix without matching "*sequence[*]".
            attributes.add(new RepoXMLAttribute("type", value.nameAt(2)));
        }

        // The element text is the reference string passed through RepoMapping.getRelativeName for
        // this field name, not the raw value.
        String valueStringValue = RepoMapping.getRelativeName(valueString, nodeName, true);
        
        newNode = new RepoXMLNode(nodeName, valueStringValue, attributes, null, null);
        return newNode;
    }

}
