/*
 * Adapts the default repository-to-XML conversion to MessageBroker data. At class load it reads
 * the MessageBroker ordering table and the isFullnameOn property. For each node it gives the
 * sessions, templates, config and transformation elements the MessageBroker default namespace and
 * reorders children by the table. It also shortens exported names by removing the private
 * MessageBroker prefixes.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoNode;

import java.util.HashMap;

public class MBNodeConverter extends DefaultConverter {
    /**
     * Maps an element name to the String[] order of its children. It is null when the table fails
     * to load, and reorder then does nothing.
     */
    static HashMap map;

    /**
     * Set from the system property isFullnameOn; when true, full names are
     * kept instead of names relative to the MessageBroker private area.
     */
    private static boolean fullNameOn;

    static {
        init();

        fullNameOn = System.getProperty("isFullnameOn", "false").equals("true");
    }

    static void init() {
        try {
            MBNodeConverter.map = DefaultConverter
                .loadOrderingTable("MessageBroker");
        } catch (ExportFailureException e) {
            if (mConverterTrace.on) {
                mConverterTrace.trace(e.toString());
                mConverterTrace.trace(
                    "element in namespace MessageBroker will not be ordered");
            }
            MBNodeConverter.map = null;
        }
    }

    public MBNodeConverter(RepoClient client) {
        super(client);
    }

    protected void wrapNode(RepoXMLNode importXMLTree, RepoNode rootNode) {
        RepoMapping.resetRootNodeName(importXMLTree, rootNode);
    }

    protected void setNamespaces(RepoXMLNode node, RepoNode rnode) {
        // Interned so that the == comparisons with string literals match by content.
        String name = node.getNodeName().intern();

        if ((name == "sessions") || (name == "templates") ||
                (name == "config") || (name == "transformation")) {
            node.setDefaultNamespace("MessageBroker");
        }
    }

    protected void reorder(RepoXMLNode node, boolean exportingSingle) {
        if (MBNodeConverter.map != null) {
            String name = node.getNodeName();

            reorderElement((String[]) MBNodeConverter.map.get(name), node,
                           exportingSingle);
        }
    }

    /**
     * Unless full names are requested, strips the MessageBroker private
     * prefix from the name.
     */
    protected String getRelativeName(String rootName, String currentName,
                                     boolean isFullname) {
        // The longer prefixes are tested before /tibco/private/mb/, which begins all of them. For
        // example, /tibco/private/mb/templates/plugin/p1 gives p1, whereas testing the other way
        // round would give templates/plugin/p1. A name outside these areas is returned whole.
        if (RepoExport.getFullname() || fullNameOn) { // keep full name 
            return rootName;
        } else if (rootName.startsWith("/tibco/private/mb/config/")) {
            return rootName.substring("/tibco/private/mb/config/"
                                      .length());
        } else if (rootName.startsWith(
                "/tibco/private/mb/templates/function/")) {
            return rootName.substring(
                      "/tibco/private/mb/templates/function/".length());
        } else if (rootName.startsWith(
                "/tibco/private/mb/templates/plugin/")) {
            return rootName.substring(
                      "/tibco/private/mb/templates/plugin/".length());
        } else if (rootName.startsWith(
                "/tibco/private/mb/")) {
            return rootName.substring(
                      "/tibco/private/mb/".length());
        } else {
            return rootName;
        }
    }
}
