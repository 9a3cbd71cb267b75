package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityRuleLockedException;

/*
 * A class for write rule.
 */
public class WriteRule extends Rule {
 
	protected WriteRule(String iRuleName, boolean iIsNewlyCreated, String iLocker)
		throws RepoSecurityException {
		super(iRuleName, iIsNewlyCreated, iLocker);
	}

	public boolean  isReadRule() {
		return false;
	}

	public boolean  isCustomRule() {
		return false;
	}

	/**
	 * The lock is refused if this rule or its previous read rule is held by another locker.
	 * Lockers are compared by value. A null iLocker unlocks the rule when neither rule is locked.
	 */
	public synchronized void lockTheRule(String iLocker)
		throws RepoSecurityRuleLockedException {
		if ((mLocker != null) && !mLocker.equals(iLocker))
			throw new RepoSecurityRuleLockedException(mLocker,
				getRuleString(), getPriv());
		else
			if ((mPreviousRule != null) && (mPreviousRule.mLocker != null) &&
				!mPreviousRule.mLocker.equals(iLocker)) {
				throw new RepoSecurityRuleLockedException(
					mPreviousRule.mLocker,
					mPreviousRule.getRuleString(), mPreviousRule.getPriv());
			}
			else {
				mLocker = iLocker;
			}
	}
	
/* Throws if this rule or its previous rule is locked by another locker. */

	public synchronized boolean checkIntegrityOfRules(String iLocker) throws RepoSecurityRuleLockedException {

		if ((mLocker != null) && !mLocker.equals(iLocker)) {
			throw new RepoSecurityRuleLockedException(mLocker,
				getRuleString(), getPriv());
		} 

		if ((mPreviousRule != null) && (mPreviousRule.mLocker != null) && !mPreviousRule.mLocker.equals(iLocker)) {
				throw new RepoSecurityRuleLockedException(
					mPreviousRule.mLocker,
					mPreviousRule.getRuleString(), mPreviousRule.getPriv());
		}

		return true;
	}

/* Only a read rule may be the previous rule of a write rule. */
	public synchronized void setPreviousRule(Rule iRule) throws RepoSecurityException {
		if ((iRule != null) && !(iRule instanceof ReadRule)) {
			throw new RepoSecurityException("Can not add the rule as previous rule");
		}
		else {
			mPreviousRule = iRule;
		}
	}

	/**
	 * A write rule is always a leaf, so it has no following rules to add or remove.
	 */
	public synchronized void addFollowingRule(Rule iRule) throws RepoSecurityException {
		throw new  RepoSecurityException("Can not add following rules of WriteRule");
	}

	public synchronized void removeFollowingRule(Rule iRule) throws RepoSecurityException {
		throw new  RepoSecurityException("Can not remove following rules of WriteRule");
	}

	public int whatKindOfRule(){
		return RULE_TYPE_WRITE_RULE;
	}

	public String getPriv() {
		return	"|Write";
	}

	public String toString() {
		String s = null;
		synchronized(mUserList) {
			s = new String("Size of user list for the write rule(" + mRule + ") :" +
				((mUserList == null) ? "0" : String.valueOf(mUserList.size())));
		}
		return s;
	}
}
