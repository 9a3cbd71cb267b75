/*
 * Merges imported repository content into the repository through a RepoClient. The static merge
 * method puts static and imported sources into one map keyed by GlobalName, where a String[] value
 * is a directory's child list and an Assoc is an object's data. It then builds a Merger, whose
 * constructor fetches every source node or creates it in bulk. Each root is walked depth-first:
 * mergeName hands off to mergeDirectory or mergeObject, and mergeObject first merges every
 * GlobalName that its data refers to. The shared visited set makes each name processed once, even
 * through mutual references. Global variables are applied last, after the optional top directory
 * node is deleted.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.mapper.MapperUtilities;
import com.tibco.repo.ExtendedClient;
import com.tibco.repo.GlobalVar;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Merger carries out the merge phase of import
 */
class Merger {
    private RepoClient client;
    /**
     * Maps each GlobalName to a String[] of child names (a directory) or an Assoc (object data);
     * mergeObject clears the Assoc once that object is handled.
     */
    private HashMap sources;
    /**
     * Filled by the constructor with one node per source name; mergeDirectory and mergeObject read
     * their target node only from here.
     */
    private HashMap nodesByName = new HashMap();
    /**
     * GlobalName to Date; the value is passed to overwriteObject so the options can compare
     * modification times.
     */
    private HashMap modTimes;
    private MergeOptions options;
    /**
     * Names already handled by mergeName; stops repeated work and endless recursion when objects
     * refer to each other.
     */
    private HashSet visited = new HashSet();
    /**
     * Variable name to String value; null skips the whole global-variable pass.
     */
    private HashMap globalVars;
    /**
     * Names that are created as directories, not objects, when a missing local reference is met;
     * also passed to nullReference.
     */
    private ArrayList directoryNames;

    /**
     * Passed to Assoc.equals when comparing existing and imported data; null when the client
     * reports no instance info.
     */
    private String  instanceName;

    /**
     * Ensures every source name has a node before the walk, so later lookups in nodesByName never
     * depend on merge order.
     */
    private Merger(RepoClient client, HashMap sources, HashMap modTimes, MergeOptions options,
            HashMap globalVars, ArrayList directoryNames) throws RepoException {
        this.client = client;
        this.sources = sources;
        this.options = options;
        this.modTimes = modTimes;
        this.globalVars = globalVars;
        this.directoryNames = directoryNames;
        if( this.client.getInstanceInfo() != null) {
            this.instanceName = this.client.getInstanceInfo().getName();
        } else {
            this.instanceName = null;
        }

        GlobalName[] names = new GlobalName[this.sources.size()];
        this.sources.keySet().toArray(names);
        ArrayList dirNames = new ArrayList();
        ArrayList objNames = new ArrayList();
        // The result lines up with names by index; a null entry means that node does not exist
        // yet. Example: names [a, b, c] with nodes [n, null, null], b mapped to a String[] and c
        // to an Assoc, puts a in nodesByName, b in dirNames and c in objNames.
        RepoNode[] nodes = this.client.getNodes(names, true, true);
        for (int i = 0; i < nodes.length; i++) {
            GlobalName name = names[i];
            RepoNode node = nodes[i];
            if(node != null) {
                nodesByName.put(name, node);
            } else if (this.sources.get(name) instanceof String[]) {
                dirNames.add(name);
            } else {
                objNames.add(name);
            }
        }
        GlobalName[] dirNamesArray = new GlobalName[dirNames.size()];
        dirNames.toArray(dirNamesArray);
        GlobalName[] objNamesArray = new GlobalName[objNames.size()];
        objNames.toArray(objNamesArray);
        // Missing directories and objects are created in two bulk calls, and the returned arrays
        // are read index by index against the name arrays.
        RepoDirNode[] dirNodes = this.client.createDirectories(dirNamesArray);
        for (int i = 0; i < dirNodes.length; i++) {
            nodesByName.put(dirNamesArray[i], dirNodes[i]);
        }

        // Each new object gets its own empty Assoc; its real data is written later by mergeObject.
        Assoc[] tempAssocArray = new Assoc[objNamesArray.length];
        for (int i = 0; i < objNamesArray.length; i++) {
            tempAssocArray[ i] = new Assoc();
        }
        RepoObjectNode[] objNodes = this.client.createObjects(objNamesArray, tempAssocArray);
        for (int i = 0; i < objNodes.length; i++) {
            nodesByName.put(objNamesArray[i], objNodes[i]);
        }
    }

