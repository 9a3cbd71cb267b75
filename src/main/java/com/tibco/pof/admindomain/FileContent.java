package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface encapsulates the content of a file.
 */
public interface FileContent extends Entity
{
	/**
	 * Returns the name of the file.
	 */
	@Override
	public String getName();
		
	/**
	 * Does the content equal the content of the incoming InputStream.
	 */
	public boolean doesContentEqual(InputStream inputStream) throws IOException;
	
	/**
	 * Returns an input stream that has readable data.
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Returns the checksum of the data as a long
	 */
	public long getChecksum();
	
	/**
	 * Returns the length of the data
	 */
	public long getLength();
}
