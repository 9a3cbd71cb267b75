/*
 * Routes repository calls aimed at another instance through an internal RepoClient for that
 * instance, and creates and caches one client per instance as needed. getNode, getObjectData and
 * getAcl each get their client from getInternalRepoClient and call the matching ExtendedClient
 * method. They then rewrite every node name in the result, or in a thrown node exception, so that
 * it carries the caller's instance. Two maps form the cache: valuesByName maps a substituted
 * instance name to a RemoteRefSessionValues key, and clients maps that key to a RepoClient. The
 * synchronized bulk methods pass one call on to every cached client, and destroy empties both
 * maps.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NodeRefNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.NotAllowedOnRemoteRefException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNodeException;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.SessionValues;
import com.tibco.infra.repository.VariableNotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InternalRepoClientsHouse {

    /**
     * Owning client; it substitutes instance names, supplies the default substitution setting and
     * is passed into every new RemoteRefSessionValues key.
     */
    private ExtendedClient extendedClient;
    /* maps RemoteRefSessionValues -> RepoClient */
    private HashMap clients;
    /* maps substituted instance name -> RemoteRefSessionValues */
    private HashMap valuesByName;

    /**
     * An instance whose session values carry this name never gets a client; getInternalRepoClient
     * throws OperationFailedException for it instead.
     */
    protected static final String DEL_PROJECT = "__DELETED_NODE__";
    
    protected static RepoTraceType mInternalClientsTrace =
    new RepoTraceType ("InternalRepoClientsHouse");
    static {
    	RepoTrace.register(mInternalClientsTrace);
    }

    /**
     * Always throws; getNode uses it to refuse data locking on remote references.
     */
    public void throwNARException() throws NotAllowedOnRemoteRefException {
	throw new NotAllowedOnRemoteRefException();
    }

    public InternalRepoClientsHouse(ExtendedClient client) {
		if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Inside InternalRepoClientHouse("+ (client == null ? "null" : client.getUser().toString()) + ") constructor.");
        extendedClient = client;
        clients = new HashMap();
        valuesByName = new HashMap();
    }

    public RepoNode getNode(GlobalName gname, boolean mustExist,
    						boolean withData, boolean lock, boolean lockData,
    						boolean refresh)
    throws RepoException, OperationFailedException, NodeLockedException,
    NodeNotFoundException, NotAllowedException,
    InstanceLockedException,
			com.tibco.infra.repository.ClientResetException {
    	// Checked before a client is looked up, so a refused request never creates or caches a
    	// client.
    	if (lockData) throwNARException();
		RepoClient client = getInternalRepoClient(gname.getInstance());
		try {
		    // Dir and Obj results are wrapped in RemoteDir or RemoteObj together with the
		    // requested instance name; any other node type, or null, is returned as it is.
		    RepoNode node = ((ExtendedClient) client).getNode
			(new GlobalName(gname.toString()), mustExist, withData, lock, lockData, refresh);
		    if (node instanceof com.tibco.repo.Dir) {
			node = new RemoteDir(gname.getInstance(), (Dir) node);
		    } else if (node instanceof com.tibco.repo.Obj) {
			node = new RemoteObj(gname.getInstance(), (Obj) node);
		    }
			return node;
	    } catch (NodeNotFoundException nln) {
			GlobalName globalName = nln.getNodeName();
			if (globalName != null) {
			    throw new NodeNotFoundException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw nln;
			}
	    } catch (NodeRefNotFoundException r) {
			GlobalName globalName = r.getNodeName();
			if (globalName != null) {
			    throw new NodeRefNotFoundException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw r;
			}
	    } catch (NodeLockedException nl) {
			GlobalName globalName = nl.getNodeName();
			if (globalName != null) {
			    // The locker reported by the inner exception is kept, so callers still learn who
			    // holds the lock.
			    throw new NodeLockedException(nl.getLocker(), new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw nl;
			}
	    } catch (NodeExistsException ne) {
			GlobalName globalName = ne.getNodeName();
			if (globalName != null) {
			    throw new NodeExistsException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw ne;
			}
	    } catch (com.tibco.infra.repository.RepoNodeException rne) {	
			GlobalName globalName = rne.getNodeName();
			if (globalName != null) {
			    // Only the name and the message are carried over; this constructor is not given
			    // the inner exception.
			    throw new com.tibco.infra.repository.RepoNodeException(new GlobalName(gname.getInstance(), globalName.getPath()), rne.getMessage());
			} else {
			    throw rne;
			}
	    } 
    }

    public RepoObjectNode getObjectData(GlobalName gname, boolean refresh,
    									DataFactory factory, boolean asArray)
    throws RepoException, OperationFailedException,
    VariableNotFoundException, NodeNotFoundException,
    NotAllowedException {
		RepoClient client = getInternalRepoClient(gname.getInstance());

		RepoNode result = null;
		try {
		    // Requests the node with mustExist set and with no data, locks or refresh; the data is
		    // loaded afterwards by startDataWalk.
		    result = ((ExtendedClient)client).getNode(gname, true, false, false, false, false);
	
            /* Throw if the node does not exist */
            if (result == null) {
            	if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Node "+gname+" does not exists");
            	throw new OperationFailedException("Could not get Object Data for "+gname+" because it does not exist");                
            }
            // Directories are rejected here, and the cast to RepoObjectNode on return depends on
            // this check.
            if (((Node)result).isDir()) {
                throw new OperationFailedException("Operation invalid on directory");
            }

		    // With a null factory the node comes back without any data walk; otherwise the walk
		    // fills the factory and is also given the instance name.
		    if (null != result && null != factory) 
				((ExtendedClient)client).startDataWalk((Node)result, factory, asArray, gname == null ? null : gname.getInstance());
	    } catch (NodeNotFoundException nln) {
			GlobalName globalName = nln.getNodeName();
			if (globalName != null) {
			    throw new NodeNotFoundException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw nln;
			}
	    } catch (NodeRefNotFoundException r) {
			GlobalName globalName = r.getNodeName();
			if (globalName != null) {
			    throw new NodeRefNotFoundException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw r;
			}
	    } catch (NodeLockedException nl) {
			GlobalName globalName = nl.getNodeName();
			if (globalName != null) {
			    throw new NodeLockedException(nl.getLocker(), new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw nl;
			}
	    } catch (NodeExistsException ne) {
			GlobalName globalName = ne.getNodeName();
			if (globalName != null) {
			    throw new NodeExistsException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw ne;
			}
	    } catch (com.tibco.infra.repository.RepoNodeException rne) {	
			GlobalName globalName = rne.getNodeName();
			if (globalName != null) {
			    throw new com.tibco.infra.repository.RepoNodeException(new GlobalName(gname.getInstance(), globalName.getPath()), rne.getMessage());
			} else {
			    throw rne;
			}
	    } 

		return (RepoObjectNode) result;
    }

    public PermissionInfo[] getAcl(GlobalName gname)
    throws RepoException, com.tibco.infra.repository.RepoSecurityException {
    	
    	if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Inside getAcl("+gname+")");
    	RepoClient client = getInternalRepoClient(gname.getInstance());


	    try {
	    	// The second argument is false in every call.
	    	PermissionInfo[] result = ((ExtendedClient)client).getAcl(gname, false);
	    	
			// Qualify the rule paths with the remote instance name.
			if (result != null) {
				for (int i = 0; i < result.length; i++) {
					PermissionInfo next = result[i];
					if (next != null) {
						GlobalName globalName = next.getRulePath();
						if (globalName != null) {
							// Rewrites the entries of the returned array in place, e.g. a rule
							// path "/x" becomes ("Proj", "/x") for instance "Proj"; null entries
							// and entries without a rule path are left alone.
							next.setRulePath(new GlobalName(gname.getInstance(), globalName.getPath()));
						}
					}
				}
			}							

			return result;
		    
	    } catch (NodeNotFoundException nln) {
			GlobalName globalName = nln.getNodeName();
			if (globalName != null) {
			    throw new NodeNotFoundException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw nln;
			}
	    } catch (NodeRefNotFoundException r) {
			GlobalName globalName = r.getNodeName();
			if (globalName != null) {
			    throw new NodeRefNotFoundException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw r;
			}
	    } catch (NodeLockedException nl) {
			GlobalName globalName = nl.getNodeName();
			if (globalName != null) {
			    throw new NodeLockedException(nl.getLocker(), new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw nl;
			}
	    } catch (NodeExistsException ne) {
			GlobalName globalName = ne.getNodeName();
			if (globalName != null) {
			    throw new NodeExistsException(new GlobalName(gname.getInstance(), globalName.getPath()));
			} else {
			    throw ne;
			}
	    } catch (com.tibco.infra.repository.RepoNodeException rne) {	
			GlobalName globalName = rne.getNodeName();
			if (globalName != null) {
			    throw new com.tibco.infra.repository.RepoNodeException(new GlobalName(gname.getInstance(), globalName.getPath()), rne.getMessage());
			} else {
			    throw rne;
			}
	    } 

    }	

    /* Clients management */
    public synchronized void destroy() {
    	if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Inside InternalRepoClientsHouse.destroy()");
		// Both maps are emptied, so the next lookup for any instance creates a new client rather
		// than reusing a destroyed one.
		valuesByName.clear();
		Set entrys = clients.entrySet();
		if (null == entrys )
			return;
	
		Iterator it = entrys.iterator();
		if (null == it )
			return;
	
		while (it.hasNext()) {
		    RepoClient client= (RepoClient)((Map.Entry) it.next()).getValue();
		    if (null != client)
				client.destroy();
		}
		clients.clear();
    }

    public synchronized void setDefaultSubstitution(boolean withSubstitute) {
    	if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Inside InternalRepoClientsHouse.setDefaultSubstitution("+String.valueOf(withSubstitute)+")");
		// Reaches only clients that are already cached; clients created later copy
		// extendedClient's setting in getInternalRepoClient.
		Set entrys = clients.entrySet();
		if (null == entrys )
			return;
	
		Iterator it = entrys.iterator();
		if (null == it )
			return;
	
		while (it.hasNext()) {
		    RepoClient client= (RepoClient)((Map.Entry) it.next()).getValue();
		    if (null != client)
				client.setDefaultSubstitution(withSubstitute);
		}
    }

    public synchronized void flushData() {
		if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Inside InternalRepoClientsHouse.flushData()");
	
		Set entrys = clients.entrySet();
		if (null == entrys )
			return;
	
		Iterator it = entrys.iterator();
		if (null == it )
			return;
	
		while (it.hasNext()) {
		    RepoClient client= (RepoClient)((Map.Entry) it.next()).getValue();
		    if (null != client)
				client.flushData();
		}
    }
    
    /**
     * A RepoException from one client's clearCache leaves the loop, so clients later in the
     * iteration are not cleared.
     */
    public synchronized void clearCache() throws RepoException{
	if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Inside InternalRepoClientsHouse.clearCache");

        Set entrys = clients.entrySet();
    	if (null == entrys )
    	    return;

	Iterator it = entrys.iterator();
    	if (null == it )
    	    return;

    	while (it.hasNext()) {
	    RepoClient client= (RepoClient)((Map.Entry) it.next()).getValue();
	    if (null != client){
		client.clearCache();
	    }
        }
    }
    
    /*
     * Returns the cached client for the instance, creating one when needed.
     */
    private synchronized RepoClient getInternalRepoClient(String name)
    		throws RepoException {
    	if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Inside getInternalRepoClient(" + name + ")");
		// Names are substituted first, so every spelling that substitutes to the same instance
		// shares one cache entry.
		name = extendedClient.substitute(name);
		RepoClient repoClient = null;
		// Fast path: a name seen before maps straight to its key and then to its client.
		RemoteRefSessionValues searchKey = (RemoteRefSessionValues)valuesByName.get(name);
		if (null != searchKey) {
		    if (mInternalClientsTrace.on) mInternalClientsTrace.trace("found key in the keyMapping :searchKey = "+searchKey.toString());
		    repoClient = (RepoClient)clients.get(searchKey);
		}
		if (null == repoClient) {
		    // When the fast path misses, a new key is built and tried against clients; HashMap
		    // finds an existing entry only if RemoteRefSessionValues defines equals and hashCode
		    // over its values.
		    searchKey = new RemoteRefSessionValues(name, this.extendedClient);
		    if (mInternalClientsTrace.on) mInternalClientsTrace.trace("creating new RepoClient :searchKey = "+searchKey.toString());
	
		    repoClient = (RepoClient)clients.get(searchKey);
		    if (null == repoClient) {
				if (mInternalClientsTrace.on) mInternalClientsTrace.trace("can not find client in the existing insternal clients :searchKey = "+searchKey.toString());
				/* there is no node for a Deleted project */
				if (searchKey.getSessionValues().instanceName.equals(DEL_PROJECT)) {
					throw new OperationFailedException("Deleted node, never has a client");
				}
				repoClient = createRepoClient (searchKey.getSessionValues());
				if (null == repoClient) {
				    if (mInternalClientsTrace.on) mInternalClientsTrace.trace("Can not create new RepoClient to "+name);
				    throw new OperationFailedException("Can not create RepoClient to "+name);
				}
				// New clients copy the owner's current default substitution so they match clients
				// that setDefaultSubstitution has already updated.
				repoClient.setDefaultSubstitution(this.extendedClient.getDefaultSubstitution());
		    } else {
				if (mInternalClientsTrace.on) mInternalClientsTrace.trace("found client in the existing insternal clients :searchKey = "+searchKey.toString());
		    }
		}
	
		// Applied on every lookup, cached or new.
		if (repoClient instanceof ExtendedClient) {
		    ((ExtendedClient) repoClient).setIsInternalClient(true);
		}
		
		// Both maps are written on every call, which ties the substituted name to whichever key
		// found or created the client.
		clients.put(searchKey, repoClient);
		valuesByName.put(name, searchKey);
	
		return repoClient;
    }

    /**
     * Builds a one-off RepoFactory from the session properties and finds the instance by name and
     * type; returns null when no such instance exists, which the caller turns into
     * OperationFailedException.
     */
    private static RepoClient createRepoClient(SessionValues dsn)
    throws RepoException {
	RepoFactory factory = new RepoFactory(dsn.props);
	
	InstanceInfo instance=factory.getInstanceByName(dsn.instanceName, dsn.type);
	RepoClient client = null;
	if (instance!=null){
		// Copies this factory property onto the instance only when it is present in the session
		// properties.
		String rvEmbeddedTicket = dsn.props.getProperty("repoFactory.rvEmbeddedTicket");
		if (null != rvEmbeddedTicket)
			instance.setProperty("repoFactory.rvEmbeddedTicket",
							 rvEmbeddedTicket);
		client = factory.newClient(dsn.userName, dsn.password,
					instance, dsn.intAccessType,
					false);
		// Timeout and retry count are optional; a null value leaves the client's own setting in
		// place.
		if (null != client && null != dsn.operationTimeout )
			client.setOperationTimeout(dsn.operationTimeout.intValue());
		if (null != client && null != dsn.operationRetry )
			client.setNumberOfOperationRetries(dsn.operationRetry.intValue());
	}
	// The factory is destroyed once the client exists; the returned client is used after that.
	if (null != factory )factory.destroy();
	return client;
    }
}
