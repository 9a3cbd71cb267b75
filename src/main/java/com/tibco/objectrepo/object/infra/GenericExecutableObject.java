package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.object.ShallowObjectProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * An abstract class acting as the base object for the object which is
 * conceptually derived ( or compiled) from the model objects.
 * </p>
 * <p>
 * The object model must be a provided if it provided locally ( i.e. it is a
 * not-shallow object. However this requirement is not enforced in this class. </p>
 * This class is a subclass of GenericObject, but it accepts only the model
 * to be passed for the input argument of beginLoading method. This is because
 * this object loads the model object itself. Moreover this class assumes that
 * This object is read-only. It is not allowed to save, delete or write
 * to the output.
 */
public abstract class GenericExecutableObject extends GenericObject {
    /**
     * Set only by beginLoading; stays null until the object is loaded.
     */
    private GenericObject model = null;

    public GenericExecutableObject(String uri) {
        // Always built non-writable; write checks are also refused below.
        super(uri, false); //an executable object is not writable
    }

    /**
     * Returns true if this object is readable. This method calls
     * checkReadOperation() and returns true if this operation does not throw an
     * exception.
     *
     * @return true if this object is readable. Otherwise false.
     */
    public boolean isValid() {
        try {
            checkReadOperation();
            return true;
        } catch (NotAllowedException nex) {
        }
        return false;
    }

    public boolean isWritable() {
        try {
            checkWriteOperation();
            return true;
        } catch (NotAllowedException nex) {
        }
        return false;
    }

    public String toString() {
        String strRC = null;
        if (getModel() == null) {
            strRC = "without model clsss.";
        } else {
            strRC = "with model class " + getModel().toString() + ".";
        }
        return getClass().getName() + " " + getURI() + " " + strRC;
    }

    /**
     * Issue the request to reload the object during an edit session.
     *
     * @throws ErrorCollectionException is thrown if the object cannot be loaded.
     * @throws ObjectRepoException      is thrown if the operation cannot be
     *                                  performed.
     */
    public void reload() throws ErrorCollectionException, ObjectRepoException {
        // Fails unless the model is loaded and valid, before any refresh.
        checkReadOperation();
        // The base reload needs a tracked provider to be set.
        super.reload();
    }

    /**
     * Get the global id ( GID ) of the model object.
     *
     * @return the global id, <code>GID</code> or null if one is not present.
     */
    public String getGID() {
        GenericObject model = getModel();
        if (model == null) {
            return null;
        }
        return model.getGID();
    }

    /**
     * Return true if gid matches the model object's GID
     *
     * @param gid the global id to match
     * @return true if gid matches the model object's GID.
     */
    public boolean matchesGID(String gid) {
        GenericObject model = getModel();
        if (model == null) {
            return false;
        }
        return model.matchesGID(gid);
    }

    /**
     * Ignores the stream; loads the model of getModelClass shallowly through the provider, by this
     * object's own URI.
     */
    protected Collection beginLoading(InputStream stream, Iterator extProps,
                                      ShallowObjectProvider provider)
            throws ErrorCollectionException {
        Class clazz = getModelClass();
        if (clazz == null) {
            throw new ErrorCollectionException(new NotAllowedException(
                    "Can not find Class of the model object"));
        }
        // provider must be non-null.
        Object modelObj = provider.getShallow(getURI(),
                                              clazz);
        if (modelObj == null) {
            throw new ErrorCollectionException(new NotAllowedException(
                    "Can not retrieve the model object"));
        } else if (!(modelObj instanceof GenericObject)) {
            throw new ErrorCollectionException(new NotAllowedException(
                    "The model object is not an instance of GenericObject"));
        }
        setModel((GenericObject) modelObj);
        // no more information is loaded from any input stream
        List refs = new ArrayList(1); //the model object is the only reference
        // Returned so the loader treats the model as a dependency and updates this object when it
        // changes.
        refs.add(modelObj);
        return refs;
    }

    /**
     * This method is to get the model object's class. This information is
     * needed to resolve (= to get an instance of model objects) the model
     * object
     *
     * @return model object's class
     */
    protected abstract Class getModelClass();

    /**
     * Generally the configuration object knows how to save its state to the
     * persistent memory such as file. However this object is derived from
     * persistent object, so this object does not know anything about what
     * to save to the persistent memory and how to save them, therefore this
     * method will always throw the exception. Users must not invoke this
     * method.
     *
     * @param output the output stream to write to.
     * @throws ErrorCollectionException
     */
    protected void write(OutputStream output) throws ErrorCollectionException {
        throw new ErrorCollectionException(
                new NotAllowedException("Write operation is not allowed"));
    }

    /**
     * Validates the model, not this object.
     */
    public void validate() throws ErrorCollectionException {
        GenericObject modelObj;
        try {
            modelObj = checkReadOperation();
        } catch (NotAllowedException ex) {
            throw new ErrorCollectionException(ex);
        }
        modelObj.validate();
    }

    /**
     * This object is always read-only.
     *
     * @return never returns normally
     * @throws NotAllowedException always
     */
    protected GenericObject checkWriteOperation() throws NotAllowedException {
        throw new NotAllowedException("This object is not writable");
    }

    /**
     * Check if this object is readable or not
     *
     * @return a model object
     * @throws NotAllowedException
     */
    protected GenericObject checkReadOperation()
            throws NotAllowedException {
        Class clazz = getModelClass();
        if (clazz == null) {
            throw new NotAllowedException("Can not get model class");
        }
        GenericObject model = getModel();
        if (model == null) {
            throw new NotAllowedException("Can not get model object");
        }
        if (!clazz.isInstance(model)) {
            throw new NotAllowedException(
                    "Model class is not an instance of " +
                    clazz.getClass().getClass());
        }
        if (!model.isValid()) {
            throw new NotAllowedException("Model object is not valid");
        }
        if (!super.
            isValid()) { //this must be called after testing the validness of the model
            throw new NotAllowedException("This object is not valid");
        }
        return model;
    }

    protected void setModel(GenericObject model) {
        this.model = model;
    }

    public GenericObject getModel() {
        return model;
    }
}
