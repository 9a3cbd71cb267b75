package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.tibrepo.TibRepoEntityStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Factory class for dealing with child relationships owned by an entity.
 * 
 * @see InternalEntity
 */
public class MutableEntityChildFactory extends AbstractMutableChildFactory implements
    MutableChildFactory
{
 
  /**
   * The owning entity's own URI list, not a copy; adds and removes here change what the entity
   * stores. Never null after construction.
   */
  private transient List mURIs;
  /**
   * True for an owning relationship: only then are added children reparented, marked for storage
   * and removed from the domain.
   */
  private boolean mChildP;
  
  /** 
   * Constructor used for all instances of entity.
   * @param entityDomain the domain of the entity.
   * @param entityStore the entity store to use for entity retrieval.
   * @param entity the entity that owns the child relationship.
   * @param children the list of children.
   * @param isChild true if this is an "owns" relationship, false otherwise.
   */
  public MutableEntityChildFactory(MutableDomain entityDomain,
      EntityStore entityStore, MutableEntity entity, List children, boolean isChild)
  {
    super(entityStore, entityDomain);
    mEntity = entity;
    mURIs = children;
    // A null list is rejected because edits would then have nowhere to be recorded.
    if (null == mURIs)
      throw new IllegalArgumentException("URI list not specified - changes will not be saved otherwise.");
    mChildP = isChild;
  }

  /* ----------------------------------------------------- Read Methods --- */
  /**
   * Get the distinct entity types of the children; URIs whose type cannot be
   * loaded are skipped.
   */
  @Override
  public Iterator getChildrenClasses() throws EntityStoreException
  {
    Map classes = new HashMap();
    for (int i=0; i<mURIs.size(); i++)
    {
      String childUri = (String) mURIs.get(i);
      try
      {
        // Type comes from the URI alone, so no child entity is loaded here; the map keys remove
        // duplicate types.
        Class childType = UriFactory.getEntityType(mEntityDomain.getClassLoader(), childUri);
        classes.put(childType, null);
      } catch (ClassNotFoundException e) {}
    }
    return classes.keySet().iterator();
  }

  @Override
  public List getChildren(Class clazz) throws EntityStoreException
  {
    ArrayList childenOfType = new ArrayList();
      
    for (int i=0; i<mURIs.size(); i++)
    {
      String childUri = (String) mURIs.get(i);
      // A null class means every child; otherwise URIs of other types are skipped before any load.
      if (null != clazz && !UriFactory.isUriForEntityOfType(childUri, clazz)) continue;
      
        Entity child = null;
        if (null != clazz)
          child = this.mEntityDomain.getEntityByURI(childUri, clazz);
        else
          child = this.mEntityDomain.getEntityByURI(childUri);
        // URIs that no longer resolve are left out of the result without an error.
        if (null != child)
          childenOfType.add(child);
    }

    return childenOfType;
  }
  
  @Override
  public Entity getChild(Class clazz) throws EntityStoreException
  {
    if (clazz == null)
      throw new IllegalArgumentException("EntityType must be specified");

    Entity child = null;
    for (int i=0; i<mURIs.size(); i++)
    {
      String childUri = (String) mURIs.get(i);
      if (UriFactory.isUriForEntityOfType(childUri, clazz))
      {
        // More than one child of the type is an error, even when the earlier match did not load.
        if (child != null)
          throw new IllegalArgumentException("Cannot call getChild if " +
              "multiple children exist " + clazz.getName() +
              " for entity " + mEntity);
        child = this.mEntityDomain.getEntityByURI(childUri, clazz);
      }
    }
    return child;
  }

  private boolean containsChildURI(String uri)
  {
    // Exact match first; the short-URI scan only runs on a miss, so it costs a pass over every
    // child.
    if (mURIs.contains(uri)) return true;
    
    // also cater for absolute/relative URI discrepencies
    Iterator itor = mURIs.iterator();
    final String shortURI = UriFactory.getShortURI(uri);
    while (itor.hasNext())
    {
      String itemURI = UriFactory.getShortURI( (String) itor.next() );
      if (itemURI.equals(shortURI)) return true;
    }

    return false;
  }
  
  @Override
  public Entity getChildByURI(final String uri) throws EntityStoreException
  {
    if (!containsChildURI(uri)) return null;
    return mEntityDomain.getEntityByURI(uri);
  }

  @Override
  public Entity getChildByURI(String uri, Class clazz)
      throws EntityStoreException
  {
    if (!containsChildURI(uri)) return null;
    return mEntityDomain.getEntityByURI(uri, clazz);
  }

  @Override
  public Entity getChildByName(Class clazz, String name)
      throws EntityStoreException
  {
    // Name-keyed types can build the child URI straight from the name; other types must load each
    // child and compare names.
    if (KeyByName.class.isAssignableFrom(clazz))
    {
      // For entities where the names are used for lookup, first generate the relative name and check that
      final String relativeURI = UriFactory.getRelativeURI(mEntity.getDomain(), mEntity.getURI(), clazz, name); 
      if (!containsChildURI( relativeURI )) return null; 
      return mEntityDomain.getEntityByURI(relativeURI, clazz);
    } else
    {
      // For entities where the names are *not* used for lookup, so check the names of child children for (if name is not null)    
      return this.getChildHelper(clazz, name, true);      
    }
  }

  @Override
  public Entity getChildByID(Class clazz, String id)
      throws EntityStoreException
  {
    // The reverse of getChildByName: ID-keyed types build the URI from the ID, name-keyed types
    // scan the loaded children.
    if (!KeyByName.class.isAssignableFrom(clazz))
    {
      final String relativeURI = UriFactory.getRelativeURI(mEntityDomain, mEntity .getURI(), clazz, id);
      if (!containsChildURI( relativeURI )) return null;      
      return mEntityDomain.getEntityByURI(relativeURI, clazz);
    } else
    {      
      return this.getChildHelper(clazz, id, false);
    }
  }

  /**
   * With useName, a null key matches only a child whose name is null; with IDs the candidate's ID
   * must be non-null.
   */
  public Entity getChildHelper(Class clazz, String key, boolean useName)
      throws EntityStoreException
  {
    List children = this.getChildren(clazz);
    for (int i=0; i<children.size(); i++)
    {
      Entity candidate = (Entity)children.get(i);
      if (useName)
      {
        if (key == null && candidate.getName() == null)
          return candidate;
        if (candidate.getName()==null || key == null)
          continue;
        if (candidate.getName() != null && key != null && candidate.getName().equals(key))
          return candidate;        
      } else
      {
        if (candidate.getID().equals(key))
          return candidate;
      }
    }

    return null;    
  }
  
  @Override
  public List getBrokenChildURIs() throws EntityStoreException
  {
    ArrayList brokenChildenOfType = new ArrayList();
    
    for (int i=0; i<mURIs.size(); i++)
    {
      String childUri = (String) mURIs.get(i);
      // Every child is loaded to test it, so this touches the store once per URI.
      if (mEntityDomain.getEntityByURI(childUri) == null)
          brokenChildenOfType.add(childUri);
    }

    return brokenChildenOfType;
    
  }
  
  /**
   * Get the children of the specified type that have already been loaded
   * into memory. This method does not involve a hit to disk.
   * @param clazz the entity type of children to retrieve.
   * @return the list of entities of type @value{clazz}.
   */
  @Override
  public List getCachedChildren(Class clazz)
  {
    ArrayList childenOfType = new ArrayList();
      
    // The null guard is redundant after the constructor check but keeps these cache reads from
    // failing.
    int childCount = null != mURIs ? mURIs.size():0;
    for (int i=0; i < childCount; i++)
    {
      String childUri = (String) mURIs.get(i);
      if (!UriFactory.isUriForEntityOfType(childUri, clazz)) continue;
      
        Entity child = ((AbstractEntityDomain) mEntityDomain).getCachedEntityByURI(childUri);
        if (null != child)
          childenOfType.add(child);
      
    }

    return childenOfType;
  }

  /**
   * Get the children that have already been loaded into memory. This method
   * does not involve a hit to disk.
   * @return the list of children that have already been loaded into memory.
   */
  @Override
  public List getCachedChildren()
  {
    ArrayList childenOfType = new ArrayList();
      
    int childCount = null != mURIs ? mURIs.size():0;
    for (int i=0; i < childCount; i++)
    {
      String childUri = (String) mURIs.get(i);

      Entity child = ((AbstractEntityDomain) mEntityDomain).getCachedEntityByURI(childUri);
      if (null != child)
        childenOfType.add(child);
      
    }

    return childenOfType;
  }
  
  @Override
  public MutableEntity addChild(Class clazz, String name)
  {
    // The owner is marked before the child exists, so it is stored even if child creation fails.
    mEntity.markForStorage();
    MutableEntity child = addChildHelper(clazz, name, mEntityDomain, mEntity);
    addChild(child);
    return child;
  }
  
  
  /**
   * After this call the list holds exactly one URI of the entity's type, the entity's own; every
   * removal marks the owner for storage.
   */
  public void setChild(Entity entity)
  {
    // Keep the entity's URI as the only child URI of its type
    Class childType = entity.getEntityType();
    String childURI = UriFactory.getRelativeURI(mEntity, entity);
    boolean foundMatch = false;
    for (Iterator itor = mURIs.iterator(); itor.hasNext();)
    {
      String uri = (String) itor.next();
      // A null entity type means URIs of every type are compared and removed.
      if (null !=childType && !UriFactory.isUriForEntityOfType(uri, childType)) continue;
      
      if (uri.equals(childURI)) foundMatch = true;
      else
      {
        itor.remove();
        mEntity.markForStorage();
      }
    }

    if (!foundMatch)
    {
      mURIs.add(childURI);
      mEntity.markForStorage();
    }
  }

  /**
   * Matches on short URIs and removes only the first match, so one call leaves any further
   * duplicates in place.
   */
  @Override
  public void removeBrokenChildURI(String uri)
  {
    Iterator itor = mURIs.iterator();
    String shortChildURI = UriFactory.getShortURI(uri);
    while (itor.hasNext())
    {
      String shortURI = (String) itor.next();
      if (UriFactory.getShortURI(shortURI).equals(shortChildURI))
      {
        itor.remove();
        return;
      }
      
    }    
  }
  
  /**
   * Order matters: detach, reparent, recurse over a copy of the grandchildren, then re-add, so the
   * child's URI is already new when it goes back into the parent.
   */
  protected void updateChildURIs(Entity newParent, Entity child)
  {
    String oldURI = child.getURI();
      // Detach the child from the new parent before re-adding it.
      ((AbstractEntity)newParent).removeChild(child);
      // Now move the child to the new parent
      if (mEntityStore instanceof TibRepoEntityStore) ((InternalEntity) child).setIsNew(true);
      ((InternalEntity)child).setEntityStoreParent(newParent);
      // Recursively update the child's own children.
      if (!(child instanceof AbstractEntity)) return;
      // Copied because recursion changes the child's own URI list while it is being walked.
      List oldChildURIs = new ArrayList(((AbstractEntity)child).mChildren);
      for (int i=0, l=oldChildURIs.size(); i<l; i++)
      {
        String uri = (String) oldChildURIs.get(i);
        final Entity childChild = ((AbstractEntity)child).getChildByURI(uri);
        if (null != childChild) updateChildURIs(child, childChild);
      }
      ((AbstractEntity)newParent).addChild(child);
      // For TibRepo stores the old copy at the old URI is marked for deletion; a failed lookup is
      // ignored and the old copy is kept.
      if (mEntityStore instanceof TibRepoEntityStore) {
        try {
          EntityInputStream eisOld = mEntityStore.getEntityInputStreamByURI(oldURI, mEntityDomain);
          if (eisOld!=null) ((MutableEntity) eisOld.getEntity()).markForDeletion();
        } catch (ClassNotFoundException | IOException e) {
        }
      }
  }

  /**
   * Add a child entity.
   */
  @Override
  public boolean addChild(Entity entity)
  {
    if (mChildP)    ((InternalEntity) entity).setEntityStoreParent(mEntity);
    boolean result = true;
    
    String uri = UriFactory.getRelativeURI(mEntity, entity);
    // A URI that differs only in its absolute or relative form is replaced, so the list keeps one
    // form per child.
    if (!mURIs.contains(uri)) 
    {
      removeBrokenChildURI(uri);
      result = mURIs.add(uri);
    }
    mEntityDomain.addChild(entity);
    
    mEntity.markForStorage();
    if (mChildP) ((MutableEntity) entity).markForStorage();
    return result;
  }

  @Override
  public boolean removeChild(Entity entity)
  {
    // Only an owning relationship removes the entity from the domain; a reference only drops the
    // URI.
    if (mChildP) mEntityDomain.removeChild(entity);
    removeBrokenChildURI(UriFactory.getRelativeURI(mEntity, entity));
    return true;
  }

  /**
   * Move a entity to this factory's entity.
   * 
   * @param entityToMove
   */
  @Override
  public void moveChild(Entity entityToMove)
  {
    // Throws ClassCastException if the current parent is not a MutableChildFactory.
    MutableChildFactory cf = (MutableChildFactory) entityToMove.getEntityStoreParent();
    if (null !=cf) cf.removeChild(entityToMove);
    this.updateChildURIs(mEntity, entityToMove);
  }
  
  
  /**
   * Throws if oldURI is absent; the new URI is appended, so the child's position in the list
   * changes.
   */
  public void updateChildCache(String oldURI, String newURI) throws IllegalArgumentException
  {
    if (!mURIs.remove(oldURI)) throw new IllegalArgumentException("Tried to remove child that was not cached: "+oldURI);
    mURIs.add(newURI);
  }
  
  /**
   * Update all children URI's that start with the given oldPrefix.
   */
  public synchronized void updateChildren(String oldPrefix, String newPrefix, MutableEntity newParent)
  {
    if (null == this.mURIs ) return;
    
    
    int oldParentPrefixLength = oldPrefix.length();
    for (int i=0, l=mURIs.size(); i<l; i++)
    {
      String uri = (String)mURIs.get(i);
      // A plain string prefix test, so a sibling whose URI merely begins with the same characters
      // also matches.
      if (uri.startsWith(oldPrefix))
      {
        // first fix the parent!
        InternalEntity entityToUpdate = (InternalEntity) mEntityDomain.getChildByURI(uri);
        entityToUpdate.setEntityStoreParent(newParent);
        // Replaced at the same index so the loop's size and position stay valid.
        mURIs.remove(i);
        mURIs.add(i, entityToUpdate.getURI());
          
        
        // Now recurese down to the child's children.
        if (entityToUpdate instanceof AbstractEntity)
          ((AbstractEntity) entityToUpdate).updateChildren(uri);
      }
    }
  }
  
}
