/*
 * Loads the files of a source file tree into a repository instance through a RepoClient.
 * Construction can unlock the instance, sync its properties and switch the client to read/write,
 * and it always sets up the merge options and the per-run collections. migrate then walks the tree
 * twice: the first pass maps only aeschema files and the second maps every other type. Mapped
 * objects, empty folders and DirGlobalName references are queued and then created in batches.
 * Objects that already exist are kept in two name-keyed maps and are rewritten afterwards only in
 * overwrite mode. Global-variable mapper output is written to the client straight away, and a
 * single commit ends the run.
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.importexport.ImportExport;
import com.tibco.infra.repository.importexport.MergeOptions;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.mapper.BaseMapper;
import com.tibco.objectrepo.mapper.GSVMapper;
import com.tibco.objectrepo.mapper.MapperRegistry;
import com.tibco.objectrepo.mapper.MapperUtilities;
import com.tibco.objectrepo.mapper.Validator;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.repo.CachedRepoClient;
import com.tibco.repo.ExtendedClient;
import com.tibco.repo.GlobalVar;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * migrate uses the collections created during construction without clearing them, whereas
 * migrateWithoutWrite recreates them before it starts.
 */
public class AE4Migrator extends Migrator {

  /**
   * Constructor
   * @param client
   * @param destInstanceName
   * @param vFilePaths
   * @param mgOption merge option; 0 deletes the existing content first, 2 overwrites existing objects
   * @param validationOutput output for validation messages, or null to skip validation
   * @throws ObjectRepoException
   */
  public AE4Migrator(RepoClient client, String destInstanceName, String[] vFilePaths,
                     int mgOption, OutputStream validationOutput) throws ObjectRepoException {
    super(client, destInstanceName, vFilePaths, mgOption);

    // The public constructor always passes true, so it always unlocks the instance, syncs its
    // properties and requests read/write access.
    initialize(validationOutput, mgOption);
  }

  /**
   * bProjectBased decides whether the unlock, instance sync and read/write steps run; the
   * validator, merge options and collections are set up either way.
   */
  protected AE4Migrator(RepoClient client, String destInstance, String[] vFilesPaths,
                     int mgOption, OutputStream validationOutput,
                     MapperRegistry reg, DefaultSchemaProvider smg, boolean bProjectBased,
                     FileFilter filter, boolean createRootDir) throws ObjectRepoException {
    super(client, destInstance, vFilesPaths, mgOption, smg, reg, filter, createRootDir);

    prepareClient(validationOutput, mgOption, bProjectBased);
  }

  /**
   * The field is cleared before destroy, so a repeated call does nothing and a later migrate skips
   * all work because it checks mClient for null.
   */
  public void destroyClient() {
    if (null != this.mClient) {
      RepoClient tmpClient = this.mClient;
      this.mClient = null;
      tmpClient.destroy();
    }
  }

  private void initialize(OutputStream validationOutput, int mgOption) throws ObjectRepoException {
    prepareClient(validationOutput, mgOption, true);
  }

  private void prepareClient(OutputStream validationOutput, int mgOption, boolean projBasedPost)
      throws ObjectRepoException {
    if (projBasedPost) {
      try {
        // The instance lock is released before the instance properties are modified in
        // syncInstanceInfo.
        mClient.unlockInstance();
      } catch (RepoException e) {
        throw new OperationFailedException("Failed to unlock instance lock", null, e);
      }

      syncInstanceInfo();

      try {
        if (mClient.isReadOnly()) {
          GlobalName userName = mClient.getUser();
          // Read/write access is requested under the client's user name when that name has at
          // least one segment, and under the fixed name below otherwise.
          if((userName != null) && (userName.depth() > 0)){
            mClient.setReadWrite(userName.toString(), 3);
          }
          else{
            mClient.setReadWrite("ImportUtilities");
          }
        }
      } catch (RepoException e) {
        throw new OperationFailedException("Failed to set read/write client", null, e);
      }
    }

    // The validator stays null without an output, so processStream skips validation.
    if (validationOutput != null) {
      validator = new Validator(mContext, validationOutput);
    }

    // merge option 2 overwrites existing objects
    this.overwrite = (mMgOption == OPTION_APPEND_OVERRIDE);
    // overwrite comes from the mMgOption field set by the superclass constructor, not from the
    // mgOption parameter. No names are excluded, existing children are not preserved, and child
    // creation follows the overwrite flag.
    GlobalName[] excludeList = null;
    boolean preserveChildren = false;
    boolean createChildren = this.overwrite;
    mergeOptions = new ImportExport.ExcludeMergeOptions(excludeList, overwrite, preserveChildren, createChildren);
    // These collections are filled by visitFiles and used by the create and overwrite steps of one
    // run.
    this.pendingAssocs = new ArrayList();
    this.existingNodes = new HashMap();
    this.assocsByName = new HashMap();
    this.extendedGnRefs = new ArrayList();
    this.pendingDirectories = new ArrayList();
  }

