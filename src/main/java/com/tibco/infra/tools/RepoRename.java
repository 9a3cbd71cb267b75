/*
 * Command-line tool that renames repository nodes, either one oldName/newName pair from the
 * arguments or many pairs read from a file. main registers the stack-trace trace type, then
 * parseArgs builds a RepoRename, fills its names or lists, resolves the optional -type into
 * typeNum and connects a RepoClient through connectURL. doRename maps each name through applyType,
 * which adds the type's path to names not starting with '/', renames each node it finds and
 * commits once at the end. destroy releases the client before the process exits.
 */
package com.tibco.infra.tools;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.SessionValues;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Stack;

public class RepoRename {
  public static void main (String args[]) {
    RepoRename ren = new RepoRename();

    // Tracing is configured from system properties only when
    // com.tibco.infra.tools.trace.typesEnabled is set and non-empty.
    String rvCmd = System.getProperty("com.tibco.infra.tools.trace.typesEnabled");
    if ((null != rvCmd) && !rvCmd.equals("")) {
      RepoTrace.configure(System.getProperties());
    }
    // The trace type is registered before parseArgs, whose error handlers read
    // toolsPrintStackTrace.on.
    toolsPrintStackTrace = new RepoTraceType("ToolsPrintStackTrace");
    RepoTrace.register(toolsPrintStackTrace);

    // parseArgs exits the process on any argument or connection error, so a returned object always
    // has a non-null client.
    ren = parseArgs(args);
    try {
      ren.doRename();
    } catch (RepoException re) {
      // A RepoException from doRename is printed, the client is still destroyed and the exit
      // status stays 0.
      System.out.println("Renamed failed:  " + re.getMessage());
    }
    ren.destroy();
    System.exit(0);
  }

  static void urlUsage() {
    SessionValues.urlUsage(true, false, false);
  }


  /**
   * Every path exits: usage or URL help exit 0, any other subject exits -1.
   */
  static void parseHelp(Stack theStack) {
    if (theStack.isEmpty()) {
      printUsage();
      System.exit(0);
    }
    String helpSubject = (String)theStack.pop();
    if (helpSubject.equals("url")) {
      urlUsage();
      System.exit(0);
    }
    System.err.println("No additional help available for: " + helpSubject);
    System.exit(-1);
  }

  /**
   * Always ends with System.exit(0), so no caller continues after printing usage.
   */
  private static void printUsage() {
    System.out.println("Usage:");
    System.out.println("RepoRename -url <url> [-type <type>] [-ignoreErr] <-file < file> | oldName newName> ");
    System.out.println("  -url <url>          Renames nodes from the specified URL.");
    System.out.println("                      Type 'RepoRename -help url' for");
    System.out.println("                      information on the url format");
    System.out.println("                      (-url must be specified)");
    System.out.println("");
    System.out.println("  -type <type>        Specifies the type of node to rename.  ");
    System.out.println("                      This provides a prefix for convenience.  If");
    System.out.println("                      not specified, must fully qualify the ");
    System.out.println("                      node names.  If specified, may use an");
    System.out.println("                      absolute path for one or both names.");
    System.out.println("                      Prefix will not be applied to names");
    System.out.println("                      beginning with a slash.");
    System.out.println("  Legal types are:");
    System.out.println("      gn              fully qualified global name");
    // Rows start at index 1 because "gn" is printed by hand above.
    for (int ii = 1; ii < types.length; ii++) {
      System.out.print("      " + types[ii][0]);
      // Pads names to 16 columns, e.g. "class" (5 chars) gets 11 spaces; names of 16 or more chars
      // get none.
      for (int jj = types[ii][0].length(); jj < 16; jj++) {
        System.out.print(' ');
      }
      System.out.println(types[ii][1]);
    }
    System.out.println("");
    System.out.println("-ignoreErr" + "\t\t\t" + "  If this flag is specified, then errors will be ignored ");
    System.out.println("\t\t\t\t\t  and processing will continue if multiple items were specified");
    System.out.println("\t\t\t\t\t  for rename.  If not specified, then processing will stop when");
    System.out.println("\t\t\t \t\t  the first error is encountered.This parameter is optional");
    System.out.println("");
    System.out.println("-file < file>          Specify a file with a list of name pairs.");
    System.out.println("                      There can be multiple nodes to rename, but");
    System.out.println("                      only one per line.  Format of the file is");
    System.out.println("                      a set of lines each consisting of");
    System.out.println("                      oldname = newname");
    System.out.println("");
    System.out.println("oldname               Node name for the node existing in the repository that is"); 
    System.out.println("                      to be renamed.  Either -file or <oldname newname> must be");
    System.out.println("                      specified, but not both");
    System.out.println("");
    System.out.println("newname               Target name.  After a sucessful rename the node will have");
    System.out.println("                      this name. ");
    System.out.println("");
    System.out.println("Examples:");
    System.out.println("  RepoRename -url tibcr@inst1 -type aeclass foo bar");
    System.out.println("  RepoRename -url tibcr@inst1 -type scalar ae/i4 ae/integer");
    System.out.println("  RepoRename -url tibcr@inst1 -type scalar ae/i4 com/i4");
    System.out.println("  RepoRename -url tibcr@inst1 -type scalar ae/myI4 /tibco/private/adapter/myAdapter/myScalars/I4");
    System.out.println("  RepoRename -url tibcr@inst1 /tibco/private/foo/T1 /tibco/private/ba/typeT1");
    System.out.println("  RepoRename -url c:/tibco/repos/foo.dat -file c:/temp/renList.txt");
    System.out.println("  RepoRename -url c:/tibco/repos/foo.dat -ignoreErr -file c:/temp/ren.txt");
    System.out.println("");
    System.exit(0);
  }

