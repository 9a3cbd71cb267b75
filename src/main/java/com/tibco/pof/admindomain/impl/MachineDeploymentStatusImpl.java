/*
 * Tracks one machine's part in an application deployment, as a child of an
 * ApplicationDeploymentStatus with one container status child per OS process. Actions are message
 * strings registered through setActions. The status setters record results under the first
 * registered action, so setActions must run before any of them or they throw
 * IllegalArgumentException. The overall result is derived from the container children.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.build.MutableContainerDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableMachineDeploymentStatus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class MachineDeploymentStatusImpl extends AbstractPlugInStatus
		implements MutableMachineDeploymentStatus {
	/**
	 * Action messages in registration order. Each setActions call appends, but only the first
	 * entry is used as a status key.
	 */
	protected List mActions = new ArrayList();
	protected boolean mIsDown = false;
	protected boolean mHasAttemptBeenMade = false;

	@Override
	public Class getEntityType() {
		return MachineDeploymentStatus.class;
	}

	@Override
	public ApplicationDeploymentStatus getApplicationDeploymentStatus() {
		return (ApplicationDeploymentStatus) this.getEntityStoreParent();
	}

	public List getContainerDeploymentStatuses() {
		return this.getChildren(ContainerDeploymentStatus.class);
	}

	public MutableContainerDeploymentStatus addContainerDeploymentStatus(
			OSProcess osp) {
		// Children are keyed by the process ID, which is also how getContainerDeploymentStatus
		// finds them.
		MutableContainerDeploymentStatus status = (MutableContainerDeploymentStatus) this
				.addChild(ContainerDeploymentStatusImpl.class, osp.getID());
		status.setOSProcess(osp);
		return status;
	}

	public ContainerDeploymentStatus getContainerDeploymentStatus(OSProcess osp) {
		return (ContainerDeploymentStatus) this.getChildByName(
				ContainerDeploymentStatus.class, osp.getID());
	}

	public String getMachineName() {
		return mName;
	}

	public String getTSMString(Locale loc) {
		ResourceBundle bundle = ResourceBundle.getBundle("base", loc);
		return MessageFormat.format(bundle
				.getString("machine.action.CallTSM"), getDomain().getName());
	}

	public void setActions(Locale loc) {
		mActions.add(getTSMString(loc));
	}

	public List getActions() {
		return mActions;
	}

	public void setHasBeenCalled(boolean b) {
		super.setHasBeenCalled(b);
		Iterator it = getActions().iterator();
		if (!it.hasNext()) {
			throw new IllegalArgumentException(
					"No actions have been registered for the MacineDpeloymentStatus.");
		}
		String action = (String) it.next();
		// If nothing has been recorded for the first action yet, a null throwable is stored for
		// it; an existing entry is left alone.
		if (!mStatus.containsKey(action)) {
			setStatus(null);
		}
	}

	public void setStatus(Throwable t) {
		Iterator it = getActions().iterator();
		if (!it.hasNext()) {
			throw new IllegalArgumentException(
					"No actions have been registered for the MacineDpeloymentStatus.");
		}
		setStatus((String) it.next(), t);
	}

	public String toString() {
		return getMachineName();
	}

	@Override
	public List getChildrenStatuses() {
		return getContainerDeploymentStatuses();
	}

	/**
	 * Uses two passes, so any container not yet called gives STATUS_CONTAINER_NOT_CALLED before
	 * failures are checked. For example, with one container called but failed and another not
	 * called, the result is NOT_CALLED. No children, or all called and successful, gives
	 * STATUS_SUCCESS.
	 */
	@Override
	public int getDeployedStatus() {
		Iterator it = getChildrenStatuses().iterator();
		while (it.hasNext()) {
			ContainerDeploymentStatus child = (ContainerDeploymentStatus) it.next();
      if (!child.haveChildrenBeenCalled()) {
        return STATUS_CONTAINER_NOT_CALLED;
      }
		}
    
		it = getChildrenStatuses().iterator();
    while (it.hasNext()) {
      ContainerDeploymentStatus child = (ContainerDeploymentStatus) it.next();
      if (!child.haveChildrenCompletedSuccessfully()) {
        return STATUS_CONTAINER_FAILURE;
      }
    }
      
		return STATUS_SUCCESS;
	}
  
	public void setIsDown(boolean b, Locale loc) {
		// The flag is set before the action check, so it changes even when no action is registered
		// and the method then throws. The down message is recorded for either value of b.
		mIsDown = b;
		Iterator it = getActions().iterator();
		if (!it.hasNext()) {
			throw new IllegalArgumentException(
					"No actions have been registered for the MacineDpeloymentStatus.");
		}
		ResourceBundle bundle = ResourceBundle.getBundle("base", loc);
		String message = bundle
				.getString("machine.status.MachineIsDown");
		Object[] args = new Object[] { getDomain().getName(),
				getMachineName() };
		message = MessageFormat.format(message, args);
		setStatus((String) it.next(), message);
	}

	/**
	 * b is not used; the not-available message from the base bundle is recorded under the first
	 * action.
	 */
	public void setHawkConsoleNotAvailable(boolean b, Locale loc) {
		Iterator it = getActions().iterator();
		if (!it.hasNext()) {
			throw new IllegalArgumentException(
					"No actions have been registered for the MacineDpeloymentStatus.");
		}
		ResourceBundle bundle = ResourceBundle.getBundle("base", loc);
		String message = bundle
				.getString("machine.status.HawkConsoleNotAvailable");
		setStatus((String) it.next(), message);
	}

	public boolean getIsDown() {
		return mIsDown;
	}

	public void setHasAttemptBeenMadeToContact(boolean b) {
		// Storage is requested only when the value actually changes.
		if(mHasAttemptBeenMade != b){
			mHasAttemptBeenMade = b;
			markForStorage();
		}
	}

	public boolean hasAttemptBeenMadeToContact() {
		return mHasAttemptBeenMade;
	}
}
