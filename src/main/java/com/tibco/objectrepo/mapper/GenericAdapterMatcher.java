/*
 * Accepts an assoc when the inherited string pattern matches. For a non-remote assoc whose name is
 * rooted at "tibco", it must also have a deployment entry, and a set version must equal the
 * assoc's version value.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.RemoteAssoc;

public class GenericAdapterMatcher extends StringPatternMatcher implements ObjectMatcher {
	
	protected String mVersion;

	protected static final String DEPLOYMENT = "deployment";
	protected static final String VERSION = "version";
	protected static final String TIBCO = "tibco";
	protected static final String _ALIAS = "_alias";
	
	/**
	 * checks the pattern match, then the deployment entry and version of the specified Assoc
	 */
	public boolean matches(Assoc assoc) {
		boolean m = super.matches(assoc);
		// remote assocs are not inspected further
		if(m && !(assoc instanceof RemoteAssoc)) {
			String version = null;
			if(((ObjAssoc)assoc).getName().nameAt(0) == TIBCO) {
				m = assoc.containsKey(DEPLOYMENT);
			}
			if(m && mVersion != null) {
				Object value = assoc.get(VERSION);
				if(value instanceof String)
					version = (String )value;
				// A missing or non-string version does not reject the assoc; only a different
				// string does.
				if(version != null && version.equals(mVersion) == false)
					m = false;
			}
		}
		return m;
	}
	
	public void setVersion(String version) {
		mVersion = version;
	}
	
	public String getVersion() {
		return mVersion;
	}


}
