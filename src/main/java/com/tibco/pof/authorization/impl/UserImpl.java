package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CookieCredential;
import com.tibco.pof.authorization.CorpUser;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.InvalidCredentialException;
import com.tibco.pof.authorization.LocaleManager;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.PasswordImpl;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.SharedSecretCredential;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.UserNameTracker;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityException;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;
import com.tibco.security.AXSecurityException;
import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.impl.DefaultAuditLogClient;
import com.tibco.security.swi.tibcryptx.excp.password.AccountLockoutException;
import com.tibco.security.swi.tibcryptx.excp.password.EmptyPasswordHistoryException;
import com.tibco.security.swi.tibcryptx.excp.password.InvalidPasswordHistoryException;
import com.tibco.security.swi.tibcryptx.excp.password.InvalidPasswordPolicyException;
import com.tibco.security.swi.tibcryptx.pswd.Password;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;
import com.tibco.security.swi.tibcryptx.pswd.factory.PasswordPolicyFactory;
import com.tibco.security.tibcryptx.password.PasswordEnforcementMgr;
import com.tibco.security.util.TibcryptUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Implementation for User entity
 *
 */
public class UserImpl extends AbstractLogicalEntity implements User, Principal {

    /**
     * Category name used by the static removal helpers, which have no instance whose
     * getLogCategory() they could call.
     */
    public static final String LOG_CATEGORY = "UserImpl";

    /**
     * List of credential class names.
     */
    protected ArrayList mCredentialClasses = new ArrayList(11);

    /**
     * List of credential values.
     */
    protected ArrayList mCredentialValues = new ArrayList(11);

    /**
     * User's locale
     */
    protected String mLocaleString = null;

    /**
     * Case sensitive name.
     */
    protected String mCaseSensitiveName = null;

    /**
     * The Collection of credentials - lazily initialized.
     */
    protected transient Collection mCredentialCollection = null;

    /**
     * Flag that indicates a password reset.
     */
    protected boolean mPasswordReset = false;

    /**
     * Keeps track of the number of failed matching attempts.
     */
    protected int mFailureCount = 0;

    /**
     * The user source: 0 = not set, 1 = local, 2 = synchronized.
     * 
     * @see User
     */
    protected int mUserSource = USER_SOURCE_UNDEFINED;

    /**
     * Boolean indicating the user has been externally authenticated.
     */
    protected boolean mExternalAuthenticated = false;

    /**
     * Cached ID of the CorpUser associated with this User.
     */
    protected String mCorpUserID = null;

    /**
     * Cached Guid of the CorpUser associated with this User.
     */
    protected String mCorpUserGuid = null;

    /**
     * Construction.
     */
    public UserImpl() {
        // Gives a new user a formatted default name so getName() is not null before a real name is
        // set; setName() lowercases it like any other name.
        setName(EntityException.getFormattedMessage("POF-12073", new Object[0]));
    }

    /**
     * Returns the type of entity class that this model represents.
     * 
     * @return Class the entity class that this model represents.
     */
    public final Class getEntityType() {
        return User.class;
    }

    /**
     * The User name is not case sensitive, thus we force it to lowercase in case of 
     * creation or name change.
     * @see com.tibco.pof.entity.AbstractLogicalEntity#setName(java.lang.String)
     */
    public void setName (String name) {
        // Trimming happens before the case-sensitive copy is kept, so both forms lack surrounding
        // whitespace; for " Bob " the stored name is "bob" and the case-sensitive name is "Bob".
        if (name != null)
            name = name.trim();
        
        // Captured between the trim and the lowercasing so that the original case survives while
        // the entity name itself is case-insensitive.
        String caseSensitiveName = name;
        
        if (name != null)
            name = name.toLowerCase();
            
        mCaseSensitiveName = caseSensitiveName;
    
        // The superclass only ever sees the lowercased name, so lookups by name must use lowercase
        // too.
        super.setName(name);
    }
    
    /**
     * The User name is not case sensitive, but we might want to retain the original case.
     * @return the user name in the case it was created in.
     */
    public String getCaseSensitiveName() {
        // A user loaded without a stored case-sensitive name falls back to the lowercased entity
        // name and caches it.
        if (mCaseSensitiveName == null)
            mCaseSensitiveName = getName();
            
        return mCaseSensitiveName;
    }
    
    /**
     * Gets the set of Credentials associated with the User.
     * 
     * @return The Collection of credentials
     */
    public Collection getCredentials() {
        if (mCredentialCollection == null) {
            mCredentialCollection = new CredentialCollection();
        }

        return mCredentialCollection;
    }

    /**
     * Returns true if any of the current credentials match the given credential.
     * 
     * @param credential
     *            the credential to match
     * @return true if any credential of this user matches the given credential
     *         otherwise false.
     * @throws AuthenticationException
     */
    public boolean matchCredential(Credential credential) throws AuthenticationException {
        // Audit logging is optional: the client is fetched only when the log server is up, and
        // authentication still runs when it is not.
        AuditLogClient audLogClient = null;
        boolean authenticationSuccess = false;
        try {
            if (DefaultAuditLogClient.isLogServerInitialized()) {
                audLogClient = DefaultAuditLogClient.getDefaulClient();
            }
            // Authentication runs before the audit event so the event records the real outcome; an
            // AuthenticationException from it passes straight to the caller with no audit entry.
            authenticationSuccess = this.authenticate(credential);
            if (audLogClient != null) {
                audLogClient.logAuthenticationEvent(EntityStoreManager.getAuditLogComponent(), this.getName(),
                        authenticationSuccess, null);
            }
        } catch (AuditSecurityException e) {
            // A failure in audit logging is only logged and does not change the authentication
            // result already computed.
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
        }
        return authenticationSuccess;
    }


