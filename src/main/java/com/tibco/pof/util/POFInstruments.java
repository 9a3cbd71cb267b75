package com.tibco.pof.util;

/**
 * Performance metric instrumentation name identifiers.
 * 
 *
 */
public interface POFInstruments
{
	// Interval instruments used by Entity Store to time API jobs
	public static final String INTERVAL_SNAPSHOT_PROCESSING	= "INTERVAL_SNAPSHOT_PROCESSING";					// Server.processSnapshotMessage
	/**
	 * The trailing comment names the call that this interval times.
	 */
	public static final String INTERVAL_COMMIT				= "INTERVAL_COMMIT";								// SnapshotTransaction.commit
	/**
	 * This differs from INTERVAL_WAIT_FOR_COMMIT below. The two names are separate instruments, so
	 * their values must stay distinct.
	 */
	public static final String INTERVAL_WAIT_COMMIT			= "INTERVAL_WAIT_COMMIT";							// waiting for commit message to be sent to cluster to update cache
	public static final String INTERVAL_NOTIFICATION		= "INTERVAL_NOTIFICATION";							// Server.sendNotifyMessage
	public static final String INTERVAL_INITIALIZE_ENTITY_STORE = "INTERVAL_INITIALIZE_ENTITY_STORE";			// initialize the entity store
	public static final String INTERVAL_CONTAINER_START = "INTERVAL_CONTAINER_START";									// starting the container 
	public static final String INTERVAL_CONTAINER_STOP = "INTERVAL_CONTAINER_STOP";										// stopping the container
	public static final String INTERVAL_SERVICE_START = "INTERVAL_SERVICE_START";									// starting a service 
	public static final String INTERVAL_SERVICE_STOP = "INTERVAL_SERVICE_STOP";									// stopping a service 
	/**
	 * This is a counter, not an interval, even though it sits in the interval list.
	 */
	public static final String COUNTER_ENTITY_TYPE_CACHE_SIZE = "COUNTER_ENTITY_TYPE_CACHE_SIZE";
	
	public static final String	INTERVAL_GROUP_SYNCHRONIZE	= "INTERVAL_GROUP_SYNCHRONIZE";						// group synchronize
	public static final String INTERVAL_ACL_MEMBER = "INTERVAL_ACL_MEMBER";											// acl is member of access
	public static final String INTERVAL_ROLE_MEMBER = "INTERVAL_ROLE_MEMBER";										// role is member of access
	public static final String INTERVAL_GROUP_MEMBER = "INTERVAL_GROUP_MEMBER";										// group is member of access
	public static final String INTERVAL_ACL_ALL_MEMBERS = "INTERVAL_ACL_ALL_MEMBERS";								// acl allMemberCheckAccesses
	public static final String INTERVAL_ROLE_ALL_MEMBERS = "INTERVAL_ROLE_ALL_MEMBERS";							// role allMemberCheckAccesses
	public static final String INTERVAL_GROUP_ALL_MEMBERS = "INTERVAL_GROUP_ALL_MEMBERS";							// group allMemberCheckAccesses

	public static final String INTERVAL_INIT_TIBCRYPT = "INTERVAL_INIT_TIBCRYPT";									// time it takes to initialize TIBCrypt
	public static final String INTERVAL_USE_TIBCRYPT = "INTERVAL_USE_TIBCRYPT";										// time it takes to wrap the CorpRepoUser in a new context using TIBCrypt

	public static final String INTERVAL_DEPLOY = "INTERVAL_DEPLOY";												// time to deploy a process instance

	public static final String INTERVAL_UNDEPLOY = "INTERVAL_UNDEPLOY";											// time to undeploy a process instance

	public static final String INTERVAL_SERVER_DEPLOY_PLUGIN = "INTERVAL_SERVER_DEPLOY_PLUGIN";					// time taken to deploy one service plugin on the server
	public static final String INTERVAL_SERVER_UNDEPLOY_PLUGIN = "INTERVAL_SERVER_UNDEPLOY_PLUGIN";				// time taken to undeploy one service plugin on the server
	public static final String INTERVAL_SERVER_DELETE_PLUGIN = "INTERVAL_SERVER_DELETE_PLUGIN";				// time taken to delete one service plugin on the server

	public static final String INTERVAL_HAWK_DEPLOY_METHOD = "INTERVAL_HAWK_DEPLOY_METHOD";						// time taken to deploy a new hawk method
	public static final String INTERVAL_HAWK_UNDEPLOY_METHOD = "INTERVAL_HAWK_UNDEPLOY_METHOD";					// time taken to undeploy a hawk method

	public static final String INTERVAL_DEPLOY_PRECOMMIT = "INTERVAL_DEPLOY_PRECOMMIT" ;			// time taken to do deploy precommit actions
	public static final String INTERVAL_DEPLOY_POSTCOMMIT = "INTERVAL_DEPLOY_POSTCOMMIT" ;			// time taken to do deploy postcommit actions
	public static final String INTERVAL_DEPLOY_REVERT = "INTERVAL_DEPLOY_REVERT" ;				// time taken to do deploy revert actions
	public static final String INTERVAL_DEPLOY_RETRIEVE = "INTERVAL_DEPLOY_RETRIEVE" ;			// time taken to do the deploy hotspot (within deploy)

	/**
	 * The comment matches the one on the next line, but the name strings differ, so each records
	 * its own metric.
	 */
	public static final String INTERVAL_WAIT_FOR_COMMIT = "INTERVAL_WAIT_FOR_COMMIT" ;			// time taken by the repoClient post commit
	public static final String INTERVAL_WAIT_FOR_COMMIT_FOR_REPOCLIENT = "INTERVAL_WAIT_FOR_COMMIT_FOR_REPOCLIENT" ;			// time taken by the repoClient post commit
	public static final String INTERVAL_WAIT_FOR_COMMIT_FOR_POF_CACHE_UPDATE = "INTERVAL_WAIT_FOR_COMMIT_FOR_POF_CACHE_UPDATE" ;			// time taken during the post commit notification of the PofCache

	/**
	 * These three find timings split the isMember lookup by the kind of list it checks.
	 */
	public static final String INTERVAL_FIND_IS_MEMBER = "INTERVAL_FIND_IS_MEMBER" ;			// time taken by the AccessControlList findInheritedMemberACLAccesses method when checking isMember
	public static final String INTERVAL_FIND_IS_STATIC_MEMBER = "INTERVAL_FIND_IS_STATIC_MEMBER" ;			// time taken by the AccessControlList findInheritedMemberACLAccesses method when checking isMember in a static AccessControlList
	public static final String INTERVAL_FIND_IS_DYNAMIC_MEMBER = "INTERVAL_FIND_IS_DYNAMIC_MEMBER" ;			// time taken by the AccessControlList findInheritedMemberACLAccesses method when checking isMember in a dynamic AccessControlList

}
