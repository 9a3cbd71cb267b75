package com.tibco.pof.admindomain;

import com.tibco.pof.entity.EntityRuntimeException;

/**
 * An exception to wrap fault tolerance errors
 */
public class FaultToleranceException extends EntityRuntimeException {
  /**
   * Constructor.
   * @param exception The exception
   */
  public FaultToleranceException(Exception exception) {
    // Carries only the wrapped exception's toString text as the message argument, so its stack
    // trace is not kept as a cause.
    super("POF-12046", 
        new String[] { exception.toString() }); 
  }
}
