/*
 * Static entry points for reading an Assoc from input streams or property files and writing one to
 * an output stream, plus setters for substitution and a default ObjectProvider. Each getDataFrom
 * overload returns null without reading its arguments, and writeDataTo, setSubstitutionOn and
 * setDefaultObjectProvider do nothing. Callers must therefore handle a null Assoc from every read.
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.object.ObjectProvider;

import java.io.InputStream;
import java.io.OutputStream;

public class RepoNodeTools {

	public static Assoc getDataFrom(InputStream bootObjIS, String outFmtFn)
			throws ObjectRepoException {
		return null;
	}

	public static Assoc getDataFrom(InputStream targetSchemaFileIS, String targetRepoFilePropsFileName,
			InputStream targetObjectIS) throws ObjectRepoException {
		return null;
	}

	public static Assoc getDataFrom(String propsFile) throws ObjectRepoException {
		return null;
	}

	public static Assoc getDataFrom(InputStream targetSchemaFileIS, String targetRepoFilePropsFileName,
			ObjectProvider processCtxt, boolean localFile) throws ObjectRepoException {
		return null;
	}

	public static Assoc getDataFrom(InputStream targetSchemaFileIS, String targetRepoFilePropsFileName,
			InputStream targetObjectIS, ObjectProvider processCtxt, boolean localFile)
			throws ObjectRepoException {
		return null;
	}

	public static Assoc getDataFrom(String propsFile, ObjectProvider processCtxt, boolean localFile)
			throws ObjectRepoException {
		return null;
	}

	public static void writeDataTo(Assoc tempAssoc, OutputStream bootObjFile, String string,
			ObjectProvider processCtxt) throws ObjectRepoException {
	}

	public static void writeDataTo(Assoc tempAssoc, OutputStream bootObjFile, String string,
			InputStream isProcessCtxt) throws ObjectRepoException {
	}

	public static void setSubstitutionOn(boolean substitutionOn) {
	}

	public static void setDefaultObjectProvider(ObjectProvider processCtxt) {
	}
	
    private static boolean substitutionOn = false;
    private static ObjectProvider defaultObjectProvider = null;
    
}
