// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

/** A boolean variable. */
public class NameValuePairBoolean extends NameValuePair {
    private static final long serialVersionUID = 1L;

    public NameValuePairBoolean(String name, String value, String description, boolean requiresConfiguration) {
        super(name, value, description, requiresConfiguration);
    }
}
