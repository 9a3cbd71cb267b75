/*
 * Command-line converter that moves repository content between the AE4 and VC formats, choosing
 * the direction from which side already exists and which format it has (VC instances are those
 * whose description carries a rootDir). main parses the options into local settings and checks the
 * -in, -out and -r combination. It then resolves the source and target instances, refuses
 * identical or nested locations and creates a missing target instance. Finally it opens one
 * repository client and hands it to migrateToVC or migrateToAE4, which set up tracing and logging
 * from the -t property file before building, running and releasing a migrator. The static
 * migrationFailed flag carries the VC migrator's error status back to main for the closing
 * message, and every path through main ends the JVM with System.exit.
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;
import com.tibco.infra.tools.io.Sink;
import com.tibco.infra.tools.io.TraceFileSink;
import com.tibco.infra.tools.log.Log;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.repo.RepoBanner;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.repo.VCFileRepoServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Stack;

/**
 * All members are static and main drives them, so settings such as the trace and log configuration
 * and migrationFailed are global to the process.
 */
public class Converter {

    /**
     * Trace type for this class, registered with RepoTrace at the end of each configureTrace call.
     */
    static RepoTraceType trace = new RepoTraceType("Converter");
    /**
     * Level names serve both as keys for the standard Log mappings and as accepted values of the
     * logLevel property; setLogLevel orders them error, warn, info, debug from least to most
     * verbose.
     */
    public static final String LOG_LEVEL_ERROR = "error";
    public static final String LOG_LEVEL_WARN = "warn";
    public static final String LOG_LEVEL_INFO = "info";
    public static final String LOG_LEVEL_DEBUG = "debug";
    /**
     * Validation log name used when -v is the last argument and so has no file after it.
     */
    private static final String defaultValidatorLog = "validator.log";

