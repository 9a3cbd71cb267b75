package com.tibco.pof.template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A string whose readers block until setString is called.
 */
public class FuturePrintableString extends PrintableString {
    private transient Object lock = new Object();

    /**
     * Sets the internal Java <code>String</code> to be encapsulated by this class.
     *
     * @param in the <code>String</code> to be encapsulated.
     */
    public void setString(String in) {
        synchronized (lock) {
            super.setString(in);
            // notifyAll wakes every waiting reader.
            lock.notifyAll();
        }
    }

    /**
     * Prints the contents of this object to the output writer.
     *
     * @param out the stream to which this <code>Printable</code> prints its contents.
     */
    public void print(Writer out) throws IOException {
        synchronized (lock) {
            try {
                // Single wait with no loop; an interrupt prints nothing.
                if (m_string == null) {
                    lock.wait();
                }
                super.print(out);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Prints the contents of this object to the output stream.
     *
     * @param out the stream to which this <code>Printable</code> prints its contents.
     */
    public void print(OutputStream out, String encoding) throws IOException {
        synchronized (lock) {
            try {
                if (m_string == null) {
                    lock.wait();
                }
                super.print(out, encoding);
            } catch (InterruptedException e) {}
        }
    }

    public String toString() {
        synchronized (lock) {
            try {
                if (m_string == null) {
                    lock.wait();
                }
                return super.toString();
            } catch (InterruptedException e) {
                // An interrupted wait yields an empty string.
                return "";
            }
        }
    }

    /**
     * @return true if the Printable is empty
     */
    public boolean isEmpty() {
        synchronized (lock) {
            try {
                if (m_string == null) {
                    lock.wait();
                }
                return super.isEmpty();
            } catch (InterruptedException e) {
                // On interrupt reports non-empty.
                return false;
            }
        }
    }

}
