/*
 * Serves the getRvConfig info method, describing the application's RV sessions as table rows with
 * instance, adapter, transport and certified-messaging settings. A blank or null session name
 * walks every registry component and adds a row for each MRvSession; otherwise one named session
 * is looked up. serialize builds one row per session, choosing columns by the session's protocol
 * number. An absent session yields an empty tree instead of null.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.transport.CmQueueTransport;
import com.tibco.sdk.events.transport.CmTransport;
import com.tibco.sdk.tools.MTrace;

import java.util.Enumeration;
import java.util.Vector;

class MStdMethodGetRvConfig extends MHawkInfoMethod
{
  /**
   * Gives access to the component registry and the application parameters used in every row.
   */
  MApp app;

  public MStdMethodGetRvConfig (MApp app) throws MException
  {
    // Session Name is passed as the final argument, the column that identifies each row.
    super (
      "getRvConfig",
      "Retrieve info on RV sessions",
      getInputParms(),
      getOutputParms(),
      "Session Name");
    this.app = app;
    setMonitoredObject (this);
  }

  static Vector getInputParms () throws MException
  {
    Vector parms = new Vector (1);
    parms.addElement (new MHawkStringParameter (
      "Session Name",
      "A session name - default to all",
      null));
    return parms;
  }

  static Vector getOutputParms () throws MException
  {
    Vector parms = new Vector (10);
    parms.addElement (new MHawkStringParameter (
      "Instance ID",
      "Name of the adapter instance",
      null));
    parms.addElement (new MHawkStringParameter (
      "Adapter Name",
      "Name of the adapter application",
      null));
    parms.addElement (new MHawkStringParameter (
      "Service",
      "RVD service",
      null));
    parms.addElement (new MHawkStringParameter (
      "Daemon",
      "RVD daemon",
      null));
    parms.addElement (new MHawkStringParameter (
      "Network",
      "RVD network",
      null));
    parms.addElement (new MHawkStringParameter (
      "Session Type",
      "RV, RVCM, RVCMQ, or RVA",
      "RVCM"));
    parms.addElement (new MHawkStringParameter (
      "Session Name",
      "Name of the session",
      null));
    parms.addElement (new MHawkStringParameter (
      "Ledger File",
      "RVCM ledger file",
      null));
    parms.addElement (new MHawkStringParameter (
      "CM Timeout",
      "RVCM timeout",
      null));
    parms.addElement (new MHawkStringParameter (
      "Certified Name",
      "RVCM or RVCMQ certified name",
      null));
    return parms;
  }

  public MTree getRvConfig (String name) throws MException
  {
    MTree root = null;

    MComponentRegistry registry = app.getComponentRegistry();
    // An empty or null name means all sessions; non-session components in the registry are
    // skipped.
    if (name == null || name.length() == 0) {
      root = new MTree (null);

      Enumeration e = registry.getComponents();
      int i = 0;
      while (e.hasMoreElements()) {
        Object component = e.nextElement();
        if (component instanceof MRvSession) {
          MRvSession s = (MRvSession) component;
          MTree t = serialize (s);
          // A row that fails to append is dropped without stopping the walk.
          try {
            if (t != null)
              root.append (t);
          }
          catch (MException ex) {}
        }
        i++;
      }
    }
    else {
      // For a named session, the returned tree is the single row itself rather than a parent
      // holding rows. An unknown name gives null here, which becomes an empty tree below.
      MRvSession s = registry.getSession (name);
      root = serialize (s);
    }

    if (root == null)
      root = new MTree (null);
    return root;
  }

  MTree serialize (MRvSession s)
  {
    if (s == null)
      return null;
    MTree t = new MTree (null);
    // Instance ID and Adapter Name come from the application parameters, so every row of one call
    // repeats the same two values.
    MAppProperties props = app.getAppParameters();
    String protocol;
    try {
      t.append ("Instance ID", props.getAppInstanceId());
      t.append ("Adapter Name", props.getAppName());

      // protocols: 0 RVA, 2 RVCM, 3 RVCMQ, otherwise RV
      int p = s.getProtocol();
      // Protocol 0 has no service, daemon or network, only a host and port joined into a daemon
      // string. For example, host "h1" and port 7500 give "tcp:h1:7500", and a negative port gives
      // "tcp:h1:".
      if (p == 0) {
        String host = s.getHost();
        if (host == null)
          host = "";
        int port = s.getPort();
        String portStr = null;
        try {
          portStr = port < 0 ? "" : new Integer (port).toString();
        }
        catch (Exception ex) {
          portStr = "";
        }
        t.append ("Daemon", "tcp:" + host + ":" + portStr);
        t.append ("Session Type", "RVA");
      }
      else {
        // Null service, daemon and network values are written as empty strings, so these columns
        // appear for every non-zero protocol.
        if (s.getService() != null)
          t.append ("Service", s.getService());
        else
          t.append ("Service", "");
        if (s.getDaemon() != null)
          t.append ("Daemon", s.getDaemon());
        else
          t.append ("Daemon", "");
        if (s.getNetwork() != null)
          t.append ("Network", s.getNetwork());
        else
          t.append ("Network", "");

        if (p == 3) {
          protocol = "RVCMQ";
          // Protocol 3 sessions are read as CmQueueTransport, and the queue name fills Certified
          // Name.
          CmQueueTransport transport = (CmQueueTransport) s.getTransport();
          t.append ("Session Type", protocol);
          if (transport.getQueueName() != null)
            t.append ("Certified Name", transport.getQueueName());
          else
            t.append ("Certified Name", "");
        }
        else if (p == 2) {
          protocol = "RVCM";
          // Protocol 2 sessions are read as CmTransport for the certified name, ledger file and
          // time limit.
          CmTransport transport = (CmTransport) s.getTransport();
          t.append ("Session Type", protocol);
          if (transport.getCmName() != null)
            t.append ("Certified Name", transport.getCmName());
          else
            t.append ("Certified Name", "");
          if (transport.getLedgerFile() != null)
            t.append ("Ledger File", transport.getLedgerFile());
          else
            t.append ("Ledger File", "");
          // The time limit is formatted with Double.toString, so 60 becomes "60.0".
          t.append ("CM Timeout", new Double (transport.getTimeLimit()).toString());
        }
        else {
          protocol = "RV";
          t.append ("Session Type", protocol);
        }
      }

      // Session Name is appended last, so an MException raised earlier leaves it out.
      t.append ("Session Name", s.getName());
    }
    catch (MException ex) {
      // The exception is only traced; the partially filled row is still returned.
      MTrace trace = MTrace.getDefaultTrace();
      trace.stackTrace (ex);
    }
    return t;
  }
}

//end of file
