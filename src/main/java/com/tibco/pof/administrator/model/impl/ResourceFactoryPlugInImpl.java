/*
 * Descriptor for a resource factory plugin whose name is the class it instantiates. The first
 * synchronized call loads that class through the descriptor's class loader, creates one instance
 * and keeps it for later calls.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.ResourceFactoryPlugIn;

public class ResourceFactoryPlugInImpl extends TabDescriptorImpl {
    
    /**
     * Transient, so a deserialized descriptor starts empty and creates the plugin again on its
     * next request.
     */
    transient private ResourceFactoryPlugIn mPlugIn = null;

    public synchronized ResourceFactoryPlugIn getPlugIn() 
    throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (mPlugIn == null) {
            Class cls = getClassLoader().loadClass(getName());
            if( null == cls)
                throw new ClassNotFoundException(getName() + ", not found");
            mPlugIn = (ResourceFactoryPlugIn) cls.newInstance();
        }
        return mPlugIn;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.entity.Entity#getEntityType()
     */
    public Class getEntityType() {
        return ResourceFactoryPlugInImpl.class;
    }

    @Override
    protected boolean disableRuntimeClassNameCheck() {
        return true;
    }
}
