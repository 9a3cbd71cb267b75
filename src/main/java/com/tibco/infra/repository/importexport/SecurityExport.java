/*
 * Exports a remote repository's access-control data as a UTF-8 XML file, either through the
 * instance API or from the command line. A caller sets the client and then the roots with
 * setRoots, and may add exclusion directories or change chase-link. export then builds an exporter
 * from those settings and writes the URL's admin nodes with the exported security appended to
 * them. The client is a static field, so every instance shares the one that was set last. main
 * parses options from a stack, connects to a tibcr URL, exports from the root "/" and exits the
 * process with 0 on success or -1 on errors.
 */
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
import com.tibco.xml.util.SXE;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

public class SecurityExport 
{
    // When on, exceptions caught in main are traced with their stack traces
    static RepoTraceType toolsPrintStackTrace = new RepoTraceType("ToolsPrintStackTrace");
    
    static {
    	RepoTrace.register(toolsPrintStackTrace);
    }

    
    /**
     * Static, so all instances share it: setClient on any instance replaces it, and destroyClient
     * acts on whichever client was set last.
     */
    private static RepoClient client = null;

    // Nodes to export
    private RepoNode[] roots = null;

    // Whether references to other objects are chased
    private boolean chaseLink = true;

    // Directories that are to be excluded
    private GlobalName[] excludeDirs = null;

    // Exporter
    private Exporter exporter = null;
    
    // Returns null if no client is set, otherwise the array of
    // exportable roots that could be set.
    public RepoNode[] setRoots(String[] rootsGNames) throws RepoException {
    	// Calls the two-argument form with keepGoing false, so the first missing or forbidden root
    	// throws its exception.
    	return setRoots(rootsGNames, false);
    }
    
    /**
     * Resolves each global name to a node, drops every node that has an ancestor also in the set,
     * and stores the rest as the roots. With keepGoing, names that are missing or not permitted
     * are reported on stderr and skipped. Without it, the exception propagates and the roots field
     * keeps its previous value.
     */
    public RepoNode[] setRoots(String[] rootsGNames, boolean keepGoing) throws RepoException {
        // Without a client nothing is resolved, and the roots field is left as it was.
        if ( client == null ) {
            return null;
        }
        // Names that resolve to equal nodes are stored once.
        HashSet nodes = new HashSet();
        int len = rootsGNames.length;
        for ( int i = 0; i < len; ++i ) {
        	try {
        		nodes.add(client.getNode(new GlobalName(rootsGNames[i]), false, false, false, false));
        	} catch ( NodeNotFoundException nnfe ) {
        		if (!keepGoing) {
        			throw nnfe;
        		} else {
        			System.err.println("Warning: " + nnfe.toString());
        		}
        	} catch ( RepoSecurityException rse ) {
        		if (!keepGoing) {
        			throw rse;
        		} else {
        			System.err.println("Warning: " + rse.toString());
        		}
        	}
        }
        
        // If there are children whose ancestors are also in the set
        // remove the children.
        Iterator iter = nodes.iterator();
        // Walks each node's parent chain. If any ancestor is itself in the set, the node is
        // removed through the iterator, which is the only removal allowed while iterating.
        // Example: roots /a and /a/b/c leave only /a.
        while ( iter.hasNext() ) {
            RepoNode node = (RepoNode) iter.next();
            RepoNode anc = node.getParent();
            while ( anc != null ) {
                if ( nodes.contains(anc) ) {
                    iter.remove();
                    break;
                }
                anc = anc.getParent();
            }
        }
        // The array follows the hash set's iteration order, not the order of rootsGNames.
        roots = new RepoNode[nodes.size()];
        nodes.toArray(roots);
        return roots;
    }

    public RepoNode[] getRoots() {
        return roots;
    }
    
    // set and get chase link
    public void setChaseLink(boolean value) {
        chaseLink = value;
    }

    public boolean getChaseLink() {
        return chaseLink;
    }

    /**
     * Appends one exclusion directory. A name that does not start with '/' raises a RepoException
     * carrying the usage text and leaves the list unchanged.
     */
    public void excludeDir(String dirName) throws RepoException {
        if ( !dirName.startsWith("/") ) {
            throw new RepoException("-exclude got " + dirName + ", format is -exclude <globalname>,\n" +
                                    "where globalname must start with a '/'.\n" +
                                    "i.e. -exclude /tibco/public/class");
        }
        GlobalName dir = new GlobalName(dirName);
        // The array grows by one on each call and the old entries are copied first. Directories
        // therefore keep the order in which they were added, and duplicates are kept.
        GlobalName[] newExcludeDirs = (excludeDirs == null) ?
            new GlobalName[1] : new GlobalName[excludeDirs.length + 1];
        
        if ( excludeDirs == null ) {
            newExcludeDirs[0] = dir;
        } else {
            int len = excludeDirs.length;
            for ( int i = 0; i < len; ++i ) {
                newExcludeDirs[i] = excludeDirs[i];
            }
            newExcludeDirs[len] = dir;
        }
        excludeDirs = null;
        excludeDirs = newExcludeDirs;
    }
    
