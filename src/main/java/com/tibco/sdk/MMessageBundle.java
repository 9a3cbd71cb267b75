/*
 * Static registry that turns message codes into text. Entries from bundles (through registerBundle
 * or addResourceBundle) and from addMessage go into one shared table, keyed by the string
 * NameParts builds from each code. The locale-aware addResourceBundle also builds a table per
 * locale and records each subsystem's bundle name. getMessage with a locale uses that record to
 * load a locale it lacks on demand. The getMessage overloads fetch text and then replace %1 to %n
 * in order. All state lives in static fields that are created on first use.
 */
package com.tibco.sdk;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class MMessageBundle
{
   /**
    * Bundles already read, keyed by the subsystem joined to the locale's text, so "ABC" with en_US
    * gives "ABCen_US". A key present here stops registerBundle from reading that bundle again.
    */
   static Hashtable s_resourceRegistry = null;
   /**
    * Locale-independent entries keyed by the NameParts string of each code. A later bundle or
    * addMessage for the same key overwrites the earlier entry.
    */
   static Hashtable s_localString = null;
   /**
    * Subsystem to bundle base name. getMessage(code, locale) uses it to load a bundle for a locale
    * it has not seen.
    */
   static Hashtable bundleNamesBySubsystem = null;
   /**
    * Locale to a Hashtable of entries for that locale. Bundles of one locale from several
    * subsystems are merged into a single table.
    */
   static Hashtable s_errorTablePerLocale = null;
   /**
    * Set by the loader overload of addResourceBundle and reused for every later locale-specific
    * load, for every subsystem.
    */
   static ClassLoader classLoader = null;

   /**
    * Looks the code up exactly as given. Returns false before any registration, for a null or
    * blank code, and for a code with no entry.
    */
   public static boolean isValidMessage(String errorCode)
   {
      if (s_localString == null)
         return false;

      if (errorCode == null || errorCode.trim().length() == 0)
         return false;

      return s_localString.get(errorCode) != null;
   }

   /**
    * The same check against one locale's table. A null locale, or a locale never loaded, gives
    * false.
    */
   public static boolean isValidMessage(String errorCode, Locale locale)
   {
      if (locale == null)
         return false;

      if (s_errorTablePerLocale == null)
         return false;

      if (s_errorTablePerLocale.get(locale) == null)
         return false;

      if (errorCode == null || errorCode.trim().length() == 0)
         return false;

      return ((Hashtable) s_errorTablePerLocale.get(locale)).get(errorCode) != null;
   }

   /**
    * Builds the lookup key from the code through NameParts and returns the stored entry's
    * getVersion, or "" on a miss. Creating the empty table here lets lookups run before any
    * registration. getCategory and getRole follow the same steps with other parts of the entry.
    */
   public static String getSubsystem(String errorCode)
   {
      if (errorCode == null)
         return "";

      if (s_localString == null)
         s_localString = new Hashtable();

      NameParts np = new NameParts(errorCode, null);
      np = (NameParts )s_localString.get(np.toString());
      if (np == null)
         return "";

      return np.getVersion();
   }

   /**
    * Unlike the other part getters, a miss returns the code unchanged rather than "".
    */
   public static String getErrorCode(String errorCode)
   {
      if (errorCode == null)
         return "";

      if (s_localString == null)
         s_localString = new Hashtable();

      NameParts np = new NameParts(errorCode, null);
      if ((NameParts )s_localString.get(np.toString()) == null)
         return errorCode;

      return ((NameParts )s_localString.get(np.toString())).getName();
   }

   /**
    * Returns the stored entry's getOwner, or the code itself on a miss, so the result is never
    * null. Only a null code gives "".
    */
   public static String getMessage(String errorCode)
   {
      if (errorCode == null)
         return "";

      if (s_localString == null)
         s_localString = new Hashtable();

      NameParts np = new NameParts(errorCode, null);
      if ((NameParts )s_localString.get(np.toString()) == null)
         return errorCode;

      return ((NameParts )s_localString.get(np.toString())).getOwner();
   }

   public static String getMessage(String errorCode, Locale locale)
   {
      if (locale == null)
         return "";

      // The subsystem comes from the locale-independent entry. An unknown code gives "", and then
      // the key is just the locale's text.
      String subsystem = getSubsystem(errorCode);
      String key = subsystem + locale;

      // Loads the subsystem's bundle for this locale when the locale has no table yet or this
      // subsystem/locale pair has not been read. If no bundle names were ever recorded, it returns
      // "" before the code is even checked.
      if (s_errorTablePerLocale == null ||
          s_errorTablePerLocale.get(locale) == null ||
          s_resourceRegistry.get(key) == null) {
         // Loading the resource
         if (bundleNamesBySubsystem == null)
            return "";

         String bundleName = (String) bundleNamesBySubsystem.get(subsystem);
         // A subsystem with no recorded bundle name is not loaded, and the lookup goes on to the
         // checks below.
         if (bundleName != null)
            addResourceBundle(subsystem, bundleName, locale);
      }

      if (errorCode == null || errorCode.trim().length() == 0)
         return "";

      Hashtable localeTable = (s_errorTablePerLocale == null) ? null
                              : (Hashtable) s_errorTablePerLocale.get(locale);
      // If the locale still has no table after loading, the code itself is returned, as
      // getMessage(code) does.
      if (localeTable == null)
         return errorCode;

      NameParts np = (NameParts ) localeTable.get(errorCode);
      if (np == null || np.toString() == null)
         return errorCode;

      return np.getOwner();
   }

   /**
    * Replaces only the first occurrence and always skips two characters from its start, which fits
    * "%1" to "%9": "Bad %1 here" with "x" gives "Bad x here". String concatenation inserts a null
    * value as "null". Text without the placeholder is returned unchanged.
    */
   private static String substitutePlaceholder(String message,
                                               String placeholder,
                                               Object value)
   {
      String newString = message;
      int index = newString.indexOf(placeholder);
      if (index >= 0)
         newString = newString.substring(0, index) +
                     value +
                     newString.substring(index+2);
      return newString;
   }

   /**
    * With ten or more values, "%1" is substituted first and can hit the start of "%10", giving
    * args[0] followed by "0". A null array leaves the text unchanged.
    */
   public static String getMessage(String errorCode, Object[] args)
   {
      // The template comes from the locale-independent table, so an unknown code is used as its
      // own template.
      String message = getMessage(errorCode);
      if (args != null)
         for (int i = 1; i <= args.length; i++)
            message = substitutePlaceholder(message, "%" + i, args[i-1]);

      return message;
   }

   public static String getMessage(String errorCode, Object[] args, Locale locale)
   {
      // Same substitution over the locale-specific text, which may be "" or the code when nothing
      // could be loaded.
      String message = getMessage(errorCode, locale);
      if (args != null)
         for (int i = 1; i <= args.length; i++)
            message = substitutePlaceholder(message, "%" + i, args[i-1]);

      return message;
   }

   /**
    * Each fixed-count overload calls the one with one value fewer and then fills its own
    * placeholder, so %1 is always replaced first, then %2, and so on.
    */
   public static String getMessage(String errorCode, Object o1)
   {
      String message = getMessage(errorCode);
      message = substitutePlaceholder(message, "%1", o1);
      return message;
   }

   public static String getMessage(String errorCode, Object o1, Object o2)
   {
      String message = getMessage(errorCode, o1);
      message = substitutePlaceholder(message, "%2", o2);
      return message;
   }

   public static String getMessage(String errorCode, Object o1, Object o2, Object o3)
   {
      String message = getMessage(errorCode, o1, o2);
      message = substitutePlaceholder(message, "%3", o3);
      return message;
   }

   public static String getMessage(String errorCode, Object o1, Object o2, Object o3, Object o4)
   {
      String message = getMessage(errorCode, o1, o2, o3);
      message = substitutePlaceholder(message, "%4", o4);
      return message;
   }

   public static String getMessage(String errorCode, Object o1, Object o2, Object o3, Object o4, Object o5)
   {
      String message = getMessage(errorCode, o1, o2, o3, o4);
      message = substitutePlaceholder(message, "%5", o5);
      return message;
   }

   public static String getMessage(String errorCode, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6)
   {
      String message = getMessage(errorCode, o1, o2, o3, o4, o5);
      message = substitutePlaceholder(message, "%6", o6);
      return message;
   }

   public static String getMessage(String errorCode, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7)
   {
      String message = getMessage(errorCode, o1, o2, o3, o4, o5, o6);
      message = substitutePlaceholder(message, "%7", o7);
      return message;
   }

   public static String getMessage(String errorCode, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8)
   {
      // Eight values mean eight chained substitutions, ending with %8.
      String message = getMessage(errorCode, o1, o2, o3, o4, o5, o6, o7);
      message = substitutePlaceholder(message, "%8", o8);
      return message;
   }

   public static String getCategory(String errorCode)
   {
      if (errorCode == null)
         return "";

      if (s_localString == null)
         s_localString = new Hashtable();

      NameParts np = new NameParts(errorCode, null);
      np = (NameParts )s_localString.get(np.toString());
      if (np == null)
         return "";

      return np.getMiddle();
   }

   public static String getRole(String errorCode)
   {
      if (errorCode == null)
         return "";

      if (s_localString == null)
         s_localString = new Hashtable();

      NameParts np = new NameParts(errorCode, null);
      np = (NameParts )s_localString.get(np.toString());
      if (np == null)
         return "";

      return np.getPrefix();
   }

   /**
    * Blank codes are ignored. Category and role are stored with the text in one NameParts entry
    * that replaces any entry under the same key.
    */
   public static void addMessage(String errorCode, String message,
                                                String category, String role)
   {
      if (errorCode == null || errorCode.trim().length() == 0)
         return;

      if (s_localString == null)
         s_localString = new Hashtable();

      NameParts np = new NameParts(errorCode, message, category, role);
      s_localString.put(np.toString(), np);
   }

   public static void addResourceBundle(String subsystem,
                                        ResourceBundle resourceBundle)

   {
      // Registers under the bundle's own locale, because registerBundle resolves a null locale
      // that way. No per-locale table is built.
      registerBundle(subsystem, resourceBundle, null);
   }

   public static void registerBundle(String subsystem,
                                     ResourceBundle resourceBundle,
                                     Locale locale)
   {
      if (subsystem == null || subsystem.trim().length() == 0)
         return;

      if (resourceBundle == null)
         return;

      if (s_resourceRegistry == null)
         s_resourceRegistry = new Hashtable(5);

      if (s_localString == null)
         s_localString = new Hashtable();


      // Using the bundle's getLocale makes the key reflect the locale the bundle was actually
      // resolved for.
      if (locale == null)
         locale = resourceBundle.getLocale();

      String key = subsystem + locale;

      // Registering the same subsystem and locale twice does nothing: the first bundle stays and
      // its entries are not read again.
      if (s_resourceRegistry.get(key) != null)
         return;

      s_resourceRegistry.put(key, resourceBundle);

      Enumeration enumed = resourceBundle.getKeys();
      while (enumed.hasMoreElements()) {
         String errorCode = (String )enumed.nextElement();
         // getString throws ClassCastException for a non-String value, which stops registration
         // part way, with earlier entries already stored.
         NameParts np = new NameParts(errorCode,
                                      resourceBundle.getString(errorCode));

         s_localString.put(np.toString(), np);
      }

   }

   public static void addResourceBundle(String subsystem,
                                        String bundleURL)
   {
      // Loads with the default locale. ResourceBundle.getBundle throws MissingResourceException
      // when no bundle is found.
      addResourceBundle(subsystem, ResourceBundle.getBundle(bundleURL));

      if (bundleNamesBySubsystem == null)
         bundleNamesBySubsystem = new Hashtable();

      // Here only the first bundle name recorded for a subsystem is kept.
      if (bundleNamesBySubsystem.get(subsystem) == null)
         bundleNamesBySubsystem.put(subsystem, bundleURL);
   }

   public static void addResourceBundle(String subsystem,
                                        String bundleURL,
                                        ClassLoader loader)
   {
      // Stored statically, so the loader also applies to later on-demand loads from
      // getMessage(code, locale) and to other subsystems.
      classLoader = loader;
      addResourceBundle(subsystem, bundleURL, Locale.getDefault());
   }

   public static void addResourceBundle(String subsystem,
                                        String bundleURL,
                                        Locale locale)
   {
      ResourceBundle resourceBundle =
            null;

      // The bundle is fetched before the subsystem is checked, so a blank subsystem still causes a
      // load that may throw.
      if (classLoader != null)
         resourceBundle =
            ResourceBundle.getBundle(bundleURL, locale, classLoader);
      else
         resourceBundle =
            ResourceBundle.getBundle(bundleURL, locale);

      if (subsystem == null || subsystem.trim().length() == 0)
         return;

      if (resourceBundle == null)
         return;

      if (s_resourceRegistry == null)
         s_resourceRegistry = new Hashtable(5);

      if (bundleNamesBySubsystem == null)
         bundleNamesBySubsystem = new Hashtable();

      // Unlike the default-locale overload, this always replaces the subsystem's recorded bundle
      // name.
      bundleNamesBySubsystem.put(subsystem, bundleURL);

      // Fills the shared table and the registry. The same entries are read again below for the
      // locale table.
      registerBundle(subsystem, resourceBundle, locale);

      Hashtable errorTable = new Hashtable();

      String key = subsystem + locale.toString();
      if (s_resourceRegistry.get(key) == null)
         s_resourceRegistry.put(key, resourceBundle);

      // Build the per-locale error table from the bundle's entries.
      Enumeration enumed = resourceBundle.getKeys();
      while (enumed.hasMoreElements()) {
         String errorCode = (String )enumed.nextElement();
         NameParts np = new NameParts(errorCode,
                                      resourceBundle.getString(errorCode));

         errorTable.put(np.toString(), np);
      }

      if (s_errorTablePerLocale == null)
         s_errorTablePerLocale = new Hashtable();

      // Several subsystems' bundles for one locale share one table. On a key clash, the bundle
      // added last wins.
      Hashtable mergedTable =
                (Hashtable) s_errorTablePerLocale.get(locale);
      if (mergedTable == null)
         mergedTable = errorTable;
      else
         mergedTable.putAll(errorTable);

      s_errorTablePerLocale.put(locale, mergedTable);
   }

   public static void addXMLResourceBundle(String subsystem,
                                           String bundleURL)
   {
   }
   /**
    * Always returns the empty string, whatever has been registered.
    */
   public static String toXMLString()
   {
      return "";
   }
}
