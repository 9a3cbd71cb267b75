/*
 * Turns rule strings into concrete rule objects and holds the state that all rules share: the
 * locker's name, status flags, links to a previous rule and to following rules, and a cache of
 * User objects keyed by user name. The two createRule factories choose the subclass from the
 * privilege part. Subclasses decide how locking, integrity checks and chain links behave. Within
 * this class every access to the user cache synchronizes on the Hashtable itself. destroy locks
 * the rule object, marks it invalid and drops its cache, links and locker.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityRuleLockedException;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoMessageBundle;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.util.Hashtable;

/**
 * Base class of the security rules. A rule string is a folder path followed
 * by a privilege, e.g. 'folder/|Read', 'folder/|Write' or a custom
 * privilege such as 'folder/|Custom'.
 */

public abstract class Rule {

	/**
	 * Kind codes returned by whatKindOfRule; a write rule, for example, reports 2.
	 */
	public static final int  RULE_TYPE_READ_RULE   = 1;
	public static final int  RULE_TYPE_WRITE_RULE  = 2;
	public static final int  RULE_TYPE_REPO_ADMIN_RULE  = 3;
	public static final int  RULE_TYPE_INSTANCE_ADMIN_RULE  = 4;
	public static final int  RULE_TYPE_INSTANCE_GLOBAL_VAR_RULE = 5;
	public static final int  RULE_TYPE_CUSTOM_RULE = 6;

	/**
	 * Suffixes that createRule strips from a full rule string to leave the folder path:
	 * 'docs/|Read' is 10 characters, and removing the 6-character suffix leaves 'docs'.
	 */
	protected static final String	suffixRuleRead = "/|Read";
	protected static final String	suffixRuleWrite = "/|Write";

	/**
	 * Shared by all rules and registered once when the class loads; trace text is built only while
	 * its on flag is set.
	 */
	protected static RepoTraceType  mRuleTrace = new RepoTraceType("Rule");

	static {
		RepoTrace.register( mRuleTrace );
	}

	/**
	 * Null when the rule is unlocked; unLockTheRule and destroy both reset it to null.
	 */
	public String          mLocker;
	public boolean         mIsNewlyCreated;
	public boolean         mIsValid;
	public boolean         mIsUnderDeletion;
	public boolean         mIsUnderCreation;

