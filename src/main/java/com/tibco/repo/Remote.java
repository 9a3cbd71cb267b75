/*
 * Static helpers that encode and decode the repository's request/reply protocol on TibrvMsg
 * messages. A request starts in newReqMsg with a context number and an operation code. It is
 * filled through the appendReqArg overloads, keyed by the string constants, and the receiver reads
 * it with getOp, getContext and the get*Arg readers. A reply carries its payload in a single
 * "reply" field set by setReply, and getReply turns that field back into typed objects by
 * switching on the operation code. Nodes, global variables, permission lists and commit data each
 * have a toMsg encoder paired with a reader, so both sides must agree on field names such as "n",
 * "g", "s", "i" and "null". Errors travel as a class name plus strings and are rebuilt by
 * reflection in getException.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.DomainConnectInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoSecurityAuthenticationExpiredException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.repo.secure.RepoSecure;
import com.tibco.security.AuthenticationStatement;
import com.tibco.security.Context;
import com.tibco.security.ContextFactory;
import com.tibco.security.SecRTException;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Holds no state: every member is static, so the class only groups the protocol constants and
 * codecs. Operation codes run from 1 to 42 plus 106, and the string constants name message fields.
 * ARRAY_INC is the growth step that readGlobalNameArray and readIntArray use when they enlarge
 * their buffers.
 */
public final
class Remote {
    /* package */ final static String NULL_GLOBAL_NAME = "%nullGOLOBALnAme";
    /* package */ final static String USER = "user";
    /* package */ final static String NAME = "name";
    /* package */ final static String NAMES = "names";
    /* package */ final static String ID = "id";
    /* package */ final static String AUTH = "auth";
    /* package */ final static String WITH_DATA = "withData";
    /* package */ final static String ACCESS_TYPE = "access";
    /* package */ final static String RESOURCE = "resource";
    /* package */ final static String PRIV = "priv";
    /* package */ final static String LOCK_OR_RESERVE = "LOR";
    /* package */ final static String GET_ALL_ACL_ONLY_NAME = "ONLYNAME";
    /* package */ final static String HOLD_LOCK_ON_NODES = "holdLockOnNodes";
    /* package */ final static String FORCE = "force";
    /* package */ final static String NUM_PARTS = "numParts";
    /* package */ final static String CUR_PART = "curPart";
	/* package */ final static int FETCH_SKELETON = 1;
	/* package */ final static int RESERVE_DIR = 2;
	/* package */ final static int RESERVE_OBJ = 3;
	/* package */ final static int FETCH_REF_IDS = 4;
	/* package */ final static int FETCH_NODES = 5;
	/* package */ final static int COMMIT = 6;
	/* package */ final static int ROLLBACK = 7;
	/* package */ final static int GET_CLIENT_ID = 8;
	/* package */ final static int DROP_CLIENT_ID = 9;
	/* package */ final static int LOCK_NODE = 10;
	/* package */ final static int LOCK_NODE_LIST = 11;
	/* package */ final static int FETCH_NODE_AND_PARENTS = 12;
	/* package */ final static int GET_COMMIT_COUNT = 13;
	/* package */ final static int CHECK_EXISTS = 14;
	/* package */ final static int FETCH_NODE_BY_NAME = 15;
	/* package */ final static int FETCH_NODES_BY_NAME = 16;
	/* package */ final static int FETCH_MISSING_CHILDREN = 17;
	/* package */ final static int FETCH_NODE_NAMES = 18;
	/* package */ final static int FETCH_MISSING_PARENTS = 19;
	/* package */ final static int FETCH_NODE_AND_PARENTS_BY_ID = 20;
	/* package */ final static int RESERVE_OBJS = 21;
	/* package */ final static int RESERVE_DIRS = 22;
	/* package */ final static int SERVER_STATE_READ_ONLY = 23;
	/* package */ final static int GET_ALL_GLOBAL_VAR_VALS = 24;
	/* package */ final static int GET_ALL_GLOBAL_VARS = 25;
	/* package */ final static int GET_GLOBAL_VAR = 26;
	/* package */ final static int REMOVE_GLOBAL_VAR = 27;
	/* package */ final static int SET_GLOBAL_VAR = 28;
	/* package */ final static int LOCK_GLOBAL_VAR = 29;
	/* package */ final static int CHECK_ROOT_SECURITY = 30;
	/* package */ final static int GET_ALL_RESOURCES = 31;
	/* package */ final static int GET_ALL_USERS = 32;
	/* package */ final static int GET_ACL = 33;
	/* package */ final static int LOCK_RULE = 34;
	/* package */ final static int RESERVE_RULE = 35;
	/* package */ final static int GET_REFERENCING_NODES = 36;
	/* package */ final static int FETCH_INDIVIDUAL_NODE_NAMES = 37;
	/* package */ final static int IS_AUTHORIZED = 38;
	/* package */ final static int GET_AUTHENTICATION_STATEMENT = 39;
    /* package */ final static int GET_ALL_ACL = 40;
    /* package */ final static int UNLOCK_NODE_LIST = 41;
    /* package */ final static int PARTITIONED_COMMIT = 106;
    /* package */ final static int FETCH_NODE_LOCKER = 42;
    /* package */ final static int ARRAY_INC = 16;
    /**
     * Field names for a deployment connection message. It holds either repoUrl alone or the six
     * JDBC settings, as written by toMsg(DomainConnectInfo) and read back by
     * msgToDeploymentConfig.
     */
    protected final static String jdbcDriverStr = "jdbcDriver";
    protected final static String jdbcUrlStr = "jdbcUrl";
    protected final static String dbUserStr = "dbUser";
    protected final static String dbPWStr = "dbPW";
    protected final static String dbMinConnsStr = "dbMinConns";
    protected final static String dbMaxConnsStr = "dbMaxConns";
    protected final static String repoUrlStr = "repoUrl";

    // Read-only operations return false, everything else counts as an update.
    public final static boolean isUpdate(int op) {
	final boolean result;

	// Codes not listed here fall to default and count as updates. That includes the reserve,
	// commit, lock and global-variable write codes, FETCH_NODE_LOCKER, UNLOCK_NODE_LIST and
	// unknown values such as 0.
	switch (op) {
	case FETCH_SKELETON:
	case FETCH_REF_IDS:
	case FETCH_NODES:
	case FETCH_NODE_AND_PARENTS:
	case GET_COMMIT_COUNT:
	case CHECK_EXISTS:
	case FETCH_NODE_BY_NAME:
	case FETCH_NODES_BY_NAME:
	case FETCH_MISSING_CHILDREN:
	case FETCH_NODE_NAMES:
	case FETCH_MISSING_PARENTS:
	case FETCH_NODE_AND_PARENTS_BY_ID:
	case GET_ALL_GLOBAL_VAR_VALS:
	case GET_ALL_GLOBAL_VARS:
	case GET_GLOBAL_VAR:
	case CHECK_ROOT_SECURITY:
	case GET_ALL_RESOURCES:
	case GET_ALL_USERS:
	case GET_ACL:
	case GET_REFERENCING_NODES:
	case FETCH_INDIVIDUAL_NODE_NAMES:
	case IS_AUTHORIZED:
	case GET_AUTHENTICATION_STATEMENT:
	case GET_ALL_ACL:
	    result = false;
	    break;
	default:
	    result = true;
	}
	return result;
    }
    
    /**
     * Every request begins with these two fields. getContext and getOp read them back and return 0
     * when the field is absent, a value that matches no operation code.
     */
    protected final static TibrvMsg newReqMsg(int op, int context)throws TibrvException{
    	  TibrvMsg msg = new TibrvMsg();
    	  msg.add("context",context);
    	  msg.add("op",op);
    	  return msg;
    }
    
    /**
     * Replaces the existing context field in place, so a message built by newReqMsg can carry a
     * new context number without being rebuilt. A null message is ignored.
     */
    protected final static void updateConxtexNumber(TibrvMsg msg,int num)throws TibrvException{
    	if (msg != null){
    	    msg.update("context",num);
    	}
    }
    
