/*
 * Copies the contents of a repository reached through mClient into a file-based virtual file
 * factory (mFactory), turning each repository node into an Assoc that a mapper from mReg converts
 * into a URI plus stream, which create() then writes according to the merge option. migrate() may
 * first delete or back up the existing files, then processData() runs a fixed sequence: clear
 * visited flags, map root nodes, map tibco nodes, map global variables, create remaining objects
 * and folders, optionally add the mark folder and merge instance info, run post procedures, and
 * save. The visited flag on RepoNodeImp nodes is shared state between these passes: any node whose
 * flag is set is skipped by later passes, and the flags are cleared at the start of processing and
 * on destroy. Mapping and post-procedure failures are logged and recorded in errorOccurred instead
 * of stopping the run, and hasError() reports them afterwards.
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.tools.log.Log;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.mapper.BaseMapper;
import com.tibco.objectrepo.mapper.GSVMapper;
import com.tibco.objectrepo.mapper.MapperRegistry;
import com.tibco.objectrepo.mapper.MapperUtilities;
import com.tibco.objectrepo.mapper.PostProcedure;
import com.tibco.objectrepo.mapper.UriStreamWrapper;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.repo.CachedRepoClient;
import com.tibco.repo.MemoryRepoClient;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoNodeImp;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/*
    Repo Version Control
    representation of migrating process from repository or physical files
*/
public class VCMigrator extends Migrator
{
    public VCMigrator(RepoClient fromClient, String destRootLocation, String[] excludeKeys, int mode)
        throws ObjectRepoException
    {
        super(fromClient, destRootLocation, excludeKeys, mode);

        // The backup folder is relative to the factory root and unique per millisecond, e.g.
        // "/BACKUP12345/"; existing children are moved here when no AESchemas folder is found.
        backupDir = "/BACKUP" + System.currentTimeMillis() + "/";
    }

    public VCMigrator(RepoClient fromClient, String destRootLocation, String[] excludeKeys, int mode,
	    Properties props)
        throws ObjectRepoException
    {
        super(fromClient, destRootLocation, excludeKeys, mode, props);

        backupDir = "/BACKUP" + System.currentTimeMillis() + "/";
    }

    protected VCMigrator(RepoClient fromClient, String destRootLocation, String[] excludeKeys, int mode,
        DefaultSchemaProvider schemaProvider, MapperRegistry mapperRegistry,
	FileFilter filter, boolean bAutoFolderRename)
        throws ObjectRepoException
    {
        // This constructor also gives the migrator its own timestamped backup folder name.
        super(fromClient, destRootLocation, excludeKeys, mode, schemaProvider, mapperRegistry, filter,
	    bAutoFolderRename);

        backupDir = "/BACKUP" + System.currentTimeMillis() + "/";
    }

    /**
     * Visited flags are cleared before the parent cleanup runs; afterwards an in-memory client's
     * server is emptied unless registerProjects has turned clearServerOnDestroy off.
     */
    public void destroy()
    {
        resetVisitedFlags();
        super.destroy();

        if ((null != mClient) && (mClient instanceof MemoryRepoClient) && clearServerOnDestroy)
            ((MemoryRepoClient)mClient).clearServer();
    }

    //-----------------------------------------------------------------------
    // implementation of public methods

    /**
     * control method migrating repositories
     */
    public void migrate() throws RepoException, ObjectRepoException
    {
        // With no client, nothing is migrated, but the backup relocation step below still runs.
        if (mClient != null)
        {
            // Only delete-recreate mode clears or backs up existing content, and only that path
            // sets hasAeSchemas.
            if (mMgOption == OPTION_DELETE_RECREATE)
                deleteExistings();

            processData();
        }

	// When no AESchemas mark was found, the backup folder is moved out of the document base into
	// its parent, e.g. docBase "C:/work/proj" with "/BACKUP12345/" moves
	// "C:/work/proj/BACKUP12345/" to "C:/work/BACKUP12345/".
	if (!hasAeSchemas)
	{
	    String docBase = mFactory.getURI();
	    File backupDirFile = new File(docBase+backupDir);
	    File parentDir = (new File(docBase)).getParentFile();
	    backupDirFile.renameTo(new File(parentDir.getPath() + backupDir));
	}
    }

