/*
 * Write side of the administrator model: registers and removes plugin jar files, plugin classes of
 * five kinds (server deployment, resource factory, EAR loading, initialization and
 * TibrvFtMemberCallback), and application configuration child consoles. Each plugin kind has two
 * add overloads, one taking only a class name and one also taking an AdministratorPlugInFile,
 * which declares I/O, plugin and class loading exceptions. Removal is by class name.
 */
package com.tibco.pof.administrator.model.build;

import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.util.plugin.PluginException;

import java.io.File;
import java.io.IOException;

public interface MutableAdministratorModel extends MutableGroupingConsoleDescriptor, AdministratorModel {

	/**
	 * Creates a named, labelled child console descriptor for an application type at a position,
	 * tied to the given plugin file; the returned mutable descriptor can then receive tabs.
	 */
	MutableConsoleDescriptor addApplicationConfigurationChildConsoleDescriptor(
			String name,
			String label,
			String applicationType,
			int position,
			AdministratorPlugInFile file)
			throws PluginException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException;

	/**
	 * Unlike the other class-name-only add methods, this one declares reflective class loading and
	 * instantiation exceptions.
	 */
	public void addServerDeploymentPlugIn(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException;

	public void addServerDeploymentPlugIn(String className, AdministratorPlugInFile plugin) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException;

	/**
	 * Returns a boolean result, unlike removeServerDeploymentPlugIn, which returns nothing; both
	 * take a class name.
	 */
	public boolean removeServerDeploymentPlugInClassName(String className);

	/**
	 * Registers a jar file and returns its AdministratorPlugInFile handle, the value the
	 * file-taking add methods accept; it can fail with entity syntax and plugin errors.
	 */
	public AdministratorPlugInFile addAdministratorPlugInFile(File file) throws EntityInvalidSyntaxException, IOException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException;

	/**
	 * Takes the handle returned by addAdministratorPlugInFile, not a File.
	 */
	public void removeAdministratorPlugInFile(AdministratorPlugInFile file) throws EntityInvalidSyntaxException, ClassNotFoundException, PluginException, InstantiationException, IllegalAccessException;

	/**
	 * The class-name-only overload declares no checked exceptions, unlike the file-taking overload
	 * that follows.
	 */
	public void addResourceFactoryPlugIn(String className);

	public void addResourceFactoryPlugIn(String className, AdministratorPlugInFile file)
			throws IllegalArgumentException, PluginException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException;

	public void addEarLoadingPlugIn(String className);

	public void addEarLoadingPlugIn(String className, AdministratorPlugInFile file) throws PluginException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException;

	public void addInitializationPlugIn(String className);

	public void addInitializationPlugIn(String className, AdministratorPlugInFile file)
			throws PluginException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException;

	public void addTibrvFtMemberCallback(String className);

	public void addTibrvFtMemberCallback(String className, AdministratorPlugInFile file)
			throws PluginException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException;

	/**
	 * Each remove method takes a class name, as the add methods do.
	 */
	public void removeEarLoadingPlugIn(String className);

	public void removeInitializationPlugIn(String className);

	public void removeResourceFactoryPlugIn(String className);

	public void removeServerDeploymentPlugIn(String className);

	public void removeTibrvFtMemberCallback(String className);

	/***
	 * return true if dirty mark is set
	 */
	boolean isNeedUpdatePlugin();

}
