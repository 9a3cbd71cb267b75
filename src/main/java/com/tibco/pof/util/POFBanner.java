/*
 * Provides the product version and a banner string. getVersion loads the POFVersion class by
 * reflection and calls its static getVersion, returning a fixed Version if any exception occurs;
 * main prints that version.
 */
package com.tibco.pof.util;

import com.tibco.infra.base.Version;

public class POFBanner
{
	public static Version version = getVersion();

	public static void main(String args[])
	{
		System.out.println(getVersion());
		System.exit(0);
	}

	public static Version getVersion()
	{
		try
		{
			Class cls = Class
					.forName("com.tibco.pof.util.POFVersion");
			java.lang.reflect.Method method = cls.getMethod("getVersion", null);
			Object retVal = method.invoke(null, null);
			return (Version) retVal;
		}
		catch (Exception e)
		{
			return new Version(5, 5, 1, 0);
		}
	}

	/**
	 * Uses the static version field, which is set first because static initializers run in the
	 * order they are written.
	 */
	public static String banner = "Exemplar Persistent Object Foundation (POF) "
			+ version + "\n" + "Copyright 2001-2015 Exemplar Corp."
			+ "\n";
}
