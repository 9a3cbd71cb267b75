/*
 * Callback receiving an application archive and its configuration; it may throw any Throwable.
 */
package com.tibco.pof.administrator.model;

import com.tibco.archive.ApplicationArchive;
import com.tibco.pof.admindomain.ApplicationConfiguration;

public interface EarLoadingPlugIn {
	void onLoad(ApplicationArchive ear, ApplicationConfiguration configuration) throws Throwable;
}
