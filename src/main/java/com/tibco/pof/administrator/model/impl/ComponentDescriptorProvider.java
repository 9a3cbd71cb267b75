package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.ComponentDescriptor;

/**
 * Provides the component descriptor for the specified object.
 *
 */
public interface ComponentDescriptorProvider {
    /**
     * Return the ComponentDescriptor entity.
     * @return the ComponentDescriptor entity
     */
    ComponentDescriptor getComponentDescriptor();
}
