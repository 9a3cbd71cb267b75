/*
 * Base for role membership plug-ins: init stores the property set and marks the plug-in ready, and
 * subclasses call checkInitialized to reject use before init.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.PropertySet;
import com.tibco.external.authplugin.RoleMembership;

public abstract class AbstractRoleMembership implements RoleMembership
{
	public static final String LOG_CATEGORY = "RoleMembership";
    protected PropertySet mMembershipProperties;
    protected boolean mInitialized;
    
    public AbstractRoleMembership()
    {
   		mInitialized = false;
    }
    
    public void init(PropertySet propertySet)
    {
        mMembershipProperties = propertySet;
        mInitialized = true;
    }

    public void destroy()
    {
    }

    public PropertySet getMembershipProperties()
    {
    	return mMembershipProperties;
    }
    
    public boolean isInitialized()
    {
    	return mInitialized;
    }
    
    protected void checkInitialized()
    {
    	// This throws rather than returning a result, so any call made before init fails at once.
    	if (!isInitialized())
    	{
    		throw new RuntimeException("This Role Membership Plug-in is not initialized.");
    	}
    }

}
