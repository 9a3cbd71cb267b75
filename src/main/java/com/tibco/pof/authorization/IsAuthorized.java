package com.tibco.pof.authorization;

import com.tibco.pof.entity.SearchLimitException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Map;

/**
 * Authorization checks for a set of services. The one-argument isAuthorized asks whether the user
 * holds any permission on any service in the set. The two-argument form checks a single
 * authorizable. getAuthorizedUsers and searchAuthorizedUsers fill a map the caller supplies
 * instead of returning a new one. searchAuthorizedUsers also returns an int and throws
 * SearchLimitException once the limit is reached.
 */
public interface IsAuthorized {
    /**
     * Determines whether the user has <i>any</i> level of permission
     * to the services in this set.
     *
     * @param  cxt  the context for the calling user, typically
     * the current user
     * @return whether the user has any level of permission
     * to any of the services in this set
     *
     * @throws ServerNotAvailableException if this server is unavailable
     *
     * @see AuthenticationContext
     * @see IsAuthorized#isAuthorized(AuthenticationContext,Authorizable)
     * @see IsAuthorized#getAuthorizedUsers
     * @see IsAuthorized#searchAuthorizedUsers
     */
    public boolean isAuthorized(AuthenticationContext cxt)
        throws ServerNotAvailableException;

    /**
     * Determines whether the user is authorized for the specified
     * authorizable.
     *
     * @param  context  the context for the calling user, typically the
     * current user
     * @param authorizable the authorizable to check
     *
     * @return whether the user is authorized
     *
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see AuthenticationContext
     * @see IsAuthorized#getAuthorizedUsers(Map)
     */
    public boolean isAuthorized( AuthenticationContext context,
                                 Authorizable authorizable )
        throws ServerNotAvailableException;

    /**
     * Populate a map with the users that can access
     * this set of services.
     *
     * @param authorizedUsers a Map
     *
     * @throws ServerNotAvailableException if this server is not available
     */
    public void getAuthorizedUsers(Map authorizedUsers)
        throws ServerNotAvailableException;

    /**
     * Populate a map with the users that can access
     * this set of services and match the specified pattern.
     *
     * @param authorizedUsers a Map
     * @param pattern the search pattern
     * @param limit the limit to set
     *
     * @throws SearchLimitException if the search limit is reached
     * @throws ServerNotAvailableException if the server is not available
     * @return an integer
     */
    public int searchAuthorizedUsers(
        Map authorizedUsers,
        String pattern,
        int limit )
        throws ServerNotAvailableException,
               SearchLimitException;
}
