package com.tibco.pof.authorization;

import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.build.MutableEntity;

import java.util.List;

/**
 * Registry of the corporate repositories of an Authorization Domain, one of which is the default.
 * It also hands out the group collection, user collection, authenticator and synchronizers for the
 * repository implementation. A repository can be looked up in two ways:
 * getCorporateRepositoryByName takes the entity name, while getCorporateRepositoryByRepoID takes
 * the value set by CorporateRepository#setCorpRepoID. The two are not interchangeable. Both
 * lookups throw EntityNotFoundException when no repository matches.
 */
public interface CorporateRepositoryList extends MutableEntity {

    /**
     * Return the corporate group collection for this corporate repository
     * implementation.
     *
     * @return a CorpGroupCollection object
     */
    public CorpGroupCollection getCorpGroupCollection();

    /**
     * Return the corporate user collection for this corporate repository
     * implementation.
     *
     * @return a CorpUserCollection object
     */
    public CorpUserCollection getCorpUserCollection();

    /**
     * Return the corporate user authenticator for this corporate repository
     * implementation.
     *
     * @return a CorpAuthenticator object
     */
    public CorpAuthenticator getCorpAuthenticator();

    /**
     * Return the corporate user role synchronizer for this corporate repository
     * implementation.
     *
     * @return a CorpRoleSynchronizer object
     */
    public CorpRoleSynchronizer getCorpRoleSynchronizer();

    /**
     * Return the corporate user synchronizer for this corporate repository
     * implementation.
     *
     * @return a CorpUserSynchronizer object
     */
    public CorpUserSynchronizer getCorpUserSynchronizer();

    /**
     * Add a corporate repository.
     *
     * @param implClass the corporate repository class to use
     * @param corpRepoID String identifying the corporate repository
     * @exception CorpUserGroupException if the corporate repository cannot be added
     * @return the corporate repository
     */
    public CorporateRepository addCorporateRepository(
        Class implClass,
        String corpRepoID )
            throws CorpUserGroupException;

    /**
     * Return the corporate repository (implementation object)
     * specified by the corporate repository name.
     *
     * @param corpRepoID a String value
     * @throws EntityNotFoundException if entity could not be found in entity store
     * @return a CorporateRepository object
     */
    public CorporateRepository getCorporateRepositoryByName( String corpRepoID )
        throws EntityNotFoundException;

    /**
     * Return the corporate repository (implementation object)
     * specified by the corporate repository ID (<i>not</i> its name).
     *
     * @param corpRepoID a String value
     * @throws EntityNotFoundException if entity could not be found
     * @return a CorporateRepository object
     */
    public CorporateRepository getCorporateRepositoryByRepoID( String corpRepoID )
        throws EntityNotFoundException;

    /**
     * Return the default corporate repository (implementation object).
     *
     * @return a CorporateRepository object - the default corporate repository
     */
    public CorporateRepository getDefaultCorporateRepository();

    /**
     * Set the default corporate repository (implementation object).
     *
     * @param defCp the corporate repository to set as default
     * @see com.tibco.pof.authorization.CorporateRepository#setDefault
     */
    public void setDefaultCorporateRepository(
        CorporateRepository defCp );

    /**
     * Return a list of all the corporate repositories.
     *
     * @return List of CorporateRepository objects
     */
    public List getCorporateRepositories();
}
