/*
 * Wraps a security context and its management service so the repository can authenticate a user,
 * check access to resources, and read or change ACLs, users and resources. The constructor loads a
 * context class by reflection and passes this object to it as the callback. Many later calls to
 * the context, a principal or the management object also pass this object, and their outcome is
 * then read from inherited fields such as mStatus and mFlags. A caller must first set a principal
 * with setAuthUser or setAuthStatement, then call openManagement before any management method;
 * ensureReady enforces this. When a call reports an expired statement and a password is held, the
 * method re-authenticates, reopens management and calls itself again, while a process-wide signed
 * statement cache keyed by a salted credential digest lets setAuthUser skip authentication for
 * repeated credentials.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityAuthenticationExpiredException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityNotAuthenticateException;
import com.tibco.infra.repository.RepoSecurityTimeoutException;
import com.tibco.repo.MemoryClientBridgeFactory;
import com.tibco.repo.PropNames;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoMessageBundle;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.security.AuthenticationStatement;
import com.tibco.security.Callback;
import com.tibco.security.Context;
import com.tibco.security.ContextFactory;
import com.tibco.security.Group;
import com.tibco.security.Management;
import com.tibco.security.Password;
import com.tibco.security.Principal;
import com.tibco.security.Resource;
import com.tibco.security.SecRTException;
import com.tibco.security.SignedAuthenticationStatement;
import com.tibco.security.Statement;
import com.tibco.tibrv.Tibrv;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RepoContextImpl
	extends Callback
	implements RepoContext, PropNames {
							                
	/**
	 * Builds the security context and fails unless initialization ends in SUCCESS (0). TIMEOUT
	 * (10) gives RepoSecurityTimeoutException and any other status a plain RepoSecurityException,
	 * so a constructed instance always has an initialized context.
	 */
	RepoContextImpl(Properties props) throws RepoSecurityException {
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside constructor");
		// mFlags and resourceAction are set before the context is created, because the context
		// gets this object as its callback at construction and may read it from then on.
		mFlags = 61;
		// Every Resource this class builds uses this action, in getACL, addACL and
		// authorizeResources.
		resourceAction = "Get";
		//get the audit properties and initialize
		try {
                boolean useContextFactory = false;
                // authentication and authorizeResources write their audit events through this
                // logger.
                auditLogger = new RepoAuditLogger(props);
            
			    if (useContextFactory) {
				    // set up Tibco Rendezvous environment 
    			    Tibrv.open();

			    	//establish the context to security
			    	context = ContextFactory.create(props, this);
	 			
				    // completes initialization 
				    context.init();
			    }
			    else {
			    	//load the context implementation by reflection
				    try {
			    		// The implementation is loaded by name and built through its (Properties,
			    		// Callback) constructor, with this object passed as the callback.
			    		Class contextClass = Class.forName("com.tibco.tibsecureAA.ContextUSC");

			    		Class[] USCParams = new Class[2];
			    		USCParams[0] = Properties.class;
			    		USCParams[1] = Callback.class;	
			    		
			    		Constructor contextConstructor = contextClass.getConstructor(USCParams);
			    		
			    		Object[] contextParams = new Object[2];
			    		contextParams[0] = props;
			    		contextParams[1] = this;
	
					    context = (Context)contextConstructor.newInstance(contextParams);
	
					    // completes initialization 
					    context.init();
				    }
		    		catch (ClassNotFoundException ce) {
		    		    	throw new RepoSecurityException("Canno't use security security classes not present. Contact your resailer. Error="+ce);
		    		}
				}

			}
		    catch (Exception e) {
                // Any exception from loading, constructing or initializing the context is reported
                // here with only its message text.
                throw  new RepoSecurityException("Failed in initializing security context : "+e.getMessage());
            }
		// Everything below reads mStatus straight away, so a result left pending in async mode is
		// rejected rather than read too early.
		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in initializing security context.");

		
		// mStatus is copied before onContextInit() runs, so the switch tests the status left by
		// init whatever that call does to the inherited state.
		int status = mStatus;
		onContextInit();

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("Inside constructor:Initializing security context is successful.");
				break;
			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("Inside constructor: Timeout in initializing security context.");
				throw  new RepoSecurityTimeoutException("Timeout in context init");
			default:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("Inside constructor :"
						+ statusName(status)
						+ " Failed in initializing security context.");
				throw  new RepoSecurityException("Failed in initializing security context");
		}

	}
	
	/**
	 * Sets the principal from a user name and password. It reuses a cached signed statement when
	 * the same credentials were authenticated before and the statement has not expired, and
	 * otherwise authenticates now. Either way the credentials are kept, so an expired-statement
	 * status in a later call can re-authenticate.
	 */
	public void setAuthUser(String user, String passwd)  
		throws RepoSecurityException
	{
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside setAuthUser");

		// All earlier identity, management and retry state is dropped first, so a failed
		// authentication below leaves the object with no principal and principalSpecified false.
		lclear();
			
		//attempt to postpone authentication to the first management call
		// if a cached AuthenticationStatement for the same credentials is present.
			
		SignedAuthenticationStatement stmt = getCachedStatement(user, passwd);
		String name = null;
		if (stmt != null)
			name = stmt.getPrincipalName();
			
		// The cached statement must name this user and expire after the current time. For example,
		// a statement for the same user that expired a minute ago falls through to fresh
		// authentication. On the cached path authStatement stays null, because lclear cleared it
		// and only authenticateNewPrincipal sets it.
		if (
				(name != null && name.equals(user)) &&
				(stmt.getExpiration().after(new Date()))
			  ) {

			principal = context.newPrincipal(user, stmt);

			if (mRepoContextImplTrace.on)
				mRepoContextImplTrace.trace("setAuthUser : try to use cached mgmt auth.");
		}
		else {
			// authenticateNewPrincipal also sets authStatement, and it replaces the shared cache
			// when the returned statement is signed.
			principal = authenticateNewPrincipal(user, passwd);
		}
		
		userName = user;
		password = passwd;
		// Only this method enables retry. setAuthStatement leaves it false because it has no
		// password to authenticate with again.
		canRetryAuthentication = true;
		principalSpecified = true;
		
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Outside setAuthUser");

	}

	/**
	 * Sets the principal from an existing statement without authenticating. A null statement
	 * leaves everything cleared, so management calls then fail in ensureReady. Because
	 * canRetryAuthentication stays false, a later expired status raises
	 * RepoSecurityAuthenticationExpiredException instead of retrying.
	 */
	public void setAuthStatement(AuthenticationStatement stmt)
	{
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside setAuthStatement");

		lclear();		

		if (stmt == null)
		{
			if (mRepoContextImplTrace.on)
				mRepoContextImplTrace.trace("setAuthStatement : Given authentication statement is null");
			return;
		}

		userName = stmt.getPrincipalName();
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("setAuthStatement : Given authentication statement's user name is " + userName);
		principal = context.newPrincipal(userName, stmt);
		authStatement = stmt;
		principalSpecified = true;
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Outside setAuthStatement");
	}

	/**
	 * The name is passed unchecked to the management calls for resources, users, ACLs, deleting
	 * and renaming.
	 */
	public void setInstanceName(String name)
	{
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside setInstanceName("+name+")");
		instanceName = name;
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside setInstanceName("+name+")");
	}

	public Context getContext() {
		return context;
	}
	
	/**
	 * Null until a statement is set directly or a fresh authentication succeeds; a
	 * cached-statement login in setAuthUser leaves it null.
	 */
	public AuthenticationStatement getAuthenticationStatement() {
		return authStatement;
	}

	public String getInstanceName() {
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside getInstanceName()");
		return instanceName;
	}
	
	/**
	 * Obtains the management object for the current principal. On SUCCESS the object is stored and
	 * managementOpened is set. On STATEMENT_EXPIRED with stored credentials, it clears the cache,
	 * re-authenticates and calls itself, and that inner call stores the object on success.
	 */
	public void openManagement() 
	    throws RepoSecurityException 
	{
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside openManagement.");
		if (!principalSpecified)
			throw  new RepoSecurityException("Pricipal has not been specified");

		try {
			// The management object is not returned by this call; it is read afterwards from the
			// inherited mManagement.
			context.getManagement(this,principal);
			
		} catch (Exception e) {
			throw  new RepoSecurityException("Failed in getting security management : "+e.getMessage());
		}			

		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in getting security management.");

		Management local_mgmt = mManagement;
		// The old management object is dropped before the status is examined, so any failure below
		// leaves ensureReady rejecting later calls until an open succeeds.
		management = null;
		managementOpened = false;
		int status = mStatus;
		RepoLog.verbose("openManagement : status is " + statusName(status));

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("openManagement : Getting security management is successful.");
				management = local_mgmt;
				managementOpened = true;
				break;
			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("openManagement: Timeout in getting security management.");
				throw  new RepoSecurityTimeoutException("Timeout in getting security management.");

			case 13:
				RepoLog.verbose("openManagement : "+ userName +"'s authentication statement has expired in getting security management.");
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("openManagement: Statement expired in getting security management.");
				if (canRetryAuthentication) {
					try {
						if (mRepoContextImplTrace.on)
							mRepoContextImplTrace.trace("openManagement: Statement expired in getting security management :"+userName+" try to get authentication again.");
						RepoLog.verbose("openManagement : "+userName+" try to get authentication and management again.");
						// Clearing the cache first makes setAuthUser skip the cached statement,
						// which may be the one just reported as expired, and authenticate with the
						// password.
						setCachedStatement(null);
						setAuthUser(userName, password);
						openManagement();
						 }catch (RepoSecurityException e) {
						 	// A failure during the retry is rethrown as a new exception without
						 	// its cause or message.
						 	throw  new RepoSecurityException("Failed in getting security management again.");	
						 }
					}
				else {
					throw  new RepoSecurityAuthenticationExpiredException();
				}
				
				break;

			default:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("openManagement :"
						+ statusName(status)
						+ " Failed in getting security management.");
				throw  new RepoSecurityException("openManagement :"
						+ statusName(status)
						+ " Failed in getting security management.");
		}

	}
	
	/**
	 * Lists resource names from the management object for instanceName. The names come from the
	 * inherited mSessionVars vector after the call, and a null vector on SUCCESS gives an empty
	 * array rather than null.
	 */
	public String[] getAllResources()
		throws RepoSecurityException 
	{
	
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside getAllResources.");
		ensureReady();

		try {
			if (mRepoContextImplTrace.on)
				mRepoContextImplTrace.trace("getAllResources("+instanceName+", this)");
			management.getAllResources(instanceName,this);
		} catch (Exception e) {
			throw  new RepoSecurityException("Failed in getting all resources : "+e.getMessage());
		}

		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in getting all resources.");

		Vector sessions = mSessionVars;

		int status = mStatus;

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getAllResources : Getting all resources is successful.");
				// copyInto fills an array sized to the vector; for example, three entries give a
				// three-element array.
				if(sessions == null)
					return new String[0];
				String[] repo_sessions = new String[sessions.size()];
				sessions.copyInto(repo_sessions);
				return repo_sessions;

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getAllResources : Timeout in getting all resources.");
				throw  new RepoSecurityTimeoutException("Timeout in getting all resources.");

			case 13:
					RepoLog.verbose("getAllResources : "+ userName +"'s authentication statement has expired in getting all resources.");
					if (mRepoContextImplTrace.on)
						mRepoContextImplTrace.trace("getAllResources : Statement expired in getting all resources.");
					// The retry reopens management as well as re-authenticating, because the
					// lclear inside setAuthUser drops the management object this method needs.
					if (canRetryAuthentication) {


						try {
							if (mRepoContextImplTrace.on)
								mRepoContextImplTrace.trace("getAllResources: Statement expired in getting all resources :"+userName+" try to get authentication again.");
							RepoLog.verbose("getAllResources : "+userName+" try to get authentication and management again.");
							setCachedStatement(null);
							setAuthUser(userName, password);
							openManagement();
							// The recursive call repeats the whole request. It retries again only
							// if the fresh statement is also reported as expired.
							return getAllResources();
						 }catch (RepoSecurityException e) {
							throw  new RepoSecurityException("Failed in getting all resources again.");
						 }
					}
					else {
						throw new RepoSecurityAuthenticationExpiredException();
					}

			default:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getAllResources :"
						+ statusName(status)
						+ " Failed in getting all resources.");
				throw  new RepoSecurityException("Failed in getting all resources.");

		}

	}
	
	/**
	 * Follows the same flow as getAllResources, reading user names from the inherited mUsers
	 * vector.
	 */
	public String[] getAllUsers()
		throws RepoSecurityException 
	{
	
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside getAllUsers.");
		ensureReady();

		try {
			management.getAllUsers(instanceName,this);
		} catch (Exception e) {
			throw  new RepoSecurityException("Failed in getting all users : "+e.getMessage());
		}

		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in getting all users.");

        int status = mStatus;
		Vector users = mUsers;

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getAllUsers : Getting all users is successful.");
                
				if (users == null)
					return new String[0];
                
				String[] repo_users = new String[users.size()];
				users.copyInto(repo_users);
				return repo_users;

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getAllUsers : Timeout in getting all users.");
				throw  new RepoSecurityTimeoutException("Timeout in getting all users.");

			case 13:

				RepoLog.verbose("getAllUsers : "+ userName +"'s authentication statement has expired in getting all users.");

				if (mRepoContextImplTrace.on)
						mRepoContextImplTrace.trace("getAllUsers : Statement expired in getting all users.");

				if (canRetryAuthentication) {

					try {
						if (mRepoContextImplTrace.on)
								mRepoContextImplTrace.trace("getAllUsers: Statement expired in getting all users :"+userName+" try to get authentication again.");
						RepoLog.verbose("getAllUsers : "+userName+" try to get authentication and management again.");
						setCachedStatement(null);
						setAuthUser(userName, password);
						openManagement();
						return getAllUsers();
					 }
					catch (RepoSecurityException e) {
						throw  new RepoSecurityException("Failed in getting all users again.");
					}

				}
				else {
					throw new RepoSecurityAuthenticationExpiredException();
				}

			default:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getAllUsers :"
						+ statusName(status)
						+ " Failed in getting all users.");
				throw  new RepoSecurityException("Failed in getting all users.");

		}

	}

	/**
	 * Unlike the list and ACL methods, this one takes its status from the return value of the
	 * management call rather than from mStatus, and passes no instance name or callback. SUCCESS
	 * returns normally; an expired status retries with the same resource.
	 */
	public void deleteSecurityPolicyInstance( String resource)
		throws RepoSecurityException 
	{
		ensureReady();
		int status;
		try {
			status = management.deleteSecurityPolicyInstance(resource);
			} catch (Exception e) {
			throw  new RepoSecurityException("Failed in deleteSecurityPolicyInstance("
				+ resource
				+ "): "+e.getMessage());
		}

		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in deleteSecurityPolicyInstance");

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("deleteSecurityPolicyInstance("
						+ resource
						+ ") : is successful.");
				break;

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("deleteSecurityPolicyInstance("
						+ resource
						+ ") : Timeout");
				throw new RepoSecurityTimeoutException("Timeout in deleteSecurityPolicyInstance "
					+ resource);

			case 13:

				RepoLog.verbose("deleteSecurityPolicyInstance : "+ userName +"'s authentication statement has expired in deleteSecurityPolicyInstance ");

				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("deleteSecurityPolicyInstance : Statement expired");

				if (canRetryAuthentication) {
					try {
						if (mRepoContextImplTrace.on)
							mRepoContextImplTrace.trace("deleteSecurityPolicyInstance: Statement expired:"+userName+" try to get authentication again.");

						RepoLog.verbose("addUser : "+userName+" try to get authentication and management again.");
						setCachedStatement(null);
						setAuthUser(userName, password);
						openManagement();
						// The outcome of the recursive call is the result. On success, control
						// returns here and falls through to the break.
						deleteSecurityPolicyInstance(resource);
					}
					catch (RepoSecurityException e) {
						throw  new RepoSecurityException("Failed in gdeleteSecurityPolicyInstance again.");
					}
				}
					else {
						throw  new RepoSecurityAuthenticationExpiredException();
					}

					break;

			default:
					if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("deleteSecurityPolicyInstance :"
					+ resource
					+ ") :"
					+ statusName(status)
					+ " Failed");
					throw  new RepoSecurityException("Failed in deleteSecurityPolicyInstance");

		}
	
		
	}
	
	/**
	 * Follows the same pattern as deleteSecurityPolicyInstance: the status is the return value of
	 * the management call, which also receives file_url and a fixed value of 3600.
	 */
	public void initSecurityPolicyInstance(String resource, String file_url)
	        throws RepoSecurityException 
	{

		ensureReady();
		int status;
		try {
			status = management.initSecurityPolicyInstance(resource, file_url, 3600);
			} 
		catch (Exception e) {
			throw  new RepoSecurityException("Failed in initSecurityPolicyInstance("
				+ resource
				+","
				+ file_url
				+ "): "+e.getMessage());
		}
		
		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode ininitSecurityPolicyInstance");

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("initSecurityPolicyInstance("
						+ resource
						+ ","
						+ file_url
						+ ") : is successful.");
				break;

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("initSecurityPolicyInstance("
						+ resource
						+ ","
						+ file_url
						+ ") : Timeout");
				throw new RepoSecurityTimeoutException("Timeout in initSecurityPolicyInstance"
						+ resource + "," + file_url);

			case 13:

				RepoLog
					.verbose("addUser : "
						+ userName
						+ "'s authentication statement has expired in initSecurityPolicyInstance ");

				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("initSecurityPolicyInstance : Statement expired");

				if (canRetryAuthentication) {
					try {
						if (mRepoContextImplTrace.on)
							mRepoContextImplTrace.trace("initSecurityPolicyInstance: Statement expired:"
							+ userName + " try to get authentication again.");

						RepoLog.verbose("addUser : "+ userName + " try to get authentication and management again.");
						setCachedStatement(null);
						setAuthUser(userName, password);
						openManagement();
						// The recursive call handles the whole retried request; on success,
						// control falls through to the break.
						initSecurityPolicyInstance(resource, file_url);

						}
					catch (RepoSecurityException e) {
						throw  new RepoSecurityException("Failed in getting ACL again.");
					}
				}
					else {
						throw  new RepoSecurityAuthenticationExpiredException();
					}
					break;

				default:
					if (mRepoContextImplTrace.on) 
						mRepoContextImplTrace.trace("initSecurityPolicyInstance :"
						+ resource
						+ ","
						+ file_url
						+ ") :" + statusName(status)
						+ " Failed");
							
					throw  new RepoSecurityException("Failed in initSecurityPolicyInstance");
		}
	}	

	/**
	 * Returns the access list of a resource as two arrays: index 0 holds principal names and index
	 * 1 holds group names, each in the order the management object returned them. For example,
	 * entries [user a, group g, user b] give {{a, b}, {g}}. A null or empty resource name is
	 * rejected before ensureReady.
	 */
	public String[][] getACL(String resource)
		throws RepoSecurityException 
	{
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside getACL");
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside getACL("+resource+")");
		if ((resource == null) || ("".equals(resource))) throw  new RepoSecurityException("Resource should be specified");
		ensureReady();

		try {
			if (mRepoContextImplTrace.on)
				mRepoContextImplTrace.trace("getACL("+instanceName+", "+"mContext.newResource("+resource+","+resourceAction+"), false, this )");
			// The resource is built with resourceAction, and the entries come back through the
			// inherited mACL vector, not through the return value.
			management.getACL(instanceName, context.newResource(resource,resourceAction),false, this);

		} catch (Exception e) {
			throw  new RepoSecurityException("Failed in getting acl : "+e.getMessage());
		}

		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in getting ACL.");

		int status = mStatus;
		Vector acls = mACL;

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getACL : Getting ACL is successful.");

				// A null list means no entries. The result still has both rows, each empty, so
				// callers can always index [0] and [1].
				if (acls == null)
					return new String[2][0];

				int size = acls.size();
				Vector users = new Vector();
				Vector groups = new Vector();
			        for (int i=0; i<acls.size(); i++)
				{
					Object acl = acls.elementAt(i);
					// A null entry, or an entry that is neither Principal nor Group, aborts the
					// whole result instead of being skipped.
					if (acl == null)
						throw new RepoSecurityException("One of returned ACL is null");
					if (acl instanceof Principal)
					{
						String pname = ((Principal)acl).getName();
						if (mRepoContextImplTrace.on)
							mRepoContextImplTrace.trace("getACL("+resource+") : Type Principal, Name "+pname);
						users.addElement(pname);
					}
					else if (acl instanceof Group)
					{
						String gname = ((Group)acl).getName();
						if (mRepoContextImplTrace.on)
							mRepoContextImplTrace.trace("getACL("+resource+") : Type Group, Name "+gname);
						groups.addElement(gname);
					}
					else
					{
						throw new RepoSecurityException("One of returned ACL is neither type Principal nor type Group.");
					}
				}

				String[][] ret = new String[2][];
				String[] upart = new String[users.size()];
		        String[] gpart = new String[groups.size()];
			    users.copyInto(upart);
		        groups.copyInto(gpart);
			    ret[0] = upart; ret[1] = gpart;
				return ret;

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getACL : Timeout in getting ACL.");
				throw  new RepoSecurityTimeoutException("Timeout in getting ACL.");

			case 13:

				RepoLog.verbose("getACL : "+ userName +"'s authentication statement has expired in getting ACL.");

				if (mRepoContextImplTrace.on)
						mRepoContextImplTrace.trace("getACL : Statement expired in getting ACL.");

                if (canRetryAuthentication) {
					try {
						if (mRepoContextImplTrace.on)
								mRepoContextImplTrace.trace("getACL: Statement expired in getting ACL :"+userName+" try to get authentication again.");

						RepoLog.verbose("getACL : "+userName+" try to get authentication and management again.");
						setCachedStatement(null);
						setAuthUser(userName, password);
						openManagement();
						// The retried call rebuilds both arrays from fresh management results.
						return getACL(resource);

					}
					catch (RepoSecurityException e) {
						throw  new RepoSecurityException("Failed in getting ACL again.");
					}
				}
					else {
						throw  new RepoSecurityAuthenticationExpiredException();
					}


			default:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("getACL :"
						+ statusName(status)
						+ " Failed in getting ACL.");
				throw  new RepoSecurityException("Failed in getting ACL.");
		}
	}
	
	/**
	 * Sends the given users and groups as the access list of a resource. Null arrays are treated
	 * as empty, so passing both as null sends an empty list. On success the lists are logged
	 * through formatAclMessage.
	 */
	public void addACL(String resource, String[] users, String[] groups)
		throws RepoSecurityException 
	{
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside addACL");
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("addACL("+resource+")");
		if ((resource == null) || ("".equals(resource))) throw  new RepoSecurityException("Resource should be specified");
		ensureReady();

		// Normalizing here keeps the retry call and formatAclMessage free of null arrays.
		if (users == null) users = new String[0];
		if (groups == null) groups = new String[0];

		Vector policies = new Vector();
		// Principals are added before groups, so the list holds all users in argument order, then
		// all groups.
		for (int i=0; i<users.length; i++) policies.addElement(context.newPrincipal(users[i]));
		for (int i=0; i<groups.length; i++) policies.addElement(context.newGroup(groups[i]));

		try {
			management.setACL(instanceName, context.newResource(resource,resourceAction), policies, this);
		} catch (Exception e) {
			// Here the cause exception is chained, as it also is on the retry failure below.
			throw  new RepoSecurityException("Failed in adding acl in "+ getClass().getName()+ " with error "+ e.getMessage(),e);
		}
		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in adding ACL in "+getClass().getName());

		int status = mStatus;

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("addACL("+resource+") : Adding ACL is successful.");
				RepoLog.verbose(formatAclMessage("ADD", users, groups));
				break;

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("addACL : Timeout in adding ACL in "+getClass().getName());
				throw  new RepoSecurityTimeoutException("Timeout in adding ACL in "+getClass().getName());

			case 13:

				RepoLog.verbose("addUser : "+ userName +"'s authentication statement has expired in adding ACL.");

				if (mRepoContextImplTrace.on)
						mRepoContextImplTrace.trace("addACL : Statement expired in adding ACL.");

				if (canRetryAuthentication) {

					try {
						if (mRepoContextImplTrace.on)
								mRepoContextImplTrace.trace("addACL: Statement expired in adding ACL :"+userName+" try to get authentication again.");

						RepoLog.verbose("addUser : "+userName+" try to get authentication and management again.");
						setCachedStatement(null);
						setAuthUser(userName, password);
						openManagement();
						// The retry passes the normalized arrays, so the recursive call sees no
						// nulls.
						addACL(resource, users,  groups);
					}
					catch (RepoSecurityException e) {
						throw  new RepoSecurityException("Failed in getting ACL again in "+getClass().getName(),e);
					}
				}
				else {
					throw  new RepoSecurityAuthenticationExpiredException();
				}
				break;

			default:
				if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("addACL :"
					+ statusName(status)
					+ " Failed in adding ACL in"
					+getClass().getName());
					// The message names the context class and the status label; for example,
					// status 7 appears as INVALID_PARAM.
					throw  new RepoSecurityException("Failed in adding ACL in "+getClass().getName()+" due to status returned from "+context.getClass().getName()+" is "+statusName(status));
		}

	}
	
	/**
	 * Deletes a resource through the management object for instanceName, rejecting a null or empty
	 * name first; the false argument is passed unchanged.
	 */
	public void deleteResource(String resource)
		throws RepoSecurityException 
	{
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("Inside deleteResource");
		if (mRepoContextImplTrace.on)
			mRepoContextImplTrace.trace("deleteResource("+resource+")");
		if ((resource == null) || ("".equals(resource))) throw  new RepoSecurityException("Resource should be specified");
		ensureReady();

		try {
			management.deleteResource(instanceName, resource, false, this);

		} catch (Exception e) {
            throw  new RepoSecurityException("Failed in deleting resource : "+e.getMessage());
		}

		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in deleting resource.");

		int status = mStatus;
		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("deleteResource("+resource+") : Deleting resource is successful.");
				RepoLog.verbose("deleteResource("+resource+")");
				break;

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("deleteResource : Timeout in deleting resource.");
				throw  new RepoSecurityTimeoutException("Timeout in deleting resource.");

			case 13:

				RepoLog.verbose("deleteResource : "+ userName +"'s authentication statement has expired in deleting resource.");

				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("deleteResource : Statement expired in deleting resource.");

				if (canRetryAuthentication) {
					try {
						if (mRepoContextImplTrace.on)
								mRepoContextImplTrace.trace("deleteResource: Statement expired in deleting resource :"+userName+" try to get authentication again.");
						RepoLog.verbose("deleteResource : "+userName+" try to get authentication and management again.");
						setCachedStatement(null);
						setAuthUser(userName, password);
						openManagement();
						deleteResource(resource);
						 } catch (RepoSecurityException e) {
						        throw new RepoSecurityException("Failed in deleting resource again.");
						 }
				}
				else {
					throw new RepoSecurityAuthenticationExpiredException();
				}
				break;

			default:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("deletingResource :"
						+ statusName(status)
						+ " Failed in deleting resource.");
				throw  new RepoSecurityException("Failed in deleting resource.");
		}

	}

	/**
	 * Renames a resource. Unlike deleteResource, an empty name is accepted here and only null is
	 * rejected.
	 */
	public void renameResource(String oldName, String newName)
		throws RepoSecurityException 
	{
		if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("Inside renameResource");
		if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("renameResource("+oldName+", "+newName+")");
		if ((oldName == null) || (newName == null)) throw  new RepoSecurityException("Resource name can not be null");
		ensureReady();

		try {
			management.renameResource(instanceName, oldName, newName, false, this);
		} catch (Exception e) {
            throw  new RepoSecurityException("Failed in renaming resource : "+e.getMessage());
		}

		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in renaming resource.");

		int status = mStatus;

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("renameResource("+oldName+", "+newName+") : Renaming resource is successful.");
				RepoLog.verbose("renameResource("+oldName+", "+newName+")");
				break;

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("renameResource : Timeout in renaming resource.");
				throw  new RepoSecurityTimeoutException("Timeout in renaming resource.");

			case 13:

				RepoLog.verbose("renameResource : "+ userName +"'s authentication statement has expired in renaming resource.");

				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("renameResource : Statement expired in renaming resource.");

				if (canRetryAuthentication) {
					try {
						if (mRepoContextImplTrace.on)
								mRepoContextImplTrace.trace("renameResource: Statement expired in renaming resource :"+userName+" try to get authentication again.");
						RepoLog.verbose("renameResource : "+userName+" try to get authentication and management again.");
						setCachedStatement(null);
						setAuthUser(userName, password);
						openManagement();
						// The recursive call repeats the rename with the same names, after
						// management has been reopened.
						renameResource(oldName, newName);
					}
					catch (RepoSecurityException e) {
						throw  new RepoSecurityException("Failed in renaming resource again.");
					} 
				}
				else {
					throw new RepoSecurityAuthenticationExpiredException();
				}
				break;

			default:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("renamingResource :"
					+ statusName(status)
					+ " Failed in renaming resource.");
				throw  new RepoSecurityException("Failed in renaming resource.");
		}

	}

	 
	/**
	 * Checks the current principal against each resource and returns one status code per resource,
	 * in input order. Each name gets a leading slash, so "a/b" is checked as "/a/b" with action
	 * resourceAction. Only a principal is needed, not open management, so ensureReady is not
	 * called.
	 */
	public int[] authorizeResources(String[] resources)
		throws RepoSecurityException 
	{
	
		if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("Inside authorizeResource");
		// The buffer collects the slash-prefixed names for the success trace; for example,
		// {"x","y"} gives "Resources= (0)/x (1)/y ".
		StringBuffer buffer = new StringBuffer();
		buffer.append("Resources= ");
		if ((resources == null) || (resources.length == 0)) throw  new RepoSecurityException("Resource should be specified");
		if (!principalSpecified)
			throw  new RepoSecurityException("Pricipal has not been specified");
		Resource[] rcs = new Resource[resources.length];
		int i;
		for (i=0;i<resources.length;i++) {
			rcs[i] = context.newResource("/"+resources[i],resourceAction);
			buffer.append("("+String.valueOf(i)+")"+"/"+resources[i]+" ");
		}
		
		// Results are read from the inherited mStatus and mStatusCodes after the call returns.
		principal.authorize(rcs, this,null);

		if ((mFlags & 2) != 0) {
			if (resources.length > 0)
			{
			    auditLogger.logAuthorizationEvent(userName, resources[0], false, RepoMessageBundle.getMessage("AEREPO-300076"));
			}
			throw  new RepoSecurityException("Error : unexpected ASYNC mode in authorization.");
		}
		int status = mStatus;
		Vector localStatusCodes = mStatusCodes; 

		switch (status) {
			case 0:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("authorize("+(authStatement == null?"null":authStatement.getPrincipalName())+", "+buffer.toString()+") : authorization is successful.");
				StringBuffer errorResourceBuffer = new StringBuffer();
				errorResourceBuffer.append("Result Status : ");
				// The returned codes must match the number of resources; for example, two
				// resources with three codes are rejected as a mismatch.
				int autStatus[] = new int[localStatusCodes.size()];
				if (localStatusCodes.size() == resources.length)
				{
					for (i=0;i<localStatusCodes.size();i++)
					{
						// Each code is an Integer whose label goes into the verbose log; for
						// example, 2 shows as YES and 3 as NO.
						int acl_status = ((Integer)localStatusCodes.elementAt(i)).intValue();
						errorResourceBuffer.append("/"+resources[i]+"["+statusName(acl_status)+"] ");
						autStatus[i] = acl_status;
					}
					
					RepoLog.verbose("authorize("+(authStatement == null?"null":authStatement.getPrincipalName())+", "+errorResourceBuffer.toString()+") : authorization is successful.");
					return autStatus;
				}
				else 
				{
					if (mRepoContextImplTrace.on)
						mRepoContextImplTrace.trace("Authorization : mismatch between number of resource "
						+String.valueOf(resources.length) 
						+" and number of statusCodes "
						+String.valueOf(localStatusCodes.size()));
					if (resources.length > 0)
					{
					    // On a mismatch only the first resource gets an audit event. Timeout,
					    // expiry without retry and other failures below log one event for each
					    // resource.
					    auditLogger.logAuthorizationEvent(userName, resources[0], false, RepoMessageBundle.getMessage("AEREPO-300076"));
					}
					RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200070",String.valueOf(resources.length),String.valueOf(localStatusCodes.size())));
					throw  new RepoSecurityException("Authorization : mismatch between number of resource "
							+String.valueOf(resources.length) 
							+" and number of statusCodes "
							+String.valueOf(localStatusCodes.size()));
				}

			case 10:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("renameResource : Timeout in authorization.");
				String timeoutErrorMessage = RepoMessageBundle.getMessage("AEREPO-300068");
				for (i=0; i<resources.length; i++ )
				{
				    auditLogger.logAuthorizationEvent( userName, resources[i], false, timeoutErrorMessage);
				}
				throw  new RepoSecurityTimeoutException("Timeout in authorization.");

			case 13:

				RepoLog.verbose("authorizeResources : "+ userName +"'s authentication statement has expired in authorization.");

				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("authorizeResources : Statement expired in authorization.");

				// The retry only re-authenticates. Authorization does not use the management
				// object, so openManagement is not called.
				if (canRetryAuthentication) {
					try {
					    if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("authorizeResources : Statement expired in authorization :"+userName+" try to get authentication again.");
						RepoLog.verbose("authorizeResources : "+userName+" try to get authentication again.");
						setCachedStatement(null);
						setAuthUser(userName, password);
						return authorizeResources(resources);
					}
					catch (RepoSecurityException e) {
					    if (resources.length > 0)
						{
							auditLogger.logAuthorizationEvent(userName, resources[0], false, RepoMessageBundle.getMessage("AEREPO-300076"));
						}
					    throw  new RepoSecurityException("Failed in authorization again.");
					}					
				}
				else {
				    String expiredErrorMessage = RepoMessageBundle.getMessage("AEREPO-300069");
					for (i=0; i<resources.length; i++ )
					{
					    auditLogger.logAuthorizationEvent(userName, resources[i], false, expiredErrorMessage);
					}
					throw new RepoSecurityAuthenticationExpiredException();
				}

			default:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("authorizeResources :"
					+ statusName(status)
					+ " Failed in authorization.");
				String errorMessage = RepoMessageBundle.getMessage("AEREPO-300070", statusName(status));
				for (i=0; i<resources.length; i++ )
				{
				    auditLogger.logAuthorizationEvent(userName, resources[i], false, errorMessage);
				}
				throw  new RepoSecurityException("Failed in renaming authorization.");
		}
	}
	
	public String returnAuthorizationFailedResource(String[] resources)
		throws RepoSecurityException 
	{
		throw  new RepoSecurityException("Not implemented yet.");
	}
	
										
	/**
	 * Resets identity, management and retry state, then calls the inherited clear(). setAuthUser
	 * and setAuthStatement call it first, so afterwards ensureReady and authorizeResources fail
	 * until a principal is set again.
	 */
	public void lclear() {

		canRetryAuthentication = false;
		principalSpecified = false;
		managementOpened = false;
		principal = null;
		authStatement = null;
		// The password is dropped along with the user name, so no retry can happen until
		// setAuthUser runs again.
		password = null;
		userName = null;
		management = null;
		clear();

	}	
	
	/**
	 * Builds a log line. For example, type ADD, users {u1} and groups {g1,g2} give "ADD ACL
	 * :::USERS: u1 :::GROUPS: g1 g2 ". Both arrays must be non-null, which addACL ensures.
	 */
	private String formatAclMessage(String type, String[] acl_users, String[] acl_groups)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(type+" ACL ");
                buffer.append(":::USERS: ");
                for(int i=0;i<acl_users.length;i++)
				{
                        buffer.append(acl_users[i]+" ");
                }
                buffer.append(":::GROUPS: ");
                for(int i=0;i<acl_groups.length;i++)
				{
                        buffer.append(acl_groups[i]+" ");
                }
                return buffer.toString();

	}
	
    /**
     * Maps a status code to its label for logs and messages. Codes 0 to 14 have names; any other
     * code, such as 15, yields UNKNOWN.
     */
    private String statusName( int status) {

		String statusMsg = "UNKNOWN";

        switch (status)
        {
                case 6 : 
				statusMsg = "CONFIGURATION_ERROR";
                break;
        case 5: 
			statusMsg = "CONTEXT_NOT_INITIALIZED";
                break;
        case 1: 
			statusMsg = "FAILURE"; 
                break;
        case 7 : 
			statusMsg = "INVALID_PARAM";
                break;
        case 3 : 
			statusMsg = "NO"; 
                break;
        case 4: 
			statusMsg = "OUT_OF_MEMORY";
                break;
        case 0: 
			statusMsg = "SUCCESS";
                break;
        case 2: 
			statusMsg = "YES";
                break;
        case 8: 
			statusMsg = "NOT_IMPLEMENTED";
                break;
        case 9: 
			statusMsg = "RVDS_FAILURE";
                break;
        case 10: 
			statusMsg = "TIMEOUT";
                break;
        case 11: 
			statusMsg = "IN_PROGRESS";
                break;
        case 12: 
			statusMsg = "ASYNC";
                break;
        case 13: 
			statusMsg = "STATEMENT_EXPIRED";
                break;
		case 14: 
			statusMsg = "NOT_FOUND";
				break;

        }

		return statusMsg;

		}

    /**
     * Creates a principal for the user, attaches a password credential and starts authentication
     * with this object as the callback. A non-zero result from addCredential aborts before
     * authenticating. The outcome of authentication is not checked here; callers read mStatus and
     * mStatement afterwards.
     */
    private Principal createAuthenticatedPrincipal(String user, String pass) throws RepoSecurityException 
    {
		if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("Inside prepareAuthenticate(" + user + ",<password>)"+" - ThreadID = " + Thread.currentThread().getName());

        // A missing context is reported as an exception here instead of failing on the first
        // context call.
        if (context == null) throw  new RepoSecurityException("Security context was not created");
        Principal princ = context.newPrincipal(user);
        if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("Got principal");

        Password passCred = context.newPassword(pass);
        if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("Got credential");

        int cerr = princ.addCredential(passCred); 
        if (0 != cerr) 
        {
        	if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("Inside createNewPrincipal(" + user + ",<password>"+" : Error in creating principal");
            throw  new RepoSecurityException("Failed in creating security principal");
        }

        try {
			princ.authenticate(this);
        } catch (Exception e) {
        	throw  new RepoSecurityException("Failed in getting authentication : "+e.getMessage());
        }

        return princ;
    }
    
    /**
     * Authenticates a user and returns the resulting statement without changing this object's
     * principal, user or password fields. YES (2) with a statement is the only success and is
     * audited as one. NO, FAILURE, TIMEOUT, CONTEXT_NOT_INITIALIZED and any other code each write
     * a failed audit event and throw.
     */
    public AuthenticationStatement authentication(String user, String pass) 
		throws RepoSecurityException 
	{
		// mFlags is overwritten before authenticating and is not restored by this method.
		mFlags = 28;
		
		createAuthenticatedPrincipal(user,pass);

		AuthenticationStatement stmt = null;
		// mStatement is read whatever the status is, but it is returned only for YES with a
		// non-null statement.
		if (mStatement != null) {stmt = (AuthenticationStatement)mStatement;}
		
        switch (mStatus) {
           case 1: 
                auditLogger.logAuthenticationEvent(user, false, RepoMessageBundle.getMessage("AEREPO-300071"));
                throw new RepoSecurityException("Security authentication failure");
           case 3: 
           		auditLogger.logAuthenticationEvent(user, false, RepoMessageBundle.getMessage("AEREPO-300072"));
                throw new RepoSecurityNotAuthenticateException();
           case 10: 
           		auditLogger.logAuthenticationEvent(user, false, RepoMessageBundle.getMessage("AEREPO-300073"));
                throw new RepoSecurityException("Security authentication : Timeout waiting for authentication");
           case 5: 
           		auditLogger.logAuthenticationEvent(user, false, RepoMessageBundle.getMessage("AEREPO-300076"));
                throw new RepoSecurityException("Security context is not initialized");
           case 2: 
                if (stmt == null) {
                    auditLogger.logAuthenticationEvent(user, false, RepoMessageBundle.getMessage("AEREPO-300076"));
                    throw new RepoSecurityException("Security authentication No statement was returned");
                    }
                else {
                    if (!(stmt instanceof Statement)) {
                        auditLogger.logAuthenticationEvent(user, false, RepoMessageBundle.getMessage("AEREPO-300076"));
                        throw new RepoSecurityException("Security authentication Statement is wrong kind");
                       }
                    else {
                        super.onAuthenticate();
                        auditLogger.logAuthenticationEvent(user, true, RepoMessageBundle.getMessage("AEREPO-300075"));
                        return stmt;
                        }
                    }
           default: 
                // The status label is placed in the audit message; for example, 13 gives
                // STATEMENT_EXPIRED.
                auditLogger.logAuthenticationEvent(user, false, RepoMessageBundle.getMessage("AUDIT.AEREPO-300074", statusName(mStatus)));
                throw new RepoSecurityException("Authenticate() returned unexpected value: " + new Integer(mStatus).toString());
        }
	}

	/**
	 * Authenticates fresh credentials and returns the principal, treating YES (2) as success. On
	 * success the statement becomes authStatement and, if it is signed, replaces the shared cache
	 * together with the digest of these credentials, so a later setAuthUser with the same user and
	 * password can reuse it.
	 */
	private Principal authenticateNewPrincipal(String user, String password) 
		throws RepoSecurityException 
	{

		Principal princ = createAuthenticatedPrincipal(user,password);
			
		// The async check sits here, not in createAuthenticatedPrincipal, which authentication()
		// also uses without this check.
		if ((mFlags & 2) != 0)
			throw  new RepoSecurityException("Error : unexpected ASYNC mode for authentication.");

		int status = mStatus;
		Statement statement = mStatement;
		switch (status) {
			case 2:
				if (mRepoContextImplTrace.on)
					mRepoContextImplTrace.trace("createAuthenticateNewPrincipal :" + princ.getName()+" Authentication is successful.");
				authStatement = (AuthenticationStatement)statement;
				if (statement instanceof SignedAuthenticationStatement) {
					setCachedStatement((SignedAuthenticationStatement)statement, user, password);
				}
				break;
			case 10:
				if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("createAuthenticateNewPrincipal :"+princ.getName()+" Timeout while Authenticating.");
				throw  new RepoSecurityTimeoutException("Timeout in authentication.");
			case 13:
				if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("createAuthenticateNewPrincipal :"+princ.getName()+" Statement expired while Authenticating.");
				throw new RepoSecurityAuthenticationExpiredException();
			// Status 15 has no label in statusName. With a process proxy present, it is handled
			// like success: the statement is kept and cached.
			case 15:
				// without a process proxy this falls through to the failure case
				if (MemoryClientBridgeFactory.getProcessProxy() != null) {
					mRepoContextImplTrace.trace("createAuthenticateNewPrincipal :"+princ.getName()+" password expired. Ignore this error.");
					authStatement = (AuthenticationStatement)statement;
					if (statement instanceof SignedAuthenticationStatement) {
						setCachedStatement((SignedAuthenticationStatement)statement, user, password);
					}
					break;
				}

			default:
				if (mRepoContextImplTrace.on) mRepoContextImplTrace.trace("createAuthenticateNewPrincipal :" +statusName(status)+" "+princ.getName()+" Failed in Authentication.");
				throw  new RepoSecurityException("Failed in authentication.");
		}

		return princ;
	}
			
	/**
	 * Rebuilds a statement from bytes through the context, returning null while there is no
	 * context. A SecRTException with error code 13, which statusName labels STATEMENT_EXPIRED,
	 * becomes RepoSecurityAuthenticationExpiredException; any other code becomes a generic
	 * exception.
	 */
	public Statement newStatement2(byte[] data) throws RepoSecurityException 
	{
               try {
                if (context == null) return null;
                else return context.newStatement(data);
               }
               catch (SecRTException e) {
				 if (e.mErrorCode == 13)
					 throw new RepoSecurityAuthenticationExpiredException();
				 else
			     	throw new RepoSecurityException("Invalid user or Password, can't connect to repository");
               }	

	}

	/**
	 * Precondition for every management method: a principal must be set, and openManagement must
	 * have succeeded since the last lclear.
	 */
	private void ensureReady() throws RepoSecurityException {
			if (!principalSpecified)
				throw  new RepoSecurityException("Pricipal has not been specified");
			if (!managementOpened || management == null)
				throw  new RepoSecurityException("Management has not been specified");
	}
	

    /**
     * Shared by all instances: the last signed statement and the digest of the credentials that
     * produced it, both guarded by lock.
     */
    private static SignedAuthenticationStatement lastSignedStatement = null;
	private static byte[] lastCredentialDigest = null;
	/**
	 * Drawn at random when the class loads, so the same credentials give different digests in
	 * another process or after a restart.
	 */
	private static final byte[] credentialSalt = newCredentialSalt();
	private static final Object lock = new Object();

	/**
	 * This block runs after the static fields above are initialized in textual order. lock must
	 * already exist, or setCachedStatement would synchronize on null and class initialization
	 * would fail.
	 */
	static
	{
		setCachedStatement(null);
	}

    private static SignedAuthenticationStatement getCachedStatement() { 
        synchronized(lock) { 
            return lastSignedStatement; 
        } 
    } 
 
    /**
     * Sets or clears the statement and discards the digest, so getCachedStatement(user, pass)
     * returns null afterwards; the retry paths use this to force real authentication.
     */
    private static void setCachedStatement(SignedAuthenticationStatement stmt) { 
        synchronized(lock) { 
            lastSignedStatement = stmt; 
            lastCredentialDigest = null;
        } 
    } 

    /**
     * Returns the cached statement only when the digest of these credentials equals the stored
     * one. If hashing fails, the digest is null and nothing matches.
     */
    private static SignedAuthenticationStatement getCachedStatement(String user, String pass) {
        byte[] digest = credentialDigest(user, pass);
        synchronized(lock) {
            if (digest == null || lastCredentialDigest == null
                    || !MessageDigest.isEqual(digest, lastCredentialDigest))
                return null;
            return lastSignedStatement;
        }
    }

    /**
     * Stores the statement and digest together under the lock, so a locked reader never sees one
     * without the other.
     */
    private static void setCachedStatement(SignedAuthenticationStatement stmt, String user, String pass) {
        byte[] digest = credentialDigest(user, pass);
        synchronized(lock) {
            lastSignedStatement = stmt;
            lastCredentialDigest = digest;
        }
    }

    private static byte[] newCredentialSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    /**
     * Hashes the salt, the user name, a zero byte and the password with SHA-256. The zero byte
     * keeps the fields apart: user "ab" with password "c" and user "a" with password "bc" hash
     * different bytes. A null password adds nothing after the separator, and a null user makes
     * getBytes throw, which is caught and yields a null digest.
     */
    private static byte[] credentialDigest(String user, String pass) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(credentialSalt);
            md.update(user.getBytes("UTF-8"));
            md.update((byte)0);
            if (pass != null)
                md.update(pass.getBytes("UTF-8"));
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }

	
	private RepoAuditLogger auditLogger;
	/**
	 * Created once in the constructor and used to build principals, passwords, groups and
	 * resources.
	 */
	private Context context;
	private Principal principal;
	/**
	 * Set by setAuthStatement or by fresh authentication, and shown in the authorizeResources
	 * trace and log lines.
	 */
	private AuthenticationStatement authStatement;
	/**
	 * Holds a value only while managementOpened is true; lclear and every openManagement attempt
	 * null it first.
	 */
	private Management management;
	private String instanceName;
	
	private String userName = null;
	/**
	 * Kept so that expired-statement retries can call setAuthUser again; it is null after lclear.
	 */
	private String password = null;
	/**
	 * True once setAuthUser, or setAuthStatement with a non-null statement, has set a principal.
	 */
	private boolean principalSpecified = false;
	/**
	 * True only after setAuthUser; it gates every expired-statement retry.
	 */
	private boolean canRetryAuthentication = false;
	private boolean managementOpened = false;
	private String resourceAction;
	
	/**
	 * A trace switch shared by all instances. Each trace call tests on first, so message strings
	 * are built only while tracing is enabled.
	 */
	static RepoTraceType mRepoContextImplTrace = new RepoTraceType("RepoContextImpl");
	
	static {
          RepoTrace.register(mRepoContextImplTrace);
    }
}
