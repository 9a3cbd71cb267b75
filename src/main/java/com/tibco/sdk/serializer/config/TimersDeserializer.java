package com.tibco.sdk.serializer.config;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MConfigurationUtilities;
import com.tibco.sdk.MException;
import com.tibco.sdk.serializer.PropertyReader;

/** TimersDeserializer is used to read the AE configuration file timers entry.
    Each timer element has a required name and interval and an optional repeating flag (default true).
*/
public class TimersDeserializer extends PropertyReader
{
    protected MComponentRegistry componentRegistry;
    protected MConfigurationUtilities utilities;

    public TimersDeserializer(MConfigurationUtilities utilities)
    {
	this.utilities = utilities;
	knownNames.addElement("timers");
    }

    @Override
    protected Object readAnySupportedType(String rootName)throws MException
    {
	Object o=null;
	// There is no else here. Since "timer" and "timers" differ, at most one branch runs.
	if(rootName.equals("timer")){
	    o=readTimer();	
	}if(rootName.equals("timers")){
	    o=readTimers();
	}
	return o;
    }

 

    /**
     * Reads the timer element
     * @return    the timer created by the configuration utilities
     * @throws com.tibco.sdk.MException 
     */
    protected Object readTimer()throws MException
    {
	String name = getRequiredString("name");
        // interval is required and has no default. repeating defaults to true.
        int  interval = getRequiredInt("interval");
        boolean  isPeriodic = getBoolean("repeating", true);
        return utilities.createTimer(name,interval, isPeriodic);	
    }	


    /**
     * @return    null
     * @throws com.tibco.sdk.MException 
     */
    protected Object readTimers()throws MException
    {
	readAll("timer"); //read all timers
	return null;
    }


    @Override
    public String toString()
    {
        return "MTimersDeserializer: " + super.toString();
    }




}
