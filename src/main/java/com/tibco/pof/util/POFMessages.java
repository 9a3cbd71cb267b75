package com.tibco.pof.util;

/**
 * Error message identifiers.  To add new error messages, add the
 * new error ID to this file and the corresponding resource bundle.
 */
public interface POFMessages
{
	/**
	 * The error IDs are keys into the resource bundle. Changing a value breaks the lookup of the
	 * message text.
	 */
	public static final String ENTITY_NOT_FOUND_BY_ID				= "POF-12001";	// entity not found by id
	public static final String ENTITY_NOT_FOUND_BY_NAME				= "POF-12002";	// entity not found by name
	public static final String COULD_NOT_AUTHENTICATE				= "POF-12004";	// could not authenticate
	public static final String DOMAIN_ALREADY_EXISTS_WITH_NAME		= "POF-12006";	// domain already exists with name
	public static final String ENTITY_DUPLICATE_IN_COLLECTION		= "POF-12007";	// entity duplicate in collection
	public static final String ENTITY_DUPLICATE_IN_TREE				= "POF-12008";	// entity duplicate in tree
	public static final String MISSING_ROLE_NAME					= "POF-12009";	// missing role name
	public static final String MISSING_USER_NAME					= "POF-12010";	// missing user name

	/**
	 * IDs are not consecutive. Skipped numbers should not be reused, because already logged IDs
	 * would then be read with a new meaning.
	 */
	public static final String	PROCESS_SUPPORTS_ONLY_ONE_DEPLOYMENT    = "POF-12012";	
	public static final String ENTITY_STORE_MISSING_REQUIRED_PROPERTY	= "POF-12015";	// Entity store missing required property

	public static final String ENTITY_LOCK_MISSING					= "POF-12016";	// Entity lock missing
	
	public static final String MISSING_CACHE_CONNECTION_POOL		= "POF-12021";	// Missing cache connection pool

	// Session timeouts
	public static final String REQUIRE_NEW_BROWSER_SESSION			= "POF-12023";	// require new browser session due to timeout

	public static final String ENTITY_NOT_FOUND_BY_TYPE				= "POF-12024";	// Entity not found by type and name
	public static final String BAD_ACCESS_CONTROL_LIST_NAME			= "POF-12025";	// Invalid access control list name

	public static final String REGION_NOT_FOUND						= "POF-12026";	// Region not found

	public static final String INVALID_SCHEDULE_INTERVAL					= "POF-12027";	// Invalid schedulable interval
	public static final String MISSING_ENTITY_NAME							= "POF-12028";	// Missing entity name
	public static final String INVALID_COMPONENT_TYPE_VERSION				= "POF-12030";	// Invalid component type version error
	public static final String INVALID_COMPONENT_TYPE_MAINTENANCE_VERSION	= "POF-12031";  // Invalid component type maintenance version error
	public static final String INVALID_COMPONENT_TYPE_DISPLAY_NAME			= "POF-12032";	// Invalid component type display name error
	public static final String INVALID_COMPONENT_TYPE_SHORT_NAME			= "POF-12033";	// Invalid component type short name error
	public static final String INVALID_PARENT								= "POF-12035";	// Invalid parent
	public static final String INVALID_SCHEDULE_FROM_TIME					= "POF-12036";	// Invalid schedulable from time
	public static final String INVALID_SCHEDULE_TO_TIME						= "POF-12037";	// Invalid schedulable to time
	public static final String INVALID_SCHEDULE_TIME_OF_DAY					= "POF-12038";	// Invalid schedulable time of day
	public static final String INVALID_SCHEDULE_FIRE_TIME					= "POF-12039";	// Invalid schedulable fire time
	public static final String MISSING_OSPROCESS							= "POF-12040";	// Missing OSProcess
	public static final String INVALID_PROCESS_NAME							= "POF-12041";	// Invalid process name
	public static final String INVALID_COMPONENT_TYPE_VERSIONS				= "POF-12042";	// Missing or no component type versions
	public static final String INVALID_COMPONENT_TYPE_PROCESSES				= "POF-12043";	// Missing or no component type processes
	public static final String DUPLICATE_COMPONENT_TYPES					= "POF-12044";	// Duplicate component types with same name

