package com.tibco.infra.repository;

/**
   Exception to signal operation failure; for instance
   couldn't attach node to a repository because of some resource problem
   or the like (not client-hierarchy wrong permissions or the like).

 */

public class OperationFailedException extends RepoException {

  /**
     Create a new OperationFailedException with given diagnostic info string
     @param msg message
   */
  public OperationFailedException(String msg) {
    // Covers resource-type failures; permission refusals use NotAllowedException.
    super(msg);
  }

  /**
   * Keeps the underlying cause chained for diagnosis.
   */
  public OperationFailedException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