    /**
     * Gives a display name for an operation code, or null for codes without a case here, such as
     * UNLOCK_NODE_LIST, FETCH_NODE_AND_PARENTS_BY_ID and PARTITIONED_COMMIT. Callers that print
     * the result must expect null.
     */
    protected final static String opToString(int op){
    	switch(op){
    	
    	case Remote.FETCH_SKELETON: return "FetchSkeleton";
    	case Remote.RESERVE_DIR: return "ReserveDir";
    	case Remote.RESERVE_OBJ: return "ReserveObj";
    	case Remote.FETCH_REF_IDS: return "FetchRefIds";
    	case Remote.FETCH_NODES: return "FetchNodes";
    	case Remote.COMMIT: return "Commit";
    	case Remote.ROLLBACK: return "Rollback";
    	case Remote.GET_CLIENT_ID: return "GetClientId";
    	case Remote.DROP_CLIENT_ID: return "DropClientId";
    	case Remote.LOCK_NODE: return "LockNode";
    	case Remote.LOCK_NODE_LIST: return "lockNodeList";
    	case Remote.FETCH_NODE_AND_PARENTS: return "fetchNodeAndParents";
    	case Remote.GET_COMMIT_COUNT: return "GetCommitCount";
    	case Remote.CHECK_EXISTS: return "CheckExists";
    	case Remote.FETCH_NODE_BY_NAME: return "FetchNodeByName";
    	case Remote.FETCH_NODES_BY_NAME: return "FetchNodesByName";
    	case Remote.FETCH_MISSING_CHILDREN: return "FetchMissingChildren";
    	case Remote.FETCH_NODE_NAMES: return "FetchNodeNames";
    	case Remote.FETCH_MISSING_PARENTS: return "FetchMissingParents";
    	case Remote.RESERVE_OBJS: return "ReserveObjs";
    	case Remote.RESERVE_DIRS: return "ReserveDirs";
    	case Remote.SERVER_STATE_READ_ONLY: return "ServerStateReadOnly";
    	case Remote.GET_ALL_GLOBAL_VAR_VALS: return "GetAllGlobalVarVals";
    	case Remote.GET_ALL_GLOBAL_VARS: return "GetAllGlobalVars";
    	case Remote.GET_GLOBAL_VAR: return "GetGlobalVar";
    	case Remote.REMOVE_GLOBAL_VAR: return "RemoveGlobalVar";
    	case Remote.SET_GLOBAL_VAR: return "SetGlobalVar";
    	case Remote.LOCK_GLOBAL_VAR: return "LockGlobalVar";
    	case Remote.CHECK_ROOT_SECURITY: return "CheckRootSecurity";
    	case Remote.GET_ALL_RESOURCES: return "GetAllReources";
    	case Remote.GET_ALL_USERS: return "GetAllUsers";
    	case Remote.GET_ACL: return "GetACL";
    	case Remote.LOCK_RULE: return "LockRule";
    	case Remote.RESERVE_RULE: return "ReserveRule";
    	case Remote.GET_REFERENCING_NODES: return "GetReferencingNodes";
    	case Remote.FETCH_INDIVIDUAL_NODE_NAMES: return "FetchIndividualNodeName";
    	case Remote.IS_AUTHORIZED: return "IsAuthorized";
    	case Remote.GET_AUTHENTICATION_STATEMENT: return "GetAuthenticationStatement";
    	case Remote.GET_ALL_ACL: return "GetAllACL";
    	case Remote.FETCH_NODE_LOCKER: return "FetchNodeLocker";
    	default: return null;
    	}
    }
    
    /**
     * Replies always carry the context number, but the op field is added only for
     * SERVER_STATE_READ_ONLY, so getOp on any other reply yields 0.
     */
    protected final static TibrvMsg newReplyMsg(int op, int context) throws TibrvException{
    	  TibrvMsg msg = new TibrvMsg();
    	  msg.add("context",context);
    	  if(op == Remote.SERVER_STATE_READ_ONLY)
    	      msg.add("op",op);
    	  return msg;
    }
    
    /**
     * The scalar overloads store the value directly under the key. The array and object overloads
     * below instead nest a TibrvMsg built by the matching toMsg encoder.
     */
    protected final static void appendReqArg(TibrvMsg msg, String key, Object value)throws TibrvException{
    	msg.add(key,value);
    }

    protected final static void appendReqArg(TibrvMsg msg, String key, int value)throws TibrvException{
    	msg.add(key,value);
    }
    
    protected final static void appendReqArg(TibrvMsg msg, String key, boolean value)throws TibrvException{
    	msg.add(key,value);

    }
    
    /**
     * Nests one "p" sub-message per PermissionInfo. A null array still produces an empty nested
     * message rather than an absent field.
     */
    protected final static void appendReqArg(TibrvMsg msg, String key, PermissionInfo[] value)throws TibrvException{
    	TibrvMsg privs = Remote.toMsg(value);
    	msg.add(key,privs);
    }

    /**
     * Each string becomes an "s" field of the nested message; getStrArray reads them back by
     * position and ignores field names.
     */
    protected final static void appendReqArg(TibrvMsg msg, String key, String[] value)throws TibrvException{
    	TibrvMsg strs = Remote.toMsg(value);
    	msg.add(key,strs);
    }
    
    
    /**
     * Null entries become a "null" field holding -1, so msgToGlobalVarArray can restore a null in
     * the same position.
     */
    protected final static void appendReqArg(TibrvMsg msg, String key, GlobalVar[] value)throws TibrvException{
    	TibrvMsg gvars = Remote.toMsg(value);
	    msg.add(key, gvars);
    }
    
    /**
     * Names are sent as their toString form under "s", and getGlobalNameArrayArg rebuilds
     * GlobalName objects from that text.
     */
    protected final static void appendReqArg(TibrvMsg msg, String key, GlobalName[] value)throws TibrvException{
    	TibrvMsg gnames = Remote.toMsg(value);
    	msg.add(key, gnames);
    }
    
    /**
     * Defaults to the non-blast form: one "i" field per element inside a nested message.
     */
    protected final static void appendReqArg(TibrvMsg msg, String key, int[] value)throws TibrvException{
    	appendReqArg(msg, key, value, false);
    }
    
    /**
     * With blastFlag the whole int[] is stored as a single array field; otherwise each element is
     * a separate "i" field of a nested message. getIntArray accepts either shape, so the reader
     * does not need to know which one was used.
     */
    protected final static void appendReqArg(TibrvMsg msg, String key, int[] value, boolean blastFlag)
    	throws TibrvException {
    	if (blastFlag) {
    	    msg.add(key, value);
    	} else {
            TibrvMsg ints = Remote.toMsg(value);
            msg.add(key, ints);
    	}
    }


    /**
     * Passes reserveNodes in the flagWithData position and incNodeIDs in the flagSendID position
     * of toMsg(CommitData, ...), with blast off and the added nodes included.
     */
    protected final static void appendCommitDataReqArg(TibrvMsg msg, String key, CommitData value,
    							    boolean reserveNodes,
    							    boolean incNodeIDs)
    	throws TibrvException, RepoException {

    	TibrvMsg commitMsg = Remote.toMsg(value, reserveNodes, incNodeIDs, false, true);
    	msg.add(key,commitMsg);
    }
    

    /**
     * Same as appendCommitDataReqArg except that the last flag is false, so the "added" node list
     * is left out of the encoded commit even when the commit has one.
     */
    protected final static void appendCommitDataNoAddReqArg(TibrvMsg msg, String key, CommitData value,
    							    boolean reserveNodes,
    							    boolean incNodeIDs)
    	throws TibrvException, RepoException {

    	TibrvMsg commitMsg = Remote.toMsg(value, reserveNodes, incNodeIDs, false, false);
    	msg.add(key,commitMsg);
    }

    /**
     * toMsg wraps the statement in a sub-message whose "auth" field holds the opaque buffer. A
     * null statement yields a null sub-message.
     */
    protected final static void appendReqArg(TibrvMsg msg, String key, AuthenticationStatement value)throws TibrvException{

    	TibrvMsg authMsg = Remote.toMsg(value);
    	msg.add(key,authMsg);
    }

    /**
     * Unwraps an AuthenticationWrapper first, then writes the statement's toBuffer bytes as an
     * opaque "auth" field. A null value, or a wrapper whose getAuth returns null, adds nothing.
     * Any other type also adds nothing and only prints its class name to standard output.
     */
    protected final static void appendAuthReqArg(TibrvMsg msg, Object value)throws TibrvException{
    	if (value != null && value instanceof AuthenticationWrapper) {
    	    value = ((AuthenticationWrapper) value).getAuth();
        }
    	if (value == null) return;
    	if (value instanceof AuthenticationStatement)
    	    msg.add("auth",
                    ((AuthenticationStatement) value).toBuffer(),
                    TibrvMsg.OPAQUE
                    );
    	else System.out.println("auth is type class" + value.getClass().getName());
    }

    /**
     * Unwraps the same way as appendAuthReqArg, but uses update, so an existing "auth" field is
     * replaced instead of a second one being added.
     */
    protected final static void updateAuthReqArg(TibrvMsg msg, Object value)throws TibrvException{
    	if (value != null && value instanceof AuthenticationWrapper) {
    	    value = ((AuthenticationWrapper) value).getAuth();
    	}
    	if (value == null) return;

    	if (value instanceof AuthenticationStatement)
    	    msg.update("auth",
                    ((AuthenticationStatement) value).toBuffer(),
                    TibrvMsg.OPAQUE
                    );
    	else System.out.println("auth is type class" + value.getClass().getName());
    }
    
    protected final static int getContext(TibrvMsg msg) throws TibrvException{
    	int context = 0;
    	Object arg = msg.get("context");
    	// Any numeric field type is accepted. A missing or non-numeric field leaves the result at
    	// 0.
    	if(arg instanceof Number)
    	    context = ((Number)arg).intValue();
    	return context;
    }

    /**
     * Accepts a Boolean or a number, and any nonzero number counts as true; a missing or
     * other-typed field returns def. Example: a field holding 2 reads as true, and one holding
     * "yes" returns def.
     */
    protected final static boolean getBooleanArg(TibrvMsg msg, String name, boolean def)throws TibrvException{
    	Object arg = msg.get(name);
    	if(arg instanceof Boolean)
    	    return ((Boolean)arg).booleanValue();
    	if(arg instanceof Number)
    	    return 0 == ((Number)arg).intValue() ? false: true;
    	return def;
    }
    
    /**
     * Numbers of any width are narrowed through intValue, so a long beyond int range wraps;
     * anything else gives def.
     */
    protected final static int getIntArg(TibrvMsg msg, String name, int def)throws TibrvException{
    	Object arg = msg.get(name);
    	if(arg instanceof Number)
    	    return ((Number)arg).intValue();
    	return def;
    }
    
