/*
 * Monitor action that runs a command with arguments. The loader creates it by name and fills
 * command and arguments from element text. loadPof adds a command configuration to an event, and
 * toXML writes the action back as a customaction element.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.pof.admindomain.monitor.build.MutableCommandConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableEvent;

public class CustomAction extends MonitorAction
{
	public CustomAction(String name, String description,
			String performOn, String arguments, String command) 
	{
		super(name, description, performOn);
		this.arguments = arguments;
		this.command = command;
	}
	
	public String getArguments() 
	{
		return arguments;
	}

	public String getCommand() 
	{
		return command;
	}
	
	/**
	 * Used by the deployment loader, which fills description, perform policy, command and
	 * arguments afterwards from child element text.
	 */
	protected CustomAction(String name) 
	{
		super(name, null, null);
		arguments = null;
		command = null;
	}
	
	@Override
	void loadPof(MutableEvent event) 
	{
		MutableCommandConfiguration commandConfiguration =
			event.addCommandConfiguration();
		// A performPolicy of exactly "Once" limits the command to the first event; any other
		// string runs it for every event.
		commandConfiguration.setPerformForFirstEventOnly(performPolicy.equals("Once"));
		commandConfiguration.setCommand(command);
		commandConfiguration.setArguments(arguments);
		
		event.setGenerateCommands(true);
	}

	@Override
	public String toXML() 
	{
		StringBuffer buffer = new StringBuffer();
		// Name, command and arguments are XML-escaped before being concatenated, and a null field is
		// written as the text "null".
		buffer.append("<customaction name=\""+escapeXml(name)+"\">\n");
		buffer.append(super.getXML());
		buffer.append("<command>"+escapeXml(command)+"</command>\n");
		buffer.append("<arguments>"+escapeXml(arguments)+"</arguments>\n");
		buffer.append("</customaction>\n");
		return buffer.toString();
	}
	
	String command;
	String arguments;
	
	private static String escapeXml(String text)
	{
		// Ampersands are replaced first so that the entities added by the later replacements are
		// not escaped twice, e.g. a<b becomes a&lt;b rather than a&amp;lt;b.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}
	
}
