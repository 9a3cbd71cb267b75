/*
 * A read rule at the centre of a rule chain, with at most one previous read rule and a packed
 * array of following read, write or custom rules. Locking and the integrity check both refuse when
 * this rule, its previous rule or any following rule is held by a different locker; only locking
 * then records the locker here. Adding a following rule first removes any equal one and then
 * appends the new one after the last used slot, growing the array when it is full. All mutators
 * and checks synchronize on the rule itself.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityRuleLockedException;

public class ReadRule extends Rule {
    protected ReadRule(String mRule,
		    boolean mToBeInherited,
		    String otherInfo) throws RepoSecurityException {
        super(mRule, mToBeInherited, otherInfo);
    }

    public boolean isReadRule() {return true;}
    public boolean isCustomRule() {return false;}

	synchronized public void lockTheRule(String locker) throws RepoSecurityRuleLockedException {
		// If a rule has been locked by someone before,
		// you can not lock the rule or any rule under the rule
		try {
			if (mLocker != null && !mLocker.equals(locker)) {
				throw new RepoSecurityRuleLockedException(mLocker, getRuleString(), getPriv());
			}
			if (mPreviousRule != null && mPreviousRule.mLocker != null && !mPreviousRule.mLocker.equals(locker)) {
				throw new RepoSecurityRuleLockedException(mPreviousRule.mLocker, mPreviousRule.getRuleString(), mPreviousRule.getPriv());
			}		
			// The following array is packed from slot 0, so the scan stops at the first null and
			// the slots past it are never inspected.
			if (mFollowingRules != null) {
				for (int i=0; i<mFollowingRules.length; i++) {
					if (mFollowingRules[i] == null) break;
					if (mFollowingRules[i].mLocker != null && !mFollowingRules[i].mLocker.equals(locker)) {
						throw new RepoSecurityRuleLockedException(mFollowingRules[i].mLocker, mFollowingRules[i].getRuleString(), mFollowingRules[i].getPriv());
					}
				}
			}
		} finally {}
		mLocker = locker;
	}
	/**
	 * Runs the same three checks as lockTheRule but records nothing, so it either returns true or
	 * throws the first conflict it finds.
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
		if (mFollowingRules != null) {
			for (int i=0; i<mFollowingRules.length; i++) {
				if (mFollowingRules[i] == null) break;
				if (mFollowingRules[i].mLocker != null && !mFollowingRules[i].mLocker.equals(locker)) {
					throw new RepoSecurityRuleLockedException(mFollowingRules[i].mLocker, mFollowingRules[i].getRuleString(), mFollowingRules[i].getPriv());
				}
			}
		}
		
		return true;
        }
	
	synchronized public void setPreviousRule(Rule previousRule) throws RepoSecurityException {
		// Only a ReadRule may become the previous rule; null is accepted and detaches the current
		// one.
		if (previousRule != null && (previousRule instanceof ReadRule) == false) {
			throw new RepoSecurityException("Can not add the rule as previous read rule");
		}
		mPreviousRule = previousRule;
	}

	synchronized public void addFollowingRule(Rule rule) throws RepoSecurityException {
		if (rule != null &&
			(rule instanceof ReadRule) == false &&
			(rule instanceof WriteRule) == false &&
			(rule instanceof CustomRule) == false) {
			throw new RepoSecurityException("Can not add the rule as folowing rule");
		}
	    
		// Removing first means that re-adding an equal rule (same rule string, kind and privilege)
		// moves it to the end instead of storing it twice.
		removeFollowingRule(rule);
	    
		if (mFollowingRules == null) {mFollowingRules = new Rule[4];} // The initial size is always 4

		// Walks back from the end to find the last occupied slot. On an empty array index ends at
		// -1, so the new rule lands in slot 0.
		int index = mFollowingRules.length - 1;
		while(index >= 0 && mFollowingRules[index] == null) {index--;}
		// A full array is replaced by a larger one. With 4 slots, index is 3 and the new array has
		// 3*2 = 6 slots, so the rule goes into slot 4.
		if (index == mFollowingRules.length - 1) {
			Rule[] tempRules = new Rule[index*2]; // Extend the following rules to be double based on the current No.
			for (int i=0; i<=index; i++) {tempRules[i] = mFollowingRules[i];} // Copy the existing rules to the new array
			mFollowingRules = tempRules;
		}
		mFollowingRules[index+1] = rule;
	}
	
	synchronized public void removeFollowingRule(Rule rule) throws RepoSecurityException {
		if (rule != null &&
			(rule instanceof ReadRule) == false &&
			(rule instanceof WriteRule) == false &&
			(rule instanceof CustomRule) == false) {
			throw new RepoSecurityException("Can not remove the rule as folowing read rule");
		}
	    
		if (rule == null) return; // Nothing to do
	    
		if (mFollowingRules == null) return; // Doesn't exist, no need to remove it
	    
		int index = -1;
		for (int i=0; i<mFollowingRules.length; i++) {
			if (mFollowingRules[i] == null) break;
			Rule rTrule = mFollowingRules[i];
			// A match needs the rule string, kind and privilege to agree; object identity is not
			// compared.
			if (rTrule.mRule != null &&
				rTrule.mRule.equals(rule.mRule) &&
				rTrule.whatKindOfRule() == rule.whatKindOfRule() &&
				rTrule.getPriv().equals(rule.getPriv())) {
				index = i;
				break;
			}
		}
	    
		if (index >= 0) { // Found the rule
			// Shifts each later entry one slot left over the removed one, then clears the last
			// slot so the array stays packed. For example, removing B from [A,B,C,null] gives
			// [A,C,null,null].
			for (int i=index; i<mFollowingRules.length-1; i++) {
				if (mFollowingRules[i] == null) break;
				mFollowingRules[i] = mFollowingRules[i+1]; // moving... 
			}
			mFollowingRules[mFollowingRules.length-1] = null; // clear to null
		}
	}

    public int whatKindOfRule() {return 1;}
    public String getPriv() {return "|Read";}
    	
    /**
     * Reports the rule string and user-list size, with the size read while holding the list's
     * monitor.
     */
    public String toString() {
        String info;
        synchronized(mUserList) {
        	info = new String("Size of user list for the read rule(" + mRule + ") :" + (mUserList == null ? "0" : String.valueOf(mUserList.size())));
        }
	return info;
    }
}
