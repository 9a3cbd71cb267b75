/*
 * Builds the authorizable for the roles console: a descriptor authorizable over the admin domain
 * whose nested children are the authorization domain's root and guest roles. The role URIs are
 * captured once, but the roles themselves are looked up by URI each time the nested list is read,
 * through a small read-only list view. The result is wrapped so the component descriptor and its
 * entity stay attached to the authorizable.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.impl.AdminDomainImpl;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.authorization.helpers.AbstractAuthorizableProvider;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.administrator.model.helpers.WrapperComponentDescriptorAuthorizable;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.log.Logger;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* 
* 
* com.tibco.pof.administrator.model.impl
* 
*/
public class RoleConsoleAuthorizableProvider extends AbstractAuthorizableProvider {

    /*
     * @see com.tibco.pof.administrator.model.authorization.helpers.AbstractAuthorizableProvider#getURI(com.tibco.pof.administrator.model.AdministratorModel)
     */
    @Override
    protected String getURI(AdministratorModel model) {
        AdminDomain domain = model.getAdminDomain();
        // Joins the prefix, '@', the domain name, the user and group module segment and the roles
        // bin class name with no extra separators. The 255 is only an initial capacity.
        StringBuffer sb = new StringBuffer(255);
        sb.append("/uiuac");
        sb.append('@');
        sb.append(domain.getName());
        sb.append("UserGroupModule/");
        sb.append("com.tibco.uac.ui.bins.roles.RolesBin/");
        return sb.toString();
    }
    

    public Authorizable getAuthorizable(ComponentDescriptor parent) {
        AdministratorModel model = parent.getModel();
        AdminDomain adminDomain = model.getAdminDomain();
        String adminDomainName = adminDomain.getName();
        String uri = getURI(model);
        List nestedAuthorizableURIs = new ArrayList(2);
        // Stays empty if reading the roles fails, so the authorizable is still built, with no
        // nested children.
        List nestedAuthorizables = Collections.EMPTY_LIST;
        AuthDomain authorizationDomain = adminDomain.getAuthorizationDomain();
        if (authorizationDomain == null) {
            // Without a stored authorization domain, the one that AuthorizationDomain.instance
            // returns for the domain's name is used.
            authorizationDomain = AuthorizationDomain.instance(adminDomainName);
        }
        try {
            //adding the root role
            nestedAuthorizableURIs.add(authorizationDomain.getRootRole().getURI());
            //adding the guest role
            nestedAuthorizableURIs.add(authorizationDomain.getGuestRole().getURI());
            // Assigned only after both URIs are read, so a failure on either role leaves the
            // nested list empty even if the root URI was already added.
            nestedAuthorizables = new RefreshableList(authorizationDomain, nestedAuthorizableURIs);
        } catch (Throwable ex) {
            // Any Throwable from the role lookups is logged at debug level and not rethrown.
            Logger.getLogger().debug(
                "debugRole",
                "RolesConsoleAuthorizableProvider",
                "This is expected during domain creation\n" + Logger.getExceptionStackTrace(ex),
                null);
        }
        //administrator Roles
        Authorizable ada = new AdminDomainImpl.DescriptorAuthorizableImpl(parent, adminDomain, uri,
                AuthorizationDomain.BASIC_OPERATIONS, AuthorizationDomain.CHAINED_OPERATIONS,
                ConsoleFactory.getAdministratorAuthorizableRoot(adminDomain), nestedAuthorizables);
        // The parent must be an Entity for this cast; the wrapper reuses the inner authorizable's
        // parents.
        return new WrapperComponentDescriptorAuthorizable(ada, ada.getAuthorizableParents(),
                parent, (Entity) parent);
    }

    /**
     * List of entity URIs that resolves each entry against the entity domain on access.
     */
    private class RefreshableList extends AbstractList {
        private EntityDomain entityDomain;

        private List uris;

        /**
         * Keeps the caller's URI list itself, so later changes to that list show through.
         */
        private RefreshableList(final EntityDomain ed, final List uris) {
            super();
            this.uris = new ArrayList();
            this.uris = uris;
            this.entityDomain = ed;
        }

        /*
         * @see java.util.AbstractList#size()
         */
        @Override
        public int size() {
            return uris.size();
        }

        /*
         * @see java.util.AbstractList#get(int)
         */
        @Override
        public Object get(int index) {
            // Each access resolves the URI against the entity domain again, so results follow the
            // domain's current entities rather than a snapshot.
            return entityDomain.getEntityByURI((String) uris.get(index));
        }
    }
}
