/*
 * Builds and decodes the Rendezvous messages exchanged with a security server. generateRequest
 * builds an authentication, ticket or authorization request, and generateManagementRequest builds
 * a management request; both put the caller's identity in through addIdentityToRequest.
 * decodeResponse and decodeManagementResponse check that a reply's type, and for management its
 * operation, match the request that was sent, then unpack it into the public fields of a
 * DecodeResponseReturn or DecodeManagementResponseReturn. Every TibrvException, and in decoding
 * any wrongly typed field, becomes a SecRTException with Context.FAILURE, while bad caller input
 * becomes INVALID_PARAM.
 */
package com.tibco.security;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class defines constants representing the Comm request
 * types, and the functions that build and decode Comm messages.
 */

public class Comm {

    /**
     * Defines a Comm request type of "authentication"
     */
    public static final int RequestTypeAuthentication = 0;

    /**
     * Defines a Comm request type of "authorization"
     */
    public static final int RequestTypeAuthorization  = 1;

    /**
     * Defines a Comm request type of "probe"
     */
    public static final int RequestTypeProbe = 2;

    /**
     * Defines a Comm request type of "management"
     */
    public static final int RequestTypeManagement = 3;
    
    /**
     * Defines a Comm request type of authentication with an
     * authentication ticket.
     */
    public static final int RequestTypeAuthenticationTicket = 4;

    
    //
    // Following are not intended for apps. These are low-level functions
    // used to implement Comm.
    //

    /**
     * Generates a buffer for Comm that can be sent across the network
     */
    static TibrvMsg generateRequest(Context context,
                                   PrincipalPriv principalPriv,
                                   int requestType, byte[] appData, 
                                   boolean exportToServer, String objectPrefix) 
                                        throws SecRTException {
        // Passes no resources, so the result is an authentication or ticket request, never an
        // authorization one.
        return generateRequest(context, principalPriv, requestType, 
                appData, null, exportToServer, objectPrefix);
    }
    
    /**
     * Generates a buffer for Comm that can be sent across the network
     */
    static TibrvMsg generateRequest(Context context,
                                   PrincipalPriv principalPriv,
                                   int requestType, byte[] appData, 
                                   Resource[] resources, boolean exportToServer,
                                   String objectPrefix) 
                    throws SecRTException {
        try {
            TibrvMsg msg = new TibrvMsg();
            int type;
            String objectName;
            boolean exportName = false;
            
            // The message type is chosen in this order: any resources make it authorization,
            // otherwise exportToServer makes it an authentication-ticket request, otherwise it is
            // plain authentication. requestType itself is only carried in the flags field.
            if(resources != null) {
                type = RequestTypeAuthorization;
            } else if (exportToServer){ 
                type = RequestTypeAuthenticationTicket;
            } else {
                type = RequestTypeAuthentication;
            }
            msg.addU32("type", type);

            exportName = exportToServer;

            msg.addU32("flags",requestType);

            // With exportToServer only the principal's name is sent. Otherwise the full identity,
            // a statement or a password, is added, which throws INVALID_PARAM when neither is
            // available.
            if (exportName) {
                msg.add("name", principalPriv.getName());
            } else {
                // We get here if the caller wants a complete representation
                // of this credential in the message
                addIdentityToRequest(principalPriv, msg);
            }
                
            if(appData != null) {
                msg.add("extraInfo", appData);
            }
            
            if(resources != null) {
                // We are creating an authorization Comm    
                msg.add("numberOfResources", resources.length);
                // Resources go out as fields object0, object1 and so on, each prefixed with
                // objectPrefix, or with nothing when it is null. Example: prefix "app/" with
                // objects "a" and "b" gives object0="app/a" and object1="app/b".
                for(int i = 0; i < resources.length; i++) {
                    objectName = new String();
                    
                    String tmpStr = new String();
                    
                    if(objectPrefix != null) {
                        tmpStr = new String(objectPrefix);
                    }
                    
                    objectName = "object" + Integer.toString(i);

                    msg.add(objectName, tmpStr + resources[i].getObject());
                }
                
                // Only the first resource's operation is sent, so every resource in one request is
                // paired with that operation, and the array must not be empty.
                msg.add("operation", resources[0].getOperation());
                msg.add("hierarchyDelimiters", 
                        new String(context.getHierarchyDelimitersString()));
            }
            
            return msg;
        } catch(TibrvException tibrve) {
            throw new SecRTException(Context.FAILURE);
        }
    }
    
