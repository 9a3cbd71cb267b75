package com.tibco.pof.administrator.model.helpers;

import com.tibco.pof.administrator.model.ComponentDescriptor;

/**
 * Every {@link ConsoleDescriptor} or {@link TabDescriptor} which has a
 * component attached to it should implement this interface so that the
 * framework should know how to interact with it.
 */
public interface ComponentDescriptorProvider {

    /**
     * Should return the {@link ComponentDescriptor} associated with this
     * class
     * @return the associated {@link ComponentDescriptor}
     */
    public ComponentDescriptor getComponentDescriptor();
}
