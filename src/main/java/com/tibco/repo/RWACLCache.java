/*
 * Cache entry for the ACL of one privilege. The first action is fixed at creation, while update
 * replaces the ACL and the last action, so ADD followed by DELETE keeps ADD as first and DELETE as
 * last.
 */
package com.tibco.repo;

import com.tibco.infra.repository.PermissionInfo;

/**
 * The cached ACL of one privilege for a client, with the first and the last action
 * (ClientACLCache.ADD, DELETE, UPDATE) recorded for it.
 */
class RWACLCache {
    private PermissionInfo mAcl;
    int mFirstAction;
    int mLastAction;

    RWACLCache(PermissionInfo acl, int setOrExceptVal) {
        mAcl = acl;
        mFirstAction = setOrExceptVal;
        mLastAction = setOrExceptVal;
    }

    /** Keeps the newer ACL and its action. */
    void update(PermissionInfo acl, int setOrExceptVal) {
        mAcl = acl;
        mLastAction = setOrExceptVal;
    }

    PermissionInfo getAcl() {
        return mAcl;
    }
}
