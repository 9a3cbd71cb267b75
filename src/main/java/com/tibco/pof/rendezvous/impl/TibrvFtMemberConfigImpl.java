package com.tibco.pof.rendezvous.impl;

import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.rendezvous.TibrvFtMemberConfig;
import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.List;

/**
 * A class encapsulating the TibrvFt attributes in the repository
 */
public class TibrvFtMemberConfigImpl extends AbstractEntity implements TibrvFtMemberConfig
{
  /**
   * Group name, weight and active goal are strings so that they can hold templates, resolved later
   * against a bean list.
   */
  protected String mGroupName = null;
  protected String mWeight = "1";
  protected String mActiveGoal = "1";

  /**
   * Intervals are held in milliseconds: 35000 ms activation and 10000 ms heartbeat become 35.0 s
   * and 10.0 s for the Tibrv member.
   */
  protected int mActivationInterval = 35000;
  protected int mHeartbeatInterval = 10000;
  protected int mPreparationInterval = 0;

  /**
   * Return the class that this entity instance represents
   */
  public Class getEntityType()
  {
    return TibrvFtMemberConfig.class;
  }

  public String getGroupName()
  {
    return mGroupName;
  }

  public void setGroupName(String groupName)
  {
    // A null argument never marks the entity for storage, yet it still overwrites the field.
    if (groupName != null &&
        ! groupName.equals(mGroupName))
    {
      markForStorage();
    }
    mGroupName = groupName;
  }

  public String getWeight()
  {
    return mWeight;
  }

  public void setWeight(String weight)
  {
    if (weight != null &&
        ! weight.equals(mWeight))
    {
      markForStorage();
    }
    mWeight = weight;
  }

  public String getActiveGoal()
  {
    return mActiveGoal;
  }

  public void setActiveGoal(String activeGoal)
  {
    if (activeGoal != null &&
        ! activeGoal.equals(mActiveGoal))
    {
      markForStorage();
    }
    mActiveGoal = activeGoal;
  }

  public int getActivationInterval()
  {
    return mActivationInterval;
  }

  /**
   *
   * @param activationInterval    in ms
   */
  public void setActivationInterval(int activationInterval)
  {
    // Storage is marked only when the value changes, so setting an equal value costs no store
    // write.
    if (activationInterval != mActivationInterval)
    {
      markForStorage();
    }
    mActivationInterval = activationInterval;
  }

  public int getHeartbeatInterval()
  {
    return mHeartbeatInterval;

  }

  /**
   *
   * @param heartbeatInterval    in ms
   */
  public void setHeartbeatInterval(int heartbeatInterval)
  {
    if (heartbeatInterval != mHeartbeatInterval)
    {
      markForStorage();
    }
    mHeartbeatInterval = heartbeatInterval;
  }

  public int getPreparationInterval()
  {
    return mPreparationInterval;
  }

  /**
   *
   * @param preparationInterval    in ms
   */
  public void setPreparationInterval(int preparationInterval)
  {
    if (preparationInterval != mPreparationInterval)
    {
      markForStorage();
    }
    mPreparationInterval = preparationInterval;
  }

  /**
   * Factory method creating the Tibrv fault tolerance member for this configuration
   *
   * @param transport the Tibrv transport on which to run
   * @param queue the Tibrv queue on which to run (typically Tibrv.defaultQueue())
   * @param callback the callback for ft state changes
   * @param closure   an opaque object passed back with the callback for convenience to identify future callbacks
   * @param beans the list of beans (typically from ServiceContainerBinding.getBeans()) to use to resolve any
   *              template attributes
   *
   *
   * @return the TibrvFtMember Tibrv object to which to map this entity
   */
  public TibrvFtMember getTibrvFtMember(TibrvRvdTransport transport,
                                        TibrvQueue queue,
                                        TibrvFtMemberCallback callback,
                                        Object    closure,
                                        List      beans)
    throws TibrvException
  {
    String groupName = StringTemplateBuilder.toString(getGroupName(), beans);
    // Weight and active goal must resolve to integer text or NumberFormatException escapes; it is
    // not a TibrvException.
    int weight = new Integer(StringTemplateBuilder.toString(getWeight(), beans)).intValue();
    int activeGoal = new Integer(StringTemplateBuilder.toString(getActiveGoal(), beans)).intValue();

    // intervals are kept in ms, the Tibrv API expects seconds
    double heartbeat = new Double(getHeartbeatInterval()/1000.0).doubleValue();
    // Dividing by 1000.0 keeps fractions: 1500 ms becomes 1.5 s, where integer division would give
    // 1.
    double prepare   = new Double(getPreparationInterval()/1000.0).doubleValue();
    double active    = new Double(getActivationInterval()/1000.0).doubleValue();

    return new TibrvFtMember(queue,
                             callback,
                             transport,
                             groupName,
                             weight,
                             activeGoal,
                             heartbeat,
                             prepare,
                             active,
                             closure);
  }
}
