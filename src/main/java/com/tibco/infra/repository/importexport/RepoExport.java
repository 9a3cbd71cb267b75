package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.SessionValues;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

/**
 * Repository Exporter Utility
 * 
 */
public class RepoExport {
	static RepoTraceType toolsPrintStackTrace = new RepoTraceType(
			"ToolsPrintStackTrace");

	static {
		RepoTrace.register(toolsPrintStackTrace);
	}

	/**
	 * This field is static, so every RepoExport instance shares one client. The exportHelper
	 * methods test this field right after setClient for that reason.
	 */
	private static RepoClient client = null;

	private RepoNode[] roots = null;

	private boolean chaseLink = true;

	private GlobalName[] excludeDirs = null;

	/**
	 * This flag is static, so setting it affects every exporter in the JVM.
	 */
	private static boolean fullname = false;

	private boolean substitute = false;

	private HashMap substitutePairs = null;

	private Exporter exporter = null;
	
	/**
	 * <h3>Description</h3>
	 * <p>
	 * Static method to export the whole repository (starting at "/") via the
	 * given RepoClient to generic XML or AE 3.0 archive format, following
	 * link references and without substitution.
	 * 
	 * <h3>Params</h3>
	 * <ul>
	 * <li><code>RepoClient client</code>
	 * <ul>
	 * <li>an embedded or remote RepoClient</li>
	 * </ul>
	 * <p>
	 * <li><code>OutputStream out</code>
	 * <ul>
	 * <li>target output stream</li>
	 * </ul>
	 * <p>
	 * <li><code>String format</code>
	 * <ul>
	 * <li>"generic"</li>
	 * <li>"AEXML"</li>
	 * </ul>
	 * </ul>
	 * 
	 * @see #exportHelper(RepoClient, OutputStream, String, String[], String[],
	 *      String[][], boolean, boolean, boolean) exportHelper
	 * @see com.tibco.infra.repository.importexport.ExportFailureException ExportFailureException
	 */
	public static void exportHelper(RepoClient client, OutputStream out,
			String format) throws RepoException, IOException,
			ExportFailureException {
		String[] roots = new String[] { "/" };

		exportHelper(client, out, format, roots, null, (String[][]) null, true,
				false,  false);
	}

