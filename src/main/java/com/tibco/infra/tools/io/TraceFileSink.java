package com.tibco.infra.tools.io;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Class to write tracing and logging to multiple files. Files are created in a specified directory and
 * log files are rotated when a maximum size is reached.
 */

public class TraceFileSink extends Sink {

    /**
     * Inner Class for filename filter
     */
    class TraceFilter implements FilenameFilter {
        /**
         * Accepts only names of the form prefix.digits, such as trace.1700000000000, which are the
         * rotated files; the live file named just by the prefix never matches.
         */
        @Override
        public boolean accept(File dir, String name) {
            boolean accept = false;
            int prefixLength = m_fileNamePrefix.length() + 1;
            if (name.startsWith(m_fileNamePrefix + ".")) {
                // The length test needs at least two characters after the dot, so a name like
                // trace.5 is rejected.
                accept = (name.length() > prefixLength + 1 && isAllDigits(name.substring(prefixLength)));
            }
            return accept;
        }

        private boolean isAllDigits(String prospect) {
            boolean allDigits = true;

            for (int i = 0; i < prospect.length(); i++) {
                if (!(Character.isDigit(prospect.charAt(i)))) {
                    return false;
                }
            }

            return allDigits;
        }
    }

    /**
     * The current file being written to.
     */
    File m_currentFile = null;

    /**
     * The directory for output of trace files.
     */
    String m_outputDir = ".";

    /**
     * The prefix for trace files.
     */
    String m_fileNamePrefix = "trace";

    /**
     * The PrintWriter attached to the current file.
     */
    PrintWriter m_currentWriter = null;

    /**
     * The file count.
     */
    int m_fileCount = 0;

    /**
     * The maximum size of trace files (bytes).
     */
    int m_fileMaxSize = 100000;

    /**
     * The maximum number of files. Used to determine which files to delete.
     */
    int m_fileMaxNumber = 20;

    /**
     * Bytes written to the current trace file.
     */
    int m_bytesWritten = 0;

    /**
     * User newline length
     */
    int m_lineBreakSize = 1;

    /**
     * timestamp for current file
     */
    String m_fileTimeStamp = null;

    /**
     * These keys are read by configure; their values must be strings, and the numeric ones must
     * parse as int.
     */
    public static final String FILE_MAX_SIZE = "com.tibco.infra.tools.trace.fileMaxSize";
    public static final String FILE_MAX_NUMBER = "com.tibco.infra.tools.trace.fileMaxNumber";
    public static final String FILE_DIRECTORY = "com.tibco.infra.tools.trace.fileDirectory";
    public static final String FILE_NAME_PREFIX = "com.tibco.infra.tools.trace.fileNamePrefix";

    public TraceFileSink() {
        super();
    }

    /**
     * Configure this sink using a Hashtable of keys and values. All keys and values should be strings.
     * Recognised key-values have the following syntax :
     * <dl>
     * <dt>com.tibco.infra.tools.trace.fileMaxSize
     * <dd> Integer indicating the maximum size of trace files in bytes.
     * <dt>com.tibco.infra.tools.trace.fileMaxNumber
     * <dd> Integer indicating the maximum number of trace files.
     * <dt>com.tibco.infra.tools.trace.fileDirectory
     * <dd> String to set the directory to which trace files are written.
     * <dt>com.tibco.infra.tools.trace.fileNamePrefix
     * <dd> String to set the prefix of trace file names.
     * </dl>
     * 
     * @param config
     *            Configuration properties for this sink.
     */

    @Override
    public void configure(Hashtable config) {

        // A non-numeric size or count throws NumberFormatException here, leaving later settings
        // unapplied.
        if (config.get(FILE_MAX_SIZE) != null) {
            m_fileMaxSize = Integer.parseInt((String) config.get(FILE_MAX_SIZE));
        }
        if (config.get(FILE_MAX_NUMBER) != null) {
            m_fileMaxNumber = Integer.parseInt((String) config.get(FILE_MAX_NUMBER));
        }
        if (config.get(FILE_DIRECTORY) != null) {
            m_outputDir = (String) config.get(FILE_DIRECTORY);
        }

        // An empty prefix is ignored so that file names never start with a bare dot.
        if ((config.get(FILE_NAME_PREFIX) != null) && !("".equals(((String) config.get(FILE_NAME_PREFIX))))) {
            m_fileNamePrefix = (String) config.get(FILE_NAME_PREFIX);
        }

        // Excess rotated files are trimmed down to the limit; for example, 25 files with a limit
        // of 20 means five deletions, oldest first.
        m_fileCount = countTraceFiles();
        for (int count = m_fileMaxNumber; count < m_fileCount; count += 1) {
            deleteOldestFile();
        }
        // This opens a fresh file immediately, so initialize rotates again and adds another count.
        rotateFile();
    }

    /**
     * Log to the current trace file. Log files are rotated when the fileMaxSize has been exceeded.
     * 
     * @param toWrite
     *            the String to log
     * @param sync
     *            if true the trace file is flushed after writing.
     */
    @Override
    public synchronized void write(String toWrite, boolean sync) {
        if (m_currentWriter != null) {
            // have we exceeded the user defined maximum trace size ?
            if (m_bytesWritten > m_fileMaxSize) {
                rotateFile();
            }

            // log data to current trace stream
            m_currentWriter.println(toWrite);
            // Bytes are estimated from character count plus the separator length, which matches
            // the real size only for single-byte characters.
            m_bytesWritten += toWrite.length() + m_lineBreakSize;
            if (sync) {
                // flush data to the disk
                m_currentWriter.flush();
            }
        }
    }

