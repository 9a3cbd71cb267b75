package com.tibco.pof.entitystore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that discards its data and only counts the bytes written.
 */
public class CountingOutputStream extends OutputStream
{
	/**
	 * Counts bytes only; the total wraps negative after 2^31 - 1 bytes.
	 */
	int mSize = 0;
	@Override
	public void write(int b) throws IOException
	{
        // Bulk writes also come through here one byte at a time through OutputStream's default
        // methods.
        mSize++;
	}
	
	public int size()
	{
		return mSize;
	} 
	
    

}
