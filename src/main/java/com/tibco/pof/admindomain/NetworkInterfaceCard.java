package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.Extendible;

/**
 * This interface represents a network interface card.
 * 
 */
public interface NetworkInterfaceCard extends Entity, Extendible {
	
    /** 
     * This method returns the network of this card.
     */
    public String getNetwork();

    /** 
     * This method returns the IP address assigned to the card.
     */
    public String getIPAddress();

    /** 
     * This method returns the gateway assigned to the NIC.
	 */
	public String getGateway();
}
