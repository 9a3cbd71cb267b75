package com.tibco.objectrepo.vfile.streamfile;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.SessionValues;
import com.tibco.objectrepo.ExistsException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.SessionId;
import com.tibco.objectrepo.vfile.User;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileFactoryEvent;
import com.tibco.objectrepo.vfile.VFileListener;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.repo.VCFileRepoServer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

public class FileFactory implements VFileFactory, FileFilter {
	protected List mSkipList = null;
	public void setFilterSkipList(List inSkipList) {
		mSkipList = inSkipList;
	}

	private boolean doFilter = true;
	public void setDoFilter(boolean inFilter) {
		doFilter = inFilter;
	}
	public boolean getDoFilter() {
		return doFilter;
	}

    protected boolean mEnforceCaseSensitivity = true;

    static RepoTraceType trace = new RepoTraceType("FileFactory");
    static
    {
		RepoTrace.register(trace);
    }

    /**
     * Cache of all open streams
     */
    private Cache streamCache;

    /**
     * Counter to generate int ids for directories
     */
    private int dirIdCounter;

    /**
     * Counter to generate int ids for objects - currently folders & files only
     */
    private int objIdCounter;

    private ArrayList listeners;
    private User user;
    private SessionId sessionId;
    private VPath rootPath;
    private boolean caseSensitive;

    private FileCommitData commitData;

    private RepoFactory repoFactory;
    private String instanceName;
    private String localRootDir;

    public FileFactory(String rootUri) throws OperationFailedException {

        if (rootUri == null) {
			throw new OperationFailedException("root not allowed to be null");
        }
        String origUri = rootUri;

        /**
         * strip any "file://", "file:/" or "file:" prefix
         */
        rootUri = stripFilePrefix(rootUri);

        /**
        * Allows FileFactory to read URI of instance data (which is passed in as rootUri):
        * if rootUri refers to an instance data file (reads DAT file)
        *    - then uses instance data to determine real root directory
		*      reads and records local root directory and instance name
        *    - determines if vc-repo
        *           - yes - & adds instance name to end of the localInstanceDir
        */
        if (rootUri.endsWith(".dat")) {
			// Backslashes are turned into '/' because VPath always uses '/' as its separator.
			if (rootUri.indexOf('\\') >= 0) {
				rootUri = rootUri.replace('\\', '/');
            }

			VPath filePath = new VPath(rootUri);
			// A bare file name with no directory part resolves against the current directory.
			if (filePath.depth() > 1) {
				localRootDir = filePath.getParent().getLocalPath();
			} else {
				localRootDir = ".";
            }

			com.tibco.infra.repository.SessionValues sessionValues = null;
            try {
				sessionValues = new com.tibco.infra.repository.SessionValues(rootUri,false);
            } catch (com.tibco.infra.repository.OperationFailedException ex) {
				throw new OperationFailedException(
					"Failed in creating sessionValues", rootUri, ex);
            }

			instanceName = sessionValues.instanceName;
            // For a version-controlled repository the instance name is appended to the local
            // instance directory before the RepoFactory is built.
            if (sessionValues.isVCRepo) {
				String localInstDir = sessionValues.props.getProperty("repoFactory.localInstanceDir");
				localInstDir = localInstDir + "/" + sessionValues.instanceName;
				sessionValues.props.setProperty("repoFactory.localInstanceDir", localInstDir);
                vcRepo = true;
            }
			repoFactory = new RepoFactory (sessionValues.props);
			InstanceInfo info = getInstanceInfo();
            // With no existing instance, a new one is registered whose root is the same directory
            // as the .dat file.
            if (info == null) {
	    		info = new InstanceInfo();
    	        info.setProperty("instanceName", instanceName);
    	        info.setProperty("fileType", "VC");
    	        info.setProperty("creationTime", Long.toString(System.currentTimeMillis()));
    	        info.setProperty("version", "5.1");
    	        info.setProperty("rootDir", ".");
                try {
    	            repoFactory.createNewInstance(null, info, null);
                    rootUri = ".";
                } catch (RepoException e) {
					throw new OperationFailedException(
						"Failed to create new instance", rootUri, e);
                }
            }
            else {
    	        rootUri = info.getProperty("rootDir");
                // An instance with no rootDir can not be opened; the factory state built so far is
                // released before the exception is thrown.
                if (rootUri == null) {
					repoFactory.destroy();
					repoFactory = null;
					instanceName = null;
					throw new OperationFailedException("Failed in getting root from repo instance property");
                }
            }
        }

		// A relative root is resolved against the local root directory.
        if (localRootDir != null && localRootDir.startsWith(".") &&
            (rootUri.startsWith("..") || rootUri.startsWith("."))) {
			rootUri = localRootDir + "/" + rootUri;
        }
        else if ((rootUri.startsWith("..") || rootUri.startsWith(".")) &&
            null != localRootDir && !rootUri.startsWith(localRootDir)) {
			rootUri = localRootDir + "/" + rootUri;
        }
        try {
			File file = new File(rootUri);
			String workingRoot = file.getCanonicalPath().replace('\\', '/');
            // If canonicalizing did not change the path, apart from case, the given spelling is
            // kept; otherwise the canonical form is used. Either way the root ends in '/'.
            if (rootUri.equalsIgnoreCase (workingRoot)) {
				rootUri = rootUri + '/';
            } else {
                rootUri = workingRoot + "/";
            }
        }
        catch (Exception ex) {
			throw new OperationFailedException(
				"Could not determine path for " + origUri + " as " + rootUri + ":  " + ex);
        }

        // Rejects a root at the filesystem root or at the listed system directories, compared
        // case-insensitively and with any drive prefix such as "C:" removed.
        if (!pathIsLegal (rootUri)) {
			throw new OperationFailedException("Illegal path: " + rootUri, rootUri);
        }

		streamCache = new Cache();
        rootPath = new VPath (rootUri);
        FileDirectory root = new FileDirectory (this, 0, 0, rootPath.getShortName());
        root.mWritable = isRootWritable();
        streamCache.add (root);
        // The root directory was just cached with id 0, so the next directory id handed out by
        // nextDirId is -1.
        this.dirIdCounter = -1; // root already at zero
        // Object id 0 is taken by the root, so object ids start at 1.
        this.objIdCounter = 1;
        this.listeners = new ArrayList();
        this.user = new User (System.getProperty ("user.name"), null);
        this.sessionId = new SessionId (System.getProperty ("user.name"));
        this.commitData = new FileCommitData (this.user.getUserName());
        this.ignoredTypes = new String[0];
        this.rootFileFilter = new RootLevelFileFilter();
        this.userFileFilter = this;
    }

