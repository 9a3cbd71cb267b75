/*
 * Keeps an in-memory cache of repository nodes in an array sorted by id, with negative ids at the
 * front and `zero` marking where the non-negative ids begin, so a lookup by id is a binary search
 * over one half. Each node is also linked into its parent's child list under the `top` root, and
 * name lookups walk that tree by interned names. Nodes carry an interned locker string: the lock,
 * unlock, merge, rollback and commit-data methods compare lockers by identity and keep `lockCount`
 * in step. Node data is turned into global names, either as an Assoc or by streaming into a
 * DataFactory. syncCache brings this cache and its global variables in line with another cache,
 * and many methods synchronize on the cache instance.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.DataFactory;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.VariableNotFoundException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Final subclass of BasicNodeCache. Fields such as top, globalVars, clientVars and cacheID are
 * used here but are not declared in this class.
 */
public final class NodeCache
  extends BasicNodeCache {

  /**
   * Starts with room for ARRAY_INC nodes and no entries. Each instance takes the next value of the
   * shared cacheIDGenerator counter as its cacheID.
   */
  public NodeCache() {
    nodes = new Node[ARRAY_INC];
    cnt = 0;
    zero = 0;

    cacheID = cacheIDGenerator++;

    // Construction is traced only when both trace types are on, the same double guard that the
    // detailed traces use throughout the class.
    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheTrace.trace("New cache " + this + " created");
    }
  }

  /**
   * Also primes the last-hit lookup with the new root. lastId 0 never reaches the shortcut in get,
   * because id 0 returns top before the shortcut is checked.
   */
  @Override
  public synchronized void
  setTop(Node top) {
    if (mNodeCacheTrace.on) {
      mNodeCacheTrace.trace("setTopNode to " + top);
    }

    this.top = top;
    lastNode = top;
    lastId = 0;
  }
  
  // throws RepoException if the parent of the node is not in this cache.
  //
  // PRE: we assume the node has a reasonably valid id
  public synchronized void
  add(Node node)
    throws RepoException {

    // Inserts one node at its sorted position, then links it under its parent. The parent must
    // already be in this cache or be the root. Otherwise RepoException is thrown after the node
    // has already been placed in the array and counted.
    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheTrace.trace(this + " adding node " + node);
    }

    // Id 0 belongs to the root node top, so a node with that id is not stored by this method.
    if (null == node || 0 == node.id)
    {
        return;
    }

    // intern so names can be compared by identity
    node.name = node.name.intern();

    // grow the array when full

    if (cnt >= nodes.length) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " is full (size "
          + cnt + "), extending to " + (cnt+ARRAY_INC));
      }
      // Grows by ARRAY_INC slots at a time and copies the cnt occupied entries, so a full array of
      // 1024 becomes 2048.
      Node[] tmp = nodes;
      nodes = new Node[cnt + ARRAY_INC];
      for (int i=cnt-1; 0 <= i; --i) {
        nodes[i] = tmp[i];
      }
    }

    int id = node.id;

    // Three cases keep the array ascending by id: append past the current maximum, shift
    // everything right for a new minimum, or binary-search the slot in between.
    if (0 == cnt) {
      // array is empty
      nodes[0] = node;
    } else {
      if (nodes[cnt-1].id < id) {
        // larger than any current id
        nodes[cnt] = node;
      } else if (nodes[0].id > id) {
        // smaller than any current id
        // move everything over so we have at least one free spot at
        // the beginning
        for (int i=cnt; 0<i; --i) {
          nodes[i] = nodes[i-1];
        }
        nodes[0] = node;
      } else {
        // id might be mid-range or a duplicate

        // Binary search, same strategy as in lookup
        int i = 0;
        // i and j bracket the slot, and the search ends with j == i+1, so the node goes in at j.
        // Example with ids [-4,2,7,9] and id 5: i=0, j=4; m=2 (7) sets j=2; m=1 (2) sets i=1; the
        // loop stops and 5 is inserted at index 2.
        int j = cnt;
          
        while (1 < j-i) {
          int m = (i+j)/2;
          if (nodes[m].id < id) {
            i = m;
          } else {
            j = m;
          }
        }
  
        // new id is mid-range: move everything to the right
        
        for (int k=cnt; j<k; --k) {
          // Shifting from the end down to j moves each entry before its slot is overwritten. Index
          // cnt is free because the array was grown above when it was full.
          nodes[k] = nodes[k-1];
        }
        nodes[j] = node;
      }
    }
    // cnt is raised before the zero update below, which reads nodes[cnt-1] as the current last
    // entry.
    cnt++;
    
    if (null != node.locker) {
      lockCount++;
    }

    // A new negative id lands before every non-negative entry, so the start of the non-negative
    // range moves one slot right. When all stored ids are negative, zero equals cnt.
    if (0 > id) {
      if (nodes[cnt-1].id < 0) {
        zero = cnt;
      } else {
        // we only handle the common case of adding a single negative
        // to a list of only negatives
        zero++;
      }
    }

    // Removing before adding keeps a node that was already a child from appearing twice. The node
    // takes over its parent's rules, so the parent decides the rules of a newly cached node.
    if (node.parentId == 0) {
      top.removeChild(node);
      top.addChild(node);
      node.rules = top.rules;
    } else {
      Node p = get(node.parentId);
      if (p == null) {
        if (mNodeCacheTrace.on) {
          mNodeCacheTrace.trace(this + " can't add, parent not found");
        }
        throw new RepoException("Cache corruption");
      } else {
        p.removeChild(node);
        p.addChild(node);
        node.rules = p.rules;
      }
    }
  }
  
  // does a blind add to nodes: we should have already done lookups
  // to prevent dups.
  public synchronized void
  add(Node[] nds) {
    // Batches of 16 or fewer go through add(Node) one at a time. Larger batches are appended, and
    // then the whole array is re-sorted.
    int newCnt = nds.length;

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheTrace.trace(this + " adding batch of " + newCnt + " nodes");
    }
    
    if (16 >= newCnt) {
      // use add(Node)
      int len = 0;
      for (int i=0; i<newCnt; ++i) {
    	if (nds[i] != null && 0 != nds[i].id) {
          ++len;
    	}
      }
      // Copies the usable nodes (non-null, id not 0) into tmp, filling from the end so that their
      // relative order is kept.
      Node[] tmp = new Node[len];
      for (int i=newCnt-1, j=len; 0<=i; --i) {
    	if (nds[i] != null && 0 != nds[i].id) {
    	  tmp[--j] = nds[i];
    	}
      }

      Arrays.sort(tmp, new NodeIdComparator());

      // retry failed nodes until no more progress is made
      int prevLen = 0;
      // Each pass retries the nodes whose parent was missing. The loop stops when none fail or
      // when a pass fails as many nodes as the one before. Example: 5 nodes, 2 fail in pass one
      // (len 2, prevLen 5), both succeed in pass two (len 0), and the loop ends.
      while (0 < len && len != prevLen) {
        ArrayList failedNodes =  new ArrayList();
        for (int i = 0 ; i < len ; ++i) {
          try {
            add(tmp[i]);
          } catch (RepoException e) {
            failedNodes.add(tmp[i]);
          }
        }
        prevLen = len;
        len = failedNodes.size();
        if (0 < len) {
          tmp = new Node[len];
          failedNodes.toArray(tmp);
        }
      } 
      return;
    } 

    // if we reach here, we're adding many nodes, so suck it up and
    // rebuild the entire cache

    if (cnt + newCnt > nodes.length) {
      // we lack capacity, expand
      Node[] tmp = nodes;
      // The new capacity leaves ARRAY_INC spare slots past the combined count: 1000 cached plus
      // 300 new gives 2324 slots.
      nodes = new Node[cnt + newCnt + ARRAY_INC];
      for (int i=cnt-1; 0<=i; --i) {
        nodes[i] = tmp[i];
      }
    }

    // append the new nodes, then sort the whole thing

    int len = 0;

    // Null entries are skipped, so len can be smaller than newCnt and cnt grows by len only.
    for (int i=0; i<newCnt; ++i) {
      if (nds[i] != null) {
        // must intern for speed.
        nds[i].name = nds[i].name.intern();
        nodes[len+cnt] = nds[i];
        ++len;
        // no check for an already existing id here: avoiding dups is
        // left to the caller
        if (null != nds[i].locker) {
          lockCount++;
        }
      }
    }
    cnt += len;
    
    // sort() orders all cnt entries by id and recomputes zero, which replaces the per-node
    // insertion logic of add(Node).
    sort();

    // Parents are linked only after the sort, so get can find a parent that arrived in the same
    // batch. A parent that is still missing is only traced, and the node stays cached without a
    // parent link.
    for (int i=newCnt-1; 0<=i; --i) {
      Node nd = nds[i];
      if (null == nd) {
        continue;
      }
      if (nd.parentId == 0) {
        top.removeChild(nd);
        top.addChild(nd);
        nd.rules = top.rules;
      } else {
        Node p = get(nd.parentId);
        if (p == null) {
          if (mNodeCacheTrace.on) {
            mNodeCacheTrace.trace(this + " can't add, parent not found");
          }
        } else {
          p.removeChild(nd);
          p.addChild(nd);
          nd.rules = p.rules;
        }
      }
    }
  }

  // merge all nodes, and apply updates to existing nodes.
  public synchronized void
  merge(Node[] newNodes, boolean mergeDeleted) {
      // A plain merge: no locker is committed, lastMod is left alone, and unSuperlock and
      // dropPCACH are off.
      mergeAndCommit(
		     newNodes, mergeDeleted, null, 0L, false, false
		     );
  }

  /**
   * Same as merge without merging deleted state, but passes true as unSuperlock, which clears the
   * deleted flag of each matched existing node.
   */
  public synchronized void
  mergeAndDropData(Node newNodes[]) {
    mergeAndCommit(
		   newNodes, false, null, 0L, true, false
		   );
  }

  // Merge all Nodes, apply updates to existing Nodes and add the new ones.
  //
  // When a locker is passed, Nodes locked by it are unlocked (unless
  // dropPCACH is set and the Node has a positive id) and get the passed
  // lastMod.
  public synchronized void
  mergeAndCommit(
		 Node newNodes[],
                 boolean mergeDeleted,
		 String  locker,
		 long    lastMod,
		 boolean unSuperlock,
		 boolean dropPCACH
) {
    // A null or empty array leaves the cache unchanged.
    if (null == newNodes || 0 == newNodes.length) {
      return;
    }

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheTrace.trace(this + " merging batch of " + newNodes.length + " nodes");
    }

    // tmpAdd collects nodes that are not cached yet, and tmpChangeParent collects existing nodes
    // whose new parent is not cached yet. Both are handled after the loop because the added nodes
    // may include those parents.
    Vector tmpAdd = new Vector();
    Vector tmpChangeParent = new Vector();

    // Interning lets the identity test against curNode.locker below match the lockers interned
    // elsewhere in this class.
    if (null != locker) {
      locker = locker.intern();
    }

    for (int i=newNodes.length-1; 0<=i; --i) {
      Node newNode = newNodes[i];
      if (null == newNode || newNode.id == 0) {
        continue;
      }

      // we don't change validity
      Node curNode = get(newNode.id,false);
      // get was called with checkDeleted false, so nodes flagged deleted are also found and
      // updated in place rather than added a second time. Updating through set keeps the same Node
      // object in the array and in the child lists.
      if (null != curNode) {
        int oldParentId = curNode.parentId;
        curNode.set(newNode, mergeDeleted, unSuperlock);

        // must intern for speed.  
        curNode.name = curNode.name.intern();

        // A changed parentId moves the node between child lists. The old parent is looked up from
        // the id saved before set overwrote it.
        if (curNode.parentId != oldParentId) {
          // parent changed
          Node oldP = get(oldParentId);
          if (oldParentId == 0) oldP = top;
          // if old parent exists, remove ourselves from its child list
          if (null != oldP) {
            oldP.removeChild(curNode);
          }
          // add ourself to new parent
          if (curNode.parentId == 0) {
            top.addChild(curNode);
          } else {
            Node newP = get(curNode.parentId);
            // the new parent may not be in our cache yet: such nodes
            // are reparented after the new nodes have been added
            if (newP != null) {
              newP.addChild(curNode);
            } else {
              tmpChangeParent.addElement(curNode);
            }
          } 
        }

        if (unSuperlock) {
          curNode.deleted = false;
        }
      } else {
        curNode = newNode;
        tmpAdd.addElement(curNode);
      }

      // nodes locked by the passed in locker are committed
      if (locker != null && curNode.locker == locker) {
        // we DO NOT unlock the master nodes if dropPCACH
        if (!dropPCACH || curNode.id <= 0) {
          // When dropPCACH is set, nodes with positive ids keep their lock but still take the new
          // lastMod.
          curNode.locker = null;
          lockCount--;
        }
        curNode.lastMod = lastMod;
      }
    }

    // add nodes
    Node[] tmpArray = new Node[tmpAdd.size()];
    tmpAdd.copyInto(tmpArray);
    // New nodes go through add(Node[]), so they are sorted in and linked to parents, including
    // parents that arrive in the same batch.
    add(tmpArray);

    // set the parent of the nodes whose parent was not cached above
    tmpArray = new Node[tmpChangeParent.size()];
    tmpChangeParent.copyInto(tmpArray);
    for (int i=0; i<tmpArray.length; ++i) {
      Node curNode = tmpArray[i];
      // By now the deferred parents may have been added. If a parent is still missing, the node
      // keeps no parent link, and this trace call is not guarded by the on flag.
      Node newP = get(curNode.parentId);
      if (newP != null) {
	newP.addChild(curNode);
      } else {
        mNodeCacheTrace.trace("Trying to add node to cache without parent");
      }
    }
  }

  /**
   * Builds a separate cache: a fresh root named "/" with id 0, clones of every node re-added
   * through add(Node[]), and clones of both global variable arrays.
   */
  @Override
  public synchronized Object
  clone() {
    NodeCache newc = new NodeCache();
    newc.lastId = 0;
    newc.lastNode = null;
    newc.zero = 0;
    newc.cnt = 0;
    newc.nodes = new Node[cnt+1];
    newc.top = new Node(
            0
	    , "/"
	    , 0
	    , null
	    , 99999L
	    );

    // A node whose clone throws CloneNotSupportedException stays null in t, and add(Node[]) skips
    // null entries on both of its paths.
    Node t[] = new Node[cnt];
    for (int i=0; i<cnt; ++i) {
      try {
        t[i] = (Node)nodes[i].clone();
      } catch (CloneNotSupportedException x) {
      }
    }
    newc.add(t);

    if (null != globalVars) {
      newc.globalVars = (GlobalVarArray) globalVars.clone();
    } else {
      newc.globalVars = null;
    }
    if (null != clientVars) {
      newc.clientVars = (GlobalVarArray) clientVars.clone();
    } else {
      newc.clientVars = null;
    }
    return newc;
  }

  // all uncommitted changes in the cache are cancelled.  New nodes
  // are removed, other locked nodes are unlocked.
  synchronized void
  rollbackAll() {
    // Walks from the end so that removeAt, which shifts later entries left, never moves an
    // unvisited entry past i. A locked node with lastMod 0 is removed along with its child-list
    // entry; other locked nodes only lose their lock.
    for (int i=cnt-1; 0<=i; --i) {
      Node nd = nodes[i];
      if (nd.locker != null) {
        if (0 == nd.lastMod) {
          // never committed: just remove
          Node p = get(nd.parentId);
          if (0 == nd.parentId) {
            p = top;
          }
          if (null != p) {
	    p.removeChild(nd);
          }
          removeAt(i);
        } else {
          nd.locker = null;
          lockCount--;
        }
      }
    }
  }

  /**
   * Returns true if no Node and no global variable in the cache is locked.
   */
  public synchronized boolean
  isQuiescent() {
    // Any node with a locker makes the cache non-quiescent, and the global variables are checked
    // only after all nodes pass.
    Node[] tmp = nodes;
    for (int i=cnt-1; 0<=i; --i) {
      if (tmp[i].locker != null) {
        return false;
      }
    }

    // Values come from getAllGlobalVarVals. Null slots in the returned array are skipped.
    GlobalVarArray x = getAllGlobalVarVals();
    if (null != x) {
      GlobalVar[] gvs = x.getArray();
      for (int i=x.getCount()-1; 0<=i; --i) {
        if (null != gvs[i] && null != gvs[i].locker) {
          return false;
        }
      }
    }
    return true;
  }

  // this does NOT clear global vals
  public synchronized void
  remove(int id) {
    // findIndex gives the array slot or -1. removeAt then unlinks the node from its parent, shifts
    // the array and updates zero, lastId and lockCount.
    int idx = findIndex(id);
    if (0 <= idx ) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " removing node with ID " + id
          + " at index " + idx);
      }
      removeAt(idx);
    } else {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " ignoring removal of nonexistent node "
          + "with ID " + id);
      }
    }
  }

  // simply removes data, lockers, lastmod, valid bits and ids
  // remain preserved, this is intended only to free up memory.
  public synchronized void
  dropData() {
    // Unlike flushUnlockedData, this also drops the data of locked nodes.
    Node[] tmp = nodes;
    for (int i=cnt-1; 0<=i; --i) {
      tmp[i].data = null;
    }
  }

  /**
   * Each dropped node is marked invalid before its slot is nulled, so Node objects still
   * referenced elsewhere show valid as false.
   */
  public synchronized void
  clear() {
    Node[] tmp = nodes;
    for (int i=cnt-1; 0<=i; --i) {
      tmp[i].valid = false;
      tmp[i] = null;
    }
    cnt = 0;
    zero = 0;
    // Clearing top.children detaches the whole tree in one step. lastNode is not reset, but with
    // lastId 0 the shortcut in get is never taken, because id 0 returns top first.
    if (top != null)
        top.children = null;
    lastId = 0;
  }

  /**
   * Deleted nodes are hidden from this lookup; get(id, false) reaches them.
   */
  @Override
  public Node
  get(int id) {
    return get(id, true);
  }

  public synchronized Node
  get(int id, boolean checkDeleted) {
    // Id 0 resolves to top, whether or not a node with id 0 is stored.
    if (0 == id) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " lookup of root node, returning top"
          + top);
      }
      return top;
    }

    // OPTIMIZATION: check to see if last one gives the same one
    if (id == lastId) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " lookup of last-requested node "
          + lastNode);
      }
      return lastNode;
    }

    int idx = findIndex(id);

    if (0 > idx) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " lookup of nonexistent node with ID "
          + id + ", returning null");
      }
      return null;
    }

    // checkDeleted hides nodes flagged deleted. Merging and path building pass false so that they
    // still see them.
    if (checkDeleted && nodes[idx].deleted) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " lookup of deleted node with ID "
          + id + ", returning null");
      }
      return null;
    }

    // A successful lookup becomes the new last hit, so repeated calls with the same id skip
    // findIndex.
    lastId=id;
    lastNode=nodes[idx];

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheTrace.trace(this + " successful lookup, node "
        + lastNode);
    }
    return lastNode;
  }

  /**
   * Returns 0 both for the root and for a name that is not cached, since the root's id is 0.
   */
  public int
  idOf(GlobalName gn) {
    Node nd = get(gn);
    if (null == nd) {
      return 0;
    } else {
      return nd.id;
    }
  }

  /**
   * Walks down from top one name level at a time, matching children by interned name and skipping
   * deleted ones. A missing child list or an unmatched name ends the walk with null, and a depth
   * of 0 or less returns top.
   */
  @Override
  public synchronized Node
  get(
   GlobalName gn) {
    Node curNode = null;
    int i=0;
    int len = gn.depth();
    if (0 >= len) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " lookup of " + gn 
          + " returns top");
      }
      return top;
    }
    boolean nameFound = false;

    curNode = top;
    while (i<len) {
        nameFound = false;
        if (curNode == null) {
            break;
        }
        Node[] children = curNode.getChildren();
        if (children == null) {
            curNode = null;
            break;
        }

        // Interning the requested name makes == equivalent to equals against node names, which add
        // and merge intern.
        String nameAt = gn.nameAt(i).intern();
        // Child arrays can hold trailing nulls, and the scan stops at the first null entry.
        for (int j = 0; j < children.length && children[j] != null; j++) { // for each child of the node...
            if (children[j].name == nameAt && !children[j].deleted) {
                // since name is interned, we allow optimized comparison ==
                curNode = children[j];
                nameFound = true;
                break;
            }
        }
        if (!nameFound) {
            curNode = null;
            break;
        }
        i++;
    }

    if (mNodeCacheTrace.on) {
      if (curNode == null) {
        mNodeCacheTrace.trace(this + " lookup of " + gn 
                              + " returned null");
      } else {
        mNodeCacheTrace.trace(this + " lookup of " + gn 
                              + " succeeded");
      }
    }
    
    return curNode;
  }


  // convert associative array from an object (Node.Data) to one expressed by global names, in this cache
  public synchronized Assoc
  dataToAssoc(Data d, boolean doVarSubst, String svrName)
    throws VariableNotFoundException {
    // Delegates with doDeep set to true.
    return dataToAssoc(d, doVarSubst, true, svrName);
  }

  /**
   * Builds an Assoc entry by entry in the order of d. Node references become global names built
   * from formPath, nested data becomes nested Assocs, strings may become global names or be
   * variable-substituted, and any other value is copied as is.
   */
  public synchronized Assoc
  dataToAssoc(Data d, boolean doVarSubst, boolean doDeep, String svrName) 
    throws VariableNotFoundException {
    Pair e;
    Assoc a = new Assoc();
    int thisCnt = d.cnt;
    for (int i=0; i<thisCnt; ++i) {
      e = d.entries[i];
      Object tmpValue = null;
      
      // A reference with no value becomes a null GlobalName, and value 0 is the root "/" on
      // svrName. An id that does not resolve gives a null GlobalName, and a deleted node gives a
      // GlobalName built from a null string.
      if (e instanceof IntPair) {
        if (null == ((IntPair) e).value) {
          a.append(e.name, (GlobalName)null);
          continue;
        } else if (0 == ((IntPair) e).value) {
          tmpValue = new GlobalName(svrName, "/");
        } else {
          Node child = get(((IntPair)e).value);
          if (null == child) {
            a.append(e.name, (GlobalName)null);
            continue;
          } else if (child.deleted) {
            tmpValue = new GlobalName((String)null);
          } else {
            tmpValue = new GlobalName(svrName, formPath(child), true);
          }
        }
      } else if (e instanceof DataPair) {
	tmpValue = dataToAssoc(((DataPair)e).value, doVarSubst, doDeep, svrName);
      } else if (e instanceof StrPair) {
	// Strings with the remote reference prefix are converted to GlobalNames,
	// other Strings are kept
	String s = (String) e.getValue();
	// Example: after the prefix is stripped, "srv/a/b" splits at the first slash into server "srv"
	// (percent-decoded and optionally substituted) and path "/a/b". Without a slash, the whole
	// original string is kept.
	if (null != s && s.startsWith(ExtendedClient.REMOTE_REF_SLASH_PREFIX)) {
	  String s_1 = s.substring(ExtendedClient.LEN_REMOTE_REF_SLASH_PREFIX);
	  int slashPos = s_1.indexOf('/');
	  if (slashPos < 0) {
	    // no path: return a string
            if (doVarSubst) {
	      tmpValue = substitute(s, doDeep);
            } else {
	      tmpValue = s;
            }
	  } else {
            String svrName_1 = (doVarSubst) ? substitute(decodePctAndSlash(s_1.substring(0, slashPos))) : decodePctAndSlash(s_1.substring(0, slashPos));
            tmpValue = new GlobalName(svrName_1, s_1.substring(slashPos));
          }
	} else {
          if (doVarSubst) {
	    tmpValue = substitute(s, doDeep);
          } else {
	    tmpValue = s;
          }
	}
      } else {
        tmpValue = e.getValue();
      }

      a.append(e.name, tmpValue);
    }
    return a;
  }

  // @param pName The entry name
  public Object
  getDataValue(Data d, String pName, boolean doVarSubst, String svrName)
    throws VariableNotFoundException {
    // Looks up one entry by name and converts it the way dataToAssoc does. It returns null for a
    // missing entry or a null value, and it substitutes strings without the doDeep flag.
    Pair e = d.getEntry(new AssocKey(pName));
    Object tmpValue = null;
    // This early return means the null checks in the first branch below only apply to a missing
    // entry.
    if ((null != e) && (null == e.getValue())) return null;
    
    if ((null == e) || 
        (null == e.getValue())) {
      tmpValue = null;
    } else if (e instanceof IntPair) {
      // Value 0 is the root on svrName. Unresolved ids give null, and here deleted nodes give null
      // too, unlike dataToAssoc.
      if (((IntPair) e).value == 0) {
        tmpValue = new GlobalName(svrName, "/");
      } else {
        Node child = get(((IntPair)e).value);
        if (null == child) {
          tmpValue = null;
        } else if (child.deleted) {
          tmpValue = (GlobalName)null;
        } else {
          tmpValue = new GlobalName(svrName, formPath(child), true);
        }
      }
    } else if (e instanceof DataPair) {
      tmpValue = dataToAssoc(((DataPair)e).value, doVarSubst, svrName);
    } else if (e instanceof StrPair) {
      String s = (String) e.getValue();
      if (null == s) {
        tmpValue = null;
      } else if (s.startsWith(ExtendedClient.REMOTE_REF_SLASH_PREFIX)) {
        String s_1 = s.substring(ExtendedClient.LEN_REMOTE_REF_SLASH_PREFIX);
        int slashPos = s_1.indexOf('/');
        if (slashPos < 0) {
          // no path: return a string
          if (doVarSubst) {
            tmpValue = substitute(s);
          } else {
            tmpValue = s;
          }
        } else {
          String svrName_1 = (doVarSubst) ? substitute(decodePctAndSlash(s_1.substring(0, slashPos))) : decodePctAndSlash(s_1.substring(0, slashPos));
          tmpValue = new GlobalName(svrName_1, s_1.substring(slashPos));
        }
      } else if (doVarSubst) {
        tmpValue = substitute(s);
      } else {
        tmpValue = s;
      }
    } else {
      tmpValue =  e.getValue();
    }
    
    return tmpValue;
  }

  // convert associative array from an object (Node.Data) to one expressed by global names, in this cache
  //
  // version that writes into a datafactory
  public void
  startDataWalk(Node nd, DataFactory df, boolean doVarSubst, String svrName)
    throws VariableNotFoundException {
    // The calls on df must stay balanced: one data stream around one top-level assoc, named after
    // the node's global name and sized by its data count, with writeData filling it. nd.data must
    // not be null.
    GlobalName gn = new GlobalName(svrName, formPath(nd), true);
    df.beginDataStream();
    df.beginAssoc(gn.toString(), nd.data.getCount());
    writeData(nd.data, df, svrName, doVarSubst);
    df.endAssoc();
    df.endDataStream();
  }
  
  /**
   * Streams each entry of d into df: references as global names, nested data as paired beginAssoc
   * and endAssoc calls, strings as strings or remote global names, and byte values as binary data.
   * Entries of any other pair type are not written.
   */
  private void
  writeData(Data d, DataFactory df, String svrName, boolean doVarSubst)
    throws VariableNotFoundException {
    Pair e;
    int thisCnt = d.getCount();
    for (int i=0; i<thisCnt; ++i) {
      e = d.entries[i];

      if (e instanceof IntPair) {

        Node child;
        if (null == e.getValue()) {
          child = null;
        } else {
          // get checks the deleted flag, so a reference to a deleted or uncached node is written
          // as a null GlobalName.
          child = get(((IntPair)e).value.intValue());
        }

        if (null == child) {
          df.haveGlobalNameData(e.name, (GlobalName)null);
        } else {
          df.haveGlobalNameData(e.name, 
                                new GlobalName(svrName, formPath(child), true));
        }

      } else if (e instanceof DataPair) {
        df.beginAssoc(e.name, ((DataPair)e).value.getCount());
        writeData(((DataPair)e).value, df, svrName, doVarSubst);
        df.endAssoc();
      } else if (e instanceof StrPair) {
        // Strings with the remote reference prefix are written as GlobalNames,
        // other Strings are kept
        String s = (String) e.getValue();
        if (null != s && 
            s.startsWith(ExtendedClient.REMOTE_REF_SLASH_PREFIX)) {
          String s_1 = s.substring(ExtendedClient.LEN_REMOTE_REF_SLASH_PREFIX);
          int slashPos = s_1.indexOf('/');
          if (slashPos < 0) {
            // no path: write a string
            if (doVarSubst) {
              s = substitute(s);
            }
            df.haveStringData(e.name, s);
          } else {
            String svrName_1 =  (doVarSubst) ? substitute(decodePctAndSlash(s_1.substring(0, slashPos))) : decodePctAndSlash(s_1.substring(0, slashPos));
            GlobalName gn = new GlobalName(svrName_1, s_1.substring(slashPos));
            df.haveGlobalNameData(e.name, 
                                  gn);
          }
        } else {
          if (doVarSubst) {
            s = substitute(s);
          }
          df.haveStringData(e.name, s);
        }
      } else if (e instanceof BytePair) {
        df.haveBinaryData(e.name, ((BytePair)e).value);
      }
    }
  }

  // find and return all nodes with a non-negative id whose data
  // references the given id
  public Node[] 
  getReferencingNodes(int ref) {
    // Scans only from zero upward, so nodes with negative ids are not reported. Results come in
    // ascending id order.
    Vector refNodes = new Vector();
    Node[] tmp = nodes;

    for (int i = zero; i<cnt; ++i) {
      if (null != tmp[i].data && tmp[i].data.hasReference(ref)) {
        refNodes.addElement(tmp[i]);
      }
    }
    Node[] out = new Node[refNodes.size()];
    refNodes.copyInto(out);
    return out;
  }

  /**
   * Same scan as getReferencingNodes(int), matching any of the given ids through
   * Data.hasReference.
   */
  public Node[] 
  getReferencingNodes(int[] ids) {

    ArrayList alNode = new ArrayList();
    Node[] tmp = nodes;

    for (int idx = zero; idx < cnt; ++idx) {
      if (null != tmp[idx].data && tmp[idx].data.hasReference(ids)) {
        alNode.add(tmp[idx]);
      }
    }

    Node out[] = new Node[alNode.size()];
    alNode.toArray(out);
    return out;
  }

  // get a node by looking up the children of the given parent.
  public synchronized Node
  get(int parentId, String name, boolean parentOnly) {

    // Children are compared with ==, so name must already be interned to match. A missing, deleted
    // or childless parent gives null.
    Node parent = get(parentId);

    if (null == parent || parent.deleted || null == parent.children) {
      return null;
    }

    Node kids[] = parent.children;

    for (int i=0; i<kids.length; ++i) {
      Node child = kids[i];

      if (null != child && !child.deleted &&
          child.name == name) {
        return child;
      }
    }

    return null;
  }

  // return the deepest existing node along the given name.
  // Throws if a node along the path is locked by another locker, or if
  // the whole path already exists.
  public synchronized Node
  getClosestOrThrow(GlobalName gn, String locker) 
    throws InternalNodeExistsException, NodeLockedException
{
    // Walks down from top like get(GlobalName). It enters a matching child that is unlocked, or
    // new (lastMod 0) and held by locker; a child locked by someone else throws
    // NodeLockedException. A committed child held by locker is not entered, so the walk returns
    // its parent. locker is compared by identity, so it must be interned. Example: for a/b/c with
    // only a and a/b cached and unlocked, the result is node b.
    Node p = null;

    int i=0;
    int j=gn.depth();
    String nameAt;

    // A null top gives null, and a name of depth 0 gives top.
    if (null == top || 0 == j) {
      p = top;
      return p;
    }

    p = top;
    boolean nameFound = false;

    while (i<j) {
      nameAt = gn.nameAt(i);
      nameFound = false;
      if (null == p) {
        return null;
      }
      Node[] c = p.getChildren();
      if (null == c) {
        return p;
      }
      String s = nameAt.intern();

      for (int k=0; k<c.length && null != c[k]; ++k) {
        if (c[k].name == s && !c[k].deleted) {
          if ((null == c[k].locker ||
               c[k].locker != locker ||
               0 == c[k].lastMod)) {

            if (null != c[k].locker && 
		c[k].locker != locker) {
	      throw new NodeLockedException(c[k].locker, idToGlobalName("",c[k]));
            }
            nameFound=true;
            p = c[k];
            break;
          } else {
            if (mNodeCacheTrace.on) {
              mNodeCacheTrace.trace(this + " node " + c[k] +
                " exists and is locked by me ("
                + locker + "), done");
            }
          }
        }
      }
      if (!nameFound) {
        // closest existing parent
        return p;
      }
      i++;
    }

    // the whole path already exists
    throw new InternalNodeExistsException(p);
  }
  
  // return the deepest existing node along the given name
  public synchronized Node
  getClosest(GlobalName gn)
{
    // Same walk without lock checks. Setting i to j ends the loop at the first name with no
    // matching child, which leaves p at the deepest match.
    Node p = null;

    int i=0;
    int j=gn.depth();

    if (0 >= j) {
      p = top;
      return p;
    }

    p = top;
    String nameAt;
    while (i<j) {
      nameAt = gn.nameAt(i);
      if (null != p) {
        Node[] c = p.getChildren();
        if (null != c) {
          String s = nameAt.intern();
          boolean nameFound = false;
          for (int k=0; k<c.length && null != c[k]; ++k) {
            if (c[k].name == s && !c[k].deleted) {
                nameFound=true;
                p = c[k];
                break;
            }
          }
          if (!nameFound) {
            i = j;
          }
        } else {
          i = j;
        }
      }
      i++;
    }
    return p;
  }
  
  /**
   * A null node or the root gives "/" on pSvr; other nodes use their formPath names.
   */
  public final GlobalName
  idToGlobalName(String pSvr, Node nd) {
    if (null != nd && 0 != nd.id) {
      return new GlobalName(pSvr, formPath(nd), true);
    } else {
      return new GlobalName(pSvr, "/");
    }
  }

  /**
   * Builds the path by prepending one level at a time. Example for node b under a under the root:
   * b gives "/b", then a inserts '/' at 0 and "a" at 1, giving "/a/b". The root alone gives "/".
   * Ancestors are looked up with checkDeleted false, so deleted ancestors still name the path.
   */
  public synchronized String
  formPathString(Node nd) {
    StringBuffer path = new StringBuffer();

    do {
      path.insert(0, '/');
      if (0 != nd.id) {
        path.insert(1, nd.name);
      }
      if (0 != nd.parentId) {
        nd = get(nd.parentId, false);
      } else {
        nd = null;
      }
    } while (null != nd);
    
    return new String(path);
  }

  /**
   * Collects names from the node up toward the root, then reverses them, so /a/b gives ["a","b"]
   * and the root gives an empty array. An ancestor that get cannot find ends the walk early and
   * yields a shorter path.
   */
  public synchronized String[]
  formPath(Node nd) {
    Vector path = new Vector();

    do {
      if (0 != nd.id) {
        path.add(nd.name);
      }
      if (0 != nd.parentId) {
        nd = get(nd.parentId, false);
      } else {
        nd = null;
      }
    } while (null != nd);
    
    int n = path.size(); 
    String[] s = new String[n];
    for (int i=0; i<n; ++i) {
      s[i] = (String) path.elementAt(n-i-1);
    }
    return s;
  }

  /**
   * Matches from the last name of gn upward against nd and its ancestors using ==, so gn's names
   * must be the interned strings. Example: gn a/b and node b under a under the root. b matches at
   * i=1 and a at i=0; a's parent is the root and i is -1, so the result is true. Running out of
   * names before the root, or reaching the root with names left, gives false.
   */
  public boolean
  nodeHasNameOf(Node nd, GlobalName gn) {
    // compare name, parent name, etc. until we reach either
    // the root or all names of gn are used.

    int i = gn.depth()-1;

    do {
      // since name is interned, we allow optimized comparison ==
      if (nd.name == gn.nameAt(i--)) {
        // this level matches, check the next parent
        if (0 == nd.parentId) {
          // we're at the root: match only if all names were used
          return (0 > i);
        } else if (0 <= i) {
          nd = get(nd.parentId);
          if (null == nd) {
            return false;
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
    } while (true);
  }

  /**
   * Starting at the node with id parentId and following parentId links upward, returns true as
   * soon as a visited node's parentId equals childId.
   */
  public boolean
  isChildOf(int childId, int parentId) {
    Node nd = get(parentId);
    while (null != nd) {
      if (childId == nd.parentId) {
        return true;
      } else {
        nd = get(nd.parentId);
      }
    }
    return false;
  }

  /**
   * Compares childId with the parentId of the node with id parentId. That node must be cached and
   * not deleted, because the result of get is used directly.
   */
  public boolean
  isImmediateChildOf(int childId, int parentId) {
    return (childId == get(parentId).parentId);
  }

  /**
   * The marked flag is the visited set for the collect and isCached walks. Each walk clears it
   * first so that marks left by an earlier walk do not hide nodes.
   */
  private void
  unmarkAll() {
    for (int i=cnt-1; 0<=i; --i) {
      nodes[i].marked = false;
    }
  }

  // marks only new nodes which are locked
  private void
  markNewLocked() {
    // Pre-marks new locked nodes so that collectRefIds and the collectors it calls pass over them.
    for (int i=cnt-1; 0<=i; --i) {
      if (nodes[i].lastMod == 0 && nodes[i].locker != null) {
        nodes[i].marked = true;
      } else {
        nodes[i].marked = false;
      }
    }
  }

  /**
   * Lockers are compared by identity, so an equal string that is not interned counts as another
   * locker and throws. An unlocked node, or one held by the same locker object, passes.
   */
  public void
  checkOkToLock(Node nd, String locker)
    throws NodeLockedException {
    if (nd.locker != null && nd.locker != locker) {
      throw new NodeLockedException(nd.locker, new GlobalName(
        (String)null, formPath(nd), true));
    }
  }

  /**
   * return all children nodes of a dir.
   */
  public synchronized Iterator
  getChildNodes(Node nd, boolean recurse) {

    // A non-directory yields an empty iterator. For a directory, its children (recursively if
    // asked) are collected without following data references.
    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " getChildNodes on " + nd);
    }

    Vector children = new Vector();
    if (nd.isDir()) {
      unmarkAll();
      collectChildren(children, nd, recurse, false);
    }

    return children.iterator();
  }

  /**
   * Iterates over array and collects the children of dirs and the
   * nodes referenced by the data of objects (recursive or non-recursive).
   */
  public synchronized void
  fillRefNodeVector(Vector nodes, Node[] nds, boolean recurse, boolean resolveObjectRefs) {

    // The nodes parameter shadows the field of the same name. The input nodes themselves are not
    // added; only directory children and referenced nodes are.
    if (null == nds || nds.length < 1) {
      return;
    }

    // Clearing marks first lets collectChildren and collectDataRefs mark what they add. A node
    // reached from several inputs is then added once, and an input already collected is skipped.
    unmarkAll();

    for (int i=nds.length-1; 0<=i; --i) {

      Node nd = nds[i];

      if (nd.marked || nd.deleted) {
        continue;
      }

      if (nd.isDir()) {
        collectChildren(nodes, nd, recurse, resolveObjectRefs);
      } else {
        collectDataRefs(nodes, nd.data, recurse, resolveObjectRefs, true);
      }
    }
  }

  /**
   * Delegates with no changed list.
   */
  public synchronized Node[]
  collectNodeAndChildren(Node nd, boolean lockChildren, String locker,
			 boolean useLocker)
    throws NodeLockedException {
    return collectNodeAndChildren(nd, lockChildren, locker, null, useLocker);
  }


  /**
   * collect the node and all its children, recursing to full depth,
   * setting the locker on the collected nodes.
   *
   * Newly locked nodes are added to changed, if given.
   */
  public synchronized Node[]
  collectNodeAndChildren(Node nd, boolean lockChildren, String locker,
                         Vector changed, boolean useLocker)
    throws NodeLockedException
{

    // With lockChildren, the node is checked first, and NodeLockedException propagates before
    // anything is locked. Without it, the locker is set with no check.
    if (lockChildren) {
      if (null != locker) {
        locker = locker.intern();
      }
      checkOkToLock(nd, locker);
      // Positive ids are locked whatever useLocker says; negative ids are locked only when
      // useLocker is true.
      if (useLocker || nd.id > 0) {
        if (nd.locker == null && null != changed) {
          changed.add(nd);
        }
        if (null == nd.locker && null != locker) {
          // an existing locker, locking with another locker
          // shouldn't increment the lockCount
          lockCount++;
        }
        nd.locker = locker;
      }
    } else if (null != locker && (useLocker || nd.id > 0)) {
      if (nd.locker == null && null != changed) {
        changed.add(nd);
      }
      if (nd.locker == null) {
        lockCount++;
      }
      nd.locker = locker.intern();
    }

    // A non-directory returns just itself. A directory returns itself followed by all its
    // descendants in depth-first order.
    if (!nd.isDir()) {
      Node[] arr = new Node[1];
      arr[0] = nd;
      return arr;
    } 

    Vector v = new Vector();

    v.add(nd);
    lockChildren(v, nd, lockChildren, locker, changed, useLocker);

    int s = v.size();
    if (0 == s) {
      return null;
    }
    Node[] out = new Node[s];
    v.copyInto(out);
    return out;
  }


  /**
   * Returns null rather than an empty array when the parent is unknown or no child qualifies. With
   * getChangesOnly, only children with lastMod above 0 are kept, listed in reverse child-list
   * order.
   */
  public synchronized Node[]
  collectImmediateChildren(int parentId, boolean getChangesOnly) {
    Vector v = new Vector();
    int len = 0;
    Node nd = get(parentId);
    if (null != nd && nd.children != null) { 
      len = nd.children.length;
    }

    for (int i=len-1; 0<=i; --i) {
      if (null != nd.children[i] && 
          (!getChangesOnly || nd.children[i].lastMod > 0)) {
        v.add(nd.children[i]);
      }
    }

    if (0 == v.size()) {
      return null;
    }
    Node[] out = new Node[v.size()];
    v.copyInto(out);
    return out;
  }

  // collect the ancestors of the given nodes which are neither the root
  // nor among the given master nodes
  public synchronized Node[]
  collectMissingParents(int[] parIds, int[] masterIds) {
    // Each id in masterIds must resolve through get, because its node is marked without a null
    // check. Marks stop the walk both at master nodes and at ancestors already collected, so each
    // missing ancestor appears once. Example: parIds [c], with c under b under a under the root
    // and masterIds [a], gives [b].
    Vector family = new Vector();

    unmarkAll();
    for (int i=0; i<masterIds.length; ++i) {
      Node m = get(masterIds[i]);
      m.marked = true;
    }

    for (int i=0; i<parIds.length; ++i) {
      Node nd = get(parIds[i]);
      if (null == nd) {
        continue;
      }

      nd = get(nd.parentId);
      while (null != nd && nd.id != 0 && !nd.marked) {
        family.add(nd);
        nd.marked = true;
        nd = get(nd.parentId);
      }
    }

    Node[] out = new Node[family.size()];
    family.copyInto(out);
    return out;
  }

  /**
   * Unlocks and returns the nodes held by locker, compared by identity, and lowers lockCount for
   * each. The returned nodes are the cached objects themselves.
   */
  public synchronized Node[]
  getAndUnlockChangedNodes(String locker) {
    Vector changedNodes = new Vector();

    for (int i=cnt-1; 0<=i; --i) {
      Node nd = nodes[i];
      if (locker == nd.locker) {
        nd.locker = null;
        lockCount--;
        changedNodes.add(nd);
      }
    }
    Node[] ndsArr = new Node[changedNodes.size()];
    changedNodes.copyInto(ndsArr);
    return ndsArr;
  }

  /**
   * Unlike getAndUnlockChangedNodes, this returns clones and leaves the locks in place. A failed
   * clone adds a null entry.
   */
  public synchronized Node[]
  getChangedNodes(String chkLocker) {
    Vector changedNodes = new Vector();

    for (int i=cnt-1; 0<=i; --i) {
      Node nd = nodes[i];
      if (chkLocker == nd.locker) {
        Node changed = null;
        try {
          changed = (Node) nd.clone();
        } catch (CloneNotSupportedException x) {
        }
        changedNodes.add(changed);
      }
    }

    Node[] ndsArr = new Node[changedNodes.size()];
    changedNodes.copyInto(ndsArr);
    return ndsArr;
  }

  // INTERNAL
  synchronized Node[]
  getChangedNodes() {
    // Clones every node that has a non-empty locker, whichever locker it is. syncCache calls this
    // on the other cache.
    Vector changedNodes = new Vector();

    for (int i=cnt-1; 0<=i; --i) {
      Node nd = nodes[i];
      if (nd.locker != null && !nd.locker.equals("")) {
        Node changed = null;
        try {
          changed = (Node) nd.clone();
        } catch (CloneNotSupportedException x) {
        }
        changedNodes.add(changed);
      }
    }

    Node[] ndsArr = new Node[changedNodes.size()];
    changedNodes.copyInto(ndsArr);
    return ndsArr;
  }



  // This function iterates over the nodes in the passed in cache and
  // syncs the local cache nodes and global variables based on it.
  synchronized void
  syncCache(NodeCache cc)
  {
    // Makes this cache follow cc. cc's locked nodes are merged first, then both id-sorted arrays
    // are walked together. Nodes of ours missing from cc are removed, all of cc's nodes are merged
    // in as clones, and the global variables are synced last. A null cc clears this cache.
    if (cc == this) {
      return;
    }

    if (cc == null) {
      clear();
      return;
    }

    // first merge in the locked nodes of cc
    merge(cc.getChangedNodes(), true);

    Vector changedNodes = new Vector(); 
    
    int ccCnt = 0;
    int ourCnt = 0;
    Node nd = cc.nodes[ccCnt]; // cc Node
    Node nd2= nodes[ourCnt]; // our Node

    // Equal ids queue cc's clone only if cc's node is newer, otherwise cc's rules are copied. A
    // smaller cc id is new to us, and a smaller id of ours is gone from cc and is removed. remove
    // shifts our array left, so ourCnt already points at the next node and is not advanced.
    while (ccCnt<cc.cnt && ourCnt<cnt) {
      nd = cc.nodes[ccCnt];
      nd2= nodes[ourCnt];
      if (nd.id == nd2.id) {
        // changed
        if (nd.lastMod > nd2.lastMod)
	{
          try {
	    changedNodes.add(nd.clone());
	  } catch (CloneNotSupportedException x) {
          }
        } else {
          nd2.rules = nd.rules;
        }
        ++ccCnt;
        ++ourCnt;
      } else if (nd.id < nd2.id) {
        ++ccCnt;
        try {
	  changedNodes.add(nd.clone());
        } catch (CloneNotSupportedException x) {
        }
      } else { // nd.id > nd2.id
        remove(nd2.id);
      }
    }

    // add all nodes of cc

    ccCnt = 0;
    nd = cc.nodes[ccCnt]; // cc Node
    // After the walk, every node of cc is queued again, so the final merge sees cc's full
    // contents.
    while (ccCnt<cc.cnt) {
      try {
	changedNodes.add(cc.nodes[ccCnt].clone());
      } catch (CloneNotSupportedException x)
	{
	}
      ++ccCnt;
    }
      
    // remove our remaining nodes
    int last = cnt-1; 
    // Entries from ourCnt onward were never compared because cc ran out first. They are removed
    // from the end backward.
    while (last >= ourCnt) {
      remove(nodes[last].id);
      --last;
    }
    
    Node[] changedNodesArr = new Node[changedNodes.size()];
    changedNodes.copyInto(changedNodesArr);
    merge(changedNodesArr, true);
    
    // merge globals afterwards
    mergeGlobalVars(cc.globalVars);
  }

  /**
   * A null newVars drops this cache's variables. If this cache has none yet, it gets a copy built
   * by the GlobalVarArray constructor; otherwise the two lists are walked in step.
   */
  private void
  mergeGlobalVars(GlobalVarArray newVars) {
    if (null == newVars) {
      globalVars = null;
    } else if (null == globalVars) {
      globalVars = new GlobalVarArray(newVars);
    } else {
      // variables to be added at the end
      ArrayList removedGSVs = new ArrayList();

      GlobalVar newVar;
      GlobalVar oldVar;
      String newName;
      String oldName;
      int nIdx = 0;
      newVar = newVars.getNth(nIdx);
      if (null != newVar) {
        newName = newVar.getName().intern();
      } else {
        newName = null;
      }
      int oIdx = 0;
      oldVar = globalVars.getNth(oIdx);
      if (null != oldVar) {
        oldName = oldVar.getName().intern();
      } else {
        oldName = null;
      }
      // Merge walk over two name-sorted variable lists, comparing by identity after interning.
      // This cache's variable takes newVar's value where they differ. Names only in this cache are dropped,
      // and names only in newVars are added as clones afterwards.
      while (null != newVar && null != oldVar) {
        if (newName == oldName) {
          // name match: take over the value where it differs
          if (newVar.getValue() != oldVar.getValue()) {
            oldVar.setValue(newVar);
          }
          ++nIdx;
          newVar = newVars.getNth(nIdx);
          if (null != newVar) {
            newName = newVar.getName().intern();
          }
          ++oIdx;
          oldVar = globalVars.getNth(oIdx);
          if (null != oldVar) {
            oldName = oldVar.getName().intern();
          }
        } else if (newName.compareTo(oldName) < 0) {
          // remove from this cache
          globalVars.remove(oIdx);
          oldVar = globalVars.getNth(oIdx);
          if (null != oldVar) {
            oldName = oldVar.getName().intern();
          }
        } else {
          // add
          removedGSVs.add(newVar);
          ++nIdx;
          newVar = newVars.getNth(nIdx);
          if (null != newVar) {
            newName = newVar.getName().intern();
          }
        }
      }

      // After the walk, the remaining new variables are queued for adding, and the remaining old
      // ones are removed from the end down to oIdx.
      if (null != newVar) {
        // new names, only in other
        while (null != newVar) {
          removedGSVs.add(newVar);
          ++nIdx;
          newVar = newVars.getNth(nIdx);
        }
      } else if (null != oldVar) {
        // names only exist in this cache
        for (int i = globalVars.cnt-1; i >= oIdx; --i) {
          globalVars.remove(i);
        }
      }

      // now add clones of the collected variables
      try {
        // Queued variables are added as clones, so this cache does not share GlobalVar objects
        // with newVars. A failed clone ends the loop, and the variables after it are not added.
        for (Iterator it = removedGSVs.listIterator(); it.hasNext(); )
        {
          GlobalVar gv = (GlobalVar) it.next();
          globalVars.put((GlobalVar) gv.clone(),true);
        }
      } catch (CloneNotSupportedException x) {
      }
    }
  }

  /**
   * Gathers locker's pending changes, starting from the commit data of the global variables: new
   * nodes (lastMod 0), modified nodes and the ids of deleted nodes. Counting first sizes the
   * arrays exactly, and an array stays unset when its count is 0.
   */
  public synchronized CommitData
  getCommitData(String locker) {
    CommitData out = null;
    int added = 0;
    int changed = 0;
    int delted = 0;

    if (null != locker) {
      locker = locker.intern();
    }

    if (null != globalVars) {
      out = globalVars.getCommitData(locker);
    }

    if (null == out) {
      out = new CommitData(locker);
    }

    // first pass: count deleted/added/changed
    for (int i=cnt-1; 0<=i; --i) {
      Node nd = nodes[i];
      // A deleted node is counted whatever its locker, and it is not also counted as added or
      // modified.
      if (nd.deleted) {
        ++delted;
      } else if (locker == nd.locker) {
        if (0 == nd.lastMod) {
          ++added;
        } else {
          ++changed;
        }
      }
    }

    if (0 < added) {
      out.added = new Node[added];
    }
    if (0 < changed) {
      out.modified = new Node[changed];
    }
    if (0 < delted) { 
      out.deleted = new int[delted];
    }

    changed = 0;
    added = 0;
    delted = 0;
    
    // Negative ids are emitted from zero-1 down to 0, then non-negative ids upward. Example: ids
    // [-3,-1,4,7] with zero 2 come out in the order -1, -3, 4, 7.
    for (int i=zero-1; 0<=i; --i) {
      Node nd = nodes[i];
      if (nd.deleted) {
        out.deleted[delted++] = nd.id;
      } else if (locker == nd.locker) {
        // lockers are interned, so identity comparison suffices
        if (0 == nd.lastMod) {
          out.added[added++] = nd;
        } else {
          out.modified[changed++] = nd;
        }
      }
    }
    for (int i=zero; i<cnt; ++i) {
      Node nd = nodes[i];
      if (nd.deleted) {
        out.deleted[delted++] = nd.id;
      } else if (locker == nd.locker) {
        if (0 == nd.lastMod) {
          out.added[added++] = nd;
        } else {
          out.modified[changed++] = nd;
        }
      }
    }

    return out;
  }

  // includes all valid nodes which have been committed before and the
  // global variables
  public synchronized CommitData
  getCurrentPersistentCommitData(String locker) {
    // Lists as added every valid node whose lastMod is not 0, in the same negative-then-positive
    // order as getCommitData. modVars come from a clone of globalVars.removeNew().
    CommitData out = null;
    int added = 0;

    if (null != locker) {
      locker = locker.intern();
    }

    
    if (null == out) {
      out = new CommitData(locker);
    }

    if (null != globalVars) {
	out.modVars = ((GlobalVarArray)globalVars.removeNew().clone()).getArray();
    }

    // first pass: count
    for (int i=cnt-1; 0<=i; --i) {
      Node nd = nodes[i];

      // The counting pass sizes out.added, which stays null when no node qualifies.
      if (nd.valid && nd.lastMod != 0) ++added;
    }

    if (0 < added) {
      out.added = new Node[added];
    }

    added = 0;

    for (int i=zero-1; 0<=i; --i) {
      Node nd = nodes[i];

      if (nd.valid && nd.lastMod != 0) {
	Node newNode = null;
	try {
	  newNode = (Node)nd.clone();
	} catch (CloneNotSupportedException cce) {
	    newNode = nd;
	    RepoLog.verbose("Cloning node for synchonizing commit data has failed.");
	}
        out.added[added++] = nd;
      } 
    }

    for (int i=zero; i<cnt; ++i) {
      Node nd = nodes[i];
      
      if (nd.valid && nd.lastMod != 0) {
	Node newNode = null;
	try {
	  newNode = (Node)nd.clone();
	} catch (CloneNotSupportedException cce) {
	    newNode = nd;
	    RepoLog.verbose("Cloning node for synchonizing commit data has failed.");
	}
        out.added[added++] = nd;
      } 
    }

    return out;
  }

  /**
   * Determine if a cache has the given nodes (does not contact the server).
   */
  public synchronized boolean
  isCached(Node[] checkNodes, boolean recurse, boolean resolveObjectRefs, boolean withData) {

    // Answers from local state only. Without recursion, reference chasing or data, it just checks
    // that get returns the very same Node object for each id, which also fails for deleted nodes.
    // Otherwise marks are cleared (on the given nodes only in the non-recursive case, on the whole
    // cache otherwise), and each node is checked by isNodeCached.
    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " isCached check of "
        + checkNodes.length + " nodes"
        + ", recurse " + recurse + ", chaseRefs " + resolveObjectRefs
        + ", withData " + withData);
    }

    // resolving references needs the data
    withData = withData | resolveObjectRefs;

    if (!recurse && !resolveObjectRefs) {
      if (!withData) {
        // optimization: can just check cache Node array
        for (int i=checkNodes.length-1; 0<=i; --i) {
          if (checkNodes[i] != get(checkNodes[i].id)) {
            return false;
          }
        }
        return true;
      }
      for (int i=checkNodes.length-1; 0<=i; --i) {
        checkNodes[i].marked = false;
      }
    } else {
      unmarkAll();
    }
    
    for (int j=checkNodes.length-1; 0<=j; --j) {
      if (!isNodeCached(checkNodes[j], recurse, resolveObjectRefs,
		   withData)) {
        return false;
      }
    }

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " isCached check complete");
    }

    return true;
  }

  /**
   * Collect the ids of the given nodes and of the nodes they reference
   * (does not contact the server).
   */
  public synchronized int[]
  collectRefIds(int[] checkIds, boolean recurse, boolean resolveObjectRefs)
    throws RepoException {

    // Returns the ids of the given nodes plus, as asked, their descendants and the nodes their
    // data references, in collection order. It returns null when nothing is collected. Id 0 stands
    // for the root and only adds its children when recurse is set. An id not found throws
    // NodeNotFoundException, and new locked nodes are left out.
    Vector nodes = new Vector();

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + ".collectRefIds("
        + "ids[" + checkIds.length + "], "
        + recurse + ", "
        + resolveObjectRefs);
    }

    markNewLocked();

    for (int j=checkIds.length-1; 0<=j; --j) {
      if (0 == checkIds[j]) {
        if (recurse) {
          if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
            mNodeCacheTrace.trace(this + " recursing on root");
          }
          collectChildren(nodes, (Node)null, recurse, resolveObjectRefs);
        }
        continue;
      }
      Node nd = get(checkIds[j]);
      if (null == nd) {
        throw new NodeNotFoundException(null);
      }
      // The marked flag covers ids repeated in checkIds and nodes already reached through an
      // earlier collection.
      if (nd.marked || (nd.lastMod == 0 && nd.locker != null)) {
        // newly made, left alone
        continue;
      }
      nd.marked = true;
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheTrace.trace(this + " adding array member " + nd);
      }
      nodes.add(nd);
      if (recurse && nd.isDir()) {
        if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
          mNodeCacheTrace.trace(this + " recursing on dir");
        }
        collectChildren(nodes, nd, recurse, resolveObjectRefs);
      }
      if (resolveObjectRefs && !nd.isDir()) {
        if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
          mNodeCacheTrace.trace(this + " chasing obj links");
        }
        collectDataRefs(nodes, nd.data, recurse, resolveObjectRefs, false);
      }
    }

    int n = nodes.size();
    if (0 == n) {
      return null;
    }

    Node nds[] = new Node[n];
    nodes.copyInto(nds);
    int[] out = new int[n];
    for (int i=n-1; 0<=i; --i) {
      out[i] = nds[i].id;
    }

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " collectRefIds check complete");
    }

    return out;
  }

  /**
   * Locks the node with targetId, or with recurse the node and its whole subtree through
   * collectNodeAndChildren. Without recurse, a lock held by another locker throws. A node already
   * locked keeps its locker and lockCount is unchanged, but it is still added to changed when it
   * qualifies.
   */
  public synchronized Node[]
  lockNode(int targetId, Vector changed, boolean recurse, String locker,
	   boolean useLocker)
    throws RepoException {

    Node nd = null;
    Node[] nds = null;
    if (null != locker) {
      locker = locker.intern();
    }
    if (null == (nd = get(targetId))) {
      throw new NodeNotFoundException(null);
    }

    if (!recurse) {
      checkOkToLock(nd, locker);
      // Negative ids are locked only when useLocker is set.
      if ((useLocker || targetId > 0) && null == nd.locker) {
	nd.locker = locker;
	++lockCount;
      }
      nds = new Node[1];
      nds[0] = nd;
      if (null != changed && (useLocker || targetId > 0)) {
	changed.add(nd);
      }
    } else {
      nds = collectNodeAndChildren(nd, true, locker, changed, useLocker);
    }

    return nds;
  }
  
  /**
   * Clears the locker of each node in nds, lowering lockCount only for nodes that were locked.
   */
  void
  unlockNodes(Vector nds) {
    for (Object o : nds) {
      Node n = (Node) o;
      if (null != n.locker) {
        lockCount--;
      }
      n.locker = null;
    }
  }

  /**
   * Only nodes held by this exact interned locker are touched, and noMaster leaves those with
   * positive ids locked. A null locker does nothing.
   */
  public synchronized void
  unlockNodes(String locker, boolean noMaster) {
    
    if (null == locker) {
      return;
    }

    locker = locker.intern();

    for (int i=cnt-1; 0<=i; --i) {
      Node nd = nodes[i];
      if (locker != nd.locker) {
        continue;
      } else if (noMaster && nd.id > 0) {
	continue;
      }
      nd.locker = null;
      lockCount--;
    }
  }

  // removes new nodes locked by the given locker
  public synchronized void
  removeNewLocked(String locker) {
    // Iterates backward because removeAt shifts the tail left. locker is compared by identity
    // without interning here, so callers pass the interned string.
    for (int i=cnt-1; 0<=i; --i) {
      Node nd = nodes[i];
      if (0 == nd.lastMod && nd.locker == locker) {

        Node p = get(nd.parentId);

        if (0 == nd.parentId) {
          p = top;
        }

        if (null != p) {
	  p.removeChild(nd);
        }

        removeAt(i);
      }
    }
  }

  /**
   * Clears the deleted flag on all cached nodes; locks and lastMod are untouched.
   */
  public synchronized void
  undelete() {
    for (int i=cnt-1; 0<=i; --i) {
      nodes[i].deleted = false;
    }
  }

  /**
   * Relies on ascending order: returns the smallest negative id, or 0 when the cache is empty or
   * holds no negative ids.
   */
  public int
  minNodeId() {
    if (0 == cnt) {
      return 0;
    } else if (nodes[0].id > 0) {
      return 0;
    } else {
      return nodes[0].id;
    }
  }

  /**
   * Returns the largest id when it is positive, or 0 when the cache is empty or holds only
   * negative ids.
   */
  public int
  maxNodeId() {
    if (0 == cnt) {
     return 0; 
    } else if (nodes[cnt-1].id < 0) {
      return 0;
    } else {
      return nodes[cnt-1].id;
    }
  }

  public int
  size() {
    return cnt;
  }


  /**
   * Index into the id-sorted array, with negative ids first. Valid indexes run from 0 to size()-1.
   */
  public Node
  getByIndex(int idx) {
    return nodes[idx];
  }

  /**
   * Empty only when there are no nodes and globalVars is null; an empty but non-null variable
   * array still counts as content.
   */
  public boolean
  isEmpty() {
    return (0 == cnt && globalVars == null);
  }

  // User level list methods
  public void
  list() {
    list(new PrintWriter(System.out, true), false);
  }
  
  public void
  list(boolean verbose) {
    list(new PrintWriter(System.out, true), verbose);
  }

  public void
  list(String locker, boolean verbose) {
    list(new PrintWriter(System.out, true), locker, verbose);
  }

  public void
  list(PrintStream out, boolean verbose) {
    list(new PrintWriter(out, true), verbose);
  }

  public void
  list(PrintStream out, String locker, boolean verbose) {
    list(new PrintWriter(out, true), locker, verbose);
  }

  public void
  list(PrintWriter pw, boolean verbose) {
    list(pw, "", verbose);
  }

  /**
   * Nodes are described and then sorted with StrComp, which reverses string order. Global
   * variables are printed from the end of their array.
   */
  public synchronized void
  list(PrintWriter pw, String prefix, boolean verbose) {
    if (0 == cnt) {
      pw.println(prefix + "-- empty nodes --");
    } else {
      String[] n = new String[cnt];

      for (int i=cnt-1; 0<=i; --i) {
        n[i] = describeNode(nodes[i], verbose);
      }

      Arrays.sort(n, new StrComp());

      for (int i=0; i<cnt; ++i) {
	pw.println(prefix + n[i]);
      }
    }
    GlobalVarArray gva = globalVars;
    if (null == gva) {
      pw.println(prefix + "-- empty GSVs --");
    } else {
      int gvCnt = gva.getCount();
      if (gvCnt == 0) {
        pw.println(prefix + "-- empty GSVs --");
      } else {
        GlobalVar[] gvArr = gva.getArray();
        for (int j=gvCnt-1; 0<=j; --j) {
          pw.println(prefix + gvArr[j].toString());
        }
      }
    }
  }

  /**
   * Prints to standard output only the nodes and global variables whose locker is this exact
   * String object.
   */
  public void
  listChanges(String locker, boolean verbose) {

    for (int i=0; i<cnt; ++i) {
      Node nd = nodes[i];
      if (locker == nd.locker) {
        System.out.println(describeNode(nd, verbose));
      }
    }
    GlobalVarArray gva = globalVars;
    if (null != gva) {
      int gvCnt = gva.getCount();
      GlobalVar[] gvArr = gva.getArray();
      for (int j=gvCnt-1; 0<=j; --j) {
        GlobalVar gsv = gvArr[j];
        if (locker == gsv.getLocker()) {
          System.out.println(gsv.toString());
        }
      }
    }
  }

  /**
   * Negates compareTo, which gives descending string order.
   */
  class StrComp
    implements Comparator {
    @Override
    public int
    compare(Object a, Object b) {
      return -(((String) a).compareTo((String) b));
    }
  }

  /**
   * Updates the references in the data of all nodes with a non-negative
   * id using the given table.
   */
  public synchronized void
  updateReferencingNodes(Hashtable ht) {
    // Rewrites references through Data.updateReference, but only in nodes from zero upward; nodes
    // with negative ids keep their references. A null or empty table does nothing.
    if (null == nodes || null == ht || ht.isEmpty()) {
     return; 
    }
    for (int i = zero ; i < cnt ; ++i) {
      Node nd = nodes[i];
      if (null != nd.data) {
        nd.data.updateReference(ht);
      }
    }
  }

  /**
   * Frees the data of unlocked nodes only, so locked nodes keep theirs. Any exception stops the
   * loop and is only traced.
   */
  public void
  flushUnlockedData() {
    try {
      if (nodes == null) {
	return;
      }

      for (int i = 0 ; i < cnt ; ++i) {
        Node nd = nodes[i];
        // if locked, leave it alone
        if (nd != null && nd.locker == null) {
          nd.data = null;
        }
      }
    } catch (Exception x) {
      if (mNodeCacheTrace.on) {
        mNodeCacheTrace.trace("In flushUnloced, ERROR:" + x.getMessage());
      }
    }
  }

  /**
   * Sums Data.size() over nodes with non-negative ids that still hold data; nodes with negative
   * ids are not counted.
   */
  synchronized int
  getSizeOfInstance() {
    int currSize = 0;
    Data d;
    
    
    for (int i=zero; i<cnt; ++i) {
      d = nodes[i].data;
      if (d != null) {
        currSize += d.size();
      }
    }
    return currSize;
  }
  
  /**
   * Returns the running counter kept by the lock and unlock methods, without scanning.
   */
  int
  countLockedNodes() {
    return lockCount;
  }

  /**
   * Recounts locked nodes by scanning, independently of lockCount.
   */
  int
  countLockedNodesExplicit() {
    int nLocked = 0;
    for (int i=cnt-1; 0<=i; --i) {
      if (null != nodes[i] && nodes[i].locker != null) {
	++nLocked;
      }
    }
    return nLocked;
  }

  /**
   * Each row holds the path string at [0] and the locker at [1], in ascending id order. The row
   * count comes from the explicit recount.
   */
  synchronized String[][]
  getListOfLockedNodes() {
    int nLocked = countLockedNodesExplicit();
    String [][] ret = new String[nLocked][2];
    int ind = 0;
    for (int i = 0; i < cnt; i++) {
      if (nodes[i].locker != null) {
	ret[ind][1] = nodes[i].locker;
	ret[ind][0] = formPathString(nodes[i]);
	ind++;
      }
    }
    return ret;
  }

  // binary search for the index of the node with the given id;
  // negative ids are searched below zero, positive ones from zero on.
  // Returns -1 if not found.
  private int
  findIndex(int id)
  {
    // Positive ids are searched in [zero, cnt-1] and the others in [0, zero-1]. Both ends are
    // checked first, which also rejects ids outside the range, then the open interval is halved.
    // Example: ids [-5,-2,3,8,12] with zero 2 and id 8: i=2, j=4, neither end matches, and m=3
    // hits.
    if (0 == cnt) {
      return -1;
    } else if (id > 0 && nodes[cnt-1].isDir()) {
      return -1;
    } else {
      int i = 0;
      int j = cnt-1;
      if (0 < id) {
        i = zero;
      } else {
        j = zero-1;
      }
      if (id == nodes[i].id) {
        return i;
      } else if (id < nodes[i].id) {
        // no mem is less
        return -1;
      } else if (id == nodes[j].id) {
        return j;
      } else if (id > nodes[j].id) {
        // no mem is more
        return -1;
      } else {
        // binsearch it
        while (1 < j-i) {
          int m = (i+j)/2;
          if (nodes[m].id == id) {
            return m;
          } else if (nodes[m].id < id) {
            i = m;
          } else {
            j = m;
          }
        }
        return -1;
      }
    }
  }

  /**
   * Unlinks the node from its parent's child list, marks it invalid, forgets it as last hit and
   * lowers lockCount if it was locked. It then closes the gap by shifting later entries left.
   * Removing an index below zero also moves zero down by one.
   */
  private synchronized void
  removeAt(int idx)
  {
    // don't use remove() here: will cause a loop!
    Node parent = get(nodes[idx].parentId);
    if (0 == nodes[idx].parentId) {
      parent = top;
    }
    if (null != parent) {
      parent.removeChild(nodes[idx]);
    }

    // update the cache
    nodes[idx].valid = false;
    if (nodes[idx].id == lastId) {
      lastId = 0;
    }

    if (nodes[idx].locker != null) {
      --lockCount;
    }
    nodes[idx] = null;
    if (idx < zero) {
      --zero;
    }
    --cnt;
    for (int i=idx; i<cnt; ++i) {
      nodes[i] = nodes[i+1];
    }
  }

  // recompute the index of the first non-negative id
  private void 
  updateZero() {

    // Finds the first index whose id is not negative. Example for ids [-5,-2,3,8]: i=0, zero=3;
    // m=1 (-2) sets i=1; m=2 (3) sets zero=2; the loop stops with zero 2. All negative ids give
    // cnt, and an empty cache or a first id above 0 gives 0.
    if (0 < cnt && 0 >= nodes[0].id) {
      if (0 > nodes[cnt-1].id) {
        zero = cnt;
      } else {
        int i = 0;
        zero=cnt-1;

        // binsearch
        while (1 < zero-i) {
          int m = (zero+i)/2;
          if (nodes[m].id < 0) {
            i = m;
          } else {
            zero = m;
          }
        }
        if (0 > nodes[zero].id) {
          ++zero;
        }
      }
    } else {
      zero = 0;
    }
  }

  /**
   * Sorts the occupied range by id and then recomputes zero. Entries appended out of order must be
   * sorted this way before findIndex can be used.
   */
  public void sort()
  {
    sortRange(0, cnt - 1);
    updateZero();
  }
  
  // quicksort of nodes[p..r] by id
  private void sortRange( int p, int r ) {
    // Hoare-style partition around the id of the middle element. After the scan, [p, j] holds ids
    // not above the pivot and [i, r] holds ids not below it, and both sides are sorted
    // recursively.
    if (r <= p) {
      return;
    } 
    int i = p;
    int j = r;
    int pivot = nodes[(i+j)/2].id;

    while (i <= j) {
      while (i<r && (pivot > nodes[i].id)) {
        ++i;
      }
      while (p<j && (pivot < nodes[j].id)) {
        --j;
      }
      if (i <= j) {
        Node tmp = nodes[i];
        nodes[i] = nodes[j];
        nodes[j] = tmp;
        ++i;
        --j;
      }
    }
    if (i < r) {
      sortRange(i, r);
    }
    if (p < j) {
      sortRange(p, j);
    }
  }

  /**
   * One-line summary: directory or object, ids when verbose, the global name with a null server,
   * label, locker, lastMod and, for objects, the data.
   */
  private String
  describeNode(Node nd, boolean verbose) {
    if (null == nd) {
      return "null";
    }
    StringBuffer nm = new StringBuffer();
    nm.append(nd.isDir()?"Dir{":"Obj{");
    if (verbose) {
      nm.append("id=");
      nm.append(nd.id);
      nm.append(" parent=");
      nm.append(nd.parentId);
    }
    nm.append(" name=");
    nm.append(idToGlobalName(null, nd));
    nm.append(" label=");
    nm.append(nd.name);
    nm.append(" lock=");
    nm.append(nd.locker);
    nm.append(" lastMod=");
    Node.putTimeInBuf(nd.lastMod, nm);
    if (!nd.isDir()) {
      nm.append(" data=");
      nm.append(nd.data);
    }
    nm.append('}');
    return new String(nm);
  }

  // orders negative ids descending, followed by positive ids
  public static class NodeIdComparator
    implements Comparator {
    public NodeIdComparator() { }
    /**
     * Equal ids compare as 0, and a positive first id sorts after the other; otherwise a positive
     * second id sorts after the first. Two non-positive ids sort larger first, so -1 comes before
     * -3.
     */
    @Override
    public int compare (Object a, Object b) {
      Node nds[] = {(Node) a, (Node) b};
      if (nds[0].id == nds[1].id) {
        return 0;
      }
      if (nds[0].id > 0) {
        return 1;
      }
      if (nds[1].id > 0) {
        return -1;
      }
      if (nds[0].id > nds[1].id) {
        return -1;
      }
      return 1;
    }
  }

  /**
   * Adds each unmarked, non-deleted node referenced by d, marking it, and looks inside nested
   * data. A referenced directory adds its children when recurse is set. A referenced object has
   * its own data followed when resolveObjectRefs is set, or for one level when isRoot is set,
   * since the nested call passes isRoot false.
   */
  private void
  collectDataRefs(Vector v, Data d, 
                  boolean recurse, boolean resolveObjectRefs, 
                  boolean isRoot) { 

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " fillRefNodeVector on data"
        + ", recurse " + recurse + ", chaseRefs " + resolveObjectRefs
        + ", first " + isRoot);
    }
    if (null == d) {
      // no data so nothing to do
      return;
    }

    // Entries with null values are skipped, and references that get cannot resolve add nothing.
    for (int i=d.cnt-1; 0<=i; --i) {
      if (null == d.entries[i].getValue()) {
        continue;
      }
      if (d.entries[i] instanceof IntPair) {
        Node nd = get(((IntPair)d.entries[i]).value);
        if (null != nd && !nd.marked && !nd.deleted) {
          if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
            mNodeCacheRefIDsTrace.trace(this + " adding node " + nd);
          }
          v.add(nd);
          nd.marked = true;
          if (recurse && nd.isDir()) {
            if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
              mNodeCacheTrace.trace(this + " recursing on dir");
            }
            collectChildren(v, nd, recurse, resolveObjectRefs);
          } else if ((resolveObjectRefs || isRoot) && !nd.isDir()) {
            if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
              mNodeCacheTrace.trace(this + " chasing obj links");
            }
            collectDataRefs(v, nd.data, recurse, resolveObjectRefs, false);
          }
        }
      } else if (d.entries[i] instanceof DataPair) {
        if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
          mNodeCacheTrace.trace(this + " chasing nested assoc obj links");
        }
        collectDataRefs(v, ((DataPair)d.entries[i]).value, 
                        recurse, resolveObjectRefs, isRoot);
      }
    }
  }

  /**
   * A null start means the root, or nothing when top is null. Children are visited in reverse
   * child-list order, and each unmarked, non-deleted child is added and marked before the walk
   * descends into directories or follows object data.
   */
  private void
  collectChildren(Vector nodes, Node start, boolean recurse, 
                  boolean chaseRefs) {
    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " fillRefNodeVector of " + start
        + ", recurse " + recurse + ", chaseRefs " + chaseRefs);
    }

    if (null == start) {
      if (null == top) {
        return;
      } else {
        start = top;
      }
    }

    int len = 0;
    if (null != start.children) {
      len = start.children.length;
    }
    for (int i=len-1; 0<=i; --i) {
      if (null != start.children[i]) {
        Node nd = start.children[i];
        if (nd.marked || nd.deleted) {
          continue;
        }
        if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
          mNodeCacheRefIDsTrace.trace(this + " adding child " + nd);
        }
        nodes.add(nd);
        nd.marked = true;
        if (recurse && nd.isDir()) {
          if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
            mNodeCacheTrace.trace(this + " recursing on dir");
          }
          collectChildren(nodes, nd, recurse, chaseRefs);
        } else if (chaseRefs && !nd.isDir()) {
          if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
            mNodeCacheTrace.trace(this + " chasing obj links");
          }
          collectDataRefs(nodes, nd.data, recurse, chaseRefs, false);
        }
      }
    }
  }

  private boolean
  isNodeCached(Node nd, boolean recurse, boolean resolveObjectRefs,
	       boolean withData) {

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " isCached of " + nd
        + ", withData " + withData
        + ", recurse " + recurse + ", chaseRefs "
        + resolveObjectRefs);
    }

    // ignore marked nodes, they should have already been
    // verified.
    if (nd.marked) {
      return true;
    }

    // Marking before the checks lets cycles among references and subtrees already verified return
    // true at once.
    nd.marked = true;

    boolean isDir = nd.isDir();

    // With withData, an object without data fails; directories never need data.
    if (withData && !isDir && null == nd.data) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheRefIDsTrace.trace(this + " node data not cached, returning false");
      }
      return false;
    }

    if (resolveObjectRefs && !isDir) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheRefIDsTrace.trace(this + " recursing on my data");
      }
      if (!isDataCached(nd.data, withData)) {
        return false;
      }
    }

    // Children are checked to full depth with the same flags, and the first failing child fails
    // the whole check.
    if (recurse && isDir) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheRefIDsTrace.trace(this + " recursing on my children");
      }
      int len = 0;
      if (null != nd.children) {
        len = nd.children.length;
      }
      for (int i=len-1; 0<=i; --i) {
        if (null != nd.children[i]) {
          Node c = nd.children[i];
          if (!isNodeCached(c, recurse, resolveObjectRefs, withData)) {
            return false;
          }
        }
      }
    }

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " isCached returns true");
    }

    return true;
  }

  /**
   * Referenced nodes are checked without recursion but with reference chasing. A reference whose
   * node get cannot find is passed over and does not fail the check.
   */
  private boolean
  isDataCached(Data d, boolean withData) {

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " isCached of node data "
        + ", withData " + withData
      );
    }

    if (null == d) {
      if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
        mNodeCacheRefIDsTrace.trace(this + " node data not cached, returning false");
      }
      return false;
    }

    for (int i=d.cnt-1; 0<=i; --i) {
      if (null == d.entries[i].getValue()) {
        continue;
      }
      if (d.entries[i] instanceof IntPair) {
        Node c = get(((IntPair)d.entries[i]).value);
        if (null != c) {
          if (isNodeCached(c, false, true, withData)) {
	      continue;
          }
	  return false;
        }
      } else if (d.entries[i] instanceof DataPair) {
        if (isDataCached(((DataPair)d.entries[i]).value, withData)) {
	    continue;
        }
	return false;
      }
    }

    if (mNodeCacheRefIDsTrace.on && mNodeCacheTrace.on) {
      mNodeCacheRefIDsTrace.trace(this + " isCached returns true");
    }

    return true;
  }

  private void
  lockChildrenById(Vector ret, int id, 
		   boolean lockChildren, String locker, Vector changed,
		   boolean useLocker)
    throws NodeLockedException {
    Node nd = get(id);
    int len = 0;
    if (null != nd && nd.children != null) {
      len = nd.children.length;
    }

    for (int i=len-1; 0<=i; --i) {
      if (null == nd.children[i]) {
        continue;
      }

      if (lockChildren) {
        checkOkToLock(nd.children[i], locker);
        if (useLocker || nd.children[i].id > 0) {
          if (null == nd.children[i].locker && null != changed) {
            changed.add(nd.children[i]);
          }
          if (null == nd.children[i].locker && null != locker) {
            ++lockCount;
          }
          nd.children[i].locker = locker;
        }
      } else if (null != locker && (useLocker || nd.children[i].id > 0)) {
        if (null != changed && null != changed) {
          changed.add(nd.children[i]);
        }
        if (null == nd.children[i].locker) {
          ++lockCount;
        }
        nd.children[i].locker = locker;
      }
      ret.add(nd.children[i]);
      if (nd.children[i].isDir()) {
	lockChildren(ret, nd.children[i], lockChildren, locker, changed,
		     useLocker);
      }
    }
  }
  
  /**
   * Applies the locking rules of collectNodeAndChildren to every descendant of nd, adding each to
   * ret before descending. With lockChildren, NodeLockedException can be thrown partway, after
   * earlier descendants have already been locked.
   */
  private void
  lockChildren(Vector ret, Node nd, boolean lockChildren,
	       String locker, Vector changed, boolean useLocker)
    throws NodeLockedException {
    int len = 0;
    if (null != nd && nd.children != null) {
      len = nd.children.length;
    }

    for (int i=len-1; 0<=i; --i) {
      if (null == nd.children[i]) {
        continue;
      }

      if (lockChildren) {
        checkOkToLock(nd.children[i], locker);
        if (useLocker || nd.children[i].id > 0) {
          if (nd.children[i].locker == null && null != changed) {
            changed.add(nd.children[i]);
          }
          if (null == nd.children[i].locker && null != locker) {
            ++lockCount;
          }
          nd.children[i].locker = locker;
        }
      } else if (null != locker && (useLocker || nd.children[i].id > 0)) {
        if (null != changed) {
          changed.add(nd.children[i]);
        }
        if (null == nd.children[i].locker) {
          ++lockCount;
        }
        nd.children[i].locker = locker;
      }
      ret.add(nd.children[i]);
      if (nd.children[i].isDir()) {
        lockChildren(ret, nd.children[i], lockChildren, locker, changed,
		     useLocker);
      }
    }
  }

  // static data
  static RepoTraceType mNodeCacheTrace = new RepoTraceType("NodeCache");
  static { RepoTrace.register(mNodeCacheTrace); }

  /**
   * Detailed traces in this class print only when both NodeCache and NodeCacheRefIDs tracing are
   * on. Each trace type is registered once, when the class loads.
   */
  static RepoTraceType mNodeCacheRefIDsTrace = new RepoTraceType("NodeCacheRefIDs");
  static { RepoTrace.register(mNodeCacheRefIDsTrace); }

  /**
   * Initial capacity of the node array and the step by which it grows.
   */
  static final int ARRAY_INC = 1024;

  // the array which holds the nodes sorted by id. first entries are negative
  Node[] nodes;

  // the last node found by id
  Node lastNode;

  /**
   * Decodes %XX escapes, where XX is two hex digits, and copies other characters unchanged, so
   * "a%2Fb" becomes "a/b". A % not followed by two hex digits throws IllegalArgumentException.
   */
  protected String decodePctAndSlash(String pValue) {
    if (null == pValue) {
      return null;
    }
    StringBuffer out = new StringBuffer();
    int len = pValue.length();
    for (int i = 0; i < len; ++i) {
      char ch = pValue.charAt(i);
      switch (ch) {
      case '%':
        try {
          int hex = Integer.parseInt(pValue.substring(i+1,i+3), 16);
          out.append((char)hex);
          i += 2;
        } catch (NumberFormatException x) {
          throw new IllegalArgumentException("Can not decode escaped character " + pValue.substring(i,i+3));
        } catch (IndexOutOfBoundsException x) {
          throw new IllegalArgumentException("Can not decode escaped chracter");
        }
        break;
      default:
        out.append(ch);
        break;
      }
    }
    return out.toString();
  }

  // for speed, the id of the last hit.
  int lastId = 0;

  // the number of occupied entries in the array
  int cnt;

  // the index of the first node with a non-negative id
  int zero;
  /**
   * Count of cached nodes with a non-null locker, maintained by hand; countLockedNodesExplicit
   * recounts the same quantity.
   */
  int lockCount = 0;

} // class NodeCache
