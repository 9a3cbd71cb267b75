/*
 * Applies a transaction's entity create, update and delete notifications to a map that groups
 * entities into lists keyed by entity type name. The map is the one handed to the constructor,
 * which the store passes as its own mEntities, so each change lands directly in the store's
 * in-memory state. Create and update both remove the entity from its list and then append it, so
 * an entity equal to one already held replaces it rather than being listed twice.
 */
package com.tibco.pof.entitystore.javaserialization;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.AbstractEntityObjectFactory;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.UpdateNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JavaSerializationEntityObjectFactory extends AbstractEntityObjectFactory{
	Map mEntities = null;
	
	public JavaSerializationEntityObjectFactory(EntityStore store, TransactionNotification transaction, Map entities, MutableDomain backupDomain) {
		super(store, transaction, backupDomain);
		mEntities = entities;
	}

	public String getLogCategory() {
		return JavaSerializationEntityStore.CATEGORY_JSES;
	}

	public void create(CreateNotification createNotification)
			throws EntityStoreException {
		try {
			// Assumes the notification also implements EntityNotification; any other
			// implementation fails here with a ClassCastException.
			Entity entity = ((EntityNotification)createNotification).getEntity();
			
			// remove any existing copy of the entity before adding it again
			delete(entity); 
			
			create(entity);
		} catch (IOException e) {
			throw new EntityStoreException(getLogCategory(), e);
		} catch (ClassNotFoundException e) {
			throw new EntityStoreException(getLogCategory(), e);
		}
	}

	private void create(Entity entity) {
		
		// entities are grouped by the name of their entity type
		List entityList = (List) mEntities.get(entity.getEntityType().getName());
		// The first entity of a type creates that type's list with room for 11 entries.
		if (entityList == null) {
			entityList = new ArrayList(11);
			mEntities.put(entity.getEntityType().getName(), entityList);
		}
		entityList.add(entity);
		
		
	}

	public void update(UpdateNotification updateNotification)
			throws EntityStoreException {
		try {
			Entity entity = ((EntityNotification)updateNotification).getEntity();
			delete(entity);
			create(entity);
		} catch (IOException e) {
			throw new EntityStoreException(getLogCategory(), e);
		} catch (ClassNotFoundException e) {
			throw new EntityStoreException(getLogCategory(), e);
		}
	}

	public void delete(DeleteNotification deleteNotification)
			throws EntityStoreException {
		try {
			Entity entity = ((EntityNotification)deleteNotification).getEntity();
			delete(entity);
		} catch (IOException e) {
			throw new EntityStoreException(getLogCategory(), e);
		} catch (ClassNotFoundException e) {
			throw new EntityStoreException(getLogCategory(), e);
		}
	}
	
	/**
	 * List.remove drops only the first element equal to the entity; a type with no list is left
	 * alone, and a list emptied here stays in the map.
	 */
	private void delete(Entity entity) {
		
		List entityList = (List) mEntities.get(entity.getEntityType().getName());
		if (entityList == null) {
			return;
		}
		entityList.remove(entity);
	}
	

}