	/**
	 * Links kept by the subclass implementations of setPreviousRule and the following-rule
	 * methods; a WriteRule accepts only a ReadRule as its previous rule and refuses following
	 * rules. setNullRuleChain clears both links.
	 */
	protected Rule  	mPreviousRule;
	protected Rule[]	mFollowingRules;
	protected String	mRule;
	/**
	 * Maps each user name to its User; every read and write in this class synchronizes on this
	 * table.
	 */
	protected Hashtable	mUserList;

/* Creates a rule from a full rule string such as 'folder/|Read' */
	public static Rule createRule(String iRuleName,
		boolean iIsNewlyCreated, String iLocker) throws RepoSecurityException {

		if( null == iRuleName) {
			throw new RepoSecurityException("Invalid rule "
				+ ": can not tell whether is is read or write rule");
		}
		else if (iRuleName.equals("|Read")) {

			// The bare privilege maps to a rule with an empty folder path. Without these exact
			// checks, '|Read' has no '/' and would reach the custom branch as a CustomRule.
			return new ReadRule("", iIsNewlyCreated, iLocker);
		}
		else if (iRuleName.equals("|Write")) {

			return new WriteRule("", iIsNewlyCreated, iLocker);
		}
		else if (iRuleName.endsWith(suffixRuleRead)) {

			// The suffix checks run before the custom branch, so 'docs/|Read' becomes a ReadRule
			// on 'docs' and not a CustomRule with privilege '|Read'.
			return new ReadRule(iRuleName.substring(0,
				iRuleName.length()-suffixRuleRead.length()),
				iIsNewlyCreated, iLocker);
		}
		else if (iRuleName.endsWith(suffixRuleWrite)) {

			return new WriteRule(iRuleName.substring(0,
				iRuleName.length()-suffixRuleWrite.length()),
				iIsNewlyCreated, iLocker);
		}
		else if (iRuleName.equals("|Repo_Instance_GLOBAL_VAR")) {
			// Admin and global-variable rules keep the whole string, privilege marker included, as
			// their rule name.
			return new InstanceGlobalVarRule(iRuleName, iIsNewlyCreated, iLocker);
		}
		else if (iRuleName.equals("|Repo_Instance_ADMIN")) {
			return new InstanceAdminRule(iRuleName, iIsNewlyCreated, iLocker);
		}
		else if (iRuleName.equals("|Repo_ADMIN")) {
			return new RepoAdminRule(iRuleName, iIsNewlyCreated, iLocker);
		}
		else {
 /* code to handle custom privs */
			int last_sep = iRuleName.lastIndexOf('/');
			// With no '/', only a string that begins with '|' is accepted, as a custom privilege
			// on the empty path. '|Approve' gives a CustomRule on "" with privilege '|Approve',
			// while 'Approve' throws.
			if( last_sep == -1 ) {
				if( iRuleName.startsWith("|") ) {
					return new CustomRule("", iIsNewlyCreated, iLocker, iRuleName);
				}
				else {
					throw new RepoSecurityException("Unknown rule "
						+ ": Can not tell the kind of the rule "+iRuleName);
				}
			}
			else {
				// A trailing '/' leaves no privilege text, so 'docs/' is refused.
				if( last_sep == (iRuleName.length() -1) ) {
					throw new RepoSecurityException("Unknown rule "
						+ ": Can not tell the kind of the rule "+iRuleName);
				}
				else {
 /* For custom rule the part after the last '/' is the privilege */
					String privName = iRuleName.substring(last_sep+1);
					// Example: in 'docs/|Approve' the last '/' is at index 4, which gives
					// privilege '|Approve' and path 'docs'. 'docs/Approve' throws because the part
					// after the slash does not begin with '|'.
					if (privName == null || !privName.startsWith("|")) {
						throw new RepoSecurityException("Security rule should start with \'|\' "
							+ ": Can not tell the kind of the rule "+iRuleName);
					}

					return new CustomRule(iRuleName.substring(0, last_sep), iIsNewlyCreated,
										  iLocker, privName);
				}
			}
  		}
	}

	/**
	 * Takes the folder path and the privilege separately, so no suffix is parsed. Read, write and
	 * custom rules use iRuleName as their path. The admin and global-variable rules ignore
	 * iRuleName and take the privilege as their name. Any other privilege must begin with '|'.
	 */
	public static Rule createRule(String iRuleName, String iPrivilege,
		boolean iIsNewlyCreated, String iLocker) throws RepoSecurityException {

		if( null == iPrivilege) {
			throw new RepoSecurityException("Invalid privilege for security rule "
				+ ": " + iPrivilege);
		}
		else if (iPrivilege.equals("|Read")) {
			return new ReadRule(iRuleName, iIsNewlyCreated, iLocker);
		}
		else if (iPrivilege.equals("|Write")) {
			return new WriteRule(iRuleName, iIsNewlyCreated, iLocker);
		}
		else if (iPrivilege.equals("|Repo_Instance_GLOBAL_VAR")) {
			return new InstanceGlobalVarRule(iPrivilege, iIsNewlyCreated, iLocker);
		}
		else if (iPrivilege.equals("|Repo_Instance_ADMIN")) {
			return new InstanceAdminRule(iPrivilege, iIsNewlyCreated, iLocker);
		}
		else if (iPrivilege.equals("|Repo_ADMIN")) {
			return new RepoAdminRule(iPrivilege, iIsNewlyCreated, iLocker);
		}
		else {
			if (!iPrivilege.startsWith("|")) {
				throw new RepoSecurityException("Security rule should start with \'|\' "
					+ ": Can not tell the kind of the rule "+iRuleName);
			}
			return new CustomRule(iRuleName, iIsNewlyCreated, iLocker, iPrivilege);
		}
	}

