/*
 * Holds session settings: a name built from a fixed prefix plus a suffix, a domain, timeouts,
 * identity fields, and per-node activation states with a default. Node states are parsed through
 * ActivationState and looked up with a fallback to the default. The start time is taken at
 * construction for uptime, and the host name is resolved lazily.
 */
package com.tibco.sdk.internal;

import com.tibco.sdk.MException;

import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds the configuration of an adapter's Hawk session.
 */


public class SessionConfig {
  
  Hashtable statuses = new Hashtable(19);
  
  String name;
  /**
   * Nodes without an explicit status count as active until the default is changed.
   */
  Integer defaultStatus = ActivationState.VALUES[ActivationState.ACTIVE];
  boolean enabled = true;  
  String domain = "COM.TIBCO.ADAPTER";    //default domain name
  String sessionName;
  boolean active = true ;
  int pending = 0;
  int count = 0;
  String host = null;
  String user = null;
  String group = null;
  String owner = null;
  String identity = null;
  String hostName;
  int connectTimeout = 10000;
  int requestTimeout = 10000;
  long startTime;
  boolean debug;

   public
  SessionConfig(String namePostFix) {
    sessionName = "M_DEFAULT_HAWK_SESSION";
    this.startTime = (new Date()).getTime();
    this.name = "COM.TIBCO.ADAPTER." + namePostFix;
  }

   /**
    * intStatus indexes ActivationState.VALUES directly, so any value outside 0 to 2 throws
    * ArrayIndexOutOfBoundsException.
    */
   public
  SessionConfig(String namePostFix, int intStatus) {
    this(namePostFix);
    this.defaultStatus = ActivationState.VALUES[intStatus];
  }

  /**
   * An unrecognised string sets the inactive entry rather than keeping the previous default.
   */
  public 
  void setDefaultStatus(String status) {
    defaultStatus = ActivationState.parse(status);
  }
  
  public 
  void setStatus(String nodeName, String status) throws MException {
    // always sets the status, never inherits.
    statuses.put(nodeName, ActivationState.parse(status));
  }

  /**
   * Compares references, which works because parse stores elements of ActivationState.VALUES.
   */
  public boolean isStatusNotInactive(String nodeSdkName) {
    return (statusOf(nodeSdkName) != ActivationState.VALUES[ActivationState.INACTIVE]);
  }

  public boolean isStatusActive(String nodeSdkName) {
    return (statusOf(nodeSdkName) == ActivationState.VALUES[ActivationState.ACTIVE]);
  }
  
  private Integer statusOf(String name) {
    Integer state = (Integer)statuses.get(name);
    // if not set explicitly, return the default
    if (state == null) state = defaultStatus;
    return state;
  }

  public
  String getDomain() {
    return domain;
  }

  public
  void setDomain(String d) {
    domain = d;
  }

  public 
  void setEnabled(boolean e) {
    this.enabled = e;
  }
  
  public boolean isEnabled() {
    return enabled;
  }

  public
  String getName() {
    return name;
  }
  
  public 
  void setName(String d) {
    this.name = d;
  }

  public
  void setActive(boolean active) {
    this.active = active;
  }

  public
  boolean isActive() {
    return active;
  }

  public void
  setSessionName(String name) {
    this.sessionName = name;
  }

  public String
  getSessionName() {
    return this.sessionName;
  }

  public synchronized void
  increment() {
    count++;
  }

  /** Returns the current pending count, and resets it to zero.
   */
  public int
  takePending() {
    int count = pending;
    pending = 0;
    return count;
  }

  public int
  getCount() {
    return count;
  }

  /**
   * When identity is unset, it takes user, or else group, and caches that result; if both are null
   * it stays null and is worked out again on the next call.
   */
  public String
  getIdentity() {
    if (identity == null) {
      identity = user != null  ? user :
                 group != null ? group :
                 null;
    }
    return identity;
  }

  public void
  setIdentity(String id) {
    identity = id;
  }

  /**
   * Keeps the first non-null value; the user, owner and group setters below follow the same rule.
   */
  public void
  setHostIfAbsent(String host) {
    if (this.host == null) {
      this.host = host;
    }
  }

  public void
  setUserIfAbsent(String user) {
    if (this.user == null) {
      this.user = user;
    }
  }
  
  public void
  setOwnerIfAbsent(String owner) {
    if (this.owner == null) this.owner = owner;
  }
  
  public void
  setGroupIfAbsent(String group) {
    if (this.group == null) {
      this.group = group;
    }
  }
  
  public void 
  setDebug(boolean d) {
    this.debug = d;
  }
  
  public boolean isDebug() {
    return debug;
  }

  /**
   * Whole seconds since construction, truncated: 125900 ms gives 125.
   */
  public int
  getUptimeSeconds() {
    int secondsActive;
    long now = (new Date()).getTime();
    long ms = now - startTime;

    // convert milliseconds to seconds
    secondsActive = (int) (ms / 1000);
    return secondsActive;
  }

  /** Returns the name of the local machine, or null if it
    * cannot be determined.
    */
  public String
  getHostName() {
    // Cached after the first success; if the lookup fails the field stays null, so later calls try
    // again.
    if (hostName == null) {
      try {
        InetAddress host = InetAddress.getLocalHost();
        hostName = host.getHostName();
      } catch (Exception e) { /* ignore, hostName will be null */ }
    }
    return hostName;
  }

  public void
  setConnectTimeout(int timeout) {
    connectTimeout = timeout;
  }

  public int 
  getConnectTimeout() {
    return connectTimeout;
  }

  public void
  setRequestTimeout(int timeout) {
    requestTimeout = timeout;
  }

  public int
  getRequestTimeout() {
    return requestTimeout;
  }

}
