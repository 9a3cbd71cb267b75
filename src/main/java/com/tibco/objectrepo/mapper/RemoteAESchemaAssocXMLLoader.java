package com.tibco.objectrepo.mapper;

import com.tibco.objectrepo.OperationFailedException;

import java.io.InputStream;

import org.xml.sax.SAXException;

/** Extends AESchemaAssocXMLLoader to load only the types of a remote schema file.
 */

public class RemoteAESchemaAssocXMLLoader extends AESchemaAssocXMLLoader {
	/**
	 * Does nothing at the end of the document.
	 */
	public void endDocument() throws SAXException {
	}

	/** Loads the given schema and returns the types it declared.
	 *
	 * @param	xmlIn	    aexml to parse
	 * @param	cxt        	context
	 * @param   mapper		mapper passed to the loader
     * @param   uri			uri of the object which loader is trying to parse
	 * @return String[], the loaded types
	 */
	public String[] loadTypes(InputStream xmlIn, MapperContext cxt, BaseMapper mapper, String uri) throws OperationFailedException {
		// Load aeschema
		load(xmlIn, cxt, mapper, uri);
		// mTypes is filled by the load call above; it is inherited, and its contents are defined
		// by the parent loader.
		return mTypes;
	}
}
