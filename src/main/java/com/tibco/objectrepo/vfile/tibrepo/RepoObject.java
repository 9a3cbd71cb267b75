package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NodeRefNotFoundException;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.mapper.BaseMapper;
import com.tibco.objectrepo.mapper.BinaryMapper;
import com.tibco.objectrepo.mapper.GenericAdapterMapper;
import com.tibco.objectrepo.mapper.MapperRegistry;
import com.tibco.objectrepo.mapper.RepoClientMapperContext;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.ObjGlobalName;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.Data;
import com.tibco.repo.DataPair;
import com.tibco.repo.IntPair;
import com.tibco.repo.Pair;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Freestanding object.
 * <p/>
 * <p/>
 * This is an RepoVFile implementation that stands alone, not associated with an
 * RepoAssocVFile.
 */

class RepoObject extends RepoNodeVFileImpl implements VFileStream,
    RepoNullRefBase {

  static RepoTraceType trace = new RepoTraceType("RepoObject");

  // /////////////////////////////////////////////////////////////////////////////
  //
  RepoObject() {
  }

  RepoObject(RepoVFileFactory iFact, RepoNode iParentNode, String iType,
             String iUri) {

    this(iFact, iParentNode, iType, iUri, null);
  }

  RepoObject(RepoVFileFactory iFact, RepoNode iParentNode, String iType,
             String iUri, BaseMapper iMapper) {
    super(iFact, iParentNode, iUri);

    mType = iType;

    // The node passed to the superclass constructor is tracked as the first depending node when a
    // parent is given.
    if ((this.dependingNodes == null) && (iParentNode != null)) {
      this.dependingNodes = new ArrayList(1);
      this.dependingNodes.add(this.mNode);
    }
    mMapper = iMapper;
  }

  // /////////////////////////////////////////////////////////////////////////////
  @Override
  public InputStream getInputStream()
      throws OperationFailedException {
    // Data is loaded lazily on first access; it stays null if loading yields no mapping.
    if (mRawData == null) {
      retrieveInputStream();
    }
    if (null == mRawData) {
      return null;
    }
    return new ByteArrayInputStream(mRawData);
  }

  void loadIfNeeded() throws OperationFailedException {
    if (mRawData == null) {
      retrieveInputStream();
    }
  }

  public void addDependingNode(RepoNode node)
      throws OperationFailedException {
    if (this.dependingNodes == null)
      this.dependingNodes = new ArrayList();
    this.dependingNodes.add(node);
  }

  // /////////////////////////////////////////////////////////////////////////////

  @Override
  public void update(InputStream Stream)
      throws OperationFailedException {
    if (!this.mValid) {
      throw new OperationFailedException(
          "Can not update an invalid object", "/" + getURI());
    }
    ArrayList oldDepN;
    RepoNode oldNode = null;
    byte[] oldRawData;

    if (Stream != null) {
      // Save old dependent nodes list and raw data before updating.
      //
      oldRawData = this.mRawData;
      if ((RepoObject.trace.on) && (null != this.mRawData)) {
        String strData = new String(this.mRawData);

      }

      oldDepN = this.dependingNodes;
      oldNode = this.mNode;

      // Parsing replaces mRawData and dependingNodes before any lock is taken; the catch below
      // puts back the saved values if locking fails, so the object is left as it was before the
      // call.
      try {
        fillDependingNodeList(Stream);
      } catch (RepoException e) {
        this.mRawData = oldRawData;
        this.dependingNodes = oldDepN;
        throw new OperationFailedException(
            "Could not parse input stream", "/"
            + getURI(), e);
      } catch (ObjectRepoException e) {
        this.mRawData = oldRawData;
        this.dependingNodes = oldDepN;
        throw new OperationFailedException(
            "Could not parse input stream", "/" + getURI(),
            e);
      } catch (java.io.IOException e) {
        this.mRawData = oldRawData;
        this.dependingNodes = oldDepN;
        throw new OperationFailedException(
            "Could not parse input stream", "/" + getURI(),
            e);
      }

      // acquire lock on the new nodes..
      //

      try {
        if (null != this.dependingNodes) {
          RepoNode[] nodelist = new RepoNode[this.dependingNodes.size()];
          this.dependingNodes.toArray(nodelist);
          this.mFactory.getClient().lockNodes(nodelist);

          // If the primary node is no longer among the depending nodes, the first of the new nodes
          // becomes the primary node.
          if (!this.dependingNodes.contains(this.mNode)) {
            if (nodelist.length > 0) {
              this.mNode = nodelist[0];
            }

          }

        } else if (null != this.mNode) {
          this.mFactory.getClient().getNode(
              this.mNode.getName(), false, false, false, true);
        }

      } catch (RepoException e) // could not acquire lock!!!..
      {
        // restore old data
        this.mRawData = oldRawData; // Restores the old raw
        // data...

        this.dependingNodes = oldDepN;
        this.mNode = oldNode;

        throw new OperationFailedException(
            "could not acquire lock", this.getName(), e);
      }

      // Dirty is set only after the locks succeed, so save() never writes data whose nodes could
      // not be locked.
      this.mDirty = true;

      // Figure out which modes have been removed by comparing old and
      // new dependent nodes.
      //
      RepoNode[] removedNodes = getRemovedNodes(oldDepN,
          this.dependingNodes);

      // and mark files that refer to those nodes as dirty.
      //
      // of course, removed nodes must be checked in by now...
      RepoNode[] subDepDirs = null;
      // Other open files that reference a removed node are marked as having missing references
      // before the node is deleted.
      if ((null != removedNodes) && (removedNodes.length > 0)) {
        checkForMissing(removedNodes);

        // Check if any big sub-directories can be deleted
        //
        subDepDirs = getDependingDirectories(removedNodes);

        // Now preprocess this files mapping to remove
        // old data.

        ArrayList alNodes = new ArrayList(removedNodes.length);

        for (int j = 0; j < removedNodes.length; j++) {
          alNodes.add(removedNodes[j]);
        }

        ((RepoClientMapperContext) this.mFactory.getMapperContext()).deleteNodes(
            "/" + getURI(), alNodes);

        for (int j = 0; j < removedNodes.length; j++) {
          try {
            removedNodes[j].deleteNode();
          } catch (RepoException e) {
            trace.trace("Failed to delete node:  ");
            trace.trace(e);
          }
        }

        // Parent directories found before deletion are removed last, once their object children
        // are gone.
        cleanupDependingDirectories(subDepDirs);
      }

      //
      // Now, make sure the mapping persists this object so that
      // the object
      // will always show up.
      // Mark this path in the mapping
      ((RepoClientMapperContext) this.mFactory.getMapperContext()).updateNodes(
          "/" + getURI(), this.dependingNodes);

    } else {
      // A null stream discards local changes and reloads the data from the repository.
      this.mRawData = null;
      this.mDirty = false;
      this.dependingNodes = null;
      retrieveInputStream();
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  /**
   * @returns true if this file is writable.
   */
  @Override
  public boolean isWritable() {

    // A read-only client forbids writes; an unsecured client allows all writes. Otherwise
    // writability depends on locking the primary node and each live depending object node.
    boolean isRO = this.mFactory.getClient().isReadOnly();

    if (isRO) {
      return false;
    }

    boolean isSecure = this.mFactory.getClient().isSecured();

    if (!isSecure) {
      return true;
    }

    try {
      if ((this.mNode != null) && (this.mNode instanceof RepoObjectNode)) {
        if (!this.mNode.isDeleted()) {
          ((RepoObjectNode) this.mNode).lock();
        }
      }
      if (this.dependingNodes != null) {
        // get the RepoNode and check if this it is an RepoObjectNode
        // type.

        Iterator iter = this.dependingNodes.iterator();

        RepoNode curNode = null;

        while (iter.hasNext()) {
          curNode = (RepoNode) iter.next();
          if ((curNode instanceof RepoObjectNode)
              && !curNode.isDeleted()) {
            ((RepoObjectNode) curNode).lock();
          }
        }

      }
    } catch (RepoException e) {
      // Any lock failure makes the file read-only to the caller.
      return false;
    }
    return true;
  }

  protected void checkForMissing(RepoNode[] nodes) {
    if (nodes == null) {
      if ((this.dependingNodes == null)
          || (this.dependingNodes.isEmpty())) {
        return;
      }

      nodes = new RepoNode[this.dependingNodes.size()];
      this.dependingNodes.toArray(nodes);
    }

    // Every file in the factory is assumed to be a RepoObject; each one, other than this file,
    // that references any of the given nodes is marked as having missing refs. A null array means
    // all of this file's depending nodes are checked.
    ArrayList files = this.mFactory.getAllAvailFiles();
    int fileCount = files.size();

    for (int i = 0; i < fileCount; i++) {
      RepoObject f = (RepoObject) files.get(i);

      if ((f.mReferencedNodes != null) && (f != this)) {
        for (int j = 0; j < nodes.length; j++) {
          if (f.mReferencedNodes.contains(nodes[j])) {
            f.markHasMissingRefs();
            break;
          }
        }
      }
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  @Override
  public long getSize() throws OperationFailedException {
    if (mRawData == null) {
      retrieveInputStream();
    }
    return (mRawData == null) ? 0 : mRawData.length;
  }

  // /////////////////////////////////////////////////////////////////////////////
  /**
   * @returns the type
   */
  @Override
  public String getType() {
    return mType;
  }

  // /////////////////////////////////////////////////////////////////////////////
  /**
   * delete the file.
   */
  @Override
  public void delete() {

    // Depending nodes are loaded if needed so that a file never read can still be deleted in full;
    // any load failure is ignored.
    try {
      if (mRawData == null)
        fillDependingNodeList(null);
    } catch (Exception e) {
    }

    if ((this.dependingNodes != null)) {
      ArrayList files = this.mFactory.getAllAvailFiles();
      int fileCount = files.size();

      for (int i = 0; i < fileCount; i++) {
        RepoObject f = (RepoObject) files.get(i);

        for (int j = 0; j < this.dependingNodes.size(); j++) {
          if ((f.mReferencedNodes != null)
              && f.mReferencedNodes.contains(this.dependingNodes.get(j))) {
            f.markHasMissingRefs();
            break;
          }
        }
      }
    }

    if ((null != this.dependingNodes)) {
      RepoNode[] subDepDirs = null;

      //
      // Now, preprocess this files mapping to remove old data.

      ((RepoClientMapperContext) this.mFactory.getMapperContext()).deleteNodes(
          "/" + getURI(), this.dependingNodes);

      RepoNode[] nodelist = null;
      if (null != this.dependingNodes) {
        nodelist = new RepoNode[this.dependingNodes.size()];
        this.dependingNodes.toArray(nodelist);
      }

      // Check if any big sub-directories can be deleted..
      subDepDirs = getDependingDirectories(nodelist);

      for (int j = 0; j < this.dependingNodes.size(); j++) {
        try {
          ((RepoNode) this.dependingNodes.get(j)).deleteNode();
        } catch (RepoException e) {
          // we are removing all nodes.
        }
      }

      cleanupDependingDirectories(subDepDirs);
    }

    super.delete();
  }

  // /////////////////////////////////////////////////////////////////////////////
  /**
   * Reloads the client and re-reads this object's data.
   */
  @Override
  public void refresh() {
    // Reloading the client comes first so that update(null) reads fresh data; a failed read is
    // ignored.
    this.mFactory.reloadClient();
    try {
      update(null);
    } catch (OperationFailedException e) {
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  // package level modifiers...
  //
  void markHasMissingRefs() {
    this.mDirty = true;
    this.mHasMissingRefs = true;
  }

  Assoc save() throws RepoException {

    // Nothing is written unless the object is dirty and has data.
    if ((!this.mDirty) || (null == this.mRawData)) {
      return null;
    }

    BaseMapper mapper = this.mMapper;

    // Mapper choice: the mapper given at construction, else the one registered for the type, else
    // the binary mapper. The choice is cached in mMapper.
    if (null == mapper) {
      MapperRegistry mr = this.mFactory.getMapperRegistry();
      mapper = mr.getMapperByType(this.mType);
      if (null == mapper) {
        mapper = mr.getBinaryMapper();
      }
      this.mMapper = mapper;
    }

    ByteArrayInputStream stream = new ByteArrayInputStream(this.mRawData);
    Assoc a = null;

    // map
    try {
      a = mapper.map(
          stream, "/" + getURI(), this.mFactory.getMapperContext());
      if (a instanceof ObjAssoc) {
        ((ObjAssoc) a).save(this.mFactory.getClient(), this);
      }
    } catch (ObjectRepoException e) // give up!!!
    {
      RepoObject.trace.trace("Exception trying to save node /"
          + getURI() + ":  " + e);
      return a;
    } catch (RepoException e2) {
      RepoObject.trace.trace("Exception trying to save node /"
          + getURI() + ":  " + e2);
      throw e2;
    }

    // This checks if the object has references to objects that now do exist...
    if (this.mHasMissingRefs) {
      setReferencedNodes();

      // If we do not have missing references after setting the references
      // the object is no longer 'dirty'.
      if (!this.mHasMissingRefs) {
        this.mDirty = false;
      }
    } else {
      this.mDirty = false;
    }

    return a;
  }

  // /////////////////////////////////////////////////////////////////////////////
  // protected and private overrides
  @Override
  void clear() {
    super.clear();
    this.mRawData = null;
  }

  void unUpdated() {
    this.mRawData = null;
    this.mDirty = false;
  }

  /**
   * A rename re-maps the current raw data under the new URI; this needs the data already loaded.
   */
  void updateNodes(VPath oldName, VPath newNode) throws OperationFailedException {
    if (null != this.mRawData) {
      update(new ByteArrayInputStream(this.mRawData));
      this.mDirty = true;
    } else {
      throw new OperationFailedException(
          "Uninitialized when doing rename");
    }
  }

  void fillDependingNodeList(InputStream p_Stream)
      throws RepoException, ObjectRepoException, IOException {
    ObjAssoc assoc = null;

    BaseMapper mapper = this.mMapper;

    MapperRegistry mr = this.mFactory.getMapperRegistry();

    if (null == mapper) {
      mapper = mr.getMapperByType(this.mType);
      if (null == mapper) {
        mapper = mr.getBinaryMapper();
      }
      this.mMapper = mapper;
    }

    if (mapper instanceof GenericAdapterMapper) {
      this.mIsAdapterType = true;
    }

    boolean bCreate = true;
    // this is a reference rather than the stream
    if (null == p_Stream) {
      // This is a stream for an existing file.
      bCreate = false;
      this.mDirty = false;

      assoc = mapper.getPrimaryObject(
          "/" + getURI(), this.mFactory.getMapperContext());
      // No primary object gives empty data, with only the current node as dependent.
      if (null == assoc) {
        // no data
        this.mRawData = new byte[0];
        if (null != this.mNode) {
          this.dependingNodes = new ArrayList();
          this.dependingNodes.add(this.mNode);
        }
        return;
      }

      this.mNode = this.mFactory.getClient().getNode(
          assoc.getName(), false, false, false, false);
      p_Stream = mapper.map(
          assoc, this.mFactory.getMapperContext()).getIs();
    }

    if (null != p_Stream) {
      // The stream is copied in 2048-byte slices until end of stream.
      byte[] sliceData = new byte[2048];
      int len;
      ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(2048);
      arrayOutputStream.reset();

      while ((len = p_Stream.read(sliceData, 0, sliceData.length)) != -1) {
        arrayOutputStream.write(sliceData, 0, len);
      }
      this.mRawData = arrayOutputStream.toByteArray();
      arrayOutputStream.close();
      arrayOutputStream = null;
    } else {
      this.mRawData = new byte[0];
    }

    assoc = null;

    // The binary mapper maps the raw bytes directly. Other mappers parse a stream, and empty data
    // gets an assoc built only from the URI.
    if ((this.mRawData != null) && (this.mRawData.length > 0)
        && (mapper instanceof BinaryMapper)) {
      // need to construct an assoc
      assoc = (ObjAssoc) ((BinaryMapper) mapper).map(
          this.mRawData, "/" + getURI(), this.mFactory.getMapperContext());
    } else {
      // map!!!!!!!!!!!
      InputStream is = new ByteArrayInputStream(this.mRawData);
      if (is.available() > 0) {
        assoc = (ObjAssoc) mapper.map(
            is, "/" + getURI(), this.mFactory.getMapperContext());
      } else {
        // No data: build an empty assoc from the URI alone.
        assoc = new ObjAssoc(new ObjGlobalName(
            mapper.uriToGN("/" + getURI(), this.mFactory.getMapperContext())));
      }
    }

    if (null == assoc) {
      String strMessage = "Mapper "
          + mapper.getClass().getName()
          + " returned a null assoc for "
          + getURI();

      RepoObject.trace.trace(strMessage);
    }

    if (null != assoc) {
      // find the object nodes for this assoc;
      RepoNode[] objectList = convertAssocToNodes(assoc, bCreate);
      // Null entries, meaning nodes not found and not created, are left out of the depending list.
      if (null != objectList) {
        this.dependingNodes = new ArrayList(objectList.length);
        for (int i = 0; i < objectList.length; i++) {
          if (null != objectList[i]) {
            this.dependingNodes.add(objectList[i]);
          }
        }
      } else {
        this.dependingNodes = null;
      }
    } else {
      // this file could not be mapped.
      this.dependingNodes = null;
    }

    setReferencedNodes();
  }

  /**
   * Gets all the object assocs contained by an assoc.
   */
  public ArrayList getAllPairs(DirAssoc iAssoc) {
    ArrayList allPairs = new ArrayList();
    AssocPair thePair;
    int cnt = iAssoc.getCount();
    for (int i = 0; i < cnt; i++) {
      thePair = iAssoc.getNth(i);
      if (thePair.getValue() instanceof ObjAssoc) {
        if (thePair.getValue() instanceof DirAssoc) {
          allPairs.addAll(getAllPairs((DirAssoc) thePair.getValue()));
        } else {
          allPairs.add(thePair);
        }
      }
    }

    return (allPairs);
  }

  private class NodeAssoc {

    NodeAssoc(RepoNode node, Assoc assoc) {
      this.theNode = node;
      this.theAssoc = assoc;
    }

    RepoNode theNode;

    Assoc theAssoc;
  }

  protected RepoNode[] convertAssocToNodes(ObjAssoc assoc, boolean bCreate)
      throws RepoException {
    RepoNode[] nodelist;
    GlobalName gn;
    ArrayList fileAssocs = new ArrayList();

    boolean bCreateObj = false;

    // A single object: it is looked up and, only when bCreate is set, created if missing. When it
    // cannot be found and bCreate is false, null is returned.
    if (!(assoc instanceof DirAssoc)) {
      // this is an ObjAssoc.

      gn = assoc.getName();
      nodelist = new RepoNode[1];

      bCreateObj = false;

      try {
        nodelist[0] = this.mFactory.getClient().getNode(
            gn, false, false, false, false);
      } catch (NodeNotFoundException nne) {
        if (!bCreate) {
          nodelist[0] = null;
          return null;
        }

        bCreateObj = true;

        nodelist[0] = this.mFactory.getClient().createObject(gn, new Assoc());
      }
      // Since bCreateObj is only set when bCreate is set, a node is observed exactly when bCreate
      // is true.
      if (bCreate || bCreateObj) {
        // this is a file in our work dir. Need to observe
        // this object.
        fileAssocs.add(new NodeAssoc(nodelist[0], assoc));
      }
    } else {

      ArrayList assocList = getAllPairs((DirAssoc) assoc);

      GlobalName[] childgn = new GlobalName[assocList.size()];

      // special case .dot file!!!
      if (childgn.length == 0) {
        gn = assoc.getName();
        if ((null != gn)
            && ("_DOT_FOLDER_".equals(gn.nameAt(gn.depth() - 1)))) {
          nodelist = new RepoNode[1];

          bCreateObj = false;

          try {
            nodelist[0] = this.mFactory.getClient().getNode(
                gn, false, false, false, false);
          } catch (NodeNotFoundException e2) {
            if (!bCreate) {
              nodelist[0] = null;
              return null;
            }

            bCreateObj = true;
            nodelist[0] = this.mFactory.getClient().createDirectory(gn);
          }
          return nodelist;
        }

      }

      // childgn and nodelist share indices with assocList; getNodes is expected to return one slot
      // per requested name, with null for names that are missing.
      for (int i = 0; i < assocList.size(); i++) {
        AssocPair pair = (AssocPair) assocList.get(i);
        if (pair.getValue() instanceof ObjAssoc) {
          childgn[i] = ((ObjAssoc) pair.getValue()).getName();
        } else {
          childgn[i] = new GlobalName(((AssocPair) assocList.get(i)).getName());
        }
      }
      // and find all the objects in this.
      nodelist = this.mFactory.getClient().getNodes(childgn, true, true);

      for (int i = 0; i < nodelist.length; i++) {
        AssocPair pair = (AssocPair) assocList.get(i);
        ObjAssoc childAssoc = (ObjAssoc) pair.getValue();
        bCreateObj = false;

        if (null == nodelist[i]) {
          if (bCreate) {
            nodelist[i] = this.mFactory.getClient().createObject(
                childgn[i], new Assoc());
            bCreateObj = true;
          } else {
            nodelist[i] = null;
          }
        }

        if ((bCreate || bCreateObj) && (null != nodelist[i])) {
          // observe this node for this VFile.
          fileAssocs.add(new NodeAssoc(nodelist[i], childAssoc));
        }
      }


    }

    // We need to take a dual pass because we need make sure
    // each node is observed before any remapping is done.
    //

    for (int i = 0; i < fileAssocs.size(); i++) {
      NodeAssoc na = (NodeAssoc) fileAssocs.get(i);
      if (na.theNode instanceof RepoObjectNode) {
        ((RepoObjectNode) na.theNode).setData(na.theAssoc, this);
        ((RepoClientMapperContext) this.mFactory.getMapperContext()).updateNodeData(na.theNode);
      }
    }

    return nodelist;
  }

  @Override
  public void processNullRef(
      Object iValue, String iName, GlobalName iNullRef, Data iTarget)
      throws NodeRefNotFoundException {

    // A Data holder gets a __REMOTE_REFERENCE__ entry in place of the null ref. A local ref is
    // first renamed under DEL_PROJECT. An IntPair is swapped in place inside iTarget; any other
    // holder throws NodeRefNotFoundException.
    if (iValue instanceof Data) {
      if (!this.mFactory.getClient().isLocalRef(iNullRef)) {
        ((Data) iValue).add(
            iName, "__REMOTE_REFERENCE__" + iNullRef.toString(false));
      } else {
        GlobalName newGn = new GlobalName(
            DEL_PROJECT, iNullRef.getPathArray(), iNullRef.isAbsolute());

        ((Data) iValue).add(
            iName,
            "__REMOTE_REFERENCE__" + newGn.toString(false));
      }
    } else if ((iValue instanceof IntPair) && (iTarget != null)) {
      // this is a reference to an deleted project object.
      // change this object's pointer.
      GlobalName newGn = new GlobalName(
          DEL_PROJECT, iNullRef.getPathArray(), iNullRef.isAbsolute());

      Data iData = new Data();

      iData.add(iName, "__REMOTE_REFERENCE__" + newGn.toString(false));

      Pair p = iData.getNth(0);

      Data initialData = iTarget;

      IntPair arrayPair = (IntPair) iValue;
      replacePair(initialData, arrayPair, p);
    } else {
      throw new NodeRefNotFoundException(iNullRef);
    }
  }

  /**
   * Recursively replaces every Pair identical to iPair, compared by reference, inside nested
   * DataPairs. Returns true if at least one was replaced.
   */
  private boolean replacePair(Data iData, Pair iPair, Pair iReplacement) {
    boolean ret = false;

    if ((iData == null) || (iPair == null) || (iReplacement == null)) {
      return ret;
    }
    Pair curPair = null;
    int count = iData.getCount();

    for (int i = 0; i < count; i++) {
      curPair = iData.getNth(i);
      if (curPair == iPair) {
        ret = true;
        iData.replaceNth(i, iReplacement);
      } else if (curPair instanceof DataPair) {
        if (replacePair((Data) curPair.getValue(), iPair, iReplacement)) {
          ret = true;
        }
      }
    }

    return ret;
  }

  void retrieveInputStream()
      throws OperationFailedException {
    try {

      fillDependingNodeList(null);
    } catch (RepoException e) {
      throw new OperationFailedException(
          "Could not retrieve input stream", null, e);
    } catch (ObjectRepoException e) {
      throw new OperationFailedException(
          "Could not retrieve input stream", e.getURI(), e);
    } catch (java.io.IOException e) {
      throw new OperationFailedException(
          "Could not retrieve input stream", null, e);
    }
  }

  /**
   * Compares two lists of objects and returns an array containing those
   * that were in the first list but not the second list
   */
  RepoNode[] getRemovedNodes(ArrayList p_OldList, ArrayList p_NewList) {
    RepoNode[] oldList;
    RepoNode[] newList;

    // A null old list means nothing was tracked before, so nothing can have been removed; a null
    // new list means every old node was removed.
    if (null == p_OldList) {
      return null;
    }

    // convert to arrays...
    oldList = new RepoNode[p_OldList.size()];
    p_OldList.toArray(oldList);

    if (null == p_NewList) {
      return oldList;
    }

    // Merge walk over both id-sorted arrays: an old id smaller than the current new id has no
    // match in the new list, so it is recorded as removed. Example: old ids 3,5,9 and new ids 5,7
    // yield 3, then 9 from the tail loop.
    int iNew = 0;
    int iOld = 0;

    newList = new RepoNode[p_NewList.size()];
    p_NewList.toArray(newList);

    // sort the arrays so we know we are in the correct order.
    NodeIdComparator oComp = new NodeIdComparator();
    Arrays.sort(oldList, oComp);
    Arrays.sort(newList, oComp);

    int iComp;
    ArrayList alRemovedObjects = new ArrayList();

    // compare between the two lists until one list is empty.

    while ((iOld < oldList.length) && (iNew < newList.length)) {
      iComp = oComp.compare(oldList[iOld], newList[iNew]);
      switch (iComp) {
        case 0:
          // in both lists, advance indeces.
          iOld++;
          iNew++;
          break;
        case -1:
          // in old list but not new list
          alRemovedObjects.add(oldList[iOld]);
          iOld++;
          break;
        case 1:
          // in new list but not old list
          iNew++;
          break;
      } // switch
    } // while

    // everything left in oldList is a removeObject.

    for (int i = iOld; i < oldList.length; i++) {
      alRemovedObjects.add(oldList[i]);
    }

    Iterator iter = alRemovedObjects.iterator();
    RepoNode curNode = null;

    // Keep temporary directories that are parents of a new node.
    while (iter.hasNext()) {
      curNode = (RepoNode) iter.next();
      if (curNode.getId() > 0) // known already
      {
        break;
      }
      int nodeId = 0;
      boolean isTheRemovedNode = false;

      GlobalName curGn = curNode.getName();
      RepoNode tmpNode = null;

      // A removed node that is a parent of any node still in the new list is kept out of the
      // removed set, so a directory holding surviving nodes is not deleted.
      for (nodeId = 0; !isTheRemovedNode && (nodeId < p_NewList.size()); nodeId++) {
        tmpNode = (RepoNode) p_NewList.get(nodeId);
        GlobalName tmpGn = tmpNode.getName();
        if (curGn.isParentOf(tmpGn)) {
          isTheRemovedNode = true;
          iter.remove();
        }
      }
    }

    iter = alRemovedObjects.iterator();
    // Keep temporary directories whose children are still referenced.
    while (iter.hasNext()) {
      curNode = (RepoNode) iter.next();
      if (curNode.getId() > 0) // known already
      {
        break;
      }

      try {
        Iterator childIter = ((RepoDirNode) curNode).getChildObjects(true, false);

        RepoNode tmpNode = null;
        RepoNode[] refNodes = null;
        while (childIter.hasNext()) {
          tmpNode = (RepoNode) childIter.next();
          refNodes = tmpNode.getReferencingNodes();

          if ((refNodes != null) && (refNodes.length > 0)) {
            iter.remove();
            break;
          }
        }
      } catch (RepoException e1) {
        // Unable to get the child node or to get the referencing nodes
        // of the tmp node. It is thus safest to keep this node in the list
        // of deleted nodes.
      }
    }

    RepoNode[] removedObjects = new RepoNode[alRemovedObjects.size()];
    alRemovedObjects.toArray(removedObjects);

    // return the list of removed objects.
    return removedObjects;
  }

  /**
   * Lookup the referenced nodes and store them in mReferencedNodes
   */
  protected synchronized void setReferencedNodes() {

    // Rebuilds the referenced-node set from the depending object nodes. Scanning stops at the
    // first unresolved reference, so the set may be partial when mHasMissingRefs is true.
    if (this.dependingNodes == null) {
      this.mReferencedNodes = null;
      this.mHasMissingRefs = false;
      return;
    }

    HashSet hs = new HashSet();
    this.mHasMissingRefs = false;

    Iterator iter = this.dependingNodes.iterator();
    RepoNode n = null;

    while (iter.hasNext()) {
      n = (RepoNode) iter.next();
      if (!(n instanceof RepoObjectNode))
        continue;

      try {
        if (((RepoObjectNode) n).getReferencedNodes(hs)) {
          // We encountered an unresolved reference del node
          this.mHasMissingRefs = true;
          break;
        }
      } catch (RepoException e) {
        // unable to update referenced nodes.. just continue...
      }
    }
    if (hs.isEmpty()) {
      // no referenced nodes
      this.mReferencedNodes = null;
    } else {
      this.mReferencedNodes = hs;
    }
    if (this.mHasMissingRefs) {
      this.mDirty = true;
    }
  }

  /**
   * Adds the parent if it has a negative id and every one of its child objects is among the
   * deleted nodes. Higher levels are then checked by the child-count overload below.
   */
  protected synchronized void appendDependingDirectories(
      ArrayList depNodes, RepoNode newNode, RepoNode[] nodesDeleted) {
    // if node is null, return
    if (newNode == null)
      return;

    // get the parent. If the parent is null, it is a root..
    // so just return...

    RepoNode ppNode = null;

    try {
      ppNode = newNode.getParent();
      if (ppNode == null)
        return;

      // Check if this node has already been added. If so,
      // stop the recursion.

      if (depNodes.contains(ppNode)) {

        return;
      }

      // We need to append if this is a
      // temporary dir. What does a temp dir look like!?
      // It has *only* object files as it's childeren..

      if (ppNode.getId() < 0) {
        boolean complexDirFound = true;
        Iterator childNodes = ((RepoDirNode) ppNode).getChildObjects(false, false);

        // iterate through the list..
        while (complexDirFound && (childNodes.hasNext())) {
          RepoNode curNode = (RepoNode) childNodes.next();
          boolean objectDeleted = false;

          // look in the array to see if it exists . If so,
          // then this is ok..

          for (int j = 0; j < nodesDeleted.length; j++) {
            if (curNode.getId() == nodesDeleted[j].getId()) {
              objectDeleted = true;
              break;
            }
          }
          // if object is not deleted, then we cannot delete this guy.
          complexDirFound = objectDeleted;
        }

        // if this guy exists, then this is an empty
        // folder.. consists *only* of object nodes.

        if (complexDirFound) {
          // append him and look for the next level up...

          depNodes.add(ppNode);

          // Above the first level, the check is by child count instead of by the deleted list.
          appendDependingDirectories(depNodes, ppNode);

        }
      }
    } catch (com.tibco.infra.repository.RepoException e) {
    }
  }

  /**
   * Appends to 'depNodes' the nodes that can be reached from newNode. If an
   * empty sub directory node is added to depNodes, its parent is also appended
   * by tail recursion.
   */
  protected synchronized void appendDependingDirectories(ArrayList depNodes, RepoNode newNode) {
    // if node is null, return
    if (newNode == null)
      return;

    // get the parent. If the parent is null, it is a root..
    // so just return...

    RepoNode ppNode = null;

    try {
      ppNode = newNode.getParent();

      if (ppNode == null)
        return;

      // We need to append if this is a
      // temporary dir. What does a temp dir look like!?
      // It has *only* object files as it's childeren..

      if (ppNode.getId() < 0) {
        // If the number of nodes of a complex dir is exactly one
        // then it is empty beside the current node being delete
        if (this.mFactory.getMapperContext().getChildCount(
            ppNode.getName(), false, false) == 1) {

          // append him and look for the next level up...

          depNodes.add(ppNode);

          appendDependingDirectories(depNodes, ppNode);

        }
      }
    } catch (com.tibco.infra.repository.RepoException e) {

    }
  }

  /**
   * Collects the ancestor directories that become empty once the given nodes are deleted; they
   * must be found before deletion, because their children go away afterwards.
   */
  protected synchronized RepoNode[] getDependingDirectories(
      RepoNode[] nodesDeleted) {

    ArrayList subDirList = new ArrayList();

    if (nodesDeleted != null) {

      for (int i = 0; i < nodesDeleted.length; i++) {
        appendDependingDirectories(subDirList, nodesDeleted[i], nodesDeleted);
      }
    }

    RepoNode[] subDirs = new RepoNode[subDirList.size()];
    subDirList.toArray(subDirs);

    return subDirs;
  }

  protected synchronized void cleanupDependingDirectories(
      RepoNode[] subDepDirs) {
    // A RepoException stops the whole cleanup; directories after the failing one are not deleted.
    try {
      if (subDepDirs != null) {
        for (int i = 0; i < subDepDirs.length; i++) {
          if (!subDepDirs[i].isDeleted()) {
            subDepDirs[i].deleteNode();
          }
        }
      }
    } catch (RepoException e) {
    }

  }

  /**
   * Orders nodes by numeric id so getRemovedNodes can merge two sorted lists; two distinct nodes
   * with the same id compare as equal and count as present in both lists.
   */
  class NodeIdComparator implements Comparator {

    @Override
    public int compare(Object a, Object b) {
      RepoNode rA = (RepoNode) a;
      RepoNode rB = (RepoNode) b;

      if (rA.getId() < rB.getId()) {
        return -1;
      } else if (rA.getId() == rB.getId()) {
        return 0;
      } else {
        return 1;
      }
    }

  }

  /**
   * The repository nodes this object is made of.
   */
  private ArrayList dependingNodes;

  /**
   * The RepoNodes that this object refers to. this is a list of
   * com.tibco.infra.repository.RepoNode objects
   */
  protected HashSet mReferencedNodes = null;

  /**
   * mRawData: This is the data that this object represents
   */
  protected byte[] mRawData;

  /**
   * mTYpe : The primary file type of this object!
   */
  protected String mType;

  /**
   * mMapper to use to map or update this object.
   */
  protected BaseMapper mMapper;

  // Set to true if one of the references of the object is know to point to a
  // rep obj that was deleted.
  protected boolean mHasMissingRefs = false;

  protected boolean mIsAdapterType;

  static String DEL_PROJECT;

  static {
    RepoTrace.register(trace);
    DEL_PROJECT = "__DELETED_NODE__";
  }
}
