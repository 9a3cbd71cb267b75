package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

/**
   A <code>RepoNodeException</code> associated with
   a node that doesn't exist.
 */

public class NodeNotFoundException extends RepoNodeException {

  /**
     Construct a node-not-found exception from the relevant globalname.
     @param name global name of node
   */
	public NodeNotFoundException(GlobalName name) {
		// Message text is derived from the global name only.
		super(name, "node " + name + " does not exist");
	}
}
