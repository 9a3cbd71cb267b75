/*
 * Command-line tool that exports the authorization and administration entity stores through
 * MigrateDomain. The constructor parses the arguments into instance fields, applies the chosen
 * domain name to SystemEnvironment and switches logging to a trace file. main then calls doWork,
 * which exports each store that was selected with -auth or -admin, in that order. Each failure
 * type is caught in main, reported on stderr and ends the process with status -1.
 */
package com.tibco.pof.util;

import com.tibco.infra.repository.SessionValues;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.log.Logger;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

import java.util.Stack;

public class ExportDomain
{
    /**
     * The position of each entry is the case number used by the switch in parseArgs, so reordering
     * or inserting entries changes which option each case handles.
     */
    static final String [] legalArgs = { "-help", "-domain", "-user", "-pw", "-v", "-auth",
				         "-admin", "-file" };
						 
    public ExportDomain(String [] aArgs)
    {
	// Parsing fails for -help, an unknown option or an empty argument list, and each of these ends
	// the process with status 0.
	if (!parseArgs(aArgs))
	{
	    System.exit(0);
	}		
	// Without -domain, the domain name in SystemEnvironment stays as it was.
	if (null != domainName)
	{
	    SystemEnvironment.setDomainName(domainName);
	}
	
	try 
	{
	    // If the trace logger cannot be set up, the exception is swallowed and the export still
	    // runs.
	    Logger.setLogger(Logger.getMTrace("ExportDomain.log"));
	} catch (Exception e) {}
    }
	
	
    public static void main(String[] aArgs) throws Exception
    {
	ExportDomain export = new ExportDomain(aArgs);
		
	try
	{
	    export.doWork();
	    // an export may open the other domain too; its store would keep the process running
	    AdministrationDomain.destroy();
	} 	
	catch (IllegalArgumentException ex) 
	{
	    System.err.println ("Please fix the command arguments and try again");
	    // verbose is static so that main can read it after parsing.
	    if (verbose)
	    {
		ex.printStackTrace();
	    }
	    System.exit(-1);
	} 
	catch (EntityStoreException ex) 
	{
	    // EntityStoreException is caught before the general Exception handler so that store and
	    // connection failures get their own message.
	    System.err.println("Error: Export failed due to problems contacting domain server or database:\n");
	    System.err.println("         " + ex.getMessage());
	    System.err.println("\n          Please make sure that your Administrator server is running before executing this command.");
	     
	    if (verbose)
	    { 
		ex.printStackTrace();
	    }
	    System.exit(-1);
	} 
	catch (Exception ex)
	{
	    System.err.println("Error:  Export failed\n");
	    System.err.println("         " + ex.getMessage());
	    System.err.flush();
	    if (verbose)
	    {
		ex.printStackTrace();
	    }
	    System.exit(-1);
	} 
	catch (Error err) 
	{
	    // Error is caught separately from Throwable to report classpath problems.
	    System.err.println("Error: Export failed due to problems with classpath\n");
	    System.err.println("         " + err.getMessage());
	    if (verbose)
	    {
		err.printStackTrace();
	    }
	    System.exit(-1);
	}
	catch (Throwable th)
	{
	    System.err.println("Error:  Export failed\n");
	    System.err.println("         " + th.getMessage());
	    System.err.flush();
	    if (verbose)
	    {
		th.printStackTrace();
	    }
	    System.exit(-1);
	}		
    }
	
    private static int indexOfArg(String aArg)
    {
	// Matching ignores case, so "-ADMIN" gives 6 just as "-admin" does.
	for (int i=0; i<legalArgs.length; i++)
	{
	    if (legalArgs[i].equalsIgnoreCase(aArg))
	    {
		return i;
	    }
	}
		
	return -1;
    }
	