  /**
   * Each row holds a -type name and the path prefix applyType adds; row 0, "gn", has an empty
   * prefix and applyType leaves names unchanged for it.
   */
  static String [][] types = {
       {"gn",                    ""},  // prefix, desc
       {"association",           "/tibco/public/association/ae"},
       {"class",                 "/tibco/public/class"},
       {"aeclass",               "/tibco/public/class/ae"},
       {"scalar",                "/tibco/public/scalar"},
       {"aescalar",              "/tibco/public/scalar/ae"},
       {"sequence",              "/tibco/public/sequence"},
       {"aesequence",            "/tibco/public/sequence/ae"},
       {"union",                 "/tibco/public/union/ae"},
       {"channel",               "/tibco/public/channel"},
       {"endpoint",              "/tibco/public/endpoint"},
       {"session",               "/tibco/public/session"},
       {"adapter",               "/tibco/private/adapter"},
       {"mb",                    "/tibco/private/mb"}
     };


  /**
   * Stores the connection that doRename uses and destroy releases.
   */
  public void setClient(RepoClient client) {
    mClient = client;
  }

  /**
   * called when finished using so that connections can be freed.
   */
  public synchronized void destroy() {
    // The field is nulled after destroying, so a second call does nothing; parseArgs calls this on
    // errors before any client exists.
    if (null != mClient) {
      mClient.destroy();
    }
    mClient = null;
  }

  /**
   * Method to process the configuration information.
   *
   */
  protected void processConfigFile(String pathName) throws Exception {
    // Both lists are replaced on each call and stay index-aligned: entry i of srcList is renamed
    // to entry i of targetList.
    srcList = new ArrayList();
    targetList = new ArrayList();

    try {
      String tmpStr;
      FileReader fw = new FileReader(pathName);
      LineNumberReader lnr = new LineNumberReader(fw);
      try {
        while (true) {
          tmpStr = lnr.readLine();
          if (null == tmpStr) {
            break;
          }
          tmpStr = tmpStr.trim();
          // Blank lines and lines whose first non-space character is '#' are skipped.
          if ((0 == tmpStr.length()) ||
                (tmpStr.charAt(0) == '#')) {
            continue;    // comment
          }
          // The line splits at the first '=' with both sides trimmed, e.g. " a/b = c/d=e " gives
          // "a/b" and "c/d=e"; a line without '=' makes substring throw, which the outer catch
          // reports, keeping the pairs read before it.
          int equalsSign = tmpStr.indexOf('=');
          String srcStr = tmpStr.substring(0, equalsSign);
          srcStr = srcStr.trim();
          String targetStr = tmpStr.substring(equalsSign+1);
          targetStr = targetStr.trim();
          srcList.add(srcStr);
          targetList.add(targetStr);
        }
      }
      catch (IOException ioe) {
      }
      // An IOException while reading ends the loop silently, keeping the pairs read so far.
      lnr.close();
      fw.close();
    }
    catch (Exception ex) {
      // Problems are only printed and the method returns normally, so renaming proceeds with
      // whatever pairs were read.
      System.out.println("There was a problem parsing the file: " + ex.getMessage());
    }
  }


