/*
 * Holds a domain's configuration as Properties whose "Domain" key mirrors the entity name, and
 * merges in entity store defaults on read. setConfigProps, setProperty and setName write myProps
 * and clear appliedFileOverride. getConfigProps then rebuilds returnProps from a copy of myProps
 * plus ALL_APP_DOMAINS.* and APP_DOMAIN.<domain>.* entries read from the default entity store
 * properties, and caches the result until the next write. Every call returns a new Properties, so
 * edits to it do not reach this entity. onRemove connects to the removed domain's own entity store
 * and uninstalls it.
 */
package com.tibco.pof.entity.impl;

import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.SessionValues;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.impl.AdminDomainImpl;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.DomainConfig;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * Entity that holds the information for a specific domain
 */
public class DomainConfigImpl extends AbstractEntity implements DomainConfig, MutableEntity {
  protected Properties myProps = null;

  /**
   * A rename happens only when a configuration already existed and both old and new "Domain"
   * values are non-null and differ.
   */
  synchronized public void setConfigProps(Properties props) throws IllegalArgumentException {
    if (null == props)
      throw new IllegalArgumentException("May not specify null configuration");
    String currentDomNam = getDomainName();
    String newDomNam = null;
    if (null != myProps) {
      newDomNam = props.getProperty("Domain");
      if (currentDomNam != null && newDomNam != null && !currentDomNam.equals(newDomNam)) {
        // super.setName bypasses this class's setName, so no repo URL rewrite happens here.
        super.setName(newDomNam);
      }
    }
    // On the first call, newDomNam stays null, so the incoming "Domain" is replaced by the current
    // entity name. The put writes into the caller's own Properties before the copy is taken.
    if (newDomNam == null) {
      props.put("Domain", getName());
    }
    myProps = copyProperties(props);
    // Clearing the flag forces the next getConfigProps to rebuild its merged view.
    appliedFileOverride = false;
  }

  /**
   * Shallow copy that walks keySet, so any defaults chained inside props are not carried over.
   */
  public static Properties copyProperties(Properties props) {
    Properties copy = new Properties();
    for (Object key : props.keySet()) {
      copy.put(key, props.get(key));
    }
    return copy;
  }

  synchronized public void setProperty(String key, String value) throws IllegalArgumentException {
    if (null == key)
      throw new IllegalArgumentException("May not specify null property name");
    // Setting "Domain" renames via super.setName, which skips the repo URL rewrite in setName.
    if (key.equals("Domain")) {
      super.setName(value);
    }
    // The first write seeds "Domain" with the current name. For key "Domain" that seed is then
    // overwritten by value on the next line.
    if (null == myProps) {
      myProps = new Properties();
      myProps.setProperty("Domain", getName());
    }
    myProps.put(key, value);
    appliedFileOverride = false;
  }

  synchronized public Properties getConfigProps() {
    // Rebuild when a write has cleared the flag, or when no merged copy exists yet.
    if (!appliedFileOverride || null == returnProps) {
      if (null == myProps) {
        myProps = new Properties();
        myProps.setProperty("Domain", getName());
      }
      returnProps = copyProperties(myProps);
      try {
        Properties allProps = EntityStoreManager.getEntityStoreProperties(AdministrationDomain
            .getDefaultRelativeEntityStorePath());
        // Example: domain "Sales" gives prefix "APP_DOMAIN.Sales.".
        final String prefix = appDomainPrefix + getDomainName() + '.';
        for (Iterator iter = allProps.keySet().iterator(); iter.hasNext(); ) {
          String key = (String) iter.next();
          if (null == key)
            continue;
          // ALL_APP_DOMAINS.X applies as X only if APP_DOMAIN.Sales.X is absent. The
          // domain-specific entry therefore wins in either iteration order.
          if (key.startsWith(allAppDomainPrefix)) {
            key = key.substring(allAppDomainPrefix.length());
            String value = allProps.getProperty(prefix + key);
            if (null == value) {
              returnProps.setProperty(key, (String) allProps.get(allAppDomainPrefix + key));
            }
          }
          else if (key.startsWith(prefix)) {
            key = key.substring(prefix.length());
            returnProps.setProperty(key, (String) allProps.get(prefix + key));
          }
        }
        // If the domain's repo URL was not overridden, use the entity store's repo URL
        // with the domain's instance name.
        String urlDom = myProps.getProperty("TIB_REPO_URL");
        // This applies only when the domain's own URL survived the merge unchanged.
        if (null != urlDom && urlDom.equals(returnProps.getProperty("TIB_REPO_URL"))) {
          String urlAll = allProps.getProperty("TIB_REPO_URL");
          if (null != urlAll) {
            try {
              SessionValues sv = new SessionValues(urlAll, true);
              // The result keeps the store-wide URL but carries the domain's instance name. If
              // either URL fails to parse, the merged URL is left as is.
              sv.instanceName = new SessionValues(urlDom, true).instanceName;
              returnProps.setProperty("TIB_REPO_URL", sv.toString());
            }
            catch (OperationFailedException e) {
            }
          }
        }
        // The flag is set only after the store properties were read. On IOException it stays
        // false, so the next call retries, and returnProps still holds at least the copy of
        // myProps.
        appliedFileOverride = true;
      }
      catch (IOException e) {
      }
    }
    return copyProperties(returnProps);
  }

