package com.tibco.pof.admindomain.monitor;

import com.tibco.pof.entity.Entity;

/**
 * Email settings attached to an event; recipients, subject, body and SMTP server are kept as plain
 * strings.
 */
public interface EmailConfiguration extends Entity {
    
    /**
     * If true, this email configuration will be performed only for the first of
     * a sequence of repeating events.
     */
    public boolean getPerformForFirstEventOnly();

    /**
     * The email address(es) of the primary recipient(s).
     */
    public String getTo();

    /**
     * The email address(es) of those who will be CC'd on the email.
     */
    public String getCC();

    /**
     * The subject of the email sent as a result of the event this
     * configuration is registered to.
     */
    public String getSubject();

    /**
     * The text that will be used for the body of the email sent as a
     * result of the event this configuration is registered to.
     */
    public String getMessage();

    /**
     * The host name of the SMTP mail server
     */
    public String getServer();
}
