package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.Version;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoNode;
import com.tibco.xml.adom.Adom;

import java.util.HashMap;

/**
 * Fallback transformer that exports through the converter registered for the node and imports any
 * namespace with the default ADOM converter.
 */
public class SDKDefaultTransformer implements ImportExportTransformer, ImportExportPolicy
{

    public RepoXMLNode pluginExport(RepoClient client, RepoNode node, boolean isDeep, RepoNode[] subnodes)
        throws Exception
    {
        return RepoUtilities.getConverter(node, client).convert(node, isDeep);
    }

    public Object pluginImport(Adom domNode, String namespace) throws Exception
    {
        // always ADOM to repo node regardless of namespace
        ADOM2RepoConverter a2r = new DefaultAdom2RepoConverter();
        // The converter fills this map with the imported directory or association data, and the
        // map itself is what the caller receives.
        HashMap assoc = new HashMap();
        a2r.toDirOrAssoc(domNode, namespace, assoc);
        return assoc;
    }

    // ImportExportTransformer: set context
    public void setContext(String[] ctx)
    {
    }

    // ImportExportTransformer: is this converter compatible
    public boolean isVersionCompatible(Version toCheck)
    {
        // this SDK default converter accepts all versions
        return true;
    }
}
