/*
 * Adjusts reference paths for the "loadUrl" and "searchUrl" attributes before the inherited loader
 * turns them into strings.
 */
package com.tibco.objectrepo.mapper;

public class GenericAdapterAssocXMLLoader extends AssocXMLLoader {

	private static final String LOAD_URL_ATTR = "loadUrl";
	private static final String SEARCH_URL_ATTR = "searchUrl";
	private static final String DESIGNER_PATH_PREFIX = "/tibco/public/designer";

	public GenericAdapterAssocXMLLoader() {
		super();
	}

	protected String getRefAsString(String path, String attrname) {
		// For these two attributes an ".aeschema" path is returned as is, skipping the parent; a
		// folder path ending in "/" outside "/tibco/public/designer" gets "#class" appended.
		if (attrname.equals(LOAD_URL_ATTR) || attrname.equals(SEARCH_URL_ATTR)) {
			if (path.endsWith(".aeschema")) {
				return path;
			} else if (path.endsWith("/") && !path.startsWith(DESIGNER_PATH_PREFIX)) {
				path = path + "#class";
			}
		}
		return super.getRefAsString(path, attrname);
	}

}
