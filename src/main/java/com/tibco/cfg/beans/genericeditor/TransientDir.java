/*
 * Holds one directory of the in-memory repository tree, keyed by short child name, and is created
 * and searched by TransientClient. The child map is filled lazily on first use: if the node holds
 * a RepoDirNode in mWorkingOff, a TransientDir or TransientObject is made for each of that node's
 * children, otherwise the map starts empty. The creation, rename and delete helpers keep the map
 * in step with the client's tree.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.ObjectFactory;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

class TransientDir
    extends TransientNode
    implements RepoDirNode
{
    /**
     * Maps short name to TransientNode; it stays null until loadChildren runs, so each access goes
     * through getChild or loadChildren first.
     */
    private HashMap children;

    TransientDir(TransientClient client, TransientDir parent, String name)
	throws RepoException
    {
	super( client, parent, name );
    }

    public Assoc getDirContents( String name )
	throws RepoException
    {
	return null;
    }

    /**
     * With objectsOnly false it returns only the direct children; with true it flattens the whole
     * subtree depth first, listing each directory before its contents.
     */
    public Iterator getChildObjects(boolean objectsOnly, boolean includeAcl)
	throws RepoException
    {
	loadChildren();

	if(!objectsOnly) 
	    return children.values().iterator();
	
	Vector collect = new Vector();
	
	for(Iterator
		it = children.values().iterator(); it.hasNext();) {
	    TransientNode child = 
		(TransientNode)it.next();
	    
	    collect.add(child);
	    if ( child instanceof TransientDir) {
		Iterator cit =
		    ((TransientDir)child).getChildObjects(true, includeAcl);
		while(cit.hasNext())
		    collect.add(cit.next());
	    }
	}
	return collect.iterator();
    }

    public void getChildObjects( 
	boolean objectsOnly, boolean includeAcl, ObjectFactory factory)
    {
	throw new RuntimeException(
	    "getChildObjects not supported with ObjectFactory");
    }
    
    public TransientDir createChildDirectory(String name)
	throws RepoException
    {
	// Duplicate names are refused, so a directory holds at most one node per short name.
	if(getChild(name) != null)
	    throw new NotAllowedException("Node exists "+name);
	TransientDir dir = new TransientDir(mClient, this, name);
	children.put(name, dir);
	return dir;
    }
	
    public TransientObject createChildObject( String name, Assoc assoc )
	throws RepoException
    {
	if(getChild(name) != null)
	    throw new NotAllowedException("Node exists "+name);
	TransientObject obj = 
	    new TransientObject(mClient, this, name, assoc);
	children.put(name, obj);
	return obj;
    }

    public TransientNode getChild(String name)
	throws RepoException
    {
	loadChildren();
	return (TransientNode)children.get(name);
    }
    
    /**
     * addRenamed refuses a name already in use, and removeRenamed and removeDeleted refuse a node
     * not stored under the given name; each refusal throws IllegalArgumentException.
     */
    void addRenamed(String newName, TransientNode node) 
        throws RepoException
    {
        if(getChild(newName) != null)
            throw new IllegalArgumentException("Internal error: node"+
                                               " exists "+newName);
        children.put(newName, node);
    }
    
    void removeRenamed(String oldName, TransientNode node)
        throws RepoException
    {
        if(getChild(oldName) != node)
            throw new IllegalArgumentException("Internal error: removed node"+
                                               " not member "+oldName);
        children.remove(oldName);
    }
    
    void removeDeleted(String name, TransientNode node)
        throws RepoException
    {
        if(getChild(name) != node)
            throw new IllegalArgumentException("Internal error: removed node"+
                                               " not member "+name);
        children.remove(name);
    }
    
    /**
     * Runs once per directory: the map is set before the wrapped node is read, so later calls
     * return early. A wrapped child named /x/y/z is stored under z, its last name component.
     */
    private void loadChildren()
        throws RepoException
    {
	if ( children != null ) return;
	
	children = new HashMap();

	if ( mWorkingOff == null || 
	     ! (mWorkingOff instanceof RepoDirNode) ) return; 
	
	Iterator itn = ((RepoDirNode)mWorkingOff).getChildObjects(false, false);
	while ( itn.hasNext() ) {
	    RepoNode n = (RepoNode)itn.next();

	    GlobalName name = n.getName();
	    String shortName = name.nameAt(name.depth() - 1);
	    if ( n instanceof RepoObjectNode ) {
		RepoObjectNode on = (RepoObjectNode)n;
		children.put( shortName, new TransientObject( mClient, this, shortName) );
	    }
	    else { // is dir
		children.put( shortName, new TransientDir( mClient, this, shortName) );
	    }
	}
    }
    
}

/* end of file */
