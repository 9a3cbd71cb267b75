/*
 * Reads the "config" node of a property tree into the running app. The constructor registers child
 * readers for the startup, deployment, metadata, timers, plugins and reporting sections.
 * readConfig is reached through readAnySupportedType. It fills in the app instance id if none is
 * set yet, then reads each section in a fixed order. A reader for "hawk" is registered during
 * readConfig, only when the app's session settings are active or enabled.
 */
package com.tibco.sdk.serializer;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MConfigurationUtilities;
import com.tibco.sdk.MException;
import com.tibco.sdk.internal.SessionConfig;
import com.tibco.sdk.serializer.config.HawkDeserializer;
import com.tibco.sdk.serializer.config.MDeploymentDeserializer;
import com.tibco.sdk.serializer.config.PluginsDeserializer;
import com.tibco.sdk.serializer.config.ReportingDeserializer;
import com.tibco.sdk.serializer.config.StartupDeserializer;
import com.tibco.sdk.serializer.config.TimersDeserializer;

/**
 * Class to read the Config 'token' (and everything under it).
 * The constructor registers a child deserializer for each configuration
 * section; the hawk deserializer is only added when the MApp's settings
 * ask for it.
 */
public class ConfigDeserializer extends PropertyReader {
    MApp app;
    MConfigurationUtilities configUtils;
   
    public ConfigDeserializer(MApp mapp) {
	super();
	app = mapp;
	knownNames.addElement("config");
	configUtils = new MConfigurationUtilities(mapp);
	PropertyReader c;
	c = new StartupDeserializer(configUtils);
	addChildDeserializer(c);
	c = new MDeploymentDeserializer(configUtils);
	addChildDeserializer(c);
	// The metadata reader is taken from the app's class registry rather than constructed here,
	// unlike the other children.
	c = mapp.getClassRegistry().getMetaDataDeserializer();
	addChildDeserializer(c);
	c = new TimersDeserializer(configUtils);
	addChildDeserializer(c);
	c = new PluginsDeserializer(configUtils);
	addChildDeserializer(c);
	c = new ReportingDeserializer(configUtils);
	addChildDeserializer(c);
    }
    
    @Override
    protected Object readAnySupportedType(String key) throws MException {
	if (key.equals("config"))
	    return readConfig();
	return null;
    }
    
    protected Object readConfig() throws MException {
	// The instanceId property is used only when no id is set yet; an absent value takes the
	// default "", which leaves the id unset.
	if (app.getAppParameters().getAppInstanceId() == null) {
	    String appInstanceId = getString("instanceId", "");
	    if (!appInstanceId.equals("")) {
	        app.getAppParameters().setAppInstanceId(appInstanceId);
	    }
	}
	readIfPresent("startup");
	SessionConfig settings = app.getSettings();
	// The hawk reader is registered here, ahead of readAll("hawk") below, so it exists by the time
	// that section is read.
	if (settings.isActive() || settings.isEnabled()) {
	    PropertyReader c = new HawkDeserializer(configUtils);
	    addChildDeserializer(c);
	}
	readIfPresent("deployment"); 
	readAll("hawk");
	readIfPresent("timers");
	readIfPresent("reporting");
	readIfPresent("metadata");
	readIfPresent("plugins");
	readIfPresent("txControls");
	return null;
    }

    @Override
    public String toString() {
	return "MConfigDeserializer: " + super.toString();
    }
}
