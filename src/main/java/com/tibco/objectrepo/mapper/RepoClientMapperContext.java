/*
 * Implements MapperContext over a RepoClient, wrapping repository nodes as ObjAssoc or DirAssoc
 * and caching them in mAssocMap by GlobalName. deleteNodes, updateNodes and updateNodeData keep
 * that cache and the other lookup maps in step with repository changes. Global variables are
 * loaded once during construction and merged with caller-supplied values. A map from schema local
 * paths to designer-folder paths is built lazily by hasDesignerFolder, retriveDesignerFolderUri or
 * renameRefUri, and renameRefUri hands it to a cached RenameRefUriAssocXMLLoader. Most lookups
 * return null, false, zero or an empty iterator when there is no client or a repository error
 * occurs.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoNodeImp;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class RepoClientMapperContext implements MapperContext {

	public RepoClientMapperContext(SchemaModelProvider schemaModelProvider,
								   RepoClient repoClient, String projectRoot,
								   MapperRegistry mapperRegistry) {
		// Without supplied values, the global variables come from the repository alone.
		this(schemaModelProvider, repoClient, projectRoot, mapperRegistry, null);
	}

	public RepoClientMapperContext(SchemaModelProvider schemaModelProvider,
								   RepoClient repoClient, String projectRoot,
								   MapperRegistry mapperRegistry, Properties gsvValues) {
		this.schemaModelProvider = schemaModelProvider;
		this.repoClient = repoClient;
		this.projectRoot = projectRoot;
		this.mapperRegistry = mapperRegistry;
		// repoClient must already be set here, because initGlobalVariables reads the variables
		// through it.
		initGlobalVariables(gsvValues);

		mAssocMap = new HashMap();
		mRpcClassMap = new HashMap();
		mSeqGnToUriMap = new HashMap();
		mSeqUriToGnMap = new HashMap();
		mNonStdUriToGnMap = new HashMap();
		mSchemaUriToTypes = new HashMap();
		renameLoader = null;
	}

	/* (non-Javadoc)
	 * @see com.tibco.objectrepo.mapper.MapperContext#destroy()
	 */
	public void destroy() {
		// Empties the caches but keeps the maps themselves. designerFolderMap stays non-null, so
		// later designer-folder lookups do not rebuild it. Dropping renameLoader makes the next
		// renameRefUri create a new loader over that same map.
		mSeqGnToUriMap.clear();
		mSeqUriToGnMap.clear();
		mAssocMap.clear();
		mRpcClassMap.clear();
		mNonStdUriToGnMap.clear();
		mSchemaUriToTypes.clear();
		if (designerFolderMap != null)
			designerFolderMap.clear();
		renameLoader = null;
	}

	public SchemaModelProvider getSchemaModelProvider() {
		return schemaModelProvider;
	}

	public String getProjectRoot() {
		return projectRoot;
	}

	public MapperRegistry getMapperRegistry() {
		return mapperRegistry;
	}

	/**
	 * Serves from the cache first. On a miss it fetches the node and caches an ObjAssoc holding
	 * its data for an object, or a DirAssoc for a directory. Any other node kind, a missing client
	 * or any exception yields null, and nothing is cached.
	 */
	public Assoc get(GlobalName globalName) {
		Assoc assoc = null;
		if ((assoc=(Assoc)mAssocMap.get(globalName))!=null)
			return assoc;
		if(repoClient != null) {
			try {
				RepoNode repoNode = repoClient.getNode(globalName, false, false,
						false, false);
				if(repoNode instanceof RepoObjectNode && repoNode != null) {

					RepoObjectNode tmpRepoNode = (RepoObjectNode) repoNode;
					assoc = new ObjAssoc(globalName, tmpRepoNode.getData());
					mAssocMap.put(globalName, assoc);
				} else if(repoNode instanceof RepoDirNode && repoNode != null) {
					assoc = new DirAssoc(globalName);
					mAssocMap.put(globalName, assoc);
				}
			} catch(Exception ex) {
				assoc = null;
			}
		}

		return assoc;
	}

	/**
	 * Unlike get(GlobalName), this reads the attribute straight from the repository on every call,
	 * without consulting or filling mAssocMap. Non-object nodes and a RepoException give null.
	 */
	public Object get(GlobalName globalName, String attribute) {
		Object obj = null;
		if(repoClient != null) {
			try {
				RepoNode repoNode = repoClient.getNode(globalName, false, false,
						false, false);
				if(repoNode instanceof RepoObjectNode && repoNode != null) {
					obj = ((RepoObjectNode)repoNode).getDataValue(attribute);
				}
			} catch(RepoException ex) {
				obj = null;
			}
		}

		return obj;
	}

	/**
	 * A missing client or a RepoException reports false rather than failing.
	 */
	public boolean isDir(GlobalName globalName) {
		boolean isDir = false;
		if(repoClient != null) {
			try {
				RepoNode repoNode = repoClient.getNode(globalName, false, false,
						false, false);
				if(repoNode instanceof RepoDirNode)
					isDir = true;
			} catch(RepoException ex) {
				isDir = false;
			}
		}

		return isDir;
	}

	public boolean isLocalRef(GlobalName globalName) {
		return repoClient != null ? repoClient.isLocalRef(globalName) : false;
	}

	/**
	 * Object children are always counted, other children only when onlyObjects is false. For
	 * example, a directory with two objects and one subdirectory counts 2 with onlyObjects true
	 * and 3 with it false. On a RepoException the count reached so far is returned.
	 */
	public int getChildCount(GlobalName globalName, boolean recursive,
							 boolean onlyObjects) {
		int result = 0;
		if(repoClient != null) {
			try {
				RepoNode repoNode = repoClient.getNode(globalName, false, false,
						false, false);
				if(repoNode instanceof RepoDirNode && repoNode != null) {
					Iterator iter = ((RepoDirNode) repoNode).getChildObjects(recursive, false);
					while(iter.hasNext()) {
						RepoNode child = (RepoNode) iter.next();
						if(child instanceof RepoObjectNode)
							result++;
						else if (!onlyObjects)
							result++;
					}
				}
			} catch(RepoException ex) {
			}
		}

		return result;
	}

	public Iterator getChildren(GlobalName globalName, boolean recursive,
								boolean returnObjects, boolean skipVisited) {
		return getChildren(globalName, recursive, returnObjects, skipVisited, false);
	}

	/**
	 * Children whose RepoNodeImp visited flag is set, as markVisited sets it, are left out only
	 * when skipVisited is true. Objects are always eligible, directories only when returnObjects
	 * is false. Without bFresh a cached Assoc is reused. With bFresh the cache is not read, so a
	 * new Assoc is built from current data and replaces the cached one.
	 */
	public Iterator getChildren(GlobalName globalName, boolean recursive,
								boolean returnObjects, boolean skipVisited, boolean bFresh) {
		ArrayList children = new ArrayList();

		if(repoClient != null) {
			try {
				RepoNode repoNode = repoClient.getNode(globalName, false, false,
						false, false);
				if(repoNode instanceof RepoDirNode && repoNode != null) {
					Iterator iter = ((RepoDirNode) repoNode).getChildObjects(recursive, true);
					while(iter.hasNext()) {
						RepoNode child = (RepoNode) iter.next();
						Assoc objChild = null;
						boolean visited = false;
						// Nodes of other implementations have no visited flag and count as not
						// visited.
						if (child instanceof RepoNodeImp)
							visited = ((RepoNodeImp)child).visited;
						if(child instanceof RepoObjectNode) {
							if (!visited || !skipVisited) {
								RepoObjectNode tmpRepoNode = (RepoObjectNode) child;
								GlobalName gn = tmpRepoNode.getName();
								if (!bFresh)
									objChild = (Assoc)mAssocMap.get(gn);
								if (objChild == null) {
									objChild = new ObjAssoc(gn, tmpRepoNode
											.getData());
									mAssocMap.put(gn, objChild);
								}
								children.add(objChild);
							}
						} else if(!returnObjects && (!visited || !skipVisited) ) {
							GlobalName gn = child.getName();
							Assoc dirChild = null;
							if (!bFresh)
								dirChild = (Assoc)mAssocMap.get(gn);
							if (dirChild == null) {
								dirChild = new DirAssoc(gn);
								mAssocMap.put(gn, dirChild);
							}
							children.add(dirChild);
						}
					}

				}
			} catch(RepoException ex) {
			}
		}

		return children.iterator();
	}

	public Iterator getReferencingGNs(GlobalName to) {
		return getReferencingGNs(to, null);
	}

	/**
	 * A null allowedFrom keeps every referencing node, while an empty array keeps none because
	 * isUnderAny then finds no parent.
	 */
	public Iterator getReferencingGNs(GlobalName to, GlobalName[] allowedFrom) {
		ArrayList list = new ArrayList();
		if(repoClient != null) {
			try {
				RepoNode[] refNodes = repoClient.getReferencingNodes(to);
				if(refNodes != null) {
					for(int i = 0; i < refNodes.length; i++) {
						GlobalName gn = refNodes[i].getName();
						if(allowedFrom == null)
							list.add(gn);
						else if(isUnderAny(gn, allowedFrom))
							list.add(gn);
					}
				}
			} catch(RepoException ex) {
			}
		}

		return list.iterator();
	}

	/**
	 * Sets the visited flag that getChildren consults; nodes that are not RepoNodeImp are left
	 * unchanged. For a DirAssoc with pairs, each ObjAssoc value is looked up: an object node is
	 * marked, and a directory node is marked together with all its descendants. For an ObjAssoc
	 * only its own node is marked.
	 */
	public void markVisited(Assoc assoc) {
		if (assoc instanceof DirAssoc) {
			int count = assoc.getCount();
			if (count > 0) {
				for (int i=0; i<count; i++) {
					AssocPair pair = assoc.getNth(i);
					if (pair.getValue() instanceof ObjAssoc) {
						ObjAssoc child = (ObjAssoc)pair.getValue();
						try {
							RepoNode repoNode = repoClient.getNode(child.getName(),
								false, false, false, false);
							if(repoNode instanceof RepoObjectNode && repoNode instanceof RepoNodeImp) {
								((RepoNodeImp)repoNode).visited = true;
							}
							else if(repoNode instanceof RepoDirNode && repoNode instanceof RepoNodeImp) {
								((RepoNodeImp)repoNode).visited = true;
								// Passing true walks the whole subtree, so every descendant of the
								// directory is marked.
								Iterator iter = ((RepoDirNode) repoNode).getChildObjects(true, false);
								while(iter.hasNext()) {
									RepoNode grandChild = (RepoNode) iter.next();
									if (grandChild instanceof RepoNodeImp)
										((RepoNodeImp)grandChild).visited = true;
								}
							}
						}  catch(RepoException ex) {
						}
					}
				}
			} else {
				try {
					RepoNode repoNode = repoClient.getNode(((ObjAssoc)assoc).getName(),
						false, false, false, false);
					if(repoNode instanceof RepoNodeImp)
						((RepoNodeImp)repoNode).visited = true;
				}  catch(RepoException ex) {
				}
			}
		} else if (assoc instanceof ObjAssoc) {
			try {
				RepoNode repoNode = repoClient.getNode(((ObjAssoc)assoc).getName(),
					false, false, false, false);
				if(repoNode instanceof RepoNodeImp)
					((RepoNodeImp)repoNode).visited = true;
			}  catch(RepoException ex) {
			}
		}
	}




	/**
	 * Returns a new list, so removing through the iterator does not change the stored array.
	 */
	public Iterator getAllGSVs() {
		ArrayList gsvs = new ArrayList();

		if (globalVariables != null) {
			for (int i=0; i<globalVariables.length; i++) {
				gsvs.add(globalVariables[i]);
			}
		}
		return gsvs.iterator();
	}

	/**
	 * Matches variables whose name has the same parent as globalName, that is, its siblings, and
	 * marks each match with setExtendedGnRef(true) as a side effect. Entries or names that are
	 * null are skipped.
	 */
	public Iterator getGSVInSameDir(GlobalName globalName) {
		ArrayList gsvs = new ArrayList();

		if (globalVariables != null) {
			GlobalName gn = globalName.getParent();

			for (int i=0; i<globalVariables.length; i++) {
				if (globalVariables[i]!= null &&
						globalVariables[i].getName() != null &&
						globalVariables[i].getName().getParent().equals(gn) ) {
					gsvs.add(globalVariables[i]);
					globalVariables[i].setExtendedGnRef(true);
				}
			}
		}
		return gsvs.iterator();
	}

	/**
	 * A later entry for the same uri replaces the earlier one; removeNonStandardMapping deletes
	 * entries by uri prefix and GN string.
	 */
	public void registerNonStandardMapping(String uri, String gn) {
		mNonStdUriToGnMap.put(uri, gn);
	}

	public String getNonStandardGN(String uri) {
		return (String)mNonStdUriToGnMap.get(uri);
	}

	/**
	 * Drops cached state for removed nodes according to where their GlobalName falls. Under the
	 * sequence prefix, the GN-to-uri entry goes, and so does the type's uri-to-GN entry when it
	 * names this node. Under the session or endpoint prefix, one non-standard mapping whose uri
	 * starts with type and maps to this GN is removed. Under the class prefix, the RPC class cache
	 * is cleared, once per call. Every named node is also evicted from mAssocMap, and a null or
	 * empty list does nothing.
	 */
	public void deleteNodes(String type, ArrayList deletedNodes) {
		if (null != deletedNodes && !deletedNodes.isEmpty()) {
			String oldKey = (String)mSeqUriToGnMap.get(type);
			boolean found = false;
			boolean clear = false;
			int size = deletedNodes.size();
			for (int i=0; i<size; i++) {
				RepoNode repoNode = (RepoNode)deletedNodes.get(i);
				if (repoNode != null) {
					GlobalName gn = repoNode.getName();
					String key = null;
					if (null != gn) {
						// The prefix tests form one else-if chain, so each node is handled by at
						// most one of them.
						if (seqPrefix.isParentOf(gn, false)) {
							// found keeps the type's entry from being checked again once it has
							// been removed in this call.
							if (oldKey != null && !found && oldKey.equals(gn.toString())) {
								mSeqUriToGnMap.remove(type);
								found = true;
							}
							mSeqGnToUriMap.remove(gn);
						} else if (sessionPrefix.isParentOf(gn, false)) {
							if (null == key)
								key = gn.toString();
							removeNonStandardMapping(type, key);
						} else if (endpointPrefix.isParentOf(gn, false)) {
							if (null == key)
								key = gn.toString();
							removeNonStandardMapping(type, key);
						} else if (!clear && classPrefix.isParentOf(gn, false)) {
							clear = true;
							mRpcClassMap.clear();
						}
						mAssocMap.remove(gn);
					}
				}
			}
		}
	}
	
	/**
	 * Refreshes cached ObjAssoc data for changed object nodes, ignoring directories and nulls. A
	 * node whose data cannot be read is evicted, so the next get fetches it again.
	 */
	public void updateNodes(String type, ArrayList updateNodes) {
		int size = updateNodes.size();
		boolean clear = false;
		for (int i=0; i<size; i++) {
			RepoNode repoNode = (RepoNode)updateNodes.get(i);
			if (repoNode != null && !(repoNode instanceof RepoDirNode)) {
				GlobalName gn = repoNode.getName();

				// The RPC class cache is cleared at most once per call, when the first class node
				// is seen.
				if (!clear && classPrefix.isParentOf(gn, false)) {
					clear = true;
					mRpcClassMap.clear();
				}
				try {
					ObjAssoc obj   = new ObjAssoc(gn, ((RepoObjectNode)repoNode).getData());
					mAssocMap.put(gn, obj);
				} catch(RepoException ex) {
					mAssocMap.remove(gn);
				}
			}
		}
	}

	/**
	 * Same refresh as updateNodes for a single node, but it leaves the RPC class cache untouched.
	 */
	public void updateNodeData(RepoNode repoNode) {
		if (repoNode != null && !(repoNode instanceof RepoDirNode)) {
			GlobalName gn = repoNode.getName();
			try {
				ObjAssoc obj   = new ObjAssoc(gn, ((RepoObjectNode)repoNode).getData());
				mAssocMap.put(gn, obj);
			} catch(RepoException ex) {
				mAssocMap.remove(gn);
			}
		}
	}
	
	/**
	 * Scans the direct subdirectories of the node with id 0, skipping the one named tibco. It
	 * returns the first GN that findAdapterAlias finds for alias, or null if none matches or a
	 * RepoException occurs.
	 */
	public GlobalName getAdapterReferencingGN(GlobalName alias) {   	
    	GlobalName gn = null;
        if (repoClient != null) {
            try {
         		RepoNode node = repoClient.getNodeById(0);
         		// node only contains next level objects and dirs
        		Iterator<RepoNode> iter =((RepoDirNode)node).getChildObjects(false, false);
        		while (iter.hasNext()) {
        			    node = iter.next();
	        		    // intern() makes the identity test against the literal act as a content
	        		    // comparison, since string literals are interned.
	        		    if ((node instanceof RepoDirNode) && (node.getRelativeName().intern() != "tibco")) {
	        		    	gn = findAdapterAlias(alias, (RepoDirNode)node);
	            		    if (gn != null) {	    
	                			return gn;
	            		    }
	        		    }
        		 }
            } catch(RepoException eex) {
            }
        }
        return gn;
	}

	/**
	 * Builds the designer folder map on the first call, then reports whether at least one schema
	 * path differs from its designer path.
	 */
	public boolean hasDesignerFolder() {
		if (designerFolderMap == null) {
			// The map is created before building so buildDesignerFolderMap can fill it. If the
			// build fails it stays empty and, being non-null, is not built again.
			designerFolderMap = new HashMap();
 			buildDesignerFolderMap();
		}
		return designerFolderMap.size() > 0;
	}	
	
	/**
	 * Maps a schema's local path to its path under the designer folder, or returns null when the
	 * path has no entry.
	 */
	public String retriveDesignerFolderUri(String uri) {
		if (designerFolderMap == null) {
			designerFolderMap = new HashMap();
 			buildDesignerFolderMap();
		}	
		return (String)designerFolderMap.get(uri);
	}
	
	/**
	 * renameLoader is given designerFolderMap, which is built first if neither lookup above
	 * has built it yet.
	 */
	public InputStream renameRefUri(InputStream schemaStream, String schemaPath) throws OperationFailedException {
		if (renameLoader == null) {
			if (designerFolderMap == null) {
				designerFolderMap = new HashMap();
				buildDesignerFolderMap();
			}
			// The loader keeps a reference to the map and is reused for every later stream until
			// destroy drops it.
			renameLoader = new RenameRefUriAssocXMLLoader(designerFolderMap);
		}
		return renameLoader.substituteRenamedUri(schemaStream, schemaPath);
	}
	
	/**
	 * Searches only a nodeDir that has a direct subdirectory named _adapter. It then walks every
	 * object under nodeDir recursively and returns the name of the first one whose _alias data
	 * value equals gn.
	 */
	private GlobalName findAdapterAlias(GlobalName gn, RepoDirNode nodeDir) {
    	GlobalName alias = null;
    	try {
        	Iterator<RepoNode> dirIter = nodeDir.getChildObjects(false, false);
        	while (dirIter.hasNext()) {
            	    RepoNode node = dirIter.next();
            	    if ((node instanceof RepoDirNode) && (node.getRelativeName().intern() == adapterFolderName)) {
                    	    // Reassigning dirIter means the outer loop ends as soon as this
                    	    // recursive walk is exhausted.
                    	    dirIter = nodeDir.getChildObjects(true, true);
                    	    while (dirIter.hasNext()) {
                    	    	node = dirIter.next();
                            	if ((node instanceof RepoObjectNode)) {
                            		alias = (GlobalName)((RepoObjectNode)node).getDataValue("_alias");
                            		if ((alias != null) && (alias.equals(gn)))
                            			return node.getName();
                            	}
                    	    }
            	    }
            }
    	} catch (RepoException e) {
    	}
    	return null;
    }

	
	/**
	 * Removes at most one entry whose uri starts with oldKey and whose GN string equals gn.
	 * Breaking right after removing from the map keeps the key-set iterator from being advanced
	 * after the map changed, which would throw ConcurrentModificationException.
	 */
	private void removeNonStandardMapping(String oldKey, String gn) {
		Set uris = mNonStdUriToGnMap.keySet();
		for (Iterator it = uris.iterator(); it.hasNext();) {
			String str = (String)it.next();
			if (str.startsWith(oldKey)) {
				if (((String)mNonStdUriToGnMap.get(str)).equals(gn)) {
					mNonStdUriToGnMap.remove(str);
					break;
				}
			}
		}
	}

	/**
	 * Builds one ObjAssoc per variable, named by its full path and holding a globalVariable Assoc
	 * with a name and a value. Repository variables come first. A supplied value with the same
	 * name overrides the repository value and is removed from gsvValues, which changes the
	 * caller's Properties. Remaining supplied keys are appended as new variables.
	 */
	private void initGlobalVariables(Properties gsvValues) {
		String values[][] = null;
		globalVariables = null;
		try {
			values = repoClient != null ? repoClient.getAllGlobalVarVals() : null;
			if (values != null && values.length > 0) {
				globalVariables = new ObjAssoc[values.length];
				for (int i=0; i<values.length; i++) { 
					globalVariables[i] = new ObjAssoc(new GlobalName(values[i][0]));
					if (gsvValues != null && gsvValues.containsKey(values[i][0])) {
						values[i][1] = gsvValues.getProperty(values[i][0]);
						gsvValues.remove(values[i][0]);
					}
					String gsvName = null;
					// Only a slash after the first character splits off the name, so a/b/c gives c
					// while /c keeps /c.
					int indx = values[i][0].lastIndexOf('/');
					Assoc assoc =new Assoc();
					if (indx > 0) {
						gsvName = values[i][0].substring(indx+1);
						assoc.append(nameKey,gsvName);
					} else {
						assoc.append(nameKey,values[i][0]);
					}
					assoc.append("value", values[i][1]);
					globalVariables[i].append("globalVariable", assoc);	
				}
			} 

			if (gsvValues != null && gsvValues.size() > 0) {
				// For example, three repository variables plus two supplied values, one of which
				// overrides a repository variable, leave one remaining key and give an array of
				// four.
				int existingCount = globalVariables != null ? globalVariables.length : 0;
				// The array has room for every remaining supplied value, and each remaining key is
				// added.
				ObjAssoc gsvs[] = new ObjAssoc[gsvValues.size() + existingCount];
				for (int i=0; i<existingCount; i++)
					gsvs[i] = globalVariables[i];
				int counter = existingCount;
				try {
					for (Iterator it = gsvValues.keySet().iterator(); it.hasNext();) {
					String key = (String)it.next();
					String value = gsvValues.getProperty(key);
					gsvs[counter] = new ObjAssoc(new GlobalName(key));
					String gsvName = null;
					int indx = key.lastIndexOf('/');
					Assoc assoc =new Assoc();
					
					if (indx > 0) {
						gsvName = key.substring(indx+1);
						assoc.append(nameKey,gsvName);
					} else {
						assoc.append(nameKey,key);
					}
					assoc.append("value",value);
					gsvs[counter].append("globalVariable", assoc);
					counter++;
					}
				} catch (Exception e) {
				}
				// If appending fails partway, the array is still kept and its unfilled tail holds
				// nulls, which getGSVInSameDir skips.
				globalVariables = gsvs;
			}
		} catch (RepoException e) {
		}
	}

	/**
	 * Stops at the first allowed GN that is a parent of gn.
	 */
	private boolean isUnderAny(GlobalName gn, GlobalName[] allowed) {
		boolean found = false;
		for(int i = 0; !found && i < allowed.length; i++) {
			found = allowed[i].isParentOf(gn, false);
		}

		return found;
	}
	
	/**
	 * Walks every node below the designer prefix and looks at each object whose resourceType is
	 * folder. Each GlobalName value in its data that lies outside the designer prefix is treated
	 * as a schema and converted to a uri through mapperRegistry. Its local path is mapped to the
	 * folder's designer path plus the schema's short name. Pairs whose two paths are equal are not
	 * stored.
	 */
	private void buildDesignerFolderMap() {
		try {
			RepoNode node = repoClient.getNode(designerPrefix, false, false, false, false);
			if(node instanceof RepoDirNode) {
				Iterator<RepoNode> iter =((RepoDirNode)node).getChildObjects(true, true);
				while (iter.hasNext()) {
					RepoNode resource = iter.next();	
					if (resource instanceof RepoObjectNode) {
						RepoObjectNode objNode = (RepoObjectNode)resource;
						Object type = objNode.getDataValue(resourceTypeKey);
						if (type instanceof String && type.equals(folderType)) {
							GlobalName gn = resource.getName();
							Assoc data = objNode.getData();
							// Entries are read from last to first, with the decrement done inside
							// the getNth call.
							for (int i = data.getCount()-1; i >= 0; ) {
								Object gnValue = data.getNth(i--).getValue();
								if (gnValue instanceof GlobalName && !designerPrefix.isParentOf((GlobalName)gnValue, false)) {
									GlobalName schemaGN = (GlobalName)gnValue;
									VPath schemaPath = new VPath(mapperRegistry.globalNameToUri(schemaGN, this));
									String oldKey = schemaPath.getLocalPath();
									String designerPath;
									String newKey;
									designerPath = buildDesignerPath(gn.getParent(), (String)data.get(nameKey)); 
									newKey = designerPath + schemaPath.getShortName();
									if (!oldKey.equals(newKey)) {
										designerFolderMap.put(oldKey, newKey);
									}
								}
							}
						}
					}
				}
			}
		} catch (RepoException e) {
		}
	}
	
	/**
	 * Skips the first three segments of the GN path and ends with a slash. For example, segments
	 * p0, p1, p2, x, y with folder F give /x/y/F/, and a path of three or fewer segments gives
	 * /F/.
	 */
	private String buildDesignerPath(GlobalName designerResourceGN, String designerFolderName) {
		StringBuffer path = new StringBuffer();
		String[] pathArray = designerResourceGN.getPathArray();
		for (int i=3; i <pathArray.length; i++) {
			path.append('/');
			path.append(pathArray[i]);
		}
		path.append('/');
		path.append(designerFolderName);
		path.append('/');
		return path.toString();
	}
		
	private final static GlobalName classPrefix = InfraUriHelper.PREFIX_CLASS_GN;
	private final static GlobalName seqPrefix = InfraUriHelper.PREFIX_SEQ_GN;
	private final static GlobalName sessionPrefix = InfraUriHelper.PREFIX_SESSION_GN;
	private final static GlobalName endpointPrefix = InfraUriHelper.PREFIX_ENDPOINT_GN;
	private final static GlobalName designerPrefix = InfraUriHelper.PREFIX_DESIGNER_GN;
	private final static String folderType = "folder";
	private final static String nameKey = "name";
	private final static String resourceTypeKey = "resourceType";
	private final static String adapterFolderName = "_adapter";
	
	/**
	 * A proxy for a schema model over fetching the schema references and
	 * cached as necessary.
	 */
	private SchemaModelProvider schemaModelProvider;

	private RepoClient repoClient;

	private String projectRoot;

	private MapperRegistry mapperRegistry;
	
	/**
	 * Null when there are no variables; after initGlobalVariables, repository variables come
	 * before appended supplied ones.
	 */
	private ObjAssoc globalVariables[];

	private RenameRefUriAssocXMLLoader renameLoader;
	
	/**
	 * Null means not built yet; the three designer-folder methods create and fill it on first use.
	 */
	private HashMap designerFolderMap;
	
  /**
   * Package-visible caches: mAssocMap holds Assoc wrappers by GlobalName, and mNonStdUriToGnMap
   * holds uri-to-GN-string pairs. mSeqUriToGnMap is keyed by type and mSeqGnToUriMap by
   * GlobalName. This class itself only prunes or clears the sequence, RPC class and schema type
   * maps.
   */
  HashMap mSeqGnToUriMap, mSeqUriToGnMap, mNonStdUriToGnMap, mAssocMap, mRpcClassMap;
  HashMap mSchemaUriToTypes;
}
