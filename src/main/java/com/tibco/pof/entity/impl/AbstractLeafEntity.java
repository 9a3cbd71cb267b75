package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityChildFactory;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.LeafEntity;
import com.tibco.pof.entity.TreeEntity;
import com.tibco.pof.entity.TreeEntityPath;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableLeafEntity;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract superclass for entities that can be placed under tree parents.
 */
abstract class AbstractLeafEntity extends AbstractLogicalEntity implements MutableLeafEntity
{

	/**
	 * Rebuilds the child factory over mTreeParents, which it shares, so parent changes made
	 * through the factory land in the persisted list.
	 */
	@Override
	public void setDomain(EntityDomain domain) {
		super.setDomain(domain);

		// readEntity may have replaced the list, but a null one would leave the factory without
		// backing storage.
		if (mTreeParents == null) {
			mTreeParents = new ArrayList();
		}

		// Mutable domains get a factory that can add and remove parents; read-only domains get a
		// plain factory.
		if (domain instanceof MutableDomain) {
			mChildFactory = new MutableEntityChildFactory(
				(MutableDomain)domain,
				((AbstractEntityDomain) domain).getEntityStore(), this,
				mTreeParents,
				false);
		} else {
			mChildFactory = new EntityChildFactory(
				domain,
				((AbstractEntityDomain) domain).getEntityStore(), this,
				mTreeParents,
				true);
		}
	}

	/**
	 * Parents recorded by URI. Once the parents have been migrated they
	 * are read from here; before that they are found by searching all
	 * tree entities of the domain.
	 *
	 * @see #getParents
	 */
	protected ArrayList mTreeParents = new ArrayList();
	/**
	 * Once true, parents come from mTreeParents and the full-domain scan in getCurrentParents is
	 * no longer used.
	 */
	protected boolean mMigratedParents = false;
	private transient ChildFactory mChildFactory;

	/**
	 * Find the list of parents the old way by searching the
	 * whole entity space.
	 * @return the parent entities
	 * @see #getParents
	 */
	private List getCurrentParents() {
		//get all entities in this domain
		List allEntities = getDomain().getChildren(getTreeClass());

		//add leaf entities to list as we find them.
		List currentParents = new ArrayList(11);
		// Costs one getChildren call per tree entity in the domain, which is why migration caches
		// the result.
		for (Iterator iterator = allEntities.iterator(); iterator.hasNext();) {
			TreeEntity element = (TreeEntity)iterator.next();
			if (element.getChildren().contains(this)) {
				currentParents.add(element);
			}
		}

		return currentParents;
	}

	/**
	 * Compose a name which uniquely identifies this instance among the
	 * siblings in the given parent group. The leaf name is used unless
	 * that name is identical to a sibling entity, in which case the
	 * id is attached to the end of the name.
	 *
	 * @param parent the entity in which this is a child. May be null to
	 * indicate parent is unknown.
	 * @return the name which identifies this entity among siblings
	 * in <code>parent</code>.
	 */
	public String getDisplayName(TreeEntity parent) {
		String myName = getName();
		String displayName = myName;
		if (parent != null) {
			List siblings = parent.getChildren();
			String myID = getID();
			for (Iterator i = siblings.iterator(); i.hasNext();) {
				LeafEntity sibling = (LeafEntity)i.next();
				// Only a different entity with the same name forces the ID suffix, e.g. two
				// "Reports" become "Reports(42)" for the one with ID 42.
				if (myName.equals(sibling.getName()) && !myID.equals(sibling.getID())) {
					displayName = displayName + "(" + myID + ")";
					break;
				}
			}
		} else {
			// With no parent to compare against, the ID is always appended to stay unambiguous.
			displayName = displayName + "(" + getID() + ")";
		}

		return displayName;
	}

	/**
	 * Gets all parents this entity has.
	 *
	 * @return The parents or empty iterator if none.
	 */
	public synchronized List getParents() {
		// after the parents have been "migrated" once, they can be found
		// quickly here.
		if (mMigratedParents) {
			return mChildFactory.getChildren(getTreeClass());
		} else {
			return getCurrentParents();
		}
	}

	/**
	 * Adds another parent to this leaf entity and adds this entity
	 * to the parent's children.
	 *
	 * @param te the parent to add.
	 */
	public void addParent(TreeEntity te) {
		addParent(te, true);
	}

	/**
	 * Adds another parent to this leaf entity and adds this entity
	 * to the parent's children.
	 *
	 * @param parent the parent to add.
	 * @param commitNow not used.
	 */
	public void addParent(TreeEntity parent, boolean commitNow) {
		// Migrating first copies any parents found by scanning into mTreeParents, so the new
		// parent is added on top of them and none are lost.
		migrateParents();

		TreeEntity important = parent;
		// A parent from a read-only domain is swapped for the copy in this entity's domain, so
		// both links are made on mutable objects.
		if (!(parent.getDomain() instanceof MutableDomain))
		{
			important = (TreeEntity)getDomain().getEntityByURI(parent.getURI());
		}

		this.addParentInternal(important);
		((AbstractTreeEntity)important).addChildInternal(this);
	}

