/*
 * Upgrades one exported authorization entity per call, choosing what to do from the input entity's
 * class name and writing the result to the output stream. Some classes are discarded by clearing
 * the output class name and returning null. Access control lists, roles and users are mapped to
 * implementation classes, and their id lists are rewritten as references or names. The
 * authorization domain entity gets a new schema version and implementation map. Its name is kept
 * in _oldDomainName, and later calls use it to rename ACLs, so ACL renaming only happens for ACLs
 * processed after that entity.
 */
package com.tibco.pof.upgrade;

import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.util.SystemEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Upgrade handler for authorization domain entities.
 */
public class
AuthorizationDomain1 implements UpgradeDomainHandler {
  /**
   * method to provide upgrades to authorization domain style security.
   */
  @Override
  public List
  upgrade(Element dom,Element inputDoc,
	  EntityInputStream input,
	  EntityOutputStream output) throws Exception {

    // Holds the parent step's problems; most branches that carry on return this list at the end,
    // with missing-user errors from the block further down added to it.
    List exceptions = UpgradeDomain.upgradeEntityStoreParent(dom,input,output);

    if (input.getEntityClassName().equals("com.tibco.pof.authorization.AccessControlList")) {
      output.setEntityClassName("com.tibco.pof.authorization.impl.AccessControlListImpl");
      String oldName = input.readString("mName");
      int i;
      // Renaming needs the domain entity to have been seen already, and the old domain name must
      // occur after the first character; i is reused below to test where "<old>@" sits.
      if (null != oldName && null != _oldDomainName
          && (i=oldName.indexOf(_oldDomainName)) > 0 ) {
        // these splits are new in tibcrypt nd the
        // corresponding acl needs to be deleted.
        if (oldName.startsWith("/tibcr@"+_oldDomainName+"@SYS_"+_oldDomainName+"/|") ||
            oldName.startsWith("/tibcr@"+_oldDomainName+"@AUTH_"+_oldDomainName+"/|") ) {
          // Per the comment above, clearing the class name deletes these ACLs, and returning null
          // skips the rest of the handler.
          output.setEntityClassName(null);
          return null;
        }
        String newName;
        if (null == _newDomainName)
          setNewDomainName();
        // role_offset stays -1 unless a "/uiuac" name contains the roles console class name; it is
        // then moved past that class name so the tail can be kept.
        int role_offset = -1;
        if (oldName.startsWith("/uiuac"))
          role_offset = oldName.indexOf(ROLES_CONSOLE_CLASS_NAME);
        if (-1 != role_offset) {
          role_offset += ROLES_CONSOLE_CLASS_NAME.length();
          newName = "/uiuac@"+_newDomainName+
                              "UserGroupModule/com.tibco.uac.ui.bins.roles.RolesBin"
                              +oldName.substring(role_offset);
        }
        else if (oldName.startsWith("/uiuac@"+_oldDomainName+"/|")) {
          // With old "Old" and new "New", "/uiuac@Old/|x" becomes "/uiuacNew/|x", because "@Old"
          // is replaced as one piece.
          newName = replacefirst(oldName,"@"+_oldDomainName,_newDomainName);
        }
        else if (oldName.startsWith("/uiuac") && i == oldName.indexOf(_oldDomainName+'@')) {
          // Used only when "<old>@" is the first place the old name occurs; that piece, with its
          // '@', is replaced.
          newName = replacefirst(oldName,_oldDomainName+'@',_newDomainName);
        }
        else {
          // In every other case only the first occurrence of the old name is replaced, and the
          // text around it is kept.
          newName = replacefirst(oldName,_oldDomainName,_newDomainName);
        }
        output.writeString("mName",newName);
      }

      // If reading mRoles throws IOException, no mReferences list is written, but mRoles is still
      // cleared below.
      try {
    	  //add mReferences stucture to retain mRole info, though not necessary outside of upgrade
	      List roleIds = input.readList("mRoles",new ArrayList(), String.class);
	      if (null != roleIds) {
		      List mRefs = new ArrayList(roleIds.size());
		      for(Iterator iR = roleIds.iterator(); iR.hasNext(); ) {
		    	  String id = (String)iR.next();
		    	  // For example, role id "42" becomes "pof:/com.tibco.pof.authorization.Role/42".
		    	  String ref_str = "pof:/com.tibco.pof.authorization.Role/"+id;
		    	  mRefs.add(ref_str);
		      }
		      output.writeList("mReferences", mRefs);
	      }
      }
      catch (IOException ignore) {}
      //clear out the deprecated role ids
      output.writeList("mRoles",null);

      //change the field naming structure to take user names instead of user ids
      String id_text = "mUserIDs";
      // Each user id is resolved by looking up its entity in the exported document and reading
      // that entity's mName. Ids that can't be found are printed and left out, so the list can be
      // shorter than the input list.
      List userIds = input.readList(id_text,new ArrayList(), String.class);
      if (null != userIds) {
	      List userNames = new ArrayList(userIds.size());
	      for(Iterator iU = userIds.iterator(); iU.hasNext(); ) {
	    	  String id = (String)iU.next();
	    	  EntityInputStream eis = UpgradeDomain.getEntityInputStreamByID(dom, id);
	    	  if (null != eis) {
			      userNames.add(eis.readString("mName"));
	    	  }
	    	  else {
	    		  System.out.println("Couldn't find specified user "+id);
	    	  }
	      }
	      output.writeList("mUserNames", userNames);
      }

      //clear out the userID field.
      output.writeList(id_text,null);

    } // acl

    // Group, EntityLock, EntityHome and EntityStoreConfiguration entities are dropped the same
    // way.
    if (input.getEntityClassName().equals("com.tibco.pof.authorization.Group")) {
      output.setEntityClassName(null);
      return null;
    }

    if (input.getEntityClassName().equals("com.tibco.pof.entity.EntityLock")) {
      output.setEntityClassName(null);
      return null;
    }

    // Users are not returned here, so they continue to the later checks and end by returning the
    // exceptions list.
    if (input.getEntityClassName().equals("com.tibco.pof.authorization.User")) {
	  output.setEntityClassName("com.tibco.pof.authorization.impl.UserImpl");
	  //clear out the parents list
      output.writeList("mParents",null);
    }

    if (input.getEntityClassName().equals("com.tibco.pof.authorization.Role")) {
	  output.setEntityClassName("com.tibco.pof.authorization.impl.RoleImpl");
      // Same conversion as for ACL roles, but mChildren is then set to an empty list rather than
      // null.
      try {
    	  //add mReferences stucture to retain mChild info, though not necessary outside of upgrade
	      List childIds = input.readList("mChildren",new ArrayList(),String.class);
	      if (null != childIds) {
		      List mRefs = new ArrayList(childIds.size());
		      for(Iterator iR = childIds.iterator(); iR.hasNext(); ) {
		    	  String id = (String)iR.next();
		    	  String ref_str = "pof:/com.tibco.pof.authorization.Role/"+id;
		    	  mRefs.add(ref_str);
		      }
		      output.writeList("mReferences", mRefs);
	      }
      }
      catch (IOException ignore) {}
      //clear out the deprecated child ids
      output.writeList("mChildren",new ArrayList());
    }

    if (input.getEntityClassName().equals("com.tibco.pof.authorization.plugin.UsersGroupsPlugIn")) {
      // Only the administrators plug-in is dropped; other UsersGroupsPlugIn entities go on to the
      // user-name block below.
      if(input.readString("mName").equals("com.tibco.pof.authorization.RolePlugIn:administrators")) {
        output.setEntityClassName(null);
        return null;
      }
    }

    if (input.getEntityClassName().equals("com.tibco.pof.entity.EntityHome")) {
      output.setEntityClassName(null);
      return null;
    }

    if (input.getEntityClassName().equals("com.tibco.pof.authorization.AuthorizationDomain")) {
      // Recorded for later ACL calls, which compare names against it.
      _oldDomainName = input.readString("mName");
      HashMap rootIds = input.readHashMap("mRootIDs");
      // mRootIDs is rewritten only when a Group root was actually removed; otherwise the output
      // keeps what the parent step wrote.
      Object groupRootId = rootIds.remove("com.tibco.pof.authorization.Group");
      if (null != groupRootId) {
    	  output.writeMap("mRootIDs", rootIds);
      }
      //incrementing the schema version to mark this domain as the current version
      output.writeInt("mSchemaVersionNumber",input.readInt("mSchemaVersionNumber")+1);

      //change the implementations map to start using class overrides
      HashMap impl_entries = new HashMap();
      // Each key is an interface class name mapped to the implementation class the upgraded domain
      // should use; these match the class renames made above.
      impl_entries.put( "com.tibco.pof.authorization.AccessControlList",
    		  "com.tibco.pof.authorization.impl.AccessControlListImpl" );
      impl_entries.put( "com.tibco.pof.authorization.Role",
    		  "com.tibco.pof.authorization.impl.RoleImpl" );
      impl_entries.put( "com.tibco.pof.authorization.User",
    		  "com.tibco.pof.authorization.impl.UserImpl" );
      impl_entries.put( "com.tibco.pof.authorization.AuthenticationHandler",
		  "com.tibco.pof.authorization.http.HttpSessionAuthenticationHandler" );
      impl_entries.put( "com.tibco.runtime.pool.ConnectionFactory",
		  "com.tibco.pof.pool.ldap.LdapConnectionFactory" );
      impl_entries.put( "com.tibco.runtime.pool.ObjectPool",
		  "com.tibco.pof.pool.ObjectPoolImpl" );
      impl_entries.put( "com.tibco.runtime.pool.ConnectionPool",
		  "com.tibco.pof.pool.ConnectionPoolImpl" );
      impl_entries.put("com.tibco.pof.authorization.GroupCollection", "com.tibco.pof.authorization.CorporateRepositoryList");
      impl_entries.put("com.tibco.pof.authorization.RolePlugIn", "com.tibco.pof.authorization.plugin.UsersGroupsPlugIn");
      impl_entries.put("com.tibco.pof.entity.EntityHome", "com.tibco.pof.entity.impl.EntityHomeImpl");
      impl_entries.put("com.tibco.pof.entity.EntityLock", "com.tibco.pof.entity.impl.EntityLockImpl");
      impl_entries.put("com.tibco.pof.entity.EntityStoreConfiguration", "com.tibco.pof.entity.impl.EntityStoreConfigurationImpl");
      output.writeMap("mImplementations", impl_entries);
      return null;
    }

    if (input.getEntityClassName().equals("com.tibco.pof.entity.EntityStoreConfiguration")) {
      output.setEntityClassName(null);
      return null;
    }

    if (input.getEntityClassName().equals("com.tibco.pof.authorization.plugin.UsersGroupsPlugIn")
        || input.getEntityClassName().equals("com.tibco.pof.authorization.AccessControlList")) {
      // ACL entities reach here too, after the block above, so mUserNames is built a second time;
      // here each unresolved id adds an exception naming the ACL instead of only being printed.
      ArrayList ids = input.readArrayList("mUserIDs");
      ArrayList names = new ArrayList();
      if(ids!=null) {
        Iterator idsIter = ids.iterator();
        while(idsIter.hasNext()) {

          String id = (String)idsIter.next();
          EntityInputStream eis = UpgradeDomain.getEntityInputStreamByID(dom, id);
          if(eis!=null) {
            names.add( eis.readString("mName") );
          }
          else {
            String exStr = "Could not find user with id " + id + " for ACL " + input.readString("mName");
            exceptions.add(new Exception(exStr));
          }

        }
      }
      output.writeList("mUserNames", names);
    }

    return exceptions;
  }

  /**
   * Called lazily on the first ACL that is renamed; if no domain name is configured, the old name
   * is used, so names keep their domain text.
   */
  private void setNewDomainName() {
    _newDomainName = SystemEnvironment.getDomainName();
    if (null == _newDomainName) {
      // fall back to the old domain name
      _newDomainName = _oldDomainName;
    }
  }

  // replaces the first occurrence of target in s
  private String
  replacefirst(String s, String target, String replace) {
    // Returns s unchanged when target is absent; e.g. s "a/Old/b", target "Old", replace "New"
    // gives "a/New/b".
    String r = s;
    int i = s.indexOf(target);
    if (i >= 0) {
      String t = s.substring(i+target.length(),s.length());
      r = new String(s.substring(0,i)+replace+t);
    }
    return r;
  }

  /**
   * Set only while an AuthorizationDomain entity is being handled; it lives on this handler
   * instance, so one instance must process the whole document.
   */
  private String _oldDomainName = null;
  private String _newDomainName = null;
  private static final String ROLES_CONSOLE_CLASS_NAME = "com.tibco.administrator.consoles.roles.RolesConsole";

}
