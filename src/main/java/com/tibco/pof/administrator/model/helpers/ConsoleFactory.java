/*
 * Looks up the fixed consoles of an administration domain's model and builds authorizables whose
 * URIs are derived from domain names. The model, the authorization console and the three modules
 * are found by name on the first call. After that, their URIs are kept in static fields and later
 * calls fetch the entity by URI; clearCache empties all five fields. Each mutable getter only
 * casts what the matching read-only getter returns. The console tree can also be walked depth
 * first to list every console, or every tab of those consoles.
 */
package com.tibco.pof.administrator.model.helpers;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.admindomain.impl.AdminDomainImpl;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.GroupingConsoleDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizableRoot;
import com.tibco.pof.administrator.model.authorization.AuthorizationConsole;
import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizableRoot;
import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizationConsole;
import com.tibco.pof.administrator.model.build.MutableAdministratorModel;
import com.tibco.pof.administrator.model.build.MutableConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableGroupingConsoleDescriptor;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ConsoleFactory {

  /**
   * Role names given to every authorizable that getRepoInstanceAuthorizable builds; Arrays.asList
   * makes this a fixed-size list.
   */
  private static final List repoInstanceRoles = Arrays.asList(
      new String[] {"Read", "Repo_Instance_ADMIN", "Write" });
  /**
   * The one-role list given to the authorizable from getFullAccessAuthorizable.
   */
  private static final List fullAccessRoles = 
    Arrays.asList( new String[] { "Repo_ADMIN" });

  /*
   * URIs cached after the first lookup by name
   */
  private transient static String administratorModelURI = null;
  private transient static String authorizationConsoleURI = null;

  /**
   * These fields are static, so one cached URI serves every caller and every domain passed in,
   * until clearCache runs.
   */
  private transient static String userMgmtModuleURI = null;
  private transient static String domainMgmtModuleURI = null;
  private transient static String applicationsModuleURI = null;

  /** Forgets the cached URIs, which belong to the domain that was open until now. */
  public static void clearCache() {
    administratorModelURI = null;
    authorizationConsoleURI = null;
    userMgmtModuleURI = null;
    domainMgmtModuleURI = null;
    applicationsModuleURI = null;
  }

  /**
   * Returns null for a null domain. With no cached URI, the model is looked up by the class name
   * of its interface. Only a model that is found fills the cache, so a failed lookup is tried by
   * name again on the next call. Once the URI is cached, the lookup is by URI and type.
   */
  public static AdministratorModel getAdministratorModel(AdminDomain domain) {
    if (null == domain) {
      return null;
    }

    AdministratorModel model = null;

    if (administratorModelURI == null) {
      model = (AdministratorModel) domain.getChildByName(
          AdministratorModel.class, AdministratorModel.class.getName());
      if (model != null) {
        administratorModelURI = ((Entity) model).getURI();
      }
    } else {
      model = (AdministratorModel) domain.getChildByURI(administratorModelURI,
          AdministratorModel.class);
    }

    return model;
  }

  public static MutableAdministratorModel getMutableAdministratorModel(
      MutableAdminDomain domain) {
    // A null result passes through the cast; a model that is not of the mutable type throws
    // ClassCastException.
    return (MutableAdministratorModel) getAdministratorModel(domain);
  }

  public static AuthorizationConsole getAuthorizationConsole(AdminDomain domain) {
    if (null == domain) {
      return null;
    }

    AuthorizationConsole authorizationConsole = null;

    // On the uncached path the lookup goes through the User Management module, which may itself
    // come from its own cache, and takes that module's child named Authorization.
    if (authorizationConsoleURI == null) {
      GroupingConsoleDescriptor userMgmtModule = getUserMgmtModule(domain);

      authorizationConsole = (AuthorizationConsole) userMgmtModule
          .getConsoleDescriptorByName("Authorization");

      if (authorizationConsole != null) {
        authorizationConsoleURI = ((Entity) authorizationConsole).getURI();
      }
    } else {
      // On the cached path the domain is asked directly by URI, and the module is skipped.
      authorizationConsole = (AuthorizationConsole) domain
          .getEntityByURI(authorizationConsoleURI);
    }

    return authorizationConsole;
  }

  public static MutableAuthorizationConsole getMutableAuthorizationConsole(
      MutableAdminDomain domain) {
    return (MutableAuthorizationConsole) getAuthorizationConsole(domain);
  }

  // We could maybe resolve this in a more generic way?
  public static AuthorizableRoot getAdministratorAuthorizableRoot(
      AdminDomain domain) {
    // Precondition: the domain must yield an authorization console, because the result of
    // getAuthorizationConsole is dereferenced here.
    return getAuthorizationConsole(domain).getAdministratorAuthorizableRoot();
  }

  public static MutableAuthorizableRoot getMutableAdministratorAuthorizableRoot(
      MutableAdminDomain domain) {
    return (MutableAuthorizableRoot) getAdministratorAuthorizableRoot(domain);
  }

  public static GroupingConsoleDescriptor getUserMgmtModule(AdminDomain domain) {
    GroupingConsoleDescriptor userMgmtModule;
    // Uses the same cache-or-name pattern as getAdministratorModel, with the name looked up among
    // the model's consoles; the domain and applications module methods below differ only in the
    // name and the cache field.
    if (userMgmtModuleURI == null) {
      userMgmtModule = (GroupingConsoleDescriptor) getAdministratorModel(domain)
          .getConsoleDescriptorByName("User Management");
      if (userMgmtModule != null) {
        userMgmtModuleURI = ((Entity) userMgmtModule).getURI();
      }
    } else {
      userMgmtModule = (GroupingConsoleDescriptor) domain
          .getEntityByURI(userMgmtModuleURI);
    }
    return userMgmtModule;
  }

  public static GroupingConsoleDescriptor getDomainMgmtModule(AdminDomain domain) {
    GroupingConsoleDescriptor domainMgmtModule;
    if (domainMgmtModuleURI == null) {
      domainMgmtModule = (GroupingConsoleDescriptor) getAdministratorModel(
          domain).getConsoleDescriptorByName("Domain Management");
      if (domainMgmtModule != null) {
        domainMgmtModuleURI = ((Entity) domainMgmtModule).getURI();
      }
    } else {
      domainMgmtModule = (GroupingConsoleDescriptor) domain
          .getEntityByURI(domainMgmtModuleURI);
    }
    return domainMgmtModule;
  }

  public static GroupingConsoleDescriptor getApplicationsModule(AdminDomain domain) {
    GroupingConsoleDescriptor applicationsModule;
    if (applicationsModuleURI == null) {
      // ApplicationConfigurationFolderConsoleDescriptor returns this module as the parent of any
      // folder whose parent is the root application configuration folder.
      applicationsModule = (GroupingConsoleDescriptor) getAdministratorModel(
          domain).getConsoleDescriptorByName("Application Management");
      if (applicationsModule != null) {
        applicationsModuleURI = ((Entity) applicationsModule).getURI();
      }
    } else {
      applicationsModule = (GroupingConsoleDescriptor) domain
          .getEntityByURI(applicationsModuleURI);
    }
    return applicationsModule;

  }

  public static MutableGroupingConsoleDescriptor getMutableUserMgmtModule(
      MutableAdminDomain domain) {
    return (MutableGroupingConsoleDescriptor) getUserMgmtModule(domain);
  }

  public static MutableGroupingConsoleDescriptor getMutableDomainMgmtModule(
      MutableAdminDomain domain) {
    return (MutableGroupingConsoleDescriptor) getDomainMgmtModule(domain);
  }

  public static MutableGroupingConsoleDescriptor getMutableApplicationsModule(
      MutableAdminDomain domain) {
    return (MutableGroupingConsoleDescriptor) getApplicationsModule(domain);
  }

  public static MutableConsoleDescriptor getMutableContainerConsole(
      MutableAdminDomain domain) {
    // Goes through the cached Applications module, then asks it for its mutable child named
    // Service Containers.
    return getMutableApplicationsModule(domain).getMutableConsoleDescriptorByName(
        "Service Containers");
  }

  public static Authorizable getDomainAuthorizable(AuthDomain authDomain,
      AdminDomain adminDomain, EntityDomain entityDomain) {
    // Admin domain names get a SYS_ prefix. With an admin domain named D and an entity domain
    // named X that is an AdminDomain, the URI is /tibcr@D@SYS_X/; any other entity domain named X
    // gives /tibcr@D@X/.
    if (entityDomain instanceof AdminDomain) {
      return getRepoInstanceAuthorizable(authDomain, adminDomain, "SYS_"
          + entityDomain.getName());
    }
    return getRepoInstanceAuthorizable(authDomain, adminDomain, entityDomain
        .getName());
  }

  public static Authorizable getFullAccessAuthorizable(AuthDomain authDomain,
      AdminDomain adminDomain) {

    // "/tibcr@<domain name>/",
    StringBuffer buf = new StringBuffer();
    // For an admin domain named D the URI is /tibcr@D/, and it is passed as both of the first two
    // string arguments.
    buf.append("/tibcr@").append(adminDomain.getName()).append("/");
    final String uri = buf.toString();
    return new AdminDomainImpl.AuthorizableImpl(authDomain, uri, uri, fullAccessRoles, null);
  }

  public static Authorizable getRepoInstanceAuthorizable(
      AuthDomain authDomain, AdminDomain adminDomain, String repoInstanceName) {
    // /tibcr@<domain name>@<repo instance name>/, Read,
    // Repo_Instance_ADMIN, Write
    StringBuffer buf = new StringBuffer();
    // Adds @ and the instance name before the closing slash, so each instance name gets its own
    // URI under the domain.
    buf.append("/tibcr@").append(adminDomain.getName()).append("@").append(
        repoInstanceName).append("/");
    final String uri = buf.toString();
    return new AdminDomainImpl.AuthorizableImpl(authDomain, uri, uri, repoInstanceRoles,
        null);

  }

  public static List getAllConsoleDescriptors(AdminDomain domain) {
    ArrayList list = new ArrayList();
    // A null domain or a missing model gives an empty list, because collectConsoleDescriptors
    // returns at once on null; the model itself is never added to the list.
    collectConsoleDescriptors(getAdministratorModel(domain), list);
    return list;
  }

  private static void collectConsoleDescriptors(
      GroupingConsoleDescriptor parent, List list) {

    if (null == parent) {
      return;
    }

    // The walk is depth first and in pre-order, so each console is added before its own children.
    // For a model holding A (which holds A1) and B, the list is A, A1, B.
    for (Iterator iter = parent.getConsoleDescriptors().iterator(); iter
        .hasNext();) {
      final ConsoleDescriptor console = (ConsoleDescriptor) iter.next();
      list.add(console);
      if (console instanceof GroupingConsoleDescriptor) {
        collectConsoleDescriptors((GroupingConsoleDescriptor) console, list);
      }
    }
  }

  /**
   * Get the list of all available tabs. This will be (potentially) expensive to
   * run, the calling process is responsible for getting the information
   * efficiently.
   * 
   * @param domain
   * @return a list of {@link TabDescriptor}
   */
  public static List getAllTabDescriptors(AdminDomain domain) {
    List list = new ArrayList();

    Iterator consoles = getAllConsoleDescriptors(domain).iterator();
    while (consoles.hasNext()) {
      final ConsoleDescriptor console = (ConsoleDescriptor) consoles.next();
      // Tab lists are joined in the console order of the walk, and tabs found in more than one
      // console are kept each time.
      list.addAll(console.getTabDescriptors());
    }
    return list;
  }

}
