// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Receives the actions of a fault-tolerance member, in the thread dispatching its queue. */
public interface TibrvFtMemberCallback {
    void onFtAction(TibrvFtMember member, String groupName, int action);
}
