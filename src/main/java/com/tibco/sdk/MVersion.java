package com.tibco.sdk;

import com.tibco.sdk.internal.MConstants;

/**
 * Static access to the SDK version
 */

public class MVersion implements MConstants {

/**
 * @return A string with SDK version information in it.
 */

	public static String getVersion() {
		// A fixed literal; nothing computes it at runtime.
		return "TIBCO Adapter SDK for Java, 5.8.0.19 19";
	}
}
