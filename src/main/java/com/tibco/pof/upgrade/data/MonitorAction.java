/*
 * Base for actions attached to monitor events, holding a name, a description and a perform policy.
 * Subclasses write themselves into a MutableEvent through loadPof and into XML through toXML.
 * toXML reuses getXML for the shared description and policy tags.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.pof.admindomain.monitor.build.MutableEvent;

public abstract class MonitorAction
{
    String name;
    String description;

    public MonitorAction( String name, String description, String performPolicy )
    {
        this.description = description;
        this.name = name;
        this.performPolicy = performPolicy;

        return;
    }

    public String getDescription()
    {
        return description;
    }

    public String getName()
    {
        return name;
    }

    public String getPerformPolicy()
    {
        return performPolicy;
    }

    public abstract String toXML();

    protected String getXML()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( "<description>" + description + "</description>\n" );
        buf.append( "<performPolicy>" + performPolicy + "</performPolicy>\n" );
        return buf.toString();
    }

    abstract void loadPof( MutableEvent evt );

    /**
     * The default "Once" is replaced by whatever the constructor receives, null included, because
     * the constructor body runs after field initializers.
     */
    String performPolicy = "Once";
}
