/*
 * Extends a component descriptor with its tab descriptors, available as a List or looked up by
 * name.
 */
package com.tibco.pof.administrator.model;

import java.util.List;

/**
 * See {@link ComponentDescriptor}
 *
 *
 * @see com.tibco.pof.administrator.model.build.MutableConsoleDescriptor
 */
public interface ConsoleDescriptor extends ComponentDescriptor{


    TabDescriptor getTabDescriptorByName(String name);


    List getTabDescriptors();
}
