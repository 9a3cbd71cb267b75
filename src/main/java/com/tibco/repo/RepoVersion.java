/*
 * When run, prints the RepoBanner text and exits with status 0. getVersion returns a fixed
 * Version.
 */
package com.tibco.repo;

import com.tibco.infra.base.Version;

public class RepoVersion {
    static public void main(String[] argv) {
	System.out.println(RepoBanner.banner);
	System.exit(0);
    }

    static public Version getVersion()
    {
	return new Version(5, 10, 0, 18);
    }
}