	/**
	 * <h3>Description</h3>
	 * <p>
	 * Static method to export the repository via given RepoClient to generic
	 * XML or AE 3.0 archive format.
	 * 
	 * <h3>Params</h3>
	 * <ul>
	 * <li><code>RepoClient client</code>
	 * <ul>
	 * <li>an embedded or remote RepoClient</li>
	 * </ul>
	 * <p>
	 * <li><code>OutputStream out</code>
	 * <ul>
	 * <li>target output stream</li>
	 * </ul>
	 * <p>
	 * <li><code>String format</code>
	 * <ul>
	 * <li>"generic"</li>
	 * <li>"AEXML"</li>
	 * </ul>
	 * <p>
	 * <li><code>String[] roots</code>
	 * <ul>
	 * <li>null; default to "/"</li>
	 * <li>each root specified in absolute string form, e.g, "/tibco"</li>
	 * </ul>
	 * <p>
	 * <li><code>String[] excludes</code>
	 * <ul>
	 * <li>null; exclude nothing</li>
	 * <li>each exclude specified in absolute string form, e.g, "/tibco"</li>
	 * </ul>
	 * <p>
	 * <li><code>String[][] substitutionParams</code>
	 * <ul>
	 * <li>null; no client variables are set</li>
	 * <li>each entry specified in [var-name, value] form</li>
	 * </ul>
	 * <p>
	 * <li><code>boolean followLinks</code>
	 * <ul>
	 * <li>true; follow link references</li>
	 * <li>false; do not follow link refs</li>
	 * </ul>
	 * <p>
	 * <li><code>boolean substitute</code>
	 * <ul>
	 * <li>true; values are substituted before being written</li>
	 * <li>false; left untouched</li>
	 * </ul>
	 * <p>
	 * <li>bypassInvalidRoot
	 * <ul>
	 * <li>true; warn on permission & non-existing root exception</li>
	 * <li>false; throws permission & non-existing root exception</li>
	 * </ul>
	 * </ul>
	 * 
	 * @see #exportHelper(RepoClient, OutputStream, String, String[], String[][],
	 *      boolean, ExportOptions) exportHelper
	 * @see com.tibco.infra.repository.importexport.ExportFailureException ExportFailureException
	 */
	public static void exportHelper(RepoClient clientp, OutputStream out,
			String format, // generic or AEXML
			String[] rootP, // default to "/"
			String[] excludeP, // DO NOT EXCLUDE ANYTHING BY DEFAULT
			String[][] substituteParams, // do not substitute
			boolean followLink, // true default
			boolean doSubstitute, // do not substitute

			boolean bypassInvalidRoot // bypass any invalid roots
	) throws RepoException, IOException, ExportFailureException {
		// minimal validation
		if (null == format)
			throw new ExportFailureException(ExportFailureException.XML_TYPE,
					"format must be generic or AEXML format");

		// Only "generic" and "AEXML" produce output. Any other non-null format returns without
		// writing anything and without raising an error.
		RepoExport exporter = new RepoExport();

		// set client
		exporter.setClient(clientp);
		// If the given client is null, the method returns without writing anything.
		if (null == client)
			return;

		// set roots
		if (rootP == null) {
			exporter.setRoots(new String[] { "/" });
		} else {
			exporter.setRoots(rootP, bypassInvalidRoot);
		}

		// others
		exporter.setChaseLink(followLink);

		exporter.setSubstitute(doSubstitute);

		// exclude
		if (excludeP != null) {
			for (int i = 0; i < excludeP.length; i++) {
				exporter.excludeDir(excludeP[i]);
			}
		}

		// clientvars/parameters
		if (substituteParams != null) {
			for (int i = 0; i < substituteParams.length; i++) {
				// Each row must hold at least two elements, the variable name at index 0 and the
				// value at index 1. A shorter row throws ArrayIndexOutOfBoundsException.
				client.setClientVar(substituteParams[i][0],
						substituteParams[i][1]);
			}
		}

		// The string is interned so that == against the literals below compares the text. The
		// match is case-sensitive, unlike the command-line check.
		format = format.intern();
		if (format == "generic") {

			exporter.exportToGenericFormat(out, null);

		} else if (format == "AEXML") {

			exporter.exportToAE3XMLFormat(out, null);
		}
	}

	/**
	 * <h3>Description</h3>
	 * <p>
	 * Static method to export the repository via given RepoClient to generic
	 * XML or AE 3.0 archive format.
	 * 
	 * <h3>Params</h3>
	 * <ul>
	 * <li><code>RepoClient client</code>
	 * <ul>
	 * <li>an embedded or remote RepoClient</li>
	 * </ul>
	 * <p>
	 * <li><code>OutputStream out</code>
	 * <ul>
	 * <li>target output stream</li>
	 * </ul>
	 * <p>
	 * <li><code>String format</code>
	 * <ul>
	 * <li>"generic"</li>
	 * <li>"AEXML"</li>
	 * </ul>
	 * <p>
	 * <li><code>String[] roots</code>
	 * <ul>
	 * <li>null; default to "/"</li>
	 * <li>each root specified in absolute string form, e.g, "/tibco"</li>
	 * </ul>
	 * <p>
	 * <li><code>String[][] substitutionParams</code>
	 * <ul>
	 * <li>null; no client variables are set</li>
	 * <li>each entry specified in [var-name, value] form</li>
	 * </ul>
	 * <p>
	 * <li>bypassInvalidRoot
	 * <ul>
	 * <li>true; warn on permission & non-existing root exception</li>
	 * <li>false; throws permission & non-existing root exception</li>
	 * </ul>
	 * <p>
	 * <li><code>ExportOptions options</code>
	 * <ul>
	 * <li>null; default options apply</li>
	 * <li>ExportOptions; finely tuned</li>
	 * </ul>
	 * </ul>
	 * 
	 * @see com.tibco.infra.repository.importexport.ExportOptions ExportOptions
	 * @see com.tibco.infra.repository.importexport.ExportFailureException ExportFailureException
	 */
	public static void exportHelper(RepoClient clientp, OutputStream out,
			String format, // generic or AEXML
			String[] rootP, // default to "/"
			String[][] substituteParams, // do not substitute

			boolean bypassInvalidRoot, // bypass any invalid roots
			ExportOptions options) throws RepoException, IOException,
			ExportFailureException {
		// minimal validation
		if (null == format)
			throw new ExportFailureException(ExportFailureException.XML_TYPE,
					"format must be generic or AEXML format");

		// Unlike the overload above, excludes, link-following and substitute are not set here. Any
		// such behaviour must come from the ExportOptions.
		RepoExport exporter = new RepoExport();

		// set client
		exporter.setClient(clientp);
		if (null == client)
			return;

		// set roots
		if (rootP == null) {
			exporter.setRoots(new String[] { "/" });
		} else {
			exporter.setRoots(rootP, bypassInvalidRoot);
		}

		// clientvars/parameters
		if (substituteParams != null) {
			for (int i = 0; i < substituteParams.length; i++) {
				client.setClientVar(substituteParams[i][0],
						substituteParams[i][1]);
			}
		}

		format = format.intern();
		if (format == "generic") {

			exporter.exportToGenericFormat(out, options);

		} else if (format == "AEXML") {

			exporter.exportToAE3XMLFormat(out, options);
		}
	}

