/*
 * Turns a hawk configuration element into a Hawk micro agent built by MConfigurationUtilities,
 * then adds its methods and each method's input and output parameters. readAnySupportedType maps
 * the four element names to the read methods and returns null for any other name. The readers hand
 * state down through two fields: readHawk stores the new agent in hawkComponent before reading
 * method elements, and readMethod stores each new method in hawkMethod before reading its
 * parameters, so every parameter attaches to the method read most recently.
 */
package com.tibco.sdk.serializer.config;

import com.tibco.sdk.MComponent;
import com.tibco.sdk.MConfigurationUtilities;
import com.tibco.sdk.MException;
import com.tibco.sdk.hawk.MHawkMicroAgent;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.serializer.PropertyReader;

/**
 * HawkDeserializer reads the configuration for an MHawkMicroAgent: the hawk element
 * with its method elements, each of which may contain inputParameter and outputParameter elements.
*/
public class HawkDeserializer extends PropertyReader
{


    protected MConfigurationUtilities utilities;
    protected MComponent hawkComponent;
    /**
     * Typed as Object because it holds whatever addHawkMethod returns; it stays null until
     * readMethod has run once.
     */
    protected Object hawkMethod;

    public HawkDeserializer(MConfigurationUtilities utilities)
    {
	this.utilities = utilities;
	knownNames.addElement("hawk");
    }


    @Override
    protected Object readAnySupportedType(String rootName)throws MException
    {
	Object o = null;
	if(rootName.equals("hawk"))
	    o = readHawk();
	else if( rootName.equals("method"))
	    o = readMethod();
	else if( rootName.equals("inputParameter"))
	    o = readInputParameter();
	else if( rootName.equals("outputParameter"))
	    o = readOutputParameter();


	return o;
    }


    /**
     * Reads the hawk element
     * @return    MHawkMicroAgent
     * @throws com.tibco.sdk.MException 
     */
    Object readHawk()throws MException
    {

	 String help = getString("help", "");
	 String mAgent = getRequiredString("microAgentName");
	 String session = SdkUtil.afterLastSeparator(getRequiredString("sessionName/name"));
         getString("type","local");
	 // The timeout defaults to 10000 when absent and is applied with setHawkMethodTimeout right
	 // after the agent is created.
	 int timeout = getInt("timeout", 10000);

         hawkComponent = utilities.createHawkMicroAgent(mAgent, help, session);

	 ((MHawkMicroAgent)hawkComponent).setHawkMethodTimeout(timeout);
	 // Must follow createHawkMicroAgent, because readMethod passes hawkComponent to addHawkMethod
	 // and would pass null if methods were read first.
	 readAll("method");
	 return hawkComponent;
    }



    /**
     * @return    null
     * @throws com.tibco.sdk.MException 
     */
    Object readInputParameter() throws MException
    {
	String name = getRequiredString("name");
	String help = getString("help", name);
	String type = getRequiredString("type");
	// Both choice lists default to the empty string rather than null.
	String valChoices = getString("valueChoices", "");
	String legalChoices = getString("legalValueChoices","");
	utilities.addHawkMethodInputParam(hawkMethod,name, help, type, 
					      valChoices, legalChoices);
	return null;
    }// readInputParameter



    /** Reads the method element
     * @return    null
     * @throws com.tibco.sdk.MException 
     */
    Object readMethod() throws MException
    {
	String name = getRequiredString("name");
	String help = getString("help", name);
	// An absent index becomes the empty string and an absent type becomes "INFO"; help falls back
	// to the method name.
	String index = getString("index", "");	
	String type = getString("type", "INFO");
	hawkMethod = utilities.addHawkMethod(hawkComponent, name, 
					     help, index, type);
	// Inputs are read before outputs, and both attach to the hawkMethod assigned just above.
	readAll("inputParameter");
	readAll("outputParameter");
	return null;
    }// readMethod 


    /**
     * @return    null
     * @throws com.tibco.sdk.MException 
     */
    Object readOutputParameter()
        throws MException
    {
	String name = getRequiredString("name");
	String help = getString("help",name);
	String type = getRequiredString("type");
	utilities.addHawkMethodOutputParam(hawkMethod,name, help, type);
	return null;
    }// readOutputParameter




    @Override
    public String toString()
    {
        return "MHawkDeserializer: " + super.toString();
    }


}
