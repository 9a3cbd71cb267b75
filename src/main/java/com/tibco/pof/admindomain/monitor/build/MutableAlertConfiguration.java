/*
 * Writable alert configuration with one setter per AlertConfiguration property; setLevel takes the
 * LEVEL code as a plain int, unchecked in AlertConfigurationImpl.
 */
package com.tibco.pof.admindomain.monitor.build;

import com.tibco.pof.admindomain.monitor.AlertConfiguration;
import com.tibco.pof.entity.build.MutableEntity;

public interface MutableAlertConfiguration extends MutableEntity, AlertConfiguration {
    public void setPerformForFirstEventOnly(boolean performForFirstEventOnly);

    public void setLevel(int i);

    public void setMessage(String message);
}
