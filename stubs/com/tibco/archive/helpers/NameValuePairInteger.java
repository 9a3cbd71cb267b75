// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

/** An integer variable with optional inclusive bounds. */
public class NameValuePairInteger extends NameValuePair {
    private static final long serialVersionUID = 1L;

    private final Integer minInclusive;
    private final Integer maxInclusive;

    public NameValuePairInteger(String name, String value, String description, boolean requiresConfiguration,
            Integer minInclusive, Integer maxInclusive) {
        super(name, value, description, requiresConfiguration);
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public Integer getMinInclusive() {
        return minInclusive;
    }

    public Integer getMaxInclusive() {
        return maxInclusive;
    }
}
