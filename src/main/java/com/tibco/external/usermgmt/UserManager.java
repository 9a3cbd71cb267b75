/*
 * Declares user lookup, existence check and name search for the domain; search limits follow the 0
 * and USE_DOMAIN_USERS_SEARCH_LIMIT conventions.
 */
package com.tibco.external.usermgmt;

import java.util.Iterator;

/**
 * Access to the users of the domain; the implementation keeps its single instance in sInstance.
 */
public abstract class UserManager
{
    /** A search limit meaning "use the domain's users search limit". */
    public static final int USE_DOMAIN_USERS_SEARCH_LIMIT = -1;

    /**
     * Left for subclasses to set; nothing here assigns or reads it.
     */
    protected static UserManager sInstance;

    protected UserManager()
    {
    }

    public abstract boolean userExists(String name);

    /**
     * @return the user, or <code>null</code> when there is none of that name
     */
    public abstract User getUserByName(String name);

    /**
     * @param limit the most names to return; 0 for no limit, or USE_DOMAIN_USERS_SEARCH_LIMIT
     */
    public abstract Iterator searchUserNames(String filter, int limit) throws UserRuntimeException;

    public abstract int getDomainUsersSearchLimit();
}
