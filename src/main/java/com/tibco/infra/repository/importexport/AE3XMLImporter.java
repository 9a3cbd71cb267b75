/*
 * AE3XMLImporter imports an AE3 export XML file into a repository through a RepoClient. Each
 * constructor parses the input with RepoImportLoader, then creates the directories and objects
 * that the server lacks, subject to the merge options; objects that already exist are not changed
 * then, but their server nodes and imported contents are recorded by name. The overwrite methods
 * later use those records to replace existing contents, and the overwriteGlobalVars methods apply
 * the imported global variables. The overwrite and global-variable methods therefore act only on
 * the state that construction has gathered, and none of them runs unless called.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.mapper.MapperUtilities;
import com.tibco.repo.ExtendedClient;
import com.tibco.repo.GlobalVar;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.xml.sax.InputSource;

/**************************************************************************************************
 * This class is responsible for importing an AE3 export XML file into the repo server.
 * The class creates all the missing directories and objects. The content of the existing objects
 * is not overwritten on construction.
 *********************************************************************************************/
class AE3XMLImporter{
    /**************************************
     * the repo server handle for import/create
     **************************************/
    private RepoClient client = null;
     /***************************************
      * the list of objects read from input
      */
    private HashMap nodesByName = new HashMap();
    /**
     * Imported contents of objects that already existed at construction, keyed by the same
     * GlobalName as nodesByName; both maps are filled only in createMissingObjects.
     */
    private HashMap assocsByName = new HashMap();   
    /**
     * Loader output: objects read from the file as name/contents pairs, in file order.
     */
    private ArrayList namedAssocs = null;
  
    /**
     * Loader output: directory names as GlobalName values, indexed in step with the nodes returned
     * by getNodes.
     */
    private ArrayList repoDirs = null;
    /**
     * Referenced directories from the loader, handed to mergeOptions.nullReference when objects
     * are created or updated.
     */
    private Collection repoRefDirs = null;
    /**
     * Variable name to value read from the file; null means the file defined no global variables.
     */
    private HashMap globalVars = null;
    private MergeOptions mergeOptions;
    /**********************
     * the only instance name 
     *********************/
    private String instanceName;
    
    /********************************************************************
     * create the importer instance with info from export XML file
     ********************************************************************/
    public AE3XMLImporter(
                        RepoClient client, 
                        InputSource xmlInput, 
                        boolean ignoreObjectReference,
                        GlobalName[] ignoreList) throws ImportFailureException{
        this.client = client;
        // Used later by updateObjectData when comparing server contents with imported ones;
        // without instance information it stays null.
        if(this.client.getInstanceInfo() != null){
            this.instanceName = this.client.getInstanceInfo().getName();
        }else{
            this.instanceName = null;
        }
        
        // Builds merge options from the ignore list and the reference flag, so both constructors
        // continue with the same steps and differ only in where mergeOptions comes from.
        mergeOptions = new ImportExport.ExcludeMergeOptions(
                        ignoreList, 
                        true, 
                        ignoreObjectReference, 
                        true);
        
        // Parsing runs first; its failures already arrive as ImportFailureException, so only the
        // creation steps below need the RepoException wrapping.
        loadImportData(xmlInput);
        try{
            // Directories are created before objects, and the objects step also records the
            // existing objects that the overwrite methods later use.
            createMissingDirectories();
            createMissingObjects();
        }catch(RepoException repoExp){
            if(RepoImport.toolsPrintStackTrace.on){
                RepoImport.toolsPrintStackTrace.trace(repoExp);
            }
            // Repository errors are reported as a REPOSITORY import failure carrying the original
            // localized message; the stack trace is only traced when that tool trace is on.
            throw new ImportFailureException(ImportFailureException.REPOSITORY, 
                                            repoExp.getLocalizedMessage());
        }
    }
    
    
    /**
     * Same sequence as the first constructor, but with merge options chosen by the caller.
     */
    public AE3XMLImporter(RepoClient client, 
                          InputSource xmlInput,
                          MergeOptions options) throws ImportFailureException {
        this.client = client;
        if(this.client.getInstanceInfo() != null){
            this.instanceName = this.client.getInstanceInfo().getName();
        }else{
            this.instanceName = null;
        }
        
        mergeOptions = options;
        
        loadImportData(xmlInput);
        try{
            createMissingDirectories();
            createMissingObjects();
        }catch(RepoException repoExp){
            if(RepoImport.toolsPrintStackTrace.on){
                RepoImport.toolsPrintStackTrace.trace(repoExp);
            }
            throw new ImportFailureException(ImportFailureException.REPOSITORY, 
                                             repoExp.getLocalizedMessage());
        }
    }
    
   
 /*************************************************************************
  * parsing the import xml file and extract globals/dirs/objects/ref lists
  **************************************************************************/
    private void loadImportData(InputSource xmlInput) throws ImportFailureException{
        // A fresh loader per import; the four lists copied from it are the only parse results this
        // class keeps.
        RepoImportLoader loader = new RepoImportLoader();
        loader.load(xmlInput);
        namedAssocs = loader.getNamedAssocs();
        repoDirs= loader.getRepoDirs();
        globalVars = loader.getGlobalVars();
        repoRefDirs = loader.getRepoRefDirs();
    }
    