    /**
     * Adds an authentication statement or password to a tibrvmsg
     */
     static void addIdentityToRequest(PrincipalPriv principal, TibrvMsg msg) 
                    throws SecRTException{
        Credential credential;
        try { 
            // The name is always added. A stored authentication statement is preferred over the
            // credential, and only a Password credential can be sent.
            msg.add("name", principal.getName());
            
            if(principal.hasAuthenticationStatement()) {
                msg.add("statement", 
                        principal.getAuthenticationStatement().toBuffer());
            } else {
                credential = principal.getCredential();
                if(credential == null) {
                    // These INVALID_PARAM exceptions are not caught below, so they reach the
                    // caller unchanged.
                    throw new SecRTException(Context.INVALID_PARAM); 
                }
                if(credential instanceof Password) {
                    msg.add("password", ((Password)credential).getPassword());
                } else {
                    throw new SecRTException(Context.INVALID_PARAM); 
                }
            }
        } catch(TibrvException tibrve) {
            throw new SecRTException(Context.FAILURE);
        }
    }

    /**
     * This is an inner class, so instances need an enclosing Comm; the decoder creates a throwaway
     * Comm for that. clear resets the result code to FAILURE and nulls the statement, error and
     * properties, but leaves mRequestType and mStatusCodes untouched.
     */
    public class DecodeResponseReturn {
        
        public int mResultCode;
        public String mErrorString;
        public Statement mStatement;
        public int mRequestType;
        public Hashtable mProps[];
        public Vector mStatusCodes;

        DecodeResponseReturn() {
            clear();
        }
        
        public void clear() {
            mResultCode = Context.FAILURE;
            mErrorString = null;
            mStatement = null;
            mProps = null;
        }
    }

    static DecodeResponseReturn decodeResponse(TibrvMsg response,
                                                            TibrvMsg request,
                                                            Context context) 
                throws SecRTException {
        DecodeResponseReturn responseData = (new Comm()).new DecodeResponseReturn();

        try {
            
            responseData.mResultCode = response.getAsInt("resultcode",0);
            // The reply's type must equal the type of the request it answers. A mismatch is
            // rejected as FAILURE before the error string or any payload is read.
            responseData.mRequestType = response.getAsInt("type", 0);
            // Validate request type.
            if(responseData.mRequestType != request.getAsInt("type", 0)) {
                throw new SecRTException(Context.FAILURE);
            }
            responseData.mErrorString = (String)response.get("errorstring");
            // A statement arrives as a byte buffer and is turned back into a Statement by the
            // context. newStatement may itself throw SecRTException.
            byte[] msgBuffer = (byte[])response.get("statement");
            
            if(msgBuffer != null) {
                responseData.mStatement = context.newStatement(msgBuffer);
                
            }
            
            // Properties arrive as a nested message whose fields each hold the bytes of another
            // message; see propsMessageToPropsArray.
            TibrvMsg msg = (TibrvMsg)response.get("props");
            if(msg != null) {
                responseData.mProps = propsMessageToPropsArray(msg); 
            }
            
            msgBuffer = (byte[])response.get("statuscodes");
            if(msgBuffer != null) {
                responseData.mStatusCodes = statusStringToStatus(msgBuffer);
            }
            
        } catch( ClassCastException cast) {
            // A ClassCastException means a field was present with an unexpected type, and it is
            // reported as FAILURE.
            throw new SecRTException(Context.FAILURE);
        } catch(TibrvException tibrve) {
            throw new SecRTException(Context.FAILURE);
        } 
        
        return responseData;
    }

