/*
 * Base class for entities that keep their child and reference links as two lists of URI strings
 * and answer every child or reference query by delegating to two factory objects built over those
 * lists. setDomain creates the factories, so it must run before any lookup or mutation: a
 * MutableDomain gets mutable factories, and any other domain gets read-only ones. Most mutators
 * throw IllegalArgumentException when the factory is not mutable. readEntity and writeEntity
 * persist both lists after the inherited fields, onImport rewrites the stored URIs during a
 * migrating import, and diff compares two entities child class by child class and recurses into
 * each child.
 */
package com.tibco.pof.entity;

import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableReferenceFactory;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.MutableEntityChildFactory;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.entitystore.db.DBEntityStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Entities that extend this class will automatically support the Child/ReferenceFactory
 * interfaces, and will store the child and reference uris in the mChildren and mReferences fields
 */
public abstract class AbstractEntity extends AbstractChildEntity implements MutableReferenceFactory, MutableChildFactory, MutableEntity
{
   
   /**
    * Child URIs stored as strings. readEntity may replace this list, and setDomain hands the
    * current list to the child factory, so setDomain has to follow any read.
    */
   public ArrayList mChildren = new ArrayList();
   /**
    * Reference URIs, handed to the reference factory by setDomain in the same way as mChildren.
    */
   public ArrayList mReferences = new ArrayList();
   
   // Cached (non-serialized) pointer to child/reference factories
   protected transient ChildFactory mRCF = null;
   /**
    * Both factories stay null until setDomain runs, so every delegating method here throws
    * NullPointerException if it is called before that.
    */
   protected transient ChildFactory mCCF = null;
   
   /**
    * Empty, so by default diff compares every child class.
    */
   private static final Class[] ABSTRACT_ENTITY_SKIP_CHILDREN_FOR_DIFF = {};
   
   /**
    * This method should be called whenever an entity is read or assigned to a Domain
    * (e.g. whenever mEntityDomain is assigned)
    */
   public void setDomain(EntityDomain domain)
   {
      // The inherited domain is set before the factories are built from it.
      super.setDomain(domain);
      // Allocate a new mChildren and/or mReferences object in case one is missing
      if (mChildren == null) {
         mChildren = new ArrayList();
         getLogger().debug(
               "warnRole",
               getLogCategory(),
               "Potential issue with missing children list for  " + toStringInstance(),
               null);
      }
      if (mReferences == null) {
         mReferences = new ArrayList();
         getLogger().debug(
               "warnRole",
               getLogCategory(),
               "Potential issue with missing reference list for  " + toStringInstance(),
               null);
      }
      // Both branches cast the domain to AbstractEntityDomain to reach its entity store, so a
      // domain of any other type fails here with ClassCastException.
      if (domain instanceof MutableDomain)
      {
         mCCF = new MutableEntityChildFactory((MutableDomain)domain, ((AbstractEntityDomain) domain)
               .getEntityStore(), this, mChildren, true);
         mRCF = new MutableEntityChildFactory((MutableDomain)domain, ((AbstractEntityDomain) domain)
               .getEntityStore(), this, mReferences, false);
      }
      else
      {
         mCCF = new EntityChildFactory(domain, ((AbstractEntityDomain) domain)
               .getEntityStore(), this, mChildren, false);
         mRCF = new EntityChildFactory(domain, ((AbstractEntityDomain) domain)
               .getEntityStore(), this, mReferences, true);
      }
   }
   
