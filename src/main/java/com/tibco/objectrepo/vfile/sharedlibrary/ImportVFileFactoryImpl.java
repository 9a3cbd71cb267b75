/*
 * Builds a merged, lazily cached tree of ImportVFile wrappers that overlays one primary
 * VFileFactory with an ordered array of imported factories. A lookup first walks the cached tree
 * from rootDirectory. On a miss it climbs to the nearest cached directory, then builds each
 * missing segment by asking the primary factory and then the imported factories in order, and
 * attaches every imported match to the new wrapper. create, delete and the setters write only to
 * the primary factory. Getters like getUser and getURI fall back to the imported factories in
 * array order, and a rollback event drops the cached tree.
 */
package com.tibco.objectrepo.vfile.sharedlibrary;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.objectrepo.ExistsException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.ImportVFileFactory;
import com.tibco.objectrepo.vfile.SessionId;
import com.tibco.objectrepo.vfile.User;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileFactoryEvent;
import com.tibco.objectrepo.vfile.VFileListener;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.util.ArrayList;

/**
 * The VFileFactory for shared resources.
 */
public class ImportVFileFactoryImpl implements VFileFactory, ImportVFileFactory, VFileListener {

	/**
	 * Constructor.
	 */
	public ImportVFileFactoryImpl() {
	}
	
	/**
	 * Constructor.
	 * @param primaryVFileFactory the primary <code>VFileFactory</code>
	 */
	public ImportVFileFactoryImpl(VFileFactory primaryVFileFactory) {
		
		// setPrimaryVFileFactory also builds the root wrapper from the primary factory's root
		// directory, which get needs as its starting point.
		setPrimaryVFileFactory(primaryVFileFactory);
		primaryVFileFactory.addVFileListener(this);
	}

	// ///////////////////////////////////////////
	// Implements methods in interface VFileFactory
	
	public VFile get(String uri) throws ObjectRepoException {

		// Strips the import prefix and this factory's URI so the path resolves against the cached
		// tree's root.
		String relativeUri = getRelativeUri(uri);
		return get(new VPath(relativeUri));
	}

