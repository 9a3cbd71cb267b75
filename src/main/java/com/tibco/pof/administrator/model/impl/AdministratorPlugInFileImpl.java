/*
 * Stored file entity for an administrator plug-in archive, holding the plug-in's metadata and
 * loading plug-in classes from its content. getClassLoader builds an
 * AdministratorPlugInFileClassLoader over the file's current bytes, or uses this class's own
 * loader when loading code from the store is not permitted, and caches the result per
 * last-modified time. setInputStream drops that cache, so new content gets a new loader.
 * getApplicationTypePlugIn and getInstallationPlugin take a class name, from the jar manifest or a
 * stored field, and instantiate it through that loader.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.impl.DefaultFileContent;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ApplicationTypePlugIn;
import com.tibco.pof.administrator.model.InstallationPlugIn;
import com.tibco.pof.administrator.model.ResourceFactoryPlugIn;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;

public class AdministratorPlugInFileImpl 
	extends DefaultFileContent 
	implements AdministratorPlugInFile
{
    public static final String LANGUAGE_PACK_VERSIONS_KEY = "Language-Pack-Versions";
    public static final String FORCE_RELOAD_KEY = "Force-Reload";
    
    public Class getEntityType()
	{
		return AdministratorPlugInFile.class;
	}

    protected String specificationTitle = null;
    
    protected String specificationVersion = null;
    
    protected String mLanguagePackVersions = null;

    protected long implementationVersionNumber = 0;
    
    private static Map loaderCache = new HashMap();
    
    protected List mExtensions = new ArrayList();
    
    protected String mInstallationPluginClassName = null;
    
    protected boolean mWasAutoInstalled = false;
    
    private static final String CLASS_LOADER_KEY =  "classLoader";
    
    public static final String APPLICATION_TYPE_PLUG_IN = "Application-Type-Plugin";
    
    /**
     * Marked transient, so Java serialization skips this field and the search flag below. Together
     * they let the manifest be read at most once while the object lives.
     */
    protected transient String mApplicationTypePlugInClassName = null;
    
    protected transient boolean mHasSearchedForApplicationTypePlugInClassName = false;


    
	/**
	 * Synchronized so concurrent callers share one cached loader. The cache is a map in a
	 * transient property keyed by getLastModified(), and a miss clears the map first, so at most
	 * one loader is kept. For example, content stamped 1000 leaves {1000: loader}; once the file
	 * reports 2000, the next call clears the map and stores {2000: newLoader}.
	 */
	public synchronized ClassLoader getClassLoader()
	{
		Map refs = (Map) getTransientProperty(CLASS_LOADER_KEY);
		
		if(null == refs)
	    {
	        refs = new HashMap();
	        setTransientProperty(CLASS_LOADER_KEY, refs);
	    }
	    ClassLoader result = (ClassLoader) refs.get(new Long(getLastModified()));
	    if (result != null)
	    	return result;
	    refs.clear();
	    
		// When code may not be loaded from the store, plug-in classes have to be visible to this
		// class's own loader.
		if(SystemEnvironment.getPermitLoadingCodeFromPOF())
		{
		    try
		    {
		    	result =
		    		new AdministratorPlugInFileClassLoader(getClass().getClassLoader(), this.getInputStream());
		    }
		    catch (IOException e)
		    {
		    	// An IOException from copying the content is rethrown unchecked.
		    	throw new EntityRuntimeException(e);
		    }
		}
		else
		{
			result = getClass().getClassLoader();
		}
		
		refs.put(new Long(getLastModified()), result);

	    return result;
	}
	
    public String getSpecificationTitle() 
    {
        return specificationTitle;
    }

    public void setSpecificationTitle(String specificationTitle) 
    {
        maybeMarkForStorage(this.specificationTitle, specificationTitle);
    	this.specificationTitle = specificationTitle;
    }
    
    public String getSpecificationVersion() 
    {
        return specificationVersion;
    }

    public void setSpecificationVersion(String specificationVersion) 
    {
        if (this.specificationVersion != specificationVersion) {
        	this.specificationVersion = specificationVersion;
        	markForStorage();
        }
    }
    
    public long getImplementationVersionNumber() 
    {
        return implementationVersionNumber;
    }

	public ApplicationTypePlugIn getApplicationTypePlugIn()
	{
		try
		{
			if(mHasSearchedForApplicationTypePlugInClassName && mApplicationTypePlugInClassName==null)
				return null;
			
			if(null == mApplicationTypePlugInClassName)
			{
				mHasSearchedForApplicationTypePlugInClassName = true;
   				// Opens a fresh content stream only to read the manifest. A jar without a manifest
   				// fails inside the try and ends in the catch, giving null.
   				JarInputStream jarIn = new JarInputStream(getInputStream());
                String className = 
                    jarIn.getManifest().getMainAttributes().getValue(
                    	APPLICATION_TYPE_PLUG_IN
                    	);
				jarIn.close();
                
                if (className == null)
                    return null;
                mApplicationTypePlugInClassName = className;
			}
			// A new plug-in instance is created on every call; only the class name is remembered.
			return (ApplicationTypePlugIn)
				getClassLoader().loadClass(mApplicationTypePlugInClassName).newInstance();
		}
		catch(Exception e)
		{
        	// Any failure, from reading the jar to instantiating the class, is logged at debug
        	// level and turned into a null result.
        	Logger.getLogger().debug("errorRole","AdministratorPlugInFileImpl",Logger.getExceptionStackTrace(e),null);
		}
		return null;
	}
	
    public ResourceFactoryPlugIn getResourceFactoryPlugIn() 
    	throws ClassNotFoundException, 
    	IllegalAccessException, 
    	InstantiationException
	{
		// Scans the model's resource-factory plug-ins in order; the first whose plug-in file
		// equals this one supplies the result, and null means none refers to this file.
		Iterator iter =
            getAdministratorModelImpl().getChildren(ResourceFactoryPlugInImpl.class).iterator();
        while (iter.hasNext()) 
        {
            ResourceFactoryPlugInImpl next = (ResourceFactoryPlugInImpl) iter.next();
            if (next.getAdministratorPluginFile() != null &&
                next.getAdministratorPluginFile().equals(this)) {
                return next.getPlugIn();
            }
        }
		return null;
	} 
	
	public String getRelativePath()
	{
		// For example, domain dev, title Foo and version 1.0 give administrator-dev-Foo-1.0; a
		// null title or version appears as the text null.
		return 
			"administrator" + "-" + 
			SystemEnvironment.getDomainName() + "-" +
			getSpecificationTitle() + "-" + 
			getSpecificationVersion(); 
	}
	 
    public void setImplementationVersionNumber(long implementationVersionNumber) 
    {
    	if (this.implementationVersionNumber != implementationVersionNumber) {
	        this.implementationVersionNumber = implementationVersionNumber;
        	markForStorage();
    	}
    }
    
    public AdministratorModelImpl getAdministratorModelImpl()
	{
		return (AdministratorModelImpl) getEntityStoreParent();
	}
    
    /**
     * Works depth-first: children are removed before their directory, because File.delete does not
     * remove a non-empty directory. A path that does not exist is left alone.
     */
    public static void recursiveDeleteDirectory(File directory)
	{
		if (directory.isDirectory())
		{
			File[] fileChildren = directory.listFiles();
			int size = fileChildren.length;
			if(size > 0)
				for(int i=0;i<size;i++)
					recursiveDeleteDirectory(fileChildren[i]);
			directory.delete();
		}
		else
		{
			if(directory.exists())
				directory.delete();
			
		}
	}
    
	public List getExtensionsToSynchronize()
	{
		// Returns the field itself, not a copy.
		return mExtensions;
	}

    public void setExtensionsToSynchronize(String[] extensionsToSynchronize)
    {
    }
	
	public void setInstallationPluginClassName(String installationPluginClassName)
	{
        maybeMarkForStorage(this.mInstallationPluginClassName, installationPluginClassName);
		this.mInstallationPluginClassName = installationPluginClassName;
	}
	
	public InstallationPlugIn getInstallationPlugin()
		throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// With no recorded class name there is no installation plug-in; otherwise a new instance
		// is created per call through getClassLoader.
		if(null == mInstallationPluginClassName)
			return null;
		
		return (InstallationPlugIn) getClassLoader().loadClass(mInstallationPluginClassName).newInstance();
	}

	public void setInputStream(InputStream in, long lastModified)
	{
		super.setInputStream(in, lastModified);
		
		// The cached loader belongs to the old bytes, so removing it makes the next getClassLoader
		// call build one from the new content.
		removeTransientProperty(CLASS_LOADER_KEY);
	}

	public boolean getWasAutoInstalled()
	{
		return mWasAutoInstalled;
	}

	public void setWasAutoInstalled(boolean wasAutoInstalled)
	{
        // Flags the entity for storage only when the value actually changes.
        if (this.mWasAutoInstalled != wasAutoInstalled) {
        	this.mWasAutoInstalled = wasAutoInstalled;
        	markForStorage();
        }		
	}
		
    public String getLanguagePackVersions()
    {
    	return mLanguagePackVersions;
    }

    /**
     * Sets the additionally supported language pack versions of this plug-in.
     * @param languagePackVersions the language pack versions
     */
    public void setLanguagePackVersions(String languagePackVersions)
    {
        maybeMarkForStorage(mLanguagePackVersions, languagePackVersions);
        this.mLanguagePackVersions = languagePackVersions;
    	markForStorage();
    }
    
}
