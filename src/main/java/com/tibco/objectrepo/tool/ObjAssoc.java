/*
 * Pairs an Assoc with a GlobalName and flags, and stores a tree of such named Assocs into a
 * repository through RepoClient. save walks the tree from this object and collects each plain
 * ObjAssoc found through nested DirAssoc values, rewriting DirGlobalName values first when asked.
 * It fetches the nodes for all collected names in one call, creates objects for names without a
 * node, and replaces the data of existing object nodes only when it differs.
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  Adds a name to an Assoc, essentially converting the Assoc into a Node
 */

public class ObjAssoc extends Assoc
{
    /**
     * Trace channel shared by all instances and registered with RepoTrace once, when the class
     * loads; updateNodeContents and updateNodeData write to it.
     */
    static RepoTraceType trace = new RepoTraceType ("ObjAssoc");

    static {
        RepoTrace.register (trace);
    }

    /**
     * Path under which save looks up or creates this Assoc's node; null until a constructor or
     * setName provides one.
     */
    protected GlobalName mGName = null;
    /**
     * When true, save replaces DirGlobalName values anywhere inside this Assoc with GlobalNames
     * before storing it.
     */
    protected boolean mExtendedGnRef = false;
    protected boolean mSpliting = false;

    public ObjAssoc ()
    {
    }

    public ObjAssoc(Assoc assoc)
    {
	super(assoc);
    }

    public ObjAssoc (GlobalName fromGName)
    {
	mGName = fromGName;
    }

    public ObjAssoc (GlobalName fromGName, Assoc assoc)
    {
	super (assoc);
	mGName = fromGName;
    }

    /**
     * Builds the name from the parent's path plus the leaf. A parent whose name is null is treated
     * as the root /, and a null parent gives "/" + leafName, so leaf x becomes /x.
     */
    public ObjAssoc (DirAssoc parent, String leafName, Assoc assoc)
    {
	super (assoc);

	if (null != parent) {
	  GlobalName gn = parent.getName ();
	  if (null == gn) {
	    gn = new GlobalName ("/");
	  }
	  mGName = gn.append (leafName);
	} else {
	  mGName = new GlobalName ("/" + leafName);
	}
    }

    public void setName (GlobalName fromGName)
    {
	mGName = fromGName;
    }

    public GlobalName getName ()
    {
	return mGName;
    }

 
    public void setExtendedGnRef (boolean extendedGnRef)
    {
	mExtendedGnRef = extendedGnRef;
    }

    public boolean getExtendedGnRef ()
    {
	return mExtendedGnRef;
    }

    public boolean isSpliting ()
    {
        return mSpliting;
    }

    public void setSpliting (boolean spliting)
    {
        mSpliting = spliting;
    }

    /** 
     *  Copies the Assoc data through super.clone () and shares the
     *  name with the copy.
     */
    public Object clone ()
        throws CloneNotSupportedException
    {
        ObjAssoc copy = new ObjAssoc ((Assoc)super.clone ());
	copy.mGName = mGName;
	return copy;
    }


    public boolean equals (Object obj)
    {
	if (!(obj instanceof ObjAssoc)) {
	    return false;
	}

        if (obj instanceof DirAssoc) {
            return false;
        }
	ObjAssoc toBe = (ObjAssoc) obj;

	// Names match when both are null or both are equal; a mismatch returns false before the
	// inherited Assoc comparison runs, and a DirAssoc argument has already been rejected above.
	if ((toBe.mGName != null && mGName == null)
               ||(toBe.mGName == null && mGName != null)
               ||(toBe.mGName != null && mGName != null && !toBe.mGName.equals(mGName))) {
	    return false;
	}

	return super.equals (obj);
    }

    //
    // writes the name ahead of the Assoc listing
    //
    protected void listToBuffer(StringBuffer buffer)
    {
        // With the name /a/b the listing starts with "#name=/a/b# " and continues with the
        // inherited Assoc listing; with no name only the Assoc listing is written.
        if (mGName != null) {
            buffer.append ("#name=");
            buffer.append (mGName.toString ());
            buffer.append ("# ");
        }
        super.listToBuffer(buffer);
    }

    /**
     * This method does not include the name.
     */
    public String toDataString ()
    {
	StringBuffer tmp = new StringBuffer ();
        super.listToBuffer (tmp);
        return new String (tmp);
    }
    /**
     * Stores this Assoc and every plain ObjAssoc reached through nested DirAssoc values;
     * withExpungesFlag is passed unchanged to both createObjects and setData.
     */
    public void save (RepoClient rc, RepoNullRefBase withExpungesFlag)
        throws RepoException
    {
        ArrayList objAssocs = new ArrayList ();
        collectObjAssocs (this, objAssocs, new ArrayList ());
        HashMap nodesByName = new HashMap ();
        HashMap objsByName = new HashMap ();
        if (null != objAssocs && objAssocs.size () > 0) {
           // find the nodes that are missing
            ArrayList missingNames = new ArrayList ();
            ArrayList missingObjs = new ArrayList ();
            int cnt = objAssocs.size ();
            GlobalName []gnArr = new GlobalName [cnt];
            Assoc []assocArr = new Assoc [cnt];
          
            ObjAssoc oValue;
            for (int jj=0; jj<cnt; jj++) {
                oValue = (ObjAssoc)objAssocs.get (jj);
                if (null != oValue) {
                  gnArr [jj] = oValue.getName ();
                  assocArr[jj] = oValue;
                }
            }
	    // One batch lookup; the result is read index by index against gnArr, so a null slot means
	    // no node exists yet for that name.
	    RepoNode [] nArr = rc.getNodes (gnArr, false, true);

            // If the lookup returns null, neither the lists nor the maps are filled, so
            // createObjects runs with empty arrays and nothing is updated.
            if (null != nArr) {
                 for (int cc=0; cc<cnt; cc++) {
                     if (null == nArr [cc]) {
                          missingNames.add (gnArr [cc]);
                          missingObjs.add (assocArr [cc]);
                     } else {
                          nodesByName.put (gnArr [cc], nArr [cc]);
                          objsByName.put (gnArr [cc], assocArr [cc]);
                     }
                 }
            }
            
            // create the missing nodes as objects
            GlobalName [] missingGnArr = new GlobalName [missingNames.size ()];
            Assoc [] assocMissingObj = new Assoc [missingGnArr.length];
            missingNames.toArray (missingGnArr);
            missingObjs.toArray (assocMissingObj);
            rc.createObjects (missingGnArr, assocMissingObj, withExpungesFlag);
          
            // then update nodes that require data update
            String instanceName = null;
            if (null != rc.getInstanceInfo ()) {
                instanceName = rc.getInstanceInfo ().getName ();
            }
            updateNodeContents (objsByName, nodesByName, instanceName, withExpungesFlag);
        }
    }

