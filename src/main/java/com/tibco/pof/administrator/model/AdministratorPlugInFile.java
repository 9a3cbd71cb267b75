package com.tibco.pof.administrator.model;

/**
 * The administration domain supports three different types of plugins contained
 * in jar files:
 * <ul>
 * <li>application types
 * <li>console runtime components
 * <li>resource factories
 * </ul>
 * Those types can be mixed without restriction or combined up to two types for
 * a given jar file. At install time, the server needs to synchronize its
 * internal structure to the content of the registered jar files. To attach the
 * described semantic to a portion of the user interface and represent the
 * synchronization in itself, when contributing a jar file, an instance of this
 * interface must also be defined.
 *
 *
 *
 * @see com.tibco.pof.administrator.model.build.MutableAdministratorModel#addAdministratorPlugInFile(File)
 */
public interface AdministratorPlugInFile {
	/**
	 * A single dot used as the extension marker for files that have no extension of their own.
	 */
	static final String NO_EXTENSION = ".";

	/**
	 * Class loader for the classes packaged in this jar file, used to load the plugin classes it
	 * declares.
	 */
	ClassLoader getClassLoader();

	/**
	 * This method uses the value of the java.util.Properties instance
	 * obtained from in the jar manifest stored in the jar file itself for
	 * the 'Specification-Title' key.
	 */
	String getSpecificationTitle();

	/**
	 * This method uses the value of the java.util.Properties instance
	 * obtained from in the jar manifest stored in the jar file itself for
	 * the 'Specification-Version' key.
	 */
	String getSpecificationVersion();

	/**
	 * This method uses the value of the java.util.Properties instance
	 * obtained from in the jar manifest stored in the jar file itself for
	 * the 'Implementation-Version' key.
	 */
	long getImplementationVersionNumber();


	/**
	 * Describes the application types contributed by this jar; it can be absent if the jar
	 * contributes none.
	 */
	ApplicationTypePlugIn getApplicationTypePlugIn();


	/**
	 * Instantiates the resource factory class declared by this jar, so class loading and
	 * reflective construction errors surface here.
	 */
	ResourceFactoryPlugIn getResourceFactoryPlugIn() throws ClassNotFoundException, IllegalAccessException, InstantiationException;


	/**
	 * Path of the jar relative to the location of the registered plugin files.
	 */
	String getRelativePath();


	/**
	 * Restricts which file extensions are synchronized with the server at install time.
	 */
	void setExtensionsToSynchronize(String[] extensionsToSynchronize);

	/**
	 * This method uses the value of the java.util.Properties instance
	 * obtained from the jar manifest stored in the jar file itself for
	 * the key 'Installation-Plugin'. If present, the value of this key will
	 * be loaded to create an instance of InstallationPlugIn to support the
	 * uninstall task for the jar file.
	 */
	InstallationPlugIn getInstallationPlugin() throws ClassNotFoundException, IllegalAccessException, InstantiationException;

	/**
	 * whether this file was auto-installed. Auto intsalled files can have special behavior
	 */
	boolean getWasAutoInstalled();
	
	/**
	 * Set when the file is registered through automatic installation so later handling can treat
	 * it differently.
	 */
	void setWasAutoInstalled(boolean b);
	
	/**
	 * Locale versions of the end-user documentation bundled in this plug-in
	 */
	String getLanguagePackVersions();

}