	/**
	 * Invalid roots are not bypassed here: a missing or unreadable root throws.
	 */
	public RepoNode[] setRoots(String[] rootstr) throws RepoException {
		return setRoots(rootstr, false);
	}

	/**
	 * add new roots to be output.
	 * 
	 * @param rootstr
	 *            String[]
	 * @param bypassInvalidRoot
	 *            if true bypass invalid root, else throws RepoException
	 * @return RepoNode[] of the roots added
	 * @throws RepoException
	 */
	public RepoNode[] setRoots(String[] rootstr, boolean bypassInvalidRoot)

			throws RepoException {
		// Returns null when no client is set. main treats a null result as a fatal error.
		if (client == null)
			return null;

		// The set removes duplicate roots. Afterwards, any root that has another root as an
		// ancestor is dropped, so each subtree is exported once. For example, with "/tibco" and
		// "/tibco/private", only "/tibco" is kept.
		HashSet theRoots = new HashSet();
		for (int i = 0; i < rootstr.length; i++) {
			try {
				theRoots.add(client.getNode(new GlobalName(rootstr[i]), true,
						true, false, false));
			} catch (NodeNotFoundException nnf) {
				// Only missing and unreadable roots can be bypassed. If every root is bypassed, an
				// empty array is returned, not null.
				if (bypassInvalidRoot)
					System.err.println("Warning: " + nnf.toString());
				else
					throw nnf;
			} catch (RepoSecurityException secex) {
				if (bypassInvalidRoot)
					System.err.println("Warning: " + secex.toString());
				else
					throw secex;
			}
		}
		// Drop roots that have an ancestor which is itself a root.
		Iterator rootsIter = theRoots.iterator();
		while (rootsIter.hasNext()) {
			RepoNode aRoot = (RepoNode) rootsIter.next();
			RepoNode parent = aRoot.getParent();
			while (parent != null) {
				if (theRoots.contains(parent)) {
					rootsIter.remove();
					break;
				} else {
					parent = parent.getParent();
				}
			}
		}
		roots = new RepoNode[theRoots.size()];
		theRoots.toArray(roots);
		return roots;
	}

	public RepoNode[] getRoots() {
		return roots;
	}

	public void setChaseLink(boolean state) {
		chaseLink = state;
	}

	public boolean getChaseLink() {
		return chaseLink;
	}

	/**
	 * Appends one exclude path by copying it into an array one element longer.
	 */
	public void excludeDir(String aname) throws RepoException {
		GlobalName[] names;
		GlobalName gname;

		if (!aname.startsWith("/"))
			throw new RepoException(	
					"-exclude got "
							+ aname
							+ ", format is -exclude <globalname>,\nwhere globalname must start with a '/'.\ni.e. -exclude /tibco/public/class");
		gname = new GlobalName(aname);
		if (excludeDirs == null)
			names = new GlobalName[1];
		else
			names = new GlobalName[excludeDirs.length + 1];
		if (excludeDirs == null) {
			names[0] = gname;
		} else {
			for (int i = 0; i < excludeDirs.length; i++) {
				names[i] = excludeDirs[i];
			}
			names[excludeDirs.length] = gname;
		}
		excludeDirs = null;
		excludeDirs = names;
	}

