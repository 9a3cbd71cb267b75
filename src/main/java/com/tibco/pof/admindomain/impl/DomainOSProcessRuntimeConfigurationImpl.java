/*
 * Runtime configuration for a domain-level OS process. It holds the process as a reference and
 * finds the binding runtime configurations that point back at it. Both lookups filter by equality
 * with this object and collect the matches as keys of a HashMap, so duplicates collapse. They
 * return an unmodifiable copy of those keys, whose order follows the hash map rather than the
 * deployments.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableDomainOSProcessRuntimeConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainOSProcessRuntimeConfigurationImpl extends
		OSProcessRuntimeConfigurationImpl implements
		MutableDomainOSProcessRuntimeConfiguration {

	public DomainOSProcessRuntimeConfigurationImpl() {
		super();
	}

	@Override
	public List getServiceContainerBindingRuntimeConfigurations() {
		Map scbrcs = new HashMap();
		// Searches every Deployment child of the domain, not just one application's active
		// deployment.
		List deployments = this.getDomain().getChildren(Deployment.class);
		for (Object deploymentObject : deployments) {
			Deployment deployment = (Deployment) deploymentObject;
			List tempSCBRCs = deployment
					.getServiceContainerBindingRuntimeConfigurations();
			for (Object scbrcObject : tempSCBRCs) {
				ServiceContainerBindingRuntimeConfiguration tempSCBRC = (ServiceContainerBindingRuntimeConfiguration) scbrcObject;
				if (tempSCBRC.getOSProcessRuntimeConfiguration() != null
						&& tempSCBRC.getOSProcessRuntimeConfiguration().equals(
								this)) {
					// Only the key is used; the null value is a placeholder.
					scbrcs.put(tempSCBRC, null);
				}
			}
		}
		return Collections.unmodifiableList(new ArrayList(scbrcs.keySet()));
	}

	@Override
	public void setOSProcess(OSProcess osProcess) {
		this.setReference(osProcess);
	}

	@Override
	public OSProcess getOSProcess() {
		return (OSProcess) this.getReference(OSProcess.class);
	}

	@Override
	public DomainOSProcess getDomainOSProcess() {
		// Casts the stored OS process reference; a null reference yields null.
		return (DomainOSProcess) this.getOSProcess();
	}

	@Override
	public List getServiceContainerBindingRuntimeConfigurations(ApplicationConfiguration appConfig) {
		Map scbrcs = new HashMap();		
		// The application must have an active deployment; a null one throws NullPointerException
		// here.
		List tempSCBRCs = appConfig.getActiveDeployment().getServiceContainerBindingRuntimeConfigurations();
		for (Object scbrcObject : tempSCBRCs) {
			ServiceContainerBindingRuntimeConfiguration tempSCBRC = (ServiceContainerBindingRuntimeConfiguration) scbrcObject;
			if (tempSCBRC.getOSProcessRuntimeConfiguration() != null
					&& tempSCBRC.getOSProcessRuntimeConfiguration().equals(
							this)) {
				scbrcs.put(tempSCBRC, null);
			}
		}
		return Collections.unmodifiableList(new ArrayList(scbrcs.keySet()));
	}


}
