/*
 * Tracks the per-action outcome of a deployable component and rolls it up over a tree of child
 * statuses. Each registered action has an entry in mStatus once it has been called, and the entry
 * holds an empty or null string on success or a message on failure. The getters read that map in a
 * fixed order of checks. hasBeenCalled and hasCompletedSuccessfully judge this node alone, while
 * haveChildrenBeenCalled and haveChildrenCompletedSuccessfully recurse through
 * getChildrenStatuses. Static helpers turn deployed and deployment status codes into localized
 * text from the "base" resource bundle.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.PlugInStatus;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/** A plugin class for managing deployed status on server components */
public abstract class AbstractPlugInStatus extends AbstractLogicalEntity implements PlugInStatus {
	/** A mapping from actions that have been called on this component to a
	String status message. If the string is null or empty, it indicates success.
	An action without an entry has not been called. */
	protected Map mStatus = new HashMap();
	/** Indicates whether the this object has been called with anything. Since
	there can be a "phantom" component (without any directly attached actions)
	we need to track this in case we only have "phantom" children. */
	protected boolean mHasBeenCalled = false;
	
	@Override
	public boolean hasBeenCalled() {
		// An entry under any key counts, including the null key that getStatus treats as an
		// override, so recording one status is enough even while mHasBeenCalled stays false.
		return mHasBeenCalled || mStatus.keySet().size() > 0;
	}
	
	public void setHasBeenCalled(boolean inHasBeenCalled) {
		markForStorage();
		mHasBeenCalled = inHasBeenCalled;
	}
	
	@Override
	public boolean hasBeenCalled(String inAction) {
		// Passing an action that getActions does not list is an error, not a false result. Every
		// per-action method here applies the same check.
		if (getActions().contains(inAction)) {
			return mStatus.containsKey(inAction);
		}
		throw new IllegalArgumentException("Action " + inAction + " was not registered for status object " + this);
	}
	@Override
	public boolean hasCompletedSuccessfully() {
		// Recorded messages are judged only once something has been called. If mHasBeenCalled is
		// true but mStatus is empty, the loop finds nothing and the result is true. Any single
		// non-empty message, for example a stack trace, makes it false.
		if (!hasBeenCalled()) return false;
		Iterator iter = mStatus.keySet().iterator();
		while (iter.hasNext()) {
			String value = (String) mStatus.get(iter.next());
			if (value != null && value.length() > 0) return false;
		}
		return true;
	}
	@Override
	public boolean haveChildrenBeenCalled() {
		// This node must itself have been called before its subtree counts. The recursion then
		// requires the same of every descendant, depth first, and stops at the first child that
		// fails.
		if (!hasBeenCalled()) return false;
		List childrenStatuses = getChildrenStatuses();
		// A null child list means a leaf, so a called leaf counts as fully called.
		if (null == childrenStatuses) return true;
		Iterator iter = childrenStatuses.iterator();
		while (iter.hasNext()) {
			if (!((PlugInStatus) iter.next()).haveChildrenBeenCalled()) return false;
		}
		return true;
	}
	
	@Override
	public boolean haveChildrenCompletedSuccessfully() {
		// This is the same recursion as haveChildrenBeenCalled, but each node is tested with
		// hasCompletedSuccessfully, so one failing or never-called descendant makes the whole tree
		// false.
		if (!hasCompletedSuccessfully()) return false;
		List childrenStatuses = getChildrenStatuses();
		if (null == childrenStatuses) return true;
		Iterator iter = childrenStatuses.iterator();
		while (iter.hasNext()) {
			if (!((PlugInStatus) iter.next()).haveChildrenCompletedSuccessfully()) return false;
		}
		return true;
	}
	
	/**
	 * The recursive checks above treat a null return as having no children.
	 */
	@Override
	public abstract List getChildrenStatuses();
	
	@Override
	public String getStatus(String inAction, Locale inLocale) {
		// The checks run in a fixed order: registration, the null-key override, never called,
		// success, and then the raw message. For example, with {"deploy" -> ""},
		// getStatus("deploy") returns the localized Success text and getStatus("start") returns
		// NotCalled. Once a message is stored under null, both return that message.
		if (!getActions().contains(inAction)) {
			throw new IllegalArgumentException("Action " + inAction + " was not registered for status object " + this);
		}
		// A status stored under the null key overrides the status of every action.
		String value = (String) mStatus.get(null);
		if (value != null) {
			return value;
		}
		if (!mStatus.containsKey(inAction)) {
			// This represents a special first value which essentially means not run at all yet.
			return ResourceBundle.getBundle("base", inLocale).getString("action.status.NotCalled");
		}
		value = (String) mStatus.get(inAction);
		if (null == value || (value.length() == 0)) {
			// This indicates that it was run successfully.
			return ResourceBundle.getBundle("base", inLocale).getString("action.status.Success");
		}
		// Otherwise output the result.
		return value;
	}
	
