/*
 * Shared string constants for this package. They cover the Assoc keys "extendedProperties" and
 * "objectType", which match the literals written and read in RepoClassOperation and
 * RepoClientEndpoint, and the type names for sessions, endpoints, meta objects and views. The
 * values are plain strings, so callers compare them by content.
 */
package com.tibco.infra.repository.objectapi;

public class RepoConstants {

  // Extended Properties
  public static final String EXTD_PROPS = "extendedProperties";

  // ---------- OBJECT TYPE ----------
  public static final String OBJECT_TYPE = "objectType";

  // ---------- SESSIONS ----------

  // Session Types
  public static final String SESSION_RV   = "session.RV";
  /**
   * Session type values all share the "session." prefix, followed by a kind name.
   */
  public static final String SESSION_RVCM = "session.RVCM";
  public static final String SESSION_RVCMQ = "session.RVCMQ";
  public static final String SESSION_RVTX = "session.RVTX";
  public static final String SESSION_RVA  = "session.RVA";
  public static final String SESSION_ORB  = "session.ORB";
  public static final String SESSION_ODBC  = "session.ODBC";
  public static final String SESSION_JRMI = "session.JRMI";
  public static final String SESSION_JDBC = "session.JDBC";
  public static final String SESSION_HAWK = "session.Hawk";
  public static final String SESSION_ETX  = "session.ETX";
  public static final String SESSION_EMAIL = "session.Email";
  public static final String SESSION_COM = "session.COM";

  // ---------- ENDPOINTS ----------

  // Endpoint Types
  public static final String ENDPOINT_COMCLIENT          = "endpoint.COMClient";
  /**
   * Endpoint type values share the "endpoint." prefix, and the rest combines a kind with a role
   * such as Publisher, Subscriber, Client or Server.
   */
  public static final String ENDPOINT_EMAILSENDER        = "endpoint.EmailSender";
  public static final String ENDPOINT_ETXPUBLISHER       = "endpoint.ETXPublisher";
  public static final String ENDPOINT_ETXSUBSCRIBER      = "endpoint.ETXSubscriber";
  public static final String ENDPOINT_JDBCCLIENT         = "endpoint.JDBCClient";
  public static final String ENDPOINT_ODBCCLIENT         = "endpoint.ODBCClient";
  public static final String ENDPOINT_JRMICLIENT         = "endpoint.JRMIClient";
  public static final String ENDPOINT_ORBCLIENT          = "endpoint.ORBClient";
  public static final String ENDPOINT_RVPUBLISHER        = "endpoint.RVPublisher";
  public static final String ENDPOINT_RVCMPUBLISHER      = "endpoint.RVCMPublisher";
  public static final String ENDPOINT_RVTXPUBLISHER      = "endpoint.RVTXPublisher";
  public static final String ENDPOINT_RVSUBSCRIBER       = "endpoint.RVSubscriber";
  public static final String ENDPOINT_RVCMSUBSCRIBER     = "endpoint.RVCMSubscriber";
  public static final String ENDPOINT_RVCMQSUBSCRIBER	 = "endpoint.RVCMQSubscriber";
  public static final String ENDPOINT_RVTXSUBSCRIBER     = "endpoint.RVTXSubscriber";
  public static final String ENDPOINT_RVRPCCLIENT        = "endpoint.RVRPCClient";
  public static final String ENDPOINT_RVCMRPCCLIENT      = "endpoint.RVCMRPCClient";
  public static final String ENDPOINT_RVRPCSERVER        = "endpoint.RVRPCServer";
  public static final String ENDPOINT_RVCMRPCSERVER      = "endpoint.RVCMRPCServer";
  public static final String ENDPOINT_RVCMQRPCSERVER      = "endpoint.RVCMQRPCServer";

  // ---------- META OBJECTS and ATTRIBUTES ----------

  // Object Types
  public static final String META_CLASS  = "class";
  /**
   * Meta object type names carry no prefix, unlike the session and endpoint types.
   */
  public static final String CLASS_ATTRIBUTE = "class_attriubte";
  public static final String CLASS_OPERATION = "class_operation";
  public static final String META_UNION  = "union";
  public static final String META_ASSOCIATION = "association";
  public static final String META_SEQUENCE = "sequence";
  public static final String META_SCALAR = "scalar";

  // ---------- VIEWS ----------

  // Object Types
  public static final String CUSTOM   = "custom";

}
