/*
 * A RepoException that carries the Node already at the wanted location, so code that catches it
 * can reach that node through getNode rather than through a message.
 */
package com.tibco.repo;

import com.tibco.infra.repository.RepoException;

/** 
 * Internally thrown when a Node already exists at a given location.
 * @exclude
 */
class InternalNodeExistsException extends RepoException {
    
    /**
     * Node that collided at the desired location.
     */
    Node node = null;

    /**
     * Sole constructor takes Node colliding at desired location.
     * 
     * @param aNode The node that is colliding at the location.
     */
  InternalNodeExistsException(Node aNode) {
    super("");
    node = aNode;
  }
    
    /**
     * @return The Node colliding at the desired location.
     */
    public Node getNode() {
        return node;
    }
}
