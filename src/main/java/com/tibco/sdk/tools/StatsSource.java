package com.tibco.sdk.tools;

public interface StatsSource
{

   /**
    * Kind codes shared by implementers, numbered 0 to 4.
    */
   public static final int KIND_NONE       = 0;
   public static final int KIND_ONE        = 1;
   public static final int KIND_TWO        = 2;
   public static final int KIND_THREE      = 3;
   public static final int KIND_FOUR       = 4;

}