    /********************************************
     * apply global variables defined in this export
     * if the variable does not exist, add it
     * if the merge options ask for it, overwrite it
     *********************************************/
    private void applyGlobalVars() throws RepoException{
        if(globalVars == null){
            return;
        }
        // With the NO_PASSWORD_GV system property set to "true" (any case), values are written as
        // plain name/value pairs, bypassing the lookup in setGlobalVarValue.
        boolean noPasswordGV = "true".equalsIgnoreCase(java.lang.System.getProperty("NO_PASSWORD_GV"));
        // Copies the names into an array before the loop, so iteration works on a fixed snapshot
        // of the keys.
        String[] varNames = new String[globalVars.size()];
        globalVars.keySet().toArray(varNames);
        for(int i=0; i<varNames.length; i++){
            try{
                // Used as an existence check; a thrown RepoException is taken to mean the variable
                // is new, so it is set from the file.
                client.getGlobalVar(varNames[i]);
            }catch(RepoException repoExp){
                // assume the only reason repoExp is thrown is var doesn't exist
                if ( noPasswordGV ) {
                    client.setGlobalVar(varNames[i], (String)globalVars.get(varNames[i]));
                }
                else {
                    setGlobalVarValue(varNames[i], (String) globalVars.get(varNames[i]));
                }
            }
            // Checked for every variable, including one just created above; in that case the same
            // value is written a second time.
            if(this.mergeOptions.overwriteGlobalVar(varNames[i])){
                if ( noPasswordGV ) {
                    client.setGlobalVar(varNames[i], (String)globalVars.get(varNames[i]));
                }
                else {
                    setGlobalVarValue(varNames[i], (String) globalVars.get(varNames[i]));
                }
            }
        }
    }
    /*******************************************************************************************
     * creating the missing directories.
    ********************************************************************************************/
    private void createMissingDirectories() throws RepoException{
        // Nothing to do when the file lists no directories, and in that case no createDirectories
        // call is made.
        if(repoDirs == null || repoDirs.size() <= 0){
            return;
        }
        java.util.ArrayList missingList = new java.util.ArrayList();
        int dirCount = repoDirs.size();
        GlobalName[] missingNames = new GlobalName[dirCount];
        repoDirs.toArray(missingNames);
        // The result is read by index, so nodes[i] is taken as the lookup result for repoDirs[i];
        // a null entry means the directory does not exist yet.
        RepoNode[] nodes = client.getNodes(missingNames, false, true);
        if(nodes != null){
            for(int i=0; i<dirCount; i++){
                if(nodes[i] == null){
					// A missing directory is created only if the merge options allow importing it.
					if(this.mergeOptions.importReference(client,
							(GlobalName) this.repoDirs.get(i)))
						missingList.add((GlobalName) this.repoDirs.get(i));
				}
            }
        }
        missingNames = new GlobalName[missingList.size()];
        missingList.toArray(missingNames);
        // Called even when nothing is missing or getNodes returned null; the array is then empty.
        client.createDirectories(missingNames);
    }

