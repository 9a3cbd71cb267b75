package com.tibco.pof.admindomain;

import java.util.Map;

/**
 * Deployment Plug-ins do the work of deploying and undeploying applications to
 * Containers. There are two kinds: Machine Plug-ins and Container Plug-ins.
 * <ul>
 * <li><b>Machine Plug-ins</b> run on the Machine where the Deployment
 * infrastructure is running (the machine where the Administrator is running).
 * These plug-ins are responsible for sending the appropriate combination of
 * Archive Files to the target machine, starting the action on the target
 * machine, polling for completion of the action on the target machine, and
 * updating the machine deployment status on completion.
 * 
 * <li><b>Container Plug-ins</b> manage the (un)deployment process on the
 * target machine. They're concerned with managing the appropriate versions of
 * Archive Files properly in the file system after copying (for deploys) or
 * removing (for undeploys). They edit host-specific configuration files and
 * start/stop the container on the target machine. They run (for the most part)
 * on the target machine during the (un)deployment process.
 * <p>
 * <p>
 * Container Plug-ins implement this interface to provide (un)deployment
 * capabilities on the target machine and are deployed to the target machine
 * during the config phase of (un)deployment and run on the target machine
 * during the actual deploy/undeploy phase. By default, all administrative
 * plug-ins (including ContainerDeploymentPlugIn instances) should have exactly
 * one no-args public constructor. The deployment framework instantiates the
 * classes and invokes the beginAction and endAction methods repeatedly during a
 * (un)deploy.
 * <p>
 * A Container Plug-in bundle is a jar that includes roughly the following
 * structure:
 * <ul>
 * <li>names.txt - lists all of the classes in the plug-In, one per line.
 * <li>plug-In.jar - contains all of the files that make up the bundle as
 * described by names.txt.
 * <li>[bundleName].properties - defines the bundleName, etc.
 * <li>[library name].zip - contains all of the binaries that need to be copied
 * to the target machine as a part of the (un)deployment.
 * 
 * 
 */
public interface ContainerDeploymentPlugIn
{
	/**
	 * Start the deployment activity associated with deploy action, undeploy
	 * action, or startup action. Represents all of the work associated with the
	 * action beginning.
	 * 
	 * @param container
	 *            The container for which to begin the action
	 * @param action
	 *            The action to start.
	 * @param envContext
	 *            The environment context for the container.
	 * @throws Throwable
	 *             If any problems occur performing the action.
	 * 
	 */
	void beginAction(OSProcess container, String action, Map envContext)
				throws Throwable;

	/**
	 * Ensure that the action taking place on the machine represented by the
	 * container has completed. This method does not return
	 * until plug-In has somehow concluded that the action has completed or
	 * Throwable is thrown in the process, indicating that the action has failed or timed
	 * out.	 
	 * 
	 * @param container
	 *            The container for which to end the action
	 * @param action
	 *            The action to end
	 * @param envContext
	 *            The environment context for the container.
	 * @throws Throwable
	 *             If any problems occur performing the action.
	 */
	void endAction(OSProcess container, String action, Map envContext)
				throws Throwable;
}
