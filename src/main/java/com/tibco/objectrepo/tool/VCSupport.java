/*
 * Maps a gn to the local path of its schema file (with ".aeschema" appended) or of its directory,
 * and maps a global variable name to its relative file URI, by delegating to helper classes.
 */
package com.tibco.objectrepo.tool;

import com.tibco.objectrepo.mapper.InfraUriHelper;
import com.tibco.objectrepo.object.ObjectProvider;

public class VCSupport {

	public static String getAssociatedFilename(String gn) {
		return (InfraUriHelper.GnToUriLocalPath(gn, true) + ".aeschema");
	}
	
	public static String getAssociatedDirectory(String gn) {
		return InfraUriHelper.GnToUriLocalPath(gn, false);
	}

	public static String getAssociatedGlobalVarFilename(String gv) {
		return ObjectProvider.getRelFileUriForDefaultVar(gv);
	}
}