  /** 
   * @see com.tibco.pof.entity.Entity#getEntityType()
   */
  public Class getEntityType() {
    return DomainConfig.class;
  }

  /**
   * @see com.tibco.pof.entity.DomainConfig#getDomainName()
   */
  public String getDomainName() {
    // Returns null until some configuration has been set.
    if (null == myProps)
      return null;
    return myProps.getProperty("Domain");
  }

  /**
   * Expects myProps to be set. It rewrites the instance name to "APP_" + owning domain name + '_'
   * + this name, e.g. "APP_Admin_Sales". A URL that cannot be parsed becomes an
   * EntityStoreException.
   */
  public void maybeSetRepoName() {
    String domURL = myProps.getProperty("TIB_REPO_URL");
    if (null != domURL) {
      try {
        SessionValues sv = new SessionValues(domURL, true);
        String oldName = sv.instanceName;
        sv.instanceName = "APP_" + getDomain().getName() + '_' + getName();
        if (!oldName.equals(sv.instanceName)) {
          myProps.setProperty("TIB_REPO_URL", sv.toString());
        }
      }
      catch (OperationFailedException e) {
        throw new EntityStoreException("Bad domain repo url");
      }
    }
  }

  public void setName(String name) {
    if (null == name)
      throw new IllegalArgumentException("Can not have a null domain name");
    String oldname = getName();
    // An unchanged name returns early, so neither the URL rewrite nor the flag reset happens.
    if (name.equals(oldname))
      return;
    super.setName(name);
    if (null == myProps)
      myProps = new Properties();
    myProps.setProperty("Domain", name);
    maybeSetRepoName();
    appliedFileOverride = false;
  }

  /**
   * Works from the removed entity's own configuration, not this one's.
   */
  public void onRemove(Entity old) throws EntityInvalidSyntaxException, EntityLockedException {
    super.onRemove(old);

    AdminDomain adomain = (AdminDomain) old.getDomain();
    String name = getDomainName();

    // Without a "Domain" entry there is no domain store to uninstall.
    if (null == name)
      return;

    AuthenticationContext context = adomain.getDefaultAuthenticationContext();
    EntityStore estore = EntityStoreManager.getEntityStore(((DomainConfig) old)
        .getConfigProps(), context);
    if (null == estore)
      throw new EntityStoreException("Could not connect to entity store for " + name);

    AppDomain dom = new AppDomain(estore, context);

    // App domains are cleaned up in the admin domain before the store uninstalls the domain and
    // the read-only domain is destroyed.
    if (adomain instanceof AdminDomainImpl)
      ((AdminDomainImpl) adomain).cleanupAppDomains(name);
    dom.getEntityStore().uninstall(context, dom);
    EntityStoreManager.destroyReadOnlyEntityDomain(dom);
  }

  public boolean isInitialized() {
    return mIsInitialized;
  }

  public void markInitialized() {
    mIsInitialized = true;
  }

  /**
   * The merged cache and its flag are transient, so the first getConfigProps after deserialization
   * rebuilds. mIsInitialized is not transient and persists.
   */
  protected transient Properties returnProps = null;
  static final String appDomainPrefix = "APP_DOMAIN.";
  static final String allAppDomainPrefix = "ALL_APP_DOMAINS.";
  protected transient boolean appliedFileOverride = false;
  protected boolean mIsInitialized = false;

}
