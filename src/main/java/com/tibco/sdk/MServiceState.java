package com.tibco.sdk;

/**
 * Reports service state codes 0 through 4 to a service wrapper binary. Nothing is reported when no
 * binary path is configured.
 */
public final class MServiceState
{
    // Define state values
    public static final int UNINITIALIZED = 0;
    public static final int INITIALIZING = 1;
    public static final int RUNNING = 2;
    public static final int STOPPING = 3;
    public static final int STOPPED = 4;

    // Name of the java property whose value is the path of the wrapper binary
    public static final String BINARY_PATH_PROPERTY = "wrapper.binary.path";

    /**
     * Path of the service wrapper binary.  If binaryPath is null, then the
     * application is not running wrapped by a service wrapper binary and all
     * attempts to set the state must be ignored.
     */
    static String binaryPath = null;

    /**
     * This runs once per class load. If the property is unset, binaryPath stays null and every
     * later set call does nothing.
     */
    static
    {
        // If a wrapper binary is given, load it so that the native method
        // that updates the service state is available.
        binaryPath = System.getProperty(BINARY_PATH_PROPERTY);
        if (binaryPath != null) {
            // System.load requires an absolute path; otherwise it throws an error during class
            // initialization.
            System.load(binaryPath);
        }
    }

    private MServiceState()
    {
    }


    /**
     * Call the native method that provides access into the service wrapper
     * functionality, if a wrapper binary was loaded.
     */
    public static void set(int state)
    {
        // Calling nativeSet directly without a loaded binary fails with UnsatisfiedLinkError. This
        // guard avoids that.
        if (binaryPath != null) {
            nativeSet(state);
        }
    }

    /**
     * Call a native method that provides access into the service wrapper
     * functionality.
     */
    public native static void nativeSet(int state);
}
