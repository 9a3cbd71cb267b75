package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

/**
 * This class determines whether a node should be
 * exported during an import/export operation.
 */
public class ExportOptions
{
    /**
     * Return true if the specified node should be substituted.
     */
    public boolean substitute(RepoClient repoClient, RepoNode node) throws RepoException
    {
        return false;
    }

    /**
     * Return true if the specified node should be exported.
     */
    public boolean exportNode(RepoClient repoClient, RepoNode node) throws RepoException
    {
        return true;
    }

    /**
     * Given an object node, return true if the name should
     * be either resolved or added to the list of names to
     * be exported.
     */
    public boolean chaseReference(RepoClient repoClient, RepoObjectNode objectNode, GlobalName reference) throws RepoException
    {
        return true;
    }
}
