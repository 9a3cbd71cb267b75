/*
 * Copies an application archive into a TIBCO repository instance whenever the administration
 * domain deploys it, and deletes that instance when the deployment is deleted. onDeploy resolves
 * the archive's repository-instance descriptor and opens a RepoClient, either on a remote server
 * instance (created if absent) or on a local file instance under the temp directory. It then
 * stores global variables, collects changed or removed resources, and writes them through a VFile
 * factory before committing. For local instances it also packs the resulting DAT file and a zipped
 * VFile image into the deployment configuration, and it removes the previous deployment's remote
 * instance. Every client and factory is destroyed in a finally block, and the client is rolled
 * back unless the whole sequence finished.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.helpers.Modules;
import com.tibco.archive.helpers.NVPair;
import com.tibco.archive.helpers.NameValuePair;
import com.tibco.archive.helpers.NameValuePairBoolean;
import com.tibco.archive.helpers.NameValuePairInteger;
import com.tibco.archive.helpers.NameValuePairPassword;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.dd.repo.LocalRepoInstanceConfiguration;
import com.tibco.dd.repo.RepoInstance;
import com.tibco.dd.repo.RepoInstanceConfiguration;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;
import com.tibco.infra.tools.RepoDeleteInstance;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.tibrepo.RepoVFileFactory;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.ServerDeploymentPlugIn;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Strings;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.pof.util.TempFileManager;
import com.tibco.repo.ExtendedClient;
import com.tibco.repo.GlobalVar;
import com.tibco.repo.MemoryClientBridge;
import com.tibco.repo.MemoryClientBridgeFactory;
import com.tibco.repo.MemoryRemoteClient;
import com.tibco.repo.RepoConfigure;
import com.tibco.security.AuthenticationStatement;
import com.tibco.util.exception.LocalizedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * Holds no instance state, so every method works only from its arguments, the domain singleton and
 * the process proxy.
 */
public class BwServerDeploymentPlugIn implements ServerDeploymentPlugIn {
	/**
	 * Resource bundle that both localized action descriptions are looked up in.
	 */
	public static final String RESOURCE_BUNDLE_DESCRIPTION = "base";
	
	private static final String deployActionDescriptionKey = "description.BwServerDeploymentPlugIn.deployAction";
	private static final String deleteActionDescriptionKey = "description.BwServerDeploymentPlugIn.deleteAction";

	/**
	 * Names of the engine properties that onDeploy copies from each service container binding to
	 * that binding's runtime configuration.
	 */
	public static final String ENGINE_EXTENDED_PROPERTY_KILL_JOBS_TIMEOUT_ON_STOP_COMMAND = "KILL_JOBS_TIMEOUT_ON_STOP_COMMAND";	
	public static final String ENGINE_EXTENDED_PROPERTY_WAIT_FOR_CHECKPOINT_ON_STOP_COMMAND = "WAIT_FOR_CHECKPOINT_ON_STOP_COMMAND";
	
	/**
	 * Returns a localized description of the action that this plug-in
	 * performs on deployment.
	 * 
	 * @param locale The locale in which the String is to be returned.
	 * @return A possibly null message indicating what this ServerDeploymentPlugIn
	 *         intends to do when the deployment occurs.
	 */
	@Override
	public String getDeployActionDescription(Locale locale) {
		// No format arguments are passed, so the bundle entry is returned as written for the
		// locale.
		return LocalizedException.getFormattedMessage(RESOURCE_BUNDLE_DESCRIPTION, locale, deployActionDescriptionKey, null);
	}

	/**
	 * Returns a localized description of the action that this plug-in
	 * performs on undeployment.
	 * 
	 * @param locale The locale in which the String is to be returned.
	 * @return Always null.
	 */
	@Override
	public String getUndeployActionDescription(Locale locale) {
		//we do nothing on undeploy
		return null;
	}
	
	/**
	 * Returns a localized description of the action that this plug-in performs when method
	 * <code>onDelete</code> is invoked.
	 * 
	 * @param locale The Locale in which the String is to be returned.
	 * @return a description which tells what the <code>onDelete</code> method will do.
	 */
	@Override
	public String getDeleteActionDescription(Locale locale) {
		return LocalizedException.getFormattedMessage(RESOURCE_BUNDLE_DESCRIPTION, locale, deleteActionDescriptionKey, null);
	}
	
	/**
	 * Tells whether this plug-in takes part in the deployment of the given configuration.
	 * @param configuration  A non-null <code>DeploymentConfiguration</code> for the ApplicationConfiguration 
	 *                       in question.  
	 * @return False if the uploaded archive has no repository instance descriptor, true otherwise.
	 */     
	@Override
	public boolean willPlugInBeCalled(DeploymentConfiguration configuration) {
		// Stays null when the archive lookup throws; errors are only logged here, never rethrown.
		ApplicationArchive applicationArchive = null;
		try {
			applicationArchive = configuration.getUploadedApplicationArchive();
		} catch (IllegalArgumentException e) {
			// may be thrown if uploaded archive has been deleted
			if (Logger.getLogger().isRoleActive("debugRole")) {
				Logger.getLogger().debug("debugRole", getLogCategory(),
						"Ignoring missing uploaded application archive (probably deleted) for application " + configuration.getApplicationConfiguration().getFullName(), null);
			}
		} catch (Throwable e) {
			// Any other failure is logged through debug() under the error role and then treated
			// like a missing archive.
			if (Logger.getLogger().isRoleActive("errorRole")) {
				Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
			}
		}
		//an archive without a repoInstance element does not need this plug-in
		if(applicationArchive!=null && applicationArchive.getDeploymentDescriptorByName(com.tibco.dd.repo.RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
				"TIBCO BusinessWorks and Adapters Deployment Repository Instance" ) == null){
			return false;
		} 
		// Also reached when the archive is null, so a missing or unreadable archive still reports
		// that the plug-in will be called; only an archive that lacks the descriptor returns
		// false.
		return true;
	}
	
