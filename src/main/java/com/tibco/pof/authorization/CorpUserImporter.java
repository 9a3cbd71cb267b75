/*
 * Runs corporate user synchronization from the command line, optionally with the -clean flag. The
 * constructor parses the arguments, exits the JVM on errors, help or a missing -domain, records
 * the domain name, switches logging to a trace file and prints a banner stating whether -clean was
 * given. synchronizeCorpUsers then passes that flag to the synchronizer fetched from the installed
 * authorization domain. main logs and prints any exception and exits with status 1, otherwise with
 * status 0.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.log.Logger;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.tibrv.TibrvFtMemberCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * A command-line program used to synchronize corporate users.
 */
public class CorpUserImporter
{
	// Local settings, basic options
	public static final String LOG_CATEGORY = "CorpUserSynchronizer";
	public static final String LOG_FILE_NAME = "CorpUserSynchronizer.log";
	/**
	 * Starting value of cleanRequested, so without -clean the synchronizer is called with false.
	 */
	public static final boolean DEF_USER_CLEANUP_OPTION = false;

	// Local settings, 'optionTable'
	private static final int invalidOption      = -1;
	private static final String helpOption = "-h";
	private static final String helpShortOption = "-?";
	private static final int helpOptionCode = 1;
	private static final int helpShortOptionCode = 2;
	private static final String domainOption     = "-domain";
	private static final int domainOptionCode    = 11;
	private static final String cleanOption     = "-clean";
	private static final int cleanOptionCode    = 21;
	/**
	 * Each option string maps to a distinct code, none equal to invalidOption; -clean takes no
	 * value and -domain takes exactly one.
	 */
	private static final Map optionTable = new HashMap();
	static {
		optionTable.put(helpOption, new Integer(helpOptionCode));
		optionTable.put(helpShortOption, new Integer(helpShortOptionCode));
		optionTable.put(domainOption, new Integer(domainOptionCode));
		optionTable.put(cleanOption, new Integer(cleanOptionCode));
	}

	// Members
	private boolean helpRequested = false;
	private boolean cleanRequested = DEF_USER_CLEANUP_OPTION;
	private String domainName = null;

	// Main entry point for command-line program
	public static void main(String[] args)
	{
		// Construction may exit the JVM, so synchronization runs only for an accepted command
		// line.
		CorpUserImporter synchronizer = new CorpUserImporter(args);
		try
		{
			synchronizer.synchronizeCorpUsers();
		}
		catch (Exception e)
		{
			Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null);
			e.printStackTrace();
			System.exit(1);
		}

