/*
 * Extends ServerBridge for repository servers older than 4.0: global substitution variables go
 * through a RemoteDiscovererPre40, while node operations stay with the superclass. Both
 * constructors validate the server and instance names, set available, and call connect. connect
 * builds the discoverer from repoFactory properties and caches the instance's variables in
 * globalVars. fetchSkeleton and rollback attach that cache to the superclass result. commit writes
 * modified variables to the old server and updates the cache before delegating. Removal and the
 * single-variable accessors throw NotAllowedException.
 */
package com.tibco.repo;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;

import java.util.Properties;
import java.util.Vector;

class ServerBridgePre40 extends ServerBridge {
	ServerBridgePre40(String masterClientId, TibrvNetTransport t, String serverName, String instanceName, 
			TibrvQueue queue, Properties properties) throws Exception {
		// Passes zero retries, a timeout of 1 and null to the superclass; the second constructor
		// passes the caller's retry count and timeout instead.
		super (masterClientId, t, serverName, instanceName, queue, 0, 1, null);
		
		// Properties(defaults) makes the argument a fallback: lookups reach it, but sets on this
		// copy leave it alone. A null argument gives no defaults, so each getProperty in connect
		// uses its own default or null.
		this.properties = new Properties(properties);
		
		// A null or invalid name only clears available; connect then throws, so construction fails
		// with OperationFailedException.
		if (serverName == null || !ServerInfo.isValidServerName(serverName) || 
				instanceName == null || !InstanceInfo.isValidInstanceName(instanceName)){
			available = false;
		} else {
			available = true;
			this.serverName = serverName;
			this.instanceName = instanceName;
		}
		
		connect();
	}
	
	ServerBridgePre40(String masterClientId, TibrvNetTransport t, String serverName, String instanceName, 
			TibrvQueue queue, int nretries, int timeout, Properties properties) throws Exception {
		super (masterClientId, t, serverName, instanceName, queue, nretries, timeout, null);
		
		this.properties = new Properties(properties);
		
		if (serverName == null || !ServerInfo.isValidServerName(serverName) || 
				instanceName == null || !InstanceInfo.isValidInstanceName(instanceName)){
			available = false;
		} else {
			available = true;
			this.serverName = serverName;
			this.instanceName = instanceName;
		}
		
		connect();
	}

		
	/**
	 * Marks the bridge unavailable only when a discoverer existed, so a later connect throws
	 * instead of rebuilding. The superclass is destroyed in either case.
	 */
	public void destroy() {
		if (discoverer != null){
			discoverer.destroy();
			discoverer = null;
			available = false;
		}
		
		super.destroy();		
	}
	
