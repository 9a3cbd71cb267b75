/*
 * A single callback that receives the VFileFactory of the project being unregistered.
 */
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.vfile.VFileFactory;

/**
 * Called back when a project's VFileFactory is unregistered.
 */
public interface UnregisterVFF {
	public void unregisterProject(VFileFactory vfactory);
}
