package com.tibco.infra.repository;

/**
   Object factory for recreating objects from a repository (relative
   to a given tree as the overall context).
 */

public interface ObjectFactory /* mixed-in */ {

  /**
     Signal continue iterating over repository tree.
   */
  public static final int CONTINUE = 1;
  /**
     signal stop iterating over entire repository.
   */
  public static final int STOP_ALL = 2; // stop this "thread" when recursing downward
  /**
     signal stop iterating over presently considered subtree, continuing with others.
   */
  public static final int STOP_BRANCH = 3;

  /**
     Begin a particular traversal of this particular object factory.
     Any other objects reading the repository must block trying to access
     while this object stream is being processed -- the implementation
     must verify this.
   */
  public void beginObjectStream();
  
  /**
     End a particular traversal of this particular object factory.
     Notification to unlock repository.
   */
  public void endObjectStream();
  
  /**
     Notify the factory of the
     traversal of a particular node with a given parent (hence
     path) that it might wish to reconstitute into a copy.
     @param node traversed node
     @return indication whether to stop object recreation, e.g. on success, see constants
   */
  public int objectHere(RepoNode node);

}
