/*
 * Command-line helpers pop option values from an argument stack and turn them into repository
 * clients, exclude lists or timeouts, printing a message and exiting with -1 when a value is
 * missing or malformed. The two connect helpers share connectOrExit, which turns connectURL's null
 * result into an exit. doImport builds merge options from the flags, reads the whole file inside a
 * try/finally, commits, and only then reports what was imported. handleImportFailure maps each
 * failure type of ImportFailureException to its own message.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.SessionValues;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * Shared command-line helpers of the import and export tools, and the import of a file in the
 * generic format that {@link Exporter} writes.
 */
public class ImportFile
{
    /**
     * Pops a repository URL and connects to it; prints a message and exits -1 on failure.
     */
    public static RepoClient parseURL(Stack args)
    {
        // The stack is checked before pop because pop on an empty Stack throws
        // EmptyStackException.
        if (args.isEmpty()) {
            System.err.println("Expected repository URL after -url");
            System.exit(-1);
        }
        return connectOrExit((String) args.pop());
    }

    /**
     * Pops the path of a local instance file and connects to it; exits -1 on failure.
     */
    public static RepoClient parseLocal(Stack args)
    {
        if (args.isEmpty()) {
            System.err.println("Expected the local repository file after -local");
            System.exit(-1);
        }
        return connectOrExit((String) args.pop());
    }

    private static RepoClient connectOrExit(String url)
    {
        // connectURL has already printed the reason, so a null result only needs the exit here.
        RepoClient client = connectURL(url);
        if (client == null)
            System.exit(-1);
        return client;
    }

    /**
     * Pops a global name and returns <code>excludes</code> with it appended.
     */
    public static GlobalName[] parseExclude(Stack args, GlobalName[] excludes)
    {
        if (args.isEmpty()) {
            System.err.println("Expected a directory or object name after -exclude");
            System.exit(-1);
        }
        String path = (String) args.pop();
        if (!path.startsWith("/")) {
            System.err.println("-exclude got " + path + ", format is -exclude <globalname>,\n" +
                               "where globalname must start with a '/'.");
            System.exit(-1);
        }
        // A null list is treated as empty, so the first -exclude gives a one-element array; with
        // two names already present the copy has length 3 and the new name lands at index 2.
        int n = (excludes == null) ? 0 : excludes.length;
        GlobalName[] tmp = new GlobalName[n + 1];
        if (n > 0)
            System.arraycopy(excludes, 0, tmp, 0, n);
        tmp[n] = new GlobalName(path);
        return tmp;
    }

    /**
     * Pops the operation timeout in milliseconds; exits -1 when it is missing or not a number.
     */
    public static int parseTimeout(Stack args)
    {
        try {
            // RuntimeException covers both an empty stack (EmptyStackException) and non-numeric
            // text (NumberFormatException), so both give the same message.
            return Integer.parseInt((String) args.pop());
        }
        catch (RuntimeException e) {
            System.err.println("Expected a timeout in milliseconds after -timeout");
            System.exit(-1);
            return -1;
        }
    }

    /**
     * Prints help, on the URL format when asked with "url", and exits.
     */
    public static void parseHelp(Stack args)
    {
        // "url" is only peeked, not popped; any other word is popped for the message and leads to
        // exit -1.
        if (args.isEmpty() || "url".equals(args.peek())) {
            SessionValues.urlUsage(true, false, false);
            System.exit(0);
        }
        System.err.println("No additional help available for: " + args.pop());
        System.exit(-1);
    }

    /**
     * Checks the transport settings before connecting. The bus classes are part of the build,
     * so there is nothing to check.
     */
    public static void checkRV()
    {
    }

    /**
     * Connects to the repository named by the URL, adding the utility's embedded ticket and
     * user name when the URL gives none.
     * @return the connected client, or <code>null</code> on failure (a message is printed)
     */
    public static RepoClient connectURL(String inurl)
    {
        try {
            String url = inurl;
            // The URL is parsed first so the code can see whether it already carries a ticket and
            // a user name; the parameters are then appended to the original text.
            SessionValues sv = new SessionValues(url, true);
            if (sv.props.getProperty("repoFactory.rvEmbeddedTicket") == null)
                url += ":embeddedTicket=EMBEDDED_TICKET_PLACEHOLDER";
            if (sv.userName == null || sv.userName.length() == 0)
                url += ":userName=ImportFileUtility";
            RepoClient client = RepoFactory.newClient(url);
            // A null client prints the original URL, not the amended one, so the message matches
            // what the user typed.
            if (client == null)
                System.err.println("Could not find a repository instance using the URL: " + inurl);
            return client;
        }
        catch (Exception e) {
            // Any exception from parsing or connecting is reduced to a printed message and a null
            // result, which callers use as the failure signal.
            System.err.println("Error connecting to repository: " + e.getMessage());
            return null;
        }
    }

    /**
     * Imports a generic-format file into the client and commits.
     * @param overwrite replace existing objects
     * @param excludes names not to import, or <code>null</code>
     * @param nullRef set references to missing nodes to the null reference
     * @param overwriteVar replace existing global variables
     * @param verbose print the names of the imported roots and references
     * @param merge merge the content of existing objects (overwrite mode 3)
     */
    public static void doImport(RepoClient client, File file, boolean overwrite,
                                GlobalName[] excludes, boolean nullRef, boolean overwriteVar,
                                boolean verbose, boolean merge)
        throws RepoException, ImportFailureException, IOException
    {
        // merge takes precedence over overwrite; with both false the mode is NO.
        int flags = overwrite ? MergeOptions.YES : MergeOptions.NO;
        if (merge)
            flags = MergeOptions.MERGE;
        // With no exclude list the simpler options are used, which carry only the null-reference
        // and variable-overwrite settings.
        MergeOptions options = (excludes == null)
            ? new ImportExport.NullRefMergeOptions(flags, nullRef, overwriteVar)
            : new ImportExport.ExcludeMergeOptions(excludes, flags, nullRef, overwriteVar);
        ImportExport.Contents contents;
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            contents = ImportExport.importOver(client, is, options);
        }
        finally {
            // The stream is closed even when importOver throws, and in that case the method leaves
            // before commit, so a failed import is never committed.
            is.close();
        }
        client.commit();
        // The names are printed only after the commit has succeeded.
        if (verbose) {
            for (int i = 0; i < contents.roots.length; i++)
                System.out.println("Imported " + contents.roots[i]);
            for (int i = 0; i < contents.references.length; i++)
                System.out.println("Imported reference " + contents.references[i]);
        }
    }

    /**
     * Prints what went wrong in an import.
     */
    public static void handleImportFailure(ImportFailureException e)
    {
        switch (e.getFailureType()) {
        case ImportFailureException.CANCEL:
            System.err.println("Import cancelled");
            break;
        case ImportFailureException.BAD_PLACEMENT:
            System.err.println("Import failed, a node cannot be placed: " + e.getMessage()
                + (e.getBadNodeName() == null ? "" : " (" + e.getBadNodeName() + ")"));
            break;
        case ImportFailureException.PARSE:
            System.err.println("Error parsing import file at line " + e.getParseLineNumber()
                + ", column " + e.getParseColumn() + ": " + e.getParseExceptionMessage());
            break;
        case ImportFailureException.REPOSITORY:
            System.err.println("Repository error during import: " + e.getMessage()
                + (e.getBadNodeName() == null ? "" : " (" + e.getBadNodeName() + ")"));
            break;
        case ImportFailureException.XML_TYPE:
            System.err.println("Wrong import file type: " + e.getMessage());
            break;
        default:
            System.err.println("Internal error during import: " + e.getMessage());
        }
    }
}
