/*
 * Extends the file-backed repository server so that reads and commits also go through migrators.
 * On read, the base state is loaded read-only, then an AE4 migrator built over a VCClient loads
 * project resources from the resolved root directory into memory without writing. On write, the
 * base class persists the commit, then a freshly built VC migrator pushes it out to the project
 * files. The instance file (vcrepo.dat or <instance>.dat) holds instanceInfo properties plus
 * version and commitCount attributes, and commitCount is read back before each commit. Registry,
 * schema provider, filter, migrate option and remote-instance flag are static, shared by every
 * server in the process.
 */
package com.tibco.repo;

import com.tibco.infra.base.Environment;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoUnderShuttingDownException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.mapper.DefaultSchemaLoader;
import com.tibco.objectrepo.mapper.MapperClassLoader;
import com.tibco.objectrepo.mapper.MapperRegistry;
import com.tibco.objectrepo.tool.AE4RepoServerMigrator;
import com.tibco.objectrepo.tool.DefaultSchemaProvider;
import com.tibco.objectrepo.tool.VCRepoServerMigrator;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.repo.secure.SecurityRollbackInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class VCFileRepoServer extends FileRepoServer {

	

	/**
     * Creates a VC file repository server.
     *
     * @param  dbName  directory containing project resources and database.
     *
     * @param  instanceName  name of the Server instance.
     *
     * @param  userName  user used by the AE4 migrator client.
     *
     * @param  password  password of the user.
     *
     * @exception RepoException          An internal problem occurred.
     */
    public VCFileRepoServer(String dbName, String instanceName, String userName, String password) throws RepoException {
        // Every constructor follows the same three steps: base setup with its arguments, then
        // initialize (administration-domain check and credential capture), then an empty
        // nodeIdMap.
        super(dbName, instanceName);
        initialize(userName, password);
        nodeIdMap = new HashMap();
    }

    /**
     * Creates a VC file repository server with the given repository type.
     *
     * @param  dbName  directory containing project resources and database.
     *
     * @param  instanceName  name of the Server instance.
     *
     * @param  repoType  repository type.
     *
     * @param  userName  user used by the AE4 migrator client.
     *
     * @param  password  password of the user.
     *
     * @exception RepoException          An internal problem occurred.
     */
    public VCFileRepoServer(String dbName, String instanceName,String repoType, String userName, String password)
        throws RepoException {
        // Differs from the four-argument constructor only in passing repoType to the base.
        super(dbName, instanceName,repoType);
        initialize(userName, password);
        nodeIdMap = new HashMap();
    }

    /**
     * Creates a VC file repository server with the given repository type and cache mode.
     *
     * @param  dbName  directory containing project resources and database.
     *
     * @param  instanceName  name of the Server instance.
     *
     * @param  repoType  repository type.
     *
     * @param  cacheMode flag to indicate synchronization from/to file system
     *
     * @param  userName  user used by the AE4 migrator client.
     *
     * @param  password  password of the user.
     *
     * @exception RepoException          An internal problem occurred.
     */
    public VCFileRepoServer(String dbName, String instanceName, String repoType, int cacheMode, String userName, String password)
        throws RepoException {
        // Passes both repoType and cacheMode to the base; the rest matches the other constructors.
        super(dbName, instanceName,repoType,cacheMode);
        initialize(userName, password);
        nodeIdMap = new HashMap();
    }

    /**
     * Creates a VC file repository server with the given cache mode.
     *
     * @param  dbName  directory containing project resources and database.
     *
     * @param  instanceName  name of the Server instance.
     *
     * @param  cacheMode flag to indicate synchronization from/to file system
     *
     * @param  userName  user used by the AE4 migrator client.
     *
     * @param  password  password of the user.
     *
     * @exception RepoException          An internal problem occurred.
     */
    public VCFileRepoServer(String dbName, String instanceName, int cacheMode, String userName, String password)
        throws RepoException {
        // Passes cacheMode without a repoType; the rest matches the other constructors.
        super(dbName, instanceName,cacheMode);
        initialize(userName, password);
        nodeIdMap = new HashMap();
    }

    /**
     * The administration-domain check runs before the credentials are stored. userName later
     * selects the read-write user of the migrator client in read().
     */
    private void initialize(String userName, String password) {
    	checkAdministrationDomain();
        this.userName = userName;
        this.password = password;
    }

    /**
     * writes instance file for the DB specified in <code>dirName</code>
     *
     * @param inst instance info object
     *
     * @param dirName directory name where instance file belongs
     *
     * @exception OperationFailedException
     */
    public static void writeInstanceInfo(InstanceInfo inst, String dirName) throws OperationFailedException {
        // Target is <dirName>/<FileName>.dat when the FileName property is set, otherwise
        // <dirName>/vcrepo.dat; e.g. dirName "meta" with FileName "proj" gives meta/proj.dat, and
        // with no FileName gives meta/vcrepo.dat.
        String fileName;
        String tmpStr = inst.getProperty("FileName");
        if (tmpStr != null) {
            fileName = dirName + "/" + tmpStr + ".dat";
        } else {
            fileName = dirName + "/" + "vcrepo" + ".dat";
        }
        (new File(dirName)).mkdirs();
        // Platform line separator, falling back to CRLF when the property is absent; appended to
        // every line the writer emits.
        String newLine = new String(System.getProperty("line.separator", "\r\n"));
        // Reading the existing file first lets its version, commitCount and other properties
        // survive the rewrite.
        InstanceInfoLoader instLoader = new InstanceInfoLoader();
        try {
            instLoader.load(new FileInputStream(fileName));
        } catch (FileNotFoundException e) {
            try {
                // No file yet: the new info is written directly with version 2 and commitCount 0,
                // without any merge.
                writeInstanceFile(fileName, inst, 2, 0, newLine);
            } catch (Exception ex) {
                throw new OperationFailedException("Exception while writing " + "instance info: " + ex);
            }
            return;
        } catch (Exception e) {
            throw new OperationFailedException("Error while reading instance info: " + e);
        }
        InstanceInfo oldInstanceInfo = instLoader.instanceInfo;
        // The merged result is kept in oldInstanceInfo, so the old file's other properties are
        // preserved.
        mergeInstanceInfo(oldInstanceInfo, inst);
        // write to a temporary file
        String tmpFileName = fileName + ".tmp";
        try {
            // Keeps version and commitCount exactly as read, so only instanceInfo properties
            // change in the rewritten file.
            writeInstanceFile(tmpFileName, oldInstanceInfo, instLoader.version, instLoader.commitCount, newLine);
        } catch (Exception ex) {
            throw new OperationFailedException("Exception while writing " + "instance info: " + ex);
        }
        // The temp file replaces the target only after writeInstanceFile returned normally, so an
        // exception while writing leaves the previous file in place.
        File f = new File(fileName);
        File tmp = new File(tmpFileName);
        if (f.exists()) {
            f.delete();
        }
        tmp.renameTo(f);
    }

    /**
     * Merge the new instance info into old instance info.
     * Old instance info will be modified.
     */
    private static void mergeInstanceInfo(InstanceInfo oldInstanceInfo, InstanceInfo newInstanceInfo) {
        //delete old transient info
        oldInstanceInfo.remove("description");
        // These five keys are cleared so a value dropped from the new info does not linger from
        // the old file; any other old property absent from the new info is kept.
        oldInstanceInfo.remove("displayName");
        oldInstanceInfo.remove("isDefault");
        oldInstanceInfo.remove("responsiblePerson");
        oldInstanceInfo.remove("supportInfo");
        //add new transient
        for (Enumeration e = newInstanceInfo.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            // Identity keys are never copied over, so the old file keeps its own dirName,
            // fileType, instanceName, instanceType and serverName.
            if (name.equals("dirName") ||
                name.equals("fileType") ||
                name.equals("instanceName") ||
                name.equals("instanceType") ||
                name.equals("serverName")) {
                continue;
            }
            // requestSubjectPrefix is stored under runOncerequestSubjectPrefix instead, leaving
            // any old plain key untouched; e.g. new value "a.b" becomes
            // runOncerequestSubjectPrefix="a.b".
            if (name.equals("requestSubjectPrefix")) {
                oldInstanceInfo.setProperty("runOnce" + name, newInstanceInfo.getProperty(name));
                continue;
            }
            // Every remaining new property adds to or overwrites the old one.
            oldInstanceInfo.setProperty(name, newInstanceInfo.getProperty(name));

        }
    }

    /**
     * Writes UTF-8 XML: a declaration, a blank line, a repository element with version and
     * commitCount attributes, and one instanceInfoProperty element per property inside
     * instanceInfo.
     */
    private static void writeInstanceFile(String fileName, InstanceInfo inst, int version, int commitCount, String newLine)
        throws OperationFailedException {
        PrintWriter writer = null;
        FileOutputStream fos = null;
        try {
            (new File(fileName)).getParentFile().mkdirs();
            fos = new FileOutputStream(fileName);
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")));
        } catch (FileNotFoundException e) {
            // Retries opening the same file once; a second failure becomes
            // OperationFailedException.
            File instanceFile = new File(fileName);
            try {
                fos = new FileOutputStream(instanceFile);
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")));
            } catch (Exception ex) {
                throw new OperationFailedException("Unable to create the instance file: " + ex);
            }
        } catch (Exception e) {
            throw new OperationFailedException("Exception while creating the instance file: " + e);
        }
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
        writer.write(newLine);
        // E.g. version 2 and commitCount 5 produce <repository version="2" commitCount="5">.
        writer.write("<repository version=\"" + version + "\" " + "commitCount=\"" + commitCount + "\">" + newLine);
        String indent1 = "  ";
        String indent2 = indent1 + "  ";

        writer.write(indent1 + "<instanceInfo>" + newLine);
        for (Enumeration e = inst.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // strip out the userName and password attributes
            if ("userName".equals(key) || "password".equals(key))
                continue;
            String valStr = inst.getProperty(key);
            // Key and value both pass through Utilities.entityEscape before being placed inside
            // double-quoted attributes.
            writer.write(indent2 + "<instanceInfoProperty name=\"" + Utilities.entityEscape(key) + "\" " + "value=\"" + Utilities.entityEscape(valStr) + "\"/>" + newLine);
        }
        writer.write(indent1 + "</instanceInfo>" + newLine);

        writer.write("</repository>" + newLine);
        writer.flush();
        writer.close();
    }

    /**
     * Returns the base-class dbFile; write() also uses it as the migrator map file name when it is
     * non-null.
     */
    public String getDbFileName() {
        return dbFile;
    }

    /**
     * Reloads the AE4 migrator first, when one exists, then the base server state.
     */
    @Override
    public void reload() throws RepoException {

        if (null != m_AE4Migrator) {
            m_AE4Migrator.reload();
        }
        super.reload();
    }

    /**
     * Same order as reload(): migrator state first, then the base reload and notification.
     */
    @Override
    void reloadAndNotify() throws OperationFailedException {

        if (null != m_AE4Migrator){
            m_AE4Migrator.reload();
        }
        super.reloadAndNotify();
    }

    /**
     * The base read always runs read-only whatever readOnly says. Then the root directory is
     * resolved, the AE4 migrator is built once and kept, and migrateWithoutWrite loads the project
     * into memory. Migration failures are only traced, so read completes even when the project
     * cannot be migrated.
     */
    @Override
    protected synchronized void read(boolean readOnly) throws Exception {

        super.read(true);
        InstanceInfo instInfo = getInstanceInfo();
        MemoryRepoClient client=null;
        // No instance info: nothing to resolve or migrate.
        if (instInfo == null) {
            return;
        }
        // Same naming rule as getFileName, but built from mInstanceName rather than the
        // InstanceInfo name.
        String fileName = null;
        if (!mIsVCRepo) {
            fileName = mDirName + "/" + mInstanceName + ".dat";
        } else {
            fileName = mDirName + "/" + "vcrepo.dat";
        }
        String rootDirStr = instInfo.getProperty("rootDir");
        // rootDir is mandatory here, unlike write(), which silently returns when it is missing.
        if (rootDirStr == null) {
            throw new OperationFailedException("Root directory not specfied in instance info");
        }
        // mRootDir must be set before buildNodeIdMap, which reads nodeIdMap.map beneath it.
        mRootDir = resolveRootDir(rootDirStr);
        if (isRemoteInstance) {
            buildNodeIdMap();
        }

        if (rootDirStr.startsWith(".") && !rootDirStr.startsWith(mDirName)) {

            try {
                // try to validate the root dir
                int lastSlash = mDirName.lastIndexOf('/');
                String mDirNameParent2 = "";
                String mDirNameParent = null;
                if(lastSlash != -1) {
                    mDirNameParent = mDirName.substring(0,lastSlash);
                } else {
                    mDirNameParent = mDirName;
                }

                VPath p = new VPath(mDirNameParent + "/");
                p = p.append(rootDirStr);
                String rootPath = p.toStringNoTrailingSlash();
            } catch (NotAllowedException ignore) {
            }
        }

        // The migrator and its client are created only while m_AE4Migrator is null; later reads
        // reuse them.
        if(m_AE4Migrator==null){
        	try {
        	    client = new VCClient(this);

                // The client is switched to read-write under the configured user or, when none was
                // given, under a fixed placeholder user name.
                if (userName != null) {
                    client.setReadWrite(userName);
                } else {
                    client.setReadWrite("AE4MIGRATOR_TEMP_USER____");
                }

                // A shared default schema provider is created on first use. When it has no search
                // path, default schemas are loaded from bundled resources, and an IOException
                // there is rethrown as the objectrepo OperationFailedException.
                if(mSchemaProvider == null) {
                    mSchemaProvider = new DefaultSchemaProvider();
                }
                if((mSchemaProvider != null) && (null==mSchemaProvider.getSearchPath())&&(mSchemaProvider instanceof DefaultSchemaProvider)) {
                    try
                    {
                        DefaultSchemaLoader.getDefaultSchemaFromResource(mSchemaProvider);
                    }catch(IOException ioe) {
                        throw new com.tibco.objectrepo.OperationFailedException("Failed in creating VCMigrator", null, ioe);
                    }
                }                    


        		// The instance file path computed above goes to the migrator with the shared
        		// registry, schema provider and filter; mReg is taken from this migrator when no
        		// registry was set.
        		m_AE4Migrator = new AE4RepoServerMigrator(client, fileName, null, 2,
        				null, mReg, mSchemaProvider, false, filter, true, mInstanceName);
        		if(mReg == null) mReg = m_AE4Migrator.getMapperRegistry();
        	}catch (com.tibco.objectrepo.ObjectRepoException ex){
        		// On failure the half-built client is destroyed and read returns without
        		// migrating; m_AE4Migrator stays null, so the next read tries again.
        		if(null!=client) client.destroy();
        		if (mServerTrace.on){
        			mServerTrace.trace("Exception while creating AE4Migrator: " + ex);
        		}
        		return;
        	}

        }

        try {
        	// isVCInstanceStarting is raised only for remote instances during the migration and
        	// reset once the migration exceptions have been handled.
        	if (isRemoteInstance) {
        	    isVCInstanceStarting = true;
        	}
            m_AE4Migrator.migrateWithoutWrite();
        } catch (RepoException migratorExc) {
            if (mServerTrace.on) {
                mServerTrace.trace("Repo Exception while doing AE4 migration"
                        + migratorExc);
            }
        } catch (ObjectRepoException migratorExc) {
            if (mServerTrace.on) {
                mServerTrace
                        .trace("Object Repo Exception while doing AE4 migration"
                                + migratorExc);
            }
        }
        isVCInstanceStarting = false;

        // A remote instance gets nodeIdMap.map written here only when the file does not exist yet;
        // write() rewrites it after a commit's migration.
        if (isRemoteInstance) {
            File idMap = new File(mRootDir + File.separator + "nodeIdMap.map");
            if (!idMap.exists()) {
                writeNodeIdMap();
            }
        }

    }

    /**
     * Instance file path: <mDirName>/<name>.dat for a plain repository, <mDirName>/vcrepo.dat for
     * a VC one; e.g. mDirName "meta" and name "p" give meta/p.dat or meta/vcrepo.dat.
     */
    protected String getFileName(InstanceInfo instInfo) {
        String fileName;
        String tstr = instInfo.getName();
        if (!mIsVCRepo) {
            fileName = mDirName + "/" + tstr + ".dat";
        } else {
            fileName = mDirName + "/" + "vcrepo" + ".dat";
        }
        return fileName;
    }

    /**
     * Order matters: the base write persists the commit, then a VC migrator pushes the change to
     * the project files, then a remote instance's node id map is refreshed. A new
     * VCRepoServerMigrator is constructed on every call and replaces the previous one in
     * m_VCMigrator.
     */
    @Override
    protected synchronized void write(CommitData cd) throws IOException {
        InstanceInfo instInfo = getInstanceInfo();
        if (instInfo == null) {
            return;
        }
        String rootDirStr = instInfo.getProperty("rootDir");
        // resolveRootDir returns null unchanged, so with no rootDir mRootDir becomes null and the
        // early return below skips all writing.
        mRootDir = resolveRootDir(rootDirStr);
        if (rootDirStr == null) {
            // write not allowed if rootDir not specified
            return;
        }

        super.write(cd);

        // The migrator's map file is dbFile when set, otherwise the instance file path from
        // getFileName.
        String mapFileName = dbFile;
        if (null==dbFile) {
            mapFileName = getFileName(instInfo);
        }

        VCCommitClient ccClient = null;
        try {
        	ccClient = new VCCommitClient(this);
        	m_VCMigrator = new VCRepoServerMigrator(ccClient, mapFileName, null, 2,
                                migrateOption,
                                 mSchemaProvider, mReg,filter,true, mInstanceName);
        	if(mReg == null) mReg = m_VCMigrator.getMapperRegistry();

        } catch (ObjectRepoException migratorConstructException ) {
        	// Only traced: the base write has already happened, so the commit stays persisted
        	// without being mirrored to the project files.
        	if (mServerTrace.on){
        		mServerTrace.trace("Exception while creating VC migrator" + migratorConstructException);
        	}
        	return;
        }

        // Migration errors are traced and not rethrown, so the node id map is still written
        // afterwards.
        try {
            m_VCMigrator.migrate();

        } catch (RepoException migratorExc) {
        	if (mServerTrace.on){
        		mServerTrace.trace("Repo Exception while doing VC migration" + migratorExc);
        	}

        } catch (ObjectRepoException migratorExc) {
        	if (mServerTrace.on){
        		mServerTrace.trace("Object Repo Exception while doing AE4 migration" + migratorExc);
        	}
        }
        if (isRemoteInstance) writeNodeIdMap();
    }

    /**
     * Persists the instance info through the base write with null commit data, skipped when there
     * is no instance info or no rootDir. setInstanceInfo relies on an IOException from here to
     * roll back.
     */
    protected synchronized void writeInstanceInfo() throws IOException {
        InstanceInfo instInfo = getInstanceInfo();
        if (instInfo == null) {
            return;
        }
        String rootDirStr = instInfo.getProperty("rootDir");
        if (rootDirStr == null) {
            // write not allowed if rootDir not specified
            return;
        }
        super.write(null);
    }

    /**
     * Tears down the migrators before the base server. mReg and mSchemaProvider are static, so
     * clearing them here clears them for every server instance.
     */
    @Override
    public void destroy() {
        if (null != m_AE4Migrator) {
            m_AE4Migrator.destroyClient();
            m_AE4Migrator.destroy();
            mReg = null;
            mSchemaProvider = null;
        }
        
        if (null != m_VCMigrator) {
            m_VCMigrator.destroy();
            mReg = null;
            mSchemaProvider = null;
        }

        super.destroy();
    }


    /**
     * Deletes the repository from the storage persistence.
     * @exception RepoException  An internal problem occurred.
     */
    @Override
    public void deleteInstance() throws RepoException {
        // Deletion is refused while the instance is shutting down.
        if (shutdownLock) {
            throw new RepoUnderShuttingDownException("Instance is under being shut down");
        }
        synchronized (commitMutex) {
            InstanceInfo instInfo = getInstanceInfo();
            if (instInfo == null) {
                return;
            }
            String rootDirStr = instInfo.getProperty("rootDir");
            if (rootDirStr == null) {
                throw new OperationFailedException("Root directory not specfied in instance info");
            }
            // A relative rootDir is resolved against mDirName; if VPath rejects it, the raw string
            // is used.
            if (rootDirStr.startsWith(".")) {
                try {
                    VPath p = new VPath(mDirName + "/");
                    p = p.append(rootDirStr);
                    rootDirStr = p.toStringNoTrailingSlash();
                } catch (NotAllowedException ignore) {
                }
            }
            try {
                // The base instance is deleted and the migrators destroyed before any project file
                // is touched.
                super.deleteInstance();
                destroy();

                // An /AESchemas/ entry must exist under the root; otherwise only the instance file
                // has been removed and an error is raised.
                FileFactory factory = new FileFactory(rootDirStr);
                VFile root = factory.get("/AESchemas/");
                if (null == root) {
                    throw new OperationFailedException("Illegal root directory, only instance file is removed");
                }

                // Every top-level entry of the root directory is deleted through the factory, and
                // save() is then called on it.
                Iterator iter = factory.getRootDirectory().getChildren();
                while (iter.hasNext()) {
                    root = (VFile) iter.next();
                    factory.delete(root.getURI());
                }

                factory.save();

                // delete project root.
                try {
                    // File.delete removes a directory only when it is empty, so the project root
                    // disappears only if the factory left nothing in it.
                    File projRoot = new File(rootDirStr);
                    projRoot.delete();
                } catch (Exception e) {
                    // ignored
                    if (mServerTrace.on) {
                        mServerTrace.trace("Exception while deleting project root:" + e);
                    }
                }
            } catch (ObjectRepoException migratorConstructException) {
                throw new OperationFailedException("Delete instance failed");
            }
        }
    }

    @Override
    public void setInstanceInfo(InstanceInfo instanceInfo) throws RepoException {
        // The previous info is kept so a failed write can restore it; the in-memory info is then
        // not left changed by a failed write.
        InstanceInfo old = mInstanceInfo;
        mInstanceInfo = instanceInfo;
        try {
            writeInstanceInfo();
        } catch (IOException ex) {
            mInstanceInfo = old;
            throw new RepoException(ex.getMessage());
        }

    }


    /**
     * Sets the file filter passed to the AE4 and VC migrators.
     */
    public static void setFilter(FileFilter filter0) {
        // Static, so the filter reaches migrators built afterwards by every server instance.
        filter = filter0;
    }

    /**
     * Sets the migrate option passed to the VC migrator.
     */
    public static void setMigrateOption(int option) {
        // Read by write() when the next VC migrator is built; the default is MIGRATE_UPDATED_ONLY.
        migrateOption = option;
    }

    /**
     * Get the parent directory path of every .dat file found in the
     * immediate subdirectories of the given directory.
     *
     * @param dir     the path to the directory
     * @return array of String with each entry the path of a directory
     *               containing an instance file, or <code>null</code>.
     */
    public static String[] getAllInstanceNames(String dir) {

        // A null dir, or one that cannot be listed, returns null; a listable dir with no instance
        // files returns an empty array.
        if (dir == null) {
            return null;
        }

        List insts = new ArrayList();
        List subdirs = new ArrayList();
        List instDirs = new ArrayList();
        String[] result = null;

        FileFilter ff =  new FileFilter() {
            public boolean accept(File p) {
                return true;
            }
        };

        File f = new File(dir);

        File[] fs = f.listFiles(ff);

        if (fs == null) {

            return null;

        }

        // Only immediate subdirectories are searched; files directly in dir and deeper levels are
        // ignored.
        for (int i = 0; i < fs.length; i++) {

            if (fs[i].isDirectory()) {
                subdirs.add(fs[i]);

            }

        }

        for (int j = 0; j < subdirs.size(); j++) {

            File subdir = (File) subdirs.get(j);

            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".dat")) {
                        return true;
                    }
                    return false;
                }
            };

            // A subdirectory adds its own path once per .dat file, so one holding two .dat files
            // appears twice; e.g. proj/a holding vcrepo.dat contributes "proj/a".
            File[] subdirfiles = subdir.listFiles(filter);

            if (subdirfiles == null || subdirfiles.length == 0) {

            } else {
                 instDirs.add(subdir);
                 for (int count=0; count<subdirfiles.length; count++) {
                     insts.add(subdirfiles[count].getParent());
                 }
            }
        }

        result = new String[insts.size()];
        insts.toArray(result);
        return result;

    }


    /**
     * Copies the environment variable into a system property of the same name, only when that
     * property is not already set; any failure is ignored.
     */
    private void setTibcoTraHome() {
        Environment env = new Environment();
        try {
            String home = env.getEnvVariable("TIBCO_TRA_HOME");
            if (home != null && (System.getProperty("TIBCO_TRA_HOME") == null))
                System.setProperty("TIBCO_TRA_HOME", home);
        } catch (Exception ex) {
            // ignore
        }
    }

	private void checkAdministrationDomain() {    	
    	// The home property is set from the environment before the reflective isInstalled() call
    	// below.
    	setTibcoTraHome();

    	try {
    		// Failure here never stops construction. A missing domain is only logged verbosely,
    		// and any Throwable is traced.
    		// The administration domain is looked up by name, so the repository builds without the framework.
    		if (!((Boolean) Class.forName("com.tibco.pof.admindomain.AdministrationDomain").getMethod("isInstalled").invoke(null)).booleanValue()) {
				RepoLog.verbose(RepoMessageBundle
						.getMessage("AEREPO-200069"));

			}
		} catch (Throwable e) {
			if (mServerTrace.on) {
				mServerTrace.trace("Exception while checking for Administration Domain installation " + e);
			}

		}
    }

    //retrieve InstanceInfo of VCR
    public static InstanceInfo[] getAllInstanceInfos(String projectRootDir) {
        // Delegates with loadInstanceInfo true, so the returned Object[] is created as an
        // InstanceInfo[] and the cast holds.
        if (mFileServerTrace.on) {
            mFileServerTrace.trace("VCFileRepoServer.getAllInstanceInfos(" + projectRootDir + ")");
        }
        return (InstanceInfo[]) loadInstances(projectRootDir, true);
    }




    /**
     * Each directory from getAllInstanceNames is opened with a temporary FileRepoServer of type
     * vcrepo, its InstanceInfo read and the server destroyed. The result holds InstanceInfo
     * objects or their names depending on loadInstanceInfo, in directory order, in an array of the
     * matching runtime type so callers can cast it.
     */
    private static Object[] loadInstances(String projectRootDir, boolean loadInstanceInfo) {

        if (mFileServerTrace.on) {
            mFileServerTrace.trace("VCFileRepoServer.getAllInstances(" + projectRootDir + ", "
                                   + loadInstanceInfo + ")");
        };

        File repoDir = new File(projectRootDir);
        Vector insts = new Vector();
        String[] dbs = getAllInstanceNames(repoDir.getAbsolutePath());
        // baseNames[i] is the last path segment of dbs[i]; e.g. /p/meta gives meta.
        String[] baseNames = getBaseNames(dbs);

        if (dbs != null) {

            for (int counter = 0; counter < dbs.length; counter++) {
                try {
                    // take as base db name the file name
                    FileRepoServer repoServer = new FileRepoServer(dbs[counter],
                                                                   baseNames[counter], "vcrepo");

                    InstanceInfo instanceInfo = repoServer.getInstanceInfo();
                    if (instanceInfo == null) {
                        // Missing info is turned into an exception so the entry is skipped like
                        // any other unloadable one.
                        throw new OperationFailedException(baseNames[counter]+" missing instance info");
                    }
                    repoServer.destroy();
                    repoServer = null;
                    
                    if (loadInstanceInfo) {
                        insts.add(instanceInfo);
                    } else {
                        insts.add(instanceInfo.getName());
                    }
                    if (mFileServerTrace.on) {
                        mFileServerTrace.trace("FileRepoServer.getAllInstances loads instance " + instanceInfo);
                    }
                } catch (RepoException e) {
                    // A warning is logged only when names are requested; InstanceInfo callers just
                    // get the entry left out, with a trace.
                    if (!loadInstanceInfo) {
                        RepoLog.warning(RepoMessageBundle.getMessage(
                                "AEREPO-200056", dbs[counter] + "/"+baseNames[counter]+"/vcrepo" +".dat"));
                    }
                    if (mFileServerTrace.on) {
                        mFileServerTrace.trace("FileRepoServer.getAllInstances cannot load " +
                                               dbs[counter] + "/"+baseNames[counter]+"/vcrepo" + ".dat" + ", ignoring: " + e.getMessage());
                    }
                }
            }
        }
        if (loadInstanceInfo) {
            InstanceInfo[] insta = new InstanceInfo[insts.size()];

            insts.copyInto(insta);
            return insta;
        } else {
            String[] insta = new String[insts.size()];

            insts.copyInto(insta);
            return insta;
        }
    }



    private static String[] getBaseNames(String[] dbs) {
        // Null in, null out. A path without File.separator is its own base name; with separator
        // '/', "a/b/meta" yields "meta".
        if(dbs == null) {
            return null;
        }
        String[] baseNames=new String[dbs.length];
        for(int i=0;i<baseNames.length;i++) {
            if(dbs[i].indexOf(File.separator)==-1) {
                baseNames[i]=dbs[i];
            } else {
                baseNames[i]=dbs[i].substring(dbs[i].lastIndexOf(File.separator)+1);
            }
        }
        return baseNames;
    }

    // enables tracing of the VC and AE4 migrators
    public static void enableTrace() {

        // Sends trace output to a stream sink for the two migrator trace types, which are
        // registered before being enabled.
        Properties traceProp = new Properties();

        traceProp.put("com.tibco.infra.tools.trace.typesEnabled", "VCMigrator, AE4Migrator");
        traceProp.put("com.tibco.infra.tools.trace.outputClass", "com.tibco.infra.tools.io.StreamSink");

        RepoTrace.configure(traceProp);

        RepoTrace.register(new RepoTraceType("VCMigrator"));
        RepoTrace.register(new RepoTraceType("AE4Migrator"));

        RepoTrace.setEnabled("VCMigrator", true);
        RepoTrace.setEnabled("AE4Migrator", true);
    }


    /**
     * Looks up each name in db. When both substitute and logBinReferences are true, a found node
     * is replaced by db.getSubstituted of its id. A node with lastMod 0 counts as missing: without
     * allowMissing the lookup throws NodeNotFoundException, with allowMissing its slot becomes
     * null.
     */
    public Node[] fetchNodesForCommit(
                           GlobalName[] binName,
                           boolean logBinReferences,
                           boolean substitute, boolean allowMissing)
                    throws RepoException {
    	
        if (mServerTrace.on) {
            mServerTrace.trace(this + ".fetchNodes with " + binName.length + " names.");
        }
        Node[]      result = new Node[binName.length];
        for (int i = 0; i < binName.length; i++) {
            result[i] = db.get(binName[i]);
            if(substitute == true && logBinReferences == true && result[i] != null)
            	result[i] = db.getSubstituted(result[i].id);
            // E.g. a node with lastMod 0 throws when allowMissing is false, and is nulled by the
            // next test when allowMissing is true.
            if (!allowMissing && (result[i] == null || result[i].lastMod == 0)){
            	if (mServerTrace.on) {
                    mServerTrace.trace(this + " node " + binName[i].toString() + " not found, throwing exception");
                }
                throw new NodeNotFoundException(binName[binName.length - 1]);
            }
            if (allowMissing && (result[i] != null) && (result[i].lastMod == 0)) {
                result[i] = null;
            }
        }
        return result;
    }
	
    public SkeletonInfo fetchSkeletonForCommit() throws RepoSecurityException {
        //maintain a list of all of the nodes with non-zero last Mod.
        Vector outVec = new Vector();
        int commitCntCopy;
    	// commitCnt and the node list are captured together under the outdb lock, so the count
    	// matches the nodes collected.
    	synchronized (outdb){
            commitCntCopy = commitCnt;
            Node[] myNodes = outdb.nodes;
            int myCnt = outdb.cnt;

            if (mServerTrace.on) {
                mServerTrace.trace(this + ".fetchSkeleton()");
            }
        	// Walking from the highest index down yields the nodes in reverse id order; nodes with
        	// lastMod 0 are left out.
        	int index=myCnt-1;
            for (; 0 <= index; index--) {
                if(myNodes[index].lastMod!=0)
                    outVec.add(myNodes[index]);
            }
        }//done synchronization
        Node[] myNodes = new Node[outVec.size()];  // node array in reverse order of nodeid
        outVec.copyInto(myNodes);

        if (mServerTrace.on) {
            mServerTrace.trace(this + " skeleton size is " + myNodes.length  + " nodes");
        }

        // populate Global Vars
        SkeletonInfo res = null;
    	
        // Global variables are read after the lock is released. When present and non-empty,
        // removeNew is applied and the remainder goes into the skeleton; null or empty yields a
        // skeleton with nodes only.
        GlobalVarArray globalVarArray = outdb.getAllGlobalVarVals();
        if (null != globalVarArray) {
            if (0 != globalVarArray.getCount()) {
                globalVarArray = globalVarArray.removeNew();
                res = new SkeletonInfo(commitCntCopy, myNodes, globalVarArray.getArray());
            } else { // empty
                res = new SkeletonInfo(commitCntCopy, myNodes);
            }
        } else {
            res = new SkeletonInfo(commitCntCopy, myNodes);
        }
        return res;
    }
    
    @Override
    protected long commitCache(
                                   CommitData commitUnit,
                                   boolean isServer,
                                   SecurityRollbackInfo rollback)
                                throws RepoSecurityException {

        // The count is synced from the instance file before the base commit, so the commit starts
        // from the larger of the in-memory and on-disk counts.
        syncCommitCnt(commitUnit);
        return super.commitCache(commitUnit, isServer, rollback);

    }

    /**
     * Synchronize the commit count with the one stored in the instance file.
     * @param commitUnit
     */
    protected void syncCommitCnt(CommitData commitUnit) {
        // Only ever raises commitCnt; e.g. memory 5 and file 7 set both commitCnt and
        // commitUnit.version to 7, while file 3 changes nothing.
        int readCommitCnt = retrieveCommitCnt();
        if (readCommitCnt > commitCnt) {
            this.commitCnt = readCommitCnt;
            commitUnit.version = readCommitCnt;
        }
    }


    /**
     * Text scan of the instance file, not an XML parse: finds the first line containing
     * commitCount, takes the text between the next pair of double quotes and decodes it. A missing
     * file, no quoted value, an unmatched quote or a bad number all give 0.
     */
    protected int retrieveCommitCnt() {
        int commitCount = 0;
        String fileName = getFileName(mInstanceInfo);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fileName));
            final String keyword = "commitCount";
            boolean found = false;
            while(! found) {
                String line = br.readLine();
                if (null == line) break;
                int i = line.indexOf(keyword);
                if (0 > i) continue;
                found = true;
                // E.g. on the line <repository version="2" commitCount="12"> the search starts at
                // commitCount, so h is the quote after it and numStr is "12". If that line has no
                // quote, following lines are read until one appears.
                int h = line.indexOf('\"', i);
                while ( 0 > h) {
                    line = br.readLine();
                    if (null == line) return 0;  // no commit count value
                    h = line.indexOf('\"');
                }
                i = line.indexOf('\"', h+1);
                if (0 > i) return 0;  // if no matching quote char it must be corrupted file
                String numStr = line.substring(h+1, i);
                try {
                    // Integer.decode also accepts 0x-prefixed hex and leading-zero octal text.
                    commitCount = Integer.decode(numStr).intValue();
                } catch(NumberFormatException ignore) {
                    commitCount = 0; 
                }
            }
        } catch (IOException ignore) {
        } finally {
            try { 
                if (null != br) br.close(); 
            } catch(IOException ignore) {}
        }
        return commitCount;

    }

    public static InstanceInfo getVCInstanceInfoByName(String projectRootDir, String name) {
        //transfer the \\ to //
        int ind = projectRootDir.indexOf("\\\\");
        // Each pair of backslash characters becomes one forward slash; e.g. C:\\p becomes C:/p.
        if (ind > 0) {
            StringBuffer sbuf = new StringBuffer(projectRootDir);
            while (ind >= 0) {
                sbuf.replace(ind, ind + 2, "/");
                ind = sbuf.toString().indexOf("\\\\");
            }
            projectRootDir = sbuf.toString();
        }

        if (mFileServerTrace.on) {
            mFileServerTrace.trace("VCFileRepoServer.getInstanceInfoByName(" + projectRootDir + "/ " + name+")");
        }
        try {
            // Any exception from getVCInstanceInfo is traced and null is returned instead.
            return getVCInstanceInfo(projectRootDir,name);
        } catch (Exception fe) {
            //don't do anything about it
            if (mFileServerTrace.on) {
                mFileServerTrace.trace("VCFileRepoServer.getInstanceInfoByName cannot load " + name+fe.getMessage());
            }
        }
        return null;
    }

    /**
     * Reads lines of the form "escapedPath id", stores each unescaped path with its Integer id,
     * and pulls dirCnt down to the smallest id and objCnt up to the largest, then steps each one
     * further by one. E.g. ids -3, 5, -7, 9 from counters 0 and 0 give -7 and 9, then -8 and 10.
     */
    protected void buildNodeIdMap() {
        File mapFile = new File(mRootDir + File.separator + "nodeIdMap.map");
        try {
            // No map file: nothing is loaded and the counters are untouched.
            if (!mapFile.exists()) return;
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mapFile), "UTF-8"));
            String currentLine = null;
            while ((currentLine = reader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(currentLine);
                String path = null, id = null;
                // Tokens split on whitespace, which is why paths are written with spaces escaped.
                // Lines with fewer than two tokens are skipped and extra tokens are ignored.
                if (st.hasMoreTokens()) {
                    path = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    id = st.nextToken();
                }
                if (path != null && id != null) {
                    try {
                        if (nodeIdMap == null) {
                            nodeIdMap = new HashMap();
                        }
                        // A non-numeric id throws before anything is stored and is only traced.
                        nodeIdMap.put(entityUnescape(path), new Integer(id));
                        int localId = Integer.parseInt(id);
                        if (localId < dirCnt) {
                            dirCnt = localId;
                        } else if (localId > objCnt) {
                            objCnt = localId;
                        }
                    } catch (NumberFormatException numException) {
                        if (mServerTrace.on) {
                            mServerTrace.trace(numException);
                        }
                    }
                }

            }
            dirCnt--;
            objCnt++;

            return;
        } catch (IOException ioExc) {
            if (mServerTrace.on) {
                mServerTrace.trace(ioExc);
            }
        }
        return;
    }

    /**
     * Rewrites the whole map from outdb, starting at the children of node 0 and descending
     * depth-first, one line per node; an IOException is ignored.
     */
    private void writeNodeIdMap() {
        File mapFile = new File(mRootDir + File.separator + "nodeIdMap.map");
        try {
            if (!mapFile.exists())
                mapFile.createNewFile();
            Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mapFile), "UTF-8"));
            writeChildNodes(w, 0);
            w.flush();
        } catch (IOException ioEx) {

        }
    }


    private void writeChildNodes(Writer w, int nodeId) throws IOException {
        // A null child array ends that branch.
        Node[] children = outdb.collectImmediateChildren(nodeId, true);
        if (null == children) return;
        int i = children.length - 1;
        // Children are visited from last to first, which writes them in descending id order.
        for (; 0 <= i; i--) {      // in the reverse Id order
            Node n = children[i];
            writeNodePath(w, n);
        }
    }

    private void writeNodePath(Writer w, Node n) throws IOException {
        // E.g. path ["a", "my file"] with id 12 is written as "/a/my&spcfile 12" followed by the
        // ld delimiter.
        String[] p = outdb.formPath(n);
        StringBuffer sb = new StringBuffer();
        sb.append('/');
        // A node with no path is skipped along with its whole subtree.
        if (null == p) return;
        for (int i = 0; i < p.length; i++) {
            sb.append(p[i]);
            if (i != p.length -1)
                sb.append('/');
        }
        // escaped path + ' ' + id + line delimiter
        w.write(entityEscape(sb.toString()) + ' ' + n.id + ld);     //no space or escape in id
        // Recursing after the node's own line puts each directory before its contents.
        if (n.isDir()) writeChildNodes(w, n.id);
    }

    //if the 'rootDir' path is relative, resolve it against the
    //metadata dir for a VC repository
    private String resolveRootDir(String rootDirStr) {

        // Null, absolute paths and paths already starting with mDirName are returned as is; only a
        // leading '.' triggers resolution.
        if (null==rootDirStr) return rootDirStr;
        if (!rootDirStr.startsWith(".") || rootDirStr.startsWith(mDirName)) return rootDirStr;


        try {
            VPath p;
            // VC repositories resolve against mDirName; others only pass the relative path through
            // VPath. If VPath rejects it, the unresolved string is returned.
            if (mIsVCRepo) {
                p = new VPath(mDirName + "/");
                p = p.append(rootDirStr);
            } else {
                p = new VPath(rootDirStr);
            }
            rootDirStr = p.toStringNoTrailingSlash();
        } catch (NotAllowedException ignore) {
        }
        return rootDirStr;
    }

    @Override
    protected String entityEscape(String value) {
        if (value == null)
            return value;

        StringBuffer result = new StringBuffer(value.length());

        int increment = 0;
        int vl = value.length();
        // Every character is checked one at a time. '&' becomes "&amp", so a literal "&spc" in a
        // path survives a round trip through entityUnescape as "&ampspc".
        for (int i = 0; i < vl; i += increment) {
            increment = 1;
            char c = value.charAt(i);
            switch (c) {
            case ' ':
                result.append("&spc"); // white space
                break;

            case '\r':
                result.append("&crg"); // return
                break;

            case '\n':
                result.append("&nln"); // newline
                break;

            case '\t':
                result.append("&tab"); // tab
                break;
            case '&':
                result.append("&amp"); // ampersand
                break;

            default:
                result.append(c);
            }
        }

        return result.toString();

    }

    /**
     * Inverse of entityEscape: each '&' consumes the next three characters, e.g. "my&spcfile"
     * becomes "my file". Input with no '&' is returned unchanged, an '&' with fewer than three
     * characters after it returns the whole input unchanged, and an unknown three-letter code is
     * dropped.
     */
    private String entityUnescape(String value) {
        if (value == null)
            return value;

        StringBuffer result = new StringBuffer(value.length());

        boolean specialCharFound = false;
        int increment = 0;
        int vl = value.length();

        for (int i = 0; i < vl; i += increment) {
            increment = 1;
            char c = value.charAt(i);
            if (c == '&') {
                if (!specialCharFound) {
                    // Text before the first '&' is copied in one piece; later plain characters are
                    // appended one at a time.
                    result.append(value.substring(0, i));
                    specialCharFound = true;
                }

                if (i + 4 > vl) {
                    return value;
                }
                StringBuffer b = new StringBuffer();
                for (int x = 1; x < 4; x++) {
                    b.append(value.charAt(i + x));
                }
                String extChars = b.toString();
                if (extChars.equals("amp")) {
                    result.append('&');
                } else if (extChars.equals("spc")) {
                    result.append(' ');
                } else if (extChars.equals("nln")) {
                    result.append('\n');
                } else if (extChars.equals("crg")) {
                    result.append('\r');
                } else if (extChars.equals("tab")) {
                    result.append('\t');
                }

                // Skips the three code letters in addition to the '&'.
                increment += 3;
            } else if (specialCharFound) {
                result.append(c);
            }

        }

        if (specialCharFound) {
            return result.toString();
        }

        return value;
    }



    /**
     * Built lazily by read() and reused by later reads; destroyed in destroy().
     */
    protected AE4RepoServerMigrator m_AE4Migrator = null;
    /**
     * Replaced by a new migrator on every write() that gets past its early returns.
     */
    protected VCRepoServerMigrator m_VCMigrator = null;
    /**
     * Resolved root directory, set by read() and write(); nodeIdMap.map lives directly beneath it.
     */
    protected String mRootDir = null;
    protected static Object mSyncObj = new Object();
    private static final String runOncePrefix = "runOnce";

    public static MapperClassLoader classLoader = null;
    /**
     * Static registry shared by all servers; filled from the first migrator built while it is null
     * and cleared by destroy().
     */
    public static MapperRegistry mReg = null;
    /**
     * Static, created by read() when null and cleared by destroy().
     */
    public static DefaultSchemaProvider mSchemaProvider = null;

    /**
     * Set once by the constructors through initialize.
     */
    private String userName = null;
    private String password = null;

    protected static FileFilter filter = null;

    /**
     * Option values for setMigrateOption, passed to the VC migrator.
     */
    public static final int MIGRATE_READ_WRITE_ONLY = 1;
    public static final int MIGRATE_UPDATED_ONLY = 2;
    protected static int migrateOption = MIGRATE_UPDATED_ONLY;

    /**
     * Static, so node-id map handling and the starting flag apply to every server in the process.
     */
    protected static boolean isRemoteInstance = false;
}
