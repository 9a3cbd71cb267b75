package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.Lockable;

import java.io.IOException;
import java.util.List;

/**
 * File Content file used by synchronized file software (Container or Service).
 * See the class documentation for details.
 */
public interface SynchronizedFile extends FileContent, Entity, Lockable 
{
	/**
	 * The directory where this synchronized file is located.
	 * @return the directory where this synchronized file is located.
	 */
	public String getDirectory();
	
	/**
	 * The absolute file name for this synchronized file. I.e. the directory and filename
	 * are both used with the proper separator.
	 * @return the absolute file name for this synchronized file.
	 */
	public String getAbsoluteFileName();
		
	/**
	 * The component types this file contains.
	 * @return a list of components.
	 */
	public List getComponentTypes();
	
	/**
	 * Indicates whether the specified compponent type 
	 * is newer than the version of this file.
	 */
	public boolean isComponentTypeNewer(Product product);
	
	/**
	 * Brings this file in line with its content and returns a boolean result. An I/O failure is
	 * thrown instead of being returned as false.
	 */
	public boolean synchronize() throws IOException;
}
