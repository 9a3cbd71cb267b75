/*
 * Repository-backed virtual file factory that turns paths into file objects and creates, saves and
 * rolls back through a single RepoClient. Paths under /defaultVars/ have no repository nodes: they
 * are answered from the client's list of global variables and served as RepoGV and RepoGVDirectory
 * objects. Other paths are looked up in the cache first, then fetched by global name. Directories
 * use their local path as the global name, while files are named through the binary mapper. Every
 * file object registers through add, which caches it and attaches it to a parent directory,
 * building a parent object when none is found. The constructor sets up the client, the cache and
 * the mapper context before buildGVvfiles and flushData run.
 */
package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.objectrepo.ExistsException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.mapper.BaseMapper;
import com.tibco.objectrepo.mapper.BinaryMapper;
import com.tibco.objectrepo.mapper.RepoClientMapperContext;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

public class LightRepoVFileFactory extends RepoVFileFactory {
	static RepoTraceType trace = new RepoTraceType("LightRepoVFileFactory"); 
	/**
	 * Root of the simulated global-variable tree, set to /defaultVars/ in the static initializer;
	 * paths under it never reach a node lookup.
	 */
	private static VPath defaultVarsPath;
	public LightRepoVFileFactory(String forName,
			RepoClient client)
		throws ObjectRepoException
	{
		init(forName,client);
		
		try {
			// The cache is rooted at node id 0, the same id that add treats as the root and never
			// attaches to a parent.
			mCache = new Cache(this,mClient.getNodeById(0));
		}
		catch (RepoException e) {
			throw new OperationFailedException("Could not find root node","/",e);
		}
		
		//open a context with node
		mContext = new RepoClientMapperContext(null, mClient,getURI(),null);
		
		buildGVvfiles();
		mClient.flushData();
	}
	@Override
	boolean existsPersistently(VPath vp)
			throws ObjectRepoException
	{
		try
		{
			// For global-variable paths, existence means that some variable matches the relative
			// path by prefix; if the variable list cannot be read, the answer is false.
			if (vp.isDescendentOf(defaultVarsPath)){
				String[] globalVars = null;
					try {
						globalVars = mClient.getAllGlobalVars();
					} catch (RepoException e){
					}
					if (null == globalVars) {
						return false;
					}
				return hasForPrefix(globalVars,vp.getPathRelativeTo(defaultVarsPath),vp.isDirectory());
			}
			else {
					GlobalName gn = null;
					try
					{
						String lp = vp.getLocalPath();
						// Directories use the local path directly while files go through the
						// binary mapper, the same rule getImpl uses, so both agree on which node a
						// path means.
						if (vp.isDirectory())
							gn = new GlobalName(lp);
						else
							gn = new GlobalName(mBinaryMapper.uriToGN(lp,mContext));		
						
						if(null != gn)
						{
							// A null node falls through to the final false.
							if(null != mClient.getNode(gn, false, false, false, false))
							{
								if (RepoLog.isEnabled("debug")) RepoLog.verbose("Pass: Perisistent testing Passed (1) in uri  " + vp.getLocalPath() );
								return true;
							}
						}
					}					
					catch(NodeNotFoundException e)
					{

						if (RepoLog.isEnabled("debug")) RepoLog.verbose("Failed: Perisistent testing failed (1) in uri  " + vp.getLocalPath() );
						return false;

					}
					catch (RepoSecurityException sx)
					{
						// access was refused, so the node is taken to exist
						return true;
					}
					catch(RepoException e)
					{
						// ignore, will fall through to last return 
						// and then return a value of false
					}
			}
		}
		catch(NotAllowedException e)
		{
			// ignore, will fall through to last return and then
			// return a value of false
		}
		if (RepoLog.isEnabled("debug")) RepoLog.verbose("Failed: Perisistent testing failed (2) in " + vp.getLocalPath() );
		return false;
	}
	/*
	 * Retrieve an item, regardless of if the cache line has
	 * it.
	 */
	@Override
	protected RepoNodeVFileImpl getImpl(VPath path)
		throws ObjectRepoException
	{
        if (null == path)
            throw new NotAllowedException("Illegal null parameter");

        // The cache is keyed by the normalized path, while the global-variable tests below use the
        // path as given.
        VPath npath = path.removeInternal();

		// Try the cache
        RepoNodeVFileImpl vfile = null;
        // The cache is read twice: here with false, and again with true once the global-variable
        // branch is ruled out.
        if (null !=mCache) vfile = mCache.get(npath,false);
        if(null != vfile)
        {
            // Found in cache
            return vfile;
        }
        try
        {

        	if (path.isDescendentOf(defaultVarsPath) ) {
        		String[] vars = mClient.getAllGlobalVars();
        		if (null == vars) 
        		{
        			return null;
        		}
        		VPath pathRelative = path.getPathRelativeTo(defaultVarsPath);
        		// A relative path of "/", meaning the /defaultVars/ directory itself, is replaced
        		// with null before the prefix test.
        		if (pathRelative != null && (pathRelative.getLocalPath().equals("/")) ){
        			pathRelative = null;
        		}
        		// Without a matching variable the result is null; with one, path.isDirectory()
        		// decides between a directory object and a variable object.
        		boolean hasForPrefix = hasForPrefix(vars,pathRelative,path.isDirectory());
        		if (!hasForPrefix) {
        			return null;
        		}
        		else if (path.isDirectory() ) {
        			return new RepoGVDirectory(this,path);
        		}
        		else {	
        			return new RepoGV(this,path.toString());
        		}
        	}
        	else {
        		RepoNodeVFileImpl r = null;
        		
        		// get again from cache if it wasn't there the first time
        		
        		if (null != mCache)  r = mCache.get(npath, true);
        		
        		if (null != r) return r;
        		
        		GlobalName gn = null;
        		String id = path.getLocalPath();
        		if (path.isDirectory() ){
            		gn = new GlobalName(path.getLocalPath());
        			// A null node leaves vfile null, so the method returns null.
        			RepoNode rn = mClient.getNode(gn, false, false, false, false);
	            	if (rn != null)
	            		vfile = new LightRepoDirectory(this,rn,rn.getRelativeName());
        		} else {
        			gn = new GlobalName(mBinaryMapper.uriToGN(id,mContext));
        			RepoNode rn = mClient.getNode(gn, false, false, false, false);
        			if (rn != null)
	            		vfile = new LightRepoObject(this,rn,
	                        path.getType(),path.getShortName(),mBinaryMapper);
        		}
        	}
        	return vfile;
        }
        catch(NodeNotFoundException nfx)
        {
            // A missing node yields null. Among other errors, the repository's NotAllowedException
            // becomes NotSupportedException and the rest become OperationFailedException.
            return null;
        }
        catch (com.tibco.infra.repository.NotAllowedException e) {
        	throw new NotSupportedException("get failure",path.toString(), e);
        }
        catch(com.tibco.infra.repository.OperationFailedException e)
        {
        	throw new OperationFailedException("get failure",path.toString(), e);
        }
        catch(RepoException nfx)
        {
            throw new OperationFailedException("get failure",path.toString(),nfx);
        }
        
	}
	/*
	 * Create a VFile in the repository
	 */
    @Override
    RepoNodeVFileImpl create(VPath path)
        throws ObjectRepoException
    {
        RepoNodeVFileImpl vfile = null;
        if (null == path)
            throw new NotAllowedException("Illegal argument, null path");

    	// Global-variable paths create no repository node and cannot raise the create exceptions
    	// below.
    	if (path.isDescendentOf(defaultVarsPath) ) {
    		if (path.isDirectory() ){
    			vfile = new RepoGVDirectory(this,path); 

    			// also create the default variables file of the directory
    			new RepoGV(this,path.toString() + "defaultVars.substvar");
    		}
    		else{
    			vfile = new RepoGV(this,path.toString());
    		}
    	}
    	else
    	{
    		String gnName = null;
    		GlobalName gn = null;
    		String id = path.getLocalPath();

    		try
    		{
    			RepoNode m = null;
    			RepoObjectNode f = null;
    			if (path.isDirectory() ){
    				gn = new GlobalName(id);
    				try {
    					// An existing directory is reused; if the existing node is not a
    					// directory, the NodeExistsException is rethrown and becomes
    					// ExistsException below.
    					m = mClient.createDirectory(gn);
    				}
    				catch (NodeExistsException nex) {
    					m = mClient.getNode(gn, false, false, false, false);
    					if (!(m instanceof RepoDirNode))
    						throw nex;
    				}
    				vfile = new RepoDirectory(this,m,path.toString());
    			} 
    			else {
    				gnName = mBinaryMapper.uriToGN(id,mContext);
    				// A new object starts with an empty Assoc; its content is written later
    				// through update.
    				Assoc a = new Assoc();
    				gn = new GlobalName(gnName);
    				f = mClient.createObject(gn,a);
    				vfile = new LightRepoObject(this, f,
                            path.getType(),path.getShortName(),mBinaryMapper);
    			}
    			vfile.mDirty = true;
    		}
    		catch (ClientResetException e) {
    			throw new OperationFailedException("create failure",path.toString(), e);
    		}
    		catch (NodeLockedException e) {
    			throw new NotAllowedException("create failure",path.toString(), e);
    		}
    		catch (NodeExistsException e) {
    			throw new ExistsException("create failure",path.toString(), e);
    		}
    		catch (com.tibco.infra.repository.NotAllowedException e) {
    			throw new NotAllowedException("create failure",path.toString(), e);
    		}
    		catch (com.tibco.infra.repository.OperationFailedException e) {
    			throw new OperationFailedException("create failure",path.toString(), e);
    		}
    		catch (RepoSecurityException e) {
    			throw new NotAllowedException("create failure",path.toString(), e);
    		}
    		catch (RepoException re)
    		{
    			throw new OperationFailedException("create failure",path.toString(), re);
    		}
    	} // not descendent of gvfile dir
    	// The added event fires for both global-variable and repository creations, and only when
    	// no exception was thrown above.
    	notifyListeners(new VFileEvent(vfile,System.currentTimeMillis(),VFileEvent.OBJECT_ADDED));
        return vfile;
    }
    
