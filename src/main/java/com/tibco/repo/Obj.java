/*
 * Object (leaf) repository node whose data reads and writes all go through the owning
 * ExtendedClient. Every access first calls checkDeleted and then checkNodeData, and reads go ahead
 * only when checkNodeData returns true. Writes take the node lock through client.lockNode before
 * touching data and call nodeChanged afterwards. Overloads without a substitution flag use the
 * client's default substitution, and those without a default-variable name pass null.
 */
package com.tibco.repo;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.HashSet;
import java.util.Set;

public class Obj extends RepoNodeImp implements RepoObjectNode {

    public Obj(ExtendedClient client, Node skeleton, boolean cloneData) {
        super(client, skeleton, cloneData);
    } // Obj

    @Override
    public void getData(DataFactory factory) throws RepoException {
        getData(factory, client.getDefaultSubstitution());
    } // getData

    @Override
    public void getData(DataFactory factory, boolean subs) throws RepoException {
        getData(factory, subs, null);
    } // getData

    public void getData(DataFactory factory, boolean subs, String defaultVar) throws RepoException {
 
        // With no factory, the Assoc path runs with the client's default substitution. The subs
        // and defaultVar arguments go unused, and the returned Assoc is discarded.
        if (factory == null) {
            getData();  // doesn't need substitutions
            return;
        }
        
        checkDeleted();
        if (client.checkNodeData(this)) {
            client.startDataWalk(this, factory, subs, defaultVar);
        }
    } // getData(DataFactory)

    @Override
    public Assoc getData() throws RepoException {
        return getData(client.getDefaultSubstitution());
    } // getData

    @Override
    public Assoc getData(boolean subs) throws RepoException {
        return getData(subs,null);
    }    

     public Assoc getData(boolean subs, String defaultVar) throws RepoException {
        checkDeleted();
        if (client.checkNodeData(this)) {
            Assoc result = client.dataToAssoc(data, subs, defaultVar);
            // For an unlocked stream node, the data is released after conversion, so it is not
            // kept on the node. A locked node keeps its data.
            if (null == locker && isStreamNode()) {
                this.data = null;
            }
            return result;
        }
        return null;
    }
     

    public boolean isStreamNode() {
        // A stream node has exactly one data entry, stored under FileRepoServer.BYTE_STREAM_KEY. A
        // node with no data loaded is never a stream node.
        return (null != data && 1 == data.getCount() &&
                null != data.getEntry(FileRepoServer.BYTE_STREAM_KEY));
    } // isStreamNode

    @Override
    public Object getDataValue(String key) throws RepoException {
        return getDataValue(key, client.getDefaultSubstitution());
    } // getDataValue

    @Override
    public Object getDataValue(String key, boolean subs) throws RepoException {
        return getDataValue(key, subs, null);
    } // getDataValue(String)
    
    public Object getDataValue(String key, boolean subs, String defaultVar) throws RepoException {
        // Just delegate to the client.
        checkDeleted();
        if(client.checkNodeData(this)) {
            return client.getDataValue(data, key, subs, defaultVar);
        }
        return null;
    }
    
    @Override
    public void setData(Assoc newData) throws RepoException {
        setData(newData, null);
    } // setData


    @Override
    public void setData(Assoc newData, RepoNullRefBase referenceBase) throws RepoException {
        checkDeleted();
        if (null == newData) {
            throw new NotAllowedException("Can not pass a null to setData");
        }

        // Conversion runs before locking, so an Assoc that fails to convert throws without taking
        // the lock.
        Data converted = client.assocToData(newData, referenceBase);
        // Throws exception if fails.
        client.lockNode(this, false);
        
        // The node is locked, so the reference can be replaced directly.
        data = converted;
        client.nodeChanged(this);

    } // setData

    @Override
    public void setDataValue(String key, Object value) throws RepoException {
        // Holding the client's monitor means the data check, the lock and the edit cannot
        // interleave with other code synchronized on the same client. nodeChanged is called only
        // after the monitor is released.
        synchronized (client) { // Just need to lock this to safely replace it
            checkDeleted();
            if (!client.checkNodeData(this)) {
                throw new OperationFailedException("Object must have existing data");
            }
            client.lockNode(this, false);
            client.setDataValue(data, key, value);
        }
        client.nodeChanged(this);
    } // setDataValue

    @Override
    public void lock() throws NodeLockedException, RepoException {
        checkDeleted();
        client.lockNode(this, false);
    } // lock

    @Override
    public boolean getReferencedNodes(Set nodes) throws OperationFailedException {
        // When the caller passes null, a temporary set is used and cleared in the finally block,
        // so only the boolean result reaches the caller.
        boolean makeOne = false;
        if (null == nodes) {
            makeOne = true;
            nodes = new HashSet();
        }
        try {
            checkDeleted();
            if (client.checkNodeData(this)) {
                return client.getReferencedNodes(this, nodes);
            } else {
                throw new OperationFailedException("Could not retrieve data for node: " + getName());
            }
        } catch (RepoException failed) {
            // Any RepoException is rethrown as an OperationFailedException that carries the
            // original's text.
            throw new OperationFailedException("Failed to retrieve data: " + failed.toString());
        } finally {
            if (makeOne) {
                nodes.clear();
            }
        }
    } // getReferencedNodes

    @Override
    public Assoc getData(boolean subs, boolean strict) throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException {
        return getData(subs, strict, null);
    }

    /**
     * Unlike the non-strict variant, this one leaves stream data on the node after conversion.
     */
    public Assoc getData(boolean subs, boolean strict, String defaultVar) throws RepoException, OperationFailedException, NodeNotFoundException, NotAllowedException {
        checkDeleted();
        if (client.checkNodeData(this)) {
            return client.dataToAssoc(data, subs, strict, defaultVar);
        }
        return null;
    }

} // Obj
