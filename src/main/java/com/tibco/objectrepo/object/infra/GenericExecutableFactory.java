/*
 * Base factory for executable objects whose references begin with their model, listed under the
 * model's URI. Here that model is the only reference; ExecutableRepoNodeObjectFactory appends its
 * own references after it.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.object.ReferenceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Help the system to created the structure of any executable configuration
 * object type
 */
public abstract class GenericExecutableFactory extends GenericObjectFactory {

    public Iterator getReferences(Object userObj, ObjectProvider paramProvider)
            throws NotAllowedException {
        // An object of another type, or one whose model has not been loaded, is rejected with
        // NotAllowedException rather than given an empty iterator.
        if ((userObj instanceof GenericExecutableObject) &&
            ((GenericExecutableObject) userObj).getModel() instanceof
            GenericObject) {
            List allRefs = new ArrayList();
            // Add the model's URI first
            allRefs.add(new ReferenceImpl(((GenericExecutableObject) userObj).
                                          getModel().
                                          getURI(),
                                          ((GenericExecutableObject) userObj).
                                          getModel()));

            return allRefs.iterator();
        }
        throw new NotAllowedException("Can not find model object for this object");
    }
}
