/*
 * Adapts the ObjectFactory contract to GenericObject instances: it checks the type of each object
 * it is handed and forwards the load, reload, write, delete and validate steps to that object.
 * Loading and reloading each have two phases. The start call receives a ShallowObjectProvider, the
 * finish call receives substitution variables, and the stream and property iterator pass through
 * unchanged to the matching GenericObject method. An ErrorCollectionException passes through as
 * is, while other failures are wrapped. Writing buffers the object's output in memory and returns
 * it as a new input stream together with the object's URI and properties; subclasses must supply
 * newInstance.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.object.ExtensibleObjectReadException;
import com.tibco.objectrepo.object.ExtensibleObjectWriteException;
import com.tibco.objectrepo.object.ObjectFactory;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.object.ObjectReadException;
import com.tibco.objectrepo.object.ObjectWriteException;
import com.tibco.objectrepo.object.ObjectWriteState;
import com.tibco.objectrepo.object.ObjectWriteStateImpl;
import com.tibco.objectrepo.object.ShallowObjectProvider;
import com.tibco.objectrepo.object.SubstitutionVariableAccessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base factory that serializes and deserializes GenericObjects
 * by delegating to the objects themselves.
 *
 * @see ObjectFactory
 */

public abstract class GenericObjectFactory extends ObjectFactory {


    /**
     * Creates a new object of the type specified.
     * This is must be implemented by subclass
     * @see ObjectFactory#newInstance
     */
    public abstract Object newInstance(String uri,
                                       InputStream stream,
                                       Iterator propertyIter,
                                       Class pojoClass,
                                       SubstitutionVariableAccessor svars)
            throws ObjectReadException;


    /**
     * @see ObjectFactory#startLoading
     */
    public Collection startLoading(Object object,
                                   InputStream stream,
                                   Iterator propertyIter,
                                   ShallowObjectProvider provider)
            throws ErrorCollectionException {

        // Any object that is not a GenericObject is rejected, including null, since instanceof is
        // false for null.
        if (object instanceof GenericObject) {
            try {
                // The collection returned by the object's beginLoading goes back to the caller
                // unchanged; RepoNodeObject always returns null here.
                return ((GenericObject) object).beginLoading(stream,
                        propertyIter,
                        provider);
            } catch (ErrorCollectionException ece) {
                // Rethrown unchanged so its collected errors are not wrapped a second time by the
                // general catch below.
                throw ece;
            } catch (Exception errorInLoad) {
                // Any other checked or runtime exception is wrapped so callers see a single
                // exception type; Errors are not Exceptions and are not caught here.
                throw new ErrorCollectionException(errorInLoad);
            }
        } else {
            throw new ErrorCollectionException("Invalid object passed to startLoading");
        }
    }


    /**
     * @see ObjectFactory#finishLoading
     */
    public void finishLoading(Object object,
                              InputStream stream,
                              Iterator propertyIter,
                              SubstitutionVariableAccessor svars)
            throws ErrorCollectionException {

        // Same type check and exception handling as startLoading; this second phase gets the
        // substitution variable accessor instead of the provider.
        if (object instanceof GenericObject) {
            try {
                ((GenericObject) object).finishLoading(stream,
                        propertyIter,
                        svars);
            } catch (ErrorCollectionException ece) {
                throw ece;
            } catch (Exception errorInFinishLoad) {
                throw new ErrorCollectionException(errorInFinishLoad);
            }
        } else {
            throw new ErrorCollectionException("Invalid object passed to finishLoading");
        }
    }


    /**
     * @see ObjectFactory#startReload
     */
    public Object startReload(Object object,
                              InputStream stream,
                              Iterator propertyIter,
                              ShallowObjectProvider provider)
            throws ObjectReadException {

        // Unlike the other phases, reload reports failures as ObjectReadException carrying the
        // object, since this method is declared to throw only that type.
        if (object instanceof GenericObject) {
            try {
                ((GenericObject) object).beginReloading(stream,
                        propertyIter,
                        provider);
                // The same instance that was passed in is returned after reloading it in place.
                return object;
            } catch (ErrorCollectionException ece) {
                // An error collection becomes an ExtensibleObjectReadException that keeps the
                // original message and attaches the collection via addError, so the individual
                // errors stay available.
                ExtensibleObjectReadException oe =
                        new ExtensibleObjectReadException(ece.getMessage(),
                                object);
                oe.addError(ece);
                throw oe;
            } catch (Throwable errorInLoad) {
                // Throwable is caught here, so Errors are wrapped too, unlike in the loading
                // methods.
                throw new ObjectReadException(errorInLoad,
                        object);
            }
        } else {
            throw new ObjectReadException(
                    "Invalid object passed to startReload",
                    object);
        }
    }

