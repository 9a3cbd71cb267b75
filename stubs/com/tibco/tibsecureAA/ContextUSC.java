// Stand-in for the security client context that the repository server loads by name (not the
// original); see README "Stand-ins". It hands every call to the project's own bus client,
// security.ContextFactory.create(Properties, Callback), which reaches the sign-in service.
package com.tibco.tibsecureAA;

import com.tibco.security.AuthenticationStatement;
import com.tibco.security.Callback;
import com.tibco.security.Context;
import com.tibco.security.ContextFactory;
import com.tibco.security.Group;
import com.tibco.security.Password;
import com.tibco.security.Principal;
import com.tibco.security.Resource;
import com.tibco.security.SecRTException;
import com.tibco.security.Statement;
import com.tibco.security.Token;

import java.util.Properties;

public class ContextUSC implements Context {
    private final Context context;

    public ContextUSC(Properties props, Callback cb) throws SecRTException {
        context = ContextFactory.create(props, cb);
    }

    public int init() {
        return context.init();
    }

    public void deinit() {
        context.deinit();
    }

    public Principal newPrincipal(String name) {
        return context.newPrincipal(name);
    }

    public Principal newPrincipal(String name, AuthenticationStatement authStatement) {
        return context.newPrincipal(name, authStatement);
    }

    public Password newPassword(String password) {
        return context.newPassword(password);
    }

    public Token newToken(String name) {
        return context.newToken(name);
    }

    public Resource newResource(String object, String operation) {
        return context.newResource(object, operation);
    }

    public Resource newResource(String object) {
        return context.newResource(object);
    }

    public Statement newStatement(byte[] objectBuffer) throws SecRTException {
        return context.newStatement(objectBuffer);
    }

    public Group newGroup(String name) {
        return context.newGroup(name);
    }

    public void setHierarchyDelimiters(char[] hierarchyDelimiters) {
        context.setHierarchyDelimiters(hierarchyDelimiters);
    }

    public char[] getHierarchyDelimiters() {
        return context.getHierarchyDelimiters();
    }

    public String getHierarchyDelimitersString() {
        return context.getHierarchyDelimitersString();
    }

    public int getManagement(Callback callback, Principal principal) {
        return context.getManagement(callback, principal);
    }
}