    /**
     * Wraps any RepoException in an ImportFailureException of kind REPOSITORY; an
     * ImportFailureException raised while merging, such as a cancel, passes through unchanged.
     */
    public static void merge(RepoClient client, HashMap staticDir, HashMap sources,
                             HashMap modTimes, GlobalName[] roots, MergeOptions options,
                             GlobalName topDirectory, HashMap globalVars, ArrayList directoryNames)
                             throws ImportFailureException {
        try {
            RepoNode topDirectoryNode = null;
            if(topDirectory != null) {
                try {
                    // The top directory is created as an object node, or fetched if it already
                    // exists; either way it is deleted once all roots are merged.
                    topDirectoryNode = client.createObject(topDirectory,  new Assoc());
                } catch (NodeExistsException e) {
                    topDirectoryNode = client.getNode(topDirectory, false, false, false, false);
                }
            }
            // staticDir is copied first, so an imported entry replaces a static one with the same
            // name.
            HashMap staticSources = new HashMap();
            staticSources.putAll(staticDir);
            staticSources.putAll(sources);
            Merger merger = new Merger(client, staticSources, modTimes, options, globalVars, directoryNames);
            for (int i = 0; i < roots.length; i++) {
                // Roots are merged with isRoot true and no callback; names reached through
                // references or child lists are merged with isRoot false.
                merger.mergeName(roots[i], true, false);
            }
            if (topDirectoryNode != null) {
                topDirectoryNode.deleteNode();
            }
            // Runs only after the whole node walk has finished and the top directory node is gone.
            merger.mergeGlobalVars();
        } catch (RepoException e) {
            if ( RepoImport.toolsPrintStackTrace.on) {
                RepoImport.toolsPrintStackTrace.trace( e);
            }
            throw new ImportFailureException(ImportFailureException.REPOSITORY, e.getLocalizedMessage());
        }
    }

   /**
    * @param name - The name to merge
    * @param isRoot - Is the name a root token of the import
    * @param useCallback - Should a callback be invoked
    */
    private void mergeName(GlobalName name, boolean isRoot, boolean useCallback)
            throws ImportFailureException,  RepoException {
        // The name is marked visited even when it has no source, so a missing reference is looked
        // up and created at most once.
        if (visited.contains(name)) {
            return;
        }
        visited.add(name);
        Object val = sources.get(name);
        // No source entry means the name is only a reference to a node outside the import.
        if( val == null) {
            try {
                //existing token
                client.getNode(name, false, false, false, false);
                return;
            } catch (NodeNotFoundException e) {
                //local non-existent reference
                if( options.nullReference(client, directoryNames) != MergeOptions.nullRefObj && client.isLocalRef(name)) {
                    if( directoryNames != null && directoryNames.indexOf(name) != -1) {
                        client.createDirectory(name);
                    } else {
                        client.createObject(name, new Assoc());
                    }
                }
                return;
            }
        }
        // A name that the options decline keeps the node made or found by the constructor, with no
        // data written.
        if (!options.importReference(client, name)) {
            return;
        }
        // String[] values mean directories; every other value is cast to Assoc.
        if (val instanceof String[]) {
            mergeDirectory( name, (String[])val, isRoot, useCallback);
        } else {
            mergeObject( name, (Assoc)val, isRoot, useCallback);
        }
    }

    /**
     * When overwriting, each child is merged under this directory's name. Example: /a with
     * children ["b", "c"] merges /a/b and then /a/c.
     */
    private void  mergeDirectory(GlobalName name, String[] children, boolean isRoot, boolean useCallback)
            throws ImportFailureException, RepoException {
        RepoDirNode dir = null;
        // A node that is not a RepoDirNode means an object already sits at this name, so the
        // import stops with BAD_PLACEMENT.
        RepoNode versionNode = ((RepoNode)nodesByName.get(name));
        if(versionNode instanceof RepoDirNode) {
            dir = (RepoDirNode) versionNode;
        } else {
            throw new ImportFailureException(ImportFailureException.BAD_PLACEMENT,
                                             "Importing a directory onto an object: " + name,
                                             name.toString());
        }
        // 2 cancels the import, 0 leaves the directory alone
        int overwrite = options.overwriteDirectory( client, dir, null, isRoot, useCallback);
        if (overwrite == MergeOptions.CANCEL) {
            throw new ImportFailureException(ImportFailureException.CANCEL);
        } else if( overwrite == MergeOptions.NO) {
            return;
        }
        // Overwrite - so go through children
        for (int i = 0; i < children.length; i++) {
            mergeName(new GlobalName(name, new GlobalName(children[i])), false, useCallback);
        }
    }

