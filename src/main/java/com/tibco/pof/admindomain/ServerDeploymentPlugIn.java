/*
 * Declares a plug-in with a hook and a localized description for each of deploy, undeploy and
 * delete of a DeploymentConfiguration, plus a check whether it will be called.
 */
package com.tibco.pof.admindomain;

import java.util.Locale;

/**
 * This interface represents a server deployment plug in.
 *
 */
public interface ServerDeploymentPlugIn
{
	public String getDeployActionDescription(Locale locale);
	public String getUndeployActionDescription(Locale locale);
	public String getDeleteActionDescription(Locale locale);
	
	public boolean willPlugInBeCalled(DeploymentConfiguration depl);
	
	/**
	 * Any Throwable may escape to the caller.
	 */
	public void onDeploy(DeploymentConfiguration depl) throws Throwable;
	public void onUndeploy(DeploymentConfiguration depl) throws Throwable;
	public void onDelete(DeploymentConfiguration depl) throws Throwable;
	
}
