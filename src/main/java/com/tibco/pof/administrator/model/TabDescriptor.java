package com.tibco.pof.administrator.model;

/**
 * See {@link ComponentDescriptor ComponentDescriptor}
 *
 *
 * @see com.tibco.pof.administrator.model.build.MutableTabDescriptor
 */
public interface TabDescriptor extends ComponentDescriptor{
}
