/*
 * Declares operations to discover servers and instances and to administer them: creating, copying,
 * modifying, starting, stopping and deleting instances, reading and setting ACLs, and reading and
 * writing global and deployment variables. Instance calls name their target through a ServerInfo
 * plus an instance name or an InstanceInfo. Credentials are passed as an untyped Object, so the
 * implementation sets their form. Most methods declare OperationFailedException, and the group,
 * ACL and authorization calls also declare RepoSecurityException.
 */
package com.tibco.infra.repository;

import com.tibco.tibrv.TibrvNetTransport;

public interface Discoverer{
	/**
	 * Returns a Rendezvous network transport.
	 */
	public TibrvNetTransport getTransport();
	public InstanceInfo[] discoverInstances() throws OperationFailedException;
	/**
	 * Each overload narrows discovery further, first by service and then also by network.
	 */
	public InstanceInfo[] discoverInstances(String service) throws OperationFailedException;
	public InstanceInfo[] discoverInstances(String service, String network) throws OperationFailedException;
	public ServerInfo[] discoverServers() throws OperationFailedException;
	public ServerInfo[] discoverServers(String host) throws OperationFailedException;
	public ServerInfo[] discoverServers(String service, String network) throws OperationFailedException;
	public boolean setState(String state, String serverName, Object credentials) throws OperationFailedException;
	public void addInstanceInfoDefaults(ServerInfo server, InstanceInfo instance)throws OperationFailedException;
	public void createNewInstance(ServerInfo server, Object credentials, InstanceInfo incinfo, String groups[])throws OperationFailedException;
	public String[] getAllgroups(ServerInfo server, Object credentials, String instanceName)throws OperationFailedException,RepoSecurityException;
	public PermissionInfo getAcl(ServerInfo server, Object credentials, String instanceName, String priv)throws OperationFailedException,RepoSecurityException;
	public void setAcl(ServerInfo server, Object credentials, String instanceName, PermissionInfo perinfo)throws OperationFailedException,RepoSecurityException;
	public void deleteInstance(ServerInfo server, Object credentials, String instanceName)	throws OperationFailedException;
	public void copyInstance(ServerInfo server, Object credentials, InstanceInfo source, InstanceInfo target)throws OperationFailedException;
	public void modifyInstance(ServerInfo server, Object credentials, InstanceInfo instance)throws OperationFailedException;
	public void stopInstance(ServerInfo server, Object credentials, String instanceName)throws OperationFailedException;
	public void startInstance(ServerInfo server, Object credentials, String instanceName)throws OperationFailedException;
	public void stopServer(ServerInfo server, Object credentials, boolean auth, boolean force)throws OperationFailedException;
	/**
	 * Takes the same arguments as the four-argument form, plus an all flag.
	 */
	public void stopServer(ServerInfo server, Object credentials, boolean auth, boolean force, boolean all)throws OperationFailedException;
	/**
	 * The variable reads take no credentials, while every variable write and removal does.
	 */
	public String[][] getAllGlobalVarVals(ServerInfo server, String instanceName) throws RepoException;
	public String[] getAllGlobalVars(ServerInfo server, String instanceName) throws RepoException;
	public String getGlobalVar(ServerInfo server, String instanceName, String varName)throws RepoException;
	/**
	 * Removal also declares plain Exception, so callers must handle any checked exception, which
	 * setGlobalVar does not require.
	 */
	public void removeGlobalVar(ServerInfo server, Object credentials, String instanceName, String varName)throws NodeLockedException, OperationFailedException, RepoException, Exception;
	public void setGlobalVar(ServerInfo server, Object credentials, String instanceName, String varName, String newVal)throws NodeLockedException, NotAllowedException, OperationFailedException;
	public void setDeploymentVar(ServerInfo server, Object credentials, String instanceName, String varName, String newVal)throws NodeLockedException, NotAllowedException, OperationFailedException;
	public void removeDeploymentVar(ServerInfo server, Object credentials, String instanceName, String varName)throws NodeLockedException, OperationFailedException, RepoException, Exception;
	public String[][] getAllDeploymentVarVals(ServerInfo server, String instanceName) throws RepoException;
	/**
	 * Names and values are passed as two separate arrays, not as the String[][] that
	 * getAllDeploymentVarVals returns.
	 */
	public void setAllDeploymentVarVals(ServerInfo server, Object credentials, String instanceName, String names[], String values[])throws NodeLockedException, NotAllowedException, OperationFailedException;
	public void destroy();
	public String getServerVersion(InstanceInfo info)throws OperationFailedException;
	public String getServerEncoding(InstanceInfo info)throws OperationFailedException;
	public DomainConnectInfo getDomainConnectInfo(ServerInfo server, Object credentials)throws OperationFailedException;
	public boolean isAuthorized(ServerInfo server, String operation, Object credentials)throws OperationFailedException, RepoSecurityException;
	public Object getAuthenticationStatement(ServerInfo server, String userName, String password)throws OperationFailedException, RepoSecurityException;
}
