/*
 * Upgrades entities of an older administration-domain store, one entity per call, into a layout
 * with implementation class names, products, features and regions. upgrade first runs
 * UpgradeDomain.upgradeEntityStoreParent and then branches on the entity's class name. Depending
 * on the branch, it rewrites fields through out, appends new "properties" child elements to
 * parent, or appends deep copies of elements under other entities. An Installation starts nested
 * walks: MachineFinder collects machine IDs when the installation lists none, and an
 * InstallationUpgrade is built for each component type that is not skipped, turning it into a
 * product with a feature, service and container children copied under each machine. Most problems
 * are gathered into the returned list, but a bad component-type version throws.
 */
package com.tibco.pof.upgrade;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.entitystore.AbstractEntityStore;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.dom.DomEntityInputStream;
import com.tibco.pof.entitystore.dom.DomEntityOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Upgrade handler for a single entity: rootIn is the document root, parent is the entity's
 * element, and in/out read and write that entity.
 */
public class AdministrationDomain1 implements UpgradeDomainHandler
{

	/**
	 * Walk handler that only collects IDs; it writes nothing through out and returns an empty
	 * error list on every call.
	 */
	class MachineFinder implements UpgradeDomainHandler
	{
		/**
		 * mID strings of the Machine-typed entities, in the order the walk reaches them; the outer
		 * upgrade reads this field directly once the walk ends.
		 */
		List mMachines= new ArrayList();

		public MachineFinder()
		{
		}

		public List upgrade(Element rootIn, Element parent, EntityInputStream in,
				EntityOutputStream out) throws Exception
		{
			List l= new ArrayList();
			// Matches on the type class name, not on the entity class name that the other checks
			// use.
			if( in.getEntityTypeClassName().equals("com.tibco.pof.admindomain.Machine"))
				mMachines.add(in.readString("mID"));
			return l;
		}

	}

	/**
	 * Walk handler built for one component type of an installation; it converts that component
	 * type into a product and also handles any console software it meets.
	 */
	class InstallationUpgrade implements UpgradeDomainHandler
	{
		/**
		 * Resolved machine entities of the installation, possibly empty; each one is given its own
		 * copy of the new product.
		 */
		List mMachines;
		/**
		 * The component type this walk converts. Its element is compared with parent to select it,
		 * and in the console-software branch it is the entity that receives the copy.
		 */
		EntityInputStream mASD;

		public InstallationUpgrade(List machines, EntityInputStream asd)
		{
			mMachines= machines;
			mASD= asd;
		}

