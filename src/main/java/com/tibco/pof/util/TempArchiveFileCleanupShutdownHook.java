/*
 * Runs as a JVM shutdown hook that TempFileManager.init registers. If a domain name resolves, it
 * first clears the uploaded application archive cache. It then waits two seconds and deletes the
 * process's temporary files through TempFileManager. Every failure is swallowed, and it is logged
 * only when debugRole is active, so shutdown always continues.
 */
package com.tibco.pof.util;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.impl.UploadedApplicationArchiveCache;
import com.tibco.pof.log.Logger;

import java.io.File;

public class TempArchiveFileCleanupShutdownHook extends Thread {

	@Override
	public void run() {
		// getDomainName is non-null only after setDomainName or when TIBCO_DOMAIN_NAME or
		// domainName is set as a system property; without one of these, the cache step is skipped.
		if(SystemEnvironment.getDomainName() != null) {
			if(Logger.getLogger().isRoleActive( "debugRole")) {
				Logger.getLogger().debug( "debugRole", getShortClassName(), "Clearing caches", null);
			}
		
			try {
				UploadedApplicationArchiveCache.clearCache();
			} catch(Exception ex) {
				if(Logger.getLogger().isRoleActive( "debugRole")) {
					Logger.getLogger().debug( "debugRole", getShortClassName(), "Error in clearing caches", null);
					Logger.getLogger().debug( "errorRole", getShortClassName(), Logger.getExceptionStackTrace(ex), null);
				}
			}
		}
		if(Logger.getLogger().isRoleActive( "debugRole")) {
			Logger.getLogger().debug( "debugRole", getShortClassName(), "Waiting 2 seconds to delete temp files", null);
		}
		try {
			// An interrupt only cuts the wait short; deletion still runs afterwards.
			Thread.sleep(2000);
		} catch(InterruptedException iex) {
			if(Logger.getLogger().isRoleActive( "debugRole")) {
				Logger.getLogger().debug( "debugRole", getShortClassName(), "Getting interrupted exception", null);
			}
		}
		if(Logger.getLogger().isRoleActive( "debugRole")) {
			Logger.getLogger().debug( "debugRole", getShortClassName(), "Deleting temp files", null);
		}
		try {
			 // This returns immediately if TempFileManager.init never ran, because its temp
			 // directory is still null; catching Throwable keeps an error here from escaping the
			 // hook.
			 TempFileManager.deleteAllTempFiles();
		} catch(Throwable ex) {
			if(Logger.getLogger().isRoleActive( "debugRole")) {
				Logger.getLogger().debug( "debugRole", getShortClassName(), "Error in deleting temp files", null);
				Logger.getLogger().debug( "errorRole", getShortClassName(), Logger.getExceptionStackTrace(ex), null);
			}
		}
	}
	
	private boolean isEntityStoreMissing(String domain) {
		int i = 1;
		StringBuffer esd = new StringBuffer(SystemEnvironment.getDomainHome(domain));
		esd.append("/");
		esd.append(AdministrationDomain.getDefaultRelativeEntityStorePath());
		File esdh = new File(esd.substring(0));
		if(esdh.exists()) {
			return false;
		}
		return true;
	}
	
	private String getShortClassName() {
		return Strings.shortClassName(TempArchiveFileCleanupShutdownHook.class );
	}

}
