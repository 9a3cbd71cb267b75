/*
 * Serves a node repository held in memory. Clients obtain ids, reserve or lock nodes, global and
 * deployment variables and security rules, and read nodes with per-node authorization. They
 * publish changes through commit, which validates their locks, applies the change set to the node
 * caches and notifies registered listeners. Node state lives in the NodeCache fields db, db1, db2
 * and outdb, client state in two linked lists of ClientRec, and coordination in the commitLock and
 * shutdownLock flags plus the commitCnt counter. Mutating entry points test shutdownLock and
 * commitLock first, then take the monitor of db and after it commitMutex. A lock held by a client
 * judged dead (no record, or no activity within lockTimeout) is rolled back when another client
 * runs into it, and subclasses supply loading, persistent commit and the instance-lock methods.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.InstanceLockInfo;
import com.tibco.infra.repository.Monitor;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDoingCommitException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoSecurityAuthenticationExpiredException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityNotAuthorizeException;
import com.tibco.infra.repository.RepoSecurityRuleLockedException;
import com.tibco.infra.repository.RepoUnderShuttingDownException;
import com.tibco.repo.commitHistory.CommitHistoryAccessor;
import com.tibco.repo.secure.RepoSecure;
import com.tibco.repo.secure.Rule;
import com.tibco.repo.secure.SecurityRollbackInfo;
import com.tibco.security.AuthenticationStatement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

/**
 * Node ids follow one scheme unless a preset id is reused while isVCInstanceStarting: root is 0,
 * directories get negative ids counting down from -1 through dirCnt, and objects get positive ids
 * counting up from 1 through objCnt. A node whose lastMod is 0 has been reserved but not yet
 * committed; fetchSkeleton leaves such nodes out and getNewlyCreated looks for them.
 */