	@Override
	public String getDisplayableActionName(String inAction, Locale inLocale) {
		// The locale is ignored, so the action name is returned unchanged.
		return inAction;
	}
	/** If inError is null, it sets the action to have succeeded. Otherwise we
	set the action to have run with that error. */
	public void setStatus(String inAction, Throwable inError) {
		// The empty string is the success marker. On error, the stored message is the text
		// Logger.getExceptionStackTrace returns for that error.
		String result = "";
		if (inError != null) {
			result = Logger.getExceptionStackTrace(inError);
		}
		setStatus(inAction, result);
	}
	
	protected void setStatus(String inAction, String inStatus) {
		if (getActions().contains(inAction)) {
			// A maximum of zero or less turns truncation off. With a maximum of 10, a 25-character
			// message keeps only its first 10 characters. A null status is stored as is, and a
			// null stored status also reads as success.
			if (getDomain().getMaxStringLength() > 0) {
				if (inStatus != null && inStatus.length() > getDomain().getMaxStringLength()) {
					inStatus = inStatus.substring(0, getDomain().getMaxStringLength());
				}
			}
			mStatus.put(inAction, inStatus);
			// The entity is marked for storage only after the map changes, so the new status is
			// persisted along with it.
			markForStorage();
		} else {
			throw new IllegalArgumentException("Action " + inAction + " was not registered for status object " + this);
		}
	}
	/**
	 * This treats a null or empty entry as success, as getStatus does; a never-called action is
	 * not successful.
	 */
	@Override
	public boolean isActionCompletedSuccessfully(String inAction) {
		if (getActions().contains(inAction)) {
			// A missing entry means the action was never called, which is distinct from a null
			// entry that means success.
			if (!mStatus.containsKey(inAction)) return false;
			String value = (String) mStatus.get(inAction);
			return value == null || value.length() == 0;
		} else {
			throw new IllegalArgumentException("Action " + inAction + " was not registered for status object " + this);
		}
	}
	/* package-use static method */
	static String getDeployedStatusText(int inDeployedStatus, Locale inLocale) {
		ResourceBundle resource = ResourceBundle.getBundle("base", inLocale);
		// Each STATUS_ constant maps to one key in the "base" bundle. A code outside this chain
		// throws IllegalArgumentException, so a new constant also needs a branch and a bundle key
		// here.
		if (inDeployedStatus == STATUS_SUCCESS) {
			return resource.getString("deployed.status.Success");
		} else if (inDeployedStatus == STATUS_SERVER_FAILURE) {
			return resource.getString("deployed.status.ServerFailure");
		} else if (inDeployedStatus == STATUS_NOT_DEPLOYED) {
			return resource.getString("deployed.status.NotDeployed");
		} else if (inDeployedStatus == STATUS_NOT_CALLED) {
			return resource.getString("deployed.status.NotCalled");
		} else if (inDeployedStatus == STATUS_UNDEPLOYED) {
			return resource.getString("deployed.status.Undeployed");
		} else if (inDeployedStatus == STATUS_CONTAINER_NOT_CALLED) {
			return resource.getString("deployed.status.ContainerNotCalled");
		} else if (inDeployedStatus == STATUS_CONTAINER_FAILURE) {
			return resource.getString("deployed.status.ContainerFailure");
		} else if (inDeployedStatus == STATUS_BINDING_NOT_CALLED) {
			return resource.getString("deployed.status.BindingNotCalled");
		} else if (inDeployedStatus == STATUS_BINDING_FAILURE) {
			return resource.getString("deployed.status.BindingFailure");
		} else if (inDeployedStatus == STATUS_DISABLED) {
			return resource.getString("deployed.status.Disabled");
		} else if (inDeployedStatus == STATUS_HAWK_AGENT_NOT_AVAILABLE) {
			return resource.getString("deployed.status.AgentNotAvailable");
		} else if (inDeployedStatus == STATUS_HAWK_AGENT_FAILURE) {
			return resource.getString("deployed.status.AgentFailure");
		} else if (inDeployedStatus == STATUS_DEPLOYING) {
			return resource.getString("deployed.status.Deploying");
		} else if (inDeployedStatus == STATUS_UNDEPLOYING) {
			return resource.getString("deployed.status.Undeploying");
		}
		throw new IllegalArgumentException("Unrecognized deployed status" + inDeployedStatus);
	}
	
