/*
 * A stand-alone repository admin rule, kind 3, with the fixed privilege "|Repo_ADMIN". It refuses
 * every link: adding or removing following rules and setting a previous rule all throw. Its
 * integrity check always passes.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityRuleLockedException;

public class RepoAdminRule extends Rule {
    protected RepoAdminRule(String mRule,
			boolean mToBeInherited,
			String otherInfo) throws RepoSecurityException {
        super(mRule, mToBeInherited, otherInfo);
    }

    /**
     * Replaces any existing locker without the conflict checks that ReadRule performs, so a second
     * caller simply takes over the lock.
     */
    public void lockTheRule(String locker) throws RepoSecurityRuleLockedException {mLocker = locker;}
    public boolean checkIntegrityOfRules(String locker) throws RepoSecurityRuleLockedException {return true;}
    public boolean isReadRule() {return false;}
    public boolean isCustomRule() {return false;}

    public void addFollowingRule(Rule rule) throws RepoSecurityException {
        throw new RepoSecurityException("Can not add following rules of RepoAdminRule");
    }

    public void removeFollowingRule(Rule rule) throws RepoSecurityException {
	    throw new RepoSecurityException("Can not remove following rules of RepoAdminRule");
    }

    public void setPreviousRule(Rule previousRule) throws RepoSecurityException {
        throw new RepoSecurityException("Can not set previous rules of RepoAdminRule");
    }

    public int whatKindOfRule() {return 3;}
    public String getPriv() {return "|Repo_ADMIN";}
}
