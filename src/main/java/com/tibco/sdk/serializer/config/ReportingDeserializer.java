package com.tibco.sdk.serializer.config;

import com.tibco.sdk.MComponent;
import com.tibco.sdk.MConfigurationUtilities;
import com.tibco.sdk.MException;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.serializer.PropertyReader;

import java.nio.charset.Charset;

/** ReportingDeserializer is used to read the AE configuration file reporting entry.
    The reporting element may contain fileSink, stdioSink, networkSink and hawkSink elements,
    each of which lists the role elements mapped to that sink.
*/

public class ReportingDeserializer extends PropertyReader{
    /**
     * component holds the sink currently being read, so readRole can attach role mappings to it.
     */
    protected MConfigurationUtilities utilities;
    protected MComponent component;
    /**
     * Set by readRole whenever a named role is mapped. It is reset before each sink reads its
     * roles.
     */
    protected boolean roleAssigned;

    public ReportingDeserializer(MConfigurationUtilities utilities){
	this.utilities = utilities;
	knownNames.addElement("reporting");

    }

    @Override
    protected Object readAnySupportedType(String rootName)throws MException{
	Object o = null;
	if(rootName.equals("fileSink")){
	    o = readFileSink();
	}else if(rootName.equals("stdioSink")){
	    o = readStdioSink();
	}else if(rootName.equals("networkSink")){
	    o = readNetworkSink();
	}else if(rootName.equals("hawkSink")){
	    o = readHawkSink();
	}else if(rootName.equals("role")){
	    o = readRole();	
	}else if (rootName.equals("reporting")){
	    o = readReporting();
	}
	return o;
    }
    /**
     * Reads the file sink and adds role mapping to component
     * @return    the sink, or null if no role was assigned to it
     * @throws com.tibco.sdk.MException 
     */
    protected Object readFileSink()throws MException{
	// With no name attribute, the last path segment is used. For example, ".../sinks/fs1" gives
	// "fs1".
	String name = getString("name", getCurrentPath().substring(
								   getCurrentPath().lastIndexOf('/') + 1));
	String fName = getRequiredString("fileName");
	// fileCount defaults to 5 and must be at least 1.
	int fileCount = getInt("fileCount",5);
	if (fileCount < 1)
	{
	    throwWithContext(new MException("AESDKJ-0505", Integer.toString(fileCount) + "(file count)", "=> 1"));
	}

	int fileLimit = getInt("fileLimit", 50000);
	int timeInterval = getInt("timeInterval", 0);
	// At least one of fileLimit (default 50000) or timeInterval (default 0) must be 1 or more, so
	// rotation has a size or time trigger.
	if (fileLimit < 1 && timeInterval < 1)
	{
	    throwWithContext(new MException("AESDKJ-0505", "Atleast file limit/time interval should be >= 1"));
	}
        // A non-zero interval requires timeUnit and is converted to seconds. For example, 2
        // "Minutes" gives 120, and 1 "Week" gives 604800. An unrecognised unit leaves the value
        // unconverted. The int multiplication can overflow for large intervals with "Month".
        String timeUnit = "";
        //convert the timeInterval into seconds
        if(timeInterval != 0)
        {
            timeUnit = (String)getRequiredString("timeUnit");
            if(timeUnit.compareTo("Seconds") == 0)
                timeInterval = timeInterval;
            else if(timeUnit.compareTo("Minutes") == 0)
                timeInterval *= 60;
            else if(timeUnit.compareTo("Hour") == 0)
                timeInterval *= 60 * 60;
            else if(timeUnit.compareTo("Day") == 0)
                timeInterval *= 24 * 60 * 60;
            else if(timeUnit.compareTo("Week") == 0)
                timeInterval *= 7 * 24 * 60 * 60;
            else if(timeUnit.compareTo("Month") == 0)
                timeInterval *= 30 * 24 * 60 * 60;
        }

	// The encoding falls back to the JVM file.encoding when it is absent or not supported by
	// Charset.
	String enc = (String)getString("fileEncoding", 
				       System.getProperty("file.encoding"));
	if(!Charset.isSupported(enc))
	    enc = System.getProperty("file.encoding");

	boolean append = getBoolean("appendMode", false);

        component = utilities.createFileSink(name, fName, fileLimit, 
                fileCount, timeInterval, enc, append);


	// A sink is returned only if at least one named role was mapped to it. Otherwise null is
	// returned, even though the sink has already been created.
	roleAssigned = false;
	readAll("role");
	if(roleAssigned == false)
	    component = null;
	else
	    return component;

	return null;
    }