    /**
     * Compares against every readable stored credential and succeeds on the first match; the
     * iterator skips credentials that could not be read back, so an unreadable one never matches.
     */
    private boolean matchesAnyCredential(Credential credential) {

        Iterator itor = getCredentials().iterator();

        while (itor.hasNext()) {
            Credential cred = (Credential) itor.next();
            if (cred.matchCredential(credential)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Local users (source 1) are checked against the password policy and then against stored
     * credentials; any other source is checked only against the corporate authenticator, and only
     * for credentials that can supply clear text.
     */
    private boolean authenticate(Credential credential) throws AuthenticationException {
        int userSource = getUserSource();
        if (userSource == USER_SOURCE_UNDEFINED) {
            userSource = computeUserSource(this);
        }

        if (userSource == USER_SOURCE_LOCAL) {
            PasswordPolicy policy = null;
            // Read before the policy check because a non-empty history means the enforcement
            // manager owns the password, which decides whether the stored-credential fallback
            // below may run.
            int historyLength = getPasswordHistoryLength();
            try {
                policy = ((AuthDomain) getDomain()).getPasswordPolicy();
                PasswordEnforcementMgr passwordEnforcementMgr = ((AuthDomain) getDomain()).getPasswordEnforcementMgr();
                // The enforcement manager path needs a policy, a manager and a credential that can
                // give back clear text; if any is missing, control falls through to the plain
                // credential match.
                if ( (policy != null) && (passwordEnforcementMgr !=null) && (credential instanceof RetrievableCredential))
                {
                    
                    // Success is signalled by this call returning normally; a rejected password
                    // arrives as one of the exceptions caught below.
                    passwordEnforcementMgr.passwordAuthentication(((RetrievableCredential) credential).getClearText(), policy ,new PasswordHistoryWrapper(passwordEnforcementMgr,this));
                    
                    // Returning here skips the stored-credential comparison, so with a policy in
                    // place the enforcement manager alone decides.
                    return true;
                } 
            } catch (IOException ioe) {
                // caught and logged
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ioe), null);
            } catch (AXSecurityException ise) {
                // caught and logged
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ise), null);
            } catch (InvalidPasswordPolicyException e) {
                // caught and logged
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            } catch (InvalidPasswordHistoryException ipe) {
                // caught and logged
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ipe), null);
            } catch (AccountLockoutException le) {
                // A locked account is the one failure passed to the caller with its own message
                // code rather than reported as a plain mismatch.
                throw new AuthenticationException(this.getName(), le, "POF-12121");
            } catch (GeneralSecurityException gse) {
                // This catch must stay after the more specific password exceptions above, which
                // are handled first when they are subclasses of GeneralSecurityException.
                throw new AuthenticationException(this.getName(), gse);
            }       
            
            // The plain credential comparison is allowed only when there is no policy or the user
            // has no password history yet; once a history exists a failed policy check cannot be
            // overridden by a stored credential.
            if ((policy == null) || (historyLength == 0)) {
                if (matchesAnyCredential(credential)) {
                    return true;
                }
            }

        } else {
            // Uses the shared authorization domain instead of this entity's domain to reach the
            // corporate repositories.
            AuthDomain domain = AuthorizationDomain.instance();
            if (domain.isUsingCorporateRepositories()) {
                if (credential instanceof RetrievableCredential) {
                    return domain.getCorporateRepositoryList().getCorpAuthenticator()
                            .isAuthenticated(getName(), ((RetrievableCredential) credential).getClearText());
                }
            }
        }
        // Reached for every path that did not prove the credential, including the
        // logged-and-swallowed exceptions above.
        return false;
    }


    /**
     * Returns the clear text of the first credential that can provide it, or null when the user
     * has none; callers use it to seed the password history with the current password.
     */
    static char[] getPofPassword(User user) {
        for (Iterator it = user.getCredentials().iterator(); it.hasNext();) {
            Credential cred = (Credential) it.next();
            if (cred instanceof RetrievableCredential) {
                return ((RetrievableCredential) cred).getClearText();
            }
        }
        return null;
    }


    /**
     * Sets the user password to the given password. This method should only be
     * used for setting a new password. In order to change a password use
     * {@link #setPassword(char[], char[])}.
     * 
     * @param newPass
     *            the new password
     * @throws InvalidCredentialException
     */
    public void setPassword(char[] newPass) throws InvalidCredentialException {

        // Every failure, including policy rejection, is rethrown as InvalidCredentialException
        // with the cause attached.
        try {
            // Make a copy of the password.

            int length = 0;
            if (newPass != null) {
                length = newPass.length;
            }
            // The copy is what gets stored and later wiped in storePasswordCredential, leaving the
            // caller's array untouched.
            char[] passCopy = new char[length];

            System.arraycopy(newPass, 0, passCopy, 0, length);

            PasswordPolicy policy = ((AuthDomain) getDomain()).getPasswordPolicy();

            if (policy != null) {
                PasswordEnforcementMgr passwordEnforcementMgr = ((AuthDomain) getDomain()).getPasswordEnforcementMgr();
                // With an empty history the current password is first recorded under a dummy
                // policy, so the new password is then checked against a history that already
                // contains it.
                if (getPasswordHistoryLength() == 0) {
                    char[] oldPwd = getPofPassword(this);
                    if (oldPwd != null) {
                        passwordEnforcementMgr.initialPasswordAdd(getName(), oldPwd, PasswordPolicyFactory
                                .getDummyPasswordPolicyInstance("XML"),
                                this);

                    }
                }
                // Re-read after the seeding step above: if seeding added an entry, the new
                // password goes through resetPassword rather than being added as the first one.
                if (getPasswordHistoryLength() == 0) {
                    passwordEnforcementMgr.initialPasswordAdd(getName(), newPass, policy, this);
                } else {
                    passwordEnforcementMgr.resetPassword(getName(), newPass, policy, this);
                }
            }

            // Runs even when no policy is configured; the credential type then defaults to an
            // encrypted password credential.
            storePasswordCredential(passCopy, policy);

        } catch (Exception ex) {
            throw new InvalidCredentialException(ex);
        }
    }

    /**
     * Updates the password for the user. If the old password doesn't match, or
     * the password is invalid in any way, then an exception is thrown.
     * 
     * @param oldPass
     *            the old password
     * @param newPass
     *            the new password
     * @throws InvalidCredentialException
     * @throws GeneralSecurityException
     */
    public void setPassword(char[] oldPass, char[] newPass) throws InvalidCredentialException,
            GeneralSecurityException {

        // Unlike the one-argument form, only GeneralSecurityException and IOException are wrapped;
        // other runtime failures reach the caller unchanged.
        try {
            // Make a copy of the password.

            int length = 0;
            if (newPass != null) {
                length = newPass.length;
            }
            char[] passCopy = new char[length];
            System.arraycopy(newPass, 0, passCopy, 0, length);

            PasswordPolicy policy = ((AuthDomain) getDomain()).getPasswordPolicy();
            if (policy != null) {
                PasswordEnforcementMgr passwordEnforcementMgr = ((AuthDomain) getDomain()).getPasswordEnforcementMgr();
                // Same history seeding as in setPassword(char[]), so changePassword can verify
                // oldPass against the recorded current password.
                if (getPasswordHistoryLength() == 0) {
                    char[] oldPwd = getPofPassword(this);
                    if (oldPwd != null) {
                        passwordEnforcementMgr.initialPasswordAdd(getName(), oldPwd, PasswordPolicyFactory
                                .getDummyPasswordPolicyInstance("XML"),
                                this);
                    }
                }
                // The enforcement manager checks oldPass and the policy; a mismatch arrives as an
                // exception and nothing is stored.
                passwordEnforcementMgr.changePassword(getName(), newPass, oldPass, policy, this);
            } else {
                /**
                 * If the policy is null -- just change the password without
                 * notifying the enforcemement manager.
                 */
                if (matchesAnyCredential(new PasswordCredential(oldPass)) == false) {
                    // Without a policy the old password is still required to match a stored
                    // credential before the new one is accepted.
                    throw new InvalidCredentialException(getName());
                }
            }
            // Storing comes last so that any failed check above leaves the existing credentials
            // unchanged.
            storePasswordCredential(passCopy, policy);

        } catch (java.security.GeneralSecurityException gse) {
            throw new InvalidCredentialException(gse);
        } catch (java.io.IOException e) {
            throw new InvalidCredentialException(e);
        }
    }


    /**
     * Takes a new password, and either saves it as an encrypted password, or as
     * a cookie.
     * 
     * @param passCopy
     * @throws InvalidPasswordPolicyException
     */
    private void storePasswordCredential(char[] passCopy, PasswordPolicy policy) throws InvalidPasswordPolicyException {
        SharedSecretCredential cred;

        /**
         * Determine if the new password should be saved as an encrypted
         * password, or as a cookie.
         */
        boolean storeAsCookie = false;

        // The policy's hash mode selects a CookieCredential; with no policy the password is always
        // stored as a PasswordCredential.
        if (policy != null) {
            storeAsCookie = policy.isHashPasswordMode();
        }
        if (storeAsCookie == true) {
            cred = new CookieCredential();
        } else {
            cred = new PasswordCredential();
        }
        cred.setPassword(passCopy);

        /**
         * Remove all existing credentials.
         */
        Iterator it = getCredentials().iterator();
        // Clearing through the iterator keeps the class and value lists in step and marks the user
        // for storage; afterwards the user holds exactly one credential.
        while (it.hasNext()) {
            it.next();
            it.remove();
        }

        getCredentials().add(cred);
        // Wiped only after the credential has taken the value, so the clear text does not linger
        // in the copied array.
        TibcryptUtil.wipe(passCopy);

    }


    /**
     * Validates the removal of this user and removes it from access control
     * lists and role membership configurations.
     * 
     * @param entity
     *            The entity to remove.
     * @throws EntityInvalidSyntaxException
     * @throws EntityLockedException
     */
    public void onRemove(Entity entity) throws EntityInvalidSyntaxException, EntityLockedException {
        // Superclass validation runs first, so its exceptions take precedence over the checks
        // below.
        super.onRemove(entity);

        // May be null when there is no current context; the checks below then report without a
        // locale and skip the self-removal test.
        AuthenticationContext ctx = ((AuthDomain) getDomain()).getDefaultAuthenticationContext();

        // A member of the super role cannot be removed.
        if (((AuthDomain) getDomain()).getSuperRole().getMembershipConfig().isAuthorized(
                new UserContext(this)) == true) {
            // Any user the super role authorizes is refused removal, so the super role always
            // keeps its members.
            throw new EntityInvalidSyntaxException((ctx != null) ? ctx.getLocale() : null, "POF-12084",
                    new Object[] {getName()});
        }

        /**
         * You can't remove yourself either.
         */
        if (ctx != null) {
            // Compares lowercased names, since entity names are stored lowercased, so a user
            // cannot delete the account it is logged in with.
            if (ctx.getUserName().equals(getName()) == true) {
                throw new EntityInvalidSyntaxException((ctx != null) ? ctx.getLocale() : null, "POF-12104",
                        new Object[] {getName()});
            }
        }

        /** Remove the user from any roles that it is in */
        String userName = this.getName();
        // Every store configuration is visited so that references in shared configuration domains
        // are removed as well as those in this domain.
        Iterator configIt = this.getDomain().getEntityStoreConfigurations().iterator();
        /** Check through domains for config domains as well */
        while (configIt.hasNext()) {
            MutableEntityStoreConfiguration config = (MutableEntityStoreConfiguration) configIt.next();
            EntityDomain configDomain = null;
            /*
             * For the current domain's own configuration the ACLs are looked up
             * through the authorization domain instance.
             */
            if (config.equals(this.getDomain().getEntityStoreConfiguration())) {
                // The own configuration's ACLs are read through the authorization domain instance,
                // while edits below go through this entity's mutable domain.
                configDomain = AuthorizationDomain.instance();
            } else {
                configDomain = config.getConfigDomain();
            }
            // Each ACL is only read here; the matching ACL is then looked up by URI in the
            // transactional domain so the removal is part of the pending change.
            Iterator roleIt = configDomain.getChildren(AccessControlList.class).iterator();
            while (roleIt.hasNext()) {
                UserNameTracker role = (UserNameTracker) roleIt.next();
                if (role.containsUser(userName)) {
                    MutableDomain tranDomain = null;
                    if (config.equals(this.getDomain().getEntityStoreConfiguration())) {
                        tranDomain = this.getMutableDomain();
                    } else {
                        tranDomain = config.getSharedConfigMutableDomain();
                    }
                    // Lookup by URI finds the mutable counterpart of the read-only ACL found
                    // above.
                    AccessControlList acl = (AccessControlList) tranDomain.getChildByURI(((AccessControlList) role).getURI());
                    acl.removeUser(this);

                }
            }
            // This scan uses the mutable domain of the configuration being visited.
            MutableDomain confDomain = config.equals(this.getDomain().getEntityStoreConfiguration())
                    ? this.getMutableDomain() : config.getSharedConfigMutableDomain();
            Iterator roleConfIt = confDomain.getChildren(AbstractRoleMembershipConfig.getEntityTypeClass())
                    .iterator();
            while (roleConfIt.hasNext()) {
                RoleMembershipConfig configuration = (RoleMembershipConfig) roleConfIt.next();
                if (configuration instanceof UserNameTracker) {
                    ((UserNameTracker) configuration).removeUser(this);
                }
            }
        }
    }


    /**
     * Validates this user before it is stored, removes expired credentials and
     * propagates a name change to access control lists, role membership
     * configurations and configuration properties.
     * 
     * @param entity
     *            The entity to save.
     * @throws EntityInvalidSyntaxException
     * @throws EntityLockedException
     */
    public void onStore(Entity entity) throws EntityInvalidSyntaxException, EntityLockedException {
        // A null or empty name is rejected before superclass validation runs; setName has already
        // trimmed it, so a blank name also ends up empty.
        if ((getName() == null) || (getName().length() == 0)) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12010", new Object[] {});
        }

        // Superclass checks run after the name check and before credentials or references are
        // touched.
        super.onStore(entity);

        int userSource = getUserSource();
        if (userSource == USER_SOURCE_UNDEFINED) {
            userSource = computeUserSource(this);
        }

        /**
         * If a credential has expired, remove it.
         */
        Iterator itor = this.getCredentials().iterator();
        while (itor.hasNext()) {
            Credential cred = (Credential) itor.next();
            // A removable date of zero means the credential never expires; any other value is a
            // time in milliseconds compared with the current clock.
            if ((cred.getRemoveableDate() != 0) && (cred.getRemoveableDate() < System.currentTimeMillis())) {
                itor.remove();
            }
        }



        // If the name has changed, go through all of the known configs and
        // fix all user names.
        //
        if ((isNew() == false) && ((null == getCachedEntity()) == false) && (getPreviousName().equals(getName()) == false)) {

            // Run through all configs.

            Iterator configIt = this.getDomain().getEntityStoreConfigurations().iterator();
            /** Check through domains for config domains as well */
            while (configIt.hasNext()) {
                // Same split as in onRemove: the own configuration is edited through this entity's
                // mutable domain, other configurations through their shared mutable domains.
                MutableEntityStoreConfiguration config = (MutableEntityStoreConfiguration) configIt.next();
                MutableDomain configDomain = null;
                if (config.equals(this.getDomain().getEntityStoreConfiguration())) {
                    configDomain = this.getMutableDomain();
                } else {
                    configDomain = config.getSharedConfigMutableDomain();
                }
                Iterator roleIt = configDomain.getChildren(AccessControlList.class).iterator();
                while (roleIt.hasNext()) {

                    UserNameTracker role = (UserNameTracker) roleIt.next();
                    // Renames are applied in place, so ACLs keep the user under the new name
                    // rather than dropping it.
                    role.replaceUserName(this.getPreviousName(), this.getName());
                }

                Iterator roleConfIt = configDomain.getChildren(AbstractRoleMembershipConfig.getEntityTypeClass())
                        .iterator();

                while (roleConfIt.hasNext()) {
                    RoleMembershipConfig configuration = (RoleMembershipConfig) roleConfIt.next();
                    if (configuration instanceof UserNameTracker) {
                        ((UserNameTracker) configuration).replaceUserName(getPreviousName(), this.getName());
                    }
                }

                Properties props = config.getProperties();
                // A configuration whose UserID is the old name is updated to the new one;
                // getProperty returns null for a missing UserID, so every configuration is
                // expected to carry it.
                if (props.getProperty("UserID").equals(getPreviousName()) == true) {
                    props.setProperty("UserID", getName());
                    config.setProperties(props);
                    // updateCredentialInProps always returns false, so this second store never
                    // runs.
                    if (this.updateCredentialInProps(props)) {
                        config.setProperties(props);
                    }
                }
            }

        } else if (isNew() == false) {

            // Run through all configs.
            /** Check through domains for config domains as well */
            for (Iterator iterator = getDomain().getEntityStoreConfigurations().iterator(); iterator.hasNext();) {
                // For an existing user without a rename only the credential update is attempted,
                // which changes nothing at present.
                MutableEntityStoreConfiguration config = (MutableEntityStoreConfiguration) iterator.next();
                Properties props = config.getProperties();
                if (this.updateCredentialInProps(props)) {
                    config.setProperties(props);
                }
            }

            // Synchronized users keep no local credentials; corporate authentication is used for
            // them, so any stored ones are cleared on each save.
            if (userSource == USER_SOURCE_SYNCHRONIZED) {
                Iterator itor1 = getCredentials().iterator();
                while (itor1.hasNext()) {
                    itor1.next();
                    itor1.remove();
                }
            }

        }
    }

    /**
     * Currently never changes the given properties.
     */
    private boolean updateCredentialInProps(Properties props) {
        // Always reports no change, so callers never rewrite configuration properties because of
        // it.
        boolean propsChanged = false;
        return propsChanged;
    }


    /**
     * Gets the locale associated with the current user, or null if no locale
     * has been set.
     * 
     * @return the current user's Locale or null if the user has not set a
     *         specific locale
     */
    public Locale getLocale() {
        if (mLocaleString != null) {
            // The locale is persisted as a string and converted on each call.
            return LocaleManager.getLocale(mLocaleString);
        }

        return null;
    }

    /**
     * Sets the current user's locale.
     * 
     * @param userLocale
     *            the user's locale
     */
    public void setLocale(Locale userLocale) {
        // Marked before the value changes so the locale update is stored with the entity.
        markForStorage();
        mLocaleString = LocaleManager.getLocaleString(userLocale);
    }



    /**
     * Private class used to handle user credentials, kept in step with the
     * credential class and value lists.
     */
    private class CredentialCollection extends AbstractCollection {
        /**
         * Parallel to the class and value lists: entry i here is built from entry i of each, with
         * null where reading failed.
         */
        transient List mCredentials = new ArrayList(11);

        CredentialCollection() {

            // Every stored pair yields exactly one entry, readable or not, so the three lists
            // start the same length.
            int nCreds = mCredentialClasses.size();
            int i = 0;
            while (i < nCreds) {
                String className = (String) mCredentialClasses.get(i);
                String credString = (String) mCredentialValues.get(i);

                try {
                    // Each credential class needs a public no-argument constructor and must
                    // restore itself from the string written by toString() in add().
                    Credential cred = (Credential) Class.forName(className).newInstance();
                    cred.readString(credString);
                    mCredentials.add(cred);
                } catch (Exception ex) {
                    getLogger().debug("warnRole", getLogCategory(), Logger.getExceptionStackTrace(ex), null);
                    // The null keeps positions aligned with the persisted lists; the iterator
                    // hides it, and the stored class and value are kept unchanged.
                    mCredentials.add(null); // Place holder for a credential that could not be read.
                }
                ++i;
            }
        }

        public Iterator iterator() {
            return new CredentialIterator();
        }

        public int size() {
            // Counts unreadable placeholders too, so size() can exceed the number of elements the
            // iterator returns.
            return mCredentials.size();
        }


        /**
         * Add credential.
         * 
         * @return true (as per the general contract of the Collection.add)
         */
        public boolean add(Object o) {
            // Nulls are refused because null is reserved for unreadable placeholders, which the
            // iterator skips.
            if (o == null) {
                throw new IllegalArgumentException("Cannot add \"null\" to the collection of user credentials.");
            }
            if (!(o instanceof Credential)) {
                throw new IllegalArgumentException(
                        o.getClass().getName()
                                + " must implement class com.tibco.pof.authorization.Credential to be added to the collection of user credentials.");
            }

            // All three lists are appended together to keep them index-aligned; the value stored
            // is the credential's toString() form.
            mCredentials.add(o);
            mCredentialClasses.add(o.getClass().getName());
            mCredentialValues.add(o.toString());

            // Adding changes the persisted lists, so the user must be saved for the credential to
            // last.
            markForStorage();
            return true;
        }

        /**
         * Private Credential iterator.
         */
        private class CredentialIterator implements Iterator {
            /**
             * Four iterators advance together, one step each per element, so that remove() deletes
             * the same index from every list.
             */
            private Iterator classIterator;
            private Iterator valueIterator;
            private Iterator credentialIterator;
            /**
             * Iterates a copy so hasNext() can look ahead for null placeholders without moving the
             * real iterators past an element it has not returned.
             */
            private Iterator snapshotIterator;
            /**
             * True when the snapshot has not yet been advanced to the element next() will return;
             * false means the look-ahead already found a readable credential.
             */
            private boolean pendingFound = true;

            CredentialIterator() {
                snapshotIterator = new ArrayList(mCredentials).iterator();
                credentialIterator = mCredentials.iterator();
                classIterator = mCredentialClasses.iterator();
                valueIterator = mCredentialValues.iterator();
            }

            public boolean hasNext() {

                if (pendingFound == false) {
                    // After a successful look-ahead the snapshot is one step ahead of the real
                    // iterators, so the answer comes from them.
                    return credentialIterator.hasNext();
                } else {
                    while (snapshotIterator.hasNext()) {
                        Object credential = snapshotIterator.next();

                        if (credential != null) {
                            pendingFound = false;
                            return true;
                        }

                        // skip the dud.

                        credentialIterator.next();
                        classIterator.next();
                        valueIterator.next();

                    }
                    return false;
                }
            }

            public Object next() {
                // All three real iterators step together so their positions keep matching.
                Object retObject = credentialIterator.next();
                classIterator.next();
                valueIterator.next();
                // Skip null placeholders.
                if (retObject == null) {
                    // A null here means next() was called without a prior hasNext(); the
                    // look-ahead then skips to the next readable credential or reports none.
                    pendingFound = true;
                    if (hasNext() == true) {
                        return next();
                    } else {
                        throw new NoSuchElementException();
                    }
                }
                // Resets so the following hasNext() looks ahead again from the element just
                // returned.
                pendingFound = true;
                return retObject;
            }

            public void remove() {
                // The snapshot is removed from too, but only to keep its position consistent; the
                // real data lives in the other three lists.
                snapshotIterator.remove();
                credentialIterator.remove();
                classIterator.remove();
                valueIterator.remove();
                // Removing a credential changes the persisted lists, so the user is marked for
                // storage.
                markForStorage();
            }

        }

    }

    /**
     * The following method gets the immediate roles this user belongs. This is
     * only those roles to which the user has been directly assigned rather than
     * automatically. There are several roles that a user may automatically get
     * assigned to due to the content of the role being a collection such as
     * Everyone, Administrator or Unassigned. These roles allocated to the user
     * due to these will be determined using the getRoles() method.
     */
    public List getImmediateRoles() {
        // Only roles whose membership config lists this user's name directly are included; roles
        // granted through other config types appear only in getRoles().
        List roles = new ArrayList();
        List rolesToSearch = ((AuthDomain) getDomain()).getChildren(Role.class);

        Iterator itor = rolesToSearch.iterator();
        while (itor.hasNext()) {
            Role roleGrp = (Role) itor.next();
            RoleMembershipConfig config = roleGrp.getMembershipConfig();
            if (config != null) {
                if ((config instanceof UsersRoleMembershipConfig)) {
                    // Compares against the lowercased entity name, so the stored user names must
                    // be lowercase for a match.
                    if (((UsersRoleMembershipConfig) config).getUserNames().contains(this.getName()) == true) {
                        roles.add(roleGrp);
                    }
                }
            }
        }
        return roles;
    }

    /**
     * @return List a list of roles whose membership configuration authorizes
     *         this user
     */
    public List getRoles() {
        // Roles without a membership config are skipped rather than treated as denying or granting
        // access.
        UserContext ctx = new UserContext(this);
        List roles = new ArrayList();
        List rolesToSearch = ((AuthDomain) getDomain()).getChildren(Role.class);

        Iterator itor = rolesToSearch.iterator();
        while (itor.hasNext()) {
            Role role = (Role) itor.next();
            RoleMembershipConfig config = role.getMembershipConfig();
            if (config != null) {
                if (config.isAuthorized(ctx) == true) {
                    roles.add(role);
                }
            }
        }
        return roles;
    }

    /**
     * @return List a list of roles a user is a member of, includes roles
     *         considered to have automatic membership.
     */
    public List getAllRoles() {
        // The second argument asks for automatic memberships to be counted, and the role is asked
        // directly instead of its membership config.
        UserContext ctx = new UserContext(this, true);
        List roles = new ArrayList();
        List rolesToSearch = ((AuthDomain) getDomain()).getChildren(Role.class);

        Iterator itor = rolesToSearch.iterator();
        while (itor.hasNext()) {
            Role role = (Role) itor.next();
            if (role.isAuthorized(ctx)) {
                roles.add(role);
            }
        }
        return roles;
    }

    /**
     * @return Collection a collection of Strings that are the property names
     *         for the user.
     */
    public Collection getPropertyNames() throws EntityRuntimeException {
        return getPropertyNames(false);
    }


    /**
     * @param skipCorporate -
     *            if true only POF user properties will be returned.
     * @return Collection a collection of Strings that are the property names
     *         for the user.
     * @see User#getPropertyNames(boolean)
     */
    public Collection getPropertyNames(boolean skipCorporate) throws EntityRuntimeException {
        int userSource = getUserSource();
        if (userSource == USER_SOURCE_UNDEFINED) {
            userSource = computeUserSource(this);
        }

        // Local properties are always included; corporate names are appended only for non-local
        // users when corporate repositories are in use.
        Collection localProperties = super.getPropertyNames();

        if (skipCorporate || (userSource == USER_SOURCE_LOCAL)) {
            return localProperties;
        }

        AuthDomain domain = AuthorizationDomain.instance();
        if (domain.isUsingCorporateRepositories() == false) {
            return localProperties;
        }

        // Otherwise, get the corp collection of properties.
        Collection propertyNames = new ArrayList(localProperties);
        try {

            Collection corporateProperties = domain.getCorpUserCollection().getUserPropertyNames(getName());
            if (corporateProperties != null) {
                propertyNames.addAll(corporateProperties);
            }
            return propertyNames;

        } catch (Exception e) {
            // Any corporate lookup failure is turned into an unchecked EntityRuntimeException.
            throw new EntityRuntimeException(getLogCategory(), e);
        }
    }

    /**
     * If there is a locally stored (POF) property, use that, otherwise, check
     * for the property on the Corporate repository.
     * 
     * @param name
     *            the name of the property.
     * @return the value of the property, or null if the property has not been
     *         set.
     * @exception EntityRuntimeException
     * @see User#getProperty(java.lang.String)
     */
    public String getProperty(String name) throws EntityRuntimeException {
        return getProperty(name, false);
    }


    /**
     * @param name -
     *            the name of the property.
     * @param skipCorporate -
     *            if true, the corporate repository is not consulted.
     * @return the value of the property, or null if the property has not been
     *         set.
     * @exception EntityRuntimeException
     * @see User#getProperty(java.lang.String, boolean)
     */
    public String getProperty(String name, boolean skipCorporate) throws EntityRuntimeException {
        int userSource = getUserSource();
        if (userSource == USER_SOURCE_UNDEFINED) {
            userSource = computeUserSource(this);
        }

        // Look in the local store first -- if it exists, then return that.
        String propertyValue = super.getProperty(name);
        // A local value always wins over a corporate one, and local users never consult the
        // corporate repository.
        if ((skipCorporate == true) || (propertyValue != null) || userSource == USER_SOURCE_LOCAL) {
            return propertyValue;
        }

        AuthDomain domain = AuthorizationDomain.instance();
        if (domain.isUsingCorporateRepositories() == false) {
            return null;
        }

        try {
            return domain.getCorpUserCollection().getUserProperty(getName(), name);
        } catch (Exception e) {
            throw new EntityRuntimeException(getLogCategory(), e);
        }
    }


    /**
     * Adds or updates a property. It does NOT look for the property in the
     * Corporate directory -- this property will actually override the value in
     * the corporate repository.
     * 
     * @param name
     *            the name of the property.
     * @param value
     *            the string value of the property.
     * @see com.tibco.pof.entity.LogicalEntity#setProperty(java.lang.String,
     *      java.lang.String)
     */
    public void setProperty(String name, String value) {
        setProperty(name, value, false);
    }


    /**
     * @param name
     * @param value
     * @param checkCorporate -
     *            if true, fails when the corporate repository already has the
     *            property.
     * @exception EntityRuntimeException
     * @see User#setProperty(java.lang.String, java.lang.String, boolean)
     */
    public void setProperty(String name, String value, boolean checkCorporate) throws EntityRuntimeException {
        int userSource = getUserSource();
        if (userSource == USER_SOURCE_UNDEFINED) {
            userSource = computeUserSource(this);
        }

        // The corporate check applies only when asked for and only to non-local users; a local
        // value may otherwise silently override the corporate one.
        if ((checkCorporate == true) && (userSource != USER_SOURCE_LOCAL)) {
            // check the corp repository for a property that already be
            // available.
            boolean exists = propertyExistsInCorpRepo(name);
            if (exists == true) {
                throw new EntityRuntimeException("POF-12091", new String[] {name});
            }
        }
        super.setProperty(name, value);
    }


    /**
     * Remove property only works for POF properties -- you can't delete a
     * Corporate property.
     * 
     * @param name
     *            the name of the property to delete.
     * @see com.tibco.pof.entity.LogicalEntity#removeProperty(java.lang.String)
     */
    public void removeProperty(String name) throws EntityRuntimeException {
        // Local properties
        Collection localPropertyNames = super.getPropertyNames();
        // Local properties are removed directly; nothing else is touched in that case.
        if (localPropertyNames.contains(name) == true) {
            // can remove this property -- it is local.
            super.removeProperty(name);
            return;
        }

        int userSource = getUserSource();
        if (userSource == USER_SOURCE_UNDEFINED) {
            userSource = computeUserSource(this);
        }

        // A name that is neither local nor corporate is silently ignored; only an attempt to
        // remove a corporate property is refused.
        if ((userSource != USER_SOURCE_LOCAL) && (propertyExistsInCorpRepo(name) == true)) {
            throw new EntityRuntimeException("POF-12092", new String[] {name});
        }
    }


    /**
     * Checks whether the property is set locally or, failing that, in the
     * corporate directory.
     * 
     * @param name
     *            the name of the property to test.
     * @return true if the property is set, false otherwise.
     * @see com.tibco.pof.entity.LogicalEntity#isPropertySet(java.lang.String)
     */
    public boolean isPropertySet(String name) throws EntityRuntimeException {
        return propertyExists(name, false);
    }


    /**
     * @param name
     * @param skipCorporate -
     *            if true, don't look in the corporate directory.
     * @return if the property is set.
     * @see User#propertyExists(java.lang.String, boolean)
     */
    public boolean propertyExists(String name, boolean skipCorporate) throws EntityRuntimeException {
        int userSource = getUserSource();
        if (userSource == USER_SOURCE_UNDEFINED) {
            userSource = computeUserSource(this);
        }

        // Reads the local property map directly; a null map means no local properties.
        boolean exists = (mProperties != null) ? mProperties.containsKey(name) : false;
        if (skipCorporate || exists || (userSource == USER_SOURCE_LOCAL)) {
            return exists;
        }

        AuthDomain domain = AuthorizationDomain.instance();

        // Unlike propertyExistsInCorpRepo, this does not first check that corporate repositories
        // are in use.
        try {
            return domain.getCorpUserCollection().userPropertyExists(getName(), name);
        } catch (Exception e) {
            throw new EntityRuntimeException(getLogCategory(), e);
        }
    }


    /**
     * Returns false when corporate repositories are not in use, without querying anything.
     */
    protected boolean propertyExistsInCorpRepo(String name) throws EntityRuntimeException {
        AuthDomain domain = AuthorizationDomain.instance();
        if (domain.isUsingCorporateRepositories() == false) {
            return false;
        }

        try {
            return domain.getCorpUserCollection().userPropertyExists(getName(), name);
        } catch (Exception e) {
            throw new EntityRuntimeException(getLogCategory(), e);
        }
    }



    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return this.getName();
    }



    // //////// HISTORY METHODS ////////////////////////

    /**
     * Gets the password history.
     * 
     * @return List - the stored passwords.
     */
    public java.util.List getHistory() {
        // The history is stored as PasswordImpl children of this user.
        return this.getChildren(PasswordImpl.class);
    }


    /**
     * Replaces the password history.
     */
    public void setHistory(java.util.List history) {

        // remove existing passwords.
        List passwords = this.getChildren(PasswordImpl.class);
        // Old entries are only marked for deletion; they disappear when the domain is committed.
        Iterator itor = passwords.iterator();
        while (itor.hasNext()) {
            MutableEntity password = (MutableEntity) itor.next();
            password.markForDeletion();
        }

        // add the new passwords.
        if (history != null) {
            itor = history.iterator();

            while (itor.hasNext()) {
                Object object = itor.next();
                // Entities are attached as they are; any other element is copied field by field
                // into a new PasswordImpl child and must implement Password.
                if (object instanceof Entity == true) {
                    // already an entity, add it.
                    this.addChild((Entity) object);
                } else {
                    Password newPassword = (Password) this.addChild(PasswordImpl.class, null);
                    newPassword.setCreationDate(((Password) object).getCreationDate());
                    newPassword.setValue(((Password) object).getValue());
                }
            }
        }

    }


    public int getPasswordHistoryLength() {
        // Zero means no history; setPassword and authenticate both branch on this.
        return this.getHistory().size();
    }


    /**
     * @return the value of the current password -- the first entry in the
     *         password history.
     * @throws EmptyPasswordHistoryException
     */
    public String getPasswordValue() throws EmptyPasswordHistoryException {
        List passwords = this.getHistory();

        if ((passwords != null) && (passwords.size() != 0)) {
            // The first child is taken to be the current password.
            return ((Password) passwords.get(0)).getValue();
        } else {
            throw new EmptyPasswordHistoryException();
        }
    }



    // ///////////////////// Begin Password Expiration Code //

    /**
     * Sets the password reset flag.
     * 
     * @param resetFlag
     *            the flag to set.
     * @see com.tibco.pof.authorization.User#setPasswordReset(boolean)
     */
    public void setPasswordReset(boolean resetFlag) {

        // Setting the same value again does nothing, so an unchanged flag never marks the user for
        // storage.
        if (resetFlag == mPasswordReset) {
            return;
        }
        mPasswordReset = resetFlag;
        markForStorage();
    }

    /**
     * @see com.tibco.pof.authorization.User#isPasswordReset()
     */
    public boolean isPasswordReset() {
        return mPasswordReset;
    }


    /**
     * Gets the failure count value.
     * 
     * @see com.tibco.pof.authorization.User#getFailureCount()
     */
    public int getFailureCount() {
        return mFailureCount;
    }


    /**
     * Reset the failure count for this user. This will mark the user for storage if the count
     * was previously non-zero.
     */
    public void resetFailureCount() {
        if (mFailureCount != 0) {
            mFailureCount = 0;
            markForStorage();
        }
    }
    
    /**
     * Increases the failure count for this user.  Will automatically mark the user for storage.
     */
    public void increaseFailureCount() {
        // Always marks for storage so each failed attempt is persisted.
        mFailureCount++;
        markForStorage();
    }


    // ///////////////////// Start Corporate Repository Code //

    /**
     * Gets the cached Corporate repository User Id of this user.
     */
    public String getCorpObjectID() {
        return mCorpUserID;
    }

    /**
     * Gets the cached Corporate repository User Guid of this user.
     */
    public String getCorpObjectGuid() {
        return mCorpUserGuid;
    }

    /**
     * Sets the cached Corporate repository User Id of this user.
     */
    public void setCorpObjectID(String corpID) {
        mCorpUserID = corpID;
    }

    /**
     * Sets the cached Corporate repository User Guid of this user.
     */
    public void setCorpObjectGuid(String corpGuid) {
        mCorpUserGuid = corpGuid;
    }

    /**
     * Get the corporate repository for this user. This may cause loading
     * of the CorpUser represented by this User.
     * <p>
     * This call is equivalent to <code>getCorpUser().getCorporateRepository()</code>
     * and will return null if getCorpUser() returns null.
     * 
     * @return the CorporateRepository to which the CorpUser represented by this
     *         user belongs.
     * @see #getCorpUser()
     * @see CorpUser#getCorporateRepository()
     */
    public CorporateRepository getCorporateRepository() {
        CorpUser user = getCorpUser();
        return (user != null ? user.getCorporateRepository() : null);
    }

    /**
     * Gets the User Source - LOCAL, SYNCHRONIZED. If the value is not set,
     * return a value using {@link #computeUserSource(String)}.
     * 
     * @return a value representing the User Source.
     */
    public int getUserSource() {
        // Computed from the name when unset, without caching the result in mUserSource.
        if (mUserSource == USER_SOURCE_UNDEFINED) {
            return computeUserSource(getName());
        }
        return mUserSource;
    }

    /**
     * Assign the source of this User. Does not mark the User for storage.
     */
    public void setUserSource(int userSource) {
        mUserSource = userSource;
    }

    /**
     * Static method which returns a value representing the user source for
     * this user, either LOCAL or SYNCHRONIZED. Note that a User with an
     * existing userSource will return that value.
     * 
     * @param user
     *            - The user.
     * @return A valid user source - LOCAL or SYNCHRONIZED.
     */
    public static int computeUserSource(User user) {

        // Never returns zero, since getUserSource() itself falls back to the name-based value.
        if (user.getUserSource() != USER_SOURCE_UNDEFINED) {
            return user.getUserSource();
        }

        return computeUserSource(user.getName());
    }

    /**
     * Static method which returns a value representing the user source for
     * this user, either LOCAL or SYNCHRONIZED.
     * 
     * @param name -
     *            the user's name for which to compute a source.
     * @return A valid user source - LOCAL or SYNCHRONIZED.
     */
    public static int computeUserSource(String name) {
        AuthDomain domain = AuthorizationDomain.instance();

        // With no corporate repositories every user is local; otherwise only the domain
        // administrator is local, matched regardless of case, and everyone else is synchronized.
        if (domain.isUsingCorporateRepositories() == false) {
            return USER_SOURCE_LOCAL;
        }
        if ((name != null) && name.equalsIgnoreCase(AuthorizationDomain.getDomainAdministratorName())) {
            // The domain administrator is always a local user.
            return USER_SOURCE_LOCAL;
        }

        return USER_SOURCE_SYNCHRONIZED;
    }

    /**
     * This User is validated against an external Corporate Repository. 
     * 
     * @return true if the User has been validated against an external Corporate Repository.
     */
    public boolean isExternalAuthenticated() {
        return mExternalAuthenticated;
    }

    /**
     * Sets whether the user is validated against an external Corporate
     * Repository.
     * 
     * @param externalAuthenticated
     */
    public void setExternalAuthenticated(boolean externalAuthenticated) {
        mExternalAuthenticated = externalAuthenticated;
    }

    /**
     * Gets the CorpUser related to this User, looked up by the cached corporate
     * ID if there is one, otherwise by name.
     * 
     * @return - the CorpUser mapped to this User if it can be found, null if it
     *         can't be.
     * @see #getUserSource()
     */
    public CorpUser getCorpUser() {
        int userSource = getUserSource();
        if (userSource == USER_SOURCE_UNDEFINED) {
            userSource = computeUserSource(this);
        }

        if (userSource == USER_SOURCE_LOCAL) {
            return null;
        }

        if (AuthorizationDomain.instance().isUsingCorporateRepositories() == false) {
            return null;
        }

        // Optimized if you have the ID
        String id = getCorpObjectID();
        // The cached corporate ID is preferred over the name because it survives a name change in
        // the repository.
        if (id != null) {
            return AuthorizationDomain.instance().getCorpUserCollection().getUserByCorpID(id);
        }

        return AuthorizationDomain.instance().getCorpUserCollection().getUserByName(getName());
    }

    public boolean needsUpgrade() {
        // Any user with no stored source needs upgrading regardless of repository state.
        if (mUserSource == USER_SOURCE_UNDEFINED) {
            return true;
        }

        AuthDomain domain = AuthorizationDomain.instance();

        if ((getUserSource() == USER_SOURCE_SYNCHRONIZED) && (domain.isUsingCorporateRepositories() == true)) {
            String id = getCorpObjectID();
            // A synchronized user without a cached corporate ID needs upgrading.
            if (getCorpObjectID() == null) {
                return true;
            }

            // If the repository exposes the Guid, the guid must be cached.
            // The cached ID must match the corporate user's ID.
            CorpUser user = domain.getCorpUserCollection().getUserByName(getName());

            boolean isGuidExposed = false;
            if (user != null) {
                isGuidExposed = user.getCorporateRepository().isCorpObjectGuidExposed();
            }

            String guid = getCorpObjectGuid();
            if ((isGuidExposed == true) && (guid == null)) {
                return true;
            }

            // A cached ID that differs from the corporate user's current ID also needs upgrading;
            // if the user is not found by name, this check is skipped.
            if ((user != null) && (user.getID().equals(id) == false)) {
                return true;
            }
        }
        return false;
    }

    public boolean upgrade(CorpUser user) {
        boolean changes = false;
        // The source is fixed first so the synchronized-user checks below use the stored value.
        if (mUserSource == USER_SOURCE_UNDEFINED) {
            changes = true;
            markForStorage();
            setUserSource(computeUserSource(this));
        }

        if (getUserSource() == USER_SOURCE_SYNCHRONIZED) {
            if (user == null) {
                return changes;
            }
            if (AuthorizationDomain.instance().isUsingCorporateRepositories() == false) {
                return changes;
            }


            // Only update when the values do not match.
            if (user.getID().equals(getCorpObjectID()) == false) {
                changes = true;
                markForStorage();
                setCorpObjectID(user.getID());
            }

            // Perform same guid checks
            if (user.getCorporateRepository().isCorpObjectGuidExposed() == true) {
                if (user.getGuid().equals(getCorpObjectGuid()) == false) {
                    changes = true;
                    markForStorage();
                    setCorpObjectGuid(user.getGuid());
                }
            }
        }

        return changes;
    }

    /**
     * Remove the given user if it is a synchronized user not in the corp
     * repository. (used for Archiving users)
     * 
     * @param name -
     *            the user's name to remove.
     */
    public static void removeArchivedSyncUser(String name) {
        if (name == null) {
            return;
        }

        AuthDomain domain = AuthorizationDomain.instance();
        // The corporate name is converted to the POF form before lookup, since POF names may
        // differ from corporate ones.
        String pofName = AbstractCorpUser.toPofUserName(name);

        User user = (User) domain.getChildByName(User.class, pofName);

        // Only synchronized users no longer valid in the corporate repository are removed.
        if ((user != null) && (user.getUserSource() == USER_SOURCE_SYNCHRONIZED)
                && (domain.isValidCorpUser(name) == false)) {
            removeUser(name, true);
        }
    }


    /**
     * Remove the given user if it is a valid corporate user that is
     * synchronized.
     * 
     * @param name
     */
    public static void removeSyncUser(String name) {
        AuthDomain domain = AuthorizationDomain.instance();
        // Only synchronized users that are still valid corporate users are removed here; a user
        // that cannot be found is ignored.
        if (domain.isValidCorpUser(name) == true) {
            User user = null;
            try {
                user = domain.getUserByName(name);
            } catch (EntityNotFoundException e) {
                // ignore
            }
            // If a valid user, remove it if it is SYNC
            if ((user != null) && (user.getUserSource() == USER_SOURCE_SYNCHRONIZED)) {
                removeUser(name, false);
            }
        }
    }

    /**
     * Remove the given user if it is a valid local user.
     * 
     * @param name
     */
    public static void removeLocalUser(String name) {
        AuthDomain domain = AuthorizationDomain.instance();
        if (domain.isValidLocalUser(name) == true) {
            removeUser(name, false);
        }
    }

    /**
     * Remove the given user.
     * 
     * @param name -
     *            the user name.
     */
    protected static void removeUser(String name, boolean archive) {
        if (name == null) {
            return;
        }

        // Each call works in its own mutable domain, which must be destroyed on every path.
        MutableAuthDomain domain = AuthorizationDomain.getMutableDomain();

        String pofName = AbstractCorpUser.toPofUserName(name);
        User user = (User) domain.getChildByName(User.class, pofName);
        if (user == null) {
            // Destroyed even when nothing was found so the mutable domain is not left open.
            domain.destroy();
            return;
        }

        String userType = null;

        // userType is only used for log text; any other source value leaves it null.
        switch (user.getUserSource()) {
            case 1:
                userType = "local";
                break;
            case 2:
                userType = "synchronized";
                break;
            default:
                break;
        }

        // Deletion takes effect only at commit; onRemove validation can still refuse it there.
        user.markForDeletion();


        Throwable err = null;
        try {
            domain.commit();

            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", LOG_CATEGORY,
                        "Removed " + (archive ? "archived " : "") + userType + " user (" + name + ").", null);
            }

        } catch (EntityStoreException e) {
            err = e;
        } catch (EntityLockedException e) {
            err = e;
        } catch (EntityInvalidSyntaxException e) {
            err = e;
        } finally {
            // Runs whether or not the commit succeeded, so the mutable domain is always released.
            domain.destroy();
        }

        // Commit failures are logged only and not rethrown; callers cannot tell whether the user
        // was removed.
        if (err != null) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY,
                    "Could not remove " + (archive ? "archived " : "") + userType + " user (" + name + ")", null);
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(err), null);
        }
    }
}
