/*
 * Writable event: setters for type, description and three on/off flags for alerts, emails and
 * commands, plus factory and lookup methods for the alert, email and command configurations held
 * as children of the event. The add methods create and return a new child, while the by-ID lookups
 * return an existing child so it can be edited.
 */
package com.tibco.pof.admindomain.monitor.build;

import com.tibco.pof.admindomain.monitor.Event;
import com.tibco.pof.entity.build.MutableEntity;

import java.util.Collection;

public interface MutableEvent extends MutableEntity, Event {
    public void setType(int type);

    public void setDescription(String description);

    public void setGenerateAlerts(boolean generateAlerts);

    public MutableAlertConfiguration addAlertConfiguration();

    public MutableAlertConfiguration getMutableAlertConfigurationByID(String id);

    public void setGenerateEmails(boolean generateEmails);

    public MutableEmailConfiguration addEmailConfiguration();

    public MutableEmailConfiguration getMutableEmailConfigurationByID(String id);
    
    public void setGenerateCommands(boolean generateCommands);
    public boolean getGenerateCommands();
    public Collection getCommandConfigurations();
    public MutableCommandConfiguration addCommandConfiguration();
    public MutableCommandConfiguration getMutableCommandConfigurationByID(String id);
}
