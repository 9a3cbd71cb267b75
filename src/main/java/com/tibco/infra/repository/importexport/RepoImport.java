/*
 * Imports repository content from an instance file, either from the command line through main or
 * from code through the static importHelper overloads and the importOver methods. The file's
 * format is first read with RepoInstanceFormatPeekHandler, which returns a format name or null.
 * Files in "generic" format go to ImportExport or ImportFile; files in "AEXML" format can be
 * validated against .xsd schemas and are then fed to AE3XMLImporter. Instance fields hold the
 * overwrite, overwriteVar, merge, nullRef and exclude settings, and these must be set before an
 * import call reads them. The repository client is a static field shared by all instances, so
 * setClient must come before any importOver call.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RepoImport
{
       // print stack traces
       static RepoTraceType toolsPrintStackTrace =
               new RepoTraceType("ToolsPrintStackTrace");

       static{ RepoTrace.register(toolsPrintStackTrace); }

       /**
        * Global names whose contents an import must not overwrite. The field is null until the
        * first exclude call, and each later call appends one entry.
        */
       private GlobalName[] excludes = null;
       private boolean overwrite = false;         // default is not overwrite
       private boolean nullRef = false;
       private boolean overwriteVar = false;      // default not overwrite global var
       private boolean merge = false;             // default false

       private Object reserved = null;

       /**
        * Static, so every instance and the static helpers share it. setClient on any RepoImport
        * replaces it for all of them, and destroyClient destroys whichever client was set last.
        */
       private static RepoClient client = null;

       /**
        * get the instance file format
        * @param ist instance input stream
        * @return String
        */
       public static String checkFormat(InputStream ist)
       {
          InputSource is = new InputSource(ist);
          RepoInstanceFormatPeekHandler handler =
             new RepoInstanceFormatPeekHandler();
          // Returns whatever format name the handler reports. The importHelper overloads accept
          // only "generic" and "AEXML" and reject null.
          return handler.checkFormat(is);
       }

       public static void importHelper(RepoClient client, InputStream Is, String instFormat)
             throws RepoException, ImportFailureException
       {
           // Imports with no excludes and with overwrite, overwriteVar and nullRef all off.
           importHelper(client, Is, instFormat, null, false, false, false);
       }

       public static void importHelper(RepoClient client, InputStream Is, String instFormat,
         String[] excludes, boolean overwrite, boolean overwriteVar, boolean nullRef)
             throws RepoException, ImportFailureException
       {
            // A null format is rejected before the client is checked, so it throws even when the
            // client is null.
            if (instFormat == null)
                throw new ImportFailureException(ImportFailureException.XML_TYPE,
                    "Import file is neither  generic nor AEXML format");
            RepoImport ri = new RepoImport();
            // This assigns the shared static client, so it also changes the client seen by any
            // other RepoImport instance.
            ri.setClient(client);
            ri.setOverwrite(overwrite);
            ri.setOverwriteVar(overwriteVar);
            ri.setNullRef(nullRef);
            if (excludes != null)
            {
                // Each exclude must start with '/', or exclude throws RepoException before
                // anything is imported.
                for(int i=0; i<excludes.length; i++)
                    ri.exclude(excludes[i]);
            }

            // no client, nothing to import
            if (ri.client == null) return;

            // intern() returns the canonical instance, and string literals are interned, so ==
            // here works like a case-sensitive equals. A value such as "Generic" falls through to
            // the exception, whereas main compares with equalsIgnoreCase.
            if (instFormat.intern() == "generic")
            {
               // Flags are derived in two steps: overwrite true gives YES and false gives NO, then
               // a true merge flag replaces either one with MERGE.
               int flags = ri.overwrite? MergeOptions.YES
                                       : MergeOptions.NO;
               if (ri.merge) flags = MergeOptions.MERGE;
               // Without excludes, the flags and booleans go straight to importOver. With
               // excludes, they are bundled together with the exclude array in an
               // ExcludeMergeOptions.
               if (ri.excludes == null)
                   ImportExport.importOver(ri.client, Is, flags, ri.nullRef, ri.overwriteVar);
               else
                   ImportExport.importOver(ri.client, Is,
                       new ImportExport.ExcludeMergeOptions(ri.excludes, flags, ri.nullRef, ri.overwriteVar));
               // The generic import is committed here, while the AEXML branch commits inside
               // importOver(Reader, MergeOptions).
               ri.client.commit();
            }
            else if (instFormat.intern() == "AEXML")
            {
                // Null merge options make importOver build its options from the settings copied
                // onto ri above, including the excludes. InputStreamReader decodes the bytes with
                // the platform default charset.
                ri.importOver(new InputStreamReader(Is), null);
            }
            else
            {
                throw new ImportFailureException(ImportFailureException.XML_TYPE,
                    "Import file is neither  generic nor AEXML format");
            }
       }

       /**
        * Takes ready-made merge options instead of separate flags, so no excludes or flags are set
        * on the RepoImport itself.
        */
       public static void importHelper(RepoClient client, InputStream Is, String instFormat,
                                       MergeOptions options)
           throws RepoException, ImportFailureException
       {
            if (instFormat == null)
                throw new ImportFailureException(ImportFailureException.XML_TYPE,
                    "Import file is neither  generic nor AEXML format");
            RepoImport ri = new RepoImport();
            ri.setClient(client);

            // no client, nothing to import
            if (ri.client == null) return;

            if (instFormat.intern() == "generic")
            {
                // The caller's options are passed through unchanged, and the import is committed
                // right after.
                ImportExport.importOver(ri.client, Is, options);
                ri.client.commit();
            }
            else if (instFormat.intern() == "AEXML")
            {
                // When options is non-null, importOver always calls importer.overwrite(). When
                // options is null, it falls back to ri's defaults, which are all false, so
                // overwrite() is not called.
                ri.importOver(new InputStreamReader(Is), options);
            }
            else
            {
                throw new ImportFailureException(ImportFailureException.XML_TYPE,
                    "Import file is neither  generic nor AEXML format");
            }
       }


       /**
        * validate the instance.
        * @param Is - instance inputstream
        * @param errors - an OutputStream that may be null
        * @param schemas - schema file names
        * @return boolean true if validate success
        * @exception SAXException
        * @exception IOException
        */
       public static boolean validate(
                InputStream Is, OutputStream errors, String[] schemas )
                           throws SAXException, IOException
       {
            // Uses error level 1, which the usage text describes as errors and warnings, and
            // case-insensitive enumeration matching.
            return AE3XMLValidator.validate(Is, schemas, errors, 1, false);
       }

       /**
        * validate the instance.
        * @param Is - instance inputstream
        * @param errors - an OutputStream that may be null
        * @param schemas - schema file names
        * @param errorLev - validation error level
        * @param caseSensitive - case sensitive in enumeration facet matching
        * @return boolean true if validate success
        * @exception SAXException
        * @exception IOException
        */
       public static boolean validate(
                InputStream Is, OutputStream errors, String[] schemas, int errorLev, boolean caseSensitive )
                           throws SAXException, IOException
       {
            // errorLev follows the -lev meanings listed in printUsage: 1 for errors and warnings,
            // 2 for errors only, 3 for warnings only.
            return AE3XMLValidator.validate(Is, schemas, errors, errorLev, caseSensitive);
       }

       /**
        * determines if we should overwrite objects with existing names
        * @param overwrite True if we overwrite, false if we don't
        */
       public void setOverwrite(boolean overwrite)
       {
            this.overwrite = overwrite;
       }

       /**
        * get overwrite flag
        * @return boolean overwrite flag
        */
       public boolean getOverwrite()
       {
            return overwrite;
       }

       /**
        * determines if we should overwrite global variables with existing names
        * @param overwriteVar True if we overwrite, false if we don't
        */
       public void setOverwriteVar(boolean overwriteVar)
       {
            this.overwriteVar = overwriteVar;
       }

       /**
        * get overwriteVar flag
        * @return boolean overwriteVar flag
        */
       public boolean getOverwriteVar()
       {
            return overwriteVar;
       }

       /**
        * determines if we should merge as an option.
        * @param merge True if we do merge option, false if not
        */
       public void setMerge(boolean merge)
       {
            this.merge = merge;
       }

       /**
        * get merge flag
        * @return boolean merge flag
        */
       public boolean getMerge()
       {
            return merge;
       }

       /**
        * determines if we should set unset reference to null reference
        * @param nullRef
        */
       public void setNullRef(boolean nullRef)
       {
            this.nullRef = nullRef;
       }

       /**
        * get nullRef flag
        * @return boolean nullRef flag
        */
       public boolean getNullRef()
       {
            return nullRef;
       }

       /**
        *  exclude directory or object from import
        *  @param path
        *  @throws RepoException
        */
       public void exclude(String path) throws RepoException
       {
            // Only absolute global names are accepted. A null path throws NullPointerException
            // here.
            if (! path.startsWith("/"))
                throw new RepoException("-exclude got "+path+", format is -exclude <globalname>,\n" +
                               "where globalname must start with a '/'.\n" +
                               "i.e. -exclude /tibco/public/class");

            GlobalName gn = new GlobalName(path);
            // The array grows by exactly one: the old entries are copied and the new name goes
            // last. After "/a" and "/b", adding "/c" gives a new array of length 3. Duplicates are
            // not checked, so a path given twice is stored twice.
            GlobalName[] tmp = (excludes==null) ? new GlobalName[1]
                                            : new GlobalName[excludes.length+1];
            if (excludes==null)
                tmp[0]=gn;
            else
            {
                for(int i=0; i<excludes.length; i++)
                    tmp[i]=excludes[i];
                tmp[excludes.length]=gn;
            }
            excludes= null;
            excludes=tmp;
       }

       public GlobalName[] getExcludes()
       {
            // Returns the field's own array, or null when nothing has been excluded.
            return excludes;
       }

       /**
        * get the instance file format
        * @param file
        * @return String
        * @throws FileNotFoundException
        */
       public String checkFormat(File file) throws FileNotFoundException
       {
            // FileReader decodes with the platform default charset. It throws
            // FileNotFoundException when the file cannot be opened, and main turns that into exit
            // status -1.
            FileReader fileReader  = new FileReader  (file);
            InputSource is = new InputSource(fileReader);
            RepoInstanceFormatPeekHandler handler =
               new RepoInstanceFormatPeekHandler();
            return handler.checkFormat(is);
       }

       /**
        * get the instance file format
        * @param r
        * @return String
        */
       public String checkFormat(Reader r)
       {
            InputSource is = new InputSource(r);
            RepoInstanceFormatPeekHandler handler =
               new RepoInstanceFormatPeekHandler();
            return handler.checkFormat(is);
       }

       public void setClient(RepoClient rc)
       {
            // Assigns the static field, so the new client applies to every instance.
            client = rc;
       }

       public void destroyClient()
       {
            // The field still refers to the destroyed client afterwards.
            if (client != null) client.destroy();
       }

       /**
        * Try to import the xml from the given File into the global repository.
        * @param inputFile the file to import from
        * @exception RepoException if there is a repository error
        * @exception FileNotFoundException if the file cannot be opened
        * @exception ImportFailureException if the import fails
        */
       public void importOver(File inputFile)
           throws RepoException, FileNotFoundException,
                                 ImportFailureException
       {
            // Options are built from the current instance settings, so the setters and exclude
            // must be called first. setClient must also have run, because commit is called on the
            // shared client.
            FileInputStream fileInputStream = new FileInputStream(inputFile);
            InputSource is = new InputSource( fileInputStream );
            ImportExport.AEXMLExcludeMergeOptions opts = new ImportExport.AEXMLExcludeMergeOptions(
                                                   excludes, overwrite, nullRef, overwriteVar);
            AE3XMLImporter importer = new AE3XMLImporter( client, is, opts );
            // overwrite() runs only when the flag is on. overwriteGlobalVars() always runs, and
            // the overwriteVar setting reaches the importer through opts.
            if (overwrite)
                importer.overwrite();
            importer.overwriteGlobalVars();
            client.commit();
       }

       public void importOver( Reader r )
                          throws RepoException, ImportFailureException
       {
            // Null merge options mean the options come from this instance's settings, and the
            // import is committed.
            importOver(r, null);
       }

       /**
        * Try to import the xml from the given reader into the repository.
        * @param r             Reader of an AEXML file
        * @param mergeOptions MergeOptions are the merge options in AEXML object
        * @exception RepoException if there is a repository error
        */
       public void importOver(Reader r, MergeOptions mergeOptions)
                          throws RepoException, ImportFailureException
       {
           // Always commits when the import finishes.
           this.importOver(r, mergeOptions, true);
       }

       /**
        * Passing false for commit leaves the import uncommitted, and the caller must commit
        * through the shared client.
        */
       public void importOver(Reader r, MergeOptions mergeOptions, boolean commit)
                          throws RepoException, ImportFailureException
       {
            InputSource is = new InputSource(r);
            AE3XMLImporter importer = null;
            // Without explicit options, this instance's excludes and flags decide the import, and
            // overwrite() depends on the overwrite flag.
            if (mergeOptions == null)
            {
                ImportExport.AEXMLExcludeMergeOptions opts = new ImportExport.AEXMLExcludeMergeOptions(
                                                       excludes, overwrite, nullRef, overwriteVar);
                importer = new AE3XMLImporter( client, is, opts);
                if (overwrite) importer.overwrite();
            }
            else
            {
                // With explicit merge options, the instance's excludes and flags are not used, and
                // overwrite() is called unconditionally.
                importer = new AE3XMLImporter( client, is, mergeOptions);
                importer.overwrite();
            }
            importer.overwriteGlobalVars();
            if (commit) client.commit();
       }

       public static void main ( String [] args)
       {
            // Appends ImportExportAPI to any trace types already enabled by the property, so "Foo"
            // becomes "Foo,ImportExportAPI". Tracing is then configured from all system
            // properties.
            String p = System.getProperty("com.tibco.infra.tools.trace.typesEnabled");
            if ( p== null) {
                System.setProperty("com.tibco.infra.tools.trace.typesEnabled", "ImportExportAPI");
            }
            else {
                System.setProperty("com.tibco.infra.tools.trace.typesEnabled", p + ",ImportExportAPI");
            }
            RepoTrace.configure(System.getProperties());

            // Replaces the trace type registered by the static initializer with a newly registered
            // instance. The catch blocks below test this instance's on flag.
            toolsPrintStackTrace = new RepoTraceType("ToolsPrintStackTrace");
            RepoTrace.register(toolsPrintStackTrace);

            Stack argumentStack = new Stack();
            RepoImport r = new RepoImport();
            String fileName=null;
            String instFormat=null;
            // continueErrors and validate are used as 0/1 switches.
            int continueErrors = 0;
            int validate = 1;
            ArrayList schemaList = new ArrayList();
            String[] schemas=null;
            String errorFileName = null;
            int errorLev = 1;
            boolean caseSensitive = false;
            RepoClient client = null;
            // -1 means no timeout was given. Only positive values reach setOperationTimeout.
            int timeout = -1;
            String urlString = null;
            // Timing output is turned on just by the property being present, whatever its value.
            boolean performance = (System.getProperty("com.tibco.infra.repository.importexport.performance") != null);
            long startTime=0, endTime = 0;

            try
            {
                // Pushes the arguments from the last one down to args[1], so args[1] ends on top
                // and pops come out in command-line order. args[0] is never pushed: with args {x,
                // -url, u, f.exp}, the pops give -url, u, f.exp.
                for (int i = args.length - 1; i > 0; --i)
                    argumentStack.push(args[i]); // Reverse the array.

                // With nothing to parse, usage is printed and main returns without calling
                // System.exit.
                if (argumentStack.isEmpty()) {
                    printUsage();
                    return;
                } else {
                    while (! argumentStack.isEmpty()) {
                        String opt = (String)argumentStack.peek();
                        // The argument is peeked rather than popped, so the first non-option stays
                        // on the stack for the file-name loop.
                        if (! opt.startsWith("-"))    // first non-option argument signals
                           break;                     // end of options
                        argumentStack.pop();

                        // Options are matched case-insensitively. Each option that takes a value
                        // pops the next argument as that value.
                        if (opt.equalsIgnoreCase("-overwrite"))
                            r.setOverwrite(true);
                        else if (opt.equalsIgnoreCase("-overwriteVar"))
                            r.setOverwriteVar(true);
                        else if (opt.equalsIgnoreCase("-mergeContent"))
                            r.setMerge(true);
                        else if (opt.equalsIgnoreCase("-nullRef"))
                            r.setNullRef(true);
                        else if (opt.equalsIgnoreCase("-continue"))
                            continueErrors = 1;
                        else if (opt.equalsIgnoreCase("-novalidate"))
                            validate = 0;
                        else if (opt.equalsIgnoreCase("-caseSensitive"))
                            caseSensitive = true;
                        else if (opt.equalsIgnoreCase("-url"))
                        {
                            // A missing URL value exits with status -1.
                            if (argumentStack.isEmpty()) {
                                System.err.println( "Expected repository URL after -url" );
                                System.exit(-1);
                            } else {
                                urlString = (String)argumentStack.pop();
                            }
                        }
                        else if (opt.equalsIgnoreCase("-exclude"))
                            r.exclude((String)argumentStack.pop());
                        else if (opt.equalsIgnoreCase("-log"))
                            errorFileName = (String)argumentStack.pop();
                        else if (opt.equalsIgnoreCase("-lev")) {
                            try {
                                // Only 1, 2 or 3 is accepted. Non-numeric and out-of-range values
                                // both exit with -1.
                                errorLev = Integer.valueOf((String)argumentStack.pop()).intValue();
                                if (errorLev<1 || errorLev>3) {
                                    System.err.println( "Unknown validation error level.  Type 'RepoImport' for help." );
                                    System.exit(-1);
                                }
                            } catch (NumberFormatException ex) {
                                System.err.println( "Unknown validation error level.  Type 'RepoImport' for help." );
                                System.exit(-1);
                            }
                        }
                        else if (opt.equalsIgnoreCase("-timeout")) {
                            // Parsing the timeout, including popping its value, is left to
                            // ImportFile.parseTimeout.
                            timeout = ImportFile.parseTimeout(argumentStack);
                        }
                        else if (opt.equalsIgnoreCase("-help")) {
                            // parseHelp always ends the process, so the option loop never
                            // continues after -help.
                            parseHelp(argumentStack);
                        }
                        else {
                            System.err.println( "Unknown argument " + opt );
                            System.exit(-1);
                        }
                    }

                    if (argumentStack.isEmpty()) {
                        System.err.println( "Expected the name of the import file.  Type 'RepoImport' for help." );
                        System.exit(-1);
                    } else {
                        // Each remaining argument ending in .xsd is a schema, and the first other
                        // argument is the import file. With "a.exp s1.xsd b.exp s2.xsd", fileName
                        // is a.exp, the schemas are s1.xsd and s2.xsd, and b.exp is ignored.
                        // Options placed after the file name are ignored the same way.
                        while (argumentStack.size()>0) {
                            String fname = (String)argumentStack.pop();
                            if (fname.endsWith(".xsd"))
                                schemaList.add(fname);
                            else
                                fileName = fileName==null?fname:fileName;
                        }
                    }
                }

                // -url is checked only after all arguments have been read.
                if (urlString == null) {
                    System.err.println( "Expected -url to specify repository, " +
                                        "type 'RepoImport' for help." );
                    System.exit(-1);
                }

                File file = new File(fileName);
                try {
                    // The format is read from the file before any repository connection is opened.
                    instFormat = r.checkFormat(file);
                } catch (FileNotFoundException fe) {
                    System.out.println(fe.toString() + " exit...");
                    System.exit(-1);
                }

                if (instFormat == null) {
                    System.out.println("Import file must be in generic or AEXML format, exit...");
                    System.exit(-1);
                }

                // The format name is matched case-insensitively here, unlike the interned
                // comparison in importHelper.
                if (instFormat.equalsIgnoreCase("generic")) {
                    // The generic path never calls r.setClient. ImportFile.doImport receives the
                    // client and every setting directly.
                    client = RepoUtilities.connectURL(urlString);
                    if (timeout > 0)
                        client.setOperationTimeout(timeout);

                    System.out.println("Start importing from generic format file...");
                    // Prints the start time in milliseconds. The end message shows the elapsed
                    // time in seconds, so 2500 ms prints as 2.5 secs.
                    if (performance) {
                        startTime = System.currentTimeMillis();
                        System.out.println(startTime);
                    }
                    ImportFile.doImport(client, file, r.getOverwrite(),
                                        r.getExcludes(), r.getNullRef(), r.getOverwriteVar(), false, r.getMerge());
                    if (performance) {
                        endTime = System.currentTimeMillis();
                        // display time to op
                        System.out.println(endTime + ", time taken was " + ((endTime - startTime) / 1000.0) + " secs");
                    }
                } else if (instFormat.equalsIgnoreCase("AEXML")) {
                    // Validation runs before connecting, so a failing file exits without ever
                    // opening a repository connection unless -continue was given.
                    if (validate != 0) {
                        // schemas stays null when no .xsd files were given, and that null is
                        // passed to the validator.
                        if (schemaList.size()>0)
                        {
                            schemas = new String[schemaList.size()];
                            schemaList.toArray(schemas);
                        }

                        // errorFileName is null when -log was not given.
                        if (!AE3XMLValidator.validate(fileName, schemas, errorFileName, errorLev,
                                                      caseSensitive)
                            && continueErrors == 0)
                        {
                            System.err.println( "Exit without importing.  Please check log file for error information." );
                            System.exit(-1);
                        }
                    }
                    client = RepoUtilities.connectURL(urlString);
                    if (timeout > 0)
                        client.setOperationTimeout(timeout);
                    // Required here because importOver(File) commits through the static client.
                    r.setClient(client);
                    System.out.println("Start importing from AEXML format file...");
                    if (performance) {
                        startTime = System.currentTimeMillis();
                        System.out.println(startTime);
                    }
                    // importOver(File) commits the import itself.
                    r.importOver(file);
                    if (performance) {
                        endTime = System.currentTimeMillis();
                        // display time to op
                        System.out.println(endTime + ", time taken was " + ((endTime - startTime) / 1000.0) + " secs");
                    }
                } else {
                    // Any other format name only prints a hint and falls through to exit status 0.
                    System.out.println("This may be a vc format file.  Pleae use RepoConvert to process it.");
                }

                // On success the connection is destroyed before System.exit(0).
                if (client!=null) client.destroy();
            }
            catch (ImportFailureException e) {
                // Every handler destroys the client if one was connected, reports the error,
                // prints the stack trace when ToolsPrintStackTrace is on, and exits with -1. An
                // import failure is reported through ImportFile.handleImportFailure rather than by
                // its message.
                if (client!=null) client.destroy();
                ImportFile.handleImportFailure(e);
                if (toolsPrintStackTrace.on) toolsPrintStackTrace.trace(e);
                System.exit(-1);
            }
            catch (RepoException e) {
                if (client!=null) client.destroy();
                System.err.println(e.getMessage());
                if (toolsPrintStackTrace.on) toolsPrintStackTrace.trace(e);
                System.exit(-1);
            }
            catch (IOException e) {
                if (client!=null) client.destroy();
                System.err.println(e.getMessage());
                if (toolsPrintStackTrace.on) toolsPrintStackTrace.trace(e);
                System.exit(-1);
            }
            catch (Exception e) {
                if (client!=null) client.destroy();
                System.err.println(e.getMessage());
                if (toolsPrintStackTrace.on) toolsPrintStackTrace.trace(e);
                System.exit(-1);
            }
            catch (Throwable t) {
                // Catches Errors and any other Throwable that is not an Exception, and reports it
                // as an internal error.
                if (client!=null)
                    client.destroy();
                if (toolsPrintStackTrace.on)
                    toolsPrintStackTrace.trace(t);
                System.err.println( "Internal error " + t.getMessage() );
                System.exit( -1);
            }
            // Reached only when no earlier exit happened. This includes the case of an
            // unrecognised format.
            System.exit(0);
    }

    /**
     * Writes the usage text to standard output. It runs when nothing follows args[0] and for -help
     * given without a topic.
     */
    private static void printUsage()
    {
        System.out.println("Usage:");
        System.out.println("RepoImport -url <url> [options] <import file> [<schema file>] [<schema file>]...");
        System.out.println("  -url <url>          Imports from the specified URL.");
        System.out.println("                      Type 'RepoImport -help url' for");
        System.out.println("                      information on the url format");
        System.out.println("                      (-url must be specified)");
        System.out.println("");
        System.out.println("  options");
        System.out.println("");
        System.out.println("  -novalidate          Do not validate instance file in AEXML format.");
        System.out.println("                       This option does not apply to instance file in generic format.");
        System.out.println("  -caseSensitive       Case-sensitive XML validation in enumeration facet matching");
        System.out.println("                       This option does not apply to instance file in generic format.");
        System.out.println("  -continue            Continue import even there is validation error in instance file.");
        System.out.println("                       This option does not apply to instance file in generic format.");
        System.out.println("  -log < file>          Log validation warning/error in the specified log file.");
        System.out.println("                       If no file is specified, default to file \"default.log\" in current directory.");
        System.out.println("                       This option does not apply to instance file in generic format.");
        System.out.println("  -lev <1|2|3>         Validation output message level.");
        System.out.println("                       1 means error and warning, 2 means error only, 3 means warning only. Default to 1");
        System.out.println("                       This option does not apply to instance file in generic format.");
        System.out.println("  -overwrite           Imported objects replace existing objects if same name object exists.");
        System.out.println("                       Otherwise, existing objects are left unchanged");
        System.out.println("  -overwriteVar        Imported objects replace existing global variable if same name variable exists.");
        System.out.println("                       Otherwise, existing global variables are left unchanged");
        System.out.println("  -nullRef             Sets reference points to non-existing node to null reference.");
        System.out.println("                       Otherwise, an empty object is created.");
        System.out.println("  -exclude <obj>       Do not overwrite the contents of the given");
        System.out.println("                       directory or object. (recursive)");
        System.out.println("                       Use multiple -exclude arguments to specify multiple");
        System.out.println("                       objects and directories");
        System.out.println(" arguments");
        System.out.println(" <import file>     The instance file. Instance file may have any extension but .xsd");
        System.out.println(" <schema file>     <optional> Schema file must have extension .xsd");
        System.out.println("                   This argument does not apply to instance file in generic format");
        System.out.println("");
        System.out.println( "Examples:" );
        System.out.println("");
        System.out.println( "RepoImport -url " + File.separator + "repos" + File.separator +
            "MyLocalRepo.dat -continue MyLocalFile.exp Repository.xsd myAdapter.xsd AESDK.xsd AEService.xsd AESchema.xsd" );
        System.out.println( "RepoImport -url tibcr://MyRemoteRepo -novalidate MyLocalFile.exp Repository.xsd" );
        System.out.println( "RepoImport -url tibcr://MyRemoteRepo -exclude /tibco/public/class -exclude /tibco/public/sequence -continue JustPrivate.exp Repository.xsd" );
        System.out.println("");
        System.out.println("Notes:");
        System.out.println("Large repositories may take a long time to import, please be patient.");
    }

    /**
     * Never returns normally. With no topic it prints usage and exits 0; "url", matched
     * case-sensitively, prints RepoExport.urlUsage and exits 0.
     */
    static void parseHelp( Stack argumentStack) {
        String help = "";

        if (argumentStack.isEmpty()) {
            printUsage();
            System.exit(0);
        } else {
            help = (String)argumentStack.pop();
            if (help.equals("url")) {
                RepoExport.urlUsage();
                System.exit(0);
            }
        }
        // Reached only for a topic other than "url", which exits with -1.
        System.err.println( "No additional help available for: " + help);
        System.exit(-1);
    }
}
