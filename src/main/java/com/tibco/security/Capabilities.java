/*
 * Holds capability bits in the long mFlags. Bits 0 to 7 cover authentication and authorization
 * modes, bits 8 and 9 cover message encryption and signing, and clear zeroes them all.
 */
package com.tibco.security;

public class Capabilities {
  public static final int AUTHENTICATE_YESNO = (1<<0);
  public static final int AUTHENTICATE_ENCR = (1<<1);
  public static final int AUTHENTICATE_SIGN = (1<<2);
  public static final int AUTHENTICATE_ADDINFO = (1<<3);
  public static final int AUTHORIZE_YESNO = (1<<4);
  public static final int AUTHORIZE_ENCR = (1<<5);
  public static final int AUTHORIZE_SIGN = (1<<6);
  public static final int AUTHORIZE_ADDINFO = (1<<7);
  public static final int MESSAGE_ENCR = (1<<8);
  public static final int MESSAGE_SIGN = (1<<9);


  public long mFlags;

  public void clear() {
    mFlags=0;
  }


}