	public VFile get(VPath vpath) throws ObjectRepoException {
		
		ImportVFile candidate = null;

		// Rebases the path against this factory's URI through VPath.getProjectPath before
		// searching the cache.
		vpath = vpath.getProjectPath( new VPath(getURI()) );

		// Fast path: an exact hit in the cached tree needs no factory calls.
		candidate = getVFileInMemory(vpath);

		// If candidate not null, just return it.
		if (candidate != null) {
			return candidate;
		}

		// Need to find the nearest parent.
		VPath parentVPath = null;
		ImportVFileDirectory parentVFile = null;
		VPath ancestorPath = vpath;

		// Climbs until a cached directory ancestor is found; uncached ancestors are skipped, and
		// running past the top (null parent) falls back to rootDirectory with a null parentVPath.
		while (parentVFile == null) {
			ancestorPath = ancestorPath.getParent();

			if (ancestorPath == null) {
				parentVFile = rootDirectory;
				continue;
			}

			ImportVFile imp = getVFileInMemory(ancestorPath);

			if (imp instanceof ImportVFileDirectory) {
				parentVFile = (ImportVFileDirectory) imp;
			}
			else if (imp instanceof ImportVFileStream) {
				throw new NotAllowedException("Not allowed to create a vfile under a vfilestream node");
			}
		}

		parentVPath = ancestorPath;

		// No exact match, so we have to do this manually.
		VFile vfile = null;
		VPath child = null;

		int depth = 0;
		
		// A null parentVPath means building starts from the root at segment zero.
		if ( parentVPath == null )
			depth = 0;
		else
			depth = parentVPath.depth();

		ImportVFile newChild = null;

		// Adds one segment per pass. For /a/b/c with only /a cached, depth starts at 1, the first
		// pass builds /a/b/ and the second builds /a/b/c.
		while ((parentVFile != null) && (depth < vpath.depth())) {
			if (parentVPath == null ) {
				// Every segment but the last gets a trailing slash, so intermediate paths are
				// asked for as directories.
				if ( depth < vpath.depth() - 1 )
					child = new VPath("/" + vpath.nameAt(depth) + "/");
				else
					child = new VPath("/" + vpath.nameAt(depth) );				
			}
			else {
				if ( depth < vpath.depth() - 1 )
					child = parentVPath.append( vpath.nameAt(depth) + "/");
				else
					child = parentVPath.append( vpath.nameAt(depth) );				
			}

			depth++;

			// Let the factories provide the vfile.
			if (primaryFactory != null) {
				// The primary factory wins; imported factories are only asked when it returns
				// null, and the loop stops at the first imported hit.
				vfile = primaryFactory.get(child);
			}

			if (vfile == null && importedFactories != null) {
				for (int i1 = 0; i1 < importedFactories.length && vfile == null; i1++) {
					VFileFactory fact = importedFactories[i1];
					vfile = fact.get( child );
				}
			}

			// Found one, should redirect to this guy.
			if ( vfile instanceof VFileStream ) {
				newChild = new ImportVFileStream( this, parentVFile, vfile );
			}
			else if (vfile instanceof VFileDirectory) {
				// Only a directory wrapper advances the parent, so later segments are built
				// beneath it.
				newChild = new ImportVFileDirectory( this, parentVFile, vfile );

				parentVFile = (ImportVFileDirectory) newChild;
				parentVPath = child;
			}
			else {
				newChild = null;
			}
			
			// A segment no factory knows ends the lookup with null, and nothing deeper is built.
			if ( newChild == null) {
		
				return newChild;
			}
			else {
				// Attaches each imported factory's match for this path to the wrapper, so it knows
				// every source that supplies the same path.
				for (int i1 = 0; i1 < importedFactories.length; i1++) {
					vfile = importedFactories[i1].get( child );					
					if ( vfile != null) {
						newChild.set( vfile );
					}
				}
			}
		}

		return newChild;
	}

	/**
	 * Fails unless a primary factory is set. If the path is supplied only by an imported factory,
	 * the item is created in the primary factory and the existing wrapper is rebound to it. If the
	 * primary factory already has it, ExistsException is thrown. Otherwise the item is created in
	 * the primary factory and looked up again so a wrapper is built and cached.
	 */
	public VFile create(String uri, boolean directory) throws ObjectRepoException {

		if (primaryFactory == null) {
			throw new OperationFailedException("Primary factory is null");
		}

		VPath vpath = new VPath(uri);
		VFile current = null;
		VFile created = null;

		if (primaryFactory != null) {

			current = (ImportVFile) get(vpath);
			if (current != null) {

				if (isImported(current)) {
					
					created = primaryFactory.create(uri, directory);
					((ImportVFile) current).set(created);
					// After creation the primary factory holds ancestors that may still be bound
					// to imported copies, so they are rebound here.
					fixParent( current );
				} else {
					
					throw new ExistsException("Already exists: "+uri, uri);
				}
			} else {

				primaryFactory.create(uri, directory);
				
				current = get(uri);
				fixParent( current );
			}
		} else {
			
			throw new OperationFailedException("Primary VFileFactory is null");
		}

		return current;
	}

	public void delete(String uri) throws ObjectRepoException {

		if (primaryFactory == null) {
			throw new OperationFailedException("Primary factory is null");
		}

		// Deletion goes through the wrapper, which resolves to whichever source backs the path.
		VFile vfile = get(uri);

		if (vfile != null) {
			
			vfile.delete();
		}
	}

	public boolean exists(String uri) throws ObjectRepoException {
		
		boolean exists = false;

		if (primaryFactory != null) {
			// The primary factory gets the raw URI; imported factories get the relative form and
			// are tried only while nothing has been found.
			exists = primaryFactory.exists(uri);
		}

		if (!exists && importedFactories != null) {
			for (int i = 0; !exists && i < importedFactories.length; i++) {
				exists = importedFactories[i].exists(getRelativeUri(uri));
			}
		}

		return exists;
	}

