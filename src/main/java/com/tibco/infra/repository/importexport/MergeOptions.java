package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.repo.Data;
import com.tibco.repo.IntPair;

import java.util.Collection;
import java.util.Date;

/**
 * The default merge policy answers yes to every question: overwrite, delete and import. Subclasses
 * override these methods to ask the user or to enforce rules.
 */
public class MergeOptions {
 /**
  * NO, YES, CANCEL and MERGE are the possible answers from the overwrite methods. The defaults
  * here always return YES.
  */
 public final static int NO = 0;
 public final static int YES = 1;
 public final static int CANCEL = 2;
 public final static int MERGE = 3; 

 /**
  * A shared handler for unresolved references. It stores a null Integer in place of the reference,
  * and only for Data or IntPair bases. Other bases are left unchanged.
  */
 public final static RepoNullRefBase nullRefObj =
   new RepoNullRefBase() {
      public void processNullRef(Object base, String akey, 
        GlobalName gname,
        Data data) {
        if(base instanceof Data) {
         ((Data)base).add(akey, (Integer)null);
        } else if(base instanceof IntPair){
          ((IntPair)base).setValue((Integer)null);
        }
      }
   };

 public int overwriteObject(RepoClient client, RepoObjectNode node, 
                            Date lastModifiedDate, boolean keepOriginalId, 
                            boolean recursive)
   throws RepoException {
    return YES;
 }

 public int overwriteDirectory(RepoClient client, RepoDirNode node, Date newDate,
                               boolean keepOrigId, boolean recursive)
   throws RepoException {
    return YES;
 }

 /**
   * There is a reference to an object in another partition.
   * This code should check if the object exists in
   * the destination partition or not. If the object does not exist
   * then return false. Otherwise it should check with the installer
   * to find out if the object will be added to the destination
   * and if so should return true.
   */
 public boolean importReference(RepoClient client, GlobalName gname) {
    return true;
 }

 /**
  * This code should return a null reference code that only applies to
  * this import operation.
  */
 public RepoNullRefBase nullReference(RepoClient client, Collection gnameList) {
    // The same shared handler is returned for every import, whatever gnameList holds.
    return nullRefObj;
 }

 /**
  * Decides whether a global variable should be overwritten.
  * By default, it overwrites it
  */
 public boolean overwriteGlobalVar(String varName) {
  return true;
 }

 /**
  * Decides whether an ACL instance should be overwritten
  * Default to overwrite
  */
 public boolean overwriteInstanceAcl(String name) {
  return true;
 }

 /**
  * Decides whether an ACL instance should be deleted
  * in the partition <code> RepoClient.deleteDir </code>
  * is called.
  * Default to deleting
  */
 public boolean deleteInstanceAcl(String name) {
  return true;
 }

 /**
  * Decides whether a node ACL should be overwritten
  * Default to overwrite
  */
 public boolean overwriteNodeAcl(RepoClient client, GlobalName gname, String userName) {
  return true;
 }

 /**
  * Decides whether a node ACL should be deleted
  * when a node is deleted.
  * Default to delete
  */
 public boolean deleteNodeAcl(RepoClient client, GlobalName gname, String userName) {
  return true;
 }
}
