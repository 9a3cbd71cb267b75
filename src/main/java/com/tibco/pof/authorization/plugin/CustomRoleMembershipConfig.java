/*
 * Exposes the inherited property operations of AbstractRoleMembershipConfig as public methods.
 * Each method hands its arguments straight to the superclass, so a custom plugin's settings can be
 * listed, read, tested, set and removed.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.pof.authorization.impl.AbstractRoleMembershipConfig;

import java.util.Collection;

public class CustomRoleMembershipConfig extends AbstractRoleMembershipConfig {

    public Collection getPropertyNames() {
        return super.getPropertyNames();
    }
    
    public String getProperty(String name) {
        return super.getProperty(name);
    }
    
    public boolean isPropertySet(String name) {
        return super.isPropertySet(name);
    }
    
    public void setProperty(String name, String value) {
        super.setProperty(name, value);
    }
    
    public void removeProperty(String name) {
        super.removeProperty(name);
    }
}
