/*
 * Declares a sequence class description: its contained class, contained class name and size limit.
 */
package com.tibco.sdk.metadata;

public interface MSequenceDescription extends MClassDescription
{
    public static final int UNLIMITED = -1;
    
    MClassDescription getContainedClassDescription();
    
    int getSizeLimit();
    
    String getContainedClassName();
}