		System.exit(0);
	}

	// Constructor
	public CorpUserImporter(String[] args)
	{
		System.out.println();

		// Process Command-line
		boolean commandLineOk = parseOptions(args);
		// parseOptions has already printed the reason; status 1 marks a bad command line.
		if (!commandLineOk)
		{
			System.exit(1);
		}

		// Print help and exit
		if (this.helpRequested)
		{
			// Help is decided after all arguments are read, so '-clean -h' prints usage and never
			// synchronizes.
			printUsage();
			System.exit(0);
		}

		// -domain argument must be specified
		if (domainName == null)
		{
			printError("Option " + domainOption + " must be specified.");
			System.exit(0);
		}

		// Setup access to repositories and services
		com.tibco.pof.util.SystemEnvironment.setDomainName(this.domainName);

		{
			try
			{
				com.tibco.pof.log.Logger.setLogger(com.tibco.pof.log.Logger.getMTrace(LOG_FILE_NAME));
			}
			catch (Exception e)
			{
			}
		}

		// Printed after parsing, so the banner reports the final cleanRequested value.
		printStartBanner();
	}

	// Implementation of instance methods
	public void synchronizeCorpUsers()
		throws Exception
	{
		// Uses the flag parsed from the command line; the overload lets a caller choose the flag
		// directly.
		synchronizeCorpUsers(cleanRequested);
	}

	public void synchronizeCorpUsers(boolean clean)
		throws Exception
	{
		printLogLocation();
		getCorpUserSynchronizer().synchronizeCorpUsers(clean);
		printFinishBanner();
	}

	
	public void cleanupRemovedUsers()
		throws Exception
	{
		// Runs only the cleanup step, with no banners or log location printed.
		getCorpUserSynchronizer().cleanupRemovedUsers();
	}
	
    // This Method gets the Members for th RVFT
  	public TibrvFtMemberCallback getRvFtCallbackHandler()
  	{
  		// Always returns null; this tool supplies no fault-tolerance callback.
  		return null;
  	}

	protected CorpUserSynchronizer getCorpUserSynchronizer()
	{
		// Each check throws RuntimeException, which main logs, prints and turns into exit status
		// 1.
		if (!AuthorizationDomain.isInstalled())
		{
			throw new RuntimeException("Please install the authorization domain before synchronizing users");
		}
		AuthDomain domain = AuthorizationDomain.instance();
		if (!domain.isUsingCorporateRepositories())
		{
			throw new RuntimeException("Users are not being synchronized. Users are synchronized only for Authorization Domain that are configured for a Corporate Repository such as LDAP.");
		}
		return domain.getCorpUserSynchronizer();
	}

	// Local utility methods
	//   Parses the command line arguments given to the program
	private boolean parseOptions(String[] args)
	{
		int optionCode;
		int i = 0;
		String arg;

		// Example: ['-clean', '-domain', 'dev'] sets cleanRequested at i = 0, reads '-domain' at i
		// = 1 and stores 'dev' from i = 2. The loop then ends at i = 3 and returns true. Null and
		// empty entries are skipped.
		while (i < args.length)
		{
			arg = args[i];
			if ((arg != null) &&
					(! arg.equals("")) )
			{
				optionCode = getOptionCode(arg);
				switch (optionCode)
				{
				case invalidOption:
					printError("Invalid option [" + arg + "].");
					// The first unknown option stops parsing, so nothing after it is read.
					return false;

				case helpOptionCode:
				case helpShortOptionCode:
					this.helpRequested = true;
					break;

				// Options without a value that follows
				case cleanOptionCode:
					// Repeating -clean has no further effect.
					cleanRequested = true;
					break;

				// Options with 1 value that follows
				case domainOptionCode:
					i = i + 1;
					if (! checkArgument(arg, args, i))
						return false;
					// A later -domain replaces an earlier one.
					this.domainName = args[i];
					break;

				}
			}
			// Move to next option
			i = i + 1;
		}

		return true;
	}

	private int getOptionCode(String option)
	{
		Integer code = (Integer)(optionTable.get(option));
		if (code == null)
			return invalidOption;
		return code.intValue();
	}

	private boolean checkArgument(String option, String[] args, int currentIndex)
	{
		// Fails for a trailing '-domain' with no value and for a value starting with '-', so
		// ['-domain', '-clean'] is an error, not a domain named '-clean'.
		if (currentIndex >= args.length || args[currentIndex].startsWith("-"))
		{
			printError("Option [" + option + "] needs to be followed by an argument.");
			return false;
		}
		return true;
	}

	private void printStartBanner()
	{
		System.out.println();
		System.out.println("Synchronize Corporate LDAP Users");
		if (cleanRequested)
			System.out.println("    (with clean option: it will remove obsolete user entities for users that do not exist in LDAP anymore.)");
		else
			System.out.println("    (without clean option: it will NOT remove any obsolete user entities.)");
		System.out.println("....");
	}

	private void printLogLocation()
	{
		System.out.println();
		System.out.println("Progress of this operation can be checked in this log file ...");
		System.out.println("    " + Logger.getFileName());
		System.out.println();
	}

	private void printFinishBanner()
	{
		System.out.println();
		System.out.println("Finished with Synchronizing Corporate LDAP Users.");
		System.out.println("Statistics can be checked in this log file:");
		System.out.println("    " + Logger.getFileName());
		System.out.println();
	}

	private void printUsage()
	{
		System.out.println("USAGE: CorpUserSynchronizer" +
				" " + domainOption  + " <domain>" +
				" [" + cleanOption + "]" +
				" [" + helpOption + "|" + helpShortOption + "]" +
				"\n  where" +
				"\n    " + domainOption + " <domain> - Name of a domain (case sensitive)" +
				"\n    " + cleanOption + "           - this will remove the users from domain that are no longer present in Corp LDAP" +
				"\n    " + helpOption + " or " + helpShortOption + "         - prints this help information");
	}

	private void printError(String text)
	{
		System.err.println("Error: " + text + "\n" +
				"       For help on command-line options, run this script with option [" + CorpUserImporter.helpOption +
				"] or [" + CorpUserImporter.helpShortOption + "].");
	}
}
