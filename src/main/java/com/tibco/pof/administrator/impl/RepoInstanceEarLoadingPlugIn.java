/*
 * Completes the repository-instance deployment descriptor inside an application archive while it
 * loads, so that the deployed application knows how to reach the administration repository. onLoad
 * reads the entity-store properties to decide whether the domain is anchored on the server, which
 * is the case when no EMS notifier transport is configured. If it is anchored, onLoad loads the
 * administrator configuration and checks the archive's message encoding against it. Otherwise it
 * takes the encoding from the archive's MessageEncoding global variable. It then builds local,
 * http, https and rv configurations, preferring clones from the currently deployed archive,
 * selects one, and writes deployment, domain and Hawk values into variables.
 */
package com.tibco.pof.administrator.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.helpers.NVPair;
import com.tibco.archive.helpers.NameValuePair;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.dd.repo.HttpRepoInstanceConfiguration;
import com.tibco.dd.repo.HttpsRepoInstanceConfiguration;
import com.tibco.dd.repo.LocalRepoInstanceConfiguration;
import com.tibco.dd.repo.RepoInstance;
import com.tibco.dd.repo.RepoInstanceConfiguration;
import com.tibco.dd.repo.RvRepoInstanceConfiguration;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.EarLoadingPlugIn;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.AbstractChildEntity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Strings;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * @invisible
 */
public class RepoInstanceEarLoadingPlugIn implements EarLoadingPlugIn {
	
	/**
	 * Changes the archive's descriptors in place. If the archive has no repository-instance
	 * descriptor, or that descriptor already holds configurations, nothing is built, so loading an
	 * archive that was already filled leaves it unchanged.
	 */
	@Override
	public void onLoad(ApplicationArchive ear, ApplicationConfiguration configuration) throws Throwable {
		
		// Stays null on a first deployment. When a deployment is active, its configured archive
		// supplies the previously deployed descriptor, whose configurations are reused so that an
		// update keeps the earlier settings.
		ApplicationArchive deployedRuntimear = null;
		RepoInstance deployedDD = null;
		if(configuration.getActiveDeploymentConfiguration()!= null){
			deployedRuntimear = configuration.getActiveDeploymentConfiguration().getConfiguredApplicationArchive();
		}
		if(deployedRuntimear != null){ 
			//this is update scenario
			deployedDD = (RepoInstance)deployedRuntimear.getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE, "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
		}

		String repoInstanceName = configuration.getRepoInstanceName();
		// Starts empty so the non-anchored path has something to add repo.encoding to. On the
		// anchored path it is replaced by the administrator configuration.
		Properties properties = new Properties();

		// The Domain store property becomes the server name in every http, https and rv
		// configuration built below.
		String server = EntityStoreManager.getEntityStoreProperties(AdministrationDomain.getDefaultRelativeEntityStorePath()).getProperty("Domain");
		// Anchored means the notifier.ems.transport property is absent.
		boolean anchorOnServer = EntityStoreManager.getEntityStoreProperties(AdministrationDomain.getDefaultRelativeEntityStorePath()).getProperty("notifier.ems.transport") == null;
		if (anchorOnServer) {
			try {
				// If this throws, the error is logged at debug level and properties keeps the
				// empty instance, so the encoding check below is skipped because its size is 0.
				properties = ((AdminDomain) configuration.getDomain()).getAdministratorConfiguration();
			} catch (Exception e) {
				Logger.getLogger().debug("errorRole", "RepoInstanceEarLoadingPlugin", Logger.getExceptionStackTrace(e), null);
			}
			
			// A mismatch makes checkRepoEncoding throw, which aborts the load before the
			// descriptor is touched.
			if(properties!=null && properties.size()>0) //if there are properties that is set.
				checkRepoEncoding(ear, properties, configuration.getDomain().getDefaultAuthenticationContext().getLocale());
		}
		else {
			// When not anchored, repo.encoding is the only property and may stay unset. It later
			// feeds the local configuration's encoding.
			String encoding = null;
			NameValuePairs globals = (NameValuePairs)ear.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,"Global Variables");
			if (globals != null) {
				NVPair encodingVar = globals.getNameValuePair("MessageEncoding");
				if (encodingVar != null) {
					encoding = encodingVar.getValue();
				}
			}
			if(encoding!=null)
				properties.setProperty("repo.encoding", encoding);
		}

