/*
 * Serves the getRvQueueInfo info method, reporting for each RV session its name, a protocol label,
 * and the event count and priority of its TibrvQueue. A blank or null name covers every MRvSession
 * in the registry, and a given name looks up one session. If nothing is found, the result is an
 * empty tree. serialize builds each row and traces any failure instead of propagating it.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.transport.CmTransport;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;

import java.util.Enumeration;
import java.util.Vector;

class MStdMethodGetRvQueueInfo extends MHawkInfoMethod
{
  /**
   * Used for the component registry on each call.
   */
  MApp app;

  public MStdMethodGetRvQueueInfo (MApp app) throws MException
  {
    super (
      "getRvQueueInfo",
      "Get information on TibrvQueue (event queue) in RV session)",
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
      "Session name (empty defaults to all)",
      null));
    return parms;
  }

  static Vector getOutputParms () throws MException
  {
    Vector parms = new Vector (10);
    parms.addElement (new MHawkStringParameter (
      "Session Name",
      "Name of the session",
      null));
    parms.addElement (new MHawkStringParameter (
      "Session Type",
      "RV, RVCM, RVCMQ, or RVA",
      null));
    parms.addElement (new MHawkIntegerParameter (
      "TibrvQueue Size",
      "Event Count in session's TibrvQueue",
      null));
    parms.addElement (new MHawkIntegerParameter (
      "TibrvQueue Priority",
      "Priority of session's TibrvQueue",
      null));
    return parms;
  }

  public MTree getRvQueueInfo (String name) throws MException
  {
    MTree root = null;

    MComponentRegistry registry = app.getComponentRegistry();
    // A blank or null name reports every session; other registry components are skipped.
    if (name == null || name.length() == 0) {
      root = new MTree (null);

      Enumeration e = registry.getComponents();
      int i = 0;
      while (e.hasMoreElements()) {
        Object component = e.nextElement();
        if (component instanceof MRvSession) {
          MRvSession s = (MRvSession) component;
          MTree t = serialize (s);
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
      // A named session's row is returned as the tree itself, not wrapped in a parent; an unknown
      // name ends as an empty tree.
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
    app.getAppParameters();
    try {
      // protocols: 0 RVA, 2 RVCM, 3 RVCMQ, otherwise RV
      int p = s.getProtocol();
      // Protocol 0 also gets a Daemon column built from host and port, for example "tcp:h1:7500";
      // a negative port leaves the port part empty.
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
        // Session Type labels here carry an "M_" prefix; for example, protocol 2 gives "M_RVCM".
        t.append ("Session Type", "M_RVA");
      }
      else if (p == 3) {
        t.append ("Session Type", "M_RVCMQ");
      }
      else if (p == 2) {
        CmTransport transport = (CmTransport) s.getTransport();
        t.append ("Session Type", "M_RVCM");
      }
      else {
        t.append ("Session Type", "M_RV");
      }
      t.append ("Session Name", s.getName());

      // Queue figures are read after the name and type, so a TibrvException from the queue still
      // leaves those two columns in the row.
      TibrvQueue tq = s.getTibrvQueue();
      // getCount gives the number of events waiting in the queue at the moment of the call.
      int eventCount = tq.getCount();
      int priority = tq.getPriority();
      t.append ("TibrvQueue Size", eventCount);
      t.append ("TibrvQueue Priority", priority);
    }
    catch (MException ex) {
      MTrace trace = MTrace.getDefaultTrace();
      trace.stackTrace (ex);
    }
    catch (TibrvException ex) {
      // Both exception kinds are only traced, and the partially filled row is returned.
      MTrace trace = MTrace.getDefaultTrace();
      trace.stackTrace (ex);
    }
    return t;
  }
}

//end of file
