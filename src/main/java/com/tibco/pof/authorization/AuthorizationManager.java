package com.tibco.pof.authorization;

import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple class used to resolve whether or not an operation is authorized by an AuthenticationContext.
 * 
 */
public class AuthorizationManager {
    /**
     * Determines whether the specified action is authorized by the specified context.
     * @param operationURI The URI for the operation.
     * @param context The authentication context.
     * @return true if the operation is authorized for the specified context.
     * @throws ServerNotAvailableException if unable to reference the authorization domain.
     */
    public static boolean isAuthorized(String operationURI, AuthenticationContext context) throws ServerNotAvailableException {
        AccessControlList controller = (AccessControlList) AuthorizationDomain.instance().getChildByName(AccessControlList.class, operationURI);
        // An operation with no access control list is denied, not allowed.
        if (controller == null) return false;

        return controller.isAuthorized(context);
    }

    /**
     * A shared HashMap with no synchronization, held for the life of the class loader.
     */
    private static Map mContexts = new HashMap();

    public static List getAuthorizableContextParents(String authorizableContext) {
        // The empty context never has parents; an unknown context also gives null.
        if (authorizableContext.equals(NO_AUTHORIZABLE_CONTEXT)) return null;
        return (List) mContexts.get(authorizableContext);
    }

    public static void setAuthorizableContextParents(String authorizableContext, List parents) {
        // The empty string is reserved as NO_AUTHORIZABLE_CONTEXT and cannot be given parents. A
        // null context throws NullPointerException here.
        if (authorizableContext.equals(NO_AUTHORIZABLE_CONTEXT)) {
            throw new IllegalArgumentException("assign parents for the empty context");
        }
        mContexts.put(authorizableContext, parents);
    }

    public static final String NO_AUTHORIZABLE_CONTEXT = "";
    public static final String ADMINISTRATOR_AUTHORIZABLE_CONTEXT = "Administrator";
}