	/**
	 * collect the list of missing files and file streams to be uploaded to the repo db
	 * 
	 * @param configuration
	 * @return boolean 	TRUE if any missing uris or streams to upload were collected, FALSE otherwise
	 * @throws Throwable
	 */
	private boolean collectDeploymentResources(DeploymentConfiguration configuration, DeploymentConfiguration prevDepConfig, List missingUris, Map uriToStreamMap) throws Throwable {
		
		// Receives, per diff key, a map of URI to InputStream; a null stream means the resource
		// must be removed, and a non-null stream means it must be written. Both output collections
		// are filled by the caller's reference.
		Map map = null;
	
		// Diffs against the previous archive only when both deployments use the same kind of
		// instance (both local or both remote). Otherwise a null previous archive makes the diff
		// return every resource.
		if (prevDepConfig != null && isSelectedRepoInstanceConfigLocal(configuration) == isSelectedRepoInstanceConfigLocal(prevDepConfig)) {
			map = configuration.getConfiguredApplicationArchive().diffApplicationArchiveContents(prevDepConfig.getConfiguredApplicationArchive());
		} else {
			// First deployment or deploying to a different RepoInstance type, get ALL the uris
			map = configuration.getConfiguredApplicationArchive().diffApplicationArchiveContents((ApplicationArchive) null);
		}
		// These standard schema files are never recorded as missing, so they are not deleted from
		// the repository even when the diff reports no stream for them.
		final String[] aeschemaPathArray = new String[] {
			"AESchemas/com.aeschema",
			"AESchemas/corba.aeschema",
			"AESchemas/ae.aeschema",
			"AESchemas/java.aeschema",
			"AESchemas/sql.aeschema",			
		};
		// Sorted so that binarySearch() can be used below.
		Arrays.sort(aeschemaPathArray);

		boolean contentsChanged = false;

		// Each key maps to a value that is processed only when it is itself a Map of URI to
		// stream; other values are logged and skipped.
		Set missingUrisKeys = map.keySet();
		//module paths, the global variables file and the shared archive are never taken from the diff result
		ArrayList mustUploadPaths=new ArrayList();
		
		Iterator missingUrisIter = missingUrisKeys.iterator();
		while (missingUrisIter.hasNext()) {
			Object obj = missingUrisIter.next();

			if (Logger.getLogger().isRoleActive("debugRole")) {
				StringBuffer buffer = new StringBuffer();
				if (obj == null) {
					buffer.append("obj=null   ");
				} else {
					buffer.append("obj.class=");
					buffer.append(obj.getClass().getName());
					buffer.append("   obj=");
					buffer.append(obj);
				}
				buffer.append("   data=");
				buffer.append(map.get(obj));
				Logger.getLogger().debug("debugRole", getLogCategory(), buffer.toString(), null);
			}
			
			// Module paths come from the uploaded archive's Modules descriptor and are excluded
			// from upload and deletion, like TIBCO.xml and the shared archive added below.
			List moduleFiles = ((Modules)configuration.getUploadedApplicationArchive().getDeploymentDescriptorByName(Modules.DEPLOYMENT_DESCRIPTOR_TYPE, "Modules")).getPathNames();
			if (moduleFiles != null) {
				for (String moduleFilePath : (List<String>)moduleFiles) {
					if (moduleFilePath != null) {
						mustUploadPaths.add(moduleFilePath);
					}
				}
			}
			// Because these entries are added inside the loop, the exclusion list is complete
			// before the first key's URIs are checked.
			mustUploadPaths.add("TIBCO.xml");
			mustUploadPaths.add("Shared Archive.sar");
			if (obj != null) {
				Object o = map.get(obj);
				if (o instanceof Map) {
					Map urisToResourceMap = (Map)o;
					Iterator iter = urisToResourceMap.keySet().iterator();
					while (iter.hasNext()) {
						Object uri = iter.next();
						if (uri != null) {
							if (Logger.getLogger().isRoleActive("debugRole")) {
								StringBuffer buffer = new StringBuffer();
								buffer.append("URL=");
								buffer.append(uri);
								buffer.append(";  ");
								buffer.append(urisToResourceMap.get(uri));
								Logger.getLogger().debug("debugRole", getLogCategory(), buffer.toString(), null);
							}
							// The list holds raw paths, so a URI is excluded only when it equals
							// one of them exactly.
							if(!mustUploadPaths.contains(uri)){
								InputStream iStream = (InputStream) urisToResourceMap.get(uri);
								if (iStream == null) {
									//Ignore the standard aeschema files, otherwise record missing streams
									if (Arrays.binarySearch(aeschemaPathArray, uri) < 0) {
										// Example: a URI "Processes/a.process" with a null stream
										// is added here and later deleted from the repository if
										// it exists there.
										missingUris.add(uri);
									}
								} else {
									// Streams stay open here; writeStreamsToFactory closes each
									// one after copying it.
									uriToStreamMap.put(uri, iStream);
								}
							}
						}
					}
				}
			}
			
		}
		
		// Only the two caller-owned collections carry the result out of this method.
		mustUploadPaths.clear();
		
		// True when there is at least one URI to delete or one stream to write.
		contentsChanged = !missingUris.isEmpty() || !uriToStreamMap.isEmpty();
		
		return contentsChanged;
	}
	
	
	/**
	 * The final false argument is passed through to RepoVFileFactory unchanged.
	 */
	private RepoVFileFactory createRepoVFileFactory(String repoURL, RepoClient client) throws Throwable {
		try {
			return new RepoVFileFactory(repoURL, client, false);
		} catch (ObjectRepoException e) {
			// When the factory cannot be built, the client is rolled back and destroyed here
			// before the exception is rethrown; rollback errors are swallowed so the destroy still
			// runs.
			if(client != null)
			{
				try {
					client.rollback();
				} catch (RepoException re) {
					//ignored
				}
				client.destroy();
			}
			throw e;
		}
	}
    