    public GlobalName[] getExcludeDirs() {
        return excludeDirs;
    }
    
    /**
     * Exports the ACLs associated with the roots as XML in UTF-8.
     * @param stream the stream the XML is written to
     * @param exportOptions export options; if null, the chase link and exclude settings are used
     * @param repourl the repository URL
     * @throws RepoException
     * @throws IOException
     * @throws ExportFailureException
     */
    public void export(OutputStream stream, ExportOptions exportOptions, String repourl) 
    		throws RepoException, IOException, ExportFailureException {
        // Explicit options take precedence, and chaseLink and excludeDirs are then ignored. With
        // no options and at least one exclusion set, an exclude-aware reference chaser is used and
        // chaseLink is not consulted. With no options and no exclusions, chaseLink alone decides.
        if ( exportOptions == null ) {
            // Nothing passed in, so use the settings of this instance
            if ( excludeDirs == null ) {
                exporter = ImportExport.export(client, roots, chaseLink, false);
            } else {
                ImportExport.ExcludeReferenceChaser rc = new ImportExport.ExcludeReferenceChaser(excludeDirs, false);
                exporter = ImportExport.export(client, roots, rc, false);
            }
        } else {
            exporter = ImportExport.export(client, roots, exportOptions, false);
        }
     
        try {
            // The writer is flushed but never closed, so the caller still owns the stream and must
            // close it.
            OutputStreamWriter osw = new OutputStreamWriter(stream,"UTF-8");
        
            BufferedWriter out = new BufferedWriter(osw);
        
    	    // The admin nodes for the repository URL form the document root, and the exported
    	    // security is appended under them before anything is written.
    	    RepoXMLNode adminNodes = RepoUtilities.getAdminNodes(repourl);

    	    adminNodes.appendChild(exporter.exportSecurity());
        
            SXE sxe = new SXE(out);
            // The header declares UTF-8, matching the charset of the writer created above.
            sxe.writeHeader("1.0", "UTF-8");
            RepoUtilities.write(sxe, adminNodes);
            sxe.writeLineBreak();
            // Without this flush, output could remain in the BufferedWriter and never reach the
            // stream.
            out.flush();
    	    return;
        } catch ( UnsupportedEncodingException uee ) {
            throw new ExportFailureException(ExportFailureException.UNSUPPORTED_ENCODING, uee.getMessage());
        }
    }

    /**
     * Releases the shared static client if one was set. The field itself is not cleared.
     */
    public void destroyClient() {
        if (client != null) {
            client.destroy();
        }
    }

    public void setClient( RepoClient theClient ) {
        client = theClient;
    }


    //
    //	main
    //
    