	public static final String FAULT_TOLERANCE								= "POF-12046";	// Class thrown when a particular configuration is not supported w/ fault tolerance container
	
	public static final String MISSING_USER_PROFILE							= "POF-12048";	// Missing credential profile
	public static final String CREATED_USER									= "POF-12049";	// Created a user
	
	public static final String COOKIE_DOMAIN								= "POF-12050";	// Cookie domain 

	public static final String MISSING_GROUP								= "POF-12051";	// Missing group 

	public static final String LDAP_SEARCH									= "POF-12052";	// LDAP search failed

	public static final String MISSING_METHOD								= "POF-12053";	// method not avail.
	public static final String MISSING_ITERATOR_METHOD						= "POF-12054";	// no such iterator method
	public static final String ENTITY_LOCK_BROKEN							= "POF-12055";	// message about entity lock broken
	/**
	 * These log-start IDs are informational messages, not errors, but they share the same ID
	 * space.
	 */
	public static final String LOG_START_SEPARATOR							= "POF-12056";	// start log message
	public static final String LOG_START_JVM								= "POF-12057";	// start log message
	public static final String LOG_START_CLASSPATH							= "POF-12058";	// start log message
	public static final String NODE_EVENT									= "POF-12061";	// node event occurred

	public static final String AUDIT_STORE									= "POF-12065";	// audit store error
 	public static final String RULEBASE_NO_ACTION							= "POF-12066";	// no action for rulebase
 	public static final String RULEBASE_NO_COMMAND							= "POF-12067";	// no command for rulebase action
 	public static final String RULEBASE_NO_EMAIL_RECIPIENT					= "POF-12068";	// no email recipient for rulebase action
 	public static final String RULEBASE_NO_EMAIL_SERVER						= "POF-12069";	// no email server for rulebase action
 	public static final String LOG_START_FAULT_TOLERANCE					= "POF-12070";	// log message about started a new fault tolerant container
 	public static final String LOG_STOP_FAULT_TOLERANCE						= "POF-12071";	// log message about stopping a new fault tolerant container
 	public static final String LOG_FAULT_TOLERANCE_ACTION					= "POF-12072";	// log message about a fault tolerance action
 	public static final String NEW_USER										= "POF-12073";  // log message about a new user added
 	public static final String NEW_ROLE										= "POF-12074";  // log message about a new role added
 	
	public static final String CIRCULAR_ROLE_DEPENDENCY						= "POF-12075";  // Circular Role Dependency
	public static final String CANNOT_REMOVE_ROOT_ROLE						= "POF-12076";  // Cannot remove Root role
	
 	public static final String DEPLOYMENT_NAME								= "POF-12077";  // error message about a DeploymentName problem
 	public static final String MISSING_AUTHEN_CONNECTION_POOL				= "POF-12078";	// Missing AUTHEN CONNECTION POOL
 	public static final String MISSING_SYNC_CONNECTION_POOL					= "POF-12079";	// Missing SYNC CONNECTION POOL
	public static final String INVALID_CONTAINER_NAME						= "POF-12080";	// Invalid container name
	public static final String ROOT_ROLE_NO_SYNC							= "POF-12081";  // Root Role cannot be SYNC
	public static final String ROLE_WITH_MEMBERS_NO_SYNC					= "POF-12082";  // Role with members cannot be SYNC Role

	public static final String DUPLICATE_REPO_INSTANCE_NAME					= "POF-12083";	// Duplicate repo instance name
	public static final String CANNOT_REMOVE_MEMBER_OF_SUPER_ROLE			= "POF-12084";	// Cannot remove a role which has members
 	public static final String CANNOT_REMOVE_LAST_MEMBER_OF_SUPER_ROLE		= "POF-12085";	// Cannot remove a role which is the last parent of a sub role
	public static final String ILLEGAL_CHARACTER_IN_REPO_INSTANCE_NAME		= "POF-12086";	// Illegal character in repo instance name 