    /*****************************************************************************************
     * creating the missing objects; existing ones are remembered for a later overwrite.
     *****************************************************************************************/
    private void createMissingObjects() throws RepoException{
        // No objects in the file means no creation and empty maps, so the overwrite methods then
        // do nothing.
        if(namedAssocs == null || namedAssocs.size() <= 0){
            return;
        }
        java.util.ArrayList missingNames = new java.util.ArrayList();
        java.util.ArrayList missingObjects = new java.util.ArrayList();
        int dirCount = namedAssocs.size();
        GlobalName[] repoNames = new GlobalName[dirCount];
        Assoc[] repoObjects = new Assoc[dirCount];
        // split named assocs into names and contents
        for(int i=0; i<dirCount; i++){
            // A null entry leaves both slots at index i null, so the parallel arrays keep matching
            // the positions in namedAssocs.
            NamedAssoc namedAssocX = (NamedAssoc)namedAssocs.get(i);
            if(namedAssocX != null){
                repoNames[i] = new GlobalName(namedAssocX.getName());
                repoObjects[i] = namedAssocX.getAssoc();
            }
        }
        // As with directories, nodes[i] is read as the server node for repoNames[i].
        RepoNode[] nodes = client.getNodes(repoNames, false, true);
        if(nodes != null){
            for(int i=0; i<dirCount; i++){
                if(nodes[i] == null){
                    // Missing objects the merge options accept are queued for creation with their
                    // imported contents, two lists kept in the same order.
                    if(this.mergeOptions.importReference(client, repoNames[i])){
                        missingNames.add(repoNames[i]);
                        missingObjects.add(repoObjects[i]);
                    }
                }else{
                    // Existing objects are not touched here; their node and the file's contents
                    // are recorded for overwrite.
                    nodesByName.put(repoNames[i], nodes[i]);
                    assocsByName.put(repoNames[i], repoObjects[i]);
                }
            }
        }
        GlobalName[] missingNamesArray = new GlobalName[missingNames.size()];
        Assoc[] missingObjectsArray = new Assoc[missingNamesArray.length];
        missingNames.toArray(missingNamesArray);
        missingObjects.toArray(missingObjectsArray);
        // One batch call creates all accepted objects; the reference argument comes from the merge
        // options and the referenced directories from the file.
        client.createObjects(missingNamesArray, 
                            missingObjectsArray,
                            this.mergeOptions.nullReference(client, this.repoRefDirs));
    }
    /**
     * replace the contents with those from the file.
     */
    void overwrite() throws ImportFailureException, RepoException{
        GlobalName[] missingNames = new GlobalName[assocsByName.size()];
        Assoc[] objects = new Assoc[missingNames.length];
        // keySet and values of the same unmodified HashMap iterate in the same order, so
        // missingNames[i] and objects[i] refer to the same entry.
        assocsByName.keySet().toArray(missingNames);
        assocsByName.values().toArray(objects);
        for(int i=0; i<missingNames.length; i++){
            GlobalName globalName = missingNames[i];
            RepoNode node = (RepoNode)this.nodesByName.get(globalName);
            // A name recorded as existing but resolving to a directory or other non-object node
            // aborts the whole pass with an error naming it; objects already updated stay updated.
            if(!(node instanceof RepoObjectNode)){
                throw new ImportFailureException(
                    1,
                    "A non-object type Repo node encounted when expecting a Repo object: " + globalName,
                    globalName.toString());
            }
            Assoc repoObject = objects[i];
            // No modification time is passed because the AE3 format carries none; any result other
            // than 1 skips the object.
            int action = this.mergeOptions.overwriteObject(client, 
                (RepoObjectNode)node,
                null, // ae3 don't have last modification time
                false,
                false);
            if(action == 1){
                updateObjectData(node, globalName, repoObject);
            }
        }
    }
    /****************************************************************************************
     * update repository with global variables imported from this file
     *****************************************************************************************/
    public void overwriteGlobalVars() throws ImportFailureException{
        try{
            applyGlobalVars();
        }catch(RepoException repoExp){
            if(RepoImport.toolsPrintStackTrace.on){
                RepoImport.toolsPrintStackTrace.trace(repoExp);
            }
            throw new ImportFailureException(ImportFailureException.REPOSITORY, repoExp.getLocalizedMessage());
        }
    }
        
