/*
 * Declares integer codes for the kind of component a stats source tracks, from none to publisher.
 */
package com.tibco.sdk.tools;

public interface StatsSource
{

   public static final int KIND_NONE       = 0;
   public static final int KIND_RPC_SERVER = 1;
   public static final int KIND_RPC_CLIENT = 2;
   public static final int KIND_SUBSCRIBER = 3;
   public static final int KIND_PUBLISHER  = 4;

}
