/*
 * Holds one command action for an event: the command string, its arguments string and the
 * first-event-only flag, which defaults to true while both strings start null. Each setter tests
 * against the current value, flags the entity for storage and then assigns. Swapping the last two
 * steps would compare the new value with itself, and the boolean setter would never call
 * markForStorage.
 */
package com.tibco.pof.admindomain.monitor.impl;

import com.tibco.pof.admindomain.monitor.CommandConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration;
import com.tibco.pof.entity.AbstractEntity;

public class CommandConfigurationImpl extends AbstractEntity implements MutableCommandConfiguration {

    protected boolean mPerformForFirstEventOnly = true;
    protected String mArguments = null;
    protected String mCommand = null;

    /**
     * Reports CommandConfiguration, the key that EventImpl uses in getCommandConfigurations and
     * getMutableCommandConfigurationByID.
     */
    public Class getEntityType() {
        return CommandConfiguration.class;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration#setPerformForFirstEventOnly(boolean)
     */
    public void setPerformForFirstEventOnly(boolean performForFirstEventOnly) {
        if (mPerformForFirstEventOnly != performForFirstEventOnly) {
            markForStorage();
        }
        mPerformForFirstEventOnly = performForFirstEventOnly;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration#getPerformForFirstEventOnly()
     */
    public boolean getPerformForFirstEventOnly() {
        return mPerformForFirstEventOnly;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration#setCommand(java.lang.String)
     */
    public void setCommand(String command) {
        // Both the old and the new value go to maybeMarkForStorage before the field is
        // overwritten.
        maybeMarkForStorage(mCommand, command);
        mCommand = command;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration#getCommand()
     */
    public String getCommand() {
        return mCommand;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration#setArguments(java.lang.String)
     */
    public void setArguments(String arguments) {
        // The arguments are kept as one string; nothing in this class splits them into separate
        // arguments.
        maybeMarkForStorage(mArguments, arguments);
        mArguments = arguments;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration#getArguments()
     */
    public String getArguments() {
        return mArguments;
    }
}
