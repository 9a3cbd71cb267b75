package com.tibco.pof.entity;

import com.tibco.pof.admindomain.impl.AdminDomainImpl;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.InternalMutableDomain;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.MultipleReaderWriterMonitorWPTA;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.pof.util.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractLogicalEntity extends AbstractEntity {
   
   /**
    * One shared monitor serves every unsaved entity, because a new entity has no URI in the store
    * to key a monitor on.
    */
   private static final ReaderWriterMonitor newEntityMonitor = new MultipleReaderWriterMonitorWPTA();
   
   /**
    * Adds no fields, so the stream holds only what AbstractEntity writes.
    */
   public void readEntity(EntityInputStream in) throws IOException
   {
      super.readEntity(in);
      // Don't read anything else.
   }
   
   public void writeEntity(EntityOutputStream out) throws IOException {
      super.writeEntity(out);
      //   No need to write anything else.
   }

   /**
    * Return the absolute URI of this authorizable object (related to the URI property
    * in the ACL object)
    */
   public String getAuthorizableURI() {
      // The authorizable URI is the entity ID, not getURI.
      return getID();
   }

   /**
    * Return a list of operations (strings) that are authorizable against this object
    */
   public List getOperations() {
      return AuthorizationDomain.BASIC_OPERATIONS;
   }
   /**
    * Get a list of opertions (String) that this operation dictates, or null if there are none
    */
   public List getChainedOperations(String op){
	   // Only "Read" has chained operations; op must not be null, or equals throws
	   // NullPointerException.
	   if(op.equals("Read"))
		   return AuthorizationDomain.READ_CHAINED_OPERATIONS;
	   return null;
   }
   /**
    * Return a list of the parent authorizables that this one derives operations from.
    * @return List of entities (Authorizable)
    */
   public List getAuthorizableParents() {
      return null;    // By default, an entity has no parent
   }
   
   public List getAuthorizableChildren() {
      return null; //By default, an entity has no children
   }
   
   /**
    * Return the ACL associated with this entity and operation.
    * The entity must implement Authorizable, otherwise an IllegalArgumentException is thrown.
    */
   public ACL getACLByOperation(String operation) {
      if (!(this instanceof Authorizable))
         throw new IllegalArgumentException(
               "Entity of class " + this.getClass().getName() + "must implement Authorizable to call getACLByOperation method.");

      return AdminDomainImpl.getACLByOperation(this, (Authorizable) this, operation);
   }
   public ACL getStoredACLByOperation(String operation) {
	      if (!(this instanceof Authorizable))
	         throw new IllegalArgumentException(
	               "Entity of class " + this.getClass().getName() + "must implement Authorizable to call getACLByOperation method.");

	      // Looks up the ACL as a child AccessControlList named by the URI built from this ID and
	      // the operation.
	      String uri = AuthorizationDomain.getURI(getAuthorizableURI(), operation);
	      return (ACL) getChildByName(AccessControlList.class, uri);
	   }
   public String getDisplayName(Locale locale) {
      return getName();
   } 
   /**
    * Return the I18N string for the given operation and locale.
    * By default the operation name is returned unchanged.
    */
   public String getTranslatedOperationName(String operationName, Locale locale) {
      return operationName;
   }
   
   /**
    * Checks that the Entity can be locked by "this" MutableDomain.
    * If the Entity is locked by another MutableDomain, it throws an EntityLockedException.
    */
   public void ableToLock() throws EntityLockedException {
      // Looking up the lock through the read-only domain shows locks held by anyone;
      // isSameLockHolder then decides ownership.
      InternalMutableDomain myDomain = (InternalMutableDomain) getMutableDomain();
      EntityLock lock = getEntityStore().retrieveLock(this, EntityStoreManager.getReadOnlyEntityDomain(myDomain));
      // A missing lock or our own lock passes; only another holder's lock throws.
      if ((lock != null) && (!myDomain.isSameLockHolder(lock))) {
         throw new EntityLockedException(this, lock, myDomain);
      }
   }
   
   /**
    * First check to see if the this entity already has a lock.  If a lock exists,
    * but for someone else, then throws an EntityLockedException.  If no
    * lock exists for this entity, then this method will return true to indicate
    * that we need to create a new lock
    */
   public boolean needToLock() throws EntityLockedException {
      InternalMutableDomain myDomain = (InternalMutableDomain) getMutableDomain();
      EntityLock lock = getEntityStore().retrieveLock(this, EntityStoreManager.getReadOnlyEntityDomain(myDomain));
      // No lock means the caller must create one; a lock held by another domain throws instead of
      // returning.
      if (lock == null)   // Lock not found, so we should lock
         return true;
      if (!myDomain.isSameLockHolder(lock))
         throw new EntityLockedException(this, lock, myDomain);
      // Lock found, but it is for the same domain so do nothing
      return false;   
   }

   /**
    * Is the Entity locked? If the Entitity is locked by "this"
    * MutableDomain, return true. If the Entity is not locked by anyone or is
    * locked by other MutableDomain, returns false.
    */
   public boolean isLocked() {
      // Entities in a read-only domain never count as locked, and getMutableDomain is not called
      // for them.
      if (!(getDomain() instanceof MutableDomain))
         return false;
      InternalMutableDomain myDomain = (InternalMutableDomain) getMutableDomain();
      EntityLock lock = getEntityStore().retrieveLock(this, EntityStoreManager.getReadOnlyEntityDomain(myDomain));
      if (lock == null)
         return false;
      return myDomain.isSameLockHolder(lock);
   }

   /**
    * Is the Entity locked by anyone? If the Entity is locked by anyone (either this
    * or other MutabldDomain), return true. If the Entity is not locked by anyone,
    * return false.
    */
   public boolean isLockedByAnyone() {
      // Uses the entity's own domain, so this does not tell which holder owns the lock.
      return (getEntityStore().retrieveLock(this, getDomain()) != null);
   }
   
   /**
    * Break the lock on this entity
    */
   public void breakLock() throws EntityStoreException {
      // Subclasses that do not implement Lockable fail with an unchecked RuntimeException.
      if (!(this instanceof Lockable))
         throw new RuntimeException(
         "Can only call AbstractEntity.breakLock if the entity implementation implements Lockable");
      ((InternalMutableDomain)mEntityDomain).breakLock((Lockable) this);
   }
   
   public ReaderWriterMonitor getMonitor() {
      // Unsaved entities share the static monitor; saved ones get the store's monitor for their
      // URI.
      if (isNew())
         return newEntityMonitor;
      return ((AbstractEntityDomain)getDomain()).getEntityStore().getMonitor(getURI());
   }

   /**
    * Implementations can override this, but by default it will look in the base_xx_XX.properties file
    * for the key of the entity's name, falling back to toString().
    */
   public String toString(Locale loc) {
      // A missing bundle throws MissingResourceException here, outside the try, and reaches the
      // caller.
      ResourceBundle bundle = ResourceBundle.getBundle("base", loc);
      String name = toString();
      // The key is "<short entity class name>.Name.<toString()>".
      String key = Strings.shortClassName(getEntityType()) + ".Name." + name; 
      try {
         return bundle.getString(key);         
      } catch (MissingResourceException mre) {
         // Ignore this
      } catch (Exception e) {
         getLogger().debug(
               "errorRole",
               getLogCategory(),
               Logger.getExceptionStackTrace(e),
               null);
      }
      return name;
   }

}
