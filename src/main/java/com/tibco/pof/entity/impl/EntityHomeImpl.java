/*
 * Records, for one entity type, its implementation classes and a few storage flags. The entity
 * name is the type's class name. Implementations are kept as class-name strings and are loaded
 * through the domain's class loader when asked for. Most setters call markForStorage so the change
 * is persisted. The top-level and embedded setters do so only when the value actually changes, and
 * setKeyByName never does.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.AbstractChildEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Default implementation of {@link  EntityHome}
 */
public final class EntityHomeImpl extends AbstractChildEntity implements EntityHome, KeyByName
{
  /** The EntityClassNames stored as Strings. */
  protected ArrayList mEntityImplementations = new ArrayList();
  
  protected String mRootID = null;
  
  protected String mEntityCollectionImplementationClassName = null;
  
  /**
   * These three flags default to false.
   */
  protected boolean mTopLevel = false;
  
  protected boolean mEmbedded = false;
  
  protected boolean mKeyByName = false;

  @Override
	public void onStore(Entity parent) throws EntityInvalidSyntaxException, EntityLockedException 
	{
		super.onStore(parent);
	}

  public boolean getHasTopLevelEntities()
  {
  	return mTopLevel;
  }

  public void setHasTopLevelEntities(boolean topLevel)
  {
  	// An unchanged value skips markForStorage, so nothing is re-stored.
  	if (topLevel != mTopLevel)
  	{
  		mTopLevel = topLevel;
  		markForStorage();
  	}
  }

  public boolean getHasEmbeddedEntities()
  {
  	return mEmbedded;
  }

  public void setHasEmbeddedEntities(boolean embedded)
  {
  	if (mEmbedded != embedded)
  	{
	  	mEmbedded = embedded;
	  	markForStorage();
  	}
  }

  public String getRootID()
  {
  	return mRootID;
  }
  
  public void setRootID(String rootID)
  {
  	// Unlike the boolean setters, this marks for storage even when the ID is unchanged.
  	markForStorage();
  	mRootID = rootID;
  }
  
  public final Class getEntityType()
  {
    return EntityHome.class;
  }
  
  public Class getEntityHomeClass()
  {
    try {
      // The entity name is the class name written by setEntityHomeClass. A missing class surfaces
      // as an unchecked RuntimeException.
      return (getDomain().getClassLoader().loadClass(getName()));
    } catch (ClassNotFoundException ex) {
      throw new RuntimeException("Cannot load class " + getName(), ex);
    }
  }
  
  public void setEntityHomeClass(Class cls)
  {
    markForStorage();
    setName(cls.getName());
  }
  
  public Collection getEntityImplNames()
  {
    return new ArrayList(mEntityImplementations);
  }
  
  /**
   * A ClassNotFoundException is rethrown as a RuntimeException, and the sibling catch below does
   * not catch it, so one missing class aborts the whole call. Any other RuntimeException from
   * loadClass is logged at warnRole and that name is skipped.
   */
  public Collection getEntityImplementations()
  {
    ArrayList result = new ArrayList();
    Iterator it = mEntityImplementations.iterator();
    while (it.hasNext())
    {
      String className = (String)it.next();
      try {
        result.add(getDomain().getClassLoader().loadClass(className));
      } catch (ClassNotFoundException ex) {
        throw new RuntimeException("Cannot load class " + className, ex);
      } catch (RuntimeException ex) {
        // log and skip implementations that fail to load
        getLogger().debug("warnRole", getLogCategory(),
                            Logger.getExceptionStackTrace(ex), null);
      }
    }

    return result;
  }

  public void addEntityImplementation(Class impl)
  {
    // Names are compared, not Class objects, so a second class with the same name counts as
    // already present and is not added.
    int loc = mEntityImplementations.indexOf(impl.getName());
		if (loc == -1)
		{
			markForStorage();
			mEntityImplementations.add(impl.getName());
		}
  }

  public void removeEntityImplementation(Class impl)
  {
    // Only the first matching name is removed. An absent name leaves the entity unmarked.
    int loc = mEntityImplementations.indexOf(impl.getName());
		if (loc != -1)
		{
			markForStorage();
			mEntityImplementations.remove(loc);
		}
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(getName());
    buf.append("=>");
    // Builds "Home=>A,B" from the loaded classes, so a missing implementation class makes toString
    // throw.
    for (Iterator it = getEntityImplementations().iterator(); it.hasNext();)
    {
      buf.append(((Class)it.next()).getName());
      if (it.hasNext())
	buf.append(",");
    }
    
    return buf.toString();
  }
  
 public String getEntityCollectionImplementation()
  {
  	if (mEntityCollectionImplementationClassName == null)
  		return null;
  	return mEntityCollectionImplementationClassName;
  }
	
	public void setEntityCollectionImplementation(String className)
	{
		markForStorage();
		mEntityCollectionImplementationClassName = className;
	}
	
	public void markForStorage()
	{
		super.markForStorage();
	}
	
	public boolean isKeyByName()
	{
		return mKeyByName;
	}
	
	/**
	 * Unlike the other setters, this does not call markForStorage.
	 */
	public void setKeyByName(boolean keyByName)
	{
		mKeyByName = keyByName;
	}
}
