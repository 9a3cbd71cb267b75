package com.tibco.pof.administrator.model.helpers;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.GroupingConsoleDescriptor;
import com.tibco.pof.administrator.model.TabDescriptor;
import com.tibco.pof.authorization.Authorizable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A convenience implementation of {@link GroupingConsoleDescriptor} for
 * descriptors that point to an {@link ApplicationConfiguration}.
 * 
 * <p>
 * A descriptor of this type is reachable from an
 * {@link ApplicationConfigurationFolderConsoleDescriptor}.
 * 
 * @see ApplicationConfigurationFolderConsoleDescriptor
 */
public class ApplicationConfigurationConsoleDescriptor implements
    GroupingConsoleDescriptor {

  /**
   * Replaced by refreshDescriptor() with the entity the domain currently holds under the same URI,
   * so it is not fixed for the descriptor's life.
   */
  private ApplicationConfiguration mConfig;

  public ApplicationConfigurationConsoleDescriptor(
      ApplicationConfiguration config) {
    mConfig = config;
  }
  
  /** Find my parent folder. */
  public ConsoleDescriptor getParentConsoleDescriptor() {
    // A configuration with no parent folder has no parent descriptor; getClassLoader() then falls
    // back to this class's own loader.
    ApplicationConfigurationFolder parentFolder = mConfig.getParentFolder();
    if (parentFolder != null) {
      return new ApplicationConfigurationFolderConsoleDescriptor(parentFolder);
    }
    return null;
  }

  public int hashCode() {
    // Hash and equality follow the wrapped configuration, so a descriptor and its configuration
    // share a hash code.
    return mConfig.hashCode();
  }

  public boolean equals(Object obj) {
    // Compares the configuration with obj as given, so equals is true when obj is the
    // configuration itself, not another descriptor wrapping it.
    return mConfig.equals(obj);
  }

  /** Get the underlying ApplicationConfiguration. */
  public ApplicationConfiguration getApplicationConfiguration() {
    // Rebinds to the domain's current entity first; if the URI no longer resolves, the old
    // reference is returned unchanged.
    refreshDescriptor();
    return mConfig;
  }

  public String getName() {
    return mConfig.getName();
  }

  public String getID() {
    return mConfig.getID();
  }

  public Class getEntityType() {
    return mConfig.getEntityType();
  }

  public long getLastModified() {
    return mConfig.getLastModified();
  }

  /**
   * Class name of the console that shows an application configuration.
   */
  public String getConsoleRuntimeClassName() {
    return
    "com.tibco.administrator.FolderConsole$ApplicationConfigurationConsole";
  }


  /**
   * {@inheritDoc}
   */
  public AdministratorModel getModel() {
    // The model is looked up once per descriptor and kept; a null result is looked up again on the
    // next call.
    if (null == administratorModel) {
      administratorModel = 
        ConsoleFactory.getAdministratorModel((AdminDomain) mConfig.getDomain());
    }
    return administratorModel;
  }

  /**
   * {@inheritDoc}
   */
  public com.tibco.pof.authorization.Authorizable getAuthorizable() {
    return mConfig;
  }

  /**
   * Return my ApplicationConfiguration
   */
  public Authorizable getAuthorizable(ComponentDescriptor componentDescriptor) {
    return mConfig;
  }

  private AdministratorModel administratorModel = null;

  
  /**
   * Check if mConfig still exists in the administration domain by its
   * URI
   */
  public boolean isValid() {
    // Looks the URI up in the singleton administration domain, not in the domain the configuration
    // came from.
    AdminDomain adminDomain = AdministrationDomain.instance();
    Object actualApplicationConfig = adminDomain.getChildByURI(mConfig.getURI());
    if (actualApplicationConfig == null) return false;
    return true;
  }

  /** {@inheritDoc} */
  public boolean refreshDescriptor() {
    if (mConfig != null) {
      // Lookup is by URI, so a renamed or reloaded entity with the same URI replaces the held one.
      final ApplicationConfiguration conf = (ApplicationConfiguration)
      mConfig.getDomain().getEntityByURI(mConfig.getURI());

      // On a failed lookup the old reference is kept and false tells the caller the entity is
      // gone.
      if (conf == null) return false;
      mConfig = conf;
      return true;
    }
    return false;
  }


  /** {@inheritDoc} */
  public String toString(Locale locale) {
    return toString();
  }
  
  /** {@inheritDoc} */
  public String toString() {
    return mConfig.toString();
  }

  /** Find the front tier abstraction of a 
   * {@link ApplicationConfiguration} Console by asking the model.
   *
   * @param name The console name.
   * @return A console descriptor or null if none is available with that name.
   */
  public ConsoleDescriptor getConsoleDescriptorByName(String name) {
    return getModel().getApplicationConfigurationConsoleDescriptorByName(name);
  }

  /** List my {@link ConsoleDescriptor}s as given by the model.
   *
   * @return The descriptors of the consoles that are children of this console.
   * @see #getModel()
   */
  public List getConsoleDescriptors() {
    return getModel().getApplicationConfigurationConsoleDescriptors(this);
  }

  /** This descriptor has no tabs.
   *
   * @param name Name of the tab in the underlying console.
   * @return Always null.
   */
  public TabDescriptor getTabDescriptorByName(String name) {
    return null;
  }

  /** This descriptor has no tabs.
   *
   * @return An empty list.
   */
  public List getTabDescriptors() {
    // Don't have any tabs...
    return new ArrayList();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getClassLoader()
   */
  public ClassLoader getClassLoader() {
    // Class loading is delegated up the folder chain so the console loads from the same loader as
    // its ancestors.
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
    // Needs a public no-argument constructor on the console class; any failure surfaces as one of
    // the declared exceptions.
    return Class.forName(getConsoleRuntimeClassName()).newInstance();
  }
  
}
