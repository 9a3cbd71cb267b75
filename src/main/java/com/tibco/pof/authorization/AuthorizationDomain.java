package com.tibco.pof.authorization;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.http.HttpRequestContext;
import com.tibco.pof.authorization.http.HttpSessionAuthenticationHandler;
import com.tibco.pof.authorization.impl.AccessControlListImpl;
import com.tibco.pof.authorization.impl.AuthDomainImpl;
import com.tibco.pof.authorization.impl.CorporateRepositoryListImpl;
import com.tibco.pof.authorization.impl.GuestRole;
import com.tibco.pof.authorization.impl.RoleImpl;
import com.tibco.pof.authorization.impl.RoleMembershipDescriptorImpl;
import com.tibco.pof.authorization.impl.SuperRoleImpl;
import com.tibco.pof.authorization.impl.UserCollection;
import com.tibco.pof.authorization.impl.UserImpl;
import com.tibco.pof.authorization.ldap.LdapCorporateRepository;
import com.tibco.pof.authorization.plugin.GroupRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.GuestPlugIn;
import com.tibco.pof.authorization.plugin.GuestRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.RootPlugIn;
import com.tibco.pof.authorization.plugin.RootRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.UsersGroupsPlugIn;
import com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig;
import com.tibco.pof.entity.EntityAlreadyExistsException;
import com.tibco.pof.entity.EntityException;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreConfiguration;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.StringListMap;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.EntityHomeImpl;
import com.tibco.pof.entity.impl.EntityLockImpl;
import com.tibco.pof.entity.impl.EntityStoreConfigurationImpl;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.jdbc.JdbcConnection;
import com.tibco.runtime.pool.ldap.LdapVendor;
import com.tibco.util.VersionNumber;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 *
 * The Authorization Domain manages the Users, Groups and AccessControlList objects that provide
 * authorization within the POF. Use this class to access the authorization domain or define it
 * if it doesn't exist.
 */
public class AuthorizationDomain {
	/**
	 * Category string passed to every debug log call in this class.
	 */
	private static String LOG_CATEGORY = "AuthorizationDomain"; //$NON-NLS-1$
    private AuthorizationDomain() { }

    /**
     * Cached by getDomainName after the first successful read; a null property leaves it null, so
     * the file is read again on the next call.
     */
    private static transient String mDomainName = null;
    
    /**
     * Seeded once in the static block below in the order Read, Write, Admin; the contains checks
     * keep that block from adding a name twice.
     */
    public static List BASIC_OPERATIONS = new ArrayList();
    public static StringListMap CHAINED_OPERATIONS = new StringListMap();
    /**
     * Filled by the static block with the list chained to Read, which holds Write and Admin.
     */
    public static List READ_CHAINED_OPERATIONS = null;

    static {
        if (!BASIC_OPERATIONS.contains("Read")) { //$NON-NLS-1$
        	BASIC_OPERATIONS.add("Read"); //$NON-NLS-1$
        }
        if (!BASIC_OPERATIONS.contains("Write")) { //$NON-NLS-1$
        	BASIC_OPERATIONS.add("Write"); //$NON-NLS-1$
        }
        if (!BASIC_OPERATIONS.contains("Admin")) { //$NON-NLS-1$
        	BASIC_OPERATIONS.add("Admin"); //$NON-NLS-1$
        }
        
        
        // Chains Write and Admin under Read, so READ_CHAINED_OPERATIONS holds those two entries in
        // that order.
        CHAINED_OPERATIONS.addToList("Read", "Write"); //$NON-NLS-1$ //$NON-NLS-2$
        CHAINED_OPERATIONS.addToList("Read", "Admin"); //$NON-NLS-1$ //$NON-NLS-2$

        // Holds whatever getList returns for Read at class load; later additions to
        // CHAINED_OPERATIONS show up here only if that is the live list.
        READ_CHAINED_OPERATIONS = CHAINED_OPERATIONS.getList("Read"); //$NON-NLS-1$
    }

    /**
     * Gets the default EntityStore path.
     * @return The default EntityStore path for the authorization domain.
     */
    public static String getDefaultRelativeEntityStorePath() {
        // Every lookup in this class (install state, schema version, properties, read-only and
        // mutable domains, uninstall) is keyed on this relative path, so changing it points all of
        // them at a different store.
        return "AuthorizationDomain.properties"; //$NON-NLS-1$
    }

