/*
 * Wraps a String as Printable content and encodes it to bytes for stream output, caching the bytes
 * from the first encoding used.
 */
package com.tibco.pof.template;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

public class PrintableString implements Printable {
    transient String m_string = null;

    private volatile transient byte[] cachedBytes = null;
    private transient String cachedEncoding = null;

    private static transient String defaultEncoding = null;

    static {
        // Reads the platform default charset name through an InputStreamReader over a one-byte
        // stream. PrintableByteArray also uses this value as its default encoding.
        defaultEncoding = (new InputStreamReader(new ByteArrayInputStream(new byte[1]))).getEncoding();
    }

    public static String getDefaultEncoding() {
        return defaultEncoding;
    }

    protected PrintableString() {}

    public PrintableString(String str) {
        super();
        setString(str);
    }

    protected void setString(String in) {
        m_string = in;
    }

    public void print(Writer out) throws IOException {
        if ((m_string!=null)&&(m_string.length()>0)) {
            out.write(m_string);
        }
    }

    public void print(OutputStream out) throws IOException {
        print(out, null);
    }

    /**
     * The first call made while a string is set fixes cachedEncoding. Later calls in that encoding
     * reuse the cached bytes, and any other encoding encodes the string again on each call. A null
     * encoding means the platform default.
     */
    public void print(OutputStream out, String encoding) throws IOException {
        if (encoding==null) {
            encoding = defaultEncoding;
        }

        if (cachedBytes==null) {
            if (m_string!=null) {
                cachedEncoding = encoding;
                cachedBytes = m_string.getBytes(encoding);
            }
        }

        if (encoding.equals(cachedEncoding)) {
            if ((cachedBytes!=null)&&(cachedBytes.length>0)) {
                out.write(cachedBytes);
            }
        } else {
            if (m_string!=null) {
                out.write(m_string.getBytes(encoding));
            }
        }
    }

    public boolean requiresWriter() {
        return false;
    }

    public boolean isEmpty() {
        return ((m_string==null)||(m_string.length()==0));
    }

    /**
     * Returns null when no string has been set.
     */
    public String toString() {
        return m_string;
    }

}
