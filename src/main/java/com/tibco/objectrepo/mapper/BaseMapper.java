package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.tool.ObjAssoc;

import java.io.InputStream;

/**
 * the <code>BaseMapper</code> defines methods a class implements if it wants to participate in the mapping
 * between uris and repository global names
 *
 */

public interface BaseMapper {

	/**
	 * parses a stream and returns an <code>Assoc</code> which represents the
	 * attributes and contents of the uri it was created from
	 *
	 *
	 * @param is the <code>InputStream</code> that represents the uri
	 * @param uri the uri identifying the stream
	 * @param mapperContext the MapperContext
	 * @return an <code>Assoc</code>
	 * @throws ObjectRepoException if there is a problem during mapping
	 */
	public Assoc map(InputStream is, String uri, MapperContext mapperContext)  throws ObjectRepoException;

	/**
	 * Maps the given <code>Assoc</code> to a stream to be written out.
	 *
	 * @param assoc the <code>Assoc</code> containing the values that will be
	 * persisted
	 * @param mapperContext the MapperContext
	 * @return a <code>UriStreamWrapper</code> for the mapped assoc
	 * @throws ObjectRepoException any exception that happened during mapping
	 */
	public UriStreamWrapper map(Assoc assoc, MapperContext mapperContext) throws ObjectRepoException;

	/**
	 * maps a <code>GlobalName</code> to a uri
	 * @param gn the <code>GlobalName</code>
	 * @param mapperContext the MapperContext
	 * @return the uri that maps to the <code>GlobalName</code>
	 */
	 public String globalNameToUri(GlobalName gn, MapperContext mapperContext);

	 /**
	 * use this method to get the GlobalName string for a given uri, if there is no mapping for the same then
	 * we return null
	 *
	 * @param uri the uri
	 * @param mapperContext the MapperContext
	 * @return the GlobalName string that represents the given uri
	 */
	 public String uriToGN(String uri, MapperContext mapperContext);

	/**
	 * this method returns the primary <code>ObjAssoc</code> for the uri format
	 *
	 * @param uri the uri
	 * @param mapperContext the MapperContext
	 * @return the primary <code>ObjAssoc</code>
	 */
	 public ObjAssoc getPrimaryObject(String uri, MapperContext mapperContext);


	/**
	 * clear the mapper
	 */
	public void clear();

	/**
	 * This suffix is appended by the XML loader to references it keeps as text with an internal
	 * path; its length is stored below for stripping it again.
	 */
	public static final String SUFFIX_HAS_INTERNAL_PATH = "//__SUFFIX_HAS_INTERNAL_PATH__"; //$NON-NLS-1$

	public static final int LEN_SUFFIX_HAS_INTERNAL_PATH = SUFFIX_HAS_INTERNAL_PATH.length();

	/**
	 * For the repo, whether the top repository node is target directory.
	 *
	 * @return whether the top repository node is target directory
	 *
	 */
	public boolean topRepoNodeIsDir();

}