	// Creates the discoverer once and loads the global variables of the old version instance
	private synchronized void connect() throws OperationFailedException{
		if (!available)
			throw new OperationFailedException("Can not talk to the instance " + instanceName + " on the old version server " + serverName);
		
		// Once a discoverer exists, later calls such as the one from commit return here without
		// reloading variables.
		if (discoverer != null)
			return;
		
		String strDiscoveryTimeout = properties.getProperty("repoFactory.discoveryTimeout", "10000");
		String strInstanceMgmtTimeout = properties.getProperty("repoFactory.instanceMgmtTimeout", "900000");
		
		String transport = properties.getProperty("repoFactory.rvTransport", "RVD");

		// A non-numeric timeout property makes parseInt throw NumberFormatException, which escapes
		// connect without clearing available.
		int discoveryTimeout = Integer.parseInt(strDiscoveryTimeout);
		int instanceMgmtTimeout = Integer.parseInt(strInstanceMgmtTimeout);
		
		try{
			// Only RVA, in any case, selects the host and port form. Any other value, including
			// the RVD default, also passes service, network, daemon and rvEmbeddedTicket.
			if (transport.equalsIgnoreCase("RVA")){
				discoverer = new RemoteDiscovererPre40(properties.getProperty("cfg.userName"), properties.getProperty(
						"repoFactory.discoverySubject", "com.tibco.repo.instance_discovery.request"), properties.getProperty(
						"repoFactory.rvHost"), properties.getProperty("repoFactory.rvPort"),
						discoveryTimeout, instanceMgmtTimeout, 0);
			} else {
				discoverer = new RemoteDiscovererPre40(properties.getProperty("cfg.userName"), properties.getProperty(
					"repoFactory.discoverySubject", "com.tibco.repo.instance_discovery.request"), properties.getProperty(
							"repoFactory.rvService"), properties.getProperty("repoFactory.rvNetwork"),
							properties.getProperty("repoFactory.rvDaemon"), properties.getProperty("repoFactory.rvHost"),
							properties.getProperty("repoFactory.rvPort"), properties.getProperty("repoFactory.rvEmbeddedTicket"),
							discoveryTimeout, instanceMgmtTimeout, 0);

			}
		} catch(Exception e){
			// Any failure to build the discoverer is reported with the same message, and the cause
			// is dropped.
			available = false;
			throw new OperationFailedException("Can not talk to the instance " + instanceName + " on the old version server " + serverName);			
		}
		
		if (discoverer == null){
			available = false;
			throw new OperationFailedException("Can not talk to the instance " + instanceName + " on the old version server " + serverName);
		}
		
		String[][] allVars;
		try{
			// Each row is read below as name at index 0 and value at index 1.
			allVars = discoverer.getAllGlobalVarVals(serverName, instanceName);
		} catch (Exception e){
			available = false;
			throw new OperationFailedException("Can not talk to the instance " + instanceName + " on the old version server " + serverName);
		}
		
		if (allVars == null){
			available = false;
			throw new OperationFailedException("Can not talk to the instance " + instanceName + " on the old version server " + serverName);
		}
		
		// The cache is rebuilt from scratch. A row that is null, has fewer than two entries, has
		// an invalid name or has a null value is skipped silently, because each row's exception is
		// swallowed.
		globalVars = new Vector();
		// Every variable loaded in this pass shares one timestamp, taken before the loop.
		long lockTime = System.currentTimeMillis();
		for(int loop=0; loop<allVars.length; loop++){
			try{
				String name = allVars[loop][0];
				String value = allVars[loop][1];
				
				validateVarName(name);
			
				if (value != null){
					globalVars.addElement(new GlobalVar(name, value, null, lockTime));
				}
			} catch(Exception e){}
		}
	}
	
	/**
	 * Rejects null, empty names and any name with a whitespace character; for example, "my var"
	 * fails at index 2.
	 */
	private void validateVarName(String name) throws NotAllowedException{
		if (name == null)
            throw new NotAllowedException("Can not have empty variable names");
        int len = name.length();
        if (len == 0)
            throw new NotAllowedException("Can not have empty variable names");
        for (int i = 0; i < len; i++)
            if (Character.isWhitespace(name.charAt(i)))
                throw new NotAllowedException("May not have white space in variable names");
	}
	
	/**
	 * Ignores clientId. Returns null while globalVars is unset; otherwise each element is produced
	 * by GlobalVar.clone, and any failure, a bad cast included, becomes a RepoException that
	 * carries only its message.
	 */
	public GlobalVar[] getAllGlobalVarVals(String clientId) throws RepoException {
		if (globalVars == null)
			return null;
			
		int len = globalVars.size();
		
		GlobalVar[] vars = new GlobalVar[len];
		
		try{
			for(int loop=0; loop<len; loop++){
				GlobalVar var = (GlobalVar)globalVars.elementAt(loop);
				vars[loop] = (GlobalVar)var.clone();
			}
			
			return vars;
		} catch(Exception e){
			throw new RepoException(e.getMessage());
		}		
	}
	
	public SkeletonInfo fetchSkeleton() throws RepoException {
		SkeletonInfo si = super.fetchSkeleton();
		// Keeps the superclass's commit number and nodes but replaces its variables with the
		// cached old-server ones.
		return new SkeletonInfo(si.getCommitNumber(), si.getNodes(), getAllGlobalVarVals(null));
	}
	
	public SkeletonInfo rollback(String clientId, Object authenticationStatement) throws RepoException {
		SkeletonInfo si = super.rollback(clientId, authenticationStatement);
		// Same pattern as fetchSkeleton; clientId is passed along but getAllGlobalVarVals ignores
		// it.
		return new SkeletonInfo(si.getCommitNumber(), si.getNodes(), getAllGlobalVarVals(clientId));
	}
	
