package com.tibco.pof.admindomain;

import com.tibco.pof.admindomain.impl.AbstractSynchronizedFile;
import com.tibco.pof.util.SystemEnvironment;

/**
 * A synchronized repository mapper file.
 *
 */
public class MapperFile extends AbstractSynchronizedFile implements SynchronizedFile {

	/**
	 * What is the directory where files of this type are stored?
	 */
	@Override
	public String getDirectory() {
		// The path is built under the TRA home with forward slashes.
		return SystemEnvironment.getTRAHome() + "/lib/repository_mappers";
	}
	

}