  /**
   * Returns a configured RepoRename or exits the process; options are read in any order until the
   * first token not starting with '-', which begins the oldName newName pair when -file is absent.
   */
  private static RepoRename parseArgs(String args[]) {
    RepoRename os = new RepoRename();
    Stack theStack = new Stack();
    String url = null;
    String type = null;
    String configFile = null;
    RepoClient client = null;

    try {
      // args[0] is never pushed; with one or no arguments the stack is empty and usage is printed.
      for (int ii=args.length-1;ii>0;ii--) {
        theStack.push(args[ii]);
      }

      if (theStack.isEmpty()) {
        printUsage();
        System.exit(0);
      }

      while (!theStack.isEmpty()) {
        String option = (String) theStack.peek();

        if (!option.startsWith("-")) {
          break;
        }

        theStack.pop();

        if (option.equalsIgnoreCase("-url")) {
          if (theStack.isEmpty()) {
            System.err.println("Expected repository URL after -url");
            System.exit(-1);
          }
          else {
            url = (String)theStack.pop();
          }
        }
        else if (option.equalsIgnoreCase("-type")) {
          if (theStack.isEmpty()) {
            System.err.println("Expected type after -type");
            System.exit(-1);
          }
          type = (String)theStack.pop();
        }
        else if (option.equalsIgnoreCase("-ignoreErr")) {
          os.ignoreErr = true;
        }
        else if (option.equalsIgnoreCase("-file")) {
          if (theStack.isEmpty()) {
            System.err.println("Expected file name after -file");
            System.exit(-1);
          }
          configFile = (String)theStack.pop();
        }
        else if (option.equalsIgnoreCase("-help")) {
          parseHelp(theStack);
        }
        else {
          System.err.println("Unknown argument " + option);
          System.exit(-1);
        }
      }

      // Without -file the next two tokens are the source and target names and any later tokens are
      // ignored; with -file, positional names are not read.
      if (null == configFile) {
        if (theStack.isEmpty()) {
          System.err.println("Expected the name of the node to be renamed.  Type 'RepoRename' for help.");
          System.exit(-1);
        }
        os.srcName = (String)theStack.pop();
        if (theStack.isEmpty()) {
          System.err.println("Expected the target name.  Type 'RepoRename' for help.");
          System.exit(-1);
        }
        os.targetName = (String)theStack.pop();
      }
      else {
        os.processConfigFile(configFile);
      }
      // The type is checked before connecting, so an unknown type fails without opening a
      // connection; its exception reaches the handlers below, which exit -1.
      if (null != type) {
        os.checkType(type);
      }

      if (url == null) {
        System.err.println("Expected -url to specify repository, type 'RepoRename' for help.");
        System.exit(-1);
      }

      // connectURL exits instead of returning null, so the client set here is non-null.
      client = connectURL(url);
      os.setClient(client);
    }
    catch (RepoException e) {
      // Both handlers release any client, print the message without a trailing newline, add a
      // stack trace only when the trace type is on, and exit -1.
      os.destroy();
      System.err.print(e.getMessage());
      if (toolsPrintStackTrace.on) {
        toolsPrintStackTrace.trace(e);
      }
      System.exit(-1);
    }
    catch (Exception e) {
      os.destroy();
      System.err.print(e.getMessage());
      if (toolsPrintStackTrace.on) {
        toolsPrintStackTrace.trace(e);
      }
      System.exit(-1);
    }
    return os;
  }

  /**
   * called to verify type specification
   */
  protected void checkType(String type) throws NotAllowedException{
    // A null or empty type leaves typeNum at -1, which applyType treats like "gn".
    if ((null == type) || (0 == type.length())) {
      return;
    }
    // Matching is exact and case-sensitive, e.g. "aeclass" sets typeNum 3 while "AEClass" is
    // rejected.
    for (int ii=0;ii<types.length;ii++) {
      if (type.equals(types[ii][0])) {
        typeNum = ii;
        break;
      }
    }
    // typeNum starts at -1, so a value of -1 here means no row matched.
    if (-1 == typeNum) {
      throw new NotAllowedException("Invalid type specified:  " + type);
    }
  }

