package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.Extendible;

import java.util.Collection;
import java.util.List;

/**
 * Products are Comparable, so they can be sorted; compareTo takes an untyped Object.
 */
public interface Product extends Entity, Extendible, Comparable {
    /**
     * This method returns the product type.
     */
    public String getType();

    /**
     * This method returns the Commercial name of the product.
     */
    public String getCommercialName();

    /**
     * This method returns the vendor name of the product.
     */
    public String getVendorName();

    /**
     * This method returns the version number of the product.
     */
    public long getVersionNumber();

	/**
	 * Returns the maintenance part of the version as a string, separate from the numeric major,
	 * minor and build parts.
	 */
	public String getMaintenanceVersion();
    /**
     * This method returns a string representing the version of the
     * product.
     */
    public String getVersion();
    
    /** 
     * This method returns the major portion of the version.
     */
    public int getMajorVersion();
    
    /** 
     * This method returns the minor portion of the version.
     */
    public int getMinorVersion();
    
    /** 
     * This method returns the build portion of the version.
     */
    public int getBuildVersion();
    
    /**
     * This method returns the full version string of the product.
     */
    public String getFullVersion();

    /**
     * This method returns the displayable name of the product.
     */
    public String getDisplayName();

    /**
     * This method returns the home path of the product.
     */
    public String getHomePath();
    
    /**
     * This method retrieves the installation date of the product as a string.
     */
    public String getInstallationDate(String locale);
    
    /**
     * This method retrieves the installation date of the product as a long.
     */
    public long getInstallationDate();
    
    /**
     * This method returns the deployment path for this product.
     */
    public String getDeploymentPath();

    /**
     * This method retrieves the machine that this product is installed on.
     */
    public Machine getMachine();

	/**
	 * This method compares this product to the specified product.
	 */
	@Override
	public int compareTo(Object obj);
    
    /**
     * This method retrieves a list of the features of this Product.
     */
    public List getFeatures();

    /**
     * This method returns the feature with the given name.
     *
     * @param name     the name of the feature
     */
    public Feature getFeatureByName(String name);

	/**
	 * This method returns the ApplicationConfiguration instances for this product.
	 */
	public Collection getApplicationConfigurations();
	
	/**
	 * Tells us whether or not the product is enabled
	 */
	public boolean isEnabled();
	
	/**
	 * Reports whether this is a TIBCO product.
	 */
	public boolean isTIBCOSoftware();
	
	/**
	 * Reports whether this is custom software.
	 */
	public boolean isCustomSoftware();
	
	/**
	 * Returns if the product is installed.
	 */
	public boolean isInstalled();
	/**
	 * Returns the minimum configuration version number 
	 */
	public long getMinimumConfigVersionNumber();

}
