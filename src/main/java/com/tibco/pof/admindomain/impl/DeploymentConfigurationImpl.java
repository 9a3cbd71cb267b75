/*
 * Holds one deployment configuration as a persistent child of an application configuration, with
 * service configurations, container configurations, authentication handlers and file contents as
 * its own children. Deployment status is found by diffing this configuration's configured archive
 * against the deployed configuration's archive, then rolling up the statuses of services, bindings
 * and containers. onStore builds a map of those statuses so the roll-up reads stored values
 * instead of recomputing them. The uploaded archive, the configured archive and a zip overlay are
 * cached in transient fields until clearCache drops them. getVFileFactory serves archive content
 * through a wrapper that reads the overlay first and falls back to the uploaded archive, and that
 * sends every write to the overlay.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.archive.helpers.NameValuePair;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.archive.helpers.VFileFactoryProvider;
import com.tibco.dd.repo.AbstractRepoInstanceConfiguration;
import com.tibco.dd.repo.LocalRepoInstanceConfiguration;
import com.tibco.dd.repo.RepoInstance;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.SessionId;
import com.tibco.objectrepo.vfile.User;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileListener;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServerDeploymentPlugIn;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableContainerSoftware;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.admindomain.build.MutableFileContent;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AuthenticationHandler;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.http.HttpRequestContext;
import com.tibco.pof.authorization.http.HttpSessionAuthenticationHandler;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityExporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;
import com.tibco.pof.log.MFileSinkConfig;
import com.tibco.pof.template.escape.RepoInstanceNameEscapeHandler;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.util.SingleThreadedByteArrayOutputStream;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.xml.sax.SAXException;

/**
 *  Deployment configuration of an application configuration, holding its
 *  service and container configurations.
 */
