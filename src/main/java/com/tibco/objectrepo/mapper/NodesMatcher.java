/*
 * Matches every Assoc that is not a DirAssoc; setMatchInit ignores its argument.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.tool.DirAssoc;

public class NodesMatcher implements RepoMatcher, ObjectMatcher {

	public boolean matches(Assoc assoc) {
		return !(assoc instanceof DirAssoc);
	}

	public void setMatchInit(Object ini) {
		
	}

}
