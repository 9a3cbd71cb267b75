package com.tibco.objectrepo.mapper;

import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;

/**
 * this class implements the <code>RepoMatcher</code> interface and matches objects stuffed inside the
 * BW solution package. it checks the resource type, or a "type" string with a "configuration" assoc,
 * to determine what kind of object this is; if none matches we return false
 *
 */
public class BWStuffRepoMatcher implements RepoMatcher {

	public boolean matches(Assoc assoc) {
		boolean result = false;
		// Directories never match, and objects only match under the designer public tree.
		if (assoc instanceof DirAssoc) return false;
		else if (assoc instanceof ObjAssoc && !((ObjAssoc)assoc).getName().toString().startsWith("/tibco/public/designer")) return false; //$NON-NLS-1$

		Object obj = assoc.get("resourceType"); //$NON-NLS-1$
		if (obj instanceof String) {
			String resource = (String) obj;
			result = resource.equals("ae.process.procdefn") //$NON-NLS-1$
					 || resource.equals("deployment.instance")	//$NON-NLS-1$
					 ;
		}
		// Without a known resource type, a match needs both a string type and an association
		// configuration.
		if (!result) {
			obj = assoc.get("type"); //$NON-NLS-1$
			result = obj instanceof String;
			obj = assoc.get("configuration"); //$NON-NLS-1$
			result &= obj instanceof Assoc;
		}

		return result;
	}

	/**
	 * This matcher needs no initialisation data, so the value is ignored.
	 */
	public void setMatchInit(Object matchInit) {} //does nothing

}
