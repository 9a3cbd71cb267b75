/*
 * Opens resources from jars or plain folders and gives the folder part of a resource URL, which
 * DefaultSchemaLoader sets as the schema search path.
 */
package com.tibco.objectrepo.mapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;

/**
 * Helper for load resource file from jar or exploded file system folder.
 */
public class FileResLoadHelper {
	public static InputStream getInputStream(URL url) throws IOException{
		if ( url == null )
			return null;
		if ( url.getProtocol().equals("jar")){
			JarURLConnection jarURL = (JarURLConnection)url.openConnection();
			return jarURL.getInputStream();
		}else
			return url.openConnection().getInputStream();
	}
	
	public static String getLocationPrefixForResource(URL url){
		if ( url == null )
			return null;
		String file = url.toString();
		// Cuts the last path segment, so "jar:file:/a.jar!/x/R.xsd" becomes "jar:file:/a.jar!/x";
		// with no slash after index 0 the string stays whole.
		int index = file.lastIndexOf('/');
		if ( index > 0 )
			file = file.substring(0, index);
		return file;
	}
}
