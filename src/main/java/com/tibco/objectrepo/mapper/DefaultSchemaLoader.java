package com.tibco.objectrepo.mapper;

import com.tibco.objectrepo.tool.DefaultSchemaProvider;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import org.xml.sax.InputSource;

/**
 * Load schema from resource file.
 */
public class DefaultSchemaLoader {

	static RepoTraceType trace = new RepoTraceType("DefaultSchemaLoader");
	static{
		RepoTrace.register(trace);
	}
	//The file locations for schemas
	public static final String[]defaultSchemas={
		"com/tibco/objectrepo/mapper/Repository.xsd",
		"com/tibco/objectrepo/mapper/AESDK.xsd",
		"com/tibco/objectrepo/mapper/AEService.xsd",
		"com/tibco/objectrepo/mapper/AESchema.xsd",
		"com/tibco/objectrepo/mapper/genericAdapter.xsd",
		"com/tibco/objectrepo/mapper/mapper.xsd"
	};
	
	/**
	 * Load schema from resource file. 
	 * @param provider
	 * @param resourceFilePath
	 * @return loaded schema's target namespace
	 * @throws IOException
	 */
	public static String getSchemaFromResource(SchemaModelProvider provider, String resourceFilePath) throws IOException {
		// Tries each classpath copy of the resource in turn. It stops at the first copy that
		// parses to a schema with a namespace, so later copies are ignored.
		InputStream in = null;
		Enumeration<URL> en = null;
		String result = null;
		try {
			/*
			 * Several resources with the same name may exist on different paths.
			 */
			en = MapperLoader.mClassLoader.getResources(resourceFilePath);
		} catch (IOException e) {
			if(trace.on) trace.trace("Failed in loading schema "+resourceFilePath);
		}
		//Load from each location: jar, class folder, etc
		while (en.hasMoreElements()){
			URL url = en.nextElement();
				try {
					in = FileResLoadHelper.getInputStream(url);
				} catch (IOException e) {
					if(trace.on) trace.trace("Failed in loading schema from "+url.toString());
				}
			// Only a DefaultSchemaProvider gets a search path and parsing. For any other provider
			// every location is skipped and null is returned.
			if (!(provider instanceof DefaultSchemaProvider))
				continue;
			//Set the search path for the loading
			DefaultSchemaProvider defaultSchemaProvider = (DefaultSchemaProvider)provider;
			// Before parsing, the search path is set to the folder that holds this copy of the
			// resource.
			String remove = FileResLoadHelper.getLocationPrefixForResource(url);
			defaultSchemaProvider.setSearchPath(remove);
			if ( in != null ){
				SmSchema schema = null;
				InputSource stream = new InputSource(in);
				schema = defaultSchemaProvider.parse(stream,true);
				if (schema != null)
					result = schema.getNamespace();
				in.close();
				in = null;
			}
			if ( result != null ){
				break;
			}
		}
		return result;
	}
	
	/**
	 * Loads every schema in defaultSchemas in order. The namespaces they return are discarded.
	 */
	public static void getDefaultSchemaFromResource(SchemaModelProvider provider) throws IOException{
		for(int i=0; i < defaultSchemas.length; i++){
			getSchemaFromResource(provider, defaultSchemas[i]);
		}
	}
	
}
