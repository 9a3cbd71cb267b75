/*
 * Creates BinaryObject instances, always writable, for a requested class. The exact class is built
 * directly and subclasses are built by reflection. The stream, extended properties and
 * substitution accessor are not used here.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.object.ObjectReadException;
import com.tibco.objectrepo.object.SubstitutionVariableAccessor;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Iterator;

public class BinaryObjectFactory extends GenericObjectFactory {

    public BinaryObjectFactory() {
    }

    public Object newInstance(String uri, InputStream stream,
                              Iterator extProps, Class requestedObjectClass,
                              SubstitutionVariableAccessor substAccessor)
            throws ObjectReadException {
        // An exact match skips reflection entirely; the new object holds no data because nothing
        // is read from the stream here.
        if (requestedObjectClass == BinaryObject.class) {
            return new BinaryObject(uri, true);
        } else if (BinaryObject.class.isAssignableFrom(
                requestedObjectClass)) {
            Object obj = null;
            // A subclass must declare a public (String, boolean) constructor. Any reflection
            // failure is swallowed, so control falls through to the ObjectReadException below.
            Class[] params = {String.class, Boolean.TYPE};
            try {
                requestedObjectClass.getConstructors();
                Constructor con =
                        requestedObjectClass.getConstructor(params);
                if (null != con) {
                    obj = con.newInstance(new Object[]{uri, Boolean.TRUE});
                    return obj;
                }
            } catch (Exception ex) {
            }
        }
        // Reached for unrelated classes and for subclasses without a usable constructor.
        throw new ObjectReadException("Illegal object type ",
                requestedObjectClass);
    }
}
