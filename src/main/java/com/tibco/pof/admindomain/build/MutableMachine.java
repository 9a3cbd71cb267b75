package com.tibco.pof.admindomain.build;

import COM.TIBCO.hawk.config.rbengine.RBEConfigObjectException;
import COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase;
import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.Region;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;

import java.io.IOException;

/** 
 * A mutable version of {@link Machine}
 * @see Machine
 */
public interface MutableMachine extends MutableEntity, MutableExtendible, Machine {

    /**
     * Adds the given region instance to the region list.
     * 
     * @param region The region to add.
     * @see Region
     */
    public void addRegion(Region region);

    /**
     * Removes the given region instance.
     * 
     * @param region The region object instance to remove.
     * @see Region
     */
    public void removeRegion(Region region);

    /**
     * Set the TIBCO run time agent home value.
     * 
     * @param tibcoRunTimeAgentHome The TIBCO run time agent home.
     */
    public void setTIBCORunTimeAgentHome(String tibcoRunTimeAgentHome);

    /**
     * Sets the network.
     * 
     * @param network Network.
     */
    public void setNetwork(String network);

    /**
     * Sets the gateway value.
     * 
     * @param gateway Gateway value to set.
     */
    public void setGateway(String gateway);

    /**
     * Sets the OS name of the machine.
     * 
     * @param osname OS name ("windows, Unix..)
     */
    public void setOsname(String osname);

    /**
     * Sets the OS version of the machine.
     * 
     * @param osversion OS version
     */
    public void setOsversion(String osversion);

    /**
     * Initializes (updates) machine data as learned from discovery.
     * 
     * @param osname Name of the operating system of the machine.
     * @param osversion Version number of the operating system.
     * @param network Network that the machine is connected to.
     * @param gateway Network gateway.
     * @param ipAddress IP address of the machine.
     * @param TIBCORunTimeAgentHome Home directory for the TIBCO run time agent.
     */
    public void setData(String osname,
                        String osversion,
                        String network,
                        String gateway,
                        String ipAddress,
                        String TIBCORunTimeAgentHome);

    /**
     * Add a new product to the this machine's product list.
     * 
     * @param type Type of the product to add
     * @return Mutable product
     */
    public MutableProduct addProduct(Class type);

    /**
     * Adds a new instance to the products list
     * @return The newly added mutable product.
     * @see Product
     */
    public MutableProduct addProduct();

    /**
     * Obtain the product instance based on the product's name
     * @param name The name of the product instance to be returned
     * @return The mutable product instance associated with the given name
     * @see Product
     * @throws EntityNotFoundException
     */
    public MutableProduct getMutableProductByName(String name) throws EntityNotFoundException;

    /**
     * Obtain the mutable monitor configuration.
     * @return The mutable monitor configuration.
     * @see MonitorConfiguration
     */
    public MutableMonitorConfiguration getMutableMonitorConfiguration();

    /**
     * Set a new instance of the monitor configuration.
     * @return The newly set monitor configuration.
     * @see MonitorConfiguration
     */
    public MutableMonitorConfiguration setMonitorConfiguration();

    /**
     * Synchronizes the monitor configuration files associated with this <code>Machine</code> with the machine's Hawk agent configuration.
     * @param console The Hawk console associated with the deployment domain.
     * @see MonitorConfiguration
     */
    public void synchronizeMonitorConfiguration(HawkConsoleBase console)
            throws MicroAgentException,
                    HawkConsoleException,
                    IOException,
                    RBEConfigObjectException;

    /**
     * Removes the monitor configuration from this machine's Hawk agent using the console of the
     * deployment domain. It is the counterpart of synchronizeMonitorConfiguration, but it declares
     * no IOException or RBEConfigObjectException, only the agent and console failures.
     */
    public void clearMonitorConfiguration(HawkConsoleBase console)
            throws MicroAgentException,
                    HawkConsoleException;

    /**
     * Adds a new network interface card to this machine and returns it in mutable form so the
     * caller can set its network, IP address and gateway.
     */
    public MutableNetworkInterfaceCard addNetworkInterfaceCard();

    /**
     * Obtain a mutable network interface card by name. Unlike the getMutable...ByName methods that
     * return a value directly, this one declares EntityNotFoundException, so callers must handle a
     * name that matches no card.
     */
    public MutableNetworkInterfaceCard getMutableNetworkInterfaceCardByName(String name)
            throws EntityNotFoundException;

    /**
     * Sets the name of the cluster this machine belongs to.
     */
    public void setClusterName(String name);

    /**
     * Sets whether this machine is in maintenance.
     */
    public void setIsInMaintenance(boolean inMaintenance);

    /**
     * Stores the TSM version number recorded for this machine. The value is a long revision
     * number.
     */
    public void setStoredTSMVersionNumber(long tsmRevision);

    /**
     * Sets whether this machine is virtual.
     */
    public void setIsVirtual(boolean virtual);

    /**
     * Sets the IP address of the machine. setData also takes an IP address as one of its values.
     */
    public void setIPAddress(String ipAddress);

    /**
     * Sets the TRA versions of this machine. All versions are passed together as a single String,
     * not as a list.
     */
    public void setTRAVersions(String versions);
}
