/*
 * Holds who locked a repository instance and when, and saves or restores that record as a small
 * binary lock file. toStream writes the six MAGIC_NUMBER bytes, then the instance name and locker
 * as length-prefixed UTF-8 strings, then the lock time as eight big-endian bytes. fromStream reads
 * the same fields back in the same order and rejects a file whose leading bytes differ from
 * MAGIC_NUMBER. Lock time is in milliseconds since the epoch and defaults to the moment of
 * construction.
 */
package com.tibco.infra.repository;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Object representing the one who locks an Instance
 */
public final class InstanceLockInfo 
{
    public static final int NORMAL = 1;
    public static final int REACQUIRE = 2;
    public static final int STEAL = 3;
    
    /**
     * Constructor
     */
    public InstanceLockInfo()
    {
	// Name and locker start null; toStream writes them as "unknown".
	mLocker = null;
	mLockTime = System.currentTimeMillis();
	mInstanceName = null;
    }

    /**
     * Constructor
     * 
     * @param instanceName
     * @param locker
     */
    public InstanceLockInfo(
	    String instanceName,
	    String locker)
    {
	mInstanceName = instanceName;
	mLocker = locker;
	mLockTime = System.currentTimeMillis();
    }

    /**
     * Constructor
     * 
     * @param instanceName
     * @param locker
     * @param lockTime
     */
    public InstanceLockInfo(
	    String instanceName,
	    String locker,
	    long lockTime)
    {
	mInstanceName = instanceName;
	mLocker = locker;
	mLockTime = lockTime;
    }

    /**
     * String representation of the lock information
     */
    public String toString()
    {
	return "{Instance lock " +
	    "instance=" + mInstanceName +
	    " owner=" + mLocker +
	    " lockTime=" + mLockTime +
	    ", or " + new Date(mLockTime) + "}";
    }

    /**
     * Returns the instance name
     * 
     * @return
     */
    public String getInstanceName()
    {
	return mInstanceName;
    }

    /**
     * Returns the locker name
     * 
     * @return
     */
    public String getLocker()
    {
	return mLocker;
    }

    /**
     * Returns the lock time
     * 
     * @return
     */
    public long getLockTime()
    {
	return mLockTime;
    }

    /**
     * Set locker name
     */
    public void setLocker(String locker)
    {
	mLocker = locker;
    }

    /**
     * Set lock time
     */
    public void setLockTime(long lockTime)
    {
	mLockTime = lockTime;
    }

    /**
     * Reads lock information from file
     * 
     * @param path
     * @return the lock information
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static InstanceLockInfo fromStream(String path)
    throws IOException, FileNotFoundException {
	// The file is opened outside the try, so if opening fails nothing needs closing.
	FileInputStream in = new FileInputStream(path);
	String instanceName;
	String locker;
	long lockTime;
	try {
	    byte[] buf = new byte[6];
	    int c;
	    // A negative result means the file was empty; otherwise each of the six bytes must equal
	    // MAGIC_NUMBER.
	    if (in.read(buf) < 0) {
		throw new IOException("Missing instance lock file magic number");
	    }
	    for (int i = 0; i < buf.length; ++i) {
		if (buf[i] != MAGIC_NUMBER[i]) {
		    throw new IOException("Bad instance lock file magic number");
		}
	    }
	    // Fields must be read in exactly the order toStream writes them.
	    instanceName = readString(in);
	    locker = readString(in);
	    lockTime = 0;
	    for (int i = 0; i < 8; ++i) {
		c = in.read();
		if (c < 0) {
		    throw new IOException("Malformed instance lock file");
		}
		// Each byte is shifted in from the right, most significant first; for example, bytes
		// 0,0,0,0,0,0,1,0 give 256.
		lockTime = (lockTime << 8) | c;
	    }

	} catch (IOException e) {
	    // The stream is closed on any read error before the exception is passed on to the caller.
	    in.close();
	    throw e;
	}
	in.close();
	return new InstanceLockInfo(instanceName, locker, lockTime);
    }

    /**
     * Writes lock information to file
     * 
     * @param path
     * @throws IOException
     * @throws FileNotFoundException
     */
    public void toStream(String path)
    throws IOException, FileNotFoundException {
	FileOutputStream out = new FileOutputStream(path);
	// Null fields are replaced so that writeString never receives null.
	String locker = "unknown";
	if (mLocker != null) locker = mLocker; 
	String instanceName = "unknown";
	if (mInstanceName != null) instanceName = mInstanceName; 
	try {
	    out.write(MAGIC_NUMBER);
	    writeString(out, instanceName);
	    writeString(out, locker);
	    // The most significant byte goes first to match fromStream; write keeps only the low eight
	    // bits of each int.
	    out.write((int) (mLockTime >> 56));
	    out.write((int) (mLockTime >> 48) & 0xff);
	    out.write((int) (mLockTime >> 40) & 0xff);
	    out.write((int) (mLockTime >> 32) & 0xff);
	    out.write((int) (mLockTime >> 24) & 0xff);
	    out.write((int) (mLockTime >> 16) & 0xff);
	    out.write((int) (mLockTime >> 8) & 0xff);
	    out.write((int) (mLockTime) & 0xff);
	} catch (IOException e) {
	    out.close();
	    throw e;
	}
	out.close();
    }

    /**
     * Reads a four-byte big-endian length, then that many bytes, and decodes them as UTF-8.
     */
    private static String readString(FileInputStream in) throws IOException {
	int len = 0;
	for (int i = 0; i < 4; ++i) {
	    int c = in.read();
	    if (c < 0) {
		throw new IOException("Malformed instance lock file");
	    }
	    // For example, length bytes 0,0,1,4 give (1 << 8) | 4 = 260.
	    len = (len << 8) | c;
	}
	// The length is checked before allocating, so a corrupt length field cannot force a huge
	// buffer.
	if (len > MAX_STRING_LEN) {
	    throw new IOException("Malformed instance lock file");
	}
	byte[] buf = new byte[len];
	if (in.read(buf) < 0) {
	    throw new IOException("Malformed instance lock file");
	}
	return new String(buf, "UTF-8");
    }

    private static void writeString(FileOutputStream out, String str)
    throws IOException {
	// The length counts UTF-8 bytes, not chars; for example, "é" is written as length 2.
	int len = str.getBytes("UTF-8").length;
	out.write((byte) (len >> 24));
	out.write((byte) (len >> 16) & 0xff);
	out.write((byte) (len >> 8) & 0xff);
	out.write((byte) (len) & 0xff);
	out.write(str.getBytes("UTF-8"));
    }

    // instance lock file magic number
    final static byte[] MAGIC_NUMBER =
    {
	    10, 11, 12, 13, 14, 15
    };

    /**
     * These fields are package-private, so other classes in the package can read them directly.
     */
    String mInstanceName;
    String mLocker;
    long mLockTime;

    // max string length in a instance lock file. To prevent out of memory.
    static int MAX_STRING_LEN = 10000;

}