public class DeploymentConfigurationImpl
    extends AbstractLogicalEntity
    implements MutableDeploymentConfiguration, DeploymentStatus, VFileFactoryProvider
{
  /**
   * Lazily filled by getUploadedApplicationArchive from the shared upload cache. clearCache only
   * sets it to null and never destroys it, because the cache may still hand the same instance to
   * others.
   */
  private transient ApplicationArchive  uploadedArchive = null;
  /**
   * Lazily loaded by getConfiguredApplicationArchive from the child file content named "New
   * FileContent", or set directly by either setter. clearCache destroys it. While it is non-null,
   * onStore writes it back into the file content.
   */
  private transient ApplicationArchive  configuredArchive = null;
  /**
   * Zip view of the same child file content, built by getOverlayVFileFactory. Every wrapper
   * created with a null archive name shares it, so only clearCache discards it.
   */
  private transient ZipVFileFactory     overlayVFileFactory = null;

  /**
   * Set by markForDeletionOnNextRevision and read by isMarkedForDeletionOnNextRevision. No method
   * here resets it.
   */
  protected boolean mMarkedForDeletion = false;
  /**
   * Null until setVariables first runs. After that it is always a private copy of the map that was
   * passed in.
   */
  protected HashMap mVariables;
  public boolean mUpdateWithInstallationBinTypes = true;

  /**
   * Children of these types are returned by skipChildrenForDiff, so the entity diff leaves them
   * out.
   */
  private static final java.lang.Class[] SKIP_CHILDREN_CLASSES
    = new java.lang.Class[]
        {
          ServiceConfiguration.class, ContainerConfiguration.class,
          FileContent.class
        };

  /**
   * Zero means no status has been stored yet, and getLastDeploymentStatus then computes a live
   * one. A non-zero value is written only by setLastDeploymentStatus. The field is also left out
   * of diffs through skipFieldsForDiff.
   */
  protected int mLastDeploymentStatus = 0;
  /**
   * Starts true. setName clears it on a real rename, and both setUniqueName and a successful
   * uniqueness pass in onStore set it back. While it is false, onStore checks the name against
   * other active configurations and rewrites the "Deployment" global variable.
   */
  protected transient boolean checkedForUniqueness = true;

  /**
   * These two fields change together in setRepoInstanceURL, and setName resets both when the name
   * changes. A set URL of null still leaves the flag true.
   */
  protected boolean repoInstanceURLSet = false;
  protected String repoInstanceURL = null;

  /**
   * The URI of the FileContent which serves as backing
   * storage for the deployment's DAT file.
   */
  protected String  mDATFileURI = null;

  /**
   * The URI of the FileContent which serves as backing
   * storage for the deployment's VFile data files.
   */
  protected String  mVFileURI = null;

  /**
   * These keys name generic entity properties that store the symmetric key flags as the strings
   * "true" or "false".
   */
  private static final String SYMMETRIC_KEY_ENABLED_PROPERTY = "SymmetricKeyEnabled";
  private static final String SYMMETRIC_KEY_USING_PROPERTY = "SymmetricKeyUsing";
  private static final String SYMMETRIC_KEY_STORE_DATA_PROPERTY = "SymmetricKeyStoreData";


  /**
   * Create a new service configuration.
   */
  public MutableServiceConfiguration addServiceConfiguration()
  {
    // Delegates with the default implementation class, so the type check and monitor setup in the
    // overload apply here too.
    return addServiceConfiguration(com.tibco.pof.admindomain.impl.ServiceConfigurationImpl.class);
  }


  public void setName(String pValue)
  {
    // The null check runs before super.setName, so a rejected call leaves the current name
    // untouched.
    if (pValue == null)
    {
      throw new EntityStoreException(getLogCategory(), new Exception("Repo instance name not specified."));
    }

    // The old name has to be captured here because super.setName overwrites mName.
    String sOldName = mName;
    super.setName(pValue);
    // Only a real rename counts. For example, "A" to "B" triggers the steps below. Setting "A"
    // again, or giving a first name while mName was null, triggers none of them.
    if (mName != null && sOldName != null &&
        !mName.equals(sOldName))
    {
      // Clearing the flag makes the next onStore check the new name against other active
      // configurations and update the "Deployment" global variable.
      checkedForUniqueness = false;
      
      if(repoInstanceURLSet)
      {
        // A URL stored under the old name no longer applies, so both the flag and the value are
        // reset. isRepoInstanceURLSet then reports false until setRepoInstanceURL runs again.
        repoInstanceURLSet = false;
        repoInstanceURL = null;
      }                
      updateRepoInstanceName(sOldName, pValue);
    }
        
    // The parent's cache of repository instance names is cleared on every call, even when the name
    // did not change.
    ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
    if (applicationConfiguration != null)
      applicationConfiguration.clearRepoInstanceNameCache();
  }


  /**
   * Only edits a configured archive that is already in memory, and never loads one. The changed
   * descriptor reaches storage when onStore saves configuredArchive back into the file content.
   */
  private void updateRepoInstanceName(String oldName, String newName)
  {
    if (null == configuredArchive) {
      return;
    }
    // The repository-instance descriptor is looked up by its fixed descriptor name. When the
    // archive has no such descriptor, nothing is renamed.
    RepoInstance repoInstDD = (RepoInstance) configuredArchive.getDeploymentDescriptorByName(
          RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
          "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
    if (null == repoInstDD) {
      return;
    }
    java.util.List confList = repoInstDD.getAvailableConfigurations();
    if (null == confList) {
      return;
    }
    Iterator  ii = confList.iterator();
    while (ii.hasNext())
    {
      Object obj = ii.next();
      // Entries of other types cannot carry an instance name here, so they are skipped.
      if (!(obj instanceof AbstractRepoInstanceConfiguration)) {
        continue;
      }
      AbstractRepoInstanceConfiguration repoConfig = (AbstractRepoInstanceConfiguration)obj;
      // Every configuration whose instance name matches the old name exactly (case-sensitive) is
      // renamed, not just the first one found.
      if (repoConfig.getInstanceName() != null &&
          repoConfig.getInstanceName().equals(oldName)) {
        repoConfig.setInstanceName(newName);
      }
    }
  }

  /**
   * Find the domain class.
   */
  public final Class getEntityType()
  {
    // onStore compares the parent's entity type against ApplicationConfiguration.class in the same
    // way, so the interface class is returned here rather than the implementation class.
    return DeploymentConfiguration.class;
  }

  /**
   * Get list of supported operations.
   */
  public java.util.List getOperations()
  {
    return AuthorizationDomain.BASIC_OPERATIONS;
  }

  /**
   * Get a list of parent objects for the authorization framework.
   */
  public java.util.List getAuthorizableParents()
  {
    // For authorization the single parent is the owning application configuration. The list may
    // hold null if this entity is not attached yet.
    java.util.List  rval = new java.util.ArrayList();
    rval.add(getApplicationConfiguration());
    return rval;
  }

  public ApplicationConfiguration getApplicationConfiguration()
  {
    // The cast relies on the rule that onStore enforces: the store parent must be an application
    // configuration.
    return (ApplicationConfiguration)getEntityStoreParent();
  }

  /**
   * Checks run in a fixed order, and the first match wins: unconfigured descriptors, then no
   * deployed configuration, then the result of the archive diff, and finally the outcome of the
   * last deployment. The status covers only this configuration's own archive.
   * computeLastDeploymentStatus adds the children.
   */
  public int getComponentDeploymentStatus()
  {
    if(isConfigurationNeeded())
    {
      return NEEDS_CONFIGURATION;
    }
   
    DeploymentConfiguration oldApplicationConfiguration = getDeployedDeploymentConfiguration();
    // If the application is not marked deployed, this counts as new even when an older deployed
    // configuration is still found.
    if(oldApplicationConfiguration == null || !(getApplicationConfiguration().isDeployed()))
    {
      // If there is no deployed configuration then it is new
      return DEPLOYABLE_NEW;
    }

    try
    {
      ApplicationArchive newArchive;
      ApplicationArchive oldArchive;
      newArchive = this.getConfiguredApplicationArchive();
      oldArchive = oldApplicationConfiguration.getConfiguredApplicationArchive();
      // The diff returns a keyword string. Only the two strings tested below produce an update
      // status. Any other string falls through to the deployed-status check.
      String rval = newArchive.diffServiceArchiveExtended(oldArchive, true);
      if (rval.equals("UPDATED_DD_DEPLOY_NECESSARY"))
      {
        return DEPLOYABLE_DD_UPDATE;
      }
      else if (rval.equals("UPDATED_ARCHIVE_DEPLOY_NECESSARY"))
      {
        return DEPLOYABLE_ARCHIVE_UPDATE;
      }
    }
    catch (Exception e)
    {
      // Any failure while loading or diffing either archive is logged at debug level under the
      // error role, and is not rethrown.
      this.getLogger().debug("errorRole", 
          this.getLogCategory(), 
          Logger.getExceptionStackTrace(e),
          null);
      // The deployed archive may be corrupted or not available.
      // Since a difference could not be determined
      // the app is flagged as requiring deployment.
      return DEPLOYABLE_ARCHIVE_UPDATE;
    }

    // The archives do not differ. For example, when the deployed status is a server failure, the
    // result is DEPLOYABLE_NEW_LAST_DEPLOY_FAILED, and when it is STATUS_DEPLOYING the result is
    // IN_SYNC.
    int deployedStatus = oldApplicationConfiguration.getDeployedStatus();
    
    if (deployedStatus == STATUS_SUCCESS || 
        deployedStatus == STATUS_UNDEPLOYED ||
        deployedStatus == STATUS_NOT_DEPLOYED || 
        deployedStatus == STATUS_DEPLOYING ||
        deployedStatus == STATUS_UNDEPLOYING)
    {
      return IN_SYNC;
    }
    else
    {
      return DEPLOYABLE_NEW_LAST_DEPLOY_FAILED;
    }
  }

  

  /**
   * Returns the status stored by the last status update of this configuration,
   * or the current deployment status if none has been stored yet.
   */
  public int getLastDeploymentStatus()
  {
    // The value 0 is used as "not yet stored", so no status constant is expected to equal 0.
    if (mLastDeploymentStatus == 0)
    {
      return getDeploymentStatus();
    }

    return mLastDeploymentStatus;
  }

  public int getDeploymentStatus()
  {
    // A null map makes every child status be computed live, which can load archives for each
    // service, binding and container.
    return computeLastDeploymentStatus(null);
  }
  
  /**
   * Looks up a status that was computed earlier, using the entity itself as the map key. A missing
   * entry or a null map falls back to the live value, so a partial map still gives a complete
   * answer.
   */
  private int computeDeploymentStatus(DeploymentStatus ds, Map statusMap)
  {
    Integer rval = null;

    if (statusMap != null)
    {
      //This is a batch status operation so the statuses already computed are used.

      rval = (Integer) statusMap.get(ds);
      
      if (rval != null)
      {
        return rval.intValue();
      }
    }
    
    //This is a non-batch status operation so refresh every time.

    return ds.getComponentDeploymentStatus();
  }  

  private int computeLastDeploymentStatus(Map statusMap)
  {
    // The roll-up only digs into children when this configuration by itself is in sync or new. Any
    // other own status, such as NEEDS_CONFIGURATION, is returned unchanged.
    int rval = computeDeploymentStatus(this, statusMap);

    try
    {
      if (rval != IN_SYNC && rval != DEPLOYABLE_NEW)
      {
        return rval;
      }

      boolean isNew = rval == DEPLOYABLE_NEW;
      // The list is sorted by archive order, which decides which service is examined first.
      List serviceConfigurations = getServiceConfigurations();

      // This pass checks only for configuration problems, so a misconfigured service outranks a
      // deployable one. For example, services [DEPLOYABLE_NEW, NEEDS_BINDING] give
      // SERVICE_REQUIRES_CONFIGURATION, not SERVICE_REQUIRES_DEPLOYMENT.
      for (int ii = 0; ii < serviceConfigurations.size(); ii++)
      {
        rval = computeDeploymentStatus((ServiceConfiguration) serviceConfigurations.get(ii), statusMap);
        if (rval == NEEDS_BINDING || rval == NEEDS_CONFIGURATION || rval == NEEDS_CONTAINER)
        {
          rval = SERVICE_REQUIRES_CONFIGURATION;
          return rval;
        }
      }

      // Any service whose own status calls for a deploy, update or delete turns the whole
      // configuration into SERVICE_REQUIRES_DEPLOYMENT.
      for (int ii = 0; ii < serviceConfigurations.size(); ii++)
      {
        rval = computeDeploymentStatus((ServiceConfiguration) serviceConfigurations.get(ii), statusMap);
        if (rval == DEPLOYABLE_NEW || rval == DEPLOYABLE_ARCHIVE_UPDATE || rval == DEPLOYABLE_DD_UPDATE ||
            rval == DEPLOYABLE_CONFIG_UPDATE || rval == DEPLOYABLE_DELETE || rval == DEPLOYABLE_DISABLED_DELETE)
        {
          rval = SERVICE_REQUIRES_DEPLOYMENT;
          return rval;
        }
      }

      // Bindings are taken across all services, in service order. Each binding's status, and then
      // its container's status, are checked for the same set of deployable values.
      Iterator itor = getServiceContainerBindings().iterator();

      while (itor.hasNext())
      {
        ServiceContainerBinding scb = (ServiceContainerBinding) itor.next();

        rval = computeDeploymentStatus(scb, statusMap);
        if (rval == DEPLOYABLE_NEW || rval == DEPLOYABLE_ARCHIVE_UPDATE || rval == DEPLOYABLE_DD_UPDATE ||
            rval == DEPLOYABLE_CONFIG_UPDATE || rval == DEPLOYABLE_DELETE || rval == DEPLOYABLE_DISABLED_DELETE)
        {
          rval = CONTAINER_REQUIRES_DEPLOYMENT;
          return rval;
        }

        // Only containers that are ContainerConfiguration instances are checked. The status of any
        // other OSProcess is ignored here.
        if (scb.getOSProcess() instanceof ContainerConfiguration)
        {
          ContainerConfiguration cc = (ContainerConfiguration) scb.getOSProcess();

          rval = computeDeploymentStatus(cc, statusMap);
          if (rval == DEPLOYABLE_NEW || rval == DEPLOYABLE_ARCHIVE_UPDATE || rval == DEPLOYABLE_DD_UPDATE ||
              rval == DEPLOYABLE_CONFIG_UPDATE || rval == DEPLOYABLE_DELETE || rval == DEPLOYABLE_DISABLED_DELETE)
          {
            rval = CONTAINER_REQUIRES_DEPLOYMENT;
            return rval;
          }
        }
      }

      // When nothing below needs action, a new configuration stays DEPLOYABLE_NEW and an existing
      // one becomes IN_SYNC.
      if (isNew)
      {
        return DEPLOYABLE_NEW;
      }

      rval = IN_SYNC;
      return rval;
    }
    finally
    {
      // The finally block logs at debug level on every return path, including early returns, with
      // the display text of the value rval holds at that moment.
      if (getLogger().isRoleActive("debugRole"))
        getLogger().debug("debugRole", getLogCategory(), "App "+getApplicationConfiguration().getDeploymentName()+" has deployment status " + getDisplayableDeploymentStatus(rval, Locale.getDefault()), null);
    }
  }

  /**
   * Orders service configurations by the position of their service archive in the uploaded
   * application archive. The order list is built once per comparator, and so once per
   * getServiceConfigurations call.
   */
  private class ServiceOrderComparator
    implements Comparator
  {
    private List serviceOrder = new ArrayList();

    ServiceOrderComparator(final DeploymentConfiguration deploymentConfiguration)
    {
      try
      {
        // For the configuration name tested here, the order list stays empty. Every non-null
        // comparison then returns 1, so archive order is not applied.
        if (deploymentConfiguration.getName().equals("TIBCOServers"))
        {
          return;
        }

        // Loading the uploaded archive can throw. In that case the list keeps the names added so
        // far, and the failure is only logged at debug level.
        final Iterator i = deploymentConfiguration.getUploadedApplicationArchive().getServiceArchives().iterator();

        for (; i.hasNext(); )
        {
          final ServiceArchive sa = (ServiceArchive) i.next();
          serviceOrder.add(sa.getName());
        }
      }

    	catch (Exception exp)
    	{
        if (getLogger().isRoleActive("debugRole"))
          getLogger().debug("debugRole", getLogCategory(), "App "+getApplicationConfiguration().getDeploymentName()+" ignoring order because ConfiguredApplicationArchive could not be loaded. " + exp.toString(), null);
    	}

    }

    public int compare(final Object o1, final Object o2)
    {
      final ServiceConfiguration sc1 = (ServiceConfiguration) o1;
      final ServiceConfiguration sc2 = (ServiceConfiguration) o2;

      // A null entry on either side compares as equal instead of throwing.
      if (sc1 == null || sc2 == null)
      {
        return 0;
      }

      try
      {
        final String arch1 = sc1.getUploadedServiceArchive().getName();
        final String arch2 = sc2.getUploadedServiceArchive().getName();

        // A name not in the list gets index -1 and is placed after the other entry. For example,
        // with order [a, b], comparing the service for b with the service for a gives 1 > 0, so it
        // returns 1 and b sorts after a.
        final int ndx1 = serviceOrder.indexOf(arch1);
        final int ndx2 = serviceOrder.indexOf(arch2);

        // The first operand is tested first. When neither name is known, the result is still 1,
        // not 0.
        if (ndx1 == -1)
        {
          return 1;
        }
        else if (ndx2 == -1)
        {
          return -1;
        }
        else if (ndx1 > ndx2)
        {
          return 1;
        }
        else if (ndx1 < ndx2)
        {
          return -1;
        }
        else
        {
          return 0;
        }
      }

      catch (Exception exp)
      {
        // Failing to load either service archive makes the pair compare as equal, so they keep no
        // defined relative order.
        if (getLogger().isRoleActive("debugRole"))
          getLogger().debug("debugRole", getLogCategory(), "App "+getApplicationConfiguration().getDeploymentName()+" ignoring order because ConfiguredServiceArchive could not be loaded. " + exp.toString(), null);
      }

      return 0;
    }
  }

  public java.util.List getServiceConfigurations()
  {
    //Sorted by the order of the service archives in the uploaded archive
    List rval = new ArrayList(getChildren(ServiceConfiguration.class));

    // A new list is returned on every call, sorted with a new comparator, so callers may change it
    // freely. Each call reads the uploaded archive again to build the comparator.
    Collections.sort(rval, new ServiceOrderComparator(this));

    return rval;
  }

  public MutableServiceConfiguration addServiceConfiguration(java.lang.Class pImplementation)
  {

    // Rejects classes that are not service configurations before anything is added to the store.
    if (!(ServiceConfiguration.class).isAssignableFrom(pImplementation))
    {
      throw new IllegalArgumentException("Class " + pImplementation.getName() + " must implement the ServiceConfiguration class ");
    }

    try
    {
      // The class must also be a ServiceConfigurationImpl. Otherwise the cast fails, and the
      // failure is caught below and wrapped like any other error.
      ServiceConfigurationImpl sc = (ServiceConfigurationImpl)addChild(pImplementation, "New ServiceConfiguration");
      // The monitor configuration is set up right after the child is added. The fault tolerance
      // configuration is then fetched, and its return value is not used.
      sc.setMonitorConfiguration();
      sc.getFaultToleranceConfig();
      
      return sc;
    }

    catch (Exception e)
    {
      getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
      // The wrapped exception carries only the original exception's text, not the original
      // exception as its cause.
      throw new RuntimeException(e.toString());
    }
  }

  public ServiceConfiguration getServiceConfigurationByName(java.lang.String pName)
  throws EntityNotFoundException
  {

    ServiceConfiguration rval = (ServiceConfiguration)getChildByName(ServiceConfiguration.class, pName);

    if (rval == null)
    {
      // The last argument tells EntityNotFoundException that the lookup was by name (false) rather
      // than by ID.
      throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), ServiceConfiguration.class, pName, this, false);
    }

    return rval;
  }

  public ServiceConfiguration getServiceConfigurationByID(java.lang.String pID)
    throws EntityNotFoundException
  {
    ServiceConfiguration rval = (ServiceConfiguration)getChildByID(ServiceConfiguration.class, pID);

    if (rval == null)
    {
      // true marks this as a lookup by ID. The message locale comes from the domain's default
      // authentication context.
      throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), ServiceConfiguration.class, pID, this, true);
    }

    return rval;
  }

  public void setVariables(HashMap pValues)
  {
    // The map passed in is copied, so later changes to it are not stored. A null argument makes
    // putAll throw.
    mVariables = new HashMap();
    mVariables.putAll(pValues);
    markForStorage();
  }

  public HashMap getVariables()
  {
    // Returns the stored map itself, not a copy, and null before setVariables has run.
    return mVariables;
  }

  public String getDisplayName()
  {
    // Underscores become spaces. For example, "Order_Service" is shown as "Order Service".
    String name = getName();
    name = name.replace('_', ' ');
    return name;
  }

  public String toString()
  {
    // The detailed form is used only while the domain's show-details switch is on.
    if (AdministrationDomain.isShowDetails())
    {
      StringBuffer rval = new StringBuffer();
      rval.append(getName() + "{");
      rval.append("name=" + getName());
      rval.append(", description=" + mDescription);
      rval.append("}");

      return rval.toString();
    }
    else
    {
      return super.toString();
    }
  }

  /**
   * Sets a name that is unique among the active deployment configurations,
   * unless this has already been checked.
   */
  public void setUniqueName()
  {
    // Once the name has been checked, it is not checked again until setName clears the flag.
    if (checkedForUniqueness)
      return;
    List allDeploymentConfigsOtherThanThis = new java.util.ArrayList();
    // The candidates are read from the read-only view of the domain. Only the active deployment
    // configuration of each application is collected.
    AdminDomain adminDomain = (AdminDomain) EntityStoreManager.getReadOnlyEntityDomain(getDomain());
    java.util.List apps = adminDomain.getAllApplicationConfigurations();
    Iterator iter = apps.iterator();
    while (iter.hasNext())
    {
      ApplicationConfiguration candidateApp = (ApplicationConfiguration)iter.next();
      DeploymentConfiguration candidateDC = candidateApp.getActiveDeploymentConfiguration();
      if (candidateDC != null)
      {
        allDeploymentConfigsOtherThanThis.add(candidateDC);
      }
    }
    // The superclass picks the unique name against the collected list. The flag is set only after
    // it returns.
    super.setUniqueName(allDeploymentConfigsOtherThanThis);
    checkedForUniqueness = true;
  }
  
  public void onStore(Entity pOldVersion)
  throws EntityInvalidSyntaxException, EntityLockedException
  {
    // Superclass validation runs first, so its exceptions are raised before the checks below.
    super.onStore(pOldVersion);
    // Names longer than 64 characters are rejected. For example, a 65-character name fails, and a
    // 64-character name passes.
    if (getName() != null &&
        getName().length() > 64)
    {
      throw new EntityInvalidSyntaxException("POF-12107", new Object[] {new Integer(64), getName()});
    }
    
    // If the name has not been checked for uniqueness yet, make sure that
    // no other active deployment configuration has the same name.
    if (!checkedForUniqueness)
    {
      AdminDomain adminDomain = (AdminDomain) EntityStoreManager.getReadOnlyEntityDomain(getDomain());
      java.util.List apps = adminDomain.getAllApplicationConfigurations();
      Iterator iter = apps.iterator();
      while (iter.hasNext())
      {
        ApplicationConfiguration candidateApp = (ApplicationConfiguration)iter.next();
        DeploymentConfiguration candidateDC = candidateApp.getActiveDeploymentConfiguration();
        // Comparison ignores case, so "Orders" conflicts with another active configuration named
        // "orders". The application's own configuration and unnamed ones are skipped.
        if (candidateDC == null ||
            candidateDC.equals(this) ||
            candidateDC.getName() == null ||
            !candidateDC.getName().equalsIgnoreCase(getName()))
        {
          continue;
        }
        throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12113", new String[] {super.mName, candidateApp.getName()});
      }
      // Set only once the name has passed, so a store refused for a conflict checks again.
      checkedForUniqueness = true;
      
      MutableApplicationArchive localConfiguredArchive = null;
      try
      {
        // Loading the archive also fills configuredArchive, so the global variable changed below
        // is saved by setConfiguredApplicationArchive further down in this method.
        localConfiguredArchive = getMutableConfiguredApplicationArchive();
      }
      catch (Exception e)
      {
        Logger.getLogger().debug("errorRole",
            getLogCategory(), Logger.getExceptionStackTrace(e), null);
      }
      if (localConfiguredArchive != null)
      {
        String domainName = getDomain().getName();
        NameValuePairs deploymentDescriptor = (NameValuePairs) localConfiguredArchive.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE, "Global Variables");
        if (deploymentDescriptor != null)
        {
          NameValuePair globalVar = (NameValuePair) deploymentDescriptor.getNameValuePair("Deployment");
          if (globalVar != null)
          {
            if (domainName != null)
            {
              // The domain prefix is removed only when the name starts with the domain name and a
              // dash. For example, domain "Prod" and name "Prod-Orders" set the "Deployment"
              // variable to "Orders". A name without that prefix leaves the variable unchanged.
              if (super.mName.startsWith(domainName + "-"))
              {
                globalVar.setValue(super.mName.substring(domainName.length() + 1));
              }
            }
          }
        }
      }
    }
  
    // Any configured archive in memory, whether loaded, changed or set through the internal
    // setter, is written back into the child file content on every store.
    if (configuredArchive != null)
    {
      try
      {
        setConfiguredApplicationArchive((MutableApplicationArchive)configuredArchive);
      }
      catch (IOException e)
      {
        throw new EntityStoreException(getLogCategory(), e);
      }
    }
    // The parent must exist and must be an application configuration. Both failures use the same
    // message key, with the actual parent type in place of the expected one.
    if (getEntityStoreParent() == null)
    {
      throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035",
                                             new String[] {DeploymentConfiguration.class.getName(), ApplicationConfiguration.class.getName(),
                                             EntityDomain.class.getName()});
    }
    if (getEntityStoreParent().getEntityType() != ApplicationConfiguration.class)
    {
      throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035",
                                             new String[] {DeploymentConfiguration.class.getName(), ApplicationConfiguration.class.getName(),
                                             getEntityStoreParent().getEntityType().getName()});
    }
    try
    {
      // check if it is required to escape previously existing repo instance names
      if (getUploadedApplicationArchive() != null)
      {
        // This check only runs when an uploaded archive can be found. An exception from
        // getUploadedApplicationArchive ends up in the catch block below.
        RepoInstanceNameEscapeHandler repoInstanceNameEscapeHandler = new RepoInstanceNameEscapeHandler();
        String instanceName = getName();
        if (repoInstanceNameEscapeHandler.requiresEscape(instanceName))
        {
          throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                  "POF-12086", new String[] {getName()});
        }
      }
      
    }
    catch (Exception e)
    {
      // any exception of this check, including its own, is ignored
    }

    // Statuses are stored only after all validation has passed, so a refused store leaves the
    // stored statuses unchanged.
    updateStatusMap();

    // Check for the 'Global Variables' and audit log the changes.
    AuditLogGlobalVariablesHelper auditLogHelper = new AuditLogGlobalVariablesHelper(pOldVersion);
    auditLogHelper.auditLogVariableChanged();
  }
  
  /**
   * Works in two phases. First it records the live status of every service, binding, container and
   * this configuration in a map keyed by the entity. Then each of them stores its roll-up with
   * that map, so computeLastDeploymentStatus reads the recorded values instead of recomputing
   * them.
   */
  private void updateStatusMap()
  {
    Map statusMap = new HashMap();
    
    List serviceConfigurations = getServiceConfigurations();
    for (int i=0, size=serviceConfigurations.size(); i < size; i++)
    {
      ServiceConfiguration sc = (ServiceConfiguration) serviceConfigurations.get(i);

      Integer status = new Integer(sc.getComponentDeploymentStatus());
      
      // Each service's bindings are recorded next to the service, because the roll-up for both the
      // service and this configuration reads binding statuses.
      statusMap.put(sc, status);
      
      for (Iterator sci = sc.getServiceContainerBindings().iterator(); sci.hasNext(); )
      {
        DeploymentStatus scb = (DeploymentStatus) sci.next();
        
        status = new Integer(scb.getComponentDeploymentStatus());
        
        statusMap.put(scb, status);
      }
    }

    // Only direct container children are recorded here. A container reached through a binding but
    // not among these children is computed live during the roll-up.
    List containerConfigurations = getContainerConfigurations();
    for (int i=0, size=containerConfigurations.size(); i < size; i++)
    {
      ContainerConfiguration oc = (ContainerConfiguration) containerConfigurations.get(i);
      statusMap.put(oc, new Integer(oc.getComponentDeploymentStatus()));
    }
    
    // This configuration's own status is recorded last, after all of its children.
    Integer status = new Integer(getComponentDeploymentStatus());
    
    statusMap.put(this, status);

    // The sorted list is fetched again, which rebuilds the order comparator.
    serviceConfigurations = getServiceConfigurations();
    for (int i=0, size=serviceConfigurations.size(); i < size; i++)
    {
      MutableServiceConfiguration sc = (MutableServiceConfiguration) serviceConfigurations.get(i);
      // Children store their roll-ups before this configuration does. Each one reads the map, not
      // the other children's stored values.
      sc.setLastDeploymentStatus(statusMap);
      
      for (Iterator scb = sc.getServiceContainerBindings().iterator(); scb.hasNext(); )
      {
        DeploymentStatus mscb = (DeploymentStatus) scb.next();
        mscb.setLastDeploymentStatus(statusMap);
      }
    }
    containerConfigurations = getContainerConfigurations();
    for (int i=0, size=containerConfigurations.size(); i < size; i++)
    {
      ContainerConfiguration mohp = (ContainerConfiguration) containerConfigurations.get(i);
      mohp.setLastDeploymentStatus(statusMap);
    }
    // This configuration's roll-up comes last and reads from the same map.
    setLastDeploymentStatus(statusMap);    
  }

  public void setLastDeploymentStatus(Map statusMap)
  {

    // The entity is marked for storage only when the rolled-up value actually changes, so repeated
    // stores with unchanged status write nothing new.
    int newStatus = computeLastDeploymentStatus(statusMap);

    if (newStatus != mLastDeploymentStatus)
    {
      mLastDeploymentStatus = newStatus;
      markForStorage();
    }
  }

  public java.util.List getContainerConfigurations()
  {
    // Every OSProcess child is returned. Callers in this class cast the entries to
    // ContainerConfiguration.
    return getChildren(OSProcess.class);
  }

  public MutableContainerConfiguration addContainerConfiguration()
  {
    // Adds the default container implementation without container software.
    return addContainerConfiguration(ContainerConfigurationImpl.class, null);
  }

  public MutableContainerConfiguration addContainerConfiguration(Class pClass)
  {
    return addContainerConfiguration(pClass, null);
  }

  /**
   * Adds a container configuration with a file sink for tracing.
   */
  public MutableContainerConfiguration addContainerConfiguration(Class pClazz, MutableContainerSoftware pSoft)
  {
    // Rejects classes that are not container configurations before anything is added to the store.
    if (!(ContainerConfiguration.class).isAssignableFrom(pClazz))
    {
      throw new IllegalArgumentException("Class " + pClazz.getName() + " must implement the Container class ");
    }

    try
    {
      // The class must also be a ContainerConfigurationImpl. Otherwise the cast fails, and the
      // failure is wrapped below like any other error.
      ContainerConfigurationImpl cc = (ContainerConfigurationImpl)addChild(pClazz, "New Container");
      if (pSoft != null)
        cc.setContainerSoftware(pSoft);
      
      // Each new container gets a "tracing" file sink whose relative path is built from the
      // container name it has right after being added. For example, the name "New Container" gives
      // "logs/New Container.log".
      MFileSinkConfig sink = (MFileSinkConfig) cc.addSinkConfig(MFileSinkConfig.class, "tracing");
      sink.setRelativeFileName("logs/" + cc.getName() + ".log");
      return cc;
    }

    catch (Exception e)
    {
      getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
      // The failure is logged with its stack trace under the error role, and then rethrown
      // carrying only its message text.
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Creates and adds a ContainerConfigurationImpl with the given container software.
   */
  public MutableContainerConfiguration addContainerConfiguration(MutableContainerSoftware pContainerConfiguration)
  {
    // Uses the default implementation class with the given software. A null software behaves like
    // addContainerConfiguration().
    return addContainerConfiguration(ContainerConfigurationImpl.class, pContainerConfiguration);
  }

  public ContainerConfiguration getContainerConfigurationByID(String pID)
  throws EntityNotFoundException
  {

    // Lookups use the OSProcess type, as getContainerConfigurations does. The result is then cast
    // to ContainerConfiguration.
    ContainerConfiguration rval = (ContainerConfiguration)getChildByID(OSProcess.class, pID);

    if (rval == null)
    {
      throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), OSProcess.class, pID, this, true);
    }

    return rval;
  }

  public ContainerConfiguration getContainerConfigurationByName(String pName)
  throws EntityNotFoundException
  {

    // Lookup by name. The false argument in the exception below marks a name lookup.
    ContainerConfiguration rval = (ContainerConfiguration) getChildByName(OSProcess.class, pName);

    if (rval == null)
    {
      throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), OSProcess.class, pName, this, false);
    }

    return rval;
  }

  public AuthenticationHandler getAuthenticationHandler()
  {
    // With no argument, the HTTP request context is assumed.
    return getAuthenticationHandler(HttpRequestContext.class);
  }

  public AuthenticationHandler getAuthenticationHandler(Class pReqContextClass)
  {
    // Handlers are stored as children named after their request context class name, and
    // addAuthenticationHandler uses the same key.
    AuthenticationHandler ah = (AuthenticationHandler) getChildByName(AuthenticationHandler.class, pReqContextClass.getName());
    // A missing handler is created on demand only for a new entity and only for the HTTP context.
    // In every other case null is returned.
    if (ah == null && isNew() && pReqContextClass == HttpRequestContext.class)
    {
      ah = addAuthenticationHandler(HttpSessionAuthenticationHandler.class);
    }
    return ah;
  }

  public AuthenticationHandler getAuthenticationHandler(RequestContext pReqContext)
  {
    // Uses the runtime class of the context. A subclass of the HTTP context therefore does not
    // match the HTTP handler's name.
    return getAuthenticationHandler(pReqContext.getClass());
  }

  public AuthenticationHandler addAuthenticationHandler(Class pClazz)
  {
    // Rejects classes that are not authentication handlers before anything is instantiated or
    // added.
    if (!AuthenticationHandler.class.isAssignableFrom(pClazz))
    {
      throw new IllegalArgumentException("Argument implementation must implement the AuthenticationHandler interface");
    }
    try
    {
      // A temporary instance is made with the no-argument constructor, only to read the name of
      // its request context class. That name becomes the child name, which is the key that
      // getAuthenticationHandler looks up.
      AuthenticationHandler ah = (AuthenticationHandler) addChild(pClazz, ((AuthenticationHandler) pClazz.newInstance()).getRequestContextImplementation().getName());
      return ah;
    }
    catch (Exception e)
    {
      getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
      throw new RuntimeException(e.toString());
    }
  }

  public Collection getMachines()
  {
    // The map is used only for its keys, so a machine shared by several containers appears once. A
    // container with no machine adds a null key.
    Map machStore = new HashMap(11);
    List containers = this.getContainerConfigurations();
    ContainerConfiguration rt = null;

    for (int ii = 0; ii < containers.size(); ii++)
    {
      rt = (ContainerConfiguration) containers.get(ii);
      machStore.put(rt.getMachine(), null);
    }

    // The returned set is a view over the keys of a map local to this call.
    return machStore.keySet();
  }

  public ServiceContainerBinding getServiceContainerBindingByID(java.lang.String pID)
  {
    ServiceConfiguration sc = null;

    // Linear search over every binding of every service. It returns the first binding whose ID
    // matches, or null when none does.
    for (Iterator i = getServiceConfigurations().iterator(); i.hasNext(); )
    {
      sc = (ServiceConfiguration) i.next();

      for (Iterator j = sc.getServiceContainerBindings().iterator(); j.hasNext(); )
      {
        ServiceContainerBinding binding = (ServiceContainerBinding) j.next();

        if (binding.getID().equals(pID))
        {
          return binding;
        }
      }
    }

    return null;
  }

  public Collection getValidContainerSoftwares() throws java.io.IOException, org.xml.sax.SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, com.tibco.xml.data.primitive.XmlAtomicValueCastException
  {
    // Keys of the map form the union of every service's valid container softwares, with duplicates
    // removed.
    Map candidates = new HashMap();
    for (Iterator i = getServiceConfigurations().iterator(); i.hasNext(); )
    {
      for (Iterator sci = ((ServiceConfiguration) i.next()).getValidContainerSoftwares().iterator(); sci.hasNext(); )
      {
        candidates.put(sci.next(), null);
      }
    }
    return candidates.keySet() ;
  }

  public java.util.List getDeployableContainerConfigurations()
  {
    java.util.List rval = new ArrayList();
    ContainerConfiguration ocp = null;
    Iterator itor = getContainerConfigurations().iterator();

    while (itor.hasNext())
    {
      ocp = (ContainerConfiguration) itor.next();
      // Containers marked for deletion on the next revision, and disabled containers, are left
      // out.
      if (!ocp.isMarkedForDeletionOnNextRevision() && ocp.isEnabled())
      {
        rval.add(ocp);
      }
    }
    return rval;
  } 

  /**
   * Same as isDeployable().
   */
  public boolean canDeploy()
  {
    return isDeployable();
  }

  /**
   * Return the application archive set for this DeploymentConfiguration.
   */
  public MutableApplicationArchive getMutableConfiguredApplicationArchive() 
  throws java.io.IOException, org.xml.sax.SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, com.tibco.xml.data.primitive.XmlAtomicValueCastException
  {
    // The configured archive is cast to its mutable type. The result is null when this
    // configuration has no configured file content.
    return (MutableApplicationArchive)getConfiguredApplicationArchive();
  }

  public void setApplicationArchive(FileContent fc)
  {
    // After the reference is set, the cached archives and overlay are dropped, so the next read
    // loads from the new file content.
    markForStorage();
    setReference(fc);
    // Clear the caches
    
    clearCache();
  }

  /**
   * Return the original storage archive for this DeploymentConfiguration.
   * This archive will only change if a new archive is set, so the value is cached.
   */
  public synchronized ApplicationArchive getUploadedApplicationArchive() 
  throws java.io.IOException, org.xml.sax.SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, com.tibco.xml.data.primitive.XmlAtomicValueCastException
  {
    // Synchronized with the other cache methods, so concurrent callers load the archive only once
    // until clearCache runs.
    if(uploadedArchive == null)
    {
      try
      {
        // A missing FileContent reference throws IllegalArgumentException. isConfigurationNeeded
        // catches that exception type.
        FileContent fc = (FileContent)getReference(FileContent.class);
        if(fc == null)
        {
          throw new IllegalArgumentException("Could not find an application archive associated with a deployment configuration for ApplicationConfiguration: " + getApplicationConfiguration().getName());
        }
        // The archive comes from a cache keyed by the file content, so equal content can share one
        // instance.
        uploadedArchive = UploadedApplicationArchiveCache.getCachedUploadedApplicationArchive(fc);
      }
      catch (ObjectRepoException e)
      {
        throw new EntityStoreException(getLogCategory(), e);
      }
      catch (PluginException e)
      {
        throw new EntityStoreException(getLogCategory(), e);
      }
      // The cache returning null is also treated as a missing archive.
      if(uploadedArchive == null)
      {
        throw new IllegalArgumentException("No application archive has been set for application configuration:" + getApplicationConfiguration().getName());
      }
    }
    return uploadedArchive;
  }

  public void markForDeletionOnNextRevision()
  {
    // The entity is marked for storage before the flag changes, so the change is stored with it.
    markForStorage();
    this.mMarkedForDeletion = true;
  }
  
  public void markForDeletion()
  {
    // Deleting this entity also deletes its DAT and VFile data files, which live in the domain
    // rather than under this entity.
    super.markForDeletion();
    MutableFileContent f = (MutableFileContent)this.getApplicationDataFile("DAT");
    
    if (null != f)
    {
      f.markForDeletion();
    }
    
    f = (MutableFileContent)this.getApplicationDataFile("VFile");
    
    if (null != f)
    {
      f.markForDeletion();
    }
  }

  public boolean isMarkedForDeletionOnNextRevision()
  {
    return this.mMarkedForDeletion;
  }

  public boolean isConfigurationNeeded()
  {
    // Without an application archive the configuration is still needed.
    try
    {

      // A configuration without a configured archive needs configuration. So does one whose
      // archive lookup throws IllegalArgumentException.
      if(getConfiguredApplicationArchive() == null)
      {
        return true;
      }
    }
    catch(IllegalArgumentException e)
    {
      return true;
    }
    // Any single unconfigured deployment descriptor is enough. The first one found is logged at
    // debug level with its type.
    Iterator itor = getConfiguredApplicationArchive().getDeploymentDescriptors().iterator();

    while (itor.hasNext())
    {
      DeploymentDescriptor dd = (DeploymentDescriptor) itor.next();

      if (!dd.isConfigured())
      {
        if (getLogger().isRoleActive("debugRole"))
          getLogger().debug("debugRole", getLogCategory(), "App " + getApplicationConfiguration().getDeploymentName()+ " needs to configure deployment descriptor \"" + dd.toString() + " of type " + dd.getType(), null);

        return true;
      }
    }

    return false;
  }

  public void removeServiceConfiguration(ServiceConfiguration sc)
  {
    // Removes the child directly. Nothing here touches the configured archive or the data files.
    removeChild(sc);
  }

  public void removeContainerConfiguration(ContainerConfiguration oc)
  {
    removeChild(oc);
  }

  public MutableServiceConfiguration getMutableServiceConfigurationByID(String pID)
  {
    try
    {
      // Same as the lookup it calls, except that a missing service gives null instead of an
      // exception.
      return (MutableServiceConfiguration) getServiceConfigurationByID(pID);
    }
    catch (EntityNotFoundException e)
    {
      return null;
    }
  }

  public MutableServiceConfiguration getMutableServiceConfigurationByName(String pName)
  {
    try
    {
      // Lookup by name, with null on a miss.
      return (MutableServiceConfiguration) getServiceConfigurationByName(pName);
    }
    catch (EntityNotFoundException e)
    {
      return null;
    }
  }

  public MutableContainerConfiguration getMutableContainerConfigurationByID(String pID)
  {
    try
    {
      // Container lookup by ID, with null on a miss.
      return (MutableContainerConfiguration) getContainerConfigurationByID(pID);
    }
    catch (EntityNotFoundException e)
    {
      return null;
    }
  }

  public MutableContainerConfiguration getMutableContainerConfigurationByName(String pName)
  {
    try
    {
      // Container lookup by name, with null on a miss.
      return (MutableContainerConfiguration) getContainerConfigurationByName(pName);
    }
    catch (EntityNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Sets an already configured archive directly, without saving it to the
   * file content of this configuration.
   *
   * @param pArchive - An archive that has already been configured properly
   */
  void setConfiguredApplicationArchiveInternal(MutableApplicationArchive pArchive)
  throws java.io.IOException
  {
    // Only the cache changes here. The archive is written to file content later, when onStore
    // saves a non-null configuredArchive.
    configuredArchive = pArchive;
  }

  /**
   * Sets a configured archive.  It will convert the configured 
   * archive to the same raw form as the uploaded archive using the save method of the
   * application archive.  If you set only the file content then you must clear the cache.
   */
  public void setConfiguredApplicationArchive(MutableApplicationArchive pArchive)
  throws java.io.IOException
  {
    // The configured archive always lives in the child named "New FileContent", the same child
    // that getConfiguredApplicationArchive and getOverlayVFileFactory read from. One is added if
    // it is missing.
    MutableFileContent fileContent = (MutableFileContent)getChildByName(FileContent.class, "New FileContent");
    if(fileContent == null)
    {
      fileContent = (MutableFileContent)this.addChild(DefaultFileContent.class, null);
    }

    SingleThreadedByteArrayOutputStream os = new SingleThreadedByteArrayOutputStream();

    try
    {
      // The whole archive is serialized into memory first. Repository and missing-method errors
      // are wrapped as EntityStoreException.
      pArchive.save(os);
    }
    catch (ObjectRepoException orex)
    {
      throw new EntityStoreException(getLogCategory(), orex);
    }
    catch (NoSuchMethodException mex)
    {
      throw new EntityStoreException(getLogCategory(), mex);
    }
    os.close();
    // The buffer is passed on without a copy, and os.getCount() gives the valid length. For
    // example, a 10 KB save hands over exactly those bytes, even if the internal array is larger.
    fileContent.setInputStream(new ByteArrayInputStream(os.toByteArrayNoCopy(), 0, os.getCount()), os.getCount());
    
    // The cache is updated only after the bytes have been written, so a failed save leaves the
    // previous archive cached.
    configuredArchive = pArchive;
  }

  public synchronized ApplicationArchive getConfiguredApplicationArchive() 
  {
    // Loads lazily, and only when the child file content exists. Without it, null is returned and
    // nothing is cached, so the next call looks again.
    if (configuredArchive == null)
    {
      FileContent fileContent = (FileContent)getChildByName(FileContent.class, "New FileContent");

      if(fileContent != null)
      {
        try
        {
          // This object is passed as the VFileFactoryProvider for the archive. Each checked
          // exception from loading is wrapped as EntityStoreException.
          configuredArchive = ApplicationArchiveFactory.getApplicationArchive(this);
        }
        catch (IOException e)
        {
          throw new EntityStoreException(getLogCategory(), e);
        }
        catch (PluginException e)
        {
          throw new EntityStoreException(getLogCategory(), e);
        }
        catch (ObjectRepoException e)
        {
          throw new EntityStoreException(getLogCategory(), e);
        }
        catch (InstantiationException e)
        {
          throw new EntityStoreException(getLogCategory(), e);
        }
        catch (SAXException e)
        {
          throw new EntityStoreException(getLogCategory(), e);
        }
        catch (IllegalAccessException e)
        {
          throw new EntityStoreException(getLogCategory(), e);
        }
        catch (InvocationTargetException e)
        {
          throw new EntityStoreException(getLogCategory(), e);
        }
        catch (XmlAtomicValueCastException e)
        {
          throw new EntityStoreException(getLogCategory(), e);
        }
      }
    }
    return configuredArchive;
  }

  /**
   * Check to see if this configuration, its services, bindings or containers
   * need to be deployed.
   */
  public boolean isDeployable()
  {
    // While a deploy or undeploy is running, nothing is deployable, whatever the other statuses
    // are.
    int deployedStatus = getDeployedStatus();

    if(deployedStatus == STATUS_DEPLOYING || 
       deployedStatus == STATUS_UNDEPLOYING)
    {
      return false;
    }

    // Uses the stored roll-up, so the result reflects the statuses as of the last store.
    int deployStatus = getLastDeploymentStatus();
    if((deployStatus == DEPLOYABLE_NEW) ||
       (deployStatus == DEPLOYABLE_CONFIG_UPDATE) ||
       (deployStatus == DEPLOYABLE_DD_UPDATE) ||
       (deployStatus == DEPLOYABLE_ARCHIVE_UPDATE) ||
       (deployStatus == DEPLOYABLE_NEW_LAST_DEPLOY_FAILED) ||
       (deployStatus == SERVICE_REQUIRES_DEPLOYMENT) ||
       (deployStatus == CONTAINER_REQUIRES_DEPLOYMENT))
    {
      return true;
    }

    // Even with no changes, a configuration whose last deployment did not succeed can be deployed
    // again.
    if(deployStatus == IN_SYNC && deployedStatus != STATUS_SUCCESS)
    {
      // No change, but the deployed state is not successful.
      return true;
    }
   
    java.util.List serviceConfigurations = getServiceConfigurations();
    ServiceConfiguration sc = null;

    for (int i = 0; i < serviceConfigurations.size(); i++)
    {
      sc = (ServiceConfiguration) serviceConfigurations.get(i);
      int scStatus = sc.getLastDeploymentStatus();
      int scDeployedStatus = sc.getDeployedStatus(); 
      
      // A service counts unless it is DISABLED. Any service not both in sync and successfully
      // deployed makes the configuration deployable. For example, IN_SYNC with a failed deployed
      // status returns true.
      if (scStatus != DISABLED && (scStatus != IN_SYNC || scDeployedStatus != STATUS_SUCCESS))
      {
        return true;
      }

      for (Iterator j = sc.getServiceContainerBindings().iterator(); j.hasNext(); )
      {
        ServiceContainerBinding scb = (ServiceContainerBinding) j.next();

        int scbStatus = scb.getLastDeploymentStatus();
        int scbDeployedStatus = scb.getDeployedStatus();
        
        // A binding with forced redeployment enabled makes the configuration deployable even when
        // the binding is in sync and deployed.
        if (scbStatus != DISABLED &&
            (scb.isForceRedeploymentEnabled() || scbStatus != IN_SYNC || scbDeployedStatus != STATUS_SUCCESS))
        {
          return true;
        }
      }
    }

    // check against the containers getLastDeploymentStatus for any new or
    // deleted containers
    java.util.List containerConfigurations = getContainerConfigurations();

    for (int i = 0; i < containerConfigurations.size(); i++)
    {
      ContainerConfiguration currentContainerConfig = (ContainerConfiguration) containerConfigurations.get(i);
      int ocStatus = currentContainerConfig.getLastDeploymentStatus();
      int ocDeployedStatus = currentContainerConfig.getDeployedStatus();
            
      // The same rule as for services applies to each container child. DISABLED containers are
      // ignored.
      if (ocStatus != DISABLED && (ocStatus != IN_SYNC || ocDeployedStatus != STATUS_SUCCESS))
      {
        return true;
      }
      
    }
   return false;
  }
  /**
   * Returns true if deployable or otherwise could be.
   */
  public boolean couldBeDeployable()
  {
    // Returns true for every configuration, without checking any status.
    return true;
  }

  public DeploymentConfiguration getDeployedDeploymentConfiguration()
  {
    // Walks from the active deployment to its active status and then to the revision. Any missing
    // link, or an undeploy, gives null.
    Deployment activeDeployment = getApplicationConfiguration().getActiveDeployment();

    if (activeDeployment == null)
    {
      return null;
    }

    ApplicationDeploymentStatus deployed = activeDeployment.getActiveApplicationDeploymentStatus();

    if (deployed == null)
    {
      return null;
    }

    if (deployed.getIsUndeploy())
    {
      return null;
    }

    DeploymentConfigurationRevision revision = deployed.getDeploymentConfigurationRevision();

    if (revision == null)
    {
      return null;
    }

    return revision.getDeploymentConfiguration();
  }
  
  /**
   * Checks run in a fixed order, and the first match wins: no deployment, never called, server
   * failure, a machine not yet called (deploying or undeploying), undeployed, agent failure, agent
   * not available, containers not called, container failure, and finally success.
   */
  public int getDeployedStatus()
  {
    // Check to see if there exists an active version of this configuration
    Deployment activeDeployment = getApplicationConfiguration().getActiveDeployment();

    if (activeDeployment == null)
    {
      return STATUS_NOT_DEPLOYED;
    }

    ApplicationDeploymentStatus deployed = activeDeployment.getActiveApplicationDeploymentStatus();

    // No deployment status for the active deployment
    if (deployed == null)
    {
      return STATUS_NOT_DEPLOYED;
    }

    // A deployment status that has not been called yet is reported before its success is looked
    // at.
    if (!deployed.hasBeenCalled())
    {
      return STATUS_NOT_CALLED;
    }

    if(!deployed.hasCompletedSuccessfully())
    {
      return STATUS_SERVER_FAILURE;
    }

    java.util.List  deployedMDS = deployed.getMachineDeploymentStatuses();

    // Any machine that has not been called yet means the operation is still running. The same
    // status object's undeploy flag decides which of the two in-progress values is returned.
    for(int i = 0; i < deployedMDS.size(); i++)
    {
      if(!((MachineDeploymentStatus)deployedMDS.get(i)).hasBeenCalled())
      {
        if (deployed.getIsUndeploy())
        {
          return STATUS_UNDEPLOYING;
        }
        return STATUS_DEPLOYING;
      }
    }


    //Check to see if the latest revision is undeploying
    if(deployed.getIsUndeploy())
    {
      return STATUS_UNDEPLOYED;
    }

    for(int i = 0; i < deployedMDS.size(); i++)
    {
      MachineDeploymentStatus machineStatus = (MachineDeploymentStatus)deployedMDS.get(i);
      // A machine that is up but did not complete gives the agent-failure status. This is checked
      // before down machines, so with one down machine and one failed machine the failure is
      // reported.
      if(!machineStatus.getIsDown() && !machineStatus.hasCompletedSuccessfully())
      {
        return STATUS_HAWK_AGENT_FAILURE;
      }
    }


    for(int i = 0; i < deployedMDS.size(); i++)
    {
      MachineDeploymentStatus machineStatus = (MachineDeploymentStatus)deployedMDS.get(i);
      // Reached only when every machine that is up completed successfully. Any machine that is
      // down then gives the agent-not-available status.
      if(machineStatus.getIsDown() )
      {
        return STATUS_HAWK_AGENT_NOT_AVAILABLE;
      }
    }

    // Container-level results are looked at only after every machine has passed.
    if (!deployed.haveChildrenBeenCalled())
    {
      return STATUS_CONTAINER_NOT_CALLED;
    }
    
    if (!deployed.haveChildrenCompletedSuccessfully())
    {
      return STATUS_CONTAINER_FAILURE;
    }

    return STATUS_SUCCESS;
  }

  public synchronized void clearCache()
  {
    // The uploaded archive is only set to null, because the shared cache may still hold it. The
    // configured archive is owned by this object and is destroyed.
    uploadedArchive = null;
    if(configuredArchive != null)
    {
      configuredArchive.destroy();
      configuredArchive = null;
    }
    // Wrappers already handed out keep their reference to the old overlay. The next wrapper with a
    // null archive name gets a new one.
    overlayVFileFactory = null;
  }

  public java.util.List getContainerConfigurationsByMachine(Machine pMachine)
  {
    java.util.List allContainers = getContainerConfigurations();
    ContainerConfiguration container = null;
    java.util.List containersOnMachine = new ArrayList();

    for (Iterator i = allContainers.iterator(); i.hasNext(); )
    {
      container = (ContainerConfiguration) i.next();

      // Uses the given machine's equals method. Containers with a null machine never match a
      // non-null argument.
      if (pMachine.equals(container.getMachine()))
      {
        containersOnMachine.add(container);
      }
    }

    return containersOnMachine;
  }
  

  public synchronized List getServerDeploymentPlugIns()
  {
    List rval = new ArrayList();

    AdminDomain adminDomain = (AdminDomain) getDomain();

    // Only plug-ins from the administrator model that report they will be called for this
    // configuration are returned, in the model's order.
    Iterator plugIns = ConsoleFactory.getAdministratorModel(adminDomain).getServerDeploymentPlugIns().iterator();

    while(plugIns.hasNext())
    {
      ServerDeploymentPlugIn plugIn = (ServerDeploymentPlugIn) plugIns.next();

      if (plugIn.willPlugInBeCalled(this))
      {
        rval.add(plugIn);
      }
    }

    return rval;
  }
  
  public void onExport(EntityExporter pExporter)
  throws IOException
  {
    getApplicationConfiguration();

    super.onExport(pExporter);

  }

  public String getDisplayableDeploymentStatus(int iStatusCode, Locale locale)
  {
    // Turns a deployment status code into display text for the locale.
    return AbstractPlugInStatus.getDeploymentStatusText(iStatusCode, locale);
  }

  public String getDisplayableDeployedStatus(int iStatusCode, Locale locale)
  {
    // Turns a deployed status code into display text for the locale.
    return AbstractPlugInStatus.getDeployedStatusText(iStatusCode, locale);
  }

  public List getServiceContainerBindings()
  {
    // Flattens the bindings of all services into a new list, in the sorted service order.
    List rval = new ArrayList();
    
    for (Iterator i = getServiceConfigurations().iterator(); i.hasNext(); )
    {
      ServiceConfiguration sc = (ServiceConfiguration) i.next();

      for (Iterator j = sc.getServiceContainerBindings().iterator(); j.hasNext(); )
      {
        rval.add(j.next());
      }
    }
    return rval;
  }

  protected Class[] skipChildrenForDiff()
  {
    // The shared static array is returned directly.
    return SKIP_CHILDREN_CLASSES;
  }

  /**
   * Adds a no-op destroy to the unmodifiable wrapper, so callers that destroy what getVFileFactory
   * returns leave the archive's own shared, library and resource factories intact.
   */
  private class NonDestroyableVFileFactory extends UnmodifiableVFileFactory
  {
    NonDestroyableVFileFactory(VFileFactory pFactory)
    {
      super(pFactory);
    }

    public void destroy()
    {
      // Wrapped VFileFactories should not be destroyed each time they are used in this context  
    }
  }
  
  private synchronized ZipVFileFactory getOverlayVFileFactory()
  throws java.io.IOException, ObjectRepoException
  {
    if(overlayVFileFactory == null)
    {
      // The overlay is read from the same child file content that holds the configured archive. It
      // is built once and reused until clearCache runs.
      FileContent manifestContent = (FileContent)getChildByName(FileContent.class, "New FileContent");
      if(manifestContent == null)
      {
        // create an empty zip vfile factory as there is no content to overlay
        overlayVFileFactory = new ZipVFileFactory();  
      }
      else
      {
        InputStream is = manifestContent.getInputStream();
        // A stream that is already a ZipInputStream is used as is. Any other stream is wrapped
        // first.
        if(is instanceof ZipInputStream == false)
        {
          is = new ZipInputStream(is);
        }
        overlayVFileFactory = new ZipVFileFactory((ZipInputStream) is);
      }
    }
    return overlayVFileFactory;
  }


  public VFileFactory getVFileFactory(String pArchiveName) throws ObjectRepoException
  {
    try
    {
      // This local variable shadows the cached field and holds the overlay chosen for this call.
      ZipVFileFactory overlayVFileFactory = null;

      VFileFactory uploadedVFileFactory;
      // Without an uploaded archive reference, an empty zip factory stands in for the uploaded
      // content, and the overlay is still applied.
      if (getReference(FileContent.class) == null)
      {
        // create an empty zip vfile factory as there is no content to return.
        uploadedVFileFactory = new ZipVFileFactory();
      }
      else
      {
        // A null name selects the whole application's file system.
        if (pArchiveName == null)
        {
          uploadedVFileFactory = getUploadedApplicationArchive().getVFileFactory();
        }
        else if (pArchiveName.equals("Shared Archive.sar"))
        {
          VFileFactory vFileFactory = getUploadedApplicationArchive().getSharedArchive();
          if(vFileFactory != null)
          {
            vFileFactory = new NonDestroyableVFileFactory(vFileFactory);
          }
          return vFileFactory;
        }
        else if (pArchiveName.equals("lib.zip"))
        {
          VFileFactory vFileFactory = getUploadedApplicationArchive().getExternalJarFile();
          if(vFileFactory != null)
          {
            vFileFactory = new NonDestroyableVFileFactory(vFileFactory);
          }
          return vFileFactory;
        }
        else if (pArchiveName.equals("resources.zip"))
        {
          VFileFactory vFileFactory = getUploadedApplicationArchive().getExternalResourceFile();
          if (vFileFactory != null)
          {
            vFileFactory = new NonDestroyableVFileFactory(vFileFactory);
          }
          return vFileFactory;
        }
        else
        {
          // Any other name is treated as a service archive. When no service archive has that name,
          // a class loader extension file with the name is tried.
          ServiceArchive sa = getUploadedApplicationArchive().getServiceArchiveByName(pArchiveName);
          if (sa == null) {
              // this may be a class loader extension file
              uploadedVFileFactory = getUploadedApplicationArchive().getClassLoaderExtensionFile(pArchiveName);
              if (uploadedVFileFactory != null)
              {
                // A class loader extension file is returned without an overlay.
                return uploadedVFileFactory;
              }
              if (getLogger().isRoleActive("debugRole"))
                getLogger().debug("debugRole", getLogCategory(), "Achive " + pArchiveName + " has been removed - ignoring configured DDs.", null);
              // A name that matches no archive part gives null, and the configured descriptors for
              // it are ignored.
              return null;
          }
          uploadedVFileFactory = sa.getVFileFactory();
        }
      }

      if (pArchiveName == null)
      {
        // The whole-application wrapper shares the cached overlay. Its destroy leaves the overlay
        // alone because the archive name is null.
        overlayVFileFactory = getOverlayVFileFactory();
      }
      else
      {
        // For a named archive, the overlay entry with that name is itself read as a nested zip. A
        // new factory is made on each call, and it is empty when there is no such entry. For
        // example, an entry "Orders.par" in the overlay becomes the overlay for the service
        // archive "Orders.par".
        VFile f = getOverlayVFileFactory().get(pArchiveName);
        VFileStream fs = (f instanceof VFileStream) ? (VFileStream)f : null;
        if (fs != null)
        {
          overlayVFileFactory = new ZipVFileFactory(new ZipInputStream(fs.getInputStream()));
        }
        else
        {
          overlayVFileFactory = new ZipVFileFactory();
        }
      }
      // Combines the chosen overlay with the uploaded content. Reads prefer the overlay, and
      // writes go only to it.
      return new WrapperVFileFactory(pArchiveName, overlayVFileFactory, uploadedVFileFactory);
    }
    catch (ObjectRepoException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    }
    catch (IOException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    }
    catch (SAXException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    }
    catch (InstantiationException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    }
    catch (IllegalAccessException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    }
    catch (InvocationTargetException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    }
    catch (XmlAtomicValueCastException e)
    {
      throw new EntityStoreException(getLogCategory(), e);
    }
  }

  /**
   * Presents an overlay zip on top of an uploaded archive factory. Lookups check the overlay
   * first, and creates, deletes and updates change only the overlay, marking the enclosing
   * configuration for storage.
   */
  public class WrapperVFileFactory
      implements VFileFactory
  {
    VFileFactory mFactory;
    ZipVFileFactory mOverlay;
    String mArchiveName;

    WrapperVFileFactory(String pArchiveName, ZipVFileFactory pOverlay, VFileFactory pFactory)
        throws ObjectRepoException
    {
      // Both factories are required, so every delegating method below can assume they are
      // non-null.
      if (pFactory == null)
      {
        throw new IllegalArgumentException("Uploaded VFileFactory must be specified.");
      }
      if (pOverlay == null)
      {
        throw new IllegalArgumentException("Uploaded VFileFactory must be specified.");
      }
      mOverlay = pOverlay;
      mFactory = pFactory;
      mArchiveName = pArchiveName;
    }

    /**
     * Wraps one file so that reads go to whichever file it holds, and the first change moves it
     * into the overlay. Its parent is wrapped too, paired with the original directory of the same
     * URI.
     */
    private class WrapperVFile implements VFile
    {
      VFileFactory mOverlay;
      VFileFactory mWrapper;
      VFileFactory mOriginal;
      VFileDirectory mParent = null;
      VFile mFile;

      WrapperVFile(VFile pFile, VFileFactory pWrapper, VFileFactory pOriginal, VFileFactory pOverlay)
          throws ObjectRepoException
      {
        VFileDirectory parent;

        mFile = pFile;
        mWrapper = pWrapper;
        mOriginal = pOriginal;
        parent = pFile.getParent();
        if (parent != null) {
          // The parent's counterpart in the original factory is found by URI. It may be null when
          // the parent exists only in the overlay.
          mParent = new WrapperVFileDirectory(parent, (VFileDirectory)mOriginal.get(parent.getURI()), mWrapper, mOriginal, pOverlay);
        }
        mOverlay = pOverlay;
      }

      public boolean equals(Object pObj)
      {
        // Equality and hash code are taken from the wrapped file alone.
        return mFile.equals(pObj);
      }

      public int hashCode()
      {
        return mFile.hashCode();
      }

      public Object getProperty(ExpandedName pName)
      {
        return mFile.getProperty(pName);
      }

      public Object setProperty(ExpandedName pName, Object pValue)
      {
        return mFile.setProperty(pName, pValue);
      }

      public Object removeProperty(ExpandedName pName)
      {
        return mFile.removeProperty(pName);
      }

      public Set getPropertyNames()
      {
        return mFile.getPropertyNames();
      }

      public Iterator getAllProperties()
      {
        return mFile.getAllProperties();
      }

      public String getURI()
      {
        return mFile.getURI();
      }

      public String getFullURI()
      {
        return mFile.getFullURI();
      }

      public void moveTo(String pNewURI, boolean pDeleteSource)
          throws ObjectRepoException
      {
        // Moving is not supported through the wrapper.
        throw new UnsupportedOperationException();
      }

      public String getName()
      {
        return mFile.getName();
      }

      public void renameTo(String pName)
          throws ObjectRepoException
      {
        // Renaming is not supported through the wrapper.
        throw new UnsupportedOperationException();
      }

      public VFileDirectory getParent()
          throws ObjectRepoException
      {
        return mParent;
      }

      public void delete()
      {
        try
        {
          // Only a file that exists in the overlay is deleted. A file present only in the uploaded
          // archive is left in place and is still returned by lookups.
          if (mOverlay.exists(getURI()))
          {
            mFile.delete();
          }
        }
        catch (ObjectRepoException e)
        {
          throw new RuntimeException(e);
        }

      }

      public long getModificationTime()
      {
        return mFile.getModificationTime();
      }

      public void setModificationTime(long pTime)
          throws ObjectRepoException
      {
        // The overlay copy is created first, so the timestamp lands in the overlay and never in
        // the uploaded archive.
        createOverlayStream();
        mFile.setModificationTime(pTime);
      }

      public void refresh()
      {
        mFile.refresh();
      }

      public boolean isNew()
      {
        return mFile.isNew();
      }

      public boolean isWritable()
      {
        return mFile.isWritable();
      }

      public boolean isDirty()
      {
        return mFile.isDirty();
      }

      public boolean isDeleted()
      {
        return mFile.isDeleted();
      }

      public VFileFactory getFactory()
      {
        // Returns the wrapping factory rather than the underlying one, so callers keep resolving
        // paths through the overlay view.
        return mWrapper;
      }

      public boolean isValid()
      {
        return mFile.isValid();
      }

      /**
       * Creates the file in the overlay if it is not there yet, so that
       * changes are written to the overlay only.
       */
      protected void createOverlayStream()
          throws ObjectRepoException
      {
        // Runs only when the overlay has no file at this URI. The new overlay file then replaces
        // mFile, and its parent wrapper is rebuilt, so later calls on this wrapper see only the
        // overlay file.
        if (mOverlay.get(getURI()) == null)
        {
          VFile vf = mOverlay.create(getURI(), true);
          VFileDirectory parent = vf.getParent();
          VFileDirectory origParent = null;
          // The new overlay parent is paired with the original directory at the same URI, which
          // keeps child listings merged.
          if (parent != null)
            origParent = (VFileDirectory)mOriginal.get(parent.getURI());
          mParent =  new WrapperVFileDirectory(parent, origParent, mWrapper, mOriginal, mOverlay);
          mFile = vf;
        }
      }


    }

    /**
     * A directory whose listing merges overlay children with the children of the original
     * directory at the same URI.
     */
    private class WrapperVFileDirectory
        extends WrapperVFile
        implements VFileDirectory
    {
      private VFileDirectory originalDirectory;

      WrapperVFileDirectory(VFileDirectory pDirectory, VFileDirectory pOrigDirectory, VFileFactory pWrapper,
          VFileFactory pOriginal, VFileFactory pOverlay)
          throws ObjectRepoException
      {
        super(pDirectory, pWrapper, pOriginal, pOverlay);
        this.originalDirectory = pOrigDirectory;
      }

      public int getChildCount()
          throws ObjectRepoException
      {
        // Counts by walking the merged listing, so each URI is counted once even when it exists in
        // both layers.
        int ii = 0;

        for (Iterator i = getChildren(); i.hasNext(); i.next())
        {
          ii++;
        }

        return ii;
      }


      public java.util.Iterator getChildren()
          throws ObjectRepoException
      {
        // Children are keyed by URI. Overlay entries go in first and take precedence. The returned
        // order follows the HashMap and is not sorted.
        Map mapOverlayToOriginal = new HashMap();

        for (Iterator i = ((VFileDirectory)mFile).getChildren(); i.hasNext(); )
        {
          VFile vf = (VFile) i.next();

          if (vf instanceof VFileStream)
          {
            mapOverlayToOriginal.put(vf.getURI(), new WrapperVFileStream((VFileStream)vf, mWrapper, mOriginal, mOverlay));
          }
          else if (vf instanceof VFileDirectory)
          {
            // Overlay subdirectories are paired with their original counterparts so that their own
            // listings merge as well.
            mapOverlayToOriginal.put(vf.getURI(), new WrapperVFileDirectory((VFileDirectory)vf, (VFileDirectory)mOriginal.get(vf.getURI()), mWrapper, mOriginal, mOverlay));
          }
        }

        //only include a child from original if overlay doesnt have it yet
        if (originalDirectory != null)
        {
          for (Iterator i = originalDirectory.getChildren(); i.hasNext(); )
          {
            VFile abcDir = (VFile) i.next();
  
            // An original child is added only when the overlay has no entry with the same URI. For
            // example, if both layers hold "a.xml", only the overlay's copy is listed.
            if (!mapOverlayToOriginal.containsKey(abcDir.getURI()))
            {
              if (abcDir instanceof VFileStream)
              {
                mapOverlayToOriginal.put(abcDir.getURI(), new WrapperVFileStream((VFileStream)abcDir, mWrapper, mOriginal, mOverlay));
              }
              else if (abcDir instanceof VFileDirectory)
              {
                // A subdirectory found only in the original serves as both the file and its
                // original counterpart.
                mapOverlayToOriginal.put(abcDir.getURI(), new WrapperVFileDirectory((VFileDirectory)abcDir, (VFileDirectory)abcDir, mWrapper, mOriginal, mOverlay));
              }
            }
          }
        }
        return mapOverlayToOriginal.values().iterator();
      }

      public VFileStream createChild(String pName, String pType)
          throws ObjectRepoException
      {
        // The directory is created in the overlay first, so the new child is added there and the
        // uploaded archive is never changed.
        createOverlayStream();
        return ((VFileDirectory)mFile).createChild(pName, pType);
      }

      public VFileDirectory createDirectory(String pName)
          throws ObjectRepoException
      {
        createOverlayStream();
        // As in createChild, the directory is first made to exist in the overlay.
        return ((VFileDirectory)mFile).createDirectory(pName);
      }


    }

    /**
     * A stream wrapper: reads come from whichever file it currently holds, and update writes to
     * the overlay.
     */
    private class WrapperVFileStream
        extends WrapperVFile
        implements VFileStream
    {

      WrapperVFileStream(VFileStream pVFileStream, VFileFactory pWrapper, VFileFactory pOriginal, VFileFactory pOverlay)
          throws ObjectRepoException
      {
        super(pVFileStream, pWrapper, pOriginal, pOverlay);
      }

      public InputStream getInputStream()
          throws ObjectRepoException
      {
        return ((VFileStream)mFile).getInputStream();
      }

      public long getSize()
          throws ObjectRepoException
      {
        return ((VFileStream)mFile).getSize();
      }

      public String getType()
      {
        return ((VFileStream)mFile).getType();
      }

      public void update(InputStream pIS)
          throws ObjectRepoException
      {
        try
        {
          // The whole input is buffered first. A read failure is rethrown as RuntimeException
          // before any overlay file is created or the entity is marked.
          byte[] bytes = ApplicationArchiveFactory.getBytes(pIS);
          createOverlayStream();
          // The enclosing configuration is marked for storage, so the changed overlay is stored
          // with it.
          DeploymentConfigurationImpl.this.markForStorage();
          ((VFileStream)mFile).update(new ByteArrayInputStream(bytes));
        }
        catch (IOException e)
        {
          throw new RuntimeException(e);
        }
      }

    }


    public VFile get(VPath pPath) throws ObjectRepoException
    {
      // Tested by local path, and whatever is found is returned without a wrapper.
      if (mOverlay.exists(pPath.getLocalPath()))
      {
        return mOverlay.get(pPath);
      }
      return mFactory.get(pPath);
    }

    public VFile get(String pFullPath) throws ObjectRepoException
    {
       // The overlay is looked up first. A hit is wrapped so that later writes stay in the
       // overlay.
       VFile vf = mOverlay.get(pFullPath);
       if (vf instanceof VFileStream)
       {
         return new WrapperVFileStream((VFileStream)vf, this, mFactory, mOverlay);
       }
       else if (vf instanceof VFileDirectory)
       {
         // An overlay directory is paired with the original directory at the same URI, so its
         // listing also shows uploaded-only children.
         return new WrapperVFileDirectory((VFileDirectory)vf, (VFileDirectory)mFactory.get(vf.getURI()), this, mFactory, mOverlay);
       }
       // On an overlay miss, the uploaded factory is asked. A result that is neither a stream nor
       // a directory, including null, is returned as is.
       vf = mFactory.get(pFullPath);
       if (vf instanceof VFileStream)
       {
         return new WrapperVFileStream((VFileStream)vf, this, mFactory, mOverlay);
       }
       else if (vf instanceof VFileDirectory)
       {
         return new WrapperVFileDirectory((VFileDirectory)vf, (VFileDirectory)vf, this, mFactory, mOverlay);
       }
       return vf;
    }

    public VFile create(String pName, boolean pOverWrite)
        throws ObjectRepoException
    {
      // New files are created only in the overlay, and the configuration is marked for storage
      // even if create then fails.
      DeploymentConfigurationImpl.this.markForStorage();
      return mOverlay.create(pName, pOverWrite);
    }

    public void delete(String pName)
        throws ObjectRepoException
    {
      // The configuration is marked for storage even when nothing is deleted. Files that exist
      // only in the uploaded archive cannot be removed.
      DeploymentConfigurationImpl.this.markForStorage();
      if (mOverlay.exists(pName))
      {
        mOverlay.delete(pName);
      }
    }

    public boolean exists(String pName)
        throws ObjectRepoException
    {
      // A file exists when either layer has it, and the overlay is checked first.
      if (mOverlay.exists(pName))
      {
        return true;
      }

      return mFactory.exists(pName);
    }

    public boolean existsPersistently(String pName)
    {
      try
      {
        // A repository error in either layer is reported as not existing.
        if (mOverlay.existsPersistently(pName))
        {
          return true;
        }

        return mFactory.existsPersistently(pName);
      }
      catch (ObjectRepoException e)
      {
        return false;
      }
    }

    public boolean isReadable(String pName)
        throws ObjectRepoException
    {
      // A file is readable when either layer reports it readable.
      if (mOverlay.isReadable(pName))
      {
        return true;
      }

      return mFactory.isReadable(pName);
    }

    public SessionId getSessionId()
    {
      // Session, user, listeners, instance info, URI and case sensitivity all come from the
      // overlay factory.
      return mOverlay.getSessionId();
    }

    public void setSessionId(SessionId pSessionId)
    {
      mOverlay.setSessionId(pSessionId);
    }

    public User getUser()
    {
      return mOverlay.getUser();
    }

    public void setUser(User pUser)
    {
      mOverlay.setUser(pUser);
    }

    public VFileDirectory getRootDirectory()
    {
      try
      {
        // The root merges the overlay root with the uploaded root, so listings from the top show
        // both layers.
        return new WrapperVFileDirectory(mOverlay.getRootDirectory(), mFactory.getRootDirectory(), this, mFactory, mOverlay);
      }
      catch (ObjectRepoException e)
      {
        throw new RuntimeException(e);
      }
    }

    public String getURI()
    {
      return mOverlay.getURI();
    }

    /**
     * Only an overlay made for this wrapper is destroyed. The cached overlay, which a wrapper with
     * no archive name shares, and the uploaded factory stay usable.
     */
    public void destroy()
    {
      if (mArchiveName != null)
      {
        mOverlay.destroy();
      }
    }

    public void addVFileListener(VFileListener pListener)
    {
      mOverlay.addVFileListener(pListener);
    }

    public void removeVFileListener(VFileListener pListener)
    {
      mOverlay.removeVFileListener(pListener);
    }

    public InstanceInfo getInstanceInfo()
    {
      return mOverlay.getInstanceInfo();
    }

    public void setInstanceInfo(InstanceInfo pInstanceInfo)
    {
      mOverlay.setInstanceInfo(pInstanceInfo);
    }

    public boolean isCaseSensitive()
    {
      return mOverlay.isCaseSensitive();
    }

    public void save(OutputStream pStream) throws ObjectRepoException
    {
      // Only the overlay content is written. The uploaded archive is not part of the output.
      mOverlay.save(pStream);
    }

    protected void finalize()
    throws Throwable
    {
      // Follows the same rule as destroy. The field is then set to null so the overlay is not
      // destroyed twice by this wrapper.
      if (mOverlay != null && mArchiveName != null)
      {
        mOverlay.destroy();
        mOverlay = null;
      }
    }
  }
  
  /**
   * Returns containers for all of the bindings.
   */
  public List getOSProcessConfigurations()
  {
    // Map keys remove duplicates, so a container bound by several services appears once. Entry
    // order follows the HashMap.
    Map map = new HashMap();
    
    List bindings = getServiceContainerBindings();
    
    for (Iterator si = bindings.iterator(); si.hasNext(); )
    {
      map.put(((ServiceContainerBinding)si.next()).getOSProcess(), null);
    }

    // The list is unmodifiable, and it is a snapshot taken at call time.
    return Collections.unmodifiableList(new ArrayList(map.keySet()));
  }
  
  protected String[] skipFieldsForDiff()
  {
    // Copies the superclass's skip list and appends the stored deployment status, so a status
    // change alone does not count as a difference.
    String[] superSkips = super.skipFieldsForDiff();
    String[] rval = new String[superSkips.length+1];
    System.arraycopy(superSkips, 0, rval, 0, superSkips.length);
    rval[rval.length-1] = "mLastDeploymentStatus";
    return rval;
  }
  
  /**
   * Derives the version number of this DeploymentConfiguration based on the
   * active DeploymentConfigurationRevision's name.
   *
   * @return a non-null version number of this DeploymentConfiguration.
   */
  public String getVersionNumber()
  {
    String num = "1";

    DeploymentConfigurationRevision revision;

    try
    {
      // Any failure along the chain, such as no active deployment, is caught, and the default "1"
      // is kept.
      revision = this.getApplicationConfiguration().getActiveDeployment().getDeploymentConfigurationRevision();
    }
    catch (Throwable t)
    {
      revision = null;
    }

    // The revision name is returned unchanged as the version string.
    if (null != revision)
      num = revision.getName();
  
    return num;
  }

  public FileContent addApplicationDataFile(String pFileContentName,
      InputStream pInputStream, long pInputStreamSize)
  {
    // A stored URI has three states. Null means none was ever recorded, and the file is found by
    // name. An empty string means the file was removed, and a new one is created. Any other value
    // is looked up by URI.
    String fileURI = null;
    if("DAT".equals(pFileContentName))
      fileURI = mDATFileURI;
    else if("VFile".equals(pFileContentName))
      fileURI = mVFileURI;
    
    // The default name joins this configuration's ID and the tag. For example, ID "abc" and tag
    // "DAT" give "abc_DAT".
    String fileName = getID() + '_' + pFileContentName;
    MutableFileContent rval;
      
    // Without a stored URI the file content is looked up in the domain by a
    // name made of this configuration's id and the file tag.
    if(fileURI != null)
    {
      if(fileURI.length() > 0)
        rval = (MutableFileContent)getDomain().getEntityByURI(fileURI, FileContent.class);
      else
        rval = null;
    }
    else
      rval = (MutableFileContent)getDomain().getChildByName(FileContent.class, fileName);
    
    // When no existing file is found, a new file content is added to the domain, not under this
    // entity.
    if(null == rval)
    {
      rval = (MutableFileContent)getMutableDomain().addChild(DefaultFileContent.class, fileName);
    }
    
    // Mark that this archive is using a data file
    if("DAT".equals(pFileContentName))
    {
      mDATFileURI = rval.getURI();
    }
    else if("VFile".equals(pFileContentName))
    {
      mVFileURI = rval.getURI();
    }

    // The content is replaced on every call, even when an existing file content was reused.
    rval.setInputStream(pInputStream, pInputStreamSize);
    
    return rval;
  }

  public void removeApplicationDataFile(String pFileContentName)
  {
    MutableFileContent feature = (MutableFileContent)getApplicationDataFile(pFileContentName);

    if(null != feature)
    {
      // The file is only marked for deletion. It goes away when the domain stores the change.
      feature.markForDeletion();
    }
    
    // An empty URI records the removal. getApplicationDataFile then returns null, and the next add
    // creates a fresh file content.
    if("DAT".equals(pFileContentName))
    {
      mDATFileURI = "";
    }
    else if("VFile".equals(pFileContentName))
    {
      mVFileURI = "";
    }
  }

  public FileContent getApplicationDataFile(String pFileContentName)
  {
    // Looks up without an association.
    return getApplicationDataFile(pFileContentName, null);
  }

  public FileContent getApplicationDataFile(String pFileContentName, String pAssociation)
  {
    String fileURI = null;
    FileContent rval = null;

    if("DAT".equals(pFileContentName))
    {
      fileURI = mDATFileURI;
    }
    else if("VFile".equals(pFileContentName))
    {
      fileURI = mVFileURI;
    }
    
    // An empty URI means the file was removed, so the lookup stops before touching the domain.
    if("".equals(fileURI))
      return null;

    if(fileURI != null)
    {
      rval = (FileContent)getDomain().getEntityByURI(fileURI, FileContent.class);
    }
    else
    {
      // Only when no URI has been recorded is the file found by the name built from the ID and
      // tag.
      String fileName = getID() + '_' + pFileContentName;
      rval = (FileContent)getDomain().getChildByName(FileContent.class, fileName);
    }
    
    return rval;
  }

  public String getLocalDatFileLocation(String pLabel)
  {
    String deploymentName = getApplicationConfiguration().getDeploymentName();
    // When the domain home equals the home directory returned by getTRAHome, the domain name is
    // appended. For example, with domain "D" and deployment "App", the result is
    // ".../D/data/App.dat".
    String domainDir = SystemEnvironment.getDomainHome(getDomain().getName(), pLabel);
    if (domainDir.equals(SystemEnvironment.getTRAHome()))
    {
      // make sure the domain directory is different from TRAHOME.
      domainDir += '/' + getDomain().getName();
    }
    // The result is the DAT file path under the domain's data folder, named after the deployment.
    return domainDir + "/data/" + deploymentName + ".dat";
  }

  public String getLocalVFileLocation(String pLabel)
  {
    String deploymentName = getApplicationConfiguration().getDeploymentName();
    // The domain directory is resolved the same way as for the DAT file.
    String domainDir = SystemEnvironment.getDomainHome(getDomain().getName(), pLabel);
    if (domainDir.equals(SystemEnvironment.getTRAHome()))
    {
      // make sure the domain directory is different from TRAHOME.
      domainDir += '/' + getDomain().getName();
    }

    // The result is the VFile root under datafiles, for example ".../datafiles/App_root".
    return domainDir + "/datafiles/" + deploymentName + "_root";
  }

  public boolean deploymentUsesDATFile()
  {
    // A single binding that supports a local DAT file is enough.
    List scbs = getServiceContainerBindings();

    for(Iterator scbi = scbs.iterator(); scbi.hasNext(); )
    {
      ServiceContainerBinding scb = (ServiceContainerBinding)scbi.next();

      if(scb.deploymentSupportsLocalDATFile())
        return true;
    }

    return false;
  }
  public boolean deploymentUsesVFiles()
  {
    // A single binding that supports local VFiles is enough.
    List scbs = getServiceContainerBindings();

    for(Iterator scbi = scbs.iterator(); scbi.hasNext(); )
    {
      ServiceContainerBinding scb = (ServiceContainerBinding)scbi.next();

      if(scb.deploymentSupportsLocalVFiles())
        return true;
    }

    return false;
  }
  public String lookupRepoInstanceURL()
  {
    ApplicationArchive configuredApp = null;
    try
    {
      // A missing archive is treated the same as no URL.
      configuredApp = getConfiguredApplicationArchive();
    }
    catch (IllegalArgumentException iex)
    {
      //okay ignore
    }
    if(configuredApp == null)
    {
      if (Logger.getLogger().isRoleActive("debugRole"))
        Logger.getLogger().debug("debugRole", this.getLogCategory(), "Server side delete plugin is ignoring application " + getApplicationConfiguration().getName() + " because it does not have an archive associated with it.", null);
      return null;
    }
    // The repository-instance descriptor is found by its fixed descriptor name, the same name that
    // updateRepoInstanceName uses.
    RepoInstance ri = (RepoInstance)configuredApp.getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
                                                                                   "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
    if(ri == null)
    {
      return null;
    }
    else
    {
      // A local repository instance has no URL to report, so null is returned for it as well.
      if(ri.getSelectedRepoInstanceConfiguration() instanceof LocalRepoInstanceConfiguration)
      {
        return null;
      }

      return ri.getRepoURL();
     }    
  }
  
  public boolean isSelectedRepoInstanceLocal()
  {
    ApplicationArchive configuredApp = null;
    try
    {
      // Any IllegalArgumentException from loading the archive is treated as having no archive.
      configuredApp = getConfiguredApplicationArchive();
    }
    catch (IllegalArgumentException iex)
    {
      //okay ignore
    }
    
    if(configuredApp == null)
    {
      return false;
    }
    
    RepoInstance ri = (RepoInstance)configuredApp.getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
        "TIBCO BusinessWorks and Adapters Deployment Repository Instance");     
    
    
    // The result is true only when the descriptor exists and its selected configuration is local.
    if(ri != null)
    {
      if(ri.getSelectedRepoInstanceConfiguration() instanceof LocalRepoInstanceConfiguration)
      {
        return true;
      }
    }
    return false;
  }

  public boolean isRepoInstanceURLSet() 
  {
    return repoInstanceURLSet;
  }

  public String getRepoInstanceURL() 
  {
    return repoInstanceURL;
  }

  public void setRepoInstanceURL(String url) 
  {
    // Marks the entity for storage only when the URL value changes.
    maybeMarkForStorage(this.repoInstanceURL, url);
    repoInstanceURL = url;

   // The first call marks the entity for storage even when the value did not change, because the
   // flag itself is stored state.
   if(!repoInstanceURLSet)
    {
      markForStorage();
      repoInstanceURLSet = true;
    }    
  }

  public void setSymmetricKeyEnable(boolean enable) {
    // Stored as the string "true" or "false" in the generic property map.
    setProperty(SYMMETRIC_KEY_ENABLED_PROPERTY, Boolean.toString(enable));
    markForStorage();
  }
  
  public boolean getSymmetricKeyEnable() {
    String enable = getProperty(SYMMETRIC_KEY_ENABLED_PROPERTY);
    // A missing or empty property reads as false. Otherwise the text is parsed, so any value other
    // than a case-insensitive "true" is false.
    if (enable != null && enable.length() != 0) {
      return Boolean.parseBoolean(enable);
    } else {
      return false;
    }    
  }

  public String getSymmetricKeyEnableValue() {
    // Returns the raw stored text, which is null when the flag was never set.
    return getProperty(SYMMETRIC_KEY_ENABLED_PROPERTY);
  }
  
  public void setSymmetricKeyUsing(boolean enable) {
    // Stored as the string "true" or "false".
    setProperty(SYMMETRIC_KEY_USING_PROPERTY, Boolean.toString(enable));
    markForStorage();
  }
  
  public boolean getSymmetricKeyUsing() {
    String using = getProperty(SYMMETRIC_KEY_USING_PROPERTY);
    // The comparison ignores case, and a missing property reads as false.
    return "true".equalsIgnoreCase(using);
  }
}
