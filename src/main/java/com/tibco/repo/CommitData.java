/*
 * Collects one commit's changes to the repository together with the committing user and a version
 * number. Added and modified nodes are held as Node objects, and deleted and renamed nodes as
 * integer ids. Renamed ids have parallel arrays of original names and parent-change flags. merge
 * folds another CommitData into this one so that several commits combine into one net change.
 * shallowClone copies only the arrays, while clone(boolean) also copies the nodes, variables and
 * ACL entries. Arrays may be null, and the methods treat that as empty; merge also turns arrays it
 * empties back into null.
 */
package com.tibco.repo;

import com.tibco.infra.repository.PermissionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;

/**
 * CommitData holds a set of changes to the Repository state: added,
 * modified, deleted and renamed nodes, modified and removed global
 * variables, added and deleted ACLs and secure added and modified nodes,
 * together with the user and version of the commit.
 */

public final class CommitData 
	implements Cloneable
{
	/**
	 * Node arrays hold node content; merge matches entries across two sets by Node.id, and a null
	 * slot means the entry was cleared.
	 */
	Node[]     added;
	Node[]     modified;
	/**
	 * Original name of each renamed node, indexed in parallel with renamed. merge reads
	 * origNames[i] and isParentChanged[i] for every renamed[i], so whenever renamed is set these
	 * two must be non-null and at least as long.
	 */
	String[]   origNames;
	boolean[]  isParentChanged;
	/**
	 * Ids of deleted nodes. A 0 entry counts as cleared: merge zeroes incoming deletions that
	 * cancel an add, and it skips 0 entries of the incoming set.
	 */
	int[]      deleted;
	/**
	 * Ids of renamed nodes; 0 marks a cleared slot, which merge drops when it rebuilds the three
	 * parallel arrays.
	 */
	int[]      renamed;
	GlobalVar[] modVars;
	/**
	 * Names of removed global variables, compared by equals with GlobalVar.getName() in merge.
	 */
	String[]   remVars;
	/**
	 * Interned by the constructor; merge overwrites it with the incoming set's user.
	 */
	String     user;
	int        version;
	PermissionInfo[] aclAdded = null;
	PermissionInfo[] aclDeleted = null;
 	/**
 	 * Secure node arrays are copied and cloned like added and modified, but merge only
 	 * concatenates them without matching ids.
 	 */
 	Node[]     secureAdded;
 	Node[]     secureModified;

	/**
	 * Construct a CommitData object.
	 * @param user            User identifier
	 */
	public CommitData(String user) {
		// Interning lets equal user strings share one instance; a null user is stored as null.
		if (null != user) user = user.intern();
		this.user = user;
	}

	public String toString() {
		// Reports only array lengths, counting a null array as 0; origNames and isParentChanged
		// are not reported.
		return "{commitData user=" + user +
			" version=" + version +
			" nAdded=" + (added == null ? 0 : added.length) +
			" nMod=" + (modified == null ? 0 : modified.length) +
			" nDel=" + (deleted == null ? 0 : deleted.length) +
			" nRen=" + (renamed == null ? 0 : renamed.length) +
			" nVarMod=" + (modVars == null ? 0 : modVars.length) +
			" nVarDel=" + (remVars == null ? 0 : remVars.length) +
			" nAclAdded=" + (aclAdded == null ? 0 : aclAdded.length) +
			" nAclDeleted=" + (aclDeleted == null ? 0 : aclDeleted.length) +
			" nSecureAdded=" + (secureAdded == null ? 0 : secureAdded.length) +
			" nSecureModified=" + (secureModified == null ? 0 : secureModified.length) +
			"}";
	}

	/**
	 * For internal use only.
	 */
	public Node[] getModified() {
		return modified;
	}

	/**
	 * For internal use only.
	 */
	public Node[] getSecureModified() {
		return secureModified;
	}

	/**
	 * For internal use only.
	 */
	public void setModified(Node nodes[]) {
		// Stores the caller's array itself, not a copy. merge may null out entries of this array
		// in place before replacing it, so the caller's array can change too. The other getters
		// and setters share arrays the same way.
		modified = nodes;
	}

	/**
	 * For internal use only.
	 */
	public void setSecureModified(Node nodes[]) {
		secureModified = nodes;
	}

	/**
	 * For internal use only.
	 */
	public Node[] getAdded() {
		return added;
	}

	/**
	 * For internal use only.
	 */
	public Node[] getSecureAdded() {
		return secureAdded;
	}

	/**
	 * For internal use only.
	 */
	public void setAdded(Node nodes[]) {
		added = nodes;
	}

	/**
	 * For internal use only.
	 */
	public void setSecureAdded(Node nodes[]) {
		secureAdded = nodes;
	}

	/**
	 * For internal use only.
	 */
	public int[] getDeleted() {
		return deleted;
	}

	/**
	 * For internal use only.
	 */
	public void setDeleted(int nodes[]) {
		deleted = nodes;
	}

	/**
	 * For internal use only.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * For internal use only.
	 */
	public void setVersion(int v) {
		version = v;
	}

	/**
	 * For internal use only.
	 */
	public int[] getRenamed() {
		return renamed;
	}

	/**
	 * For internal use only.
	 */
	public void setRenamed(int nodes[]) {
		renamed = nodes;
	}

	/**
	 * For internal use only.
	 */
	public String[] getOrigNames() {
		return origNames;
	}

	/**
	 * For internal use only.
	 */
	public void setOrigNames(String names[]) {
		origNames = names;
	}

	/**
	 * For internal use only.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * For internal use only.
	 */
	public GlobalVar[] getModVars() {
		return modVars;
	}

	/**
	 * For internal use only.
	 */
	public void setModVars(GlobalVar vars[]) {
		modVars = vars;
	}

	/**
	 * For internal use only.
	 */
	public String[] getRemVars() {
		return remVars;
	}

	/**
	 * For internal use only.
	 */
	public void setRemVars(String vars[]) {
		remVars = vars;
	}

	/**
	 * For internal use only.
	 */
 	public void setAddedACL(PermissionInfo[] newACLS) {
 		aclAdded = newACLS;
 	}

	/**
	 * For internal use only.
	 */
 	public PermissionInfo[] getAddedACL() {
 		return aclAdded;
 	}

	/**
	 * For internal use only.
	 */
 	public void setDeletedACL(PermissionInfo[] oldACLS) {
 		aclDeleted = oldACLS;
 	}

	/**
	 * For internal use only.
	 */
 	public PermissionInfo[] getDeletedACL() {
 		return aclDeleted;
 	}

	/**
	 * Returns a <i>boolean</i>, indicating whether the CommitData
	 * contains any modifications.
	 *
	 * @return              true if the CommitData object is empty
	 */
	public boolean isEmpty() {
		// A null array and a zero-length one both count as empty, and user, version, origNames and
		// isParentChanged play no part. An array holding only null entries still makes the set
		// non-empty.
		if ((added != null && added.length > 0)
		 || (modified != null && modified.length > 0)
		 || (deleted != null && deleted.length > 0)
		 || (renamed != null && renamed.length > 0)
		 || (modVars != null && modVars.length > 0)
		 || (remVars != null && remVars.length > 0)
 		 || (aclAdded != null && aclAdded.length > 0)
 		 || (aclDeleted != null && aclDeleted.length > 0)
		 || (secureAdded != null && secureAdded.length > 0)
		 || (secureModified != null && secureModified.length > 0)) {
			return false;
		}
		return true;
	}

	/**
	 * For internal use only.
	 */
	public Object shallowClone() {
		// Passing user through the constructor interns it again.
		CommitData cd = new CommitData(user);
		// Each array field gets a new array of the same length holding the same element objects.
		// Changes made to a Node, GlobalVar or PermissionInfo through the copy show in the
		// original, while nulling or reordering slots of the copy does not.
		if (added != null) {
			cd.added = new Node[added.length];
			System.arraycopy(added, 0, cd.added, 0, added.length);
		}
		if (modified != null) {
			cd.modified = new Node[modified.length];
			System.arraycopy(modified, 0, cd.modified, 0, modified.length);
		}
		if (deleted != null) {
			cd.deleted = new int[deleted.length];
			System.arraycopy(deleted, 0, cd.deleted, 0, deleted.length);
		}
		if (origNames != null) {
			cd.origNames = new String[origNames.length];
			System.arraycopy(origNames, 0, cd.origNames, 0, origNames.length);
		}
		if (renamed != null) {
			cd.renamed = new int[renamed.length];
			System.arraycopy(renamed, 0, cd.renamed, 0, renamed.length);
		}	
		if (isParentChanged != null) {
 			cd.isParentChanged = new boolean[isParentChanged.length];
 			System.arraycopy(isParentChanged, 0, cd.isParentChanged, 0, isParentChanged.length);
		}
		if (secureAdded != null) {
			cd.secureAdded = new Node[secureAdded.length];
			System.arraycopy(secureAdded, 0, cd.secureAdded, 0, secureAdded.length);
		}
		if (secureModified != null) {
			cd.secureModified = new Node[secureModified.length];
			System.arraycopy(secureModified, 0, cd.secureModified, 0, secureModified.length);
		}
		if (modVars != null) {
			cd.modVars = new GlobalVar[modVars.length];
			System.arraycopy(modVars, 0, cd.modVars, 0, modVars.length);
		}
		if (remVars != null) {
			cd.remVars = new String[remVars.length];
			System.arraycopy(remVars, 0, cd.remVars, 0, remVars.length);
		}
		cd.version = version;
		if (aclAdded != null) {
			cd.aclAdded = new PermissionInfo[aclAdded.length];
			System.arraycopy(aclAdded, 0, cd.aclAdded, 0, aclAdded.length);
		}
		if (aclDeleted != null) {
			cd.aclDeleted = new PermissionInfo[aclDeleted.length];
			System.arraycopy(aclDeleted, 0, cd.aclDeleted, 0, aclDeleted.length);
		}
		return cd;
	}

	/**
	 * Create a copy of this object, cloning the contained nodes,
	 * global variables and ACL lists.
	 */
	public Object clone() {
		// Forwards true as the flag that each Node.clone receives.
		return clone(true);
	}
	/**
	 * Unlike shallowClone, builds a new element for each non-null entry. Nodes go through
	 * Node.clone(shallow), global variables through GlobalVar.clone, and ACL entries are rebuilt.
	 * Ints and Strings are copied as they are, and null entries stay null.
	 */
	public Object clone(boolean shallow) {
		CommitData cd = new CommitData(user);
		if (added != null) {
			cd.added = new Node[added.length];
			for (int i = 0; i < cd.added.length; ++ i) {
				Node node;
				if ((node = added[i]) != null)
					cd.added[i] = node.clone(shallow);
			}
		}
		if (modified != null) {
			cd.modified = new Node[modified.length];
			for (int i = 0; i < cd.modified.length; ++ i) {
				Node node;
				if ((node = modified[i]) != null)
					cd.modified[i] = node.clone(shallow);
			}
		}
		if (deleted != null) {
			cd.deleted = new int[deleted.length];
			for (int i = 0; i < cd.deleted.length; ++ i) {
				cd.deleted[i] = deleted[i];
			}
		}
		if (origNames != null) {
			cd.origNames = new String[origNames.length];
			for (int i = 0; i < cd.origNames.length; ++ i) {
				cd.origNames[i] = origNames[i];
			}
		}
		if (renamed != null) {
			cd.renamed = new int[renamed.length];
			for (int i = 0; i < cd.renamed.length; ++ i) {
				cd.renamed[i] = renamed[i];
			}
		}
		if (isParentChanged != null) {
 			cd.isParentChanged = new boolean[isParentChanged.length];
			for (int i = 0; i < cd.isParentChanged.length; ++ i) {
				cd.isParentChanged[i] = isParentChanged[i];
			}
		}
		if (secureAdded != null) {
			cd.secureAdded = new Node[secureAdded.length];
			for (int i = 0; i < cd.secureAdded.length; ++ i) {
				Node node;
				if ((node = secureAdded[i]) != null)
					cd.secureAdded[i] = node.clone(shallow);
			}
		}
		if (secureModified != null) {
			cd.secureModified = new Node[secureModified.length];
			for (int i = 0; i < cd.secureModified.length; ++ i) {
				Node node;
				if ((node = secureModified[i]) != null)
					cd.secureModified[i] = node.clone(shallow);
			}
		}
		if (modVars != null) {
			cd.modVars = new GlobalVar[modVars.length];
			for (int i = 0; i < cd.modVars.length; ++ i) {
				if (modVars[i] != null) {
					try {
						cd.modVars[i] = (GlobalVar) modVars[i].clone();
					} catch (CloneNotSupportedException e) {
						// the copy is left null
					}
				}
			}
		}
		if (remVars != null) {
			cd.remVars = new String[remVars.length];
			for (int i = 0; i < cd.remVars.length; ++ i) {
				cd.remVars[i] = remVars[i];
			}
		}
		cd.version = version;
 		if (aclAdded != null) {
 			cd.aclAdded = new PermissionInfo[aclAdded.length];
 			for (int i = 0; i < cd.aclAdded.length; ++ i) {
 				PermissionInfo perm;
 				if ((perm = aclAdded[i]) != null) {
 					// Vector.clone copies the list but not its elements, so the new PermissionInfo
 					// gets its own ACL list sharing the element objects; a null list is passed on
 					// as null.
 					Vector acls = perm.getACL();
 					if (acls != null) {
 						acls = (Vector) acls.clone();
 					}
 					cd.aclAdded[i] = new PermissionInfo(perm.getPriv(), acls, perm.getRulePath());
 				}
 			}
 		}
 		if (aclDeleted != null) {
 			cd.aclDeleted = new PermissionInfo[aclDeleted.length];
 			for (int i = 0; i < cd.aclDeleted.length; ++ i) {
 				PermissionInfo perm;
 				if ((perm = aclDeleted[i]) != null) {
 					Vector acls = perm.getACL();
 					if (acls != null) {
 						acls = (Vector) acls.clone();
 					}
 					cd.aclDeleted[i] = new PermissionInfo(perm.getPriv(), acls, perm.getRulePath());
 				}
 			}
 		}
		return cd;
	}

	/**
	 * Merge a set of modifications into this set. Where both sets touch the
	 * same node or global variable, the entry of the given set wins. Entries
	 * of the given set may be cleared during the merge. The user and version
	 * are taken from the given set.
	 * 
	 * @param cd            the Commit Data objects to merge
	 */
	public void merge(CommitData cd) {
		// Null and self-merge return without any change, so user and version are left as they
		// were.
		if (cd == null || cd == this) {
			return;
		}
		
		//	remove nodes which exist as deleted
		if (cd.deleted != null) {
			// An id deleted in cd that was added here cancels out: the added node is dropped, and
			// cd.deleted[i] is zeroed so the deletion is not recorded either. Example: added ids
			// [5, 6] and cd.deleted [5] give added [6] and nothing new in deleted.
			for (int i = 0; i < cd.deleted.length; ++i) {
				if (added != null) {
					for (int j = 0; j < added.length; ++j) {
						if (added[j] != null && added[j].id == cd.deleted[i]) {
							added[j] = null;
							cd.deleted[i] = 0;
						}
					}	
				}
				//	removed modified and rename which correspond to deleted nodes
				if (modified != null) {
					for (int j = 0; j < modified.length; ++j) {
						if (modified[j] != null && modified[j].id == cd.deleted[i]) {
							modified[j] = null;
						}
					}
				}
				// origNames and isParentChanged are cleared at the same index, which relies on
				// them being as long as renamed.
				if (renamed != null) {
					for (int j = 0; j < renamed.length; ++j) {
						if (renamed[j] == cd.deleted[i]) {
							renamed[j] = 0;
							origNames[j] = null;
							isParentChanged[j] = false;
						}
					}
				}
			}
		}

		//	merge a list of added nodes.
		Node[] newAdded = new Node[((added == null) ? 0 : added.length) 
								+  ((cd.added == null) ? 0 : cd.added.length)];
		// The surviving entries here come first, then each entry of cd.added in order. The result
		// is trimmed to the count, or becomes null when nothing is left.
		int adds = 0;
		if (added != null) {
			for (int i = 0; i < added.length; ++i) {
				if (added[i] != null) {
					newAdded[adds++] = added[i];
				}
			}
		}
		if (cd.added != null) {
			for (int i = 0; i < cd.added.length; ++i) {
				newAdded[adds++] = cd.added[i];
			}
		}
		if (adds > 0) {
			added = new Node[adds];
			System.arraycopy(newAdded, 0, added, 0, adds);
		} else {
			added = null;
		}

		//	merge a list of deleted nodes
		int[] newDeleted = new int[((deleted == null) ? 0 : deleted.length) 
								+  ((cd.deleted == null) ? 0 : cd.deleted.length)];
		// Existing deletions are all kept, while cd's zeroed entries, the cancelled ones, are
		// skipped.
		int deletes = 0;
		if (deleted != null) {
			for (int i = 0; i < deleted.length; ++i) {
				newDeleted[deletes++] = deleted[i];
			}
		}
		if (cd.deleted != null) {
			for (int i = 0; i < cd.deleted.length; ++i) {
				if (cd.deleted[i] != 0) {
					newDeleted[deletes++] = cd.deleted[i];
				}
			}
		}
		if (deletes > 0) {
			deleted = new int[deletes];
			System.arraycopy(newDeleted, 0, deleted, 0, deletes);
		} else {
			deleted = null;
		}
		
		//	merge a list of modified nodes.  Take last modified node,
		//	that means replace current copy if one.
		if (cd.modified != null) {
			// A cd modification whose id was added here replaces the added entry, so the node
			// stays recorded as added but with the newer content. One whose id is already modified
			// here replaces that entry instead. In both cases the cd slot is nulled so it is not
			// appended again below.
			for (int i = 0; i < cd.modified.length; ++i) {
				if (cd.modified[i] == null) {
					continue;
				}
				if (added != null) {
					for (int j = 0; j < added.length; ++j) {
						if (added[j] != null && cd.modified[i] != null && 
								added[j].id == cd.modified[i].id) {
							added[j] = cd.modified[i];
							cd.modified[i] = null;
						}
					}	
				}
				if (modified == null) {
					continue;
				}
				for (int j = 0; j < modified.length; ++j) {
					if (modified[j] != null && cd.modified[i] != null&& 
							modified[j].id == cd.modified[i].id) {
						modified[j] = cd.modified[i];
						cd.modified[i] = null;
					}
				}	
			}
		}
		// Unmatched cd modifications are appended after the existing ones, dropping nulls.
		Node[] newModified = new Node[((modified == null) ? 0 : modified.length)
					+  ((cd.modified == null) ? 0 : cd.modified.length)];
		int modifieds = 0;
		if (modified != null) {
			for (int i = 0; i < modified.length; ++i) {
				if (modified[i] != null) {
					newModified[modifieds++] = modified[i];
				}
			}
		}
		if (cd.modified != null) {
			for (int i = 0; i < cd.modified.length; ++i) {
				if (cd.modified[i] != null) {
					newModified[modifieds++] = cd.modified[i];
				}
			}
		}
		if (modifieds > 0) {
			modified = new Node[modifieds];
			System.arraycopy(newModified, 0, modified, 0, modifieds);
		} else {
			modified = null;
		}

		//	drop renames of nodes which are already added or renamed here
		if (cd.renamed != null) {
			// A cd rename of a node added here is dropped, and so is a rename of a node already
			// renamed here, which keeps the original name recorded here. Example: node 7 renamed
			// here from a to b and in cd from b to c leaves one entry, 7 with a.
			for (int i = 0; i < cd.renamed.length; ++i) {
				if (cd.renamed[i] == 0) {
					continue;
				}
				if (added != null) {
					for (int j = 0; j < added.length; ++j) {
						if (added[j] != null && added[j].id == cd.renamed[i]) {
							cd.renamed[i] = 0;
							cd.origNames[i] = null;
							cd.isParentChanged[i] = false;
						}
					}	
				}
				if (renamed == null) {
					continue;
				}
				for (int j = 0; j < renamed.length; ++j) {
					if (renamed[j] != 0 && renamed[j] == cd.renamed[i]) {
						cd.renamed[i] = 0;
						cd.origNames[i] = null;
						cd.isParentChanged[i] = false;
					}
				}
			}
		}
		
		//	merge a list of renamed nodes.
		int[] newRenamed = new int[((renamed == null) ? 0 : renamed.length) 
								+  ((cd.renamed == null) ? 0 : cd.renamed.length)];
		String[] newNames = new String[((renamed == null) ? 0 : renamed.length) 
								+  ((cd.renamed == null) ? 0 : cd.renamed.length)];
		boolean[] newIsParentChanged = new boolean[((renamed == null) ? 0 : renamed.length) 
                		+  ((cd.renamed == null) ? 0 : cd.renamed.length)];
		// The three parallel arrays are filled with one shared index, skipping 0 ids, so they stay
		// aligned.
		int renames = 0;
		if (renamed != null) {
			for (int i = 0; i < renamed.length; ++i) {
				if (renamed[i] != 0) {
					newRenamed[renames] = renamed[i];
					newNames[renames] = origNames[i];
					newIsParentChanged[renames++] = isParentChanged[i];
				}
			}
		}
		if (cd.renamed != null) {
			for (int i = 0; i < cd.renamed.length; ++i) {
				if (cd.renamed[i] != 0) {
					newRenamed[renames] = cd.renamed[i];
					newNames[renames] = cd.origNames[i];
					newIsParentChanged[renames++] = cd.isParentChanged[i];
				}
			}
		}
		if (renames > 0) {
			renamed = new int[renames];
			origNames = new String[renames];
			isParentChanged = new boolean[renames];
			for (int i = 0; i < renames; ++i) {
				renamed[i] = newRenamed[i];
				origNames[i] = newNames[i];
				isParentChanged[i] = newIsParentChanged[i];
			}
		} else {
			renamed = null;
			origNames = null;
			isParentChanged = null;
		}

		if (cd.remVars != null) {
			// A variable removed in cd cancels any modification of the same name held here.
			for (int i = 0; i < cd.remVars.length; ++i) {
				if (modVars != null) {
					for (int j = 0; j < modVars.length; ++j) {
						if (modVars[j] != null && cd.remVars[i] != null &&
							cd.remVars[i].equals(modVars[j].getName())) {
							modVars[j] = null;
						}
					}
				}
			}
		}

		if (cd.modVars != null) {
			for (int i = 0; i < cd.modVars.length; ++i) {
				if (null == cd.modVars[i]) {
					continue;
				}
				// A variable modified in cd lifts an earlier removal of that name here.
				if (remVars != null) {
					for (int j = 0; j < remVars.length; ++j) {
						if (remVars[j] != null &&
							remVars[j].equals(cd.modVars[i].getName())) {
							remVars[j] = null;
						}
					}
				}
				
				if (modVars != null) {
					// A modification of a name already modified here replaces that entry in place
					// and is nulled in cd so it is not appended again. Names are compared only
					// when cd's name is non-null.
					for (int j = 0; j < modVars.length; ++j) {
						if (modVars[j] != null && cd.modVars[i] != null && 
							cd.modVars[i].getName() != null && 
								cd.modVars[i].getName().equals(modVars[j].getName())) {
							modVars[j] = cd.modVars[i];
							cd.modVars[i] = null;
						}
					}
				}
			}
		}
		// Keeps existing entries first, then unmatched cd entries, dropping nulls; an empty result
		// becomes null. Removed names are rebuilt below the same way.
		GlobalVar[] newModVars = new GlobalVar[((modVars == null) ? 0 : modVars.length) 
								+  ((cd.modVars == null) ? 0 : cd.modVars.length)];
		int modV = 0;
		if (modVars != null) {
			for (int i = 0; i < modVars.length; ++i) {
				if (modVars[i] != null) {
					newModVars[modV++] = modVars[i];
				}
			}
		}
		if (cd.modVars != null) {
			for (int i = 0; i < cd.modVars.length; ++i) {
				if (cd.modVars[i] != null) {
					newModVars[modV++] = cd.modVars[i];
				}
			}
		}
		if (modV > 0) {
			modVars = new GlobalVar[modV];
			System.arraycopy(newModVars, 0, modVars, 0, modV);
		} else {
			modVars = null;
		}
		String[] newRemVars = new String[((remVars == null) ? 0 : remVars.length) 
		                                 +  ((cd.remVars == null) ? 0 : cd.remVars.length)];
		int remV = 0;
		if (remVars != null) {
			for (int i = 0; i < remVars.length; ++i) {
				if (remVars[i] != null) {
					newRemVars[remV++] = remVars[i];
				}
			}
		}
		if (cd.remVars != null) {
			for (int i = 0; i < cd.remVars.length; ++i) {
				if (cd.remVars[i] != null) {
					newRemVars[remV++] = cd.remVars[i];
				}
			}
		}
		if (remV > 0) {
			remVars = new String[remV];
			System.arraycopy(newRemVars, 0, remVars, 0, remV);
		} else {
			remVars = null;
		}
		// ACL and secure arrays are concatenated through join, with no matching by id or name.
		aclAdded = join(aclAdded, cd.aclAdded, new PermissionInfo[0]);
		aclDeleted = join(aclDeleted, cd.aclDeleted, new PermissionInfo[0]);
		secureAdded = join(secureAdded, cd.secureAdded, new Node[0]);
		secureModified = join(secureModified, cd.secureModified, new Node[0]);
		// user and version are taken from cd, replacing this set's values.
		user = cd.user;
		version = cd.version;
	}

	/** The non-null entries of a, then of b, in an array of empty's type, or null when there are none. */
	private static <T> T[] join(T[] a, T[] b, T[] empty) {
		ArrayList<T> all = new ArrayList<T>();
		if (a != null) {
			all.addAll(Arrays.asList(a));
		}
		if (b != null) {
			all.addAll(Arrays.asList(b));
		}
		all.removeIf(Objects::isNull);
		// toArray with a zero-length array allocates a new array of exactly all.size() with that
		// array's runtime element type. That is why the callers pass new PermissionInfo[0] or new
		// Node[0].
		return all.isEmpty() ? null : all.toArray(empty);
	}
}
