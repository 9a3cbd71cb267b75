/*
 * Feature entity stored under a product, whose children are component software of several kinds.
 * New children are created through addChild with an implementation class. The typed getters and
 * the by-name lookups read the ComponentSoftware children and filter them with instanceof checks.
 * The Mutable lookups reuse the read-only ones and cast the result.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.admindomain.TransportSoftware;
import com.tibco.pof.admindomain.build.MutableComponentSoftware;
import com.tibco.pof.admindomain.build.MutableContainerSoftware;
import com.tibco.pof.admindomain.build.MutableFeature;
import com.tibco.pof.admindomain.build.MutableServiceSoftware;
import com.tibco.pof.admindomain.build.MutableTransportSoftware;
import com.tibco.pof.entity.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

public class FeatureImpl extends AbstractEntity implements MutableFeature {

	@Override
	public Product getProduct() {
		return (Product) this.getEntityStoreParent();
	}

	@Override
	public Class getEntityType() {
		return Feature.class;
	}

	@Override
	public List getComponentSoftware() {
		return this.getChildren(ComponentSoftware.class);
	}

	/**
	 * entityType is the implementation class to instantiate, such as ServiceSoftwareImpl, and name
	 * becomes the child's name.
	 */
	@Override
	public MutableComponentSoftware addComponentSoftware(Class entityType,
			String name) {
		return (MutableComponentSoftware) this.addChild(entityType, name);
	}

	@Override
	public MutableServiceSoftware addServiceSoftware(String name) {
		// Creates a ServiceSoftwareImpl child through the generic add method and narrows the
		// result to the service type.
		return (MutableServiceSoftware) this.addComponentSoftware(
				ServiceSoftwareImpl.class, name);
	}

	@Override
	public MutableContainerSoftware addContainerSoftware(String name) {
		return (MutableContainerSoftware) this.addComponentSoftware(
				ContainerSoftwareImpl.class, name);
	}

	@Override
	public MutableComponentSoftware addComponentSoftware(String name) {
		return this.addComponentSoftware(ComponentSoftwareImpl.class, name);
	}

	@Override
	public void removeComponentSoftware(ComponentSoftware componentSoftware) 
	{
	    this.removeChild(componentSoftware);
	}

	@Override
	public List getContainerSoftware() {
		// Each call builds a new list of the container children, so changes to the result do not
		// alter the feature's children.
		List componentSoftware = this.getComponentSoftware();
		List result = new ArrayList();
		for (Object o : componentSoftware) {
			if (o instanceof ContainerSoftware) {
				result.add(o);
			}
		}
		return result;
	}

	@Override
	public List getServiceSoftware() {
		List componentSoftware = this.getComponentSoftware();
		List result = new ArrayList();
		for (Object o : componentSoftware) {
			if (o instanceof ServiceSoftware) {
				result.add(o);
			}
		}
		return result;
	}

	@Override
	public List getTransportSoftware() {
		List componentSoftware = this.getComponentSoftware();
		List result = new ArrayList();
		for (Object o : componentSoftware) {
			if (o instanceof TransportSoftware) {
				result.add(o);
			}
		}
		return result;
	}

	@Override
	public ContainerSoftware getContainerSoftwareByName(String name) {
		// A null name is rejected up front, since the loop calls name.equals.
		if (name == null) {
			throw new IllegalArgumentException(
					"Name must be specified when retrieving a ContainerSoftware by name.");
		}

		// Scans all component children in order and returns the first container with an equal
		// name, or null when none matches. A service or other non-container with that name is
		// skipped.
		List containers = this.getChildren(ComponentSoftware.class);
		for (int i = 0; i < containers.size(); i++) {
			ComponentSoftware container = (ComponentSoftware) containers.get(i);
			if (!(container instanceof ContainerSoftware)) {
				continue;
			}
			if (name.equals(container.getName())) {
				return (ContainerSoftware) container;
			}
		}
		return null;
	}

	@Override
	public ServiceSoftware getServiceSoftwareByName(String name) {
		if (name == null) {
			throw new IllegalArgumentException(
					"Name must be specified when retrieving a ServiceSoftware by name.");
		}

		// Same scan as for containers, restricted to ServiceSoftware children.
		List services = this.getChildren(ComponentSoftware.class);
		for (int i = 0; i < services.size(); i++) {
			ComponentSoftware service = (ComponentSoftware) services.get(i);
			if (!(service instanceof ServiceSoftware)) {
				continue;
			}
			if (name.equals(service.getName())) {
				return (ServiceSoftware) service;
			}
		}
		return null;
	}

	@Override
	public TransportSoftware getTransportSoftwareByName(String name) {
		if (name == null) {
			throw new IllegalArgumentException(
					"Name must be specified when retrieving a TransportSoftware by name.");
		}

		// Same scan again, restricted to TransportSoftware children.
		List transports = this.getChildren(ComponentSoftware.class);
		for (int i = 0; i < transports.size(); i++) {
			ComponentSoftware transport = (ComponentSoftware) transports.get(i);
			if (!(transport instanceof TransportSoftware)) {
				continue;
			}
			if (name.equals(transport.getName())) {
				return (TransportSoftware) transport;
			}
		}
		return null;
	}

	@Override
	public ComponentSoftware getComponentSoftwareByName(String componentName) {
		// Unlike the typed lookups, this uses getChildByName directly and does no null check of
		// its own.
		return (ComponentSoftware) this.getChildByName(
				ComponentSoftware.class, componentName);
	}

	@Override
	public MutableComponentSoftware getMutableComponentSoftwareByName(
			String componentName) {
		// The cast passes a null result through, so a missing name returns null.
		return (MutableComponentSoftware) this
				.getComponentSoftwareByName(componentName);
	}

	@Override
	public MutableContainerSoftware getMutableContainerSoftwareByName(
			String containerName) {
		// A name that matches only a non-container child returns null, because the lookup filters
		// by type first.
		return (MutableContainerSoftware) this
				.getContainerSoftwareByName(containerName);
	}

	@Override
	public MutableServiceSoftware getMutableServiceSoftwareByName(
			String serviceName) {
		return (MutableServiceSoftware) this
				.getServiceSoftwareByName(serviceName);
	}

	@Override
	public MutableTransportSoftware getMutableTransportSoftwareByName(
			String transportName) {
		return (MutableTransportSoftware) this
				.getTransportSoftwareByName(transportName);
	}

}
