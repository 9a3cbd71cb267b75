// Stand-in for the monitoring agent's bus helpers (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.util.tibems;

/** Told when a bus transport over a message server loses its connection; the plain stand-in takes no action. */
public class JmsTransportErrorCallback {
}
