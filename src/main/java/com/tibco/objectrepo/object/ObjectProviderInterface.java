package com.tibco.objectrepo.object;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFile;

import java.util.Iterator;

/**
 * This define all the methods that ObjectProvider will have to implement some
 * of them are not used internally by this library, but exported as useful
 * utility functions to be used by calling code. The functionalities are mainly
 * for VFile IO and object instance resolution in Project container and
 * outside(following nested hops)
 * 
 */
public interface ObjectProviderInterface extends
		SubstitutionVariableUtilityInterface, ProjectMgmtInterface {

	// ///////////////////////////////////////////
	// // CAUTION to the next session block

	/*
	 * The following session block is to be implemented by specific product
	 * plan. utilities for session management
	 */

	/**
	 * Object factories may need session data that is shared in a particular
	 * deployment context. This is a place to store such data.
	 * 
	 * @param key
	 * @return
	 */
	Object getSessionObject(String key);

	/**
	 * Session objects are keyed by string and set here; getSessionObject reads them.
	 */
	Object setSessionObject(String key, Object object);

	void setSessionObjectResolver(SessionObjectResolver sor);

	// /////////////////////////////////////////////
	// //

	/*
	 * Methods for getting the instance of object from this provider
	 */
	public Object getObject(VFile file, Class cl, boolean verify)
			throws ObjectRepoException;

	/**
	 * Objects can be looked up by VFile, by root-relative URI or by GID. The verify flag is passed
	 * with each file or URI lookup.
	 */
	public Object getObject(String uri, Class cl, boolean verify)
			throws ObjectRepoException;

	public Object getReferencedObject(Object sourceObject, String reference,
			Class cl) throws ObjectRepoException;

	/**
	 * @param uri
	 *            The root-relative URI.
	 * @return the project-relative URI.
	 */
	public String getProjectRelativeURI(String uri)
			throws NotAllowedException;

	/**
	 * Lookup by global id. The id is taken from GID.getGID.
	 */
	public Object getObject(GID gid) throws ObjectRepoException;
	
	/*
	 * Methods for putting the instance of object to this provider
	 */
	public void setObject(VFile file, Object object)
			throws ObjectRepoException;

	public void setObject(String uri, Object object)
			throws ObjectRepoException;

	/**
	 * Deletion is offered both by URI and by VFile.
	 */
	public void deleteObject(String uri) throws ObjectRepoException;

	public void deleteObject(VFile file) throws ObjectRepoException;

	/**
	 * The uri is the target of the rename, and object is the object being renamed.
	 */
	public void renameObject(String uri, Object object)
			throws ObjectRepoException;

	// ///////////////////////////////////////////
	// // CAUTION to the next session block

	/*
	 * The following session block is to be implemented by specific product
	 * plan. Methods for VFile handling
	 */
	public boolean isDirectory(String projRelURI) throws ObjectRepoException;

	/**
	 * For flush, reloading and replacement of objects
	 * @param file
	 * @throws NotFoundException 
	 * @throws NotAllowedException 
	 * @throws ErrorCollectionException 
	 */
	public void refresh(VFile file) throws NotFoundException, NotAllowedException, ErrorCollectionException;
	/**
	 * Both overloads declare the same three exceptions, listed in a different order.
	 */
	public void refresh(String projectRelativeURI) throws ErrorCollectionException, NotAllowedException, NotFoundException;
	
	/**
	 * The object is removed and all its contained subobject. Used for flushing
	 * and reloading
	 * 
	 * @param object
	 */
	public void flush(Object object);
	
	public void destroy();

	/*
	 * Object handling
	 */
	public void validate(Class cl) throws ErrorCollectionException;

	/**
	 * Validation can cover all objects, one class, or a single object. Each form reports every
	 * problem as one ErrorCollectionException.
	 */
	public void validate() throws ErrorCollectionException;

	public void addListener(ObjectListener listener);

	public void removeListener(ObjectListener listener);

	public void validate(Object object) throws ErrorCollectionException;
	

	/*
	 * Methods of obtaining the number of instance of objects managed by this provider
	 */
	/**
	 * Get all objects in a project, including object from its dependent
	 * projects based on requested exclusion and valid hierarchy. Object
	 * returned is a Java instance derived from uri.
	 * 
	 * @param cl
	 * @param projectId
	 * @param excluded
	 *            whether to exclude system object
	 */
	public Iterator getAllObjectsInProjects(Class cl, String projectId,
			boolean excluded) throws NotSupportedException,
			ObjectRepoException;

	/**
	 * Objects can be counted and iterated either by class or by the factory that makes them.
	 */
	public Iterator getObjects(Class cl);

	public Iterator getObjects();

	public int getCount(Class cl);

	public Iterator getObjects(ObjectFactory ofact);

	/**
	 * Converts a full URI into the standard form for the given project. It fails with
	 * OperationFailedException.
	 */
	public String convertFullToStandardUri(String uri, String projectId)
			throws OperationFailedException;

	public int getCount(ObjectFactory makes);

	public ObjectFactory getFactory(Object obj);

	/*
	 * Other utilities
	 */
	public boolean exists(String uri) throws ObjectRepoException;

	/**
	 * Read-only state is asked per object and may throw.
	 */
	public boolean isReadOnly(Object obj) throws ObjectRepoException;
}
