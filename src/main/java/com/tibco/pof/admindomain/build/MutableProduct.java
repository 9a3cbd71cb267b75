package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.entity.build.MutableExtendible;

/** 
 * A mutable version of {@link Product}
 * 
 * @see Product
 */
public interface MutableProduct extends MutableExtendible, Product {

    /**
     * Set product type.
     * 
     * @param type Type of product
     */
    public void setType(String type);

    /**
     * Set the name of the vendor of the product.
     * 
     * @param vendorName Name of the vendor of the software product.
     */
    public void setVendorName(String vendorName);

    /**
     * Set the build version number of the product.
     * 
     * @param buildVersion Build number of the product.
     */
    public void setBuildVersion(String buildVersion);

    /**
     * Sets the maintenance version number of the product.
     * 
     * @param maintenanceVersion Maintenance number of the product.
     */
    public void setMaintenanceVersion(String maintenanceVersion);

    /**
     * Sets the product version.
     * 
     * @param version Version number of the product.
     */
    public void setVersion(String version);

    /**
     * Sets the display name of the product.
     * 
     * @param displayName Display name of the product.
     */
    public void setDisplayName(String displayName);

    /**
     * Sets the home path.
     * 
     * @param homePath Home path.
     */
    public void setHomePath(String homePath);

    /**
     * Set the deployment path.
     * 
     * @param deploymentPath Deployment path.
     */
    public void setDeploymentPath(String deploymentPath);

    /**
     * Sets the name of the product.
     * 
     * @param name Name of the product.
     */
     @Override
     public void setName(String name);

    /**
     * Adds a new feature instance to the feature list.
     * 
     * @param type The required feature type.
     * @param name The name of the feature instance.
     * @return The newly added mutable feature.
     * @see Feature
     */
    public MutableFeature addFeature(Class type,
                                     String name);

    /**
     * Adds a new feature instance to the feature list.
     * 
     * @param name The name of the feature instance.
     * @return The newly added mutable feature.
     * @see Feature
     */
    public MutableFeature addFeature(String name);

    /**
     * Removes the given feature instance.
     * 
     * @param feature The feature object instance to remove.
     * @see Feature
     */
    public void removeFeature(Feature feature);

    /**
     * Gets feature by name.
     * 
     * @param name Name of the feature to get.
     * @return Feature.
     */
    public MutableFeature getMutableFeatureByName(String name);

    /**
     * Sets whether the product is enabled or not.
     * 
     * @param isEnabled True if the product is enabled.
     * @see Product
     */
    public void setIsEnabled(boolean isEnabled);

    /**
     * Sets whether the product is custom software or not.
     * 
     * @param isCustomSoftware True if the product is custom software.
     * @see Product
     */
    public boolean setIsCustomSoftware(boolean isCustomSoftware);

    /**
     * Sets whether the product is TIBCO software or not.
     * 
     * @param isTIBCOSoftware True if the product is TIBCO software.
     * @see Product
     */
    public boolean setIsTIBCOSoftware(boolean isTIBCOSoftware);

    /**
     * Sets whether the product is installed or not.
     * 
     * @param isInstalled Whether the product is installed.
     * @see Product
     */
    public boolean setIsInstalled(boolean isInstalled);

    /**
     * Sets the minimum configuration version of the product. The declared IllegalArgumentException
     * is unchecked, so the compiler does not force callers to handle it. It is listed to show that
     * some values can be rejected, and callers that pass version strings from outside input should
     * be ready to handle it.
     */
    public void setMinimumConfigVersion(String minimumConfigVersion)
            throws IllegalArgumentException;
}
