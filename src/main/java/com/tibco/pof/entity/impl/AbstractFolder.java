package com.tibco.pof.entity.impl;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.build.MutableEntity;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractFolder extends AbstractLogicalEntity {

	protected String mParentFolderURI = null;

	/**
	 * Resolves the parent lazily by URI, so null means no parent is recorded, as for a root
	 * folder.
	 */
	protected Entity getParentFolderI() {
		if (mParentFolderURI == null)
			return null;
		else
			return getDomain().getEntityByURI(mParentFolderURI);
	}

	public void onStore(Entity entity) throws EntityInvalidSyntaxException, EntityLockedException {
		super.onStore(entity);

		// A folder may only be stored directly under the domain; any entity store parent is
		// rejected.
		if (getEntityStoreParent() != null) {
			throw new EntityInvalidSyntaxException(
				getDomain().getDefaultAuthenticationContext().getLocale(),
				"POF-12035",
				new String[] { getEntityType().getName(), AdministrationDomain.class.getName(), getEntityStoreParent().getEntityType().getName() });
		}

		// Verify the folder name is unique
		AbstractFolder parent = (AbstractFolder) getParentFolderI();
		if (parent != null && getName() != null) {
			// Siblings are the parent's references of this folder's own entity type, so folders of
			// other types do not clash by name.
			List siblings = parent.getChildFoldersI();
			Iterator iter = siblings.iterator();
			while (iter.hasNext()) {
				Entity sibling = (Entity)iter.next();
				// The ID check keeps this folder from matching itself when it is already among the
				// parent's children.
				if (sibling.getName() != null && sibling.getName().equals(getName()) &&
					/* is not this entity? */
					!sibling.getID().equals(getID())) {
					throw new EntityInvalidSyntaxException(
						getDomain().getDefaultAuthenticationContext().getLocale(),
					 	"POF-12008", new Object[] {sibling.getName(), getName(), getEntityType().getName()});
				}
			}
		}
	}

	/**
	 * Set the entity's parent.
	 * @param folder the folder
	 */
	protected void setParentFolder(Entity folder) {
		// Marked before the URI changes so the new parent link is persisted on the next store.
		markForStorage();
		if (folder == null)
			mParentFolderURI = null;
		else
			mParentFolderURI = folder.getURI();
	}

	/**
	 * Get collection of all child folders.
	 * @return all child folders.
	 */
	protected List getChildFoldersI() {
		return getReferences(getEntityType());
	}

	/**
	 * Add a child object to this entity.
	 *
	 * @param type the type of entity to add.
	 * @param name the name to give the child.
	 * @return the new child.
	 */
	public Entity addChildFolderI(Class type, String name) {
		MutableEntity me = getMutableDomain().addChild(type, name);
		addChildFolder(me);

		return me;
	}

	/**
	 * Add a child entity to this object.
	 *
	 * @param me the entity that is the child.
	 */
	protected void addChildFolder(Entity me) {
		// Make sure the root is not being made a child of another group
		if (!me.isNew()) {
			// An existing folder without a parent URI is taken to be the root; new folders are
			// exempt because they have no parent yet.
			if (((AbstractFolder)me).mParentFolderURI == null)
				throw new IllegalArgumentException("Cannot make the root folder a child of another folder.");
		}

		((AbstractFolder)me).setParentFolder(this);

		// The parent URI is set on the child before the reference is added, so both sides agree
		// once the child is stored.
		addReference(me);
	}

	/**
	 * Remove an entity from this object as a child.
	 *
	 * @param me the entity to remove.
	 */
	protected void removeChildFolder(Entity me) {
		removeReference(me);
	}

}
