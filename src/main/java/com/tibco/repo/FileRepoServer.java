/*
 * Keeps a repository instance in one data file on disk, plus a ".files" directory for large
 * byte-stream nodes, by binding file streams to the serializer inherited from StreamRepoServer.
 * Constructors normalise the directory and derive the ".dat" path. read and write open that file
 * for the superclass, and write goes through a ".tmp" file that is renamed over the data file. A
 * ".lck" file beside the data file records the instance lock, which lockInstance,
 * validateInstanceLock and unlockInstance compare with the in-memory InstanceLockInfo. Static
 * helpers create, copy, list and look up instances through short-lived servers that they destroy
 * afterwards.
 */
package com.tibco.repo;

import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.InstanceLockInfo;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoUnderShuttingDownException;
import com.tibco.objectrepo.util.ByteArray;
import com.tibco.objectrepo.util.IOUtilities;
import com.tibco.objectrepo.vfile.VPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * Nodes whose only data entry is a byte stream larger than mFileThresh bytes are left out of the
 * main file. Their bytes live under dbFile + ".files", at a path built from the node's path.
 */
public class FileRepoServer extends StreamRepoServer {

	/**
	 * Full data file path, "<dir>/<name>.dat". It is also the base for the lock file name and for
	 * the stream file directory.
	 */
	String dbFile;
	/**
	 * File timestamp seen at the last read or write. lockInstance reloads the data when the file
	 * on disk is newer than this.
	 */
	long lastModified;
	String mDirName;
	String mInstanceName;

	/**
	 * Ends up true only when the constructor is given the file name "vcrepo".
	 */
	boolean mIsVCRepo = false;
	
	/**
	 * Passes reload false, so init reads the whole file rather than just the instance info.
	 */
	public FileRepoServer(String dirName, String instanceName) throws RepoException {
		this(dirName, instanceName, false);
	}
	
	/**
	 * The data file is "<dirName>/<fileName>.dat". A bare "." or "./" directory gets the instance
	 * name appended: "." with instance "A" and file name "vcrepo" gives directory "./A" and data
	 * file "./A/vcrepo.dat".
	 */
	public FileRepoServer(String dirName, String instanceName, String fileName) throws RepoException{
		super(instanceName);
		
		//normalise first
		if (dirName.indexOf('\\') >= 0){
			dirName = dirName.replace('\\','/');
		}
		
		if (dirName.equals(".")){
			dirName = dirName+"/"+instanceName;
		}else if(dirName.equals("./")){
			dirName = dirName+instanceName;
		}
		
		mDirName = dirName;
		mIsVCRepo = true;

		mInstanceName = instanceName;
		dbFile = buildDataFileName(dirName, fileName);
		if (!fileName.equals("vcrepo")){
			mIsVCRepo = false;
		}
		// Reads the whole file. Any failure surfaces as OperationFailedException from init.
		init(false);
		
		// When a vcrepo file stores a non-null name that differs from the requested one, the
		// directory must exist or the file is rejected; the requested name then becomes the
		// "instanceName" property. When the stored name matches, no property is set here.
		if (fileName.equals("vcrepo") && (null != mInstanceInfo.getName())){
			if (!instanceName.equals(mInstanceInfo.getName())){
				//a differently named instance needs its base directory
				if(!new File(dirName).exists()){
					throw new OperationFailedException("wrong file");
				}
				mInstanceInfo.setProperty("instanceName", mInstanceName);
			}		
		}else{
			mInstanceInfo.setProperty("instanceName", mInstanceName);
		}
	}
	
	/**
	 * @param dirName Directory for backing store file
	 * @param instanceName Name of instance
	 */
	private FileRepoServer(String dirName, String instanceName, boolean reload)
		throws RepoException
	{
		// Passes reload through as init's loadInstanceInfoOnly flag. listInstances and
		// getInstanceInfoByName use reload true to read just the instance info of a file.
		super(instanceName);

		if (dirName.indexOf('\\') >= 0){
			dirName = dirName.replace('\\','/');
		}
		mDirName = dirName;
		mInstanceName = instanceName;
		dbFile = buildDataFileName(dirName, instanceName);
		init(reload);
		mInstanceInfo.setProperty("instanceName", mInstanceName);
	}

	/**
	 * Any exception thrown by read is rewrapped as OperationFailedException, keeping its message.
	 */
	protected void init(boolean loadInstanceInfoOnly) throws OperationFailedException{
		try {
			read(loadInstanceInfoOnly);
		}
		catch (Exception ee) {
			if (ee != null) {
				throw new OperationFailedException("instance read error: "+ee.getMessage());
			}
			else {
				throw new OperationFailedException("instance read error: null");
			}
		}
	}
	protected FileRepoServer(String dirName, String instanceName, String fileName, int defaultFormat)
	throws RepoException
	{
		// Neither this constructor nor the next reads the file. createNewInstance and copyInstance
		// use them on a freshly created empty file, and the superclass then fills it.
		super(instanceName);
		mIsVCRepo = true;
		if (dirName.indexOf('\\') >= 0){
			dirName = dirName.replace('\\','/');
		}
		if (!fileName.equals("vcrepo")){
			mIsVCRepo = false;
		}
		mDirName = dirName;
		mInstanceName = instanceName;
		dbFile = buildDataFileName(dirName, fileName);
		this.defaultFormat = defaultFormat;
		// File.lastModified returns 0 when the file does not exist yet.
		lastModified = new File(dbFile).lastModified();
		
	}
	/**
	 * Same as the constructor above, except the data file is named after the instance itself.
	 */
	protected FileRepoServer(String dirName, String instanceName, int defaultFormat)
	throws RepoException
	{
		super(instanceName);
		if (dirName.indexOf('\\') >= 0){
			dirName = dirName.replace('\\','/');
		}
		mDirName = dirName;
		mInstanceName = instanceName;
		dbFile = buildDataFileName(dirName, instanceName);
		this.defaultFormat = defaultFormat;
		lastModified = new File(dbFile).lastModified();
		
	}

