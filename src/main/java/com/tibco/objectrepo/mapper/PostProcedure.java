package com.tibco.objectrepo.mapper;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFileFactory;

/**
* Post-processing work run by Mappers on the saved files.
*/
public interface PostProcedure {
	/**
	* Performs the post-processing on the given virtual files.
	*/
	public void doWork(VFileFactory vFiles) throws com.tibco.objectrepo.ObjectRepoException;
}
