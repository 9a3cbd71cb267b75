package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ObjectFactory;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.vfile.streamfile.FilteredFiles;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Represents a directory of documents loaded into the Repository.
 *  
 * @see com.tibco.infra.repository.RepoDirNode
 */
public class Dir extends RepoNodeImp implements RepoDirNode {
	
    public Dir(ExtendedClient client, Node parent) {
	    super(client, parent, false);
	}
	
	protected Dir(ExtendedClient client, int kind, String ns, int idx, String id, long idref) {
        super(client, kind, ns, idx, id, idref);
	}

    /**
     * {@inheritDoc}
     */
    public void getChildObjects(boolean isDirs, boolean isObjs,
        ObjectFactory factory)
        throws RepoException {
        checkDeleted();
        final Iterator children = getChildObjects(isDirs, isObjs);
        if (null == factory) {
            return;
        }
        try {
            // When the factory returns 3 for a node, its descendants are skipped until a node that
            // is not under it appears.
            GlobalName parent = null; // last parent, for exclusion
            factory.beginObjectStream();
            // The loop ends only on a return code of 2 or when the iterator throws
            // NoSuchElementException; hasNext is never checked.
            while(true) {
                final RepoNodeImp child = (RepoNodeImp)children.next();
                // if there is no node filter, objects are returned as is,
                // otherwise, skip the node if it matches the filter
                if (RepoFactory.getNodeFilter() == null ||
                    !FilteredFiles.simpleFileFilter(child.name, RepoFactory.getNodeFilter())) {
                    final GlobalName name = child.getName();
                    if (null != parent) {
                        if (parent.isParentOf(name)) {
                            continue;
                        }
                        // The children come in an order where descendants follow their parent, so
                        // once one non-descendant appears no later node can be under that parent.
                        parent = null; // if not a child, its parent holds
                    }
                    final int chk = factory.objectHere(child);
                    if (2 == chk) {
                        break;
                    } else if (3 == chk) {
                        parent = name;
                    }
                }
            }
        } catch (NoSuchElementException exc) {
            // no more children
        } finally {
            // endObjectStream is called even when the loop exits through an exception, so the
            // factory always sees a matched begin/end.
            factory.endObjectStream();
        }
    }
    
    /**
     * A Dir needs to know whether it is complete or not when
     * being refreshed from the server.
     * @see com.tibco.repo.RepoNodeImp#set(com.tibco.repo.Node, boolean, boolean)
     */
    protected void
    set(Node nodeSet, boolean isCheck, boolean isLocked) {
        if (nodeSet instanceof Dir) {
            // complete is copied before super.set so that the refreshed state carries the source
            // Dir's complete flag.
            complete = ((Dir)nodeSet).complete;
        }
        super.set(nodeSet, isCheck, isLocked);
    }
    
    public Iterator
    getChildObjects(boolean isDirs, boolean isObjs)
    throws RepoException {
        return client.getChildObjects(this, isDirs, isObjs);
    }
    
    // Extended methods - not part of RepoDirNode interface
    /**
	 * @param suffix(e.g. resourceType value)
	 * @return Assoc that contains the data of each matching object, keyed by suffix
	 */	
	public Assoc getDirContents(String suffix) throws RepoException {     
			// Searches on the "resourceType" attribute with suffix matching.
			return getDirContents("resourceType", suffix ,0);
	} 
	
	/**
	 * @param name(e.g. resourceType)
	 * @param value
	 * @param searchlvl 0 suffix match, 1 prefix match, otherwise exact match
	 * @return Assoc that contains the data of each matching object, keyed by value
	 */	
	synchronized public Assoc getDirContents(String name, String value, int searchlvl) throws RepoException {
	      if ( value == null ) {
	      	// A null value returns null rather than an empty Assoc.
	      	return null;
	      }
	      Assoc top_assoc = new Assoc();

	      Iterator iter = getChildObjects(false,true); // get all the children of this directory
	      while (iter.hasNext()) {
	      	Object object = iter.next();
	      		if (object instanceof RepoObjectNode) {
	      			RepoObjectNode rdeNode = (RepoObjectNode) object;
	      			Assoc obj_assoc = rdeNode.getData();
	      			Object tmpObj = obj_assoc.get(name);
	      			// only select objects whose attribute is a String
	      			if ( tmpObj instanceof String ) {
	      				String nameObjValue = (String) obj_assoc.get(name);

	      				switch ( searchlvl ) {
	      					
	      					case 0: // suffix match
	      					{
	      						if (nameObjValue.endsWith(value) ) {
	      							// This adds "__ObjectName" to the Assoc returned by getData
	      							// before it is added to the result.
	      							obj_assoc.append("__ObjectName",rdeNode.getRelativeName());
	      							// Every match is appended under the same key, the search
	      							// value, so the result holds all matches under one name.
	      							top_assoc.append(value, obj_assoc);
	      						}
	      					} break;
	      					
	      					case 1: // prefix match
	      					{
	      						if (nameObjValue.startsWith(value) ) {
	      							obj_assoc.append("__ObjectName",rdeNode.getRelativeName());
	      							top_assoc.append(value, obj_assoc);
	      						}
	      					} break;
	      					// Any searchlvl other than 0 or 1 means an exact match.
	      					default: // exact match
	      					{
	      						if (nameObjValue.equals(value) ) {
	      							obj_assoc.append("__ObjectName",rdeNode.getRelativeName());
	      							top_assoc.append(value, obj_assoc);
	      						}
	      					} 
	      				}
	      		} // value instance of string
	    	} // RepoObjectNode
	      } // while loop to get children directory
	      return top_assoc;
	}
	// ---------------------------------------------------
    
	boolean complete = false;
}