	/**
	 * A threshold of 0 or less turns stream files off, because isStreamNode then always returns
	 * false.
	 */
	public void setStreamFileThresh(int thresh) {
		mFileThresh = thresh;
	}


	/**
	 * Mode 1 fails if a lock file already exists. Mode 2 takes over an existing lock file whose
	 * locker equals this owner, refreshing its time. Any other mode deletes the file and retries
	 * in mode 1. A server that already holds lock info returns at once without touching the file.
	 */
	@Override
	public synchronized void lockInstance(int mode)
		throws RepoException
	{
		if (mFileServerTrace.on)
			mFileServerTrace.trace(this+".lockInstance("+mode+")");
		
		InstanceLockInfo ili = getInstanceLockInfo();
		if (ili != null) {
			if (mFileServerTrace.on)
				mFileServerTrace.trace(this+".lockInstance sees existing "+
					"InstanceLockInfo");
			return;
		}
		// Without an owner there is nothing to record as the locker, so the lock is refused.
		String locker = getInstanceOwner();
		String lockFileName = lockFileName(dbFile);
		File lockFile = new File(lockFileName);
		try {
			if (locker == null) {
				throw new OperationFailedException("cannot lock this " +
					"instance, no owner has been set");
			}

			// createNewFile checks for the file and creates it in one atomic step, so when callers
			// compete only one of them creates the lock file.
			if (lockFile.createNewFile()) {
				if (mFileServerTrace.on)
					mFileServerTrace.trace(this+".lockInstance creates "+
						"lock file "+lockFile);

				ili = new InstanceLockInfo(getInstanceName(), locker);
				ili.toStream(lockFileName);
				setInstanceLockInfo(ili);

				//has the file been changed since we created our local data
				//structures ?
				File localDB = new File(dbFile);
				// Example: this server read the file at time 100 and another process rewrote it at
				// 105. Reloading first makes the new lock holder work on the current data.
				if (localDB.lastModified() > lastModified) {
					if (mFileServerTrace.on)
						mFileServerTrace.trace(this+".lockInstance detects "+
							"local lastmod "+lastModified+" that is "+
							"earlier than actual lastmod "+
							localDB.lastModified()+
							", reloading file");
					this.reloadAndNotify();
				}
			}
			else {
				ili = InstanceLockInfo.fromStream(lockFileName);
				if (mode == 1) {
					if (mFileServerTrace.on)
						mFileServerTrace.trace(this+".lockInstance invoked in "+
							"NORMAL mode sees existing lock "+
							"file "+ili+" owned by someone "+
							"else, we lose");
					setInstanceLockInfo(null);
					throw new InstanceLockedException(ili);
				}
				else if (mode == 2) {
					if (locker.equals(ili.getLocker())) {
						if (mFileServerTrace.on)
							mFileServerTrace.trace(this+".lockInstance invoked in "+
								"REACQUIRE mode and sees "+
								"existing lock file "+ili+" owned by "+
								"me, taking over it");
						// The new time is written both to the file and to the held copy. Otherwise
						// validateInstanceLock's time comparison would fail.
						ili.setLockTime(System.currentTimeMillis());
						ili.toStream(lockFileName);
						setInstanceLockInfo(ili);
					}
					else {
						if (mFileServerTrace.on)
							mFileServerTrace.trace(this+".lockInstance invoked in "+
								"REACQUIRE mode sees existing lock "+
								"file "+ili+" owned by someone "+
								"else, we lose");
						setInstanceLockInfo(null);
						throw new InstanceLockedException(ili);
					}
				}
				else {
					// any other mode steals the lock
					if (mFileServerTrace.on)
						mFileServerTrace.trace(this+".lockInstance invoked in STEAL "+
							"mode sees existing lock "+
							"file "+ili+" owned by someone else, "+
							"stealing it");
					// Held info is cleared before the recursive call so that it does not return
					// early. If another process recreates the file first, mode 1 throws
					// InstanceLockedException.
					if (lockFile.delete()) {
						//now take the lock again
						setInstanceLockInfo(null);
						lockInstance(1);
					}
					else {
						setInstanceLockInfo(null);
						throw new InstanceLockedException(ili);
					}
				}
			}
		}
		catch (IOException e) {
			// An I/O failure while reading or writing the lock file clears any held info and is
			// reported as NotAllowedException.
			if (mFileServerTrace.on)
				mFileServerTrace.trace(this+".lockInstance cannot read lock "+
					"file "+lockFile+": "+e);
			setInstanceLockInfo(null);
			throw new NotAllowedException(getInstanceName()+" cannot lock "+
				"for update: "+e.getMessage());
		}
	}
	
	
	@Override
	public synchronized void unlockInstance() {
		unlockInstance(false);
	}
	
	@Override
	public synchronized void unlockInstance(boolean notthrow) {
		unlockInstance(notthrow, true);
	}
	
