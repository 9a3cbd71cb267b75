/*
 * Abstract base for OS process entities, which sit under a container software entity and find
 * their machine by walking up the chain: container software, its feature, that feature's product,
 * then the product's machine. Each step returns null when a link is missing, so getProduct and
 * getMachine yield null instead of throwing.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.log.AbstractLogConfigurableEntity;

public abstract class OSProcessImpl extends AbstractLogConfigurableEntity implements
		OSProcess {
	
	public Class getEntityType() {
		return OSProcess.class;
	}

	public Machine getMachine() {
		Product product = getProduct();
		return product == null ? null : product.getMachine();
	}

	public Product getProduct() {
		ContainerSoftware containerSw = getContainerSoftware();
		if ( containerSw == null ) {
			return null;
		}
		Feature feature = containerSw.getFeature();
		if ( feature == null ) {
			return null;
		}
		return feature.getProduct();
	}

	public ContainerSoftware getContainerSoftware() {
		// The store parent is cast directly, so a parent of any other entity type causes a
		// ClassCastException.
		return (ContainerSoftware)getEntityStoreParent();
	}
	
	public boolean isRemoteMgmtSupported() {
		// Remote management is reported only when a parent container software exists and itself
		// supports it.
		ContainerSoftware containerSw = getContainerSoftware();
		if ( containerSw == null ) {
			return false; // Sensible default
		}
		if ( ! containerSw.isRemoteMgmtSupported() ) {
			return false; // Inherited from parent
		}
		return true;
	}
}