  @Override
  public void migrate() throws RepoException, ObjectRepoException {
    if (mClient != null) {
      // Delete-recreate clears the instance before anything is mapped, so every queued object is
      // then checked against an emptied root.
      if (this.mMgOption == OPTION_DELETE_RECREATE) {
        deleteExistings();
      }

      // In the schema pass, aeschema files are mapped and queued before the second pass maps any
      // other file type.
      visitFiles(mFactory.getRootDirectory(), true);
      visitFiles(mFactory.getRootDirectory(), false);
      // Objects are created before the empty folders; both steps check which names already exist
      // in one batch lookup.
      createPendingObjects();
      createPendingDirectories();
      // Overwriting works only on the nodes that createPendingObjects found to exist, so it has to
      // follow that step.
      if (this.overwrite) {
        overwriteExistingObjects();
      }
      mClient.commit();
    }
  }
  /**
   * Passes the projects register to the mapper registry.
   */
  @Override
  public void registerProjects(String adminHost) throws OperationFailedException {
    mReg.setRemoteProjectsRegister(adminHost);
  }

  /**
   * Runs the same sequence as migrate, without deleting existing content and without a null check
   * on mClient. The merge options and collections are rebuilt first so nothing queued by an
   * earlier run is reused, and the client cache is cleared before the existence lookups.
   */
  public void migrateWithoutWrite() throws RepoException, ObjectRepoException {
    mergeOptions = new ImportExport.ExcludeMergeOptions(null, overwrite, false, overwrite);
    this.pendingAssocs = new ArrayList();
    this.existingNodes = new HashMap();
    this.assocsByName = new HashMap();
    this.extendedGnRefs = new ArrayList();
    this.pendingDirectories = new ArrayList();

    if (mClient instanceof CachedRepoClient){
      ((CachedRepoClient)mClient).clearCache(true);
    }
    else {
      mClient.clearCache();
    }

    visitFiles(mFactory.getRootDirectory(), true);
    visitFiles(mFactory.getRootDirectory(), false);
    createPendingObjects();
    createPendingDirectories();
    if (this.overwrite) {
      overwriteExistingObjects();
    }

    // A CachedRepoClient gets its three-flag commit; any other client gets a plain commit.
    if (mClient instanceof CachedRepoClient){
      ((CachedRepoClient)mClient).commit(false, false, true);
    }
    else {
      mClient.commit();
    }
  }

  /**
   * Walks the file tree; schema files are handled when iterateForAESchemaOnly is set,
   * all other files otherwise. Empty directories are collected for creation.
   */
  private void visitFiles(VFile vFile, boolean iterateForAESchemaOnly)
      throws ObjectRepoException, RepoException {
    // Stream URIs are given a leading slash before filtering and mapping, so a/b.xml becomes
    // /a/b.xml.
    if (vFile instanceof VFileStream) {
      VFileStream fileStream = (VFileStream) vFile;
      String rootUri = vFile.getURI();
      if ((rootUri != null) && (rootUri.length() > 0) && (rootUri.charAt(0) != '/')) {
        rootUri = '/' + rootUri;
      }

      if (qualify(rootUri)) {
        processStream(fileStream, rootUri, iterateForAESchemaOnly);
      }
    } else if ((vFile instanceof VFileDirectory) && (((VFileDirectory) vFile).getChildCount() == 0)) {
      // Only directories with no children reach this branch, and each one becomes a pending
      // directory so that empty folders are created too.
      String rootUri = vFile.getURI();
      if ((rootUri != null) && (rootUri.length() > 0) && (rootUri.charAt(0) != '/')) {
        rootUri = '/' + rootUri;
      }

      // The /AESchemas/ folder itself is not queued. Other names are unescaped for the listed
      // characters before they become a GlobalName.
      if (!rootUri.equals("/AESchemas/")) {
        this.pendingDirectories.add(new GlobalName(MapperUtilities.unescape(rootUri, "#<>\"|\\:*?")));
      }
    } else {
      // Any other node is walked as a directory, recursively, and null children are skipped.
      Iterator iterator = ((VFileDirectory) vFile).getChildren();
      while (iterator.hasNext()) {
        VFile child = (VFile) iterator.next();
        if (child != null) {
          visitFiles(child, iterateForAESchemaOnly);
        }
      }
    }
  }