    private boolean parseArgs(String [] aArgs)
    {
	boolean success = true;
		
	Stack stack = new Stack();
	String arg;
		
	// Pushing in reverse leaves the first argument on top, so pops return the arguments in
	// command-line order.
	for (int i = aArgs.length-1; i>=0; i--)
	{
	    stack.push(aArgs[i]);
	}
		
	if(aArgs.length > 0 && aArgs[0] != null) {
	    // A leading token without '-' is dropped before parsing.
	    if(!aArgs[0].startsWith("-"))
		stack.pop();
	}

	if (stack.isEmpty())
	{
	    printUsage();
	    return false;
	}
		
	while(!stack.isEmpty())
	{
	    arg = (String) stack.pop();
	    // Tokens that are not options are skipped, for example a second value after an option.
	    if (!arg.startsWith("-"))
		continue;
			
	    String val = "";
	    if (!stack.isEmpty())
	    {
		// The token after every option is taken as its value, even for flags. For "-domain d
		// -admin", "-domain" gets "d", and "-admin" then finds an empty stack and gets "".
		val = (String) stack.pop();
	    }
		
	    int index = indexOfArg(arg);
	    switch(index)
	    {
	    case 0:
		parseHelp(stack);
		return false;
	    case 1: //-domain: string
		domainName  = val; 
		break;
	    case 2: //-user: string
		user = val ;
		break;
	    case 3: //-pw: password (encrypted)
		if (null != val)
		{
		    try {
			encryptedPassword = ObfuscationEngine.encrypt(val.toCharArray());
		    } catch (AXSecurityException ex) {
			encryptedPassword = null;
			System.err.println("Illegal password provided");
		    }
		}
		break;
	    case 4: //-v: boolean
		verbose = true;
		if ("" != val && null != val)
		{
		    // -v, -auth and -admin take no value, so the token popped for them is pushed back to
		    // be parsed as the next option.
		    stack.push(val);
		}
		break;
	    case 5: //-auth: boolean
		auth = true;
		if ("" != val && null != val)
		{
		    stack.push(val);
		}
		break;
	    case 6: //-admin: boolean
		admin = true;
		if ("" != val && null != val)
		{
		    stack.push(val);
		}
		break;
	    case 7: //-file: output file prefix
		filePrefix = val;
 		break;	
	    default: //unknown
		System.err.println("Unknown argument " +  arg);
		printUsage();
		return false;
	    }
			
	    // Only the options that take a value (indices 1–3 and 7) can report a missing value.
	    if(null == val && index != 0 && (index < 4 || index > 6))
	    {
		System.err.println("Missing value for " + arg);
		success = false;
	    }
			
	}
		
	return success;
    }
	
    /**
     * Each selected store is exported on its own. With -file p, the files are p_auth.xml and
     * p_admin.xml; without it, the overload that takes no file name is used.
     */
    void doWork() throws Exception
    {
	if(auth)
	{
	    System.out.println("Processing Authentication data");
	    String authDomainName = AuthorizationDomain.getDefaultRelativeEntityStorePath();
	    if(filePrefix != null) {
		MigrateDomain.exportEntityStore(authDomainName, filePrefix+"_auth.xml", true);
	    } else {
		MigrateDomain.exportEntityStore(authDomainName, true);
	    }
	}
	if(admin)
	{
	    System.out.println("Processing Administration data");
	    String adminDomainName = AdministrationDomain.getDefaultRelativeEntityStorePath();
	    if(filePrefix != null) {
		MigrateDomain.exportEntityStore(adminDomainName, filePrefix+"_admin.xml", true);
	    } else {
		MigrateDomain.exportEntityStore(adminDomainName, true);
	    }
	}
    }

    static void parseHelp(Stack aArgs){
	// Every branch ends the process: status 0 after printing a usage text, or -1 when the topic is
	// not recognized.
	if(aArgs.isEmpty())
	{
	    printUsage();
	    System.exit(0);
	}
	String val =  (String) aArgs.pop();
	if(val.equals("url"))
	{
	    printUrlUsage();
	    System.exit(0);
	}
	System.err.println("No additional help available for: " + val);
	System.exit(-1);
    }
	
    private static void printUsage()
    {
      System.out.println("Usage:");
      System.out.println("ExportDomain   -domain <dom1>  [-v] -filePath <output>");
      System.out.println("               (-user <user> -pw <password> | -credFile < file>");
      System.out.println(" "); 
      System.out.println("  -domain      Name of the Domain providing information, must be running ");
      System.out.println("  -file        Path of file to which XML content will be written");
      System.out.println("  -user        Admin user for domain ");
      System.out.println("               (optional if credFile is provided) ");
      System.out.println("  -pw    \t   Password of domain's admin user");
      System.out.println("               (optional if credFile is provided) ");
      System.out.println("  -credFile    Path of credential file containing user/passwords for");
      System.out.println("               target database and domain (optional) ");
      System.out.println("  -v           Produce verbose output");
      System.out.println("");
      System.out.println("  -help        Display list of supported arguments.");
      System.out.println("");
      System.out.println("");
      System.out.println("Examples:");
      System.out.println("ExportDomain  -domain myDomain -user admin -pw adminpw ");
      System.out.println("");
    }
	
    private static void printUrlUsage()
    {
      SessionValues.urlUsage(true, true, false);
    }
	
    private String domainName = null;
    private String user = null;
    private String encryptedPassword = null;
    private static boolean verbose = false;
	
    private boolean admin = false;
    private boolean auth = false;
    private String filePrefix = null;
	
}