	/**
	 * Internal worker add parent method.
	 * @param te the parent to add.
	 */
	void addParentInternal(TreeEntity te)
	{
		((MutableChildFactory)mChildFactory).addChild(te);
	}

	/**
	 * Helper method to remove a parent from this Entity.
	 *
	 * @param te the parent to remove.
	 */
	void removeParentInternal(TreeEntity te) {
		((MutableChildFactory)mChildFactory).removeChild(te);

		// An entity being deleted is not stored again just because a link was removed.
		if (!getMutableDomain().isMarkedForDeletion(getURI()))
			markForStorage();
	}

	/**
	 * Removes a parent from this leaf entity. The parent itself is
	 * updated to reflect the severed link.
	 *
	 * @param parent the parent to remove.
	 */
	public void removeParent(TreeEntity parent) {
		this.removeParent(parent, true);
	}

	/**
	 * Removes a parent from this leaf entity. The parent itself is
	 * updated to reflect the severed link.
	 *
	 * @param te the parent to remove.
	 * @param commitNow not used.
	 */
	public void removeParent(TreeEntity te, boolean commitNow) {
		migrateParents();

		{
			TreeEntity important = te;
			if (!(te.getDomain() instanceof MutableDomain))
			{
				important = (TreeEntity)getDomain().getEntityByURI(te.getURI());
			}

			removeParentInternal(important);

			((AbstractTreeEntity)important).removeChildInternal(this);
		}
	}

	/**
	 * internal use method that "migrates" the parents of
	 * this entity and does not need to be done again.
	 */
	private void migrateParents() {

		if (!mMigratedParents) {
			// The flag is set before the loop because addParent calls back into this method;
			// without it the recursion would never end.
			mMigratedParents = true;
			// does not apply to new entities
			if (!isNew()) {
				List currentParents = getCurrentParents();
				for (Iterator i = currentParents.iterator(); i.hasNext();) {
					addParent((TreeEntity)i.next());
				}
			}
		}
	}

	/**
	 * Test whether the given TreeEntity is a parent of this Entity.
	 * @param te the TreeEntity to look for among the parents
	 * @param parentOf if <code>true</code>, only the direct parents are
	 *  checked; otherwise the parents' ancestors are searched as well.
	 * @return <code>true</code> if <code>te</code> was found.
	 * @throws IllegalArgumentException if <code>te</code> is null.
	 */
	public boolean isChild(TreeEntity te, boolean parentOf) {
		if (te == null) {
			throw new IllegalArgumentException("Must specify an entity to LeafEntity.isChild");
		}

		List parents = getParents();
		Iterator it = parents.iterator();
		while (it.hasNext()) {
			TreeEntity elem = (TreeEntity)it.next();
			if (elem.equals(te)) {
				return true;
			} else if (!parentOf && elem.isChild(te, parentOf)) {
				return true;
			}
		}
		// te is not a parent
		return false;
	}

	/**
	 * Gets the full path of this leaf entity.
	 * Only use this if this entity is contained
	 * in a unique folder structure.
	 *
	 * @return the full path.
	 */
	public String getFullPath() {
		// With several parents, the path follows the parent whose name sorts first, as chosen by
		// getPrimaryPathList.
		return getPrimaryPath().getFullPath(null, true);
	}

	/**
	 * Gets the abbreviated path of this leaf entity.
	 * Only use this if this entity is contained
	 * in a unique folder structure.
	 *
	 * @return the abbreviated path.
	 */
	public String getAbbreviatedPath() {
		return getPrimaryPath().getAbbreviatedPath(null, true);
	}

	private transient String cachedFullPath = null;

	public String getCachedFullPath() {
		// Computed once and kept; later parent changes do not update it.
		if (null == cachedFullPath) {
			cachedFullPath = getFullPath();
		}
		return cachedFullPath;
	}

	/**
	 * Gets the primary path to this entity.
	 *
	 * @return the path
	 */
	public TreeEntityPath getPrimaryPath() {
		TreeEntityPathImpl tep = new TreeEntityPathImpl(getPrimaryPathList());

		return tep;
	}

	/**
	 * Gets all the paths that this entity appears in.
	 */
	public List getAllPaths() {
		List pathLists = getAllPathLists();

		Iterator it = pathLists.iterator();
		List result = new ArrayList();
		while (it.hasNext()) {
			List pathList = (List)it.next();
			result.add(new TreeEntityPathImpl(pathList));
		}
		return result;
	}

