/*
 * Wraps another Authorizable and forwards every call to it except the parent lookup, which returns
 * the list supplied at construction.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.Authorizable;

import java.util.List;
import java.util.Locale;

public class WrapperAuthorizable implements Authorizable {
    
    private List mParents;
    
    private Authorizable mAuth;
    
    public WrapperAuthorizable(Authorizable auth, List parents) {
        // The parents list is kept as given, without copying, so the caller's later changes to it
        // are visible.
        mParents = parents;
        mAuth = auth;
    }

    public String getAuthorizableURI() {
        return mAuth.getAuthorizableURI();
    }

    public List getOperations() {
        return mAuth.getOperations();
    }

    /**
     * Returns the constructor's list, which may differ from the wrapped authorizable's own
     * parents.
     */
    public List getAuthorizableParents() {
        return mParents;
    }
    
    public List getAuthorizableChildren() {
        return mAuth.getAuthorizableChildren();
    }

    public ACL getACLByOperation(String operation) {
        return mAuth.getACLByOperation(operation);
    }

    public ACL getStoredACLByOperation(String operation) {
        return mAuth.getStoredACLByOperation(operation);
    }

    public List getChainedOperations(String operation) {
        return mAuth.getChainedOperations(operation);
    }

    public String toString() {
        return mAuth.toString();
    }

    public String toString(Locale locale) {
        return mAuth.toString(locale);
    }

    public String getTranslatedOperationName(String pattern, Locale locale) {
        return mAuth.getTranslatedOperationName(pattern, locale);
    }
}
