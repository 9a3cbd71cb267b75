package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.entity.build.MutableEntity;

import java.util.List;

/**
 * A mutable container deployment status. 
 * See the class documentation for details.
 */
public interface MutableContainerDeploymentStatus extends MutableEntity, ContainerDeploymentStatus 
{
	/** 
	 * set the machine table status update, caller to provide the error message if applicable.
	 * @param errorMsg machine table status update error message.
	 * @param e the exception if applicable.
	 */
	public void setTSMUpdateStatus(String errorMsg, Throwable e);
	
	/**
	 * set the machine table status update, caller to provide the exception.
	 * @param e the exception if applicable.
	 */
	public void setTSMUpdateStatus(Throwable e);
	
	/**
	 * Add a service container binding deployment status.
	 * @param serviceContainerBinding the service contianer binding associated with this object.
	 */
	public MutableServiceContainerBindingDeploymentStatus addServiceContainerBindingDeploymentStatus(ServiceContainerBinding serviceContainerBinding);
	
	/**
	 * set the actions to be taken.
	 * @param actions.  see ServerDeploymentAction.
	 */
	public void setActions(List actions);
	
	/**
	 * Takes an int status code, the same type that getDeploymentStatus returns on binding
	 * statuses.
	 */
	public void setDeploymentStatus(int deploymentStatus);
	
	/**
	 * Records whether this container status has already been processed.
	 */
	public void setHasBeenCalled(boolean hasBeenCalled);
	
    /**
     * set the OS process.
     * @param osProcess The OS process associated with the binding.
     */
	public void setOSProcess(OSProcess osProcess);
	
}
