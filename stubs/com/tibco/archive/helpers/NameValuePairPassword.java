// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

/** A password variable. */
public class NameValuePairPassword extends NameValuePair {
    private static final long serialVersionUID = 1L;

    public NameValuePairPassword(String name, String value, String description, boolean requiresConfiguration) {
        super(name, value, description, requiresConfiguration);
    }
}
