/*
 * Converts repository nodes of the AEService session kind on top of DefaultConverter. It puts
 * listed element names in the AEService namespace and reorders children by a table loaded once at
 * class load. An objectType value on a session element becomes the element's name.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoNode;

import java.util.Arrays;
import java.util.HashMap;

public class SessionNodeConverter extends DefaultConverter
{
	/**
	 * Ordering table keyed by node name. It is null when loading failed, which is traced only if
	 * tracing is on, and reorder then does nothing.
	 */
	static HashMap map = null;

	static {
        init();
	}

    static void init() {
        try {
            map = loadOrderingTable("AEService");
        }
        catch (ExportFailureException efe) {
            if (mConverterTrace.on) {
                mConverterTrace.trace(efe.toString());
                mConverterTrace.trace("element in namespace AEService will not be ordered");
            }
            map = null;
        }
    }

    public SessionNodeConverter( RepoClient repo )
    {
        super(repo);
    }

    @Override
    protected void setNamespaces(RepoXMLNode fileNode, RepoNode currentNode)
    {
        // Arrays.binarySearch gives a meaningful result only if NODE_AESESSION is sorted.
        if (Arrays.binarySearch(NODE_AESESSION, fileNode.getNodeName()) >= 0)
              fileNode.setDefaultNamespace("AEService");
        
    }

    @Override
    protected void reorder(RepoXMLNode parent, boolean isV0)
    {
		if (map != null) {
			String nodename = parent.getNodeName();
			String[] current = (String[]) map.get(nodename);
			reorderElement(current, parent, isV0);
		}
        
    }

    @Override
    protected RepoXMLNode convertStringValue(String name, RepoXMLNode type, String namespace, String value)
    {
        // Interning lets == compare against the literal. An objectType value on a session element
        // renames that element and is kept as its attribute, and the null return means no child
        // node is made for it.
        if (name != null) name = name.intern();
        if (RepoMapping.isSessionElement(type.getNodeName()) && name == "objectType")
        {
            type.setNodeName(RepoMapping.getSessionElementName(value));
            type.setAttribute("objectType", value);
            return null;
        }

        return new RepoXMLNode(name, value, null, null, null );
    }
}
