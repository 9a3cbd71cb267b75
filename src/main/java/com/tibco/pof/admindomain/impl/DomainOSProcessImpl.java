/*
 * Represents an OS process that is defined at domain level and stored under a component software
 * entity. Storing checks that parent. Removal is refused while an active TSM deployment still
 * holds a binding whose process reference is null; otherwise, such bindings in active deployment
 * configurations are marked for deletion. The two binding lookups scan every application
 * configuration in the domain and keep the bindings whose OS process equals this one. Start, stop
 * and running-state queries are not supported and throw UnsupportedOperationException.
 */
package com.tibco.pof.admindomain.impl;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableDomainOSProcess;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;

import java.util.ArrayList;
import java.util.List;

public class DomainOSProcessImpl extends OSProcessImpl implements
		MutableDomainOSProcess {

	@Override
	public ContainerSoftware getContainerSoftware() {
		return (ContainerSoftware) this.getEntityStoreParent();
	}

	@Override
	public void onStore(Entity entity) throws EntityInvalidSyntaxException,
			EntityLockedException {

		// The superclass checks run first, so their exceptions take precedence over the parent
		// checks below.
		super.onStore(entity);

		// A process stored with no parent is rejected with message POF-12035, with the entity
		// domain class among the message arguments.
		if (this.getEntityStoreParent() == null) {
			throw new EntityInvalidSyntaxException(this.getDomain()
					.getDefaultAuthenticationContext().getLocale(),
					"POF-12035", new String[] {
							DomainOSProcess.class.getName(),
							OSProcess.class.getName(),
							EntityDomain.class.getName() });
		}

		// The comparison is by class identity, so the parent's getEntityType must return exactly
		// ComponentSoftware. A parent that reports a subtype is rejected, with its own type name
		// in the message.
		if (this.getEntityStoreParent().getEntityType() != ComponentSoftware.class) {
			throw new EntityInvalidSyntaxException(this.getDomain()
					.getDefaultAuthenticationContext().getLocale(),
					"POF-12035", new String[] {
							DomainOSProcess.class.getName(),
							OSProcess.class.getName(),
							this.getEntityStoreParent().getEntityType()
									.getName() });
		}

	}

	protected String getDeploymentName() {
		// The deployment name is the owning domain's name, not this process's name.
		return this.getDomain().getName();
	}

	@Override
	public void start() throws MicroAgentException, HawkConsoleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRunningState() throws MicroAgentException,
			HawkConsoleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAbleToBeStopped() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isStoppable() throws MicroAgentException,
			HawkConsoleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() throws MicroAgentException, HawkConsoleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop(int value) throws MicroAgentException, HawkConsoleException {
		// The value is ignored and the call goes to stop(), which throws
		// UnsupportedOperationException.
		this.stop();
	}

	/**
	 * Reads bindings from the deployed copy of each application's active deployment configuration,
	 * unlike getServiceContainerBindings, which reads the active configuration itself.
	 */
	@Override
	public List getDeployedServiceContainerBindings() {

		List scbs = new ArrayList();
		AdminDomain domain = (AdminDomain) this.getDomain();
		List appConfigs = domain.getAllApplicationConfigurations();
		for (Object appConfigObject : appConfigs) {
			ApplicationConfiguration appConfig = (ApplicationConfiguration) appConfigObject;
			DeploymentConfiguration dc = appConfig
					.getActiveDeploymentConfiguration();
			// Applications with no active configuration, or whose active configuration has no
			// deployed counterpart, contribute nothing.
			if (dc == null) {
				continue;
			}
			dc = dc.getDeployedDeploymentConfiguration();
			if (dc == null) {
				continue;
			}

			List<ServiceContainerBinding> SCBs = dc.getServiceContainerBindings();
			for (int i=0; i<SCBs.size(); i++) {
				ServiceContainerBinding SCB = SCBs.get(i);
				// Whether a binding belongs to this process is decided by this object's equals,
				// applied to the binding's OS process.
				if (this.equals(SCB.getOSProcess())) {
					scbs.add(SCB);
				}
			}
		}

		// A new list is built on each call. A domain with no matching bindings yields an empty
		// list.
		return scbs;
	}

	@Override
	public List getServiceContainerBindings() {

		List scbs = new ArrayList();
		AdminDomain domain = (AdminDomain) this.getDomain();
		List appConfigs = domain.getAllApplicationConfigurations();
		for (Object appConfigObject : appConfigs) {
			ApplicationConfiguration appConfig = (ApplicationConfiguration) appConfigObject;
			DeploymentConfiguration dc = appConfig
					.getActiveDeploymentConfiguration();
			if (dc == null) {
				continue;
			}

			List<ServiceContainerBinding> SCBs = dc.getServiceContainerBindings();
			for (int i=0; i<SCBs.size(); i++) {
				ServiceContainerBinding SCB = SCBs.get(i);
				OSProcess osp = SCB.getOSProcess();
				// Bindings with no process are skipped before the equality test.
				if (osp == null) continue;
				if (this.equals(SCB.getOSProcess())) {
					scbs.add(SCB);
				}
			}
		}

		return scbs;
	}


	@Override
	public void onRemove(Entity entity) throws EntityInvalidSyntaxException,
			EntityLockedException {

		// super.onRemove runs before the checks below; if it throws, no check or deletion marking
		// takes place.
		super.onRemove(entity);
		AdminDomain domain = (AdminDomain) this.getMutableDomain();
		List deployments = new ArrayList();
		List appConfigs = domain.getAllApplicationConfigurations();
		for (Object appConfigObject : appConfigs) {
			MutableApplicationConfiguration appConfig = (MutableApplicationConfiguration) appConfigObject;
			// Only applications deployed with TSM that have an active deployment are inspected.
			if (!appConfig.isDeployedWithTSM() || appConfig.getActiveDeployment() == null) {
				continue;
			}
			List SCBRCs = appConfig.getActiveDeployment()
					.getServiceContainerBindingRuntimeConfigurations();
			for (Object SCBRC1 : SCBRCs) {
				ServiceContainerBindingRuntimeConfiguration SCBRC = (ServiceContainerBindingRuntimeConfiguration) SCBRC1;
				ServiceContainerBinding SCB = SCBRC
						.getServiceContainerBinding();
				// A runtime configuration whose binding has a process reference passes. One whose
				// binding's process reference is null adds its application to the list once per
				// such binding, so one application can appear several times.
				if (SCB != null) {
					OSProcess osProcess = SCB.getOSProcess();
					if (osProcess != null) {
						continue;
					}
					deployments.add(appConfig);						
				}
			}
		}

		// Any collected application blocks the removal with message POF-12094, which carries this
		// process's name and the list's toString.
		if (deployments.size() > 0) {
			String osProcessName = this.getName();
			throw new EntityInvalidSyntaxException(this.getDomain()
					.getDefaultAuthenticationContext().getLocale(),
					"POF-12094",
					new String[] { osProcessName, deployments.toString() });
		}
		
		// Reached only when no blocking deployment was found. This loop scans active deployment
		// configurations, which are not the same objects as the TSM deployments checked above.
		for (Object appConfigObject : domain.getAllApplicationConfigurations()) {
			MutableApplicationConfiguration appConfig = (MutableApplicationConfiguration) appConfigObject;
			DeploymentConfiguration dc = appConfig.getActiveDeploymentConfiguration();			
			if (null == dc) continue;
			List SCBs = dc.getServiceContainerBindings();
			for (Object scb : SCBs) {
				MutableServiceContainerBinding SCB = (MutableServiceContainerBinding) scb;
				// Every binding whose process reference is null is marked for deletion, not only
				// bindings tied to this process.
				if (SCB.getOSProcess() == null) {
					SCB.markForDeletion();
				}
			}
		}
		
	}


}
