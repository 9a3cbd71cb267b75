/*
 * Builds a fixed command-line banner from the repository version; version must stay declared above
 * banner, because static fields initialize in textual order and banner would otherwise show null.
 */
package com.tibco.repo;

import com.tibco.infra.base.Version;

public class RepoBanner
{
	/**
	 * The version of the repository installed; set before banner is built.
	 */
	public static Version version = RepoVersion.getVersion();

	/**
	 * A string containing a banner for display on the command line.
	 */
	public static String banner =
		"Examplesoft Repository " + version + "\n" +
		"Copyright 2001-2003 Examplesoft Corp." + "\n";
}
