/*
 * Command-line probe that reports whether a repository instance at a URL answers, by repeatedly
 * asking RepoFactory for a client. main parses the options into a URL, a retry count and a sleep
 * interval. It then calls initRepo once per attempt and pauses between attempts. The result is
 * carried by the exit status: 0 on connection or help, 1 when every attempt yields no client, 2 on
 * the first exception, and -1 on bad usage.
 */
package com.tibco.infra.tools;

import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.SessionValues;

public class RepositoryPing {
    /**
     * Appends an embeddedTicket parameter when the URL lacks one, then returns true exactly when
     * RepoFactory.newClient returns a non-null client; exceptions from newClient reach the caller.
     */
    public static boolean
    initRepo (String url)
        throws Exception
    {
        if (url.indexOf("embeddedTicket") < 0) {
            url = url + ":embeddedTicket=EMBEDDED_TICKET_PLACEHOLDER";
        }
        if (RepoFactory.newClient (url) == null)
            return false;
        return true;
    }

    static void usage() {
    System.out.println("Usage:");
    System.out.println("RepoPing " +
                   "-url <url> [-retries <retries> [<sleep_interval>]]");
    System.out.println("  -url <url>      Check availabilty of the " +
		       "instance of the specified URL.");
    System.out.println("                  Type 'RepoPing -help url' for");
    System.out.println("                  information on the url format");
    System.out.println("                  (-url must be specified)");
    System.out.println("");
    System.out.println("  -retries <retries> [<sleep_interval>]");
    System.out.println(" <retries>        Number of times to try " +
		       "connecting to the repository instance.");
    System.out.println("                  Default value is 10.  Argument " +
		       "is optional.");
    System.err.println(" <sleep_interval> Number of milliseconds to " +
		       "sleep between retries.");
    System.err.println("                  Default valus is 600.  Argument " +
		       "is optional.");
    System.out.println("");
    System.err.println("Return values are:");
    System.err.println("0 for successful connection");
    System.err.println("1 for instance unavailable");
    System.err.println("2 for exception raised while connecting to instance - indicates a problem");
    System.err.println("with the environment or a bad url string");
    System.err.println("-1 for RepoPing utility usage error.");
    System.out.println("");
    System.out.println("Examples:");
    System.out.println("");
    System.out.println("RepoPing -url tibcr://aninstance:server=srvr1:service=5656");
    System.out.println("RepoPing -url tibcr://aninstance:server=srvr1:service=5656 -retries 3 500");
    System.out.println("");

    }

    public static void main(String args[]) throws Exception {

	// Option parsing starts at args[1], so args[0] is never read here or in the loop below; fewer
	// than two arguments only prints usage and exits 0.
	if ((args.length < 2) ||
	    ((args.length == 2) && (args[1].equals("-help")))) {
	    usage();
	    System.exit(0);
	}

	// Check if the user just wants help with the url format.
	if ((args.length == 3) && (args[1].equals("-help")) &&
	    (args[2].equals("url"))) {
	    SessionValues.urlUsage(true,
				   false,
				   false);
	    System.exit(0);

	}

	//assemble arguments
	String url=null;
	// Defaults are 10 attempts with 600 ms between them.
	int retries = 10;
	int back = 600;
	int i;
	// Tokens not starting with '-' are skipped unless consumed as an option's value.
	for (i = 1; i < args.length; i++) {
	    if (args[i].startsWith("-")) {
		if (args[i].equals("-url")) {
		    url = args[++i];
		}
		else if (args[i].equals("-retries")) {
		    if (args.length <= (i + 1)) {
			usage();
			System.exit(-1);
		    }
		    try{
			// new Integer throws NumberFormatException for non-numeric text, which ends the run
			// with usage and -1.
			retries = (new Integer(args[i+1])).intValue();
			i++; //skip this arguement
		    }
		    catch(NumberFormatException nfe) {
			System.out.println("Invalid integer argument for retires : " + nfe.getMessage());
			usage();
			System.exit(-1);
		    }
		    // optional sleep interval follows the retry count
		    if ((args.length > (i+1)) &&
			(! args[i+1].startsWith("-"))) {
			// The sleep value is read only when a next token exists and does not start with '-':
			// "-retries 3 500" sets both, "-retries 3 -url u" keeps 600, and "-retries 3 -5"
			// leaves "-5" to be rejected as an unknown option.
			try {
			    back = (new Integer(args[i+1])).intValue();
			    i++; // skip this argument
			}
			catch(NumberFormatException nfe) {
			    System.out.println("Invalid integer argument for sleep_interval : " + nfe.getMessage());
			    usage();
			    System.exit(-1);
			}

		    }
		}
		else if (args[i].equals("-help")) {
		    // check if the user just wants help with the url format.
		    if(((i+1) < args.length) &&
		       (args[i+1].equals("url"))) {
			SessionValues.urlUsage(false,true,true);
			System.exit(0);
		    } else { //call general help
			usage();
			System.exit(0);
		    }
		}
		else {
		    usage();
		    System.exit(-1);
		}
	    }
	}

	if (url == null) {
	    usage();
	    System.exit(-1);
	}

	int x = 0;
	// With retries at 0 or less, no attempt is made and the process exits 1. Example: "-retries 3
	// 500" gives at most three attempts, sleeping 500 ms after each failed one including the last,
	// then exits 1.
	while (x < retries) {
	    try {
		System.out.println("Trying to connect to Repo Instance: " + url);
		if (initRepo (url)) {
		    System.out.println("Connected to repository: " + url);
		    System.exit(0);
		}
	    }
	    catch (Exception e) {
		// An exception ends the probe at once with status 2; only a null client leads to another
		// attempt.
		System.out.println("Exception raised: " + e.getMessage());
		System.exit(2);
	    }

	    Thread.sleep(back);
	    x++;
	}
	System.out.println("Repository not available: " + url);
	System.exit(1);
    }

}