	/**
	 * With lock true, only a held lock is released. If notthrow is false and validation fails, the
	 * lock file stays on disk, but the held info is still cleared below. With lock false, any lock
	 * file is deleted, whoever owns it, and held info is left unchanged.
	 */
	public synchronized void unlockInstance(boolean notthrow, boolean lock){
		if (mFileServerTrace.on){
			mFileServerTrace.trace(this+".unlockInstance()");
		}
		
		if (lock) {
			InstanceLockInfo ili = getInstanceLockInfo();
			if (ili != null) {
				try {
					if (!notthrow) {
						validateInstanceLock();
					}
					File lockFile = new File(lockFileName(dbFile));
					if (mFileServerTrace.on)
						mFileServerTrace.trace(this+".unlockInstance deletes "+
							lockFile);
					// A failed delete is only traced. The held info is still cleared.
					if (!lockFile.delete()) {
						if (mFileServerTrace.on)
							mFileServerTrace.trace(this+".unlockInstance "+
							"delete FAILED");
					}
				}
				catch (RepoException e) {
				
				}
				setInstanceLockInfo(null);
			}
		} else {
			// Remove any existing lock file regardless of the held lock info
			File lockFile = new File(lockFileName(dbFile));
			if (mFileServerTrace.on)
				mFileServerTrace.trace(this+".unlockInstance deletes "+
					lockFile);
			if (lockFile.exists() && !lockFile.delete()) {
				if (mFileServerTrace.on)
					mFileServerTrace.trace(this+".unlockInstance "+
					"delete FAILED");
			}
		}
	}
	
	
	@Override
	protected synchronized void validateInstanceLock()	throws RepoException{
		// The lock counts as held only if the file's locker and lock time both equal the in-memory
		// copy. A mismatch drops the held info and throws with the file's info. A missing or
		// unreadable file throws OperationFailedException but keeps the held info.
		InstanceLockInfo ili = getInstanceLockInfo();
		if (ili == null) {
			throw new OperationFailedException(getInstanceName()+" "+
				"instance lock not held");
		}
		String lockFileName = lockFileName(dbFile);
		try {
			InstanceLockInfo ili2 = InstanceLockInfo.fromStream(lockFileName);
			if (!ili.getLocker().equals(ili2.getLocker())) {
				if (mFileServerTrace.on)
					mFileServerTrace.trace(this+".validateInstanceLock fails, "+
						"needs to be held by "+
						ili.getLocker()+" and is locked by "+
						ili2.getLocker());
				setInstanceLockInfo(null);
				throw new InstanceLockedException(ili2);
			}
			if (ili.getLockTime() != ili2.getLockTime()) {
				if (mFileServerTrace.on)
					mFileServerTrace.trace(this+".validateInstanceLock fails, "+
						"is held by "+
						ili.getLocker()+ " but lock time is "+
						ili2.getLockTime()+" and should be "+
						ili.getLockTime());
				setInstanceLockInfo(null);
				throw new InstanceLockedException(ili2);
			}
		}
		catch (FileNotFoundException e) {
			if (mFileServerTrace.on)
				mFileServerTrace.trace(this+".validateInstanceLock problem, "+
					"file "+lockFileName+" needs to be held by "+
					ili.getLocker()+" and does not exist");
			throw new OperationFailedException(ili.getInstanceName()+" "+
				"instance lock no longer held by "+ili.getLocker());
		}
		catch (IOException e) {
			if (mFileServerTrace.on)
				mFileServerTrace.trace(this+".validateInstanceLock fails to "+
					"read "+" lock file "+lockFileName+": "+e);
			throw new OperationFailedException(ili.getInstanceName()+" "+
				"instance lock has been corrupted: "+e);
		}
	}

	

