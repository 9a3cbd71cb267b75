package com.tibco.repo;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.SessionValues;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvRvaTransport;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RemoteRefSessionValues
{
  /**
   * Type prefixes that begin the session key and tell which kind of session it describes; the UDDI
   * cases write no prefix and start directly with ":instancename=".
   */
  public static String TYPE_SESSION_LOCAL_FILE = "localFile";
  public static String TYPE_SESSION_REMOTE_HTTP = "remoteHttp";
  public static String TYPE_SESSION_REMOTE_HTTPS = "remoteHttps";
  public static String TYPE_SESSION_REMOTE_RVA = "remoteRva";
  public static String TYPE_SESSION_REMOTE_RVD = "remoteRvd";
  /**
   * Entry name in the instance URL that selects a local file session; the constructor matches it
   * without regard to case.
   */
  public static String INSTANCE_URL_LOCAL_INSTANCE_DIR = "localInstanceDir";
  /**
   * Key built by the constructor from the session type, instance name, resolved endpoint,
   * credentials and timeouts; two objects are equal exactly when their keys are equal.
   */
  private String sessionKey;
  /**
   * Settings to open the session with; the constructor creates the object and then adds or
   * overwrites repoFactory properties to match the key.
   */
  private SessionValues sessionValues;

  /**
   * Requires a non-null, non-empty URL whose first character is not a colon; the instance name is
   * the text before the first colon, or the whole URL when it has none. For example,
   * "inst:transport=http:httpHost=h" gives the name "inst". Every format or host-resolution
   * problem is reported as an OperationFailedException, so an object is only created once a
   * complete key exists.
   */
  public RemoteRefSessionValues(String instanceUrl, ExtendedClient client)
    throws OperationFailedException
  {
    if ((instanceUrl == null) || (instanceUrl.length() == 0))
      throw new OperationFailedException("Invalid format of instance name");
    instanceUrl = normalizeInstanceName(instanceUrl, client);

    int colonIndex = instanceUrl.indexOf(':');
    if (colonIndex == 0)
      throw new OperationFailedException("Invalid format of instance name");
    String instanceName;
    if (colonIndex < 0)
      instanceName = instanceUrl;
    else {
      instanceName = instanceUrl.substring(0, colonIndex);
    }
    StringBuffer buffer = new StringBuffer();
    SessionValues values = null;

    // The key search below runs on a lower-cased copy, so "LocalInstanceDir" and
    // "localinstancedir" both match; the indexes found are then used on the original string.
    String dirKey = (":" + INSTANCE_URL_LOCAL_INSTANCE_DIR + "=").toLowerCase();
    int dirIndex = instanceUrl.toLowerCase().indexOf(dirKey.toLowerCase());
    if (dirIndex == 0)
      throw new OperationFailedException("Invalid format of instance name");
    if (dirIndex > 0)
    {
      if (instanceUrl.length() < dirIndex + dirKey.length())
        throw new OperationFailedException("Invalid format of instance name");

      // The directory value ends at the colon that starts the next "key=value" entry. That colon
      // is found as the last colon before the next '='. If no later '=' exists, or that colon is
      // the entry's own leading colon, the rest of the URL is the directory.
      int nextEquals = instanceUrl.indexOf('=', dirIndex + dirKey.length());
      int nextKeyStart = -1;
      String dirName;
      if (nextEquals < 0) {
        dirName = instanceUrl.substring(dirIndex + dirKey.length());
      }
      else {
        // Worked example: in "inst:localInstanceDir=/data:timeout=5" the value starts at 22 and
        // the next '=' is at 35. The last colon before it is at 27, so dirName is "/data". A
        // Windows path such as "C:\x" keeps its drive colon, because only the colon nearest the
        // next '=' is taken.
        nextKeyStart = instanceUrl.lastIndexOf(':', nextEquals);

        if (nextKeyStart < 0)
          dirName = instanceUrl.substring(dirIndex + dirKey.length());
        else if (nextKeyStart <= dirIndex + dirKey.length())
          dirName = instanceUrl.substring(dirIndex + dirKey.length());
        else {
          dirName = instanceUrl.substring(dirIndex + dirKey.length(), nextKeyStart);
        }
      }

      // Entries placed between the instance name and the directory entry are kept. For
      // "inst:x=1:localInstanceDir=/d" the name length 4 is below dirIndex 8, so middle is ":x=1".
      // When the directory entry comes right after the name, middle stays empty.
      String middle = "";

      if (instanceName.length() >= dirIndex) {
        middle = "";
      } else {
        middle = instanceUrl.substring(instanceName.length(), dirIndex);
      }

      // The repository file is "<name>.dat" inside the directory, for example "/data/inst.dat";
      // getAbsolutePath resolves a relative directory against the working directory.
      File localFile = new File(dirName, instanceName + ".dat");

      String localUrl = null;
      // Entries that follow the directory entry are appended after the file path. The example
      // above gives "localrepo@/data/inst.dat:timeout=5", while the key records only the type,
      // name and absolute file path.
      if ((nextKeyStart >= 0) && (nextKeyStart > dirIndex + dirKey.length()))
      {
        localUrl = "localrepo@" + localFile.getAbsolutePath() + middle + instanceUrl.substring(nextKeyStart);
      }
      else {
        localUrl = "localrepo@" + localFile.getAbsolutePath() + middle;
      }

      values = new SessionValues(localUrl, true);

      buffer.append(TYPE_SESSION_LOCAL_FILE);
      buffer.append(":instancename=" + instanceName);
      buffer.append(":localinstancedir=" + localFile.getAbsolutePath());
      // Passing true for localFile leaves timeouts and operation retries out of both the values
      // and the key.
      appendCredentialsAndTimeouts(values, client, client.isSecured(), buffer, true);

      // Stores the directory part of the file path, or an empty string when getParent returns
      // null.
      values.props.setProperty("repoFactory.localInstanceDir", localFile.getParent() == null ? "" : localFile.getParent());
    }
    else
    {
      values = new SessionValues("tibcr://" + instanceUrl, true);
      String transport = values.props.getProperty("repoFactory.transport");
      String uddiUrl = values.props.getProperty("repoFactory.uddiUrl");
      String uddiBusinessName = values.props.getProperty("repoFactory.uddiBusinessName");

      // A non-empty UDDI URL takes precedence over any transport setting.
      if ((uddiUrl != null) && (uddiUrl.length() > 0))
      {
        buffer.append(":instancename=" + instanceName);
        buffer.append(":uddiUrl=" + uddiUrl);
        if (uddiBusinessName != null) {
          buffer.append(":uddiBusinessName=" + uddiBusinessName);
        }
        appendCredentialsAndTimeouts(values, client, client.isSecured(), buffer, false);
      }
      else {
        // "http" and "https" are matched without regard to case; any other or missing transport
        // falls through to the Rendezvous handling.
        if ((transport != null) && (
          (transport.equalsIgnoreCase("http")) || (transport.equalsIgnoreCase("https")))) {
          String httpHost = values.props.getProperty("repoFactory.httpHost");
          values.props.getProperty("repoFactory.httpPort");

          if ((httpHost == null) || (httpHost.length() == 0)) {
            throw new OperationFailedException("Invalid format of instance name : http host name is not specified.");
          }
          InetAddress httpAddress;
          try
          {
            httpAddress = null;
            if ((httpHost.equalsIgnoreCase("localHost")) || (httpHost.equals("127.0.0.1")))
              httpAddress = InetAddress.getLocalHost();
            else {
              httpAddress = InetAddress.getByName(httpHost);
            }
            if (httpAddress == null)
              throw new OperationFailedException("Invalid format of instance name : can not resovle http host name " + httpHost);
          }
          catch (UnknownHostException e)
          {
            throw new OperationFailedException("Invalid format of instance name : can not resovle http host name " + httpHost);
          }
          catch (SecurityException e)
          {
            throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
          }

          boolean isHttp = transport.equalsIgnoreCase("http");
          if (isHttp)
            buffer.append(TYPE_SESSION_REMOTE_HTTP);
          else {
            buffer.append(TYPE_SESSION_REMOTE_HTTPS);
          }
          buffer.append(":instancename=" + instanceName);
          // The key holds the resolved IP address rather than the host name as typed, and the port
          // falls back to "8080" when the URL gives none.
          buffer.append(":httphost=" + httpAddress.getHostAddress());
          buffer.append(":httpport=" + values.props.getProperty("repoFactory.httpPort", "8080"));

          appendCredentialsAndTimeouts(values, client, client.isSecured(), buffer, false);

          // A key file is recorded only for https, as an absolute path, and only in the key.
          if (!isHttp) {
            String keyFileName = values.props.getProperty("repoFactory.keyFile");

            if ((keyFileName != null) && (keyFileName.length() != 0))
            {
              File keyFile = new File(keyFileName);
              buffer.append(":keyFile=" + keyFile.getAbsolutePath());
            }
          }
        } else {
          // May be null; it is checked before being used for the discovery subject and the
          // embedded ticket below.
          InstanceInfo instanceInfo = client.getInstanceInfo();
          String rvTransport = values.props.getProperty("repoFactory.rvTransport");
          String rvHost = values.props.getProperty("repoFactory.rvHost");
          String rvPort = values.props.getProperty("repoFactory.rvPort");
          String discoverySubject = values.props.getProperty("repoFactory.discoverySubject");
          String rvDaemon = values.props.getProperty("repoFactory.rvDaemon");
          String rvNetwork = values.props.getProperty("repoFactory.rvNetwork");
          String rvService = values.props.getProperty("repoFactory.rvService");
          String embeddedTicket = values.props.getProperty("repoFactory.rvEmbeddedTicket");

          // The embedded ticket is not among these seven settings, so a URL that gives only a
          // ticket still takes its transport from the client.
          if ((rvTransport == null) && (rvHost == null) && (rvPort == null) && (discoverySubject == null) && (rvDaemon == null) && (rvNetwork == null) && (rvService == null))
          {
            // No RV settings in the URL: take them from the client's own connection
            appendSessionDetails(instanceUrl, values, client, buffer);
          } else {
            InetAddress address = null;

            // Only the exact, case-sensitive text "RVA" selects the RVA case. Any other value, or
            // a missing transport while other Rendezvous settings are present, is handled as RVD.
            if ((rvTransport != null) && (rvTransport.equals("RVA")))
            {
              if ((rvHost == null) || (rvHost.length() == 0)) {
                throw new OperationFailedException("Invalid format of instance name : rva host name is not specified.");
              }
              buffer.append(TYPE_SESSION_REMOTE_RVA);
              buffer.append(":instancename=" + instanceName);
              try
              {
                if ((rvHost.equalsIgnoreCase("localHost")) || (rvHost.equals("127.0.0.1")))
                  address = InetAddress.getLocalHost();
                else {
                  address = InetAddress.getByName(rvHost);
                }
                if (address == null)
                  throw new OperationFailedException("Invalid format of instance name : can not resovle rva host name " + rvHost);
              }
              catch (UnknownHostException e)
              {
                throw new OperationFailedException("Invalid format of instance name : can not resovle rva host name " + rvHost);
              }
              catch (SecurityException e)
              {
                throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
              }
              buffer.append(":host=" + address.getHostAddress());

              // The RVA port defaults to "7600". Both the resolved address and the port are
              // written back into the properties, replacing the host name given in the URL.
              if ((rvPort == null) || (rvPort.length() == 0))
                rvPort = "7600";
              buffer.append(":port=" + rvPort);

              values.props.setProperty("repoFactory.rvHost", address.getHostAddress());
              values.props.setProperty("repoFactory.rvPort", rvPort);
            }
            else
            {
              // The RVD port defaults to "7500" and is used only when the daemon value does not
              // name its own port.
              if ((rvPort == null) || (rvPort.length() == 0))
                rvPort = "7500";
              String daemon;
              // With no daemon setting, the daemon becomes the rvHost address, or the local
              // address when rvHost is empty or local, followed by the port. For example, rvHost
              // "h1" and no rvPort give "<ip of h1>:7500".
              if ((rvDaemon == null) || (rvDaemon.length() == 0))
              {
                try
                {
                  if ((rvHost == null) || (rvHost.length() == 0) || (rvHost.equalsIgnoreCase("localHost")) || (rvHost.equals("127.0.0.1")))
                  {
                    address = InetAddress.getLocalHost();
                  }
                  else {
                    address = InetAddress.getByName(rvHost);
                  }

                  if (address == null)
                    throw new OperationFailedException("Invalid format of instance name : can not resovle rvd " + rvHost);
                }
                catch (UnknownHostException e)
                {
                  throw new OperationFailedException("Invalid format of instance name : can not resovle rvd host name " + rvHost);
                }
                catch (SecurityException e)
                {
                  throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
                }

                daemon = address.getHostAddress() + ":" + rvPort;
              }
              else
              {
                // A "tcp:" prefix in any case and then one leading colon are removed. For example,
                // "tcp:host1:7550" becomes "host1:7550" and "tcp::7550" becomes "7550". A bare
                // "tcp:" becomes empty and selects the local address with rvPort.
                if (rvDaemon.toLowerCase().startsWith("tcp:"))
                  rvDaemon = rvDaemon.substring("tcp:".length());
                if (rvDaemon.startsWith(":"))
                  rvDaemon = rvDaemon.substring(1);
                if (rvDaemon.length() == 0) {
                  try
                  {
                    address = InetAddress.getLocalHost();
                    if (address == null)
                      throw new OperationFailedException("Invalid format of instance name : can not resovle rvd " + rvHost);
                  }
                  catch (UnknownHostException e)
                  {
                    throw new OperationFailedException("Invalid format of instance name : can not resovle rvd host name " + rvHost);

                  }
                  catch (SecurityException e)
                  {
                    throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
                  }

                  daemon = address.getHostAddress() + ":" + rvPort;
                } else {
                  // Without a colon the value is either a port or a host. A non-negative integer
                  // such as "7550" means the local address with that port. Anything else,
                  // including "-5" or "host1", is resolved as a host and takes rvPort.
                  int daemonColon = rvDaemon.indexOf(':');
                  if (daemonColon < 0)
                  {
                    int daemonPortNumber = -1;
                    try
                    {
                      daemonPortNumber = Integer.parseInt(rvDaemon);
                    } catch (NumberFormatException e) {
                      daemonPortNumber = -1;
                    }
                    // A bare number is a port on the local host
                    if ((daemonPortNumber >= 0) && (rvDaemon.indexOf('.') < 0)) {
                      try
                      {
                        address = InetAddress.getLocalHost();

                        if (address == null)
                          throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + rvDaemon);
                      }
                      catch (UnknownHostException e)
                      {
                        throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + rvDaemon);
                      }
                      catch (SecurityException e)
                      {
                        throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
                      }

                      daemon = address.getHostAddress() + ":" + rvDaemon;
                    }
                    else {
                      try {
                        if ((rvDaemon.equalsIgnoreCase("localHost")) || (rvDaemon.equals("127.0.0.1")))
                          address = InetAddress.getLocalHost();
                        else {
                          address = InetAddress.getByName(rvDaemon);
                        }

                        if (address == null)
                          throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + rvDaemon);
                      }
                      catch (UnknownHostException e)
                      {
                        throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + rvDaemon);
                      }
                      catch (SecurityException e)
                      {
                        throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
                      }

                      daemon = address.getHostAddress() + ":" + rvPort;
                    }
                  } else {
                    // With a colon, the text before it is the host and the text after it is the
                    // port. An empty host means the local address and an empty port means rvPort,
                    // so "host1:" gives "<ip of host1>:7500".
                    String daemonHost = rvDaemon.substring(0, daemonColon);
                    String daemonPort = rvDaemon.substring(daemonColon + 1);

                    try
                    {
                      if ((daemonHost == null) || (daemonHost.length() == 0) || (daemonHost.equalsIgnoreCase("localHost")) || (daemonHost.equals("127.0.0.1")))
                      {
                        address = InetAddress.getLocalHost();
                      }
                      else {
                        address = InetAddress.getByName(daemonHost);
                      }

                      if (address == null)
                        throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + daemonHost);
                    }
                    catch (UnknownHostException e)
                    {
                      throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + daemonHost);
                    }
                    catch (SecurityException e)
                    {
                      throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
                    }

                    if ((daemonPort == null) || (daemonPort.length() == 0)) {
                      daemonPort = rvPort;
                    }
                    daemon = address.getHostAddress() + ":" + daemonPort;
                  }
                }
              }

              // The service defaults to "7500". The network is appended as it was read from the
              // URL.
              if ((rvService == null) || (rvService.length() == 0))
                rvService = "7500";
              buffer.append(TYPE_SESSION_REMOTE_RVD);
              buffer.append(":instancename=" + instanceName);
              buffer.append(":daemon=" + daemon);
              buffer.append(":service=" + rvService);
              buffer.append(":network=" + rvNetwork);

              // The normalized "ip:port" daemon and the service are written back, so the session
              // opens with the same values that the key records.
              values.props.setProperty("repoFactory.rvDaemon", daemon);
              values.props.setProperty("repoFactory.rvService", rvService);
            }
            // Credentials and timeouts come after the transport-specific part and before the
            // discovery subject and ticket; both the RVA and RVD cases pass through here.
            appendCredentialsAndTimeouts(values, client, client.isSecured(), buffer, false);

            // When the URL gives no subject and the client has instance info, the subject is taken
            // from that info. If the info has none either, the fixed request subject shown below
            // is used, and the choice is stored in the properties.
            if (((discoverySubject == null) || (discoverySubject.length() == 0)) && (instanceInfo != null))
            {
              String infoSubject = instanceInfo.getProperty("repoFactory.discoverySubject");

              if ((infoSubject != null) && (infoSubject.length() != 0)) {
                values.props.setProperty("repoFactory.discoverySubject", infoSubject);
                discoverySubject = infoSubject;
              } else {
                values.props.setProperty("repoFactory.discoverySubject", "com.tibco.repo.instance_discovery.request");

                discoverySubject = "com.tibco.repo.instance_discovery.request";
              }

            }

            buffer.append(":discoverysubject=" + discoverySubject);

            // An embedded ticket from the URL wins. Otherwise the client's non-empty ticket is
            // copied into the properties and the key, which happens only when the client has
            // instance info.
            if (((embeddedTicket == null) || (embeddedTicket.length() == 0)) && (instanceInfo != null))
            {
              String clientTicket = client.getEmbeddedTicket();
              if ((clientTicket != null) && (clientTicket.length() != 0)) {
                values.props.setProperty("repoFactory.rvEmbeddedTicket", clientTicket);
                embeddedTicket = clientTicket;
              }

            }

            buffer.append(":embeddedticket=" + embeddedTicket);
          }
        }
      }
    }
    // A constructor call that reaches this point has appended exactly one session description, so
    // equal URLs and client state give equal keys.
    this.sessionKey = buffer.toString();

    this.sessionValues = values;
  }

  /**
   * Used when the URL carries no Rendezvous settings. It describes the client's current connection
   * and writes those settings into both the properties and the key, along with instanceName, and
   * for the memory client the type. The instance name is derived again from the URL, using the
   * same first-colon rule and the same leading-colon error as the constructor.
   */
  private void appendSessionDetails(String instanceUrl, SessionValues values, ExtendedClient client, StringBuffer buffer)
    throws OperationFailedException
  {
    InstanceInfo instanceInfo = client.getInstanceInfo();
    if (instanceInfo == null)
      instanceInfo = new InstanceInfo();
    int colonIndex = instanceUrl.indexOf(':');
    if (colonIndex == 0)
      throw new OperationFailedException("Invalid format of instance name");
    String instanceName;
    if (colonIndex < 0)
      instanceName = instanceUrl;
    else {
      instanceName = instanceUrl.substring(0, colonIndex);
    }

    String transportType = null;
    String rvKind = null;
    String daemon = null;
    String service = null;
    String network = null;
    String host = null;
    String port = null;
    String httpPath = null;
    String keyFile = null;
    String uddiUrl = null;
    String uddiBusinessName = null;

    // An RVD transport supplies the daemon, network and service, and an RVA transport supplies the
    // host and port; other transport kinds leave everything null. Only when there is no transport
    // at all does a RemoteRepoClient supply its HTTP and UDDI settings.
    TibrvNetTransport transport = client.getTransport();
    if (null != transport)
    {
      if ((transport instanceof TibrvRvdTransport)) {
        TibrvRvdTransport rvdTransport = (TibrvRvdTransport)transport;
        daemon = rvdTransport.getDaemon();

        network = rvdTransport.getNetwork();

        service = rvdTransport.getService();

        transportType = "RV";
        rvKind = "RVD";
      }
      else if ((transport instanceof TibrvRvaTransport)) {
        TibrvRvaTransport rvaTransport = (TibrvRvaTransport)transport;
        host = rvaTransport.getHostName();

        port = String.valueOf(rvaTransport.getPort());

        transportType = "RV";
        rvKind = "RVA";
      }

    }
    else if ((client instanceof RemoteRepoClient))
    {
      transportType = ((RemoteRepoClient)client).getTransportType();
      host = ((RemoteRepoClient)client).getHttpHost();
      port = ((RemoteRepoClient)client).getHttpPort();
      httpPath = ((RemoteRepoClient)client).getHttpPath();
      keyFile = ((RemoteRepoClient)client).getKeyFile();
      uddiUrl = ((RemoteRepoClient)client).getUddiUrl();
      uddiBusinessName = ((RemoteRepoClient)client).getUddiBusinessName();
    }

    // A MemoryRepoClient is checked first and always becomes a local file session, whatever was
    // collected above. Its directory is the instance info's "dirName" value, or "." when absent,
    // stored and keyed as an absolute path.
    if ((client instanceof MemoryRepoClient))
    {
      String dirName = instanceInfo.getProperty("dirName", ".");
      File dirFile = new File(dirName);
      values.props.setProperty("repoFactory.localInstanceDir", dirFile.getAbsolutePath());

      values.instanceName = instanceName;
      values.type = "localFile";

      buffer.append(TYPE_SESSION_LOCAL_FILE);
      buffer.append(":instancename=" + instanceName);
      buffer.append(":localinstancedir=" + dirFile.getAbsolutePath());

      appendCredentialsAndTimeouts(values, client, client.isSecured(), buffer, true);
    }
    else if ((uddiUrl != null) && (uddiUrl.length() > 0))
    {
      values.instanceName = instanceName;
      values.props.setProperty("repoFactory.uddiUrl", uddiUrl);

      buffer.append(":instancename=" + instanceName);
      buffer.append(":uddiUrl=" + uddiUrl);
      if (uddiBusinessName != null) {
        values.props.setProperty("repoFactory.uddiBusinessName", uddiBusinessName);

        buffer.append(":uddiBusinessName=" + uddiBusinessName);
      }
      appendCredentialsAndTimeouts(values, client, client.isSecured(), buffer, false);
    }
    else if ((transportType != null) && (
      (transportType.equalsIgnoreCase("http")) || (transportType.equalsIgnoreCase("https"))))
    {
      if ((host == null) || (host.length() == 0))
        throw new OperationFailedException("Invalid format of instance name : http host name is not specified.");

      InetAddress httpAddress = null;
      try
      {
        if ((host.equalsIgnoreCase("localHost")) || (host.equals("127.0.0.1")))
          httpAddress = InetAddress.getLocalHost();
        else {
          httpAddress = InetAddress.getByName(host);
        }
        if (httpAddress == null)
          throw new OperationFailedException("Invalid format of instance name : can not resovle http host name " + host);
      }
      catch (UnknownHostException e)
      {
        throw new OperationFailedException("Invalid format of instance name : can not resovle http host name " + host);
      }
      catch (SecurityException e)
      {
        throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
      }

      // The transport property is rewritten in lower case, "http" or "https", whatever case the
      // client reported. The port and path are stored only when non-empty.
      boolean isHttp = transportType.equalsIgnoreCase("http");
      if (isHttp) {
        buffer.append(TYPE_SESSION_REMOTE_HTTP);

        values.props.setProperty("repoFactory.transport", "http");
      }
      else {
        buffer.append(TYPE_SESSION_REMOTE_HTTPS);

        values.props.setProperty("repoFactory.transport", "https");
      }
      buffer.append(":instancename=" + instanceName);
      buffer.append(":httphost=" + httpAddress.getHostAddress());
      buffer.append(":httpport=" + port);
      buffer.append(":httppath=" + httpPath);

      values.instanceName = instanceName;
      values.props.setProperty("repoFactory.httpHost", httpAddress.getHostAddress());
      if ((port != null) && (port.length() > 0)) {
        values.props.setProperty("repoFactory.httpPort", port);
      }
      if ((httpPath != null) && (httpPath.length() > 0)) {
        values.props.setProperty("repoFactory.httpPath", httpPath);
      }
      appendCredentialsAndTimeouts(values, client, client.isSecured(), buffer, false);

      // As in the constructor, only https records a key file, stored here in both the key and the
      // properties as an absolute path.
      if ((!isHttp) && (keyFile != null) && (keyFile.length() != 0))
      {
        File keyFileObject = new File(keyFile);
        buffer.append(":keyFile=" + keyFileObject.getAbsolutePath());

        values.props.setProperty("repoFactory.keyFile", keyFileObject.getAbsolutePath());
      }
    }
    else {
      // The ticket is read before the transport is handled, so a value already present in the
      // properties takes precedence over the client's ticket below.
      String embeddedTicket = values.props.getProperty("repoFactory.rvEmbeddedTicket");

      if ((rvKind != null) && (rvKind.equalsIgnoreCase("RVA")))
      {
        if ((host == null) || (host.length() == 0)) {
          throw new OperationFailedException("Invalid format of instance name : rva host name is not specified.");
        }
        buffer.append(TYPE_SESSION_REMOTE_RVA);
        buffer.append(":instancename=" + instanceName);
        InetAddress rvaAddress = null;
        try
        {
          if ((host.equalsIgnoreCase("localHost")) || (host.equals("127.0.0.1")))
            rvaAddress = InetAddress.getLocalHost();
          else {
            rvaAddress = InetAddress.getByName(host);
          }
          if (rvaAddress == null)
            throw new OperationFailedException("Invalid format of instance name : can not resovle rva host name " + host);
        }
        catch (UnknownHostException e)
        {
          throw new OperationFailedException("Invalid format of instance name : can not resovle rva host name " + host);
        }
        catch (SecurityException e)
        {
          throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
        }
        buffer.append(":host=" + rvaAddress.getHostAddress());

        if ((port == null) || (port.length() == 0))
          port = "7600";
        buffer.append(":port=" + port);

        values.props.setProperty("repoFactory.rvHost", rvaAddress.getHostAddress());
        values.props.setProperty("repoFactory.rvPort", port);
      }
      else
      {
        // This branch also covers a client that reported nothing: with a null daemon and a null
        // host, the daemon becomes the local address with port "7500".
        if ((port == null) || (port.length() == 0))
          port = "7500";
        InetAddress address;
        String daemonAddress;
        if ((daemon == null) || (daemon.length() == 0))
        {
          try
          {
            if ((host == null) || (host.length() == 0) || (host.equalsIgnoreCase("localHost")) || (host.equals("127.0.0.1")))
            {
              address = InetAddress.getLocalHost();
            }
            else {
              address = InetAddress.getByName(host);
            }

            if (address == null)
              throw new OperationFailedException("Invalid format of instance name : can not resovle rvd " + host);
          }
          catch (UnknownHostException e)
          {
            throw new OperationFailedException("Invalid format of instance name : can not resovle rvd host name " + host);
          }
          catch (SecurityException e)
          {
            throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
          }

          daemonAddress = address.getHostAddress() + ":" + port;
        }
        else
        {
          // The same normalization as in the constructor: "tcp:" and a leading colon are stripped.
          // A bare integer is a port on the local address, and "host:port" is resolved with an
          // empty port replaced by the default.
          if (daemon.toLowerCase().startsWith("tcp:"))
            daemon = daemon.substring("tcp:".length());
          if (daemon.startsWith(":"))
            daemon = daemon.substring(1);
          if (daemon.length() == 0) {
            try
            {
              address = InetAddress.getLocalHost();
              if (address == null)
                throw new OperationFailedException("Invalid format of instance name : can not resovle rvd " + host);
            }
            catch (UnknownHostException e)
            {
              throw new OperationFailedException("Invalid format of instance name : can not resovle rvd host name " + host);

            }
            catch (SecurityException e)
            {
              throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
            }

            daemonAddress = address.getHostAddress() + ":" + port;
          } else {
            int daemonColon = daemon.indexOf(':');
            if (daemonColon < 0)
            {
              int daemonPortNumber = -1;
              try
              {
                daemonPortNumber = Integer.parseInt(daemon);
              } catch (NumberFormatException e) {
                daemonPortNumber = -1;
              }
              // A bare number is a port on the local host
              if ((daemonPortNumber >= 0) && (daemon.indexOf('.') < 0)) {
                try
                {
                  address = InetAddress.getLocalHost();

                  if (address == null)
                    throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + daemon);
                }
                catch (UnknownHostException e)
                {
                  throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + daemon);
                }
                catch (SecurityException e)
                {
                  throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
                }

                daemonAddress = address.getHostAddress() + ":" + daemon;
              }
              else {
                try {
                  if ((daemon.equalsIgnoreCase("localHost")) || (daemon.equals("127.0.0.1")))
                    address = InetAddress.getLocalHost();
                  else {
                    address = InetAddress.getByName(daemon);
                  }

                  if (address == null)
                    throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + daemon);
                }
                catch (UnknownHostException e)
                {
                  throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + daemon);
                }
                catch (SecurityException e)
                {
                  throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
                }

                daemonAddress = address.getHostAddress() + ":" + port;
              }
            } else {
              String daemonHost = daemon.substring(0, daemonColon);
              String daemonPort = daemon.substring(daemonColon + 1);

              try
              {
                if ((daemonHost == null) || (daemonHost.length() == 0) || (daemonHost.equalsIgnoreCase("localHost")) || (daemonHost.equals("127.0.0.1")))
                {
                  address = InetAddress.getLocalHost();
                }
                else {
                  address = InetAddress.getByName(daemonHost);
                }

                if (address == null)
                  throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + daemonHost);
              }
              catch (UnknownHostException e)
              {
                throw new OperationFailedException("Invalid format of instance name : can not resovle rvd daemon " + daemonHost);
              }
              catch (SecurityException e)
              {
                throw new OperationFailedException("Invalid format of instance name : " + e.getMessage());
              }

              if ((daemonPort == null) || (daemonPort.length() == 0)) {
                daemonPort = port;
              }
              daemonAddress = address.getHostAddress() + ":" + daemonPort;
            }
          }
        }
        if ((service == null) || (service.length() == 0))
          service = "7500";
        buffer.append(TYPE_SESSION_REMOTE_RVD);
        buffer.append(":instancename=" + instanceName);
        buffer.append(":daemon=" + daemonAddress);
        buffer.append(":service=" + service);
        buffer.append(":network=" + network);

        values.props.setProperty("repoFactory.rvDaemon", daemonAddress);
        values.props.setProperty("repoFactory.rvService", service);
      }
      appendCredentialsAndTimeouts(values, client, client.isSecured(), buffer, false);

      // instanceInfo is never null here because of the substitution at the top, so the subject
      // comes either from it or from the fixed default.
      String infoSubject = instanceInfo.getProperty("repoFactory.discoverySubject");
      String discoverySubject;

      if ((infoSubject != null) && (infoSubject.length() != 0)) {
        values.props.setProperty("repoFactory.discoverySubject", infoSubject);
        discoverySubject = infoSubject;
      } else {
        values.props.setProperty("repoFactory.discoverySubject", "com.tibco.repo.instance_discovery.request");

        discoverySubject = "com.tibco.repo.instance_discovery.request";
      }

      buffer.append(":discoverysubject=" + discoverySubject);

      if (((embeddedTicket == null) || (embeddedTicket.length() == 0)) && (instanceInfo != null))
      {
        String clientTicket = client.getEmbeddedTicket();
        if ((clientTicket != null) && (clientTicket.length() != 0)) {
          values.props.setProperty("repoFactory.rvEmbeddedTicket", clientTicket);
          embeddedTicket = clientTicket;
        }
      }
      buffer.append(":embeddedticket=" + embeddedTicket);
    }
  }

  /**
   * If no user name is set yet, a secured RemoteRepoClient supplies both user and password from
   * its authentication wrapper, and both go into the key. An unsecured client supplies only the
   * user name, which is stored but not keyed. A user name already set is keyed only together with
   * a non-null password.
   */
  private void appendCredentialsAndTimeouts(SessionValues values, ExtendedClient client, boolean secured, StringBuffer buffer, boolean localFile)
  {
    if (values.userName == null)
    {
      if (secured)
      {
        if ((client instanceof RemoteRepoClient))
        {
          AuthenticationWrapper authWrapper = (AuthenticationWrapper)((RemoteRepoClient)client).getAuthStatementWrapper();

          if (authWrapper != null)
          {
            values.userName = authWrapper.getUsername();
            values.password = authWrapper.getPassword();
            buffer.append(":username=" + values.userName);
            buffer.append(":password=" + values.password);
          }
        }
      }
      else if (client.getUser() != null) {
        values.userName = client.getUser().toString();
      }
    } else if (values.password != null)
    {
      buffer.append(":username=" + values.userName);
      buffer.append(":password=" + values.password);
    }

    // Timeouts and retries apply only to remote sessions: both the localFile flag and a
    // MemoryRepoClient skip them.
    if ((!localFile) && (!(client instanceof MemoryRepoClient)))
    {
      // A discovery timeout already in the properties is kept; otherwise the client's instance
      // info supplies one when it has one. This value is not added to the key.
      if (values.props.getProperty("repoFactory.discoveryTimeout") == null)
      {
        InstanceInfo instanceInfo = client.getInstanceInfo();

        if (instanceInfo != null)
        {
          String timeout = instanceInfo.getProperty("repoFactory.discoveryTimeout");

          if (timeout != null) {
            values.props.setProperty("repoFactory.discoveryTimeout", timeout);
          }
        }
      }
      // Operation timeout and retry count already set in the values are kept; otherwise the
      // client's current settings are used. Both are always added to the key for remote sessions,
      // so clients with different timeouts produce different keys.
      if (values.operationTimeout == null) {
        values.operationTimeout = new Integer(client.getOperationTimeout());
      }
      buffer.append(":timeout=" + values.operationTimeout.toString());

      if (values.operationRetry == null) {
        values.operationRetry = new Integer(client.getNumberOfOperationRetries());
      }
      buffer.append(":operationRetry=" + values.operationRetry.toString());
    }

    // Set to 2 on every call, whichever branch ran above.
    values.intAccessType = 2;
  }

  private String normalizeInstanceName(String instanceUrl, ExtendedClient client)
    throws OperationFailedException
  {
    if (instanceUrl == null) {
      return null;
    }
    String repoUrlKey = ":repoUrl=".toLowerCase();
    int keyIndex = instanceUrl.toLowerCase().indexOf(repoUrlKey);
    // The entry must follow an instance name; a URL that starts with it is rejected.
    if (keyIndex == 0)
      throw new OperationFailedException("Invalid format of instance name");
    if (keyIndex > 0) {
      // An empty value, such as a URL ending in ":repoUrl=", is rejected.
      if (instanceUrl.length() <= keyIndex + repoUrlKey.length())
        throw new OperationFailedException("Invalid format of instance name");
      instanceUrl.substring(0, keyIndex);
      int nextEquals = instanceUrl.indexOf('=', keyIndex + repoUrlKey.length());
      int nextKeyStart = -1;
      // Drop the repoUrl entry, keeping any entries that follow it
      if (nextEquals < 0)
        instanceUrl = instanceUrl.substring(0, keyIndex);
      else {
        // The following entry starts at the last colon before the next '='. In the example that is
        // the colon before "timeout"; colons inside the repoUrl value, such as the one before
        // "8080", lie earlier and are skipped.
        nextKeyStart = instanceUrl.lastIndexOf(':', nextEquals);
        if (nextKeyStart < 0)
          instanceUrl = instanceUrl.substring(0, keyIndex);
        else if (nextKeyStart <= keyIndex + repoUrlKey.length())
          instanceUrl = instanceUrl.substring(0, keyIndex);
        else
          instanceUrl = instanceUrl.substring(0, keyIndex) + instanceUrl.substring(nextKeyStart);
      }
    }
    return instanceUrl;
  }

  /**
   * Hashes the session key, which is consistent with equals; a null key hashes to 0.
   */
  @Override
  public int hashCode()
  {
    if (this.sessionKey == null)
      return 0;
    return this.sessionKey.hashCode();
  }

  /**
   * Two objects are equal when their session keys are equal. The reference check also treats two
   * null keys as equal, while a null key never equals a non-null one.
   */
  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if ((other instanceof RemoteRefSessionValues)) {
      RemoteRefSessionValues otherValues = (RemoteRefSessionValues)other;
      if (this.sessionKey == otherValues.sessionKey)
        return true;
      if (this.sessionKey == null)
        return false;
      return this.sessionKey.equals(otherValues.sessionKey);
    }
    return false;
  }

  /**
   * Returns the session key, which contains the user name and password whenever they were added to
   * it.
   */
  @Override
  public String toString()
  {
    return this.sessionKey;
  }

  /**
   * Returns the values built by the constructor, including the repoFactory properties written
   * while the key was built.
   */
  public SessionValues getSessionValues()
  {
    return this.sessionValues;
  }
}
