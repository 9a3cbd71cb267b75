/*
 * Command-line tool that upgrades an exported 2.x security file and imports it into a named
 * domain. main reads the domain name, user id, password and an optional export file path, then
 * calls doWork and exits with the code it returns. doWork works out the input and output file
 * paths and sets the domain name system property. If a user id was given, it checks that the user
 * authenticates and holds the super role. It then runs the authorization-domain upgrade and
 * imports the upgraded file only if the upgrade succeeds.
 */
package com.tibco.pof.upgrade;

import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.util.SystemEnvironment;

/**
 * The <code>Import2xSecurity</code> is essentially a wrapper
 * around the import facility.  This wrapper checks for super
 * user status.
 * @see ImportDomain
 */

public class Import2xSecurity {

  public static void main(String[] args) throws Exception {
    int docidx = 0;

    // Exactly three or four arguments are accepted; a help flag in the first position also prints
    // usage and exits with status 1.
    if (args.length < 3 || args.length > 4 ||
        args[0].equalsIgnoreCase("-help") ||
        args[0].equalsIgnoreCase("-?") ||
        args[0].equals("/?"))
    {
      usage();
      System.exit(1);
    }

    String domain_name = args[docidx++];
    String userid = args[docidx++];
    String password = args[docidx++];

    String exported_domain_file = null;
    if (args.length >= 4)
      exported_domain_file = args[docidx++];

    // Keeps -1 unless doWork returns; any exception from doWork prints a stack trace and exits
    // with status 1 instead.
    int error_code = -1 ;
    try
    {
      error_code = doWork(domain_name, userid, password, exported_domain_file);
    }

    catch(Exception e)
    {
      e.printStackTrace();
      System.exit(1);
    }

    System.exit(error_code);
  }

  public static void usage()
  {
    System.out.println("Usage:");
    System.out.println("Import2xSecurity <domain name> <user> <password> [<exported domain file>]") ;
    System.out.println(" options") ;
    System.out.println(" arguments") ;
    System.out.println("  domain name            The name of the domain that is the target for import") ;
    System.out.println("  user name              A userid with administrator priveleges") ;
    System.out.println("  password               Password for the specified userid") ;
    System.out.println("  exported domain file   The file that was created when the 2.x security data");
    System.out.println("                         was exported.  If it is not specified it will use");
    System.out.println("                         <tibco home>/tra/1.0/AuthorizationDomain.exp");
    System.out.println("") ;
    System.out.println("Examples:") ;
    System.out.println("") ;
    System.out.println("  Import2xSecurity prodDomain C:/tibco/tra/1.0/AuthorizationDomain.exp admin adminpw");
    System.out.println("  Import2xSecurity prodDomain adminuser apw");
  }

  /**
   * Passes null credentials, which makes doWork skip the super-user check completely.
   */
  public static int doWork(String domainName, String exported_domain_file)
      throws Exception
  {
    return doWork(domainName, null, null, exported_domain_file);
  }

  public static int doWork(String domainName, String userid, String password,
      String exported_domain_file) throws Exception
  {

    String tibco_home = SystemEnvironment.getTRAHome();
    if (null == exported_domain_file) {
      // Drops the last path segment of the TRA home: "/a/tra/home" gives
      // "/a/tra/1.0/AuthorizationDomain.exp". A home with no slash, or only a leading one, is used
      // whole.
      int end_home = tibco_home.lastIndexOf('/');
      if (end_home > 0) tibco_home = tibco_home.substring(0,end_home);
      exported_domain_file = tibco_home+"/1.0/AuthorizationDomain.exp" ;
    }

    String domain_home = SystemEnvironment.getDomainHome();
    String exp_shortname;
    // Only forward slashes are searched for; "C:/x/AuthorizationDomain.exp" gives "<domain
    // home>/AuthorizationDomain.exp.upg".
    int slash = exported_domain_file.lastIndexOf('/');
    if (slash > 0)
      exp_shortname = exported_domain_file.substring(slash+1);
    else
      exp_shortname = exported_domain_file;
    String upgraded_domain_file = (domain_home+"/"+exp_shortname+".upg") ;

    // Set before the check and the upgrade, so code that reads this system property during those
    // steps sees the target domain.
    System.setProperty("TIBCO_DOMAIN_NAME", domainName);

    String DOM_TYPE = "AuthorizationDomain";

    try {
      if (null != userid) {
        if (!isSuperUser(userid, password)) {
          System.err.println("Only super users may import security information");
          return -1;
        }
      }
    }
    catch (AuthenticationException ae)
    {
      System.err.println("invalid password for user:  "+userid);
      return -1;
    }

    String handler = null;

    // The import is attempted only if the upgrade reports success; a failed upgrade returns -1
    // without importing.
    if (UpgradeDomain.upgradeDomain(DOM_TYPE, exported_domain_file, upgraded_domain_file, handler)) {
      System.out.println() ;
      ImportDomain.importFile(upgraded_domain_file, DOM_TYPE);
    }
    else {
      return -1;
    }

    return 0 ;
  }

  private static boolean isSuperUser(String userid, String password)
    throws AuthenticationException
    {
      PasswordCredential authcreds = new PasswordCredential(password.toCharArray());
      UserContext uc = new UserContext(userid, authcreds);
      // An unauthenticated user raises an exception that doWork turns into an error message and
      // -1.
      if (uc.isAuthenticated() == true)
      {
        //All the connections have been successfully completed we can now test the super user or not
        return AuthorizationDomain.instance().getSuperRole().isAuthorized(uc);
      }
      else
      {
        throw new AuthenticationException("Invalid password specified for user:  "+userid);
      }
    }

  static final String AUTH_DOM_NAME = "AuthorizationDomain" ;
}
