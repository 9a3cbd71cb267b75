package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

/**
   A <code>RepoNodeException</code> associated with
   a node not found that was part of a reference to that node.
   This is a refined form of <code>NodeNotFoundException</code>.
 */

public class NodeRefNotFoundException extends RepoNodeException {

  /**
     Construct a reference-not-found exception from the relevant globalname
     of non-existent node of interest
     @param name global name of node
   */
  public NodeRefNotFoundException(GlobalName name) {
    // Used when a reference target is missing, as distinct from a direct lookup.
    super(name, "invalid reference to nonexistent node " + name);
  }
}
