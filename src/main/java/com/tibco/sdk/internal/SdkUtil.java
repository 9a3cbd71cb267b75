package com.tibco.sdk.internal;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.util.Random;

public final
class SdkUtil {

  static double SCALE = 1000.0;
  static char   PATH_SEPARATOR = '/';
  static int    NO_INDEX = -1;
  static Random random = new Random();

  // for the protocol name:
  public static final String RVA_TYPE = "RVA";
  public static final String RV_TYPE = "RV";
  public static final String RVCM_TYPE = "RVCM";
  public static final String RVCMQ_TYPE = "RVCMQ";
  public static final String PROCESS_TYPE = "PROCESS";
  public static final String UNKNOWN_TYPE = "UNKNOWN";

  // for the jms mode:
  public static final String JMS_RELIABLE = "JMS RELIABLE";
  public static final String JMS_PERSIST = "JMS PERSIST";

  // for data format:
  public static final String AERVMSG_FORMAT = "aervmsg";
  public static final String RVMSG_FORMAT = "rvmsg";
  public static final String AEXML_FORMAT = "aexml";

  /**
   * Zero or negative millis fall back to dflt; 2500 gives 2.5.
   */
  public static
  double toSecondsOr(long millis, double dflt) {
    return (millis > 0 ? (millis / SCALE) : dflt);
  }
  
  public static
  double toSeconds(long millis) {
    return (millis / SCALE);
  }
  
  /**
   * The cast truncates toward zero: 1.2345 seconds gives 1234, and results beyond the int range
   * clamp to its limits.
   */
  public static
  int toMillisInt(double seconds) {
    return (int)(seconds * SCALE);
  }

  public static
  long toMillisLong(double seconds) {
    return (long)(seconds * SCALE);
  }

  public static
  long toMillisLongOr(double seconds, long dflt) {
    return (seconds > 0 ? (long)(seconds * SCALE) : dflt);
  }

  public static
  double toSecondsDouble(long l) {
    return (l / 1e3);
  }


  /**
   * Null gives "", a string without '/' comes back whole; "a/b/c" gives "c", and a trailing slash
   * gives "".
   */
  public static
  String afterLastSeparator(String s) {
    if (s == null) {
      return "";
    }
    int index = s.lastIndexOf(PATH_SEPARATOR);
    if (index == NO_INDEX) {
      return s;
    }
    return s.substring(index + 1);
  }


  /**
   * Null or a string without '/' gives ""; "a/b/c" gives "a/b", and "/x" gives "".
   */
  public static
  String beforeLastSeparator(String s) {
    if (s == null) {
      return "";
    }
    int index = s.lastIndexOf(PATH_SEPARATOR);
    if (index == NO_INDEX) {
      return "";
    }
    return s.substring(0, index);
  }

/**
 * Codes 0 to 4 have names here, but isValidProtocol accepts only 1 to 4.
 */
public static
String protocolName(int protocol) {
  switch (protocol) {
    case 0:
      return RVA_TYPE;
    case 1 : return RV_TYPE;
    case 2 : return RVCM_TYPE;
    case 3 : return RVCMQ_TYPE;
    case 4 : return PROCESS_TYPE;
    default:
      return UNKNOWN_TYPE;
  }
}

/**
 * Returns the name of the given JMS mode.
 *
 * @param mode The JMS mode code.
 */
public static
    String jmsModeName( int mode )
{
    switch( mode )
    {
        case 1:
            return JMS_RELIABLE;

        case 2:
            return JMS_PERSIST;

        default:
            return UNKNOWN_TYPE;
    }
}

/**
 * Returns a randomly generated number as string. 
 */
 public static synchronized  
 String nextRandomId() {
    // Can yield negative ids such as "-42", since nextInt covers the whole int range.
    return Integer.toString(random.nextInt());
   }


  public static
  boolean isValidProtocol(int protocol) {
    switch (protocol) {
      case 1:
      case 2:
      case 3:
      case 4:
        return true;

      default:
        return false;
    }
  }

  /**
   * Matching ignores case, and any unmatched name falls back to 2, the same code as aervmsg; a
   * null name throws NullPointerException.
   */
  public static
  int formatFromName(String name) {
    if(name.equalsIgnoreCase(SdkUtil.AERVMSG_FORMAT))
      return 2;
    else if(name.equalsIgnoreCase(SdkUtil.RVMSG_FORMAT))
      return 1;
    else if(name.equalsIgnoreCase(SdkUtil.AEXML_FORMAT))
      return 4;
    else // default is aervmsg:
      return 2;
  }



  /**
   * The tree must carry a class registry, otherwise MException AESDKJ-0419 is thrown; the
   * registry's data factory wraps the tree and serializes it.
   */
  public static
  MTree serializeTree(MTree tree, int format) throws MException {

    MClassRegistry registry = tree.getClassRegistry();
    if (registry == null)
      throw new MException("AESDKJ-0419", "");

    return registry.getDataFactory().newData(tree).serialize(format);

  }

  /**
   * Application info entries are numbered 1 to count inclusive, each stored as field "^i^" with
   * field id i, so the second becomes "^2^".
   */
  public static
  TibrvMsg toTibrvMsg(MTrackingInfo ti) throws TibrvException {
    TibrvMsg msg = new TibrvMsg();
    msg.add("^id^", ti.getTrackingId());
    int count = ti.getApplicationInfoCount();
    for (int i=1; i<=count; i++) {
      // each application info entry gets its own indexed field
      String fname = "^"+i+"^";
      msg.add(fname, ti.getApplicationInfo(i), (short) 8, i);
    }
    return msg;
  }

  /**
   * Null and values without the "#!" marker come back unchanged; a failed decryption is rethrown
   * as MNestedException AESDKJ-0514.
   */
  public static String decryptIfEncrypted(String rawValue)
          throws MException
  {
  //if its value has "#!" at the beginning, we decrypt it
    if (rawValue != null && rawValue.startsWith("#!")) {
      try {
        return new String(ObfuscationEngine.decrypt(rawValue));
      }
      catch (AXSecurityException e) {
        throw new MNestedException("AESDKJ-0514", e);
      }
    }
  return rawValue;
}

  private static final String FILE_URL_PREFIX = "file://";
  private static final int FILE_PREFIX_LENGTH = FILE_URL_PREFIX.length();

  public static String stripFilePrefix(String filename) {
    if (filename != null && filename.startsWith(FILE_URL_PREFIX))
      {
        return filename.substring(FILE_PREFIX_LENGTH, filename.length());
      }
    return filename;
  }

}
