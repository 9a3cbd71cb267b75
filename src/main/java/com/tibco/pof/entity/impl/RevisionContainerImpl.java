package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.Revision;
import com.tibco.pof.entity.build.MutableRevision;
import com.tibco.pof.entity.build.MutableRevisionContainer;

import java.util.List;

/**
 * Container for entity revisions.
 */
public class RevisionContainerImpl extends AbstractLogicalEntity
    implements MutableRevisionContainer
{

  /**
   * Constructor
   */
  public RevisionContainerImpl()
  {
    super();
  }

  /**
   * Fixed to this implementation class, so subclasses report the same entity type unless they
   * override it.
   */
  @Override
  public Class getEntityType()
  {
    return RevisionContainerImpl.class;
  }

  /**
   * Gets the type of the child entities.
   * 
   * @return Revision child entity type.
   */
  protected Class getRevisionEntityType()
  {
    return Revision.class;
  }

  /**
   * Gets all the revisions in an <code>Entity</code>. A <code>Revision</code>
   * is a backup copy of an <code>Entity</code>.
   * 
   * @return the revisions for an <code>Entity</code>.
   */
  @Override
  public List getRevisions()
  {
    return this.getChildren(getRevisionEntityType());
  }

  @Override
  public MutableRevision getMutableRevisionByID(String id)
  {
    return (MutableRevision)this.getChildByID(getRevisionEntityType(), id);
  }

  /**
   * Create a new <code>Revision</code> of the given entity. The revision
   * number is one greater than that of the last revision, or 1 if there is none.
   * 
   * @param revisionClass the revision type to create.
   * @param entity the entity to store in the revision.
   * @param description a description of the revision.
   * @return the newly create Revision object.
   */
  @Override
  public MutableRevision addRevision(Class revisionClass, Entity entity, String description)
  {
    // Numbers follow the last child in list order, not the highest number: revisions 1, 2, 5 give
    // 6.
    int revNo = 1;
    List revs = getRevisions();
    if (null != revs && revs.size()>0)
    {
      revNo = ((Revision) revs.get(revs.size()-1)).getRevisionNumber()+1;
    }
    
    // The name holds the revision number; getRevisionNumber parses it back, so it must stay
    // numeric.
    MutableRevision revision = (MutableRevision) addChild(revisionClass, ""+revNo);
    revision.setDescription(description);
    revision.setEntity(entity);
    // Throws NullPointerException if no default authentication context is set.
    revision.setUserName( getMutableDomain().getDefaultAuthenticationContext().getUserName() );

    return revision;

  }

}