		// RepoInstance update to deploy.
		RepoInstance ri_update_dd = (RepoInstance)ear.getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,"TIBCO BusinessWorks and Adapters Deployment Repository Instance");

		RvRepoInstanceConfiguration rvConf = null;
		
		// Configurations are generated only for an existing descriptor that is still empty.
		if( ri_update_dd != null && ri_update_dd.getAvailableConfigurations().size()==0){
			
			// properties can be null only on the anchored path, when the administrator
			// configuration call returned null, because the non-anchored path always holds a fresh
			// instance.
			if(properties==null){
				if(deployedDD != null && deployedDD.getAvailableConfigurations().size() > 0 ){
					List<?> configs = deployedDD.getAvailableConfigurations();
					for (Iterator<?> iter = configs.iterator(); iter.hasNext();) {
						RepoInstanceConfiguration asConfig = (RepoInstanceConfiguration) iter.next();
						// Each deployed configuration is cloned into the new descriptor. The clone
						// whose name matches the deployed selection is selected, so deployed
						// [local, rv] with rv selected yields clones [local, rv] with the rv clone
						// selected.
						RepoInstanceConfiguration asConfigClone =(RepoInstanceConfiguration) asConfig.cloneConfig();					
						ri_update_dd.addAvailableConfiguration(asConfigClone);						
						if(deployedDD.getSelectedRepoInstanceConfiguration() != null && 
							asConfig.getName().equals(deployedDD.getSelectedRepoInstanceConfiguration().getName())){
							ri_update_dd.setSelectedRepoInstanceConfiguration(asConfigClone);	
						}
					}
				}
				else{
					// Without a previous deployment, defaults are built from the domain's default
					// authentication context, and its clear-text password goes to the http and rv
					// configurations.
					AuthenticationContext ctx = configuration.getDomain().getDefaultAuthenticationContext();
					final String userName = ctx.getUserName();
					final char[] password = ctx.getCredential().getClearText();

					LocalRepoInstanceConfiguration localConfig = new LocalRepoInstanceConfiguration();
					localConfig.setName("local");
					localConfig.setDescription("local repo url");
					ri_update_dd.addAvailableConfiguration(localConfig);
					// http and rv are added only when anchored. Outside that case, local is the
					// only configuration.
					if (anchorOnServer) {
						HttpRepoInstanceConfiguration httpConfig = new HttpRepoInstanceConfiguration();
						httpConfig.setName("http");
						httpConfig.setDescription("http repo url");
						httpConfig.setServerName(server);
						httpConfig.setUserName(userName);
						httpConfig.setPassword(password);
						ri_update_dd.addAvailableConfiguration(httpConfig);	
						Properties storeProperties = EntityStoreManager.getEntityStoreProperties(AdministrationDomain.getDefaultRelativeEntityStorePath());
						rvConf = new RvRepoInstanceConfiguration();
						rvConf.setName("rv");
						rvConf.setServerName(server);
						// Notifier properties that are missing become empty strings rather than
						// null.
						rvConf.setService(storeProperties.getProperty("notifier.rv.service", ""));
						rvConf.setNetwork(storeProperties.getProperty("notifier.rv.network", ""));
						rvConf.setDaemon(storeProperties.getProperty("notifier.rv.daemon", ""));
						rvConf.setDescription("rv repo url");
						rvConf.setUserName(userName);
						rvConf.setPassword(password);
						ri_update_dd.addAvailableConfiguration(rvConf);
					}
					// In this default branch local is selected even when http and rv were added.
					ri_update_dd.setSelectedRepoInstanceConfiguration(localConfig);	
				}
			} else {
					
				// These stay null unless set below. A null user name or password means the
				// matching setter is not called on the new configurations.
				char[] password = null;			
				String userName = null;
				boolean isSecurityEnabled = false;
				String defaultPassword = null;
				
				if (anchorOnServer) {	
					// Security counts as enabled only for the exact value "true". It then uses the
					// context's user and password. Otherwise no user name is set, and the password
					// comes from the trimmed repo.serverPassword, if present.
					if( properties.getProperty("repo.isSecurityEnabled")!=null && properties.getProperty("repo.isSecurityEnabled").equals("true")) 
					{
						isSecurityEnabled = true;
						AuthenticationContext ctx = configuration.getDomain().getDefaultAuthenticationContext();
						userName = ctx.getUserName();
						password = ctx.getCredential().getClearText();
					
					} 
					else{
						//use the configured server password instead
						if( properties.getProperty("repo.serverPassword")!=null ) password  = properties.getProperty("repo.serverPassword").trim().toCharArray();
					}
						
					// An http configuration exists only when repo.httpUrl is set. A deployed
					// configuration named http is cloned in its place, and the newly built one is
					// then dropped.
					if( properties.getProperty("repo.httpUrl") !=null ){ //not null value to http
							HttpRepoInstanceConfiguration httpConfig = new HttpRepoInstanceConfiguration();
							httpConfig.setName("http");
							httpConfig.setDescription("http repo url");
							httpConfig.setServerName(server);
							httpConfig.setInstanceName(repoInstanceName);
							if( userName!=null ) httpConfig.setUserName(userName.trim());
							if( password!=null  ) httpConfig.setPassword(password);
							httpConfig.setHttpURL(properties.getProperty("repo.httpUrl"));
							httpConfig.setIsSecurityOn(isSecurityEnabled);							
							
							if( deployedDD != null && deployedDD.getConfigurationByName("http")!=null )
								ri_update_dd.addAvailableConfiguration( (RepoInstanceConfiguration)deployedDD.getConfigurationByName("http").cloneConfig() );								
							else
								ri_update_dd.addAvailableConfiguration(httpConfig);								
					}
	
					// Same rule as http, keyed on repo.httpsUrl and the deployed configuration
					// named https.
					if( properties.getProperty("repo.httpsUrl") !=null ){ //not null value to https
							HttpsRepoInstanceConfiguration httpsConfig = new HttpsRepoInstanceConfiguration();
							httpsConfig.setName("https");
							httpsConfig.setDescription("https repo url");
							httpsConfig.setServerName(server);
							httpsConfig.setInstanceName(repoInstanceName);
							if( userName!=null ) httpsConfig.setUserName(userName.trim());
							if( password!=null ) httpsConfig.setPassword(password);
							httpsConfig.setHttpURL(properties.getProperty("repo.httpsUrl"));
							httpsConfig.setIsSecurityOn(isSecurityEnabled);
							
							if( deployedDD != null && deployedDD.getConfigurationByName("https")!=null ) 
								ri_update_dd.addAvailableConfiguration( (RepoInstanceConfiguration)deployedDD.getConfigurationByName("https").cloneConfig() );
							else
								ri_update_dd.addAvailableConfiguration(httpsConfig);
					}
											
					// On the anchored path rv is always built. Daemon, network and service are
					// set, trimmed, only when their properties exist, and this object is kept for
					// the default selection below.
					rvConf = new RvRepoInstanceConfiguration();
					rvConf.setName("rv");
					rvConf.setDescription("rv repo url");
					rvConf.setServerName(server);
					rvConf.setInstanceName(repoInstanceName);
					if( userName!=null ) rvConf.setUserName(userName.trim());
					if( password!=null ) rvConf.setPassword(password);
					if( properties.getProperty("repo.rvDaemon")!=null ) rvConf.setDaemon(properties.getProperty("repo.rvDaemon").trim());
					if( properties.getProperty("repo.rvNetwork")!=null ) rvConf.setNetwork(properties.getProperty("repo.rvNetwork").trim());
					if( properties.getProperty("repo.rvService")!=null) rvConf.setService(properties.getProperty("repo.rvService").trim());
					rvConf.setIsSecurityOn(isSecurityEnabled);
					
					// A deployed configuration named rv wins over the new one, as with http and
					// https.
					if( deployedDD != null && deployedDD.getConfigurationByName("rv")!=null )
						ri_update_dd.addAvailableConfiguration((RepoInstanceConfiguration)deployedDD.getConfigurationByName("rv").cloneConfig() );
					else
						ri_update_dd.addAvailableConfiguration(rvConf);
						
					//selected config
					if( deployedDD != null && deployedDD.getSelectedRepoInstanceConfiguration()!=null)
						ri_update_dd.setSelectedRepoInstanceConfiguration((RepoInstanceConfiguration)ri_update_dd.getConfigurationByName(deployedDD.getSelectedRepoInstanceConfiguration().getName()));
					
				}
				
				//Also add local repository
				
				LocalRepoInstanceConfiguration localConfig = new LocalRepoInstanceConfiguration();
				localConfig.setName("local");
				localConfig.setDescription("local repo url");
				// Falls back to ISO8859-1 when repo.encoding is absent. On the non-anchored path
				// this value is the archive's MessageEncoding.
				localConfig.setEncoding(properties.getProperty("repo.encoding", "ISO8859-1").trim());
				// if local config found in deployed runtime add it, else add new config
				if(deployedDD!=null && deployedDD.getConfigurationByName("local")!=null)
					ri_update_dd.addAvailableConfiguration((RepoInstanceConfiguration)deployedDD.getConfigurationByName("local").cloneConfig());
				else
					ri_update_dd.addAvailableConfiguration(localConfig);
												
				//check if selected is available yet
	
				if(ri_update_dd.getSelectedRepoInstanceConfiguration()==null){
	
					// LocalAppData is true only when the administrator model property parses as
					// "true", ignoring case. Any failure to read it leaves false, which defaults
					// the selection to rv when anchored.
					AdministratorModel model = ConsoleFactory.getAdministratorModel(AdministrationDomain.instance());
					boolean localAppData = false;
					try{ 
						localAppData =  Boolean.valueOf(((AbstractChildEntity) model).getProperty("LocalAppData")).booleanValue();
					}
					catch(Throwable th){
						//ignore errors in getting value
					}
	
					// localConfig and rvConf are the newly built objects, even when a deployed clone
					// was the one added instead. rvConf is null when not anchored, but that path
					// selects local.
					if(localAppData ||(! anchorOnServer)){//use local repo instance.
						ri_update_dd.setSelectedRepoInstanceConfiguration(localConfig);	
					}
					else{//default to rv
						ri_update_dd.setSelectedRepoInstanceConfiguration(rvConf);	
					}
				}
				//... Global Variables Deployed at runtime
				try{
					// Failures while editing variables are logged at debug level and do not stop
					// the load.
					final NameValuePairs nvpairs = (NameValuePairs) ear.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,"Global Variables");
					if (nvpairs != null) {					

						// Disable configure at deployment.
						// Set value to the deployment name.
						NVPair nvdep = nvpairs.getNameValuePair("Deployment");
						// The instanceof check guards the cast, since only NameValuePair offers
						// the setters. Locking the Deployment and Domain values keeps them from
						// being changed at deployment time.
						if (nvdep!= null && nvdep instanceof NameValuePair) {
							((NameValuePair) nvdep).setValue(configuration.getDeploymentName());
							((NameValuePair) nvdep).setDisableConfigureAtDeployment(true);
						}
						// Set value for domain name.
						NVPair nvdomain= nvpairs.getNameValuePair("Domain");
						if (nvdomain != null && nvdomain instanceof NameValuePair) {
							((NameValuePair) nvdomain).setValue(configuration.getDomain().getName());
							((NameValuePair) nvdomain).setDisableConfigureAtDeployment(true);
						}

						// Hawk globals are touched only when repo.hawkDaemon is set. Network and
						// service are each copied only when their own property exists; for
						// example, daemon and service set without a network leaves TIBHawkNetwork
						// unchanged.
						if (properties.getProperty("repo.hawkDaemon")!=null) {
							Object property = null;
							final NVPair nvDaemon = nvpairs.getNameValuePair("TIBHawkDaemon");
							if (nvDaemon != null && nvDaemon instanceof NameValuePair && (property = properties.get("repo.hawkDaemon")) != null) {
								((NameValuePair) nvDaemon).setValue((String) property);
							}
							final NVPair nvNetwork = nvpairs.getNameValuePair("TIBHawkNetwork");
							if (nvNetwork != null && nvNetwork instanceof NameValuePair && (property = properties.get("repo.hawkNetwork")) != null) {
								((NameValuePair) nvNetwork).setValue((String) property);
							}
							final NVPair nvService = nvpairs.getNameValuePair("TIBHawkService");
							if (nvService != null && nvService instanceof NameValuePair && (property = properties.get("repo.hawkService")) != null) {
								((NameValuePair) nvService).setValue((String) property);
							}
						}
					}					
				}
				catch(Exception e){
					// ignore errors in setting variables.
					Logger.getLogger().debug("errorRole", "RepoInstanceEarLoadingPlugin", Logger.getExceptionStackTrace(e), null);
				}
				
				// ... RuntimePlugin Variables Deployed at runtime
				try{
					// Each service archive's Runtime Variables get the same Hawk values. Unlike
					// the globals, each value is applied on its own property, without first
					// requiring repo.hawkDaemon.
					final List<?> sarchives = ear.getServiceArchives();
					if (properties != null && sarchives != null) {
						NameValuePairs nvpairs;
						for (Iterator<?> itr = sarchives.iterator(); itr.hasNext();) {
							final ServiceArchive sarchive = (ServiceArchive) itr.next();
							nvpairs = (NameValuePairs)sarchive.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,"Runtime Variables");
							if (nvpairs != null) {
								Object property = null;
								final NVPair nvDaemon = nvpairs.getNameValuePair("TIBHawkDaemon");
								if (nvDaemon != null && nvDaemon instanceof NameValuePair && (property = properties.get("repo.hawkDaemon")) != null) {
									((NameValuePair) nvDaemon).setValue((String) property);
								}
								final NVPair nvNetwork = nvpairs.getNameValuePair("TIBHawkNetwork");
								if (nvNetwork != null && nvNetwork instanceof NameValuePair && (property = properties.get("repo.hawkNetwork")) != null) {
									((NameValuePair) nvNetwork).setValue((String) property);
								}
								final NVPair nvService = nvpairs.getNameValuePair("TIBHawkService");
								if (nvService != null && nvService instanceof NameValuePair && (property = properties.get("repo.hawkService")) != null) {
									((NameValuePair) nvService).setValue((String) property);
								}
							}
						}
					}
				}
				catch(Exception e){
					// ignore errors in setting variables.
					Logger.getLogger().debug("errorRole", "RepoInstanceEarLoadingPlugin", Logger.getExceptionStackTrace(e), null);
				}
			}
		}
	}	
	
	/**
	 * Get the <code>Method</code> of the class and its superclass by the method name and the parameter types.
	 * @param _cls The class to retrieve the <code>Method</code> from.
	 * @param _methodName The method name used to retrieve the <code>Method</code>.
	 * @param _ps An array of <code>Class</code>. It is the argument types of the method.
	 * @return Method with given method name and argument types.
	 */
	public static Method getDeclaredMethod(final Class _cls, final String _methodName, final Class[] _ps) throws NoSuchMethodException {
		// Walks from _cls up through its superclasses, stopping before Object. It returns the
		// first declared method with a matching name and parameter types, of any visibility, after
		// making it accessible. A method declared only in a parent class is found on the second
		// pass.
		NoSuchMethodException first = null;
		Class cur = _cls;
		while(cur!=null && cur != Object.class){
			try{
				final Method m = cur.getDeclaredMethod(_methodName, _ps);
				if(!(m.isAccessible()))
					m.setAccessible(true);//XXX Security exception can be generated here.
				return m;
			}catch(NoSuchMethodException e){
				if(first == null)
					first = e;
				cur = cur.getSuperclass();
			}
		}
		// The exception rethrown is the one raised for _cls itself, not the one from the last
		// superclass tried.
		throw first;
	}
		
	/**
	 * Checks that the message encoding of the ear matches the Administrator
	 * repository encoding.
	 * 
	 * @param ear the ear archive we are about to install
	 * @param properties the Administrator configuration properties
	 * @param locale the locale for exception formatting
	 * @throws EntityInvalidSyntaxException
	 */
	private void checkRepoEncoding(ApplicationArchive ear, Properties properties, Locale locale) throws EntityInvalidSyntaxException {
		// The repository encoding is mandatory here, and its absence is reported as an
		// IllegalArgumentException.
		String encoding = null;
		if (properties!=null) encoding = properties.getProperty("repo.encoding");
		 if (encoding==null)
			 throw new IllegalArgumentException("Failed to find Administrator repository encoding.");
		
		// The archive encoding falls back to ISO8859-1 when there are no globals, no
		// MessageEncoding variable, or a null value.
		String earEncoding = "ISO8859-1";
		NameValuePairs globals = (NameValuePairs)ear.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,"Global Variables");
		if (globals != null) {
				NVPair encodingVar = globals.getNameValuePair("MessageEncoding");
				if (encodingVar != null) {
					earEncoding = encodingVar.getValue();
				}
		}
		if (earEncoding==null)
			earEncoding="ISO8859-1";
			
			// The error arguments are the archive encoding, the repository encoding, and the
			// archive encoding again, in that order.
			if (!encodingsMatch(earEncoding, encoding))
				throw new EntityInvalidSyntaxException(locale, "POF-12099", new Object[]{earEncoding,encoding,earEncoding});
			
		}
	
	/**
	 * @param earEncoding the ear encoding
	 * @param repoEncoding the repository encoding
	 * @return true if the two values are the same, or the repository uses utf8 and the ear an iso8859 encoding
	 */
	private boolean encodingsMatch(String earEncoding, String repoEncoding) {
		
		// Both names lose hyphens and underscores and are lower-cased before comparing, so
		// "ISO-8859-1" and "iso8859_1" both become "iso88591" and match.
		earEncoding = Strings.replaceAll( Strings.replaceAll(earEncoding,"-",""),"_","").toLowerCase();
        repoEncoding = Strings.replaceAll( Strings.replaceAll(repoEncoding,"-",""),"_","").toLowerCase();
		
        if (repoEncoding.equals(earEncoding))
			return true;
				
		// A UTF-8 repository accepts any ISO 8859 archive, for example repo "UTF-8" with ear
		// "ISO8859-15". The reverse case, a UTF-8 archive against an ISO repository, fails.
		if ((repoEncoding.equals("utf8")&&earEncoding.startsWith("iso8859")))
				return true;
		
		return false;
	}
}
