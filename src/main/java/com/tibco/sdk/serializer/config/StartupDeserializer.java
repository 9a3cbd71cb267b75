/*
 * Reads a startup element into a SessionConfig from MConfigurationUtilities.createStartup, then
 * records a startup state for each component listed in startComponent children. readStartup
 * gathers every attribute, each with a default, before the single createStartup call. Only after
 * that does it read the component states, which go to addComponentStartupState one name and state
 * pair at a time.
 */
package com.tibco.sdk.serializer.config;

import com.tibco.sdk.MConfigurationUtilities;
import com.tibco.sdk.MException;
import com.tibco.sdk.internal.SessionConfig;
import com.tibco.sdk.serializer.PropertyReader;

/** StartupDeserializer is used to read the AE configuration file startup entry. An example of this entry is:
<pre>
&lt;startup banner=&quot;true&quot;
         defaultMicroAgentSession=&quot;MyMSession&quot;
         defaultSession=&quot;MySession&quot;
         defaultStartup=&quot;active&quot;
         hasClassMicroAgent=&quot;false&quot;
         hasStdMicroAgent=&quot;true&quot;
/&gt; 
</pre>
*/
public class StartupDeserializer extends PropertyReader{
    protected MConfigurationUtilities utilities;


    public StartupDeserializer(MConfigurationUtilities utilities)
    {
	this.utilities = utilities;
	knownNames.addElement("startup");
    }

    @Override
    protected Object readAnySupportedType(String rootName)throws MException
    {
	Object s = null;
	// The two tests are separate ifs, but the names differ, so at most one read method runs; any
	// other name yields null.
	if(rootName.equals("startComponent"))
	    s = readStartComponent();
	if(rootName.equals("startup"))
	    s = readStartup();
	return s;
    }// readAnySupportedType

    /**
     * @return    null
     * @throws com.tibco.sdk.MException 
     */
    protected Object readStartComponent()
        throws MException
    {
        // Both name and state are read with getRequiredString, unlike the startup attributes,
        // which all have defaults.
        String name = getRequiredString("name");
	String state = getRequiredString("state");
	utilities.addComponentStartupState(name, state);
	return null;
	
    }// readStartComponent



    /**
     * @return    the startup created by the configuration utilities
     * @throws com.tibco.sdk.MException 
     */
    protected Object readStartup()
        throws MException
    {
	boolean banner = getBoolean("banner", true);
	boolean hasStdMA  = getBoolean("hasStdMicroAgent", true);
	String stdMAName = getString("stdMicroAgentName","COM.TIBCO.ADAPTER");
	// Both micro agents default to enabled; the class micro agent name defaults to the empty
	// string, while the standard one has a fixed default.
	boolean hasClsMA  = getBoolean("hasClassMicroAgent", true);
	String clsMAName = getString("classMicroAgentName", "");

	String defaultStartup = getString("defaultStartup", "active");
	String defaultSession = getString("defaultSession","");
	String defaultMASession = getString("defaultMicroAgentSession",
					    "M_DEFAULT_HAWK_SESSION");

	// Both micro agent timeouts default to 10000.
	int stdMATimeOut = getInt("stdMicroAgentTimeout",10000);
	int clsMATimeOut = getInt("classMicroAgentTimeout",10000);
	SessionConfig sp = utilities.createStartup(banner, hasStdMA, stdMAName,
						       hasClsMA, clsMAName, 
						       defaultStartup, defaultSession,
						       defaultMASession,
						       stdMATimeOut, clsMATimeOut);
	readAll("startComponent"); //read component start states
        return sp;
    }// readStartup




    @Override
    public String toString()
    {
        return "MStartupDeserializer: " + super.toString();
    }



}
