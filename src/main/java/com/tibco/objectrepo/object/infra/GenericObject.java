package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.object.ExtendedProperty;
import com.tibco.objectrepo.object.GID;
import com.tibco.objectrepo.object.ProjectMgmtInterface;
import com.tibco.objectrepo.object.ShallowObjectProvider;
import com.tibco.objectrepo.object.SubstitutionVariableAccessor;
import com.tibco.objectrepo.object.TrackedProvider;
import com.tibco.objectrepo.object.TrackedSupport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * Contains functionality common to all objects.
 */
public abstract class GenericObject implements TrackedSupport, GID {
    /**
     * Kept only until a tracked provider is set; after that the provider supplies the URI.
     */
    private String uri;
    private String gid;
    private boolean writable;
    private boolean valid;
    private TrackedProvider trackedProvider = null;

    /**
     * Constructor
     *
     * @param uri is the inital uri for this object. This is used to avoid
     *            extra lookup operations when loading objects. The uri
     *            can be thought of as the absolute path from the
     *            file system root directory to the theRef object. It is not
     *            a relative in the sense that the provider could be
     *            rooted at some arbitry point.
     * @param writable true is the object cab be modified. Otherwise, false.
     */
    public GenericObject(String uri, boolean writable) {
        // setIsValid is called so a subclass override of it also runs at construction.
        this.uri = uri;
        this.writable = writable;
        setIsValid(true);
    }

    /*
    * Initiate process of persisting this node.
    *
    * @throws ObjectRepoException thrown if save ability
    * has not been established.
    */
    public void save() throws ObjectRepoException    {
        checkWriteOperation();
        // Checked after the write check, so a read-only object fails on writability first.
        if (trackedProvider == null) {
            throw new NotAllowedException(
                    "Can not find the associated ObjectProvider object");
        }
        trackedProvider.setObject(getURI(), this);
    }

    /**
     * The URL that identifies this object insofar as the associated
     * provider is concerned which was passed in the constructor. It is
     * not fully qualified with the provider's repositary or username
     * information. It consists of a root directory that does not reflect
     * the the loaded repositary and project id
     *
     * @return the URI to this object.
     */
    public String getURI() {
        // With a provider set, the provider's URI for this object is used; the constructor URI was
        // cleared.
        if (getTrackedProvider() == null) {
            return uri;
        } else {
            return getTrackedProvider().getUriForObject(this);
        }
    }

    /**
     * Returns null unless the URI is non-null and the provider is a ProjectMgmtInterface.
     */
    protected String getRelativeURI() {
        String resultURI = null;
        if ((null != getURI()) &&
            (null != trackedProvider) &&
            (trackedProvider instanceof ProjectMgmtInterface)) {
            String projectFolderURI = null;
            try {
                projectFolderURI =
                        ((ProjectMgmtInterface)trackedProvider).
                        getVFileFactoryForURI(getURI()).getURI();
            } catch (NotAllowedException ex) {
            }
            if (null != projectFolderURI && (
                    !(projectFolderURI.equals("")))) {
                if (getURI().startsWith(projectFolderURI)) {
                    // Keeps the folder's last character: folder "/p/" on "/p/a/b" gives "/a/b".
                    resultURI = getURI().substring(projectFolderURI.length() -
                                                   1);
                } else {
                    resultURI = getURI();
                }
            } else {
                resultURI = getURI();
            }
        }
        return resultURI;
    }

    /**
     * Finalize the object before it is deleted from the JVM heap
     */
    public void finalize() {
        // Flushes this object's state out to the provider when it is collected.
        if (null != trackedProvider) {
            trackedProvider.flush(this);
        }
    }

    /**
     * Initiate process of deleting this object from the repositary.
     * The object is is marked as deleted in the repositary and when
     * the changes are committed, the object is removed.
     *
     * @throws ObjectRepoException thrown if deletion is not allowed.
     */
    public void delete() throws ObjectRepoException    {
        checkWriteOperation();
        // Unlike save, a null provider here ends in a NullPointerException, not
        // NotAllowedException.
        trackedProvider.deleteObject(getURI());
    }

    /**
     * Issue the request to reload the object during an edit session.
     *
     * @throws ErrorCollectionException is thrown if the object cannot be
     *                                  loaded.
     * @throws ObjectRepoException      is thrown if the operation cannot be
     *                                  performed.
     */
    public void reload() throws ErrorCollectionException, ObjectRepoException {
        checkReadOperation();
        // Needs a tracked provider; a null one ends in a NullPointerException.
        trackedProvider.refresh(getURI());
    }

    /**
     * Get the global id.
     *
     * @return the global if or null if one is not present.
     */
    public String getGID() {
        return gid;
    }

