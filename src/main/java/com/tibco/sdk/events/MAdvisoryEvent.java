package com.tibco.sdk.events;

import com.tibco.sdk.MTree;
import com.tibco.sdk.events.rv.MRvDataEvent;
import com.tibco.tibrv.TibrvMsg;

import java.util.StringTokenizer;

/**
 * An advisory message received on a subject.
 */

public class MAdvisoryEvent extends MRvDataEvent {

    protected String m_RoleName;
    protected String m_subject;
    
    /**
     * The MAdvisoryEvent constructor.
     *
     * @param  msg      TibrvMsg object that contains an advisory message.
     * @param  source   MSubscriberEventSource object.
     * @param  subject  String object that represents advisory subject.
     * @param  data     Received advisory message (MTree type).
     */
    public MAdvisoryEvent(TibrvMsg msg, MSubscriberEventSource source, String subject, MTree data) {
	super(msg, null, source, data, null, null);
	m_subject = subject;
    }

    /**
     * The role comes from the second dot-separated token, e.g. "_SDK.ERROR.x" gives "errorRole". A
     * subject with fewer than two tokens throws NoSuchElementException.
     */
    public String getRoleName() {
	if (m_RoleName == null) {
	    // need to extract the role name from the second token of the subject.
	    String subject = this.getSubject();
	    StringTokenizer tkn = new StringTokenizer(subject, ".");
	    tkn.nextToken();
	    String severity = tkn.nextToken(); // Severity
	    if (severity.equals("ERROR")) m_RoleName = "errorRole";
	    else if (severity.equals("WARN")) m_RoleName = "warnRole";
	    else if (severity.equals("INFO")) m_RoleName = "infoRole";
	    else m_RoleName = "";
	}
	return m_RoleName;
    }

    /**
     * The Advisory subject. Could be overriden by child classes
     */
    public String getSubject() {
        return(m_subject);
    }

    /**
     * This method returns the advisory data as a String.
     */
    public String getMessage() {
	return ((String)this.getData().toString());
    }
}
