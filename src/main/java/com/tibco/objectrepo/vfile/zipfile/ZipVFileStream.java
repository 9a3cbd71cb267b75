/*
 * Presents one zip archive entry as a VFileStream. Content reads (input stream, size and
 * modification time) come from the ZipFile entry until the replaced flag is set. update and delete
 * set that flag and forward to the delegate, after which those reads come from the delegate too.
 * Names, URIs, properties, state flags, parent, factory, move and rename always go to the
 * delegate, whatever the flag says.
 */
package com.tibco.objectrepo.vfile.zipfile;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.xml.data.primitive.ExpandedName;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A VFileStream backed by an entry of a zip file. Once the stream is updated or
 * deleted, all content operations go to the delegate stream instead.
 */
class ZipVFileStream implements VFileStream {
    private ZipEntry zipEntry;
    private VFileStream delegate;
    private ZipFile zipFile;
    /**
     * Starts false and is never set back here, so after the first update or delete the zip entry
     * is no longer read.
     */
    private boolean replaced = false;

    ZipVFileStream(VFileStream delegate, ZipEntry zipEntry, ZipFile zipFile) {
        this.delegate = delegate;
        this.zipEntry = zipEntry;
        this.zipFile = zipFile;
    }

    /**
     * Each call before replacement opens a fresh stream on the entry, and the caller must close
     * it.
     */
    public InputStream getInputStream() throws ObjectRepoException {
        if (replaced) {
            return delegate.getInputStream();
        } else {
            try {
                return zipFile.getInputStream(zipEntry);
            } catch (IOException e) {
                // Wraps the IOException with the entry name so the caller sees an
                // ObjectRepoException, and the IOException is kept as the cause.
                throw new OperationFailedException("Error retrieving stream "
                                + zipEntry.getName() + " from zipfile", "", e);
            }
        }
    }

    public long getSize() throws ObjectRepoException {
        if (replaced) {
            return delegate.getSize();
        } else {
            // ZipEntry reports -1 when the archive did not record the uncompressed size.
            return zipEntry.getSize();
        }
    }

    public void update(InputStream source) throws ObjectRepoException {
        // The flag is set before delegating, so if delegate.update throws, later reads still go to
        // the delegate and not back to the zip entry.
        replaced = true;
        delegate.update(source);
    }

    /**
     * @see com.tibco.objectrepo.vfile.VFileStream#getModificationTime()
     */
    public long getModificationTime() {
        if (replaced) {
            return delegate.getModificationTime();
        } else {
            // ZipEntry reports -1 when the archive holds no time for the entry.
            return zipEntry.getTime();
        }
    }

    /**
     * @see com.tibco.objectrepo.vfile.VFileStream#setModificationTime(long)
     */
    public void setModificationTime(long modificationTime)
                throws ObjectRepoException {
        // Leaves replaced unchanged, so getModificationTime keeps reading the zip entry's time
        // until update or delete is called.
        delegate.setModificationTime(modificationTime);
    }

    public void delete() {
        // Like update, this sets the flag first so that size, time and stream reads stop using the
        // zip entry.
        replaced = true;
        delegate.delete();
    }

    public String getType() {
        return delegate.getType();
    }

    public Iterator getAllProperties() {
        return delegate.getAllProperties();
    }

    public VFileFactory getFactory() {
        return delegate.getFactory();
    }

    public String getFullURI() {
        return delegate.getFullURI();
    }

    public String getName() {
        return delegate.getName();
    }

    public VFileDirectory getParent() throws ObjectRepoException {
        return delegate.getParent();
    }

    public Object getProperty(ExpandedName name) {
        return delegate.getProperty(name);
    }

    public Set getPropertyNames() {
        return delegate.getPropertyNames();
    }

    public String getURI() {
        return delegate.getURI();
    }

    public boolean isDeleted() {
        return delegate.isDeleted();
    }

    public boolean isDirty() {
        return delegate.isDirty();
    }

    public boolean isNew() {
        return delegate.isNew();
    }

    public boolean isValid() {
        return delegate.isValid();
    }

    public boolean isWritable() {
        return delegate.isWritable();
    }

    public void moveTo(String destURI, boolean copy)
                throws ObjectRepoException {
        delegate.moveTo(destURI, copy);
    }

    public void refresh() {
        delegate.refresh();
    }

    public Object removeProperty(ExpandedName name) {
        return delegate.removeProperty(name);
    }

    public void renameTo(String newName) throws ObjectRepoException {
        delegate.renameTo(newName);
    }

    public Object setProperty(ExpandedName name, Object value) {
        return delegate.setProperty(name, value);
    }
}