	public boolean existsPersistently(String uri) throws ObjectRepoException {

		boolean exists = false;

		if (primaryFactory != null) {
			try {
				// A failure from any factory is traced and counted as not found, so the next
				// factory is still asked.
				exists = primaryFactory.existsPersistently(uri);
			}
			catch (Exception e) {
				if (trace.on) {
					trace.trace(e);
				}
			}
		}

		if (!exists && importedFactories != null) {
			for (int i = 0; !exists && i < importedFactories.length; i++) {
				try {
					exists = importedFactories[i].existsPersistently(getRelativeUri(uri));
				}
				catch (Exception e) {
					if (trace.on) {
						trace.trace(e);
					}
				}
			}
		}

		return exists;
	}

	public boolean isReadable(String uri) throws ObjectRepoException {

		// With no primary factory, everything reports readable.
		boolean isReadable = true;

		if (primaryFactory != null) {
			isReadable = primaryFactory.isReadable(uri);
		}

		return isReadable;
	}

	public SessionId getSessionId() {

		SessionId session = null;

		if (primaryFactory != null) {
			session = primaryFactory.getSessionId();
		}

		if (session == null && importedFactories != null) {
			// The first non-null session in order wins: the primary factory first, then the
			// imported factories by array position.
			for (int i = 0; session == null && i <= importedFactories.length - 1; i++) {
				session = importedFactories[i].getSessionId();
			}
		}

		return session;
	}

	public void setSessionId(SessionId session) {

		if (primaryFactory != null) {

			// Only the primary factory receives the session; imported factories keep their own.
			primaryFactory.setSessionId(session);
		}
	}

	public User getUser() {

		User user = null;

		if (primaryFactory != null) {
			user = primaryFactory.getUser();
		}

		if (user == null && importedFactories != null) {
			for (int i = 0; user == null && i <= importedFactories.length - 1; i++) {
				user = importedFactories[i].getUser();
			}
		}

		return user;
	}

	public void setUser(User user) {

		if (primaryFactory != null) {
			primaryFactory.setUser(user);
		}
	}

	public VFileDirectory getRootDirectory() {

		return rootDirectory;
	}

	public String getURI() {

		String uri = null;

		if (primaryFactory != null) {
			uri = primaryFactory.getURI();
		}

		if (uri == null && importedFactories != null) {
			for (int i = 0; uri == null && i <= importedFactories.length - 1; i++) {
				uri = importedFactories[i].getURI();
			}
		}

		// Falls back to "/" when no factory reports a URI, so callers doing prefix work never see
		// null.
		if (uri == null) {
			return "/";
		}
		return uri;
	}

	public void destroy() {

		if (primaryFactory != null) {

			primaryFactory.destroy();
		}
		
		// Destroys every imported factory as well, then resets the array to empty so later loops
		// over it do nothing.
		for (int i = 0; i < importedFactories.length; i++) {

			importedFactories[i].destroy();
		}
		
		primaryFactory = null;
		importedFactories = new VFileFactory[0];
	}

	public void addVFileListener(VFileListener vfileListener) {
		
		if (primaryFactory != null) {
			// Listeners only receive events from the primary factory.
			primaryFactory.addVFileListener(vfileListener);
		}
	}
	
	public void removeVFileListener(VFileListener vfileListener) {
		
		if (primaryFactory != null) {
			primaryFactory.removeVFileListener(vfileListener);
		}
	}
	
	public InstanceInfo getInstanceInfo() {
		
		InstanceInfo ii = null;

		if (primaryFactory != null) {
			ii = primaryFactory.getInstanceInfo();
		}

		if (ii == null && importedFactories != null) {
			for (int i = 0; ii == null && i <= importedFactories.length - 1; i++) {
				ii = importedFactories[i].getInstanceInfo();
			}
		}

		return ii;
	}
	
