/*
 * Writable command configuration that declares the three CommandConfiguration getters again beside
 * their setters; CommandConfigurationImpl implements both the read-only and the writable view.
 */
package com.tibco.pof.admindomain.monitor.build;

import com.tibco.pof.admindomain.monitor.CommandConfiguration;
import com.tibco.pof.entity.Entity;

public interface MutableCommandConfiguration extends Entity, CommandConfiguration {
    public void setPerformForFirstEventOnly(boolean performForFirstEventOnly);
    public boolean getPerformForFirstEventOnly();

    public void setCommand(String command);
    public String getCommand();

    public void setArguments(String args);
    public String getArguments();
}