    /**
     * clear resets the result code to FAILURE and nulls the error, ACL, operation and NOOP flag.
     * The session-variable and user vectors stay null until a matching reply fills them.
     */
    public class DecodeManagementResponseReturn {
        public int mResultCode;
        public String mErrorString;
        public String mRequestType;
        public Vector mACL;
        public Boolean mSetACLFromParentNOOP;
        public Vector mSessionVars;
        public Vector mUsers;
        
        DecodeManagementResponseReturn() {
            clear();
        }
        
        public void clear() {
            mResultCode = Context.FAILURE;
            mErrorString = null;
            mACL = null;
            mRequestType = null;
            mSetACLFromParentNOOP = null;
        }
    }
    
    static DecodeManagementResponseReturn decodeManagementResponse(TibrvMsg response,
                                                            TibrvMsg request,
                                                            ManagementProxy mgmt) throws SecRTException {
        int i, count;
        TibrvMsgField field;
        DecodeManagementResponseReturn responseData = (new Comm()).new DecodeManagementResponseReturn();
        
        try {
            responseData.mResultCode = response.getAsInt("resultcode",0);
            
            if(request.getAsInt("type", 0) != response.getAsInt("type", 0)) {
                throw new SecRTException(Context.FAILURE);
            }

            // The reply must echo the request's reqOp exactly, case included. A missing or
            // different value is rejected as FAILURE.
            responseData.mRequestType = (String)response.get("reqOp");
            if(responseData.mRequestType == null) {
                throw new SecRTException(Context.FAILURE);
            }

            // This must be the same as what was in the request
            if(responseData.mRequestType.equals((String)request.get("reqOp")) == false) {
                throw new SecRTException(Context.FAILURE);
            }
            responseData.mErrorString = (String)response.get("errorstring");

            // The operation names below are matched exactly, case included. An operation with no
            // branch returns only the result code, error string and operation.
            if(responseData.mRequestType.equals("init")) {
                responseData.mSetACLFromParentNOOP = new Boolean(response.getAsBoolean("setACLFromParentNOOP",0));
            } else if(responseData.mRequestType.equals("getACL")) {
                // Extract the ACL
                TibrvMsg aclMessage = (TibrvMsg)response.get("ACL");
                // Each ACL field named Group or Principal becomes a new object from the proxy's
                // context, in message order. Any other field name rejects the whole reply.
                if(aclMessage != null) {
                    responseData.mACL = new Vector();
                    count = aclMessage.getNumFields();
                    for(i=0;i < count; i++) {
                        field = aclMessage.getFieldByIndex(i);
                        if(field.name.equals("Group")) {
                            responseData.mACL.addElement(mgmt.mContext.newGroup((String)field.data));
                        } else if(field.name.equals("Principal")) {
                            responseData.mACL.addElement(mgmt.mContext.newPrincipal((String)field.data));
                        } else {
                            throw new SecRTException(Context.FAILURE);
                        }
                    }
                }
            } else if(responseData.mRequestType.equals("getHTTPSessionVars")) {
                TibrvMsg sessionVarMessage = (TibrvMsg)response.get("HTTPSessionVars");
                if(sessionVarMessage != null) {
                    responseData.mSessionVars = new Vector();
                    count = sessionVarMessage.getNumFields();
                    for(i=0;i < count; i++) {
                        field = sessionVarMessage.getFieldByIndex(i);
                        responseData.mSessionVars.addElement((String)field.data);
                    }
                }
            } else if(responseData.mRequestType.equals("getAllResources")) {
                // Resource strings are stored in mSessionVars, the same vector that holds session
                // variables, so mRequestType tells which list it holds.
                TibrvMsg resourceMessage = (TibrvMsg)response.get("ResourceStrings");
                if(resourceMessage != null) {
                    responseData.mSessionVars = new Vector();
                    count = resourceMessage.getNumFields();
                    for(i=0;i < count; i++) {
                        field = resourceMessage.getFieldByIndex(i);
                        responseData.mSessionVars.addElement((String)field.data);
                    }
                }
            } else if(responseData.mRequestType.equals("getAllUsers")) {
                TibrvMsg userMessage = (TibrvMsg)response.get("Users");
                if(userMessage != null) {
                    responseData.mUsers = new Vector();
                    count = userMessage.getNumFields();
                    for(i=0;i < count; i++) {
                        field = userMessage.getFieldByIndex(i);
                        responseData.mUsers.addElement((String)field.data);
                    }
                }
            } else if(responseData.mRequestType.equals("getAllUserDirs")) {
                // User directories likewise go into mUsers, so mRequestType tells which list a
                // caller is reading.
                TibrvMsg userDirMessage = (TibrvMsg)response.get("Directories");
                if(userDirMessage != null) {
                    responseData.mUsers = new Vector();
                    count = userDirMessage.getNumFields();
                    for(i=0;i < count; i++) {
                        field = userDirMessage.getFieldByIndex(i);
                        responseData.mUsers.addElement((String)field.data);
                    }
                }
            }
        } catch( ClassCastException cast) {
            throw new SecRTException(Context.FAILURE);
        } catch( NullPointerException nptr) {
            // Any NullPointerException raised while unpacking is also reported as FAILURE.
            throw new SecRTException(Context.FAILURE);
        } catch(TibrvException tibrve) {
            throw new SecRTException(Context.FAILURE);
        } 
        
        return responseData;
    }
    