    void updateNodeContents (HashMap objsByName, HashMap nodesByName,
                             String instanceName, RepoNullRefBase withExpungesFlag)
        throws RepoException
    {
        GlobalName []gnArr = new GlobalName [objsByName.size ()];
        Assoc [] objArr = new Assoc [gnArr.length];
          
        // keySet and values of one unmodified HashMap iterate in the same order, so gnArr[jj] and
        // objArr[jj] always come from the same entry.
        objsByName.keySet ().toArray (gnArr);
	objsByName.values ().toArray (objArr);
          
        RepoNode fromNode;
        GlobalName gn;
        for (int jj=0; jj<gnArr.length; jj++) {
            gn = gnArr [jj];
            fromNode = (RepoNode) nodesByName.get (gn);
            // A non-object node is traced and skipped, so the remaining nodes are still updated.
            if (!(fromNode instanceof RepoObjectNode)) {
                trace.trace ("A non-object type Repo node encounted when expecting a Repo object: " + gn.toString());
                continue;
            }
            updateNodeData (fromNode, objArr[jj], instanceName, withExpungesFlag);
        }
    }
    private void updateNodeData (RepoNode fromNode, Assoc obj, 
				 String instanceName, RepoNullRefBase withExpungesFlag)
        throws RepoException
    {
        try {
            RepoObjectNode connNode = (RepoObjectNode) fromNode;
            // A node without data is compared against a new empty Assoc instead of null; setData
            // runs only when the stored data and obj differ, so unchanged nodes are not rewritten.
            Assoc assocData = connNode.getData ();
	    if (null == assocData) {
	      assocData = new Assoc ();
	    }
            if (!assocData.equals (obj, instanceName)) {
                connNode.setData (obj, withExpungesFlag);
	    }
        } catch (RepoException e) {
	    // The failure is traced only when tracing is on and is then rethrown, so save stops at the
	    // first failing node and the nodes after it stay unchanged.
	    if (trace.on) 
		trace.trace (e);
	    throw e;
	}

    }

    /**
     * Depth-first: a plain ObjAssoc is added and not descended into, a DirAssoc is only walked,
     * and any other Assoc is ignored. Each DirAssoc value must be an Assoc or null; a null matches
     * neither branch and is skipped, and any other type fails the cast.
     */
    private void collectObjAssocs (Assoc baseAssoc, ArrayList collection, ArrayList refNames)
    {
        if (baseAssoc instanceof ObjAssoc && !(baseAssoc instanceof DirAssoc)) {
            collection.add (baseAssoc);
	    
            if (((ObjAssoc)baseAssoc).getExtendedGnRef ()) {
               resolveGlobalNameRefs (baseAssoc, collection, refNames);
            }
        } else if (baseAssoc instanceof DirAssoc) {
	    int cnt = baseAssoc.getCount ();
            AssocPair tmpPair; Object tmpValue;
            
            for (int jj=0; jj<cnt; jj++) {
                tmpPair = baseAssoc.getNth (jj);
                tmpValue = tmpPair.getValue ();
                collectObjAssocs ((Assoc)tmpValue, collection, refNames);
            }
        }
    }

    /**
     * Rewrites pair values in place and recurses into nested Assocs. For example, a DirGlobalName
     * with the text /a/b becomes a GlobalName /a/b typed "GlobalName", while one whose text starts
     * with neither "tibcr" nor "/" is left unchanged.
     */
    private void resolveGlobalNameRefs (Assoc baseAssoc, ArrayList collection, ArrayList refNames)
    {
        AssocPair tmpPair; 
	Object value;
	int cnt = baseAssoc.getCount ();
        for (int jj=0; jj<cnt; jj++) {
            tmpPair = baseAssoc.getNth (jj);
            value = tmpPair.getValue ();
            if (value instanceof DirGlobalName) {
                // replace the directory name refs by plain GlobalNames
                DirGlobalName dGn = (DirGlobalName) value;
                
                GlobalName gn = null;
                String gnText = dGn.toString ();
                if (gnText.startsWith ("tibcr") || gnText.startsWith ("/")) {
                    refNames.add (gnText);
                    tmpPair.setValue (new GlobalName (gnText), "GlobalName");
                }
            } else if (value instanceof Assoc) {
                resolveGlobalNameRefs ((Assoc) value, collection, refNames);
            }
        }
    }
  
}