    /**
     * Reads the given properties file and stores each entry as a repository global variable. A
     * missing or unreadable file is only traced and the method returns normally; an unlock,
     * read/write or set failure throws OperationFailedException and stops the remaining entries.
     */
    public void registerProjects(String droppedProject) throws OperationFailedException
    {
	try
	{
	    FileInputStream fis = new FileInputStream(new File(droppedProject));
	    Properties props = new Properties();
	    props.load(fis);
	    Iterator iter = props.keySet().iterator();
	    while (iter.hasNext())
	    {
		String key = (String)iter.next();
		String value = props.getProperty(key);
		try
		{
		    // The instance lock is released and the client made writable before every single
		    // write, not once per file.
		    mClient.unlockInstance();
		}
		catch(RepoException re)
		{
		    throw new OperationFailedException("Failed to unlock instance lock", null, re);
		}
		try
		{
		    if (mClient.isReadOnly())
			mClient.setReadWrite("ImportUtilities");
		}
		catch(RepoException re)
		{
		    throw new OperationFailedException("Failed to set read/write client", null, re);
		}
		try
		{
		    // Once globals are being registered, destroy must keep the in-memory server's contents
		    // instead of clearing them.
		    clearServerOnDestroy = false;

		    mClient.setGlobalVar(key, value);
		}
                catch (RepoException re)
                {
		    throw new OperationFailedException("Failed to set global variable " + key, null, re);
                }
	    }
	}
	catch (FileNotFoundException fnfe)
	{
            if (trace.on)
                trace.trace(fnfe);
	}
        catch (IOException ex)
        {
            if (trace.on)
                trace.trace(ex);
        }
    }


    //------------------------------------------------------------------------------
    // implementation of protected functions

    // Source data initializing sequence
    protected void processData() throws RepoException, ObjectRepoException
    {
        // The default run recovers the virtual file data: it adds the AESchemas mark and merges
        // instance info, and does not track directories in dirMap.
        processData(true);
    }

    /**
     * Order matters: flags are reset first so nodes from an earlier run are not skipped, and the
     * two node passes plus the global variable pass run before prepareDirectories so its
     * single-node mapper only sees nodes still unvisited. The factory is saved once after files
     * exist and again after post procedures.
     */
    protected void processData(boolean recoverVFile) throws RepoException, ObjectRepoException
    {
        resetVisitedFlags();

        migrateRootNodes();

        migrateTibcoNodes();

        migrateGlobalVars();

        // Directory tracking is the inverse of recovery, so dirMap is filled only when
        // recoverVFile is false.
        prepareDirectories(!recoverVFile);

        if (recoverVFile)
            addMarkFile();

        saveFactory();

        if (recoverVFile)
            migrateInstanceInfo();

        runPostProcedures();

        saveFactory();
    }

    /**
     * Deletes the existing files, or moves them into the backup directory
     * when no AESchemas folder is present.
     */
    protected void deleteExistings() throws ObjectRepoException
    {
        // Removes every top-level child of the factory root, deleting it when an AESchemas folder
        // exists and otherwise moving it into backupDir.
        VFileDirectory rootDir =  mFactory.getRootDirectory();

	// check root directory to avoid accidental deleting of everything on Windows
	char path[] = rootDir.getFullURI().toCharArray();
	// A bare drive root such as "C:\" or "d:/" is exactly three characters: a letter, a colon and
	// a separator, and is refused here.
	if ((path.length == 3) && Character.isLetter(path[0]) && (path[1] == ':') &&
	    ((path[2] == '\\') || (path[2] == '/')))
	    throw new OperationFailedException(
		"Not allowed to delete root directory " + rootDir.getFullURI());

	// The AESchemas folder is the mark written by addMarkFile; its presence decides delete versus
	// backup here and in migrate.
	hasAeSchemas = mFactory.get("/AESchemas/") != null;

	for(Iterator in=rootDir.getChildren(); in.hasNext();)
        {
            VFile child = (VFile) in.next();
	    // Without the mark, a child with URI "foo" moves to "/BACKUP12345/foo", since backupDir
	    // already ends with a slash.
	    if (hasAeSchemas)
		child.delete();
	    else
		child.moveTo(backupDir + child.getURI(), true);

	    if (trace.on)
                trace.trace("Delete vFile: " + child.getURI());
        }

	saveFactory();
    }


