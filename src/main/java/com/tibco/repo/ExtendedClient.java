package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NodeRefNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.VariableNotFoundException;
import com.tibco.tibrv.TibrvNetTransport;

import java.util.Iterator;

/** Interface to RepoClient that allows more functionality internally.
 *
 * @exclude
 */
public interface ExtendedClient extends RepoClient {
	/** Gets the value from Data with this key
	 * @param dataIn the data
	 * @param key the key in inverted dotted name form last->first
	 * @param split split the key into names and indices
	 * @param refname the name of the reference
	 * @return the value
	 */
	Object getDataValue(Data dataIn, String key, boolean split, String refname)
	throws RepoException;
	void setDataValue(Data arg0, String arg1, Object arg2)
	throws NodeRefNotFoundException, NotAllowedException, RepoException;
	Node[] lockNode(Node arg0, boolean arg1) throws RepoException;
	void nodeChanged(Node arg0);
	/**
	 * A String value is treated as a remote reference when it starts with this marker.
	 */
	public static final String REMOTE_REF_PREFIX = "__REMOTE_REFERENCE__";
	public static final int LEN_REMOTE_REF_PREFIX = REMOTE_REF_PREFIX.length();
	/**
	 * Adds the GlobalName protocol and "//" to the marker; Data.DELETED_NODE_REF is built on this
	 * prefix.
	 */
	public static final String REMOTE_REF_SLASH_PREFIX = REMOTE_REF_PREFIX+GlobalName.getProtocol()+"//";
	/**
	 * This is the length to cut from the start of a remote reference string to get what follows
	 * the marker.
	 */
	public static final int LEN_REMOTE_REF_SLASH_PREFIX = REMOTE_REF_SLASH_PREFIX.length();
	String getUserId();
	public boolean checkNodeData(Node n) throws RepoException;
	public GlobalName[] validateReferences(Node n, String name) throws RepoException;
	void setUser(GlobalName s) throws RepoException, OperationFailedException;
	void setAccessType(int accessType);
	int  getAccessType();
	void setPromotion(boolean enablePromotion);
	void checkRootSecurity() throws RepoSecurityException, RepoException;	
	Data  assocToData(Assoc assoc, RepoNullRefBase nullReference) 
	throws NodeRefNotFoundException, NotAllowedException, RepoException;
	Data  assocToData(Assoc assoc) 
	throws NodeRefNotFoundException, NotAllowedException, RepoException;
	Assoc dataToAssoc(Data data, boolean isShort, String refname) throws RepoException;
	void startDataWalk(Node parent, DataFactory factory, boolean topKeys, String name) 
	throws RepoException;
	String substitute(String globalVarString) throws VariableNotFoundException;
	String substitute(String globalVarString, boolean reverseSubst) throws VariableNotFoundException;
	void renameNode(Node arg0, GlobalName arg1) throws RepoException;
	void deleteNode(Node arg0) throws RepoException;
	public Node[] unlockNode(Node n, boolean recursive) throws RepoException;
	void updateNodes(Node[] an, boolean keepLock, boolean force, boolean análise)
	throws RepoException;
    void setAuthStatementWrapper(Object authStatementHandle);
    void setIsInternalClient(boolean internal);
    void setEmbeddedTicket(String ticket);
    String getEmbeddedTicket();
    public RepoNode getNode(GlobalName name, boolean checking, boolean locking, boolean recursive, boolean manageLocks, boolean expectDeleted)
    throws RepoException, OperationFailedException, NodeLockedException, NodeNotFoundException, NotAllowedException, InstanceLockedException, ClientResetException;
    public void setGlobalVar(GlobalVar var)  throws NodeLockedException, RepoException;
    public PermissionInfo[] getAcl(GlobalName name, boolean inherited) throws RepoException, RepoSecurityException;
    public Assoc dataToAssoc(Data data, boolean isShort, boolean fullKeys, String refname) throws RepoException;
    /** Test for if the master repo server is currently running.
     * 
     * @return false if the repo server is not known to be alive 
     * by most recent checkin, true otherwise
     */
    public boolean isMasterServerAlive();
    /** Get all nodes with this node in its nodeRefs Data
     */
    public Node[] getReferencingNodes(int idx);
    /** For getting global names for a guid.
     * @param guid
     * @param parentNode
     */
    public GlobalName idToGlobalName(String guid, Node parentNode);
    Server getServer();
    TibrvNetTransport getTransport();
    Iterator getChildObjects(Node dir, boolean getDirs,
            boolean getObjects) throws RepoException;
}
