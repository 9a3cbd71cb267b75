package com.tibco.infra.repository;

import com.tibco.repo.CachedRepoServer;
import com.tibco.repo.CommitData;
import com.tibco.repo.FileRepoServer;
import com.tibco.repo.GlobalVar;
import com.tibco.repo.VCFileRepoServer;

import java.io.File;

/**
   Auxillary class to locally discover local repository instances on the
   same machine (via flat files), get, add, modify and delete such instances.
   <p>Note: Many parameters of the InstanceInfo are irrelevant and ignored
   for local execution or operation.
 */

/* package */
class LocalDiscoverer {

  private String repoDir;

  LocalDiscoverer(String repoDir) {
    this.repoDir = repoDir;
  }

  /**
     Get a list of all local instances.
     @return array of available instances
   */
  public InstanceInfo[] discoverInstances() throws OperationFailedException {
    // Concatenates plain-file instances first and version-controlled instances after, so
    // file-backed entries keep the lower indices.
    InstanceInfo[] fileInstances = FileRepoServer.getAllInstanceInfos(repoDir);
    InstanceInfo[] vcInstances = VCFileRepoServer.getAllInstanceInfos(repoDir);
    InstanceInfo[] res = new InstanceInfo[fileInstances.length + vcInstances.length];
    System.arraycopy(fileInstances, 0, res, 0, fileInstances.length);
    System.arraycopy(vcInstances, 0, res, fileInstances.length, vcInstances.length);
    // Every entry is tagged as local; any entry carrying rootDir is marked VC, since a root
    // directory means a version-controlled layout.
    for (int i = 0; i < res.length; i++) {
      res[i].setProperty("instanceType", "localFile");
      if (res[i].getProperty("rootDir") != null)
        res[i].setProperty("fileType", "VC");
    }
    return res;
  }

  /**
     Get info on a particular instance on the local machine.
     @param instanceName instance name
     @return instanceInfo info on the instance or null if no such instance
   */
  public InstanceInfo discoverInstances(String instanceName)
    throws OperationFailedException {
    // Only FileRepoServer is asked here, so a lookup by name goes through the plain-file listing
    // even for VC instances; null means no such instance.
    InstanceInfo info = FileRepoServer.getInstanceInfoByName(repoDir, instanceName);
    if (null != info) {
      // make sure instanceType is there
      info.setProperty("instanceType", "localFile");
      String rootDir = info.getProperty("rootDir");
      if (rootDir != null)
        info.setProperty("fileType", "VC");
    }
    return info;
  }

  /**
     Check an InstanceInfo and plug in possible defaults.
     What exactly the defaults are is determined by implementation.
     N.B. WILL MODIFY instanceInfo.
     @param instanceInfo instance info to check and add to
   */
  public void addInstanceInfoDefaults(InstanceInfo instanceInfo) {
    // dirName is always overwritten with this discoverer's directory, so a caller-supplied dirName
    // never survives.
    instanceInfo.setProperty("dirName", repoDir);
    String rootDir = instanceInfo.getProperty("rootDir");
    if (rootDir != null) //non-null means explicitly setup
      instanceInfo.setProperty("fileType", "VC");
    else {
      String fileType = instanceInfo.getProperty("fileType");
      if (fileType != null && fileType.equalsIgnoreCase("VC")) {
        // For VC without an explicit root, the root defaults to dirName plus the instance name,
        // e.g. "/repos" and "inst" give "/repos/inst".
        instanceInfo.setProperty("rootDir", instanceInfo.getProperty("dirName", ".") +
                                 "/" + instanceInfo.getName());
      }
      else
        instanceInfo.setProperty("fileType", "BIN");
    }
  }

