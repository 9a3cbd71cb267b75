// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

/** A named value of a name/value descriptor. */
public interface NVPair {
    String getName();

    String getValue();

    String getDescription();

    /** Whether a value must be given before the application can be deployed. */
    boolean getRequiresConfiguration();

    boolean isDisableConfigureAtDeployment();

    /** Whether the other pair has another value. */
    boolean diff(NVPair other);
}