    private void  mergeObject(GlobalName name, Assoc source, boolean isRoot, boolean useCallback)
            throws ImportFailureException, RepoException {
        RepoObjectNode node;
        RepoNode versionNode = ((RepoNode)nodesByName.get(name));
        if (versionNode instanceof RepoObjectNode) {
            node = (RepoObjectNode) versionNode;
        } else {
            throw new ImportFailureException(ImportFailureException.BAD_PLACEMENT,
                                             "Importing an object onto a directory: " + name,
                                             name.toString());
        }
        // References are merged before this object's data is compared or written, so the nodes it
        // points to exist first.
        resolveReferences(source, isRoot);
        Date modTime = (Date)modTimes.get(name);

        Assoc currentData = node.getData();

        // treat a null object as an empty one, so comparison is easier
        if( currentData == null) {
            currentData = new Assoc();
        }
        // Equal data causes no write and no prompt.
        if( !currentData.equals(source, instanceName)) {
            // 2 cancels, 1 overwrites, 3 merges
            int overwrite;
            // An existing object with empty data, such as one just created by the constructor, is
            // overwritten without asking the options.
            if( currentData.size() > 0) {
                overwrite = options.overwriteObject( client, node, modTime, isRoot, useCallback);
            } else {
                overwrite = MergeOptions.YES;
            }
            if (overwrite == MergeOptions.CANCEL) {
                throw new ImportFailureException(ImportFailureException.CANCEL);
            } else if( overwrite == MergeOptions.YES) {
                // The nullReference result tells setData how to handle references that do not
                // resolve.
                node.setData(source, options.nullReference(client, directoryNames));
            } else if( overwrite == MergeOptions.MERGE) {
                // MERGE writes currentData merged with the imported data; any other answer leaves
                // the node unchanged.
                node.setData( currentData.merge(source), options.nullReference(client, directoryNames));
            }
        }
        // Cleared whether or not anything was written; visited keeps this name from being merged
        // again.
        source.clear();
   }

    /**
     * Walks nested Assocs recursively and merges every GlobalName value it finds as a non-root
     * name with the callback on; isTopToken is only passed down.
     */
    private void  resolveReferences(Assoc assoc, boolean isTopToken)
            throws ImportFailureException, RepoException {
        int numEntries = assoc.getCount();
        for( int loop=0; loop < numEntries; ++loop) {
            AssocPair pair = assoc.getNth(loop);
            Object value = pair.getValue();
            if( value instanceof Assoc) {
                resolveReferences( (Assoc)value, isTopToken);
            } else if( value instanceof GlobalName) {
                GlobalName connectTo = (GlobalName)value;
                mergeName( connectTo, false, true);
            }
        }
    }


    private void mergeGlobalVars() throws RepoException {
        boolean skipPass = false;
        if( globalVars != null) {
            // When the NO_PASSWORD_GV system property is "true" (any case), values are set
            // directly, skipping applyGlobalVar's lookup of type and metadata and its decryption
            // of Password values.
            skipPass = ("true".equalsIgnoreCase(System.getProperty("NO_PASSWORD_GV"))) ? true : false;
            String[] names = new String[ globalVars.size()];
            globalVars.keySet().toArray(names);
            for( int loop=0; loop < names.length; ++loop) {
// try to get the global var from the server
                try {
                    // A successful read means the variable exists on the server, so it is not set
                    // here; any RepoException is taken as absent.
                    client.getGlobalVar( names[loop]);
                }
                catch( RepoException ex) {
// the variable could not be read from the server, so set it now
                    if( skipPass) {
                        client.setGlobalVar(names[loop], (String) globalVars.get(names[loop]));
                    } else {
                        applyGlobalVar( names[loop], (String)globalVars.get(names[loop]));
                    }
                }

                // if the overwrite global var option was specified,
                // set it now.
                if ( options.overwriteGlobalVar( names[loop])) {
                    if( skipPass) {
                        client.setGlobalVar(names[loop], (String) globalVars.get(names[loop]));
                    } else {
                        applyGlobalVar( names[loop], (String)globalVars.get(names[loop]));
                    }
                }
            }
        }
    }

