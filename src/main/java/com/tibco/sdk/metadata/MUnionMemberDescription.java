/*
 * Declares one union member: its name, class description, default value and a settable mangled
 * name.
 */
package com.tibco.sdk.metadata;

public interface MUnionMemberDescription extends MMemberDescription
{
    String getMemberName();

    MClassDescription getMemberClassDescription();

    Object getDefaultValue();
    
    String getMangledMemberName();
    
    void setMangledMemberName(String mangledMemberName);
}