    /**
     * Reads the stdio sink and adds role mapping to component
     * @return    the sink, or null if no role was assigned to it
     * @throws com.tibco.sdk.MException 
     */
    protected Object readStdioSink()throws MException{
	String name;
	// ioName must be exactly "stderr" or "stdout", and it also serves as the default name.
	String ioName = getRequiredString("ioName");
	if(!ioName.equals("stderr") && !ioName.equals("stdout"))
	{
	    throwWithContext(new MException("AESDKJ-0505", ioName + "(stdio name)", "stderr/stdout"));
	}

	name = getString("name", ioName);
	if(ioName.equals("stdout"))
	    component = utilities.createStdoutSink(name);
	else if(ioName.equals("stderr"))
	    component = utilities.createStderrSink(name);
	
	//read roles to 
	//component so that roles can be associated with tracer
	roleAssigned = false;
	readAll("role");
	if(roleAssigned == false)
	    component = null;
	else
	    return component;

	return null;
    }


    /**
     *  Creates a hawk sink and adds role mapping to the component.
     * @return    the sink, or null if no role was assigned to it
     * @throws com.tibco.sdk.MException 
     */
    protected Object readHawkSink()throws MException{
	// The hawk and network sinks default their name to the full current path, not its last segment
	// as the file sink does.
	String name = getString("name",getCurrentPath());
	String maName = getRequiredString("microAgentName");
	component =  utilities.createHawkSink(name, maName);

	roleAssigned = false;
	readAll("role");
        if(roleAssigned == false)
            component = null;
        else
            return component;

        return null;	
    }
 
    /**
     * Creates a network sink and adds role mapping to the component
     * @return    the sink, or null if no role was assigned to it
     * @throws com.tibco.sdk.MException 
     */
    protected Object readNetworkSink()throws MException{
	String name = getString("name", getCurrentPath());
	String subject = getRequiredString("subject");
	// Only the part after the last separator of session/name is used as the session name.
	String session = SdkUtil.afterLastSeparator(getRequiredString("session/name"));	
	component =utilities.createSink(name, session, subject);

	roleAssigned = false;
	readAll("role");
        if(roleAssigned == false)
            component = null;
        else
            return component;

        return null;
    }


    /**
     *  Reads all sinks of the reporting element
     * @return    null
     * @throws com.tibco.sdk.MException 
     */
    protected Object readReporting()throws MException{
	// Sinks are read in a fixed order: file, stdio, network, then hawk.
	readAll("fileSink");
	readAll("stdioSink");
	readAll("networkSink");
	readAll("hawkSink");
	return null;
    }

    /**
     *  Reads role element and adds mapping to component
     * @return    null
     * @throws com.tibco.sdk.MException 
     */
    protected Object readRole()throws MException{
	// A role with an empty or missing name is ignored and does not count as assigned.
	String name = getString("name", "");
	if(name.equals("")){
	}else{
	    // The role is mapped to whichever sink is in component at this moment, so it relies on the
	    // sink reader having set component first.
	    utilities.addTraceMapping(name, component);
	    roleAssigned = true;
	}
	return null;
    }


    @Override
    public String toString(){
	return "MReportingDeserializer: " + super.toString();
    }



}
