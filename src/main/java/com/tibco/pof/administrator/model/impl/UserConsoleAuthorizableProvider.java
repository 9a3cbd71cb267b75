/*
 * Supplies the authorization URI for the users console by joining the admin domain's name with
 * fixed module and bin segments.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.authorization.helpers.AbstractAuthorizableProvider;

/**
* 
*
* Helper class for configuring authorizations from the Administrator console.
* 
* com.tibco.pof.administrator.model.impl
* 
*/
public class UserConsoleAuthorizableProvider extends
        AbstractAuthorizableProvider {

    /*
     * @see com.tibco.pof.administrator.model.authorization.helpers.AbstractAuthorizableProvider#getURI(com.tibco.pof.administrator.model.AdministratorModel)
     */
    @Override
    protected String getURI(AdministratorModel model) {
        AdminDomain domain = model.getAdminDomain();
        // The domain name sits directly between the prefix and the module segment; a domain named
        // dev gives /uiuac@devUserGroupModule/ followed by the bin class name.
        return "/uiuac@" + domain.getName()
                + "UserGroupModule/"
                + "com.tibco.uac.ui.bins.users.UsersBin/";
    }
}
