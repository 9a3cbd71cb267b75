/*
 * A fixed authorizable root with a constant URI, no parents and no operations, whose display name
 * comes from a resource bundle.
 */
package com.tibco.pof.administrator.model.helpers;

import com.tibco.pof.administrator.model.authorization.AuthorizableProvider;
import com.tibco.pof.administrator.model.impl.AuthorizableRootImpl;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class DataAccessAuthorizableRoot extends AuthorizableRootImpl implements
        AuthorizableProvider {

    public DataAccessAuthorizableRoot() {
        super();
    }

    public String getAuthorizableURI() {
        return "/uiuac@DataAccessUserGroupModule/com.tibco.administrator.consoles.authorization.Authorization/";
    }

    public List getAuthorizableParents() {
        // Returns null here, not an empty list.
        return null;
    }

    public List getOperations() {
        return Collections.EMPTY_LIST;
    }

    public String toString(Locale locale) {
        // Loads the bundle named base for the given locale; a missing bundle or key throws
        // MissingResourceException.
        ResourceBundle b = ResourceBundle.getBundle("base", locale);
        return b.getString("DataAccessAuthorizableRoot.Name.Data_Access");
    }
}