	/**
	 * Writes the archive's global variables into a VFile factory as default variables of its
	 * project area. Nothing happens when the archive has no "Global Variables" descriptor.
	 */
	protected void storeGlobalVars(VFileFactory factory, ApplicationArchive applicationArchive) throws NotAllowedException, ObjectRepoException{
		NameValuePairs globalVarsWithValues= (NameValuePairs)applicationArchive.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,"Global Variables");
        if (globalVarsWithValues != null) {
        	ObjectProvider op = new ObjectProvider(factory);

            // All variables are saved under this single area id.
            String defaultAreaId = op.getProjectId(factory);

            List<NVPair> valList= (List) globalVarsWithValues.getNameValuePairs();
            for(NVPair var: valList){
                // Password, Integer and Boolean variables use the long setDefaultVar form with an
                // explicit type name. Any other pair falls through to the three-argument form.
                if (var instanceof NameValuePairPassword) {
                    op.setDefaultVar(var.getName(), var.getValue(),null,true,false,
                                     "Password",null,defaultAreaId);
                }else if (var instanceof NameValuePairInteger) {
                    op.setDefaultVar(var.getName(), var.getValue(),null,true,false,
                                     "Integer",null,defaultAreaId);
                }else if (var instanceof NameValuePairBoolean) {
                    op.setDefaultVar(var.getName(), var.getValue(),null,true,false,
                                     "Boolean",null,defaultAreaId);
                }else {
                    op.setDefaultVar(var.getName(), var.getValue(), defaultAreaId);
                }
            }
            // Saving happens once after all variables are set. The provider is destroyed only on
            // success, because an exception skips these lines.
            op.saveDefaultVars(defaultAreaId);
            op.destroy();
        }
	}
	
	
	/**
	 * Writes each global variable directly through the client, tagging it with a type name and an
	 * optional constraint string. This is called before resources are uploaded.
	 */
	private void setGlobalVariables(ApplicationArchive applicationArchive, RepoClient client) throws Throwable {
		//get global variables here
		NameValuePairs globalVarsWithValues= (NameValuePairs)applicationArchive.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,"Global Variables");
		if (globalVarsWithValues != null) {
			
			List<NVPair> valList= (List) globalVarsWithValues.getNameValuePairs();
			for(NVPair var: valList){
				// Defaults apply to NVPair types that match none of the branches below: type
				// "String" and no constraint.
				String type="String";
				String constraintInfo = null;
				if (var instanceof NameValuePairPassword) {
					type= "Password";
				} else if (var instanceof NameValuePairBoolean) {
					type= "Boolean";
				} else if (var instanceof NameValuePairInteger) {
					type= "Integer";
					NameValuePairInteger g = (NameValuePairInteger) var;
					Integer minInclusive = g.getMinInclusive();
					Integer maxInclusive = g.getMaxInclusive();
					// Example: min 1 and max 10 give "minInclusive=1:maxInclusive=10"; only max 10
					// gives "maxInclusive=10"; neither leaves the constraint null.
					if (minInclusive != null || maxInclusive != null) {
						StringBuffer buf = new StringBuffer();
						if (minInclusive != null) {
							buf.append("minInclusive");
							buf.append("=");
							buf.append(minInclusive.toString());
						}
						if (maxInclusive != null) {
							if (minInclusive != null) {
								buf.append(":");
							}
							buf.append("maxInclusive");
							buf.append("=");
							buf.append(maxInclusive.toString());
						}
						constraintInfo = buf.toString();
					}
				} else if (var instanceof NameValuePair) {
					type= "String";
					// Enumerated string values are joined with '|', so ["a","b","c"] becomes
					// "a|b|c", and null elements are skipped.
					List values = ((NameValuePair)var).getEnumerationElements();
					if (values != null && values.size() > 0) {
						StringBuffer buf = new StringBuffer();
						int size = values.size();
						for (int i=0; i<size; i++) {
							Object obj = values.get(i);
							if (obj != null) {
								if (i > 0) {
									buf.append('|');
								}
								buf.append(obj.toString());
							}
						}
						constraintInfo = buf.toString();
					}
				}
				String varName = var.getName();
				String value = var.getValue();
				String description = var.getDescription();
				// The modification time is the current clock. The flag for configurability at
				// deployment is the negation of isDisableConfigureAtDeployment. The client must be
				// an ExtendedClient, or the cast on the next line throws ClassCastException.
				GlobalVar aVar = new com.tibco.repo.GlobalVar(
						varName, value, null, System.currentTimeMillis(), description, var.getRequiresConfiguration(), !var.isDisableConfigureAtDeployment(), type, constraintInfo);
				((ExtendedClient)client).setGlobalVar(aVar);
			}
		}
	}
	
	/**
	 * Adds the shared archive's .aeschema streams to the upload map. Repository and I/O errors are
	 * logged rather than thrown, so a broken shared archive does not stop the deployment.
	 */
	private void collectSharedArchiveStreams(ApplicationArchive applicationArchive, Map uriToStreamMap) {
		try {
			VFileFactory sharedArchiveRepoFactory = applicationArchive.getSharedArchive();
			if (sharedArchiveRepoFactory != null) {
				collectAeschemaStreams(sharedArchiveRepoFactory.getRootDirectory(), uriToStreamMap );
			}
		} catch (ObjectRepoException e) {
			if (Logger.getLogger().isRoleActive("errorRole")) {
				Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
			}
		} catch (IOException e) {
			if (Logger.getLogger().isRoleActive("errorRole")) {
				Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
			}
		}
	}
	
	/**
	 * Recursively walks a directory tree and collects every stream whose URI ends in ".aeschema".
	 * Non-directory roots are ignored.
	 */
	private void collectAeschemaStreams(VFile aVFile, Map uriToStreamMap) throws ObjectRepoException {
		if (aVFile instanceof VFileDirectory) {
			String parentUri = aVFile.getURI();	
			// The normalized parentUri is not read after this block; child URIs come from each
			// child's own getURI().
			if (parentUri != null && !parentUri.equals("/")) {
				if (!parentUri.endsWith("/")) {
					parentUri += "/";
				}
			}
			VFileDirectory aDir = (VFileDirectory)aVFile;
			Iterator iter = aDir.getChildren();
			while (iter.hasNext()){
				aVFile = (VFile)iter.next();
				if (aVFile instanceof VFileDirectory){        	
					collectAeschemaStreams(aVFile, uriToStreamMap);
				} else if (aVFile instanceof VFileStream) {
					// Entries that are already in the map win, so a schema that the service
					// archive has changed is not overwritten by the shared archive's copy.
					if (aVFile.getURI().endsWith(".aeschema") && !uriToStreamMap.containsKey(aVFile.getURI())) {
						uriToStreamMap.put(aVFile.getURI(), ((VFileStream)aVFile).getInputStream());
					}
				}
			}
		}

	}
	
	/** Adds an embedded ticket to tibcr URLs that do not have one yet.
	 */
	private String getRepoUrlWithEmbeddedTicket(String repoURL){
		if(repoURL.startsWith("tibcr@") || repoURL.startsWith("tibcr://")){
			if(repoURL.indexOf("embeddedTicket")< 0) {// check if it already has embedded ticket
				repoURL += ":embeddedTicket="
						+ getEmbeddedTicket();
			}
		}
		return repoURL;
	}
	
	/**
	 * Builds a repository-backed factory over the open client and hands it to populateRepoFactory,
	 * which saves and destroys it.
	 */
	private void uploadToRepo(DeploymentConfiguration configuration, String dbLocation, RepoClient client, List missingUris, Map uriToStreamMap) throws Throwable {	
		ApplicationArchive applicationArchive = configuration.getConfiguredApplicationArchive();

		// If the factory cannot be created, createRepoVFileFactory has already rolled back and
		// destroyed the client before the exception reaches onDeploy.
		populateRepoFactory(createRepoVFileFactory(dbLocation,client), missingUris, uriToStreamMap);
	}

	/**
	 * Deletes the files listed in missingUris from the factory, populates it with the
	 * file streams, saves it and destroys it.
	 * 
	 * @param factory
	 * @param missingUris
	 * @param uriToStreamMap
	 * @throws Exception
	 */
	private void populateRepoFactory(VFileFactory factory, List missingUris, Map uriToStreamMap) throws Exception {
		// Deletions run before writes, so a URI present in both collections ends up written.
		try {
			// Delete the files specified in the missingUris list.
			if(missingUris != null && missingUris.size() > 0) {
				for(String uri : (List<String>)missingUris) {
					if(factory.exists(uri)) {
						factory.delete(uri);
					}
				}
			}
			
			// After the writes, a public no-argument save method is found by reflection on the
			// factory's runtime class and invoked to commit. If that class has no such method,
			// NoSuchMethodException propagates and nothing is saved.
			writeStreamsToFactory(factory, uriToStreamMap);	
			
			//commit the update
			factory.getClass().getMethod("save").invoke(factory);

		} finally {
			// The factory is destroyed on every path, including failed deletes, writes or save.
			if (factory != null) {
				factory.destroy();
				factory = null;
			}
		}
	}
	
	
	/**
	 * Any exception while reading the descriptor yields false, which makes an unreadable
	 * configuration count as remote.
	 */
	protected boolean isSelectedRepoInstanceConfigLocal(DeploymentConfiguration configuration){
		boolean isLocal=false;
		
		try{
			ApplicationArchive applicationArchive = configuration.getConfiguredApplicationArchive();
			if( null!=applicationArchive ){
				com.tibco.dd.repo.RepoInstance rInstance = (com.tibco.dd.repo.RepoInstance) applicationArchive.getDeploymentDescriptorByName(
													com.tibco.dd.repo.RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
													"TIBCO BusinessWorks and Adapters Deployment Repository Instance" );
				// True only when the descriptor exists and its selected configuration is a
				// LocalRepoInstanceConfiguration.
				isLocal=null!=rInstance && rInstance.getSelectedRepoInstanceConfiguration() instanceof LocalRepoInstanceConfiguration;
			}
		}catch(Exception e){
		}
		return isLocal;
	}
	
	/**
	 * Deploy sequence: resolve the instance URL, open a client, write global variables, upload the
	 * diffed resources, commit, then store or clear the DAT/VFile data files. The stop-command
	 * properties are copied last, outside the client's try block.
	 */
	@Override
	public void onDeploy(DeploymentConfiguration configuration) throws Throwable {
		ApplicationConfiguration applicationConfiguration = configuration.getApplicationConfiguration();

		ApplicationArchive applicationArchive = null;
		// The archive may have been deleted; an IllegalArgumentException is treated like a null
		// archive, and the deployment is skipped without error.
		try {
			applicationArchive = configuration.getConfiguredApplicationArchive();
		} catch (IllegalArgumentException e) {
			// may be thrown if uploaded archive has been deleted
		}
		if (applicationArchive == null) {
			if (Logger.getLogger().isRoleActive("debugRole")) {
				Logger.getLogger().debug("debugRole", getLogCategory(), "Server side deploy plugin is ignoring application " + applicationConfiguration.getName() + " because it does not have an archive associated with it.", null);
			}
			return;
		}
		
		RepoClient client = null;
		boolean transactionCompleted = false;
		try {
			// A missing repository-instance descriptor aborts the deploy; the finally block then
			// finds no client to release.
			com.tibco.dd.repo.RepoInstance rInstance = (com.tibco.dd.repo.RepoInstance) applicationArchive.getDeploymentDescriptorByName(
					com.tibco.dd.repo.RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE, "TIBCO BusinessWorks and Adapters Deployment Repository Instance" );
			if (null == rInstance) {
				throw new OperationFailedException("Can not get repo url to create repository instance"); 
			}
			String dbLocation = null;
			// For a local instance this first location is only parsed into SessionValues to pick
			// the local-file branch; the real .dat path is built further down.
			if( rInstance.getSelectedRepoInstanceConfiguration() instanceof LocalRepoInstanceConfiguration){
				dbLocation = "/tempdats/deployment.dat";
			}else{
				dbLocation =  rInstance.getRepoURL();
				if (dbLocation == null) {
					throw new OperationFailedException("Can not get repo url to create repository instance"); 
				}
			}
			// SessionValues parses the URL into type, server, instance, user and password; the
			// branches below compare against the "localFile" type.
			SessionValues values = new SessionValues(dbLocation, true);
			
			if (null != values.type && values.type != "localFile") {
				// Remote instance names are forced to the domain name, a dash and the deployment
				// name, e.g. "DomA-App1". When that differs, the name is set on the descriptor,
				// read back, re-encoded into the URL and stored on the configuration so that
				// onDelete can find it later.
				String instanceName = configuration.getDomain().getName() + '-' + configuration.getApplicationConfiguration().getDeploymentName();
				if( null==values.instanceName || !values.instanceName.equals(instanceName) )
				{
					values.instanceName = instanceName;
					rInstance.getSelectedRepoInstanceConfiguration().setInstanceName(values.instanceName);
					values.instanceName = rInstance.getSelectedRepoInstanceConfiguration().getInstanceName(); //get the instance name again in case it got massaged
					
					// The URL is rebuilt from the updated SessionValues.
					dbLocation = values.toString();
					
					((MutableDeploymentConfiguration) configuration).setRepoInstanceURL(dbLocation);
					((MutableDeploymentConfiguration) configuration).markForStorage();
				}
			
				// The ticket is added only to the URL used for this connection, not to the one
				// stored on the configuration.
				dbLocation = getRepoUrlWithEmbeddedTicket(dbLocation);				
				client = createRepoClientOnRemoteRepoInstance( dbLocation );												
			} else {// local file version, get a dat file
				String applicationName = configuration.getApplicationConfiguration().getDeploymentName();
				// The temp file is created only to learn the temp directory and is deleted right
				// away. Backslashes become forward slashes so that the path can form a repository
				// URL.
				File tempStand = TempFileManager.createTempFile();
				String userName = tempStand.getParent().replace('\\', '/');
				tempStand.delete();
				
				String domainName = ((DeploymentConfigurationImpl)configuration).getDomain().getName();

				// Example: temp directory "/tmp", domain "D" and application "A" give
				// "/tmp/tempdats/D/A:userName=deployment".
				dbLocation =  userName + "/tempdats/" + domainName + "/" + applicationName + ":userName=deployment";
				
				try {
					// A failure here just means the instance does not exist yet; it is created
					// below.
					client = RepoFactory.newClient(dbLocation);
				} catch (RepoException e) {
				}
				// A new local instance is configured as an XML file, with the descriptor's
				// encoding when one is set and non-empty, and then opened.
				if( null == client ) {
					String encoding=null;
					
					RepoInstanceConfiguration rInstanceConfig =rInstance.getSelectedRepoInstanceConfiguration();
					if(rInstanceConfig instanceof LocalRepoInstanceConfiguration )
					{
						encoding= ((LocalRepoInstanceConfiguration)rInstanceConfig).getEncoding();
					}
					
					//Have to be a new repo instance
					InstanceInfo instanceInfo = new InstanceInfo();
					instanceInfo.put("fileType", "XML");				
					if( null!=encoding && !encoding.equals("") ) {
						instanceInfo.put("encoding", encoding );
					}
					
					new RepoConfigure(dbLocation, instanceInfo);
					client = RepoFactory.newClient(dbLocation);
				}
			} //for dat file
			
			// Whatever branch ran, a null client at this point aborts the deployment.
			if( client == null ) {
				throw new OperationFailedException("Can not connect to the specified instance " + dbLocation); 
			}			

			Deployment deployment = null;
			if (applicationConfiguration != null) {
				deployment = applicationConfiguration.getActiveDeployment();
				if (deployment != null) {
					// deal with globals before uploading streams
					setGlobalVariables(applicationArchive, client);
					
					boolean contentsChanged = false;

					// get the previous deployment's deployment configuration
					DeploymentConfiguration prevDepConfig = null;
					// Only an active deployment with a previous revision supplies a diff base;
					// without one, every resource is uploaded.
					DeploymentConfigurationRevision prevDeploymentConfigRevision = deployment.getPreviousDeploymentConfigurationRevision();
					if (prevDeploymentConfigRevision != null) {
						prevDepConfig = prevDeploymentConfigRevision.getDeploymentConfiguration();
					}
					
					Map uriToStreamMap = new HashMap();
					List missingUris = new ArrayList();
					DeploymentConfiguration tempConfig = prevDepConfig;
					// For a local datstore, don't diff against the previous deployment
					if( null == values.type || values.type == "localFile" ) {
						tempConfig = null;
					}
					// Fills missingUris and uriToStreamMap; true means there is something to
					// delete or write.
					contentsChanged = collectDeploymentResources(configuration, tempConfig, missingUris, uriToStreamMap);
					if ( contentsChanged ) {
						// Shared-archive schemas are added only for a diffed deploy with at least
						// one changed stream. A full upload already includes them.
						if (tempConfig != null && uriToStreamMap.size() > 0) {// collect shared archive streams if this is not the first deployment
							collectSharedArchiveStreams(applicationArchive, uriToStreamMap);
						}						
						if( null == values.type || values.type == "localFile" ) {
							// Local instances get null deletions, so only writes are applied.
							uploadToRepo(configuration, dbLocation, client, null, uriToStreamMap);
						} else {
							uploadToRepo(configuration, dbLocation, client, missingUris, uriToStreamMap);
						}
						contentsChanged = true;
					} 
					
					//if the upload did not commit, do it manually
					if (!contentsChanged) {
						client.commit();
					}

					
					// Write or remove the DAT and VFile application data files
					if( null == values.type || values.type == "localFile" ) {
						// The returned client is null when the DAT branch destroyed it, which
						// keeps the finally block from rolling back or destroying it again.
						client = updateApplicationDataFiles(deployment, client, dbLocation, configuration, applicationArchive, rInstance, prevDepConfig);
					} else if( null != values.type ){
						// Remote deployments keep no DAT or VFile data files on the configuration,
						// so any left over from earlier deployments are removed; the collections
						// are cleared even if a removal throws.
						try {
							((MutableDeploymentConfiguration)configuration).removeApplicationDataFile("DAT");
							((MutableDeploymentConfiguration)configuration).removeApplicationDataFile("VFile");
						} finally {
							uriToStreamMap.clear();
							missingUris.clear();
						}
					}
				} 
			}
			// Set only after all repository work succeeded; any earlier exception makes the
			// finally block roll back before destroying the client.
			transactionCompleted = true;
		} finally {
			if (client != null){
				try {
					// Rollback and destroy failures are swallowed so they cannot hide the
					// exception that is already in flight.
					if (!transactionCompleted){
						client.rollback();
					}
	
					client.destroy();
					client = null;
				} catch (RepoException re) {
					//ignored
				}
			}
		}

		// Copy stop command properties from the service bindings to the runtime configurations 
		List<ServiceContainerBinding> scbs = configuration.getServiceContainerBindings();
		// Runs after the client is released, so a failure here cannot trigger a repository
		// rollback; a null runtime configuration is skipped.
		for(ServiceContainerBinding scb : scbs) {
			ServiceContainerBindingRuntimeConfiguration runtime = scb.getServiceContainerBindingRuntimeConfiguration();
			if(runtime != null) {
				runtime.setProperty(ENGINE_EXTENDED_PROPERTY_KILL_JOBS_TIMEOUT_ON_STOP_COMMAND, scb.getProperty(ENGINE_EXTENDED_PROPERTY_KILL_JOBS_TIMEOUT_ON_STOP_COMMAND));
				runtime.setProperty(ENGINE_EXTENDED_PROPERTY_WAIT_FOR_CHECKPOINT_ON_STOP_COMMAND, scb.getProperty(ENGINE_EXTENDED_PROPERTY_WAIT_FOR_CHECKPOINT_ON_STOP_COMMAND));
			}
		}			

	}
	
	/**
	 * Packs the local instance's artifacts into the deployment configuration: a deflated copy of
	 * the .dat file as "DAT" and a zip-backed VFile image as "VFile". Each is removed when not
	 * used or when writing fails. Afterwards, a previous remote instance is deleted. Returns the
	 * client, which is null after the DAT branch ran.
	 */
	private RepoClient updateApplicationDataFiles(Deployment deployment, RepoClient client, String dbLocation, DeploymentConfiguration configuration, ApplicationArchive applicationArchive, com.tibco.dd.repo.RepoInstance rInstance, DeploymentConfiguration prevDepConfig) throws Throwable {
		if (null != client && configuration.deploymentUsesDATFile()) {
			boolean completedWrite = false;
			try {
				// close the client before reading the DAT file
				client.destroy();
				// The client is destroyed before the file is read, and it is nulled so the caller
				// does not reuse it.
				client = null;
				byte[] buf = new byte[1024];
				// The file name is the URL up to its first ':' plus ".dat". Example:
				// "/tmp/tempdats/D/A:userName=deployment" gives "/tmp/tempdats/D/A.dat". For
				// "c:/t/A:userName=x" the colon at index 1 is a drive letter, so the search
				// restarts at index 2, giving "c:/t/A.dat".
				int ofs = dbLocation.indexOf(':');
				if (ofs < 0) {
					ofs = dbLocation.length();
				} else if (ofs < 2) { // e.g. c:\temp\foo.dat
					ofs = dbLocation.indexOf(':', 2);
				}
				String fileName = dbLocation.substring(0,ofs) + ".dat";
				File f = new File(fileName);
				InputStream input = new BufferedInputStream(new FileInputStream(f));
				ByteArrayOutputStream baos = new ByteArrayOutputStream(128 * 1024);
				// The whole file is compressed into memory with zlib deflate in 1024-byte reads;
				// the recorded size is the compressed length.
				DeflaterOutputStream output = new DeflaterOutputStream(baos);
				while (true) {
					int length = input.read(buf);
					if (0 > length) {
						break;
					}
					output.write(buf, 0, length);
				}
				output.close();
				input.close();
				// completedWrite is set only after the data file is added; any earlier exception
				// makes the finally block remove a partial "DAT" entry.
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				((MutableDeploymentConfiguration)configuration).addApplicationDataFile("DAT", bais, baos.size());
				completedWrite = true;
				// The local .dat file is deleted only after its copy is stored.
				f.delete();
			} finally {
				if (!completedWrite) {
					((MutableDeploymentConfiguration)configuration).removeApplicationDataFile("DAT");
				}
			}
		} else {
			((MutableDeploymentConfiguration)configuration).removeApplicationDataFile("DAT");
		}

		// The VFile image is always built from the full archive contents, independent of any diff.
		if (configuration.deploymentUsesVFiles()) {
			boolean completedWrite = false;
			try {
				// Only the unique path of the temp file is used; the file is removed so that
				// ZipVFileFactory starts at a fresh location.
				File tmpFile = TempFileManager.createTempFile();
				String fileName = tmpFile.getPath();
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				// Order inside the zip: global variables, then vcrepo.dat, then every archive
				// resource; populateRepoFactory saves and destroys the factory at the end.
				ZipVFileFactory vFileFactory = new ZipVFileFactory(fileName);
				
				//global variables are stored here
				storeGlobalVars(vFileFactory, applicationArchive);
				
				//vcRepo.dat file is created and filled in here
				writeVcRepoDat( vFileFactory, rInstance, configuration );
				
				//all the other streams will be filled in here
				List missingUris = new ArrayList();
				Map uriToStreamMap = new HashMap();
				// A null previous configuration makes collectDeploymentResources return every URI,
				// and the result flag is not needed here.
				collectDeploymentResources(configuration, null, missingUris, uriToStreamMap);
				populateRepoFactory(vFileFactory,missingUris,uriToStreamMap);
				
				// create new input stream containing the zipped up ApplicationData.
				vFileFactory.destroy();
				
				// The temp file is deleted when the consumer closes the stream, so the
				// configuration that receives it controls the file's lifetime.
				FileInputStream unbufferedStream = new FileInputStream(tmpFile); 
				BufferedInputStream is = new BufferedInputStream(new TempFileBackedInputStream(tmpFile, unbufferedStream));
				((MutableDeploymentConfiguration)configuration).addApplicationDataFile("VFile", is, tmpFile.length());
				uriToStreamMap.clear();
				missingUris.clear();
				
				completedWrite = true;
			} finally {
				if (!completedWrite) {
					((MutableDeploymentConfiguration)configuration).removeApplicationDataFile("VFile");
					((MutableDeploymentConfiguration)configuration).removeApplicationDataFile("DAT");
				}
			}
		} else {
			((MutableDeploymentConfiguration)configuration).removeApplicationDataFile("VFile");
		}
		
		// Any failure while removing the previous instance is only logged, so the new deployment
		// still succeeds.
		if(null != prevDepConfig) {		
			try {			
				ApplicationArchive prevApplicationArchive = prevDepConfig.getConfiguredApplicationArchive();
				String prevDbLocation=null;
				if(null != prevApplicationArchive) {
					com.tibco.dd.repo.RepoInstance prevRepoInstance = (com.tibco.dd.repo.RepoInstance) prevApplicationArchive.getDeploymentDescriptorByName(
																			com.tibco.dd.repo.RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE, "TIBCO BusinessWorks and Adapters Deployment Repository Instance" );
					prevDbLocation = (null != prevRepoInstance)?prevRepoInstance.getRepoURL() :null;
				} 
				SessionValues prevValues = null;
				if(null != prevDbLocation) {
					prevValues = new SessionValues(prevDbLocation, true);
				}
				// Only a previous deployment on a remote instance is deleted. If the domain's
				// default user differs from the URL's user, that user and the clear-text
				// credential are written into the URL before the delete; an error while doing so
				// is logged and the original URL is used.
				if(null != prevValues && null != prevValues.type && prevValues.type != "localFile") {
					//use the domain's current user and credential if the user name differs
					AuthenticationContext defaultAuthContext = configuration.getDomain().getDefaultAuthenticationContext();
					if( null != defaultAuthContext ) {
						String userName = defaultAuthContext.getUserName();
						if( null != userName && !userName.equals(prevValues.userName) ) {
							try {
								prevValues.userName = userName;
								RetrievableCredential credential = defaultAuthContext.getCredential();
								prevValues.password = new String(credential.getClearText());
								prevDbLocation = prevValues.toString();
							} catch (Exception e) {
								Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
							}
						}
					}
					// delete the previous deployment's repository instance
					RepoDeleteInstance.doWork(getRepoUrlWithEmbeddedTicket(prevDbLocation), false);
				} 
			} catch (Throwable t) {
				// Logged under the error role through debug(), like the other swallowed failures
				// in this class.
				Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t), null);
			}
		} 
		
		return client;
	}
	
	/**
	 * Wraps the temp zip's stream so that closing it also deletes the backing temp file. Reads go
	 * one byte at a time to the wrapped stream, and the BufferedInputStream around it batches
	 * callers' reads.
	 */
	private class TempFileBackedInputStream extends InputStream {
		private File file;
		private InputStream stream;
		
		private TempFileBackedInputStream(File f, InputStream is) {
			if (f == null) {
				throw new IllegalArgumentException("Please specify a file");
			} else if (is == null) {
				throw new IllegalArgumentException("Please specify an InputStream");
			}
			file = f;
			stream = is;
		}
		
		@Override
		public int read() throws IOException {
			return stream.read();
		}

		/**
		 * Deletes the temp file when the consumer closes this wrapper.
		 */
		@Override
		public void close() throws IOException {
			super.close();
			file.delete();
		}
	};
	
	/**
	 * Writes a minimal repository header XML as "/vcrepo.dat" into the zip. Its commitCount is the
	 * configuration's version number, and an encoding property appears only for a local
	 * configuration with a non-empty encoding.
	 */
	private void writeVcRepoDat(ZipVFileFactory vfFactory, com.tibco.dd.repo.RepoInstance rInstance, DeploymentConfiguration configuration) {
		String encoding= null;
		RepoInstanceConfiguration rInstanceConfig =rInstance.getSelectedRepoInstanceConfiguration();
		if(rInstanceConfig instanceof LocalRepoInstanceConfiguration ) {
			encoding= ((LocalRepoInstanceConfiguration)rInstanceConfig).getEncoding();
		}
		StringBuffer buf =  new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The version number is concatenated unescaped into the attribute value.
		buf.append("<repository version=\"2\" commitCount=\"" + configuration.getVersionNumber() + "\">\n");
		buf.append("  <instanceInfo>\n");
		buf.append("    <instanceInfoProperty name=\"fileType\" value=\"VC\"/>\n");
		buf.append("    <instanceInfoProperty name=\"version\" value=\"5.3.0\"/> \n");
		buf.append("    <instanceInfoProperty name=\"rootDir\" value=\".\"/>\n");
		buf.append("    <instanceInfoProperty name=\"instanceType\" value=\"localFile\"/>\n");
		buf.append("    <instanceInfoProperty name=\"creationTime\" value=\"" + System.currentTimeMillis() +"\"/>\n");
		// Without an encoding property, a reader of this header falls back to its own default.
		if( null!=encoding && !encoding.equals("") ){
			buf.append("    <instanceInfoProperty name=\"encoding\" value=\"" + encoding +"\"/>\n");
		}
		buf.append("  </instanceInfo>\n");
		buf.append("</repository>");
		ByteArrayInputStream xmlStream = new ByteArrayInputStream(buf.toString().getBytes());
		try {
            // A creation failure is logged under the error role and not thrown, so the VFile image
            // is still stored without this header.
            VFile aDatFileStream =  vfFactory.create("/vcrepo.dat", true);
			VFile vcRepo = (VFileStream)aDatFileStream ;
			((VFileStream)vcRepo).update(xmlStream);
		} catch (ObjectRepoException e) {
			// The exception itself is dropped; only this fixed message is logged.
			Logger.getLogger().debug("errorRole", getLogCategory(), "Failed to create vcrepo.dat", null);
		}
	}
	
	/**
	 * Undeploy leaves the repository instance untouched; it is removed only by onDelete.
	 */
	@Override
	public void onUndeploy(DeploymentConfiguration configuration) throws Throwable {
	}

	/**
	 * Deletes the repository instance recorded for this configuration.
	 */
	@Override
	public void onDelete(DeploymentConfiguration configuration) throws Throwable {
		String repoUrl = null;
		// A URL stored on the configuration by onDeploy is preferred; otherwise it is looked up.
		// Without any URL nothing is deleted.
		if (configuration.isRepoInstanceURLSet()) {
			repoUrl = configuration.getRepoInstanceURL();
		} else {
			repoUrl = configuration.lookupRepoInstanceURL();
		}
		// Ticketed URLs work for remote transports only; deleteRemoteRepoInstance rejects the
		// localFile type.
		if (repoUrl != null ){
			deleteRemoteRepoInstance(getRepoUrlWithEmbeddedTicket(repoUrl));		
		}
	}
	
	/**
	 * Opens a client on a named remote instance and creates the instance if needed. When the
	 * process proxy is writable it goes through the proxy; otherwise it uses a RepoFactory,
	 * resolving the server from the URL or the first known server. The client connects as the
	 * domain's default user. If the URL names another user who cannot log in, that user is granted
	 * read access on the root. The returned client is owned by the caller.
	 */
	private RepoClient createRepoClientOnRemoteRepoInstance(String repoURL) throws RepoException, IOException, ObjectRepoException {
	
		if (null == repoURL || repoURL.length() == 0) {
			throw new OperationFailedException("Given repoURL is null or empty"); 
		}
		
		RepoFactory rf = null;
		RepoClient client = null;		
		try {
			String userName ;
			String password = "";
			// User and password from the URL are kept only for the access check at the end; the
			// password defaults to "" when absent.
			SessionValues values = new SessionValues(repoURL, true);
			userName = values.userName;
			if ( values.password != null) {
				password = values.password;
			}
			// the repo client itself is authenticated with the domain's default credentials
			String adminUserName = AdministrationDomain.instance().getDefaultAuthenticationContext().getUserName();			
			// The domain's default user and clear-text credential are written into the factory
			// properties and used for every administrative call below.
			String adminPassword = new String(AdministrationDomain.instance().getDefaultAuthenticationContext().getCredential().getClearText());
			values.props.setProperty("userName", adminUserName);
			values.props.setProperty("password", adminUserName);
			// Local-file URLs are rejected; only server-backed transports reach the factory.
			if(null != values.type && values.type == "localFile"){
				throw new OperationFailedException("Given transport for repoURL is not supported");
			}			
			rf = new RepoFactory(values.props);
			String instanceName = values.instanceName;
			String serverName = values.serverName;
			// Checked once here and reused for both instance creation and the access check of the
			// URL's user.
			boolean canReachProcessProxy = canWriteToProcessProxy(values);
			if (null == instanceName || instanceName.length() == 0) {
				throw new OperationFailedException("Given repoURL does not have instance name"); 
			}
			InstanceInfo instance;
			// Through the proxy, the named instance is fetched or created in a single call, so no
			// server lookup happens.
			if (canReachProcessProxy) {
				instance = MemoryClientBridgeFactory.getProcessProxy().getOrCreateServerInstance(values.instanceName, adminUserName, adminPassword);				
			} else {				
				// read the RV notifier settings from the domain's entity store file
				if(values.isHttp){					
					// For HTTP URLs, the RV notifier settings are read from the domain's entity
					// store properties. The factory is then rebuilt with those RV settings and
					// without the HTTP transport keys.
					Properties prop = new Properties();
					prop.load(new FileInputStream(new File(SystemEnvironment.getDomainHome() + "/" +
							AdministrationDomain.getDefaultRelativeEntityStorePath())));
					String httpPort = prop.getProperty("notifier.rv.daemon");			
					String httpHost= prop.getProperty("notifier.rv.service");	
					String httpNetwork= prop.getProperty("notifier.rv.network");	
					if( null!=rf ) {
						rf.destroy(); 
						rf = null;
					}
					if( null!=httpHost ) 
						values.props.setProperty("repoFactory.rvService",httpHost);		
					if( null!=httpPort ) 				
						values.props.setProperty("repoFactory.rvDaemon",httpPort);
					if( null!=httpNetwork ) 				
						values.props.setProperty("repoFactory.rvNetwork",httpNetwork);
					values.props.setProperty("repoFactory.rvEmbeddedTicket",getEmbeddedTicket());
					values.props.remove("repoFactory.transport");
					values.props.remove("repoFactory.httpHost");
					values.props.remove("repoFactory.httpUrl");
					// The earlier factory was destroyed above, so this replacement is the one
					// released in the finally block.
					rf = new RepoFactory(values.props);				
				}
				ServerInfo serverInfo = null;
				// A server name may be omitted only when the transport is not RV (RV is the
				// default when the property is absent); then the first known server is used.
				if (null == serverName || serverName.length() == 0) {
					if (null == values.props || values.props.getProperty("repoFactory.transport", "RV").equals("RV")) {
						throw new OperationFailedException("Given repoURL does not have server name"); 
					}
					ServerInfo[] nodes = rf.getKnownServers();
					if (null == nodes || nodes.length == 0) {
						throw new OperationFailedException("Can not find server to connect");
					}
					serverInfo = nodes[0];	
				} else {
					serverInfo = rf.getServerByName(serverName);							
				}
				if( null == serverInfo ) {
					throw new OperationFailedException("Can not find server to connect"); 
				}			
				boolean isSecure=false;
				//find out if it is security enabled
				String isSecurityEnabled = serverInfo.getProperty("isSecurityEnabled", "false");
				// Only the exact text "true" in any letter case turns security on; a missing
				// property counts as "false".
				if ("true".equalsIgnoreCase(isSecurityEnabled)) {
					isSecure=true;
				}
				// Authentication and creation are attempted only when the instance is not found.
				instance = rf.getInstanceByName(instanceName, "remoteRV");
				if (instance == null) {
					//do authentication here
					if (isSecure){
						rf.authentication(serverInfo, adminUserName, adminPassword);
					}
					//create the instance
					if (null == instance) {
						InstanceInfo instanceInfo = new InstanceInfo();
						instanceInfo.setProperty("instanceName", instanceName);
						try {
							// A creation failure is logged, not thrown; the lookup below decides
							// whether the instance now exists.
							rf.createNewInstance(serverInfo, instanceInfo,null);//no special properties
						} catch (RepoException e) {
							//failures are ignored here; the lookup below checks the result
							if (Logger.getLogger().isRoleActive("errorRole")) {
								Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
							}
						}
						// Still null here means creation failed, which is reported below as
						// OperationFailedException.
						instance = rf.getInstanceByName(instanceName, "remoteRV");
					}
				} 
				if (null == instance) {
					throw new OperationFailedException("Can not create the instance " + instanceName);
				}
				// An instance with the same name on a different server is rejected rather than
				// reused.
				if (null != serverName && serverName.length() > 0) {
					//check that the instance belongs to the given server
					String sName = instance.getTrimmedProperty("serverName");
					if (!serverName.equals(sName)) {
						throw new OperationFailedException("Can not create the instance " + instanceName + " on the domain " + serverName +
								". Other domain " + sName + " already has same named instance running. You may want to try other instance name.");
					}
				}

				if (null == adminUserName) {
					adminUserName="unknown";
				}				
			}
			
			// The client always uses the administrative identity; the URL's user is only tested
			// below.
			client = rf.newClient(adminUserName, adminPassword, instance, 3);
			if (null == client) {
				throw new OperationFailedException("Can not create client on the repo instance " + instanceName); 
			}
			// The check runs only when the URL names a user other than the administrator.
			if (userName != null && !userName.equals(adminUserName) ) {
				RepoClient tclient = null;
				boolean isPrivateInstance = true;
				if (canReachProcessProxy) {
						AuthenticationStatement statement = null;
					try {
						// Through the proxy, an unknown user or wrong password raises
						// RepoSecurityException with a clearer message. A statement that the
						// client then refuses leaves the instance marked private.
						statement = MemoryClientBridgeFactory.getProcessProxy().getAuthStatement(userName, password);
					} catch (RepoSecurityException e) {
						// The user specified does not exist. 
						// Let's give a more meaningful error message. 
						throw new RepoSecurityException("Can not authenticate user " + userName + " with the given password. " +
								"Please make sure the specified user account exists : " + e.getMessage());
					}
					// The test client is destroyed in the finally block; its only purpose is to
					// decide isPrivateInstance.
					tclient = rf.newClient(userName, password, instance, 1);
					((MemoryRemoteClient)tclient).setUserAuth(true);
					try {
						tclient.setAuthStatement(statement, password);
						isPrivateInstance = false;				
					} catch (RepoException e) {
						// A failed login leaves isPrivateInstance true so that read access is
						// granted below.
						tclient = null;
					} finally {
						if (tclient != null) {
							isPrivateInstance = false;					
							tclient.destroy();
							tclient = null;
						}
					}
				} else {		
					try {
						tclient = rf.newClient(userName, password, instance, 1);
					} catch (RepoException e) {
						tclient=null;
					} finally {
						if (tclient != null) {
							isPrivateInstance = false;
							tclient.destroy();
							tclient = null;
						}
					}
				}
				// Adds the user to the root's "|Read" ACL, creating the list when there is none,
				// and commits through the administrative client.
				if (isPrivateInstance) {
					// grant the user read access to the root
					GlobalName rootd = new GlobalName("/");
					com.tibco.infra.repository.PermissionInfo pinfo = client.getAcl(rootd, "|Read");
					if (pinfo != null) {
						boolean found = false;
						Vector vec = pinfo.getACL();
						if (vec == null) {
							vec = new Vector(1);
						}
						// Matching is case-insensitive. Example: ACL ["Admin"] and user "bob"
						// becomes ["Admin","bob"], while user "admin" leaves it unchanged.
						for (int i=0; i < vec.size(); i++) {
							Object obj = vec.elementAt(i);
							if (obj != null && userName.equalsIgnoreCase(obj.toString())) {
								found = true;
								break;
							}
						}
						if (!found) {
							vec.addElement(userName);
							com.tibco.infra.repository.PermissionInfo newpinfo = new com.tibco.infra.repository.PermissionInfo("|Read", vec);
							client.setAcl(rootd, new PermissionInfo[]{newpinfo});
						}
					} else {
						// Without any existing "|Read" entry, a new one holding only this user is
						// written.
						Vector vec = new Vector(1);
						vec.addElement(userName);

						com.tibco.infra.repository.PermissionInfo newpinfo = new com.tibco.infra.repository.PermissionInfo("|Read", vec);
						client.setAcl(rootd, new PermissionInfo[]{newpinfo});
					}
					client.commit();
				}
			}
		} finally {
			// The factory is released on every path, but the returned client stays open for the
			// caller.
			if( null != rf ) {
				rf.destroy();
				rf = null;
			}
		}

		return client;
	}
	
	/**
	 * Deletes a remote instance through the process proxy when it is writable, otherwise through a
	 * RepoFactory. Server resolution and security checks follow the same rules as client creation.
	 * An instance that is not found is treated as already deleted, while one that still exists
	 * after deletion raises OperationFailedException.
	 */
	private void deleteRemoteRepoInstance(String repoURL) throws RepoException, IOException, ObjectRepoException {
		if (null == repoURL || repoURL.length() == 0) {
			throw new OperationFailedException("Given repoURL is null or empty"); 
		}
		
		RepoFactory rf = null;
		try {
			SessionValues values = new SessionValues(repoURL, true);
			String password = "";		
			String userName = AdministrationDomain.instance().getDefaultAuthenticationContext().getUserName();
			password = new String(AdministrationDomain.instance().getDefaultAuthenticationContext().getCredential().getClearText());
			
			values.props.setProperty("userName", userName);
			values.props.setProperty("password", userName);
			if(null != values.type && values.type == "localFile"){
				throw new OperationFailedException("Given transport for repoURL is not supported");
			}
			
			String instanceName = values.instanceName;
			String serverName = values.serverName;
			if (null == instanceName || instanceName.length() == 0) {
				throw new OperationFailedException("Given repoURL does not have instance name"); 
			}
			// The proxy deletes only an instance it reports as existing, then checks again to
			// confirm.
			if (canWriteToProcessProxy(values)) {
				MemoryClientBridge mbridge = MemoryClientBridgeFactory.getProcessProxy();
				if (mbridge.getInstanceInfo(values.instanceName) != null) {
					mbridge.deleteInstance(values.instanceName, userName, password);
				}
				if (mbridge.getInstanceInfo(values.instanceName) != null) {
					throw new OperationFailedException("can not delete repository instance " + instanceName);
				}
			} else {	
				rf = new RepoFactory(values.props);
				ServerInfo serverInfo = null;
				// As in client creation, an empty server name is allowed only for non-RV
				// transports, and then the first known server is used.
				if (null == serverName || serverName.length() == 0) {
					if (null == values.props || values.props.getProperty("repoFactory.transport", "RV").equals("RV")) {
						throw new OperationFailedException("Given repoURL does not have server name"); 
					}
					ServerInfo[] nodes = rf.getKnownServers();
					if (null == nodes || nodes.length == 0) {
						throw new OperationFailedException("Can not find server to connect");
					}
					serverInfo = nodes[0];	
				} else {		
					serverInfo = rf.getServerByName(serverName);							
				}
				if( null == serverInfo ) {
					throw new OperationFailedException("Can not find server to connect"); 
				}			
				boolean isSecure=false;
				//find out if it is security enabled
				String isSecurityEnabled = serverInfo.getProperty("isSecurityEnabled", "false");
				if ("true".equalsIgnoreCase(isSecurityEnabled)) {
					isSecure=true;
				}
				// A missing instance skips authentication and deletion without error.
				InstanceInfo instance = rf.getInstanceByName(instanceName, "remoteRV");
				if (instance != null) {
					if (isSecure){
						rf.authentication(serverInfo, userName, password);
					}
					rf.deleteInstance(serverInfo, instance);
					// Re-reads the instance to confirm the delete took effect.
					instance = rf.getInstanceByName(instanceName, "remoteRV");
					if (instance != null) {
						throw new OperationFailedException("can not delete repository instance " + instanceName);
					}
				}
			}
		} finally {
			if( null != rf ) {
				rf.destroy();
			}
		}
		
		return;
	}
	
	/**
	 * Writes each stream to its URI, creating files as needed, and closes each stream after
	 * copying it.
	 */
	private void writeStreamsToFactory(VFileFactory factory, Map uriToStreamMap) throws Exception {
		Set keys = uriToStreamMap.keySet();
		Iterator itr = keys.iterator();
		while (itr.hasNext()) {
			String uri = (String) itr.next();
			InputStream is = (InputStream) uriToStreamMap.get(uri);
			// Relative URIs get a leading slash, e.g. "Processes/a.process" becomes
			// "/Processes/a.process"; null and absolute URIs are kept as they are.
			if (uri == null || uri.startsWith("/") ) {
            } else {
            	 // VFile paths are absolute
				uri = "/" + uri;
            }
			// An existing entry is refreshed and then overwritten. An entry that exists as a
			// directory raises IllegalArgumentException, because a stream cannot replace it.
			VFile vF = factory.get(uri);
			if (vF == null) {
				vF =(VFileStream) factory.create(uri, true);
			}
			if (vF instanceof VFileStream) {
				vF.refresh();//make sure it is the up-to-date version
				((VFileStream)vF).update(is);
		
			} else {
				throw new IllegalArgumentException("Uploaded archive is illegal. Resource " + uri + " is a file in the service archive and a directory in the shared archive");
			}
			// Closed only after a successful update, so an exception leaves this stream and all
			// the ones not yet reached open.
			if (is != null) is.close();
		}
		
	}	
	
	/**
	 * Ticket text that getRepoUrlWithEmbeddedTicket appends and that HTTP-to-RV factory setup
	 * copies into its properties.
	 */
	private static String getEmbeddedTicket() {
		return "EMBEDDED-TICKET-PLACEHOLDER";
	}
	/**
	 * Every log message in this class uses the short class name as its category.
	 */
	private String getLogCategory() {
		return Strings.shortClassName(BwServerDeploymentPlugIn.class);
	}


	
	/**
	 * True only when a process proxy exists, is not a slave server and its global state is
	 * writable; the argument is not consulted.
	 */
	private boolean canWriteToProcessProxy(SessionValues values) {
		MemoryClientBridge mbridge = MemoryClientBridgeFactory.getProcessProxy();
		return mbridge != null && !mbridge.isSlaveServer() && !mbridge.isGlobalStateReadOnly();
	}
}