    public static void main( String[] args )
    {
        // Turn on the ImportExportAPI trace type unless it's already been turned on.
        String typesEnabled = System.getProperty("com.tibco.infra.tools.trace.typesEnabled");
        
        // ImportExportAPI is added to any trace types already named in the property, separated by
        // a comma. This must happen before RepoTrace.configure reads the system properties.
        if( typesEnabled == null ) {
            System.setProperty("com.tibco.infra.tools.trace.typesEnabled", "ImportExportAPI");
        } else {
            System.setProperty("com.tibco.infra.tools.trace.typesEnabled",
                               typesEnabled + ",ImportExportAPI");
        }
        
        // Configure tracing from the system properties
        RepoTrace.configure(System.getProperties());

        // A new trace type is registered after configuration, replacing the one created by the
        // static initializer.
        toolsPrintStackTrace = new RepoTraceType("ToolsPrintStackTrace");
        RepoTrace.register(toolsPrintStackTrace);
        
        Stack argStack = new Stack();
        
        SecurityExport re = new SecurityExport();
        
        String fileName = null;
        RepoClient rclient = null;
        int timeout = -1; // -1 means default value
        
        // Exports always start from the repository root. No option changes the roots or keepGoing.
        String[] exportRoots = new String[1];
        exportRoots[0] = "/";
        
        boolean keepGoing = false;
        String url = null;
        
        // The presence of this property turns on timing output, whatever its value.
        boolean isperformance = System.getProperty("com.tibco.infra.repository.importexport.performance") != null;
        
        try {
            // Arguments are pushed from the last one down to index 1, so popping returns them in
            // command-line order, starting at the second argument.
            for( int i = args.length-1; i > 0; --i ) {
                argStack.push(args[i]);
            }
            
            // With nothing on the stack, usage is printed and main returns without calling
            // System.exit.
            if( argStack.isEmpty() ) {
                printUsage();
                return;
            }
            
            // Options are consumed while the top of the stack starts with '-'. The first other
            // argument ends option parsing and is taken as the output file name.
            while( !argStack.isEmpty() ) {
                String arg = (String)argStack.peek();
                if( !arg.startsWith("-") ) {
                    break;
                }
                argStack.pop();
                if ( arg.equalsIgnoreCase( "-url" ) ) {
                    if( argStack.isEmpty() ) {
                        System.err.println( "Expected repository URL after -url" );
                        System.exit(-1);
                    }
                    url = (String)argStack.pop();
                    // Only URLs beginning with tibcr are accepted. Any other URL exits with -1
                    // before a connection is made.
                    if (!url.startsWith("tibcr")) {
                        System.err.println("Exporting security from a local repository is not allowed");
                        System.exit(-1);
                    }
                } else if ( arg.equalsIgnoreCase( "-timeout" ) ) {
                    // parseTimeout reads its value from the same stack.
                    timeout = ImportFile.parseTimeout(argStack);
                } else if ( arg.equalsIgnoreCase( "-help" ) ) {
                    // parseHelp ends the process in every case, so parsing never continues after
                    // -help.
                    parseHelp(argStack);
                } else {
                    System.out.println( "Unknown argument " + arg );
                    System.exit(-1);
                }
            }
            
            if( argStack.isEmpty() ) {
                System.out.println( "Expected the name of the file to be written.  Type 'RepoSecurityExport' for help." );
                System.exit(-1);
            }
            
            // Any arguments after the file name stay on the stack and are ignored.
            fileName = (String)argStack.pop();
            File file = new File( fileName );
            
            if (url == null) {
                System.err.println( "Expected -url to specify repository, type 'RepoSecurityExport' for help." );
                System.exit(-1);
            } 
            
            rclient = RepoUtilities.connectURL(url);
            // Set timeout based on what user specified
            if ( timeout > 0 ) {
                rclient.setOperationTimeout(timeout);
            }
            
            re.setClient(rclient);

            long time = 0;
            if( isperformance ) {
                time = System.currentTimeMillis();
                System.out.println(time);
            }
            
            // Returns null if no roots could be set
            RepoNode[] roots = re.setRoots(exportRoots, keepGoing);
            // setRoots returns null only when no client is set. In that case the client is
            // destroyed before exiting.
            if ( roots == null ) {
                re.destroyClient();
                System.out.println("Root object can not be null");
                System.exit(-1);
            }
            
            // Passing null options makes export use this instance's chaseLink and exclusion
            // settings.
            re.export(new FileOutputStream(file), null, url);
            
            if( isperformance ) {
                long endTime = System.currentTimeMillis();
                // Example: a start of 1000 and an end of 3500 print 3.5 secs, because the
                // difference in milliseconds is divided by 1000.0.
                System.out.println(endTime + ", time taken was " + (endTime - time)/1000.0 + " secs");
            }
            
            re.destroyClient();
            System.exit(0);
        }
        catch ( RepoException rex ) {
            // Each handler releases the client if a connection was made, prints the message,
            // traces the stack when ToolsPrintStackTrace is on, and exits with -1.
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
        catch ( Exception ex ){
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
            
            // Unlike the other handlers, this one traces before printing, and it prefixes the
            // message with "Internal error".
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
        System.out.println( "RepoSecurityExport -url <url> < file>" );
        System.out.println( "  -url <url>                     Exports from the specified URL." );
        System.out.println( "                                 Type 'RepoSecurityExport -help url' for" );
        System.out.println( "                                 information on the url format" );
        System.out.println( "                                 (-url must be specified)" );
        System.out.println( "" );
        System.out.println( "  < file>                         The file that will be written" );
        System.out.println( "" );
        System.out.println( "" );
        System.out.println( "Examples:" );
        System.out.println( "" );
        System.out.println( "RepoSecurityExport -url tibcr@MyRemoteRepo  EntireRepo.xml" );
        System.out.println( "" );
        System.out.println( "Notes:" );
        System.out.println( "Large repositories may take a long time to export, please be patient." );
    }

    /**
     * Delegates the URL format help to SessionValues.
     */
    static void urlUsage() {
        SessionValues.urlUsage(true, false, false);
    }
    
    /**
     * Handles -help. No topic prints usage and exits 0, the topic "url" prints URL help and exits
     * 0, and any other topic exits -1. It never returns to its caller.
     */
    static void parseHelp( Stack argStack ) {
        if( argStack.isEmpty() ) {
            printUsage();
            System.exit(0);
        }

    	String helpName = (String)argStack.pop();
        if( helpName.equals("url") ) {
            urlUsage();
            System.exit(0);
        }

        System.err.println("No additional help available for: " + helpName);
        System.exit(-1);
    }
}