	public static void createNewInstance(String dirName, int defaultFormat,
		InstanceInfo instanceInfo)				
		throws RepoException
	{
		
		
		// Requires an instanceName property and format 0 or 1. Without rootDir,
		// "<dirName>/<instanceName>.dat" is initialised by a plain FileRepoServer. With rootDir, a
		// VCFileRepoServer is used instead. If the generic create fails, the data file is deleted,
		// and the server is always destroyed.
		if (mFileServerTrace.on)
			mFileServerTrace.trace("FileRepoServer.createNewInstance("+
				dirName+", "+defaultFormat+", "+instanceInfo+")");
		String instanceName = instanceInfo.getProperty("instanceName");
		if (instanceName == null) {
			throw new OperationFailedException("missing instance name");
		}
		if ((defaultFormat != 1) && (defaultFormat != 0)) {
			throw new OperationFailedException("illegal file format for "
				+"instance "+instanceName);
		}
		String dataFileName = null;
		String instanceFileName = "vcrepo";
		String rootDir = instanceInfo.getProperty("rootDir");
		
		if(rootDir!=null){
			// A relative root is resolved against dirName through VPath. If VPath refuses the
			// path, the relative form is kept.
			if (rootDir.startsWith(".")){
				try{
					rootDir = (new VPath(dirName +"/")).append(rootDir).toStringNoTrailingSlash();
				}catch(com.tibco.objectrepo.NotAllowedException e){
					//keep the relative root directory
				}
			}
			instanceFileName = instanceInfo.getTrimmedProperty(FILE_NAME);
			String parentDir = "";
			// Example: rootDir "/repo/A" gives parentDir "/repo". If dirName is "/repo" or
			// "/repo/", the data file goes to "/repo/A/<FileName or vcrepo>.dat". Otherwise it is
			// "<dirName>/<FileName or instanceName>.dat". A rootDir without '/' is its own parent.
			int index = rootDir.lastIndexOf('/');
			if(index!=-1) {
				parentDir = rootDir.substring(0, index);
			}else {
				parentDir=rootDir;
			}
			if (!parentDir.equals(dirName)&&!parentDir.equals(dirName+"/")){
				if (instanceFileName == null){
					instanceFileName = instanceName;
				}
				dataFileName = buildDataFileName(dirName, instanceFileName);
				
			}else{
				if (instanceFileName == null){
					instanceFileName = "vcrepo";
				}
				dataFileName = buildDataFileName(dirName+"/"+instanceName, instanceFileName);
				// The server built below is rooted at rootDir, and the stored rootDir property
				// becomes ".".
				dirName = rootDir;
				if (((dirName.equals(".")))||(dirName.equals("./"))){
					if (((rootDir.equals(".")))||(rootDir.equals("./"))){
						if (!dirName.endsWith("/")){
							dirName = dirName+"/"+instanceName;
						}else {
							dirName = dirName + instanceName;			
						}
					}
				}
				instanceInfo.setProperty("rootDir", ".");
				
			}
			File rootFile = new File(rootDir);
			if (! rootFile.exists()){
				rootFile.mkdirs();
			}
		}else{
			dataFileName = buildDataFileName(dirName, instanceName);
		}
		
		
		// Create repository data file

		File file = new File(dataFileName);
		file.getParentFile().mkdirs();

		// Repo file should not exist,
		// a newly created instance is empty.
		try {                  
			// A false result means the file already exists, so an existing instance is never
			// overwritten. That error is itself caught below and rewrapped with the "cannot
			// create" message.
			if (! file.createNewFile() ) {
				throw new OperationFailedException("instance "+instanceName
					+" already exists");
			}
		}
		catch (Exception e) {
			throw new OperationFailedException("cannot create new instance "+
				instanceName+" in "+dirName+": "+e.getMessage());
		}

		if (mFileServerTrace.on)
			mFileServerTrace.trace("FileRepoServer.createNewInstance created "+
				"file, calling generic create-instance method");

		FileRepoServer server = null;
		if (rootDir != null){
			server = new VCFileRepoServer(dirName, instanceName, instanceFileName, defaultFormat,instanceInfo.getProperty("userName"),
					instanceInfo.getProperty("password"));
		}else{
			server = new FileRepoServer(dirName, instanceName, defaultFormat);
		}
		
		try {
			// Deleting the file on failure keeps a later retry from hitting "already exists".
			// destroy in the finally block also releases any instance lock, via unlockInstance.
			server.createNewInstance(instanceInfo);
		}
		catch (RepoException e) {
			file.delete();
			throw e;
		}
		finally {
			server.destroy();
			server = null;
		}

	}


	/** Copies an instance.
	 **/
	public static FileRepoServer copyInstance
		(CachedRepoServer sourceRepoServer, String destDirName,	int destDefaultFormat,
		InstanceInfo newInstanceInfo)				
		throws RepoException
	{
		if (mFileServerTrace.on)
			mFileServerTrace.trace("FileRepoServer.copyInstance("+
				sourceRepoServer+", "+destDirName+", "+destDefaultFormat+
				", "+newInstanceInfo+")");

		// The destination file "<destDirName>/<instanceName>.dat" must not exist yet. Any later
		// failure deletes it again.
		String destInstanceName = 
			newInstanceInfo.getProperty("instanceName");
		if (destInstanceName == null) {
			throw new OperationFailedException("missing destination instance"+
				" name");
		}

		// Create repository data file

		File file = new File(buildDataFileName
			(destDirName, destInstanceName));

		// Repo file should not exist, we create a new copy of what's there.
		try {                  
			if (! file.createNewFile() ) {
				throw new OperationFailedException("instance "+destInstanceName
					+" already exists");
			}
		}
		catch (IOException e) {
			throw new OperationFailedException("error creating destination "+
				"instance "+destInstanceName+": "+e.getMessage());
		}

		if (mFileServerTrace.on)
			mFileServerTrace.trace("FileRepoServer.copyInstance copying data");

		FileRepoServer newFileRepoServer = null;
		try {
			// This server does not read the empty file. The generic copy fills it in memory, and
			// write(null) then commits it to disk. The returned server is not destroyed here, so
			// the caller owns it.
			newFileRepoServer = new FileRepoServer
				(destDirName, destInstanceName, destDefaultFormat);
			if (mFileServerTrace.on)
				mFileServerTrace.trace("FileRepoServer.copyInstance "+
					"calling generic copy-instance method");
			newFileRepoServer.copyInstance(sourceRepoServer, newInstanceInfo);
		}
		catch (RepoException e) {
			file.delete();
			throw e;
		}
		try {
			newFileRepoServer.write(null);
		}
		catch (IOException e) {
			file.delete();
			throw new OperationFailedException("error committing destination "+
				"instance "+destInstanceName+": "+e.getMessage());
		}
		return newFileRepoServer;
	}


