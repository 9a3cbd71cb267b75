/*
 * Descriptor for a stream loading plugin whose name is the class it instantiates. The first
 * synchronized call loads that class through the descriptor's class loader, creates one instance
 * and reuses it for later calls.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.StreamLoadingPlugIn;

/**
* 
* 
* com.tibco.pof.administrator.model.impl
* 
*/
public class StreamLoadingPlugInImpl extends TabDescriptorImpl {
    
    /**
     * Transient, so the instance is not serialized and is created again after deserialization.
     */
    private transient StreamLoadingPlugIn plugIn = null;

    /**
     * Lazily instantiates the plugin named by this descriptor.
     */
    public synchronized StreamLoadingPlugIn getPlugIn() 
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (plugIn == null) {
            plugIn = (StreamLoadingPlugIn) getClassLoader().loadClass(getName())
                    .newInstance();
        }
        return plugIn;
    }

    /*
     * @see com.tibco.pof.entity.Entity#getEntityType()
     */
    public Class getEntityType() {
        return StreamLoadingPlugInImpl.class;
    }

    @Override
    protected boolean disableRuntimeClassNameCheck() {
        return true;
    }
}
