package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

/**
   A <code>RepoNodeException</code> associated with
   a node existing already.
 */

public class NodeExistsException extends RepoNodeException {

  /**
     Construct a node-exists exception from the relevant globalname.
     @param name global name of node
   */
  public NodeExistsException(GlobalName name) {
    // The message embeds the name's string form.
    super(name, "node " + name + " already exists");
  }
}
