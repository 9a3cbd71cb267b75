/*
 * Exports a repository subtree to a file from the command line. main reads dash options from a
 * stack of arguments, checks that a repository and an output file were given, then takes an
 * optional root node name that defaults to /. lookupNode resolves that name, exportToFile opens
 * the output file, and exportToStream writes either with the chase flag or, when exclusions were
 * given, through an ExcludeReferenceChaser. Failures print a message and exit with -1; success
 * exits with 0.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;

public class ExportFile
{
    public static void main(String[] args)
    {
        Stack argList = new Stack();
        // Arguments are pushed from last to first so that peek and pop return them in command-line
        // order.
        for (int i = args.length - 1; i > 0; i--)
            argList.push(args[i]);

        // If the stack is empty at this point, only the usage text is printed and main returns
        // without calling System.exit.
        if (argList.isEmpty())
        {
            printUsage();
            return;
        }

        boolean chase = true;
        String rootNodeName = "/";

        RepoClient repoClient = null;
        GlobalName[] exclusions = null;
        int timeout = -1;

        // Options are read up to the first argument that does not start with a dash; everything
        // after is positional. Each option handler is given the remaining stack, so options that
        // take values can read them from it.
        while (!argList.isEmpty())
        {
            String arg = (String) argList.peek();
            if (!arg.startsWith("-"))
                break;

            argList.pop();

            if (arg.equalsIgnoreCase("-nochase"))
            {
                chase = false;
            }

            else if (arg.equalsIgnoreCase("-cfg"))
            {
                System.err.println(
                    "The -cfg option is no longer supported, use -url instead");
                System.exit( -1);
            }

            else if (arg.equalsIgnoreCase("-url"))
            {
                repoClient = ImportFile.parseURL(argList);
            }

            else if (arg.equalsIgnoreCase("-local"))
            {
                repoClient = ImportFile.parseLocal(argList);
            }

            else if (arg.equalsIgnoreCase("-exclude"))
            {
                // The current array is passed in and the returned array replaces it.
                exclusions = ImportFile.parseExclude(argList, exclusions);
            }

            else if (arg.equalsIgnoreCase("-timeout"))
            {
                timeout = ImportFile.parseTimeout(argList);
            }

            else if (arg.equalsIgnoreCase("-help"))
            {
                ImportFile.parseHelp(argList);
            }
            else {
                System.err.println("Unknown argument " + arg);
                System.exit(-1);
            }
        }

        ImportFile.checkRV();

        if (repoClient == null)
        {
            System.err.println(
                    "Expected -url to specify repository, type 'RepoExport' for help.");
            System.exit( -1);
        }

        if (argList.isEmpty())
        {
            System.err.println(
                "Expected the name of the file to be written.  Type 'RepoExport' for help.");
            System.exit( -1);
        }

        // With exclusions the export goes through ExcludeReferenceChaser, which is never given the
        // chase flag, so -nochase would have no effect there.
        if (! chase && exclusions != null)
        {
            System.err.println(
                "-nochase and -exclude are incompatible options");
            System.exit( -1);
        }

        // The first remaining positional argument is the output file, an optional second one
        // replaces the default root /, and any third is an error.
        File filename = new File((String) argList.pop());

        if ( ! argList.isEmpty())
            rootNodeName = (String) argList.pop();

        if ( ! argList.isEmpty())
        {
            System.err.println("Unexpected argument: " + (String)argList.peek());
            System.exit( -1);
        }

        try {
            // timeout stays -1 unless -timeout was given, so the client's setting changes only for
            // a positive value.
            if( timeout > 0 ) {
                repoClient.setOperationTimeout( timeout );
            }

            RepoNode rootNode = lookupNode(repoClient, rootNodeName);
            exportToFile(repoClient, rootNode, filename, chase, exclusions);
        } catch (Throwable e) {
            e.printStackTrace(System.err);
            System.err.println("Internal error " + e.getMessage());
            System.exit( -1);
        }

        // Reached only when the export completed.
        System.exit(0);
    }

    private static RepoNode lookupNode(RepoClient repoClient, String rootNodeName)
    {
        GlobalName rootName = new GlobalName(rootNodeName);

        RepoNode root = null;
        try
        {
            // On either error below, the client is destroyed and the process exits before root is
            // returned.
            root = repoClient.getNode(rootName, false, false, false, false);
        }
        catch (NodeNotFoundException nrfe)
        {
            System.err.println("Node " + rootNodeName + " not found");
            repoClient.destroy();
            System.exit( -1);
        }
        catch (RepoException re)
        {
            repoClient.destroy();
            System.err.println("Could not read repository: " + re);
            System.exit( -1);
        }

        return root;
    }

    private static void exportToFile(RepoClient repoClient, RepoNode rootNode, File filename, boolean chase, GlobalName[] exclusions)
    {
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(filename);
        }
        catch (IOException ioe)
        {
            System.err.println("Error " + ioe + " opening file " + filename);
            repoClient.destroy();
            System.exit( -1);
            // The return after System.exit keeps fos definitely assigned for the code below,
            // because the language does not treat exit as ending the method.
            return;
        }

        try
        {
            exportToStream(repoClient, rootNode, fos, chase, exclusions);
        }
        finally
        {
            repoClient.destroy();
            try { fos.close(); } catch (IOException e) {}
        }
    }

    private static void exportToStream(RepoClient repoClient, RepoNode rootNode, FileOutputStream fos, boolean chase, GlobalName[] exclusions)
    {
        try
        {
            // Without exclusions, exportNode receives the chase flag directly. With them, the
            // single root is wrapped in an array and the exclusions go to an
            // ExcludeReferenceChaser passed as the options.
            if (exclusions == null)
            {
                ImportExport.exportNode(repoClient, rootNode, chase, fos, false);
            }
            else
            {
                ImportExport.ExcludeReferenceChaser opts = new ImportExport.ExcludeReferenceChaser(exclusions, false);
                ImportExport.exportNodes(repoClient, new RepoNode[] { rootNode }, opts, fos, false);
            }
        }
        catch (RepoException re)
        {
            // Errors end the process with a failure status; the file may be left partly written.
            System.err.println("Error reading repository " + re);
            repoClient.destroy();
            System.exit( -1);
        }
        catch (IOException ioe)
        {
            System.err.println("Error writing file " + ioe);
            repoClient.destroy();
            System.exit( -1);
        }
        finally
        {
            repoClient.destroy();
        }
    }


    /**
     * The example paths use File.separator so that they match the running platform.
     */
    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("RepoExport [options] file [RootNode]");
        System.out.println(" options:");
        System.out.println("  -url <url>      Exports from the specified URL.");
        System.out.println(
            "                  Type 'RepoExport -help url' for");
        System.out.println(
            "                  information on the url format");
        System.out.println("");
        System.out.
            println("                  (-url must be specified)");
        System.out.println("");
        System.out.
            println(
                "  -nochase        The contents of referenced nodes will not");
        System.out.println(
            "                  be exported. By default, they will be.");
        System.out.
            println(
                "  -exclude <obj>  Do not export anything at or below the specified");
        System.out.println(
                "                  directory or object.  Use multiple -exclude arguments");
        System.out.println(
                "                  to exclude multiple directories/objects");
        System.out.println(
                "  -timeout <time> Sets the operation timeout, in milliseconds");
        System.out.println(
                "                  NOTE: If set, this overrides the timeout set in -url option");
        System.out.println("");
        System.out.println(" arguments:");
        System.out.
            println("  file            The file that will be written");
        System.out.
            println("  RootNode        (Optional) The node from which to start exporting.");
        System.out.
            println("                  If not specified, exports the entire repository.");

        System.out.println("");
        System.out.println("");
        System.out.println("Examples:");
        System.out.println("");
        System.out.println("RepoExport -url " + File.separator + "repos" +
                           File.separator +
                           "MyLocalRepo.dat EntireRepo.exp");
        System.out.println("RepoExport -url tibcr://MyRemoteRepo " +
                           "EntireRepo.exp");
        System.out.println("RepoExport -exclude /tibco/public/class " +
                           "-exclude /tibco/public/sequence " +
                           "-url tibcr://MyRemoteRepo JustPrivate.exp " +
                           "/tibco/private");

        System.out.println("");
        System.out.println("Notes:");
        System.out.println(
            "Large repositories make take a long time to export, please be patient.");
    }
}
