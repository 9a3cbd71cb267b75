package com.tibco.objectrepo.vfile.memfile;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.util.ByteArray;
import com.tibco.objectrepo.vfile.VFileStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A memory based implementation of a VFileStream. All operations are done in memory.
 */
public class MemVFileStream extends MemVFile implements VFileStream {

    /**
     * constructor
     */
    public MemVFileStream(MemVFileFactory factory, MemVFileDirectory parent, String name, String type) {
        // The type is stored as given and returned by getType.
        super(factory,parent,name,type);
    }

    /**
     * Returns the InputStream that contains the data of this file, or null if there is no data.
     * @return   java.io.InputStream
     */
    public InputStream getInputStream() throws ObjectRepoException {
        if ( null == data ) {
        	return null;
        }
		// Each call returns a new stream over the same byte array, so readers do not share a
		// position.
		return new ByteArrayInputStream(data);
    }

    public void refresh() {
        // The memory is the file's only source, so there is nothing to reload and the content is
        // kept.
    }
    
    /**
     * Replaces the data of the file with everything read from the given InputStream.
     * Read errors are ignored and the data read so far is kept.
     * @param inputIS IN the InputStream
     */
    public void update(InputStream inputIS) throws ObjectRepoException {
        ByteArray byteArray = new ByteArray();
        try {
			byte[] buffer = new byte[LEN];
			int numberRead = 0;
			// Reads until the stream returns -1; reads that return 0 bytes are skipped.
			while (numberRead>=0) {
			    numberRead = inputIS.read(buffer,0,LEN);
			    if (numberRead>0) {
			        byteArray.add(buffer, numberRead);
			    }
			}
			buffer = null;
        } catch (Exception e) {
        }
        // The data is replaced even when nothing was read.
        data = byteArray.getValue(); 
    }

    /**
     * Returns the total number of bytes held in memory for the VFile.
     * @return long how many bytes long.
     */
    public long getSize() throws ObjectRepoException {
        return data==null ? 0 : data.length;
    }

    /**
     * returns the  string content type for the VFile.
     */
    public String getType() {
       return type;
    }
    
    
    public void delete() {
    	super.delete();
    	data = null;
    }

    
    public String getStr() {
        if ( null == data ) {
        	return null;
        }
		// Decodes with the platform default charset, so the result depends on the JVM settings.
		return new String(data);
    }

    public static String getStr(byte[] bytes) {
        if ( null != bytes ) {
        	return new String( bytes );
        }
        return null;
    }
    
    
    /**
     * Buffer size for input streams.
     */
	protected int LEN = 8192;
    protected byte[] data;


}