	public void setInstanceInfo(InstanceInfo ii) throws ObjectRepoException {
		
		if (primaryFactory != null) {
			primaryFactory.setInstanceInfo(ii);
		}
		else {
			throw new OperationFailedException("Primary VFileFactory is null");
		}
	}
	
	public boolean isCaseSensitive() {

		if (primaryFactory != null) {
			return primaryFactory.isCaseSensitive();
		}
		// Defaults to case-sensitive when there is no primary factory.
		return true;
	}

	// ///////////////////////////////////////////////////////////
	// Implements methods in interface ImportVFileFactory extends
	// VFileFactory

	public VFileFactory getPrimaryFactory() {

		return primaryFactory;
	}

	/**
	 * Registers this object for the primary factory's events, then builds the root wrapper or, if
	 * one exists, drops its cached children and rebinds it to the new primary root. Failures are
	 * only traced, leaving the root as it was.
	 */
	public void setPrimaryVFileFactory(VFileFactory primaryFactory) {
		
		primaryFactory.addVFileListener(this);
		this.primaryFactory = primaryFactory;

		try {
			if (rootDirectory == null) {				
				rootDirectory = new ImportVFileDirectory( this, null, this.primaryFactory.getRootDirectory() );
			}
			else {
				
				rootDirectory.clearChildren();
				rootDirectory.set( this.primaryFactory.getRootDirectory() );
			}
		}
		catch (Exception e) {
			if (trace.on) {
				trace.trace(e);
			}
		}
	}

	/**
	 * When replacing imported factories, resets the root and keeps its primary binding only if the
	 * root currently resolves to the primary factory. It then attaches each imported root. A null
	 * array leaves the current imported factories in place.
	 */
	public void setImportedFactories(VFileFactory[] importedFactories) {

		if ( this.importedFactories != null && rootDirectory != null ) {
			
			VFile vfile = rootDirectory.getEffectiveVFile();
			
			boolean found = vfile.getFactory() == primaryFactory;
			
			rootDirectory.reset();
			
			if ( found ) {
				rootDirectory.set( vfile );
			}
		}	

		if (importedFactories != null) {

			this.importedFactories = importedFactories;

			for (int i = 0; i < this.importedFactories.length; i++) {
				
				if ( rootDirectory != null ) {
					rootDirectory.set( this.importedFactories[i].getRootDirectory() );
				}
				else {
					try {						
						// With no root yet, the first imported root creates the wrapper and later
						// ones are attached to it through set.
						rootDirectory = new ImportVFileDirectory( null, null, this.importedFactories[i].getRootDirectory() );
					}
					catch (Exception e) {
						if (trace.on) {
							trace.trace(e);
						}
					}
				}
			}
		}
	}

	public VFileFactory getImportSource(VFile vfile) {

		if (vfile instanceof ImportVFile) {
			// Reports the factory behind the wrapper's effective VFile rather than the wrapper
			// itself.
			return ((ImportVFile) vfile).getEffectiveVFile().getFactory();
		}

		return vfile.getFactory();
	}

	/**
	 * True only for a wrapper whose effective VFile comes from a factory other than the primary
	 * one; plain VFiles are never imported.
	 */
	public boolean isImported(VFile vfile) {

		if (vfile instanceof ImportVFile) {

			VFile factoryVFile = ((ImportVFile) vfile).getEffectiveVFile();

			if (factoryVFile.getFactory() != primaryFactory) {
				return true;
			}
		}

		return false;
	}

	public boolean hasImportConflicts(VFile vfile) {

		if (vfile instanceof ImportVFile) {
			return ((ImportVFile) vfile).hasImportConflicts();
		}

		return false;
	}

	/**
	 * Returns null, not an empty array, when there are no conflicts.
	 */
	public VFileFactory[] getImportConflicts(VFile vfile) {

		if (hasImportConflicts(vfile)) {

			return ((ImportVFile) vfile).getImportConflicts();
		}

		return null;
	}