  /**
   * Deletes every child object of the root and then every global variable. The first RepoException
   * stops the remaining deletions and is rethrown wrapped.
   */
  @Override
  protected void deleteExistings() throws ObjectRepoException {
    if (mClient != null) {
      try {
        // remove all objects
        Iterator iterator = ((RepoDirNode) mClient.getNode(new GlobalName("/"), false, false, false, false)).getChildObjects(false, false);
        while (iterator.hasNext()) {
          RepoNode child = (RepoNode) iterator.next();
          child.deleteNode();
        }

        // remove all global vars
        String[] vars = mClient.getAllGlobalVars();
        if (vars != null) {
          for (int i = 0; i < vars.length; i++) {
            mClient.removeGlobalVar(vars[i]);
          }
        }
      } catch (RepoException repoExc) {
        throw new OperationFailedException("error in delete existing nodes ", null, repoExc);
      }
    }
  }

  /**
   * Dispatches one file by its type: aeschema files are handled only on the schema pass and all
   * other types only on the second pass, so no file is mapped on both passes.
   */
  private void processStream(VFileStream fileStream, String rootUri, boolean iterateForAESchemaOnly)
      throws ObjectRepoException, RepoException {
    InputStream stream = fileStream.getInputStream();
    try {
    String matchExt = fileStream.getType();
    if (matchExt.equals("aeschema")) {
      if (iterateForAESchemaOnly) {
        // Validation reads a second stream from the file, which leaves stream unread for the
        // mapper. A true result is reported as a validation error, and the file is still mapped.
        if ((validator != null) && validator.validate(fileStream.getInputStream(), rootUri)) {
          System.out.println(rootUri
              + " has validation error. Please check log file for detail information.");
        }

        // Types without a registered mapper are skipped.
        BaseMapper mapper = mReg.getMapperByType(matchExt);
        if (mapper != null) {
          Assoc assoc = mapper.map(stream, rootUri, mContext);
          if (assoc != null) {
            collectAssoc(assoc);
          }
        }
      }
    } else {
      if (!iterateForAESchemaOnly) {
        if ((validator != null) && validator.validate(fileStream.getInputStream(), rootUri)) {
          System.out.println(rootUri
              + " has validation error. Please check log file for detail information.");
        }
        BaseMapper mapper = mReg.getMapperByType(matchExt);
        if (mapper != null) {
          Assoc assoc = mapper.map(stream, rootUri, mContext);

          if (assoc != null) {
            // Global-variable mapper output is applied to the client directly instead of being
            // queued like other results.
            if (mapper instanceof GSVMapper) {
              processGlobalVars(assoc);
            } else {
              collectAssoc(assoc);
            }
          }
        }
      }
    }
    } finally {
      // The mapper's stream is closed even when mapping throws, and a close failure is ignored.
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          // ignore close failure
        }
      }
    }
  }

  /**
   * Each child of assoc is the Assoc of one variable. A variable is written when it is new or when
   * overwrite is set, and a RepoException from the lookup is taken to mean that it is new.
   */
  private void processGlobalVars(Assoc assoc) throws RepoException {
    // assume the key in each global_var is "name"
    // assume the key in each global_var's value assoc is
    // "name" and "value"
    if (assoc != null) {
      int count = assoc.getCount();
      for (int index = 0; index < count; index++) {
        Assoc globalVarAssoc = (Assoc) assoc.getNth(index).getValue();
        String name = (String) globalVarAssoc.get("name");
        String value = (String) globalVarAssoc.get("value");

        // only extendedClient supports the full set of global var params
        boolean hasFullGlobalVarParams = (globalVarAssoc.getCount() > 2);
        // More than two entries means that settings beyond name and value are present.
        if (hasFullGlobalVarParams) {
          // Without an ExtendedClient only the name and value are written. The first two entries
          // of the variable's Assoc are then removed, and the outer assoc is queued as a pending
          // object so the remaining entries go through createPendingObjects.
          if (!(mClient instanceof ExtendedClient)) {
            try {
              mClient.getGlobalVar(name);
              if (overwrite) {
                mClient.setGlobalVar(name, value);
              }
            } catch (RepoException e) {
              mClient.setGlobalVar(name, value);
            }
            globalVarAssoc.removeNth(0);
            globalVarAssoc.removeNth(0);
            // The contains check keeps the outer assoc from being queued once per variable.
            if (!this.pendingAssocs.contains(assoc)) {
              collectAssoc(assoc);
            }
          } else {
            String description = (String) globalVarAssoc.get("description");
            String deploymentSettable = (String) globalVarAssoc.get("deploymentSettable");
            String serviceSettable = (String) globalVarAssoc.get("serviceSettable");
            String type = (String) globalVarAssoc.get("type");
            String constraint = (String) globalVarAssoc.get("constraint");
            String sModTime = (String) globalVarAssoc.get("modTime");
            // deploymentSettable defaults to true when absent and serviceSettable defaults to
            // false. For example, deploymentSettable "yes" gives false, because Boolean.valueOf is
            // true only for "true", ignoring case.
            boolean isDeploymentSettable = ((null == deploymentSettable) || Boolean.valueOf(deploymentSettable).booleanValue());
            boolean isServiceSettable = ((null != serviceSettable) && Boolean.valueOf(serviceSettable).booleanValue());
            // modTime defaults to the current time. Text that is not a long makes Long.parseLong
            // throw NumberFormatException, which this method does not catch.
            long modTime = ((null == sModTime) ? System.currentTimeMillis() : Long.parseLong(sModTime));

            try {
              mClient.getGlobalVar(name);
              if (overwrite) {
                GlobalVar gv = new GlobalVar(name, value, mClient.getUserId(), modTime, description, isDeploymentSettable, isServiceSettable, type, constraint);
                ((ExtendedClient) mClient).setGlobalVar(gv);
              }
            } catch (RepoException e) {
              GlobalVar gv = new GlobalVar(name, value, mClient.getUserId(), modTime, description, isDeploymentSettable, isServiceSettable, type, constraint);
              ((ExtendedClient) mClient).setGlobalVar(gv);
            }
          }
        } else {
          // When only a name and a value are present, the same write rule applies through the
          // plain client API.
          try {
            mClient.getGlobalVar(name);
            if (this.overwrite) {
              mClient.setGlobalVar(name, value);
            }
          } catch (RepoException e) {
            mClient.setGlobalVar(name, value);
          }
        }
      }

    }
  }

  /**
   * Sorts a mapped Assoc: plain object assocs are queued, directory assocs are descended into, and
   * anything else is dropped.
   */
  private void collectAssoc(Assoc assoc) {
    // try to skip the top dir assoc
    if ((assoc instanceof ObjAssoc) && !(assoc instanceof DirAssoc)) {
      this.pendingAssocs.add(assoc);
      // Objects flagged for extended global-name references also contribute their DirGlobalName
      // values, which are later passed to nullReference.
      if (((ObjAssoc) assoc).getExtendedGnRef()) {
        collectGnRefs(assoc);
      }
    } else if (assoc instanceof DirAssoc) {

      // An empty directory assoc is queued as a directory only when the last segment of its name
      // is _DOT_FOLDER_, and the full name including that segment is queued. Other empty directory
      // assocs are dropped.
      if (assoc.isEmpty()) {

        GlobalName name = ((ObjAssoc) assoc).getName();


        if ("_DOT_FOLDER_".equals(name.nameAt(name.depth() - 1))) {
          this.pendingDirectories.add(name);
        }
      } else {

        // A non-empty directory contributes its children, each handled recursively by the same
        // rules.
        int count = assoc.getCount();
        for (int index = 0; index < count; index++) {
          Assoc childAssoc = (Assoc) assoc.getNth(index).getValue();
          collectAssoc(childAssoc);
        }
      }
    }
  }

  /**
   * Gathers DirGlobalName values at any nesting depth by recursing into nested Assoc values.
   */
  private void collectGnRefs(Assoc assoc) {
    int count = assoc.getCount();
    for (int index = 0; index < count; index++) {
      Object value = assoc.getNth(index).getValue();
      if (value instanceof DirGlobalName) {
        DirGlobalName dgn = (DirGlobalName) value;
        this.extendedGnRefs.add(dgn);
      } else if (value instanceof Assoc) {
        collectGnRefs((Assoc) value);
      }
    }
  }

  /**
   * Creates the pending directories that do not exist yet, with one batch lookup and one batch
   * create. For example, with /a and /b pending and a lookup result of a node for /a and null for
   * /b, only /b is created. If getNodes returns null, nothing is created.
   */
  private void createPendingDirectories() throws RepoException {
    if ((this.pendingDirectories != null) && (this.pendingDirectories.size() > 0)) {

      int count = this.pendingDirectories.size();
      GlobalName[] names = new GlobalName[count];
      this.pendingDirectories.toArray(names);
      ArrayList pendingCreate = new ArrayList();

      // find the existings
      RepoNode[] nodes = mClient.getNodes(names, false, true);
      if (nodes != null) {
        for (int index = 0; index < count; index++) {
          if (nodes[index] == null) {
            pendingCreate.add(names[index]);
          }
        }

        GlobalName[] gn = new GlobalName[pendingCreate.size()];
        pendingCreate.toArray(gn);
        mClient.createDirectories(gn);
      }
    }

  }

  /**
   * Splits the queued object assocs into new and existing ones with one batch lookup on their
   * names. New ones are created in a single call, and existing ones are recorded in existingNodes
   * and assocsByName for overwriteExistingObjects.
   */
  private void createPendingObjects() throws RepoException {
    if ((this.pendingAssocs != null) && (this.pendingAssocs.size() > 0)) {
      ArrayList pendingCreateNames = new ArrayList();
      ArrayList pendingCreateAssocs = new ArrayList();

      int count = this.pendingAssocs.size();
      GlobalName[] names = new GlobalName[count];
      Assoc[] assocs = new Assoc[count];

      for (int index = 0; index < count; index++) {
        ObjAssoc assoc = (ObjAssoc) this.pendingAssocs.get(index);
        // A null entry leaves null in both array slots at that index.
        if (assoc != null) {
          names[index] = assoc.getName();
          assocs[index] = ((Assoc) assoc);
        }
      }

      RepoNode[] nodes = mClient.getNodes(names, false, true);
      // If the lookup returns null, nothing is recorded and createObjects receives empty arrays.
      if (nodes != null) {
        for (int index = 0; index < count; index++) {
          if (nodes[index] == null) {
            pendingCreateNames.add(names[index]);
            pendingCreateAssocs.add(assocs[index]);
          } else {
            this.existingNodes.put(names[index], nodes[index]);
            this.assocsByName.put(names[index], assocs[index]);
          }
        }
      }

      GlobalName[] pendingNames = new GlobalName[pendingCreateNames.size()];
      Assoc[] pendingAssocs = new Assoc[pendingNames.length];
      pendingCreateNames.toArray(pendingNames);
      pendingCreateAssocs.toArray(pendingAssocs);

      mClient.createObjects(pendingNames, pendingAssocs,
          mergeOptions.nullReference(mClient, this.extendedGnRefs));
    }
  }

  private void overwriteExistingObjects() throws RepoException {
    GlobalName[] objs = new GlobalName[this.assocsByName.size()];

    Assoc[] assocs = new Assoc[objs.length];

    // objs[index] and assocs[index] are paired on the assumption that keySet and values iterate
    // the unchanged map in the same order.
    this.assocsByName.keySet().toArray(objs);
    this.assocsByName.values().toArray(assocs);

    InstanceInfo info = mClient.getInstanceInfo();
    String instanceName = info.getName();

    for (int index = 0; index < objs.length; index++) {
      GlobalName gname = objs[index];
      RepoNode nObj = (RepoNode) this.existingNodes.get(gname);

      // A node that is not an object node is only traced here.
      if (!(nObj instanceof RepoObjectNode)) {
        trace.trace("A non-object type Repo node encounted when expecting a Repo object: "
            + gname.toString());
      }

      // Only action 1 from the merge options leads to a data update; any other result leaves the
      // node as it is.
      int action = mergeOptions.overwriteObject(mClient, (RepoObjectNode) nObj, null, false, false);

      if (action == 1) {
        updateNodeData(nObj, instanceName, assocs[index]);
      }
    }
  }

  /**
   * Writes the new data only when it differs from the stored data, compared using the instance
   * name; missing stored data is compared as an empty Assoc. A failure is traced and swallowed, so
   * one object's failure does not stop the loop in overwriteExistingObjects.
   */
  private void updateNodeData(RepoNode nObj, String instanceName, Assoc assoc) {
    try {
      RepoObjectNode objNode = (RepoObjectNode) nObj;
      Assoc oldAssoc = objNode.getData();

      if (oldAssoc == null) {
        oldAssoc = new Assoc();
      }

      if (!oldAssoc.equals(assoc, instanceName)) {
        objNode.setData(assoc, mergeOptions.nullReference(mClient, this.extendedGnRefs));
      }
    } catch (RepoException re) {
      if (trace.on) {
        trace.trace(re);
      }
    }
  }

  /**
   * Updates the destination instance's properties through a RepoFactory built from the client. The
   * server is looked up only for a remoteRV instance that has a server name, and it stays null
   * otherwise.
   */
  private void syncInstanceInfo() throws OperationFailedException {
    InstanceInfo curInfo = mClient.getInstanceInfo();
    RepoFactory factory = null;
    ServerInfo server = null;
    try {
      factory = RepoFactory.factoryFromClient(mClient);
      String name = (String) curInfo.get("serverName");
      String type = (String) curInfo.get("instanceType");

      if ((null != type) && (null != name)
          && type.equals("remoteRV")) {
        server = factory.getServerByName(name);
      }
    } catch (RepoException exc) {
      throw new OperationFailedException("Failed in modifying instance", curInfo.getName(), exc);
    }

    // add old properties that the new instance does not have
    InstanceInfo migratorInfo = mFactory.getInstanceInfo();
    Enumeration keys = migratorInfo.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if ((curInfo.getProperty(key) == null) && !key.equals("rootDir")) {
        curInfo.put(key, migratorInfo.getProperty(key));
      }
    }

    // remove "migratedRepo"
    curInfo.remove("migratedRepo");

    try {
      factory.modifyInstance(server, curInfo);
    } catch (RepoException e) {
      throw new OperationFailedException("Failed in modify instance", curInfo.getName(), e);
    }
    // The factory is released only after modifyInstance returns normally.
    if (null != factory) {
      factory.destroy();
    }
  }

  /**
   * ObjAssoc entries queued by collectAssoc, including global-variable assocs queued by
   * processGlobalVars.
   */
  private ArrayList pendingAssocs;
  /**
   * Nodes found to exist, keyed by name; assocsByName holds the newly mapped data for the same
   * names.
   */
  private HashMap existingNodes;
  private HashMap assocsByName;
  private MergeOptions mergeOptions;
  /**
   * DirGlobalName references collected from objects flagged for extended references.
   */
  private ArrayList extendedGnRefs;
  /**
   * Names of empty folders, created after the objects.
   */
  private ArrayList pendingDirectories;
  /**
   * Null when no validation output was given.
   */
  private Validator validator;

  /**
   * Trace category registered once, when the class loads.
   */
  static RepoTraceType trace = new RepoTraceType("AE4Migrator");

  static {
    RepoTrace.register(trace);
  }

  /**
   * True only for OPTION_APPEND_OVERRIDE; controls whether existing global variables and objects
   * are rewritten.
   */
  private boolean overwrite;
}
