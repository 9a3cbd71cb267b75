/*
 * Writable monitor configuration that adds, finds and removes its two kinds of children: rule
 * bases built from a content stream and a content type, and events of a caller-chosen class keyed
 * by ID. The two-argument addRuleBase is for streams of unknown length; MonitorConfigurationImpl
 * reads such a stream fully to measure it.
 */
package com.tibco.pof.admindomain.monitor.build;

import com.tibco.pof.admindomain.monitor.Event;
import com.tibco.pof.admindomain.monitor.MonitorConfiguration;
import com.tibco.pof.admindomain.monitor.RuleBase;
import com.tibco.pof.entity.build.MutableEntity;

import java.io.InputStream;

public interface MutableMonitorConfiguration extends MutableEntity, MonitorConfiguration {

    public MutableRuleBase addRuleBase(InputStream mInStream, String contentType, long length);
    
    public MutableRuleBase addRuleBase(InputStream mInStream, String contentType);
    
    public MutableRuleBase getMutableRuleBaseByID(String ruleBaseID);
    
    public void removeRuleBase(RuleBase ruleBase);
    
    public MutableEvent addEvent(Class eventClass, String eventID);
    
    public MutableEvent getMutableEventByID(String eventID);
    
    public void removeEvent(Event event);
}