	@Override
	public void deleteInstance() throws RepoException {
		if (mFileServerTrace.on)
			mFileServerTrace.trace(this+".deleteInstance()");

		// shutdownLock is set under commitMutex before anything is deleted. It is reset only when
		// deletion fails, so the instance stays usable after an error and is refused for good
		// after success.
		if (shutdownLock) {
			throw new RepoUnderShuttingDownException
				("Instance is under being shut down");
		}

		synchronized (commitMutex) {
			shutdownLock = true;

			try {
				super.deleteInstance();
				
				File file = new File(dbFile);

				if (mFileServerTrace.on)
					mFileServerTrace.trace(this+".deleteInstance deleting "
						+dbFile);
				if (!file.delete()) {
					
					if (mFileServerTrace.on)
						mFileServerTrace.trace(this+".deleteInstance "
							+"delete failed");
					throw new OperationFailedException("error deleting "
						+"instance "+getInstanceName()+", file \""+dbFile
						+"\" cannot be deleted");
				}
				
				
				// Stream files live under dbFile + ".files". That whole directory goes once the
				// data file is gone.
				File fileDB = new File(dbFile+".files");
				
				if(fileDB.exists()){
					IOUtilities.deleteDirectory(fileDB);
				}

			}
			catch (RepoException e) {
				shutdownLock = false;
				throw e;
			}
		}
	}

	@Override
	public CommitInfo commit(CommitData cd, boolean notifyOnly, 
		Object caller, boolean isLock) 
		throws RepoException
	{
		// Stream file names for deleted nodes are collected before super.commit, while those nodes
		// can still be found in db.
		ArrayList deleteList = null;
		if ((null != cd.deleted) && (cd.deleted.length > 0)) {			
			deleteList = new ArrayList();
			for (int i=0; i<cd.deleted.length; i++) {
				Node node = db.get(cd.deleted[i]);
				if ((null != node) && isStreamNode(node)) {
					deleteList.add(this.buildBinFileName(node));
				}
			}
		}
		
		synchronized (mOutFileNames) {
			// After clearing, mOutFileNames holds only the stream files that writeStreamFile
			// writes during this commit. A deleted path written again in the same commit is
			// therefore kept below.
			mOutFileNames.clear();
		}
		
		CommitInfo ci = super.commit(cd, notifyOnly, caller, isLock);
		
		//Remove bin files for deleted nodes
		if (null != deleteList) {
			int len = deleteList.size();
			for (int i=0; i<len; i++) {
				String fileName = (String)deleteList.get(i);
				if (!mOutFileNames.contains(fileName)) {
					File fl = new File(fileName);
					if(fl.exists()){
						File dir = fl.getParentFile();
						fl.delete();
						try{
							// Removes emptied directories upward. Deleting ".files/a/b/x" removes
							// b if it is now empty, then a, and stops at the first non-empty
							// directory. If listFiles returns null, the resulting exception ends
							// the climb.
							while(dir.listFiles().length == 0){	
								File rdir = dir; 
								dir = dir.getParentFile(); 
								rdir.delete(); 
							}
						}catch(Throwable t){
							// stop once a directory cannot be listed
						}
					}
				}
			}
		}
		
		return ci;
	}


	@Override
	protected Node fetchNodeData(Node resNode) {
		// The stream file is read whole in 2000-byte chunks. If it does not exist, the node's data
		// comes from the superclass instead. A read error ends the loop, and what was read so far
		// is returned.
		String binFileName = buildBinFileName(resNode);
		FileInputStream in = null;
		ByteArray buffer = null;
		try {
			in = new FileInputStream(binFileName);
			buffer = new ByteArray();
			try{
				byte[] readBuf = new byte[2000];
				int numRead = 0;
				while (numRead >= 0) {
					numRead = in.read(readBuf, 0, readBuf.length);
					if (numRead > 0) {
						buffer.add(readBuf, numRead);
					}
				}
			}catch (Exception e) {
				//ignore
			}finally{
				try{
					in.close();
				}catch(IOException e){
					//ignore
				}
			}
		}
		catch (FileNotFoundException e) {
			return super.fetchNodeData(resNode);
		}

		// The result is a clone given fresh Data holding only the bytes under the byte-stream key.
		// resNode's own data field is not replaced.
		Node tmpRes = resNode.clone(false);
		tmpRes.data = new Data();
		tmpRes.data.add("__Assoc_Key_Binary_Data__", buffer.getValue());
		return tmpRes;
	}