	public CommitInfo commit(CommitData cd, boolean samesidepermission, Object authenticationStatement) throws RepoException {
		String[] remvars = cd.getRemVars();
		// A single removal request rejects the whole commit before anything is written to either
		// server.
		if (remvars != null && remvars.length != 0)
			throw new NotAllowedException("Can not remove the global substitution variables, when connecting to the repository server of old version(version less than 4.0)");
				
		GlobalVar[] modvars = cd.getModVars();
		
		if (modvars != null && modvars.length > 0){
			Vector names = new Vector();
			Vector vals = new Vector();
			
			// Null entries, invalid names and null values are dropped silently, so names and vals
			// stay aligned by index. For example, {a=1, null, "b c"=2, d=null} yields names [a]
			// and vals [1].
			for(int i=0; i<modvars.length; i++){
				if (modvars[i] == null)
					continue;
					
				try{
					String name = modvars[i].getName();
					String value = modvars[i].getValue();
				
					validateVarName(name);
					
					if (value != null){
						names.addElement(name);
						vals.addElement(value);
					}
				}catch(Exception e){
				}
			}
			
			// Both vectors grow together, so the sizes match and the real condition is at least
			// one valid pair.
			if (names.size() == vals.size() && names.size() > 0){
				// After destroy this throws OperationFailedException instead of writing.
				connect();
				
				// All pairs go out in one call before the cache changes, so an exception here
				// leaves the cache untouched.
				discoverer.setGlobalVar(names, vals);
				
				// Keeps the cached variables in step with what was written to the old server.
				if (globalVars != null){
					long lockTime = System.currentTimeMillis();
					for(int i=0; i<names.size(); i++){
						try{
							String name = (String)names.elementAt(i);
							GlobalVar var = new GlobalVar(name, (String)vals.elementAt(i), null, lockTime);
							// Linear search by name replaces the first entry with that name in
							// place, or appends a new entry when none matches.
							int j = 0;
							while (j < globalVars.size() && !name.equals(((GlobalVar)globalVars.elementAt(j)).getName()))
								j++;
							if (j < globalVars.size())
								globalVars.setElementAt(var, j);
							else
								globalVars.addElement(var);
						} catch(Exception e){}
					}
				}
			}
		}
		
		// The commit data, modified variables included, is still handed unchanged to the
		// superclass.
		return super.commit(cd, samesidepermission, authenticationStatement);
	}
	
	/**
	 * Returns without doing anything, so no NodeLockedException is raised from here.
	 */
	public void lockGlobalVar(String name, Object authenticationStatement, String password)
        throws NodeLockedException, NotAllowedException, OperationFailedException,
               RepoException {
		//do nothing
	}
	
	/**
	 * This method, getGlobalVar, removeGlobalVar and setGlobalVar all throw NotAllowedException
	 * with the same message; variables are reached only through getAllGlobalVarVals and commit.
	 */
	public String[] getAllGlobalVars(String username) throws RepoException {
		throw new NotAllowedException("Can not remove the global substitution variables, when connecting to the repository server of old version(version less than 4.0)");
	}
	
	public String getGlobalVar(String name, String owner) throws RepoException {
		throw new NotAllowedException("Can not remove the global substitution variables, when connecting to the repository server of old version(version less than 4.0)");
	}
	
	public void removeGlobalVar(String name, Object context, String owner) throws NodeLockedException, OperationFailedException, RepoException {
		throw new NotAllowedException("Can not remove the global substitution variables, when connecting to the repository server of old version(version less than 4.0)");
	}
	
	public void setGlobalVar(String name, String value, Object context, String owner) 
										throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException {
		throw new NotAllowedException("Can not remove the global substitution variables, when connecting to the repository server of old version(version less than 4.0)");
	}
		
	/**
	 * Built once by connect and cleared by destroy; null before the first successful connect and
	 * after destroy.
	 */
	private RemoteDiscovererPre40 discoverer = null;
	private Properties properties;
	/**
	 * False after invalid names, a failed connect or destroy, and connect refuses to run while it
	 * is false.
	 */
	private boolean available;
	private String instanceName;
	private String serverName;
	private InstanceInfo instanceInfo;
	
	/**
	 * Raw Vector of GlobalVar entries, loaded by connect and updated by commit, so elements are
	 * cast when read.
	 */
	private Vector globalVars;
}
