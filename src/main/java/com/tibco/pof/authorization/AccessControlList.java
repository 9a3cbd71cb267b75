/*
 * Combines ACL with mutable, name-keyed, lockable entity traits, and adds a settable description
 * and a collection of user IDs.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableEntity;

import java.util.Collection;

public interface AccessControlList extends MutableEntity, IsAuthorized, KeyByName, Lockable, ACL
{
    Collection getUserIDs() ;

    String getDescription();
    void setDescription(String desc);

}
