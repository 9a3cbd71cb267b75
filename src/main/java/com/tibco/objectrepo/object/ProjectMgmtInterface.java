package com.tibco.objectrepo.object;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;

import java.util.Iterator;

/**
 * @exclude
 * Defines methods for managing multiple objectProviders and Projects while keeping 
 * this interface. 
 * 
 *
 */

public interface ProjectMgmtInterface {

    /**
     * The stream is located by project-relative URI. The URI may be not found or not allowed.
     */
    public abstract VFileStream getVFileStreamForURI(String projectRelativeURI)
            throws NotFoundException, NotAllowedException;

	/**
	 * Resolves which VFileFactory serves a URI and may refuse it with NotAllowedException.
	 */
	public VFileFactory getVFileFactoryForURI( String URI ) throws NotAllowedException;

    /**
     * Instance info is stored per key and per URI. The single-argument getter takes only the key.
     */
    public abstract InstanceInfo getInstanceInfo(String key);

    public abstract String getInstanceInfoValue(String key, String uri);

    public abstract void setInstanceInfo(String key, String value, String uri)
            throws ObjectRepoException;

    public abstract void setInstanceInfo(InstanceInfo instanceinfo, String uri)
            throws ObjectRepoException;

    /**
     * Removal returns a String for the given key and URI.
     */
    public abstract String removeInstanceInfo(String key, String uri);

	public String getDefaultProjectId();

	/**
	 * Checks whether a factory is registered for one type string, such as an extension written
	 * with its leading "." or "@".
	 */
	public boolean isFactoryRegisteredForType( String type ) throws NotAllowedException; 
    /**
	 * Register an object factory by type, optionally with extensions
	 * 
	 * @param type
	 *            The type extension is the definitional file extension that
	 *            should be resolved by the object factory. ie, a model may
	 *            resolve an "mdl" extension in a type definition. This should be
	 *            specified in exactly the form that is defined in the resolved
	 *            file, include "." or "@" if it is needed.
	 * @param extension
	 *            The extension specifies which extensions this objectFactory
	 *            supports, for this, the extension must start with's "extension
	 *            name + ." Note that such composite extension names are only
	 *            really used in nonstandard situations. The type extension is
	 *            by far the most common case
	 * 
	 * @param of
	 *            The objectFactory to register
	 * @throws NotAllowedException 
	 */
	public abstract void registerFactory(String extension, String type,
			ObjectFactory of, boolean override) throws NotAllowedException;

	/**
	 * Takes extension before type, the same order as registerFactory. Pass the same values that
	 * were used to register.
	 */
	public abstract void unregisterFactory(String extension, String type,
			ObjectFactory of) throws NotAllowedException;
	
	/**
	 * This method set the objectfactoryResolver
	 * @param ofr
	 */
	public void setObjectFactoryResolver(ObjectFactoryResolver ofr);
	
	/**
	 * This method will be used to get and register that factories for that project
	 * @param projectId
	 */
	public void doRegistration(String projectId);
	
    /**
     * Register an object factory and project Id for a project Id by using different vfileFactory
     */
	/**
	 * @param vfactory
	 * 		  - VFileFactory of a particular project
	 * @param override
	 * 		  -whether need to overwrite if it aleady exists
	 * @param projectId
	 * 		  -projectId for the given project
	 * @throws NotAllowedException
	 */
   public void registerProject( VFileFactory vfactory, boolean override, String projectId) throws NotAllowedException;

   /**
    * This method unregister the vfileFactory and the associated projectId
    * @param vfactory
    */
   public void unregisterProject( VFileFactory vfactory);
   
   //by using project id to get the vfactory
   public VFileFactory getVFFFromProjectId(String projectId);

   /**
    * This method will return the projectId by using the VFileFactory
    * @param vfactory
    * @return
    */
   public String getProjectId(VFileFactory vfactory);
   
   /**
    * Lists every project known to this manager, including those added through registerProject.
    */
   public Iterator getAllProjects();
}
