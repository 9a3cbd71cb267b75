/*
 * Stand-in (stubs/) for the maker's checked plug-in installation exception.
 */
package com.tibco.util.plugin;

import com.tibco.util.exception.LocalizedException;

import java.util.Locale;

public class PluginException extends LocalizedException {

    /** A required plug-in manifest property is missing; argument 0 names it. */
    public static final String MISSING_PLUGIN_PROPERTIES_ID = "MissingPluginProperty";

    /** An exception of this package's own IDs; with no bundle the message is the ID and its arguments. */
    public PluginException(Locale locale, String msgId, Object[] args) {
        super(null, locale, msgId, args, null);
    }

    public PluginException(String bundleName, Locale locale, String msgId, Object[] args, Throwable cause) {
        super(bundleName, locale, msgId, args, cause);
    }
}
