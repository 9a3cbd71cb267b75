/*
 * Wraps the user entity collection so that name lookups and prefix searches are case-insensitive.
 * Names and prefixes are lowercased before use. Searches go to the corporate directory collection
 * when the authorization domain has one, and fall back to the superclass repository search
 * otherwise.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpUserCollection;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.impl.AbstractEntityCollection;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Iterator;

/**
 * The domain of users.
 */

public class UserCollection extends AbstractEntityCollection
{
  public UserCollection(Class entityType, EntityStore store, EntityDomain domain)
  {
    super(entityType, store, domain);
  }

  /** User names are case-insensitive. */
  public Entity getEntityByNameOrNull(String name)
    throws EntityStoreException
  {
    // A null name is passed through unchanged so the superclass decides how to handle it.
    // toLowerCase uses the JVM default locale.
    if (name != null)
      name = name.toLowerCase();

    return super.getEntityByNameOrNull(name);
  }

  /** User names are case-insensitive. */
  public Entity getEntityByName(String name)
    throws EntityNotFoundException, EntityStoreException
  {
    if (name != null)
      name = name.toLowerCase();

    return super.getEntityByName(name);
  }

  /** Repository search converts search string to lowercase. We convert the
   *  input to lowercase and pass to the corp directory. */
  public Iterator searchEntityNames(String startsWith)
    throws EntityStoreException
  {
    // startsWith must not be null, because it is lowercased before any branch is chosen.
    String caseInsensitive = startsWith.toLowerCase();
    CorpUserCollection corpUserCol = AuthorizationDomain.instance().getCorpUserCollection();

    if (corpUserCol != null) {
      try {
        // The lowercased prefix and a limit of 0 go to the directory, and its iterator is returned
        // directly.
        return corpUserCol.searchPofUserNames(caseInsensitive, 0);
      }
      catch (AllocationException e) {
        // Both directory failures are wrapped the same way, so callers see only
        // EntityStoreException.
        throw new EntityStoreException("EntityCollection", e);
      }
      catch (ServerNotAvailableException e) {
        throw new EntityStoreException("EntityCollection", e);
      }
    }
    else
      return super.searchEntityNames(caseInsensitive);
  }

}
