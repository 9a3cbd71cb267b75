/*
 * Tab descriptor whose entity name is a class name, which is loaded and instantiated lazily as an
 * EarLoadingPlugIn.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.EarLoadingPlugIn;

public class EarLoadingPlugInImpl
    extends TabDescriptorImpl {

    private transient EarLoadingPlugIn mPlugIn = null;

    public EarLoadingPlugInImpl() {
        super();
    }

    /**
     * Synchronized, so one instance is created per object. A failed load or cast leaves the field
     * null and the next call retries. Because the field is transient, it is null after
     * deserialization and rebuilt on the next call.
     */
    public synchronized EarLoadingPlugIn getPlugIn() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (mPlugIn == null) {
            Class cls = getClassLoader().loadClass(getName());
            mPlugIn = (EarLoadingPlugIn) cls.newInstance();
        }
        return mPlugIn;
    }

    /**
     * @see com.tibco.pof.administrator.model.impl.NamedEntityImpl#disableRuntimeClassNameCheck
     */
    protected boolean disableRuntimeClassNameCheck() {
        return true;
    }


    public Class getEntityType() {
        return EarLoadingPlugInImpl.class;
    }
}
