package com.tibco.pof.admindomain;

import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;

import java.util.Map;

/**
 * A way to get information and configure Fault Tolerance for deployed service containers.
 *  
 */
public interface FaultToleranceConfig {
	
	/**
	 * Weight for primary processes
	 */
	public static final int WEIGHT_PRIMARY = 500;	
	
	/**
	 * Weight for secondary processes
	 */
	public static final int WEIGHT_SECONDARY = 100;
	
	/**
	 * Weight for peer processes
	 */
	public static final int WEIGHT_PEER = 200;
	
	/**
	 * Start the TibrvFtMember listener.
	 * @param binding - the ServiceContainerBinding instance associated with this TibrvFtMember
	 * @param agent - the TibrvFtMemberCallback to notify.
	 * @param cookie - object to be sent back with callback
	 */
	public void start(ServiceContainerBinding binding, TibrvFtMemberCallback agent, Object cookie);
	
	/**
	 * Stop the TibrvFtMember listener.
	 */
	public void stop();
	
	/**
	 * Set the engine properties for the given binding that
	 * has fault tolerance configured.
	 * @param map the map of engine properties
	 * @param binding the ServiceContainerBinding 
	 */
	public void setEngineProperties(Map map, ServiceContainerBinding binding);
	
	/**
	 * Get the group name for the tibrv FT client.
	 */
	public String getGroupName(ServiceContainerBinding binding);
	
	/**
	 * Get the client weight.
	 */
	public String getWeight(ServiceContainerBinding binding);
	
	/**
	 * Get the client active goal.
	 */
	public String getActiveGoal(ServiceContainerBinding binding);
	
	/**
	 * Get the activation interval.
	 */
	public int getActivationInterval();
	
	/**
	 * Period between the heartbeat messages.
	 */
	public int getHeartbeatInterval();
	
	/**
	 * Get the preparation interval.
	 */
	public int getPreparationInterval();
	
	/**
	 * @return Returns the uri.
	 */
	public String getURI();
	
	/**
	 * Return the TibrvFtMember instance that this configuration manages.
	 * @return TibrvFtMember
	 */
	public TibrvFtMember getTibrvFtMember();

}
