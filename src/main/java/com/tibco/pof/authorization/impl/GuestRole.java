/*
 * Defines the built-in role named Guests. Storing it does nothing extra, and removing it always
 * fails. It accepts no child roles, may be a member of any role, and reports no authorizable
 * parents.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.Role;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;

import java.util.Collections;
import java.util.List;

public class GuestRole extends RoleImpl {

    public static final String GUEST_ROLE_NAME = "Guests";

    /**
     * An empty override, so storing the guest role runs no checks.
     */
    public void onStore(Entity entity) throws EntityInvalidSyntaxException, EntityLockedException {
	}    	

    public void onRemove(Entity entity) throws EntityInvalidSyntaxException, EntityLockedException {
		// Always throws, so the guest role cannot be removed.
		throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12097",null);
    }

	/**
	 * Guests can never take child roles, but can be placed inside any parent role.
	 */
	public boolean isValidChildOfRole(Role child) {
		return false;
	}
	public boolean isValidMemberOfRole(Role parent) {
		return true;
	}

	/**
	 * The guest role has no authorizable parents.
	 */
    public List getAuthorizableParents() {
    	return Collections.EMPTY_LIST;
    }
}
