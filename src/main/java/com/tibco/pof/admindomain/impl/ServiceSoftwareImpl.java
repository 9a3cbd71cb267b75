/*
 * Represents a deployable service software entity in an administration domain. It stores the class
 * names of its service runtime and deployment runtime and a designer resource type. It finds the
 * service container bindings that reference it in each application's active deployment
 * configuration, and loads actions and deployment plug-in classes by name through its class
 * loader. Setters call markForStorage before changing a field. On removal it throws if an active
 * deployment of an application deployed with TSM holds a binding without service software;
 * otherwise it marks such bindings in active deployment configurations for deletion.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ActionsPlugIn;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentPlugIn;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.admindomain.build.MutableServiceSoftware;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;

import java.util.ArrayList;
import java.util.List;

public class ServiceSoftwareImpl extends DeployableSoftwareImpl implements MutableServiceSoftware
{
	/**
	 * Default runtime class name, kept until setServiceRuntime replaces it and returned unchanged
	 * by getServiceRuntimeClassName.
	 */
	protected                   String mServiceRuntimeClassName =   "com.tibco.service.wsar.WebServiceArchiveLoader";
	/**
	 * Class name of the deployment plug-in; while null, getDeploymentPlugIn() returns null instead
	 * of loading a class.
	 */
	protected                   String mDeploymentRuntime =         null;
	/**
	 * Starts as an empty string, so getDesignerResourceType returns null only if null is set
	 * explicitly.
	 */
	protected 					String mDesignerRessourceType =		"";

	/**
	 * Keeps only the fully qualified name from Class.getName(); the entity is marked for storage
	 * first, and a null class then throws NullPointerException.
	 */
	public void setServiceRuntime(Class mClazz)
	{
		markForStorage();
		mServiceRuntimeClassName =  mClazz.getName();
	}

	public String getServiceRuntimeClassName()
	{
		return mServiceRuntimeClassName;
	}

	/**
	 * Return a List of {@link ServiceContainerBinding} instances made
	 * to this particular Software in the active
	 * {@link DeploymentConfiguration} of every application
	 * configuration in the domain.
	 *
	 * @return                                  A List of {@link ServiceContainerBinding} instances
	 */
	public List getServiceContainerBindingsFromDeploymentConfigurations()
	{
		/**
		 *  Now we need to iterate over all deployment configurations
		 *  to select every binding on this Software.
		 */
		List<ServiceContainerBinding> serviceContainerBindings =  new ArrayList<>();

		// Every application configuration in the domain is scanned; the domain is cast to
		// AdminDomain to reach them.
		List<ApplicationConfiguration> deploys = ((AdminDomain)getDomain()).getAllApplicationConfigurations();
		for (ApplicationConfiguration deploy : deploys)
		{
			DeploymentConfiguration activeDepConfig =   deploy.getActiveDeploymentConfiguration();
			// Applications without an active deployment configuration contribute no bindings.
			if (null == activeDepConfig)
				continue;

			// Bindings are matched with equals against this software, walking container
			// configurations and their bindings in list order, with no filtering of duplicates.
			for (ContainerConfiguration containerConfiguration : (Iterable<ContainerConfiguration>) activeDepConfig.getContainerConfigurations())
				for (ServiceContainerBinding serviceContainerBinding : (List<ServiceContainerBinding>) containerConfiguration.getServiceContainerBindings())
					if (this.equals(serviceContainerBinding.getServiceSoftware()))
						serviceContainerBindings.add(serviceContainerBinding);
		}
		// A new list is returned, empty when no active configuration binds this software.
		return serviceContainerBindings;
	}

	/**
	 * Maps each binding from getServiceContainerBindingsFromDeploymentConfigurations to its
	 * service configuration, one entry per binding in the same order, without removing duplicates
	 * or nulls.
	 */
	public List getServiceConfigurationsFromDeploymentConfigurations()
	{
		List prms = new ArrayList<>();

		List<ServiceContainerBinding> serviceContainerBindings = getServiceContainerBindingsFromDeploymentConfigurations();
		for (ServiceContainerBinding serviceContainerBinding : serviceContainerBindings)
			prms.add(serviceContainerBinding.getServiceConfiguration());

		return prms;
	}

	public void onRemove(Entity before) throws EntityInvalidSyntaxException, EntityLockedException
	{
		// The superclass removal runs first, so it has already executed when the exception below
		// is thrown.
		super.onRemove(before);

		AdminDomain mDomain = (AdminDomain)getMutableDomain();
		/**
		 *    Delete the service container bindings pointing to this
		 *    service software that are part of deployment configurations.
		 *    Do *not* cascade the delete to the service configurations.
		 */
		boolean dirty = false;

		List<MutableApplicationConfiguration> mDeployments = mDomain.getAllApplicationConfigurations();
		List<MutableApplicationConfiguration> mDeploymentsToSave = new ArrayList<>();
		for (MutableApplicationConfiguration mDeployment : mDeployments)
		{
			// Only applications deployed with TSM that have an active deployment are checked.
			if (!mDeployment.isDeployedWithTSM())
				continue;
			if (mDeployment.getActiveDeployment() == null)
				continue;

			List<ServiceContainerBindingRuntimeConfiguration> serviceContainerBindingRuntimeConfigurations = mDeployment.getActiveDeployment().getServiceContainerBindingRuntimeConfigurations();
			for (ServiceContainerBindingRuntimeConfiguration serviceContainerBindingRuntimeConfiguration : serviceContainerBindingRuntimeConfigurations)
			{
				ServiceContainerBinding serviceContainerBinding = serviceContainerBindingRuntimeConfiguration.getServiceContainerBinding();
				// An application is added once per offending runtime configuration, so it can
				// appear several times in the message list.
				if (serviceContainerBinding != null && serviceContainerBinding.getServiceSoftware() == null)
					mDeploymentsToSave.add(mDeployment);
			}

		}
		// Any offending application aborts the removal with code POF-12094, passing the software
		// name and the list's toString; the deletion pass below is then skipped.
		if (mDeploymentsToSave.size() > 0)
		{
			throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12094", new String[]{ getName(), mDeploymentsToSave.toString() });
		}

		// The second pass re-reads the applications and, regardless of TSM, visits each active
		// deployment configuration.
		List<MutableApplicationConfiguration> mDeployments2 = mDomain.getAllApplicationConfigurations();
		for (MutableApplicationConfiguration mDeployment : mDeployments2)
		{
			DeploymentConfiguration activeDepConfig = mDeployment.getActiveDeploymentConfiguration();
			if (null == activeDepConfig)
				continue;

			// Bindings without service software are only marked for deletion here, not removed
			// from the list.
			for (MutableServiceContainerBinding serviceContainerBinding : (List<MutableServiceContainerBinding>) activeDepConfig.getServiceContainerBindings())
				if (null == serviceContainerBinding.getServiceSoftware())
				{
					dirty = true;
					serviceContainerBinding.markForDeletion();
				}
		}
	}

	/**
	 * Loads mDeploymentRuntime through the software's class loader and instantiates it with its
	 * no-argument constructor; a class not implementing ServiceContainerBindingDeploymentPlugIn
	 * fails with ClassCastException.
	 */
	public ServiceContainerBindingDeploymentPlugIn getDeploymentPlugIn() throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		String plugInClassName = mDeploymentRuntime;
		if (plugInClassName == null)
			return null;
		Class plugInClass = getClassLoader().loadClass(plugInClassName);
		return (ServiceContainerBindingDeploymentPlugIn) plugInClass.newInstance();
	}

	public String getDesignerResourceType() {
		return mDesignerRessourceType;
	}

	public void setDesignerResourceType(String mDesignerRessourceType) {
		markForStorage();
		this.mDesignerRessourceType = mDesignerRessourceType;
	}

	
	/**
	 * Return the ClassLoader to load plug-in classes.
	 * The binding is currently not used; the software's
	 * own class loader is returned.
	 * 
	 * @param binding               The binding.
	 * @return                      The class loader.
	 */
	private ClassLoader getClassLoader(ServiceContainerBinding binding)
	{
		return getClassLoader();
	}
	
	/**
	 * A null or empty class name yields a new DefaultActionsPlugIn; otherwise the named class is
	 * loaded and instantiated, giving a fresh instance on each call.
	 */
	public ActionsPlugIn getActionsPlugIn(ServiceContainerBinding binding, String  mClazz) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		if (mClazz == null || mClazz.length() == 0)
			return new DefaultActionsPlugIn();

		Class plugInClass = getClassLoader(binding).loadClass(mClazz);
		ActionsPlugIn actionsPluginIn = (ActionsPlugIn) plugInClass.newInstance();
		return actionsPluginIn;
	}

	/**
	 * Unlike getActionsPlugIn, a null or empty class name yields null rather than a default
	 * plug-in.
	 */
	public ServiceContainerBindingDeploymentPlugIn getDeploymentPlugIn(ServiceContainerBinding binding, String mDeploymentClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		if (mDeploymentClassName == null || mDeploymentClassName.length() == 0)
			return null;
		Class plugInClass = getClassLoader(binding).loadClass(mDeploymentClassName);
		return (ServiceContainerBindingDeploymentPlugIn) plugInClass.newInstance();
	}

	/**
	 * Reports ServiceContainerBindingDeploymentPlugIn as the plug-in interface type of this
	 * software.
	 */
	protected Class getPlugInInterface()
	{
		return ServiceContainerBindingDeploymentPlugIn.class;
	}

	/**
	 * Takes the commercial name of the product that owns this software's feature.
	 */
	public String getExtendedName()
	{
		return getFeature().getProduct().getCommercialName();
	}

}
