/*
 * Holds a single Assoc tree as a GenericObject and converts it to and from a stream through a
 * NodesMapper that is created on first use and then kept. Loading peeks one byte so an empty
 * stream means no data, and otherwise maps the stream into the Assoc under the object's URI.
 * Writing first validates that data is present, then maps the Assoc back to the stream. Access to
 * the data goes through the base class's checkReadOperation and checkWriteOperation.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.mapper.NodesMapper;
import com.tibco.objectrepo.object.ShallowObjectProvider;
import com.tibco.objectrepo.tool.ObjAssoc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * Represents the data for ObjectRepo Nodes model
 */

public class RepoNodeObject extends GenericObject {

    /**
     * The parsed node tree; null before loading, after loading an empty stream, or after
     * setData(null).
     */
    protected Assoc m_data = null;

    /**
     * Created on first use by beginLoading, write or setData and kept afterwards.
     */
    private NodesMapper nodesMapper = null;


    public RepoNodeObject(String uri, boolean isValid) {
        super(uri, isValid);
    }

    protected Collection beginLoading(InputStream inputStream,
                                      Iterator propertyIter,
                                      ShallowObjectProvider shallowObjectProvider)
            throws ErrorCollectionException {
        // A null stream is an error, unlike an empty one, which is accepted below.
        if (inputStream == null) {
            throw new ErrorCollectionException(new NotAllowedException("Invalid input stream"));
        }
        // The pushback wrapper lets one byte be read to test for end of stream and then returned,
        // so the mapper still sees the whole input.
        PushbackInputStream in = new PushbackInputStream(inputStream);
        try {
            int first = in.read();
            // An empty stream clears any earlier data and loads nothing; a later write will then
            // fail validation.
            if (first == -1) {
                m_data = null;
                return null;
            }
            in.unread(first);
        } catch (Throwable t) {
            throw new ErrorCollectionException(t);
        }
        try {
            if (null == nodesMapper) {
                nodesMapper = new NodesMapper();
            }
            // Any failure in mapping, including runtime errors, is reported as an
            // ErrorCollectionException.
            this.m_data = nodesMapper.map(in, getURI(), null);
        } catch (Throwable t) {
            throw new ErrorCollectionException(t);
        }
        // No further objects to load are reported; the result is always null.
        return null;
    }

    protected void write(OutputStream outputStream)
            throws ErrorCollectionException {
        if (outputStream == null) {
            throw new ErrorCollectionException(new NotAllowedException("Invalid output stream"));
        }
        // Validation runs before the mapper is used, so an object without data fails without
        // writing any bytes.
        validate();
        try {
            if (null == nodesMapper) {
                nodesMapper = new NodesMapper();
            }
            nodesMapper.map(getData(), outputStream, null);
            // Flushed so mapped output reaches the caller's stream before returning.
            outputStream.flush();
        } catch (Throwable t) {
            throw new ErrorCollectionException(t);
        }
    }


    public void validate() throws ErrorCollectionException {
        try {
            // getData may throw NotAllowedException from its read check; it is wrapped the same
            // way as a missing-data failure.
            if (getData() == null) {
                throw new ErrorCollectionException(new NotAllowedException("Assoc data is null"));
            }
        } catch (NotAllowedException e) {
            throw new ErrorCollectionException(e);
        }
    }

    public Assoc getData() throws NotAllowedException {
        // The base class's read check runs first and may throw NotAllowedException.
        checkReadOperation();

        return m_data;
    }

    public void setData(Assoc data) throws NotAllowedException {
        // The base class's write check runs before anything is changed.
        checkWriteOperation();

        /* If data is a plain Assoc (or an unnamed ObjAssoc) wrap it in a named ObjAssoc,
           otherwise store a clone of it.
        */
        Assoc newData = null;
        if (null == nodesMapper) {
            nodesMapper = new NodesMapper();
        }
        if (null != data) {
            // A plain Assoc is wrapped in an ObjAssoc named _ASSOC_, which requires the object to
            // have a URI.
            if (!(data instanceof ObjAssoc)) {
                if (null == getURI()) {
                    throw new NotAllowedException("Given assoc has no associated Global Name");
                }
                newData = new ObjAssoc(new GlobalName("_ASSOC_"), data);
            } else {
                try {
                    // An unnamed ObjAssoc is wrapped the same way when the object has a URI; a
                    // named one, or an unnamed one on an object without a URI, is stored as its
                    // clone.
                    if (((ObjAssoc) data).getName() == null && getURI() != null) {
                        newData = new ObjAssoc(new GlobalName("_ASSOC_"), data);
                    } else {
                        newData = (Assoc) data.clone();
                    }
                } catch (CloneNotSupportedException exp) {
                    throw new NotAllowedException("Can not clone assoc");
                }
            }
        }
        // Passing null clears the data, after which getData returns null and validate fails.
        m_data = newData;
    }

}
