/*
 * Adapts a User to the PasswordHistory interface that PasswordEnforcementMgr works with. Reads go
 * straight to the wrapped User. Each write goes to the User itself when its domain is a
 * MutableDomain. Otherwise it opens a mutable domain with the domain's default authentication
 * context, loads the same user by URI, changes and commits it, re-reads mUser from the original
 * domain, and destroys the mutable domain in finally. Failures on that path are logged at debug
 * level and never thrown to the caller.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.User;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.log.Logger;
import com.tibco.security.swi.tibcryptx.excp.password.EmptyPasswordHistoryException;
import com.tibco.security.swi.tibcryptx.pswd.Password;
import com.tibco.security.swi.tibcryptx.pswd.PasswordHistory;
import com.tibco.security.swi.tibcryptx.pswd.factory.PasswordPolicyFactory;
import com.tibco.security.tibcryptx.password.PasswordEnforcementMgr;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;

class PasswordHistoryWrapper implements PasswordHistory {
	User mUser;
	private static final String CLASS_NAME="PasswordHistoryWrapper";
	
	PasswordHistoryWrapper(PasswordEnforcementMgr mgr, User user) throws GeneralSecurityException {
		if (user==null) throw new IllegalArgumentException("Please specify a User.");
		mUser = user;
		// An empty history is seeded once, at construction: the clear text of the first
		// RetrievableCredential goes to the manager as the initial password, with the policy
		// returned by getDummyPasswordPolicyInstance("XML").
		if (mUser.getPasswordHistoryLength()==0)
		{
			PasswordHistory ph = this;
			// In a mutable domain the cast requires the User to implement PasswordHistory, so the
			// manager writes to it directly; otherwise it writes back through this wrapper's
			// setters.
			if (user.getDomain() instanceof MutableDomain)
				ph = (PasswordHistory)mUser;
			char[] initialPassword = null;
			for (Iterator iter = user.getCredentials().iterator(); iter.hasNext(); ) {
				Credential credential = (Credential)iter.next();
				if (credential instanceof RetrievableCredential) {
					initialPassword = ((RetrievableCredential)credential).getClearText();
					break;
				}
			}
		
			// With no retrievable credential there is no clear text to seed from, so construction
			// fails.
			if (initialPassword == null) throw new EmptyPasswordHistoryException();
		
			mgr.initialPasswordAdd(user.getName(), initialPassword, PasswordPolicyFactory.getDummyPasswordPolicyInstance("XML"), ph);
		}
	}

	public List getHistory() {
		return mUser.getHistory();
	}

	public void setHistory(List passwordHistory) {
		if (mUser.getDomain() instanceof MutableDomain)
			mUser.setHistory(passwordHistory);
		else {
			// The original domain cannot be changed, so a separate mutable domain is opened for
			// this single update.
			MutableDomain mad = mUser.getDomain().getMutableDomain(mUser.getDomain().getDefaultAuthenticationContext());
			try {
				User user = (User)mad.getEntityByURI(mUser.getURI());
				if (user == null) {
					Logger.getLogger().debug("warnRole", CLASS_NAME, "setHistory ignored" +
							 " for unknown user " + mUser.getName(), null);
					// Returning inside try still runs finally, so the temporary domain is
					// destroyed on every path, including this one.
					return;
				}
				user.setHistory(passwordHistory);
				mad.commit();
				// The commit changed the store, not mUser, so the user is fetched again from the
				// original domain; if that lookup returns null the old object is kept.
				User updatedUser = (User)mUser.getDomain().getEntityByURI(mUser.getURI());
				if (updatedUser != null)
					mUser = updatedUser;
			} catch (Exception ex) {
				Logger.getLogger().debug("warnRole", CLASS_NAME,
						 Logger.getExceptionStackTrace(ex), null);
			} finally { mad.destroy(); }
		}
	}

	/**
	 * A null history from the User counts as length 0, the same as an empty list.
	 */
	public int getPasswordHistoryLength() {
		List hist = getHistory();
		if (hist == null)
			return 0;
		else
			return hist.size();
	}

	/**
	 * The first history entry supplies the value; a null or empty history raises
	 * EmptyPasswordHistoryException.
	 */
	public String getPasswordValue() throws EmptyPasswordHistoryException {
		List hist = getHistory();
		if (hist == null || hist.size() == 0)
			throw new EmptyPasswordHistoryException();
		else
			return ((Password)hist.get(0)).getValue();
	}

	public void setPasswordReset(boolean toSet) {
		if (mUser.getDomain() instanceof MutableDomain)
			mUser.setPasswordReset(toSet);
		else {
			MutableDomain mad = mUser.getDomain().getMutableDomain(mUser.getDomain().getDefaultAuthenticationContext());
			try {
				User user = (User)mad.getEntityByURI(mUser.getURI());
				if (user == null) {
					Logger.getLogger().debug("warnRole", CLASS_NAME, "setPasswordReset ignored" +
							 " for unknown user " + mUser.getName(), null);
					return;
				}
				user.setPasswordReset(toSet);
				mad.commit();
				User updatedUser = (User)mUser.getDomain().getEntityByURI(mUser.getURI());
				if (updatedUser != null)
					mUser = updatedUser;
			} catch (Exception ex) {
				Logger.getLogger().debug("warnRole", CLASS_NAME,
						 Logger.getExceptionStackTrace(ex), null);
			} finally { mad.destroy(); }
		}
	}

	public boolean isPasswordReset() {
		return mUser.isPasswordReset();
	}

	public int getFailureCount() {
		return mUser.getFailureCount();
	}

	public void resetFailureCount() {
		if (mUser.getDomain() instanceof MutableDomain)
			mUser.resetFailureCount();
		else {
			// Avoids opening a mutable domain and committing when the count is already zero.
			if (getFailureCount() == 0) return;
			MutableDomain mad = mUser.getDomain().getMutableDomain(mUser.getDomain().getDefaultAuthenticationContext());
			try {
				User user = (User)mad.getEntityByURI(mUser.getURI());
				if (user == null) {
					Logger.getLogger().debug("warnRole", CLASS_NAME, "resetFailureCount ignored" +
							 " for unknown user " + mUser.getName(), null);
					return;
				}
				user.resetFailureCount();
				mad.commit();
				User updatedUser = (User)mUser.getDomain().getEntityByURI(mUser.getURI());
				if (updatedUser != null)
					mUser = updatedUser;
			} catch (EntityLockedException ex) {
				Logger.getLogger().debug("warnRole", CLASS_NAME,
						 "Could not resetFailureCount for user " + mUser.getName() + " which is locked.", null);
			} catch (Exception ex) {
				Logger.getLogger().debug("warnRole", CLASS_NAME,
						 Logger.getExceptionStackTrace(ex), null);
			} finally { mad.destroy(); }
		}
	}

	public void increaseFailureCount() {
		if (mUser.getDomain() instanceof MutableDomain)
			mUser.increaseFailureCount();
		else {
			MutableDomain mad = mUser.getDomain().getMutableDomain(mUser.getDomain().getDefaultAuthenticationContext());
			try {
				User user = (User)mad.getEntityByURI(mUser.getURI());
				if (user == null) {
					Logger.getLogger().debug("warnRole", CLASS_NAME, "resetFailureCount ignored" +
							 " for unknown user " + mUser.getName(), null);
					return;
				}
				// Unlike resetFailureCount, there is no early exit, so every call opens a mutable
				// domain and commits.
				user.increaseFailureCount();
				mad.commit();
				User updatedUser = (User)mUser.getDomain().getEntityByURI(mUser.getURI());
				if (updatedUser != null)
					mUser = updatedUser;
			} catch (EntityLockedException ex) {
				Logger.getLogger().debug("warnRole", CLASS_NAME,
						 "Could not increaseFailureCount for user " + mUser.getName() + " which is locked.", null);
			} catch (Exception ex) {
				Logger.getLogger().debug("warnRole", CLASS_NAME,
						 Logger.getExceptionStackTrace(ex), null);
			} finally { mad.destroy(); }
		}
	}
}
