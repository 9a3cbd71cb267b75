package com.tibco.pof.administrator.model.helpers;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.GroupingConsoleDescriptor;
import com.tibco.pof.administrator.model.TabDescriptor;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.sdk.tools.MTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A convenience implementation of {@link GroupingConsoleDescriptor} for
 * descriptors that point to an {@link ApplicationConfigurationFolder}.
 * 
 * <p>
 * The descriptor contains references to other descriptors: one for each
 * child folder and one for each application configuration of the folder.
 * 
 * @see ApplicationConfigurationConsoleDescriptor
 * 
 */
public class ApplicationConfigurationFolderConsoleDescriptor implements
    GroupingConsoleDescriptor {

  private ApplicationConfigurationFolder mFolder;
  /**
   * Default console for nested folders; the constructors switch a top-level folder to the
   * Applications console.
   */
  private String mConsoleRuntimeClassName = 
    "com.tibco.administrator.FolderConsole$ApplicationConfigurationFolderConsole";

  public ApplicationConfigurationFolderConsoleDescriptor(ApplicationConfigurationFolder folder ) {
    mFolder = folder;
    // A folder with no parent is the root and is always shown with the Applications console.
    if (folder.getParentFolder() == null) {
      mConsoleRuntimeClassName = "com.tibco.administrator.FolderConsole$Applications";
    }
  }

  /** Create a folder console descriptor; if isApplications is true, the
   * Applications console is used whatever the folder's place.
   */
  public ApplicationConfigurationFolderConsoleDescriptor(ApplicationConfigurationFolder folder , boolean isApplications ) {
    mFolder = folder;
    // Either condition selects Applications; false leaves the choice to the folder's position as
    // in the one-argument constructor.
    if (isApplications || folder.getParentFolder() == null) {
      mConsoleRuntimeClassName = "com.tibco.administrator.FolderConsole$Applications";
    }
  }
    
  /**
   * Get the {@link ApplicationConfigurationFolder} referenced by this descriptor.
   * 
   * @return the {@link ApplicationConfigurationFolder} held in this descriptor
   */
  public ApplicationConfigurationFolder getApplicationConfigurationFolder() {
    refreshDescriptor();
    return mFolder;
  }
  /**
   * Use {@link #getGroupingConsoleDescriptorByName(String)} instead
   * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getConsoleDescriptorByName(java.lang.String)
   */
  public ConsoleDescriptor getConsoleDescriptorByName(String name) {
    // This method is incompatible with the API...
    throw new UnsupportedOperationException();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getParentConsoleDescriptor()
   */
  public ConsoleDescriptor getParentConsoleDescriptor() {
    // The folder's domain must be an AdminDomain or this cast throws ClassCastException.
    AdminDomain administration = (AdminDomain)mFolder.getDomain();
    ApplicationConfigurationFolder parentFolder = mFolder.getParentFolder();
    if (parentFolder == null) return null;
    // A child of the root folder reports the Application Management module as its parent, not a
    // descriptor of the root folder.
    if (parentFolder.equals(administration.getRootApplicationConfigurationFolder())) {
      return ConsoleFactory.getApplicationsModule(administration);
    }
    return new ApplicationConfigurationFolderConsoleDescriptor(parentFolder);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getClassLoader()
   */
  public ClassLoader getClassLoader() {
    ComponentDescriptor consoleDescriptor = getParentConsoleDescriptor();
    if (consoleDescriptor == null)
      return this.getClass().getClassLoader();
    else
      return consoleDescriptor.getClassLoader();
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getComponent()
   */
  public Object getComponent() throws ClassNotFoundException,
      InstantiationException, IllegalAccessException {
    return Class.forName(getConsoleRuntimeClassName()).newInstance();
  }
  
  public String getConsoleRuntimeClassName() {
    return mConsoleRuntimeClassName;
  }
    
  /**
   * {@inheritDoc}
   */
  public Authorizable getAuthorizable() {
    // Right now we return the ApplicationConfiguration folder
    // No plans to handle implicit nodes right now (i.e. ConfigurationModule being returned for an Authorizable node)
    return mFolder;
  }

  /** Get the Authorizable that manages this console. This implementation
   * always returns the folder itself.
   *
   * @param componentDescriptor Descriptor of the Console end point that is
   * asked for permission.
   * @return The folder of this descriptor.
   * @see #getAuthorizable()
   */
  public Authorizable getAuthorizable(ComponentDescriptor componentDescriptor) {
    // Right now we return the ApplicationConfiguration folder itself
    // No plans to handle implicit nodes right now (i.e. ApplicationConfigruationModule being returned for an Authorizable node)
    return mFolder;
  }

  /* (non-Javadoc)
   * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getName()
   */
  public String getName() {
    return mFolder.getName();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public String getID() {
    return mFolder.getID();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public Class getEntityType() {
    return mFolder.getEntityType();
  }

  /**
   * {@inheritDoc}
   */
  public Entity getEntityStoreParent() {
    return mFolder.getEntityStoreParent();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public boolean isMutable() {
    return mFolder.isMutable();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public boolean isNew() {
    return mFolder.isNew();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public boolean isDirty() {
    return mFolder.isDirty();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public EntityDomain getDomain() {
    return mFolder.getDomain();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public MTrace getLogger() {
    // The folder must be an InternalEntity or this cast throws ClassCastException.
    return ((InternalEntity)mFolder).getLogger();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public String getURI() {
    return mFolder.getURI();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public long getLastModified() {
    return mFolder.getLastModified();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public String toString(Locale locale) {
    return toString();
  }
  
  /**
   * Defer processing to the underlying folder.
   */
  public String toString() {
    return mFolder.toString();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public int hashCode() {
    return mFolder.hashCode();
  }

  /**
   * Defer processing to the underlying folder.
   */
  public boolean equals(Object other) {
    // Compares the folder with other directly, so a second descriptor for the same folder is not
    // equal to this one.
    return mFolder.equals(other);
  }

  /** {@inheritDoc} */
  public boolean refreshDescriptor() {
    if (mFolder != null) {
      // Rebinds by URI to the domain's current folder; null leaves the old reference and returns
      // false.
      final ApplicationConfigurationFolder fol = (ApplicationConfigurationFolder)
      mFolder.getDomain().getEntityByURI(mFolder.getURI());
      
      if (fol == null) return false;
      mFolder = fol;
      return true;
    }
    return false;
  }
  

/** 
   * 
   * Use {@link #getGroupingConsoleDescriptorByName(String)} instead
   * 
   * (non-Javadoc)
   * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getTabDescriptorByName(java.lang.String)
   */
  public TabDescriptor getTabDescriptorByName(String name) {
    return null;
  }

  /** 
   * Use {@link #getConsoleDescriptors()} instead
   * 
   * (non-Javadoc)
   * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getTabDescriptors()
   */
  public List getTabDescriptors() {
    return new ArrayList();
  }

  /**
   * Get a descriptor for the child folder with the given name, or null if
   * there is no such child folder.
   */
  public GroupingConsoleDescriptor getGroupingConsoleDescriptorByName(
      String name) {
    // Only child folders are searched; configurations of the same name are not found here.
    ApplicationConfigurationFolder mChildfolder = mFolder.getChildFolderByName(name);
    if (mChildfolder == null) return null;
    return new ApplicationConfigurationFolderConsoleDescriptor(mChildfolder);
  }

  /* (non-Javadoc)
   * @see com.tibco.pof.administrator.model.GroupingConsoleDescriptor#getConsoleDescriptors()
   */
  public List getConsoleDescriptors() {
    // Child folders come first, then configurations, each in the order the folder returns them; an
    // empty folder gives an empty list.
    List list = new ArrayList();
    List childFolders = mFolder.getChildFolders();
    for (Iterator iter = childFolders.iterator(); iter.hasNext();) {
      ApplicationConfigurationFolder folder = (ApplicationConfigurationFolder) iter.next();
      list.add(new ApplicationConfigurationFolderConsoleDescriptor(folder));
    }
    List apps = mFolder.getApplicationConfigurations();
    for (Iterator iter = apps.iterator(); iter.hasNext();) {
      ApplicationConfiguration config = (ApplicationConfiguration) iter.next();
      list.add(new ApplicationConfigurationConsoleDescriptor(config));
    }
    return list;  
  }

public AdministratorModel getModel() {
	// Unlike the configuration descriptor, the model is looked up again on every call.
	return ConsoleFactory.getAdministratorModel((AdminDomain) mFolder.getDomain());
}
  
}