	@Override
	public void save() throws OperationFailedException {
		// Delegates to saveWithCount and discards the count.
		saveWithCount();
	}
	
	@Override
	public int saveWithCount() throws OperationFailedException {
		try {
			// The catch order matters: the specific repository exceptions get their own messages
			// before the generic RepoException catch.
			return mClient.commitWithCount();
		} catch (com.tibco.infra.repository.OperationFailedException e) {
			throw new OperationFailedException("Save failed",null, e);
		} catch (InstanceLockedException e) {
			throw new OperationFailedException("Save failed because project is locked by another user",null, e);
		} catch (ClientResetException e) {
			throw new OperationFailedException("Save failed because server was restarted and could not reestablish state",null, e);
		} catch (RepoException e) {
			throw new OperationFailedException("Save failed",null, e);
		}
	}
	
	@Override
	public int saveWithCount(boolean clear) throws OperationFailedException {
		try {
			// This overload always asks the client to retry.
			return mClient.commitWithCount(clear,true);
		} catch (com.tibco.infra.repository.OperationFailedException e) {
			throw new OperationFailedException("Save failed",null, e);
		} catch (InstanceLockedException e) {
			throw new OperationFailedException("Save failed because project is locked by another user",null, e);
		} catch (ClientResetException e) {
			throw new OperationFailedException("Save failed because server was restarted and could not reestablish state",null, e);
		} catch (RepoException e) {
			throw new OperationFailedException("Save failed",null, e);
		}
	}
	/**
	 * Static, so it is shared by all factories. It starts at 0, so the first successful commit
	 * always triggers a collection, and later ones do so only after more than 10000 ms have
	 * passed.
	 */
	static private long lastGcTime=0;  // do this every 10 seconds 
	@Override
	public int saveWithCount(boolean clear, boolean retry) throws OperationFailedException {
		try {
			int result =  mClient.commitWithCount(clear,retry);
			long now = System.currentTimeMillis();
			if (now - lastGcTime > 10000) {
				lastGcTime=now;
				System.gc();
			}
			return result;
		} catch (com.tibco.infra.repository.OperationFailedException e) {
			throw new OperationFailedException("Save failed",null, e);
		} catch (InstanceLockedException e) {
			throw new OperationFailedException("Save failed because project is locked by another user",null, e);
		} catch (ClientResetException e) {
			throw new OperationFailedException("Save failed because server was restarted and could not reestablish state",null, e);
		} catch (RepoException e) {
			throw new OperationFailedException("Save failed",null, e);
		}
	}

