/*
 * Imports an upgraded domain XML file into either the administration or the authorization domain
 * from the command line, and rejects any other domain name. The importer runs with locking off,
 * URI migration off and full-import mode on, and returns the imported entities. For an
 * authorization domain that is not using corporate repositories, user names from an imported ACL
 * whose name ends in "/|Repo_ADMIN" are added to the super role's membership. Entities the
 * importer sets aside for the other domain are merged as ACLs into the administration domain and
 * deleted from the authorization domain. Each domain opened here is destroyed before importFile
 * returns.
 */
package com.tibco.pof.upgrade;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.UserNameTracker;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This application will import entities from the generated upgraded file 
 * back into Business Works. This happens after the UpgradeDomain class 
 * converts the exported XML file into a form that can be loaded into the 
 * latest version of Business Works.
 */
public class ImportDomain {
  
  /**
   * Imports an upgraded domain file back into the named domain. Any failure inside importFile is
   * printed, and the process exits with status 1.
   */
  public static void main(String[] args) throws Exception {
    // Exactly one or two arguments are accepted; anything else prints the usage and exits with
    // status 1.
    if (args.length < 1 || args.length > 2) {
      System.out.println("Usage: ImportDomain <DomainName> [<upgradedDomainFile>]");
      System.exit(1);
    }
    String domainName = args[0];
    String upgradedDomainFile;
    if (args.length == 2)
      upgradedDomainFile = args[1];
    else
      upgradedDomainFile = ExportDomain.getExportDomainFileName(domainName) + ".upg";
    try {
      importFile(upgradedDomainFile, domainName);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    // Status 0 is reached only after importFile returns without throwing.
    System.exit(0);
  }

  /**
   * Runs the whole import in order: open the domain, import, adjust the super role, commit, then
   * move the set-aside entities. Store and lock failures come out as IOException; syntax failures
   * are rethrown unchanged.
   */
  public static void importFile(String exportDomainFile, String domainName) throws IOException, EntityInvalidSyntaxException {
    
    // This null context is what both getMutableDomain calls below receive.
    AuthenticationContext AuthenticationContext = null;

    System.out.println("Reading from file " + exportDomainFile + "...");

    System.out.println("Inserting upgraded entities...");

    // Insert all of the upgraded entities into the POF domain.
    EntityImporter importer;
    MutableDomain domain = null;
    MutableDomain adminDomain = null;
    // Stays null for the administration domain, so the importer gets null there and the later
    // merge step is skipped; for the authorization domain it becomes an empty list that the
    // importer can fill.
    List<Entity> otherDomain = null;
    if (domainName.equals("AdministrationDomain")) {
      domain = AdministrationDomain.getMutableDomain(AuthenticationContext);
    } else if (domainName.equals("AuthorizationDomain")) {
        domain = AuthorizationDomain.getMutableDomain(AuthenticationContext);
        otherDomain = new ArrayList<Entity>();
    } else {
      // An unknown name is rejected before the file is opened.
      throw new IllegalArgumentException("Illegal domain name: " + domainName);
    }
    // Locking is turned off before any entity is written.
    domain.setLockingEnabled(false);
    // The upgraded file is always decoded as UTF-8.
    importer = domain.getEntityImporter(new InputStreamReader(new FileInputStream(new File(exportDomainFile)), "UTF-8")); 
    importer.setmEntitiesForOtherDomain(otherDomain); 
    importer.setMigrateURIs(false); //Make sure the URIs are not migrated
    importer.setdoingFullImport(true);
    List<Entity> importedEntities = importer.importEntities();
    
    // Add the users of the repository admin ACL to the super role
    if (domain instanceof AuthDomain && null != importedEntities && (! ((AuthDomain) domain).isUsingCorporateRepositories())) {
      // The loop checks each imported entity in import order.
      boolean isDoneYet = false;
      Iterator<Entity> entityIter = importedEntities.iterator();
      while (! isDoneYet && entityIter.hasNext()) {
        Entity entity = entityIter.next();
        // Only imported ACL entities whose name ends in "/|Repo_ADMIN" feed the super role.
        if (entity instanceof AccessControlList && entity.getName().endsWith("/|Repo_ADMIN")) {
          // The super role's membership config is read again for each matching ACL.
          RoleMembershipConfig membershipConfig = ((MutableAuthDomain) domain).getSuperRole().getMembershipConfig();
          // A membership config that does not track user names gets no users from this ACL.
          if (! (membershipConfig instanceof UserNameTracker)) {
            continue;
          }
          UserNameTracker userNames = (UserNameTracker) membershipConfig;
          for (String userNameToAdd : (List<String>) ((AccessControlList) entity).getUserNames()) {
            userNames.addUser(userNameToAdd);
          }
        }
      }
    }
    
    System.out.println("Imported " + importedEntities.size() + " Entities");
    
    // The domain is committed first, so its imported entities are stored before anything moves to
    // the administration domain.
    try {
      domain.commit();
      
      // Insert authorization entities into the administration domain
      if (null != otherDomain && ! otherDomain.isEmpty()) {
        // The administration domain is opened only when there are entities to move.
        adminDomain = AdministrationDomain.getMutableDomain(AuthenticationContext);
        
        for (int i = 0; i < otherDomain.size(); i++) {
          Entity entity = otherDomain.get(i);
          // Each entity is first merged into the administration domain and then marked for
          // deletion here; the second commit below stores those deletions.
          updateACLMembers(adminDomain, entity);
          if (entity instanceof MutableEntity) {
            ((MutableEntity) entity).markForDeletion();
          }
        }
        // The administration domain is committed and destroyed, then set to null so the finally
        // block does not destroy it a second time.
        adminDomain.commit();
        adminDomain.destroy();
        adminDomain = null;
        domain.commit();
        System.out.println("Put " + otherDomain.size() + " into the Administration domain.");
      }
      
    } catch (EntityStoreException ese) {
      ese.printStackTrace();
      System.out.println("Error storing update due to problem communicating with server: " + ese);
      // Communication failures are wrapped in IOException to fit the declared exceptions.
      throw new IOException(ese);
    } catch (EntityLockedException ele) {
      System.out.println("Can not store update due to some other process locking updated entities: " + ele);
      throw new IOException(ele);
    } catch (EntityInvalidSyntaxException eise) {
      eise.printStackTrace();
      System.out.println("Can not store update due to corrupt data: " + eise);
      throw eise;
    } finally {
      // Cleanup runs on success and on every failure path, so the open domains are released.
      if (null != adminDomain) {
        adminDomain.destroy();
      }
      domain.destroy();
    }
  }

  /**
   * Only ACLs are merged. The ACL with the same name in the administration domain is reused, or
   * created if absent, and receives every user and role of the given ACL. Marking it for storage
   * is what lets the following administration commit persist it.
   */
  private static void updateACLMembers(MutableDomain adminDomain, Object obj) {
    if (! (obj instanceof AccessControlList)) {
      return;
    }
    
    AccessControlList giver = (AccessControlList) obj;
    AccessControlList receiver = (AccessControlList) adminDomain.getChildByName(AccessControlList.class, giver.getName());
    if (null == receiver) {
      receiver = (AccessControlList) adminDomain.addChild(AccessControlList.class, giver.getName());
    }
    
    List<String> users = (List<String>) giver.getUserNames();
    if (null != users) {
      for (String user : users) {
        receiver.addUser(user);
      }
    }
    
    List<Role> roles = (List<Role>) giver.getRoles();
    if (null != roles) {
      for (Role role : roles) {
        receiver.addRole(role);
      }
    }
    
    receiver.markForStorage();
  }
}
