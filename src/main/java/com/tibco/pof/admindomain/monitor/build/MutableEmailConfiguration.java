/*
 * Writable email configuration with one setter per EmailConfiguration property; recipients,
 * subject, body and server are plain strings, and EmailConfigurationImpl stores them without
 * parsing or validation.
 */
package com.tibco.pof.admindomain.monitor.build;

import com.tibco.pof.admindomain.monitor.EmailConfiguration;
import com.tibco.pof.entity.build.MutableEntity;

public interface MutableEmailConfiguration extends MutableEntity, EmailConfiguration {
    public void setPerformForFirstEventOnly(boolean performForFirstEventOnly);

    public void setTo(String to);

    public void setCC(String cc);

    public void setSubject(String subject);

    public void setMessage(String message);
    
    public void setServer(String server);
}