	public static final String UPGRADE_DOMAIN								= "POF-12087";  // Attempted to run an services.tra on a domain that is at higher version			
	public static final String DOWNGRADE_DOMAIN								= "POF-12088";  // Attempted to run an older services.tra on an already upgraded domain 

	public static final String UNDEPLOY_BEFORE_FOLDER_DELETE				= "POF-12089";  // Need to undeploy all the projects before deleting a folder 
 	public static final String UNDEPLOY_BEFORE_APPLICATION_DELETE			= "POF-12090";	// Need to undeploy all the projects before deleting an application
 	public static final String CANNOT_SET_CORP_REPO_USER_PROPERTY			= "POF-12091";	// Cannot set a property used by synchronized CorpRepoUser
 	public static final String CANNOT_REMOVE_CORP_REPO_USER_PROPERTY		= "POF-12092";	// Cannot remove a property used by synchronized CorpRepoUser

	public static final String UNDEPLOY_BEFORE_PRODUCT_DELETE				= "POF-12094";	// Need to undeploy all the projects before deleting a product
	public static final String ANY_LOCK_MISSING								= "POF-12095";	// Attempting to commit with a lock that's not held
	public static final String INVALID_REPO_INSTANCE_NAME					= "POF-12096";	// Invalid repo instance name
	public static final String CANNOT_REMOVE_GUEST_ROLE						= "POF-12097";	// Cannot remove guest role

	public static final String ENTITY_LOCKED								= "POF-12098";	// Entity locked by another user
	public static final String ILLEGAL_EAR_ENCODING							= "POF-12099";	// Illegal EAR character encoding
	public static final String SEARCH_LIMIT_EXCEEDED						= "POF-12100";	// Limit on number of records to return exceeded
	
	public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NOT_FOUND	= "POF-12101";	// Deployed plugin service with descriptor extension not found
	public static final String CANNOT_UNINSTALL_ROLE_MEMBERSHIP_PLUGIN		= "POF-12102";	// Cannot uninstall role membership plugin - one or more plugins not found

	/**
	 * The entries from here on have no descriptions. Their meaning comes only from the constant
	 * names and the bundle text.
	 */
	public static final String MIGRATE_DOMAIN_TO_5_2						= "POF-12103";
	public static final String CANNOT_DELETE_USER_ITSELF                    = "POF-12104";
	public static final String CANNOT_REMOVE_FROM_GROUP_SYNC_PARENT_ROLE    = "POF-12105"; 
	public static final String CANNOT_REMOVE_FROM_ROOT_PARENT_ROLE          = "POF-12106";
	public static final String DEPLOYMENT_NAME_TOO_LONG						= "POF-12107";
	public static final String PLUGIN_AUTHENTICATOR_EXCEPTION				= "POF-12108";
	public static final String INVALID_CREDENTIAL_FOR_PASSWORD_POLICY		= "POF-12109";
	public static final String AUTHENTICATION_EXCEPTION						= "POF-12110";
	public static final String DELETING_SERVER_BASED_PROJECT				= "POF-12111";
	public static final String INVALID_CREDENTIAL_WRONG_OLD_PASSWORD		= "POF-12112";
	public static final String DUPLICATE_DEPLOYMENT_NAME					= "POF-12113";
	public static final String CANNOT_ADD_NON_ROOT_GROUP_SYNC_TO_ROOT_ROLE  = "POF-12114";
	public static final String CANNOT_REMOVE_ROOT_GROUP_SYNC_FROM_ROOT_PARENT_ROLE = "POF-12115";
	public static final String USER_NAME_CLASH_REMOVING_SYNC_USER 			= "POF-12116";
	public static final String USER_NAME_CLASH_REMOVING_LOCAL_USER			= "POF-12117";
	public static final String INVALID_LOCAL_USER_OR_DOMAIN_REQUIRED		= "POF-12118";
 	public static final String ROLE_MEMBERSHIP_RUNTIME_EXCEPTION 			= "POF-12119";
 	public static final String NOT_ALLOWED_ON_READ_ONLY_USER				= "POF-12120";
 	public static final String USER_ACCOUNT_LOCKED_EXCEPTION				= "POF-12121";
}
