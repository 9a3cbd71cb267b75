/*
 * Supplies the authorization URI for the machine inventory console by joining the admin domain's
 * name with fixed module and bin segments.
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
public class MachineConsoleAuthorizableProvider extends
        AbstractAuthorizableProvider {

    /*
     * @see com.tibco.pof.administrator.model.authorization.helpers.AbstractAuthorizableProvider#getURI(com.tibco.pof.administrator.model.AdministratorModel)
     */
    @Override
    protected String getURI(AdministratorModel model) {
        AdminDomain domain = model.getAdminDomain();
        // The domain name sits directly between the prefix and the module segment; a domain named
        // dev gives a URI starting with /uiuac@dev followed at once by the module segment.
        return "/uiuac@" + domain.getName()
                + "TIBCO Administrator/"
                + "com.tibco.uac.ui.bins.inventory.InventoryBin/";
    }
}