  /**
     Create a new instance locally with the parameters given in instanceInfo.
     @param instanceInfo initial parameters for new instance
   */
  public void createNewInstance(InstanceInfo instanceInfo)
    throws RepoException {
    // Missing dirName falls back to the directory this discoverer was built with.
    String dirName = instanceInfo.getProperty("dirName");
    if (dirName == null)
      dirName = repoDir;
    String fileType = instanceInfo.getProperty("fileType");
    // 1 for XML, 0 for BIN
    int xml = 0;
    String rootDir = instanceInfo.getProperty("rootDir");
    // An explicit rootDir forces VC, which is created through the XML path, so xml becomes 1
    // whatever fileType said.
    if (rootDir != null) {
      xml = 1;
      fileType = "XML";
      instanceInfo.setProperty("fileType", "VC");
      rootDir = instanceInfo.getProperty("rootDir");
    } else
    if (fileType.equalsIgnoreCase("VC")) {
      xml = 1;
      fileType = "XML"; //actually vc but just for work
      instanceInfo.setProperty("rootDir", dirName +
                               "/" + instanceInfo.getName());
    }
    // After the VC mapping, only XML or BIN are accepted; any other value aborts before anything
    // is written.
    if (fileType.equalsIgnoreCase("XML")) {
      xml = 1;
    } else
    if (fileType.equalsIgnoreCase("BIN")) {
      xml = 0;
    } else {
      throw new OperationFailedException("illegal file format " +
                                         fileType + " for new instance");
    }
    // Remote-only keys are dropped so they are not stored with a local instance.
    instanceInfo.remove("requestSubjectPrefix"); //not needed
    instanceInfo.remove("serverName");
    FileRepoServer.createNewInstance(dirName, xml, instanceInfo);
  }

  /**
     Delete the given instance.
     If the instance does not resides at the server given, it returns execption
     @param instanceName the instance to delete
   */
  public void deleteInstance(String instanceName)
    throws RepoException {
    // The instance must exist under repoDir; a name with a directory prefix is not split here as
    // openServer does.
    InstanceInfo ii = FileRepoServer.getInstanceInfoByName(repoDir, instanceName);
    if (ii == null)
      throw new OperationFailedException("Instance :" + instanceName + " not found");
    String vc = ii.getProperty("rootDir");
    CachedRepoServer rs = null;
    if (ii == null || vc == null)
      rs = new FileRepoServer(repoDir, instanceName);
    else {
      // find appropriate filename
      try { // try new position default
        rs = new VCFileRepoServer(repoDir+"/"+instanceName,
                                  instanceName,
                                  "vcrepo",
                                  ii.getProperty("userName"),
                                  ii.getProperty("password")
                                  );
      } catch(OperationFailedException e) {
        try {
          rs = new VCFileRepoServer(repoDir+"/"+instanceName,
                                    instanceName,
                                    instanceName,
                                    ii.getProperty("userName"),
                                    ii.getProperty("password")
                                    );
        } catch(OperationFailedException e2) {
          rs = new VCFileRepoServer(repoDir,
                                    instanceName,
                                    ii.getProperty("userName"),
                                    ii.getProperty("password")
                                    );
        }
      }
    }
    // Owner and lock are set before deleting so the instance is held while its files and
    // deployment file are removed.
    rs.setInstanceOwner("*deleting*");
    rs.lockInstance(1);
    rs.deleteInstance();
    rs.deleteDeploymentFile(repoDir);
    // destroy releases the server handle; it runs only if every earlier step succeeded.
    rs.destroy();
    rs = null;
  }

