package com.tibco.pof.log;

import com.tibco.sdk.tools.MTrace;

/**
 * Supplies a logger and tells whether it is configured.
 */
public interface LoggerProvider {
  /**
   * returns true iff the logger is configured
   */
  public boolean isLoggerConfigured ();
  /**
   * get the configured logger
   * @return MTrace
   */
  public MTrace getLogger();
}
