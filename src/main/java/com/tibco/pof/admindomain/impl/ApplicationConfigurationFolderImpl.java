/*
 * Models a folder in a tree of folders that holds application configurations, and takes part in
 * authorization as a node with parents and children. New configurations are created through the
 * domain, attached to the folder, and given an active deployment configuration. Full names are
 * built recursively from the root down, with each element escaped. When the folder is stored, it
 * checks its siblings for duplicates. Removal is refused while any configuration beneath the
 * folder is deployed, and marking for deletion cascades to its contents before the folder detaches
 * from its parent.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableApplicationConfigurationFolder;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.impl.AbstractFolder;
import com.tibco.pof.template.escape.EscapeHandler;
import com.tibco.pof.template.escape.RVSubjectElementEscapeHandler;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class ApplicationConfigurationFolderImpl extends AbstractFolder implements MutableApplicationConfigurationFolder {

	/**
	 * Contact text kept on the folder entity. It changes only through setContact, which also flags
	 * the folder for storage.
	 */
	protected String mContact = null;

	@Override
	public Class getEntityType() {
		return ApplicationConfigurationFolder.class;
	}

	/** Returns the basic operations. */
	@Override
	public List getOperations() {
		// Every folder returns this same shared list of basic operations.
		return AuthorizationDomain.BASIC_OPERATIONS;
	}
	
	@Override
	public List getAuthorizableParents() {
		// A top-level folder has no parent folder, so the administrator console root stands in as
		// its authorizable parent. The result is always a one-element list.
		Object parent = getParentFolder();
		if (parent == null) {
			// Above root is administrator console.
			parent = ConsoleFactory.getAdministratorAuthorizableRoot((AdminDomain)getDomain());
		}
		List result = new ArrayList();
		result.add(parent);
		return result;
	}
	@Override
	public List getAuthorizableChildren() {
		// The order matters to callers that walk the list: child folders come first, then
		// configurations.
		List result = new ArrayList();
		// Add two types of children concatenated.
		result.addAll(getChildFolders());
		result.addAll(getApplicationConfigurations());
		return result;
	}
	
	@Override
	public List getChainedOperations(String inChainedOperationName) {
		return AuthorizationDomain.CHAINED_OPERATIONS.getList(inChainedOperationName);
	}
	
	@Override
	public com.tibco.pof.admindomain.ApplicationConfigurationFolder getParentFolder() {
		return (ApplicationConfigurationFolder) super.getParentFolderI();
	}
	
	/** @exception IllegalArgumentException If supplied null. */
	protected void setParentFolder(ApplicationConfigurationFolder inNewFolder) {
		// A null parent is rejected, so a folder cannot be turned into a root through this setter.
		if (inNewFolder == null) {
			throw new IllegalArgumentException("Must specify a parent folder.");
		}
		super.setParentFolder(inNewFolder);
	}
	
	@Override
	public List getChildFolders() {
		return super.getChildFoldersI();
	}
	
	@Override
	public MutableApplicationConfigurationFolder addChildFolder(Class inClass, String inName) {
		// inClass must create a MutableApplicationConfigurationFolder, or the cast throws
		// ClassCastException.
		return (MutableApplicationConfigurationFolder) super.addChildFolderI(inClass, inName);
	}

	@Override
	public MutableApplicationConfiguration addApplicationConfiguration(String name, String repoInstanceName) throws IllegalAccessException, InstantiationException {
		// If the new configuration has no active deployment configuration, it is returned with
		// repoInstanceName unused and mRepoInstanceNameSet left unchanged.
		ApplicationConfigurationImpl result = (ApplicationConfigurationImpl)addApplicationConfiguration(ApplicationConfigurationImpl.class,name);
		MutableDeploymentConfiguration deploymentConfig = result.getMutableActiveDeploymentConfiguration();
		if(deploymentConfig == null)
			return result;
		result.mRepoInstanceNameSet = true;
		// The name is applied before setUniqueName, so the unique name is derived after the
		// requested name is in place.
		deploymentConfig.setName(repoInstanceName);
		
		// The Domain name is set from this objects regardless of what was set.
		deploymentConfig.setUniqueName();
		return result;
	}
	
	@Override
	public MutableApplicationConfiguration addApplicationConfiguration(String name) throws IllegalAccessException, InstantiationException {
		return addApplicationConfiguration(ApplicationConfigurationImpl.class,name);
	}
	
	@Override
	public MutableApplicationConfigurationFolder addChildFolder(String name) {
		return addChildFolder(ApplicationConfigurationFolderImpl.class,name);
	}
	
	@Override
	public void addChildFolder(MutableApplicationConfigurationFolder inFolder) {
		super.addChildFolder(inFolder);
	}
	
	@Override
	public void removeChildFolder(MutableApplicationConfigurationFolder inChildFolder) {
		super.removeChildFolder(inChildFolder);
	}
	
	@Override
	public List getApplicationConfigurations() {
		return getReferences(ApplicationConfiguration.class);
	}
	
	@Override
	public void addApplicationConfiguration(MutableApplicationConfiguration inApplicationConfiguration) {
		((ApplicationConfigurationImpl)inApplicationConfiguration).setParentFolder(this);
		// The configuration's parent folder is set before the reference is added, and the cast
		// requires an ApplicationConfigurationImpl.
		addReference(inApplicationConfiguration);
	}
	
	@Override
	public void removeApplicationConfiguration(MutableApplicationConfiguration inApplicationConfiguration) {
		// Only the reference is dropped here; the configuration entity is not marked for deletion.
		removeReference(inApplicationConfiguration);
	}
	
	public MutableApplicationConfiguration addApplicationConfiguration(java.lang.Class inClass, String name) throws IllegalAccessException, InstantiationException {
		markForStorage();
		// The order of steps is fixed: the domain creates the entity, it is attached to this
		// folder, and only then is its active deployment configuration set.
		MutableApplicationConfiguration config = (MutableApplicationConfiguration)getMutableDomain().addChild(inClass,name);
		addApplicationConfiguration(config);
		((ApplicationConfigurationImpl)config).setActiveDeploymentConfiguration();
		return config;
	}

	@Override
	public com.tibco.pof.admindomain.ApplicationConfigurationFolder getChildFolderByName(String inFolderName) {
		// This is a linear scan where the first match wins. A folder with a null name is compared
		// as the text "null", so asking for "null" finds it.
		for(ApplicationConfigurationFolder config : (List<ApplicationConfigurationFolder>) getChildFolders()) {
			String configName = config.getName();
			if(configName == null)
				configName = "null";
			if(configName.equals(inFolderName))
				return config;
		}
		return null;
	}

	@Override
	public com.tibco.pof.admindomain.ApplicationConfiguration getApplicationConfigurationByName(String configName) {
		List children = getApplicationConfigurations();
		int num = children.size();
		for (int i = 0; i < num; i++) {
			ApplicationConfiguration r = (ApplicationConfiguration)children.get(i);
			// Returns the first configuration whose name equals configName, or null if none does.
			if (r.getName().equals(configName)) {
				return r;
			}
		}
		return null;
	}
	
	@Override
	public String getContact() {
		return mContact;
	}

	@Override
	public String getFullName() {
		// The defaults are a "." delimiter, RV subject element escaping, and no visible base
		// folder.
		return getFullName(".", new RVSubjectElementEscapeHandler(), false);
	}

	@Override
	public String getFullName(String inFolderDelimiter, EscapeHandler inEscapeHandler, boolean inHiddenBaseFolder) {
		// Compute each folder's full name recursively back down through our ancestors.
		StringBuffer buf = new StringBuffer();
		String parentFullName = null;
		// Worked example with root R, child A, and grandchild B. When inHiddenBaseFolder is false,
		// R yields null, A yields "A", and B yields "A.B". When it is true, A yields "R.A" and B
		// yields "R.A.B".
		if (getParentFolder() == null) {
			if (inHiddenBaseFolder) {
				parentFullName = null;
			} else {
				// Don't have a directly visible "Applications" base folder so no name.
				return null;
			}
		} else {
			// Either we have a naturally visible base folder above us (in which case the next statement return's its full name) or the hidden base folder.
			parentFullName = getParentFolder().getFullName(inFolderDelimiter,inEscapeHandler, inHiddenBaseFolder);
		}
		if (parentFullName != null) {
			buf.append(parentFullName);
			buf.append(inFolderDelimiter);
		}
		// Only each name element is escaped; the delimiter is appended raw. A null handler leaves
		// names unescaped.
		if (inEscapeHandler != null) {
			buf.append(inEscapeHandler.escape(getName()));
		}
		else {
			buf.append(getName());
		}
		return buf.toString();
	}
	
	/** Returns the mutable version of the child folder of the given name. */
	@Override
	public MutableApplicationConfigurationFolder getMutableChildFolderByName(String name) {
		// The cast assumes the found folder is mutable, and a null result passes through.
		return (MutableApplicationConfigurationFolder)getChildFolderByName(name);
	}

	@Override
	public MutableApplicationConfiguration getMutableApplicationConfigurationByName(String name) {
		return (MutableApplicationConfiguration)getApplicationConfigurationByName(name);
	}

	@Override
	public void setContact(String inValue) {
		// This is called before the assignment so that it receives both the old and the new value.
		maybeMarkForStorage(mContact, inValue);
		mContact = inValue;
	}
	
	/**
	@exception EntityLockedException On failure to lock a child object.
	*/
	@Override
	public void onStore(Entity inReference) throws EntityInvalidSyntaxException, EntityLockedException {
		super.onStore(inReference);
		if (getParentFolder() != null) {
			// Only non-root folders are checked, and they are compared against the child folders
			// of their own parent.
			detectDuplicateInTree(inReference, getParentFolder(), getParentFolder().getChildFolders().iterator());
		}
	}
	
	// Recursive algorithm to look for any application configurations and all their children folder configurations.
	private void checkForDeployedApplications(ApplicationConfigurationFolder inFolder, List outConfigs) {
		// Collects deployed configurations from this folder and, recursively, from every
		// descendant folder into outConfigs.
		Iterator iter = inFolder.getApplicationConfigurations().iterator();
		while (iter.hasNext()) {
			ApplicationConfiguration currCfg = (ApplicationConfiguration) iter.next();
			if (currCfg.isDeployed()) {
				outConfigs.add(currCfg);
			}
		}
		iter = inFolder.getChildFolders().iterator();
		while (iter.hasNext()) {
			checkForDeployedApplications((ApplicationConfigurationFolder) iter.next(), outConfigs);
		}
	}
	
	@Override
	public void onRemove(Entity inNewMutableEntity) throws EntityInvalidSyntaxException, EntityLockedException {
		// Let the superclass process the removal first.
		super.onRemove(inNewMutableEntity);

		/*
		 * We recurse down the hierarchy and throw an exception if it contains
		 * any currently deployed Application Configurations. A folder can only
		 * be deleted when nothing beneath it is currently deployed.
		 */
		List result = new ArrayList();
		// Check for currently deployed configurations.
		checkForDeployedApplications(this, result);
		if (result.size() > 0) {
			// The folder name and the list of deployed configurations become the message
			// arguments, localized with the domain's default authentication locale.
			throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),"POF-12089",new Object[] {getName(),result});
		}
	}
	
	@Override
	public void markForDeletion() {
		// Configurations are marked first, then each child folder. Each child runs this same
		// method, so the cascade reaches the whole subtree before the folder leaves its parent and
		// calls super.
		Iterator iter = getApplicationConfigurations().iterator();
		while (iter.hasNext()) {
			((MutableEntity) iter.next()).markForDeletion();
		}
		iter = getChildFolders().iterator();
		while (iter.hasNext()) {
			((MutableEntity) iter.next()).markForDeletion();
		}
		MutableApplicationConfigurationFolder parent = (MutableApplicationConfigurationFolder) getParentFolder();
		if (parent != null) {
			parent.removeChildFolder(this);
		}
		super.markForDeletion();
	}
	
	@Override
	public MutableApplicationConfiguration addApplicationConfiguration(String folderName,
			InputStream earInputStream) throws IllegalAccessException,
			InstantiationException, IOException, SAXException,
			InvocationTargetException, ObjectRepoException, PluginException,
			XmlAtomicValueCastException, Exception {
		// The archive is parsed from the stream only after the configuration exists and is named.
		// The EAR plugins then run on the active deployment configuration's configured archive.
		MutableApplicationConfiguration folder = addApplicationConfiguration(folderName);
		folder.setName(folderName);
		ApplicationArchive ar = ApplicationArchiveFactory.getApplicationArchive(earInputStream);
		folder.setDefaultRepoInstanceName(ar);
		folder.addUploadedApplicationArchive(ar);
		List errors = folder.executeEarPlugins((MutableApplicationArchive)folder.getActiveDeploymentConfiguration().getConfiguredApplicationArchive());
		if(errors != null && errors.size() > 0) {
			// Only the first plugin error is rethrown. The configuration is already created and
			// attached by this point.
			throw (Exception) errors.get(0);
		}

		return folder;
	}
	
	@Override
	public void truncateDeploymentRevision(com.tibco.pof.admindomain.build.MutableApplicationConfiguration inDeployment) {
		// The folder plays no part in this: the call is passed straight to the configuration.
		inDeployment.truncateDeploymentRevision();
	}

}
