/*
 * Stores a snapshot of an entity as a revision and rebuilds entities from it. setEntity exports
 * the entity through its domain's exporter and writes it as UTF-8 through a GZIP stream into
 * memory. The compressed bytes become the inherited file content via setInputStream.
 * revertInternal reverses that path: it unzips the stored stream, feeds it to a domain's importer
 * and returns the first imported entity. revert imports into the revision's own domain; getEntity
 * imports into a subclass-supplied retrieval domain with locking off.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.admindomain.impl.DefaultFileContent;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityExporter;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableRevision;
import com.tibco.pof.entitystore.EntityImporterImpl;
import com.tibco.pof.entitystore.EntityStoreWalk;
import com.tibco.util.SingleThreadedByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Common revision implementation for use by the concrete Imple instances
 */
public abstract class RevisionImpl extends DefaultFileContent 
  implements MutableRevision
{
  
  /**
   * The unique URI of the entity to which this revision refers.
   */
  protected String mEntityURI = null;
  /**
   * The name of the user that created this revision.
   */
  protected String mUserName = null;
  
  protected transient Entity mEntity = null;

  
  /* ------------------------------------------------------------------------
   * Accessors
   */
  
  @Override
  public int getRevisionNumber()
  {
    // The name must be a decimal integer, e.g. "3" gives 3; any other name throws
    // NumberFormatException.
    return new Integer( this.getName() ).intValue();
  }

  /**
   * Sets the <code>Entity</code> for this <code>Revision</code>; the entity
   * is exported and stored gzip-compressed as this revision's content.
   * 
   * @param entity the revision object.
   */
  @Override
  public void setEntity(Entity entity)
  {
    // Marks the revision for storage before the export, so the mark is set even if the export then
    // fails.
    markForStorage();
    
    mEntity = entity;
    

    try
    {
      final EntityExporter exporter = entity.getDomain().getEntityExporter();
      final SingleThreadedByteArrayOutputStream baos = new SingleThreadedByteArrayOutputStream();
      final GZIPOutputStream gzOut = new GZIPOutputStream(baos);
      final OutputStreamWriter osw = new OutputStreamWriter(gzOut, "UTF8");
      exporter.export(entity);
      exporter.write(osw);
      // The writer must be closed first so its buffered text reaches the GZIP stream. Closing the
      // GZIP stream writes the trailer, and the bytes are complete only after both.
      osw.close();
      gzOut.close();
      baos.close();
      
      // The buffer may be longer than the data written, so the count bounds the readable range and
      // the stored length.
      final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArrayNoCopy(), 0, baos.getCount());
      setInputStream(bais, baos.getCount());
      // Reached only if export and compression succeed; on failure the previous URI is kept.
      mEntityURI = entity.getURI();
    } catch (Exception e)
    {
      // Any failure in export, encoding or compression is rethrown as an EntityStoreException.
      throw new EntityStoreException(getLogCategory(), e);
    }
    
  }
  

  /**
   * Gets the user that created the revision.
   * 
   * @return the name of the user that created the revision.
   */
  @Override
  public String getUserName()
  {
    return mUserName;
  }
  
  /**
   * Sets the user that created the revision.
   * 
   * @param userName the name of the user that created the revision.
   */
  @Override
  public void setUserName(String userName)
  {
    markForStorage();
    mUserName = userName;
  }
  

  /**
   * Gets the <code>MutableDomain</code> for retrieving the entity.
   * 
   * @return the <code>MutableDomain</code> for retrieving the entity.
   */
  protected abstract MutableDomain getMutableDomainForRetrieval();
  
  
  
  @Override
  public Entity getEntity()
  {
    MutableDomain domain = getMutableDomainForRetrieval();
    
    ((InternalMutableDomain) domain).setIsUpdateDisabled(true);
    // Locking is turned off only for the import and switched back on afterwards.
    domain.setLockingEnabled( false );
    MutableEntity mEntity = revertInternal(domain, new GetEntityHandler(domain), false);
    domain.setLockingEnabled( true );
    ((InternalMutableDomain) domain).setCachingDisabled(true);
    return mEntity;
  }
  
  
  
  class GetEntityHandler implements EntityStoreWalk
  {
    MutableDomain mDomain;
    
    GetEntityHandler(MutableDomain domain)
    {
      mDomain = domain;
    }
    
    @Override
    public void executeEntityStoreWalk(Entity currentNode, int level)
    {
      ((InternalEntity)currentNode).setIsNew(false);
      // Each walked node is marked as existing rather than new and registered as a child of the
      // retrieval domain.
      mDomain.addChild(currentNode);
    }
    
  }
  
  
  @Override
  public MutableEntity revert() throws EntityLockedException
  {
    return revertInternal(getMutableDomain(), null, true);
  }
  


  public MutableEntity revertInternal(MutableDomain domain, EntityStoreWalk entityStoreWalk, boolean addIntoDomain)
      throws EntityLockedException
  {
    try
    {
      InputStream in = getInputStream();
      // A null stream means setEntity was never called on this revision.
      if (null == in)
        throw new IllegalArgumentException("The version controlled entity was never set.");
      
      try
      {
        in = new GZIPInputStream(in);
      } catch (IOException e)
      {
        // The GZIPInputStream constructor reads the GZIP header, so content that is not GZIP data
        // fails here.
        throw new IllegalArgumentException("The version controlled entity was not set correctly.");
      }
      
      InputStreamReader isr = new InputStreamReader(in, "UTF8");
      
      EntityImporter importer = domain.getEntityImporter(isr);
      // URIs are imported as they were stored, not migrated.
      importer.setMigrateURIs(false);
      ((EntityImporterImpl) importer).setAddIntoDomain(addIntoDomain);
      ((EntityImporterImpl) importer).setEntityStoreWalk(entityStoreWalk);
      List l = importer.importEntities();
      // An empty import result means the stored content held no entity.
      if (l.size() == 0)
        throw new IllegalArgumentException("Missing entity on import");
      final MutableEntity entity = (MutableEntity)l.get(0);
      return entity;
    } catch (UnsupportedEncodingException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    } catch (IOException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    }
  }
  
  
  @Override
  public String toString()
  { 
    // With name "3" and no user name or description set, this gives "3 null null".
    return getName() + " " + getUserName() + " " + getDescription();
  }
  
  public synchronized void clearCache()
  {
    // Drops only the in-memory entity reference; the stored compressed content is kept.
    mEntity = null;
  }
}
