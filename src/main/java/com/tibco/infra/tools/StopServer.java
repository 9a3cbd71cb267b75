/*
 * Command-line tool that asks a repository server to shut down. main reads flags into force,
 * dropLock and url, normalizes the URL with RepoUtilities, and adds an embedded ticket and a
 * default user name when they are absent. It parses the URL into SessionValues and looks the named
 * server up through a RepoFactory. It then checks the caller, either by server authentication or
 * against the server's lock password, and calls stopServer. Failures end the process with distinct
 * statuses: -1 for usage or URL errors, -2 for an unknown server, -3 for a refused caller, and -4
 * when stopping fails.
 */
package com.tibco.infra.tools;

import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;
import com.tibco.infra.repository.importexport.RepoUtilities;

public class
StopServer
{
	public static void
	main(String args[])
	{
		// Read command line arguments.

		boolean force = false;
		// The defaults are no force and drop the lock; flags apply in order, so the last of
		// -force/-noforce or -dropLock/-nodropLock wins.
		boolean dropLock = true;
		String url = null;

		for( int i = 0; i < args.length; ++i )
		{
			// Arguments without a leading '-' that are not consumed as a -url value are ignored.
			if( args[i].startsWith("-") )
			{
				if( args[i].equals("-url") )
				{
					url = args[++i];
				}
				else if( args[i].equals("-force") )
				{
					force = true;
				}
				else if( args[i].equals("-noforce") )
				{
					force = false;
				}
				else if( args[i].equals("-dropLock") )
				{
					dropLock = true;
				}
				else if( args[i].equals("-nodropLock") )
				{
					dropLock = false;
				}
				// Check if the user just wants help.
				else if ( args[i].equals("-help") )
				{
					// Check if the user just wants help with
					// the url format.
					if( ((i+1) < args.length) &&
						( args[i+1].equals("url")))
					{
						SessionValues.urlUsage(false,
							true,
							true);
						System.exit(0);
					}
					else // Call general help
					{
						usage();
						System.exit(0);
					}
				}
				else
				{
					usage();
					System.exit(-1);
				}
			}
		}

		if( null == url )
		{
			usage();
			System.exit(-1);
		}

		try{
			// Any of the three exceptions from normalizing the URL is printed, and the process
			// exits -1.
			url = RepoUtilities.constructRepoUrl( url );
		} catch( java.io.FileNotFoundException e ){
			System.err.println( "Error connecting to repository: "
				+ e );
				System.exit(-1);
		} catch( java.io.IOException ioe ){
			System.err.println( "Error connecting to repository: "
				+ ioe );
				System.exit(-1);
		} catch( com.tibco.security.SecRTException sre ){
			System.err.println( "Error connecting to repository: "
				+ sre );
				System.exit(-1);
		}

		SessionValues values = null;

		//if embeddedTicket has not been set, add to the url.
		String urlLower = url.toLowerCase();
		// urlLower is taken once from the normalized URL before either append, so both checks are
		// case-insensitive and see only what the caller supplied.
		if( urlLower.indexOf( "embeddedticket" ) < 0 )
			url += ":embeddedTicket=EMBEDDED_TICKET_PLACEHOLDER";

		//if a user name was not included
		if( urlLower.indexOf( "username" ) < 0 )
			url += ":userName=StopServerUtility";

		try
		{
			// If SessionValues rejects the URL with OperationFailedException, usage is printed and
			// the process exits -1.
			values = new SessionValues( url, false );
		}
		catch (OperationFailedException e)
		{
			usage();
			System.exit(-1);
		}
		// A URL with no server name leaves nothing to stop, so it is handled as a usage error.
		if (null == values.serverName || values.serverName.equals(""))
		{
			usage();
			System.exit(-1);
		}

		RepoFactory repof = new RepoFactory(values.props);

		ServerInfo si = null;
		try {
			// getKnownServers runs before the lookup and its result is discarded; a RepoException
			// from either call is swallowed, leaving si null and leading to exit -2.
			repof.getKnownServers();
			si = repof.getServerByName(values.serverName);
		}
		catch( com.tibco.infra.repository.RepoException e ){ }

		if ( null == si )
		{
			System.out.println(
				"Server " + values.serverName + " not found");
				System.exit(-2);
		}

		//now check for security on the server
		if( si.getProperty("isSecurityEnabled", "false").equals("true"))
		{
			// This path is taken only when isSecurityEnabled is exactly "true", and a missing
			// property counts as "false"; a RepoSecurityException from authentication exits -3.
			try
			{
				repof.authentication(
					si,
					values.userName,
					values.password);
			}catch (com.tibco.infra.repository.RepoSecurityException e)
			{
				System.out.println(
					"Got security exception " + e.toString());
				System.out.println(
					"You are not authorized to shutdown server "
					+ values.serverName + ".");
					System.exit(-3);
			}
		} else {
			//check username with locking password
			String lockPw = si.getProperty("repo.serverPassword");
			// A null or empty repo.serverPassword accepts any caller; otherwise the password from
			// the URL must equal it exactly, or the process exits -3.
			if (lockPw == null ||
					lockPw.equals("") ||   //server doesn't care about password
					lockPw.equals(values.password)) {  //pw matches
				//ok, go on
			} else {
				System.out.println(
					"You are not authorized to shutdown server "
					+ values.serverName + ".");
					System.exit(-3);
			}
		}

		//server can be shutdown
		try
		{
			// force and dropLock come straight from the flags; any exception from the stop exits
			// -4.
			repof.stopServer(si, force, dropLock );
		}   catch( Exception e )
		{
			System.out.println("Failed to stop server " + values.serverName
				+ ".  " + e.toString());
				System.exit(-4);
		}

		// Reached only when stopServer returns normally; every earlier exit path skips destroy.
		repof.destroy();
	}

	/**
	 * Prints help to standard output; callers exit right after it, with 0 for -help and -1 for
	 * errors.
	 */
	public static void
	usage()
	{
		System.out.println("Usage:");
		System.out.println( "RepoStopServer " +
							"-url <url> [options]" );
		System.out.println( "  -url <url>      Stop the server " +
							"with the specified URL." );
		System.out.println( "                  Type 'RepoStopServer -help url' for" );
		System.out.println( "                  information on the url format" );
		System.out.println( "" );
		System.out.println( "                  (-url must be specified)" );
		System.out.println( "" );
		System.out.println( " options" );
		System.out.println( "  -force          Stops the server even if there are active clients" );
		System.out.println( "  -noforce        Only stop the server if no instances have active" );
		System.out.println( "                  clients.  This is the default" );
		System.out.println( "  -dropLock       deletes the instance lock for all instances" );
		System.out.println( "                  being handled by this server.  For file" );
		System.out.println( "                  based instances this is the lock file, for database" );
		System.out.println( "                  instances it is a database lock.  This is the default" );
		System.out.println( "                  NOTE: dropping the lock can allow another server to" );
		System.out.println( "                  lock and make changes to this instance" );
		System.out.println( "  -nodropLock     Leaves the instance lock after server termination." );
		System.out.println( "                  This insures that the server maintains ownership of" );
		System.out.println( "                  an instance unless a client or server uses forceInstanceLocks" );
		System.out.println( "                  This is the behavior seen when using <ctrl-c> to terminate" );
		System.out.println( "                  a server." );
		System.out.println( "" );
		System.out.println("Examples:");
		System.out.println("");
		System.out.println(
		"RepoStopServer -force -url tibcr://:server=srvr1:service=5656");
		System.out.println("RepoStopServer -url tibcr://:server=pluto");
		System.out.println("RepoStopServer -noforce -url tibcr://myInst:server=pluto");
		System.out.println("");
		System.out.println("Notes:");
		System.out.println("The default is noforce and dropLock.  The instance name if present is ignored.");
	}
}
