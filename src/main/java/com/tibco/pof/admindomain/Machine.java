package com.tibco.pof.admindomain;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.pof.admindomain.monitor.MonitorConfiguration;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.Extendible;
import com.tibco.pof.entity.Lockable;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * This interface represents a machine.
 */
public interface Machine extends Extendible, Lockable {
	/**
	 * This method retrieves a list of the Region instances that
	 * are assigned to the machine object.
	 */
	public List getRegions();
	
    /**
     * This method retrieves a list of the containers that
     * are associated with the machine object.
     */
    public List getContainers();

    /**
     * This method returns the machine name.
     */
    public String getMachineName();

    /** 
     * This method return the IP address assigned to the Machine.
     */
    public String getIPAddress();

    /** 
     * This method return the network assigned to the Machine.
     */
    public String getNetwork();

    /** 
     * This method return the TIBCO Run Time Agent home of the machine.
     */
    public String getTIBCORunTimeAgentHome();

	/** 
	 * This method return the gateway assigned to the Machine.
	 */
	public String getGateway();

    /**
     * This method retrieves the Operating System of this machine.
     */
    public String getOsname();

	/**
	 * This method retrieves the Operating System Version of this machine.
	 */
	public String getOsversion();
	
    /**
     * This method retrieves a list of the Products installed on this machine.
     */
    public List getProducts();

    /**
     * This method retrieves a product given its type.
     */ 
    public Product getProductByType(String type) throws EntityNotFoundException;

    /** 
     * This method retrieves a product given its name.
     */
	public Product getProductByName(String name) throws EntityNotFoundException;

	/**
	 * This method returns the name of this object to show in UI, in the desired locale.
	 */
	public String getDisplayName(Locale locale);

	/**
	 * This method returns the Machine's Monitor Configuration, if any.
	 */
	public MonitorConfiguration getMonitorConfiguration();

	/**
	 * This method returns whether or not the Machine's Monitor Configuration is
	 * synchronized.
	 */
	public boolean isMonitorConfigurationSynchronized();
    
    /**
     * This method retrieves a list of the NetworkInterfaceCard instances that
     * are associated with the machine object.
     */
    public List getNetworkInterfaceCards();
    
	/**
	 * This method retrieves a network interface card given its name.
	 */ 
	public NetworkInterfaceCard getNetworkInterfaceCardByName(String name) throws EntityNotFoundException;

	/**
	 * This method returns the ApplicationConfiguration instances for this machine.
	 */
	public Collection getApplicationConfigurations();
	
	 /**
     * Get the name of the machine cluster that this machine
     * belongs to, if any.
     * @return The name of the machine cluster.
     */
    public String getClusterName();
    
    /**
     * This method retrieves a list of the ComponentSoftwares of this machine.
     */
    public List getComponentSoftwares();
    
    /**
     * Does an agent exist that is alive at this location
     */
    public boolean isAgentAlive();

	/**
	 * This method returns whether this machine is in maintenance mode.
	 */
	public boolean isInMaintenance();
	
	/**
	 * This method retrieves a list of the ServiceContainerBindingRuntimeConfigurations on
	 * this Machine. 
	 */
	public List getServiceContainerBindingRuntimeConfigurations();
	
	/**
     * This method retrieves a list of the OSProcessRuntimeConfigurations on
     * this Machine. 
     */
    public List getOSProcessRuntimeConfigurations();
    
    /**
     * This method retrieves a list of the ComponentSoftwares on
     * this machine which match a dependency.
     * @param dependency The dependency that has the component software requirement
     */
    public List getValidComponentSoftwares(ComponentSoftwareReference dependency);
    
    /**
     * Get the TRA version string of this machine.
     *
     * @return The TRA version string.
     * @exception MicroAgentException thrown if cannot obtain instance.
     * @exception HawkConsoleException Error from the local agent.
     */
    public String getTRAVersion() throws MicroAgentException, HawkConsoleException;
    
    /**
     * Get the TSM version number of this machine.
     * @return The version number.
     * @exception MicroAgentException thrown if cannot obtain instance.
     * @exception HawkConsoleException Error from the local agent.
     */
    public long getTSMVersionNumber() throws MicroAgentException, HawkConsoleException;
    
    /**
     * Get the TSM version string of this machine.
     * @return The version string.
     * @exception MicroAgentException thrown if cannot obtain instance.
     * @exception HawkConsoleException Error from the local agent.
     */
    public String getTSMVersion() throws MicroAgentException, HawkConsoleException;
    
    /**
     * Get the TSM version number stored on the machine object.
     */
    public long getStoredTSMVersionNumber();

	/**
	 * This method lets us know whether the machine is virtual or not
	 */
	public boolean isVirtual();
	
    /**
     * Returns the TRA versions of this machine as an array, unlike getTRAVersion, which returns a
     * single string and declares Hawk exceptions.
     */
    public String[] getTRAVersions();

}