    /**
     * Parses the options, then validates and resolves both ends before any conversion starts. The
     * exit status is 0 on success and for help and -1 on exceptions and connection failures;
     * refusals use one or the other depending on the case.
     */
    public static void main(String[] args) {
        // Arguments are pushed from the end backwards, so peek and pop hand them out in
        // command-line order; options are taken from the top until the first token that does not
        // start with '-'.
        Stack <String> argStack = new Stack <String>();
        String in = null;
        String out = null;
        String root = null;
        String traceProp = null;
        String hqFilePath = null;
        String shellPropsFile = null;
        String validate = null;
        String[] patterns = null;
        // The default mode replaces the target content; -n and -o switch it to an append mode, and
        // -y later adds the folder-rename offset on top of whichever mode was chosen.
        int exMode = Migrator.OPTION_DELETE_RECREATE;
        // The single client opened for the migration; if an exception ends the run, the finally
        // block destroys it.
        RepoClient client = null;
        // Set to 1 by -y; it only records the request until all options have been read.
        int directoryStructure = 0;
        try {

            //set up stack
            for (int i = args.length - 1; i > 0; i--)
                argStack.push(args[i]);

            //print usage if there are no arguments
            if (argStack.isEmpty()) {
                // With nothing on the stack, print the help text and exit with status 0.
                usage();
                System.exit(0);
            }

            //read from command line, starting from the left
            while (!argStack.isEmpty()) {
                //get top argument
                String arg = argStack.peek();

                //command line options start with -
                if (arg.startsWith("-")) {
                    //remove top from stack
                    argStack.pop();

                    //-in option
                    if (arg.equalsIgnoreCase("-in")) {
                        // Each option that needs a value checks for one first and exits with -1
                        // after printing usage when the arguments have run out; the value is taken
                        // as is, even if it starts with '-'.
                        if (argStack.isEmpty()) {
                            System.err.println("Expected repoUrl after -in");
                            usage();
                            System.exit(-1);
                        } else
                            in = argStack.pop();

                        // Backslashes become forward slashes so paths join cleanly with the '/'
                        // separators used throughout, e.g. c:\repos\se becomes c:/repos/se.
                        if (in != null) {
                            //replace all backslash with forward slash
                            in = in.replace('\\', '/');
                        }

                        //-out option
                    } else if (arg.equalsIgnoreCase("-out")) {
                        if (argStack.isEmpty()) {
                            System.err.println("Expected repoUrl after -out");
                            usage();
                            System.exit(-1);
                        } else
                            out = argStack.pop();

                        if (out != null) {
                            //replace all backslash with forward slash
                            out = out.replace('\\', '/');
                        }

                        //-r option
                    } else if (arg.equalsIgnoreCase("-r")) {
                        if (argStack.isEmpty()) {
                            System.err.println("Expected project root after -r");
                            usage();
                            System.exit(-1);
                        } else
                            root = argStack.pop();

                        //replace all backslash with forward slash
                        if (root != null) {
                            // Same normalisation as for -in and -out; root is later joined with
                            // '/vcrepo.dat' and '/AESchemas'.
                            root = root.replace('\\', '/');
                        }

                        //-n option
                    } else if (arg.equalsIgnoreCase("-n")) {
                        // -n and -o overwrite each other, so whichever comes last on the command
                        // line wins.
                        exMode = Migrator.OPTION_APPEND_ONLY;

                        //-o option
                    } else if (arg.equalsIgnoreCase("-o")) {
                        exMode = Migrator.OPTION_APPEND_OVERRIDE;

                        //-y option
                    } else if (arg.equalsIgnoreCase("-y")) {
                        // The mode is adjusted only after all options are read, so the position of
                        // -y relative to -n or -o does not matter.
                        directoryStructure = 1;

                        //-v option
                    } else if (arg.equalsIgnoreCase("-v")) {
                        // -v takes an optional value: whatever token follows is consumed as the
                        // log file, and only when -v is the last argument does the default
                        // validator.log apply.
                        if (!argStack.isEmpty())
                            validate = argStack.pop();
                        else
                            validate = defaultValidatorLog;

                        //-t option
                    } else if (arg.equalsIgnoreCase("-t")) {
                        if (argStack.isEmpty()) {
                            System.err.println("Expected trace file after -t");
                            usage();
                            System.exit(-1);
                        } else
                            traceProp = argStack.pop();

                        //-d option
                    } else if (arg.equalsIgnoreCase("-d")) {
                        // The directive file is read at once, so a missing or unreadable file
                        // throws here and is reported by the generic handler before any repository
                        // is touched.
                        if (argStack.isEmpty()) {
                            System.err.println("Expected directive file after -d");
                            usage();
                            System.exit(-1);
                        } else
                            patterns = readDirectiveFile(argStack.pop());

                        //-p option
                    } else if (arg.equalsIgnoreCase("-p")) {
                        // -p names the file that is passed on to the migrators' registerProjects
                        // step.
                        if (argStack.isEmpty()) {
                            System.err.println("Expected project registration file after -p");
                            usage();
                            System.exit(-1);
                        } else
                            hqFilePath = argStack.pop();

                        //-s option
                    } else if (arg.equalsIgnoreCase("-s")) {
                        // -s is only forwarded to migrateToVC, where it is loaded as the
                        // migrator's properties.
                        if (argStack.isEmpty()) {
                            System.err.println("Expected a property file after -s");
                            usage();
                            System.exit(-1);
                        } else
                            shellPropsFile = argStack.pop();

                        //-help option
                    } else if (arg.equalsIgnoreCase("-help") || arg.equalsIgnoreCase("-h")) {
                        // -help or -h exits with status 0 as soon as it is read; any other token
                        // starting with '-' has already been popped and is silently ignored.
                        usage();
                        System.exit(0);
                    }
                } else {//pattern option
                    //stop reading from command line
                    break;
                }
            }

            //the remaining arguments are patterns
            if (!argStack.empty()) {
                //add patterns
                int i;

                if (patterns != null) {
                    //create handle object to previous patterns
                    //create new patterns, copy previous and those from command line
                    String[] tmpPatterns = patterns;
                    patterns = new String[argStack.size() + tmpPatterns.length];

                    //copy previous
                    for (i = 0; i < tmpPatterns.length; i++)
                        patterns[i] = tmpPatterns[i];

                    // i is the next free slot for the command-line patterns.
                    i = tmpPatterns.length;
                } else {
                    //create new patterns, copy from command line
                    patterns = new String[argStack.size()];
                    i = 0;
                }

                // Popping from the top keeps command-line order, because the leftmost remaining
                // token is on top.
                while (!argStack.empty())
                    patterns[i++] = argStack.pop();
            }

            //designer 4.x folder structure adds 10 to the mode
            if (directoryStructure != 0) {
                // Folder-rename mode is expressed as an offset added to the base mode, so each
                // base mode has its own folder-rename variant.
                exMode = Migrator.OPTION_DESIGNER_FOLDER_RENAME + exMode;
            }

            // A bare '.' root with no -out makes the current directory the VC side; unless that
            // directory already contains an AESchemas folder, the run stops with status 0 and asks
            // for an absolute path.
            if (out == null && root != null
                    && root.length() == 1 && root.charAt(0) == '.') {
                File schemaDir = new File(root + "/AESchemas/");
                if (!schemaDir.exists()) {
                    System.out.println("Warning: this operation will blow away " +
                            "everything in the current directory.");
                    System.out.println("Please make sure this is the right directory" +
                            " for vc instance.");
                    System.out.println("If you are sure the directory is correct, " +
                            "use absolute path instead.");
                    System.exit(0);
                }
            }

            //check in/out, source/target combinations
            if ((in == null && out == null) || ((in == null || out == null) && root == null)) {
                if (null == in && null == out && null != root)
                    System.err.println("\nError: Can not use -r for both input and output\n");
                else if (null == in)
                    System.err.println("\nError: Must specify input (either -in or -r)\n");
                else
                    System.err.println("\nError:  Must specify output target (either -out or -r)\n");

                usage();
                System.exit(0);
            }

            System.out.println(RepoBanner.banner);

            //determine target instance
            InstanceInfo sourceInstance = null;
            InstanceInfo targetInstance = null;
            SessionValues sourceValues = null;
            SessionValues targetValues = null;

            // Rejects a source whose vcrepo.dat (or -in file) resolves to no instance even though
            // an AESchemas folder sits beside it; see isInvalidProject.
            boolean isInvalid = isInvalidProject(in, root);
            if (isInvalid) {
                System.out.println("The source project is invalid as its vcrepo.dat has " +
                        "illegal properties");
                System.exit(-1);
            }

            // A given -in must resolve to an existing instance or the run exits with -1. As a
            // result, sourceInstance is null below exactly when no -in was given and root is the
            // source.
            if (in != null) {
                sourceValues = new SessionValues(in, true);
                sourceInstance = lookupInstance(sourceValues);
                if (null == sourceInstance) {
                    System.out.println("Failed in connecting to source url:  " + in
                            + ".  Please make sure it exists.");
                    System.exit(-1);
                }    //if
            }

            if (out != null) {
                // Session values for -out are built from the URL as typed, before any suffix is
                // added further down.
                targetValues = new SessionValues(out, true);
            }

            // True when out and root are both given or both absent.
            boolean targetIsAlsoRoot = (out == null) == (root == null);

            // With out or root set, this prepares targetValues: it first refuses a target nested
            // inside the source, then rebuilds the values for out, or for root when out is absent.
            if (!targetIsAlsoRoot || (out != null && root != null)) {
                // isVcFormat counts a null source instance as VC, so a source given only by root
                // is checked as the VC side.
                boolean isInside = isInsideInstance(sourceValues, targetValues, root,
                        isVcFormat(sourceInstance));

                if (isInside) {
                    System.out.println("You are not allowed to put target DAT file inside VC instance");
                    System.exit(-1);
                }

                // prepareSessionValues may delete the description file of an existing local target
                // whose layout does not match; isRootRepo is true when root is the target.
                targetValues = prepareSessionValues((out == null ? root : out),
                        (out == null), root);
            }

            if (out != null) {
                // A vcrepo.dat target can only be created through -r, which places it at the
                // project root.
                if (out.endsWith("vcrepo.dat")) {
                    System.err.println("Not allowed to use -out to create vcrepo.dat, use -r option instead.");
                    System.exit(0);
                }

                // Repository-server URLs get an embeddedTicket option appended when they lack one;
                // createClient later receives this extended string, while targetValues was built
                // from the earlier form.
                if (out.startsWith("tibcr") && out.indexOf("embeddedTicket")<0) {
                    out = out + ":embeddedTicket=TIBAE-REPOSITORY TICKET_PLACEHOLDER";
                }

                // Looked up before the suffix rules below, so the instance's dirName can decide
                // between VC and .dat naming.
                targetInstance = lookupInstance(targetValues);

                // A plain local name without .dat gets a file suffix: '.dat' when no instance
                // exists or its dirName holds no vcrepo.dat, and '/vcrepo.dat' when it does.
                // Example: out=se with dirName D and D/vcrepo.dat present becomes se/vcrepo.dat.
                if (!out.startsWith("tibcr@") && !out.startsWith("tibcr://")
                        && !out.startsWith("http:") && !out.startsWith("https:")
                        && !out.endsWith(".dat")) {

                    if (targetInstance == null) {
                        out = out + ".dat";

                    } else {
                        String rootDir = targetInstance.getTrimmedProperty("dirName");
                        File vcrepoFile = new File(rootDir + "/vcrepo.dat");

                        if (vcrepoFile.exists())
                            out = out + "/vcrepo.dat";
                        else
                            out = out + ".dat";

                        // Only out='.' leads to this value; the current directory must already
                        // hold AESchemas or the run stops with status 0.
                        if (out.equals("./vcrepo.dat")) {
                            File schemaDir = new File("./AESchemas/");
                            if (!schemaDir.exists()) {
                                System.out.println
                                        ("Warning: this operation will blow away " +
                                                "everything in the current directory.");
                                System.out.println
                                        ("Please make sure this is the right directory" +
                                                " for vc instance.");
                                System.out.println
                                        ("If you are sure the directory is correct, " +
                                                "you must use an absolute path.");
                                System.exit(0);
                            }
                        }
                    }
                }
            }

            // Refuses a source and target with the same canonical local instance directory and the
            // same instance name; the advice printed depends on the source's format.
            boolean isSame = isSameInstance(sourceValues, targetValues, root);
            if (isSame) {
                System.out.println
                        ("You are not allowed to have both the source and target in the same directory");
                System.out.println
                        ("unless you change the instance name.");
                System.out.println("");
                System.out.println
                        ("We recommend that you make a directory at the parent level specifically to hold");

                if (sourceInstance != null && isVcFormat(sourceInstance))
                    System.out.println("your converted DAT files");
                else {
                    System.out.println
                            ("your converted VC root directories.  Alternatively, you could put a VC prefix");
                    System.out.println("on the instance name");
                }

                System.exit(0);
            }

            // Dispatches on which instances exist. An AE4 source is read through a client on -in
            // and written by migrateToVC; a VC source goes to migrateToAE4 through a client on the
            // AE4 target. If both sides have the same format there is nothing to convert, and the
            // run exits with status 0.
            if (sourceInstance != null && targetInstance != null) {
                if (isVcFormat(sourceInstance) && isVcFormat(targetInstance)) {
                    System.out.println("Both source and target instances are in VC format. " +
                            "No migration needed!");
                    System.exit(0);
                } else if (!isVcFormat(sourceInstance) && !isVcFormat(targetInstance)) {
                    System.out.println("Both source and target instances are in AE4 format." +
                            " No migration needed!");
                    System.exit(0);
                } else if (isVcFormat(sourceInstance) && !isVcFormat(targetInstance)) {
                    //migrate to ae4 format
                    client = createClient(out);
                    // createClient reports connection errors as null, so every branch checks the
                    // result and exits with -1.
                    if (client == null) {
                        System.out.println("Failed in connecting to target url  " + out);
                        System.exit(-1);
                    }
                    // As everywhere in main, migrateToAE4 gets the AE4 target's client plus the VC
                    // source location as its second argument, and the -v file as its validation
                    // log.
                    migrateToAE4(client, in, patterns, traceProp, exMode, validate,
                            hqFilePath);
                } else if (!isVcFormat(sourceInstance) && isVcFormat(targetInstance)) {
                    //migrate to vc format
                    client = createClient(in);
                    if (client == null) {
                        System.out.println("Failed in connecting to source url  " + in);
                        System.exit(-1);
                    }
                    migrateToVC(client,
                            out,
                            patterns,
                            traceProp,
                            exMode,
                            hqFilePath,
                            shellPropsFile);
                }
            } else if (sourceInstance != null && targetInstance == null) {
                // The source exists but the target does not, so the target is created in the
                // format opposite to the source's before migrating.
                boolean sourceVCFormat = isVcFormat(sourceInstance);

                if (sourceVCFormat) {
                    // With a VC source and -r given, root would be a VC target as well, so there
                    // is nothing to convert.
                    if (root != null) {
                        System.out.println("Both source and target instances are in " +
                                "VC format. No migration needed!");
                        System.exit(0);
                    }
                }

                // targetVCFormat is the inverse of the source format; with out null, the new VC
                // instance is rooted at root/vcrepo.dat.
                createTargetInstance(out, root, !sourceVCFormat);

                // Uses the same path createTargetInstance built, so migrateToVC gets the
                // vcrepo.dat location when only -r named the target.
                if (out == null && root != null)
                    out = root + "/vcrepo.dat";
                if (isVcFormat(sourceInstance)) {

                    // A VC source needs an explicit AE4 target; without -out there is nothing to
                    // write to.
                    if (out == null) {
                        System.out.println("No target AE4 instance.");
                        System.exit(-1);
                    }

                    //migrate to ae4 format
                    client = createClient(out);
                    if (client == null) {
                        System.out.println("Failed in connecting to target url  " + out);
                        System.exit(-1);
                    }
                    migrateToAE4(client, in, patterns, traceProp, exMode, validate,
                            hqFilePath);
                } else {
                    //migrate to vc format
                    client = createClient(in);
                    if (client == null) {
                        System.out.println("Failed in connecting to source url  " + in);
                        System.exit(-1);
                    }
                    migrateToVC(client,
                            out,
                            patterns,
                            traceProp,
                            exMode,
                            hqFilePath,
                            shellPropsFile);
                }
            } else if (sourceInstance == null && targetInstance != null) {
                // There is no -in (root is the source), but the target already exists.
                if (isVcFormat(targetInstance)) {
                    //migrate to vc format
                    client = createClient(in);
                    if (client == null) {
                        System.out.println("Failed in connecting to source url  " + in);
                        System.exit(-1);
                    }
                    migrateToVC(client,
                            out,
                            patterns,
                            traceProp,
                            exMode,
                            hqFilePath,
                            shellPropsFile);

                } else {
                    //migrate to ae4 format
                    client = createClient(out);
                    if (client == null) {
                        System.out.println("Failed in connecting to target url  " + out);
                        System.exit(-1);
                    }

                    // When root holds a vcrepo.dat, that file is passed as the VC source location;
                    // otherwise root itself is passed.
                    if (in == null) {
                        File vcrepoFile = new File(root + "/vcrepo.dat");
                        if (vcrepoFile.exists()) {
                            in = root + "/vcrepo.dat";
                        }
                    }

                    migrateToAE4(client, (in == null ? root : in),
                            patterns,
                            traceProp,
                            exMode, validate, hqFilePath);
                }
            } else {
                // Neither side resolved: with root as the source and -out as the target, a new AE4
                // instance is created for out and filled from root.
                if (root != null && out != null) {
                    createTargetInstance(out, null, false);

                    client = createClient(out);
                    if (client == null) {
                        System.out.println("Failed in connecting to target url  " + out);
                        System.exit(-1);
                    }

                    if (in == null) {
                        File vcrepoFile = new File(root + "/vcrepo.dat");
                        if (vcrepoFile.exists()) {
                            in = root + "/vcrepo.dat";
                        }
                    }

                    migrateToAE4(client, (in == null ? root : in), patterns, traceProp,
                            exMode, validate, hqFilePath);

                } else {
                    System.out.println("No migration happened as both source " +
                            "and target instances are dead");
                    System.exit(0);
                }
            }

            // Only migrateToVC sets migrationFailed; the flag is cleared after it has been
            // reported.
            if (migrationFailed) {
                System.out.println("Migrator finished with error.");

                if (RepoLog.isEnabled(LOG_LEVEL_ERROR))
                    System.out.println("Please check log file.");

                migrationFailed = false;
            } else {
                System.out.println("Migration finished successfully!");
            }
            // System.exit does not return, so the finally block below runs only when an exception
            // leaves the try, after the handlers have printed it.
            client.destroy();
            System.exit(0);

        } catch (ObjectRepoException e) {
            // ObjectRepoException carries the URI it failed on, when known, which allows a more
            // specific message.
            String uri = e.getURI();
            if (uri == null)
                System.out.println("Migration failed with exception " + e);
            else
                System.out.println("Migration failed in uri " + uri + " with exception " + e);
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("Migration failed with exception " + e);
            e.printStackTrace();
        } catch (Throwable e) {
            System.out.println("Migration failed with exception " + e);
            e.printStackTrace();
        } finally {
            // Reached only on the exception paths, so the status here is always -1.
            if (client != null)
                client.destroy();
            System.exit(-1);
        }
    }

