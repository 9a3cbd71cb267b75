package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.VariableNotFoundException;

import java.util.ArrayList;

/**
 * Base of the repository node caches. Holds the global, client and
 * deployment variables that are used for variable substitution.
 **/
public abstract class BasicNodeCache
        implements Cloneable
{

    /**
     * Return the top node of the cache.
     **/
    public synchronized Node getTop()
    {
	return top;
    }

    /**
     * Set the top node of the cache.
     **/
    public synchronized void setTop(Node top)
    {
	this.top = top;
    }


    /**
     * Generate a useful display name for this object.
     **/
    public String toString()
    {
	return "<cache " + cacheID + ">";
    }

    /**
     * The "client" interface to variable substitution, i.e. general cache
     * clients should use this.
     * 
     * @param s
     *            the string to substitute in.
     * 
     * @return The altered string.
     * 
     */
    public String substitute(String s)
            throws VariableNotFoundException
    {
	return substitute(s, true);
    }


    /**
     * The special interface to variable substitution. This is used by callers
     * who explicitly need to suppress substitution of password values.
     * 
     * @param s
     *            the string to substitute in.
     * @param doingPass
     *            if true, substitute in password values.
     * 
     * @return The altered string.
     * 
     */
    public String substitute(String s, boolean doingPass)
            throws VariableNotFoundException
    {
	// Edits go into buf while every scan reads the unchanged s, so offsets taken from s index buf
	// only while nothing to their right has changed length. Scanning right to left keeps this
	// true, since each replacement lies left of everything already scanned.
	StringBuffer buf = new StringBuffer(s);
	int ind = s.length();

	/**
	 * It is essential to search for substitution variables from the right
	 * to the left, so that nested substitution variables can be correctly
	 * resolved.
	 */
	while((ind = s.lastIndexOf("%%", ind)) >= 0) {
	    // The substitution variable was escaped; drop the back-slash.
	    if(ind > 0 && s.charAt(ind - 1) == '\\') {
		// Collapses "\%%" to "%%" and steps back two, so the marker that stays is never read again
		// as an opener or a closer.
		buf.replace(ind - 1, ind + 2, "%%");
		ind = ind - 2;
		continue;
	    }

	    /**
	     * Skip leading percentage symbols that are not escaped.
	     */
	    while(ind >= 1 && s.charAt(ind - 1) == '%' &&
	            (ind == 1 || s.charAt(ind - 2) != '\\')) {
		ind--;
	    }
	    int ptr = ind - 1;
	    boolean found = false;

	    // Walks left from the closer to find the opening "%%". Whitespace ends the search, so a
	    // variable name can never contain a space.
	    while(ptr >= 1) {
		char c = s.charAt(ptr);

		if(Character.isWhitespace(c)) {
		    break;
		} else if(c == '%' && s.charAt(ptr - 1) == '%') {
		    /**
		     * It is a percentage symbol only if it is not escaped,
		     * that is if it is not preceded by a back-slash symbol.
		     */
		    if(ptr != 1 && s.charAt(ptr - 2) == '\\') {
			if(ptr != 1) {
			    buf.replace(ptr - 2, ptr + 1, "%%");
			}
		    } else {
			found = true;
			break;
		    }
		}
		ptr--;
	    }
	    // A variable must be opened, closed and non-empty; "%%%%" gives ptr == ind - 1 and is left
	    // unchanged. For "a%%X%%", ind is 4 and ptr is 2, so the name is "X" and buf[1..6) is
	    // replaced.
	    if(found && ptr < (ind - 1)) {
		String varName = s.substring(ptr + 1, ind);
		GlobalVar variable = getSubstVar(varName);

		if(null == variable) {
		    throw new VariableNotFoundException(varName);
		} else if(!doingPass && ("Password".equals(variable.getType()))) {
		    // Past the opener at ptr - 1, so it is never reused as a closer for a variable further
		    // left.
		    ind = ptr - 3;
		} else {
		    String val = variable.getValue();

		    buf.replace(ptr - 1, ind + 2, val);

		    ind = ptr - 3;
		}
	    } else {
		// If the variable is not properly closed ended, move on.
		ind = ptr - 1;
	    }
	}

	return buf.toString();
    }


    /**
     * Get a global variable for substitution, for the substitution above.
     * Client variables are looked at first, then deployment variables, then
     * global variables.
     */
    protected GlobalVar getSubstVar(String name)
            throws VariableNotFoundException
    {
	// Lookup order is client, then deployment, then global. A deleted entry at one level falls
	// through to the next level, and any level that is null is skipped.
	GlobalVar v = null;
	
	if (clientVars != null)
	{
		v = clientVars.findName(name);
	}

	if (null == v || v.isDeleted())
	{
		if ( null != deploymentVars) 
		{
			v = deploymentVars.findName(name);
		}
		if (null == v || v.isDeleted()) {
			if (null != globalVars) {
				v = globalVars.findName(name);
			}
			// This method never returns null; an unknown or deleted name always throws.
			if (null == v || v.isDeleted()) {
			throw new VariableNotFoundException(name);
			}
		}
	} 
	
	return v;
    }


    /**
     * Get all variable names+values without regard to locking. This should be
     * called by only repository machinery, who know what they're doing. Clients
     * should use getAllGlobalVarVals(String).
     */
    public GlobalVarArray getAllGlobalVarVals()
    {
	return globalVars;
    }


    /**
     * Get all variable names+values as seen by the given lock owner.
     */
    public GlobalVarArray getAllGlobalVarVals(String lockOwner)
    {
	GlobalVarArray ga = null;

	if(globalVars != null) {
	    ga = globalVars.getUserView(lockOwner);
	}
	return ga;
    }


    /**
     * Get the GlobalVar object for a particular global var name. If lockOwner
     * != null, a new variable locked by someone else and a variable deleted
     * by the lock owner are not returned. Otherwise return it without regard
     * to locking.
     */
    public synchronized GlobalVar getGlobalVar(String name, String lockOwner)
    {
	GlobalVar v = null;

	if(globalVars != null) {
	    v = globalVars.findName(name);
	    if(null != v && lockOwner != null) {
		// The locker is compared with != and ==, so the reference equality relies on the interned
		// lock owner matching the interned locker.
		String tus = lockOwner.intern();

		// Hides a variable that is new and held by another locker, and one that this lock owner
		// has deleted but not yet committed.
		if((!v.notNew() && v.getLocker() != tus) || (v.isDeleted() && v.getLocker() == tus)) {
		    v = null;
		}
	    }
	}
	return v;
    }


    /**
     * Get the GlobalVar object for a particular global var name. This is
     * locking-unaware - callers must do their own locking.
     */
    public synchronized GlobalVar getGlobalVar(String name)
    {
	if(null == globalVars) {
	    return null;
	} else {
	    return globalVars.findName(name);
	}
    }

    public synchronized void setGlobalVarVals(GlobalVar[] vars)
        throws NotAllowedException
    {
	if(null == vars) {
	    globalVars = null;
	} else {
	    for(int i = 0; i < vars.length; i++) {
		// Null entries pass this check. Only a present variable without a name is refused, and the
		// whole call is refused before any state changes.
		if(vars[i] != null && vars[i].getName() == null) {
		    throw new NotAllowedException("Can not have an empty Global Variable Name");
		}
	    }
	    if(null == globalVars) {
		globalVars = new GlobalVarArray(vars);
	    } else {
		globalVars.setArray(vars);
	    }
	}
    }


    public synchronized GlobalVar setGlobalVarVal(GlobalVar v)
        throws NotAllowedException
    {
	if(v == null) {
	    return null;
	} else if(v.getName() == null) {
	    throw new NotAllowedException("Can not have an empty Global Variable Name");
	} else if(globalVars == null) {
	    globalVars = new GlobalVarArray(v);
	    return null;
	} else {
	    // Returns whatever put returns for the replaced entry; the first insert into an empty
	    // cache returns null.
	    return globalVars.put(v, false);
	}
    }


    public void removeGlobalVar(String name)
    {
	if(globalVars != null) {
	    globalVars.remove(name);
	}
    }


    public void removeClientVar(String name)
    {
	if(clientVars != null) {
	    clientVars.remove(name);
	}
    }


    public synchronized void rollBackGlobalVars(String id)
    {
	if(null != globalVars) {
	    globalVars.rollback(id);
	}
    }


    /**
     * The array is created only when cd is non-null. A null cd with no array, or with an array,
     * fails at the dereferences below.
     */
    public synchronized void commitGlobalVars(CommitData cd, Long tPtr)
    {
	if(null == globalVars && null != cd) {
	    globalVars = new GlobalVarArray();
	}
	globalVars.commit(cd, tPtr);

	// set the date
	GlobalVar[] deletions = cd.getModVars();

	if(null != deletions && null != tPtr) {
	    long ptime = tPtr.longValue();

	    for(int i = 0; i < deletions.length; i++) {
		deletions[i].setTime(ptime);
	    }
	}
    }

    public GlobalVarArray getAllClientVarVals()
    {	
	return clientVars;
    }

    /**
     * Get a client variable by name. The lock owner is not consulted.
     */
    protected synchronized GlobalVar getClientVar(String name, String lockOwner)
    {
    	// lockOwner is ignored, so deleted and new client variables are returned as well.
    	GlobalVar v = null;
	
        if(clientVars != null) {
	    v = clientVars.findName(name);
        }
        return v;
    }
    
    /**
     * Set all the client variables.
     * @param vars the client variables, or null to clear them
     * @throws NotAllowedException if a variable has no name.
     * 
     */
    public synchronized void setClientVarVals(GlobalVar[] vars)
            throws NotAllowedException
    {
	if(null == vars) {
	    clientVars = null;
	} else {
	    for(int i = 0; i < vars.length; i++) {
		if(vars[i] != null && vars[i].getName() == null) {
		    throw new NotAllowedException("Can not have an empty Global Variable Name");
		}
	    }
	    if(null == clientVars) {
		clientVars = new GlobalVarArray(vars);
	    } else {
		clientVars.setArray(vars);
	    }
	}
    }

    /**
     * Set the value of a single client variable.
     * @param v the variable
     * @return the variable that was replaced, or null
     * @throws NotAllowedException if the variable has no name.
     * 
     */
    public synchronized GlobalVar setClientVarVal(GlobalVar v)
            throws NotAllowedException
    {
	if(v == null) {
	    return null;
	} else if(v.getName() == null) {
	    throw new NotAllowedException("Can not have an empty Global Variable Name");
	} else if(clientVars == null) {
	    clientVars = new GlobalVarArray(v);
	    return null;
	} else {
	    return clientVars.put(v, false);
	}
    }
    
    public GlobalVarArray getAllDeploymentVarVals() {	
        return deploymentVars;
    }

    /**
     * Get copies of all deployment variables that are not deleted.
     */
    public GlobalVarArray getAllDeploymentVarVals(String lockOwner)
    {
		GlobalVarArray ga = null;
		GlobalVar v = null;
		
		if(deploymentVars != null) {
		    // The result is sized to the full count, but cnt counts only the copies made, so
		    // deleted variables are left out.
		    ga = new GlobalVarArray(deploymentVars.cnt);
		    try {
		    for(int i = 0; i < deploymentVars.cnt; i++) {
		    	v = deploymentVars.varArray[i];
		    	if (!v.isDeleted())
			ga.varArray[ga.cnt++] =  (GlobalVar)v.clone();
		    }
		    }
		    catch (CloneNotSupportedException ex) {}
		}
		return ga;
	}

    /**
     * Get the GlobalVar object for a particular deployment var name. If
     * lockOwner != null, a new variable locked by someone else and a variable
     * deleted by the lock owner are not returned. Otherwise return it without
     * regard to locking.
     */
    public synchronized GlobalVar getDeploymentVar(String name, String lockOwner)
    {
	GlobalVar v = null;

	if(deploymentVars != null) {
	    v = deploymentVars.findName(name);
	    if(null != v && lockOwner != null) {
		String tus = lockOwner.intern();

		if((!v.notNew() && v.getLocker() != tus) || (v.isDeleted() && v.getLocker() == tus)) {
		    v = null;
		}
	    }
	}
	return v;
    }

    /**
     * Get the GlobalVar object for a particular deployment var name. This is
     * locking-unaware - callers must do their own locking.
     */
    public synchronized GlobalVar getDeploymentVar(String name)
    {
	if(null == deploymentVars) {
	    return null;
	} else {
	    return deploymentVars.findName(name);
	}
    }
    
    public synchronized void setDeploymentVarVals(GlobalVar[] vars)
        throws NotAllowedException
    {
	if(null == vars) {
	    deploymentVars = null;
	} else {
	    for(int i = 0; i < vars.length; i++) {
			if(vars[i] != null && vars[i].getName() == null) {
			    throw new NotAllowedException("Can not have an empty Deployment Variable Name");
			}
	    }
	    if(null == deploymentVars) {
		deploymentVars = new GlobalVarArray(vars);
	    } else {
		deploymentVars.setArray(vars);
	    }
	}
    }


    public synchronized GlobalVar setDeploymentVarVal(GlobalVar v)
        throws NotAllowedException
    {
        if(v == null) {
            return null;
        } else if(v.getName() == null) {
            throw new NotAllowedException("Can not have an empty Deployment Variable Name");
        } else if(deploymentVars == null) {
            deploymentVars = new GlobalVarArray(v);
            return null;
        } else {
            return deploymentVars.put(v, false);
        }
    }

    
    public void removeDeploymentVar(String name)
    {
        if(deploymentVars != null) {
            deploymentVars.remove(name);
        }
    }


    public synchronized void commitDeploymentVars(CommitData cd, Long tPtr)
    {
	if(null == deploymentVars && null != cd) {
	    deploymentVars = new GlobalVarArray();
	}
	deploymentVars.commit(cd, tPtr);

	// set the date
	GlobalVar[] deletions = cd.getModVars();

	if(null != deletions && null != tPtr) {
	    long ptime = tPtr.longValue();

	    for(int i = 0; i < deletions.length; i++) {
		deletions[i].setTime(ptime);
	    }
	}
    }

    /**
     * Get the Node with the given global id.
     * 
     * @param gid
     *            the global node id.
     * 
     * @return the node, if found, null if not.
     **/
    public abstract Node get(int gid);


    /**
     * Get the Node with the given global name.
     * 
     * @param gname
     *            the global node name.
     * 
     * @return the Node that matched, or null, if not found.
     **/
    public abstract Node get(GlobalName gname);

    /**
     * Get a copy of a Node with its substitution variables replaced by
     * their actual values.
     * 
     * @param i
     *            the global node ID
     * 
     * @return a the substituted Node.
     * 
     * @throws VariableNotFoundException
     *             if any of them are not.
     * 
     **/
    public Node getSubstituted(int i)
            throws VariableNotFoundException
    {
	Node n = null;
	// The node is cloned first so that substitution never changes the cached node's data.
	Node f = get(i);

	if(f != null) {
	    n = f.clone(false);
	    n.data = substituteData(f.data);
	}
	return n;
    }


    /**
     * Get this cache's representation of a Data, with its substitution
     * variables replaced by their values. String values whose variables
     * cannot be found are left as they are.
     * 
     * @param orig
     *            the data object.
     * 
     * @return a COPY of the data object with substitutions.
     * 
     * @throws VariableNotFoundException
     *             if any of them are not.
     * 
     */
    public synchronized Data substituteData(Data orig)
            throws VariableNotFoundException
    {
	// Copies recursively. Nested Data is substituted, other pair types are shared through
	// addEntry, and a string with an unknown variable keeps its original value.
	if(null == orig) {
	    return null;
	}

	Data d = new Data();
	int max = orig.cnt;

	for(int i = 0; i < max; i++) {
	    Pair p = orig.entries[i];

	    if(p instanceof DataPair) {
		Data dd = substituteData(((DataPair) p).value);

		d.add(p.name, dd);
	    } else if(p instanceof StrPair) {
		try {
		    d.add(p.name, substitute(((StrPair) p).value));
		} catch (VariableNotFoundException e) {
		    // no big deal. Leave it as it was.
		    d.add(p.name, ((StrPair) p).value);
		}
	    } else {
		d.addEntry(p);
	    }
	}
	return d;
    }



    public ArrayList getReferencedNodes(Node theNode)
            throws OperationFailedException
    {
	// Nodes with an id of zero or below, or with no data, report no references (null, not an empty
	// list).
	if(theNode.id <= 0 || theNode.data == null) {
	    return null;
	}
	return theNode.data.getReferenced();
    }

/*
Find the global variable Nodes (basically, the /defaultVars tree)
and use them to update the global variable array.
*/
    public void updateGVarsFromNodes() 
    {
	updateGVarsFromNodes(get(new GlobalName("/defaultVars")),null);
    }

    /**
     * prefix accumulates the child names on the path, each followed by "/". For /defaultVars/a/b
     * the prefix is "a/b/", and a top-level file gets "".
     */
    protected void updateGVarsFromNodes(Node n,String prefix)
    {
	if ((null == n) || (null == n.children)) {
	    return;
	}

	for (int i=0;i < n.children.length; i++) {
	    if (null == n.children[i]) {
		continue;
	    }
	    // Any node with children is treated as a folder, even one named defaultVars.substvar.
	    if (null != n.children[i].children) {
		String kidprefix = null;

		if (null == prefix) {
		    kidprefix = n.children[i].name+"/";
		} else {
		    kidprefix = prefix+n.children[i].name+"/";
		}
		updateGVarsFromNodes(n.children[i],kidprefix);
	    } else if (
		n.children[i].name.equals("defaultVars.substvar")
	    ) {
		updateGVarsFromNode(n.children[i],((null == prefix)?"":prefix));
	    }
	}
    }

    /**
     * Get the GlobalVariable nodes from the Node n.
     */
    protected void updateGVarsFromNode(Node n, String gidPrefix)
    {
	Data d = n.data;

	if (null == d) {
	    return;
	}

	int size = d.getCount();
	for (int i=0;i<size;i++) {

	    try {
		Pair p = d.getNth(i);

		if (
		    p.getName().equals("globalVariable") && 
		    (p instanceof DataPair)
		) {
		    Data entry = (Data)p.getValue();
		    String gidInNode = (String)entry.get(new AssocKey("name"));
		    String fullGid = gidPrefix+gidInNode;
		    // Only existing global variables are updated. A missing one throws
		    // NullPointerException, and that whole entry is skipped by the catch below.
		    GlobalVar gv = getGlobalVar(fullGid);

		    gv.setDescription((String)entry.get(new AssocKey("description")));
		    gv.setType((String)entry.get(new AssocKey("type")));
		    gv.setConstraint((String)entry.get(new AssocKey("constraint")));

		    String mModTime = (String)entry.get(new AssocKey("modTime"));
		    String tmpStg = (String)entry.get(new AssocKey("deploymentSettable"));

		    // deploymentSettable defaults to true when absent and serviceSettable to false. Any
		    // text other than "true" counts as false.
		    boolean client = 
			(null == tmpStg)?true:Boolean.valueOf(tmpStg).booleanValue();
		    tmpStg = (String)entry.get(new AssocKey("serviceSettable"));

		    boolean encode = 
			(null == tmpStg)?false:Boolean.valueOf(tmpStg).booleanValue();
		    // A modTime that is not a number throws NumberFormatException and skips the entry.
		    long modTime = (null == mModTime)?System.currentTimeMillis():
			Long.parseLong(mModTime);

		    gv.setDeploymentSettable(client);
		    gv.setServiceSettable(encode);
		}
	    } catch (Exception ex) {
		; // entries that cannot be read are skipped
	    }
	}
    }

    /**
     * Field names written here match the keys that updateGVarsFromNode reads back.
     */
    protected static Data buildData(GlobalVar v)
    {
	Data d = new Data();
	String gid;

	gid = v.getShortName();
	d.add("name",gid);
	gid = (String)d.get(new AssocKey("name"));

	d.add("description",v.getDescription());
	d.add("type",v.getType());
	d.add("constraint",v.getConstraint());
	d.add(
	    "modTime",Long.toString(v.getLastModTime())
	);
	d.add(
	    "deploymentSettable",(v.isDeploymentSettable()?"true":"false")
	);
	d.add(
	    "serviceSettable",(v.isServiceSettable()?"true":"false")
	);
	return d;
    }

    /**
     * Maps a name to the file that holds its folder. "a/b/X" gives
     * "/defaultVars/a/b/defaultVars.substvar", and "X" gives "/defaultVars/defaultVars.substvar".
     */
    protected String gvarNameToNodeName(String gvarName)
    {
	if (null == gvarName) {
	    return null;
	}
	int sind = gvarName.lastIndexOf('/');
	String pref = "/";

	if (sind >= 0) {
	    pref = gvarName.substring(0,sind+1);
	}
        StringBuffer sbuf = new StringBuffer("/defaultVars");

        // Adds the separator only when the prefix lacks one, so "/a/X" and "a/X" map to the same
        // node.
        if (!pref.startsWith("/"))
        {
            sbuf.append('/');
        }
        sbuf.append(pref);
        sbuf.append("defaultVars.substvar");

        return sbuf.toString();
    }


    /** The root node of the cache. **/
    Node top = null;

    /** The ID given to this cached view. **/
    int cacheID;

    /**
     * The global variables of this cache.
     **/
    protected GlobalVarArray globalVars = null;

    /**
     * The general purpose static cache id generator.
     **/
    static int cacheIDGenerator = 0;

    /** 
     * Cache containing all global variables that can belong to individual users
     */
    protected GlobalVarArray clientVars = null;
    
    protected GlobalVarArray deploymentVars = null;
}
