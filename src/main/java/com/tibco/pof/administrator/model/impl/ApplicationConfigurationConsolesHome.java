/*
 * A grouping console descriptor typed as its own class, with the runtime class-name check switched
 * off.
 */
package com.tibco.pof.administrator.model.impl;

public class ApplicationConfigurationConsolesHome
	extends GroupingConsoleDescriptorImpl
{
	public Class getEntityType()
	{
		return ApplicationConfigurationConsolesHome.class;
	}
	protected boolean disableRuntimeClassNameCheck()
	{
		return true;
	}

}
