package com.tibco.infra.repository.importexport;

import java.util.HashMap;

/**
 * Holds the element ordering tables of loaded schemata, keyed by schema id.
 */
public class RepoOrderingTable {

    /**
     * Shared static map that is not synchronised; a later load with the same schema id replaces
     * the earlier table.
     */
    static HashMap namespaceToOrderingMap = new HashMap();


    public static void load(String schemaid) throws ExportFailureException {
        // Builds the ordering table by walking the loaded schema.
        namespaceToOrderingMap.put(schemaid, OrderingTableLoader.walkSchema(SchemaLoader.get(schemaid)));

    }

    /**
     * Returns null for a schema id that has not been loaded.
     */
    public static Object get(String schemaid) {
        return namespaceToOrderingMap.get(schemaid);
    }

}
