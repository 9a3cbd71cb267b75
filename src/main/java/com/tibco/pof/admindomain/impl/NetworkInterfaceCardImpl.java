/*
 * Simple entity holding a network card's network, gateway and IP address as strings, each
 * defaulting to empty and read or replaced through plain getters and setters.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.NetworkInterfaceCard;
import com.tibco.pof.admindomain.build.MutableNetworkInterfaceCard;
import com.tibco.pof.entity.AbstractEntity;

public class NetworkInterfaceCardImpl extends AbstractEntity implements MutableNetworkInterfaceCard {

  /* Class members
   */
  protected static final String LOG_CATEGORY = "NetworkInterfaceCard";
  /**
   * Starting empty means getters return "" rather than null until a setter is called.
   */
  protected String		mNetwork = "";
  /**
   * Backs getGateway and setGateway.
   */
  protected String		mGeteway = "";
  protected String		mIPAddress = "";

  /* Methods
   */

  final public Class getEntityType() {
    return NetworkInterfaceCard.class;
  }

  public String getGateway() {
    return mGeteway;
  }

  public void setGateway(String newValue) {
    mGeteway = newValue;
  }

  public String getIPAddress() {
    return mIPAddress;
  }

  public void setIPAddress(String newValue) {
    mIPAddress = newValue;
  }

  public String getNetwork() {
    return mNetwork;
  }

  public void setNetwork(String newValue) {
    mNetwork = newValue;
  }
}
