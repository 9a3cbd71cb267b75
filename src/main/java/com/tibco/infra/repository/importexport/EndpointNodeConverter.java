/*
 * Specializes DefaultConverter for AE endpoint objects. It uses the AEService schema and ordering
 * table, which are loaded once when the class initializes. It records each string element it
 * creates in a per-run list and reshapes string values whose element names carry endpoint meaning.
 * reset must run before convertStringValue reaches its default branch, because the list starts out
 * null.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoNode;
import com.tibco.xml.schema.SmSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EndpointNodeConverter extends DefaultConverter
{
    static SmSchema schema;
    static HashMap map;
    private ArrayList stringTypeNodes;
	static {
		init();
	}

	/**
	 * If either load fails, both statics are set to null, so reorder does nothing and getSchema
	 * returns null.
	 */
	static void init() {
        try {
			schema = SchemaLoader.get("AEService");
			map = loadOrderingTable("AEService");
		} catch (ExportFailureException e) {
        	if (mConverterTrace.on) {
            	mConverterTrace.trace(e.toString());
        		mConverterTrace.trace("element in namespace AEService will not be ordered");
        	}
    		schema = null;
    		map = null;
		}
	}

    public EndpointNodeConverter(RepoClient client)
    {
        super(client);
    }

    protected void reset() {
    	stringTypeNodes = null;
    	stringTypeNodes = new ArrayList();
    }

    protected void reorder(RepoXMLNode element, boolean innerOnly)
    {
        if (map != null) {
            String nodeName = element.getNodeName();
            reorderElement((String[]) map.get(nodeName), element, innerOnly);
        }
    }

    protected ArrayList getStringTypeNodes() {
    	return stringTypeNodes;
    }

    protected SmSchema getSchema() {
    	return schema;
    }


    protected void setNamespaces(RepoXMLNode root, RepoNode repoNode) {
        String nodeName = root.getNodeName();
        // Arrays.binarySearch gives a reliable answer only if NODE_AEENDPOINT is sorted.
        if ((Arrays.binarySearch(NODE_AEENDPOINT, nodeName)>=0)
        		 && RepoMapping.isEndpointElement(root)) {
            root.setDefaultNamespace("AEService");
        }
    }

    protected RepoXMLNode convertStringValue(String elementName,
            RepoXMLNode repoXMLNode, String name, String value)
{
String nodeName = repoXMLNode.getNodeName();
RepoXMLNode result = null;

// Both names are interned so the == comparisons with literals below compare contents; a null name
// stays null and matches no branch.
if (elementName != null) elementName = elementName.intern();
if (nodeName != null) nodeName = nodeName.intern();

if (elementName == "role")
{
if (nodeName == "endpoint")
{
// A role value renames the parent endpoint node, so Publisher makes it publisher. No child element
// is created and null is returned, which also happens when the parent is not endpoint.
repoXMLNode.setNodeName(value.toLowerCase());
}
}
else if (elementName == "objectType" &&
RepoMapping.isPartOfAeEndpoint(nodeName))
{
// objectType becomes an attribute of the parent. The parent is renamed when it is endpoint or the
// value starts with endpoint.JMS, and null is returned.
repoXMLNode.setAttribute("objectType", value);
if (nodeName == "endpoint" ||
(value != null && value.startsWith("endpoint.JMS")))
{
repoXMLNode.setNodeName(
RepoMapping.getEndpointElementName(value));
}
}
else if (elementName == "destinationType")
{
// destinationType is not exported
return result;
}
else
{
// process other endpoint elements
if (elementName == "wireformat")
{
elementName = "wireFormat";
}
result = new RepoXMLNode(elementName, value, null, null, null);
stringTypeNodes.add(result);
}
return result;
}
}