	// ///////////////////////////////////////////////////////////
	// Implements methods in interface VFileListener
	public void factoryEvent(VFileFactoryEvent event) {
		
		// On a rollback factory event, the whole cached tree below the root is dropped.
		if ( event.getType() == VFileEvent.OBJECT_ROLLBACK ) {
			rootDirectory.clearChildren();
		}
	}
	/**
	 * Single-object events need no handling; only the rollback factory event changes the cache.
	 */
	public void singleEvent(VFileEvent event, String oldUri, String newUri) {

	}
	
	// //////////////////////////////////////////////////////////
	// protected methods

	protected ImportVFile getVFileInMemory(VPath vpath) {

		// Follows cached children by name from the root. A zero-depth path yields the root. For
		// /a/b/c where a is a stream, the walk stops with depth 1 and the result is null.
		int depth = 0;
		ImportVFileDirectory parentDir = rootDirectory;
		ImportVFile vfile = parentDir;

		while ((parentDir != null) && (depth < vpath.depth())) {
			vfile = parentDir.getChild(vpath.nameAt(depth++));

			if ((vfile != null) && (vfile instanceof ImportVFileDirectory)) {
				parentDir = (ImportVFileDirectory) vfile;
			} else {
				parentDir = null;
			}
		}

		if ( depth < vpath.depth() ) {
			vfile = null;
		}

		return vfile;
	}

	/**
	 * Walks up from the file's parent and rebinds each imported ancestor to the primary factory's
	 * item at the same URI, if one exists; it stops at the first ancestor that is not imported.
	 */
	protected void fixParent(VFile vfile) throws ObjectRepoException {

		VFileDirectory parent = vfile.getParent();

		while ((parent != null) && (isImported(parent))) {
	
			VFile found = primaryFactory.get(parent.getURI());
	
			if (found != null) {
	
				((ImportVFileDirectory) parent).set(found);
			}
	
			parent = parent.getParent();
		}
	}
	
	
	String getImportedUri( String uri ) {
		
		// Joins the import scheme prefix, this factory's URI and the relative path.
		return "imp:///" + getURI() + uri;	
	}
	
	/**
	 * Removes the import prefix and then this factory's URI prefix; with URI "/proj", "/proj/x/y"
	 * becomes "/x/y".
	 */
	String getRelativeUri( String uri ) {

		if ( uri.startsWith("imp:///") ) {

			uri = uri.substring( LEN );
		}

		String root = getURI();

		if ( root != null ) {

			int len = root.length();
	
			if ( root != null && uri.startsWith(root) ) {
				uri = uri.substring( len );
			}
		}
		
		return uri;
	}
	
	/**
	 * Return an array of imported vfile.
	 */
	VFile [] getImportVFiles( String uri ) {
		
		ArrayList<VFile> list = new ArrayList<VFile>();
		
		for (int i = 0; i < importedFactories.length; i ++ ) {
			VFile vfile;
			try {
				vfile = importedFactories[i].get(uri);
				
				if ( vfile != null ) {
					list.add(vfile);
				}
			}
			catch (Exception e) {
				if (trace.on) {
					trace.trace(e);
				}
			}			
		}
		
		return list.toArray(new VFile[0]);
	}
	
	// ////////////////////////////////////////////
	// Private

	static RepoTraceType trace = new RepoTraceType( "ImportVFileFactoryImpl" );
	
	/**
	 * Root of the cached wrapper tree; get, getVFileInMemory and factoryEvent all start here.
	 */
	private ImportVFileDirectory  rootDirectory;
	private VFileFactory primaryFactory;
	/**
	 * Starts empty so loops over it work before setImportedFactories is called.
	 */
	private VFileFactory[] importedFactories = new VFileFactory[0];

	static {
		// Registers the trace type once, when the class loads.
		RepoTrace.register(trace);
	}
}
