/*
 * Maps the names "active" and "inactive", compared without case, to shared Integer objects from
 * VALUES, and any other name to the inactive entry. Callers can compare the results by reference
 * because parse only returns elements of VALUES.
 */
package com.tibco.sdk.internal;

public final
class ActivationState {
  
  public static final int ACTIVE = 1;
  public static final int INACTIVE = 2;
  public static final int DEFAULT  = INACTIVE;
  
  /**
   * Slot 0 holds a separate Integer equal to INACTIVE, so the constants 1 and 2 can index VALUES
   * and NAMES directly.
   */
  public static final Integer VALUES[] = { new Integer(ActivationState.DEFAULT),
                                           new Integer(ActivationState.ACTIVE),
                                           new Integer(ActivationState.INACTIVE)
                                         };
  private static String[] NAMES = { "none",
                                    "active",
                                    "inactive"
                                   };

  public static Integer 
  parse(String name) {
    if (name.equalsIgnoreCase(NAMES[ACTIVE]))
      return VALUES[ACTIVE];
    else if (name.equalsIgnoreCase(NAMES[INACTIVE]))
      return VALUES[INACTIVE];
    else
       // return default
      return VALUES[DEFAULT];
  }
}