    /**
     * Drops cached repository data; a CachedRepoClient gets its own clearCache(true), other
     * clients the plain call, and failures are only traced.
     */
    public void refreshClient()
    {
        if (mClient != null)
        {
            try
            {
                if (mClient instanceof CachedRepoClient)
                    ((CachedRepoClient)mClient).clearCache(true);
                else
                    mClient.clearCache();
            }
            catch (RepoException ex)
            {
                if (trace.on)
                    trace.trace( "Encountered error in refreshClient " + ex.getMessage());
            }
        }
    }

    /**
     * Writes one mapper result into the factory; a null wrapper or null URI is ignored.
     */
    protected void create(UriStreamWrapper wrapper)
        throws com.tibco.objectrepo.ObjectRepoException
    {
        if (wrapper == null)
            return;

        InputStream is = wrapper.getIs();
        String uri = wrapper.getUri();

        if (uri == null)
            return;

        if (mFactory.exists(uri) )
        {
            // A fragment after '#' is removed before lookup, e.g. "/a/b.xml#x" becomes "/a/b.xml";
            // a '#' at index 0 leaves the URI unchanged.
            int n = uri.indexOf('#');
            if (n > 0)
                uri = uri.substring(0, n);

            // Append-override replaces the content of an existing stream; an existing directory is
            // left alone.
            if (mMgOption == OPTION_APPEND_OVERRIDE)
            {
                VFile vf = mFactory.get(uri);
                if (vf instanceof VFileStream)
                    ((VFileStream)vf).update(is);
            }
            else if (mMgOption == OPTION_DELETE_RECREATE)
            {
                // In delete-recreate mode an existing entry flagged new was created earlier in
                // this run, so two nodes mapped to the same URI; the second one is reported and
                // dropped.
                VFile vf = mFactory.get(uri);
                // The else binds to the inner logging test, so the message goes to stderr only
                // when error logging is disabled.
                if (vf.isNew())
                    if (RepoLog.isEnabled("error"))
                        RepoLog.error("Collision in uri " + uri);
                    else
                        System.err.println("Error: Collision in uri " + uri);
            }
        }
        else
        {
            // Only stream entries receive content; a created directory needs no data.
            VFile vf = mFactory.create(uri, true);

            if (vf instanceof VFileStream)
            {
                ((VFileStream)vf).update(is);

                // On Windows the factory may store the entry under a different path than the URI's
                // local path; the two are compared and a difference is reported.
                if (onWindows)
                {
                    String localPathFromUri = new VPath(uri).getLocalPath();
                    String localPath = vf.getURI();
                    // getURI() is compared with a leading slash added when the URI-derived path
                    // has one, so both strings are in the same form.
                    if (localPathFromUri.startsWith("/"))
                        localPath = "/"+localPath;

		    if (!localPath.equals(localPathFromUri))
		    {
			if (RepoLog.isEnabled("warn"))
                            RepoLog.warning("Changed uri from " + localPathFromUri
				+ " to " + localPath + " on Windows");
			else
			    System.err.println("Warning: Changed uri from " + localPathFromUri
				+ " to " + localPath + " on Windows");
		    }
                }
	    }
        }
    }

