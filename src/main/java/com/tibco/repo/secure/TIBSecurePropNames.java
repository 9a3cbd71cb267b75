/*
 * Collects the string keys under which security settings are read; every key begins with
 * 'security.', and a class can implement the interface to use the constants without qualifying
 * them.
 */
package com.tibco.repo.secure;

/**
 * This interface defines a set of string constant attribute names.
 */
public interface TIBSecurePropNames {

	public static final String	TIBSECURE_SERVER_CERT_DN_MATCH
		= "security.ServerCertDNMatch";

	public static final String	TIBSECURE_TIMEOUT
		= "security.Timeout";

	public static final String	TIBSECURE_SUBJECT
		= "security.Subject";

	/**
	 * The casing of the keys is not uniform (daemon, host, port and statementDuration start
	 * lower-case, the rest upper-case), so use the constants rather than retyping the strings.
	 */
	public static final String	TIBSECURE_DAEMON
		= "security.daemon";
	public static final String	TIBSECURE_HOST
		= "security.host";

	public static final String	TIBSECURE_PORT
		= "security.port";

	public static final String	TIBSECURE_NETWORK
		= "security.Network";

	public static final String	TIBSECURE_SERVICE
		= "security.Service";

  public static final String	TIBSECURE_STATEMENT_DURATION
		= "security.statementDuration";

}
