/*
 * Command-line tool that prints repository instance names, one per line, for the instance or
 * server given by -url. parseArgs turns the arguments into a URL; an empty string means '-url' had
 * no value. main then picks one query: all known instances for the empty URL, a directory lookup
 * for a localFile session, or a remote lookup either of the whole instance list or of one named
 * server. The factory Properties come from SessionValues and are adjusted before each RepoFactory
 * is built from them. Remote RV results are then filtered by discovery subject before printing.
 */
package com.tibco.infra.tools;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;

import java.io.File;
import java.util.Properties;
import java.util.Stack;

public class ListInstances {
  public static void main (String args[]) throws Exception {
    InstanceInfo [] instances = null;
    SessionValues sessionVals = null;
    boolean isLocal = false;
    boolean isNonRv = false; // true if using an non-RV transport
    // Default value for the repoFactory.rvEmbeddedTicket property, used when listing all instances
    // and for RV transports that do not set one.
    String embeddedTicket="EMBEDDED_TICKET_PLACEHOLDER";

    String url = parseArgs(args);
    if (url != null) {
      // An empty URL comes from a trailing '-url' with no value; sessionVals then stays null, so
      // no discovery-subject filtering is applied below.
      if (url.equals("")) {
         Properties p = new Properties();
        p.setProperty("repoFactory.rvEmbeddedTicket", embeddedTicket);
        instances = new RepoFactory(p).getKnownInstances();
      }
      else {  // Show instances of one server
        sessionVals = new SessionValues(url, false);
        Properties props = sessionVals.props;
        // For a local file session the instance directory is the configured localInstanceDir plus
        // the separator and the instance name, e.g. "/repo" and instance "a" give "/repo/a" on
        // Unix; isLocal later skips the subject filter.
        if (sessionVals.type.equals("localFile")) {
          props.setProperty("repoFactory.instanceFilter", "local");
          String fileNode = props.getProperty("repoFactory.localInstanceDir", "");
          props.setProperty("repoFactory.localInstanceDir",
              fileNode + File.separatorChar + sessionVals.instanceName);
          RepoFactory rf = new RepoFactory(props);
          instances = rf.getKnownInstances();
          isLocal = true;
        }
        else {  // Using a remote transport
          props.setProperty("repoFactory.instanceFilter", "remote");
          // The transport defaults to RV when the property is absent.
          String transport = props.getProperty("repoFactory.transport", "RV");
          if (transport.equals("RV")) {
            // If an embedded ticket isn't specified in the property list for repoFactory,
            // add in the default ticket string.

            if (props.getProperty("repoFactory.rvEmbeddedTicket") == null) {
              props.setProperty("repoFactory.rvEmbeddedTicket", embeddedTicket);
            }
          }
          else {
            isNonRv = true;  // the instance names can be displayed without any further filtering
            // With the discovery subject removed, requestPrefix is null later, so non-RV instances
            // are never filtered by subject.
            props.remove("repoFactory.discoverySubject");
          }
          RepoFactory rf = new RepoFactory(props);
          // With no server name the instance list comes straight from the factory, authenticated
          // only when both user name and password are present.
          if (sessionVals.serverName == null || sessionVals.serverName.equals("")) {
            if (sessionVals.userName != null && sessionVals.password != null) {
              instances = rf.getKnownInstances(sessionVals.userName, sessionVals.password);
            }
            else {
              instances = rf.getKnownInstances();
            }
          }
          else {
            ServerInfo svrInfo = null;
            try {
              if (sessionVals.userName != null && sessionVals.password != null) {
                // The returned server list is discarded; only the later getServerByName result is
                // used.
                rf.getKnownServers(sessionVals.userName, sessionVals.password);
              }
              else {
                rf.getKnownServers();
              }
              svrInfo = rf.getServerByName(sessionVals.serverName);
            }
            catch (RepoException re) {
            }
            // A RepoException while fetching servers is swallowed, leaving svrInfo null so nothing
            // is printed.
            if (null != svrInfo) {
              instances = svrInfo.getInstances();
            }
          }
        }
      }
    }

    if (null != instances) {
      String requestPrefix = null; // The discovery subject used to filter the instances
      if (null != sessionVals)
        requestPrefix = sessionVals.props.getProperty("repoFactory.discoverySubject");
      for (int ii=0;ii<instances.length;ii++) {
        // An instance is printed for local or non-RV sessions, when there is no discovery subject,
        // or when the subject equals its trimmed requestSubjectPrefix plus
        // ".instance_discovery.request"; e.g. prefix "abc" matches only
        // "abc.instance_discovery.request".
        if (isLocal || isNonRv || (null == requestPrefix) ||
          requestPrefix.equals(instances[ii].getTrimmedProperty("requestSubjectPrefix")+".instance_discovery.request"))
          System.out.println(instances[ii].getName());
      }
    }
    // Exit status is 0 whether or not any instance was found.
    System.exit(0);
  }

  /**
   * Returns the -url value, "" for a bare '-url', or null when nothing is pushed or no -url is
   * given.
   */
  private static String parseArgs(String args[]) {
    Stack theStack = new Stack();
    String url = null;

    // Pushing from the end leaves the first option on top, so pops read arguments in order; index
    // 0 is never pushed, so fewer than two arguments means usage is printed.
    for (int ii=args.length-1;ii>0;ii--) {
      theStack.push(args[ii]);
    }

    if (theStack.isEmpty()) {
      printUsage();
      return null;
    }

    while (!theStack.isEmpty()) {
      String option = (String) theStack.peek();

      // Parsing stops at the first token not starting with '-'; it and all later tokens are
      // ignored.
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
      else {
          // parseHelp exits on every path, so control never returns here from -help.
          if (option.equalsIgnoreCase("-help")) {
            parseHelp(theStack);
          }
        else {
          System.err.println("Unknown argument " + option);
          System.exit(-1);
        }
      }
    }
    return url;
  }

  /**
   * Prints general usage when no subject follows -help and URL help for "url", both exiting 0; any
   * other subject exits -1.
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
    System.out.println("RepoListInstances [options]");
    System.out.println(" options");
    System.out.println("  -url <url>      List Instances from the specified URL.");
    System.out.println("                  Type 'RepoListInstances  -help url' for");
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
