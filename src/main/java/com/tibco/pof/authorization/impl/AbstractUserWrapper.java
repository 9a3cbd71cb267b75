package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.CorpUser;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.InvalidCredentialException;
import com.tibco.pof.authorization.User;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.security.swi.tibcryptx.excp.password.EmptyPasswordHistoryException;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Abstract wrapper class for User object.
 */
public class AbstractUserWrapper extends AbstractEntityWrapper implements User
{
    /**
     * Unlike the role wrapper, no mutability check is made here; every setter delegates directly
     * to the wrapped user.
     */
    protected User mUser;
    public AbstractUserWrapper(final User user)
    {
        super(user);
        mUser = user;
    }
    
    public String getCaseSensitiveName() {
        return mUser.getCaseSensitiveName();
    }
    
    public Collection getCredentials() {
        return mUser.getCredentials();
    }
    
    public boolean matchCredential(final Credential credential) {
        return mUser.matchCredential(credential);
    }
    
    /**
     * Validation is left to the wrapped user, which reports rejected passwords through
     * InvalidCredentialException.
     */
    public void setPassword(final char[] password) throws InvalidCredentialException
    {
        mUser.setPassword(password);
    }
    
    public Locale getLocale() {
        return mUser.getLocale();
    }

    public void setLocale(final Locale locale) {
        mUser.setLocale(locale);
    }

    public List getImmediateRoles()
    {
        return mUser.getImmediateRoles();
    }
    
    public List getRoles()
    {
        return mUser.getRoles();
    }
    
    public List getAllRoles()
    {
        return mUser.getAllRoles();
    }
    
    public Collection getPropertyNames(final boolean includeRole) {
        return mUser.getPropertyNames(includeRole);
    }

    /**
     * This method returns name value property for the user. If the
     * requested name value property is not set for the user and includeRole
     * is true, this method then tries to get the value from roles the
     * user belongs to.
     * 
     * @param key the key of the name value property to lookup.
     * @param includeRole a flag indicating whether roles should be included.
     * 
     * @return the value of the name value property.
     */
    public String getProperty(final String key, final boolean includeRole) {
        return mUser.getProperty(key, includeRole);
    }
    
    /**
     * The third parameter is passed through as given; its meaning is defined by the wrapped user.
     */
    public void setProperty(final String key, final String value, final boolean indexRole) {
        mUser.setProperty(key, value, indexRole);
    }
    
    public boolean propertyExists(final String key, final boolean includeRole) {
        return mUser.propertyExists(key, includeRole);
    }
    
    public void breakLock() 
    	throws EntityStoreException
    {
        mUser.breakLock();
    }
    
    public void ableToLock()
    throws EntityLockedException
    {
        mUser.ableToLock();
    }

    public boolean isLocked()
    {
        return mUser.isLocked();
    }
    
    public boolean isLockedByAnyone()
    {
        return mUser.isLockedByAnyone();
    }
    
    public boolean needToLock() 
    	throws EntityLockedException	{
    	return mUser.needToLock();
    }
    
    public List getHistory() 
    {
        return mUser.getHistory();
    }
    
    public void setHistory(List history)
    {
    	mUser.setHistory(history);
    }
    
    public int getPasswordHistoryLength()
    {
        return mUser.getPasswordHistoryLength();
    }

    /**
     * Throws EmptyPasswordHistoryException when the wrapped user has no stored history.
     */
    public String getPasswordValue() 
	throws EmptyPasswordHistoryException
    {
        return mUser.getPasswordValue();
    }

    /**
     * Both arrays go to the wrapped user, which performs any confirmation check and may throw
     * either exception.
     */
    public void setPassword(char[] password, 
			char[] confirmPassword) 
    throws InvalidCredentialException, 
    GeneralSecurityException
    {
    	mUser.setPassword(password, confirmPassword);
    }

    public void setPasswordReset(boolean bPasswordReset)
	{
		mUser.setPasswordReset(bPasswordReset);
	}

	public boolean isPasswordReset()
	{
		return mUser.isPasswordReset();
	} 

    public int getFailureCount()
	{
		return mUser.getFailureCount();
	}

	public void resetFailureCount()
	{
		mUser.resetFailureCount();
	}

    /**
     * Failure counting is left entirely to the wrapped user; this wrapper keeps no counter of its
     * own.
     */
    public void increaseFailureCount()
	{
		mUser.increaseFailureCount();
	}

    public String getCorpObjectID()
    {
    	return mUser.getCorpObjectID();
    }
    
    public String getCorpObjectGuid()
    {
    	return mUser.getCorpObjectGuid();
    }
    
    public void setCorpObjectID(String corpObjectID)
    {
    	mUser.setCorpObjectID(corpObjectID);
    }
    
    public void setCorpObjectGuid(String corpObjectGuid)
    {
    	mUser.setCorpObjectGuid(corpObjectGuid);
    }


    public CorporateRepository getCorporateRepository()
    {
    	return mUser.getCorporateRepository();    	
    }
    
    /**
     * Returns the raw int source code from the wrapped user; values are not checked here.
     */
    public int getUserSource()
    {
    	return mUser.getUserSource();
    }
    
    public void setUserSource(int userSource)
    {
    	mUser.setUserSource(userSource);
    }
    
    public boolean isExternalAuthenticated()
    {
    	return mUser.isExternalAuthenticated();
    }
    
    public void setExternalAuthenticated(boolean isExternalAuthenticated)
    {
    	mUser.setExternalAuthenticated(isExternalAuthenticated);
    }
    
    public CorpUser getCorpUser() 
    {
        return mUser.getCorpUser();
    }

    /**
     * Returns whether this user needs to be upgraded from its CorpUser.
     *
     * @return true if an upgrade is needed
     */
    public boolean needsUpgrade()
    {
        return mUser.needsUpgrade();
    }

    /***
     * Upgrades any user attributes from the Corporate Repository
     *
     * @param corpUser the corporate user to upgrade from
     * @return true if this user needs to be resaved
     */
    public boolean upgrade(CorpUser corpUser)
    {
        return mUser.upgrade(corpUser);
    }
}
