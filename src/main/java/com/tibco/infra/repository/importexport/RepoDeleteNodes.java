/*
 * Deletes repository nodes named on the command line, all or none. main parses the "-url" and
 * "-help" options, collects each remaining argument as a global name through getDeletedNames, then
 * connects to the URL and stores the client in a static field that every instance method reads.
 * nodesExist must succeed for every name before deleteNodes and commitChanges run, so one missing
 * name leaves the repository untouched. disconnect destroys the client on both the success and
 * error paths before the process exits.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.util.Stack;

public class RepoDeleteNodes {
	static RepoTraceType toolsPrintStackTrace = new RepoTraceType(
			"ToolsPrintStackTrace");

	static {
		RepoTrace.register(toolsPrintStackTrace);
	}

	private GlobalName[] nodeNames = null;

	/**
	 * Static, so it is shared by all instances; setClient and disconnect change it for every one
	 * of them.
	 */
	private static RepoClient client = null;

	public RepoDeleteNodes() {
		super();
	}

	/**
	 * Appends one name by copying the list into an array one longer. For example, after "/a" then
	 * "/b" the array is [/a, /b], in call order. Duplicates are kept.
	 */
	public  void getDeletedNames(String aname) throws RepoException {
		GlobalName[] names;
		GlobalName gname;

		if (!aname.startsWith("/"))
			new RepoException(	
					"globalname must start with a '/'.\ni.e. /tibco/public/class");
		gname = new GlobalName(aname);
		if (nodeNames == null)
			names = new GlobalName[1];
		else
			names = new GlobalName[nodeNames.length + 1];
		if (nodeNames == null) {
			names[0] = gname;
		} else {
			for (int i = 0; i < nodeNames.length; i++) {
				names[i] = nodeNames[i];
			}
			names[nodeNames.length] = gname;
		}
		nodeNames = null;
		nodeNames = names;
	}

	/**
	 * Fetches each name in turn. The first NodeNotFoundException is printed and ends the check
	 * with false, so later names are not looked up. Other RepoExceptions propagate to main.
	 */
	private boolean nodesExist() throws RepoException {
		int length;
		if (null == client)
			throw new RepoException("null repo client");
		if (null == nodeNames)
			throw new RepoException("null delete nodes");
		length = (nodeNames).length;
		for (int i = 0; i < length; i++)
			try {
				client.getNode(nodeNames[i], false, false, false, false);
			} catch (NodeNotFoundException nne) {
				System.err.println(nne.toString());
				return false;
			}
		return true;
	}

	/**
	 * Nodes already flagged as deleted are skipped, and a name that is not found is passed over
	 * silently, so the loop still reaches the remaining names. Deletions take effect in the
	 * repository only after commitChanges calls commit.
	 */
	private void deleteNodes() throws RepoException {
		RepoNode node = null;

		int length;
		if (null == client)
			throw new RepoException("null repo client");
		if (null == nodeNames)
			throw new RepoException("null delete nodes");
		length = nodeNames.length;
		for (int i = 0; i < length; i++) {
			try {
				node = client.getNode(nodeNames[i], false, false, false,false);
				if (null != node && !node.isDeleted()) {
					node.deleteNode();
				}
			} catch (NodeNotFoundException nne) {
			}
		}
	}

	private void setClient(RepoClient repoClient) {
		client = repoClient;
	}

	private void commitChanges() throws RepoException {
		if (null == client) {
			throw new RepoException("null repo client");
		}

		// commit changes
		client.commit();
	}

	/**
	 * Clears the static client even when it was already null, so calling this again from an error
	 * path does nothing more.
	 */
	private void disconnect() {
		if (null != client) {
			client.destroy();
		}
		client = null;
	}

	public static void main(String[] argv) {
		Stack args = new Stack();
		RepoDeleteNodes deleteNodes = new RepoDeleteNodes();

		String repoURL = null;

		String prop = System
				.getProperty("com.tibco.infra.tools.trace.typesEnabled");
		if ((prop != null) && (!prop.equals(""))) {
			RepoTrace.configure(System.getProperties());
		}
		toolsPrintStackTrace = new RepoTraceType("ToolsPrintStackTrace");
		RepoTrace.register(toolsPrintStackTrace);
		try {
			// Arguments are pushed last-first so that pops return them in command-line order.
			for (int i = argv.length - 1; i > 0; i--)
				args.push(argv[i]);

			if (args.isEmpty()) {
				printUsage();
				return;
			}

			String option;

			// Options are consumed only while the next argument begins with "-". The first other
			// argument ends option parsing, and every argument from there on is taken as a node
			// name, even one beginning with "-".
			while (!args.isEmpty()) {
				option = (String) args.peek();
				if (!option.startsWith("-"))
					break;

				args.pop();

				if (option.equalsIgnoreCase("-url")) {
					if (args.isEmpty()) {
						System.err
								.println("Expected repository URL after -url");
						System.exit(-1);
					}

					repoURL = (String) args.pop();
				} else if (option.equalsIgnoreCase("-help")) {
					parseHelp(args);
				} else {
					System.err.println("Unknown argument " + option);
					System.exit(-1);
				}
			}

			if (args.isEmpty()) {
				System.err
						.println("Expected the name of the file to be written.  Type 'RepoDelete' for help.");
				System.exit(-1);
			}

			while (args.size() > 0) {
				deleteNodes.getDeletedNames((String) args.pop());
			}

			if (repoURL == null) {
				System.err
						.println("Expected -url to specify repository, type 'RepoDelete' for help.");

				System.exit(-1);
			}

			// If nodesExist returns false, nothing is deleted or committed, yet the process still
			// reaches exit status 0.
			deleteNodes.setClient(RepoUtilities.connectURL(repoURL));
			if (deleteNodes.nodesExist()) {
				deleteNodes.deleteNodes();
				deleteNodes.commitChanges();
			}
			deleteNodes.disconnect();
			System.exit(0);
		} catch (RepoException re) {
			// On any exception the client is released before exiting with -1. The stack trace is
			// printed only when the ToolsPrintStackTrace trace type is on.
			deleteNodes.disconnect();
			System.err.print(re.getMessage());
			if (toolsPrintStackTrace.on) {
				toolsPrintStackTrace.trace(re);
			}
			System.exit(-1);
		} catch (Exception e) {
			deleteNodes.disconnect();
			System.err.print(e.getMessage());
			if (toolsPrintStackTrace.on) {
				toolsPrintStackTrace.trace(e);
			}
			System.exit(-1);
		}
	}

	/**
	 * With no topic it prints usage and exits 0. The topic "url" prints RepoExport's URL help and
	 * exits 0. Any other topic exits -1.
	 */
	static void parseHelp(Stack args) {
		if (args.isEmpty()) {
			printUsage();
			System.exit(0);
		}

		String topic = (String) args.pop();
		if (topic.equals("url")) {
			RepoExport.urlUsage();
			System.exit(0);
		}

		System.err.println("No additional help available for: " + topic);
		System.exit(-1);
	}

	private static void printUsage() {
		System.out
				.println("Usage:");

		System.out.println("RepoDelete -url <url> RootNode RootNode ...");

		System.out
				.println("  -url <url>          Deletes nodes from the specified URL.");
		System.out
				.println("                      Type 'RepoDelete -help url' for");
		System.out
				.println("                      information on the url format");
		System.out.println("                      (-url must be specified)");
	}

}
