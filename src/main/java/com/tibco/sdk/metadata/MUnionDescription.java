/*
 * Declares a union class description made of named members, each with a class and a default value.
 * Members are added by class name or by class description, and are looked up by name or
 * enumerated. Mangled names, recorded per namespace URI, map back to the original member names.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;

import java.util.Enumeration;

public interface MUnionDescription extends MClassDescription
{
    public MUnionMemberDescription getMember(String name);

    public Enumeration getMembers();

    public MUnionMemberDescription addMember(String name, GlobalName className, String default_value) throws MException;

    public MUnionMemberDescription addMember(String name, String className, String default_value) throws MException;

    public MUnionMemberDescription addMember(String name, MClassDescription classDescription, Object default_value) throws MException;
    
    public void addMangledNameToMap(String namespaceUri, String mangledName);
    
    public String getOriginalMemberName(String mangleName);
}
