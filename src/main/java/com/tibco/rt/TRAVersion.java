package com.tibco.rt;

import com.tibco.infra.base.Version;
import com.tibco.pof.util.POFBanner;
import com.tibco.repo.RepoBanner;

public class TRAVersion
{

	/**
	 * Run this to just get the version info.
	 */
	public static void main(String[] args)
	{
		// Printing TRABanner.banner triggers its static initialisation, which calls back into
		// getVersion here. The result is 5.10.0.19.
		System.out.println(TRABanner.banner);
		System.out.println(RepoBanner.banner);
		System.out.println(POFBanner.banner);
		System.exit(0);
	} // main

	
	public static Version getVersion() {
		return new Version(5,10,0,19);	
	}
}
