/*
 * A single call, substitute, which returns the expanded string or throws NotFoundException.
 */
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.NotFoundException;

/**
 * Expands %%name%% tokens in a string from a set of substitution variables. Object factories get
 * one while they load objects.
 */
public interface SubstitutionVariableAccessor {
	public String substitute(String rawString) throws NotFoundException;
}