	public GlobalName[] getExcludeDirs() {
		return excludeDirs;
	}

	public void setSubstitute(boolean state) {
		substitute = state;
	}

	public boolean getSubstitute() {
		return substitute;
	}

	public void setSubstitutePairs(HashMap pairs) {
		substitutePairs = pairs;
	}

	public HashMap getSubstitutePairs() {
		return substitutePairs;
	}

	/**
	 * Pushes the substitute name=value pairs onto the client as client variables. It needs a
	 * client to be set first whenever pairs are present.
	 */
	public void setClientVars() throws RepoException {
		if (substitutePairs != null) {
			String[] names = new String[substitutePairs.size()];
			substitutePairs.keySet().toArray(names);
			for (int i = 0; i < names.length; i++)
				client.setClientVar(names[i], (String) substitutePairs
						.get(names[i]));
		}
	}

	/**
	 * Builds the exporter that the AE3 writers use. When excludes are present, a reference chaser
	 * both skips the excluded paths and replaces the chaseLink flag.
	 */
	public void export() throws RepoException {
		if (excludeDirs == null)
			exporter = ImportExport.export(client, roots, chaseLink, substitute);
		else {
			ImportExport.ExcludeReferenceChaser erc = new ImportExport.ExcludeReferenceChaser(
					excludeDirs, substitute);
			exporter = ImportExport.export(client, roots, erc, substitute);
		}
	}

	public void exportToGenericFormat(File file) throws RepoException,
			IOException {
		FileOutputStream out = new FileOutputStream(file);
		if (excludeDirs == null)
			ImportExport.exportNodes(client, roots, chaseLink, out, substitute);
		else {
			ImportExport.ExcludeReferenceChaser erc = new ImportExport.ExcludeReferenceChaser(
					excludeDirs, substitute);
			ImportExport.exportNodes(client, roots, erc, out, substitute);
		}
	}

	/**
	 * The exporter is built only on the first call, so roots or options changed after that are not
	 * used on later calls through this path.
	 */
	public void exportToAE3XMLFormat(File file) throws RepoException,
			IOException, ExportFailureException {
		if (exporter == null) {
			export();
		}

		// The UTF-8 writer is never flushed or closed here. Whether buffered output reaches the
		// file depends on exportToAE3XMLFormat.
		FileOutputStream out = new FileOutputStream(file);

		BufferedWriter bufferedWriter = new BufferedWriter(
				new OutputStreamWriter(out, "UTF-8"));

		exporter.exportToAE3XMLFormat(bufferedWriter);
	}

	public void exportToGenericFormat(OutputStream out, ExportOptions options)
			throws RepoException, IOException {
		if (options == null) {
			if (excludeDirs == null)
				ImportExport.exportNodes(client, roots, chaseLink, out,
						substitute);
			else {
				ImportExport.ExcludeReferenceChaser erc = new ImportExport.ExcludeReferenceChaser(
						excludeDirs, substitute);
				ImportExport.exportNodes(client, roots, erc, out, substitute);
			}
		} else {
			ImportExport.exportNodes(client, roots, options, out, substitute);
		}
	}

	/**
	 * Unlike the File overload, the exporter is rebuilt on every call from the current roots and
	 * options.
	 */
	public void exportToAE3XMLFormat(OutputStream out, ExportOptions options)
			throws RepoException, IOException, ExportFailureException {
		if (options == null) {
			if (excludeDirs == null) {
				exporter = ImportExport.export(client, roots, chaseLink,
						substitute);
			} else {
				ImportExport.ExcludeReferenceChaser erc = new ImportExport.ExcludeReferenceChaser(
						excludeDirs, substitute);
				exporter = ImportExport.export(client, roots, erc, substitute);
			}
		} else {
			exporter = ImportExport.export(client, roots, options, substitute);
		}

		try {
			BufferedWriter bufferedWriter = new BufferedWriter(
					new OutputStreamWriter(out, "UTF-8"));
			exporter.exportToAE3XMLFormat(bufferedWriter);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on the Java platform, so this branch is only a conversion
			// to the declared exception type.
			throw new ExportFailureException(ExportFailureException.UNSUPPORTED_ENCODING, e.getMessage());
		}

	}

