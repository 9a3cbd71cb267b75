/*
 * Models one service's settings inside a deployment configuration and decides how that service can
 * be bound to containers and whether it needs redeploying. The settings are type, configuration
 * text, reset count and interval, rulebase, an enabled flag, a deletion flag and a fault-tolerance
 * preference. Child entities hang off it: container bindings, a fault-tolerance config, a monitor
 * config and a WSDL file content. It reads this service's archive out of the parent's uploaded and
 * configured application archives to find valid container software and container configurations.
 * Deployment status is layered: getComponentDeploymentStatus judges the service alone, and
 * computeDeploymentStatus adds the parent configuration, each binding and each bound container.
 * Every setter calls markForStorage, which also marks the parent deployment configuration.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.archive.helpers.RequiredComponents;
import com.tibco.archive.helpers.StartAsOneOf;
import com.tibco.archive.helpers.SupportsFaultTolerance;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.admindomain.FaultToleranceConfig;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentStatus;
import com.tibco.pof.admindomain.ServiceRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.admindomain.build.MutableContainerSoftware;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.admindomain.build.MutableFileContent;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.admindomain.monitor.MonitorConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.MonitorConfigurationImpl;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.log.Logger;
import com.tibco.pof.log.MFileSinkConfig;
import com.tibco.pof.rendezvous.impl.FaultToleranceConfigImpl;
import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.ws.wsdl.WsPort;
import com.tibco.xml.ws.wsdl.WsService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

public class ServiceConfigurationImpl extends AbstractLogicalEntity implements MutableServiceConfiguration
{

	/**
	 * Name of the FileContent child that holds the concrete WSDL; get/setConcreteWsdlForEngine
	 * both look the child up by this name.
	 */
	private static final String WSDL_FILE_NAME = "WsdlFileName";
	/**
	 * Plain persisted values; each setter below flags the entity for storage before assigning.
	 */
	protected String _type;

	protected String _configuration;

	protected int _resetCount;

	protected int _resetInterval;

	protected String _rulebase;

	/**
	 * True means deletion is deferred to the next revision; markForDeletion sets it when a
	 * deployed copy exists, and unMarkForDeletionOnNextRevision clears it. While set,
	 * getComponentDeploymentStatus reports DEPLOYABLE_DELETE and onStore skips validation.
	 */
	protected boolean mMarkedForDeletion = false;

	/**
	 * Stored inverted, so the default false means enabled; isEnabled returns its negation.
	 */
	protected boolean mDisabled = false;
	
	/**
	 * Lazily built bean list for template rendering; transient, so it is not persisted and is
	 * rebuilt after deserialization.
	 */
	private transient volatile List beans = null;

    /**
     * Raw user preference only; getIsFT reports it just when fault tolerance is supported and more
     * than one binding is active.
     */
    protected boolean _isFT = true; // default for this is true

    private transient String applicationInfo = null;

    public String getApplicationInfo()
    {
        // The first call renders the template against getBeans (domain, deployment configuration,
        // this service), and the cached string is returned on every later call.
        if (applicationInfo == null)
        {
            applicationInfo = StringTemplateBuilder.toString("%%ServiceConfiguration.Attribute(Name)%%", getBeans());
        }
        return applicationInfo;
    }



	/**
	 * Returns true when there is no uploaded archive, no RequiredComponents descriptor, or an
	 * empty reference list; otherwise each reference must resolve to at least one valid component
	 * software on the machine, and the first one that doesn't returns false.
	 */
	public boolean areRequiredComponentsInstalledOnMachine(Machine machine) 
	throws IOException, SAXException, InstantiationException, IllegalAccessException, 
			InvocationTargetException, XmlAtomicValueCastException 
	{
		if (getUploadedServiceArchive() == null)
		{
			return true;
		}
		
		// The uploaded archive is looked up a second time here; the null check above only decided
		// the early return.
		RequiredComponents requiredComponents = (RequiredComponents) getUploadedServiceArchive().getDeploymentDescriptorByName
				(RequiredComponents.DEPLOYMENT_DESCRIPTOR_TYPE, "RequiredComponents");
		if (requiredComponents == null)
		{
			// no required components - OK
			return true;
		}
		
		Iterator requiredIt = requiredComponents.getComponentSoftwareReferences().iterator();
		while(requiredIt.hasNext())
		{
			ComponentSoftwareReference reference = (ComponentSoftwareReference) requiredIt.next();
			List componentSoftwares = machine.getValidComponentSoftwares(reference);
			// A null list and an empty list both count as the component being absent from the
			// machine.
			if (componentSoftwares == null || componentSoftwares.size() == 0)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Walks every machine in the domain, each enabled product, each feature and each container
	 * software. Without a StartAsOneOf descriptor any software qualifies; with one, the software
	 * must match at least one of its references. In both cases the required components must be
	 * installed on the software's machine. The result is sorted, and it is empty when the archive
	 * is missing or its lookup throws.
	 */
	public List getValidContainerSoftwares()
			throws
							IOException,
							SAXException,
							InstantiationException,
							IllegalAccessException,
							InvocationTargetException,
							XmlAtomicValueCastException
    {
		// This finds all of the ContainerSoftwares
		// I use the start as one of constraint for valid ContainerSoftware
        List validContainerSoftwares = new ArrayList();
		// Only this first lookup is guarded; a failure in the later StartAsOneOf lookup propagates
		// to the caller.
		try
		{
			ServiceArchive uploadedServiceArchive = getUploadedServiceArchive();
			if (uploadedServiceArchive == null)
			{
				return validContainerSoftwares;
			}
		}
		catch (Throwable t)
		{
			// Cannot get uploaded service archive for some reason - so just return.
			return validContainerSoftwares;
		}
		
		// A null descriptor means the service places no restriction on which container software it
		// starts in.
		StartAsOneOf startAs = (StartAsOneOf) getUploadedServiceArchive().getDeploymentDescriptorByName
				(StartAsOneOf.DEPLOYMENT_DESCRIPTOR_TYPE, "StartAsOneOf");
		
		Iterator machineItr = (((AdminDomain)getDomain()).getMachines()).iterator();

		while (machineItr.hasNext()) 
		{
			Machine machine = (Machine) machineItr.next();
			Iterator productItr = (machine.getProducts()).iterator();
			
			while (productItr.hasNext()) {
				Product product = (Product) productItr.next();
				
                // If product is not enabled navigate through next product.
                if(!product.isEnabled())
                    continue;

                Iterator featureItr = product.getFeatures().iterator();
				while (featureItr.hasNext()) {
					Feature feature = ((Feature) featureItr.next());
                        Iterator cSoftwareItr = feature.getContainerSoftware().iterator();

                        while(cSoftwareItr.hasNext()){
                                ContainerSoftware containerSoftware = (ContainerSoftware) cSoftwareItr.next();
                                // The machine is reached through the software's own feature and
                                // product, and the required-components check is repeated for each
                                // container software.
                                Machine m = containerSoftware.getFeature().getProduct().getMachine();
                                // Both branches end in the same required-components check; they
                                // differ only in whether a StartAsOneOf match is needed first.
                                if (startAs == null) {
                                if (areRequiredComponentsInstalledOnMachine(m))
                                {
						        validContainerSoftwares.add(containerSoftware);
                                }
                                else
						{
							getLogger().debug("warnRole", getLogCategory(), "Cannot map required components for container software " 
							+  containerSoftware + " on machine " + m, null);
						}
                            } else {
                                // Stays false unless some reference matches; the loop stops at the
                                // first match.
                                boolean addMe = false;
                                Iterator componentSoftwareDDIt = startAs.getComponentSoftwareReferences().iterator();
                                while(componentSoftwareDDIt.hasNext())
                                {
                                    ComponentSoftwareReference componentSoftwareRef = 
                                            (ComponentSoftwareReference) componentSoftwareDDIt.next();
                                        if(containerSoftware.matches(componentSoftwareRef))
                                    {
                                        addMe = true;
                                            break;
                                        }
                                    }
                                if (addMe)
                                {
                                    // Software that matches StartAsOneOf but lacks required
                                    // components is only logged at debug level, not returned.
                                    if (areRequiredComponentsInstalledOnMachine(m))
                                    {
							validContainerSoftwares.add(containerSoftware);
                                }
                                    else
				{
							getLogger().debug("warnRole", getLogCategory(), "Cannot map required components for container software " 
											+  containerSoftware + " on machine " + m, null);
								}
							}
						}
					}
				}
			}
		}
			
		// Relies on the ContainerSoftware elements being mutually Comparable; Collections.sort
		// throws ClassCastException otherwise.
		Collections.sort(validContainerSoftwares);
		
		return validContainerSoftwares;
	}

    /**
     * Example: with fault tolerance supported and three bindings, one of them marked for deletion,
     * two are active, and since 2 > 1 the stored _isFT is returned. With only one active binding
     * the result is false whatever _isFT holds.
     */
    public boolean getIsFT()
    {
        if (!supportsFaultTolerance())
        {
            return false;
        }
        else
        {
            int activeBindings = 0;
            Iterator bindingItr = getServiceContainerBindings().iterator();
            while (bindingItr.hasNext())
            {
                ServiceContainerBinding binding =
                        (ServiceContainerBinding) bindingItr.next();
                if (!binding.isMarkedForDeletionOnNextRevision())
                {
                    ++activeBindings;
                }
            }

            if (activeBindings > 1)
            {
                return _isFT;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Stores the raw preference; getIsFT can still report false if support or active bindings are
     * lacking.
     */
    public void setIsFT(boolean isFT)
    {
        markForStorage();
        _isFT = isFT;
    }

    /**
     * Unlike getIsFT, returns the stored preference without checking support or binding count.
     */
    public boolean getIsFTEnabled()
    {
        return _isFT;
    }

	/**
	 * Final, so every subclass is registered under the ServiceConfiguration interface type;
	 * onStore-style type checks compare against these interface classes.
	 */
	public final Class getEntityType()
	{
		return ServiceConfiguration.class;
	}

	public String getType()
	{
		return _type;
	}

	/**
	 * Same pattern as the other setters: markForStorage also flags the parent deployment
	 * configuration through the override below.
	 */
	public void setType(String type)
	{
		markForStorage();

		_type = type;
	}

	public String getConfiguration()
	{
		return _configuration;
	}

	public void setConfiguration(String configuration)
	{
		markForStorage();

		_configuration = configuration;
	}

	public int getResetCount()
	{
		return _resetCount;
	}

	public void setResetCount(int resetCount)
	{
		markForStorage();

		_resetCount = resetCount;
	}

	public int getResetInterval()
	{
		return _resetInterval;
	}

	public void setResetInterval(int resetInterval)
	{
		markForStorage();

		_resetInterval = resetInterval;
	}

	public String getRulebase()
	{
		return _rulebase;
	}

	public void setRulebase(String rulebase)
	{
		markForStorage();

		_rulebase = rulebase;
	}

	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#getDeploymentConfiguration()
	 */
	public DeploymentConfiguration getDeploymentConfiguration()
	{
		// The store parent is expected to be a DeploymentConfiguration; a null parent yields null,
		// and a parent of another type fails the cast.
		return (DeploymentConfiguration)getEntityStoreParent();
	}

	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#getServiceContainerBindings()
	 */
	public Collection getServiceContainerBindings()
	{
		// Returns every child of the binding type, including bindings marked for deletion; callers
		// such as getIsFT filter those out themselves.
		return getChildren(ServiceContainerBinding.class);
	}

	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#addServiceContainerBinding(Class)
	 */
	public MutableServiceContainerBinding addServiceContainerBinding(Class implementation)
	{
		// Rejects an unsuitable class before any child is created, so a bad argument leaves no
		// partial child behind.
		if (!ServiceContainerBinding.class.isAssignableFrom(implementation))
		{
			throw new IllegalArgumentException("Class " + implementation.getName() + " must implement the ServiceContainerBinding class ");
		}

		ServiceContainerBindingImpl serviceContainerBinding;
		try
		{
			// The result is cast to ServiceContainerBindingImpl, so the class must be that type or
			// a subclass; a ClassCastException here is caught below like any other failure.
			serviceContainerBinding = (ServiceContainerBindingImpl)addChild(
					implementation, "New ServiceContainerBinding");

			// Each new binding gets a tracing file sink under logs/, named from the binding's name
			// at this moment, before any later setName.
			MFileSinkConfig sinkConfig = (MFileSinkConfig)serviceContainerBinding.
			addSinkConfig(MFileSinkConfig.class, "tracing");
			sinkConfig.setRelativeFileName("logs/" + serviceContainerBinding.getName() + ".log");
			
			serviceContainerBinding.mUseBindingAttributes = true;
		}
		catch (Exception e)
		{
			// Any failure, checked or not, is logged at debug level and rethrown unchecked,
			// carrying only the original exception's toString text.
			getLogger().debug("errorRole", getLogCategory(),
					Logger.getExceptionStackTrace(e), null);
			throw new RuntimeException(e.toString());
		}
		return serviceContainerBinding;
	}

	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#getServiceContainerBindingByName(String)
	 */
	public ServiceContainerBinding getServiceContainerBindingByName(String name)
			throws EntityNotFoundException
	{
		ServiceContainerBinding value = (ServiceContainerBinding)getChildByName(
				ServiceContainerBinding.class, name);
		if (value == null)
		{
			// A null lookup becomes EntityNotFoundException; the final flag is false here for a
			// lookup by name and true in the ID variant below.
			throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), 
			                                  ServiceContainerBinding.class, name, this, false);
		}
		return value;
	}

	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#getServiceContainerBindingByID(String)
	 */
	public ServiceContainerBinding getServiceContainerBindingByID(String id)
			throws EntityNotFoundException
	{
		ServiceContainerBinding value = (ServiceContainerBinding)getChildByID(
				ServiceContainerBinding.class, id);
		if (value == null)
		{
			throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), 
			                                  ServiceContainerBinding.class, id, this, true);
		}
		return value;
	}
	
    @Override
    public String toString()
    {
        // The detailed form, with type and configuration, is printed only when the domain-wide
        // show-details switch is on.
        if (AdministrationDomain.isShowDetails())
        {
            StringBuffer sb = new StringBuffer();

            sb.append(getName() + "{");

            sb.append("type=" + _type);
            sb.append(", configuration=" + _configuration);

            sb.append("}");

            return sb.toString();
        }
        else
        {
            return super.toString();
        }
    }


    @Override
    public void onStore(Entity ormParent)
    throws EntityInvalidSyntaxException, EntityLockedException
    {
        // Ensures that the FaultToleranceConfig entity is present.
        getFaultToleranceConfig();
        // The fault-tolerance child is ensured even for an entity marked for deletion; validation
        // and binding storage run only when it is not marked.
        if (!this.isMarkedForDeletionOnNextRevision())
        {

            // The base store logic runs before the parent checks, so a wrongly parented entity is
            // rejected after that step.
            super.onStore(ormParent);

            if (getEntityStoreParent() == null)
            {
                throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                                                       "POF-12035", new String[] { ServiceConfiguration.class.getName(),
                                DeploymentConfiguration.class.getName(), EntityDomain.class
                        .getName()});
            }
            // Compares class identity, so the parent's getEntityType must return exactly the
            // DeploymentConfiguration interface.
            if (getEntityStoreParent().getEntityType() != DeploymentConfiguration.class)
            {
                throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                                                       "POF-12035", new String[] { ServiceConfiguration.class.getName(),
                                DeploymentConfiguration.class.getName(),
                                getEntityStoreParent().getEntityType().getName()});
            }

            // Flags every binding so the bindings are stored together with their service.
            Iterator i = getServiceContainerBindings().iterator();
            while (i.hasNext())
            {
                MutableServiceContainerBinding binding = (MutableServiceContainerBinding) i.next();
                binding.markForStorage();
            }
        }
    }

    /**
     * @see com.tibco.pof.admindomain.ServiceConfiguration#getFaultToleranceConfig()
     */
    public FaultToleranceConfig getFaultToleranceConfig()
    {
        FaultToleranceConfig child
                = (FaultToleranceConfig) getChild(FaultToleranceConfig.class);

        // Created lazily only on a mutable entity; a read-only entity without the child returns
        // null.
        if (child == null)
        {
            if (isMutable())
            {
                child = addFaultToleranceConfig(FaultToleranceConfigImpl.class);
            }
        }

        return child;
    }

    /**
     * @see com.tibco.pof.admindomain.build.MutableServiceConfiguration#addFaultToleranceConfig(Class)
     */
    public FaultToleranceConfig addFaultToleranceConfig(Class implementation)
    {
        // Rejects an unsuitable class before addChild runs.
        if (!FaultToleranceConfig.class.isAssignableFrom(implementation))
        {
            throw new IllegalArgumentException("Argument implementation must implement the FaultToleranceConfig interface");
        }

        try
        {
            // The child is named after the interface's fully qualified class name, and getChild
            // finds it by type.
            FaultToleranceConfig faultToleranceConfig = (FaultToleranceConfig)addChild(
                    implementation, FaultToleranceConfig.class.getName());
            return faultToleranceConfig;
        }
        catch (Exception e)
        {
            getLogger().debug("errorRole", getLogCategory(),
                    Logger.getExceptionStackTrace(e), null);
            throw new RuntimeException(e.toString());
        }
    }
    
	/**
	 * A product appears once per binding that uses it, so duplicates are kept; bindings without a
	 * product are skipped, and the list cannot be modified.
	 */
	public List getProducts()
	{
		List products = new ArrayList();
		Iterator bindings = getServiceContainerBindings().iterator();
		while (bindings.hasNext())
		{
			ServiceContainerBinding serviceContainerBinding =
					(ServiceContainerBinding) bindings.next();
			Product product = serviceContainerBinding.getProduct();
			if (product != null)
			{
				products.add(product);
			}
		}
		return Collections.unmodifiableList(products);
	}
	
	public MutableServiceArchive getMutableConfiguredServiceArchive()
	throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException
	{
		// A null configured archive passes through as null; an archive that is not mutable fails
		// the cast.
		return (MutableServiceArchive) getConfiguredServiceArchive();
	}
	
	/**
	 * @see com.tibco.pof.admindomain.build.MutableServiceConfiguration#removeServiceContainerBinding(com.tibco.pof.admindomain.ServiceContainerBinding)
	 */
	public void removeServiceContainerBinding(ServiceContainerBinding serviceContainerBinding)
	{
		((MutableServiceContainerBinding)serviceContainerBinding).markForDeletion();
	}

	public ServiceArchive getUploadedServiceArchive()
			throws IOException,
							SAXException,
							InstantiationException,
							IllegalAccessException,
							InvocationTargetException,
							XmlAtomicValueCastException
	{
		// Has no null guards: it needs a parent deployment configuration that has an uploaded
		// application archive. The service archive is found by this service's name.
		return getDeploymentConfiguration().getUploadedApplicationArchive().getServiceArchiveByName(getName());
	}
	
	/**
	 * Unlike the uploaded lookup, each missing link here (parent, then configured archive) yields
	 * null.
	 */
	public ServiceArchive getConfiguredServiceArchive()
			throws IOException,
							SAXException,
							InstantiationException,
							IllegalAccessException,
							InvocationTargetException,
							XmlAtomicValueCastException
	{
		DeploymentConfiguration dc = getDeploymentConfiguration();
		if (dc == null)
		{
			return null;
		}
		ApplicationArchive configuredApplicationArchive = dc.getConfiguredApplicationArchive();
		if (configuredApplicationArchive == null)
		{
			return null;
		}
		return configuredApplicationArchive.getServiceArchiveByName(getName());
	}
	
	/**
	 * This method will check if the service needs to be redeployed to an healthy working state 
	 * The different use cases when the status can be 
	 * - Disabled 
	 * - Marked for deletion
	 * - Un Deployable 
	 * - Artifacts Changed ( Different Archives)
	 * - Configuration changed
	 * - In Sync
	 */
	public int getComponentDeploymentStatus()
	{
		// Check if the service is disabled.
		if (!this.isEnabled())
		{
			return DISABLED;	
		}
		
		// Check if the service is marked for deletion 
		if (this.isMarkedForDeletionOnNextRevision())
		{
			return DEPLOYABLE_DELETE;
		}
		
		// Check if the service still needs configuration
		if (this.isConfigurationNeeded())
		{
			return NEEDS_CONFIGURATION;
		}
		
		// Domain OS process bindings count without any deployability check, while container
		// bindings count only when isDeployable is true.
		if (getDeployableContainerConfigurations().size() == 0
				&& getDeployableDomainOSProcesses().size() == 0)
		{
            return NEEDS_CONTAINER;
		}
		
		// While the application has never been deployed, every service is new regardless of its
		// own changes.
		if (!getDeploymentConfiguration().getApplicationConfiguration().isDeployed())
		{
			return DEPLOYABLE_NEW;
		}
		
		// The deployed copy comes from the active deployment's runtime configuration; see
		// getDeployedServiceConfiguration.
		ServiceConfiguration deployedServiceConfiguration = getDeployedServiceConfiguration();
		// Check if null. If yes, then the initial deployment is not yet done.
		if (deployedServiceConfiguration == null)
		{
			// If the Deployed revision of service is null
			// It could be possible that the Pending revision has that service
			Deployment deployment = getDeploymentConfiguration().getApplicationConfiguration().getActiveDeployment();
			// Each missing link in the active deployment chain ends the search with
			// DEPLOYABLE_NEW, and a warning is logged.
			if (deployment == null)
			{
				getLogger().debug("warnRole", getLogCategory(), "Failed to retrieve Deployment while getting the status of binding : "
				+ this.getName(), null);
				return DEPLOYABLE_NEW;
			}
			ApplicationDeploymentStatus ads = deployment.getActiveApplicationDeploymentStatus();
			if (ads == null)
			{
				getLogger().debug("warnRole", getLogCategory(), "Failed to retrieve ApplicationDeploymentStatus while getting the status of binding : "
						+ this.getName(), null);
				return DEPLOYABLE_NEW;
			}
			DeploymentConfigurationRevision dcr = ads.getDeploymentConfigurationRevision();
			if (dcr == null)
			{
				getLogger().debug("warnRole", getLogCategory(), "Failed to retrieve DeploymentConfigurationRevision while getting the status of binding : "
						+ this.getName(), null);
				return DEPLOYABLE_NEW;
			}
			DeploymentConfiguration dc = dcr.getDeploymentConfiguration();
			if (dc == null)
			{
				getLogger().debug("warnRole", getLogCategory(), "Failed to retrieve revision DeploymentConfiguration while getting the status of binding : "
						+ this.getName(), null);
				return DEPLOYABLE_NEW;
			}
			try
			{
				// The service is matched by ID in the revision that was last sent. Both null and
				// EntityNotFoundException mean it was not part of that revision.
				ServiceConfiguration sc = dc.getServiceConfigurationByID(this.getID());
				if (sc == null)
				{
					return DEPLOYABLE_NEW;
				}
				
			}
			catch (EntityNotFoundException enfe)
			{
				// service not in the pending revision.
				return DEPLOYABLE_NEW;
			}
			// The service was in the last sent revision yet has no deployed copy, so that
			// deployment of it is reported as failed.
			return DEPLOYABLE_NEW_LAST_DEPLOY_FAILED;
		}
		else
		{
			try
			{
				 // Verify if the underlying archives have changed.
				if(this.getConfiguredServiceArchive()!=null)
				{
					// Both archives are diffed against the deployed copy's archives. A
					// descriptor-only change outranks an archive change: if one diff reports an
					// archive update and the other a descriptor update, DEPLOYABLE_DD_UPDATE is
					// returned.
					String uploadedArchiveDiffResult = this.getUploadedServiceArchive().diffServiceArchiveExtended(
							deployedServiceConfiguration.getUploadedServiceArchive(), true);
					String configuredArchiveDiffResult = this.getConfiguredServiceArchive().diffServiceArchiveExtended(
							deployedServiceConfiguration.getConfiguredServiceArchive(), true);
					if (configuredArchiveDiffResult.equals("UPDATED_DD_DEPLOY_NECESSARY") || 
							uploadedArchiveDiffResult.equals("UPDATED_DD_DEPLOY_NECESSARY"))
					{
						return DEPLOYABLE_DD_UPDATE;
					}
					if (configuredArchiveDiffResult.equals("UPDATED_ARCHIVE_DEPLOY_NECESSARY") ||
							uploadedArchiveDiffResult.equals("UPDATED_ARCHIVE_DEPLOY_NECESSARY"))
					{
						return DEPLOYABLE_ARCHIVE_UPDATE;
					}
				}
			}
			catch (Exception t)
			{
				getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t), null);
				// Any failure while diffing is treated as an archive change, so the status leans
				// toward redeploying.
				return DEPLOYABLE_ARCHIVE_UPDATE;				
			}
			
			// The archives have not changed, so compare the service configuration itself
			if (diff(deployedServiceConfiguration))
			{
				// The inherited diff skips the binding children (skipChildrenForDiff) and the
				// cached status field (skipFieldsForDiff), so binding edits and status caching
				// never land here.
				return DEPLOYABLE_CONFIG_UPDATE;
			}
			else
			{
				// Any deployed status other than the five listed, such as STATUS_BINDING_FAILURE
				// or STATUS_DISABLED from getDeployedStatus, turns an otherwise in-sync service
				// into DEPLOYABLE_NEW_LAST_DEPLOY_FAILED.
				if (getDeployedServiceConfiguration() != null){
					int deployedStatus = getDeployedServiceConfiguration().getDeployedStatus();
					if (deployedStatus != STATUS_SUCCESS &&
						deployedStatus != STATUS_UNDEPLOYED &&
						deployedStatus != STATUS_NOT_DEPLOYED &&
						deployedStatus != STATUS_DEPLOYING &&
						deployedStatus != STATUS_UNDEPLOYING) 
						{
						return DEPLOYABLE_NEW_LAST_DEPLOY_FAILED;
					}
				}
				return IN_SYNC;
			}
		}
	}

	/**
	 * Cached result of computeDeploymentStatus; 0 means nothing recorded yet. It is persisted but
	 * excluded from diffs, so caching it never marks the service as changed.
	 */
	protected int mLastDeploymentStatus = 0;

    /**
     * Falls back to a live computation without storing the result.
     */
    public int getLastDeploymentStatus()
	{
		if (mLastDeploymentStatus == 0)
		{
			// no status recorded yet, so compute it now
			return getDeploymentStatus();
		}
        return mLastDeploymentStatus;
    }

    /**
     * The map may carry precomputed statuses keyed by entity. The service is flagged for storage
     * only when the value actually changes.
     */
    public void setLastDeploymentStatus(Map callingMap)
    {
    	int newStatus = computeDeploymentStatus(callingMap);
    	if (newStatus != mLastDeploymentStatus)
		{
    		mLastDeploymentStatus = newStatus;
    		markForStorage();
		}

	}
	
	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#getDeploymentStatus()
	 */
	public int getDeploymentStatus()
	{
		// With a null map every entity's status is computed live.
		return computeDeploymentStatus(null);
	}
    
    /**
     * Uses the map value for this exact entity when present. Example: a map holding IN_SYNC for
     * the parent configuration skips that configuration's own computation.
     */
    private int resolveDeploymentStatus(DeploymentStatus entity, Map callingMap)
    {
    	if (callingMap != null)
    	{
    		Integer status = (Integer)callingMap.get(entity);
    		if (status != null)
    		{
    			return status.intValue();
    		}
    	}
    	return entity.getComponentDeploymentStatus();
    }

	/**
	 * Only an IN_SYNC service looks further. The parent configuration's status replaces it, and
	 * any value other than IN_SYNC or DEPLOYABLE_NEW_LAST_DEPLOY_FAILED is returned as is.
	 * Example: service IN_SYNC and parent DEPLOYABLE_CONFIG_UPDATE gives DEPLOYABLE_CONFIG_UPDATE.
	 * If the parent is IN_SYNC or failed, the bindings decide, and the parent's failed status does
	 * not survive.
	 */
	private int computeDeploymentStatus(Map callingMap)
    {
        int state = resolveDeploymentStatus(this, callingMap);

        try
		{

            if (state == IN_SYNC)
            {
                    state = resolveDeploymentStatus(getDeploymentConfiguration(), callingMap);

                if (state == IN_SYNC || state == DEPLOYABLE_NEW_LAST_DEPLOY_FAILED)
                {
                    // Set only when a binding or its container reports one of the six
                    // deployable-change codes.
                    boolean bindingNotDeployed = false;
                    Iterator i = getServiceContainerBindings().iterator();
                    while (i.hasNext())
                    {
                        ServiceContainerBinding binding = (ServiceContainerBinding) i.next();
                            // state is overwritten for each binding. A not-deployed code from a
                            // binding or its container ends the loop, and the final assignment
                            // below then gives 12; otherwise it gives 7.
                            state = resolveDeploymentStatus(binding, callingMap);

                        if (state == DEPLOYABLE_NEW || state == DEPLOYABLE_ARCHIVE_UPDATE || state == DEPLOYABLE_DD_UPDATE
                                || state == DEPLOYABLE_CONFIG_UPDATE || state == DEPLOYABLE_DELETE || state == DEPLOYABLE_DISABLED_DELETE)
                        {
                            bindingNotDeployed = true;
                            break;
                        }
                        // Only ContainerConfiguration processes get a container-level check;
                        // domain OS process bindings are judged at the binding level alone.
                        if (binding.getOSProcess() instanceof ContainerConfiguration)
                        {
                            state = resolveDeploymentStatus((ContainerConfiguration) binding.getOSProcess(), callingMap);
                            if (state == DEPLOYABLE_NEW || state == DEPLOYABLE_ARCHIVE_UPDATE || state == DEPLOYABLE_DD_UPDATE
                                    || state == DEPLOYABLE_CONFIG_UPDATE || state == DEPLOYABLE_DELETE || state == DEPLOYABLE_DISABLED_DELETE)
                            {
                                bindingNotDeployed = true;
                                break;
                            }
                        }
	}
                    // Collapses whatever the loop left in state, including a binding status
                    // outside the six listed codes, into one of two results.
                    state = bindingNotDeployed ? CONTAINER_REQUIRES_DEPLOYMENT : IN_SYNC;
			}
		}
		}
		finally
		{
			// Running in finally, the debug line is written even when a check above throws, and
			// the exception still propagates; the message is built only while the debug role is
			// active.
			if (getLogger().isRoleActive("debugRole"))
			{
				getLogger().debug("debugRole", getLogCategory(), "App " + getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() + 
						" service " + this + " has deployment status " + 
						getDisplayableDeploymentStatus(state, Locale.getDefault()), null);
			}
        }
        return state;
    }
	
	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#isMarkedForDeletionOnNextRevision()
	 */
	public boolean isMarkedForDeletionOnNextRevision()
	{
		// Reflects only the deferred flag, not whether the entity has already been removed through
		// the base class.
		return mMarkedForDeletion;
	}

	/**
     * @see com.tibco.pof.admindomain.ServiceConfiguration#isConfigurationNeeded()
	 */
	public boolean isConfigurationNeeded()
	{
		// Checks the configured archive's descriptors first and returns true on the first
		// unconfigured one. A missing configured archive returns false at once, without consulting
		// the parent configuration.
		try
		{
			if (getConfiguredServiceArchive() == null)
			{
				return false;
			}
			Iterator i = getConfiguredServiceArchive().getDeploymentDescriptors().iterator();
			while (i.hasNext())
			{
				DeploymentDescriptor dd = (DeploymentDescriptor)i.next();
				if (!dd.isConfigured())
				{
					if (getLogger().isRoleActive("debugRole"))
					{
						getLogger().debug("debugRole", getLogCategory(), "App " + getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() + 
						                  " service " + this + " has needs to configure deployment descriptor \"" + 
						                  dd.toString() + " of type " + dd.getType(), null);
					}
					return true;
				}
			}
		}
		catch (IOException e)
		{
			// Each checked archive exception is wrapped the same way in the unchecked
			// EntityStoreException, so callers such as isDeployable see a single exception type.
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

		// Once every descriptor of this service is configured, the parent configuration's own
		// needs decide.
		DeploymentConfiguration dc = getDeploymentConfiguration();
		if (dc != null)
		{
			if (dc.isConfigurationNeeded())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#getBeans()
	 */
	public List getBeans()
	{
		// The list is filled in a local variable before being assigned to the volatile field, so
		// another thread never sees a partly filled list. Two racing threads may each build one,
		// and the last assignment wins.
		if (beans == null)
		{
			List beans = new ArrayList();
	
			beans.add(getDomain());
			beans.add(getDeploymentConfiguration());
			beans.add(this);
	
			this.beans = beans;
		}
		return beans;
	}

	/**
	 * Offers the parent's container configurations that this service is not yet bound to, whose
	 * software is among getValidContainerSoftwares. The software must also either support multiple
	 * bindings or the configuration must have no bindings yet. Example: a single-binding
	 * configuration already used by another service is left out.
	 */
	public List getValidContainerConfigurationsToBindTo()
			throws
							IOException,
							SAXException,
							InstantiationException,
							IllegalAccessException,
							InvocationTargetException,
							XmlAtomicValueCastException
	{
		// Only ContainerConfiguration processes are collected; domain OS process bindings never
		// exclude anything here.
		List alreadyBoundTo = new ArrayList(); // holds all of the ContainerConfigurations I am already bound to
		Iterator i = getServiceContainerBindings().iterator();
		while (i.hasNext()) {
			ServiceContainerBinding serviceContainerBinding = (ServiceContainerBinding)i.next();
			if (serviceContainerBinding.getOSProcess() instanceof ContainerConfiguration)
			{
				alreadyBoundTo.add(serviceContainerBinding.getOSProcess());
			}
		}
		List containerSoftwares = getValidContainerSoftwares(); // holds all of the ContainerSoftwares that I can bind to
		List validConfigurations = new ArrayList();
		i = getDeploymentConfiguration().getContainerConfigurations().iterator();
		while (i.hasNext()) {
			ContainerConfiguration containerConfiguration = (ContainerConfiguration)i.next();
			// Membership uses equals on the configuration entities.
			if (alreadyBoundTo.contains(containerConfiguration))
			{
				continue;
			}
			ContainerSoftware containerSoftware = containerConfiguration.getContainerSoftware();
			// A configuration with no container software is never offered.
			if (containerSoftware != null
					&& containerSoftwares.contains(containerSoftware)
					&& (containerSoftware.getSupportsMultipleBindings() || containerConfiguration.getServiceContainerBindings().size() == 0)) {
				validConfigurations.add(containerConfiguration);
			}
		}
		return validConfigurations;
	}

    /**
     * Cache for supportsFaultTolerance. It is set only after a successful check, so a throwing
     * check is retried on the next call, and it is never reset once set.
     */
    private transient boolean faultToleranceChecked = false;

    /**
     * Starts false, which is also what a throwing check returns.
     */
    private transient boolean faultToleranceSupported = false;


	/**
	 * Synchronized so the two cache fields are read and written together.
	 */
	public synchronized boolean supportsFaultTolerance()
	{
		if (!faultToleranceChecked)
		{
			try
			{
                DeploymentConfiguration deploymentConfig = getDeploymentConfiguration();
                ApplicationConfiguration appConfig = null != deploymentConfig ? deploymentConfig.getApplicationConfiguration() : null;
                // Fault tolerance is considered only when a parent and its application
                // configuration exist and the application reports isDeployedWithTSM; otherwise the
                // cached answer is false.
                if (deploymentConfig != null && appConfig != null && appConfig.isDeployedWithTSM())
                {
                    ServiceArchive serviceArchive = getConfiguredServiceArchive();
                    if (serviceArchive == null)
                    {
                        faultToleranceSupported = false;
                        faultToleranceChecked = true;
                    }
                    else
                    {
                        SupportsFaultTolerance supportsFaultTolerance =
                                (SupportsFaultTolerance) serviceArchive.getDeploymentDescriptorByName(
                                        SupportsFaultTolerance.DEPLOYMENT_DESCRIPTOR_TYPE, "SupportsFaultTolerance");
                        // Only the presence of the SupportsFaultTolerance descriptor matters; its
                        // contents are not read.
                        faultToleranceSupported = (supportsFaultTolerance != null);
                        faultToleranceChecked = true;
                    }
                }
                else
                {
                    faultToleranceSupported = false;
                    faultToleranceChecked = true;
                }
			}
			catch (Throwable t)
			{
				// The failure is logged and the flag stays unchecked, so this call returns the
				// current cached value (false unless set earlier).
				getLogger().debug("errorRole", getLogCategory(),
                       Logger.getExceptionStackTrace(t), null);
			}
		}

		return faultToleranceSupported;
	}
	

	/**
	 * Collects bound processes that are ContainerConfigurations reporting isDeployable; domain OS
	 * processes are left out.
	 */
	public List getDeployableContainerConfigurations()
	{
		List deployable = new ArrayList();
		Iterator i = getServiceContainerBindings().iterator();
		while (i.hasNext())
		{
			ServiceContainerBinding binding = (ServiceContainerBinding)i.next();
			OSProcess process = binding.getOSProcess();
			if (process instanceof ContainerConfiguration &&
					((ContainerConfiguration)process).isDeployable())
			{
				deployable.add(process);
			}
		}
		return deployable;
	}
	
  /**
   * Every bound domain OS process is returned, with no deployability check.
   */
  public List getDeployableDomainOSProcesses()
  {
    List deployable = new ArrayList();
    Iterator i = getServiceContainerBindings().iterator();
    while (i.hasNext())
    {
      ServiceContainerBinding binding = (ServiceContainerBinding)i.next();
      OSProcess process = binding.getOSProcess();
      if (process instanceof DomainOSProcess)
      {
        deployable.add(process);
      }
    }
    return deployable;
  }
	
	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#setIsEnabled(boolean)
	 */
	public void setIsEnabled(boolean isEnabled)
	{
		// Flags for storage only on an actual change, so repeated calls with the same value store
		// nothing.
		if (mDisabled != ! isEnabled) 
		{
			// if there is a change
		    mDisabled = ! isEnabled;
		    markForStorage();
		}
	}
	
	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#isEnabled()
	 */
	public boolean isEnabled()
	{
		return !mDisabled;
	}

	/**
	 * A ServiceConfiguration isDeployable when the following conditions
	 * are true:
	 * <ul>
	 * <li>The service does not need configuration, and</li>
	 * <li>At least one bound container configuration is deployable, and</li>
	 * <li>The service is enabled, and</li>
	 * <li>The service is not marked for deletion</li>
	 * </ul>
	 * 
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#isDeployable()
	 */
	public boolean isDeployable() 
	{
		// isConfigurationNeeded runs first and can throw EntityStoreException. Unlike the
		// NEEDS_CONTAINER check in getComponentDeploymentStatus, domain OS process bindings do not
		// make the service deployable here.
		if (!isConfigurationNeeded() && isEnabled() && !isMarkedForDeletionOnNextRevision())
		{
			if (getDeployableContainerConfigurations().size() == 0) return false;
			return true;
		}
		return false;
	}
	
	/**
	 * A ServiceConfiguraion CouldBeDeployable if the following is true:
	 * <ul>
	 * <li>The service is enabled, and</li>
	 * <li>The service is not marked for deletion</li>
	 * </ul>
	 * 
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#couldBeDeployable()
	 */
	public boolean couldBeDeployable()
	{
		// Ignores configuration needs and bindings; only the enabled flag and the
		// deferred-deletion flag matter.
		if (isEnabled() && ! isMarkedForDeletionOnNextRevision()) {
			return true;
		}
		return false;
	}
	

	/**
     * @see com.tibco.pof.admindomain.ServiceConfiguration#getDeployedServiceConfiguration()
     */
    public ServiceConfiguration getDeployedServiceConfiguration(){
    	// Null when any link in the chain parent, application configuration, active deployment or
    	// runtime configuration is missing.
    	ServiceRuntimeConfiguration src = getServiceRuntimeConfiguration();
    	if (src == null)
    	{
    		return null;
    	}
    	return src.getServiceConfiguration();
    }

    /**
     * @see com.tibco.pof.admindomain.ServiceConfiguration#getWsServiceForCaller(ServiceContainerBinding)
     */
	public WsService getWsServiceForCaller(ServiceContainerBinding serviceContainerBinding)
	{
		throw new UnsupportedOperationException();
	}

    /**
     * @see com.tibco.pof.admindomain.ServiceConfiguration#getWsServiceForEngine(ServiceContainerBinding)
     */
	public WsService getWsServiceForEngine(ServiceContainerBinding serviceContainerBinding)
	{
		throw new UnsupportedOperationException();
	}

    /**
     * @see com.tibco.pof.admindomain.ServiceConfiguration#getWsPortForCaller(ServiceContainerBinding, String)
     */
	public WsPort getWsPortForCaller(ServiceContainerBinding serviceContainerBinding, String wsPortClientFaultTolerantAddress)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @see com.tibco.pof.admindomain.ServiceConfiguration#getDeployedStatus()
	 */
	public int getDeployedStatus() 
	{
		// Disabled wins over everything. A null binding-status list (no application configuration,
		// active deployment or application status) means not deployed. An empty list passes both
		// loops and yields STATUS_SUCCESS.
		if (!isEnabled()) {
			return STATUS_DISABLED;
		}
		
		List rsList = getServiceBindingStatuses();
		if (rsList == null) {
			return STATUS_NOT_DEPLOYED;
		}
		
		// The first pass runs before any failure check, so a machine not yet called reports
		// deploying or undeploying (chosen by the application status's undeploy flag) even if
		// another binding has already failed.
		for (int i = 0;  i < rsList.size();  i++) {
			ContainerDeploymentStatus containerStatus = ((ServiceContainerBindingDeploymentStatus)rsList.get(i)).getContainerDeploymentStatus();
			if (containerStatus != null) {
				MachineDeploymentStatus machineStatus = containerStatus.getMachineDeploymentStatus();
				if (machineStatus != null) {
					ApplicationDeploymentStatus appStatus = machineStatus.getApplicationDeploymentStatus();
					if (appStatus != null) {
						if (machineStatus.hasBeenCalled() == false) {
							if (appStatus.getIsUndeploy()) {
								return STATUS_UNDEPLOYING;
							} else {
								return STATUS_DEPLOYING;
							}
						}
					}
				}
			}
		}

		// The second pass checks, for each binding status in order: container missing, container
		// not called, container failed, binding not called, binding failed. Example: if the first
		// binding's container succeeded but the binding itself was not called,
		// STATUS_BINDING_NOT_CALLED is returned before later bindings are looked at.
		for (int i = 0;  i < rsList.size();  i++) {
			ServiceContainerBindingDeploymentStatus spbds = (ServiceContainerBindingDeploymentStatus)rsList.get(i);
			ContainerDeploymentStatus containerStatus = spbds.getContainerDeploymentStatus(); 
			if (containerStatus == null) {
				return STATUS_NOT_DEPLOYED;
			}
			if (!containerStatus.hasBeenCalled()) {
				return STATUS_CONTAINER_NOT_CALLED;
			}
			if (!containerStatus.hasCompletedSuccessfully()) {
				return STATUS_CONTAINER_FAILURE;
			}
			if (!spbds.hasBeenCalled()) {
				return STATUS_BINDING_NOT_CALLED;
			}
			if (!spbds.hasCompletedSuccessfully()) {
				return STATUS_BINDING_FAILURE;
			}
		}
		return STATUS_SUCCESS;
	}
	
	/**
	 * Gathers this service's binding statuses across every machine and container of the active
	 * application deployment status. It returns null when a link in that chain is missing, and an
	 * empty list when the chain exists but holds none of this service's bindings.
	 */
	private List getServiceBindingStatuses()
	{
		ApplicationConfiguration ac = getDeploymentConfiguration().getApplicationConfiguration();
		if (null == ac)
		{
			return null;
		}

		Deployment deployment = ac.getActiveDeployment();
		if (deployment == null) 
		{
			return null;
		}
				
		ApplicationDeploymentStatus ads = deployment.getActiveApplicationDeploymentStatus();
		if (ads == null) {
			return null;
		}
		
		List list = new ArrayList();
		
		List bindingStatuses = ads.getMachineDeploymentStatuses();
		Iterator bindingStatusItr = bindingStatuses.iterator();
		while (bindingStatusItr.hasNext())
		{
			MachineDeploymentStatus binding = (MachineDeploymentStatus) bindingStatusItr.next();
			Iterator containerItr = binding.getContainerDeploymentStatuses().iterator();
			while (containerItr.hasNext())
			{
				ContainerDeploymentStatus abind = (ContainerDeploymentStatus) containerItr.next();
				
				for (Iterator i = abind.getServiceContainerBindingDeploymentStatuses().iterator(); i.hasNext();)
				{
					ServiceContainerBindingDeploymentStatus spbds = (ServiceContainerBindingDeploymentStatus) i.next();
					// Statuses whose binding is gone are skipped; a match requires the binding's
					// service configuration to equal this entity.
					if (spbds.getServiceContainerBinding() != null
					 && spbds.getServiceContainerBinding().getServiceConfiguration().equals(this))
					{
						list.add(spbds);
					}
				}
			}
		}
		
		return list;
	}

	public void onRemove(Entity ormParent)
		throws EntityInvalidSyntaxException, EntityLockedException
	{
		// After the base removal, this service's archive is dropped from the parent's configured
		// application archive; failures are only logged, so removal itself still completes.
		super.onRemove(ormParent);
		
		DeploymentConfiguration deploymentConfiguration = getDeploymentConfiguration();
		
		try
		{
			ServiceArchive serviceArchive = getConfiguredServiceArchive();
			if (deploymentConfiguration != null && serviceArchive != null)
			{
				((MutableApplicationArchive)deploymentConfiguration.getConfiguredApplicationArchive()).removeServiceArchive(
						serviceArchive);
			}
		}
		catch (Exception t)
		{
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t), null);
		}
	}
	
	public InputStream getConcreteWsdlForEngine()
		throws IOException
	{
		// Returns null when no WSDL has been stored yet.
		FileContent concreteWsdl = (FileContent)getChildByName(FileContent.class, WSDL_FILE_NAME);
		if (concreteWsdl == null)
		{
			return null;
		}
		return concreteWsdl.getInputStream();
	}

	public void setConcreteWsdlForEngine(InputStream inputStream, long size)
	{
		// Reuses the existing WSDL child when there is one, otherwise adds a DefaultFileContent
		// child under the fixed name, then replaces its content with the given stream and size.
		MutableFileContent concreteWsdl = (MutableFileContent)getChildByName(FileContent.class, WSDL_FILE_NAME);
		if (concreteWsdl == null)
		{
			concreteWsdl = (MutableFileContent)addChild(DefaultFileContent.class, WSDL_FILE_NAME);
		}
		concreteWsdl.setInputStream(inputStream, size);
	}

	public
    MutableServiceContainerBinding addServiceContainerBinding()
    {
        // Uses ServiceContainerBindingImpl, which also satisfies the cast inside the Class
        // overload.
        return addServiceContainerBinding(ServiceContainerBindingImpl.class);
    }

	public MutableServiceContainerBinding quickConfigure(Machine machine)
		throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException
	{
		// Because getValidContainerSoftwares returns a sorted list, a version tie keeps the
		// software that sorts first.
		ContainerSoftware newestContainerSoftware = null;
		Iterator i = getValidContainerSoftwares().iterator();
		while (i.hasNext()) {
			ContainerSoftware containerSoftware = (ContainerSoftware) i.next();
			// Only software on the given machine is considered. Of those, the highest version
			// number wins, and the first one seen is kept on ties.
			if (!containerSoftware.getFeature().getProduct().getMachine().getName().equals(machine.getName()))
			{
				continue;
			}
			if (newestContainerSoftware == null)
			{
				newestContainerSoftware = containerSoftware;
			}
			else
			{
				if (containerSoftware.getVersionNumber() > newestContainerSoftware.getVersionNumber())
				{
					newestContainerSoftware = containerSoftware;
				}
			}
		}
		if (newestContainerSoftware != null)
		{
			// Adds a new container configuration to the parent for the chosen software and binds
			// this service to it; both the parent and the software must be their mutable types for
			// the casts.
			return addServiceContainerBinding(
					((MutableDeploymentConfiguration)getDeploymentConfiguration()).
						addContainerConfiguration((MutableContainerSoftware)newestContainerSoftware));
		}
		// null means no valid container software was found on the given machine.
		return null;
	}
	
	public MutableMonitorConfiguration getMutableMonitorConfiguration()
	{
		return (MutableMonitorConfiguration)getMonitorConfiguration();
	}

	/**
	 * Replaces any existing monitor configuration: the old child is marked for deletion, then a
	 * new child of the given class is added with a null name.
	 */
	public MutableMonitorConfiguration setMonitorConfiguration(Class mcClass)
	{
		if (getMutableMonitorConfiguration() != null)
		{
			getMutableMonitorConfiguration().markForDeletion();
		}

		return (MutableMonitorConfiguration)addChild(mcClass, null);
	}

	public MutableMonitorConfiguration setMonitorConfiguration()
	{
		return setMonitorConfiguration(MonitorConfigurationImpl.class);
	}

	public MonitorConfiguration getMonitorConfiguration()
	{
		return (MonitorConfiguration)this.getChild(MonitorConfiguration.class);
	}

	public String getDisplayableDeploymentStatus(int status, Locale locale)
	{
		// Status codes are turned into text by the shared plug-in status tables for the given
		// locale.
		return AbstractPlugInStatus.getDeploymentStatusText(status, locale);
	}

	public String getDisplayableDeployedStatus(int status, Locale locale)
	{
		return AbstractPlugInStatus.getDeployedStatusText(status, locale);
	}

    public void markForStorage()
    {
        // The parent is flagged first, so storing the deployment configuration picks up this
        // change; without a parent only this entity is flagged.
        MutableDeploymentConfiguration mutableDeploymentConfiguration = 
        		(MutableDeploymentConfiguration)getDeploymentConfiguration();
        if (mutableDeploymentConfiguration != null)
        {
            mutableDeploymentConfiguration.markForStorage();
        }
        super.markForStorage();
    }
    
    /**
     * Bindings are excluded from the service's own diff; their changes are judged per binding in
     * computeDeploymentStatus instead.
     */
    private static final Class CHILDREN_SKIPPED_FOR_DIFF[] = new Class[]{
    	ServiceContainerBinding.class,
    	};
    
	protected Class[] skipChildrenForDiff()
    {
    	return CHILDREN_SKIPPED_FOR_DIFF;
    }


	/**
	 * True when there is no deployed copy. Otherwise the service is diffed against its deployed
	 * copy while ignoring modification time, the child list, the cached status and binding
	 * children. Example: if only a binding changed, the result is false.
	 */
	public boolean doesConfigurationChangeAffectAllBindings()
	{
		ServiceConfiguration serviceConfiguration = getDeployedServiceConfiguration();
		if (serviceConfiguration == null)
		{
			return true;
		}
		
		String names[] = 
		{
			"mLastModified",
			"mChildren",
			"mLastDeploymentStatus"
		};
		
		Class scl[] =
		{
			ServiceContainerBinding.class
		};

		if (diff(serviceConfiguration, names, scl)) 
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Each missing link (parent, application configuration, active deployment) yields null.
	 */
	public ServiceRuntimeConfiguration getServiceRuntimeConfiguration()
	{
		DeploymentConfiguration deploymentConfiguration = getDeploymentConfiguration();
		if (deploymentConfiguration == null) 
		{
			return null;
		}
			ApplicationConfiguration applicationConfiguration = deploymentConfiguration.getApplicationConfiguration();
			if (applicationConfiguration == null)
			{
				return null;
			}
				
			Deployment activeDeployment = applicationConfiguration.getActiveDeployment();
			if(activeDeployment!=null){
				return activeDeployment.getServiceRuntimeConfiguration(this);
			}
			else{
				return null;
			}
			
	}

    public void markForDeletion(boolean evenIfNotYetDeployed)
    {
        // Passing true sets the deferred flag and clears mAlreadyMarkedForDeletion, so the
        // following markForDeletion() skips the deferral branch and takes the removal branch, even
        // when a deployed copy exists.
        if (evenIfNotYetDeployed)
        {
            mMarkedForDeletion = true;
            mAlreadyMarkedForDeletion = false;
        }

        markForDeletion();
    }
    
    
    /**
     * True once the deferral branch has run; it blocks the removal branch on later
     * markForDeletion() calls.
     */
    protected boolean mAlreadyMarkedForDeletion = false;
	public void markForDeletion()
	{
		// Every binding is marked for deletion first, whichever branch follows.
		Iterator i = getServiceContainerBindings().iterator();
		while (i.hasNext())
		{
			MutableServiceContainerBinding serviceContainerBinding = (MutableServiceContainerBinding)i.next();
			serviceContainerBinding.markForDeletion();
		}
        
        // A deployed service is only flagged for the next revision. Example: first call on a
        // deployed service defers; a second call finds both flags set and does nothing beyond the
        // bindings. A never-deployed service goes to the removal branch at once.
        if (!mMarkedForDeletion &&
            getDeployedServiceConfiguration() != null)
        {
            mMarkedForDeletion = true;
            mAlreadyMarkedForDeletion = true;
            markForStorage();
        }
        else if (!mAlreadyMarkedForDeletion)
        {
            // Removes the entity through the base class and then drops its archive from the
            // parent's configured application archive.
            super.markForDeletion();
    		DeploymentConfiguration deploymentConfiguration = getDeploymentConfiguration();
    		if (deploymentConfiguration != null)
    		{
    			try
    			{
    				ServiceArchive serviceArchive = getConfiguredServiceArchive();
    				if (serviceArchive != null)
    				{
    					((MutableApplicationArchive)deploymentConfiguration.getConfiguredApplicationArchive()).removeServiceArchive(
    							serviceArchive);
    				}
    			}
    			catch (Throwable t)
    			{
    				// Archive removal failures are logged only; the entity removal above has
    				// already happened.
    				getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t), null);
    			}
    		}
        }
	}

    public void unMarkForDeletionOnNextRevision()
    {
        // Leaves mAlreadyMarkedForDeletion as it was. If that flag is still true, a later
        // markForDeletion() with no deployed copy runs neither branch.
        if (mMarkedForDeletion)
        {
            mMarkedForDeletion = false;
            markForStorage();
        }
    }


    public MutableServiceContainerBinding addServiceContainerBinding(
            OSProcess oSProcess)
    {
        ServiceSoftware defaultServiceSoftware = null;
        ContainerSoftware containerSoftware = oSProcess
                .getContainerSoftware();
        // A process without container software is rejected before any binding is created.
        if (containerSoftware == null)
        {
            throw new IllegalArgumentException(
                    "Could not find ContainerSoftware for process "
                                    + oSProcess);
        }

        List availableServiceSoftware = containerSoftware
                .getServiceSoftware();
        if (availableServiceSoftware.size() > 0)
        {
            // The container software's first service software becomes the default; with none
            // available, null is passed and no software is set on the binding.
            defaultServiceSoftware = (ServiceSoftware) availableServiceSoftware
                    .get(0);
            return addServiceContainerBinding(oSProcess,
                    defaultServiceSoftware);
        }
        else
        {
            return addServiceContainerBinding(oSProcess,
                    defaultServiceSoftware);
        }
    }
    
    public MutableServiceContainerBinding addServiceContainerBinding(
            OSProcess oSProcess, ServiceSoftware serviceSoftware)
    {
        // Checked before addServiceContainerBinding(), so a null process leaves no orphan binding.
        if (oSProcess == null)
        {
            throw new IllegalArgumentException(
                    "OSProcess must be specified when adding a new binding.");
        }

        // The binding is created with its temporary name, so its tracing log path is already fixed
        // before the rename below.
        MutableServiceContainerBinding newBinding = addServiceContainerBinding();

        if (serviceSoftware != null)
        {
            newBinding.setServiceSoftware(serviceSoftware);
        }

        String shortServiceName = getName();
        // The binding name is the service name up to its first dot; for example "a.b" gives "a",
        // and a name without a dot is used whole.
        int dotIndex = shortServiceName.indexOf('.');
        if (dotIndex != -1)
        {
            shortServiceName = shortServiceName.substring(0, dotIndex);
        }
        newBinding.setName(shortServiceName);
        // setUniqueName is handed every binding of the parent configuration, not only this
        // service's.
        newBinding.setUniqueName(getDeploymentConfiguration().getServiceContainerBindings());
        newBinding.setOSProcess(oSProcess);
        return newBinding;
    }

    /**
     * Returns an empty list when the container software does not support domain OS processes.
     * Otherwise all its domain OS processes are returned, except that with
     * single-binding-from-same-service on, those already bound to this service are dropped.
     */
    public List getValidDomainOSProcess(ContainerSoftware containerSoftware)
	{
		List list = new ArrayList();
		if(!containerSoftware.isDomainOSProcessSupported())
		{
			return list;
		}
		
		List domainOSProcesses = containerSoftware.getDomainOSProcesses();
		for (int i = 0; i < domainOSProcesses.size(); i++)
		{
			DomainOSProcess domainOSProcess = (DomainOSProcess)domainOSProcesses.get(i);
			if (containerSoftware.getSupportsSingleBindingFromSameService())
			{
				boolean skip = false;
				Iterator j = getServiceContainerBindings().iterator();
				while (j.hasNext())
				{
					ServiceContainerBinding scb = (ServiceContainerBinding) j.next();
					// Equality is tested from the domain process side, so a binding whose process
					// is null simply does not match.
					if (domainOSProcess.equals(scb.getOSProcess()))
					{
						skip = true;
						break;
					}
				}
				if (skip)
				{
					continue;
				}
			}
			list.add(domainOSProcess);
		}
		return list;
	}

	
	protected String[] skipFieldsForDiff()
	{
		// Copies the base class's skip list and appends mLastDeploymentStatus; for example a base
		// list of three names becomes four, so a changed cached status never counts as a
		// configuration change.
		String superArray[] = super.skipFieldsForDiff();
		String myArray[] = new String[superArray.length + 1];
		System.arraycopy(superArray, 0, myArray, 0, superArray.length);
		myArray[myArray.length - 1] = "mLastDeploymentStatus";
		return myArray;
	}

}
