/*
 * Wraps a cached repository Node as a client-facing RepoNode and forwards any operation that needs
 * the server to the ExtendedClient it holds. Reads such as name, date and deletion state come from
 * the inherited fields, and return null or false once the node is no longer valid. Rename, delete
 * and reference validation first go through checkDeleted, so they fail on deleted or invalid
 * nodes. The root, id 0, is handled specially for its name and its last-modified time.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;

import java.util.Date;
import java.util.Iterator;

public class RepoNodeImp extends Node implements RepoNode
{
    protected ExtendedClient client;

    /**
     * Copies the id and then the contents of an existing Node, passing withData on to set. With a
     * null node only the client is assigned, and every other field keeps its no-argument Node
     * default.
     */
    protected RepoNodeImp(ExtendedClient client, Node node,
			boolean withData) {
	super();
	this.client = client;
        if (null != node) {
	    this.id = node.id;
	    super.set(node, withData, false);
        }
    }

    protected RepoNodeImp(ExtendedClient client, int id, String name,
			int parent, String lock, long lastModified) {
	super(id, name, parent, lock, lastModified);
	this.client = client;
    }

    public GlobalName getName()
    {
        if (!this.valid)
            return null;
        // The client builds the global name from the server's instance name and this node.
        return client.idToGlobalName(client.getServer().getInstanceName(), this);
    }

    public String getRelativeName() {
        if (!this.valid)
            return null;
        // The root reports "/" instead of its stored name.
        if (0 == this.id)
            return "/";
        return this.name;
    }

    public Date getLastModified() {
	// For the root the result is the newest lastMod among its direct children, and validity is not
	// checked first. With no children the result is new Date(0), and any exception while listing
	// them gives null. Example: children at 100 and 250 give Date(250).
	if(id == 0){
		//root directory, take the max last modified date on
		//the first level below
		try {
		Iterator c = client.getChildObjects((Node)this, false, false);
		Node node = null;
		long max_last_modified = 0;
		while(c.hasNext()) {
		node = (Node)c.next();
		if (node != null && max_last_modified < node.lastMod) {
			max_last_modified = node.lastMod;
	 	}
		}
		return new Date (max_last_modified);
		}catch(Exception e){
		}	
		return null;
	}
	if (!this.valid)
		return null;
	// Zero is treated as an unset timestamp and reported as null.
	if (0 == this.lastMod)
		return null;
	return new Date(this.lastMod);
    }

    public boolean isDeleted()
    {
	if (!this.valid)
	    return true;

	// The deleted flag only counts when the lock is held by this client's user, so a node deleted
	// under another locker reports false.
	if (this.deleted) {
	    if (this.isLockedByOwningClient())
		return true;
	}

	return false;
    }

    public RepoNode[] getReferencingNodes() {
	if (!this.valid || this.deleted)
	    return null;
	try {
	    // A RepoException from the lookup is reported as null, the same result as for an invalid
	    // or deleted node.
	    return client.getReferencingNodes(getName());
	}
	catch (RepoException e) {
	}
	return null;
    }

    public GlobalName[] validateReferences() throws RepoException
    {
        checkDeleted();
        return client.validateReferences(this, null);
    }

    public void renameNode(GlobalName name) throws RepoException
    {
        checkDeleted();
        client.renameNode(this, name);
    }

    public void deleteNode() throws RepoException
    {
        checkDeleted();
	client.deleteNode(this);
    }

    public RepoNode[] unlock(boolean recursive) throws RepoException
    {
	if (!this.valid)
	    throw new NotAllowedException("Trying to unlock uncached node");

        // Each returned Node is cast to RepoNode, so it must be a RepoNode instance. A null result
        // becomes an empty array rather than null.
        Node[] nodes = client.unlockNode(this, recursive);
        if (null != nodes) {
            RepoNode[] rn = new RepoNode[nodes.length];
            for (int i = 0; i < nodes.length; i++)
                rn[i] = (RepoNode)nodes[i];
            return rn;
        }
        return (new RepoNode[0]);
    }

    public boolean isLockedByOwningClient()
    {
	if (!this.valid)
	    return false;

        String clientId = client.getUserId();
        // This is true only when the locker and the client's user id are both non-null and equal.
        return null != this.locker && null != clientId && clientId.equals(this.locker);
    }

    public void checkDeleted() throws RepoException
    {
        // This is the guard used by validateReferences, renameNode and deleteNode.
        if (this.deleted || !this.valid)
            throw new OperationFailedException("operation illegal on deleted node");
    }

    public String toString()
    {
        return toString(null);
    }

    public String toString(String spec)
    {
        // Only the simple class name is printed, giving output such as "RepoNodeImp(id=7 parent=3
        // ...)".
        String c = this.getClass().getName();
        int dot = c.lastIndexOf('.');
        if (0 < dot)
            c = c.substring(dot+1);
        
        StringBuffer buf = new StringBuffer(c);
        buf.append("(id=");
        buf.append(this.id);
        buf.append(" parent=");
        buf.append(this.parentId);
        buf.append(" name=");
        buf.append(this.name);
        buf.append(" locker=");
        buf.append(this.locker);
        buf.append(" lastMod=");
        putTimeInBuf(this.lastMod, buf);
        buf.append(" deleted=");
        buf.append(this.deleted);
	buf.append(" valid=");
	buf.append(this.valid);
	buf.append(" data=");

	if (null == this.data) {
	    buf.append("null");
	}
	else {
	    try {
		// Data is rendered through the client's dataToAssoc with the given spec. A RepoException
		// prints null, as missing data does.
		buf.append(this.client.dataToAssoc(this.data, false, spec).toString());
	    }
	    catch (RepoException e) {
		buf.append("null");
	    }
	}

        buf.append(')');

        return new String(buf);
    }

    public com.tibco.infra.repository.RepoClient getClient() {
	return this.client;
    }
    
    public int getId() {
    	return this.id;
    }
    
    public RepoNode getParent() throws RepoException {
		// A parentId of 0 is taken to mean there is no parent. Otherwise the client resolves the
		// id.
		if (0 == this.parentId)
		    return null;
		return client.getNodeById(this.parentId);
    }
}
