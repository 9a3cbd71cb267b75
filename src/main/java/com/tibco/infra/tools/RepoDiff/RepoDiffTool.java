/*
 * Compares two repositories, given by URL as reference and target, and writes a report of added,
 * deleted and updated nodes. Options and URLs come either from setData, which parses command-line
 * arguments, or from the constructors and add/set methods. performDiff prunes the start-node list
 * and gathers each repository's directory and object nodes with retrieveRepoData, which flattens
 * object data into StoreObjData trees through retrieveNodeData. It then sorts both lists, and
 * compareNodes walks them in step: unequalNodes, skipSubTree and overShoot handle entries found on
 * only one side, and compareObjData and printObjData handle objects found on both. All output goes
 * through the shared writer, and performDiff closes that writer and clears the node lists at the
 * end, so one instance serves one run.
 */
package com.tibco.infra.tools.RepoDiff;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.SessionValues;
import com.tibco.infra.tools.Base64;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Holds the options for one comparison: the two URLs, the start and exclude paths, ignore-case and
 * VC/QA report mode. It also holds the writer that every report method prints to.
 */
public class RepoDiffTool {
    /**
     * Used by performDiff only when no start node was supplied, so the whole tree of each
     * repository is gathered.
     */
    GlobalName defaultStartNode = new GlobalName("/"); //NOTE ROOT IS ASSUMED, NOT ANY PATH
    /**
     * Set when the object is built, so the "Time taken" figure counts milliseconds from
     * construction, including argument parsing, not just from the start of performDiff.
     */
    Date startTimeStamp = new Date();
    /**
     * Index 0 is the reference repository and index 1 the target; compareNodes reports ADD for
     * nodes found only in the target and DEL for nodes found only in the reference.
     */
    String[] repoUrlList = new String[2];
    /**
     * Stays null until the first exclude path is added, and every method tests for null before
     * looping. Each entry is a path string starting with "/".
     */
    private ArrayList excludeNodes = null;
    private ArrayList startNodes = null;
    /**
     * Replaced by the constructor, setFileName or setData; setData always points it at standard
     * output.
     */
    private PrintWriter writer = null;
    private boolean ignoreCase = false;
    private boolean vcMode = false;
    /**
     * Used only for the byte-mismatch message in compareObjData; printObjData declares its own
     * wider local indent that hides this field.
     */
    private static final String indent = "         ";

    public RepoDiffTool() {
    }