	/**
	 * Gets the primary path list.
	 * @return List of the path's elements.
	 */
	protected List getPrimaryPathList() {
		// EntityIterator.finalize() may throw any Throwable; it is passed on unchanged
		try {
			//coming up from the bottom to the top, collect all parents
			List path = new ArrayList();
			LeafEntity thisTE = this;

			// Climbs one level per pass until an entity has no parents, so a cycle in the parent
			// links would never end.
			while (true) {
				Iterator it = thisTE.getParents().iterator();
				if (it != null && it.hasNext()) {

					// take the parent whose name sorts first, ignoring case
					LeafEntity biggie = null;
					while (it.hasNext()) {
						LeafEntity biggerIsUTry = (LeafEntity)it.next();
						if (biggie == null) {
							biggie = biggerIsUTry;
						} else {
							String name = biggie.getName();
							// A parent with a null name is kept as the choice, since it cannot be
							// compared.
							if (name != null) {
								int cmp = name.compareToIgnoreCase(biggerIsUTry.getName());
								if (cmp > 0) {
									biggie = biggerIsUTry;
								}
							}
						}
					}

					path.add(biggie);
					// Streaming iterators are released explicitly once the scan is done.
					if (it instanceof EntityIterator) {
						((EntityIterator)it).finalize();
					}
					thisTE = biggie; // next time through the loop
				} else {
					break;
				}
			}

			//reverse the collection so that we have top-down path
			Collections.reverse(path);

			// The path runs from the top ancestor down to this entity, which is the last element.
			path.add(this);

			return path;
		} catch (Throwable thrown) {
			// Rethrows the Throwable unchanged without declaring it, since finalize() is declared
			// to throw Throwable.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Gets the all path lists.
	 * @return List of all path lists.
	 */
	protected List getAllPathLists() {
		ArrayList arrayList = new ArrayList();
		List singleList = new ArrayList();
		singleList.add(this);
		discoverPathsToRoot(singleList, arrayList);
		return arrayList;
	}

	/**
	 * This method will recurse towards the original root, and "discover"
	 * new paths as the number of parents increases.
	 */
	protected void discoverPathsToRoot(List existingPathParts, List paths) {
		// Paths are grown at the front, so element 0 is always the topmost entity reached so far.
		LeafEntity thisTE = (LeafEntity)existingPathParts.get(0); // the "head" off of which to grow the path

		Iterator parents = thisTE.getParents().iterator();
		if (parents != null && parents.hasNext()) {
			while (parents.hasNext()) {
				TreeEntity parent = (TreeEntity)parents.next();
				List newPath = new ArrayList();
				newPath.add(parent);
				newPath.addAll(existingPathParts);

				// Every parent branches into its own path, so an entity reachable through two
				// parents yields two complete paths.
				discoverPathsToRoot(newPath, paths);
			}
		} else {
			paths.add(existingPathParts); // no more parents, a path is complete
		}
	}

	public void onStore(Entity dup) throws EntityInvalidSyntaxException, EntityLockedException {
		// Parents are migrated before storing so that mTreeParents is written out in complete
		// form.
		migrateParents();

		super.onStore(dup);

		if (this instanceof TreeEntity && ((TreeEntity)this).getIsRoot())
		{
			return;
		}
	}

	/**
	 * Orders objects by their natural order or string form, falling back
	 * to the full path for equal leaf entities.
	 */
	protected class DefaultComparator implements Comparator {

		private int m_dir = 1;
		public DefaultComparator () {
			// Pass -1 to reverse the order; every result is multiplied by the direction.
			this(1);  // default to ascending order
		}
		public DefaultComparator (int dir) {
			m_dir = dir;
		}
		public int compare (Object o1, Object o2) {
			int retVal = 0;
			if (o1 instanceof Comparable && o2 instanceof Comparable) {
				retVal = ((Comparable)o1).compareTo(o2) * m_dir;
			} else {
				// treat them as strings
				String s1 = o1.toString();
				String s2 = o2.toString();
				retVal = s1.compareTo(s2) * m_dir;
			}

			// Leaf entities that compare equal are told apart by their full paths, which costs a
			// walk up the tree for each one.
			if (retVal == 0) {
				if (o1 instanceof LeafEntity && o2 instanceof LeafEntity) {
					// compare their full paths instead
					String fp1 = ((LeafEntity)o1).getPrimaryPath().getFullPath(null, true);
					String fp2 = ((LeafEntity)o2).getPrimaryPath().getFullPath(null, true);
					retVal = fp1.compareTo(fp2) * m_dir;
				}
			}
			return retVal;
		}
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}

	protected Entity getRoot()
	{
		Entity root = getDomain().getChildByID(getTreeClass(), getDomain().getEntityHome(getTreeClass()).getRootID());

		return root;
	}

	public void readEntity(EntityInputStream in) throws IOException {
		super.readEntity(in);

		// The stored list is returned and replaces the current one; setDomain must run afterwards
		// for the factory to use the new list.
		mTreeParents = (ArrayList)in.readList("mTreeParents", mTreeParents, ArrayList.class);
		mMigratedParents = in.readBoolean("mMigratedParents");
	}

	public void writeEntity(EntityOutputStream out) throws IOException {
		super.writeEntity(out);
		out.writeList("mTreeParents", mTreeParents);
		out.writeBoolean("mMigratedParents", mMigratedParents);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
