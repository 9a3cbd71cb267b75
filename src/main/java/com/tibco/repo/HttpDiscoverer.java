/*
 * Acts as a discovery and administration client for a remote repository server, sending XML
 * requests over HTTP or HTTPS. Each public operation builds a "<Request>" document with a shared
 * header (type, numeric op code, client version and optional auth element). It then hands the
 * document to one of two retry wrappers, which send it and parse the reply either as one string or
 * as an object array chosen by the reply's op code. Sending is synchronous: the request manager
 * reports back through the result/error callbacks, which store the answer and notify a lock the
 * sender waits on for up to the response timeout. When authentication has expired, the wrappers
 * fetch a fresh statement with the stored credentials, patch the request's auth element and resend
 * once.
 */
package com.tibco.repo;

import com.tibco.infra.base.Version;
import com.tibco.infra.repository.Discoverer;
import com.tibco.infra.repository.DomainConnectInfo;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoHttpReplyException;
import com.tibco.infra.repository.RepoSecurityAuthenticationExpiredException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.security.ContextFactory;
import com.tibco.security.ObfuscationEngine;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.xml.adom.Adom;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class HttpDiscoverer implements Discoverer, ResponseListener
{
  /**
   * Starts at -1 so the first buildSetStateRequest raises it to 0 and sends no context element;
   * later calls send 1, 2 and so on.
   */
  private int contextCounter = -1;
  /**
   * Copy of the counter value assigned by the most recent buildSetStateRequest.
   */
  private int lastContext = 0;
  /**
   * Set by the error callback and cleared before every send; checked before response, so a
   * reported error wins even if a response also arrived.
   */
  private String errorMessage = null;
  /**
   * Host and port are passed together to requestManager.configure whenever either setter runs; the
   * URL constructor leaves both null because the URL carries them.
   */
  private String httpHost = null;
  private String httpPort = "8080";
  private String requestKey = null;
  /**
   * Compared case-insensitively with "https" to choose the HTTPS request manager; any other value
   * selects plain HTTP.
   */
  private String protocol = "HTTP";
  /**
   * Only the URL constructor sets this; every other constructor leaves it null.
   */
  private String serverUrl = null;

  /**
   * Returns null because all traffic goes through the HTTP request manager rather than a network
   * transport.
   */
  @Override
  public TibrvNetTransport getTransport()
  {
    return null;
  }

  /**
   * Leaves requestManager null, so the host and port setters only store their values until a
   * manager exists.
   */
  public HttpDiscoverer() {
    this.cachedValue = null;
  }

  /**
   * Chooses HttpsRequestManager when protocol equals "https" in any case, otherwise
   * HttpRequestManager; passing this as the listener is what routes replies into result and error.
   */
  public HttpDiscoverer(String protocol, String host, String port, String credentials, long responseTimeout, String requestKey)
  {
    this.responseTimeout = responseTimeout;
    this.protocol = protocol;
    this.requestKey = requestKey;
    this.httpHost = host;
    this.httpPort = port;
    this.serverUrl = null;
    if(this.protocol.equalsIgnoreCase("https")) {
      this.requestManager = new HttpsRequestManager(this.protocol, host, port, credentials, this.requestKey, this);
    } else {
      this.requestManager = new HttpRequestManager(this.protocol, host, port, credentials, this.requestKey, this);
    }
  }

  /**
   * The protocol is fixed to "https", so the HTTPS manager is built with the client key,
   * certificate, CA file and passwords; any failure while building it surfaces as
   * OperationFailedException carrying the cause's toString.
   */
  public HttpDiscoverer(String host, String port, String credentials, String clientIdentityKeyFileName, String clientIdentityCertificateFileName, String CA_certificateFileName, String clientCertificatePassword, String clientCertificateKeyStorePassword, long responseTimeout, String requestKey)
    throws OperationFailedException
  {
    this.responseTimeout = responseTimeout;
    this.protocol = "https";
    this.requestKey = requestKey;
    this.httpHost = host;
    this.httpPort = port;
    this.serverUrl = null;
    try
    {
      if(this.protocol.equalsIgnoreCase("https")) {
        this.requestManager = new HttpsRequestManager(host, port, credentials, clientIdentityKeyFileName, clientIdentityCertificateFileName, CA_certificateFileName, clientCertificatePassword, clientCertificateKeyStorePassword, this.requestKey, this);
      } else {
        this.requestManager = new HttpRequestManager(this.protocol, host, port, credentials, this.requestKey, this);
      }
    } catch (Exception e) {
      throw new OperationFailedException(e.toString());
    }
  }

  /**
   * Same as the certificate-file constructor, but also passes a certificate alias and its password
   * to the HTTPS manager.
   */
  public HttpDiscoverer(String host, String port, String credentials, String clientIdentityKeyFileName, String clientIdentityCertificateFileName, String CA_certificateFileName, String clientCertificatePassword, String clientCertificateKeyStorePassword, String certificateAlias, long responseTimeout, String requestKey, String certificateAliasPassword)
    throws OperationFailedException
  {
    this.responseTimeout = responseTimeout;
    this.protocol = "https";
    this.requestKey = requestKey;
    this.httpHost = host;
    this.httpPort = port;
    this.serverUrl = null;
    try
    {
      if(this.protocol.equalsIgnoreCase("https")) {
        this.requestManager = new HttpsRequestManager(host, port, credentials, clientIdentityKeyFileName, clientIdentityCertificateFileName, CA_certificateFileName, clientCertificatePassword, clientCertificateKeyStorePassword, certificateAlias, this.requestKey, certificateAliasPassword, this);
      } else {
        this.requestManager = new HttpRequestManager(this.protocol, host, port, credentials, this.requestKey, this);
      }
    } catch (Exception e) {
      throw new OperationFailedException(e.toString());
    }
  }

  public HttpDiscoverer(String url, long responseTimeout, String requestKey)
    throws OperationFailedException
  {
    this.responseTimeout = responseTimeout;
    if (url.startsWith("https"))
      this.protocol = "https";
    else {
      this.protocol = "http";
    }
    this.serverUrl = url;
    this.requestKey = requestKey;
    this.httpHost = null;
    this.httpPort = null;
    try
    {
      if(this.protocol.equalsIgnoreCase("https"))
        this.requestManager = new HttpsRequestManager(url, this.requestKey, this);
      else
        this.requestManager = new HttpRequestManager(this.protocol, url, this.requestKey, this);
    }
    catch (Exception e) {
      throw new OperationFailedException("Unable to create RequestMaanger: " + e.toString());
    }
  }

  @Override
  public InstanceInfo[] discoverInstances()
    throws OperationFailedException
  {
    return discoverInstances(null);
  }

  @Override
  public InstanceInfo[] discoverInstances(String serverName)
    throws OperationFailedException
  {
    return discoverInstances(serverName, null, null);
  }

  @Override
  public InstanceInfo[] discoverInstances(String user, String password)
    throws OperationFailedException
  {
    return discoverInstances(null, user, password);
  }

  /**
   * A null reply becomes an empty array, and any element that is not an InstanceInfo is replaced
   * by an empty InstanceInfo, so the result always has one slot per reply element.
   */
  public InstanceInfo[] discoverInstances(String serverName, String user, String password)
    throws OperationFailedException
  {
    Object[] objects = null;
    // No auth is passed, so an expired-authentication reply cannot be retried and ends in
    // OperationFailedException.
    objects = sendArrayRequestWithAuthRetry(null, buildDiscoverInstancesRequest(serverName, user, password), null);
    if (objects == null) objects = new Object[0];
    InstanceInfo[] ii = new InstanceInfo[objects.length];
    for (int i = 0; i < objects.length; i++) {
      if ((objects[i] instanceof InstanceInfo)) ii[i] = ((InstanceInfo)objects[i]);
      else ii[i] = new InstanceInfo();
    }
    return ii;
  }

  @Override
  public ServerInfo[] discoverServers()
    throws OperationFailedException
  {
    return discoverServers(null);
  }

  /**
   * The password only controls whether the user element is added; it is never written into the
   * request. Elements that are not ServerInfo become blank ServerInfo objects.
   */
  @Override
  public ServerInfo[] discoverServers(String user, String password)
    throws OperationFailedException
  {
    Object[] objects = null;
    objects = sendArrayRequestWithAuthRetry(null, buildDiscoverServersRequest(user, password), null);
    ServerInfo[] si = new ServerInfo[objects.length];
    for (int i = 0; i < objects.length; i++) {
      if ((objects[i] instanceof ServerInfo)) si[i] = ((ServerInfo)objects[i]);
      else si[i] = new ServerInfo();
    }
    return si;
  }

  /**
   * instanceName is not used. The result is true only when the string reply is exactly "ok", which
   * parseStringReply also returns for a reply with neither an "s" nor a "b" element.
   */
  @Override
  public synchronized boolean setState(String state, String instanceName, Object auth)
    throws OperationFailedException
  {
    String reply = null;
    // Building the request advances the context counter before sending, so a failed send still
    // uses up a context number.
    reply = sendWithAuthRetry(null, buildSetStateRequest(state, auth), auth);
    if (reply.equals("ok")) {
      return true;
    }
    return false;
  }

  /**
   * Works entirely locally and sends nothing. It validates the server name, copies it into the new
   * instance, and copies isSecurityEnabled only when it reads "true" or "false" in any case:
   * "TRUE" is copied unchanged, while "yes" or "" is dropped.
   */
  @Override
  public void addInstanceInfoDefaults(ServerInfo serverInfo, InstanceInfo newInst)
    throws OperationFailedException
  {
    String serverName = serverInfo.getName();
    if (serverName == null) {
      throw new OperationFailedException("server information is missing server name");
    }if (!ServerInfo.isValidServerName(serverName))
      throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
    newInst.setProperty("serverName", serverName);


    String isSecurityEnabled = serverInfo.getProperty("isSecurityEnabled");
    if ((isSecurityEnabled != null) && (!isSecurityEnabled.equals("")) && 
      ((isSecurityEnabled.equalsIgnoreCase("true")) || (isSecurityEnabled.equalsIgnoreCase("false"))))
    {
      newInst.setProperty("isSecurityEnabled", isSecurityEnabled);
    }
  }

  /**
   * Sends op 31. The reply is parsed as a string array, and any non-String element is turned into
   * an empty string, so the result keeps the reply's length.
   */
  @Override
  public String[] getAllgroups(ServerInfo serverInfo, Object auth, String instanceName)
    throws OperationFailedException, RepoSecurityException
  {
    Object[] objects = sendArrayRequestWithAuthRetry(serverInfo, buildGetGroupsRequest(instanceName, auth), auth);
    String[] strArray = new String[objects.length];
    for (int i = 0; i < objects.length; i++) {
      if ((objects[i] instanceof String)) strArray[i] = ((String)objects[i]);
      else strArray[i] = new String("");
    }
    return strArray;
  }

  /**
   * Sends op 29. Reply entries keep their order in the Vector, and a single non-String entry
   * aborts the whole call with RepoSecurityException.
   */
  @Override
  public PermissionInfo getAcl(ServerInfo serverInfo, Object auth, String instanceName, String priv)
    throws OperationFailedException, RepoSecurityException
  {
    Object[] objects = sendArrayRequestWithAuthRetry(serverInfo, buildGetAclRequest(instanceName, priv, auth), auth);
    Vector acl = new Vector();
    for (int i = 0; i < objects.length; i++) {
      if (!(objects[i] instanceof String)) {
        throw new RepoSecurityException("Acl the server return is not the required type (String)");
      }
      acl.add(objects[i]);
    }
    return new PermissionInfo(priv, acl);
  }

  /**
   * A null ACL vector is sent as an empty acl list. Entries are checked before the privilege, so a
   * null or non-String entry is reported even when the privilege is also missing.
   */
  @Override
  public void setAcl(ServerInfo serverInfo, Object auth, String instanceName, PermissionInfo pinfo)
    throws OperationFailedException, RepoSecurityException
  {
    String[] acl = new String[pinfo.getACL() == null ? 0 : pinfo.getACL().size()];
    for (int i = 0; (pinfo.getACL() != null) && (i < pinfo.getACL().size()); i++) {
      Object tmp = pinfo.getACL().elementAt(i);
      if ((tmp == null) || (!(tmp instanceof String)))
      {
        throw new RepoSecurityException("All the acl should be non-null String class type");
      }
      acl[i] = ((String)tmp);
    }
    String priv = pinfo.getPriv();
    if ((priv == null) || (priv.equals("")))
      throw new RepoSecurityException("Security Privilege should be specified");
    // Sends op 30. The string reply is discarded; failures arrive only as exceptions.
    sendWithAuthRetry(serverInfo, buildSetAclRequest(instanceName, priv, acl, auth), auth);
  }

  /**
   * Sends op 7 with the instance name; the string reply is ignored.
   */
  @Override
  public void deleteInstance(ServerInfo serverInfo, Object auth, String instanceName)
    throws OperationFailedException
  {
    sendWithAuthRetry(serverInfo, buildDeleteInstanceRequest(auth, instanceName), auth);
  }

  /**
   * Changes the caller's newInst before sending: it stamps the validated server name and
   * instanceType "remoteRV", and removes dirName and fileType so they are not serialized by toMsg.
   */
  @Override
  public void copyInstance(ServerInfo serverInfo, Object auth, InstanceInfo oldInst, InstanceInfo newInst)
    throws OperationFailedException
  {
    String serverName = serverInfo.getName();
    if (serverName == null) {
      throw new OperationFailedException("server information is missing server name");
    }if (!ServerInfo.isValidServerName(serverName))
      throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
    newInst.setProperty("serverName", serverName);
    newInst.setProperty("instanceType", "remoteRV");

    newInst.remove("dirName");
    newInst.remove("fileType");
    // Only the source instance's name is sent, as srcName; the full target instance follows it in
    // the request.
    sendWithAuthRetry(serverInfo, buildCopyInstanceRequest(auth, oldInst.getName(), newInst), auth);
  }

  /**
   * Sends op 11 carrying the whole serialized instance.
   */
  @Override
  public void modifyInstance(ServerInfo serverInfo, Object auth, InstanceInfo updatedInstance)
    throws OperationFailedException
  {
    sendWithAuthRetry(serverInfo, buildModifyInstanceRequest(auth, updatedInstance), auth);
  }

  /**
   * Sends op 13 with the instance name.
   */
  @Override
  public void stopInstance(ServerInfo serverInfo, Object auth, String instanceName)
    throws OperationFailedException
  {
    sendWithAuthRetry(serverInfo, buildStopInstanceRequest(auth, instanceName), auth);
  }

  /**
   * Sends op 15 with the instance name.
   */
  @Override
  public void startInstance(ServerInfo serverInfo, Object auth, String instanceName)
    throws OperationFailedException
  {
    sendWithAuthRetry(serverInfo, buildStartInstanceRequest(auth, instanceName), auth);
  }

  @Override
  public void stopServer(ServerInfo serverInfo, Object auth, boolean stopInstances, boolean stopServer)
    throws OperationFailedException
  {
    // Defaults masterOnly to false.
    stopServer(serverInfo, auth, stopInstances, stopServer, false);
  }

  @Override
  public void stopServer(ServerInfo serverInfo, Object auth, boolean stopInstances, boolean stopServer, boolean masterOnly)
    throws OperationFailedException
  {
    // stopInstances travels as the "force" element and stopServer as "dropLock", as
    // buildStopServerRequest maps them.
    sendWithAuthRetry(serverInfo, buildStopServerRequest(auth, stopInstances, stopServer, masterOnly), auth);
  }

  /**
   * Sends op 24 without auth; parseArrayReply turns it into GlobalVar objects read from "g"
   * elements. Each variable becomes a {name, value} pair, and a null reply gives a 0x0 array.
   */
  @Override
  public String[][] getAllGlobalVarVals(ServerInfo serverInfo, String instanceName)
    throws RepoException
  {
    String[][] data = new String[0][0];
    GlobalVar[] vars = (GlobalVar[])sendArrayRequestWithAuthRetry(serverInfo, buildInstanceVarRequest(24, instanceName, null), null);
    if (null != vars) {
      data = new String[vars.length][2];
      for (int ii = 0; ii < vars.length; ii++) {
        data[ii] = new String[] { vars[ii].getName(), vars[ii].getValue() };
      }
    }
    return data;
  }

  /**
   * Sends op 25; parseArrayReply answers with the strings from "s" elements.
   */
  @Override
  public String[] getAllGlobalVars(ServerInfo serverInfo, String instanceName)
    throws RepoException
  {
    return (String[])sendArrayRequestWithAuthRetry(serverInfo, buildInstanceVarRequest(25, instanceName, null), null);
  }

  /**
   * Op 26 is not an array op, so the string path is used. A reply marked "null" gives null, which
   * becomes a missing-value exception.
   */
  @Override
  public String getGlobalVar(ServerInfo serverInfo, String instanceName, String varName)
    throws RepoException
  {
    Object result = null;
    if (varName == null) {
      throw new OperationFailedException("Substitution variable name can not be null ");
    }
    result = sendWithAuthRetry(serverInfo, buildInstanceVarRequest(26, instanceName, varName), null);
    if (result == null) {
      throw new OperationFailedException("Value does not exist for global variable " + varName);
    }
    return (String)result;
  }

  /**
   * Sends op 27 without a newValue element; a null varName is rejected before any request is
   * built.
   */
  @Override
  public void removeGlobalVar(ServerInfo serverInfo, Object auth, String instanceName, String varName)
    throws NodeLockedException, OperationFailedException, RepoException, TibrvException
  {
    if (varName == null) {
      throw new OperationFailedException("Substitution variable name can not be null ");
    }
    sendWithAuthRetry(serverInfo, buildVarRequest(auth, 27, instanceName, varName, null), auth);
  }

  /**
   * Sends op 28 with newValue; a null newValue simply omits that element.
   */
  @Override
  public void setGlobalVar(ServerInfo serverInfo, Object auth, String instanceName, String varName, String newValue)
    throws NodeLockedException, NotAllowedException, OperationFailedException
  {
    if (varName == null) {
      throw new OperationFailedException("Substitution variable name can not be null ");
    }
    sendWithAuthRetry(serverInfo, buildVarRequest(auth, 28, instanceName, varName, newValue), auth);
  }

  /**
   * Empty: nothing is released, and the request manager is left as it is.
   */
  @Override
  public void destroy()
  {
  }

  /**
   * Validates the instance's serverName and removes dirName and fileType from the caller's
   * instance. It then sends op 17 without auth, using a ServerInfo that holds only the server
   * name.
   */
  @Override
  public String getServerVersion(InstanceInfo inst)
    throws OperationFailedException
  {
    String serverName = inst.getProperty("serverName");
    if (serverName == null) {
      throw new OperationFailedException("server information is missing server name");
    }if (!ServerInfo.isValidServerName(serverName))
      throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
    inst.setProperty("serverName", serverName);

    inst.remove("dirName");
    inst.remove("fileType");
    ServerInfo serverInfo = new ServerInfo();

    serverInfo.put("serverName", serverName);

    return sendWithAuthRetry(serverInfo, buildServerVersionRequest(), null);
  }

  /**
   * Same preparation as getServerVersion but sends op 19; the encoding is returned as the reply
   * string.
   */
  @Override
  public String getServerEncoding(InstanceInfo inst)
    throws OperationFailedException
  {
    String serverName = inst.getProperty("serverName");
    if (serverName == null) {
      throw new OperationFailedException("server information is missing server name");
    }if (!ServerInfo.isValidServerName(serverName))
      throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
    inst.setProperty("serverName", serverName);

    inst.remove("dirName");
    inst.remove("fileType");
    ServerInfo serverInfo = new ServerInfo();

    serverInfo.put("serverName", serverName);

    return sendWithAuthRetry(serverInfo, buildServerEncodingRequest(), null);
  }

  /**
   * serverName is ignored; the request is the same as discoverServers(null, null), and the
   * no-argument overload resolves to this method.
   */
  @Override
  public ServerInfo[] discoverServers(String serverName) throws OperationFailedException
  {
    Object[] objects = null;
    objects = sendArrayRequestWithAuthRetry(null, buildDiscoverServersRequest(null, null), null);
    ServerInfo[] si = new ServerInfo[objects.length];
    for (int i = 0; i < objects.length; i++) {
      if ((objects[i] instanceof ServerInfo)) si[i] = ((ServerInfo)objects[i]);
      else si[i] = new ServerInfo();
    }
    return si;
  }

  @Override
  public Object getAuthenticationStatement(ServerInfo serverInfo, String user, String mdp)
    throws OperationFailedException, RepoSecurityException
  {
    Object[] objects = null;
    if (isAuthenticationSupported(serverInfo))
      objects = sendArrayRequestWithAuthRetry(serverInfo, buildAuthRequest(user, mdp, true), null);
    else
      objects = sendArrayRequestWithAuthRetry(serverInfo, buildAuthRequest(user, mdp, false), null);
    return objects[0];
  }

  /**
   * Sends op 33; only the exact reply "true" grants access.
   */
  @Override
  public boolean isAuthorized(ServerInfo serverInfo, String uri, Object auth)
    throws OperationFailedException, RepoSecurityException
  {
    String reply = null;
    reply = sendWithAuthRetry(serverInfo, buildIsAuthorizedRequest(uri, auth), auth);
    if (reply.equals("true")) {
      return true;
    }
    return false;
  }

  /**
   * Checks, in order, the server name, a non-empty instance name and an ASCII-only instance name
   * before changing the caller's instance and sending op 3.
   */
  @Override
  public void createNewInstance(ServerInfo serverInfo, Object auth, InstanceInfo inst, String[] groups)
    throws OperationFailedException
  {
    String serverName = serverInfo.getName();
    if (serverName == null) {
      throw new OperationFailedException("server information is missing server name");
    }if (!ServerInfo.isValidServerName(serverName))
      throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
    inst.setProperty("serverName", serverName);

    String name = inst.getName();
    if ((name == null) || (name.equals(""))) {
      throw new OperationFailedException("instance name must be specified as a non-empty value");
    }

    if (!ServerInfo.isAsciiSubject(name)) {
      throw new OperationFailedException("Only ASCII characters are supported in instance names.  " + name + " is illegal");
    }
    inst.remove("dirName");
    inst.remove("fileType");
    sendWithAuthRetry(serverInfo, buildCreateInstanceRequest(auth, inst, groups), auth);
  }

  /**
   * taskID is ignored because only task 1 is ever sent. The sender holds responseLock from
   * sendRequest until it waits, so a callback on another thread blocks until the sender is waiting
   * and the notify is not lost.
   */
  @Override
  public void result(String result, int taskID)
  {
    synchronized (this.responseLock) {
      this.response = result;
      this.responseLock.notify();
    }
  }

  /**
   * Stores the message under the same lock as result so the waiting sender sees it once woken.
   */
  @Override
  public void error(String errorMsg, int taskID)
  {
    synchronized (this.responseLock) {
      this.errorMessage = errorMsg;
      this.responseLock.notify();
    }
  }

  /**
   * Each setter pushes both current host and port to the manager, so changing one keeps the other.
   */
  public void setHttpHost(String host)
  {
    this.httpHost = host;
    if (null != this.requestManager)
      this.requestManager.configure(this.httpHost, this.httpPort);
  }

  public String getHttpHost()
  {
    return this.httpHost;
  }

  public void setHttpPort(String port)
  {
    this.httpPort = port;
    if (null != this.requestManager)
      this.requestManager.configure(this.httpHost, this.httpPort);
  }

  public String getHttpPort()
  {
    return this.httpPort;
  }

  public void setHttpHostAndPort(String host, String port)
  {
    this.httpHost = host;
    this.httpPort = port;
    if (null != this.requestManager)
      this.requestManager.configure(this.httpHost, this.httpPort);
  }

  /**
   * Sends op 36 with the new value.
   */
  @Override
  public void setDeploymentVar(ServerInfo serverInfo, Object auth, String instanceName, String varName, String newValue)
    throws NodeLockedException, NotAllowedException, OperationFailedException
  {
    if (varName == null) {
      throw new OperationFailedException("Substitution variable name can not be null ");
    }
    sendWithAuthRetry(serverInfo, buildVarRequest(auth, 36, instanceName, varName, newValue), auth);
  }

  /**
   * Sends op 37 without a value element.
   */
  @Override
  public void removeDeploymentVar(ServerInfo serverInfo, Object auth, String instanceName, String varName)
    throws NodeLockedException, OperationFailedException, RepoException, Exception
  {
    if (varName == null) {
      throw new OperationFailedException("Substitution variable name can not be null ");
    }
    sendWithAuthRetry(serverInfo, buildVarRequest(auth, 37, instanceName, varName, null), auth);
  }

  /**
   * Op 34 is parsed through the same GlobalVar branch as op 24 and returns the same {name, value}
   * shape.
   */
  @Override
  public String[][] getAllDeploymentVarVals(ServerInfo serverInfo, String instanceName)
    throws RepoException
  {
    String[][] data = new String[0][0];
    GlobalVar[] vars = (GlobalVar[])sendArrayRequestWithAuthRetry(serverInfo, buildInstanceVarRequest(34, instanceName, null), null);
    if (null != vars) {
      data = new String[vars.length][2];
      for (int ii = 0; ii < vars.length; ii++) {
        data[ii] = new String[] { vars[ii].getName(), vars[ii].getValue() };
      }
    }
    return data;
  }

  /**
   * All names are checked before anything is built. values must have at least as many entries as
   * varNames, because the builder indexes it with the same position; null values are sent as empty
   * strings.
   */
  @Override
  public void setAllDeploymentVarVals(ServerInfo serverInfo, Object auth, String instanceName, String[] varNames, String[] values)
    throws NodeLockedException, NotAllowedException, OperationFailedException
  {
    for (int i = 0; i < varNames.length; i++) {
      if (varNames[i] == null)
        throw new OperationFailedException("Substitution variable name can not be null ");
    }
    sendWithAuthRetry(serverInfo, buildSetAllVarsRequest(auth, 35, instanceName, varNames, values), auth);
  }

  @Override
  public DomainConnectInfo getDomainConnectInfo(ServerInfo serverInfo, Object auth)
    throws OperationFailedException
  {
    // Op 39 needs no body, so the header is closed at once.
    String req = closeRequest(buildRequestHeader(auth, 39)).toString();

    // The op 39 branch of parseArrayReply yields a one-element array holding the
    // DomainConnectInfo.
    Object[] objects = sendArrayRequestWithAuthRetry(serverInfo, req, auth);
    if (objects != null) {
      return (DomainConnectInfo)objects[0];
    }
    return null;
  }

  /**
   * Re-authenticates only when auth is an AuthenticationWrapper. The new statement is stored back
   * in the wrapper so later calls reuse it, and the request's auth element is swapped before one
   * resend. A null statement resends the request unchanged, and a second failure becomes
   * OperationFailedException.
   */
  private String sendWithAuthRetry(ServerInfo serverInfo, String req, Object auth) throws OperationFailedException
  {
    try {
      return sendStringRequest(req);
    } catch (RepoSecurityAuthenticationExpiredException expired) {
      if ((auth != null) && ((auth instanceof AuthenticationWrapper))) {
        AuthenticationWrapper authWrapper = (AuthenticationWrapper)auth;
        Object authStat = null;
        try {
          // getAuthenticationStatement sends with null auth, so an expiry during re-authentication
          // cannot start another retry.
          authStat = getAuthenticationStatement(serverInfo, authWrapper.getUsername(), authWrapper.getPassword());
        }
        catch (Exception e) {
          throw new OperationFailedException("Failed in getting a new authentication statement : " + e.getMessage());
        }try {
          if (authStat != null) {
            authWrapper.setAuth(authStat);
            req = HttpRemote.updateElement(req, "auth", HttpRemote.toMsg(authStat));
          }
          return sendStringRequest(req);
        }
        catch (Exception e) {
          throw new OperationFailedException("Failed in using renewed authentication statement");
        }
      }
      throw new OperationFailedException("Failed in getting a new authentication statement");
    }
  }
  /**
   * Same expired-authentication recovery as sendWithAuthRetry, but for replies parsed into object
   * arrays.
   */
  private Object[] sendArrayRequestWithAuthRetry(ServerInfo serverInfo, String req, Object auth) throws OperationFailedException {
    try {
      return sendArrayRequest(req);
    } catch (RepoSecurityAuthenticationExpiredException expired) {
      if ((auth != null) && ((auth instanceof AuthenticationWrapper))) {
        AuthenticationWrapper authWrapper = (AuthenticationWrapper)auth;
        Object authStat = null;
        try {
          authStat = getAuthenticationStatement(serverInfo, authWrapper.getUsername(), authWrapper.getPassword());
        }
        catch (Exception e) {
          throw new OperationFailedException("Failed in getting a new authentication statement : " + e.getMessage());
        }try {
          if (authStat != null) {
            authWrapper.setAuth(authStat);
            req = HttpRemote.updateElement(req, "auth", HttpRemote.toMsg(authStat));
          }
          return sendArrayRequest(req);
        }
        catch (Exception e) {
          throw new OperationFailedException("Failed in using renewed authentication statement");
        }
      }
      throw new OperationFailedException("Failed in getting a new authentication statement");
    }
  }

  /**
   * Both fields are cleared first so a value left from an earlier call is never read as this
   * reply. The manager is called with task id 1 while holding the lock. The wait is skipped when
   * the response has already arrived, and an interrupt falls through to the null check.
   */
  private synchronized String sendStringRequest(String request) throws OperationFailedException, RepoSecurityAuthenticationExpiredException 
  {
    this.response = null;
    this.errorMessage = null;
    synchronized (this.responseLock) {
      try {
        this.requestManager.sendRequest(request, 1);
      } catch (Exception e) {
        throw new OperationFailedException("Error Sending Request to Server: " + e.toString());
      }
      try {
        // Object.wait treats 0 as no limit, so a responseTimeout of 0 waits until a callback
        // arrives.
        if(this.response == null)
          this.responseLock.wait(this.responseTimeout);
      } catch (InterruptedException e) {
      }
    }
    // Ends task 1 on the manager whether the call got a reply, an error or timed out.
    this.requestManager.interrupt(1);

    if (this.errorMessage != null)
      throw new OperationFailedException(this.errorMessage);
    if (this.response == null) {
      throw new OperationFailedException("No Response From Server");
    }
    return parseStringReply();
  }

  /**
   * Same send-and-wait sequence as sendStringRequest, except it always waits and hands the reply
   * to parseArrayReply.
   */
  private synchronized Object[] sendArrayRequest(String request) throws OperationFailedException, RepoSecurityAuthenticationExpiredException 
  {
    this.response = null;
    this.errorMessage = null;
    synchronized (this.responseLock) {
      try {
        this.requestManager.sendRequest(request, 1);
      } catch (Exception e) {
        throw new OperationFailedException("Error Sending Request to Server: " + e.toString());
      }
      try {
        this.responseLock.wait(this.responseTimeout);
      } catch (InterruptedException e) {
      }
    }
    this.requestManager.interrupt(1);

    if (this.errorMessage != null)
      throw new OperationFailedException(this.errorMessage);
    if (this.response == null) {
      throw new OperationFailedException("No Response From Server");
    }
    return parseArrayReply(this.response);
  }

  /**
   * A missing or malformed reply and a server error element each become OperationFailedException.
   * The reply's "op" element then picks the parser: 1 instances, 5 servers, 24/34 global
   * variables, 25/29/31 strings, 32 an auth statement, 39 domain connect info.
   */
  private Object[] parseArrayReply(String response)
    throws OperationFailedException
  {
    Adom reply = null;
    try {
      reply = HttpRemote.getReply(response);
    } catch (RepoHttpReplyException e) {
      throw new OperationFailedException(e.toString());
    }
    if (null == reply) {
      throw new OperationFailedException("Malformed reply recevied from server");
    }
    String errorMsg = HttpRemote.getError(reply);
    if (null != errorMsg) {
      throw new OperationFailedException(errorMsg);
    }
    switch (HttpRemote.getIntArg(reply, "op", -1)) {
    case 1:
      return HttpRemote.getInstanceInfoArray(reply);
    case 5:
      return HttpRemote.getServerInfoArray(reply);
    case 24:
    case 34:
      return HttpRemote.getGlobalVarArray(reply, "g");
    case 25:
    case 29:
    case 31:
      return HttpRemote.getStrArray(reply, "s");
    case 32:
      Object auth = null;
      try {
        // The auth statement is decoded from the "a" element with a newly created security
        // context.
        auth = HttpRemote.getAuthArg(reply, "a", ContextFactory.create());
      }
      catch (RepoSecurityException e) {
        throw new OperationFailedException(e.toString());
      }
      return new Object[] { auth };
    case 39:
      DomainConnectInfo dci = null;
      dci = HttpRemote.getDomainConnectInfo(reply);
      Object[] tmp = { dci };
      return tmp;
    // A missing "op" reads as -1 and also lands here.
    default:
      throw new OperationFailedException("Incorrect op in the reply from server");
    }
  }

  /**
   * A reply with a "null" element gives null. Otherwise the "s" element is tried, then "b", and a
   * reply with neither becomes "ok", which is what setState compares against.
   */
  private String parseStringReply() throws OperationFailedException {
    String response_object = null;
    Adom reply = null;
    try {
      reply = HttpRemote.getReply(this.response);
    } catch (RepoHttpReplyException e) {
      throw new OperationFailedException(e.toString());
    }
    if (null == reply) {
      throw new OperationFailedException("Malformed reply recevied from server");
    }
    String errorMsg = HttpRemote.getError(reply);
    if (null != errorMsg) {
      throw new OperationFailedException(errorMsg);
    }
    if(reply.getValue("null") != null)
      return null;

    response_object = HttpRemote.getStringArg(reply, "s", false);

    if (null == response_object) {
      response_object = HttpRemote.getStringArg(reply, "b", false);
    }
    if (null == response_object) {
      return "ok";
    }

    return response_object;
  }

  /**
   * Sends op 3 with the serialized instance and an optional group list; any failure while
   * serializing is wrapped with its message.
   */
  private String buildCreateInstanceRequest(Object auth, InstanceInfo inst, String[] groups) throws OperationFailedException
  {
    try
    {
      StringBuffer request = buildRequestHeader(auth, 3);

      request.append(HttpRemote.toMsg(inst));

      if (groups != null) {
        request.append(HttpRemote.createElement("group", groups));
      }
      request = closeRequest(request);
      return request.toString();
    } catch (Exception e) {
      throw new OperationFailedException("Error creating instance create request: " + e.getMessage());
    }
  }

  /**
   * Sends op 31; the instance name is optional.
   */
  private String buildGetGroupsRequest(String instanceName, Object auth)
  {
    StringBuffer request = buildRequestHeader(auth, 31);

    if (null != instanceName) request.append(HttpRemote.createElement("instanceName", instanceName));

    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Sends op 29 with the privilege sent as the "rule" element.
   */
  private String buildGetAclRequest(String instanceName, String privName, Object auth)
  {
    StringBuffer request = buildRequestHeader(auth, 29);

    if (null != instanceName) request.append(HttpRemote.createElement("instanceName", instanceName));

    request.append(HttpRemote.createElement("rule", privName));

    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Sends op 30 with the privilege as "rule" and all ACL entries under "acl".
   */
  private String buildSetAclRequest(String instanceName, String privName, String[] acl, Object auth)
  {
    StringBuffer request = buildRequestHeader(auth, 30);

    if (null != instanceName) request.append(HttpRemote.createElement("instanceName", instanceName));

    request.append(HttpRemote.createElement("rule", privName));
    request.append(HttpRemote.createElement("acl", acl));

    request = closeRequest(request);
    return request.toString();
  }

  private String buildDeleteInstanceRequest(Object auth, String instanceName)
  {
    return buildNamedRequest(auth, instanceName, 7);
  }

  /**
   * Sends op 9: the source name comes first, followed by the full target instance.
   */
  private String buildCopyInstanceRequest(Object auth, String instanceName, InstanceInfo newInst)
  {
    StringBuffer request = buildRequestHeader(auth, 9);

    request.append(HttpRemote.createElement("srcName", instanceName));
    request.append(HttpRemote.toMsg(newInst));

    request = closeRequest(request);
    return request.toString();
  }

  private String buildModifyInstanceRequest(Object auth, InstanceInfo inst)
  {
    StringBuffer request = buildRequestHeader(auth, 11);

    request.append(HttpRemote.toMsg(inst));

    request = closeRequest(request);
    return request.toString();
  }

  private String buildStopInstanceRequest(Object auth, String instanceName)
  {
    return buildNamedRequest(auth, instanceName, 13);
  }

  private String buildStartInstanceRequest(Object auth, String instanceName)
  {
    return buildNamedRequest(auth, instanceName, 15);
  }

  /**
   * Op 17 with neither auth nor instance name.
   */
  private String buildServerVersionRequest()
  {
    return buildNamedRequest(null, null, 17);
  }

  /**
   * Op 19 with neither auth nor instance name.
   */
  private String buildServerEncodingRequest()
  {
    return buildNamedRequest(null, null, 19);
  }

  /**
   * Sends op 666 with three boolean elements.
   */
  private String buildStopServerRequest(Object auth, boolean stopInstances, boolean stopServer, boolean stopMasterServerOnly)
  {
    StringBuffer request = buildRequestHeader(auth, 666);

    request.append(HttpRemote.createElement("force", stopInstances));
    request.append(HttpRemote.createElement("dropLock", stopServer));
    request.append(HttpRemote.createElement("masterOnly", stopMasterServerOnly));

    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Used only for reads, so no auth is added. instanceName is always appended, even when null,
   * while varName appears only when given.
   */
  private String buildInstanceVarRequest(int opcode, String instanceName, String varName)
  {
    StringBuffer request = buildRequestHeader(null, opcode);
    request.append(HttpRemote.createElement("instanceName", instanceName));
    if (null != varName)
      request.append(HttpRemote.createElement("varName", varName));
    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Every variable change is tagged with the fixed user value "**RepoFactory**"; newValue is
   * omitted for removals.
   */
  private String buildVarRequest(Object auth, int opcode, String instanceName, String varName, String newValue)
  {
    StringBuffer request = buildRequestHeader(auth, opcode);
    request.append(HttpRemote.createElement("instanceName", instanceName));
    request.append(HttpRemote.createElement("varName", varName));
    request.append(HttpRemote.createElement("user", "**RepoFactory**"));
    if (null != newValue)
      request.append(HttpRemote.createElement("newValue", newValue));
    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Writes varName/newValue pairs in array order, then the user tag. For example, names {"a","b"}
   * with values {"1",null} send a=1 and b="".
   */
  private String buildSetAllVarsRequest(Object auth, int opcode, String instanceName, String[] varNames, String[] newValues)
  {
    StringBuffer request = buildRequestHeader(auth, opcode);
    request.append(HttpRemote.createElement("instanceName", instanceName));
    for (int i = 0; i < varNames.length; i++) {
      request.append(HttpRemote.createElement("varName", varNames[i]));
      String newValue = newValues[i];
      if (newValue == null)
        newValue = "";
      request.append(HttpRemote.createElement("newValue", newValue));
    }
    request.append(HttpRemote.createElement("user", "**RepoFactory**"));
    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Sends op 32 without auth and puts the user name in clear.
   */
  private String buildAuthRequest(String user, String mdp, boolean newFormat) throws OperationFailedException
  {
    StringBuffer request = buildRequestHeader(null, 32);

    request.append(HttpRemote.createElement("user", user));

    if (!newFormat) {
      String SYS_OBFUSCATION_KEY_FOR_NETWORK = "<OBFUSCATION_KEY_PLACEHOLDER>";
      String password = mdp + SYS_OBFUSCATION_KEY_FOR_NETWORK;
      try {
        byte[] data = password.getBytes("UTF-8");
        byte[] encryptedData = ObfuscationEngine.Obfuscate(data);
        request.append(HttpRemote.createElement("mdp", HttpRemote.toMsg(encryptedData)));
      } catch (UnsupportedEncodingException e) {
        throw new OperationFailedException("Encoding error obfuscating value " + e.getMessage());
      }
    } else {
      try {
        request.append(HttpRemote.createElement("mdp", ObfuscationEngine.encrypt(mdp.toCharArray())));
      } catch (Exception e) {
        throw new OperationFailedException("Error in encrypting password: " + e.getMessage());
      }

    }

    request = closeRequest(request);
    return request.toString();
  }

  private String buildIsAuthorizedRequest(String uri, Object auth)
  {
    StringBuffer request = buildRequestHeader(auth, 33);

    if (null != uri) {
      request.append(HttpRemote.createElement("uri", uri));
    }
    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Op 1 request with an optional instance name and no auth.
   */
  private String buildDefaultRequest(String instanceName) {
    return buildNamedRequest(null, instanceName, 1);
  }

  /**
   * Sends op 1. The user element is added only when both user and password are non-null, and the
   * password itself is never sent.
   */
  private String buildDiscoverInstancesRequest(String instance, String user, String password)
  {
    StringBuffer request = buildRequestHeader(null, 1);
    if (null != instance) {
      request.append(HttpRemote.createElement("instanceName", instance));
    }
    if ((user != null) && (password != null)) {
      request.append(HttpRemote.createElement("user", user));
    }
    request = closeRequest(request);
    return request.toString();
  }

  private String buildDiscoverServersRequest(String user, String password)
  {
    StringBuffer request = buildRequestHeader(null, 5);

    if ((user != null) && (password != null)) {
      request.append(HttpRemote.createElement("user", user));
    }
    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Sends op 21. The counter increments on every build, and context is sent only once it is
   * positive: the first call sends none, the second sends 1.
   */
  private String buildSetStateRequest(String state, Object auth)
  {
    StringBuffer request = buildRequestHeader(auth, 21);

    request.append(HttpRemote.createElement("state", state));

    this.lastContext = (++this.contextCounter);
    if (this.contextCounter > 0) {
      request.append(HttpRemote.createElement("context", this.lastContext));
    }
    request = closeRequest(request);
    return request.toString();
  }

  private String buildNamedRequest(Object auth, String instanceName, int opCode) { StringBuffer request = buildRequestHeader(auth, opCode);
    if (null != instanceName) {
      request.append(HttpRemote.createElement("instanceName", instanceName));
    }
    request = closeRequest(request);
    return request.toString();
  }

  /**
   * Every request starts with type "0", the op code and the client's short version string. The
   * auth element is added only when auth is non-null and serializes to a non-null message.
   */
  private StringBuffer buildRequestHeader(Object auth, int opCode) {
    StringBuffer request = openRequest();
    request.append(HttpRemote.createElement("type", "0"));
    request.append(HttpRemote.createElement("op", opCode));
    request.append(HttpRemote.createElement("clientVersion", RepoBanner.version.shortString()));
    if (null != auth) {
      String authMsg = HttpRemote.toMsg(auth);
      if (null != authMsg) {
        request.append(HttpRemote.createElement("auth", authMsg));
      }
    }
    return request;
  }

  /**
   * Requests are plain string concatenation, so each builder must call this exactly once after
   * appending its elements.
   */
  private StringBuffer closeRequest(StringBuffer request) {
    request.append("</Request>");
    return request;
  }

  private StringBuffer openRequest() {
    // The XML declaration says UTF-8, matching the encoding used for the older password format.
    StringBuffer request = new StringBuffer("<?xml version = \"1.0\" encoding = \"UTF-8\"?>");

    request.append("<Request>");

    return request;
  }

  /**
   * Uses the server's "version" property when it is set. Otherwise it asks the server with op 17
   * and no auth, and a failed query means not supported; a blank version also returns false.
   */
  private boolean isAuthenticationSupported(ServerInfo serverInfo) throws OperationFailedException {
    String version = null;
    if (serverInfo == null) {
      throw new OperationFailedException("ServerInfo can not be null");
    }
    version = serverInfo.getProperty("version");
    if ((version == null) || (version.trim().equals(""))) {
      String serverName = serverInfo.getProperty("serverName");
      if (serverName == null) {
        throw new OperationFailedException("server information is missing server name");
      }if (!ServerInfo.isValidServerName(serverName))
        throw new OperationFailedException("server name \"" + serverName + "\" is invalid");
      ServerInfo info = new ServerInfo();

      info.put("serverName", serverName);
      try
      {
        version = sendWithAuthRetry(info, buildServerVersionRequest(), null);
      } catch (RepoException e) {
        return false;
      }
    }
    if ((version == null) || (version.trim().equals(""))) {
      return false;
    }
    Version currentVersion = new Version(version);
    // The decision rests on comparing the server's version with the 5.1.0 constant.
    return MIN_SERVER_VERSION.greaterThanOrEqualToThis(currentVersion);
  }

  private String cachedValue = null;
  /**
   * Written by the result callback under responseLock and read by the sender after its wait.
   */
  private String response = null;
  /**
   * Declared as HttpRequestManager but may hold an HttpsRequestManager. It is null only after the
   * no-argument constructor.
   */
  private HttpRequestManager requestManager = null;
  /**
   * Monitor shared by the senders and the callbacks to hand a reply from one thread to the other.
   */
  private Object responseLock = new Object();
  /**
   * Milliseconds for Object.wait: 900000 is fifteen minutes.
   */
  private long responseTimeout = 900000L;
  private static final String REQUEST_OPEN_TAG = "<Request>";
  private static final String REQUEST_CLOSE_TAG = "</Request>";
  private static final String REPO_FACTORY_USER = "**RepoFactory**";
  /**
   * Threshold isAuthenticationSupported uses to choose the password format.
   */
  private static final Version MIN_SERVER_VERSION = new Version("5.1.0");
}
