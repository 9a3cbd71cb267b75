/*
 * Stand-in (stubs/) for the maker's runtime-agent version constants: the version the administration
 * server records for its own component, the same as pof.util.POFVersion (5.10.0).
 */
package com.tibco.tra.tsm;

public class TSMVersion {

    public static final int TIBCO_VERSION_MAJOR = 5;

    public static final int TIBCO_VERSION_MINOR = 10;

    public static final int TIBCO_VERSION_PATCH = 0;
}