    public FileFactory(String rootUri, boolean cacheStreams)
        throws OperationFailedException
    {
		this (rootUri);
        streamCaching = cacheStreams;
    }

    /**
     * Given a rootPath of either file://path, file:/path or file:path
     * @param rootPath
     * @return  - rootPath with the leading file://, file:/ or file: removed
     */
    public static String stripFilePrefix(String rootPath) {
        final String[] prefixes = new String[] {"file://", "file:/", "file:"};
        boolean done = false;
        for (int i = 0; i < prefixes.length && !done; i++) {
            if (rootPath.startsWith(prefixes[i])) {
                int len = prefixes[i].length();
				rootPath = rootPath.substring (len);
				done = true;
            }
        }
        return rootPath;
    }

    public static boolean pathIsLegal (String path) {
        String[] illegals = new String[] {
			"/", "/tibco", "/winnt", "/tibco/repository",
            "/tibco/tra"
        };

		// to accomodate windows...
		path = path.replace ('\\', '/');
        // Example: "c:/winnt/" becomes "/winnt/", and the trailing '/' is then dropped so it
        // equals "/winnt".
        if (path.startsWith (":/", 1)) {
			path = path.substring (2);
        }
        if (path.length() > 1 && path.endsWith ("/")) {
			path = path.substring (0, path.length() - 1);
        }

        for (int i = 0; i < illegals.length; ++i) {
            if (path.equalsIgnoreCase (illegals[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get a VFile from the path
     * @param strPath The Path value
     * @return The VFile value
     * @exception com.tibco.objectrepo.ObjectRepoException if an error occurs
     */
    public VFile get(String strPath) throws ObjectRepoException {

        strPath = ObjectProvider.stripProjectId(strPath);
		VPath vpath = new VPath(strPath);
        return get(vpath);
    }

    /**
     * Get a VFile from the path
     * @param path The Path value
     * @return The VFile value
     * @exception com.tibco.objectrepo.ObjectRepoException if an error occurs
     */
    public VFile get(VPath path) throws ObjectRepoException {

		if (isIgnoredType (path)) {
			throw new NotAllowedException ("Not allowed to access ignored file", path.toString());
        }

        VPath projectPath = path.getProjectPath (rootPath);
        BaseFileImpl baseFile = null;

        // A cache lookup that finds only a deleted entry returns null, so a file deleted in memory
        // stays hidden until the next save or rollback.
        if ((baseFile = get(projectPath, true)) == null) {

            if (get(projectPath, false) != null) {
                /* the file is marked deleted in memory, so it is not returned */
                baseFile = null;
            }
			// Maybe we missed one in our stream cache
			else if ( existsPersistently(projectPath.toString()) && !this.streamCache.wasRenamed(projectPath, this.caseSensitive) )  {
				// a directory on disk gets a trailing '/'
				if ( isDirectory (projectPath) )
				{
					projectPath = new VPath( projectPath.getLocalPath() + "/" );
					baseFile = create(projectPath, false);
				}
				// otherwise a trailing '/' is removed
				else
				{
					// Example: "dir/file/" naming a plain file on disk becomes "dir/file"; a root
					// path of "/" (length 1) is left as is.
					if ( projectPath.isDirectory() ) {
						String strProjectPath = projectPath.toString();
						if (strProjectPath.length() > 1) {
							int len = strProjectPath.length();
							strProjectPath = strProjectPath.substring (0, len-1);
							projectPath = new VPath(strProjectPath);
						}
					}
					baseFile = create(projectPath, false);
				}
            }
        }

		// With case enforcement on, a cached entry found through a different case is rejected by
		// comparing the exact URIs.
		if (null != baseFile && this.mEnforceCaseSensitivity) {
			String uri = projectPath.toString();

			// This hack is not really ideal
			if ( baseFile instanceof VFileDirectory && !uri.endsWith( "/" ) ) {
				uri = uri + '/';
			}
			if (!uri.equals(baseFile.getURI())) {
				baseFile = null;
			}
		}
		return baseFile;
    }

    /**
     * Create a VFile if it doesn't exist
     * @param vPath The VPath value
     * @return The VFile value
     * @exception com.tibco.objectrepo.ObjectRepoException if an error occurs
     */
    public VFile create(String vPath, boolean forceCreate)
        throws ObjectRepoException
    {
		if (null == this.streamCache) {
			throw new NotAllowedException ("May not use a destroyed FileFactory");
        }
        vPath = ObjectProvider.stripProjectId(vPath);
        VPath projectPath = new VPath (vPath).getProjectPath (rootPath);
        if (null == projectPath) {
			projectPath = new VPath ("/");
        }
        if (exists(projectPath)) {
			throw new ExistsException("Already exists: " + vPath, vPath);
        }
        return create(projectPath, forceCreate);
    }

    /**
     * create a file and put it immediately into its associated dir, so
     * that the file is saved immediately
     * @param vPath String
     * @param is InputStream
     * @throws ObjectRepoException
     * @return VFile
     */
    public VFile createImmediately(String vPath, InputStream is)
        throws ObjectRepoException
    {
		if (null == this.streamCache) {
			throw new NotAllowedException ("May not use a destroyed FileFactory");
        }
        vPath = ObjectProvider.stripProjectId(vPath);
        VPath filepath = new VPath (vPath).getProjectPath (rootPath);
        if (null == filepath) {
			filepath = new VPath ("/");
        }
        if (exists(filepath)) {
			throw new ExistsException("Already exists: " + vPath, vPath);
        }
        BaseFileImpl baseFile = null;
        VPath parent = filepath.getParent();
        // The parent must already exist on disk; this method does not create missing directories.
        if ( parent != null ) {
			String parentPath = parent.getLocalPath();
            if (!existsPersistently(parentPath)) {
				throw new OperationFailedException("Parent directory " +
                                                   parentPath + " not yet exist");
			}
        }
        // Unlike create, the file and any missing parents are persisted at once instead of waiting
        // for save.
        baseFile = getOrCreatePath(filepath, false, true);
        if (null != is &&  baseFile instanceof FileStream) {
			((FileStream)baseFile).update(is, true);
        }
        baseFile.doneCommit();
        return baseFile;
    }

    /**
     * Delete the handler specified by the URI. If the handler points to a file
     * then the file is deleted. If the handler points to a directory then the
     * directory and all its contents are deleted.
     * @param strPath The uri to the file/directory to be deleted.
     * @exception ObjectRepoException Thrown if there were any exceptions
     * during deletion of the file.
     */
    public void delete(String strPath) throws ObjectRepoException {

		strPath = ObjectProvider.stripProjectId(strPath);
		VPath vPath = new VPath(strPath);

        VPath projectPath = vPath.getProjectPath (rootPath);
        if (isIgnoredType(projectPath)) {
			throw new NotAllowedException (
				"Not allowed to access ignored type file",
				projectPath.toString());
        }
        BaseFileImpl baseFile;
        // Lookup order matters: live in cache, then deleted in cache (not found), then on disk
        // (loaded so it can be deleted).
        if ((baseFile = get(projectPath, true)) == null) {
            // no live file returned; a file that is deleted in memory or
            // missing on disk can not be deleted
            if (get(projectPath, false) != null ||
			    !exists(projectPath)) {
				throw new NotFoundException("Not Found", strPath);
            }
            else {
                // not cached yet, so load it
                baseFile = create(projectPath, false);
            }
        }

        if (baseFile != null) {
			baseFile.delete();
        }
    }

    /**
     * delete a file from its associated dir immediately.
     * @param strPath The path value
     * @exception com.tibco.objectrepo.ObjectRepoException if an error occurs
     */
    public void deleteImmediately(String strPath) throws ObjectRepoException {
        VPath projectPath = new VPath(strPath).getProjectPath(rootPath);
        if (isIgnoredType(projectPath)) {
			throw new NotAllowedException (
				"Not allowed to access ignored type file",
				projectPath.toString());
        }

        BaseFileImpl baseFile;
        if ((baseFile = get(projectPath, true)) == null) {
            // no live file returned; a file that is deleted in memory or
            // missing on disk can not be deleted
            if (get(projectPath, false) != null ||
			    !exists(projectPath)) {
				throw new NotFoundException("Not Found", strPath);
            }
            else {
                // not cached yet, so load it
                baseFile = create(projectPath, false);
            }
        }
        if (null != baseFile) {
            FileCommitData.DeleteEventRec rec =
                commitData.createDeleteRec(baseFile.mId,
				    baseFile.getVPath().getLocalPath());

            // The delete is applied to disk right away instead of being queued for save, then
            // listeners are told with event type 2.
            this.applyDelete(rec);

            this.notifyListener(new VFileEvent(baseFile,
                    System.currentTimeMillis(),
					VFileEvent.OBJECT_REMOVED, baseFile.getFullURI(), null));

            baseFile.mIsDeleted = true;
            baseFile.doneCommit();
        }
    }

	public boolean exists (String path) throws ObjectRepoException {
		path = ObjectProvider.stripProjectId (path);
		VPath vPath = new VPath (path);
		return exists (vPath.getProjectPath (rootPath));
	}

    /**
     * Return true iff the specified file exists within the factory.
     * @param vPath The VFile value
     * @return The Exists value
     */
    boolean exists(VPath vPath) throws ObjectRepoException {

        return exists (vPath, this.mEnforceCaseSensitivity);
    }

    /**
     * Return true iff the specified file exists within the factory.
     * @param vPath The VFile value
     * @param checkCase determines whether we do a physically file system check to enforce case
     * @return The Exists value
     */
    boolean exists(VPath vPath, boolean checkCase) throws ObjectRepoException {
        if (null == vPath) {
			throw new NotAllowedException ("Illegal null parameter");
        }
        if (isIgnoredType(vPath)) {
			throw new NotAllowedException (
				"Not allowed to access ignored type file",
				vPath.toString());
        }

        // Depth 0 is the root, which always exists.
        if (vPath.depth() == 0) {
			return true;
        }
        BaseFileImpl baseFile;
        if ((baseFile = get(vPath, true)) != null) {
			// If we've found an exactly matching, undeleted file, then return true,
			// otherwise return false
			return enforceCaseSensitivity() ? vPath.equals (baseFile.getVPath()) : true;
        }
        // A cached but deleted entry means the file no longer exists, even if it is still on disk.
        if (null != get(vPath, false)) {
			return false;
        }
        String localPath = new VPath(rootPath, vPath).getLocalPath();
        File file = new File(localPath);
        if (!file.exists()) {
			return false;
        }
		else {
			if (this.streamCache.wasRenamed (vPath, this.caseSensitive)) {
				/* a file renamed in memory no longer exists under its old name */
    	        return false;
			}
			boolean wasCorrectCase = true; // assume truth until there's contrary evidence
			// Special case for win32 (since it is case insensitive and the
			// File() object does not clear up the difference), if the absolute
			// path is different than the canonical path, we have a case mismatch.
			// This extra check can be switched on or off using "checkCase".
			if (checkCase && (File.separatorChar != '/') ) {
				try {
					String canonicalPath = file.getCanonicalPath();
					String absolutePath = file.getAbsolutePath();
					wasCorrectCase = absolutePath.equals(canonicalPath);
				}
				catch (IOException ex) {
					wasCorrectCase = false;
				}
			}
			return wasCorrectCase;
		}
	}

    public boolean existsPersistently(String filePath)
        throws ObjectRepoException
    {
        filePath = ObjectProvider.stripProjectId(filePath);
        VPath path = new VPath(filePath);
        VPath projectPath = path.getProjectPath(this.rootPath);
        VPath fullPath = new VPath (this.rootPath, projectPath);
        String localPath = fullPath.getLocalPath();
        File file = new File(localPath);
        boolean exists = file.exists();

        // Check case-sensitivity whenever we're on a non-unix platform.  We could
        // apply the same test on other platforms as well, but we can assume that
        // the file system is case-sensitive, so we won't bother.
        if (exists && this.mEnforceCaseSensitivity && !"lck".equals(projectPath.getType()) && (File.separatorChar != '/') ) {
			try {
				String canonicalPath = file.getCanonicalPath();
				String absolutePath = file.getAbsolutePath();
				int len1 = canonicalPath.length();
				int len2 = absolutePath.length();

				// lastIndexOf starts at length-2 so that a trailing separator is not taken as the
				// split point; paths of 2 characters or fewer are not checked.
				if ((len1 > 2) && (len2 > 2)) {
					int canonicalSlash = canonicalPath.lastIndexOf (File.separatorChar, len1 -2);
					int absoluteSlash = absolutePath.lastIndexOf (File.separatorChar, len2 -2);
					String fullFile = canonicalPath.substring(canonicalSlash + 1);
					String foundFile = absolutePath.substring (absoluteSlash + 1);
					exists = foundFile.equals (fullFile);
				}
			}
			catch (IOException ex) {
				exists = false;
			}
        }
        return exists;
    }

    public boolean isReadable(String filePath) throws ObjectRepoException {
        	filePath = ObjectProvider.stripProjectId(filePath);
        	VPath path = new VPath(filePath);
        	VPath projectPath = path.getProjectPath(this.rootPath);
        	return ((new File(this.rootPath.getLocalPath() + "/" + projectPath.getLocalPath())).canRead());
    }

    /**
     * Return the current VFile SessionId assigned to the VFileFactory
     * implementation.
     * @return SessionId
     */
    public SessionId getSessionId() {
        return this.sessionId;
    }

    /**
     * Set the SessionId for this VFileFactory implementation
     * @param sessionId SessionId
     */
    public void setSessionId(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Get the root directory associated with this VFileFactory implementation.
     * @return VFileDirectory
     */
    public VFileDirectory getRootDirectory() {
        return (null != this.streamCache) ?
            (FileDirectory) this.streamCache.get(0) : null;
    }

    /**
     * Get the URI associated with this factory.
     * @return String
     */
    public String getURI() {
        return (this.rootPath == null) ? null : this.rootPath.toString();
    }

    /**
     * Destroy the VFileFactory implementation: destroys the stream cache and
     * the repository factory and resets the id counters.
     */
    public void destroy() {
        if (streamCache != null) {
			streamCache.destroy();
        }
		streamCache = null;
		dirIdCounter = -1;
		objIdCounter = 1;
        if (repoFactory != null) {
            repoFactory.destroy();
			repoFactory = null;
        }
		instanceName = null;
		localRootDir = null;
    }

    /**
     * Add a VFileListener implementation.
     * @param listener VFileListener
     */
    public void addVFileListener(VFileListener listener) {
        // A listener already registered is not added a second time.
        if (!listeners.contains (listener)) {
			listeners.add (listener);
        }
    }

    /**
     * Remove a VFileListener implementation.
     * @param listener VFileListener
     */
    public void removeVFileListener(VFileListener listener) {
        if (null != listeners) {
            synchronized(listeners) {
				listeners.remove (listener);
            }
        }
    }

    /**
     * Commit the contents of this VFileFactory implementation to the local
     * file system. Applies all recorded add, rename, delete and update events
     * and notifies all registered VFileListener implementations of the commit.
     * @exception OperationFailedException
     */
    public void save() throws OperationFailedException {
        ensureRootDirectory();

        /* prepare event */
        VFileFactoryEvent event = new VFileFactoryEvent (this.getRootDirectory(),
            System.currentTimeMillis(), VFileEvent.OBJECT_SAVED);

        // Every event is attempted even after a failure. One failure is rethrown as is, or wrapped
        // if it is not an OperationFailedException; several are joined into one message. On any
        // failure the commit data is kept, so save can be retried or rolled back.
        FileCommitData.EventRec[] events = this.commitData.getEvents();
        // Errors are collected and reported together after all events
        // have been processed.
        List errors = new ArrayList();
        String failedURI = null;
        for (int i = 0; i < events.length; ++i) {
            BaseFileImpl baseFile = null;
            try {
                baseFile = this.get(events[i].getId());
                if (events[i] instanceof FileCommitData.AddEventRec) {
                    this.save ((FileCommitData.AddEventRec)(events[i]));
                    event.added (((FileCommitData.AddEventRec)(events[i])).getPath().toString());
                }
                else if (events[i] instanceof FileCommitData.RenameEventRec) {
                    this.applyRename ((FileCommitData.RenameEventRec)(events[i]));
                    event.renamed (
                        ((FileCommitData.RenameEventRec)(events[i])).getOrigPath(),
                        ((FileCommitData.RenameEventRec)(events[i])).getRenamedPath());
                }
                else if (events[i] instanceof FileCommitData.DeleteEventRec) {
                    this.applyDelete ((FileCommitData.DeleteEventRec)(events[i]));
                    event.removed (((FileCommitData.DeleteEventRec)(events[i])).getPath().toString());
                }
                else if (events[i] instanceof FileCommitData.UpdateEventRec) {
                    this.save ((FileCommitData.UpdateEventRec)(events[i]));
                    event.updated (((FileCommitData.UpdateEventRec)(events[i])).getPath().toString());
                }
            } catch (OperationFailedException ex) {
                errors.add (ex);
                if (null != baseFile) {
                    failedURI = baseFile.getURI();
                }
            }
            catch(Exception ex) {
                errors.add (ex);
                if (null != baseFile) {
                    failedURI = baseFile.getURI();
                }
            }
            catch(Throwable th) {
                errors.add (th);
                if (null != baseFile) {
                    failedURI = baseFile.getURI();
                }
            }
        }
        if (!errors.isEmpty()) {
            if (errors.size() == 1) {
                Throwable throwable = (Throwable) errors.get(0);
                if (throwable instanceof OperationFailedException) {
                    throw (OperationFailedException)throwable;
                }
                else {
                    throw new OperationFailedException (throwable.toString(), failedURI, throwable);
                }
            }
            else {
                StringBuffer sb = new StringBuffer ("Errors saving files:");
                for (int i = 0; i < errors.size(); ++i) {
                    sb.append (System.getProperty("line.separator"));
                    sb.append (errors.get(i));
                }
                throw new OperationFailedException (sb.toString());
            }
        }

        // Commit marks are set only after every event succeeded, then the pending events and
        // rename marks are cleared.
        for (int i = 0; i < events.length; ++i) {
            BaseFileImpl baseFile = this.get(events[i].getId());
            if ( null != baseFile ) {
                baseFile.doneCommit();
            }
        }
        this.commitData.clear();
        this.streamCache.clearRenamed();
        this.notifyListener (event);
    }

    /**
     * Each pending event is undone on its cached file in recorded order; events whose file is no
     * longer cached are skipped.
     */
    public void rollback() throws OperationFailedException{
        FileCommitData.EventRec[] events = this.commitData.getEvents();
        for (int i = 0; i < events.length; ++i) {
            BaseFileImpl baseFile = this.get(events[i].getId());
            if ( null != baseFile ) {

                if (events[i] instanceof FileCommitData.AddEventRec) {
                    baseFile.unAdded();
                }
                else if (events[i] instanceof FileCommitData.RenameEventRec) {
                    baseFile.unRenamed();
                }
                else if (events[i] instanceof FileCommitData.DeleteEventRec) {
                    baseFile.unDeleted();
                }
                else if (events[i] instanceof FileCommitData.UpdateEventRec) {
                    ((FileStream)baseFile).unUpdated();
                }
            }
        }
        this.commitData.clear();
        this.streamCache.clearRenamed();
        this.notifyListener (new VFileFactoryEvent (this.getRootDirectory(),
                                                    System.currentTimeMillis(),
                                                    VFileEvent.OBJECT_ROLLBACK));
    }

    public void listCache() {
        this.streamCache.listCache();
    }

    public void clearCache() {
        this.streamCache.resync();
    }

    /*
     * InstanceInfo related operations.
     */

    public InstanceInfo getInstanceInfo() {
		InstanceInfo instanceInfo = null;
		VPath rootPath = getRootPath();
        // Missing local root or instance name fall back to the root path and its last name
        // element.
        if (localRootDir == null)
			localRootDir = rootPath.getLocalPath();

        if (instanceName == null)
			instanceName = rootPath.getShortName();

        if (repoFactory == null) {
			com.tibco.infra.repository.SessionValues sessionValues = null;
			String rootUri = getURI();
			// A failure to read session values is ignored; the method then returns default
			// instance info without creating a RepoFactory.
			try {
				sessionValues = new com.tibco.infra.repository.SessionValues(rootUri, false);
            } catch (com.tibco.infra.repository.OperationFailedException ex) {

            }

            if (sessionValues != null) {
                if (sessionValues.isVCRepo) {
					String localInstDir = sessionValues.props.getProperty("repoFactory.localInstanceDir");
					localInstDir = localInstDir + "/" + sessionValues.instanceName;
					sessionValues.props.setProperty("repoFactory.localInstanceDir", localInstDir);
					vcRepo = true;
                }
				repoFactory = new RepoFactory (sessionValues.props);
				instanceInfo =
					repoFactory.getInstanceByName(instanceName,
                                                  "localFile");
            }
        }
        else {
			instanceInfo =
				repoFactory.getInstanceByName(instanceName,
                                              "localFile");
        }

        // Without a stored instance, defaults are returned but not saved.
        if (instanceInfo == null) {
            instanceInfo = new InstanceInfo();
            instanceInfo.put("instanceName",  instanceName);
            instanceInfo.put("rootDir",  localRootDir);
            instanceInfo.put("fileType",  "VC");
            instanceInfo.put("version", "5.1");
        }

        return instanceInfo;
    }

    public void setInstanceInfo(InstanceInfo info) throws ObjectRepoException {
        if (localRootDir == null)
			localRootDir = ".";
        if (info.getProperty("rootDir") == null)
			info.put("rootDir", getURI());
        if (instanceName == null)
			instanceName = info.getName();

        // The FileName property is set only for instances that are not version-controlled
        // repositories.
        if (!vcRepo)
			info.setProperty("FileName", instanceName);

        try {
			VCFileRepoServer.writeInstanceInfo(info, localRootDir);
        } catch (RepoException ex) {
			throw new OperationFailedException(
				"Failed in writing instanceInfo", null, ex);
        }
        if (repoFactory == null) {
			Properties props = new Properties();
			props.setProperty("repoFactory.localInstanceDir",localRootDir);
			repoFactory = new RepoFactory (props);
        }
        return;
    }

    public boolean isCaseSensitive() {
        String osName = System.getProperty("os.name");
        // Any OS name containing "win" is treated as case-insensitive; the result is also stored
        // in caseSensitive, which cache lookups use.
        if (osName.toLowerCase().indexOf("win") < 0) {
			this.caseSensitive = true;
        }
        else this.caseSensitive = false;

        return this.caseSensitive;
    }

    private String[] ignoredTypes;
    private RootLevelFileFilter rootFileFilter;
    private FileFilter userFileFilter;
    private boolean skipUserFilter;
    private boolean vcRepo;
    private boolean streamCaching = true;

    /**
     * Register a list of filetypes to ignore.
     */
    public synchronized void registerIgnoredTypes (String[]  typesToIgnore) {
        this.registerIgnoredTypes (typesToIgnore, false);
    }

    /**
     * Register a user file filter. When enumerating directories with
     * java.io.File methods, the user should use getFileFilter().accept()
     * to see if a particular file or directory should be local.
     * @param filter FileFilter
     */
    public synchronized void registerUserFileFilter (FileFilter filter) {
        this.registerUserFileFilter (filter, false);
    }

    /**
     * Register a list of filetypes to ignore. Set flag to false if you
     * want the factory to perform the filtering. Set flag to true if the
     * filenames sent to the factory have already been filtered.
     */
    public synchronized void registerIgnoredTypes (String[]  typesToIgnore,
                                                   boolean skip) {
        // A null list keeps the ignored types already registered, but the skip flag is still
        // changed.
        if (typesToIgnore != null) {
			this.ignoredTypes = typesToIgnore;
		}
        this.skipUserFilter = skip;
    }

    /**
     * Register a user file filter.
     * @param filter FileFilter
     * @param skip boolean
     */
    public synchronized void registerUserFileFilter (FileFilter filter,
                                                     boolean skip) {
        this.userFileFilter = filter;
        this.skipUserFilter = skip;
    }

    /**
     * Accepts every file whose type is not registered as ignored.
     */
    public boolean accept(File file) {
        // Accepts every file that is not of an ignored type; with no ignored types nothing is
        // filtered.
        if (this.ignoredTypes.length == 0) return true;
        return !this.isIgnoredType (new VPath (file.getName()));
    }

    /**
     * Returns true if the type of the path is one of the ignored types.
     */
    boolean isIgnoredType (VPath vpath) {
        String ext = vpath.getType();
		if (null != ext) {
            for (int i = 0; i < this.ignoredTypes.length; ++i) {
				if (ext.equalsIgnoreCase (this.ignoredTypes[i])) {
					return true;
                }
			}
		}
        return false;
    }

    void markRenamed (BaseFileImpl baseFile) {
        this.streamCache.markRenamed(baseFile, this.caseSensitive);
    }

    /**
     * a helper method, so that not all commitData methods are exposed
     * @return FileCommitData
     */
    FileCommitData getCommitData() {
		return this.commitData;
    }

    /**
     * Adds a file to the stream cache.
     * @param baseFile BaseFileImpl
     */
    void add(BaseFileImpl baseFile) {
		this.streamCache.add (baseFile);
    }

    void remove(BaseFileImpl baseFile) {
        this.streamCache.remove(baseFile);
    }

    BaseFileImpl get (int id) {
        return this.streamCache.get(id);
    }

    /**
     * notify the listeners
     * @param event VFileEvent
     */
    void notifyListener (VFileEvent event) {
        ArrayList snapshot = new ArrayList(this.listeners);
        int size = snapshot.size();
        for (int i = 0; i < size; ++i) {
            VFileListener listener = (VFileListener)snapshot.get(i);
            // Rename events (type 4) report the new path first; types 6 and 7 are factory events
            // and must be VFileFactoryEvent instances. Other types are ignored.
            switch (event.getType()) {
            case VFileEvent.OBJECT_ADDED:
            case VFileEvent.OBJECT_REMOVED:
            case VFileEvent.OBJECT_CHANGED:
            case VFileEvent.OBJECT_PROPERTY_CHANGED:
            case VFileEvent.OBJECT_REFRESH_ADDED:
            case VFileEvent.OBJECT_REFRESH_REMOVED:
                listener.singleEvent (event, event.getPath(), event.getPath()); break;
            case VFileEvent.OBJECT_RENAMED:
                listener.singleEvent (event, event.getRenamedPath(), event.getPath());
                break;
            case VFileEvent.OBJECT_ROLLBACK:
            case VFileEvent.OBJECT_SAVED:
                listener.factoryEvent ((VFileFactoryEvent)event); break;
            }
        }
    }

    /**
     * Get an element (uses subpath)
     * @param path VPath
     * @param liveOnly boolean
     * @return BaseFileImpl
     * @throws NotAllowedException
     */
    BaseFileImpl get (VPath path, boolean liveOnly) throws NotAllowedException {
		// NoSuchElementException is unchecked, so it is not covered by the declared
		// NotAllowedException.
		if (null == this.streamCache) {
			throw new NoSuchElementException ("Can not retrieve element from destroyed cache");
        }
        BaseFileImpl baseFile = null;
        // null or zero-length vpaths are a special case and always return the root FileDirectory
        if (null == path || path.depth() == 0) {
			baseFile = this.streamCache.get(0);
        }
        else {
            baseFile = this.streamCache.get(path, liveOnly, this.caseSensitive);
        }
        return baseFile;
    }

    BaseFileImpl create (VPath path, boolean autoAdd) throws ObjectRepoException {
        return getOrCreatePath(path, autoAdd, false);
    }

    RootLevelFileFilter getRootFileFilter() {
        return this.rootFileFilter;
    }

    FileFilter getFileFilter() {
        return this.userFileFilter;
    }

    /**
     * Directory ids count down from -1 and object ids count up from 1, so the sign of an id tells
     * a directory from a file; save(AddEventRec) relies on this by treating a negative id as a
     * directory.
     */
    final synchronized int nextDirId() { return this.dirIdCounter--; }
    final synchronized int nextObjId() { return this.objIdCounter++; }
    public boolean cacheStreams() { return this.streamCaching; }

    public boolean enforceCaseSensitivity() {
        return mEnforceCaseSensitivity;
    }
    public void setEnforceCaseSensitivity(boolean cs) {
	mEnforceCaseSensitivity = cs;
    }
	boolean isDirectory (VPath path) throws ObjectRepoException {
		File handle = new File (new VPath (this.rootPath, path).getLocalPath());
		return (handle.exists() && handle.isDirectory() ) ;
	}

	VPath getRootPath () {
		return this.rootPath;
	}

	boolean isDeletedOrRenamedInMemory(VPath vpath, boolean unDelete)
		throws NotAllowedException
	{
		if (this.streamCache.wasRenamed(vpath, this.caseSensitive)){
			return true;
        }

		// With unDelete set, an entry deleted in memory is marked live again as a side effect.
		BaseFileImpl toBeDeletedFile = getInMemoryDeleted(vpath);
        if (null != toBeDeletedFile) {
			if (unDelete) {
				toBeDeletedFile.mIsDeleted = false;
            }
			return true;
		} else {
			return false;
        }
	}

	BaseFileImpl getInMemoryDeleted (VPath vpath) throws NotAllowedException {
        if (null == get(vpath,true)) {
            BaseFileImpl baseFile = get(vpath, false);
            if (null != baseFile)
                return baseFile;
        }
		return null;
    }

    /**
     * This method guarantees that the specified file and all of its parents
     * exist in the streamCache, creating missing ancestors as needed.
     * @param vpath VPath of file or directory to check for/create
     * @param autoAdd boolean
     * @param persistImmediately boolean
     * @return BaseFileImpl
     * @throws ObjectRepoException
     */
    private BaseFileImpl getOrCreatePath(VPath vpath, boolean autoAdd, boolean persistImmediately) throws ObjectRepoException {
		BaseFileImpl missingAncestor = null;

		BaseFileImpl parent = null;
		BaseFileImpl child = null;
		BaseFileImpl baseFile = null;

		// Every ancestor not yet live in the cache is made first; only the first missing one needs
		// to look up an existing parent, and later ones use the ancestor made in the step before.
		VPath[] missingAncestors = findMissingAncestors (vpath);

		if (missingAncestors.length > 0) {
			for (int i = 0; i < missingAncestors.length; ++i) {
				VPath ancestorPath = missingAncestors[i];
				/**
				 * find the parent object of the first missing element
				 */
				if (i == 0) {
					parent = get (ancestorPath.getParent(), true);
					if (null == parent) {
						throw new NotAllowedException ("Add or get a node is not allowed as its parent: " + ancestorPath.getParent() + " is deleted");
					}
				}
				else {
					// the ancestor created in the previous step is the parent
					parent = missingAncestor;
				}
				child = get (ancestorPath, true);
				if (null == child) {
                    // A missing ancestor is created only if it exists on disk (checked without
                    // case enforcement) or autoAdd is set; otherwise the lookup fails with
                    // NotFoundException.
                    if ( exists( ancestorPath, false) || autoAdd ) {
                        if ( !(parent instanceof FileDirectory) ) {
							throw new NotAllowedException (
								"Add or get a node under a file is not allowed: " + parent.getURI());
                        }
						missingAncestor =((FileDirectory) (parent)).getOrCreateChild(
                            ancestorPath.getShortName(), null, true, persistImmediately);
					}
					else throw new NotFoundException (
                        "Not Found", ancestorPath.toString());
				}
			}
			parent = missingAncestor;

			if (parent instanceof FileStream) {
				throw new NotAllowedException ("Add or get a node under a file is not allowed: " + parent.toString());
			}
		}

			// No missing ancestors, so simply get the parent.
		else {
			parent = get (vpath.getParent(), true);
			if ( null == parent ) {
				throw new NotAllowedException ("Add or get a node is not allowed as its parent: " + vpath.getParent() + " is deleted");
			}
			else if ( parent instanceof FileStream ) {
				throw new NotAllowedException ("Add or get a node under a file is not allowed: " + parent.toString());
			}
		}

		// If we should enforce case-sensitivity
		boolean checkCaseSensitivity = enforceCaseSensitivity() && !vpath.isDirectory();
		// A path present on disk or in the cache is wrapped via getOrCreateChild; otherwise a new
		// directory or file is created under the parent.
		if (exists(vpath, checkCaseSensitivity)) {
			baseFile = ((FileDirectory)parent).getOrCreateChild(
				vpath.getShortName(), null, vpath.isDirectory(), persistImmediately);
		}
		else if (vpath.isDirectory()) {
			baseFile = (BaseFileImpl)((FileDirectory)parent).createDirectory(vpath.getShortName(), persistImmediately);
		} else {
			baseFile = (BaseFileImpl)((FileDirectory)parent).createChild(vpath.getShortName(), null, persistImmediately);
		}
		return baseFile;
	}


    private VPath[] findMissingAncestors (VPath vpath) throws NotAllowedException, ObjectRepoException {
        VPath path = vpath;
		VPath parentPath = null;

		// Ancestors are collected from the nearest parent upwards, then reversed, so the caller
		// creates them from the root side down and each one has a parent already in the cache.
		ArrayList missingAncesters = new ArrayList (vpath.depth());

		/**
		 * begin at the file's parent and work up until an ancestor is found
		 * in the cache
		 */
		parentPath = path.getParent();
		while (parentPath != null && get (parentPath, true) == null) {
			missingAncesters.add(parentPath);
			parentPath = parentPath.getParent();
        }

		VPath[] missingAncestors = new VPath[missingAncesters.size()];
		// Reverse the order, so that the ancestor closest to the root comes first.
		for (int i = missingAncestors.length - 1; i >= 0; --i) {
            missingAncestors[missingAncestors.length - 1 - i] =
				 (VPath)missingAncesters.get(i);
        }

		return missingAncestors;
	}

    private synchronized void ensureRootDirectory() throws OperationFailedException {
        File rootDirectory = new File (this.rootPath.getLocalPath());
        if (!rootDirectory.exists()) {
			int depth = this.rootPath.depth();
            StringBuffer sb = new StringBuffer();
			// Each missing level is created in turn because File.mkdir makes only one level; the
			// first element is skipped when it is a drive such as "C:".
			for (int i = 0; i < depth; ++i) {
				sb.append (this.rootPath.nameAt(i));
				/**
				 * a level-1 drive such as C: can not be created with File.mkdir,
				 * so it is skipped.
				 * Keep in mind that the VPath always uses '/' as the separator char
				 * regardless of operating system.
				 */
                if (!(i==0 && this.rootPath.nameAt(i).endsWith(":"))) {
					String path = sb.toString();
					File dirHandle = new File (path);

                    // local synchronization prevents a an unnecessary dup attempt.
					synchronized (this) {
						if (!dirHandle.exists()) {
							if (!dirHandle.mkdir()) {
								throw new OperationFailedException("Failed to create root directory", dirHandle.getAbsolutePath());
							}
						}
					}
				}
				// the '/' separates the next path element
				sb.append ("/");
            }
        }
    }

    void save(FileCommitData.AddEventRec rec) throws OperationFailedException {
        String rootStr = this.rootPath.getLocalPath();
        String path = null;
		// A root of "/" would give a double slash, so the record path is prefixed with a single
		// '/'.
		if (null != rootStr && !rootStr.equals("/")) {
            path = rootStr + '/' +  rec.getPath();
        }
        else {
			path = "/" + rec.getPath();
        }
        File file = new File (path);
        ensureParentDirs(file);

        /**
         * directories have negative ids, files positive ones
         */
        if (rec.getId() < 0) {
            // See if a mkdir is needed at all.
            synchronized (this) {
                if (!file.exists()) {
                    if (!file.mkdir())
                        throw new OperationFailedException("Inside add operation: Failed to create directory", file.getAbsolutePath());
                }
            }
            if (trace.on) trace.trace ("Created directory " + file.getAbsolutePath());
        }
        else {
            try {

                synchronized (this) {
                    if (!file.exists()) {
                        if ( !file.createNewFile() )
                            throw new OperationFailedException("Inside add operation: Failed to create file", file.getAbsolutePath());
                    }
                }
                if (trace.on) trace.trace("Created file " + file.getAbsolutePath());
            }
            catch (FileNotFoundException ex) {
                throw new OperationFailedException("Inside add operation: File Not Found", file.getAbsolutePath(), ex);
            }
            catch (IOException ex) {
                throw new OperationFailedException("Inside add operation: IO Error", file.getAbsolutePath(), ex);
            }
        }
    }

    void save(FileCommitData.UpdateEventRec rec) throws OperationFailedException {
        String rootStr = this.rootPath.getLocalPath();
        String path;
		if (null != rootStr && !rootStr.equals("/")) {
            path = rootStr + '/' +  rec.getPath();
        }
        else {
            path = "/" + rec.getPath();
        }
        File file = new File (path);
        ensureParentDirs(file);
        try {

            synchronized (this) {
                FileOutputStream os;
                // Null data means the file must end up empty: any existing file is deleted and
                // recreated.
                if ( rec.getData() == null ) {
                    // no data: the written file must be empty
                    if ( file.exists() ) {
                        if ( !file.delete() ) {
                            throw new OperationFailedException("Inside update operation: failed to delete file" + file.getAbsolutePath(), file.getAbsolutePath());
                        }
                    }
                    if ( !file.createNewFile() ) {
                        throw new OperationFailedException("Inside update opertion: failed to create an empty file", file.getAbsolutePath());
                    }
                }
                else {
                    os = new FileOutputStream (file);
                    os.write (rec.getData());
                    os.close();
                }
            }
            if (trace.on) trace.trace("Updated file " + file.getAbsolutePath());
        }
        catch (FileNotFoundException ex) {
            throw new OperationFailedException("Inside update operation: File Not Found", file.getAbsolutePath(), ex);
        }
        catch (IOException ex) {
            throw new OperationFailedException("Inside update operation: IO Error", file.getAbsolutePath(), ex);
        }
    }

    private void applyRename (FileCommitData.RenameEventRec rec) throws OperationFailedException {
        String origStr = null;
		String renamedStr = null;
		String rootStr = this.rootPath.getLocalPath();
		if (null != rootStr && !rootStr.equals("/")) {
            origStr = rootStr + '/' + rec.getOrigPath();
			renamedStr = rootStr + "/" + rec.getRenamedPath();
		} else {
            origStr = "/" + rec.getOrigPath();
			renamedStr = "/" + rec.getRenamedPath();
        }
        File origFile = new File(origStr);
        File renamedFile = new File(renamedStr);

        synchronized (this) {
            // A source that is already missing is not an error; only a failing rename is.
            if ( origFile.exists() && ! origFile.renameTo(renamedFile) ) {
                throw new OperationFailedException("Inside rename operation: Failed to rename file from " +
                                                    origFile.getAbsolutePath() + " to " + renamedFile.getAbsolutePath());
            }
        }
        if (trace.on) trace.trace("Renamed file from " + origFile.getAbsolutePath() + " to " + renamedFile.getAbsolutePath());
    }

    private void applyDelete(FileCommitData.DeleteEventRec rec) throws OperationFailedException {
        String path = rec.getPath();
        boolean isRoot = false;
		// A delete record whose path is the root itself is used as is and deletes everything below
		// it, ignoring the user filter.
		if (path.equals (this.rootPath.getLocalPath())) {
			isRoot = true;
		} else {
            String rootStr = this.rootPath.getLocalPath();
			if (null != rootStr && !rootStr.equals("/")) {
                path = rootStr + '/' +  rec.getPath();
            } else {
                path = "/" + rec.getPath();
            }
        }

        File file = new File (path);
        synchronized (this) {
            if ( file.exists() ) {
                this.deleteRecursive(file, isRoot);
			}
        }
        if (trace.on) trace.trace( "Deleted file " + file.getAbsolutePath());
    }

    private void ensureParentDirs(File file) {
        File parent = file.getParentFile();
        if ( null != parent && !parent.exists() ) {
            ensureParentDirs(parent);
            parent.mkdir();
        }
    }

    /**
     * Deletes the file, or the directory with its children. Unless deleteAll
     * is set, a directory that still holds filtered-out children is kept.
     * @param file File
     * @param deleteAll boolean
     * @throws OperationFailedException
     */
    private void deleteRecursive(File file, boolean deleteAll)
        throws OperationFailedException
    {
        File[] unmodifiedChildren = null;
        File[] children = null; // to appease the compiler

        if (file.isDirectory()) {

            unmodifiedChildren = file.listFiles();
            // Outside deleteAll mode, only children accepted by the user filter are deleted.
            children = this.skipUserFilter ? unmodifiedChildren
                                : file.listFiles(this.userFileFilter);
            // if we're in a system:repo deletion, deleteRecur all children.
            children = deleteAll ?
                unmodifiedChildren : children;
            if (null != children) {
                for (int i = 0; i < children.length; ++i) {
                    deleteRecursive(children[i], deleteAll);
                }
            }
        }

        // A directory that still holds filtered-out children is left in place instead of failing
        // on a non-empty delete.
        if ( !deleteAll && unmodifiedChildren != null && children != null &&
             unmodifiedChildren.length > children.length) {
            // not in deleteAll mode, and the directory still holds filtered-out
            // children, so it can not be deleted
            return;
        }

        // A failed delete is retried once after 5 ms before giving up.
        if (!file.delete()) {
            /* retry once after sleeping 5 ms */
            try {
                Thread.sleep (5);
            }
            catch (InterruptedException ex) {}

            if (!file.delete())
                throw new OperationFailedException("Inside delete operation: Failed to delete file" + file.getAbsolutePath(), file.getAbsolutePath());
		}
    }

    class RootLevelFileFilter implements FileFilter {

		public boolean accept(File file) {
			if (ignoredTypes.length == 0) {
				return !isInternalFile(file);
            }
			return !isIgnoredType (new VPath (file.getName())) &&
				   !isInternalFile (file);
		}
    }

    /**
     * An existing root reports canWrite. Otherwise the missing directories are created from the
     * outermost down, and the root is writable only if each mkdir succeeds and the result is
     * writable. This creates directories as a side effect.
     */
    private boolean isRootWritable() {
        ArrayList list = new ArrayList();
        String rootStr = this.rootPath.getLocalPath();
		File file = new File (rootStr);
        if (file.exists()) {
			return file.canWrite();
        }

        boolean isWritable = true;
        while (file != null && !file.exists()) {
            list.add(file);
            file = file.getParentFile();
        }

        File[] directories = new File [list.size()];
        list.toArray (directories);

		int right = directories.length -1;

        for (int i = right; i >= 0 && isWritable; --i) {
            isWritable = directories[i].mkdir();
            isWritable = isWritable && directories[i].canWrite();
        }

        return isWritable;
    }


    /**
     * The instance's own .dat and .lck files and the repository bookkeeping files are never shown
     * as content at root level.
     */
    private boolean isInternalFile( File file ) {
        boolean iFile = false;
		String fName = file.getName();
        if ( instanceName != null ) {
			iFile = (fName.equals(instanceName+".dat") || fName.equals(instanceName + ".lck"));
        }

        return iFile || fName.equalsIgnoreCase("vcrepo.dat") ||
				fName.equalsIgnoreCase ("vcrepo.lck") ||
				fName.equalsIgnoreCase ("nodeIdMap.map");
    }
}
