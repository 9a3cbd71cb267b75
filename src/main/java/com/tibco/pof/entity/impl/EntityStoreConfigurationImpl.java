/*
 * Implements a persistent configuration entity for an entity store. It holds a property set that
 * must carry user, implementation and credential values before storing, plus an optional file name
 * used to mirror those properties into a properties file under the entity store path. It also
 * holds class-name mappings, machine references, a locale and a domain version. From the
 * properties it lazily opens one EntityStore. It then builds domains by reflection, using either
 * explicitly set class names or ones derived from the DomainImplementation property: fresh mutable
 * domains, one shared mutable domain that callers must end with the commit or rollback methods, or
 * a cached read-only domain.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.LocaleManager;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreConfiguration;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class
	EntityStoreConfigurationImpl
	extends AbstractLogicalEntity
	implements MutableEntityStoreConfiguration
{
    /**
     * Resolved through EntityStoreManager.getEntityStorePath; when null or empty, reading, writing
     * and deleting the file all do nothing.
     */
    protected String 		mFileName 					= null;

	// Configuration properties
	protected Properties	mConfigProperties 			= new Properties();

	protected ArrayList   	mMachineNames 				= new ArrayList();

	// Implementations for interfaces
	protected HashMap  		mImplementations 			= new HashMap();

	/**
	 * Kept as a string and converted through LocaleManager on each getLocale call.
	 */
	protected String		mLocaleString 				= "en";

	/**
	 * When set, these override the class names derived from the DomainImplementation property.
	 */
	protected String		mReadOnlyDomainClassName 	= null;
	protected String		mMutableDomainClassName 	= null;

	protected String		mDomainVersion 				= null;

	/**
	 * Transient, so these caches are not serialized and start out null again in a deserialized
	 * copy.
	 */
	private transient EntityDomain mReadOnlyDomain 		= null;

	/**
	 * Created on first request and cleared only by commitAndDestroySharedMutableDomain or
	 * rollbackAndDestorySharedMutableDomain.
	 */
	private transient MutableDomain	sharedConfigMutableDomain 	= null;

	// Created lazily from the current configuration properties.
	private transient EntityStore mStore 				= null;

	public final Class
	getEntityType()
	{
		return EntityStoreConfiguration.class;
	}

	public String
	getImplementation(
        String implementation
        )
	{
		String ret = (String)mImplementations.get(implementation);

		// Unmapped names map to themselves: asking for "X" with no entry returns "X".
		if (ret == null)
		{
			ret = implementation;
		}

		return ret;
	}

	public void
	setImplementation(
        Class implementation,
        Class implementingClass
        )
	{
		markForStorage();

		// Keys by fully qualified class name, so this overload and the String one share one map.
		mImplementations.put(implementation.getName(), implementingClass.getName());
	}

	public void
	setImplementation(
        String implementation,
        String implementingClass
        )
	{
		markForStorage();

		mImplementations.put(implementation, implementingClass);
	}

    public Properties
	getPropertiesFromFile()
	{
		String fileName = getFileName();

		if ((fileName == null) || (fileName.length() == 0))
		{
            // Returns null rather than an empty Properties when no file is configured; onInit
            // relies on that null to skip syncing.
            return null;
        }

		Properties props = new Properties();

		String absoluteFileName = EntityStoreManager.getEntityStorePath(fileName);

		File propsFile = new File(absoluteFileName);

		// An IOException is only logged at debug level, so a missing or unreadable file yields an
		// empty or partly loaded Properties instead of an error.
		try
		{
			FileInputStream in = new FileInputStream(propsFile);
			props.load(in);
			in.close();
		}
		catch (IOException io)
		{
			getLogger().debug(
                "errorRole",
                getLogCategory(),
                Logger.getExceptionStackTrace(io),
                null
                );
		}

		return props;
	}

    /**
	 * Caution: please intentionally use this api
	 *
	 * @throws IOException
	 */

	public void
	storePropertiesFile()
		throws IOException
	{
		String fileName = getFileName();

		// Nothing to store when the file name is null or empty
		if ((fileName == null) || (fileName.length() == 0)) {
            return;
        }
		
		String absoluteFileName = EntityStoreManager.getEntityStorePath(fileName);

		File propsFile = new File(absoluteFileName);

		FileOutputStream out = new FileOutputStream(propsFile);
		// Writes the in-memory properties, not the file's, with no header comment, replacing any
		// existing file.
		getProperties().store(out, null);
		out.close();
	}

	public void
	removePropertiesFile()
	{
		String fileName = getFileName();
		if ((fileName == null) || (fileName.length() == 0)) {
            return;
        }
		
		String absoluteFileName = EntityStoreManager.getEntityStorePath(fileName);

		(new File(absoluteFileName)).delete();
	}

	public void
	onInit()
	{
		Properties props = getPropertiesFromFile();

		// When the file differs from the in-memory properties, the file is rewritten from memory,
		// so the entity's values win; a file that failed to load (empty) differs from non-empty
		// properties and is therefore rewritten.
		if ((props != null) && (!props.equals(getProperties())))
		{
			try
			{
				storePropertiesFile();
			}
			catch (IOException e)
			{
				getLogger().debug(
					"errorRole",
					getLogCategory(),
					Logger.getExceptionStackTrace(e),
					null
					);
			}
		}
	}

	public Properties
	getProperties()
	{
		return mConfigProperties;
	}

	public void
	setProperties(Properties properties)
	{
		markForStorage();

		// The given object itself is kept, not a copy.
		mConfigProperties = properties;
	}

    public String
	getFileName()
	{
		return mFileName;
	}

    public void
	setFileName(String fileName)
	{
		markForStorage();
		mFileName = fileName;
    }

	public boolean
	addMachine(Machine machine)
	{
		return addReference(machine);
	}

	public boolean
	removeMachine(Machine machine)
    {
		markForStorage();
		return removeReference(machine);
	}

	public List
	getMachines()
	{
		// Machines are held as references; getMachineNames is built from these, not from
		// mMachineNames.
		return getReferences(Machine.class);
	}

	public void
	onStore(Entity parent)
		throws EntityInvalidSyntaxException, EntityLockedException
	{
		Properties props = getProperties();

		// The three checks run in order, UserID, then EntityStoreImplementation, then Credential,
		// so only the first missing or empty one is reported; super.onStore runs only after all
		// three pass.
		if ((props.getProperty("UserID") == null) ||
			(props.getProperty("UserID").length() == 0))
		{
			throw new EntityInvalidSyntaxException(
				getDomain().getDefaultAuthenticationContext().getLocale(),
				"POF-12015",
				new Object[] {"UserID"}
				);
		}

		if ((props.getProperty("EntityStoreImplementation") == null) ||
			(props.getProperty("EntityStoreImplementation").length() == 0))
		{
			throw new EntityInvalidSyntaxException(
				getDomain().getDefaultAuthenticationContext().getLocale(),
				"POF-12015",
				new Object[] {"EntityStoreImplementation"}
				);
		}

		if ((props.getProperty("Credential") == null) ||
			(props.getProperty("Credential").length() == 0))
		{
			throw new EntityInvalidSyntaxException(
				getDomain().getDefaultAuthenticationContext().getLocale(),
				"POF-12015",
				new Object[] {"Credential"}
				);
		}

		super.onStore(parent);
	}

	public Locale
	getLocale()
	{
		return LocaleManager.getLocale(mLocaleString);
	}

	public void
	setLocale(Locale locale)
	{
		markForStorage();

		mLocaleString = LocaleManager.getLocaleString(locale);
	}

    public Collection 
	getImplementations() 
    {
        return mImplementations.keySet();
    }

	public List
	getMachineNames()
	{
		// A new list is built from the machine references on every call.
		ArrayList ret = new ArrayList();

		List machines = getMachines();

		for (Iterator i = machines.iterator(); i.hasNext();)
		{
			ret.add(((Machine)i.next()).getName());
		}

		return ret;
	}

	private synchronized EntityStore
	getStore()
	{
		// Created once from the properties current at that moment; later property changes do not
		// rebuild it, and synchronization keeps concurrent first calls from opening two stores.
		if (null == mStore) {
			mStore = EntityStoreManager.getEntityStore(
				getProperties(),
				EntityStoreManager.getAuthenticationContext(getProperties())
				);
		}

		return mStore;
	}

	public String
	getMutableDomainClassName()
	{
		if (mMutableDomainClassName != null) {
			return mMutableDomainClassName;
		}

		// Three known DomainImplementation values map to their mutable classes; any other value,
		// or none, returns null, which makes getConfigMutableDomain fail.
		String implGuess = getProperties().getProperty("DomainImplementation");

		if (implGuess != null &&
			implGuess.equals("com.tibco.pof.admindomain.AdministrationDomain"))
		{
			return "com.tibco.pof.admindomain.impl.MutableAdminDomainImpl";
		}

		if (implGuess != null &&
			implGuess.equals("com.tibco.pof.authorization.AuthorizationDomain"))
		{
			return "com.tibco.pof.authorization.impl.MutableAuthDomainImpl";
		}

		if (implGuess != null &&
			implGuess.equals("com.tibco.pof.entity.impl.AppDomain"))
		{
			return "com.tibco.pof.entity.impl.MutableAppDomain";
		}

		return null;
	}

	public String
	getReadOnlyDomainClassName()
	{
		// An explicit read-only class name wins over the guess from DomainImplementation.
		if (mReadOnlyDomainClassName != null) {
			return mReadOnlyDomainClassName;
		}

		// Two known values map to their read-only classes; any other value is itself used as the
		// class name, and a missing property gives null.
		String implGuess = getProperties().getProperty("DomainImplementation");

		if (implGuess != null &&
			implGuess.equals("com.tibco.pof.admindomain.AdministrationDomain"))
		{
			return "com.tibco.pof.admindomain.impl.AdminDomainImpl";
		}

		if (implGuess != null &&
			implGuess.equals("com.tibco.pof.authorization.AuthorizationDomain"))
		{
			return "com.tibco.pof.authorization.impl.AuthDomainImpl";
		}

		return implGuess;
	}

	public MutableDomain
	getConfigMutableDomain()
    {
		try {
			// Needs a public constructor taking (EntityStore, AuthenticationContext); each call
			// builds a new domain on the shared store with its default context, and any reflective
			// failure is rethrown as EntityStoreException.
			return (MutableDomain)Class.forName(getMutableDomainClassName()).
				getConstructor(new Class[] {EntityStore.class, AuthenticationContext.class}).
				newInstance(new Object[] {getStore(), getStore().getDefaultAuthenticationContext()});
		}
		catch (Exception e) {
			throw new EntityStoreException(getLogCategory(), e);
		}
	}

	public synchronized MutableDomain
	getSharedConfigMutableDomain()
	{
		// Callers share this one instance until one of the destroy methods clears it.
		if (null == sharedConfigMutableDomain) {
			sharedConfigMutableDomain = getConfigMutableDomain();
		}

		return sharedConfigMutableDomain;
	}

	public synchronized int
	commitAndDestroySharedMutableDomain(boolean apply)
        throws EntityInvalidSyntaxException
	{
		if (null == sharedConfigMutableDomain) {
            // With no shared domain there is nothing to commit, so zero is returned.
            return 0;
        }

		try {
			// The flag chooses apply or commit; the finally block destroys and clears the domain
			// even when these throw, so the next getSharedConfigMutableDomain builds a fresh one.
			return apply ? sharedConfigMutableDomain.apply() : sharedConfigMutableDomain.commit();
		}
		finally {
			sharedConfigMutableDomain.destroy();
			sharedConfigMutableDomain = null;
		}
	}

	/**
	 * This method is synchronized, like the getter and commit that also touch the shared
	 * domain.
	 */
	public synchronized void
	rollbackAndDestorySharedMutableDomain()
	{
		if (null == sharedConfigMutableDomain) {
            return;
        }

		try {
			// Like the commit path, the domain is destroyed and cleared even if rollback throws.
			sharedConfigMutableDomain.rollback();
		}
		finally {
			sharedConfigMutableDomain.destroy();
			sharedConfigMutableDomain = null;
		}
	}

	public synchronized EntityDomain
	getConfigDomain()
	{
		try {
			// The first successful lookup is cached and returned by every later call.
			if (mReadOnlyDomain == null) {
				// It is possible that we are getting an AdminDomain or an AuthDomain directly.
				if (getDomain() instanceof AdminDomain) {
					AuthDomain authDomain = ((AdminDomain)getDomain()).getAuthorizationDomain();

					// When the owning admin domain's authorization domain has this configuration's
					// name, that existing domain is reused instead of opening another.
					if (authDomain != null && authDomain.getName().equals(getName())) {
						mReadOnlyDomain = authDomain;

						return mReadOnlyDomain;
					}
				}
				AuthenticationContext authContext = EntityStoreManager.getAuthenticationContext(getStore().getProperties());

				getStore();

                Class domainImpl = Class.forName(getReadOnlyDomainClassName());

				// Otherwise the read-only class is loaded and EntityStoreManager opens the domain
				// with a context built from the store's properties; any failure is rethrown as
				// EntityStoreException.
				mReadOnlyDomain = EntityStoreManager.getReadOnlyEntityDomain(
					getProperties(),
					authContext,
                    domainImpl
					);
			}

			return mReadOnlyDomain;
		}
		catch (Exception ex) {
			throw new EntityStoreException(getLogCategory(), ex);
		}
	}

	public String
	getDomainVersion()
	{
		return mDomainVersion;
	}

	public void
	setDomainVersion(String version)
	{
		markForStorage();

		mDomainVersion = version;
	}

	@Override
	protected void
	finalize()
		throws Throwable
	{
		// Only prints a warning; the shared domain is not destroyed here.
		if (null != sharedConfigMutableDomain) {
			System.out.println("Warning:  Domain was not cleaned up");
		}

		super.finalize();
	}
}