		public List upgrade(Element rootIn, Element parent, EntityInputStream in,
				EntityOutputStream out) throws Exception
		{
			// Returned empty on every path; a failure here surfaces as a RuntimeException instead.
			List l= new ArrayList();

			// Only the component type this walk was made for becomes a product.
			if( in.getEntityClassName().equals("com.tibco.pof.admindomain.ComponentType")
					&& parent == ((DomEntityInputStream) mASD).getElement())
			{
				// Maintenance version is written as "0" before parsing, so a two-part version
				// keeps that default.
				out.setEntityClassName("com.tibco.pof.admindomain.impl.ProductImpl");
				out.writeString("mMaintenanceVersion", "0"); //$NON-NLS-1$ //$NON-NLS-2$
				String v= in.readString("mVersion"); //$NON-NLS-1$
				// A component type with no mVersion aborts the whole walk.
				if( v == null)
					throw new RuntimeException("Missing Product version");
				// "5.1.2" gives majEnd=1 and minEnd=3, so mVersion becomes "5.1" and
				// mMaintenanceVersion "2". "5.1" gives minEnd=-1 and nothing is rewritten. "5" has
				// no dot and throws.
				int majEnd= v.indexOf('.');
				if( majEnd == -1)
					throw new RuntimeException("Invalid Product version: "+v);
				int minEnd= v.indexOf('.', majEnd + 1);
				if( minEnd != -1)
				{
					out.writeString("mVersion", v.substring(0, minEnd)); //$NON-NLS-1$
					out.writeString("mMaintenanceVersion", v.substring(minEnd + 1)); //$NON-NLS-1$
				}
				// mProcess is removed from the product element itself; the container software
				// child below is given the value read from in.
				in.readString("mProcess"); //$NON-NLS-1$
				parent.removeAttribute("mProcess"); //$NON-NLS-1$
				String[] tmp= new String[]
				{ "mScript", "mMatchPettern", "mMatchMethod", "mInstallationDate" }; //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-2$
				// Builds a tree under the product: a "core" Feature, and under it a
				// ServiceSoftware and a ContainerSoftware, both named after the component type and
				// parented by the product's mID.
				Element engine= createAdminChildElement(parent, "Feature", "core", in); //$NON-NLS-1$ //$NON-NLS-2$
				String name= in.readString("mName"); //$NON-NLS-1$

				createAdminChildElement(engine, "ServiceSoftware", name, in); //$NON-NLS-1$
				Element container= createAdminChildElement(engine, "ContainerSoftware", //$NON-NLS-1$
						name, in);
				// The container software takes its display name and process from the component
				// type.
				container.setAttribute("mDisplayName", in.readString("mDisplayName")); //$NON-NLS-1$ //$NON-NLS-2$
				container.setAttribute("mProcess", in.readString("mProcess")); //$NON-NLS-1$ //$NON-NLS-2$

				// Each machine gets a deep copy of the finished product. The copy is made after
				// the children are added, so it carries them. It is reparented to the machine's
				// URI and appended to the machine's element. With no machines, the product stays
				// only under parent.
				for( int i= 0; mMachines != null && i < mMachines.size(); i++)
				{
					EntityInputStream machine= (EntityInputStream) mMachines.get(i);
					Element prod= (Element) parent.cloneNode(true);
					EntityOutputStream tout= new DomEntityOutputStream(prod, null);
					tout.writeString("mEntityStoreParent", UpgradeDomain.getURI(Machine.class, //$NON-NLS-1$
							machine));
					((DomEntityInputStream) machine).getElement().appendChild(prod);
				}
			}
			else if( in.getEntityClassName().equals("com.tibco.pof.admindomain.ConsoleSoftware")) //$NON-NLS-1$
			{
				// Console software gains one reference for every Product entity found from rootIn,
				// as URIs.
				List products= UpgradeDomain.getEntityInputStreams(rootIn,
						"com.tibco.pof.admindomain.Product"); //$NON-NLS-1$
				ArrayList prodIds= new ArrayList();
				for( int i= 0; i < products.size(); i++)
				{
					prodIds.add(UpgradeDomain.getURI((EntityInputStream) products.get(i)));
				}
				out.writeList("mReferences", prodIds); //$NON-NLS-1$
				out.setEntityClassName("com.tibco.pof.admindomain.impl.ConsoleSoftwareImpl"); //$NON-NLS-1$
				// A copy of the console software, reparented to the component type's URI as a
				// DeploymentConfiguration, is appended under that entity's element.
				if( mASD != null)
				{
					Element prod= (Element) parent.cloneNode(true);
					EntityOutputStream tout= new DomEntityOutputStream(prod, null);
					tout.writeString("mEntityStoreParent", UpgradeDomain.getURI( //$NON-NLS-1$
							DeploymentConfiguration.class, mASD));
					((DomEntityInputStream) mASD).getElement().appendChild(prod);

				}

			}

			return l;
		}

		/**
		 * Puts the type name into both class names; for example, "Feature" gives
		 * com.tibco.pof.admindomain.impl.FeatureImpl and com.tibco.pof.admindomain.Feature.
		 */
		private Element createAdminChildElement(Element parent, String type, String name,
				EntityInputStream in) throws IOException
		{
			return createChildElement(parent, "com.tibco.pof.admindomain.impl." + type + "Impl", //$NON-NLS-1$ //$NON-NLS-2$
					"com.tibco.pof.admindomain." + type, name, in); //$NON-NLS-1$
		}

		/**
		 * Appends a new "properties" element to parent and fills in class names, name, store
		 * parent (the mID read from in) and a fresh GUID. The element is returned so further
		 * children can be nested under it.
		 */
		private Element createChildElement(Element parent, String type, String typeEntity,
				String name, EntityInputStream in) throws IOException
		{
			Element childElement= parent.getOwnerDocument().createElement("properties"); //$NON-NLS-1$
			parent.appendChild(childElement);
			EntityOutputStream childOut= new DomEntityOutputStream(childElement, null);
			childOut.setEntityClassName(type);
			childOut.setEntityTypeClassName(typeEntity);
			childOut.writeString("mName", name); //$NON-NLS-1$
			childOut.writeString("mEntityStoreParent", in.readString("mID")); //$NON-NLS-1$ //$NON-NLS-2$
			String guid= AbstractEntityStore.generateGUID();
			childOut.writeString("mID", guid); //$NON-NLS-1$
			return childElement;
		}

	}