abstract public class CachedRepoServer 
implements Server 
{
	/**
	 * Root path for the primitive data type objects that createDataTypes makes; each is stored at
	 * this prefix plus its family and type name, for example this prefix followed by java/int.
	 */
	static final String SCALAR_LOCATION = "/tibco/public/scalar/";

	// prefix of instance properties that only take effect later
	private static final String RUN_ONCE_PREFIX = "runOnce";

	/**
	 * Shared by every instance in the process; each constructor takes the current value as its
	 * serverId and then advances it, so servers get 0, 1, 2 in creation order.
	 */
	static private int serverCount = 0;

	/**
	 * when true, node cache is responsible for copying name, parent id,
	 * and rules for newly committed nodes.
	 */
	protected boolean cloneData = false;

	/**
	 * The constructor points db, db1 and outdb at one cache; copyInstance may add db2 as a clone
	 * of db1 and point outdb at it. Before each commit db2.syncCache(db1) runs, commitCache with a
	 * rollback argument writes into outdb, and when db2 exists the four-argument commitCache
	 * replays the same change into db1 with the same timestamp.
	 */
	public NodeCache
		db,             // active node cache.  what clients see when they connect
		db1,            // last committed state of nodes
		db2 = null,     // last committed state in optional secondary cache
		outdb;          // points at db2 when there is one, db1 otherwise

	/**
	 * Raised by one in commitCache when it writes outdb. commit compares it with the client's
	 * version plus one to decide whether the client needs a fresh skeleton, and
	 * tryToSyncCommitNumber sets it outright to the end of the synchronized range.
	 */
	protected int
		commitCnt = 0;     // count of completed commit operations.
	/**
	 * Built with new String, so it is a distinct object that no other code can reach through the
	 * interned literal commit. Callers that need both monitors take db first and this second,
	 * which keeps the two from deadlocking.
	 */
	protected Object
		commitMutex = new String("commit"); // locks only used during commit operations.
	/**
	 * Set to true inside both monitors by commit, tryToSyncCommitNumber, rollbackClient and
	 * rollback, and reset in their finally blocks. Other entry points read it without locking and
	 * throw RepoDoingCommitException; dropClientId and rollbackAllClients answer that by sleeping
	 * 100 ms and retrying.
	 */
	protected boolean
		commitLock = false;
	/**
	 * While true, mutating calls throw RepoUnderShuttingDownException. stopInstance and
	 * prepareForShutdown set it and clear it again when their checks fail, rollbackShutdown clears
	 * it, and destroy sets it.
	 */
	protected boolean
		shutdownLock = false;
	/**
	 * Holds the interned instance name; getInstanceName returns it and setInstanceName replaces
	 * it.
	 */
	protected String
		serverName;
	/**
	 * Id counters used by createNodes, nextDirId and nextObjId: dirCnt hands out -1, -2, and so
	 * on, and objCnt hands out 1, 2, and so on. clear resets both, and copyInstance copies them
	 * from the source so new ids continue after the copied nodes. lockTimeout is in milliseconds,
	 * and 0 turns off timeout-based death detection.
	 */
	protected int
		dirCnt = -1,
		objCnt = 1,
		lockTimeout = 0;
	/**
	 * Singly linked list entry for commit listeners; addClient pushes new entries at the head, so
	 * commitNotify calls the most recently added listener first.
	 */
	class CommitListenerRec
	{
		CommitListener
			listener;
		CommitListenerRec
			next;

		CommitListenerRec( CommitListener l, CommitListenerRec n )
		{
			listener = l;
			next = n;
		}
	}
	private CommitListenerRec
		commitListeners;
	/**
	 * One record per issued client id, chained in readWriteClients or readOnlyClients. time is
	 * refreshed by clientHeartbeat, and so by validateClientID, and is checked against
	 * lockTimeout. rolledBack is set once rollbackIfDead or rollbackAllClients has undone the
	 * client's work, after which validateClientID drops the record and resets the client.
	 */
	class ClientRec
	{
		// ID is *always* interned.
		String
			id;
		long
			time;  // time of most recent operation
		ClientRec
			next;
		boolean
			rolledBack;

		ClientRec( String clientId, ClientRec nextRec )
		{
			// Interning lets findClient, findReadWriteClient and the remove methods compare ids
			// with == once they have interned their argument too.
			id = clientId.intern();
			time = System.currentTimeMillis();
			next = nextRec;
			rolledBack = false;
		}
		
		@Override
		public String toString()
			{ return "ClientRec{ id="+id+" time="+time+" rolled back="+rolledBack+"}"; }
	}
	/**
	 * Heads of the two client lists; the walks and edits below take the monitor of this server.
	 */
	private ClientRec
		readWriteClients,
		readOnlyClients;
	
	/* securityContext is an opaque type declared to be of Object in this implementation;
	 * when security is enabled it holds a RepoSecure.
	 */
	private Object
		securityContext = null;

	private int
		serverId;   // used only for tracing and listing output
	/**
	 * Stored and returned as given by setInstanceLockInfo and getInstanceLockInfo; nothing here
	 * reads its contents.
	 */
	InstanceLockInfo
	    instanceLockInfo;
	/**
	 * Owner part of the qualified security name, formed as a fixed prefix, the owner and the
	 * instance name joined by @, that is passed to the RepoSecure calls.
	 */
	String
		instanceOwner;
	boolean
		hadInstanceLock;

	/**
	 * Built by initInstanceInfo as a copy of the given info. getInstanceInfo hands out clones, so
	 * a caller such as modifyInstance edits a copy that only takes effect through setInstanceInfo.
	 */
	InstanceInfo
		mInstanceInfo = null;
	/**
	 * The creationTime property, as a decimal string of milliseconds; empty until initInstanceInfo
	 * runs.
	 */
	protected String
		instTime = "";

	// count of all connections ever made to this server's repository
	private int
		connectionCount = 0;

	String
		mDeploymentVarDir;     // set by readDeploymentVars
	String
		mDeploymentVarFile;    // set by readDeploymentVars

	/**
	 * Registered once in the static block; most methods test mServerTrace.on before building trace
	 * strings, so those strings are only built when tracing is on.
	 */
	static RepoTraceType
		mServerTrace = new RepoTraceType( "CachedServer" );
	static
	{
		RepoTrace.register( mServerTrace );
	}

	protected CommitHistoryAccessor
		mCommitHistoryAccessor = null;

	// ids to reuse for node paths while a warm standby instance is starting
	protected HashMap
		nodeIdMap = new HashMap();
	/**
	 * While true, createNodes looks up nodeIdMap by the new node's full path, for example /a/b,
	 * and reuses the mapped id instead of drawing one from dirCnt or objCnt.
	 */
	protected boolean
		isVCInstanceStarting = false;

	// whole-repository commit data cached for synchronization
	private CommitData
		cachedCommitData;

	/**
	 * Interns the name, takes the next serverId and starts with a single cache that holds only the
	 * root node: id 0, named /, with a nonzero lastMod so that checks treating lastMod 0 as
	 * uncommitted accept it.
	 */
	public CachedRepoServer( String name )
	{
		if( name != null )
			name = name.intern();
		serverId = serverCount++;
		setInstanceName( name );
		db = new NodeCache();
		db1 = db;
		outdb = db;
		Node top = new Node( 0, "/", 0, null, 999999L );
		db.setTop( top );
		mServerTrace.trace( "new " + this + ", instance name " + name );
	}

	protected abstract void
	read()
	throws Exception;

	/**
	 * Clears the global variable values first so that read starts from none. Any exception from
	 * read, checked or not, comes back as OperationFailedException carrying its text.
	 */
	@Override
	public void
	reload()
	throws RepoException
	{
		db.setGlobalVarVals( null );
		try
		{
			read();
		}
		catch( Exception e )
		{
			throw new OperationFailedException( "Reload failed " + e );
		}
	}

	/**
	 * Both list variants print the active cache db; the writer variant passes false as the second
	 * argument.
	 */
	public void
	list()
	{
		db.list();
	}

	public void
	list( PrintWriter writer )
	{
		db.list( writer, false );
	}

	@Override
	public String
	toString()
	{
		return "{server " + serverId + " " + getInstanceName() + "}";
	}

	/**
	 * Empties the active cache and resets the id counters, so the next directory gets -1 and the
	 * next object gets 1; destroy calls it.
	 */
	public void
	clear()
	{
		db.clear();
		dirCnt = -1;
		objCnt = 1;
	}

	/**
	 * Writes only the serverName property of the instance info and does nothing when
	 * initInstanceInfo has not run yet; the serverName field is left unchanged.
	 */
	protected void
	setServerName( String name )
	{
		if( mInstanceInfo != null )
			mInstanceInfo.put( "serverName", name );
	}

	/**
	 * Setting null turns off the authorization checks in authorizeNode, authorizeGlobalVarAccess
	 * and isAuthorized, and makes the security-only methods throw.
	 */
	@Override
	public void 
	setSecurityContext( Object sc )
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".setSecurityContext(" + sc + ")" );
		securityContext = sc;
	}

	public void
	setCommitHistoryAccessor( CommitHistoryAccessor a )
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".setCommitHistoryAccessor()" );
		mCommitHistoryAccessor = a;
	}
	
	@Override
	public Object 
	getSecurityContext()
		{ return securityContext; }
	
	@Override
	public void
	setInstanceOwner( String owner )
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".setInstanceOwner(" + owner + ")" );
		instanceOwner = owner;
	}
	
	@Override
	public String
	getInstanceOwner()
		{ return instanceOwner; }

	/**
	 * Performs only checks. checkInstanceLock rolls back all clients and rethrows when the lock is
	 * invalid, and isQuiescent may roll back dead lockers along the way; a live client still
	 * holding a lock makes this throw.
	 */
	public void 
	deleteInstance()
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".deleteInstance()" );

		checkInstanceLock();
		
		// make certain that there are no unsaved changes!
		if( !isQuiescent() )
			throw new OperationFailedException( "cannot delete instance " 
				+ getInstanceName() + ", clients have unsaved changes" );
	}

	/**
	 * Marks the instance as shutting down inside both monitors so that no commit or lock can
	 * start, and clears the mark again if the instance lock is invalid or db.isQuiescent reports
	 * pending work. On success shutdownLock stays set.
	 */
	public void 
	stopInstance()
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".stopInstance()" );

		// this is atomic with prepareForShutdown
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		// The shutdownLock test above is unsynchronized; taking db and then commitMutex before
		// setting the flag orders this call against prepareForShutdown, commit and the other
		// operations that hold these monitors.
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				shutdownLock = true;
				try
				{
					checkInstanceLock();
					
					// make certain that there are no unsaved changes!
					if( !db.isQuiescent() )
						throw new OperationFailedException( "cannot stop instance " 
							+ getInstanceName() + ", clients have unsaved changes" );

				}
				catch( RepoException re )
				{
					shutdownLock = false;
					throw re;
				}
			} // commitMutex
		} // db
	}

	/**
	 * Merges ii into a copy of the current instance info and hands the result to setInstanceInfo.
	 * The five descriptive properties are removed first, so omitting one from ii clears it.
	 * Identity properties in ii are ignored, requestSubjectPrefix is parked under the run-once
	 * prefix, and every other key overwrites. Only commitMutex is taken here, not db.
	 */
	public void 
	modifyInstance( InstanceInfo ii )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".modifyInstance(" + ii + ")" );

		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		synchronized( commitMutex )
		{
			checkInstanceLock();

			// getInstanceInfo returns a clone, so the removals and puts below do not touch
			// mInstanceInfo until setInstanceInfo stores the result.
			InstanceInfo oldII = getInstanceInfo();
			oldII.remove( "description" );
			oldII.remove( "displayName" );
			oldII.remove( "isDefault" );
			oldII.remove( "responsiblePerson" );
			oldII.remove( "supportInfo" );

			Enumeration 
				ie = ii.propertyNames();
			for( ; ie.hasMoreElements(); )
			{
				String
					key = (String) ie.nextElement();
				// Example: ii = {instanceName=x, description=d, requestSubjectPrefix=p} leaves
				// instanceName as it was, sets description to d and stores p under
				// runOncerequestSubjectPrefix.
				if( key.equals( "dirName" )
				||  key.equals( "serverName" )
				||  key.equals( "instanceName" )
				||  key.equals( "instanceType" )
				||  key.equals( "fileType" ) )
				{
					// these shouldn't be allowed to change.
					if( mServerTrace.on )
						mServerTrace.trace( this + ".modifyInstance ignoring "
								+ "incoming " + key + " property" );
				}
				else if( key.equals( "requestSubjectPrefix" ) )
				{
					// stored as a shadow property, see maybeCommitShadowProperties()
					if( mServerTrace.on )
						mServerTrace.trace( this + ".modifyInstance shadowing "
								+ key + " property" );
					oldII.setProperty( RUN_ONCE_PREFIX + key, ii.getProperty( key ) );
				}
				else
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + ".modifyInstance replacing "
								+ key + " property" );
					oldII.setProperty( key, ii.getProperty( key ) );
				}
			}
			if( mServerTrace.on )
				mServerTrace.trace( this + ".modifyInstance replacing data" );
			setInstanceInfo( oldII );
		}

		if( mServerTrace.on )
			mServerTrace.trace( this + ".modifyInstance committed changes" );
	}

	/**
	 * Returns the global variables merged with the deployment variables, or the deployment array
	 * alone when there are no global ones. null is returned instead of an empty array when nothing
	 * is left; getAllGlobalVarVals behaves the same way.
	 */
	public GlobalVar[] 
	getAllVarVals( String user )
	{
		GlobalVarArray
			vars = db.getAllGlobalVarVals( user );
		GlobalVarArray
			vars2 = db.getAllDeploymentVarVals( user );
		
		if( vars != null )
		{
			vars.merge( vars2 );
		}
		else
		{
			vars = vars2;
		}

		if( null == vars || vars.getCount() == 0 )
			return null;
		else
			return vars.getArray();
	}
	
	@Override
	public GlobalVar[] 
	getAllGlobalVarVals( String user )
	{
		GlobalVarArray
			vars = db.getAllGlobalVarVals( user );
		GlobalVarArray
			vars2 = db.getAllDeploymentVarVals( user );
		
		if( vars != null )
		{
			vars.merge( vars2 );
		}
		else
		{
			vars = vars2;
		}

		if( null == vars || vars.getCount() == 0 )
			return null;
		else
			return vars.getArray();
	}
	
	/**
	 * Deployment variables only; null rather than an empty array when there are none.
	 */
	public GlobalVar[]
	getAllDeploymentVarVals( String user )
	{
		GlobalVarArray
			vars = db.getAllDeploymentVarVals( user );
		if( null == vars || vars.getCount() == 0 )
			return null;
		else
			return vars.getArray();
	}

	/**
	 * Returns the names from the same merged list that getAllGlobalVarVals uses. Null slots are
	 * skipped and traced, and null is returned when the list or the collected names are empty.
	 */
	@Override
	public String[] 
	getAllGlobalVars( String user )
	{
		GlobalVarArray
			vars = db.getAllGlobalVarVals( user );
		GlobalVarArray
			vars2 = db.getAllDeploymentVarVals( user );

		if( vars != null )
		{
			vars.merge( vars2 );
		}
		else
		{
			vars = vars2;
		}

		if( null == vars || vars.getCount() == 0 )
			return null;
		else
		{
			ArrayList
				al = new ArrayList();
			// Walks vars.cnt entries rather than a copied array, so null slots within the count
			// can occur and are handled.
			for( int i = 0; i < vars.cnt; ++i )
			{
				GlobalVar
					v = vars.getNth( i );
				if( v != null )
					al.add( v.getName() );
				else
					mServerTrace.trace( "Global variable #" + i + " was null" );
			}
			if( al.isEmpty() )
				return null;
			String[]
				names = new String[ al.size() ];
			al.toArray( names );
			return names;
		}
	}

	/**
	 * A deployment variable shadows a global variable of the same name: it is looked up first, and
	 * the global one only when it is missing. Returns null when neither exists.
	 */
	@Override
	public String
	getGlobalVar( String name, String user )
	throws RepoException
	{
		GlobalVar var = db.getDeploymentVar( name , user );
		
		if( var == null )
		{
			var = db.getGlobalVar( name, user );
		}
		
		if( var != null )
			return var.getValue();
		else
			return null;
	}

	/**
	 * Checks the arguments, the shutdown and commit state and the instance-wide global variable
	 * privilege before taking the monitors. It then locks the existing variable for user and marks
	 * it deleted, so the change is settled by that user's later commit or rollback; a missing
	 * variable throws.
	 */
	@Override
	public void 
	removeGlobalVar( String name, Object anyObject, String user )
	throws NodeLockedException, OperationFailedException, RepoException
	{
		if( null == user || user.length() == 0 )
			throw new NotAllowedException("Must specify user to set Global Variables");
		if( null == name || name.length() == 0 )
			throw new NotAllowedException("Must specify name of Global Variable to remove");
		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is under being shut down");
		
		if( commitLock )
			throw new RepoDoingCommitException();
		
		// Authorization is for the whole instance (an empty resource and the
		// |Repo_Instance_GLOBAL_VAR privilege), not per variable; the same check guards each
		// global and deployment variable change here.
		if( !authorizeGlobalVarAccess( "", "|Repo_Instance_GLOBAL_VAR", anyObject ) )
		{
			throw new RepoSecurityNotAuthorizeException("Fail in authorization");
		}
		
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				GlobalVar
					v = db.getGlobalVar( name, user );
				if( null == v )
					throw new OperationFailedException( "Global Variable " + name + " does not exist" );
				v.lock( user );
				v.markDeleted();
			}
		}
	}

	/**
	 * Same checks as removeGlobalVar, but for deployment variables. A missing variable returns
	 * null instead of throwing; otherwise the locked variable, marked deleted, is returned.
	 */
	public GlobalVar
	removeDeploymentVar( String name, Object anyObject, String user)
	throws NodeLockedException, OperationFailedException, RepoException
	{
		if( null == user || user.length() == 0 )
			throw new NotAllowedException("Must specify user to remove Deployment Variables");
		if( null == name || name.length() == 0 )
			throw new NotAllowedException("Must specify name of Deployment Variable to remove");
		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is under being shut down");
		if( commitLock )
			throw new RepoDoingCommitException();
		if( !authorizeGlobalVarAccess( "", "|Repo_Instance_GLOBAL_VAR", anyObject ) )
		{
			throw new RepoSecurityNotAuthorizeException("Fail in authorization");
		}
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				GlobalVar
					v = db.getDeploymentVar( name, user );
				if( null == v )
					return null;
				v.lock( user );
				v.markDeleted();
				return v;
			}
		}
	}

	/**
	 * Creates a fresh GlobalVar owned by user and hands it to setGlobalVarVal, which decides how
	 * it replaces an existing one.
	 */
	@Override
	public void 
	setGlobalVar( String name, String value, Object anyObject, String user )
	throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException
	{
		if( null == name || name.length() == 0 )
			throw new NotAllowedException("Must specify name of Global Variable to remove");
		if( null == user || user.length() == 0 )
			throw new NotAllowedException("Must specify user to set Global Variables");
		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is being shut down, no updates allowed");
		
		if( commitLock )
			throw new RepoDoingCommitException();
		
		if( !authorizeGlobalVarAccess( "", "|Repo_Instance_GLOBAL_VAR", anyObject) )
		{
			throw new RepoSecurityNotAuthorizeException("Fail in authorization");
		}
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				GlobalVar
					v = new GlobalVar( name, value, user );
				db.setGlobalVarVal( v );
			}
		}
	}
	
	/**
	 * Sets each name to its value in order through setDeploymentVar, turning a null value into an
	 * empty string. listOfValues must be at least as long as listOfNames. A failure partway leaves
	 * the earlier variables set and throws.
	 */
	public GlobalVar[]
	setAllDeploymentVarVals( String[] listOfNames, String[] listOfValues, Object anyObject, String user )
	throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException
	{
		GlobalVar[] vars = new GlobalVar[ listOfNames.length ];
		
		for( int i = 0 ; i < listOfNames.length; ++i )
		{
		    String value = listOfValues[i];
		    if( value == null )
		        value = "";
		    vars[i] = setDeploymentVar( listOfNames[i], value, anyObject, user );
		}
		return vars;
	}

	/**
	 * Like setGlobalVar, but for deployment variables, and it returns the new variable object.
	 */
	public GlobalVar
	setDeploymentVar( String name, String value, Object anyObject, String user )
	throws NodeLockedException, NotAllowedException, OperationFailedException, RepoException
	{
		if( null == name || name.length() == 0 )
			throw new NotAllowedException("Must specify name of Global Variable to remove");
		if( null == user || user.length() == 0 )
			throw new NotAllowedException("Must specify user to set Global Variables");
		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is being shut down, no updates allowed");
		if( commitLock )
			throw new RepoDoingCommitException();
		if( !authorizeGlobalVarAccess( "", "|Repo_Instance_GLOBAL_VAR", anyObject) )
		{
			throw new RepoSecurityNotAuthorizeException("Fail in authorization");
		}

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				GlobalVar v = new GlobalVar( name, value, user );
				db.setDeploymentVarVal( v );
				return v;
			}
		}
	}

	/**
	 * Finds the nodes that refer to name, or, for a directory, to the directory or anything under
	 * it. Example: a directory -3 whose subtree iterator yields 5 and 7 gives the id list {-3, 5,
	 * 7}. Referring nodes the caller may not read are replaced in place by Node.unAuthNode, so the
	 * result keeps its length.
	 */
	@Override
	public Node[] 
	getReferencingNodes( GlobalName name, Object anyObject )
	throws RepoException
	{
		Node
			node = db.get( name );
		if( null == node )
			throw new NodeNotFoundException( name );

		int
			nArray[] = null;
		if( node.isDir() )
		{
			Iterator
				ie = db.getChildNodes( node, true );
			ArrayList
				al = new ArrayList( 10 );
			try
			{
				// runs until the iterator is exhausted
				while( true )
					al.add( (Node) ie.next() );
			}
			catch( Exception e )
			{
				// The id array is built in this handler, so any exception from next, not only
				// exhaustion, ends the walk and uses the nodes gathered so far.
				int
					i = al.size();
				nArray = new int[ i + 1 ];
				nArray[0] = node.id;
				for( i = 1; i <= nArray.length-1; ++i )
					nArray[i] = ((Node)al.get( i-1 )).id;
			}
		}
		else
		{
			nArray = new int[1];
			nArray[0] = node.id;
		}

		// authorizeNode can either return false or throw RepoSecurityNotAuthorizeException; both
		// outcomes below map to the same marker node.
		Node[]
			refs = db.getReferencingNodes( nArray );
	
		for( int i=0; i<refs.length; ++i )
		{
			try
			{
				if( !authorizeNode( refs[i], anyObject, "|Read" ) )
				{
					// permission denied
					if( mServerTrace.on )
					{
						mServerTrace.trace( "getReferencingNodes for " + name 
							+ " had permission denied for node " 
							+ db.formPathString( refs[i] ) );
					}
					refs[i] = Node.unAuthNode;
				}
			}
			catch( RepoSecurityNotAuthorizeException rsnae )
			{
				// permission denied
				if( mServerTrace.on )
				{
					mServerTrace.trace( "getReferencingNodes for " + name 
						+ " had permission denied for node " 
						+ db.formPathString( refs[i] ) );
				}
				refs[i] = Node.unAuthNode;
			}
		}
		return refs;
	}

	/**
	 * Non-throwing counterpart of stopInstance. It returns false when another thread is already
	 * shutting down or db.isQuiescent reports pending work, and otherwise returns true with
	 * shutdownLock left set, which the caller can undo with rollbackShutdown.
	 */
	public boolean
	prepareForShutdown()
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".prepareForShutdown()" );

		// this is atomic with stopInstance
		if( shutdownLock )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".prepareForShutdown sees other thread is shutting down " 
					+ "this instance, returning false" );
			return false;
		}
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				shutdownLock = true;

				if( !db.isQuiescent() )
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + ".prepareForShutdown sees uncommitted " 
							+ "transactions, returning false" );
					shutdownLock = false;
					return false;
				}
				else
					return true;
			} // commitMutex
		} // db
	}

	/**
	 * Clears shutdownLock under commitMutex; when the flag is already clear the call only traces
	 * and returns.
	 */
	public void
	rollbackShutdown()
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".rollbackShutdown()" );

		if( !shutdownLock )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".rollbackShutdown ignored, not prepared" );
			return;
		}

		synchronized( commitMutex )
		{
			shutdownLock = false;
		}
	}

	/**
	 * Convenience form that also takes the instance lock for read-write clients.
	 */
	@Override
	public String
	getClientId( String userName, int clientType )
	throws RepoException
	{
		return getClientId( userName, clientType, true );
	}

	// clientType 2 is read-only, 3 is read-write
	public String
	getClientId( String userName, int clientType, boolean createInstanceLock )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".getClientId(" + userName + "," + 
					( clientType == 2? "Read_Only":
						clientType == 3? "Read_Write": "unknown" )
							+ ")" );

		// Any type other than 2, read-only, or 3, read-write, is treated as read-write.
		if( clientType != 3 && clientType != 2 )
			clientType = 3;
		
		// Only read-only clients may connect without a real user name. null, an empty name and /
		// are refused for read-write clients and become unknown for read-only ones.
		if( (userName == null || userName.equals("") || userName.equals("/"))
				&&  clientType != 2 )
		{
			RepoLog.verbose( "Tried to get id with read only user name (" + userName + ")" );
			throw new OperationFailedException( "Client requires a user name to modify the repository." );
		}

		if( userName == null || userName.equals("") || userName.equals("/") )
			userName = "unknown";
		String
			uName,
			clientId;
		// The id is the user name with dots turned into dashes, a dash, and the current time in
		// milliseconds modulo 10,000,000. Example: user a.b with a clock ending in 1234567 gives
		// a-b-1234567; if that id is taken, a-b-1234567-1 follows, then -2, and so on.
		uName = userName.replace( '.', '-' );
		long
			x = System.currentTimeMillis() % 10000000L;
		clientId = uName + "-" + x;
		try
		{
			Thread.sleep( 1L );    // trying to avoid collisions
		}
		catch( InterruptedException ie )  {  }

		int
			n = 1;
		synchronized( this )
		{
			// The uniqueness check and the insertion happen under the same monitor, so two threads
			// cannot both pick the same free id.
			while( null != findClient( clientId ) )
				clientId = uName + "-" + x + "-" + (n++);

			if( clientType == 2 )
				readOnlyClients = new ClientRec( clientId, readOnlyClients );
			else
			{
			    // The instance lock is taken before the record exists, so a failing lockInstance
			    // leaves no read-write client behind.
			    if( createInstanceLock )
			        lockInstance( 1 ); 
    			readWriteClients = new ClientRec( clientId, readWriteClients );
			}

			RepoLog.verbose( "Creating " + ( clientType == 2? "Read_Only":
						clientType == 3? "Read_Write": "unknown" ) 
						        + " client " + clientId + " for user " +  uName );
			
			if( mServerTrace.on )
				mServerTrace.trace( this + " returns new client ID " + clientId );

			++connectionCount;
		}
		return clientId;
	}

	/**
	 * Removes a read-only client id; returns false when it is not a
	 * read-only client.
	 */
	private boolean removeReadOnlyClientId( String clientId )
	{
		// Unlinks the first read-only record with this id. Read-write records are not touched,
		// which lets dropClientId skip rollback for read-only clients.
		ClientRec
			last = null;
		if( mServerTrace.on )
			mServerTrace.trace( this + ".removeReadOnlyClientID(" + clientId + ")" );

		// we intern, then use == to compare, because it is faster that way.
		clientId = clientId.intern();
		synchronized( this )
		{
			for( ClientRec r = readOnlyClients; null != r; r = r.next )
			{
				if( clientId == r.id )
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + " finds and removes client ID" );
					if( null == last )
						readOnlyClients = r.next;
					else
						last.next = r.next;
					return true;   // we're done here.
				}
				else
					last = r;
			}
		}
		if( mServerTrace.on )
			mServerTrace.trace( this+ "read only client ID not found, not removed" );
		return false;
	}

	/**
	 * Unlinks each read-only record whose last activity is older than lockTimeout milliseconds and
	 * reports whether any were removed; with lockTimeout 0 nothing is removed. last only advances
	 * past kept records, so several neighbours in a row can be unlinked. Example: with lockTimeout
	 * 30000 and records idle 5000 and 45000 ms, only the second is removed.
	 */
	public boolean
	removeDeadReadOnlyClients()
	{
		boolean
			clientDeleted=false;
		
		ClientRec
			last = null;
		synchronized( this )
		{
			for( ClientRec r = readOnlyClients; null != r; r = r.next )
			{
				long t = System.currentTimeMillis(); // new cur. time each pass
				if( lockTimeout > 0 && t - r.time > lockTimeout )  // might be disabled...
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + " notes client " + r.id + " is dead" );
					if( mServerTrace.on )
						mServerTrace.trace( this + " finds and removes client ID" );
					if( null == last )
						readOnlyClients = r.next;
					else
						last.next = r.next;
					clientDeleted = true;
				}
				else
					last = r;
			}
		}
	
		return clientDeleted;
	}
	
	/**
	 * Read-only clients are dropped at once. A read-write client first has its uncommitted work
	 * rolled back, retrying every 100 ms while a commit holds commitLock, and only then loses its
	 * record, so its locks are released before its id disappears.
	 */
	@Override
	public void
	dropClientId( String clientId, int clientType )
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".dropClientId(" + clientId + (
					clientType == 2? "Read_Only":
						clientType == 3? "Read_Write": "unknown" )
							+ ")" );

		RepoLog.verbose( "Client finished: " + clientId );

		// The message is logged before this test, so a null id is logged and then ignored.
		if( clientId == null )
			return;

		// first, see if we're dropping a read-only client.  if we find one,
		// do the quick destroy and then bail!
		if( removeReadOnlyClientId( clientId ) )
			return;

		// wait for a running commit to finish before rolling back
		for( boolean done = false; !done; )
		{
			try
			{
				rollbackClient( clientId );
				done = true;
			}
			catch( RepoDoingCommitException rde )
			{
				try
				{
					Thread.sleep( 100L );
				}
				catch( InterruptedException ie ) {}
			}
		}
		removeClientId( clientId );
	}

	/**
	 * Refreshes the activity time used by the death checks; an unknown id is ignored without
	 * error.
	 */
	@Override
	public void
	clientHeartbeat( String clientId )
	{
		ClientRec
			r = findClient( clientId );
		if( null != r )
			r.time = System.currentTimeMillis();
	}

	@Override
	public void 
	setOpWaitCallback( RepoOpWaitCb cb )
	{
		// ignored in memory repository
	}

	@Override
	public void 
	setOperationTimeout( int to )
	{
		// ignored in memory repository
	}

	@Override
	public int
	getOperationTimeout()
	{
		// ignored in memory repository
		return 0;
	}

	@Override
	public void 
	setNumberOfOperationRetries( int n )
	{
		// ignored in memory repository
	}

	@Override
	public int
	getNumberOfOperationRetries()
	{
		// ignored in memory repository
		return 0;
	}

	/**
	 * Only the read-write list is searched. No record means dead, lockTimeout 0 means alive for as
	 * long as the record exists, and otherwise the idle time decides. Example: lockTimeout 60000
	 * with the last activity 61000 ms ago gives false.
	 */
	protected boolean
	isClientAlive( String clientId )
	{
		ClientRec
			r = findReadWriteClient( clientId );
		if( null == r )
		{	
			// if we can't find it, the client is dead.
			if( mServerTrace.on )
				mServerTrace.trace( this + " notes client " + clientId + " has no client state, assumed dead" );
			return false;
		}
		if( 0 == lockTimeout )
			return true;
		long
			t = System.currentTimeMillis();
		if( t - r.time > lockTimeout )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + " notes client " + clientId + " is dead" );
			return false;
		}
		return true;
	}

	/**
	 * Searches the read-only clients first, then the read-write ones, and returns the first record
	 * whose interned id matches.
	 */
	protected ClientRec
	findClient( String clientId )
	{
		// we intern, then use == to compare, because it is faster that way.
		clientId = clientId.intern();
		synchronized( this )
		{
			for( ClientRec r = readOnlyClients; null != r; r = r.next )
				if( clientId == r.id )
					return r;
			for( ClientRec r = readWriteClients; null != r; r = r.next )
				if( clientId == r.id )
					return r;
		}
		return null;
	}

	protected ClientRec
	findReadWriteClient( String clientId )
	{
		// we intern, then use == to compare, because it is faster that way.
		clientId = clientId.intern();
		synchronized( this )
		{
			for( ClientRec r = readWriteClients; null != r; r = r.next )
				if( clientId == r.id )
					return r;
		}
		return null;
	}

	/**
	 * Tries to roll back each read-write client while holding db, commitMutex and this, marking
	 * each one that succeeds so that its next validated call gets ClientResetException. A rollback
	 * that keeps meeting a running commit is tried up to 600 times, 100 ms apart (about a minute),
	 * when two or more read-write clients exist, and 3 times otherwise; the client then stays
	 * unmarked.
	 */
	protected void
	rollbackAllClients()
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".rollbackAllClients()" );
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				synchronized( this )
				{
					// retry longer when there is more than one read-write client
					int n = ( readWriteClients != null && readWriteClients.next != null )? 600: 3;
					for( ClientRec r = readWriteClients; null != r; r = r.next )
					{
						for( int i = 0; !r.rolledBack && i < n; ++i )
						{
							try
							{
								rollbackClient( r.id );
								r.rolledBack = true;
							}
							catch( RepoDoingCommitException rde )
							{
								try
								{
									Thread.sleep( 100L );
								}
								catch( InterruptedException ie )
								{
								}
							}
						}
					}
				}
			} // commitMutex
		} // db
		if( mServerTrace.on )
			mServerTrace.trace( this + " rollbackAllClients complete" );
	}

	/**
	 * Searches the read-write list first, then the read-only list, and unlinks the first match;
	 * returns false when neither list has the id.
	 */
	private boolean
	removeClientId( String clientId )
	{
		ClientRec
			last = null;
		if( mServerTrace.on )
			mServerTrace.trace( this + ".removeClientID(" + clientId + ")" );
		// we intern, then use == to compare, because it is faster that way.
		clientId = clientId.intern();
		synchronized( this )
		{
			for( ClientRec r = readWriteClients; null != r; r = r.next )
			{
				if( clientId == r.id )
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + " finds and removes client ID" );
					if( null == last )
						readWriteClients = r.next;
					else
						last.next = r.next;
					return true;   // we're done here.
				}
				else
					last = r;
			}
			for( ClientRec r = readOnlyClients; null != r; r = r.next )
			{
				if( clientId == r.id )
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + " finds and removes client ID" );
					if( null == last )
						readOnlyClients = r.next;
					else
						last.next = r.next;
					return true;   // we're done here.
				}
				else
					last = r;
			}
		}
		if( mServerTrace.on )
			mServerTrace.trace( this + " client ID not found, not removed" );
		return false;
	}

	/**
	 * Refused whenever a security context is set. Otherwise returns the commit count together with
	 * each committed node and the global variables.
	 */
	@Override
	public SkeletonInfo
	fetchSkeleton()
	throws RepoSecurityException
	{
	    if (securityContext != null)
	    {
			throw new RepoSecurityException("Security enabled server can not be accessed by current client");
	    }
		Node[]
			n;
		int
			cCnt;
		Vector
			v = new Vector();

		synchronized( db )
		{
			// The count and the node list are read under the same monitor, so the skeleton matches
			// the commit number it is reported with.
			cCnt = commitCnt;
			Node[]
				nodes = db.nodes;
			int
				cnt = db.cnt;

			if( mServerTrace.on )
				mServerTrace.trace( this + ".fetchSkeleton()" );

			// Walks from the last slot to the first and skips nodes whose lastMod is 0, which are
			// reserved but never committed.
			for( int i = cnt-1; 0 <= i; --i )
				if( 0 != nodes[i].lastMod )
					v.add( nodes[i] );
		}
		n = new Node[v.size()];
		v.copyInto( n );
		if( mServerTrace.on )
			mServerTrace.trace( this + " skeleton size is " + n.length + " nodes" );
		SkeletonInfo
			skel_info = null;
		// Read after the db monitor is released. When variables exist, the skeleton carries the
		// array that removeNew returns; otherwise the two-argument SkeletonInfo is used.
		GlobalVarArray
			vars = db.getAllGlobalVarVals();
		if( null != vars && vars.getCount() != 0 )
		{
			GlobalVarArray
				new_vars = vars.removeNew();
			skel_info = new SkeletonInfo( cCnt, n, new_vars.getArray() );
		}
		else
			skel_info = new SkeletonInfo( cCnt, n );
		return skel_info;
	}

	/**
	 * Returns the node unchanged. As a protected method it can be overridden to load node data;
	 * fetchNodes, fetchNodeAndParents callers, fetchMissingChildren and fillInNodeData call it
	 * when a node has no data.
	 */
	protected Node
	fetchNodeData( Node n )
	{
		return n;   // nothing to fetch in a memory instance.
	}

	/**
	 * Outcomes: a node at name locked by another client throws NodeLockedException, and any other
	 * existing node throws NodeExistsException. Otherwise the closest existing ancestor decides:
	 * an object throws OperationFailedException, a directory other than root is returned, and root
	 * or nothing gives null.
	 */
	@Override
	public Node
	checkExists( String name, String clientId )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( "checkExists(" + name + ")" );
		clientId = clientId.intern();
		GlobalName 
			n = new GlobalName( name );
		Node
			node = db.get( n );
		if( null != node )
		{
			// The locker comparison is by reference, which relies on both ids being interned.
			if( null != node.locker 
			&& node.locker != clientId )
			{
				// node is locked by someone other than this client...
				throw new NodeLockedException( node.locker, n );
			}
			throw new NodeExistsException( n );
		}
	
		node = db.getClosest( n );
		if( mServerTrace.on )
			mServerTrace.trace( "getClosest returns " 
			    + ( node == null ? "null" : String.valueOf( node.id ) ) );		

		if( null != node && node.id != 0 )
		{
			if( !node.isDir() )
			{
				GlobalName n2 = db.idToGlobalName( getInstanceName(), node );
				throw new OperationFailedException( name + " cannot be added under "
						+ "non-directory " + n2 );
			}
			return node;
		}
		return null;
	}

	/**
	 * Creates the labels in names as directories under parentId for clientId, via createNodes,
	 * which describes how existing labels are handled.
	 */
	@Override
	public Node[] 
	reserveDir( int parentId, String names[], PermissionInfo[] permissionInfo, String clientId, Object anyObject )
	throws RepoException
	{
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		if( commitLock )
			throw new RepoDoingCommitException();
		if( mServerTrace.on  )
		{
			if( mServerTrace.on )
			{
				StringBuffer lb = new StringBuffer();
				lb.append("[ ");
				for(int i=0; i<names.length; i++)
				{
					lb.append( names[i] );
					lb.append(" ");
				}
				lb.append("]");
				mServerTrace.trace( this + ".reserveDir(" + parentId + ", " + lb.toString() + ", "
					+ permissionInfo + ", " + clientId + ", " +  anyObject + ")" );
			}
		}
		// validateClientID rejects read-only and unknown ids and refreshes the heartbeat, so
		// reserving counts as activity.
		validateClientID( clientId );
		return createNodes( parentId, names, permissionInfo, clientId, anyObject, true );
	}
	
	/**
	 * Same as reserveDir, but the last label becomes an object with a positive id.
	 */
	@Override
	public Node[] 
	reserveObj( int parentId, String names[], PermissionInfo[] permissionInfo, String clientId, Object anyObject )
	throws RepoException
	{
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		if( commitLock )
			throw new RepoDoingCommitException();
		if( mServerTrace.on )
		{
			if( mServerTrace.on )
			{
				StringBuffer lb = new StringBuffer();
				lb.append("[ ");
				for(int i=0; i<names.length; i++)
				{
					lb.append( names[i] );
					lb.append(" ");
				}
				lb.append("]");
				mServerTrace.trace( this + ".reserveObj(" + parentId + ", " + lb.toString() + ", "
					+ permissionInfo + ", " + clientId + ", " +  anyObject + ")" );
			}
		}
		validateClientID( clientId );
		return createNodes( parentId, names, permissionInfo, clientId, anyObject, false );
	}

	/* 
	 * for the reserve logic, need to support creating 
	 * fully qualified GlobalNames which may or may not
	 * exist.
	 */
	public Node[] 
	reserveNodes( GlobalName names[], String clientId, Object anyObject, boolean doDirs )
	throws RepoException
	{
		// Each full name is resolved to its closest existing ancestor, and the missing labels are
		// created below it. created[i] holds the deepest node for names[i], and directories
		// created along the way are appended after the names.length entries. Any RepoException
		// removes the nodes this call created and rethrows; null names returns null before any
		// checks.
		if( null == names )
			return null;
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		if( commitLock )
			throw new RepoDoingCommitException();
		if( mServerTrace.on )
		{
			StringBuffer
				b = new StringBuffer();
			for( int i = 0; i < names.length; ++i )
			{
				if( i != 0 )
					b.append( ", " );
				b.append( names[i].toString() );
			}
			String
				n = doDirs? ".reserveDirs( (" : ".reserveObjs( (";
			mServerTrace.trace( this + n + b.toString() + "), " + clientId + ", " +  anyObject + " )" );
		}
		validateClientID( clientId );
		clientId = clientId.intern();
		Node[]
			created = new Node[ names.length ];
		
		// tracks nodes which already existed and were locked by us,
		// these are not removed again on failure.
		boolean[]
			arrayCreated = new boolean[ names.length ];
			
		// Collects the intermediate directories that createNodes made for earlier names; they are
		// removed on failure and returned after the created entries.
		Vector
			alreadyLocked = new Vector();

		Node[]
			rc;
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				int
					i = 0;
				try
				{
					for( i = 0; i < names.length; ++i )
					{
						Node
							closestEnclosing = null;
						int
							parentId = 0;
						String[]
							labels = null;
						try
						{
							arrayCreated[i] = false;
							// getClosestOrThrow signals a name that already exists by throwing
							// InternalNodeExistsException, which is handled below as success for
							// that slot.
							closestEnclosing = db.getClosestOrThrow( names[i], clientId );
						}
						catch( InternalNodeExistsException ine )
						{
							if( mServerTrace.on )
								mServerTrace.trace( this + "create node has already existed " );
							created[i] = ine.getNode();
							// The existing node may have been created moments earlier as an
							// intermediate directory for an earlier name. It now sits at its own
							// index, so it is taken out of alreadyLocked to avoid listing it
							// twice, and arrayCreated marks the slot so the failure path leaves it
							// in place.
							alreadyLocked.remove( created[i] );
							arrayCreated[i] = true;
							continue;
						}
						catch( NodeLockedException nle )
						{
							// When the locker is dead its locks are rolled back; decrementing i
							// makes the loop's increment land on the same name, so that name is
							// tried again.
							if( rollbackIfDead( nle.getLocker() ) )
							{
								// retry the same name
								--i;
								continue;
							}
							throw nle;
						}
						
						if( null != closestEnclosing )
						{
							parentId = closestEnclosing.id;
							
							// labels holds the name's labels below the ancestor: for an ancestor
							// of depth 1 and a name of depth 3, labels takes nameAt(1) and
							// nameAt(2).
							int begin = db.idToGlobalName( getInstanceName(), closestEnclosing ).depth();
							int end = names[i].depth();
							
							labels = new String[end - begin];
							
							for(int j=begin; j<end; ++j )
							{
								labels[j-begin] = names[i].nameAt(j);
							}
						}
						else
						{
							// With no enclosing node, creation starts at root, id 0, with the
							// whole path.
							parentId = 0;
							labels = names[i].getPathArray();
						}
						Node[]
							nodes = createNodes( parentId, labels, null, clientId, anyObject, doDirs  );
						
						// createNodes returns the deepest node first, so nodes[0] is the node for
						// this name and the rest are the directories created above it.
						created[i] = nodes[0];
						for( int j = 1; j < nodes.length; ++j )
						  alreadyLocked.add( nodes[j] );
					}
				}
				catch( RepoException re )
				{
					// remove the nodes which were just created, but leave the
					// ones which were locked by us beforehand.
					for( int j = 0; j < i; ++j )
					{
						// Only slots before the failing index are undone; slots marked in
						// arrayCreated held nodes that already existed and are kept.
						if( arrayCreated[j] )
						{
							continue;
						}
						db.remove( created[j].id );
					}
					// Intermediate directories go last, from the most recently added back to the
					// first.
					for( int j = alreadyLocked.size() - 1; j >= 0; --j )
					{
						db.remove( ( (Node) alreadyLocked.get( j ) ).id );
					}
					throw re;
				}
				
				// Example: two names that needed one new intermediate directory return three
				// nodes, the two named ones first.
				if( alreadyLocked.size() > 0 )
				{
					// stick this on the end of created
					rc = new Node[ names.length + alreadyLocked.size() ]; 
					
					for( i = 0; i < names.length; ++i )
					{
						rc[i] = created[i];
					} 
					for( int j = 0; j < alreadyLocked.size(); ++j )
					{
						rc[ i + j ] = (Node) alreadyLocked.elementAt( j );
					}
				}
				else
				{
					rc = created;
				}
			} // commitMutex
		} // db
		return rc;
	}
	
	@Override
	public Node[] 
	reserveObjs( GlobalName[] names, String clientId, Object anyObject )
	throws RepoException
	{
		return reserveNodes( names, clientId, anyObject, false );	
	}

	@Override
	public Node[] 
	reserveDirs( GlobalName[] names, String clientId, Object anyObject )
	throws RepoException
	{
		return reserveNodes( names, clientId, anyObject, true );
	}

	/**
	 * Locks node id for clientId and, with security on and lockRules set, also locks the rules of
	 * the node's subtree. The nodes locked so far are collected in lockedNodes; if either step
	 * throws, the outer catch hands them to db.unlockNodes, after the inner catch has already
	 * unlocked the rules taken so far.
	 */
	@Override
	public Node[] 
	lockNode( int id, boolean fetch, 
		String clientId, Object anyObject, boolean isLeafNode, boolean lockRules )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".lockNodeAndRule(" + id + ", " + fetch + ", " 
				+ clientId + ", " + anyObject + ", "+ isLeafNode + ", " +  lockRules + ")" );
		
		Node[]
			result = null;
		Vector
			lockedNodes = new Vector();
		
		try
		{
		  result = lockNode( id, lockedNodes, fetch, clientId, anyObject, isLeafNode );

		  if( securityContext != null && lockRules )
		  {
		  	Node node;    		
		  	String
		    	nodeName = db.formPathString( (node = db.get( id )) );
		    if( nodeName == null || nodeName.length() < 1 )
		      throw new RepoSecurityException( "Can not find node " + nodeName );
		    // Rule paths are node paths without the leading /, so /a/b becomes a/b.
		    String relativePathName = nodeName.substring( 1 );
		    Vector
		    	lockedRules = new Vector();
			  try
			  {
				  // leave the listener as null as we do not want to send
				  // notifications yet.
				  lockRuleTree( relativePathName, node.rules, clientId, 
		    	              lockedRules, true, null );
			  }
			  catch( RepoException re2 )
			  {
				  if( mServerTrace.on )
				  {
				    mServerTrace.trace( this + ".lockNode(" + id + ", " + fetch + ", " + clientId 
				  	  + ", "+ anyObject + ", " +  isLeafNode + ", " 
				  	  +  lockRules + ", ) throw exception during locking rules : "
				  	  + re2.getClass().getName() + " says " + re2.getMessage() );
				  }
				  // undo all the locked rules till now
				  for( Enumeration e = lockedRules.elements(); e.hasMoreElements(); )
				  {
					  Rule
						  r = (Rule) e.nextElement();
					  r.unLockTheRule();
				  }

				  throw re2;
			  }
		  }
		}
		catch( RepoException re )
		{
			db.unlockNodes( lockedNodes );
			throw re;
		}
		return result;
	}
	
	// locks the rules of the whole subtree; a rule held by a dead client is
	// rolled back and the locking retried.
	private void lockRuleTree( String relativePathName, Rule[] rules, String clientId, 
  	Vector vectorOfLockedRules, boolean doRecursiveLockingRules, String listener  )
	throws RepoException
	{
		// Needs security on and a valid read-write client, and is refused during shutdown or a
		// commit. It then asks RepoSecure to lock all rules under relativePathName, collecting
		// each lock in vectorOfLockedRules so the caller can undo them. When the holder of a
		// locked rule is dead it is rolled back and the whole request is repeated.
		if (mServerTrace.on)
		{
		StringBuffer sb = new StringBuffer();
		sb.append( this ); sb.append( ".lockRule(" ); sb.append( relativePathName );
		sb.append( ", " ); sb.append( clientId ); sb.append( ", " );
		sb.append( doRecursiveLockingRules ); sb.append( ", " ); sb.append( listener );
		sb.append( ", " ); sb.append( ")" );
		mServerTrace.trace( sb.toString() );
		}
		
		if( securityContext == null )
			throw new RepoSecurityException("Server is security disabled");
		
		// this call will throw a ClientResetException
		// if this is not a valid clientId
		validateClientID( clientId );
		clientId = clientId.intern();
		
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		
		if( commitLock )          // lock out if commit in progress
			throw new RepoDoingCommitException();

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				while( true )
				{
					try
					{
 						if( !doRecursiveLockingRules )
						{
							throw new RepoSecurityException("It is not implemented yet");
						}
						((RepoSecure)securityContext).lockAllChildrenRules(
								"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), relativePathName,
								rules, clientId, vectorOfLockedRules );
					}
					catch( RepoSecurityRuleLockedException rre )
					{
						if( mServerTrace.on )
							mServerTrace.trace( this + " some rules appear to be locked, "
									+ "checking to see if locker is dead" );
						if( rollbackIfDead( rre.getLocker() ) )
						{
							continue;
						}
	
						if( mServerTrace.on )
							mServerTrace.trace( this + " locker is alive, throwing " 
								+ "rule-locked exception" );
						throw rre;
					}
					break;
				}
			}
		}
	}
	
	// vectorOfLockedNodes collects the nodes locked so far
	public Node[]
	lockNode( int id, Vector vectorOfLockedNodes, boolean fetch,
		String clientId, Object anyObject, boolean isLeafNode )
	throws RepoException
	{
		// Locks through db.lockNode, repeating after rolling back a dead locker and rethrowing
		// when the locker is alive. With security on, each node returned must allow Write and is
		// stamped with anyObject; a refusal throws, and the caller is left to unlock the nodes in
		// vectorOfLockedNodes. The node array is returned only when fetch is set, otherwise null.
		if( mServerTrace.on )
			mServerTrace.trace( this + ".lockNode(" + id + ", " + fetch + ", " 
				+ clientId + ", " + anyObject + ")" );

		validateClientID( clientId );
		clientId = clientId.intern();
		
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		
		if( commitLock )          // lock out if commit in progress
			throw new RepoDoingCommitException();

		synchronized( db )
		{
			Node[] nodes;
			synchronized( commitMutex )
			{
				while( true )
				{
					try
					{
						// The same vector is passed on each call, and callers hand it to
						// db.unlockNodes when a later step fails.
						nodes = db.lockNode( id, vectorOfLockedNodes, fetch, clientId, isLeafNode );
					}
					catch( NodeLockedException nle )
					{
						if( mServerTrace.on )
							mServerTrace.trace( this + " some nodes appear to be locked, "
								+ "checking to see if locker is dead" );
						if( rollbackIfDead( nle.getLocker() ) )
						{
							continue;
						}

						if( mServerTrace.on )
							mServerTrace.trace( this + " locker is alive, throwing " 
								+ "node-locked exception" );
						throw nle;
					}
					if (securityContext != null)
					{
					  int cnt = nodes.length;
					  for ( int i = 0; i < cnt ; i++ )
					  {
					    if (!authorizeNode( nodes[i], anyObject, "|Write"))
						  throw new RepoSecurityNotAuthorizeException("permission denied");
					    nodes[i].auth = anyObject;
					  }
					}
					break;
				}
			}
			return (fetch? nodes: null);
		}
	}
	
	/**
	 * All or nothing: each id is locked in turn into one shared vector, and the first failure
	 * hands that vector to db.unlockNodes before rethrowing. The nested lockNode takes the same
	 * monitors again, which Java allows for the thread that already owns them.
	 */
	@Override
	public void 
	lockNodes( int[] ids, String clientId, Object anyObject )
	throws RepoException
	{
		int
			i;
		
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		
		if( commitLock )          // lock out if commit in progress
			throw new RepoDoingCommitException();
		
		if( null == ids )
			throw new OperationFailedException( "No id array in lockNodes call" );
		
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				Vector
					alreadyLockedNodes = new Vector();
				try
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + ".lockNodes(" + clientId + ", " + anyObject + ")" );
					for( i = 0; i < ids.length; ++i )
					{
						lockNode( ids[i], alreadyLockedNodes, false, clientId, anyObject, false );
					}
				}
				catch( RepoException re )
				{
					// takes the nodes out of the locked state we set up above.
					db.unlockNodes( alreadyLockedNodes );
					throw re;
				}
			}
		}
	}

	/**
	 * Locks variable name for clientId. A missing variable is created as a placeholder with a null
	 * value; an existing one is locked and has its deleted mark cleared.
	 */
	@Override
	public void
	lockGlobalVar( String name, Object anyObject, String clientId )
	throws NotAllowedException, OperationFailedException, NodeLockedException, RepoException
	{
		if( null == clientId || clientId.length() == 0 )
			throw new NotAllowedException("Must specify user to set Global Variables");
		if( null == name || name.length() == 0 )
			throw new NotAllowedException("Must specify the variable name to set a Global Variable");
		
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		if( commitLock )          // lock out if commit in progress
			throw new RepoDoingCommitException();
		validateClientID( clientId );
		
		if( !authorizeGlobalVarAccess( "", "|Repo_Instance_GLOBAL_VAR", anyObject ) )
		{
			throw new RepoSecurityNotAuthorizeException("Fail in authorization");
		}
		
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				GlobalVar v = db.getGlobalVar( name );
				if( null == v )
				{
					v = new GlobalVar( name, null, clientId );
					db.setGlobalVarVal( v );
				}
				else
				{
					v.lock( clientId );
					v.deleted = false;
				}
			}
		}
	}

	/**
	 * Clears the locker of each found, locked node; unknown ids and unlocked nodes are skipped.
	 * Without safeUnlock, a node locked by another client throws NodeLockedException, and the
	 * nodes earlier in ids stay unlocked. Returns the nodes actually unlocked, in the order of
	 * ids.
	 */
	@Override
	public Node[] 
	unlockNodes( int[] ids, String clientId, Object anyObject, boolean safeUnlock )
		throws RepoException
	{
		Node node;
		ArrayList array = new ArrayList();

		for(int i=0; i<ids.length; i++)
		{
			node = db.get( ids[i] );
			if( ( null != node ) && ( node.locker != null ) )
			{
				if( ( safeUnlock ) || ( node.locker.equals( clientId ) ) )
				{
					array.add( node );
					node.locker = null;
				}
				else
				{
					GlobalName name = new GlobalName( db.formPathString( node ) );
					throw new NodeLockedException( node.locker, name );
				}
			}
		}
		Node[] nodes = new Node[array.size()];
		array.toArray( nodes );
		return nodes;
	}

	/**
	 * Delegates to collectRefIds; commitCache calls it with reverse set to expand deleted nodes to
	 * their descendants.
	 */
	@Override
	public int[] 
	fetchRefIds( int[] ids, boolean reverse, boolean follows )
	throws RepoException
	{
		if( mServerTrace.on )
		{
			if( mServerTrace.on )
			{
				StringBuffer lb = new StringBuffer();
				lb.append("[ ");
				for(int i=0; i<ids.length; i++)
				{
					lb.append( ids[i] );
					lb.append(" ");
				}
				lb.append("]");
				mServerTrace.trace( this + ".fetchRefIds(" + lb.toString() + ", " 
					+ reverse + ", " + follows + ")" );
			}
		}

		return db.collectRefIds( ids, reverse, follows );
	}

	@Override
	public Node[] 
	fetchNodes( int[] ids, boolean rules,  Object anyObject )
	throws RepoException
	{
		return fetchNodes( ids, rules, false, anyObject );
	}

	/**
	 * Returns nodes in the same order as ids. An id with no node, or a non-root node whose lastMod
	 * is 0, throws NodeNotFoundException named by the id number, and a node the caller may not
	 * read is replaced by Node.unAuthNode. substitute reads db.getSubstituted instead of db.get.
	 */
	public Node[]
	fetchNodes( int[] ids, boolean rules, boolean substitute, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on )
		{
			if( mServerTrace.on )
			{
				StringBuffer lb = new StringBuffer();
				lb.append("[ ");
				for(int i=0; i<ids.length; i++)
				{
					lb.append( ids[i] );
					lb.append(" ");
				}
				lb.append("]");
				String user = "";
				if( anyObject instanceof AuthenticationWrapper )
					user = ((AuthenticationWrapper)anyObject).getUsername();
				mServerTrace.trace( this + ".fetchNodes(" + lb.toString() + ", " 
					+ rules + ", user=" + user + ")" );
			}
		}

		int
			i,
			nToFetch = ids.length;
		Node[]
			nodes = new Node[nToFetch];

		for( i = nToFetch-1; 0 <= i; --i )
		{
			Node
				node = null;
			
			if( substitute == false )
				node = db.get( ids[i] );
			else
				node = db.getSubstituted( ids[i] );
			
			if( null == node 
			|| ( node.lastMod == 0 && ids[i] != 0 ) )
			{
				mServerTrace.trace( "node " + ids[i] + " not found" );
				throw new NodeNotFoundException(new GlobalName(Integer.toString(ids[i])));
			}
			// With rules requested, a node lacking data goes through fetchNodeData, which here
			// returns the same node.
			if( rules 
			&& ( node.data == null || node.data.getCount() == 0 ) )
				nodes[i] = fetchNodeData( node );
			else
				nodes[i] = node;
			try
			{
				if (!authorizeNode( nodes[i], anyObject , "|Read"))
				{
					if( mServerTrace.on  )
						mServerTrace.trace( this + " gets permission denied for some "
						 	                + "nodes, throwing exception" );
					throw new RepoSecurityNotAuthorizeException("permission denied");
				}
			}
			catch( RepoSecurityNotAuthorizeException rsnae )
			{	
				if( mServerTrace.on )
					mServerTrace.trace( this + " node id : " + String.valueOf( ids[i] ) + 
						" is not allowed to be fetched by this user : "
						+ rsnae.getClass().getName() + " : " + rsnae.getMessage() );
				
				nodes[i] = Node.unAuthNode;
			}
		}
		return nodes;
	}
	
	/**
	 * Returns full names in the order of ids. A non-root node whose lastMod is not positive
	 * throws, and an unreadable one gets the marker name |NodeUnAuthorizedTosee.
	 */
	@Override
	public GlobalName[]
	fetchNodeNames( int[] ids, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on  )
		{
			StringBuffer lb = new StringBuffer();
			lb.append("[ ");
			for(int i=0; i<ids.length; i++)
			{
				lb.append( ids[i] );
				lb.append(" ");
			}
			lb.append("]");
			mServerTrace.trace( this + ".fetchNodeNames(" + lb.toString() + ", " 
					+ anyObject + ")" );
		}

		int
			i,
			nToFetch = ids.length;
		GlobalName[]
			nodeNames = new GlobalName[nToFetch];
		for( i = nToFetch-1; 0 <= i; --i )
		{
		    int
		      id = ids[i];
		    Node
		      n = db.get( id );
		    if( null == n
			||  (n.id != 0 && n.lastMod <= 0) )
			{
				if( mServerTrace.on )
					mServerTrace.trace( "node " + id + " not found" );
				throw new NodeNotFoundException(new GlobalName(Integer.toString(id)));
			}
		    nodeNames[i] = db.idToGlobalName( getInstanceName(), n );
		    try
		    {	
				if (!authorizeNode( n, anyObject, "|Read"))
				{
					if( mServerTrace.on  )
						mServerTrace.trace( this + " gets permission denied for some "
							  + "nodes, throwing exception" );
					throw new RepoSecurityNotAuthorizeException("permission denied");
				}
		    }
		    catch( RepoSecurityNotAuthorizeException rsnae )
		    {
				if( mServerTrace.on  )
					mServerTrace.trace( this + " node id : " + String.valueOf( id ) + 
						      " is not allowed to be fetched by this user : "
						      + rsnae.getClass().getName() + " : " + rsnae.getMessage() );
				// well known marker name for nodes the user may not see
				nodeNames[i] = new GlobalName("|NodeUnAuthorizedTosee");
		    }
		}
	    return nodeNames;
	}

	/**
	 * Returns the single label of each node, hiding unreadable nodes and their descendants that
	 * follow them with the marker |NodeUnAuthorizedTosee.
	 */
	@Override
	public String[]
	fetchIndividualNodeNames( int[] ids, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on  )
		{
			if( mServerTrace.on )
			{
				StringBuffer lb = new StringBuffer();
				lb.append("[ ");
				for(int i=0; i<ids.length; i++)
				{
					lb.append( ids[i] );
					lb.append(" ");
				}
				lb.append("]");
				mServerTrace.trace( this + ".fetchIndividualNodeNames(" + lb.toString() + ", " 
						+ anyObject + ")" );
			}
		}

		int
			i,
			nToFetch = ids.length;
		String[]
			nodeNames = new String[nToFetch];
		Node[]
			authNodes = new Node[nToFetch];

		// sort the ids first, so that we go for parents first
		for(i=0; i < nToFetch-1; i++)
		{
			// Bubble sort in place: the caller's ids array is reordered, and the returned names
			// follow the sorted order, not the order passed in.
			for(int j=0; j < nToFetch-1-i; j++)
			{
				if(ids[j+1] < ids[j])
				{
					int temp = ids[j];
					ids[j] = ids[j+1];
					ids[j+1] = temp;
				}
			}
		}
		
		for( i = nToFetch-1; 0 <= i; --i )
		{
		    int
		      id = ids[i];
		    Node
		      n = db.get( id );
		    if( null == n
			||  (n.id != 0 && n.lastMod <= 0) )
			{
				mServerTrace.trace( "node " + id + " not found" );
				throw new NodeNotFoundException(new GlobalName(Integer.toString(id)));
			}
		    nodeNames[i] = n.name;
		    authNodes[i] = n;
		    try
		    {
		    	if (!authorizeNode( n, anyObject , "|Read"))
				{
					if( mServerTrace.on  )
						mServerTrace.trace( this + " gets permission denied for some "
					 			                + "nodes, throwing exception" );
					throw new RepoSecurityNotAuthorizeException("permission denied");
				}
		    }
			catch( RepoSecurityNotAuthorizeException rsnae )
			{
		    	if( mServerTrace.on )
		    		mServerTrace.trace( this + " node id : " + String.valueOf( ids[i] ) +
		    				" is not allowed to be fetched by this user : " +
		    				rsnae.getClass().getName() + " : " + rsnae.getMessage() );
		    	nodeNames[i] = "|NodeUnAuthorizedTosee";
		    }
		}
		
		// children of hidden nodes are hidden too
		for( i = 0; i < nodeNames.length; i++ )
		{
			// Comparing with == works because each marker assignment uses the same literal, and
			// Java interns identical literals. Example: with ids {-1, 4} and node 4 inside
			// directory -1, hiding -1 hides 4 as well. Hiding spreads down a chain only when each
			// parent sorts before its child.
			if( nodeNames[i] == "|NodeUnAuthorizedTosee" )
			{
				for( int j = i+1; j < nodeNames.length; j++ )
				{
					if( ( authNodes[j].parentId == authNodes[i].id ) )
					{
						nodeNames[j] = "|NodeUnAuthorizedTosee";
					}
				}
			}
		}
		
		authNodes = null;
		return nodeNames;
	}
	
	@Override
	public Node 
	fetchNode( GlobalName name, boolean rules, Object anyObject )
	throws RepoException
	{
		return fetchNode( name, rules, false, anyObject );
	}
	
	/**
	 * Looks up name and, when both substitute and rules are set, replaces the node with
	 * db.getSubstituted of its id. A node with lastMod above 0 is returned if readable, while an
	 * unreadable one throws RepoSecurityNotAuthorizeException instead of becoming a marker;
	 * anything else throws NodeNotFoundException.
	 */
	public Node fetchNode( GlobalName name, boolean rules, boolean substitute, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".fetchNode(" + name + "," + rules + "," + substitute + ")" );

		Node
			n = db.get( name );

		if( substitute && rules && (null != n) )
			n = db.getSubstituted( n.id );

		if( null != n
		&&  n.lastMod > 0 )
		{
			if( mServerTrace.on )
				mServerTrace.trace( "node " + name + " was found" );
			
			try
			{	
				if (!authorizeNode( n, anyObject, "|Read"))
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + " gets permission denied for node " + name 
									+ ", throwing exception" );
					throw new RepoSecurityNotAuthorizeException("permission denied");
				}
			}
			catch( RepoSecurityNotAuthorizeException rsnae )
			{
				if( mServerTrace.on )
					mServerTrace.trace( this + " node : " + name + " is not allowed "
							+ "to be fetched by this user : "
							+ rsnae.getClass().getName() + " : " + rsnae.getMessage() );
				
				throw rsnae;
			}
			
			return n;
		}
		else
		{
			if( mServerTrace.on )
				mServerTrace.trace( "node " + name + " not found" );
			throw new NodeNotFoundException( name );
		}
	}

	/**
	 * Returns the node followed by its ancestors, nearest first, stopping before root. Example:
	 * node 5 in directory -2 in directory -1 gives {5, -2, -1}. Each node read, root included,
	 * must be readable, or the whole call throws.
	 */
	@Override
	public Node[] 
	fetchNodeAndParents( int id, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".fetchNodeAndParents(" + id + ")" );

		Node
			n = db.get( id );
		if( null != n
		&&  n.lastMod > 0 )
		{
			if( mServerTrace.on )
				mServerTrace.trace( "node " + id + " was found" );
			
			if (!authorizeNode( n, anyObject, "|Read"))
			{
				if( mServerTrace.on )
					mServerTrace.trace( this + " gets permission denied for node " 
							+ n.name + ", throwing exception" );
				throw new RepoSecurityNotAuthorizeException("permission denied");
			}
			
			Vector
				v = new Vector();

			synchronized( db )
			{
				for( int i = 0; null != n && n.id != 0; ++i )
				{
					v.add( n );
					// The parent is checked before the loop test, so when it is root its
					// authorization is checked even though root is not added.
					n = db.get( n.parentId );
					if( null != n )
					{
						try
						{
							if ( !authorizeNode( n, anyObject, "|Read" ) )
								throw new RepoSecurityNotAuthorizeException("permission denied");
						}
						catch( RepoSecurityNotAuthorizeException rsnae )
						{	
							if( mServerTrace.on )
								mServerTrace.trace( this + " Cannot fetch one of nodes in the path id : "
										+ n.id + " is not allowed to be fetched by this user : "
										+ rsnae.getClass().getName() + " : " + rsnae.getMessage() );
							throw new RepoSecurityNotAuthorizeException(
									"Cannot fetch one of ancestral nodes in the path :" + rsnae.getMessage() );
						}
					}
				}
			}
			Node[]
				nodes = new Node[v.size()];
			v.copyInto( nodes );
			if( mServerTrace.on )
				mServerTrace.trace( "return " + nodes.length + " nodes" );
			return nodes;
		}
		else
		{
			if( mServerTrace.on )
				mServerTrace.trace( "node " + id + " not found" );
			throw new NodeNotFoundException( new GlobalName( "Node: " + id ) );
		}
	}

	/**
	 * Same walk as the id form, but starting from a name and stopping after enclosingNodes
	 * entries. Example: enclosingNodes 2 returns the node and its parent.
	 */
	@Override
	public Node[] 
	fetchNodeAndParents( GlobalName name, int enclosingNodes, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".fetchNodeAndParents(" + name + "," + enclosingNodes + ")" );

		Node
			n = db.get( name );
		if( null != n
		&&  n.lastMod > 0 )
		{
			if( mServerTrace.on )
				mServerTrace.trace( "node " + name + " was found" );
			
			if (!authorizeNode( n, anyObject, "|Read"))
			{
				if( mServerTrace.on )
					mServerTrace.trace( this + " gets permission denied for node " 
							+ name.toString() + ", throwing exception" );
				throw new RepoSecurityNotAuthorizeException("permission denied");
			}
			
			// A value of 0 or less therefore means no limit in practice.
			if( enclosingNodes <= 0 )
				enclosingNodes = 100000;  // loop also stops at the root
			Vector
				v = new Vector();

			synchronized( db )
			{
				for( int i = 0; i < enclosingNodes && null != n && n.id != 0; ++i )
				{
					v.add( n );
					n = db.get( n.parentId );
					if( null != n )
					{
						try
						{
							if ( !authorizeNode( n, anyObject, "|Read" ) )
								throw new RepoSecurityNotAuthorizeException("permission denied");
						}
						catch( RepoSecurityNotAuthorizeException rsnae )
						{	
							if( mServerTrace.on )
								mServerTrace.trace( this + " Cannot fetch one of nodes in the path : "
										+ name + " is not allowed to be fetched by this user : "
										+ rsnae.getClass().getName() + " : " + rsnae.getMessage() );
							throw new RepoSecurityNotAuthorizeException(
									"Cannot fetch one of ancestral nodes in the path :" + rsnae.getMessage() );
						}
					}
				}
			}
			Node[]
				nodes = new Node[v.size()];
			v.copyInto( nodes );
			return nodes;
		}
		else
		{
			if( mServerTrace.on )
				mServerTrace.trace( "node " + name + " not found" );
			throw new NodeNotFoundException(name);
		}
	}

	@Override
	public Node[]
	fetchNodes( GlobalName names[], boolean rules, boolean allowMissing, Object anyObject )
	throws RepoException
	{
		return fetchNodes( names, rules, false, allowMissing, anyObject );
	}

	/**
	 * Looks up each name. Without allowMissing, a missing or uncommitted node throws; with it,
	 * such a slot becomes null. With security on, unreadable slots become Node.unAuthNode, every
	 * non-null slot is stamped with anyObject, and readable objects without data go through
	 * fetchNodeData.
	 */
	public Node[]
	fetchNodes( GlobalName names[], boolean rules, boolean substitute, boolean allowMissing, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".fetchNodes with " + names.length + " names." );
		Node[]
			nodes = new Node[names.length];

		for( int i = 0; i < names.length; ++i )
		{
			nodes[i] = db.get( names[i] );

			if( rules && substitute && (null != nodes[i]) )
				nodes[i] = db.getSubstituted( nodes[i].id );

			if( !allowMissing
				&& (nodes[i] == null || nodes[i].lastMod == 0 ) )
			{
				if( mServerTrace.on )
					mServerTrace.trace( this + " node " + names[i].toString() 
							+ " not found, throwing exception" );
				throw new NodeNotFoundException(names[names.length - 1]);
			}
			if( allowMissing
				&& nodes[i] != null
				&& nodes[i].lastMod == 0 )
			{
				nodes[i] = null;
			}
		}

		if (securityContext != null)
		{
			int cnt = nodes.length;
			for ( int i = 0; i < cnt ; i++ )
			{
				if( nodes[i] == null )
					continue;

				try 
				{
					if( !authorizeNode( nodes[i], anyObject, "|Read" ) )
						throw new RepoSecurityNotAuthorizeException("permission denied");
				}
				catch( RepoSecurityNotAuthorizeException rsnae )
				{	
					if( mServerTrace.on )
						mServerTrace.trace( this + " Cannot read nodes : " + names[i]
								 + " is not allowed to be fetched by this user : "
								 + rsnae.getClass().getName() + " : " + rsnae.getMessage() );
					nodes[i] = Node.unAuthNode;
				}
				
				nodes[i].auth = anyObject;
				
				if( nodes[i] != Node.unAuthNode && !nodes[i].isDir() && null == nodes[i].data )
				  nodes[i] = fetchNodeData( nodes[i] );
			}
		}
		return nodes;
	}

	@Override
	public List
	fetchMissingChildren( int parentId, int notMissingIds[], boolean fetchNodeRules, Object anyObject )
	throws RepoException
	{
		return fetchMissingChildren( parentId, notMissingIds, fetchNodeRules, false, anyObject );
	}

	/**
	 * Returns the immediate children of parentId as a list mixing two kinds of entry: an Integer
	 * id for each child listed in notMissingIds, which the caller already has, and a node, or
	 * Node.unAuthNode, for each other child. Example: children 4, 6 and 9 with notMissingIds {6}
	 * give [node 4, Integer 6, node 9]. No children gives an empty list.
	 */
	public List
	fetchMissingChildren( int parentId, int notMissingIds[], boolean fetchNodeRules, boolean substitute, Object anyObject  )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".fetchMissingChildren, not missing: " + notMissingIds.length );
		List
			results = new ArrayList();

		Node[]
		  immed = db.collectImmediateChildren( parentId, true );
		
		if( immed == null )
			return results;
			
		if( mServerTrace.on )
			mServerTrace.trace( this + ".fetchMissingChildren, immed children:  " + immed.length );
		if( null != notMissingIds )
		{
			for( int ni = 0; ni < immed.length; ++ni )
			{
				int
					k;
				// Linear search from the end; k ends at -1 when the child is not listed.
				for( k = notMissingIds.length - 1; 0 <= k; --k )
				{
					if( notMissingIds[k] == immed[ni].id )
						break;
				}
				if( 0 <= k )
				{
					// the client already has this node, send only its id
					results.add( new Integer( immed[ni].id ) );
					continue;
				}
				try
				{	
					if( !authorizeNode( immed[ni], anyObject, "|Read" ) )
						throw new RepoSecurityNotAuthorizeException("permission denied");
					// Data is loaded only for children actually sent and only when rules are
					// requested; substitute switches to db.getSubstituted first.
					if( fetchNodeRules )
					{
						if( substitute && (null != immed[ni]) )
							immed[ni] = db.getSubstituted( immed[ni].id );
						if( null == immed[ni].data 
								|| immed[ni].data.getCount() == 0 )
						{
							immed[ni] = fetchNodeData( immed[ni] );
						}
					}
				}
				catch( RepoSecurityNotAuthorizeException rsnae )
				{	
					if( mServerTrace.on )
						mServerTrace.trace( this + " Cannot read node id : " 
								+ ( immed[ni] == null ? "null" : String.valueOf( immed[ni].id ) ) 
								+ " is not allowed to be fetched by this user : "
								 + rsnae.getClass().getName() + " : " + rsnae.getMessage() );
					immed[ni] = Node.unAuthNode;
				}
				
				results.add( immed[ni] );
			}
		}
		else
		{
			for( int ni = 0; ni < immed.length; ++ni )
			{
				try  
				{
					if( !authorizeNode( immed[ni], anyObject, "|Read" ) )
						throw new RepoSecurityNotAuthorizeException("permission denied");
					if( fetchNodeRules )
					{
						if( substitute && (null != immed[ni]) )
							immed[ni] = db.getSubstituted( immed[ni].id );
						if( null == immed[ni].data 
								|| immed[ni].data.getCount() == 0 )
						{
							immed[ni] = fetchNodeData( immed[ni] );
						}
					}
				}
				catch( RepoSecurityNotAuthorizeException rsnae )
				{	
					if( mServerTrace.on )
						mServerTrace.trace( this + " Cannot read node id : " 
								+ ( immed[ni] == null ? "null" : String.valueOf( immed[ni].id ) )
								+ " is not allowed to be fetched by this user : "
								+ rsnae.getClass().getName() + " : " + rsnae.getMessage() );
					immed[ni] = Node.unAuthNode;
				}
				results.add( immed[ni] );     
			}
		}
		
		if( mServerTrace.on )
			mServerTrace.trace( this + ".fetchMissingChildren, returning:  " + results.size() );		                               
		
		return results;
	}
	
	/**
	 * Returns the ancestors that db.collectMissingParents reports the caller lacks; one unreadable
	 * ancestor fails the whole call, and a null result is passed through.
	 */
	@Override
	public Node[]
	fetchMissingParents( int missingIds[], int excludedIds[], Object anyObject  )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".fetchMissingParents" );
		Node[]
			missing = db.collectMissingParents( missingIds, excludedIds );
              	
		if( missing != null )
		{
			for( int i = 0; i < missing.length; ++i )
			{
				try
				{
					if( !authorizeNode( missing[i], anyObject, "|Read" ) )
						throw new RepoSecurityNotAuthorizeException("permission denied");
				}
				catch( RepoSecurityNotAuthorizeException rsnae )
				{	
					if( mServerTrace.on )
						mServerTrace.trace( this + " Cannot read node id : " 
								+ ( missing[i] == null ? "null" : String.valueOf( missing[i].id ) ) 
								+ " is not allowed to be fetched by this user : "
								+ rsnae.getClass().getName() + " : " + rsnae.getMessage() );
					missing[i] = Node.unAuthNode;
					throw new RepoSecurityNotAuthorizeException( 
							"Cannot fetch one of ancestral nodes in the path :" + rsnae.getMessage() );
				}
			}
		}
		return missing;
	}

	@Override
	public CommitInfo 
	commit( CommitData cData, boolean reSkel, Object anyObject )
	throws RepoException
	{
		return commit( cData, reSkel, anyObject, true );
	}

	public CommitInfo
	commit( CommitData cData, boolean reSkel, Object anyObject, boolean reSkelWhileLocked )
	throws RepoException
	{
		// The steps run in a fixed order: reject during shutdown or another commit, set commitLock
		// inside both monitors, check the instance lock, the user and admin rights for ACL
		// changes, and check that each touched node and variable is locked by the user. The
		// changes are then logged and applied, the client's need for a full skeleton is decided,
		// the secondary and security caches are updated, and history and listeners are told. With
		// reSkelWhileLocked false only the cache is updated and the commit count is left as it
		// was.
		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		
		if( commitLock )          // lock out if commit in progress
			throw new RepoDoingCommitException();

		RepoLog.verbose("Instance "+getInstanceName());
		RepoLog.verbose("Doing commit #" + cData.getVersion() + ", for user " + cData.getUser() );
		if( mServerTrace.on )
			mServerTrace.trace( this + ".commit(" + cData + ", " + String.valueOf( reSkel ) + ")" );

		CommitInfo
			ci = null;
		Node[]
			newSkel = null;
		long
			timestamp = 0;

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				try
				{
					// Set inside both monitors and cleared in the finally block, so a failure
					// below still lets other callers proceed.
					commitLock = true;
					
					// In this method only the persistent path checks the instance lock.
					if (reSkelWhileLocked)
					{
						checkInstanceLock();
					}
					
					validateClientID( cData.user );
					
					// ACL changes need an administrator: an AuthenticationStatement must pass
					// isThisAdmin, a MemoryAuthenticationToken is accepted as it is, and any other
					// object is refused.
					if( securityContext != null
					    && (cData.aclAdded != null || cData.aclDeleted != null) )
					{
						if( anyObject instanceof AuthenticationStatement )
						{
							if( !((RepoSecure)securityContext).isThisAdmin(
								"tibcr@" + getInstanceOwner() + "@" + getInstanceName(),
								(AuthenticationStatement)anyObject ))
								throw new RepoSecurityNotAuthorizeException("Only amin can manage the security rules");
						}
						else if( !( anyObject instanceof MemoryAuthenticationToken ) )
							throw new RepoSecurityNotAuthorizeException("Only amin can manage the security rules");
					}

					// lock check
					checkNodesLockedBy( cData.added, cData.user );
					// Each check throws ClientResetException when an item is missing or locked by
					// someone other than the user; a dead locker is rolled back and accepted. A
					// repeated commit of nodes that were already released is rejected this way.
					checkNodesLockedBy( cData.modified, cData.user );
					checkIdsLockedBy( cData.deleted, cData.user );
					checkGlobalVarsLockedBy( cData.modVars, cData.user );
					checkRemovedGlobalVarsLockedBy( cData.remVars, cData.user );

					// The audit lines go to RepoLog before anything is applied, so a commit that
					// fails later can still appear there.
					if( null != cData.added )
					{
						for( int i = 0; i < cData.added.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cData.user + "\t" + "Created" + "\t" );
							if( cData.added[i] != null)
							{
								b.append("\t");
								b.append("id=");
								b.append(cData.added[i].id);
								b.append("\t");
							}
							b.append( db.formPathString( cData.added[i] ) );
							RepoLog.verbose( b.toString() );
						}
					}
					if( null != cData.modified )
					{
						for( int i = 0; i < cData.modified.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cData.user + "\t" + "Updated" + "\t" );
							if( cData.modified[i] != null)
							{
							    b.append("\t");
							    b.append("id=");
							    b.append(cData.modified[i].id);
							    b.append("\t");
							}
							b.append( db.formPathString( cData.modified[i] ) );
							RepoLog.verbose( b.toString() );
						}
					}
					if( null != cData.deleted )
					{
						for( int i = 0; i < cData.deleted.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cData.user + "\t" + "Deleted" + "\t" );
							Node n = db.get( cData.deleted[i] );
							if( null != n )
							{
	   						    b.append("\t");
							    b.append("id=");
							    b.append( n.id );
							    b.append("\t");
								b.append( db.formPathString( n ) );
								RepoLog.verbose( b.toString() );
							}
						}
					}
					if( null != cData.origNames )
					{
						for( int i = 0; i < cData.origNames.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cData.user + "\t" + "Renamed" + "\t" );
							b.append( cData.origNames[i] );
							RepoLog.verbose( b.toString() );
						}
					}
					if( null != cData.modVars )
					{
						for( int i = 0; i < cData.modVars.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cData.user + "\t" + "SetGV" + "\t" );
							b.append( cData.modVars[i] );
							RepoLog.verbose( b.toString() );
						}
					}
					if( null != cData.remVars )
					{
						for( int i = 0; i < cData.remVars.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cData.user + "\t" + "DeleteGV" + "\t" );
							b.append( cData.remVars[i] );
							RepoLog.verbose( b.toString() );
						}
					}

					// db2 is first brought in step with db1 so that the change applies to current
					// state.
					if( null != db2 )
						db2.syncCache( db1 );
					// Computed before the change is applied, while the never-committed deleted
					// nodes still exist, and used to leave them out of the listener notification.
					int
						deleted_children[] = getNewlyCreated( cData.deleted );
					
					if( reSkelWhileLocked )
					{
						timestamp = commitPersistentStore( cData, anyObject, reSkel );
					}
					else
					{
						SecurityRollbackInfo
							rollbackInfo = null;
						if (getSecurityContext() != null)
							rollbackInfo = new SecurityRollbackInfo();
						
						// commitCache raises commitCnt; the decrement restores it because this
						// path does not count as a new commit.
						timestamp = commitCache( cData, reSkel, rollbackInfo );
						
						--commitCnt;
					}
					// Example: a client at version 7 expects the count to reach 8. If it reads 8
					// the client gets an empty skeleton; if it reads 9, another commit happened in
					// between and the full skeleton is sent so the client can resynchronize. With
					// security on, fetchSkeleton refuses and an empty skeleton is sent instead.
					if( commitCnt != cData.version + 1 )
					{
						if( mServerTrace.on )
							mServerTrace.trace( this + " client's commit number " 
								+ cData.version + " is out of step with desired " + commitCnt 
								+ ", returning skeleton" );
					    try	{
					    	newSkel = fetchSkeleton().getNodes();
					    }catch (RepoSecurityException e){
					    	// a secured skeleton is not sent to the client
					    	mServerTrace.trace( this + " client's commit number " 
								+ cData.version + " is out of step with desired " + commitCnt 
								+ ", returning skeleton : but because security we sent empty skeleton : "+
								e.getMessage() );
							newSkel = new Node[0];
					    }
					}
					else
					{
						newSkel = new Node[0];
					}

					// With a secondary cache, the same change is replayed into db1 with the same
					// timestamp; with security on, the security cache is then rebuilt from db1
					// while its monitor is held.
					if( securityContext == null )
					{
						if( null != db2 )
							timestamp = commitCache( cData, reSkel, timestamp, db1 );
					}
					else
					{
						if( null != db2 )
						{
						    synchronized( db1 )
						    {
						        timestamp = commitCache( cData, reSkel, timestamp, db1 );
						    
						        ((RepoSecure)securityContext).reConstructSecurityCache( 
						                "tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
						                cData.getUser().intern(), db1 );            
						    }
						}
						else
						{
						    synchronized( db1 )
						    {
						        ((RepoSecure)securityContext).reConstructSecurityCache( 
						             "tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
								     cData.getUser().intern(), db1 );
						    }
						}
					}
					// Listeners and history get a rebuilt CommitData that holds the nodes as they
					// are now cached, not the client's copies.
					CommitData
						clientCd = constructCommitDataForCommitNotification( cData, deleted_children );
					
					// A history failure is only logged as a warning; the commit itself has already
					// been applied.
					if( mCommitHistoryAccessor != null )
					{
					    try
					    {
							mCommitHistoryAccessor.setNewCommitData( clientCd );
					    }
					    catch( Exception e )
					    {
					    	RepoLog.warning( RepoMessageBundle.getMessage("AEREPO-200060", 
								String.valueOf( cData.getVersion() ), this.getInstanceName(), e.getMessage()  ) );
					    }
					}
					commitNotify( clientCd );
				}
				finally
				{
					commitLock = false;
				}
			} // commitMutex
		} // db

		// Example: 6 added plus 5 modified makes 11, above the limit of 10, so a collection is
		// requested.
		if( 10 < ( (cData.added == null? 0: cData.added.length)
				 + (cData.modified == null? 0: cData.modified.length)
				 + (cData.deleted == null? 0: cData.deleted.length) ) )
		  // large commits leave a lot of garbage behind
		  System.gc();
		// commitCnt is read after the monitors are released.
		ci = new CommitInfo( commitCnt, timestamp, newSkel );
		return ci;
	}

	/**
	 * Brings this instance's commit number up to ccNum by applying the
	 * commit data obtained from syncCommitData.
	 */
	public void
	tryToSyncCommitNumber( int ccNum, SyncCommitData syncCommitData, boolean info )
	throws RepoException
	{
		// Pulls commit data from syncCommitData and applies it so that commitCnt ends equal to the
		// pack's end number, cdTo. A pack starting at 0 holds the whole repository, so the caches
		// are cleared and refilled; otherwise the pack holds the commits since the local count and
		// is applied on top. With info set the persistent store is written and the instance lock
		// checked; otherwise only the caches change.
		RepoLog.verbose( "Try to synchronize commit # " + ccNum );
		
		// Cheap unsynchronized exit; the test is repeated inside the monitors because another
		// thread may have synchronized in the meantime.
		if( commitCnt == ccNum )
			return;

		if( shutdownLock )
			throw new RepoUnderShuttingDownException( "Instance is under being shut down" );
		
		synchronized( db )
		{
			synchronized( commitMutex )
			{			
				try
				{
					commitLock = true;
					
					if(commitCnt == ccNum){
						return;
					}
					
					if(syncCommitData == null){
						throw new OperationFailedException("Can not find valid SyncCommitData");
					}
					
					if(info)
						checkInstanceLock();
					
					AuthenticationStatement
						auth = null;
					if( securityContext == null )
					{
						auth = null;
					}
					else
					{
						auth = ((RepoSecure)securityContext).getServerAdminAuth();
					}

					// Example: a local count of 5 with ccNum 9 requests data from 5, while a local
					// count of 12 with ccNum 9 requests from 0, the full data.
					int	startCommitNumForRequst = (commitCnt <= ccNum) ? commitCnt : 0;
					
					CommitDataPack pack = syncCommitData.getFollowingCommitData( getInstanceName(), 
													startCommitNumForRequst, auth );
					int cdFrom = pack.mCommitNumFrom;
					int cdTo = pack.mCommitNumTo;
					CommitData cd = pack.mCommitData;
					
					int currentCommitNum = commitCnt;

					if( null != cd.added )
					{
						for( int i = 0; i < cd.added.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cd.user + "\t" + "Created" + "\t" );
							b.append( db.formPathString( cd.added[i] ) );
							RepoLog.verbose( b.toString() );
						}
					}
					if( null != cd.modified )
					{
						for( int i = 0; i < cd.modified.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cd.user + "\t" + "Updated" + "\t" );
							b.append( db.formPathString( cd.modified[i] ) );
							RepoLog.verbose( b.toString() );
						}
					}
					if( null != cd.deleted )
					{
						for( int i = 0; i < cd.deleted.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cd.user + "\t" + "Deleted" + "\t" );
							Node n = db.get( cd.deleted[i] );
							if( null != n )
							{
								b.append( db.formPathString( n ) );
								RepoLog.verbose( b.toString() );
							}
						}
					}
					if( null != cd.origNames )
					{
						for( int i = 0; i < cd.origNames.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cd.user + "\t" + "Renamed" + "\t" );
							b.append( cd.origNames[i] );
							RepoLog.verbose( b.toString() );
						}
					}
					if( null != cd.remVars )
					{
						for( int i = 0; i < cd.remVars.length; ++i )
						{
							StringBuffer
								b = new StringBuffer( cd.user + "\t" + "DeleteGV" + "\t" );
							b.append( cd.remVars[i] );
							RepoLog.verbose( b.toString() );
						}
					}
					
					// ACL changes are dropped from the incoming data; with security on, the
					// security state is reloaded below through readPolicyDomain.
					cd.setDeletedACL( null );
					cd.setAddedACL( null );
					
					// the data is committed as version N - 1 to avoid a duplicate commit number
					cd.version--;
					
					// Full data: the target caches are cleared before the data is committed, so
					// the result reflects the pack alone.
					if(cdFrom == 0){
						
						if(db2 != null){
							db2.clear();
							
							long timestamp;
							if(info){
								if(mServerTrace.on)
									mServerTrace.trace( "commit cData #1" );
								timestamp = commitPersistentStore( cd, auth, false );
							}else{
								SecurityRollbackInfo
									rollbackInfo = null;
								if (getSecurityContext() != null)
									rollbackInfo = new SecurityRollbackInfo();
								
								if(mServerTrace.on)
									mServerTrace.trace( "commit cData #2" );
								timestamp = commitCache( cd, false, rollbackInfo );
							}
							
							if( securityContext == null)
							{
								synchronized( db1 )
								{
									db1.clear();
									if(mServerTrace.on)
										mServerTrace.trace( "commit cache when security context is null" );
									commitCache( cd, false, timestamp, db1 );
									
									// The count is set outright to the pack's end, whatever the
									// commit calls did to it.
									commitCnt = cdTo;
								}
							}
							else
							{
								if(mServerTrace.on)
									mServerTrace.trace( "before readPolicyDomain for: " + getInstanceName() );
								((RepoSecure)securityContext).readPolicyDomain(
										"tibcr@" + getInstanceOwner() + "@" + getInstanceName() );
								synchronized( db1 )
								{
									db1.clear();
									if(mServerTrace.on)
										mServerTrace.trace( "commit cache when security context not null" );
									commitCache( cd, false, timestamp, db1 );
									
									commitCnt = cdTo;
									
									if(mServerTrace.on)
										mServerTrace.trace( "before reConstructSecurityCache for: " + getInstanceName() );								
									((RepoSecure)securityContext).reConstructSecurityCache( 
											"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
											cd.getUser().intern(), db1 );
									
									if(mServerTrace.on)
										mServerTrace.trace( "after reConstructSecurityCache for: " + getInstanceName() );
								}
							}						
						}else{
							synchronized( db1 ){
								db1.clear();
								
								if(info){
									if(mServerTrace.on)
										mServerTrace.trace( "commit cData #3" );
									commitPersistentStore( cd, auth, false );
								}else{
									if(mServerTrace.on)
										mServerTrace.trace( "commit cData #4" );
									SecurityRollbackInfo
										rollbackInfo = null;
									if (getSecurityContext() != null)
										rollbackInfo = new SecurityRollbackInfo();
									commitCache( cd, false, rollbackInfo );
									
									--commitCnt;
								}
								
								commitCnt = cdTo;
								
								if(securityContext != null){
									if(mServerTrace.on)
										mServerTrace.trace( "before readPolicyDomain (1 thread) for: " + getInstanceName() );
										
									((RepoSecure)securityContext).readPolicyDomain(
											"tibcr@" + getInstanceOwner() + "@" + getInstanceName() );

									if(mServerTrace.on)
										mServerTrace.trace( "before reConstructSecurityCache (1 thread) for: " + getInstanceName() );
									
									((RepoSecure)securityContext).reConstructSecurityCache( 
											"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
											cd.getUser().intern(), db1 );

									if(mServerTrace.on)
										mServerTrace.trace( "after reConstructSecurityCache (1 thread) for: " + getInstanceName() );								
								}							
							}
						}						
					}else{
						// Incremental data: applied on top of the current caches, like an ordinary
						// commit.
						if(db2 != null)
							db2.syncCache( db1 );
						
						long timestamp;
						if(info){
							timestamp = commitPersistentStore( cd, auth, false );
						}else{
							SecurityRollbackInfo
								rollbackInfo = null;
							if (getSecurityContext() != null)
								rollbackInfo = new SecurityRollbackInfo();
							timestamp = commitCache( cd, false, rollbackInfo );
							
							--commitCnt;
						}
						
						if(securityContext == null){
							if(db2 != null)
								commitCache( cd, false, timestamp, db1 );
							
							commitCnt = cdTo;
						}else if(db2 != null){
							((RepoSecure)securityContext).readPolicyDomain(
									"tibcr@" + getInstanceOwner() + "@" + getInstanceName() );

							synchronized(db1){
								if(mServerTrace.on)
									mServerTrace.trace( "before commitCache for: " + getInstanceName() );
								commitCache( cd, false, timestamp, db1 );
								
								commitCnt = cdTo;
								((RepoSecure)securityContext).reConstructSecurityCache( 
										"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
										cd.getUser().intern(), db1 );
							}
						}else{				
							if(mServerTrace.on)
								mServerTrace.trace( "before readPolicyDomain (1 thread) for: " + getInstanceName() );
								
							((RepoSecure)securityContext).readPolicyDomain(
									"tibcr@" + getInstanceOwner() + "@" + getInstanceName() );							

							synchronized( db1 ){
								commitCnt = cdTo;	
							
								if(mServerTrace.on)
									mServerTrace.trace( "before reConstructSecurityCache (1 thread) for: " + getInstanceName() );								
								
								((RepoSecure)securityContext).reConstructSecurityCache( 
										"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
										cd.getUser().intern(), db1 );
							}
						}
					}
			
					// A mismatch between the resulting count and the pack's end fails the
					// synchronization; commitLock is still cleared by the finally block.
					if(commitCnt != cdTo){
						RepoLog.verbose( "While synchronizing commit data, commitCnt " 
								+ commitCnt + " is different from expected number " + cdTo );
						RepoLog.verbose( "While synchronizing commit data, start=" 
								+ cdFrom + " : end=" + cdTo + " : originalCommitCnt=" + currentCommitNum );
						throw new RepoException("commitCnt " + commitCnt 
								+ " is different from expected number " + cdTo);
					}
				}
				finally
				{
					commitLock = false;
				}
			}
		}

		// After the monitors are released, the new count is published in the shared ServerBridge
		// field, and threads waiting on the previous Integer object are woken. notify wakes one
		// waiter here, and notifyAll wakes all of them for the admin domain below.
		if (ServerBridge.authServerCommitCnt != null
				&& memoryClientBridge != null
				&& memoryClientBridge.isAuthDomainInstance())
		{
			synchronized (ServerBridge.authServerCommitCnt)
			{
				Integer old = ServerBridge.authServerCommitCnt;
				ServerBridge.authServerCommitCnt = new Integer(commitCnt);
				old.notify();
			}
		}

		if (ServerBridge.sysServerCommitCnt != null
				&& memoryClientBridge != null
				&& memoryClientBridge.isAdminDomainInstance())
		{
			synchronized (ServerBridge.sysServerCommitCnt)
			{
				Integer old = ServerBridge.sysServerCommitCnt;
				ServerBridge.sysServerCommitCnt = new Integer(commitCnt);
				old.notifyAll();
			}
		}
	}

	/**
	 * Returns the commit data following the given commit number: the merged
	 * commit data when the history has it, otherwise the whole repository
	 * data.  Returns null when the given commit number is not older than
	 * the current one.
	 */
	public CommitDataPack
	getFollowingCommitData( int ccNum )
	throws RepoException
	{		
		// Example: with ccNum 4 and a count of 7, the history is asked for merged data from commit
		// 5 on, packed with since 4. Without history the whole repository is returned, packed as
		// (0, 7).
		CommitData
			returnedCommitData = null;

		int currentCommitCnt = commitCnt;

		if(currentCommitCnt <= ccNum){
			RepoLog.verbose("Current commit number " + currentCommitCnt +  
					" is older than requested commit number " + ccNum );
			return null;
		}

		try
		{
			returnedCommitData = mCommitHistoryAccessor.getMergedCommitData( ccNum + 1 );
		}
		catch( RepoException re )
		{
			RepoLog.verbose( "An Exception is thrown while getting merged commit data from commit number " + 
					ccNum + " : " + re.getMessage() );
			returnedCommitData = null;
		}
		
		int since = ccNum;
		
		if(returnedCommitData == null){
			RepoLog.verbose("Can not get merged commit data from commit number " + 
					ccNum + ", So we will pass whole data in the master server.");

			// since 0 tells the receiver to clear its caches and load everything.
			since = 0;
			
			currentCommitCnt = commitCnt;
			
			// The whole-repository data is built once and reused while its version is not older
			// than the current count.
			if(cachedCommitData != null && 
					cachedCommitData.getVersion() >= currentCommitCnt){
				returnedCommitData = cachedCommitData;
			}else{
				synchronized( db1 ){
					returnedCommitData = db1.getCurrentPersistentCommitData( "userNameForSync" );
					
					// The version is stamped with commitCnt read inside the db1 monitor.
					returnedCommitData.setVersion(commitCnt);
					
					cachedCommitData = returnedCommitData;
				}				
			}			
		}
		
		// preload node data here
		fillInNodeData(returnedCommitData);
		
		CommitDataPack packData = 
				new CommitDataPack( since, 
					returnedCommitData.getVersion(), returnedCommitData );
		
		return packData;
	}

	// checks that the committed nodes are still locked by the committing user
	// (or by a dead client, which is rolled back).
	private void
	checkNodesLockedBy( Node[] lockedByUs, String user )
	throws ClientResetException, RepoDoingCommitException
	{
		// For each node the client sends, the cached node passes when it is locked by user,
		// compared by reference after interning, or by a dead client, which is rolled back; an
		// unlocked cached node with a negative id also passes. A node missing from the cache, an
		// unlocked one with a non-negative id, or one locked by a live other client throws
		// ClientResetException.
		user = user.intern();
		if( mServerTrace.on )
			mServerTrace.trace( this + ".checkLock(nodes, " + user + ")" );
		if( null == lockedByUs )
			return;
		for( int i = lockedByUs.length-1; 0 <= i; --i )
		{
			Node clientNode = lockedByUs[i];
			Node inCache = db.get( clientNode.id );
			if( (inCache != null && inCache.locker == null && (inCache.id < 0) )
			|| ( inCache != null && inCache.locker != null && ( user == inCache.locker || rollbackIfDead( inCache.locker ) ) ) )
				continue;
			if( mServerTrace.on )
				mServerTrace.trace( this + " array node " + clientNode + ", mapped "
					+ "to cached node " + inCache + " is not locked by " + user
					+ ", throwing exception" );
			throw new ClientResetException( "duplicate commit?  Client " + user + " is committing "
				+ "nodes which are either no longer locked, or locked by " + "someone else" );
		}
	}

	// same as checkNodesLockedBy, for node ids
	private void
	checkIdsLockedBy( int[] lockedByUs, String user )
	throws ClientResetException, RepoDoingCommitException
	{
		// Same rules as checkNodesLockedBy, applied to the bare ids of nodes being deleted.
		user = user.intern();
		if( mServerTrace.on )
			mServerTrace.trace( this + ".checkLock(ids, " + user + ")" );
		if( null == lockedByUs )
			return;
		for( int i = lockedByUs.length-1; 0 <= i; --i )
		{
			int clientNodeId = lockedByUs[i];
			Node inCache = db.get( clientNodeId );
			if ( ( inCache != null && inCache.locker == null && ( inCache.id < 0 ) )
			  || ( inCache != null && inCache.locker != null && ( user == inCache.locker  || rollbackIfDead( inCache.locker ) ) ) )
				continue;
			if( mServerTrace.on )
				mServerTrace.trace( this + " node ID " + clientNodeId + ", mapped "
					+ "to cached node " + inCache + " is not locked by " + user
					+ ", throwing exception" );
			throw new ClientResetException( "duplicate commit?  Client " + user + " is committing "
				+ "nodes which are either no longer locked, or locked by " + "someone else" );
		}
	}

	// same as checkNodesLockedBy, for global variables
	private void
	checkGlobalVarsLockedBy( GlobalVar[] lockedByUs, String user )
	throws ClientResetException, RepoDoingCommitException
	{
		// For global variables, the cached variable must exist and be locked by user or by a dead
		// client; an unlocked variable always fails.
		user = user.intern();
		if( mServerTrace.on )
			mServerTrace.trace( this + ".checkLock(gsvs, " + user + ")" );
		if( null == lockedByUs )
			return;
		for( int i = lockedByUs.length-1; 0 <= i; --i )
		{
			GlobalVar clientValNode = lockedByUs[i];
			GlobalVar inCache = db.getGlobalVar( clientValNode.getName() );
			if( ( inCache != null && inCache.getLocker() != null && ( user == inCache.getLocker()|| rollbackIfDead( inCache.getLocker() ) ) ) )
				continue;
			if( mServerTrace.on )
				mServerTrace.trace( this + " array of gsv " + clientValNode + ", mapped "
					+ "to cached global variable " + inCache + " is not locked by " + user
					+ ", throwing exception" );
			throw new ClientResetException( "duplicate commit?  Client " + user + " is committing "
				+ "global variables which are either no longer locked, or locked by " + "someone else" );
		}
	}

	private void
	checkRemovedGlobalVarsLockedBy( String[] lockedByUs, String user )
	throws ClientResetException, RepoDoingCommitException
	{
		// Same check for the names of variables being removed.
		user = user.intern();
		if( mServerTrace.on )
			mServerTrace.trace( this + ".checkLock(gsvs, " + user + ")" );
		if( null == lockedByUs )
			return;
		for( int i = lockedByUs.length-1; 0 <= i; --i )
		{
			String clientValName = lockedByUs[i];
			GlobalVar inCache = db.getGlobalVar( clientValName );
			if( ( inCache != null && inCache.getLocker() != null && ( user == inCache.getLocker() || rollbackIfDead( inCache.getLocker() ) ) ) )
				continue;
			if( mServerTrace.on )
				mServerTrace.trace( this + " array of removed gsv " + clientValName + ", mapped "
					+ "to cached global variable " + inCache + " is not locked by " + user
					+ ", throwing exception" );
			throw new ClientResetException( "duplicate commit?  Client " + user + " is committing "
				+ "global variables which are either no longer locked, or locked by " + "someone else" );
		}
	}

	// validate the clientId.  if the clientId is valid, then update the
	// time-stamp to reflect that activity is going on with this clientId.
	public void
	validateClientID( String clientId )
	throws RepoException
	{
		// Outcomes: an unknown id throws ClientResetException, a read-only id throws
		// NotAllowedException, a rolled-back read-write id is removed and gets
		// ClientResetException, and a live one has its heartbeat refreshed.
		if( mServerTrace.on )
			mServerTrace.trace( this + ".validateClientId(" + clientId + ")" );
		
		ClientRec r = findReadWriteClient( clientId );
		if( null == r )
		{
			if( null != findClient( clientId ) )
			{
				if( mServerTrace.on )
					mServerTrace.trace( this + " sees read only client ID " + clientId + ", throwing exception : Read only client can not modify repository" );
				throw new NotAllowedException("Read only client can not modify repository");
			}
			else
			{
				if( mServerTrace.on )
					mServerTrace.trace( this + " sees unknown client ID " + clientId + ", throwing exception" );
				throw new ClientResetException("unknown client identifier \"" + clientId + "\"");
			}
		}
		else if( r.rolledBack )
		{
			if( mServerTrace.on )
					mServerTrace.trace( this + " sees rolled-back client ID " + clientId + ", throwing ClientResetException" );
			// Dropping the record means the next call with this id is treated as unknown.
			removeClientId( clientId );
			throw new ClientResetException("client \"" + clientId + "\" reset by server");
		}
		else
			clientHeartbeat( clientId );
	}

	@Override
	public String
	getInstanceName()
	{
		return serverName;
	}

	@Override
	public void
	setInstanceName( String name )
	{
		if( name != null )
			name = name.intern();
		serverName = name;
	}

	@Override
	public InstanceInfo
	getInstanceInfo()
	{
		if( mInstanceInfo == null )
			return null;
		// Returns a clone, so callers may edit the result freely; returns null before
		// initInstanceInfo has run.
		return (InstanceInfo) mInstanceInfo.clone();
	}

	public void
	setInstanceInfo( InstanceInfo ii )
	throws RepoException
	{
		// must be over-ridden by subclasses, must also be lock-safe
	}
	
	// replaces the whole array
	public void
	setGlobalVars( GlobalVar[] vars )
	throws RepoException
	{
		db.setGlobalVarVals( vars );
	}
	
	// clones each element of the array
	public void
	setGlobalVars( ArrayList vars )
	throws RepoException
	{
		// A null list clears the variables with an empty array, and null elements are kept as
		// null. Every other element is cloned, so later edits to the list's objects do not reach
		// the cache.
		if( vars == null )
		{
			db.setGlobalVarVals( new GlobalVar[0] );
			return;
		}

		int
			sz = vars.size();

		GlobalVar[]
			gv = new GlobalVar[sz];

		for( int i = 0; i < sz; ++i )
		{
			GlobalVar
				v = (GlobalVar)vars.get( i );
			try
			{
				if( v == null )
					gv[i] = null;
				else
					gv[i] = (GlobalVar)v.clone();
			}
			catch( CloneNotSupportedException cnse )
			{
				throw new RepoException( "Passed non GlobalVar object to setGlobalVars" );
			}
		}
		db.setGlobalVarVals( gv );
	}

	/**
	 * Milliseconds without activity after which a client counts as dead; 0 turns timeouts off.
	 */
	public void
	setLockTimeout( int msecs )
	{
		lockTimeout = msecs;
	}

	public int
	getLockTimeout()
	{
		return lockTimeout;
	}
	
	/**
	 * Applies parked run-once properties: each key starting with the prefix has its value moved to
	 * the real key, the real key's old value is dropped, and the other properties are copied.
	 * Example: {runOncerequestSubjectPrefix=p, requestSubjectPrefix=q, x=1} becomes
	 * {requestSubjectPrefix=p, x=1}. Nothing is written when no parked key exists.
	 */
	public void
	maybeCommitShadowProperties()
	throws RepoException
	{
		InstanceInfo
			info = getInstanceInfo();
		info.size();
		InstanceInfo
			newInfo = new InstanceInfo();
		Properties
			shadowingProps = new Properties();
		for( Enumeration
			ie = info.propertyNames(); ie.hasMoreElements(); )
		{
			String
				key = (String) ie.nextElement();
			if( key.startsWith( RUN_ONCE_PREFIX ) )
			{
				if( mServerTrace.on )
					mServerTrace.trace( "found shadowed property : " + key );
				String
					realName = key.substring( RUN_ONCE_PREFIX.length(), key.length() );
				shadowingProps.setProperty( realName, "" );
				newInfo.setProperty( realName, info.getProperty( key ) );
			}
		}

		if( shadowingProps.isEmpty() )
		{
			if( mServerTrace.on )
				mServerTrace.trace( "no shadow properties found" );
			return;
		}

		// copy the properties which are not shadowed
		for( Enumeration
			ie = info.propertyNames(); ie.hasMoreElements(); )
		{
			String
				key = (String) ie.nextElement();
			if( key.startsWith( RUN_ONCE_PREFIX ) )
			{
				continue;
			}
			// Keys replaced by a parked value are skipped, so the value set in the first pass
			// stays.
			if( shadowingProps.getProperty( key ) != null )
			{
				continue;
			}
			newInfo.setProperty( key, info.getProperty( key ) );
		}

		if( mServerTrace.on )
			mServerTrace.trace( "calling setInstanceInfo" );
		setInstanceInfo( newInfo );
	}

	/**
	 * Creates a brand-new instance: stamps a fresh creationTime, creates the primitive data type
	 * objects through a MemoryRepoClient bound to this server and commits them, then stores the
	 * info and the name. The client is destroyed even when a step fails.
	 */
	public void
	createNewInstance( InstanceInfo ii )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".createNewInstance(" + ii + ")" );
			
		String
			instanceName = ii.getProperty( "instanceName" );
		if( instanceName == null )
			throw new OperationFailedException( "missing instance name" );

		initInstanceInfo( ii, true ); // setup creation timestamp
		MemoryRepoClient
			mc = new MemoryRepoClient( this );
		try
		{
			mc.setReadWrite( "/Initialization", 5 );

			if( mServerTrace.on )
				mServerTrace.trace( this + ".createNewInstance adding primitive data types" );
			populatePrimitiveDataTypes( mc );  // add primitive data types

			if( mServerTrace.on )
				mServerTrace.trace( this + ".createNewInstance finished adding primitive data types; committing" );
			mc.commit();
			
			setInstanceInfo( ii );
			setInstanceName( instanceName );
		}
		finally
		{
			mc.destroy();
		}
	}

	// makes this instance a copy of the given server's contents
	public void
	copyInstance( CachedRepoServer s, InstanceInfo ii )
	throws RepoException
	{
		// Takes over the source's id counters and a clone of its active cache with rollbackAll
		// applied, and recreates a secondary cache when the source has one. It then sets the info,
		// the name, the source's merged global and deployment variables as global variables, and a
		// commit count of 1.
		if( mServerTrace.on )
			mServerTrace.trace( this + ".copyInstance(" + s + ", " + ii + ")" );
		
		initInstanceInfo( ii, true ); // setup creation timestamp

		dirCnt = s.dirCnt;
		objCnt = s.objCnt;
		db = (NodeCache)s.db.clone();
		db.rollbackAll();
		db1 = db;
		if( s.db2 != null )
		{
			db2 = (NodeCache)db1.clone();
			outdb = db2;
		}
		else
			outdb = db1;
		setInstanceInfo( ii );
		setInstanceName( ii.getName() );
		setGlobalVars( s.getAllGlobalVarVals( null ) );
		setCommitCnt( 1 );
	}

	private Assoc
	instanceInfoToAssoc( InstanceInfo ii )
	{
		Assoc
			a = new Assoc();
		Enumeration
			ie = ii.propertyNames();
		try
		{
			// runs until the enumeration is exhausted
			while( true )
			{
				// The loop ends when nextElement throws NoSuchElementException, and the handler
				// returns the filled Assoc.
				String
					key = (String) ie.nextElement();
				a.put( key, ii.getProperty( key ) );
			}
		}
		catch( NoSuchElementException e )
		{
			return a;
		}
	}

	// sets information required for the instance to be operational, such
	// as the "creationTime" timestamp.
	public void
	initInstanceInfo( InstanceInfo a )
	{
		initInstanceInfo( a, false );
	}

	/**
	 * Stores a copy of ii and takes its creationTime, replacing it with the current time in
	 * milliseconds when it is missing or when useAllItems is set, as createNewInstance and
	 * copyInstance do.
	 */
	protected void
	initInstanceInfo( InstanceInfo ii, boolean useAllItems )
	{
		mInstanceInfo = new InstanceInfo( ii );
		
		instTime = ii.getProperty( "creationTime" );
		if( null == instTime
		||  useAllItems )
		{
			instTime = Long.toString( System.currentTimeMillis() );
			mInstanceInfo.put( "creationTime", instTime );
		}
	}

	@Override
	public void
	startMonitor( Monitor monitor )
	{
	}
	
	@Override
	public void
	stopMonitor()
	{		
	}

	@Override
	public RepoPerformanceMonitor getMonitor()
	{
		return null;
	}
	
	/**
	 * Runs destroy when the object is collected, so an abandoned server still clears its cache.
	 */
	@Override
	protected void
	finalize()
	throws Throwable
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".finalize()" );
		destroy();
	}

	/**
	 * Sets shutdownLock so that further mutating calls fail, drops the client bridge and clears
	 * the cache. A collection is requested when at least 100 object ids had been issued (objCnt
	 * above 100); the count is read before clear resets it.
	 */
	@Override
	public void 
	destroy()
	{
		shutdownLock = true;
		memoryClientBridge = null;
		if( mServerTrace.on )
			mServerTrace.trace( this + ".destroy()" );
		int c = objCnt;
		clear();
		if( c > 100 )
			System.gc();
	}

	/**
	 * Without security everything is allowed. Otherwise anyObject must be an
	 * AuthenticationStatement; an administrator is allowed at once, and anyone else goes through
	 * authorizeUri.
	 */
	@Override
	public boolean 
	isAuthorized( String uri, Object anyObject )
	throws RepoException, RepoSecurityException
	{
		if( securityContext == null )
			return true;
		if( anyObject == null )
			throw new RepoSecurityNotAuthorizeException("Can check authorization (auth is null)");
		if( !( anyObject instanceof AuthenticationStatement ) )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".authorise, incoming auth statement "
					+ "is invalid, ignoring" );
			throw new RepoSecurityNotAuthorizeException("invalid authentication statement");
		}
		RepoSecure
			ac;
		try
		{
			ac = (RepoSecure)securityContext;
		}
		catch( Exception e ) { throw new RepoSecurityNotAuthorizeException( e.getMessage() ); }

		String
			fullInstName = "tibcr@" + getInstanceOwner() + "@" + getInstanceName();
		if( ac.isThisAdmin( fullInstName, (AuthenticationStatement)anyObject ) )
			return true;
		return ac.authorizeUri( fullInstName, uri, (AuthenticationStatement) anyObject );
	}

	@Override
	public Object 
	getAuthenticationStatement( String userName, String password )
	throws  RepoException
	{
		throw new RepoSecurityException("Not impelemented yet");
	}

	/**
	 * With security on, a non-empty user name is authenticated with authData and anything else
	 * gets guest authentication; with security off this throws.
	 */
	public Object 
	getAuthenticationStatement( String userName, byte[] authData )
	throws RepoException
	{
		if( securityContext != null )
		{
			if( userName != null && !"".equals( userName ) )
			{
				return ((RepoSecure)securityContext).authentication(
					"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), userName, authData );
			}
			return ((RepoSecure)securityContext).guestAuthentication();
		}
		throw new RepoSecurityException("Security is not enabled in the server");
	}

	// this makes sure that the user can create the client
	@Override
	public boolean
	checkRootSecurity( String
		userName, Object anyObject )
	throws RepoException, RepoSecurityException
	{
		// Return values: true means no security or an administrator, false means an ordinary user
		// with Read or Write on root, and no access throws. authorizeNode may itself throw instead
		// of returning false, which also ends the call.
		if( securityContext != null )
		{
			if( anyObject == null )
				throw new RepoSecurityNotAuthorizeException("Can not create client");
			if( !( anyObject instanceof AuthenticationStatement ) )
			{
				if( mServerTrace.on )
					mServerTrace.trace( this + ".authorise, incoming auth statement "
						+ "is invalid, ignoring" );
				throw new RepoSecurityNotAuthorizeException("invalid authentication statement");
			}
			RepoSecure
				ac;
			try
			{
				ac = (RepoSecure)securityContext;
			}
			catch( Exception e ) { throw new RepoSecurityNotAuthorizeException( e.getMessage() ); }

			if( ac.isThisAdmin( "tibcr@" + getInstanceOwner() + "@" + getInstanceName(),
				(AuthenticationStatement)anyObject ) )
				return true;
			
			Node root = db.get( 0 );
			boolean isAllowed = authorizeNode( root, anyObject, "|Read" )
			|| authorizeNode( root, anyObject, "|Write" );
			if( isAllowed )
				return false;
			else
				throw new RepoSecurityNotAuthorizeException("Can not create client without access to root");		
		}
		
		return true;
	}

	@Override
	public final int
	getCommitCnt()
		{ return commitCnt; }

	public void
	setCommitCnt( int cnt )
	{
		commitCnt = cnt;
	}

	/**
	 * Calls rollbackAllClients before rethrowing when validateInstanceLock fails.
	 */
	protected void
	checkInstanceLock()
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".checkInstanceLock()" );
		try
		{
			validateInstanceLock();
		}
		catch( RepoException re )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + " DANGER, instance lock has become "
					+ "invalid, rolling back all clients: " + re );
			rollbackAllClients();
			throw re;
		}
	}

	public abstract void
	lockInstance( int assert_verbosity )
	throws RepoException;

	/**
	 * Acts only when the lock fails validation: it then releases it with unlockInstance(true) and
	 * takes it again with lockInstance(3).
	 */
	@Override
	public void
	forceInstanceLock()
	throws RepoException
	{
		try
		{
			validateInstanceLock();
		}
		catch( RepoException re )
		{
			unlockInstance( true );
			lockInstance( 3 );
		}
	}
	
	public abstract void
	unlockInstance();
	
	public abstract void
	unlockInstance( boolean isCalledFromUnlock );

	protected abstract void
	validateInstanceLock()
	throws RepoException;
	
	public InstanceLockInfo
	getInstanceLockInfo()
	{
		return instanceLockInfo;
	}
    
	public void
	setInstanceLockInfo( InstanceLockInfo ili )
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".setInstanceLockInfo(" + ili + ")" );
		instanceLockInfo = ili;
	}
    
	// creates one node for each label in names, each node a child of the
	// previous one; labels that already exist along the path are skipped.
	// the created nodes are returned deepest first.
	private Node[] 
	createNodes( int parentId, String names[], PermissionInfo[] permissionInfo, String clientId, Object anyObject, boolean doDirs )
	throws RepoException
	{
		// Walks down names from parentId while the labels exist. It stops at the first missing
		// label or at one locked by clientId, throws NodeLockedException for one locked by a live
		// other client, and NotAllowedException for an object with more labels below it. Example:
		// names {a, b, c} under root, with a an unlocked directory and b missing, creates b as a
		// directory and c as a directory or an object, returning {c, b}.
		Node
			current = null;
		int
			parentNameOffset = 0,
			parentIdCursor = parentId,
			name_cursor = names.length-1;
		
		if( mServerTrace.on  )
		{
			StringBuffer lb = new StringBuffer();
			lb.append("[ ");
			for(int i=0; i<names.length; i++)
			{
				lb.append( names[i] );
				lb.append(" ");
			}
			lb.append("]");
			mServerTrace.trace( this + ".createNode(" + parentId + ", " + lb.toString() + ", "
				          + clientId + ", " + doDirs + ")" );
		}

		clientId = clientId.intern();

		Node[]
			created;
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				checkAncestorsUnlocked( db.get( parentId ), clientId );

				for( int i = 0; i <= name_cursor; ++i )
				{
					// The third argument to db.get is true for every label except the final one of
					// an object request.
					boolean
						checkForRuleOnly = doDirs || (i != name_cursor );
					current = db.get( parentId, names[i], checkForRuleOnly );
					
					if( null == current )
					{
						if( mServerTrace.on )
							mServerTrace.trace( this + " cannot find node with label " + names[i] 
								+ ", done" );
						break;
					}
					if( null != current.locker 
					&&  current.locker == clientId )
					{
						if( mServerTrace.on )
							mServerTrace.trace( this + " node " + current + " exists and is "
								+ "locked by me (" + clientId + "), done" );
						break;
					}
					if( current.locker != null && !rollbackIfDead( current.locker ) )
					{
						if( mServerTrace.on )
							mServerTrace.trace( this + " interior node " + current 
								+ " exists and is locked by someone else (" + current.locker 
								+ "), throwing node-locked" );
						throw new NodeLockedException( current.locker,
							db.idToGlobalName( getInstanceName(), current ) );
					}
					// parentNameOffset counts the labels that already exist, and parentIdCursor is
					// the deepest of them.
					parentNameOffset = i + 1;
					parentIdCursor = current.id;
					if( mServerTrace.on )
						mServerTrace.trace( this + " node " + current + " exists and is not "
							+ "locked by anyone, no need to create it" );
					// a node that is not a dir cannot hold the remaining names
					if( !current.isDir() && i != name_cursor )
					{
						throw new NotAllowedException( "Node " 
							+ db.idToGlobalName( getInstanceName(), current ) + " is not a directory" );
					}
					parentId = current.id;
				}
	          
				// When every label exists, the last one must be locked by clientId or
				// NodeExistsException is thrown; when it is, nothing new is made and the result is
				// empty.
				if( name_cursor < parentNameOffset )
				{
					// every name already exists
					if( current.locker != clientId )
					{
						if( mServerTrace.on )
							mServerTrace.trace( this + " " + current + " exists and is not "
								+ "locked by me, throwing node-exists" );
						throw new NodeExistsException( db.idToGlobalName( getInstanceName(), current ) );
					}
					if( mServerTrace.on )
						mServerTrace.trace( this + " " + current + " exists but is " 
							+ "locked by me (" + clientId + "), ignoring" );
				}
				else
				{
					// The first label still to create is looked up again with false as the third
					// argument; a node found that way that is not locked by clientId makes the
					// request fail.
					Node
						endNode = db.get( parentIdCursor, names[parentNameOffset], false );
					if( null != endNode && endNode.locker != clientId )
						throw new NotAllowedException( db.idToGlobalName( getInstanceName(), endNode )
							+ " is not a directory" );
				}

				// One slot per label still to create, filled deepest first.
				created = new Node[name_cursor - parentNameOffset + 1];
						
				// The caller needs Write on the deepest existing node, which is the parent of the
				// first new one.
				if( !authorizeNode( db.get( parentIdCursor ), anyObject, "|Write" ) )
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + " returns permission denied" );
					throw new RepoSecurityNotAuthorizeException("permission denied");
				}
				prepareNodeCreation( db.get( parentIdCursor ), parentNameOffset, names, anyObject, permissionInfo );
				if( mServerTrace.on )
					mServerTrace.trace( this + " creating " + (name_cursor-parentNameOffset+1) + " new nodes" );
	           
				// new nodes inherit the rules of their parent
				Node
					last = null;
				// With security on, the first new node takes its parent's rules and each later
				// node the rules of the node before it, so the whole new chain shares the parent's
				// rule array.
				if( securityContext != null )
					last = db.get( parentIdCursor );

				Integer
					presetId = null;
				for( ; parentNameOffset <= name_cursor; ++parentNameOffset )
				{
					// Example: creating c under /a/b looks up /a/b/c in nodeIdMap and uses that id
					// if one is present.
					if( isVCInstanceStarting )
					{
						// reuse the id recorded for this path, if any
						StringBuffer
							path = new StringBuffer( "" );
						String[]
							parentPath = db.formPath( db.get( parentIdCursor ) );
						for( int j = 0; j < parentPath.length; j++ )
						{
							path.append( "/" );
							path.append( parentPath[j] );
						}
						path.append( "/" );
						path.append( names[parentNameOffset] );
						presetId = (Integer) nodeIdMap.get( path.toString() );
					}
					int
						newId;
					// Unless a preset id applies, only the final label of an object request gets a
					// positive object id; directories and intermediate labels get negative
					// directory ids.
					if( !doDirs && parentNameOffset == name_cursor )
						newId = ( isVCInstanceStarting && presetId != null )? presetId.intValue(): objCnt++;
					else
						newId = ( isVCInstanceStarting && presetId != null )? presetId.intValue(): dirCnt--;
					if( mServerTrace.on )
						mServerTrace.trace( "name = " + names[parentNameOffset] );
					// New nodes carry clientId and a lastMod of 0, which marks them as not yet
					// committed.
					Node
						newNode = new Node( newId, names[parentNameOffset], parentIdCursor, clientId, 0L );
					if( securityContext != null )
					{
						if( last != null )
							newNode.rules = last.rules;
						last = newNode;
					}
					newNode.auth = anyObject;
					db.add( newNode );
					created[name_cursor - parentNameOffset] = newNode;
					// The next label is created under this node.
					parentIdCursor = newId;
				}
			}
		}
		return created;
	}

	private void
	prepareNodeCreation( Node parentNode, int start, String[] names, Object anyObject,
		PermissionInfo[] permissionInfo )
	throws RepoException
	{
	}

	/**
	 * Walks from oldestNode up through its ancestors; a node locked by a live client other than
	 * clientId throws NodeLockedException, and dead lockers are rolled back on the way. The loop
	 * stops before root, so root is checked separately after it.
	 */
	private void
	checkAncestorsUnlocked( Node
		oldestNode, String clientId )
	throws NodeLockedException, RepoDoingCommitException
	{
		Node
			ancestor = oldestNode;
		for( ; null != ancestor && ancestor.id != 0; ancestor = db.get( ancestor.parentId ) )
		{
			if( ancestor.locker != null
			&&  ancestor.locker != clientId
			&&  !rollbackIfDead( ancestor.locker ) )
			{
				if( mServerTrace.on )
					mServerTrace.trace( this + " interior parent node " + ancestor
						+ " is locked by " + ancestor.locker
						+ ", locks under it not allowed" );

				throw new NodeLockedException( ancestor.locker,
						db.idToGlobalName( getInstanceName(), ancestor ) );
			}
		}

		if( ancestor != null && ancestor.locker != null
			&& ancestor.locker != clientId
			&& !rollbackIfDead( ancestor.locker ) )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + " interior parent node " + ancestor
					+ " is locked by " + ancestor.locker
					+ ", locks under it not allowed" );

			throw new NodeLockedException( ancestor.locker,
					db.idToGlobalName( getInstanceName(), ancestor ) );
		}
	}

	// returns true if the locker is dead (and its locks were rolled back),
	// false if the locker is alive.
	private boolean
	rollbackIfDead( String locker )
	throws RepoDoingCommitException
	{
		// Lockers known to memoryClientBridge count as alive. For a dead one, rollbackClient
		// undoes its pending work and its record, if any, is marked so that validateClientID
		// resets the client on its next call. Throws RepoDoingCommitException when commitLock is
		// set.
		if( mServerTrace.on )
			mServerTrace.trace( this + ".checkDead(" + locker + ")" );
		
		if (memoryClientBridge != null && memoryClientBridge.contains(locker))
		{
			return false;
		}
		
		if( isClientAlive( locker ) )
			return false;

		if( mServerTrace.on )
			mServerTrace.trace( this + " " + locker + " is dead, rolling it back" );
		rollbackClient( locker );
		ClientRec
			r = findReadWriteClient( locker );
		if( null != r )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + " " + locker + " record marked as rolled back" );
			r.rolledBack = true;
		}
		return true;
	}
	
	/**
	 * Creates the data type objects of four families in a fixed order: ae, corba, java, sql.
	 */
	protected void 
	populatePrimitiveDataTypes( RepoClient c )
	throws RepoException
	{
		createDataTypes( c, aeDataTypes );
		createDataTypes( c, corbaDataTypes );
		createDataTypes( c, javaDataTypes );
		createDataTypes( c, sqlDataTypes );
	}

	/**
	 * Each row is {family, type name, Java class or null}. Example: the row java, int becomes an
	 * object at SCALAR_LOCATION plus java/int with family java, dataTypeName and type int,
	 * javaClass java.lang.Integer and objectType scalar; a null class leaves javaClass out.
	 */
	private void
	createDataTypes( RepoClient client, String dataTypes[][] ) 
	throws RepoException
	{
		for( int i = 0; i < dataTypes.length; ++i )
		{
			Assoc
				a = new Assoc();
			a.put( "family", dataTypes[i][0] );
			a.put( "dataTypeName", dataTypes[i][1] );
			a.put( "type", dataTypes[i][1] );
			if( dataTypes[i][2] != null )
				a.put( "javaClass", dataTypes[i][2] );
			a.put( "objectType", "scalar" );
			client.createObject( new GlobalName(SCALAR_LOCATION + dataTypes[i][0] + "/" + dataTypes[i][1]), a );
		}
	}

	/**
	 * Rows for the ae family; a null third column means no Java class is recorded.
	 */
	private static final String aeDataTypes[][] = 
	{
		{ "ae",		"any",		null },
		{ "ae",		"binary",	"java.lang.Byte[]" },
		{ "ae", 	"boolean",	"java.lang.Boolean" },
		{ "ae",		"byte",		"java.lang.Byte" },
		{ "ae",		"char",		"java.lang.String" },

		{ "ae",		"date",		"java.util.Date" },
		{ "ae",		"dateTime",	"java.util.Date" },
		{ "ae",		"dateTime.tz",	null },
		{ "ae",		"i1",		"java.lang.Byte" },
		{ "ae",		"i2",		"java.lang.Short" },

		{ "ae",		"i4",		"java.lang.Integer" },
		{ "ae",		"i8",		"java.lang.Long" },
		{ "ae",		"interval",	null },
		{ "ae",		"r4",		"java.lang.Float" },
		{ "ae",		"r8",		"java.lang.Double" },

		{ "ae",		"string",	"java.lang.String" },
		{ "ae",		"time",		"java.util.Date" },
		{ "ae",		"ui1",		"java.lang.Short" },
		{ "ae",		"ui2",		"java.lang.Integer" },
		{ "ae",		"ui4",		"java.lang.Long" },

		{ "ae",		"ui8",		"java.lang.Long" },
		{ "ae",		"void",		null },

		{ "ae",		"assocList",	null }
	};

	private static final String corbaDataTypes[][]= 
	{
		{ "corba",	"any",		null },
		{ "corba",	"boolean",	"java.lang.Boolean" },
		{ "corba",	"char",		"java.lang.Character" },
		{ "corba",	"double",	"java.lang.Double" },
		{ "corba",	"float",	"java.lang.Float" },

		{ "corba",	"long",		"java.lang.Integer" },
		{ "corba",	"longlong",	"java.lang.Long" },
		{ "corba",	"octet",	"java.lang.Byte" },
		{ "corba",	"short",	"java.lang.Short" },
		{ "corba",	"string",	"java.lang.String" },

		{ "corba",	"ulong",	"java.lang.Long" },
		{ "corba",	"ulonglong",	"java.lang.Long" },
		{ "corba",	"ushort",	"java.lang.Integer" },
		{ "corba",	"wchar",	"java.lang.Character" },
		{ "corba",	"wstring",	"java.lang.String" },
	};

	private static final String javaDataTypes[][] = 
	{
		{ "java",	"boolean",	"java.lang.Boolean" },
		{ "java",	"byte",		"java.lang.Byte" },
		{ "java",	"char",		"java.lang.Character" },
		{ "java",	"double",	"java.lang.Double" },
		{ "java",	"float",	"java.lang.Float" },

		{ "java",	"int",		"java.lang.Integer" },
		{ "java",	"long",		"java.lang.Long" },
		{ "java",	"short",	"java.lang.Short" },
		{ "java",	"string",	"java.lang.String" },
	};

	private static final String sqlDataTypes[][] = 
	{
		{ "sql",	"BIGINT",		"java.lang.Long" },
		{ "sql",	"BIT",			"java.lang.Boolean" },
		{ "sql",	"DATE",			"java.sql.Date" },
		{ "sql",	"DOUBLE PRECISION",	"java.lang.Double" },
		{ "sql",	"FLOAT",		"java.lang.Float" },

		{ "sql",	"INTEGER",		"java.lang.Integer" },
		{ "sql",	"LONGVARBINARY", 	"java.lang.Byte[]"  },
		{ "sql",	"LONGVARCHAR",		"java.lang.String" },
		{ "sql",	"REAL",			"java.lang.Float" },
		{ "sql",	"SMALLINT",		"java.lang.Short" },

		{ "sql",	"TIME",		"java.sql.Time" },
		{ "sql",	"TIMESTAMP",	"java.sql.Timestamp" },
		{ "sql",	"TINYINT",	"java.lang.Short" },
		{ "sql",	"VARBINARY",	"java.lang.Byte[]"  },
		{ "sql",	"VARCHAR",	"java.lang.String" },
	};

	/**
	 * Security must be on and anyObject must be an AuthenticationStatement; the call is refused
	 * during shutdown or a commit. A refusal from security is replaced by a fixed message.
	 */
	@Override
	public String[] 
	getAllResources( String instanceName, Object anyObject )
	throws RepoException
	{
		String[]
			resources;
		if( securityContext == null )
			throw new RepoSecurityException("Security is not enabled in the server.");
		if( anyObject == null )
			throw new RepoSecurityException("invalid authentication statement");
		RepoSecure
			ac;

		if( !( anyObject instanceof AuthenticationStatement ) )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".authorise, incoming auth statement "
					+ "is invalid, ignoring" );
			throw new RepoSecurityException("invalid authentication statement");
		}

		try { ac = (RepoSecure)securityContext; }
		catch( Exception e )  { throw new RepoSecurityException( e.getMessage() ); }

		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is under being shut down");

		if( commitLock )
			throw new RepoDoingCommitException();

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				try
				{
				    resources = getAllResourcesFromSecurity( "tibcr@" + getInstanceOwner() + "@" + getInstanceName(),
				    		(AuthenticationStatement) anyObject, ac );
				}
				catch( RepoSecurityNotAuthorizeException rsnae )
				{
					throw new RepoSecurityNotAuthorizeException( "Can not retrieve" +
							" resources with given authentication" );
				}
			}
		}
		return resources;
	}

	/**
	 * Calls the security to get all the resources.
	 */
	private String[] 
	getAllResourcesFromSecurity( String instanceName, AuthenticationStatement authStat, RepoSecure securityCtxt )
	throws RepoSecurityException
	{
		return securityCtxt.getAllResources( instanceName, authStat );
	}

	/**
	 * Same guards as getAllResources, except that a running commit is not checked.
	 */
	@Override
	public String[] 
	getAllUsers( String instanceName, Object anyObject )
	throws RepoException
	{
		String[]
		  allusers;
		if( securityContext == null )
			throw new RepoSecurityException("Security is not enabled in the server.");

		if( anyObject == null )
			throw new RepoSecurityException("invalid authentication statement");

		RepoSecure
				ac;

		if( !( anyObject instanceof AuthenticationStatement ) )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".authorise, incoming auth statement "
				                    + "is invalid, ignoring" );
			throw new RepoSecurityException("invalid authentication statement");
		}

		try { ac = (RepoSecure)securityContext; }
		catch( Exception e )  { throw new RepoSecurityException( e.getMessage() ); }

		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is under being shut down");

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				try
				{
				    allusers = ac.getAllUsers( "tibcr@" + getInstanceOwner() + "@" + getInstanceName(),
				    		(AuthenticationStatement) anyObject );
				}
				catch( RepoSecurityNotAuthorizeException rsnae )
				{
					throw new RepoSecurityNotAuthorizeException( "Can not retrieve users with given authentication" );
				}
			}
		}
		return allusers;	
	}

	/**
	 * Returns the ACL of the repository as an array of PermissionInfo
	 * @param recurse if we want to recurse the repository or not
	 */
	@Override
	public PermissionInfo[] 
	getAllACL( String instanceName, Object anyObject,  boolean recurse )
	throws RepoException
	{
		// Delegates to RepoSecure.getAllACL under both monitors after the usual guards; recurse is
		// passed through.
		PermissionInfo[]
		  list;
		if( securityContext == null )
			throw new RepoSecurityException("Security is not enabled in the server.");

		if( anyObject == null )
			throw new RepoSecurityException("Invalid authentication statement");
		RepoSecure
			ac;
		if( !( anyObject instanceof AuthenticationStatement ) )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".authorise, incoming authstatement "
					+ "is invalid, ignoring" );
			throw new RepoSecurityException("invalid authentication statement");
		}

		try { ac = (RepoSecure)securityContext; }
		catch( Exception e ) { throw new RepoSecurityException( e.getMessage() ); }

		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is under being shut down");

		if( commitLock )
			throw new RepoDoingCommitException();

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				list = ac.getAllACL( "tibcr@" + getInstanceOwner() + "@" + getInstanceName(), recurse,
					(AuthenticationStatement) anyObject );
			}
		}

		return list;
	}

	/*
	 * Get ACLs for a node.
	 */
	@Override
	public PermissionInfo[] 
	getACL( int nodeId, String instanceName, Object anyObject )
	throws RepoException
	{
		// Same guards, also accepting a MemoryAuthenticationToken at the type check. A node that
		// is missing, deleted, or uncommitted and not locked under the name instanceName is
		// reported as not found.
		PermissionInfo[]
		  list;
		if( securityContext == null )
			throw new RepoSecurityException("Security is not enabled in the server.");

		if( anyObject == null )
			throw new RepoSecurityException("Invalid authentication statement");
		RepoSecure
			ac;
		if( !( anyObject instanceof AuthenticationStatement ) &&
		    !( anyObject instanceof MemoryAuthenticationToken ) )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".authorise, incoming authstatement "
					+ "is invalid, ignoring" );
			throw new RepoSecurityException("invalid authentication statement");
		}

		try { ac = (RepoSecure)securityContext; }
		catch( Exception e ) { throw new RepoSecurityException( e.getMessage() ); }

		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is under being shut down");

		if( commitLock )
			throw new RepoDoingCommitException();

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				Node
					node = db.get( nodeId );
				GlobalName
					nodeName = db.idToGlobalName( getInstanceName(), node );
				if( node == null || node.deleted
				||  (node.id != 0 && node.lastMod == 0 && node.locker != instanceName) )
				{
					throw new RepoSecurityException( "Can not find a node " + nodeName );
				}
				list = ac.getACL( "tibcr@" + getInstanceOwner() + "@" + getInstanceName(), nodeName,
					node.rules, (AuthenticationStatement) anyObject );
			}
		}

		return list;
	}

	/**
	 * Locks the security rule of the given type for the given node.
	 */
	@Override
	public void 
	lockRule( int nodeId, String ruleType, String clientId, Object anyObject, boolean recurse )
	throws RepoException
	{
		// Without recurse, the rule of ruleType at the node path is locked through
		// lockSpecificRule. With recurse, the node's rules are searched for a valid rule of that
		// privilege whose rule string is the node path without its leading /. A committed match is
		// locked, while a match still being created, or no match at all, is reserved instead.
		if( mServerTrace.on )
			mServerTrace.trace( this + ".lockRule(" + nodeId + ", " + ruleType + ", " + clientId + ")" );

		if( securityContext == null )
			throw new RepoSecurityException("Server is security disabled");

		validateClientID( clientId );
		clientId = clientId.intern();

		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is under being shut down");

		if( commitLock )
			throw new RepoDoingCommitException();

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				Node
					node = db.get( nodeId );
				GlobalName 
					name = db.idToGlobalName( getInstanceName(), node);
				if( node == null || node.deleted
					||  (node.id != 0 && node.lastMod == 0 && node.locker != clientId) )
				{
					throw new NodeNotFoundException( name );
				}

				String
					nodeName = name.toString();
				if( nodeName == null || nodeName.length() < 1 ) 
					throw new RepoSecurityException( "Can not find node " + nodeName );
		        
				// Rule strings are compared without the leading /.
				nodeName = nodeName.substring( 1 );

				boolean found = false;
			        
				if( recurse == false )
				{
					lockSpecificRule( nodeName, clientId, ruleType, anyObject );
				}
				else
				{
					// lock the matching rule of the node, or reserve a new one
					if(node.rules == null || node.rules.length == 0)
						reserveSpecificRule( nodeName, node, clientId, ruleType, anyObject );
					else
					{	
						for( int i = 0 ; i < node.rules.length; ++i )
						{
							Rule
								r = node.rules[i];
							if( r == null || !( r.mIsValid ) || r.getRuleString() == null 
							    || !( r.getPriv().equals( ruleType ) ) ||
							    !( r.getRuleString().equals(nodeName) ) )
								continue;
					
							if( !r.mIsNewlyCreated && !r.mIsUnderCreation )
								lockSpecificRule( nodeName, clientId,  ruleType, anyObject );
							else
								reserveSpecificRule( nodeName, node, clientId, ruleType, anyObject );
				    
							found = true;
							break;
						}
						if( !found )
							reserveSpecificRule( nodeName, node, clientId, ruleType, anyObject );
					}    
				}
			}
		}
	}

	@Override
	public Node
	fetchNodeLocker( GlobalName name, Object anyObject )
	throws RepoException
	{
		Node returnNode = fetchNode( name, false, anyObject );
		return returnNode;
	}
        
	/**
	 * Repeats the lock while each holder found is dead and gets rolled back; on failure each rule
	 * collected in vectorOfLockedRules is unlocked before rethrowing.
	 */
	private void
	lockSpecificRule( String nodeName, String clientId, String ruleType, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( "Will lockRule(" 
					+ nodeName + "," + ruleType + ")" );

		Vector vectorOfLockedRules = new Vector();
	        
		try
		{
			for( boolean done = false; !done; )
			{
				try
				{
					((RepoSecure)securityContext).lockSpecificRule( 
							"tibcr@" + getInstanceOwner() + "@" + getInstanceName(),
							nodeName, clientId, ruleType, vectorOfLockedRules, 
							(AuthenticationStatement)anyObject );
					done = true;
				}
				catch( RepoSecurityRuleLockedException rre )
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + " the rule appears to be locked, "
							+ "checking to see if locker is dead" );
					if( rollbackIfDead( rre.getLocker() ) )
					{
						continue;
					}
			
					if( mServerTrace.on )
						mServerTrace.trace( this + " locker is alive, throwing " 
							+ "rule-locked exception" );
					throw rre;
				}
			}
		}
		catch( RepoException re )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".lockRule(" + nodeName + ", " + ruleType + ", " 
					+ clientId + ") throws an exception during locking rule : "
					+ re.getClass().getName() + " says " + re.getMessage() );
			Iterator
				ie = vectorOfLockedRules.iterator();
			
			while( ie.hasNext() )
			{
				((Rule)ie.next()).unLockTheRule();
			}
			throw re;
		}
	}

	/**
	 * Rebuilds the security cache under both monitors; refused during shutdown but not during a
	 * commit.
	 */
	void refreshSecurityCache()
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".refreshSecurityCache()" );
		if( securityContext == null )
			throw new RepoSecurityException("Server is security disabled");
		
		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance " + this.getInstanceName() + " is under being shut down");
		
		synchronized( db )
	    {
	        synchronized( commitMutex )
	        {
	            ((RepoSecure)securityContext).refreshSecurityCache( 
	            	"tibcr@" + getInstanceOwner() + "@" + getInstanceName() );
	        }
	    }
	}
        
	/*
	 * Reserve a given security rule for a node.
	 * @param nodeId The id which is used to get the GlobalName using idToGlobalName
	 * @param ruleType The type of privilege that needs to be reserved.
	 * @param clientId The client who is trying to reserve a rule.
	 */
	@Override
	public void 
	reserveRule( int nodeId, String ruleType, String clientId, Object anyObject )
	throws RepoException
	{
		// Same guards as lockRule, then reserves a rule of ruleType at the node path without the
		// leading /.
		if( mServerTrace.on )
			mServerTrace.trace( this + ".reserveRule(" + nodeId + ", " + ruleType + ", " 
				+ clientId + ")" );

		if( securityContext == null )
			throw new RepoSecurityException("Server is security disabled");
		
		validateClientID( clientId );
		clientId = clientId.intern();

		if( shutdownLock )
			throw new RepoUnderShuttingDownException("Instance is under being shut down");
		
		if( commitLock )
			throw new RepoDoingCommitException();
		
		synchronized( db )
		{
			synchronized( commitMutex )
			{
				Node
					node = db.get( nodeId );
				GlobalName 
					name = db.idToGlobalName( getInstanceName(), node);
			
				if( mServerTrace.on )
					mServerTrace.trace( this + ".reserveRule(" + nodeId + ", " + ruleType 
						+ ", " + clientId + ") ; nodeName of id " + nodeId + " is "
						+ name.toString() );
				if( node == null || node.deleted
					||  (node.id != 0 && node.lastMod == 0 && node.locker != clientId) )
				{           
					throw new NodeNotFoundException( name );
				}
				String
					nodeName = name.toString();
				if( nodeName == null || nodeName.length() < 1 ) 
					throw new RepoSecurityException( "Can not find node " + nodeName );
			
				nodeName = nodeName.substring( 1 );
			
				reserveSpecificRule( nodeName, node, clientId, ruleType, anyObject );
			}
		}
	}

	/**
	 * Retries after rolling back a dead holder, like lockSpecificRule, but keeps no lock list to
	 * undo on failure.
	 */
	private void
	reserveSpecificRule( String nodeName, Node node, String clientId, String ruleType, Object anyObject )
	throws RepoException
	{
		if( mServerTrace.on )
			mServerTrace.trace( "Will reserveRule(" + nodeName + "," + ruleType + ")" );
	        
		try
		{
			for( boolean done = false; !done; )
			{
				try
				{			     
					((RepoSecure)securityContext).reserveSpecificRule( 
						"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
						nodeName, node.rules,  
						clientId, ruleType, (AuthenticationStatement)anyObject );
					done = true;
				}
				catch( RepoSecurityRuleLockedException rre )
				{
					if( mServerTrace.on )
						mServerTrace.trace( this + " the rule appears to be locked, "
							+ "checking to see if locker is dead" );
					if( rollbackIfDead( rre.getLocker() ) )
					{
						continue;
					}
			
					if( mServerTrace.on )
						mServerTrace.trace( this + " locker is alive, throwing " 
							+ "rule-locked exception" );
					throw rre;
				}
			}
		}
		catch( RepoException re )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".lockRule(" + nodeName + ", " + ruleType + ", " 
					+ clientId + ") throws an exception during locking rule : "
					+ re.getClass().getName() + " says " + re.getMessage() );
			throw re;
		}
	}
        
	private boolean
	authorizeNode( Node node, Object anyObject, String accessType )
	throws RepoSecurityException, RepoDoingCommitException
	{
		// Results: true with security off or a null node, false with no credentials, true for a
		// MemoryAuthenticationToken, and otherwise the answer of authorizeResource for the node
		// path. A refusal comes back as RepoSecurityNotAuthorizeException naming the access and
		// the path, and a credential of another type throws, so callers must handle both false and
		// the exception.
		if( (securityContext == null) || ( node == null ) )
			return true;

		if( anyObject == null )
			return false;
		if( anyObject instanceof MemoryAuthenticationToken )
		{
		    return true;
		}
		if( !( anyObject instanceof AuthenticationStatement ) )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".authorise, incoming auth statement "
					+ "is invalid, ignoring" );
			throw new RepoSecurityException("invalid authentication statement");
		}
		RepoSecure
			ac;
		try
		{
			ac = (RepoSecure)securityContext;
		}
		catch( Exception e ) { throw new RepoSecurityException( e.getMessage() ); }

		// During a commit, rule slots 0 and 1 (read and write, as the traces call them) that are
		// being created or deleted cannot be judged, so RepoDoingCommitException asks the caller
		// to try later.
		if( commitLock )
		{
		    // rules being changed by the running commit cannot be checked yet
		    Rule r = node.rules[0];
		    if( r != null && ( r.mIsUnderDeletion || r.mIsUnderCreation ) )
		    {
		        if( mServerTrace.on )
		            mServerTrace.trace( this + ".authorise, read rule " + r.getRuleString() + 
		            " is under updating so will try it later again" );
		        throw new RepoDoingCommitException();
		    }
		    r = node.rules[1];
		    if( r != null && ( r.mIsUnderDeletion || r.mIsUnderCreation ) )
		    {
		        if( mServerTrace.on )
		            mServerTrace.trace( this + ".authorise, write rule " + r.getRuleString() + " is under updating so will try it later again" );
		        throw new RepoDoingCommitException();
		    }
		}
		
		String
		 nodeName = null;
		// The path is computed under both monitors so the tree does not change while it is built.
		synchronized( db )	
		{
			synchronized( commitMutex )	
			{
				nodeName = db.formPathString( node );
			}
		}
		
		try
		{
			return ac.authorizeResource( "tibcr@" + getInstanceOwner() + "@" + getInstanceName(),
				nodeName, accessType, (AuthenticationStatement) anyObject, node );
		}
		catch( RepoSecurityNotAuthorizeException rsnae )
		{	
			throw new RepoSecurityNotAuthorizeException( "Can not " + 
				( "|Read".equals( accessType ) ? "read a node ": "write a node " ) + nodeName );
		}
	}

	/**
	 * Same credential rules as authorizeNode, but a privilege on a resource name is checked
	 * through authorizeResourceByResourceName.
	 */
	private boolean
	authorizeGlobalVarAccess( String resourceUri, String privilege, Object anyObject )
	throws OperationFailedException, RepoSecurityException, RepoDoingCommitException
	{
		if( securityContext == null )
			return true;
		if( anyObject == null )
			return false;
		if( anyObject instanceof MemoryAuthenticationToken )
			return true;
		if( !( anyObject instanceof AuthenticationStatement ) )
		{
			if( mServerTrace.on )
				mServerTrace.trace( this + ".authorise, incoming auth statement "
					+ "is invalid, ignoring" );
			throw new RepoSecurityException("invalid authentication statement");
		}
		RepoSecure
			ac;
		try
		{
			ac = (RepoSecure)securityContext;
		}
		catch( Exception e ) { throw new RepoSecurityException( e.getMessage() ); }

		try
		{
			return ac.authorizeResourceByResourceName( "tibcr@" + getInstanceOwner() + "@" + getInstanceName(),
				resourceUri, privilege, (AuthenticationStatement) anyObject );
		}
		catch( RepoSecurityNotAuthorizeException rsnae )
		{
			throw new RepoSecurityNotAuthorizeException( "Failed in authorization in " + privilege
				+ " on " + "tibcr@" + getInstanceOwner() + "@" + getInstanceName() );
		}
	}
        
	/**
	 * Undoes what userName has pending: removes its new locked nodes, unlocks the nodes it
	 * changed, rolls back its global variables and, with security on, its rule changes. commitLock
	 * is set meanwhile so other entry points back off; a null name returns after setting and
	 * clearing it.
	 */
	private void
	rollbackClient( String userName )
	throws RepoDoingCommitException
	{
		if( commitLock )          // lock out if commit in progress
			throw new RepoDoingCommitException();

		if( mServerTrace.on )
			mServerTrace.trace( this + ".rollback(" + userName + ")" );
			
		RepoLog.verbose( "Doing rollback for user " + userName );

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				try
				{
					commitLock = true;

					if( userName == null )
					{
						return;
					}
					userName = userName.intern();
					  
					db.removeNewLocked( userName );

					db.getAndUnlockChangedNodes( userName );

					db.rollBackGlobalVars(userName);

					if( securityContext != null )
					{
						((RepoSecure)securityContext).rollbackSecurity( 
								"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
								userName ); 
					}
				}
				finally
				{
					commitLock = false;
				}
			}
		}
	}

	/**
	 * With a user, performs the same rollback as rollbackClient and returns the commit count, the
	 * nodes it unlocked (with unreadable ones replaced by null) and the user's variable values.
	 * With a null user only the full skeleton is returned, or an empty node list when security
	 * refuses the skeleton.
	 */
	@Override
	public SkeletonInfo 
	rollback( String userName, Object anyObject )
	throws RepoDoingCommitException, RepoException
	{
		SkeletonInfo
			skel_info = null;

		if( commitLock )          // lock out if commit in progress
			throw new RepoDoingCommitException();

		if( mServerTrace.on )
			mServerTrace.trace( this + ".rollback(" + userName + ")" );
			
		RepoLog.verbose( "Doing rollback for user " + userName );

		synchronized( db )
		{
			synchronized( commitMutex )
			{
				try
				{
					commitLock = true;

					if( userName != null )
					{
						userName = userName.intern();

						db.removeNewLocked( userName );

						Node[]
							newSkel = db.getAndUnlockChangedNodes( userName );

						db.rollBackGlobalVars(userName);

						GlobalVar[] vars = null;
						GlobalVarArray
							gvars = db.getAllGlobalVarVals( userName );
						if( gvars != null && gvars.getCount() > 0 )
							vars = gvars.getArray();

						if( securityContext != null )
						{
							((RepoSecure)securityContext).rollbackSecurity( 
									"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
									userName ); 
							int
								cnt = newSkel.length;
							for ( int i = 0; i < cnt ; i++ )
							{
								if( newSkel[i] == null )
									continue;
								try
								{
									if (!authorizeNode( newSkel[i], anyObject, "|Read"))
									{
										if( mServerTrace.on )
											mServerTrace.trace( this + ".rollback(" + userName + ") " +
											"return value does not include secured node " + newSkel[i].name );
										newSkel[i] = null;
									}
								}
								catch( RepoSecurityNotAuthorizeException rsnae )
								{	
									if( mServerTrace.on ) 
									    mServerTrace.trace( this + "rollback(" + userName + ") Cannot read nodes : " + newSkel[i] +
											 " is not allowed to be fetched by this user : "
											 + rsnae.getClass().getName() + ", so rollback return value does not include this node : " + rsnae.getMessage() );
									newSkel[i] = null;
								}
								catch( RepoSecurityAuthenticationExpiredException rsaee )
								{
									// An expired login is not hidden like a refusal: it ends the
									// call with the exception, although the rollback itself has
									// already been done.
									throw rsaee;
								}
							}
						}
						return new SkeletonInfo( commitCnt, newSkel, vars );
					}

					try
					{
						skel_info = fetchSkeleton();
					}
					catch( RepoSecurityException rse )
					{
						RepoLog.warning( RepoMessageBundle.getMessage("AEREPO-200030", rse.getMessage() ));
						GlobalVar[] vars = null;
						GlobalVarArray
							gvars = db.getAllGlobalVarVals( userName );
						if( gvars != null && gvars.getCount() > 0 )
							vars = gvars.getArray();
						return new SkeletonInfo( commitCnt, new Node[0], vars );
					}
				}
				finally
				{
					commitLock = false;
				}
				return skel_info;
			} // commitMutex
		} // db
	}

	/**
	 * Adding a listener that is already present changes nothing; either way the current commit
	 * count is returned, so the caller knows which commit it starts from.
	 */
	@Override
	public int
	addClient( CommitListener l )
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".addClient(" + l + ")" );

		if( null != commitListeners )
		{
			synchronized( commitListeners )
			{
				if( null != commitListeners )
				{
					for( CommitListenerRec r = commitListeners; null != r; r = r.next )
					{
						if( r.listener == l )
							return commitCnt;
					}
					commitListeners = new CommitListenerRec( l, commitListeners );
				}
			}
		}
		else
			commitListeners = new CommitListenerRec( l, commitListeners );
			
		return commitCnt;
	}

	/**
	 * Unlinks the first record holding l; an absent listener is ignored.
	 */
	@Override
	public void
		removeClient( CommitListener l )
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".removeClient(" + l + ")" );
		if( null == commitListeners )
			return;
		CommitListenerRec
			last = null;
		synchronized( commitListeners )
		{
			for( CommitListenerRec r = commitListeners; null != r; r = r.next )
			{
				if( r.listener != l )
				{
					last = r;
					continue;
				}
				if( null == last )
					commitListeners = r.next;
				else
					last.next = r.next;
				return;
			}
		}
	}

	/**
	 * commit calls this while it still holds both monitors and commitLock, so listeners run on the
	 * committing thread, and any call they make back into this server that checks commitLock is
	 * refused.
	 */
	public void
	commitNotify( CommitData c )
	{
		if( mServerTrace.on )
			mServerTrace.trace( this + ".commitNotify(" + c + ")" );
		for( CommitListenerRec
			r = commitListeners; null != r; r = r.next )
				r.listener.commitNotify( c );
	}

	// returns the ids of the given nodes which were never committed
	protected int[]
	getNewlyCreated( int[] ids )
	{
		// Example: ids {3, -2, 5} where only -2 has lastMod 0 gives {-2}. Ids missing from the
		// cache are skipped, the order follows ids, and null is returned when none qualify.
		if( null == ids )
			return null;
			
		Vector
			v = new Vector();
		for( int i = 0; i < ids.length; ++i )
		{
			Node
				n = db.get( ids[i] );
			if( null == n )
				continue;
			if( n.lastMod == 0 )
				v.add( n );
		}
		
		int[]
			fncs;
		
		if( v.isEmpty() )
		{
			fncs = null;
		}
		else
		{
			fncs = new int[v.size()];
			Iterator
				ie = v.iterator();
			for( int i = 0; i < v.size(); ++i )
			{
				Node
					n = (Node)ie.next();
				fncs[i] = n.id;
			}
		}
		return fncs;
	}

	protected long
	commitCache( CommitData cd, boolean saveData, long timestamp, NodeCache nc )
	throws RepoSecurityException
	{
		return commitCache( cd, saveData, timestamp, nc, null );
	}

	/**
	 * Applies cd to nc in a fixed order under nc's monitor: merge the added nodes, let security
	 * prepare the deleted nodes' rules while their paths still resolve, merge the modified nodes,
	 * remove the deleted nodes with their descendants, apply renames and ACL changes to security,
	 * then removeNewLocked, unlockNodes and commitGlobalVars for the user. The timestamp is
	 * returned unchanged.
	 */
	protected long
	commitCache( CommitData cd, boolean saveData, long timestamp, NodeCache nc, 
		SecurityRollbackInfo rollbackInfo )
	throws RepoSecurityException
	{
		synchronized( nc )
		{
			// commit changes
			String
				user = cd.user.intern();
			nc.mergeAndCommit( cd.added, cloneData, user, timestamp, false, saveData );
			
			if( null != cd.deleted && rollbackInfo != null )
				rollbackDeletedChildRules( cd, nc, rollbackInfo );

			nc.mergeAndCommit( cd.modified, cloneData, user, timestamp, false, saveData );

			if( null != cd.deleted )
			{
				// expand the deleted nodes to all their descendants, children first
				try
				{
					// cd.deleted is replaced by the expanded list, so the caller's CommitData
					// changes; if the expansion throws, the original list is removed as it is.
					int []
						tmp = fetchRefIds( cd.deleted, true, false );

					if( null != tmp )
					{
						int[]
							a = new int[tmp.length];
						// Example: tmp {a, b, c} becomes {c, b, a}.
						for( int j = 0; j < tmp.length; ++j )
							a[a.length - 1 - j] = tmp[ j ];
						cd.deleted = a;
					}
					else
						cd.deleted = null;
				}
				catch( RepoException e )
				{
				}

				if( null != cd.deleted )
					for( int ii = 0; ii < cd.deleted.length; ++ii )
						nc.remove( cd.deleted[ii] );
			}
			
			if (rollbackInfo != null)
				rollbackRenamedNodesAndAcls( cd, nc, rollbackInfo );

			nc.removeNewLocked( user );

		 	nc.unlockNodes( user, saveData );  // unlock remaining modified nodes
			
			commitGlobalVars( cd, timestamp, nc );

			if( mServerTrace.on )
				mServerTrace.trace( this + ".commitCache complete, version is now " 
					+ commitCnt + ", lastMod is " + timestamp );
		}
		return timestamp;
	}

	/**
	 * Commits into outdb with the current time and raises commitCnt, both under outdb's monitor,
	 * and returns that time for the replay into db1.
	 */
	protected long
	commitCache( CommitData cd, boolean saveData, SecurityRollbackInfo rollbackInfo )
	throws RepoSecurityException
	{
		long
			timestamp;

		if( mServerTrace.on )
			mServerTrace.trace( this + ".commitCache(" + cd + ", " + String.valueOf( saveData ) + ", " 
					+ rollbackInfo + ")" );

		synchronized( outdb )
		{
			timestamp = System.currentTimeMillis();
			commitCache( cd, saveData, timestamp, outdb, rollbackInfo );
			++commitCnt;
		}
		return timestamp;
	}

	protected void
	commitGlobalVars( CommitData cData, long timestamp, NodeCache refCache )
	{
		refCache.commitGlobalVars( cData, new Long(timestamp) );
	}

	/**
	 * Implemented by subclasses; commit uses the returned time for CommitInfo and for the replay
	 * into db1.
	 */
	abstract public long
	commitPersistentStore( CommitData cData, Object anyObject, boolean reSkel )
	throws RepoException;

	/**
	 * Returns the current value and then moves on: -1 first, then -2.
	 */
	public final int
	nextDirId()
		{ return dirCnt--; }

	public final int
	nextObjId()
		{ return objCnt++; }

	/*
	 * Returns false if any node or global variable is still locked by a
	 * live client.
	 */
	public boolean
	isQuiescent()
	throws RepoDoingCommitException
	{
		// Checking can change state: each lock held by a dead client is rolled back on the way.
		// Null slots and unlocked entries are skipped.
		synchronized( db )
		{
			int
				cnt = db.cnt;
			Node[]
				nodes = db.nodes;
			for( int i = cnt-1; 0 <= i; --i )
			{
				if( nodes[i] == null 
						|| nodes[i].locker == null
						|| rollbackIfDead( nodes[i].locker ) )
				{
					continue;
				}
				return false;
			}
			
			// global values
			GlobalVarArray
				gvars = db.getAllGlobalVarVals();
			if( gvars != null )
			{
				GlobalVar[]
					vars = gvars.getArray();
				cnt = gvars.getCount();
				for ( int i = cnt-1; 0 <= i; --i )
				{
					if( vars[i] == null 
							|| vars[i].locker == null
							|| rollbackIfDead( vars[i].locker ) )
					{
						continue;
					}
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Client ids the bridge contains are never judged dead by rollbackIfDead; the bridge also
	 * tells tryToSyncCommitNumber which shared commit count to publish. destroy sets it to null.
	 */
	private MemoryClientBridge		memoryClientBridge;
	
	MemoryClientBridge getMemoryClientBridge()
	{
		return memoryClientBridge;
	}
	
	void setMemoryClientBridge( MemoryClientBridge memoryClientBridge )
	{
		this.memoryClientBridge = memoryClientBridge;
	}
	
	/**
	 * Creates the parent and the directory itself with single-level mkdir calls, ignoring their
	 * results, and returns name, the separator, instanceName and .substvar. Example: vars and inst
	 * give vars/inst.substvar where the separator is /.
	 */
	static String getDeploymentVarFileName( String name, String instanceName )
	{
		// create the directory if it does not exist
		File
			varDir = new File( name );
		
		File
			parentFile = varDir.getParentFile();
		if( parentFile != null && ! parentFile.exists() )
		{
			parentFile.mkdir();
		}
		
		if ( ! varDir.exists() )
		{
			varDir.mkdir();
		}
		
		StringBuffer
			fileNameBuffer = new StringBuffer();
		fileNameBuffer.append( name );
		fileNameBuffer.append( File.separator );
		fileNameBuffer.append( instanceName );
		fileNameBuffer.append( ".substvar" );
		
		return fileNameBuffer.toString();
	}

	// reads the deployment variable file if it exists, otherwise nothing
	// is loaded.
	public void 
	readDeploymentVars( String refVars )
	throws RepoException
	{
		// Remembers the directory and file name for writeDeploymentVars and deleteDeploymentFile.
		// A file that is empty or missing leaves the variables as they were, and a file that loads
		// to nothing clears them. Any error becomes OperationFailedException, and the stream is
		// closed in every case.
		if( mServerTrace.on )
			mServerTrace.trace( "In read for Deployment Vars: " + this.getInstanceName() );
		if( refVars == null )
			return;
		
		mDeploymentVarDir = refVars;
		
		mDeploymentVarFile = getDeploymentVarFileName( mDeploymentVarDir,
								this.getInstanceName() );
		
		File
			fileToRead = new File( mDeploymentVarFile );
		
		if( fileToRead.exists() )
		{
			FileInputStream
				fileInputStream = null;
			try 
			{
				fileInputStream = new FileInputStream( fileToRead );
				if( fileInputStream.available() > 0 )
				{
					DeploymentVarXMLLoader
						loader = new DeploymentVarXMLLoader();
					GlobalVarArray
						vars = loader.load( fileInputStream );
					if( vars == null )
					{
						db.setDeploymentVarVals( null );
					}
					else
					{
						db.setDeploymentVarVals( vars.getArray() );
					}
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				throw new OperationFailedException( "cannot read instance deployment variable file "
						+ this.getInstanceName() + ": " + fnfe.getMessage() );
			}
			catch ( Exception e )
			{
				throw new OperationFailedException( "cannot read instance deployment variable file "
						+ this.getInstanceName() + ": " + e.getMessage() );
			}
			finally 
			{
				if( fileInputStream != null )
				{
					try
					{
						fileInputStream.close();
					}
					catch( Exception ex )
					{
					}
					fileInputStream = null;
				}
			}
		}
		else
		{
			RepoLog.verbose( RepoMessageBundle.getMessage("AEREPO-300060", this.getInstanceName() ) );
		}
	}
	
	/**
	 * Without a prior read, the directory comes from the dirName instance property. The file is
	 * overwritten with an XML document in UTF-8 listing each non-null variable's escaped name and
	 * value; null entries are skipped, and a null array writes an empty list.
	 */
	public void 
	writeDeploymentVars( GlobalVar[] vars )
	throws RepoException
	{
		if( mDeploymentVarDir == null )
		{
			mDeploymentVarDir = mInstanceInfo.getProperty( "dirName" );
		}
		if( mDeploymentVarFile == null )
		{
			mDeploymentVarFile = getDeploymentVarFileName( mDeploymentVarDir,
				this.getInstanceName() );
		}
		
		FileOutputStream
			fileOutputStream = null;
		PrintWriter
			writer = null;
		try 
		{
			fileOutputStream = new FileOutputStream( mDeploymentVarFile );
			writer = new PrintWriter( new OutputStreamWriter( fileOutputStream, "UTF-8") );

			writer.println( "<?xml version = \"1.0\" encoding = \"UTF-8\"?>" );
			writer.println( "<repository xmlns:xsi = \"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns = \"http://www.tibco.com/xmlns/repo/types/2002\">" );

			writer.println( "      <globalVariables>" );
			for( int i = 0; vars != null && i < vars.length; ++i )
			{
				if( vars[i] == null )
					continue;
				writer.println( "            <globalVariable>" );
				
				writer.print( "                    <name>" );
				writer.print( escapeXml( vars[i].getName() ) );
				writer.println( "</name>" );
				
				writer.print( "                    <value>" );
				writer.print( escapeXml( vars[i].getValue() ) );
				writer.println( "</value>" );
				
				writer.println( "            </globalVariable>" );
			}
			writer.println( "      </globalVariables>" );

			writer.println( "</repository>" );
			
			// The writer is only flushed here; closing the underlying stream in the finally block
			// ends the file.
			writer.flush();
		}
		catch ( FileNotFoundException fnfe )
		{
			throw new OperationFailedException( "cannot write instance deployment variable file "
					+ this.getInstanceName() + ": " + fnfe.getMessage() );
		}
		catch( UnsupportedEncodingException uee )
		{
			throw new OperationFailedException( "UTF-8 encoding format is not supported " + 
					uee.getMessage() );
		}
		finally 
		{
			if( fileOutputStream != null )
			{
				try
				{
					fileOutputStream.close();
				}
				catch( Exception ex )
				{
				}
				fileOutputStream = null;
			}
		}
	}

	// escapes markup characters so a value cannot break the written document
	private static String
	escapeXml( String s )
	{
		// A null value is written as the text null. Example: a<b&c becomes a&lt;b&amp;c.
		if( s == null )
			return "null";
		StringBuffer
			b = new StringBuffer( s.length() );
		for( int i = 0; i < s.length(); ++i )
		{
			char c = s.charAt( i );
			switch( c )
			{
				case '&':	b.append( "&amp;" ); break;
				case '<':	b.append( "&lt;" ); break;
				case '>':	b.append( "&gt;" ); break;
				case '"':	b.append( "&quot;" ); break;
				case '\'':	b.append( "&apos;" ); break;
				default:	b.append( c );
			}
		}
		return b.toString();
	}

	/**
	 * Also records refVars and the file name for later writes; getDeploymentVarFileName may create
	 * the directory even though the file is being deleted. A missing file is not an error.
	 */
	public void 
	deleteDeploymentFile( String refVars )
	{
		if( mServerTrace.on )
			mServerTrace.trace( "In deleting Deployment Vars: " + this.getInstanceName() );
		if( refVars == null )
			return;
		mDeploymentVarDir = refVars;
		mDeploymentVarFile = getDeploymentVarFileName( mDeploymentVarDir,
				this.getInstanceName() );
		
		File
			fileToRead = new File( mDeploymentVarFile );
		if( fileToRead.exists() )
		{
			fileToRead.delete();
		}
	}

	/**
	 * Does nothing with security off and needs rollbackInfo otherwise. commitCache calls it before
	 * the nodes are removed, so their paths still resolve; only rule slot 0 of each node is
	 * passed.
	 */
	private void
	rollbackDeletedChildRules( CommitData cd, NodeCache nc, SecurityRollbackInfo rollbackInfo )
	throws RepoSecurityException
	{
		// for each deleted node, tell security to prepare its child rules for deletion.
		if (securityContext == null)
			return;
		
		if( rollbackInfo == null )
			throw new RepoSecurityException("We need Security Rollback Info.");
		
		String
			user = cd.user.intern();
	      
		if( null != cd.deleted )
		{
			for( int ii = 0; ii < cd.deleted.length; ++ii )
			{
				Node
					n = nc.get( cd.deleted[ii] );
				String
					nodeName = nc.formPathString( n );
				if( nodeName == null || nodeName.length() < 1 ) 
					throw new RepoSecurityException( "Can not find node " + nodeName );
				nodeName = nodeName.substring( 1 );
				
				((RepoSecure)securityContext).deleteChildRules( 
					"tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
					nodeName, n.rules[0], user, rollbackInfo );
			}
		}
	}

	/**
	 * renamed, origNames and isParentChanged are parallel arrays and must have the same length.
	 * For each renamed node still cached that has rules, the child rules are recreated under the
	 * new path from the old one when the parent stayed the same, and the old path's child rules
	 * are then deleted. Deleted ACL entries are removed next and added ones set, all with paths
	 * lacking the leading /.
	 */
	private void rollbackRenamedNodesAndAcls( CommitData cd, NodeCache nc, SecurityRollbackInfo rollbackInfo )
	throws RepoSecurityException
	{
		if (securityContext == null)
			return;
		if( rollbackInfo == null )
			throw new RepoSecurityException("We need Security Rollback Info.");
		String
			user = cd.user.intern();
		if( null != cd.renamed )
		{
			if( cd.origNames == null || cd.isParentChanged == null ||
					cd.renamed.length != cd.origNames.length ||
					cd.renamed.length != cd.isParentChanged.length )
				throw new RepoSecurityException("Commit info for renamed is incomplete");
			for( int i = 0; i < cd.renamed.length; ++i )
			{
				Node
					n = nc.get( cd.renamed[i] );
				if( null != n )
				{
				  String
					newName = nc.formPathString( n );
				  if( newName == null || !newName.startsWith( "/" ) ) 
				    throw new RepoSecurityException( "Can not find node " + newName );
				  // remove the leading "/"
				  newName = newName.substring( 1 );
		      
				  if( cd.origNames[i] == null || !cd.origNames[i].startsWith( "/" ) ) 
				    throw new RepoSecurityException( "Can not find node with old name " + cd.origNames[i] );
				  // remove the leading "/"
				  String
					oldName = cd.origNames[i].substring( 1 );
		        		        
				  if( cd.isParentChanged[i] == false && ( n.rules != null ) )
				  {
				    // parent is not changed
				    ((RepoSecure)securityContext).createChildRules(
						   "tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
						   oldName, n.rules[0], user, newName, rollbackInfo );
				  }
				  if( n.rules != null )
				  {
				    ((RepoSecure)securityContext).deleteChildRules(
						    "tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
						    oldName, n.rules[0], user, rollbackInfo );
				  }
				}
			}
		}
		if( null != cd.aclDeleted && cd.aclDeleted.length > 0)
		{
		    for( int i = 0; i < cd.aclDeleted.length; ++i )
		    {
				if ( cd.aclDeleted[i] == null )
					throw new RepoSecurityException("PermissionInfo for deleting rule is null");
				String
					uri = cd.aclDeleted[i].getRulePath().toString();
				if( uri == null || uri.length() < 1 ) 
					throw new RepoSecurityException("PermissionInfo for deleting rule has invalid rule name");
				uri = uri.substring( 1 ); // cut first slash mark
				((RepoSecure)securityContext).deleteRule( 
				    "tibcr@" + getInstanceOwner() + "@" + getInstanceName(),
				    uri, cd.aclDeleted[i].getPriv(), user, rollbackInfo );
		    }
		}
		if( null != cd.aclAdded && cd.aclAdded.length > 0)
		{
		    for( int i = 0; i < cd.aclAdded.length; ++i )
		    {
				if ( cd.aclAdded[i] == null )
					throw new RepoSecurityException("PermissionInfo for setting rule is null");
				String
					uri = cd.aclAdded[i].getRulePath().toString();
				if( uri == null || uri.length() < 1 ) 
					throw new RepoSecurityException("PermissionInfo for setting rule has invalid rule name");
				uri = uri.substring( 1 ); // cut first slash mark
				Vector
					acl = cd.aclAdded[i].getACL();
				String[]
					list;
				// A null ACL vector is sent as an empty list.
				if( acl == null )
					list = new String[0];
				else
				{
					list = new String[acl.size()];
					acl.copyInto( list );
				}
				((RepoSecure)securityContext).setACL( 
				    "tibcr@" + getInstanceOwner() + "@" + getInstanceName(), 
				    uri, cd.aclAdded[i].getPriv(), list, user, rollbackInfo );
		    }
		}
	}
	
	/**
	 * Compares the text before the last /. Examples: /a/b and /a/c give true; x and y, neither
	 * with a /, give true; /a and a give false.
	 */
	private boolean sameParentPath(String path1, String path2)
	{
		int
			sep1 = path1.lastIndexOf('/'),
			sep2 = path2.lastIndexOf('/');
		
		return ((sep1 == -1) && (sep2 == -1)) || ((sep1 != -1) && (sep2 != -1)
				&& path1.substring(0, sep1).equals(path2.substring(0, sep2)));
	}

	private void
	ignoreInt( int s )
		{ return; }

	private void
	ignoreIntString( int s0, String s1 )
		{ return; }
        
	// totals for the script interpreter
	int
	countTotalConnections()
		{ return connectionCount; }
	/**
	 * 0 when db is null.
	 */
	int
	countTotalNodes()
		{ return db == null? 0: db.size(); }
	/**
	 * Returns 0 when no read-write client is connected, without asking the cache.
	 */
	int
	countLockedNodes()
	{
		if( null == readWriteClients )
			return 0;
		else
			return db.countLockedNodes();
	}
        
	/**
	 * An empty two-column array when no read-write client is connected.
	 */
	String[][]
	getListOfLockedNodes()
	{
		if( null == readWriteClients )
			return new String[0][2];
		else
			return db.getListOfLockedNodes();
	}
        
	int
	getSizeOfInstance()
	{
		return db.getSizeOfInstance();
	}
    
	/**
	 * Counting walks the list under this server's monitor; countReadwriteClients does the same for
	 * the other list.
	 */
	int
	countReadonlyClients()
	{
		int	
			cnt = 0;
        
		synchronized( this )
		{ 
			for( ClientRec r = readOnlyClients; null != r; r = r.next )
				++cnt;
		}
		return cnt;      
	}
   
	int
	countReadwriteClients()
	{
		int	
			cnt = 0;
        
		synchronized( this )
		{ 
			for( ClientRec r = readWriteClients; null != r; r = r.next )
				++cnt;
		}   
      
		return cnt;      
	}
   
	/**
	 * Appends each non-null read-only id; addReadwriteClientNameToVector does the same for
	 * read-write ids.
	 */
	void
	addReadonlyClientNameToVector( Vector v )
	{
		synchronized( this )
		{ 
			for( ClientRec r = readOnlyClients; null != r; r = r.next )
				if( r.id != null )
				v.addElement( r.id );
		}
	}

	void
	addReadwriteClientNameToVector( Vector v )
	{
		synchronized( this )
		{ 
			for( ClientRec r = readWriteClients; null != r; r = r.next )
				if( r.id != null )
				v.addElement( r.id );
		}
	}

	/**
	 * Covers added, modified, secureAdded and secureModified.
	 */
	protected void
	fillInNodeData( CommitData cd )
	{
		fillInNodeData( cd.added );
		fillInNodeData( cd.modified );
		fillInNodeData( cd.secureAdded );
		fillInNodeData( cd.secureModified );
	}
    
	/**
	 * Completes nodes that arrive without content. A nameless node takes its name, and its data if
	 * there is any, from the cached node with the same id. An object node (positive id) still
	 * lacking data then takes the cached data when that is non-empty, and otherwise goes through
	 * fetchNodeData; nodes with id 0 or below only get the name step.
	 */
	protected void
	fillInNodeData( Node[] nodes )
	{
		if( null == nodes )
			return;
		for( int i = 0; i < nodes.length; ++i )
		{
			Node
				oldNode = null;
			if( nodes[i].name == null )
			{
				oldNode = db.get( nodes[i].id );
				if( null != oldNode )
				{
					nodes[i].name = oldNode.name;
					if( oldNode.data != null )
						nodes[i].data = oldNode.data;
				}
			}
			if( nodes[i].id > 0 
			&& ( null == nodes[i].data
			|| nodes[i].data.getCount() == 0 ) )
			{
				if( null == oldNode )
					oldNode = db.get( nodes[i].id );
				if( null != oldNode  
				&&  oldNode.data != null
				&& oldNode.data.getCount()!= 0 )
				{
					nodes[i].data = oldNode.data;
				}
				else
					nodes[i] = fetchNodeData( nodes[i] );
			}
		}
	}

    /**
     * Builds what listeners and commit history see: the renames and removed variables are copied,
     * the version is set to the count after the commit, the deleted ids lose the never-committed
     * ones, and the added, modified and variable entries are re-read from the cache by id or name,
     * so a missing entry becomes null.
     */
    protected CommitData 
    constructCommitDataForCommitNotification( CommitData cData,  int[] deletedChildren )
    {
        CommitData
            clientCd = new CommitData( cData.user );
        clientCd.renamed = cData.renamed;
        clientCd.origNames = cData.origNames;
        clientCd.isParentChanged = cData.isParentChanged;
        clientCd.version = commitCnt;
        clientCd.remVars = cData.remVars;
        // leave out the deleted nodes which were never committed
        if( null != cData.deleted 
        	&&  deletedChildren != null && deletedChildren.length > 0 )
        {
        	clientCd.deleted = new int[cData.deleted.length];
        	int
        		pos = 0,
        		cursor = 0;
        	// Two-cursor filter that assumes deletedChildren lists its ids in the same relative
        	// order as cData.deleted. Example: deleted {3, -2, 5} with deletedChildren {-2} gives
        	// {3, 5}.
        	for( int i = 0, dc = cData.deleted.length; i < dc; ++i )
        	{
        		if( cursor < deletedChildren.length 
        				&& cData.deleted[i] == deletedChildren[cursor] )
        		{
        			++cursor;
        		}	
        		else
        		{
        			clientCd.deleted[pos++] = cData.deleted[i];
        		}    
        	}
        	int[]
        		a = new int[pos];
        	// Trims the array to the ids actually kept.
        	System.arraycopy( clientCd.deleted, 0, a , 0, pos );
			clientCd.deleted = a;
        }
        else
      	{
        	clientCd.deleted = cData.deleted;
      	}
        if( null != cData.added )
        {
            clientCd.added = new Node[cData.added.length];
            for( int i = cData.added.length-1; 0 <= i; --i )
                clientCd.added[i] = db.get( cData.added[i].id );
        }
        else
        	clientCd.added = null;
        if( null != cData.modified )
        {
            clientCd.modified = new Node[cData.modified.length];
            for( int i = cData.modified.length-1; 0 <= i; --i )
            	clientCd.modified[i] = db.get( cData.modified[i].id );
        }
        else
            clientCd.modified = null;
        if( null != cData.modVars )
        {
            clientCd.modVars = new GlobalVar[cData.modVars.length];
            for( int i = cData.modVars.length-1; 0 <= i; --i )
                clientCd.modVars[i] = db.getGlobalVar( cData.modVars[i].getName() );
        }
        else
            clientCd.modVars = null;
        return clientCd;
    }
}