    /**
     * Flush data to the underlying file.
     */
    @Override
    public synchronized void flushSink() {
        if (m_currentWriter != null) {
            m_currentWriter.flush();
        }
    }

    /**
     * Initialise this sink before writing. Check that the trace directory exists, is not a file, and is
     * writeable.
     */

    @Override
    public void initialize() throws SinkInitializationException {
        // The checks run in order, so a missing path reports not found rather than not a
        // directory.
        File traceDirectory = new File(m_outputDir);
        if (!traceDirectory.exists()) {
            throw new SinkInitializationException(IoMessageKeys.MSG_TRACE_OUTPUT_DIR_NOT_FOUND,
                                                  traceDirectory.toString());
        } else if (!traceDirectory.isDirectory()) {
            throw new SinkInitializationException(IoMessageKeys.MSG_TRACE_OUTPUT_DIR_NOT_DIR, traceDirectory
                                                                                                              .toString());
        } else if (!traceDirectory.canWrite()) {
            throw new SinkInitializationException(IoMessageKeys.MSG_TRACE_OUTPUT_DIR_NOT_WRITEABLE,
                                                  traceDirectory.toString());
        }

        m_fileCount = countTraceFiles();
        // The separator length makes the byte estimate match what println really appends, for
        // example 2 on a system using carriage return and line feed.
        String lineBreak = System.getProperties().getProperty("line.separator");
        m_lineBreakSize = lineBreak.length();

        rotateFile();

    }

    /**
     * Terminate this sink, closing any underlying streams.
     */

    @Override
    public void terminate() {

        // close current trace stream
        if (m_currentWriter != null) {
            // Only the writer is closed; the live file keeps the plain prefix name and is not
            // renamed.
            m_currentWriter.close();
        }
    }

    /**
     * Delete the oldest file in the trace directory determined by time stamp.
     */
    private void deleteOldestFile() {
        File inputDirectory = new File(m_outputDir);
        String[] fileList = inputDirectory.list(new TraceFilter());
        if (fileList.length == 0) {
            return;
        }
        String oldestFileName = "";
        long oldestModTime = Long.MAX_VALUE;
        int prefixLength = m_fileNamePrefix.length() + 1;
        for (int i = 0; i < fileList.length; i++) {
            // Rotated names carry the millisecond time of creation, so the smallest number is the
            // oldest file regardless of modification time.
            long modTime = Long.valueOf(fileList[i].substring(prefixLength)).longValue();
            if (modTime < oldestModTime) {
                oldestModTime = modTime;
                oldestFileName = fileList[i];
            }
        }
        // If the file list is null because the directory cannot be read, the earlier length check
        // throws NullPointerException.
        File toBeDeleted = new File(inputDirectory, oldestFileName);
        toBeDeleted.delete();
    }

    /**
     * Counts the number of trace files in the managed trace directory.
     */
    private int countTraceFiles() {
        File inputDirectory = new File(m_outputDir);
        String[] fileList = inputDirectory.list(new TraceFilter());
        return fileList.length;
    }

    /**
     * Rotates trace files. The current trace file is closed and its name appended with a time stamp. A
     * new trace file is created and opened. When the maximum file count is reached the oldest trace file is
     * deleted.
     */
    private void rotateFile() {
        // The count includes the file about to be opened, so once it exceeds the maximum the
        // oldest rotated file is removed.
        m_fileCount += 1;

        if (m_fileCount > m_fileMaxNumber) {
            deleteOldestFile();
        }

        if (m_currentWriter != null) {
            m_currentWriter.close();
        }

        if (m_currentFile != null) {
            // The closed file is renamed with the time stamp taken when it was opened, not when it
            // was closed.
            String oldFileName = m_fileNamePrefix + "." + m_fileTimeStamp;
            File oldFile = new File(new File(m_outputDir), oldFileName);
            if (oldFile.exists()) {
                oldFile.delete(); // its an old file
            }
            m_currentFile.renameTo(oldFile);
        }

        // get time stamp for this file
        m_fileTimeStamp = String.valueOf(System.currentTimeMillis());
        // The live file always has the bare prefix name; a leftover one is kept under a rotated name.
        m_currentFile = new File(new File(m_outputDir), m_fileNamePrefix);
        if (m_currentFile.exists()) {
            m_currentFile.renameTo(new File(new File(m_outputDir), m_fileNamePrefix + "."
                                            + m_currentFile.lastModified()));
        }

        m_bytesWritten = 0;
        try {
            m_currentWriter = new PrintWriter(new FileWriter(m_currentFile));
        } catch (IOException ioe) {
            // Print some messages
            System.out.println("error creating new trace file " + ioe.getMessage());
        }
        // A short pause keeps the next rotation's millisecond stamp distinct, so rotated names
        // cannot collide.
        try {
            Thread.currentThread();
            // don't get duplicate time stamps
            Thread.sleep(2);
        } catch (java.lang.InterruptedException e) {

        }
    }

}
