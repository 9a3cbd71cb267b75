/*
 * Reads a plugins element and creates one plugin per plugin child through
 * MConfigurationUtilities.createPlugin, giving each a properties object placed under the reader's
 * current properties. readPlugins only starts the pass over plugin children and returns null,
 * while readPlugin returns the created plugin.
 */
package com.tibco.sdk.serializer.config;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MApp;
import com.tibco.sdk.MConfigurationUtilities;
import com.tibco.sdk.MException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.serializer.PropertyReader;

/** PluginsDeserializer is used to read the AE configuration file plugins entry.
    Each plugin element has a required name and className.
*/

public class PluginsDeserializer extends PropertyReader
{

    protected MApp app;
    protected MConfigurationUtilities utilities;

    public PluginsDeserializer(MConfigurationUtilities utilities)
    {
	this.utilities = utilities;
	knownNames.addElement("plugins");
    }


    @Override
    protected Object readAnySupportedType(String rootName)throws MException
    {
	Object o = null;
	if(rootName.equals("plugin"))
	    o = readPlugin();
	else if(rootName.equals("plugins"))
	    o = readPlugins();
	return o;
    }


    Object readPlugin()throws MException
    {
	String name = getRequiredString("name");
	String className = getRequiredString("className");

	// the plugin gets the properties found at <parent path>/<current path>
	MProperties parent = getCurrentProperties();
	// The path is the parent path, a '/', then the current path; for a parent path "cfg" and a
	// current path "p1" the string is "cfg/p1" before GlobalName parses it.
	StringBuffer gn = new StringBuffer(parent.getPath());
	gn.append('/');
	gn.append(getCurrentPath());
	GlobalName globalName = new GlobalName(gn.toString());
	
	return utilities.createPlugin(name, className, 
				      parent.getRegistry().newProperties(globalName.toString()));
    }

    Object readPlugins()throws MException
    {
	readAll("plugin");

	return null;
    }

 




    @Override
    public String toString()
    {
        return "MPluginsDeserializer: " + super.toString();
    }

}