    /**
     * Determines whether the authorization domain is installed by checking if the default relative EntityStore path exists.
     * @return true if the authorization domain is installed.
     * @throws ServerNotAvailableException is thrown if the server to which the authorization domain has been installed is unavailable.
     */
    public static synchronized boolean isInstalled() throws ServerNotAvailableException {
        return EntityStoreManager.isInstalled(getDefaultRelativeEntityStorePath());
    }

    /**
     * Determines whether the authorization domain is installed by checking if the default relative EntityStore path exists.
     * @return true if the authorization domain is installed.
     * @param recursiveCall
     * @throws ServerNotAvailableException is thrown if the server to which the authorization domain has been installed is unavailable.
     */
    public static synchronized boolean isInstalled(boolean recursiveCall) throws ServerNotAvailableException {
        return EntityStoreManager.isInstalled(getDefaultRelativeEntityStorePath(), recursiveCall);
    }

    /**
     * Gets The current schema version number stored defined here.
     * @return The current schema version number.
     */
    public static synchronized int getSchemaVersionNumber() {
        return EntityStoreManager.getSchemaVersionNumber(getDefaultRelativeEntityStorePath());
    }

    /**
     * Returns a read-only interface to the Authorization Domain.
     * @return The interface to the Authorization Domain.
     * @param context The context.
     */
    public static AuthDomain instance(AuthenticationContext context) {
        return (AuthDomain) EntityStoreManager.getReadOnlyEntityDomain(getDefaultRelativeEntityStorePath(), context, AuthDomainImpl.class);
    }

    /**
     * Returns a read-only interface to the Authorization Domain.
     * @return The interface to the Authorization Domain.
     * @param context The context.
     * @param credential The credential object.
     */
    public static AuthDomain instance(AuthenticationContext context, String credential) {
        return (AuthDomain) EntityStoreManager.getReadOnlyEntityDomain(getDefaultRelativeEntityStorePath(), context, AuthDomainImpl.class, credential);
    }

    /**
     * Returns a read-only interface to the Authorization Domain.
     * @return The interface to the Authorization Domain.
     */
    public static AuthDomain instance() {
        return (AuthDomain) EntityStoreManager.getReadOnlyEntityDomain(getDefaultRelativeEntityStorePath(), null, AuthDomainImpl.class);
    }

    /**
     * Returns a read-only interface to the Authorization Domain.
     * @return The interface to the Authorization Domain.
     * @param credential The credential object.
     */
    public static AuthDomain instance(String credential) {
        return (AuthDomain) EntityStoreManager.getReadOnlyEntityDomain(getDefaultRelativeEntityStorePath(), null, AuthDomainImpl.class, credential);
    }

    /**
     * Returns a read/write interface to the Authorization Domain.  The mutable interface should be committed and discarded as quickly
     * as possible.
     * @return The read/write interface to the Authorization Domain.
     */
    public static MutableAuthDomain getMutableDomain() {
        // Both null: no user context and no credential.
        return getMutableDomainByName(null, null);
    }

    /**
     * Returns a read/write interface to the Authorization Domain.  The mutable interface should be committed and discarded as quickly
     * as possible.
     * @return The read/write interface to the Authorization Domain.
     */
    public static MutableAuthDomain getMutableDomainByName(String credential) {
        return getMutableDomainByName(null, credential);
    }
    

    /**
     * Returns a read/write interface to the Authorization Domain.  The mutable interface should be committed and discarded as quickly
     * as possible.
     * @param context The user context.
     * @return The read/write interface to the Authorization Domain.
     */
    public static MutableAuthDomain getMutableDomain(AuthenticationContext context) {
    	// Goes through the no-credential read-only instance, unlike getMutableDomainByName, which
    	// passes a credential.
    	return (MutableAuthDomain) instance().getMutableDomain(context);
    }

    /**
     * Returns a read/write interface to the Authorization Domain.  The mutable interface should be committed and discarded as quickly
     * as possible.
     * @param context The user context.
     * @param credential The credential object.
     * @return The read/write interface to the Authorization Domain.
     */
    public static MutableAuthDomain getMutableDomainByName(AuthenticationContext context, String credential) {
        return (MutableAuthDomain)instance(credential).getMutableDomain(context);
    }
    
