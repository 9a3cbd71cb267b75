package com.tibco.pof.entity.impl;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entitystore.EntityImporterImpl;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.pool.config.ConnectionFactoryConfig;

import java.io.InputStream;
import java.io.Reader;

/**
 * The most basic domain implementation providing both read and write
 * functionality for working with entities.
 */
public abstract class MutableDomainImpl extends AbstractEntityDomain
    implements MutableDomain, InternalMutableDomain
{
  /**
   * Child factory that every write, transaction and child operation of this domain is delegated
   * to; set once in the constructor.
   */
  MutableDomainChildFactory mDCF;
  
  /**
   * Creates the domain and its child factory.
   * 
   * @param entityStore the entityStore for persistence of entities.
   * @param parent the associated authentication context.
   */
  public MutableDomainImpl(EntityStore entityStore, AuthenticationContext parent)
  {
    super(entityStore, parent);
    // Passing this domain to the factory means the factory sees a partly constructed object; it
    // must not call back into subclass state here.
    mDCF = new MutableDomainChildFactory(entityStore, this, parent);
    // The superclass's child-factory field points at the same instance, so reads through the base
    // class and writes through mDCF share one set of state.
    mCF = mDCF;
  }

  /* --------------------------------------------------- Delegate Methods --- */
  
  @Override
  public MutableEntity addChild(Class entityType, String name)
  {
    return mDCF.addChild(entityType, name);
  }

  @Override
  public void removeBrokenChildURI(String uri)
  {
    mDCF.removeBrokenChildURI(uri);
  }
  
  @Override
  public boolean addChild(Entity entity)
  {
    return mDCF.addChild(entity);
  }
  @Override
  public boolean removeChild(Entity entity)
  {
    return mDCF.removeChild(entity);
  }
  
  @Override
  public void moveChild(Entity entity)
  {
    mDCF.moveChild(entity);
  }

  @Override
  public void validate() throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException
  {
    mDCF.validate();
  }
  
  @Override
  public int commit() throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException
  {
    return mDCF.commit();
  }

  /**
   * Maps to the factory's commitWithDestroy rather than a method named commitAndDestroy.
   */
  @Override
  public int commitAndDestroy() throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException
  {
    return mDCF.commitWithDestroy();
  }
  
  @Override
  public int apply() throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException
  {
    return mDCF.apply();
  }
  
  @Override
  public void rollback()
  {
    mDCF.rollback();
  }
  
  @Override
  public void storeInputStream(String uri, InputStream in, long length)
  {
    mDCF.storeInputStream(uri, in, length);
  }
  
  @Override
  public void removeInputStream(String uri)
  {
    mDCF.removeInputStream(uri);
  }
  
  @Override
  public void renameEntity(String oldURI, String newURI)
  {
    mDCF.renameEntity(oldURI, newURI);
  }
  
  @Override
  public void store(Entity entity)
  {
    mDCF.store(entity);
  }
  
  @Override
  public void delete(Entity entity)
  {
    mDCF.delete(entity);
  }
  
  /**
   * Creates an entity with no name and no parent; unlike addChild it does not go through this
   * domain's child factory.
   */
  @Override
  public MutableEntity newEntity(Class clazz)
  {
    return AbstractMutableChildFactory.addChildHelper(clazz, null, this, null);
  }

  /**
   * Not supported by this domain; always returns null.
   * 
   * @param clazz the connection factory config type.
   */
  @Override
  public ConnectionFactoryConfig addConnectionFactoryConfig(Class clazz)
  {
   return null;
  }
  
  /* --------------------------------------------- Non-Delegate Methods --- */
  
  @Override
  public EntityImporter getEntityImporter(Reader readerIn)
  {
    return new EntityImporterImpl(this, readerIn);
  }

  /**
   * Helper method that reads the MutableEntityStoreConfiguration from storage using the specified name.
   * 
   * @param name the name of the MutableEntityStoreConfiguration.
   * @return the MutableEntityStoreConfiguration for the specified name.
   */
   public MutableEntityStoreConfiguration getMutableEntityStoreConfigurationByName(String name) throws EntityNotFoundException
    {
      // Throws ClassCastException if the stored configuration with this name is not a
      // MutableEntityStoreConfiguration.
      return (MutableEntityStoreConfiguration) getEntityStoreConfigurationByName(name);
      
    }
  /** 
   * Get the MutableEntityStoreConfiguration for this domain.
   * 
   * @return the MutableEntityStoreConfiguration for this domain.
   */
  @Override
  public MutableEntityStoreConfiguration getMutableEntityStoreConfiguration()
  {
    // The domain's own configuration is the one whose name equals the domain name.
    return (MutableEntityStoreConfiguration) getEntityStoreConfigurationByName(this.getName());
  }

  /**
   * Adds a new EntityStoreConfiguration of the given type to this domain
   * with the specified name and sets its default implementations.
   * 
   * @param type the entity store configuration class; must implement
   *          MutableEntityStoreConfiguration.
   * @param name The name of the entity store configuration.
   * @return the new store config.
   * @throws IllegalArgumentException if type is not a MutableEntityStoreConfiguration.
   */
  @Override
  public MutableEntityStoreConfiguration addEntityStoreConfiguration(Class type, String name)
  {
    // Checked before addChild so that no child of a wrong type is ever registered in the domain.
    if (!MutableEntityStoreConfiguration.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException("Class " + type.getName() + " must implement the EntityStoreConfiguration class ");
    }

    // The child is added before defaults are set, so the configuration is already marked in the
    // domain when setDefaultImplementations runs.
    MutableEntityStoreConfiguration result = (MutableEntityStoreConfiguration)this.addChild(type, name);
    this.setDefaultImplementations(result);
    return result;
  }
    
  /* ------------------------------------- Getters/Setters for Delegate --- */

  @Override
  public AuthenticationContext getApplicationLevelAuthenticationContext()
  {
    return mDCF.getApplicationLevelAuthenticationContext();
  }

  /* ------------------------------------------------------- Internals --- */

  @Override
  public void setLockingEnabled(boolean b)
  {
    mDCF.setLockingEnabled(b);
  }

  @Override
  public EntityTransaction getEntityTransaction()
  {
    return mDCF.getEntityTransaction();
  }
  /**
   * Both queries read the current transaction, so their answers can change after commit or
   * rollback.
   */
  @Override
  public boolean isMarkedForStorage(String uri)
  {
    return this.getEntityTransaction().isMarkedForStorage(uri);
  }
  @Override
  public boolean isMarkedForDeletion(String uri)
  {
    return this.getEntityTransaction().isMarkedForDeletion(uri);
  }

  /**
   * Parent lookup comes from the child factory, not from the entity itself.
   */
  @Override
  public Entity getParent(Entity e)
  {
    return mDCF.getParent(e);
  }
}
