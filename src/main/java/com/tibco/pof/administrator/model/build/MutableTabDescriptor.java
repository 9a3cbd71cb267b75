package com.tibco.pof.administrator.model.build;

import com.tibco.pof.administrator.model.TabDescriptor;

/**
 * See {@link TabDescriptor}
 * 
 * @see com.tibco.pof.administrator.model.TabDescriptor
 * @see com.tibco.pof.administrator.model.build.MutableConsoleDescriptor
 * 
 */
public interface MutableTabDescriptor extends TabDescriptor, MutableComponentDescriptor {

}