	public void exportToAE3XMLFormat(BufferedWriter out) throws RepoException,
			IOException, ExportFailureException {
		if (exporter == null) {
			export();
		}

		exporter.exportToAE3XMLFormat(out);
	}

	public void setClient(RepoClient clientp) {
		client = clientp;
	}

	public void destroyClient() {
		if (client != null) {
			client.destroy();
		}
	}

	/**
	 * Consumes name=value arguments from the top of the stack, stopping at the first argument that
	 * has no '='. The text is split at the first '=': "A=b=c" gives name "A" and value "b=c". A
	 * repeated name keeps the last value. Returns null when no pair follows.
	 */
	private static HashMap parseSubstitutePairs(Stack args) {
		HashMap results = null;
		String name = null;
		String value = null;
		String nVpair = null;
		int equalIndex = -1;
		// collect the following name=value arguments
		while (!args.empty() && (args.peek() != null)
				&& (((String) args.peek()).indexOf("=") >= 0)) {
			nVpair = (String) args.pop();
			equalIndex = nVpair.indexOf("=");
			name = nVpair.substring(0, equalIndex);
			value = nVpair.substring(equalIndex + 1, nVpair.length());
			if (results == null)
				results = new HashMap();
			results.put(name, value);
		}

		return results;
	}

	public static void setFullname(boolean useFullname) {

		fullname = useFullname;

	}

	public static boolean getFullname() {
		return fullname;
	}

