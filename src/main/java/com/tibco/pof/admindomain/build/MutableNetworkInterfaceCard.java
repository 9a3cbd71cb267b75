package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.NetworkInterfaceCard;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;

/** 
 * A mutable version of {@link NetworkInterfaceCard}
 * @see NetworkInterfaceCard
 */
public interface MutableNetworkInterfaceCard
        extends NetworkInterfaceCard, MutableEntity, MutableExtendible {
    /**
     * Sets the network name.
     * @param networkName The network name.
     */
    public void setNetwork(String networkName);

    /**
     * Sets the IP address.
     * @param ipAddress The IP address.
     */
    public void setIPAddress(String ipAddress);

    /**
     * Sets the gateway address.
     * @param gateway The gateway address
     */
    public void setGateway(String gateway);    
}
