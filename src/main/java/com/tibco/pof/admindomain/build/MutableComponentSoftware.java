package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.entity.build.MutableExtendible;

/**
 * A mutable base component for components that are mixed in to containers bindings for services bindings. 
 * See the class documentation for details.
 */
public interface MutableComponentSoftware extends MutableExtendible, ComponentSoftware 
{
	
	/**
	 * Adds a file content object to this component software model.
	 * @param filePrefix the prefix name of the file that will contain this component type.
	 * @return a file content object that contains the contents of this model.
	 */
	public FileContent addFileContent(String filePrefix);
	
	/**
	 * Remove this file content from the component software.
	 * @param fileContent
	 */
	public void removeFileContent(FileContent fileContent);

	/**
	 * Sets the version number of this component.
	 * @param versionNumber the version number for this component.
	 */
	public void setVersionNumber(long versionNumber);
	
	/**
	 * Add a keyword.
	 * @param keyword
	 */
	public void addKeyword(String keyword);
	
	/**
	 * Counterpart of addKeyword.
	 */
	public void removeKeyword(String keyword);
	
	/**
	 * Set the minimum configuration version, e.g.: 1.2.
	 * @param mimimumConfigVersion
	 */
	public void setMimimumConfigVersion(String mimimumConfigVersion);
}