    static TibrvMsg generateManagementRequest(ManagementProxy mgmtProxy,
                                              PrincipalPriv callerPrincipalPriv,     
                                              String repositoryName,
                                              Resource resource,
                                              Vector acl,
                                              String requestOp) throws SecRTException {
       // The short form has no object, recursion or new name, so deleteResource and renameResource
       // need the long form to carry them.
       return generateManagementRequest(mgmtProxy, callerPrincipalPriv, repositoryName, resource, acl, requestOp, null, false, null);
    }
    
    static TibrvMsg generateManagementRequest(ManagementProxy mgmtProxy,
                                              PrincipalPriv callerPrincipalPriv,     
                                              String repositoryName,
                                              Resource resource,
                                              Vector acl,
                                              String requestOp,
                                              String obj, boolean recurse,
                                              String newObj)
            throws SecRTException {
        int recurse_value;
        Enumeration iterator;
        Object obj_from_iterator;
        
        try {
            TibrvMsg msg = new TibrvMsg();
                        
            recurse_value = (recurse ? 1 : 0);
            
            // Both the proxy and the caller are required; without them the request is rejected
            // before anything is added.
            if((mgmtProxy == null) || (callerPrincipalPriv == null)) { 
                throw new SecRTException(Context.INVALID_PARAM);
            }
            
            msg.add("type", RequestTypeManagement); // means this is a mgmt request.
            msg.addU32("flags", 0);
            msg.add("reqOp", requestOp);
            
            if(repositoryName != null) {
                msg.add("repoInstanceName",repositoryName);
            }

            addIdentityToRequest(callerPrincipalPriv, msg);
            
            // Operations are matched ignoring case. An operation with no branch produces a message
            // with only the common fields.
            if(requestOp.equalsIgnoreCase("init")) {
                // Nothing to do.
            } else if(requestOp.equalsIgnoreCase("setACL")) {
                // Client must provide a resource and a tibrvmsg of principals and groups (ACL)
                if(resource == null) {
                    throw new SecRTException(Context.INVALID_PARAM);
                }
                msg.add("object",resource.getObject());
                msg.add("operation",resource.getOperation());

                // Hierarchy delimiters are sent only when the proxy reports a hierarchical
                // repository, in every branch below.
                if(mgmtProxy.getHierarchical()) {
                    msg.add("hierarchyDelimiters",
                            mgmtProxy.mContext.getHierarchyDelimitersString());
                }
                
                // Must be well formed to build the tibrvmsg
                if(acl == null) {
                    throw new SecRTException(Context.INVALID_PARAM);
                } else {
                    // The ACL becomes a nested message with one Principal or Group field per
                    // entry, in Vector order. Any other element rejects the request with
                    // INVALID_PARAM, and an empty Vector gives an empty ACL message.
                    TibrvMsg grps = new TibrvMsg();

                    iterator = acl.elements();
                
                    while(iterator.hasMoreElements()) {
                        obj_from_iterator = iterator.nextElement();
                        if(obj_from_iterator instanceof Principal) {
                            grps.add("Principal",((Principal)obj_from_iterator).getName());
                        } else if(obj_from_iterator instanceof Group) {
                            grps.add("Group",((Group)obj_from_iterator).getName());
                        } else {
                            throw new SecRTException(Context.INVALID_PARAM);
                        }
                    }
                    msg.add("ACL",grps);
                }
            } else if((requestOp.equalsIgnoreCase("setACLFromParent")) ||
                      (requestOp.equalsIgnoreCase("getACL"))) {
                if(resource == null) {
                    throw new SecRTException(Context.INVALID_PARAM);
                }
                msg.add("object",resource.getObject());
                msg.add("operation",resource.getOperation());
                
                if(mgmtProxy.getHierarchical()) {
                    msg.add("hierarchyDelimiters",
                            mgmtProxy.mContext.getHierarchyDelimitersString());
                }
                // recurse is sent as 1 or 0.
                msg.add("recurse",recurse_value);
            } else if(requestOp.equalsIgnoreCase("deleteResource")) {
                if(mgmtProxy.getHierarchical()) {
                    msg.add("hierarchyDelimiters",
                            mgmtProxy.mContext.getHierarchyDelimitersString());
                }
                // deleteResource and renameResource take the object name directly rather than from
                // a Resource, and no operation is sent.
                msg.add("object",obj);
                msg.add("recurse",recurse_value);
            } else if(requestOp.equalsIgnoreCase("renameResource")) {
                if(mgmtProxy.getHierarchical()) {
                    msg.add("hierarchyDelimiters",
                            mgmtProxy.mContext.getHierarchyDelimitersString());
                }
                msg.add("object",obj);
                msg.add("newObject",newObj);
                msg.add("recurse",recurse_value);
            }

            return msg;
        } catch(TibrvException tibrve) {
            throw new SecRTException(Context.FAILURE);
        }
    }