    /**
     * Return true if gid matches this object's GID
     *
     * @param gid the global id to match
     * @return true if the gid matches this object's GID
     */
    public boolean matchesGID(String gid) {
        // The reference test catches both null and the same instance; otherwise equals decides,
        // and null against non-null does not match.
        if (this.gid != gid) {
            if ((this.gid == null) || (!this.gid.equals(gid))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set the global id.
     *
     * @param gid is the global id to set into this object.
     */
    protected void setGID(String gid) {
        this.gid = gid;
    }

    /**
     * Checks if this object can be modified or not.
     *
     * @return a boolean value to define if this object can be modified or not.
     *         <code>true</code> is returned if this object can be modified,
     *         <code>false</code> is returned otherwise.
     */
    public boolean isWritable() {
        // An invalid object is never writable, whatever the flag.
        return isValid() && writable;
    }

    /**
     * Checks if this object is valid or not.
     *
     * @return a boolean value to define if this object is valid or not.
     *         <code>true</code> is returned if this object is valid,
     *         <code>false</code> is returned otherwise.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Sets if this object is valid or not.
     * @param v is true to set the validity; otherwise,
     * false.
     */
    protected void setIsValid(boolean v) {
        valid = v;
    }

    /**
     * Return an array of extended properties.
     *
     * @return an array of extended properties.
     */
    protected ExtendedProperty[] getProperties() {
        // Null means no extended properties.
        return null;
    }

    /**
     * This method is called on initial load of data. The data is
     * parsed from the supplied InputStream which is positioned at the
     * begining of the data.
     * <p>
     * The method may return an
     * Collection containing GenericObjects that are required as
     * dependencies. The caller of this method, will use this
     * as a list of dependent objects that must also be updated when
     * this object is replaced.
     * </p>
     * <p>
     * If there no dependent objects, null or a empty collection
     * must be returned in order to speed up processing.
     * </p>
     *
     * @param stream is the input stream for this object.
     * @param extProps is an iterator of extended properties.
     * @param objectProvider is the object provider for this object.
     * @return a collection of dependent objects.
     * @throws ErrorCollectionException is thrown if this object
     *                                  cannot be loaded.
     */
    abstract protected Collection beginLoading(InputStream stream,
                                               Iterator extProps,
                                               ShallowObjectProvider
                                               objectProvider) throws
            ErrorCollectionException;

    /**
     * This optional method is called after all 'dependent' objects
     * are returned and that these objects have been loaded. If
     * additional loading needs to be done, override this method.
     * The stream is presumed to be open and its position is not
     * valid when this method is called.
     *
     * @param stream is the input stream for this object.
     * @param extProps is an iterator of extended properties.
     * @param accessor is the substitution variable accessor for this object.
     * @throws ErrorCollectionException is thrown if this object
     *                                  cannot be loaded.
     */
    protected void finishLoading(InputStream stream,
                                 Iterator extProps,
                                 SubstitutionVariableAccessor accessor) throws
            ErrorCollectionException {
    }

    /**
     * This method is called to reload data. The data is parsed from
     * the supplied InputStream which is positioned at the
     * begining of the data.
     *
     * @param stream is the input stream for this object.
     * @param extProps is an iterator of extended properties
     *                                associated with this objects or null
     *                                if one is not present.
     * @param objectProvider is the object provider for this object
     * @throws ErrorCollectionException is thrown if this object
     *                                  cannot be loaded.
     */
    protected void beginReloading(InputStream stream,
                                  Iterator extProps,
                                  ShallowObjectProvider objectProvider) throws
            ErrorCollectionException {
        // Only a valid object may reload; the read check comes before parsing.
        try {
            checkReadOperation();
        } catch (NotAllowedException e) {
            throw new ErrorCollectionException(e);
        }
        // The dependency collection from beginLoading is dropped here.
        beginLoading(stream, extProps, objectProvider);
    }

    /**
     * This method is called after all 'dependent' objects determined
     * in beginReloading()
     * are returned and that these objects have been loaded. The stream
     * is presumed to be open and its position is not
     * valid when this method is called.
     *
     * @param stream is the input stream for this object.
     * @param extProps is an iterator of extended properties
     *                                associated with this objects or null
     *                                if one is not present.
     * @param accessor is the substitution variable accessor for this object.
     * @throws ErrorCollectionException is thrown if this object
     *                                  cannot be loaded.
     */
    protected void finishReloading(InputStream stream,
                                   Iterator extProps,
                                   SubstitutionVariableAccessor accessor) throws
            ErrorCollectionException {
        try {
            checkReadOperation();
        } catch (NotAllowedException e) {
           throw new ErrorCollectionException(e);
        }
        finishLoading(stream, extProps, accessor);
    }

    /**
     * Save this object to the supplied OutputStream.
     *
     * @param output is the output stream to write to.
     * @throws ErrorCollectionException is thrown if this object cannot be saved.
     */
    protected abstract void write(OutputStream output) throws
            ErrorCollectionException;

    /**
     * Validate the object before it is persisted to the supplied OutputStream.
     *
     * @throws ErrorCollectionException is thrown if this object cannot be saved.
     */
    public abstract void validate() throws ErrorCollectionException;

    /**
     * Sets the tracked provide for this object.
     *
     * @param trackedProvider the tracked provider which will receive updated
     *                        state information.
     */
    public void setTrackedProvider(TrackedProvider trackedProvider) {
        // Clears the local URI so that getURI asks the provider from now on.
        uri = null;
        this.trackedProvider = trackedProvider;
    }

    /**
     * Gets the tracked provider for this object.
     *
     * @return the tracked provider which will receive updated
     *         state information.
     */
    protected TrackedProvider getTrackedProvider() {
        return trackedProvider;
    }

    protected GenericObject checkWriteOperation() throws NotAllowedException {
        // Validity is checked first, so an invalid object fails with the read message.
        checkReadOperation();
        if (!isWritable()) {
            throw new NotAllowedException("Write operation is not allowed");
        }
        return this;
    }

    /**
     * Returns this object; subclasses return the object the operations act on instead.
     */
    protected GenericObject checkReadOperation() throws NotAllowedException {
        if (!isValid()) {
            throw new NotAllowedException("This object is not valid");
        }
        return this;
    }
}
