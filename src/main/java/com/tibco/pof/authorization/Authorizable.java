/*
 * Declares a resource that can be checked for authorization: it names itself by URI, lists its
 * operations and parent and child resources, and supplies an ACL for each operation.
 */
package com.tibco.pof.authorization;

import java.util.List;
import java.util.Locale;

public interface Authorizable
{
    public static final String OPERATION_READ = "Read";
    public static final String OPERATION_WRITE = "Write";
    /**
     * The manage-ACL operation is stored as the string Admin, so compare against the constant
     * rather than its name.
     */
    public static final String OPERATION_MANAGE_ACL = "Admin";
    public static final String OPERATION_REPO_ADMIN = "Repo_ADMIN";
    public static final String OPERATION_REPO_INSTANCE_ADMIN = "Repo_Instance_ADMIN";

    String getAuthorizableURI() ;
    List getOperations() ;
    List getAuthorizableParents() ;
    List getAuthorizableChildren() ;
    /**
     * Both ACL getters declare IllegalArgumentException, which callers may see for an operation
     * string the resource rejects.
     */
    ACL getACLByOperation(String operation) throws IllegalArgumentException ;
    ACL getStoredACLByOperation(String operation) throws IllegalArgumentException ;
    List getChainedOperations(String operation) ;
    String toString(Locale locale);
    String toString();
    String getTranslatedOperationName(String operation, Locale locale);
}