	/**
	 * Protected, so instances come from the createRule factories through subclass constructors. A
	 * new rule starts valid, with an empty user cache, and neither under creation nor under
	 * deletion.
	 */
	protected Rule(String iRuleName, boolean iIsNewlyCreated, String iLocker) throws RepoSecurityException {
		if (mRuleTrace.on)
			mRuleTrace.trace("Inside constructor ("+iRuleName+", "+iIsNewlyCreated+", "+iLocker+")");

		if (null == iRuleName)
			throw new RepoSecurityException("Rule should have a name.");

		mRule = iRuleName;
		mIsNewlyCreated = iIsNewlyCreated;
		// lockers are interned so that they can be compared by reference
		if (iLocker != null)
			iLocker = iLocker.intern();

		mLocker = iLocker;
		mUserList = new Hashtable();
		mIsValid = true;
		mIsUnderDeletion = false;
		mIsUnderCreation = false;

		if (mRuleTrace.on)
			mRuleTrace.trace("Outside constructor :" + iRuleName);

	}

	/**
	 * Clears the locker directly, with none of the checks that a subclass lockTheRule makes.
	 */
	public void unLockTheRule() {
		mLocker = null;
	}

	public abstract void lockTheRule(String iLocker)
		throws RepoSecurityRuleLockedException;

	public abstract boolean checkIntegrityOfRules(String iLocker)
		throws RepoSecurityRuleLockedException;

	public abstract void setPreviousRule(Rule rule)
		throws RepoSecurityException;

	public abstract void addFollowingRule(Rule rule)
		throws RepoSecurityException;

	public abstract void removeFollowingRule(Rule rule)
		throws RepoSecurityException;

	public abstract int whatKindOfRule();

	public abstract boolean isReadRule();

	public abstract boolean isCustomRule();

	public abstract String getPriv();

	/**
	 * Returns the cached User, or null when no entry exists for that name.
	 */
	public User getUser(String iUserName) {
		return findUser(iUserName);
	}

	public String getRuleString() {
		return mRule;
	}

	/**
	 * A null user, or a user without a name, throws. The user is stored only when no entry exists
	 * for its name. Otherwise the cached User stays in place, iUser is not stored and the event is
	 * only traced.
	 */
	public void addUser( User iUser) throws RepoSecurityException {
		String     lUserName;

    	if (iUser == null)
    		throw new RepoSecurityException("Invalid empty user");
    	lUserName = iUser.getUserName();

		if( mRuleTrace.on ) mRuleTrace.trace("Inside addUser : "+
			this.mRule+" : "+lUserName);

    	if (lUserName == null)
    		throw new RepoSecurityException("Invalid user name in the User");

		if (findUser(lUserName) == null) {
			if( mRuleTrace.on ) mRuleTrace.trace("Inside addUser : "+
				this.mRule+" : New user "+lUserName);
			cacheUser(lUserName, iUser);
		}
		else {
			if( mRuleTrace.on ) mRuleTrace.trace("Inside addUser : "+
				this.mRule+" : Update user "+lUserName);
		}
		if( mRuleTrace.on ) mRuleTrace.trace("Outside addUser");
	}

	public void clearCache() {
  		synchronized(mUserList) {
  			mUserList.clear();
		}
	}

	/**
	 * The rule's own lock is taken first and the user-table lock second, inside clearCache.
	 * Afterwards the rule reports invalid and has no locker, no chain links and an empty user
	 * cache.
	 */
	public synchronized void destroy() {
		mIsValid = false;
		clearCache();
		setNullRuleChain();
		mLocker = null;
		mIsUnderDeletion = false;
		mIsUnderCreation = false;
	}

	public void setNullRuleChain() {
		mPreviousRule = null;
		mFollowingRules = null;
	}

	public Rule getPreviousRule() {
		return mPreviousRule;
	}

	public Rule[] getFollowingRules() {
		return mFollowingRules;
	}

	/**
	 * Reports only the number of cached users, read while holding the table lock.
	 */
	public String toString() {
		String s = null;
		synchronized(mUserList) {
			s = new String("Size of user list for the rule(" + mRule + ") :" +
				((mUserList == null) ? "0" : String.valueOf(mUserList.size())));
		}
		return s;
	}

	private User findUser(String key) {
		synchronized(mUserList) {
			return (User) mUserList.get(key);
		}
	}

	/**
	 * Hashtable throws on a null key or value, so a null here is logged as a warning and nothing
	 * is stored.
	 */
	private void cacheUser(String key, User value) {
		if (key != null && value != null) {
  			synchronized(mUserList) {
  				mUserList.put(key, value);
			}
  		}
  		else
  			RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200044", mRule));
	}
}
