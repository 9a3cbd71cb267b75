package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.object.UnregisterVFF;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileFactoryRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple Virtual File Factory Registry
 */
public class SimpleVFFRegistry extends VFileFactoryRegistry {

    /**
     * A list of UnregisterVFF objects to call
     */
    List mCallbackList;

    /**
     * Constructor for VFFRegistry.
     */
    public SimpleVFFRegistry() {
    }

    /**
     * Adds a VFF unregister callback object to the call list
     *
     * @param pCallback - Callback object to add
     */
    public void addCallback(UnregisterVFF pCallback) {
        // The list is created on first use, which is why removeCallback has to handle a null list.
        if (null == mCallbackList) {
            mCallbackList = new ArrayList();
        }

        // Duplicates are not checked, so a callback added twice is notified twice.
        mCallbackList.add(pCallback);
    }

    /**
     * Removes a VFF unregister callback.
     *
     * @param pCallback - Callback object to remove
     * @return removal state
     */
    public boolean removeCallback(UnregisterVFF pCallback) {

        // Only the first matching entry is removed.
        if (null != mCallbackList) {
            return mCallbackList.remove(pCallback);
        }

        return false;
    }

    /**
     * Tries to register a VFileFactory.
     *
     * @param pFactory VFileFactory to register
     * @throws com.tibco.objectrepo.NotAllowedException if the factory is null or
     *                                                  registering it fails.
     * @see VFileFactory
     */
    public synchronized void register(VFileFactory pFactory)
            throws NotAllowedException {
        if (null == pFactory)
            throw new NotAllowedException("Illegal null parameter");

        try {
            registerFactory(pFactory);
        } catch (OperationFailedException oe) {
            throw new NotAllowedException("Encounter exception in register factory", null, oe);
        }
    }

    /**
     * Send an unregister event to all callbacks.
     *
     * @param pFactory - VFF to unregister
     */
    public synchronized void unregisterFactory(VFileFactory pFactory) {
        if (null == pFactory) return;

        String key = pFactory.getURI();
        // Checked before the superclass call, which may change mMapping. Callbacks fire only if
        // this exact instance was registered under its URI, not some other factory with the same
        // URI.
        boolean notify = ((VFileFactory) mMapping.get(key)) == pFactory;
        super.unregisterFactory(pFactory);

        // If the factory was registered, unregister from callbacks
        if ((true == notify) &&
                (null != mCallbackList) &&
                (!mCallbackList.isEmpty())) {

            // Callbacks run after the superclass unregister, in the order they were added.
            for (Iterator iter = mCallbackList.iterator(); iter.hasNext(); ) {
                UnregisterVFF nextCallback = (UnregisterVFF) iter.next();
                nextCallback.unregisterProject(pFactory);
            }
        }
    }
}
