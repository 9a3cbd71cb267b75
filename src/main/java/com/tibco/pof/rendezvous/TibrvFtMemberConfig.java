/*
 * Declares a configurable entity for Rendezvous fault-tolerance group membership: group name,
 * weight, active goal, and activation, heartbeat and preparation intervals. getTibrvFtMember
 * combines these settings with a caller-supplied transport, queue, callback, closure and list of
 * listener configs to create a TibrvFtMember, and may throw TibrvException.
 */
package com.tibco.pof.rendezvous;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.template.Introspectable;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.List;

public interface TibrvFtMemberConfig extends Entity, Introspectable
{
    public String getGroupName();

    public void setGroupName(String groupName);

    /**
     * Weight and active goal are exchanged as strings, unlike the three int intervals.
     */
    public String getWeight();

    public void setWeight(String weight);

    public String getActiveGoal();

    public void setActiveGoal(String activeGoal);

    public int getActivationInterval();

    public void setActivationInterval(int activationInterval);

    public int getHeartbeatInterval();

    public void setHeartbeatInterval(int heartbeatInterval);

    public int getPreparationInterval();

    public void setPreparationInterval(int preparationInterval);
    
    public TibrvFtMember getTibrvFtMember(TibrvRvdTransport transport, TibrvQueue queue,
	    TibrvFtMemberCallback callback, Object closure, List tibrvFtListenerConfigs) throws TibrvException;
}