    /**
     * Use the extended client to set the value of the global variable
     *
     * @param varName global variable name
     * @param value value to set
     * @throws RepoException
     */
    private void applyGlobalVar(String varName, String value) throws RepoException {
        // Try an "extended" client if we have one
        if (client instanceof ExtendedClient) {
            // Falls back to the plain setGlobalVar when the client is not an ExtendedClient or no
            // matching description is found.
            GlobalVar gv = buildGlobalVar(varName, value);
            if (gv == null) {
                client.setGlobalVar( varName, value); // Failed to find it, try the usual way
            } else {
                ExtendedClient clientEx = (ExtendedClient)client;
                clientEx.setGlobalVar(gv);
            }
        } else {
            client.setGlobalVar( varName, value);
        }
    }

    /**
     * Finds the description of varName in a defaultVars.substvar object and builds a GlobalVar
     * from it. When the parent of "/" + varName has depth zero, the path is
     * /defaultVars/defaultVars.substvar; otherwise the parent path, escaped for #<>"|\:*?, goes
     * between /defaultVars and the file name.
     */
    private GlobalVar buildGlobalVar(String varName, String value) {
        GlobalVar result = null;

        GlobalName varToken = new GlobalName("/" + varName);
        if (varToken.depth() > 0) {
            StringBuffer buf = new StringBuffer();
            buf.append('/');
            buf.append( "defaultVars");
            if (varToken.getParent().depth() > 0) {
                buf.append('/');
                buf.append( MapperUtilities.escape(varToken.getParent().toString(),"#<>\"|\\:*?",false));
            }
            buf.append( "/defaultVars.substvar");
            String nameStr = buf.toString();
            GlobalName objToken = new GlobalName( nameStr);
            try {
                // A RepoException here, such as a missing descriptor, is swallowed and the method
                // returns null.
                RepoNode node = client.getNode(objToken, true, false, false, false);
                if (node instanceof RepoObjectNode) {
                    Assoc assoc = ((RepoObjectNode)node).getData();
                    if (assoc instanceof Assoc) {
                        // Scans every globalVariable entry and compares its "name" with the last
                        // segment of varToken.
                        int numVars = assoc.getCount("globalVariable");
                        for ( int ii = 0; ii < numVars; ++ii) {
                            AssocPair nvPair = assoc.getNth("globalVariable",ii);
                            if ( nvPair instanceof AssocPair) {
                                if (nvPair.getValue() instanceof Assoc)
                                {
                                    Assoc gvAssoc = (Assoc)nvPair.getValue();
                                    Object object = gvAssoc.get("name");
                                    if (object instanceof String)
                                    {
                                        // Is this the information we're looking for?
                                        String gvName = (String)object;
                                        if (varToken.nameAt(varToken.depth()-1).equals( gvName)) {
                                            String description = (String)gvAssoc.get("description");
                                            String sDepSettable = (String)gvAssoc.get("deploymentSettable");
                                            String sSvcSettable = (String)gvAssoc.get("serviceSettable");
                                            String type = (String)gvAssoc.get("type");
                                            if(type != null) {
                                                // Interned so the == test against the literal
                                                // "Password" below works.
                                                type = type.intern();
                                            }
                                            String constraint = (String)gvAssoc.get("constraint");
                                            String sModTime = (String)gvAssoc.get("modTime");
                                            // deploymentSettable defaults to true when absent,
                                            // serviceSettable to false, and modTime to the current
                                            // time.
                                            boolean needsDepSettable = (null == sDepSettable || Boolean.valueOf(sDepSettable).booleanValue());
                                            boolean needsSvcSettable = (null != sSvcSettable && Boolean.valueOf(sSvcSettable).booleanValue());
                                            long modTime = (null == sModTime ?
                                                System.currentTimeMillis() :
                                                Long.parseLong(sModTime));
                                            if (type == "Password") {
                                                // A Password value starting with "#!" is decrypted;
                                                // if decryption fails the value is kept as given.
                                                if (value != null && value.startsWith("#!")) {
                                                    try {
                                                        char[] result1 = ObfuscationEngine.decrypt(value);
                                                        value = new String(result1);
                                                    } catch (AXSecurityException ex) {
                                                        // use the value as-is
                                                    }
                                                }
                                            }
                                            result = new GlobalVar( varName, value, client.getUserId(), modTime, description, needsDepSettable, needsSvcSettable, type, constraint);
                                            // The first matching entry wins.
                                            break;
                                        } // Is this the object representing this global variable
                                    } // Name is a string
                                } // Value is an Assoc
                            } // Got a proper global var description
                        }
                    }
                }
            } catch (RepoException e) {
                // no global var information available
            }

        } // Global var is in a folder in the hierarchy
        // Null when the name has no folder depth, the descriptor cannot be read, or no entry
        // matches.
        return result;
    }
}
