/*
 * Stand-in (stubs/) for the maker's unsynchronised byte buffer: a ByteArrayOutputStream whose
 * content can be read without a copy.
 */
package com.tibco.util;

import java.io.ByteArrayOutputStream;

public class SingleThreadedByteArrayOutputStream extends ByteArrayOutputStream {

    public SingleThreadedByteArrayOutputStream() {
        super();
    }

    public SingleThreadedByteArrayOutputStream(int size) {
        super(size);
    }

    /** The internal buffer itself; only the first getCount() bytes are valid. */
    public byte[] toByteArrayNoCopy() {
        return buf;
    }

    public int getCount() {
        return count;
    }
}
