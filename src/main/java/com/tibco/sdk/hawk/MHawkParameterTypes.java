package com.tibco.sdk.hawk;

/**
 * Type codes of microagent method parameters.
 */

public interface MHawkParameterTypes
{
  /**
   * These codes are passed to MHawkParameter, for example 4 by MHawkLongParameter.
   */
  static final int TYPE_UNDEFINED = 0;
  static final int TYPE_STRING = 1;
  static final int TYPE_INTEGER = 2;
  static final int TYPE_DOUBLE = 3;
  static final int TYPE_LONG = 4;
}
