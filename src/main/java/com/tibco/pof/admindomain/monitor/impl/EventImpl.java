/*
 * Base monitor event entity shared by container and machine events. It holds an int type code,
 * three flags that switch alert, email and command actions on, and three kinds of child
 * configuration entities that hold those actions. Children are created through addChild with the
 * concrete Impl class, and they are listed or looked up through getChildren and getChildByID keyed
 * by the read-only interface, which is also what each Impl reports as its entity type. The
 * primitive setters compare with the current value and call markForStorage only on a change,
 * before they assign.
 */
package com.tibco.pof.admindomain.monitor.impl;

import com.tibco.pof.admindomain.monitor.AlertConfiguration;
import com.tibco.pof.admindomain.monitor.CommandConfiguration;
import com.tibco.pof.admindomain.monitor.EmailConfiguration;
import com.tibco.pof.admindomain.monitor.Event;
import com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableEvent;
import com.tibco.pof.entity.AbstractEntity;

import java.util.Collection;

public class EventImpl extends AbstractEntity implements MutableEvent {

    /**
     * There is no initializer, so the type starts at 0, which is TYPE_ANY_FAILURE for a container
     * event and TYPE_CPU for a machine event.
     */
    protected int mType;
    /**
     * All three generate flags start false, and adding a configuration child does not change them.
     */
    protected boolean mGenerateAlerts = false;
    protected boolean mGenerateEmails = false;
    protected boolean mGenerateCommands = false;

    /**
     * ContainerEventImpl and MachineEventImpl do not override this, so every event reports Event,
     * the key that MonitorConfigurationImpl uses in getEvents and getMutableEventByID.
     */
    public Class getEntityType() {
        return Event.class;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#setType(int)
     */
    public void setType(int type) {
        if (mType != type) { markForStorage(); }
        mType = type;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#getType()
     */
    public int getType() {
        return mType;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#setGenerateAlerts(boolean)
     */
    public void setGenerateAlerts(boolean generateAlerts) {
        if (mGenerateAlerts != generateAlerts) { markForStorage(); }
        mGenerateAlerts = generateAlerts;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#getGenerateAlerts()
     */
    public boolean getGenerateAlerts() {
        return mGenerateAlerts;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#getAlertConfigurations()
     */
    public Collection getAlertConfigurations() {
        return getChildren(AlertConfiguration.class);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#addAlertConfiguration()
     */
    public MutableAlertConfiguration addAlertConfiguration() {
        // Creation names the implementation class while the reads use the AlertConfiguration key;
        // the email and command children below repeat this pairing.
        return (MutableAlertConfiguration) addChild(AlertConfigurationImpl.class, null);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#getMutableAlertConfigurationByID(java.lang.String)
     */
    public MutableAlertConfiguration getMutableAlertConfigurationByID(String alertConfigID) {
        // Looks up by the interface key and casts the result; a null from getChildByID passes
        // through the cast unchanged.
        return (MutableAlertConfiguration) getChildByID(AlertConfiguration.class, alertConfigID);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#setGenerateEmails(boolean)
     */
    public void setGenerateEmails(boolean generateEmails) {
        if (mGenerateEmails != generateEmails) { markForStorage(); }
        mGenerateEmails = generateEmails;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#getGenerateEmails()
     */
    public boolean getGenerateEmails() {
        return mGenerateEmails;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#getEmailConfigurations()
     */
    public Collection getEmailConfigurations() {
        return getChildren(EmailConfiguration.class);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#addEmailConfiguration()
     */
    public MutableEmailConfiguration addEmailConfiguration() {
        return (MutableEmailConfiguration) addChild(EmailConfigurationImpl.class, null);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEvent#getMutableEmailConfigurationByID(java.lang.String)
     */
    public MutableEmailConfiguration getMutableEmailConfigurationByID(String emailConfigID) {
        return (MutableEmailConfiguration) getChildByID(EmailConfiguration.class, emailConfigID);
    }

    /**
     * Command children follow the same pattern as alerts and emails: a flag compared before
     * assignment, a list keyed by CommandConfiguration, and creation from
     * CommandConfigurationImpl.
     */
    public void setGenerateCommands(boolean generateCommands) {
        if (mGenerateCommands != generateCommands) { markForStorage(); }
        mGenerateCommands = generateCommands;
    }
    
    public boolean getGenerateCommands() {
        return mGenerateCommands;
    }
    
    public Collection getCommandConfigurations() {
        return getChildren(CommandConfiguration.class);
    }

    public MutableCommandConfiguration addCommandConfiguration() {
        // Like the other add methods, this passes null as the second argument to addChild, whereas
        // addEvent passes the caller's event ID in that slot.
        return (MutableCommandConfiguration) addChild(CommandConfigurationImpl.class, null);
    }
    
    public MutableCommandConfiguration getMutableCommandConfigurationByID(String commandConfigID) {
        return (MutableCommandConfiguration) getChildByID(CommandConfiguration.class, commandConfigID);
    }

}
