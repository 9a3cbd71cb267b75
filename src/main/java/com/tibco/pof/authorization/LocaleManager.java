package com.tibco.pof.authorization;

import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides methods for manipulating a locale.
 */
public class LocaleManager {
    public static final String HTTP_LOCALE_HEADER = "Accept-Language";

    /**
     * Both caches are read and written only inside the synchronized static methods, under the
     * class lock. Entries are never removed.
     */
    private static HashMap localeByName = new HashMap();
    private static HashMap localeStrings = new HashMap();

    /**
     * Return the locale for the given name (such as "en_US" or "en-US").
     *
     * @param item the name of the locale
     * @return the locale for the given name, or null if the name is not recognized
     */
	public static synchronized Locale getLocale(String item) {
        // A null item is not found in the cache and then throws NullPointerException at the length
        // check.
        Locale result = (Locale)localeByName.get(item);
        if (result != null) {
            return result;
        }

        // Language only, for example "EN" becomes language "en" with an empty country.
        if (item.length() == 2) {
            result = new Locale(item.toLowerCase(), "");
        } else if (item.length() == 5 &&
                   (item.charAt(2) == '_' || item.charAt(2) == '-')) {
            // The separator at index 2 may be '_' or '-', for example "en-us" becomes en_US.
            result = new Locale(item.substring(0, 2).toLowerCase(), item.substring(3).toUpperCase());
        } else if (item.length() > 5 &&
                   (item.charAt(2) == '_' || item.charAt(2) == '-') &&
                   (item.charAt(5) == '_' || item.charAt(5) == '-')) {
            // A second separator at index 5 is required; everything after it is the variant, kept
            // as given. For example, "de_DE_EURO" gives variant "EURO".
            // Locales with a variant are not cached, since the variant text is open-ended.
            return new Locale(item.substring(0, 2).toLowerCase(), item.substring(3, 5).toUpperCase(), item.substring(6));
        } else {
            // Unrecognized names are not cached, so they are parsed again on every call.
            return null;
        }
        localeByName.put(item, result);
        return result;
    }

    /**
     * Return the locale for the current user.
     * Uses the Accept-Language header to determine the best
     * language.
     *
     * @param servletRequest the Http request
     * @return the locale for the current user, or null if none is recognized
     */
    static public Locale getLocale(HttpServletRequest servletRequest) {
        String acceptLanguages = servletRequest.getHeader(HTTP_LOCALE_HEADER);
        if (acceptLanguages != null) {
            acceptLanguages = acceptLanguages.trim();
            if (acceptLanguages.length() > 0) {
                StringTokenizer tokens = new StringTokenizer(acceptLanguages, ",");
                while (tokens.hasMoreTokens()) {
                    String localeName = tokens.nextToken();
                    // Strips a quality value such as ";q=0.8". Entries are tried in header order,
                    // not by weight, so the first recognized one wins.
                    int index = localeName.indexOf(';');
                    if (index != -1) {
                        localeName = localeName.substring(0, index);
                    }
                    Locale result = getLocale(localeName);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return the string for the specified locale.
     *
     * @param locale the locale
     * @return the locale, expressed as string
     */
	public static synchronized String getLocaleString(Locale locale) {
        String result = (String)localeStrings.get(locale);
        if (result == null) {
            result = locale.toString();
            localeStrings.put(locale, result);
        }
        return result;
	}
}
