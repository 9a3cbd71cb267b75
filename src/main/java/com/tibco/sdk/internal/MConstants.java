package com.tibco.sdk.internal;

/**
 * Provides general constants.
 */
public
interface MConstants {
  
  /**
   * user friendly name of the SDK 
   */
  public static final String SDK_NAME = "TIBCO Adapter SDK for Java";

  /**
   * Short product label, distinct from SDK_NAME, which is the full user-facing name.
   */
  public static final String SDK_ADAPTER = "TIBCO Adapter";

  /**
   * version number
   */         

  public static final String SDK_VERSION = "5.8.0.19";

  /**
   * embedded build number
   */

  public static final String SDK_BUILD   =  "19";

  /**
   * copyright notice
   */
  public static final String SDK_COPYRIGHT = "Copyright 1998-2014 by TIBCO Software Inc.";
              
  /**
   * Key used for the instance identifier; callers elsewhere match on this exact string, so
   * renaming it changes what they find.
   */
  public static final String INSTANCE_ID_TAG = "instanceId";
}
