/*
 * Adds to a component descriptor a settable console runtime class name and flags marking it for
 * deletion or storage.
 */
package com.tibco.pof.administrator.model.build;

import com.tibco.pof.administrator.model.ComponentDescriptor;

public interface MutableComponentDescriptor extends ComponentDescriptor{


    /**
     * Setting the class name can throw reflective loading and instantiation exceptions.
     */
    void setConsoleRuntimeClassName(String componentClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException;


    void markForDeletion();


    void markForStorage();
}