    /**
     * Convenience form with no project registration and no migrator properties.
     */
    public static void migrateToVC(RepoClient client,
                                   String vcTarget,
                                   String[] directives,
                                   String traceFile,
                                   int mode)
            throws ObjectRepoException {

        migrateToVC(client, vcTarget, directives, traceFile, mode, null, null);
    }

    /**
     * Runs an AE4-to-VC migration; as called from main, client is connected to the AE4 source and
     * vcTarget names the VC destination. Each step is timed so that the logPerformance system
     * property can print its share. A RepoException becomes an OperationFailedException tagged
     * with vcTarget, while an ObjectRepoException passes through unchanged.
     */
    public static void migrateToVC(RepoClient client,
                                   String vcTarget,
                                   String[] directives,
                                   String traceFile,
                                   int mode,
                                   String exportFile,
                                   String propFile)
            throws ObjectRepoException {

        VCMigrator vcMigrator = null;
        PrintStream hqFile = null;

        try {
            long st = System.currentTimeMillis();
            // The trace file configures both tracing and logging; with no file, tracing falls back
            // to the command-line trace types and logging stays disabled.
            Properties traceProps = loadProperties(traceFile);
            configureTrace(traceProps);
            configureLogging(traceProps);
            // A missing -s file yields null properties, with a printed warning when a name was
            // given.
            Properties props = loadProperties(propFile);

            long st1 = System.currentTimeMillis();
            vcMigrator = new VCMigrator(client, vcTarget, directives, mode, props);
            // exportFile is the -p file; registration happens before migrate runs.
            if (exportFile != null)
                vcMigrator.registerProjects(exportFile);
            long st2 = System.currentTimeMillis();
            // migrate either returns, after which hasError is copied into migrationFailed, or
            // throws and skips that copy, leaving the exception to main's handlers.
            vcMigrator.migrate();
            //only for vc
            if (vcMigrator instanceof VCMigrator)
                migrationFailed = vcMigrator.hasError();

            long st3 = System.currentTimeMillis();

            if (System.getProperty("logPerformance") != null) {
                // Shares of the total elapsed time: st to st1 is setup, st1 to st2 is migrator
                // construction and registration, st2 to st3 is the migration. Example: st=0,
                // st1=200, st2=300 and st3=1000 give 20%, 10% and 70%; if all four readings are
                // equal, the float division yields NaN.
                float first = (float) (st1 - st) / (st3 - st) * 100;
                float med = (float) (st2 - st1) / (st3 - st) * 100;
                float last = (float) (st3 - st2) / (st3 - st) * 100;
                System.out.println("first step " + first + "%");
                System.out.println("middle step " + med + "%");
                System.out.println("final step " + last + "%");
                System.out.println("total time in ms " + Long.toString(st3 - st));
            }
        } catch (ObjectRepoException e) {
            throw e;
        } catch (RepoException e) {
            throw new OperationFailedException
                    ("Migration to VC format failed with RepoException",
                            vcTarget, e);
        } finally {
            // destroy runs on success and on failure alike.
            if (vcMigrator != null)
                vcMigrator.destroy();
            if (hqFile != null)
                hqFile.close();
        }
    }

