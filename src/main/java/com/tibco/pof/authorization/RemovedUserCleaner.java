/*
 * Command-line tool that removes users from an Authorization Domain once they are gone from its
 * corporate repository. The constructor does all the setup. It parses and checks the arguments,
 * prints help, requires -domain, sets the domain name, points logging at a dedicated file, and
 * confirms the domain is installed and uses corporate repositories. When any step ends the run, it
 * calls System.exit. main then runs cleanupRemovedUsers, which hands the work to the domain's
 * corporate user synchronizer and prints where the log is. The process exits with status 1 on an
 * invalid option or a failed cleanup and with status 0 otherwise.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.log.Logger;
import com.tibco.pof.util.SystemEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility to remove users of an Authorization Domain if they are removed
 * from a corporate repository such as LDAP.
 * Run with option -h to see the software usage.
 *
 */
public class RemovedUserCleaner
{
    public static final String LOG_CATEGORY = "DeleteInvalidUsers";
    public static final String LOG_FILE_NAME = LOG_CATEGORY + ".log";

    private static final int INVALID_OPTION_CODE  = -1;

    private static final String HELP_SHORT_OPTION = "-h";
    private static final String HELP_QUERY_OPTION = "-?";
    private static final int HELP_OPTION_CODE     =  1;
    private static final int HELP_QUERY_OPTION_CODE =  2;

    private static final String DOMAIN_OPTION    = "-domain";
    private static final int DOMAIN_OPTION_CODE     =  11;


    /**
     * Maps each accepted option string to its code. getOptionCode turns any string not in this map
     * into INVALID_OPTION_CODE (-1), so an unrecognized argument stops parsing.
     */
    private static final Map optionCodes = new HashMap();

    static
    {
        optionCodes.put(HELP_SHORT_OPTION    , new Integer(HELP_OPTION_CODE    ));
        optionCodes.put(HELP_QUERY_OPTION    , new Integer(HELP_QUERY_OPTION_CODE  ));
        optionCodes.put(DOMAIN_OPTION   , new Integer(DOMAIN_OPTION_CODE ));
     }


    private boolean helpRequested         = false;
    private String  domainName            = null;
    private AuthDomain authDomain = null;


  /********************************************************************************************
   *                                      execution code
   ********************************************************************************************/


