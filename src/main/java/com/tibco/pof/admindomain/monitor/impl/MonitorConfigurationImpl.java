/*
 * Root monitor configuration entity that owns rule-base and event children. Rule bases are added
 * from a stream, which may first be read into memory to measure it, and events are added from a
 * caller-chosen implementation class. Both kinds are removed by looking up the child through the
 * passed object's ID and marking it for deletion. When the entity is stored under a Machine, it
 * also replaces a generated last-updated key.
 */
package com.tibco.pof.admindomain.monitor.impl;

import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.monitor.Event;
import com.tibco.pof.admindomain.monitor.MonitorConfiguration;
import com.tibco.pof.admindomain.monitor.RuleBase;
import com.tibco.pof.admindomain.monitor.build.MutableEvent;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableRuleBase;
import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entitystore.AbstractEntityStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class MonitorConfigurationImpl extends AbstractEntity
        implements MutableMonitorConfiguration {

    /**
     * Stays null until the first store under a Machine, and gets a new GUID on every such store
     * after that.
     */
    protected String mLastUpdatedKey = null;
    
    public Class getEntityType() {
        return MonitorConfiguration.class;
    }
    
    public void onStore(Entity parentEntity)
            throws EntityInvalidSyntaxException, EntityLockedException {

        // Generate a fresh last-updated key whenever this is stored under a Machine
        if (getEntityStoreParent() instanceof Machine) {
            // The test uses getEntityStoreParent rather than the parentEntity argument, and the
            // key is already set when super.onStore runs.
            mLastUpdatedKey = AbstractEntityStore.generateGUID();
        }

        super.onStore(parentEntity);
    }

    public MutableRuleBase addRuleBase(InputStream inStream, String contentType) {
        try {
            // The whole stream is read first, since available() may give less than its full size.
            byte[] data = inStream.readAllBytes();
            // This closes the caller's stream, and the in-memory copy takes its place: a 10-byte
            // stream is passed on as a 10-byte ByteArrayInputStream with a length of 10.
            inStream.close();
            return addRuleBase(new ByteArrayInputStream(data), contentType, data.length);
        } catch (IOException e) {
            // EntityStoreException is thrown without a throws clause, so it is unchecked; failures
            // in reading and in closing both surface this way.
            throw new EntityStoreException(getLogCategory(), e);
        }
    }

    public MutableRuleBase addRuleBase(InputStream inStream, String contentType, long streamSize) {
        // contentType goes to addChild as the second argument, the same slot that addEvent uses
        // for the event ID; streamSize is passed through unchecked.
        MutableRuleBase ruleBase = (MutableRuleBase) addChild(RuleBaseImpl.class, contentType);
        ruleBase.setInputStream(inStream, streamSize);
        return ruleBase;
    }

    public MutableRuleBase getMutableRuleBaseByID(String ruleBaseID) {
        return (MutableRuleBase) getChildByID(RuleBase.class, ruleBaseID);
    }

    public void removeRuleBase(RuleBase ruleBase) {
        // Only the ID of the passed object is used, and the mutable child found under that ID is
        // the one marked.
        getMutableRuleBaseByID(ruleBase.getID()).markForDeletion();
    }

    public MutableEvent addEvent(Class eventClass, String eventID) {
        // eventClass must produce a MutableEvent, such as ContainerEventImpl or MachineEventImpl,
        // or the cast throws ClassCastException.
        return (MutableEvent) addChild(eventClass, eventID);
    }

    public MutableEvent getMutableEventByID(String eventID) {
        return (MutableEvent) getChildByID(Event.class, eventID);
    }

    public void removeEvent(Event event) {
        getMutableEventByID(event.getID()).markForDeletion();
    }

    public Collection getRuleBases() {
        return getChildren(RuleBase.class);
    }

    public Collection getEvents() {
        return getChildren(Event.class);
    }

    public String getLastUpdatedKey() {
        return mLastUpdatedKey;
    }
}
