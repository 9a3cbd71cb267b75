package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

/**
   A <code>RepoNodeException</code> associated with
   a node being locked by another user: for write locks.
   For read locks, if write lock is requested by another
   (see LockDaemon), the read locker will get a distinct
   RepoNodeException which is not identified as a
   lock-owned exception.
 */

public class NodeLockedException extends RepoNodeException {

  /**
     Construct a node-locked exception from the relevant globalname
     and name of the user (txn generation tag) that owns the lock.
     @param locker lock generation tag
     @param name global name of node
   */
  public NodeLockedException(String locker, GlobalName name) {
    // The raw generation tag is stored; the message shows it undisplayed.
    super(name, name + " is locked by user " + locker);
    this.locker = locker;
  }
  
  /**
     This is a convenience that takes a lock tag and returns a
     displayable owner name from it.  Used by clients.
     @param locker locker tag to convert
     @return display name of the locker
   */
  public static String getDisplayName(String locker) {
    // version which converts a generation tag ownername-UID into
    // an owner name. implemented by txn.tag format.
    String disp = locker;
    if (null != locker) {
      // Because we append the clientId PATTERN "-%08X" (length = 9),
      // and txn ids PATTERN "-%04x" (length = 5)
      // and both length starts from the last of each char sequences,
      // We start scanning from the right of locker id.
      int ind5 = -1; //updated to index to dash if found
      // Finds the last dash, then an earlier dash; with two dashes at positions above 0 both
      // suffixes are cut, e.g. "bob-0000001A-00ff" gives "bob".
      int ind8 = locker.lastIndexOf('-');
      if (ind8 > 0)
        ind5 = locker.lastIndexOf('-', ind8-1);
      // With one dash, the suffix is cut only if more than four characters follow it, so
      // "bob-00ff" stays whole while "bob-0000001A" gives "bob".
      if (ind5 > 0) { // found dash of required amount of digits
        disp = locker.substring(0, ind5);
      } else if (ind8 > 0 && ind8 < locker.length()-5) // dash but not txn id digits
        disp = locker.substring(0, ind8); // drop just id part
    }
    return disp;
  }
  
  /**
     Return generation tag of lock owner.
     @return lock generation tag of locker
   */
  public String getLocker() {
    return locker;
  }

  private String locker;

}
