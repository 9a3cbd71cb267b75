package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.Version;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoNode;
import com.tibco.xml.adom.Adom;

/**
 * ImportExportTransformer, specify the plug-ins transformer to transform data during
 * import/export, XML format or Repository format can be converted.
 */
public interface ImportExportTransformer {

    /**
     * Plug in method for export
     */
    RepoXMLNode pluginExport(RepoClient client, RepoNode begin, boolean deep,
            RepoNode[] deps) throws Exception;

    /**
     * Plug in method for import
     */
    java.lang.Object pluginImport(Adom doc, String ns) throws Exception;


    /**
     * Store the string name and value in the context inside the
     * transformer. It's up to the transformer to determine what to do with
     * the values.
     *
     * @param contextValues String[] keyvalue pair with key followed by value
     */
    void setContext(String[] contextValues);

    /**
     * Reports whether this transformer can handle data of the given version.
     */
    boolean isVersionCompatible(Version version);
}
