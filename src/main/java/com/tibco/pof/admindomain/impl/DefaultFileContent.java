/*
 * Holds the bytes of a file entity and stores them in the domain under a content URI, built from
 * the entity's long URI plus the short name of its entity type. markForStorage registers a
 * placeholder DelayedInputStream with the domain. onStore then points that placeholder at the real
 * content, so the domain can read it only after that step. Content passed to setInputStream is
 * wrapped so that a CRC32 is computed as it is read, and the value is saved when the wrapper
 * closes. On a mutable entity, getInputStream buffers the bytes in memory so they can be reread.
 * doesContentEqual compares CRC32 values.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.admindomain.build.MutableFileContent;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityExporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class DefaultFileContent extends AbstractLogicalEntity
        implements MutableFileContent
{
    /**
     * {@inheritDoc}
     */
    public Class getEntityType()
    {
        // This type is also the source of the suffix in getContentURI.
        return FileContent.class;
    }

    public long getLength()
    {
        return mLength;
    }

    /**
     * Reads the given stream to its end and closes it, so the caller's stream is consumed. Equal
     * CRC32 values are treated as equal content.
     */
    public boolean doesContentEqual( InputStream inStream )
        throws IOException
    {
        // The buffer size affects only the read chunking, not the checksum.
        byte[] buffer = new byte[1024]; // any small buffer will do

        Checksum checkCRC = new CRC32();

        CheckedInputStream checkInStream =
            new CheckedInputStream( inStream, checkCRC );
        int in = 0;
        do
        {
            in = checkInStream.read( buffer, 0, buffer.length );
        }
        while( in != -1 );

        checkInStream.close();
        long inCRC = checkCRC.getValue();

        // clause to compare the checksum of the existing content stream
        // with the checksum of a new stream
        if( getChecksum() != 0 )
        {
            // A stored checksum of 0 is read as "not known", so the fallback below recomputes it
            // from the current content.
            return ( getChecksum() == inCRC );
        }
        else
        {
            Checksum modelCheckCRC = new CRC32();

            // Rereads the existing content through getInputStream, so on a mutable entity this
            // follows that method's rule about calls after onStore.
            InputStream stream = getInputStream(); // get existing content

            CheckedInputStream checkModelStream =
                new CheckedInputStream( stream, modelCheckCRC );

            int count = 0;
            do
            {
                count = checkModelStream.read( buffer, 0, buffer.length );
            }
            while( count != -1 );

            checkModelStream.close();
            return ( modelCheckCRC.getValue() == inCRC );
        }
    }

    /**
     * Passes reads through to a CheckedInputStream. On close it writes the running CRC32 back to
     * the owning content, so the saved checksum covers only the bytes read before close.
     */
    private class CheckedFilterInputStream
        extends FilterInputStream
    {
        DefaultFileContent mContent;
        Checksum mChecksum;

        CheckedFilterInputStream( InputStream in,
                                  DefaultFileContent content, Checksum checksum )
        {
            super( in );
            mContent = content;
            mChecksum = checksum;
        }

        public void close()
            throws IOException
        {
            super.close();
            mContent.setChecksum(mChecksum.getValue());
        }
    }

    public DefaultFileContent()
    {
    }

      public void onStore( Entity transaction )
        throws EntityInvalidSyntaxException, EntityLockedException
    {
        super.onStore( transaction );

        // When no stream was set on this entity, the content already stored in the domain is used.
        if( null == mInputStream )
            mInputStream = getDomain().getInputStream( getContentURI() );

        // mDelayedInputStream needs to be flushed to the real input stream
        mDelayedInputStream.useInputStream( mInputStream, new Long( mLength )
                                            .intValue() );

        // at this point, we can now read from the stream.
        mAfterOnStore = true;
    }

    public void onExport( EntityExporter exporter )
        throws IOException
    {
        super.onExport( exporter );
        exporter.export( getContentURI(), getInputStream() );
    }

    public String getContentURI()
    {
        // The content URI is the long URI without its scheme, then ".", then the short name of
        // getEntityType().
        return UriFactory.stripScheme( getLongURI() ) + "."
               + Strings.shortClassName( getEntityType() );
    }

    public void setChecksum( long checksum )
    {
        mChecksum = checksum;
    }

    public long getChecksum()
    {
        return mChecksum;
    }

    public void markForStorage()
    {
        // The placeholder is registered with the domain only once per instance, with a length of
        // 0. Later calls only mark the entity.
        if( null == mDelayedInputStream )
        {
            mDelayedInputStream = new DelayedInputStream();
            String fileContentURI = getContentURI();
            getMutableDomain().storeInputStream( fileContentURI,
                                                  mDelayedInputStream, 0 );
        }

        super.markForStorage();
    }

    public void markForDeletion()
    {
        // The stream is removed only if the domain has not already marked this URI for deletion.
        if( !getMutableDomain().isMarkedForDeletion( getContentURI() ) )
        {
            getMutableDomain().removeInputStream( getContentURI() );
        }

        super.markForDeletion();
    }

    public void onRemove( Entity transaction )
        throws EntityLockedException, EntityInvalidSyntaxException
    {
        super.onRemove( transaction );
        getMutableDomain().removeInputStream( getContentURI() );
    }

    public InputStream getInputStream()
        throws IOException
    {
        if( isMutable() )
        {
            // After onStore, the stream belongs to the domain's placeholder. Bytes that were not
            // cached before then can no longer be returned.
            if( mAfterOnStore && ( mContent == null ) )
            {
                throw new IOException(
                    "Cannot call getInputStream after committing the domain. "
                    + "Please call getInputStream at least once before "
                    + "committing the domain to load the InputStream contents into memory." );
            }
            if( mInputStream == null )
                mInputStream = getDomain().getInputStream( getContentURI() );
            if( mInputStream != null )
            {
                if( mContent == null )
                {
                    // Reads the whole stream into memory once and replaces it with a byte-array
                    // stream over the same bytes, so onStore later hands the cached copy to the
                    // domain. Each call returns a new stream positioned at the start.
                    mContent = ApplicationArchiveFactory.getBytes( mInputStream );
                    mInputStream = new ByteArrayInputStream( mContent );
                }
                return new ByteArrayInputStream( mContent );
            }
            else
            {
                return null;
            }
        }
        else
        {
            try
            {
                // An immutable entity always reads directly from the domain. An IOException cause
                // is unwrapped from EntityStoreException, and any other cause is rethrown as is.
                return getDomain().getInputStream( getContentURI() );
            }
            catch( EntityStoreException e )
            {
                if( e.getCause() instanceof IOException )
                    throw (IOException) e.getCause();
                else
                    throw e;
            }
        }
    }

    // This needs to return a stream that can be read from.
    // You can only get an InputStream when the domain is complete and is committed.
    protected transient DelayedInputStream mDelayedInputStream = null;

    // waits 20ms once if the entity hasn't been stored yet;
    // after onStore has been called, returns the value from the real InputStream
    private class DelayedInputStream
            extends InputStream
    {
        InputStream mStream = null;
        int mLength;

        public void useInputStream( InputStream stream, int length )
        {
            if( stream == null )
            {
                throw new IllegalArgumentException(
                    "Cannot specify null for stream: " + getContentURI() );
            }

            mStream = stream;
            mLength = length;
        }

        public int read()
            throws IOException
        {
            // Each call waits 20 ms while onStore has not run, then throws if it still has not.
            if( !mAfterOnStore )
            {
                try
                {
                    Thread.sleep(20);
                } catch (InterruptedException e){}
            }
            if( mAfterOnStore && ( mStream != null ) )
            {
                // this either returns data off the stream or throws an IOException
                return mStream.read();
            }
            else
            {
                throw new IOException(
                    "Cannot read from the stream until the onStore "
                    + "method is called for stream: " + getContentURI() );
            }
        }

        public int available()
            throws IOException
        {
            if (!mAfterOnStore)
            {
                try
                {
                    Thread.sleep(20);
                } catch (InterruptedException e){}
            }
            if( ( mAfterOnStore ) && ( mStream != null ) )
            {
                // A non-zero recorded length is returned unchanged on every call, so it reports
                // the full length rather than the bytes remaining. A length of 0 falls back to the
                // wrapped stream.
                if( mLength != 0 )
                {
                    // we already know the actual length
                    return mLength;
                }
                return mStream.available();
            }
            else
            {
                throw new IOException(
                    "Cannot read from the stream until the onStore "
                    + "method is called for stream: " + getContentURI() );
            }
        }

        public void close()
            throws IOException
        {
            if( mStream != null )
                mStream.close();
            super.close();
        }
    }

    // this tells us whether we've called the onStore operation
    protected transient boolean mAfterOnStore = false;

    public void setInputStream( InputStream inStream, long length )
    {
        // markForStorage runs before the mutability check, so the placeholder is registered even
        // when the check then throws.
        markForStorage();
        if( !isMutable() )
            throw new IllegalArgumentException(
                "Must call getMutableClone before altering entity: " + toStringInstance() );

        // setting a different inputstream should mean reset and recalculate the
        // checksum of the new content
        Checksum checkSum = new CRC32();
        // The chain is the caller's stream, then a CheckedInputStream that updates the CRC32, then
        // CheckedFilterInputStream, which saves the CRC32 on close.
        CheckedInputStream checkStream = new CheckedInputStream( inStream, checkSum );

        mInputStream = new CheckedFilterInputStream( checkStream, this, checkSum );

        mLength = length;

        // invalidate our internal cache
        mContent = null;
        mChecksum = 0;
    }

    public void setInputStream( InputStream inStream )
    {
        try
        {
            // The whole stream is read first, since available() may give less than its full size.
            byte[] data = ApplicationArchiveFactory.getBytes( inStream );
            inStream.close();
            setInputStream( new ByteArrayInputStream( data ), data.length );
        }
        catch ( IOException ioe )
        {
            // I/O failures are rethrown as the unchecked EntityStoreException.
            throw new EntityStoreException( getLogCategory(), ioe );
        }
    }

    protected transient InputStream mInputStream = null;

    // store the checksum for the file...
    protected long mChecksum = 0;

    /**
     * A value of 0 means the length is unknown, and the placeholder's available() then asks the
     * wrapped stream.
     */
    protected long mLength = 0;

    // an in memory cache of the content
    protected transient byte[] mContent = null;
}