  /**
     Copy the given parent instance to the new (child) instance.
     @param parentInstance parent for copying
     @param newInstanceInfo copied instance description
   */
  public void copyInstance(InstanceInfo parentInstance,
    InstanceInfo newInstanceInfo
    ) throws RepoException {
    // The parent's dirName falls back to repoDir; the new instance inherits that directory unless
    // it names its own.
    String dirName = parentInstance.getProperty("dirName");
    if (dirName == null)
      dirName = repoDir;
    // if non-null new dirName plug it in
    String newDirName = newInstanceInfo.getProperty("dirName");
    if (newDirName == null) {
      newDirName = dirName;
      newInstanceInfo.setProperty("dirName", newDirName);
    }
    newInstanceInfo.setProperty("instanceType", "localFile");
    String fileType = newInstanceInfo.getProperty("fileType");
    // 1 for XML, 0 for BIN
    int xml = 0;
    // Without an explicit type the copy inherits the parent's type, defaulting to BIN.
    if (null == fileType)
      fileType = parentInstance.getProperty("fileType", "BIN");
    // A VC parent always copies through the XML path, overriding any requested type.
    if (parentInstance.getProperty("rootDir") != null)
      fileType = "XML"; //actually vc, bec doesn't matter for work here
    if (fileType.equalsIgnoreCase("XML")) {
      xml = 1;
    } else
    if (fileType.equalsIgnoreCase("BIN")) {
      xml = 0;
    } else {
      throw new OperationFailedException("illegal file format " +
                                         fileType + " for destination instance");
    }
    newInstanceInfo.setProperty("fileType", fileType);
    newInstanceInfo.remove("requestSubjectPrefix"); // not needed
    // The parent handle opened for the copy is not destroyed here; only the returned handle is.
    FileRepoServer.copyInstance(
      new FileRepoServer(dirName, parentInstance.getName()),
      newDirName,
      xml,
      newInstanceInfo
      ).destroy();
  }

  /**
     Modify an instance by updating instanceInfo.
     @param instanceInfo new (modified) instance description
   */
  public void modifyInstance(InstanceInfo instanceInfo)
    throws RepoException {
    boolean vc = false;
    String fileType;
    String dirName = instanceInfo.getProperty("dirName");
    if (dirName == null)
      dirName = repoDir;
    // see if I can discern type
    String rootDir = instanceInfo.getProperty("rootDir");
    if (rootDir == null) {
      fileType = instanceInfo.getProperty("fileType");
      if (null != fileType && fileType.equalsIgnoreCase("VC")) {
        vc = true;
        instanceInfo.setProperty("rootDir",
                                 dirName +
                                 "/" + instanceInfo.getName());
      }
    } else {
      vc = true;
      String name = instanceInfo.getName();
      instanceInfo.setProperty("fileType", "VC");
      // The data file name is detected on disk, preferring "<name>.dat" over "vcrepo.dat"; if
      // neither exists FileName is left unchanged.
      if (new File(dirName+"/"+name+"/"+name+".dat").exists()) {
        instanceInfo.setProperty("FileName", name);
      } else if (new File(dirName+"/"+name+"/"+"vcrepo.dat").exists()) {
        instanceInfo.setProperty("FileName", "vcrepo");
      }
    }
    instanceInfo.remove("requestSubjectPrefix"); // not needed
    // VC instances only rewrite their instance info and skip the lock-and-modify path used for
    // plain files.
    if (vc) {
      try {
        VCFileRepoServer.writeInstanceInfo(instanceInfo, dirName);
      } catch (OperationFailedException e) {
        throw new RepoException("Error while writing instance: " + e);
      }
      return;
    }
    // modifying here involves getting an instance ref and locking it
    FileRepoServer fd = new FileRepoServer(dirName, instanceInfo.getName());
    fd.setInstanceOwner("*modifying*");
    // The plain-file instance is locked under a fixed owner tag before modification.
    fd.lockInstance(1);
    fd.modifyInstance(instanceInfo);
    fd.destroy(); // release it back
    fd = null;
  }

