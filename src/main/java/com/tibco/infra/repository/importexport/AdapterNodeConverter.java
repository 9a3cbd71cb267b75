/*
 * Adjusts adapter repository nodes while they are converted to XML. It gives custom adapters
 * readable names, assigns the AESDK or a customer namespace, and reorders child elements by
 * ordering tables. It also records the string-valued nodes it creates. Class loading reads the
 * customer namespace pairs from namespace.ini and then the AESDK schema and ordering table, and
 * all instances share these. Each instance keeps its own list of string nodes, which reset()
 * replaces.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoNode;
import com.tibco.xml.schema.SmSchema;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class AdapterNodeConverter extends DefaultConverter {
    /**
     * Fallback for SORTED_ADAPTER_ELEMENTS, already in the order Arrays.sort would give.
     */
    static final String NODE_ADAPTER_STANDARD[] = {"deployment", "hawk", "instanceId", "metadata", "plugins", "reporting", "startup", "timers", "txControls"};
    /**
     * Rows of {key, value-or-null} read from namespace.ini. The field stays null when that file is
     * missing or has no non-empty keys.
     */
    static String customerNameSpace[][] = null;
    static String SORTED_ADAPTER_ELEMENTS[];
    static HashMap map = null;
    static HashMap custMap = null;
    static SmSchema schema = null;

    static {
        // Both run once per class load, namespaces first. A failure in either is traced, not
        // thrown.
        registerCustomerNamespace();
        init();
    }

    static void registerCustomerNamespace() {
        Properties pp = null;
        int length = 0;
        try {
            // A missing or unreadable namespace.ini is only traced, and customerNameSpace stays
            // null.
            FileInputStream in = new FileInputStream(SchemaLoader.POLICY_SCHEMAS_LOCATION + SchemaLoader.SLASH + "namespace.ini");
            pp = new Properties();
            pp.load(in);
        } catch (IOException ex) {
            if (mConverterTrace.on) mConverterTrace.trace("No namespace.ini in directory " + SchemaLoader.POLICY_SCHEMAS_LOCATION);
        }
        // Two passes: the first counts non-empty keys to size the array, and the second fills it.
        // For example, "a=b" and "c=" give {{"a","b"},{"c",null}}. A line with an empty key is
        // skipped in both passes, so the counts agree.
        if (pp != null) { //1st to count the number of ns entries
            Enumeration en = pp.propertyNames();
            String key = null;
            String value = null;
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                if (key.length() > 0)
                    length++;
            }
            if (length > 0) {
                value = null;
                int i = 0;
                customerNameSpace = new String[length][2];
                en = pp.propertyNames();
                for (; en.hasMoreElements(); ) {
                    key = (String)en.nextElement();
                    if (key.length() > 0) { //register now:
                        value = pp.getProperty(key);
                        customerNameSpace[i][0] = key.intern();
                        // An empty value is stored as null; keys and values are interned.
                        customerNameSpace[i][1] = (value.length() > 0)? value.intern() : null;
                        i++;
                    }
                }
            }
        }
    }

    /**
     * On failure the schema and the map are both null, so AESDK ordering is switched off.
     */
    static void init() {
        try {
            schema = SchemaLoader.get("AESDK");
            map = loadOrderingTable("AESDK");
            if (map != null) {
            	String ss[] = (String[]) map.get("adapter");
            	
            	if (ss != null) {
                	// Sorts a copy, so the "adapter" array in map keeps its table order for
                	// reorder().
                	SORTED_ADAPTER_ELEMENTS = new String[ss.length];
                	
	                for (int i = 0; i < SORTED_ADAPTER_ELEMENTS.length; ++i)
	                	SORTED_ADAPTER_ELEMENTS[i] = ss[i];
	                Arrays.sort(SORTED_ADAPTER_ELEMENTS);
            	}
            }
        } catch (ExportFailureException ex) {
            if (mConverterTrace.on) {
                mConverterTrace.trace(ex.toString());
                mConverterTrace.trace("element in namespace AESDK will not be ordered");
            }
            
            schema = null;
            map = null;
        }
        
        // Reached when the table failed to load, is null, or has no "adapter" entry.
        if (SORTED_ADAPTER_ELEMENTS == null) {
            SORTED_ADAPTER_ELEMENTS = NODE_ADAPTER_STANDARD;
        }
    }

    private ArrayList stringNodes;

    public AdapterNodeConverter(RepoClient client) {
        super(client);
    }

    /**
     * Must run before convertStringValue, which adds to this list and would fail on a null list.
     */
    protected void reset() {
        stringNodes = null;
        stringNodes = new ArrayList();
    }

    protected void wrapNode(RepoXMLNode xmlNode, RepoNode repoNode) {
        if (isCustomAdapter(xmlNode)) {
            xmlNode.setNodeName(repoNode.getRelativeName()); //a pretty name (rather than a native name)
        }
    }

    protected void setNamespaces(RepoXMLNode xmlNode, RepoNode repoNode){
        boolean setNS = false;
        // Only adapter elements get AESDK. Each non-standard child gets its own resolved
        // namespace, and the adapter gets one too if at least one such child exists.
        if (RepoMapping.isAdapterElement(xmlNode)) {
            xmlNode.setDefaultNamespace("AESDK");

            // check child nodes of a custom adapter:
            // children that are not standard adapter elements get the
            // application namespace resolved from the repository node
            Iterator it = xmlNode.getChildNodes();
            while (it.hasNext()) {
                RepoXMLNode child = (RepoXMLNode) it.next();
                if (!RepoMapping.isAdapterStandardName(child)) { //has customers' stuff
                    setNS = true;
                    child.setAppNamespace(resolveNamespace(xmlNode,repoNode));
                }
            }
        }

        if(setNS){ // not need to set NS if it's a standard adapter name(AESDK NS)
          /*is custom*/ xmlNode.setAppNamespace(resolveNamespace(xmlNode, repoNode));
        }
    }

    protected void reorder(RepoXMLNode node, boolean isRecursive) {
        // custMap is loaded for each call. A node in genericAdapter or with no namespace, or whose
        // table fails to load, is therefore ordered by the AESDK table only.
        HashMap custMap = null;
        // The != test is reliable because intern() returns the same instance as the interned
        // literal.
        if (node.getAppNamespace() != null && node.getAppNamespace().intern() != "genericAdapter") { // non AESDK
            try {
                custMap = loadOrderingTable(node.getAppNamespace());
            } catch (ExportFailureException ex) {
                if (mConverterTrace.on) {
                    mConverterTrace.trace(ex.toString());
                    mConverterTrace.trace("element in namespace "+node.getAppNamespace()+" will not be ordered");
                }
            }
        }

        String []order = null;
        String name = node.getNodeName();
        // 1st to look for ordering in user defined schema
        if (custMap != null) {
            order = (String[]) custMap.get(name);
        }
        // then fall back to the AESDK ordering
        if (map != null && order == null) {
            order = (String[]) map.get(name);
        }
        reorderElementRecursively(order, node, isRecursive);
    }

    protected RepoXMLNode convertStringValue(String name, RepoXMLNode value, String ns, String qualifiedName) {
        // For controlType inside txControlPool, the value node itself is renamed and null is
        // returned, so no child node is created.
        if (value.getNodeName().intern() == "txControlPool" && name.intern() == "controlType"){
            // "Origin Async" => <originAsyncControl></originAsyncControl>
            value.setNodeName(RepoMapping.getTxControlElementName(qualifiedName));
            return null;
        }
        // Every other string value becomes a new node and is recorded for getStringTypeNodes.
        RepoXMLNode newv = new RepoXMLNode(name, qualifiedName, null, null, null);
        stringNodes.add(newv);
        return newv;
    }

    protected ArrayList getStringTypeNodes() {
        return stringNodes;
    }

    protected SmSchema getSchema(){
        // Returns the shared AESDK schema, which is null if it failed to load.
        return this.schema;
    }


    private boolean isCustomAdapter (RepoXMLNode root) {
        boolean trustme = false;
        // Only an element named adapter qualifies, and only its first child is checked.
        if (null == root || root.getNodeName().intern() != "adapter")
            return trustme;

        RepoXMLNode child = root.getFirstChild();
        trustme = (child == null || !RepoMapping.isAdapterStandardName(child));
        return trustme;
    }

    private String resolveNamespace(RepoXMLNode xmlNode, RepoNode repoNode) {
        String nsPath = repoNode.getName().toString();
        String namespace = null;

        if (nsPath != null) {
            if(customerNameSpace!= null) {
                    // When namespace.ini supplied entries, they replace APP_NAMESPACE entirely
                    // rather than adding to it. Only paths under /tibco/private/adapter/ are
                    // looked up.
                    if (nsPath.startsWith("/tibco/private/adapter/"))
                    namespace = RepoMapping.searchByPattern(customerNameSpace, nsPath);
            }else{
                if (nsPath.startsWith("/tibco/private/adapter/"))
                    namespace = RepoMapping.searchByPattern(APP_NAMESPACE, nsPath);
            }
        }
        // Any path that is outside the prefix or finds no match defaults to genericAdapter.
        return (namespace == null)? "genericAdapter" : namespace;
    }

}
