/*
 * Declares a per-operation access list holding roles, with a readable and settable inherit flag.
 */
package com.tibco.pof.authorization;

import java.util.List;

public interface ACL extends UserNameTracker, IsAuthorized
{
    String getOperation() ;
    
    boolean getInherit() ;
    
    void setInherit(boolean inherit) ;
    
    List getRoles() ;
    
    boolean addRole(Role role) ;
    boolean removeRole(Role role) ;
}
