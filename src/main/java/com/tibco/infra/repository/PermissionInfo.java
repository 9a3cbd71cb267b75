package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

import java.util.Vector;

/**
   This is a proxy for subnodes of a permissions node. When this
   is attached, the rule has given privilege to a clients to which the
   acl is given. In the absence of any rules ABSOLUTELY no
   rights are given on the repository.
 */

public final class PermissionInfo {

  /**
     Write access
   */
  public static final String WRITE_PRIV = "|Write";

  /**
     Read access
   */
  public static final String READ_PRIV = "|Read";

  /**
     Publish
   */
  public static final String PUB_PRIV = "|Pub";

  /**
     Subscribe
   */
  public static final String SUB_PRIV = "|Sub";

  /**
      Invoke other instance
   */
  public static final String INVOKE_PRIV = "|Invoke";

  /**
     Execute with arguments
   */
  public static final String EXECUTE_PRIV = "|Execute";

  /**
     Repository administration
   */
  public static final String REPO_ADMIN_PRIV = "|Repo_ADMIN";

  /**
     Instance administration
   */
  public static final String INSTANCE_ADMIN_PRIV = "|Repo_Instance_ADMIN";

  /**
     Instance global variable access
   */
  public static final String INSTANCE_GLOBAL_VAR_PRIV = "|Repo_Instance_GLOBAL_VAR";

  /**
     Listing of privileges possible
   */
  public static final String[] LIST_PRIV =
    {READ_PRIV, WRITE_PRIV, REPO_ADMIN_PRIV, INSTANCE_ADMIN_PRIV,
     INSTANCE_GLOBAL_VAR_PRIV, PUB_PRIV, SUB_PRIV, EXECUTE_PRIV, INVOKE_PRIV};

  /**
     Create a permission with given privilege
     (a combination, e.g. "Read.Write" or "Sub", respecting the
     order given in the examples), access control list
     (one entry with default client-permisions means all are allowed),
     each string of which is to match a client-name, and the global name
     of the permission node, a path in the form passed in the
     updateRuleCallback.
     @param priv the privilege granted
     @param acl the access control list specifying which clients get perms
     @param globalname of the permission rule
   */
  public PermissionInfo(String priv, Vector acl, GlobalName globalname) {
    // The acl vector and global name are stored as given, so later changes by the caller show
    // through here.
    this.priv = priv;
    this.acl = acl;
    this.rulePath = globalname;
  }

  /**
     Create a permission with given privilege
     (a combination, e.g. "Read.Write" or "Sub", respecting the
     order given in the examples), access control list
     (one entry with default client-permisions means all are allowed)
     each key of which is to match a client-name.
     Permission has null globalname with rule.
   */
  public PermissionInfo(String priv, Vector acl) {
    this(priv, acl, null);
  }

  /**
     Create a a skeleton permission with given privilege
     (a combination, e.g. "Read.Write" or "Sub", respecting the
     order given in the examples),
     with null public <code>acl</code> and <code>GlobalName</code>.
   */
  public PermissionInfo(String priv) {
    // acl and rulePath both start null; callers of getACL and getRulePath must allow for null.
    this(priv, null, null);
  }

  /**
     Return string representation (for debugging)
   */
  public String toString() {
    return "{PermissionInfo " + rulePath + " " + priv + " for " + acl + "}";
  }

  /**
     Get privilege for this permission.
   */
  public String getPriv() {
    return priv;
  }

  /**
     Get client-acl for this permission
   */
  public Vector getACL() {
    return acl;
  }

  /**
     Get global name of permission rule
   */
  public GlobalName getRulePath() {
    return rulePath;
  }

  /**
     set global name of permission rule
   */
  public void setRulePath(GlobalName rulePath) {
    // Lets the rule path be attached after construction, e.g. for the one- and two-argument forms.
    this.rulePath = rulePath;
  }

  private String priv;
  private Vector acl = null;
  private GlobalName rulePath;

}
