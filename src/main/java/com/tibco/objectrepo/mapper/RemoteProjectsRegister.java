/*
 * Maps remote project ids to FileFactory instances rooted at the paths listed in a properties
 * file, and reads the schema types of files held in those projects. The constructor passes each
 * id=path entry to registerProject; a missing or unreadable file is only traced, which leaves the
 * register empty. getRemoteSchemaFileTypes splits a URI into project id and file name, fetches the
 * file from that project's factory, and parses it with one schema loader reused across calls.
 * After destroy, every lookup returns null until registerProject creates a new map.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Keeps a FileFactory for each remote project id, read from a properties file.
 */

class RemoteProjectsRegister {
	/**
	 * Registered with RepoTrace once, when the class loads; each trace call is guarded by
	 * trace.on.
	 */
	static RepoTraceType trace = new RepoTraceType("RemoteProjectsRegister");
	
	static {
		RepoTrace.register(trace);
	}
  
	private String filePath;
	private HashMap projectFactories;
	private RemoteAESchemaAssocXMLLoader schemaLoader;

	/**
	 * @throws OperationFailedException. If an error occurs.
	 */
	RemoteProjectsRegister(String filePath) throws OperationFailedException {
		this.filePath = filePath;
		schemaLoader = new RemoteAESchemaAssocXMLLoader();
		try {
			FileInputStream fis = new FileInputStream(new File(this.filePath));
			Properties p = new Properties();
			p.load(fis);
			// Each property key is taken as a project id and its value as that project's root URI.
			Iterator it = p.keySet().iterator();
			while(it.hasNext()){
				String projectId = (String) it.next();
				String projectPath = p.getProperty(projectId);
				registerProject(projectId, projectPath);
			}
		} catch (FileNotFoundException e) {
			if (trace.on) trace.trace(e);
		} catch (IOException e) {
			if (trace.on) trace.trace(e);
		}
	}
	
	/**
	 * Each factory is destroyed before the map is dropped, so no factory stays open after the
	 * register is gone.
	 */
	void destroy() {
		if (projectFactories != null) {
      for (Iterator itr = projectFactories.values().iterator(); itr.hasNext(); ) {
        ((FileFactory)itr.next()).destroy();
      }

      projectFactories.clear();
			projectFactories = null;
		}
	}

  /**
	 * Registers a file factory for the given project id, replacing any previous one.
	 * @throws OperationFailedException
	 */
  void registerProject(String id, String rootUri) throws OperationFailedException {
		// The map is created before the null check, so even a call with null arguments leaves it
		// initialized.
		if (projectFactories == null) {
			projectFactories = new HashMap();
		}

    if (id == null || rootUri == null){ return; }

    // A factory already registered under the id is destroyed before it is replaced, so
    // re-registering an id does not leave the old factory open.
    FileFactory existing = (FileFactory)projectFactories.get(id);
    if (existing != null) {
      projectFactories.remove(id);
      existing.destroy();
    }

    FileFactory factory = new FileFactory(rootUri);
    projectFactories.put(id, factory);
  }
  FileFactory getProjectFactory(String id) {
    return projectFactories != null ? (FileFactory)projectFactories.get(id) : null;
  }

  /**
   * Returns null when the project has no factory or the load fails; cxt must be non-null and must
   * carry a mapper registry.
   */
  String[] getRemoteSchemaFileTypes(String uri, MapperContext cxt) {
    String projectId = ObjectProvider.getProjectId(uri);
    String fileName = ObjectProvider.stripProjectId(uri);

    FileFactory fromFactory = getProjectFactory(projectId);
    String[] meta = null;
    if (fromFactory != null) {
      try {
        VFileStream data = (VFileStream)fromFactory.get(fileName);
        InputStream sis = data.getInputStream();
        BaseMapper mapper = cxt.getMapperRegistry().getMapperByType("aeschema");
        // Parsing is done with the registry's "aeschema" mapper, and only the types declared by
        // the file are returned.
        meta = schemaLoader.loadTypes(sis, cxt, mapper, fileName);
      } catch (ObjectRepoException e) {
        if (trace.on) trace.trace(e);
      }
    }
    return meta;
  }
}
