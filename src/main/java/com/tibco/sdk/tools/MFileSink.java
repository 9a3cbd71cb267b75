package com.tibco.sdk.tools;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**  A sink that writes trace output to a file.

<p>The file can be rolled over by size and by time.

<p>- <em> Rollover by size</em> . When the data to be written would make the file exceed
the file length limit and more than one file is to be kept, the files are shifted:
<CODE>&lt;filename&gt;.(N-1)</CODE> is deleted, each <CODE>&lt;filename&gt;.i</CODE> becomes
<CODE>&lt;filename&gt;.(i+1)</CODE>, <CODE>&lt;filename&gt;</CODE> becomes
<CODE>&lt;filename&gt;.1</CODE> and a new <CODE>&lt;filename&gt;</CODE> is opened.
A single message longer than the limit disables further writing.

<p>- <em> Rollover by time</em> . When the given number of seconds has passed since the
file was created, the file is renamed to <CODE>&lt;filename&gt;.yyyyMMdd-HH-mm-ss</CODE>
and a new file is opened. A value less than or equal to zero disables this.

<p>- <em> Encoding </em> . The encoding of the output file. Defaults to the
file.encoding value in the current Java system properties.
*/

public class MFileSink extends MSink
  {
  String fName;
  int fSizeLimit;
  BufferedWriter fWriter;
  int numFiles;
  /**
   * Counted in characters, plus two per line ending, not in bytes. This is the count compared with
   * fSizeLimit.
   */
  int fileSize;                    // file size
  boolean appendData;

  // false once a message was too long for the file length limit;
  // nothing is written after that
  boolean bPossibleWrite = false;
  
  // time interval in which the file has to be rolled over 
  int timeInterval =0;
  
  // Charset Name for file encoding
  String charsetName = null;
 
 
 //Date represents the file creation time
  Date fileCreationTime = null;
  
  /**
   * Scratch calendar reused on each time check. Its value is reset from fileCreationTime before
   * every use.
   */
  GregorianCalendar creationTime = null;
   
  /**  Constructor.
  @param IN_App Component registry
  @param IN_name Name of this FileSink
  @param IN_fName Name of the log file
  @param IN_fileSizeLimit Number of characters written before file is rolled over.
  @param IN_NumFiles maximum number of files to be kept.
        A value of 1 or less disables rollover by size.
  @param IN_Sink true to append to an existing file.

  */
  public MFileSink (MComponentRegistry IN_App, 
                    String IN_name, 
                    String IN_fName, 
                    int IN_fileSizeLimit, 
                    int IN_NumFiles, 
                    boolean IN_Sink) throws MException 
    {
    this (IN_App, IN_name, IN_fName, IN_fileSizeLimit, IN_NumFiles, 0, System.getProperty("file.encoding"), IN_Sink);
    } 
    
  /**  Constructor.
  @param IN_App Component registry
  @param IN_name Name of this FileSink
  @param IN_fName Name of the log file
  @param IN_fileSizeLimit Number of characters written before file is rolled over.
  @param IN_NumFiles maximum number of files to be kept.
        A value of 1 or less disables rollover by size.
  @param IN_rollTime Time interval in seconds before the log is rolled over. 0 means ignore.
  @param IN_fileEncoding the file encoding type 
  @param IN_Sink true to append to an existing file.
    */
  public MFileSink (MComponentRegistry IN_App, 
                    String IN_name, 
                    String IN_fName, 
                    int IN_fileSizeLimit, 
                    int IN_NumFiles,
                    int IN_rollTime,
                    String IN_fileEncoding, 
                    boolean IN_Sink) throws MException 
    {
    super (IN_App, IN_name); 
    if (IN_name == null || IN_name.trim ().length() == 0) {
      this.remove ();
      throw new MInvalidInputException ("AESDKJ-0409", "MFileSink name");
      }

    bPossibleWrite=true;
    fSizeLimit = IN_fileSizeLimit;
    numFiles = IN_NumFiles;
    appendData = IN_Sink;   
    timeInterval = IN_rollTime; 
    creationTime = new GregorianCalendar();
    // Must follow the appendData assignment, since setFileName reads it for the starting size and
    // the open mode. fName is still null here, so the unchanged-name check cannot return early.
    setFileName(IN_fName, IN_fileEncoding);
    sinkType = 3;
    
    }


  /**  Constructor.
  @param IN_App Component registry
  @param IN_name Name of this FileSink
  @param IN_fName Name of file to be used.
   */
  public MFileSink (MComponentRegistry IN_App, String IN_name, String IN_fName)
    throws MException 
    {
    // A limit of -1 turns off the size checks and 0 files turns off swapping. Rollover by time is
    // also off.
    this (IN_App, IN_name, IN_fName, -1, 0, false);
    }

  /**  Get the current filename.
  @return the current file name.
   */
  public String getFileName () 
    {
    return fName;
    }


  /**  Set the file name and creates an output file for the sink.
  The current file encoding is kept.
  @param IN_fName Name of file to be used.
   */
  public synchronized void setFileName (String IN_fName) 
	throws MException
    {
    setFileName (IN_fName, getFileEncoding ());
    }
      
    
  /**  Set the file name and creates an output file for the sink.
  @param IN_fName Name of file to be used.
  @param IN_fileEncoding the file encoding type
   */
  public synchronized void setFileName (String IN_fName, String IN_fileEncoding) 
    throws MException
    {
    // A null or empty name, or a null encoding, returns silently and keeps the current file open.
    if (IN_fName == null || IN_fName.length() == 0)
      return;

    if (IN_fileEncoding == null)
      return;
      
    // If the filename and file encoding don't change, do nothing.
    if (IN_fName.equals(fName) 
        && IN_fileEncoding.equals(getFileEncoding())) 
      {
      return;
      }

    try {
      // An illegal name throws here. A legal but unsupported one passes, then fails in the
      // OutputStreamWriter constructor with an IOException, reported as AESDKJ-0457.
      if (Charset.isSupported(IN_fileEncoding))
        ; 
      }
    catch(IllegalCharsetNameException ex) {
      throw new MNestedException ("AESDKJ-0425", ex, charsetName, "MFileSink Encoding");
      }
                
    // Close the current sink...
    closeSink ();

    charsetName = IN_fileEncoding;
    fName = IN_fName;
 
    // get the length of the file
    if (appendData)
      {
      File f = new File (IN_fName);
      // In append mode, counting starts from the existing file's length in bytes.
      fileSize = (int) f.length ();
      } 
    else fileSize = 0;


    // (Re)open the new sink.
    try {
      // Without append, an existing file is truncated.
      OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(IN_fName, appendData), IN_fileEncoding);
      fWriter = new BufferedWriter(osWriter);
      }
    catch (IOException e) {
      MTrace.getDefaultTrace().stackTrace(e);
      MTrace.getDefaultTrace().sdkTrace ("System error: on creating sink( " + getName () + " ) - " + e.getMessage());
      throw new MNestedException ("AESDKJ-0457", e, IN_fName, "MFileSink");
      }
    File file = new File (IN_fName);
    // The time rollover interval is measured from the file's last-modified time, read after
    // opening.
    fileCreationTime = new Date( file.lastModified());
    
    }


  /**  Returns the rollover file size. Reads the current value
  @return length limit specified by the user.
   */
  public synchronized int getFileLength () 
    {
    return fSizeLimit;
    }

  /**  Set the rollover file size. Changes the current value
  @param IN_fSizeLimit size of file to rollover at
   */
  public synchronized void setFileLength (int IN_fSizeLimit) 
    {
    // Takes effect at the next write. If more than one file is kept, a file already over the new
    // limit rolls over on that write.
    fSizeLimit = IN_fSizeLimit;
    }

  /**  Returns the number of rollover files
  @return Number of rollover files specified by the user.
   */
  public int getNumFiles () 
    {
    return numFiles;
    }

  /**  Get the optional file encoding. Unless set the default is the system property for file output. 
  @return file encoding type
   */
  public String getFileEncoding ()
    {
    if (charsetName == null || charsetName.length() == 0)
      return System.getProperty("file.encoding");
    else return charsetName;
    }
  
  /**  Set the optional file encoding and reopen the file with it. 
  @param IN_fileEncoding the file encoding type
   */
  public synchronized void setFileEncoding (String IN_fileEncoding) 
    throws MNestedException
    {
    try {
      setFileName (fName, IN_fileEncoding); 
      }
    catch (MException e) {
      MTrace.getDefaultTrace().stackTrace(e);
      MTrace.getDefaultTrace().sdkTrace ("System error: on creating sink( " + getName () + " ) - " + e.getMessage());
      throw new MNestedException ("AESDKJ-0457", e, fName, "MFileSink");
      } 
    }

  /**  Gets the time interval for rollover.
  @return time interval for rollover.
   */
  public int getTimeInterval() {
    return this.timeInterval ;
    }
    
    
  /**  Sets the time interval for rollover.
  @param IN_timeInterval time interval in seconds
   */
  public synchronized void setTimeInterval(int IN_timeInterval) {
    timeInterval = IN_timeInterval;
    }
    
    
  /**  Write the stack trace of a Throwable to the file.
  @param IN_thrown Exception
  @param IN_flush not used
   */
  public synchronized void write (Throwable IN_thrown, boolean IN_flush) 
    {
    if (IN_thrown == null) return;
    // Trace lines go straight to the writer; they are not counted in fileSize and cause no
    // rollover. IN_flush is ignored, and the PrintWriter flushes after each line.
    IN_thrown.printStackTrace (new PrintWriter (fWriter, true));
    }

  /**  Write a message, the stack trace of a Throwable and a second message.
  @param IN_command message written before the stack trace
  @param IN_thrown Exception
  @param IN_flush true for flush it to the log
  @param IN_customId message written after the stack trace
   */
  @Override
  synchronized void write (String IN_command, 
                           Throwable IN_thrown, 
                           boolean IN_flush, 
                           String IN_customId) 
	{
    // Without a Throwable, neither message is written.
    if (IN_thrown == null) return;
	write(IN_command, IN_flush);
    IN_thrown.printStackTrace (new PrintWriter (fWriter, true));
	write(IN_customId, IN_flush);
    }


  /**  Print a message and the contents of the specified MTree.
  @param IN_command message written before the tree, may be null
  @param present the MTree to write
  @param IN_flush true for flush it to the log
   */
  @Override
  public synchronized void write (String IN_command, 
                                  MTree present, 
                                  boolean IN_flush) 
	{
	// present must not be null.
	String toWrite = (IN_command == null? present.toString() : IN_command + " : " + present.toString());
    write(toWrite,IN_flush);
	}


  /**  Print a message followed by a new line.
  @param IN_message the message to print
  @param IN_flush true for flush it to the log
   */
  @Override
  public synchronized void write (String IN_message, boolean IN_flush) 
    {
    if (IN_message == null) return;
    
    int written = IN_message.length ();
    
    try
    	{
    	// roll over the log file if needed.
	    rollOverIfNeeded (written);
	    // Checked after rollOverIfNeeded, which may have just cleared it. Nothing in this class
	    // sets it back to true after the constructor, so one too-long message stops all later
	    // output.
	    if(!bPossibleWrite)
	    	return; // there is no possible write
	    	
	    fWriter.write (IN_message, 0, written);   
	    fWriter.newLine();   
	    if(IN_flush)
	      fWriter.flush ();
	    
	    // Two is added for each line ending, whatever the platform separator is.
	    fileSize += written+2;
    	}
    catch(IOException e)
    	{
    	// A failed write reopens the file and writes the message once more.
    	rewriteAfterError(IN_message, written);
    	}
    }

  /**  Rollover the output file if necessary.
  @param IN_date the number of characters to be written to the file
   */
  private synchronized void rollOverIfNeeded (int IN_date){

    // A limit of 0 or less skips both size checks. With a limit of 1000, fileSize 990 and 20
    // characters to write, 1010 exceeds the limit and the files are swapped. When only one file is
    // kept, writing continues past the limit.
    int limit = getFileLength();
    // valid limit
    if (limit > 0)
      { 
      // cannot do anything with a set of data that exceeds file limit
      if (IN_date > limit){
          bPossibleWrite = false; 
          return;
      }     
      int newSize = fileSize + IN_date;
      // if the size of file exceeds limit, swap or rollover the file.
      if (newSize > limit) {
        if (wantSwap()) {
          swapSink();
          return;
        }
      }
    }
    
    // Check if the log file needs to be rolledover based on time
    // Only if no rollover was done by size
    if (timeInterval>0) {
      // start from the file creation time
              
      creationTime.setTime(fileCreationTime);
      
      // clear the milliseconds
      creationTime.clear(GregorianCalendar.MILLISECOND);
      // An interval of 3600 with a file created at 12:00:00.500 gives 13:00:00. The first write
      // after that rolls the file.
      creationTime.add(GregorianCalendar.SECOND, timeInterval);      
           
      Date checkTime = creationTime.getTime(); 
      Date currentDate = new Date();
      // if the time interval has expired, roll over the log
      if ( checkTime.before(currentDate)) {
        try {
          // close the sink and move the file
          closeSink();
          // append the log file to include the date
          SimpleDateFormat formater = new SimpleDateFormat();
          formater.applyPattern("yyyyMMdd-HH-mm-ss");
          // The suffix uses the current time, not the creation time.
          String newFileName = fName + "." + formater.format(currentDate);
          
        
          File newfile = new File(newFileName);
          File currentFile = new File(fName);
          if(currentFile.exists())
            currentFile.renameTo(newfile);
          // The old file was just renamed away or is gone, so this starts a new empty file even
          // in append mode.
          OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(fName, appendData), getFileEncoding());
          fWriter = new BufferedWriter(osWriter);
          fileSize = 0;
          File file = new File (fName);
          fileCreationTime = new Date( file.lastModified());
        }
        catch (IOException e) {
          MTrace.getDefaultTrace().stackTrace(e);
          MTrace.getDefaultTrace().sdkTrace ("System error: on creating sink( " + getName () + " ) - " + e.getMessage());
          return;
        }                
      }
      
    } 
  }

  boolean wantSwap (){
    return getNumFiles () > 1;
    }




  /**  Swap out the log file.
   */
  synchronized void swapSink (){
    try {
      // close the sink
      closeSink ();
      String name = getFileName (); 

      // roll over the log file
      boolean keepFirst = true;
        // With 3 files and the name "log": i=1 deletes log.2 and renames log.1 to log.2, then i=0
        // renames log to log.1. At most numFiles files exist, the current one included.
        for (int i = getNumFiles() - 2; i >= 0; i--) {
          String newName = name + "." + (i + 1);
          String oldName = name + ((i == 0) ? "" : "." + i);
          File newFile = new File (newName);

          // on first iteration delete the oldest swap file
          if (keepFirst) {
            keepFirst = false;
            if (newFile.exists())
              newFile.delete ();
          }
          File oldFile = new File (oldName);
          if (oldFile.exists()){ 
          	oldFile.renameTo (newFile);
          }
        }

      // open the new sink
      OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(name, appendData), getFileEncoding());
      // The current file was renamed, so the new one starts empty.
      fWriter = new BufferedWriter(osWriter);
      fileSize = 0;
      
      File file = new File (name);
      fileCreationTime = new Date( file.lastModified());
      
    } catch (IOException e) {
      MTrace.getDefaultTrace().stackTrace(e);
      MTrace.getDefaultTrace().sdkTrace ("System error: on creating sink( " + getName () + " ) - " + e.getMessage());
    }
    }


  /**  Disconnect this sink.
   */
  @Override
  public  synchronized void closeSink () 
    {
    if (fWriter == null) return;
    
    try {
      fWriter.flush();
      fWriter.close ();
      // Cleared only after a successful close. After an IOException, fWriter keeps the old writer.
      fWriter = null;
      } 
    catch (IOException e)
      {
      MTrace.getDefaultTrace().stackTrace(e);
      MTrace.getDefaultTrace().sdkTrace ( "System error: on closing sink( " + getName () + " ) - " + e.getMessage());
      }// exception e
    }


  /** Flush this sink.  
  */
  @Override
  public synchronized void flushSink (){
    try
    {
    	// Needs an open writer; after closeSink() fWriter is null.
    	fWriter.flush();
    }
    catch(IOException e)
    {
	  MTrace.getDefaultTrace().stackTrace(e);
	  MTrace.getDefaultTrace().sdkTrace ("System error: on flushing sink( " + getName () + " ) - " + e.getMessage());
    }
    }


  /**  Returns a String containing the information about this FileSink.
  @return the information about this FileSink
   */
   @Override
   public String toString () 
     {
     String result = "File Name:" + fName + ", " +
       "File Limit:" + fSizeLimit + ", " + "#Swap Files:" + numFiles;
     return result;
     }

	// reopens the file and writes the message again after a failed write
	private void rewriteAfterError(String IN_message, int written)
	{
	try
		{ 		
			// Opens a new writer appending to the same name and takes the size count from the file.
			OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(fName, true), getFileEncoding());
			fWriter = new BufferedWriter(osWriter);
			fileSize = (int) new File (fName).length ();
			  
			File file = new File (fName);
			fileCreationTime = new Date( file.lastModified());
			
			fWriter.write (IN_message, 0, written);    
	   		fWriter.newLine();
	   		fWriter.flush ();
	   		fileSize += written+2;
		}
	catch(IOException ioe)
	  	{
	  	// A second failure is only traced, and the message is lost.
	  	MTrace.getDefaultTrace().stackTrace(ioe);
	  	MTrace.getDefaultTrace().sdkTrace ("System error: on flushing sink( " + getName () + " ) - " + ioe.getMessage());
	  	}
	}
  }
