package com.tibco.pof.template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A byte array whose readers block until a setter supplies bytes.
 */
public class FuturePrintableByteArray extends PrintableByteArray {
    private transient Object lock = new Object();

    /**
     * Sets the byte array to be encapsulated by this class and wakes a waiting reader.
     *
     * @param in the byte array to be encapsulated.
     */
    public void setByteArray(byte in[]) {
        synchronized (lock) {
            super.setByteArray(in);
            // notifyAll wakes every reader blocked at the same time.
            lock.notifyAll();
        }
    }
    
    /**
     * Sets the byte array and its encoding and wakes a waiting reader.
     *
     * @param in the byte array to be encapsulated.
     */
    public void setByteArray(byte in[], String encoding) {
        synchronized (lock) {
            super.setByteArray(in, encoding);
            lock.notifyAll();
        }
    }

    /**
     * Sets a range of the byte array and its encoding and wakes a waiting reader.
     *
     * @param in the byte array to be encapsulated.
     */
    public void setByteArray(byte in[], int offset, int length, String encoding) {
        synchronized (lock) {
            super.setByteArray(in, offset, length, encoding);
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
                // Waits once without a loop; a spurious wakeup prints whatever is set, possibly
                // nothing.
                if (m_bytes == null) {
                    lock.wait();
                }
                // An interrupt returns silently and prints nothing.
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
                if (m_bytes == null) {
                    lock.wait();
                }
                super.print(out, encoding);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * @return true if the Printable is empty
     */
    public boolean isEmpty() {
        synchronized (lock) {
            try {
                if (m_bytes == null) {
                    lock.wait();
                }
                return super.isEmpty();
            } catch (InterruptedException e) {
                // On interrupt reports non-empty without knowing the content.
                return false;
            }
        }
    }

}
