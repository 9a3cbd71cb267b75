/*
 * Holds the settings of one email action and writes them either into a monitoring event or into an
 * XML fragment. loadPof adds a new email configuration to the given event, copies the addresses,
 * subject, message and server into it, and then turns on email generation for that event. toXML
 * emits the shared description and perform policy through the base class, followed by the email
 * fields.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableEvent;

public class EmailAction extends MonitorAction
{
    String to;
    String cc;
    String message;
    String sMTPServer;
    String subject;
    
    public EmailAction(
        String name, 
        String description, 
        String performPolicy,
        String cc,
        String message,
        String sMTPServer,
        String subject,
        String to
    )
    {
        super(name, description, performPolicy);
        this.cc = cc;
        this.message = message;
        this.sMTPServer = sMTPServer;
        this.subject = subject;
        this.to = to;
        
        return;
    }

    /**
     * All email fields start null, and the base constructor also sets description and
     * performPolicy to null. performPolicy must therefore be assigned before loadPof runs, because
     * loadPof calls equals on it.
     */
    protected EmailAction( String name )
    {
        super(name, null, null);
        cc = null;
        message = null;
        sMTPServer = null;
        subject = null;
        to = null;
        return;
    }

    void loadPof( MutableEvent event )
    {
        MutableEmailConfiguration cfg = event.addEmailConfiguration();

        // Only the exact, case-sensitive string "Once" limits the email to the first event.
        // "Always" or any other text sends an email for every event.
        cfg.setPerformForFirstEventOnly( performPolicy.equals("Once") );
        cfg.setCC( cc );
        cfg.setMessage( message );
        cfg.setServer( sMTPServer );
        cfg.setSubject( subject );
        cfg.setTo( to );

        event.setGenerateEmails( true );
        
        return;
    }


    public String getCc()
    {
        return cc;
    }

    
    public String getMessage()
    {
        return message;
    }

    
    public String getsMTPServer()
    {
        return sMTPServer;
    }

    
    public String getSubject()
    {
        return subject;
    }

    
    public String getTo()
    {
        return to;
    }

    public String toXML()
    {
        StringBuffer buf = new StringBuffer();
        // Values are concatenated without escaping, and a null field appears as the text "null".
        buf.append( "<emailaction name=\"" + name + "\">\n" );
        buf.append( super.getXML() );
        buf.append( "<message>" + message + "</message>\n"  );
        buf.append( "<to>" + to + "</to>\n"  );
        buf.append( "<cc>" + cc + "</cc>\n"  );
        buf.append( "<subject>" + subject + "</subject>\n"  );
        buf.append( "<sMTPServer>" + sMTPServer + "</sMTPServer>\n"  );
        buf.append( "</emailaction>\n" );
        return buf.toString();
    }

}
