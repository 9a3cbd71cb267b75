package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityRuleLockedException;

/**
 * A custom rule carries its own privilege string and may only hang under a read rule; it never has
 * following rules of its own.
 */
public class CustomRule extends Rule {
	
	private String privilege;
	
    protected CustomRule(String mRule,
    		     boolean mToBeInherited,
		     String otherInfo,
		     String privilege) throws RepoSecurityException {
        super(mRule, mToBeInherited, otherInfo);
        this.privilege = privilege;
    }

    public boolean isReadRule() {return false;}
    public boolean isCustomRule() {return true;}

	synchronized public void lockTheRule(String locker) throws RepoSecurityRuleLockedException {
		// If a rule has been locked by someone before,
		// you can not lock the rule or any rule under the rule
		try {
			// Lockers are compared by value, so an equal but distinct string counts as the same
			// locker.
			if (mLocker != null && !mLocker.equals(locker)) {
				throw new RepoSecurityRuleLockedException(mLocker, getRuleString(), getPriv());
			}
			// A lock held on the parent read rule by someone else blocks locking this rule too.
			if (mPreviousRule != null && mPreviousRule.mLocker != null && !mPreviousRule.mLocker.equals(locker)) {
				throw new RepoSecurityRuleLockedException(mPreviousRule.mLocker, mPreviousRule.getRuleString(), mPreviousRule.getPriv());
			}
		} finally {}
		
		// Reached only when neither this rule nor its parent is held by another locker.
		mLocker = locker;
	}
	
	/**
	 * Same checks as lockTheRule but nothing is changed; returns true or throws.
	 */
	synchronized public boolean checkIntegrityOfRules(String locker) throws RepoSecurityRuleLockedException {
		// If a rule has been locked by someone before,
		// you can not lock the rule or any rule under the rule
		if (mLocker != null && !mLocker.equals(locker)) {
			throw new RepoSecurityRuleLockedException(mLocker, getRuleString(), getPriv());
		}
		if (mPreviousRule != null && mPreviousRule.mLocker != null && !mPreviousRule.mLocker.equals(locker)) {
			throw new RepoSecurityRuleLockedException(mPreviousRule.mLocker, mPreviousRule.getRuleString(), mPreviousRule.getPriv());
		}
		
		return true;
        }
	
	synchronized public void setPreviousRule(Rule previousRule) throws RepoSecurityException {
		// Only a ReadRule, or null to detach, may be the parent.
		if (previousRule != null && (previousRule instanceof ReadRule) == false) {
			throw new RepoSecurityException("Can not add the rule as previous rule");
		}
		mPreviousRule = previousRule;
	}

	/**
	 * Custom rules are leaves, so adding or removing children always fails.
	 */
	synchronized public void addFollowingRule(Rule rule) throws RepoSecurityException {
		throw new RepoSecurityException("Can not add following rules of CustomRule");
	}
	
	synchronized public void removeFollowingRule(Rule rule) throws RepoSecurityException {
		throw new RepoSecurityException("Can not remove following rules of CustomRule");
	}
    public int whatKindOfRule() {return 6;}
    public String getPriv() {return privilege;}
    	
    public String toString() {
        String info;
        // Locks the list before the null test, so a null list throws here instead of printing 0.
        synchronized(mUserList) {
        	info = new String("Size of user list for the custom rule(" + mRule + ") with privilege " + this.privilege + " :" + (mUserList == null ? "0" : String.valueOf(mUserList.size())));
        }
	return info;
    }
}