  /**
   * applies the type prefix to name if requested, and the name does not start with a '/'
   */
  protected String applyType(String name) {
    // Names starting with '/' are absolute, e.g. with -type aeclass "foo" becomes
    // "/tibco/public/class/ae/foo" while "/x/y" stays "/x/y"; an empty name makes charAt throw
    // when typeNum is above 0.
    if ((typeNum <= 0) || (name.charAt(0) == '/')) {
      return name;
    }
    return types[typeNum][1] + "/" + name;
  }
  /**
   * performs the renaming operation.
   */
  protected void doRename() throws RepoException {
    // A set srcName means single-pair mode; otherwise the lists filled by processConfigFile are
    // used.
    if (null != srcName) {
      RepoNode curNode = mClient.getNode(applyType(srcName));
      // A null node is skipped silently in single mode; any RepoException propagates to main.
      if (null != curNode) {
        curNode.renameNode(new GlobalName(applyType(targetName)));
      }
    }
    else { // Rename based on the config file
      for (int ii=0;ii<srcList.size();ii++) {
        String name = applyType((String)srcList.get(ii));
        try {
          RepoNode curNode = mClient.getNode(name);
          if (null != curNode) {
            String newName = applyType((String)targetList.get(ii));
            System.out.println("Renaming node: \"" + name + "\" => \"" + newName + "\"");
            curNode.renameNode(new GlobalName(newName));
          }
        }
        catch (NodeNotFoundException ne) {
          // Missing nodes only produce a warning and the loop continues, with or without
          // -ignoreErr.
          System.out.println("Warning:  " + ne.getMessage());
        }
        catch (RepoException e) {
          // Without -ignoreErr the first failure stops the loop and skips the commit; with it the
          // error is printed and the next pair is tried.
          if (!ignoreErr) {
            throw e;
          }
          System.out.println("Error:  " + e.toString());
        }
      }
    }
    // All renames are committed together once, after the single rename or the whole list.
    mClient.commit();
  }

  /**
   * connects to a repository using the specified url.
   */
  static RepoClient connectURL(String url) {
    SessionValues sessionVal = null;

    try {
      // SessionValues is used here only to inspect the ticket property, user name and password;
      // the client is created from the URL string itself.
      sessionVal = new SessionValues(url, true);
    }
    catch (RepoException e) {
      System.err.println("Error connecting to repository: " + e);
      System.exit(-1);
      return null;
    }

    // for RV clients: if no embedded ticket is provided, use default Repository utility ticket and name
    String embeddedTicket = "EMBEDDED_TICKET_PLACEHOLDER";

    // Missing pieces are appended to the URL string in order, e.g. a URL with neither gains
    // ":embeddedTicket=" plus the default, then ":userName=RepoUtility".
    if (sessionVal.props.getProperty("repoFactory.rvEmbeddedTicket") == null) {
      url += ":embeddedTicket=" + embeddedTicket;
    }

    if (sessionVal.userName == null || sessionVal.userName.length() == 0) {
      url += ":userName=RepoUtility";
    }

    RepoClient client = null;
    try {
      // A null password selects newClient(url, true); any other password, even an empty one, uses
      // newClient(url).
      if (sessionVal.password == null) {
        // connect without security enabled
        client = RepoFactory.newClient(url, true);
      }
      else {
        client = RepoFactory.newClient(url);
      }
    }
    catch (RepoException e) {
      System.err.println("Error connecting to repository: " + e);
      System.exit(-1);
      return null;
    }

    // If the client is null assume the Url is wrong.
    if (null == client) {
      // Strip the embedded ticket from the url before displaying it
      int idx = url.lastIndexOf(":", url.indexOf("embeddedTicket"));
      // idx is the ':' just before "embeddedTicket"; text up to it is kept and anything from the
      // next ':' on is re-appended, e.g. "u:embeddedTicket=T:userName=R" is shown as
      // "u:userName=R".
      String urlStr = url.substring(0, idx);
      idx = url.indexOf(":", idx+1);
      if (idx > 0) {
        urlStr += url.substring(idx);
      }
      urlStr = urlStr.trim();
      System.err.println("\nCould not find a TIBCO/Repository instance using the specified URL string:\n"+urlStr);
      System.err.println("\nPlease make sure that you have spelled everything correctly");
      // Hints at a typo when the shown URL ends in a character that is neither letter nor digit.
      char myChar = urlStr.charAt(urlStr.length()-1);
      if (Character.isLetterOrDigit(myChar) == false) {
        System.err.println("The ending '"+myChar+"' may be a mistake.");
      }
      System.exit(-1);
      // This return is never reached after System.exit; it satisfies Java's rule that the method
      // must return a value.
      return null;
    }
    return client;
  }



  /**
   * Connection for all lookups, renames and the commit; null after destroy.
   */
  RepoClient mClient;
  String srcName;     // The node name to rename, either full or partial
  String targetName;   // The new name for the node

  /**
   * -1 means no valid -type was given, 0 is "gn", and higher values select a prefix row in types.
   */
  int typeNum = -1;  // index into types for the specified type of the name
  boolean ignoreErr = false;  // ignore errors if multiple items were specified
  ArrayList srcList; // A list of names to rename
  ArrayList targetList; // A list of target names
  /**
   * Static so the static error handlers in parseArgs can test it; main registers it before
   * parsing.
   */
  static RepoTraceType toolsPrintStackTrace;
}