	/**
	 * main method to export the repository to generic XML or AE 3.0 archive
	 * format.
	 * 
	 * <h3>Usage</h3>
	 * 
	 * <pre>
	 *  RepoExport -url &lt;url&gt; [options] &lt;file&gt; [RootNode] [RootNode]
	 * 
	 * options:
	 *      -nochase                       The contents of referenced nodes will not
	 *                                     be exported.  By default, they will be.
	 *      -exclude &lt;obj&gt;                 Do not export anything at or below the specified
	 *                                     directory or object.  Use multiple -exclude arguments
	 *                                     to exclude multiple directories/objects
	 *      -substitute [name=value ...]   Export global substitute variables
	 *                                     name=value pairs can be zero to many
	 *      -format &lt;format&gt;               Output file format.
	 *                                     Valid file formats are generic and AEXML.
	 *                                     If not specified, default to generic.
	 *      -fullname                      Global names are not shortened in AEXML format.
	 *      -timeout &lt;secs&gt;                Operation timeout.
	 *      -bypassInvalidRoot             If a root does not exist or cannot be read,
	 *                                     a warning is printed and the export continues.
	 *      -help [url]                    Prints usage.
	 * </pre>
	 * 
	 * @see #exportHelper(RepoClient, OutputStream, String, String[],String[][],
	 *      boolean, ExportOptions) exportHelper
	 * @see com.tibco.infra.repository.importexport.ExportOptions ExportOptions
	 * @see com.tibco.infra.repository.importexport.ExportFailureException ExportFailureException
	 */
	public static void main(String[] argv) {
		Stack args = new Stack();
		String option;

		String prop = System
				.getProperty("com.tibco.infra.tools.trace.typesEnabled");
		// ImportExportAPI is always added to the enabled trace types before RepoTrace is
		// configured.
		if (prop == null) {
			System.setProperty("com.tibco.infra.tools.trace.typesEnabled",
					"ImportExportAPI");
		} else {
			System.setProperty("com.tibco.infra.tools.trace.typesEnabled", prop
					+ ",ImportExportAPI");
		}
		RepoTrace.configure(System.getProperties());
		toolsPrintStackTrace = new RepoTraceType("ToolsPrintStackTrace");
		RepoTrace.register(toolsPrintStackTrace);
		RepoExport exporter = new RepoExport();
		String format = "generic";
		int nofRoots = 1;
		RepoClient client = null;
		RepoNode root = null;
		int timeout = -1;
		String[] theRootStrings = { "/" };
		String url = null;
		boolean bypassInvalidRoot = false;
		boolean performance = false;
		long starttime = 0;

		if (System
				.getProperty("com.tibco.infra.repository.importexport.performance") != null)
			performance = true;
		try {
			// As in the other tools, argv[0] is skipped. The remaining arguments are pushed in
			// reverse so that the first one sits on top of the stack.
			for (int i = argv.length - 1; i > 0; i--)
				args.push(argv[i]);

			if (args.isEmpty()) {
				printUsage();
				return;
			}

			while (!args.isEmpty()) {
				option = (String) args.peek();
				if (!option.startsWith("-"))
					break;

				args.pop();

				if (option.equalsIgnoreCase("-nochase")) {
					exporter.setChaseLink(false);
				} else if (option.equalsIgnoreCase("-fullname")) {
					setFullname(true);
				} else if (option.equalsIgnoreCase("-bypassInvalidRoot")) {
					bypassInvalidRoot = true;

				} else if (option.equalsIgnoreCase("-url")) {
					if (args.isEmpty()) {
						System.err
								.println("Expected repository URL after -url");
						System.exit(-1);
					}

					url = (String) args.pop();
				} else if (option.equalsIgnoreCase("-exclude")) {
					// Option values such as these are popped without checking the stack, so a
					// trailing -exclude or -format throws EmptyStackException. That exception is
					// then reported through the generic catch block.
					exporter.excludeDir((String) args.pop());
				} else if (option.equalsIgnoreCase("-substitute")) {
					exporter.setSubstitute(true);
					exporter.setSubstitutePairs(parseSubstitutePairs(args));
				} else if (option.equalsIgnoreCase("-format")) {
					format = (String) args.pop();
					if (!format.equalsIgnoreCase("AEXML")
							&& !format.equalsIgnoreCase("generic")) {
						System.out.println("Invalid format " + format);
						System.exit(-1);
					}
				} else if (option.equalsIgnoreCase("-timeout")) {
					timeout = ImportFile.parseTimeout(args);
				} else if (option.equalsIgnoreCase("-help")) {
					parseHelp(args);
				} else {
					System.out.println("Unknown argument " + option);
					System.exit(-1);
				}
			}

			if (args.isEmpty()) {
				System.out
						.println("Expected the name of the file to be written.  Type 'RepoExport' for help.");
				System.exit(-1);
			}
			// The first argument that is not an option names the output file. Later arguments are
			// roots and replace the default "/" root.
			File file = new File((String) args.pop());
			if (!args.isEmpty()) {
				theRootStrings[0] = (String) args.pop();
			}
			while (!args.empty()) {
				String[] tmpRootStrings = new String[theRootStrings.length + 1];
				for (int i = 0; i < theRootStrings.length; i++) {
					tmpRootStrings[i] = theRootStrings[i];
				}
				tmpRootStrings[theRootStrings.length] = (String) args.pop();
				theRootStrings = tmpRootStrings;
			}

			if (url == null) {
				System.err
						.println("Expected -url to specify repository, type 'RepoExport' for help.");

				System.exit(-1);
			}
			client = RepoUtilities.connectURL(url);
			// Only a positive timeout is applied; the default of -1 leaves the client's own
			// timeout in place.
			if (timeout > 0)
				client.setOperationTimeout(timeout);
			exporter.setClient(client);
			exporter.setClientVars();
			if (performance) {
				starttime = System.currentTimeMillis();
				System.out.println(starttime);
			}
			// A null result only means no client was set. Roots that were bypassed yield an empty
			// array, which carries on to export.
			if (exporter.setRoots(theRootStrings, bypassInvalidRoot) == null) {
				exporter.destroyClient();
				System.out.println("Root object can not be null");
				System.exit(-1);
			}
			if (format.equalsIgnoreCase("generic")) {

				exporter.exportToGenericFormat(file);
			} else {
				exporter.exportToAE3XMLFormat(file);
			}
			if (performance) {
				long endtime = System.currentTimeMillis();
				System.out.println(endtime + ", time taken was "
						+ ((double) (endtime - starttime)) / 1000 + " secs");
			}
			exporter.destroyClient();
			System.exit(0);
		} catch (RepoException re) {
			if (client != null) {
				client.destroy();
			}
			System.err.println(re.getMessage());
			if (toolsPrintStackTrace.on) {
				toolsPrintStackTrace.trace(re);
			}
			System.exit(-1);
		} catch (IOException e) {
			if (client != null) {
				client.destroy();
			}
			System.err.println(e.getMessage());
			if (toolsPrintStackTrace.on) {
				toolsPrintStackTrace.trace(e);
			}
			System.exit(-1);
		} catch (Exception e) {
			if (client != null) {
				client.destroy();
			}
			System.err.println(e.getMessage());
			if (toolsPrintStackTrace.on) {
				toolsPrintStackTrace.trace(e);
			}
			System.exit(-1);
		} catch (Throwable e) {
			if (client != null) {
				client.destroy();
			}
			if (toolsPrintStackTrace.on) {
				toolsPrintStackTrace.trace(e);
			}
			System.err.println("Internal error " + e.getMessage());
			System.exit(-1);
		}
	}