	public AdministrationDomain1()
	{
	}

	/**
	 * Returns the collected errors on most paths, but null on the Installation-home and
	 * TraceLogSettings paths.
	 */
	public List upgrade(Element rootIn, Element parent, EntityInputStream in, EntityOutputStream out)
			throws Exception
	{
		// Runs first for every entity; the list it returns is extended and passed back on most
		// paths.
		List upgradeErrors= UpgradeDomain.upgradeEntityStoreParent(rootIn, in, out);

		// Three separate if-chains follow, each testing the class name, so one entity can match a
		// branch in more than one chain.
		if( in.getEntityClassName().equals("com.tibco.pof.admindomain.AdministrationDomain")) //$NON-NLS-1$
		{
			// Maps each interface name to its implementation class; the map is stored on the
			// domain as mImplementations.
			HashMap h= new HashMap();
			h.put("com.tibco.pof.authorization.AccessControlList", //$NON-NLS-1$
					"com.tibco.pof.authorization.impl.AccessControlListImpl"); //$NON-NLS-1$
			h.put("com.tibco.pof.admindomain.ApplicationConfiguration", //$NON-NLS-1$
					"com.tibco.pof.admindomain.impl.ApplicationConfigurationImpl");
			h.put("com.tibco.pof.authorization.AuthenticationHandler", //$NON-NLS-1$
					"com.tibco.pof.authorization.http.HttpSessionAuthenticationHandler"); //$NON-NLS-1$
			h.put("com.tibco.pof.admindomain.ComponentSoftware", "com.tibco.pof.admindomain.impl.ComponentSoftwareImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.runtime.pool.ConnectionFactory", //$NON-NLS-1$
					"com.tibco.pof.pool.ldap.LdapConnectionFactory"); //$NON-NLS-1$
			h.put("com.tibco.runtime.pool.ConnectionPool", //$NON-NLS-1$
					"com.tibco.pof.pool.ConnectionPoolImpl"); //$NON-NLS-1$
			h.put("com.tibco.pof.admindomain.Container", "com.tibco.pof.admindomain.impl.ContainerConfigurationImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.admindomain.ContainerSoftware", //$NON-NLS-1$
					"com.tibco.pof.admindomain.impl.ContainerSoftwareImpl"); //$NON-NLS-1$
			h.put("com.tibco.pof.admindomain.DeploymentConfiguration", //$NON-NLS-1$
					"com.tibco.pof.admindomain.impl.DeploymentConfigurationImpl"); //$NON-NLS-1$
			h.put("com.tibco.pof.entity.EntityHome", "com.tibco.pof.entity.impl.EntityHomeImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.entity.EntityLock", "com.tibco.pof.entity.impl.EntityLockImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.entity.EntityStoreConfiguration", //$NON-NLS-1$
					"com.tibco.pof.entity.impl.EntityStoreConfigurationImpl"); //$NON-NLS-1$
			h.put("com.tibco.pof.admindomain.Feature", "com.tibco.pof.admindomain.impl.FeatureImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.admindomain.Machine", "com.tibco.pof.admindomain.impl.MachineImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.runtime.pool.ObjectPool", "com.tibco.pof.pool.ObjectPoolImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.admindomain.Product", "com.tibco.pof.admindomain.impl.ProductImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.admindomain.Region", "com.tibco.pof.admindomain.impl.RegionImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.authorization.RolNePlugIn", "com.tibco.pof.authorization.plugin.UsersGroupsPlugIn"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.admindomain.ServiceConfiguration", //$NON-NLS-1$
					"com.tibco.pof.admindomain.impl.ServiceConfigurationImpl"); //$NON-NLS-1$
			h.put("com.tibco.pof.admindomain.ServiceContainerBinding", //$NON-NLS-1$
					"com.tibco.pof.admindomain.impl.ServiceContainerBindingImpl"); //$NON-NLS-1$
			h.put("com.tibco.pof.admindomain.ServiceSoftware", "com.tibco.pof.admindomain.impl.ServiceSoftwareImpl"); //$NON-NLS-1$ //$NON-NLS-2$
			h.put("com.tibco.pof.admindomain.TransportSoftware", //$NON-NLS-1$
					"com.tibco.pof.admindomain.impl.TransportSoftwareImpl"); //$NON-NLS-1$
			h.put("com.tibco.pof.admindomain.TraceLogSettings", "com.tibco.pof.admindomain.impl.TraceLogSettingsImpl"); //$NON-NLS-1$ //$NON-NLS-2$

			out.writeMap("mImplementations", h); //$NON-NLS-1$

			// Adds a Region child named after the domain, so "Dev" becomes "Dev Region", with a
			// fresh GUID. Unlike the other created children, it gets no mEntityStoreParent.
			Element p= parent.getOwnerDocument().createElement("properties"); //$NON-NLS-1$
			parent.appendChild(p);
			EntityOutputStream tout= new DomEntityOutputStream(p, null);
			tout.setEntityClassName("com.tibco.pof.admindomain.Region"); //$NON-NLS-1$
			tout.setEntityTypeClassName("com.tibco.pof.admindomain.Region"); //$NON-NLS-1$
			tout.writeString("mName", in.readString("mName") + " Region"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			tout.writeString("mID", AbstractEntityStore.generateGUID()); //$NON-NLS-1$

		}
		else if( in.getEntityClassName().equals(
				"com.tibco.pof.admindomain.DeploymentConfiguration")
				|| in.getEntityClassName().equals(
						"com.tibco.pof.admindomain.AdminServerDeploymentConfiguration"))
		{
			// Every deployment configuration, including the admin server one, gains an
			// HTTP-session authentication handler child whose store parent is the configuration's
			// mID.
			Element p= parent.getOwnerDocument().createElement("properties"); //$NON-NLS-1$
			parent.appendChild(p);
			EntityOutputStream tout= new DomEntityOutputStream(p, null);
			tout.setEntityClassName("com.tibco.pof.authorization.http.HttpSessionAuthenticationHandler"); //$NON-NLS-1$
			tout.setEntityTypeClassName("com.tibco.pof.authorization.AuthenticationHandler"); //$NON-NLS-1$
			tout.writeString("mName", "com.tibco.pof.authorization.http.HttpRequestContext"); //$NON-NLS-1$ //$NON-NLS-2$
			tout.writeString("mEntityStoreParent", //$NON-NLS-1$
					in.readString("mID")); //$NON-NLS-1$
			String guid= AbstractEntityStore.generateGUID();
			tout.writeString("mID", guid); //$NON-NLS-1$
		}
		else if( in.getEntityClassName().equals(
				"com.tibco.pof.admindomain.ServiceConfiguration")
				|| in.getEntityClassName()
						.equals("com.tibco.pof.admindomain.DmzService") || in.getEntityClassName().equals("com.tibco.pof.admindomain.EngineService") || in.getEntityClassName().equals("com.tibco.pof.admindomain.ProcessEngine") || in.getEntityClassName().equals("com.tibco.pof.admindomain.RepoService")) //$NON-NLS-1$
		{
			// Service entities get one reference, the URI of the Product whose ID equals their old
			// mComponentType. Nothing is written when that field is absent.
			String compType= in.readString("mComponentType"); //$NON-NLS-1$
			if( compType != null)
			{
				ArrayList refs= new ArrayList();
				refs.add(UpgradeDomain.getURIByID(Product.class, compType));
				out.writeList("mReferences", refs); //$NON-NLS-1$
			}
		}

		if( in.getEntityClassName().equals("com.tibco.pof.admindomain.ServiceContainerBinding")) //$NON-NLS-1$
		{
			// The class name always changes, but mReferences is written only when mOSProcess is
			// present.
			out.setEntityClassName("com.tibco.pof.admindomain.impl.ServiceContainerBindingImpl");
			// reference the OSProcess named by mOSProcess
			String proc= in.readString("mOSProcess"); //$NON-NLS-1$
			if( proc != null)
			{
				ArrayList refs= new ArrayList();
				refs.add(UpgradeDomain.getURIByID(OSProcess.class, proc));
				out.writeList("mReferences", refs); //$NON-NLS-1$
			}
		}
		else if( in.getEntityClassName().equals("com.tibco.pof.admindomain.Product")) //$NON-NLS-1$
		{
			// Products are handled only in the output stream; see handleProduct for the version
			// split.
			handleProduct(in, out);
		}

		if( in.getEntityClassName().equals("com.tibco.pof.admindomain.Installation")) //$NON-NLS-1$
		{
			// machines holds resolved entity streams, while ids holds the raw string IDs.
			List machines= new ArrayList();
			List ids= in.readArrayList("mMachines"); //$NON-NLS-1$
			// An installation with no mMachines falls back to every Machine in the whole document,
			// found by walking from rootIn.
			if( ids == null || ids.size() == 0)
			{
				MachineFinder finder= new MachineFinder();
				UpgradeDomain.walkChildren(rootIn, rootIn, finder);
				ids= finder.mMachines;
			}
			for( int i= 0; ids != null && i < ids.size(); i++)
			{
				EntityInputStream m= UpgradeDomain.getEntityInputStreamByID(rootIn, (String) ids
						.get(i));
				// An ID that cannot be resolved becomes an error and is skipped; the conversion
				// still runs with the remaining machines.
				if( m == null)
					upgradeErrors.add(new Exception("Failed to find machine with ID " //$NON-NLS-1$
							+ (String) ids.get(i)));
				else
					machines.add(m);
			}
			// The installation named "TIBCO Administrator" gets no product conversion. mName must
			// be present here, because equals is called on the value read.
			if( !in.readString("mName") //$NON-NLS-1$
					.equals("TIBCO Administrator")) //$NON-NLS-1$
			{
				// Component types are searched only beneath this installation's element, not from
				// rootIn.
				List compTypes= UpgradeDomain.getEntityInputStreams(parent,
						"com.tibco.pof.admindomain.ComponentType"); //$NON-NLS-1$
				if( null != compTypes)
				{
					List errors= null;
					// Component types named exactly TRA or Designer are left unconverted.
					String[] skippedTypes= new String[]
					{ "TRA", "Designer" }; //$NON-NLS-1$ //$NON-NLS-2$
					for( Iterator iter= compTypes.iterator(); iter.hasNext();)
					{
						EntityInputStream c= (EntityInputStream) iter.next();
						String typeName= c.readString("mName"); //$NON-NLS-1$
						boolean skip= false;
						for( int i= 0; i < skippedTypes.length; i++)
						{
							if( skippedTypes[i].equals(typeName))
								skip= true;
						}
						if( !skip)
						{
							// One walk of the installation subtree per kept component type. Each
							// walk converts only its own component type, but any ConsoleSoftware
							// entity it meets is processed again on every walk.
							errors= UpgradeDomain.walkChildren(parent, parent, new InstallationUpgrade(machines, c));
							upgradeErrors.addAll(errors);
						}
					}
				}
			}
			// The installation itself ends with a null class name once its contents have been
			// converted.
			out.setEntityClassName(null);
			return upgradeErrors;
		}
		else if( in.getEntityClassName().equals("com.tibco.pof.entity.EntityHome") //$NON-NLS-1$
				&& in.readString("mName").equals( //$NON-NLS-1$
						"com.tibco.pof.admindomain.Installation")) //$NON-NLS-1$
		{
			// Clears the class name and returns null instead of upgradeErrors.
			out.setEntityClassName(null);
			return null;
		}
		else if( in.getEntityClassName().equals(
				"com.tibco.pof.admindomain.TraceLogSettings")) //$NON-NLS-1$
		{
			out.setEntityClassName(null);
			return null;
		}
		else if( in.getEntityClassName().equals("com.tibco.pof.entity.EntityHome") //$NON-NLS-1$
				&& in.readString("mName").equals( //$NON-NLS-1$
						"com.tibco.pof.admindomain.TraceLogSettings")) //$NON-NLS-1$
		{
			out.setEntityClassName(null);
			return null;
		}
		else if( in.getEntityClassName().equals("com.tibco.pof.admindomain.Container")) //$NON-NLS-1$
		{
			// The container references every binding in mServiceContainerBindings, followed by its
			// old store parent as stored.
			out.setEntityClassName("com.tibco.pof.admindomain.impl.ContainerConfigurationImpl"); //$NON-NLS-1$
			ArrayList refs= new ArrayList();
			List subs= in.readArrayList("mServiceContainerBindings"); //$NON-NLS-1$
			String subId= null;
			for( Iterator iter= subs.iterator(); iter.hasNext();)
			{
				String sub= (String) iter.next();
				// Only the first binding ID is kept; it is used to climb to the deployment
				// configuration.
				if( subId == null)
					subId= sub;
				refs.add(UpgradeDomain.getURIByID(ServiceContainerBinding.class, sub));
			}
			refs.add(in.readString("mEntityStoreParent")); //$NON-NLS-1$
			out.writeList("mReferences", refs); //$NON-NLS-1$
			// With no binding, or when any step of the binding, service configuration, deployment
			// configuration chain cannot be found, an error is recorded. The container then keeps
			// only the class name and references written so far.
			if( subId == null)
			{
				upgradeErrors.add(new Exception("Missing ServiceConfiguration Instances associated with Container " + in.readString("mName"))); //$NON-NLS-1$ //$NON-NLS-2$
				return upgradeErrors;
			}
			EntityInputStream svi= UpgradeDomain.getEntityInputStreamByID(rootIn, subId);
			if( svi == null)
			{
				upgradeErrors.add(new Exception("Could not find ServiceConfiguration Instances with ID " + subId + " associated with Container " + in.readString("mName"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return upgradeErrors;
			}
			// Climbs two parent levels: the binding's parent is the service configuration, and
			// that entity's parent is the deployment configuration.
			EntityInputStream sv= UpgradeDomain.getParentEntityInputStream(rootIn, svi);
			if( sv == null)
			{
				upgradeErrors.add(new Exception("Could not find ServiceConfiguration associated with Container " + in.readString("mName"))); //$NON-NLS-1$ //$NON-NLS-2$
				return upgradeErrors;
			}
			EntityInputStream dep= UpgradeDomain.getParentEntityInputStream(rootIn, sv);
			if( dep == null)
			{
				upgradeErrors.add(new Exception("Could not find DeploymentConfiguration associated with Container " + in.readString("mName"))); //$NON-NLS-1$ //$NON-NLS-2$
				return upgradeErrors;
			}
			// Reparents the container onto the deployment configuration: a deep copy of its input
			// element is appended there, and the original's class name is then cleared.
			out.writeString("mEntityStoreParent", //$NON-NLS-1$
					UpgradeDomain.getURI(DeploymentConfiguration.class, dep));
			Element ce= (Element) ((DomEntityInputStream) in).getElement().cloneNode(true);
			((DomEntityInputStream) dep).getElement().appendChild(ce);
			out.setEntityClassName(null);
			return upgradeErrors;
		}
		else if( in.getEntityClassName().equals(
				"com.tibco.pof.entity.EntityStoreConfiguration")) //$NON-NLS-1$
		{
			// Store configuration gets the entity-store properties and file name for the default
			// relative store path.
			out.writeMap("mConfigProperties", //$NON-NLS-1$
					EntityStoreManager
							.getEntityStoreProperties(AdministrationDomain
									.getDefaultRelativeEntityStorePath()));
			out.writeString("mFileName", AdministrationDomain.getDefaultRelativeEntityStorePath()); //$NON-NLS-1$
		}

		return upgradeErrors;
	}

	private void handleProduct(EntityInputStream in, EntityOutputStream out) throws IOException
	{
		String mainVersion;
		String maintenanceVersion= "0"; //$NON-NLS-1$
		String version= in.readString("mVersion"); //$NON-NLS-1$
		if( version == null)
			mainVersion= "1.0"; //$NON-NLS-1$
		else
		{
			int majEnd= version.indexOf('.');
			if( majEnd == -1)
				mainVersion= "1.0"; //$NON-NLS-1$
			else
			{
				int minEnd= version.indexOf('.', majEnd + 1);
				if( minEnd != -1)
				{
					maintenanceVersion= version.substring(minEnd + 1);
					mainVersion= version.substring(0, minEnd);
				}
				else
				{
					mainVersion= version;
				}
			}
		}
		out.writeString("mVersion", mainVersion); //$NON-NLS-1$
		out.writeString("mMaintenanceVersion", maintenanceVersion); //$NON-NLS-1$
	}
}
