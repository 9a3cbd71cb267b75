package com.tibco.infra.repository;

/**
   MasterServer-specific version of <code>OperationFailedException</code>,
   specific to operations meant to be executed on the <code>MasterServer</code>.
 */

public class MasterServerNotAvailableException extends OperationFailedException {

  /**
   * Thrown in place of OperationFailedException when the master server cannot be reached.
   */
  public MasterServerNotAvailableException(String msg) {
    super(msg);
  }

}