    /******************************************************************************
     * replace contents only from the import xml file, except for the masters in
     * exclude list
     *******************************************************************************/
    public void overwrite(
                        GlobalName[] excludes,
                        boolean importObject,
                        boolean importReference
                        ) throws ImportFailureException{
        GlobalName[] missingNames = new GlobalName[assocsByName.size()];
        Assoc[] objects = new Assoc[missingNames.length];
        assocsByName.keySet().toArray(missingNames);
        assocsByName.values().toArray(objects);
        // With importObject false the method returns before touching any object; importReference
        // is not read in this method.
        if(!importObject)
            return;
        // without an exclude list, replace everything
        if(excludes == null){
            for(int i=0; i<missingNames.length; i++){
                GlobalName globalName = missingNames[i];
                RepoNode node = (RepoNode)this.nodesByName.get(globalName);
                if(!(node instanceof RepoObjectNode)){
                    throw new ImportFailureException(
                        1,
                        "A non-object type Repo node encounted when expecting a Repo object: " + globalName,
                        globalName.toString());
                }
                Assoc repoObject = objects[i];
                updateObjectData(node, globalName, repoObject);
            }
            return;
        }
        // selectively replace from import file
        for(int i=0; i<missingNames.length; i++){
            // Example: with excludes holding /a, the object /a and objects below /a are skipped,
            // while /ab is replaced.
            if(matchesAny(excludes, missingNames[i])){
                continue;
            }
            GlobalName globalName = missingNames[i];
            RepoNode node = (RepoNode)this.nodesByName.get(globalName);
            if(!(node instanceof RepoObjectNode)){
                throw new ImportFailureException(
                    1,
                    "A non-object type Repo node encounted when expecting a Repo object: " + globalName,
                    globalName.toString());
            }
            Assoc repoObject = objects[i];
            updateObjectData(node, globalName, repoObject);
        }
    }//end-overwrite()

    
    /**
     *  replace global variables from the import xml
     */
    public void overwriteGlobalVars(boolean nothingToDo)throws ImportFailureException{
        try{
            applyGlobalVars();
        }catch(RepoException repoExp){
            if(RepoImport.toolsPrintStackTrace.on){
                RepoImport.toolsPrintStackTrace.trace(repoExp);
            }
            throw new ImportFailureException(ImportFailureException.REPOSITORY, repoExp.getLocalizedMessage());
        }
    }
    /****************************************************
    * returns true if <code> name </code> equals or lies under any of <code> gnames </code>
    *****************************************************/
    private boolean matchesAny(GlobalName[] gnames, GlobalName name){
        for(int idx=0; idx<gnames.length; idx++){
            GlobalName ref = gnames[idx];
			if(ref.isParentOf(name) || ref.equals(name)){
				return true;
			}
        }
        return false;
    }
        
    /**
    * update objects content in the repository with those imported from the file
    *@param node the current object node in the repository
    *@param objectName the name of the updated object
     *@param repoObject is the new content of this object
    */
    private void updateObjectData(
                            RepoNode node,
                            GlobalName objectName,
                            Assoc repoObject)
        throws ImportFailureException{
        // Errors from reading or writing the node are rethrown as a REPOSITORY import failure.
        try{
            RepoObjectNode vaultNode = (RepoObjectNode)node;
            Assoc inServerData = vaultNode.getData();
            if(inServerData == null){
                // A server object with no data is compared as an empty Assoc, so imported
                // non-empty contents are then written.
                inServerData = new Assoc();
            }
            /**
             *  update only if the object content differs from what is imported.
             */
            if(!(inServerData.equals(repoObject, instanceName))){
                vaultNode.setData(
                    repoObject,
                    this.mergeOptions.nullReference(client, this.repoRefDirs));
            }
        }catch(RepoException repoExp){
            if(RepoImport.toolsPrintStackTrace.on){
                RepoImport.toolsPrintStackTrace.trace(repoExp);
            }
            throw new ImportFailureException(ImportFailureException.REPOSITORY, 
                                             repoExp.getLocalizedMessage());
        }
    }//end-updateObjectData()
    

