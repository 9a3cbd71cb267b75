/*
 * Converts repository data between Java objects and the XML messages sent over HTTP. On the client
 * side, toMsg and createElement build request fragments as strings. getReply(String, int) parses a
 * reply and picks, by command code, the getter that turns the Adom tree into nodes, commit data,
 * global variables, permissions or an authentication statement. On the server side, replies are
 * written to a PrintWriter in this order: setReplyStart, then the op and context, then payload
 * setters or setException, then setReplyEnd. An error travels as an e element, and getException
 * rebuilds it by reflection. Every member is static with no shared mutable state, so the element
 * labels one side writes must match exactly what the other side reads.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.DomainConnectInfo;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoHttpException;
import com.tibco.infra.repository.RepoHttpReplyException;
import com.tibco.infra.repository.RepoHttpRequestException;
import com.tibco.infra.repository.RepoSecurityAuthenticationExpiredException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.tools.Base64;
import com.tibco.repo.secure.RepoSecure;
import com.tibco.security.AuthenticationStatement;
import com.tibco.security.Context;
import com.tibco.security.ContextFactory;
import com.tibco.security.SecRTException;
import com.tibco.xml.adom.Adom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class HttpRemote {
	/**
	 * Printed as the first line of every reply by setReplyStart, before the reply root element is
	 * opened.
	 */
	public static final String XML_HEADER = "<?xml version = \"1.0\" encoding = \"UTF-8\"?>"; //$NON-NLS-1$

	/**
	 * Argument and element labels that readers look up by exact name, so a spelling change on one
	 * side silently turns the value into null or a default on the other.
	 */
	public static final String PARENT = "parent"; //$NON-NLS-1$
	public static final String PERMISSION = "permission"; //$NON-NLS-1$
	public static final String RECURSE = "recurse"; //$NON-NLS-1$
	public static final String LOCK_DIRS = "lockDirs"; //$NON-NLS-1$
	public static final String LOCK_RULE_RECURSIVELY = "lockRuleRecursively"; //$NON-NLS-1$
	public static final String CHASE_REF = "chaseRef"; //$NON-NLS-1$
	public static final String MISSING_LEVELS = "missingLevels"; //$NON-NLS-1$
	public static final String MISSING_AS_NULL = "missingAsNull"; //$NON-NLS-1$
	public static final String GLOBAL_NAME = "globalName"; //$NON-NLS-1$
	public static final String COMMIT_DATA = "cd"; //$NON-NLS-1$
	public static final String NODE = "node"; //$NON-NLS-1$
	public static final String IDS = "ids"; //$NON-NLS-1$
	public static final String VALUE = "value"; //$NON-NLS-1$
	public static final String MDP = "mdp"; //$NON-NLS-1$
	public static final String TYPE = "type"; //$NON-NLS-1$
	public static final String COMMIT_COUNT = "commitCount"; //$NON-NLS-1$
	public static final String CONTEXT = "context"; //$NON-NLS-1$
	public static final String INSTANCE_NAME = "instanceName"; //$NON-NLS-1$
	public static final String GROUP = "group"; //$NON-NLS-1$
	public static final String RULE = "rule"; //$NON-NLS-1$
	public static final String ACL = "acl"; //$NON-NLS-1$
	public static final String SOURCE_NAME = "srcName"; //$NON-NLS-1$
	public static final String FORCE = "force"; //$NON-NLS-1$
	public static final String DROP_LOCK = "dropLock"; //$NON-NLS-1$
	public static final String MASTER_ONLY = "masterOnly"; //$NON-NLS-1$
	public static final String VAR_NAME = "varName"; //$NON-NLS-1$
	public static final String NEW_VALUE = "newValue"; //$NON-NLS-1$
	public static final String STATE = "state"; //$NON-NLS-1$
	/**
	 * OP and CONTEXT label the operation code and caller context that setReply(PrintWriter, int,
	 * int) writes into a reply.
	 */
	public static final String OP = "op";	//$NON-NLS-1$
	public static final String CLIENT_VERSION = "clientVersion"; //$NON-NLS-1$
	public static final String URI = "uri"; //$NON-NLS-1$
	
	protected static final int TYPE_INVALID = -1;
	protected static final int OP_INVALID = -1;

	/**
	 * Written as the value of a data entry whose value is null, so the entry's name still appears
	 * in the XML; a reader has to compare against this exact text to recover the null.
	 */
	final static String NULL_GLOBAL_NAME = "%nullGOLOBALnAme";		
	
	/**
	 * Command codes that getReply(String, int) switches on to choose a parser for the reply body;
	 * the numbering has gaps, so codes are matched only through these constants.
	 */
	final static int FETCH_SKELETON = 1;
	final static int RESERVE_DIR = 2;
	final static int RESERVE_OBJ = 3;
	final static int FETCH_REF_IDS = 4;
	final static int FETCH_NODES = 5;
	final static int COMMIT = 6;
	final static int ROLLBACK = 7;
	final static int GET_CLIENT_ID = 8;
	final static int DROP_CLIENT_ID = 9;
	final static int LOCK_NODE = 10;
	final static int LOCK_NODE_LIST = 11;
	final static int FETCH_NODE_AND_PARENTS = 12;
	final static int GET_COMMIT_COUNT = 13;
	final static int CHECK_EXISTS = 14;
	final static int FETCH_NODE_BY_NAME = 15;
	final static int FETCH_NODES_BY_NAME = 16;
	final static int FETCH_MISSING_CHILDREN = 17;
	final static int FETCH_NODE_NAMES = 18;
	final static int FETCH_MISSING_PARENTS = 19;
	final static int FETCH_NODE_AND_PARENTS_BY_ID = 20;
	final static int RESERVE_OBJS = 21;
	final static int RESERVE_DIRS = 22;
	final static int GET_ALL_GLOBAL_VAR_VALS = 24;
	final static int GET_ALL_GLOBAL_VARS = 25;
	final static int GET_GLOBAL_VAR = 26;
	final static int REMOVE_GLOBAL_VAR = 27;
	final static int SET_GLOBAL_VAR = 28;
	final static int CHECK_ROOT_SECURITY = 30;	
	final static int GET_ALL_RESOURCES = 31;
	final static int GET_ALL_USERS = 32;
	final static int GET_ACL = 33;
	final static int GET_REFERENCING_NODES = 36;
	final static int FETCH_INDIVIDUAL_NODE_NAMES = 37;
	final static int IS_AUTHORIZED = 38;
	final static int GET_AUTHENTICATION_STATEMENT = 39;
	final static int GET_ALL_ACL = 40;	
	final static int FETCH_NODE_LOCKER = 42;
	
	/**
	 * Parses a request body from the stream and returns its Request child, or null if the parser
	 * produced no document. Reading errors, including a truncated body that ends in EOFException,
	 * surface as RepoHttpRequestException with the cause in the message.
	 */
	protected static Adom getRequest(InputStream in) throws RepoHttpRequestException {
		Adom adom = null;
		try {
			adom = com.tibco.xml.adom.Utilities.parse(new InputSource(in));
			if (adom == null) RepoLog.verbose("adom is null");
		} catch (SAXException saxe) {
			if (saxe.getException() != null) {
				if (saxe.getException() instanceof EOFException) {
					throw new RepoHttpRequestException("Parse Error: " + saxe.getException() + " while reading");					 //$NON-NLS-1$				
				} else if (saxe.getException() instanceof IOException) {
					throw new RepoHttpRequestException("Parse Error: " + saxe.getException() + " while reading"); //$NON-NLS-1$				
				}
			}
		} catch (IOException ioe) {
			throw new RepoHttpRequestException("IO Error: " + ioe.getMessage() + " while reading"); //$NON-NLS-1$
		}
		if (adom == null) {
			return null;
		}
		// Child names are matched exactly, so a request root is spelled Request with a capital
		// letter while replies use a lowercase reply.
		return adom.getAdom("Request"); //$NON-NLS-1$
	}

	/**
	 * Parses a reply string and returns its reply child, or null if there is none. A null string
	 * is rejected before it reaches the parser.
	 */
	protected static Adom getReply(String msg) throws RepoHttpReplyException {
		Adom adom = null;
		
		if (null == msg) throw new RepoHttpReplyException("Null reply");
		
		try {
			adom = com.tibco.xml.adom.Utilities.parse(new InputSource(new StringReader(msg)));
		} catch (SAXException saxe) {
			if (saxe.getException() != null) {
				if (saxe.getException() instanceof EOFException) {
					throw new RepoHttpReplyException("Parse Error: " + saxe.getException() + " while reading");					 //$NON-NLS-1$				
				} else if (saxe.getException() instanceof IOException) {
					throw new RepoHttpReplyException("Parse Error: " + saxe.getException() + " while reading"); //$NON-NLS-1$				
				}
			}
		} catch (IOException ioe) {
			throw new RepoHttpReplyException("IO Error: " + ioe.getMessage() + " while reading"); //$NON-NLS-1$
		}
		if (adom != null) {
			return adom.getAdom("reply"); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Always returns an InstanceInfo, empty when reply is null, so callers need no null check.
	 * Each InstanceInfoProperty element adds its name and value attributes, which is the shape
	 * toMsg(InstanceInfo) writes.
	 */
	protected static InstanceInfo getInstanceInfo(Adom reply) {
		InstanceInfo instance = new InstanceInfo();
		if (reply != null) {
			Iterator iter = reply.getContent("InstanceInfoProperty"); //$NON-NLS-1$
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj != null && obj instanceof Adom) {
					Adom property = (Adom)obj;
					instance.setProperty(property.getValue("@name"), property.getValue("@value")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return instance;
	}

	/**
	 * A null child under args overrides the named lookup and yields null; this is how
	 * setReply(PrintWriter, String) encodes a null string. Interning lets equal strings, such as
	 * names and lockers repeated across many nodes in one reply, share a single instance.
	 */
	protected static String getStringArg(Adom args, String name, boolean intern) {
		if (args != null){			
			if( args.getValue("null") != null ) return null;			
			String arg = args.getValue(name);
			return ((intern && arg != null) ? arg.intern() : arg);
		}
		return null;
	}

	/**
	 * Replaces the text between the first <elementName> and the first </elementName>, and returns
	 * the input unchanged if the start tag is missing. For example, "<reply><s>old</s></reply>"
	 * with element s and value new becomes "<reply><s>new</s></reply>". The new value is inserted
	 * as given, without entity escaping.
	 */
	protected static String updateElement(String xmlResponse, String elementName, String newValue) {
		
		StringBuffer startEl = new StringBuffer("<");
		startEl.append(elementName).append(">");
		int start = xmlResponse.indexOf(startEl.toString());
		if (-1 == start) return xmlResponse; // element not found
		
		StringBuffer response = new StringBuffer(xmlResponse.substring(0, start)); // copy up to element start
		response.append(startEl.toString());
		response.append(newValue);
		
		StringBuffer endEl = new StringBuffer("</");
		endEl.append(elementName).append(">");
		response.append(xmlResponse.substring(xmlResponse.indexOf(endEl.toString())));
		
		return response.toString();
	}
	
	//**************************************************
	//* Getters for parsing reply msgs,
	//* return either value-object or exception here.
	//**************************************************
	protected static int getIntArg(String xmlResponse, String name, int defaultValue) {
	
		// Every failure, from a null or malformed reply to a missing or non-numeric element, falls
		// back to defaultValue, so this variant never throws.
		try {
			Adom reply = getReply(xmlResponse);
			return getIntArg(reply, name, defaultValue);
			
		} catch (Exception e) {}
		
		return defaultValue;
		
	}
	
	protected static Object getReply(String xmlMsg, int command) throws Exception, RepoException {
		// Dropping a client id returns no payload, so the reply string is not parsed at all.
		if (DROP_CLIENT_ID == command) return null; // don't parse result string
		Object obj = null; 
		
		Adom reply = getReply(xmlMsg);
		// A message with no reply element gives null whatever the command.
		if (null == reply) return null;
		
        // Each command reads the child label its server-side writer uses: n for nodes, s for
        // strings, i for ints, g for global variables, b for booleans, p for permissions and a for
        // an authentication statement.
        switch( command ) {
            case FETCH_SKELETON:
            case ROLLBACK:
                obj = HttpRemote.msgToSkeletonInfo(reply);
                break;
            case RESERVE_DIR:
            case RESERVE_OBJ:
            case FETCH_NODE_AND_PARENTS_BY_ID:
            case FETCH_NODE_AND_PARENTS:
            case FETCH_MISSING_PARENTS:
            case LOCK_NODE:
            case FETCH_NODES_BY_NAME:
            case FETCH_NODES:
            case GET_REFERENCING_NODES:
            case RESERVE_OBJS:
            case RESERVE_DIRS:
                // All node-returning commands share the n list; a reply with no n elements gives
                // an empty array, not null.
                obj = getNodeArray(reply, "n");
                break;
            case COMMIT:
                obj = HttpRemote.msgToCommitInfo(reply); 
                break;
            case GET_CLIENT_ID:
                obj = getStringArg(reply, "s", true);
                break;
            case GET_COMMIT_COUNT:          
                // A missing or non-numeric count reads as 0.
                obj = new Integer(getIntArg(reply, "i", 0));
                break;
            case CHECK_EXISTS:
            case FETCH_NODE_BY_NAME:
            case FETCH_NODE_LOCKER:
                obj = HttpRemote.getNode(reply.getAdom("n"));
                break;
            case FETCH_MISSING_CHILDREN:
                // returns a list of Node and Integer entries
                obj = HttpRemote.getNodeAndIdList(reply);
                break;
            case FETCH_NODE_NAMES:
                obj = getGlobalNameArray(reply, "s");
                break;
            case FETCH_REF_IDS:
                int[] ret = getIntArray(reply, "i");
                if (ret instanceof int[]) obj = ret;
                break;
            case GET_ALL_GLOBAL_VAR_VALS:
                obj = getGlobalVarArray(reply, "g");
                break;
            case GET_ALL_GLOBAL_VARS:
            case GET_ALL_RESOURCES:
            case GET_ALL_USERS:
            case FETCH_INDIVIDUAL_NODE_NAMES:
                obj = getStrArray(reply, "s");
                break;
            case GET_GLOBAL_VAR:
                obj = getStringValue(reply);
                break;
            // These commands carry no payload: success is the absence of an error element, so the
            // result stays null.
            case LOCK_NODE_LIST:
            case REMOVE_GLOBAL_VAR:
            case SET_GLOBAL_VAR:
                break;
            case IS_AUTHORIZED:
            case CHECK_ROOT_SECURITY:
                // A missing b element gives Boolean false, so a reply without an answer counts as
                // denied.
                obj = getBoolean(reply, "b", false);
                break;
            case GET_ALL_ACL:
            case GET_ACL:              
                obj = HttpRemote.getPermissionInfoArray(reply, "p");
                break;            
            case GET_AUTHENTICATION_STATEMENT:
                // A fresh security context is created on each call to rebuild the statement from
                // the decoded bytes.
                obj = getAuthArg(reply, "a", ContextFactory.create());
                break;            
            default:
                break;
        }
        return obj;
	}

	/**
	 * Builds a snapshot from commitNumber, the n nodes and the g variables, the same labels
	 * writeSkeleton writes. If any node fails to decode, the result is null rather than a partial
	 * skeleton.
	 */
	static SkeletonInfo msgToSkeletonInfo(Adom reply) {
		if (null == reply) return null;
		
		try {
			return new SkeletonInfo(getIntArg(reply, "commitNumber", 0),
                getNodeArray(reply, "n"),
                getGlobalVarArray(reply, "g")
            );
		
		} catch (RepoHttpRequestException e) {}
		
		return null;
	}
	
	/**
	 * Missing or non-numeric values give defaultValue; for example "12" gives 12, while "12a" or
	 * an absent element gives the default.
	 */
	protected static int getIntArg(Adom args, String name, int defaultValue) {
		String arg = getStringArg(args, name, false);
		if (arg != null){
			try {
				return Integer.parseInt(arg);
			} catch (NumberFormatException e) {		
			}
		}
		return defaultValue;
	}

	/**
	 * Unlike getIntArg, a value that is present but not a valid long throws NumberFormatException
	 * to the caller; only absence gives defaultValue.
	 */
	protected static long getLongArg(Adom args, String name, long defaultValue) {
		String arg = getStringArg(args, name, false);
		if (arg != null){
			return Long.parseLong(arg);
		}
		return defaultValue;
	}

	/**
	 * A present value other than true (ignoring case) reads as false; only an absent element gives
	 * defaultValue.
	 */
	protected static boolean getBooleanArg(Adom args, String name, boolean defaultValue) {
		String arg = getStringArg(args, name, false);
		if (arg != null){
			return Boolean.valueOf(arg).booleanValue();
		}
		return defaultValue;
	}

	/**
	 * Parses the same way as getBooleanArg but returns a boxed value, because getReply needs an
	 * Object result.
	 */
	protected static Boolean getBoolean(Adom reply, String name, boolean defaultValue) {
		String arg = getStringArg(reply, name, false);
		if (arg != null) {
			return new Boolean(arg); 
		} 
		return new Boolean(defaultValue);
	}

    //**************************************************
    //* Helpers for transforming values to messages.
    //**************************************************
	public static String toMsg(InstanceInfo instance) {
		// Emits one self-closing InstanceInfoProperty element per property, with escaped name and
		// value attributes and no enclosing element; an instance with no properties gives the
		// empty string.
		if (null == instance) return null;

		Enumeration keys = instance.propertyNames();

		StringBuffer result = new StringBuffer("");
		while (keys.hasMoreElements()) {
			result.append("<InstanceInfoProperty ");
			String key = (String)keys.nextElement();
			String value = instance.getProperty(key);
			result.append("name=\"").append(Utilities.entityEscape(key)).append("\"").append(" value=\"").append(Utilities.entityEscape(value)).append("\"");
			result.append("/>");
		}
		return result.toString();
	}

	/**
	 * Wraps each permission in a label element holding its priv, one acl element per ACL entry,
	 * and rulePath only when it is set. A null array gives null and an empty array gives the empty
	 * string.
	 */
	public static String toMsg(PermissionInfo[] permInfoArray, String label) {
		
		if (null == permInfoArray) return null;
		
		StringBuffer msg = new StringBuffer("");

		for (int j = 0; j < permInfoArray.length; j++) {
			
			msg.append("<").append(label).append(">");
			msg.append(createElement("priv", permInfoArray[j].getPriv()));
            msg.append(createElement("acl", permInfoArray[j].getACL()));
            if (permInfoArray[j].getRulePath() != null) {
                msg.append(createElement("rulePath", permInfoArray[j].getRulePath().toString()));
            }
			msg.append("</").append(label).append(">");
		}
		
		return msg.toString();
	}


    /**
     * Rewrites the version attribute of the first <cd user tag. Everything from version= up to the
     * tag's closing > is replaced, so version has to be the tag's last attribute, as
     * toMsg(CommitData) writes it. For example, <cd user="u" version="3"> with 5 becomes <cd
     * user="u" version="5">. A missing tag, attribute or > returns the input unchanged.
     */
    public static String updateCommitDataVersion(String xmlMsg, int version) {
        int openTag = xmlMsg.indexOf("<cd user");
        if (openTag == -1) return xmlMsg;

        int versionAttr = xmlMsg.indexOf("version=", openTag);
        if (versionAttr == -1) return xmlMsg;

        StringBuffer buf = new StringBuffer(xmlMsg.substring(0, versionAttr));
        buf.append("version=\"");
        buf.append(version);
        buf.append("\"");

        int rest = xmlMsg.indexOf(">", versionAttr);
        if (rest == -1) return xmlMsg;

        buf.append(xmlMsg.substring(rest));
        return buf.toString();
    }

	/**
	 * Writes the user attribute and then version, the order updateCommitDataVersion relies on. It
	 * then adds one group of elements per non-null field; null fields are left out, and the reader
	 * treats their absence as null or empty.
	 */
	public static String toMsg(CommitData updates) {
		if (null == updates) return null;
		StringBuffer msg = new StringBuffer("<cd user=\"");
		msg.append(updates.user).append("\" version=\"").append(updates.version).append("\">");

		if (null != updates.added) {
			msg.append(HttpRemote.nodeArrayToMsg(updates.added, "added"));
		}
		if (null != updates.modified) {
			msg.append(HttpRemote.nodeArrayToMsg(updates.modified, "modified"));
		}
		if (null != updates.deleted) {
			msg.append(HttpRemote.toMsg(updates.deleted, "deleted"));
		}
		if (null != updates.origNames) {
			msg.append(HttpRemote.toMsg(updates.origNames, "origName"));
		}
		if (null != updates.renamed) {
			msg.append(HttpRemote.toMsg(updates.renamed, "renamed"));
		}
		if (null != updates.modVars) {
			msg.append(HttpRemote.toMsg(updates.modVars, "modVars"));
		}
		if (null != updates.remVars) {
			msg.append(HttpRemote.toMsg(updates.remVars, "remVars"));
		}
        if (null != updates.aclAdded) {
            msg.append(HttpRemote.toMsg(updates.aclAdded, "addACL"));
        }
        if (null != updates.aclDeleted) {
            msg.append(HttpRemote.toMsg(updates.aclDeleted, "deleteACL"));
        }
		if (null != updates.secureAdded) {
			msg.append(HttpRemote.nodeArrayToMsg(updates.secureAdded, "secureAdded"));
		}
		if (null != updates.secureModified) {
			msg.append(HttpRemote.nodeArrayToMsg(updates.secureModified, "secureModified"));
		}
		// Each boolean becomes a "true" or "false" string so that createElement(String, String[])
		// can emit one isParentChanged element per entry, which getBooleanArray reads back in
		// order.
		if (null != updates.isParentChanged){
			int count = updates.isParentChanged.length;
			String[] secure = new String[count];
			for (int i = 0; i<count; ++i){
				secure[i] = String.valueOf(updates.isParentChanged[i]);
			}
			msg.append(HttpRemote.createElement("isParentChanged", secure));
		}
		msg.append("</cd>");
		return msg.toString();
	}

	/**
	 * Wraps each node's fields in its own arrayName element. Entries are dereferenced directly, so
	 * neither the array nor any entry may be null.
	 */
	public static String nodeArrayToMsg(Node[] nodes, final String arrayName) {
		StringBuffer msg = new StringBuffer("");
		for (int j = 0; j < nodes.length; j++) {
			msg.append("<").append(arrayName).append(">");
			msg.append(HttpRemote.toMsg(nodes[j]));
			msg.append("</").append(arrayName).append(">");
		}
		return msg.toString();
	}

	/**
	 * Writes id, name, pid, an optional locker and mod, plus the node's data as Base64 of its
	 * binary stream form when present. If serializing the data throws, the data element is left
	 * out and the other fields are still returned.
	 */
	public static String toMsg(Node node) {
		StringBuffer msg = new StringBuffer("");
		msg.append(HttpRemote.createElement("id", node.id));
		msg.append(HttpRemote.createElement("name", node.name));
		msg.append(HttpRemote.createElement("pid", node.parentId));
		if (null != node.locker) {
			msg.append(HttpRemote.createElement("locker", node.locker));
		}	
		msg.append(HttpRemote.createElement("mod", node.lastMod));
		try	{
			if (null != node.data){				
				msg.append(createElement("data", toMsg(HttpRemote.toByteArray(node.data)))); 
			}
		} catch (IOException e) {}

		return msg.toString();
	}

	/**
	 * One label element per id, in array order; an empty array gives the empty string.
	 */
	public static String toMsg(int[] ids, final String label) {
		StringBuffer msg = new StringBuffer("");
		for (int j=0; j<ids.length; j++) {
			msg.append(HttpRemote.createElement(label, ids[j]));
		}
		return msg.toString();
	}

	/**
	 * One escaped label element per string, in array order.
	 */
	public static String toMsg(String[] strings, final String label) {
		StringBuffer msg = new StringBuffer("");
		for (int j=0; j<strings.length; j++) {
			msg.append(HttpRemote.createElement(label, strings[j]));
		}
		return msg.toString();
	}

	/**
	 * One label group per variable, built by createElement(String, GlobalVar).
	 */
	public static String toMsg(GlobalVar[] vars, final String label) {
		StringBuffer msg = new StringBuffer("");
		for (int j = 0; j < vars.length; j++) {
				msg.append(HttpRemote.createElement(label, vars[j]));
		}
		return msg.toString();
	}

	/**
	 * Unwraps an AuthenticationWrapper first, then Base64-encodes the statement's buffer; any
	 * other object, or a wrapper around null, gives null.
	 */
	public static String toMsg(Object auth) {
		if (auth != null && auth instanceof AuthenticationWrapper) {
			auth = ((AuthenticationWrapper)auth).getAuth();
		}
		if (auth == null) {
			return null;
		}
		
		if (auth instanceof AuthenticationStatement) {
			return Base64.encode(((AuthenticationStatement)auth).toBuffer());
		}
		
		return null;
	}

	/**
	 * Null gives null; otherwise the bytes are Base64 text suitable for element content.
	 */
	public static String toMsg(byte[] data) {		
		if (null == data) return null;
		return Base64.encode(data);
	}

    // **********************************************
    // * Routines to create xml snippets for
    // * building msgs.
    // **********************************************
	public static String createElement(final String id, final String value) {
		StringBuffer msg = new StringBuffer("<");
		msg.append(id).append(">").append(Utilities.entityEscape(value)).append("</").append(id).append(">");		
		return msg.toString();
	}

	/**
	 * The int, long and boolean overloads need no escaping, because digits, a minus sign and true
	 * or false cannot break the markup.
	 */
	public static String createElement(final String id, final int value) {
		StringBuffer msg = new StringBuffer("<");
		msg.append(id).append(">").append(new Integer(value).toString()).append("</").append(id).append(">");		
		return msg.toString();
	}

	public static String createElement(final String id, final long value) {
		StringBuffer msg = new StringBuffer("<");
		msg.append(id).append(">").append(new Long(value).toString()).append("</").append(id).append(">");		
		return msg.toString();
	}

	public static String createElement(final String id, final boolean value) {
		StringBuffer msg = new StringBuffer("<");
		msg.append(id).append(">").append(new Boolean(value).toString()).append("</").append(id).append(">");		
		return msg.toString();
	}

	/**
	 * One escaped element per entry; the array must be non-null, and an empty one gives the empty
	 * string.
	 */
	public static String createElement(final String id, final String[] value) {
		StringBuffer msg = new StringBuffer("");
		for (int i=0; i<value.length; i++){
			msg.append("<").append(id).append(">").append(Utilities.entityEscape(value[i])).append("</").append(id).append(">");
		}
		return msg.toString();
	}

	/**
	 * Each name is written through its toString form, escaped, so entries must be non-null.
	 */
	public static String createElement(final String id, final GlobalName[] value) {
		StringBuffer msg = new StringBuffer("");
		for (int i=0; i<value.length; i++){
			msg.append("<").append(id).append(">").append(Utilities.entityEscape(value[i].toString())).append("</").append(id).append(">");
		}
		return msg.toString();
	}

	/**
	 * Items are cast to String, so a Vector holding any other type throws ClassCastException.
	 */
	public static String createElement(final String id, final Vector value) {
		StringBuffer msg = new StringBuffer("");
		for (int i = 0; i < value.size(); i++){
			final String item = (String)value.elementAt(i);
			msg.append("<").append(id).append(">").append(Utilities.entityEscape(item)).append("</").append(id).append(">");
		}
		return msg.toString();
	}

	/**
	 * One element per int in array order; the escaping has no effect on digits.
	 */
	public static String createElement(final String id, final int[] value) {
		StringBuffer msg = new StringBuffer("");
		for (int i=0; i<value.length; i++){
			msg.append("<").append(id).append(">").append(Utilities.entityEscape(new Integer(value[i]).toString())).append("</").append(id).append(">");
		}
		return msg.toString();
	}

	/**
	 * Name and value are placed after = exactly as given, with no quotes or escaping added by this
	 * method.
	 */
	public static String createPairElement(String name, String value) {
		StringBuffer msg = new StringBuffer("<property ");
		msg.append("name=").append(name).append(" value=").append(value).append("/>");
		return msg.toString();
	}

	/**
	 * Writes name, value, an optional locker and description, both settable flags, type
	 * (defaulting to String) and an optional constraint. These are the labels getGlobalVar reads
	 * back.
	 */
	public static String createElement(final String label, GlobalVar var) {
		StringBuffer msg = new StringBuffer("");
		msg.append("<").append(label).append(">");
		msg.append("<").append("name").append(">").append(Utilities.entityEscape(var.name)).append("</").append("name").append(">");		
		msg.append("<").append("value").append(">").append(Utilities.entityEscape(var.value)).append("</").append("value").append(">");		
		if (null != var.locker) {
			msg.append("<").append("locker").append(">").append(Utilities.entityEscape(var.locker)).append("</").append("locker").append(">");		
		}
		if (null != var.description) {
			msg.append("<").append("description").append(">").append(Utilities.entityEscape(var.description)).append("</").append("description").append(">");
		}
		msg.append("<").append("deploymentSettable").append(">").append((new Boolean(var.deploymentSettable)).toString()).append("</").append("deploymentSettable").append(">");
		msg.append("<").append("serviceSettable").append(">").append((new Boolean(var.serviceSettable)).toString()).append("</").append("serviceSettable").append(">");
		if (null != var.type) {
			msg.append("<").append("type").append(">").append(var.type).append("</").append("type").append(">");
		} else {
			msg.append("<").append("type").append(">").append("String").append("</").append("type").append(">");
		}
		
		if (null != var.constraint) {
			msg.append("<").append("constraint").append(">").append(Utilities.entityEscape(var.constraint)).append("</").append("constraint").append(">");		
		}
		msg.append("</").append(label).append(">");
		return msg.toString();
	}

	//**************************************************
	//* Helpers for deserializing xml args sent over 
	//* network to object values.
	//**************************************************
	protected static CommitInfo msgToCommitInfo(Adom reply) {
		GlobalVar[] vars = getGlobalVarArray(reply, "g");
		try {
			return new CommitInfo(getIntArg(reply, "commit", 0),
                                  getLongArg(reply,"lastMod", 0),
                                  HttpRemote.getNodeArray(reply, "n"),
                                  vars);
		} catch (RepoHttpRequestException e) {}
		return null;
	}

	/**
	 * Returns null when the label element is absent. Fields are read under the labels
	 * writeCommitData and toMsg(CommitData) write. Absent string, int and boolean lists come back
	 * null, while absent node, variable and permission lists come back as empty arrays. The
	 * version attribute is required: if it is missing or non-numeric, Integer.parseInt throws.
	 */
	public static CommitData getCommitData(Adom reply, final String label) throws RepoHttpException {
		Adom commitData = reply.getAdom(label);
		if (null == commitData) return null;
		
		CommitData updates = new CommitData(commitData.getValue("@user"));
		
		updates.added = HttpRemote.getNodeArray(commitData, "added");
		updates.modified = HttpRemote.getNodeArray(commitData, "modified");
		updates.deleted = HttpRemote.getIntArray(commitData, "deleted");		
		updates.origNames = HttpRemote.getStrArray(commitData, "origName");
		updates.renamed = HttpRemote.getIntArray(commitData, "renamed");
		updates.version = Integer.parseInt(commitData.getValue("@version"));
		updates.modVars = HttpRemote.getGlobalVarArray(commitData, "modVars");
		updates.remVars = HttpRemote.getStrArray(commitData, "remVars");
        updates.aclAdded = HttpRemote.getPermissionInfoArray(commitData, "addACL");
        updates.aclDeleted = HttpRemote.getPermissionInfoArray(commitData, "deleteACL");
		updates.secureAdded = getNodeArray(commitData, "secureAdded");
		updates.secureModified = getNodeArray(commitData, "secureModified");
		updates.isParentChanged = getBooleanArray(commitData, "isParentChanged");
		
		return updates;
	}

	/**
	 * Any parse failure is rethrown as RepoHttpException carrying only the original message; a
	 * document without a reply element is passed to getCommitData as null.
	 */
	protected static CommitData extractCommitData (String xmlMsg) throws RepoHttpException {
		
		Adom adom = null; 
				
		try {
			adom = com.tibco.xml.adom.Utilities.parse(new InputSource(new StringReader(xmlMsg)));
		} catch (Exception ex){
			throw new RepoHttpException(ex.getMessage());
		}

		CommitData cd = null;
		if (adom != null) {
			Adom reply = adom.getAdom("reply"); //$NON-NLS-1$
			cd = HttpRemote.getCommitData(reply, "commitData");
		}

		return cd;	
	}
	
	/**
	 * Keeps only the String items Adom returns for the name, skipping nested element content. The
	 * list is never null, only empty.
	 */
	private static ArrayList getStringList(Adom args, String mixed, boolean intern) {
		ArrayList list = new ArrayList();

		if (args != null) {
			Iterator iter = args.getContent(mixed);
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj != null && obj instanceof String) {
					list.add(intern ? ((String)obj).intern() : (String)obj);
				}
			}			
		}
		return list;
	}

	protected static String[] getStrArray(Adom args, String name) {
		return getStrArray(args, name, false);
	}
		
	/**
	 * Returns null rather than an empty array when nothing matches, so callers have to test for
	 * null.
	 */
	protected static String[] getStrArray(Adom args, String name, boolean interalize) {		
		String[] result = null;
		ArrayList list = getStringList(args, name, interalize);
		if (list != null && list.size() > 0) {
			result = new String[list.size()];
			list.toArray(result);
		}
		return result;
	}

	/**
	 * Returns the errMsg text of the e element, or null when the reply reports no error.
	 */
	protected static String getError(Adom reply) {
		Adom eAdom = reply.getAdom("e"); //$NON-NLS-1$
		if (null == eAdom) return null;
		
		return eAdom.getValue("errMsg"); //$NON-NLS-1$
	}

	/**
	 * Rebuilds the server-side exception from a reply's e element. It returns null when the
	 * message cannot be parsed or carries no error. When the reply also holds commitData, that
	 * data and the reply's commit value go to a (String, CommitData) constructor; otherwise the
	 * node and locker constructors are tried.
	 */
	protected static Exception getException(String xmlMsg) {
		Adom reply;
        try {
			reply = getReply(xmlMsg); // unmarshalled msg
		} catch (Exception e) {
			return null;
		}

        if (null == reply) return null;

        Adom eAdom = reply.getAdom("e"); //$NON-NLS-1$
        if (null == eAdom) return null;

        String errClass = eAdom.getValue("errClass"); //$NON-NLS-1$
        String errMsg = eAdom.getValue("errMsg"); //$NON-NLS-1$
        String errNode = eAdom.getValue("errNode"); //$NON-NLS-1$
        String errLocker = eAdom.getValue("errLocker"); //$NON-NLS-1$

        CommitData serverData = null;
        // A malformed commitData section is ignored, so the node and locker path still produces an
        // exception.
        try {
    	    serverData = getCommitData(reply, "commitData");
        } catch (Exception e) {}

        String data = null;
        data = reply.getValue("commit");

        Exception ex = null;
        if (serverData != null) {
    		ex = getException(errClass, errMsg, data, serverData);
        } else {
    		ex = getException(errClass, errMsg, errNode, errLocker);			
        }

        return ex;
	}

	/**
	 * Falls back to RepoException(errMsg) when the class cannot be loaded, has no public (String,
	 * CommitData) constructor, or that constructor throws; a null class name gives null.
	 */
	protected static Exception getException(String className, String errMsg, String data, CommitData serverData) {
		if (null == className) return null;
		
		try {
			Constructor constructor = getConstructor(Class.forName(className), new Class[] {String.class, CommitData.class});		
			if (null != constructor) return (Exception)constructor.newInstance(new Object[] { data, serverData});
		} catch (Exception e) {}			

		return new RepoException(errMsg);
	}
	
	/**
	 * Tries constructors from most to least specific. With errNode set, the order is: (GlobalName,
	 * String) with node and message; (String, GlobalName) with locker and node if a locker exists;
	 * (GlobalName); then (String) given the node text. Without errNode, it tries (String) with the
	 * message. Any failure ends in RepoException(errMsg), and a null class name gives null.
	 */
	protected static Exception getException (String className, String errMsg, String errNode, String errLocker){
		Exception e = null;
		
		if (null == className) return e;
		
		try {
			Class exceptionClass = Class.forName(className);
			
			if (null != errNode) {
				Constructor constructor = getConstructor(exceptionClass, new Class[] {GlobalName.class, String.class});
				if (null != constructor) return (Exception)constructor.newInstance(new Object[] {new GlobalName(errNode), errMsg});
				
				if (null != errLocker) {
					constructor = getConstructor(exceptionClass, new Class[] {String.class, GlobalName.class});
					if (null != constructor) return (Exception)constructor.newInstance(new Object[] { errLocker, new GlobalName(errNode)});
				}
				
				constructor = getConstructor(exceptionClass, new Class[] { GlobalName.class});
				if (null != constructor) return (Exception)constructor.newInstance(new Object[] { new GlobalName(errNode)});

				constructor = getConstructor(exceptionClass, new Class[] { String.class});
				if (null != constructor) return (Exception)constructor.newInstance(new Object[] { errNode});				
			} 
			
			Constructor constructor = getConstructor(exceptionClass, new Class[] { String.class});
			if (null != constructor) return (Exception)constructor.newInstance(new Object[] { errMsg});
			
		} catch (Exception ee) {}		
		
		return new RepoException(errMsg);
	}

	/**
	 * Only public constructors are found; a missing signature returns null so the caller can try
	 * the next one.
	 */
	public static Constructor getConstructor(Class c, Class[] parameters){
		try {
			return c.getConstructor(parameters);
		}  catch (NoSuchMethodException nsme){
			return null;
		}
	}

	/**
	 * One InstanceInfo per InstanceInfo element; the array is never null and is empty when reply
	 * is null or has no such elements.
	 */
	protected static InstanceInfo[] getInstanceInfoArray(Adom reply) {
		Vector list = new Vector();
	
		if (reply != null) {
			Iterator iter = reply.getContent("InstanceInfo"); //$NON-NLS-1$
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj != null && obj instanceof Adom) {
					InstanceInfo instance = getInstanceInfo((Adom)obj);
					if (instance != null) list.add(instance);
				}
			}
		}
		
		InstanceInfo[] infoArray = new InstanceInfo[list.size()];
		list.copyInto(infoArray);
		
		return infoArray;
	}

	/**
	 * Takes the content items of each ServerInfo element in pairs: a String name, then its value.
	 * A String value becomes a server property, and an Adom value is parsed as an InstanceInfo.
	 * Every ServerInfo element feeds the single ServerInfo created before the loop, so the array
	 * always holds exactly one entry.
	 */
	protected static ServerInfo[] getServerInfoArray(Adom reply) {
		Vector list = new Vector();
		
		ServerInfo server = new ServerInfo();
		if (reply != null) {
			Iterator iter = reply.getContent("ServerInfo"); //$NON-NLS-1$
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj != null && obj instanceof Adom) {
					Adom sinfo = (Adom)obj;
					
					Vector iList = new Vector();
					Iterator itr = sinfo.getContent(null);
					while (itr.hasNext()){
						// The name item is cast to String, so content that does not alternate as
						// name then value throws ClassCastException.
						String pName = (String)itr.next();						
						Object pValue = null;
						if(itr.hasNext()){
						   pValue = itr.next();
						   if(pValue instanceof String){
							  server.setProperty(pName,(String)pValue);
						   }else if(pValue instanceof Adom){
							  InstanceInfo instance = getInstanceInfo((Adom)pValue);
							  if (instance != null) iList.add(instance);
						   }
						}
					}
					
					InstanceInfo[] insArray  = new InstanceInfo[iList.size()];
					iList.copyInto(insArray);
					
					// Instances are set only when at least one was found, leaving any earlier
					// setting in place otherwise.
					if (insArray.length > 0) {
						server.setInstances(insArray);
					}
				}
			}
		}
		
		list.add(server);
		
		ServerInfo[] servers = new ServerInfo[list.size()]; 
		list.copyInto(servers); 
		
		return servers;
	}
		
	/**
	 * Returns null when no element matches. One non-numeric entry aborts the whole read with
	 * RepoHttpRequestException instead of being skipped.
	 */
	protected static int[] getIntArray(Adom args, String name) throws RepoHttpException {
		int result[] = null;
		ArrayList list = getStringList(args, name, false);
		if (list != null && list.size() > 0) {
			result = new int[list.size()];
			for (int i = 0; i < result.length; i++) {
				String arg = (String)list.get(i);
				try {
					result[i] = Integer.parseInt(arg);
				} catch(NumberFormatException e) {					
					throw new RepoHttpRequestException(
							"Exception " + e.getClass() + " in HttpRemote.getIntArray " + e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Any text other than true (ignoring case) becomes false; no matching element gives null.
	 */
	protected static boolean[] getBooleanArray(Adom args, String name) throws RepoHttpException {
		boolean result[] = null;
		ArrayList list = getStringList(args, name, false);
		if (list != null && list.size() > 0) {
			result = new boolean[list.size()];
			for (int i = 0; i < result.length; i++) {
				String arg = (String)list.get(i);
				result[i] = Boolean.valueOf(arg).booleanValue();
			}
		}		
		return result;
	}

	/**
	 * Each string becomes a GlobalName as it stands; no matching element gives null.
	 */
	protected static GlobalName[] getGlobalNameArray(Adom args, String name) {
		GlobalName[] result = null;
		ArrayList list = getStringList(args, name, false);
		if (list != null && list.size() > 0){
			result = new GlobalName[list.size()];
			for (int i = 0; i < result.length; i++) {
				String s = (String)list.get(i);
				result[i] = new GlobalName(s);
			}
		}
		return result;
	}

	/**
	 * A value that starts with #! is kept as its raw UTF-8 bytes, and anything else is
	 * Base64-decoded. A decoding failure yields null rather than an exception.
	 */
	protected static byte[] getByteArray(Adom args, String name) {
		byte[] data = null;
		if (args != null) {
			String value = args.getValue(name);
			if (value != null) {
				try {
					if (!value.startsWith("#!")) {
						data = Base64.decodeString(value);
					} else {
						data = value.getBytes("UTF-8");
					}
				} catch (Exception e) {
					data = null;
				}
			}
		}
		return data;
	}	
	
	/**
	 * Decodes the Base64 text under label and asks the authenticator, a RepoSecure or a security
	 * Context, to build a statement from it. Missing or undecodable text passes a null buffer on.
	 * A null authenticator or any other type gives null.
	 */
	protected static Object getAuthArg(Adom reply, String label, Object authenticator) throws RepoSecurityException {
		byte[] bbuf = null;
		if (reply != null) {
			String auth = null;
			auth = reply.getValue(label);
			if( null != auth ){
				try{
					bbuf = Base64.decodeString(auth);
				}catch(Base64.FormatException e){
					bbuf=null;
				}
			}else {
				bbuf = null;
			}
		}
		try {
			if(authenticator == null){
				return null;
			}else if(authenticator instanceof RepoSecure){
				return ((RepoSecure)authenticator).newStatement(bbuf);
			}else if (authenticator instanceof Context){
				return ((Context)authenticator).newStatement(bbuf);
			}
		} catch (SecRTException sex) {	
			// Security error code 13 is reported as an expired authentication; every other code
			// becomes a bad-credentials RepoSecurityException.
			if(sex.mErrorCode == 13)
				throw new RepoSecurityAuthenticationExpiredException();
			else
				throw new RepoSecurityException("Invalid user or Password, can't connect to repository");
		}
		return null;
	}
	
	
    //**************************************************
    //* Helpers for deserializing nodes and related
    //* values
    //**************************************************
	protected static Node[] getNodeArray(Adom args, String name) throws RepoHttpRequestException {
		Node[] result = null;
		if (args != null) {
			Vector list = new Vector();
			
			Iterator iter = args.getContent(name);
			
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj != null && obj instanceof Adom) {
					list.add(getNode((Adom)obj));
				}
			}
			result = new Node[list.size()];
			list.copyInto(result);
		}
		return result;
	}

	/**
	 * Same decoding as getNodeArray, but null nodes are dropped and the result is a list.
	 */
	protected static ArrayList getNodeList(Adom args, String name) throws RepoHttpRequestException {
		ArrayList list = null;
		if (args != null) {
			list = new ArrayList();			

			Iterator iter = args.getContent(name);
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj != null && obj instanceof Adom) {
					Node node = getNode((Adom)obj);
					if (node != null) list.add(node);
				}
			}

		}
		return list;
	}

	/**
	 * A null child marks a null node. Otherwise id, pid and mod default to 0 when missing, and
	 * name and locker are interned. Data is decoded from the Base64 data element through
	 * StreamRepoServer.readData, and a failure there becomes RepoHttpRequestException.
	 */
	protected static Node getNode(Adom args) throws RepoHttpRequestException {
		Node node = null;
		if (args != null){
			if( args.getValue("null") != null ) return null;			
			
			node = new Node(getIntArg(args, "id", 0),
			                getStringArg(args, "name", true),
			                getIntArg(args, "pid", 0),
                            getStringArg(args, "locker", true),
			                getLongArg(args, "mod", 0));
		}		
		
		if (node != null) {			
			try {				
				node.data = getData(args, "data");				
			} catch (IOException e) {
				throw new RepoHttpRequestException("Exception " + e.getClass() + "in HttpRemote.getNode " + e.getMessage());
			}
		}
		return node;
	}

	/**
	 * Returns null when there is no data element or its text cannot be decoded, because
	 * getByteArray turns decode failures into null.
	 */
	private static Data getData(Adom adom, String label) throws IOException {			
		final byte[] dataBytes = HttpRemote.getByteArray(adom, "data");		
		if (null != dataBytes) {			
			return StreamRepoServer.readData(new ByteArrayInputStream(dataBytes));
		}
		return null;
	}

	/**
	 * A repoUrl element selects the URL form and the database fields are not read. Otherwise all
	 * six database fields are passed on, each null if absent.
	 */
	protected static DomainConnectInfo getDomainConnectInfo(Adom reply) {
		String repoUrl = getStringArg(reply, "repoUrl", false);
		if (null != repoUrl) return new DomainConnectInfo(repoUrl);
		
		String jdbcDriver = getStringArg(reply, "jdbcDriver", false);
		String jdbcURL = getStringArg(reply, "jdbcUrl", false);
		String dbUser = getStringArg(reply, "dbUser", false);
		String dbPW = getStringArg(reply, "dbPW", false);
		String dbMinConns = getStringArg(reply, "dbMinConns", false);
		String dbMaxConns = getStringArg(reply, "dbMaxConns", false);
		
		return new DomainConnectInfo(
			jdbcDriver,
			jdbcURL,
			dbUser,
			dbPW,
			dbMinConns,
			dbMaxConns
		);
	}


	/**
	 * Returns null only for a null reply. Entries holding the null marker are skipped, so the
	 * array can be shorter than the number of label elements.
	 */
	protected static GlobalVar[] getGlobalVarArray(Adom reply, String msgLabel) {
		
		if (reply != null) {
			Vector vList = new Vector();

			Iterator itr = reply.getContent(msgLabel);
			while (itr.hasNext()) {
				Object obj = itr.next();
				if (obj != null && obj instanceof Adom) {
					GlobalVar var = getGlobalVar((Adom)obj);
					if (var != null) vList.add(var);
				}
			}

			GlobalVar[] vars = new GlobalVar[vList.size()];			
			vList.copyInto(vars);

			return vars;
		}
		return null;
	}

	/**
	 * Absent flags default to true and an absent modTime to 0; every string field is interned.
	 */
	private static GlobalVar getGlobalVar(Adom args) {
		GlobalVar var = null;
			
		if (args != null) {
			if( args.getValue("null") != null ) return null;
			
			var = new GlobalVar(
				getStringArg(args, "name", true),
				getStringArg(args, "value", true),
                getStringArg(args, "locker", true),
				getLongArg(args, "modTime", 0), 
				getStringArg(args, "description", true),
				getBooleanArg(args, "deploymentSettable", true),
				getBooleanArg(args, "serviceSettable", true),
				getStringArg(args, "type", true),
				getStringArg(args, "constraint", true)
			);
		}

		return var;
	}

	/**
	 * An explicit null marker and a missing s element both give null.
	 */
	private static String getStringValue(Adom reply) {
		
		if (null != reply) {
			if (reply.getValue("null") != null) return null;
			
			return getStringArg(reply, "s", false);
		}
		
		return null;
	}

	/**
	 * Builds one list with every decodable n node first, then every i value as an Integer, the
	 * layout writeList produces from nodes followed by ints. Nodes that fail to decode, and an i
	 * list with a non-numeric entry, are skipped without error.
	 */
	private static List getNodeAndIdList(Adom reply) {
		
		if (null == reply) return null;
		
		ArrayList list = new ArrayList();
		
		Iterator iter = reply.getContent("n");
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj != null && obj instanceof Adom) {
                try {
                    list.add(getNode((Adom)obj));
                } catch (RepoHttpRequestException e){
                }
			}
		}

		int[] ids = null;
        try {
            ids = getIntArray(reply, "i");
		} catch (RepoHttpException e) {}

		if (null != ids) {
			for (int j=0; j<ids.length; j++) {
				list.add(new Integer(ids[j]));
			}
		}		
		
		return list;		
	}

	/**
	 * Entries lacking a priv or any acl value are dropped; the result is null only for a null
	 * reply.
	 */
	protected static PermissionInfo[] getPermissionInfoArray(Adom reply, String msgLabel) {
		
		if (reply != null) {
			Vector vList = new Vector();

			Iterator itr = reply.getContent(msgLabel);
			while (itr.hasNext()) {
				Object obj = itr.next();
				if (obj != null && obj instanceof Adom) {
					PermissionInfo pinfo = getPermissionInfo((Adom)obj);
					if (pinfo != null) vList.add(pinfo);
				}
			}
			PermissionInfo[] pinfos = new PermissionInfo[vList.size()];
			vList.copyInto(pinfos);
			
			return pinfos;
		}
		return null;
	}

	/**
	 * Needs both a priv and at least one acl string, since getStrArray returns null for none; a
	 * rulePath switches to the constructor that takes a rule.
	 */
	private static PermissionInfo getPermissionInfo(Adom node) {
		if (node != null) {
			String priv = getStringArg(node, "priv", false);
			String[] aclarr = getStrArray(node, "acl");
			String rule = getStringArg(node, "rulePath", false);
			if (priv != null && aclarr != null) {
				Vector acl = new Vector();
				acl.addAll(Arrays.asList(aclarr));
				if (rule == null) return (new PermissionInfo(priv, acl));
				return (new PermissionInfo(priv, acl, new GlobalName(rule)));
			}
		}
		return null;		
	}


    //**************************************************
    //* Helpers for serializing objects to xml
    //*
    //* These are used by HttpRemote.setReply methods 
    //* to fill the reply writer with xml doc data.
    //**************************************************	
	
	protected static void setReplyStart(PrintWriter out) throws IOException {
		out.println(XML_HEADER);
		out.println("<reply>");
	}

	/**
	 * Writes the operation code and caller context elements that head a reply body.
	 */
	protected static void setReply(PrintWriter out, int op, int who) throws IOException {		
		setElement(out, OP, op);
		setElement(out, CONTEXT, who);
	}

	protected static void setReplyEnd(PrintWriter out) throws IOException {
		out.println("</reply>");
	}

	/**
	 * Wraps the changes in a commitData element, the label that getException and extractCommitData
	 * look for.
	 */
	protected static void setReply(PrintWriter out, CommitData updates, boolean runtimeChange) throws IOException {
		writeCommitData(out, updates, "commitData", runtimeChange);
	}	
	
	/**
	 * A null string is written as a null element, which getStringArg on the reading side turns
	 * back into null.
	 */
	protected static void setReply(PrintWriter out, String op) throws IOException {
		if (op == null) {
			setElement(out, "null", "null"); 
		} else {
			setElement(out, "s", op);
		}
	}

	/**
	 * Written under i, which getReply reads for GET_COMMIT_COUNT with 0 as the default.
	 */
	protected static void setReply(PrintWriter out, int op) throws IOException {
		setElement(out, "i", op);
	}

	
	protected static void setReply(final PrintWriter out, boolean result) throws IOException {
		setElement(out, "b", result);
	}

	/**
	 * One s element per string; a null array writes nothing, which the reader sees as null.
	 */
	protected static void setReply(final PrintWriter out, String[] ops) throws IOException {		
		writeStrings(out, ops, "s");
	}

    /**
     * Writes the node's fields with no wrapping element and no data.
     */
    protected static void setReply(final PrintWriter out, Node op) throws IOException {
        writeNode(out, op, false, false, false);
    }

    protected static void setReply(final PrintWriter out, int[] op) throws IOException {
		writeInts(out, op, "i"); //$NON-NLS-1$
	}

	protected static void setReply(final PrintWriter out, GlobalName[] gnArray) throws IOException {		
		writeGlobalNames (out, gnArray, "s");		
	}

	protected static void setReply(PrintWriter out, SkeletonInfo skeleton) throws IOException {
		writeSkeleton(out, skeleton);
	}

	protected static void setReply(PrintWriter out, CommitInfo info) throws IOException {
		writeCommitInfo(out, info);
	}

	protected static void setReply(PrintWriter out, PermissionInfo[] pinfos) throws IOException {		
		writePermissions(out, pinfos, "p");
	}

	protected static void setReply(PrintWriter out, GlobalVar[] vars) throws IOException {
		writeGlobalVarList(out, vars, "g");
	}

	protected static void setReply(PrintWriter out, AuthenticationStatement auth) throws IOException {
		writeStatement(out, auth);		
	}

	protected static void setReply(PrintWriter out, DomainConnectInfo cInfo) throws IOException {
		writeConnectInfo(out, cInfo);
	}

	protected static void setListReply(PrintWriter out, List op, boolean data) throws IOException {
		writeList(out, op, data);
	}

	/**
	 * Each node is wrapped in n and, when data is true, carries its data as Base64 in the form
	 * getNode decodes.
	 */
	protected static void setNodeArrayReply(final PrintWriter out, final Node[] result, boolean data) throws IOException {
		HttpRemote.writeNodes(out, result, data, true, false, "n");
	}

	// for exceptions
	protected static void setException(PrintWriter out, String errClassName, String errMsg,  String errNode, String errLocker) throws IOException {
		out.println("<e>");
		
		setElement(out, "errClass", errClassName);
		
		if(null != errMsg) setElement(out, "errMsg", errMsg);
		if(null != errNode) setElement(out, "errNode", errNode);		
		if(null != errLocker) setElement(out, "errLocker", errLocker);
		
		out.println("</e>");
	}

	/**
	 * Each array slot gets its own label element. A null slot is written as an empty null element
	 * inside it, so positions are kept.
	 */
	private static void writeNodes(PrintWriter out, Node[] nodes, boolean loadData, boolean rtdata, boolean secure, String label) throws IOException {
		
		if (null == nodes) return;
		
		int size = nodes.length;
		for (int i = 0; i < size; i++) {
			writeStartTag(out, label);
			if (nodes[i] != null){
				writeNode(out, nodes[i], loadData, rtdata, secure);
			} else {
				setElement(out, "null", "");
			}
			writeCloseTag(out, label);
		}
	}

	// writes only the node's elements; callers write the enclosing tag
	private static void writeNode(final PrintWriter out, final Node node, boolean loadData, boolean rtdata, final boolean secure) throws IOException {
		if (null == node) return;

		setElement(out, "id", node.id);
		if (!secure) setElement(out, "name", node.name);
		setElement(out, "pid", node.parentId);		
		if (null != node.locker) {			
			setElement(out, "locker", node.locker);
		}
		setElement(out, "mod", node.lastMod);
		if (loadData && null != node.data) {
			if (rtdata) {
				writeBytesProperty(out, "data", HttpRemote.toByteArray(node.data));				
			} else {
				out.println("<data>");
				writeDataEntries(out, node.data);
				out.println("</data>");
			}			
		}
	}

	/**
	 * Serializes the data through StreamRepoServer.writeData into memory; null gives null.
	 */
	public static byte[] toByteArray(Data data) throws IOException {
		if (null == data) return null;		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1023);
		StreamRepoServer.writeData(data, baos);		
		return baos.toByteArray();
	}
	
	/**
	 * Writes the statement buffer as Base64 under a, the label getReply reads for
	 * GET_AUTHENTICATION_STATEMENT; wrappers are unwrapped, and any other object writes nothing.
	 */
	private static void writeAuth(PrintWriter out,Object auth) throws IOException 	{
		if (auth != null && auth instanceof AuthenticationWrapper) {
			auth = ((AuthenticationWrapper)auth).getAuth();
		}
		if (auth == null) {
			return;
		}		
		if (auth instanceof AuthenticationStatement) {
			setElement(out, "a", ((AuthenticationStatement)auth).toBuffer());
		}		
	}

	private static void writeStrings(final PrintWriter out, String[] strings, final String label) throws IOException {
	
		if (null == strings) return;
		
		for(int j=0; j<strings.length; j++){
			setElement(out, label ,strings[j]);
		}
	}

	private static void writeInts(final PrintWriter out, final int[] ints, final String label) throws IOException {
		if (null == ints) return;
		
		for(int j=0; j<ints.length; j++){
			setElement(out, label ,ints[j]);
		}
	}

	private static void writeGlobalNames(final PrintWriter out, final GlobalName[] names, final String label) throws IOException {
		if (null == names) return;
		
		for (int j=0; j<names.length; j++) {
			setElement(out, label, names[j].toString());
		}
	}

	private static void writeBooleans(final PrintWriter out, final boolean[] bools, final String label) throws IOException {
		
		if (null == bools) return;
		
		for (int j=0; j<bools.length; j++) {
			setElement(out, label, bools[j]);
		}
	}

	/**
	 * A null value is written as empty text, and with maskPasswords set a Password-typed value
	 * becomes asterisks. Description and constraint default to empty strings and type to String,
	 * so every element is always present.
	 */
	private static void writeGlobalVar(final PrintWriter out, final GlobalVar gvar, boolean maskPasswords) throws IOException {
	
		if (null == gvar) return;
		
		String value = gvar.getValue();
		if( null == value ) value="";
		if( maskPasswords && "Password".equals(gvar.type) ) 
			value = "****";	/* mask password values */
		setElement(out, "value", value);					
		setElement(out, "name", gvar.getName());
		if (null != gvar.getLocker()) {			
			setElement(out, "locker", gvar.getLocker());			
		}	
		setElement(out, "modTime", gvar.getLastModTime());
		setElement(out, "description", null == gvar.getDescription() ? "" : gvar.getDescription());
		setElement(out, "deploymentSettable", gvar.isDeploymentSettable());
		setElement(out, "serviceSettable", gvar.isServiceSettable());
		setElement(out, "type", null == gvar.getType() ? "String" : gvar.getType() );
		setElement(out, "constraint", null == gvar.getConstraint() ? "" : gvar.getConstraint() );
	}

	/**
	 * A null slot is written as a bare null element outside any label element, so
	 * getGlobalVarArray, which iterates label elements, never sees it.
	 */
	private static void writeGlobalVars(final PrintWriter out, final GlobalVar[] vars, final String label, boolean maskPasswords) throws IOException {
		if (null != vars) {
			int size = vars.length;
			for (int i = 0; i < size; i++) {
				if (vars[i] != null) {
					writeStartTag(out, label);
					writeGlobalVar(out, vars[i], maskPasswords);
					writeCloseTag(out, label);
				} else {
					setElement(out, "null", -1);		
				}
			}
		}
	}

	/**
	 * Writes variables unmasked, with values as stored.
	 */
	private static void writeGlobalVarList (final PrintWriter out, final GlobalVar[] vars, final String label) throws IOException {		
		writeGlobalVars(out, vars, label, false);
	}

	private static void writeStatement (final PrintWriter out, AuthenticationStatement statement) throws IOException {
		if (statement instanceof AuthenticationStatement) {
			writeAuth(out, statement);
		}		
	}

	/**
	 * Mirrors getDomainConnectInfo: when a URL is set only repoUrl is written, otherwise the six
	 * database fields.
	 */
	private static void writeConnectInfo(PrintWriter out, DomainConnectInfo cInfo) throws IOException {
		
		final String repoUrl = cInfo.getRepoUrl();
		if (repoUrl != null) {
			setElement(out, "repoUrl", repoUrl);
		}else {
			setElement(out, "jdbcDriver", cInfo.getJdbcDriver());
			setElement(out, "jdbcUrl", cInfo.getJdbcUrl());
			setElement(out, "dbUser", cInfo.getDbUser());
			setElement(out, "dbPW", cInfo.getDbPW());
			setElement(out, "dbMinConns", cInfo.getDbMinConnections());
			setElement(out, "dbMaxConns", cInfo.getDbMaxConnections());			
		}
	}

	/**
	 * ACL entries are written as s elements inside a single acl element; rulePath is added only
	 * when set.
	 */
	private static void writePermission(PrintWriter out, PermissionInfo pinfo) throws IOException {
		
		setElement(out, "priv", pinfo.getPriv());
		out.println("<acl>");
		HttpRemote.writeVector(out, pinfo.getACL());
		out.println("</acl>");
		
		if (pinfo.getRulePath() != null) {
			setElement(out, "rulePath", pinfo.getRulePath().toString());
		}
	}

	private static void writePermissions(PrintWriter out, final PermissionInfo[] pinfos, final String label) throws IOException {
		if(null != pinfos) {
			for (int i=0, n = pinfos.length; i<n; i++){
				writeStartTag(out, label);
				writePermission(out, pinfos[i]);
				writeCloseTag(out, label);				
		    }
		}
	}

	/**
	 * Writes only the commit number and last-modified time, under the commit and lastMod labels
	 * msgToCommitInfo reads.
	 */
	private static void writeCommitInfo (PrintWriter out, final CommitInfo ci) throws IOException {
		
		if (null == ci) return;
		
		setElement(out, "commit", ci.getCommitNumber());
		setElement(out, "lastMod", ci.getLastMod());
	}

	/**
	 * Writes nodes without data under n and variables unmasked under g, matching
	 * msgToSkeletonInfo.
	 */
	private static void writeSkeleton(final PrintWriter out, final SkeletonInfo skeleton) throws IOException {
		
		if (null == skeleton) return;
		
		setElement(out, "commitNumber", skeleton.getCommitNumber());
		Node[] nodes = skeleton.getNodes();		
		if (null != nodes) {
			writeNodes(out, nodes, false, false, false, "n");
		}
		GlobalVar[] vars = skeleton.getGlobalVars();		
		if (null != vars) {
			writeGlobalVarList(out, vars, "g");
		}
	}

	/**
	 * Opens the label with version and user attributes. runtimeChange is passed as the secure
	 * flag, so node names are omitted when it is true, and node data is never written here.
	 */
	private static void writeCommitData(PrintWriter out, CommitData updates, String label, boolean runtimeChange) throws IOException {
		
        String[][] attrs = new String[][] { {"version", String.valueOf(updates.version)}, {"user", updates.user}};
        writeOpenTag(out, label, attrs);

		if (null != updates) {
			writeNodes(out, updates.added, false, false, runtimeChange,"added");
			writeNodes(out, updates.modified, false, false, runtimeChange, "modified");
			writeInts(out, updates.deleted, "deleted");
			writeInts(out, updates.renamed, "renamed");
			writeStrings(out, updates.origNames, "origName");
			writeBooleans(out, updates.isParentChanged, "isParentChanged");
			writeGlobalVarList(out, updates.modVars, "modVars");			
			writeStrings(out, updates.remVars, "remVars");
			writePermissions(out, updates.aclAdded, "addACL");
			writePermissions(out, updates.aclDeleted, "deleteACL");
			writeNodes(out, updates.secureAdded, false, false, runtimeChange, "secureAdded");
			writeNodes(out, updates.secureModified, false, false, runtimeChange, "secureModified");
		}		
		writeCloseTag(out, label);
	}

	public static void toXMLMsg(PrintWriter out, CommitData updates, String label, boolean runtimeChange) throws IOException {
		writeCommitData(out, updates, label, runtimeChange);
	}

	/**
	 * Unlike writeCommitData, runtimeChange here decides whether node data is written, always as
	 * Base64. Node names are always kept, and Password-typed variable values are masked.
	 */
	public static void toXMLMsgWithDataFlag(PrintWriter out, CommitData updates, String label, boolean runtimeChange) throws IOException {
        String[][] attrs = new String[][] { {"version", String.valueOf(updates.version)}, {"user", updates.user}};
        writeOpenTag(out, label, attrs);

		if (null != updates) {
			writeNodes(out, updates.added, runtimeChange, true, false, "added");
			writeNodes(out, updates.modified, runtimeChange, true, false, "modified");
			writeInts(out, updates.deleted, "deleted");
			writeInts(out, updates.renamed, "renamed");
			writeStrings(out, updates.origNames, "origName");
			writeBooleans(out, updates.isParentChanged, "isParentChanged");
			writeGlobalVars(out, updates.modVars, "modVars", true);
			writeStrings(out, updates.remVars, "remVars");
			writePermissions(out, updates.aclAdded, "addACL");
			writePermissions(out, updates.aclDeleted, "deleteACL");
			writeNodes(out, updates.secureAdded, runtimeChange, true, false, "secureAdded");
			writeNodes(out, updates.secureModified, runtimeChange, true, false, "secureModified");
		}		
		writeCloseTag(out, label);
	}

	/**
	 * A null vector writes nothing, and non-String items are skipped.
	 */
	private static void writeVector(PrintWriter out, Vector array) throws IOException {		
		int limit = array == null ? 0 : array.size();
		for (int i = 0; i < limit; i++) {
			Object obj = array.get(i);
			if (obj != null && obj instanceof String) {
				setElement(out, "s", (String)obj);
			}
		}		
	}

	/**
	 * In list order, Nodes become n elements (with Base64 data when data is set) and Integers
	 * become i elements; other types are skipped.
	 */
	private static void writeList(PrintWriter out, List array, boolean data) throws IOException {
		if (null != array) {
		    for (Iterator iter = array.iterator(); iter.hasNext();) {
				final Object o = iter.next();
				if(o instanceof Node) {
					out.print("<n>");
					HttpRemote.writeNode(out, (Node)o, data, true, false);		
					out.print("</n>");
				} else if (o instanceof Integer) {
					setElement(out, "i", ((Integer)o).intValue());
				}
			}
		}
	}

	/**
	 * Only the first cnt entries are written. Null values use the NULL_GLOBAL_NAME marker, and
	 * nested data recurses through assoc elements. Entry types not listed here write nothing.
	 */
	private static void writeDataEntries(final PrintWriter p, final Data data) throws IOException {
		if(null == data) return;
		
		int cnt = data.cnt;	
		
		for (int i=0; i<cnt; i++) {
			Pair pair = data.entries[i];
			
			if (pair.nullVal()) {
				writeStringProperty(p, pair.name, NULL_GLOBAL_NAME);
			} else if (pair instanceof DataPair) {
				writeAssoc(p, pair.name, (Data)pair.getValue());
			} else if (pair instanceof BytePair) {
				writeBytesProperty(p, pair.name, (byte[])pair.getValue());
			} else if (pair instanceof StrPair) {
				writeStringProperty(p, pair.name, (String)pair.getValue());
			} else if (pair instanceof IntPair) {
				writeIntProperty(p, pair.name, ((Integer)pair.getValue()).intValue());
			}
		}
	}
	
	/**
	 * Writes one label group per index with id, origName and isParentChanged. If any array is null
	 * nothing is written; oldNames and ids_parent have to be at least as long as ids.
	 */
	private static void writeIdNameFlags(final PrintWriter p, int[] ids, String[] oldNames, boolean[] ids_parent, String label) {
		
		if (null == ids || null == oldNames || null == ids_parent) return;
		
		for (int i = 0; i < ids.length; i++) {
			final int id = ids[i];
			final String oldName = oldNames[i];
			final boolean isParentChanged = ids_parent[i];
			
            writeStartTag(p, label);
			setElement(p, "id", id);
			setElement(p, "origName", oldName);
			setElement(p, "isParentChanged", isParentChanged);
            writeCloseTag(p, label);
		}
	}

    /**
     * The tag name is printed unescaped and no line break follows.
     */
    private static void writeStartTag(final PrintWriter p, String name){
        p.print("<");
        p.print(name);
        p.print(">");
    }

    /**
     * Attribute values are entity-escaped and quoted; attribute names and the tag name are printed
     * as given.
     */
    private static void writeOpenTag(final PrintWriter p, String name, String[][] attrs){
        p.print("<");
        p.print(name);

        if (attrs != null){
            for ( int i = 0; i < attrs.length; i++){
                p.print(" ");
                p.print(attrs[i][0]);
                p.print("=\"");
                p.print(Utilities.entityEscape(attrs[i][1]));
                p.print("\"");
            }
        }

        p.print(">");
    }

    /**
     * Ends the line after the close tag, so each element written through setElement sits on its
     * own line.
     */
    private static void writeCloseTag(final PrintWriter p, String name){
        p.print("</");
        p.print(name);
        p.println(">");
    }

	static void setElement(PrintWriter out, String label, int value) {
		writeStartTag(out, label);
		out.print(value);
		writeCloseTag(out, label);
	}

	static void setElement(PrintWriter out, String label, boolean value) {
		writeStartTag(out, label);
		out.print(value);
		writeCloseTag(out, label);
	}

	/**
	 * The Base64 text sits on its own line between the tags.
	 */
	static void setElement(PrintWriter out, String label, byte[] value) {
		writeStartTag(out, label);
		out.println(Base64.encode(value));
		writeCloseTag(out, label);
	}

	static void setElement(PrintWriter out, String label, long value) {
		writeStartTag(out, label);
		out.print(value);
		writeCloseTag(out, label);
	}
	
	/**
	 * The value is entity-escaped before printing.
	 */
	static void setElement(PrintWriter out, String label, String value) {
		writeStartTag(out, label);
		out.print(Utilities.entityEscape(value));
		writeCloseTag(out, label);
	}

	/**
	 * Both name and value are escaped into attributes of a self-closing string element.
	 */
	private static void writeStringProperty( final PrintWriter p, final String name, final String value) {
		
		p.print("<string name=\"");
		p.print(Utilities.entityEscape(name));
		p.print("\" ");
		p.print("value=\"");
		p.print(Utilities.entityEscape(value));
		p.println("\"/>");
	}
	
	/**
	 * The name is escaped and the int is printed as a plain attribute value.
	 */
	private static void writeIntProperty( final PrintWriter p, final String name, final int value) {

    p.print("<int name=\"");
    p.print(Utilities.entityEscape(name));
    p.print("\" ");
    p.print("value=\"");
    p.print(value);
    p.println("\"/>");
  }
	
	/**
	 * Wraps the nested entries in an assoc element named by the escaped entry name.
	 */
	private static void writeAssoc( final PrintWriter p, final String name, final Data a) throws IOException {		
		p.println("<assoc name=\"" + Utilities.entityEscape(name) + "\">");
		writeDataEntries(p, a);
		p.println("</assoc>");
	}

	/**
	 * Uses the escaped label as the tag and puts the Base64 text on its own line.
	 */
	private static void writeBytesProperty(final PrintWriter p, final String label, byte[] value) {
		final String name = Utilities.entityEscape(label);
		
		p.println("<" + name + ">");
		p.println(Base64.encode(value));
		p.println("</" + name + ">");
	}
}
