package com.tibco.infra.repository;

/**
 *  Something is not allowed on a node which is refered by other instance
 */
public class NotAllowedOnRemoteRefException extends NotAllowedException {

  /**
   * Create a new NotAllowedOnRemoteRefException with given diagnostic info string
   * @param msg message
   */
  public NotAllowedOnRemoteRefException(String msg) {
    // Takes a caller-supplied message; the no-argument form below gives a fixed default.
    super(msg);
  }

  /**
   * Create a new NotAllowedOnRemoteRefException with a deffault error message
   */
  public NotAllowedOnRemoteRefException() {
    // Default message for an operation on a node that lives in another instance.
    super("This operation can not be performed on the node existing in the different instance.");
  }

}
