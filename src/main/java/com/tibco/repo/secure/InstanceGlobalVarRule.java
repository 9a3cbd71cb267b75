/*
 * A stand-alone instance global-variable rule, kind 5, with the fixed privilege
 * "|Repo_Instance_GLOBAL_VAR". It can't be linked to other rules: setting a previous rule, or
 * adding or removing a following one, always throws. Locking overwrites the stored locker without
 * any conflict check, and the integrity check always returns true.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityRuleLockedException;

public class InstanceGlobalVarRule extends Rule {
    protected InstanceGlobalVarRule(String mRule,
			    boolean mToBeInherited,
			    String otherInfo) throws RepoSecurityException {
        super(mRule, mToBeInherited, otherInfo);
    }

    /**
     * This overload is a no-op. A locker is recorded only through the String overload below.
     */
    public void lockTheRule() {} // No thing
    public void lockTheRule(String locker) throws RepoSecurityRuleLockedException {mLocker = locker;}
    public boolean checkIntegrityOfRules(String locker) throws RepoSecurityRuleLockedException {return true;}
    public boolean isReadRule() {return false;}
    public boolean isCustomRule() {return false;}

    public void addFollowingRule(Rule rule) throws RepoSecurityException {
    	    throw new RepoSecurityException("Can not add following rules of InstanceGlobalVarRule");
    }

    public void removeFollowingRule(Rule rule) throws RepoSecurityException {
	    throw new RepoSecurityException("Can not remove following rules of InstanceGlobalVarRule");
    }

    public void setPreviousRule(Rule previousRule) throws RepoSecurityException {
        throw new RepoSecurityException("Can not set previous rules of InstanceGlobalVarRule");
    }

    public int whatKindOfRule() {return 5;}
    public String getPriv() {return "|Repo_Instance_GLOBAL_VAR";}
}
