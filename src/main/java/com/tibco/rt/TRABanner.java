package com.tibco.rt;

import com.tibco.infra.base.Version;

public class TRABanner
{

	/**
	 * The version of the runtime installed.
	 */
	public static Version version = getVersion();
	
	/**
	 * Run this to just get the version info.
	 */
	public static void main(String[] args)
	{
		System.out.println(getVersion());
		System.exit(0);
	} // main

	/**
	 * Looks up TRAVersion reflectively, so this class has no compile-time dependency on it. If the
	 * lookup fails for any reason, the version falls back to 5.1.0.0.
	 */
	protected static Version getVersion() {
		try {
			return (Version) Class.forName("com.tibco.rt.TRAVersion").getMethod("getVersion", null).invoke(null,null);
		} 
		catch (Exception e) {
			return new Version(5,1,0,0);
		}
	}
	
	/**
	 * A string containing a banner for display on the command line.
	 */
	public static String banner = 
		"Examplesoft Runtime " + version + "\n" + 
		"Copyright 2001-2003 Examplesoft Corp." + "\n";

}
