package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class SparseNodeCache extends BasicNodeCache
{
    boolean needsResync = true;
    IdMap idMap;
    Node[] markedNodes = new Node[10];
    boolean clearDone = false;

    static RepoTraceType mNodeCacheTrace = new RepoTraceType("SparseNodeCache");

    static {
        RepoTrace.register(mNodeCacheTrace);
    }

    //
    // ctor
    //
    public SparseNodeCache() {
        idMap = new IdMap(1000);
        cacheID = cacheIDGenerator++;
    }

    public synchronized void add(Node node) throws RepoException
    {
        // node id 0 is the top node of Cache, adding it to the cache is no-op
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " adding " + node);
        // The top node has id 0 and is never stored in the id map.
        if(0 == node.id) {
            return;
        }

        // Interning is required: name lookups compare names with ==, so a non-interned name would
        // never be found.
        node.name = node.name.intern();
        Node parent;
        Dir dir;
        if(0 == node.parentId) {    // top node
            dir = (Dir) top;
            // Removing before adding keeps a node that is added again from appearing twice among
            // its parent's children.
            dir.removeChild(node);
            dir.addChild(node);
            idMap.add(node);
        } else {
            parent = get(node.parentId);
            if(null == parent) {
                if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " can't add, parent not found");
                // The parent must already be cached; the batch add relies on this exception to
                // retry the node later.
                throw new RepoException("Cache corruption");
            } else {
                dir = (Dir) parent;
                dir.removeChild(node);
                dir.addChild(node);
                idMap.add(node);
            }
        }
    }

    public synchronized void addAfter(Node node, Node newNode) {
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " add after " + "(" + node.id + "," + newNode + ")");
        newNode.name = newNode.name.intern();
        Dir dir;
        if(newNode.parentId == 0) {
            dir = (Dir) top;
        } else {
            Node parent = get(newNode.parentId);
            if(null == parent) {
                if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " can't add, parent not found");
                return;
            }
            dir = (Dir) parent;
        }
        // Children arrays are packed from index 0 and end at the first null, so a null first slot
        // means the folder is empty. A missing or zero-length children array is replaced by a
        // one-slot array holding the new node.
        if(dir.getChildren() == null || dir.getChildren().length == 0) {
            dir.children = new Node[] {newNode};
            idMap.add(newNode);
            return;
        }
        if(dir.getChildren()[0] == null) {
            dir.getChildren()[0] = newNode;
            idMap.add(newNode);
            return;
        }
        Node[] children = dir.getChildren();
        // A sibling id of 0 means append at the end of the children.
        if(node.id == 0) {
            // Room is left at the end: the new node goes after the last non-null child.
            if(children[children.length - 1] == null) {
                for(int i = children.length - 2; i >= 0; i--) {
                    if(children[i] != null) {
                        children[i + 1] = newNode;
                        break;
                    }
                }
            } else {
                // The array is full, so it doubles; for example 4 children grow to 8 slots with
                // the new node at index 4.
                Node[] array = new Node[children.length * 2];
                for(int i = 0; i < children.length; i++) {
                    array[i] = children[i];
                }
                array[children.length] = newNode;
                dir.children = array;
            }
            idMap.add(newNode);
            return;
        } else {
            for(int i = 0; i < children.length && children[i] != null; i++) {
                if(children[i].id == node.id) {
                    // Full array: copy up to and including the sibling, put the new node after it,
                    // then shift the rest one slot; the last old child lands at index length.
                    if(children[children.length - 1] != null) {
                        Node[] array = new Node[children.length * 2];
                        int j;
                        for(j = 0; j <= i; j++) {
                            array[j] = children[j];
                        }
                        array[j++] = newNode;
                        for(; j <= children.length; j++) {
                            array[j] = children[j - 1];
                        }
                        dir.children = array;
                    } else {
                        // Room is left: shift children after the sibling one slot right, dropping
                        // only a trailing null.
                        for(int j = children.length - 2; j > i; j--) {
                            children[j + 1] = children[j];
                        }
                        children[i + 1] = newNode;
                    }

                    idMap.add(newNode);
                    return;
                }
            }
        }
        // Reached only when the sibling is not among the children; the new node is then not added
        // at all.
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " warning: can't add, sibling not found");
    }

    /** 
        Add a batch of nodes to the cache.  Nodes whose parent is not yet cached
        are retried until no further progress is made.

        @param  data  array of nodes to add
    */
    public synchronized void add(Node[] data)
    {
        int n = 0;
        int j = data.length;
        int len;
        // Count the non-null nodes with a nonzero id first so the working array has no gaps; id 0
        // is the cache top and is never added.
        for(len = j; 0 <= --j; ) {
            if(data[j] != null && 0 != data[j].id) {
                ++n;
            }
        }
        Node[] nodes = new Node[n];
        j = n;
        for(int i = len - 1; 0 <= i; --i) {
            if(data[i] != null && 0 != data[i].id) {
                nodes[--j] = data[i];
            }
        }
        // Sorting puts non-positive ids first, highest first, so within one pass such nodes come
        // before positive ids; parents not yet present are handled by the retry loop below.
        Arrays.sort(nodes, nodeIdComparator);
        
        // Each pass retries only the nodes whose parent was missing; the loop stops when all were
        // added or a pass adds none, so nodes whose parent never arrives are dropped without an
        // error.
        do {
            int prev = n;
            ArrayList al = new ArrayList();
            for(j = 0; j < n; j++) {
                try {
                    add(nodes[j]);
                } catch(RepoException e) {
                    al.add(nodes[j]);
                }
            }
            n = al.size();
            if(n <= 0 || n == prev) break;
            // The array is reused: entries past the first n keep stale nodes, but only the first n
            // are read in the next pass.
            al.toArray(nodes);
        } while(true);
    }

    /**
       If a node with this GlobalName exists return it.  If not, return null.
       Returns the terminal Node, NOT a node on the way down to the folder.

       @param name the name of the desired node
       @param deletedInvisible if true, deleted nodes are not found

       @return  the node corresponding to the name if it exists, else null
    */
    protected synchronized Node get(GlobalName name, boolean deletedInvisible)
    {
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " retrieving " + name.toString());
        // A depth of 0 names the root, which is never returned as a node here.
        int len = name.depth();
        // if name given is root name, return null => not found
        if(0 >= len) {
            if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " lookup of " + name + " returns null");
            return null;
        }

        Node currentNode = top;
        String s; Node[] nodes;
        // walk down
        for(int i = 0; i < len; i++) {
            s = name.nameAt(i);

            if(!(currentNode instanceof Dir)) {
                currentNode = null;
                break;
            }
            nodes = currentNode.getChildren();
            if(nodes == null) {
                currentNode = null;
                break;
            }
            boolean found = false;
            // Interned so the == comparison against interned node names works.
            s = s.intern();
            for(int j = 0; j < nodes.length && nodes[j] != null; j++) {
                Node node = nodes[j];
                // With deletedInvisible false a deleted node matches too; otherwise the search
                // goes on past deleted siblings with the same name.
                if(node.name == s && (!node.deleted || !deletedInvisible)) {
                    currentNode = node;
                    found = true;
                    break;
                }
            }
            if(!found) {
                currentNode = null;
                break;
            }
        }
        if(mNodeCacheTrace.on) {
            if(null == currentNode) {
                mNodeCacheTrace.trace(this + " lookup of " + name + " returned null");
            } else {
                mNodeCacheTrace.trace(this + " lookup of " + name + " succeeded");
            }
        }
        return currentNode;
    }

    @Override
    public synchronized Node get(GlobalName name) {
        return get(name, true);
    }

    /**
       Fastest retrieval, based on node ID.

       @param nodeID  the node ID

       @return  the node if found, null otherwise
    */
    @Override
    public synchronized Node get(int nodeID) {
        Node node = idMap.get(nodeID);
        if(mNodeCacheTrace.on) {
            if(null == node) {
                mNodeCacheTrace.trace(this + "lookup of node " + nodeID + " failed");
            } else {
                mNodeCacheTrace.trace(this + "lookup of node " + nodeID + " succeeded");
            }
        }
        return(node);
    }

    public synchronized Node get(int id, boolean deletedInvisible)
    {
        // Id 0 is the top node, which is never in the id map, so it is reported as not found.
        if(0 == id) {
            if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " lookup of root node, returning null");
            return null;
        }
        Node node = get(id);        // idMap lookup
        if(null == node) {
            if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " lookup of nonexistent node with ID " + id + ", returning null");
            return null;
        } else if(deletedInvisible && node.deleted) {
            if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " lookup of deleted node with ID " + id + ", returning null");
            return null;
        } else {
            if(mNodeCacheTrace.on) {
                mNodeCacheTrace.trace(this + " successful lookup of node, ID = " + node.id);
            }
            return node;
        }
    }

    /** 
        Remove a node from the cache.

        @param  node node to remove
    */
    public synchronized void remove(Node node)
    {
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace("removing " + node);
        if(null == node) return;
        idMap.remove(node);
        node.valid = false;
        // Removal from the map comes first and the node is marked invalid; the parent is then
        // found by id, or is the top for parent id 0. Children of the removed node stay in the id
        // map.
        Node parent = get(node.parentId);
        if(0 == node.parentId) parent = top;
        if(null != parent) {
            parent.removeChild(node);
        }
        return;
    }

    public synchronized void remove(int id) {
        Node node = get(id);
        if(null != node) remove(node);
        return;
    }

    /* Remove all elements in the cache. */
    public synchronized void clear() {
        if(SparseNodeCache.mNodeCacheTrace.on) {
            SparseNodeCache.mNodeCacheTrace.trace("clearing cache");
        }
        // The loop stops when next returns null or throws, since the id map iterator returns null
        // when exhausted.
        Iterator itr = idMap.iterator();
        Node node;
        try {            
            do {
                node = (Node) itr.next();
                if(null == node) break;
                node.valid = false;
            } while(true);
        } catch(Exception ignore) {}
        // Dropping the top's children and the id map detaches every cached node; the shared global
        // vars go too.
        if(top instanceof Dir) {
            Dir dir = (Dir) this.top;
            dir.children = null;
        }
        idMap.clear();
        globalVars = null;
    }

    public Iterator values() {
        return idMap.iterator();
    }

    /** 
        Build a CommitData object including all the changed, new, and deleted nodes in the cache.

        @param userID user identifier
        
        @return  the CommitData object representing changes to commit
    */
    public synchronized CommitData getCommitData(String userID) {

        CommitData data = null;

        if(null != globalVars) data = globalVars.getCommitData(userID);

        if(mNodeCacheTrace.on) {
            mNodeCacheTrace.trace("getCommitData");
        }

        if(null == data) data = new CommitData(userID);

        int nNew = 0, nDeleted = 0, nModified = 0;

        Node node;
        for(Iterator itr = idMap.iterator(); itr.hasNext(); ) {
            node = (Node) itr.next();
            if(node.deleted) {
                nDeleted++;
                continue;
            } 
            // Lockers are compared by identity; this needs userID to be the same interned string
            // stored in node.locker.
            if(userID == node.locker) { // user intern string same object!
                // A lastMod of 0 marks a node never committed, so it counts as new; any other
                // value means modified.
                if(0 == node.lastMod) { // must be new
                    nNew++;
                } else {  // must be modified
                    nModified++; 
                }
            }
        } 

        // Arrays are sized exactly by the first pass; the two fill passes below must apply the
        // same tests or the indexes would overrun.
        if(0 < nNew) data.added = new Node [nNew];
        if(0 < nModified) data.modified = new Node [nModified];
        if(0 < nDeleted) data.deleted = new int [nDeleted];

        int nodeIndexCnt = 0;
        int nodeNewCnt = 0;
        int nodeDeleteCnt = 0;

        // folders first, then the other nodes
        for(Iterator itr = idMap.iterator(); itr.hasNext(); ) {
            node = (Node) itr.next();
            if(!node.isDir()) continue;
            if(node.deleted) {
                data.deleted[nodeDeleteCnt++] = node.id;
            } else if(userID == node.locker) {
                if (0 == node.lastMod) {
                    data.added[nodeNewCnt++] = node;
                } else {          // not new
                    data.modified[nodeIndexCnt++] = node;
                }
            }
        }

        for(Iterator itr = idMap.iterator(); itr.hasNext(); ) {
            node = (Node) itr.next();
            if(node.isDir()) continue;
            if(node.deleted) {
                data.deleted[nodeDeleteCnt++] = node.id;
            } else if(userID == node.locker) {
                if (0 == node.lastMod) {
                    data.added[nodeNewCnt++] = node;
                } else {          // not new
                    data.modified[nodeIndexCnt++] = node;
                }
            }
        } 
        return data;
    }

    public synchronized void merge(Node[] nodes, boolean dropData) {
        mergeAndCommit(nodes, dropData, null, 0L, false);
    }

    public synchronized void mergeAndDropData(Node[] nodes) {
        mergeAndCommit(nodes, false, null, 0L, true);
    }
    
    /**
       Merge the array of nodes into the cache.  Cached nodes are updated from the
       given ones, the others are added.

       @param nodes the Node[] to merge

       @param keepRepoDeleted passed on to Node.set
       @param userID used to unlock any nodes owned by the user

       @param modTime time used to unlock nodes
       @param dropData if true, local data will be replaced by the merged node's
    */
    public synchronized void mergeAndCommit(Node[] nodes, boolean keepRepoDeleted, String userID, long modTime, boolean dropData) {
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + ".mergeAndCommit");

        if(null == nodes || 0 == nodes.length) {
            if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " nothing to merge, returning");
            return;
        }
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " merging batch of " + nodes.length + " nodes");

        // Nodes not yet cached are gathered and added together after the loop, so a batch add can
        // retry ones whose parent arrives in the same merge.
        Vector addVect = new Vector(); // vector of Node to add
        ArrayList al = new ArrayList(); // vector of nodes to move under new parents
        int i;
        Node node, temp;
        for(i = nodes.length - 1; 0 <= i; i--) {
            node = nodes[i];
            if((null != node) && (0 != node.id)) { 
                temp = get(node.id, false);
                if(null != temp) {
                    // The old parent id is kept before set overwrites it, to detect a move to
                    // another folder.
                    int id = temp.parentId;
                    temp.set(node, keepRepoDeleted, dropData);
                    node = temp;
                    if(node.parentId != id) {
                        Node parent = get(id);
                        if(id == 0) parent = top;
                        // The node leaves its old parent; if the new parent is not cached yet it
                        // is re-attached after the batch add below.
                        if(null != parent) parent.removeChild(node);
                        if(node.parentId == 0) {
                            top.addChild(node);
                        } else {
                            parent = get(node.parentId);
                            if(null != parent) {
                                parent.addChild(node);
                            } else {
                                al.add(node);
                            }
                        }
                    }
                    if(dropData) {
                        if(mNodeCacheTrace.on) {
                            mNodeCacheTrace.trace(this + " dropped data for " + temp.id);
                        }
                        // When local data is dropped the deleted flag is cleared as well.
                        node.deleted = false;
                    }
                } else {    // the node wasn't in the cache, so add it
                    addVect.add(node);
                }
                // Identity comparison of lockers; a matching node is unlocked and gets modTime as
                // its last modification time.
                if((null != userID) && (node.locker == userID)) {
                    if(mNodeCacheTrace.on) mNodeCacheTrace.trace("unlocking node " + node.id);
                    node.locker = null;
                    node.lastMod = modTime;
                }
            }
        }
        Node [] addArray = new Node [addVect.size()];
        addVect.copyInto(addArray);
        // finally do the add
        add(addArray);

        Iterator itr = al.iterator();
        Node nd;
        while(itr.hasNext()) {
            node = (Node) itr.next();
            nd = get(node.parentId);
            if(null != nd) {
                nd.addChild(node);
            } else {
                // Traced even when tracing is off; such a node stays in the id map but under no
                // folder.
                SparseNodeCache.mNodeCacheTrace.trace("Trying to add node to cache without parent");
            }
        }

        if(mNodeCacheTrace.on) {
            mNodeCacheTrace.trace(this + " out of mergeAndCommit");
        }
        return;
    }

    /** 
        Get the set of nodes to revert.  Starting at the given node, collects the nodes
        locked by the user, the nodes referencing new locked nodes, and walks down folders.

        @param node  top parent node to start search with
        @param userID the name of the user

        @return  the array of nodes to revert
    */
    public Node[] getNodesToRevert(Node node, String userID) {
        // A null user yields null, not an empty array.
        if(null == userID) return null;

        // clear the mark on all nodes
        clearMarkedNodes();

        // Interned because lockers are compared with ==.
        userID = userID.intern();

        Vector vector = collectLockedNodes(node, userID);

        Node[] array = new Node [vector.size()];
        vector.toArray(array);

        return array;
    }

    private Vector collectLockedNodes(Node node, String userID) {
        Vector vector;

        vector = new Vector();
        Vector temp;

        // A node already visited contributes nothing, which also ends cycles.
        if(node.marked) return vector; // already done, come back

        markNode(node); // mark it
        
        if(node.locker == userID) {
            vector.add(node);
            
            // A new locked node also pulls in the nodes whose data references it.
            if(0L == node.lastMod) {
                Node[] array = getReferencingNodes(node.id);
                for(int i = 0; i < array.length; i++) {
                    temp = collectLockedNodes(array[i], userID);
                    vector.addAll(temp);
                }
            }
        }

        // descend into children locked by the user and into folders
        if(node.isDir()) {
            Node[] array = collectImmediateChildren(node.id, false);
            if(null != array) {
                for(int i = 0; i < array.length; i++) {
                    if((array[i].locker == userID) || array[i].isDir()) {
                        temp = collectLockedNodes(array[i], userID);
                        vector.addAll(temp);
                    }
                }
            }
        }
        return vector;
    }

    public boolean needsResync() {
        return needsResync;
    }

    public void setNeedsResync(boolean needsResync) {
        // Asking for a resync empties the cache first.
        if(needsResync) clear();
        this.needsResync = needsResync;
    }

    /**
       Iterate over the cache and remove nodes locked by the user that have
       zero lastMod times.
    */
    public synchronized void removeNewLocked(String userID) {
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + ".removeNewLocked(" + userID + ")");
        Iterator itr = idMap.iterator(); // iterate over the values 
        Vector vect = new Vector();
        Node node;
        while(itr.hasNext()) {
            node = (Node) itr.next();
            // Identity comparison: userID must be the interned locker string.
            if((0L==node.lastMod) && (node.locker == userID)) {
                if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " removing node " + node.id);
                vect.add(node);
            }
        }
        Node[] array = new Node [vect.size()];
        vect.copyInto(array);
        // Removed in reverse comparator order, so positive ids go first, highest order first.
        Arrays.sort(array, nodeIdComparator);
        for(int i = array.length - 1; i >= 0; --i) {
            remove(array[i]);
        }
    }

    public synchronized boolean isCached(Node[] array, boolean doMarkedCheck, boolean checkDataRefs, boolean checkFileRefs)
    {
        boolean cleared, result;
        cleared = false;
        boolean doDataRefs = checkFileRefs | checkDataRefs;
        int i;
        try {
            // Marks are reset on the first marked check of a series or on every data-reference
            // check; clearDone lets later calls in the series reuse the marks, and the finally
            // block resets it only when this call cleared them.
            if((!clearDone && doMarkedCheck) || checkDataRefs) {
                clearMarkedNodes();
                cleared = true;
                clearDone = true;
            } else {
                // check ids so we know subset gotten to this point is available
                if(!doDataRefs) {
                    // Without a reset and without data checks, only confirm each node is still the
                    // cached instance for its id.
                    for(i = array.length - 1; 0 <= i; --i) {
                        if(array[i] != get(array[i].id)) return false;
                    }
                    return true;
                } else {
                    for(i = array.length - 1; 0 <= i; --i) {
                        array[i].marked = false;
                    }
                }
            }
            for(i = array.length - 1; 0 <= i; --i) {
                result = verifyNodeAvailable(array[i], doMarkedCheck,  // recursive
                                             checkDataRefs,
                                             doDataRefs);
                if(!result) return false;
            }
            return true;
        } finally {
            if(cleared) {
                clearDone = false;
            }
        }
    }

    private void clearMarkedNodes() {
        synchronized(markedNodes) {
            // Up to 10 marked nodes are tracked; if the last slot is empty the list is complete
            // and only those are reset. Once full, more marks may be untracked, so every cached
            // node is reset.
            if(null == markedNodes[9]) {
                Node node; NavigateLoop:
                for(int i = 0; i < 10; ++i) {
                    if(null == markedNodes[i]) break NavigateLoop;
                    (node = markedNodes[i]).marked = false;
                    markedNodes[i] = null;
                }
            } else {
                Iterator itr = values();
                try {
                    while(true) {
                        ((Node) itr.next()).marked = false;
                    }
                } catch(NoSuchElementException ignore) {
                } catch(NullPointerException ignore) {}
                for(int i = 0; i < 10; ++i) {
                    markedNodes[i] = null;
                }
            }
        }
    }

    protected void markNode(Node node) {
        node.marked = true;
        synchronized(markedNodes) {
            // Once the list is full further nodes are only flagged, which forces the full reset in
            // clearMarkedNodes.
            if(markedNodes[9] == null) {
                for(int i = 0; i < 10; ++i) {
                    if(null == markedNodes[i]) {
                        markedNodes[i] = node;
                        break;
                    }
                }
            }
        }
    }

    /** 
        Checks to make sure a node and all its contents are available.
        
        @param node top node to check
        @param recursive flag indicating whether the check should go recursive
        @param checkDataRefs flag indicating whether the check should check data pairs with nodeids
        @param checkFileRefs flag indicating whether non-folder nodes must have their data
        
        @return  true if it's OK, false if not
    */
    private boolean verifyNodeAvailable(Node node, boolean recursive, boolean checkDataRefs, boolean checkFileRefs) {

        // Marking before recursion ends cycles among folders and data references.
        if(node.marked) return true; // already verified

        markNode(node);
        boolean isFolder = node.isDir();

        Node[] array;

        if(checkFileRefs && !isFolder) {
            if (null == node.data) {
                if (mNodeCacheTrace.on) {
                    mNodeCacheTrace.trace("node " + node.id + " missing data.");
                }
                return false;
            }
        }

        if(checkDataRefs) {
            if(!isFolder) { 
                if(!verifyDataReferences(node.data, checkFileRefs))  return false;
            } 
        }
        if(recursive && isFolder) {
            // A folder whose children are not completely loaded counts as unavailable.
            if(!((Dir)node).complete) return false;
            array = node.getChildren();
            for(int i = 0; i< array.length; i++) {
                if(null == array[i]) break;
                Node n = array[i];
                if(n.marked) continue;
                if(!verifyNodeAvailable(n, recursive, checkDataRefs, checkFileRefs))  return false;
            }
        }
        return true;
    }

    /** Checks that the nodes referenced from the data, directly or through nested data,
        are available.

        @param data the data whose references are checked
        @param checkthemAll passed on as checkFileRefs for referenced nodes

        @return  true if it's OK, false if not
    */
    private boolean verifyDataReferences(Data data, boolean checkthemAll) {
        
        if(null == data) return false;
        Node node;
        Pair pair;
        
        for(int i = data.cnt - 1; 0 <= i; --i) {
            pair = data.entries[i];
            if((null != pair.getValue())) {
                if(pair instanceof IntPair) {        // node reference...
                    
                    // An IntPair holds a node id; an id not in the cache is skipped and not
                    // counted as a failure.
                    node = get(((IntPair) pair).value.intValue());
                    
                    if(null != node) {                
                        if(!verifyNodeAvailable(node, false, true, checkthemAll)) return false;
                    }
                    
                } else if((pair instanceof DataPair) && (!verifyDataReferences(((DataPair) pair).value, checkthemAll))) {
                    return false;           // stop...do not continue
                }
            }
        }
        return true;
    }

    /**
       Collect the immediate children of the folder with <code>nodeID</code>

       @param parentNodeID the <code>nodeID</code> of the parent
       @param forCommit if true, only children with a positive lastMod are collected

       @return array with the immediate children, null if there are none
    */
    public synchronized Node [] collectImmediateChildren(int parentNodeID, boolean forCommit) {
        ArrayList vector = new ArrayList();
        
        Node node = get(parentNodeID);
        if(!(node instanceof Dir)) return null;
        Node[] children = node.getChildren();
        if(children == null) return null;
        Node child;
        for(int i = 0; i < children.length && null != children[i]; i++) {
            child = children[i];
            // With forCommit set, children never committed (lastMod 0 or below) are left out.
            if(!forCommit || (child.lastMod > 0L)) {
                vector.add(child);
            }
        }
        if(vector.size() == 0) return null;
        return (Node[]) vector.toArray(new Node[0]);
    }

    /**
       The maximum <i>closest</i> node from the top of the tree.

       @param name the name of the node to locate, assumed to be non-existent

       @return  the closest node, including the top if closer than all others.

       @throws InternalNodeExistsException if the node exists
    */
    public synchronized Node getClosestOrThrow(GlobalName name) throws InternalNodeExistsException {
        int len = name.depth();
        if((null == top) || (0 == len)) return top;

        Node currentNode = top; 
        String s;  Node[] children;

        // walk down
        for(int i = 0; i < len; i++) {
            s = name.nameAt(i);
            // Non-folder nodes may return null children; the walk stops at the deepest match.
            if(null == currentNode) return null;
            children = currentNode.getChildren();
            if(children == null) return currentNode;
            boolean found = false;
            s = s.intern();
            for(int j = 0; j < children.length; j++) {
                if(children[j] == null) break;
                Node node = children[j];
                if((node.name == s) && !node.deleted) {
                    currentNode = node;
                    found = true;
                    break;
                }
            }
            if(!found) return currentNode;
        }
        // results MUST be not found
        throw new InternalNodeExistsException(currentNode);
    }

    public synchronized Node getClosest(GlobalName name) {
        int len = name.depth();
        if((null == top) || (0 == len)) return top;

        Node currentNode = top;
        String s;  Node[] children;

        // walk down
        for(int i = 0; i < len; i++) {
            s = name.nameAt(i);
            if(!(currentNode instanceof Dir)) {
                return currentNode;
            }
            children = currentNode.getChildren();
            if(children == null) return currentNode;
            boolean found = false;
            s = s.intern();
            for(int j = 0; j < children.length; j++) {
                if(null == children[j]) break;
                Node node = children[j];
                if((node.name == s) && !node.deleted) {
                    currentNode = node;
                    found = true;
                    break;
                }
            }
            if(!found) return currentNode;
        }
        // results SHALL be found
        return currentNode;
    }

    /** 
        Build the GlobalName of a node from the names of its ancestors in this cache.

        @param repoName name of the repository
        @param node     the Node in its state/context

        @return  the absolute path to the node
    */
    public final GlobalName idToGlobalName(String repoName, Node node) {
        if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + ".idToGlobalName for " + (null == node ? "null" : String.valueOf(node.id)));

        if(null == node) {
            return new GlobalName(repoName, "/");
        } else {
            return new GlobalName(repoName, formPath(node), true);
        }
    }

    public String formPathString(Node child) {
        StringBuffer sb = new StringBuffer();
        int parentId;
        String name;
        Node node = child;
        while(true) {
            // Each ancestor name is put at the front, so the path builds from leaf to root, for
            // example /a/b for b under a. A missing ancestor ends the path early.
            sb.insert(0, '/');
            name = node.name;
            sb.insert(1, name);
            if(0 == (parentId = node.parentId)) break;
            node = get(parentId, false);
            if(mNodeCacheTrace.on) {
                if(null == node) {
                    mNodeCacheTrace.trace("warning: node " + parentId
                                            + "(parent of " + sb.toString() + ") not found");
                }
            }
            if(null == node) break;
        }
        return new String(sb);
    }

    public String[] formPath(Node n) {
        if(null == n || n.id == 0) {
            return new String[0];
        }
        ArrayList vector = new ArrayList();
        Node node = n;
        while(true) {
            vector.add(node.name);
            if(0 == node.parentId) {
                break;
            }
            // Deleted ancestors still count; a missing ancestor gives a shorter path from that
            // node down.
            node = get(node.parentId, false);
            if(null == node) break;
        }
        int size = vector.size();
        String[] array = new String[size];
        // Names were gathered from leaf to root and are reversed here.
        for(int i = 0; i < size; i++) {
            array[i] = (String) vector.get(size - i - 1);
        }
        return array;
    }

    /** 
        Retrieve all nodes in the cache which reference the given node id.  Probably a costly operation.
        
        @param id node ID to find references to

        @return  the array of nodes referencing the given node
    */
    public Node [] getReferencingNodes(int id) {
        ArrayList vector = new ArrayList();

        Node node;
        for(Iterator itr = idMap.iterator(); itr.hasNext(); ) {
            node = (Node) itr.next();
            if(!(node instanceof Obj)) continue;
            if((null != node.data) && (node.data.hasReference(id))) vector.add(node);
        }

        return (Node[]) vector.toArray(new Node[0]);
    }

    /** 
        Retrieve all nodes in the cache which reference the given nodes.  Probably a costly operation.
        
        @param ids array of node ID's to find references to

        @return  the array of nodes referencing the given nodes
    */
    public Node [] getReferencingNodes(int[] ids) {
        ArrayList vector = new ArrayList();

        Node node;
        for(Iterator itr = idMap.iterator(); itr.hasNext(); ) {
            node = (Node) itr.next();
            if(!(node instanceof Obj)) continue;
            if((null != node.data) && (node.data.hasReference(ids))) vector.add(node);
        }

        return (Node[]) vector.toArray(new Node[0]);
    }

    @Override
    public synchronized Object clone() {
        try {
            SparseNodeCache cache = new SparseNodeCache();
            copyTree(cache, top);
            return cache;
        } catch(CloneNotSupportedException error) {
            return null;
        }
    }

    private void copyTree(SparseNodeCache cache, Node tru)  throws CloneNotSupportedException {
        Node clone = (Node) tru.clone();
        try {
            cache.add(clone);
        } catch(RepoException e) {
        } 

        if(tru instanceof Dir) {
            Node[] children = tru.getChildren();
            if(children == null) return;
            for(int i = 0; i < children.length; i++) {
                if(null == children[i]) break;
                copyTree(cache, (Node) children[i].clone());
            }
        }

        return;
    }

    public synchronized boolean isQuiescent() {
        Iterator itr = values();
        while(itr.hasNext()) {
            if(null != ((Node) itr.next()).locker) return false;
        }
        return true;
    }

    /**
       Returns the names along the path of <code>name</code> that are not in the cache,
       starting at the first missing one.
    */
    public GlobalName[] findMissingParents(GlobalName name) {

        if(mNodeCacheTrace.on) mNodeCacheTrace.trace("findMissingParents " + name.toString());

        int len = name.depth();
        ArrayList vector = new ArrayList();
        StringBuffer sb = new StringBuffer();
        int i; 
        // A depth of 0 returns the name itself.
        if(0 >= len) {
            if(mNodeCacheTrace.on) mNodeCacheTrace.trace(this + " no parents missing");
            return new GlobalName [] {name};
        }
        Node currentNode; String s;  Node[] nodes;
        currentNode = top;
        boolean found;

        // walk down
        synchronized(this) {
            for(i = 0; i < len; ++i) {
                s = name.nameAt(i);
                sb.append("/" + s);
                if(!(currentNode instanceof Dir)) break;
                nodes = currentNode.getChildren();
                if(nodes == null) break;
                found = false;
                s = s.intern();
                for(int j = 0; j < nodes.length; j++) {
                    if(nodes[j] == null) break;
                    Node n = nodes[j];
                    if((n.name == s) && !n.deleted) {
                        currentNode = n;
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    currentNode = null;
                    break;
                }
            }
        }

        // The first missing name is already in sb; each later name adds one more level. For a/b/c
        // with only a cached this returns /a/b and /a/b/c.
        if(i < len) {
            vector.add(new GlobalName(sb.toString()));

            if(mNodeCacheTrace.on) {
                mNodeCacheTrace.trace(this + " adding " + sb.toString());
            }
            ++i;
        }

        for(; i < len; i++) {
            sb.append("/" + name.nameAt(i));
            vector.add(new GlobalName(sb.toString()));
            if(mNodeCacheTrace.on) {
                mNodeCacheTrace.trace(this + " adding " + sb.toString());
            }
        }
        if(mNodeCacheTrace.on) {
            mNodeCacheTrace.trace(this + " returning array size " + vector.size());
        }
        return (GlobalName[]) vector.toArray(new GlobalName[0]);
    }

    /** 
       Describe the tree and GSVs to System.out. 
     
    */
    public void list() {
        list(new PrintWriter(System.out, true), false);
    }

    /** 
        Describe the tree and GSVs to System.out. 
        
        @param verbose If true, include node and parent ids
    */
    public void list(boolean verbose) {
        list(new PrintWriter(System.out, true), verbose);
    }


    public void list(String indent, boolean verbose) {
        list(new PrintWriter(System.out, true), indent, verbose);
    }

    /** 
        Describe the tree and GSVs to the supplied stream. 
        
        @param stream The destination PrintStream
        @param verbose If true, include node and parent ids
    */
    public void list(PrintStream stream, boolean verbose) {
        list(new PrintWriter(stream, true), verbose);
    }

    public void list(PrintStream stream, String indent, boolean verbose) {
        list(new PrintWriter(stream, true), indent, verbose);
    }

    /** 
        Describe the tree and GSVs to the supplied stream. 
        
        @param writer The destination writer
        @param verbose If true, include node and parent ids
    */
    public void list(PrintWriter writer, boolean verbose) {
        list(writer, "", verbose);
    }

    /** 
        Describe the tree and GSVs to the supplied writer. 
     
        @param writer The destination writer
        @param indent A string to prepend to each line
        @param verbose If true, include node and parent ids
    */
    public synchronized void list(PrintWriter writer, String indent, boolean verbose) {
        int i, size;
        if(null == idMap) {
            writer.println(indent + "-- empty nodes --");
        } else {
            Iterator itr = idMap.iterator();
            ArrayList vect = new ArrayList();
            while(itr.hasNext()) {
                vect.add(itr.next());
            }
            size = vect.size();
            if(0 == size) {
                writer.println(indent + "-- empty nodes --");
            } else {
                Node[] array = new Node [size];
                vect.toArray(array); // once thru
                Arrays.sort(array, nodeIdComparator);
                String desc;
                for(i = 0; i < size; ++i) {
                    if(null != array[i]) {
                        desc = describeNode(array[i], verbose);
                        writer.println(indent + desc);
                    }
                }
            }
        }
        if(null == globalVars) {
            writer.println(indent + "-- empty GSVs --");
        } else {
            size = globalVars.getCount();
            if(0 == size) {
                writer.println(indent + "-- empty GSVs --");
            } else {
                GlobalVar[] vars = globalVars.getArray();
                GlobalVar item;
                for(i = size - 1; 0 <= i; --i) {
                    item = vars[i];
                    writer.println(indent + item.toString());
                }
            }
        }
    }

    /**
       Prints the nodes and GSVs locked by the user to System.out.
       @param userID cares only about nodes locked by the userID
    */
    public void listChanges(String userID, boolean verbose) {
        if(null != idMap) {
            Iterator itr = idMap.iterator();
            ArrayList vect = new ArrayList();
            while(itr.hasNext()) {
                vect.add(itr.next());
            }
            int size = vect.size();
            if(0 < size) {
                Node[] array = new Node [size];
                vect.toArray(array); // once thru
                Node node;
                for(int i = 0; i < size; ++i) {
                    node = array[i];
                    if(userID == node.locker) {
                        System.out.println(node.toString());
                    }
                }
            }
        }
        if(null != globalVars) {
            int size = globalVars.getCount();
            GlobalVar[] vars = globalVars.getArray();
            GlobalVar item;
            for(int i = size - 1; 0 <= i; --i) {
                item = vars[i];
                if(userID == item.getLocker()) System.out.println(item.toString());
            }
        }
    }

    /**
       Replaces a node id in the parent ids and the data references of the cached nodes.

       @param slimID the node id to replace
       @param fatID its replacement
    */
    public void updateReferencingNodes(int slimID, int fatID) {
        if(idMap == null) { 
            return;
        }
        // Parent ids are rewritten for every node, data references only for Obj nodes.
        Iterator obnoxious = idMap.iterator();
        Node node;
        while(obnoxious.hasNext()) {
            node = (Node) obnoxious.next();
            if(node.parentId == slimID) node.parentId = fatID;
            if(!(node instanceof Obj)) continue;
            if(null != node.data) {
                node.data.updateReference(slimID, fatID);
            }
        }
        return;
    }

    public void updateReferencingNodes(Hashtable map) {
        if(idMap == null) { 
            return;
        }
        if(null == map || map.isEmpty()) return;
        Iterator itr = idMap.iterator();
        Node n;

        while(itr.hasNext()) {
            n = (Node) itr.next();
            if(null == n) continue;
            if(!(n instanceof Obj)) continue;
            if(null != n.data) n.data.updateReference(map);
        }
        return;
    }

    public void flushUnlockedData() {
        Iterator iter;
        try {
            if(idMap == null) { 
                return;
            }
            for(iter = idMap.iterator(); iter.hasNext(); ) {
                Node node = (Node) iter.next();
                if(node != null) {
                    // Only locked nodes keep their data.
                    if(node.locker == null) {
                        node.data = null;
                    }
                }
            }
        } catch(Exception e) {
            return;
        }
        return;
    }

    private String describeNode(Node node, boolean verbose) {
        if(null == node) return "null";
        StringBuffer sb = new StringBuffer();
        if(node.isDir()) {
            sb.append("Dir{");
        } else {
            sb.append("Obj{");
        }
        if(verbose) {
            sb.append("id=");
            sb.append(node.id);
            sb.append(" parent=");
            sb.append(node.parentId);
        }
        sb.append(" name=");
        sb.append(idToGlobalName(null, node));
        sb.append(" label=");
        sb.append(node.name);
        sb.append(" lock=");
        sb.append(node.locker);
        sb.append(" lastMod=");
        Node.putTimeInBuf(node.lastMod, sb);
        if(!node.isDir()) {
            sb.append(" data=");
            sb.append(node.data);
        }
        sb.append('}');
        return new String(sb);
    }

    /**
     * Walks the hash buckets in order and each bucket list in turn; next returns null instead of
     * throwing once all buckets are done.
     */
    class IdMapIterator implements Iterator
    {        

        int index;
        Iterator current;       // now a forward directional iterator
        Node next;
        IdMap map;

        public IdMapIterator(IdMap map) {
            this.map = map;
            index = 0;

            current = null;
            advance();
        }

        /**
         * Returns true if the iteration has more elements. 
         */
        @Override
        public boolean hasNext() {
            // When the current bucket is used up this moves to the next non-empty bucket.
            if(null != current) {
                if(current.hasNext()) return true;
                ++index;
                return advance();
            }
            return false;
        }

        /**
         * Returns the next element in the iteration, null when exhausted. 
         */
        @Override
        public Object next() {
            if(null == current) {
                return null;
            }
            if(current.hasNext()) return current.next();
            ++index;
            advance();
            return next();
        }

        /**
         * Removes from the underlying collection the last element returned
         * by the iterator (optional operation). 
         */
        @Override
        public void remove() {
            if(null != current) current.remove();
        }

        boolean advance() {
            while(index < map.hashSize) {
                if((null != map.map[index]) && (!map.map[index].isEmpty())) {
                    current = map.map[index].iterator();
                    return true;
                }
                ++index;
            }
            current = null;
            return false;
        }
    }

    // hash table of the cached nodes, keyed by node id
    class IdMap {

        public int hashSize;
        public ArrayList[] map;
        
        IdMap(int size) {
            hashSize = size;
            map = new ArrayList [size];
            for(int i = 0; i < size;++i) {
                map[i] = null;
            }
        }

        /**
         * Ids are spread by remainder; negative ids use their magnitude, so -5 and 5 share a
         * bucket, for example bucket 5 of 1000.
         */
        int hash(Node e) {
	    return(hash(e.id));
	}	
        int hash(int i) {
            if(i < 0) return(-i % hashSize);
            return(i % hashSize);
        }

        public void add(Node e) {
            int index = hash(e);
            ArrayList al = map[index];
            if(null == al) {
                map[index] = new ArrayList();
                map[index].add(e);
                return;
            }
            // A node with the same id is replaced, so an id appears at most once.
            Iterator iter = al.iterator();
            try {
                do {
                    Node f = (Node) iter.next();
                    if(f.id == e.id) {
                        iter.remove();
                        break;
                    }
                } while(true);
            } catch(NoSuchElementException ignored) {
            } 
            al.add(e);
            return;
        }
        
        public Node get(int id) {
            int index = hash(id);
            ArrayList al = map[index];
            if(null ==  al) return null;
            Iterator iter = al.iterator();
            Node e;
            try {
                do {
                    e = (Node) iter.next();
                    if(e.id ==  id) {
                        return e;
                    }
                } while(true);
            } catch(Exception ignored) {
            }
            return null;
        }
        
        public void remove(Node ee) {
            int index = hash(ee);
            ArrayList al = map[index];
            if(null == al) return;
            Iterator iter = al.iterator();
            Node e;
            while(iter.hasNext()) {
                e = (Node) iter.next();
                if(e.id ==  ee.id) {
                    iter.remove();
                    return;
                }
            }
        }

        public void clear() {
            for(int i = 0; i < hashSize; i++) {
                map[i] = null;
            }
        }

        public Iterator iterator() {
            return new IdMapIterator(this);
        }
    }

    /**
     * Orders node ids: ids equal compare 0; a positive id sorts after any non-positive one; among
     * non-positive ids the higher sorts first, so -1, -2, -5, 3, 7 is sorted order. Two different
     * positive ids sort by value, the lower first.
     */
    public static class NodeIdComparator implements Comparator {
        
        @Override
        public int compare(Object f1, Object f2) {
            Node n1 = (Node) f1;
            Node n2 = (Node) f2;

            // equal according to id...

            if(n1.id == n2.id) return 0;

            // positive ids sort after the others

            if(n1.id > 0 && n2.id > 0) return (n1.id > n2.id) ? 1 : -1;
            if(n1.id > 0) return 1;
            if(n2.id > 0) return -1;
            
            // both ids are not positive: higher id sorts first
            
            if(n1.id > n2.id) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    private static NodeIdComparator nodeIdComparator;
    static {
        nodeIdComparator = new NodeIdComparator();
    }
}
