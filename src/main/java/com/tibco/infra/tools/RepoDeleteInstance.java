/*
 * Command-line tool that removes a repository instance named by a URL. parseArgs collects -url and
 * appends a default embeddedTicket to tibcr URLs that lack one. main hands the URL to doWork, or
 * prints usage and exits -1 when no URL results. doWork looks the instance up by the name and type
 * SessionValues parses from the URL, authenticates against the instance's server when that server
 * has security enabled, then asks the factory to delete it. printErrors chooses between reporting
 * failures on the console and throwing them to the caller.
 */
package com.tibco.infra.tools;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;

import java.util.Stack;

/**
 * This class is a tool for deleting/unregistering instances using repository utility tool.
 */
public class RepoDeleteInstance {
  /**
   * A null URL results from no arguments, an unknown option or no -url at all; a bare '-url'
   * yields "" and is still passed to doWork.
   */
  public static void main(String args[]) throws Exception {
    String url = parseArgs(args);

    if (url != null) {
      doWork(url, true);
      System.exit(0);
    } else {
      printUsage();
      System.exit(-1);
    }
  }

  /**
  * This method will delete the instance specifed by the url.
  * @param url: url string.
  * @param printErrors: whether to print errors.
  */
  public static void doWork(String url, boolean printErrors) throws Exception {
    // ensure that the instance exists.
    SessionValues sessionVal = new SessionValues(url, false);
    RepoFactory factory = new RepoFactory(sessionVal.props);
     try {
       // Lookup uses the instance name and session type parsed from the URL; a null result means
       // the instance does not exist.
       InstanceInfo dstInfo = factory.getInstanceByName(sessionVal.instanceName,
                                           sessionVal.type);

       if (null == dstInfo) {
         // Callers passing printErrors false get a silent return instead of an error message and
         // process exit.
         if (!printErrors) {
           return;
         }
        // If an embedded ticket is specified remove it so that the
        // instance name is displayed correctly
        int idx = url.indexOf(":embeddedTicket");
        String urlStr = null;
        // Everything from ':embeddedTicket' to the end is cut, e.g. "x:embeddedTicket=T" prints as
        // "x"; when the text is absent idx is -1 and the URL is shown whole.
        if (idx > 0) {
          urlStr = url.substring(0, idx);
        } else {
          urlStr = url;
        }
         System.err.println("Instance does not exist: " + urlStr);
         System.exit(-1);
        }

      String srcServerName = dstInfo.getTrimmedProperty("serverName");
      ServerInfo srcSi = null;
        // Authentication is attempted only when the instance names a server, that server is found
        // and its isSecurityEnabled property is "true" in any letter case; otherwise srcSi may
        // stay null and is passed as is to deleteInstance.
        if (null != srcServerName) { // authentication needed
          srcSi = factory.getServerByName(srcServerName);
         if ((null != srcSi) && ("true".equalsIgnoreCase(srcSi.getProperty("isSecurityEnabled")))){
            try {
              factory.authentication(srcSi, sessionVal.userName, sessionVal.password);
            }
            catch (RepoSecurityException re) {
              // When printing errors, a failed authentication is reported and the delete is still
              // attempted.
              if (printErrors) {
                System.out.println("failed to authenticate: "+re);
              }
              else {
                throw re;
              }
            }
         }
        }

        //to delete the instance from the server
        try {
          factory.deleteInstance(srcSi, dstInfo);
        }
        catch (RepoException e) {
          // Delete failures are printed when printErrors is set and rethrown otherwise.
          if (printErrors) {
            System.out.println("An exception is thrown when trying to delete the instance \n" + e.toString());
          }
          else {
            throw e;
          }
        }
     }
    finally {
      if (null != factory) {
        // The factory is destroyed both on normal return and when an exception leaves the try
        // block.
        factory.destroy();
      }
    }
  }

  private static String parseArgs(String args[]) {
    String embeddedTicket="EMBEDDED_TICKET_PLACEHOLDER";
    Stack theStack = new Stack();
    String url = null;

    int startIdx = 0;
    // A first token starting with "RepoDeleteInstance" is treated as the program name and skipped;
    // otherwise parsing starts at args[0].
    if (args.length > 0 && args[0].startsWith("RepoDeleteInstance")) {
      startIdx = 1;
    }

    for (int ii=args.length-1;ii>=startIdx;ii--) {
      theStack.push(args[ii]);
    }

    if (theStack.isEmpty()) {
      return null;
    }

    while (!theStack.isEmpty()) {
      String option = (String) theStack.peek();

      if (!option.startsWith("-")) {
        break;
      }

      theStack.pop();

      if (option.equalsIgnoreCase("-url")) {
        if (theStack.isEmpty()) {
          url = "";
        }
        else {
          url = (String)theStack.pop();
        }
      }
      else if (option.equalsIgnoreCase("-help")) {
        parseHelp(theStack);
      }
      else {
        System.err.println("Unknown argument " + option + "\n");
        // Unlike -help, an unknown option returns null instead of exiting, so main prints usage
        // and exits -1.
        return null;
      }
    }
    // If the url is a tibcr url and it does not specify an embeddedTicket then
    // add the default one.
    if ((null != url) && url.startsWith("tibcr")) {
      // Only tibcr URLs with no "embeddedTicket" text are extended, e.g. "tibcr@inst1" gains
      // ":embeddedTicket=" followed by the default value.
      if (url.indexOf("embeddedTicket") < 0) {
        url += ":embeddedTicket=" + embeddedTicket;
      }
    }
    return url;
  }

  /**
   * Every path ends the process: usage or URL help exit 0, any other subject exits -1.
   */
  static void parseHelp(Stack theStack) {
    if (theStack.isEmpty()) {
      printUsage();
      System.exit(0);
    }
    String helpSubject = (String)theStack.pop();
    if (helpSubject.equals("url")) {
      printUrlUsage();
      System.exit(0);
    }
    System.err.println("No additional help available for: " + helpSubject);
    System.exit(-1);
  }

  private static void printUsage() {
    System.out.println("Usage:");
    System.out.println("RepoDeleteInstances [options]");
    System.out.println(" options");
    System.out.println("  -url <url>      Delete Instance from the specified URL.");
    System.out.println("                  Type 'RepoDeleteInstances  -help url' for");
    System.out.println("                  information on the url format");
    System.out.println("");
    System.out.println("                  (-url must be specified)");
    System.out.println("");
    System.out.println("  -help [url]     Display list of supported arguments.");
    System.out.println("");
  }

  private static void printUrlUsage() {
    SessionValues.urlUsage(true, true, false);
  }
}
