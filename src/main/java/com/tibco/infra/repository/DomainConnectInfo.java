/*
 * Holds connection settings in one of three forms: a repository URL alone; JDBC driver, URL, user
 * and password with minimum and maximum connection counts; or the same JDBC values with Rendezvous
 * daemon, network and service. Any field a constructor does not set stays null. All values, the
 * connection counts included, are kept as strings and are never parsed.
 */
package com.tibco.infra.repository;

public class DomainConnectInfo
{
	public DomainConnectInfo(String server){
         repoUrl = server;
	}

	public DomainConnectInfo(String driver, String url, String user, String pw, String minconn, String maxconn){
		jdbcDriver = driver;
		jdbcUrl = url;
		dbUser = user;
		dbPassword = pw;
		minConnections = minconn;
		maxConnections = maxconn;
	}

	/**
	 * This form leaves minConnections and maxConnections null.
	 */
	public DomainConnectInfo(String driver, String url, String user, String pw, String daemon, String network, String service){
		dbPassword = pw;
		rvDaemon = daemon;
		rvNetwork = network;
		rvService = service;
		dbUser = user;
		jdbcDriver = driver;
		jdbcUrl = url;
		repoUrl = repoUrl;
	}

	public String getRepoUrl(){ return repoUrl; }
	public String getJdbcDriver(){ return jdbcDriver; }
	public String getJdbcUrl(){ return jdbcUrl; }
	public String getDbUser(){ return dbUser; }
	public String getDbPW(){ return dbPassword; }
	public String getDbRVDaemon(){return rvDaemon;}
	public String getDbRVNetwork(){return rvNetwork;}
	public String getDbRVService(){return rvService;}
	public String getDbMinConnections(){ return minConnections; }
	public String getDbMaxConnections(){ return maxConnections; }

	public String toString()
	{
		// A non-null repoUrl hides every other field, so an object built from a URL prints only
		// "repoUrl = " and that URL.
		if(null != repoUrl) return "repoUrl = " + repoUrl;

		StringBuffer buf = new StringBuffer();
		buf.append("jdbcDriver = ");
		buf.append(jdbcDriver);
		buf.append('\n');
		buf.append("jdbcUrl = ");
		buf.append(jdbcUrl);
		buf.append('\n');
		buf.append("dbUser = ");
		buf.append(dbUser);
		buf.append('\n');
		buf.append("dbPassword = ");
		if(null == dbPassword) buf.append("null");
		else
		{
			// The password is masked with one asterisk per character, so "secret" prints as six
			// asterisks; a null password prints as null.
			for(int i = 0; (i < dbPassword.length()); i++) buf.append('*');
		}
		buf.append('\n');
		buf.append("dbMinConnections = ");
		buf.append(minConnections);
		buf.append('\n');
		buf.append("dbMaxConnections = ");
		buf.append(maxConnections);
		buf.append('\n');
		buf.append("notifier.rv.service");
		buf.append(" = ");
		buf.append(rvService);
		buf.append('\n');
		buf.append("notifier.rv.daemon");
		buf.append(" = ");
		buf.append(rvDaemon);
		buf.append('\n');
		buf.append("notifier.rv.network");
		buf.append(" = ");
		buf.append(rvNetwork);
		buf.append('\n');
		return buf.toString();
	}

	private String repoUrl = null;
	private String jdbcDriver = null;
	private String jdbcUrl = null;
	private String dbUser = null;
	private String dbPassword = null;
	private String rvService = null;
	private String rvNetwork = null;
	private String rvDaemon = null;
	private String minConnections = null;
	private String maxConnections = null;
}