    /************************************************************************
     * set a global variable, using its default definition when the client
     * supports full global variable objects
     *****************************************************************************/
    private void setGlobalVarValue(String varName, String varValue) throws RepoException{
        // Only an ExtendedClient can store a full GlobalVar with description, type and
        // settability; other clients always receive a plain name and value.
        if(client instanceof ExtendedClient){
            GlobalVar globalVar = findDefaultGlobalVar(varName, varValue);
            if(globalVar == null){
                // If no matching definition is found, the plain name/value form is used even on an
                // ExtendedClient.
                client.setGlobalVar(varName, varValue);
            }else{
                ((ExtendedClient)client).setGlobalVar(globalVar);
            }
        }else{
            client.setGlobalVar(varName, varValue);
        }
    }
    /*******************************************************************
     * find the described variable in the default vars object and try
     * to create a GV from it.
     ********************************************************************/
    private GlobalVar findDefaultGlobalVar(String varName, String varValue){
        // Prefixing "/" treats a name such as "a/b" as folder a holding variable b.
        GlobalName gvName = new GlobalName("/" + varName);
        if(gvName.depth() > 0){
			StringBuffer buf = new StringBuffer();
			// always present
			buf.append('/');
			buf.append("defaultVars");
			// A variable with no folder (parent of depth 0) maps to
			// "/defaultVars/defaultVars.substvar"; otherwise the escaped parent path is inserted
			// before the file name.
			if(gvName.getParent().depth() > 0){
				buf.append('/');
				String parent =
					MapperUtilities.escape(gvName.getParent().toString(), "#<>\"|\\:*?", false);
				buf.append(parent);
			}
			buf.append("/defaultVars.substvar");
			String defaultObjectPath = buf.toString();

            GlobalName defaultVarsObjectName = new GlobalName(defaultObjectPath);
            try{
                // The boolean arguments select how the node is fetched; only a RepoObjectNode
                // result is searched.
                RepoNode repoNode = client.getNode(
                    defaultVarsObjectName, 
                    true,
                    false,
                    false,
                    false);
                if(repoNode instanceof RepoObjectNode){
                    Assoc gvData = ((RepoObjectNode)repoNode).getData();
                    if(gvData instanceof Assoc){
                        // Scans each "globalVariable" entry in order; the first whose "name"
                        // equals the last component of gvName is used, and later duplicates are
                        // ignored.
                        int count = gvData.getCount("globalVariable");
                        for(int n=0; n<count; n++){
                            AssocPair gvVariableAssocPair = gvData.getNth(
                                "globalVariable",
                                n);
                            if(gvVariableAssocPair instanceof AssocPair){
                                if(gvVariableAssocPair.getValue() instanceof Assoc){
                                    Assoc gvDatum = (Assoc)gvVariableAssocPair.getValue();
                                    Object objectName = gvDatum.get("name");
                                    if(objectName instanceof String){
                                        if(gvName.nameAt(gvName.depth() - 1).equals(objectName)){
                                            String description = (String) gvDatum.get("description");
                                            String deploySettable = (String) gvDatum.get("deploymentSettable");
                                            String serviceSettable = (String) gvDatum.get("serviceSettable");
                                            String type = (String) gvDatum.get("type");
                                            // Interning makes the identity comparison with the
                                            // literal "Password" below give the same result as
                                            // equals.
                                            if (type != null) type = type.intern();
                                            String constraint = (String) gvDatum.get("constraint");
                                            String modTimeStr =(String) gvDatum.get("modTime");
                                            
                                            // Defaults when an attribute is absent:
                                            // deployment-settable true, service-settable false,
                                            // modification time now; a non-numeric modTime throws
                                            // NumberFormatException, which the RepoException
                                            // handler does not catch.
                                            boolean deploySettableb = (null == deploySettable) ? true: 
                                                                                   Boolean.valueOf(deploySettable).booleanValue();
                                            boolean serviceSettableb = (null == serviceSettable) ? false:
                                                                                   Boolean.valueOf(serviceSettable).booleanValue();
                                            long modTime = (null == modTimeStr) ? System.currentTimeMillis() : 
                                                                            Long.parseLong(modTimeStr);
                                            // Password values starting with "#!" are decrypted
                                            // when possible; if decryption fails, the value is
                                            // kept as given.
                                            if((type == "Password") && varValue != null && 
                                                varValue.startsWith("#!")){
                                                // check if can decrypt this value
                                                try{
                                                    char[] ctext = ObfuscationEngine.decrypt(varValue);
                                                    varValue = new String(ctext);
                                                }catch(AXSecurityException axSExp){ /* ignore */ }
                                            }
                                            // The variable is attributed to the client's current
                                            // user, with the definition's settings and the
                                            // possibly decrypted value.
                                            return new GlobalVar(varName, 
                                                                 varValue, 
                                                                 client.getUserId(), 
                                                                 modTime,
                                                                 description,
                                                                 deploySettableb,
                                                                 serviceSettableb,
                                                                 type,
                                                                 constraint
                                                                 );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }catch(RepoException repoExp){ /* or do nothing */ }
        }
        
        // Reached when no definition matched or any lookup step failed.
        return null;
    }
}