    /**
     * Command-line start; args[0] is the tool name that the launcher passes first.
     */
    public static void main(String[] args) {
        // Math.min keeps copyOfRange in range when args is empty: the copy is then empty, and
        // setData prints usage and exits. Example: {"RepoDiff","-i","u1","u2"} becomes
        // {"-i","u1","u2"}.
        new RepoDiffTool().setData(java.util.Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        // Reached only when setData returns normally, so a run that finds differences still exits
        // with status 0. The error paths exit from inside setData with 1 or 2.
        System.exit(0);
    }

    /**
     * Uses the defaults: output appended to diff_results.txt, whole tree from the root,
     * case-sensitive comparison and QA mode.
     */
    public RepoDiffTool(String repoUrl1, String repoUrl2) throws IOException, IllegalStartNodeException, IllegalExcludeNodeException, RepoException, SecurityException, RepoNotFoundException {
        this(repoUrl1, repoUrl2, null, null, null, false, false);
    }

    public RepoDiffTool(String repoUrl1, String repoUrl2, String[] strtNode, String[] excNode, String fileName, boolean iCase, boolean mode) throws RepoNotFoundException, IOException, IllegalStartNodeException, IllegalExcludeNodeException, RepoException, SecurityException {
        // The file is opened in append mode with autoflush, before any argument is checked. An
        // exception thrown below therefore still leaves the file created.
        if (fileName == null) writer = new PrintWriter(new BufferedWriter(new FileWriter("diff_results.txt", true)), true);
        else writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), true);
        // A null URL is rejected with a RepoException whose message is null.
        if (repoUrl1 == null) throw new RepoException(repoUrl1);
        else repoUrlList[0] = repoUrl1;
        if (repoUrl2 == null) throw new RepoException(repoUrl2);
        else repoUrlList[1] = repoUrl2;
        // Paths are checked in order, so the first one without a leading "/" throws after the
        // paths before it have already been added. The list is created only when there is at least
        // one path.
        if (strtNode != null) {
            for (int i = 0; i < strtNode.length; i++) {
                if (!strtNode[i].startsWith("/")) throw new IllegalStartNodeException();
                if (startNodes == null) startNodes = new ArrayList();
                startNodes.add(strtNode[i]);
            }
        }
        // Same rule as for start nodes: each exclude path must start with "/", and the list is
        // created lazily.
        if (excNode != null) {
            for (int i = 0; i < excNode.length; i++) {
                if (!excNode[i].startsWith("/")) throw new IllegalExcludeNodeException();
                if (excludeNodes == null) excludeNodes = new ArrayList();
                excludeNodes.add(excNode[i]);
            }
        }
        ignoreCase = iCase;
        vcMode = mode;
    }

    /**
     * Rejects null and any path without a leading "/"; a valid path is appended, and duplicates
     * are kept.
     */
    void addStartNode(String strt) throws IllegalStartNodeException {
        if (strt == null) throw new IllegalStartNodeException();
        if (strt.startsWith("/")) {
            if (startNodes == null) startNodes = new ArrayList();
            startNodes.add(strt);
        } else throw new IllegalStartNodeException();
    }

    /**
     * A null array throws IllegalStartNodeException, while a null element throws
     * NullPointerException from startsWith. Paths before an invalid one stay in the list.
     */
    void addStartNode(String[] strtNode) throws IllegalStartNodeException {
        if (strtNode == null) throw new IllegalStartNodeException();
        for (int i = 0; i < strtNode.length; i++) {
            if (!strtNode[i].startsWith("/")) throw new IllegalStartNodeException();
            if (startNodes == null) startNodes = new ArrayList();
            startNodes.add(strtNode[i]);
        }
    }

    /**
     * Same checks as addStartNode, applied to the exclude list.
     */
    void addExcludeNode(String exc) throws IllegalExcludeNodeException {
        if (exc == null) throw new IllegalExcludeNodeException();
        if (exc.startsWith("/")) {
            if (excludeNodes == null) excludeNodes = new ArrayList();
            excludeNodes.add(exc);
        }
        else throw new IllegalExcludeNodeException();
    }

    /**
     * As with the start-node array form, a bad element stops the loop but the valid paths before
     * it remain.
     */
    void addExcludeNode(String[] excNode) throws IllegalExcludeNodeException {
        if (excNode == null) throw new IllegalExcludeNodeException();
        for (int i = 0; i < excNode.length; i++) {
            if (!excNode[i].startsWith("/")) throw new IllegalExcludeNodeException();
            if (excludeNodes == null) excludeNodes = new ArrayList();
             excludeNodes.add(excNode[i]);
        }
    }

    /**
     * Must be called before performDiff, because retrieveNodeData and compareObjData read
     * ignoreCase while they run.
     */
    void setIgnoreCaseMode(boolean iCase) {
        ignoreCase = iCase;
    }

    /**
     * true selects VC mode, which prints binary values as Base64 and omits reference-side values
     * in updates; false selects QA mode.
     */
    void setReportMode(boolean mode) {
        vcMode = mode;
    }

    /**
     * Replaces the current writer with one appending to the named file; a null name throws
     * NullPointerException with a null message.
     */
    void setFileName(String fileName) throws IOException, NullPointerException {
        if (fileName == null) throw new NullPointerException(fileName);
        writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), true);
    }

    /**
     * Parses options and the two URLs, then runs performDiff. Anything written to a file
     * beforehand is no longer used, because the writer is switched to standard output first.
     */
    void setData(String[] args) {
        String opt;
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true);
        try {
            //checking argument list correctness
            if (args.length == 0) usage();
            // A single non-option argument is only one URL, which cannot be compared.
            if (args.length == 1 && !args[0].startsWith("-")) throw new WrongArgsPassedException();
            for (int i = 0; i < args.length; i++) {
                // The path must be attached to its flag: "-s/Apps" gives opt "s/Apps" and start
                // node "/Apps". "-s /Apps" gives opt "s", so the path is the empty string, which
                // fails the "/" test and throws.
                if (args[i].startsWith("-")) {
                    opt = args[i].substring(1);
                    // "-i" and "-v" match case-insensitively, whereas "s" and "x" are tested with
                    // startsWith and are case-sensitive.
                    if (opt.equalsIgnoreCase("i")) ignoreCase = true;
                    else if (opt.startsWith("s")) {
                        if (!opt.substring(1).startsWith("/"))
                            throw new IllegalStartNodeException();
                        if (startNodes == null) startNodes = new ArrayList();
                        startNodes.add(opt.substring(1));
                    }
                    else if (opt.startsWith("x")) {
                        if (!opt.substring(1).startsWith("/"))
                            throw new IllegalExcludeNodeException();
                        if (excludeNodes == null) excludeNodes = new ArrayList();
                        excludeNodes.add(opt.substring(1));
                    }
                    else if (opt.equalsIgnoreCase("v")) vcMode = true;
                    else if (args.length == 2 && args[1].equals("url")) {
                        //only print url help
                        SessionValues.urlUsage(true, true, false);
                        System.exit(0);
                    }
                    else usage();
                }
                else {
                    // Options and URLs may be interleaved: the first bare argument becomes the
                    // reference, the second the target, and a third throws
                    // WrongArgsPassedException naming it.
                    if (repoUrlList[0] == null) repoUrlList[0] = args[i];
                    else if (repoUrlList[1] == null) repoUrlList[1] = args[i];
                    else throw new WrongArgsPassedException(args[i]);
                }
            }
            // The boolean result is discarded here, so differences do not change the exit status.
            performDiff();
        }
        catch (WrongArgsPassedException wrngEx) {
            writer.println("");
            writer.println("Dealt with " + wrngEx);
            writer.println("        Implies : wrong number of arguments were passed");
            writer.print("        Please type <java RepoDiffTool -help>");
            writer.println(" for additional help");
            System.exit(1);
        }
         catch (IllegalStartNodeException istUrlEx) {
            writer.println("");
            writer.println("Dealt with " + istUrlEx);
            writer.println("        Implies : Illegal format of Start Nodes");
            writer.print("        Please type <java RepoDiffTool -help>");
            writer.println(" for additional help");
            System.exit(1);
        }
        catch (IllegalExcludeNodeException ieneUrlEx) {
            writer.println("");
            writer.println("Dealt with " + ieneUrlEx);
            writer.println("        Implies : Illegal format of Exclude nodes");
            writer.print("        Please type <java RepoDiffTool -help>");
            writer.println(" for additional help");
            System.exit(1);
        }
        catch (RepoNotFoundException repNotFoundEx) {
            writer.println("");
            writer.println("Dealt with " + repNotFoundEx);
            writer.println("        Implies : The specified repository is not found");
            writer.print("        Please type <java RepoDiffTool -help>");
            writer.println(" for additional help");
            System.exit(1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(2);
        }
    }

    /**
     * Prints the full help, including JVM heap options, to the writer and ends the process with
     * status 0.
     */
    void runHelp() {
        writer.println("Usage: java [javaOptions] RepoDiffTool");
        writer.println(" [options] <repoUrl1> <repoUrl2>");
        writer.println("");
        writer.println("where [javaOptions] includes:");
        writer.println("         -Xms<size>         Set initial Java heap size");
        writer.println("         -Xmx<size>         Set maximum Java heap size");
        writer.println("    Use <java -X> for additional help");
        writer.println("");
        writer.println("where [options] includes:");
        writer.println("         -?         Print this help message");
        writer.println("         -help      Print this help message");
        writer.println("         -i         To compare ignoring case");
        writer.println("         -s         Indicates this to be a start Node");
        writer.println("         -x         Indicates this Node to be excluded");
        writer.println("         -v         Report difference in VC mode");
        System.exit(0);
    }

    /**
     * Also ends the process with status 0, even when it was reached because of an empty argument
     * list or an unknown option.
     */
    void usage() {
        writer.println("Usage: repoDiff");
        writer.println(" [options] <repoUrl1> <repoUrl2>");
        writer.println("\nwhere [javaOptions] includes:");
        writer.println("");
        writer.println("    Use help -url for additional repo url help");
        writer.println("");
        writer.println("where [options] includes:");
        writer.println("         -?         Print this help message");
        writer.println("         -help      Print this help message");
        writer.println("         -i         To compare ignoring case");
        writer.println("         -s         Indicates this to be a start Node");
        writer.println("         -x         Indicates this Node to be excluded");
        writer.println("         -v         Report difference in VC mode");
        System.exit(0);
    }

    /**
     * Prunes the start list, gathers both repositories, sorts and compares them, reports the
     * elapsed time, then clears the lists and closes the writer. Returns true only when
     * compareNodes found no added, deleted or updated node.
     */
    public boolean performDiff() throws IllegalStartNodeException, IOException, ClientResetException, InstanceLockedException, NotAllowedException, NodeLockedException, NodeNotFoundException, OperationFailedException, RepoException, SecurityException, RepoNotFoundException {
        ArrayList refStore, targetStore;
        Date endDate;
        boolean isEqual;
        long difference;

        // Drops any start node that lies inside another start node's subtree. Example:
        // {"/a","/a/b"}: "/a/b" starts with "/a/" and is removed. "/a/" equals "/a" plus "/" and
        // would be removed as well. A node is never compared with itself, because no path starts
        // with itself plus "/".
        if (startNodes != null) {
            for (int i = 0; i < startNodes.size(); i++) {
                for (int j = 0; j < startNodes.size(); j++) {
                    boolean isFirstPrefix = startNodes.get(i).toString().startsWith(startNodes.get(j).toString().concat("/"));
                    boolean isEq = startNodes.get(i).toString().equals(startNodes.get(j).toString().concat("/"));
                    if (isFirstPrefix || isEq) {
                        startNodes.remove(i);
                        break;
                    }
                }
            }
            // Drops start nodes inside an excluded subtree; for example, "/a/b" is removed when
            // "/a" is excluded.
            if (excludeNodes != null) {
                for (int i = 0; i < startNodes.size(); i++) {
                    for (int j = 0; j < excludeNodes.size(); j++) {
                        boolean isFirstPrefix = startNodes.get(i).toString().startsWith(excludeNodes.get(j).toString().concat("/"));
                        boolean isEq = startNodes.get(i).toString().equals(excludeNodes.get(j).toString().concat("/"));
                        if (isFirstPrefix || isEq) {
                            startNodes.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        // Both lists accumulate across all start nodes, since retrieveRepoData appends to the list
        // it is given and returns that same list.
        refStore = new ArrayList();
        targetStore = new ArrayList();
        if (startNodes != null) {
            for (int i = 0; i < startNodes.size(); i++) {
                refStore = retrieveRepoData(repoUrlList[0], refStore, new GlobalName(startNodes.get(i).toString()));
                targetStore = retrieveRepoData(repoUrlList[1], targetStore, new GlobalName(startNodes.get(i).toString()));
            }
        }
        else {
            // Without start nodes, each repository is gathered once from the root.
            refStore = retrieveRepoData(repoUrlList[0], new ArrayList(), defaultStartNode);
            targetStore = retrieveRepoData(repoUrlList[1], new ArrayList(), defaultStartNode);
        }
        // The merge in compareNodes and the descendant scan in skipSubTree both assume that this
        // ordering agrees with String.compareTo on node names, and that a directory's descendants
        // follow it directly.
        Collections.sort(refStore, new StoreDataComparator(true));
        Collections.sort(targetStore, new StoreDataComparator(true));
        // Runs while startNodes and excludeNodes are still filled, because compareNodes prints
        // them in the report header.
        isEqual = compareNodes(refStore, targetStore);
        endDate = new Date();
        // Elapsed milliseconds: end time minus startTimeStamp, which was taken at construction.
        difference = startTimeStamp.getTime();
        difference = endDate.getTime() - difference;
        writer.println("Time taken = "+difference);
        refStore.clear();
        targetStore.clear();
        // After these clears and the close, the instance's writer and node lists are spent, so a
        // later performDiff on it cannot report.
        if (startNodes != null) startNodes.clear();
        if (excludeNodes != null) excludeNodes.clear();
        writer.close();
        return isEqual;
    }

    /**
     * Connects to repoUrl and appends a StoreData entry for the start node and, if it is a
     * directory, for each node its child iterator yields, unless that node is excluded. Returns
     * the same list it was given.
     */
    ArrayList retrieveRepoData(String repoUrl, ArrayList storage, GlobalName strtNode) throws ClientResetException, IllegalStartNodeException, InstanceLockedException, IOException, NotAllowedException, NodeLockedException, NodeNotFoundException, OperationFailedException, RepoException, RepoNotFoundException, SecurityException  {
        // A factory is built with empty properties before the static newClient call; the instance
        // itself is not kept.
        new RepoFactory(new Properties());
        // The URL is trimmed, so spaces around a command-line argument do not matter. Each call
        // opens its own client, so every start node and every repository gets a new one.
        RepoClient repoClient = RepoFactory.newClient(repoUrl.trim());
        boolean nodeExists = true;
        RepoNode strtRepoNode = null;
        Assoc nodeData = null;
        // probing the root tells whether the repository can be reached at all
        try {
            repoClient.getNode(new GlobalName("/"), true, false, false, false);
        }
        catch (NullPointerException repoRecNotFoundEx) {
            throw new RepoNotFoundException(repoUrl);
        }
        // A missing start node is not an error: nothing is added for it, so whatever exists there
        // in the other repository is reported as added or deleted.
        try {  strtRepoNode = repoClient.getNode(strtNode, true, false, false, false); }
        catch (NodeNotFoundException nodeEx) { nodeExists = false; }
        if (nodeExists) {
            // Both flags start false and are set by the exclude loop for each child. When
            // excludeNodes is null they stay false and nothing is excluded.
            boolean isEx = false;
            boolean isSubTreeEx = false;
            if (strtRepoNode instanceof RepoDirNode) {
                RepoDirNode strtDirNode = (RepoDirNode) strtRepoNode;
                String strtDirNodeName = strtDirNode.getName().toString();
                // The start directory itself is recorded without any exclude check; directories
                // carry no object data.
                storage.add(new StoreData("DIR", strtDirNodeName, null));
                Iterator itrChildNodes = strtDirNode.getChildObjects(true, true);
                while (itrChildNodes.hasNext()) {
                    Object childNode = itrChildNodes.next();
                    String childNodeName, currExcNode;
                    if (childNode instanceof RepoDirNode) {
                        RepoDirNode repoDirNode = (RepoDirNode) childNode;
                        childNodeName = repoDirNode.getName().toString();
                        if (excludeNodes != null) {
                            for (int i = 0; i < excludeNodes.size(); i++) {
                                //checking whether this node should be excluded
                                currExcNode = excludeNodes.get(i).toString();
                                // Example: exclude "/a/b" matches "/a/b" and "/a/b/c" but not
                                // "/a/bc", because the subtree test appends "/".
                                isEx = childNodeName.equals(currExcNode);
                                isSubTreeEx = childNodeName.startsWith(currExcNode.concat("/"));
                                if (isEx || isSubTreeEx) break;
                            }
                        }
                        // Excluded directories are left out; only their names would have been
                        // stored.
                        if (!(isEx || isSubTreeEx)) storage.add(new StoreData("DIR", childNodeName, null));
                    }
                    else if (childNode instanceof RepoObjectNode) {
                        RepoObjectNode repoObjNode = (RepoObjectNode) childNode;
                        childNodeName = repoObjNode.getName().toString();
                        if (excludeNodes != null) {
                            for (int i = 0; i < excludeNodes.size(); i++) {
                                currExcNode = excludeNodes.get(i).toString();
                                isEx = childNodeName.equals(currExcNode);
                                isSubTreeEx = childNodeName.startsWith(currExcNode.concat("/"));
                                if (isEx || isSubTreeEx) break;
                            }
                        }
                        if (!(isEx || isSubTreeEx)) {
                            nodeData = repoObjNode.getData();
                            // Object data is read only for objects that are kept. Each object gets
                            // a fresh root StoreObjData with an empty child list and key-count map
                            // and a null prefix, so its top-level attributes get no path prefix.
                            storage.add(new StoreData("OBJ", childNodeName, retrieveNodeData(nodeData, new StoreObjData(new ArrayList(), new HashMap(), null, childNodeName, 'o', null, '\0', 1))));
                        }
                    }
                }
            }
            else if (strtRepoNode instanceof RepoObjectNode) {
                // A start node that is itself an object passes through the same exclude test
                // before its data is read.
                RepoObjectNode objNode = (RepoObjectNode) strtRepoNode;
                String strtObjNodeName = objNode.getName().toString();
                if (excludeNodes != null) {
                    for (int i = 0; i < excludeNodes.size(); i++) {
                        String currExcNode = excludeNodes.get(i).toString();
                        isEx = strtObjNodeName.equals(currExcNode);
                        isSubTreeEx = strtObjNodeName.startsWith(currExcNode.concat("/"));
                        if (isEx || isSubTreeEx) break;
                    }
                }
                if (!(isEx || isSubTreeEx)) {
                    nodeData = objNode.getData();
                    storage.add(new StoreData( "OBJ", strtObjNodeName, retrieveNodeData(nodeData, new StoreObjData(new ArrayList(), new HashMap(), null, strtObjNodeName, 'o', null, '\0', 1))));
                }
            }
            else throw new IllegalStartNodeException();
        }
       // Unchanged when the start node was missing or excluded.
       return storage;
    }

    /**
     * Turns each pair of an Assoc into a child StoreObjData of storeObjData and returns the filled
     * storeObjData. Each child gets a path label made of the parent prefix, an optional type
     * marker, the name and "[k]", where k is the occurrence number from HashMapTable.findKey. With
     * prefix "cfg[1]" and k = 1: String "host" gives "cfg[1].host[1]", bytes give
     * "cfg[1].(B)host[1]", a GlobalName gives "cfg[1].(G)host[1]", and a nested Assoc gives
     * "cfg[1]/host[1]".
     */
    StoreObjData retrieveNodeData(Assoc data, StoreObjData storeObjData) {
        int assocCount = data.getCount();
        Object objVal;
        HashMapTable hashTable;
        if (data instanceof Assoc) {
            // An empty Assoc leaves the child list empty.
            if (!data.isEmpty()) {
                for (int i = 0; i < assocCount; i++) {
                    objVal = null;
                    AssocPair assocPair = data.getNth(i);
                    // Value kinds become value types 'S', 'B' and 'G' for leaves (element type
                    // 'N'); a nested Assoc becomes element type 'A' and is walked recursively.
                    // Pairs of any other value type are skipped.
                    if (assocPair.getValue() instanceof String) {
                        String valueHolder = assocPair.getName().toString(),
                                valHolder = assocPair.getValue().toString() ;
                        hashTable = new HashMapTable().findKey(storeObjData, valueHolder, 'N', ignoreCase);
                        if (storeObjData.getParentPrefix() == null) valueHolder = valueHolder + "[" + hashTable.getOccurCount() + "]";
                        else valueHolder = storeObjData.getParentPrefix() + "." + valueHolder + "[" + hashTable.getOccurCount() + "]";
                        StoreObjData objData = new StoreObjData(null, null, valueHolder, assocPair.getName().toString() , 'N', valHolder, 'S', hashTable.getOccurCount());
                        storeObjData.getChildList().add(objData);
                        // The updated key-count map is stored back on the parent, so the next pair
                        // with the same name gets a higher occurrence number and the two keep
                        // distinct labels.
                        storeObjData.setKeyCountMap(hashTable.getHashMap());
                    }
                    else if (assocPair.getValue() instanceof byte[]) {
                        String valueHolder = assocPair.getName().toString();
                        byte[] valHolder = (byte[]) assocPair.getValue();
                        hashTable = new HashMapTable().findKey(storeObjData, valueHolder, 'N', ignoreCase);
                        if (storeObjData.getParentPrefix() == null) valueHolder = "(B)" + valueHolder + "[" + hashTable.getOccurCount() + "]";
                        else valueHolder = storeObjData.getParentPrefix() + ".(B)" + valueHolder + "[" + hashTable.getOccurCount() + "]";
                        StoreObjData objData = new StoreObjData(null, null, valueHolder, assocPair.getName().toString() , 'N', valHolder, 'B', hashTable.getOccurCount());
                        storeObjData.getChildList().add(objData);
                        storeObjData.setKeyCountMap(hashTable.getHashMap());
                    }
                    else if (assocPair.getValue() instanceof GlobalName) {
                        // the remoteRefOn system property decides how the referenced name is rendered
                        boolean isReporting = System.getProperty("com.tibco.infra.tools.RepoDiff.remoteRefOn") == null;
                        String valueHolder = assocPair.getName().toString();
                        // The boolean passed to toString is true unless the remoteRefOn property
                        // is set, so that property changes the string that later gets compared.
                        String valHolder = ((GlobalName) assocPair.getValue()).toString(isReporting);
                        hashTable = new HashMapTable().findKey(storeObjData, valueHolder, 'N', ignoreCase);
                        if (storeObjData.getParentPrefix() == null) valueHolder = "(G)" + valueHolder + "[" + hashTable.getOccurCount() + "]";
                        else valueHolder = storeObjData.getParentPrefix() + ".(G)" + valueHolder + "[" + hashTable.getOccurCount() + "]";
                        StoreObjData objData = new StoreObjData(null, null, valueHolder, assocPair.getName().toString() , 'N', valHolder, 'G', hashTable.getOccurCount());
                        storeObjData.getChildList().add(objData);
                        storeObjData.setKeyCountMap(hashTable.getHashMap());
                    }
                    else if (assocPair.getValue() instanceof Assoc) {
                        String valueHolder = assocPair.getName().toString();
                        hashTable = new HashMapTable().findKey(storeObjData, valueHolder, 'A', ignoreCase);
                        // Nested Assocs join their prefix with "/" where leaf values use ".", so
                        // the label shows the nesting.
                        if (storeObjData.getParentPrefix() == null) valueHolder = valueHolder + "[" + hashTable.getOccurCount() + "]";
                        else valueHolder = storeObjData.getParentPrefix() + "/" + valueHolder + "[" + hashTable.getOccurCount() + "]";
                        StoreObjData objData = new StoreObjData(new ArrayList(), new HashMap(), valueHolder, assocPair.getName().toString() , 'A', null, '\0', hashTable.getOccurCount());
                        storeObjData.getChildList().add(objData);
                        storeObjData.setKeyCountMap(hashTable.getHashMap());
                        // Recursion fills objData's own child list using objData's label as
                        // prefix; depth is bounded only by how deeply the data nests.
                        retrieveNodeData((Assoc) assocPair.getValue(), objData);
                    }
                }
            }
        }
        return storeObjData;
    }

    /**
     * Prints the report header, runs the variable comparison, then merges the two sorted stores.
     * It counts nodes found only in the target (added), only in the reference (deleted) and
     * objects whose data differs (updated), and returns true when all three counts are zero.
     */
    boolean compareNodes(ArrayList referenceStore, ArrayList targetStore) {
        int addedCount = 0, deletedCount = 0, updatedCount = 0;
        int[] referenceReturns = null, targetReturns = null;
        writer.println("");
        writer.println("                        REPO COMPARATOR");
        writer.println("");
        writer.println("Target URL    :- " + repoUrlList[1]);
        writer.println("Reference URL :- " + repoUrlList[0]);
        writer.println("");
        writer.println("List of options used  : ");
        writer.println("        ignore case   : " + ignoreCase);
        writer.print("        Mode is       : ");
        if (vcMode) writer.println("VC");
        else writer.println("QA");
        if (startNodes == null) writer.println("        Start Nodes   : none");
        else {
            writer.println("        Start Nodes   : " + startNodes.size());
            for (int i = 0; i < startNodes.size(); i++) writer.println("                     " + (i+1) + ") " + startNodes.get(i).toString());
        }
        if (excludeNodes == null) writer.println("        Exclude Nodes : none");
        else {
            writer.println("        Exclude Nodes : " + excludeNodes.size());
            for (int i = 0; i < excludeNodes.size(); i++) writer.println("                     " + (i+1) + ") " + excludeNodes.get(i).toString());
        }
        writer.println();
        // compare repository variables
        try {
            // Built only for its effect of writing the variable comparison to the same writer. Any
            // exception is printed and the tree comparison still runs, and the outcome never
            // affects the returned boolean.
            VariableDiffTool variableDiffTool = new VariableDiffTool(repoUrlList[0], repoUrlList[1], writer);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        writer.println("        **** Differencing repo tree data ****");
        writer.println("");
        // When both stores are empty, the report says so and the method returns true, since all
        // counts are still zero.
        if (!(referenceStore.size() < 1 && targetStore.size() < 1)) {
            int i = 0, j = 0;
            while (j < targetStore.size() && i < referenceStore.size()) {
                StoreData referenceStoreData = (StoreData) referenceStore.get(i),
                        targetStoreData = (StoreData) targetStore.get(j);
                // target.compareTo(reference): a negative result means the target name sorts first
                // and is missing from the reference, so it is added. A positive result means the
                // reference entry is missing from the target, so it is deleted.
                int result = targetStoreData.getNode().compareTo(referenceStoreData.getNode());
                if (result == 0)  {
                    // The same path with different kinds, DIR on one side and OBJ on the other, is
                    // reported as one addition plus one deletion, each with its subtree.
                    if (referenceStoreData.getNodeType().equals(targetStoreData.getNodeType())) {
                        if (referenceStoreData.getNodeType().equals("OBJ")) {
                            // compareObjData prints the UPD lines itself; an object with several
                            // changed attributes still counts as one update.
                            boolean isObjUpdated = compareObjData(referenceStoreData.getObjData(), targetStoreData.getObjData(), referenceStoreData.getNode(), false);
                            if (isObjUpdated) {
                                updatedCount++;
                            }
                        }
                        // Matching directories just advance; their contents appear as separate
                        // entries later in both lists.
                        i++; j++;
                    }
                    else{
                        targetReturns = unequalNodes(targetStore, j, true);
                        j = targetReturns[0];
                        addedCount += targetReturns[1];
                        referenceReturns = unequalNodes(referenceStore, i, false);
                        i = referenceReturns[0];
                        deletedCount += referenceReturns[1];
                    }
                }
                else if (result < 0) {
                    targetReturns = unequalNodes(targetStore, j, true);
                    j = targetReturns[0];
                    addedCount += targetReturns[1];
                }
                else {
                    referenceReturns = unequalNodes(referenceStore, i, false);
                    i = referenceReturns[0];
                    deletedCount += referenceReturns[1];
                }
            }
            // The loop stops as soon as either list runs out, so at most one side can have a tail
            // left to report.
            if (i < referenceStore.size() && j >= targetStore.size())
                deletedCount += overShoot(referenceStore, i, false);
            else if (i >= referenceStore.size() && j < targetStore.size()) {
                addedCount += overShoot(targetStore, j, true);
            }
            writer.println("");
            writer.println("SUMMARY : ");
            writer.println("");
            writer.println("Nodes ADDED = " + addedCount);
            writer.println("Nodes DELETED = " + deletedCount);
            writer.println("Nodes UPDATED = " + updatedCount);
        }
        else writer.println("No elements to compare");
        // Differences reported by VariableDiffTool are not part of this result.
        return (addedCount == 0 && deletedCount == 0 && updatedCount == 0);
    }

    /**
     * Reports the entry at index i as added (mod true) or deleted and returns {next index, number
     * of nodes reported}. For a DIR, skipSubTree also consumes its descendants. Example: target
     * {"/a" DIR, "/a/x" OBJ, "/b"} at 0 prints ADD DIR = /a and ADD OBJ = /a/x, and returns {2,
     * 2}.
     */
    int[] unequalNodes(ArrayList referenceStore, int i, boolean mod) {
        StoreData referenceStoreData = (StoreData) referenceStore.get(i);
        int[] returnedValues  = new int[2];
        int totalCount = 0;
        // isObj is true when the node is a DIR, which is the case that must skip a subtree.
        boolean isObj = referenceStoreData.getNodeType().equals("DIR") ;
        if (mod) writer.print("ADD " + referenceStoreData.getNodeType() + " = ");
        else writer.print("DEL " + referenceStoreData.getNodeType() + " = ");
        writer.println(referenceStoreData.getNode());
        totalCount++; // count of added or deleted nodes
        if (isObj) {
            int[] objReturnedValues = skipSubTree(referenceStore, i, mod);
            i = objReturnedValues[0];
            totalCount += objReturnedValues[1];
        }
        else {
            // Attribute lines are printed only for additions; a deleted object shows just its
            // name.
            if (mod) printObjData(referenceStoreData.getObjData(), true, false);
            i++;
        }
        returnedValues[0] = i;
        returnedValues[1] = totalCount;
        return returnedValues;
    }

    /**
     * Merges the attribute lists of two matching objects, recursing into nested Assocs, and prints
     * differences under one "UPD OBJ" header. upd records whether that header has already been
     * printed and is passed through the recursion, so the header appears once per object; the
     * return value tells the caller whether anything differed.
     */
    boolean compareObjData(StoreObjData refObjData, StoreObjData tarObjData, String nodeName, boolean upd) {
        ArrayList refAttrList = refObjData.getChildList(), tarAttrList = tarObjData.getChildList();
        int i = 0, j = 0;
        // Sorting happens in place on the stored child lists, with the same case rule used in the
        // name comparison below.
        Collections.sort(refAttrList, new StoreDataComparator(true, ignoreCase));
        Collections.sort(tarAttrList, new StoreDataComparator(true, ignoreCase));
        while (j < tarAttrList.size() && i < refAttrList.size()) {
            StoreObjData refAttr = (StoreObjData) refAttrList.get(i),
                    tarAttr = (StoreObjData) tarAttrList.get(j);
            int result = 0;
            // Names are compared without prefix, because both lists hold children of the same
            // parent.
            if (ignoreCase) result = tarAttr.getElement().compareToIgnoreCase(refAttr.getElement());
            else result = tarAttr.getElement().compareTo(refAttr.getElement());
            if (result == 0) {
                // For the same name, occurrence numbers are compared next. Example: reference has
                // "port" twice and the target once. The first pair matches, and the second
                // reference entry is left for the tail loop, which reports it as deleted.
                int difference = tarAttr.getOccurCount() - refAttr.getOccurCount();
                if (difference == 0) {
                    //types are the same
                    if (refAttr.getElemType() == tarAttr.getElemType()) {
                        if (refAttr.getElemType() == 'A') {
                            //recurse
                            upd = compareObjData(refAttr, tarAttr, nodeName, upd);
                        }
                        else {
                            boolean sameType, val_comp;
                            sameType = val_comp = false;
                            if (refAttr.getValueType() == tarAttr.getValueType()) {
                                sameType = true;
                                // Bytes differ if their lengths differ, with no position printed.
                                // Two empty arrays are equal. Otherwise the first differing index
                                // is printed in QA mode, and the labeled break leaves the block
                                // with val_comp false.
                                if (refAttr.getValueType() == 'B') {
                                    content:    {
                                                    byte[] refCont = (byte[]) refAttr.getValue();
                                                    byte[] tarCont = (byte[]) tarAttr.getValue();
                                                    if (refCont.length != tarCont.length) val_comp = false;
                                                    else if (refCont.length == tarCont.length && refCont.length == 0) val_comp = true;
                                                    else {
                                                        for (int m = 0; m < refCont.length; m++) {
                                                            if (refCont[m] != tarCont[m]) {
                                                                val_comp = false;
                                                                if (!vcMode) writer.println(indent + "First mismatch at byte position " + m);
                                                                break content;
                                                                }
                                                        }
                                                        // Reached only when every byte matched.
                                                        val_comp = true;
                                                    }
                                                 }
                                }
                                else {
                                        int var;
                                        // String and GlobalName values are compared as text,
                                        // case-insensitively under -i.
                                        if (ignoreCase) var = tarAttr.getValue().toString().compareToIgnoreCase(refAttr.getValue().toString());
                                        else var = tarAttr.getValue().toString().compareTo(refAttr.getValue().toString());
                                        if (var != 0) val_comp = false;
                                        else val_comp = true;
                                    }
                            }
                            // A differing value type (for example 'S' against 'G') or a differing
                            // value counts as an update. The target side is printed with "-->"
                            // and, outside VC mode, the reference side with "<--".
                            if (!sameType || !val_comp) {
                                    if (!upd) {
                                        writer.println("UPD OBJ = " + nodeName);
                                        upd = true;
                                    }
                                    //print target attr, and reference attr outside VC mode
                                    writer.println("        updated : ");
                                    printObjData(tarAttr,true, true);
                                    if (!vcMode) printObjData(refAttr, false, true);
                                }
                        }
                        i++; j++;
                    }
                    else {
                        // One side is a leaf and the other a nested Assoc under the same name and
                        // occurrence. Only the leaf is reported and only its index advances, so
                        // the Assoc is matched or reported on a later pass.
                        if (!upd) {
                            writer.println("UPD OBJ = " + nodeName);
                            upd = true;
                        }
                        if (refAttr.getElemType() == 'N') {
                            printObjData(refAttr, false, false);
                            i++;
                        }
                        else if ((tarAttr.getElemType() == 'N')) {
                            printObjData(tarAttr, true, false);
                            j++;
                        }
                    }
                }
                else {
                    //counts are different
                    if (!upd) {
                        writer.println("UPD OBJ = " + nodeName);
                        upd = true;
                    }
                    // difference < 0 means the target's occurrence number is lower, so that target
                    // entry has no counterpart and is added. difference > 0 is the reverse and is
                    // reported as deleted.
                    if (difference < 0) {
                        //new attr
                        printObjData(tarAttr, true, false);
                        j++;
                    }
                    else if (difference > 0)  {
                        //attr deleted
                        printObjData(refAttr, false, false);
                        i++;
                    }
                }
            }
            else {
                //element names differ
                if (!upd) {
                    writer.println("UPD OBJ = " + nodeName);
                    upd = true;
                }
                // result < 0 means the target name sorts first, so it is missing from the
                // reference. An added Assoc gets an "added =" line with its label, and
                // printObjData then lists its children.
                if (result < 0) {
                    //added
                    if (tarAttr.getElemType() == 'A') writer.println("        added = " + tarAttr.getParentPrefix());
                    printObjData(tarAttr, true, false);
                    j++;
                }
                else if (result > 0) {
                    //deleted
                    if (refAttr.getElemType() == 'A') writer.println("        deleted = " + refAttr.getParentPrefix());
                    else printObjData(refAttr, false, false);
                    i++;
                }
            }
        }
        // Reference attributes left after the target list ran out are all deletions.
        while (i < refAttrList.size() && j >= tarAttrList.size()) {
            //only reference attrs remain
            if (!upd) {
                writer.println("UPD OBJ = " + nodeName);
                upd = true;
            }
            StoreObjData refAttr = (StoreObjData) refAttrList.get(i);
            //deleted
            if (refAttr.getElemType() == 'A') writer.println("        deleted = " + refAttr.getParentPrefix());
            else printObjData(refAttr, false, false);
            i++;
        }
        // Target attributes left after the reference list ran out are all additions.
        while (i >= refAttrList.size() && j < tarAttrList.size()){
            if (!upd) {
                writer.println("UPD OBJ = " + nodeName);
                upd = true;
            }
            StoreObjData tarAttr = (StoreObjData) tarAttrList.get(j);
            //added
            if (tarAttr.getElemType() == 'A') writer.println("        added = " + tarAttr.getParentPrefix());
            printObjData(tarAttr, true, false);
            j++;
        }
        return upd;
    }

    /**
     * Prints one leaf (element type 'N') or each child of a nested entry. add selects target
     * wording ("added =", "-->") over reference wording ("deleted =", "<--"); upd switches to the
     * arrow form used inside an update.
     */
    void printObjData(StoreObjData tarObjData, boolean add, boolean upd) {
        String indent = "               ";
        int listSize = 0;
        boolean set_flag = false;
        // A leaf is printed as itself, so the loop below runs exactly once on it.
        if (tarObjData.getElemType() == 'N') {
            listSize = 1; //just send the passed objData
            set_flag = true;
        }
        else {
            listSize = tarObjData.getChildList().size();
        }
        for (int i = 0; i < listSize; i++) {
            StoreObjData printObjData = null;
            if (!set_flag)
            printObjData = (StoreObjData) tarObjData.getChildList().get(i);
            else printObjData = tarObjData;
            switch (printObjData.getElemType()) {
                case 'A' : {
                                if (add) writer.print("        added = ");
                                else writer.print("        deleted = ");
                                writer.println(printObjData.getParentPrefix());
                                // Only added Assocs have their children printed recursively; the
                                // break ends this case whether or not add is true.
                                if (add) printObjData(printObjData, true, false); break;
                            }
                case 'N' : {
                    if (!upd) {
                        if (add) writer.print("        added = ");
                        else writer.print("        deleted = ");
                    }
                    else {
                        if (add) writer.print(indent + "--> ");
                        else writer.print(indent + "<-- ");
                    }
                    if (printObjData.getValueType() == 'B') {
                        // VC mode prints the bytes in full as Base64; QA mode prints only the byte
                        // count.
                        if (vcMode) {
                            writer.println(printObjData.getParentPrefix() + " = ");
                            String encodedString;
                            byte[] byteList = (byte[]) printObjData.getValue();
                            Base64 encoder = new Base64();
                            encodedString = encoder.encode(byteList);
                            StringBuffer new_string = new StringBuffer(encodedString);
                            // StringBuffer(String) has capacity length + 16, so len = length −
                            // 112. Example: a 300-character string gives len 188; a newline is
                            // inserted at index 128, len becomes 189, and the loop ends before k
                            // reaches 256. A string shorter than 240 characters gets no newline.
                            int len = new_string.capacity() - 128;
                            for (int k = 1; k <= len; k++) {
                                if (k % 128 == 0) {
                                    new_string = new_string.insert(k, '\n');
                                    len++;
                                }
                            }
                            writer.println(new_string);
                        }
                        else writer.println(printObjData.getParentPrefix() + " = " + ((byte[]) printObjData.getValue()).length + " bytes");
                    }
                    else writer.println(printObjData.getParentPrefix() + " = " + printObjData.getValue());
                }
            }
        }
    }

    /**
     * Reports every entry from index i to the end of storage as added (mod true) or deleted and
     * returns how many nodes were reported, descendants included. Added objects get their
     * attributes printed, and directories consume their subtree through skipSubTree.
     */
    int overShoot(ArrayList storage, int i, boolean mod) {
        StoreData storeData = null;
        boolean isObj;
        int[] returnedValues = null;
        int returnVal = 0;
        while (i < storage.size()) {
            storeData = (StoreData) storage.get(i);
            isObj = storeData.getNodeType().equals("OBJ") ;
            if (mod) writer.print("ADD " + storeData.getNodeType() + " = ");
            else writer.print("DEL " + storeData.getNodeType() + " = ");
            writer.println(storeData.getNode());
            returnVal++;
            if (isObj) {
                if (mod) printObjData(storeData.getObjData(), true, false);
                i++;
            }
            else {
                returnedValues = skipSubTree(storage, i, mod);
                i = returnedValues[0];
                returnVal += returnedValues[1];
            }
        }
        return returnVal;
    }

    /**
     * Scans forward from currIndex over entries that equal the node or lie under it plus "/". It
     * prints them only when mod is true but counts them either way, and returns {index of the
     * first entry outside the subtree, count}. Example: {"/a","/a/b","/a/b/c","/ab"} from 0
     * returns {3, 2}, because "/ab" does not start with "/a/".
     */
    int[] skipSubTree(ArrayList storage, int currIndex, boolean mod) {
        int i, count = 0;
        int[] returnedValues = null;
        StoreData nextNode;
        String currNode = ((StoreData)storage.get(currIndex)).getNode();
        for (i =  currIndex; (i+1) < storage.size(); i++) {
            nextNode = (StoreData) storage.get(i+1);
            boolean isBelow, isSame;
            isBelow = nextNode.getNode().startsWith(currNode.concat("/"));
            // Equal names, such as the same node gathered twice under overlapping start nodes, are
            // consumed as part of the subtree.
            isSame = nextNode.getNode().equals(currNode);
            if (isBelow || isSame) {
                if (mod) {
                    writer.print("ADD " + nextNode.getNodeType() + " = ");
                    writer.println(nextNode.getNode());
                    if (nextNode.getNodeType().equals("OBJ")) {
                        printObjData(nextNode.getObjData(), true, false);
                    }
                }
                count++;
            }
            else break;
        }
        returnedValues = new int[2];
        // When the scan reaches the end of the list, i is size − 1, so the returned index is the
        // list size.
        returnedValues[0] = i+1;
        returnedValues[1] = count;
        return returnedValues;
    }
}
