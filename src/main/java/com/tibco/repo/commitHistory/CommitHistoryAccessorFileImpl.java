/*
 * Keeps a per-instance history of commits as CommitDataWrapper entries in memory and, depending on
 * the file limit, as XML files named prefix + commit number + ".commit" in a cache directory, so
 * callers can get the merged changes from any commit number up to the current one. The constructor
 * checks the directory, prunes and lists the files, then loads consecutive files from the newest
 * backwards. setNewCommitData writes each commit to a temporary file, renames it to its numbered
 * name, puts it at the head of the memory cache and merges it into older entries.
 * getMergedCommitData answers from memory or a saved hint, or reads older files and merges them
 * forwards. Both share mCds, mCurrentNumber and mOldestNumber under synchronized(mCds), and
 * cleanupCache resets all of them when a commit number does not follow on.
 */
package com.tibco.repo.commitHistory;

import com.tibco.infra.repository.RepoException;
import com.tibco.repo.CommitData;
import com.tibco.repo.HttpRemote;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.adom.Adom;
import com.tibco.xml.adom.Utilities;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class CommitHistoryAccessorFileImpl implements CommitHistoryAccessor
{
    /**
     * Stays false if the constructor returns early or a load fails, and is set false again when a
     * memory lookup finds nothing; both public methods throw while it is false.
     */
    protected boolean mIsValid;
    /**
     * Index i holds the wrapper for commit mCurrentNumber-i, already merged with every newer
     * commit, so element 0 is the newest commit alone and the last element covers mOldestNumber
     * through mCurrentNumber.
     */
    protected Vector mCds;               // vector of CommitDataWrapper
    protected int mCurrentNumber;    // the current commitVersionNumber that this accessor is keeping for this URI
    /**
     * Oldest commit number still held in mCds; zero means nothing is cached, and
     * getMergedCommitData then refuses any request while mCds is non-empty.
     */
    protected int mOldestNumber;
    
    protected final String mInstanceName;
    
    //Commit History File Name: <mPrefix><commitVersionNumber>.commit
    //where mPrefix is [prefixName.]mInstanceName.
    
    final protected File mDirectoryFile;     //commit history repo local cache path
    final protected String mPrefix; //<[prefixName.]mInstanceName.>
    /**
     * A positive value caps how many commit files are kept, -1 keeps files without limit, and any
     * other value keeps history in memory only.
     */
    final protected int mFileMaxNumber;
    /**
     * Count of commit files believed to be on disk; setNewCommitData compares it with
     * mFileMaxNumber to decide whether the oldest file must be deleted first.
     */
    protected int mFileNumber;
    final protected boolean mIncludeData;
    /**
     * Milliseconds an entry stays usable after its file's lastModified time or its in-memory
     * creation time; older entries are neither loaded nor kept.
     */
    final protected long mCommitHistoryCacheMinTime;

    /**
     * Registered once in the static block so the mCommitHistoryFileImpl.on checks below can switch
     * tracing for this class.
     */
    static RepoTraceType mCommitHistoryFileImpl = new RepoTraceType("CommitHistoryFileImpl");
    
    //hint for the previously read commit history
    protected CommitDataWrapper mPreviouslyReadCDW;
        
    protected final String lineSeparator;  //system line separator
    protected final String mEncoding;
    
    static
    {
        RepoTrace.register(mCommitHistoryFileImpl);
    }
    
    /*
     * loadExisting: load persistent files into memory for rebooting.
     * if loadExisting is true, we load what we have on file previously and initialize our status based on files.
     * if loadExisting is false and
     *    maxPersistCacheFileNumber > 0 or == -1
     *          existing files are deleted and we start from scratch, capable of persisting files.
     *    otherwise
     *          we start from scratch without any persisting file.
    */
    protected CommitHistoryAccessorFileImpl(String repoInstanceName,
                                     int currentCommitNumber,
                                     String persistCacheDirectory,      
                                     String prefixName,
                                     int maxPersistCacheFileNumber,
                                     long commitHistoryCacheMinTime,
                                     boolean includeData,
                                     boolean loadExisting)
    {
        mIsValid = false;
        mCurrentNumber = currentCommitNumber;
        mFileNumber = 0;
        
        mInstanceName = repoInstanceName;
        
        mCommitHistoryCacheMinTime = commitHistoryCacheMinTime;
        
        // Falls back to "\r\n" when the property is unset; writeXML uses it between every line it
        // writes.
        lineSeparator = new String(System.getProperty("line.separator", "\r\n"));
        mEncoding = "UTF-8";
        
        // With prefix "p" and instance "r" the prefix is "p.r.", so commit 10 is stored as
        // "p.r.10.commit"; with no prefix it is "r.10.commit".
        if(prefixName == null || prefixName.equals(""))
            mPrefix = mInstanceName + ".";
        else 
            mPrefix = prefixName + "." + mInstanceName + ".";
        
        mFileMaxNumber = maxPersistCacheFileNumber;
        mIncludeData = includeData;
        
        mDirectoryFile = new File(persistCacheDirectory);
        
        // The directory is only checked when files will be written or loaded; any failed check
        // returns with mCds still null and mIsValid false.
        if(mFileMaxNumber > 0 || mFileMaxNumber == -1 || loadExisting)
        {
            if(!mDirectoryFile.exists())
            {

                return;
            }
            if(!mDirectoryFile.isDirectory())
            {

                return;
            }
            
            if(!mDirectoryFile.canRead())
            {

                return;
            }
            
            // Write access is only required when files will be persisted, so a read-only directory
            // is accepted for loading with no file limit.
            if(!mDirectoryFile.canWrite() && (mFileMaxNumber > 0 || mFileMaxNumber == -1))
            {
          
                return; 
            }
        }
        
        // Creating mCds after the directory checks means every instance with a usable directory
        // has a lock object, even if no file loads.
        mCds = new Vector();
        mPreviouslyReadCDW = null;
        
        String[] commitFiles = null;
        // With loadExisting false the listing deletes old files and yields an empty array, so the
        // load loop below does not run and the accessor starts empty but valid.
        try
        {
        	// This method looks at all the files. in case of more than required number. old files are deleted
            commitFiles = listCommitFiles(loadExisting);
        }
        catch(RepoException excp)
        {
        	RepoLog.verbose("Exception in initFiles in the CommitHistoryAccessorFileImpl Class : "+ excp.getMessage());  
        }

        // A failed listing leaves the accessor invalid, so every later call throws.
        if(commitFiles == null)
        {
            return;
        }
        
        // mFileNumber counts the pruned files even when the loop below stops early on a missing or
        // expired file.
        mFileNumber = commitFiles.length;
        mOldestNumber = 0;
        CommitDataWrapper mcdw;
        synchronized(mCds)
        {
            // With mCurrentNumber 10 and files 10, 9, 8 still fresh, mCds becomes [10], [9 merged
            // with 10], [8 merged with 9..10] and mOldestNumber ends at 8.
            for(int i = 0; i < mFileNumber; i++)
            {
            	// files older than the minimum cache time are not loaded
            	long currentTime = System.currentTimeMillis();
            	File currentFile = new File(mDirectoryFile,mPrefix+String.valueOf(mCurrentNumber-i)+".commit");
               
            	// Loading stops at the first gap or expired file, so the cache always holds an
            	// unbroken run ending at mCurrentNumber.
            	if(currentFile.exists() && ((currentFile.lastModified() + mCommitHistoryCacheMinTime) >= currentTime)){
            		mcdw = readPersistentFile(currentFile, mCurrentNumber - i);
            		// An unreadable file sets mFileNumber to zero and returns before mIsValid is
            		// set, so the accessor is left invalid.
            		if(mcdw == null) //we can not support to persist history of commits.
            		{
            			RepoLog.verbose("We can not support to persist history of commits. we are going to use only memory cache.");
            			mFileNumber = 0;
            			return;
            		}
            		mOldestNumber = mCurrentNumber-i;
            		if(i == 0)
            		{
            			mCds.addElement(mcdw);
            		}
            		else
            		{
            			// Merging the newer entry into this older one is what lets element i
            			// answer for commits mCurrentNumber-i through mCurrentNumber.
            			mcdw.merge((CommitDataWrapper)mCds.elementAt(i-1));
            			mCds.addElement(mcdw);
            		}
            	}else{
            		// missing file or file older than minimum age: stop loading
            		break;
            	}
            }
        }
        // Reached when loading finishes or stops at a gap; with no file loaded mCds is empty and
        // mOldestNumber is zero.
        mIsValid = true;
    }
    
    /**
     * Returns null instead of throwing for every failure, including a non-XML file or a bad
     * format, so callers test for null to decide whether history is usable.
     */
    protected CommitDataWrapper readPersistentFile(File persistFile, int commitVersionNumber)
    {
        String fileName = persistFile.getName();
        CommitDataWrapper ret;
        int size;
        
        if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("In readPersistentFile file name : "+fileName);
        FileInputStream t_in = null;
        BufferedInputStream in = null;
        CommitData cd = null;
        
        try
        {
            t_in = new FileInputStream(persistFile);
            
            if(t_in == null) return null;

            in = new BufferedInputStream(t_in);
            
            if(in == null) return null;
                
            byte[] buf = new byte[5];
            size = buf.length;
            // The mark lets the stream be rewound after sniffing, so the XML parser still sees the
            // whole document including its declaration.
            in.mark(6);
            
            for(int i=0; i<size; i++)
            {
                buf[i] = (byte)(in.read());
            }
            
            // Only files whose first five bytes spell the XML declaration start are parsed; a
            // shorter file reads -1 bytes and fails this test.
            if("<?xml".equals(new String(buf)))  //Currently we support only XML format
            {
                in.reset();          //set the position first position.
                if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("In readPersistentFile file format is : XML");
                cd = readXML(commitVersionNumber,in);
            }else{
            	if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("In readPersistentFile file does not have correct xml ");
                throw new RepoException("Currently we support only XML format for commit history.");
            }
        
            // The wrapper's creation time is the file's lastModified time, which the expiry checks
            // compare against mCommitHistoryCacheMinTime.
            ret = new CommitDataWrapper(cd,commitVersionNumber,persistFile.lastModified());
            return ret;
        }
        catch(Exception ex)
        {
            if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("In readPersistentFile "+fileName+", Exception is thrown : "+ex.getClass().getName()+" : "+ex.getMessage());
            RepoLog.verbose("Can not read commit history file " +fileName+" : " + ex.getMessage());
            return null;
        }
        finally
        {
            // Closing the buffered stream also closes the file stream beneath it, so the raw
            // stream is closed only when the wrapper was never created.
            if(in != null)
            {
                try
                {  
                    in.close();
                }
                catch(IOException ie)
                {
                    if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("In readPersistentFile "+fileName+", Exception is thrown : "+ie.getClass().getName()+" : "+ie.getMessage());
                }
            }
            else if(t_in != null)
            {
                try
                {          
                    t_in.close();
                }
                catch(IOException ie)
                {
                     if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("In readPersistentFile "+fileName+", Exception is thrown : "+ie.getClass().getName()+" : "+ie.getMessage());
                }
            }
        }
    }
    
    //Reading Commit History File of XML format
    protected CommitData readXML(int commitVersionNumber,InputStream in)
    throws RepoException
    {
        // Parses the stream and returns the commitData element as CommitData, throwing
        // RepoException when the root element, its version or its commit count do not match.
        Adom adom = null;
        CommitData cd = null;
        
        try
        {
            adom = Utilities.parse(new InputSource(in));
            if(adom != null && mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("In readXML print adom on stdout");
        }
        catch(SAXException e)
        {
            // Only SAX errors that wrap an EOF or I/O error are rethrown here; any other SAX error
            // leaves adom null and is reported as an invalid format below.
            Exception x = e.getException();
            if(x != null)
            {
                if(x instanceof EOFException)
                    throw new RepoException("Parse Error: " + x + " while reading");
                if(x instanceof IOException)
                    throw new RepoException("Parse Error: " + x + " while reading");
            }
        }
        catch(IOException ioe)
        {
            throw new RepoException("IO Error: " + ioe.getMessage() + " while reading");
        }
        
        // A failed parse and an empty document both end here with the same invalid-format error.
        if(adom == null)
        {
            if(mCommitHistoryFileImpl.on)
                mCommitHistoryFileImpl.trace("Can not read invalid format of the commit history xml file " +mInstanceName);
            throw new RepoException("Can not read invalid format of the commit history xml file " + mInstanceName);
        }
        // Only format version "1" is accepted, matching what writeXML writes.
        if((adom = adom.getAdom("repositoryCommitHistory")) != null)
        {
           //check version
           String formatOfVersion = adom.getValue("@version");
           if(formatOfVersion == null  || !formatOfVersion.equals("1"))
           {
               if(mCommitHistoryFileImpl.on)
                   mCommitHistoryFileImpl.trace("Can not read invalid format of the commit history xml file " +mInstanceName+"; format version number is "+(formatOfVersion == null ? "null" : formatOfVersion));
               throw new RepoException("Can not read invalid format of the commit history xml file " + mInstanceName);
           }
           
           //check commitCount 
           String formatOfCommitCount = adom.getValue("@commitCount");
           
          // The commitCount attribute must equal the number taken from the file name, so a file
          // renamed to the wrong number is rejected.
          if(formatOfCommitCount == null || !formatOfCommitCount.equals(String.valueOf(commitVersionNumber)))
          {
              if(mCommitHistoryFileImpl.on)
                  mCommitHistoryFileImpl.trace("Can not read invalid format of the commit history xml file " +mInstanceName+"; format commit count is "+(formatOfCommitCount == null ? "null" : formatOfCommitCount));
              throw new RepoException("Can not read invalid format of the commit history xml file " + mInstanceName);
           }
              
           // A null result is only traced and is returned as it is.
           cd = HttpRemote.getCommitData(adom, "commitData");
           if(cd == null && mCommitHistoryFileImpl.on)
               mCommitHistoryFileImpl.trace("Can not read invalid format of the commit history xml file " + mInstanceName+"; parsed commitData is null");
           return cd;
        }
        if(mCommitHistoryFileImpl.on)
            mCommitHistoryFileImpl.trace("Can not read invalid format of the commit history xml file " +mInstanceName+"; no repositoryCommitHistory element");
        throw new RepoException("Can not read invalid format of the commit history xml file " + mInstanceName);
    }
    
    //Writing Commit History File in XML format
    protected void writeXML(CommitData cd,PrintWriter out)
    throws RepoException
    {
        // Any failure, including a null CommitData, is rethrown as RepoException so
        // setNewCommitData can report it as a failed write.
        try
        {
	        if(cd == null)
	            throw new NullPointerException("CommitData is null");
	        
	        out.write("<?xml version=\"1.0\" encoding=\""+mEncoding+"\"?>"+lineSeparator);
	        out.write(lineSeparator);
	        // commitCount is the commit's own version, which readXML later checks against the
	        // number in the file name.
	        out.write("<repositoryCommitHistory version=\"1\" commitCount=\"" + String.valueOf(cd.getVersion()) + "\">"+lineSeparator);
	        // mIncludeData decides whether the commit's data goes into the file, matching the
	        // clone made in setNewCommitData.
	        HttpRemote.toXMLMsgWithDataFlag(out, cd, "commitData", mIncludeData);
	        out.write(lineSeparator + "</" + "repositoryCommitHistory" + ">" + lineSeparator);
	        out.flush();
        }catch (Exception e){
        	if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Can not read invalid format of the commit history xml file " +mInstanceName+"; format commitData is null");
        	throw new RepoException("Can not create the commit history xml file "+  mInstanceName + " : "+e.getMessage());
        }
    }
    
    /**
     * Returns a shallow clone of the merged changes from commitVersionNumber through
     * mCurrentNumber, taken from the saved hint, from the cache, or from older files merged onto
     * the oldest cached entry, or from files only when the cache is empty.
     */
    @Override
    public CommitData getMergedCommitData(int commitVersionNumber)
    throws RepoException
    {
        if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside getMergedCommitData for instance "+mInstanceName+ " of commit number " + String.valueOf(commitVersionNumber));
        
        if(!mIsValid)
        {
            throw new RepoException("CommitHistoryAccessor is not valid any more");
        }
        
        int readfrom = -1;   // need to read from the disk,
        int temp_oldest = 0;

        CommitData cd = null;
        CommitDataWrapper cdw = null;
        CommitDataWrapper[] cdwArray = null;
        
        // The size is read before the lock is taken, so a concurrent commit can change which
        // branch a call follows.
        if(mCds.size() > 0)
        {
            int size;
            synchronized(mCds)
            {
                // A non-empty cache with mOldestNumber zero cannot name its range, so the request
                // is refused.
                if(mOldestNumber == 0)
                {
                    RepoLog.verbose("Can not get commit history for commit number " + String.valueOf(commitVersionNumber));
                    throw new RepoException("Can not get commit history for commit number " + String.valueOf(commitVersionNumber));
                }
                else
                {
                    CommitDataWrapper savedCdw = mPreviouslyReadCDW;
                    // The hint is reused only when it starts at the requested number and still
                    // ends at the current commit; any newer commit makes it stale.
                    if(savedCdw != null && savedCdw.getStartCommitNumber() == commitVersionNumber && 
                    		savedCdw.getCommitData().getVersion() == mCurrentNumber)
                    {
                        if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside getMergedCommitData for instance "+mInstanceName+ " of commit number " + String.valueOf(commitVersionNumber) + " will use previously requested commit history cache.");
                        cdw = savedCdw;
                    }else if(mOldestNumber <= commitVersionNumber)  //you can find the one from memory.
                    {
                        // A number above mCurrentNumber leaves cdw null, which marks the accessor
                        // invalid and throws below.
                        if(commitVersionNumber <= mCurrentNumber)
                            cdw = (CommitDataWrapper)mCds.elementAt(mCurrentNumber-commitVersionNumber);
                        mPreviouslyReadCDW = null;
                    }
                    else
                    {
                        // For a request older than the cache, start from the oldest cached entry;
                        // with cache 8..10 and a request for 5, readfrom becomes 8 and files 7, 6
                        // and 5 are read later.
                        cdw = (CommitDataWrapper)mCds.elementAt(mCurrentNumber-mOldestNumber);
                        
                        // we are going to read new one from disk.
                        // this new requested one will be cached and the one not needed will be cleared.
                        // the one not needed correspond to the very old requested previously.
                        
                        readfrom = mOldestNumber;       
                        temp_oldest = mCurrentNumber;
                    }
                    
                    //check the validity of cached files are enough
                    	size = mCds.size();
                    	long currentTime = System.currentTimeMillis();
                    	// Expiry sweep: the first expired entry and all older ones are dropped;
                    	// with entries 10, 9, 8 and entry 9 expired, indices 2 and 1 go and
                    	// mOldestNumber becomes 10. cdw was picked earlier, so this call's result
                    	// is unaffected.
                    	for(int i=0; i<size; i++)
                    	{
                    		CommitDataWrapper exCdw = (CommitDataWrapper)mCds.elementAt(i);
                    		if(exCdw.getCreationTime()+mCommitHistoryCacheMinTime >= currentTime)
                    			continue;
                    		else{
                    			//remove all expired entries from the cache.
                    			if(i==0) mOldestNumber = 0;
                    			else mOldestNumber = mCurrentNumber-i+1;
                    			// Removing from the end keeps the remaining indices valid while
                    			// the vector shrinks.
                    			for(int j=size-1;j>=i;j--)
                    			{
                    				mCds.remove(j);
                    				if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside setNewCommitData for instance "+mInstanceName+"; uncache old commit data of "+String.valueOf(exCdw.getStartCommitNumber()+j-i));
                    			}
                    			break;
                    		}
                    	}
                }   
            }//end of synchronized
            
            // Reached when the number is above mCurrentNumber; the accessor is then marked
            // invalid.
            if(cdw == null)
            {
                mIsValid = false;
                RepoLog.verbose("Can not get commit history from the memory for commit number " + String.valueOf(commitVersionNumber));
                throw new RepoException("Can not get commit history from the memory for commit number " + String.valueOf(commitVersionNumber));
            }

            if(readfrom < 0)  //can make the return value from the memory
            {
                cd = cdw.getshallowClonedCommitData();
                
                if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Found in the cache CommitData of instance "+mInstanceName + " for commit number " + String.valueOf(commitVersionNumber));
            }else{
                CommitDataWrapper curcdw;
                CommitDataWrapper tempcdw;
                File file;
                // The array length is the number of files between the request and the oldest
                // cached commit; the files are read outside the lock.
                cdwArray = new CommitDataWrapper[readfrom-commitVersionNumber];
                
                //we read from the file up to the most recent one
                for(int i=0; i<cdwArray.length; i++)
                {   
                    file = new File(mDirectoryFile,mPrefix+String.valueOf(readfrom-1-i)+".commit");
                    tempcdw = readPersistentFile(file, readfrom-1-i);
                    cdwArray[i] = tempcdw;
                    
                    if(cdwArray[i] == null)
                    {
                        RepoLog.verbose("Can not get commit history from the backend for commit number " + String.valueOf(readfrom-1-i));
                        throw new RepoException("Can not get commit history from the backend for commit number " + String.valueOf(readfrom-1-i));
                    }
                }

                // Each older file is merged with the result of the newer one, so the last element
                // covers commitVersionNumber through mCurrentNumber.
                cdwArray[0].merge(cdw);
                for(int i=1; i<cdwArray.length; i++)
                {
                    cdwArray[i].merge(cdwArray[i-1]);
                }
                cd = cdwArray[cdwArray.length-1].getshallowClonedCommitData();
                
                synchronized (mCds) {
                	// The merged result is saved as the hint only when no commit arrived during
                	// the disk reads, because a newer commit would leave it one step behind.
                	if(temp_oldest == mCurrentNumber)
                	   mPreviouslyReadCDW = cdwArray[cdwArray.length-1];
                	else{
                		if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("We do not update cache, because current commit number was bump up already by other client commit, while we are preparing merger with old commit number");
                	}
                }
            }
         }
         else  //we need to start from the scratch
         {
     
             // The current number is copied once so the file reads and the final hint check use
             // the same value even if a commit arrives meanwhile.
             int currentNumber = mCurrentNumber;
             CommitDataWrapper mcdw; 
             
             File currentFile = new File(mDirectoryFile,mPrefix+String.valueOf(currentNumber)+".commit");
             mcdw = readPersistentFile(currentFile, currentNumber);
             
             if(mcdw == null) {
            	 RepoLog.verbose("Can not get commit history from the backend for commit number " + String.valueOf(currentNumber));
            	 throw new RepoException("Can not get commit history from the backend for commit number " + String.valueOf(currentNumber));
             }
             CommitDataWrapper tempcdw;
             
             // Runs mCurrentNumber-commitVersionNumber times; with current 10 and a request for 8
             // it reads 9, then 8, each merged with the result so far. A request for the current
             // number reads only the current file.
             for(int i=1; i<currentNumber-commitVersionNumber+1; i++)
             {
                 File file = new File(mDirectoryFile,mPrefix+String.valueOf((currentNumber-i))+".commit");
                 tempcdw = readPersistentFile(file, currentNumber-i);
                 
                 if(tempcdw == null)
                 {
                     RepoLog.verbose("Can not get commit history from the backend for commit number " + String.valueOf(currentNumber-i));
                     throw new RepoException("Can not get commit history from the backend for commit number " + String.valueOf(currentNumber-i));
                 }
             
                 // Here the older wrapper merges the accumulated CommitData instead of a wrapper,
                 // building the same newest-last chain as the cached branch.
                 tempcdw.merge(mcdw.getCommitData());
                 mcdw = tempcdw;
             }
             
             cdwArray = null;
             cd = mcdw.getshallowClonedCommitData();
             
             synchronized (mCds) {
            	 // The hint is saved only when mCurrentNumber still matches the number the reads
            	 // started from.
            	 if(currentNumber == mCurrentNumber) //we update the cache only if has not been udated by other updator.
            		 mPreviouslyReadCDW = mcdw;
             }
        }
        
        return cd;
    }
    
    /*
     * this is called for adding a new commit file.
     */
    @Override
    public void setNewCommitData(CommitData icd)
    throws RepoException
    {
        // Appends commit mCurrentNumber+1. When files are kept it is written to a temporary file
        // first, then renamed under the lock and merged into every fresh cached entry. A number
        // out of sequence resets the history to that number and throws.
        if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside setNewCommitData for instance "+mInstanceName+" with commitData "+(icd == null ? "null" : icd.toString()));
        if(!mIsValid)
        {
            throw new RepoException("CommitHistoryAccessor is not valid any more");
        }
        
        if(icd == null)
            throw new RepoException("Can not set null CommitData");
        
        // The history keeps its own clone, with or without data as mIncludeData says, instead of
        // the caller's object.
        CommitData cd = (CommitData)icd.clone(mIncludeData);
        
        File tmpFile = null;
        // The temporary file is written before the lock is taken, so the slow file write does not
        // block readers.
        if(mFileMaxNumber > 0 || mFileMaxNumber == -1)
        {
            String tmpFileName;
            while(true)
            {
                // The millisecond time gives a unique name; the loop tries again until no file of
                // that name exists.
                tmpFileName = mPrefix+String.valueOf(System.currentTimeMillis())+".tmp"+".commit";
                tmpFile = new File(mDirectoryFile,tmpFileName);
                try
                {
                    if(!tmpFile.exists())
                        break;
                } catch(SecurityException e) {
                    mIsValid = false;
                    RepoLog.verbose("Can not access file system : " + e.getMessage());
                    throw new RepoException("Can not access file system : " + e.getMessage());
                }
            }
            
            try
            {
                PrintWriter out = new PrintWriter(new FileWriter(tmpFile));
                writeXML(cd, out);
                if(out != null) out.close();
                if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside setNewCommitData creating temporary file "+tmpFile.toString());
            }
            catch(IOException e)
            {
                RepoLog.verbose("Can not create commit history file : " + e.getMessage());
                throw new RepoException("Can not create commit history file : " + e.getMessage());
            }
        }
        
        File tcf;
       
        // Checking the number, renaming the file and updating the cache happen under one lock, so
        // readers never see the file count, mCds and mCurrentNumber out of step.
        synchronized(mCds)
        {
            int newVersionOfCommit = cd.getVersion();
            
            // Commits must arrive one at a time in order; a jump makes cleanupCache drop
            // everything and restart at the received number, so the next accepted commit must be
            // that number plus one.
            if(!(newVersionOfCommit == mCurrentNumber+1))
            {
                cleanupCache(newVersionOfCommit);
                RepoLog.verbose("we are expecting commit data with version number of "+String.valueOf(mCurrentNumber+1)+" while we are getting commit data with "+String.valueOf(newVersionOfCommit));
                throw new RepoException("we are expecting commit data with version number of "+String.valueOf(mCurrentNumber+1)+" while we are getting commit data with "+String.valueOf(newVersionOfCommit));
            }
            
            // With a positive limit the oldest file is deleted before a new one is added; for
            // example with limit 3 and files 8, 9, 10, file 8 goes before 11 is created.
            if(mFileMaxNumber > 0)
            {
                try
                {
                    //we replace the one.
                    if(mFileNumber == mFileMaxNumber)
                    {
                        // The oldest kept file is mCurrentNumber-mFileMaxNumber+1; if it is
                        // missing, the count and the directory disagree and the history is reset.
                        tcf = new File(mDirectoryFile,mPrefix+String.valueOf(mCurrentNumber-mFileMaxNumber+1)+".commit");
                        if(!tcf.exists())
                        {
                            cleanupCache(newVersionOfCommit);
                            RepoLog.verbose("Can not find file " +tcf.toString()+" to replace.");
                            throw new RepoException("Can not find file " +tcf.toString()+" to replace.");
                        }
                        
                        try
                        {
                        	//this is called only when we add a new file
                            tcf.delete();
                            if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside setNewCommitData for instance "+mInstanceName + "; delete existing commit history file " + tcf.toString());
                        } catch (Exception e) {
                            cleanupCache(newVersionOfCommit);
                            RepoLog.verbose("Can not delete the existing file : " + e.getMessage());
                            throw new RepoException("Can not delete the existing file : " + e.getMessage());
                        }
                    }
                    else if(mFileNumber > mFileMaxNumber)
                    {
                        // More files than the limit cannot arise through this method, so it is
                        // treated as a broken state and the history is reset.
                        cleanupCache(newVersionOfCommit);
                        RepoLog.verbose("Inconsistent cache state for commit history");
                        throw new RepoException("Inconsistent cache state for commit history");                    
                    }
                    else  // mFileNumber < mFileMaxNumber)
                    {
                        // Below the limit only the count grows and no file is deleted.
                        mFileNumber++;
                    }
                    
                    File newCommitFile = new File(mDirectoryFile,mPrefix+String.valueOf(newVersionOfCommit)+".commit"); //names for committed transaction
                    // After the rename tmpFile points at the numbered file, so its lastModified
                    // becomes the new entry's creation time.
                    tmpFile.renameTo(newCommitFile);
                    if(mCommitHistoryFileImpl.on)  mCommitHistoryFileImpl.trace("Inside setNewCommitData renaming file " + tmpFile.toString()+ " to name "+newCommitFile.toString());
                    tmpFile = newCommitFile;
                    
                } catch(SecurityException e) {
                    cleanupCache(newVersionOfCommit);
                    RepoLog.verbose("Can not access file system : " + e.getMessage());
                    throw new RepoException("Can not access file system : " + e.getMessage());
                }
            }
            else if(mFileMaxNumber == -1) /* here we will simply add the pending files in the directory's existing list*/
            {
            	// With no file limit nothing is deleted; the count grows and the file takes its
            	// numbered name.
            	try{
            		 mFileNumber++;
            		 File newCommitFile = new File(mDirectoryFile,mPrefix + String.valueOf(newVersionOfCommit) + ".commit");
            		 tmpFile.renameTo(newCommitFile);
            		 
            		 if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside setNewCommitData renaming file " + tmpFile.toString()+ " to name "+newCommitFile.toString());
            		 tmpFile = newCommitFile;
            		
            	}catch (SecurityException e){
            		cleanupCache(newVersionOfCommit);
            		RepoLog.verbose("Can not access file system : " + e.getMessage());
                    throw new RepoException("Can not access file system : " + e.getMessage());
            	}
            }
            
            // The saved hint ends at the old current number and no longer matches a request, so it
            // is dropped.
            mPreviouslyReadCDW = null;   //no hint for the information         
            long currentTime = System.currentTimeMillis();
            // memory-only cache has no file, so the current time serves as creation time
            CommitDataWrapper cdw= new CommitDataWrapper(cd,newVersionOfCommit,tmpFile != null ? tmpFile.lastModified() : currentTime);
            // The new commit goes at index 0 so the index rule of mCds still holds after
            // mCurrentNumber is increased below.
            mCds.insertElementAt(cdw,0);
            
            CommitDataWrapper oldcdw;
            int size= mCds.size();
            // Each fresh older entry takes in the new commit so it still covers through the newest
            // commit; the first expired entry and all older ones are dropped instead.
            for(int i=1; i<size; i++)
            {
            	oldcdw = (CommitDataWrapper)mCds.elementAt(i);
            	if(oldcdw.getCreationTime()+mCommitHistoryCacheMinTime>= currentTime)
            	{
            		oldcdw.merge(cdw);
            	}
            	else 
            	{
            		//remove all since others are old
            		for(int j=size-1;j>=i;j--)
            		{
            			mCds.remove(j);
            			
            			if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside setNewCommitData for instance "+mInstanceName+"; uncache old commit data of "+String.valueOf(oldcdw.getStartCommitNumber()+j-i));
            		}
            		break;
            	}
            }
               
            mCurrentNumber++;
            // The oldest number follows from the size; with entries 11, 10, 9 after the increase
            // it is 11-3+1 = 9.
            mOldestNumber = mCurrentNumber-mCds.size()+1;
         }
        
         if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside setNewCommitData new current commit number is "+String.valueOf(mCurrentNumber)+" and oldest commit number is "+String.valueOf(mOldestNumber));
         
         return;
    }
    
    /**
     * Lists commit files for mPrefix. When loading, it keeps only the unbroken run from
     * mCurrentNumber downwards and deletes the rest, within the file limit; when not loading, it
     * deletes every file if files are kept. It returns the names kept, which is an empty array
     * whenever nothing is loaded.
     */
    private String[] listCommitFiles(boolean needSort)
    throws RepoException
    {
        String[] ret;
        
        try
        {
	        ret = mDirectoryFile.list(new CommitHistoryFileFilter(mPrefix));
	        // A null listing means the directory could not be read; it is wrapped by the catch
	        // below like any other error.
	        if( ret == null) {
	            throw new RepoException("can not read directory");
	        }
	        else{
	            if(needSort)
	            {
	                if(ret.length == 0)
	                    return new String[0];
	                
	                // The walk below compares ret[i] with the name for mCurrentNumber-i, so the
	                // sorted order must put the current commit's file first.
	                Arrays.sort(ret,new CommitHistoryFileNameComparator(mPrefix));
	                int i=0;
	                if(mFileMaxNumber > 0)
	                {
	                        do{
	                            // At the first name that breaks the run, that file and all after
	                            // it are deleted; if ret[0] is not the current commit's file,
	                            // every file goes.
	                            if(!(mPrefix+String.valueOf(mCurrentNumber-i)+".commit").equals(ret[i]))
	                            {
	                                //remove later files of file not matching with file name pattern
	                                File dummy=null;
	                                for(int j=i; j<ret.length; j++){
	                                    dummy = new File(mDirectoryFile,ret[j]);
	                                    dummy.delete();
	                                    ret[j] = null;
	                                }
	                                break;
	                            }
	                            i++;
	                        }while(i<ret.length);
	                        
	                        // what we need to keep only mFileMaxNumber
	                        if(i>mFileMaxNumber)
	                        {
	                            File dummy=null;
	                            // With limit 3 and a run of files 10 down to 5, indices 3 to 5
	                            // (files 7, 6 and 5) are deleted so only 10, 9 and 8 remain.
	                            for(int j=mFileMaxNumber; j<i; j++){
	                                if(ret[j] != null)
	                                {
	                                    dummy = new File(mDirectoryFile,ret[j]);
	                                    dummy.delete();
	                                    ret[j] = null;
	                                }
	                            }
	                        }
	                        
	                        // The deleted slots hold null, so the remaining names are packed into
	                        // a new array whose length becomes mFileNumber.
	                        Vector v = new Vector();
	                        for(int j=0;j<ret.length; j++){
	                            if(ret[j] != null)
	                                v.addElement(ret[j]);
	                        }
	                        String[] strarray = new String[v.size()];
	                        v.toArray(strarray);
	                        
	                        return strarray;
	                }
	                else if(mFileMaxNumber == -1) {
	                    	do{
	                            if(!(mPrefix+String.valueOf(mCurrentNumber-i)+".commit").equals(ret[i]))
	                            {
	                                //remove later files of file not matching with file name pattern
	                                File dummy=null;
	                              
	                                for(int j=i; j< ret.length; j++){
	                                   
	                                	dummy = new File(mDirectoryFile,ret[j]);
	                                    dummy.delete();
	                                    ret[j] = null;
	                                }
	                                break;
	                            }
	                            i++;
	                        }while(i<ret.length);
	                        
	                        Vector v = new Vector();
	                        for(int j=0;j<ret.length; j++){
	                            if(ret[j] != null)
	                                v.addElement(ret[j]);
	                        }
	                        String[] strarray = new String[v.size()];
	                        v.toArray(strarray);
	                        
	                        return strarray;
	                }
	                // When loading with a limit that is neither positive nor -1, no file is used
	                // or deleted.
	                return new String[0];
	            }
	            else
	            {
	                // not loading existing files: remove them when persisting
	                if(mFileMaxNumber > 0 || mFileMaxNumber == -1)
	                {
	                    // Starting fresh while files are kept, every earlier file for this prefix
	                    // is removed so old numbers cannot be confused with new ones.
	                    for(int j=0; j<ret.length; j++){
	                        new File(mDirectoryFile,ret[j]).delete();
	                    }
	                }
	                return new String[0];
	            }
	        }
        }catch (Exception e){
        	// Every failure, including the RepoExceptions thrown above, leaves here as one
        	// RepoException naming the directory.
        	RepoLog.verbose("Can not read directory "+mDirectoryFile.toString()+" : "+e.getClass().getName()+":" + e.getMessage());
        	throw new RepoException("Can not read directory "+mDirectoryFile.toString()+" : "+e.getMessage());
        }
    }
    
    //if this method is called, something invalid has been found.
    protected void cleanupCache(int newCommitVersion)
    {
        // Deletes this prefix's files and empties the cache, then makes newCommitVersion the
        // current number so history restarts from the version the caller sent.
        if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Inside cleanupCache call");
        
        try{
            deleteCommitFiles();
        }catch (Exception excp){}  // failures while deleting are ignored
        
        mFileNumber = 0;
        mCds = new Vector();
        mCurrentNumber = newCommitVersion;  // there is mismatch with backend, so we restart from the received version
        // With mCds empty, getMergedCommitData takes the file-only path, which fails until new
        // files are written.
        mOldestNumber = 0;
        mPreviouslyReadCDW = null;
    }
    
    //delete local cache stored in commit history repo
    private void deleteCommitFiles()
    throws Exception
    {
        // Throws before deleting anything unless the directory exists, is a directory, and can be
        // both read and written.
        try
        {
            File dir = mDirectoryFile;
            if(!dir.exists())
            {
                throw new RepoException("can not access the specified directory");
            }
                
            if(!dir.isDirectory())
            {
                throw new RepoException("can not access the specified directory");
            }
            
            if(!dir.canRead() || !dir.canWrite())
            {
            	throw new RepoException("can not access the specified directory");
            }
            
            String[] s = dir.list(new CommitHistoryFileFilter(mPrefix));
            
            if( s == null)
            {
            	throw new RepoException("can not read directory");
            }
            
            File t_f = null;
            // Stops at the first delete that throws; files listed after it stay on disk.
            for(int i=0; i<s.length; i++)
            {
                try
                {
                    t_f = new File(mDirectoryFile,s[i]);
                    t_f.delete();            
                }catch(Exception eex){
                	if(mCommitHistoryFileImpl.on) mCommitHistoryFileImpl.trace("Deleting commit history meets exception : "+eex.getMessage());
                	throw new RepoException("can not delete commit history file : "+eex.getMessage());
                }
            }
        }catch(Exception e)
        {
        	// The exception is rethrown unchanged, so cleanupCache sees the same exception that
        	// was raised.
        	throw e;
        }
    }
}