    /**
     * The factory must be a FileFactory for saving; another factory type fails the cast.
     */
    private void saveFactory() throws ObjectRepoException
    {
        ((FileFactory)mFactory).save();
    }

    //------------------------------------------------------------------------------
    // implementation of private functions

    private void mapAssoc(BaseMapper mapper, Assoc assoc)
    {
        // A null mapper or assoc is a no-op. Any Throwable from mapping or writing is logged with
        // the node name and sets errorOccurred, and processing of other nodes continues.
        if (mapper == null || assoc == null)
            return;

        try
        {
	    UriStreamWrapper wrapper = mapper.map(assoc, mContext);
	    create(wrapper);
        }
        catch (Throwable ex)
        {
            String errorInfo = "node = "+ ((ObjAssoc)assoc).getName().toString();
            if (RepoLog.isEnabled("error"))
            {
                RepoLog.error(errorInfo);
                RepoLog.error(Log.stackTraceAsString(ex));
            } else {
                System.err.println(errorInfo);
                ex.printStackTrace(System.err);
            }
	    errorOccurred = true;
        }
    }

    /**
      * migration process initialize sequence
      */
    private void migrateRootNodes() throws RepoException
    {
        // Maps every non-tibco node reachable from the root, skipping nodes already visited or
        // rejected by qualify.
        GlobalName rootObjNodeName = new GlobalName("/");
        RepoDirNode rootDirNode = (RepoDirNode)mClient.getNode(rootObjNodeName, true, true, false, false);

        boolean iterateFullDir = true;

        Iterator iter = rootDirNode.getChildObjects(iterateFullDir, true);
        // visited keeps its value between iterations and is only refreshed for RepoNodeImp nodes,
        // so another node type inherits the flag of the previous RepoNodeImp node.
        boolean visited = false;

        while (iter.hasNext())
        {
            RepoNode node = (RepoNode)iter.next();
            GlobalName objName = node.getName();
            if (objName == null || objName.depth() < 0 || objName.nameAt(0) == "tibco")
                continue; // tibco nodes are handled in migrateTibcoNodes()

            if (node instanceof RepoNodeImp)
                visited = ((RepoNodeImp)node).visited;

            if (!visited && objName != null && qualify(objName.toString()))
                processNode(objName, node);
        }
    }

    /**
     * Same pass as migrateRootNodes but over the children of "/tibco"; if that node cannot be
     * fetched the pass is silently skipped.
     */
    private void migrateTibcoNodes() throws RepoException
    {
        Assoc assoc = null;
        RepoNode node = null;
        RepoDirNode rootDirNode;
        GlobalName tibcoNodeName = new GlobalName("/tibco");
        try
        {
            rootDirNode = (RepoDirNode)mClient.getNode(tibcoNodeName, true, true, false, false);
        }
        catch (RepoException ex)
        {
            return;
        }

        Iterator iter = rootDirNode.getChildObjects(true, true);

        GlobalName objName = null;
        boolean visited = false;

        while (iter.hasNext())
        {
            node = (RepoNode)iter.next();
            objName = node.getName();

            if (objName == null)
                continue;

            if (node instanceof RepoNodeImp)
                visited = ((RepoNodeImp)node).visited;

            if (!visited && objName != null && qualify(objName.toString()))
                processNode(objName, node);
        }
    }