   /**
    * Replaces each reference uri that has an entry in the given map with the mapped uri
    */
   public void updateReferences(Map uriMap)
   {
      // The null check is repeated on each pass. Entries with no mapping keep their stored value.
      for (int i=0; mReferences!=null && i < mReferences.size(); i++)
      {
         String storedUri = (String)mReferences.get(i);
         String uri = storedUri;
         // Stored URIs may be short names without the pof: scheme. The prefix is added only for
         // the relative-URI test, while the map is keyed by the stored form: for example, stored
         // "Foo/1" is tested as "pof:/Foo/1" but looked up as "Foo/1".
         if (null != storedUri && !storedUri.startsWith("pof:")) // lookup short name
         	uri="pof:/" + storedUri;
         
         String shortUri = null;
         String newURI = null;
         
         // For relative URIs the exact stored string is tried first, then its short form from
         // UriFactory.getShortURI.
         if(UriFactory.isRelativeURI(uri)) {
             newURI = (String) uriMap.get(storedUri);
             if (newURI == null) {
             	shortUri = UriFactory.getShortURI(storedUri);
                 newURI = (String) uriMap.get(shortUri);        	  
             }
           }
           else
             newURI = (String) uriMap.get(storedUri);
           
         if (newURI != null)
            mReferences.set(i, newURI);
      }
   }
   
   public void onImport(EntityImporter importer) throws ClassNotFoundException {
      super.onImport(importer);
      // Runs only when the importer asks for URI migration. References are remapped through the
      // migrate map, but children are not looked up in it.
      if (importer.getMigrateURIs()) {
         updateReferences(importer.getMigrateMap());
         for (int i=0; mChildren!=null && i < mChildren.size(); i++)
         {
            String storedUri = (String)mChildren.get(i);
            String uri = storedUri;
            if (null != storedUri && !storedUri.startsWith("pof:")) // lookup short name
            	uri="pof:/" + storedUri;
            // Only relative child URIs in a DB-backed store are rewritten. Each is rebuilt from
            // this entity's current URI plus the child's type short name and raw key.
            if (UriFactory.isRelativeURI(uri)
            		&& (((AbstractEntityDomain) getDomain())
            		.getEntityStore() instanceof DBEntityStore)){
            	String oldURI = getURI();
            	String entityName = UriFactory.getEntityTypeShortName(uri);
            	String entityID = UriFactory.getRawEntityKey(uri);
            	String newURI = UriFactory.getRelativeURI(
            		oldURI, entityName, entityID);
               mChildren.set(i, newURI);
            }
         }
      }
   }

   /**
    * Reads the mChildren and mReferences lists after the inherited fields
    */
   public void readEntity(EntityInputStream in) throws IOException {
      // The order must match writeEntity: inherited fields, then mChildren, then mReferences.
      super.readEntity(in);
      mChildren = (ArrayList) in.readList("mChildren", mChildren, ArrayList.class);
      mReferences = (ArrayList) in.readList("mReferences", mReferences, ArrayList.class);
   }
   
   public void writeEntity(EntityOutputStream out) throws IOException {
      super.writeEntity(out);
      out.writeList("mChildren", mChildren);
      out.writeList("mReferences", mReferences);
   }
   
   // -------------------------------------------------------------
   // ---- ReferenceFactory interface
   // -------------------------------------------------------------
   static String getRelativeURI(Entity base, Entity lookup) {
	   // Domains are compared by identity. The lookup entity is used only for this check, and the
	   // result is always the base entity's URI.
	   if(base.getDomain() != lookup.getDomain()) {
		   throw new IllegalArgumentException("Cannot resolve URIs from another entity domain at this time.");
	   }
	   
	   return base.getURI();
   }
   
