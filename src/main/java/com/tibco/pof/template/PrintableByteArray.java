/*
 * Wraps a byte range together with its character encoding, so it can be written as raw bytes or as
 * decoded text. The encoding defaults to the platform default taken from PrintableString. Decoding
 * to text happens only when the content is first printed to a Writer.
 */
package com.tibco.pof.template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class PrintableByteArray implements Printable {
    byte m_bytes[] = null;
    int m_offset, m_length;
    String m_string = null;

    String m_encoding = PrintableString.getDefaultEncoding();

    protected PrintableByteArray() {}

    public PrintableByteArray(byte bytes[]) {
        super();
        setByteArray(bytes);
    }

    public PrintableByteArray(byte bytes[], String encoding) {
        super();
        setByteArray(bytes, encoding);
    }

    /**
     * Covers the whole array, and a null array gives length 0. The current encoding is kept.
     */
    protected void setByteArray(byte in[]) {
        m_bytes = in;
        m_offset = 0;
        m_string = null;
        if (m_bytes!=null) {
            m_length = m_bytes.length;
        } else {
            m_length = 0;
        }
    }

    public void setByteArray(byte in[], String encoding) {
        setByteArray(in);
        if (encoding!=null) {
            m_encoding = encoding;
        }
    }

    protected PrintableByteArray(byte bytes[], int offsetWithinBytes, int length, String encoding) {
        super();
        setByteArray(bytes, offsetWithinBytes, length, encoding);
    }

    /**
     * Checks the offset and length before storing them. The test offset > in.length - length is
     * the overflow-free form of offset + length > in.length. For example, a 10-byte array with
     * offset 8 and length 3 fails, since 8 > 7. A null encoding keeps the current one.
     */
    protected void setByteArray(byte in[], int offset, int length, String encoding) {
        if (length<0) {
            throw new IndexOutOfBoundsException("length must be >= 0");
        }
        if (offset<0) {
            throw new IndexOutOfBoundsException("offset must be >= 0");
        }
        if (in==null) {
            throw new IndexOutOfBoundsException(""+offset+""+length);
        }
        if (offset>in.length-length) {
            throw new IndexOutOfBoundsException(""+offset+""+length);
        }
        m_bytes = in;
        m_offset = offset;
        m_length = length;
        m_string = null;
        if (encoding!=null) {
            m_encoding = encoding;
        }
    }

    public void print(Writer out) throws IOException {
        if (m_string==null) {
            if (m_bytes!=null) {
                // Decoding happens once per setter call; each setter clears this cache.
                m_string = new String(m_bytes, m_offset, m_length, m_encoding);
            }
        }
        if ((m_string!=null)&&(m_string.length()>0)) {
            out.write(m_string);
        }
    }

    public void print(OutputStream out) throws IOException {
        print(out, null);
    }

    /**
     * When the target encoding matches the stored one, the bytes are copied unchanged. Otherwise
     * they are decoded with the stored encoding and encoded again in the target one. A null target
     * means the platform default.
     */
    public void print(OutputStream out, String encoding) throws IOException {
        if (encoding==null) {
            encoding = PrintableString.getDefaultEncoding();
        }

        if (encoding.equals(m_encoding)) {
            if ((m_bytes!=null)&&(m_bytes.length>0)) {
                out.write(m_bytes, m_offset, m_length);
            }
        } else {
            byte[] bytes = (new String(m_bytes, m_offset, m_length, m_encoding)).getBytes(encoding);
            out.write(bytes);
        }
    }

    public boolean requiresWriter() {
        return false;
    }

    /**
     * Tests the whole backing array, not the stored range, so a 10-byte array with length 0 still
     * counts as non-empty.
     */
    public boolean isEmpty() {
        return ((m_bytes==null)||(m_bytes.length==0));
    }

}
