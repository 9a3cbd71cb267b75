/*
 * Raised when a member search exceeds its limit; it keeps the limit, which getSearchLimit returns
 * and the message quotes.
 */
package com.tibco.external.authplugin;

/**
 * A member search found more members than its limit.
 */
public class RoleMembershipSearchLimitException extends RoleMembershipRuntimeException
{
    private final int searchLimit;

    public RoleMembershipSearchLimitException(int searchLimit)
    {
        super("search limit of " + searchLimit + " exceeded");
        this.searchLimit = searchLimit;
    }

    public int getSearchLimit()
    {
        return searchLimit;
    }
}