   public void setReference(Entity ref)
   {
      // Unlike addReference, this path checks for the concrete MutableEntityChildFactory and does
      // not call markForStorage.
      if (!(mRCF instanceof MutableEntityChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      ((MutableEntityChildFactory)mRCF).setChild(ref);
   }
   
   public void removeBrokenReferenceURI(String uri) {
      if (!(mRCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      ((MutableChildFactory)mRCF).removeBrokenChildURI(uri);
      // The entity is marked for storage even if the URI was not in the list.
      markForStorage();
   }
   
   public boolean addReference(Entity ref)
   {
      if (!(mRCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      // The entity is marked for storage only when the factory reports a change, so adding a
      // duplicate that returns false leaves it unmarked.
      boolean result = ((MutableChildFactory)mRCF).addChild(ref);
      if (result) markForStorage();
      return result;
   }
   
   public boolean removeReference(Entity ref)
   {
      if (!(mRCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      boolean result = ((MutableChildFactory)mRCF).removeChild(ref);
      if (result) markForStorage();
      return result;
   }

   /**
    * The read-only delegates below need no MutableDomain, only a prior setDomain.
    */
   public Iterator getReferenceClasses() throws EntityStoreException
   {
      return mRCF.getChildrenClasses();
   }
   
   public List getReferences(Class clazz) throws EntityStoreException
   {
      return mRCF.getChildren(clazz);
   }
   
   public Entity getReference(Class clazz)
   {
      return mRCF.getChild(clazz);
   }
   
   public Entity getReferenceByURI(String entityURI) throws EntityStoreException
   {
      return mRCF.getChildByURI(entityURI);
   }
   
   public Entity getReferenceByName(Class clazz, String name) throws EntityStoreException
   {
      return mRCF.getChildByName(clazz, name);
   }
   
   public Entity getReferenceByID(Class clazz, String id) throws EntityStoreException
   {
      return mRCF.getChildByID(clazz, id);
   }
   
   public List getBrokenReferenceURIs() throws EntityStoreException {
      return mRCF.getBrokenChildURIs();
   }
   
   public List getCachedReferences() {
	   return mRCF.getCachedChildren();
   }
   
   public List getCachedReferences(Class clazz) {
	   return mRCF.getCachedChildren(clazz);
   }
   // ---- MutableChildEntity interface

   public MutableEntity addChild(Class clazz, String name)
   {
      if (!(mCCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      return  ((MutableChildFactory)mCCF).addChild(clazz, name);
   }
   
   public void removeBrokenChildURI(String uri) {
      if (!(mCCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      // The entity is marked before the removal, so it stays flagged even if the factory call
      // throws.
      markForStorage();
      ((MutableChildFactory)mCCF).removeBrokenChildURI(uri);
   }
   
   public boolean addChild(Entity child)
   {
      if (!(mCCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      boolean result = ((MutableChildFactory)mCCF).addChild(child);
      if (result) markForStorage();
      return result;
   }
   
   public boolean removeChild(Entity child)
   {
      if (!(mCCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      boolean result = ((MutableChildFactory)mCCF).removeChild(child);
      if (result) markForStorage();
      return result;
   }
   
   /**
    * Unlike the add and remove methods, a move does not mark this entity for storage.
    */
   public void moveChild(Entity child)
   {
      if (!(mCCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      ((MutableChildFactory)mCCF).moveChild(child);
   }
   
   public MutableEntity copy(Entity entity)
   {
      if (!(mCCF instanceof MutableChildFactory))
         throw new IllegalArgumentException("Must call this method with a MutableDomain");
      return ((MutableEntityChildFactory)mCCF).copy(entity);
   }
   
   // -------------------------------------------------------------
   // ---- ChildFactory interface
   // -------------------------------------------------------------

   public Iterator getChildrenClasses() throws EntityStoreException
   {
      return mCCF.getChildrenClasses();
   }
   
   public List getChildren(Class clazz) throws EntityStoreException
   {
      return mCCF.getChildren(clazz);
   }
   
   public Entity getChild(Class clazz) throws EntityStoreException
   {
      return mCCF.getChild(clazz);
   }
   
   public Entity getChildByURI(String entityURI) throws EntityStoreException
   {
	   return mCCF.getChildByURI(entityURI);
   }
   
   public Entity getChildByURI(String entityURI, Class clazz) throws EntityStoreException
   {
	   return mCCF.getChildByURI(entityURI,clazz);
   }
   
   public Entity getChildByName(Class clazz, String name) throws EntityStoreException
   {
      return mCCF.getChildByName(clazz, name);
   }
   
   public Entity getChildByID(Class clazz, String id) throws EntityStoreException
   {
      return mCCF.getChildByID(clazz, id);
   }

   public List getBrokenChildURIs() throws EntityStoreException {
      return mCCF.getBrokenChildURIs();
   }
   
   public List getCachedChildren() {
	   return mCCF.getCachedChildren();
   }
   
   public List getCachedChildren(Class clazz) {
	   return mCCF.getCachedChildren(clazz);
   }
   
   /**
    * Drains the iterator into a list so diff can compare counts and pair classes by position.
    */
   private List iteratorToList(Iterator iterator) {
      List list = new ArrayList();
      while (iterator.hasNext())
         list.add(iterator.next());
      return list;
   }
   
   /**
    * Subclasses return the child classes that diff should ignore. The match uses isAssignableFrom,
    * so subclasses of a listed class are skipped too.
    */
   protected Class[] skipChildrenForDiff() {
      return ABSTRACT_ENTITY_SKIP_CHILDREN_FOR_DIFF;
   }
   
   public void commitMyTransaction() throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException {
      getMutableDomain().commit();
   }
   
   /**
    * Compare this entity with otherEntity, including its children.
    * Returns true if a difference was found.
    */
   public boolean diff(Entity otherEntity) {
      // Uses the inherited skipFieldsForDiff together with this class's child skip list.
      return diff(otherEntity,skipFieldsForDiff(),skipChildrenForDiff());
   }
   
   public boolean diff(Entity otherEntity, String[] skipFields, Class[] skipChildren) {
      boolean alreadyMonitored = false;
      try {
         // A read lock is taken only for MonitorProvider entities, and the finally block releases
         // it only when startReading returned true.
         if (this instanceof MonitorProvider)
            alreadyMonitored = ((MonitorProvider)this).getMonitor().startReading();   
         // Unequal entities count as different before any field or child is compared.
         if (!otherEntity.equals(this))
            return true;
         if (super.diff(otherEntity,skipFields))
            return true;
         // Child classes are compared by position, so the same classes in a different order count
         // as a difference: for example, [A, B] against [B, A] returns true at index 0.
         List myChildrenClasses = iteratorToList(getChildrenClasses());
         // The other entity must implement ChildFactory, otherwise this cast throws
         // ClassCastException.
         List otherChildrenClasses = iteratorToList(((ChildFactory)otherEntity).getChildrenClasses());
         if (myChildrenClasses.size() != otherChildrenClasses.size())
            return true;
         for (int i=0; i < myChildrenClasses.size(); i++) {
            Class myClass = (Class)myChildrenClasses.get(i);
            Class otherClass = (Class)otherChildrenClasses.get(i);
            if (myClass != otherClass)
               return true;
            boolean isSkip = false;
            // A class is skipped once any entry in skipChildren equals it or is one of its
            // supertypes.
            for (int j=0; j < skipChildren.length && !isSkip; j++) {
               if (skipChildren[j].isAssignableFrom(myClass))
                  isSkip = true;
            }
            if (isSkip)
               continue;
            List myChildren = getChildren(myClass);
            List otherChildren = ((ChildFactory)otherEntity).getChildren(otherClass);
            if (myChildren.size() != otherChildren.size()) 
               return true;
            // Children are paired by index and compared with their own diff, so the first
            // differing pair ends the whole comparison.
            for (int j=0; j < myChildren.size(); j++) {
               Entity myChild = (Entity)myChildren.get(j);
               Entity otherChild = (Entity)otherChildren.get(j);
               if (myChild.diff(otherChild))
                  return true;
            }
         }
         // Reached only when classes, counts and every child pair all match.
         return false;
      } finally {
         if (alreadyMonitored)
            ((MonitorProvider)this).getMonitor().stopReading();
      }
   }
   
   /**
    * Does nothing when setDomain has not run yet or when the domain is read-only.
    */
   public void updateChildCache(String oldURI, String uri){
	   if((null != mCCF) && (mCCF instanceof MutableEntityChildFactory)){
		   ((MutableEntityChildFactory)mCCF).updateChildCache(oldURI,uri);
	   }
   }
   
   /**
    * Also passes this entity's current URI and the entity itself, so the factory can rebuild child
    * URIs relative to it.
    */
   public void updateChildren(String uri){
	   if((null != mCCF) && (mCCF instanceof MutableEntityChildFactory)){
		   ((MutableEntityChildFactory)mCCF).updateChildren(uri, getURI(),this);
	   }
   }
   
}
