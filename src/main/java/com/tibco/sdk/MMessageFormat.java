package com.tibco.sdk;

/** 
 * Defines constants used by other components to indicate message formats.
 **/
public interface MMessageFormat
{
   /**
    * Plain RV wire format.
    **/
   static public final int RV = 1;
   /**
    * ActiveEnterprise RV wire format.
    **/
   static public final int AERV = 2;
   /**
    * XML over JMS wire format.
    **/
   static public final int XMLJMS = 3;
   /**
    * XML over RV wire format.
    **/
   static public final int XMLRV = 4;
   /**
    * User defined format.
    **/
   static public final int CUSTOM = 5;
}
