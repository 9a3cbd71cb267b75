package com.tibco.pof.entitystore.tibrepo;

import com.tibco.objectrepo.vfile.VFileFactory;

/**
 * an interface to expose methods relevant to vfiles in an entitystore.
 *
 */
public interface VFileFactoryProvider {

	/**
	 * get the factory used for creating vfiles in this entity store.
	 * @return the vfilefactory. may be null if this is not supported by the underlying persistence type.
	 */
	public VFileFactory getVFileFactory();
}
