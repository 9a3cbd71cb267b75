package com.tibco.pof.admindomain;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.pof.entity.Entity;

/**
 * Defines the interface for entities that have a running state
 * and can be started and stopped through Hawk.
 */
public interface HawkRunnable extends Entity 
{	
	/**
	 * Constant to represent that the object is stopped.
	 */
	public static final int STATE_STOPPED = 1;
	
	/**
	 * Constant to represent that the object is currently stopping.
	 */
	public static final int STATE_STOPPING = 2;
	
	/**
	 * Constant to represent that the object's state is unknown.
	 */
	public static final int STATE_UNKNOWN = 3;
	
	/**
	 * Constant to represent that the object is in an error state.
	 */
	public static final int STATE_ERROR = 4;
	
	/**
	 * Constant to represent that the object is running in standby mode.
	 */
	public static final int STATE_STANDBY = 5;
	
	/**
	 * Constant to represent that the object is initializing.
	 */
	public static final int STATE_INITIALIZING = 6;
	
	/**
	 * Constant to represent that the object is running.
	 */
	public static final int STATE_RUNNING = 7;
	
	
	/**
	 * Returns one of the STATE_ constants above; querying the agent can fail with the declared
	 * Hawk exceptions.
	 */
	public int getRunningState() throws MicroAgentException, HawkConsoleException;
	
	/**
	 * Unlike isStoppable, this declares no Hawk exceptions, so it answers without contacting the
	 * agent.
	 */
	public boolean isAbleToBeStopped();
	
	/**
	 * Asks the agent whether the object can be stopped right now.
	 */
	public boolean isStoppable() throws MicroAgentException, HawkConsoleException;
	
	/**
	 * Stops the object through Hawk.
	 */
	public void stop() throws MicroAgentException, HawkConsoleException;
	
	/**
	 * Same as stop, with a time given in seconds.
	 */
	public void stop(int seconds) throws MicroAgentException, HawkConsoleException;
	
	/**
	 * Starts the object through Hawk.
	 */
	public void start() throws MicroAgentException, HawkConsoleException;
	
}