    /**
     * Application entry point. Run this program with option -h for usage information.
     *
     * @param args Command-line arguments.
     */
    public static void main(String[] args)
    {
        // The constructor can end the JVM through System.exit before cleanup starts, for example
        // on help, a bad option, a missing domain or an unsuitable domain.
        RemovedUserCleaner RemovedUserCleaner = new RemovedUserCleaner(args);
        try
        {
            RemovedUserCleaner.cleanupRemovedUsers();
        }
        catch (Exception e)
        {
            // A failure is logged and printed and ends with exit status 1. Reaching the next line
            // means the cleanup returned normally.
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null);
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    public RemovedUserCleaner(String[] args)
    {
        System.out.println();

        // helpRequested is checked only after the whole argument list is parsed. So "-domain x -h"
        // still prints usage, but an invalid option anywhere still aborts first.
        if (!parseArguments(args))
            System.exit(1);
        if (helpRequested)
        {
            printUsage();
            System.exit(0);
        }
        if (domainName == null)
        {
            printError("Option " + DOMAIN_OPTION + " must be specified.");
            System.exit(0);
        }
        // The domain name is set before the installation check and the domain lookup below.
        SystemEnvironment.setDomainName(domainName);

        try
        {
            // If the dedicated trace logger cannot be created, the current logger stays in use.
            // Logger.getFileName in the printed messages then reports whichever logger is active.
            Logger.setLogger(Logger.getMTrace(LOG_FILE_NAME));
        }
        catch( Exception ex ){
            //Ignore any exception and just use the normal logger.
        }

        if (!AuthorizationDomain.isInstalled())
        {
            System.err.println("Please install the authorization domain before cleaning up removed users");
            System.exit(0);
        }

        authDomain = AuthorizationDomain.instance();
        // Cleanup proceeds only for domains that use corporate repositories. Otherwise the run
        // stops here with status 0.
        if (!authDomain.isUsingCorporateRepositories())
        {
            System.err.println("Users are not being cleaned up. Users are cleaned only for Authorization Domains that are configured for a Corporate Repository such as LDAP.");
            System.exit(0);
        }
        printDomain();
    }

    /** Execute the command.
     * @throws Exception if the cleanup fails
     */
    public void cleanupRemovedUsers() throws Exception
    {
        printLogLocation();
        // The actual removal is done by the domain's CorpUserSynchronizer. Any exception it throws
        // propagates to main.
        getCorpUserSynchronizer().cleanupRemovedUsers();
        printFinishBanner();
    }

    public CorpUserSynchronizer getCorpUserSynchronizer()
    {
        return authDomain.getCorpUserSynchronizer();
    }

    /********************************************************************************************
     *                                   argument handling
     ********************************************************************************************/

    private boolean parseArguments(String[] args)
    {
        // jndex holds the position of an option's value. Advancing index to it means the loop's
        // own increment steps past the value, so "-domain sales" consumes two tokens. Null or
        // empty arguments are skipped. When -domain is repeated, the last value wins.
        for (int index = 0, jndex; index < args.length; index++)
        {
            String arg = args[index];
            if (arg == null || arg.equals(""))
                continue;

            int code = getOptionCode(arg);
            switch (code)
            {
                case INVALID_OPTION_CODE:
                    printError("Invalid option [" + arg + "].");
                    return false;

                case HELP_OPTION_CODE:
                case HELP_QUERY_OPTION_CODE:

                    helpRequested = true;
                    break;

                case DOMAIN_OPTION_CODE:

                    // Example: with args {"-domain", "sales"} at index 0, index and jndex both
                    // become 1, the check passes, domainName becomes "sales" and the loop then
                    // ends at index 2. With {"-domain"} alone, index 1 is past the end, so parsing
                    // fails.
                    if (!checkOptionArgument(arg, args, jndex = ++index))
                        return false;
                    domainName = args[jndex];

                    break;
                default:
                    // do nothing
            }
        }
        return true;
    }

    private int getOptionCode(String arg)
    {
        Integer code = (Integer) optionCodes.get(arg);
        return (code == null) ? INVALID_OPTION_CODE : code.intValue();
    }

    private boolean checkOptionArgument(String optionCode, String[] args, int index)
    {
        // A value that is missing or starts with "-" is rejected. This also means a domain name
        // beginning with "-" cannot be given.
        if ((index >= args.length) || args[index].startsWith("-"))
        {
            printError("Option [" + optionCode + "] needs to be followed by an argument.");
            return false;
        }
        return true;
    }

    /********************************************************************************************
     *                                   utility methods
     ********************************************************************************************/

    private void printDomain()
    {
        System.out.println();
        System.out.println("Domain: " + domainName);
    }

    private void printLogLocation()
    {
        System.out.println();
        System.out.println("Progress of this operation can be checked in this log file ...");
        System.out.println("    " + Logger.getFileName());
        System.out.println();
    }

    private static void printStartBanner()
    {
        System.out.println();
        System.out.println("Starting to delete POF entries for invalid LDAP Users.");
        System.out.println("....");
    }

    private static void printFinishBanner()
    {
        System.out.println();
        System.out.println("Finished with Deleteing Invalid Users.");
        System.out.println("Statistics can be checked in this log file.");
        System.out.println("    " + Logger.getFileName());
        System.out.println();
    }

    private void printUsage()
    {
        System.out.println(
           "USAGE: " + LOG_CATEGORY +  " " + DOMAIN_OPTION + " <domain> [" + HELP_SHORT_OPTION + "|" + HELP_QUERY_OPTION + "]\n" +
           "  where\n" +
           "    " + DOMAIN_OPTION + " <domain> - Name of a domain (case sensitive)\n" +
           "    " + HELP_SHORT_OPTION + " or " + HELP_QUERY_OPTION + "         - prints this help information");
        System.out.println("\nThis command only applies to domains which sync with an LDAP server.");
    }

    private void printError(String errorMsg)
    {
        System.err.println(  "Error: " + errorMsg +
                           "\n       For help on command-line options, run this script with option [" +
                            HELP_SHORT_OPTION + "] or [" + HELP_QUERY_OPTION + "]."   );
    }
}
