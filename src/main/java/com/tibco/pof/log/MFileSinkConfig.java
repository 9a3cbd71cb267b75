package com.tibco.pof.log;

import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MFileSink;

import java.util.List;

/**
 * File sink configuration with size limit, generation count and append flag.
 */
public class MFileSinkConfig extends MSinkConfig
{
  // defaults
  /**Maximum size of each log file generation */
  protected int mFileSizeLimit = 20*1024*1000;

  /**Maximum number of log files */
  protected int mNumFiles        = 5;

  /**Append to existing log files? */
  protected String mAppendData     = "true";
  
  /**Location of log file */
  protected String mRelativeFileName = null;

  public MFileSinkConfig () {
  }

  /**
   * initialize the sink. Must assign mSink or throw MException. Idempotent
   * @param logFileDir the directory containing log file
   * @throws if a sink object cannot be created
   */
 public synchronized void onInit(String logFileDir) throws MException {
    // Repeated calls keep the first sink, making initialization idempotent.
    if (mSink!=null) return;

    List handlers = getTemplateCallbackHandlers();
    
    // The file name and append flag may hold templates resolved against this entity, its parents
    // and the domain.
    String fileName = StringTemplateBuilder.toString(getFileName(logFileDir),
        handlers);
    int fileSizeLimit = getFileSizeLimit();
    int numFiles = getNumFiles();
    // Any text other than "true", ignoring case, disables appending.
    boolean appendData= new Boolean(StringTemplateBuilder.toString(getAppendData(),
        handlers)).booleanValue();
    
    mSink = new MFileSink(new MComponentRegistry(), getID(), fileName, fileSizeLimit, 
      numFiles, appendData);
  }
    
    /**
     * get the file name (full path)
     * @return String
     */
    public String getFileName(String logFileDir) {
        String dir = logFileDir;
        // A separator is added unless the directory already ends with "/" or a double quote.
        if(!(dir.endsWith("/")||dir.endsWith("\""))) dir += "/";
    return dir+mRelativeFileName;  
    }
    
    /** 
     * set the  name
     * @param name
     */
    public void setRelativeFileName(String name)  
    {
    // checks
        if(name.startsWith("/")||name.startsWith("\""))  {
          throw new IllegalArgumentException("filename "+name+" is not relative");
        }    
       maybeMarkForStorage (mRelativeFileName,name);
        mRelativeFileName = name;
    }

  
  /**
   * get the file size limit
   * @return int
   */
  public int getFileSizeLimit() {
      return mFileSizeLimit;
  }

  /**
   * set the file size limit
   */
  public void setFileSizeLimit(int limit) {
      // Storage is marked only when the value actually changes.
      if(mFileSizeLimit!=limit) markForStorage();
      mFileSizeLimit = limit;
  }
  
  /**
   * get the number of log files
   * @return int
   */
  public int getNumFiles() {
      return mNumFiles;
  }

  /**
   * set the number of log files
   * @param num the new number
   */
  public void setNumFiles(int num) {
      if(mNumFiles!=num) markForStorage();
      mNumFiles = num;
  }
  
  /**
   * get append data
   * @return String
   */
  public String getAppendData() {
      return mAppendData;
  }

  /**
   * set append data
   */
  public void setAppendData(String append) {
       maybeMarkForStorage (mAppendData,append);
      mAppendData = append;
  }
  
}
