package com.tibco.objectrepo.mapper;

import com.tibco.infra.repository.Assoc;

/**
 * Implementations are set up through setMatchInit and then used to filter associations through
 * matches.
 */
public interface RepoMatcher {
	/**
	 * Tests if an <code>Assoc</code> matches the criteria.
	 *
	 * @param anAssoc The <code>Assoc</code> to compare.
	 * @return <code>true</code> if matches, <code>false</code> otherwise.
	 */
	public boolean matches(Assoc anAssoc);

    /**
     * Set up a matcher according to the object passed in.
     *
     * @param matchInit The object from which the matcher is set up.
     */
    public void setMatchInit(Object matchInit);
}