    /**
     * Installs the current version of the authorization domain.
     * @throws EntityException is thrown if an EntityStore failure occurs.
     * @throws EntityAlreadyExistsException is thrown if the domain already exists.
     */
    public static void install() throws EntityException, EntityAlreadyExistsException {
    	// Steps run oldest first; install_5_1_3 throws EntityAlreadyExistsException on an
    	// installed domain, so this method works only on a fresh store.
    	try {

            install_5_1_3();
            install_5_2();
            install_5_3();

    	} finally {
    	    // Runs even when a step fails, so EntityLock entities left behind by a partial install
    	    // are removed.
    	    cleanupLocks();
    	}
    }
    
    /**
     * Upgrades existing Authorization Domain to the current version.
     * @throws EntityException is thrown if an EntityStore failure occurs.
     * @throws EntityAlreadyExistsException is thrown if the domain already exists.
     */
    public static void upgradeToCurrentVersion() throws EntityException, EntityAlreadyExistsException {
    	// Skips install_5_1_3, which would throw on an existing domain; each later step returns at
    	// once if the stored version is already high enough.
    	install_5_2();
    	install_5_3();
    }

    /**
     * Best effort: every failure is logged at debug level and swallowed, so callers never see an
     * exception from here.
     */
    static void cleanupLocks() {
    	try {
    		MutableDomain mutableDomain = getMutableDomain();
    		try {
                // Marks every EntityLock child for deletion and removes them all in one commit.
                Collection locks = mutableDomain.getChildren(EntityLock.class);    			
    			for(Iterator it=locks.iterator(); it.hasNext();) {
    				MutableEntity entity = (MutableEntity) it.next(); 
    				entity.markForDeletion();
    			}
    			mutableDomain.commit();
    		} catch (Throwable e) {
                Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
    		} finally {
    			// Always true here, because a failing getMutableDomain jumps to the outer catch
    			// before this try is entered.
    			if (mutableDomain != null) {
    				mutableDomain.destroy();
    			}
    		}
    	} catch (Throwable t) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(t), null); //$NON-NLS-1$
    	}
    }
    
    /**
     * Installs the authorization domain ver 5.1.3.
     * @throws EntityException is thrown if an EntityStore failure occurs.
     * @throws EntityAlreadyExistsException is thrown if the domain already exists.
     */
    public static void install_5_1_3() throws EntityException, EntityAlreadyExistsException {
        String domainName = null;
        Properties entityStoreProperties = null;
        try {
            // Read before the installed check so that domainName is available for the
            // EntityAlreadyExistsException message.
            entityStoreProperties = EntityStoreManager.getEntityStoreProperties(getDefaultRelativeEntityStorePath());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        domainName = entityStoreProperties.getProperty("Domain"); //$NON-NLS-1$

        String sysadminName =  entityStoreProperties.getProperty("UserID"); //$NON-NLS-1$

        if (isInstalled()) {
            throw new EntityAlreadyExistsException(Locale.getDefault(), domainName);
        }
        MutableAuthDomain mutableDomain = AuthorizationDomain.getMutableDomain();
        // Locking is off for the whole bootstrap, and install() then clears any lock entities
        // afterwards.
        mutableDomain.setLockingEnabled(false);

        try {
            // The configuration is named after this domain and maps each interface to the
            // implementation class that builds its entities.
            MutableEntityStoreConfiguration mutableEntityStoreConfiguration = mutableDomain.addEntityStoreConfiguration(EntityStoreConfigurationImpl.class, mutableDomain.getName());
            mutableEntityStoreConfiguration.setImplementation(AccessControlList.class, AccessControlListImpl.class);
            mutableEntityStoreConfiguration.setImplementation(Role.class, RoleImpl.class);
            mutableEntityStoreConfiguration.setImplementation(User.class, UserImpl.class);
            mutableEntityStoreConfiguration.setImplementation(AuthenticationHandler.class,HttpSessionAuthenticationHandler.class);
            // Given as class-name strings rather than class literals, so neither class is
            // referenced at compile time here.
            mutableEntityStoreConfiguration.setImplementation("com.tibco.runtime.pool.ConnectionFactory","com.tibco.pof.pool.ldap.LdapConnectionFactory");
            mutableEntityStoreConfiguration.setImplementation(CorporateRepositoryList.class,CorporateRepositoryListImpl.class);
            mutableEntityStoreConfiguration.setImplementation(RolePlugIn.class,StandardRoleMembershipConfig.class);
            mutableEntityStoreConfiguration.setImplementation(EntityLock.class,EntityLockImpl.class);
            mutableEntityStoreConfiguration.setImplementation(EntityHome.class,EntityHomeImpl.class);
            mutableEntityStoreConfiguration.setImplementation(EntityStoreConfiguration.class,EntityStoreConfigurationImpl.class);
            // Reads the properties file a second time and stores its full contents in the
            // configuration.
            mutableEntityStoreConfiguration.setProperties(EntityStoreManager.getEntityStoreProperties(getDefaultRelativeEntityStorePath()));
        } catch (Exception e){
            throw new EntityStoreException(LOG_CATEGORY, e);
        }
        // Sets a custom collection class for users before the first user is added.
        mutableDomain.getEntityHome(User.class).setEntityCollectionImplementation(UserCollection.class.getName());

        // The administrator name comes from the UserID property; the value 1 matches the user
        // source that installCoreAuthorizationModules_5_3 sets on this user.
        User sysAdmin = mutableDomain.addUser(sysadminName, User.USER_SOURCE_LOCAL);
        PasswordCredential adminCred = new PasswordCredential();

        // Defaults to a password credential; when the administration domain is installed, its HTTP
        // request handler's credential is used if that handler is a CredentialHandler, and
        // otherwise a new password credential is made.
        SharedSecretCredential credential = (SharedSecretCredential) adminCred;
        if (AdministrationDomain.isInstalled()) {
	        AuthenticationHandler adminHandler = AdministrationDomain.instance().getAdminServerDeploymentConfiguration().getAuthenticationHandler(HttpRequestContext.class);
	        if (adminHandler instanceof CredentialHandler) {
		        CredentialHandler handler = (CredentialHandler) adminHandler;
		        credential = handler.getCredential();

	        } else {
	        	credential =  new PasswordCredential();
	        }
        }
        // The handler may return null, in which case the administrator gets no credential at all.
        if (credential != null) {
	        // The administrator's password is the entity store's default credential, in clear
	        // text.
	        credential.setPassword(((AbstractEntityDomain)mutableDomain).getEntityStore().getDefaultCredential().getClearText());
	        sysAdmin.getCredentials().add(credential);
        }


        // Built-in roles: root "Authenticated Users", "Guests" and "Super Users". Later steps find
        // them through getRootRole, getGuestRole and getSuperRole.
        RoleImpl rootRole = (RoleImpl) mutableDomain.addRole(RoleImpl.class, "Authenticated Users"); //$NON-NLS-1$
        rootRole.setIsRoot(true);
        rootRole.setMembershipConfig(RootPlugIn.class);

        Role guestsRole = (Role) mutableDomain.addChild(GuestRole.class, "Guests"); //$NON-NLS-1$
        guestsRole.setMembershipConfig(GuestPlugIn.class);

        SuperRoleImpl superRole = (SuperRoleImpl) mutableDomain.addChild(SuperRoleImpl.class, "Super Users"); //$NON-NLS-1$
        UsersRoleMembershipConfig membershipConfig = (UsersRoleMembershipConfig) superRole.setMembershipConfig(UsersGroupsPlugIn.class);
        // The administrator is the first explicit member of Super Users.
        membershipConfig.addUser(sysAdmin);

        // Records the admin store configuration here, and registers this domain in the admin
        // domain only if it is not registered there yet, so reinstalling does not duplicate it.
        if (AdministrationDomain.isInstalled()) {
	        MutableEntityStoreConfiguration mutableEntityStoreConf = mutableDomain.addEntityStoreConfiguration(EntityStoreConfigurationImpl.class, AdministrationDomain.instance().getName());
	        try {
	            mutableEntityStoreConf.setProperties(EntityStoreManager.getEntityStoreProperties(AdministrationDomain.getDefaultRelativeEntityStorePath()));
	        } catch (Exception e){
	            throw new EntityStoreException(LOG_CATEGORY, e);
	        }

	        String domName = mutableDomain.getName();
	        EntityStoreConfiguration confFound =  AdministrationDomain.instance().getEntityStoreConfigurationByName(domName);
	        if (confFound == null) {
	        	MutableAdminDomain mutableAdminDomain = AdministrationDomain.getMutableDomain();
   	            mutableEntityStoreConf = mutableAdminDomain.addEntityStoreConfiguration(EntityStoreConfigurationImpl.class, mutableDomain.getName());
   	  	        try {
   	  	            mutableEntityStoreConf.setProperties(EntityStoreManager.getEntityStoreProperties(AuthorizationDomain.getDefaultRelativeEntityStorePath()));
   	  	        } catch (Exception ex){
   	  	            throw new EntityStoreException(LOG_CATEGORY, ex);
   	  	        }
   	  	        // The admin domain commit is separate from, and earlier than, this domain's
   	  	        // commit, so a later failure here still leaves the admin-side registration in
   	  	        // place.
   	  	        mutableAdminDomain.commit();
   	  	        mutableAdminDomain.destroy();
   	        }
        }

        mutableDomain.commit();
        // Called between two commits; presumably it creates the EntityLock home, which is then
        // stored by the second commit.
        mutableDomain.getEntityHome(EntityLock.class);
        mutableDomain.commit();
        mutableDomain.destroy();
     }

    /**
     * Installs the authorization domain ver 5.2.
     * @throws EntityException is thrown if an EntityStore failure occurs.
     * @throws EntityAlreadyExistsException is thrown if the domain already exists.
     */
    public static void install_5_2() throws EntityException, EntityAlreadyExistsException {
    	// already updated
    	if (VersionNumber.getVersionNumber(AuthorizationDomain.instance().getDomainVersion()) >= VersionNumber.getVersionNumber("5.2.0")) {
    		return;
    	}
    	try {
    		MutableAuthDomain mutableDomain = AuthorizationDomain.getMutableDomain();
    		mutableDomain.setLockingEnabled(false);
    		MutableEntityStoreConfiguration mutableEntityStoreConfiguration =  mutableDomain.getMutableEntityStoreConfiguration();
            mutableEntityStoreConfiguration.setImplementation(RoleMembershipDescriptor.class, RoleMembershipDescriptorImpl.class);

    		installCoreAuthorizationModules_5_2(mutableDomain);

			mutableDomain.setDomainVersion("5.2.0");
    		mutableDomain.commit();
    		// destroy is skipped if commit or an earlier step throws; the reflection exceptions
    		// are logged and rethrown unchecked.
    		mutableDomain.destroy();
    	} catch (ClassNotFoundException e) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
            throw new RuntimeException(e.toString());
        } catch (InstantiationException e) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
            throw new RuntimeException(e.toString());
        } catch (IllegalAccessException e) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
            throw new RuntimeException(e.toString());
		}
    }

    /**
     * Installs the authorization domain ver 5.3.
     * @throws EntityException is thrown if an EntityStore failure occurs.
     * @throws EntityAlreadyExistsException is thrown if the domain already exists.
     */
    public static void install_5_3() throws EntityException, EntityAlreadyExistsException {
    	// already updated
    	if (VersionNumber.getVersionNumber(AuthorizationDomain.instance().getDomainVersion()) >= VersionNumber.getVersionNumber("5.3.0")) {
    		return;
    	}
    	try {
    		MutableAuthDomain mutableDomain = AuthorizationDomain.getMutableDomain();
    		mutableDomain.setLockingEnabled(false);
    		MutableEntityStoreConfiguration mutableEntityStoreConfiguration =  mutableDomain.getMutableEntityStoreConfiguration();
            // Sets the same mapping as 5.2 again, so this step still works if that mapping is
            // absent.
            mutableEntityStoreConfiguration.setImplementation(RoleMembershipDescriptor.class, RoleMembershipDescriptorImpl.class);

    		installCoreAuthorizationModules_5_3(mutableDomain);

			mutableDomain.setDomainVersion("5.3.0");
    		mutableDomain.commit();
    		mutableDomain.destroy();
    	} catch (ClassNotFoundException e) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
            throw new RuntimeException(e.toString());
        } catch (InstantiationException e) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
            throw new RuntimeException(e.toString());
        } catch (IllegalAccessException e) {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
            throw new RuntimeException(e.toString());
		}
    	// Runs only after the version commit; it re-stores every role, each with its own mutable
    	// domain and commit.
    	markAllRolesForStorage();
    }


    private static void markAllRolesForStorage(){
    	Collection roles = AuthorizationDomain.instance().getRoles();
		for (Iterator rolesIterator = roles.iterator(); rolesIterator.hasNext();) {
			Role role = (Role) rolesIterator.next();
	    	// One mutable domain per role, so a failure on one role is logged and skipped without
	    	// stopping the others.
	    	MutableAuthDomain mutableDomain = AuthorizationDomain.getMutableDomain();
            try {
            	Role roleMut  = (Role)mutableDomain.getEntityByURI(role.getURI());
            	roleMut.markForStorage();
        		mutableDomain.commit();
    		} catch (Throwable e) {
	            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
    		} finally {
    			mutableDomain.destroy();
    		}
		}
    }

    /**
     * Returns the domain administrator name from the EntityStore properties.
     * @return The domain administrator name.
     */
    public static String getDomainAdministratorName() {
        String result = null;
        try {
            result  =  EntityStoreManager.getEntityStoreProperties(getDefaultRelativeEntityStorePath()).getProperty("UserID"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return result;
    }

    /**
     * The Authorization module contains a set of standard roles used to manage privileges.  This method will
     * install them if they are missing. During install this method is executed to declare the current set of standard roles.
     * @param mutableDomain The domain to which the modules will be installed.
     * @throws ClassNotFoundException is thrown if a class is not found during installation.
     * @throws InstantiationException is thrown if a class cannot be instantiate during installation.
     * @throws IllegalAccessException is thrown if a class cannot be accessed during installation.
     */
    public static void installCoreAuthorizationModules_5_2(MutableAuthDomain mutableDomain) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Role guestRole = null;
        RoleMembershipDescriptor groupsDescriptor = null;
        SuperRole superRole = null;
        Role rootRole = null;
        RoleMembershipDescriptor usersDescriptor = null;
        RoleMembershipDescriptor guestsDescriptor = null;
        String domainAdminName = getDomainAdministratorName();
        User domainAdmin = null;
        try {
            // The administrator must already exist; a missing administrator aborts the migration
            // with a RuntimeException.
            domainAdmin = mutableDomain.getUserByName(domainAdminName);
        } catch (EntityNotFoundException e){
            throw new RuntimeException(e.toString());
        }
        // Each descriptor is fetched by name and created with defaults only if missing, so the
        // migration can run again safely.
        try {
            groupsDescriptor = mutableDomain.getRoleMembershipDescriptorByName("StandardRoleMembershipDescriptorName");
        } catch(EntityNotFoundException e){
            groupsDescriptor = StandardRoleMembershipConfig.createDefaultMembershipDescriptor(mutableDomain);
        }

        superRole = mutableDomain.getSuperRole();
		if (null!=superRole) {
			RoleMembershipConfig standardConfigurator = null;
			try {
				try{
					standardConfigurator = superRole.getMembershipConfig();
				} catch (Exception e){}
				// The standard descriptor is installed only when the current config is not already
				// a StandardRoleMembershipConfig; a correct config is kept as it is.
				if (standardConfigurator==null || !(standardConfigurator instanceof StandardRoleMembershipConfig)) {
					superRole.setMembershipConfig(groupsDescriptor);
				}

			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		}

        try {
            // The result is not kept; the lookup only makes sure the group descriptor exists.
            mutableDomain.getRoleMembershipDescriptorByName("GroupRoleMembershipDescriptorName");
        } catch(EntityNotFoundException e){
            GroupRoleMembershipConfig.createDefaultMembershipDescriptor(mutableDomain);
        }

        try {
            usersDescriptor = mutableDomain.getRoleMembershipDescriptorByName("RootRoleMembershipDescriptorName");
        } catch(EntityNotFoundException e){
            usersDescriptor = RootRoleMembershipConfig.createDefaultMembershipDescriptor(mutableDomain);
        }

		try {
			rootRole = mutableDomain.getRootRole();
			RoleMembershipConfig membershipConfig = null;
			try{
				membershipConfig = rootRole.getMembershipConfig();
			} catch (Exception e){}
			if (membershipConfig==null || !(membershipConfig instanceof RootRoleMembershipConfig)) {
				rootRole.setMembershipConfig(usersDescriptor);
				// Root and guest roles also take the descriptor's default for inheriting members,
				// but only when their config is replaced.
				rootRole.setInheritMembersFromChildren((usersDescriptor.getDefaultForInherit()));
			}

        } catch (Exception e){
        	throw new RuntimeException(e);
        }

        try {
            guestsDescriptor = mutableDomain.getRoleMembershipDescriptorByName("GuestRoleMembershipDescriptorName");
        } catch(EntityNotFoundException e){
            guestsDescriptor = GuestRoleMembershipConfig.createDefaultMembershipDescriptor(mutableDomain);
        }

		try {
			guestRole = mutableDomain.getGuestRole();
			RoleMembershipConfig membershipConfig = null;
			try{
				membershipConfig = guestRole.getMembershipConfig();
			} catch (Exception e){}
			if (membershipConfig==null || !(membershipConfig instanceof GuestRoleMembershipConfig)) {
				guestRole.setMembershipConfig(guestsDescriptor);
				guestRole.setInheritMembersFromChildren((guestsDescriptor.getDefaultForInherit()));
			}

		} catch (Exception e){
        	throw new RuntimeException(e);
        }
    }


    /**
     * The Authorization module contains a set of standard roles used to manage privileges.  This method will
     * install them if they are missing. During install this method is executed to declare the current set of standard roles.
     * @param mutableDomain The domain to which the modules will be installed.
     * @throws ClassNotFoundException is thrown if a class is not found during installation.
     * @throws InstantiationException is thrown if a class cannot be instantiate during installation.
     * @throws IllegalAccessException is thrown if a class cannot be accessed during installation.
     */
    public static void installCoreAuthorizationModules_5_3(MutableAuthDomain mutableDomain) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String domainAdminName = getDomainAdministratorName();
        User domainAdmin = null;
        try {
            domainAdmin = mutableDomain.getUserByName(domainAdminName);
        } catch (EntityNotFoundException e){
            throw new RuntimeException(e.toString());
        }
        domainAdmin.setUserSource(User.USER_SOURCE_LOCAL);
        domainAdmin.markForStorage();


        if (mutableDomain.isUsingCorporateRepositories()) {
	        CorporateRepository repository = mutableDomain.getCorporateRepositoryList().getDefaultCorporateRepository();
	        if (repository instanceof LdapCorporateRepository) {
		        LdapCorporateRepository db = (LdapCorporateRepository)repository;
		        db.markForStorage();
		        // Auto synchronization without plain synchronization is turned into plain
		        // synchronization with auto switched off.
		        if (!db.isRoleSynchronizationEnabled() && db.isRoleAutoSynchronizationEnabled()){
		        	db.enableRoleSynchronization(true);
		        	db.enableRoleAutoSynchronization(false);
		        }

				try {
					// Sets the vendor object again to refresh it; allocation and
					// server-unavailable failures are ignored, so the migration goes on offline.
					db.setVendorObject(db.getVendorObject());
				} catch (AllocationException e) {

				} catch (ServerNotAvailableException e) {

				}
		        // Uses the vendor from getVendorObject to pick the default group GUID attribute.
		        db.setGroupGuidAttribute(LdapCorporateRepository.getDefaultGroupGuidAttribute((LdapVendor)db.getVendorObject()));

		        // only the first role synchronized with a group is marked for storage
		        Collection rolesList = mutableDomain.getRoles();
		        Role role = null;
		        for (Iterator iter = rolesList.iterator(); iter.hasNext();) {
		        	role = (Role) iter.next();
		        	if (role.isSynchronizedWithGroup()){
			        	RoleMembershipConfig config = role.getMembershipConfig();
			        	config.markForStorage();
			        	break;
		        	}
		        }
	        }
		}


        // The administrator is skipped because it was already given user source 1 above.
        Iterator usersIterator = mutableDomain.searchExistingUsers(null, false);
        while(usersIterator.hasNext()){
        	User user  = (User)usersIterator.next();
        	if (user.getName().equals(domainAdminName)){continue;}
        	int source = UserImpl.computeUserSource(user);
        	user.setUserSource(source);
        	user.markForStorage();
        }
    }

    /**
     * Returns the URI for the specified operation on the specified authorizable domain object's URI.
     * @param authorizableURI The authorizable domain object.
     * @param operation The operation.
     * @return The URI for the specified operation on the specified authorizable domain object's URI.
     */
    public static String getURI(String authorizableURI, String operation) {
        if (null==authorizableURI) {
            throw new IllegalArgumentException("Cannot get ACL URI with null authorizableURI");
        } else if (null==operation) {
            throw new IllegalArgumentException("Cannot get ACL URI with null operation");
        }

        // Builds "<authorizableURI>|<operation>", e.g. "doc/1" and "Read" give "doc/1|Read"; the
        // capacity is exactly the length of the result.
        StringBuffer buffer = new StringBuffer(authorizableURI.length()+operation.length()+1);

        buffer.append(authorizableURI);
        buffer.append('|');
        buffer.append(operation);

        return buffer.toString();
    }

    /**
     * Uninstall authorization domain
     * @param context the authentication context of the operation caller
     * @throws IOException if unable to remove internal files
     */
    public static void uninstall(AuthenticationContext context) throws IOException
    {
    	EntityStoreManager.uninstall(getDefaultRelativeEntityStorePath(), context);
    }

    /**
     * Get authorization domain name
     * @return authorization domain name
     * @throws FileNotFoundException if unable to read properties file
     * @throws IOException if unable to read properties file
     */
    public static String getDomainName() throws FileNotFoundException, IOException
    {
    	// Returns the cached value without a reload, so changes to the file are not picked up
    	// later.
    	if(mDomainName != null)
    		return mDomainName;

    	Properties props = new Properties();
		FileInputStream fis = new FileInputStream(EntityStoreManager.getEntityStorePath(getDefaultRelativeEntityStorePath()));
		props.load(fis);
		// The stream is not closed if load throws.
		fis.close();

		mDomainName =  props.getProperty("Domain"); //$NON-NLS-1$

		return mDomainName;
    }

    /**
	 * @return the version number of the auth database
     */
    public static synchronized int getSchemaVersionNumber(JdbcConnection connection, String prefix) {
	    // Reads the schema version for the "Au" tables under the given table prefix.
	    return DBEntityStore.getCurrentSchemaVersionNumber(null,connection,"Au", prefix,"com.tibco.pof.admindomain.AuthorizationDomain");
    }

    /**
     * Get NETBIOS domain from a user name.
     * Used only in domain based names.
     * @param userName A user name for which the NETBIOS domain is to be obtained.
     * @return NETBIOS domain from a user name.
     */
    public static String getNetBIOSDomainName(String userName){
    	if (userName==null) {
    		return null;
    	}
    	if(!instance().isUsingNetBIOSDomainBasedNames()){
    		return null;
    	}
    	// A backslash separator takes precedence and slash is the fallback; "CORP\\bob" gives
    	// "CORP". A name with neither gives null.
    	int index = userName.indexOf('\\');
    	if(index==-1){index = userName.indexOf('/');}
    	if(index==-1){
    		return null;
    	}else{
    		return userName.substring(0, index);
    	}
    }

    /**
     * Get user name without NETBIOS domain.
     * Used only in domain based names.
     * @param userName A user name to return.
     * @return A user name without NETBIOS domain.
     */
    public static String getNameWithoutNetBIOSDomain(String userName){
    	if (userName==null) {
    		return null;
    	}
    	// When domain-based names are off, the name comes back unchanged; "CORP/bob" gives "bob"
    	// when they are on.
    	if(!instance().isUsingNetBIOSDomainBasedNames()){
    		return userName;
    	}
    	int separator = userName.indexOf('\\');
    	if (separator==-1) separator = userName.indexOf('/');
    	if(separator==-1){
    		return userName;
    	} else {
    		return userName.substring(separator+1);
    	}
    }
}
