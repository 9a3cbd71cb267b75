/*
 * Keeps a static, lazily created table of repository messages keyed by the string form of a
 * RepoMsgNode, filled from resource bundles when the class loads and later by addResourceBundle or
 * addMessage. Each lookup builds a probe node from the code with a null value and looks up its
 * toString() form in that table. The getMessage overloads fetch the raw text, substitute %1..%n
 * placeholders in order, then pass the result once through decorateMessage, which reads the shared
 * detailed-format flag. Unregistered codes come back unchanged, and a null code gives an empty
 * string.
 */
package com.tibco.repo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class RepoMessageBundle {

  /**
   * Maps each registered resource name to its bundle, so the same name is loaded only once;
   * created with capacity 5 on first registration.
   */
  static Hashtable resourceRegistry = null;

  /**
   * Message table from node key string to RepoMsgNode; stays null if the static load fails and
   * nothing else has been added yet.
   */
  static Hashtable localString = null;

  /**
   * Global switch read by decorateMessage on every formatted lookup; it affects all callers at
   * once.
   */
  static boolean mIsDetailedMessage = false;

  static {
    /** Look for all repository error code and message. */
    try {
      // Runs once at class load; a missing bundle or any other Throwable is only logged, so the
      // class still loads but may have no messages.
      addResourceBundle("AEREPO", "com.tibco.repo.RepoMessage");
    } catch (Throwable e) {
      RepoLog.error("Can not read a repository message resource file : "
          + e.getMessage());
    }
  }

  /** Is Repository error code */
  public static boolean isValidMessage(String errorCode) {
    if (localString == null) {
      return false;
    }
    if (errorCode == null || errorCode.trim().length() == 0) {
      return false;
    }
    // Looks up the raw code rather than the probe node's toString() form used by the other
    // lookups.
    return localString.get(errorCode) != null;
  }

  /** Get subsystem of a given repository error code. */
  public static String getSubsystem(String errorCode) {
    if (errorCode == null) {
      return "";
    }
    // Lazy creation means lookups before any registration find nothing instead of failing.
    if (localString == null) {
      localString = new Hashtable();
    }
    // The probe node carries no message; it exists only to produce the same key string that was
    // used when the matching node was stored.
    RepoMsgNode key = new RepoMsgNode(errorCode, null);
    RepoMsgNode node = (RepoMsgNode) localString.get(key.toString());
    return node == null ? "" : node.getSubsystem();
  }

  /** Get the registered error code for the given code. */
  public static String getErrorCode(String errorCode) {
    if (errorCode == null) {
      return "";
    }
    if (localString == null) {
      localString = new Hashtable();
    }
    RepoMsgNode key = new RepoMsgNode(errorCode, null);
    // An unregistered code is returned as given, so callers always get a non-null code to print.
    if (localString.get(key.toString()) == null) {
      return errorCode;
    }
    return ((RepoMsgNode) localString.get(key.toString())).getErrorCode();
  }

  public static String getMessage(String messageCode) {
    if (messageCode == null) {
      return "";
    }
    if (localString == null) {
      localString = new Hashtable();
    }
    RepoMsgNode key = new RepoMsgNode(messageCode, null);
    if (localString.get(key.toString()) == null) {
      return messageCode;
    }
    String message = ((RepoMsgNode) localString.get(key.toString()))
        .getMessage();
    // Only this overload and the parameterized ones decorate; getRawMessage returns the stored
    // text untouched.
    return decorateMessage(messageCode, message);
  }

  public static String getRawMessage(String messageCode) {
    if (messageCode == null) {
      return "";
    }
    if (localString == null) {
      localString = new Hashtable();
    }
    RepoMsgNode key = new RepoMsgNode(messageCode, null);
    if (localString.get(key.toString()) == null) {
      return messageCode;
    }
    // Used by the parameterized overloads so that decoration is applied once, after substitution,
    // and not before it.
    return ((RepoMsgNode) localString.get(key.toString())).getMessage();
  }

  /** Replaces the first occurrence of a two-character placeholder. */
  private static String substitutePlaceholder(String orginal, String old,
      Object replaceWith) {
    String value = orginal;
    String newValue = value;
    // Only the first match is replaced; a second "%1" in the text stays as it is.
    int propIndex_ = value.indexOf(old);
    if (propIndex_ >= 0) {
      // The offset +2 skips exactly the two placeholder characters, e.g. "File %1 missing" with
      // "a.txt" gives "File a.txt missing"; the value is joined with string concatenation, so a
      // null becomes "null".
      newValue = value.substring(0, propIndex_) + replaceWith
          + value.substring(propIndex_ + 2);
    }
    return newValue;
  }

  public static String getMessage(String messageCode, Object[] values) {
    String actualMessage = getRawMessage(messageCode);
    // Placeholders are numbered from 1, so values[0] fills %1; the array must be non-null, and an
    // empty array leaves the text unchanged.
    for (int i = 1; i <= values.length; i++) {
      Object replaceWith = values[i - 1];
      // Substitution runs in index order on the growing result, so a value that itself contains
      // "%2" is replaced by the next step.
      actualMessage = substitutePlaceholder(actualMessage, "%" + i, replaceWith);
    }
    return decorateMessage(messageCode, actualMessage);
  }

  private static String decorateMessage(String messageCode, String actualMessage) {
    // Detailed form is "role [category] code text", e.g. role R, category C, code X1 and text m
    // give "R [C] X1 m"; an unregistered code gives " [] X1 m" because getRole and getCategory
    // return "".
    if (mIsDetailedMessage) {
      String errorCode = getErrorCode(messageCode);
      String decoratedMessage = getRole(errorCode) + " ["
          + getCategory(errorCode) + "] " + errorCode + " " + actualMessage;
      return decoratedMessage;
    } else {
      return actualMessage;
    }
  }

  public static void enableDetailedMessageFormat(boolean enabled) {
    // The flag is static, so enabling it changes the output for every caller in the process.
    mIsDetailedMessage = enabled;
  }

  public static String getMessage(String messageCode, Object m1) {
    String actualMessage = getRawMessage(messageCode);
    // Fixed-arity overloads repeat the array version's steps; each replaces %1 up to its own count
    // and leaves higher placeholders in the text.
    actualMessage = substitutePlaceholder(actualMessage, "%1", m1);
    return decorateMessage(messageCode, actualMessage);
  }

  public static String getMessage(String messageCode, Object m1, Object m2) {
    String actualMessage = getRawMessage(messageCode);
    actualMessage = substitutePlaceholder(actualMessage, "%1", m1);
    actualMessage = substitutePlaceholder(actualMessage, "%2", m2);
    return decorateMessage(messageCode, actualMessage);
  }

  public static String getMessage(String messageCode, Object m1, Object m2,
      Object m3) {
    String actualMessage = getRawMessage(messageCode);
    actualMessage = substitutePlaceholder(actualMessage, "%1", m1);
    actualMessage = substitutePlaceholder(actualMessage, "%2", m2);
    actualMessage = substitutePlaceholder(actualMessage, "%3", m3);
    return decorateMessage(messageCode, actualMessage);
  }

  public static String getMessage(String messageCode, Object m1, Object m2,
      Object m3, Object m4) {
    String actualMessage = getRawMessage(messageCode);
    actualMessage = substitutePlaceholder(actualMessage, "%1", m1);
    actualMessage = substitutePlaceholder(actualMessage, "%2", m2);
    actualMessage = substitutePlaceholder(actualMessage, "%3", m3);
    actualMessage = substitutePlaceholder(actualMessage, "%4", m4);
    return decorateMessage(messageCode, actualMessage);
  }

  public static String getMessage(String messageCode, Object m1, Object m2,
      Object m3, Object m4, Object m5) {
    String actualMessage = getRawMessage(messageCode);
    actualMessage = substitutePlaceholder(actualMessage, "%1", m1);
    actualMessage = substitutePlaceholder(actualMessage, "%2", m2);
    actualMessage = substitutePlaceholder(actualMessage, "%3", m3);
    actualMessage = substitutePlaceholder(actualMessage, "%4", m4);
    actualMessage = substitutePlaceholder(actualMessage, "%5", m5);
    return decorateMessage(messageCode, actualMessage);
  }

  public static String getMessage(String messageCode, Object m1, Object m2,
      Object m3, Object m4, Object m5, Object m6) {
    String actualMessage = getRawMessage(messageCode);
    actualMessage = substitutePlaceholder(actualMessage, "%1", m1);
    actualMessage = substitutePlaceholder(actualMessage, "%2", m2);
    actualMessage = substitutePlaceholder(actualMessage, "%3", m3);
    actualMessage = substitutePlaceholder(actualMessage, "%4", m4);
    actualMessage = substitutePlaceholder(actualMessage, "%5", m5);
    actualMessage = substitutePlaceholder(actualMessage, "%6", m6);
    return decorateMessage(messageCode, actualMessage);
  }

  public static String getMessage(String messageCode, Object m1, Object m2,
      Object m3, Object m4, Object m5, Object m6, Object m7) {
    String actualMessage = getRawMessage(messageCode);
    actualMessage = substitutePlaceholder(actualMessage, "%1", m1);
    actualMessage = substitutePlaceholder(actualMessage, "%2", m2);
    actualMessage = substitutePlaceholder(actualMessage, "%3", m3);
    actualMessage = substitutePlaceholder(actualMessage, "%4", m4);
    actualMessage = substitutePlaceholder(actualMessage, "%5", m5);
    actualMessage = substitutePlaceholder(actualMessage, "%6", m6);
    actualMessage = substitutePlaceholder(actualMessage, "%7", m7);
    return decorateMessage(messageCode, actualMessage);
  }

  public static String getMessage(String messageCode, Object m1, Object m2,
      Object m3, Object m4, Object m5, Object m6, Object m7, Object m8) {
    String actualMessage = getRawMessage(messageCode);
    actualMessage = substitutePlaceholder(actualMessage, "%1", m1);
    actualMessage = substitutePlaceholder(actualMessage, "%2", m2);
    actualMessage = substitutePlaceholder(actualMessage, "%3", m3);
    actualMessage = substitutePlaceholder(actualMessage, "%4", m4);
    actualMessage = substitutePlaceholder(actualMessage, "%5", m5);
    actualMessage = substitutePlaceholder(actualMessage, "%6", m6);
    actualMessage = substitutePlaceholder(actualMessage, "%7", m7);
    actualMessage = substitutePlaceholder(actualMessage, "%8", m8);
    return decorateMessage(messageCode, actualMessage);
  }

  /** Get category of a given repository error code. */
  public static String getCategory(String errorCode) {
    if (errorCode == null) {
      return "";
    }
    if (localString == null) {
      localString = new Hashtable();
    }
    RepoMsgNode key = new RepoMsgNode(errorCode, null);
    // Unknown codes return "" rather than null, which decorateMessage depends on when it joins the
    // parts.
    RepoMsgNode node = (RepoMsgNode) localString.get(key.toString());
    return node == null ? "" : node.getCategory();
  }

  /** Get role of a given repository error code. */
  public static String getRole(String errorCode) {
    if (errorCode == null) {
      return "";
    }
    if (localString == null) {
      localString = new Hashtable();
    }
    RepoMsgNode key = new RepoMsgNode(errorCode, null);
    // Same lookup as getCategory, reading the role field of the stored node.
    RepoMsgNode node = (RepoMsgNode) localString.get(key.toString());
    return node == null ? "" : node.getRole();
  }

  /**
   * Add a message to getMessage. It will override the previous setting
   */
  public static void addMessage(String errorCode, String subSystem,
      String category, String message) {
    // Blank or null codes are ignored silently, so nothing is stored for them.
    if (errorCode == null || errorCode.trim().length() == 0) {
      return;
    }
    if (localString == null) {
      localString = new Hashtable();
    }
    // This four-part constructor sets subsystem and category directly, unlike bundle entries,
    // which pass a single value string.
    RepoMsgNode newNode = new RepoMsgNode(errorCode, subSystem, category,
        message);
    // Hashtable.put replaces any node with the same key string, so the latest call wins.
    localString.put(newNode.toString(), newNode);
  }

  /**
   * Add messages to getMessage. It will override the previous setting
   */
  public static void addResourceBundle(String resourceName, ResourceBundle bundle) {
    if (resourceName == null || resourceName.trim().length() == 0) {
      return;
    }
    if (bundle == null) {
      return;
    }
    if (resourceRegistry == null) {
      resourceRegistry = new Hashtable(5);
    }
    if (localString == null) {
      localString = new Hashtable();
    }
    // A name that is already registered is skipped without merging, so reloading a changed bundle
    // under the same name has no effect.
    if (resourceRegistry.get(resourceName) != null) {
      return;
    }
    resourceRegistry.put(resourceName, bundle);
    // Keys from later bundles overwrite equal keys from earlier ones in the shared message table,
    // because only resource names are checked for duplicates.
    Enumeration keys = bundle.getKeys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String value = bundle.getString(key);
      // The bundle's value string is handed to RepoMsgNode unparsed; any subsystem, category or
      // role comes from how that class reads it.
      RepoMsgNode node = new RepoMsgNode(key, value);
      localString.put(node.toString(), node);
    }
  }

  /**
   * Add messages to getMessage using properties file. It will override the
   * previous setting
   */
  public static void addResourceBundle(String resourceName, String pathName) {
    // ResourceBundle.getBundle throws MissingResourceException when no bundle matches the base
    // name, and this method does not catch it.
    ResourceBundle bundle = ResourceBundle.getBundle(pathName);
    addResourceBundle(resourceName, bundle);
  }

  /**
   * Add messages to getMessage using properties file. It will override the
   * previous setting
   */
  public static void addResourceBundle(String resourceName, String pathName,
      Locale locale) {
    // Resolves the bundle for the given locale through the standard fallback chain before
    // registering it.
    ResourceBundle bundle = ResourceBundle.getBundle(pathName, locale);
    addResourceBundle(resourceName, bundle);
  }

  public static void addXMLResourceBundle(String resourceName, String pathName) {
  }

  /** Convert message bundle to a XML format string */
  public static String toXMLString() {
    return "";
  }
}
