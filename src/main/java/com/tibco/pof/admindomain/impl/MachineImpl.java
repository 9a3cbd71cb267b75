/*
 * Models a machine in the administration domain. It holds network and OS attributes, owns child
 * products, network cards and one monitor configuration, and references regions. Some queries,
 * such as containers and service container binding runtime configurations, scan every application
 * configuration in the domain and keep those placed on this machine. Others walk down from
 * products to features to component software. Most setters call markForStorage so the change is
 * persisted, and onStore fills in the cluster name, region and OS defaults before the machine is
 * stored. Monitoring is pushed to the machine's agent, and version data read from it, through the
 * domain's HawkConsoleBase; mLastSynchronized remembers which monitor configuration key was last
 * pushed.
 */
package com.tibco.pof.admindomain.impl;

import COM.TIBCO.hawk.config.rbengine.RBEConfigObjectException;
import COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase;
import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.jshma.util.NamedArray;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.NetworkInterfaceCard;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.Region;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableMachine;
import com.tibco.pof.admindomain.build.MutableNetworkInterfaceCard;
import com.tibco.pof.admindomain.build.MutableProduct;
import com.tibco.pof.admindomain.impl.rb.MachineMonitor;
import com.tibco.pof.admindomain.monitor.MonitorConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.MonitorConfigurationImpl;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.log.Logger;
import com.tibco.util.VersionNumber;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MachineImpl extends AbstractLogicalEntity implements MutableMachine {

	/* Class members
	 */
	protected static final String LOG_CATEGORY = "Machine";
	/**
	 * The string fields start empty rather than null, so getters return "" until set; an empty
	 * mIPAddress makes getIPAddress fall back to a name lookup.
	 */
	protected String		mNetwork = "";
	protected String		mIPAddress = "";
	protected String		mGateway = "";
	protected String		mOsname = "";
	protected String		mOsversion = "";
	protected String		mTRAHome = "";
	/**
	 * Key of the monitor configuration last pushed to the agent; null means never pushed or
	 * cleared, which makes isMonitorConfigurationSynchronized return false.
	 */
	protected String		mLastSynchronized = null;
	/**
	 * Null means unset; getClusterName then falls back to the network value.
	 */
	protected String		mClusterName = null;
	protected boolean mIsInMaintenance	= false;

	/**
	 * Zero means unset, and getStoredTSMVersionNumber substitutes a default in that case.
	 */
	protected long mTSMVersionNumber ;

	/**
	 * Key under which the virtual flag is kept in the entity's generic properties, as "true" or
	 * "false".
	 */
	static final protected String PROPERTY_IS_VIRTUAL = "isVirtual";

	/* Methods
	 */

	final public Class getEntityType() {
		return Machine.class;
	}

	public MutableProduct addProduct() {
		return addProduct(ProductImpl.class);
	}

	public List getRegions() {
		return getReferences( Region.class );
	}

	public void addRegion(Region regionRef) {
		addReference( regionRef );
	}

	public void removeRegion(Region regionRef) {
		removeReference( regionRef );
	}

	/**
	 * Scans every application configuration in the domain and keeps each container configuration
	 * of its active deployment configuration whose machine equals this one, so the cost grows with
	 * the whole domain, not with this machine.
	 */
	public List getContainers() {
		List containers = new ArrayList();
		List appconfigs = ((AdminDomain) getDomain()).getAllApplicationConfigurations();
		Iterator appConfItr = appconfigs.iterator();
		while( appConfItr.hasNext() ){
			ApplicationConfiguration app = (ApplicationConfiguration) appConfItr.next();
			List containerconfigs = app.getActiveDeploymentConfiguration().getContainerConfigurations();
			for ( int i = 0; i < containerconfigs.size(); ++i ) {
				ContainerConfiguration containerconfig = 
					(ContainerConfiguration) containerconfigs.get( i );
				if ( containerconfig.getMachine().equals(this) ) {
					containers.add( containerconfig );
				}
			}
		}
		return containers;
	}
	
	public String getMachineName() {
		return getName();
	}
	
	/**
	 * A stored address wins; otherwise the entity name is resolved as a host name, so a machine
	 * named "host1" with mIPAddress "" returns whatever that lookup gives.
	 */
	public String getIPAddress() {
		try {
			if (mIPAddress != null && mIPAddress.length() > 0) {
				return mIPAddress;
			}
			return InetAddress.getByName(getName()).getHostAddress();
		} catch (Exception e) {		
			Logger.getLogger().debug(
			        "warnRole",
					getLogCategory(),
					e.toString(), null );
			return "0.0.0.0";
		}
	}	

	/**
	 * The subnet mask is not stored separately; it is the same value as the network field.
	 */
	public String getSubnetmask() {
		return getNetwork();
	}

	public String getNetwork() {
		return mNetwork;
	}
	
	public void setTIBCORunTimeAgentHome(String tra){
		markForStorage();
		this.mTRAHome = tra;
	}
	
	public String getTIBCORunTimeAgentHome(){
		return this.mTRAHome;
	}

	public void setNetwork(String newValue) {
		markForStorage();
		mNetwork = newValue;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String newValue) {
		markForStorage();
		mGateway = newValue;
	}

	public String getOsname() {
		return mOsname;
	}

	public void setOsname(String newValue) {
		markForStorage();
		mOsname = newValue;
	}

	public String getOsversion() {
		return mOsversion;
	}

	public void setOsversion(String newValue) {
		markForStorage();
		mOsversion = newValue;
	}

	/**
	 * Assigns the fields directly instead of going through the setters, so this method itself
	 * calls no markForStorage.
	 */
	public void setData(String machineName, String ipAddress, String network, String gateway, String os, String osversion) {
		setName(machineName);
		mIPAddress = ipAddress;
		mNetwork = network;
		mGateway = gateway;
		mOsname = os;
		mOsversion = osversion;
	}

	public String toString() {
		if (AdministrationDomain.isShowDetails()) {
			StringBuffer buf = new StringBuffer();
			buf.append(getName() + "{");
			buf.append("ip=" + mIPAddress);
			buf.append(", network=" + mNetwork);
			buf.append(", os=" + mOsname + " " + mOsversion);
			buf.append("}");
			return buf.toString();
		} else {
			return super.toString();
		}
	}

	/**
	 * Runs the superclass checks first, then requires the machine to be top-level, then fills
	 * defaults in order: cluster name, region, OS name and OS version.
	 */
	public void onStore(Entity thisEntity) throws EntityInvalidSyntaxException, EntityLockedException {
		super.onStore(thisEntity);

		// Any store parent is rejected with POF-12035, so a machine must be stored directly under
		// the domain.
		if (getEntityStoreParent() != null) {
			throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
					"POF-12035",
					new String[] { Machine.class.getName(), AdministrationDomain.class.getName(),
							getEntityStoreParent().getEntityType().getName() });
		}
		//if cluster name is not set, set it to network
		if(getClusterName() == null || getClusterName().length() ==0 ){
			// getClusterName already falls back to the network when the field is null, so this
			// copies the network into the field; an empty name becomes the network value too.
			setClusterName(getNetwork());
		}

		// Make sure this has a region
		if(getRegions().size()== 0 ){
			// A machine with no region gets the first region in the domain's list; a domain with
			// no regions makes the store fail with POF-12026.
			List regionList = ((AdminDomain)getDomain()).getRegions();
			Iterator iter = regionList.iterator();
			if ( ! iter.hasNext()){
				throw new EntityInvalidSyntaxException(
					getDomain().getDefaultAuthenticationContext().getLocale(),
					"POF-12026", new Object[] { } );
			}
			//add the first region to this machine
			Region region = (Region)iter.next();
			addRegion( region );			
		}
		
		// Default the OS name and OS version.
		if(getOsname()==null || getOsname().length() == 0) {
			// These defaults come from the JVM running the store, not from the remote machine.
			setOsname(System.getProperty("os.name"));
		}
		if(getOsversion()==null || getOsversion().length() == 0) {
			setOsversion(System.getProperty("os.version"));
		}
		
	}

	public List getProducts() {
		return getChildren(Product.class);
	}

	public MutableProduct addProduct(Class newProductClass) {
		// Only classes assignable to Product are accepted; anything else throws
		// IllegalArgumentException before a child is created.
		if ( ! Product.class.isAssignableFrom(newProductClass) ) {
			throw new IllegalArgumentException(
					"Class " + newProductClass.getName() + " must implement the Product class ");
		}
		// Each new product starts with the name "New Product", so callers are expected to rename
		// it.
		return (MutableProduct) addChild(newProductClass, "New Product");
	}

	/**
	 * Linear scan that returns the first product whose type matches; if none matches,
	 * EntityNotFoundException is thrown rather than null returned.
	 */
	public Product getProductByType(String type) throws EntityNotFoundException {
		Product ret;
		List products = getProducts();
		Iterator iterator = products.iterator();
		while (iterator.hasNext()) {
			ret = (Product) iterator.next();
			if (ret.getType().equals(type)) {
				return ret;
			}
		}
		throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), Product.class, type, this, false);
	}

	public Product getProductByName(String name) throws EntityNotFoundException {
		// getChildByName returning null is turned into EntityNotFoundException.
		Product ret = (Product) getChildByName(Product.class, name);
		if (ret == null) {
			throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), Product.class, name, this, false);
		}
		return ret;
	}

	public MutableProduct getMutableProductByName(String name) throws EntityNotFoundException {
		return (MutableProduct) getProductByName(name);
	}

	public MutableMonitorConfiguration getMutableMonitorConfiguration() {
		return (MutableMonitorConfiguration) getMonitorConfiguration();
	}

	/**
	 * Only one monitor configuration exists per machine: any current one is marked for deletion
	 * before a fresh child of the given class is added.
	 */
	public MutableMonitorConfiguration setMonitorConfiguration(Class newClass) {
		//There is only one edit of MonitorConfiguration. Always require "recreate".
		if (getMutableMonitorConfiguration() != null) {
			getMutableMonitorConfiguration().markForDeletion();
		}
		return (MutableMonitorConfiguration) addChild(newClass, null);
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.Machine#setMonitorConfiguration()
	 */
	public MutableMonitorConfiguration setMonitorConfiguration() {
		return setMonitorConfiguration(MonitorConfigurationImpl.class);
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.Machine#synchronizeMonitorConfiguration(COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase)
	 */
	public void synchronizeMonitorConfiguration(HawkConsoleBase hawkAgent)
			throws MicroAgentException, HawkConsoleException, IOException, RBEConfigObjectException {

		// Reads the key before generating rulebases, but records it only after the agent call
		// below succeeds.
		String syncKey = ((MonitorConfigurationImpl) getMonitorConfiguration()).getLastUpdatedKey();

		// The rulebases are generated from this machine's monitor setup with the domain's default
		// locale.
		MachineMonitor obser = new MachineMonitor(this);
		Hashtable rulebases = obser.generateRulebaseForMachine(getDomain().getDefaultAuthenticationContext().getLocale());
		if (rulebases != null && rulebases.size() != 0) {
			Logger.getLogger().debug("debugRole", getLogCategory(), rulebases.toString(), null);
			NamedArray args = new NamedArray(new String[] { "rulebases" }, new Object[] { rulebases });
			// With a null agent nothing is sent, yet the key below is still recorded, so the
			// configuration counts as synchronized.
			if ( hawkAgent != null ) {				
				hawkAgent.invokeHawkMethod(this.getMachineName(), "TIBCORuntimeAgent", "activateMachineMonitoring", args);
			}
			mLastSynchronized = syncKey;
		} else {
			// A null or empty rulebase set is treated as "nothing to monitor" and deactivates
			// monitoring instead.
			clearMonitorConfiguration(hawkAgent);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.Machine#clearMonitorConfiguration(COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase)
	 */
	public void clearMonitorConfiguration(HawkConsoleBase hawkAgent) throws MicroAgentException,
			HawkConsoleException {
		// Cleared before the agent call, so even if deactivation throws, the machine reads as not
		// synchronized.
		mLastSynchronized = null;
		if (hawkAgent != null) {
			 hawkAgent.invokeHawkMethod(this.getMachineName(), "TIBCORuntimeAgent", "deactivateMachineMonitoring", null);
		}		
	}

	public MonitorConfiguration getMonitorConfiguration() {
		return (MonitorConfiguration) getChild(MonitorConfiguration.class);
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.Machine#isMonitorConfigurationSynchronized()
	 */
	public boolean isMonitorConfigurationSynchronized() {
		// Synchronized only when the recorded key equals the configuration's current key; any
		// later change that alters the key makes this false until the next synchronize.
		if (mLastSynchronized == null) {
			return false;
		}
		if (mLastSynchronized.equals(((MonitorConfigurationImpl) getMonitorConfiguration()).getLastUpdatedKey())) {
			return true;
		} else {
			return false;
		}
	}

	public MutableNetworkInterfaceCard addNetworkInterfaceCard() {
		// Each new card starts with the name "New Network Card".
		return (MutableNetworkInterfaceCard) addChild(NetworkInterfaceCard.class, "New Network Card");
	}

	public MutableNetworkInterfaceCard getMutableNetworkInterfaceCardByName(String name) throws EntityNotFoundException {
		return (MutableNetworkInterfaceCard) getNetworkInterfaceCardByName(name);
	}

	public List getNetworkInterfaceCards() {
		return getChildren(NetworkInterfaceCard.class);
	}

	public NetworkInterfaceCard getNetworkInterfaceCardByName(String name) throws EntityNotFoundException {
		NetworkInterfaceCard ret = (NetworkInterfaceCard) getChildByName(NetworkInterfaceCard.class, name);
		if (ret == null) {
			throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), NetworkInterfaceCard.class, name, this, false);
		}
		return ret;
	}

	public Collection getApplicationConfigurations() {
		// Using application configurations as HashMap keys drops duplicates shared by several
		// products; the returned key set has no defined order.
		Map uniqueApps = new HashMap();
		Iterator prodItr = getProducts().iterator();
		while( prodItr.hasNext() ){
			Product prod = (Product) prodItr.next();
			Iterator appCItr = prod.getApplicationConfigurations().iterator();
			while ( appCItr.hasNext() ){
				uniqueApps.put(appCItr.next(),null);
			}
		}
			
		return uniqueApps.keySet();
	}
	
	public void setClusterName(String clusterName){
		// Marks for storage when the current value is null, when the new value is null, or when
		// the two differ; for example "A" to "A" does not mark, while null to "A" does.
		if(mClusterName==null){
			markForStorage();
		}else{
			if(clusterName ==null || !mClusterName.equals(clusterName)){
				markForStorage();
			}
		}

		this.mClusterName = clusterName;		
	}
	
	public String getClusterName(){
		// Falls back to the network value while no cluster name is set; onStore copies that
		// fallback into the field.
		if(mClusterName!=null)
			return mClusterName;
		else{
			// make cluster name is the same as network by default
			return getNetwork();
		}
	}

	/**
	 * Returns a list of all {@link com.tibco.pof.admindomain.ComponentSoftware}s the machine can support.
	 * @return a <code>List</code> of {@link com.tibco.pof.admindomain.ComponentSoftware}
	 */
	public List getComponentSoftwares(){
		// Collects component software from each feature of each product with no deduplication, in
		// product, then feature order.
		List componentSoftwares = new ArrayList();
		for (Iterator prodIt = getProducts().iterator();prodIt.hasNext();){
			Product product = (Product) prodIt.next();
			for ( Iterator featuresIt = product.getFeatures().iterator(); featuresIt.hasNext();){
				Feature feature = (Feature) featuresIt.next();
				for(Iterator compSwIt = feature.getComponentSoftware().iterator(); compSwIt.hasNext();){
					componentSoftwares.add(compSwIt.next());
				}
			}
		}
		return componentSoftwares;
	}
	
	/**
	 * Check if the agent on this machine is alive
	 * @throws IllegalArgumentException  HawkConsoleBase has not been set in the domain
	 * @return true if the agent is alive
	 */
	public boolean isAgentAlive(){
		// The domain must hold a HawkConsoleBase, otherwise IllegalArgumentException is thrown;
		// the agent is addressed by this entity's name.
		HawkConsoleBase hawkAgent = ((AdminDomain)this.getDomain()).getHawkConsoleBase();
		if ( hawkAgent == null ) {
			throw new IllegalArgumentException("Must set HawkConsoleBase in Domain before calling OSProcess.start method.");		
		}
		return hawkAgent.isAgentAlive(this.getName());
	}
	/**
	 * @see com.tibco.pof.admindomain.Machine#setIsInMaintenance(boolean)
	 */
	public void setIsInMaintenance(boolean set){
		// Marks for storage even when the value is unchanged.
		this.mIsInMaintenance=set;
		markForStorage();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.tibco.pof.admindomain.Machine#isInMaintenance()
	 */
	public boolean isInMaintenance(){
		return this.mIsInMaintenance;
	}
	
	/**                                                                      
	 * Return list of {@link ServiceContainerBindingRuntimeConfiguration} that will be deployed on this Machine.
	 * @return List of ServiceContainerBindingRuntimeConfiguration
	 */
	public List getServiceContainerBindingRuntimeConfigurations() {
		List scbrcs = new ArrayList();
		List appconfigs = ((AdminDomain) getDomain()).getAllApplicationConfigurations();
		Iterator appConfItr = appconfigs.iterator();
		while( appConfItr.hasNext() ){
			ApplicationConfiguration app = (ApplicationConfiguration) appConfItr.next();
			Deployment d = app.getActiveDeployment();
			// Applications with no active deployment are skipped.
			if ( d != null ) {
				List containerconfigs = d.getServiceContainerBindingRuntimeConfigurations();
				for ( int i = 0; i < containerconfigs.size(); ++i ) {
					ServiceContainerBindingRuntimeConfiguration containerconfig = 
						(ServiceContainerBindingRuntimeConfiguration) containerconfigs.get( i );
					ServiceContainerBinding binding = containerconfig.getServiceContainerBinding();
					// Bindings without an OS process are skipped, and a binding counts only when
					// its process's machine equals this one.
					if ( binding != null && binding.getOSProcess() != null &&
							this.equals(binding.getOSProcess().getMachine())) {
						scbrcs.add( containerconfig );
					}
				}
			}
		}
		return scbrcs;
	}
	
	public List getOSProcessRuntimeConfigurations() {
		// HashMap keys drop duplicate OS process runtime configurations shared by several
		// bindings; the result is read-only and has no defined order.
		Map rcs = new HashMap();
		for ( Iterator i = getServiceContainerBindingRuntimeConfigurations().iterator(); i.hasNext();) {
			ServiceContainerBindingRuntimeConfiguration scbrc = (ServiceContainerBindingRuntimeConfiguration)i.next();
			rcs.put( scbrc.getOSProcessRuntimeConfiguration(), null );
		}
		return Collections.unmodifiableList( new ArrayList( rcs.keySet() ));
	}
	
	public List getValidComponentSoftwares(ComponentSoftwareReference csRef) {
		Map componentSoftwares = new HashMap();
		for (Iterator compSwIt = getComponentSoftwares().iterator(); compSwIt.hasNext();) {
			ComponentSoftware cs = (ComponentSoftware)compSwIt.next();
			// Container software is excluded, and only entries matching the reference are kept;
			// the map drops duplicates.
			if ( ( ! ( cs instanceof ContainerSoftware) ) && cs.matches( csRef ) ) {
				componentSoftwares.put(cs, null);
			}
		}
		// Put component softwares into a list, and sort
		List list = new ArrayList( componentSoftwares.keySet() );
		// Sorting uses the elements' natural ordering.
		Collections.sort(list);
		return list;
	}

	/*
	 * ( non -Javadoc)
	 * @see com.tibco.pof.admindomain.Machine#getTRAVersion()
	 */
	public String getTRAVersion() throws MicroAgentException,
			HawkConsoleException
	{
		HawkConsoleBase hawkAgent =
			((AdminDomain)this.getDomain()).getHawkConsoleBase();
		if ( hawkAgent == null ) {
			throw new IllegalArgumentException(
					"Must set HawkConsoleBase in Domain before calling OSProcess.getRunningState method.");		
		}
		NamedArray namedArray = new NamedArray();
		// Calls getReleaseVersion with empty arguments and reads the "Version" column of the first
		// result row.
		NamedArray result = hawkAgent.invokeHawkMethod(
				this.getName(), "TIBCORuntimeAgent", "getReleaseVersion", namedArray );
		
		return (String) result.get(0, "Version");
	}

	public long getTSMVersionNumber() throws MicroAgentException, HawkConsoleException {
		// Queries the agent live and converts the version string with VersionNumber.
		return VersionNumber.getVersionNumber( getTSMVersion() );
	}

	public String getTSMVersion() throws MicroAgentException, HawkConsoleException {
		HawkConsoleBase hawkAgent = ((AdminDomain)this.getDomain()).getHawkConsoleBase();
		if ( hawkAgent == null ) {
			throw new IllegalArgumentException(
					"Must set HawkConsoleBase in Domain before calling OSProcess.getRunningState method.");		
		}
		NamedArray namedArray = new NamedArray();
		// Makes the same agent call and reads the same column as getTRAVersion.
		NamedArray result = hawkAgent.invokeHawkMethod(
				this.getName(), "TIBCORuntimeAgent", "getReleaseVersion", namedArray );
		
		return (String) result.get(0, "Version");
	}

	public void setStoredTSMVersionNumber(long newValue) {
		// Storage is marked only when the value actually changes.
		if(mTSMVersionNumber != newValue) {
			mTSMVersionNumber = newValue;
			markForStorage();
		}
	}

	public long getStoredTSMVersionNumber() {
		if ( mTSMVersionNumber == 0 ) { // In the case when this is not yet set.
			// Zero means never set, so the number for version "5.1.3" is returned as the default.
			return VersionNumber.getVersionNumber( "5.1.3" );
		} else {
			return mTSMVersionNumber;
		}
	}
	
	public boolean isVirtual() {
		String strIsVirtual = getProperty( PROPERTY_IS_VIRTUAL );
		if ( strIsVirtual == null )
			return false;

		// A missing property means false; Boolean.valueOf gives true only for "true", ignoring
		// case.
		return Boolean.valueOf( strIsVirtual ).booleanValue();
	}

	public void setIsVirtual(boolean newVal) {
		setProperty( PROPERTY_IS_VIRTUAL, Boolean.toString( newVal ) );
	}
	
	public void setIPAddress(String newVal) {
		markForStorage();
		this.mIPAddress = newVal;
	}
	
	/**
	 * @see com.tibco.pof.admindomain.Machine#setTRAVersions(String)
	 */
	public void setTRAVersions( String val ){
		// All installed versions are kept as one property string, separated by ";" as
		// getTRAVersions expects.
		setProperty( "INSTALLED_TRA_VERSIONS" , val );
	}
	
	/**
	 * @see com.tibco.pof.admindomain.Machine#getTRAVersions()
	 */
	public String[] getTRAVersions(){
		String val = getProperty( "INSTALLED_TRA_VERSIONS" );
		// Null when never set; otherwise, for example, "5.4;5.6" becomes {"5.4", "5.6"}.
		if ( val == null )
			return null;
		else
			return val.split( ";" );
	}

}