    /**
     * Any present value is converted with toString, so non-string fields also come back as text.
     * When intern is set, equal results are the same String instance.
     */
    protected final static String getStringArg(TibrvMsg msg, String name, boolean intern)throws TibrvException{
    	Object value = msg.get(name);
    	if(null != value )
    		return intern ? value.toString().intern() : value.toString();
    	return null;
    }
    
    /**
     * Returns null only when the field is absent; a present field that is not a nested message
     * gives an empty array. Every field of the nested message is taken in order, whatever its
     * name, and its text is interned before it becomes a GlobalName.
     */
    protected final static GlobalName[] getGlobalNameArrayArg(TibrvMsg msg, String name)throws TibrvException{
    	List gvarNames = new ArrayList();
    	Object arg = msg.get(name);
    	if(null == arg)
    	    return null;

    	if(arg instanceof TibrvMsg){
    	    TibrvMsg packed = (TibrvMsg) arg;
    	    int count = packed.getNumFields();
    	    try{
	        	for(int i = 0; i<count; i++){
                    gvarNames.add(packed.getFieldByIndex(i).data.toString().intern());
                }
	    	} catch(NoSuchElementException e){
            }
    	}
    	GlobalName[] arr = new GlobalName[gvarNames.size()];
    	Iterator it = gvarNames.iterator();
    	int i=0;
    	while(it.hasNext())
    	    arr[i++] = new GlobalName((String)it.next());
    	return arr;
    }

    protected final static CommitData getCommitDataArg(TibrvMsg msg, String name)throws TibrvException{
    	Object value = msg.get(name);
    	// Only a nested message is decoded. readCommitData then fills every commit field,
    	// including the ACL add and delete lists.
    	if(value instanceof TibrvMsg )
    	    return readCommitData((TibrvMsg)value);
    	return null;
    }
    
    protected final static int getOp(TibrvMsg msg)throws TibrvException{
    	int op = 0;
    	Object op_arg = msg.get("op");
    	if(op_arg instanceof Number)
    	    op = ((Number)op_arg).intValue();
    	return op;
    }
 

    
    /**
     * A TibrvException during the read is swallowed and treated like a missing name, so both cases
     * raise OperationFailedException.
     */
    protected final static String getVarName(TibrvMsg msg)throws OperationFailedException{
    	Object name = null;
    	try{
            name = msg.get("name");
        } catch (TibrvException e) {}
    	if(null == name)
    	    throw new OperationFailedException("No variable name specified");
    	return name.toString();
    }
    
    /**
     * Unlike getVarName, a missing "newValue" field or a read failure is not an error and returns
     * null.
     */
    protected final static String getVarVal(TibrvMsg msg)throws OperationFailedException{
    	Object newValue = null;
    	try{ 
            newValue = msg.get("newValue");
        } catch(TibrvException e) {}
    	return null == newValue ? null : newValue.toString();
    }

   /**
    * The reply is a nested message of "n" sub-messages, with "null" placeholders for null entries.
    * Node names are always included because blast mode is off.
    */
   protected final static void setNodeArrayReply(TibrvMsg msg, Node[] value, boolean withData)
    	throws TibrvException {
    	msg.add("reply",nodeArrayToMsg(value, withData));
    }

    /**
     * Elements of a mixed list of Node and Integer become "n" and "i" fields in list order, and
     * readNodeAndIntList decodes them by field type. Elements of any other type are dropped.
     */
    protected final static void setListReply(TibrvMsg msg, List value, boolean withData)
    	throws TibrvException {
    	msg.add("reply",nodeListToMsg(value, withData));
    }

     protected final static void setReply(TibrvMsg msg, SkeletonInfo value)
    	throws TibrvException {
    	msg.add("reply",toMsg(value));
    }

     protected final static void setReply(TibrvMsg msg, CommitInfo value)
    	throws TibrvException {
    	msg.add("reply",toMsg(value));
    }

    /**
     * The raw array form is used only when blastFlag is set and the array exists. A null array
     * always becomes an empty nested message.
     */
    protected final static void setReply(TibrvMsg msg, int[] value, boolean blastFlag)
    	throws TibrvException {
    	if (blastFlag && value != null)
    	    msg.add("reply",value);
    	else
    	    msg.add("reply",toMsg(value));
    }

    /**
     * Sends the node without its data tree. nodeToMsgOrNull yields null for a null node or when
     * encoding throws an IOException.
     */
    protected final static void setReply(TibrvMsg msg, Node value)
    	throws TibrvException {
    	msg.add("reply",nodeToMsgOrNull(value, false /*withData*/, false));
    }

    /**
     * Stores the object as it is. getReply returns such raw values unchanged for GET_COMMIT_COUNT,
     * CHECK_ROOT_SECURITY and IS_AUTHORIZED.
     */
    protected final static void setReply(TibrvMsg msg, Object value)
    	throws TibrvException {
    	msg.add("reply",value);
    }

    protected final static void setReply(TibrvMsg msg, long value)
    	throws TibrvException {
    	msg.add("reply",value);
    }

    protected final static void setReply(TibrvMsg msg, GlobalName[] value)
    	throws TibrvException {
    	msg.add("reply",toMsg(value));
    }

    protected final static void setReply(TibrvMsg msg, GlobalVar[] value)
    	throws TibrvException {
    	msg.add("reply",toMsg(value));
    }

    protected final static void setReply(TibrvMsg msg, GlobalVar value)
    	throws TibrvException {
    	msg.add("reply",toMsg(value));
    }

    protected final static void setReply(TibrvMsg msg, String[] value)
    	throws TibrvException {
    	msg.add("reply",toMsg(value));
    }

    protected final static void setReply(TibrvMsg msg, PermissionInfo[] value)
    	throws TibrvException {
    	msg.add("reply",toMsg(value));
    }

    protected final static void setReply(TibrvMsg msg, AuthenticationStatement value)
    	throws TibrvException {
    	msg.add("reply",toMsg(value));
    }

