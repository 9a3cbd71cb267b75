/*
 * Descriptor for an initialization plugin whose own name is the class to instantiate. The
 * synchronized getter loads that class through the descriptor's class loader on the first call,
 * creates one instance and returns it on later calls.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.InitializationPlugIn;

public class InitializationPlugInImpl extends TabDescriptorImpl {

    private transient InitializationPlugIn mPlugIn = null;

    /**
     * Lazily instantiates the plugin named by this descriptor.
     */
    public synchronized InitializationPlugIn getPlugIn() throws ClassNotFoundException, InstantiationException,
                IllegalAccessException {
        if (mPlugIn == null) {
            mPlugIn = (InitializationPlugIn) getClassLoader().loadClass(getName()).newInstance();
        }
        return mPlugIn;
    }

    /*
     * @see com.tibco.pof.entity.Entity#getEntityType()
     */
    public Class getEntityType() {
        return InitializationPlugInImpl.class;
    }

    @Override
    protected boolean disableRuntimeClassNameCheck() {
        // Returning true skips the runtime class name check in onStore and makes getComponent
        // refuse to instantiate.
        return true;
    }
}