	@Override
	public String getDisplayableDeployedStatus(int inDeployedStatus, Locale inLocale) {
		// The instance method delegates to the package-level static helper, so both paths return
		// the same text.
		return getDeployedStatusText(inDeployedStatus, inLocale);
	}
	
	public static String getDeploymentStatusText(int inDeploymentStatus, Locale inLocale) {
		ResourceBundle resource = ResourceBundle.getBundle("base", inLocale);
		// The bundle keys do not always mirror the constant names; for example, DEPLOYABLE_DELETE
		// reads "DeployableRemove" and IN_SYNC reads "InSynch". ResourceBundle.getString throws
		// MissingResourceException if a key is absent.
		if (inDeploymentStatus == DeploymentStatus.DEPLOYABLE_DELETE) {
			return resource.getString("deployment.status.DeployableRemove");
		} else if (inDeploymentStatus == DeploymentStatus.DEPLOYABLE_NEW) {
			return resource.getString("deployment.status.DeployableNew");
		} else if (inDeploymentStatus == DeploymentStatus.DEPLOYABLE_ARCHIVE_UPDATE) {
			return resource.getString("deployment.status.DeployableArchiveUpdate");
		} else if (inDeploymentStatus == DeploymentStatus.DEPLOYABLE_DD_UPDATE) {
			return resource.getString("deployment.status.DeployableDDUpdate");
		} else if (inDeploymentStatus == DeploymentStatus.DEPLOYABLE_CONFIG_UPDATE) {
			return resource.getString("deployment.status.DeployableConfigUpdate");
		} else if (inDeploymentStatus == DeploymentStatus.IN_SYNC) {
			return resource.getString("deployment.status.InSynch");
		} else if (inDeploymentStatus == DeploymentStatus.NEEDS_CONFIGURATION) {
			return resource.getString("deployment.status.NeedsConfiguration");
		} else if (inDeploymentStatus == DeploymentStatus.NEEDS_CONTAINER) {
			return resource.getString("deployment.status.NeedsContainer");
		} else if (inDeploymentStatus == DeploymentStatus.NEEDS_BINDING) {
			return resource.getString("deployment.status.NeedsBinding");
		} else if (inDeploymentStatus == DeploymentStatus.DISABLED) {
			return resource.getString("deployment.status.Disabled");
		} else if (inDeploymentStatus == DeploymentStatus.SERVICE_REQUIRES_DEPLOYMENT) {
			return resource.getString("deployment.status.ServiceRequiresDeployment");
		} else if (inDeploymentStatus == DeploymentStatus.CONTAINER_REQUIRES_DEPLOYMENT) {
			return resource.getString("deployment.status.ContainerRequiresDeployment");
		} else if (inDeploymentStatus == DeploymentStatus.SERVICE_REQUIRES_CONFIGURATION) {
			return resource.getString("deployment.status.ServiceRequiresConfiguration");
		} else if (inDeploymentStatus == DeploymentStatus.CONTAINER_REQUIRES_CONFIGURATION) {
			return resource.getString("deployment.status.ContainerRequiresConfiguration");
		} else if (inDeploymentStatus == DeploymentStatus.DEPLOYABLE_NEW_LAST_DEPLOY_FAILED) {
			return resource.getString("deployment.status.DeployableLastDeployFailed");
		} else if (inDeploymentStatus == DeploymentStatus.DEPLOYABLE_DISABLED_DELETE) {
			return resource.getString("deployment.status.DisabledDelete");

		}
		throw new IllegalArgumentException("Unrecognized deployment status" + inDeploymentStatus);
	}
	@Override
	public boolean doesAnyChildHaveActions() {
		// The search is depth first over the subtree and returns true at the first status with at
		// least one action. It expects a non-null child list at every level, and an empty list
		// yields false.
		Iterator iter = getChildrenStatuses().iterator();
		while (iter.hasNext()) {
			PlugInStatus status = (PlugInStatus) iter.next();
			if (status.getActions().size() > 0) return true;
			if (status.doesAnyChildHaveActions()) return true;
		}
		return false;
	}
}
