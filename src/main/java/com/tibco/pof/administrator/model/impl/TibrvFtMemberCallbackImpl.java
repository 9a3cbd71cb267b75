/*
 * Descriptor for a fault-tolerance member callback whose name is the callback class. The first
 * synchronized request loads that class through the descriptor's class loader, creates one
 * instance and reuses it.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.tibrv.TibrvFtMemberCallback;

/**
* 
* 
* com.tibco.pof.administrator.model.impl
* 
*/
public class TibrvFtMemberCallbackImpl extends TabDescriptorImpl {
    
    private transient TibrvFtMemberCallback tibrvFtMemberCallback = null;

    /**
     * Lazily instantiates the callback named by this descriptor.
     */
    public synchronized TibrvFtMemberCallback getPlugIn() 
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (tibrvFtMemberCallback == null) {
        	tibrvFtMemberCallback = (TibrvFtMemberCallback) getClassLoader().loadClass(getName())
                    .newInstance();
        }
        return tibrvFtMemberCallback;
    }

    /*
     * @see com.tibco.pof.entity.Entity#getEntityType()
     */
    public Class getEntityType() {
        return TibrvFtMemberCallbackImpl.class;
    }

    @Override
    protected boolean disableRuntimeClassNameCheck() {
        // Returning true exempts this descriptor from the onStore runtime class name check and
        // makes getComponent refuse.
        return true;
    }
}