    /**
     * Convenience form with no project registration.
     */
    public static void migrateToAE4(RepoClient client,
                                    String ae4Target,
                                    String[] directives,
                                    String traceFile,
                                    int mode,
                                    String logFile)
            throws ObjectRepoException {

        migrateToAE4(client, ae4Target, directives, traceFile, mode, logFile, null);
    }

    /**
     * Runs a VC-to-AE4 migration. As called from main, client is connected to the AE4 target, and
     * ae4Target carries the VC source location: the -in URL, root/vcrepo.dat or the root
     * directory. logFile is the -v validation log; when it is null no stream is opened.
     */
    public static void migrateToAE4(RepoClient client,
                                    String ae4Target,
                                    String[] directives,
                                    String traceFile,
                                    int mode,
                                    String logFile,
                                    String exportFile)
            throws ObjectRepoException {

        AE4Migrator ae4Migrator = null;
        FileOutputStream log = null;
        try {
            long st = System.currentTimeMillis();
            Properties traceProps = loadProperties(traceFile);
            configureTrace(traceProps);
            configureLogging(traceProps);

            // The validation log is truncated if it already exists, because FileOutputStream opens
            // it without append.
            if (logFile != null)
                log = new FileOutputStream(new File(logFile));

            long st1 = System.currentTimeMillis();
            // log may be null when no validation was requested.
            ae4Migrator = new AE4Migrator(client, ae4Target, directives, mode, log);
            if (exportFile != null)
                ae4Migrator.registerProjects(exportFile);
            long st2 = System.currentTimeMillis();

            ae4Migrator.migrate();

            long st3 = System.currentTimeMillis();
            if (System.getProperty("logPerformance") != null) {
                float first = (float) (st1 - st) / (st3 - st) * 100;
                float med = (float) (st2 - st1) / (st3 - st) * 100;
                float last = (float) (st3 - st2) / (st3 - st) * 100;
                System.out.println("first step " + first + "%");
                System.out.println("middle step " + med + "%");
                System.out.println("final step " + last + "%");
                System.out.println("total time in ms " + Long.toString(st3 - st));
            }
        } catch (java.io.FileNotFoundException e) {
            // Failures opening the log are reported with logFile as the URI; any other IOException
            // from this block gets the same message.
            throw new OperationFailedException
                    ("Failed in opening validation log file", logFile, e);
        } catch (java.io.IOException e) {
            throw new OperationFailedException
                    ("Failed in opening validation log file", logFile, e);
        } catch (ObjectRepoException e) {
            throw e;
        } catch (RepoException e) {
            // Unlike migrateToVC, no URI is attached here.
            throw new OperationFailedException
                    ("Migration to AE4 failed with RepoException", null, e);
        } finally {
            // The log stream is closed before the migrator is destroyed, and a failing close is
            // ignored.
            if (log != null) {
                try {
                    log.close();
                } catch (IOException e) {
                }
            }
            if (ae4Migrator != null)
                ae4Migrator.destroy();
        }
    }