	private static void printUsage() {
		System.out
				.println("Usage:");

		System.out
				.println("RepoExport -url <url> [options] < file> [RootNode] [RootNode]");
		System.out
				.println("  -url <url>                     Exports from the specified URL.");
		System.out
				.println("                                 Type 'RepoExport -help url' for");
		System.out
				.println("                                 information on the url format");
		System.out.println("                                 (-url must be specified)");

		System.out.println("");

		System.out.println(" options:");
		System.out.println("");

		System.out
				.println("  -format <format>               Output file format.");
		System.out
				.println("                                 Valid file formats are \"generic\" and \"AEXML\".");
		System.out
				.println("                                 If not specified, default to \"generic\".");
		System.out
				.println("  -nochase                       The contents of referenced nodes will not");
		System.out
				.println("                                 be exported. By default, they will be.");
		System.out
				.println("  -bypassInvalidRoot             If a root node does not exist, warning is printed, but does not exit");
		System.out
				.println("                                 By default, exits if encounters invalid root node.");

		System.out
				.println("  -fullname                      The global names will not be shortened in AEXML format");
		System.out
				.println("                                 By default, they will be.");
		System.out
				.println("  -exclude <obj>                 Do not export anything at or below the specified");
		System.out
				.println("                                 directory or object.  Use multiple -exclude arguments");
		System.out
				.println("                                 to exclude multiple directories/objects");
		System.out
				.println("  -substitute [name=value ...]   Export global substitute variables");
		System.out
				.println("                                 in substituted strings             ");
		System.out
				.println("                                 If this option is not specified,");
		System.out
				.println("                                 the variables are exported in raw string");
		System.out
				.println("                                 name=value pairs can be zero to many");

		System.out.println(" arguments:");
		System.out
				.println("  < file>                         The file that will be written");
		System.out
				.println("  RootNode                       (Optional) The nodes from which to start exporting.");
		System.out
				.println("                                 If not specified, exports the entire repository.");

		System.out.println("");

		System.out.println("");

		System.out.println("Examples:");
		System.out.println("");
		System.out.println("RepoExport -url " + File.separator + "repos"
				+ File.separator
				+ "MyLocalRepo.dat -format AEXML EntireRepo.exp");
		System.out
				.println("RepoExport -url tibcr://MyRemoteRepo -format AEXML EntireRepo.exp");
		System.out
				.println("RepoExport -url tibcr@MyRemoteRepo -substitute ABC=abc DEF=def  -format generic EntireRepo.exp");
		System.out
				.println("RepoExport -url tibcr://MyRemoteRepo -exclude /tibco/public/class -exclude /tibco/public/sequence -format AEXML JustPrivate.exp /tibco/private");

		System.out.println("");
		System.out.println("Notes:");
		System.out
				.println("Large repositories may take a long time to export, please be patient.");

	}

	static void urlUsage() {
		SessionValues.urlUsage(true, false, false);
	}

	static void parseHelp(Stack args) {
		if (args.isEmpty()) {
			printUsage();
			System.exit(0);
		}

		String topic = (String) args.pop();
		if (topic.equals("url")) {
			urlUsage();
			System.exit(0);
		}

		System.err.println("No additional help available for: " + topic);
		System.exit(-1);
	}
}