    /**
     * Directory nodes become a DirAssoc and object nodes an ObjAssoc carrying the node's data.
     * Nodes whose mapper is the single-node mapper are not mapped here; prepareDirectories handles
     * them.
     */
    private void processNode(GlobalName objName, RepoNode node) throws RepoException
    {
        Assoc assoc = null;

        if (node instanceof RepoDirNode)
            assoc = new DirAssoc(objName);
        else
            assoc = new ObjAssoc(objName, ((RepoObjectNode)node).getData());

        BaseMapper mapper = mReg.getMapper(assoc);
        if (mapper != mReg.getSingleNodeMapper())
        {
            mapAssoc(mapper, assoc);

            if (trace.on)
                trace.trace("Processing node: " + objName.toString() + " with mapper "
                    + mapper.getClass().getName());

            // When mapping marks the assoc as splitting, the mapper is looked up again and the
            // same assoc is mapped a second time, skipped only if the new lookup yields the
            // single-node mapper.
            if (((ObjAssoc)assoc).isSpliting())
            {
                mapper = mReg.getMapper(assoc);
                if (mapper != mReg.getSingleNodeMapper())
                {
                    mapAssoc(mapper, assoc);

                    if (trace.on)
                        trace.trace("Spliting node: " + objName.toString() + " with mapper "
                        + mapper.getClass().getName());
                }
            }
        }
    }

    /**
     * Final pass over all nodes: unvisited, qualified objects go through the single-node mapper,
     * and unvisited, qualified empty directories become folders.
     */
    private void prepareDirectories(boolean trackingDir) throws RepoException, ObjectRepoException
    {
	BaseMapper mapper = mReg.getSingleNodeMapper();

        GlobalName rootObjNodeName = new GlobalName("/");
        RepoDirNode rootDirNode = (RepoDirNode)mClient.getNode(rootObjNodeName, true, true, false, false);

        Iterator iter = rootDirNode.getChildObjects(true, true);

        RepoNode node = null;
        GlobalName objName = null;

        int num = 0;
        while (iter.hasNext())
        {
            node = (RepoNode)iter.next();

            objName = node.getName();

	    if ((node instanceof RepoNodeImp) && (node instanceof RepoObjectNode))
	    {
		boolean visited = ((RepoNodeImp)node).visited;

		// Objects whose second name segment is "_adapter" are skipped when depth exceeds 2, unless
		// the first segment is "tibco".
		if (!visited && objName != null && qualify(objName.toString()) &&
                   (objName.depth() <= 2 || objName.nameAt(0) == "tibco"
                    || objName.nameAt(1) != "_adapter") )
		{
		    mapAssoc(mapper, new ObjAssoc(objName,
			         ((RepoObjectNode)node).getData()));
		}
	    }
	    else if ((node instanceof RepoNodeImp) && (node instanceof RepoDirNode))
	    {
		boolean visited = ((RepoNodeImp)node).visited;

		RepoDirNode dirNode = (RepoDirNode)node;
		// This child iterator is used only to test whether the directory is empty.
		Iterator dirIter = dirNode.getChildObjects(false, false);

		// for tracking special folders that contain no objects/subfolders
		String obj = MapperUtilities.escape(objName.toString(), "#<>\"|\\:*?", false)+"/";
		VFile vDir = null;
		// When tracking, each directory that already has a folder is recorded by full URI; dirMap
		// values are always null, so only its keys carry data.
		if (trackingDir)
		{
		    vDir = mFactory.get(obj);
		    if ((vDir != null) && !dirMap.containsKey(vDir.getFullURI()))
			dirMap.put(vDir.getFullURI(), null);
		}

    		if (!visited && !dirIter.hasNext() && objName != null && qualify(objName.toString()))
                {
		    // without tracking, only empty folders below the designer folder root are created
		    if (!mFactory.exists(obj) &&
			(trackingDir || designerFolderUri.isParentOf(objName, false)))
			mFactory.create(obj, true);

		    // For a folder created just now, every ancestor below the factory root and the folder
		    // itself are added to dirMap.
		    if (trackingDir && (vDir == null))
		    {
			vDir = mFactory.get(obj);
			if (vDir != null)
			{
			    VFileDirectory parent = vDir.getParent();
			    String rootdir = mFactory.getRootDirectory().getFullURI();

			    // register all parent directories up to the root
			    while ((parent != null) && !parent.getFullURI().equals(rootdir))
			    {
				dirMap.put(parent.getFullURI(), null);
				parent = parent.getParent();
			    }

			    if (!dirMap.containsKey(vDir.getFullURI()))
				dirMap.put(vDir.getFullURI(), null);
			}
		    }
                }
	    }
        }
    }


