/*
 * Contract for a deployable unit: version queries and a compatibility check, marking it deployed,
 * distributing objects to a stream, and verifying the deployment.
 */
package com.tibco.objectrepo.object;

import com.tibco.infra.base.Version;
import com.tibco.objectrepo.ErrorCollectionException;

import java.io.OutputStream;

public interface Deployment {
	Version getCurrentVersion();
	Version getVersion();
	void wasDeployed();
	boolean isCompatible(Version thisVersion, Version other);
	OutputStream distribute(ObjectProvider objs);
	void verifyDeployment() throws ErrorCollectionException;
}
