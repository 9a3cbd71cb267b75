/*
 * Imports access-control rules from an XML security file into a remote repository, through the
 * instance API or from the command line. A caller sets the client and the overwrite and delete
 * flags. doImport then parses the file with a SecurityImportLoader and applies the ACLs it loaded.
 * The client is a static field shared by every instance. main parses options from a stack,
 * connects to a tibcr URL, imports the named file with merge options built from the flags, and
 * exits with 0 on success or -1 on failure.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.InputSource;

public class SecurityImport 
{
    // When on, exceptions caught in main are traced with their stack traces
    static RepoTraceType toolsPrintStackTrace = new RepoTraceType("ToolsPrintStackTrace");
    
    static {
    	RepoTrace.register(toolsPrintStackTrace);
    }

    
    /**
     * Static, so setClient on any instance replaces the client for all instances, and
     * destroyClient acts on whichever client was set last.
     */
    private static RepoClient client = null;

    // Array of exclude directories
    private GlobalName[] excludes = null;

    // overwrite
    private boolean overwrite = false;

    // delete
    private boolean delete = false;

    // SecurityImport loader
    private SecurityImportLoader loader = null;
    
    // overwrite
    public void setOverwrite( boolean overwrite ) {
    	this.overwrite = overwrite;
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    // delete
    public void setDelete( boolean delete ) {
    	// Setting delete here does not also set overwrite. Only main's -delete handling sets both.
    	this.delete = delete;
    }

    public boolean getDelete() {
        return delete;
    }

    // exclude
    public void exclude( String dirName ) throws RepoException {
        // Appends one exclusion directory. A name that does not start with '/' raises a
        // RepoException with the usage text and leaves the list unchanged.
        if ( !dirName.startsWith("/") ) {
            throw new RepoException("-exclude got " + dirName + ", format is -exclude <globalname>,\n" +
                                    "where globalname must start with a '/'.\n" +
                                    "i.e. -exclude /tibco/public/class");
        }
        GlobalName dir = new GlobalName(dirName);
        // The array grows by one per call, with the old entries copied first. Order of addition is
        // preserved, and duplicates are kept.
        GlobalName[] newExcludes = (excludes == null) ?
            new GlobalName[1] : new GlobalName[excludes.length + 1];
        
        if ( excludes == null ) {
            newExcludes[0] = dir;
        } else {
            int len = excludes.length;
            for ( int i = 0; i < len; ++i ) {
                newExcludes[i] = excludes[i];
            }
            newExcludes[len] = dir;
        }
        excludes = null;
        excludes = newExcludes;
    }
    
    public GlobalName[] getExcludes() {
        return excludes;
    }

    
    public void setClient( RepoClient theClient ) {
        client = theClient;
    }

    /**
     * Releases the shared client if one was set. The field is not cleared afterwards.
     */
    public void destroyClient() {
        if (client != null) {
            client.destroy();
        }
    }

    /**
     * Loads the security instance to the repository
     *
     * @param is InputStream for retrieving the file to be imported
     * @param mo MergeOptions instance controlling the import.
     *           If null, security merge options built from the overwrite and delete settings are used.
     * @param aUrl The URL for the repository where this export is imported.
     *
     * @exception ImportFailureException
     */
    public void doImport(InputStream is, MergeOptions mo, String aUrl) throws RepoException, ImportFailureException {
    	// The same InputSource is passed both to the loader's constructor and to load.
    	InputSource source = new InputSource(is);
        // Null options fall back to security merge options built from this instance's overwrite
        // and delete flags, which both default to false.
        if( mo == null ) {
        	mo = new ImportExport.SecurityMergeOptions( this.overwrite, this.delete );
        }

        // A new loader is created on every call and kept in the field, replacing any earlier one.
        loader = new SecurityImportLoader(aUrl, client, mo, source);
        // If load throws, the exception leaves this method before setAcls is reached.
        loader.load(source);

        // Apply the loaded ACLs
        loader.setAcls();

        return;
    }
 	

    // Turn on the ImportExportAPI trace type unless it's already been turned on.
    // This is the main routine that executes when SecurityImport is 
    // invoked
    public static void main( String[] args )
    {
        String typesEnabled = System.getProperty("com.tibco.infra.tools.trace.typesEnabled");
        // ImportExportAPI is added to any trace types already listed, separated by a comma. This
        // has to happen before RepoTrace.configure reads the properties.
        if( typesEnabled == null ) {
            System.setProperty("com.tibco.infra.tools.trace.typesEnabled", "ImportExportAPI");
        } else {
            System.setProperty("com.tibco.infra.tools.trace.typesEnabled",
                               typesEnabled + ",ImportExportAPI");
        }
        
        // Configure tracing from the system properties
        RepoTrace.configure(System.getProperties());
        // Registered again after configuration, replacing the trace type created in the static
        // initializer.
        toolsPrintStackTrace = new RepoTraceType("ToolsPrintStackTrace");
        RepoTrace.register(toolsPrintStackTrace);
        
        Stack argStack = new Stack();
        SecurityImport ri = new SecurityImport();
        String fileName = null;
        RepoClient rclient = null;
        String url = null;
        int timeout = -1; // -1 means default value

        boolean isperformance = System.getProperty("com.tibco.infra.repository.importexport.performance") != null;

        try {
            // Pushed from the last argument down to index 1, so pops return the arguments in
            // command-line order, starting at the second one.
            for( int i = args.length-1; i > 0; --i ) {
                argStack.push(args[i]);
            }
            
            // With nothing on the stack, usage is printed and main returns without an exit code.
            if( argStack.isEmpty() ) {
                printUsage();
                return;
            }
            
            // Options are consumed while the top of the stack starts with '-'. The first other
            // argument ends parsing and becomes the import file name.
            while( !argStack.isEmpty() ) {
                String arg = (String)argStack.peek();
                if( !arg.startsWith("-") ) {
                    break;
                }
                argStack.pop();
                if ( arg.equalsIgnoreCase( "-overwrite" ) ) {
                	ri.setOverwrite( true );
                } else if ( arg.equalsIgnoreCase( "-delete" ) ) {
                	// -delete also turns on overwrite, so -delete alone imports with both flags
                	// set, as the usage text states.
                	ri.setDelete( true );
                    ri.setOverwrite ( true );
                } else if ( arg.equalsIgnoreCase( "-url" ) ) {
                    if( argStack.isEmpty() ) {
                        System.err.println( "Expected repository URL after -url" );
                        System.exit(-1);
                    }
                    url = (String)argStack.pop();
                    // Only tibcr URLs are accepted. Any other URL exits with -1 before connecting.
                    if (!url.startsWith("tibcr")) {
                        System.err.println("Importing security to a local repository is not allowed");
                        System.exit(-1);
                    }
                } else if ( arg.equalsIgnoreCase( "-timeout" ) ) {
                    timeout = ImportFile.parseTimeout(argStack);
                } else if ( arg.equalsIgnoreCase( "-help" ) ) {
                    // parseHelp exits the process in every case, so the loop never resumes after
                    // -help.
                    parseHelp(argStack);
                } else {
                    System.err.println( "Unknown argument " + arg );
                    System.exit(-1);
                }
            }
            if( argStack.isEmpty() ) {
                System.err.println( "Expected the name of the import file.  Type 'RepoSecurityImport' for help." );
                System.exit(-1);
            }
            
            // Arguments after the file name are left on the stack and ignored.
            fileName = (String)argStack.pop();
            File file = new File( fileName );
            
            // -url is required. Without it, the process exits before any connection is made.
            if (url == null) {
                System.err.println( "Expected -url to specify repository, type 'RepoSecurityImport' for help." );
                System.exit(-1);
            } 

            rclient = RepoUtilities.connectURL(url);
            
            // Set timeout based on what user specified
            if ( timeout > 0 ) {
                // Applied only when a positive timeout was given. The -1 default keeps the
                // client's own setting.
                rclient.setOperationTimeout(timeout);
            }
            
            long time = 0;
            if( isperformance ) {
                time = System.currentTimeMillis();
                System.out.println(time);
            }

            ri.setClient(rclient);
            // Null options make doImport build merge options from the -overwrite and -delete flags
            // set above.
            ri.doImport(new FileInputStream(file), null, url);
            if( isperformance ) {
                long endTime = System.currentTimeMillis();
                // Example: a start of 2000 and an end of 4500 print 2.5 secs.
                System.out.println(endTime + ", time taken was " + (endTime - time)/1000.0 + " secs");
            }

            if (rclient != null) {
            	rclient.destroy();
            }
            System.exit(0);
        }
        catch ( ImportFailureException ife ) {
            // Import failures are caught first and reported through ImportFile.handleImportFailure
            // instead of by printing only the message.
            if ( rclient != null )
                rclient.destroy();
            
            ImportFile.handleImportFailure(ife);

            if( toolsPrintStackTrace.on ) {
                toolsPrintStackTrace.trace(ife);
            }
            System.exit(-1);
        }
        catch ( RepoException rex ) {
            // The remaining handlers each release the client if one was connected, print the
            // message, trace when ToolsPrintStackTrace is on, and exit with -1.
            if ( rclient != null )
                rclient.destroy();
            
            System.err.println(rex.getMessage());
            if( toolsPrintStackTrace.on ) {
                toolsPrintStackTrace.trace(rex);
            }
            System.exit(-1);
        }
        catch ( IOException ioex ) {
            if ( rclient != null )
                rclient.destroy();
            
            System.err.println(ioex.getMessage());
            if( toolsPrintStackTrace.on ) {
                toolsPrintStackTrace.trace(ioex);
            }
            System.exit(-1);
        }
        catch ( Exception ex ) {
            if ( rclient != null )
                rclient.destroy();
            
            System.err.println(ex.getMessage());
            
            if( toolsPrintStackTrace.on ) {
                toolsPrintStackTrace.trace(ex);
            }
            System.exit(-1);
        }
        catch ( Throwable th ) {
            if ( rclient != null )
                rclient.destroy();
            
            // The stack is traced before the message, which is prefixed with "Internal error".
            if( toolsPrintStackTrace.on ) {
                toolsPrintStackTrace.trace(th);
            }
            System.err.println( "Internal error " + th.getMessage() );
            System.exit(-1);
        }
    }

    private static void printUsage()
    {
        System.out.println( "Usage:" );
        System.out.println( "RepoSecurityImport -url <url> [option] <import file>" );
        System.out.println( "  -url <url>          Imports from the specified URL." );
        System.out.println( "                      Type 'RepoSecurityImport -help url' for" );
        System.out.println( "                      information on the url format" );
        System.out.println( "                      (-url must be specified)" );
        System.out.println( "" );
        System.out.println( "  options" );
        System.out.println( "" );
        System.out.println( "  -overwrite           Imported acl rule replace existing one if path and privilege are the same." );
        System.out.println( "                       Otherwise, existing acl rule is left unchanged" );
        System.out.println( "  -delete              Deleted existing acl rules before importing, delete implies overwrite" );
        System.out.println( "                       Otherwise, existing acl rules are not deleted" );
        System.out.println( " arguments" );
        System.out.println( " <import file>         The security instance file." );
        System.out.println( "" );
        System.out.println( "Examples:" );
        System.out.println( "" );
        System.out.println( "RepoSecurityImport -url tibcr://MyRemoteRepo myFile.exp" );
        System.out.println( "RepoSecurityImport -url tibcr://MyRemoteRepo -overwrite myFile.exp" );
        System.out.println( "" );
        System.out.println( "Notes:" );
        System.out.println( "Large repositories may take a long time to import, please be patient." );
    }


    /**
     * Handles -help. No topic prints usage and exits 0, "url" prints URL help and exits 0, and any
     * other topic exits -1. Control never returns to main.
     */
    static void parseHelp( Stack argStack ) {
        if( argStack.isEmpty() ) {
            printUsage();
            System.exit(0);
        }

    	String helpName = (String)argStack.pop();
        if( helpName.equals("url") ) {
	    // URL help comes from RepoExport rather than from this class.
	    RepoExport.urlUsage();
    	    System.exit(0);
        }

        System.err.println("No additional help available for: " + helpName);
        System.exit(-1);
    }
}