    /**
     * Returns null for a null name or a file that cannot be opened, printing a warning in the
     * latter case. If reading fails partway, the partly filled Properties object is returned.
     */
    private static Properties loadProperties(String propertiesFile) {
        Properties props = null;
        if (propertiesFile != null) {
            FileInputStream propertyStream = null;

            try {
                propertyStream = new FileInputStream(new File(propertiesFile));
                props = new Properties();
                props.load(propertyStream);
            } catch (FileNotFoundException e) {
                System.out.println("Warning: Failed in opening file with FileNotFoundException "
                        + propertiesFile);
            } catch (IOException e) {
                System.out.println("Warning: Failed in opening file with IOException "
                        + propertiesFile);
            } finally {
                try {
                    if (propertyStream != null)
                        propertyStream.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        return props;
    }

    /**
     * Opens a repository client for url, or returns null when url is null or the factory throws
     * RepoException; callers treat null as a connection failure.
     */
    private static RepoClient createClient(String url) {
        RepoClient client = null;
        if (url == null)
            return null;

        try {
            client = RepoFactory.newClient(url);
        } catch (RepoException e) {
        }

        return client;
    }

    /**
     * An instance counts as VC when its description has a rootDir property. A null instance also
     * counts as VC, which sends sources given only by root down the VC paths in main.
     */
    private static boolean isVcFormat(InstanceInfo ii) {
        if (ii == null)
            return true;

        return (ii != null && ii.getProperty("rootDir") != null);
    }

    /**
     * Builds session values for the target. If an existing instance with a rootDir is found, its
     * description file is deleted when its layout does not match the request. isRootRepo means the
     * target is a project root, and root is the -r directory, which may be null.
     */
    private static SessionValues prepareSessionValues(String instance,
                                                      boolean isRootRepo,
                                                      String root)
            throws com.tibco.infra.repository.OperationFailedException {

        SessionValues sessionValues = new SessionValues(instance, true);
        if (sessionValues.props.getProperty("repoFactory.instanceFilter") ==
                "local") {
            RepoFactory repoFactory = new RepoFactory(sessionValues.props);

            InstanceInfo ii =
                    repoFactory.getInstanceByName(sessionValues.instanceName,
                            sessionValues.type);

            if (ii != null) {
                String rootdir = ii.getTrimmedProperty("rootDir");
                if (rootdir != null) {
                    // Layout mismatch means a root-style request against a non-root instance, or
                    // the reverse. Example: isRootRepo false with rootDir '.' removes
                    // dirName/<name>.dat, or dirName/vcrepo.dat if the first delete fails.
                    if ((isRootRepo != rootdir.equals("."))) {
                        File file = new File(ii.getTrimmedProperty("dirName") +
                                "/" + ii.getName() + ".dat");
                        if (!file.delete()) {
                            //try VC
                            file = new File(ii.getTrimmedProperty("dirName") +
                                    "/vcrepo.dat");
                            file.delete();
                        }
                    } else {
                        //if root is not given, default it to the instance's directory
                        if (root == null) {
                            // Same layout: root defaults to dirName/<name>, and a rootDir that
                            // differs from root still removes dirName/<name>.dat.
                            root = ii.getTrimmedProperty("dirName") +
                                    "/" + ii.getName();
                        }
                        if (!rootdir.equals(root)) {
                            File file = new File(ii.getTrimmedProperty("dirName")
                                    + "/" + ii.getName() + ".dat");
                            file.delete();
                        }
                    }
                    repoFactory.destroy();
                }
            }
        }

        return sessionValues;
    }

    /**
     * Resolves session values to an instance through a short-lived factory; main treats a null
     * result as meaning the instance does not exist.
     */
    private static InstanceInfo lookupInstance(SessionValues sessionValues) {
        RepoFactory repoFactory = new RepoFactory(sessionValues.props);

        InstanceInfo ii =
                repoFactory.getInstanceByName(sessionValues.instanceName,
                        sessionValues.type);
        repoFactory.destroy();
        return ii;
    }

    /**
     * Creates a new empty target instance, VC or AE4 according to targetVCFormat. A VC target
     * counts as a project root when out is absent and root is given (out becomes root/vcrepo.dat)
     * or when out ends with vcrepo.dat; such an instance gets rootDir '.'.
     */
    public static void createTargetInstance(String out,
                                            String root,
                                            boolean targetVCFormat)
            throws RepoException, OperationFailedException {

        boolean instanceIsRoot = false;

        if (targetVCFormat) {
            if (out == null) {
                if (root != null) {
                    out = root + "/vcrepo.dat";
                    instanceIsRoot = true;
                }
            } else if (out.endsWith("vcrepo.dat")) {
                instanceIsRoot = true;
            }
        }

        SessionValues sessionValues = new SessionValues(out, true);

        RepoFactory repoFactory = new RepoFactory(sessionValues.props);
        ServerInfo si = null;

        // Remote targets need server info: the server is taken by name, or, for an http(s) URL,
        // only when exactly one known server is reported. Zero or several servers leave si null
        // and abort creation.
        if (sessionValues.props.getProperty("repoFactory.instanceFilter") !=
                "local") {
            if (sessionValues.serverName != null) {
                si = repoFactory.getServerByName(sessionValues.serverName);
            } else if (out != null &&
                    (out.startsWith("http:") || out.startsWith("https:"))) {
                //get si based on url
                ServerInfo[] serverList =
                        repoFactory.getKnownServers(sessionValues.userName,
                                sessionValues.password);

                if (serverList != null && serverList.length == 1)
                    si = serverList[0];
            }

            if (si == null) {
                throw new OperationFailedException
                        ("It is impossible to create a remote instance with null server info");
            }
        }

        InstanceInfo ii = new InstanceInfo(sessionValues.props);

        ii.put("instanceName", sessionValues.instanceName);
        // A fixed version string is stamped on every new instance.
        ii.put("version", "5.1.1");

        if (targetVCFormat) {
            //vc instance
            if (root == null) {
                // Example: with no localInstanceDir property and instance name se, root becomes
                // ./se.
                String localDir =
                        sessionValues.props.getProperty("repoFactory.localInstanceDir", ".");

                root = localDir + "/" + sessionValues.instanceName;
            }

            // A root instance stores rootDir '.', so its files sit beside vcrepo.dat; otherwise
            // rootDir points at root and FileName carries the instance name.
            if (instanceIsRoot) {
                ii.put("rootDir", ".");
                ii.put("instanceName", sessionValues.instanceName);
            } else {
                ii.put("rootDir", root);
                ii.put("FileName", sessionValues.instanceName);
            }

            ii.put("fileType", "VC");

            // When isVCRepo is set, root doubles as the local instance directory that the local
            // write below uses.
            if (sessionValues.isVCRepo) {
                ii.put("repoFactory.localInstanceDir", root);
            }
        } else {
            //ae4 instance
            ii.put("fileType", "XML");
        }

        // Creation path: on a server, authenticating first when the server reports security
        // enabled; for a local VC instance, by writing its description into the local instance
        // directory (default '.'); for a local AE4 instance, through the factory.
        if (si != null) {
            if (si.getProperty("isSecurityEnabled", "false").
                    equals("true")) {

                repoFactory.authentication(si,
                        sessionValues.userName,
                        sessionValues.password);
            }
            repoFactory.createNewInstance(si, ii, null);
        } else if (targetVCFormat) {
            String localInstanceDir =
                    ii.getProperty("repoFactory.localInstanceDir", ".");

            VCFileRepoServer.writeInstanceInfo(ii, localInstanceDir);
        } else {
            repoFactory.createNewInstance(null, ii, null);
        }
        repoFactory.destroy();
    }

    /**
     * Two session values name the same instance when their local instance directories resolve to
     * the same canonical path and their instance names match. A null src is replaced by values
     * built from root, and a side that is still null means not the same. A directory that cannot
     * be canonicalised is compared as written.
     */
    private static boolean isSameInstance(SessionValues src,
                                          SessionValues target,
                                          String root)
            throws com.tibco.infra.repository.OperationFailedException {

        if (src == null && root != null)
            src = new SessionValues(root, true);

        if (src == null || target == null)
            return false;

        boolean isSame = false;
        String srcLocalRepoDir =
                src.props.getProperty("repoFactory.localInstanceDir");
        String targetLocalRepoDir =
                target.props.getProperty("repoFactory.localInstanceDir");

        if (srcLocalRepoDir != null) {
            File file = new File(srcLocalRepoDir);
            try {
                srcLocalRepoDir = file.getCanonicalPath();
            } catch (IOException e) {
            }
        }
        if (targetLocalRepoDir != null) {
            File file = new File(targetLocalRepoDir);
            try {
                targetLocalRepoDir = file.getCanonicalPath();
            } catch (IOException e) {
            }
        }
        if (srcLocalRepoDir != null
                && targetLocalRepoDir != null &&
                srcLocalRepoDir.equals(targetLocalRepoDir)
                && src.instanceName.equals(target.instanceName)) {
            isSame = true;
        }

        return isSame;
    }

    /**
     * Checks whether the target sits inside the source's storage. For a VC source (src built from
     * root if absent), the target's canonical directory must lie strictly below the source's, e.g.
     * source /repos/se and target /repos/se/dat. For an AE4 source, the VC target (built from root
     * if absent) is its directory plus instance name and must equal the source directory, e.g.
     * /repos plus se against /repos/se.
     */
    private static boolean isInsideInstance(SessionValues src,
                                            SessionValues target,
                                            String root,
                                            boolean srcIsVC)
            throws com.tibco.infra.repository.OperationFailedException {
        if (srcIsVC) {
            if (src == null && root != null)
                src = new SessionValues(root, true);
        } else {
            if (target == null && root != null)
                target = new SessionValues(root, true);
        }

        if (src == null || target == null)
            return false;

        boolean isSame = false;
        String srcLocalRepoDir =
                src.props.getProperty("repoFactory.localInstanceDir");
        String targetLocalRepoDir =
                target.props.getProperty("repoFactory.localInstanceDir");

        if (srcLocalRepoDir != null) {
            File file = new File(srcLocalRepoDir);
            try {
                srcLocalRepoDir = file.getCanonicalPath();
            } catch (IOException e) {
            }
        }
        if (targetLocalRepoDir != null) {
            File file = new File(targetLocalRepoDir);
            try {
                targetLocalRepoDir = file.getCanonicalPath();
            } catch (IOException e) {
            }
        }
        if (srcIsVC) {
            if (srcLocalRepoDir != null && targetLocalRepoDir != null &&
                    targetLocalRepoDir.startsWith(srcLocalRepoDir) &&
                    !targetLocalRepoDir.equals(srcLocalRepoDir)) {
                isSame = true;
            }
        } else {
            File orig = new File(targetLocalRepoDir + "/" + target.instanceName);
            try {
                // Canonicalising resolves '.' and '..' so the equality test below compares real
                // locations.
                targetLocalRepoDir = orig.getCanonicalPath(); // remove '..'
            } catch (java.io.IOException e) {
            }
            if (srcLocalRepoDir != null && targetLocalRepoDir != null &&
                    targetLocalRepoDir.equals(srcLocalRepoDir))
                isSame = true;
        }

        return isSame;
    }

    /**
     * Flags a source that looks like a VC project but does not resolve. With root given:
     * root/vcrepo.dat exists, no instance is found for it, and an AESchemas folder sits beside it.
     * Without root, the same test runs on in and its parent directory. When root is given, in is
     * not examined, and every other case returns false.
     */
    private static boolean isInvalidProject(String in, String root)
            throws com.tibco.infra.repository.OperationFailedException {
        if (in == null && root == null)
            return false;

        if (root != null) {
            File rootDir = new File(root);
            if (rootDir != null && rootDir.exists()) {
                File vcrepoDatFile = new File(root + "/vcrepo.dat");
                if (vcrepoDatFile.exists()) {
                    SessionValues src = new SessionValues(vcrepoDatFile.getPath(), true);
                    InstanceInfo srcIns = lookupInstance(src);
                    if (srcIns != null)
                        return false;
                    String parentDir;
                    File datFile = new File(vcrepoDatFile.getPath());
                    if (datFile != null &&
                            datFile.getParent() != null) {
                        parentDir = datFile.getParent();
                        File schemaDir = new File(parentDir + "/AESchemas");
                        if (schemaDir.exists()) {
                            return true;
                        }
                    }
                }
            }
        } else {
            SessionValues inValues = new SessionValues(in, true);
            InstanceInfo inInstance = lookupInstance(inValues);
            if (inInstance != null)
                return false;

            String parentDir;
            File file = new File(in);
            if (file != null &&
                    file.getParent() != null) {
                parentDir = file.getParent();
                File schemaDir = new File(parentDir + "/AESchemas");
                if (schemaDir.exists()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Reads patterns one per line as UTF-8, trimming each and skipping empty lines, and keeps the
     * file's order.
     */
    private static String[] readDirectiveFile(String direFile)
            throws IOException, FileNotFoundException, UnsupportedEncodingException {

        //read and store patterns
        String[] directives = null;
        ArrayList<String> stack = new ArrayList<String>();
        String line;

        //read directive file
        FileInputStream fIn = new FileInputStream(new File(direFile));
        BufferedReader in = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
        while ((line = in.readLine()) != null) {
            if (line.length() > 0)
                stack.add(line.trim());
        }
        fIn.close();

        directives = new String[stack.size()];

        //copy patterns
        stack.toArray(directives);

        return directives;
    }

    /**
     * Builds trace settings and applies them to RepoTrace. Trace types from the system property go
     * to the console. A trace file with typesEnabled overrides them, sending output to the console
     * when traceDirectory is blank and to files in that directory otherwise.
     */
    private static void configureTrace(Properties traceProps)
            throws OperationFailedException {

        Properties props = new Properties();

        String cmdLineTrace =
                System.getProperty("com.tibco.infra.tools.trace.typesEnabled");
        if (cmdLineTrace != null) {
            //trace types given on the command line go to the console
            props.put("com.tibco.infra.tools.trace.typesEnabled", cmdLineTrace);
            props.put("com.tibco.infra.tools.trace.outputClass",
                    "com.tibco.infra.tools.io.StreamSink");
        }

        if (traceProps != null) {
            String tType =
                    traceProps.getProperty("com.tibco.infra.tools.trace.typesEnabled");
            String tDir = traceProps.getProperty("traceDirectory");

            if (tType != null) {
                props.put("com.tibco.infra.tools.trace.typesEnabled", tType);

                if (tDir == null || "".equals(tDir.trim())) {
                    props.put("com.tibco.infra.tools.trace.outputClass",
                            "com.tibco.infra.tools.io.StreamSink");
                } else {
                    props.put("com.tibco.infra.tools.trace.outputClass",
                            "com.tibco.infra.tools.io.TraceFileSink");

                    tDir = tDir.trim();
                    File traceDir = new File(tDir);

                    // mkdir creates only the last path element, so a missing parent directory
                    // makes this throw.
                    if (!traceDir.exists()) {
                        if (!traceDir.mkdir())
                            throw new OperationFailedException
                                    ("Can not create the trace directory " + tDir);
                    }
                }

                String tMxFlSz =
                        traceProps.getProperty("traceFileMaxSize");
                String tMaxFiles =
                        traceProps.getProperty("traceFileMaxNumber");
                String tFileName =
                        traceProps.getProperty("traceFileNamePrefix");

                // Default file prefix when the trace file names none.
                if (tFileName == null || "".equals(tFileName))
                    tFileName = "convert.trace";

                if (tDir != null && !"".equals(tDir)) {
                    props.put
                            ("com.tibco.infra.tools.trace.fileDirectory", tDir);
                }
                if (tMxFlSz != null && !"".equals(tMxFlSz)) {
                    props.put
                            ("com.tibco.infra.tools.trace.fileMaxSize", tMxFlSz);
                }
                if (tMaxFiles != null && !"".equals(tMaxFiles)) {
                    props.put
                            ("com.tibco.infra.tools.trace.fileMaxNumber", tMaxFiles);
                }
                props.put
                        ("com.tibco.infra.tools.trace.fileNamePrefix", tFileName);
            }
        }
        // Flushing and registration of this class's trace type happen even when no trace settings
        // were given.
        props.put("com.tibco.infra.tools.trace.flush", "true");
        RepoTrace.configure(props);
        RepoTrace.register(trace);
    }

    /**
     * Starts from a silent standard log with no stdout mappings. With properties, the level from
     * logLevel (default info) is enabled; only when logOperations is true are all four levels
     * mapped to a file sink in logDirectory (default ./log, prefix convert.log). Without
     * properties, logging stays disabled.
     */
    private static void configureLogging(Properties logProps)
            throws OperationFailedException {

        //remove the stdout mappings and disable logging by default
        Log.getStandardLog().removeMapping(LOG_LEVEL_INFO, "stdout");
        Log.getStandardLog().removeMapping(LOG_LEVEL_ERROR, "stdout");
        Log.getStandardLog().removeMapping(LOG_LEVEL_WARN, "stdout");
        Log.getStandardLog().removeMapping(LOG_LEVEL_DEBUG, "stdout");
        Log.getStandardLog().disable();

        if (logProps != null) {
            String lOps =
                    logProps.getProperty("logOperations");
            String lDir =
                    logProps.getProperty("logDirectory");
            String lLevel =
                    logProps.getProperty("logLevel");

            if (lLevel == null || "".equals(lLevel)) {
                lLevel = LOG_LEVEL_INFO;
            }

            // setLogLevel also writes the normalised level back into logProps.
            setLogLevel(lLevel, logProps);

            if (lOps != null && lOps.equalsIgnoreCase("true")) {
                File logDir;
                if (lDir == null || "".equals(lDir.trim())) {
                    lDir = new String("." +
                            System.getProperty("file.separator") + "log");
                } else {
                    lDir = lDir.trim();
                }

                logDir = new File(lDir);
                if (!logDir.exists()) {
                    if (!logDir.mkdir())
                        throw new OperationFailedException
                                ("Can not create the log directory " + lDir);
                }

                String lMxFlSz =
                        logProps.getProperty("logFileMaxSize");
                String lMaxFiles =
                        logProps.getProperty("logFileMaxNumber");
                String lFileName =
                        logProps.getProperty("logFileNamePrefix");


                Properties props = new Properties();

                if (lFileName == null || "".equals(lFileName))
                    lFileName = "convert.log";

                if (lDir != null && !"".equals(lDir)) {
                    props.put
                            ("com.tibco.infra.tools.trace.fileDirectory", lDir);
                }
                if (lMxFlSz != null && !"".equals(lMxFlSz)) {
                    props.put
                            ("com.tibco.infra.tools.trace.fileMaxSize", lMxFlSz);
                }
                if (lMaxFiles != null && !"".equals(lMaxFiles)) {
                    props.put
                            ("com.tibco.infra.tools.trace.fileMaxNumber", lMaxFiles);
                }
                props.setProperty
                        ("com.tibco.infra.tools.trace.fileNamePrefix", lFileName);

                props.setProperty("com.tibco.infra.tools.trace.flush", "true");

                // One sink instance receives every level, so all messages go to the same set of
                // log files.
                Sink sink = new TraceFileSink();
                sink.configure(props);

                Log.getStandardLog().setFlush(true);
                Log.getStandardLog().addMapping(LOG_LEVEL_INFO, sink);
                Log.getStandardLog().addMapping(LOG_LEVEL_ERROR, sink);
                Log.getStandardLog().addMapping(LOG_LEVEL_WARN, sink);
                Log.getStandardLog().addMapping(LOG_LEVEL_DEBUG, sink);
            }
        }
    }

    /**
     * Levels are cumulative from error upwards: error, then warn, info and debug. Example: 'WARN'
     * enables error and warn only, and an unknown value such as 'verbose' is treated as info and
     * enables error, warn and info. Null or empty input leaves the log untouched.
     */
    private static void setLogLevel(String option, Properties logProps) {
        if (option == null || "".equals(option)) {
            return;
        }

        String logLevel = LOG_LEVEL_INFO;

        if (LOG_LEVEL_ERROR.equalsIgnoreCase(option)) {
            logLevel = LOG_LEVEL_ERROR;
        } else if (LOG_LEVEL_WARN.equalsIgnoreCase(option)) {
            logLevel = LOG_LEVEL_WARN;
        } else if (LOG_LEVEL_INFO.equalsIgnoreCase(option)) {
            logLevel = LOG_LEVEL_INFO;
        } else if (LOG_LEVEL_DEBUG.equalsIgnoreCase(option)) {
            logLevel = LOG_LEVEL_DEBUG;
        } else {
            logLevel = LOG_LEVEL_INFO;
        }
        // Stores the canonical lower-case name, e.g. 'Debug' becomes 'debug'.
        logProps.setProperty("logLevel", logLevel);
        //first turn off all logging levels, then enable each level
        //up to and including the chosen one
        Log.getStandardLog().disable();
        Log.getStandardLog().enable(LOG_LEVEL_ERROR);
        if (LOG_LEVEL_ERROR.equals(logLevel)) {
            return;  //all done
        }
        Log.getStandardLog().enable(LOG_LEVEL_WARN);
        if (LOG_LEVEL_WARN.equals(logLevel)) {
            return;  //all done
        }
        Log.getStandardLog().enable(LOG_LEVEL_INFO);
        if (LOG_LEVEL_INFO.equals(logLevel)) {
            return;  //all done
        }
        Log.getStandardLog().enable(LOG_LEVEL_DEBUG);
        if (LOG_LEVEL_DEBUG.equals(logLevel)) {
            return;  //all done
        }
        return;  //all done
    }

    /**
     * Prints the help text; the program name comes from the WRAPPER_NAME system property, with a
     * fixed default.
     */
    public static void usage() {
        String progname = null;
        if (System.getProperties().getProperty("WRAPPER_NAME") == null)
            progname = "bw20migrate";
        else
            progname =
                    System.getProperties().getProperty("WRAPPER_NAME");
        System.out.print("\nUsage: ");
        System.out.print(progname);
        System.out.println(" -in <repoURL1> -out <repoURL2> -r <project root> [-n] [-o] [-y] [-v <log file>] "
                + "[-t <trace property file>] "
                + "[-d <directive file>] "
                + "[-p <deployment file>] "
                + "[-s <property file>]"
                + "[pattern] [pattern] ...");
        System.out.println("");
        System.out.println("Exactly 2 out of 3 of -in, -out and -r must be specified");
        System.out.println("");
        System.out.println("-in <repoURL1>  A source repository instance.");
        System.out.println("");
        System.out.println("-out <repoURL2> A target repository instance.");
        System.out.println("  * If source instance in AE4 format, target instance must be VC format");
        System.out.println("  * If source instance is VC format, target instance must be AE4 format");

        System.out.println("  * If the target instance does not exist, create a new one.");
        System.out.println("  * If the target instance already exists, without the -n flag, the existing ");
        System.out.println("    target instance's content is completed deleted.");

        System.out.println("  * If the source instance is in AE4 format, and the target instance does not");
        System.out.println("    exist, the -r flag must be specified.  If -out is specified, the");
        System.out.println("  * target instance will not have a vcrepo.dat file inside the project root");
        System.out.println("  * -out is not recommended for migrating a repository instance");
        System.out.println("  * from AE4 format to VC format");

        System.out.println("");

        System.out.println("-r <project root> A directory URI as the root of the VC repository instance.");
        System.out.println("  This option creates a vcrepo.dat file inside the specified <project root>");
        System.out.println("  If target instance is not specified, and source instance is in AE4 format, ");
        System.out.println("  migrate the AE4 instance to the specified directory");
        System.out.println("");
        System.out.println("-n append but not override target instance content.");
        System.out.println("");
        System.out.println("-o append and override target instance content.");
        System.out.println("  Append and override granuity is a file on AE4->VC migration.");
        System.out.println("  Append and override granuity is a repo node on VC->AE4 migration.");
        System.out.println("");
        System.out.println("-y migrate based on designer 4.x folder structure during AE4-VC migration");
        System.out.println("");
        System.out.println("-v <log file> apply schema validation on the VC files before VC->AE4 migration.");
        System.out.println("  If -v is not specified, no validation is done.");
        System.out.println("");
        System.out.println("-t <property file> A property file specifed log or trace options. If not ");
        System.out.println("  specified, default to converter.ini in $TIBCO_TRA_HOME/bin.");
        System.out.println("");
        System.out.println("-d <directive file> A file with a list of patterns. One pattern per line.");
        System.out.println("  pattern: a matching pattern such as /tibco/private/adapter/*.  Only nodes (or");
        System.out.println("  VFiles) matching the pattern will be converted.");
        System.out.println("");
        System.out.println("-p <directive file> A file with a list of  project id to project uri mapping");
        System.out.println("");
        System.out.println("-s <directive file> a property file with Global Variable overrides.");
        System.out.println("Any variable found in the file would set or override the corresponding variable from the project.");
        System.out.println("-s option only applies to 4.x to VC migration");


        System.out.println("");
        System.out.println("Examples of .dat to VC:");
        System.out.println(progname + " -in ./sdk_example.dat -r c:/repos/se");
        System.out.println(progname + " -in tibcr://sdk_example -r c:/repos/se");
        System.out.println(progname + " -in http://host:8080?sdk_example -r c:/repos/se/example");
        System.out.println(progname + " -in sdk_example.dat -r ./se \"/tibco/public/class/*\"");
        System.out.println(progname + " -in sdk_example.dat -r ./se \"*.[^s][^c][^c]\"");

        System.out.println("");
        System.out.println("Examples of VC to .dat:");
        System.out.println(progname + " -r c:/repos/se -out sdk_example.dat");
        System.out.println(progname + " -r c:/repos/se/example -out tibcr://sdk_example:server=TEST");
        System.out.println(progname + " -r exmaple -out http://host:8080?sdk_example -v convert.log");
        System.out.println(progname + " -r c:/repos/se -out sdk_example.dat \"/AESchemas/*\"");

        System.out.println("");
        System.out.println("Note: Patterns passed as command line arguments may be treated as");
        System.out.println("      special characters in some file systems.  Therefore, make sure to ");
        System.out.println("      put double quotes \"\" around patterns passed as command line auguments,");
        System.out.println("      or specify patterns in a file specified with the -d option.");
        System.out.println("");

    }

    /**
     * Error status of the last VC migration, set by migrateToVC and cleared by main after
     * reporting; being static, it is shared by all callers in the process.
     */
    private static boolean migrationFailed = false;
}
