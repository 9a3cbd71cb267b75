package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.object.ShallowObjectProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds its content as one raw byte array, read whole from the load stream and written back
 * unchanged.
 */
public class BinaryObject extends GenericObject {
    private byte[] data = null;

    public BinaryObject(String uri, boolean writable) {
        super(uri, writable);
    }

    /**
     * Reads the stream to its end into memory; there are never dependent objects, so null is
     * returned.
     */
    protected Collection beginLoading(InputStream stream, Iterator extProps,
                                      ShallowObjectProvider provider)
            throws ErrorCollectionException {
        // Read the data from the given input stream
        if (stream == null) {
            throw new ErrorCollectionException(
                    new NotAllowedException("Invalid input stream"));
        }
        try {
            int lenBuffer = 4*1024;
            ByteArrayOutputStream os = new ByteArrayOutputStream(lenBuffer);
            byte[] buffer = new byte[lenBuffer];
            int lenReaden = 0;
            int lenOffset = 0;
            // read returns -1 only at end of stream; a count of 0 is written as nothing and the
            // loop goes on.
            while ((lenReaden = stream.read(buffer)) >= 0) {
                // The offset stays 0 because each read fills the buffer from its start.
                os.write(buffer, lenOffset, lenReaden);
            }
            data = os.toByteArray();
            return null;
        } catch (Throwable ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    protected void write(OutputStream output) throws ErrorCollectionException {
        if (output == null) {
            throw new ErrorCollectionException(
                    new NotAllowedException("Invalid output stream"));
        }
        // Validating first means a null payload is rejected before anything reaches the output.
        validate();
        try {
            output.write(getData());
            output.flush();
        } catch (Throwable ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void validate() throws ErrorCollectionException {
        try {
            // An empty array passes; only null is rejected.
            if (getData() == null) {
                throw new ErrorCollectionException(
                        new NotAllowedException("binary data is null"));
            }
        } catch (NotAllowedException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * Returns a byte array of data for this object.
     * @return a byte array of data for this object.
     * @throws NotAllowedException is thrown if this operation is not allowed.
     */
    public byte[] getData() throws NotAllowedException {
        checkReadOperation();
        return data;
    }

    /**
     * Updates the data for this object.
     * @param data a byte array of data.
     * @throws NotAllowedException is thrown if this operation is not allowed.
     */
    public void setData(byte[] data) throws NotAllowedException {
        checkWriteOperation();
        byte[] newData = null;
        if (data != null) {
            int len = data.length;
            newData = new byte[len];
            System.arraycopy(data, 0, newData, 0, len);
        }
        this.data = newData;
    }

}
