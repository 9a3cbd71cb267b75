package com.tibco.pof.util;

import com.tibco.infra.base.Version;

/**
 * Defines the POF version.
 * 
 */
public class POFVersion {

	/**
	 * Main.
	 * @param args Command-line arguments.
	 */
	public static void main (String[] args) {
		// get version string
		String banner = POFBanner.banner ;

		// print banner
		System.out.println (banner) ;

		// exit main
		System.exit (0) ;
	}

	/**
	 * Returns the version object.
	 * @return The version object.
	 */
    public static Version getVersion ()
    {
        return new Version (5, 10, 0, 18) ;
    }
}
