/*
 * Creates ExecutableRepoNodeObject instances bound to the given substitution accessor and exposes
 * their data to the repository. getReferences lists the model reference first, then one reference
 * per GlobalName or null value found anywhere in the substituted Assoc tree. resolve looks up a
 * named entry in that same substituted data. Both read through getData, so both need a loaded,
 * valid model.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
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
import java.util.NoSuchElementException;

/**
 * The factory is responsible for creating instance of
 * <code>com.tibco.objectrepo.object.infra.ExecutableRepoNodeObject</code>
 */
public class ExecutableRepoNodeObjectFactory extends GenericExecutableFactory {

    public ExecutableRepoNodeObjectFactory() {
    }

    public Object newInstance(String uri, InputStream stream,
                              Iterator extProps, Class requestedObjectClass,
                              SubstitutionVariableAccessor substitutionVarAccessor)
            throws ObjectReadException {
        if (requestedObjectClass == ExecutableRepoNodeObject.class) {
            return new ExecutableRepoNodeObject(uri, substitutionVarAccessor);
        } else if (ExecutableRepoNodeObject.class.isAssignableFrom(
                requestedObjectClass)) {
            Object obj = null;
            // Subclasses need a public (String, SubstitutionVariableAccessor) constructor. Any
            // reflection failure leaves obj null and ends in the ObjectReadException.
            Class[] params = {String.class,
                              SubstitutionVariableAccessor.class};
            try {
                Constructor con =
                requestedObjectClass.getConstructor(params);
                if (null != con)
                    obj = con.newInstance(new Object[]{uri,
                                                       substitutionVarAccessor});
            } catch (Exception ex) {
            }
            if (null != obj) return obj;
        }
        throw new ObjectReadException("Illegal object type "
                                           , requestedObjectClass);
    }

    public Iterator getReferences(Object userObj, ObjectProvider provider)
            throws NotAllowedException {
        // The base call already throws NotAllowedException when the object has no GenericObject
        // model, so that case fails here before the type test below.
        Iterator references = super.getReferences(userObj, provider);
        if (userObj instanceof ExecutableRepoNodeObject) {
            Assoc data =
                ((ExecutableRepoNodeObject)userObj).getData();
            List refs = new ArrayList();
            if (references != null) {
                try {
                    // only the first reference (the model object) is kept
                    Object ref = references.next();
                    refs.add(ref);
                } catch (NoSuchElementException ex) {
                }
            }
            // Appends after the model entry. For example, {a:g, b:null, c:{d:h}, e:"s"}, where g
            // and h are GlobalNames, yields model, g, an empty reference, then h; the String e
            // adds nothing.
            collectReferences(data, refs);
            return refs.iterator();
        }
        // Reached for executable objects that have a model but are not ExecutableRepoNodeObject.
        throw new NotAllowedException("Can not process the given object");
    }

    /**
     * Invoke to resolve a pointer to a sub-element of an object.
     * <p>
     * This is the JNDI equivalent of dereferencing a Subcontext.
     * </p>
     *
     * @param userObj the object to resolve against.
     * @param subName the name of the sub-element
     * @return the sub-element object or null if one is not present.
     * @throws NotSupportedException is thrown if this operation is not
     *                               supported.
     */
    public Object resolve(Object userObj, String subName)
            throws NotSupportedException {
        if (userObj instanceof ExecutableRepoNodeObject) {
            try {
                Assoc data =
                    ((ExecutableRepoNodeObject)userObj).getData();
                // If getData returns null, this lookup throws. The catch below wraps that, like
                // any model failure, in NotSupportedException with the object's URI.
                return data.get(subName);
            } catch (Exception e) {
                throw new NotSupportedException("can not resolve pointer",
                                                ((ExecutableRepoNodeObject)
                                                 userObj).getURI(),
                                                e);
            }
        }
        throw new NotSupportedException("Can not process the given object");
    }

    /**
     * Adds a ReferenceImpl with a null name and a null object for each null value, so empty slots
     * still appear in the list.
     */
    private void collectReferences(Assoc data, List refs) {
        if ((data == null) || (refs == null)) {
            return;
        }
        int iCount = data.getCount();
        for (int i = 0; i < iCount; ++i) {
            AssocPair pair = data.getNth(i);
            Object o = pair.getValue();
            if (o == null) {
                refs.add(new ReferenceImpl(null, null));
            } else {
                if (o instanceof Assoc) {
                    collectReferences((Assoc)o, refs);
                } else if (o instanceof GlobalName) {
                    // Only the name's string form is stored and the referenced object is left
                    // null, unlike the model entry, which carries the model itself.
                    refs.add(new ReferenceImpl(o.toString(), null));
                }
            }
        }
    }
}