	protected String buildBinFileName(Node node) {
		// Keeps the total near 250 characters by dropping the front of the node path. Example:
		// with dbFile + ".files" at 40 characters and a 230-character path, the first 20
		// characters go, leaving 210. The separating '/' is added only when the path lacks one.
		String path = db.formPathString(node);
		StringBuffer sb = new StringBuffer(dbFile);
		sb.append(".files");
		int filePathLen = sb.length();
		if ((null != path) && 
			((path.length()+filePathLen) > 250))
		{
			path = path.substring(path.length()+filePathLen-250);
		}
		if (path == null || !path.startsWith("/")) {
			sb.append('/');
		}
		if (null != path) {
			sb.append(path);
		}
		return sb.toString();
	}
	
		
	@Override
	protected synchronized void read(boolean loadInstanceInfoOnly) throws Exception {
		
		// With no data file name, nothing is read.
		if (null == dbFile) {
			return;
		}
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(dbFile);
			setInputStream(stream);
			
			if (mFileServerTrace.on)
				mFileServerTrace.trace(this+".read, setInputStream OK");
		
			// The finally block closes the stream and refreshes lastModified even when the
			// superclass read fails.
			super.read(loadInstanceInfoOnly);
		}
		catch (FileNotFoundException ee) {
			throw new OperationFailedException("cannot read instance "+
				getInstanceName()+": "+ee.getMessage());
		}
		finally {
			File lfile = new File(dbFile);
			
			if(stream!=null){ 
				stream.close(); 
			}
			if (lfile.exists()) {
				lastModified =  lfile.lastModified();
			}
		}	
			
	}


	@Override
	protected synchronized void write(CommitData cd) throws IOException {
		// The instance is serialised to dbFile + ".tmp" first. If serialisation throws, the old
		// data file is never deleted. If the rename fails, the IOException is raised after the old
		// file has already been removed.
		File file = new File(dbFile+".tmp");
		file.getParentFile().mkdirs();
		FileOutputStream outputStream = new FileOutputStream(file);
		setOutputStream(outputStream);
		try {
			super.write(cd);
		}finally{
			outputStream.close();
		}
		File f = new File(dbFile);
		if (f.exists()) {
			f.delete();
		}
		
		// The timestamp is taken from the temp file before renaming; after a successful rename
		// that File no longer exists and lastModified() returns 0, so the second read does not
		// raise the value.
		lastModified = file.lastModified();
		if (!file.renameTo(f)) {
			throw new IOException("cannot rename "+file+" to "+f);
		}
		
		long lastMod = file.lastModified();
		if (lastMod > lastModified) {
			lastModified = lastMod;
		}
	}

	@Override
	protected void writeXMLNode(Writer w, Node node, String tab) throws IOException {
		// A stream node is written as an empty object element carrying its name, lastModified and
		// id. Its bytes go to its stream file.
		if (!isStreamNode(node)) {
			super.writeXMLNode(w, node, tab);
		}
		else {
			w.write(tab+"<object name=\""+entityEscape(node.name)+"\" "+
				"lastModified=\""+node.lastMod+"\" "+
				"id=\""+node.id+"\">"+ld);
			w.write(tab+"</object>"+ld);
			writeStreamFile(node);
		}
	}

	public boolean isStreamNode(Node resNode) {
		// Example with a threshold of 1000: a non-directory node whose single entry is a 1500-byte
		// BytePair under BYTE_STREAM_KEY is a stream node. A 1000-byte one is not, and neither is
		// any node with a second data entry.
		if (mFileThresh <= 0) {
			return false;
		}
		boolean bstream = false;
		if ((!resNode.isDir()) && (null != resNode.data)) {
			if (resNode.data.entries.length == 1) {
				Pair dataPair = resNode.data.getEntry(BYTE_STREAM_KEY);
				if ((null != dataPair) && 
					(dataPair instanceof BytePair) && 
					((dataPair.size()) > mFileThresh)) 
				{
					bstream = true;
				}
			}
		}
		return bstream;
	}

	/**
	 *	Stream nodes are written as a header here, their data goes
	 *	to a separate stream file.
	 */
	@Override
	protected void writeNode(Node node) 
	throws IOException {
		if (!isStreamNode(node)) {
			super.writeNode(node);
		}
		else {
			// Writes the node's id, parent id, time and name followed by a zero short. The node's
			// data is not written here; it goes to the stream file.
			writeInt(node.id);
			writeInt(node.parentId);
			writeLong(node.lastMod);
			writeString(node.name);			
			writeShort((short)0);
			writeStreamFile(node);
		}
	}	
	
	protected void writeStreamFile(Node node) throws IOException {
		// Registering the name stops commit from deleting this file. The file is created or
		// truncated, and it stays empty when the entry is not a BytePair or has a null value.
		String binFileName = buildBinFileName(node);
		synchronized (mOutFileNames) {
			mOutFileNames.add(binFileName);
		}
		
		File dfile = new File(binFileName);
		dfile.getParentFile().mkdirs();
		dfile.createNewFile();
		FileOutputStream out = new FileOutputStream(dfile);
		Pair entry = node.data.getEntry(BYTE_STREAM_KEY);
			if ((entry instanceof BytePair) && 
				(null != ((BytePair)entry).value)) 
			{
				out.write(((BytePair)entry).value);
			}
		out.close();
	}
		


	@Override
	public void initInstanceInfo(InstanceInfo instanceInfo) {
		//Work on a copy, the caller's instanceInfo stays unchanged
		InstanceInfo clonedInstanceInfo = (InstanceInfo) instanceInfo.clone();
		// dirName is added here, and preSerialiseInstanceInfo strips it again before saving.
		clonedInstanceInfo.setProperty("dirName", mDirName);
		super.initInstanceInfo(clonedInstanceInfo);
	}

	@Override
	protected InstanceInfo preSerialiseInstanceInfo(InstanceInfo info){
		//Work on a copy, the original instanceInfo stays unchanged
		InstanceInfo clonedInfo = (InstanceInfo) info.clone();
		// Neither property is saved in the file. The constructors set instanceName again after
		// reading.
		clonedInfo.remove("dirName");
		clonedInfo.remove("instanceName");
		return super.preSerialiseInstanceInfo(clonedInfo);
	}
	
	public static InstanceInfo[] getAllInstanceInfos(String dirName) {
		if (mFileServerTrace.on)
			mFileServerTrace.trace("FileRepoServer.getAllInstanceInfos("+
				dirName+")");
		// Each array slot holds one InstanceInfo, for every instance file that loads.
		return (InstanceInfo[])listInstances(dirName, true, null);
	}

	public static String[] getAllInstanceNames(String dirName, String path) {
		if (mFileServerTrace.on)
			mFileServerTrace.trace("FileRepoServer.getAllInstanceNames("+
				dirName+")");
		// path is handed to the file filter that picks which entries are listed.
		return (String[])listInstances(dirName, false, path);
	}

	private static Object[] listInstances(String dirName, boolean objTypeInstanceInfo, String path) {
		if (mFileServerTrace.on)
			mFileServerTrace.trace("FileRepoServer.getAllInstances("+
				dirName+", "+objTypeInstanceInfo+")");
		// When the directory is missing or cannot be listed, list returns null, which becomes an
		// empty result.
		File filePath = new File(dirName);
		String listToLoad[] = filePath.list(new DataFileFilter(path));
		if (listToLoad == null) {
			listToLoad = new String[0];
		}
		int listToLoadLen = listToLoad.length;
		Vector infos = new Vector();
		for (int i=0; i<listToLoadLen; i++) {
			if (mFileServerTrace.on)
				mFileServerTrace.trace("FileRepoServer.getAllInstances "+
					"checking "+listToLoad[i]);
			String instanceFileName = listToLoad[i];
			// strip the ".dat" extension
			String instanceName = listToLoad[i].substring(
				0, instanceFileName.length()-4);
			try {
				// Only the instance info is read, and the server is destroyed straight away. A
				// file that fails to load is skipped; in names mode a warning is logged as well.
				FileRepoServer tmp = new FileRepoServer(dirName,instanceName, true);
				
				InstanceInfo instanceInfo = tmp.getInstanceInfo();
				if (instanceInfo == null) {
					throw new OperationFailedException(instanceName+" missing "+
					"instance info");
				}
				tmp.destroy();
				tmp = null;
				if (objTypeInstanceInfo) {
					infos.add(instanceInfo);
				} else {
					infos.add(instanceInfo.getName());
				}
				if (mFileServerTrace.on)
					mFileServerTrace.trace("FileRepoServer.getAllInstances "+
						"loads instance "+instanceInfo);
			}
			catch (RepoException e) {
				if (!objTypeInstanceInfo) {
					RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200056", listToLoad[i]));
				}
				if (mFileServerTrace.on)
					mFileServerTrace.trace("FileRepoServer.getAllInstances "+
						"cannot load "+listToLoad[i]+", ignoring: "+e.getMessage());
			}
		}
		if (objTypeInstanceInfo) {
			InstanceInfo array[] = new InstanceInfo[infos.size()];
			infos.copyInto(array);
			return (array);		
		} else {
			String array[] = new String[infos.size()];
			infos.copyInto(array);
			return (array);
		}
	}
	
	/*
	 * Strip directory names from array entries.
	 */
	private static String[] stripDirectories(String[] source) {
		// Keeps the part after the last File.separator: with '/' as separator, "a/b/c" becomes
		// "c". A null array returns null.
		if (source == null) return null;
		String result[] = new String[source.length];
		for (int i = 0; i < result.length; i++) {
			if (source[i].indexOf(File.separator) == -1) {
				result[i] = source[i];
			} else {
				result[i] = source[i].substring(source[i].lastIndexOf(File.separator) + 1);
			}
		}
		return result;
	}
	
	
	public static InstanceInfo getInstanceInfoByName(String dirName, String instanceName) 
	{
		// Each doubled backslash becomes '/', e.g. "C:" followed by two backslashes and "repo"
		// gives "C:/repo". This happens only when the first pair is found after position 0.
		int index = dirName.indexOf("\\\\");
		if (index > 0){
			StringBuffer dirNameBuffer = new StringBuffer(dirName);
			while(index>=0){
				dirNameBuffer.replace(index, index+2, "/");
				index = dirNameBuffer.toString().indexOf("\\\\");
			}
			dirName = dirNameBuffer.toString();
		}

		if (mFileServerTrace.on)
			mFileServerTrace.trace("FileRepoServer.getInstanceInfoByName("+
				dirName+"/ "+instanceName+")");
		
		boolean oracleFormat = false;
		try {
			FileRepoServer tmp = new FileRepoServer(dirName,instanceName, true);
			// The flag marks that the old-format ".dat" file opened. If any later step fails, null
			// is returned. If opening fails, the VC layouts are tried instead.
			oracleFormat = true;
			InstanceInfo instanceInfo = tmp.getInstanceInfo();
			InstanceInfo instanceInfoVC = null;
			try{
				// An instance that loads in both the old and the VC layout raises the duplicate
				// error. The catch below turns that into a null result.
				instanceInfoVC = getVCInstanceInfo( dirName, instanceName);
			}catch(Exception e){
				//do nothing
			}
			if(null != instanceInfoVC){
				throw new OperationFailedException("Duplicate Instances detected (in VC and old format)");
			}
			
			
			if (instanceInfo == null) {
				throw new OperationFailedException(instanceName+" missing "+
				"instance info");
			}
			tmp.destroy();
			tmp = null;
			return (instanceInfo);
		}
		catch (Exception e) {
			if (oracleFormat && mFileServerTrace.on) {
				mFileServerTrace.trace("FileRepoServer.getInstanceInfoByName "+
										"cannot load "+instanceName+e.getMessage());
			}
			if (!oracleFormat){
				try{
					return getVCInstanceInfo(dirName, instanceName);	
				}catch(Exception e1){
					if (mFileServerTrace.on) { 
						mFileServerTrace.trace("FileRepoServer.getInstanceInfoByName "+ 
												"cannot load "+instanceName+e1.getMessage());
					}
					
				}
			}
		}
		return (null);
	}
	
	public static InstanceInfo getVCInstanceInfo( String dirName, String instanceName) throws Exception{
		FileRepoServer tmp = null;
		try{
			// Tries "<dir>/<name>/vcrepo.dat", then "<dir>/vcrepo.dat", then
			// "<dir>/<name>/<name>.dat". A failure of the last one propagates to the caller.
			tmp = new FileRepoServer(dirName+"/"+instanceName, instanceName, "vcrepo"); 
		}catch(OperationFailedException e){
			try{
				tmp = new FileRepoServer(dirName, instanceName, "vcrepo");
			}catch(OperationFailedException e1){
				tmp = new FileRepoServer(dirName+"/"+instanceName, instanceName, instanceName);
			}
		}
		InstanceInfo instanceInfo = tmp.getInstanceInfo();
		tmp.destroy();
		tmp = null;
		if (instanceInfo == null) {
			throw new OperationFailedException(instanceName+" missing "+
			"instance info");
		}
		return instanceInfo;
	}
	

	@Override
	public void destroy() {
		if (mFileServerTrace.on)
			mFileServerTrace.trace(this+".destroy()");
		// unlockInstance() validates the lock first. If validation fails, the lock file stays on
		// disk and only the held info is dropped.
		unlockInstance();
		super.destroy();
	}

	public void dropData() {

		if (mFileServerTrace.on) mFileServerTrace.trace(this+".cleanData()");
		// Instances named "SYS_" or "AUTH_" followed by the domain-name system property keep their
		// data. Everything else has the in-memory data of its stream nodes released; the bytes
		// remain in their stream files.
		String domainName = System.getProperty("TIBCO_DOMAIN_NAME");

		if(mInstanceName.equals("SYS_"+domainName)  || 
				mInstanceName.equals("AUTH_"+domainName)){
			return;
		}
		if (db != null && db.nodes != null && db.nodes.length > 0) {
			for (int i = db.cnt-1; 0 <= i; --i) {
				if (isStreamNode(db.nodes[i])) {
					db.nodes[i].data = null;
				}
			}
		}
	}
	
	public void dropLargeStreamData(){
		// Collects the ids of locked stream nodes in db1, whose data is kept. Example: a stream
		// node with id 7 and a locker in db1 keeps its data in db1 and in db2, while unlocked
		// stream nodes lose theirs in both.
		HashSet keepIds = new HashSet();
		if (db1 != null && db1.nodes != null && db1.nodes.length > 0) {
				for (int i = (db1.cnt)-1; 0 <= i; --i) {
					if (isStreamNode(db1.nodes[i])) {
						if(db1.nodes[i].locker == null){
							db1.nodes[i].data = null;
						}else{
							keepIds.add(db1.nodes[i].id);
						}
					}
				}
		}
		if (db2 != null && db2.nodes != null && db2.nodes.length > 0) {
			for (int i = (db2.cnt)-1; 0 <= i; --i) {
				if (isStreamNode(db2.nodes[i])) {
					if(!keepIds.contains(db2.nodes[i].id)){
						db2.nodes[i].data = null;
					}
				}
			}
	}
	}
	public void destroyExceptInstanceLock(){
		if (mFileServerTrace.on)
			mFileServerTrace.trace(this+".destroyExceptInstanceLock()");
		// Skips unlockInstance, so the lock file and the held lock info both survive.
		super.destroy();
	}
	
	
	static private String buildDataFileName(String dirName, String instanceName) {
		// "dir/" with "A" and "dir" with "A" both give "dir/A.dat".
		if (dirName != null && (dirName.endsWith("/") || dirName.endsWith("\\"))) {
			return (dirName + instanceName + ".dat");
		} else {
			return (dirName + "/" + instanceName + ".dat");	
		}
	}

	static private String lockFileName(String dataFileName) {
		if (dataFileName == null) {
			return null;
		}

		// Replaces the extension of the last path element with ".lck": "/r/A.dat" gives
		// "/r/A.lck". "/r.d/A" gives "/r.d/A.lck", because its dot lies before the last separator.
		int pos = dataFileName.lastIndexOf('.');
		// Find right-most separator as this is file system dependent, but
		// extension should still be detected correctly irrespective of
		// presense or absense of a directory in the file name.
		int sepPos = dataFileName.lastIndexOf(File.separator);
		// Besides the platform separator, the last '/' is also considered, since directory names
		// here are normalised to '/'.
		if(File.separator != "/"){
			int slashpos = dataFileName.lastIndexOf('/');
			if(slashpos > sepPos) sepPos = slashpos;
		}
		if (pos > sepPos) {
			return (dataFileName.substring(0, pos)+".lck");
		}
		else {
			return (dataFileName+".lck");
		}
	}
	
	// instance property naming the data file
	public static final String FILE_NAME = "FileName";


	/**
	 * Stream file names written during the current commit. Access is synchronised on the set
	 * itself in commit and writeStreamFile.
	 */
	protected java.util.HashSet mOutFileNames = new HashSet();
	
	protected int mFileThresh = 0;

	/**
	 * The same key string that fetchNodeData uses when it builds its result.
	 */
	protected static final AssocKey BYTE_STREAM_KEY =
		new AssocKey("__Assoc_Key_Binary_Data__");
	
	/**
	 * Registered with RepoTrace in the static block when the class loads. Every trace call here
	 * first checks its on flag.
	 */
	static RepoTraceType mFileServerTrace = new RepoTraceType("FileServer");

	static {
		RepoTrace.register(mFileServerTrace);
	}
}
