package com.tibco.pof.authorization;

import com.tibco.pof.entity.build.MutableEntity;

/**
 * Used by Entities like Role to describe sets of entities which are members of the parent Role.
 *
 */
public interface RolePlugIn extends MutableEntity, IsAuthorized {

}
