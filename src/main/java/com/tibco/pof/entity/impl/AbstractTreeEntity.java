package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.LeafEntity;
import com.tibco.pof.entity.TreeEntity;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableLeafEntity;
import com.tibco.pof.entity.build.MutableTreeEntity;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a abstract TreeEntity class.
 */
public abstract class AbstractTreeEntity
	extends AbstractLeafEntity
	implements MutableTreeEntity
{
  // true if this Entity is the root of its Domain.
  protected boolean mIsRoot = false;
  // children removed from this entity since it was loaded.
  protected transient List mRemovedChildren = null;

  /**
   * Adds a child to this group. This is the
   * main method used to maintain the Tree structure of an entity
   * space.
   *
   * @param child the child entity.
   */
  public void addChild(LeafEntity child) {
	this.addChild(child, true);
  }

  /**
   * Adds a child to this group. This is the
   * main method used to maintain the Tree structure of an entity
   * space.
   *
   * @param child the child entity.
   * @param commitNow not used.
   */
  public void addChild(LeafEntity child, boolean commitNow) {
	{
		LeafEntity important = child;
		if (!(child.getDomain() instanceof MutableDomain))
		{
			// A child from a read-only domain is looked up as a mutable leaf in this domain; if
			// none is found, nothing is added.
			important = (LeafEntity)getDomain().getEntityByURI(child.getURI(), MutableLeafEntity.class);
		}

		if (important != null) {
			this.addChildInternal(important);

			((AbstractLeafEntity)important).addParentInternal(this);

			// Adding a child again cancels its earlier removal, so onStore will not hand it to the
			// root.
			if (mRemovedChildren != null)
				mRemovedChildren.remove(important);
		}
    }
  }

  /**
   * Adds a child to this group.
   *
   * @param child the child entity.
   */
  public void addChild(MutableLeafEntity child) {
	// Mutable children are already in a mutable domain, so the lookup in addChild finds nothing to
	// replace.
	this.addChild((LeafEntity)child, false);
  }

  /**
   * Internal addChild worker.
   *
   * @param child the entity who's parent we are adding.
   */
  void addChildInternal(LeafEntity child) {
	addReference(child);
  }

  /**
   * Removes an child from this group.  This also causes the back-end update
   * of the relationship.
   *
   * @param child the child entity.
   */
  public void removeChild(LeafEntity child) {
	removeChild(child, true);
  }

  /**
   * Removes an child from this group.  This also causes the back-end update
   * of the relationship.
   *
   * @param child the child entity.
   * @param commitNow not used.
   */
  public void removeChild(LeafEntity child, boolean commitNow) {
	{
		if (!(child.getDomain() instanceof MutableDomain))
		{
			// Replaced with the copy in this domain; if it cannot be found, the removal is
			// skipped.
			child = (LeafEntity)getDomain().getEntityByURI(child.getURI());
		}

		if (child != null) {
			this.removeChildInternal(child);

			((AbstractLeafEntity)child).removeParentInternal(this);

			if (mRemovedChildren == null)
				mRemovedChildren = new ArrayList(11);

			// Remembered so that onStore can hand children left without a parent over to the root.
			mRemovedChildren.add(child);
		}
	}
  }

  /**
   * Removes an child from this group.  This also causes the back-end update
   * of the relationship.
   *
   * @param child the child entity.
   */
  public void removeChild(MutableLeafEntity child) {
	removeChild((LeafEntity)child, false);
  }

  /**
   * The opposite of addChildInternal (same lack of visibility on purpose).
   *
   * @param child the entity who's parent we are removing.
   */
  void removeChildInternal(LeafEntity child)
  {
	// nothing to remove when this entity is being deleted
	if (!getMutableDomain().isMarkedForDeletion(getURI()))
		removeReference(child);
  }

  /**
   * Whether duplicates are, or should be, allowed as child entities.
   * @return boolean The default implementation in AbstractTreeEntity.java
   *   always returns false.
   */
  public boolean allowDuplicates() {
	return false;
  }

  /**
   * Get all the children of this entity.
   *
   * @return the collection of children.
   */
  public List getChildren()
  {
	return getReferences(getTreeClass());
  }

  /**
   * Get all the children of this entity that are already cached.
   *
   * @return the collection of children.
   */
  public List getCachedChildren() {
	return getCachedReferences(getTreeClass());
  }

  /**
   * Whether the entity is the root of an entity collection.
   * @return true if the entity is a root element.
   */
  public boolean getIsRoot()
  {
	return mIsRoot;
  }

  /**
   * Set whether the entity is the root of an entity collection.
   * @param root true entity is a root element.
   */
  public void setIsRoot(boolean root)
  {
	markForStorage();

	mIsRoot = root;
  }

  /**
   * Checks the root and duplicate rules and hands children left
   * without a parent over to the root. Nothing beyond the root check
   * is done when the stored entity has no name.
   *
   * @param dup the entity being stored.
   * @throws EntityInvalidSyntaxException
   */
  public void onStore(Entity dup) throws EntityInvalidSyntaxException, EntityLockedException
  {
	super.onStore(dup);

	// Can't have us in multiple trees, cycles are bad.
	if (this.getParents().size() > 0 && getIsRoot())
	{
		throw new IllegalArgumentException("Cannot add parents to the root group.");
	}

		String name = dup.getName();
		// Storing an entity without a name stops after the root check: no duplicate check and no
		// re-parenting to the root.
		if (name == null || name.length() == 0)
		{
				return;
		}


	// Only a failed getRoot is swallowed; the two-roots exception is thrown after the try.
	boolean twoRoots = false;
	try {
	  // Sanity check please.
	  if (getIsRoot() && getRoot() != null && !getRoot().getID().equals(getID()))
	  {
		twoRoots = true;
	  }
	} catch (RuntimeException e) {
	  // getRoot() may fail when the entity is not attached to a domain;
	  // then there is no other root to conflict with.
	}
	if (twoRoots)
	{
		throw new IllegalArgumentException("Cannot make two entities the root of the same collection.");
	}

	// Tell the hash that "I am the root"
	if (getIsRoot() && isNew()) {
	  // Only a new root registers itself, so an existing root ID is not overwritten when a stored
	  // root is saved again.
	  getDomain().getEntityHome(getEntityType()).setRootID(getID());
	}

	if (!allowDuplicates()) // If we aren't allowed to have duplicates...
	{
		// Detect duplicate entity name in a tree! Disallowed!
		Iterator it = getParents().iterator();
		while (it.hasNext())
		{
		  TreeEntity parent = (TreeEntity)it.next();

		  List children = parent.getChildren();

		  detectDuplicateInTree(this, parent, children.iterator());
		}
	}

	MutableTreeEntity currentRoot = (MutableTreeEntity) getRoot();

	// This is a lonely child, so add him to the root for now.
	if (!getIsRoot() && getParents().size() == 0 && currentRoot != null)
	{
	  currentRoot.addChild(this);

	  currentRoot.markForStorage();
	}

	if (!getIsRoot() && mRemovedChildren != null && currentRoot != null)
	{
	  boolean needsStore = false;
	  for (Iterator it = mRemovedChildren.iterator(); it.hasNext(); )
	  {
		LeafEntity child = (LeafEntity)it.next();

		// Children that are being deleted need no new parent.
		if (getMutableDomain().isMarkedForDeletion(child.getURI()))
			continue;

		List parents = child.getParents();

		// All the removed children whose last parent was this group, add to root
		if ((parents.size() == 0 || (parents.size() == 1 && this.getID().equals(((Entity)parents.get(0)).getID()))))
		{
		  needsStore = true;
		  // currentRoot is known to be non-null here, as in the parentless branch above.
		  currentRoot.addChild(child);
		}
	  }

	  if (needsStore)
	  {
		currentRoot.markForStorage();
	  }
	}
  }

  public void readEntity(EntityInputStream in) throws IOException {
  super.readEntity(in);

  // Read in the same order that writeEntity writes, after the superclass fields.
  mIsRoot = in.readBoolean("mIsRoot");
  }

  public void writeEntity(EntityOutputStream out) throws IOException {

  super.writeEntity(out);

  out.writeBoolean("mIsRoot", mIsRoot);
  }

}
