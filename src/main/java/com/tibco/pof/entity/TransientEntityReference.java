/*
 * Wraps a reference to one entity and listens on that entity's store for transaction
 * notifications. An update notification marks the reference for reloading, and the next getEntity
 * call rereads the entity by URI under the monitor's read side. A delete notification clears the
 * reference. setEntity swaps the entity under the write side and moves the store listener from the
 * old entity to the new one, and finalize removes the listener. equals compares against the held
 * entity so collections of references can be searched with entities.
 */
package com.tibco.pof.entity;

import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.NotifiableCache;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.DeleteEntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.UpdateEntityNotification;
import com.tibco.pof.util.MultipleReaderWriterMonitorWPTA;
import com.tibco.pof.util.ReaderWriterMonitor;

import java.io.IOException;

/**
 * A wrapper for an Entity reference
 * that reloads the entity lazily after it has been updated.
 */

public class TransientEntityReference implements NotifiableCache {
	private final static String LOG_CATEGORY = "TransientEntityReference";

	/**
	 * Pointer to the referenced Entity, kept in a transient instance variable.
	 * It is reset to null when the entity is deleted.
	 */
	protected transient volatile Entity mEntity = null;

	/**
	 * A status string
	 */
	private transient String mDescription = "";

	/**
	 * Monitor guarding access from multiple threads.
	 */
	protected transient ReaderWriterMonitor mMonitor =
		new MultipleReaderWriterMonitorWPTA();

    /**
     * Only stored and returned here; no other method in this class reads it.
     */
    private transient Entity mReferencingEntity = null;
    
    /**
     * Set true by an update notification; while it is set, each getEntity call rereads the entity
     * from the store.
     */
    private transient boolean mNeedsLoading = false;

	/**
	 * Reached only while mEntity is set; the store is found through the held entity's domain, so
	 * it follows whichever entity is current.
	 */
	EntityStore getEntityStore() {
		return ((AbstractEntityDomain)mEntity.getDomain()).getEntityStore();
	}

	EntityDomain getEntityDomain() {
		return mEntity.getDomain();
	}

	private void initEntity(Entity entity) {

        boolean addListener = false;

        // Listener bookkeeping by case: none to an entity adds, an entity to none removes, one
        // entity to a different one removes then adds, and the same entity (by equals) or none to
        // none changes nothing.
        if (entity != null || mEntity != null) {

            if (entity == null && mEntity != null) {
                getEntityStore().removeEntityListener(mEntity, this);
            } else if (entity != null && mEntity == null) {
                addListener = true;
            } else if (!entity.equals(mEntity)) {
                // The old listener must be removed before mEntity is overwritten, because
                // getEntityStore finds the store through mEntity.
                getEntityStore().removeEntityListener(mEntity, this);
                addListener = true;
            }
        }

		mEntity = entity;

        if (addListener) {
            EntityStore aStore = getEntityStore();

            // Checked after mEntity is assigned, so the message can describe the new entity.
            if(aStore == null) {
                throw new IllegalArgumentException(
                    ((InternalEntity)mEntity).toStringInstance() + " has not been initialized correctly");
            }

            aStore.addEntityListener(mEntity, this);
        }

		if( mEntity == null )
			setDescription( "TREF with no associated entity" );
		else {
			// The description is refreshed only while debugRole logging is active; otherwise the
			// earlier text stays.
			if( getEntityStore().getLogger().isRoleActive("debugRole") )
                setDescription( "TREF to " +
					((InternalEntity)mEntity).toStringInstance()
                );
		}
	}

	/**
	 * Returns the entity associated with this instance.
	 * Reloads it from the entity store if it has been updated.
	 * Access is guarded by the reader monitor.
	 */
	public Entity getEntity() {

		boolean startedReading = false;

		Entity referentEntity = null;

		// The result tells whether stopReading is owed, and the finally block releases the read
		// side only in that case.
		startedReading = getMonitor().startReading();

		try {
			// Replaces mEntity with a fresh copy read by URI; if the store returns no stream, the
			// old object is kept.
			if(mNeedsLoading && mEntity != null) {
			    EntityInputStream eis = null;
				try {
					eis = getEntityStore().getEntityInputStreamByURI(mEntity.getURI(), mEntity.getDomain());
					if (eis != null) {
					    mEntity = eis.getEntity();
					}
				} catch (IOException e) {
					// Read failures are only logged under warnRole, and the previously held entity
					// is returned.
					getEntityStore().getLogger().debug("warnRole", LOG_CATEGORY,
							Logger.getExceptionStackTrace(e), null);
				} catch (ClassNotFoundException e) {
					getEntityStore().getLogger().debug("warnRole", LOG_CATEGORY,
							Logger.getExceptionStackTrace(e), null);
					getEntityStore().getLogger().debug("warnRole", LOG_CATEGORY,
							"Missing class for uri " + mEntity.getURI(), null);
				}
				finally {
				    // The stream is destroyed whether the read succeeded or failed.
				    if (eis != null) {
				        eis.destroy();
				    }
				}
			}

			referentEntity = mEntity;

			return referentEntity;
		} finally {
			if (startedReading) {
				getMonitor().stopReading();
			}
		}
	}

	/**
	 * Set the internal Entity.
	 */
	public void setEntity(Entity newEntity) {
		// This takes the write side of the monitor.
		getMonitor().startWriting();
		try {
			initEntity( newEntity);
		} finally {
			getMonitor().stopWriting();
		}
	}

    public void onTransactionNotification(TransactionNotification tn) {
   		// Takes no monitor; it only sets mNeedsLoading or clears mEntity, which getEntity reads.
   		if (null == mEntity)
			return;
        // A notification matched to the entity object wins; only when none matches is one looked
        // up by the entity's URI.
        Notification toApply = tn.getNotification(mEntity);
        if (null != toApply) {
            if (toApply instanceof UpdateEntityNotification) {
                mNeedsLoading=true;
            } else if (toApply instanceof DeleteEntityNotification) {
                // After a delete, getEntity answers null until setEntity supplies an entity again.
                mEntity = null;
            }
            return;
        }
        toApply = tn.getNotification(mEntity.getURI());
        if (toApply instanceof UpdateEntityNotification) {
            mNeedsLoading=true;
        } else if (toApply instanceof DeleteEntityNotification) {
            mEntity = null;
        }
    }

	/**
	 * @return ReaderWriterMonitor
	 */
	public ReaderWriterMonitor getMonitor() {
		return mMonitor;
	}

	/**
	 * Tidy up.
	 */
	protected void finalize()
	{
		// Removes this reference's listener registration when the object is finalized.
		if(mEntity != null)
		{
			getEntityStore().removeEntityListener(mEntity, this);
			mEntity = null;
		}
	}

	/**
	 * Setter for the description
	 */
	protected void setDescription(String newDescription) {
		this.mDescription = newDescription;
	}

	public String toString() {
		return this.mDescription;
	}

    /** This method is needed for proper functioning in uses like:
     *  List.contains(...).
     */
	public boolean equals(Object otherObject) {
        // Given an entity, compares it with the held entity, so list.contains(entity) finds a
        // reference wrapping it; getEntity may reload here. Anything else falls back to identity.
        if (otherObject instanceof Entity &&
                otherObject != null &&
                this.getEntity() != null)
        {
            return this.getEntity().equals(otherObject);
        }
		return super.equals(otherObject);
	}

    /**
     * Original referencing entity.
     */
    public Entity getReferencingEntity() {
       return mReferencingEntity;
    }

    public void setReferencingEntity(Entity aReferencingEntity) {
       mReferencingEntity = aReferencingEntity;
    }

}
