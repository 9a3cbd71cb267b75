package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.CorpUser;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.HashMap;
import java.util.Map;

/*
 * This class provides a common implementation for any corporate user
 * description.
 * Most of the logic of finding the properties and checking in the cache
 * is shared between any corporate user implementation here.  The
 * functions that differentiate between corporate implementations is
 * for finding a single property and finding all properties.  These
 * have been abstracted into methods which any implementation must
 * provide.
 */
public abstract class AbstractCorpUser implements CorpUser
{
  /**
   * Every property lookup goes through this repository, including reads from the cache once all
   * properties are loaded.
   */
  protected CorporateRepository mCorpRepo = null;
  protected Map                 mProperties = new HashMap();
  protected boolean             mPropsLoaded = false;
  protected String              mCorpUserID = null;
  protected String              mCorpUserName = null;
  protected String              mPofUserName = null;
  protected String              mCorpUserGuid = null;
  protected String              mDispUserName = null;

  protected AbstractCorpUser(CorporateRepository pCorpRepo, String pCorpUserID, String pCorpUserName)
  {
    this(pCorpRepo, pCorpUserID, pCorpUserName, null, null);
  }

  protected AbstractCorpUser(CorporateRepository pCorpRepo, String pCorpUserID, String pCorpUserName, String pCorpUserGuid, Map pProperties)
  {
    mCorpUserID   = pCorpUserID;
    mCorpUserName = pCorpUserName;
    mCorpUserGuid = pCorpUserGuid;
    mCorpRepo     = pCorpRepo;
    // A null map is replaced with an empty one so getProperty can always store single lookups
    // without a null check.
    mProperties   = (null != pProperties) ? pProperties : new HashMap();
    // The POF name is the lowercased corporate name, e.g. "JSmith" becomes "jsmith"; the display
    // name starts out equal to it.
    mPofUserName  = AbstractCorpUser.toPofUserName(mCorpUserName);
    mDispUserName = mPofUserName;
  }

  public String getID()
  {
    return mCorpUserID;
  }

  public String getName()
  {
    return mCorpUserName;
  }

  public String getPofName()
  {
    return mPofUserName;
  }

  public String getDisplayName()
  {
    return mDispUserName;
  }

  public String getGuid()
  {
    return mCorpUserGuid;
  }

  public void setGuid(String pGuid)
  {
    mCorpUserGuid = pGuid;
  }

  public CorporateRepository getCorporateRepository()
  {
    return mCorpRepo;
  }
  
  /**
   * Transforms a user name into its corresponding POF user name, which is
   * just the lowercase version of it.
   */
  public static String toPofUserName(String pUserName)
  {
    if (null == pUserName)
      return null;
    return pUserName.toLowerCase();
  }
  
  /**
   * Transforms a property name to lowercase and strips off surrounding
   * whitespace.
   */
  public static String normalizePropertyName(String pPropName)
  {
    if (null == pPropName)
      return null;
    return pPropName.toLowerCase().trim();
  }

  public String getProperty(String pPropName) throws AllocationException, ServerNotAvailableException
  {
    String lPropName = null;

    if (null == pPropName)
      return null;
    lPropName = normalizePropertyName(pPropName);
    if (mPropsLoaded)
    {
      // Once all properties are loaded, the answer comes from the cached map through the
      // repository, and findProperty is not called again.
      return mCorpRepo.getPropertyValue(mProperties, lPropName);
    }
    else
    {
      // Before a full load, each request calls findProperty again; the stored value is kept only
      // until getProperties replaces the whole map.
      String lVal = findProperty(lPropName);

      mProperties.put(lPropName, lVal);
      return lVal;
    }
  }

  public Map getProperties() throws AllocationException, ServerNotAvailableException
  {
    if (mPropsLoaded)
    {
      return mProperties;
    }
    else
    {
      // The map built from single lookups is discarded and replaced by the full result, so entries
      // cached by getProperty do not survive a full load.
      mProperties = findProperties();
      mPropsLoaded = true;
      return mProperties;
    }
  }

  public abstract String findProperty(String pPropName) throws AllocationException, ServerNotAvailableException;
  public abstract Map findProperties() throws AllocationException, ServerNotAvailableException;
  
  public boolean equals(Object pObj)
  {
    if ((null != pObj) && (pObj instanceof CorpUser)) {
      // Users are equal when their IDs match, whatever the concrete class; getID() must not be
      // null here.
      if (getID().equals(((CorpUser)pObj).getID())) {
         return true;
      } else {
         return false;
      }
    } else {
      return false;
    }
  }
  
  public int hashCode()
  {
    return (null == getID()) ? 0 : getID().hashCode();
  }

  public int compareTo(Object pObject) {
          // Ordering goes by toString(), which is the corporate name, so it can disagree with
          // equals, which compares IDs.
          return(     toString().compareTo( pObject.toString()));
  }

  public String toString()
  {
    return getName();
  }
}