    /**
     * Copies each field name and its String value into a Hashtable. When names repeat the later
     * field wins, and a non-String value throws ClassCastException to the caller.
     */
    static Hashtable propsMessageToProps(TibrvMsg msg) throws TibrvException {
        Hashtable table = new Hashtable();
        TibrvMsgField property;
        int i, count;

        count = msg.getNumFields();
        for(i = 0; i < count; i++) {
            property = msg.getFieldByIndex(i);
            table.put(property.name, (String)property.data);
        }
        return table;
    }
                                        
    /**
     * Field i of the outer message holds the serialized bytes of the i-th properties message, so
     * the array keeps field order. Example: an outer message with two fields gives an array of two
     * tables.
     */
    static Hashtable[] propsMessageToPropsArray(TibrvMsg msg) 
                throws TibrvException{
        int i, count;
        byte[] b;

        count = msg.getNumFields();

        Hashtable[] propsArray = new Hashtable[count];

        for (i = 0; i < count; i++) {
            b = (byte[])msg.getFieldByIndex(i).data;
            propsArray[i] = propsMessageToProps(new TibrvMsg(b));
        }

        return propsArray;
    }

    /**
     * Collects each field's data, uncast and in field order, from the message encoded in buffer.
     */
    static Vector statusStringToStatus(byte[] buffer) throws TibrvException {
        Vector statusCodes = new Vector();
        TibrvMsg codeMessage = new TibrvMsg(buffer);
        int i,count = codeMessage.getNumFields();

        for(i=0; i < count; i++) {
            statusCodes.add(codeMessage.getFieldByIndex(i).data);
        }
        return statusCodes;
    }
                                        
}