    /**
     * @see ObjectFactory#finishReload
     */
    public void finishReload(Object object,
                             InputStream stream,
                             Iterator propertyIter,
                             SubstitutionVariableAccessor svars)
            throws ErrorCollectionException {

        // Same pattern as finishLoading but forwards to finishReloading.
        if (object instanceof GenericObject) {
            try {
                ((GenericObject) object).finishReloading(stream,
                        propertyIter,
                        svars);
            } catch (ErrorCollectionException ece) {
                throw ece;
            } catch (Exception errorInFinishLoad) {
                throw new ErrorCollectionException(errorInFinishLoad);
            }
        } else {
            throw new ErrorCollectionException("Invalid object passed to finishReload");
        }
    }

    /**
     * @see ObjectFactory#write
     */
    public ObjectWriteState write(Object object,
                                  ObjectProvider provider)
            throws ObjectWriteException {
        // A non-GenericObject, or null, fails before anything is written; the leading arguments
        // are null because there is no object to describe.
        if (!(object instanceof GenericObject)) {
            throw new ObjectWriteException(null, null, null, "Can not support on write on the given type of object");
        }
        GenericObject eo = (GenericObject) object;

        // Output is buffered in memory so the bytes can be handed back as a new input stream, and
        // nothing is returned when writing fails.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Set by either catch below and thrown after the try, so a failure reports the object's
        // URI and properties.
        ExtensibleObjectWriteException currentException = null;
        try {
            eo.write(os);
            if (os != null) os.flush();
        } catch (ErrorCollectionException errorCollection) {
            // The collection is attached with addError so callers see each underlying error, not
            // just this generic message.
            currentException = new ExtensibleObjectWriteException(
                    eo.getURI(),
                    null,
                    eo.getProperties(),
                    "Can not write object");
            currentException.addError(errorCollection);
        } catch (Throwable t) {
            currentException = new ExtensibleObjectWriteException(
                    eo.getURI(),
                    null,
                    eo.getProperties(),
                    t);
        }
        if (null != currentException) {
            throw currentException;
        }
        // The state carries all buffered bytes; for example a write of 120 bytes yields a
        // ByteArrayInputStream that reads those 120 bytes from the start.
        return new ObjectWriteStateImpl(eo.getURI(),
                new ByteArrayInputStream(os.toByteArray()),
                eo.getProperties());
    }

    /**
     * @see ObjectFactory#getReferences
     */
    public Iterator getReferences(Object object, ObjectProvider resolver)
            throws NotAllowedException {
        // The base factory reports references by returning null; RepoNodeObjectFactory overrides
        // this to walk the object's data.
        return null;
    }

    /**
     * @see ObjectFactory#getReferences
     */
    public String[] getReferences(InputStream xmlStream) throws NotSupportedException {
        // The stream-based lookup also returns null and is not overridden by
        // RepoNodeObjectFactory.
        return null;
    }

    /**
     * @see ObjectFactory#resolve
     */
    public Object resolve(Object object, String subPath)
            throws NotSupportedException {
        // Sub-path traversal is refused by default; RepoNodeObjectFactory overrides this with a
        // lookup in the node data.
        throw new NotSupportedException("Can not support internal traversal");
    }

    /**
     * @see ObjectFactory#delete
     */
    public void delete(Object obj, ObjectProvider resolver) {
        // Deletion only marks a GenericObject invalid; other objects are ignored, and the resolver
        // is not used.
        if (obj instanceof GenericObject) {
            ((GenericObject) obj).setIsValid(false);
        }
    }

    /**
     * @see ObjectFactory#validate
     */
    public void validate(Object obj) throws ErrorCollectionException {
        // Objects that are not GenericObjects pass without any check.
        if (obj instanceof GenericObject) {
            ((GenericObject) obj).validate();
        }
    }
}
