package com.tibco.sdk.hawk;

/**
 * This is an internal interface used by MHawkMicroAgent. It contains
 * the AMI subjects and the names of the system methods of each microagent.
 */

interface MHawkSystemMethodNames
{
  // AMI subjects
  final static String AMI_START_SUBJECT = "_LOCAL._HAWK.AMI.START";
  /**
   * START, STOP, INFO and DISCOVERY are the fixed AMI subjects; changing them breaks
   * interoperability with Hawk.
   */
  final static String AMI_STOP_SUBJECT = "_LOCAL._HAWK.AMI.STOP";

  final static String AMI_INFO_SUBJECT = "_LOCAL._HAWK.AMI.INFO";
  final static String AMI_DISCOVERY_SUBJECT = "_LOCAL._HAWK.AMI.DISCOVERY";

  // System method names
  final static String DESCRIBE_METHODS_NAME = "_describeMethods";
  /**
   * Request NAME values starting with an underscore are checked against these names before any
   * user method.
   */
  final static String HEARTBEAT_NAME = "_heartbeat";
  final static String START_REPEATING_NAME = "_startRepeatingMethod";
  final static String STOP_REPEATING_NAME = "_stopRepeatingMethod";
  final static String START_ASYNC_NAME = "_startAsyncMethod";
}