    /**
     * iterator through all GSVs and map it
     */
    private void migrateGlobalVars() throws RepoException
    {
        // The client's variable names only gate the pass; the values mapped come from the context,
        // skipping entries with an extended reference.
        String[] names = mClient.getAllGlobalVars();
        if (names != null && names.length > 0)
        {
            GSVMapper mapper = new GSVMapper();
            for(Iterator gl = mContext.getAllGSVs(); gl.hasNext();)
            {
                ObjAssoc localAssoc = (ObjAssoc) gl.next();
                if (!localAssoc.getExtendedGnRef())
                    mapAssoc(mapper, localAssoc);
            }
        }
    }

    /**
     * Designer folders are renamed before post procedures run. Each non-null procedure receives
     * the factory; a failure is logged, sets errorOccurred, and the remaining procedures still
     * run.
     */
    private void runPostProcedures() throws ObjectRepoException
    {
	if (mbFolderRename)
	    renameDesignerFolders();

        if (mReg.hasPostProcedures())
	{
	    for (PostProcedure procedure : (Collection<PostProcedure>) mReg.getPostProcedures())
	    {
		if (procedure != null)
		{
		    try
		    {
			procedure.doWork(mFactory);
		    }
		    catch (Throwable e)
		    {
			if (RepoLog.isEnabled("error"))
			    RepoLog.error(Log.stackTraceAsString(e));
			else
			    e.printStackTrace(System.err);
		        errorOccurred = true;
		    }
		}
	    }
	}
    }

    /**
     * Merges the client's instance properties into the factory's. Example: factory has version=1,
     * client has version=2 and owner=x; the result keeps version=1 and gains owner=x.
     */
    private void migrateInstanceInfo() throws ObjectRepoException
    {
        InstanceInfo info = mFactory.getInstanceInfo();
        InstanceInfo newInfo = mClient.getInstanceInfo();
        Enumeration propertyNames = newInfo.keys();

        while (propertyNames.hasMoreElements())
        {
            String propertyName = (String)propertyNames.nextElement();
            if (info.getProperty(propertyName)!= null)
                ;  // keep exisiting property when conflict
            else if (propertyName.equals("dirName") || propertyName.equals("instanceName")
              || propertyName.equals("instanceType") || propertyName.equals("creationTime")
              || propertyName.equals("fileType") || propertyName.equals("version")
              || propertyName.equals(".") || propertyName.equals("displayName"))
                ; // ignore system properties
            else
                info.put(propertyName, newInfo.getProperty(propertyName));
        }

	// mark the repository as migrated
	if (info.getTrimmedProperty("migratedRepo") == null)
	    info.put("migratedRepo", "true");

	// remove repo only properties
	info.remove("dirName");
	// These keys are removed even when they came from the factory's own existing info.
	info.remove("instanceName");
	info.remove("isDefault");
        info.remove("repoFactory.localInstanceDir");
        info.remove("repoFactory.instanceFilter");

        mFactory.setInstanceInfo(info);
    }

    //------------------------
    // implementation of private methods
    private void resetVisitedFlags()
    {
        // A cached client without a server is left untouched; lookup errors are only traced.
        if (mClient != null)
        {
            try
            {
                if (mClient instanceof CachedRepoClient)
                {
                    CachedRepoClient crClient = (CachedRepoClient)mClient;
                    if (crClient.getServer() == null)
                        return; // do nothing
                }

                RepoDirNode rootDirNode = (RepoDirNode)mClient.getNode(new GlobalName("/"), true, true, false, false);

                Iterator iter = rootDirNode.getChildObjects(true, true);
                RepoNode node = null;
                while (iter.hasNext())
                {
                    node = (RepoNode)iter.next();
                    if (node instanceof RepoNodeImp)
                        ((RepoNodeImp)node).visited = false;
                }
            }
            catch (RepoException ex)
            {
                if (trace.on) trace.trace("Failed in unmark" + ex.getMessage());
            }
        }
    }