	@Override
	public void rollback() throws OperationFailedException {
		try {
			// Rollback failures are mapped with the same messages as the save methods.
			mClient.rollback();
		} catch (com.tibco.infra.repository.OperationFailedException e) {
			throw new OperationFailedException("Save failed",null, e);
		} catch (InstanceLockedException e) {
			throw new OperationFailedException("Save failed because project is locked by another user",null, e);
		} catch (ClientResetException e) {
			throw new OperationFailedException("Save failed because server was restarted and could not reestablish state",null, e);
		} catch (RepoException e) {
			throw new OperationFailedException("Save failed",null, e);
		}
	}
    @Override
    void add(RepoNodeVFileImpl child) 
    {
    	// Every child is cached first, including the root.
    	mCache.add(child);
    	// Id 0 is the root, which has no parent to attach to.
    	if (child.getId() != 0) {	// do not try to add the root node!
    		RepoDirectory dir = getParent(child);
    		if (dir != null ) {
    			dir.addChild(child);
    		} else {			// could be defaultVars, simulated 
    			if ( !(child instanceof RepoGV || child instanceof RepoGVDirectory)){
    				try {
    					if(child != null && child.mNode != null){
		    				// When no cached parent is found, the node's repository parent is
		    				// wrapped in a new LightRepoDirectory. A node without a parent is
		    				// attached to the cached root, id 0.
		    				RepoNode neoNode = child.mNode.getParent();
		    				RepoDirectory parentDir;
		    				if (neoNode != null)
		    					parentDir = new LightRepoDirectory(this,neoNode,neoNode.getRelativeName());
		    				else 
		    					parentDir= ((LightRepoDirectory)mCache.get(0));
		    				parentDir.addChild(child);
    					}
 		    		} catch (RepoException e){
		    		}; 
    			} else {		// under defaultVars
    				// A global-variable object's directory is its mPath plus "/". If none exists,
    				// a new RepoGVDirectory is made to hold the child, and a directory of any
    				// other type leaves the child unattached.
    				String myDir = child.mPath + "/";
    				try {
    					VFileDirectory gvDir = (VFileDirectory) get(myDir);
    					if (gvDir instanceof LightRepoDirectory) {
    						((LightRepoDirectory)gvDir).addChild(child);
    					} else if (gvDir == null) {
    						RepoGVDirectory anotherGVDir = new RepoGVDirectory(this,new VPath(myDir));
    						anotherGVDir.addChild(child);
    					}
    				} catch (ObjectRepoException e) {}	;
    			}
    		}
    	}	
    }

	/**
	 * Per-instance mapper used to name every non-directory node in this factory.
	 */
	BaseMapper mBinaryMapper = new BinaryMapper();
    static{
    	RepoTrace.register(trace);
    	// Assigned once per class load, before any factory exists, because every lookup compares
    	// against it.
    	defaultVarsPath = new VPath("/defaultVars/");
    }
}
