package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityExporter;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.TreeEntity;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableLeafEntity;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Strings;
import com.tibco.sdk.tools.MTrace;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for child factories working on a mutable domain.
 **/
public abstract class AbstractMutableChildFactory implements MutableChildFactory {

	AbstractMutableChildFactory(EntityStore entityStore, MutableDomain entityDomain)
	{
		mEntityStore = entityStore;
		mEntityDomain = entityDomain;
	}

	/** Entity store to use when accessing entity store*/
	protected transient EntityStore mEntityStore;
	protected transient MutableDomain mEntityDomain;
	/** Entity to whom a child should be added or removed */
	protected transient MutableEntity mEntity = null;

	/**
	 * Obtain an MTrace logger.
	 */
	protected MTrace getLogger() {
		return mEntityStore.getLogger();
	}

	/**
	 * Obtain a log category for a log message, as given by the entity store.
	 */
	protected String getLogCategory() {
		 return mEntityStore.getLogCategory();
	}

	/**
	 * Helper method to add a child entity.
	 *
	 * @param type the type of entity to add.
	 * @param name the name to give the child.
	 * @param domain the entity domain to use.
	 * @param me the entity to use as the parent.
	 * @return the new child.
	 */
	public static MutableEntity addChildHelper(Class type, String name, MutableDomain domain, Entity me) {
		// Creates a detached entity whose store parent is me; it is not yet linked to any tree.
		Object child = null;

		try {
			child = ((AbstractEntityDomain)domain).newInstance(type);
		} catch (ClassNotFoundException cnf) {
			Logger.getLogger().debug("errorRole", "EntityDomain",
									 Logger.getExceptionStackTrace(cnf), null);
			throw new IllegalArgumentException(cnf.toString());
		}

		((InternalEntity)child).setDomain(domain);
		((MutableEntity)child).getID();
		((InternalEntity)child).setEntityStoreParent(me);

		// A blank name is replaced with a default only if the entity has none of its own, e.g.
		// "New Folder" for a Folder class.
		if ((name == null || name.equals("")) && ((MutableEntity)child).getName() == null) {
			name = "New " + Strings.shortClassName(((MutableEntity)child).getEntityType());
			((MutableEntity)child).setName(name);
		} else if (name != null) {
			((MutableEntity)child).setName(name);
		}
		return (MutableEntity)child;
	}

	/**
	 * Copy a child entity (creates no links to any other entities).
	 *
	 * @param me the entity to copy.
	 * @return the new child.
	 * @throws IllegalArgumentException when the copy cannot be exported or imported.
	 */
	public MutableEntity copy(Entity me) {
		try {
			final EntityExporter exporter = mEntityDomain.getEntityExporter();

			// The old root is set so that the exported references are relative to me's store
			// parent.
			exporter.setOldRoot(me.getEntityStoreParent());

			// Export then import
			String entitiesXML;
			exporter.export(me);
			entitiesXML = exporter.toString();

			EntityImporter imp = mEntityDomain.getEntityImporter(new StringReader(entitiesXML));
			// Migrating URIs gives the import new identities under mEntity instead of overwriting
			// the source.
			imp.setMigrateURIs(true);
			imp.setNewRoot(mEntity);
			List result = imp.importEntities();
			// Exporting a single entity must import back as exactly one; anything else means the
			// XML held more.
			if (result.size() != 1) {
				throw new IllegalArgumentException("Got unexpected number of entities "+result.size()+" from XML "+entitiesXML);
			}

			MutableEntity newChild = (MutableEntity)result.get(0);

			// Drop the parent links that came along with the copy.
			if (newChild instanceof MutableLeafEntity) {
				// Parents are removed through removeParent, which also updates each parent's side
				// of the link.
				Iterator iter = ((MutableLeafEntity)newChild).getParents().iterator();
				while (iter.hasNext()) {
					((MutableLeafEntity)newChild).removeParent((TreeEntity)iter.next(), false);
				}
			}

			return newChild;
		} catch (IOException io) {
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(io), null);
			throw new IllegalArgumentException(io.toString());
		}
	}

	/**
	 * A helper method to break any outstanding lock on mEntity.
	 */
	public void breakEntityLock() {
		// Only a locked entity that is both logical and Lockable has its lock broken; otherwise
		// nothing happens.
		if (mEntity != null && (mEntity instanceof AbstractLogicalEntity) &&
			(mEntity instanceof Lockable) && ((AbstractLogicalEntity)mEntity).isLocked()) {
			((AbstractLogicalEntity)mEntity).breakLock();
		}
	}
}
