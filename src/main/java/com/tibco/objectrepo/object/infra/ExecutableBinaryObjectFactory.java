/*
 * Builds an ExecutableBinaryObject or a subclass from only the URI. The BinaryObject model is not
 * bound here; GenericExecutableObject.beginLoading later fetches it from the provider by this
 * object's URI.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.object.ObjectReadException;
import com.tibco.objectrepo.object.SubstitutionVariableAccessor;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Iterator;

public class ExecutableBinaryObjectFactory extends GenericExecutableFactory {

    public ExecutableBinaryObjectFactory() {
    }

    public Object newInstance(String uri, InputStream stream,
                              Iterator extProps, Class requestedObjectClass,
                              SubstitutionVariableAccessor substitutionVarAccessor)
            throws ObjectReadException {
        if (requestedObjectClass == ExecutableBinaryObject.class) {
            return new ExecutableBinaryObject(uri);
        } else if (ExecutableBinaryObject.class.isAssignableFrom(
                requestedObjectClass)) {

            Object obj = null;
            // Subclasses need a public single-String constructor. Any reflection error leaves obj
            // null, so the ObjectReadException below is thrown instead of returning null.
            Class[] params = {String.class};
            try {
                Constructor con =
                        requestedObjectClass.getConstructor(params);
                if (null != con) obj = con.newInstance(new Object[]{uri});
            } catch (Exception ex) {
            }
            if (null != obj) return obj;
        }

        throw new ObjectReadException("Illegal object type "
                                           , requestedObjectClass);
    }
}