  /**
     Get all global variables and values for the instance.
     @param instanceName instance whose vars and vals to return
     @return 2-dimensional array of var name, var value pairs
   */
  public String[][] getAllGlobalVarVals(String instanceName)
    throws RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    String[][] vals = null;
    // A null result from the server yields null here, not an empty array.
    GlobalVar[] gvar = fd.getAllGlobalVarVals(null);
    if (null != gvar) {
      vals = new String[gvar.length][2];
      for (int i = 0; i < gvar.length; i++) {
        vals[i] = new String[2];
        vals[i][0] = gvar[i].getName();
        vals[i][1] = gvar[i].getValue();
      }
    }
    fd.destroy();
    fd = null;
    return vals;
  }

  /**
     Get names of all global variables that hold values for the instance.
     @param instanceName instance whose vars to return
     @return 1-dimensional array of var names
   */
  public String[] getAllGlobalVars(String instanceName)
    throws RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    String[] vals = fd.getAllGlobalVars(null);
    fd.destroy();
    fd = null;
    return vals;
  }

  /**
     Get global variable value for given variable for given instance.
     @param instanceName get variable from this instance
     @param globalVar variable whose value is desired
     @return variable value
   */
  public String getGlobalVar(String instanceName, String globalVar)
    throws RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    String gvar = fd.getGlobalVar(globalVar, null);
    fd.destroy();
    fd = null;
    // The handle is released before the missing-value check, so throwing leaves nothing open.
    if (gvar == null)
      throw new OperationFailedException("Value does not exist for global variable " +
                                         globalVar);
    return gvar;
  }

  /**
     Remove value for given global variable for given instance.
     @param instanceName remove variable from this instance
     @param gvar global variable whose value is to be removed
   */
  public void removeGlobalVar(String instanceName,
                              String gvar)
    throws NodeLockedException, OperationFailedException, RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    // Changes are made under a client id from the factory tag, and the commit lists the same
    // variable so the change is recorded against that id.
    fd.setInstanceOwner(REPO_FACTORY_TAG);
    fd.lockInstance(1);
    String cid = fd.getClientId(REPO_FACTORY_TAG, 3);
    fd.removeGlobalVar(gvar, null, cid);
    CommitData cd = new CommitData(cid);
    cd.setRemVars(new String[] { gvar });
    fd.commit(cd, false, null);
    fd.destroy();
    fd = null;
  }

  /**
     Set value of a global variable for an instance
     @param instanceName set variable for this instance
     @param gvar name of global variable to set
     @param val value to set
   */
  public void setGlobalVar(String instanceName,
                           String gvar,
                           String val)
    throws NodeLockedException,
           NotAllowedException,
           OperationFailedException,
           RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    fd.setInstanceOwner(REPO_FACTORY_TAG);
    fd.lockInstance(1);
    String cid = fd.getClientId(REPO_FACTORY_TAG, 3);
    fd.setGlobalVar(gvar, val, null, cid);
    CommitData cd = new CommitData(cid);
    GlobalVar[] mods = new GlobalVar[1];
    mods[0] = new GlobalVar(gvar, val, cid);
    cd.setModVars(mods);
    fd.commit(cd, false, null);
    fd.destroy();
    fd = null;
  }

  /**
     Get all deployment vars and their values for the instance.
     @param instanceName instance whose vars and vals to return
     @return 2-dimensional array of var name, var value pairs
   */
  public String[][] getAllDeploymentVarVals(String instanceName)
    throws RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    // Deployment vars are loaded from repoDir first; without this the set would start from an
    // empty view and the write would drop existing vars.
    fd.readDeploymentVars(repoDir);
    String[][] vals = null;
    GlobalVar[] gvar = fd.getAllDeploymentVarVals(null);
    if (null != gvar) {
      vals = new String[gvar.length][2];
      for (int i = 0; i < gvar.length; i++) {
        vals[i] = new String[2];
        vals[i][0] = gvar[i].getName();
        vals[i][1] = gvar[i].getValue();
      }
    }
    fd.destroy();
    fd = null;
    return vals;
  }

  /**
     Set all deployment vars for instance to the given combination.
     The vars and vals parameters must of course be the same size.
     @param instanceName set vals for this instance
     @param vars 1-dim array of var names
     @param vals 1-dim array of values
   */
  public void setAllDeploymentVarVals(String instanceName,
                                      String[] vars,
                                      String[] vals)
    throws NodeLockedException,
           NotAllowedException,
           OperationFailedException,
           RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    fd.readDeploymentVars(repoDir);
    fd.setAllDeploymentVarVals(vars, vals, null, REPO_FACTORY_TAG);
    // Writes back the full set held under the factory tag, not only the changed variable.
    fd.writeDeploymentVars(fd.getAllDeploymentVarVals(REPO_FACTORY_TAG));
    fd.destroy();
    fd = null;
  }

  /**
     Set value of a deployment var for an instance.
     @param instanceName set var for this instance
     @param var name of the var
     @param val value to set
   */
  public void setDeploymentVar(String instanceName,
                               String var,
                               String val)
    throws NodeLockedException,
           NotAllowedException,
           OperationFailedException,
           RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    fd.readDeploymentVars(repoDir);
    fd.setDeploymentVar(var, val, null, REPO_FACTORY_TAG);
    fd.writeDeploymentVars(fd.getAllDeploymentVarVals(REPO_FACTORY_TAG));
    fd.destroy();
    fd = null;
  }

  /**
     Remove value of a deployment var for an instance.
     var is removed from deployment file.
     @param instanceName remove var for this instance
     @param var name of the var
   */
  public void removeDeploymentVar(String instanceName,
                                  String var)
    throws NodeLockedException,
           OperationFailedException,
           RepoException
  {
    FileRepoServer fd = openServer(instanceName);
    fd.readDeploymentVars(repoDir);
    fd.removeDeploymentVar(var, null, REPO_FACTORY_TAG);
    fd.writeDeploymentVars(fd.getAllDeploymentVarVals(REPO_FACTORY_TAG));
    fd.destroy();
    fd = null;
  }


  /**
     Open up an appropriate file repository
   */
  FileRepoServer openServer(String instanceName) throws RepoException
  {
    // Resolves "name", "dir'name" or "dir/name"; a quote takes priority over a slash, and the last
    // separator splits, e.g. "a/b'c" gives dir "a/b" and name "c".
    String modDirName = null;
    String name = null;
    // an instancename could be name, dirname'name, or dirname/name
    int ind = instanceName.lastIndexOf('\'');
    if (ind < 0)
      ind = instanceName.lastIndexOf('/');
    if (ind < 0) {
      modDirName = repoDir;
      name = instanceName;
    } else {
      modDirName = instanceName.substring(0, ind);
      name = instanceName.substring(ind+1); // actual instance name
    }
    InstanceInfo ii = FileRepoServer.getInstanceInfoByName(modDirName, name);
    // The message reports repoDir even when the lookup used a directory taken from the name.
    if (ii == null)
      throw new OperationFailedException("Unable to get instance info from instance "+instanceName+" at directory "+repoDir);
    
    String vc = ii.getProperty("rootDir");
    FileRepoServer fd = null;
    if (ii == null || vc == null)
      fd = new FileRepoServer(modDirName, name);
    else {
      // find appropriate filename
      try {
        fd = new VCFileRepoServer(modDirName+"/"+name,
                                  name,
                                  "vcrepo",
                                  ii.getProperty("userName"),
                                  ii.getProperty("password")
                                  );
      } catch(OperationFailedException e) {
        try {
          fd = new VCFileRepoServer(modDirName+"/"+name,
                                    name,
                                    name,
                                    ii.getProperty("userName"),
                                    ii.getProperty("password")
                                    );
        } catch(OperationFailedException e2) {
          fd = new VCFileRepoServer(modDirName,
                                    name,
                                    ii.getProperty("userName"),
                                    ii.getProperty("password")
                                    );
        }
      }
    }
    return fd;
  }

  // tag for repo instance factory when used as key
  private static String REPO_FACTORY_TAG = "**RepoFactory**";
}
