/*
 * Creates RepoNodeObjects and exposes their Assoc data for reference listing and sub-path lookup,
 * relying on GenericObjectFactory for loading, reloading and writing. newInstance builds an empty
 * object marked valid and leaves filling it to the load phases. getReferences walks the Assoc tree
 * depth-first, turning each GlobalName or null value into a ReferenceImpl, and resolve looks a
 * sub-path up directly in the top-level Assoc.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.object.ObjectReadException;
import com.tibco.objectrepo.object.ReferenceImpl;
import com.tibco.objectrepo.object.SubstitutionVariableAccessor;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the class that does most of the work serializing and
 * deserializing RepoNodeObjects.
 *
 * @see ObjectFactory
 */

public class RepoNodeObjectFactory extends GenericObjectFactory {

    /**
     * @see ObjectFactory#newInstance
     */
    public Object newInstance(String uri,
                              InputStream xmlStream,
                              Iterator propertyIter,
                              Class pojoClass,
                              SubstitutionVariableAccessor svars)
            throws ObjectReadException {
        // The exact class is constructed directly; the stream, property iterator and substitution
        // variables are not read here.
        if (pojoClass == RepoNodeObject.class) {
            return new RepoNodeObject(uri, true);

        } else if (RepoNodeObject.class.isAssignableFrom(pojoClass)) {
            // Subclasses are created reflectively and need a public (String, boolean) constructor;
            // Boolean.TRUE marks the new object valid.
            Class[] params = {String.class, boolean.class};

            try {
                Constructor[] ctrList = pojoClass.getConstructors();
                Constructor ctr = pojoClass.getConstructor(params);
                Object[] param = {uri, Boolean.TRUE};

                if (null != ctr)
                    return ctr.newInstance(param);
            } catch (Exception exp) {
                // Abandon this attempt and throw ObjectReadException
            }
        }
        // Reached for unrelated classes and for subclasses whose constructor is missing or throws;
        // for example a subclass with only a no-argument constructor ends here.
        throw new ObjectReadException("Illegal object type ", pojoClass);
    }

    /**
     * @see ObjectFactory#getReferences
     */
    public Iterator getReferences(Object object, ObjectProvider resolver)
            throws NotAllowedException {
        if (!(object instanceof RepoNodeObject)) {
            throw new NotAllowedException("Can not process the given object");
        }

        RepoNodeObject eo = (RepoNodeObject) object;
        // getData may throw NotAllowedException, which propagates to the caller.
        Assoc data = eo.getData();
        ArrayList list = new ArrayList();
        // References are collected into a new list, so each call returns an independent iterator.
        collectReferences(data, list);
        return list.iterator();
    }


    /**
     * @see ObjectFactory#resolve
     */
    public Object resolve(Object object, String subPath)
            throws NotSupportedException {
        if (!(object instanceof RepoNodeObject)) {
            throw new NotSupportedException("Can not process the given object");
        }
        try {
            // The sub-path goes unchanged to Assoc.get on the top-level data; any failure,
            // including a failed read check, becomes NotSupportedException carrying the object's
            // URI.
            return ((RepoNodeObject) object).getData().get(subPath);
        } catch (Exception e) {
            throw new NotSupportedException("can not resolve pointer",
                    ((RepoNodeObject) object).getURI(),
                    e);
        }
    }

    /**
     * Utility to aggregate references in a [nested] <code>Assoc</code>
     * <p/>
     *
     * @param assoc - the <code>Assoc</code> to process.
     * @param refs  - the <code>List</code> into which to place
     *              the aggregated <code>ReferenceImpl</code>'s.
     */
    private void collectReferences(Assoc assoc, List refs) {
        // A null Assoc adds nothing, so an object with no data returns an empty iterator.
        if ((null == assoc) || (null == refs)) return;
        int assocSize = assoc.getCount();
        // Entries are visited in index order and nested Assocs recursively, so references come out
        // depth-first; for example entries GlobalName a, Assoc holding GlobalName b, GlobalName c
        // give references for a, b, then c.
        for (int iff = 0; iff < assocSize; iff++) {
            Object value = (assoc.getNth(iff)).getValue();
            if (null == value) {
                // A null value adds a reference with no name; values of any other type are
                // skipped.
                refs.add(new ReferenceImpl(null, null));
            } else if (value instanceof Assoc) {
                collectReferences((Assoc) value, refs);
            } else if (value instanceof GlobalName) {
                refs.add(new ReferenceImpl(((GlobalName) value).toString(), null));
            }
        }
    }
}
