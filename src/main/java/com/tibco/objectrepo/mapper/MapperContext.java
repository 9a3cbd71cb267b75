/*
 * Declares what a mapper can ask of the repository it runs against. This covers lookups of Assoc
 * objects and other data by GlobalName, child counts and child iteration with flags choosing which
 * shared-variable and housekeeping folders to include, and searches for referencing names and
 * shared variables. It also covers bookkeeping of visited and non-standard names, designer-folder
 * queries, stream rewriting and a final destroy call. The interface holds no state, so every
 * behaviour comes from the implementation.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.InputStream;
import java.util.Iterator;

/**
 * The MapperContext interface gives a Mapper access to the contents of the
 * Repository.
 */
public interface MapperContext {

	/**
	 * @return the SchemaModelProvider of this context.
	 */
	SchemaModelProvider getSchemaModelProvider();

	String getProjectRoot();

	MapperRegistry getMapperRegistry();

	Assoc get(GlobalName gn);

	Object get(GlobalName gn, String purpose);

	int getChildCount(GlobalName path, boolean include_global_shared_var_dir,
			boolean include_house_keeping_folders);

	Iterator getChildren(GlobalName path,
			boolean include_global_shared_var_dir,
			boolean include_house_keeping_folders,
			boolean include_global_shared_var_dir_subdirs);

	/**
	 * Adds a flag for files inside the shared-variable directory, alongside the four-argument
	 * form's flag for its subdirectories.
	 */
	Iterator getChildren(GlobalName path,
			boolean include_global_shared_var_dir,
			boolean include_house_keeping_folders,
			boolean include_globalshared_var_dir_subfiles,
			boolean include_global_shared_var_dir_subdirs);

	Iterator getReferencingGNs(GlobalName gn);

	Iterator getReferencingGNs(GlobalName gn, GlobalName[] includeRefs);

	Iterator getGSVInSameDir(GlobalName gn);

	Iterator getAllGSVs();

	boolean isDir(GlobalName gn);

	boolean isLocalRef(GlobalName gn);

	void markVisited(Assoc assoc);

	void registerNonStandardMapping(String hashKey, String gnStr);

	String getNonStandardGN(String hashKey);

	GlobalName getAdapterReferencingGN(GlobalName gn);

	boolean hasDesignerFolder();

	String retriveDesignerFolderUri(String gn);

	InputStream renameRefUri(InputStream in, String guid)
			throws OperationFailedException;

	void destroy();
}
