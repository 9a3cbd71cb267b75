package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.SynchronizedFile;
import com.tibco.pof.admindomain.build.MutableFeature;
import com.tibco.pof.admindomain.build.MutableProduct;
import com.tibco.pof.admindomain.build.MutableSynchronizedFile;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.util.VersionNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product entity on a machine; its version is packed into mVersionNumber with element 0 major, 1
 * minor, 2 maintenance, 3 build.
 */
public class ProductImpl
    extends AbstractVersionableComponent
    implements MutableProduct
{
    protected String   mType;
    protected String   mVendorName           = null;
    protected String   mVersion              = null;
    protected String   mMaintenanceVersion   = null;
    protected String   mDisplayName          = "";
    /**
     * Starts at construction time and is reset by setBuildVersion and setMaintenanceVersion.
     */
    protected long     mInstallationDate     = System.currentTimeMillis();
    protected String   mHomePath             = "";
    protected String   mDeploymentPath       = "";
    protected boolean  mDisabled             = false;
    protected boolean  mCustomSoftware       = false;
    protected boolean  mTIBCOSoftware        = true;
    protected boolean  mInstalled            = true;
    /**
     * Stays 0 until setMinimumConfigVersion is called.
     */
    protected long     mMinimumVersionNumber = 0;


    /**
     *
     * Retrieve the Java class of the Entity implementation.
     *
     * @return a Java class of the Entity implementation or interface.
     */
    public final Class getEntityType()
    {
        return Product.class;
    }

    public MutableFeature addFeature(String name)
    {
        return addFeature(FeatureImpl.class, name);
    }

    /**
     * sets the type of product
     */
    public void setType(String type)
    {
        markForStorage();

        mType =  type;
    }

    /**
     * gets the type of this product
     */
    public String getType()
    {
        return mType;
    }

    /**
     * gets the commercial name of the product
     * this is a combination of the display name, major, minor then maintenance versions of the product
     *
     * e.g. MyProd 1.0.11
     */
    public String getCommercialName()
    {
        // Gives "display version.maintenance", for example "MyProd 1.0" with maintenance "11"
        // becomes "MyProd 1.0.11".
        return getDisplayName() + " " +getVersion() + "." + getMaintenanceVersion();
    }

    /**
     * sets the vendor name
     */
    public void setVendorName(String vendor)
    {
        markForStorage();

        mVendorName =  vendor;
    }

    /**
     * gets the vendor name
     */
    public String getVendorName()
    {
        return mVendorName;
    }

    /**
     * sets the build version
     */
    public void setBuildVersion(String buildVersion)
    {
        markForStorage();

        // markForStorage runs before the value changes, so the entity is flagged even if parsing
        // falls back to 0.
        setBuildVersionInternal(buildVersion);

        // also need to reset the installation time to now
        mInstallationDate =  System.currentTimeMillis();
    }

    // all build versions must be integers
    private void setBuildVersionInternal(String buildVersion)
    {
        try
        {
            // A non-numeric build such as "b12" stores 0 in element 3 and raises no error.
            mVersionNumber = VersionNumber.setElementVersionNumber(mVersionNumber, 3, new Integer(buildVersion));
        }
        catch (NumberFormatException e)
        {
            // Only NumberFormatException is caught here, and a null string is one, so null also
            // stores 0.
            mVersionNumber = VersionNumber.setElementVersionNumber(mVersionNumber, 3, 0);
        }
    }

    /**
     * sets the maintenance version
     */
    public void setMaintenanceVersion(String maintenanceVersion)
    {
        markForStorage();

        setMaintenanceVersionInternal(maintenanceVersion);

        // also need to reset the installation time to now
        mInstallationDate =  System.currentTimeMillis();
    }

    // all maintenance versions must be integers
    private void setMaintenanceVersionInternal(String maintenanceVersion)
    {
        try
        {
            // Element 2 holds the maintenance version, and a non-integer value stores 0.
            mVersionNumber = VersionNumber.setElementVersionNumber(mVersionNumber, 2, new Integer(maintenanceVersion));
        }
        catch (NumberFormatException e)
        {
            mVersionNumber = VersionNumber.setElementVersionNumber(mVersionNumber, 2, 0);
        }
    }

    /**
     * sets the version
     */
    public void setVersion(String version)
    {
        markForStorage();

        setVersionInternal(version);
    }

    private void setVersionInternal(String version)
    {
        // version needs to be of the form "major.minor" in order for this to work
        int indexOfDot = version.indexOf('.');

        if (-1 == indexOfDot)
        {
            // we have an illegal version so throw an exception up
            throw new IllegalArgumentException("Setting an illegal version "+version+" for product "+getName());
        }

        // Splits at the first dot, so "5.2" gives major 5 and minor 2. "5.2.1" fails on the minor
        // part with NumberFormatException, which nothing here catches.
        int major = new Integer(version.substring(0, indexOfDot));
        int minor = new Integer(version.substring(indexOfDot+1));

        mVersionNumber = VersionNumber.setElementVersionNumber(mVersionNumber, 0, major);
        mVersionNumber = VersionNumber.setElementVersionNumber(mVersionNumber, 1, minor);
    }

    /**
     * sets the display name
     */
    public void setDisplayName(String displayName)
    {
        // the display name can always be changed
        mDisplayName =  displayName;
    }

    /**
     * gets the display name
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * gets the home path of the product
     */
    public String getHomePath()
    {
        return mHomePath;
    }

    /**
     * sets the home path of the product
     */
    public void setHomePath(String homePath)
    {
        markForStorage();

        mHomePath =  homePath;
    }

    /**
     * gets a human readble form of the installation date
     */
    public String getInstallationDate(String format)
    {
        if(format == null)
        {
            // Used when no format is given, for example "2004/Mar/05 14:30".
            format = new String("yyyy/MMM/dd HH:mm");
        }

        // A new SimpleDateFormat is built on each call. An invalid pattern throws
        // IllegalArgumentException.
        return new SimpleDateFormat(format).format(new Date(mInstallationDate));
    }

    /**
     * gets the installation date, in milliseconds since 1970
     */
    public long getInstallationDate()
    {
        return mInstallationDate;
    }

    /**
     * gets the deployment path
     */
    public String getDeploymentPath()
    {
        return mDeploymentPath;
    }

    public void setDeploymentPath(String deploymentPath)
    {
        markForStorage();

        mDeploymentPath = deploymentPath;
    }

    /**
     * overload toString() to return a visual representation
     */
    public String toString()
    {
        return getCommercialName();
    }

    public void onRemove(Entity parent)
        throws EntityInvalidSyntaxException, EntityLockedException
    {
        super.onRemove(parent);

        // Empty loop. It only walks the machine's products and changes nothing.
        if (null != getMachine())
        {
            for (Product product : (List<Product>) getMachine().getProducts())
            {
                if (product.equals(this))
                {
                }
            }
        }

        // mark files that are no longer tied to any component type for deletion
        List<MutableSynchronizedFile> files = new ArrayList<MutableSynchronizedFile>(getDomain().getChildren(SynchronizedFile.class));

        for (MutableSynchronizedFile synchronizedFile : files)
        {
            // A file with no component types left is marked for deletion. This applies across the
            // whole domain, not just to this product's files.
            if (0 == synchronizedFile.getComponentTypes().size())
            {
                synchronizedFile.markForDeletion();
            }
        }
    }

    public Machine getMachine()
    {
        return (Machine) getEntityStoreParent();
    }

    public void onStore(Entity parent)
        throws EntityInvalidSyntaxException, EntityLockedException
    {
        // The parent store runs before validation, so an exception below leaves the super state
        // already applied.
        super.onStore(parent);

        if (null == getType())
        {
            throw new IllegalArgumentException("Must specify the product type.");
        }

        // the parent is always the machine
        if (null == getEntityStoreParent())
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035", new String[] {Product.class.getName(), Machine.class.getName(), EntityDomain.class.getName()});
        }
        else if (getEntityStoreParent().getEntityType() != Machine.class)
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035", new String[] {Product.class.getName(), Machine.class.getName(), getEntityStoreParent().getEntityType().getName()});
        }

        // validate the display name
        if (null == getDisplayName() || 0 == getDisplayName().length())
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12032", new String[] {getClass().getName()});
        }

        // validate the version
        if (0 == mVersionNumber)
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12030", new String[] {getDisplayName(), "0.0"});
        }

        // check for a home path
        if (null == getHomePath() || 0 == getHomePath().length())
        {
            throw new IllegalArgumentException("Must specify a home path for product "+getDisplayName());
        }
        else
        {
            // The stored name is derived as "type version homePath", and setName does nothing.
            // Every product name therefore comes from these three values.
            mName = getType()+" "+getVersion()+" "+getHomePath();
        }

        // validate the maintenance version
        if (null == getMaintenanceVersion())
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12031", new String[] {getDisplayName()});
        }

        // validate the product type
        if (null == getType() || 0 == getType().length())
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12033", new String[] {getDisplayName()});
        }

        // check that a product with the same name does not exist
        for (Product product : (List<Product>) getMachine().getProducts())
        {
            if (!product.equals(this) && product.getType().equals(getType()) && product.getVersion().equals(getVersion()) && product.getHomePath().equals(getHomePath()))
            {
                throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12044", new String[] {product.getCommercialName(), getMachine().getName(), product.getCommercialName()});
            }
        }
    }


    /**
     * Left as a no-op so that callers cannot override the name derived in onStore.
     */
    public void setName(String name)
    {
    }

    /**
     * compare two products
     *
     * products are first compared by display name, then version then maintenance version
     */
    public int compareTo(Object obj)
    {
        if(!(obj instanceof Product))
        {
            throw new IllegalArgumentException("Cannot compare Product " + getName()
                                                       + " to an object " + obj
                                                       + " of class " + obj.getClass().getName());
        }

        Product otherProduct = (Product) obj;

        // Display names are compared first, and a null display name throws NullPointerException.
        int result = getDisplayName().compareTo(otherProduct.getDisplayName());

        // return early if names not the same
        if (0 != result)
        {
            return result;
        }

        // getVersion must return "major.minor". Versions are compared numerically, so "1.10" sorts
        // after "1.9".
        int indexOfOurFirstDot = getVersion().indexOf('.');
        int indexOfOtherFirstDot = otherProduct.getVersion().indexOf('.');

        if (-1 == indexOfOurFirstDot)
        {
            // we have an illegal version so throw an exception up
            throw new IllegalArgumentException("Product " + getName()  +
                                            " has an illegal version: " + getVersion());
        }

        if (-1 == indexOfOtherFirstDot)
        {
            // we have an illegal version so throw an exception up
            throw new IllegalArgumentException("Product " + otherProduct.getName() +
                                            " has an illegal version: " + otherProduct.getVersion());
        }

        int ourMajorVersion = new Integer(getVersion().substring(0, indexOfOurFirstDot));
        int otherMajorVersion = new Integer(otherProduct.getVersion().substring(0, indexOfOtherFirstDot));

        int ourMinorVersion = new Integer(getVersion().substring(indexOfOurFirstDot+1));
        int otherMinorVersion = new Integer(otherProduct.getVersion().substring(indexOfOtherFirstDot+1));

        if (ourMajorVersion > otherMajorVersion)
        {
            return 1;
        }
        else if (ourMajorVersion < otherMajorVersion)
        {
            return -1;
        }
        else if (ourMinorVersion > otherMinorVersion)
        {
            return 1;
        }
        else if (ourMinorVersion < otherMinorVersion)
        {
            return -1;
        }
        else if (new Integer(getMaintenanceVersion()) > new Integer(otherProduct.getMaintenanceVersion()))
        {
            return 1;
        }
        else if (new Integer(getMaintenanceVersion()) < new Integer(otherProduct.getMaintenanceVersion()))
        {
            return -1;
        }
        else
        {
            // they must be the same
            return 0;
        }
    }

    public List getDependencies()
    {
        return getReferences(Product.class);
    }

    public void addDependency(Product dependency)
    {
        // we can only depend on products on the same machine
        if (!dependency.getMachine().equals(getMachine()))
        {
            throw new IllegalArgumentException("Cannot create a dependency on Product " + dependency.getDisplayName() +
                    " from Product " + getDisplayName() + " that is on another machine.");
        }

        addReference(dependency);
    }

    public void removeDependency(Product dependency)
    {
        removeReference(dependency);
    }

    public List getFeatures()
    {
        return getChildren(Feature.class);
    }

    public MutableFeature addFeature(Class featureClass, String name)
    {
        return (MutableFeature) addChild(featureClass, name);
    }

    public void removeFeature(Feature feature)
    {
        removeChild(feature);
    }

    public Feature getFeatureByName(String name)
    {
        return (Feature) getChildByName(Feature.class, name);
    }

    /**
     * Gets the application configurations whose service container bindings reference this product,
     * either directly or through their OS process.
     */
    public Collection getApplicationConfigurations()
    {
        // we keep the configurations in a map so that we don't populate the same
        //  application configuration more than once
        Map configurations = new HashMap();

        DeploymentConfiguration activeDeploymentConfig;
        DeploymentConfiguration deployedDeploymentConfig;

        for (ApplicationConfiguration appConfig : (List<ApplicationConfiguration>) ((AdminDomain) getDomain()).getAllApplicationConfigurations())
        {
            activeDeploymentConfig = appConfig.getActiveDeploymentConfiguration();

            // Assumes every application configuration has an active deployment configuration. The
            // deployed one may be null.
            collectApplicationConfigurations(activeDeploymentConfig.getServiceContainerBindings(), this, configurations);

            deployedDeploymentConfig = activeDeploymentConfig.getDeployedDeploymentConfiguration();

            if (null != deployedDeploymentConfig)
            {
                collectApplicationConfigurations(deployedDeploymentConfig.getServiceContainerBindings(), this, configurations);
            }
        }

        return configurations.keySet();
    }

    private void collectApplicationConfigurations(List serviceContainerBindings, Product product, Map configurations)
    {
        ServiceContainerBinding serviceContainerBinding;
        OSProcess osp;

        for (int j=0; j<serviceContainerBindings.size(); j++)
        {
            serviceContainerBinding = (ServiceContainerBinding) serviceContainerBindings.get(j);

            osp =  serviceContainerBinding.getOSProcess();

            // A binding matches either through its OS process's product or through its own
            // product. The second check runs independently.
            if ((null != osp) && product.equals(osp.getProduct()))
            {
                configurations.put(serviceContainerBinding.getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration(), null);
            }

            if (product.equals(serviceContainerBinding.getProduct()))
            {
                configurations.put(serviceContainerBinding.getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration(), null);
            }
        }
    }

    public MutableFeature getMutableFeatureByName(String name)
    {
        return (MutableFeature) getFeatureByName(name);
    }

    // need to make sure the version numbers are set appropriately
    public void setDomain(EntityDomain domain)
    {
        super.setDomain(domain);

        if (null == mVersion)
        {
            return;
        }

        setVersionInternal(mVersion);
        // Reached only when mVersion is non-null, and a null maintenance value packs as 0.
        setMaintenanceVersionInternal(mMaintenanceVersion);

        // reset variables
        mVersion = null;
        mMaintenanceVersion = null;
    }

    /**
     * Sets whether it is enabled or disabled
     */
    public void setIsEnabled(boolean enabled)
    {
        // Marks for storage only on a real change, and the same applies to the setters below.
        if (mDisabled != !enabled)
        {
            mDisabled = !enabled;
            markForStorage();
        }
    }

    /**
     * gets whether the product is enabled or disabled
     */
    public boolean isEnabled()
    {
        return !mDisabled;
    }

    /**
     * sets is this is custom software
     */
    public boolean setIsCustomSoftware(boolean isCustomSoftware)
    {
        if (mCustomSoftware != isCustomSoftware)
        {
            mCustomSoftware = isCustomSoftware;
            markForStorage();
        }

        // Always returns false whether or not the value changed, and the same holds for the
        // setters below.
        return false;
    }

    /**
     * gets is this is custom software
     */
    public boolean isCustomSoftware()
    {
        return mCustomSoftware;
    }

    /**
     * sets is this is Tibco software
     */
    public boolean setIsTIBCOSoftware(boolean isTIBCOSoftware)
    {
        if (mTIBCOSoftware != isTIBCOSoftware)
        {
            mTIBCOSoftware = isTIBCOSoftware;
            markForStorage();
        }

        return false;
    }

    /**
     * gets is this is Tibco software
     */
    public boolean isTIBCOSoftware()
    {
        return mTIBCOSoftware;
    }

    /**
     * sets whether the product is installed
     */
    public boolean setIsInstalled(boolean isInstalled)
    {
        if (mInstalled != isInstalled)
        {
            mInstalled = isInstalled;
            markForStorage();
        }

        return false;
    }

    /**
     * gets whether the product is installed
     */
    public boolean isInstalled()
    {
        return mInstalled;

    }

    public void setMinimumConfigVersion(String versionNumber) throws IllegalArgumentException
    {
        // Parsing is left to VersionNumber.getVersionNumber, and there is no markForStorage here.
        mMinimumVersionNumber = VersionNumber.getVersionNumber(versionNumber);
    }

    public long getMinimumConfigVersionNumber()
    {
        return mMinimumVersionNumber;
    }
}