    /**
     * Moves folders first, then rewrites references inside streams, then saves; failures are
     * traced and do not set errorOccurred.
     */
    private void renameDesignerFolders()
    {
        if (mContext.hasDesignerFolder())
        {
            try
            {
                renameFolderTree(mFactory.getRootDirectory());

                renameReferenceUris(mFactory.getRootDirectory());

                ((FileFactory)mFactory).save();
            }
            catch (ObjectRepoException ex)
            {
                if (trace.on) trace.trace("Failed in designer folder renaming" + ex.getMessage());
            }
        }
    }

    /**
     * Walks the tree depth-first, asking the context for each entry's new URI. An occupied target
     * is replaced only in append-override mode; otherwise the entry stays where it is.
     */
    private void renameFolderTree(VFile file) throws ObjectRepoException
    {
	String objUri = "/"+file.getURI();
	String newUri = this.mContext.retriveDesignerFolderUri(objUri);

	if (newUri != null)
	{
	    // check collision
	    if (mFactory.exists(newUri))
	    {
                if (mMgOption == OPTION_APPEND_OVERRIDE)
		{
		    mFactory.get(newUri).delete();
		    file.moveTo(newUri, true);
		}
	    }
	    else
	    {
		file.moveTo(newUri, true);
	    }
	}

	if (file instanceof VFileDirectory)
	    for (Iterator it = ((VFileDirectory)file).getChildren(); it.hasNext(); )
	        renameFolderTree((VFile)it.next());
    }

    /**
     * Only streams whose type has a registered mapper are rewritten, and only when renameRefUri
     * returns a different stream.
     */
    private void renameReferenceUris(VFile file) throws ObjectRepoException
    {
	if (file instanceof VFileStream)
	{
	    VFileStream stream = (VFileStream)file;
	    InputStream is = stream.getInputStream();
	    String type = stream.getType();

	    if (this.mReg.getMapperByType(type, false) != null)
	    {
		InputStream output = mContext.renameRefUri(is, "/"+file.getURI());
		if (output != is)
		    stream.update(output);
	    }
	}
	else if (file instanceof VFileDirectory)
	    for (Iterator it = ((VFileDirectory)file).getChildren(); it.hasNext(); )
	        renameReferenceUris((VFile)it.next());
    }


    //------------------------
    // implementation of protected methods
    protected void addMarkFile() throws ObjectRepoException
    {
	// Creates the AESchemas folder that deleteExistings checks to choose deleting over backing up.
	if (!mFactory.exists("/AESchemas/"))
	    mFactory.create("/AESchemas/", true);
    }

    //------------------------------------------------------------------------------
    // members data
    protected HashMap dirMap = new HashMap();

    /**
     * Set once by each constructor and used by deleteExistings and migrate.
     */
    private String backupDir = null; // root

    /**
     * Set only in deleteExistings; migrate relocates the backup folder while it is false.
     */
    private boolean hasAeSchemas = false;

    /**
     * Cleared by registerProjects so that destroy keeps the in-memory server's contents.
     */
    private boolean clearServerOnDestroy = true;

    /**
     * Set by mapAssoc and runPostProcedures and never cleared, so it reports any failure since
     * construction.
     */
    private boolean errorOccurred = false;

    boolean hasError()
    {
        return this.errorOccurred;
    }

    static RepoTraceType trace = new RepoTraceType("VCMigrator");

    static
    {
        RepoTrace.register(trace);
    }

    /**
     * Without directory tracking, empty folders are only created under this location.
     */
    private static final GlobalName designerFolderUri = new GlobalName("/tibco/private/im");
    /**
     * True when the os.name property contains "win" in any letter case, e.g. "Windows 10".
     */
    private static final boolean onWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
}