    /**
     * Decodes the "reply" field according to the operation code, so the caller must pass the same
     * op that the request used. Wrongly shaped payloads become null instead of raising, and
     * unlisted codes such as UNLOCK_NODE_LIST yield null. Example: for FETCH_NODES, a nested
     * message with two "n" fields and one "null" field becomes a Node[3] with null at the
     * placeholder's position.
     */
    protected final static Object getReply(TibrvMsg reply, int op)
    	throws TibrvException, RepoException {
	
	// DROP_CLIENT_ID has no payload, so the reply field is not read at all.
	if (Remote.DROP_CLIENT_ID == op) {
	    return null;
	}
	
	Object tmp = reply.get("reply");
	    switch (op) {
	    case Remote.FETCH_SKELETON: case Remote.ROLLBACK: {
            if (tmp instanceof TibrvMsg) {
                tmp = readSkeletonInfo((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
	    case Remote.RESERVE_DIR:
	    case Remote.RESERVE_OBJ:
	    case Remote.FETCH_NODES:
	    case Remote.FETCH_NODE_AND_PARENTS:
	    case Remote.FETCH_NODES_BY_NAME:
	    case Remote.FETCH_MISSING_PARENTS:
	    case Remote.FETCH_NODE_AND_PARENTS_BY_ID:
	    case Remote.RESERVE_OBJS:
	    case Remote.RESERVE_DIRS:
	    case Remote.GET_REFERENCING_NODES: {
            if (tmp instanceof TibrvMsg) {
                tmp = msgToNodeArray((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
	    // Ref ids may arrive nested, one int per field, or as a raw int[] sent in blast mode; any
	    // other shape becomes null.
	    case Remote.FETCH_REF_IDS: {
            if (tmp instanceof TibrvMsg)
                tmp = readIntArray((TibrvMsg) tmp);
            if (!(tmp instanceof int[])) tmp = null;
            break;
	    }
	    case Remote.COMMIT:
	    case Remote.PARTITIONED_COMMIT: {
            if (tmp instanceof TibrvMsg) {
                tmp = readCommitInfo((TibrvMsg) tmp);
            } else tmp =  null;
            break;
	    }
	    // Whatever type carried the client id, it is returned as an interned string.
	    case Remote.GET_CLIENT_ID: {
            if (null != tmp) {
                tmp = tmp.toString().intern();
            }
            break;
	    }
	    case Remote.LOCK_NODE: {
            if (tmp != null && tmp instanceof TibrvMsg) {
                tmp = msgToNodeArray((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
        // Any payload is discarded for these codes, and the caller always receives null.
        case Remote.LOCK_NODE_LIST:
            tmp = null;
            break;
	    // A node that fails to decode is treated as not existing, whereas FETCH_NODE_BY_NAME below
	    // lets the RepoException propagate.
	    case Remote.CHECK_EXISTS: {
            if (tmp instanceof TibrvMsg){
                try{
                    tmp = nodeFromMsg((TibrvMsg) tmp);
                }catch(RepoException e) {
                    tmp = null;
                }
            } else tmp = null;
            break;
	    }
	    case Remote.FETCH_NODE_BY_NAME:
        case Remote.FETCH_NODE_LOCKER:{
            if (tmp instanceof TibrvMsg)
                tmp = nodeFromMsg((TibrvMsg) tmp);
            else tmp = null;
            break;
	    }
	    // The result is a List that mixes Node and Integer entries in the order of the fields.
	    case Remote.FETCH_MISSING_CHILDREN: {
            if (tmp instanceof TibrvMsg) {
                tmp = readNodeAndIntList((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
	    case Remote.FETCH_NODE_NAMES: {
            if (tmp instanceof TibrvMsg) {
                tmp = readGlobalNameArray((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
	    case Remote.GET_ALL_GLOBAL_VAR_VALS: {
            if (tmp instanceof TibrvMsg) {
                tmp = msgToGlobalVarArray((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
	    case Remote.GET_ALL_GLOBAL_VARS:
	    case Remote.GET_ALL_RESOURCES:
	    case Remote.GET_ALL_USERS:
	    case Remote.FETCH_INDIVIDUAL_NODE_NAMES: {
            if (tmp instanceof TibrvMsg) {
                tmp = msgToStringArray((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
	    case Remote.GET_GLOBAL_VAR: {
            if (tmp instanceof TibrvMsg) {
                tmp = readGlobalVar((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
	    // The raw field value is returned unchanged, so its type is whatever type the reply field
	    // holds.
	    case Remote.GET_COMMIT_COUNT: break; // No processing
	    case Remote.REMOVE_GLOBAL_VAR:
	    case Remote.SET_GLOBAL_VAR: tmp = null; break;
	    case Remote.CHECK_ROOT_SECURITY: break; // No processing
	    case Remote.GET_ACL:
	    case Remote.GET_ALL_ACL: {
            if (tmp instanceof TibrvMsg) {
                tmp = readPermissionInfos((TibrvMsg) tmp);
            } else tmp = null;
            break;
	    }
	    case Remote.IS_AUTHORIZED: break; // No processing
	    // The nested reply holds the statement bytes under "auth". A new context from
	    // ContextFactory parses them, and an expired statement surfaces as
	    // RepoSecurityAuthenticationExpiredException.
	    case Remote.GET_AUTHENTICATION_STATEMENT: {
            if (tmp instanceof TibrvMsg) {
                tmp = getAuthArg((TibrvMsg) tmp,
                        "auth",
                        ContextFactory.create());
            }  else tmp = null; break;
	    }
	    default :
            tmp = null;
            break;
	    }

	    return tmp;
    }
    
    
    /**
     * Returns null when the message has no "version" field; toMsg(CommitData) always writes that
     * field, so its output always decodes here. Unlike readCommitData, this method does not read
     * the ACL add and delete lists.
     */
    protected final static CommitData extractCommitData(TibrvMsg msg)throws TibrvException{
	CommitData result;
	if (null == msg.get("version")) {
	    result = null;
	} else {
	    result = new CommitData(readString(msg,"user",true)); 
	    result.added = readNodeArray(msg,"added"); 
	    result.modified = readNodeArray(msg,"modified"); 
	    result.deleted = getIntArray(msg,"deleted"); 
	    result.origNames = getStrArray(msg,"origNames"); 
	    result.renamed = getIntArray(msg,"renamed"); 
	    result.version = readInt(msg,"version",0); 
	    result.modVars = readGlobalVarArray(msg,"modVars"); 
	    result.remVars = getStrArray(msg,"remVars"); 
            result.secureAdded = readNodeArray(msg, "secureAdded");
            result.secureModified = readNodeArray(msg, "secureModified");
            // isParentChanged travels as a string list. Boolean.parseBoolean maps "true" in any
            // letter case to true and everything else, including null entries, to false.
            String[] isParentChanged = getStrArray(msg, "isParentChanged");
            if (isParentChanged == null)
                result.isParentChanged = null;
                else {
                boolean[] val = new boolean[isParentChanged.length];
                for (int i = 0; i < isParentChanged.length; i++) {
                    val[i] = Boolean.parseBoolean(isParentChanged[i]);
                }
                result.isParentChanged = val;
            }

        }
	return result;
    }
    
    /**
     * These private readers mirror the protected get*Arg helpers: numbers pass through Number, and
     * absent or wrongly typed fields give the default or null.
     */
    private final static int readInt(TibrvMsg msg, String name, int def)
    	throws TibrvException {
    	Object value = msg.get(name);
    	if(value instanceof Number)
    	    return ((Number)value).intValue();
    	return def;
    }

    private final static String readString (TibrvMsg msg, String name, boolean intern)
    	throws TibrvException {
    	Object value = msg.get(name);
    	return (null == value) ? null :
    	    (intern ? value.toString().intern() : value.toString());
    }

    private final static long readLong(TibrvMsg msg, String name, long def)
    	throws TibrvException {
    	Object value = msg.get(name);
    	if(value instanceof Number ){
    	    return ((Number)value).longValue();
    	}
    	return def;
    }

    /**
     * Returns null when a present field is not a byte array, or when the context is neither
     * RepoSecure nor Context. Security runtime failures are converted: the expiry code raises
     * RepoSecurityAuthenticationExpiredException, and every other code raises
     * RepoSecurityException.
     */
    public final static Object getAuthArg(TibrvMsg msg, String name, Object c)
            throws TibrvException,
    	RepoSecurityException {
    	try {
	        Object arg = msg.get(name);
            if (arg != null && ! (arg instanceof byte[])) return null;
            byte[] bytes = (byte[]) arg;
            if (c != null) {
                if (c instanceof RepoSecure) return ((RepoSecure) c).newStatement(bytes);
                else if (c instanceof Context) return ((Context) c).newStatement(bytes);
            }
            return null;
    	} catch (SecRTException sec) {
    	    // error code 13: the authentication statement has expired
    	    if (sec.mErrorCode == 13) {
    		throw new RepoSecurityAuthenticationExpiredException();
    	    }
    	    throw new RepoSecurityException("Invalid user or Password, can't connect to repository");
    	}
    }

    /**
     * Accepts both encodings produced by toMsg(int[], blastFlag): a nested message of "i" fields,
     * or a raw int[] field, which is returned as obtained from the message.
     */
    protected final static  int[] getIntArray(TibrvMsg msg, String name)
    	throws TibrvException {

    	Object val = msg.get(name);
    	if (val instanceof TibrvMsg) {
    	    return readIntArray((TibrvMsg) val);
    	}
    	if (val instanceof int[]) {
    	    return (int[]) val;
    	}
    	return null;
    }

	public final static String getUser(TibrvMsg msg)throws TibrvException{
    	// getStringArg already interns the value, so the second intern returns the same instance.
    	String user = getStringArg(msg, "user", true);
    	if (null != user) 
    	    user = user.intern();
    	return user;
    }

	/**
	 * Collects only the String fields. The buffer starts with ARRAY_INC slots, grows by ARRAY_INC
	 * whenever it is full, and is trimmed to the exact count at the end. Example: 20 string fields
	 * fill the first 16 slots, the buffer grows to 32 at the 17th, and the method returns a
	 * 20-element array.
	 */
	private final static GlobalName[] readGlobalNameArray(TibrvMsg msg)throws TibrvException {
    int count = msg.getNumFields();
    GlobalName[] array = new GlobalName[ARRAY_INC];
    int size = 0;
    try{
        for(int i = 0; i < count; i++){
            TibrvMsgField field = msg.getFieldByIndex(i);
            if(field.data instanceof String){
                GlobalName gname = new GlobalName(field.data.toString());
                if (array.length <= size) {
                    GlobalName[] temp = array;
                    array = new GlobalName[size + ARRAY_INC];
                    int j = size - 1;
                    while (0 <= j) {
                        array[j] = temp[j];
                        j--;
                    }
                }
                array[size ++] = gname;
            }
        }
	} catch(NoSuchElementException e){
    }
        if (array.length != size) {
            GlobalName[] temp = array;
            array = new GlobalName[size];
            while (0 <= -- size) {
                array[size] = temp[size];
            }
        }
        return array;
    }

    /**
     * Fields missing from the message fall back to null strings, a modTime of 0 and true for both
     * settable flags. A RepoException raised by the GlobalVar constructor propagates to the
     * caller.
     */
    private final static GlobalVar readGlobalVar(TibrvMsg msg)
        throws TibrvException, RepoException {
        String name = readString(msg,"name",true );
        String value = readString(msg,"value",true );
        String locker = readString(msg,"locker",true );
        long modTime = readLong(msg,"modTime",0L );
        String description = readString(msg,"description",true );
        boolean deploymentSettable = getBooleanArg(msg,"deploymentSettable",true  );
        boolean serviceSettable = getBooleanArg(msg,"serviceSettable",true  );
        String type = getStringArg(msg,"type",true  );
        String constraint = getStringArg(msg,"constraint",true  );
        return new GlobalVar(name, value, locker, modTime, description, deploymentSettable, serviceSettable, type, constraint);
    }

    /**
     * Only fields named "g" holding a sub-message, or fields named "null", count. A "null" field
     * adds a null element so positions match the encoder, while a GlobalVar that fails to decode
     * is skipped, which shifts the later entries down.
     */
    public final static GlobalVar[] msgToGlobalVarArray(TibrvMsg from)throws TibrvException{
    	int size = from.getNumFields();
    	Vector v = new Vector();
    	try{
            for(int i = 0; i < size; i++){
                TibrvMsgField field = from.getFieldByIndex(i);
                if(field.name.equals("g")){
                    if(field.data instanceof TibrvMsg){
                        try{
                            GlobalVar g = readGlobalVar((TibrvMsg)field.data);
                            v.add(g);
                        }catch(RepoException e){
                            /* ignore this exception */
                        }

                    }

                } else if (field.name.equals("null")) {
                    v.add(null);
                } 
            }
    	} catch(NoSuchElementException e){
    	}
    	GlobalVar[] arr = new GlobalVar[v.size()];
    	v.copyInto(arr);
    	return arr;
    }


    /**
     * The result has one slot per field, and slots for non-string fields stay null rather than
     * being removed. Example: fields "a", 5 and "b" give {"a", null, "b"}.
     */
    public final static String[] msgToStringArray(TibrvMsg from)throws TibrvException{
    	int size = from.getNumFields();
    	String[] val = new String[size];
    	int i = 0; 
    	try{
        	for(i = 0; i < size; i++){
                TibrvMsgField field = from.getFieldByIndex(i);
                if(field.data instanceof String){
                    val[i] = (String)field.data;
                }
        	}
    	} catch(NoSuchElementException e){
        }
    	return val;
    }
    
    /**
     * The buffer starts with one slot per field. Scalar numbers are appended one at a time,
     * growing by ARRAY_INC when the buffer is full, and an int[] field is spliced in after the
     * buffer grows to fit it. The buffer is trimmed to the filled size at the end. Example: fields
     * 7, a text value and 9 give a buffer of 3 that holds 2 values and is trimmed to {7, 9}.
     */
    private final static int[] readIntArray(TibrvMsg msg)throws TibrvException {
	int count = msg.getNumFields();
	int[] result = new int[count];
	int size = 0;
	try {
	    for(int i=0; i<count; i++) {
            TibrvMsgField field = msg.getFieldByIndex(i);
            if(field.data instanceof Number){
                int val = ((Number)field.data).intValue();
                if (result.length <= size) {
                    int[] temp = result;
                    result = new int[size + ARRAY_INC];
                    int j = size - 1;
                    while (0 <= j) {
                        result[j] = temp[j];
                        j--;
                    }
                }
                result[size ++] = val;
            } else if(field.data instanceof int[]){
                int[] iArray = (int[])field.data;
                // Growth reallocates to exactly size plus the incoming length. Example: a single
                // field holding a five-element array grows the initial one-slot buffer to five,
                // and the final length check then leaves it as it is.
                if (result.length <= size + iArray.length) {
                    int[] temp = result;
                    result = new int[size + iArray.length];
                    int j = size - 1;
                    while (0 <= j) {
                        result[j] = temp[j];
                        j--;
                    }
                }
                for (int j = 0; j < iArray.length; j ++) {
                    result[size + j] = iArray[j];
                }
                size += iArray.length;
            }
	    }
	} catch(NoSuchElementException e){
    }
	if (result.length != size) {
        int[] reduced = result;
        result = new int[size];
        while (0 <= -- size) {
            result[size] = reduced[size];
        }
	}
	return result;
    }

	/**
	 * Returns null when the field is absent or is not a nested message. Otherwise every field is
	 * converted with toString and interned, whatever its name or type.
	 */
	protected final static String[] getStrArray(TibrvMsg msg, String name)throws TibrvException {

	String[] result = null;
	Object val = msg.get(name);
	if (null==val) {
            return null;
        }
	if (val instanceof TibrvMsg) {
            Vector strs = new Vector();            
            TibrvMsg strMsg = (TibrvMsg) val;
            int count = strMsg.getNumFields();
            try {
                for(int i=0; i<count; i++){
                    TibrvMsgField field = strMsg.getFieldByIndex(i);
                    strs.add(field.data.toString().intern());
                }
            } catch(NoSuchElementException e) { }
            result = new String[strs.size()];
            Iterator strsIt = strs.iterator();
            int i = 0;
            while (strsIt.hasNext()) {
                result[i++] = (String) strsIt.next();
            }
    }
    return result;
}


	/**
	 * Returns null unless the field is a nested message; decode failures propagate as
	 * RepoException.
	 */
	private final static Node readNode(TibrvMsg msg, String name) throws TibrvException, RepoException {

		Object val = msg.get(name);
		if(!(val instanceof TibrvMsg))
			return null;
		else
			return nodeFromMsg((TibrvMsg) val);
	}

	private final static Node[] readNodeArray(TibrvMsg msg, String name)throws TibrvException{

		Object val = msg.get(name);
		if(val instanceof TibrvMsg)
			return msgToNodeArray((TibrvMsg) val);
		return null;
	}

	private final static GlobalVar readGlobalVarField(TibrvMsg msg, String name)throws TibrvException, RepoException{

		Object val = msg.get(name);
		if(!(val instanceof TibrvMsg))
			return null;
		else
			return readGlobalVar((TibrvMsg) val);
	}

	private final static GlobalVar[] readGlobalVarArray(TibrvMsg msg, String name)throws TibrvException{

		Object val = msg.get(name);
		if(!(val instanceof TibrvMsg))
			return null;
		else
			return msgToGlobalVarArray((TibrvMsg) val);
	}


	private final static PermissionInfo[] readPermissionInfosField(TibrvMsg msg, String name)throws TibrvException{

		Object val = msg.get(name);
		if(!(val instanceof TibrvMsg))
			return null;
		else
			return readPermissionInfos((TibrvMsg) val);
	}

	/**
	 * Entries that lack priv or acl decode to null and are dropped, so the result can be shorter
	 * than the number of sub-message fields.
	 */
	private final static PermissionInfo[] readPermissionInfos(TibrvMsg msg)throws TibrvException{

		Vector permInfos = new Vector();
		int count = msg.getNumFields();
		try{
			for(int i=0; i<count; i++){
				TibrvMsgField field = msg.getFieldByIndex(i);
				if(field.data instanceof TibrvMsg){
					PermissionInfo info = msgToPermissionInfo((TibrvMsg)field.data);
					if (null != info)
						permInfos.add(info);
				}
			}
		}catch(NoSuchElementException e){
		}
		PermissionInfo[] result = new PermissionInfo[permInfos.size()];
		permInfos.copyInto(result);
		return result;
	}

	/**
	 * A missing globalName produces a PermissionInfo without a rule path. This matches
	 * toMsg(PermissionInfo), which writes that field only when getRulePath is non-null.
	 */
	protected final static PermissionInfo msgToPermissionInfo(TibrvMsg msg)throws TibrvException{
		String priv = readString(msg,"priv",false);
		Vector acl = getACL(msg,"acl");
		String globalName = getStringArg(msg,"globalName",false);
		if ((null == priv) || (null == acl)) {
			return null;
		} else if (null == globalName) {
			return new PermissionInfo(priv, acl);
		} else {
			return new PermissionInfo(priv, acl, new GlobalName (globalName));
		}
	}

	/**
	 * Returns null only when the field is absent; a present field that is not a sub-message gives
	 * an empty Vector. Only String fields named "s" are kept, which is the shape aclToMsg writes.
	 */
	protected final static Vector getACL(TibrvMsg msg, String name)throws TibrvException {

		Object val = msg.get(name);
		if(null == val)
			return null;
		Vector acl = new Vector();
		if(val instanceof TibrvMsg){
			TibrvMsg aclMsg = (TibrvMsg) val;
			int count = aclMsg.getNumFields();
			try{
				for(int i=0; i<count; i++){
					TibrvMsgField field = aclMsg.getFieldByIndex(i);
					if(field.data instanceof String){
						String acc = (String) field.data;
						if(field.name.equals("s")){
							acl.add(acc);
						}
					}
				}
			} catch(NoSuchElementException e){
			}
		}
		return acl;

	}


	/**
	 * Missing fields fall back to commit number 0 and to null node and variable arrays.
	 */
	private final static SkeletonInfo readSkeletonInfo(TibrvMsg msg) throws TibrvException {
		if (null == msg) { return null;
		} else return new SkeletonInfo(readInt(msg,"commitNumber",0),
			readNodeArray(msg,"nodes"),
			readGlobalVarArray(msg,"globalVars")) ;
	}

	private final static CommitInfo readCommitInfo(TibrvMsg msg) throws TibrvException {

		if (null == msg) {
		    return null;
		} else {
		    // lastMod defaults to 0 when the field is absent, and nodes and globalVars become
		    // null, just as in readSkeletonInfo.
		    GlobalVar[] globalVars = readGlobalVarArray(msg, "globalVars");
		    return new CommitInfo(readInt(msg, "commitNumber", 0),
					  readLong(msg, "lastMod", 0L),
					  readNodeArray(msg, "nodes"),
					  globalVars);
		}
	}

	/**
	 * Fields named "n" become nodes and "null" placeholders become null elements. Nodes that fail
	 * with RepoException are skipped, and fields with other names are ignored.
	 */
	protected final static Node[] msgToNodeArray(TibrvMsg from)throws TibrvException{
	if (null == from) return null;
	Vector val = new Vector();

	try{

		int count = from.getNumFields();
		for (int i = 0; i < count; i++) {
		    TibrvMsgField field = from.getFieldByIndex(i);
		    if (field.name.equals("n")) {
			if (field.data instanceof TibrvMsg)
			    try {
				val.add(nodeFromMsg((TibrvMsg)field.data));
			    } catch (RepoException e) {
				/* ignore this exception */
			    }	
		    } else if (field.name.equals("null")) {
			val.add(null);
		    }
		}
	} catch(NoSuchElementException e) {
	}
	Node[] arr = new Node[val.size()];
	val.copyInto(arr);
	return arr;
    }

	/**
	 * Decodes by field type rather than by name: sub-messages become Nodes and Integer fields are
	 * kept as Integer objects, in message order. Nodes that fail to decode are skipped.
	 */
	private final static List readNodeAndIntList(TibrvMsg msg) throws TibrvException {

		if (null == msg)
			return null;
		List result = new ArrayList();
		int count = msg.getNumFields();
		try{
			for(int i=0; i<count; i++){
				TibrvMsgField field = msg.getFieldByIndex(i);
				if (field.data instanceof TibrvMsg)
					try {
						result.add(nodeFromMsg((TibrvMsg)field.data));
					} catch (RepoException e) {
						/* ignore this exception */
					}	
				else if(field.data instanceof Integer)
					result.add(field.data);
			}
		}catch(NoSuchElementException e){
		}
		return result;
	}

	/**
	 * Id, parent id and mod time default to 0 when absent. An IOException while decoding the data
	 * payload is rethrown as a RepoException carrying the same message.
	 */
	private final static Node nodeFromMsg(TibrvMsg msg) throws TibrvException, RepoException {
		Node result = new Node(
			readInt(msg, "id", 0),
			readString(msg, "name", true),
			readInt(msg, "pid", 0),
			readString(msg, "lock", true),
			readLong(msg, "mod", 0L)
			);
		try {
			result.data = readData(msg, "data");
			return result;
		} catch (IOException e) {
			throw new RepoException(e.getMessage());
		}
	}

	/**
	 * Always returns an object, even for a message that has none of the fields; absent fields stay
	 * null and version defaults to 0.
	 */
	private final static CommitData readCommitData(TibrvMsg msg) throws TibrvException {
		CommitData result = new CommitData(readString(msg,"user",true));
		result.added = readNodeArray(msg,"added");
		result.modified = readNodeArray(msg,"modified");
		result.deleted = getIntArray(msg,"deleted");
		result.origNames = getStrArray(msg,"origNames");
		result.renamed = getIntArray(msg,"renamed");
		result.version = readInt(msg,"version",0);
		result.modVars = readGlobalVarArray(msg,"modVars");
		result.remVars = getStrArray(msg,"remVars");
		result.aclAdded = readPermissionInfosField(msg,"addACL");
		result.aclDeleted = readPermissionInfosField(msg,"delACL");
		result.secureAdded = readNodeArray(msg, "secureAdded");
		result.secureModified = readNodeArray(msg, "secureModified");
                String[] isParentChanged = getStrArray(msg, "isParentChanged");
                if (isParentChanged == null) 
                    result.isParentChanged = null;
                else {
                    boolean[] val = new boolean[isParentChanged.length];
                    for (int i = 0; i < isParentChanged.length; i++) {
                        val[i] = Boolean.parseBoolean(isParentChanged[i]);
                    }
                    result.isParentChanged = val;
                }
                
		return result;
	}

	/**
	 * Accepts both data encodings. A byte[] produced by toByteArray is parsed with
	 * StreamRepoServer.readData, and a nested message is walked by readDataTree; any other type,
	 * or an absent field, gives null.
	 */
	private final static Data readData(TibrvMsg msg, String name)throws TibrvException, IOException{
	    Object val = msg.get(name);
	    if(!(val instanceof TibrvMsg)){
                if (val instanceof byte[]) {
		    return StreamRepoServer.readData(new ByteArrayInputStream((byte[]) val));
                } 
		return null;
	    } else {
		return readDataTree((TibrvMsg) val);
	    }
	}
	
	/**
	 * Rebuilds the data tree field by field: sub-messages recurse, and integers, byte arrays and
	 * opaque fields are copied. Fields of other types, such as longs, are skipped, and an index or
	 * element error ends the walk early, returning what was read so far.
	 */
	private final static Data readDataTree(TibrvMsg msg) throws TibrvException{

		Data result;
		result = new Data();
		try{
			for (int i=0; i < msg.getNumFields(); i++) {
		    TibrvMsgField field = msg.getFieldByIndex(i);
		    if(field.data instanceof TibrvMsg){
			result.add(field.name, readDataTree((TibrvMsg) field.data));
		    }else if(field.data instanceof String){
			// toMsg(Data) writes this sentinel for a pair whose nullVal() is true, so the round
			// trip restores a null entry.
			if (field.data != null && field.data.equals(NULL_GLOBAL_NAME)) {
			    result.add(field.name, (Integer)null);
			} else {
			    result.add(field.name, (String)field.data);
			}
		    }else if(field.data instanceof Integer){
			result.add(field.name, ((Integer)field.data).intValue());
		    } else if (field.data instanceof byte[]) {
			result.add(field.name, (byte[]) field.data);
		    } else if (field.type == TibrvMsg.OPAQUE) {
			result.add(field.name, (Data) field.data);
		    }
			}
		}catch(NoSuchElementException e){
		}
		catch(ArrayIndexOutOfBoundsException e){
		}
		return result;
	}

	/**
	 * errNode and errLocker carry the two optional strings that getException later feeds to the
	 * rebuilt exception's constructor. Null arguments leave their fields out.
	 */
	protected final static void setException(TibrvMsg msg, String errClassName,
		String errMsg, String errStr1, String errStr2)throws TibrvException{
		msg.add("errClass", errClassName);
		if (null != errMsg)
			msg.add("errMsg",errMsg);
		if (null != errStr1)
			msg.add("errNode",errStr1);
		if (null != errStr2)
			msg.add("errLocker",errStr2);
	}

	/**
	 * errLocker is interned while the other strings are not, and absent fields are passed on as
	 * null.
	 */
	protected final static Exception getException(TibrvMsg arg)throws TibrvException{
		return getException(readString(arg, "errClass", false),
			readString(arg, "errMsg", false), 
			readString(arg, "errNode", false), 
			readString(arg, "errLocker", true));
	}

	/**
	 * Rebuilds an exception by reflection. When errStr is set, it tries public constructors in
	 * order: (GlobalName, String) with errMsg, (String, GlobalName) with errStr2 when present,
	 * (GlobalName), then (String) with errStr. Without errStr it tries only (String) with errMsg.
	 * Any failure, including an unknown class, yields a RepoException with errMsg, and a null
	 * class name returns null.
	 */
	protected final static Exception getException(String className, String errMsg, String errStr, String errStr2) {
	if (null == className) {
	    return null;
	} else {
	    try {
		Class theClass = Class.forName(className);
		Constructor constructor;		    
		if (null != errStr) {

		    // Example: a class with only a (String) constructor, errNode "a/b" and errMsg "locked"
		    // falls through to the (String) constructor and receives "a/b", not "locked".
		    constructor = getConstructor(theClass, new Class[] {GlobalName.class, String.class });
		    if (null != constructor) {
			return (Exception) constructor.newInstance(new Object[] { new GlobalName(errStr), errMsg });
		    }
		    if (null != errStr2) {
			constructor = getConstructor(theClass, new Class[] {String.class, GlobalName.class });
			if (null != constructor) {
			    return (Exception) constructor.newInstance(new Object[] { errStr2, new GlobalName (errStr) });
			}
		    }
		    constructor = getConstructor(theClass, new Class[] { GlobalName.class });
		    if (null != constructor) {
			return (Exception) constructor.newInstance(new Object[] { new GlobalName(errStr) });
		    }
		    constructor = getConstructor(theClass, new Class[] {String.class });
		    if (null != constructor) {
			return (Exception) constructor.newInstance(new Object[] { errStr });
		    }
		}
		constructor = getConstructor(theClass, new Class[] {String.class });
		if (null != constructor) {
		    return (Exception) constructor.newInstance(new Object[] { errMsg });
		}
	    } catch (Exception e) {}
	    return new RepoException(errMsg);
	}
    }

   /**
    * Commit failures use only a public (String, CommitData) constructor, which receives errStr and
    * the commit data. If there is no such constructor, or the reflective call fails, the result is
    * a RepoException with errMsg.
    */
   protected final static Exception getException(String className, String errMsg, String errStr, CommitData commitData){
	   
       if (null == className) {
           return null;
       } else {
           try {
               Class theClass = Class.forName(className);
               Constructor constructor;
               constructor = getConstructor(theClass,
                       new Class[] {String.class,
                           CommitData.class });
               if (null != constructor) {
                   return (Exception) constructor.newInstance(new Object[] { errStr,
                           commitData });
               } else {
                   return new RepoException(errMsg);
               }
           } catch (Exception e) {
               return new RepoException(errMsg);
           }
       }
   }

	/**
	 * Class.getConstructor finds only public constructors. A missing signature returns null so the
	 * callers can try the next one.
	 */
	public final static Constructor getConstructor(Class theClass, Class[] arr)
	throws TibrvException {
		Constructor result;
		try {
			result = theClass.getConstructor(arr);
		} catch (NoSuchMethodException e) {
			result = null; // no such method
		}
		return result;
	}

	public final static TibrvMsg toMsg(PermissionInfo[] array)throws TibrvException{
	    TibrvMsg msg = new TibrvMsg();
	    if(null != array){
	    	String key = "p";
            for(int i = 0; i < array.length;i++)
            	msg.add(key, toMsg(array[i]));
	    }
	    return msg;
	}

	/**
	 * getPriv is called unconditionally, so p must be non-null. The rule path is optional and is
	 * sent as text.
	 */
	public final static TibrvMsg toMsg(PermissionInfo p)throws TibrvException{

	    TibrvMsg msg = new TibrvMsg();
	    msg.add("priv", p.getPriv());
	    msg.add("acl", aclToMsg(p.getACL()));
	    if (null != p.getRulePath()) {
            String stringTmp = p.getRulePath().toString();
            msg.add("globalName", stringTmp);
	    }
            return msg;
        }
    

	/**
	 * Only non-null String entries are written, and a null Vector gives an empty message.
	 */
	private final static TibrvMsg aclToMsg(Vector arr) throws TibrvException{
		TibrvMsg msg = new TibrvMsg();

		if(null == arr)
			return msg;
		int size = arr.size();

		for(int i = 0; i < size;i++){
			Object val = arr.get(i);
			if(val != null && val instanceof String)
				msg.add("s",(String)val) ;
		}
		return msg;
	}

	/**
	 * A null array encodes as an empty message, so readers see an empty list instead of a missing
	 * field.
	 */
	public final static TibrvMsg toMsg(String[] arr)throws TibrvException{

		TibrvMsg msg = new TibrvMsg();
		if(null == arr)
			return msg;
		for(int i = 0; i < arr.length;i++)
			msg.add("s",arr[i]);
	return msg;
}

	public final static TibrvMsg toMsg(GlobalName[] arr)throws TibrvException{
		TibrvMsg msg = new TibrvMsg();
		if(null == arr)
			return msg;
		for(int i = 0; i < arr.length;i++)
			msg.add("s",arr[i].toString());
		return msg;
	}

	public final static TibrvMsg toMsg(GlobalVar[] arr)throws TibrvException{

		TibrvMsg msg = new TibrvMsg();
		if(null != arr){
			int length = arr.length;
			for(int i = 0; i < length;i++)
			{
				if (arr[i] != null) {
				    msg.add("g", toMsg(arr[i]));
				} else {
				    msg.add("null", -1);
				}
			}
		}
		return msg;
	}

	/**
	 * Optional strings are normalized so the receiver always finds them: a null value, description
	 * or constraint becomes "", and a null type becomes "String". Only locker is left out when
	 * null, and readGlobalVar then returns null for it. A null variable gives a null message.
	 */
	public final static TibrvMsg toMsg(GlobalVar gvar)throws TibrvException{
		if(null == gvar)
			return null;
		
		TibrvMsg msg = new TibrvMsg();
		String value = gvar.getValue();
		if(null == value)
			value = "";
		msg.add("value", value);
		msg.add("name",gvar.getName());
		if(null != gvar.getLocker())
			msg.add("locker",gvar.getLocker());
		msg.add("modTime", gvar.getLastModTime());
		msg.add("description", (gvar.getDescription() == null) ? "" : gvar.getDescription());
		msg.add("deploymentSettable", gvar.isDeploymentSettable());
		msg.add("serviceSettable", gvar.isServiceSettable());	
		msg.add("type", (gvar.getType() == null) ? "String" : gvar.getType());
		msg.add("constraint", (gvar.getConstraint() == null) ? "" : gvar.getConstraint());	
		return msg;
	}

	public final static TibrvMsg toMsg(int[] arr)throws TibrvException{
		return Remote.toMsg(arr, false);
	}

	/**
	 * With blastFlag and a non-null array, the array goes in as one "i" field; otherwise each
	 * element is its own "i" field, and a null array leaves the message empty.
	 */
	public final static TibrvMsg toMsg(int[] arr, boolean blastFlag)throws TibrvException{

		TibrvMsg msg = new TibrvMsg();
		if (blastFlag && arr != null) {
		    msg.add("i", arr);
		} else {
		    if(null != arr){
			for(int i = 0; i < arr.length; i++)
			    msg.add("i", arr[i]);
		    }
		}
		return msg;
	}

	private final static TibrvMsg nodeArrayToMsg(Node[] array, boolean flagWithData)
		throws TibrvException {
		// Nodes are encoded with blast off, using the nested-tree form of data, and null entries
		// get "null" placeholders.
		return nodeArrayToMsgFull(array, flagWithData, false);
	}

	private final static TibrvMsg nodeArrayToMsgFull(Node[] array, boolean flagWithData, boolean blastFlag)
		throws TibrvException {
		TibrvMsg msg = new TibrvMsg();
		if(null != array){
			int length = array.length;
			for(int i = 0; i < length;i++){
				if (array[i] != null) {
				    msg.add("n",nodeToMsgOrNull(array[i], flagWithData, blastFlag));
				} else {
				    msg.add("null", -1);
				}
			}
		}
		return msg;
	}

	// Splits the nodes into several messages once the estimated size passes the limit.
	public final static TibrvMsg[] nodeArrayToMsgArray(Node[] array)
		throws RepoException, TibrvException {
		// Each node is encoded with its data in byte form. The counter adds each node's data byte
		// length plus 50 per node as a size estimate, and once the total passes maxSize the
		// current message is closed and a new one started. Example: nodes carrying 400,000 data
		// bytes each reach 400,050, 800,100 and then 1,200,150, so every three nodes form one
		// message. A null or empty array gives an empty result.
		List msgList = new ArrayList();
		TibrvMsg msg = new TibrvMsg();
		int maxSize = 1000000;
		try{ 
			if (null != array) {
			    int counter[] = { 0 };
			    int length = array.length;
			    for (int i = 0; i < length; i ++) {
				msg.add("n", nodeToMsgCounting(array[i], true, true, false, counter));
				// The check runs after the node is added, so every message holds at least one node
				// and may exceed the limit by up to one node's size.
				if (counter[0] > maxSize) {
				    msgList.add(msg);
				    msg = new TibrvMsg();
				    counter[0] = 0;
				}
			    }
			    // Every node adds at least 50, so a positive counter means the last message holds
			    // nodes that have not been flushed yet.
			    if (counter[0] > 0) {
				msgList.add(msg);
			    }
			}
			TibrvMsg[] result = new TibrvMsg[msgList.size()];
			msgList.toArray(result);
			return result;
		}  catch (IOException e) {
			throw new RepoException (e.getMessage());
		}
	}

	/**
	 * Every entry is encoded with its data in byte form. Unlike nodeArrayToMsgFull, this loop has
	 * no "null" placeholder for null entries, and an IOException becomes a RepoException.
	 */
	private final static TibrvMsg nodeArrayToMsgFlags(Node[] array, boolean flagWithData, boolean blastFlag)
		throws RepoException, TibrvException {

		TibrvMsg msg = new TibrvMsg();
		try{ 
			if (null != array) {
			    for (int i=0; i<array.length; i++) {
				msg.add("n",nodeToMsgWithId(array[i], flagWithData, blastFlag));
			    }
			}
		}  catch (IOException e) {
			throw new RepoException (e.getMessage());
		}	    
		return msg;
	}

	private final static TibrvMsg nodeListToMsg(List array, boolean flagWithData)throws TibrvException{
		TibrvMsg msg = new TibrvMsg();
		if(null != array){
			Iterator it = array.iterator();
			while (it.hasNext()) {
				Object value = it.next();
				if (value instanceof Node) {
					msg.add("n",nodeToMsgOrNull((Node) value, flagWithData, false));
				} else if (value instanceof Integer) {
			        msg.add("i", value);
				}
			}
		}
		return msg;
	}

	private final static TibrvMsg nodeToMsg(Node n, boolean flagWithData, boolean flagSendID, boolean blastFlag)throws TibrvException,IOException{
	    return nodeToMsgCounting(n, flagWithData, flagSendID, blastFlag, null);
	}

	/**
	 * flagSendID selects the data encoding: a byte array from toByteArray when true, or a nested
	 * message tree from toMsg(Data) when false. blastFlag leaves out the node name. countRef, when
	 * given, grows by the data byte length and by 50 for the node itself, so the nested-tree path
	 * adds only the 50.
	 */
	private final static TibrvMsg nodeToMsgCounting(Node n, boolean flagWithData, boolean flagSendID, boolean blastFlag, int[] countRef)
		throws TibrvException, IOException {

		if(null == n)
    	    	    return null;
		TibrvMsg msg = new TibrvMsg();
		msg.add("id",n.id);
		if (!blastFlag) {
		    msg.add("name",n.name);
		}
		msg.add("pid",n.parentId);
		if(null != n.locker)
			msg.add("lock",n.locker);
		msg.add("mod", n.lastMod);
		if(flagWithData && (null != n.data)){
		    if (flagSendID) {
			byte[] dataMsg = toByteArray(n.data);
			msg.add("data", dataMsg);
			if (null != countRef && 0 < countRef.length) {
			    countRef[0] += dataMsg.length;
			}
		    } else {
			TibrvMsg m = toMsg(n.data);
			msg.add("data", m);
		    }
		}
		if (null != countRef && 0 < countRef.length) {
		    countRef[0] += 50;
		}
		return msg;
	}

	private final static TibrvMsg nodeToMsgWithId(Node n, boolean flagWithData, boolean blastFlag)
		throws TibrvException,IOException {
		return nodeToMsg(n, flagWithData, true, blastFlag);
	}

	/**
	 * Swallows an IOException from encoding and returns null; with flagSendID false the data goes
	 * through toMsg(Data).
	 */
	private final static TibrvMsg nodeToMsgOrNull(Node n, boolean flagWithData, boolean blastFlag) throws TibrvException {
	    try {
		return nodeToMsg(n, flagWithData, false, blastFlag);
	    } catch (IOException e) {
		return null;
	    }
	}

	/**
	 * Serializes through StreamRepoServer.writeData into an in-memory buffer; readData reverses
	 * this with StreamRepoServer.readData.
	 */
	public final static byte[] toByteArray(Data data) throws IOException {
	    if (null == data)
	return null;
	    
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1023);
	    StreamRepoServer.writeData(data, buffer);
	    return buffer.toByteArray();
	}

	protected final static TibrvMsg toMsg(AuthenticationStatement auth)throws TibrvException{
	    TibrvMsg msg = null;
	    // A null statement fails the instanceof test, so the method returns null instead of an
	    // empty message.
	    if (auth instanceof AuthenticationStatement)
	    {
		msg = new TibrvMsg ();
		appendAuthReqArg (msg, auth);
	    }
	    return msg;
	}

	/**
	 * Each of the first cnt pairs becomes one field under its own name. Null values become the
	 * NULL_GLOBAL_NAME sentinel, nested DataPairs recurse, BytePairs are sent as byte arrays and
	 * everything else as its plain value.
	 */
	public final static TibrvMsg toMsg(Data data)throws TibrvException{
	    if(null == data)
		return null;
	    
	    TibrvMsg msg = new TibrvMsg();
	    int cnt=data.cnt;
	    for(int i=0; i<cnt; ++i) {
		Pair p = data.entries[i];
		if (p.nullVal()) {
		    msg.add(p.name, NULL_GLOBAL_NAME);
		} else if (p instanceof DataPair) {
		    msg.add(p.name, toMsg(((DataPair)p).value)); // recursive
		} else  if (p instanceof BytePair) {
		    msg.add(p.name, (byte[])p.getValue());
		} else {
		    msg.add(p.name, p.getValue());
		}
	    }
	    return msg;
	}

	protected final static TibrvMsg newCommitDataMsg (CommitData commitData, boolean withData, boolean flagSendID, boolean lblastFlag) throws TibrvException, RepoException {
	// The final true keeps the added nodes in the encoded commit.
	return toMsg(commitData,withData, flagSendID, lblastFlag, true);
    }

    /**
     * Skeleton nodes are sent without data, and absent node or variable arrays are left out, so
     * they decode as null.
     */
    protected final static TibrvMsg toMsg(SkeletonInfo skelInfo) throws TibrvException{
		if(null == skelInfo)
			return null;
		TibrvMsg msg = new TibrvMsg();
		msg.add("commitNumber",skelInfo.getCommitNumber());

		if(null != skelInfo.getNodes())
			msg.add("nodes", nodeArrayToMsg(skelInfo.getNodes(), false));
		if(null != skelInfo.getGlobalVars())
			msg.add("globalVars", toMsg(skelInfo.getGlobalVars()));
		return msg;
	}

	/**
	 * Unlike toMsg(SkeletonInfo), this always writes nodes; a null node skeleton becomes an empty
	 * message.
	 */
	protected final static TibrvMsg toMsg(CommitInfo cinfo) throws TibrvException{
		if(null == cinfo)
			return null;
		TibrvMsg msg = new TibrvMsg();
		msg.add("commitNumber",cinfo.getCommitNumber());
		msg.add("lastMod",cinfo.getLastMod());
		msg.add("nodes", nodeArrayToMsg(cinfo.getNodeSkeleton(), false));
		if(null != cinfo.getGlobalVars()){
			msg.add("globalVars", toMsg(cinfo.getGlobalVars()));
		}
		return msg;
	}

	protected final static TibrvMsg toMsg(CommitData cdata,
        boolean flagWithData,
        boolean flagSendID)
		throws TibrvException, RepoException {
    	return toMsg(cdata, flagWithData, flagSendID, false, true);
    }

	/**
	 * b decides whether the added nodes are written. flagSendID picks the byte-form data encoding
	 * for added, modified and secure nodes, and flagWithData decides whether data is sent at all.
	 * Absent lists are left out and decode as null, while version is always written, which
	 * extractCommitData checks before decoding.
	 */
	protected final static TibrvMsg toMsg(CommitData cdata,
        boolean flagWithData,
					   boolean flagSendID,
					   boolean blastFlag,
					   boolean b)
		throws TibrvException, RepoException {
		if(null == cdata)
			return null;
		
		TibrvMsg msg = new TibrvMsg();
		msg.add("user", cdata.user);
		if(null != cdata.added && b)
			if (flagSendID) {
				msg.add("added",
					nodeArrayToMsgFlags(cdata.added, flagWithData, blastFlag));
			} else {
			    msg.add("added",
				    nodeArrayToMsgFull(cdata.added, flagWithData, blastFlag));
			    
			}
		if(null != cdata.modified) {
		    if (flagSendID) {
			msg.add("modified",
				nodeArrayToMsgFlags(cdata.modified, flagWithData, blastFlag));
		    } else {
			msg.add("modified",
				nodeArrayToMsgFull(cdata.modified, flagWithData, blastFlag));
		    }
		}
		
		if(null != cdata.deleted)
			msg.add("deleted", toMsg(cdata.deleted));
		
		if(null != cdata.origNames)
			msg.add("origNames", toMsg(cdata.origNames));

		if(null != cdata.renamed)
			msg.add("renamed", toMsg(cdata.renamed));

		if(null !=  cdata.modVars){
			msg.add("modVars", toMsg(cdata.modVars));
		}

		if(null != cdata.remVars)
			msg.add("remVars", toMsg(cdata.remVars));

		if (null != cdata.aclAdded)
			msg.add("addACL", toMsg(cdata.aclAdded));

		if (null != cdata.aclDeleted)
			msg.add("delACL", toMsg(cdata.aclDeleted));

		// The flags are sent as "true" and "false" strings in a string list, which the
		// parseBoolean loops in the readers turn back into booleans.
		if (null != cdata.isParentChanged) {
		    int len = cdata.isParentChanged.length;
		    String[] arr = new String[len];
		    for (int i = 0; i < len; i++) {
		        arr[i] = String.valueOf(cdata.isParentChanged[i]);
		    }
	    	    msg.add("isParentChanged", toMsg(arr));
		}
		
		if (null != cdata.secureAdded) {
			if (flagSendID) {
				msg.add("secureAdded",
					nodeArrayToMsgFlags(cdata.secureAdded, flagWithData, blastFlag));
			} else {
				msg.add("secureAdded",
					nodeArrayToMsgFull(cdata.secureAdded, flagWithData, blastFlag));
			}
		}
		if (null != cdata.secureModified) {
			if (flagSendID) {
				msg.add("secureModified",
					nodeArrayToMsgFlags(cdata.secureModified, flagWithData, blastFlag));
			} else {
				msg.add("secureModified",
					nodeArrayToMsgFull(cdata.secureModified, flagWithData, blastFlag));
			}
		}

		msg.add("version", cdata.version);
		return msg;
    }

	/**
	 * Serializes the whole message to measure it, and returns -1 instead of throwing when that
	 * fails.
	 */
	protected final static int msgSize(TibrvMsg msg) throws TibrvException {
		try {
			return msg.getAsBytes().length;
		} catch (Exception ee) {
			return -1;
		}
	}

	/**
	 * Returns a one-element array holding the connection info, or null for a null message or a
	 * read failure in the JDBC branch. A present repoUrl takes precedence and the JDBC fields are
	 * then ignored; otherwise all six JDBC strings are read, each null when absent.
	 */
	public final static Object[] msgToDeploymentConfig(TibrvMsg msg){
		Object[] value = new Object[1];
		if(null == msg)
			return null;
		String repoUrl = null;
		try{
			repoUrl = readString(msg, Remote.repoUrlStr, false);
		}
		catch(TibrvException e){}
		if (repoUrl != null) {
		    value[0] = new DomainConnectInfo(repoUrl);
		} else {
		    try{
			value[0] = 
			    new DomainConnectInfo(readString(msg, Remote.jdbcDriverStr, false),
						  readString(msg, Remote.jdbcUrlStr, false),
						  readString(msg, Remote.dbUserStr, false),
						  readString(msg, Remote.dbPWStr, false),
						  readString(msg, Remote.dbMinConnsStr, false),
						  readString(msg, Remote.dbMaxConnsStr, false));
		    } catch (TibrvException e) {
			return null;
		    }
		}
		return value;
	}

	/**
	 * Writes either the repository URL alone or all six JDBC settings, matching the precedence
	 * that msgToDeploymentConfig applies when reading.
	 */
	protected final static TibrvMsg toMsg(DomainConnectInfo dci) throws TibrvException, RepoException{
	    if(null == dci) {
		return null;
	    }
	    TibrvMsg msg = new TibrvMsg();
	    String repoUrl = dci.getRepoUrl();
	    if (repoUrl != null) {
		msg.add(Remote.repoUrlStr, repoUrl);
	    } else {
		msg.add(Remote.jdbcDriverStr, dci.getJdbcDriver());
		msg.add(Remote.jdbcUrlStr, dci.getJdbcUrl());
		msg.add(Remote.dbUserStr, dci.getDbUser());
		msg.add(Remote.dbPWStr, dci.getDbPW());
		msg.add(Remote.dbMinConnsStr, dci.getDbMinConnections());
		msg.add(Remote.dbMaxConnsStr, dci.getDbMaxConnections());
	    }
	    return msg;
	}

}
